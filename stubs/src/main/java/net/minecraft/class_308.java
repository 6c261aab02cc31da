// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/DiffuseLighting: which lighting setup is active (a recorded state, no GL).
package net.minecraft;

/** client/render/DiffuseLighting */
public class class_308 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("DiffuseLighting");
    static String current = "world";

    /** enableGuiDepthLighting */
    public static void method_24211() {
        current = "gui_depth";
        LOG.debug("lighting: gui depth");
    }

    /** method_34742: the flat entity-in-GUI lighting. */
    public static void method_34742() {
        current = "entity_in_gui";
        LOG.debug("lighting: entity in gui");
    }
}
