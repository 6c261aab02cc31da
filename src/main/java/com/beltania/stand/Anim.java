package com.beltania.stand;

/** Slot-neutral anim IDs. */
public final class Anim {
    /**
     * Values are plain ints that serve as array-free tags, so every constant must stay unique; the
     * list runs 0 to 25 with no gaps.
     */
    public static final int IDLE = 0, JAB_LEFT = 1, JAB_RIGHT = 2, HEAVY_WINDUP = 3, HEAVY = 4,
            BARRAGE = 5, GUARD = 6, CAST = 7, THROW = 8, REACH = 9, TIME_STOP = 10, POINT = 11,
            KICK = 12, STAB = 13, SLASH = 14, SPIN = 15, INHALE = 16, CATCH = 17, COUNTER = 18,
            CHARGE = 19, DASH = 20, DOME = 21, SHED = 22, FLURRY = 23, LAUNCH = 24, THUMBS = 25;

    /** False for anims that keep their own facing (idle, guard, inhale, dome, shed, time stop). */
    public static boolean forward(int anim) {
        // Any anim added later faces forward unless it is listed here too.
        return anim != IDLE && anim != GUARD && anim != INHALE && anim != DOME && anim != SHED
                && anim != TIME_STOP;
    }

    private Anim() {}
}
