/*
 * Fixed integer constants naming batch A client cue kinds, numbered 840 to 846, plus two separate
 * zero-based index sets: one for prompts and one for warnings.
 */
package com.beltania.kits.part8;

/**
 * Part 8 batch A client-cue ids and indices.
 */
public final class Part8ACues {
    private Part8ACues() {}

    /**
     * PROMPT and WARN each pair with their own index list, so prompt index 0 and warning index 0
     * are distinct entries that share the friction name.
     */
    public static final int PROMPT = 840;
    public static final int WARN = 841;

    public static final int GB_CHARGE = 842;
    public static final int GB_START = 843;
    public static final int GB_END = 844;

    public static final int PP_MAP = 845;

    public static final int SW_SIGHT = 846;

    /** Prompt indices. */
    public static final int P_FRICTION = 0, P_SIGHT = 1, P_WATER = 2, P_SOUND = 3, P_STARS = 4,
                            P_GO_BEYOND = 5, P_STARS_SPENT = 6, P_PINNED = 7, P_MAP = 8,
                            P_COURSE = 9, P_SWELL = 10, P_TANKS = 11, P_BUBBLE = 12;
    /** Warning indices. */
    public static final int W_FRICTION = 0, W_SIGHT = 1, W_GO_BEYOND = 2, W_PINNED = 3,
                            W_COURSE = 4, W_SWELL = 5, W_WATER = 6, W_TANK = 7;
}
