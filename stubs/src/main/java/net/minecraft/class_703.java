// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/particle/Particle: only the members the project calls.
package net.minecraft;

/** client/particle/Particle */
public class class_703 {
    public double field_3838; // prevPosY
    public net.minecraft.class_638 field_3851; // world
    public double field_3854; // y
    public double field_3856; // prevPosZ
    public double field_3858; // prevPosX
    public double field_3871; // z
    public double field_3874; // x
}
