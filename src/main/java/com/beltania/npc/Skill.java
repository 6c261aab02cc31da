package com.beltania.npc;

/** How well an NPC fights: reaction, aim, and how often it rethinks. */
public enum Skill {
    //                 reaction  aimErr guardRead think fumble
    EASY  ("Easy",    16, 9.0f,  0.15f, 8, 0.35f),
    /**
     * Each step up lowers reaction, aim error, think interval and fumble, and raises guard
     * reading.
     */
    NORMAL("Normal",   9, 4.5f,  0.45f, 4, 0.15f),
    EXPERT("Expert",   4, 1.5f,  0.85f, 2, 0.03f);

    /** Display name. */
    public final String label;
    /** Ticks of decision latency before acting. */
    public final int reaction;
    /** Aim error; larger is worse. */
    public final float aimError;
    /** Chance the NPC reads an incoming swing in time to react. */
    public final float guardRead;
    /** Ticks between re-decisions. */
    public final int think;
    /** Chance a committed input comes out wrong. */
    public final float fumble;

    Skill(String label, int reaction, float aimError, float guardRead, int think, float fumble) {
        this.label = label; this.reaction = reaction; this.aimError = aimError;
        this.guardRead = guardRead; this.think = think; this.fumble = fumble;
    }

    /**
     * Matches the enum name or the label, ignoring case; an unknown string gives null, not a
     * default.
     */
    public static Skill parse(String s) {
        for (Skill v : values())
            if (v.name().equalsIgnoreCase(s) || v.label.equalsIgnoreCase(s)) return v;
        return null;
    }
}
