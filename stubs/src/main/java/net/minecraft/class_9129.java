// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/RegistryByteBuf: only the members the project calls.
package net.minecraft;

/** network/RegistryByteBuf */
public class class_9129 {
}
