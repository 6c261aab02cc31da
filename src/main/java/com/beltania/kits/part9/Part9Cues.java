/*
 * Gathers int ids and on-screen prompt text as static constants. The ids fall in two runs, 980 to
 * 986 and 990 to 992, and the last three are named as kinds. The P_ constants, 0 to 38, each
 * select one of the 39 strings in PROMPTS, so a slot value and the text at that array position
 * must stay in step.
 */
package com.beltania.kits.part9;

public final class Part9Cues {
    private Part9Cues() {}

    /**
     * PROMPT and the six ids after it are consecutive from 980, while the _KIND ids start at 990,
     * which leaves 987 to 989 unassigned here.
     */
    public static final int PROMPT = 980;
    public static final int NR_RAIN = 981;
    public static final int BG_INFECT = 982;
    public static final int BB_INFLATE = 983;
    public static final int PBS_VOICE = 984;
    public static final int LE_READ = 985;
    public static final int SO_SLID = 986;
    /**
     * Ids and P_ slots are separate number spaces: ids are large values such as 984, and slots are
     * array positions counted from 0.
     */
    public static final int PBS_DEAD_KIND = 990;
    public static final int WEG_GAP_KIND = 991;
    public static final int BG_TRAP_KIND = 992;

    /**
     * Slots are numbered in the order they were added rather than grouped by prefix, so P_BB_POP
     * is 29 while P_BB_FLOAT is 22, and P_NR_USER comes last at 38.
     */
    public static final int P_NR_SOAKED = 0;
    public static final int P_NR_HEAVY = 1;
    public static final int P_NR_STORM = 2;
    public static final int P_SO_ON = 3;
    /**
     * P_SO_ON and P_SO_USER share a prefix, but the _USER entry's text speaks of THEM and names a
     * key to press, while P_SO_ON's text speaks of YOU.
     */
    public static final int P_SO_USER = 4;
    public static final int P_HU_GRIPPED = 5;
    public static final int P_HU_CONVULSE = 6;
    public static final int P_MK_GUN = 7;
    public static final int P_MK_ROPE = 8;
    public static final int P_MK_MRI = 9;
    public static final int P_MK_WAIT = 10;
    public static final int P_MK_ROPED = 11;
    public static final int P_BM_HIDDEN = 12;
    public static final int P_BM_PINNED = 13;
    public static final int P_CS_TIED = 14;
    public static final int P_CS_NETTED = 15;
    public static final int P_BG_LUNG = 16;
    public static final int P_BG_HEAD = 17;
    public static final int P_GD_HANGING = 18;
    public static final int P_GD_DIG = 19;
    public static final int P_LE_READ = 20;
    public static final int P_LE_USER = 21;
    public static final int P_BB_FLOAT = 22;
    public static final int P_BB_HANDS = 23;
    public static final int P_WEG_GRABBED = 24;
    public static final int P_WEG_USER = 25;
    public static final int P_PBS_VOICE = 26;
    public static final int P_PBS_SEALED = 27;
    public static final int P_PBS_CROWD = 28;
    /**
     * Because PROMPTS is indexed by these values, placing a new prompt anywhere but the end would
     * shift every later slot, so a new one would take 39.
     */
    public static final int P_BB_POP = 29;
    public static final int P_CS_USER = 30;
    public static final int P_PBS_USER = 31;
    public static final int P_HU_USER = 32;
    public static final int P_BG_USER = 33;
    public static final int P_GD_SWARM = 34;
    public static final int P_WEG_HANDS = 35;
    public static final int P_SO_SLID = 36;
    public static final int P_LE_PANIC = 37;
    public static final int P_NR_USER = 38;

    /**
     * None of these strings holds a format placeholder; counts and values such as 3 strikes, +3.5
     * and +1.5 are written into the text, and index 10 holds escaped quotation marks.
     */
    public static final String[] PROMPTS = {
            "SOAKED - GET OUT OF THE RAIN",
            "HEAVY RAIN - LEAVE THE RAIN NOW",
            "A STORM OVER YOU - GET OUT OF THE RING",
            "TINY ROBOTS ON YOU - HOLD GUARD (C) TO SHAKE THEM",
            "OPERATORS ON THEM - R SLIDES THEM, X SLIDES THEIR FACE",
            "GRIPPED BY MUSCLE - BURST (ALT) TO TEAR FREE",
            "MUSCLES CONVULSING - SLOWED, NO PUNCHES",
            "ASKED FOR: A GUN - R TO FIRE",
            "ASKED FOR: A WIRE ROPE - R TO LASSO",
            "ASKED FOR: A SCANNER - R TO SCAN THEM",
            "\"MATTE KUDASAI!\" - HELD IN PLACE",
            "ROPED - STRIKE THE ROPE 3 TIMES OR WAIT IT OUT",
            "CAMOUFLAGED - YOUR FIRST HIT AMBUSHES (+3.5)",
            "PINNED BY GRIT - BURST (ALT)",
            "WIRE ON YOUR LEG - HOLD GUARD (C) TO WORK IT FREE",
            "NETTED - BURST (ALT)",
            "IN YOUR LUNG - SHORT OF BREATH, WEAKER BLOWS - HOLD GUARD (C) TO COUGH IT UP",
            "IT REACHED YOUR HEAD - HOLD GUARD (C), OR HIT ITS USER HARD",
            "BULLETS HANGING - R SENDS THEM ALL",
            "A BULLET IS DIGGING IN",
            "READ - YOUR WIND-UPS SHOW TO THEM",
            "READING THEM - HIT THEIR WIND-UPS (+1.5)",
            "INFLATED - YOUR BLOWS GO SOFT, YOU FLOAT",
            "HANDS POPPED - NO PUNCHES",
            "HANDS FROM THE GAP - BURST (ALT)",
            "IN THE GAP - IT GRABS WHOEVER COMES CLOSE (R: ALL AT ONCE)",
            "A VOICE BEHIND YOU - DON'T LOOK BACK",
            "SEALED - IT READS YOU (BURST TEARS IT OFF, IT BITES)",
            "THE DEAD SURROUND YOU - LOOK DOWN",
            "INFLATED - X POPS THEM",
            "WIRE ON THEM - G REELS THEM IN",
            "SEALED - R CALLS FROM BEHIND THEM",
            "GRIPPED - R VIBRATES THEM",
            "INSIDE THEM - G MAKES IT WORSE",
            "BULLETS ALL ROUND YOU - STEP OUT OF THEIR LINES",
            "HANDS IN THE SEAMS ROUND YOU - MOVE",
            "YOUR FACE WAS SLID - YOUR AIM IS OFF",
            "PANICKING - THEIR HITS LAND HARDER",
            "THEY'RE SOAKED - R MAKES THE RAIN HEAVY"
    };
}
