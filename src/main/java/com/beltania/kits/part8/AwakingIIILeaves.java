/*
 * Defines a stand kit whose moves bend motion and are paid from a resource meter called Vector.
 * Each user's State holds at most one Tag (arrow directions stuck on one living target), at most
 * one Field (a planted prop that turns shots and shoves walkers) and a guard deadline. tick
 * advances the tag first and then the field, every tick. onDealtHit starts a tag when the thrown
 * arrow projectile lands, and followUp presses add arrows to that tag or re-aim the field.
 * onIncoming softens the first hit inside the Opposing Arrows window, while the lifecycle hooks
 * and smokePrepare drop tag and field state.
 */
package com.beltania.kits.part8;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_4081;

import org.joml.Vector3f;

/**
 * Awaking III Leaves: arrows that redirect motion. An arrow stuck on a target drifts it back toward you
 * or into walls, a planted arrow turns enemy shots and shoves walkers, and everything is paid from Vector.
 */
public class AwakingIIILeaves extends StandKit {

    /**
     * Colour and scale values for class_2390, used by the particle effects below. GREEN marks hits
     * and impacts, GREEN_SMALL draws outlines and rings, and LEAF is shown while the planted arrow
     * grows.
     */
    static final class_2390 GREEN = new class_2390(new Vector3f(0.25f, 0.82f, 0.35f), 1.0f);
    static final class_2390 GREEN_SMALL = new class_2390(new Vector3f(0.45f, 0.95f, 0.5f), 0.6f);
    static final class_2390 LEAF = new class_2390(new Vector3f(0.95f, 0.72f, 0.2f), 0.8f);

    /**
     * K_ARROW serves two purposes: it is the visual name of the thrown projectile, which
     * onDealtHit matches, and it is the Tags key for the label over a tagged target.
     */
    static final String K_ARROW = "a3l_arrow";
    static final String K_FIELD = "a3l_field";
    static final String K_SUM = "a3l_sum";

    /**
     * Vector prices, checked by canStart and charged through spendResource. ADD_COST is charged
     * each time followUp adds an arrow to an existing tag.
     */
    static final float TAG_COST = 20.0f, ADD_COST = 10.0f, FIELD_COST = 20.0f, OUT_COST = 25.0f, ULT_COST = 60.0f;
    /**
     * Tick counts. A new tag lives TAG_LIFE (80) ticks, and each added arrow guarantees at least
     * ADD_LIFE (40) more from the moment it is added. A tag never holds more than MAX_ARROWS
     * directions.
     */
    static final int TAG_LIFE = 80, ADD_LIFE = 40, MAX_ARROWS = 3;
    /**
     * The field spends FIELD_ARM ticks growing, during which it does nothing, and then stays
     * active for FIELD_LIFE ticks. That is 110 ticks from plant to expiry.
     */
    static final int FIELD_ARM = 10, FIELD_LIFE = 100;
    /** Blocks per tick. */
    static final double DRIFT = 0.18, MAX_DRIFT = 0.3;
    /**
     * The distance within which a drifting target counts as driven into the user. This triggers
     * the catch hit in tagTick.
     */
    static final double CATCH = 1.8;
    /**
     * The turning radius. Projectiles are caught within FIELD_RADIUS + 0.4, walkers within
     * FIELD_RADIUS + 0.3, and teammates leave the waiting set beyond FIELD_RADIUS + 0.8.
     */
    static final double FIELD_RADIUS = 1.8;

    /** The arrow that points out of a person at you. */
    static final class Tag {
        /**
         * A stuck arrow set on one target. arrows holds one flattened direction per arrow, and the
         * first direction points from the target toward the user at the moment of the hit.
         */
        final class_1309 target;
        final List<class_243> arrows = new ArrayList<>();
        /**
         * Compared against the target's Status.lastBurstAt. Any burst at or after this tick ends
         * the tag.
         */
        final int startedAt;
        /**
         * Mutable, unlike startedAt. ArrowTag.followUp can only push it later, never earlier.
         */
        int until;

        Tag(class_1309 target, class_243 first, int now) {
            this.target = target;
            arrows.add(first);
            this.startedAt = now;
            this.until = now + TAG_LIFE;
        }

        /** Net drift of all arrows, capped. */
        class_243 drift() {
            // Adds up each arrow scaled by DRIFT, then rescales the result to MAX_DRIFT if it is
            // longer. Two arrows in the same direction give 0.36, which is cut to 0.3. Two
            // opposite arrows sum to zero, which tagTick shows as ARROWS CANCEL. Two perpendicular
            // arrows give about 0.255 and are left uncapped.
            class_243 v = class_243.field_1353;
            for (class_243 a : arrows)
                v = v.method_1019(a.method_1021(DRIFT));
            double len = v.method_1033();
            return len > MAX_DRIFT ? v.method_1021(MAX_DRIFT / len) : v;
        }
    }

    /** The planted arrow turning everything that passes. */
    static final class Field {
        /**
         * The planted prop's fixed position and its turnable direction. dir is replaced by
         * TurningArrow.followUp, and the prop is re-placed to match.
         */
        final class_243 at;
        class_243 dir; // yaw-able
        final int armedAt, until;
        final StandProjectileEntity prop;
        /**
         * Entity ids of projectiles already redirected. Because add returns false for repeats,
         * each shot is turned and paid for only once.
         */
        final Set<Integer> turned = new HashSet<>(); // shots already caught
        /**
         * Maps an entity id to the tick it was last shoved or flung. Any entry younger than 20
         * ticks skips that walker.
         */
        final Map<Integer, Integer> lastShove = new HashMap<>();
        /**
         * Filled once in TurningArrow.start and only ever shrunk by fieldTick, so someone who
         * leaves and comes back is no longer exempt.
         */
        final Set<Integer> waiting = new HashSet<>(); // you and teammates inside when it was planted
        /**
         * Starting at -100 means the first re-aim press is never refused by the 10-tick gap in
         * TurningArrow.followUp.
         */
        int lastTurn = -100;

        Field(class_243 at, class_243 dir, int armedAt, int until, StandProjectileEntity prop) {
            this.at = at;
            this.dir = dir;
            this.armedAt = armedAt;
            this.until = until;
            this.prop = prop;
        }
    }

    /**
     * Per-user kit state, created by newState and read through rt.st(). guardUntil is the last
     * tick (exclusive) at which onIncoming will soften a hit.
     */
    static final class State {
        Tag tag;
        Field field;
        int guardUntil;
    }

