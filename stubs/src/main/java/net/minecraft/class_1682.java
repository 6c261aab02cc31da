// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/thrown/ThrownEntity: only the members the project calls.
package net.minecraft;

/** entity/projectile/thrown/ThrownEntity */
public class class_1682 extends net.minecraft.class_1676 {
}
