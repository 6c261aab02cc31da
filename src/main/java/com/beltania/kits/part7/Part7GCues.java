/*
 * Gives batch G eight cue ids from 820 to 827 and eight prompt kinds from 0 to 7.
 */
package com.beltania.kits.part7;

/** Cue ids and prompt kinds for part 7 batch G (Love Train, D4C). Constants only. */
public final class Part7GCues {
    private Part7GCues() {}

    public static final int LT_CHARGE = 820;
    public static final int LT_START = 821;
    public static final int LT_END = 822;
    public static final int LT_GAP = 823;
    public static final int D4C_WORLD = 824;
    public static final int D4C_DOUBLE = 825;
    public static final int D4C_PROMPT = 826;
    /**
     * This id comes after the D4C ids, so Love Train's cues are not one contiguous run; look them
     * up by name, not by range.
     */
    public static final int LT_MISFORTUNE = 827;

    public static final int P_FLAG = 0;
    public static final int P_DOUBLE = 1;
    public static final int P_PINNED = 2;
    public static final int P_LOVE_TRAIN = 3;
    public static final int P_CORPSE = 4;
    public static final int P_PARTS_SPENT = 5;
    public static final int P_ENTERING = 6;
    public static final int P_AMBUSH = 7;
}
