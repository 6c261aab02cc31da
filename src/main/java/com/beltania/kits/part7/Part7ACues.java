package com.beltania.kits.part7;

/** Cue ids for Tusk Act 4. Constants only. */
public final class Part7ACues {
    private Part7ACues() {}

    /**
     * Tusk Act 4 cue ids take 700 to 708; keep them distinct from the other batches' ranges.
     */
    public static final int TUSK_ACT4_START = 700;
    public static final int TUSK_ACT4_END = 701;
    public static final int TUSK_ROTATION = 702;
    public static final int TUSK_ACT_UP = 703;
}
