// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/damage/DamageType: only the members the project calls.
package net.minecraft;

/** entity/damage/DamageType */
public class class_8110 {
}
