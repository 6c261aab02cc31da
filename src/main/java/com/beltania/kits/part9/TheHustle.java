/*
 * Runs a grappling fighter kit with seven slotted moves and an ultimate that all share one State
 * object from rt.st(). The moves grip one target, convulse any number of targets, pump the user up
 * and catch arms. The per-tick hook expires grips, convulsions and the pump, and keeps their tags
 * and particles going. onIncoming and damageTakenMult cut the damage the user takes, and
 * onIncoming can turn an incoming blow into a scheduled counter-hit. Landed blows and grips add
 * Tension, which gates Vibration, Pump Up and Hustle. Grips and convulsions must be torn down
 * through letGo and endConvulse, so roots, slows, seals and tags are removed along with the map
 * entries.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * THE HUSTLE - a grappler whose muscles grip whatever they touch. Grip a foe, vibrate their muscles until they
 * convulse, and let dense muscle blunt whatever hits you. Tension fills as blows land and grips take hold.
 */
public class TheHustle extends StandKit {
    /**
     * Shared particle options, passed to every particle spawn in the kit.
     */
    static final class_2390 SKIN = new class_2390(new Vector3f(0.85f, 0.55f, 0.4f), 0.8f);
    /**
     * Keys the convulsion slow, so that unslow removes only this kit's slow and leaves any other
     * slow on the target.
     */
    static final class_2960 CONVULSE_ID = Part9Util.id("the_hustle_convulse");

    /**
     * Tag keys: the grip and convulse tags sit over targets, the pump tag over the user, and the
     * hustle tag over the ultimate's target.
     */
    static final String K_GRIP = "hu_grip", K_CONV = "hu_convulse", K_HUSTLE = "hu_hustle", K_PUMP = "hu_pump";

    /**
     * Tension costs. canStart checks them and spendResource deducts them.
     */
    static final float VIBRATE_COST = 25f, PUMP_COST = 20f, ULT_COST = 60f;
    static final int GRIP_TICKS = 30;
    /**
     * A convulsion lasts 50 ticks, and its jab and heavy seal asks for 30 of them, so the seal
     * ends first.
     */
    static final int CONVULSE_TICKS = 50, CONVULSE_SEAL = 30;
    static final int PUMP_TICKS = 80;
    /**
     * Blade Catch grips the caught attacker for 16 ticks and convulses and seals them for 20.
     */
    static final int CATCH_GRIP = 16, CATCH_NUMB = 20;
    static final float VIBRATE_DMG = 2.0f, PUMP_RECOIL = 0.8f;
    /**
     * GRIP_PULL_TO is the distance left between the user and a hauled target.
     */
    static final double GRIP_REACH = 4.5, GRIP_PULL_TO = 1.8;
    /**
     * Vibration damage through a live grip, in place of VIBRATE_DMG.
     */
    static final float VIBRATE_HELD = 3.0f;

    // ---- Hustle ----
    static final double ULT_REACH = 4.5;

    // ---- mechanics ----
    static final float DENSE = 0.24f, DENSE_SHOT = 0.08f;

    // -------- state --------------------------------------------------------------------------------

    static final class State {
        /** Muscle Grip: at most one grip (you can only hold one thing)... */
        class_1309 gripped;
        /**
         * gripBurst holds the target's lastBurstAt from the moment of gripping; if that value
         * changes later, the target burst out and tick drops the grip.
         */
        int gripUntil, gripBurst;
        /** ...and any number of CONVULSIONS (every one you've vibrated). */
        final Map<class_1309, Convulse> convulsing = new HashMap<>();
        int pumpUntil; // Pump Up
        int ironUntil; // Blade Catch window
    }

    /**
     * Tracks one convulsed target: when the convulsion ends, when its seals end, and the seal
     * handles that must be undone.
     */
    static final class Convulse {
        int until, sealUntil;
        /**
         * Handles returned by Part9Util.seal; they are passed to unseal when the seal lapses or
         * the convulsion ends.
         */
        final List<Part9Util.Seal> seals = new ArrayList<>();
    }

