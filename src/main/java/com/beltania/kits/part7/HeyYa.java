package com.beltania.kits.part7;

import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * HEY YA! - Part 7. A little voice on your back that shouts advice: GUARD NOW, HIT 'EM, or BACK OFF.
 * Do what it says in time and you gain Confidence, which makes every blow you throw a bit harder.
 *
 * <p>Calls are sent to the player's screen as cue 743; the result of a call (followed or missed) as cue 744.
 */
public class HeyYa extends StandKit {
    static final class_2390 LUCK = new class_2390(new Vector3f(0.55f, 0.9f, 0.4f), 0.9f);
    static final class_2390 GOLD = new class_2390(new Vector3f(1.0f, 0.85f, 0.35f), 0.8f);
    static final String K_LUCKY = "hy_lucky";
    static final String K_READ = "hy_read";
    static final String K_PROPHECY = "hy_prophecy";
    static final float BREAK_COST = 30.0f;
    static final float ULT_COST = 60.0f;
    static final int GUARD_WINDOW = 14;
    static final int HIT_WINDOW = 16;
    static final int BACK_WINDOW = 30;
    static final int CALL_GAP = 30;
    static final int PROPHECY_GAP = 10;
    static final int BREAK_LIFE = 80;
    static final int PROPHECY_LIFE = 120;
    static final int PROPHECY_TELL = 10;
    static final float HIT_BONUS = 1.5f;
    static final float BREAK_BONUS = 2.5f;
    static final float PROPHECY_BONUS = 1.0f;

    // =====================================================================
    // STATE
    // =====================================================================

    static final class State {
        // The standing call to follow and everything it granted.
        int call;                     // 0 none, 1 guard, 2 hit, 3 back off
        int callAt;                   // tick the call was given
        int callUntil;                // expiry
        int nextCallAt;               // earliest next advice
        class_1309 callOn;            // who the call is about
        int breakUntil;               // Lucky Break live
        int prophecyUntil;            // streak live
        int prophecyGrazes;           // hits on you that still get halved
        int dodgeUntil;               // Lucky Dodge reflex window
        int guardFollowedAt = -1000;  // tick a GUARD call was last followed by raising the guard
        boolean dodgeOnCall;          // this dodge was thrown on a GUARD call
    }

