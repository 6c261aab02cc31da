// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttribute: only the members the project calls.
package net.minecraft;

/** entity/attribute/EntityAttribute */
public class class_1320 {
}