    /**
     * Fills in the kit's display data and binds one move object to each of the eight slots.
     */
    public TheHustle() {
        super("the_hustle", "The Hustle");
        rig = RigFamily.HUMANOID;
        wrapsUser = true;
        palette = new int[] {0xC9875E, 0x7A3E2A, 0xF0C090, 0xFFE0B0, 0xE8A070, 0x3A2418};
        resourceName = "Tension";
        resourceColor = 0xFFE8A070;
        // The numbers here match the code: onDealtHit adds 4, grip adds 10, and the three costs
        // come from the constants above.
        resourceHow = "Tension fills as your muscles work: +4 for every blow that lands, +10 for every grip (a caught arm too). Vibration costs 25, Pump Up 20, Hustle 60.";
        role = "Grappling brawler / grab and shake";
        canonStats = "??????";
        user = "Paco Laburantes";
        part = 9;
        plan = "Fight up close: your muscles grab whatever they touch, so catch them in a grip, then vibrate their muscles until they convulse - and anyone who swings at you hits a body as hard as stone.";
        set(Slot.JAB, new MuscleBlows());
        set(Slot.HEAVY, new BackHeave());
        set(Slot.SIGNATURE, new MuscleGrip());
        set(Slot.SPECIAL_1, new Vibration());
        set(Slot.SPECIAL_2, new PumpUp());
        set(Slot.DEFENSIVE, new BladeCatch());
        set(Slot.MOBILITY, new BackClimb());
        set(Slot.ULTIMATE, new Hustle());
    }

    /**
     * Each runtime gets its own fresh State; every State cast below depends on this.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Both checks test expiry against rt.now(), so an entry that tick has not yet removed already
     * counts as over.
     */
    public static boolean gripping(StandRuntime rt, class_1309 e) {
        var s = (State) rt.st(); return s.gripped == e && s.gripUntil > rt.now(); }
    /**
     * A missing map entry counts as not convulsing.
     */
    public static boolean convulsing(StandRuntime rt, class_1309 e) {
        var c = ((State) rt.st()).convulsing.get(e); return c != null && c.until > rt.now(); }

    // ---- shared helpers --------------------------------------------------------------------

    /** Grip {@code e}: root it for {@code ticks}; a Resolve Burst breaks the hold. */
    static void grip(StandRuntime rt, class_1309 e, int ticks) {
        // letGo runs first, so a new grip replaces the old one and that target's grip root is cut
        // short.
        var s = (State) rt.st();
        letGo(s); // one grip at a time
        var now = rt.now();
        var st = Status.of(e);
        st.root(now, ticks);
        // The burst stamp is stored so tick can tell a later Resolve Burst apart from one the
        // target used before the grip.
        s.gripped = e; s.gripUntil = now + ticks; s.gripBurst = st.lastBurstAt;
        rt.addResource(10f); // a hold feeds the muscle too
        Tags.show(e, K_GRIP, "GRIPPED " + Part9Util.secs(ticks), 0xFFFF5A5A, 15);
        // Shows prompts to both the gripped target and the user for the length of the grip.
        Part9Util.prompt(e, 5, ticks);
        Part9Util.prompt(rt.p, 32, ticks);
        var c = e.method_5829().method_1005();
        rt.level().method_14199(SKIN, c.field_1352, c.field_1351, c.field_1350, 12, 0.3, 0.4, 0.3, 0.02);
        rt.soundAt(c, class_3417.field_15095, 1.0f, 0.6f);
    }

    /** Drop whoever's gripped and end the root the grip gave them. */
    static void letGo(State s) {
        // A removed entity is skipped for tag and root cleanup, but the grip fields are still
        // reset below.
        var e = s.gripped;
        if (e != null && !e.method_31481()) {
            Tags.clear(e, K_GRIP);
            // a root lasting past the grip came from elsewhere and stays
            var st = Status.peek(e);
            // Only a root ending at or before the grip's end is treated as the grip's own and cut
            // to now. For example, with gripUntil 130, a root until 130 ends now, while a root
            // until 200 from another source is left alone. rootUntil 0 means no root.
            if (st != null && st.rootUntil > 0 && st.rootUntil <= s.gripUntil)
                st.rootUntil = Math.min(st.rootUntil, StandManager.now());
        }
        s.gripped = null; s.gripUntil = 0;
    }

