/*
 * Implements a stand kit built around a held kneel. While the shared State has protectedNow set,
 * onIncoming swallows every hit, and each one without flag 4096 adds to stored and to the Ground
 * Charge resource. Standing back up turns stored into an area eruption through earthReturn.
 * Absolute Defense and Grand Return both enter protection through beginProtect and leave through
 * endProtect, and the kit tick ends protection as soon as neither of them is the running action.
 * Late Redirect uses the same State through redirectUntil, and the playbook reads stored and
 * kneeling to decide when an NPC lets go.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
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
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;

import org.joml.Vector3f;

/** 20th Century Boy. Kneel, send incoming hits into the ground, and give them back. */
public class TwentiethCenturyBoy extends StandKit {

    /**
     * Particle options for the kit's effects. CYAN_SMALL, at size 0.6, is used for the rotating
     * kneel ring and the slide puff.
     */
    static final class_2390 CYAN = new class_2390(new Vector3f(0.37f, 0.89f, 0.94f), 1f);
    static final class_2390 CYAN_SMALL = new class_2390(new Vector3f(0.55f, 0.95f, 1f), 0.6f);

    /**
     * Tag keys for text shown to other players. K_GROUND is shared by grounding, the kneel
     * countdown and Earth Line's root tag. K_RING belongs to the Grand Return countdown and is
     * cleared at detonation and in end.
     */
    static final String K_GROUND = "tcb_ground";
    static final String K_RING = "tcb_ring";

    /**
     * Each cost is checked in canStart and spent again in start. KNEEL_COST also gates the NPC
     * kneel options.
     */
    static final float KNEEL_COST = 20, LINE_COST = 25, ULT_COST = 60;
    /**
     * Protection starts at tick KNEEL_DOWN and lasts at most KNEEL_MAX ticks from there, so with 4
     * and 60 Absolute Defense forces a stand-up at tick 64.
     */
    static final int KNEEL_DOWN = 4, KNEEL_MAX = 60;
    static final double RETURN_RADIUS = 3.5, ULT_RADIUS = 5.5;
    /**
     * Grand Return protects for ULT_TELL + ULT_HOLD = 40 ticks and detonates on tick 40. The same
     * sum sets the minimum lockout each kneel move puts on the other.
     */
    static final int ULT_TELL = 10, ULT_HOLD = 30;

    static final float SHOT_DMG = 1.6f, SHOT_SIZE = 1.6f;
    static final int SHOT_STUN = 4, SHOT_LIFE = 5;
    /**
     * Range quoted in Double Barrel's info is SHOT_SPEED * SHOT_LIFE, 2.2 * 5 = 11 blocks.
     */
    static final double SHOT_SPEED = 2.2;

    /**
     * Per-runtime state from newState, read by casting rt.st(). Most readers return early when it
     * is null, but beginProtect and ground assume it exists.
     */
    static final class State {
        int stored;               // hits grounded in the current protection
        /**
         * True only between beginProtect and endProtect. It makes onIncoming swallow hits, sets
         * speedMult to 0 and drives the HUD flags.
         */
        boolean protectedNow;
        /**
         * Absolute tick from rt.now() before which Late Redirect catches a hit. It is set to 0
         * once a hit is caught, when the move ends and on removal.
         */
        int redirectUntil;
    }

    /**
     * Sets the kit's display and resource metadata and gives each of the eight slots its own move
     * instance.
     */
    public TwentiethCenturyBoy() {
        super("twentieth_century_boy", "20th Century Boy");
        rig = RigFamily.HUMANOID; wrapsUser = true; suit = true;
        palette = new int[]{0x2F5DB8, 0x5FE3F0, 0x1C2340, 0xBFF8FF};
        resourceName = "Ground Charge"; resourceColor = 0xFF5FE3F0;
        // Matches ground(): 6 + 1.5 per point of damage, capped at 12. A 3-damage blow gives 10.5,
        // and 4 or more damage gives 12.
        resourceHow = "+4 for each punch or ram that lands, and every blow you ground while kneeling gives"
                + " 6 plus 1.5 per point of damage it would have done (12 at most). Kneeling costs "
                + fmt(KNEEL_COST) + ", Earth Line " + fmt(LINE_COST) + ", Grand Return " + fmt(ULT_COST) + ".";
        role = "Turtle / counter-puncher"; canonStats = "-C-ADC"; user = "Magent Magent";
        part = 7; extraName = "Grounded"; plan = "Kneel at the right moment so their whole combo goes into the ground"
                + " - then let go and give it back to everyone standing over you.";

        set(Slot.JAB, new StrapFists());
        set(Slot.HEAVY, new ShoulderRam());
        set(Slot.SIGNATURE, new AbsoluteDefense());
        set(Slot.SPECIAL_1, new DoubleBarrel());
        set(Slot.SPECIAL_2, new EarthLine());
        set(Slot.DEFENSIVE, new LateRedirect());
        set(Slot.MOBILITY, new StrapSlide());
        set(Slot.ULTIMATE, new GrandReturn());
    }

