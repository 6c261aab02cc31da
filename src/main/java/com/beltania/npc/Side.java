package com.beltania.npc;

import net.minecraft.class_124;

/**
 * Faction of an NPC. Every side except {@code NONE} and {@code HOSTILE} maps to a scoreboard
 * team named by {@link #teamName()}.
 */
public enum Side {
    NONE("No team", class_124.field_1068, 0xFFDDDDDD),
    ALLY("Ally", class_124.field_1075, 0xFF55FFFF),
    ENEMY("Enemy", class_124.field_1079, 0xFFC03030),
    HOSTILE("Hostile", class_124.field_1080, 0xFF9A9A9A),
    RED("Red", class_124.field_1061, 0xFFFF5555),
    BLUE("Blue", class_124.field_1078, 0xFF5577FF),
    GREEN("Green", class_124.field_1060, 0xFF55FF55),
    YELLOW("Yellow", class_124.field_1054, 0xFFFFFF55),
    ORANGE("Orange", class_124.field_1065, 0xFFFFAA00),
    PURPLE("Purple", class_124.field_1064, 0xFFAA00AA),
    WHITE("White", class_124.field_1068, 0xFFFFFFFF),
    BLACK("Black", class_124.field_1063, 0xFF555555);

    public final String label;
    public final class_124 format;
    /**
     * Opaque ARGB display colour; the high byte is full alpha.
     */
    public final int argb;

    Side(String label, class_124 format, int argb) {
        this.label = label;
        this.format = format;
        this.argb = argb;
    }

    /**
     * Cached so callers avoid a new array from values() each time.
     */
    public static final Side[] VALUES = values();

    /** True for the plain colour sides, from RED onwards. */
    public boolean colour() {
        // Depends on declaration order; sides added after RED count as colours.
        return ordinal() >= RED.ordinal();
    }

    /** The team this side uses, or null for sides with none (NONE, HOSTILE). */
    public String teamName() {
        // Lower-cased with the root locale so names don't vary with the system locale, for example
        // "sa_red".
        return this == NONE || this == HOSTILE ? null : "sa_" + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Recover the side from a team name; unknown or null is NONE. */
    public static Side byTeamName(String team) {
        if (team == null || !team.startsWith("sa_")) return NONE;
        // Names with the prefix but matching no side also give NONE.
        for (Side s : values()) if (team.equals(s.teamName())) return s;
        return NONE;
    }

    public static Side parse(String s) {
        // Matches either the constant name or the display label, ignoring case; null or unknown
        // gives null, and callers choose the fallback.
        for (Side v : values()) if (v.name().equalsIgnoreCase(s) || v.label.equalsIgnoreCase(s)) return v;
        return null;
    }
}
