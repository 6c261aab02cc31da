/*
 * Defines a stand kit whose moves turn foes inside out and back for burst damage, push them away,
 * reflect or slow their shots, and build a Heaven meter and a count of spoken words toward a
 * ten-second accelerated mode. Each runtime holds one State object with the timers, maps and
 * viewer lists. The kit's tick runs five upkeep passes over that State each tick, and the hooks
 * turn landed, incoming and taken damage into meter, counters and window cuts. While Heaven is on,
 * each key goes through heavenPress, which starts the substitute from MIH under a separate
 * cooldown array that drains 1.5 per tick. Hits built with Hit.of that push pass through safe, and
 * teleports pass through placeSafely, so they are trimmed against drops and hazards; endField and
 * endHeaven undo all shared state.
 */
package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.npc.Sides;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_5134;
import net.minecraft.class_5819;

import org.joml.Vector3f;

/**
 * C-MOON / Made in Heaven. The Inside Out touch turns a foe inside out; a second touch turns
 * them back for burst damage and a word. Gravity Inversion pushes everyone nearby away from
 * you, Fall Away is a ground-safe clearing cone, and Reversed Blow halves a blow and turns its
 * thrower inside out.
 *
 * Words are spoken by turn-backs, clean Gravity Reversals and Reversed Blows; Made in Heaven
 * costs 88 minus 3 per word (minimum 58) and resets the words. While Heaven is on, every key
 * runs its accelerated substitute from {@link #MIH}, with its own faster-running cooldowns.
 */
public class CMoon extends StandKit {

    public CMoon() {
        super("c_moon", "C-MOON");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x6FCF7F, 0xE6F0DC, 0x1F5A4A, 0xC8FF8A};
        formModel = "made_in_heaven";
        formPalette = new int[]{0xF2F2EE, 0x2A2A32, 0x8FD0FF, 0xFFFFFF};
        resourceName = "Heaven";
        resourceColor = 0xFFB8F0C0;
        extraName = "Words";
        // The numbers in this text follow the code: 4 per unblocked hit in onDealtHit, 8 in
        // turnBack, 6 in the Reversed Blow counter, FIELD_COST, FALL_COST and ascCostFor.
        resourceHow = "+4 per C-MOON blow that lands, +8 when an inside-out wound is turned back, +6 per Reversed Blow. Gravity Inversion 25, Fall Away 15. Made in Heaven costs 88 minus 3 per word spoken (58 from 10 words on); the HUD always shows the price right now. Words come from turn-backs, clean Gravity Reversals and Reversed Blows, and reset when you ascend - the next Made in Heaven starts back at 88.";
        role = "Gravity brawler / transformation";
        canonStats = "-BB???";
        user = "Enrico Pucci";
        part = 6;
        plan = "Fight close with gravity turned around you: turn them inside out, turn them back for burst, push them away safely, and with the fourteen words spoken ascend into Made in Heaven for ten accelerated seconds that end in one big finale.";