    /**
     * Sets the kit's display metadata and binds one move to each slot. The resourceHow text states
     * the Vector gains and costs that the constants and hooks below implement.
     */
    public AwakingIIILeaves() {
        super("awaking_iii_leaves", "Awaking III Leaves");
        this.rig = RigFamily.HUMANOID;
        this.palette = new int[] { 15247674, 4173386, 14237760, 16765030, 15258544, 4868693 };
        this.resourceName = "Vector";
        this.resourceColor = -10759062;
        this.resourceHow = "Vector fills as you fight: +4 for every cut that lands, +10 when an arrow drives someone into a wall or into you, +6 for every shot your planted arrow turns, +8 for an Opposing Arrows counter. An arrow on someone costs 20 (10 for each arrow added), the planted arrow 20, Arrow Out 25, Vector Sum 60.";
        this.role = "Controller / redirection";
        this.canonStats = "------";
        this.user = "Mitsuba Higashikata";
        this.part = 8;
        this.plan = "Stick an arrow on them and it turns their energy back at you - they slide into your cuts unless they brace; add arrows to bend their path into a wall, and plant an arrow in the air to turn their shots around.";
        set(Slot.JAB, new ArrowCuts());
        set(Slot.HEAVY, new StackedArrows());
        set(Slot.SIGNATURE, new ArrowTag());
        set(Slot.SPECIAL_1, new TurningArrow());
        set(Slot.SPECIAL_2, new ArrowOut());
        set(Slot.DEFENSIVE, new OpposingArrows());
        set(Slot.MOBILITY, new LiftArrow());
        set(Slot.ULTIMATE, new VectorSum());
    }

    /**
     * Every user gets a fresh State with no tag, no field and a guard deadline of 0.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /* ------------------------------------------------ public readers ------------------------------------------------ */

    public static int arrowsOn(StandRuntime rt, class_1309 e) {
        // Counts arrows only when the current tag sits on this exact entity, so any other entity
        // gets 0.
        State s = (State) rt.st();
        return s.tag != null && s.tag.target == e ? s.tag.arrows.size() : 0;
    }

    public static boolean fieldUp(StandRuntime rt) {
        // True from planting until fieldTick or endField clears it, which includes the growing
        // ticks before the field is armed.
        return ((State) rt.st()).field != null;
    }

    public static class_243 fieldDir(StandRuntime rt) {
        // Returns null when no field is planted, so callers must check for null before using the
        // result.
        Field f = ((State) rt.st()).field;
        return f == null ? null : f.dir;
    }

    /* ------------------------------------------------ the arrow on a person ------------------------------------------------ */

    static void tag(StandRuntime rt, class_1309 e, class_243 dir) {
        // The previous tag is ended with no reason text before the new one starts, so the old
        // target's label is cleared and the kit never tracks two tags.
        State s = (State) rt.st();
        endTag(rt, null);
        class_243 d = BatchDUtil.flat(dir, rt.flatLook());
        s.tag = new Tag(e, d, rt.now());
        // Holds the target for two ticks. tagTick refreshes this every tick, so the hold lasts
        // exactly as long as the tag.
        Status.of(e).heldUntil = Math.max(Status.of(e).heldUntil, rt.now() + 2);
        rt.soundAt(e.method_19538(), class_3417.field_15151, 1, 1.3f);
        rt.soundAt(e.method_19538(), class_3417.field_28567, 1, 1);
        // With TAG_LIFE = 80, the label reads the value wholeSecs gives for 80 ticks. tagTick
        // rewrites it every 10 ticks with the time left.
        Tags.show(e, K_ARROW, "ARROW " + BatchDUtil.wholeSecs(TAG_LIFE) + "s", -8585348, 15);
        BatchDUtil.cue(e, 900, TAG_LIFE, 1, 0, rt.p.method_5628());
    }

    /**
     * The tag is detached before any feedback is shown, so an early return still leaves no tag
     * behind. With a reason the label is replaced by that text; without one it is cleared. A
     * removed target gets no label or cue update.
     */
    static void endTag(StandRuntime rt, String why) {
        State s = (State) rt.st();
        Tag t = s.tag;
        if (t == null)
            return;
        s.tag = null;
        if (t.target == null || t.target.method_31481())
            return;
        if (why != null)
            Tags.show(t.target, K_ARROW, why, -986896, 20);
        else
            Tags.clear(t.target, K_ARROW);
        BatchDUtil.cue(t.target, 900, 0, 0, 0, rt.p.method_5628());
    }

