// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/RegistryByteBuf: a PacketByteBuf that also knows the registries.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** network/RegistryByteBuf */
public class class_9129 extends class_2540 {
    private final class_5455 registryManager;

    public class_9129(ByteBuf buf, class_5455 registryManager) { super(buf); this.registryManager = registryManager; }

    /** getRegistryManager */
    public class_5455 method_56349() { return registryManager; }
}
