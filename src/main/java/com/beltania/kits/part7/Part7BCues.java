/*
 * Gives part 7 batch B its cue ids, a contiguous run from 720 to 731, and eighteen prompt kinds
 * numbered 0 to 17 with their display text. The cue ids and the P_* kinds are separate number
 * spaces: a kind is an index into PROMPTS, while PROMPT is itself a cue id.
 */
package com.beltania.kits.part7;

/** Cue ids and prompt kinds for part 7 batch B. Constants only. */
public final class Part7BCues {
    private Part7BCues() {}

    /**
     * This block sits between batch A's 700s and batch C's 740s, so a new id kept inside 720 to
     * 739 does not collide with the other part 7 cue ids shown.
     */
    public static final int BB_RIPPLE = 720;
    public static final int BB_BEAT = 721;
    public static final int BB_GOLDEN = 722;
    public static final int BB_AGED = 723;
    public static final int SM_TURNED = 724;
    public static final int SM_TURNED_SEEN = 725;
    public static final int SM_VISION = 726;
    public static final int CS_SMOTHER = 727;
    public static final int OLM_SPLIT = 728;
    public static final int PROMPT = 729;
    public static final int RAPTOR_KIND = 730;
    public static final int FOSSIL_KIND = 731;

    /**
     * Each kind must match the position of its text in PROMPTS. For example, P_AGED is 12, the
     * thirteenth entry, "AGED - SLOWER, STAMINA SAPPED", so a new kind needs its string appended
     * at the same index.
     */
    public static final int P_GOLDEN = 0;
    public static final int P_ROPED = 1;
    public static final int P_CREAMED = 2;
    public static final int P_FOSSIL = 3;
    public static final int P_PACK = 4;
    public static final int P_DINO = 5;
    public static final int P_TURNED = 6;
    public static final int P_SMOTHERED = 7;
    public static final int P_INFECTED = 8;
    public static final int P_BALL_OUT = 9;
    public static final int P_SPLIT_ARMS = 10;
    public static final int P_HAND_OUT = 11;
    public static final int P_AGED = 12;
    public static final int P_NO_RHYTHM = 13;
    public static final int P_BB_HIT = 14;
    public static final int P_WEAK_HIT = 15;
    public static final int P_BB_BLOCKED = 16;
    public static final int P_BB_MISS = 17;

    /** Prompt text, indexed by the P_* kinds. */
    public static final String[] PROMPTS = {
            "GOLDEN SPIN", "ROPED - Z SLIDE KICK / R GUN SLIDE / G SPLIT",
            "CREAMED - Z AGAIN TO HARDEN IT", "FOSSIL SET - IT WAKES WHEN SOMEONE MOVES NEAR",
            "RAPTORS HUNT WHAT MOVES", "FULL DINOSAUR - EVERY CLAW INFECTS TWICE",
            "YOU'RE A DINOSAUR - STAND MOVES SEALED",
            "SMOTHERED - HOLD GUARD (C) TO TEAR IT OFF", "INFECTED - HIT THEM HARD TO PURGE IT",
            "BALL OUT - IT SPINS BACK TO YOUR HAND", "ARMS SPLIT OFF - NO PUNCHES",
            "HAND SLIDING DOWN THE ROPE", "AGED - SLOWER, STAMINA SAPPED",
            "RHYTHM BROKEN - 30 SPIN BACK", "BALL BREAKER HIT - THEY'RE AGED 5s",
            "WEAK BREAKER HIT - AGED 2s (GALLOP FOR THE REAL ONE)", "BLOCKED - NO AGING",
            "BALL BREAKER MISSED"};
}