    @Override public Object newState() { return new State(); }

    /**
     * Reports false when there is no state. The playbook's during hook uses this to act only while
     * protection is really on.
     */
    public static boolean kneeling(StandRuntime rt) {
        State st = (State) rt.st();
        return st != null && st.protectedNow;
    }

    public static int stored(StandRuntime rt) { State st = (State) rt.st(); return st == null ? 0 : st.stored; }

    // ---- protection ----------------------------------------------------------------------------

    /** Kneel: root the user, stop horizontal motion and start the ground cue. */
    static void beginProtect(StandRuntime rt) {
        // No null check here. Callers only reach this from a move's start or tick, after newState
        // has run.
        State st = (State) rt.st();
        st.protectedNow = true;
        rt.status().kitRoot = true;
        // Keeps only a downward vertical velocity. A kneel begun in the air still falls but cannot
        // rise or drift sideways.
        rt.p.method_18800(0, Math.min(0, rt.p.method_18798().field_1351), 0);
        rt.p.field_6037 = true;
        rt.anim(6);
        rt.sound(net.minecraft.class_3417.field_14785, 0.9f, 0.6f);
        rt.sound(net.minecraft.class_3417.field_14703, 0.7f, 1.8f);
        class_243 pos = rt.p.method_19538();
        rt.level().method_14199(CYAN, pos.field_1352, pos.field_1351 + 0.1, pos.field_1350, 24, 0.6, 0.05, 0.6, 0.02);
        // Starts a cue lasting KNEEL_MAX. endProtect sends the same cue id with a 0 duration to
        // cancel it.
        BatchDUtil.cue(rt.p, 761, KNEEL_MAX, 0, 0, rt.p.method_5628());
    }

    /**
     * Can be called many times from tick, stand, end, onRemove and onDesummon. Only the first call
     * after protection began clears tags, the prompt and the cue.
     */
    static void endProtect(StandRuntime rt) {
        State st = (State) rt.st();
        if (st == null) return;
        // Capturing the old flag before clearing it is what limits the cleanup to one run.
        boolean was = st.protectedNow;
        st.protectedNow = false;
        rt.status().kitRoot = false;
        // The cleanup is skipped when the user reports true for method_14239, even if protection
        // had been on.
        if (was && !rt.p.method_14239()) {
            BatchDUtil.clearOthers(rt.p, K_GROUND);
            BatchDUtil.clearPrompt(rt, 0);
            BatchDUtil.cue(rt.p, 761, 0, 0, 0, rt.p.method_5628());
        }
    }

    /** A hit was sent into the ground: no damage, no stun, fuel for the return. */
    static void ground(StandRuntime rt, Hit h) {
        State st = (State) rt.st();
        st.stored++;
        // Negative damage counts as 0, so each grounded blow gives at least 6. A 2.5-damage hit
        // gives 6 + 3.75 = 9.75.
        float dmgSent = Math.max(0, h.damage);
        rt.addResource(Math.min(12f, 6f + 1.5f * dmgSent));
        class_243 pos = rt.p.method_19538();
        net.minecraft.class_3218 world = rt.level();
        world.method_14199(CYAN, pos.field_1352, pos.field_1351 + 0.05, pos.field_1350,
                14, 0.7, 0.02, 0.7, 0.05);
        world.method_14199(net.minecraft.class_2398.field_29644, pos.field_1352, pos.field_1351 + 0.2, pos.field_1350,
                10, 0.5, 0.1, 0.5, 0.2);
        rt.soundAt(pos, net.minecraft.class_3417.field_14833, 0.5f, 1.8f);
        // Sends the cue to every player within 24 blocks of the user, not only the attacker.
        BatchDUtil.cueNear(world, pos, 24, 762, pos.field_1352, pos.field_1351, pos.field_1350,
                rt.p.method_5628());
        // The tag carries the running total, so a third grounded blow shows "GROUNDED x3".
        BatchDUtil.showOthers(rt.p, K_GROUND, "GROUNDED x" + st.stored, 0xFF7CC8FF, 20);
    }

