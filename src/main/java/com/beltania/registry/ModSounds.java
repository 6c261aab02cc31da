/*
 * Registers each sound event once, when the class loads, through reg(), which derives both the
 * registry key and the event's id from one path. init() is empty and only forces that load.
 */
package com.beltania.registry;

import com.beltania.BeltaNia;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/** Sound events registered under the mod's namespace. */
public final class ModSounds {
    private ModSounds() {}

    public static final class_3414 WINDUP = reg("windup");
    public static final class_3414 SUMMON = reg("summon");
    public static final class_3414 DISMISS = reg("dismiss");
    public static final class_3414 SP_ORA = reg("sp.ora");
    public static final class_3414 SP_STAR_FINGER = reg("sp.star_finger");
    public static final class_3414 SP_STOP = reg("sp.time_stop");
    public static final class_3414 TW_MUDA = reg("tw.muda");
    public static final class_3414 TW_ZA_WARUDO = reg("tw.za_warudo");
    public static final class_3414 TW_ROAD_ROLLER = reg("tw.road_roller");
    public static final class_3414 TIME_STOP = reg("time.stop");
    public static final class_3414 TIME_RESUME = reg("time.resume");
    public static final class_3414 MR_IGNITE = reg("mr.ignite");
    public static final class_3414 MR_CROSSFIRE = reg("mr.crossfire");
    public static final class_3414 HP_HAMON = reg("hp.hamon");
    public static final class_3414 HG_SPLASH = reg("hg.splash");
    public static final class_3414 SC_HORA = reg("sc.hora");
    public static final class_3414 FOOL_SAND = reg("fool.sand");

    /**
     * The path is used as given, so "tw.muda" becomes an id whose path is tw.muda. The mod's sound
     * definitions need an entry under that same dotted name for the event to play.
     */
    private static class_3414 reg(String path) {
        class_2960 id = BeltaNia.id(path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    /**
     * Call this during mod initialization, before the sound registry stops accepting entries.
     */
    public static void init() {}
}
