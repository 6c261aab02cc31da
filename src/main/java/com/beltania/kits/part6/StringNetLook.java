/*
 * Draws a net of string-block displays around a caught body: two strands from the user's hands to
 * its chest, and a web of segments placed by fixed offsets from that chest point. build creates
 * every piece once. update is then called repeatedly to keep the web centred on the target and to
 * re-aim the strands from the moving hands. snap flings the web outward and schedules remove. The
 * ends and web lists are index-aligned, so ends.get(i) holds the offsets for web.get(i), and after
 * snap update does nothing.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class StringNetLook {
    static final class_2680 STRING = class_2246.field_10446.method_9564();
    /**
     * Cross-section width of a strand in blocks; place scales x and z to this.
     */
    static final float THICK = 0.06f;
    final class_1309 target;
    final List<class_8113> strands = new ArrayList<>();   // 2 hand lines
    final List<class_8113> web = new ArrayList<>();       // the geometry of the net
    final List<class_243[]> ends = new ArrayList<>();     // each web segment's endpoint pair
    /**
     * Set once by snap; after that update and snap return at once, while remove still runs.
     */
    boolean snapped;

    private StringNetLook(class_1309 target) { this.target = target; }

    /**
     * Point at 55% of the body's height above its feet; for example, a 1.8-tall body gives 0.99
     * above the feet.
     */
    static class_243 chest(class_1309 e) {
        return e.method_19538().method_1031(0, e.method_17682() * 0.55, 0);
    }

    /** Lines from the user's two hands to the caught body plus a web around it (six radial
     *  spokes and two staggered rings). */
    static StringNetLook build(class_3218 level, class_1309 user, class_1309 e) {
        StringNetLook n = new StringNetLook(e);
        // Spokes run from 0.25 to 1.6 blocks out at 60° steps, with the outer tips alternately
        // raised and lowered by 0.35.
        for (int k = 0; k < 6; k++) {                        // the six spokes
            double angle = k * Math.PI / 3;
            class_243 dir = new class_243(Math.cos(angle), 0, Math.sin(angle));
            n.ends.add(new class_243[] { dir.method_1021(0.25), dir.method_1021(1.6).method_1031(0, k % 2 == 0 ? 0.35 : -0.35, 0) });
        }
        // Inner ring has radius 0.95 at +0.3 and outer ring radius 1.55 at -0.25; each ring is
        // eight 45° chords, the outer one turned 22.5° against the inner, for 22 segments in all
        // with the spokes.
        for (int ring = 0; ring < 2; ring++) {               // two rings of web
            double r = ring == 0 ? 0.95 : 1.55;
            double y = ring == 0 ? 0.3 : -0.25;
            for (int i = 0; i < 8; i++) {
                double a0 = i * Math.PI / 4 + (ring == 0 ? 0 : Math.PI / 8);
                double a1 = a0 + Math.PI / 4;
                n.ends.add(new class_243[] {
                        new class_243(Math.cos(a0) * r, y, Math.sin(a0) * r),
                        new class_243(Math.cos(a1) * r, y, Math.sin(a1) * r) });
            }
        }
        class_243 c = chest(e);
        // Web entries are added in the same order as ends, which keeps the two lists
        // index-aligned.
        for (class_243[] en : n.ends) n.web.add(segment(level, c.method_1019(en[0]), c.method_1019(en[1])));
        for (int i = 0; i < 2; i++) {
            n.strands.add(segment(level, hand(user, e, i), c));
        }
        return n;
    }

    /**
     * Hand point at 1.25 above the user's feet, shifted 0.3 to one side (the sign flips for i 1)
     * and 0.5 toward the target horizontally; near-zero offsets fall back to class_243.field_1353.
     */
    static class_243 hand(class_1309 user, class_1309 e, int i) {
        class_243 to = e.method_19538().method_1020(user.method_19538());
        class_243 side = new class_243(-to.field_1350, 0, to.field_1352);
        side = side.method_1027() < 1.0E-4 ? class_243.field_1353 : side.method_1029().method_1021(i == 0 ? 0.3 : -0.3);
        class_243 fwd = to.method_1027() < 1.0E-4 ? class_243.field_1353
                : new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1021(0.5);
        return user.method_19538().method_1031(0, 1.25, 0).method_1019(side).method_1019(fwd);
    }

    void update(class_1309 user) {
        if (snapped) return;
        class_243 c = chest(target);
        // Only the position moves here, to the chest plus the midpoint of the two offsets;
        // rotation and scale from build stay unchanged, and removed segments are skipped.
        for (int i = 0; i < web.size(); i++) {
            class_8113 d = web.get(i);
            if (d == null || d.method_31481()) continue;
            class_243[] en = ends.get(i);
            class_243 mid = c.method_1019(en[0].method_1019(en[1]).method_1021(0.5));
            d.method_5859(mid.field_1352, mid.field_1351, mid.field_1350);
        }
        for (int i = 0; i < strands.size(); i++) {
            // Strands are fully re-aimed because both the hands and the chest move, using a 2-tick
            // interpolation.
            place(strands.get(i), hand(user, target, i), c, 2);
        }
    }

    /** Drops the hand lines, flings the web segments outward, and removes everything 4 ticks later. */
    void snap(StandRuntime rt) {
        if (snapped) return;
        snapped = true;
        drop(strands);
        class_243 c = chest(target);
        for (int i = 0; i < web.size(); i++) {
            class_8113 d = web.get(i);
            if (d == null || d.method_31481()) continue;
            class_243[] en = ends.get(i);
            // Midpoint offset is scaled by 2.6; for example, a spoke's 0.925 midpoint lands about
            // 2.4 blocks from the chest.
            class_243 mid = c.method_1019(en[0].method_1019(en[1]).method_1021(0.5).method_1021(2.6));
            d.method_5859(mid.field_1352, mid.field_1351, mid.field_1350);   // flung outward
        }
        // The flung web stays visible for 4 ticks before the runtime's scheduler removes it.
        rt.schedule(4, this::remove);
    }

    void remove() {
        // drop clears its list, so strands already emptied by snap add nothing here.
        drop(strands);
        drop(web);
    }

    static void drop(List<class_8113> l) {
        // Null entries are skipped before SceneDressing.remove, and clearing the list makes a
        // repeated drop remove nothing.
        List<class_8113> live = new ArrayList<>();
        for (class_8113 d : l) if (d != null) live.add(d);
        SceneDressing.remove(live);
        l.clear();
    }

    // --- one strand, drawn between two points ----------------------------------------------

    static class_8113 segment(class_3218 level, class_243 a, class_243 b) {
        // Created at the span midpoint, then aimed with a 0-tick interpolation.
        class_8113 d = SceneDressing.block(level, STRING, a.method_35590(b, 0.5), 1, 1, 1, 0);
        place(d, a, b, 0);
        return d;
    }

    /** Re-aim a strand from `a` to `b` with a `dur`-tick transform interpolation. */
    static void place(class_8113 d, class_243 a, class_243 b, int dur) {
        if (d == null || d.method_31481()) return;
        class_243 v = b.method_1020(a);
        // Length is floored at 0.05 blocks.
        float len = (float) Math.max(0.05, v.method_1033());
        // Rotation turns the block's +Y axis onto the span direction, so the y scale becomes the
        // span length.
        Quaternionf q = new Quaternionf().rotationTo(
                new Vector3f(0, 1, 0), new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350).normalize());
        class_243 mid = a.method_35590(b, 0.5);
        try {
            class_2487 t = d.method_5647(new class_2487());
            // rotate the block mesh onto the span, shift its centre onto the entity position,
            // then stretch the y axis to the span's length
            Vector3f half = q.transform(new Vector3f(THICK * 0.5f, len * 0.5f, THICK * 0.5f));
            class_2487 tr = new class_2487();
            tr.method_10566("translation", floats(-half.x, -half.y, -half.z));
            tr.method_10566("left_rotation", floats(q.x, q.y, q.z, q.w));
            tr.method_10566("scale", floats(THICK, len, THICK));
            tr.method_10566("right_rotation", floats(0, 0, 0, 1));
            t.method_10566("transformation", tr);
            // Interpolation lasts dur ticks: 0 from segment, 2 from update.
            t.method_10569("interpolation_duration", dur);
            t.method_10569("start_interpolation", 0);
            t.method_10569("teleport_duration", 2);
            t.method_10548("view_range", 2.0f);
            class_2487 bright = new class_2487();
            bright.method_10569("sky", 15);           // full brightness
            bright.method_10569("block", 15);
            t.method_10566("brightness", bright);
            d.method_5651(t);
        } catch (RuntimeException ignored) {
            // on failure the display keeps its previous transform
        }
        // Position is set even when the NBT update fails.
        d.method_5859(mid.field_1352, mid.field_1351, mid.field_1350);
    }

    static class_2499 floats(float... v) {
        class_2499 l = new class_2499();
        // Each value becomes a float NBT element; floats(0, 0, 0, 1) is the identity quaternion.
        for (float f : v) l.add(class_2494.method_23244(f));
        return l;
    }
}
