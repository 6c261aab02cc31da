/*
 * Runs a combat kit built around a makeover curse. The signature move holds a nearby target still
 * for WORK ticks and then installs a Curse in the per-runtime State. From then on, curseTick makes
 * that target hold sneak for APPLY ticks within each CYCLE, or loseFeature takes a feature. Lucky
 * Face puts the same sneak rule on the user: luckyTick runs the coats and onIncoming halves hits.
 * Every move and hook shares the one State from rt.st(), and endCurse is the single exit that
 * hands off seals and remembers whose face cracked, so Midnight can still find that target. The
 * playbook drives an automated user through setup, hunting and the finish.
 */
package com.beltania.kits.part4;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Kit registered as "cinderella". The constructor fills the display fields and binds one Move per
 * slot, and newState gives each runtime its own State.
 */
public class Cinderella extends StandKit {

    /**
     * Particle options reused by every visual in the kit: ROUGE marks the curse and the Midnight
     * chime, POWDER marks completions, losses and the self-buffs.
     */
    static final class_2390 ROUGE = new class_2390(new Vector3f(0.95f, 0.4f, 0.62f), 1f);
    static final class_2390 POWDER = new class_2390(new Vector3f(1f, 0.88f, 0.93f), 0.8f);

    // -- makeover curse
    static final int CYCLE = 70;        // 3.5 s between required touch-ups
    /**
     * Shared by the curse and Lucky Face: the sneak counter must reach 10 ticks in a row, and any
     * tick without sneaking sets it back to 0.
     */
    static final int APPLY = 10;        // hold sneak 0.5 s to reapply
    /**
     * The cycle counter runs 0..3 and the curse ends when it reaches 4, so a full makeover lasts 4
     * * 70 = 280 ticks unless all three features go first.
     */
    static final int CYCLES = 4;        // 4 coats, then the face holds
    /**
     * Elapsed tick of Makeover.tick at which the curse is applied; the target must pass every
     * movement check on each earlier tick.
     */
    static final int WORK = 5;          // hold still 5 ticks while it's put on
    /**
     * Used for the first two feature losses; FACE_DMG applies once the lost count reaches 3.
     */
    static final float FEATURE_DMG = 3f;
    static final float FACE_DMG = 5f;

    /**
     * Lucky Face lives 200 ticks with a coat due after 100. luckyTick checks expiry before the
     * coat, so only the coat at tick 100 is ever enforced.
     */
    static final int LUCKY_CYCLE = 100;
    static final int LUCKY_LIFE = 200;

    /**
     * How long Midnight can still target and scale against a cracked face after its curse has
     * ended.
     */
    static final int LOST_MEMORY = 100; // 5 s of knowing whose face just cracked

    /**
     * Tag keys: K_FACE is the curse countdown over the target, K_RES holds result labels, K_CALL
     * holds windup telegraphs and K_LUCKY is the user's own buff readout.
     */
    static final String K_FACE = "cin_face";
    static final String K_RES = "cin_res";
    static final String K_CALL = "cin_call";
    static final String K_LUCKY = "cin_lucky";

    /**
     * Indexed by features already lost. loseFeature clamps the index to 2, and showCurse lists the
     * first c.lost entries.
     */
    static final String[] FEATURE = {"EYES", "LIPS", "FACE"};

    /**
     * One live makeover on one target; State holds at most one of these.
     */
    static final class Curse {
        final class_1309 target;
        /**
         * Absolute tick at which the current coat must already be applied.
         */
        int cycleEnd;
        int cycle;               // coats worn (0..CYCLES-1)
        /**
         * Consecutive ticks the target has been sneaking during this coat; smears and smudges
         * reset it.
         */
        int sneakRun;
        int lost;                // features gone
        boolean applied;         // current coat reapplied this cycle?
        /**
         * Seals placed by the lips loss; endCurse moves them into State so they keep running after
         * the curse ends.
         */
        final List<BatchEUtil.Seal> seals = new ArrayList<>();

        Curse(class_1309 target) {
            this.target = target;
        }
    }

    /**
     * Per-runtime kit state, shared by the tick, the hooks, every move and the playbook.
     */
    static final class State {
        Curse curse;
        /**
         * 0 means Lucky Face is off; tick only calls luckyTick while this is positive.
         */
        int luckyUntil;
        int luckyCycleEnd;
        int luckySneak;
        int luckyHits;
        boolean luckyApplied;
        /**
         * End of the Faceless absorb window; 0 once it is spent or the move ends.
         */
        int faceOffUntil;
        /**
         * Together with lostCount and lostUntil, keeps the cracked-face memory that endCurse
         * writes when a curse ends with lost > 0.
         */
        class_1309 lostOn;       // last target whose face cracked
        int lostCount;
        int lostUntil;
        /**
         * Entities this kit blinded, kept so onRemove can strip the effect; tick prunes entries
         * every 200 ticks.
         */
        final Set<class_1309> blinded = new HashSet<>();
        /**
         * Seals that outlive their source. Expired ones are pruned in tick, and onRemove unseals
         * the rest.
         */
        final List<BatchEUtil.Seal> seals = new ArrayList<>();
    }

