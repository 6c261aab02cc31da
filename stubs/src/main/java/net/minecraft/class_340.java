// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/hud/DebugHud: the F3 overlay (position, rotation, entities, frame rate).
package net.minecraft;

/** client/gui/hud/DebugHud */
public class class_340 {
    private final net.minecraft.class_310 client;
    boolean showDebugHud;

    class_340(net.minecraft.class_310 client) {
        this.client = client;
    }

    void toggle() {
        showDebugHud = !showDebugHud;
    }

    /** shouldShowDebugHud */
    public boolean method_53536() {
        return showDebugHud && !client.field_1690.field_1842;
    }

    /**
     * Draws only these few left-side lines; the game's F3 screen also fills a right-hand column
     * with system and targeted-block details.
     */
    void render(net.minecraft.class_332 context) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("Minecraft 1.21.1 (stand-in) " + client.fps + " fps");
        if (client.field_1724 != null) {
            net.minecraft.class_746 p = client.field_1724;
            lines.add(String.format("XYZ: %.3f / %.5f / %.3f", p.method_23317(), p.method_23318(), p.method_23321()));
            lines.add(String.format("Facing: yaw %.1f pitch %.1f", p.method_36454(), p.method_36455()));
        }
        if (client.field_1687 != null) lines.add("Entities: " + client.field_1687.entityCount());
        int y = 2;
        for (String l : lines) {
            context.method_25294(1, y - 1, 3 + client.field_1772.method_1727(l), y + 8, 0x90505050);
            context.method_51433(client.field_1772, l, 2, y, 0xFFE0E0E0, false);
            y += 9;
        }
    }
}
