/*
 * Holds fixed numbers and display text as static constants: ids from 940 to 947, and slot numbers
 * P_HOST through P_CRITICAL that pick entries from the parallel arrays PROMPTS and PROMPT_COLORS.
 */
package com.beltania.kits.part8;

public final class Part8FCues {
    private Part8FCues() {}

    public static final int BH_POSSESSED = 940;
    public static final int BS_INFESTED = 941;
    public static final int OB_PRESSURE = 942;
    public static final int OB_BENDS = 943;
    public static final int DW_GRAVEL = 944;
    public static final int DW_INSIDE = 945;
    public static final int DW_HOST = 946;
    public static final int PROMPT = 947;

    /**
     * Each P_ value is a position in both PROMPTS and PROMPT_COLORS, so the two arrays must keep
     * this order and a length of ten.
     */
    public static final int P_HOST = 0;
    public static final int P_ENVELOPE = 1;
    public static final int P_BURROWED = 2;
    public static final int P_HOUSE = 3;
    public static final int P_SEALED = 4;
    public static final int P_GRAVEL = 5;
    public static final int P_INSIDE = 6;
    public static final int P_BEACON = 7;
    public static final int P_HOST_FREE = 8;
    public static final int P_CRITICAL = 9;

    /**
     * Seven entries carry a %d that needs one int argument when formatted;
     * String.format(PROMPTS[P_SEALED], 6) gives "ROOM SEALED 6s - PRESSURE CLIMBS TWICE AS FAST".
     */
    public static final String[] PROMPTS = {
            "HOST MARCHING %ds - Z: NEW ORDER (WHERE YOU AIM)   G: STAMPEDE",
            "ENVELOPE ARMED - WHOEVER TOUCHES IT IS YOURS",
            "%d BURROWED IN - R: CRYOCONITE HOLES",
            "HOUSE SET - Z AGAIN: DECOMPRESS (%d PRESSURE ON THEM)",
            "ROOM SEALED %ds - PRESSURE CLIMBS TWICE AS FAST",
            "GRAVEL %ds - R: POUR INTO THEM   Z: REASSEMBLE",
            "INSIDE THEM %ds - AIM TO WALK THEM   LMB: GRIND   Z: BURST OUT",
            "BEACON STONE IN THEM %ds - Z: THE GRAVEL HOMES IN",
            "HOST BROKE FREE",
            "PRESSURE CRITICAL - EVERYONE IN THE ZONE"
    };

    public static final int[] PROMPT_COLORS = {0xFF8FC8FF, 0xFF8FC8FF, 0xFFE89CFF, 0xFFFFD9A0, 0xFFFF8A6A, 0xFFE8D99A,
            0xFFE8D99A, 0xFFE8D99A, 0xFFB0B0B0, 0xFFFF6A5A};
}
