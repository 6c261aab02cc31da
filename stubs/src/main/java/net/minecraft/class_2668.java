// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/s2c/play/GameStateChangeS2CPacket: only the members the project calls.
package net.minecraft;

/** network/packet/s2c/play/GameStateChangeS2CPacket */
public class class_2668 {
    public static net.minecraft.class_2668.class_5402 field_25646; // RAIN_STARTED
    public static net.minecraft.class_2668.class_5402 field_25647; // RAIN_STOPPED
    public static net.minecraft.class_2668.class_5402 field_25652; // RAIN_GRADIENT_CHANGED
    public static net.minecraft.class_2668.class_5402 field_25653; // THUNDER_GRADIENT_CHANGED
    /** network/packet/s2c/play/GameStateChangeS2CPacket$Reason */
    public static class class_5402 {
    }
}
