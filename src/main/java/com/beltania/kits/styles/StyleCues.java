package com.beltania.kits.styles;

/**
 * Cue codes sent to the client for the fighting styles, and the prompt texts
 * that the {@code P_} codes index.
 */
public final class StyleCues {

    /** Hamon breath cue. */
    public static final int HAMON_BREATH = 1100;
    /** Hamon overdrive cue. */
    public static final int HAMON_OVERDRIVE = 1101;
    /** Warburton's left-half ataxia cue. */
    public static final int WB_ATAXIA = 1102;
    /** Stage begins. A: stage number (1-3). B: breath count. C: misses allowed. */
    public static final int TRAIN_START = 1103;
    /** A beat is coming. A: 0 = breathe in, 1 = breathe out. B: ticks until it lands. C: timing window. */
    public static final int TRAIN_BEAT = 1104;
    /** A breath was judged. A: good so far. B: misses so far. C: good breaths needed. */
    public static final int TRAIN_SCORE = 1105;
    /**
     * Session over. A: 0 = failed, 1 = passed a stage, 2 = learned and taken
     * up, 3 = learned, awaiting confirmation. B: stages learned.
     */
    public static final int TRAIN_END = 1106;
    /**
     * Hold-to-learn progress. A: ticks held. B: ticks required. C: 1 while
     * confirming, 0 while gazing.
     * Zero plus a full requirement means "look away" — the same packet is the
     * reset, so the HUD never owns a timer of its own that could drift.
     */
    public static final int TRAIN_GAZE = 1107;

    /**
     * The PROMPT cue carries an index into PROMPTS, with the P_ constants below.
     */
    public static final int PROMPT = 1108;
    // Indices into PROMPTS.
    public static final int P_RHYTHM_BROKEN = 0;
    public static final int P_PERFECT = 1;
    public static final int P_GOOD = 2;
    public static final int P_SHALLOW = 3;
    public static final int P_OUT_OF_BREATH = 4;
    public static final int P_CUTTER = 5;
    public static final int P_STUCK = 6;
    public static final int P_ATAXIA = 7;
    public static final int P_BLIND_SIDE = 8;
    public static final int P_CABLED = 9;
    public static final int P_BALLS_OUT = 10;
    public static final int P_CONDUCTED = 11;
    public static final int P_SYO_HIT = 12;
    public static final int P_WB_ULT_HIT = 13;

    private StyleCues() {}

    /**
     * The order must match the P_ indices above. Adding a prompt means adding both the constant
     * and the text at that same index.
     */
    public static final String[] PROMPTS = {
        "RHYTHM BROKEN - NO RIPPLE FOR 1.5s (BREATHE WITH Z)",
        "PERFECT BREATH - +20 RIPPLE, HEALED 3",
        "GOOD BREATH - +10 RIPPLE, HEALED 1",
        "SHALLOW BREATH - +4 RIPPLE (LET GO WHEN THE RING IS GOLD)",
        "OUT OF BREATH - HELD TOO LONG",
        "BUBBLES OUT - G AGAIN: BUBBLE CUTTER",
        "STUCK TO THEM - HIT BACK NOW",
        "YOUR LEFT SIDE IS GONE - TURN, KEEP THEM ON YOUR RIGHT",
        "THEY'RE BLIND ON THE LEFT - HIT FROM THEIR LEFT (+10%)",
        "CABLED - ROOTED",
        "BOTH BALLS OUT - THEY COME BACK TO YOUR HAND",
        "RIPPLE CONDUCTED THROUGH THE WATER / METAL",
        "SUNLIGHT YELLOW OVERDRIVE!",
        "LEFT-HALF ATAXIA - 5s",
    };
}
