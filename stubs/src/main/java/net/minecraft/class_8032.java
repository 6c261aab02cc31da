// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/AccessibilityOnboardingScreen: only the members the project calls.
package net.minecraft;

/** client/gui/screen/AccessibilityOnboardingScreen */
public class class_8032 extends net.minecraft.class_437 {
}
