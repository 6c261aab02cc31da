/*
 * Cue kind constants for batch C at 880 to 887 and 895, with eight prompt texts and the indices
 * that select them.
 */
package com.beltania.kits.part8;

/**
 * Part 8 batch C client-cue ids, prompt indices and prompt texts.
 */
public final class Part8CCues {
    private Part8CCues() {}

    public static final int PROMPT = 880;
    public static final int PMK_CONFUSED = 881;

    public static final int CKB_RULE = 882;
    public static final int CKB_STOLEN = 883;
    public static final int CKB_CHECKMATE = 884;
    public static final int SK_HOT = 885;
    public static final int SK_BOIL = 886;
    public static final int WH_SPIKE = 887;

    /**
     * 895 stands apart from the 880 to 887 run, yet every batch C id stays clear of batch B's 860
     * to 872 and batch D's 900 block.
     */
    public static final int PMK_DOUBLE_KIND = 895;

    /** Indices into {@link #PROMPTS}. */
    public static final int P_RULE_BROKEN = 0, P_MEMORY_BACK = 1, P_RULE_KEPT = 2, P_STOLE = 3,
                            P_PIECE_BACK = 4, P_DOUBLE_TOOK = 5, P_FOOLED = 6, P_SWAPPED = 7;

    /**
     * Order follows the P_ constants, so P_RULE_BROKEN at 0 reads the first line and P_SWAPPED at
     * 7 reads the eighth and last.
     */
    public static final String[] PROMPTS = {
            "RULE BROKEN - MEMORY STOLEN",
            "MEMORY BACK",
            "THEY KEPT THE RULE",
            "MEMORY STOLEN - IT'S A PIECE BY YOUR SIDE",
            "THEY STEPPED ON YOUR SHADOW - PIECE GIVEN BACK",
            "A PAPER DOUBLE TOOK THE HIT",
            "THAT WAS PAPER - PAPER CUT",
            "SWAPPED WITH YOUR DOUBLE",
    };
}
