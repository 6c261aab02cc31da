/*
 * Defines a time-control stand kit whose moves share one per-runtime State: Time Charge, a knife
 * stock, and flags for the user's own time stop. tick adds passive charge, refills knives on a
 * timer and notices when the user's own time field has ended, then sets the ultimate cooldown from
 * how long the stop lasted. ZaWarudo turns all charge into a stop and marks ownStop; while it is
 * set, KnifeThrow caps knives at a five-knife cage and a second ultimate press launches Road
 * Roller, whose landing ends the field. The NPC playbook reads the same State to decide when to
 * build the cage and when to drop the roller.
 */
package com.beltania.kits;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.config.ArenaConfig;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Barrage;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModSounds;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeField;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * THE WORLD — knife/time-control boss. A Time Charge pool (0..100) fills passively
 * and from hits (+6 per knife hit, +4 per blow) and powers Blink and the time stop; knives (9,
 * refilling in the background) hang in the air as a cage inside your own stop.
 * Time Stop (50+ Time Charge): 30-tick startup → 2.5–4s freeze. Road Roller ends it when it lands.
 */
public class TheWorld extends StandKit {
    /**
     * Knife stock ceiling; tick only refills below it, and State starts the stock at this same
     * value.
     */
    public static final int MAX_KNIVES = 9;
    /**
     * Damage per knife, passed to Shots.projectile for every knife thrown.
     */
    static final float KNIFE = 0.95f;

    /**
     * One instance per runtime, created by newState; every cast of rt.st() or c.st() in this file
     * expects this type.
     */
    static final class State {
        int knives = 9;
        /**
         * Zero means no refill is pending; tick arms the timer on the first tick below the cap
         * without adding a knife.
         */
        int nextKnifeAt;
        /**
         * True from the end of ZA WARUDO's startup until tick finds the user owns no time field.
         */
        boolean ownStop;
        int stopStartedAt;
        /**
         * Lets Road Roller fire once per stop; ZaWarudo clears it when a new stop starts.
         */
        boolean rollerUsed;
        /**
         * Knives thrown during the current stop, capped at 5 by throwKnives and reset at each stop
         * start.
         */
        int stopKnives;
        /**
         * Starts at zero, so the first tick grants passive charge at once.
         */
        int nextPassive;
    }

    public TheWorld() {
        super("the_world", "The World");
        this.rig = RigFamily.HUMANOID;
        // Colour values are used as given.
        this.palette = new int[]{0xD6A93A, 0x1C1C24, 0x2E9E4F, 0xFFE9A6};
        this.resourceName = "Time Charge";
        this.resourceColor = 0xFFFFC94A;
        this.extraName = "Knives";
        // The rates quoted here match tick: 1 every 20 ticks while summoned, 1.5 while recalled.
        this.resourceHow = "Time Charge fills by itself (1/s, 1.5/s with the stand recalled) and from hits: +6 per knife, +4 per blow. 20 = Blink, 50+ = ZA WARUDO (longer with more, up to 100). Knives refill over time.";
        this.role = "Time-control boss / knife setplay";
        this.canonStats = "AACABB";
        this.user = "DIO";
        this.part = 3;
        this.plan = "Pressure at mid-range with knives while banking Time Charge, then build a knife cage in a long stop.";
        set(Slot.JAB, new ChainJab("Heavy Jabs", 4, 6,
                Strike.of(2.0f).reach(3.4).stun(7).push(0.4),
                Strike.of(2.0f).reach(3.4).stun(7).push(0.4),
                Strike.of(2.8f).reach(3.4).stun(9).push(1.6).sound(class_3417.field_14999, 0.8f))
                .info("3 heavy punches, 2 / 2 / 2.8 dmg, longest reach (3.4)"));
        // The first Strike is the repeated light hit and the second the 2.5 finisher, as the info
        // line below describes.
        Barrage muda = new Barrage("MUDA Burst", 100,
                Strike.of(0.8f).reach(3.0).radius(1.0).stun(5).push(0.1).flags(8),
                Strike.of(2.5f).reach(3.2).arc(60).stun(14).push(3.0, 0.3)
                        .sound(class_3417.field_14999, 0.6f));
        muda.fixed(20);
        muda.tickSound = ModSounds.TW_MUDA;
        muda.staminaPerTick = 0.8f;
        muda.stamina = 6;
        muda.info("1 s stationary barrage, 0.8 a hit and guard-crushing, into a 2.5 roundhouse");
        set(Slot.HEAVY, muda);
        set(Slot.SIGNATURE, new KnifeThrow());
        set(Slot.SPECIAL_1, new Blink());
        set(Slot.SPECIAL_2, new LauncherKick());
        set(Slot.DEFENSIVE, new Counter());
        set(Slot.MOBILITY, new VampiricLeap());
        set(Slot.ULTIMATE, new ZaWarudo());
    }

