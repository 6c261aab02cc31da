/*
 * Defines a fencing kit built around an armor stance. The constructor fills eight move slots and
 * the kit's tuning fields. A per-runtime State object holds the armor timer, the lockout, the
 * disarm flag, the thrown blade and the ultimate flag, and most query overrides read it through
 * armorOff. The per-tick hook updates the resource bar, ends an expired armor-off window, regrows
 * the rapier after a delay and draws the afterimage trail. Moves change State: ArmorToggle opens
 * and closes the window, RapierLaunch disarms until rearm runs, and Intimidate holds ultActive
 * from its catch until end, while the playbook turns the same queries into NPC choices.
 */
package com.beltania.kits;

import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Barrage;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModSounds;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;

import org.joml.Vector3f;

public class SilverChariot extends StandKit {
    /**
     * Created by newState and reached by casting rt.st(). The int fields are absolute tick stamps
     * compared with rt.now(), and armorOffUntil is zeroed by endArmorOff whenever a window closes.
     */
    static final class State {
        /**
         * Tick at which the shed-armor window expires. tick ends the window once now reaches it,
         * and the resource bar drains toward it.
         */
        int armorOffUntil;
        /**
         * ArmorToggle.canStart refuses until this tick. endArmorOff sets it to now + 360 (18 s at
         * the 20-ticks-per-second rate the deny texts divide by).
         */
        int armorLockUntil;
        boolean disarmed;
        /**
         * Tick of the last launch. tick regrows the rapier once more than 200 ticks have passed
         * and the blade is null or method_31481 reports true.
         */
        int disarmedAt;
        /**
         * Kept so rearm and onRemove can call method_31472 on it and npcRapier can walk to it.
         */
        StandProjectileEntity blade;
        /**
         * Set while Intimidate has caught a target. It makes armorOff true without touching
         * armorOffUntil, so speed, guard, time and echo effects switch on, but damageTakenMult,
         * extra and the resource bar still read as armored.
         */
        boolean ultActive;
        /**
         * Previous 3-tick trail sample. It is nulled outside armor-off, so the first sample after
         * shedding draws nothing.
         */
        class_243 trailAt;
    }

    /**
     * Particle options with a pale colour vector and scale 1.3, used only for the afterimage
     * columns in tick.
     */
    static final class_2390 GHOST = new class_2390(new Vector3f(0.82f, 0.86f, 0.94f), 1.3f);

    /**
     * Multiplier on damage taken while armored, so 0.95 means 5% less; the timed armor-off window
     * uses 1.3 instead.
     */
    static final float ARMORED_TAKEN = 0.95f;
    /**
     * Reach of the thrust and Million Pricks in blocks. It is also the upper edge of the tip band
     * (plus 0.2 slack) and the base for several NPC ranges.
     */
    static final double REACH = 4.0;
    /** Tip band starts here: thrusts landing from this distance get the tip bonus. */
    static final double TIP_FROM = 3.0;

