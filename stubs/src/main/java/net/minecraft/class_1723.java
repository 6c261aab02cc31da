// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// screen/PlayerScreenHandler: the player's own inventory screen.
package net.minecraft;

/** screen/PlayerScreenHandler */
public class class_1723 extends class_1703 {
    public class_1723() { super(0); }
}