    /** Waves of earth out of the ground across {@code radius}, knocking everyone in it up. */
    static void earthReturn(StandRuntime rt, double radius, float dmg, int stun, int flags) {
        net.minecraft.class_3218 world = rt.level();
        class_243 center = rt.p.method_19538();
        // Sphere centred half a block above the user's feet. The user is passed as the excluded
        // source, and teammates are skipped by the next check.
        for (class_1309 e : Hitbox.sphere(world, rt.p, center.method_1031(0, 0.5, 0), radius)) {
            if (BatchDUtil.teammate(rt.p, e)) continue;
            // Pushes outward along the line from the centre to each target. Flag 0x800 is always
            // set and ORed with the caller's flags; Absolute Defense passes 0.
            Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(1.2, 0.35)
                    .dir(e.method_19538().method_1020(center)).flags(0x800 | flags);
            h.origin = center;
            // Each eruption hit goes through BatchDUtil.safe before Combat.hit.
            Combat.hit(BatchDUtil.safe(h));
        }
        // Rings of particles out to the radius.
        for (int i = 0; i < 28; i++) {
            // 28 spokes, each with one particle per whole block from 1 out to the radius. At 3.5
            // that is r = 1, 2, 3, so 84 particles.
            double ang = Math.PI * 2 * i / 28;
            for (double r = 1; r <= radius; r += 1) {
                world.method_14199(CYAN, center.field_1352 + Math.cos(ang) * r, center.field_1351 + 0.1,
                        center.field_1350 + Math.sin(ang) * r, 1, 0.05, 0.3, 0.05, 0.05);
            }
        }
        world.method_14199(net.minecraft.class_2398.field_11236, center.field_1352, center.field_1351 + 0.2,
                center.field_1350, 2, 1.0, 0.1, 1.0, 0);
        rt.soundAt(center, net.minecraft.class_3417.field_15152.comp_349(), 1, 1.4f);
        rt.soundAt(center, net.minecraft.class_3417.field_14896.comp_349(), 0.6f, 1.6f);
    }

    /**
     * 1.5 + 0.8 per grounded blow, capped at 5.5. One blow gives 2.3, three give 3.9, and five or
     * more give 5.5.
     */
    static float returnDamage(int stored) { return Math.min(5.5f, 1.5f + 0.8f * stored); }

    /**
     * Returning true swallows the hit. Returning false lets it through, possibly changed by the
     * redirect branch.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit h) {
        State st = (State) rt.st();
        if (st == null) return false;
        if (st.protectedNow) {
            // Every hit is swallowed while protected, but only hits without flag 4096 add to
            // stored and the resource.
            if (!h.has(4096)) ground(rt, h);
            return true;   // swallowed
        }
        // Only while Late Redirect is the running action and before redirectUntil. Hits carrying
        // flag 32, 64 or 4096 go through untouched.
        if (rt.action instanceof LateRedirect && rt.now() < st.redirectUntil
                && !h.has(32) && !h.has(64) && !h.has(4096)) {
            // Zeroing the window means at most one hit is redirected per use.
            st.redirectUntil = 0;
            // LateRedirect.tick reads this flag to skip the whiff recovery and to hold the move
            // two ticks longer.
            ActionData.of(rt).flag = true;
            // The hit still lands, since the method falls through to return false, but at half
            // damage.
            h.damage *= 0.5f;
            rt.addResource(6);
            class_243 pos = rt.p.method_19538();
            rt.level().method_14199(CYAN, pos.field_1352, pos.field_1351 + 0.05, pos.field_1350,
                    12, 0.5, 0.02, 0.5, 0.05);
            rt.sound(net.minecraft.class_3417.field_14833, 0.5f, 1.6f);
            class_1309 at = h.attacker;
            // The jolt is only scheduled for a living attacker who is not the user, is within 4.5
            // blocks and is not a teammate.
            if (at != null && at != rt.p && at.method_5805() && at.method_5739(rt.p) < 4.5
                    && !BatchDUtil.teammate(rt.p, at)) rt.schedule(2, () -> {
                // Checked again after the 2-tick delay, with a looser 5-block limit, so an
                // attacker who stepped slightly back is still jolted.
                if (!at.method_5805() || at.method_5739(rt.p) > 5) return;
                Hit sh = Hit.of(rt.p, at, 1).stun(8).flags(2048);
                // The jolt's origin is set half a block below the attacker's own position.
                sh.origin = at.method_19538().method_1023(0, 0.5, 0);
                Combat.hit(sh);
                class_243 ap = at.method_19538();
                rt.level().method_14199(net.minecraft.class_2398.field_29644, ap.field_1352, ap.field_1351 + 0.1, ap.field_1350,
                        12, 0.3, 0.1, 0.3, 0.2);
            });
        }
        return false;
    }

    @Override public void onDealtHit(StandRuntime rt, Hit h) {
        // +4 only for dealt hits carrying flag 1 and none of 256, 64 or 4096, which is the "+4
        // Ground Charge a hit" in Strap Fists' info.
        if (h.has(1) && !h.has(256) && !h.has(64) && !h.has(4096))
            rt.addResource(4);
    }

    @Override public void tick(StandRuntime rt) {
        State st = (State) rt.st();
        if (st == null) return;
        if (st.protectedNow) {
            // Any action other than the two kneel moves ends protection on the spot, so
            // protectedNow cannot outlive them.
            if (!(rt.action instanceof AbsoluteDefense) && !(rt.action instanceof GrandReturn)) {
                endProtect(rt);
                return;
            }
            // The root is reasserted every tick in case something else cleared it.
            rt.status().kitRoot = true;
            rt.p.method_5855(rt.p.method_5748());
            rt.p.field_6017 = 0;
            class_243 v = rt.p.method_18798();
            // Horizontal speed above 0.01 (squared 1.0E-4) is wiped again, so knockback or outside
            // pushes can't slide a kneeling user.
            if (v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350 > 1.0E-4) {
                rt.p.method_18800(0, Math.min(0, v.field_1351), 0);
                rt.p.field_6037 = true;
            }
            // Every 4 ticks, six particles 60 degrees apart at radius 0.9. The ring turns 0.1
            // radian per tick of rt.now().
            if (rt.now() % 4 == 0) {
                class_243 pos = rt.p.method_19538();
                for (int i = 0; i < 6; i++) {
                    double ang = Math.PI * i / 3 + rt.now() * 0.1;
                    rt.level().method_14199(CYAN_SMALL, pos.field_1352 + Math.cos(ang) * 0.9,
                            pos.field_1351 + 0.05, pos.field_1350 + Math.sin(ang) * 0.9, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Shows stored only during protection, so a leftover count after standing reads 0.
     */
    @Override public int extra(StandRuntime rt) { State st = (State) rt.st(); return st != null && st.protectedNow ? st.stored : 0; }