    public SilverChariot() {
        super("silver_chariot", "Silver Chariot");
        rig = RigFamily.HUMANOID;
        palette = new int[] {0xC9CED8, 0x3B4252, 0x6FA8DC, 0xF4F7FF};
        resourceName = "Armor";
        reserve = false;
        resourceColor = 0xFFC9CED8;
        // tick keeps the resource in 0..1, matching this maximum.
        resourceMax = 1.0f;
        resourceHow = "Armor: on = tougher with tip bonus; off (Z) = fast with echoing hits for 10 s, then an 18 s lockout.";
        role = "Stance swordsman";
        canonStats = "CACBBC";
        user = "Jean Pierre Polnareff";
        part = 3;
        plan = "Win mid-range fencing with tip-perfect thrusts, then shed armor for a burst of afterimage speed.";

        set(Slot.JAB, new Thrust());
        set(Slot.HEAVY, new SweepingSlash());
        set(Slot.SIGNATURE, new ArmorToggle());
        set(Slot.SPECIAL_1, new RapierLaunch());
        // Anonymous Barrage so the flurry can refuse while disarmed and change its stab interval
        // by stance. The first Strike is the repeated 0.25 stab and the second the closing push
        // stab.
        Barrage pricks = new Barrage("Million Pricks", 120,
                Strike.of(0.25f).reach(REACH).radius(0.5).stun(1).push(0.05).flags(2048).sound(class_3417.field_14625, 1.8f),
                Strike.of(1.0f).reach(REACH).radius(0.5).stun(10).push(2.0).flags(2048)) {
            @Override
            public boolean canStart(StandRuntime rt) {
                return armed(rt);
            }

            @Override
            public boolean tick(StandRuntime rt, int t) {
                // Reassigned on every tick, so shedding or regaining armor mid-flurry changes the
                // rate at once. Over the fixed 14 ticks, interval 2 gives the 7 stabs of the info
                // text and interval 1 gives 14.
                interval = armorOff(rt) ? 1 : 2;
                return super.tick(rt, t);
            }
        };
        // The stab counts above assume this 14-tick length.
        pricks.fixed(14);
        pricks.staminaPerTick = 0.6f;
        pricks.anim = 23;
        pricks.tickSound = ModSounds.SC_HORA;
        pricks.tickPitch = 1.9f;
        pricks.info("14-tick stationary stab flurry down a narrow 4-block line: 7 stabs of 0.25 (a 1-tick flinch each), then a 1-dmg stab that pushes 2 blocks (14 stabs with armor off)");
        set(Slot.SPECIAL_2, pricks);
        set(Slot.DEFENSIVE, new Reap());
        set(Slot.MOBILITY, new ThrustingDash());
        set(Slot.ULTIMATE, new Intimidate());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Starts full, the same value tick assigns while armored and not locked out.
        return 1f;
    }

    // --- state queries ---

    static boolean armorOff(StandRuntime rt) {
        // True during a timed window or while the ultimate has a target. Guard, speed, time,
        // echoes, variant, hudFlags and the trail all go through this, while damageTakenMult,
        // extra and the resource bar read armorOffUntil directly.
        State s = (State) rt.st();
        return s.armorOffUntil > rt.now() || s.ultActive;
    }

    static boolean armed(StandRuntime rt) {
        // Shared canStart gate that both shows the reason through rt.deny and returns false, so
        // callers just return its result.
        State s = (State) rt.st();
        if (s.disarmed) {
            rt.deny("Disarmed - pick the rapier back up");
            return false;
        }
        return true;
    }

    @Override
    public float damageTakenMult(StandRuntime rt) {
        State s = (State) rt.st();
        // Reads the timer rather than armorOff, so during Intimidate's forced stance the armored
        // 0.95 still applies.
        return s.armorOffUntil > rt.now() ? 1.3f : ARMORED_TAKEN;
    }

    @Override
    public float guardStat(StandRuntime rt) {
        return armorOff(rt) ? 0.5f : 1f;
    }

    @Override
    public float speedMult(StandRuntime rt) {
        return armorOff(rt) ? 1.4f : 1f;
    }

    @Override
    public float timeMult(StandRuntime rt) {
        return armorOff(rt) ? 0.71f : 1f;
    }

    @Override
    public boolean echoes(StandRuntime rt) {
        // Echoes need the stance and the rapier; armor-off while disarmed still grants speed but
        // no echoes.
        return armorOff(rt) && !((State) rt.st()).disarmed;
    }

    /**
     * Bits shared by hudFlags and the moves' label and hudUsable overrides, so each move decides
     * its HUD text and availability from one int.
     */
    static final int F_OFF = 1, F_DISARMED = 2, F_LOCK = 4;

