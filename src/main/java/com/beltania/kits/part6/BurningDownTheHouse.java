/*
 * Defines a Stand kit whose eight moves, bound to slots in the constructor, all read and write one
 * per-user State object that newState creates and rt.st() returns. The moves mostly place things
 * into that State (doors, chairs, a falling piano, the oxygen room, a guard window), and the
 * kit-level tick then drives them each tick in a fixed order: door upkeep, the room stay, ally
 * door travel, the piano fall, chair triggers, then the oxygen room. While the user is inside a
 * door they sit in the static HIDDEN set, which the registered damage listener checks to refuse
 * damage from other attackers, and exitRoom undoes every part of that stay. The hook methods
 * reshape incoming and dealt hits and end the stay on vanilla actions, desummon or ultimate smoke,
 * while onRemove tears everything down. playbook supplies the options and custom branches for the
 * npc Playbook.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Burning Down the House: ghost doors into a hidden room, ghost baseballs, a falling piano,
 * ghost chairs that trip, and the pure-oxygen room.
 */
public class BurningDownTheHouse extends StandKit {

    /**
     * One placed door: its position and horizontal facing, the display pieces that draw it, and
     * the hurtbox that routes strikes to doorStruck. The until field is the expiry tick, checked
     * by the kit tick against rt.now().
     */
    static final class Door {
        final class_243 at, facing;
        final List<class_8113> look = new ArrayList<>();
        BatchBUtil.Body box;
        /**
         * hp starts at 2 to match DOOR_HP. lastHit starts at -100 so the 6-tick strike debounce in
         * doorStruck never swallows a door's first blow. readyAt defaults to 0, so a door is
         * usable at once unless openBehind pushes it forward; askExit waits for it.
         */
        int hp = 2, lastHit = -100, readyAt;
        final int until;

        Door(class_243 at, class_243 facing, int until) {
            this.at = at;
            this.facing = facing;
            this.until = until;
        }
    }

    /**
     * One ghost chair. armedAt is the tick before which trapTick skips it; until is its expiry
     * tick, TRAP_LIFE after arming.
     */
    static final class Trap {
        final class_243 at;
        final List<class_8113> look = new ArrayList<>();
        final int armedAt, until;

        Trap(class_243 at, int armedAt, int until) {
            this.at = at;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    /**
     * Per-user kit state, shared by every move and sub-tick. doors keeps creation order, so index
     * 0 is the oldest door and the one evicted first.
     */
    static final class State {
        final List<Door> doors = new ArrayList<>();
        final List<Trap> traps = new ArrayList<>();
        /**
         * inside and in go together: in is the door the user stands in, and exitRoom resets both
         * at once.
         */
        boolean inside;
        Door in;
        /**
         * insideSince is read only by the playbook, which leaves the room after 70 ticks.
         */
        int insideSince;
        /**
         * -1 means no exit is requested; askExit sets a future tick, and roomTick exits once now
         * reaches it.
         */
        int exitAt = -1;
        boolean exitFar;
        /**
         * surpriseUntil and surpriseUsed form the 30-tick window after an exit in which the first
         * qualifying dealt hit earns a bonus hit.
         */
        int surpriseUntil;
        boolean surpriseUsed;
        /**
         * guardUntil is the tick the cushion window closes; it is zeroed after one absorbed hit
         * and when the move ends.
         */
        int guardUntil;
        /**
         * piano is the landing point, or null when no piano is falling. pianoAt is the landing
         * tick.
         */
        class_243 piano;
        int pianoAt;
        /**
         * pianoLook holds the body as element 0 and the keys after it; pianoTick places the keys
         * 0.7 above the body.
         */
        final List<class_8113> pianoLook = new ArrayList<>();
        /**
         * allyCrouch counts consecutive crouching ticks per ally. allyLockout maps an ally to the
         * tick their door travel is allowed again.
         */
        final Map<class_1309, Integer> allyCrouch = new HashMap<>();
        final Map<class_1309, Integer> allyLockout = new HashMap<>();
        /**
         * oxy is the oxygen room centre, or null when there is no room. oxyStart is the sealing
         * tick, and oxyUntil is the tick the room ends.
         */
        class_243 oxy;
        int oxyStart, oxyUntil;
        /**
         * oxyDoor is a unit axis vector (one of ±x or ±z) pointing from the centre toward the open
         * door wall.
         */
        class_243 oxyDoor;
        final List<class_8113> oxyWalls = new ArrayList<>();
        /**
         * breathing counts ticks each enemy has spent inside the sealed room. It drives the damage
         * steps and resets when they leave.
         */
        final Map<class_1309, Integer> breathing = new HashMap<>();
        /**
         * oxyFree holds enemies who used a Resolve Burst after sealing; the walls no longer push
         * them.
         */
        final Set<class_1309> oxyFree = new HashSet<>();
    }

    // ---------------- moves ----------------
    static final class GhostBaseball extends Move {
        /**
         * Indexed by the chain position d.count (0, 1, 2), so only the third throw of a chain hits
         * for 1.7 with 6 stun.
         */
        static final float[] DMG = { 1.3f, 1.3f, 1.7f };
        static final int[] STUN = { 2, 2, 6 };
        static final double BALL_SPEED = 1.3;

        GhostBaseball() {
            super("Ghost Baseball", 0);
            info = "3 throws of a ghost baseball, 1.3 / 1.3 / 1.7 dmg (2 / 2 / 6 stun: a flinch, not a freeze), a slow arc out to about 16 blocks (+3 Ghosts a hit, none while you're in the room). Coming out of the room, the first ball or piano that lands within 1.5 s also hits for +1.5 (SURPRISE). In the room: 4 Ghosts, one ball thrown out of your door (1.2 dmg, 2 stun, no Ghosts back); the door swings ajar so everyone sees where it came from";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // The 4-Ghost check applies only inside the room; outside, the throw costs nothing.
            if (((State) rt.st()).inside && rt.resource < 4f) {
                rt.deny("Needs 4 Ghosts to throw from the room");
                return false;
            }
            return true;
        }

        @Override
        public String label(int f) {
            // Bit 1 of the HUD flags is the inside bit set by hudFlags, so the slot reads "Throw
            // Out" while in the room.
            return (f & 1) != 0 ? "Throw Out" : name;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State st = (State) rt.st();
            // The in-room throw is finished within start: it pays 4, fires one 1.2-damage, 2-stun
            // ball, and returns false, the same value as a failed payment. The chain counter is
            // left alone.
            if (st.inside) {
                if (!rt.spendResource(4f))
                    return false;
                Door door = st.in;
                StandProjectileEntity p = Shots.projectile(rt, "bdth_baseball", 1.2f, 2);
                p.size(0.45f);
                p.life = 22;
                p.gravity = 0.025;
                // The ball leaves 1.3 above the current door, 0.6 along the look direction. It
                // comes from the user's own position only if no door is recorded.
                class_243 from = (door != null ? door.at : rt.p.method_19538()).method_1031(0, 1.3, 0)
                        .method_1019(rt.look().method_1021(0.6));
                // The direction is the look vector with 0.04 added upward, which gives the ball a
                // slightly lifted arc against its 0.025 gravity.
                Shots.fire(rt, p, from, rt.look().method_1031(0, 0.04, 0), BALL_SPEED);
                rt.setCooldown(Slot.JAB, 12);
                rt.soundAt(from, class_3417.field_14664, 0.8f, 1.3f);
                rt.sound(class_3417.field_14873, 0.9f, 0.8f);
                // The tag goes on the door's hurtbox, so anyone near that door sees where the ball
                // came from.
                if (door != null && door.box != null)
                    Tags.show(door.box, BurningDownTheHouse.K_DOOR, "DOOR AJAR - SOMEONE'S BEHIND IT", -14006, 20);
                rt.level().method_14199(BurningDownTheHouse.GHOST, from.field_1352, from.field_1351, from.field_1350, 8,
                        0.2, 0.3, 0.2, 0.02);
                return false;
            }
            // A chain lapses if more than 14 ticks have passed since the last release in this
            // slot. Example: releases at ticks 100 and 110 make the next one count 2, but a press
            // at 130 (20 ticks after 110) restarts at count 0.
            int s = rt.actionSlot.ordinal();
            if (rt.now() - rt.chainAt[s] > 14)
                rt.chain[s] = 0;
            ActionData d = ActionData.reset(rt);
            d.count = rt.chain[s] % 3;
            // The third throw gets its own animation (8); the first and second use 1 and 2.
            rt.anim(d.count == 2 ? 8 : d.count == 0 ? 1 : 2);
            rt.windup(3);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int s = rt.actionSlot.ordinal();
            // Tick 3 matches the 3-tick windup set in start, so the ball leaves at the end of the
            // windup.
            if (t == 3) {
                StandProjectileEntity p = Shots.projectile(rt, "bdth_baseball", DMG[d.count], STUN[d.count]);
                p.size(0.45f);
                p.life = 22;
                p.gravity = 0.025;
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.7)).method_1031(0, -0.2, 0);
                Shots.fire(rt, p, from, rt.look().method_1031(0, 0.04, 0), BALL_SPEED);
                rt.sound(class_3417.field_14873, 0.9f, 0.8f);
                // The chain advances and is stamped with the release time. After the third throw
                // it resets to 0 and the slot takes a 30-tick cooldown.
                rt.chain[s] = d.count + 1;
                rt.chainAt[s] = rt.now();
                if (d.count == 2) {
                    rt.chain[s] = 0;
                    rt.setCooldown(rt.actionSlot, 30);
                }
            }
            // The move keeps running for 6 ticks of recovery after the release, or 9 after the
            // third throw, so it ends at t 9 or 12.
            return t < 3 + (d.count == 2 ? 9 : 6);
        }
    }