    /**
     * Bit 1 is set only while kneeling under Absolute Defense, not Grand Return. Bit 2 is set once
     * something is grounded. AbsoluteDefense.label turns these into its text.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State st = (State) rt.st();
        return st != null && st.protectedNow && rt.action instanceof AbsoluteDefense
                ? 1 | (st.stored > 0 ? 2 : 0) : 0;
    }

    @Override public float speedMult(StandRuntime rt) { State st = (State) rt.st(); return st != null && st.protectedNow ? 0 : 1; }

    /**
     * Calls endProtect and then clears the root, the redirect window and stored unconditionally,
     * since endProtect only clears the root and protectedNow.
     */
    @Override public void onRemove(StandRuntime rt) {
        State st = (State) rt.st();
        if (st == null) return;
        endProtect(rt);
        rt.status().kitRoot = false;
        st.redirectUntil = 0;
        st.stored = 0;
    }

    @Override public void onDesummon(StandRuntime rt) { endProtect(rt); }

    // ---- AI ----------------------------------------------------------------------------------

    @Override public com.beltania.npc.Playbook playbook() {
        // Weighted options for an NPC. The kneel is a 20-tick counter hold gated on KNEEL_COST and
        // an incoming threat. Earth Line waits for 45 meter even though it costs 25. The ultimate
        // needs ULT_COST, an enemy within 5 blocks, and a target that is acting or below half
        // health.
        return new com.beltania.npc.Playbook("Brawl up close; kneel the moment a big hit or a combo comes in,"
                + " let them pour it into the ground, then stand up into the return; Earth Line to stop a runner")
                .range(2.6).mobility(0.5f)
                .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2f))
                .opt(Opt.hold(Slot.HEAVY, 6).range(0, 3.1).weight(3f).only(Slot.JAB, 12))
                .opt(Opt.hold(Slot.SIGNATURE, 20).counter().weight(6f)
                        .when(c -> c.meter() >= KNEEL_COST
                                && (c.incomingMelee() || c.incomingProjectile() || c.enemyUlting())).note("kneel"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 12).lead(2.2).weight(3f).note("shotgun"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 9).weight(3f)
                        .when(c -> c.meter() >= 45 && (c.targetFleeing() || c.closing())).note("earth line"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> c.incomingMelee() && !c.ready(Slot.SIGNATURE)))
                .opt(Opt.tap(Slot.MOBILITY).range(6, 14).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10f)
                        .when(c -> c.meter() >= ULT_COST && c.enemiesWithin(5.0) >= 1
                                && (c.targetActing() != null || c.targetHp() < 0.5f))
                        .note("grand return"))
                .custom(c -> {
                    // Reflex kneel ahead of the weighted options: signature ready, enough meter,
                    // target within 3.5, and an incoming melee hit, an enemy jab or an enemy
                    // ultimate.
                    if (c.ready(Slot.SIGNATURE) && c.meter() >= KNEEL_COST && c.dist < 3.5
                            && (c.incomingMelee() || c.targetActing() == Slot.JAB || c.enemyUlting())) {
                        c.lookAtTarget();
                        // Releasing and then pressing in the same step starts a fresh hold, which
                        // AbsoluteDefense.tick keeps reading through isHeld.
                        c.key(Key.SIGNATURE, false);
                        c.key(Key.SIGNATURE, true);
                        return true;
                    }
                    return false;
                })
                .during(c -> {
                    // Acts only during the kneel action with protection actually on, so the 4-tick
                    // kneel-down is never cut short here.
                    if (c.acting() != Slot.SIGNATURE || !kneeling(c.rt)) return false;
                    State st = (State) c.st();
                    // Let go early once at least one blow is stored, the target is within 3.5 and
                    // the kneel has lasted over 10 ticks. Also let go after 20 ticks with nothing
                    // stored and no threat.
                    boolean worthIt = st.stored >= 1 && c.dist < 3.5 && c.actingFor() > 10;
                    boolean nobody = c.actingFor() > 20 && !c.threatened() && st.stored == 0;
                    // The 34-tick ceiling keeps the NPC well short of the forced stand-up at tick
                    // 64. Three stored blows with the target within 4 also trigger the return.
                    if (worthIt || nobody || c.actingFor() > 34
                            || (st.stored >= 3 && c.dist < 4)) {
                        // Releasing the key lets AbsoluteDefense's release or isHeld check run
                        // stand(), which fires the return.
                        c.key(Key.SIGNATURE, false);
                        return true;
                    }
                    return false;
                });
    }

    // ---- 1 · Strap Fists ---------------------------------------------------------------------

    static final class StrapFists extends ChainJab {
        StrapFists() {
            // Three-hit chain whose last strike has more damage, stun and push than the first two.
            super("Strap Fists", 3, 5,
                    Strike.of(1.6f).reach(2.9).stun(6).push(0.3).sound(net.minecraft.class_3417.field_14840, 1.1f),
                    Strike.of(1.7f).reach(2.9).stun(7).push(0.3).sound(net.minecraft.class_3417.field_14840, 1.0f),
                    Strike.of(2.3f).reach(2.9).stun(10).push(0.9).sound(net.minecraft.class_3417.field_14999, 0.9f));
            info("3 punches, 1.6 / 1.7 / 2.3 dmg, 2.9 reach (+4 Ground Charge a hit)");
        }
    }

    // ---- 2 · Shoulder Ram (charged) ---------------------------------------------------------

    static final class ShoulderRam extends ChargedStrike {
        ShoulderRam() {
            // Two strikes: the uncharged one and the full 16-tick charge, which adds flag 8 and a
            // vertical push.
            super("Shoulder Ram", 70, 16,
                    Strike.of(3).reach(3.0).stun(10).push(0.8),
                    Strike.of(4.6f).reach(3.2).stun(14).push(1.4, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks: 3 to 4.6 dmg, 3.2 reach; a full charge cracks guard";
        }
    }

    // ---- 3 · Absolute Defense ----------------------------------------------------------------

    static final class AbsoluteDefense extends Move {
        AbsoluteDefense() {
            super("Absolute Defense", 200);
            resourceCost = KNEEL_COST; input = "hold";
            // KNEEL_MAX / 20f gives the 3 s quoted here, formatted by fmt as "3".
            info = fmt(KNEEL_COST) + " Ground Charge. Hold: kneel (" + KNEEL_DOWN + " ticks, you can still be"
                    + " hit), then for as long as you hold, up to " + fmt(KNEEL_MAX / 20f) + " s, every hit is sent into the ground -"
                    + " no damage, no stun, no push - but you can't move or act. Let go (or at "
                    + fmt(KNEEL_MAX / 20f) + " s): if you grounded anything, it erupts around you: 1.5 + 0.8"
                    + " per blow grounded (5.5 max), 12 stun, 3.5 blocks. Standing up takes 12 ticks"
                    + " (8 if you let go during the kneel-down)";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < KNEEL_COST) { rt.deny("Needs " + fmt(KNEEL_COST) + " Ground Charge"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // Spending is retried here even after canStart. If it fails, the move does not start.
            if (!rt.spendResource(KNEEL_COST)) return false;
            State st = (State) rt.st();
            // Only blows grounded during this kneel feed the return.
            st.stored = 0;
            ActionData d = ActionData.reset(rt);
            // -1 means still kneeling. Once it is 0 or more, it holds the tick at which the move
            // ends.
            d.count = -1;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14862.comp_349(), 1f, 0.7f);
            // Puts at least ULT_TELL + ULT_HOLD + 20 = 60 ticks on the ultimate slot, so Grand
            // Return can't follow straight on.
            BatchDUtil.atLeast(rt, Slot.ULTIMATE, ULT_TELL + ULT_HOLD + 20);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State st = (State) rt.st();
            ActionData d = ActionData.of(rt);
            // While standing up, the move runs until t reaches the stored end tick.
            if (d.count >= 0) return t < d.count;                // standing up
            // Hits in ticks 0 to 3 land normally. Only from tick 4 does onIncoming swallow them.
            if (t == KNEEL_DOWN) beginProtect(rt);
            if (t >= KNEEL_DOWN) {
                // At t = 4, left is 60. At t = 64 it reaches 0 and forces the stand-up.
                int left = KNEEL_MAX - (t - KNEEL_DOWN);
                // Fires at ticks 4, 14, 24 and so on. Each 15-tick display overlaps the next
                // refresh.
                if ((t % 10) == KNEEL_DOWN) {
                    BatchDUtil.prompt(rt, 0, 15, st.stored);
                    BatchDUtil.showOthers(rt.p, K_GROUND,
                            st.stored > 0 ? "GROUNDED x" + st.stored + " - " + BatchDUtil.wholeSecs(left) + "s"
                                    : "KNEELING - NOTHING GETS THROUGH",
                            0xFF7CC8FF, 15);
                }
                // Covers a release that arrives as a key state rather than through release().
                if (left <= 0 || !rt.isHeld(Key.SIGNATURE)) { stand(rt, t); return true; }
            }
            return true;
        }

        @Override public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Once standing, further releases are ignored.
            if (d.count >= 0) return;
            // Letting go before tick 4 skips protection and any return. The move ends 8 ticks
            // later with 8 recovery.
            if (t < KNEEL_DOWN) { d.count = t + 8; rt.recover(8); return; }   // let go mid kneel-down: quick up
            stand(rt, t);
        }

        /**
         * Called from both tick and release. The count guard makes the second call do nothing, so
         * the eruption fires once.
         */
        void stand(StandRuntime rt, int t) {
            State st = (State) rt.st();
            ActionData d = ActionData.of(rt);
            if (d.count >= 0) return;
            endProtect(rt);
            d.count = t + 12;
            rt.recover(12);
            rt.anim(4);
            // The eruption happens only if something was grounded. Two blows give 3.1 damage at
            // 3.5 blocks with 12 stun.
            if (st.stored > 0) {
                float dmg = TwentiethCenturyBoy.returnDamage(st.stored);
                TwentiethCenturyBoy.earthReturn(rt, RETURN_RADIUS, dmg, 12, 0);
            } else {
                rt.sound(net.minecraft.class_3417.field_14862.comp_349(), 0.8f, 1.2f);
            }
        }

        /**
         * Also runs on interruption, so protection never outlives the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { endProtect(rt); }

        @Override public String label(int hudFlags) {
            // Without bit 1 (not kneeling under Absolute Defense) the plain move name is shown.
            if ((hudFlags & 1) == 0) return name;
            return (hudFlags & 2) != 0 ? "Let Go: Return" : "Let Go: Stand Up";
        }
    }

    // ---- 4 · Double Barrel -------------------------------------------------------------------

    static final class DoubleBarrel extends Move {
        DoubleBarrel() {
            super("Double Barrel", 75);
            stamina = 6;
            info = "Both barrels of a shotgun, 6 ticks apart: each a load of buckshot, " + fmt(SHOT_DMG)
                    + " dmg and " + SHOT_STUN + " stun, about " + fmt((float) (SHOT_SPEED * SHOT_LIFE))
                    + " blocks before it scatters";
        }

        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); rt.anim(11); return true; }

        @Override public boolean tick(StandRuntime rt, int t) {
            // Two shots at ticks 2 and 8, six ticks apart, and the move ends at tick 12.
            if (t == 2 || t == 8) fireBarrel(rt);
            return t < 12;
        }
    }

    /**
     * Whole values print without a decimal point. 20f gives "20", 1.6f gives "1.6", and 60 / 20f
     * gives "3".
     */
    static String fmt(float v) { return v == (int) v ? Integer.toString((int) v) : Float.toString(v); }

    static void fireBarrel(StandRuntime rt) {
        StandProjectileEntity proj = Shots.projectile(rt, "tcb_round", SHOT_DMG, SHOT_STUN);
        proj.life = SHOT_LIFE;
        proj.push = 0.35;
        proj.size(SHOT_SIZE);
        // Spawn point is 0.6 blocks along the look from the user's method_33571 position, dropped
        // 0.15.
        class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1023(0, 0.15, 0);
        Shots.fire(rt, proj, from, rt.look(), SHOT_SPEED);
        rt.sound(net.minecraft.class_3417.field_15152.comp_349(), 0.6f, 1.7f);
        rt.sound(net.minecraft.class_3417.field_15187, 0.8f, 0.8f);
        // The particle puff sits 1.4 blocks further along the look than the spawn point.
        class_243 m = from.method_1019(rt.look().method_1021(1.4));
        rt.level().method_14199(net.minecraft.class_2398.field_11251, m.field_1352, m.field_1351, m.field_1350,
                6, 0.15, 0.15, 0.15, 0.02);
    }

    // ---- 5 · Earth Line ----------------------------------------------------------------------

    static final class EarthLine extends Move {
        EarthLine() {
            super("Earth Line", 100);
            stamina = 8; resourceCost = LINE_COST;
            info = fmt(LINE_COST) + " Ground Charge. 4-tick"
                    + " windup, then a jolt runs along the floor the way you face, 9 blocks in 6 ticks:"
                    + " the first one it reaches takes 2.5 dmg and is rooted 12 ticks (a guard takes the root off)";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < LINE_COST) { rt.deny("Needs " + fmt(LINE_COST) + " Ground Charge"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(LINE_COST)) return false;
            ActionData d = ActionData.reset(rt);
            // Direction and start point are fixed at start, so turning afterwards does not bend
            // the line.
            d.dir = rt.flatLook();
            d.point = rt.p.method_19538();
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14891, 0.8f, 1.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Ticks 0 to 3 are the windup and only spawn dust at the user's current position.
            if (t < 4) {
                class_243 g = rt.p.method_19538();
                rt.level().method_14199(net.minecraft.class_2398.field_29644, g.field_1352, g.field_1351 + 0.1, g.field_1350,
                        4, 0.3, 0.05, 0.3, 0.1);
                return true;
            }
            // Steps 1 to 6 each cover 1.5 blocks: step 1 runs from 0 to 1.5 and step 6 from 7.5 to
            // 9, the 9 blocks in 6 ticks from the info.
            int step = t - 4;
            // Once a target is set, later steps draw and hit nothing.
            if (step >= 1 && step <= 6 && d.target == null) {
                class_243 a = d.point.method_1019(d.dir.method_1021((step - 1) * 1.5));
                class_243 b = d.point.method_1019(d.dir.method_1021(step * 1.5));
                // u takes 0, 0.34 and 0.68 (1.02 stops the loop), so each segment gets three
                // particle points and its far end is drawn by the next step.
                for (double u = 0; u <= 1.0; u += 0.34) {
                    // Points are taken 0.6 above the line and snapped down with BatchDUtil.floor
                    // so the particles follow the ground.
                    class_243 s = BatchDUtil.floor(rt, a.method_35590(b, u).method_1031(0, 0.6, 0));
                    rt.level().method_14199(CYAN, s.field_1352, s.field_1351 + 0.1, s.field_1350,
                            3, 0.15, 0.05, 0.15, 0.02);
                    rt.level().method_14199(net.minecraft.class_2398.field_29644, s.field_1352, s.field_1351 + 0.15, s.field_1350,
                            2, 0.1, 0.05, 0.1, 0.1);
                }
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, a.method_1031(0, 0.4, 0), b.method_1020(a), 1.5, 0.7)) {
                    if (BatchDUtil.teammate(rt.p, e)) continue;
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(8).flags(2048);
                    h.origin = a;
                    // The root is applied only when the hit lands and is not blocked, matching "a
                    // guard takes the root off".
                    if (Combat.hit(h) && !h.blocked) {
                        Status.of(e).root(rt.now(), 12);
                        Tags.show(e, K_GROUND, "JOLTED - ROOTED", 0xFF7CC8FF, 14);
                    }
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14896.comp_349(), 0.4f, 2f);
                    d.target = e;              // only the first one reached is hit
                    break;
                }
                if (step == 1) rt.sound(net.minecraft.class_3417.field_14956, 0.4f, 1.8f);
            }
            // Step 6 falls on tick 10, and the move ends after tick 11.
            return t < 12;
        }
    }

    // ---- 6 · Late Redirect (defensive) -------------------------------------------------------

    static final class LateRedirect extends Move {
        LateRedirect() {
            super("Late Redirect", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and you"
                    + " gain 6 Ground Charge; an attacker within 4.5 blocks is jolted for 1 dmg and 8 stun."
                    + " Whiff = 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State st = (State) rt.st();
            // The window is ten ticks from now, checked against rt.now() in onIncoming.
            st.redirectUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14862.comp_349(), 0.9f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no redirect, tick 11 is a whiff and applies 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // A whiff ends after tick 10. With a redirect the move runs through tick 12.
            return t <= 10 || (d.flag && t < 13);    // a redirect holds the move two ticks longer
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).redirectUntil = 0;
        }
    }

    // ---- 7 · Strap Slide (mobility) ----------------------------------------------------------

    static final class StrapSlide extends Move {
        StrapSlide() {
            super("Strap Slide", 70);
            stamina = 10;
            info = "A " + fmt(5 * 0.9f) + "-block slide the way you're moving (forward if standing still)";
        }

        @Override public boolean start(StandRuntime rt) {
            // A null move vector is treated as zero, and any vertical part is dropped.
            class_243 mv = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // A squared length of 0.001 or less counts as standing still and falls back to the
            // flat look direction.
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook();
            // Horizontal speed 0.95 plus a small 0.2 lift. The info quotes 5 * 0.9 = 4.5 blocks.
            rt.velocity(new class_243(dir.field_1352 * 0.95, 0.2, dir.field_1350 * 0.95));
            rt.anim(20);
            class_243 pos = rt.p.method_19538();
            rt.level().method_14199(CYAN_SMALL, pos.field_1352, pos.field_1351 + 0.1, pos.field_1350,
                    10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(net.minecraft.class_3417.field_14862.comp_349(), 0.8f, 1.6f);
            // All the work happens here, and start returns false.
            return false;
        }
    }

    // ---- 8 · Grand Return (ultimate) ---------------------------------------------------------

    static final class GrandReturn extends Move {
        GrandReturn() {
            super("Grand Return", 700);
            stamina = 10; resourceCost = ULT_COST; uninterruptible();
            // (ULT_TELL + ULT_HOLD) / 20f = 40 / 20 = 2 s.
            info = fmt(ULT_COST) + " Ground Charge. You kneel at once and a " + fmt((float) ULT_RADIUS)
                    + "-block ring is drawn on the floor; nothing hurts you for "
                    + fmt((ULT_TELL + ULT_HOLD) / 20f) + " s (" + ULT_TELL + "-tick telegraph + " + ULT_HOLD
                    + " ticks). Then the earth returns it: everyone in the ring takes 4 + 1 per blow you grounded"
                    + " in those 2 s (9 max), 16 stun, thrown up and out. Kneel and Grand Return can't be chained"
                    + " back to back";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + fmt(ULT_COST) + " Ground Charge"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // Unlike Absolute Defense, protection starts at once with no kneel-down, and the
            // 10-tick telegraph is a windup.
            if (!rt.spendResource(ULT_COST)) return false;
            State st = (State) rt.st();
            st.stored = 0;
            ActionData.reset(rt);
            beginProtect(rt);
            rt.windup(ULT_TELL);
            rt.anim(6);
            // Locks the kneel for at least 10 + 30 + 120 = 160 ticks.
            BatchDUtil.atLeast(rt, Slot.SIGNATURE, ULT_TELL + ULT_HOLD + 120);
            rt.sound(net.minecraft.class_3417.field_14703, 1.4f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State st = (State) rt.st();
            // The kit tick keeps protection alive while this action runs, so every hit before tick
            // 40 is swallowed and counted into stored.
            int hold = ULT_TELL + ULT_HOLD;
            class_243 c = rt.p.method_19538();
            if (t < hold) {
                // Every third tick, 36 ring points are drawn at ULT_RADIUS around the user's
                // current position.
                if ((t % 3) == 0) for (int i = 0; i < 36; i++) {
                    double ang = Math.PI * 2 * i / 36;
                    rt.level().method_14199(CYAN, c.field_1352 + Math.cos(ang) * ULT_RADIUS, c.field_1351 + 0.1,
                            c.field_1350 + Math.sin(ang) * ULT_RADIUS, 1, 0, 0, 0, 0);
                }
                // The countdown refreshes at ticks 0, 10, 20 and 30, with 40, 30, 20 and 10 ticks
                // left.
                if (t % 10 == 0) {
                    BatchDUtil.showOthers(rt.p, K_RING, "GRAND RETURN " + BatchDUtil.wholeSecs(hold - t) + "s - LEAVE THE RING", 0xFFFF5A5A, 15);
                    BatchDUtil.prompt(rt, 7, 15, st.stored);
                }
                return true;
            }
            // Detonates exactly once, at tick 40.
            if (t == hold) {
                endProtect(rt);
                BatchDUtil.clearOthers(rt.p, K_RING);
                BatchDUtil.clearPrompt(rt, 7);
                // 4 + 1 per grounded blow, capped at 9. Three blows give 7, and five or more give
                // 9.
                float dmg = Math.min(9f, 4f + st.stored);
                net.minecraft.class_3218 world = rt.level();
                for (class_1309 e : Hitbox.sphere(world, rt.p, c.method_1031(0, 0.5, 0), ULT_RADIUS)) {
                    if (BatchDUtil.teammate(rt.p, e)) continue;
                    Hit h = Hit.of(rt.p, e, dmg).stun(16).push(1.6, 0.55)
                            .dir(e.method_19538().method_1020(c)).flags(2112);
                    h.origin = c;
                    Combat.hit(BatchDUtil.safe(h));
                }
                for (int i = 0; i < 40; i++) {
                    double ang = Math.PI * 2 * i / 40;
                    // r = 1, 2.1, 3.2, 4.3, 5.4, so five particles per spoke and 200 in total.
                    for (double r = 1; r <= ULT_RADIUS; r += 1.1) {
                        world.method_14199(CYAN, c.field_1352 + Math.cos(ang) * r, c.field_1351 + 0.1,
                                c.field_1350 + Math.sin(ang) * r, 1, 0.05, 0.6, 0.05, 0.08);
                    }
                }
                world.method_14199(net.minecraft.class_2398.field_11221, c.field_1352, c.field_1351 + 0.3, c.field_1350,
                        1, 0, 0, 0, 0);
                rt.soundAt(c, net.minecraft.class_3417.field_15152.comp_349(), 1.6f, 0.8f);
                rt.soundAt(c, net.minecraft.class_3417.field_14865, 0.8f, 1.4f);
                rt.anim(4);
                // The 14 recovery matches the move lasting until t reaches 54.
                rt.recover(14);
            }
            return t < hold + 14;
        }

        /**
         * Runs on normal end and on interruption, so the ring tag and protection are always
         * cleared. The prompt is cleared only when method_14239 is false.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            endProtect(rt);
            BatchDUtil.clearOthers(rt.p, K_RING);
            if (!rt.p.method_14239()) BatchDUtil.clearPrompt(rt, 7);
        }
    }
}
