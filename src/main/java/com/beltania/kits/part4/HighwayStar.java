package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Highway Star: a relentless pursuer. The footprints run the target down,
 * latch on and drain it; The Room and Split Apart Scent foes so Pursuit hunts
 * them first and faster. All per-user data lives on {@link State}, and
 * {@link State#mode} drives the chase.
 */
public class HighwayStar extends StandKit {

    static final class State {
        /** 0 nothing out, 1 chasing, 2 latched, 3 vanished from the trail. */
        int mode;
        /** The prey of the current chase/latch. */
        class_1309 prey;
        /** The footprints' head position. */
        class_243 head;
        /**
         * Tick deadlines in rt.now() time: the chase ends at chaseUntil, the drain latch at
         * latchUntil, and the vanished head reappears at vanishUntil.
         */
        int chaseUntil;
        int latchUntil;
        int vanishUntil;
        /** Consecutive ticks the head could not advance (a wall in the way). */
        int blocked;
        /** Consecutive ticks the prey was more than 24 blocks away. */
        int farTicks;
        /**
         * Tick of the next 0.5 HP drain while latched; the first one comes 10 ticks after
         * latching, then one every 20 ticks.
         */
        int nextDrain;
        /** Guard ticks built up against the latch. */
        int shake;
        /**
         * Running-step counter; its parity picks the left or right foot for a print, and every 4th
         * step plays a footstep sound.
         */
        int step;
        /** Hits the footprints can take before they are scattered. */
        int swarmHp;
        /** The footprints' hittable target: a vertical {@link LineEntity}
         *  created lazily and moved with the head. Hits route through
         *  {@link HighwayStar#struck}. */
        LineEntity hitbox;

        /** Scent table (weak keys, expiry tick). */
        final Map<class_1309, Integer> scented = new WeakHashMap<>();

        /** The Room: position, facing, arming tick, expiry tick, dressing. */
        class_243 roomAt;
        /**
         * Flat unit facing taken from the user's look when the room was placed; the doorway box
         * spans across it.
         */
        class_243 roomDir;
        int roomArmed;
        int roomUntil;
        final List<class_8113> room = new ArrayList<>();

        /** Split Apart window. */
        int splitUntil;
        /**
         * Set once the Split Apart window has halved a hit, so a second hit inside the same window
         * is taken at full damage.
         */
        boolean splitTriggered;
        /** Recuperate heals until this tick. */
        int healUntil;
        /** The entity currently carrying the drain slow. */
        class_1309 slowed;
    }

    static final class_2390 PRINT = new class_2390(new Vector3f(0.86f, 0.55f, 0.62f), 1.1f);
    static final class_2390 BONE = new class_2390(new Vector3f(0.95f, 0.93f, 0.85f), 0.8f);
    /**
     * One modifier id is used for the drain slow, so removing it by id before adding it again
     * keeps the slow from stacking on one entity.
     */
    static final class_2960 DRAIN_SLOW = BeltaNia.id("highway_star_drain");

    /** Blocks per tick the footprints run. */
    static final double SPEED = 0.33;
    /** Blocks per tick against a Scented foe. */
    static final double SCENT_SPEED = 0.38;
    /** Chase length before the trail goes cold. */
    static final int CHASE_TICKS = 20 * 8;
    /** Latch length after a Pursuit bite. */
    static final int LATCH_TICKS = 20 * 4;
    /** Latch length after a Body Wrap. */
    static final int WRAP_LATCH = 20 * 3;
    /** Ticks of guarding until the latch is shaken off. */
    static final int SHAKE = 30;
    /** Pursuit bite damage. */
    static final float BITE = 1.5f;
    static final float WRAP_DMG = 2.5f;
    static final double WRAP_REACH = 3.0;
    /** How long a foe stays Scented. */
    static final int SCENT_TICKS = 20 * 20;
    /**
     * A normal hit on the footprints takes 1 swarm HP and a hit tagged with flag 4 takes 3, so a
     * single such hit scatters a full swarm.
     */
    static final int SWARM_HP = 3;
    /**
     * Values of State.mode. Most of the code compares against the bare literals 0 to 3, so these
     * names must keep those exact values.
     */
    static final int IDLE = 0;
    static final int CHASE = 1;
    static final int LATCHED = 2;
    static final int VANISHED = 3;

    public HighwayStar() {
        super("highway_star", "Highway Star");
        this.rig = RigFamily.HUMANOID;
        this.palette = new int[]{14260904, 3878714, 7329476, 16770026};
        this.role = "Relentless pursuer / nutrient drain";
        this.canonStats = "CBAAEC";
        this.user = "Yuya Fungami";
        this.resourceName = "Nutrients";
        this.resourceColor = 0xFFF2B33D;
        this.resourceHow = "Nutrients fill as Highway Star feeds: +15 per HP drained, "
                + "+8 when it latches on, +10 for a Body Wrap, +2 per landed jab. "
                + "Spend them on Recuperate (30) and Total Absorption (60).";
        this.plan = "Send the footprints after them at a speed they can't outrun, "
                + "latch on and drain, then punish the slowed, exhausted prey.";
        this.part = 4;

        set(Slot.JAB, new ChainJab("Footprint Kicks", 3, 5,
                Strike.of(1.5f).reach(3.0).stun(6).push(0.4)
                        .sound(class_3417.field_14625, 1.1f),
                Strike.of(1.9f).reach(3.0).stun(9).push(0.9)
                        .sound(class_3417.field_14999, 1.0f))
                .anims(new int[]{12, 2}, 12).info("2 kicks, 3 reach: 1.5 / 1.9 dmg"));
        set(Slot.HEAVY, new BodyWrap());
        set(Slot.SIGNATURE, new Pursuit());
        set(Slot.SPECIAL_1, new TheRoom());
        set(Slot.SPECIAL_2, new Recuperate());
        set(Slot.DEFENSIVE, new SplitApart());
        set(Slot.MOBILITY, new FootprintDash());
        set(Slot.ULTIMATE, new TotalAbsorption());
    }

    /**
     * Each user gets its own State; every static helper casts rt.st() back to it.
     */
    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        return 10f;
    }

    // ---------------------------------------------------------------- shared ops

    /** Best target in the view cone: small angle, close, players first. */
    static class_1309 aim(StandRuntime rt, double range, double coneDeg) {
        // Score is half the angle in degrees plus the distance, with 6 added for a non-player. For
        // example, a mob 4 blocks away at 10 degrees scores 5 + 4 + 6 = 15, and a player 10 blocks
        // away at 10 degrees scores 5 + 10 = 15.
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e.method_5722(rt.p)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The dot product is clamped to [-1, 1] before acos, because rounding can push it
            // slightly outside that range and acos would then return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Alive and in the user's dimension. */
    static boolean alive(StandRuntime rt, class_1309 e) {
        // A prey that changed dimension counts as dead, so the tick ends the chase instead of
        // running the head toward coordinates in another level.
        return e != null && e.method_5805() && !e.method_31481()
                && e.method_37908() == rt.p.method_37908();
    }

    /** Is this entity currently Scented. */
    static boolean scented(StandRuntime rt, class_1309 e) {
        Integer u = ((State) rt.st()).scented.get(e);
        // An expired entry counts as not scented even before the 10-tick sweep removes it.
        return u != null && rt.now() < u;
    }

    /**
     * Calling this again resets the expiry to a full SCENT_TICKS from now; it does not add to the
     * remaining time.
     */
    static void scent(StandRuntime rt, class_1309 e) {
        ((State) rt.st()).scented.put(e, rt.now() + SCENT_TICKS);
        Tags.show(e, "hs_scent", "SCENTED", 0xFFFF8AC8, 15);
    }

    /** One footprint puff at {@code at}, offset to the left or right foot by
     *  the parity of {@code step}. */
    static void footprint(class_3218 level, class_243 at, class_243 dir, int step) {
        // (-z, 0, x) is the horizontal perpendicular of dir, so each print sits 0.18 blocks to one
        // side of the path, and the side flips with every step.
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352).method_1021((step & 1) == 0 ? 0.18 : -0.18);
        class_243 p = at.method_1019(side).method_1031(0, 0.05, 0);
        level.method_14199(PRINT, p.field_1352, p.field_1351, p.field_1350, 3, 0.06, 0, 0.12, 0);
    }

    /** Start a chase of {@code prey} with the footprints at {@code from}. */
    static void chase(StandRuntime rt, class_1309 prey, class_243 from) {
        State s = (State) rt.st();
        // Any drain slow left on an earlier prey is removed before the new chase starts.
        unlatch(rt);
        s.mode = 1;
        s.prey = prey;
        s.head = from;
        s.chaseUntil = rt.now() + CHASE_TICKS;
        s.blocked = 0;
        s.farTicks = 0;
        s.swarmHp = SWARM_HP;
        rt.soundAt(from, class_3417.field_15091, 1f, 0.6f);
        if (prey instanceof class_3222 sp)
            sp.method_7353(class_2561.method_43470("Footsteps are running after you..."), true);
    }

    /** End the chase or latch (cold trail, latch over, shaken off, called off,
     *  scattered), drop the hitbox and bring the stand body home. */
    static void endChase(StandRuntime rt, String why) {
        State s = (State) rt.st();
        // unlatch only removes the slow and resets mode 2. The lines below clear every other piece
        // of chase state, whatever the mode was.
        unlatch(rt);
        if (s.prey != null) {
            Tags.clear(s.prey, "hs_chase");
            if (why != null) Tags.show(s.prey, "hs_chase", why, 0xFFF0F0F0, 25);
        }
        s.mode = 0;
        s.prey = null;
        s.head = null;
        if (s.hitbox != null) s.hitbox.method_31472();
        s.hitbox = null;
        // The body is brought home only while it is detached, so a body that was never sent out is
        // left alone.
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
            rt.stand.setRemote(null);
    }

    /** Start a drain latch on {@code prey} for {@code ticks}. */
    static void latch(StandRuntime rt, class_1309 prey, int ticks) {
        State s = (State) rt.st();
        // The latch reuses head and hitbox from the chase. latchTick moves both onto the prey
        // every tick.
        s.mode = 2;
        s.prey = prey;
        s.latchUntil = rt.now() + ticks;
        // There is a 10-tick grace period before the first drain, and after that the drain repeats
        // every 20 ticks.
        s.nextDrain = rt.now() + 10;
        s.shake = 0;
        s.swarmHp = SWARM_HP;
        // slow() removes the slow from any earlier target before putting it on this one.
        slow(rt, prey);
        rt.addResource(8f);
        rt.soundAt(prey.method_19538(), class_3417.field_14863, 1f, 0.6f);
        if (prey instanceof class_3222 sp)
            sp.method_7353(
                    class_2561.method_43470("It latched on! (hold guard to shake it off)"), true);
    }

    static void unlatch(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.slowed != null) {
            class_1324 a = s.slowed.method_5996(class_5134.field_23719);
            if (a != null) a.method_6200(DRAIN_SLOW);
            Tags.clear(s.slowed, "hs_drain");
            s.slowed = null;
        }
        // Only a latch falls back to idle here; a chase or a vanish keeps its mode.
        if (s.mode == 2) s.mode = 0;
    }

    /** Put the drain slow on {@code e}, taking it off any earlier target. */
    static void slow(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        // Only one entity carries the slow at a time.
        unlatchSlowOnly(s);
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // The modifier is removed before it is added, because adding a modifier whose id is
        // already present would fail.
        a.method_6200(DRAIN_SLOW);
        a.method_26835(new class_1322(
                DRAIN_SLOW, -0.35, class_1322.class_1323.field_6331));
        s.slowed = e;
    }

    /**
     * Removes the slow without touching the mode. onRemove calls this after endChase.
     */
    static void unlatchSlowOnly(State s) {
        if (s.slowed == null) return;
        class_1324 a = s.slowed.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(DRAIN_SLOW);
        s.slowed = null;
    }

    static boolean guarding(class_1309 e) {
        StandRuntime ert = StandManager.get(e);
        // Counts either stand guard from the prey's own runtime or a vanilla shield block, so mobs
        // without a stand can also shake the latch off.
        return (ert != null && ert.guarding) || e.method_6039();
    }

    /**
     * The footprints' hittable target: a vertical {@link LineEntity} standing
     * at the head. Created lazily and moved every tick; hits route through
     * {@link HighwayStar#struck}.
     */
    static void hitbox(StandRuntime rt, class_243 at) {
        State s = (State) rt.st();
        // If the line entity has been removed elsewhere, it is rebuilt here instead of moving a
        // stale entity.
        if (s.hitbox == null || s.hitbox.method_31481()) {
            LineEntity l = Shots.line(rt, 5, 0xFFFFFF);
            l.startAt(at).endAt(at.method_1031(0, 1.2, 0));
            // The lambda captures rt, so hits on the line are charged to this user's State.
            l.listener = (line, by, tags) -> struck(rt, by, tags);
            Shots.addLine(rt, l);
            s.hitbox = l;
        } else {
            s.hitbox.startAt(at);
            s.hitbox.endAt(at.method_1031(0, 1.2, 0));
        }
    }

    /** Someone hit the footprints: particles and swarm HP loss; at zero they
     *  are scattered. Hits from the latched prey itself are ignored. */
    static void struck(StandRuntime rt, class_1309 by, int tags) {
        State s = (State) rt.st();
        // The latched prey cannot scatter the swarm by hitting the latch on its own body. It has
        // to guard to shake it off instead.
        if (s.mode == 2 && by == s.prey) return;
        s.swarmHp -= (tags & 4) != 0 ? 3 : 1;
        // The particles fall back to the prey's position and then the user's, because head may
        // already be null.
        class_243 at = s.head != null ? s.head
                : s.prey != null ? s.prey.method_19538() : rt.p.method_19538();
        rt.level().method_14199(PRINT, at.field_1352, at.field_1351 + 0.6, at.field_1350, 12, 0.4, 0.3, 0.4, 0.05);
        rt.soundAt(at, class_3417.field_14983, 1f, 1.4f);
        if (s.swarmHp <= 0) {
            endChase(rt, "SMASHED APART");
            if (by instanceof class_3222 sp)
                sp.method_7353(class_2561.method_43470("You scattered the footprints!"), true);
            rt.deny("Highway Star was scattered");
        }
    }

    /** The floor at {@code at} if it is at most about one block above
     *  {@code fromY}; null otherwise. */
    static class_243 ground(class_3218 level, class_243 at, double fromY) {
        double y = SceneDressing.floorY(level, at.field_1352, fromY + 1.0, at.field_1350);
        // NaN means no floor was found. A floor more than about 1.05 blocks above the current
        // height is too high a step, so the footprints climb at most one block per step.
        if (Double.isNaN(y) || y > fromY + 1.05) return null;
        return new class_243(at.field_1352, y, at.field_1350);
    }

    // ---------------------------------------------------------------- contract

    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        // The user counts as exposed while the footprints are more than 6 blocks off.
        if (s.mode == 1 && s.head != null)
            return s.head.method_1022(rt.p.method_19538()) > 6;
        // In the latched and vanished modes, exposure is measured to the prey instead of the head.
        if ((s.mode == 2 || s.mode == 3) && s.prey != null)
            return s.prey.method_5739(rt.p) > 6;
        return false;
    }

    /** Hud flag bit 0: the footprints are out (Z recalls). */
    static boolean out(StandRuntime rt) {
        // Any mode other than 0 means the footprints are out. Pursuit uses this to switch its
        // button to Recall.
        int m = ((State) rt.st()).mode;
        return m == 1 || m == 2 || m == 3;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        return out(rt) ? 1 : 0;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (rt.action instanceof ChainJab && !hit.blocked)
            rt.addResource(2f);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Flag 64 hits never trigger Split Apart. The window only counts while Split Apart is the
        // current action and has not yet been used.
        if (rt.action instanceof SplitApart && rt.now() < s.splitUntil && !hit.has(64)
                && !s.splitTriggered) {
            s.splitTriggered = true;
            ActionData.of(rt).flag = true; // window used: no whiff recovery
            hit.damage *= 0.5f;
            rt.level().method_14199(PRINT, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(),
                    24, 1.2, 0.1, 1.2, 0.02);
            rt.sound(class_3417.field_14983, 1.2f, 0.8f);
            // The attacker is Scented.
            if (hit.attacker != null && hit.attacker != rt.p) {
                scent(rt, hit.attacker);
                if (hit.attacker instanceof class_3222 sp)
                    sp.method_7353(class_2561.method_43470("Highway Star caught your scent"), true);
            }
        }
        // Always returns false, including when the hit was halved.
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        endChase(rt, null);
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Recuperate heal.
        if (now < s.healUntil && now % 5 == 0) {
            // One heal every 5 ticks over the 40-tick window gives 8 heals of 0.25, which is the 2
            // HP the move text promises.
            com.beltania.combat.Status.heal(rt.p, 0.25f);
            level.method_14199(PRINT, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    3, 0.5, 0, 0.5, 0);
        }

        // Scent display on the scented (and an expiry sweep).
        if (now % 10 == 0) {
            // The explicit iterator lets expired or dead entries be removed during the loop
            // without a ConcurrentModificationException.
            Iterator<Map.Entry<class_1309, Integer>> it = s.scented.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<class_1309, Integer> en = it.next();
                if (now >= en.getValue() || !en.getKey().method_5805()) {
                    Tags.clear(en.getKey(), "hs_scent");
                    it.remove();
                } else
                    Tags.show(en.getKey(), "hs_scent",
                            "SCENTED " + ((en.getValue() - now + 19) / 20) + "s", 0xFFFF8AC8, 15);
            }
        }

        // The room ticks even when no chase is active, so a room placed while idle can still
        // trigger.
        roomTick(rt, s);

        if (s.mode == 0) return;
        // A desummoned stand or a lost prey ends the chase at once, so the code below may assume
        // that prey is alive and in this dimension.
        if (!rt.summoned || !alive(rt, s.prey)) {
            endChase(rt, null);
            return;
        }
        class_1309 prey = s.prey;
        if (s.mode == 1 || s.mode == 3) {
            // A vanish does not extend chaseUntil, so the trail can go cold while the head is
            // hidden.
            if (now >= s.chaseUntil) {
                endChase(rt, "THE TRAIL WENT COLD");
                return;
            }
            if (s.mode == 3) {
                if (now % 10 == 0)
                    Tags.show(prey, "hs_chase", "IT VANISHED... "
                            + String.format(Locale.ROOT, "%.1fs", (s.vanishUntil - now) / 20f),
                            0xFFFF5A5A, 12);
                if (now >= s.vanishUntil) reappear(rt, s);
                return;
            }
            chaseTick(rt, s);
        } else if (s.mode == 2)
            latchTick(rt, s);
    }

    // ---------------------------------------------------------------- chase

    /** One running step plus the catch check. */
    private static void chaseTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        class_1309 prey = s.prey;
        class_243 to = prey.method_19538().method_1020(s.head);
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        double dist = flat.method_1033();

        // The catch: the head reached the prey.
        if (dist < 1.0 && Math.abs(prey.method_23318() - s.head.field_1351) < 1.6) {
            Hit bite = Hit.of(rt.p, prey, BITE).stun(8).flags(1).slot(Slot.SIGNATURE);
            bite.origin = s.head;
            Combat.hit(bite);
            // A scented prey stays latched 20 ticks longer, 100 instead of 80.
            latch(rt, prey, scented(rt, prey) ? LATCH_TICKS + 20 : LATCH_TICKS);
            return;
        }

        // Step toward the prey; if there is no floor there, try 60 degrees to
        // either side.
        class_243 dir = dist < 1e-4 ? rt.flatLook() : flat.method_1029();
        double speed = scented(rt, prey) ? SCENT_SPEED : SPEED;
        // The step is capped at the remaining distance, so the head never runs past the prey.
        class_243 want = s.head.method_1019(dir.method_1021(Math.min(speed, dist)));
        class_243 g = ground(level, want, s.head.field_1351);
        if (g == null)
            for (int sgn = -1; sgn <= 1 && g == null; sgn += 2) {
                // rotates dir about the vertical axis by plus and minus 60 degrees. The side
                // attempts take a full speed step.
                class_243 sideDir = dir.method_1024((float) (sgn * Math.PI / 3));
                g = ground(level, s.head.method_1019(sideDir.method_1021(speed)), s.head.field_1351);
            }
        if (g == null) {
            s.blocked++;
            if (now % 6 == 0) // stuck at a wall, footprints pile up
                level.method_14199(PRINT, s.head.field_1352, s.head.field_1351 + 0.05, s.head.field_1350, 4, 0.3, 0, 0.3, 0);
        } else {
            s.blocked = 0;
            s.head = g;
            s.step++;
            if (s.step % 2 == 0) footprint(level, s.head, dir, s.step / 2);
            if (s.step % 4 == 0) rt.soundAt(s.head, class_3417.field_15181, 0.8f, 1.6f);
        }
        // farTicks counts only consecutive far ticks and resets to 0 as soon as the prey is within
        // 24.
        s.farTicks = dist > 24 ? s.farTicks + 1 : 0;
        // More than 30 stuck ticks (1.5 s) or more than 20 far ticks (1 s) makes the footprints
        // vanish for 30 ticks instead of ending the chase.
        if (s.blocked > 30 || s.farTicks > 20) {
            // Lost them: vanish for a moment.
            s.mode = 3;
            s.vanishUntil = now + 30;
            if (s.hitbox != null) s.hitbox.method_31472();
            s.hitbox = null;
            level.method_14199(PRINT, s.head.field_1352, s.head.field_1351 + 0.3, s.head.field_1350,
                    20, 0.5, 0.3, 0.5, 0.05);
            if (rt.stand != null && rt.stand.isDetached()) rt.stand.setRemote(null); // bring the body home
            return;
        }
        // The hittable target follows the head.
        hitbox(rt, s.head);
        // The stand body follows the head.
        if (rt.stand != null && !rt.stand.method_31481()) rt.stand.setRemote(s.head);
        if (now % 10 == 0)
            Tags.show(prey, "hs_chase",
                    "HIGHWAY STAR 60 KM/H: " + (int) Math.ceil(dist) + "m", 0xFFFF5A5A, 15);
    }

    /** Bring the head back 6 blocks from the prey, trying the user's side
     *  first, at a spot the prey can see with a floor near its height. With no
     *  such spot, try again in a second. */
    private static void reappear(StandRuntime rt, State s) {
        class_1309 prey = s.prey;
        class_3218 level = rt.level();
        // The search starts on the side of the prey that faces the user. If user and prey share a
        // position, it falls back to +z.
        class_243 base = rt.p.method_19538().method_1020(prey.method_19538());
        base = new class_243(base.field_1352, 0, base.field_1350);
        if (base.method_1027() < 1e-4) base = new class_243(0, 0, 1);
        base = base.method_1029();
        for (int i = 0; i < 8; i++) {
            // Eight directions at 45 degree steps starting from the user's side, each at 6 blocks
            // from the prey.
            class_243 d = base.method_1024((float) (i * Math.PI / 4));
            class_243 at = prey.method_19538().method_1019(d.method_1021(6.0));
            // The prey must be able to see the spot. The check uses 1 block above the spot, not
            // the floor itself.
            if (!Hitbox.los(level, prey.method_33571(), at.method_1031(0, 1, 0), prey)) continue;
            double y = SceneDressing.floorY(level, at.field_1352, prey.method_23318() + 1, at.field_1350);
            if (Double.isNaN(y) || Math.abs(y - prey.method_23318()) > 1.5) continue;
            s.head = new class_243(at.field_1352, y, at.field_1350);
            s.mode = 1;
            s.blocked = 0;
            s.farTicks = 0;
            level.method_14199(PRINT, s.head.field_1352, s.head.field_1351 + 0.2, s.head.field_1350,
                    20, 0.4, 0.1, 0.4, 0.02);
            rt.soundAt(s.head, class_3417.field_15091, 1.2f, 0.5f);
            Tags.show(prey, "hs_chase", "IT'S BACK", 0xFFFF5A5A, 20);
            return;
        }
        s.vanishUntil = rt.now() + 20; // nowhere to come out - try again in a second
    }

    // ---------------------------------------------------------------- latched

    private static void latchTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        class_1309 prey = s.prey;
        Status st = Status.of(prey);

        // Guarding builds the shake counter; SHAKE ticks of it throws the latch off.
        if (guarding(prey)) s.shake++;
        else s.shake = Math.max(0, s.shake - 1);

        // The latch ends on expiry, on an invulnerability window or on enough guarding. Plain
        // expiry shows no tag because why is null.
        if (now >= s.latchUntil || st.invulnerable(now) || s.shake >= SHAKE) {
            String why = s.shake >= SHAKE ? "SHOOK IT OFF"
                    : st.invulnerable(now) ? "BURST FREE" : null;
            endChase(rt, why);
            return;
        }
        class_243 at = prey.method_19538();
        s.head = at;
        hitbox(rt, at); // the latch stays hittable on the prey
        // The body is placed half a block behind where the prey is looking.
        if (rt.stand != null && !rt.stand.method_31481()) rt.stand.setRemote(at.method_1020(prey.method_5720().method_1021(0.5)));

        // The drain: 0.5 HP every second, stamina bleed, Nutrients gained.
        if (now >= s.nextDrain) {
            s.nextDrain = now + 20;
            Hit h = Hit.of(rt.p, prey, 0.5f)
                    .flags(4240);
            h.origin = at;
            // Nutrients come from the damage actually dealt: a full 0.5 HP drain gives 7.5, and a
            // hit with 0 dealt gives none.
            if (Combat.hit(h)) rt.addResource(15f * h.dealt);
            StandRuntime prt = StandManager.get(prey);
            if (prt != null) prt.drainStamina(8f);
            level.method_14199(BONE, prey.method_23317(), prey.method_23318() + prey.method_17682() * 0.6,
                    prey.method_23321(), 10, 0.2, 0.4, 0.2, 0.0);
            rt.soundAt(at, class_3417.field_20615, 0.8f, 0.6f);
        }
        // Prints circling the prey.
        if (now % 3 == 0) {
            double a = now * 0.7;
            // The circling prints climb 0.15 a tick over a 12-tick cycle, reaching up to 1.65
            // blocks above the feet.
            level.method_14199(PRINT, prey.method_23317() + Math.cos(a) * 0.4,
                    prey.method_23318() + (now % 12) * 0.15, prey.method_23321() + Math.sin(a) * 0.4,
                    2, 0.05, 0.05, 0.05, 0);
        }
        if (now % 10 == 0) {
            Tags.show(prey, "hs_drain", "DRAINED "
                    + String.format(Locale.ROOT, "%.1fs", (s.latchUntil - now) / 20f),
                    0xFFFF5A5A, 15);
        }
    }

    // ---------------------------------------------------------------- the room

    private static void roomTick(StandRuntime rt, State s) {
        if (s.roomAt == null) return;
        int now = rt.now();
        // Expiry is checked first, so an expired room never catches anyone.
        if (now >= s.roomUntil) {
            clearRoom(s);
            return;
        }
        class_3218 level = rt.level();
        if (now < s.roomArmed) { // not armed yet: dust while the door rises
            if (now % 3 == 0)
                level.method_14199(PRINT, s.roomAt.field_1352, s.roomAt.field_1351 + 1, s.roomAt.field_1350, 3, 0.5, 0.8, 0.1, 0);
            return;
        }
        if (now % 15 == 0)
            level.method_14199(PRINT, s.roomAt.field_1352, s.roomAt.field_1351 + 0.05, s.roomAt.field_1350, 2, 0.4, 0, 0.3, 0);
        // The doorway: the box between the two jambs. The first enemy inside
        // gets rooted, Scented and chased.
        class_243 side = new class_243(-s.roomDir.field_1350, 0, s.roomDir.field_1352);
        // The box runs 0.7 either side of the door centre along the sideways axis, 2.2 high, and
        // is widened by 0.35 in x and z.
        class_238 box = new class_238(s.roomAt.method_1020(side.method_1021(0.7)), s.roomAt.method_1019(side.method_1021(0.7)).method_1031(0, 2.2, 0))
                .method_1009(0.35, 0, 0.35);
        // Only the first enemy found triggers the room, because the room is cleared and the method
        // returns inside the loop.
        for (class_1309 e : level.method_8390(class_1309.class, box, x -> Hitbox.valid(rt.p, x) && !x.method_5722(rt.p))) {
            com.beltania.combat.Status.of(e).root(now, 15);
            scent(rt, e);
            Tags.show(e, "hs_chase", "ENTERED THE ROOM", 0xFFFF5A5A, 30);
            level.method_14199(PRINT, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 30, 0.5, 0.5, 0.5, 0.05);
            rt.soundAt(s.roomAt, class_3417.field_14541, 1.2f, 0.7f);
            if (e instanceof class_3222 sp)
                sp.method_7353(class_2561.method_43470("You stepped into the room... it has your scent"), true);
            // Without a summoned stand, the victim is still rooted and scented but not chased.
            if (rt.summoned) chase(rt, e, s.roomAt);
            clearRoom(s);
            return;
        }
    }

    static void clearRoom(State s) {
        // Only roomAt being null marks the room as gone. The dressing list itself is never emptied
        // here.
        SceneDressing.remove(s.room);
        s.roomAt = null;
        s.roomDir = null;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        endChase(rt, null);
        unlatchSlowOnly(s);
        clearRoom(s);
        // The keys are copied first so that clearing tags never iterates over the weak map
        // directly.
        for (class_1309 e : new ArrayList<>(s.scented.keySet())) Tags.clear(e, "hs_scent");
        s.scented.clear();
        s.healUntil = 0;
    }

    // ================================================================ moves

    /** Short-range grab: on a hit Highway Star latches onto the target. */
    static final class BodyWrap extends Move {
        BodyWrap() {
            super("Body Wrap", 140);
            this.stamina = 10;
            this.info = "8-tick windup, 3 reach: 2.5 dmg, 12 stun, and Highway Star latches "
                    + "on for 3 s (drain 0.5 HP/s, -35% speed, -8 stamina/s; 1.5 s of "
                    + "guard shakes it off). +10 Nutrients. Whiff = 12 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_15181, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The grab resolves once, on the last windup tick. The move runs until tick 14.
            if (t == 8) {
                rt.anim(17);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), WRAP_REACH, 0.6);
                boolean ok = false;
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, WRAP_DMG).stun(12)
                            .flags(33);
                    if (Combat.hit(h)) {
                        ok = true;
                        rt.addResource(10f);
                        if (rt.summoned) {
                            // The current chase or latch ends before the new latch, so only the
                            // grabbed entity carries the slow.
                            endChase(rt, null);
                            latch(rt, e, WRAP_LATCH);
                        }
                    }
                }
                // Any whiff, block or refused hit costs 12 ticks of recovery.
                if (!ok) rt.recover(12);
            }
            return t < 14;
        }
    }

    /** Send the footprints after a Scented foe (or the best target in the
     *  cone); while they are out, press Z again to call them off. */
    static final class Pursuit extends Move {
        Pursuit() {
            super("Pursuit", 160);
            this.stamina = 6;
            this.info = "Send the footprints after the target (16 blocks; a Scented "
                    + "foe anywhere within 32 first). They run 6.6 b/s (Scented: 7.6) "
                    + "for 8 s and only climb 1 block. On contact they bite (1.5 dmg, "
                    + "8 stun) and latch on for 4 s (Scented: 5 s): drain 0.5 HP/s, "
                    + "-35% speed, -8 stamina/s; 1.5 s of guard shakes it off. "
                    + "Smashed by 3 hits (fire: 1). Lose them and they vanish and come "
                    + "back 6 blocks away. Z again: recall";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // When the footprints are out, the button recalls instead of starting a new Pursuit.
            if (!out(rt)) return false;
            endChase(rt, "CALLED OFF");
            rt.sound(class_3417.field_15091, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The nearest Scented foe within 32 blocks first, cone or not,
            // then whatever is in front.
            class_1309 t = null;
            // 1024 is 32 squared, because method_5858 compares squared distance. Only scented foes
            // within 32 blocks qualify.
            double bd = 1024.0;
            for (Map.Entry<class_1309, Integer> en : s.scented.entrySet()) {
                class_1309 e = en.getKey();
                if (rt.now() < en.getValue() && alive(rt, e) && e.method_5858(rt.p) < bd) {
                    bd = e.method_5858(rt.p);
                    t = e;
                }
            }
            if (t == null) t = aim(rt, 16.0, 25.0);
            rt.anim(11);
            // The footprints start one block ahead of the user.
            class_243 from = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0));
            class_243 g = ground(rt.level(), from, rt.p.method_23318());
            // If there is no floor one block ahead, the chase starts at the user's feet.
            if (g == null) g = rt.p.method_19538();
            // With no target the move still returns true, so the 10 recovery and the fake prints
            // are what a whiff costs.
            if (t == null) {
                for (int i = 0; i < 12; i++)
                    footprint(rt.level(), g.method_1019(rt.flatLook().method_1021(i * 0.7)), rt.flatLook(), i);
                rt.deny("No scent to follow");
                rt.recover(10);
                return true;
            }
            chase(rt, t, g);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Recall" : name;
        }
    }

    /** A doorway trap: the first enemy through it is rooted, Scented and
     *  chased out of the door. */
    static final class TheRoom extends Move {
        TheRoom() {
            super("The Room", 200);
            this.stamina = 8;
            this.info = "Raise a doorway 5 blocks ahead (15 s, ready after 0.75 s, not "
                    + "within 2 blocks of an enemy; nowhere to put it = 1 s cooldown). "
                    + "The first enemy to walk through it is rooted 0.75 s, Scented for "
                    + "20 s, and Highway Star bursts out of the door after them";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            // The doorway: nearest to 5 blocks ahead with a clear path, a floor,
            // and no enemy within 2 blocks.
            class_243 f = rt.flatLook();
            class_243 at = null;
            // Tries 5, 4, 3 and 2 blocks ahead and stops at the first spot that has a clear line,
            // a floor and no enemy within 2 blocks.
            for (double d = 5; d >= 2 && at == null; d -= 1) {
                class_243 c = rt.p.method_19538().method_1019(f.method_1021(d));
                if (Hitbox.blockHit(level, rt.p.method_19538().method_1031(0, 0.5, 0), f, d, rt.p) != null) continue;
                double y = SceneDressing.floorY(level, c.field_1352, rt.p.method_23318() + 1, c.field_1350);
                if (Double.isNaN(y)) continue;
                at = new class_243(c.field_1352, y, c.field_1350);
                if (!level.method_8390(class_1309.class, new class_238(at, at).method_1014(2.0),
                        e -> Hitbox.valid(rt.p, e) && !e.method_5722(rt.p)).isEmpty()) at = null;
            }
            rt.anim(7);
            if (at == null) {
                rt.deny("No room for the room");
                rt.setCooldown(Slot.SPECIAL_1, 20); // nowhere to build it: 1 s cooldown
                // Returning false leaves the move unstarted, so only the 1 second cooldown set
                // here applies.
                return false;
            }
            // Any older room is cleared first, so only one doorway exists per user.
            clearRoom(s);
            s.roomAt = at;
            s.roomDir = f;
            // The room arms 15 ticks (0.75 s) after placement and lasts 300 ticks (15 s).
            s.roomArmed = rt.now() + 15; // armed after 0.75 s
            s.roomUntil = rt.now() + 300;
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            // Two jambs, a lintel over them, hanging roots and a shrieker.
            float yaw = (float) -Math.toDegrees(Math.atan2(f.field_1352, f.field_1350));
            // The jambs are placed asymmetrically, at -0.8 and +0.65 along the sideways axis.
            class_243 l = at.method_1019(side.method_1021(-0.8)), r = at.method_1019(side.method_1021(0.65)); // jambs a body apart
            add(s, SceneDressing.block(level, class_2246.field_10010.method_9564(), l.method_1031(-0.08, 0, -0.08), 0.16f, 2.2f, 0.16f, 0));
            add(s, SceneDressing.block(level, class_2246.field_10010.method_9564(), r.method_1031(-0.08, 0, -0.08), 0.16f, 2.2f, 0.16f, 0));
            for (int i = 0; i < 6; i++) { // lintel
                class_243 p = l.method_35590(r, i / 5.0);
                add(s, SceneDressing.block(level, class_2246.field_10075.method_9564(),
                        p.method_1031(-0.12, 2.2, -0.12), 0.24f, 0.18f, 0.24f, 0));
            }
            add(s, SceneDressing.block(level, class_2246.field_9975.method_9564(), r, 0.06f, 2.0f, 1.0f, yaw + 30));
            add(s, SceneDressing.block(level, class_2246.field_10536.method_9564(), at.method_1031(-0.6, 0, -0.6), 1.2f, 1.0f, 1.2f, 0));
            rt.soundAt(at, class_3417.field_14664, 1f, 0.8f);
            return true;
        }

        static void add(State s, class_8113 d) {
            if (d != null) s.room.add(d);
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 8;
        }
    }

    /** Spend Nutrients on a short heal over time. */
    static final class Recuperate extends Move {
        Recuperate() {
            super("Recuperate", 300);
            this.resourceCost = 30;
            this.info = "30 Nutrients: heal 2 HP over 2 s";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource >= resourceCost) return true;
            rt.deny("Needs 30 Nutrients");
            return false;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(16);
            // canStart has already checked for 30, so spending here cannot go below zero.
            rt.spendResource(30);
            ((State) rt.st()).healUntil = rt.now() + 40;
            rt.sound(class_3417.field_20613, 1f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }
    }

    /** A 10-tick window: the next qualifying hit is halved and its attacker
     *  Scented. */
    static final class SplitApart extends Move {
        SplitApart() {
            super("Split Apart", 110);
            this.info = "10-tick window: the next hit deals half and the attacker is "
                    + "Scented for 20 s (Pursuit goes for them first, runs faster and "
                    + "latches 1 s longer). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The shared flag is reset so that only a hit halved in this window cancels the whiff
            // recovery.
            ActionData.reset(rt);
            State s = (State) rt.st();
            // splitUntil is cleared again in end(), so an interrupted Split Apart cannot keep
            // halving hits.
            s.splitUntil = rt.now() + 10;
            s.splitTriggered = false;
            rt.anim(22);
            rt.sound(class_3417.field_15226, 1f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The recovery lands once, on tick 11, and only if no hit was halved.
            if (t == 11 && !ActionData.of(rt).flag) rt.recover(14);
            return t <= 10;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).splitUntil = 0;
        }
    }

    /** A 6-block dash along the input direction (forward when standing
     *  still), footprints the whole way. */
    static final class FootprintDash extends Move {
        FootprintDash() {
            super("Footprint Dash", 70);
            this.stamina = 10;
            this.info = "Dash 6 blocks the way you're moving (forward if still), leaving footprints";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The dash follows the movement input, not the camera.
            class_243 v = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // With no meaningful movement input the dash goes along the camera.
            class_243 dir = v.method_1027() > 1e-3 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 1.3, 0.12, dir.field_1350 * 1.3));
            rt.anim(20);
            for (int i = 0; i < 8; i++)
                footprint(rt.level(), rt.p.method_19538().method_1019(dir.method_1021(i * 0.75)), dir, i);
            rt.sound(class_3417.field_15091, 1f, 0.9f);
            // Returning false means the move has no ticking phase. The impulse and the prints all
            // happen here.
            return false;
        }
    }

    /** Ultimate: a telegraph on the latched or nearby target, then a root and
     *  four drains that heal the user. */
    static final class TotalAbsorption extends Move {
        TotalAbsorption() {
            super("Total Absorption", 800);
            this.resourceCost = 60;
            this.info = "60 Nutrients: on the latched target (or one within 10): "
                    + "12-tick telegraph as footprints climb them (break it by getting "
                    + "10+ blocks away or out of sight), then root 2 s and 4 drains of "
                    + "2 dmg (unblockable). You heal 0.5 per drain";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource >= resourceCost) return true;
            rt.deny("Needs 60 Nutrients");
            return false;
        }

        /** Alive, within 10 blocks and in sight. */
        static boolean reachable(StandRuntime rt, class_1309 e) {
            return alive(rt, e) && e.method_5739(rt.p) <= 10
                    && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // Prefer the latched prey, else the best target in a short cone.
            d.target = s.mode == 2 && reachable(rt, s.prey) ? s.prey : aim(rt, 10, 25);
            rt.anim(7);
            if (d.target == null) {
                rt.deny("Nothing to feed on");
                rt.recover(15);
                rt.setCooldown(Slot.ULTIMATE, 100);
                // With no target, the flag makes the first tick end the move.
                d.flag = true; // tick ends the move at once
                return true;
            }
            rt.windup(12);
            rt.sound(class_3417.field_37364, 1.5f, 0.6f);
            if (d.target instanceof class_3222 sp)
                sp.method_7353(class_2561.method_43470("Footprints are climbing you! (get away!)"), true);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag) return false; // no target at start
            class_1309 e = d.target;
            if (!alive(rt, e)) return false;
            class_3218 level = rt.level();
            if (t < 12) { // telegraph: the prints climb them
                if (e.method_5739(rt.p) > 10 || !Hitbox.los(level, rt.p.method_33571(), e.method_33571(), rt.p)) {
                    Tags.show(e, "hs_drain", "ESCAPED", 0xFFF0F0F0, 20);
                    rt.recover(15);
                    return false;
                }
                level.method_14199(PRINT, e.method_23317(), e.method_23318() + t * 0.15, e.method_23321(),
                        4, 0.35, 0.05, 0.35, 0);
                Tags.show(e, "hs_drain", "BEING ABSORBED "
                        + String.format(Locale.ROOT, "%.1fs", (12 - t) / 20f), 0xFFFF5A5A, 8);
                return true;
            }
            // Nutrients are only spent once the telegraph completes, so an escape during the
            // windup costs none.
            if (t == 12) { // the cost is paid and the root lands here
                rt.spendResource(60);
                Hit bind = Hit.of(rt.p, e, 0.0f).flags(112);
                // If the 0-damage bind hit is refused, the move ends with the cost already spent.
                if (!Combat.hit(bind)) return false;
                Status.of(e).root(rt.now(), 40);
                rt.anim(17);
            }
            // After the root lands, the move ends if the target gets out of reach or the root
            // wears off.
            if (t > 12 && (!reachable(rt, e) || !Status.of(e).rooted(rt.now()))) {
                Tags.show(e, "hs_drain", "BROKE FREE", 0xFFF0F0F0, 20);
                return false;
            }
            // Drains land on ticks 12, 22, 32 and 42, four in all. The move ends at 46.
            if (t >= 12 && (t - 12) % 10 == 0 && t <= 42) {
                Hit h = Hit.of(rt.p, e, 2.0f).stun(6).flags(208);
                h.origin = e.method_19538();
                if (Combat.hit(h)) Status.heal(rt.p, 0.5f);
                level.method_14199(BONE, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                        30, 0.3, 0.6, 0.3, 0.02);
                rt.soundAt(e.method_19538(), class_3417.field_20615, 1.2f, 0.5f);
                Tags.show(e, "hs_drain", "ABSORBED", 0xFFFF5A5A, 12);
            }
            return t < 46;
        }
    }

    @Override
    public Playbook playbook() {
        // Options key on the chase mode; the custom step keeps the NPC back
        // while the footprints run and close while latched.
        return new Playbook("Send the footprints after them and stay out of reach "
                + "while they run them down; once it latches, close in on the slowed, "
                + "drained prey - kicks, Body Wrap to re-latch, Total Absorption - Split "
                + "Apart to scent attackers, the Room across their approach, Recuperate with spare Nutrients")
                .range(3).mobility(0.55f)

                // Close-range kicks.
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2f))
                // Latched: keep kicking the slowed prey.
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(4f)
                        .when(c -> latchedOn(c)))
                // Re-latch: Body Wrap when not latched or the latch is about to end.
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(4f).after(Slot.JAB, 12)
                        .when(c -> !latchedOn(c) || ((State) c.st()).latchUntil - c.now < 20))
                // Body Wrap on a busy or stunned target.
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(3f)
                        .when(c -> modeOf(c) == 0
                                && (c.targetBusy() || c.targetStunned())))
                // Send the footprints after them.
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 16).weight(6f)
                        .when(c -> modeOf(c) == 0))
                // A Scented foe is followed anywhere within 32.
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 32).noLos().weight(5f)
                        .when(c -> modeOf(c) == 0 && scented(c.rt, c.target)))
                // The Room while Pursuit is cooling; never against a fleeing foe.
                .opt(Opt.tap(Slot.SPECIAL_1).range(7, 13).setup().weight(1.5f)
                        .when(c -> modeOf(c) == 0 && !c.ready(Slot.SIGNATURE)
                                && ((State) c.st()).roomAt == null
                                && !c.targetFleeing()))
                // Heal when hurt and the meter is not being saved for the ultimate.
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 40).setup().noLos().weight(4f)
                        .when(c -> c.hp() < 0.7f && (c.meter() >= 90
                                || c.cooldownLeft(Slot.ULTIMATE) > 200
                                || (c.meter() < 60 && c.hp() < 0.4f))))
                // Split Apart as a counter.
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> true))
                // Footprint Dash to close the gap unless chasing.
                .opt(Opt.tap(Slot.MOBILITY).gapClose().when(c -> modeOf(c) != 1))
                // Total Absorption on the latched or long-locked prey.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 9.5).weight(10f)
                        .when(c -> latchedOn(c) || c.targetLockedFor(12)))
                .custom(c -> {
                    int m = modeOf(c);
                    // Hangs back at 7 to 11 blocks while the footprints run or are hidden, and
                    // closes to 1.5 to 2.8 while latched.
                    if (m == 1 || m == 3) c.wantRange(7, 11, 8);
                    else if (latchedOn(c)) c.wantRange(1.5, 2.8, 8);
                    // Returning false lets the normal options still choose a move.
                    return false;
                });
    }

    // ---------------- helpers -----------------

    static int modeOf(Ctx c) {
        return ((State) c.st()).mode;
    }

    static boolean latchedOn(Ctx c) {
        State s = ((State) c.st());
        return s.mode == 2 && s.prey == c.target;
    }

    /** Is the stand latched on {@code e}? */
    public static boolean isLatched(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        return s.mode == 2 && s.prey == e;
    }
}