    public Cinderella() {
        super("cinderella", "Cinderella");
        rig = RigFamily.HUMANOID;
        modelScale = 0.95f;
        palette = new int[]{16037066, 14700684, 15254592, 16734888};
        resourceName = "Glamour";
        resourceColor = -32840;
        resourceHow = "Glamour fills from beauty work: a finished Makeover +20, every feature a cursed "
                + "face loses +15, smearing someone mid-reapply +10, blows +3. Spend it on Eye Swap "
                + "(20), Lucky Face (25) and Midnight (50).";
        role = "Beautician / curse with a rule";
        canonStats = "DCCCAC";
        user = "Aya Tsuji";
        part = 4;
        plan = "Hold them still for a Makeover, then hunt them every time they stop to reapply the lipstick - each missed coat costs them a feature, and Midnight breaks what's left.";

        set(Slot.JAB, new ChainJab("Precision Touch", 3, 5,
                Strike.of(1.5f).reach(3.0).stun(5).push(0.3).sound(class_3417.field_26982, 1.6f),
                Strike.of(2f).reach(3.0).stun(8).push(0.7)).info("2 precise touches: 1.5 + 2.0 dmg (3 blocks)"));

        set(Slot.HEAVY, new HoldStill());
        set(Slot.SIGNATURE, new Makeover());
        set(Slot.SPECIAL_1, new EyeSwap());
        set(Slot.SPECIAL_2, new LuckyFace());
        set(Slot.DEFENSIVE, new Faceless());
        set(Slot.MOBILITY, new SalonStep());
        set(Slot.ULTIMATE, new Midnight());
    }

