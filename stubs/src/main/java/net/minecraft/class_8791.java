// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/common/SyncedClientOptions: the client's settings the server knows about.
package net.minecraft;

/** network/packet/c2s/common/SyncedClientOptions */
public record class_8791(String language, int viewDistance, class_1306 mainArm) {
    /** createDefault */
    public static class_8791 method_53821() { return new class_8791("en_us", 2, class_1306.field_6183); }
}