    /** Convulse {@code e}: slow it, and seal its jab and heavy for {@code sealTicks}. */
    static void convulse(StandRuntime rt, class_1309 e, int ticks, int sealTicks) {
        var s = (State) rt.st();
        // Creates the entry on first use; later calls reuse it, so repeated vibrations stack onto
        // one Convulse.
        var c = s.convulsing.computeIfAbsent(e, k -> new Convulse());
        var now = rt.now();
        // The end time only moves later. With until 120 and now 100, a 20-tick call leaves it at
        // 120, and a 50-tick call raises it to 150.
        c.until = Math.max(c.until, now + ticks);
        Part9Util.slow(e, CONVULSE_ID, -0.35);
        // Old seals are lifted before new ones are applied, so each call replaces the seal rather
        // than stacking it. sealUntil follows the tick count that seal reports it granted, and
        // stays as it was when that count is 0.
        if (sealTicks > 0) { Part9Util.unseal(c.seals); // shared seal budget: keep what it grants
            int sealed = Part9Util.seal(e, sealTicks, c.seals, Slot.JAB, Slot.HEAVY);
            if (sealed > 0) c.sealUntil = now + sealed; }
        // The tag shows the remaining time of the possibly extended convulsion, not the ticks
        // passed in.
        Tags.show(e, K_CONV, "CONVULSING " + Part9Util.wholeSecs(c.until - now) + "s", 0xFFFF5A5A, 15);
        Part9Util.prompt(e, 6, ticks);
        var m = e.method_5829().method_1005();
        rt.level().method_14199(SKIN, m.field_1352, m.field_1351, m.field_1350, 16, 0.35, 0.5, 0.35, 0.1);
    }

    /**
     * Undoes everything convulse applied. The tag is cleared only on an entity that has not been
     * removed.
     */
    static void endConvulse(class_1309 e, Convulse c) {
        Part9Util.unseal(c.seals);
        Part9Util.unslow(e, CONVULSE_ID);
        if (!e.method_31481()) Tags.clear(e, K_CONV);
    }

    /**
     * Ends the grip and every convulsion together, then empties the map, so no seal or slow
     * outlives the stand.
     */
    static void clearOthers(StandRuntime rt, State s) {
        letGo(s);
        for (var en : s.convulsing.entrySet()) endConvulse(en.getKey(), en.getValue());
        s.convulsing.clear();
    }

    /**
     * Per-tick upkeep: the pump aura and its expiry come first, then either a full teardown when
     * Part9Util.out reports false, or separate checks on the grip and on each convulsion.
     */
    @Override
    public void tick(StandRuntime rt) {
        var s = (State) rt.st();
        var now = rt.now();
        // PUMPED aura
        if (s.pumpUntil > now && now % 4 == 0) {
            var sh = rt.p.method_19538().method_1031(0, 1.3, 0);
            // (-z, 0, x) of the flat look is a horizontal vector perpendicular to it. Scaled to
            // 0.45, it places one particle at each shoulder.
            var side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352).method_1021(0.45);
            rt.level().method_14199(SKIN, sh.field_1352 + side.field_1352, sh.field_1351, sh.field_1350 + side.field_1350, 1, 0.05, 0.08, 0.05, 0);
            rt.level().method_14199(SKIN, sh.field_1352 - side.field_1352, sh.field_1351, sh.field_1350 - side.field_1350, 1, 0.05, 0.08, 0.05, 0);
            rt.level().method_14199(class_2398.field_46911, sh.field_1352, sh.field_1351 + 0.3, sh.field_1350, 1, 0.3, 0.05, 0.3, 0.005);
        }
        // pumpUntil is zeroed so the PUMPED tag is cleared only once, not on every later tick.
        if (s.pumpUntil > 0 && now >= s.pumpUntil) { s.pumpUntil = 0;
            Part9Util.clearOthers(rt.p, K_PUMP); }
        // When this check fails, all grips and convulsions are dropped and the rest of the tick is
        // skipped.
        if (!Part9Util.out(rt)) { if (s.gripped != null || !s.convulsing.isEmpty()) clearOthers(rt, s); return; }
        class_3218 level = rt.level();

