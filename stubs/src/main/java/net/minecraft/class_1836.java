// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/tooltip/TooltipType: basic or advanced tooltips.
package net.minecraft;

/** item/tooltip/TooltipType */
public interface class_1836 {
}
