// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/decoration/DisplayEntity: only the members the project calls.
package net.minecraft;

/** entity/decoration/DisplayEntity */
public class class_8113 extends net.minecraft.class_1297 {
    /** entity/decoration/DisplayEntity$BlockDisplayEntity */
    public static class class_8115 extends net.minecraft.class_8113 {
    }
}
