/*
 * Gives part 7 batch D eight cue ids from 760 to 767 and eight prompt kinds numbered 0 to 7;
 * unlike batches B and C, it has no prompt text array beside the kinds.
 */
package com.beltania.kits.part7;

/** Cue ids and prompt kinds for part 7 batch D. Constants only. */
public final class Part7DCues {
    private Part7DCues() {}

    public static final int PROMPT = 760;
    public static final int TCB_KNEEL = 761;
    public static final int TCB_GROUNDED = 762;
    public static final int CW_MEMBRANE = 763;
    public static final int CW_PACT = 764;
    public static final int WIRED_BOWL = 765;
    public static final int TY_SLIDE = 766;
    public static final int TY_INSIDE = 767;

    /**
     * The kinds start again at zero, apart from the cue ids.
     */
    public static final int P_KNEEL = 0;
    public static final int P_HOOKED = 1;
    public static final int P_BAIT = 2;
    public static final int P_GUILT = 3;
    public static final int P_PACT = 4;
    public static final int P_INSIDE = 5;
    public static final int P_BROTHERS = 6;
    public static final int P_GRAND = 7;
}