    static final class GhostPiano extends Move {
        GhostPiano() {
            super("Ghost Piano", 100);
            stamina = 10;
            info = "6-tick windup, then a ghost piano falls on the ground you aim at (14 blocks): a ring and the piano coming down for 14 ticks, then 4 dmg, 14 stun within 1.6 (+5 Ghosts, none while you're in the room). Works from inside the room too";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The target floor point is fixed at start, so turning during the 6-tick windup does
            // not move where the piano falls.
            ActionData d = ActionData.reset(rt);
            d.point = BatchBUtil.aimFloor(rt, 14, 6);
            rt.anim(7);
            rt.windup(6);
            rt.sound(class_3417.field_15114.comp_349(), 1f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 6) {
                State s = (State) rt.st();
                // Only one piano exists at a time: a new one removes any earlier piano's pieces
                // before it claims s.piano.
                BurningDownTheHouse.clearPiano(s);
                class_243 c = d.point;
                s.piano = c;
                // Landing is 14 ticks away, matching PIANO_TELL, which pianoTick uses to ease the
                // fall. Damage happens in pianoTick, not here.
                s.pianoAt = rt.now() + 14;
                class_3218 level = rt.level();
                // Two display pieces are spawned 7 and 7.7 above the landing point. pianoTick
                // moves them down each tick, keeping the second 0.7 above the first.
                BatchBUtil.add(s.pianoLook,
                        BatchBUtil.piece(level, class_2246.field_10458.method_9564(),
                                new class_243(c.field_1352 - 0.8, c.field_1351 + 7.0, c.field_1350 - 0.5), 1.6f, 0.7f, 1f, 0));
                BatchBUtil.add(s.pianoLook,
                        BatchBUtil.piece(level, class_2246.field_10153.method_9564(),
                                new class_243(c.field_1352 - 0.75, c.field_1351 + 7.7, c.field_1350 - 0.45), 1.5f, 0.08f, 0.3f, 0));
                rt.soundAt(c, class_3417.field_15114.comp_349(), 1.4f, 0.7f);
            }
            // The move itself ends at t 10; the piano keeps falling and lands through the kit
            // tick, independent of this action.
            return t < 10;
        }
    }

    static final class GhostDoor extends Move {
        GhostDoor() {
            super("Ghost Door", 40);
            selfOnly = true;
            stamina = 4;
            resourceCost = 10;
            info = "10 Ghosts: a ghost door into the room stands where you are, facing you, for 30 s (two at most; a third replaces the oldest). Two blows burn a door down (fire burns it at once). Allies crouch at one door for half a second to step out of the other. In the room: Z climbs out of this door";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // Pressing the slot again while inside asks to leave through the current door (far =
            // false). Outside, returning false leaves followUp unhandled.
            State s = (State) rt.st();
            if (!s.inside)
                return false;
            BurningDownTheHouse.askExit(rt, false);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 10f) {
                rt.deny("Needs 10 Ghosts");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Payment happens first, so a replaced door is only removed once the new door is paid
            // for.
            if (!rt.spendResource(10f))
                return false;
            State s = (State) rt.st();
            // At MAX_DOORS the oldest door (index 0) is removed, so there are never more than two.
            if (s.doors.size() >= MAX_DOORS)
                BurningDownTheHouse.removeDoor(rt, s.doors.get(0));
            // The door is placed at a standing spot found near the user's feet. If none is found,
            // it falls back to the raw position.
            class_243 at = BatchBUtil.standAt(rt.level(), rt.p.method_19538().method_1031(0, 0.2, 0));
            if (at == null)
                at = rt.p.method_19538();
            // The door faces the user's flattened look and expires DOOR_LIFE (600) ticks from now.
            Door d = new Door(at, rt.flatLook(), rt.now() + DOOR_LIFE);
            BurningDownTheHouse.buildDoor(rt, d);
            s.doors.add(d);
            rt.anim(7);
            rt.soundAt(at, class_3417.field_14541, 1f, 0.6f);
            rt.level().method_14199(GHOST, at.field_1352, at.field_1351 + 1.0, at.field_1350, 20, 0.3, 0.7, 0.3, 0.02);
            return false;
        }

        @Override
        public String label(int f) {
            // Bit 1 is the inside flag; the label then reflects the followUp that climbs out of
            // the current door.
            return (f & 1) != 0 ? "This Door" : name;
        }
    }

    static final class StepInside extends Move {
        StepInside() {
            super("Step Inside", 60);
            stamina = 6;
            resourceCost = 20;
            info = "20 Ghosts, a door within 2.5: 6 ticks at the door, then you're in the ghost room - unseen, untouched by anything, but rooted at the door and drained 20 Ghosts a second (5 s on a full bar). Inside you see every fighter within 32 through the walls; LMB throws a ball out of the door, X drops the piano, G opens the far door right behind someone. R again: out of the far door (4 ticks; the door creaks first); Z: out of this one. Swinging a weapon brings you out. Burning your door throws you out stunned. Not at a door: 0.5 s cooldown";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // While inside, pressing this slot again asks to leave through the far door (far =
            // true). askExit itself ignores repeats once an exit is pending.
            State s = (State) rt.st();
            if (!s.inside)
                return false;
            BurningDownTheHouse.askExit(rt, true);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) {
                rt.deny("Needs 20 Ghosts");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // Entry needs a door within 2.5. Without one, the move is denied with a message that
            // tells apart no doors at all and being too far from one, and a 10-tick short cooldown
            // is set.
            Door door = BurningDownTheHouse.nearestDoor(s, rt.p.method_19538(), 2.5);
            if (door == null) {
                rt.deny(s.doors.isEmpty() ? "No ghost door - Z sets one" : "Get to a ghost door first");
                BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 10);
                return false;
            }
            // The chosen door is stored on the action data so tick can re-check that same door
            // when the tell ends.
            d.obj = door;
            rt.anim(9);
            rt.windup(ENTER_TELL);
            rt.soundAt(door.at, class_3417.field_14664, 1f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            Door door = d.obj instanceof Door dd ? dd : null;
            if (door == null)
                return false;
            // During the 6-tick tell, small particles rise at the door on even ticks.
            if (t < ENTER_TELL && t % 2 == 0)
                rt.level().method_14199(GHOST_SMALL, door.at.field_1352, door.at.field_1351 + 1, door.at.field_1350, 4,
                        0.2, 0.5, 0.2, 0.01);
            if (t == ENTER_TELL) {
                // At the end of the tell, entry is re-validated: the door must still exist and be
                // within 3.2, a little more slack than the 2.5 used at start. Because the checks
                // short-circuit, the 20 Ghosts are charged only when the first two pass. Any
                // failure costs 8 recovery ticks instead.
                if (!s.doors.contains(door) || door.at.method_1022(rt.p.method_19538()) > 3.2 || !rt.spendResource(20f)) {
                    rt.recover(8);
                    return false;
                }
                BurningDownTheHouse.enterRoom(rt, door);
                return false;
            }
            return true;
        }

        @Override
        public String label(int f) {
            return (f & 1) != 0 ? "Far Door" : name;
        }
    }

    static final class GhostChair extends Move {
        GhostChair() {
            super("Ghost Chair", 80);
            stamina = 4;
            resourceCost = 10;
            info = "10 Ghosts: a ghost chair on the ground you aim at (8 blocks, never under someone). It settles for 12 ticks, then the first enemy to walk into it trips: rooted 12 ticks, 1.5 dmg (+10 Ghosts). A faint glimmer marks it. Two at most, 20 s each. In the room: DOOR BEHIND THEM - 15 Ghosts, the far door opens about 2 blocks behind the fighter you face (24 blocks, seen through the walls); it forms for 10 ticks, then R steps out of it at their back";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Inside, this slot becomes "Door Behind Them" at 15 Ghosts; outside it places a chair
            // for 10.
            float need = ((State) rt.st()).inside ? 15f : 10f;
            if (rt.resource < need) {
                rt.deny(need == 15f ? "Needs 15 Ghosts" : "Needs 10 Ghosts");
                return false;
            }
            return true;
        }

