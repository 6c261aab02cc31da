package com.beltania.kits.part7;

/** Cue ids and prompt kinds for part 7 batch E. Constants only. */
public final class Part7ECues {
    private Part7ECues() {}

    /**
     * Batch E cue ids run 780 to 782.
     */
    public static final int PROMPT = 780;
    public static final int PROMPT_CLEAR = 781;
    public static final int IRON_RIP = 782;

    public static final int P_MAGNETIZED = 0;
    public static final int P_IRON_RISING = 1;
    public static final int P_PINNED = 2;
    public static final int P_PIN_UP = 3;
    public static final int P_HOMUNCULI = 4;
    public static final int P_BURNING = 5;
    public static final int P_SALVO = 6;
    public static final int P_SWEAT = 7;
    /**
     * Kinds 8 and 9 are unused; the U kinds start at 10.
     */
    public static final int P_U_MAGNET = 10;
    public static final int P_U_GRID = 11;
    public static final int P_U_PINS = 12;
    public static final int P_U_STORED = 13;
    /** One past the last prompt kind. */
    public static final int PROMPT_COUNT = 14;
}