    /**
     * Checks run in a fixed order: a missing, distant or other-world target, expiry, a burst since
     * the tag started, guarding, then a wall hit, then a catch on the user, and only then the
     * slide. A wall hit therefore wins over a catch on the same tick.
     */
    static void tagTick(StandRuntime rt, State s, int now) {
        Tag t = s.tag;
        if (t == null)
            return;
        class_1309 e = t.target;
        // Targets that are dead, in another world or more than 40 blocks away lose the tag
        // silently, with no reason label.
        if (!BatchDUtil.live(e) || e.method_37908() != rt.level() || e.method_5739(rt.p) > 40) {
            endTag(rt, null);
            return;
        }
        if (now >= t.until) {
            endTag(rt, "ARROWS SPENT");
            return;
        }
        Status st = Status.of(e);
        if (st.lastBurstAt >= t.startedAt) {
            endTag(rt, "SHAKEN OFF");
            return;
        }
        if (BatchDUtil.guarding(e)) {
            endTag(rt, "BRACED");
            rt.soundAt(e.method_19538(), class_3417.field_15150, 0.8f, 1.4f);
            return;
        }
        // the only thing keeping them here
        st.heldUntil = Math.max(st.heldUntil, now + 2);
        // v is the capped net drift and len its length. The thresholds below are 0.1 for impacts
        // and 0.03 for movement and arrow particles.
        class_3218 level = rt.level();
        class_243 v = t.drift();
        double len = v.method_1033();
        // blown into a wall: 2 dmg / 10 stun, end of life
        if (len >= 0.1 && BatchDUtil.wallAhead(e, v)) {
            // The wall hit is given an origin one unit back along the drift, behind the target.
            // Vector is granted only if Combat.hit reports that the hit landed.
            Hit h = Hit.of(rt.p, e, 2).stun(10).flags(2048);
            h.origin = e.method_19538().method_1020(v.method_1029());
            if (Combat.hit(h))
                rt.addResource(10);
            level.method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                    14, 0.3, 0.5, 0.3, 0.2);
            level.method_14199(GREEN, e.method_23317(), e.method_23318() + 1, e.method_23321(), 16,
                    0.3, 0.5, 0.3, 0.05);
            rt.soundAt(e.method_19538(), class_3417.field_14833, 0.7f, 1.4f);
            endTag(rt, "SLAMMED");
            return;
        }
        // blown into YOU: 2 dmg / 10 stun, end of life
        class_243 toMe = rt.p.method_19538().method_1020(e.method_19538());
        // A catch needs the stand summoned, the user within CATCH, the drift heading the user's
        // way and a height gap under 2.5. For example, a drift toward a user 1.5 blocks away on
        // flat ground ends the tag here.
        if (len >= 0.1 && rt.summoned && toMe.method_37267() <= CATCH && v.method_1026(toMe) > 0
                && Math.abs(toMe.field_1351) < 2.5) {
            // The catch pushes the target away from the user, opposite toMe, after it slid in, and
            // counts the hit from the user's position.
            Hit h = Hit.of(rt.p, e, 2).stun(10).push(0.3, 0.1).dir(toMe.method_1021(-1)).flags(2049);
            h.origin = rt.p.method_19538();
            if (Combat.hit(BatchDUtil.safe(h)))
                rt.addResource(10);
            level.method_14199(class_2398.field_11227, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                    1, 0, 0, 0, 0);
            level.method_14199(GREEN, e.method_23317(), e.method_23318() + 1, e.method_23321(), 16,
                    0.3, 0.5, 0.3, 0.05);
            rt.soundAt(e.method_19538(), class_3417.field_14840, 1, 0.9f);
            endTag(rt, "DRIVEN INTO THE CUTS");
            return;
        }
        // they slide along the drift, but only while there is safe ground ahead
        if (len >= 0.03 && BatchDUtil.safeDistance(level, e.method_19538(), v, 1) >= 0.5) {
            // Only the horizontal velocity is replaced by the drift, and the current vertical
            // speed is kept. When safeDistance reports less than 0.5 of room, the target is left
            // where it is, so it is never pushed over a drop.
            class_243 cur = e.method_18798();
            e.method_18800(v.field_1352, cur.field_1351, v.field_1350);
            e.field_6037 = true;
        }
        // [VFX] the arrow itself, pointing back at whoever holds it
        if (now % 3 == 0 && len >= 0.03) {
            // Draws a chevron every third tick. The tip sits 0.9 ahead along the drift, and four
            // pairs of points step back 0.2 each and spread sideways 0.2 each.
            class_243 f = v.method_1029();
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            class_243 tip = e.method_19538().method_1019(f.method_1021(0.9)).method_1031(0, 0.1, 0);
            for (int i = 0; i <= 3; i++) {
                class_243 a = tip.method_1020(f.method_1021(i * 0.2)).method_1019(side.method_1021(i * 0.2));
                class_243 b = tip.method_1020(f.method_1021(i * 0.2)).method_1020(side.method_1021(i * 0.2));
                level.method_14199(GREEN_SMALL, a.field_1352, a.field_1351, a.field_1350, 1, 0, 0, 0, 0);
                level.method_14199(GREEN_SMALL, b.field_1352, b.field_1351, b.field_1350, 1, 0, 0, 0, 0);
            }
        }
        // Refreshes the label and cue every 10 ticks. A net drift under 0.03, as with opposite
        // arrows, shows ARROWS CANCEL and the time left; otherwise it shows the arrow count.
        if (now % 10 == 0) {
            int left = t.until - now;
            String text = len < 0.03 ? ("ARROWS CANCEL " + BatchDUtil.wholeSecs(left) + "s")
                    : ((t.arrows.size() > 1 ? t.arrows.size() + " ARROWS " : "ARROW ") + BatchDUtil.wholeSecs(left) + "s");
            Tags.show(e, K_ARROW, text, -8585348, 15);
            BatchDUtil.cue(e, 900, left, t.arrows.size(), 0, rt.p.method_5628());
        }
    }

    /* ------------------------------------------------ the planted arrow ------------------------------------------------ */

    static void endField(StandRuntime rt) {
        // Clears the field from state before discarding the prop, so fieldTick never sees a field
        // whose prop has been discarded.
        State s = (State) rt.st();
        Field f = s.field;
        if (f == null)
            return;
        s.field = null;
        BatchDUtil.discard(f.prop);
    }

    /**
     * Each tick the field first checks expiry and re-places the prop. While growing it only scales
     * the prop. Once armed it turns projectiles, prunes the waiting set, then shoves or flings
     * walkers.
     */
    static void fieldTick(StandRuntime rt, State s, int now) {
        Field f = s.field;
        if (f == null)
            return;
        class_3218 level = rt.level();
        // A removed or missing prop ends the field early, the same way expiry does.
        if (now >= f.until || f.prop == null || f.prop.method_31481()) {
            // expired or gone: the green disperses
            level.method_14199(GREEN_SMALL, f.at.field_1352, f.at.field_1351, f.at.field_1350, 12, 0.6, 0.3, 0.6,
                    0.02);
            endField(rt);
            return;
        }
        // The prop is re-placed every tick so it holds its position and the current dir, even
        // after a re-aim.
        BatchDUtil.place(f.prop, f.at, f.dir);
        // Growth runs from 0.35 scale up toward full size. With 5 ticks left, grow = 1 - 5/10 =
        // 0.5, which gives 0.35 + 0.325 = 0.675. The early return means a growing field turns and
        // shoves nothing.
        if (now < f.armedAt) {
            float grow = 1f - (f.armedAt - now) / (float) FIELD_ARM;
            f.prop.size(0.35f + 0.65f * grow);
            level.method_14199(LEAF, f.at.field_1352, f.at.field_1351, f.at.field_1350, 2, 0.3, 0.2, 0.3, 0.01);
            return;
        }
        f.prop.size(1f);
        // [VFX] turning circle
        if (now % 4 == 0) {
            // Draws twelve points 30 degrees apart on a circle of radius FIELD_RADIUS. Each point
            // advances 0.04 radians per tick, so the ring slowly spins.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6 + now * 0.04;
                level.method_14199(GREEN_SMALL, f.at.field_1352 + Math.cos(a) * FIELD_RADIUS, f.at.field_1351 - 0.6,
                        f.at.field_1350 + Math.sin(a) * FIELD_RADIUS, 1, 0, 0, 0, 0);
            }
        }
        // shots caught: turned to our side, once each
        for (class_1676 p : Shots.enemyProjectiles(level, rt.p, f.at, FIELD_RADIUS + 0.4)) {
            // Each caught projectile is sent along f.dir at factor 1.1 and grants 6 Vector. The
            // turned set stops the same shot from paying twice while it stays in range.
            if (!f.turned.add(p.method_5628()))
                continue;
            Shots.redirect(p, rt.p, f.dir, 1.1);
            rt.addResource(6);
            level.method_14199(GREEN, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.15, 0.15, 0.15, 0.05);
            rt.soundAt(p.method_19538(), class_3417.field_14600, 0.9f, 1.6f);
        }
        // Drops waiting ids whose entity is gone or whose centre is more than 2.6 from the field.
        // From the next check on, they can be flung like anyone else.
        if (!f.waiting.isEmpty())
            f.waiting.removeIf(id -> {
                class_1297 w = level.method_8469(id);
                return w == null || w.method_5829().method_1005().method_1022(f.at) > FIELD_RADIUS + 0.8;
            });
        // walkers: enemies driven its way, you and teammates flung its way, once a second each
        for (class_1309 e : level.method_8390(class_1309.class, new class_238(f.at, f.at).method_1014(FIELD_RADIUS),
                x -> x.method_5805() && x.method_5829().method_1005().method_1022(f.at) <= FIELD_RADIUS + 0.3)) {
            // The 20-tick cooldown is checked before the side test. Someone who is neither
            // teammate nor valid enemy never gets an entry, so they are re-checked every tick.
            Integer last = f.lastShove.get(e.method_5628());
            if (last != null && now - last < 20)
                continue;
            // Any entity that is neither the user nor a teammate goes down this branch. Only valid
            // enemies are hit, driven along f.dir with the hit counted from one unit behind the
            // field. In every case the branch ends with continue.
            if (e != rt.p && !BatchDUtil.teammate(rt.p, e)) {
                if (BatchDUtil.enemy(rt, e) && Hitbox.valid(rt.p, e)) {
                    f.lastShove.put(e.method_5628(), now);
                    Hit h = Hit.of(rt.p, e, 1.5f).stun(8).push(3, 0.15).dir(f.dir).flags(2048);
                    h.origin = f.at.method_1020(f.dir);
                    Combat.hit(BatchDUtil.safe(h));
                    level.method_14199(GREEN, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10, 0.3, 0.4, 0.3, 0.05);
                    rt.soundAt(e.method_19538(), class_3417.field_15224, 0.9f, 1.2f);
                }
                continue;
            }
            // already inside when it was planted: left alone until they step out
            if (f.waiting.contains(e.method_5628()))
                continue;
            // Allies and the user are flung along dir at 0.9 with 0.28 added upward. The user goes
            // through rt.velocity, and other entities have their velocity set directly.
            f.lastShove.put(e.method_5628(), now);
            class_243 boost = f.dir.method_1021(0.9).method_1031(0, 0.28, 0);
            if (e == rt.p)
                rt.velocity(boost);
            else {
                e.method_18799(boost);
                e.field_6037 = true;
            }
            // Fall damage is suppressed for 40 ticks, extending any longer suppression already in
            // place, so the fling cannot hurt on landing.
            Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, now + 40);
            rt.soundAt(e.method_19538(), class_3417.field_28567, 1f, 1.5f);
        }
        // The countdown is shown on the prop entity itself, not on any target.
        if (now % 10 == 0)
            Tags.show(f.prop, K_FIELD, "ARROW " + BatchDUtil.wholeSecs(f.until - now) + "s", -8585348, 15);
    }

    /**
     * The tag is processed before the field on each tick. Both read the same now value.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        tagTick(rt, s, now);
        fieldTick(rt, s, now);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // A hit from the thrown arrow projectile tags the target, unless it was blocked, the
        // target is missing or it is dead. The direction is from target to user, so the drift
        // points toward where the user stood at impact. This branch never grants the ordinary hit
        // Vector.
        if (hit.via instanceof StandProjectileEntity sp && K_ARROW.equals(sp.visual())) {
            // the thrown arrow sticks on whoever it hits
            if (!hit.blocked && hit.target != null && hit.target.method_5805())
                tag(rt, hit.target, rt.p.method_19538().method_1020(hit.target.method_19538()));
            return;
        }
        // Other hits grant 4 Vector only when they carry flag 1 and none of flags 256, 64 or 4096.
        if (hit.has(1) && !hit.has(256) && !hit.has(64) && !hit.has(4096))
            rt.addResource(4);
    }

    /**
     * Bit 0 means the tag can still take an arrow, bit 1 means a field is up, and bits 2 to 3 hold
     * the arrow count capped at 3. A two-arrow tag with a field gives 1 | 2 | 8 = 11, and a full
     * three-arrow tag alone gives 12.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.tag != null && BatchDUtil.live(s.tag.target)) {
            if (s.tag.arrows.size() < MAX_ARROWS)
                f |= 1;
            f |= Math.min(3, s.tag.arrows.size()) << 2;
        }
        if (s.field != null)
            f |= 2;
        return f;
    }

    /* ------------------------------------------------ defense: opposing arrows ------------------------------------------------ */

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // A hit is softened only while the current action is OpposingArrows, before guardUntil,
        // and only when it lacks flags 32, 64 and 4096.
        State s = (State) rt.st();
        int now = rt.now();
        if (rt.action instanceof OpposingArrows && now < s.guardUntil && !hit.has(32)
                && !hit.has(64) && !hit.has(4096)) {
            // Zeroing guardUntil uses up the window, so only the first qualifying hit is halved.
            // The ActionData flag tells OpposingArrows.tick that the counter landed.
            s.guardUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.addResource(8);
            rt.sound(class_3417.field_15151, 1.2f, 0.7f);
            class_1309 a = hit.attacker;
            // Only a living attacker other than the user, closer than 5 blocks, is turned aside.
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 5) {
                // The side push runs one tick later and checks again that the attacker is alive.
                // It picks whichever side, left or right of the attacker's line of approach, has
                // more safe room up to 3.5; a tie picks left.
                rt.schedule(1, () -> {
                    if (!a.method_5805())
                        return;
                    class_243 in = BatchDUtil.flat(a.method_19538().method_1020(rt.p.method_19538()), rt.flatLook());
                    class_243 left = new class_243(-in.field_1350, 0, in.field_1352);
                    class_243 right = left.method_1021(-1);
                    class_3218 level = rt.level();
                    class_243 side = BatchDUtil.safeDistance(level, a.method_19538(), left, 3.5)
                            >= BatchDUtil.safeDistance(level, a.method_19538(), right, 3.5) ? left : right;
                    // The push direction is the chosen side plus 0.3 of the inward direction, so
                    // the attacker is shoved sideways and slightly past the user.
                    Hit h = Hit.of(rt.p, a, 0.5f).stun(8).push(2.5, 0.1).dir(side.method_1019(in.method_1021(0.3)))
                            .flags(2176);
                    h.origin = rt.p.method_19538();
                    Combat.hit(BatchDUtil.safe(h));
                    level.method_14199(GREEN, a.method_23317(), a.method_23318() + 1, a.method_23321(), 12, 0.3, 0.4, 0.3, 0.05);
                });
            }
        }
        // Always returns false, whether or not the hit was softened.
        return false;
    }

    /* ------------------------------------------------ lifecycle ------------------------------------------------ */

    @Override
    public void onDesummon(StandRuntime rt) {
        // A null state returns early. Otherwise the stand's tag and field are removed quietly,
        // with no reason label on the target.
        State s = (State) rt.st();
        if (s == null)
            return;
        endTag(rt, null); // the arrows go home with the stand
        endField(rt);
    }

    /**
     * Does the same teardown as onDesummon and also closes any open guard window.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null)
            return;
        endTag(rt, null);
        endField(rt);
        s.guardUntil = 0;
    }

    /**
     * Preparing the signature slot drops the current tag, and preparing special 1 drops the
     * planted field.
     */
    @Override
    public void smokePrepare(StandRuntime rt, Slot slot) {
        if (slot == Slot.SIGNATURE)
            endTag(rt, null);
        if (slot == Slot.SPECIAL_1)
            endField(rt);
    }

    /**
     * NPC move choices. Ranges and meter checks mirror the costs, for example the shove-off option
     * needs FIELD_COST × 4 = 80 Vector. The custom rule adds arrows toward walls.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Cut up close; throw an arrow on them so they slide back into your cuts, add arrows to bend them into a wall; plant an arrow to turn their shots; Vector Sum on a hurt or stunned target")
                .range(3.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2f))
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.3).weight(3f).after(Slot.JAB, 14))
                // a guarding target gets the full stack, which cracks guard
                .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.3).weight(3f).when(Ctx::targetGuarding))
                .opt(Opt.tap(Slot.SIGNATURE).range(3.5, 16).lead(1.6).weight(6f)
                        .when(c -> ((State) c.st()).tag == null && c.meter() >= TAG_COST && !c.saving())
                        .note("arrow tag: drive them into your cuts"))
                // an arrow on them, then keep hitting: stacked
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.6).weight(7f)
                        .when(c -> ((State) c.st()).tag != null && ((State) c.st()).tag.target == c.target)
                        .note("stacked arrows as they arrive"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 14).weight(4f)
                        .when(c -> c.incomingProjectile() && c.meter() >= FIELD_COST).note("turn their shots"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2.0, 4.5).weight(2f)
                        .when(c -> c.closing() && c.meter() >= FIELD_COST * 4).note("shove them off"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 3.0).weight(3f)
                        .when(c -> c.meter() >= OUT_COST && (c.enemiesWithin(2.8) >= 2 || c.hp() < 0.4f))
                        .note("arrow out"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 16).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 5).weight(10f)
                        .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.55f))
                        .note("vector sum"))
                .custom(c -> {
                    // Works only on a tag already on the current target that can take another
                    // arrow, with at least TAG_COST meter and no saving.
                    State s = (State) c.st();
                    Tag t = s.tag;
                    if (t == null || t.target != c.target || t.arrows.size() >= MAX_ARROWS || c.meter() < TAG_COST
                            || c.saving())
                        return false;
                    // a wall ahead along their drift: add an arrow that way
                    class_243 drift = t.drift();
                    // Casts a block ray 4 blocks along the normalised drift from 0.6 above the
                    // target's feet. A drift of 0.05 or less is too weak to aim with.
                    if (drift.method_1033() > 0.05) {
                        class_243 f = drift.method_1029();
                        class_3965 r = Hitbox.blockRay(c.rt.level(),
                                c.target.method_19538().method_1031(0, 0.6, 0), f, 4, c.target);
                        // If a block is hit and more than 6 ticks have passed, the NPC turns its
                        // look along the drift and follows up the signature. ArrowTag.followUp
                        // adds its flat look, so the new arrow strengthens the drift into that
                        // wall.
                        if (r.method_17783() != class_239.class_240.field_1333 && c.sinceLast() > 6) {
                            c.lookAt(c.me.method_33571().method_1019(f.method_1021(5)), 6);
                            c.followUp(Slot.SIGNATURE);
                            return true;
                        }
                    }
                    return false;
                });
    }

    /* ------------------------------------------------ moves ------------------------------------------------ */

    /** Jab: three arrow cuts. */
    static final class ArrowCuts extends ChainJab {
        ArrowCuts() {
            // Three chained strikes with rising damage and stun. The last one pushes hardest, 0.8
            // against 0.3.
            super("Arrow Cuts", 3, 5,
                    Strike.of(1.5f).reach(3).stun(6).push(0.3).sound(class_3417.field_14706, 1.4f),
                    Strike.of(1.6f).reach(3).stun(7).push(0.3).sound(class_3417.field_14706, 1.3f),
                    Strike.of(2.0f).reach(3).stun(10).push(0.8)
                            .sound(class_3417.field_14840, 1.2f));
            info("3 arrow cuts, 1.5 / 1.6 / 2.0 dmg, 3 reach (+4 Vector a hit)");
        }
    }

    /** Heavy: held, arrows stacking the same way; a full stack cracks guard. */
    static final class StackedArrows extends ChargedStrike {
        /**
         * The two strikes are the lowest and highest charge versions. The higher one adds flag 8,
         * a larger stun and a push with a vertical part.
         */
        StackedArrows() {
            super("Stacked Arrows", 70, 16,
                    Strike.of(3.2f).reach(3.2).stun(10).push(0.6),
                    Strike.of(4.3f).reach(3.4).stun(16).push(1.2, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks, arrows stacking the same way: 3.2 to 4.3 dmg, 3.4 reach; a full stack cracks guard and drives them 1.2 blocks";
        }
        @Override
        protected void onFire(StandRuntime rt, float charge) {
            // Draws the stack as n = 1 + round(charge × 3) particle groups 0.35 apart. Charge 0
            // gives 1, 0.5 gives 3 (1.5 rounds up) and full charge gives 4. The sound pitch rises
            // from 0.8 to 1.2 with charge.
            int n = 1 + Math.round(charge * 3);
            class_243 f = rt.flatLook();
            class_243 at = rt.p.method_19538().method_1019(f.method_1021(1.6)).method_1031(0, 1.0, 0);
            for (int i = 0; i < n; i++) {
                class_243 p = at.method_1019(f.method_1021(i * 0.35));
                rt.level().method_14199(GREEN, p.field_1352, p.field_1351, p.field_1350, 3, 0.05, 0.05, 0.05, 0);
            }
            rt.sound(class_3417.field_14600, 0.8f, 0.8f + charge * 0.4f);
        }
    }

    /** Z: the arrow that points at you. */
    static final class ArrowTag extends Move {
        /**
         * Throwing the arrow costs TAG_COST. A second press while a tag is live adds an arrow
         * through followUp instead.
         */
        ArrowTag() {
            super("Arrow Tag", 90);
            stamina = 6;
            resourceCost = TAG_COST;
            info = "20 Vector. Throw an arrow (1.6 blocks a tick, about 19 blocks): 1.5 dmg, and it sticks for 4 s pointing back at you - they slide 3.6 blocks a second toward where you stood when it hit (never over a drop). Driven into you (within 1.8): 2 dmg, 10 stun (+10 Vector) and it falls off; driven into a wall, the same. Z again: add an arrow the way you face (10 Vector, up to 3; arrows add up to 6 blocks a second, opposite ones cancel; each added arrow keeps them on for at least 2 s from then). Guarding or Resolve Burst shakes it off; putting your stand away takes your arrows back";
        }

        /**
         * Returns false, leaving the press to the normal path, when there is no live tag or the
         * tag is full. Once it takes the press it returns true even when Vector is short, so a
         * failed add never throws a new arrow.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            Tag t = s.tag;
            if (t == null || !BatchDUtil.live(t.target) || t.arrows.size() >= MAX_ARROWS)
                return false;
            if (!rt.spendResource(ADD_COST)) {
                rt.deny("Needs " + (int) ADD_COST + " Vector");
                return true;
            }
            // The new arrow points the way the user faces, flattened. The tag's life becomes the
            // later of its old end and now + ADD_LIFE. For example, a tag ending at 180 given an
            // arrow at tick 150 runs to 190, but one added at 120 keeps 180.
            t.arrows.add(rt.flatLook());
            t.until = Math.max(t.until, rt.now() + ADD_LIFE);
            class_1309 e = t.target;
            rt.anim(11);
            rt.sound(class_3417.field_14600, 1, 1.5f);
            rt.level().method_14199(GREEN, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10, 0.3, 0.4, 0.3, 0.05);
            Tags.show(e, K_ARROW, t.arrows.size() + " ARROWS", -8585348, 15);
            BatchDUtil.cue(e, 900, t.until - rt.now(), t.arrows.size(), 0, rt.p.method_5628());
            return true;
        }

        /**
         * Only checks that there is enough Vector. The cost is taken when the arrow is released in
         * tick.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < TAG_COST) {
                rt.deny("Needs " + (int) TAG_COST + " Vector");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(4);
            return true;
        }

        /**
         * Vector is spent at tick 4, when the windup ends. If spending fails, the move stops and
         * nothing is fired.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                if (!rt.spendResource(TAG_COST))
                    return false;
                // The projectile lives 12 ticks at speed 1.6, about 19 blocks. It is named K_ARROW
                // so onDealtHit can recognise its hits.
                StandProjectileEntity p = Shots.projectile(rt, K_ARROW, 1.5f, 6);
                p.life = 12;
                p.push = 0.1;
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0);
                Shots.fire(rt, p, from, rt.look(), 1.6);
                rt.sound(class_3417.field_14600, 1, 1.2f);
            }
            // The action runs through tick 9, leaving recovery after the throw.
            return t < 10;
        }

        /**
         * HUD bit 0 from hudFlags switches the label and price to the add-arrow version.
         */
        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Add Arrow" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 1) != 0 ? ADD_COST : TAG_COST;
        }

        @Override
        public String costText() {
            return "20 (10 to add)";
        }
    }

    /** R: the arrow that turns what comes at you. */
    static final class TurningArrow extends Move {
        /**
         * Planting costs FIELD_COST. Re-aiming an existing field through followUp is free.
         */
        TurningArrow() {
            super("Turning Arrow", 110);
            stamina = 6;
            resourceCost = FIELD_COST;
            info = "20 Vector. Plant a big arrow in the air 3 blocks ahead (nearer if an enemy stands there), pointing the way you face; it takes 10 ticks to grow and lasts 5 s. Enemy shots that pass within 2.2 of it turn and fly its way as yours (+6 Vector each); enemies who walk into it take 1.5 dmg, 8 stun and are driven 3 blocks its way (once a second); you and your team are flung its way when you step into it. R again: turn it to point the way you face (free, once every half second). Putting your stand away takes it down";
        }

        /**
         * Returns false when no field exists, so the press can plant a new one. During the 10-tick
         * turn gap it returns true without turning, which swallows the press.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            Field f = s.field;
            if (f == null)
                return false;
            int now = rt.now();
            if (now - f.lastTurn < 10)
                return true;
            f.lastTurn = now;
            // The new direction is set before re-placing the prop, so fieldTick and the prop agree
            // from this tick on.
            f.dir = rt.flatLook();
            BatchDUtil.place(f.prop, f.at, f.dir);
            rt.anim(11);
            rt.soundAt(f.at, class_3417.field_28567, 1, 1.8f);
            rt.level().method_14199(GREEN, f.at.field_1352, f.at.field_1351, f.at.field_1350, 10, 0.4, 0.2, 0.4, 0.03);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < FIELD_COST) {
                rt.deny("Needs " + (int) FIELD_COST + " Vector");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Spends first, then replaces any existing field, so a failed payment leaves the old
            // field standing.
            if (!rt.spendResource(FIELD_COST))
                return false;
            endField(rt);
            class_3218 level = rt.level();
            class_243 dir = rt.flatLook();
            class_243 base = rt.p.method_19538().method_1031(0, 1, 0);
            // three blocks out if that is open air, nearer if somebody is standing there
            double room = BatchDUtil.safeDistance(level, rt.p.method_19538(), dir, 3);
            // room is the open distance ahead, up to 3. The candidates are min(3, max(1.2, room)),
            // then 2, then 1.2, and the first candidate with no enemy within FIELD_RADIUS wins. If
            // all are occupied, at ends at 1.2. With room 2.5, the order tried is 2.5, 2, 1.2.
            class_243 at = base.method_1019(dir.method_1021(Math.max(1.2, room)));
            for (double d : new double[] { Math.min(3, Math.max(1.2, room)), 2, 1.2 }) {
                class_243 c = base.method_1019(dir.method_1021(d));
                boolean occupied = false;
                for (class_1309 e : Hitbox.sphere(level, rt.p, c, FIELD_RADIUS))
                    if (BatchDUtil.enemy(rt, e)) {
                        occupied = true;
                        break;
                    }
                at = c;
                if (!occupied)
                    break;
            }
            int now = rt.now();
            // The prop starts at 0.35 scale, which matches fieldTick's growth curve at grow = 0.
            StandProjectileEntity prop = BatchDUtil.prop(rt, "a3l_vector", at, dir, 0.35f);
            State s = (State) rt.st();
            s.field = new Field(at, dir, now + FIELD_ARM, now + FIELD_ARM + FIELD_LIFE, prop);
            // you and teammates already inside are not flung until they step out
            for (class_1309 e : level.method_18467(class_1309.class, new class_238(at, at).method_1014(FIELD_RADIUS + 0.8))) {
                // Only the user and teammates whose centre is within FIELD_RADIUS + 0.8 of the
                // field enter the waiting set. They are left alone until the set is pruned.
                if (e != rt.p && !BatchDUtil.teammate(rt.p, e))
                    continue;
                if (e.method_5829().method_1005().method_1022(at) <= FIELD_RADIUS + 0.8)
                    s.field.waiting.add(e.method_5628());
            }
            rt.anim(7);
            rt.soundAt(at, class_3417.field_28558, 1.2f, 1);
            rt.soundAt(at, class_3417.field_14600, 0.7f, 0.6f);
            // Returns false after the single start call.
            return false;
        }

        /**
         * HUD bit 1, set while a field exists, turns the button into a free re-aim.
         */
        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Turn Arrow" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 2) != 0 ? 0 : FIELD_COST;
        }
    }

    /** Arrow Out: everything that points in, points out. */
    static final class ArrowOut extends Move {
        /**
         * Costs OUT_COST. It clears the user's own harmful state, pushes nearby enemies outward
         * and turns nearby enemy shots.
         */
        ArrowOut() {
            super("Arrow Out", 300);
            stamina = 6;
            resourceCost = OUT_COST;
            info = "25 Vector: arrows point out of your body - clears heat, burning, tethers, roots and harmful effects on you; everyone within 2.8 takes 1.5 dmg, 8 stun and is driven 2.5 blocks away; enemy shots within 3.5 turn outward as yours";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < OUT_COST) {
                rt.deny("Needs " + (int) OUT_COST + " Vector");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(OUT_COST))
                return false;
            int now = rt.now();
            Status st = Status.of(rt.p);
            // harmful state on yourself cleared
            st.heat = 0;
            // Root and hold are clamped to end now instead of being zeroed, so a value already in
            // the past stays unchanged.
            st.burnUntil = 0;
            st.tether = null;
            st.slingUntil = 0;
            st.rootUntil = Math.min(st.rootUntil, now);
            st.heldUntil = Math.min(st.heldUntil, now);
            // Iterates a copy of the effect collection, because removing effects while looping
            // over the live collection would break the iteration. Only effects whose category
            // equals class_4081.field_18272 are removed.
            for (class_1293 fx : new ArrayList<>(rt.p.method_6026()))
                if (fx.method_5579().comp_349().method_18792() == class_4081.field_18272)
                    rt.p.method_6016(fx.method_5579());
            rt.p.method_5646();
            class_3218 level = rt.level();
            class_243 c = rt.p.method_19538().method_1031(0, 1, 0);
            // Enemies whose hitbox is in a 2.8 sphere around the user's chest are driven away
            // along the flattened line from the user to each of them.
            for (class_1309 e : Hitbox.sphere(level, rt.p, c, 2.8)) {
                if (!BatchDUtil.enemy(rt, e))
                    continue;
                class_243 d = BatchDUtil.flat(e.method_19538().method_1020(rt.p.method_19538()), rt.flatLook());
                Hit h = Hit.of(rt.p, e, 1.5f).stun(8).push(2.5, 0.15).dir(d).flags(2048);
                h.origin = rt.p.method_19538();
                Combat.hit(BatchDUtil.safe(h));
            }
            // Each projectile within 3.5 is sent outward from the chest point. One sitting almost
            // exactly on that point uses the look direction instead, so a near-zero vector is
            // never normalised.
            for (class_1676 p : Shots.enemyProjectiles(level, rt.p, c, 3.5)) {
                class_243 d = p.method_19538().method_1020(c);
                Shots.redirect(p, rt.p, d.method_1027() < 0.0001 ? rt.look() : d.method_1029(), 1.0);
            }
            // Draws 16 spokes 22.5 degrees apart, each with 3 points from 1.4 to 2.6 out.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
                for (int k = 1; k <= 3; k++) {
                    class_243 p = c.method_1019(dir.method_1021(0.8 + k * 0.6));
                    level.method_14199(GREEN_SMALL, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
                }
            }
            rt.anim(22);
            rt.sound(class_3417.field_28565, 1.2f, 0.9f);
            rt.sound(class_3417.field_14600, 1, 0.7f);
            return false;
        }
    }

    /** Defensive: the arrows that meet in the air. */
    static final class OpposingArrows extends Move {
        /**
         * A free guard with a 10-tick window. onIncoming reads the window through
         * State.guardUntil.
         */
        OpposingArrows() {
            super("Opposing Arrows", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved (+8 Vector), and an attacker within 5 blocks is turned aside - 8 stun, driven 2.5 blocks to the side. Whiff = 14 recovery";
        }

        /**
         * Resets the action data so a flag left from an earlier action cannot count as a landed
         * counter. The window then closes 10 ticks from now.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_28559, 1, 1.6f);
            class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4));
            rt.level().method_14199(GREEN_SMALL, f.field_1352, f.field_1351 + 1, f.field_1350, 8, 0.4, 0.4, 0.1, 0.01);
            return true;
        }

        /**
         * Without a counter, tick 11 applies 14 recovery and the action ends. With a counter it
         * runs on to tick 12 and gets no recovery.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag)
                rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closes the window however the action ends, so a leftover deadline can never soften hits
         * during other actions.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    /** Mobility: an arrow on yourself, and off you go. */
    static final class LiftArrow extends Move {
        /**
         * A leap along the look direction. Fall damage is suppressed for 50 ticks (2.5 s),
         * extending any longer suppression.
         */
        LiftArrow() {
            super("Lift Arrow", 70);
            stamina = 10;
            info = "An arrow on yourself, the way you look (aim up to rise): a long leap that way, no fall damage for 2.5 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // A look pointing steeply down, with a vertical part below -0.2, is replaced by the
            // flat look, so the leap never aims into the ground.
            class_243 dir = rt.look();
            if (dir.field_1351 < -0.2)
                dir = rt.flatLook();
            // Speed 1.15 along the direction plus 0.25 upward. Looking straight ahead gives a flat
            // leap with a small lift.
            rt.velocity(dir.method_1021(1.15).method_1031(0, 0.25, 0));
            Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 50);
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(GREEN, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_28567, 1, 1.6f);
            return false;
        }
    }

    /** Ultimate: the arrows that add to one. */
    static final class VectorSum extends Move {
        /**
         * Costs ULT_COST, but the Vector is spent only when the telegraph ends, so a cancelled or
         * failed cast costs nothing.
         */
        VectorSum() {
            super("Vector Sum", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Vector. 12-tick telegraph (ARROWS CONVERGE over them, a ring of arrows round them) on the one you face within 5.5: six arrows cut in, 1 dmg each, then their sum lands: 3.5 dmg, 16 stun, driven 3 blocks the way you face. 9.5 max. They escape by leaving 7 blocks during the telegraph. Nobody there: no Vector spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Vector");
                return false;
            }
            return true;
        }

        /**
         * The target is chosen once, with BatchDUtil.findTarget(rt, 5.5, 40). With no target the
         * move sets recovery and a 100-tick slot cooldown and stops right away.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchDUtil.findTarget(rt, 5.5, 40);
            rt.anim(3);
            rt.windup(12);
            if (d.target == null) {
                rt.recover(12);
                BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody close enough for the arrows");
                return false;
            }
            // The label and a 32-tick cue go on the target, matching the 32-tick length of tick.
            Tags.show(d.target, K_SUM, "ARROWS CONVERGE", -42406, 14);
            BatchDUtil.cue(d.target, 901, 32, 0, 0, rt.p.method_5628());
            rt.sound(class_3417.field_28558, 1.4f, 0.6f);
            return true;
        }

        /**
         * True only for a living entity within r of the user that is visible from the user's eye
         * to the entity's hitbox centre. Every later stage of the ultimate uses this same check.
         */
        static boolean reach(StandRuntime rt, class_1309 e, double r) {
            return e != null && e.method_5805() && e.method_5739(rt.p) <= r
                    && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_5829().method_1005(), rt.p);
        }

        /**
         * Timeline: ticks 0 to 11 telegraph, tick 12 commits or aborts, even ticks 14 to 24 land
         * six 1-damage arrows, tick 27 lands the 3.5 finisher, and the action ends after tick 31.
         * That makes 6 + 3.5 = 9.5 at most.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            class_3218 level = rt.level();
            if (t < 12) {
                // [VFX] ring of arrows converging
                if (e != null && e.method_5805() && t % 2 == 0)
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4 + t * 0.1;
                        class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
                        for (int k = 0; k < 3; k++) {
                            class_243 p = e.method_19538().method_1019(out.method_1021(2.2 - k * 0.35)).method_1031(0, 1, 0);
                            level.method_14199(GREEN_SMALL, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
                        }
                    }
                return true;
            }
            if (t == 12) {
                // Aborts when the target left 7 blocks, lost sight or died, or when Vector can no
                // longer be paid. It then clears the label and cue and applies the same recovery
                // and short cooldown as having no target.
                if (!reach(rt, e, 7.0) || !rt.spendResource(ULT_COST)) {
                    if (e != null) {
                        Tags.clear(e, K_SUM);
                        BatchDUtil.cue(e, 901, 0, 0, 0, rt.p.method_5628());
                    }
                    rt.recover(12);
                    BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                rt.anim(5);
                rt.barraging = true;
            }
            if (t >= 14 && t <= 24 && t % 2 == 0) {
                if (reach(rt, e, 7.0)) {
                    // six arrows, from different bearings around them
                    double a = t * 0.9;
                    // The bearing is t × 0.9 radians, so ticks 14, 16, 18, 20, 22 and 24 strike
                    // from six different points 2 blocks out and 1.2 up. Each arrow checks reach
                    // on its own, so a target that slips out skips only those arrows.
                    class_243 from = e.method_19538().method_1031(Math.cos(a) * 2, 1.2, Math.sin(a) * 2);
                    Hit h = Hit.of(rt.p, e, 1.0f).stun(6).flags(2112);
                    h.origin = from;
                    Combat.hit(h);
                    class_243 c = e.method_19538().method_1031(0, 1, 0);
                    for (int k = 0; k < 5; k++) {
                        class_243 p = from.method_35590(c, k / 5.0);
                        level.method_14199(GREEN, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
                    }
                }
                rt.sound(class_3417.field_15151, 0.8f, 1 + (t % 6) * 0.08f);
            }
            // The finisher drives the target 3 blocks along the flat look. The strike sound plays
            // even when the target is out of reach.
            if (t == 27) {
                rt.barraging = false;
                rt.anim(4);
                if (reach(rt, e, 7.0)) {
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(16).push(3.0, 0.3).dir(rt.flatLook())
                            .flags(2112);
                    Combat.hit(BatchDUtil.safe(h));
                    level.method_14199(GREEN, e.method_23317(), e.method_23318() + 1, e.method_23321(), 30, 0.4, 0.6, 0.4, 0.15);
                    level.method_14199(class_2398.field_11227, e.method_23317(), e.method_23318() + 1, e.method_23321(), 2, 0.2, 0.2, 0.2, 0);
                }
                rt.sound(class_3417.field_14999, 1.2f, 0.8f);
                if (e != null)
                    Tags.clear(e, K_SUM);
            }
            return t < 32;
        }

        /**
         * Runs on every ending, interrupted or not. It clears barraging, the label and the cue, so
         * none of them outlive the move.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.barraging = false;
            ActionData d = ActionData.of(rt);
            if (d.target != null) {
                Tags.clear(d.target, K_SUM);
                BatchDUtil.cue(d.target, 901, 0, 0, 0, rt.p.method_5628());
            }
        }
    }

    /**
     * Formats with one decimal under Locale.ROOT, so the separator is a dot whatever the machine's
     * locale.
     */
    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
