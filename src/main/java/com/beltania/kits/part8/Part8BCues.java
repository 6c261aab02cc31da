/*
 * Cue kind constants for batch B, using ids 860 to 872, plus the on-screen prompt texts and the
 * named positions into that text array.
 */
package com.beltania.kits.part8;

/**
 * Part 8 batch B client-cue ids, prompt indices and prompt texts.
 */
public final class Part8BCues {
    private Part8BCues() {}

    /**
     * Each id is distinct, so the integer alone tells which batch B effect a cue names.
     */
    public static final int WOU_PURSUIT = 860;
    public static final int WOU_CALAMITY = 861;
    public static final int WOU_WONDER = 862;
    public static final int DS_UNRAVEL = 863;
    public static final int NKC_PART_OFF = 864;
    public static final int KN_SCENT = 865;
    public static final int WOU_HAZARD = 866;
    public static final int WOU_PEAK = 867;

    /**
     * PROMPT (869) follows the eight effect ids, and the three KIND ids follow it at 870 to 872.
     */
    public static final int PROMPT = 869;
    public static final int WOU_VISION_KIND = 870;
    public static final int KN_SWARM_KIND = 871;
    public static final int KN_COPY_KIND = 872;

    /** Indices into {@link #PROMPTS}. */
    public static final int P_PURSUING = 0, P_CALAMITY = 1, P_VISION = 2, P_CURSED = 3,
                            P_WOU_FIELD = 4, P_UNRAVELLED = 5, P_LODGED = 6, P_TANGLED = 7,
                            P_SCENTED = 8, P_WRAPPING = 9, P_COPY = 10, P_BOLTED = 11,
                            P_ARM_OFF = 12, P_LEG_OFF = 13, P_FASTENED = 14, P_BOLT_IN = 15,
                            P_REWOUND = 16, P_PUZZLE_DONE = 17, P_COLLAPSE = 18;

    /**
     * Entry order must match the P_ index constants: P_PURSUING is 0 and reads the first string,
     * and P_COLLAPSE is 18 and reads the last, so the array holds nineteen texts. Inserting a line
     * anywhere shifts every later index onto the wrong message.
     */
    public static final String[] PROMPTS = {
            "STOP CHASING - STEP BACK",
            "CALAMITY - MOVE OFF THE MARK!",
            "VISION OUT - ITS BACK DRAWS THEM IN",
            "CURSED OBJECT SET - IT WAKES FOR PURSUERS",
            "THE WONDER OF YOU - STOP CHASING, STEP BACK",
            "UNRAVELLED - LONG REACH, YOU TAKE MORE (G REWIND)",
            "FINGER LODGED - R AGAIN TO ZIP IN",
            "TANGLED IN WIRE - SLOWED",
            "SCENTED - PIECES FOLLOW YOUR TRAIL",
            "PUZZLE WRAPPING - BREAK SIGHT OR BURST (ALT)",
            "A JIGSAW COPY OF YOU IS COMING - HIT IT",
            "BOLTED - HOLD GUARD (C) TO SHAKE IT OFF",
            "ARM OFF - NO PUNCHES (LMB, X), NO GUARD AGAINST THEIRS",
            "LEG OFF - SLOWED, NO DASH",
            "FASTENED TO THE FLOOR - BURST (ALT) TO BREAK IT",
            "BOLT IN - R UNSCREWS IT, G FASTENS THEM",
            "REWOUND",
            "PUZZLE COMPLETE - G ASSEMBLE / H WRAP",
            "COLLAPSE - GET OUT OF THE SHADOW",
    };
}
