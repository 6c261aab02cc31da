/*
 * Gives part 7 batch C its cue ids from 740 to 748, two rain tuning values, three call codes with
 * their text and key hints, and twelve prompt kinds that index into PROMPTS.
 */
package com.beltania.kits.part7;

/** Cue ids, calls and prompt kinds for part 7 batch C. Constants only. */
public final class Part7CCues {
    private Part7CCues() {}

    public static final int MANDOM_WIND = 740;
    public static final int MANDOM_REWIND = 741;
    public static final int PROMPT = 742;
    public static final int HY_CALL = 743;
    public static final int HY_RESULT = 744;
    public static final int CTR_RAIN = 745;
    public static final int CTR_RAIN_END = 746;
    public static final int CTR_DOWNPOUR = 747;
    public static final int TB_SCENT = 748;
    /**
     * These two are tuning numbers, not cue ids, so they fall outside the 740s id block.
     */
    public static final double RAIN_R = 5.5;
    public static final int RAIN_LIFE = 200;

    /**
     * A call code indexes both CALLS and CALL_KEYS, so the two arrays keep their four entries in
     * step: CALL_HIT, which is 2, gives "HIT 'EM NOW! THEY'RE OPEN!" with the hint "LMB / X / R".
     */
    public static final int CALL_GUARD = 1;
    public static final int CALL_HIT = 2;
    public static final int CALL_BACK_OFF = 3;
    /** Index 0 = no call. */
    public static final String[] CALLS = {"", "GUARD NOW!", "HIT 'EM NOW! THEY'RE OPEN!", "BACK OFF! GET SOME ROOM!"};
    /** The input hint for each call, same indices as {@link #CALLS}. */
    public static final String[] CALL_KEYS = {"", "hold C", "LMB / X / R", "move away"};

    public static final int P_WIND_RELEASE = 0;
    public static final int P_WIND_HOLD = 1;
    public static final int P_MARK = 2;
    public static final int P_DUEL_RETRY = 3;
    public static final int P_LUCKY_BREAK = 4;
    public static final int P_PROPHECY = 5;
    public static final int P_RAIN_IN = 6;
    public static final int P_PLUGGED = 7;
    public static final int P_DOGS = 8;
    public static final int P_TRAPS = 9;
    public static final int P_RELOAD = 10;
    public static final int P_RAIN_OUT = 11;

    /**
     * Eight entries carry a %d placeholder and need one integer when formatted; for example, a
     * count of 4 turns P_DOGS into "BALLOON DOGS HUNTING: 4". The other four entries are fixed
     * text.
     */
    public static final String[] PROMPTS = {
            "RELEASE Z: TURN THE HAND BACK 6s", "KEEP HOLDING Z: WINDING THE WATCH",
            "R AGAIN: BACK TO YOUR MARK (%ds)", "MISSED - REWINDING FOR ANOTHER TRY",
            "LUCKY BREAK: LAND A HIT (%ds)", "THE PROPHECY: EVERY HIT IS LUCKY (%ds)",
            "IN YOUR RAIN: ALT WALKS THE DROPS, C MELTS INTO RAIN (%ds)",
            "WOUND PLUGGED - IT REOPENS IN %ds", "BALLOON DOGS HUNTING: %d",
            "SCREW TRAPS SET: %d", "RELOADING...", "YOUR RAIN IS %d BLOCKS AWAY - GET BACK IN IT"};
}
