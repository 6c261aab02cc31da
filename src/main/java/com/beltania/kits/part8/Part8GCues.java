/*
 * Declares constants only: ids 960 to 963, and seventeen slot numbers, P_STEPS through P_TOLL,
 * each naming one position in PROMPTS.
 */
package com.beltania.kits.part8;

public final class Part8GCues {
    /**
     * The private constructor keeps this holder from being instantiated, so every member is
     * reached statically.
     */
    private Part8GCues() {}

    /**
     * These ids sit in 960 to 963, apart from the 940 to 947 block used by the Part8FCues
     * constants.
     */
    public static final int PROMPT = 960;
    public static final int LF_WHISK = 961;
    public static final int MG_BILLS = 962;
    public static final int LLD_HAIR = 963;

    /**
     * Slot values run from 0 to 16 without gaps and must match the array order, so a new prompt
     * belongs at index 17 to leave the existing slots unchanged.
     */
    public static final int P_STEPS = 0;
    public static final int P_FUSE_SET = 1;
    public static final int P_FUSE_ON_YOU = 2;
    public static final int P_FUSE_LIT = 3;
    public static final int P_READING = 4;
    public static final int P_NEST = 5;
    public static final int P_PATH = 6;
    public static final int P_LEAVES_UNDER = 7;
    public static final int P_PAID = 8;
    public static final int P_CURSED = 9;
    public static final int P_HOLD_CURSE = 10;
    public static final int P_AVALANCHE = 11;
    public static final int P_MONEY_RAIN = 12;
    public static final int P_BURIED = 13;
    public static final int P_READ_BY = 14;
    public static final int P_FUSE_LIT_USER = 15;
    public static final int P_TOLL = 16;

    /**
     * Unlike Part8FCues, no entry here has a format placeholder and there is no colour array;
     * numbers such as 14 blocks and 0.7 s are fixed in the text.
     */
    public static final String[] PROMPTS = {
            "HAIR GROWING FROM YOUR FOOTPRINTS - KEEP MOVING, DON'T DOUBLE BACK",
            "FUSE SET - R AGAIN TO LIGHT IT",
            "HAIR FUSE ON YOU - HIT THE STRAND OR GET 14 BLOCKS AWAY",
            "FUSE LIT - CUT THE STRAND NOW",
            "READING THEIR TOUCHES - EVERY MOVE THEY START GROWS HAIR FROM THEIR HAND",
            "HAIR NEST - GET OUT OF THE RING",
            "LEAF PATH - STEP ON AN END TO RIDE IT",
            "LEAVES UNDER YOU - STEP OFF THEM NOW",
            "YOU PAID UP - METER TAKEN",
            "CURSED MONEY - HIT WHOEVER GAVE IT TO YOU (NOT THROUGH THEIR GUARD) TO HAND IT BACK",
            "YOU HOLD THE CURSE - Z TO PASS IT ON",
            "AVALANCHE COMING - HIT THEM NOW TO HAND IT BACK",
            "MONEY RAIN - GET OUT OF THE CIRCLE",
            "BURIED IN MONEY - ALT TO BURST OUT",
            "YOUR MOVES ARE BEING READ - EVERY MOVE YOU START GROWS HAIR",
            "FUSE BURNING - IT REACHES THEM IN 0.7 S",
            "THEY RODE YOUR LEAVES - G TO MAKE THEM PAY"
    };
}