    /**
     * Every (State) rt.st() cast in this kit relies on this fresh instance.
     */
    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Enough for Eye Swap (20) or Lucky Face (25) from the start, but not for Midnight (50).
        return 40;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 means a curse is active and bit 2 means Lucky Face is up; both together give 3.
        State s = (State) rt.st();
        int f = 0;
        if (s.curse != null) f |= 1;
        if (rt.now() < s.luckyUntil) f |= 2;
        return f;
    }

    @Override
    public float speedMult(StandRuntime rt) {
        // The 15% speed bonus lasts only while Lucky Face is active.
        return rt.now() < ((State) rt.st()).luckyUntil ? 1.15f : 1f;
    }

    // ====================================================================== core

    static boolean sneaking(class_1309 e) {
        // Either of the two checks counts as sneaking. The same test serves the cursed target, the
        // user's Lucky Face and the Midnight save.
        return e.method_5715() || e.method_18276();
    }

    /**
     * Ends any existing curse first, with no label, so only one target is cursed at a time; the
     * old curse's seals and lost memory still pass through endCurse. The new curse starts at cycle
     * 0, not applied, with its first coat due CYCLE ticks from now.
     */
    static void applyCurse(StandRuntime rt, class_1309 target) {
        State s = (State) rt.st();
        endCurse(rt, null);
        Curse c = new Curse(target);
        c.cycleEnd = rt.now() + CYCLE;
        s.curse = c;
        showCurse(rt, c);
        BatchEUtil.tell(target, "Made-over face: HOLD SNEAK for 0.5 s once every 3.5 s to reapply "
                + "the lipstick, or lose a feature");
        // Effect point near the face, 0.85 of the target's height above its position; loseFeature
        // uses the same offset.
        class_243 h = target.method_19538().method_1031(0, target.method_17682() * 0.85, 0);
        rt.level().method_14199(ROUGE, h.field_1352, h.field_1351, h.field_1350, 20, 0.25, 0.2, 0.25, 0.02);
        rt.level().method_14199(POWDER, h.field_1352, h.field_1351, h.field_1350, 12, 0.3, 0.3, 0.3, 0.01);
        rt.soundAt(h, class_3417.field_26980, 1.2f, 1.6f);
    }

    /** Ends the in-progress curse; {@code why} shows a result label, null shows none. */
    static void endCurse(StandRuntime rt, String why) {
        // s.curse is cleared before the null check, so a repeated call is a harmless no-op.
        State s = (State) rt.st();
        Curse c = s.curse;
        s.curse = null;
        if (c == null) return;
        Tags.clear(c.target, K_FACE);
        if (why != null) Tags.show(c.target, K_RES, why, -30008, 30);
        s.seals.addAll(c.seals);                    // already-held locks run their course
        if (c.lost > 0) {                           // remember whose face cracked last
            s.lostOn = c.target;
            s.lostCount = c.lost;
            s.lostUntil = rt.now() + LOST_MEMORY;
        }
    }

    /**
     * Picks one of three labels, in priority order: coat on, coat being applied, coat due.
     */
    static void showCurse(StandRuntime rt, Curse c) {
        int left = c.cycleEnd - rt.now();
        // With c.lost = 2, Arrays.copyOf takes EYES and LIPS, giving " (-EYES, -LIPS)"; with 0 the
        // suffix is empty.
        String lost = c.lost == 0 ? "" : " (-" + String.join(", -", Arrays.copyOf(FEATURE, c.lost)) + ")";
        String text;
        int color;
        if (c.applied) {
            text = "MADE UP: NEXT COAT " + BatchEUtil.secs(left) + lost;
            color = -8585348;
        } else if (c.sneakRun > 0) {
            // Progress is sneakRun over APPLY: 4 ticks shows 40%, and the min keeps it from
            // passing 100.
            text = "APPLYING " + Math.min(100, c.sneakRun * 100 / APPLY) + "%" + lost;
            color = -14006;
        } else {
            text = "LIPSTICK DUE " + BatchEUtil.secs(left) + ": HOLD SNEAK" + lost;
            // The colour switches once 30 ticks or fewer remain before the coat is due.
            color = left <= 30 ? -42406 : -30008;
        }
        // The 15-tick duration is refreshed every 5 ticks by curseTick, so the label stays up
        // without gaps.
        Tags.show(c.target, K_FACE, text, color, 15);
    }

    /**
     * The feature name is read before the increment, so the first loss reports EYES, the second
     * LIPS and the third FACE. Each loss pays 15 Glamour to the user.
     */
    static void loseFeature(StandRuntime rt, Curse c) {
        var target = c.target;
        State s = (State) rt.st();
        String f = FEATURE[Math.min(2, c.lost)];
        c.lost++;
        rt.addResource(15);
        class_243 h = target.method_19538().method_1031(0, target.method_17682() * 0.85, 0);
        rt.level().method_14199(POWDER, h.field_1352, h.field_1351, h.field_1350, 25, 0.3, 0.3, 0.3, 0.05);
        rt.soundAt(h, class_3417.field_42582, 1f, 1.3f);

        // The third loss hits for FACE_DMG with 10 stun; earlier losses hit for FEATURE_DMG with 4
        // stun. The origin is set to the target itself.
        var hit = Hit.of(rt.p, target, c.lost >= 3 ? FACE_DMG : FEATURE_DMG)
                .stun(c.lost >= 3 ? 10 : 4).flags(144);
        hit.origin = target.method_19538();
        Combat.hit(hit);

        // Branches on the new count: 1 blinds for 30 ticks and records the target, 2 seals the
        // signature, 3 only shows the label.
        if (c.lost == 1) {
            target.method_6092(new class_1293(class_1294.field_5919, 30, 0));
            s.blinded.add(target);
            Tags.show(target, K_RES, "EYES FADED", -30008, 30);
        } else if (c.lost == 2) {
            // Seals the target's signature for 60 ticks into c.seals. The returned count also
            // stretches the label, to at least 30 ticks; 0 gives the plain label.
            int sealed = BatchEUtil.seal(BatchEUtil.runtime(target), 60, c.seals, Slot.SIGNATURE);
            Tags.show(target, K_RES, sealed > 0 ? "LIPS GONE: SIGNATURE SEALED" : "LIPS GONE",
                    -30008, Math.max(30, sealed));
        } else {
            Tags.show(target, K_RES, "FACE FELL APART", -42406, 30);
        }
        // Reports the loss to the user with the captured name, for example "Their eyes faded".
        rt.deny("Their " + f.toLowerCase() + " faded");
    }

    /**
     * Only called while s.curse is non-null. The curse ends silently if the target dies or moves
     * more than 64 from the user.
     */
    void curseTick(StandRuntime rt, State s) {
        Curse c = s.curse;
        int now = rt.now();
        var target = c.target;
        if (!BatchEUtil.alive(target, rt) || target.method_5739(rt.p) > 64f) {
            endCurse(rt, null);
            return;
        }

        if (!c.applied) {                           // waiting for the reapplication
            // Consecutive-tick counting: any tick without sneaking sets sneakRun back to 0, so
            // APPLY ticks must come in one run.
            if (sneaking(target)) {
                c.sneakRun++;
                if (c.sneakRun % 3 == 0) {          // lipstick going on
                    class_243 m = target.method_19538().method_1019(target.method_5720().method_1021(0.4))
                            .method_1031(0, target.method_17682() * 0.75, 0);
                    rt.level().method_14199(ROUGE, m.field_1352, m.field_1351, m.field_1350, 2, 0.05, 0.05, 0.05, 0);
                }
                // Once applied, the outer branch is skipped, so sneakRun stays at APPLY until the
                // next coat resets it.
                if (c.sneakRun >= APPLY) {
                    c.applied = true;
                    rt.soundAt(target.method_19538(), class_3417.field_26980, 0.8f, 1.9f);
                    showCurse(rt, c);
                }
            } else {
                c.sneakRun = 0;
            }
        }

        // Refreshes the label and floating rouge on a fixed beat tied to the global tick, not to
        // when the curse began.
        if (now % 5 == 0) showCurse(rt, c);
        if (now % 10 == 0) {
            rt.level().method_14199(ROUGE, target.method_23317(), target.method_23318() + target.method_17682() + 0.3,
                    target.method_23321(), 2, 0.2, 0.05, 0.2, 0);
        }
        int left = c.cycleEnd - now;
        // A warning sound plays at 30, 20 and 10 ticks left, only while the coat is still missing.
        if (!c.applied && left > 0 && left <= 30 && left % 10 == 0) {
            rt.soundAt(target.method_19538(), class_3417.field_15204.comp_349(), 1f, 1.5f);
        }

        // At the deadline a missing coat costs a feature, and then the cycle advances whether or
        // not a feature was lost.
        if (now >= c.cycleEnd) {
            if (!c.applied) loseFeature(rt, c);
            if (s.curse != c) return;               // the loss ended it
            c.cycle++;
            // A third loss ends the curse with no label, because loseFeature has already shown
            // FACE FELL APART.
            if (c.lost >= 3) {
                endCurse(rt, null);                 // nothing left to take
            } else if (c.cycle >= CYCLES) {
                // After CYCLES coats the label depends on the losses: none gives THE FACE HELD,
                // any gives MAKEOVER WORN OFF.
                endCurse(rt, c.lost == 0 ? "THE FACE HELD" : "MAKEOVER WORN OFF");
            } else {
                // The next window counts from this tick, not from the old deadline.
                c.cycleEnd = now + CYCLE;
                c.applied = false;
                c.sneakRun = 0;
                showCurse(rt, c);
            }
        }
    }

    /**
     * Expiry is checked first, so on the tick luckyUntil is reached the buff ends without a coat
     * check.
     */
    void luckyTick(StandRuntime rt, State s) {
        int now = rt.now();
        if (now >= s.luckyUntil) {
            s.luckyUntil = 0;
            Tags.clear(rt.p, K_LUCKY);
            return;
        }
        // Same consecutive-sneak rule as the curse, counted on the user with luckySneak.
        if (!s.luckyApplied) {
            if (sneaking(rt.p)) {
                s.luckySneak++;
                if (s.luckySneak >= APPLY) {
                    s.luckyApplied = true;
                    rt.sound(class_3417.field_26980, 0.8f, 1.9f);
                }
            } else {
                s.luckySneak = 0;
            }
        }
        // A missed coat ends the buff at once and stuns the user for 10 ticks; a coat that was on
        // starts another LUCKY_CYCLE window from now.
        if (now >= s.luckyCycleEnd) {
            if (!s.luckyApplied) {
                s.luckyUntil = 0;
                Tags.clear(rt.p, K_LUCKY);
                Status.of(rt.p).stun(now, 10);
                Tags.show(rt.p, K_RES, "LUCKY FACE CRUMBLED", -42406, 30);
                rt.sound(class_3417.field_42582, 1f, 1.2f);
                return;
            }
            s.luckyApplied = false;
            s.luckySneak = 0;
            s.luckyCycleEnd = now + LUCKY_CYCLE;
        }
        // Every 5 ticks the readout is refreshed with the remaining charges and the time to the
        // next coat.
        if (now % 5 == 0) {
            int left = s.luckyCycleEnd - now;
            String text = s.luckyApplied
                    ? "LUCKY FACE x" + s.luckyHits + ": NEXT COAT " + BatchEUtil.secs(left)
                    : "LUCKY FACE x" + s.luckyHits + ": SNEAK TO REAPPLY " + BatchEUtil.secs(left);
            Tags.show(rt.p, K_LUCKY, text, s.luckyApplied ? -8585348 : -30008, 15);
            rt.level().method_14199(POWDER, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    2, 0.3, 0.02, 0.3, 0);
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        // Order: curse, then Lucky Face, then a housekeeping pass every 200 ticks.
        State s = (State) rt.st();
        if (s.curse != null) curseTick(rt, s);
        if (s.luckyUntil > 0) luckyTick(rt, s);

        int now = rt.now();
        if (now % 200 == 0) {
            // Drops entries that are null, no longer alive or removed, so the set does not grow
            // across many targets.
            s.blinded.removeIf(e -> e == null || !e.method_5805() || e.method_31481());
            // Drops seals whose setUntil has passed from the list only; nothing is unsealed here.
            s.seals.removeIf(x -> x.setUntil < now);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // endCurse runs before unseal so that the live curse's seals are moved into s.seals and
        // released with the rest.
        State s = (State) rt.st();
        endCurse(rt, null);
        BatchEUtil.unseal(s.seals);
        // Strips the blindness effect from every still-living entity this kit blinded.
        for (var e : s.blinded) if (e != null && e.method_5805()) e.method_6016(class_1294.field_5919);
        s.blinded.clear();
        s.luckyUntil = 0;
        s.lostOn = null;
        s.lostUntil = 0;
        Tags.clear(rt.p, K_LUCKY);
        Tags.clear(rt.p, K_RES);
        // Also clears the telegraph over whatever target the current ActionData holds, in case a
        // windup was cut off.
        var target = ActionData.of(rt).target;
        if (target != null) Tags.clear(target, K_CALL);
    }

    // ====================================================================== hooks

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits flagged 64 or 128 give no Glamour; every other dealt hit gives 3.
        State s = (State) rt.st();
        if (!hit.has(64) && !hit.has(128)) rt.addResource(3);
        Curse c = s.curse;
        // Smear: a hit that is not blocked lands on the cursed target while it is mid-reapply
        // (coat missing, sneakRun above 0). It wipes the progress and pays 10 extra Glamour.
        if (c != null && hit.target == c.target && !c.applied && c.sneakRun > 0 && !hit.blocked) {
            c.sneakRun = 0;                         // smeared the lipstick
            rt.addResource(10);
            Tags.show(c.target, K_RES, "SMEARED!", -42406, 20);
            rt.soundAt(c.target.method_19538(), class_3417.field_15095, 1f, 1.4f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Two separate cases. A Faceless absorb returns at once, so it never also spends a Lucky
        // Face charge.
        State s = (State) rt.st();
        int now = rt.now();
        // The absorb needs the current action to be Faceless, the window still open, and a hit
        // without flags 32 or 64.
        if (rt.action instanceof Faceless && now < s.faceOffUntil
                && !hit.has(32) && !hit.has(64)) {
            // Zeroing the window allows one absorb per use. The flag tells Faceless.tick to skip
            // its whiff recovery.
            s.faceOffUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            var attacker = hit.attacker;
            if (attacker != null && attacker != rt.p) {
                // The stagger is scheduled one tick later and only lands if the attacker is still
                // alive then.
                rt.schedule(1, () -> {
                    if (attacker.method_5805()) Combat.stagger(attacker, 8);
                });
                Curse c = s.curse;
                if (c != null && c.target == attacker) {        // smudged the coat
                    c.sneakRun = 0;
                    c.applied = false;
                    // Smudge: the due tick moves 20 earlier but never closer than 10 ticks from
                    // now; a deadline 50 away becomes 30, and one 25 away becomes 10.
                    c.cycleEnd = Math.max(now + 10, c.cycleEnd - 20);
                    Tags.show(attacker, K_RES, "SMUDGED", -42406, 20);
                }
            }
            rt.sound(class_3417.field_14581.comp_349(), 1f, 0.7f);
            rt.particles(POWDER, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1, 0),
                    12, 0.3, 0.05);
            return false;
        }
        // Each qualifying hit with positive damage and without flag 64 uses one charge and is
        // halved; the last charge ends the buff.
        if (now < s.luckyUntil && s.luckyHits > 0 && !hit.has(64) && hit.damage > 0) {
            s.luckyHits--;
            hit.damage *= 0.5f;
            rt.particles(POWDER, rt.p.method_19538().method_1031(0, 1, 0).method_1019(rt.flatLook().method_1021(1.0)),
                    8, 0.3, 0.02);
            rt.sound(class_3417.field_26982, 1f, 1.5f);
            if (s.luckyHits <= 0) {
                s.luckyUntil = 0;
                Tags.clear(rt.p, K_LUCKY);
                Tags.show(rt.p, K_RES, "LUCK USED UP", -30008, 20);
            }
        }
        return false;
    }

    // ====================================================================== HEAVY

    static final class HoldStill extends Move {
        /**
         * The second constructor argument is the cooldown in ticks; Makeover's 140 matches the 7 s
         * its info text names.
         */
        HoldStill() {
            super("Hold Still, Please", 90);
            stamina = 8f;
            info = "6-tick windup, 3.4 blocks: 3 dmg + 22 stun (long enough for a Makeover). "
                    + "Whiff = 12 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // A 6-tick windup before the strike.
            rt.anim(3);
            rt.windup(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int elapsed) {
            // The strike lands at elapsed 6. Its 22 stun outlasts Makeover's WORK ticks, and a
            // whiff adds 12 ticks of recovery. The move runs until elapsed 12.
            if (elapsed == 6) {
                rt.anim(9);
                List<class_1309> hit = Strike.of(3f).reach(3.4).radius(0.6).stun(22).push(0.3)
                        .sound(class_3417.field_14999, 1.3f).single().hit(rt);
                if (hit.isEmpty()) rt.recover(12);
            }
            return elapsed < 12;
        }
    }

    // ====================================================================== SIGNATURE

    static final class Makeover extends Move {
        /**
         * Horizontal blocks the target may drift from its anchor before the makeover fails.
         */
        static final double BOTCH_MOVE = 1.0;
        /**
         * Cooldown after a botch, replacing the normal 140.
         */
        static final int BOTCH_COOLDOWN = 50;

        Makeover() {
            super("Makeover", 140);
            stamina = 8f;
            info = "A target within 3.5 must stay still (or stunned) for 5 ticks while Cinderella "
                    + "works. Done: a Made-Over Face for 4 coats of 3.5 s - each coat they must "
                    + "HOLD SNEAK 0.5 s; a missed coat costs a feature: eyes (3 dmg, blind 1.5 s), "
                    + "lips (3 dmg, signature sealed up to 3 s), face (5 dmg, 10 stun). Hitting "
                    + "them mid-coat smears it. +20 Glamour. Moving 1"
                    + " block (unless stunned or rooted) or hitting you botches it: 2.5 s cooldown "
                    + "instead of 7 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // No target costs only a 20-tick cooldown and 12 recovery. A found target's position
            // is kept as the anchor for the movement check.
            ActionData d = ActionData.reset(rt);
            d.target = BatchEUtil.findTarget(rt, 3.5, 40);
            rt.anim(9);
            if (d.target == null) {
                rt.deny("No face within reach");
                rt.setCooldown(Slot.SIGNATURE, 20);
                rt.recover(12);
                return false;
            }
            d.point = d.target.method_19538();
            rt.sound(class_3417.field_15191.comp_349(), 0.8f, 1.6f);
            Tags.show(d.target, K_CALL, "MAKEOVER 0.25s: MOVE TO REFUSE", -30008, 8);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int elapsed) {
            ActionData d = ActionData.of(rt);
            var tg = d.target;
            if (tg == null) return false;
            // Once the curse is on, the remaining ticks up to d.count are just recovery.
            if (d.flag) return elapsed < d.count;   // success: short recovery

            int now = rt.now();
            // Only x and z are compared, so vertical movement such as a jump never botches the
            // makeover.
            class_243 moved = tg.method_19538().method_1020(d.point);
            boolean held = Status.of(tg).stunned(now) || Status.of(tg).rooted(now);
            // While stunned or rooted the anchor follows the target, so forced movement does not
            // count and drift is measured from where the hold wore off.
            if (held) d.point = tg.method_19538();
            // Fails if the target dies, drifts past 4.2 (looser than the 3.5 search) or moves more
            // than BOTCH_MOVE horizontally while free. For example, 0.8 on x and 0.8 on z gives
            // about 1.13, which botches.
            boolean fail = !BatchEUtil.alive(tg, rt) || tg.method_5739(rt.p) > 4.2
                    || (!held && Math.sqrt(moved.field_1352 * moved.field_1352 + moved.field_1350 * moved.field_1350) > BOTCH_MOVE);
            if (fail) {
                Tags.clear(tg, K_CALL);
                Tags.show(tg, K_RES, "MAKEOVER FAILED", -986896, 20);
                rt.deny("They moved - the makeover failed");
                rt.recover(14);
                rt.setCooldown(Slot.SIGNATURE, BOTCH_COOLDOWN);
                return false;
            }

            class_243 face = tg.method_19538().method_1031(0, tg.method_17682() * 0.85, 0);
            if (elapsed % 2 == 0) rt.level().method_14199(POWDER, face.field_1352, face.field_1351, face.field_1350, 3, 0.15, 0.15, 0.15, 0);
            if (elapsed % 4 == 0) rt.soundAt(face, class_3417.field_14581.comp_349(), 0.7f, 1.8f);

            // The check above still runs on this tick, so the target must stay put through tick
            // WORK itself.
            if (elapsed == WORK) {
                Tags.clear(tg, K_CALL);
                applyCurse(rt, tg);
                rt.addResource(20);
                d.flag = true;
                d.count = 14;
            }
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // After a success the tag is already cleared and the curse shows K_FACE, so this only
            // cleans up failed or interrupted attempts.
            var tg = ActionData.of(rt).target;
            if (tg != null && !ActionData.of(rt).flag) Tags.clear(tg, K_CALL);
        }
    }

    // ====================================================================== SPECIAL 1

    static final class EyeSwap extends Move {
        EyeSwap() {
            super("Eye Swap", 160);
            resourceCost = 20;
            stamina = 6f;
            info = "20 Glamour: 8-tick reach at a target within 8 in sight. Unless they guard "
                    + "it, their eyes are taken: blind 1.5 s, and you see them through walls "
                    + "with their cooldowns for 4 s";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the balance; the 20 is spent only if the touch lands.
            if (rt.resource < 20) {
                rt.deny("Needs 20 Glamour");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchEUtil.findTarget(rt, 8, 30);
            rt.anim(9);
            if (d.target == null) {
                rt.deny("No eyes in sight");
                rt.setCooldown(Slot.SPECIAL_1, 20);
                rt.recover(10);
                return false;
            }
            // The 8-tick windup is the target's chance to guard, as the telegraph says.
            rt.windup(8);
            Tags.show(d.target, K_CALL, "EYES! GUARD 0.4s", -30008, 10);
            rt.soundAt(d.target.method_19538(), class_3417.field_15155, 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int elapsed) {
            ActionData d = ActionData.of(rt);
            var tg = d.target;
            if (tg == null) return false;
            if (elapsed == 8) {
                Tags.clear(tg, K_CALL);
                // Rechecked at the reach: alive, within 10 (looser than the 8 used to find it) and
                // in sight, or the move ends with recovery.
                if (!BatchEUtil.alive(tg, rt) || tg.method_5739(rt.p) > 10f || !BatchEUtil.sees(rt, tg)) {
                    rt.recover(10);
                    return false;
                }
                var h = Hit.of(rt.p, tg, 0.5f).stun(4).flags(130);
                h.origin = rt.p.method_19538();
                // Spending is evaluated last, so a blocked or failed hit costs no Glamour and
                // leads to recovery instead.
                if (Combat.hit(h) && !h.blocked && rt.spendResource(20)) {
                    tg.method_6092(new class_1293(class_1294.field_5919, 30, 0));
                    ((State) rt.st()).blinded.add(tg);
                    // 80 ticks of reveal and intel match the 4 s in the info text, while the
                    // blindness lasts 30 ticks.
                    Net.reveal(rt.p, List.of(tg), 80);
                    BatchEUtil.intel(rt, tg, 80);
                    Tags.show(tg, K_RES, "EYES TAKEN 1.5s", -30008, 30);
                    rt.soundAt(tg.method_19538(), class_3417.field_15210, 1f, 1.2f);
                } else {
                    rt.recover(10);
                }
            }
            // The action runs until elapsed 12 whether it hit or not.
            return elapsed < 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            var tg = ActionData.of(rt).target;
            if (tg != null) Tags.clear(tg, K_CALL);
        }
    }

    // ====================================================================== SPECIAL 2

    static final class LuckyFace extends Move {
        LuckyFace() {
            super("Lucky Face", 300);
            resourceCost = 25;
            info = "25 Glamour: stand still 10 ticks to put on a Lucky Face for 10 s: the next "
                    + "2 hits on you are halved and you move 15% faster. Same rule: hold sneak "
                    + "0.5 s once every 5 s, or it crumbles (10 stun)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // A balance check only; the 25 is taken at tick 10 and the buff is skipped if spending
            // fails then.
            if (rt.resource < 25) {
                rt.deny("Needs 25 Glamour");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.sound(class_3417.field_14581.comp_349(), 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int elapsed) {
            // Roots the user on every tick of the 10-tick application; end lifts the root on every
            // exit path.
            rt.status().kitRoot = true;
            if (elapsed % 3 == 0) {
                rt.level().method_14199(POWDER, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                        4, 0.5, 0.05, 0.5, 0);
            }
            if (elapsed == 10) {
                if (!rt.spendResource(25)) return false;
                State s = (State) rt.st();
                // Starts both clocks now: 200 ticks of life, first coat due after 100, two
                // charges, no coat on yet.
                s.luckyUntil = rt.now() + LUCKY_LIFE;
                s.luckyCycleEnd = rt.now() + LUCKY_CYCLE;
                s.luckyHits = 2;
                s.luckyApplied = false;
                s.luckySneak = 0;
                rt.sound(class_3417.field_26980, 1.2f, 1.5f);
                Tags.show(rt.p, K_LUCKY, "LUCKY FACE x2", -8585348, 15);
                return false;
            }
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
        }
    }

    // ====================================================================== DEFENSIVE

    static final class Faceless extends Move {
        Faceless() {
            super("Faceless", 120);
            info = "10-tick window: the next hit (not binds/ultimates) deals half with little "
                    + "stun; the attacker is staggered 8, and if they wear your Makeover their "
                    + "coat smudges (progress lost, due 1 s sooner). Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The reset clears the flag that onIncoming sets on an absorb. The window is 10 ticks
            // from now.
            ActionData.reset(rt);
            ((State) rt.st()).faceOffUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14581.comp_349(), 1f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int elapsed) {
            ActionData d = ActionData.of(rt);
            // Without an absorb by elapsed 11 the whiff recovery starts. With one, the move keeps
            // running to elapsed 13, otherwise it stops after elapsed 10.
            if (elapsed == 11 && !d.flag) rt.recover(14);
            return elapsed <= 10 || (d.flag && elapsed < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).faceOffUntil = 0;
        }
    }

    // ====================================================================== MOBILITY

    static final class SalonStep extends Move {
        SalonStep() {
            super("Salon Step", 60);
            stamina = 10f;
            info = "Quick 4.5-block step in your move direction (sideways if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Uses the horizontal input if its squared length is above 0.001, normalised;
            // otherwise it turns the flat look sideways. A look of (0,0,1) gives a direction of
            // (-1,0,0).
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 f = rt.flatLook();
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : new class_243(-f.field_1350, 0, f.field_1352);
            // 1.05 of horizontal speed with a small 0.2 lift.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.sound(class_3417.field_14581.comp_349(), 0.7f, 1.8f);
            rt.particles(POWDER, rt.p.method_19538().method_1031(0, 0.2, 0), 8, 0.4, 0.02);
            return false;
        }
    }

    // ====================================================================== ULTIMATE

    static final class Midnight extends Move {
        Midnight() {
            super("Midnight", 750);
            resourceCost = 50;
            info = "50 Glamour: a 16-tick midnight chime on your made-over target (within 16; or "
                    + "whoever lost features in the last 5 s) or a target within 10. Breaking sight "
                    + "dodges it. Then the spell breaks: 4 dmg + 2 per feature lost (max 10), blind "
                    + "2 s, signature and R sealed (up to 3 s). Holding sneak for 8 of the chime "
                    + "ticks reapplies in time: half damage and no seal";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) {
                rt.deny("Needs 50 Glamour");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            Curse c = s.curse;
            // Target priority: the live curse target within 16 and in sight, then the remembered
            // cracked face under the same test while its memory lasts, then a fresh search within
            // 10.
            var recent = rt.now() < s.lostUntil ? s.lostOn : null;
            if (c != null && BatchEUtil.alive(c.target, rt) && c.target.method_5739(rt.p) <= 16f
                    && BatchEUtil.sees(rt, c.target)) {
                d.target = c.target;
            } else if (BatchEUtil.alive(recent, rt) && recent.method_5739(rt.p) <= 16f
                    && BatchEUtil.sees(rt, recent)) {
                d.target = recent;
            } else {
                d.target = BatchEUtil.findTarget(rt, 10, 30);
            }
            rt.anim(7);
            if (d.target == null) {
                rt.deny("No one to strike midnight on");
                rt.setCooldown(Slot.ULTIMATE, 40);
                rt.recover(15);
                return false;
            }
            // Unlike Eye Swap, the 50 is spent as the chime starts, so a dodged Midnight still
            // costs it.
            rt.spendResource(50);
            rt.windup(16);
            BatchEUtil.tell(d.target, "Midnight! Break line of sight to dodge, or hold sneak to reapply and take half");
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int elapsed) {
            ActionData d = ActionData.of(rt);
            var tg = d.target;
            if (tg == null) return false;
            // Roots the user through the chime; end lifts it.
            rt.status().kitRoot = true;

            // Sneak ticks here need not be consecutive: any 8 of the 16 chime ticks save the
            // target. The sound marks the moment the count reaches 8.
            if (elapsed < 16 && sneaking(tg)) {             // counts toward reapplying
                d.count++;
                if (d.count == 8) rt.soundAt(tg.method_19538(), class_3417.field_26980, 0.9f, 1.9f);
            }

            // Leaving sight or going past 18 at any point, before or at the blow, dodges Midnight.
            boolean gone = !BatchEUtil.alive(tg, rt) || tg.method_5739(rt.p) > 18f
                    || !BatchEUtil.sees(rt, tg);
            if (gone) {
                Tags.clear(tg, K_CALL);
                Tags.show(tg, K_RES, "MIDNIGHT MISSED", -8585348, 30);
                rt.recover(15);
                return false;
            }

            if (elapsed < 16) {                             // the chime, rising
                // Also refreshes the label on the tick the count hits 8, so it flips to the saved
                // text at once.
                if (elapsed % 4 == 0 || d.count == 8) {
                    if (elapsed % 4 == 0)
                        rt.soundAt(tg.method_19538(), class_3417.field_17265, 1.4f, 0.5f + elapsed * 0.03f);
                    boolean saved = d.count >= 8;
                    Tags.show(tg, K_CALL, "MIDNIGHT " + BatchEUtil.secs(16 - elapsed)
                            + (saved ? ": COAT ON - HALF" : ": HOLD SNEAK (HALF) / HIDE"),
                            saved ? -14006 : -42406, 6);
                }
                // The ring of 12 points, 30 degrees apart on three heights, shrinks from radius
                // 1.4 to 0.65 at elapsed 15 while it turns.
                double r = 1.4 - elapsed * 0.05;
                for (int i = 0; i < 12; i++) {
                    double ang = i * Math.PI / 6 + elapsed * 0.2;
                    rt.level().method_14199(ROUGE, tg.method_23317() + Math.cos(ang) * r,
                            tg.method_23318() + 0.1 + (i % 3) * 0.6, tg.method_23321() + Math.sin(ang) * r, 1, 0, 0, 0, 0);
                }
                return true;
            }

            // -- the blow
            Tags.clear(tg, K_CALL);
            State s = (State) rt.st();
            // The lost count comes from the live curse on this target, else from the cracked-face
            // memory if it is still valid, else 0.
            int lost = s.curse != null && s.curse.target == tg ? s.curse.lost
                    : (s.lostOn == tg && rt.now() < s.lostUntil ? s.lostCount : 0);
            boolean coated = d.count >= 8;
            // Damage is 4 plus 2 per lost feature, capped at 10: 1 lost gives 6 and 3 lost give
            // 10, and a saved target takes half, so 3 lost gives 5.
            float dmg = Math.min(10f, 4f + 2f * lost);
            if (coated) dmg *= 0.5f;
            var hit = Hit.of(rt.p, tg, dmg).stun(coated ? 10 : 20)
                    .push(0.4, 0.2).flags(80);
            hit.origin = tg.method_19538();
            // Blindness, seals and the effects follow only a landed hit; an unsaved target also
            // has its signature and special 1 sealed for 60 ticks.
            if (Combat.hit(hit)) {
                tg.method_6092(new class_1293(class_1294.field_5919, 40, 0));
                s.blinded.add(tg);
                int sealed = 0;
                if (!coated) {
                    var got = new ArrayList<BatchEUtil.Seal>();
                    sealed = BatchEUtil.seal(BatchEUtil.runtime(tg), 60, got, Slot.SIGNATURE, Slot.SPECIAL_1);
                    s.seals.addAll(got);
                }
                Tags.show(tg, K_RES, coated ? "REAPPLIED IN TIME: HALF"
                        : (sealed > 0 ? "THE SPELL BREAKS: SEALED" : "THE SPELL BREAKS"),
                        coated ? -14006 : -42406, Math.max(30, sealed));
                class_243 c = tg.method_19538().method_1031(0, tg.method_17682() * 0.8, 0);
                rt.level().method_14199(POWDER, c.field_1352, c.field_1351, c.field_1350, 50, 0.4, 0.5, 0.4, 0.08);
                rt.level().method_14199(ROUGE, c.field_1352, c.field_1351, c.field_1350, 30, 0.5, 0.5, 0.5, 0.05);
                rt.soundAt(c, class_3417.field_15081, 1.5f, 0.6f);
                rt.soundAt(c, class_3417.field_17265, 2f, 0.4f);
            }
            // The curse and memory on this target end whether or not the blow landed.
            if (s.curse != null && s.curse.target == tg) endCurse(rt, null);
            if (s.lostOn == tg) s.lostUntil = 0;
            return false;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Lifts the root and the telegraph on every exit, including an interrupted chime.
            rt.status().kitRoot = false;
            var tg = ActionData.of(rt).target;
            if (tg != null) Tags.clear(tg, K_CALL);
        }
    }

    // ====================================================================== playbook

    static Curse curseOn(Ctx c) {
        // Returns the curse only when it is on the playbook's current target, so the options
        // ignore a curse on someone else.
        State s = (State) c.st();
        return s.curse != null && s.curse.target == c.target ? s.curse : null;
    }

    static boolean midnightPays(Ctx c) {
        // With a live curse, Midnight is worth it at 2 losses, or at 1 when the target is below
        // half health or in its last coat. Without one, it needs a remembered loss on this target.
        State s = (State) c.st();
        Curse cu = curseOn(c);
        if (cu != null) return cu.lost >= 2
                || (cu.lost >= 1 && (c.targetHp() < 0.5f || cu.cycle >= 3));
        return s.lostOn == c.target && c.now < s.lostUntil && s.lostCount >= 1;
    }

    @Override
    public Playbook playbook() {
        // The options are weighted: the Hold Still into Makeover chain and Midnight carry the
        // heaviest weights, and the jab is boosted while a smear is possible.
        return new Playbook("Hold Still (22 stun) straight into the Makeover, then hunt them at "
                + "every coat: crowd them as the lipstick comes due and smear them while they "
                + "sneak; Midnight once features are gone; Lucky Face kept up with her own sneak, "
                + "Faceless on real swings")
                .range(2.6).mobility(0.55f)
                // mid-apply smear: close and end the sneak
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2f))
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(8f)
                        .when(c -> {
                            var cu = curseOn(c);
                            return cu != null && !cu.applied && cu.sneakRun > 0;
                        }))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3f).after(Slot.JAB, 12))
                // 1. Hold Still into Makeover: 22 stun covers the 5 work ticks
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(5f)
                        .when(c -> curseOn(c) == null && c.ready(Slot.SIGNATURE)))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.3).weight(10f)
                        .when(c -> curseOn(c) == null && c.targetLockedFor(6)))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.3).weight(12f).only(Slot.HEAVY, 22)
                        .when(c -> curseOn(c) == null && c.landedSinceLast()))
                // 2. Eye Swap opener when the setup doesn't fit
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 7.5).weight(2f)
                        .when(c -> !c.targetGuarding()
                                && (c.meter() >= 70 || (!c.ready(Slot.ULTIMATE) && c.meter() >= 20))))
                .opt(Opt.tap(Slot.SPECIAL_2).range(5.5, 40).setup().weight(3f)
                        .when(c -> {
                            State s = (State) c.st();
                            return c.now >= s.luckyUntil
                                    && (c.meter() >= 75 || (!c.ready(Slot.ULTIMATE) && c.meter() >= 25))
                                    && !c.threatened();
                        }))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.5).away().weight(4f)
                        .when(c -> c.hp() < 0.35f && c.closing()))
                // 3. Midnight once enough features are gone
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 15).weight(10f).when(Cinderella::midnightPays))
                .custom(c -> {
                    State s = (State) c.st();
                    // Holds sneak for the user's own Lucky Face once a missing coat is due within
                    // 40 ticks.
                    boolean sneak = c.now < s.luckyUntil && !s.luckyApplied
                            && s.luckyCycleEnd - c.now <= 40;
                    c.sneak(sneak);
                    Curse cu = curseOn(c);
                    // crowd them as the next coat comes due
                    if (cu != null && !cu.applied && cu.cycleEnd - c.now <= 40) c.wantRange(0, 2.2, 8);
                    return false;
                });
    }
}
