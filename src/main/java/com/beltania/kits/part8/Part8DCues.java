/*
 * Ten consecutive cue kind ids, 900 to 909, for batch D effects. Unlike batches B and C, this
 * batch carries no prompt texts.
 */
package com.beltania.kits.part8;

/**
 * Part 8 batch D client-cue ids.
 */
public final class Part8DCues {
    private Part8DCues() {}

    /**
     * Grouped by prefix, each prefix's ids run in an unbroken block.
     */
    public static final int A3L_ARROWED = 900;
    public static final int A3L_CONVERGE = 901;
    public static final int ST_CARDED = 902;
    public static final int ST_INSIDE = 903;
    public static final int FFF_MARKS = 904;
    public static final int FFF_PUPPET = 905;
    public static final int BTW_TOUCHED = 906;
    public static final int BTW_FROST = 907;
    public static final int BTW_RIDER = 908;
    public static final int BTW_BLIZZARD = 909;
}
