// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/RenderLayer: a named layer with an optional texture and a translucency flag.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** client/render/RenderLayer */
public class class_1921 {
    private static final Map<String, class_1921> CACHE = new ConcurrentHashMap<>();
    private static final class_1921 CUTOUT = new class_1921("cutout", null, false);
    private static final class_1921 TRANSLUCENT = new class_1921("translucent", null, true);

    final String name;
    final net.minecraft.class_2960 texture;
    final boolean translucent;

    class_1921(String name, net.minecraft.class_2960 texture, boolean translucent) {
        this.name = name;
        this.texture = texture;
        this.translucent = translucent;
    }

    private static class_1921 of(String name, net.minecraft.class_2960 tex, boolean translucent) {
        return CACHE.computeIfAbsent(name + "[" + tex + "]", k -> new class_1921(name, tex, translucent));
    }

    /** The layer glyph quads of a TextRenderer go to (the GUI image gets text as drawn strings). */
    static class_1921 text(String name) {
        return new class_1921(name, null, true);
    }

    boolean isText() {
        return name.startsWith("text");
    }

    /** getEntityCutoutNoCull */
    public static net.minecraft.class_1921 method_23578(net.minecraft.class_2960 texture) {
        return of("entity_cutout_no_cull", texture, false);
    }

    /** getEntityTranslucent */
    public static net.minecraft.class_1921 method_23580(net.minecraft.class_2960 texture) {
        return of("entity_translucent", texture, true);
    }

    /** getCutout */
    public static net.minecraft.class_1921 method_23581() {
        return CUTOUT;
    }

    /** getTranslucent */
    public static net.minecraft.class_1921 method_23583() {
        return TRANSLUCENT;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
