// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ParticleTypes: only the members the project calls.
package net.minecraft;

/** particle/ParticleTypes */
public class class_2398 {
    public static net.minecraft.class_2400 field_11201; // ?
    public static net.minecraft.class_2400 field_11202; // ?
    public static net.minecraft.class_2400 field_11203; // ?
    public static net.minecraft.class_2400 field_11204; // ?
    public static net.minecraft.class_2400 field_11205; // ?
    public static net.minecraft.class_2396 field_11206; // ?
    public static net.minecraft.class_2400 field_11207; // ?
    public static net.minecraft.class_2400 field_11208; // ?
    public static net.minecraft.class_2400 field_11209; // ?
    public static net.minecraft.class_2400 field_11211; // ?
    public static net.minecraft.class_2400 field_11214; // ?
    public static net.minecraft.class_2400 field_11215; // ?
    public static net.minecraft.class_2396 field_11217; // ?
    public static net.minecraft.class_2396 field_11218; // ?
    public static net.minecraft.class_2400 field_11219; // ?
    public static net.minecraft.class_2400 field_11220; // ?
    public static net.minecraft.class_2400 field_11221; // ?
    public static net.minecraft.class_2400 field_11224; // ?
    public static net.minecraft.class_2400 field_11227; // ?
    public static net.minecraft.class_2400 field_11230; // ?
    public static net.minecraft.class_2400 field_11231; // ?
    public static net.minecraft.class_2400 field_11232; // ?
    public static net.minecraft.class_2400 field_11233; // ?
    public static net.minecraft.class_2400 field_11236; // ?
    public static net.minecraft.class_2400 field_11237; // ?
    public static net.minecraft.class_2400 field_11239; // ?
    public static net.minecraft.class_2400 field_11240; // ?
    public static net.minecraft.class_2400 field_11241; // ?
    public static net.minecraft.class_2400 field_11244; // ?
    public static net.minecraft.class_2400 field_11246; // ?
    public static net.minecraft.class_2400 field_11247; // ?
    public static net.minecraft.class_2400 field_11248; // ?
    public static net.minecraft.class_2400 field_11251; // ?
    public static net.minecraft.class_2400 field_17430; // ?
    public static net.minecraft.class_2400 field_17741; // ?
    public static net.minecraft.class_2400 field_17909; // ?
    public static net.minecraft.class_2400 field_18306; // ?
    public static net.minecraft.class_2400 field_20534; // ?
    public static net.minecraft.class_2400 field_20535; // ?
    public static net.minecraft.class_2400 field_20536; // ?
    public static net.minecraft.class_2400 field_22246; // ?
    public static net.minecraft.class_2400 field_22247; // ?
    public static net.minecraft.class_2400 field_22248; // ?
    public static net.minecraft.class_2400 field_22446; // ?
    public static net.minecraft.class_2400 field_23114; // ?
    public static net.minecraft.class_2400 field_23190; // ?
    public static net.minecraft.class_2400 field_23956; // ?
    public static net.minecraft.class_2400 field_27783; // ?
    public static net.minecraft.class_2400 field_28013; // ?
    public static net.minecraft.class_2400 field_28802; // ?
    public static net.minecraft.class_2400 field_28803; // ?
    public static net.minecraft.class_2400 field_29642; // ?
    public static net.minecraft.class_2400 field_29643; // ?
    public static net.minecraft.class_2400 field_29644; // ?
    public static net.minecraft.class_2400 field_38908; // ?
    public static net.minecraft.class_2400 field_46911; // ?
    public static net.minecraft.class_2400 field_47494; // ?
    public static net.minecraft.class_2400 field_49139; // ?
}
