// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/codec/ValueFirstEncoder: only the members the project calls.
package net.minecraft;

/** network/codec/ValueFirstEncoder */
public interface class_9143 {
}
