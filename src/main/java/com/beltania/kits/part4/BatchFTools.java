/*
 * Static helpers for kit code. They pick a target inside a view cone. They test whether a spot and
 * the ground below it are free of hazard blocks, and they cut a horizontal push short at the last
 * safe half-block step. They also add or remove a keyed modifier on one attribute, place rotated
 * prop blocks through SceneDressing, and list nearby players. FakeFloor collects block positions
 * around a centre when it is built and groups them by section. show sends each player replacement
 * section packets and records them. clear only resends current states to the players that show
 * recorded, so show must come first for anything to be restored.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Shared helpers for the F batch (raycast targeting, footing safety, slow effects, stage props). */
final class BatchFTools {
    private BatchFTools() {}

    /**
     * Takes the entities Hitbox.sphere finds within range of rt.p's position. It skips any whose
     * box centre coincides with the eye point, lies beyond coneDeg or fails Hitbox.los, then
     * returns the one with the lowest score. Returns null when none pass.
     */
    static net.minecraft.class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        net.minecraft.class_243 eye = rt.p.method_33571();
        net.minecraft.class_243 look = rt.look();
        net.minecraft.class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            net.minecraft.class_243 to = e.method_5829().method_1005().method_1020(eye);
            if (to.method_1027() < 1.0e-6) {
                continue;
            }
            // The dot product is clamped to [-1, 1] because rounding just past 1 would make acos
            // return NaN. NaN > coneDeg is false, so that entity would pass the cone test.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) {
                continue;
            }
            // Lower scores win. At 10 degrees and length 4, a class_1657 scores 5 + 4 = 9 and any
            // other entity scores 15, so non-class_1657 entities lose unless they are clearly
            // nearer or better aimed.
            double score = ang * 0.5 + to.method_1033() + (e instanceof net.minecraft.class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * Null-safe lookup, so callers can pass the result of findTarget directly.
     */
    static StandRuntime runtime(net.minecraft.class_1309 e) {
        return e == null ? null : StandManager.get(e);
    }

    static void tell(net.minecraft.class_1309 e, String msg) {
        if (e instanceof net.minecraft.class_3222 sp) {
            sp.method_7353(net.minecraft.class_2561.method_43470(msg), true);
        }
    }

    /**
     * Only raises a cooldown and never shortens it. With 40 ticks left and ticks = 20, nothing
     * changes. With 5 left, the cooldown becomes 20.
     */
    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        if (rt.cooldownLeft(slot) < ticks) {
            rt.setCooldown(slot, ticks);
        }
    }

    /**
     * True if the entity's runtime has its guarding flag set or method_6039 reports true. Entities
     * without a runtime rely on the second check alone.
     */
    static boolean guarding(net.minecraft.class_1309 e) {
        StandRuntime sr = runtime(e);
        return (sr != null && sr.guarding) || e.method_6039();
    }

    /**
     * The runtime's moveVec takes priority when present. Otherwise the entity's own method_18798
     * vector is used.
     */
    static net.minecraft.class_243 motion(net.minecraft.class_1309 e) {
        StandRuntime sr = runtime(e);
        net.minecraft.class_243 v = sr != null && sr.moveVec != null ? sr.moveVec : e.method_18798();
        return v;
    }

    /**
     * Uses the ray's hit point unless its type is field_1333. In that case it uses a point
     * fallback blocks along flatLook from rt.p's position. A downward probe of 6, started one
     * block above that point, snaps it to ground, and the unsnapped point is returned if the probe
     * finds nothing.
     */
    static net.minecraft.class_243 groundAim(StandRuntime rt, double range, double fallback) {
        net.minecraft.class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        net.minecraft.class_243 at = r.method_17783() != net.minecraft.class_239.class_240.field_1333
                ? r.method_17784()
                : rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback));
        net.minecraft.class_243 ground = Hitbox.blockHit(rt.level(),
                at.method_1031(0, 1, 0), new net.minecraft.class_243(0, -1, 0), 6, rt.p);
        return ground != null ? ground : at;
    }

    static boolean enemyNear(StandRuntime rt, net.minecraft.class_243 at, double r) {
        return !Hitbox.sphere(rt.level(), rt.p, at, r).isEmpty();
    }

    /**
     * True if the state matches the fluid tag, the block tag or any of the five listed blocks.
     * safeAt applies it to the feet block, the block above it and each block scanned below.
     */
    static boolean hazard(net.minecraft.class_2680 s) {
        return s.method_26227().method_15767(net.minecraft.class_3486.field_15518)
                || s.method_26164(net.minecraft.class_3481.field_21952)
                || s.method_27852(net.minecraft.class_2246.field_10092)
                || s.method_27852(net.minecraft.class_2246.field_17350)
                || s.method_27852(net.minecraft.class_2246.field_23860)
                || s.method_27852(net.minecraft.class_2246.field_10029)
                || s.method_27852(net.minecraft.class_2246.field_27879);
    }

    /**
     * feet y is raised by 0.05 before rounding to a block, so a value a hair below a block top
     * still lands in the space above the floor.
     */
    static boolean safeAt(net.minecraft.class_3218 level, net.minecraft.class_243 feet) {
        net.minecraft.class_2338 at = net.minecraft.class_2338.method_49637(
                feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Rejects spots within one block of method_31607, and spots with a hazard at the feet or
        // directly above.
        if (at.method_10264() <= level.method_31607() + 1 || hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) {
            return false;
        }
        // Scans at most four blocks down. The first non-empty collision shape means solid footing
        // (true). A hazard, dropping under method_31607, or four empty blocks all give false.
        for (int dy = 1; dy <= 4; dy++) {
            net.minecraft.class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) {
                return false;
            }
            net.minecraft.class_2680 s = level.method_8320(p);
            if (hazard(s)) {
                return false;
            }
            if (!s.method_26220(level, p).method_1110()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how far the entity can be pushed horizontally, in half-block steps. The y component
     * of dir is dropped and the rest normalised. Zero is returned for a zero direction, a
     * non-positive distance or a level that is not a class_3218.
     */
    static double safePush(net.minecraft.class_1309 e, net.minecraft.class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof net.minecraft.class_3218 level)) {
            return 0.0;
        }
        net.minecraft.class_243 d = new net.minecraft.class_243(dir.field_1352, 0.0, dir.field_1350);
        if (d.method_1027() < 1.0e-6 || blocks <= 0.0) {
            return 0.0;
        }
        d = d.method_1029();
        double ok = 0.0;
        // The 1.0e-6 slack lets the last step equal blocks. With blocks = 2, the steps are 0.5,
        // 1.0, 1.5 and 2.0. If 1.5 fails, the result is 1.0. With blocks = 1.2, the steps stop at
        // 1.0.
        for (double s = 0.5; s <= blocks + 1.0e-6; s += 0.5) {
            net.minecraft.class_243 p = e.method_19538().method_1019(d.method_1021(s));
            net.minecraft.class_2338 head = net.minecraft.class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            net.minecraft.class_243 feet = p;
            // An occupied block at the step is allowed as a one-block rise, with feet moved to the
            // top of it. If the block above is also occupied, the push stops there.
            if (!level.method_8320(head).method_26220(level, head).method_1110()) {
                net.minecraft.class_2338 up = head.method_10084();
                if (!level.method_8320(up).method_26220(level, up).method_1110()) {
                    break;
                }
                feet = new net.minecraft.class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) {
                break;
            }
            ok = s;
        }
        // The min trims the float slack so the result never exceeds blocks.
        return Math.min(ok, blocks);
    }

    /**
     * Keeps at most one modifier per id on this attribute. amount is floored at -0.45, so -0.8
     * becomes -0.45.
     */
    static void slow(net.minecraft.class_1309 e, net.minecraft.class_2960 id, double amount) {
        net.minecraft.class_1324 attr = e.method_5996(net.minecraft.class_5134.field_23719);
        if (attr == null) {
            return;
        }
        double v = Math.max(-0.45, amount);
        net.minecraft.class_1322 cur = attr.method_6199(id);
        // Skips work when the existing modifier already has the value within 1.0e-3, avoiding
        // remove/add churn on repeated calls.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0e-3) {
            return;
        }
        attr.method_6200(id);
        // A value within 1.0e-4 of zero only removes the old modifier, which makes slow(e, id, 0)
        // act like unslow.
        if (Math.abs(v) > 1.0e-4) {
            attr.method_26835(new net.minecraft.class_1322(id, v,
                    net.minecraft.class_1322.class_1323.field_6331));
        }
    }

    static void unslow(net.minecraft.class_1309 e, net.minecraft.class_2960 id) {
        net.minecraft.class_1324 attr = e.method_5996(net.minecraft.class_5134.field_23719);
        if (attr != null) {
            attr.method_6200(id);
        }
    }

    /**
     * Subtracts the half-extent in x and z, rotated by yawDeg, from at before calling
     * SceneDressing.block. At yaw 0 with sx = 2 and sz = 4, the origin moves by (-1, 0, -2).
     */
    static net.minecraft.class_8113 prop(net.minecraft.class_3218 level, net.minecraft.class_2680 state,
            net.minecraft.class_243 at, float sx, float sy, float sz, float yawDeg) {
        double r = Math.toRadians(yawDeg);
        double cx = sx / 2.0;
        double cz = sz / 2.0;
        double rx = cx * Math.cos(r) + cz * Math.sin(r);
        double rz = -cx * Math.sin(r) + cz * Math.cos(r);
        return SceneDressing.block(level, state,
                new net.minecraft.class_243(at.field_1352 - rx, at.field_1351, at.field_1350 - rz),
                sx, sy, sz, yawDeg);
    }

    /**
     * Null entries are dropped before SceneDressing.remove. The caller's list is then cleared, so
     * a second call returns early.
     */
    static void removeAll(List<net.minecraft.class_8113> pieces) {
        if (pieces == null || pieces.isEmpty()) {
            return;
        }
        List<net.minecraft.class_8113> live = new ArrayList<>();
        for (net.minecraft.class_8113 d : pieces) {
            if (d != null) {
                live.add(d);
            }
        }
        SceneDressing.remove(live);
        pieces.clear();
    }

    /**
     * Collects other players in the level within 96 blocks, comparing against 96 squared (9216).
     * Players for which method_7325 is true, or method_5722 holds against rt.p, are left out.
     */
    static List<net.minecraft.class_3222> viewers(StandRuntime rt) {
        List<net.minecraft.class_3222> out = new ArrayList<>();
        for (net.minecraft.class_3222 o : rt.level().method_18456()) {
            if (o != rt.p && !o.method_7325() && o.method_5858(rt.p) < 96.0 * 96.0 && !o.method_5722(rt.p)) {
                out.add(o);
            }
        }
        // When the system property beltania.smoke is non-empty, rt.p itself is included too.
        String smoke = System.getProperty("beltania.smoke");
        if (smoke != null && !smoke.isEmpty()) {
            out.add(rt.p);
        }
        return out;
    }

    /** Sends per-player fake section updates (barriers for solid blocks, air for loose ones) and restores the real states on clear. */
    static final class FakeFloor {
        final net.minecraft.class_3218 level;
        final List<net.minecraft.class_2338> solid = new ArrayList<>();
        final List<net.minecraft.class_2338> loose = new ArrayList<>();
        /**
         * UUIDs of players that were sent the fake packets. clear resends real states only to
         * these and then empties the set.
         */
        final Set<UUID> shown = new HashSet<>();
        /**
         * Positions grouped by section key, so each packet covers exactly one section.
         */
        final Map<net.minecraft.class_4076, List<net.minecraft.class_2338>> sections = new HashMap<>();
        /**
         * Built on the first show and reused afterwards. It stays set after clear, so a later show
         * resends the same packets.
         */
        List<net.minecraft.class_2637> fake;

        /**
         * Scans a vertical cylinder from below under to above over the block containing c. With r
         * = 1.5, ri = 2: the column at (1, 1) is kept because 2 ≤ 2.25, and the one at (2, 0) is
         * skipped because 4 > 2.25.
         */
        FakeFloor(net.minecraft.class_3218 level, net.minecraft.class_243 c, double r, int below, int above) {
            this.level = level;
            int ri = (int) Math.ceil(r);
            net.minecraft.class_2338 base = net.minecraft.class_2338.method_49638(c);
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    for (int dy = -below; dy <= above; dy++) {
                        net.minecraft.class_2338 p = base.method_10069(dx, dy, dz);
                        net.minecraft.class_2680 s = level.method_8320(p);
                        // Skips blocks for which method_26215 or method_31709 is true and blocks
                        // holding fluid. These are never faked or restored.
                        if (s.method_26215() || !s.method_26227().method_15769() || s.method_31709()) {
                            continue;
                        }
                        // Blocks passing method_26234 become barriers. Blocks with empty collision
                        // that aren't movementBlock become air. Anything else is left out of the
                        // sections entirely.
                        if (s.method_26234(level, p)) {
                            solid.add(p.method_10062());
                        } else if (s.method_26220(level, p).method_1110() && !movementBlock(s)) {
                            loose.add(p.method_10062());
                        } else {
                            continue;
                        }
                        sections.computeIfAbsent(net.minecraft.class_4076.method_18682(p),
                                k -> new ArrayList<>()).add(p.method_10062());
                    }
                }
            }
        }

        /**
         * Listed blocks and the tagged group are kept out of the loose set, so they are not
         * hidden.
         */
        static boolean movementBlock(net.minecraft.class_2680 s) {
            return s.method_27852(net.minecraft.class_2246.field_10343)
                    || s.method_27852(net.minecraft.class_2246.field_27879)
                    || s.method_27852(net.minecraft.class_2246.field_16999)
                    || s.method_27852(net.minecraft.class_2246.field_16492)
                    || s.method_26164(net.minecraft.class_3481.field_22414);
        }

        void show(net.minecraft.class_3222 v) {
            // Players in another level are ignored and not recorded, so clear never sends them
            // anything.
            if (v.method_37908() != level) {
                return;
            }
            shown.add(v.method_5667());
            if (fake == null) {
                fake = new ArrayList<>();
                // A HashSet gives constant-time membership while each position is mapped to
                // barrier or air.
                java.util.Set<net.minecraft.class_2338> solidSet = new java.util.HashSet<>(solid);
                net.minecraft.class_2680 barrier = net.minecraft.class_2246.field_10499.method_9564();
                net.minecraft.class_2680 air = net.minecraft.class_2246.field_10124.method_9564();
                for (java.util.Map.Entry<net.minecraft.class_4076, java.util.List<net.minecraft.class_2338>> e
                        : sections.entrySet()) {
                    java.util.List<net.minecraft.class_2338> ps = e.getValue();
                    net.minecraft.class_2680[] st = new net.minecraft.class_2680[ps.size()];
                    for (int i = 0; i < st.length; i++) {
                        st[i] = solidSet.contains(ps.get(i)) ? barrier : air;
                    }
                    fake.add(sectionPacket(e.getKey(), ps, st));
                }
            }
            for (net.minecraft.class_2637 pk : fake) {
                v.field_13987.method_14364((net.minecraft.class_2596) pk);
            }
        }

        /**
         * Re-reads block states at clear time, so it restores whatever is there now, not what was
         * captured. Packets are built once and shared among all recorded players. Players who are
         * offline or in another level are skipped but still dropped from shown.
         */
        void clear() {
            net.minecraft.server.MinecraftServer server = level.method_8503();
            List<net.minecraft.class_2637> real = null;
            for (UUID id : shown) {
                net.minecraft.class_3222 v = server == null ? null : server.method_3760().method_14602(id);
                if (v == null || v.method_37908() != level) {
                    continue;
                }
                if (real == null) {
                    real = new ArrayList<>();
                    for (java.util.Map.Entry<net.minecraft.class_4076, java.util.List<net.minecraft.class_2338>> e
                            : sections.entrySet()) {
                        java.util.List<net.minecraft.class_2338> ps = e.getValue();
                        net.minecraft.class_2680[] st = new net.minecraft.class_2680[ps.size()];
                        for (int i = 0; i < st.length; i++) {
                            st[i] = level.method_8320(ps.get(i));
                        }
                        real.add(sectionPacket(e.getKey(), ps, st));
                    }
                }
                for (net.minecraft.class_2637 pk : real) {
                    v.field_13987.method_14364((net.minecraft.class_2596) pk);
                }
            }
            shown.clear();
        }

        /**
         * Expects st.length to equal ps.size(). Each entry packs the state id shifted left 12 with
         * the 12-bit local position, so id 5 at local 0x123 becomes 0x5123. The bytes are then
         * decoded through field_47964.
         */
        static net.minecraft.class_2637 sectionPacket(net.minecraft.class_4076 sp,
                java.util.List<net.minecraft.class_2338> ps, net.minecraft.class_2680[] st) {
            net.minecraft.class_2540 buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
            try {
                buf.method_52974(sp.method_18694());
                buf.method_10804(ps.size());
                for (int i = 0; i < st.length; i++) {
                    buf.method_10791((long) net.minecraft.class_2248.method_9507(st[i]) << 12
                            | (long) net.minecraft.class_4076.method_19454(ps.get(i)) & 0xFFFL);
                }
                return net.minecraft.class_2637.field_47964.decode(buf);
            } finally {
                buf.release();
            }
        }
    }
}
