// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/common/SyncedClientOptions: only the members the project calls.
package net.minecraft;

/** network/packet/c2s/common/SyncedClientOptions */
public class class_8791 {
    public static net.minecraft.class_8791 method_53821() { throw new UnsupportedOperationException("stand-in: createDefault"); }
}