    static final class TheProphecy extends Move {
        TheProphecy() { super("The Prophecy", 800); selfOnly = true; stamina = 10; resourceCost = 60; input = ""; info = "60 Confidence. 10-tick telegraph (Hey Ya! cheers, THE PROPHECY over you), then a 6 s lucky streak: a new call comes half a second after the last, every blow you land gets +1 dmg (one hit never past 6), and the first 3 hits on you (not binds, ultimates or damage over time) are halved"; selfOnly = true; }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Confidence"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(10);
            Tags.show(rt.p, K_PROPHECY, "THE PROPHECY", 0xFFFFC94A, 16);
            rt.sound(class_3417.field_19152, 1.2f, 1.6f);
            rt.sound(class_3417.field_19167, 0.8f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 10) {
                if (t % 3 == 0) {
                    class_243 f = rt.p.method_19538();
                    rt.level().method_14199(HeyYa.GOLD, f.field_1352, f.field_1351 + 0.1, f.field_1350, 8, 1.2, 0.05, 1.2, 0.0);
                }
                return true;
            }
            if (t == 10) {
                // The 60 Confidence is only taken when the telegraph finishes; if it cannot be
                // paid then, the move ends with no streak.
                if (!rt.spendResource(60)) return false;
                State s = (State) rt.st();
                int now = rt.now();
                s.prophecyUntil = now + PROPHECY_LIFE;
                s.prophecyGrazes = 3;
                // Setting nextCallAt to now lets adviceTick give a call on the next pass if none
                // is standing; later calls follow 10 ticks apart.
                s.nextCallAt = now; // first prophecy call lands immediately, then 0.5 s apart
                Tags.show(rt.p, K_PROPHECY, "LUCKY STREAK 6s", 0xFF7CFF7C, 15);
                BatchCUtil.prompt(rt.p, 5, 15, 6);
                rt.sound(class_3417.field_14709, 1.0f, 1.4f);
                class_243 f = rt.p.method_19538();
                rt.level().method_14199(HeyYa.LUCK, f.field_1352, f.field_1351 + 1.0, f.field_1350, 30, 0.8, 0.6, 0.8, 0.1);
            }
            // The move lasts four ticks past the telegraph for the follow-through.
            return t < 14;
        }
    }

    public HeyYa() {
        super("hey_ya", "Hey Ya!");
        rig = RigFamily.HUMANOID; wrapsUser = true; modelScale = 0.80f;
        palette = new int[] {0xE2CDA0, 0x6B3E8C, 0x5DBB63, 0xFFF2B0};
        resourceName = "Confidence";
        resourceColor = 0xFF8EE36B;
        resourceHow = "Hey Ya! shouts advice (right side of your screen): GUARD NOW when someone "
                + "within 7 winds up at you (raise your guard within 0.7 s), HIT 'EM when the one "
                + "you face within 5 is open (land a blow within 0.8 s: +1.5 dmg on it), BACK OFF "
                + "when you're under 35% with someone within 4 (get 7 blocks clear within 1.5 s). "
                + "Do it in time for Confidence: +15 for GUARD or HIT, +10 for BACK OFF. Every "
                + "point makes your blows 0.2% harder (+20% at 100); it fades slowly with nobody "
                + "near. Lucky Break costs 30, The Prophecy 60.";
        role = "Coach / follow the advice";
        canonStats = "EEEBEE";
        user = "Pocoloco";
        part = 7;

        plan = "Listen to the little voice on your back: guard when it says guard, hit when it says "
            + "they're open, and your confidence turns every blow into a lucky one.";

        // (1) Lucky Jabs.
        set(Slot.JAB, new ChainJab("Lucky Jabs", 3, 5,
                Strike.of(1.3f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14625, 1.1f),
                Strike.of(1.4f).reach(2.8).stun(7).push(0.3).sound(class_3417.field_14625, 1.0f),
                Strike.of(1.9f).reach(2.8).stun(10).push(0.8).sound(class_3417.field_14840, 1.0f))
            .info("3 of your own punches, 1.3 / 1.4 / 1.9 dmg, 2.8 reach (Confidence adds up to +20%)"));

        // (2) Go For Broke.
        ChargedStrike broke = new ChargedStrike("Go For Broke", 70, 16,
            Strike.of(3.0f).reach(3.0).stun(10).push(0.6),
            Strike.of(4.6f).reach(3.2).stun(16).push(1.2, 0.2).flags(8));
        broke.stamina = 10;
        broke.info = "Hold up to 16 ticks: a haymaker for 3 to 4.6 dmg, 3.2 reach; a full charge cracks guard";
        set(Slot.HEAVY, broke);

        // (3) Lucky Break.
        set(Slot.SIGNATURE, new LuckyBreak());

        // (4) Lucky Horseshoe.
        set(Slot.SPECIAL_1, new LuckyHorseshoe());

        // (5) What's Next?
        set(Slot.SPECIAL_2, new WhatsNext());

        // (6) Lucky Dodge.
        set(Slot.DEFENSIVE, new LuckyDodge());

        // (7) Run For It.
        set(Slot.MOBILITY, new RunForIt());

        // (8) The Prophecy.
        set(Slot.ULTIMATE, new TheProphecy());
    }

    @Override public Object newState() { return new State(); }

    /** The call Hey Ya! is currently giving (0 none, 1 guard, 2 hit, 3 back off). */
    public static int call(StandRuntime rt) {
        return ((State) rt.st()).call;
    }

    /** Gives a call right away, with the usual window for its kind. */
    public static void forceCall(StandRuntime rt, int call, class_1309 on) {
        State s = (State) rt.st();
        // Any call value besides 1 and 2 gets the BACK OFF window of 30 ticks.
        int window = call == 1 ? GUARD_WINDOW : call == 2 ? HIT_WINDOW : BACK_WINDOW;
        say(rt, s, call, window, on);
    }

    /** Passive: advice, confidence, and the call-clock. */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        adviceTick(rt, s, now);

        // Lucky Break countdown.
        if (s.breakUntil > 0) {
            // On expiry both the state and the HUD prompt are cleared together; in between the
            // prompt and particles refresh every 10 ticks.
            if (now >= s.breakUntil) { s.breakUntil = 0; BatchCUtil.clearPrompt(rt.p, 4); }
            else if (now % 10 == 0) {
                BatchCUtil.prompt(rt.p, 4, 15, BatchCUtil.wholeSecs(s.breakUntil - now));
                class_243 f = rt.p.method_19538();
                rt.level().method_14199(LUCK, f.field_1352, f.field_1351 + 0.1, f.field_1350, 4, 0.5, 0.05, 0.5, 0.0);
            }
        }
        // Prophecy countdown on the tag and the HUD.
        if (s.prophecyUntil > 0) {
            if (now >= s.prophecyUntil) {
                s.prophecyUntil = 0;
                Tags.clear(rt.p, K_PROPHECY);
                BatchCUtil.clearPrompt(rt.p, 5);
            } else if (now % 10 == 0) {
                int secs = BatchCUtil.wholeSecs(s.prophecyUntil - now);
                Tags.show(rt.p, K_PROPHECY, "LUCKY STREAK " + secs + "s", 0xFF7CFF7C, 15);
                BatchCUtil.prompt(rt.p, 5, 15, secs);
                class_243 f = rt.p.method_19538();
                rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.1, f.field_1350, 6, 0.6, 0.05, 0.6, 0.0);
            }
        }

        // confidence drifts off with nobody to read.
        if (BatchCUtil.nearestEnemy(rt, 16) == null) rt.decay(0.05f);
    }

    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        // HUD bit 1 means Lucky Break is live and bit 2 means the Prophecy streak is live.
        if (s.breakUntil > rt.now()) f |= 1;
        if (s.prophecyUntil > rt.now()) f |= 2;
        return f;
    }

    /** Resolves the standing call, or gives a new one once the pacing allows. */
    static void adviceTick(StandRuntime rt, State s, int now) {
        // a standing call resolves by its own observable
        if (s.call != 0) {
            switch (s.call) {
                case 1 -> {
                    // Only a guard raised at or after the call counts, so a guard already held
                    // when the call came does not earn Confidence.
                    if (rt.guarding && rt.guardStart >= s.callAt) {
                        // LuckyDodge accepts a dodge up to 14 ticks after this tick as one that
                        // followed the call.
                        s.guardFollowedAt = now; // lets a dodge thrown shortly after still count as following
                        lucky(rt, s, 15);
                        return;
                    }
                }
                case 3 -> {
                    // BACK OFF is satisfied by having no enemy within 7; on a miss it falls
                    // through to the expiry check below.
                    if (BatchCUtil.nearestEnemy(rt, 7) == null) { lucky(rt, s, 10); return; }
                }
                default -> {}
            }
            // A HIT call whose target has died or gone fails at once instead of waiting for its
            // window to run out.
            if (s.call == 2 && (s.callOn == null || !BatchCUtil.live(s.callOn))) {
                missed(rt, s); // the target is gone
                return;
            }
            if (now >= s.callUntil) missed(rt, s);
            return;
        }
        // New calls only come when the pacing allows and the stand is summoned; a standing call
        // above still resolves while desummoned.
        if (now < s.nextCallAt || !rt.summoned) return;

        // a stand windup at you outranks everything: guard that
        class_1309 w = windingAtMe(rt);
        // The priority order is guard, then back off, then hit; only one call is ever standing at
        // a time.
        if (w != null) { say(rt, s, 1, 14, w); return; }

        // low health with a foe close and no streak running: get out of range
        class_1309 near = BatchCUtil.nearestEnemy(rt, 4);
        // BACK OFF needs health at or below 35% of max and is never given while the Prophecy
        // streak runs.
        if (near != null && rt.p.method_6032() <= rt.p.method_6063() * 0.35f && s.prophecyUntil <= now) {
            say(rt, s, 3, 30, near); // BACK OFF
            return;
        }
        class_1309 t = BatchCUtil.findTarget(rt, 5, 70.0);
        // findTarget's second argument looks like a view cone; only a target that is stunned or
        // punishable triggers a HIT call.
        if (t != null && open(t, now)) say(rt, s, 2, 16, t); // HIT 'EM
    }

    /** A call lands. */
    static void say(StandRuntime rt, State s, int call, int window, class_1309 on) {
        int now = rt.now();
        s.call = call;
        s.callAt = now;
        s.callUntil = now + window;
        s.callOn = on;
        // Cue 743 carries the call kind, its window in ticks and the entity id it concerns, or -1
        // when there is none.
        BatchCUtil.cue(rt.p, 743, call, window, 0.0, on == null ? -1 : on.method_5628());
        rt.sound(class_3417.field_14815, 0.9f, 1.8f);
    }

    /** Followed: confidence up, lucky moment shown, next call paced. */
    static void lucky(StandRuntime rt, State s, float conf) {
        s.call = 0;
        s.callOn = null;
        // Calls come every 10 ticks during the Prophecy streak, otherwise every 30 (CALL_GAP /
        // PROPHECY_GAP).
        s.nextCallAt = rt.now() + (s.prophecyUntil > rt.now() ? 10 : 30);
        rt.addResource(conf);
        Tags.show(rt.p, K_LUCKY, "LUCKY!", 0xFF7CFF7C, 20);
        BatchCUtil.cue(rt.p, 744, 1, 0, 0, 0);
        rt.sound(class_3417.field_14725.comp_349(), 1.0f, 1.6f);
        rt.sound(class_3417.field_19152, 0.7f, 1.8f);
        class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
        rt.level().method_14199(LUCK, f.field_1352, f.field_1351 + 1.2, f.field_1350, 10, 0.4, 0.3, 0.4, 0.05);
    }

    /** They didn't act on it. */
    static void missed(StandRuntime rt, State s) {
        s.call = 0;
        s.callOn = null;
        // A missed call paces the next one the same as a followed call; it costs no Confidence.
        s.nextCallAt = rt.now() + (s.prophecyUntil > rt.now() ? 10 : 30);
        BatchCUtil.cue(rt.p, 744, 0, 0, 0, 0);
    }

    /** Guard condition: a foe within 7 currently winding a stand attack roughly at us. */
    static class_1309 windingAtMe(StandRuntime rt) {
        int now = rt.now();
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 7)) {
            if (!BatchCUtil.enemy(rt.p, e)) continue;
            StandRuntime ert = StandManager.get(e);
            // Only enemies with a stand windup still running count; mobs without a stand runtime
            // are skipped.
            if (ert == null || now >= ert.windupUntil) continue;
            class_243 to = rt.p.method_19538().method_1020(e.method_19538());
            class_243 look = e.method_5720();
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350), lf = new class_243(look.field_1352, 0, look.field_1350);
            // Near-zero horizontal vectors are skipped because normalizing them is undefined; this
            // covers an enemy standing right on top of us or looking straight up or down.
            if (flat.method_1027() < 1e-4 || lf.method_1027() < 1e-4) continue;
            // A dot product above 0.7 means the enemy is facing within about 45 degrees of us.
            if (flat.method_1029().method_1026(lf.method_1029()) > 0.7) return e;
        }
        return null;
    }

    /** Hit-'em condition: the foe is stunned or punishable. */
    static boolean open(class_1309 e, int now) {
        if (Status.of(e).stunned(now)) return true;
        StandRuntime ert = StandManager.get(e);
        return ert != null && ert.punishable();
    }

    // =====================================================================
    // HIT PIPELINE
    // =====================================================================

    @Override public boolean onOutgoing(StandRuntime rt, Hit h) {
        // Hits flagged 4096, hits with no damage and hits not thrown by this player pass through
        // unchanged; returning false never cancels the hit.
        if (h.has(4096) || h.damage <= 0 || h.attacker != rt.p) return false;
        State s = (State) rt.st();
        int now = rt.now();
        float before = h.damage;
        // Damage is first scaled by Confidence at 0.2% per point: at 50 Confidence a 2.0 hit
        // becomes 2.0 * 1.1 = 2.2 before any flat bonus is added.
        float dmg = h.damage * (1f + 0.002f * rt.resource);
        float bonus = 0;
        // The HIT 'EM bonus only applies to the exact entity the call was about and only before
        // the call window closes.
        if (s.call == 2 && h.target == s.callOn && now < s.callUntil) bonus += HIT_BONUS;
        // Lucky Break also sets flag 8 on the hit; the full-charge Go For Broke strike carries the
        // same flag, which cracks guard.
        if (s.breakUntil > now) { bonus += BREAK_BONUS; h.flags |= 8; }
        if (s.prophecyUntil > now) bonus += PROPHECY_BONUS;
        // Flat bonuses stack but are capped at 2.5 together: HIT 'EM (1.5) plus Lucky Break (2.5)
        // plus Prophecy (1.0) adds 2.5, not 5.0.
        dmg += Math.min(2.5f, bonus);
        // the boosts never take a hit past 6, and never lower a hit that was already stronger
        if (!h.has(64)) dmg = Math.min(dmg, Math.max(before, 6.0f));
        h.damage = dmg;
        return false;
    }

    @Override public void onDealtHit(StandRuntime rt, Hit h) {
        if (h.has(4096) || h.attacker != rt.p) return;
        State s = (State) rt.st();
        int now = rt.now();
        // Landing a blow on the called target is what resolves a HIT call; adviceTick never checks
        // call 2 for success itself.
        if (s.call == 2 && h.target == s.callOn && now < s.callUntil) lucky(rt, s, 15);
        // Lucky Break is spent by the first blow that lands, whichever target it hits.
        if (s.breakUntil > now) {
            s.breakUntil = 0;
            BatchCUtil.clearPrompt(rt.p, 4);
            Tags.show(h.target, K_LUCKY, "LUCKY BREAK!", 0xFF7CFF7C, 20);
            rt.soundAt(h.target.method_19538(), class_3417.field_15016, 1.2f, 1.2f);
        }
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit h) {
        State s = (State) rt.st();
        int now = rt.now();
        // Hits flagged 32, 64 or 4096 are not affected by either the dodge or the grazes; the move
        // texts call these binds, ultimates and damage over time.
        if (h.has(32) || h.has(64) || h.has(4096)) return false;

        // an armed Lucky Dodge: on a GUARD call the hit misses entirely, otherwise it is halved
        if (rt.action instanceof HeyYa.LuckyDodge && now < s.dodgeUntil) {
            s.dodgeUntil = 0;
            // Setting the flag tells LuckyDodge.tick the dodge triggered, so it skips the whiff
            // recovery and runs a little longer for the sidestep.
            ActionData.of(rt).flag = true;
            class_243 look = rt.flatLook();
            class_243 sideV = new class_243(-look.field_1350, 0, look.field_1352).method_1021((now & 1) == 0 ? 1.0 : -1.0); // side picked by tick parity
            // The sidestep is pushed a tick later so it is applied after this hit is processed
            // rather than during it.
            rt.schedule(1, () -> rt.velocity(new class_243(sideV.field_1352 * 0.6, 0.15, sideV.field_1350 * 0.6)));
            rt.level().method_14199(LUCK, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(),
                10, 0.5, 0.1, 0.5, 0.02);
            // This is a blind dodge: no GUARD call is standing and the dodge was not thrown just
            // after following one, so the hit still lands at half damage.
            if (s.call != 1 && !s.dodgeOnCall) {
                h.damage *= 0.5f;
                rt.sound(class_3417.field_14914, 1.0f, 1.0f);
                return false;
            }
            // Confidence is only granted when a GUARD call is still standing; a dodge credited
            // from a guard that was already followed avoids the hit but gains nothing more, since
            // that guard already paid out.
            if (s.call == 1) lucky(rt, s, 15);
            s.dodgeOnCall = false;
            rt.sound(class_3417.field_14914, 1.2f, 1.4f);
            // Returning true cancels the incoming hit entirely.
            return true;
        }
        // prophecy grazes: the streak halves the first few hits.
        if (s.prophecyUntil > now && s.prophecyGrazes > 0) {
            s.prophecyGrazes--;
            h.damage *= 0.5f;
            Tags.show(rt.p, K_LUCKY, "LUCKY GRAZE", 0xFF7CFF7C, 15);
            rt.sound(class_3417.field_14725.comp_349(), 0.8f, 1.2f);
        }
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // The state may not exist yet when the kit is removed.
        if (s == null) return;
        s.call = 0;
        s.callOn = null;
        s.breakUntil = 0;
        s.prophecyUntil = 0;
        // Screen and tag cleanup is skipped for a removed player, who no longer has a screen to
        // update.
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_PROPHECY);
            BatchCUtil.cue(rt.p, 743, 0, 0, 0, -1);
            BatchCUtil.clearPrompt(rt.p, 4);
            BatchCUtil.clearPrompt(rt.p, 5);
        }
    }

    @Override public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // Desummoning cancels a standing call and clears it from the screen, but Lucky Break and
        // Prophecy keep running.
        if (s.call != 0) { s.call = 0; s.callOn = null; BatchCUtil.cue(rt.p, 743, 0, 0, 0, -1); }
    }

    @Override public Playbook playbook() {
        return new Playbook("Brawl up close and do what Hey Ya! says: guard or dodge on GUARD, "
                + "hit on HIT, run on BACK OFF; Lucky Break the opener, Prophecy when confident")
            .range(2.4).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 6).range(0, 3.1).weight(3).only(Slot.JAB, 12))
            .opt(Opt.tap(Slot.SPECIAL_1).range(5, 16).lead(1.0).weight(3))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 4).weight(3)
                .when(c -> c.meter() >= 45 && c.ready(Slot.JAB)).note("lucky break"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 18).weight(0.5f).spacing(200).note("read"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(6, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 5).weight(8).when(c -> c.meter() >= 60 && c.targetHp() < 0.8f).note("prophecy"))
            .custom(c -> {
                State s = (State) c.st();
                // Bots follow the standing call first; a true return overrides the regular
                // options.
                switch (s.call) {
                    case 1 -> { c.hold(Slot.GUARD, 12); return true; }
                    case 2 -> {
                        // HIT 'EM: close the gap and throw the opener.
                        if (c.dist < 3) { c.tap(Slot.JAB); return true; }
                        if (c.ready(Slot.SPECIAL_1)) { c.tap(Slot.SPECIAL_1); return true; }
                    }
                    case 3 -> { c.wantRange(9, 12, 30); return false; }
                }
                return false;
            });
    }

    // =====================================================================
    // MOVES
    // =====================================================================

    /** Thrown horseshoe: 1.7 dmg, 7 stun, 1.5 blocks per tick, slight drop. */
    static final class LuckyHorseshoe extends Move {
        LuckyHorseshoe() { super("Lucky Horseshoe", 70); stamina = 6; info = "Throw a horseshoe: 1.7 dmg, 7 stun, 1.5 blocks a tick with a slight drop"; }
        @Override public boolean start(StandRuntime rt) {
            StandProjectileEntity h = Shots.projectile(rt, "hy_horseshoe", 1.7f, 7);
            h.push = 0.4;
            h.life = 30;
            h.gravity = 0.015;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.15, 0);
            Shots.fire(rt, h, from, rt.look().method_1031(0, 0.04, 0), 1.5);
            rt.anim(8);
            rt.sound(class_3417.field_15067, 1.0f, 1.2f);
            rt.recover(6);
            return false;
        }
    }

    /** The read: the foe's ready keys and cooldowns, refreshed over 4 s. */
    static final class WhatsNext extends Move {
        WhatsNext() { super("What's Next, Hey Ya?", 160); selfOnly = true; info = "Hey Ya! reads the one you face within 20 for 4 s (a label only you see): which of their keys are ready and which are cooling down. Its next call can come straight away"; selfOnly = true; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            s.nextCallAt = rt.now(); // the read brings the advice on
            class_1309 e = BatchCUtil.findTarget(rt, 20.0, 30.0);
            rt.anim(11);
            rt.sound(class_3417.field_15175, 1.0f, 1.8f);
            // With no target in view the move only takes a short 20-tick cooldown, but the next
            // call is still brought forward.
            if (e == null) { BatchCUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); rt.deny("Hey Ya! can't see anyone"); return false; }
            class_3222 me = rt.p;
            // re-stamp the read each second so the label stays current
            for (int i = 0; i < 4; i++) {
                // The label is re-shown at ticks 1, 21, 41 and 61, each shown for 25 ticks, so it
                // stays up for about 4 s.
                int delay = i * 20 + 1;
                rt.schedule(delay, () -> {
                    // Each refresh checks that the target is alive and the reader is not removed,
                    // since both can change during the read.
                    if (!BatchCUtil.live(e) || me.method_14239()) return;
                    Tags.showTo(me, e, K_READ, read(e), 0xFF7CFF7C, 25);
                });
            }
            return false;
        }

        /** Short label: ready or cooling state of four of the target's keys. */
        static String read(class_1309 e) {
            StandRuntime ert = StandManager.get(e);
            if (ert == null) return "NO STAND - JUST HIT IT";
            StringBuilder b = new StringBuilder();
            Slot[] show = {Slot.ULTIMATE, Slot.MOBILITY, Slot.DEFENSIVE, Slot.SIGNATURE};
            String[] names = {"ULT", "ALT", "C", "Z"};
            for (int i = 0; i < show.length; i++) {
                if (ert.kit.move(show[i]) == null) continue;
                if (b.length() > 0) b.append("  ");
                int cd = ert.cooldownLeft(show[i]);
                // Cooldown ticks are rounded up to whole seconds: 21 ticks shows as 2s, 20 shows
                // as 1s.
                b.append(names[i]).append(cd > 0 ? String.format(Locale.ROOT, " %ds", (cd + 19) / 20) : " READY");
            }
            // The label is only empty when the target's kit has none of the four moves.
            return b.length() == 0 ? "NOTHING READY" : b.toString();
        }
    }

    /** (Rt) Halves the next hit, or dodges it entirely when following a GUARD call. */
    static final class LuckyDodge extends Move {
        LuckyDodge() { super("Lucky Dodge", 110); info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and you stumble aside; if Hey Ya! is calling GUARD, it misses you entirely (+15 Confidence). Whiff = 14 recovery"; }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            s.dodgeUntil = rt.now() + 10;
            // following the guard call still counts shortly after the call ends - the point
            // is telling an obedient dodge from a blind one
            s.dodgeOnCall = s.call == 1 || rt.now() - s.guardFollowedAt <= 14;
            // The grace is reset so one followed guard can only earn one free full dodge.
            if (s.dodgeOnCall) s.guardFollowedAt = -1000; // the obedience is spent on THIS dodge
            rt.anim(6);
            rt.sound(class_3417.field_15139, 0.6f, 1.9f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11 the window has closed without a trigger, so the whiff recovery applies.
            if (t == 11 && !d.flag) rt.recover(14); // whiffed
            // armed for 10 ticks; after a trigger it runs a little longer for the sidestep
            return t <= 10 || d.flag && t < 13;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clearing both fields on end, interrupted or not, stops a later hit from finding an
            // old dodge still armed.
            State s = (State) rt.st(); s.dodgeUntil = 0; s.dodgeOnCall = false;
        }
    }

    /** (Lt) A panicked dash. */
    static final class RunForIt extends Move {
        RunForIt() { super("Run For It", 70); stamina = 10; info = "A 5-block dash the way you're moving (straight back if standing still; away from them when Hey Ya! says BACK OFF)"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // no movement held -> straight back; on a BACK OFF call, away from the one it is about
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook().method_1021(-1);
            // On a BACK OFF call the dash goes away from the called enemy, replacing the held
            // direction; if standing exactly on top of them it keeps the other direction.
            if (s.call == 3 && s.callOn != null && BatchCUtil.live(s.callOn)) {
                class_243 away = rt.p.method_19538().method_1020(s.callOn.method_19538());
                away = new class_243(away.field_1352, 0, away.field_1350);
                if (away.method_1027() > 1e-4) dir = away.method_1029();
            }
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.22, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11204, f.field_1352, f.field_1351 + 0.1, f.field_1350,
                6, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_14987, 0.8f, 1.4f);
            return false;
        }
    }

    /** (Z) Spend Confidence so the next blow that lands hits harder and cracks guard. */
    static final class LuckyBreak extends Move {
        LuckyBreak() { super("Lucky Break", 120); selfOnly = true; stamina = 4; resourceCost = BREAK_COST;
            info = "30 Confidence: for 4 s, the next blow of yours that lands gets +2.5 dmg and cracks guard (one hit never goes past 6)"; selfOnly = true; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < BREAK_COST) { rt.deny("Needs 30 Confidence"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Confidence is taken in start as well as checked in canStart, so a lack of Confidence
            // at start time gives no effect.
            if (!rt.spendResource(BREAK_COST)) return false;
            State s = (State) rt.st();
            s.breakUntil = rt.now() + BREAK_LIFE;
            BatchCUtil.prompt(rt.p, 4, 15, BatchCUtil.wholeSecs(BREAK_LIFE));
            rt.anim(11);
            rt.sound(class_3417.field_14815, 1.0f, 1.9f);
            rt.sound(class_3417.field_14725.comp_349(), 0.8f, 1.4f);
            return false;
        }
    }
}
