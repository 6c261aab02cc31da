package com.beltania.kits.part9;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/**
 * Part 9: November Rain, Smooth Operator, The Hustle, The Mattekudasai,
 * Big Mouth, Cat's Size, Bag's Groove, Glory Days, Lyin' Eyes, Two Hundred
 * Balloons, West End Girl, Point Blank Seal.
 */
public final class Part9 {
    /**
     * Only static members; no instances.
     */
    private Part9() {}

    /**
     * Hands each Part 9 kit to the supplied sink in a fixed order. Any consumer that depends on
     * registration order sees exactly this sequence.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new NovemberRain());
        add.accept(new SmoothOperators());
        add.accept(new TheHustle());
        add.accept(new TheMattekudasai());
        add.accept(new BigMouthStrikesAgain());
        add.accept(new CatSize());
        add.accept(new BagsGroove());
        add.accept(new GloryDays());
        add.accept(new LyinEyes());
        add.accept(new TwoHundredBalloons());
        add.accept(new WestEndGirl());
        add.accept(new PointBlankSeal());
    }
}