    @Override
    public Object newState() {
        // A fresh State per runtime, so knives, timers and stop flags never leak between users.
        return new State();
    }

    @Override
    public float startResource() {
        // Twenty is exactly one Blink's cost and less than the 50 ZA WARUDO needs.
        return 20;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Reported as the extra counter labelled "Knives".
        return ((State) rt.st()).knives;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 is set only while the user's own stop runs and Road Roller is unspent;
        // ZaWarudo.label reads it to rename the ultimate.
        return s.ownStop && !s.rollerUsed ? 1 : 0;
    }

    static boolean ownStop(StandRuntime rt) {
        // Shortcut for VampiricLeap, which leaps farther during the user's own stop.
        return ((State) rt.st()).ownStop;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Runs three independent steps each tick: passive charge, knife refill, and end-of-stop
        // detection.
        State s = (State) rt.st();
        int now = rt.now();
        if (now >= s.nextPassive) {
            // Rearming before the gain keeps a 20-tick rhythm even while the stop blocks the gain.
            s.nextPassive = now + 20;
            if (!s.ownStop) rt.addResource(rt.summoned ? 1 : 1.5f);
        }
        // Trace while summoned: at 9 knives nextKnifeAt is 0; a throw at tick 100 drops the stock,
        // so this tick arms 130 without adding, then knives return at 130, 160 and so on.
        if (s.knives < MAX_KNIVES && now >= s.nextKnifeAt) {
            // Skipping the add when the timer was unarmed makes the first knife back take a full
            // interval.
            if (s.nextKnifeAt != 0) s.knives++;
            s.nextKnifeAt = now + (rt.summoned ? 30 : 20);
        } else if (s.knives >= MAX_KNIVES) {
            // Clearing the timer at the cap makes the next refill cycle start only after a throw.
            s.nextKnifeAt = 0;
        }
        // A null lookup means the field owned by this player is gone, whether Road Roller ended it
        // or it ran out.
        if (s.ownStop && TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628()) == null) {
            s.ownStop = false; // the field ended (roller / expiry)
            // Time used runs from stop start to the tick that notices the end, so ending early
            // with Road Roller shortens the cooldown.
            int used = now - s.stopStartedAt;
            // Integer maths with a 200-tick floor: a 60-tick stop with a setting of 100 gives
            // 60*100/20 = 300 ticks.
            rt.setCooldown(Slot.ULTIMATE, Math.max(200,
                    used * ArenaConfig.get().timeStopCooldownPerSecondUsed / 20));
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Knife projectiles are recognised by their "knife" visual; because of the else, a knife
        // hit never also takes the +4 branch.
        if (hit.via instanceof StandProjectileEntity sp && "knife".equals(sp.visual())) {
            rt.addResource(6); // per knife hit
        } else if (hit.has(1)) {
            // Any other hit carrying flag 1 adds 4.
            rt.addResource(4);
        }
    }

    @Override
    public void onGuardBroken(StandRuntime rt) {
        // A broken guard costs 10 Time Charge.
        rt.addResource(-10);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Only a running Counter can react to an incoming hit; its trigger result is returned,
        // otherwise false.
        if (rt.action instanceof Counter c) return c.trigger(rt, hit);
        return false;
    }

