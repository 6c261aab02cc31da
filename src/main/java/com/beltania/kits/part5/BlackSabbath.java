/*
 * Runs a stand kit whose stand leaves its owner to sit in shade or in a fighter's cast shadow, and
 * fights from there. Each fighter's cast shadow is worked out from the sky angle. Moves record
 * their progress in a per-runtime State object, and the kit tick then drives the dive travel,
 * checks the lurk for shake-off, torchlight, range and lost shade, drains any held soul, and runs
 * the Lighter's arm, snuff and relight cycle. Soul Pull roots and seals a target whose shadow is
 * near the stand and links the two with a one-hit line. release and recall undo that state and are
 * called from the hold checks, the hurtbox and line listeners, desummon and removal. A playbook
 * tells an automated fighter when to press each slot.
 */
package com.beltania.kits.part5;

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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Black Sabbath: the stand dives from shadow to shadow, holds a soul
 *  from its own shadow and drains it; the Arrow finishes the held soul. */
public class BlackSabbath extends StandKit {

    /**
     * Fills the kit's display and resource fields, then binds one move object to each of the eight
     * slots. The resource text quotes the costs that canStart, start and recall charge below: 20,
     * 10 plus 2 per lit block, 15, 60, and the 10-point burn.
     */
    public BlackSabbath() {
        super("black_sabbath", "Black Sabbath");
        rig = RigFamily.HUMANOID;
        palette = new int[]{ 1512479, 3812693, 14999243, 15909198 };
        modelScale = 1.05f;
        resourceName = "Shadow";
        resourceColor = -8758360;
        resourceHow = "Shadow fills while Black Sabbath lurks in a shadow "
            + "near an enemy, when its blows land and while it drains a held "
            + "soul. Torchlight burning it out of the shade costs 10. Spend it on "
            + "Soul Pull (20), Shadow Dive (10 + 2 per lit block crossed), the Lighter ("
            + "15) and the Arrow (60).";
        role = "Shadow lurker / soul grabber";
        canonStats = "EAAAEE";
        user = "Polpo";
        part = 5;
        plan = "Send the stand from shadow to shadow until it sits in "
            + "theirs, then grab the shadow, drag their stand out and pierce "
            + "them with the Arrow - and keep them out of the light.";
        set(Slot.JAB, new ShadowHands());
        set(Slot.HEAVY, new ShadowDrag());
        set(Slot.SIGNATURE, new SoulPull());
        set(Slot.SPECIAL_1, new ShadowDive());
        set(Slot.SPECIAL_2, new TheLighter());
        set(Slot.DEFENSIVE, new IntoTheShade());
        set(Slot.MOBILITY, new ShadowSwap());
        set(Slot.ULTIMATE, new TheArrow());
    }

    /**
     * Each runtime gets its own State, and every static helper reaches it by casting rt.st().
     * Those casts assume this kit created that state.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Mutable per-runtime record shared by the moves, the tick and the hurtbox and line listeners.
     * lurk and diveArrive together give the stand's phase: diveArrive >= 0 means travelling, lurk
     * non-null with diveArrive < 0 means parked, and both clear means the stand is with its owner.
     */
    static final class State {
        class_243 lurk;            // where the stand lurks (null = not lurking)
        class_1309 lurkOn;         // whose shadow it sits in
        /**
         * Tick when the stand started on its current shadow owner. setLurk resets it only when the
         * owner changes, and the tick shakes the stand off after 120 ticks on someone else.
         */
        int lurkSince;
        class_3222 ridden;         // who the ride is currently shown to
        /**
         * Text shown after "IN: " in the owner's label. lurkLabelled records whether that label
         * has been shown since the last recall, so setLurk shows it once more even when the text
         * is unchanged.
         */
        String lurkWhere;
        boolean lurkLabelled;
        /**
         * Dive endpoints and the owner of the destination shadow. The tick interpolates between
         * diveFrom and diveTo from diveStart until diveArrive, and arrive copies diveTo and diveOn
         * into the lurk.
         */
        class_243 diveFrom, diveTo;
        class_1309 diveOn;
        int diveStart;
        /**
         * -1 means no dive is in flight; onTarget, the lurk tick, hudFlags and the move checks all
         * test it against 0.
         */
        int diveArrive = -1;
        /**
         * Target of Soul Pull and the tick its hold ends; release resets these to null and 0.
         */
        class_1309 held;
        int heldUntil;
        /**
         * Line drawn from the held target's shadow to the stand; once it is removed, by a cut or
         * otherwise, holdTick ends the hold.
         */
        LineEntity soul;
        /**
         * Slot seals that lockSlots places on the held target; unseal in release undoes them all
         * together.
         */
        final List<BatchCTools.Seal> seals = new ArrayList<>();
        /**
         * Tick at which the next drain hit is due, stepped forward by 10 each time.
         */
        int nextDrain;
        /**
         * Lighter floor spot, or null when none is set. lighterLook holds its prop entities and
         * wick holds its hittable line.
         */
        class_243 lighter;
        final List<class_8113> lighterLook = new ArrayList<>();
        LineEntity wick;
        /**
         * lighterArmedAt ends the 12-tick arming delay. lighterUntil is the 400-tick expiry, which
         * lighterTick ignores while a relight is pending.
         */
        int lighterArmedAt, lighterUntil;
        int relightAt = -1;           // >= 0: flame is out, relights then
        int shadeUntil;               // Into the Shade window
        /**
         * Entities rooted by the relight and by Into the Shade, each with its root's end tick.
         * Keyed by identity, so one entity object is one key; entries are pruned in tick and
         * unrooted in onRemove.
         */
        final Map<class_1309, Integer> roots = new IdentityHashMap<>();
        /**
         * Whoever carries the THE ARROW tag, so end and onRemove can clear it if the move stops
         * early.
         */
        class_1309 arrowTarget;
        /**
         * Hittable box kept at the lurk spot. moveLurkBox reuses it while it is still present and
         * otherwise creates a new one.
         */
        BatchBUtil.Hurtbox lurkBox;
        /**
         * Last ridden fighter, and the tick until which rideLocked refuses a dive back onto them;
         * endRide sets both.
         */
        class_1309 rideLock;
        int rideLockUntil;
    }

    /**
     * True when the stand is parked, not mid-dive, and either rides the current target's shadow or
     * sits within 3 blocks of it. The playbook uses it for floor claws, the gap-close swap and the
     * call-back choice.
     */
    private static boolean onTarget(Ctx c) {
        State s = (State) c.st();
        if (s.lurk != null && s.diveArrive < 0 && c.target != null)
            return s.lurkOn == c.target
                || castShadow(c.me.method_51469(), c.target).method_1022(s.lurk) <= 3.0;
        return false;
    }

    /**
     * Compares the distance from the target's cast shadow to the stand's reading point (lurk spot,
     * or your own shadow) against r; false when there is no target.
     */
    private static boolean shadowNear(Ctx c, double r) {
        return c.target != null
            && castShadow(c.me.method_51469(), c.target).method_1022(bsPos(c.rt)) <= r;
    }

