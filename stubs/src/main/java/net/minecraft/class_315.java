// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/GameOptions: the options and vanilla key bindings, read from and written to options.txt.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** client/option/GameOptions */
public class class_315 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("GameOptions");
    private static final String CAT_MOVE = "key.categories.movement", CAT_GAME = "key.categories.gameplay", CAT_MISC = "key.categories.misc";
    private final Path file;
    public boolean field_1837 = true; // pauseOnLostFocus
    public boolean field_1842; // hudHidden
    public boolean field_41785 = true; // onboardAccessibility
    private net.minecraft.class_5498 perspective = net.minecraft.class_5498.field_26664;
    private final net.minecraft.class_7172<Integer> fov = new net.minecraft.class_7172<>("fov", 70);
    final class_304 forwardKey = key("key.forward", org.lwjgl.glfw.GLFW.GLFW_KEY_W, CAT_MOVE);
    final class_304 leftKey = key("key.left", org.lwjgl.glfw.GLFW.GLFW_KEY_A, CAT_MOVE);
    final class_304 backKey = key("key.back", org.lwjgl.glfw.GLFW.GLFW_KEY_S, CAT_MOVE);
    final class_304 rightKey = key("key.right", org.lwjgl.glfw.GLFW.GLFW_KEY_D, CAT_MOVE);
    final class_304 jumpKey = key("key.jump", org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE, CAT_MOVE);
    final class_304 sneakKey = key("key.sneak", org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, CAT_MOVE);
    final class_304 sprintKey = key("key.sprint", org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, CAT_MOVE);
    public final net.minecraft.class_304 field_1886 = new class_304("key.attack", net.minecraft.class_3675.class_307.field_1672, 0, CAT_GAME); // attackKey
    final class_304 useKey = new class_304("key.use", net.minecraft.class_3675.class_307.field_1672, 1, CAT_GAME);
    final class_304 chatKey = key("key.chat", org.lwjgl.glfw.GLFW.GLFW_KEY_T, CAT_MISC);
    final class_304 commandKey = key("key.command", org.lwjgl.glfw.GLFW.GLFW_KEY_SLASH, CAT_MISC);
    final class_304 screenshotKey = key("key.screenshot", org.lwjgl.glfw.GLFW.GLFW_KEY_F2, CAT_MISC);
    final class_304 togglePerspectiveKey = key("key.togglePerspective", org.lwjgl.glfw.GLFW.GLFW_KEY_F5, CAT_MISC);

    private static class_304 key(String id, int code, String category) {
        return new class_304(id, net.minecraft.class_3675.class_307.field_1668, code, category);
    }

    class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        load();
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int i = line.indexOf(':');
                if (i < 0) continue;
                String k = line.substring(0, i), v = line.substring(i + 1);
                switch (k) {
                    case "pauseOnLostFocus" -> field_1837 = Boolean.parseBoolean(v);
                    case "hideGui" -> field_1842 = Boolean.parseBoolean(v);
                    case "onboardAccessibility" -> field_41785 = Boolean.parseBoolean(v);
                    case "perspective" -> perspective = net.minecraft.class_5498.values()[Math.floorMod(Integer.parseInt(v), 3)];
                    case "fov" -> fov.setValue(Integer.parseInt(v));
                    default -> {
                        if (k.startsWith("key_")) {
                            class_304 kb = class_304.byId(k.substring(4));
                            if (kb != null) kb.setBoundKey(parseKey(v));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to load options from {}", file, e);
        }
    }

    /**
     * Reads a binding as an input-type constant name and an integer code split at the last dot,
     * unlike vanilla, which stores translation keys such as key.keyboard.w.
     */
    private static net.minecraft.class_3675.class_306 parseKey(String v) {
        int dot = v.lastIndexOf('.');
        net.minecraft.class_3675.class_307 type = net.minecraft.class_3675.class_307.valueOf(v.substring(0, dot));
        return type.key(Integer.parseInt(v.substring(dot + 1)));
    }

    /** write: saves the options (modded key bindings included) to options.txt. */
    public void method_1640() {
        // Only these five options and the key bindings are written here, while vanilla's write
        // saves every option it loads, so other entries in an existing options.txt are lost on
        // save.
        List<String> lines = new ArrayList<>();
        lines.add("pauseOnLostFocus:" + field_1837);
        lines.add("hideGui:" + field_1842);
        lines.add("onboardAccessibility:" + field_41785);
        lines.add("perspective:" + perspective.ordinal());
        lines.add("fov:" + fov.method_41753());
        for (class_304 kb : class_304.all()) lines.add("key_" + kb.id() + ":" + kb.boundKey());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Failed to save options to {}", file, e);
        }
    }

    /** setPerspective */
    public void method_31043(net.minecraft.class_5498 perspective) {
        this.perspective = perspective;
    }

    /** getPerspective */
    public net.minecraft.class_5498 method_31044() {
        return perspective;
    }

    /** getFov */
    public net.minecraft.class_7172<Integer> method_41808() {
        return fov;
    }
}
