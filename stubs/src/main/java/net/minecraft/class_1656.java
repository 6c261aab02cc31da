// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/PlayerAbilities: only the members the project calls.
package net.minecraft;

/** entity/player/PlayerAbilities */
public class class_1656 {
    public boolean field_7477; // creativeMode
    public boolean field_7480; // invulnerable
}
