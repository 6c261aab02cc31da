// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/DefaultAttributeContainer: only the members the project calls.
package net.minecraft;

/** entity/attribute/DefaultAttributeContainer */
public class class_5132 {
    /** entity/attribute/DefaultAttributeContainer$Builder */
    public static class class_5133 {
    }
}
