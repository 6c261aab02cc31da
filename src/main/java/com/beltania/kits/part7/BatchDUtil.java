/*
 * Server-side helpers for the part-7 kits. They pick an enemy or ally in a look cone with clear
 * sight, clamp cooldowns, and check how far an entity can be pushed or moved without landing in a
 * hazard. They also set and clear keyed attribute modifiers, place display pieces, and send cues
 * and tags to nearby players. Most helpers read the user, level and look through a StandRuntime.
 * Body entities spawned here swallow all damage and pass hits to a Struck listener. Each Body pins
 * its life every tick, so ending it is left to remove.
 */
package com.beltania.kits.part7;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

/** Helpers shared by the part-7 kits. */
final class BatchDUtil {

    /** Render kind used for drawn bodies. */
    static final int BODY_KIND = 76;

    /**
     * Static holder only; never instantiated.
     */
    private BatchDUtil() {}

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    /**
     * Rounds up to whole seconds, never below zero: 21 ticks give 40/20 = 2, 20 ticks give 39/20 =
     * 1, and -50 ticks give -31/20 = -1, clamped to 0.
     */
    static int wholeSecs(int ticks) {
        return Math.max(0, (ticks + 19) / 20);
    }

    /** Ticks as seconds with one decimal, for read-outs. */
    static String secs(int ticks) {
        // Negative ticks show as "0.0s". Locale.ROOT keeps the decimal point a dot, so 30 ticks
        // read "1.5s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    static void tell(class_1309 e, String msg) {
        // Only server players get the text, sent with the overlay flag set; any other entity is
        // silently ignored.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    static boolean teammate(class_1309 user, class_1309 e) {
        // If the user has no scoreboard team, nobody counts as a teammate. The user and dead
        // players never count.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    static boolean fighter(class_1309 e) {
        // Excluding SandFigureEntity also excludes every Body spawned by this class, since Body
        // extends it.
        return e.method_5805() && !(e instanceof SandFigureEntity);
    }