        // the grip: holds while they stay alive, close, on this level and haven't burst out
        if (s.gripped != null) {
            var e = s.gripped;
            // Any one condition drops the grip: the target is not live, the time is up, the burst
            // stamp changed, the distance check passes 5.0, or the target is on another level.
            if (!Part9Util.live(e) || now >= s.gripUntil || Status.of(e).lastBurstAt != s.gripBurst
                || e.method_5739(rt.p) > 5.0f || e.method_37908() != level) letGo(s);
            else if (now % 4 == 0) {
                var c = e.method_5829().method_1005();
                level.method_14199(SKIN, c.field_1352, c.field_1351, c.field_1350, 2, 0.25, 0.3, 0.25, 0);
                // The tag is refreshed every 10 ticks to show the countdown, inside the 4-tick
                // particle branch; both run on multiples of 20.
                if (now % 10 == 0) Tags.show(e, K_GRIP, "GRIPPED " + Part9Util.secs(s.gripUntil - now), 0xFFFF5A5A, 15);
            }
        }
        // convulsions (any number at once)
        var it = s.convulsing.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            var e = en.getKey(); var c = en.getValue();
            if (!Part9Util.live(e) || now >= c.until || e.method_37908() != level) { endConvulse(e, c); it.remove(); continue; }
            // Seals lapse at sealUntil but the entry stays, so the slow and tag run on until
            // c.until.
            if (!c.seals.isEmpty() && now >= c.sealUntil) Part9Util.unseal(c.seals); // the seal ends before the convulsion
            if (now % 3 == 0) { var m = e.method_5829().method_1005();
                level.method_14199(SKIN, m.field_1352, m.field_1351, m.field_1350, 2, 0.3, 0.4, 0.3, 0.05); }
            if (now % 10 == 0) Tags.show(e, K_CONV, "CONVULSING " + Part9Util.wholeSecs(c.until - now) + "s", 0xFFFF5A5A, 15);
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying any of these three flags, or with no target, add no Tension. Every other
        // landed hit adds 4.
        if (hit.has(4096) || hit.has(256) || hit.target == null || hit.has(64)) return;
        rt.addResource(4f);
    }

    /** Dense muscle cuts every incoming hit; Blade Catch halves one and catches a melee arm; Pump Up hurts melee hitters. */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        var now = rt.now();
        var a = hit.attacker;
        // Counts as melee only if the hit has flag 1 and has an attacker other than the user
        // within the 5.0 distance check.
        boolean melee = hit.has(1) && a != null && a != rt.p && a.method_5739(rt.p) < 5.0f;
        // dense muscle: melee blows lose more than shots
        if (a != rt.p && !hit.has(4096) && !hit.has(256))
            hit.damage *= 1f - (hit.has(1) ? DENSE : DENSE_SHOT);

        // Blade Catch: halve THIS blow; on MELEE, the muscle CATCHES the arm that swung (a tick later, if
        // they're still a live enemy)
        if (rt.action instanceof BladeCatch && now < s.ironUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window means only the first qualifying hit is caught. The flag tells
            // BladeCatch.tick that the catch happened.
            s.ironUntil = 0;
            ActionData.of(rt).flag = true;
            // Halving comes after the dense cut, so a 10-damage melee blow becomes 7.6 and then
            // 3.8.
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14833, 0.6f, 1.6f);
            // The counter needs a tighter distance check (under 4.0) than the melee test, and
            // waits one tick. It then runs only if the attacker is still alive and an enemy, and
            // it grips and convulses only if the counter-hit lands.
            if (melee && a.method_5739(rt.p) < 4.0f) rt.schedule(1, () -> {
                if (!a.method_5805() || !Part9Util.enemy(rt, a)) return;
                Hit back = Hit.of(rt.p, a, 1.0f).stun(8)
                    .flags(2081).slot(Slot.DEFENSIVE);
                back.origin = rt.p.method_19538();
                if (!Combat.hit(back)) return;
                grip(rt, a, CATCH_GRIP);
                convulse(rt, a, CATCH_NUMB, CATCH_NUMB);
                Tags.show(a, K_PUMP, "CAUGHT - ARM NUMBED", 0xFFFF5A5A, CATCH_NUMB);
                rt.soundAt(a.method_19538(), class_3417.field_20612, 1.2f, 1.6f);
            });
            // A caught blow returns before the pump recoil below, so both never fire on the same
            // hit.
            return false;
        }
        // PUMPED: blows on you hurt the hitter (MELEE)
        if (s.pumpUntil > now && melee && !hit.has(256)) {
            // The recoil also waits one tick, and only checks that the attacker is still alive.
            rt.schedule(1, () -> {
                if (!a.method_5805()) return;
                Hit back = Hit.of(rt.p, a, PUMP_RECOIL).stun(3)
                    .flags(2176).slot(Slot.SPECIAL_2);
                back.origin = rt.p.method_19538();
                Combat.hit(back);
            });
        }
        // Every path returns false; the hit goes ahead, only with less damage.
        return false;
    }

    @Override public float damageTakenMult(StandRuntime rt) {
        // While pumped, damageTakenMult returns 0.75. This multiplier is returned separately from
        // the dense cut applied in onIncoming.
        return ((State) rt.st()).pumpUntil > rt.now() ? 0.75f : 1f; }

    @Override public void onDesummon(StandRuntime rt) { clearOthers(rt, (State) rt.st()); }

    @Override
    public void onRemove(StandRuntime rt) {
        // A null state means there is nothing to tear down.
        var s = (State) rt.st(); if (s == null) return;
        clearOthers(rt, s); s.pumpUntil = 0;
        // Tags on the user are cleared only when this check on rt.p is false.
        if (!rt.p.method_14239()) { Part9Util.clearOthers(rt.p, K_PUMP); Part9Util.clearOthers(rt.p, K_HUSTLE); }
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        var s = (State) rt.st();
        // The HUD bit is 1 only while a grip is live, by the same test as gripping.
        return s.gripped != null && s.gripUntil > rt.now() ? 1 : 0;
    }

    // -------- Playbook ----------------------------------------------------------------

    static boolean grippingTarget(Ctx c) {
        // The Playbook's version of gripping, run against the AI's current target and clock.
        var s = (State) c.st(); return s.gripped == c.target && s.gripUntil > c.now;
    }

    @Override
    public Playbook playbook() {
        // Each option below pairs a slot with a range, weight and guard. Vibrate and Hustle need a
        // grip or a disabled target, and Pump Up waits for 45 Tension (20 plus a 25 reserve) and a
        // threat.
        return new Playbook("Close in and grab them with your muscles, then vibrate them into convulsions "
            + "while they're held; catch the arm of whoever swings at you; pump up when they press you; hustle "
            + "them when they're caught")
            .range(2.4).mobility(0.6f)
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 4.4).weight(5).when(c -> !grippingTarget(c)).note("grip"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.6).weight(8)
                .when(c -> c.meter() >= VIBRATE_COST && (grippingTarget(c) || c.targetStunned()))
                .note("vibrate"))
            .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 12).range(0, 3.2).weight(3).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 6).weight(3)
                .when(c -> c.meter() >= PUMP_COST + 25 && c.threatened()).note("pump up"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().weight(6)
                .when(c -> c.incomingMelee() && c.dist < 4))
            .opt(Opt.tap(Slot.MOBILITY).range(5, 12).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.4).weight(10)
                .when(c -> c.meter() >= ULT_COST && (grippingTarget(c) || c.targetLockedFor(10))).note("hustle"));
    }

    // -------- Muscle Blows (jab) -----------------------------------------------------

    static final class MuscleBlows extends ChainJab {
        /**
         * Three chained strikes; only the third has extra stun, push and sound.
         */
        MuscleBlows() { super("Muscle Blows", 3, 5,
            Strike.of(1.9f).reach(3.1).stun(6).push(0.3),
            Strike.of(1.9f).reach(3.1).stun(7).push(0.3),
            Strike.of(2.5f).reach(3.1).stun(10).push(0.8).sound(class_3417.field_14999, 0.8f));
            // Shows the dense-muscle percentages by casting DENSE×100 and DENSE_SHOT×100 to int.
            info("3 dense blows, 1.9 / 1.9 / 2.5 dmg, 3.1 reach (+4 Tension a hit). Passive, dense muscle: "
                + "melee blows on you deal " + (int) (DENSE * 100) + "% less, shots " + (int) (DENSE_SHOT * 100) + "% less");
        }
    }

    // -------- Back Heave (heavy) -----------------------------------------------------

    /** Hold: a full-body heave. A full charge cracks guard and throws them back. */
    static final class BackHeave extends ChargedStrike {
        /**
         * Charges from the 2.8 strike to the 4.4 guard-cracking strike over up to 12 ticks.
         */
        BackHeave() { super("Back Heave", 70, 12,
            Strike.of(2.8f).reach(3.0).stun(9).push(0.6),
            Strike.of(4.4f).reach(3.2).stun(15).push(1.6, 0.3).flags(8).sound(class_3417.field_14999, 0.6f));
            stamina = 10; info = "Hold up to 12 ticks: a full-body heave, 2.8 to 4.4 dmg, 3.0 to 3.2 reach; a full charge cracks guard and throws them back"; }
        @Override protected void onFire(StandRuntime rt, float charge) { letGo((State) rt.st()); } // the heave lets go of any grip
    }

    // -------- Muscle Grip (signature) ------------------------------------------------

    static final class MuscleGrip extends Move {
        /**
         * Wind-up of 6 ticks, resolved on tick 6, and the action runs through tick 9.
         */
        MuscleGrip() { super("Muscle Grip", 80);
            stamina = 6; info = "6-tick reach, " + GRIP_REACH + " blocks: muscles stretch out and clamp on them - "
                + "0.6 dmg, GRIPPED and hauled in to arm's length (never off a ledge), rooted for "
                + GRIP_TICKS + " ticks even through a guard (+10 Tension). Resolve Burst, getting "
                + "5 blocks away or your own Back Heave ends it. Miss: 1 s cooldown"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.windup(6); rt.anim(9); rt.sound(class_3417.field_15148, 1.0f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // Takes the first entity along the look ray from the eye within 4.5 and 0.7. A
                // miss, or a hit on a non-enemy, costs 8 recovery ticks and a 20-tick signature
                // cooldown.
                var e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), GRIP_REACH, 0.7);
                if (e == null || !Part9Util.enemy(rt, e)) { rt.recover(8); Part9Util.shortCooldown(rt, Slot.SIGNATURE, 20); return true; }
                var h = Hit.of(rt.p, e, 0.6f).stun(4).flags(2081);
                h.origin = rt.p.method_19538();
                var hit = Combat.hit(h);
                // The haul and the grip happen only if the 0.6 hit lands.
                if (hit) {
                    // haul them in to arm's length; safeSlide keeps them off ledges
                    var d = rt.p.method_19538().method_1020(e.method_19538());
                    double hd = d.method_37267();
                    // Only targets more than 2.0 away are moved. The flattened direction is scaled
                    // by hd − 1.8, so a target 4.0 away slides 2.2 closer and ends about 1.8 from
                    // the user.
                    if (hd > 2.0) {
                        var want = e.method_19538().method_1019(
                            new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(hd - GRIP_PULL_TO));
                        Part9Util.teleport(e, Part9Util.safeSlide(e, want));
                    }
                    grip(rt, e, GRIP_TICKS);
                }
                rt.anim(17); // whipping it back
            }
            return t < 10;
        }
    }

    // -------- Vibration (s1) ---------------------------------------------------------

    static final class Vibration extends Move {
        Vibration() { super("Vibration", 90);
            stamina = 6; resourceCost = VIBRATE_COST;
            info = "25 Tension. On the one you grip (within 4), or a touch 3.2 blocks ahead: "
                + "6-tick wind-up as your arms blur, then " + VIBRATE_DMG + " dmg ("
                + VIBRATE_HELD + " through a grip), 8 stun and CONVULSING for "
                + (CONVULSE_TICKS / 20f) + " s - 35% slower, and, unguarded, their LMB and X sealed for "
                + (CONVULSE_SEAL / 20f) + " s (shared seal budget). On someone you grip it goes straight "
                + "through the grip: no guard stops it. Miss: nothing spent, 1 s cooldown"; }
        /**
         * Checks Tension up front, so an unaffordable press is refused with a 20-tick cooldown
         * before any wind-up starts.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < VIBRATE_COST) {
                rt.deny("Needs " + (int) VIBRATE_COST + " Tension"); Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.windup(6); rt.anim(23); rt.sound(class_3417.field_20612, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Ticks 0 to 5 are only the arm-blur particles.
            if (t < 6) {
                // arms blurring ahead of you
                var c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1.0, 0);
                rt.level().method_14199(SKIN, c.field_1352, c.field_1351, c.field_1350, 3, 0.2, 0.2, 0.2, 0.08);
                return true;
            }
            if (t == 6) {
                var s = (State) rt.st();
                // The grip is used only while it is live and the gripped target passes the 4.0
                // distance check; otherwise a 3.2 ray picks the target.
                boolean held = s.gripped != null && s.gripUntil > rt.now()
                    && s.gripped.method_5739(rt.p) <= 4.0f;
                var e = held ? s.gripped
                    : Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.2, 0.7);
                // spendResource comes last in the condition, so Tension is spent only once a valid
                // enemy is found; a miss costs nothing.
                if (e == null || !Part9Util.enemy(rt, e) || !rt.spendResource(VIBRATE_COST)) {
                    rt.recover(8); Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
                var h = Hit.of(rt.p, e, held ? VIBRATE_HELD : VIBRATE_DMG)
                    .stun(8).flags(0x801 | (held ? 32 : 0));
                h.origin = rt.p.method_19538();
                var hit = Combat.hit(h);
                // A blocked hit still convulses but passes 0 seal ticks, so no seal is applied.
                if (hit) convulse(rt, e, CONVULSE_TICKS, h.blocked ? 0 : CONVULSE_SEAL);
                rt.soundAt(e.method_19538(), class_3417.field_20612, 1.4f, 1.4f);
            }
            return t < 10;
        }
    }

    // -------- Pump Up (s2) -----------------------------------------------------------

    static final class PumpUp extends Move {
        PumpUp() { super("Pump Up", 160);
            stamina = 6; resourceCost = PUMP_COST;
            info = "20 Tension. Your muscles bulge for " + (PUMP_TICKS / 20) + " s (PUMPED over you): you "
                + "take 25% less (on top of dense muscle), and anyone "
                + "who lands a melee blow on you hurts themselves on it: " + PUMP_RECOIL + " back"; }
        /**
         * Same Tension check as Vibration, so a refused press costs 20 ticks of cooldown.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < PUMP_COST) {
                rt.deny("Needs " + (int) PUMP_COST + " Tension"); Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Everything happens in start, which returns false, so Pump Up is instant; a failed
            // spend leaves pumpUntil unchanged.
            if (!rt.spendResource(PUMP_COST)) return false;
            ((State) rt.st()).pumpUntil = rt.now() + PUMP_TICKS;
            rt.anim(19);
            Part9Util.showOthers(rt.p, K_PUMP, "PUMPED", 0xFFFFC94A, PUMP_TICKS);
            var c = rt.p.method_19538();
            rt.level().method_14199(SKIN, c.field_1352, c.field_1351 + 0.2, c.field_1350, 20, 0.6, 0.1, 0.6, 0.05);
            rt.sound(class_3417.field_14581.comp_349(), 1.2f, 0.6f);
            rt.recover(6);
            return false;
        }
    }

    // -------- Blade Catch (defensive) ------------------------------------------------

    static final class BladeCatch extends Move {
        BladeCatch() { super("Blade Catch", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; if it was a melee blow "
                + "from within " + 4 + ", your muscle catches the arm that threw it and the vibration runs up it: 1 dmg and "
                + "8 stun (through guard), GRIPPED for " + CATCH_GRIP + " ticks, and convulsing for 1 s with their LMB and X "
                + "sealed (shared seal budget). Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).ironUntil = rt.now() + 10;
            rt.anim(6); rt.sound(class_3417.field_14862.comp_349(), 1.0f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // With no catch by tick 11, the user takes 14 recovery ticks.
            if (t == 11 && !d.flag) rt.recover(14);
            // Without a catch, the action runs to tick 10. After a catch it runs to tick 12.
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closes the window on any end, interrupted or not, so it cannot outlive the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).ironUntil = 0; }
    }

    // -------- Back Climb (mobility) --------------------------------------------------

    static final class BackClimb extends Move {
        BackClimb() { super("Back Climb", 45);
            stamina = 10; info = "A 5-block lunge the way you're moving; with a wall right in front of you, "
                + "you climb it instead (about 4 blocks up)"; }
        @Override public boolean start(StandRuntime rt) {
            // Casts from 0.6 above the feet along the flat look for 1.4. A block hit there counts
            // as a wall to climb.
            var eye = rt.p.method_19538().method_1031(0, 0.6, 0);
            var wall = Hitbox.blockHit(rt.level(), eye, rt.flatLook(), 1.4, rt.p);
            if (wall != null) {
                // Almost all of the velocity is vertical, with only 0.1 of the flat look, so the
                // user climbs rather than lunges.
                rt.velocity(new class_243(rt.flatLook().field_1352 * 0.1, 0.95, rt.flatLook().field_1350 * 0.1)); // grab & climb
                rt.level().method_14199(SKIN, wall.field_1352, wall.field_1351, wall.field_1350, 10, 0.2, 0.4, 0.2, 0.02);
            } else Part9Util.dash(rt, 1.05, 0.15, false); // big lunge
            rt.anim(20); rt.sound(class_3417.field_14919, 0.8f, 0.8f);
            // Instant move: start does all the work and returns false.
            return false;
        }
    }

    // -------- Hustle (ultimate) ------------------------------------------------------

    static final class Hustle extends Move {
        Hustle() { super("Hustle", 850);
            stamina = 10; resourceCost = ULT_COST;
            // Hits on the user don't interrupt the move, though end still runs on any other
            // ending.
            interruptible = false; // blows on you don't stop it
            info = "60 Tension. 10-tick telegraph (HUSTLE over them) on the one you face within " + ULT_REACH
                + ". It lets go of any grip, so they can step out of it; if they're still within " + ULT_REACH
                + " when it ends, your muscles haul them in and seize them (held through guard) and shake: "
                + "8 x 0.6 and a last 3.0 throw, in full (ultimate; 7.8 at most), and they "
                + "convulse for 3 s (35% slower). Blows on you don't stop it (dense muscle). "
                + "Best on someone stunned or cornered. Nobody there: nothing spent, 5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Tension"); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt);
            // Picks a target within 4.5, with 40.0 as the second limit. With no target the move
            // costs nothing, but it adds 12 recovery ticks and a 100-tick cooldown.
            d.target = Part9Util.findTarget(rt, ULT_REACH, 40.0);
            if (d.target == null) { rt.deny("Nobody close enough"); rt.recover(12); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100); return false; }
            var hs = (State) rt.st();
            // The grip is released only if it is on this same target, so a grip on someone else
            // stays.
            if (hs.gripped == d.target) letGo(hs); // the telegraph releases the grip
            rt.windup(10); rt.anim(3);
            Tags.show(d.target, K_HUSTLE, "HUSTLE", 0xFFFF5A5A, 12);
            rt.sound(class_3417.field_20612, 1.0f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            var e = d.target;
            if (t < 10) return true;
            // Reach and line of sight are checked again after the telegraph, and Tension is spent
            // only if both pass.
            if (t == 10) {
                // they could step away during the telegraph: out of reach or sight, there's nothing to grab
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > ULT_REACH
                    || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_HUSTLE);
                    rt.recover(12); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100); return false;
                }
                if (!rt.spendResource(ULT_COST)) return false;
                var grab = Hit.of(rt.p, e, 0.01f).stun(4)
                    .flags(2145);
                grab.origin = rt.p.method_19538();
                Combat.hit(grab);
                var pull = rt.p.method_19538().method_1020(e.method_19538());
                double ph = pull.method_37267();
                // Same haul as Muscle Grip: a target 4.0 away is pulled 2.2 closer.
                if (ph > 2.0) Part9Util.teleport(e, Part9Util.safeSlide(e,
                    e.method_19538().method_1019(new class_243(pull.field_1352, 0, pull.field_1350).method_1029().method_1021(ph - GRIP_PULL_TO))));
                // 22 ticks holds the target from tick 10 through the barrage and the tick-29
                // throw.
                grip(rt, e, 8 + 10 + 4);
                rt.anim(5);
                rt.barraging = true;
            }
            // Even ticks from 12 to 26 give 8 blows of 0.6, which is 4.8. The sound pitch rises
            // with t % 8, from 1.0 up to 1.36, and repeats every 8 ticks.
            if (t > 10 && t <= 26 && t % 2 == 0) {
                // Each blow lands only while the target is alive and the distance check stays
                // under 5.0; a target that slips out skips that blow.
                if (e != null && e.method_5805() && e.method_5739(rt.p) < ULT_REACH + 0.5) {
                    Hit h = Hit.of(rt.p, e, 0.6f).stun(6).flags(2241);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    var c = e.method_5829().method_1005();
                    rt.level().method_14199(SKIN, c.field_1352, c.field_1351, c.field_1350, 3, 0.3, 0.3, 0.3, 0.1);
                }
                rt.sound(class_3417.field_20612, 0.9f, 1.0f + (t % 8) * 0.06f);
            }
            if (t == 29) {
                rt.barraging = false;
                letGo((State) rt.st());
                // The throw allows 5.5. Added to the barrage, it makes 7.8 in total. A landed
                // throw convulses for 60 ticks (3 s) without a seal.
                if (e != null && e.method_5805() && e.method_5739(rt.p) < ULT_REACH + 1) {
                    Hit last = Hit.of(rt.p, e, 3f).stun(14).push(1.2, 0.2)
                        .flags(2241);
                    last.origin = rt.p.method_19538();
                    if (Combat.hit(Part9Util.safe(last))) convulse(rt, e, CONVULSE_TICKS + 10, 0);
                    rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.6f);
                }
                if (e != null) Tags.clear(e, K_HUSTLE);
            }
            // The action ends after tick 32, leaving a short recovery after the tick-29 throw.
            return t < 33;
        }
        /**
         * Runs on every ending, so barraging is reset and the tag is cleared even when the move
         * stops early.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.barraging = false;
            var d = ActionData.of(rt);
            if (d.target != null && !d.target.method_31481()) Tags.clear(d.target, K_HUSTLE);
        }
    }
}