    /**
     * Builds the rule set for the automated fighter: weighted slot options with range and
     * condition gates, then a custom hook that runs the dive and Lighter logic, which need aim
     * points.
     */
    @Override
    public Playbook playbook() {
        // Soul Pull is offered only with no hold, the target's shadow within 3.1 of the stand and
        // the target out of torchlight, since holdTick releases anyone in torchlight. Floor claws
        // need onTarget and the stand under 2.8 from them. The plain jab and both Heavy entries
        // need the stand with you. The gap-close swap needs a ride on them, over 40% health and no
        // torchlight.
        return new Playbook("Dive the stand into their cast shadow (lighter set short of them as a trap), "
                + "Soul Pull it, Arrow the held soul; claw from the floor in between and call it back "
                + "when it sits in the wrong shade")
            .range(4.5).keepAway(2.5).mobility(0.6f)
            .opt(Opt.tap(Slot.SIGNATURE).range(0.0, 30.0).noLos().weight(8f)
                .when(c -> ((State) c.st()).held == null && shadowNear(c, 3.1)
                    && !torchlit(c.me.method_51469(), c.target.method_19538()))
                .note("soul pull"))
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 30.0).noLos().weight(12f).when(c -> {
                // Arrow gate on a held target: fire only with at least 10 ticks of hold left.
                // Otherwise it needs the target's shadow within 3, the target stunned or locked,
                // and the target under half health.
                State s = (State) c.st();
                if (s.held == c.target) return s.heldUntil - c.now >= 10;
                return shadowNear(c, 3.0) && (c.targetStunned() || c.targetLocked())
                    && c.targetHp() < 0.5f;
            }).note("arrow"))
            .opt(Opt.tap(Slot.JAB).range(0.0, 30.0).noLos().weight(3f)
                .when(c -> onTarget(c) && bsPos(c.rt).method_1022(c.target.method_19538()) < 2.8)
                .note("claw from their shadow"))
            .opt(Opt.tap(Slot.JAB).range(0.0, 3.2).weight(2f).when(c -> ((State) c.st()).lurk == null))
            .opt(Opt.tap(Slot.HEAVY).range(2.5, 7.0).weight(3f)
                .when(c -> ((State) c.st()).lurk == null && ((State) c.st()).held == null)
                .note("shadow drag"))
            .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.4).weight(3f).only(Slot.JAB, 16)
                .when(c -> ((State) c.st()).lurk == null && ((State) c.st()).held == null))
            .opt(Opt.tap(Slot.MOBILITY).gapClose().weight(3f)
                .when(c -> onTarget(c) && c.hp() > 0.4f
                    && !torchlit(c.me.method_51469(), c.target.method_19538())))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .custom(c -> {
                // The custom hook handles only two phases: idle (no lurk, dive or hold) and parked
                // without a hold. It returns true when it acted.
                State s = (State) c.st();
                class_3218 lvl = c.me.method_51469();
                if (s.lurk == null && s.diveArrive < 0 && s.held == null) {
                    // Dive only when the slot is ready, Shadow is not being saved, the target is
                    // 3.5 to 22 away in line of sight, and the target is neither ride-locked nor
                    // torchlit, because a torchlit ride is burned back on the next tick. The aim
                    // is their cast shadow plus 4 times their velocity.
                    if (c.ready(Slot.SPECIAL_1) && !c.saving() && c.dist > 3.5 && c.dist < 22.0 && c.los
                        && !rideLocked(c.rt, c.target) && !torchlit(lvl, c.target.method_19538())) {
                        // lead the dive by their movement
                        c.tapAt(Slot.SPECIAL_1,
                            castShadow(lvl, c.target).method_1019(c.targetVel().method_1021(4.0)));
                        return true;
                    }
                    // Lighter only when none is out, with 35 or more Shadow, and with distFeet
                    // between 5.5 and 14.
                    if (s.lighter == null && c.ready(Slot.SPECIAL_2) && !c.saving() && c.meter() >= 35f
                        && c.distFeet() > 5.5 && c.distFeet() < 14.0) {
                        // set the Lighter short of them
                        class_243 to = c.target.method_19538().method_1020(c.me.method_19538())
                            .method_18805(1.0, 0.0, 1.0).method_1029();
                        // The offset is min(5, distFeet - 3) along the flattened direction toward
                        // them. At distFeet 6 it is 3; from 8 upward it is capped at 5.
                        c.tapAt(Slot.SPECIAL_2, c.me.method_19538().method_1019(
                            to.method_1021(Math.min(5.0, c.distFeet() - 3.0))));
                        return true;
                    }
                    return false;
                }
                // Parked with no hold, the only option is calling the stand back through the Dive
                // slot's follow-up. The first check waits until more than 10 ticks after
                // lurkSince, so a fresh lurk is not recalled at once, and it needs the stand both
                // off target and over 5 from their shadow.
                if (s.lurk != null && s.diveArrive < 0 && s.held == null) {
                    // call it back from the wrong shade, or when we're in trouble
                    if (!onTarget(c) && castShadow(lvl, c.target).method_1022(s.lurk) > 5.0
                        && c.now - s.lurkSince > 10) {
                        c.followUp(Slot.SPECIAL_1);
                        return true;
                    }
                    // Second call-back: under 30% health, the stand more than 6 from you, and a
                    // hit taken within the last 20 ticks.
                    if (c.hp() < 0.3f && s.lurk.method_1022(c.me.method_19538()) > 6.0
                        && c.sinceWeWereHit() < 20) {
                        c.followUp(Slot.SPECIAL_1);
                        return true;
                    }
                    return false;
                }
                return false;
            });
    }

    /**
     * Shadow at the start: 30 covers Soul Pull plus a base dive, but is half the Arrow's 60.
     */
    @Override
    public float startResource() { return 30f; }

    // Sun direction from the day cycle as a horizontal x offset: it grows as
    // the sun sinks and vanishes at noon; none when the sun is low
    // (cos < 0.15) or the dimension has no skylight. Capped at 2.5.
    static class_243 shadowOffset(class_3218 lvl) {
        // Scales method_30274's value by 2π to get the angle sa; y is its cosine and x its negated
        // sine.
        double sa = lvl.method_30274(1f) * Math.PI * 2;
        double y = Math.cos(sa), x = -Math.sin(sa);
        // The offset is zero both for a low sun and when the dimension check fails, so castShadow
        // then returns the entity's own position.
        if (y < 0.15 || !lvl.method_8597().comp_642()) return class_243.field_1353;
        // Example: cos 0.5 with |x| 0.866 gives 0.9 * 0.866 / 0.5 = 1.56. At cos 0.2 the ratio
        // reaches about 4.4 and is capped at 2.5. At x = 0 the offset is 0.
        double s = Math.min(2.5, 0.9 * Math.abs(x) / y);
        // The shadow falls on the side opposite the sign of x, along the x axis only.
        return new class_243(x > 0 ? -s : s, 0, 0);
    }
    /**
     * Used wherever a fighter's shadow matters: grab reach, lurk riding, the held line's ends and
     * the particles. Example: with an offset of 1.56 and scale 1 the shadow sits 1.56 along x; a
     * scale of 0.2 is raised to 0.3, giving 0.47.
     */
    static class_243 castShadow(class_3218 lvl, class_1309 e) {
        // the offset scales with the entity's size, at least 0.3
        return e.method_19538().method_1019(shadowOffset(lvl).method_1021(Math.max(0.3, e.method_55693())));
    }
    /**
     * Soul Pull picks shadows within 3.5. The telegraph's end allows 5.0 (+1.5), and a hold breaks
     * beyond 6.5 (+3).
     */
    static final double GRAB_REACH = 3.5;
    /**
     * Radius around an armed, lit Lighter that inLighterShade counts as shade.
     */
    static final double LIGHTER_SHADE = 4.0;
    /**
     * Ticks a fighter stays ride-locked after the stand leaves them; at 20 ticks a second this is
     * the 3 s in the Dive text.
     */
    static final int RIDE_LOCK = 60;
    static final String K_LURK = "bs_lurk";
    static final String K_HELD = "bs_held";
    static final String K_LIGHTER = "bs_lighter";
    static final String K_ARROW = "bs_arrow";
    static final String K_POP = "bs_pop";

    /**
     * Tests the block at p raised by 0.2. Block light of 11 or more is never shade, matching
     * torchlit. Otherwise a covered block is shade, and an open one is shade only at light 7 or
     * less.
     */
    static boolean naturalShade(class_3218 lvl, class_243 p) {
        class_2338 bp = class_2338.method_49637(p.field_1352, p.field_1351 + 0.2, p.field_1350);
        if (lvl.method_8314(class_1944.field_9282, bp) >= 11) return false;
        if (!lvl.method_8311(bp)) return true;            // under cover
        return lvl.method_22339(bp) <= 7;                 // dim light
    }

    // Full sun at the eyes: daytime, open sky, no rain, bright light.
    static boolean sunlit(class_1309 e) {
        // Returns false when the entity's level is not a class_3218, so only that level type can
        // count as full sun.
        if (!(e.method_37908() instanceof class_3218 lvl)) return false;
        class_2338 bp = class_2338.method_49638(e.method_33571());
        return lvl.method_8530() && lvl.method_8311(bp) && !lvl.method_8520(bp)
            && lvl.method_22339(bp) >= 12;
    }

    // Torchlight (block light 11+) burns the stand, whatever the sunlight.
    static boolean torchlit(class_3218 lvl, class_243 p) {
        // Uses the same 0.2-raised block and the same threshold of 11 as naturalShade, so a
        // torchlit spot is never natural shade.
        return lvl.method_8314(class_1944.field_9282, class_2338.method_49637(
            p.field_1352, p.field_1351 + 0.2, p.field_1350)) >= 11;
    }

    /** The fighter whose cast shadow sits at point p (nearest one), else null. */
    static class_1309 shadowOwnerAt(StandRuntime rt, class_243 p,
            double extra) {
        // Checks entities within 6 of p, plus the owner, who is added by hand so their own shadow
        // can be found. A fighter's cast shadow must lie within max(0.5, scale) + extra
        // horizontally and within 1.6 vertically, and the nearest wins. Example: scale 1 and extra
        // 0.2 allow 1.2 blocks.
        class_3218 lvl = rt.level();
        // fighters only
        class_1309 best = null; double bd = Double.MAX_VALUE;
        List<class_1309> near = new ArrayList<>(
            Hitbox.sphere(lvl, rt.p, p, 6));
        near.add(rt.p);
        for (class_1309 e : near) {
            if (!BatchCTools.fighter(e)) continue;
            class_243 c = castShadow(lvl, e);
            double dx = c.field_1352 - p.field_1352, dz = c.field_1350 - p.field_1350,
                d = Math.sqrt(dx*dx+dz*dz);
            if (d <= 1.0 * Math.max(0.5, e.method_55693()) + extra
                && Math.abs(c.field_1351 - p.field_1351) < 1.6 && d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /**
     * Lighter shade counts only after arming and while the flame is lit (relightAt < 0), within
     * LIGHTER_SHADE of the lighter.
     */
    static boolean inLighterShade(StandRuntime rt, class_243 p) {
        State s = (State) rt.st();
        return s.lighter != null && rt.now() >= s.lighterArmedAt
            && s.relightAt < 0 && s.lighter.method_1022(p) <= LIGHTER_SHADE;
    }

    /**
     * A point holds shadow if it is natural shade, inside the lit Lighter's range, or near any
     * fighter's cast shadow with a 0.2 margin. Dive targeting, the dive's path cost and the lurk
     * tick all rely on this test.
     */
    static boolean shadowAt(StandRuntime rt, class_243 p) {
        return naturalShade(rt.level(), p) || inLighterShade(rt, p)
            || shadowOwnerAt(rt, p, 0.2) != null;
    }

    // where the stand reads from: its lurk spot, else your own shadow
    static class_243 bsPos(StandRuntime rt) {
        State s = (State) rt.st();
        return s.lurk != null ? s.lurk : castShadow(rt.level(), rt.p);
    }

    /**
     * Casts down up to 5 blocks from 0.6 above p to find the floor. If nothing is hit, the point
     * stays as given, so a spot over a deep drop keeps its height.
     */
    static class_243 floor(StandRuntime rt, class_243 p) {
        class_243 hit = Hitbox.blockHit(rt.level(),
            p.method_1031(0, 0.6, 0), new class_243(0, -1, 0), 5, rt.p);
        return hit != null ? hit : p;
    }

    /**
     * Called on each dive arrival. Parks the stand at p on shadow owner on, which is null for
     * plain shade or the Lighter's shade.
     */
    static void setLurk(StandRuntime rt, class_243 p, class_1309 on) {
        State s = (State) rt.st();
        s.lurk = p;
        // the time-out only starts when the shadow actually changes
        if (s.lurkOn != on) { endRide(rt); s.lurkSince = rt.now(); clearRidden(s); }
        // Assigned after the change check, because endRide above must still see the previous owner
        // to lock it.
        s.lurkOn = on;
        // Moves the hittable box to the new spot, or creates it if needed.
        moveLurkBox(rt, p);
        String was = s.lurkWhere;
        // Label text: your own shadow, a named fighter's shadow, the Lighter's range, or plain
        // shade.
        if (on != null)
            s.lurkWhere = on == rt.p ? "YOUR SHADOW"
                : BatchCTools.upper(on) + "'S SHADOW";
        else if (inLighterShade(rt, p)) {
            s.lurkWhere = "THE LIGHTER'S SHADOWS";
            // mark the Lighter's slot as in effect
            rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
        } else s.lurkWhere = "SHADE";
        // Shows the label when the place changes, or the first time after a recall has reset
        // lurkLabelled.
        if (!s.lurkWhere.equals(was) || !s.lurkLabelled) {
            Tags.showTo(rt.p, rt.p, "bs_lurk", "IN: " + s.lurkWhere, -3695361, 15);
            s.lurkLabelled = true;
        }
    }

    /**
     * Brings the stand back from a lurk or a dive. When burned is set and a lurk exists, it also
     * costs 10 Shadow and shows the burn.
     */
    static void recall(StandRuntime rt, boolean burned) {
        State s = (State) rt.st();
        if (burned && s.lurk != null) {
            class_243 at = s.lurk;
            rt.level().method_14199(class_2398.field_11237,
                at.field_1352, at.field_1351 + 0.4, at.field_1350, 12, 0.3, 0.4, 0.3, 0.02);
            rt.soundAt(at, class_3417.field_15102, 1f, 0.7f);
            // The tick calls recall(rt, true) on a torchlit ride and on lost shade, so only those
            // two cases pay this cost.
            rt.addResource(-10f);
            Tags.show(rt.p, "bs_pop", "BLACK SABBATH BURNED", -42406, 30);
        }
        // endRide runs before lurkOn is cleared, so the fighter being ridden gets their ride lock.
        endRide(rt);
        BatchBUtil.removeHurtbox(s.lurkBox); s.lurkBox = null;
        s.lurk = null; s.lurkOn = null; s.lurkWhere = null;
        // Clearing diveArrive also cancels a dive in flight.
        s.diveArrive = -1;
        clearRidden(s);
        // Blanks the owner's lurk label only if it was shown and the method_14239 check on the
        // owner is false.
        if (s.lurkLabelled && !rt.p.method_14239())
            Tags.showTo(rt.p, rt.p, "bs_lurk", "", 0, 0);
        s.lurkLabelled = false;
        // bring a detached stand back to its owner
        if (rt.stand != null && !rt.stand.method_31481()
            && rt.stand.isDetached())
            rt.stand.setRemote(null);
    }

    /**
     * Locks the current ride when the stand leaves someone else's shadow; riding your own shadow
     * never locks. Example: leaving at tick 100 with RIDE_LOCK 60 locks until tick 160.
     */
    static void endRide(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.lurkOn != null && s.lurkOn != rt.p) {
            s.rideLock = s.lurkOn;
            s.rideLockUntil = rt.now() + RIDE_LOCK;
        }
    }

    /**
     * Your own shadow is never locked. The fighter currently ridden is always locked, so a dive
     * cannot pick the same ride again, and the previous ride stays locked until rideLockUntil.
     */
    static boolean rideLocked(StandRuntime rt, class_1309 on) {
        State s = (State) rt.st();
        if (on == null || on == rt.p) return false;
        return on == s.lurkOn
            || (on == s.rideLock && rt.now() < s.rideLockUntil);
    }

    /**
     * The listener reads rt.st() each time it fires, and returns early once lurk is null, so hits
     * after a recall do nothing.
     */
    static void moveLurkBox(StandRuntime rt, class_243 p) {
        State s = (State) rt.st();
        if (s.lurkBox != null && !s.lurkBox.method_31481())
            BatchBUtil.moveHurtbox(s.lurkBox, p);
        else
            s.lurkBox = BatchBUtil.hurtbox(rt, p, 0.7f, (by, tags) -> {
                // Ignores hits with no source, hits from the owner, and hits for which method_5722
                // against the owner is true.
                if (by == null || by == rt.p || by.method_5722(rt.p))
                    return;
                if (((State) rt.st()).lurk == null) return;
                // a blow at the shadow knocks the stand back to you
                class_243 pp = ((State) rt.st()).lurk;
                rt.level().method_14199(DARK, pp.field_1352, pp.field_1351 + 0.3, pp.field_1350,
                    14, 0.3, 0.3, 0.3, 0.03);
                rt.soundAt(pp, class_3417.field_37359, 1.2f, 0.7f);
                Tags.show(rt.p, "bs_pop", "SHADOW STRUCK", -986896, 25);
                // A struck shadow uses recall(false), so it costs no Shadow, unlike a burn.
                recall(rt, false);
            });
    }

    /**
     * Blanks the ride label on the player who was told something was in their shadow. Called
     * whenever the ridden shadow changes and on recall.
     */
    static void clearRidden(State s) {
        if (s.ridden != null && !s.ridden.method_14239())
            Tags.showTo(s.ridden, s.ridden, "bs_lurk", "", 0, 0);
        s.ridden = null;
    }

    // who is held, or null
    public static class_1309 heldSoul(StandRuntime rt) { return ((State) rt.st()).held; }

    /**
     * Same test as checking heldSoul(rt) against null.
     */
    static boolean holding(StandRuntime rt) {
        State s = (State) rt.st();
        return s.held != null;
    }

    // =====================================================================
    //  The held soul
    // =====================================================================

    static void grab(StandRuntime rt, class_1309 t) {
        // Hold length comes from Status.sealTicks, which is asked for 40 ticks, or 20 in full sun.
        // Under 6 ticks the grab fails with a message; Soul Pull has already paid its cost by
        // then.
        State s = (State) rt.st();
        int now = rt.now();
        release(rt, false, null);                      // one at a time
        int want = sunlit(t) ? 20 : 40;                // shorter hold in full sun
        int d = Status.of(t).sealTicks(now, want);
        if (d < 6) { Tags.show(t, "bs_pop", "TOO NUMB TO GRAB", -986896, 30); return; }
        // The root and the slot seals both last d ticks, so they end together with heldUntil.
        Status.of(t).root(now, d);
        BatchCTools.lockSlots(BatchCTools.runtime(t), d, s.seals,
            Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.ULTIMATE);
        s.held = t;
        s.heldUntil = now + d;
        // The first drain comes 10 ticks after the grab.
        s.nextDrain = now + 10;
        // The link line runs from their shadow to the stand's reading point, both ends lifted
        // 0.15; holdTick moves both ends every tick.
        LineEntity l = Shots.line(rt, 5, SOUL_COLOR);
        l.startAt(castShadow(rt.level(), t).method_1031(0, 0.15, 0))
            .endAt(bsPos(rt).method_1031(0, 0.15, 0));
        // With hp 1, one hit from anyone but the owner fires the listener, which releases loudly
        // with SHADOW ARM CUT.
        l.hp = 1;
        l.listener = (line, by, tags) -> {
            if (by != null && by != rt.p) release(rt, true, "SHADOW ARM CUT");
        };
        Shots.addLine(rt, l);
        s.soul = l;
        // +8 Shadow for a successful grab, on top of the 2 per drain.
        rt.addResource(8);
        class_243 c = castShadow(rt.level(), t);
        rt.level().method_14199(DARK, c.field_1352, c.field_1351 + 0.2, c.field_1350, 30, 0.4, 0.1, 0.4, 0.02);
        rt.level().method_14199(class_2398.field_23114, t.method_23317(),
            t.method_23318() + t.method_17682() * 0.35,
            t.method_23321(), 6, 0.2, 0.2, 0.2, 0.02);
        rt.soundAt(t.method_19538(), class_3417.field_23060.comp_349(), 1.6f, 0.7f);
        BatchCTools.tell(t, "Your shadow is held! Strike the dark arm on the floor, "
            + "get into torchlight, or Resolve Burst");
        showHeld(rt);
    }

    /**
     * Refreshes the held target's countdown label; grab calls it once and holdTick every 10 ticks.
     */
    static void showHeld(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.held == null) return;
        int left = s.heldUntil - rt.now();
        Tags.show(s.held, "bs_held", "SOUL PULLED " + BatchCTools.secs(left)
            + ": STRIKE THE SHADOW", -3695361, 15);
    }

    /**
     * Also works with no hold: unseal and line removal run on empty state, and the target branch
     * is skipped. loud adds the message and sound only when the target is alive; a null why falls
     * back to SOUL RETURNED.
     */
    static void release(StandRuntime rt, boolean loud, String why) {
        State s = (State) rt.st();
        class_1309 t = s.held;
        BatchCTools.unseal(s.seals);
        if (s.soul != null && !s.soul.method_31481()) s.soul.method_31472();
        s.soul = null;
        if (t != null) {
            // Passes heldUntil, the end tick of the root that grab placed.
            BatchCTools.unroot(t, s.heldUntil);
            Tags.clear(t, "bs_held");
            if (loud && t.method_5805()) {
                Tags.show(t, "bs_pop", why != null ? why : "SOUL RETURNED",
                    -8585348, 25);
                rt.soundAt(t.method_19538(), class_3417.field_23060.comp_349(), 1f, 1.5f);
            }
        }
        s.held = null;
        s.heldUntil = 0;
    }

    // =====================================================================
    //  The Lighter
    // =====================================================================

    static void removeLighter(StandRuntime rt) {
        // Removes the props, kills the wick line, and clears the spot and any pending relight.
        // Used on expiry, on a break, after a relight, and before a new Lighter is placed.
        State s = (State) rt.st();
        BatchCTools.removeAll(s.lighterLook);
        if (s.wick != null && !s.wick.method_31481()) s.wick.method_31472();
        s.wick = null;
        s.lighter = null;
        s.relightAt = -1;
    }

    /**
     * Does nothing when there is no Lighter, when it is already snuffed, or while it is still
     * arming. Otherwise it sets the relight 14 ticks out (0.7 s); while relightAt >= 0,
     * inLighterShade is false, so the Lighter's shade is gone until then.
     */
    static void snuff(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        if (s.lighter == null || s.relightAt >= 0 || rt.now() < s.lighterArmedAt)
            return;
        s.relightAt = rt.now() + 14;
        class_243 at = s.lighter;
        rt.level().method_14199(class_2398.field_11251, at.field_1352, at.field_1351 + 0.4, at.field_1350,
            8, 0.05, 0.1, 0.05, 0.01);
        rt.soundAt(at, class_3417.field_26955, 1.5f, 0.8f);
        if (!s.lighterLook.isEmpty())
            Tags.show(s.lighterLook.get(0), "bs_lighter",
                "THE FLAME WENT OUT", -986896, 8);
    }

    /**
     * Fires when the snuffed flame relights. Each entity within 6 that passes the method_5722
     * check and faces the flame with line of sight is hit. The Lighter is then removed whatever
     * the outcome.
     */
    static void relight(StandRuntime rt) {
        State s = (State) rt.st();
        class_243 at = s.lighter;
        if (at == null) return;
        rt.level().method_14199(class_2398.field_11240, at.field_1352, at.field_1351 + 0.35, at.field_1350,
            6, 0.05, 0.05, 0.05, 0.01);
        rt.soundAt(at, class_3417.field_15145, 1.6f, 0.9f);
        int caught = 0;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 6)) {
            // to points from the entity's eyes to the flame, 0.3 above the floor; near-zero
            // vectors are skipped so nothing zero-length is normalised.
            class_243 to = at.method_1031(0, 0.3, 0).method_1020(e.method_33571());
            if (to.method_1027() < 1e-4 || e.method_5722(rt.p)) continue;
            // Looking means the facing vector's dot with the normalised direction exceeds 0.85,
            // roughly within 32 degrees of the flame.
            boolean back = e.method_5720().method_1026(to.method_1029()) > 0.85
                && Hitbox.los(rt.level(), e.method_33571(),
                    at.method_1031(0, 0.3, 0), rt.p);
            if (!back) continue;
            Hit h = Hit.of(rt.p, e, 2.5f).stun(14).flags(1);
            h.origin = at;
            // Only a hit that lands, unblocked and not perfect-guarded, roots for 12 ticks and is
            // counted. The particles and label appear for every looker.
            if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
                Status.of(e).root(rt.now(), 12);
                s.roots.put(e, rt.now() + 12);
                caught++;
            }
            class_243 c = castShadow(rt.level(), e);
            rt.level().method_14199(DARK, c.field_1352, c.field_1351 + 0.3, c.field_1350,
                25, 0.3, 0.4, 0.3, 0.03);
            Tags.show(e, "bs_pop", "YOU WATCHED IT RELIGHT", -42406, 30);
        }
        // 8 Shadow per caught entity; for example, two caught give 16.
        if (caught > 0) rt.addResource(8 * caught);
        removeLighter(rt);
    }

    // =====================================================================
    //  Tick / HUD
    // =====================================================================

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 means the stand is away or travelling, which ShadowDive.label turns into Recall;
        // bit 2 means a soul is held.
        State s = (State) rt.st();
        int f = 0;
        if (s.lurk != null || s.diveArrive >= 0) f |= 1;
        if (s.held != null) f |= 2;
        return f;
    }

    @Override
    public boolean exposed(StandRuntime rt) {
        // Exposed only while summoned and parked more than 6 blocks from the owner. A stand
        // mid-dive has a null lurk and does not count.
        State s = (State) rt.st();
        return rt.summoned && s.lurk != null
            && s.lurk.method_1022(rt.p.method_19538()) > 6;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Per-tick driver, and the order matters. Recall on desummon comes first. Then comes dive
        // travel, which may arrive and set lurk. Next come the checks on that fresh lurk, then the
        // effects, the hold, the Lighter and root pruning.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 lvl = rt.level();

        if (!rt.summoned) {               // everything reels in with the stand
            if (s.lurk != null || s.diveArrive >= 0) recall(rt, false);
            if (s.held != null) release(rt, false, null);
        }

        // traveling stand: shadow-streak from source to dest
        if (s.diveArrive >= 0 && s.diveFrom != null && s.diveTo != null) {
            // k is the fraction of travel done, capped at 1; max(1, ...) avoids dividing by zero.
            // Example: start 100, arrival 107 and now 103 give k = 3/7.
            double k = Math.min(1, (double) (now - s.diveStart)
                / Math.max(1, s.diveArrive - s.diveStart));
            class_243 p = s.diveFrom.method_35590(s.diveTo, k);
            lvl.method_14199(DARK, p.field_1352, p.field_1351 + 0.1, p.field_1350, 4, 0.25, 0.02, 0.25, 0);
            if (rt.stand != null && !rt.stand.method_31481())
                rt.stand.setRemote(p.method_1023(0, 0.6, 0));
            // Arrival clears diveArrive, so the lurk block below runs in this same tick.
            if (now >= s.diveArrive) arrive(rt);
        }

        // lurking stand: shake-off, burn, range and the ride label
        if (s.lurk != null && s.diveArrive < 0) {
            // At most one outcome per tick, checked in order: shaken, burned, out of range, lost
            // shade, otherwise follow.
            boolean shaken = false, burned = false;
            if (s.lurkOn != null) {
                // If the ridden fighter is dead and is not you, the owner is dropped but lurk
                // keeps its last spot, so the stand is then judged on plain shade.
                if (!BatchCTools.alive(rt, s.lurkOn) && s.lurkOn != rt.p) {
                    s.lurkOn = null;       // its shadow stays where it was
                } else {
                    // The lurk follows the ridden fighter's shadow.
                    s.lurk = castShadow(lvl, s.lurkOn);
                    if (s.lurkOn != rt.p) {
                        // Shaken off 120 ticks after lurkSince on someone else. Example: riding a
                        // fighter since tick 200, the stand is shaken off at tick 321.
                        if (now - s.lurkSince > 120) shaken = true;
                        else if (torchlit(lvl, s.lurkOn.method_19538())) burned = true;
                        else if (now % 10 == 0
                            && s.lurkOn instanceof class_3222 sp) {
                            // Every 10 ticks a ridden class_3222 sees the warning, and ridden
                            // records them so clearRidden can blank it later.
                            Tags.showTo(sp, sp, "bs_lurk",
                                "SOMETHING IN YOUR SHADOW", -3695361, 15);
                            s.ridden = sp;
                        }
                    }
                }
            }
            // Shaken recalls and out-of-range recalls (over 32 blocks from you) are free. A
            // torchlit ride, or a free-standing spot that no longer holds shadow, burns for 10.
            if (shaken) { Tags.show(rt.p, "bs_pop", "SHAKEN OFF",
                                    -986896, 25); recall(rt, false); }
            else if (burned) recall(rt, true);
            else if (s.lurk.method_1022(rt.p.method_19538()) > 32.0) recall(rt, false);
            else if (s.lurkOn == null && !shadowAt(rt, s.lurk)) recall(rt, true);
            else {
                // Moves the hurtbox and the stand body to the current spot.
                moveLurkBox(rt, s.lurk);
                // glide along with whoever it rides
                if (rt.stand != null && !rt.stand.method_31481())
                    rt.stand.setRemote(s.lurk.method_1023(0, 0.6, 0));
            }
        }
        // dark puff at the lurk spot + where-am-I label
        if (s.lurk != null && now % 10 == 0) {
            // Every 10 ticks the owner's label is sent again, so it stays shown between refreshes.
            class_243 p = s.lurk;
            lvl.method_14199(DARK_SMALL, p.field_1352, p.field_1351 + 0.05, p.field_1350, 3, 0.4, 0.01, 0.4, 0);
            if (s.lurkWhere != null)
                Tags.showTo(rt.p, rt.p, "bs_lurk",
                    "IN: " + s.lurkWhere, -3695361, 15);
        }
        // passive generation while lurking near a fighter
        if (rt.summoned && s.lurk != null && now % 10 == 0) {
            // Gains 0.8 Shadow per 10 ticks if any fighter is within 8 of the lurk, once per check
            // however many there are.
            for (class_1309 e : Hitbox.sphere(lvl, rt.p, s.lurk, 8))
                if (BatchCTools.fighter(e)) { rt.addResource(0.8f); break; }
        }

        holdTick(rt, s, now);
        lighterTick(rt, s, now);

        // Drops root records that have ended or whose entity has died.
        if (!s.roots.isEmpty()) s.roots.entrySet().removeIf(
            en -> now >= en.getValue() || !en.getKey().method_5805());
    }

    /**
     * The checks run in order, and each one releases and returns. Dead or expired comes first
     * (loud only if the target is alive), then no longer rooted, line gone, shadow beyond reach,
     * and torchlight. Only after all of them does the line move and the drain run.
     */
    private static void holdTick(StandRuntime rt, State s, int now) {
        class_1309 t = s.held;
        if (t == null) return;
        class_3218 lvl = rt.level();
        class_243 b = bsPos(rt);
        if (!BatchCTools.alive(rt, t) || now >= s.heldUntil) {
            release(rt, BatchCTools.alive(rt, t), null);
            return;
        }
        if (!Status.of(t).rooted(now)) { release(rt, true, "BROKE FREE"); return; }
        if (s.soul == null || s.soul.method_31481()) { release(rt, true, "SHADOW ARM CUT"); return; }
        // Example: with GRAB_REACH 3.5, the hold breaks once their shadow is more than 6.5 from
        // the stand's reading point.
        if (castShadow(lvl, t).method_1022(b) > GRAB_REACH + 3) {
            release(rt, true, "OUT OF REACH");
            return;
        }
        if (torchlit(lvl, t.method_19538())) { release(rt, true, "BURNED IN THE LIGHT"); return; }
        s.soul.startAt(castShadow(lvl, t).method_1031(0, 0.15, 0)).endAt(b.method_1031(0, 0.15, 0));
        // Every 10 ticks: a 0.5 hit and +2 Shadow. A 40-tick hold drains at +10, +20 and +30,
        // since the check at +40 releases first.
        if (now >= s.nextDrain) {
            s.nextDrain = now + 10;
            // drain tick
            Hit h = Hit.of(rt.p, t, 0.5f).flags(4240);
            h.origin = b;
            Combat.hit(h);
            rt.addResource(2);
            lvl.method_14199(class_2398.field_23114, t.method_23317(),
                t.method_23318() + t.method_17682() * 0.35, t.method_23321(), 2, 0.15, 0.1, 0.15, 0.01);
        }
        if (now % 10 == 0) showHeld(rt);
    }

    /**
     * Phases in order. An expired, unsnuffed Lighter is removed. A pending relight counts down and
     * relights. While arming, it shows a rising flame. Once lit, it flickers and is snuffed by
     * anything touching it.
     */
    private static void lighterTick(StandRuntime rt, State s, int now) {
        if (s.lighter == null) return;
        class_3218 lvl = rt.level();
        class_243 at = s.lighter;
        // Expiry waits while a relight is pending, so a snuffed Lighter always gets its relight.
        if (now >= s.lighterUntil && s.relightAt < 0) {
            lvl.method_14199(class_2398.field_11251, at.field_1352, at.field_1351 + 0.3, at.field_1350,
                4, 0.05, 0.05, 0.05, 0.01);
            removeLighter(rt);
            return;
        }
        if (s.relightAt >= 0) {
            int left = s.relightAt - now;
            // Warnings at 8, 4 and 0 ticks left; at 0, relight also runs in the same tick.
            if (left <= 8 && left % 4 == 0 && !s.lighterLook.isEmpty()) {
                Tags.show(s.lighterLook.get(0), "bs_lighter",
                    "DON'T WATCH IT RELIGHT", -42406, 6);
                rt.soundAt(at, class_3417.field_15145, 0.6f, 1.6f);
            }
            if (now >= s.relightAt) relight(rt);
            return;
        }
        if (now < s.lighterArmedAt) {
            // The particle's height shrinks toward 0.3 as arming ends: 0.42 twelve ticks before,
            // 0.3 at arming.
            if (now % 2 == 0)
                lvl.method_14199(class_2398.field_27783, at.field_1352,
                    at.field_1351 + 0.3 + (s.lighterArmedAt - now) * 0.01, at.field_1350,
                    1, 0, 0, 0, 0);
            return;
        }
        if (now % 4 == 0)
            lvl.method_14199(class_2398.field_27783, at.field_1352, at.field_1351 + 0.33, at.field_1350,
                1, 0.01, 0.01, 0.01, 0);
        // Every 20 ticks, eight dark particles ring the Lighter at radius 3.2, inside the 4.0
        // shade range, turning by 0.05 radians per tick.
        if (now % 20 == 0) // shadow envelope flicker
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4 + now * 0.05;
                lvl.method_14199(DARK_SMALL, at.field_1352 + Math.cos(a) * 3.2,
                    at.field_1351 + 0.05, at.field_1350 + Math.sin(a) * 3.2, 1, 0, 0, 0, 0);
            }
        // Any entity the sphere query returns within 0.8 of the flame snuffs it.
        if (!Hitbox.sphere(lvl, rt.p, at.method_1031(0, 0.2, 0), 0.8).isEmpty())
            snuff(rt, null);
    }

    /**
     * Finishes a dive. The dive fields are cleared first, so the lurk tick treats the stand as
     * parked. It then parks via setLurk and claws an entity from the 1.6 sphere for 2 damage and 8
     * stun.
     */
    static void arrive(StandRuntime rt) {
        State s = (State) rt.st();
        class_243 to = s.diveTo;
        class_1309 on = s.diveOn;
        s.diveArrive = -1; s.diveFrom = null; s.diveTo = null; s.diveOn = null;
        if (to == null) return;
        setLurk(rt, to, on);
        rt.level().method_14199(DARK, to.field_1352, to.field_1351 + 0.2, to.field_1350, 16, 0.4, 0.2, 0.4, 0.02);
        rt.soundAt(to, class_3417.field_37364, 1.2f, 0.6f);
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, to.method_1031(0, 0.5, 0), 1.6)) {
            Hit h = Hit.of(rt.p, e, 2f).stun(8).flags(1);
            h.origin = to;
            Combat.hit(h);
            // Only the first entity found is hit.
            break;
        }
    }

    /**
     * Both the lurk or dive and any hold end with the stand; the Lighter stays.
     */
    @Override
    public void onDesummon(StandRuntime rt) { recall(rt, false); release(rt, false, null); }

    @Override
    public void onRemove(StandRuntime rt) {
        // A null state is skipped. Order: release the hold, remove the Lighter, recall, then undo
        // each recorded root and clear the Arrow tag.
        State s = (State) rt.st();
        if (s == null) return;
        release(rt, false, null);
        removeLighter(rt);
        recall(rt, false);
        Tags.clear(rt.p, "bs_pop");
        for (Map.Entry<class_1309, Integer> en : s.roots.entrySet())
            BatchCTools.unroot(en.getKey(), en.getValue());
        s.roots.clear();
        if (s.arrowTarget != null) Tags.clear(s.arrowTarget, "bs_arrow");
        s.arrowTarget = null;
        s.shadeUntil = 0;
    }

    // blows that land feed Shadow, except flagged ones
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // +3 Shadow for each hit that dealt damage and carries neither flag 64 nor flag 4096.
        if (!hit.has(64) && !hit.has(4096) && hit.dealt > 0)
            rt.addResource(3);
    }

    // Into the Shade answers the next hit while open
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Applies only during an IntoTheShade action, before shadeUntil, and only to hits that
        // have an attacker and none of flags 32, 64 and 4096. The first qualifying hit closes the
        // window, so each use answers one hit.
        State s = (State) rt.st();
        if (!(rt.action instanceof IntoTheShade) || rt.now() >= s.shadeUntil
            || hit.attacker == null || hit.has(32) || hit.has(64)
            || hit.has(4096)) return false;
        s.shadeUntil = 0;
        // Example: 6 damage and 20 stun become 3 damage and 6 stun.
        hit.damage *= 0.5f;
        hit.stun = Math.min(hit.stun, 6);
        // flag marks the window as answered; IntoTheShade.tick reads it to skip the whiff recovery
        // and run on to tick 13.
        ActionData.of(rt).flag = true;
        class_1309 a = hit.attacker;
        // Attackers within 5 are rooted for 15 ticks and give +8 Shadow; farther ones only have
        // their hit reduced.
        if (a.method_5739(rt.p) <= 5) {
            Status.of(a).root(rt.now(), 15);
            s.roots.put(a, rt.now() + 15);
            rt.addResource(8);
            class_243 c = castShadow(rt.level(), a);
            rt.level().method_14199(DARK, c.field_1352, c.field_1351 + 0.2, c.field_1350, 20, 0.3, 0.1, 0.3, 0.02);
            Tags.show(a, "bs_pop", "SHADOW GRABBED", -3695361, 20);
        }
        rt.soundAt(rt.p.method_19538(), class_3417.field_28081, 1.2f, 0.6f);
        return false;
    }

    // =====================================================================
    //  Moves
    // =====================================================================

    static final class ShadowHands extends ChainJab {
        ShadowHands() {
            super("Shadow Hands", 3, 5,
                Strike.of(1.6f).reach(3.2).stun(5).push(0.3)
                    .sound(class_3417.field_37361, 1.2f),
                Strike.of(1.8f).reach(3.2).stun(9).push(0.8)
                    .sound(class_3417.field_37359, 0.9f));
            info("2 claws (1.6, 1.8), 3.2 reach; when the stand lurks in "
                + "a shadow away from you, an enemy within 3 of it is "
                + "clawed from the floor instead (x0.6 damage when it is 4+ "
                + "blocks from you)");
        }

        /**
         * Follows the ChainJab timing but swaps the strike for claw. On the windup tick the
         * current claw lands and the chain index advances. The last claw resets the index to 0,
         * sets the cooldown and reports whether it landed.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int i = d.count;
            int sl = rt.actionSlot.ordinal();
            int w = rt.kit.ticks(rt, windup);
            boolean last = i == hits.length - 1;
            if (t == w) {
                boolean landed = claw(rt, hits[i]);
                rt.chain[sl] = i + 1;
                rt.chainAt[sl] = rt.now();
                if (last) {
                    rt.chain[sl] = 0;
                    if (chainCooldown > 0)
                        rt.setCooldown(rt.actionSlot,
                            rt.kit.ticks(rt, lastRecovery + chainCooldown));
                    rt.kit.onChainFinished(rt, landed);
                }
            }
            // Keeps running through recovery, using lastRecovery after the final claw.
            return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
        }

        /**
         * With a parked stand, hits the nearest entity within 3 of the lurk that has line of sight
         * from the shadow. Otherwise, or when none qualifies, the normal strike from the body is
         * used.
         */
        static boolean claw(StandRuntime rt, Strike st) {
            State s = (State) rt.st();
            if (s.lurk != null && s.diveArrive < 0) {
                // bd starts at 9, the square of the 3-block search radius, and is compared against
                // dd from method_5707.
                class_1309 best = null; double bd = 9;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p,
                        s.lurk.method_1031(0, 0.5, 0), 3)) {
                    double dd = e.method_5707(s.lurk);
                    if (dd < bd
                        && Hitbox.los(rt.level(), s.lurk.method_1031(0, 0.4, 0),
                            e.method_5829().method_1005(), rt.p)) {
                        bd = dd; best = e;
                    }
                }
                if (best != null) {
                    // Damage is x0.6 when the lurk is over 4 from you: 1.6 becomes 0.96 and 1.8
                    // becomes 1.08.
                    float dmg = s.lurk.method_1022(rt.p.method_19538()) > 4
                        ? st.damage * 0.6f : st.damage;
                    Hit h = Hit.of(rt.p, best, dmg)
                        .stun(st.stun).push(st.push).flags(1);
                    h.origin = s.lurk;
                    // The push points away from the shadow.
                    h.pushDir = best.method_19538().method_1020(s.lurk);
                    boolean landed = Combat.hit(h);
                    rt.level().method_14199(DARK, best.method_23317(),
                        best.method_23318() + 0.3, best.method_23321(), 8, 0.2, 0.3, 0.2, 0.02);
                    rt.soundAt(best.method_19538(), st.sound, 0.9f, st.pitch);
                    return landed;
                }
            }
            return !st.hit(rt).isEmpty();
        }
    }

    static final class ShadowDrag extends Move {
        ShadowDrag() {
            super("Shadow Drag", 90);
            stamina = 8;
            info = "8-tick windup: a dark streak crawls 7 blocks along the "
                + "floor from the stand toward your aim; whoever stands on it: "
                + "3.5 dmg, 12 stun, dragged up to 2.5 blocks toward the stand. "
                + "Whiff = 14 recovery. When: Drag someone into the stand's "
                + "shade, or out of the torchlight";
        }

        /**
         * Aims from the stand's reading point, toward the target findTarget returns, or along the
         * flat look when there is none. The direction is then flattened, and falls back to the
         * flat look if it is almost zero.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_243 from = bsPos(rt);
            class_1309 aim = BatchCTools.findTarget(rt, 14, 25);
            class_243 dir = aim != null ? aim.method_19538().method_1020(from) : rt.flatLook();
            dir = new class_243(dir.field_1352, 0, dir.field_1350);
            d.point = from;
            d.dir = dir.method_1027() < 1e-4 ? rt.flatLook() : dir.method_1029();
            rt.anim(3);
            rt.windup(8);
            rt.soundAt(from, class_3417.field_37357, 1.4f, 0.6f);
            return true;
        }

        /**
         * Ticks 0 to 7 draw the streak growing to 7 blocks; tick 8 hits along it; the move ends at
         * tick 14.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 8) {
                // Example: at t = 4 the streak reaches 3.5 blocks, drawn every 0.8.
                double reach = 7.0 * t / 8;
                for (double k = 0.5; k <= reach; k += 0.8) {
                    class_243 p = d.point.method_1019(d.dir.method_1021(k));
                    rt.level().method_14199(DARK_SMALL, p.field_1352, p.field_1351 + 0.05,
                        p.field_1350, 1, 0.1, 0, 0.1, 0);
                }
                return true;
            }
            if (t == 8) {
                rt.anim(9);
                class_243 a = d.point.method_1031(0, 0.4, 0);
                double len = 7;
                // A wall shortens the capsule, so no one behind it is dragged.
                class_243 wall = Hitbox.blockHit(rt.level(), a, d.dir, len, rt.p);
                if (wall != null) len = a.method_1022(wall);
                boolean any = false;
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, a, d.dir,
                        len, 0.9)) {
                    // safe dragging: the target keeps about 1.2 blocks
                    // to the stand instead of landing on top of it
                    class_243 toward = d.point.method_1020(e.method_19538());
                    // Example: 4 blocks away gives min(2.5, 2.8) = 2.5; 2 blocks gives 0.8; 1.2
                    // blocks or closer gives 0.
                    double want = Math.min(2.5, Math.max(0,
                        new class_243(toward.field_1352, 0, toward.field_1350).method_1033() - 1.2));
                    double push = BatchCTools.safePush(e, toward, want);
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(12)
                        .push(push).dir(toward).flags(1);
                    h.origin = d.point;
                    if (Combat.hit(h)) any = true;
                    rt.level().method_14199(DARK, e.method_23317(), e.method_23318() + 0.2,
                        e.method_23321(), 14, 0.3, 0.2, 0.3, 0.02);
                }
                rt.soundAt(d.point.method_1019(d.dir.method_1021(len)),
                    class_3417.field_37359, 1.2f, 0.6f);
                // With no landed hit, 14 recovery is added.
                if (!any) rt.recover(14);
            }
            return t < 14;
        }
    }

    static final class SoulPull extends Move {
        SoulPull() {
            super("Soul Pull", 160);
            stamina = 6;
            resourceCost = 20f;
            info = "20 Shadow: someone whose shadow is within "
                + "3.5 blocks of the stand. 6-tick "
                + "telegraph (a hand rises in their shadow), then their "
                + "shadow is held up to 2 s (1 s in full sun; seal rules): "
                + "rooted, their Z/R/G/H sealed and their soul drained (0.5 "
                + "per 0.5 s). Striking the dark shadow arm on the floor (aim "
                + "low), standing in torchlight, getting their shadow "
                + "6.5 blocks from the stand or Resolve Burst "
                + "frees them. When: Use it when their shadow falls near the "
                + "stand - early morning or late in the day, or by your "
                + "Lighter";
        }

        /**
         * canStart checks the 20 cost; start spends it only when a target is found.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) { rt.deny("Needs 20 Shadow"); return false; }
            return true;
        }

        /**
         * Prefers the aimed target if their shadow is within 3.5 of the stand. Otherwise it takes
         * the nearest shadow within 3.5 among entities within 6.5; on equal distances the later
         * entity wins because of <=.
         */
        static class_1309 inReach(StandRuntime rt) {
            class_243 b = bsPos(rt);
            class_1309 aimed = BatchCTools.findTarget(rt, 24, 25);
            if (aimed != null && castShadow(rt.level(), aimed).method_1022(b) <= GRAB_REACH)
                return aimed;
            class_1309 best = null; double bd = GRAB_REACH;
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, b, GRAB_REACH + 3)) {
                double dd = castShadow(rt.level(), e).method_1022(b);
                if (dd <= bd) { bd = dd; best = e; }
            }
            return best;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_1309 t = inReach(rt);
            // With no shadow: a 20-tick cooldown and 8 recovery, and no Shadow spent. flag false
            // makes tick end after 4 ticks.
            if (t == null) {
                rt.deny("No shadow within reach of the stand");
                rt.setCooldown(Slot.SIGNATURE, 20);
                rt.recover(8);
                d.flag = false;
                return true;
            }
            rt.spendResource(20f);
            d.flag = true;
            d.target = t;
            rt.anim(9);
            rt.windup(6);
            rt.soundAt(castShadow(rt.level(), t), class_3417.field_38060, 0.8f, 1.4f);
            return true;
        }

        /**
         * Ticks 0 to 5 raise the hand effect at their shadow; tick 6 rechecks and grabs; the move
         * runs until tick 9.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 4;
            class_1309 tg = d.target;
            if (tg == null) return false;
            if (t < 6) {
                class_243 c = castShadow(rt.level(), tg);
                rt.level().method_14199(DARK, c.field_1352, c.field_1351 + 0.1 + t * 0.12, c.field_1350,
                    4, 0.2, 0.05, 0.2, 0);
                return true;
            }
            if (t == 6) {
                // At the grab, the shadow may be up to 5.0 from the stand (GRAB_REACH + 1.5),
                // leaving 1.5 of slack for movement during the telegraph.
                if (!BatchCTools.alive(rt, tg)
                    || castShadow(rt.level(), tg).method_1022(bsPos(rt)) > GRAB_REACH + 1.5) {
                    Tags.show(tg, "bs_pop", "SHADOW SLIPPED AWAY", -8585348, 20);
                    rt.recover(10);
                    return false;
                }
                // the grab itself is a hit: a perfect guard stops it
                Hit h = Hit.of(rt.p, tg, 0f).flags(160);
                h.origin = bsPos(rt);
                // A failed hit or a perfect guard cancels the grab with 10 recovery; the 20 Shadow
                // stays spent.
                if (!Combat.hit(h) || h.perfectGuarded) {
                    rt.recover(10);
                    return false;
                }
                grab(rt, tg);
            }
            return t < 10;
        }

        /**
         * The label does not change with hudFlags.
         */
        @Override
        public String label(int hudFlags) { return name; }
    }

    static final class ShadowDive extends Move {
        ShadowDive() {
            super("Shadow Dive", 50);
            stamina = 4;
            resourceCost = 10f;
            info = "10 Shadow (+2 per lit "
                + "block crossed): the stand travels up to 24"
                + " blocks to the shadow at your crosshair - shade, a "
                + "fighter's cast shadow, or the Lighter's shadows. Through "
                + "shadow it is there in 3 ticks; light slows it (1 tick per "
                + "lit block, visible on the floor). Coming up beside someone: "
                + "2 dmg claw. It rides a fighter's shadow at most "
                + "6 s, then can't ride that fighter again for "
                + "3 s. While it lurks, a blow at the shadow it sits in "
                + "knocks it back to you. You are Exposed while it is "
                + "6+ blocks away. R again: call it back. "
                + "Torchlight burns it back to you (-10). "
                + "When: Dive into the shadow of whoever you want to hold next";
        }

        /**
         * A second press while the stand is away or travelling recalls it for free; otherwise it
         * returns false.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.lurk == null && s.diveArrive < 0) return false;
            recall(rt, false);
            rt.sound(class_3417.field_28081, 1f, 1.4f);
            return true;
        }

        /**
         * Checks only the base cost of 10; start checks the light surcharge once the path is
         * known.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 10f) { rt.deny("Needs 10 Shadow"); return false; }
            return true;
        }

        /**
         * Picks a destination shadow near the crosshair, and refuses your own shadow, locked rides
         * and spots over 26 from your feet. It then prices the path by its lit samples and
         * launches the travel, which the kit tick finishes through arrive.
         */
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 eye = rt.p.method_33571();
            class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(),
                24.0, rt.p);
            // On a miss the aim is 16 blocks along the look, projected onto the floor.
            class_243 aim = r.method_17783() == class_239.class_240.field_1333
                ? floor(rt, eye.method_1019(rt.look().method_1021(16.0)))
                : r.method_17784();
            aim = floor(rt, aim.method_1031(0, 0.05, 0));
            class_243 dest = null; class_1309 on = null;
            // a cast shadow near the aim point wins
            class_1309 owner = null; double bd = 3;
            // Nearest cast shadow within 3 of the aim, among entities within 6.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, aim, 6)) {
                double dd = castShadow(rt.level(), e).method_1022(aim);
                if (dd < bd) { bd = dd; owner = e; }
            }
            if (owner != null) {
                on = owner; dest = castShadow(rt.level(), owner);
            } else if (shadowAt(rt, aim)) { dest = aim; on = shadowOwnerAt(rt, aim, 0.2); }
            else {
                // walk back from the aim point toward you and take the
                // first shadow on the way
                class_243 dir = eye.method_1020(aim);
                // The walk-back starts 1 block from the aim and moves toward the eyes, so the
                // samples trace the line of sight at floor level.
                double len = dir.method_1033();
                for (double k = 1; k < len && dest == null; k++) {
                    class_243 p = floor(rt, aim.method_1019(dir.method_1029().method_1021(k)));
                    if (p.method_1022(rt.p.method_19538()) < 2) break; // at your feet
                    if (shadowAt(rt, p)) {
                        dest = p; on = shadowOwnerAt(rt, p, 0.2);
                    }
                }
            }
            // A shadow owned by you is refused even when the walk-back found it.
            if (on == rt.p) dest = null;      // your own shadow: no dive
            if (dest != null && rideLocked(rt, on)) {
                rt.deny("Can't ride that shadow again yet");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                rt.recover(6);
                return false;
            }
            if (dest == null || dest.method_1022(rt.p.method_19538()) > 26.0) {
                rt.deny("No shadow there");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                rt.recover(6);
                return false;
            }
            // light slows the dive: every lit block on the path costs a tick
            // and 2 Shadow
            class_243 from = bsPos(rt);
            // Samples the path at each whole-block fraction between the ends, excluding both ends,
            // and counts the unshaded samples. Example: a 9.3-block path gives steps 10 and 9
            // samples; 4 lit samples make the cost 18 and the arrival 7 ticks out.
            int lit = 0;
            class_243 path = dest.method_1020(from);
            int steps = (int) Math.ceil(path.method_1033());
            for (int i = 1; i < steps; i++)
                if (!shadowAt(rt, floor(rt,
                        from.method_1019(path.method_1021((double) i / steps))))) lit++;
            int cost = 10 + 2 * lit;
            // Not enough Shadow: deny and a 10-tick cooldown, with no recovery.
            if (rt.resource < cost) {
                rt.deny("Not enough Shadow to cross that much light ("
                    + cost + ")");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                return false;
            }
            rt.spendResource(cost);
            s.diveFrom = from;
            s.diveTo = dest;
            s.diveOn = on;
            s.diveStart = rt.now();
            s.diveArrive = rt.now() + 3 + lit;
            // endRide runs before lurkOn is cleared, so the fighter just left is locked.
            endRide(rt);                       // lock the old ride
            BatchBUtil.removeHurtbox(s.lurkBox);
            s.lurkBox = null;
            // With lurk null and diveArrive >= 0, the stand is in its travel phase; the tick then
            // moves it and calls arrive.
            s.lurk = null; s.lurkOn = null;
            rt.anim(20);
            rt.soundAt(from, class_3417.field_37357, 1.2f, 0.6f);
            rt.level().method_14199(DARK, from.field_1352, from.field_1351 + 0.1, from.field_1350,
                10, 0.3, 0.05, 0.3, 0);
            // Once the dive is launched, start returns false; the travel continues through the kit
            // tick.
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // Bit 1 of hudFlags shows Recall while the stand is away or travelling.
            return (hudFlags & 1) != 0 ? "Recall" : name;
        }

        /**
         * Returns true for every flag value, so the recall press stays available.
         */
        @Override public boolean hudUsable(int hudFlags) { return true; }
    }

    static final class TheLighter extends Move {
        TheLighter() {
            super("The Lighter", 240);
            stamina = 6;
            resourceCost = 15f;
            info = "15 Shadow: set a lit lighter on the floor "
                + "up to 6 blocks away (one at a time, 20"
                + " s, never within 2.5 of an enemy; lights in "
                + "0.6 s). Its flame throws shadows within "
                + "4 blocks that the stand can dive into. "
                + "If an enemy touches it or strikes it, the flame goes out "
                + "and relights 0.7 s later: everyone within 6 who is looking "
                + "at it takes 2.5 dmg, 14 stun and 0.6 s rooted. A shot "
                + "breaks it safely. When: Set it between you and them when "
                + "there's no shade: a dive spot and a trap";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15f) { rt.deny("Needs 15 Shadow"); return false; }
            return true;
        }

        /**
         * Places the Lighter where the look ray hits within 6 blocks, or 3 blocks ahead on a miss,
         * then drops it to the floor. It refuses if the sphere query finds any entity within 2.5
         * of a point 0.5 above the spot.
         */
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3965 r = Hitbox.blockRay(rt.level(),
                rt.p.method_33571(), rt.look(), 6.0, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(3))
                : r.method_17784();
            at = floor(rt, at.method_1031(0, 0.05, 0));
            if (!Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 2.5).isEmpty()) {
                rt.deny("Too close to them - set it down ahead of them");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            rt.spendResource(15f);
            // Removing the old Lighter first keeps only one out at a time.
            removeLighter(rt);
            s.lighter = at;
            // Arms after 12 ticks and expires after 400 (20 s).
            s.lighterArmedAt = rt.now() + 12;
            s.lighterUntil = rt.now() + 400;
            s.relightAt = -1;
            // Two props, a body and a small cap 0.26 above it, both turned to the owner's yaw; a
            // null prop is simply not tracked.
            class_8113 body = BatchCTools.prop(rt.level(), class_2246.field_10085.method_9564(),
                at, 0.16f, 0.26f, 0.1f, rt.p.method_36454());
            class_8113 cap = BatchCTools.prop(rt.level(), class_2246.field_10205.method_9564(),
                at.method_1031(0, 0.26, 0), 0.16f, 0.05f, 0.1f, rt.p.method_36454());
            if (body != null) s.lighterLook.add(body);
            if (cap != null) s.lighterLook.add(cap);
            // The wick line has hp 1, and hits land on it.
            LineEntity w = Shots.line(rt, 0, 16777215);
            w.startAt(at.method_1031(0, 0.02, 0)).endAt(at.method_1031(0, 0.4, 0));
            w.hp = 1;
            w.listener = (line, by, tags) -> {
                if (by == null || by == rt.p) return;
                // Hits carrying tag bit 2 break the Lighter outright with no relight; any other
                // hit from someone other than the owner snuffs it.
                if ((tags & 2) != 0) {
                    // broken outright: no relight
                    class_243 p = line.method_19538();
                    rt.level().method_14199(class_2398.field_11251, p.field_1352, p.field_1351, p.field_1350,
                        6, 0.1, 0.1, 0.1, 0.02);
                    rt.soundAt(p, class_3417.field_24065, 1f, 1.6f);
                    removeLighter(rt);
                    return;
                }
                snuff(rt, by);
            };
            Shots.addLine(rt, w);
            s.wick = w;
            rt.anim(7);
            rt.soundAt(at, class_3417.field_15145, 1f, 1.2f);
            return false;
        }
    }

    static final class IntoTheShade extends Move {
        IntoTheShade() {
            super("Into the Shade", 110);
            info = "10-tick window: the next hit (not binds/ultimates) deals "
                + "half with at most 6 stun; an attacker within 5 has their "
                + "shadow grabbed: rooted 0.75 s "
                + "(+8 Shadow). Whiff = 14 recovery. "
                + "When: Press it as a blow comes in";
        }

        /**
         * Opens the 10-tick window that onIncoming reads.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).shadeUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_28081, 1f, 0.8f);
            class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6));
            rt.level().method_14199(DARK_SMALL, c.field_1352, c.field_1351 + 0.05, c.field_1350,
                10, 0.6, 0.01, 0.6, 0);
            return true;
        }

        /**
         * Unanswered, it runs ticks 0 to 10, then at tick 11 adds 14 recovery and ends. Answered,
         * it runs until tick 13.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Closing the window whenever the action ends, however it ends, keeps a later hit from
         * finding a stale shadeUntil.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).shadeUntil = 0;
        }
    }

    // themed particles
    static final class_2390 DARK =
        new class_2390(new Vector3f(0.10f, 0.07f, 0.16f), 1.2f);
    static final class_2390 DARK_SMALL =
        new class_2390(new Vector3f(0.18f, 0.12f, 0.28f), 0.7f);
    static final class_2390 ARROW =
        new class_2390(new Vector3f(0.95f, 0.78f, 0.3f), 0.9f);
    /**
     * Colour of the held-soul line.
     */
    static final int SOUL_COLOR = -14016707;

    static final class ShadowSwap extends Move {
        ShadowSwap() {
            super("Shadow Swap", 90);
            stamina = 10;
            info = "Stand lurking up to 24 blocks away: sink "
                + "for 6 ticks and come up in its shadow (needs a safe floor; "
                + "can't pass unbreakable blocks), and it returns to you. "
                + "Otherwise: a 4.5-block shade step the way "
                + "you move. When: Swap to the stand when you need to get "
                + "away, or to follow your soul hold";
        }

        // where the body would land to swap with the stand, validated
        // whole - safe at the landing AND clear along the path.
        static class_243 landing(StandRuntime rt) {
            State s = (State) rt.st();
            // Only a parked stand within 24 blocks qualifies.
            if (s.lurk == null || s.diveArrive >= 0 || s.lurk.method_1022(
                    rt.p.method_19538()) > 24.0) return null;
            class_243 to = s.lurk;
            class_3218 lvl = rt.level();
            // The landing spot must pass both roomAt and safeAt.
            if (!BatchCTools.roomAt(lvl, to) || !BatchCTools.safeAt(lvl, to))
                return null;
            class_243 from = rt.p.method_19538().method_1031(0, 0.5, 0);
            class_243 d = to.method_1031(0, 0.5, 0).method_1020(from);
            // Samples the path every half block from 0.5 above the feet. Example: 7.2 blocks gives
            // ceil(14.4) = 15 samples; any block that canPhase rejects cancels the swap.
            int steps = Math.max(1, (int) Math.ceil(d.method_1033() * 2));
            for (int i = 1; i <= steps; i++)
                if (!Hitbox.canPhase(lvl,
                        class_2338.method_49638(
                            from.method_1019(d.method_1021((double) i / steps)))))
                    return null;
            return to;
        }

        /**
         * A valid landing starts the 6-tick sink. Otherwise it makes a small hop the way you move
         * (0.85 horizontal, 0.25 up), with no action afterwards.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_243 to = landing(rt);
            if (to != null) {
                d.point = to;
                d.flag = true;
                rt.anim(21);
                rt.sound(class_3417.field_37357, 1.2f, 0.5f);
                return true;
            }
            // otherwise: a short shade step the way you move
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // A move vector shorter than 0.02 (0.0004 squared) counts as standing still, so the
            // step uses the flat look.
            class_243 dir = mv.method_1027() > 0.0004 ? mv.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 0.85, 0.25, dir.field_1350 * 0.85));
            rt.level().method_14199(DARK_SMALL, rt.p.method_23317(), rt.p.method_23318() + 0.05,
                rt.p.method_23321(), 10, 0.4, 0.01, 0.4, 0);
            rt.sound(class_3417.field_37363, 1f, 0.8f);
            return false;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return false;
            class_243 at = rt.p.method_19538();
            if (t < 6) {                    // sink into the shade, rise out of the stand's
                rt.level().method_14199(DARK, at.field_1352, at.field_1351 + 0.05, at.field_1350,
                    6, 0.4, 0.02, 0.4, 0);
                if (d.point != null)
                    rt.level().method_14199(DARK, d.point.field_1352, d.point.field_1351 + 0.05,
                        d.point.field_1350, 4, 0.4, 0.02, 0.4, 0);
                return true;
            }
            if (t == 6) {
                // The landing is checked again at tick 6, since the stand or the path may have
                // changed during the sink.
                class_243 to = landing(rt);
                if (to == null) { rt.deny("The shadow is gone"); return false; }
                BatchCTools.place(rt.p, to);
                // 20 ticks of no-fall, without shortening a longer one already set.
                rt.status().noFallUntil = Math.max(rt.status().noFallUntil, rt.now() + 20);
                // The recall after the move brings the stand back to the owner's new spot.
                recall(rt, false);
                rt.level().method_14199(DARK, to.field_1352, to.field_1351 + 0.2, to.field_1350,
                    20, 0.4, 0.3, 0.4, 0.02);
                rt.soundAt(to, class_3417.field_37364, 1.2f, 0.8f);
            }
            return false;
        }
    }

    static final class TheArrow extends Move {
        TheArrow() {
            super("The Arrow", 800);
            resourceCost = 60f;
            info = "60 Shadow: the soul you hold, or someone "
                + "whose shadow is within 4 of the "
                + "stand. 12-tick telegraph (THE ARROW over them), then the "
                + "Arrow pierces: 6 dmg, or 8"
                + " to a held soul, 20 stun. Unblockable; "
                + "they escape by getting their shadow 5"
                + "+ blocks from the stand or standing in torchlight. "
                + "When: Fire it at the soul you hold";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60f) { rt.deny("Needs 60 Shadow"); return false; }
            return true;
        }

        /**
         * Targets the held soul first. Otherwise the aimed target if their shadow is within 4,
         * else the nearest shadow within 4 among entities within 7; ties go to the later entity.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            class_1309 t = s.held;
            if (t == null) {
                class_243 b = bsPos(rt);
                class_1309 aimed = BatchCTools.findTarget(rt, 24, 25);
                if (aimed != null && castShadow(rt.level(), aimed).method_1022(b) <= 4.0)
                    t = aimed;
                else {
                    double bd = 4.0;
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, b, 7.0)) {
                        double dd = castShadow(rt.level(), e).method_1022(b);
                        if (dd <= bd) { bd = dd; t = e; }
                    }
                }
            }
            // No target: a 100-tick cooldown and 15 recovery, with no Shadow spent; tick then ends
            // after 4 ticks.
            if (t == null) {
                rt.deny("No shadow within reach of the stand");
                rt.setCooldown(Slot.ULTIMATE, 100);
                rt.recover(15);
                d.flag = false;
                return true;
            }
            rt.spendResource(60f);
            d.flag = true;
            d.target = t;
            s.arrowTarget = t;
            // The tag's 0.6 s matches the 12-tick windup at 20 ticks a second.
            Tags.show(t, "bs_arrow", "THE ARROW 0.6s", -14006, 14);
            rt.anim(7);
            rt.windup(12);
            rt.soundAt(t.method_19538(), class_3417.field_14891, 1.4f, 0.5f);
            return true;
        }

        /**
         * Ticks 0 to 11 show the telegraph, tick 12 fires, and the move ends at tick 18.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 4;
            class_1309 tg = d.target;
            State s = (State) rt.st();
            if (tg == null) return false;
            if (t < 12) {
                class_243 c = castShadow(rt.level(), tg);
                if (t % 2 == 0)
                    rt.level().method_14199(ARROW, c.field_1352, c.field_1351 + 0.1 + t * 0.08, c.field_1350,
                        3, 0.1, 0.05, 0.1, 0);
                return true;
            }
            if (t == 12) {
                Tags.clear(tg, "bs_arrow");
                s.arrowTarget = null;
                // held is decided at firing time, so a hold that ended during the telegraph gets
                // the 6 damage and the 5.0 reach check.
                boolean held = s.held == tg;
                // The target escapes if dead, in torchlight, or, when not held, with their shadow
                // over 5.0 from the stand.
                boolean reach = BatchCTools.alive(rt, tg)
                    && !torchlit(rt.level(), tg.method_19538())
                    && (held || castShadow(rt.level(), tg).method_1022(bsPos(rt)) <= 5.0);
                if (!reach) {
                    Tags.show(tg, "bs_pop", "OUT OF THE SHADOWS", -8585348, 25);
                    rt.recover(15);
                    return false;
                }
                rt.anim(13);
                // 8 damage to a held soul, otherwise 6; 20 stun either way.
                Hit h = Hit.of(rt.p, tg, held ? 8f : 6f)
                    .stun(20).flags(81);
                h.origin = bsPos(rt);
                Combat.hit(h);
                rt.level().method_14199(ARROW, tg.method_23317(), tg.method_23318() + 1, tg.method_23321(),
                    30, 0.2, 0.5, 0.2, 0.1);
                rt.soundAt(tg.method_19538(), class_3417.field_15213, 1.6f, 0.6f);
                Tags.show(tg, "bs_pop", "PIERCED BY THE ARROW", -42406, 30);
            }
            return t < 18;
        }

        /**
         * Clears the tag if the move ends before tick 12 has cleared it.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            if (s.arrowTarget != null) Tags.clear(s.arrowTarget, "bs_arrow");
            s.arrowTarget = null;
        }
    }
}
