/*
 * Maps each action slot to the physical key that triggers it, with a suffix noting hold or tap
 * use; GUARD and DEFENSIVE share the guard key.
 */
package com.beltania.stand;

public enum Slot {
    JAB(Key.JAB, ""),
    HEAVY(Key.HEAVY, ""),
    SIGNATURE(Key.SIGNATURE, ""),
    GUARD(Key.GUARD, "hold"),
    DEFENSIVE(Key.GUARD, "tap"),
    SPECIAL_1(Key.SPECIAL_1, ""),
    SPECIAL_2(Key.SPECIAL_2, ""),
    MOBILITY(Key.MOBILITY, ""),
    ULTIMATE(Key.ULTIMATE, ""),
    REMOTE(Key.SUMMON, "hold");

    public final static Slot[] VALUES = values();
    public final Key key;
    public final String keySuffix;

    Slot(Key key, String keySuffix) {
        this.key = key;
        this.keySuffix = keySuffix;
    }

    /**
     * Returns the one default slot for each key; DEFENSIVE is never returned, and SUMMON resolves
     * to REMOTE.
     */
    public static Slot primary(Key key) {
        return switch (key) {
            case JAB -> JAB;
            case HEAVY -> HEAVY;
            case SIGNATURE -> SIGNATURE;
            case GUARD -> GUARD;
            case SPECIAL_1 -> SPECIAL_1;
            case SPECIAL_2 -> SPECIAL_2;
            case MOBILITY -> MOBILITY;
            case ULTIMATE -> ULTIMATE;
            case SUMMON -> REMOTE;
        };
    }
}
