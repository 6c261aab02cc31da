/*
 * Defines a stand kit whose moves revolve around a timed rain zone, tracked in a per-runtime State
 * that newState creates and every hook reads through rt.st(). The signature move places the zone,
 * and tick calls rainTick every tick. rainTick holds the zone in a cloud phase for RAIN_ARM ticks,
 * then cuts enemies whose recent movement inside it exceeds CUT_MOVE, updates the user's prompts
 * and ends the zone when time runs out. Other moves and hooks ask userInRain or inRain to change
 * their effect. The Downpour resource is earned in onDealtHit and rainTick and spent by the
 * signature, Plug the Wound and the ultimate. endRain runs on desummon and removal so cues,
 * prompts and tracking maps don't outlive the stand.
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
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

public class CatchTheRainbow extends StandKit {
    /**
     * Per-runtime mutable state. A null rainAt means no rain exists, and every rain check starts
     * from that.
     */
    static final class State {
        /**
         * Maps an entity id to a CUT_EVERY-slot ring buffer of per-tick movement. An entry is
         * dropped when its entity is seen outside the rain, so re-entering starts from zeros.
         */
        final Map<Integer, double[]> moved = new HashMap<>();
        /**
         * Last seen position per entity id. It is updated for every nearby enemy, inside the rain
         * or not, so the first step after entering is measured from the previous tick rather than
         * from an old spot.
         */
        final Map<Integer, class_243> lastPos = new HashMap<>();
        class_243 rainAt;
        /**
         * rainStart is the cast tick. The cloud phase lasts until rainStart + RAIN_ARM, and
         * rainUntil is set to rainStart + RAIN_ARM + 200, so a cast lasts 215 ticks.
         */
        int rainStart;
        int rainUntil;
        /**
         * counterUntil closes the Melt Into Rain window (0 when closed). plugUntil is the tick the
         * plug countdown ends, with 0 meaning no plug is running.
         */
        int counterUntil;
        int plugUntil;
        boolean wasInRain;
    }

    static final class_2390 DROP =
        new class_2390(new Vector3f(0.62f, 0.82f, 1.0f), 0.7f);
    static final class_2390 CLOUD =
        new class_2390(new Vector3f(0.55f, 0.58f, 0.66f), 2.0f);

    static final String K_CUT = "ctr_cut";
    static final String K_FALL = "ctr_fall";

    /**
     * Each cost is checked in canStart to give a deny message. RAIN_COST and PLUG_COST are spent
     * in start; ULT_COST is only spent on the tick the ultimate lands.
     */
    static final float RAIN_COST = 30f;
    static final float PLUG_COST = 20f;
    static final float ULT_COST = 60f;

    /**
     * RAIN_ARM is the cloud phase in ticks. CUT_EVERY is both the movement window length and the
     * interval between cut checks. FALL_TELL is the ultimate's telegraph length.
     */
    static final int RAIN_ARM = 15;
    static final int CUT_EVERY = 10;
    static final int PLUG_REOPEN = 120;
    static final int FALL_TELL = 20;

    /**
     * Threshold on the summed movement of the last CUT_EVERY ticks. For example, ten ticks of 0.1
     * each sum to 1.0, which is not above it, so there is no cut; ten ticks of 0.15 sum to 1.5 and
     * cut.
     */
    static final double CUT_MOVE = 1.0;

    public CatchTheRainbow() {
        super("catch_the_rainbow", "Catch the Rainbow");
        rig = RigFamily.HUMANOID;
        wrapsUser = true;
        palette = new int[]{0xEDEBE4, 0x3D7BD9, 0x4FB86A, 0xBFE4FF, 0xD9463D};
        resourceName = "Downpour";
        resourceColor = 0xFF6FB8FF;
        // The (int) casts make the text show the costs as 30, 20 and 60 rather than 30.0.
        resourceHow = "Downpour builds as you cut them: +5 for every blow or raindrop that lands,"
            + " +2 every time your rain cuts someone moving through it. The rain costs " + (int) RAIN_COST
            + ", Plug the Wound " + (int) PLUG_COST + ", Cutting Rain " + (int) ULT_COST + ".";
        role = "Zone control / rain";
        canonStats = "CCBBDD";
        user = "Blackmore";
        part = 7;
        plan = "Bring the rain down on them: in it you walk on the drops and melt away from blows,"
            + " and they get cut for every step they take.";

        set(Slot.JAB, new ChainJab("Raindrop Cuts", 3, 5,
            Strike.of(1.6f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14706, 1.5f),
            Strike.of(1.7f).reach(3.0).stun(7).push(0.3).sound(class_3417.field_14706, 1.4f),
            Strike.of(2.2f).reach(3.0).stun(10).push(0.8).sound(class_3417.field_14840, 1.2f))
            .info("3 cuts with stopped raindrops, 1.6 / 1.7 / 2.2 dmg, 3 reach (+5 Downpour a hit)"));

        // Two strikes: the first is the low-charge result and the second, with flags(8), the
        // full-charge result. The info text states up to 16 ticks of hold.
        var blade = new ChargedStrike("Rain Blade", 70, 16,
            Strike.of(3.0f).reach(3.4).stun(10).push(0.6).sound(class_3417.field_14706, 0.9f),
            Strike.of(4.8f).reach(3.8).stun(16).push(1.0, 0.2).flags(8)
                .sound(class_3417.field_14706, 0.7f));
        blade.stamina = 10f;
        blade.info = "Hold up to 16 ticks: the drops line up into a blade, 3 to 4.8 dmg, 3.8 reach;"
            + " a full charge cracks guard";
        set(Slot.HEAVY, blade);

        set(Slot.SIGNATURE, new BringTheRain());
        set(Slot.SPECIAL_1, new HangingDrops());
        set(Slot.SPECIAL_2, new PlugTheWound());
        set(Slot.DEFENSIVE, new MeltIntoRain());
        set(Slot.MOBILITY, new RainSteps());
        set(Slot.ULTIMATE, new CuttingRain());
    }

    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Does not check rainUntil. It relies on rainTick setting rainAt to null once the rain
     * expires, so it stays true only while rainTick keeps running.
     */
    public static boolean raining(StandRuntime rt) {
        State s = (State) rt.st();
        return s.rainAt != null && rt.now() >= s.rainStart + RAIN_ARM;
    }

    /**
     * Unlike raining, this is already true during the cloud phase, and it also checks expiry.
     */
    static boolean rainUp(State s, int now) {
        return s.rainAt != null && now < s.rainUntil;
    }

    /**
     * True only after arming, inside a vertical cylinder of radius 5.5 whose band runs from 3
     * below to 8 above the center (both ends exclusive). For example, offsets of 4 and 3 give 25 ≤
     * 30.25, which is inside; offsets of 4 and 4 give 32, which is outside.
     */
    static boolean inRain(State s, class_243 at, int now) {
        if (!rainUp(s, now) || now < s.rainStart + RAIN_ARM) {
            return false;
        }
        double dx = at.field_1352 - s.rainAt.field_1352;
        double dz = at.field_1350 - s.rainAt.field_1350;
        return dx * dx + dz * dz <= 5.5 * 5.5
            && at.field_1351 > s.rainAt.field_1351 - 3.0 && at.field_1351 < s.rainAt.field_1351 + 8.0;
    }

    static boolean userInRain(StandRuntime rt) {
        return inRain((State) rt.st(), rt.p.method_19538(), rt.now());
    }

    /**
     * Safe to call repeatedly, since a null rainAt returns at once. It clears both tracking maps
     * so a later rain starts with no stale positions or buffers, and it clears both prompts that
     * rainTick may have shown.
     */
    static void endRain(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.rainAt == null) {
            return;
        }
        class_243 c = s.rainAt;
        BatchCUtil.cueNear(rt.level(), c, 96.0, 746,
            0, 0, 0, rt.p.method_5628());
        s.rainAt = null;
        s.lastPos.clear();
        s.moved.clear();
        BatchCUtil.clearPrompt(rt.p, 6);
        BatchCUtil.clearPrompt(rt.p, 11);
    }

    static void rainTick(StandRuntime rt, State s, int now) {
        if (s.rainAt == null) {
            return;
        }
        // Also ends the rain when the user's current level no longer matches the runtime's level.
        if (now >= s.rainUntil || rt.p.method_37908() != rt.level()) {
            endRain(rt);
            return;
        }
        class_3218 level = rt.level();
        class_243 c = s.rainAt;
        // Re-sends the cue every 20 ticks counted from rainStart, so the cadence follows the cast
        // rather than the global clock.
        if ((now - s.rainStart) % 20 == 0) {
            BatchCUtil.cueNear(level, c, 64.0, 745,
                c.field_1352, c.field_1351, c.field_1350, rt.p.method_5628());
        }
        // Cloud phase: effects only, with no cutting, prompts or fall protection.
        if (now < s.rainStart + RAIN_ARM) {
            level.method_14199(CLOUD, c.field_1352, c.field_1351 + 6.5, c.field_1350, 6, 2.75, 0.3, 2.75, 0);
            return;
        }
        // Every 4 ticks, 16 drops are placed on the 5.5 radius ring, π/8 apart, with an angle
        // offset that grows with now so the ring slowly turns.
        if (now % 4 == 0) {
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8 + now * 0.02;
                level.method_14199(DROP,
                    c.field_1352 + Math.cos(a) * 5.5, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 5.5,
                    1, 0, 0, 0, 0);
            }
        }
        // The query radius of 7.5 exceeds the rain radius of 5.5, so enemies just outside still
        // get lastPos refreshed and lose their movement buffer.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c, 7.5)) {
            if (!BatchCUtil.enemy(rt.p, e)) {
                continue;
            }
            class_243 pos = e.method_19538();
            // put returns the previous position, which is null on the first sighting, so the step
            // for that tick counts as 0.
            class_243 last = s.lastPos.put(e.method_5628(), pos);
            if (!inRain(s, pos, now)) {
                s.moved.remove(e.method_5628());
                continue;
            }
            // The step is horizontal distance plus half the vertical change, capped at 2.0 a tick.
            // For example, 0.3 sideways and 0.2 down gives 0.3 + 0.1 = 0.4.
            double step = last == null ? 0
                : Math.min(2.0, Math.hypot(pos.field_1352 - last.field_1352, pos.field_1350 - last.field_1350)
                + Math.abs(pos.field_1351 - last.field_1351) * 0.5);
            // Ring buffer of per-tick movement; the sum over the window decides whether the target gets cut.
            double[] m = s.moved.computeIfAbsent(e.method_5628(), k -> new double[CUT_EVERY]);
            // The slot is now % CUT_EVERY, so each tick overwrites the value from CUT_EVERY ticks
            // earlier and the array holds the last ten ticks.
            m[now % CUT_EVERY] = step;
            // Cuts are only evaluated when now is a multiple of CUT_EVERY, so a mover is cut at
            // most once per window.
            if (now % CUT_EVERY != 0) {
                continue;
            }
            double sum = 0;
            for (double v : m) {
                sum += v;
            }
            if (sum > CUT_MOVE) {
                var h = Hit.of(rt.p, e, 0.25f).flags(4224)
                    .slot(Slot.SIGNATURE);
                h.origin = e.method_19538().method_1031(0, 1, 0);
                // Downpour is only added when Combat.hit reports the hit landed. The tag,
                // particles and sound follow either way.
                if (Combat.hit(h)) {
                    rt.addResource(2f);
                }
                Tags.show(e, K_CUT, "CUT BY THE RAIN - MOVE SLOWLY", 0xFF7CC8FF, 15);
                level.method_14199(DROP, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                    8, 0.3, 0.5, 0.3, 0.05);
                rt.soundAt(e.method_19538(), class_3417.field_14706, 0.5f, 1.9f);
            }
        }
        boolean in = userInRain(rt);
        if (now % 10 == 0) {
            // Every 10 ticks, a user inside sees the whole seconds left. A user outside sees the
            // distance to the edge, rounded up with a minimum of 1: at 9 blocks from the center
            // that is ceil(3.5) = 4, and at 6 blocks it is max(1, 0.5) = 1.
            int left = BatchCUtil.wholeSecs(s.rainUntil - now);
            if (in) {
                BatchCUtil.prompt(rt.p, 6, 15, left);
                BatchCUtil.clearPrompt(rt.p, 11);
            } else {
                int dist = (int) Math.ceil(Math.max(1, Math.hypot(
                    rt.p.method_23317() - c.field_1352, rt.p.method_23321() - c.field_1350) - 5.5));
                BatchCUtil.prompt(rt.p, 11, 15, dist);
                BatchCUtil.clearPrompt(rt.p, 6);
            }
        }
        if (in) {
            // Refreshes fall protection to 20 ticks ahead. Math.max keeps any longer grant already
            // in place.
            Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, now + 20);
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        rainTick(rt, s, now);
        // Runs the plug countdown. At expiry it zeroes plugUntil and removes the prompt; otherwise
        // it refreshes the seconds left every 10 ticks.
        if (s.plugUntil > 0) {
            if (now >= s.plugUntil) {
                s.plugUntil = 0;
                BatchCUtil.clearPrompt(rt.p, 7);
            } else if (now % 10 == 0) {
                BatchCUtil.prompt(rt.p, 7, 15,
                    BatchCUtil.wholeSecs(s.plugUntil - now));
            }
        }
    }

    @Override
    public float speedMult(StandRuntime rt) {
        return userInRain(rt) ? 1.15f : 1f;
    }

    /**
     * Bit 1 means the rain exists, including the cloud phase. Bit 2 means the user stands inside
     * armed rain.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (rainUp(s, rt.now())) {
            f |= 1;
        }
        if (userInRain(rt)) {
            f |= 2;
        }
        return f;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits with flag 4096 or 64 earn nothing. That includes the rain's own cuts (4224 = 4096 +
        // 128), which earn their +2 in rainTick instead.
        if (hit.has(4096) || hit.has(64)) {
            return;
        }
        // +5 for hits with flag 1, or for hits delivered by a projectile whose visual is the one
        // HangingDrops fires.
        if (hit.has(1)
            || (hit.via instanceof StandProjectileEntity p && "ctr_raindrop".equals(p.visual()))) {
            rt.addResource(5f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Only counters while a Melt Into Rain action is running, its window is still open, and
        // the hit has none of flags 32, 64 or 4096.
        if (rt.action instanceof MeltIntoRain && now < s.counterUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Closing the window right away makes only the first qualifying hit trigger the
            // counter. The flag tells MeltIntoRain.tick that it succeeded.
            s.counterUntil = 0;
            ActionData.of(rt).flag = true;
            class_1309 a = hit.attacker;
            // Moves away from the attacker on the horizontal plane. With no attacker, or one at
            // almost the same spot (squared length below 1.0E-4), it falls back to backwards along
            // the flat look.
            class_243 away = a == null ? rt.flatLook().method_1021(-1)
                : rt.p.method_19538().method_1020(a.method_19538());
            away = new class_243(away.field_1352, 0, away.field_1350);
            if (away.method_1027() < 1.0E-4) {
                away = rt.flatLook().method_1021(-1);
            }
            away = away.method_1029();
            // Uses the free distance found up to 3 blocks, minus a 0.3 margin and clamped at 0.
            // For example, a clear 3.0 moves the user 2.7, and 0.2 does not move them.
            double d = BatchCUtil.safeDistance(rt.level(), rt.p.method_19538(), away, 3.0);
            class_243 to = rt.p.method_19538().method_1019(away.method_1021(Math.max(0, d - 0.3)));
            rt.level().method_14199(DROP, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(),
                20, 0.3, 0.6, 0.3, 0.05);
            // The destination is fixed now, but the move and its particles happen one tick later
            // through rt.schedule.
            rt.schedule(1, () -> {
                BatchCUtil.moveSafely(rt.p, to, true);
                rt.level().method_14199(DROP, to.field_1352, to.field_1351 + 1, to.field_1350,
                    16, 0.3, 0.6, 0.3, 0.05);
            });
            rt.sound(class_3417.field_14834, 1.0f, 1.4f);
            // Inside armed rain the method returns true without halving. Otherwise damage is
            // halved and it returns false.
            if (userInRain(rt)) {
                return true;
            }
            hit.damage *= 0.5f;
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Guards against a runtime with no state before calling endRain, which casts rt.st().
        if (rt.st() != null) {
            endRain(rt);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        // Besides ending the rain, zeroes plugUntil so the plug countdown in tick is cancelled.
        endRain(rt);
        s.plugUntil = 0;
        if (!rt.p.method_14239()) {
            BatchCUtil.clearPrompt(rt.p, 7);
        }
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Put the rain down on top of them and fight inside it: cut them up close,"
                + " fan drops at range, melt away from blows, and drop the Cutting Rain when they stand still")
            .range(3.0).mobility(0.5f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.6).weight(3).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3, 12).lead(1).weight(3))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 30).weight(4).noLos()
                .when(c -> c.hp() < 0.5f && c.meter() >= PLUG_COST).note("plug"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(6, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 14).weight(10).feet()
                .when(c -> c.meter() >= ULT_COST
                    && (c.targetStunned() || c.targetGuarding() || c.targetHp() < 0.5f))
                .note("cutting rain"))
            .custom(c -> {
                // The custom rule casts rain on the target when none exists, the move is ready,
                // Downpour is enough, and the target is closer than 9. Returning true means it
                // took that action.
                State s = (State) c.st();
                if (!rainUp(s, c.now) && c.ready(Slot.SIGNATURE)
                    && c.meter() >= RAIN_COST && c.dist < 9) {
                    c.tapAt(Slot.SIGNATURE, c.target.method_19538());
                    return true;
                }
                // The extra arming check keeps the NPC from walking into the cloud early. goTo
                // returns false so other options can still be picked this tick.
                if (rainUp(s, c.now) && !inRain(s, c.me.method_19538(), c.now) && c.now >= s.rainStart + RAIN_ARM) {
                    c.goTo(s.rainAt, 20);
                }
                return false;
            });
    }

    static final class BringTheRain extends Move {
        BringTheRain() {
            super("Catch the Rainbow", 260);
            stamina = 8f;
            resourceCost = RAIN_COST;
            info = "30 Downpour. A raincloud gathers over the floor you aim at (10 blocks;"
                + " at your feet when there's none) for 15 ticks, then rains for 10 s, 5.5 blocks around."
                + " Inside it: your rain stops in mid-air - you're 15% faster and take no falls,"
                + " Rain Steps walk up the drops and Melt Into Rain lets blows pass through you."
                + " Anyone else moving faster than a sneak through it is cut (0.25 dmg every half second;"
                + " damage over time)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < RAIN_COST) {
                rt.deny("Needs " + (int) RAIN_COST + " Downpour");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // canStart only gives the deny message. The resource is actually spent here, and
            // nothing else happens if spending fails.
            if (!rt.spendResource(RAIN_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // Ends any earlier rain first, so recasting replaces it and clears its tracking, cue
            // and prompts.
            endRain(rt);
            // A 10-block ray from the eye along the look. Its result type picks between the user's
            // own position and BatchCUtil.aimFloor(rt, 10, 0).
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(),
                rt.look(), 10, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_19538()
                : BatchCUtil.aimFloor(rt, 10, 0);
            int now = rt.now();
            s.rainAt = at;
            s.rainStart = now;
            // 15 arming ticks plus 200 raining ticks.
            s.rainUntil = now + RAIN_ARM + 200;
            BatchCUtil.cueNear(rt.level(), at, 64.0, 745,
                at.field_1352, at.field_1351, at.field_1350, rt.p.method_5628());
            rt.anim(7);
            rt.soundAt(at, class_3417.field_14737, 1.0f, 0.8f);
            rt.soundAt(at, class_3417.field_26980, 1.0f, 1.2f);
            return false;
        }
    }

    static final class HangingDrops extends Move {
        HangingDrops() {
            super("Hanging Drops", 60);
            stamina = 6f;
            info = "A fan of 5 stopped raindrops (7 inside your rain), 1.0 dmg and 4 stun each,"
                + " 1.6 blocks a tick (+5 Downpour a hit)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Seven drops inside armed rain, otherwise five.
            int n = userInRain(rt) ? 7 : 5;
            class_243 look = rt.look();
            class_243 from = rt.p.method_33571().method_1019(look.method_1021(0.8)).method_1031(0, -0.2, 0);
            for (int i = 0; i < n; i++) {
                // Spreads the drops evenly over 40 degrees of yaw centered on the look. With n = 5
                // that gives -20, -10, 0, 10, 20; with n = 7 the steps are 6.67 degrees apart. n
                // is at least 5, so n - 1 is never zero.
                double yaw = (i - (n - 1) / 2.0) * (40.0 / (n - 1));
                // The "ctr_raindrop" visual is what onDealtHit matches to award +5.
                var d = Shots.projectile(rt, "ctr_raindrop", 1.0f, 4);
                d.life = 14;
                d.push = 0.1;
                Shots.fire(rt, d, from, Shots.spread(look, yaw, 0), 1.6);
            }
            rt.anim(8);
            rt.sound(class_3417.field_14834, 0.8f, 1.8f);
            rt.recover(6);
            return false;
        }
    }

    static final class PlugTheWound extends Move {
        PlugTheWound() {
            super("Plug the Wound", 300);
            selfOnly = true;
            stamina = 4f;
            resourceCost = PLUG_COST;
            info = "20 Downpour: heal 3 now (healing budget), but it's only a plug - after 6 s,"
                + " half of what it healed bleeds out again over 2 s (damage over time)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < PLUG_COST) {
                rt.deny("Needs " + (int) PLUG_COST + " Downpour");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(PLUG_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // healed is the value Status.heal returns, and the bleed below is computed from it
            // rather than from the 3 requested.
            float healed = Status.heal(rt.p, 3f);
            s.plugUntil = rt.now() + 120;
            BatchCUtil.prompt(rt.p, 7, 15, BatchCUtil.wholeSecs(120));
            class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
            rt.level().method_14199(DROP, f.field_1352, f.field_1351 + 1, f.field_1350, 14, 0.3, 0.4, 0.3, 0.02);
            rt.sound(class_3417.field_14779, 1.0f, 1.2f);
            // Half of the healed amount comes back as damage in three ticks after the plug runs out.
            float back = healed * 0.5f / 3;
            if (back > 0.01f) {
                for (int i = 0; i < 3; i++) {
                    rt.schedule(120 + i * 20, () -> {
                        // Each scheduled bleed is skipped when rt.p.method_5805() returns false at
                        // that moment.
                        if (!rt.p.method_5805()) {
                            return;
                        }
                        var h = Hit.of(null, rt.p, back).flags(4224);
                        Combat.hit(h);
                        rt.level().method_14199(class_2398.field_11232, rt.p.method_23317(),
                            rt.p.method_23318() + 1, rt.p.method_23321(), 6, 0.3, 0.4, 0.3, 0);
                    });
                }
            }
            return false;
        }
    }

    static final class MeltIntoRain extends Move {
        MeltIntoRain() {
            super("Melt Into Rain", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time)"
                + " is halved and you flow 3 blocks away from the attacker as water;"
                + " inside your rain it passes through you entirely. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the flag left by any earlier use, so a new window starts as not succeeded.
            ActionData.reset(rt);
            ((State) rt.st()).counterUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15126, 0.8f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t = 11 with no counter, the whiff costs 14 recovery ticks.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Runs through t = 10, or through t = 12 after a successful counter.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).counterUntil = 0;
        }
    }

    static final class RainSteps extends Move {
        RainSteps() {
            super("Rain Steps", 60);
            stamina = 10f;
            info = "A 4-block dash the way you're moving. Inside your rain: you step up onto"
                + " the stopped drops instead - a leap along your look, in mid-air too, and the"
                + " cooldown is 1.5 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Inside armed rain: a leap along the look at 0.8 scale with at least 0.45 upward, and
            // the cooldown set to 30 ticks. Looking level gives max(0.45, 0.3) = 0.45 up; looking
            // straight up gives 1.1.
            if (userInRain(rt)) {
                class_243 l = rt.look();
                rt.velocity(new class_243(l.field_1352 * 0.8, Math.max(0.45, l.field_1351 * 0.8 + 0.3),
                    l.field_1350 * 0.8));
                rt.setCooldown(Slot.MOBILITY, 30);
                class_243 f = rt.p.method_19538();
                rt.level().method_14199(DROP, f.field_1352, f.field_1351 - 0.1, f.field_1350,
                    12, 0.4, 0.05, 0.4, 0.01);
                rt.sound(class_3417.field_14834, 0.6f, 2.0f);
            } else {
                // Outside rain: a horizontal dash along the movement input, falling back to the
                // flat look when the input is missing or near zero (squared length ≤ 1.0E-3).
                class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
                class_243 dir = v.method_1027() > 1.0E-3 ? v.method_1029() : rt.flatLook();
                rt.velocity(new class_243(dir.field_1352 * 0.9, 0.2, dir.field_1350 * 0.9));
                class_243 f = rt.p.method_19538();
                rt.level().method_14199(DROP, f.field_1352, f.field_1351 + 0.1, f.field_1350,
                    8, 0.3, 0.05, 0.3, 0.02);
                rt.sound(class_3417.field_14810, 0.5f, 1.6f);
            }
            rt.anim(20);
            return false;
        }
    }

    static final class CuttingRain extends Move {
        CuttingRain() {
            super("Cutting Rain", 800);
            stamina = 10f;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Downpour. Blades of stopped rain hang in a circle over the one you face"
                + " within 16 (or the floor you aim at): 20-tick telegraph (CUTTING RAIN,"
                + " a ring on the floor), then they fall: 7 dmg, 14 stun to everyone in the circle"
                + " (2.5 blocks; 3.5 inside your rain). Step out of the circle to dodge it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Downpour");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Picks a target within 16; without one, the circle goes on the aimed floor. The point
            // is fixed here, so a target that moves away during the telegraph escapes the circle.
            class_1309 t = BatchCUtil.findTarget(rt, 16, 30);
            class_243 at = t != null ? t.method_19538() : BatchCUtil.aimFloor(rt, 16, 6);
            d.point = at;
            d.target = t;
            // The radius is 3.5 when the point lies inside armed rain, judged at cast time, and
            // 2.5 otherwise.
            d.distance = inRain((State) rt.st(), at, rt.now()) ? 3.5 : 2.5;
            rt.anim(7);
            rt.windup(20);
            if (t != null) {
                Tags.show(t, K_FALL, "CUTTING RAIN", 0xFFFF5A5A, 22);
            }
            rt.soundAt(at, class_3417.field_15126, 1.4f, 1.4f);
            rt.soundAt(at, class_3417.field_43154, 1.2f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            class_243 c = d.point;
            // During the telegraph, every second tick draws a 20-point ring at the circle radius
            // plus a cluster 4 blocks above. Nothing is spent yet.
            if (t < FALL_TELL) {
                if (t % 2 == 0) {
                    for (int i = 0; i < 20; i++) {
                        double a = i * Math.PI / 10 + t * 0.05;
                        level.method_14199(DROP, c.field_1352 + Math.cos(a) * d.distance,
                            c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * d.distance, 1, 0, 0, 0, 0);
                    }
                    level.method_14199(DROP, c.field_1352, c.field_1351 + 4, c.field_1350, 10,
                        d.distance * 0.5, 0.3, d.distance * 0.5, 0);
                }
                return true;
            }
            if (t == FALL_TELL) {
                // Downpour is spent only when the blades fall. If it can't be spent, the move ends
                // with no damage, and an interrupt before this tick costs nothing.
                if (!rt.spendResource(ULT_COST)) {
                    return false;
                }
                BatchCUtil.cueNear(level, c, 48.0, 747,
                    c.field_1352, c.field_1351, c.field_1350, rt.p.method_5628());
                // The sphere of radius distance + 2 is a broad query. The checks below keep only
                // enemies within the horizontal radius and within 4 blocks of the point's height.
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), d.distance + 2)) {
                    if (!BatchCUtil.enemy(rt.p, e)) {
                        continue;
                    }
                    double dx = e.method_23317() - c.field_1352;
                    double dz = e.method_23321() - c.field_1350;
                    if (dx * dx + dz * dz > d.distance * d.distance
                        || Math.abs(e.method_23318() - c.field_1351) > 4) {
                        continue;
                    }
                    var h = Hit.of(rt.p, e, 7f).stun(14)
                        .flags(1088);
                    h.origin = e.method_19538().method_1031(0, 4, 0);
                    Combat.hit(h);
                }
                level.method_14199(class_2398.field_11202, c.field_1352, c.field_1351 + 0.2, c.field_1350,
                    60, d.distance * 0.5, 0.1, d.distance * 0.5, 0.1);
                level.method_14199(DROP, c.field_1352, c.field_1351 + 2, c.field_1350, 40, d.distance * 0.5, 1.5,
                    d.distance * 0.5, 0.2);
                rt.soundAt(c, class_3417.field_14706, 1.6f, 0.6f);
                rt.soundAt(c, class_3417.field_14737, 1.4f, 0.8f);
            }
            // Keeps running 8 ticks after the fall, then finishes at t = 28.
            return t < FALL_TELL + 8;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Removes the CUTTING RAIN tag from the chosen target however the move ends.
            ActionData d = ActionData.of(rt);
            if (d.target != null) {
                Tags.clear(d.target, K_FALL);
            }
        }
    }
}
