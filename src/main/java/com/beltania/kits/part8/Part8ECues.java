package com.beltania.kits.part8;

/**
 * Part 8 batch E client-cue ids and prompt indices.
 */
public final class Part8ECues {
    private Part8ECues() {}

    /**
     * Batch E uses ids 920 to 924.
     */
    public static final int PROMPT = 920;
    public static final int PROMPT_CLEAR = 921;
    public static final int MELT = 922;
    public static final int GAS = 923;
    public static final int DUST = 924;

    /** Prompt indices; PROMPT_COUNT is how many there are. */
    public static final int P_ATTRACT = 0, P_AVALANCHE = 1, P_VORTEX = 2, P_BREATH = 3,
                            P_GASP = 4, P_STORM = 5, P_GAS = 6, P_DOUSED = 7, P_GRIP = 8,
                            P_SOFT = 9, P_MELTED = 10, P_PRINTS = 11, P_U_MARKED = 12,
                            P_U_ROCK = 13, P_U_VORTEX = 14, P_U_BALL = 15, P_U_DOUSED = 16,
                            P_U_IN_GAS = 17, P_U_SOFT = 18, P_WIRED = 19, PROMPT_COUNT = 20;
}
