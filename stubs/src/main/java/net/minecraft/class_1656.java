// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/PlayerAbilities: what the game mode lets a player do.
package net.minecraft;

/** entity/player/PlayerAbilities */
public class class_1656 {
    public boolean field_7477; // creativeMode
    public boolean field_7480; // invulnerable
    /** Stand-in: flying, may fly, may build, and the fly and walk speeds. */
    public boolean flying, allowFlying, allowModifyWorld = true;
    public float flySpeed = 0.05f, walkSpeed = 0.1f;

    /** Stand-in: the abilities a game mode gives. */
    public void update(class_1934 mode) {
        boolean creative = mode == class_1934.field_9220, spectator = mode == class_1934.field_9219;
        allowFlying = creative || spectator;
        field_7477 = creative;
        field_7480 = creative || spectator;
        allowModifyWorld = mode == class_1934.field_9215 || creative;
        if (!allowFlying) flying = false;
        if (spectator) flying = true;
    }
}