        @Override
        public String label(int f) {
            return (f & 1) != 0 ? "Door Behind Them" : name;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.inside) {
                // First it tries a fighter in the look direction within 24 (the 30 is passed to
                // findTarget), then the nearest foe within 24.
                class_1309 e = BatchBUtil.findTarget(rt, rt.p.method_33571(), rt.look(), 24, 30);
                if (e == null)
                    e = BurningDownTheHouse.nearestFoe(rt, 24);
                class_243 at = e == null ? null : BurningDownTheHouse.behind(rt, e);
                // Because of short-circuiting, Ghosts are only spent when a spot behind the target
                // was found. The deny message names the first condition that failed: no target, no
                // spot, or payment.
                if (at == null || !rt.spendResource(15f)) {
                    rt.deny(e == null ? "No one to get behind" : at == null ? "No room for a door behind them" : "Needs 15 Ghosts");
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 10);
                    return false;
                }
                BurningDownTheHouse.openBehind(rt, e, at);
                return false;
            }
            // Outside the room, the chair goes on the floor point aimed at within 8. It is refused
            // if any enemy fighter is within 1.2 of a point 0.5 above it.
            class_243 at = BatchBUtil.aimFloor(rt, 8, 4);
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 1.2))
                if (BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e)) {
                    rt.deny("Can't set it under someone");
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                    return false;
                }
            if (!rt.spendResource(10f))
                return false;
            // At MAX_TRAPS the oldest chair is dropped, with its display pieces, before the new
            // one is added.
            if (s.traps.size() >= MAX_TRAPS) {
                Trap old = s.traps.remove(0);
                SceneDressing.remove(old.look);
            }
            // Example with now = 1000: the chair arms at 1012 and expires at 1412 (12 + 400
            // ticks).
            Trap t = new Trap(at, rt.now() + TRAP_ARM, rt.now() + TRAP_ARM + TRAP_LIFE);
            class_3218 level = rt.level();
            class_243 look = rt.flatLook();
            // The yaw comes from atan2 of the flattened look's x and z, which is the same
            // convention part() uses to rotate local pieces.
            BurningDownTheHouse.buildChair(t.look, level, at, Math.atan2(look.field_1352, look.field_1350));
            s.traps.add(t);
            rt.anim(11);
            rt.soundAt(at, class_3417.field_14718, 0.8f, 0.7f);
            level.method_14199(GHOST, at.field_1352, at.field_1351 + 0.4, at.field_1350, 10, 0.3, 0.2, 0.3, 0.01);
            return false;
        }
    }

    static final class GhostCushion extends Move {
        GhostCushion() {
            super("Ghost Cushion", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved, its knockback cancelled, and you bounce up to 2 blocks back from it (never off a ledge). Whiff = 14 recovery";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // denyInside returns true when it denied the move, hence the negation.
            return !BurningDownTheHouse.denyInside(rt);
        }

        @Override
        public boolean hudUsable(int f) {
            // The cushion is shown as unusable while bit 1 (inside the room) is set.
            return (f & 1) == 0;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15226, 1f, 1f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t 11, if no hit was absorbed (onIncoming sets d.flag), a whiff costs 14 recovery.
            if (t == 11 && !d.flag)
                rt.recover(14);
            // Without an absorbed hit the move runs through t 10; with one it stays active until t
            // 13, covering the scheduled bounce.
            return t <= 10 || d.flag && t < 13;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    static final class RunForTheDoor extends Move {
        RunForTheDoor() {
            super("Run for the Door", 70);
            stamina = 10;
            info = "A ghost door within 10: dash up to 6 blocks toward it. Otherwise a 5-block dash the way you're moving";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            return !BurningDownTheHouse.denyInside(rt);
        }

        @Override
        public boolean hudUsable(int f) {
            return (f & 1) == 0;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // A door within 10 is used only if it is more than 1.2 away; closer than that, the
            // move falls through to the plain dash.
            Door d = BurningDownTheHouse.nearestDoor(s, rt.p.method_19538(), 10);
            class_243 dir;
            double speed;
            if (d != null && d.at.method_1022(rt.p.method_19538()) > 1.2) {
                class_243 to = d.at.method_1020(rt.p.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                // The direction is the flattened vector to the door, or the look if the user is
                // almost on top of it horizontally.
                dir = flat.method_1027() > 0.01 ? flat.method_1029() : rt.flatLook();
                // The speed grows with distance and is capped: a door 4 blocks away gives 0.3 +
                // 0.56 = 0.86, and from about 6.07 blocks on the cap of 1.15 applies.
                speed = Math.min(1.15, 0.3 + flat.method_1033() * 0.14);
            } else {
                // The plain dash follows the horizontal part of the current movement input, or the
                // look if there is none, at a fixed speed of 1.0.
                class_243 v = rt.moveVec == null ? class_243.field_1353
                        : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
                dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
                speed = 1.0;
            }
            // Each dash also gets 0.25 upward velocity.
            rt.velocity(new class_243(dir.field_1352 * speed, 0.25, dir.field_1350 * speed));
            rt.anim(20);
            rt.sound(class_3417.field_14778, 1f, 1.4f);
            return false;
        }
    }

    static final class PureOxygen extends Move {
        PureOxygen() {
            super("Pure Oxygen", 900);
            stamina = 10;
            resourceCost = 60;
            info = "60 Ghosts. The ghost room rises around the ground you aim at (12 blocks): a 7 x 7 room with one open door in the far wall, for 12 ticks (OXYGEN ROOM - get out now), then it seals and a borrowed weather disc fills it with pure oxygen for 5 s: enemies locked inside take a breath of it every half second, 0.4 then 0.1 more each time (1.2 at most; 8.4 if they stay all 5 s), and move 20% slower. The walls hold them in; the only ways out are the door or a Resolve Burst. A hit in the telegraph stops it, nothing spent";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // canStart only checks that 60 Ghosts are there; they are actually spent at the end of
            // the telegraph in tick.
            if (BurningDownTheHouse.denyInside(rt))
                return false;
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Ghosts");
                return false;
            }
            return true;
        }

        @Override
        public boolean hudUsable(int f) {
            return (f & 1) == 0;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.point = BatchBUtil.aimFloor(rt, 12, 5);
            State s = (State) rt.st();
            // Any previous oxygen room is torn down before this one's fields are written.
            BurningDownTheHouse.endOxygen(rt);
            s.oxy = d.point;
            // With now = 500, the room seals at 512 and ends at 612: 12 telegraph ticks, then 100
            // ticks of gas.
            s.oxyStart = rt.now() + OXY_TELL;
            s.oxyUntil = s.oxyStart + OXY_LIFE;
            class_3218 level = rt.level();
            class_243 c = d.point;
            // The door axis is the horizontal vector from the user to the centre, snapped to its
            // dominant axis. Example: (3, 0, -5) has |x| < |z|, so it becomes (0, 0, -1), and the
            // open door faces away from the user. Equal magnitudes pick the z axis.
            class_243 away = c.method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
            if (away.method_1027() < 1e-4)
                away = rt.flatLook();
            away = Math.abs(away.field_1352) > Math.abs(away.field_1350) ? new class_243(Math.signum(away.field_1352), 0, 0)
                    : new class_243(0, 0, away.field_1350 < 0 ? -1 : 1);
            s.oxyDoor = away;
            // Burst immunity from a previous room must not carry over, so oxyFree starts empty.
            s.oxyFree.clear();
            // The room is built with the same atan2(x, z) yaw convention, so local +z lands on the
            // door axis and local x on the right vector used by oxygenTick.
            BurningDownTheHouse.buildRoom(s.oxyWalls, level, c, Math.atan2(away.field_1352, away.field_1350));
            Tags.show(rt.p, BurningDownTheHouse.K_OXY, "OXYGEN ROOM", -986896, OXY_TELL + OXY_LIFE);
            // Enemies within 5 of the centre at cast time get a warning tag lasting just the
            // telegraph.
            for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), 5.0))
                if (!BatchBUtil.teammate(rt.p, e) && BatchBUtil.fighter(e))
                    Tags.show(e, BurningDownTheHouse.K_OXY, "OXYGEN ROOM - GET OUT", -986896, OXY_TELL);
            rt.anim(7);
            rt.windup(OXY_TELL);
            rt.soundAt(c, class_3417.field_14703, 1.4f, 0.6f);
            rt.sound(class_3417.field_14541, 1.2f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == OXY_TELL) {
                // The 60 Ghosts are taken only when the room seals. If they cannot be paid, the
                // walls come down and the move ends without d.fired being set.
                if (!rt.spendResource(ULT_COST)) {
                    BurningDownTheHouse.endOxygen(rt);
                    return false;
                }
                d.fired = true;
                rt.soundAt(d.point, class_3417.field_47192, 1.6f, 0.5f);
            }
            // The action lasts two ticks past sealing; the room itself runs on in oxygenTick until
            // oxyUntil.
            return t < OXY_TELL + 2;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) { // broken in the telegraph / couldn't pay: nothing spent, nothing opens
                BurningDownTheHouse.endOxygen(rt);
                // A 200-tick short cooldown follows every unfired room, whether it was cut short
                // by a hit or by failed payment.
                BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 200);
            }
        }
    }

    static final float DOOR_COST = 10f, ENTER_COST = 20f, TRAP_COST = 10f, ULT_COST = 60f;
    static final float THROW_COST = 4f, BEHIND_COST = 15f;
    static final int BEHIND_TELL = 10, THROW_GAP = 12;
    // cushion: bounce distance
    static final double CUSHION_BOUNCE = 2.0;
    /**
     * At one Ghost per tick and 20 ticks per second, this is the 20 Ghosts per second of the move
     * text. roomTick also divides the bar by it to show the seconds left.
     */
    static final float DRAIN = 1f; // per tick inside
    /**
     * DOOR_LIFE is 600 ticks, which is 30 seconds at 20 ticks per second.
     */
    static final int MAX_DOORS = 2, DOOR_LIFE = 20 * 30, DOOR_HP = 2;
    /**
     * ALLY_LOCKOUT is 160 ticks (8 seconds) between an ally's trips through the doors.
     */
    static final int ENTER_TELL = 6, EXIT_TELL = 4, ALLY_LOCKOUT = 160;
    static final int PIANO_TELL = 14;
    static final int TRAP_ARM = 12, TRAP_LIFE = 20 * 20, MAX_TRAPS = 2;
    static final int OXY_TELL = 12, OXY_LIFE = 100;
    /**
     * OXY_HALF is the half-width of the 7 x 7 room, and OXY_H both the room height in buildRoom
     * and the vertical tolerance in oxygenTick.
     */
    static final double OXY_R = 4.0, OXY_HALF = 3.5, OXY_H = 3.0;

    /**
     * GHOST and GHOST_SMALL differ only in tint and size; EMBER marks a struck door.
     */
    static final class_2390 GHOST = new class_2390(new Vector3f(0.78f, 0.86f, 1.0f), 0.9f);
    static final class_2390 GHOST_SMALL = new class_2390(new Vector3f(0.82f, 0.9f, 1.0f), 0.5f);
    static final class_2390 EMBER = new class_2390(new Vector3f(1.0f, 0.5f, 0.2f), 0.8f);

    /**
     * Keys for the text tags, so a later show or clear with the same key addresses the same tag.
     */
    static final String K_DOOR = "bd_door", K_IN = "bd_in", K_OUT = "bd_out", K_TRIP = "bd_trip";
    static final String K_PIANO = "bd_piano", K_OXY = "bd_oxy";
    /**
     * One fixed id for the oxygen slow, so unslow can remove exactly the slow that slow added.
     */
    static final class_2960 OXY_SLOW = BatchBUtil.id("burning_down_the_house_oxygen");

    /**
     * Weak keys mean an entity dropped elsewhere does not stay in the set; membership is what the
     * damage listener checks.
     */
    static final Set<class_1309> HIDDEN = Collections.newSetFromMap(new WeakHashMap<>());

    static {
        // someone in the ghost room takes no damage from other attackers, except damage that bypasses invulnerability
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !HIDDEN.contains(entity)
                || source.method_5529() == null || source.method_5529() == entity
                || source.method_48789(class_8103.field_42242));
    }

    /**
     * Sets the kit's descriptive fields and binds each move to its slot. The info and help strings
     * are the player-facing text, so changes to costs or timings in the code do not update them.
     */
    public BurningDownTheHouse() {
        super("burning_down_the_house", "Burning Down the House");
        rig = RigFamily.OBJECT;
        modelScale = 0.7f;
        palette = new int[] { 7227955, 13227756, 15918792, 11065599 };
        resourceName = "Ghosts";
        resourceColor = -4667152;
        resourceHow = "Ghosts come from playing the room: +3 for each ghost baseball and +5 for each piano that lands, +10 when someone trips on a ghost chair. A door costs 10, stepping into the room 20 (then 20 a second inside), a chair 10, the oxygen room 60.";
        role = "Trickster / ghost-room hide-and-seek";
        canonStats = "EEEAEE";
        user = "Emporio Alnino";
        part = 6;
        plan = "Set a ghost door and step into the room behind it: from inside you see everyone through the walls, throw baseballs out of the door, and open the far door right behind someone to step out and ambush them - then lock them in the room with pure oxygen.";
        set(Slot.JAB, new GhostBaseball());
        set(Slot.HEAVY, new GhostPiano());
        set(Slot.SIGNATURE, new GhostDoor());
        set(Slot.SPECIAL_1, new StepInside());
        set(Slot.SPECIAL_2, new GhostChair());
        set(Slot.DEFENSIVE, new GhostCushion());
        set(Slot.MOBILITY, new RunForTheDoor());
        set(Slot.ULTIMATE, new PureOxygen());
    }

    @Override
    public Object newState() {
        return new State();
    }

    // ---------------- doors ----------------
    static Door nearestDoor(State s, class_243 at, double max) {
        Door best = null;
        double bd = max;
        for (Door d : s.doors) {
            double dist = d.at.method_1022(at);
            if (dist < bd) {
                bd = dist;
                best = d;
            }
        }
        return best;
    }

    /**
     * Returns the first door other than d. With only one door it returns d itself, which callers
     * compare against s.in to detect that there is no far door. With d null, any first door
     * qualifies.
     */
    static Door otherDoor(State s, Door d) {
        for (Door o : s.doors)
            if (o != d)
                return o;
        return d;
    }

    static void buildDoor(StandRuntime rt, Door d) {
        class_3218 level = rt.level();
        // The yaw is derived from facing in degrees, and the pieces are rotated by its negative.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.facing.field_1352, d.facing.field_1350));
        // side is perpendicular to facing in the horizontal plane. corner starts half a block
        // along -side, so the 1-block-wide frame is centred on d.at.
        class_243 side = new class_243(d.facing.field_1350, 0, -d.facing.field_1352); // across the doorway
        class_243 corner = d.at.method_1020(side.method_1021(0.5));
        var wood = class_2246.field_10075.method_9564();
        var frame = class_2246.field_10148.method_9564();
        BatchBUtil.add(d.look, BatchBUtil.piece(level, wood, corner.method_1019(side.method_1021(0.08)),
                0.84f, 1.9f, 0.08f, -yaw)); // door panel
        BatchBUtil.add(d.look, BatchBUtil.piece(level, frame, corner, 0.08f, 2.05f, 0.12f, -yaw));
        BatchBUtil.add(d.look, BatchBUtil.piece(level, frame, corner.method_1019(side.method_1021(0.92)), 0.08f, 2.05f, 0.12f, -yaw));
        BatchBUtil.add(d.look, BatchBUtil.piece(level, frame, corner.method_1031(0, 1.95, 0), 1.0f, 0.1f, 0.12f, -yaw));
        BatchBUtil.add(d.look, BatchBUtil.piece(level, class_2246.field_10205.method_9564(),
                corner.method_1019(side.method_1021(0.72)).method_1031(0, 0.95, -0.02), 0.07f, 0.07f, 0.14f, -yaw)); // knob
        // The hurtbox callback captures this door and rt, so strikes are credited to the right
        // door after the box is rebuilt. The kit tick rebuilds it the same way when it is removed.
        d.box = BatchBUtil.hurtbox(rt, d.at, 1.0f, (by, f) -> doorStruck(rt, d, by, f));
    }

    /**
     * Removes the door's visuals, tag and hurtbox and drops it from the list, but does not take
     * the user out of the room. Callers that may remove the current door exit first, and otherwise
     * roomTick notices the missing door and exits quietly.
     */
    static void removeDoor(StandRuntime rt, Door d) {
        State s = (State) rt.st();
        SceneDressing.remove(d.look);
        d.look.clear();
        if (d.box != null) {
            Tags.clear(d.box, K_DOOR);
            BatchBUtil.remove(d.box);
        }
        s.doors.remove(d);
    }

    static void doorStruck(StandRuntime rt, Door d, class_1309 by, int flags) {
        State s = (State) rt.st();
        int now = rt.now();
        // Strikes are ignored for a door already removed, for teammates, and within 6 ticks of the
        // last counted strike, so one swing landing on several ticks counts once.
        if (!s.doors.contains(d) || BatchBUtil.teammate(rt.p, by) || now - d.lastHit < 6)
            return;
        d.lastHit = now;
        // With hp 2, an ordinary blow leaves 1 and shows "1/2"; a second blow 6 or more ticks
        // later reaches 0 and burns the door. A flag-4 blow takes both points at once.
        d.hp -= ((flags & 4) != 0 ? 2 : 1); // fire burns a door at once
        rt.level().method_14199(EMBER, d.at.field_1352, d.at.field_1351 + 1, d.at.field_1350, 10, 0.3, 0.6, 0.3, 0.05);
        rt.soundAt(d.at, class_3417.field_15215, 1.2f, 0.8f);
        if (d.hp > 0) {
            if (d.box != null)
                Tags.show(d.box, K_DOOR, "DOOR SMOULDERING " + (DOOR_HP - d.hp) + "/" + DOOR_HP, -14006, 24);
            return;
        }
        burnDoor(rt, d);
    }

    static void burnDoor(StandRuntime rt, Door d) {
        State s = (State) rt.st();
        int now = rt.now();
        rt.level().method_14199(class_2398.field_11240, d.at.field_1352, d.at.field_1351 + 1, d.at.field_1350, 30, 0.3,
                0.8, 0.3, 0.05);
        rt.level().method_14199(class_2398.field_11237, d.at.field_1352, d.at.field_1351 + 1, d.at.field_1350, 12, 0.3,
                0.8, 0.3, 0.02);
        rt.soundAt(d.at, class_3417.field_15102, 1.2f, 0.7f);
        // The exit is done before removeDoor so that exitRoom can still use this door's position
        // to place the user in front of it.
        boolean wasIn = s.inside && s.in == d;
        if (wasIn) {
            exitRoom(rt, d, true);
            // Being burned out adds a 20-tick stun, and the Step Inside slot gets at least 100
            // ticks of cooldown.
            Status.of(rt.p).stun(now, 20);
            Tags.show(rt.p, K_OUT, "DOOR BURNED - THROWN OUT", -42406, 30);
            BatchBUtil.atLeast(rt, Slot.SPECIAL_1, 100);
        }
        removeDoor(rt, d);
    }

    // ---------------- inside the room ----------------
    static void enterRoom(StandRuntime rt, Door d) {
        State s = (State) rt.st();
        int now = rt.now();
        s.inside = true;
        s.in = d;
        // The time is stamped on the SIGNATURE slot's effect entry; nothing else in this code
        // reads it.
        rt.slotEffectAt[Slot.SIGNATURE.ordinal()] = rt.now();
        s.insideSince = now;
        s.exitAt = -1;
        HIDDEN.add(rt.p);
        BatchBUtil.teleport(rt.p, d.at);
        rt.status().kitRoot = true;
        // Only 2 ticks of invulnerability are granted here; roomTick renews them each tick while
        // inside.
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 2);
        // The effect lasts 30 ticks and roomTick reapplies it every 10 ticks, so it never runs out
        // during a stay.
        rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
        rt.soundAt(d.at, class_3417.field_14541, 1f, 0.7f);
        rt.level().method_14199(GHOST, d.at.field_1352, d.at.field_1351 + 1.0, d.at.field_1350, 16, 0.3, 0.6, 0.3, 0.02);
        // Cue 74 is sent on entry; exitRoom and onRemove send 75.
        Net.cue(rt.p, 74, 0, 0, 0, rt.p.method_5628());
        if (d.box != null)
            Tags.show(d.box, K_DOOR, "STEPPED INTO THE GHOST ROOM", -8599297, 24);
        Tags.showTo(rt.p, rt.p, K_IN, "IN THE GHOST ROOM", -8599297, 20);
        // Enemies are revealed at once instead of waiting for roomTick's next 10-tick pass.
        ghostSight(rt);
    }

    /** Reveals every non-allied fighter within 32 blocks to the player inside the room. */
    static void ghostSight(StandRuntime rt) {
        List<class_1309> seen = new ArrayList<>();
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 32)) {
            if (e == rt.p || !BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e))
                continue;
            seen.add(e);
        }
        // The reveal lasts 15 ticks and roomTick repeats it every 10, so the view does not flicker
        // out between refreshes.
        Net.reveal(rt.p, seen, 15);
    }

    static void askExit(StandRuntime rt, boolean far) {
        State s = (State) rt.st();
        // Only one exit can be pending; repeated presses after the first are ignored until
        // exitRoom resets exitAt to -1.
        if (!s.inside || s.exitAt >= 0)
            return;
        Door d = far ? otherDoor(s, s.in) : s.in;
        // The exit waits at least EXIT_TELL (4) ticks and never before the door is ready. Example:
        // a door opened behind someone at tick 200 is ready at 210, so asking at 203 gives exitAt
        // = max(207, 210) = 210.
        s.exitAt = Math.max(rt.now() + EXIT_TELL, d != null ? d.readyAt : 0);
        s.exitFar = far;
        if (d != null) { // the exit door creaks first
            rt.soundAt(d.at, class_3417.field_14664, 0.6f, 1.4f);
            rt.level().method_14199(GHOST, d.at.field_1352, d.at.field_1351 + 1, d.at.field_1350, 8, 0.2, 0.5, 0.2, 0.02);
        }
    }

    static void exitRoom(StandRuntime rt, Door d, boolean loud) {
        State s = (State) rt.st();
        // Calling this when not inside does nothing, so several exit hooks firing in one tick
        // cannot run it twice.
        if (!s.inside)
            return;
        int now = rt.now();
        s.inside = false;
        s.in = null;
        s.exitAt = -1;
        HIDDEN.remove(rt.p);
        rt.status().kitRoot = false;
        rt.p.method_6016(class_1294.field_5905);
        // The overlay tag is cleared and cue 75 is sent only when method_14239 on the player is
        // false.
        if (!rt.p.method_14239()) {
            Tags.showTo(rt.p, rt.p, K_IN, "", 0, 0);
            Net.cue(rt.p, 75, 0, 0, 0, rt.p.method_5628());
        }
        // The user is moved only when alive and in this kit's level. They go to a standing spot
        // 0.9 in front of the door, or failing that at the door; if neither is found they stay
        // where they are.
        if (d != null && rt.p.method_5805() && rt.p.method_37908() == rt.level()) {
            class_243 out = BatchBUtil.standAt(rt.level(),
                    d.at.method_1019(d.facing.method_1021(0.9)).method_1031(0, 0.2, 0));
            if (out == null)
                out = BatchBUtil.standAt(rt.level(), d.at.method_1031(0, 0.2, 0));
            if (out != null)
                BatchBUtil.teleport(rt.p, out);
            if (loud) {
                class_243 p = rt.p.method_19538();
                rt.soundAt(p, class_3417.field_14664, 1.2f, 0.7f);
                rt.level().method_14199(GHOST, p.field_1352, p.field_1351 + 1.0, p.field_1350, 20, 0.3, 0.6, 0.3, 0.03);
                Tags.show(rt.p, K_OUT, "OUT OF THE GHOST ROOM", -8599297, 24);
            }
        }
        // Every exit grants 3 ticks of invulnerability and opens the 30-tick SURPRISE window with
        // it reset to unused.
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 3);
        s.surpriseUntil = now + 30;
        s.surpriseUsed = false;
        // atLeast keeps any longer cooldown, so burnDoor's 100 or roomTick's 120 are not shortened
        // by this 60.
        BatchBUtil.atLeast(rt, Slot.SPECIAL_1, 60);
    }

    // ---------------- tick ----------------
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // standing doors: glimmer, the arming glitter, hurtbox upkeep.
        for (Door d : new ArrayList<>(s.doors)) {
            // A door ends at its expiry tick or when the user is more than 64 away. If the user is
            // inside it, they are taken out first so the exit can use its position.
            if (now >= d.until || d.at.method_1022(rt.p.method_19538()) > 64) {
                if (s.inside && s.in == d)
                    exitRoom(rt, d, true);
                removeDoor(rt, d);
                continue;
            }
            if (now % 6 == 0)
                level.method_14199(class_2398.field_23114, d.at.field_1352, d.at.field_1351 + 0.9, d.at.field_1350, 1,
                        0.3, 0.6, 0.3, 0);
            // Before readyAt (only set for doors opened behind someone), the door shows a thicker
            // particle cloud on even ticks.
            if (now < d.readyAt && now % 2 == 0)
                level.method_14199(GHOST, d.at.field_1352, d.at.field_1351 + 1.0, d.at.field_1350, 6, 0.3, 0.7, 0.3, 0.01);
            // A hurtbox that has been removed from the world is rebuilt at the same spot with the
            // same strike handler. The door's hp carries over.
            if (d.box != null && d.box.method_31481())
                d.box = BatchBUtil.hurtbox(rt, d.at, 1.0f, (by, f) -> doorStruck(rt, d, by, f));
        }

        // roomTick runs after door upkeep, so a door expired this tick has already been handled
        // before the room stay is checked.
        roomTick(rt, s, now);
        allyTick(rt, s, now, level);
        pianoTick(rt, s, now, level);
        trapTick(rt, s, now, level);
        oxygenTick(rt, s, now, level);
    }

    static void roomTick(StandRuntime rt, State s, int now) {
        if (!s.inside)
            return;
        // The stay ends quietly if the current door is gone or the user has died, passing s.in so
        // exitRoom can still place the user at it.
        if (s.in == null || !s.doors.contains(s.in) || !rt.p.method_5805()) {
            exitRoom(rt, s.in, false);
            return;
        }
        // The bar is drained before the exit checks, so a stay that empties the bar on this tick
        // is ended by the check at the bottom.
        rt.resource = Math.max(0f, rt.resource - DRAIN);
        rt.status().kitRoot = true;
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 2);
        rt.p.field_6017 = 0;
        if (now % 10 == 0) {
            rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
            // left is the number of ticks the bar lasts at DRAIN per tick. For example, 35 Ghosts
            // gives 35 ticks, shown in whole seconds.
            int left = (int) (rt.resource / DRAIN);
            Tags.showTo(rt.p, rt.p, K_IN, "IN THE GHOST ROOM " + BatchBUtil.wholeSecs(left) + "s", -8599297, 15);
            ghostSight(rt);
        }
        // keep the body pinned at the door
        if (rt.p.method_19538().method_1025(s.in.at) > 0.09)
            BatchBUtil.teleport(rt.p, s.in.at);
        // A pending exit leaves through the far door when exitFar is set, or through the current
        // door otherwise. With one door, otherDoor returns the current door, so both lead to the
        // same place.
        if (s.exitAt >= 0 && now >= s.exitAt) {
            exitRoom(rt, s.exitFar ? otherDoor(s, s.in) : s.in, true);
            return;
        }
        // Running dry forces a loud exit and a 120-tick minimum cooldown on Step Inside.
        if (rt.resource <= 0f) {
            exitRoom(rt, s.in, true);
            Tags.show(rt.p, K_OUT, "THE ROOM LET YOU GO", -14006, 24);
            BatchBUtil.atLeast(rt, Slot.SPECIAL_1, 120);
        }
    }

    // ---------------- ally hide and seek ----------------
    static void allyTick(StandRuntime rt, State s, int now, class_3218 level) {
        // Expired lockouts are dropped first, so an ally becomes eligible on the tick their
        // lockout ends.
        s.allyLockout.entrySet().removeIf(en -> now >= en.getValue());
        // Door travel needs two doors; with fewer, any partial crouch counts are discarded.
        if (s.doors.size() < 2) {
            s.allyCrouch.clear();
            return;
        }
        for (class_1657 o : level.method_18456()) {
            // Non-teammates and locked-out allies never build a count.
            if (!BatchBUtil.teammate(rt.p, o) || s.allyLockout.containsKey(o)) {
                s.allyCrouch.remove(o);
                continue;
            }
            Door d = nearestDoor(s, o.method_19538(), 1.6);
            // The count needs the ally within 1.6 of a door and crouching on every tick. Any break
            // removes it, so progress does not carry over.
            if (d == null || !o.method_5715()) {
                s.allyCrouch.remove(o);
                continue;
            }
            // merge starts at 1 and adds 1 per tick. The tag shows on the first tick and travel
            // happens at 10, which is half a second.
            int c = s.allyCrouch.merge(o, 1, Integer::sum);
            if (c == 1)
                Tags.show(o, K_IN, "THROUGH THE GHOST ROOM...", -8599297, 12);
            if (c >= 10) {
                s.allyCrouch.remove(o);
                Door far = otherDoor(s, d);
                // The ally comes out 0.9 in front of the other door. If no standing spot is found
                // there, they are not moved, but the lockout below still applies.
                class_243 out = BatchBUtil.standAt(level, far.at.method_1019(far.facing.method_1021(0.9)).method_1031(0, 0.2, 0));
                if (out != null) {
                    BatchBUtil.teleport(o, out);
                    rt.soundAt(out, class_3417.field_14664, 1f, 0.8f);
                    level.method_14199(GHOST, out.field_1352, out.field_1351 + 1.0, out.field_1350, 16, 0.3, 0.6, 0.3, 0.02);
                    Status.of(o).iframeUntil = Math.max(Status.of(o).iframeUntil, now + 4);
                }
                // Each attempt that reaches 10 ticks locks the ally out for 160 ticks.
                s.allyLockout.put(o, now + ALLY_LOCKOUT);
            }
        }
    }

    // ---------------- the piano ----------------
    static void pianoTick(StandRuntime rt, State s, int now, class_3218 level) {
        if (s.piano == null)
            return;
        class_243 c = s.piano;
        int left = s.pianoAt - now;
        if (left > 0) {
            // f goes from 0 toward 1 as landing nears, and the height eases in quadratically. With
            // 7 ticks left, f = 0.5 and the body sits 7 - 1.625 = 5.375 above the ground; with 1
            // tick left, about 1.4 above.
            float f = 1f - left / (float) PIANO_TELL;
            double y = c.field_1351 + 7.0 - 6.5 * f * f;
            for (class_8113 d : s.pianoLook)
                BatchBUtil.move(d, new class_243(d.method_23317(), y + (d == s.pianoLook.get(0) ? 0 : 0.7), d.method_23321()));
            // Every other tick, 12 particles form a ring of radius 1.6 at 30-degree steps, the
            // same radius as the damage check.
            if (now % 2 == 0)
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6;
                    level.method_14199(GHOST_SMALL, c.field_1352 + Math.cos(a) * 1.6, c.field_1351 + 0.1,
                            c.field_1350 + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
                }
            return;
        }
        // The hit test is a 2.2 sphere around 0.8 above the landing point, cut down to a vertical
        // cylinder of horizontal radius 1.6.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), 2.2)) {
            if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e))
                continue;
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            if (dx * dx + dz * dz > 1.6 * 1.6)
                continue;
            // The hit comes from 3 above the landing point, and +5 Ghosts is paid only for a
            // landed hit while the user is outside the room.
            Hit h = Hit.of(rt.p, e, 4.0f).slot(Slot.HEAVY).stun(14).flags(2048);
            h.origin = c.method_1031(0, 3, 0);
            if (Combat.hit(h) && !s.inside)
                rt.addResource(5f);
        }
        level.method_14199(class_2398.field_11236, c.field_1352, c.field_1351 + 0.4, c.field_1350, 1, 0, 0, 0, 0);
        level.method_14199(GHOST, c.field_1352, c.field_1351 + 0.5, c.field_1350, 30, 0.8, 0.3, 0.8, 0.05);
        rt.soundAt(c, class_3417.field_14624.comp_349(), 2.0f, 0.5f);
        rt.soundAt(c, class_3417.field_15114.comp_349(), 1.6f, 0.6f);
        rt.soundAt(c, class_3417.field_15215, 1.4f, 0.6f);
        // Clearing the piano here means it lands once: on the next tick piano is null and this
        // method returns at once.
        clearPiano(s);
    }

    static void clearPiano(State s) {
        SceneDressing.remove(s.pianoLook);
        s.pianoLook.clear();
        s.piano = null;
    }

    // ---------------- ghost chairs ----------------
    static void trapTick(StandRuntime rt, State s, int now, class_3218 level) {
        // The loop walks over a copy because chairs are removed inside it.
        for (Trap t : new ArrayList<>(s.traps)) {
            if (now >= t.until) {
                SceneDressing.remove(t.look);
                s.traps.remove(t);
                continue;
            }
            // Chairs can still expire while settling, but they do not glimmer or trigger until
            // armed.
            if (now < t.armedAt)
                continue; // still settling
            if (now % 10 == 0)
                level.method_14199(GHOST_SMALL, t.at.field_1352, t.at.field_1351 + 0.3, t.at.field_1350, 1, 0.2, 0.1, 0.2, 0);
            for (class_1309 e : Hitbox.sphere(level, rt.p, t.at.method_1031(0, 0.5, 0), 1.2)) {
                if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e))
                    continue;
                double dx = e.method_23317() - t.at.field_1352, dz = e.method_23321() - t.at.field_1350;
                // The sphere is narrowed to 0.8 horizontally and 1.2 vertically from the chair's
                // base, so only someone walking over it trips.
                if (dx * dx + dz * dz > 0.8 * 0.8 || Math.abs(e.method_23318() - t.at.field_1351) > 1.2)
                    continue;
                // The trip roots for 12 ticks on top of a 1.5-damage, 6-stun hit. The +10 Ghosts
                // is added whenever the user is outside the room, whatever Combat.hit returns.
                Status.of(e).root(now, 12);
                Hit h = Hit.of(rt.p, e, 1.5f).slot(Slot.SPECIAL_2).stun(6).flags(2048);
                h.origin = t.at;
                Combat.hit(h);
                if (!s.inside)
                    rt.addResource(10f);
                Tags.show(e, K_TRIP, "TRIPPED ON A GHOST CHAIR", -8599297, 20);
                level.method_14199(GHOST, t.at.field_1352, t.at.field_1351 + 0.4, t.at.field_1350, 16, 0.3, 0.3, 0.3, 0.03);
                rt.soundAt(t.at, class_3417.field_14607, 1.4f, 0.8f);
                SceneDressing.remove(t.look);
                s.traps.remove(t);
                // A chair is used up by its first victim; the break stops any second entity in the
                // same sphere from also being handled.
                break;
            }
        }
    }

    static void buildChair(List<class_8113> look, class_3218 level, class_243 at, double yaw) {
        var wood = class_2246.field_9975.method_9564();
        var cushion = class_2246.field_10314.method_9564();
        double w = 0.50, leg = 0.07, seatY = 0.42;
        // The seat is 0.5 square centred on the origin. x0/z0 are the near corner, and x1/z1 place
        // the far legs flush with the far edges; the back is on the +z side.
        double x0 = -w / 2, z0 = -w / 2, x1 = w / 2 - leg, z1 = w / 2 - leg;
        part(look, level, wood, at, yaw, x0, 0, z0, leg, seatY, leg);      // legs
        part(look, level, wood, at, yaw, x1, 0, z0, leg, seatY, leg);
        part(look, level, wood, at, yaw, x0, 0, z1, leg, 1.05, leg);      // back legs taller
        part(look, level, wood, at, yaw, x1, 0, z1, leg, 1.05, leg);
        part(look, level, wood, at, yaw, x0, seatY, z0, w, 0.06, w);  // the seat
        part(look, level, cushion, at, yaw, x0 + 0.03, seatY + 0.06, z0 + 0.02, w - 0.06, 0.05, w - leg - 0.03);
        part(look, level, wood, at, yaw, x0, 0.93, z1, w, 0.12, leg);
        part(look, level, wood, at, yaw, x0, 0.68, z1 + 0.01, w, 0.05, leg - 0.02); // 2 backrails
        part(look, level, wood, at, yaw, -0.11, seatY + 0.06, z1 + 0.015, 0.05, 0.45, leg - 0.03);
        part(look, level, wood, at, yaw, 0.06, seatY + 0.06, z1 + 0.015, 0.05, 0.45, leg - 0.03);
    }

    /** A local-space slab rotated by `yaw` into the chair/room frame. */
    static void part(List<class_8113> into, class_3218 level, class_2680 st,
            class_243 origin, double yaw, double lx, double ly, double lz, double sx, double sy, double sz) {
        double c = Math.cos(yaw), sn = Math.sin(yaw);
        // Local x and z are rotated by yaw about the origin. At yaw 0 they are unchanged; at yaw
        // π/2 (cos 0, sin 1), a local offset (lx, lz) lands at world (+lz, -lx).
        class_243 corner = origin.method_1031(lx * c + lz * sn, ly, -lx * sn + lz * c);
        BatchBUtil.add(into, BatchBUtil.piece(level, st, corner, (float) sx, (float) sy, (float) sz, (float) Math.toDegrees(yaw)));
    }

    // ---------------- pure oxygen: the room ----------------
    /** The room: a 7 x 7 x 3 glass cage with corner posts, a top rim, one open doorway in the
     *  door wall and some furnishings, built from display blocks. */
    static void buildRoom(List<class_8113> look, class_3218 level, class_243 c, double doorYaw) {
        var glass = class_2246.field_10087.method_9564();
        var trim = class_2246.field_10075.method_9564();
        var frame = class_2246.field_10148.method_9564();
        var black = class_2246.field_10458.method_9564();
        // h is the half side (3.5), H the height (3), t the wall thickness, and p the post size.
        // door is the half-width of the doorway, so the gap spans local x -0.5 to 0.5 on the +z
        // wall, which is the strip oxygenTick treats as "at the door".
        double h = OXY_HALF, H = OXY_H, t = 0.06, p = 0.14;
        double door = 0.5;
        // the floor and a rug on it
        part(look, level, class_2246.field_10148.method_9564(), c, doorYaw, -h, 0.01, -h, 2 * h, 0.03, 2 * h);
        part(look, level, class_2246.field_10314.method_9564(), c, doorYaw, -2.9, 0.04, -3.1, 3.6, 0.02, 3.4);
        part(look, level, glass, c, doorYaw, -h - t, H, -h - t, 2 * h + 2 * t, t, 2 * h + 2 * t); // roof
        part(look, level, glass, c, doorYaw, -h - t, 0, -h - t, 2 * h + 2 * t, H, t); // back
        part(look, level, glass, c, doorYaw, -h - t, 0, -h, t, H, 2 * h);               // west
        part(look, level, glass, c, doorYaw, h, 0, -h, t, H, 2 * h);                    // east
        // the door wall: panes to either side of the doorway + the lintel
        part(look, level, glass, c, doorYaw, -h - t, 0, h, h + t - door, H, t);     // left of the gap
        part(look, level, glass, c, doorYaw, door, 0, h, h + t - door, H, t);       // right of it
        part(look, level, glass, c, doorYaw, -door, 2.1, h, 2 * door, H - 2.1, t); // lintel over the gap
        // The two low bits of i pick the corner: 0 gives (-, -), 1 (+, -), 2 (-, +) and 3 (+, +).
        for (int i = 0; i < 4; i++) { // corner posts
            double px = (i & 1) == 0 ? -h - t : h + t - p, pz = (i & 2) == 0 ? -h - t : h + t - p;
            part(look, level, trim, c, doorYaw, px, 0, pz, p, H, p);
        }
        // Four rim strips run along the top edge just under the roof, two along x and two along z.
        part(look, level, trim, c, doorYaw, -h, H - 0.14, -h, 2 * h, 0.14, 0.1);
        part(look, level, trim, c, doorYaw, -h, H - 0.14, h - 0.1, 2 * h, 0.14, 0.1);
        part(look, level, trim, c, doorYaw, -h, H - 0.14, -h + 0.1, 0.1, 0.14, 2 * h - 0.2);
        part(look, level, trim, c, doorYaw, h - 0.1, H - 0.14, -h + 0.1, 0.1, 0.14, 2 * h - 0.2);
        // the open doorway: jambs, lintel, the door panel swung open, and its knob
        part(look, level, frame, c, doorYaw, -door - 0.1, 0, h - 0.02, 0.1, 2.2, 0.12);   // jamb
        part(look, level, frame, c, doorYaw, door, 0, h - 0.02, 0.1, 2.2, 0.12);     // jamb
        part(look, level, frame, c, doorYaw, -door - 0.1, 2.1, h - 0.02, 2 * door + 0.2, 0.12, 0.12); // lintel
        // The open door panel stands outside the wall line (z beyond h + t) beside the gap, so it
        // does not block the doorway.
        part(look, level, trim, c, doorYaw, door + 0.02, 0, h + t + 0.02, 0.07, 2.05, 0.9); // panel, swung open
        part(look, level, class_2246.field_10205.method_9564(), c, doorYaw, door - 0.03, 0.95, h + 0.75, 0.05, 0.08, 0.08); // knob
        // furnishings
        part(look, level, black, c, doorYaw, -2.7, 0.62, -3.0, 1.6, 0.36, 2.0);
        part(look, level, black, c, doorYaw, -2.6, 0.0, -2.9, 0.1, 0.62, 0.1);
        part(look, level, black, c, doorYaw, -1.3, 0.0, -2.9, 0.1, 0.62, 0.1);
        part(look, level, black, c, doorYaw, -2.0, 0.0, -1.3, 0.1, 0.62, 0.1);
        part(look, level, class_2246.field_10153.method_9564(), c, doorYaw, -2.65, 0.82, -1.0, 1.5, 0.07, 0.28);
        part(look, level, black, c, doorYaw, -2.6, 0.98, -1.2, 1.4, 0.32, 0.04);
        part(look, level, black, c, doorYaw, -1.16, 0.98, -2.95, 0.04, 0.85, 1.6);
        part(look, level, black, c, doorYaw, -2.4, 0.0, -0.55, 0.9, 0.48, 0.36);
        part(look, level, class_2246.field_10161.method_9564(), c, doorYaw, 1.6, 0.7, -2.8, 1.0, 0.06, 1.0);
        part(look, level, class_2246.field_10161.method_9564(), c, doorYaw, 2.03, 0.0, -2.37, 0.14, 0.7, 0.14);
        part(look, level, class_2246.field_10107.method_9564(), c, doorYaw, 1.75, 0.76, -2.65, 0.4, 0.02, 0.4);
        part(look, level, class_2246.field_10227.method_9564(), c, doorYaw, 2.3, 0.76, -2.55, 0.11, 0.2, 0.11);
        part(look, level, class_2246.field_10439.method_9564(), c, doorYaw, 1.85, 0.78, -2.15, 0.28, 0.04, 0.09);
        part(look, level, black, c, doorYaw, h - 0.05, 1.1, -1.2, 0.05, 1.1, 1.5);
        part(look, level, class_2246.field_10542.method_9564(), c, doorYaw, h - 0.07, 1.2, -1.1, 0.03, 0.9, 0.7);
        part(look, level, class_2246.field_10242.method_9564(), c, doorYaw, h - 0.07, 1.2, -0.35, 0.03, 0.45, 0.55);
        part(look, level, class_2246.field_10058.method_9564(), c, doorYaw, h - 0.07, 1.65, -0.35, 0.03, 0.45, 0.55);
        part(look, level, class_2246.field_10504.method_9564(), c, doorYaw, -h, 0.0, 0.2, 0.45, 2.0, 1.4);
        part(look, level, class_2246.field_9975.method_9564(), c, doorYaw, -h, 0.0, 2.0, 0.5, 0.9, 1.0);
    }

    /** Pure oxygen: enemies inside the room are slowed, take a growing breath of damage every
     *  half second (0.4, 0.5 ... 1.2 at most), and are pushed back from the walls unless they
     *  are at the open door or have Resolve Burst since the room sealed. */
    static void oxygenTick(StandRuntime rt, State s, int now, class_3218 level) {
        if (s.oxy == null)
            return;
        class_243 c = s.oxy;
        // The room also ends early if the Stand is no longer active, and endOxygen removes its
        // walls and every enemy's slow and tag.
        if (now >= s.oxyUntil || !rt.standActive()) {
            endOxygen(rt);
            return;
        }
        // fwd points to the door wall and right is fwd rotated a quarter turn, the same local x
        // axis that part() gives buildRoom, so u and v below are room-local coordinates.
        class_243 fwd = s.oxyDoor, right = new class_243(fwd.field_1350, 0, -fwd.field_1352);
        if (now < s.oxyStart) { // the room rising: particles along the four walls
            if (now % 2 == 0)
                for (int i = 0; i < 20; i++) {
                    // Each wall gets 5 particles: along runs from -3.5 up to 3.5 in jittered 1.4
                    // steps. i / 5 picks the wall: 0 is the door wall, 1 the back, 2 and 3 the
                    // sides. Example: i = 7 lands on the back wall with along between -0.7 and
                    // 0.7.
                    double along = -OXY_HALF + (i % 5 + Math.random()) * 1.4;
                    class_243 off = switch (i / 5) {
                        case 0 -> fwd.method_1021(OXY_HALF).method_1019(right.method_1021(along));
                        case 1 -> fwd.method_1021(-OXY_HALF).method_1019(right.method_1021(along));
                        case 2 -> right.method_1021(OXY_HALF).method_1019(fwd.method_1021(along));
                        default -> right.method_1021(-OXY_HALF).method_1019(fwd.method_1021(along));
                    };
                    level.method_14199(GHOST, c.field_1352 + off.field_1352, c.field_1351 + 0.2 + Math.random() * 2.0,
                            c.field_1350 + off.field_1350, 1, 0, 0, 0, 0);
                }
            return;
        }
        if (now % 4 == 0) // the gas hangs in the air
            level.method_14199(class_2398.field_23956, c.field_1352, c.field_1351 + 1.2, c.field_1350, 10, 2.1, 0.7,
                    2.1, 0);
        List<class_1309> seen = new ArrayList<>();
        // Candidates come from a 6-radius sphere, then must fall inside the square |u|, |v| ≤ 3.5
        // and within 3 vertically of the floor.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), 6.0)) {
            if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e))
                continue;
            class_243 rel = e.method_19538().method_1020(c);
            double u = rel.field_1352 * right.field_1352 + rel.field_1350 * right.field_1350;
            double v = rel.field_1352 * fwd.field_1352 + rel.field_1350 * fwd.field_1350;
            if (Math.abs(u) > OXY_HALF || Math.abs(v) > OXY_HALF || Math.abs(e.method_23318() - c.field_1351) > OXY_H)
                continue;
            seen.add(e);
            // t counts ticks this enemy has been inside. The slow is reapplied every tick under
            // the same id, so it holds for the whole stay.
            int t = s.breathing.merge(e, 1, Integer::sum);
            BatchBUtil.slow(e, OXY_SLOW, -0.2);
            if (t % 10 == 0) { // every half second: 0.4, then 0.5, 0.6 ... 1.2 at most
                // The first breath comes at t 10 for 0.4, then 0.5 at t 20, reaching 1.2 at t 90
                // and staying capped at 1.2 at t 100. Someone inside all 100 ticks takes 0.4 + ...
                // + 1.2 (7.2) plus 1.2 = 8.4.
                float dmg = Math.min(1.2f, 0.3f + 0.1f * (t / 10));
                Hit h = Hit.of(rt.p, e, dmg).slot(Slot.ULTIMATE).flags(2256);
                h.origin = e.method_19538();
                Combat.hit(h);
            }
            // At t % 10 == 1 the 15-tick warning tag is refreshed, and server players also get cue
            // 76, so both are renewed every half second.
            if (t % 10 == 1) {
                Tags.show(e, K_OXY, s.oxyFree.contains(e) ? "PURE OXYGEN - GET OUT" : "LOCKED IN WITH PURE OXYGEN - FIND THE DOOR", -986896, 15);
                if (e instanceof class_3222 sp)
                    Net.cue(sp, 76, 14.0, 0, 0, rt.p.method_5628());
            }
            // a Resolve Burst since the room sealed frees them from the walls
            if (Status.of(e).lastBurstAt >= s.oxyStart)
                s.oxyFree.add(e);
            // Pushing starts 0.6 inside each wall (3.5 - 2.9). Each axis past the edge adds a unit
            // inward term, so a corner gives a diagonal push after normalising.
            double edge = 2.9;
            boolean atDoor = v > 0 && Math.abs(u) < 0.5; // standing at the open door: let them through
            class_243 in = class_243.field_1353;
            if (Math.abs(u) > edge) in = in.method_1019(right.method_1021(-Math.signum(u)));
            // At the door, the push along fwd is skipped but the side push still applies, so
            // someone in the gap can walk out.
            if (Math.abs(v) > edge && !atDoor) in = in.method_1019(fwd.method_1021(-Math.signum(v)));
            if (!s.oxyFree.contains(e) && in.method_1027() > 0) {
                in = in.method_1029();
                // push back inward only when there is safe ground to push onto
                if (BatchBUtil.safeDistance(level, e.method_19538(), in, 1.0) >= 0.5) {
                    class_243 dv = e.method_18798();
                    // outward is the speed heading away from the inward direction. That speed is
                    // cancelled and 0.25 inward is added on top. Example: in = (1, 0, 0), vx =
                    // -0.3 gives outward 0.3 and a new vx of -0.3 + 0.55 = 0.25.
                    double outward = Math.max(0, -(dv.field_1352 * in.field_1352 + dv.field_1350 * in.field_1350));
                    e.method_18800(dv.field_1352 + in.field_1352 * (0.25 + outward), dv.field_1351,
                            dv.field_1350 + in.field_1350 * (0.25 + outward));
                    e.field_6037 = true;
                }
                // For enemies still held by the walls, this overrides the tag set above with the
                // locked-in text on the same tick.
                if (t % 10 == 1) Tags.show(e, K_OXY, "LOCKED IN THE GHOST ROOM - OUT THROUGH THE DOOR", -986896, 15);
            }
        }
        // left the room: drop the slow and the tag
        for (class_1309 e : new ArrayList<>(s.breathing.keySet()))
            if (!seen.contains(e)) {
                // An enemy absent this tick loses the slow and the tag, and their breath counter
                // restarts if they come back in.
                s.breathing.remove(e);
                BatchBUtil.unslow(e, OXY_SLOW);
                if (!e.method_31481()) Tags.clear(e, K_OXY);
            }
    }

    /**
     * Can be called with no room active; every step then acts on empty collections. oxyStart and
     * oxyUntil are left as they are, since a null oxy already stops oxygenTick.
     */
    static void endOxygen(StandRuntime rt) {
        State s = (State) rt.st();
        for (class_1309 e : s.breathing.keySet()) {
            BatchBUtil.unslow(e, OXY_SLOW);
            if (!e.method_31481()) Tags.clear(e, K_OXY);
        }
        s.breathing.clear();
        SceneDressing.remove(s.oxyWalls);
        s.oxyWalls.clear();
        s.oxy = null;
        s.oxyDoor = null;
        s.oxyFree.clear();
        if (!rt.p.method_14239())
            Tags.clear(rt.p, K_OXY);
    }

    // ---------------- intervention points ----------------
    /** Smoke on the ultimate slot steps you out of the room first. */
    @Override
    public void smokePrepare(StandRuntime rt, Slot via) {
        State s = (State) rt.st();
        if (via == Slot.ULTIMATE && s != null && s.inside)
            exitRoom(rt, s.in, false);
    }

    @Override
    public boolean hiddenByAbility(StandRuntime rt) {
        // Being hidden by the ability is exactly the inside flag; doors or a pending exit alone do
        // not count.
        return ((State) rt.st()).inside;
    }

    @Override
    public int variant(StandRuntime rt) {
        // Variant 8 is reported while inside and 0 otherwise.
        return ((State) rt.st()).inside ? 8 : 0;
    }

    /**
     * Bit 1 means inside the room and bit 2 means at least one door stands. The move labels and
     * hudUsable methods read bit 1.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.inside)
            f |= 1;
        if (!s.doors.isEmpty())
            f |= 2;
        return f;
    }

    /** THE CUSHION: a landed hit inside the guard window is halved, its knockback cancelled,
     *  and you bounce back from it. Inside the room nothing reaches you. */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Inside the room the method returns true immediately, before any guard logic, the
        // opposite of the value the landed-hit path returns below.
        if (s.inside)
            return true;
        // The guard only acts while the running action is the cushion and its window is still
        // open.
        if (!(rt.action instanceof GhostCushion) || now >= s.guardUntil)
            return false;
        // Hits carrying flag 32, 64 or 4096 pass through at full strength and do not use up the
        // guard.
        if (hit.has(32) || hit.has(64) || hit.has(4096))
            return false;
        // Setting the flag tells the cushion's tick a hit was absorbed, so it skips the whiff
        // recovery and runs to t 12.
        s.guardUntil = 0; // one hit per guard
        ActionData.of(rt).flag = true;
        hit.damage *= 0.5f;
        hit.push = 0;
        // Without a hit origin, the origin is taken as one block ahead of the user, so "away"
        // points backward.
        class_243 from = hit.origin != null ? hit.origin : rt.p.method_19538().method_1019(rt.flatLook());
        class_243 away = rt.p.method_19538().method_1020(from);
        // up to 2 blocks back (fewer near a ledge - never off one)
        double back = BatchBUtil.safePush(rt.p, away, CUSHION_BOUNCE);
        // The bounce velocity is set one tick later. Its horizontal speed scales with the distance
        // the ledge check allowed: back 2 gives 0.5, and back 0 gives a purely vertical 0.3 hop.
        rt.schedule(1, () -> {
            class_243 d = new class_243(away.field_1352, 0, away.field_1350);
            if (d.method_1027() < 1e-4)
                d = rt.flatLook().method_1021(-1);
            d = d.method_1029();
            rt.velocity(new class_243(d.field_1352 * 0.25 * back, 0.3, d.field_1350 * 0.25 * back));
        });
        rt.level().method_14199(GHOST, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(), 20, 0.4, 0.5,
                0.4, 0.03);
        rt.sound(class_3417.field_15226, 1.4f, 0.6f);
        return false; // the hit lands at halved damage and no knockback
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // +3 Ghosts for a dealt hit outside the room carrying flag 2 or 1 but neither 64 nor 4096.
        // Hits thrown from inside the room earn nothing.
        if (!s.inside && !hit.has(4096) && !hit.has(64) && (hit.has(2) || hit.has(1)))
            rt.addResource(3f);
        // SURPRISE: the first hit soon after stepping out lands a bonus hit a tick later
        if (now < s.surpriseUntil && !s.surpriseUsed && hit.target != null
                && !hit.has(4096) && !hit.has(64)) {
            // surpriseUsed is set before the bonus is scheduled, so only one bonus per exit is
            // paid, even if the bonus hit itself comes back through this method.
            s.surpriseUsed = true;
            class_1309 t = hit.target;
            rt.schedule(1, () -> {
                // The bonus is skipped if the target died in the intervening tick.
                if (!t.method_5805())
                    return;
                Hit h = Hit.of(rt.p, t, 1.5f).stun(8).flags(2176);
                h.origin = rt.p.method_19538();
                Combat.hit(h);
                Tags.show(t, K_OUT, "SURPRISE!", -8599297, 16);
            });
        }
    }

    // SURPRISE rides only the ball or the piano; any other move cancels it.
    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        State s = (State) rt.st();
        // Starting any move other than the jab or heavy slot during the window zeroes it, so only
        // the ball or the piano can carry the bonus.
        if (rt.now() < s.surpriseUntil && slot != Slot.JAB && slot != Slot.HEAVY)
            s.surpriseUntil = 0;
    }

    /** A vanilla action steps you out of the room. */
    @Override
    public void onVanillaAction(StandRuntime rt) {
        State s = (State) rt.st();
        if (s != null && s.inside)
            exitRoom(rt, s.in, true);
    }

    /** Anything that de-summons the Stand steps you out of the room first. */
    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.inside)
            exitRoom(rt, s.in, true);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null)
            return;
        // The quiet exit runs first, while the doors still exist, so the user is placed at their
        // door before the doors are removed.
        if (s.inside)
            exitRoom(rt, s.in, false);
        // These three are reset again even after exitRoom, so they are cleared also when the user
        // was not inside.
        HIDDEN.remove(rt.p);
        rt.status().kitRoot = false;
        rt.p.method_6016(class_1294.field_5905);
        // The loop walks over a copy because removeDoor edits s.doors.
        for (Door d : new ArrayList<>(s.doors))
            removeDoor(rt, d);
        for (Trap t : s.traps)
            SceneDressing.remove(t.look);
        s.traps.clear();
        clearPiano(s);
        endOxygen(rt);
        // Only allies with a crouch count in progress have a door-travel tag to clear.
        for (class_1309 e : s.allyCrouch.keySet())
            if (!e.method_31481())
                Tags.clear(e, K_IN);
        s.allyCrouch.clear();
        s.allyLockout.clear();
        s.guardUntil = 0;
        s.surpriseUntil = 0;
        // The overlay is reset with the same empty tag and cue 75 that exitRoom uses.
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_OUT);
            Tags.showTo(rt.p, rt.p, K_IN, "", 0, 0);
            Net.cue(rt.p, 75, 0, 0, 0, rt.p.method_5628());
        }
    }

    // ---------------- helpers ----------------
    static boolean denyInside(StandRuntime rt) {
        // Returns true when it has denied the move, so callers use its negation as their canStart
        // result.
        if (((State) rt.st()).inside) {
            rt.deny("Not from inside the ghost room - step out first (R or Z)");
            return true;
        }
        return false;
    }

    static class_1309 nearestFoe(StandRuntime rt, double r) {
        class_1309 best = null;
        // The nearest by squared distance among fighters in the sphere, excluding the user and
        // teammates; null if there are none.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), r))
            if (e != rt.p && BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e)
                    && (best == null || e.method_5858(rt.p) < best.method_5858(rt.p)))
                best = e;
        return best;
    }

    /** A standable spot behind the fighter with line of sight to their eyes, or null. */
    static class_243 behind(StandRuntime rt, class_1309 e) {
        class_3218 level = rt.level();
        class_243 look = e.method_5720();
        // "Behind" is the opposite of the target's horizontal look. If they look straight up or
        // down, it falls back to the direction from the user to them, then to +z.
        class_243 back = new class_243(-look.field_1352, 0, -look.field_1350);
        if (back.method_1027() < 1e-4)
            back = e.method_19538().method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
        if (back.method_1027() < 1e-4)
            back = new class_243(0, 0, 1);
        back = back.method_1029();
        // straight behind first, then off-angles to get around a wall
        for (double off : new double[] { 2.2, 1.7, 2.8 })
            for (double deg : new double[] { 0, 35, -35, 70, -70, 110, -110 }) {
                double a = Math.toRadians(deg);
                // A standard rotation of back by a in the horizontal plane; at a = 0, dir equals
                // back.
                class_243 dir = new class_243(back.field_1352 * Math.cos(a) - back.field_1350 * Math.sin(a), 0,
                        back.field_1352 * Math.sin(a) + back.field_1350 * Math.cos(a));
                class_243 at = BatchBUtil.standAt(level, e.method_19538().method_1019(dir.method_1021(off)).method_1031(0, 0.2, 0));
                // A spot is rejected if the standing point found is more than 1.5 above or below
                // the target's feet.
                if (at == null || Math.abs(at.field_1351 - e.method_23318()) > 1.5)
                    continue;
                // The spot also needs a clear line from 1.2 above it to the target's eyes.
                if (Hitbox.los(level, at.method_1031(0, 1.2, 0), e.method_33571(), rt.p))
                    return at;
            }
        return null;
    }

    static void openBehind(StandRuntime rt, class_1309 e, class_243 at) {
        State s = (State) rt.st();
        // Every door but the current one is removed, so afterwards exactly two doors stand and
        // otherDoor(s, s.in) returns the new one as the far door.
        for (Door d : new ArrayList<>(s.doors))
            if (d != s.in)
                removeDoor(rt, d); // keep only the door we're in
        // The new door faces the target. If it landed on their exact horizontal position, it falls
        // back to +z.
        class_243 face = e.method_19538().method_1020(at).method_18805(1, 0, 1);
        face = face.method_1027() < 1e-4 ? new class_243(0, 0, 1) : face.method_1029();
        Door d = new Door(at, face, rt.now() + DOOR_LIFE);
        // askExit and the playbook both wait for readyAt, so stepping out can come no sooner than
        // 10 ticks after the door opens.
        d.readyAt = rt.now() + BEHIND_TELL;
        buildDoor(rt, d);
        s.doors.add(d);
        rt.soundAt(at, class_3417.field_14541, 0.7f, 0.5f);
        rt.level().method_14199(GHOST, at.field_1352, at.field_1351 + 1, at.field_1350, 24, 0.3, 0.8, 0.3, 0.02);
        Tags.showTo(rt.p, rt.p, K_OUT, "DOOR OPENING BEHIND THEM - R TO STEP OUT", -8599297, 30);
    }

    // ---------------- the loop ----------------
    @Override
    public Playbook playbook() {
        return new Playbook(
                "Set a ghost door and step into the room; from inside, watch them through the walls, lob a ball out of the door, then open the far door right behind them and step out for a surprise ball; trip them with chairs, drop the piano, and lock a hurt or stunned target in with pure oxygen")
                .range(6)
                .keepAway(3)
                .mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 16).lead(1.6).weight(3f))
                .opt(Opt.tap(Slot.HEAVY).range(3, 14).feet().lead(1.2).weight(4f)
                        .when(c -> ((State) c.st()).piano == null))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 40).noLos().setup().weight(6f)
                        .when(c -> ((State) c.st()).doors.isEmpty() && c.meter() >= 30f)
                        .note("ghost door"))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 40).noLos().setup().weight(2f)
                        .when(c -> ((State) c.st()).doors.size() == 1 && c.meter() >= 45f)
                        .note("second door"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 12).feet().weight(10f)
                        .when(c -> c.meter() >= ULT_COST
                                && (c.targetStunned() || c.targetLockedFor(12) || c.targetHp() < 0.6f))
                        .note("pure oxygen"))
                .custom(c -> {
                    State s = (State) c.st();
                    if (s.inside) {
                        // Once an exit is pending, nothing else is done until roomTick performs
                        // it.
                        if (s.exitAt >= 0)
                            return true; // committed: walking out
                        Door far = otherDoor(s, s.in);
                        // The ambush needs a far door distinct from the current one, standing
                        // within 4.5 of the target.
                        boolean farBehind = far != s.in && c.target != null
                                && far.at.method_1022(c.target.method_19538()) < 4.5;
                        if (farBehind) { // the ambush moment
                            // Before the far door is ready, this keeps returning true and does
                            // nothing, so the user stays put until the door finishes forming.
                            if (c.now >= far.readyAt)
                                c.followUp(Slot.SPECIAL_1);
                            return true;
                        }
                        // With a target within 22, the door-behind slot ready, and 25 Ghosts, it
                        // opens the far door behind the target.
                        if (c.target != null && c.dist < 22 && c.ready(Slot.SPECIAL_2)
                                && c.meter() >= 25f) {
                            c.lookAtTarget();
                            c.tap(Slot.SPECIAL_2);
                            return true;
                        }
                        // The throw needs line of sight within 15 and at least 24 Ghosts, the
                        // throw cost plus the entry cost.
                        if (c.target != null && c.los && c.dist < 15 && c.ready(Slot.JAB)
                                && c.meter() >= THROW_COST + ENTER_COST) {
                            c.lookAtTarget();
                            c.tap(Slot.JAB);
                            return true;
                        }
                        // It leaves when the bar drops below 18 or after 70 ticks inside: through
                        // the far door if one exists, otherwise back out of the current door
                        // through the signature slot's followUp.
                        if (c.meter() < 18f || c.now - s.insideSince > 70)
                            c.followUp(far != s.in ? Slot.SPECIAL_1 : Slot.SIGNATURE);
                        return true;
                    }
                    // A door within 2.4 is looked for, just inside Step Inside's 2.5 reach. Entry
                    // needs 55 Ghosts at mid range (3.5 to 20), or 40 when threatened or when
                    // close under 70% health.
                    Door near = nearestDoor(s, c.me.method_19538(), 2.4);
                    if (near != null && c.ready(Slot.SPECIAL_1) && c.target != null
                            && (c.meter() >= 55f && c.dist > 3.5 && c.dist < 20
                                    || c.meter() >= 40f && (c.threatened() || c.dist < 3.0 && c.hp() < 0.7f))) {
                        c.tap(Slot.SPECIAL_1);
                        return true;
                    }
                    // Chairs are only set against a closing target 3 to 9 away, with fewer than
                    // two chairs out and at least 40 ticks since the last one.
                    if (c.target != null && c.ready(Slot.SPECIAL_2) && s.traps.size() < MAX_TRAPS && c.closing()
                            && c.dist > 3 && c.dist < 9 && c.meter() >= TRAP_COST && !c.saving()
                            && c.now - c.memInt("bd_chair") > 40) {
                        // The chair goes 2.2 toward the user from where the target is predicted to
                        // be in 12 ticks. The spot must be more than 1.8 from the target and 1.5
                        // from the user.
                        class_243 t = c.predict(12);
                        class_243 to = c.me.method_19538().method_1020(t);
                        to = new class_243(to.field_1352, 0, to.field_1350);
                        if (to.method_1027() > 1e-4) {
                            class_243 at = t.method_1019(to.method_1029().method_1021(2.2));
                            if (at.method_1022(c.target.method_19538()) > 1.8 && at.method_1022(c.me.method_19538()) > 1.5) {
                                c.memInt("bd_chair", c.now);
                                c.tapAt(Slot.SPECIAL_2, at);
                                return true;
                            }
                        }
                    }
                    // no door near: walk to the nearest one
                    if (near == null && !s.doors.isEmpty() && c.meter() >= 55f
                            && c.ready(Slot.SPECIAL_1)) {
                        // With no door within reach, 55 Ghosts and Step Inside ready, it walks
                        // toward the nearest door within 12.
                        Door d = nearestDoor(s, c.me.method_19538(), 12);
                        if (d != null)
                            c.goTo(d.at, 20);
                    }
                    // False is returned when none of the custom branches acted this tick.
                    return false;
                });
    }
}