        set(Slot.JAB, new ChainJab("Inverted Touch", 3, 5,
                Strike.of(1.3f).reach(3.2).stun(6).push(0.3).sound(class_3417.field_14840, 1.25f),
                Strike.of(1.4f).reach(3.2).stun(6).push(0.3).sound(class_3417.field_14840, 1.15f),
                Strike.of(1.8f).reach(3.2).stun(12).push(1.0).sound(class_3417.field_14999, 1.0f)) {
            // In Heaven the jab key goes through heavenPress, which starts Accelerated Strikes
            // instead; outside Heaven heavenPress returns false and leaves the press alone.
            @Override public boolean followUp(StandRuntime r) { return heavenPress(r, Slot.JAB); }
            // Bit 0 of the HUD flags, set by hudFlags while Heaven is on, swaps the shown name for
            // the Heaven substitute's name.
            @Override public String label(int f) { return heavenFlag(f) ? MIH[Slot.JAB.ordinal()].name : name; }
        }.info("3 touches, 1.3 / 1.4 / 1.8 dmg, 3.2 reach; each touch ripples the skin where it lands"));
        set(Slot.HEAVY, new GravityReversal());
        set(Slot.SIGNATURE, new InsideOut());
        set(Slot.SPECIAL_1, new GravityInversion());
        set(Slot.SPECIAL_2, new FallAway());
        set(Slot.DEFENSIVE, new ReversedBlow());
        set(Slot.MOBILITY, new FallUpward());
        set(Slot.ULTIMATE, new Ascension());
    }

    // --- Made in Heaven substitutions (null = the key stays dark while Heaven is on) ---
    static final Move[] MIH = new Move[Slot.VALUES.length];

    static {
        // Indexed by Slot ordinal so heavenPress and the labels can find a slot's substitute in
        // one lookup; a slot left null here makes heavenPress swallow the press with no effect.
        MIH[Slot.JAB.ordinal()] = new AcceleratedStrikes();
        MIH[Slot.HEAVY.ordinal()] = new AfterimageRush();
        MIH[Slot.SIGNATURE.ordinal()] = new KnifeVolley();
        MIH[Slot.SPECIAL_1.ordinal()] = new Overtake();
        MIH[Slot.SPECIAL_2.ordinal()] = new LeftBehind();
        MIH[Slot.DEFENSIVE.ordinal()] = new TooFast();
        MIH[Slot.MOBILITY.ordinal()] = new AcceleratedDash();
        MIH[Slot.ULTIMATE.ordinal()] = new Finale();
    }

    // --- palette ---
    static final class_2390 GREEN = new class_2390(new Vector3f(0.50f, 0.92f, 0.55f), 1.0f);
    /**
     * Dust particle settings, each an RGB colour with channels from 0 to 1 and a particle size.
     */
    static final class_2390 GREEN_SMALL = new class_2390(new Vector3f(0.70f, 1.0f, 0.62f), 0.6f);
    static final class_2390 INVERT = new class_2390(new Vector3f(0.20f, 0.45f, 0.30f), 1.1f);
    static final class_2390 HEAVEN = new class_2390(new Vector3f(0.86f, 0.95f, 1.0f), 1.2f);
    static final class_2390 HEAVEN_SMALL = new class_2390(new Vector3f(0.95f, 0.98f, 1.0f), 0.6f);
    static final class_2390 FLESH = new class_2390(new Vector3f(0.80f, 0.07f, 0.12f), 1.2f);
    static final class_2390 FLESH_DARK = new class_2390(new Vector3f(0.42f, 0.02f, 0.06f), 1.0f);
    /**
     * A block particle built from a single block state, sprayed by fleshTurn and invertTick.
     */
    static final class_2388 GORE = new class_2388(
            class_2398.field_11217, class_2246.field_10541.method_9564());

    /**
     * Ids for the two speed modifiers; slow and unslow add, replace or remove a modifier by id, so
     * the inside-out and left-behind slows can be lifted separately.
     */
    static final class_2960 INVERT_SLOW = BeltaNia.id("c_moon_inverted");
    static final class_2960 LEFT_SLOW = BeltaNia.id("c_moon_left_behind");

    /**
     * Label keys: each effect shows and clears its own label under its own key, so refreshing one
     * label does not wipe another on the same entity.
     */
    static final String K_INV = "cm_inv";
    static final String K_FIELD = "cm_field";
    static final String K_FALL = "cm_fall";
    static final String K_RES = "cm_res";
    static final String K_WORD = "cm_word";
    static final String K_ASC = "cm_asc";
    static final String K_MIH = "cm_mih";
    static final String K_LEFT = "cm_left";
    static final String K_FIN = "cm_fin";

    /**
     * Fourteen entries, spoken in order by speak; State.words is the index of the next one, so
     * WORDS.length is both the cap and the full count shown on the HUD.
     */
    static final String[] WORDS = {
            "Spiral staircase", "Rhinoceros beetle", "Desolation street", "Fig tart",
            "Rhinoceros beetle", "Via Dolorosa", "Rhinoceros beetle", "Singularity point",
            "Giotto", "Angel", "Hydrangea", "Rhinoceros beetle", "Singularity point",
            "Secret emperor",
    };

    /**
     * Tick counts read at 20 ticks per second, as secs does: 80 ticks is the 4 s inside-out spell
     * and 70 the 3.5 s field.
     */
    static final int INV_TICKS = 80;
    static final int FIELD_TICKS = 70;
    static final int FIELD_COST = 25;
    static final int FALL_COST = 15;
    static final int COUNTER_WINDOW = 10;
    /**
     * Radius of the field's foe sphere, its shot scan and its outer ring, and also of Fall Away's
     * shot scan.
     */
    static final double FIELD_R = 6.0;
    static final int REVERSAL_WINDUP = 7;
    static final double REVERSAL_PUSH = 1.2;
    static final double REVERSAL_LIFT = 0.6;
    static final double FALL_AWAY_PUSH = 2.0;
    /** Upward nudge given to grounded foes inside the gravity field. */
    static final double FIELD_LIFT = 0.28;
    /**
     * Matches the ChainJab reach, so the playbook's jab ranges and Accelerated Strikes reach as
     * far as the base jab.
     */
    static final double JAB_REACH = 3.2;
    /**
     * Parameters for touchTarget: a 3.6-block ray of radius 0.9, then a fallback cone with a
     * 30-degree half-angle, whose cosine is about 0.866.
     */
    static final double TOUCH_REACH = 3.6;
    static final double TOUCH_RADIUS = 0.9;
    static final double TOUCH_CONE = 30;
    /**
     * Burst damage of the delayed hit in turnBack.
     */
    static final float BACK_DMG = 4.2f;
    static final float INV_DOT = 0.5f;
    static final float INV_SOFTER = 0.2f;
    /**
     * Passed to windup as it is, not through ticks, so the Ascension wind-up always lasts 30
     * ticks.
     */
    static final int ASC_WINDUP = 30;
    /** Made in Heaven costs 88 minus 3 per spoken word, floor 58. */
    static final int ASC_BASE = 88;
    static final int ASC_PER_WORD = 3;
    static final int ASC_MIN = 58;

    /** The shown and charged Heaven cost for a word count. */
    public static float ascCostFor(int words) {
        // Negative counts are treated as zero. For example, 0 words gives 88, 5 words gives 73, 10
        // words gives 58, and 14 words would give 46 but the floor raises it to 58.
        return Math.max(ASC_MIN, ASC_BASE - ASC_PER_WORD * Math.max(0, words));
    }

    /**
     * Reads the live word count, so the price falls as words are spoken and returns to 88 once
     * startHeaven zeroes the words.
     */
    static float ascCost(StandRuntime r) {
        State st = (State) r.st();
        return ascCostFor(st.words);
    }

    /** Denial line naming the current price. */
    static String ascDeny(StandRuntime r) {
        State st = (State) r.st();
        // With 5 words this reads "Made in Heaven needs 73 Heaven now (5/14 words; 88 - 3 per
        // word)".
        return "Made in Heaven needs " + (int) ascCost(r) + " Heaven now ("
                + st.words + "/" + WORDS.length + " words; 88 - 3 per word)";
    }

    static final int ASC_FAIL_CD = 200;
    /**
     * 200 ticks is the ten-second Heaven window that startHeaven sets.
     */
    static final int MIH_TICKS = 200;
    /**
     * 1200 ticks (60 s) is the minimum Ultimate cooldown that endHeaven applies after a real
     * Heaven window.
     */
    static final int LOCKOUT = 1200;
    /**
     * 20 ticks are cut from the window by each blow of 3 or more damage in onDamaged.
     */
    static final int OUT_OF_STEP = 20;
    /**
     * Finale's telegraph length; the Heaven playbook also fires the Finale when fewer than 16 + 34
     * = 50 ticks remain.
     */
    static final int FINALE_TELEGRAPH = 16;
    static final int DODGE_WINDOW = 10;
    /**
     * 50 ticks (2.5 s) of Left Behind slow, tracked per foe in State.leftBehind.
     */
    static final int LEFT_TICKS = 50;

    /**
     * Returned by speedMult while Heaven is on.
     */
    static final float MIH_SPEED = 1.45f;
    /** Windup and recovery multiplier while Heaven is on (StandKit.timeMult). */
    static final float MIH_TIME = 0.6f;
    static final float MIH_TAKEN = 1.15f;
    /**
     * The amount heavenTick subtracts from every Heaven cooldown each tick, and the divisor
     * showCooldown uses to turn Heaven ticks into real ticks.
     */
    static final float MIH_CD_RATE = 1.5f;
    static final float FINALE_DMG = 8.0f;
    /**
     * Cue radius in blocks; compared as a squared distance (4096) against method_5858.
     */
    static final double VIEW = 64.0;

    /**
     * Created once per runtime by newState; every method here casts the runtime's state to it, and
     * endField, endHeaven and onRemove reset its parts.
     */
    static final class State {
        /**
         * Index of the next word in WORDS and the word count on the HUD; reset to 0 by
         * startHeaven.
         */
        int words;
        /**
         * Inside-out foes mapped to the tick their spell ends; isInverted treats an entry as live
         * only while that tick is still ahead.
         */
        final Map<class_1309, Integer> inverted = new HashMap<>();
        /**
         * Tick of each inverted foe's last bleed pulse, kept in step with inverted by invert,
         * turnBack and invertTick.
         */
        final Map<class_1309, Integer> invPulse = new HashMap<>();
        /**
         * Game tick at which the field ends; 0 means no field, which fieldTick, ambientTick and
         * frozenTick all test for.
         */
        int fieldUntil;
        /**
         * Ids of projectiles already reflected by the current field, so each is reflected only
         * once; cleared when a field starts or ends.
         */
        final Set<Integer> turned = new HashSet<>();
        /**
         * Foes found inside the field on the last field tick, used to spot newcomers and to clear
         * labels from those who left.
         */
        final Set<class_1309> falling = new HashSet<>();
        /**
         * End tick of the Reversed Blow counter window; onIncoming zeroes it after the first blow,
         * so only one blow is countered.
         */
        int counterUntil;
        /**
         * Players sent the wind-up cue; each later receives a closing cue from startHeaven,
         * Ascension.end or onRemove.
         */
        final List<class_3222> chargeViewers = new ArrayList<>();
        /**
         * Players sent the Heaven cue, closed by endHeaven.
         */
        final List<class_3222> viewers = new ArrayList<>();
        /**
         * Tick Heaven began; heavenTick measures its spin and pitch ramps from here.
         */
        int mihStart;
        /**
         * End tick of Heaven; heavenOn compares it with the current tick, and 0 marks that no
         * window is open.
         */
        int mihUntil;
        /**
         * Remaining Heaven cooldown per slot, in Heaven ticks; a slot is ready at 0 or below.
         */
        final float[] mihCd = new float[Slot.VALUES.length];
        /**
         * Bit mask of slot ordinals whose Heaven move was started in the current window, read
         * through heavenMovesStarted.
         */
        int mihStarted;
        /**
         * Next blow index for Accelerated Strikes, taken modulo three.
         */
        int chainIdx;
        /**
         * Tick of the last Accelerated Strikes blow; starting at -100 makes the first press find
         * the chain stale and begin at blow one.
         */
        int chainAt = -100;
        /**
         * End tick of the Too Fast to Touch dodge window.
         */
        int dodgeUntil;
        /**
         * Ids of enemy projectiles that heavenTick has already halved.
         */
        final Set<Integer> slowedShots = new HashSet<>();
        /**
         * Left Behind foes mapped to the tick their slow ends.
         */
        final Map<class_1309, Integer> leftBehind = new HashMap<>();
        /**
         * Earliest tick for the next movement afterimage in heavenTick, which spaces them three
         * ticks apart.
         */
        int nextImage;
    }

    @Override public Object newState() { return new State(); }
    /**
     * Meter at the start of a fight: 40, below both the 58 floor of Made in Heaven and the 88 base
     * price.
     */
    @Override public float startResource() { return 40; }
    /**
     * Reports the spoken word count as the kit's extra HUD number.
     */
    @Override public int extra(StandRuntime r) { return ((State) r.st()).words; }
    /** Bit 0 = HEAVEN is on. */
    @Override public int hudFlags(StandRuntime r) { return heavenOn(r) ? 1 : 0; }
    static boolean heavenFlag(int flags) { return (flags & 1) != 0; }

    @Override public int variant(StandRuntime r) { return heavenOn(r) ? 20 : 0; }
    /**
     * While Heaven is on this gives +45% speed, x0.6 windups and recoveries and +15% damage taken;
     * outside Heaven each multiplier is 1.
     */
    @Override public float speedMult(StandRuntime r) { return heavenOn(r) ? MIH_SPEED : 1.0f; }
    @Override public float timeMult(StandRuntime r) { return heavenOn(r) ? MIH_TIME : 1.0f; }
    @Override public float damageTakenMult(StandRuntime r) { return heavenOn(r) ? MIH_TAKEN : 1.0f; }

    public static boolean heavenOn(StandRuntime r) {
        // Null-safe: false for a null runtime or a state that is not a State, and false once the
        // current tick reaches mihUntil.
        return r != null && r.state instanceof State st && st.mihUntil > r.now();
    }

    /** Slot bits whose Heaven moves were started this window. */
    public static int heavenMovesStarted(StandRuntime r) {
        // Returns 0 when there is no runtime or the state is not a State.
        return r != null && r.state instanceof State st ? st.mihStarted : 0;
    }

    static boolean mihReady(Ctx c, Slot s) {
        State st = (State) c.st();
        // Cooldowns drain in steps of 1.5, so a slot counts as ready once its value reaches 0;
        // heavenTick clamps it there.
        return st.mihCd[s.ordinal()] <= 0;
    }

    @Override
    public Playbook playbook() {
        // Outside Heaven the bot weighs tap options by range and condition. Turning back an
        // inverted target is weighted above the first touch, Gravity Inversion is used when a shot
        // is incoming or more than one foe is within 4 blocks, and Made in Heaven needs enough
        // meter for the live price, some spacing or a disabled target, and at least 6 words or 85%
        // meter. The custom block runs only in Heaven.
        return new Playbook("Close in under the push of inverted gravity, turn them inside out with Z "
                + "and turn them back with a second touch for burst and a word; Fall Away to make "
                + "space, Gravity Inversion against projectiles; with the words spoken ascend from a "
                + "safe spacing, then run Made in Heaven flat out - overtake, rush, knives, and the "
                + "finale before the window closes")
                .range(2.7).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, JAB_REACH).weight(2))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, TOUCH_REACH - 0.1).weight(4).note("invert"))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, TOUCH_REACH - 0.1).weight(7)
                        .when((c) -> invertedNow(c)).note("turn back"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(3).after(Slot.JAB, 16))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(5)
                        .when((c) -> c.targetStunned() || c.targetBusy()))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.8).weight(6)
                        .when((c) -> invertedNow(c)).note("fall away + turn back"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 3).weight(3).when((c) -> c.hp() < 0.5f).keep(30))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, FIELD_R + 14).setup().noLos().weight(5)
                        .when((c) -> c.incomingProjectile() || c.enemiesWithin(FIELD_R - 2) > 1)
                        .note("gravity inversion"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 12).noLos().weight(10)
                        .when((c) -> !heavenOn(c.rt) && c.meter() >= ascCost(c.rt)
                                && (c.dist > FIELD_R - 1 || c.targetStunned() || c.targetLockedFor(30))
                                && (((State) c.st()).words >= WORDS.length - 8
                                || c.meterFrac() >= 0.85f)))
                .custom((c) -> {
                    // Heaven playbook: the accelerated moves on every sensible trigger.
                    if (!heavenOn(c.rt) || c.target == null) return false;
                    State st = (State) c.st();
                    // Heaven ticks left in the window; past mihUntil this turns negative while a
                    // Finale is still running.
                    int left = st.mihUntil - c.now;
                    c.wantRange(0, 2.4, 15);
                    // The checks run in priority order and the first one that passes fires. The
                    // Finale comes first: within 8 blocks with a clear view, and when fewer than
                    // 50 ticks remain or the target is below 45% health, stunned or locked.
                    if (mihReady(c, Slot.ULTIMATE) && c.dist < 8 && c.los
                            && (left < FINALE_TELEGRAPH + 34 || c.targetHp() < 0.45f
                            || c.targetStunned() || c.targetLocked())) {
                        c.lookAtTarget(); c.followUp(Slot.ULTIMATE); return true;
                    }
                    // Overtake covers the middle band of 4.5 to 10 blocks; the Afterimage Rush
                    // covers the closer band from jab reach to 6.5.
                    if (c.dist > 4.5 && c.dist < 10 && c.los && mihReady(c, Slot.SPECIAL_1)) {
                        c.lookAtTarget(); c.followUp(Slot.SPECIAL_1); return true;          // Overtake
                    }
                    if (c.dist > JAB_REACH && c.dist < 6.5 && c.los && mihReady(c, Slot.HEAVY)) {
                        c.lookAtTarget(); c.followUp(Slot.HEAVY); return true;              // Afterimage Rush
                    }
                    // The knives aim at c.predict(4) raised one block rather than at the target's
                    // current position.
                    if (c.dist > 4 && c.dist < 14 && c.los && mihReady(c, Slot.SIGNATURE)) {
                        c.lookAt(c.predict(4).method_1031(0, 1, 0)); c.followUp(Slot.SIGNATURE); return true;
                    }
                    // Left Behind needs at least one enemy within 5 blocks, not just the target.
                    if (c.dist < 4.5 && mihReady(c, Slot.SPECIAL_2) && c.enemiesWithin(5) > 0) {
                        c.followUp(Slot.SPECIAL_2); return true;                            // Left Behind
                    }
                    // Too Fast to Touch is only worth starting while a melee blow is incoming,
                    // because its window lasts just 10 ticks.
                    if (c.incomingMelee() && mihReady(c, Slot.DEFENSIVE)) {
                        c.followUp(Slot.DEFENSIVE); return true;                            // Too Fast
                    }
                    if (c.dist < JAB_REACH && c.los && mihReady(c, Slot.JAB)) {
                        c.lookAtTarget(); c.followUp(Slot.JAB); return true;
                    }
                    // With nothing else in range or ready, a far target gets the dash.
                    if (c.dist > 7 && mihReady(c, Slot.MOBILITY)) {
                        c.lookAtTarget(); c.followUp(Slot.MOBILITY); return true;           // Dash
                    }
                    // True even when no move fires, so in Heaven the bot never falls back to the
                    // base options.
                    return true; // hold in Heaven
                });
    }

    /** True while the current target is inside out. */
    static boolean invertedNow(Ctx c) {
        // False when there is no target or its entry has expired; expired entries stay in the map
        // until invertTick removes them.
        State st = (State) c.st();
        Integer u = c.target == null ? null : st.inverted.get(c.target);
        return u != null && u > c.now;
    }

    // ---- foe / geometry helpers ----

    static boolean alive(StandRuntime r, class_1309 e) {
        // Requires a living body that has not been removed and is in the same world as you, and
        // excludes players for whom method_14239 holds.
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == r.p.method_37908()
                && !(e instanceof class_3222 sp && sp.method_14239());
    }

    static boolean foe(StandRuntime r, class_1309 e) {
        // Besides being alive, a foe is not you, not a sand figure (afterimages are built by
        // Shots.figure as SandFigureEntity) and not shielded from you by Sides.
        return alive(r, e) && e != r.p && !(e instanceof SandFigureEntity)
                && !Sides.shielded(r.p, e);
    }

    /** Aimed hit first, then nearest in-cone & visible (players preferred). */
    static class_1309 findTarget(StandRuntime r, double reach, double coneDeg) {
        // First tries a 0.9-radius ray from the eye along the look; anything it hits other than a
        // sand figure wins outright.
        class_1309 direct = Hitbox.first(r.level(), r.p, r.p.method_33571(),
                r.look(), reach, 0.9);
        // Sand figures are skipped so your own afterimages never take the aim.
        if (direct != null && !(direct instanceof SandFigureEntity)) return direct;

        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        class_243 look = r.flatLook();
        for (class_1309 e : Hitbox.sphere(r.level(), r.p, r.p.method_19538(), reach)) {
            if (e instanceof SandFigureEntity) continue;
            class_243 to = e.method_19538().method_1020(r.p.method_19538());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            // Bodies off the flat look by more than coneDeg are dropped; those within about 0.1
            // blocks horizontally skip the angle test, because their direction cannot be measured.
            if (flat.method_1027() > 0.01 && flat.method_1029().method_1026(look) < Math.cos(Math.toRadians(coneDeg))) continue;
            if (!Hitbox.los(r.level(), r.p.method_33571(), e.method_33571(), r.p)) continue;
            // Non-players get 16 added to their squared distance. For example, a mob 1 block away
            // scores 17, so a player 4 blocks away (16) is picked over it, but a player 4.5 blocks
            // away (20.25) is not.
            double d = e.method_5858(r.p) + (e instanceof class_1657 ? 0 : 16);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        // Null when neither the ray nor the cone finds anyone.
        return best;
    }

    /** The reach-touch pick: like {@link #findTarget} but measured to the nearest body point,
     *  so a close target whose centre has fallen behind your aim still answers the open palm. */
    static class_1309 touchTarget(StandRuntime r, double reach, double radius, double coneDeg) {
        class_3218 level = r.level();
        // The ray starts at r.origin() with the caller's radius and takes any body it hits, with
        // no filtering by type.
        class_1309 direct = Hitbox.first(level, r.p, r.origin(), r.look(), reach, radius);
        if (direct != null) return direct;
        class_243 eye = r.p.method_33571();
        class_243 look = r.flatLook();
        double cosC = Math.cos(Math.toRadians(coneDeg));
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(level, r.p, eye, reach)) {
            // The centre of the bounding box is used, not the feet, for both the cone angle and
            // the sight line.
            class_243 mid = e.method_5829().method_1005();
            class_243 to = mid.method_1020(r.p.method_19538());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            // Same cone test as findTarget, skipped for bodies within 0.2 blocks horizontally.
            if (flat.method_1027() > 0.04 && flat.method_1029().method_1026(look) < cosC) continue;
            if (!Hitbox.los(level, eye, mid, r.p)) continue;
            // Ranked by squared distance from your eye to the bounding box. A target whose box
            // edge is 1 block away therefore beats one whose edge is 1.5 away, wherever their
            // centres are.
            double d = e.method_5829().method_49271(eye);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    // ---- displacement safety (pushes never go over a drop or into a hazard) ----

    static boolean hazard(class_2680 b) {
        // A block state is a hazard if it passes any of four checks: a fluid tag on its fluid, two
        // block tags, or being one specific block.
        return b.method_26227().method_15767(class_3486.field_15518)
                || b.method_26164(class_3481.field_21952)
                || b.method_27852(class_2246.field_10092)
                || b.method_26164(class_3481.field_23799);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        // Solid means the block has a non-empty collision shape at that position.
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Standable & safe: no hazard at feet or head, and ground or water within four blocks below. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift makes feet resting exactly on a block's top resolve to the air block above
        // it, not the block underneath.
        class_2338 p = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions within one block of the world's bottom are never safe.
        if (p.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(p)) || hazard(level.method_8320(p.method_10084()))) return false;
        // Scans the feet block and four below it. Any hazard fails the check, and the first block
        // with collision or water below the feet passes it. Ground 3 blocks down returns true at y
        // = 3, while a clear 5-block drop runs out of the loop and returns false.
        for (int y = 0; y <= 4; y++) {
            class_2338 c = p.method_10087(y);
            if (c.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(c);
            if (hazard(s)) return false;
            if (y > 0 && !s.method_26220(level, c).method_1110()) return true;                   // ground
            if (y > 0 && level.method_8316(c).method_15767(class_3486.field_15517)) return true;   // water
        }
        return false;
    }

    /** How far from {@code from} along {@code dir} a body may travel and still stand in real
     *  ground — never over a drop, into a pit, onto lava or fire. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Only the horizontal part of dir counts; a vertical or zero direction, or a non-positive
        // max, gives 0.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Samples every half block up to max. For example, max 3.6 tests 0.5, 1.0 and so on up to
        // 3.5, and the last step that passes is returned.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 at = from.method_1019(d.method_1021(s));
            class_243 feet = at;
            class_2338 p = class_2338.method_49637(at.field_1352, at.field_1351 + 0.05, at.field_1350);
            // A solid block at foot level is climbable only when both blocks above it are free;
            // the feet are then set onto its top.
            if (solid(level, p)) {                      // a step up: needs two blocks of headroom
                if (solid(level, p.method_10084()) || solid(level, p.method_10084().method_10084())) break;
                feet = new class_243(at.field_1352, p.method_10084().method_10264(), at.field_1350);
            } else if (solid(level, p.method_10084())) { // they walked into a low wall
                break;
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // Because steps are half blocks, the result is a multiple of 0.5 no greater than max.
        return Math.min(ok, max);
    }

    /** The intended push ({@code intended} blocks), trimmed to how far it can safely go. */
    static double safePush(class_1309 target, class_243 dir, double intended) {
        if (!(target.method_37908() instanceof class_3218 sl) || intended <= 0) return 0;
        // Look past the push itself, since knockback carries further than its nominal distance.
        double reach = intended * 1.3 + 1.0;
        double safe = safeDistance(sl, target.method_19538(), dir, reach);
        // For intended 2.0, reach is 3.6; if every step up to 3.5 is safe, 3.5 + 0.5 exceeds 3.6
        // and the full push goes through.
        if (safe + 0.5 > reach) return intended;        // all headroom intact
        // The distance is trimmed so the push, scaled by 1.3, stops a block short of the last safe
        // step. If only 2.0 blocks are safe, the push becomes (2.0 - 1.0) / 1.3, about 0.77, and
        // if 1.0 or less is safe it becomes 0.
        return Math.max(0, Math.min(intended, (safe - 1.0) / 1.3)); // land on, not past, the edge
    }

    /** A hit's displacement made drop-safe against its target; mutates and returns it. */
    static Hit safe(Hit hit) {
        // Hits with no push or no target pass through unchanged.
        if (hit.push <= 0 || hit.target == null) return hit;
        // Without an explicit push direction, the direction from the hit's origin to the target is
        // used.
        class_243 d = hit.pushDir != null ? hit.pushDir
                : hit.target.method_19538().method_1020(hit.origin);
        hit.push = safePush(hit.target, d, hit.push);
        // Once the push is trimmed to nothing, the lift is dropped too, so a blocked push does not
        // throw the target straight up.
        if (hit.push <= 0) hit.lift = 0;
        return hit;
    }

    static boolean fits(class_3218 level, class_1309 e, class_243 to) {
        // True only when the body's bounding box, moved to the target spot, has no collisions and
        // safeAt accepts the spot.
        class_243 d = to.method_1020(e.method_19538());
        return level.method_8587(e, e.method_5829().method_989(d.field_1352, d.field_1351, d.field_1350))
                && safeAt(level, to);
    }

    /** Moves a body to {@code to} only if it fits there and stands on safe ground. */
    static boolean placeSafely(class_3218 level, class_1309 e, class_243 to) {
        class_243 d = to.method_1020(e.method_19538());
        // A move shorter than about 0.001 blocks counts as done without teleporting.
        if (d.method_1027() < 1.0e-6) return true;
        if (!level.method_8587(e, e.method_5829().method_989(d.field_1352, d.field_1351, d.field_1350))) return false;
        if (!safeAt(level, to)) return false;
        // Velocity and fall distance are cleared before the move, so the body arrives still and
        // takes no fall damage it had built up.
        e.method_18799(class_243.field_1353);
        e.field_6017 = 0;
        // Players are moved through their connection, with their current yaw and pitch; other
        // bodies are set in place directly.
        if (e instanceof class_3222 sp)
            sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        return true;
    }

    /**
     * Bodies without this attribute are skipped.
     */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // The amount is clamped at -0.45, and a modifier already at that value is left alone. A
        // different value replaces the old modifier rather than stacking with it.
        double want = Math.max(-0.45, amount);
        class_1322 cur = a.method_6199(id);
        if (cur != null && Math.abs(cur.comp_2449() - want) < 1.0e-4) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, want, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    /**
     * For example, 80 ticks gives "4.0s"; negative counts show as "0.0s".
     */
    static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    /**
     * Returns the shared zero vector for a vertical or zero input, which callers detect with ==
     * against class_243.field_1353.
     */
    static class_243 flat(class_243 v) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        return f.method_1027() < 1.0e-6 ? class_243.field_1353 : f.method_1029();
    }

    /**
     * Places n dust particles evenly around a horizontal circle 0.12 above c, rotated by phase
     * radians.
     */
    static void ring(class_3218 l, class_243 c, double r, class_2390 dust, int n, double phase) {
        for (int i = 0; i < n; i++) {
            double a = phase + i * Math.PI * 2 / n;
            l.method_14199(dust, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.12, c.field_1350 + Math.sin(a) * r,
                    1, 0, 0.02, 0, 0);
        }
    }

    /**
     * Shots.figure can throw IllegalStateException; it is caught so the dust below still plays
     * when no figure spawns.
     */
    static void afterimage(StandRuntime r, int life) {
        try {
            SandFigureEntity sf = Shots.figure(r, 2);
            sf.life = life;
            sf.noSandDust = true;
            r.level().method_8649(sf);
        } catch (IllegalStateException ignored) {}
        class_243 p = r.p.method_19538();
        r.level().method_14199(HEAVEN_SMALL, p.field_1352, p.field_1351 + 1, p.field_1350, 4, 0.25, 0.5, 0.25, 0);
    }

    // ---- words and Heaven ----

    /** Speaks the next word (outside Heaven); at {@link #WORDS}.length all are spoken. */
    static void speak(StandRuntime r, class_1309 at) {
        // Does nothing while Heaven is on or once all fourteen words are spoken, so extra
        // turn-backs past the cap give no more words.
        State st = (State) r.st();
        if (heavenOn(r) || st.words >= WORDS.length) return;
        // Post-increment: the word at the old index is shown, and words now holds the new count.
        String word = WORDS[st.words++];
        // Shown over the touched foe when it is still alive, otherwise over you.
        class_1309 onto = at != null && alive(r, at) ? at : r.p;
        Tags.show(onto, K_WORD, "\"" + word.toUpperCase(Locale.ROOT) + "\"", 0xFF7CFF7C, 30);
        // The fourteenth word replaces the private progress line with a public notice quoting the
        // current price of 58.
        if (st.words >= WORDS.length) {
            Tags.show(r.p, K_WORD, "14 WORDS SPOKEN - HEAVEN NEEDS " + (int) ascCost(r), 0xFFF0F0F0, 50);
            r.sound(class_3417.field_14891, 1.0f, 1.6f);
        } else {
            Tags.showTo(r.p, r.p, K_WORD, "WORD " + st.words + "/" + WORDS.length + ": "
                    + word.toUpperCase(Locale.ROOT), 0xFF7CFF7C, 30);
        }
        // Pitch rises by 0.05 per word, from 0.65 after the first word to 1.3 after the
        // fourteenth.
        r.sound(class_3417.field_26980, 0.9f, 0.6f + st.words * 0.05f);
    }

    // ---- inside-out target state ----

    static boolean isInverted(State st, class_1309 e, int now) {
        // Absent and expired entries both read as not inverted.
        Integer u = st.inverted.get(e);
        return u != null && u > now;
    }

    /**
     * Inverting a foe that is already inside out refreshes its expiry and restarts its bleed
     * clock, so the bleed next lands 20 ticks later.
     */
    static void invert(StandRuntime r, class_1309 t) {
        if (!alive(r, t)) return;
        State st = (State) r.st();
        int now = r.now();
        st.inverted.put(t, now + INV_TICKS);
        st.invPulse.put(t, now);
        // A 15% speed cut, well inside slow's -0.45 clamp.
        slow(t, INVERT_SLOW, -0.15);
        Tags.show(t, K_INV, "INSIDE OUT " + secs(INV_TICKS), 0xFFFF5A5A, 15);
        fleshTurn(r.level(), t, false);
        r.soundAt(t.method_19538(), class_3417.field_15095, 1.3f, 0.5f);
        r.soundAt(t.method_19538(), class_3417.field_21070, 1.0f, 0.6f);
        // Only players receive the visual cue, lasting the spell's 80 ticks.
        if (t instanceof class_3222 sp) Net.cue(sp, 64, 0.0, INV_TICKS, 0, r.p.method_5628());
    }

    /**
     * Undoes only the slow, label and cue; callers must also remove the foe from inverted and
     * invPulse.
     */
    static void uninvert(class_1309 t) {
        unslow(t, INVERT_SLOW);
        Tags.clear(t, K_INV);
        if (t instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, 64, 2.0, 0, 0, 0);
    }

    /** The red reveal. {@code inward} draws the turn-back; the other way is the turn-out.
     *  Flesh spirals along the body with a dark green counter-spiral beside it. */
    static void fleshTurn(class_3218 l, class_1309 t, boolean inward) {
        // The body height used is at least 0.6, so small mobs still get a visible spiral.
        class_243 c = t.method_19538();
        double h = Math.max(0.6, t.method_17682());
        double r = t.method_17681() * 0.5 + 0.3;
        double sign = inward ? -1 : 1;
        // Twenty steps of 0.75 radians make about 2.4 turns. The turn-out climbs from the feet
        // while the turn-back spins the other way down from the head, with a darker counter-spiral
        // half a turn behind at 1.25 times the radius.
        for (int i = 0; i < 20; i++) {
            double a = sign * i * 0.75;
            double y = inward ? h * (1 - i / 20.0) : h * (i / 20.0);
            l.method_14199(FLESH, c.field_1352 + Math.cos(a) * r, c.field_1351 + y, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
            l.method_14199(INVERT, c.field_1352 + Math.cos(a + Math.PI) * r * 1.25, c.field_1351 + y,
                    c.field_1350 + Math.sin(a + Math.PI) * r * 1.25, 1, 0, 0, 0, 0);
        }
        double mid = c.field_1351 + h * 0.55;
        l.method_14199(FLESH_DARK, c.field_1352, mid, c.field_1350, inward ? 20 : 12, 0.3, h * 0.25, 0.3, 0);
        l.method_14199(GORE, c.field_1352, mid, c.field_1350, inward ? 30 : 16, 0.2, h * 0.2, 0.2, 0.15);
        // Only the turn-back adds the two flesh rings and the extra burst above the head.
        if (inward) {
            for (int k = 0; k < 2; k++)
                ring(l, new class_243(c.field_1352, mid - 0.12, c.field_1350), 0.8 + k * 0.6, FLESH, 14 + k * 6, k * 0.2);
            l.method_14199(class_2398.field_11205, c.field_1352, mid, c.field_1350, 18, 0.2, 0.3, 0.2, 0.55);
            l.method_14199(class_2398.field_11209, c.field_1352, c.field_1351 + h + 0.2, c.field_1350, 4, 0.3, 0.1, 0.3, 0.1);
        }
    }

    static void ripple(class_3218 l, class_1309 t, class_243 from) {
        // The skin ripples on the side facing the attacker: flesh and a little green.
        class_243 mid = t.method_5829().method_1005();
        // Points from the body centre toward the attacker, flattened to the horizontal.
        class_243 out = flat(from.method_1020(mid));
        // An attacker directly above or below gives no direction, so the ripple defaults to the +Z
        // side.
        if (out == class_243.field_1353) out = new class_243(0, 0, 1);
        // Placed just outside the body, half its width plus 0.1 from the centre.
        class_243 at = mid.method_1019(out.method_1021(t.method_17681() * 0.5 + 0.1));
        l.method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 4, 0.12, 0.18, 0.12, 0);
        l.method_14199(GREEN_SMALL, at.field_1352, at.field_1351, at.field_1350, 3, 0.18, 0.2, 0.18, 0);
    }

    /** Inside Out's twin: a landed touch turns an inverted foe back — for meter and a word. */
    static void turnBack(StandRuntime r, class_1309 t) {
        State st = (State) r.st();
        // The foe is cleared before the burst, so a second touch in the same tick finds it no
        // longer inverted and turns it out again.
        st.inverted.remove(t);
        st.invPulse.remove(t);
        uninvert(t);
        // The burst lands one tick after the touch; alive is checked again because the foe may
        // have died or left in the meantime.
        r.schedule(1, () -> {
            if (!alive(r, t)) return;
            // 4.2 damage with 8 stun and no push; the origin is the target's own position.
            Hit back = Hit.of(r.p, t, BACK_DMG).stun(8).flags(2048);
            back.origin = t.method_19538();
            // Only a burst that lands gives the label, meter and word; the reveal particles, cue
            // and sounds play either way.
            if (Combat.hit(back)) {
                Tags.show(t, K_RES, "TURNED BACK", 0xFFFF5A5A, 25);
                // No meter is given in Heaven; speak also stays silent there.
                if (!heavenOn(r)) r.addResource(8);
                speak(r, t);
            }
            fleshTurn(r.level(), t, true);
            if (t instanceof class_3222 sp) Net.cue(sp, 64, 1.0, 0, 0, r.p.method_5628());
            class_243 c = t.method_19538().method_1031(0, 1, 0);
            r.soundAt(c, class_3417.field_14742, 0.8f, 1.6f);
            r.soundAt(c, class_3417.field_15194, 1.2f, 0.5f);
        });
    }

    /** The touch effect, shared by Inside Out and Fall Away. */
    static void touch(StandRuntime r, class_1309 foe, Hit landed) {
        // Whiffed, blocked or perfectly guarded touches, and touches on foes that are no longer
        // alive, change nothing.
        if (landed == null || !landed.landed || landed.blocked || landed.perfectGuarded
                || !alive(r, foe)) return;
        State st = (State) r.st();
        // Alternates: a live inside-out foe is turned back, and any other foe is turned out.
        if (isInverted(st, foe, r.now())) turnBack(r, foe);
        else invert(r, foe);
    }

    // ---- per-tick upkeep ----

    /** Upkeep every inverted foe: bleed pulse, label refresh, flesh particles, expiry. */
    static void invertTick(StandRuntime r, State st, int now) {
        // Walks a copy of the entries, because expired foes are removed from the map inside the
        // loop.
        for (Map.Entry<class_1309, Integer> e : new ArrayList<>(st.inverted.entrySet())) {
            if (st.inverted.get(e.getKey()) != e.getValue()) continue; // changed mid-iteration
            class_1309 t = e.getKey();
            // Ticks left on this foe's spell.
            int left = e.getValue() - now;
            if (left <= 0 || !alive(r, t)) {
                uninvert(t);
                st.invPulse.remove(t);
                st.inverted.remove(e.getKey());
                continue;
            }
            Integer lastPulse = st.invPulse.get(t);
            // Bleeds 0.5 every 20 ticks, counted from the invert tick. A full 80-tick spell pulses
            // when 60, 40 and 20 ticks are left and expires at 0, so it does 1.5 in total.
            if (lastPulse != null && now - lastPulse >= 20) {
                st.invPulse.put(t, now);
                Hit dot = Hit.of(r.p, t, 0.5f).flags(6272);
                dot.origin = t.method_19538();
                Combat.hit(dot);
            }
            // The countdown label is refreshed whenever the ticks left are a multiple of ten.
            if (left % 10 == 0)
                Tags.show(t, K_INV, "INSIDE OUT " + secs(left), 0xFFFF5A5A, 15);
            double h = t.method_17682();
            // Flesh every 3 ticks, dark green every 6 and gore every 8, all keyed to the game
            // tick.
            if (now % 3 == 0)
                r.level().method_14199(FLESH, t.method_23317(), t.method_23318() + h * 0.55, t.method_23321(),
                        3, t.method_17681() * 0.4, h * 0.3, t.method_17681() * 0.4, 0);
            if (now % 6 == 0)
                r.level().method_14199(INVERT, t.method_23317(), t.method_23318() + h * 0.55, t.method_23321(),
                        1, 0.25, h * 0.3, 0.25, 0);
            if (now % 8 == 0)
                r.level().method_14199(GORE, t.method_23317(), t.method_23318() + h * 0.4, t.method_23321(),
                        2, 0.2, 0.2, 0.2, 0.02);
        }
    }

    /** Upkeep the gravity-inversion field. */
    static void fieldTick(StandRuntime r, State st, int now) {
        // No field: nothing to do.
        if (st.fieldUntil == 0) return;
        class_3218 l = r.level();
        // The field expires on the first tick at or past fieldUntil.
        if (now >= st.fieldUntil) {
            endField(r, st);
            return;
        }
        class_243 c = r.p.method_19538();
        Set<class_1309> inside = new HashSet<>();
        // The sphere is centred one block above your feet.
        for (class_1309 e : Hitbox.sphere(l, r.p, c.method_1031(0, 1, 0), FIELD_R)) {
            if (!foe(r, e)) continue;
            inside.add(e);
            // Records the current tick in slotEffectAt for the field's slot every 20 ticks while
            // at least one foe is inside.
            if (now % 20 == 0) r.slotEffectAt[Slot.SPECIAL_1.ordinal()] = now;
            // A light outward drift every other tick, only where at least a block of safe ground lies
            // ahead; grounded foes get a small periodic hop and falling foes fall slower.
            if (now % 2 == 0 && !TimeFields.isFrozen(e)) {
                // Outward from your feet; a foe standing exactly on you is pushed along your look.
                class_243 out = flat(e.method_19538().method_1020(c));
                if (out == class_243.field_1353) out = r.flatLook();
                // The drift is applied only when at least a full block of safe ground lies outward
                // within 1.5 blocks; otherwise the foe's motion is left untouched.
                if (safeDistance(l, e.method_19538(), out, 1.5) >= 1.0) {
                    class_243 v = e.method_18798();
                    double vy = v.field_1351;
                    // Hops run on even ticks when (now / 2 + entity id) is a multiple of 6, so
                    // each grounded foe hops once every 12 ticks, staggered by id. Upward speed is
                    // raised to at least 0.28, and a falling foe keeps 70% of its fall speed.
                    if (e.method_24828() && (now / 2 + e.method_5628()) % 6 == 0) vy = Math.max(vy, FIELD_LIFT);
                    else if (!e.method_24828() && vy < 0) vy *= 0.7;
                    // Keeps 40% of the current horizontal speed and adds 0.24 outward each time it
                    // runs.
                    e.method_18800(v.field_1352 * 0.4 + out.field_1352 * 0.24, vy,
                            v.field_1350 * 0.4 + out.field_1350 * 0.24);
                    // Fall distance is capped at 1, so the hops and drift do not build up fall
                    // damage.
                    e.field_6017 = Math.min(e.field_6017, 1.0f);
                    e.field_6037 = true;
                    if (now % 4 == 0)
                        l.method_14199(class_2398.field_11207, e.method_23317(), e.method_23318() + 0.15,
                                e.method_23321(), 0, out.field_1352, 0.35, out.field_1350, 0.09);
                }
            }
            // Tag and cue on entering the field, then every ten ticks.
            if (now % 10 == 0 || !st.falling.contains(e)) {
                Tags.show(e, K_FALL, "FALLING AWAY", 0xFF7CFF7C, 15);
                if (e instanceof class_3222 sp) {
                    // The cue carries the yaw of the direction they fall in.
                    class_243 cueDir = flat(e.method_19538().method_1020(c));
                    if (cueDir == class_243.field_1353) cueDir = r.flatLook();
                    // Yaw in the game's convention, atan2(-x, z): falling toward +Z gives 0 and
                    // toward -X gives 90.
                    double cueYaw = Math.toDegrees(Math.atan2(-cueDir.field_1352, cueDir.field_1350));
                    // The cue lasts the field's remaining ticks plus 2, capped at 14, and is
                    // refreshed every ten ticks.
                    Net.cue(sp, 63, Math.min(14, st.fieldUntil - now + 2), cueYaw, 0, r.p.method_5628());
                }
            }
        }
        // Foes that left the field lose their tag.
        for (class_1309 e : st.falling)
            if (!inside.contains(e)) Tags.clear(e, K_FALL);
        // The falling set is rebuilt from this tick's scan, so next tick's newcomer test compares
        // against the current occupants.
        st.falling.clear();
        st.falling.addAll(inside);
        // Incoming shots are reflected off the field once each.
        for (class_1676 sp : Shots.enemyProjectiles(l, r.p, c.method_1031(0, 1, 0), FIELD_R)) {
            if (TimeFields.isFrozen(sp)) continue;
            // add returns false for an id already reflected, so each shot is turned only once per
            // field.
            if (!st.turned.add(sp.method_5628())) continue;
            class_243 v = sp.method_18798();
            // The normal runs from the field centre, one block above your feet, to the shot.
            class_243 out = sp.method_19538().method_1020(c.method_1031(0, 1, 0));
            if (out.method_1027() < 1.0e-4) out = r.look();
            out = out.method_1029();
            double d = v.method_1026(out);
            // Only shots moving inward (negative dot product) are reflected; shots already leaving
            // are left alone but stay marked.
            if (d < 0) {
                // Mirrors the velocity about the normal and keeps 80% of it. A shot flying
                // straight in at speed 2 leaves straight out at 1.6.
                sp.method_18799(v.method_1020(out.method_1021(2.0 * d)).method_1021(0.8));
                sp.field_6037 = true;
                l.method_14199(GREEN, sp.method_23317(), sp.method_23318(), sp.method_23321(), 6, 0.1, 0.1, 0.1, 0.02);
                r.soundAt(sp.method_19538(), class_3417.field_14977, 0.8f, 1.4f);
            }
        }
        // The field's visuals run only while the field is up, because an expired field returned
        // earlier.
        fieldLook(r, st, now);
        if (now % 10 == 0)
            Tags.show(r.p, K_FIELD, "GRAVITY INVERTED " + secs(st.fieldUntil - now),
                    0xFF7CFF7C, 15);
    }

    /** The field's look: spinning rings, drifting particles, floor debris thrown upward. */
    static void fieldLook(StandRuntime r, State st, int now) {
        class_3218 l = r.level();
        class_243 c = r.p.method_19538();
        class_5819 rnd = l.field_9229;
        // Every third tick the outer ring turns one way while an inner ring turns the other way,
        // its radius breathing between 0.35 and 0.55 of the field radius (2.1 to 3.3 blocks).
        if (now % 3 == 0) {
            ring(l, c, FIELD_R, GREEN_SMALL, 24, now * 0.05);
            ring(l, c, FIELD_R * (0.45 + 0.1 * Math.sin(now * 0.3)), INVERT, 12, -now * 0.07);
        }
        for (int i = 0; i < 3; i++) {
            double a = rnd.method_43058() * Math.PI * 2, rr = 1.5 + rnd.method_43058() * 4.0;
            double y = 0.1 + rnd.method_43058() * 0.9;
            l.method_14199(class_2398.field_11207, c.field_1352 + Math.cos(a) * rr, c.field_1351 + y,
                    c.field_1350 + Math.sin(a) * rr, 0, Math.cos(a), 0.3, Math.sin(a), 0.1);
        }
        if (now % 2 == 0) {
            double a = rnd.method_43058() * Math.PI * 2, rr = 1.5 + rnd.method_43058() * 4.5;
            l.method_14199(class_2398.field_11203, c.field_1352 + Math.cos(a) * rr, c.field_1351 + 0.1,
                    c.field_1350 + Math.sin(a) * rr, 0, Math.cos(a), 0.15, Math.sin(a), 0.12);
        }
        if (now % 4 == 0) { // bits of the floor flung outward and up
            for (int i = 0; i < 2; i++) {
                double a = rnd.method_43058() * Math.PI * 2, rr = 1.8 + rnd.method_43058() * 3.7;
                double x = c.field_1352 + Math.cos(a) * rr, z = c.field_1350 + Math.sin(a) * rr;
                class_2338 bp = class_2338.method_49637(x, c.field_1351 - 0.5, z);
                class_2680 bs = l.method_8320(bp);
                // Debris is taken from the block half a block under your feet level; air and
                // blocks without collision give nothing.
                if (bs.method_26215() || bs.method_26220(l, bp).method_1110()) continue;
                l.method_14199(new class_2388(class_2398.field_11217, bs),
                        x, c.field_1351 + 0.1, z, 0, Math.cos(a) * 2.0, 1.6, Math.sin(a) * 2.0, 1.0);
            }
        }
        // The two ambient sounds alternate ten ticks apart.
        if (now % 20 == 0)
            r.sound(class_3417.field_15045, 1.2f, 0.5f);
        if (now % 20 == 10)
            r.sound(class_3417.field_43154, 0.5f, 0.5f);
    }

    /** Quiet ambience while summoned with neither the field nor Heaven active. */
    static void ambientTick(StandRuntime r, State st, int now) {
        // Runs only while summoned, outside Heaven and with no field, so the three visual layers
        // never overlap.
        if (!r.summoned || heavenOn(r) || st.fieldUntil != 0) return;
        if (now % 4 != 0) return;
        class_3218 l = r.level();
        class_5819 rnd = l.field_9229;
        class_243 c = r.p.method_19538();
        double a = rnd.method_43058() * Math.PI * 2, rr = 1.3 + rnd.method_43058() * 1.6;
        double y = 0.1 + rnd.method_43058() * 0.8;
        l.method_14199(class_2398.field_11207, c.field_1352 + Math.cos(a) * rr, c.field_1351 + y,
                c.field_1350 + Math.sin(a) * rr, 0, Math.cos(a), 0.3, Math.sin(a), 0.045);
        if (now % 12 == 0) {
            double b = rnd.method_43058() * Math.PI * 2;
            l.method_14199(GREEN_SMALL, c.field_1352 + Math.cos(b) * 2.2, c.field_1351 + 0.15, c.field_1350 + Math.sin(b) * 2.2,
                    1, 0, 0, 0, 0);
        }
    }

    /** Tear the field down. */
    static void endField(StandRuntime r, State st) {
        // Zeroing fieldUntil stops fieldTick and lets ambientTick resume on the next tick.
        st.fieldUntil = 0;
        st.turned.clear();
        for (class_1309 e : st.falling) Tags.clear(e, K_FALL);
        st.falling.clear();
        Tags.clear(r.p, K_FIELD);
    }

    // ---- Heaven: key substitution ----

    /** While Heaven is on, a key press starts that slot's accelerated move under its own
     *  Heaven cooldown instead of the base move. Returns true when the press is consumed. */
    static boolean heavenPress(StandRuntime r, Slot s) {
        // Outside Heaven the press is not consumed here.
        if (!heavenOn(r)) return false;
        // A running action or recovery also leaves the press unconsumed, so Heaven moves cannot
        // interrupt one another.
        if (r.action != null || r.now() < r.recoveryUntil) return false;
        State st = (State) r.st();
        int i = s.ordinal();
        Move move = MIH[i];
        // In Heaven the press is consumed even when nothing starts: with no substitute, or while
        // the slot is still cooling down.
        if (move == null) return true;                               // no substitute: key does nothing
        if (st.mihCd[i] > 0) return true;                            // still cooling down
        // A stamina shortfall denies the move and still consumes the press.
        if (r.stamina < move.stamina) { r.deny("Not enough stamina"); return true; }
        if (move.stamina > 0) r.spendStamina(move.stamina);
        // The Heaven cooldown and the started bit are set before the move is forced to start.
        st.mihCd[i] = move.cooldown;
        // For example, the jab at ordinal 0 sets bit 1, and a slot at ordinal 3 sets bit 8.
        st.mihStarted |= 1 << i;
        r.guarding = false;
        StandManager.forceAction(r, s, move);
        showCooldown(r, s, st.mihCd[i]);
        return true;
    }

    /** Mirror a Heaven cooldown onto the real per-slot timer, converted to real ticks; never shortens it. */
    static void showCooldown(StandRuntime r, Slot s, float mihTicks) {
        // Heaven ticks drain at 1.5 per real tick, so 18 Heaven ticks show as 12 real ticks and 50
        // as ceil(33.3) = 34.
        int real = (int) Math.ceil(mihTicks / MIH_CD_RATE);
        if (real <= 0) return;
        // Only raised, never shortened: a real cooldown already running longer is left in place.
        if (r.cooldownUntil[s.ordinal()] < r.now() + real)
            r.setCooldown(s, real);
    }

    /**
     * Overwrites the slot's Heaven cooldown outright, for moves that set their own rest after
     * starting.
     */
    static void mihCooldown(StandRuntime r, Slot s, float mihTicks) {
        State st = (State) r.st();
        st.mihCd[s.ordinal()] = mihTicks;
        showCooldown(r, s, mihTicks);
    }

    static void startHeaven(StandRuntime r) {
        State st = (State) r.st();
        class_3218 l = r.level();
        int now = r.now();
        // Any field still running is ended, and Heaven's shot slowing takes over.
        endField(r, st);
        st.mihStart = now;
        st.mihUntil = now + MIH_TICKS;
        // Every Heaven cooldown starts at zero, so each substitute can be used at once.
        Arrays.fill(st.mihCd, 0f);
        st.mihStarted = 0;
        st.chainIdx = 0;
        st.slowedShots.clear();
        // Words are spent here, so the next Made in Heaven is priced at 88 again.
        st.words = 0;
        // Close the wind-up cue, then start the Heaven cue for everyone in view.
        for (class_3222 sp : st.chargeViewers)
            if (!sp.method_31481()) Net.cue(sp, 62, 0, 0, 0, r.p.method_5628());
        st.chargeViewers.clear();
        for (class_3222 sp : l.method_18456()) {
            // Your own player is always cued, with a different third argument than other viewers
            // within 64 blocks.
            if (sp != r.p && sp.method_5858(r.p) > VIEW * VIEW) continue;
            Net.cue(sp, 61, MIH_TICKS, sp == r.p ? 0 : 1, 0, r.p.method_5628());
            st.viewers.add(sp);
        }
        class_243 c = r.p.method_19538();
        l.method_14199(class_2398.field_17909, c.field_1352, c.field_1351 + 3.0, c.field_1350, 1, 0, 0, 0, 0);
        l.method_14199(class_2398.field_11207, c.field_1352, c.field_1351 + 0.5, c.field_1350, 60, 2.5, 0.4, 2.5, 0.25);
        ring(l, c, 3.0, HEAVEN, 32, 0);
        r.sound(class_3417.field_14703, 2.0f, 1.8f);
        r.sound(class_3417.field_14987, 1.6f, 1.4f);
        r.sound(class_3417.field_14572, 0.8f, 2.0f);
        heavenLabel(r);
    }

    static void endHeaven(StandRuntime r, String reason) {
        State st = (State) r.st();
        // Records whether a window was actually open before everything is cleared.
        boolean was = st.mihUntil != 0;
        st.mihUntil = 0;
        for (class_3222 sp : st.viewers)
            if (!sp.method_31481()) Net.cue(sp, 62, 0, 0, 0, r.p.method_5628());
        st.viewers.clear();
        // Left Behind slows are lifted at once when Heaven ends, not when their timers run out.
        for (class_1309 e : st.leftBehind.keySet()) {
            unslow(e, LEFT_SLOW);
            Tags.clear(e, K_LEFT);
        }
        st.leftBehind.clear();
        st.slowedShots.clear();
        Arrays.fill(st.mihCd, 0f); // Heaven cooldowns die with Heaven
        Tags.clear(r.p, K_MIH);
        // Without an open window, only the cleanup above runs; onDesummon outside Heaven ends
        // here.
        if (!was) return;

        // Raises the Ultimate cooldown to at least 60 s but never shortens one that is already
        // longer.
        if (r.cooldownLeft(Slot.ULTIMATE) < LOCKOUT) r.setCooldown(Slot.ULTIMATE, LOCKOUT);
        // A null reason gives a silent teardown, used by onRemove: the lockout still applies but
        // there is no recovery, burst, sound or label.
        if (reason == null) return;

        // A 16-tick recovery follows every ending that has a reason.
        r.recover(16);
        class_243 c = r.p.method_19538();
        r.level().method_14199(HEAVEN_SMALL, c.field_1352, c.field_1351 + 0.4, c.field_1350, 40, 1.6, 0.4, 1.6, 0.02);
        r.sound(class_3417.field_19344, 1.6f, 1.2f);
        if (!reason.isEmpty()) Tags.show(r.p, K_RES, reason, 0xFFF0F0F0, 30);
        Tags.showTo(r.p, r.p, K_WORD, "WORDS SPENT - NEXT HEAVEN "
                + (int) ascCost(r) + ", -3 PER WORD", 0xFF7CFF7C, 50);
    }

    static void heavenLabel(StandRuntime r) {
        State st = (State) r.st();
        Tags.show(r.p, K_MIH, "MADE IN HEAVEN " + secs(st.mihUntil - r.now())
                + ": TIME ACCELERATES", 0xFF7CC8FF, 15);
    }

    static void heavenTick(StandRuntime r, State st, int now) {
        if (st.mihUntil == 0) return;
        // A running Finale keeps Heaven alive past its end; the Finale ends it itself.
        if (now >= st.mihUntil && !(r.action instanceof Finale)) {
            endHeaven(r, "TIME CATCHES UP");
            return;
        }
        class_3218 l = r.level();

        // Drains each Heaven cooldown by 1.5 per tick and clamps it at zero.
        for (int i = 0; i < st.mihCd.length; i++)
            st.mihCd[i] = Math.max(0, st.mihCd[i] - MIH_CD_RATE);

        if (now % 10 == 0) heavenLabel(r);

        // Enemy shots that come near are slowed by half, once each.
        for (class_1676 sp : Shots.enemyProjectiles(l, r.p, r.p.method_19538().method_1031(0, 1, 0), 8.0)) {
            if (TimeFields.isFrozen(sp)) continue;
            // Each projectile id is halved only once per window.
            if (!st.slowedShots.add(sp.method_5628())) continue;
            sp.method_18799(sp.method_18798().method_1021(0.5));
            sp.field_6037 = true;
            l.method_14199(HEAVEN_SMALL, sp.method_23317(), sp.method_23318(), sp.method_23321(), 4, 0.1, 0.1, 0.1, 0);
        }

        // While moving with a squared moveVec length above 0.04, an 8-tick afterimage is left
        // every third tick.
        if (now >= st.nextImage && r.moveVec.method_37268() > 0.04) {
            st.nextImage = now + 3;
            afterimage(r, 8);
        }

        // A ring plus a line of dust that spins faster as the window goes on.
        class_243 c = r.p.method_19538();
        if (now % 3 == 0) {
            ring(l, c, 2.4, HEAVEN_SMALL, 12, 0);
            // The spin rate a grows by 0.006 per tick, and the phase is elapsed ticks times a. At
            // 100 ticks the rate is 0.8 and the line jumps 2.4 radians between draws.
            double a = 0.2 + (now - st.mihStart) * 0.006;
            double ph = (now - st.mihStart) * a;
            for (int i = 1; i <= 4; i++) {
                double rr = 0.4 + i * 0.45;
                l.method_14199(HEAVEN, c.field_1352 + Math.cos(ph) * rr, c.field_1351 + 0.12, c.field_1350 + Math.sin(ph) * rr,
                        1, 0, 0, 0, 0);
            }
        }
        // Pitch climbs 0.002 per tick from 1.6 and is capped at 2.0 after 200 ticks.
        if (now % 20 == 0) {
            r.sound(class_3417.field_15204.comp_349(), 0.7f,
                    1.6f + Math.min(0.4f, (now - st.mihStart) * 0.002f));
        }
    }

    static void leftTick(StandRuntime r, State st, int now) {
        // The explicit iterator lets expired entries be removed during the loop.
        Iterator<Map.Entry<class_1309, Integer>> it = st.leftBehind.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> e = it.next();
            class_1309 t = e.getKey();
            int left = e.getValue() - now;
            // A foe whose slow has run out, or who is no longer alive, has its slow and label
            // lifted.
            if (left <= 0 || !alive(r, t)) {
                unslow(t, LEFT_SLOW);
                Tags.clear(t, K_LEFT);
                it.remove();
                continue;
            }
            if (left % 10 == 0)
                Tags.show(t, K_LEFT, "LEFT BEHIND " + secs(left), 0xFF7CC8FF, 15);
        }
    }

    @Override
    public void tick(StandRuntime r) {
        // Upkeep runs in this order each tick: inside-out foes, field, ambience, Heaven, Left
        // Behind.
        State st = (State) r.st();
        int now = r.now();
        invertTick(r, st, now);
        fieldTick(r, st, now);
        ambientTick(r, st, now);
        heavenTick(r, st, now);
        leftTick(r, st, now);
    }

    /** While frozen in time, the Heaven window and the field are extended tick for tick. */
    @Override
    public void frozenTick(StandRuntime r) {
        // Each frozen tick pushes the Heaven and field deadlines back one tick; the inside-out and
        // Left Behind expiries are not extended.
        State st = (State) r.st();
        if (st.mihUntil != 0) st.mihUntil++;
        if (st.fieldUntil != 0) st.fieldUntil++;
    }

    // ---- hooks ----

    @Override
    public void onDealtHit(StandRuntime r, Hit hit) {
        // Hits carrying bit 4096 or 64, and every hit dealt in Heaven, give no meter and no
        // ripple.
        if (hit.has(4096) || hit.has(64) || heavenOn(r)) return;
        // Unblocked hits give 4 meter, landed or not as far as this check goes.
        if (!hit.blocked) r.addResource(4);
        // The ripple is drawn only for unblocked hits carrying bit 1, such as Gravity Reversal and
        // Inside Out set, on targets still alive.
        if (!hit.blocked && hit.has(1) && hit.target != null && hit.target.method_5805())
            ripple(r.level(), hit.target, r.p.method_33571());
    }

    @Override
    public boolean onIncoming(StandRuntime r, Hit hit) {
        // Runs for every incoming hit: damage softening first, then the Ascension stun rule, then
        // the two counter windows.
        State st = (State) r.st();
        int now = r.now();

        // An inside-out foe's blows land softer.
        if (hit.attacker != null && hit.attacker != r.p && !hit.has(4096)
                && isInverted(st, hit.attacker, now))
            hit.damage *= 0.8f;

        // Light blows don't stun out of the Ascension wind-up.
        if (r.action instanceof Ascension && r.now() < r.windupUntil
                && hit.stun < 12 && !hit.has(32) && !hit.has(64)) {
            hit.stun = 0;
        }

        // Neither counter window reacts to hits carrying bit 32, 64 or 4096.
        boolean applies = !hit.has(32) && !hit.has(64) && !hit.has(4096);
        if (applies && r.action instanceof ReversedBlow && now < st.counterUntil) {
            // The window is closed at once, so only the first blow in it is countered.
            st.counterUntil = 0;
            // The flag makes ReversedBlow.tick skip its 14-tick whiff recovery.
            ActionData.of(r).flag = true;
            hit.damage *= 0.5f;
            class_1309 foe = hit.attacker;
            r.sound(class_3417.field_14977, 1.4f, 0.7f);
            // Only an attacker other than you within 5 blocks is touched and pushed.
            if (foe != null && foe != r.p && foe.method_5739(r.p) < 5) {
                // The reaction runs one tick later, after this hit resolves, and checks again that
                // the attacker is still alive.
                r.schedule(1, () -> {
                    if (!alive(r, foe)) return;
                    State s = (State) r.st();
                    if (isInverted(s, foe, r.now())) turnBack(r, foe);
                    else invert(r, foe);
                    class_243 out = foe.method_19538().method_1020(r.p.method_19538());
                    // Pushes the attacker 2 blocks away from you, trimmed by safePush.
                    double push = safePush(foe, out, FALL_AWAY_PUSH);
                    if (push > 0) Combat.push(foe, out, push, 0);
                    Tags.show(foe, K_RES, "REVERSED", 0xFF7CFF7C, 20);
                    // The 6 meter is added whether or not the attacker was inverted; the word
                    // follows speak's rules.
                    r.addResource(6);
                    speak(r, foe);
                });
            }
            return false;
        }
        // Too Fast to Touch also halves the first blow in its window and closes the window.
        if (applies && r.action instanceof TooFast && now < st.dodgeUntil) {
            st.dodgeUntil = 0;
            ActionData.of(r).flag = true;
            hit.damage *= 0.5f;
            class_1309 foe = hit.attacker;
            // The sidestep runs one tick later, after this hit resolves.
            r.schedule(1, () -> sidestep(r, foe));
        }
        return false;
    }

    @Override
    public void onDamaged(StandRuntime r, float amount) {
        State st = (State) r.st();
        // Only blows of 3 or more damage taken in Heaven shorten the window.
        if (heavenOn(r) && amount >= 3.0f) {
            // Cuts 20 ticks but never below the next tick. With 150 ticks left, 130 remain; with
            // 10 left, the window ends on the next tick, when heavenTick calls endHeaven.
            st.mihUntil = Math.max(r.now() + 1, st.mihUntil - OUT_OF_STEP);
            Tags.show(r.p, K_RES, "OUT OF STEP -1s", 0xFFFF5A5A, 20);
        }
    }

    @Override
    public void onRemove(StandRuntime r) {
        // Full teardown: inside-out foes, field, wind-up cues, then a silent endHeaven and the
        // last two labels.
        State st = (State) r.st();
        for (class_1309 e : st.inverted.keySet()) uninvert(e);
        st.inverted.clear();
        st.invPulse.clear();
        endField(r, st);
        for (class_3222 sp : st.chargeViewers)
            if (!sp.method_31481()) Net.cue(sp, 62, 0, 0, 0, r.p.method_5628());
        st.chargeViewers.clear();
        endHeaven(r, null);
        Tags.clear(r.p, K_ASC);
        Tags.clear(r.p, K_FIN);
    }

    @Override
    public void onDesummon(StandRuntime r) {
        // Ends Heaven with a label and recovery if it was running, then ends any field.
        endHeaven(r, "HEAVEN FADES");
        endField(r, (State) r.st());
    }

    // ---- move scaffolding ----

    /** Base-move parent: keys flip to the accelerated move while Heaven is on. */
    abstract static class CMove extends Move {
        /**
         * The slot whose Heaven substitute this move hands its key to.
         */
        final Slot slot;

        CMove(String name, int cooldown, Slot slot) {
            super(name, cooldown);
            this.slot = slot;
        }

        /**
         * In Heaven, presses on this key go to heavenPress instead of this move.
         */
        @Override public boolean followUp(StandRuntime r) { return heavenPress(r, slot); }

        @Override
        public String label(int f) {
            // The name switches to the substitute's only when the Heaven flag is set and the slot
            // has a substitute.
            return heavenFlag(f) && MIH[slot.ordinal()] != null ? MIH[slot.ordinal()].name : name;
        }

        @Override public boolean hudUsable(int f) { return true; }
    }

    // ---- base moves ----

    /** Heavy. 7-tick windup, 4 dmg, a drop-safe push with lift. */
    static final class GravityReversal extends CMove {
        GravityReversal() {
            // Base cooldown 70 and 10 stamina; in Heaven this key starts Afterimage Rush instead.
            super("Gravity Reversal", 70, Slot.HEAVY);
            stamina = 10;
            info = "7-tick windup, 4 dmg, 3.6 reach (a foe just off your aim still counts), "
                    + "14 stun; their gravity turns over and they fall upward, coming down about a block further off - still in your reach (never over a drop or into the void). "
                    + "Landing it clean speaks a word";
        }

        @Override
        public boolean start(StandRuntime r) {
            ActionData.reset(r);
            r.anim(3);
            // The windup is scaled through the kit's ticks, and the hit lands on the tick that
            // equals it.
            r.windup(r.kit.ticks(r, REVERSAL_WINDUP));
            r.sound(class_3417.field_15000, 1.0f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            int w = r.kit.ticks(r, REVERSAL_WINDUP);
            ActionData d = ActionData.of(r);
            if (t < w) {
                // Wind-up dust gathers 2.2 blocks ahead at chest height, with two side streams
                // angled inward.
                class_243 c = r.p.method_19538().method_1019(r.flatLook().method_1021(2.2));
                if (t % 2 == 0)
                    r.level().method_14199(GREEN_SMALL, c.field_1352, c.field_1351 + 1, c.field_1350, 3, 0.3, 0.3, 0.3, 0);
                // two side streams drawing inward
                if (t % 3 == 0) {
                    class_243 f = r.flatLook();
                    // A horizontal vector perpendicular to the look, used to place the side
                    // streams.
                    class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
                    for (int i = -1; i <= 1; i += 2) {
                        class_243 tip = c.method_1019(side.method_1021(i * 1.1)).method_1031(0, 0.6, 0);
                        r.level().method_14199(class_2398.field_11207, tip.field_1352, tip.field_1351, tip.field_1350,
                                0, -side.field_1352 * i, 0.1, -side.field_1350 * i, 0.08);
                    }
                }
                return true;
            }
            if (t == w) {
                r.anim(4);
                // The same forgiving touch pick as Inside Out, so a foe just off your aim still
                // counts.
                class_1309 foe = touchTarget(r, TOUCH_REACH, TOUCH_RADIUS, TOUCH_CONE);
                if (foe != null) {
                    // 4 damage, 14 stun, a 1.2 push and 0.6 lift, directed straight away from you
                    // and trimmed by safe.
                    Hit hit = Hit.of(r.p, foe, 4f).stun(14).push(REVERSAL_PUSH, REVERSAL_LIFT)
                            .flags(1);
                    hit.dir(foe.method_19538().method_1020(r.p.method_19538()));
                    Combat.hit(safe(hit));
                    // Only a clean landing shows the label and particles and speaks a word.
                    if (hit.landed && !hit.blocked && !hit.perfectGuarded) {
                        d.fired = true; // a clean landing skips the whiff recovery
                        Tags.show(foe, K_RES, "FELL UPWARD", 0xFF7CFF7C, 20);
                        speak(r, foe);
                        class_243 o = flat(foe.method_19538().method_1020(r.p.method_19538()));
                        class_3218 l = r.level();
                        for (int i = 0; i < 8; i++)
                            l.method_14199(class_2398.field_11207, foe.method_23317(),
                                    foe.method_23318() + 0.2 + i * 0.2, foe.method_23321(), 0, o.field_1352, 0.4, o.field_1350, 0.2);
                        l.method_14199(class_2398.field_11203, foe.method_23317(), foe.method_23318() + 0.1, foe.method_23321(),
                                6, 0.3, 0.05, 0.3, 0.04);
                        l.method_14199(INVERT, foe.method_23317(), foe.method_23318() + 1, foe.method_23321(),
                                10, 0.3, 0.5, 0.3, 0);
                        r.soundAt(foe.method_19538(), class_3417.field_14895, 1.0f, 0.6f);
                    }
                    // This sound plays whenever a foe was picked, even if the hit was blocked.
                    r.soundAt(foe.method_19538(), class_3417.field_14999, 1.2f, 0.7f);
                }
                // A 12-tick whiff recovery, scaled the same way, for a miss or a guarded hit.
                if (!d.fired) r.recover(r.kit.ticks(r, 12));
            }
            // The action runs 10 scaled ticks past the strike.
            return t < w + r.kit.ticks(r, 10);
        }
    }

    /** Signature. Turns a foe inside out; touching an inside-out foe turns them back. */
    static final class InsideOut extends CMove {
        InsideOut() {
            // Base cooldown 60 and 8 stamina; in Heaven this key starts Knife Volley.
            super("Inside Out", 60, Slot.SIGNATURE);
            stamina = 8;
            info = "6-tick windup palm, 2.5 dmg, 3.6 reach (a foe just off your aim still counts). "
                    + "Clean: INSIDE OUT for 4 s (0.5 dmg/s bleed, -15% speed), shown on them "
                    + "as raw red flesh. Touch an inside-out foe again "
                    + "(this or Fall Away): it turns back - 4.2 dmg burst, +8 meter, a word. An "
                    + "inside-out foe's own blows on you land 20% softer. Guarded touches do nothing";
        }

        @Override
        public boolean start(StandRuntime r) {
            ActionData.reset(r);
            r.anim(9);
            r.windup(r.kit.ticks(r, 6));
            r.sound(class_3417.field_14919, 0.8f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            int w = r.kit.ticks(r, 6);
            if (t < w && t % 2 == 0) {
                // During the wind-up, flesh and green dots circle in opposite phase two blocks
                // ahead at chest height.
                class_243 c = r.p.method_19538().method_1019(r.flatLook().method_1021(2.0)).method_1031(0, 1, 0);
                double a = t * 0.9;
                r.level().method_14199(FLESH, c.field_1352 + Math.cos(a) * 0.35, c.field_1351 + Math.sin(a) * 0.35, c.field_1350,
                        1, 0, 0, 0, 0);
                r.level().method_14199(GREEN_SMALL, c.field_1352 - Math.cos(a) * 0.35, c.field_1351 - Math.sin(a) * 0.35, c.field_1350,
                        1, 0, 0, 0, 0);
            }
            if (t == w) {
                class_1309 foe = touchTarget(r, TOUCH_REACH, TOUCH_RADIUS, TOUCH_CONE);
                if (foe != null) {
                    // 2.5 damage, 8 stun and a 0.3 push; touch then reads the hit's outcome to
                    // decide between turning out and turning back.
                    Hit hit = Hit.of(r.p, foe, 2.5f).stun(8).push(0.3).flags(1);
                    Combat.hit(safe(hit));
                    touch(r, foe, hit);
                } else {
                    // The whiff recovery applies only when no one was picked; a guarded touch
                    // skips it.
                    r.recover(r.kit.ticks(r, 10));
                }
                r.sound(class_3417.field_14863, 1.0f, 0.7f);
            }
            return t < w + r.kit.ticks(r, 6);
        }
    }

    /** Field. {@link #FIELD_TICKS} of foes pushed away and incoming shots turned back. */
    static final class GravityInversion extends CMove {
        GravityInversion() {
            super("Gravity Inversion", 180, Slot.SPECIAL_1);
            // Costs 25 Heaven; canStart checks the meter before start spends it.
            resourceCost = FIELD_COST;
            info = "25 Heaven: for 3.5 s, everyone within 6 blocks falls away from you - drifting outward about 2 blocks/s, hopping lightly off the floor "
                    + "and falling slow (never over a drop) - and shots flying in are turned away. "
                    + "You stay free to act";
        }

        @Override
        public boolean canStart(StandRuntime r) {
            // On a shortfall, denies the move and puts a 10-tick cooldown on the slot.
            if (r.resource >= FIELD_COST) return true;
            r.deny("Needs " + FIELD_COST + " Heaven");
            r.setCooldown(Slot.SPECIAL_1, 10);
            return false;
        }

        @Override
        public boolean start(StandRuntime r) {
            State st = (State) r.st();
            r.spendResource(FIELD_COST);
            // fieldTick drives the field from here, so it keeps running while you act.
            st.fieldUntil = r.now() + FIELD_TICKS;
            // Clears the reflected set, so shots turned by an earlier field can be turned again.
            st.turned.clear();
            r.anim(7);
            r.sound(class_3417.field_14825, 1.4f, 0.5f);
            r.sound(class_3417.field_14891, 1.0f, 0.6f);
            r.sound(class_3417.field_14703, 1.2f, 0.5f);
            Tags.show(r.p, K_FIELD, "GRAVITY INVERTED " + secs(FIELD_TICKS), 0xFF7CFF7C, 15);
            // An outer green ring, then rings widening over the next four ticks.
            class_3218 l = r.level();
            class_243 c = r.p.method_19538();
            ring(l, c, FIELD_R, GREEN, 36, 0);
            // Four scheduled rings, one per tick, at your position then: radii 1.6, 2.8, 4.0 and
            // 5.2 with 15, 20, 25 and 30 dust, the last in the brighter green.
            for (int k = 1; k <= 4; k++) {
                double rr = 1.2 * k + 0.4;
                int n = 10 + k * 5;
                class_2390 dust = k == 4 ? GREEN : GREEN_SMALL;
                r.schedule(k, () -> ring(r.level(), r.p.method_19538(), rr, dust, n, 0));
            }
            l.method_14199(class_2398.field_11203, c.field_1352, c.field_1351 + 0.1, c.field_1350, 0, 0, 0, 0, 0);
            return false;
        }
    }

    /** Special 2. A drop-safe push in a cone that also counts as a touch. */
    static final class FallAway extends CMove {
        FallAway() {
            super("Fall Away", 90, Slot.SPECIAL_2);
            // Costs 15 Heaven and 6 stamina; in Heaven this key starts Left Behind.
            resourceCost = FALL_COST;
            stamina = 6;
            info = "15 Heaven, 6-tick windup: a 90-degree cone 5 blocks out, 1 dmg, 6 stun, "
                    + "they fall 2 blocks away (trimmed at any drop). A touch: "
                    + "turns them inside out, or an inside-out foe back. "
                    + "Shots in the cone turn away";
        }

        @Override
        public boolean canStart(StandRuntime r) {
            if (r.resource >= FALL_COST) return true;
            r.deny("Needs " + FALL_COST + " Heaven");
            r.setCooldown(Slot.SPECIAL_2, 10);
            return false;
        }

        @Override
        public boolean start(StandRuntime r) {
            ActionData.reset(r);
            // The meter is spent at start, so a whiff still costs it.
            r.spendResource(FALL_COST);
            r.anim(7);
            r.windup(r.kit.ticks(r, 6));
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            int w = r.kit.ticks(r, 6);
            class_3218 l = r.level();
            if (t == w) {
                r.anim(24);
                class_243 c = r.p.method_19538();
                class_243 look = r.flatLook();
                boolean any = false;
                // An arc of 5 blocks with a 45-degree half-angle, a 90-degree cone, centred one
                // block up.
                for (class_1309 e : Hitbox.arc(l, r.p, c.method_1031(0, 1, 0), look, 5.0, 45.0)) {
                    if (!foe(r, e)) continue;
                    // 1 damage, 6 stun and a 2-block push straight away from you, trimmed by safe;
                    // touch then inverts the foe or turns it back.
                    Hit hit = Hit.of(r.p, e, 1f).stun(6).push(FALL_AWAY_PUSH).flags(2048);
                    hit.dir(e.method_19538().method_1020(c));
                    Combat.hit(safe(hit));
                    touch(r, e, hit);
                    // Any landed hit in the cone spares you the whiff recovery.
                    any |= hit.landed;
                }
                // Shots in front of you are sent off along your look.
                for (class_1676 sp : Shots.enemyProjectiles(l, r.p, c.method_1031(0, 1, 0), FIELD_R)) {
                    class_243 to = flat(sp.method_19538().method_1020(c));
                    // Only shots within about 45 degrees of your flat look (dot product at least
                    // 0.7) are redirected.
                    if (to.method_1026(look) < 0.7) continue;
                    if (TimeFields.isFrozen(sp)) continue;
                    class_243 v = sp.method_18798();
                    // Sent along your look at 80% of their old speed but at least 0.6, keeping 30%
                    // of their vertical speed. A shot at speed 2 leaves at 1.6.
                    class_243 nv = look.method_1021(Math.max(0.6, v.method_1033() * 0.8)).method_1031(0, v.field_1351 * 0.3, 0);
                    sp.method_18799(nv);
                    sp.field_6037 = true;
                }
                // Dust fanned across the 90-degree cone.
                for (int i = 0; i < 14; i++) {
                    // Fourteen rays spaced 90/13, about 6.9 degrees, apart from -45 to +45.
                    class_243 d = Shots.spread(look, -45.0 + i * 90.0 / 13.0, 0);
                    class_243 from = c.method_1019(d.method_1021(2.0)).method_1031(0, 0.9, 0);
                    l.method_14199(GREEN, from.field_1352, from.field_1351, from.field_1350, 0, d.field_1352, 0, d.field_1350, 0.35);
                }
                r.sound(class_3417.field_15000, 1.4f, 0.5f);
                if (!any) r.recover(r.kit.ticks(r, 8));
            }
            return t < w + r.kit.ticks(r, 6);
        }
    }

    /** Defensive. A counter window: the next blow is halved and its thrower is touched and pushed off. */
    static final class ReversedBlow extends CMove {
        ReversedBlow() {
            // Base cooldown 100 and no stamina cost; onIncoming does the countering while this
            // move keeps the window open.
            super("Reversed Blow", 100, Slot.DEFENSIVE);
            info = "10-tick window: the next blow does half, its thrower is turned inside out "
                    + "(or back, if already inverted) and falls 2 blocks away; "
                    + "+6 meter and a word. Not ultimates, binds or bleeds. Whiff: 14 ticks open";
        }

        @Override
        public boolean start(StandRuntime r) {
            State st = (State) r.st();
            ActionData.reset(r);
            // Opens the counter window that onIncoming checks.
            st.counterUntil = r.now() + COUNTER_WINDOW;
            r.anim(18);
            r.sound(class_3417.field_14751, 1.0f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            if (t < COUNTER_WINDOW) return true;
            // Reaching the end of the window without a countered blow gives the 14-tick whiff
            // recovery; a counter sets the flag and skips it.
            if (t == COUNTER_WINDOW && !ActionData.of(r).flag)
                r.recover(14);
            return false;
        }

        @Override
        public void end(StandRuntime r, boolean interrupted) {
            State st = (State) r.st();
            // Ending or interrupting the move always closes the window.
            st.counterUntil = 0;
        }
    }

    /** Mobility. Up and forward, slow descent, no fall damage. */
    static final class FallUpward extends CMove {
        FallUpward() {
            super("Fall Upward", 60, Slot.MOBILITY);
            stamina = 8;
            info = "Fall up and forward about 5 blocks, drifting down slowly; no fall damage";
        }

        @Override
        public boolean start(StandRuntime r) {
            class_243 f = r.flatLook();
            // 0.95 forward and 0.62 up in one impulse.
            r.velocity(f.method_1021(0.95).method_1031(0, 0.62, 0));
            // A 24-tick status effect with amplifier 0, its particles hidden.
            r.p.method_6092(new class_1293(class_1294.field_5906, 24, 0, false, false, true));
            class_243 c = r.p.method_19538();
            r.level().method_14199(GREEN, c.field_1352, c.field_1351 + 0.1, c.field_1350, 12, 0.4, 0.05, 0.4, 0.05);
            r.sound(class_3417.field_14915, 1.0f, 1.3f);
            return false;
        }
    }

    /** Ultimate. A warned 1.5 s wind-up, then the price is paid and Made in Heaven starts. */
    static final class Ascension extends CMove {
        Ascension() {
            super("Made in Heaven", 200, Slot.ULTIMATE);
            // The static cost is the 58 floor; the real price is read in canStart and again when
            // it is charged at the end of the wind-up.
            resourceCost = ASC_MIN;
            info = "Costs 88 Heaven minus 3 per word spoken (58 from 10 words on); the HUD shows the price right now. "
                    + "Words reset when you ascend, so the next one starts at 88 again. A 1.5 s wind-up everyone within 64 blocks is warned of; "
                    + "a heavy blow (12+ stun), a grab or an ultimate breaks it, lighter blows don't (meter kept, 10 s cooldown). "
                    + "Then 10 s of Made in Heaven: +45% speed, windups and recoveries x0.6, its own moves on every key with cooldowns running 1.5x, "
                    + "others' shots slowed by half near you, afterimages; you take +15% and every clean 3+ dmg blow cuts 1 s. "
                    + "H inside: Heaven's Finale. Afterwards: 60 s before Heaven again";
        }

        /**
         * Shows no cost while Heaven is on; otherwise prices the extra counter with ascCostFor.
         */
        @Override public float hudCost(int f, int extra) { return heavenFlag(f) ? 0 : ascCostFor(extra); }

        @Override public String costText() { return "88 - 3/word, min 58"; }

        @Override
        public boolean canStart(StandRuntime r) {
            // Uses the live price, so more words lower the bar.
            float cost = ascCost(r);
            if (r.resource >= cost) return true;
            r.deny(ascDeny(r));
            r.setCooldown(Slot.ULTIMATE, 10);
            return false;
        }

        @Override
        public boolean start(StandRuntime r) {
            State st = (State) r.st();
            ActionData.reset(r);
            r.anim(7);
            // A fixed 30-tick wind-up, not scaled.
            r.windup(ASC_WINDUP);
            r.sound(class_3417.field_14891, 2.0f, 0.5f);
            r.sound(class_3417.field_19167, 2.0f, 0.7f);
            // Closes any earlier wind-up cues before sending new ones.
            for (class_3222 sp : st.chargeViewers)
                if (!sp.method_31481()) Net.cue(sp, 62, 0, 0, 0, r.p.method_5628());
            st.chargeViewers.clear();
            // Cues every player within 64 blocks, yourself included, and keeps them for the
            // closing cue.
            for (class_3222 sp : r.level().method_18456()) {
                if (sp != r.p && sp.method_5858(r.p) > VIEW * VIEW) continue;
                Net.cue(sp, 60, ASC_WINDUP, sp == r.p ? 0 : 1, 0, r.p.method_5628());
                st.chargeViewers.add(sp);
            }
            Tags.show(r.p, K_ASC, "ASCENDING TO HEAVEN " + secs(ASC_WINDUP), 0xFFF0F0F0, 15);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            class_3218 l = r.level();
            class_243 c = r.p.method_19538();
            // Three dots circle at radius 2.2 while a ring shrinks from 3.6 blocks, down to 1.28
            // on tick 29.
            if (t < ASC_WINDUP) {
                for (int k = 0; k < 3; k++) {
                    double a = t * 0.42 + k * Math.PI * 2 / 3.0;
                    double y = t % 15 * 0.22 + k * 0.4;
                    l.method_14199(k == 0 ? HEAVEN : GREEN_SMALL, c.field_1352 + Math.cos(a) * 2.2,
                            c.field_1351 + y, c.field_1350 + Math.sin(a) * 2.2, 1, 0, 0, 0, 0);
                }
                if (t % 3 == 0)
                    ring(l, c, 3.6 - t * 0.08, HEAVEN_SMALL, 18, t * 0.1);
                if (t % 10 == 0) {
                    Tags.show(r.p, K_ASC, "ASCENDING TO HEAVEN " + secs(ASC_WINDUP - t), 0xFFF0F0F0, 15);
                    r.sound(class_3417.field_17265, 1.6f, 0.5f + t * 0.02f);
                }
                return true;
            }
            if (t == ASC_WINDUP) {
                // The price is read again and charged only now, after the wind-up.
                float cost = ascCost(r);
                if (!r.spendResource(cost)) {
                    r.deny(ascDeny(r));
                    return false;
                }
                Tags.clear(r.p, K_ASC);
                r.anim(24);
                // startHeaven closes the wind-up cues, so end finds Heaven on and returns early.
                startHeaven(r);
            }
            // The action holds three more ticks after ascending.
            return t < ASC_WINDUP + 3;
        }

        @Override
        public void end(StandRuntime r, boolean interrupted) {
            State st = (State) r.st();
            // Once Heaven has started there is nothing to undo.
            if (heavenOn(r)) return;
            for (class_3222 sp : st.chargeViewers)
                if (!sp.method_31481()) Net.cue(sp, 62, 0, 0, 0, r.p.method_5628());
            st.chargeViewers.clear();
            Tags.clear(r.p, K_ASC);
            // Only an interrupted wind-up shows the broken label.
            if (interrupted) Tags.show(r.p, K_RES, "ASCENSION BROKEN", 0xFFFF5A5A, 25);
        }
    }

    // ---- Made in Heaven substitutions ----

    /** Jab in Heaven: a faster three-blow chain. */
    static final class AcceleratedStrikes extends Move {
        AcceleratedStrikes() {
            // A zero base cooldown: its rest after the third blow is set as a Heaven cooldown
            // instead.
            super("Accelerated Strikes", 0);
            info = "3 blows, 1.1 / 1.1 / 1.5 dmg, 3.2 reach, at Heaven's speed "
                    + "(rests 18 Heaven ticks after the third)";
        }

        /**
         * Per-blow damage, stun and push, indexed by the chain position.
         */
        static final float[] DMG = {1.1f, 1.1f, 1.5f};
        static final int[] STUN = {5, 5, 10};
        static final double[] PUSH = {0.3, 0.3, 1.0};

        @Override
        public boolean start(StandRuntime r) {
            State st = (State) r.st();
            ActionData d = ActionData.reset(r);
            // More than 14 ticks since the last blow restarts the chain at the first blow.
            if (r.now() - st.chainAt > 14) st.chainIdx = 0;
            d.count = st.chainIdx % DMG.length;
            // The third blow uses animation 4; the first two alternate between 1 and 2.
            r.anim(d.count == DMG.length - 1 ? 4 : (d.count % 2 == 0 ? 1 : 2));
            r.windup(r.kit.ticks(r, 3));
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            State st = (State) r.st();
            ActionData d = ActionData.of(r);
            int i = d.count;
            int w = r.kit.ticks(r, 3);
            boolean fin = i == DMG.length - 1;
            if (t == w) {
                // Each blow is a Strike with the jab reach and flag 2048.
                Strike.of(DMG[i]).reach(JAB_REACH).stun(STUN[i]).push(PUSH[i])
                        .flags(2048).sound(class_3417.field_14706, 1.6f).hit(r);
                // Advances the chain only when the blow is thrown, so an interrupted wind-up
                // repeats the same blow.
                st.chainIdx = i + 1;
                st.chainAt = r.now();
                // After the third blow the chain resets and the key rests 18 Heaven ticks (12
                // real).
                if (fin) {
                    st.chainIdx = 0;
                    mihCooldown(r, Slot.JAB, 18f);
                }
                class_243 c = r.p.method_19538().method_1019(r.flatLook().method_1021(1.8));
                r.level().method_14199(HEAVEN_SMALL, c.field_1352, c.field_1351 + 1.1, c.field_1350, 4, 0.3, 0.3, 0.3, 0.05);
            }
            // The third blow holds 8 scaled ticks afterward and the others hold 4.
            return t < w + r.kit.ticks(r, fin ? 8 : 4);
        }
    }

    /** A straight rush that hits everyone along it, leaving afterimages. */
    static final class AfterimageRush extends Move {
        AfterimageRush() {
            super("Afterimage Rush", 50);
            stamina = 8;
            info = "6-tick windup, then a 5-block rush: 2.8 dmg, 10 stun to everyone along it; "
                    + "leaves a trail of afterimages. Stops at walls";
        }

        @Override
        public boolean start(StandRuntime r) {
            ActionData d = ActionData.reset(r);
            // The rush direction is fixed at the start, so turning during the wind-up does not
            // steer it.
            d.dir = r.flatLook();
            r.anim(19);
            r.windup(r.kit.ticks(r, 10));
            r.sound(class_3417.field_14987, 1.2f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            ActionData d = ActionData.of(r);
            int w = r.kit.ticks(r, 10);
            class_3218 l = r.level();
            if (t < w) {
                // The wind-up previews the lane with a dot at each block, 1 to 5 blocks ahead.
                for (int i = 1; i <= 5; i++) {
                    class_243 p = r.p.method_19538().method_1019(d.dir.method_1021(i));
                    l.method_14199(HEAVEN_SMALL, p.field_1352, p.field_1351 + 0.15, p.field_1350, 1, 0.05, 0, 0.05, 0);
                }
                return true;
            }
            // Four rush ticks at 1.25 per tick cover about 5 blocks, with a slight downward pull.
            if (t >= w && t < w + 4) {
                if (t == w) r.anim(20);
                class_243 from = r.p.method_19538().method_1031(0, 0.5, 0);
                // A block within 1.6 blocks ahead stops the rush, and the flag keeps it stopped
                // for the remaining rush ticks.
                class_243 wall = Hitbox.blockHit(l, from, d.dir, 1.6, r.p);
                if (wall != null) {
                    r.velocity(class_243.field_1353);
                    d.flag = true;
                } else if (!d.flag) {
                    r.velocity(d.dir.method_1021(1.25).method_1031(0, -0.08, 0));
                }
                afterimage(r, 10);
                for (class_1309 e : Hitbox.capsule(l, r.p, r.p.method_19538().method_1031(0, 1, 0),
                        d.dir, 1.8, 1.0)) {
                    // hitIds lets each body be hit only once per rush.
                    if (!d.hitIds.add(e.method_5628())) continue;
                    Hit hit = Hit.of(r.p, e, 2.8f).stun(10).push(1.2)
                            .flags(2049);
                    hit.dir(d.dir);
                    if (Combat.hit(safe(hit))) d.fired = true;
                }
                return true;
            }
            if (t == w + 4) {
                // Brakes to 20% of horizontal speed after the rush.
                r.velocity(r.p.method_18798().method_18805(0.2, 1, 0.2));
                // The 10-tick whiff recovery applies only when no hit landed.
                if (!d.fired) r.recover(r.kit.ticks(r, 10));
            }
            return t < w + 4 + r.kit.ticks(r, 6);
        }
    }

    /** Five knives in a fan. */
    static final class KnifeVolley extends Move {
        KnifeVolley() {
            super("Knife Volley", 70);
            stamina = 8;
            info = "6-tick windup, then 5 knives in a 24-degree fan at double speed, "
                    + "0.9 dmg and 4 stun each";
        }

        @Override
        public boolean start(StandRuntime r) {
            r.anim(8);
            r.windup(r.kit.ticks(r, 10));
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            int w = r.kit.ticks(r, 10);
            if (t == w) {
                class_243 f = r.look();
                class_243 o = r.origin();
                // Five knives at -12, -6, 0, 6 and 12 degrees, a 24-degree fan.
                for (int i = -2; i <= 2; i++) {
                    StandProjectileEntity knife = Shots.projectile(r, "knife", 0.9f, 4);
                    knife.life = 30;
                    // Each knife has a 30-tick life, fires from r.origin() at speed 2.2, and does
                    // 0.9 damage with 4 stun.
                    Shots.fire(r, knife, o, Shots.spread(f, i * 6, 0), 2.2);
                }
                r.sound(class_3417.field_15001.comp_349(), 1.0f, 1.8f);
            }
            return t < w + r.kit.ticks(r, 6);
        }
    }

    /** Step behind a foe ahead; a short dash if there is none or no safe spot. */
    static final class Overtake extends Move {
        Overtake() {
            super("Overtake", 80);
            stamina = 8;
            info = "Step to just behind a foe up to 10 blocks ahead (clear line only, never into a hazard) "
                    + "and face them; an afterimage stays where you were and they see BEHIND YOU. No foe: a short dash (rests 20 Heaven ticks)";
        }

        @Override
        public boolean start(StandRuntime r) {
            class_3218 l = r.level();
            // Picks a body up to 10 blocks off within a 35-degree cone, then requires it to pass
            // foe.
            class_1309 foe = findTarget(r, 10, 35);
            if (foe != null && foe(r, foe)) {
                double back = 1.6;
                // The three spots are measured from where the foe faces, not from you.
                class_243 f = flat(foe.method_5720());
                // Tried in order: 1.6 blocks behind the foe, then 1.6 to each side.
                class_243[] spots = {
                        foe.method_19538().method_1019(f.method_1021(-back)),
                        foe.method_19538().method_1019(new class_243(-f.field_1350, 0, f.field_1352).method_1021(-back)),
                        foe.method_19538().method_1019(new class_243(-f.field_1350, 0, f.field_1352).method_1021(back)),
                };
                for (class_243 s : spots) {
                    // A spot needs a clear line from your eye to 1.2 above it and must pass fits.
                    if (!Hitbox.los(l, r.p.method_33571(), s.method_1031(0, 1.2, 0), r.p)
                            || !fits(l, r.p, s))
                        continue;
                    class_243 was = r.p.method_19538();
                    // The afterimage is left at your old spot before the teleport.
                    afterimage(r, 14);
                    if (!placeSafely(l, r.p, s)) continue;
                    // Face the foe.
                    class_243 to = foe.method_19538().method_1020(s);
                    // Yaw from the new spot to the foe, in the game's atan2(-x, z) convention.
                    float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
                    // A second move to the same spot, this time turning you to face the foe.
                    r.p.field_13987.method_14363(s.field_1352, s.field_1351, s.field_1350, yaw, r.p.method_36455());
                    Tags.show(foe, K_RES, "BEHIND YOU", 0xFF7CC8FF, 20);
                    l.method_14199(HEAVEN, was.field_1352, was.field_1351 + 1, was.field_1350, 10, 0.3, 0.6, 0.3, 0.02);
                    l.method_14199(HEAVEN, s.field_1352, s.field_1351 + 1, s.field_1350, 10, 0.3, 0.6, 0.3, 0.02);
                    r.soundAt(s, class_3417.field_14987, 1.4f, 2.0f);
                    r.recover(r.kit.ticks(r, 4));
                    return false;
                }
            }
            // Fallback when there is no foe or no usable spot: a short forward dash, a denial, and
            // a 20-Heaven-tick rest that replaces the move's Heaven cooldown.
            r.velocity(r.flatLook().method_1021(1.0).method_1031(0, 0.1, 0));
            afterimage(r, 10);
            r.deny("No way past them");
            mihCooldown(r, Slot.SPECIAL_1, 20f);
            r.recover(r.kit.ticks(r, 8));
            return false;
        }
    }

    /** Everyone near you is slowed; nearby shots slow down too. */
    static final class LeftBehind extends Move {
        LeftBehind() {
            super("Left Behind", 140);
            stamina = 6;
            info = "Everyone within 5 blocks is LEFT BEHIND: -30% speed for 2.5 s. "
                    + "Shots within 8 blocks slow to a crawl";
        }

        @Override
        public boolean start(StandRuntime r) {
            State st = (State) r.st();
            class_3218 l = r.level();
            class_243 c = r.p.method_19538();
            int now = r.now();
            // Every foe within 5 blocks of a point one block above your feet.
            for (class_1309 e : Hitbox.sphere(l, r.p, c.method_1031(0, 1, 0), 5.0)) {
                if (!foe(r, e)) continue;
                slow(e, LEFT_SLOW, -0.3);
                // Casting again on a foe already slowed refreshes its expiry; leftTick lifts the
                // slow when it runs out.
                st.leftBehind.put(e, now + LEFT_TICKS);
                Tags.show(e, K_LEFT, "LEFT BEHIND " + secs(LEFT_TICKS), 0xFF7CC8FF, 15);
                l.method_14199(HEAVEN_SMALL, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                        8, 0.3, 0.5, 0.3, 0);
            }
            // Shots within 8 blocks keep 40% of their speed.
            for (class_1676 sp : Shots.enemyProjectiles(l, r.p, c.method_1031(0, 1, 0), 8.0)) {
                if (TimeFields.isFrozen(sp)) continue;
                sp.method_18799(sp.method_18798().method_1021(0.4));
                sp.field_6037 = true;
            }
            ring(l, c, 5.0, HEAVEN, 30, 0);
            r.anim(15);
            r.sound(class_3417.field_15045, 1.6f, 2.0f);
            // A 4-tick scaled recovery; the move has no tick phase.
            r.recover(r.kit.ticks(r, 4));
            return false;
        }
    }

    /** Defensive in Heaven: a dodge window that halves the blow and steps you aside. */
    static final class TooFast extends Move {
        TooFast() {
            super("Too Fast to Touch", 80);
            info = "10-tick window: the next blow does half and you are already 2.5 blocks to the side, "
                    + "an afterimage taking your place. Not ultimates, binds or bleeds. "
                    + "Whiff: 14 ticks open";
        }

        @Override
        public boolean start(StandRuntime r) {
            State st = (State) r.st();
            ActionData.reset(r);
            // Opens the dodge window that onIncoming checks.
            st.dodgeUntil = r.now() + DODGE_WINDOW;
            r.anim(18);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            if (t < DODGE_WINDOW) return true;
            // No dodged blow by the end of the window gives the 14-tick whiff recovery.
            if (t == DODGE_WINDOW && !ActionData.of(r).flag) r.recover(14);
            return false;
        }

        @Override
        public void end(StandRuntime r, boolean interrupted) {
            State st = (State) r.st();
            // Ending or interrupting the move always closes the window.
            st.dodgeUntil = 0;
        }
    }

    /** Too Fast to Touch's step: to either side of the attacker's line, else straight away. */
    static void sidestep(StandRuntime r, class_1309 foe) {
        class_3218 l = r.level();
        // The line runs from the attacker to you; with no attacker, or one standing exactly on
        // you, it points backward from your look.
        class_243 perp = foe != null
                ? flat(r.p.method_19538().method_1020(foe.method_19538()))
                : r.flatLook().method_1021(-1);
        if (perp == class_243.field_1353) perp = r.flatLook().method_1021(-1);
        // Horizontal perpendicular to that line.
        class_243 side = new class_243(-perp.field_1350, 0, perp.field_1352);
        // Tries one side, then the other, then straight away from the attacker.
        for (class_243 off : new class_243[]{side, side.method_1021(-1), perp}) {
            // Up to 2.5 blocks, limited by safeDistance.
            double go = Math.min(2.5, safeDistance(l, r.p.method_19538(), off, 2.5));
            // A direction offering less than a full block, or a spot that does not fit, is
            // skipped.
            if (go < 1.0 || !fits(l, r.p, r.p.method_19538().method_1019(off.method_1021(go)))) continue;
            // If every placement fails, you stay put, and the blow has still been halved.
            afterimage(r, 12);
            if (placeSafely(l, r.p, r.p.method_19538().method_1019(off.method_1021(go)))) {
                Tags.show(r.p, K_RES, "TOO FAST", 0xFF7CC8FF, 15);
                r.sound(class_3417.field_14987, 1.0f, 2.0f);
                return;
            }
        }
    }

    static final class AcceleratedDash extends Move {
        AcceleratedDash() {
            super("Accelerated Dash", 36);
            stamina = 6;
            info = "A 7-block burst along your look, afterimages behind";
        }

        @Override
        public boolean start(StandRuntime r) {
            class_243 f = r.flatLook();
            afterimage(r, 10);
            // One impulse of 1.7 along your flat look with a 0.15 lift.
            r.velocity(f.method_1021(1.7).method_1031(0, 0.15, 0));
            r.sound(class_3417.field_14987, 1.2f, 1.8f);
            return false;
        }
    }

    /** Ultimate in Heaven: a telegraphed rush that ends Made in Heaven either way. */
    static final class Finale extends Move {
        Finale() {
            super("Heaven's Finale", 0);
            info = "16-tick telegraph: a lane of light 9 blocks ahead (FINALE over you). "
                    + "Then a rush down it: 8 dmg, 16 stun, 2-block push to everyone in it "
                    + "(guard takes 70% off). Ends Made in Heaven either way; any hitstun "
                    + "during the telegraph breaks it and ends the window too";
        }

        @Override
        public boolean start(StandRuntime r) {
            ActionData d = ActionData.reset(r);
            // Direction and start point are fixed, so the telegraphed lane is the one the rush
            // follows.
            d.dir = r.flatLook();
            d.point = r.p.method_19538();
            r.anim(19);
            // A fixed 16-tick telegraph, not scaled.
            r.windup(FINALE_TELEGRAPH);
            Tags.show(r.p, K_FIN, "HEAVEN'S FINALE", 0xFFF0F0F0, 22);
            r.sound(class_3417.field_14703, 2.0f, 0.6f);
            r.sound(class_3417.field_15043, 1.6f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime r, int t) {
            ActionData d = ActionData.of(r);
            class_3218 l = r.level();
            if (t < FINALE_TELEGRAPH) {
                if (t % 2 == 0)
                    for (int i = 1; i <= 9; i++) {
                        class_243 p = d.point.method_1019(d.dir.method_1021(i));
                        l.method_14199(HEAVEN, p.field_1352, p.field_1351 + 0.12, p.field_1350, 1, 0.25, 0, 0.25, 0);
                    }
                return true;
            }
            // Four rush ticks at 2.2 per tick.
            if (t < FINALE_TELEGRAPH + 4) {
                if (t == FINALE_TELEGRAPH) {
                    r.anim(20);
                    r.sound(class_3417.field_14717.comp_349(), 1.6f, 1.4f);
                }
                class_243 from = r.p.method_19538().method_1031(0, 0.5, 0);
                // A wall ahead stops the rush for the rest of the lane.
                if (!d.flag && Hitbox.blockHit(l, from, d.dir, 2.4, r.p) == null)
                    r.velocity(d.dir.method_1021(2.2).method_1031(0, -0.08, 0));
                else {
                    // A block within 2.4 blocks ahead stops the rush, and the flag keeps it
                    // stopped.
                    d.flag = true;
                    r.velocity(class_243.field_1353);
                }
                afterimage(r, 12);
                for (class_1309 e : Hitbox.capsule(l, r.p, r.p.method_19538().method_1031(0, 1, 0),
                        d.dir, 2.6, 1.2)) {
                    // hitIds lets each body be hit only once per rush.
                    if (!d.hitIds.add(e.method_5628())) continue;
                    // 8 damage, 16 stun and a 2-block push along the lane, trimmed by safe.
                    Hit hit = Hit.of(r.p, e, FINALE_DMG).stun(16).push(2.0)
                            .flags(2113);
                    hit.dir(d.dir);
                    if (Combat.hit(safe(hit))) {
                        d.fired = true;
                        l.method_14199(class_2398.field_17909, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                                1, 0, 0, 0, 0);
                        Tags.show(e, K_RES, "THE FINALE", 0xFFF0F0F0, 25);
                    }
                }
                return true;
            }
            // Ends Heaven on the tick after the rush; heavenTick let the window run past mihUntil
            // until now.
            if (t == FINALE_TELEGRAPH + 4) {
                r.velocity(r.p.method_18798().method_18805(0.2, 1, 0.2));
                endHeaven(r, d.fired ? "HEAVEN ENDS" : "THE FINALE MISSED - HEAVEN ENDS");
                // A miss adds a 16-tick recovery after endHeaven's own.
                if (!d.fired) r.recover(16);
            }
            return false;
        }

        @Override
        public void end(StandRuntime r, boolean interrupted) {
            Tags.clear(r.p, K_FIN);
            // A broken Finale still ends Heaven.
            if (interrupted && heavenOn(r))
                endHeaven(r, "FINALE BROKEN - HEAVEN ENDS");
        }
    }
}