    @Override
    public int variant(StandRuntime rt) {
        State s = (State) rt.st();
        int v = 0;
        if (armorOff(rt)) v |= 5;
        if (s.disarmed) v |= F_DISARMED;
        return v;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (armorOff(rt)) f |= F_OFF;
        if (s.disarmed) f |= F_DISARMED;
        // F_LOCK is set only while the lockout runs, and ArmorToggle.hudUsable reads it.
        if (rt.now() < s.armorLockUntil) f |= F_LOCK;
        return f;
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        // Remaining window time in whole seconds, rounded up. With 21 ticks left, (21 + 19) / 20 =
        // 2; with 20 left, 39 / 20 = 1. Outside a timed window it is 0.
        return s.armorOffUntil > rt.now() ? (s.armorOffUntil - rt.now() + 19) / 20 : 0;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // The bar drains linearly over the 200-tick window, e.g. 50 ticks left gives 0.25. It
        // reads 0 during the lockout and 1 otherwise.
        rt.resource = s.armorOffUntil > now ? Math.max(0f, (s.armorOffUntil - now) / 200f)
                : now < s.armorLockUntil ? 0 : 1;

        // endArmorOff zeroes the stamp, so the nonzero test stops it running again every later
        // tick. A manual end has already zeroed it, so this only catches timeouts and passes
        // manual = false.
        if (s.armorOffUntil != 0 && now >= s.armorOffUntil) endArmorOff(rt, false);
        // rapier regrows 10 s after the launch once the thrown blade is gone
        if (s.disarmed && (s.blade == null || s.blade.method_31481()) && now - s.disarmedAt > 200) {
            // rearm also clears the blade reference, so this branch cannot fire twice for one
            // launch.
            rearm(rt, "Your rapier regrows");
        }
        // afterimage trail: a particle column at the previous spot every 3 ticks while moving
        if (armorOff(rt) && now % 3 == 0) {
            class_243 here = rt.p.method_19538();
            // A column is drawn only when method_1025 between the old sample and the new one
            // exceeds 0.36. A null trailAt, as on the first step after shedding, skips drawing.
            if (s.trailAt != null && s.trailAt.method_1025(here) > 0.36) {
                float h = rt.p.method_17682();
                // Five particles stacked in fifths of h above the sample starting at 0.15. With h
                // = 1.8 they sit at 0.15, 0.51, 0.87, 1.23 and 1.59.
                for (int i = 0; i < 5; i++) {
                    rt.level().method_14199(GHOST, s.trailAt.field_1352, s.trailAt.field_1351 + 0.15 + i * h / 5f,
                            s.trailAt.field_1350, 1, 0.12, 0.05, 0.12, 0);
                }
            }
            // Resampled on every third tick even when nothing was drawn, so the threshold applies
            // per step rather than from the first sample.
            s.trailAt = here;
        } else if (!armorOff(rt)) s.trailAt = null;
    }

    /**
     * Closes the window and starts the 360-tick lockout. manual is true from ArmorToggle.followUp
     * and false from tick's timeout.
     */
    static void endArmorOff(StandRuntime rt, boolean manual) {
        State s = (State) rt.st();
        s.armorOffUntil = 0;
        s.armorLockUntil = rt.now() + 360;
        rt.sound(class_3417.field_14862.comp_349(), 1, 0.8f);
        // Only a timeout within 20 ticks of a landed hit skips the penalty. A manual end always
        // takes the 16-tick stun and pose animation 25.
        if (!manual && rt.now() - rt.lastHitDealt <= 20) {
            rt.deny("Armor returns. Shedding locked 18 s");
        } else {
            Status.of(rt.p).stun(rt.now(), 16);
            rt.anim(25);
            rt.deny("...(thumbs up)  Armor returns. Shedding locked 18 s");
        }
    }

    /**
     * Called by tick's regrow and by the blade listener. It calls method_31472 on any blade for
     * which method_31481 is false, then drops the reference.
     */
    static void rearm(StandRuntime rt, String msg) {
        State s = (State) rt.st();
        s.disarmed = false;
        if (s.blade != null && !s.blade.method_31481()) s.blade.method_31472();
        s.blade = null;
        rt.deny(msg);
        rt.sound(class_3417.field_14862.comp_349(), 1, 1.5f);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Only the blade is handled here; the timers end with the State object.
        if (s.blade != null) s.blade.method_31472();
    }