    /**
     * Best living target "in front": inside a forward cone AND with clear sight. Scored so the thing
     * actually being looked at wins over a closer one at the edge of the cone; players are preferred.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates come from a sphere around the origin. Each is measured from the origin to the
        // centre of its bounding box.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // A centre sitting on the origin has no usable direction, so it is skipped before
            // normalising.
            if (to.method_1027() < 1.0E-6) continue;
            // Angle between the unit vectors via acos of their dot product. The dot is clamped to
            // [-1, 1] so rounding cannot push acos to NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower wins: half the angle plus distance, plus a 6 penalty for non-players. A player
            // 8 blocks off at 4° scores 2 + 8 = 10 and beats a mob 4 blocks off at 10° (5 + 4 + 6
            // = 15). Because the test is strict, a tie keeps the first one found.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        // Aims from the user's eye along the user's look.
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** The teammate closest to the look direction, within range, the cone and clear sight. */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        // Starting at coneDeg admits only allies strictly inside the cone. Each accepted ally then
        // narrows the limit further.
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            // Scans every player in the level. Range is measured from the user, not from the eye
            // point.
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look().method_1029())))));
            // The sight ray runs only when the angle already beats the best, which saves ray
            // casts.
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) {
                bestAng = ang;
                best = o;
            }
        }
        return best;
    }

    /** Caps the slot's remaining cooldown at {@code ticks}. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only lowers the cooldown; a shorter remaining cooldown is left alone.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        // The opposite of shortCooldown: it only raises the remaining cooldown to at least ticks.
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    /** True if the block is harmful to stand in or on. */
    static boolean hazard(class_2680 state) {
        // Checks the block's fluid against one fluid tag, then a fixed set of block tags and
        // blocks. Any single match makes it a hazard.
        return state.method_26227().method_15767(class_3486.field_15518)
                || state.method_26164(class_3481.field_21952)
                || state.method_27852(class_2246.field_10092)
                || state.method_26164(class_3481.field_23799)
                || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        // Solid means the collision shape is non-empty, so blocks without collision count as open
        // space.
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** True if feet and head are hazard-free and a hazard-free floor lies within four blocks below. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift makes feet resting exactly on a block top map to the cell above that
        // block.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions at or one above the world's bottom are always rejected.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Walks down at most four cells. A hazard or leaving the world fails at once; the first
        // cell with collision is the floor. With feet at y 70, a floor at 67 passes, but one at 65
        // is never reached.
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 state = level.method_8320(p);
            if (hazard(state)) return false;
            if (state.method_26220(level, p).method_1110()) continue;
            return true; // floor found within four blocks
        }
        return false;
    }

    /** Stepping onto a one-block ledge is allowed; falling or landing in lava/fire is not. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Only horizontal movement is tested. A straight-up or zero direction, or max <= 0, yields
        // 0.
        class_243 step = new class_243(dir.field_1352, 0, dir.field_1350);
        if (step.method_1027() < 1.0E-6 || max <= 0) return 0;
        step = step.method_1029();
        double ok = 0;
        // Samples every half block. The epsilon keeps s == max, for example 2.0, from being lost
        // to accumulated floating-point error.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(step.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // When the sample's feet cell is solid, the body may step up onto it only if the cell
            // above is open. Otherwise it is a wall and the walk stops.
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            // The first unsafe sample stops the walk, and ok keeps the last safe one. For max 3
            // with lava under the 2.0 sample, the result is 1.5.
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }

    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Probes past the wanted push, scaled by 1.3 plus one block, to leave margin for sliding.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // For push 2, reach is 3.6 and the last sample is 3.5, so safe 3.5 gives the full 2. A
        // safe 2.0 gives (2.0 - 1) / 1.3 ≈ 0.77, and safe <= 1 gives 0. Non-server levels always
        // give 0.
        if (safe + 0.5 > reach) return blocks;
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            // Without an explicit direction, the push goes from the hit origin toward the target.
            // The Hit is changed in place and returned.
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    static class_243 standAt(class_3218 level, class_243 want) {
        // Tries cells from one above the wanted height to three below, so higher candidates win.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // A candidate needs open space for feet and head and a solid block beneath.
            if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            // Feet rest on the top of the lower block's collision shape, so slabs and similar
            // blocks give their real height. The result must still pass safeAt, otherwise null.
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    static class_243 floor(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // The floor search starts half a block above the point. A NaN result is taken as no floor,
        // and the point is returned unchanged.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // On a missed ray, falls back to a spot fallback blocks ahead along the flattened look,
        // measured from the feet. The point is then lifted 0.05 before snapping to the floor.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    static void teleport(class_1309 e, class_243 at) {
        // Server players move through their connection with current yaw and pitch, so the client
        // follows. Other entities are placed directly.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(
                at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        // Velocity is zeroed and fall distance cleared, so the move neither carries momentum nor
        // causes fall damage.
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** Soft slow via a transient movement-speed modifier (negative amount fraction). */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attrib = e.method_5996(class_5134.field_23719);
        if (attrib == null) return;
        // Clamped to [-0.45, 0]: -0.6 becomes -0.45, and any positive amount becomes 0, which only
        // removes the modifier.
        double v = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = attrib.method_6199(id);
        // Re-adding an identical modifier each tick is skipped, comparing the amount to within
        // 0.0001.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.0001) return;
        attrib.method_6200(id);
        if (v < -0.0001) {
            attrib.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
        }
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attrib = e.method_5996(class_5134.field_23719);
        if (attrib != null) attrib.method_6200(id);
    }

    /** Sets one transient modifier on any attribute, replacing it only when the amount differs. */
    static void modifier(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount, class_1322.class_1323 op) {
        class_1324 attrib = e.method_5996(attr);
        if (attrib == null) return;
        class_1322 cur = attrib.method_6199(id);
        // Only the amount is compared, so a call with the same amount but another operation keeps
        // the old operation. There is no clamp, and zero is still added.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 0.0001) return;
        attrib.method_6200(id);
        attrib.method_26835(new class_1322(id, amount, op));
    }

    static void unmodify(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
        class_1324 attrib = e.method_5996(attr);
        if (attrib != null) attrib.method_6200(id);
    }

    /** One scene-dressing display piece, with its teleport interpolation set to two ticks. */
    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz, float yaw) {
        // SceneDressing.block may return null. The duration is written by saving the entity to a
        // tag, editing it and loading it back. A failure there is swallowed, and the piece is
        // still returned.
        class_8113 shown = SceneDressing.block(level, state, corner, sx, sy, sz, yaw);
        if (shown != null) {
            try {
                class_2487 tag = shown.method_5647(new class_2487());
                tag.method_10569("teleport_duration", 2);
                shown.method_5651(tag);
            } catch (RuntimeException ignored) { }
        }
        return shown;
    }

    static void add(List<class_8113> into, class_8113 shown) {
        // Keeps lists free of pieces that failed to spawn.
        if (shown != null) into.add(shown);
    }

    /** Moves a display piece to {@code corner} if it still exists. */
    static void move(class_8113 shown, class_243 corner) {
        if (shown != null && !shown.method_31481()) shown.method_5859(corner.field_1352, corner.field_1351, corner.field_1350);
    }

    /** Sends a cue to every player within {@code r} of {@code at}. */
    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            // Squared distances avoid a square root: r = 8 covers players within 64 squared units.
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
        }
    }

    /** Told who struck a body and with which hit flags. */
    interface Struck { void struck(class_1309 who, int tags); }

    /** A body we spawn and own; it takes no damage and reports hits to its listener. */
    static final class Body extends SandFigureEntity {
        /**
         * Set once by body or likeness. A null listener just drops hits.
         */
        Struck listener;

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Hits are handled only on the server and only while the body is present.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // The attacker must be a living entity other than the owner. Sand figures, including
            // other bodies, never count.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (le instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            // Flag 4 marks a hit whose source carries the tested damage tag, or comes directly
            // from a burning attacker.
            if (source.method_48789(class_8103.field_42246)
                    || (le.method_5809() && source.method_5526() == le)) tags |= 4;
            if (listener != null) listener.struck(le, tags);
            // Always false, so the body never takes damage or knockback.
            return false;
        }

        @Override
        public void method_5773() {
            // Reset before each tick runs.
            life = 1000000; // owned, never aging out
            super.method_5773();
        }
    }

    /**
     * An undrawn body with no likeness.
     */
    static Body hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        return body(rt, at, scale, false, null, listener);
    }

    /**
     * A body we spawn and own. A {@code drawn} body is rendered with the kit's id and wears the
     * likeness if it is a player; otherwise it is an invisible, gravity-free hurtbox.
     */
    static Body body(StandRuntime rt, class_243 at, float scale, boolean drawn,
                     class_1309 likeness, Struck listener) {
        Body made = new Body(rt.level());
        // A drawn body gets render kind BODY_KIND and the kit's id; an undrawn one gets kind 2 and
        // an empty id.
        made.setup(rt.p, drawn ? BODY_KIND : 2, drawn ? rt.kit.id : "");
        made.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        // Gravity is off for drawn and undrawn bodies alike. Only undrawn ones get the two extra
        // flags below.
        made.method_5875(true);
        made.noSandDust = true;
        // Only a player can lend a likeness; anything else passes null.
        if (drawn) made.wearLikeness(likeness instanceof class_1657 ? likeness : null);
        else {
            made.method_5648(true);
            made.method_5803(true);
        }
        class_1324 attrib = made.method_5996(class_5134.field_47760);
        // Scale is set as the base value of the attribute, before spawning.
        if (attrib != null) attrib.method_6192(scale);
        made.listener = listener;
        // Spawned last, so the body enters the level fully set up.
        rt.level().method_8649(made);
        return made;
    }

    static void place(Body body, class_243 at, float yRot) {
        // Removed or null bodies are ignored, so callers need not check.
        if (body == null || body.method_31481()) return;
        body.method_5859(at.field_1352, at.field_1351, at.field_1350);
        body.method_36456(yRot);
        body.method_5847(yRot);
        // Body, head and body-rotation yaw are all set, so the model turns as a whole.
        body.method_5636(yRot);
    }

    static void remove(Body body) {
        if (body != null && !body.method_31481()) body.method_31472();
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /** Sends the user a timed prompt cue; zero ticks clears it. */
    static void prompt(StandRuntime rt, int id, int ticks, double num) {
        // Disconnected users get nothing. Cue kind 760 carries ticks, prompt id and number in the
        // x, y and z slots.
        if (rt.p.method_14239()) return;
        Net.cue(rt.p, 760, ticks, id, num, rt.p.method_5628());
    }

    static void clearPrompt(StandRuntime rt, int id) {
        prompt(rt, id, 0, 0);
    }

    /** Shows a tag on {@code on} to every other player within 48 blocks. */
    static void showOthers(class_1297 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            // The tagged entity itself is excluded. The 48-block limit is compared squared, as
            // 2304.
            if (p != on && p.method_5858(on) < 48.0 * 48.0) Tags.showTo(p, on, key, text, color, ticks);
        }
    }

    /** Clears a tag shown with {@link #showOthers}. */
    static void clearOthers(class_1297 on, String key) {
        // Empty text with zero ticks clears the tag for the same players.
        showOthers(on, key, "", 0, 0);
    }

    /** Sends a cue to {@code to} if it is a connected player. */
    static void cue(class_1309 to, int kind, double x, double y, double z, int entityId) {
        // Non-players and disconnected players are skipped.
        if (to instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, kind, x, y, z, entityId);
    }

    /** Spawns an owned likeness body facing {@code yRot}. */
    static Body likeness(StandRuntime rt, class_243 at, float yRot, Struck listener) {
        Body made = new Body(rt.level());
        // Render kind 0 with no kit id. Unlike body, it keeps gravity and visibility and leaves
        // scale unchanged.
        made.setup(rt.p, 0, "");
        made.method_5808(at.field_1352, at.field_1351, at.field_1350, yRot, 0);
        made.method_5847(yRot);
        made.method_5636(yRot);
        made.noSandDust = true;
        made.listener = listener;
        rt.level().method_8649(made);
        return made;
    }

    /** Yaw facing from {@code from} toward {@code to}. */
    static float yawTo(class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        // Minecraft yaw convention: a delta of (1, 0, 0) gives atan2(-1, 0) = -90°.
        return (float)Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
    }

    /** Like {@link #yawTo} but with the x component not negated: {@code atan2(dx, dz)}. */
    static float projYaw(class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        // The same delta of (1, 0, 0) gives +90° here.
        return (float)Math.toDegrees(Math.atan2(delta.field_1352, delta.field_1350));
    }
}
