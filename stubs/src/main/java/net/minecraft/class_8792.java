// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ConnectedClientData: what a joining client brought along.
package net.minecraft;

/** server/network/ConnectedClientData */
public record class_8792(com.mojang.authlib.GameProfile profile, int latency, class_8791 syncedOptions, boolean transferred) {
}