    // ---------- moves ----------

    static final class KnifeThrow extends Move {
        KnifeThrow() {
            super("Knife Throw", 6);
            this.usableOff = true;
            input = "tap/hold";
            this.info = "Tap: 1 knife (0.95 dmg). Hold: 3-knife fan. 9 knives, one back every 1.5 s "
                    + "(1 s with the stand recalled). In your own stop knives hang in the air "
                    + "(max 5) and fly on resume";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Checked again in throwKnives, which also trims the count to the stock.
            if (((State) rt.st()).knives <= 0) {
                rt.deny("Out of knives");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears fired and firedAt left over from the previous throw.
            ActionData.reset(rt);
            rt.anim(8);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Tap or hold is decided here: key up at t >= 1 throws one knife, key still down at t
            // = 8 throws the fan.
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                boolean held = rt.isHeld(rt.actionSlot.key);
                // Release on tick 0 still waits until t = 1, so a tap always fires at t >= 1.
                if (!held && t >= 1) {
                    throwKnives(rt, 1);
                    d.fired = true;
                    d.firedAt = t;
                } else if (t >= 8) {
                    throwKnives(rt, 3);
                    d.fired = true;
                    d.firedAt = t;
                }
                // The action keeps running every tick until a throw happens.
                return true;
            }
            // Five ticks of follow-through: a tap that fires at t = 1 ends when t reaches 6, a fan
            // fired at t = 8 ends at 13.
            return t < d.firedAt + 5;
        }

