/*
 * Implements an ambush stand kit that hides one disguise block in the arena, lays up to two decoy
 * blocks, sends a razor along the floor, and closes a delayed ring-shaped maw. Each effect is
 * started by a move, which records it in the per-runtime State and then usually ends. The kit's
 * tick() advances every pending effect on later ticks. The disguise springs or expires, fakes trip
 * on nearby foes, the razor steps forward, and the maw counts down and fires. recall() is the one
 * teardown path for the disguise, and onRemove() clears all state and strips the effects left on
 * foes recorded in State.marked. The playbook drives a computer-controlled user through hidden()
 * and toMimic(), so it reads the same State the moves write.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

/**
 * HIGH PRIESTESS: the ambusher. She hides as an ordinary block in the arena,
 * bluffs with fake objects, bites whoever walks too close, and finally turns
 * the floor itself into a mouth.
 *
 * Resource: Hunger. Fills from her own bites and razors (+8/hit).
 */
public class HighPriestess extends StandKit {
    /**
     * Shared particle parameters, each built from a block state and passed to the level's particle
     * calls. STONE is used for the puffs around disguises, fakes and the maw. IRON is used for the
     * razor's trail and for the burst when the razor stops.
     */
    static final class_2388 IRON = new class_2388(class_2398.field_11217, class_2246.field_10085.method_9564());
    static final class_2388 STONE = new class_2388(class_2398.field_11217, class_2246.field_10340.method_9564());
    /**
     * Lifetime in ticks for both the disguise and each fake. At 20 ticks per second this is the 20
     * s quoted in the move info, and hideLabels turns the remaining ticks into whole seconds on
     * the same basis.
     */
    static final int MIMIC_LIFE = 400;
    /**
     * Cap shared by False Object and the swap fallback: before adding a fake, both evict the
     * oldest until fewer than two remain, so at most two fakes exist at once.
     */
    static final int MAX_FAKES = 2;

    /**
     * Sets the kit's display and tooling metadata and binds one move to each of the eight slots;
     * the resource text here must match the amounts actually added in onDealtHit, bite() and the
     * moves' costs.
     */
    public HighPriestess() {
        super("high_priestess", "High Priestess");
        this.rig = RigFamily.HUMANOID;
        this.modelScale = 0.70f;
        this.palette = new int[]{0x9AA6B4, 0x3C4350, 0xE8ECEF, 0x7FE0FF};
        this.resourceName = "Hunger";
        this.resourceColor = 0xFF3FC1B0;
        this.extraName = "Fakes";
        this.resourceHow = "Hunger fills from bites and razors (+8 per hit) and ambushes from hiding (+25). "
            + "Fake objects cost 15; the Giant Maw costs 60.";
        this.role = "Ambush predator / arena-as-a-trap";
        this.canonStats = "CBAADD";
        this.user = "Midler";
        this.part = 3;
        this.plan = "Hide in the arena as an ordinary block, bluff with fakes, and bite whoever walks too "
            + "close - then make the floor itself into a mouth.";

        set(Slot.JAB, new RazorClaws());
        set(Slot.HEAVY, new DiamondBite());
        set(Slot.SIGNATURE, new Mimicry());
        set(Slot.DEFENSIVE, new ShellSwap());
        set(Slot.SPECIAL_1, new RazorSlide());
        set(Slot.SPECIAL_2, new FalseObject());
        set(Slot.MOBILITY, new MineralPhase());
        set(Slot.ULTIMATE, new GiantMaw());
    }

    /** Block display used as a planted disguise; never saved with the world. */
    static final class Disguise extends class_8113.class_8115 {
        /**
         * Checked on every server tick in method_5773. At 440 it is 40 ticks past MIMIC_LIFE, so
         * the kit's own expiry or recall normally removes the display first. This cap only catches
         * a display the kit no longer tracks.
         */
        int maxAge = 440; // safety cap; the kit removes it first
        /**
         * The look is applied by writing the block state into a fresh tag under "block_state" and
         * handing that tag to the entity, not by any setter; position is set later by disguise().
         */
        Disguise(class_1937 level, class_2680 state) {
            super(class_1299.field_42460, level);
            class_2487 tag = new class_2487();
            tag.method_10566("block_state", class_2512.method_10686(state));
            method_5749(tag);
        }
        @Override public void method_5773() {
            super.method_5773();
            if (!method_37908().field_9236 && field_6012 > maxAge) method_31472();
        }
        public boolean method_31746() { return false; }
    }

