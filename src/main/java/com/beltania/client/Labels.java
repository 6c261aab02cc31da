package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Client-side floating labels, keyed per entity and slot. Each label carries its own expiry
 * tick ({@link ClientState#ticks}); expired entries are pruned lazily whenever they are read,
 * so no tick handler is needed.
 */
@Environment(EnvType.CLIENT)
public final class Labels {
    private Labels() {}

    @Environment(EnvType.CLIENT)
    private record Label(String text, int color, int until) {}

    /** entityId -> (key -> its one live label). Insertion order keeps a stable draw order. */
    private static final Map<Integer, LinkedHashMap<String, Label>> BY_ENTITY = new HashMap<>();

    /** A tag with no ticks or empty text clears that slot. */
    public static void on(Payloads.Tag tag) {
        // A clear only removes that one key; other labels on the entity stay.
        if (tag.ticks() <= 0 || tag.text().isEmpty()) {
            LinkedHashMap<String, Label> labels = BY_ENTITY.get(tag.entityId());
            if (labels != null) labels.remove(tag.key());
            return;
        }
        BY_ENTITY
            .computeIfAbsent(tag.entityId(), id -> new LinkedHashMap<>())
            .put(tag.key(), new Label(tag.text(), tag.color(), ClientState.ticks + tag.ticks()));
    }

    /** The currently live label text for one keyed slot on an entity, or {@code null} if it
     *  is absent or already expired. */
    public static String textOf(int entityId, String key) {
        LinkedHashMap<String, Label> labels = BY_ENTITY.get(entityId);
        if (labels == null) return null;
        Label l = labels.get(key);
        // Read-only check: an expired entry is reported as null but is not removed here.
        return (l != null && l.until >= ClientState.ticks) ? l.text : null;
    }

    public static void clear() {
        BY_ENTITY.clear();
    }

    private static List<Label> live(int entityId) {
        LinkedHashMap<String, Label> labels = BY_ENTITY.get(entityId);
        if (labels == null) return List.of();
        List<Label> out = new ArrayList<>();
        Iterator<Label> it = labels.values().iterator();
        while (it.hasNext()) {
            Label l = it.next();
            // Removes entries past their expiry tick. Entries at exactly their expiry tick are
            // still drawn, which matches textOf.
            if (l.until < ClientState.ticks) {
                it.remove();
                continue;
            }
            out.add(l);
        }
        // Drops empty entity maps so the BY_ENTITY.isEmpty() early exit in renderWorld can take
        // effect.
        if (labels.isEmpty()) BY_ENTITY.remove(entityId);
        return out;
    }

    /** Labels farther away than this are not drawn. */
    private static final double MAX_DISTANCE = 48.0;

    private static final int LINE_HEIGHT = 11;

    public static void renderWorld(class_4587 matrices, class_4597 buffers, class_4184 camera, float partial) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || BY_ENTITY.isEmpty()) return;
        class_327 font = mc.field_1772;
        class_243 cam = camera.method_19326();

        // Snapshot keys first: live() prunes expired entries, so iterate a copy.
        for (Integer id : new ArrayList<>(BY_ENTITY.keySet())) {
            class_1297 e = mc.field_1687.method_8469(id);
            if (e == null) {
                // Not loaded client-side: keep the record, only prune what has expired.
                live(id);
                continue;
            }
            if (e == mc.field_1724) continue; // own labels are drawn on the HUD instead
            List<Label> labels = live(id);
            if (labels.isEmpty()) continue;

            // Anchor above the entity's head.
            class_243 base = e.method_30950(partial);
            class_243 anchor = base.method_1031(0, e.method_17682() + 0.75, 0);
            // Compares squared distances to avoid a square root; the limit is 48 * 48 = 2304.
            if (anchor.method_1025(cam) > MAX_DISTANCE * MAX_DISTANCE) continue;
            matrices.method_22903();
            matrices.method_22904(anchor.field_1352 - cam.field_1352, anchor.field_1351 - cam.field_1351, anchor.field_1350 - cam.field_1350);
            matrices.method_22907(camera.method_23767());
            // World-space scale grows with distance up to 5 blocks, then stays fixed.
            float far = (float) Math.max(0.2, Math.min(1.0, Math.sqrt(anchor.method_1025(cam)) / 5.0));
            float scale = 0.028f * far;
            // The negative y scale flips the text so that it is upright in world space.
            matrices.method_22905(scale, -scale, scale);

            // The most recently inserted label sits lowest in the stack.
            int line = 0;
            Matrix4f matrix = matrices.method_23760().method_23761();
            // Reverse order also means a newer label at a new key pushes older ones upward.
            for (int i = labels.size() - 1; i >= 0; i--) {
                Label l = labels.get(i);
                float half = -font.method_1727(l.text) / 2.0F;
                int baseY = -line * LINE_HEIGHT;
                // Dim see-through pass so the label shows through terrain, then the normal pass.
                font.method_27521(l.text, half, baseY, (l.color & 0x00FFFFFF) | 0x50000000, false, matrix, buffers, class_327.class_6415.field_33994, 0x60000000, 0xF000F0);
                font.method_27521(l.text, half, baseY, l.color | 0xFF000000, false, matrix, buffers, class_327.class_6415.field_33993, 0, 0xF000F0);
                line++;
            }
            matrices.method_22909();
        }
    }

    // -- HUD ---------------------------------------------------------------------------------

    /** Draws the local player's own labels as a stack starting at {@code topY}. Returns the
     *  right edge used and the bottom y, or {@code topY} if nothing was drawn. */
    public static int[] renderHud(class_332 g, int scaledWidth, int scaledHeight, int topY) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return new int[] { 0, topY };
        List<Label> labels = live(mc.field_1724.method_5628());
        int right = 0;
        int y = topY;
        for (Label l : labels) {
            int tw = mc.field_1772.method_1727(l.text);
            // The backing box spans from x=2 to the text width plus 11, with 2 pixels above and 9
            // below the text line.
            g.method_25294(2, y - 2, 8 + tw + 3, y + 9, 0x88000000);
            g.method_51433(mc.field_1772, l.text, 8, y, l.color | 0xFF000000, true);
            right = Math.max(right, 8 + tw + 3);
            y += 12;
        }
        // For example, two labels starting at topY 10 leave y at 34, so the bottom is 31. The
        // right edge is 0 exactly when nothing was drawn.
        return new int[] { right, right > 0 ? y - 3 : topY };
    }
}