        private void throwKnives(StandRuntime rt, int count) {
            State s = (State) rt.st();
            boolean inStop = s.ownStop;
            // In the user's own stop the count is trimmed to the cage slots left: with 4 hanging,
            // a fan of 3 becomes 1.
            if (inStop) count = Math.min(count, Math.max(0, 5 - s.stopKnives));
            count = Math.min(count, s.knives);
            if (count <= 0) {
                // The message depends only on whether a stop is running, not on which limit
                // reached zero.
                rt.deny(inStop ? "5 knives already hang in this stop" : "Out of knives");
                return;
            }
            s.knives -= count;
            // Counted toward the cage before firing, so npcStop sees the new total on its next
            // check.
            if (inStop) s.stopKnives += count;
            // Spawns 0.6 ahead of the eyes along the look and 0.15 below them.
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.15, 0);
            for (int i = 0; i < count; i++) {
                // Offsets are centred on the look: 3 knives give (0-1)*12, 0, (2-1)*12, that is
                // -12, 0 and +12 degrees.
                double yaw = count == 1 ? 0 : (i - (count - 1) / 2.0) * 12;
                StandProjectileEntity k = Shots.projectile(rt, "knife", KNIFE, 4);
                k.push = 0.2;
                k.life = 40;
                // The final argument differs only for knives thrown inside the user's own stop.
                Shots.fire(rt, k, from, Shots.spread(rt.look(), yaw, 0), 3, inStop ? 1 : 0);
            }
            rt.sound(class_3417.field_15001.comp_349(), 0.7f, 1.6f);
            rt.anim(8);
        }
    }

    static final class Blink extends Move {
        Blink() {
            super("Blink", 160);
            this.selfOnly = true;
            this.stamina = 8;
            this.resourceCost = 20;
            this.info = "20 Time Charge: teleport behind the target (8 blocks; 6 blocks ahead with "
                    + "none). Use it on someone guarding or zoning you, then MUDA Burst their back";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Spending waits until start has found a destination, so a failed Blink keeps its
            // charge.
            if (rt.resource < 20) {
                rt.deny("Needs 20 Time Charge");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The target is found once here and kept in ActionData; tick reuses it after the
            // windup.
            ActionData d = ActionData.reset(rt);
            d.target = findTarget(rt, 8, 35);
            class_243 dest = destination(rt, d.target);
            if (dest == null) {
                rt.deny("No room to blink");
                // Clearing the cooldown entry means a Blink with nowhere to go costs neither
                // charge nor cooldown.
                rt.cooldownUntil[Slot.SPECIAL_1.ordinal()] = 0; // refund
                return false;
            }
            rt.spendResource(20);
            // Sound and particles play at the destination during the 4-tick windup, before the
            // user moves.
            rt.soundAt(dest, class_3417.field_15204.comp_349(), 1.2f, 2);
            rt.level().method_14199(class_2398.field_23190, dest.field_1352, dest.field_1351 + 1, dest.field_1350, 12, 0.3, 0.5, 0.3, 0.02);
            rt.windup(4);
            return true;
        }

        /**
         * Returns a floor spot near the target, or, without a usable target, up to 6 blocks along
         * the flat look; null when nothing fits.
         */
        static class_243 destination(StandRuntime rt, class_1309 target) {
            if (target != null && target.method_5805()) {
                class_243 back = target.method_5720();
                back = new class_243(back.field_1352, 0, back.field_1350);
                // A target looking almost straight up or down has no usable flat facing, so the
                // user's flat look stands in.
                back = back.method_1027() < 1.0E-4 ? rt.flatLook() : back.method_1029();
                // A horizontal vector at right angles to back, giving the two flank offsets.
                class_243 side = new class_243(-back.field_1350, 0, back.field_1352);
                // behind-ish candidates first (offset -back), then flanks, then front
                class_243[] offs = {back.method_1021(-1.6), side.method_1021(1.6), side.method_1021(-1.6), back.method_1021(1.6)};
                for (class_243 off : offs) {
                    class_243 at = safe(rt, target.method_19538().method_1019(off));
                    // Each candidate must fit the player's box, have ground within 3 blocks below
                    // and be visible from the target's eyes.
                    if (at != null && grounded(rt, at)
                            && Hitbox.los(rt.level(), target.method_33571(), at.method_1031(0, 1, 0), rt.p)) {
                        return at;
                    }
                }
                // With a target, no forward fallback is tried: all four candidates failing returns
                // null.
                return null;
            }
            // no target: up to 6 forward, stopping short of a wall
            class_243 f = rt.flatLook();
            class_243 wall = Hitbox.blockHit(rt.level(), rt.p.method_19538().method_1031(0, 0.5, 0), f, 6, rt.p);
            // Stops 0.7 short of a wall, never below zero: a wall 4 blocks away gives 3.3.
            double dist = (wall == null) ? 6 : Math.max(0, wall.method_1022(rt.p.method_19538().method_1031(0, 0.5, 0)) - 0.7);
            return safe(rt, rt.p.method_19538().method_1019(f.method_1021(dist)));
        }

        static boolean grounded(StandRuntime rt, class_243 at) {
            // A downward ray of 3 blocks from just above the spot; no block hit means the spot is
            // rejected.
            return Hitbox.blockHit(rt.level(), at.method_1031(0, 0.1, 0), new class_243(0, -1, 0), 3, rt.p) != null;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 4) {
                // Recomputed because the target may have moved during the windup; if no spot
                // remains, the action ends with no move and the charge stays spent.
                class_243 dest = destination(rt, d.target);
                if (dest == null) return false;
                float yaw = rt.p.method_36454();
                if (d.target != null) {
                    class_243 to = d.target.method_19538().method_1020(dest);
                    // atan2(-dx, dz) turns the flat direction into a yaw that faces the target; a
                    // target due +z gives 0 degrees.
                    yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
                }
                // The ring marks where the user stood before moving.
                ring(rt, rt.p.method_19538().method_1031(0, 1, 0));
                rt.p.field_13987.method_14363(dest.field_1352, dest.field_1351, dest.field_1350, yaw, rt.p.method_36455());
                if (d.target != null) StandRuntime.creditEffect(d.target);
                rt.soundAt(dest, class_3417.field_15204.comp_349(), 1.2f, 1.6f);
                rt.anim(0);
            }
            // Runs to t = 6, two ticks past the move.
            return t < 6;
        }

        static class_243 safe(StandRuntime rt, class_243 dest) {
            // Tries lifts of 0, 0.5, 1.0 and 1.5 and returns the first where the player's box,
            // shifted there, passes the level's collision check.
            for (double up = 0; up <= 1.5; up += 0.5) {
                class_243 at = dest.method_1031(0, up, 0);
                if (rt.level().method_8587(rt.p, rt.p.method_5829()
                        .method_989(at.field_1352 - rt.p.method_23317(), at.field_1351 - rt.p.method_23318(), at.field_1350 - rt.p.method_23321()))) return at;
            }
            return null;
        }

        static void ring(StandRuntime rt, class_243 at) {
            for (int i = 0; i < 12; i++) {
                // Twelve points 30 degrees apart, on a circle of radius 0.8 in the x-y plane at
                // fixed z.
                double a = i * Math.PI / 6;
                rt.level().method_14199(class_2398.field_11208, at.field_1352 + Math.cos(a) * 0.8,
                        at.field_1351 + Math.sin(a) * 0.8, at.field_1350, 1, 0, 0, 0, 0);
            }
        }
    }

    static final class LauncherKick extends Move {
        LauncherKick() {
            super("Launcher Kick", 100);
            this.stamina = 10;
            this.info = "Launch and hang the target in the air for knife juggles: 3 dmg + 18 stun";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The 5-tick windup lines up with the strike at t = 5 in tick.
            rt.anim(12);
            rt.windup(5);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                // A single-target strike; each entity it returns is handed to Status to hang at
                // the top of the launch.
                for (class_1309 e : Strike.of(3).reach(3).radius(0.7).stun(18).push(0.3, 0.78).single()
                        .sound(class_3417.field_14999, 1.2f).hit(rt)) {
                    Status.of(e).suspendAtApex(rt.now(), 10, 9);
                }
            }
            // Fourteen ticks in all, nine of them after the kick lands.
            return t < 14;
        }
    }

    static final class Counter extends Move {
        Counter() {
            super("One Chance (counter)", 60);
            this.info = "10 ticks: a melee hit is countered from behind (3 dmg + 14 stun). Useless "
                    + "against projectiles. Whiff = 12 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears flag, which marks that this use has already countered.
            ActionData.reset(rt);
            rt.anim(18);
            rt.sound(class_3417.field_21866.comp_349(), 0.8f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A whiffed counter (no flag by t = 11) adds 12 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(12);
            // The window is t 0 to 10; after a counter the action stays alive to t = 15, covering
            // the chop scheduled two ticks later.
            return t <= 10 || (d.flag && t < 16);
        }

        boolean trigger(StandRuntime rt, Hit hit) {
            ActionData d = ActionData.of(rt);
            // Refuses a second counter, hits after the window, hits without flag 1 or with flag 2,
            // and hits with no attacker.
            if (d.flag || rt.actionT > 10 || !hit.has(1) || hit.has(2)
                    || hit.attacker == null) return false;
            d.flag = true;
            class_1309 a = hit.attacker;
            class_243 back = a.method_5720();
            back = new class_243(back.field_1352, 0, back.field_1350).method_1029();
            // If no free spot is found, the user stays put but the counter still happens.
            class_243 dest = Blink.safe(rt, a.method_19538().method_1020(back.method_1021(1.5))); // behind the attacker
            if (dest != null) {
                Blink.ring(rt, rt.p.method_19538().method_1031(0, 1, 0));
                rt.p.field_13987.method_14363(dest.field_1352, dest.field_1351, dest.field_1350,
                        (float) Math.toDegrees(Math.atan2(-back.field_1352, back.field_1350)), rt.p.method_36455());
            }
            rt.soundAt(rt.p.method_19538(), class_3417.field_15204.comp_349(), 1.2f, 2);
            // The chop is delayed 2 ticks and takes its origin from where the user stands when it
            // lands.
            rt.schedule(2, () -> {
                rt.anim(4);
                Hit chop = Hit.of(rt.p, a, 3).stun(14).push(1.2).flags(1);
                chop.origin = rt.p.method_19538();
                Combat.hit(chop);
                rt.sound(class_3417.field_15016, 1f, 0.8f);
            });
            return true;
        }
    }

    static final class VampiricLeap extends Move {
        VampiricLeap() {
            super("Vampiric Leap", 60);
            this.stamina = 12;
            this.info = "High arc leap (8 forward, 4 up)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Horizontal speed is 0.85, or 1.36 in the user's own stop; vertical stays 0.85 either
            // way.
            double m = ownStop(rt) ? 1.6 : 1.0; // farther in your own stop
            class_243 f = rt.flatLook().method_1021(0.85 * m);
            rt.velocity(new class_243(f.field_1352, 0.85, f.field_1350));
            rt.sound(class_3417.field_14550, 0.6f, 1.5f);
            rt.particles(class_2398.field_11237, rt.p.method_19538(), 8, 0.3, 0.02);
            // All work happens here; unlike the other moves, start returns false.
            return false;
        }
    }

    static final class ZaWarudo extends Move {
        /**
         * Startup length in ticks: the windup, the toll timing and the stop trigger in tick all
         * use it.
         */
        static final int STARTUP = 30;

        ZaWarudo() {
            super("ZA WARUDO", 0);
            this.resourceCost = 50;
            this.info = "50+ Time Charge: 30-tick startup (interruptible), 2.5-4 s stop. "
                    + "H again: Road Roller (4 dmg + 20 stun; the stop ends when it lands)";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!s.ownStop) return false;
            if (s.rollerUsed) return true; // already spent
            s.rollerUsed = true;
            roadRoller(rt);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) {
                rt.deny("Needs 50 Time Charge");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(10);
            rt.windup(STARTUP);
            // Tolls at 0, 10 and 20 rise in pitch from 0.5 to 0.7.
            toll(rt, 0.5f); // first, deepest toll
            return true;
        }

        private void toll(StandRuntime rt, float pitch) {
            // A world sound at the user, then direct cues for every player nearby.
            rt.level().method_43128(null, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(),
                    ModSounds.TW_ZA_WARUDO, class_3419.field_15248, 6f, pitch);
            // also cue nearby clients directly
            for (class_3222 viewer : rt.level().method_18456()) {
                // Squared distance, so the cutoff is 96 blocks.
                if (viewer.method_5858(rt.p) < 96 * 96) {
                    Net.cue(viewer, 7, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), rt.p.method_5628());
                    for (int i = 0; i < 6; i++) { // a ring of particles around the user
                        // Six particles 60 degrees apart at radius 2.5, sent to this viewer alone.
                        double a = i * Math.PI / 3;
                        rt.level().method_14166(viewer, class_2398.field_38908, true,
                                rt.p.method_23317() + Math.cos(a) * 2.5, rt.p.method_23318() + 1,
                                rt.p.method_23321() + Math.sin(a) * 2.5, 1, 0, 0, 0, 0);
                    }
                }
            }
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 10 || t == 20) toll(rt, t == 10 ? 0.6f : 0.7f); // the warning tolls
            if (t % 3 == 0) { // an expanding ring
                // Every third tick the ring widens: radius 1 at t = 0, 8.5 at t = 30.
                double r = 1 + t * 0.25;
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8;
                    rt.level().method_14199(class_2398.field_11207, rt.p.method_23317() + Math.cos(a) * r,
                            rt.p.method_23318() + 0.2, rt.p.method_23321() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
            if (t == STARTUP) {
                State s = (State) rt.st();
                float charge = rt.resource;
                // Charge above 50 lengthens the stop, clamped to 0..1: 50 gives 50 ticks (2.5 s),
                // 75 gives 65, 100 or more gives 80 (4 s).
                int ticks = (int) (50 + 30 * Math.max(0, Math.min(1, (charge - 50) / 50)));
                // The whole pool is used up, not just the 50 needed to start.
                rt.resource = 0;
                // Per-stop state is reset before the field starts, so tick's end check and the
                // cage count begin fresh.
                s.ownStop = true;
                s.rollerUsed = false;
                s.stopKnives = 0;
                s.stopStartedAt = rt.now();
                StandManager.startTimeStop(rt, ticks);
                rt.deny("ZA WARUDO! " + String.format("%.1f", ticks / 20f) + "s   (H again: Road Roller)");
                // Returning false ends the startup once the stop begins.
                return false;
            }
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // ownStop is set before the startup ends, so only a break during the 30-tick startup
            // costs 25 charge and the interrupted cooldown.
            if (interrupted && !((State) rt.st()).ownStop) { // broken during startup
                rt.addResource(-25);
                rt.setCooldown(Slot.ULTIMATE, ArenaConfig.get().timeStopInterruptedCooldown);
                rt.deny("Time stop interrupted! (-25 Time Charge)");
            }
        }

        @Override
        public String label(int hudFlags) {
            // Shows "ROAD ROLLER" while hudFlags has bit 1, which is set during an own stop with
            // the roller unspent.
            return (hudFlags & 1) != 0 ? "ROAD ROLLER" : name;
        }

        private void roadRoller(StandRuntime rt) {
            // Target choice: within 30 blocks and a 20-degree cone; otherwise the block hit along
            // the look up to 20, or 8 blocks ahead on the flat.
            class_1309 target = findTarget(rt, 30, 20);
            class_243 at;
            if (target != null) at = target.method_19538();
            else {
                class_243 hit = Hitbox.blockHit(rt.level(), rt.p.method_33571(), rt.look(), 20, rt.p);
                at = hit != null ? hit : rt.p.method_19538().method_1019(rt.flatLook().method_1021(8));
            }
            StandProjectileEntity roller = Shots.projectile(rt, "roller", 4, 20);
            roller.behavior = StandProjectileEntity.Behavior.ROLLER;
            roller.gravity = 0.08;
            roller.life = 60;
            roller.flags(64);
            roller.size(1.0f);
            roller.listener = (p, event) -> {
                // After this, TheWorld.tick finds no owned field, clears ownStop and sets the
                // cooldown from the shortened stop.
                if (event == 0) TimeEngine.endFieldsOwnedBy(rt.level(), rt.p.method_5628()); // the landing ends the stop
            };
            // Spawned 7 blocks above the aim point and fired straight down.
            Shots.fire(rt, roller, at.method_1031(0, 7, 0), new class_243(0, -1, 0), 0.6, 80);
            rt.anim(8);
            rt.sound(ModSounds.TW_ROAD_ROLLER, 2f, 0.5f);
            rt.p.method_7353(class_2561.method_43470("ROAD ROLLER DA!"), true);
        }
    }

    /**
     * Picks the lowest score among visible entities in the sphere and cone; on a tie the first one
     * found is kept.
     */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The dot product is clamped to [-1, 1] so rounding can never make acos return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Angle counts half, distance in full, non-class_1657 entities add 6: one at 6 blocks
            // and 4 degrees scores 14, beating a class_1657 at 10 blocks and 10 degrees (15).
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    static TimeField ownField(StandRuntime rt) {
        // Null when the user owns no time field.
        return TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628());
    }

    // ---------- NPC reflex layer ----------

    @Override
    public Playbook playbook() {
        // The options mirror the move rules: Blink only with 70+ meter or a long ultimate
        // cooldown, keeping 50 for the stop; ZA WARUDO at 75+; npcStop and npcRoller are hooked
        // through custom and during.
        return new Playbook(
                "Knife pressure from mid range while Time Charge banks; Blink behind for MUDA, "
                        + "jab into Launcher into a knife fan; a charged ZA WARUDO hangs a 5-knife cage, "
                        + "MUDA and jabs on the frozen target, then Road Roller to end it")
                .range(5.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.6).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.0).weight(4).when(c -> c.targetGuarding() || c.targetStunned())
                        .note("MUDA crushes guard"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(4).only(Slot.SPECIAL_1, 16).note("Blink into MUDA"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.0).weight(7).when(TheWorld::npcInStop)
                        .note("MUDA on the frozen target"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 3.0).weight(3).after(Slot.JAB, 14).when(c -> !npcInStop(c))
                        .note("Launcher"))
                .opt(Opt.hold(Slot.SIGNATURE, 9).range(1, 11).lead(3).weight(8).only(Slot.SPECIAL_2, 22)
                        .when(Ctx::landedSinceLast).note("fan at the hung target"))
                .opt(Opt.tap(Slot.SIGNATURE).range(4, 16).lead(3).weight(2).spacing(8)
                        .when(c -> npcKnives(c) >= 3 && !npcInStop(c)).note("knife poke"))
                .opt(Opt.hold(Slot.SIGNATURE, 9).range(4, 12).lead(3).weight(4)
                        .when(c -> npcKnives(c) >= 3 && !npcInStop(c)
                                && (c.targetAirborne() || c.targetStunned() || c.targetBusy()))
                        .note("fan into a committed target"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 8).weight(3)
                        .when(c -> !npcInStop(c) && (c.meter() >= 70 || c.cooldownLeft(Slot.ULTIMATE) > 100))
                        .note("Blink, keeping 50 for the stop"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 14).weight(12)
                        .when(c -> c.meter() >= 75 && !c.threatened()
                                && (c.targetStunned() || c.dist >= 7 && c.targetActing() == null)))
                .custom(TheWorld::npcStop)
                .during(TheWorld::npcRoller);
    }

    static boolean npcInStop(Ctx c) {
        // The same flag hudFlags and the moves read, seen from an NPC context.
        return ((State) c.st()).ownStop;
    }

    static int npcKnives(Ctx c) {
        // Knife stock for the playbook's conditions, which require at least 3 outside a stop.
        return ((State) c.st()).knives;
    }

    /** Road Roller as the NPC's own stop runs out (16 ticks or less, target in sight within 20). */
    static boolean npcRoller(Ctx c) {
        State s = (State) c.st();
        // The roller is spent once per stop, so after it fires this returns false until the next
        // stop.
        if (s.ownStop && !s.rollerUsed) {
            TimeField f = ownField(c.rt);
            // Fires only near the end of the stop, with line of sight and no more than 20 blocks
            // away, so the stop's frozen time is used first.
            if (f != null && f.ticksLeft <= 16 && !(c.dist > 20) && c.los) {
                // Routes to ZaWarudo.followUp, which sets rollerUsed and launches the roller.
                c.followUp(Slot.ULTIMATE);
                return true;
            }
        }
        return false;
    }

    private static boolean npcStop(Ctx c) {
        State s = (State) c.st();
        // Outside the user's own stop this returns false at once.
        if (!s.ownStop) return false;
        TimeField f = ownField(c.rt);
        // A missing field counts as 0 ticks left, which skips the cage step.
        int left = f == null ? 0 : f.ticksLeft;
        // The roller is checked first, so a stop ending soon is never spent planting knives.
        if (npcRoller(c)) return true;
        // The cage is built only while fewer than 5 knives hang, knives remain and more than 24
        // ticks are left.
        if (s.stopKnives < 5 && s.knives > 0 && left > 24) {
            if (c.dist >= 3 && c.dist <= 9 && c.ready(Slot.SIGNATURE)) {
                // A 9-tick hold passes KnifeThrow's t = 8 check, so it throws the 3-knife fan,
                // trimmed to the cage slots left.
                c.hold(Slot.SIGNATURE, 9); // build the cage: fan it in
                return true;
            }
            if (c.dist < 3) {
                c.wantRange(4, 6, 8); // back off to plant knives first
                return true;
            }
        }
        // Fallback once the cage is done, knives run out, time is short or the target is beyond 9
        // blocks.
        c.wantRange(0, 2.4, 10); // close in and hit
        return false;
    }
}
