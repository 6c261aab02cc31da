// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/DownloadingTerrainScreen: only the members the project calls.
package net.minecraft;

/** client/gui/screen/DownloadingTerrainScreen */
public class class_434 extends net.minecraft.class_437 {
}
