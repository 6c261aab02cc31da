package com.beltania.kits.part7;

/** Cue ids for part 7 batch F. Constants only. */
public final class Part7FCues {
    private Part7FCues() {}

    /**
     * Batch F cue ids run 800 to 805.
     */
    public static final int SM_TRIAL = 800;
    public static final int SM_TRIAL_END = 801;
    public static final int SM_SUNSET = 802;
    public static final int TTR_CART_WARN = 803;
    public static final int TTR_PROTECTED = 804;
    public static final int TWP_DOUSED = 805;
}