    /** A fake object in the world. armedAt delays when it can be tripped. */
    static final class Fake {
        final Disguise display;
        final class_243 center;
        final int armedAt;
        final int until;
        Slot slot = Slot.SPECIAL_2;
        Fake(Disguise display, class_243 center, int armedAt, int until) {
            this.display = display;
            this.center = center;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    /**
     * Created once per runtime by newState(). A zero springAt means no bite is pending, a null
     * razorPos means no razor is in flight, and a null mawAt means no maw is counting down. The
     * disguise counts as live only when hidden() says so.
     */
    static final class State {
        Disguise mimic;
        class_2338 mimicPos;
        /**
         * Starts as stone and is never reset by recall(), so it keeps the last planted look;
         * swapOut copies it before recalling so the re-formed disguise matches.
         */
        class_2680 mimicLook = class_2246.field_10340.method_9564();
        /**
         * Tick from which the disguise may trigger by itself and the labels read ARMED; plantMimic
         * sets it 15 ticks out for Mimicry and 10 for the swap.
         */
        int mimicArmedAt;
        int mimicUntil;
        int springAt;                 // >0: the mimic has its quarry, biting at this tick
        final List<Fake> fakes = new ArrayList<>();
        // Razor slide
        class_243 razorPos;
        class_243 razorDir;
        double razorTravel;
        // Maw
        class_243 mawAt;
        int mawFireAt;
        int swapUntil;                // end of the Shell Swap window
        /**
         * Every foe that received an outline or slowness from this kit; onRemove strips those
         * effects from them, and tick() prunes dead or removed entries every 200 ticks.
         */
        final Set<class_1309> marked = new HashSet<>();
    }

    @Override public Object newState() { return new State(); }
    /**
     * Initial Hunger, which covers two False Objects (15 each) but not the Giant Maw (60).
     */
    @Override public float startResource() { return 30f; }

    /** Distance of the target to the mimic center; 99 when not hidden or no target. */
    static double toMimic(Ctx c) {
        // 99 acts as a far-away sentinel: it exceeds every threshold the playbook compares against
        // (2.5 and 11.5), so predicates built on toMimic simply fail when there is no disguise or
        // no target.
        if (!hidden(c.rt) || c.target == null) return 99;
        return mimicCenter((State) c.st()).method_1022(c.target.method_19538());
    }

    /**
     * Tests the target for the same effect the razor applies on a landed hit, so "slowed" here
     * means "recently razored" unless another source gave it.
     */
    static boolean slowed(Ctx c) { return c.target != null && c.target.method_6059(class_1294.field_5909); }

    /**
     * Options are tried as a list: the two custom rules return true to claim the decision, or
     * false to let the weighted opt() entries below compete.
     */
    @Override public Playbook playbook() {
        return new Playbook("Hide the stand as a block between you and them and hang back behind it "
                + "so they walk onto it; skim razors out of it to slow them, spring the bite when "
                + "they're on top of it, crush guards with Diamond Bite up close, and drop the "
                + "Giant Maw on anyone stuck in place")
            .range(3.0)
            .mobility(0.55f)
            // While hidden: spring the bite on a pinned foe next to the block,
            // otherwise hang back so the block stays between her and them.
            .custom(c -> {
                // First custom rule: while hidden, either spring the bite on a disabled foe near
                // the block or steer the user's spacing so the block stays between her and the
                // target.
                State s = (State) c.st();
                if (hidden(c.rt)) {
                    double tm = toMimic(c);
                    // Springs only when no bite is already pending, the block is armed, the foe is
                    // within 2.5 (the bite radius), and the foe is stunned, locked, slowed or
                    // busy, so a walk-in target is left for the block's own 2.2 trigger.
                    if (s.springAt == 0 && c.now >= s.mimicArmedAt && tm <= 2.5
                        && (c.targetStunned() || c.targetLocked() || slowed(c) || c.targetBusy())) {
                        c.followUp(Slot.SIGNATURE);
                        return true;
                    }
                    double me2m = mimicCenter(s).method_1022(c.me.method_19538());
                    // When she stands on the far side of the block, her distance to the target is
                    // about tm + me2m. Example: target 4 from the block and she 3 from it gives a
                    // wanted band of 6 to 9. Keeping to that band holds the block roughly on the
                    // line between them, with 3.5 as a floor.
                    c.wantRange(Math.max(3.5, tm + me2m - 1.0), tm + me2m + 2.0, 10);
                }
                // Returning false lets the weighted options still fire while hidden, such as
                // razors from the block.
                return false;
            })
            // In the open: plant the block just short of where the target is
            // heading, on her side of them.
            .custom(c -> {
                // Second custom rule: plant the disguise only when out of hiding, with Mimicry
                // ready, and the target 3.5 to 12 away.
                if (hidden(c.rt) || !c.ready(Slot.SIGNATURE) || c.dist < 3.5 || c.dist > 12) return false;
                class_243 tp = c.predict(6);
                // Flat vector from where the target is predicted in 6 ticks back toward her; the
                // zero test below avoids normalising when she is directly above or below that
                // point.
                class_243 back = c.me.method_19538().method_1020(tp).method_18805(1.0, 0.0, 1.0);
                if (back.method_1027() < 1.0e-4) return false;
                // The block goes on her side of the predicted point at min(3.2, gap − 1). Example:
                // a gap of 8 gives 3.2 from the target, and a gap of 3.5 gives 2.5, so the block
                // never lands on top of her.
                c.tapAt(Slot.SIGNATURE, tp.method_1019(back.method_1029().method_1021(Math.min(3.2, back.method_1033() - 1.0))));
                return true;
            })
            // Razors: from the block when hidden, else at their feet.
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 30).noLos().weight(5).when(c -> toMimic(c) <= 11.5 && !slowed(c)))
            .opt(Opt.tap(Slot.SPECIAL_1).range(2, 11).feet().weight(2).when(c -> !hidden(c.rt) && !slowed(c)))
            // Claws up close.
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2).when(c -> !hidden(c.rt) || c.dist < 2.2))
            // Diamond Bite: crush a guard, or chain into after a landed jab.
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(5).when(c -> c.targetGuarding()))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(3).after(Slot.JAB, 10).when(c -> !hidden(c.rt) || c.dist < 2.2))
            // Fakes while hidden and well fed
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 10).feet().setup().weight(1).spacing(200)
                .when(c -> hidden(c.rt) && c.meter() >= 75))
            // Defense
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting()))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(4)
                    .when(c -> hidden(c.rt) && toMimic(c) > 2.5 || (c.hp() < 0.6f && c.closing())))
            // Out of hiding, close the 8-14 band.
            .opt(Opt.tap(Slot.MOBILITY).range(8, 14).gapClose().when(c -> !hidden(c.rt)))
            // Giant Maw: on someone held still, around the block or in the open.
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 40).noLos().weight(10).when(c -> toMimic(c) <= 2.5 && (slowed(c) || c.targetStunned() || c.targetLockedFor(16))))
            .opt(Opt.tap(Slot.ULTIMATE).range(1, 13).weight(9).when(c -> !hidden(c.rt) && (c.targetLockedFor(16) || (c.targetStunned() && slowed(c)))));
    }

    /**
     * All three conditions must hold: a tracked display, not yet removed, with a recorded
     * position; recall() clears the first and last together.
     */
    static boolean hidden(StandRuntime rt) {
        State s = (State) rt.st();
        return s.mimic != null && !s.mimic.method_31481() && s.mimicPos != null;
    }

    /**
     * Horizontal centre of the disguise block at its bottom face; callers add 0.5 when they need
     * the block's middle, for example as the bite origin.
     */
    static class_243 mimicCenter(State s) {
        return new class_243(s.mimicPos.method_10263() + 0.5, s.mimicPos.method_10264(), s.mimicPos.method_10260() + 0.5);
    }

    /**
     * She counts as exposed only while hidden and more than 6 blocks from her own disguise,
     * matching the Mimicry info text.
     */
    @Override public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        return hidden(rt) && mimicCenter(s).method_1022(rt.p.method_19538()) > 6.0;
    }
    /**
     * Bit 1 is the flag Mimicry.label reads to show "Spring!" instead of its name.
     */
    @Override public int hudFlags(StandRuntime rt) { return hidden(rt) ? 1 : 0; }
    /**
     * The extra HUD counter, named "Fakes" in the constructor, is the live fake count, 0 to
     * MAX_FAKES.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).fakes.size(); }

    // Feeds 8 Hunger per landed hit, except hits carrying flag 64.
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Maw hits carry flags 65, which includes 64, so the ultimate never refunds Hunger; bites,
        // claws, razors and Diamond Bite do not set it.
        if (!hit.has(64)) rt.addResource(8f);
    }

    // Claws and Diamond Bite recall a hidden stand.
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        if (slot == Slot.JAB || slot == Slot.HEAVY) recall(rt, true);
    }
    /**
     * Desummoning drops the disguise silently, without the stone puff the attacks use.
     */
    @Override public void onDesummon(StandRuntime rt) { recall(rt, false); }

    // ===================== shared machinery =====================

    static Disguise disguise(StandRuntime rt, class_2338 pos, class_2680 look) {
        // The display is placed at the block's integer corner coordinates and spawned immediately;
        // the caller must keep the returned reference, because only tracked displays are ever
        // removed by the kit.
        Disguise d = new Disguise(rt.level(), look);
        d.method_5814(pos.method_10263(), pos.method_10264(), pos.method_10260());
        rt.level().method_8649(d);
        return d;
    }

    /** What a disguise should look like: the block it is planted against, if
     *  that is a plain full block without a block entity or fluid, else stone. */
    static class_2680 lookFor(class_3218 level, class_2338 against) {
        // A planted decoy copies the block it rests against only when that block is solid, full,
        // free of block entities and dry; anything else, including air from a missed ray, falls
        // back to stone.
        class_2680 s = level.method_8320(against);
        if (!s.method_26215() && !s.method_31709() && s.method_26234(level, against) && s.method_26227().method_15769())
            return s;
        return class_2246.field_10340.method_9564();
    }

    /** Bounding box slid by an offset. */
    static class_238 shift(class_238 box, class_243 by) { return box.method_989(by.field_1352, by.field_1351, by.field_1350); }

    /** Whether she may phase from -> to: every quarter-block of the straight
     *  line, at feet and head height, must be open or phasable. */
    static boolean passable(class_3218 level, class_243 from, class_243 to) {
        // Samples every quarter block along the segment, so a 3.3-block move gives ceil(13.2) = 14
        // steps and 15 sample points. Math.max(1, steps) prevents division by zero when from
        // equals to.
        class_243 d = to.method_1020(from);
        int steps = (int) Math.ceil(d.method_1033() * 4);
        for (int i = 0; i <= steps; i++) {
            class_243 p = from.method_1019(d.method_1021((double) i / Math.max(1, steps)));
            for (int h = 0; h <= 1; h++) {
                // Checks two heights per sample, 0.1 and 1.1 above the line, so a two-block-tall
                // body is tested at feet and head.
                class_2338 bp = class_2338.method_49637(p.field_1352, p.field_1351 + 0.1 + h, p.field_1350);
                // A sample passes if its collision shape is empty or Hitbox.canPhase allows it;
                // one solid, unphasable sample rejects the whole path.
                if (!level.method_8320(bp).method_26220(level, bp).method_1110() && !Hitbox.canPhase(level, bp)) return false;
            }
        }
        return true;
    }

    /** A spot she can be: open and with no one standing in it. */
    static boolean freeSpace(class_3218 level, class_2338 pos) {
        class_2680 s = level.method_8320(pos);
        // Fluid in the block rejects it even when the block is otherwise open.
        if (!(s.method_26215() || s.method_45474()) || !s.method_26227().method_15769()) return false;
        // Any living non-excluded entity whose box overlaps the block makes the spot unusable, so
        // a disguise or fake never spawns inside a creature.
        return level.method_8390(class_1309.class, new class_238(pos), e -> e.method_5805() && !e.method_7325()).isEmpty();
    }

    /** Whether any valid foe is within r of a point. */
    static boolean nearEnemy(StandRuntime rt, class_243 at, double r) {
        // The search box extends r along each axis, so it is a cube; a foe at a corner up to r·√3
        // away still counts.
        return !rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(r),
            e -> Hitbox.valid(rt.p, e)).isEmpty();
    }

    /** Label-safe name: uppercase, trimmed, ellipsized. */
    static String shortName(String n, int max) {
        n = n.toUpperCase(Locale.ROOT);
        // Result length never exceeds max. Example with max 14: "POLISHED ANDESITE" (17 chars)
        // becomes "POLISHED ANDE" plus a dot, 14 in all.
        return n.length() > max ? n.substring(0, max - 1).trim() + "." : n;
    }

    /** Hiding labels shown to the user: what she is hidden as, time left, and
     *  the arming state. Re-emitted while hidden with a 15-tick lifetime, so
     *  they fade soon after she stops hiding. */
    static void hideLabels(StandRuntime rt, State s) {
        int now = rt.now();
        // Adding 19 before dividing rounds up to whole seconds: 21 ticks left shows 2s, 20 shows
        // 1s, and 0 shows 0s; the max clamps a disguise past its end.
        int left = Math.max(0, (s.mimicUntil - now + 19) / 20);
        Tags.showTo(rt.p, rt.p, "hp_hide",
            "HIDDEN AS " + shortName(s.mimicLook.method_26204().method_9518().getString(), 14) + " " + left + "s",
            -8599297, 15);
        // The label states take precedence in order: a pending bite beats ARMED, which beats
        // ARMING.
        if (s.springAt > 0)
            Tags.showTo(rt.p, rt.p, "hp_arm", "BITE!", -42406, 15);
        else if (now >= s.mimicArmedAt)
            Tags.showTo(rt.p, rt.p, "hp_arm", "ARMED", -8585348, 15);
        else
            Tags.showTo(rt.p, rt.p, "hp_arm", "ARMING...", -986896, 15);
    }

    /** Attribute an effect to the slot that caused it. The previous running
     *  runtime and slot are restored even if creditEffect throws. */
    static void credit(StandRuntime rt, Slot slot, class_1297 e) {
        // Saves both the global running runtime and this runtime's slot so the call nests inside
        // any outer attribution context without disturbing it.
        StandRuntime outerRt = StandRuntime.running;
        Slot outer = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = slot;
        try {
            StandRuntime.creditEffect(e);
        } finally {
            rt.curSlot = outer;
            StandRuntime.running = outerRt;
        }
    }

    /** Where the crosshair hits, as a plant point just off the surface, or 3
     *  blocks ahead when the ray misses. Returns {space, against}, or null. */
    static class_2338[] plantSpot(StandRuntime rt, double range) {
        class_3218 level = rt.level();
        class_3965 r = Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), range, rt.p);
        class_2338 space;
        class_2338 against;
        // On a miss, the candidate is 3 blocks ahead on the flattened look and rests against the
        // block below it.
        if (r.method_17783() == class_239.class_240.field_1333) {
            class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(3));
            space = class_2338.method_49638(at);
            against = space.method_10074();
        } else {
            against = r.method_17777();
            // On a hit, the candidate is the open block next to the struck face, and the struck
            // block is what the disguise will copy.
            space = against.method_10093(r.method_17780());
        }
        // Up to 8 steps back toward the user if the chosen space is blocked,
        // too close to a foe, or right on top of the user.
        class_243 back = rt.p.method_19538().method_1020(class_243.method_24955(space));
        // Retreat direction is horizontal toward the user; when she stands almost exactly at the
        // candidate's corner, a fixed vector is used instead of normalising a near-zero one.
        class_243 step = back.method_1027() < 1.0e-2 ? class_243.field_1353 : new class_243(back.field_1352, 0, back.field_1350).method_1029();
        for (int i = 0; i < 8; i++) {
            class_243 c = class_243.method_24955(space);
            // A candidate is accepted only if it is open, no valid foe is within 2.5, and the user
            // is more than 1.2 away; this enforces Mimicry's "not within 2.5 of a foe" rule.
            if (freeSpace(level, space) && !nearEnemy(rt, c, 2.5) && c.method_1022(rt.p.method_19538()) > 1.2) return new class_2338[]{space, against};
            // Each retry moves 0.9 toward the user and steps up one block when that lands inside
            // terrain with open space above, so it can climb a one-block ledge.
            space = class_2338.method_49638(c.method_1019(step.method_1021(0.9)));
            if (!freeSpace(level, space) && freeSpace(level, space.method_10084())) space = space.method_10084();
            against = space.method_10074();
        }
        // After 8 failed candidates, about 7 blocks of retreat, the callers deny the move and
        // apply a short cooldown.
        return null;
    }

    /** Remove the current disguise, optionally with a puff of stone. */
    static void recall(StandRuntime rt, boolean puff) {
        // The fields are cleared even when no display was tracked, so calling this is always a
        // reset: no pending bite, no position, and no hiding labels.
        State s = (State) rt.st();
        if (s.mimic != null) {
            if (puff && s.mimicPos != null) {
                class_243 c = mimicCenter(s).method_1031(0, 0.5, 0);
                rt.level().method_14199(STONE, c.field_1352, c.field_1351, c.field_1350, 12, 0.3, 0.3, 0.3, 0.05);
            }
            s.mimic.method_31472();
        }
        s.mimic = null;
        s.mimicPos = null;
        s.springAt = 0;
        // the disguise is gone; the hiding labels go with it
        Tags.clear(rt.p, "hp_hide");
        Tags.clear(rt.p, "hp_arm");
        // A detached stand loses the remote anchor that plantMimic gave it; an attached stand is
        // left as is.
        if (rt.stand != null && rt.stand.isDetached()) rt.stand.setRemote(null);
    }

    /**
     * Replaces any current disguise, so at most one exists. Arming is delayed by armDelay ticks
     * while the 400-tick life starts now. The stand is anchored 0.05 above the block's bottom
     * centre.
     */
    static void plantMimic(StandRuntime rt, class_2338 space, class_2680 look, int armDelay) {
        State s = (State) rt.st();
        recall(rt, false);
        s.mimic = disguise(rt, space, look);
        s.mimicPos = space;
        s.mimicLook = look;
        s.mimicArmedAt = rt.now() + armDelay;
        s.mimicUntil = rt.now() + MIMIC_LIFE;
        s.springAt = 0;
        if (rt.stand != null)
            rt.stand.setRemote(new class_243(space.method_10263() + 0.5, space.method_10264() + 0.05, space.method_10260() + 0.5));
        hideLabels(rt, s);
    }

    /** Nearest living foe to a point, within r. */
    static class_1309 nearestTo(StandRuntime rt, class_243 c, double r) {
        // Compares squared distances against r², so the result is the closest foe from
        // Hitbox.sphere that is also strictly within r of c; it returns null when none is.
        class_1309 best = null;
        double bd = r * r;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, r)) {
            double d = e.method_5707(c);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /**
     * Resolves the disguise: every foe within 2.5 of the block's middle is hit with the block as
     * origin, so knockback points away from it. Then the disguise is recalled.
     */
    static void bite(StandRuntime rt) {
        State s = (State) rt.st();
        class_243 c = mimicCenter(s).method_1031(0, 0.5, 0);
        rt.soundAt(c, class_3417.field_14692, 1.5f, 0.8f);
        rt.level().method_14199(STONE, c.field_1352, c.field_1351, c.field_1350, 25, 0.4, 0.4, 0.4, 0.1);
        rt.level().method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.3, c.field_1350, 15, 0.6, 0.4, 0.6, 0.2);
        rt.anim(24);
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 2.5)) {
            Hit h = Hit.of(rt.p, e, 2.7f).stun(14).push(0.6, 0.3).flags(1).slot(Slot.SIGNATURE);
            h.origin = c;
            // A landed bite adds 17 here, which with the 8 from onDealtHit makes the +25 ambush
            // figure in the resource text, provided that hook fires for the hit.
            if (Combat.hit(h)) rt.addResource(17f);
            // The warning label is shown to each foe in range whether or not the hit landed.
            Tags.show(e, "hp_bitten", "HIGH PRIESTESS!", -42406, 30);
        }
        recall(rt, false);
        // Re-shown after recall() cleared the arming label, so the user still sees BITE! for 20
        // ticks.
        Tags.showTo(rt.p, rt.p, "hp_arm", "BITE!", -42406, 20);
    }

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Periodic cleanup keeps the marked set from holding onto dead or removed entities between
        // onRemove calls.
        if (now % 200 == 0) s.marked.removeIf(e -> e == null || !e.method_5805() || e.method_31481());

        // --- the live disguise ---
        if (s.mimic != null) {
            // Ends the disguise if its display was removed elsewhere, its 400 ticks ran out, or
            // its position was lost, with a puff.
            if (s.mimic.method_31481() || now >= s.mimicUntil || s.mimicPos == null) {
                recall(rt, true);
            } else {
                class_243 c = mimicCenter(s).method_1031(0, 0.5, 0);
                // An attached stand is kept at the block's bottom centre plus 0.05, the same point
                // plantMimic uses for a detached one.
                if (rt.stand != null && !rt.stand.isDetached()) rt.stand.setRemote(new class_243(c.field_1352, c.field_1351 - 0.45, c.field_1350));
                if (s.springAt > 0) {
                    if (now % 2 == 0) {
                        level.method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.5, c.field_1350, 4, 0.4, 0.1, 0.4, 0.05);
                        rt.soundAt(c, class_3417.field_14670, 0.4f, 1.8f);
                    }
                    // bite() recalls the disguise, which sets s.mimic to null; the null check on
                    // the label refresh below relies on that.
                    if (now >= s.springAt) bite(rt);
                } else if (now >= s.mimicArmedAt) {
                    if (now % 20 == 0) level.method_14199(class_2398.field_29644, c.field_1352, c.field_1351 + 0.55, c.field_1350, 1, 0.3, 0.05, 0.3, 0.0);
                    // re-label on the arming edge (the 10-tick loop keeps refreshing after)
                    if (now == s.mimicArmedAt) hideLabels(rt, s);
                    // The 2.2 trigger radius is smaller than the 2.5 bite radius, so a foe that
                    // trips it and does not step away during the 6-tick chatter is still caught.
                    class_1309 quarry = nearestTo(rt, c, 2.2);
                    if (quarry != null) {
                        s.springAt = now + 6;
                        hideLabels(rt, s);
                    }
                }
                // still hiding: keep the labels fresh so they don't expire
                if (s.mimic != null && s.springAt == 0 && now % 10 == 0) hideLabels(rt, s);
            }
        }

        // --- fakes ---
        Iterator<Fake> it = s.fakes.iterator();
        while (it.hasNext()) {
            Fake f = it.next();
            // A fake is dropped when its display vanished or its life ended; removing through the
            // iterator keeps the loop valid.
            if (f.display.method_31481() || now >= f.until) { f.display.method_31472(); it.remove(); continue; }
            if (now < f.armedAt) continue; // planted but not yet armed
            // Fakes sparkle on ticks where now % 20 is 10, offset from the disguise's ticks at 0.
            if (now % 20 == 10) level.method_14199(class_2398.field_29644, f.center.field_1352, f.center.field_1351 + 0.55, f.center.field_1350, 1, 0.3, 0.05, 0.3, 0.0);
            // Only the single nearest foe trips a fake, and the fake is consumed at once, so one
            // fake never affects two foes.
            class_1309 e = nearestTo(rt, f.center.method_1031(0, 0.5, 0), 2.2);
            if (e != null) {
                // An 80-tick effect, the 4 s outline in the info text; onRemove removes this same
                // effect type from marked foes.
                e.method_6092(new class_1293(class_1294.field_5912, 80, 0, false, false));
                s.marked.add(e);
                // reveal the foe to the owner and credit the outline to the fake's slot
                Net.reveal(rt.p, List.of(e), 80);
                // credit() attributes the effect to Shell Swap or False Object according to the
                // fake's slot field.
                credit(rt, f.slot, e);
                Tags.showTo(rt.p, rt.p, "hp_fake", "FAKE TRIPPED: " + shortName(e.method_5477().getString(), 14), -14006, 40);
                level.method_14199(STONE, f.center.field_1352, f.center.field_1351 + 0.5, f.center.field_1350, 20, 0.35, 0.35, 0.35, 0.05);
                rt.soundAt(f.center, class_3417.field_15026, 1.0f, 1.3f);
                f.display.method_31472();
                it.remove();
            }
        }

        // --- razor slide ---
        if (s.razorPos != null) razorTick(rt, s);

        // --- Giant Maw ---
        if (s.mawAt != null) {
            class_243 c = s.mawAt;
            if (now < s.mawFireAt) {
                // the teeth telegraph: a ring of radius 3.5 rising
                int left = s.mawFireAt - now;
                // The teeth rise 0.12 per tick over the final 16 ticks: 16 ticks left gives height
                // 0 and 1 tick left gives 1.8. A longer delay would hold at 0 until the last 16.
                double h = Math.max(0, (16 - left) * 0.12);
                if (now % 2 == 0) {
                    // Fourteen evenly spaced points on the 3.5 ring; every second point adds an
                    // extra particle slightly inside, at 3.3.
                    for (int i = 0; i < 14; i++) {
                        double a = i * Math.PI * 2 / 14;
                        level.method_14199(STONE,
                            c.field_1352 + Math.cos(a) * 3.5, c.field_1351 + 0.1 + h, c.field_1350 + Math.sin(a) * 3.5, 1, 0.05, 0.1, 0.05, 0.0);
                        if ((i & 1) == 0)
                            level.method_14199(class_2398.field_11205, c.field_1352 + Math.cos(a) * 3.3, c.field_1351 + 0.3 + h, c.field_1350 + Math.sin(a) * 3.3, 1, 0, 0, 0, 0);
                    }
                }
                // Runs every 4 ticks, and the 6-tick label lifetime bridges the gap. Example: 12
                // ticks left reads "JAWS CLOSING 0.6s".
                if (now % 4 == 0) {
                    rt.soundAt(c, class_3417.field_16865, 1.0f, 0.5f);
                    // every foe inside the maw sees the countdown
                    String jawText = String.format(Locale.ROOT, "JAWS CLOSING %.1fs", left / 20.0);
                    for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), 4))
                        if (inMaw(e, c)) Tags.show(e, "hp_maw", jawText, -42406, 6);
                }
            } else {
                // Cleared before the hits resolve, so the maw fires exactly once even if a hit
                // triggers further calls.
                s.mawAt = null;
                level.method_14199(STONE, c.field_1352, c.field_1351 + 1, c.field_1350, 80, 2.0, 0.8, 2.0, 0.15);
                rt.soundAt(c, class_3417.field_14692, 2.0f, 0.5f);
                rt.soundAt(c, class_3417.field_14833, 1.0f, 0.5f);
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), 4)) {
                    Tags.clear(e, "hp_maw"); // clear the countdown whether or not they are caught
                    if (!inMaw(e, c)) continue; // they got out during the telegraph
                    // Flags 65 include 64, so this hit cannot be softened by Shell Swap and does
                    // not refund Hunger.
                    Hit h = Hit.of(rt.p, e, 5f).stun(20).push(0.2, 0.6).flags(65).slot(Slot.ULTIMATE);
                    h.origin = c;
                    Combat.hit(h);
                }
            }
        }
    }

    /** Inside the maw's teeth: within radius 3.5 of the planted point, and up
     *  to 1.5 below / 3 above it. */
    static boolean inMaw(class_1309 e, class_243 c) {
        // Only horizontal distance counts for the 3.5 radius; height is a separate band from 1.5
        // below to 3 above the planted point.
        class_243 d = e.method_19538().method_1020(c);
        return Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350) <= 3.5 && d.field_1351 >= -1.5 && d.field_1351 <= 3.0;
    }

    /**
     * Advances the razor 0.9 per tick and snaps it to the floor under each new point, so it
     * follows steps up to 1 block high and drops up to 1.5.
     */
    private static void razorTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        class_243 next = s.razorPos.method_1019(s.razorDir.method_1021(0.9));
        class_243 wall = Hitbox.blockHit(level, s.razorPos.method_1031(0, 0.25, 0), s.razorDir, 0.9, rt.p);
        // next floor: the surface under the next point, from 1 above down to 1.5 below
        class_243 ground = Hitbox.blockHit(level, next.method_1031(0, 1.0, 0), new class_243(0, -1, 0), 2.5, rt.p);
        s.razorTravel += 0.9;
        // Travel is added before the test, so the 14th step (12.6) ends it: at most 13 moves,
        // about 11.7 blocks. Hitting a wall or finding no floor ends it early with an iron burst.
        if (wall != null || ground == null || s.razorTravel > 12) {
            level.method_14199(IRON, s.razorPos.field_1352, s.razorPos.field_1351 + 0.2, s.razorPos.field_1350, 8, 0.2, 0.1, 0.2, 0.05);
            s.razorPos = null;
            return;
        }
        s.razorPos = new class_243(next.field_1352, ground.field_1351, next.field_1350);
        class_243 p = s.razorPos;
        level.method_14199(class_2398.field_29644, p.field_1352, p.field_1351 + 0.1, p.field_1350, 2, 0.1, 0.02, 0.1, 0.0);
        level.method_14199(IRON, p.field_1352, p.field_1351 + 0.1, p.field_1350, 1, 0.1, 0.02, 0.1, 0.0);
        if (rt.now() % 3 == 0) rt.soundAt(p, class_3417.field_16865, 0.6f, 1.8f);
        // The probe starts one step behind the new point and runs 1.2 along the direction, so a
        // foe the razor passed during this step is still found.
        class_1309 e = Hitbox.first(level, rt.p, p.method_1031(0, 0.3, 0).method_1020(s.razorDir.method_1021(0.9)), s.razorDir, 1.2, 0.6);
        if (e != null) {
            Hit h = Hit.of(rt.p, e, 1.6f).stun(6).push(0.2).flags(2).slot(Slot.SPECIAL_1);
            h.origin = p;
            if (Combat.hit(h)) {
                // 40 ticks of the effect slowed() checks for, the 2 s Slowness in the info text.
                e.method_6092(new class_1293(class_1294.field_5909, 40, 0));
                s.marked.add(e);
                level.method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 8, 0.3, 0.1, 0.3, 0.1);
            }
            // The razor stops at the first foe found even when Combat.hit refused the hit.
            s.razorPos = null;
        }
    }

    /**
     * Full teardown for the kit: disguise, fakes, razor, maw and the user's labels. The order is
     * irrelevant because nothing here reads what was just cleared.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        recall(rt, false);
        for (Fake f : s.fakes) f.display.method_31472();
        s.fakes.clear();
        s.razorPos = null;
        s.mawAt = null;
        Tags.clear(rt.p, "hp_fake");
        Tags.clear(rt.p, "hp_swap");
        // strip the outline and slowness she left on foes
        for (class_1309 e : s.marked) {
            // Both effect types are removed from each living marked foe without checking what
            // applied them.
            if (e != null && e.method_5805()) {
                e.method_6016(class_1294.field_5912);
                e.method_6016(class_1294.field_5909);
            }
        }
        s.marked.clear();
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Shell Swap eats a landing hit without flag 64 in its 10-tick window:
        // half damage and stun, no knockback, and a body-swap. The swap itself
        // happens one tick later, out from under the hit.
        if (rt.action instanceof ShellSwap && rt.now() < s.swapUntil && !hit.has(64)) {
            s.swapUntil = 0;
            // Marks the window as used, so ShellSwap.tick skips its whiff recovery.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // Integer division: a 7-tick stun becomes 3.
            hit.stun /= 2;
            hit.push = 0;
            hit.lift = 0;
            class_243 origin = hit.origin;
            // The swap runs one tick later, after the softened hit has resolved, and only if she
            // is still alive and this runtime is still the one registered for her.
            rt.schedule(1, () -> { if (rt.p.method_5805() && StandManager.get(rt.p) == rt) swapOut(rt, origin); });
            // Both branches return false; the incoming hit still lands, in reduced form when the
            // swap triggered.
            return false;
        }
        return false;
    }

    /** The swap itself: trade places with the hidden stand if she fits there
     *  (the disguise re-forms where she stood); otherwise step away from the
     *  hit and leave a fake where she stood. */
    static void swapOut(StandRuntime rt, class_243 hitOrigin) {
        State s = (State) rt.st();
        class_243 old = rt.p.method_19538();
        class_2338 oldPos = rt.p.method_24515();
        class_3218 level = rt.level();
        rt.sound(class_3417.field_15026, 1.2f, 0.8f);
        level.method_14199(STONE, old.field_1352, old.field_1351 + 0.8, old.field_1350, 25, 0.3, 0.5, 0.3, 0.05);
        Tags.show(rt.p, "hp_swap", "SWAPPED", -8599297, 25);
        // Read before any teleport; trading places needs a live disguise and enough room for her
        // box at its centre.
        boolean hadDisguise = hidden(rt);
        if (hadDisguise) {
            class_243 dest = mimicCenter(s);
            class_2680 look = s.mimicLook;
            // Her current bounding box is shifted by the same offset as the teleport, so the room
            // check uses her real size at the destination.
            class_238 box = shift(rt.p.method_5829(), dest.method_1020(old));
            if (level.method_8587(rt.p, box)) {
                recall(rt, false);
                rt.p.field_13987.method_14363(dest.field_1352, dest.field_1351, dest.field_1350, rt.p.method_36454(), rt.p.method_36455());
                rt.p.field_6017 = 0;
                // the disguise re-forms where she stood, armed after 10 ticks
                plantMimic(rt, oldPos, look, 10);
                return;
            }
        }
        // no stand to swap with: one step out of the line of fire, and she
        // leaves a fake where she was
        class_243 away = old.method_1020(hitOrigin);
        away = new class_243(away.field_1352, 0, away.field_1350);
        away = away.method_1027() < 0.01 ? rt.flatLook().method_1021(-1) : away.method_1029();
        // Tries 4.0, 3.5 and so on down to 1.5 blocks, taking the first spot that fits her box and
        // has line of sight at head height. If none qualifies, she stays put.
        for (double dist = 4.0; dist >= 1.5; dist -= 0.5) {
            class_243 dest = old.method_1019(away.method_1021(dist));
            class_238 box = shift(rt.p.method_5829(), dest.method_1020(old));
            if (level.method_8587(rt.p, box) && Hitbox.los(level, old.method_1031(0, 1, 0), dest.method_1031(0, 1, 0), rt.p)) {
                rt.p.field_13987.method_14363(dest.field_1352, dest.field_1351, dest.field_1350, rt.p.method_36454(), rt.p.method_36455());
                rt.p.field_6017 = 0;
                break;
            }
        }
        // The fake is left only if her old block is open and unoccupied; the same eviction as
        // False Object keeps the MAX_FAKES cap.
        if (freeSpace(level, oldPos)) {
            while (s.fakes.size() >= MAX_FAKES) s.fakes.remove(0).display.method_31472();
            Disguise d = disguise(rt, oldPos, lookFor(level, oldPos.method_10074()));
            Fake fake = new Fake(d, class_243.method_24955(oldPos), rt.now() + 10, rt.now() + MIMIC_LIFE);
            fake.slot = Slot.DEFENSIVE; // credit a tripped fake to Shell Swap
            s.fakes.add(fake);
        }
    }

    // ===================== moves =====================

    /** Light chain: razor claws. */
    static final class RazorClaws extends ChainJab {
        RazorClaws() {
            super("Razor Claws", 2, 4,
                Strike.of(1.4f).reach(2.8).stun(5).push(0.3).sound(class_3417.field_14706, 1.6f),
                Strike.of(1.8f).reach(2.8).stun(8).push(0.8).sound(class_3417.field_15016, 1.3f));
            // The info numbers mirror the two Strike definitions above; keep them in step when
            // tuning either.
            info("2 claw swipes (2.8 blocks): 1.4 / 1.8 dmg, +8 Hunger per hit. Recalls a hidden stand");
            anims(new int[]{14, 14}, 14);
        }
    }

    /** Heavy: a lunging bite that crushes guards. */
    static final class DiamondBite extends Move {
        /**
         * The info text quotes the 7-tick windup, 3.5 reach, 4 damage, 14 stun and 12-tick whiff
         * recovery set in start and tick below.
         */
        DiamondBite() { super("Diamond Bite", 80); this.stamina = 10; info = "7-tick windup, 3.5-block lunge bite: 4 dmg, guard-crush, "
            + "14-tick stun. Whiff = 12 ticks recovery"; }
        /**
         * Returns true so the move keeps ticking; the strike itself resolves in tick once the
         * windup reaches 7.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_14670, 0.5f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Only tick 7 does anything: the first foe along the look within 3.5 is hit, and a
            // miss adds the 12-tick recovery.
            if (t == 7) {
                rt.anim(24);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.5, 0.6);
                rt.sound(class_3417.field_14692, 1.0f, 1.2f);
                if (e == null) { rt.recover(12); }
                else {
                    Hit h = Hit.of(rt.p, e, 4f).stun(14).push(0.8).flags(9);
                    Combat.hit(h);
                    rt.particles(class_2398.field_11205, e.method_19538().method_1031(0, 1, 0), 10, 0.3, 0.1);
                }
            }
            // The action lasts through tick 11 whether it hit or missed.
            return t < 12;
        }
    }

    /** Signature: hide as a block; pressing again springs the bite. */
    static final class Mimicry extends Move {
        Mimicry() { super("Mimicry", 60); this.stamina = 6;
            info = "Hide as a copy of a nearby block where you look (10 blocks, not within 2.5 of a foe; "
                + "20 s). Arms in 0.75 s; a foe within 2.2 triggers a 6-tick teeth chatter, then a bite "
                + "(2.5 radius): 2.7 dmg + 14 stun, +25 Hunger. Z again: spring it now. "
                + "You are Exposed while it is over 6 blocks away"; }
        /**
         * A second press while hidden starts the same 6-tick chatter the auto-trigger uses. It
         * returns true even when a bite is already pending, and that case changes nothing.
         */
        @Override public boolean followUp(StandRuntime rt) {
            if (!hidden(rt)) return false;
            State s = (State) rt.st();
            if (s.springAt == 0) {
                s.springAt = rt.now() + 6;
                class_243 c = mimicCenter(s);
                rt.soundAt(c, class_3417.field_14670, 0.6f, 1.6f);
            }
            return true;
        }
        /**
         * Returns false because the move ends at once; the disguise lives on in State and is
         * driven by the kit's tick.
         */
        @Override public boolean start(StandRuntime rt) {
            class_2338[] spot = plantSpot(rt, 10);
            rt.anim(7);
            if (spot == null) {
                rt.deny("Nowhere to hide there");
                // A failed placement costs only a 10-tick cooldown and no resource.
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            plantMimic(rt, spot[0], lookFor(rt.level(), spot[1]), 15);
            rt.soundAt(class_243.method_24953(spot[0]), class_3417.field_14574, 0.8f, 0.9f);
            rt.level().method_14199(STONE,
                spot[0].method_10263() + 0.5, spot[0].method_10264() + 0.5, spot[0].method_10260() + 0.5, 10, 0.3, 0.3, 0.3, 0.02);
            return false;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Spring!" : name; }
    }

    /** Defensive: body swap - the hit that took her finds the stand instead. */
    static final class ShellSwap extends Move {
        /**
         * The window itself is enforced in onIncoming through State.swapUntil; this move only
         * opens it and handles a whiff.
         */
        ShellSwap() { super("Shell Swap", 130);
            info = "10-tick window: a non-ultimate hit deals half (no knockback) and you swap places with "
                + "your hidden stand (it re-forms where you stood, arms in 0.5 s); "
                + "no mimic: slip 4 blocks away and leave a fake. Whiff = 14 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // Resets the shared action data so the swap flag starts false for this use.
            ActionData.reset(rt);
            ((State) rt.st()).swapUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14574, 0.8f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Tick 11 is the last one; if no hit was swallowed, the user pays 14 ticks of
            // recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10;
        }
        /**
         * Closes the window on any ending, including an interruption, so a stale swapUntil cannot
         * soften later hits.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).swapUntil = 0;
        }
    }

    /** A razor skims the floor, from the hidden stand at the nearest foe if possible. */
    static final class RazorSlide extends Move {
        RazorSlide() { super("Razor Slide", 90); this.stamina = 8;
            info = "A razor skims the floor 12 blocks (0.9/tick; launched from your hidden stand at the "
                + "nearest foe within 12 if there is one): 1.6 dmg + Slowness I 2 s"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The default launch is 0.8 ahead of her along the flattened look.
            class_243 from = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8));
            class_243 dir = rt.flatLook();
            // When hidden, it launches from the block centre toward the nearest foe within 12 of
            // the block's middle. A foe almost directly above the block (under 0.1 horizontal)
            // keeps the default.
            if (hidden(rt)) {
                class_243 c = mimicCenter(s);
                class_1309 e = nearestTo(rt, c.method_1031(0, 0.5, 0), 12);
                if (e != null) {
                    class_243 to = e.method_19538().method_1020(c);
                    to = new class_243(to.field_1352, 0, to.field_1350);
                    if (to.method_1027() > 1.0e-2) { from = c; dir = to.method_1029(); }
                }
            }
            // Overwrites any razor still in flight; only one exists at a time.
            s.razorPos = from;
            s.razorDir = dir;
            s.razorTravel = 0;
            rt.anim(8);
            rt.soundAt(from, class_3417.field_16865, 1.0f, 1.6f);
            return false;
        }
    }

    /** The false object: 15 Hunger, planted where you look, tripped by a foe. */
    static final class FalseObject extends Move {
        FalseObject() { super("False Object", 60); this.resourceCost = 15;
            info = "15 Hunger: a fake disguise where you look (10 blocks; up to 2, 20 s). "
                + "A foe within 2.2 crumbles it and is outlined for you for 4 s"; }
        @Override public boolean canStart(StandRuntime rt) {
            // Checked again before spending in start; spending happens only after a spot is found,
            // so a failed placement costs nothing.
            if (rt.resource < 15) { rt.deny("Needs 15 Hunger"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_2338[] spot = plantSpot(rt, 10);
            rt.anim(7);
            if (spot == null) {
                rt.deny("Nowhere to put it");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            rt.spendResource(15);
            while (s.fakes.size() >= MAX_FAKES) s.fakes.remove(0).display.method_31472();
            Disguise d = disguise(rt, spot[0], lookFor(rt.level(), spot[1]));
            // The fake arms after 15 ticks and lives 400, the same timings as a Mimicry disguise.
            s.fakes.add(new Fake(d, class_243.method_24955(spot[0]), rt.now() + 15, rt.now() + MIMIC_LIFE));
            rt.soundAt(class_243.method_24953(spot[0]), class_3417.field_14574, 0.8f, 0.9f);
            rt.level().method_14199(STONE,
                spot[0].method_10263() + 0.5, spot[0].method_10264() + 0.5, spot[0].method_10260() + 0.5, 10, 0.3, 0.3, 0.3, 0.02);
            return false;
        }
    }

    /** Mobility: pass through a wall in front, else dash. */
    static final class MineralPhase extends Move {
        MineralPhase() { super("Mineral Phase", 80); this.stamina = 10;
            info = "Facing a wall within 3 blocks: pass through it (up to 3 thick; not unbreakable or "
                + "arena walls) after 5 ticks. Otherwise dash 5 blocks"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_3218 level = rt.level();
            class_243 f = rt.flatLook();
            class_243 base = rt.p.method_19538().method_1031(0, 0.6, 0);
            // Looks for a wall within 3 blocks along the flat look at 0.6 above the feet.
            class_243 wall = Hitbox.blockHit(level, base, f, 3.0, rt.p);
            rt.anim(20);
            if (wall != null) {
                double toWall = wall.method_1022(base);
                // Tries exits from 0.6 to 3.6 past the wall's face in 0.25 steps, 13 candidates.
                // The first spot that fits her box wins, and any unphasable block along the path
                // aborts the search.
                for (double extra = 0.6; extra <= 3.6; extra += 0.25) {
                    class_243 dest = rt.p.method_19538().method_1019(f.method_1021(toWall + extra));
                    class_238 box = shift(rt.p.method_5829(), dest.method_1020(rt.p.method_19538()));
                    if (!passable(level, rt.p.method_19538(), dest)) break; // something in the way she can't phase through
                    if (level.method_8587(rt.p, box)) { d.point = dest; d.flag = true; break; }
                }
            }
            if (d.flag) {
                // kitRoot is held for the 5-tick phase and cleared in end()
                rt.status().kitRoot = true;
                rt.sound(class_3417.field_14574, 1.0f, 0.6f);
                rt.particles(STONE, wall.method_1031(0, 0.6, 0), 15, 0.3, 0.05);
            } else {
                // With no passable wall, this is a plain 6-tick dash instead.
                rt.motion(1, class_243.field_1353, 0.85, 6);
                rt.sound(class_3417.field_14862.comp_349(), 1.0f, 1.4f);
            }
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag) {
                // On tick 5 she is teleported to the found exit and the move ends by returning
                // false.
                if (t == 5) {
                    rt.p.field_13987.method_14363(d.point.field_1352, d.point.field_1351, d.point.field_1350, rt.p.method_36454(), rt.p.method_36455());
                    rt.p.field_6017 = 0;
                    rt.level().method_14199(STONE,
                        d.point.field_1352, d.point.field_1351 + 1, d.point.field_1350, 15, 0.3, 0.5, 0.3, 0.05);
                    return false;
                }
                return true;
            }
            // The dash branch runs ticks 0 through 5.
            return t < 6;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
        }
    }

    /** Ultimate: the Giant Maw. The arena's floor becomes her mouth. */
    static final class GiantMaw extends Move {
        /**
         * Hunger is checked in canStart and spent in start, after the target point is chosen.
         */
        GiantMaw() { super("Giant Maw", 700); this.resourceCost = 60;
            info = "60 Hunger: 16-tick telegraph (a ring of teeth rising, radius 3.5) around your "
                + "hidden stand, else the first foe within 14 or where you look; then the jaws close: "
                + "5 dmg + 20 stun to all inside"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Hunger"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 at;
            // Placement priority: the disguise's centre, which is consumed; else the first foe
            // within 14 along the look (width 0.9); else the looked-at block; else 6 ahead on the
            // flat look.
            if (hidden(rt)) {
                at = mimicCenter(s);
                recall(rt, true);
            } else {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 14, 0.9);
                if (e != null) at = e.method_19538();
                else {
                    class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
                    at = r.method_17783() == class_239.class_240.field_1333
                        ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6)) : r.method_17784();
                }
            }
            rt.spendResource(60);
            s.mawAt = at;
            // The jaws close 16 ticks from now in the kit's tick(); the 16-tick windup and the
            // move's own tick keep her committed for the same span.
            s.mawFireAt = rt.now() + 16;
            rt.anim(7);
            rt.windup(16);
            rt.soundAt(at, class_3417.field_14733, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 16; }
    }
}