    // =====================================================================
    // Thrust
    // =====================================================================
    static final class Thrust extends ChainJab {
        /**
         * Base thrust used by ChainJab. strike returns it as is with armor off, or a copy scaled
         * by distance while armored.
         */
        static final Strike THRUST = Strike.of(1.3f).reach(REACH).radius(0.5).stun(3).push(0.6)
                .sound(class_3417.field_14840, 1.5f);
        static final Strike PUNCH = Strike.of(1.0f).reach(2.6).radius(0.5).stun(5).push(0.4);

        Thrust() {
            super("Thrust", 4, 11, THRUST);
            anims(new int[] {13}, 13);
            lastRecovery = 11;
            info("4-block thrust, 1.3 dmg, 3-tick flinch; +20% at the tip (3-4) while armored. Armored, you take 5% less damage");
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            if (s.disarmed) { // disarmed: a short punch instead
                // Both the wait and the recovery go through rt.kit.ticks. Unscaled, the punch
                // lands on tick 8 and the move runs through tick 15.
                int w = rt.kit.ticks(rt, 8);
                if (t == w) PUNCH.hit(rt);
                return t < w + rt.kit.ticks(rt, 8);
            }
            return super.tick(rt, t);
        }

        @Override
        protected Strike strike(StandRuntime rt, int i) {
            if (armorOff(rt)) return THRUST;  // no tip bonus without the armor
            Strike s = THRUST.copy().scale(e -> {
                // With d from method_5739: at 3.5 the multiplier is 1.2, turning 1.3 damage into
                // 1.56; at 2.9 or 4.3 it is 1.0. The 0.2 slack lets targets just past REACH still
                // count.
                double d = e.method_5739(rt.p);
                if (d >= TIP_FROM && d <= REACH + 0.2) {
                    rt.particles(class_2398.field_11207, e.method_19538().method_1031(0, 1.2, 0), 6, 0.1, 0.05);
                    rt.soundAt(e.method_19538(), class_3417.field_14793.comp_349(), 0.9f, 2f);
                    return 1.2;
                }
                return 1.0;
            });
            // stand rapier micro-thrust visual
            class_243 tip = rt.origin().method_1019(rt.look().method_1021(REACH));
            rt.particles(class_2398.field_11205, tip, 2, 0.02, 0.02);
            return s;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & F_DISARMED) != 0 ? "Punch" : name;
        }
    }

    // =====================================================================
    // Sweeping Slash (heavy)
    // =====================================================================
    static final class SweepingSlash extends Move {
        SweepingSlash() {
            super("Sweeping Slash", 60);
            stamina = 8f;
            info = "6-tick windup, 180-degree slash (3.5 blocks): 2.6 dmg, 10 stun, guard crush, cuts strings and ropes. Two arcs with armor off";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            return armed(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(14);
            // The windup length is computed the same way tick computes w, so the slash lands as
            // the windup ends.
            rt.windup(rt.kit.ticks(rt, 6));
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 6);
            // Rebuilt each tick, but it only hits on the windup tick w and, with armor off, on
            // tick w + 4.
            Strike s = Strike.of(2.6f).arc(90).reach(3.5).stun(10).push(1.2)
                    .flags(3080).sound(class_3417.field_14706, 1.0f);
            if (t == w) {
                s.hit(rt);
                sweepFx(rt);
            }
            // The stance is checked at that tick, not at start, so shedding armor mid-swing still
            // adds the second arc. Either way the move runs through tick w + 9.
            if (armorOff(rt) && t == w + 4) { // backhand recovery sweep
                rt.anim(14);
                s.hit(rt);
                sweepFx(rt);
            }
            return t < w + (armorOff(rt) ? 10 : 10);
        }

        private void sweepFx(StandRuntime rt) {
            class_243 c = rt.p.method_19538().method_1031(0, 1.0, 0);
            class_243 f = rt.flatLook();
            // i * 20 runs from -80 to +80 in 20-degree steps, placing nine markers 2.5 blocks out
            // at chest height along the swing.
            for (int i = -4; i <= 4; i++) {
                class_243 d = Shots.spread(f, i * 20, 0).method_1021(2.5);
                rt.level().method_14199(class_2398.field_11227, c.field_1352 + d.field_1352, c.field_1351,
                        c.field_1350 + d.field_1350, 1, 0, 0, 0, 0);
            }
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            return (hudFlags & F_DISARMED) == 0;
        }
    }

    // =====================================================================
    // Armor On/Off
    // =====================================================================
    static final class ArmorToggle extends Move {
        ArmorToggle() {
            super("Armor Off", 20);
            selfOnly = true;
            info = "Shed armor for 10 s: +40% speed, afterimage echoes, +30% dmg taken. Z again puts it back on early. Ends in a vulnerable pose (16-tick stun), unless it runs out on its own within 1 s of a hit you landed";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // A second press during a timed window ends it manually. It is refused while
            // ultActive, so Intimidate's forced stance cannot be cut short here.
            if (s.armorOffUntil > rt.now() && !s.ultActive) {
                endArmorOff(rt, true);
                return true;
            }
            return false;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            if (rt.now() < s.armorLockUntil) {
                // Integer division truncates, so 19 ticks left shows as 0 s.
                rt.deny("Armor can't be shed yet (" + (s.armorLockUntil - rt.now()) / 20 + " s)");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(22);
            rt.windup(8);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The armor comes off on the last windup tick, and the move runs through tick 9.
            if (t == 8) {
                State s = (State) rt.st();
                // This 200 ticks is the same span tick divides by for the resource bar.
                s.armorOffUntil = rt.now() + 200;
                rt.slotEffectAt[Slot.SIGNATURE.ordinal()] = rt.now();
                // whole armor flies off as separate pieces
                class_243 c = rt.stand != null ? rt.stand.method_19538() : rt.p.method_19538();
                class_1799[] parts = {
                        new class_1799(class_1802.field_8743), new class_1799(class_1802.field_8523),
                        new class_1799(class_1802.field_8396), new class_1799(class_1802.field_8660)
                };
                for (class_1799 part : parts) {
                    class_1542 it = new class_1542(rt.level(), c.field_1352, c.field_1351 + 1.2, c.field_1350, part);
                    it.method_6989();
                    // Each piece gets a random horizontal velocity between -0.25 and +0.25 per
                    // axis and 0.35 upward. Each is scheduled for method_31472 50 ticks later.
                    it.method_18800((rt.p.method_59922().method_43058() - 0.5) * 0.5, 0.35,
                            (rt.p.method_59922().method_43058() - 0.5) * 0.5);
                    rt.level().method_8649(it);
                    rt.schedule(50, it::method_31472);
                }
                rt.sound(class_3417.field_14862.comp_349(), 1.2f, 0.6f);
                rt.sound(class_3417.field_14833, 0.4f, 1.8f);
            }
            return t < 10;
        }

        @Override
        public String label(int hudFlags) {
            // Same slot, opposite action: the label flips while F_OFF is set, and followUp handles
            // the second press.
            return (hudFlags & F_OFF) != 0 ? "Armor On" : name;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            return (hudFlags & F_LOCK) == 0;
        }
    }

    // =====================================================================
    // Rapier Launch
    // =====================================================================
    static final class RapierLaunch extends Move {
        RapierLaunch() {
            super("Rapier Launch", 200);
            stamina = 10f;
            info = "8-tick windup: 6-dmg blade that ricochets once. Disarms you until you walk over it (it regrows after 8 s on the ground)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            return armed(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(8);
            rt.sound(class_3417.field_14806, 0.8f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Charge particles on even ticks before the release.
            if (t < 8 && t % 2 == 0) {
                rt.particles(class_2398.field_11207, rt.origin().method_1019(rt.look()), 1, 0.05, 0);
            }
            if (t == 8) {
                State s = (State) rt.st();
                // The 6 damage and 16 match the info text's blade. rearm and the listener below
                // depend on this reference being stored in State.
                StandProjectileEntity blade = Shots.projectile(rt, "blade", 6f, 16);
                blade.behavior = StandProjectileEntity.Behavior.RAPIER;
                blade.ricochets = 1;
                blade.push = 1.5;
                blade.life = 40;
                // Event codes from the projectile: 1 and 2 both rearm and differ only in the
                // message. Either way rearm clears s.blade and the disarm flag.
                blade.listener = (p, event) -> {
                    if (event == 1) rearm(rt, "Rapier retrieved");
                    else if (event == 2) rearm(rt, "Your rapier regrows");
                };
                // Fired from 0.8 blocks ahead of the origin along the look direction.
                Shots.fire(rt, blade, rt.origin().method_1019(rt.look().method_1021(0.8)), rt.look(), 3.5);
                s.blade = blade;
                s.disarmed = true;
                // Starts the 200-tick regrow timer tick checks when the listener never reports
                // back.
                s.disarmedAt = rt.now();
                rt.sound(class_3417.field_15001.comp_349(), 1, 1.2f);
            }
            // The move runs through tick 11, four ticks past the release.
            return t < 12;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            return (hudFlags & F_DISARMED) == 0;
        }
    }

    // =====================================================================
    // Reap As You Sow
    // =====================================================================
    static final class Reap extends Move {
        Reap() {
            super("Reap As You Sow", 80);
            info = "10-tick spin: reflect projectiles, put out stand fire. Nothing vs melee";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            return armed(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(15);
            // The extinguish runs once, within 2 blocks, at the start of the spin.
            StandBlocks.extinguish(rt.level(), rt.p.method_19538(), 2.0);
            rt.sound(class_3417.field_14706, 1, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538().method_1031(0, 1, 0);
            // Checked on every tick of the spin within 2.5 blocks. Each projectile is sent back
            // along its negated method_18798 vector, or along the look direction when that
            // vector's method_1027 is under 1e-4, so a nearly still projectile still gets a
            // heading.
            for (class_1676 p : Shots.enemyProjectiles(rt.level(), rt.p, c, 2.5)) {
                class_243 back = p.method_18798().method_1021(-1);
                Shots.redirect(p, rt.p, back.method_1027() < 1e-4 ? rt.look() : back, 1.0);
                rt.particles(class_2398.field_11205, p.method_19538(), 10, 0.1, 0.3);
                rt.sound(class_3417.field_14833, 0.5f, 2);
            }
            if (t % 3 == 0) rt.particles(class_2398.field_11227, c, 1, 0.6, 0);
            return t < 10;
        }
    }

    // =====================================================================
    // Thrusting Dash
    // =====================================================================
    static final class ThrustingDash extends Move {
        ThrustingDash() {
            super("Thrusting Dash", 60);
            stamina = 10f;
            info = "Lunge 5 blocks with a stab: 1.3 dmg, 4 stun (8 blocks + afterimage decoy with armor off)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the per-move hit set and fields so hits from an earlier use do not carry
            // over.
            ActionData.reset(rt);
            rt.anim(20);
            if (armorOff(rt)) {
                // The decoy exists only when the dash starts during armor-off and lasts 40.
                SandFigureEntity ghost = Shots.figure(rt, 2);
                ghost.life = 40;
                rt.level().method_8649(ghost);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            double speed = armorOff(rt) ? 1.35 : 0.9;
            // Motion is applied once on tick 1; later ticks only sweep the capsule.
            if (t == 1) rt.motion(1, class_243.field_1353, speed, 6);
            State s = (State) rt.st();
            for (class_1309 e : Hitbox.capsule(rt.level(), rt.p,
                    rt.p.method_19538().method_1031(0, 1, 0), rt.flatLook(), 1.8, 0.6)) {
                // When hitIds.add returns false the target was already hit, so each target takes
                // one stab per dash even though the capsule is rechecked every tick.
                if (!d.hitIds.add(e.method_5628())) continue;
                // Disarmed dashes still work but stab for 1.0 instead of 1.3.
                Hit h = Hit.of(rt.p, e, s.disarmed ? 1.0f : 1.3f).stun(4).push(1.0).flags(1);
                Combat.hit(h);
                rt.sound(class_3417.field_14840, 0.9f, 1.4f);
            }
            return t < 6;
        }
    }

    // =====================================================================
    // Seems I Intimidate You (ultimate)
    // =====================================================================
    static final class Intimidate extends Move {
        Intimidate() {
            super("Seems I Intimidate You", 800);
            info = "8-tick windup, then a 4-block lunge that catches the first foe in its path; on hit: 6-cut afterimage storm + pierce (8.5 dmg). Whiff = 20 ticks recovery";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            return armed(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears target and firedAt so a new use starts in the lunge phase.
            ActionData.reset(rt);
            rt.anim(19);
            rt.windup(8);
            rt.sound(class_3417.field_14717, 1, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 8) return true;
            // No target yet means the lunge phase; once one is latched, every later tick takes the
            // storm branch below.
            if (d.target == null) {
                if (t == 8) rt.anim(13);
                // lunge travel
                if (t <= 12) {
                    class_243 f = rt.flatLook().method_1021(0.8);
                    // Math.min(0, ...) keeps downward vertical motion but drops any upward
                    // component during ticks 8 to 12.
                    rt.velocity(new class_243(f.field_1352, Math.min(0, rt.p.method_18798().field_1351), f.field_1350));
                }
                // The first lunge tick probes 3.2 ahead and later ticks 2.2.
                class_1309 target = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), t == 8 ? 3.2 : 2.2, 0.8);
                if (target == null) {
                    // A whiff by tick 13 applies 20 ticks of recovery and ends the move.
                    if (t >= 13) {
                        rt.recover(20);
                        return false;
                    }
                    return true;
                }
                // Catching records the tick, stops the lunge, forces the stance through ultActive,
                // suspends the target for 26 ticks and lands a 0.5 opener with 26 stun.
                d.target = target;
                d.firedAt = t;
                rt.velocity(class_243.field_1353);
                State s = (State) rt.st();
                s.ultActive = true;
                Status.of(target).suspendNow(rt.now(), 26);
                Combat.hit(Hit.of(rt.p, target, 0.5f).stun(26).flags(81));
                return true;
            }
            // cutting storm
            class_1309 target = d.target;
            int k = t - d.firedAt;
            // Cuts land at k = 3, 6, 9, 12, 15 and 18: six hits of 1.0, alternating animations 14
            // and 13 by k % 6. The ring particle angle advances 1.1 radians per k, and the sound
            // pitch rises 0.02 per k.
            if (target != null && target.method_5805() && k > 0 && k <= 18 && k % 3 == 0) {
                rt.anim(k % 6 == 0 ? 14 : 13);
                Hit h = Hit.of(rt.p, target, 1.0f).stun(10).flags(209);
                Combat.hit(h);
                class_243 c = target.method_19538().method_1031(0, 1, 0);
                double a = k * 1.1;
                rt.level().method_14199(class_2398.field_11207, c.field_1352 + Math.cos(a) * 1.4, c.field_1351,
                        c.field_1350 + Math.sin(a) * 1.4, 4, 0.05, 0.3, 0.05, 0);
                rt.level().method_14199(class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350,
                        1, 0.2, 0.2, 0.2, 0);
                rt.soundAt(c, class_3417.field_14706, 0.8f, 1.6f + k * 0.02f);
            }
            // The pierce at k = 22 brings the total to 0.5 + 6 + 2 = 8.5, the figure in the info
            // text.
            if (k == 22 && target != null && target.method_5805()) {
                rt.anim(13);
                Hit pierce = Hit.of(rt.p, target, 2.0f).stun(20).push(3.0, 0.35).dir(rt.flatLook())
                        .flags(209);
                Combat.hit(pierce);
                rt.soundAt(target.method_19538(), class_3417.field_15016, 1.2f, 0.8f);
            }
            // Runs through k = 25, the end of the 26-tick suspension.
            return k < 26;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).ultActive = false;
        }
    }

    // =====================================================================
    // Opponent plan
    // =====================================================================
    @Override
    public Playbook playbook() {
        // Each option pairs a slot with a distance band, a weight and a condition. The jab appears
        // three times, so armored tip range, any-range armed thrusts and the disarmed punch each
        // get their own weight, and npcRapier adds movement wishes on top.
        return new Playbook("Fencer: armored, hold 3-4 blocks and land tip thrusts, Sweeping Slash through guards and strings, Million Pricks on the stunned; shed the armor in a winning exchange and keep hitting until it returns on its own; Intimidate on a held or committed target; rapier launch only as a finisher, then walk over the blade to rearm")
                .range(REACH - 0.5).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(2.8, REACH + 0.1).weight(4).when(c -> !npcArmorOff(c) && !npcDisarmed(c)).note("tip thrust"))
                .opt(Opt.tap(Slot.JAB).range(0, REACH + 0.1).weight(2).when(c -> !npcDisarmed(c)))
                .opt(Opt.tap(Slot.JAB).range(0, 2.6).weight(2).when(SilverChariot::npcDisarmed).note("punch while disarmed"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(5).when(Ctx::targetGuarding).note("guard crush"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(3).after(Slot.JAB, 12))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, REACH).weight(5).when(c -> c.targetStunned() || c.targetLocked()).note("Million Pricks"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, REACH).weight(3).when(SilverChariot::npcArmorOff))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 6).weight(4)
                        .when(c -> !npcArmorOff(c) && !npcDisarmed(c) && c.hp() > 0.45f
                                && (c.targetStunned() || c.targetHp() < 0.6f || c.sinceWeHit() < 30))
                        .note("armor off"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(5, 16).lead(3.5).weight(8)
                        .when(c -> !npcDisarmed(c)
                                && (c.targetHp() < 0.25f || (c.targetLockedFor(8) && c.dist > 6)
                                || (c.targetFleeing() && c.dist > 7)))
                        .note("rapier finisher"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingProjectile() && !npcDisarmed(c)).note("reflect shots"))
                .opt(Opt.tap(Slot.MOBILITY).range(REACH + 0.1, 8).weight(2).note("lunge stab"))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, REACH + 1.6).weight(12)
                        .when(c -> !npcDisarmed(c) && (c.targetLockedFor(8) || c.targetStunned() || c.targetBusy())))
                .custom(SilverChariot::npcRapier);
    }

    static boolean npcArmorOff(Ctx c) {
        // Goes through armorOff, so the NPC also treats Intimidate's forced stance as armor-off.
        return armorOff(c.rt);
    }

    static boolean npcDisarmed(Ctx c) {
        return ((State) c.st()).disarmed;
    }

    /** While disarmed: walk to the rapier. While armored-off: stay close. */
    private static boolean npcRapier(Ctx c) {
        State s = (State) c.st();
        int now = c.now;
        // With under 25 ticks left in a timed window and more than 3.5 blocks from the target, it
        // asks for range 0 to 3 at priority 10.
        if (s.armorOffUntil > now && s.armorOffUntil - now < 25 && c.dist > REACH - 0.5) {
            c.wantRange(0, REACH - 1, 10); // close in before the speed phase runs out
        }
        if (s.disarmed && s.blade != null && !s.blade.method_31481() && s.blade.state() == 1) {
            // The NPC walks to a blade whose state() is 1 when the blade lies more than 2.5 from
            // the target, the target is stunned or busy, or its own hp is above 0.5; otherwise it
            // keeps fighting with the punch.
            if (s.blade.method_19538().method_1022(c.target.method_19538()) > 2.5
                    || c.targetStunned() || c.targetBusy() || c.hp() > 0.5f) {
                c.goTo(s.blade.method_19538(), 20);
            }
            return false;
        }
        return false;
    }
}
