// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/s2c/play/GameStateChangeS2CPacket: weather and similar changes, a reason and a value.
package net.minecraft;

/** network/packet/s2c/play/GameStateChangeS2CPacket */
public class class_2668 implements class_2596<class_2602> {
    public static final class_5402 field_25646 = new class_5402(1); // RAIN_STARTED
    public static final class_5402 field_25647 = new class_5402(2); // RAIN_STOPPED
    public static final class_5402 field_25652 = new class_5402(7); // RAIN_GRADIENT_CHANGED
    public static final class_5402 field_25653 = new class_5402(8); // THUNDER_GRADIENT_CHANGED

    private final class_5402 reason;
    private final float value;

    public class_2668(class_5402 reason, float value) { this.reason = reason; this.value = value; }

    public class_5402 reason() { return reason; }
    public float value() { return value; }

    @Override public void method_11054(class_2602 listener) { listener.onGameStateChange(this); }

    /** network/packet/s2c/play/GameStateChangeS2CPacket$Reason */
    public static class class_5402 {
        private final int id;
        class_5402(int id) { this.id = id; }
        public int id() { return id; }
        @Override public String toString() { return "Reason" + id; }
    }
}
