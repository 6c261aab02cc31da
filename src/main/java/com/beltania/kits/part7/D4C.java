/*
 * Runs a combat kit whose regular moves plant flag props, hide the user in the next world and
 * bring him back out, send a chasing double at a foe, and pin foes in place. Corpse parts gathered
 * along the way lower the price of a timed Love Train form, which swaps every slot to a second
 * move set. Each user's progress lives in one State from newState, and tick() advances the flag,
 * next-world, double, pin and Love Train steps in that order. Every regular press passes through
 * override first. The static HIDDEN and LIGHT sets feed a damage handler registered once.
 */
package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import com.beltania.registry.ModEntities;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Dirty Deeds Done Dirt Cheap: plants flags, slips into the next world between
 * two things, sends a foe's double after them, and with Corpse parts gathered
 * becomes Love Train - misfortune aimed at him lands on the foe until his own
 * attacks open a gap in the light.
 */
public class D4C extends StandKit {

    // ---- palette (dust colors) ------------------------------------------------
    static final class_2390 BLUE = new class_2390(new Vector3f(0.62f, 0.85f, 0.96f), 1.0f);
    static final class_2390 PINK = new class_2390(new Vector3f(0.95f, 0.45f, 0.70f), 0.9f);
    static final class_2390 STRIPE_RED = new class_2390(new Vector3f(0.85f, 0.15f, 0.18f), 0.9f);
    static final class_2390 STRIPE_WHITE = new class_2390(new Vector3f(0.97f, 0.97f, 0.97f), 0.9f);
    static final class_2390 STRIPE_BLUE = new class_2390(new Vector3f(0.15f, 0.25f, 0.62f), 0.9f);
    static final class_2390 TRACE = new class_2390(new Vector3f(0.9f, 0.7f, 0.85f), 0.45f);
    static final class_2390 CUBE = new class_2390(new Vector3f(0.62f, 0.62f, 0.66f), 1.1f);
    static final class_2390 CUBE_DARK = new class_2390(new Vector3f(0.30f, 0.30f, 0.34f), 0.9f);
    static final class_2390 GOLD = new class_2390(new Vector3f(1.0f, 0.83f, 0.30f), 1.2f);
    static final class_2390 GOLD_SMALL = new class_2390(new Vector3f(1.0f, 0.92f, 0.55f), 0.6f);
    static final class_2390 MISFORTUNE = new class_2390(new Vector3f(0.20f, 0.14f, 0.05f), 1.0f);
    /**
     * Block-particle effect built from one fixed block state; crumble() scatters it together with
     * the two grey cube dusts.
     */
    static final class_2388 CRUMBS = new class_2388(class_2398.field_11217, class_2246.field_10360.method_9564());

    // ---- tag keys -------------------------------------------------------------
    static final String K_FLAG = "d4_flag";
    /**
     * Label keys passed to Tags.show and Tags.clear; clearing by key lets each effect remove only
     * its own label. K_FLAG goes on flag boxes and K_DBL on the double's body. K_DBL_ON, K_PIN,
     * K_WOUND and K_ACC go on foes, K_MIS on victims or on the user, and K_RES on the user and on
     * foes hit by the ambush or the finale.
     */
    static final String K_WORLD = "d4_world";
    static final String K_DBL = "d4_dbl";
    static final String K_DBL_ON = "d4_dbl_on";
    static final String K_PIN = "d4_pin";
    static final String K_RES = "d4_res";
    static final String K_PART = "d4_part";
    static final String K_ASC = "d4_asc";
    static final String K_LT = "d4_lt";
    static final String K_GAP = "d4_gap";
    static final String K_MIS = "d4_mis";
    static final String K_WOUND = "d4_wound";
    static final String K_FIN = "d4_fin";
    static final String K_ACC = "d4_acc";

    /**
     * Corpse part names in the order they are awarded. gainPart shows PARTS[parts] and then
     * increments, so the nine entries also cap parts at 9, which is the denominator ltDeny prints.
     */
    static final String[] PARTS = {
        "LEFT ARM", "EYES", "HEART", "SPINE", "EARS", "LEGS", "RIGHT ARM", "TORSO", "HEAD"};

    // ---- numbers ----------------------------------------------------------------
    static final float FLAG_COST = 10f, HOP_COST = 20f, DOUBLE_COST = 20f;
    static final int FLAG_LIFE = 600;                 // 30 s
    /**
     * Blows a flag absorbs: flagStruck lowers hp once per counted blow, so the second counted blow
     * brings the flag down.
     */
    static final int FLAG_HP = 2;
    /**
     * Once this many flags stand, plant() removes the oldest (list index 0) before adding the new
     * one.
     */
    static final int MAX_FLAGS = 2;
    static final int FLAG_TELL = 6;
    /**
     * FLAG_RANGE caps the block ray that aims a new flag. FLAG_NEAR is how close a flag must be to
     * the user for sandwiched() and the slip-through label. FLAG_PIN is how close a foe must stand
     * to a flag for Half-Through and pinnable() to treat them as between two things.
     */
    static final double FLAG_RANGE = 8.0, FLAG_NEAR = 2.5, FLAG_PIN = 2.0;
    /**
     * The Between Worlds windup in ticks when sandwiched (4) or not (12), and how long the user
     * may stay inside before worldTick asks to come out (50 ticks, 2.5 s).
     */
    static final int HOP_FAST = 4, HOP_SLOW = 12, HOP_TICKS = 50;
    /**
     * Ticks between askExit and exitWorld; during them the exit spot is marked and the user is
     * held in place.
     */
    static final int EXIT_TELL = 6;
    /**
     * The farthest the user may get from the entry point while inside; past it, worldTick forces
     * an exit.
     */
    static final double HOP_LEASH = 12;
    /**
     * Double lifetime in ticks (6 s); sendDouble turns it into Dbl.until.
     */
    static final int DBL_LIFE = 120;
    /**
     * The windup of Another One, and the spacing in ticks between the sponge shots the double
     * fires once it is close.
     */
    static final int DBL_WINDUP = 8, FRAG_EVERY = 12;
    static final double DBL_SPEED = 0.27;             // 5.4 blocks/s
    /**
     * DBL_MEET is the flat distance at which the double and its original meet. DBL_FRAG_R is the
     * range inside which the double shoots. DBL_RANGE is how far Another One looks for a target.
     */
    static final double DBL_MEET = 1.4, DBL_FRAG_R = 4.5, DBL_RANGE = 12.0;
    /**
     * DBL_AWAY is the preferred spawn distance from the foe (3.5 is tried, then 3.0). INTO_DOUBLE
     * caps both Half-Through's push toward the double and Drawn to the Light's pull.
     */
    static final double DBL_AWAY = 3.5, INTO_DOUBLE = 2.5;
    /**
     * Counted blows needed to send a double back; the first of them only staggers it.
     */
    static final int DBL_BLOWS = 2;
    /**
     * Minimum ticks between two blows that count against the double; a quicker second blow is not
     * counted at all.
     */
    static final int DBL_BLOW_GAP = 10;
    /**
     * Ticks after a loud exit from the next world during which onOutgoing adds AMBUSH_DMG to the
     * first qualifying punch.
     */
    static final int AMBUSH_TICKS = 30;
    static final float AMBUSH_DMG = 1.5f, DBL_DMG = 4.5f, FRAG_DMG = 0.5f;
    /**
     * Extra root ticks for a half-through foe, added to the hit's 14 stun ticks, so the root and
     * the pinned entry both last 30 ticks.
     */
    static final int PIN_TICKS = 16;
    /**
     * COUNTER_WINDOW is how many ticks Another Me listens for a blow. SLIP_TICKS sets how long
     * slipUntil lasts after Slip Through.
     */
    static final int COUNTER_WINDOW = 10, SLIP_TICKS = 8;
    /**
     * The reach of the jab strikes, and the reach, box radius and cone half-angle in degrees that
     * Half-Through passes to touchTarget.
     */
    static final double JAB_REACH = 3.0, TOUCH_REACH = 3.4, TOUCH_RADIUS = 0.9, TOUCH_CONE = 30.0;
    /**
     * Appearance kind passed to SandFigureEntity.setup for bodies that wear a face; faceless boxes
     * use kind 2 instead.
     */
    static final int DOUBLE_KIND = 82;
    /**
     * A single damage amount at or above this, taken during the Ascension windup, breaks it in
     * onDamaged.
     */
    static final float ASC_BREAK = 3.5f;
    /**
     * The windups of Half-Through and Ascension, and the Love Train price terms ltCostFor uses: 65
     * minus 5 per part, never under 50.
     */
    static final int HT_WINDUP = 7, ASC_WINDUP = 20, ASC_BASE = 65, ASC_PER_PART = 5,
        ASC_MIN = 50, ASC_FAIL_CD = 200;
    /**
     * LT_TICKS is the Love Train length (160 ticks, 8 s). LOCKOUT is the Ultimate cooldown set
     * when it ends. GAP_TAIL is how long the gap stays open after each Opens move's last tick.
     * MIS_GAP is the minimum spacing both for misfortune on one victim and for gap resends to
     * viewers.
     */
    static final int LT_TICKS = 160, LOCKOUT = 1200, GAP_TAIL = 10, MIS_GAP = 5, OUT_OF_STEP = 20;
    /**
     * PIERCE_CUT is the ticks an ultimate removes from Love Train. WOUND_DELAY is the ticks a
     * Scratch wound climbs before it lands. FINALE_TELL and ACC_TELL are the telegraphs of The Gap
     * Closes and Accident. FLATTEN_WINDOW is how long Flatten listens.
     */
    static final int PIERCE_CUT = 60, WOUND_DELAY = 30, FINALE_TELL = 16, ACC_TELL = 14, FLATTEN_WINDOW = 10;
    /**
     * MIS_FRAC and MIS_CAP shape misfortune damage (60% of the blow, at most 3). LT_TAKEN scales
     * damage taken during Love Train through damageTakenMult. The rest are the fixed damages of
     * the wound, the finale and the falling sign.
     */
    static final float MIS_FRAC = 0.6f, MIS_CAP = 3f, LT_TAKEN = 1.15f, WOUND_DMG = 3f, FINALE_DMG = 7f, ACC_DMG = 3.5f;
    /**
     * Ranges for the misfortune victim search, the wound leash, the finale radius, the sign's
     * impact radius and the Accident aim ray. VIEW both drops flags more than 64 blocks from the
     * user and limits who receives Love Train cues; it is compared as a squared distance, 4096.
     */
    static final double MIS_RANGE = 10.0, WOUND_RANGE = 12.0, FINALE_R = 6.0, ACC_R = 1.6,
        ACC_RANGE = 14.0, WALL_R = 2.2, VIEW = 64.0;

    // ---- state ------------------------------------------------------------------
    /** Users inside the next world: blows from others don't reach them. */
    static final Set<class_1309> HIDDEN = Collections.newSetFromMap(new WeakHashMap<>());
    /** Users inside Love Train's light while the gap is closed: blows from others don't reach them. */
    static final Set<class_1309> LIGHT = Collections.newSetFromMap(new WeakHashMap<>());
    /** The moves each slot runs while Love Train is on. */
    static final Move[] LT;

    // ---- the physical body (flag box, double, corpse) ---------------------------
    interface Struck { void struck(class_1309 who); }

    /** Moves that open the gap in the light while they run. */
    interface Opens {}

    /** A body that never takes damage; a valid blow from anyone but its owner goes to the listener. */
    static final class Body extends SandFigureEntity {
        /**
         * Called for each valid blow. It is null for Another Me's crumbling copy, which then only
         * absorbs blows.
         */
        Struck listener;
        Body(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }
        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Nothing happens on the client copy or once the figure is removed. Every path returns
            // false, so the figure itself never loses health.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Only living attackers other than the owner and other sand figures notify anyone.
            // Everything else, including non-living sources, falls to the final return.
            if (by instanceof class_1309 who && !(by.method_5628() == ownerId() || by instanceof SandFigureEntity)) {
                // A blow that Hitbox.valid rejects is dropped before the listener sees it.
                if (!Hitbox.valid(who, this)) return false;
                if (listener != null) listener.struck(who);
                return false;
            }
            return false;
        }
        @Override public void method_5773() {
            life = 1_000_000; // kits remove these themselves
            super.method_5773();
        }
    }

    /**
     * Spawns a sand figure owned by the kit user, at his yaw. With face set it gets DOUBLE_KIND
     * and the kit id, plus the likeness of a player; a non-player likeness is passed as null.
     * Without face it gets kind 2 and two extra entity flags. The scale goes into an attribute
     * when the figure has one, so a double can match a scaled foe. The caller must remove the
     * figure, because Body keeps its life topped up.
     */
    static Body body(StandRuntime rt, class_243 at, float scale, boolean face, class_1309 likeness,
                     boolean gravity, Struck listener) {
        Body b = new Body(rt.level());
        b.setup(rt.p, face ? DOUBLE_KIND : 2, face ? rt.kit.id : "");
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0.0f);
        b.method_5875(!gravity);
        b.noSandDust = true;
        if (face) b.wearLikeness(likeness instanceof class_1657 ? likeness : null);
        else {
            b.method_5648(true);
            b.method_5803(true);
        }
        class_1324 a = b.method_5996(class_5134.field_47760);
        if (a != null) a.method_6192(scale);
        b.listener = listener;
        rt.level().method_8649(b);
        return b;
    }

    /**
     * Idempotent: a null or already removed entity is left alone, so cleanup paths can call this
     * without checking first.
     */
    static void remove(class_1297 e) { if (e != null && !e.method_31481()) e.method_31472(); }

    static {
        // HIDDEN and LIGHT users only take damage from no one, themselves, or sources that bypass invulnerability.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amt) -> {
            if (!(HIDDEN.contains(e) || LIGHT.contains(e))) return true;
            if (src.method_5529() == null || src.method_5529() == e) return true;
            return src.method_48789(class_8103.field_42242);
        });
        // LT is sized by Slot.VALUES and indexed by ordinal. While Love Train runs, ltPress
        // swallows any slot left without an entry, because a null move returns true there.
        LT = new Move[Slot.VALUES.length];
        LT[Slot.JAB.ordinal()] = new GapStrikes();
        LT[Slot.HEAVY.ordinal()] = new Scratch();
        LT[Slot.SIGNATURE.ordinal()] = new DrawnToTheLight();
        LT[Slot.SPECIAL_1.ordinal()] = new Accident();
        LT[Slot.SPECIAL_2.ordinal()] = new GoodFortune();
        LT[Slot.DEFENSIVE.ordinal()] = new Flatten();
        LT[Slot.MOBILITY.ordinal()] = new Glide();
        LT[Slot.ULTIMATE.ordinal()] = new GapCloses();
    }

    // =========================== state records ===================================
    static final class Flag {
        /**
         * at is the foot of the pole and the point every distance check uses. facing is the flat
         * direction toward the planter; it orients the props and the exit step.
         */
        final class_243 at, facing;
        /**
         * Tick at which flagTick removes the flag.
         */
        final int until;
        /**
         * Display entities that make up the flag; SceneDressing.remove takes them down together.
         */
        final List<class_8113> look = new ArrayList<>();
        /**
         * The faceless Body whose listener is flagStruck; flagTick respawns it if it disappears.
         */
        Body box;
        /**
         * lastHit starts far in the past so the first blow always passes the 6-tick spacing check.
         */
        int hp = FLAG_HP, lastHit = -100;
        Flag(class_243 at, class_243 facing, int until) { this.at = at; this.facing = facing; this.until = until; }
    }

    static final class Dbl {
        /**
         * The foe this double hunts; doubleStruck, doubleNear and HalfThrough compare against it.
         */
        final class_1309 of;
        final Body body;
        /**
         * Expiry tick checked by doubleTick.
         */
        final int until;
        /**
         * nextFrag is the earliest tick for the next sponge shot. blows and lastBlow track
         * progress toward DBL_BLOWS and its spacing. stagger is the tick until which doubleTick
         * keeps the double from walking.
         */
        int nextFrag, blows, lastBlow = -100, stagger;
        Dbl(class_1309 of, Body body, int until) {
            this.of = of; this.body = body; this.until = until;
        }
    }

    static final class State {
        /**
         * Oldest first; plant() evicts index 0 when the list is full.
         */
        final List<Flag> flags = new ArrayList<>();
        /**
         * At most one double exists; sendDouble ends any earlier one first.
         */
        Dbl dbl;
        /**
         * Corpse parts gathered. It indexes PARTS, is read by ltCostFor and by the HUD through
         * extra(), and is zeroed when Love Train starts.
         */
        int parts;
        final Map<class_1309, Integer> pinned = new HashMap<>();   // who, free-at tick
        /**
         * True from enterWorld until exitWorld. It drives HIDDEN membership, the HUD bit,
         * variant() and the press override.
         */
        boolean inside;
        /**
         * entry anchors the HOP_LEASH check. exitTo is where exitWorld places him, or null for no
         * move.
         */
        class_243 entry, exitTo;
        /**
         * The flag chosen for the exit; removeFlag clears it if that flag goes away in the
         * meantime.
         */
        Flag exitFlag;
        /**
         * insideUntil is the tick at which worldTick asks to exit. exitAt is the tick the exit
         * happens, and is -1 while no exit is pending.
         */
        int insideUntil, exitAt = -1;
        /**
         * Deadlines for the ambush bonus, Another Me's counter window and Slip Through's
         * pass-through.
         */
        int ambushUntil, counterUntil, slipUntil;
        /**
         * Players sent the wind-up cue; each later path sends them the closing cue before clearing
         * the list.
         */
        final List<class_3222> chargeViewers = new ArrayList<>(); // shown the Love Train wind-up
        final List<class_3222> viewers = new ArrayList<>();       // shown Love Train itself
        int ltStart, ltUntil;
        /**
         * Per-slot Love Train cooldowns in ticks. They count down by one each ltTick and are
         * mirrored onto the regular cooldowns by showCooldown.
         */
        final float[] ltCd = new float[Slot.VALUES.length];
        /**
         * ltStarted is a bit mask of the slot ordinals whose LT move has started. chainIdx and
         * chainAt track the GapStrikes combo. gapUntil is the tick the gap closes, and gapSentAt
         * throttles resends. flattenUntil closes Flatten's window.
         */
        int ltStarted, chainIdx, chainAt = -100, gapUntil, gapSentAt = -100,
            flattenUntil;
        /**
         * Maps each foe to the tick at which their Scratch wound lands.
         */
        final Map<class_1309, Integer> wounds = new HashMap<>();
        /**
         * Maps each victim to the tick of their last misfortune, for the MIS_GAP throttle; cleared
         * at each Love Train start.
         */
        final Map<class_1309, Integer> lastMisfortune = new HashMap<>();
        /**
         * Impact point of the falling sign, or null when none is pending.
         */
        class_243 accAt;
        double signY;                                                 // current sign drop offset
        /**
         * accLand is the impact tick that accidentTick counts toward.
         */
        int accStart, accLand;
        /**
         * Display entities of the falling sign, moved each tick by accidentTick.
         */
        final List<class_8113> sign = new ArrayList<>();
        /**
         * Remembers that the gap label was shown, so ltTick clears K_GAP once, on the first closed
         * tick.
         */
        boolean gapShown;
        /**
         * Text explaining the last Half-Through decision and how the last double ended, read
         * through lastHalfThrough and lastDoubleEnd.
         */
        String htWhy = "", dblEnd = "";
        float misfortuneSent;                                        // diagnostics counter
    }

    /**
     * Fills the kit's display metadata and binds the regular moves. The jab is an anonymous
     * ChainJab: its followUp routes through override, and its label switches to the LT jab's name
     * when the HUD's Love Train bit is set.
     */
    public D4C() {
        super("d4c", "Dirty Deeds Done Dirt Cheap");
        rig = RigFamily.HUMANOID;
        palette = new int[] {0x9CD3EE, 0xF07AB2, 0x2C3E66, 0xFF6FB8};
        formModel = "d4c_love_train";
        formPalette = new int[] {0xB7D9EA, 0xF2C14E, 0x6B7486, 0xFFF1B0};
        resourceName = "Deeds";
        resourceColor = -1017166;
        extraName = "Corpse";
        resourceHow = "+4 per D4C blow that lands, +6 when a double crumbles its original, +5 when a foe is caught half-through, +6 when another you takes a blow. A flag costs 10, slipping into the next world 20, a double 20. Love Train costs 65 minus 5 per Corpse part (never under 50); the HUD shows the price right now. Corpse parts come from crumbled doubles, foes caught half-through and blows another you took; they reset when Love Train starts.";
        role = "Dimension-hopping brawler / transformation";
        canonStats = "AACAAA";
        user = "Funny Valentine";
        part = 7;
        plan = "Plant flags, slip into the next world between two things and step out somewhere else, drag a foe's double out of a parallel world so the two crumble on contact, and with the Saint's Corpse gathered become Love Train: misfortune aimed at you lands on them, until your own attacks open a gap in the light.";
        set(Slot.JAB, new ChainJab("Dirty Deeds", 3, 5,
            Strike.of(1.7f).reach(JAB_REACH).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
            Strike.of(1.8f).reach(JAB_REACH).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
            Strike.of(2.3f).reach(JAB_REACH).stun(12).push(1.0).sound(class_3417.field_14999, 0.95f)) {
            @Override public boolean followUp(StandRuntime rt) { return D4C.override(rt, Slot.JAB); }
            @Override public String label(int f) { return ltFlag(f) ? LT[Slot.JAB.ordinal()].name : name; }
        }.info("3 punches, 1.7 / 1.8 / 2.3 dmg, 3.0 reach"));
        set(Slot.HEAVY, new HalfThrough());
        set(Slot.SIGNATURE, new AnotherOne());
        set(Slot.SPECIAL_1, new BetweenWorlds());
        set(Slot.SPECIAL_2, new PlantFlag());
        set(Slot.DEFENSIVE, new AnotherMe());
        set(Slot.MOBILITY, new SlipThrough());
        set(Slot.ULTIMATE, new Ascension());
    }

    /**
     * Each user gets a fresh State; every static helper casts rt.st() to it.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 40; }

    /**
     * The part count doubles as the kit's extra value, which Ascension.hudCost receives to price
     * Love Train.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).parts; }

    // hudFlags bit 0: Love Train is on. Bit 1: he is inside the next world.
    @Override public int hudFlags(StandRuntime rt) {
        var s = (State) rt.st();
        int f = 0;
        // Love Train on while inside gives 3; only bit 1 set gives 2.
        if (ltOn(rt)) f |= 1;
        if (s.inside) f |= 2;
        return f;
    }
    /**
     * Decoders for hudFlags, used by labels and HUD costs, which receive only the flag int and not
     * the state.
     */
    static boolean ltFlag(int hudFlags) { return (hudFlags & 1) != 0; }
    static boolean worldFlag(int hudFlags) { return (hudFlags & 2) != 0; }

    @Override public int variant(StandRuntime rt) {
        var s = (State) rt.st();
        // The next world wins over Love Train: 8 while inside, otherwise 16 during Love Train,
        // otherwise 0.
        if (s.inside) return 8;
        return ltOn(rt) ? 16 : 0;
    }

    @Override public boolean hiddenByAbility(StandRuntime rt) {
        return ((State) rt.st()).inside;
    }

    /**
     * Every hit taken during Love Train is scaled by LT_TAKEN (x1.15).
     */
    @Override public float damageTakenMult(StandRuntime rt) { return ltOn(rt) ? LT_TAKEN : 1f; }

    // ----------------------------------------------------------------------------
    public static boolean ltOn(StandRuntime rt) {
        // A null runtime, or one whose state is not this kit's State, reads as off. ltUntil is 0
        // when off, so a single comparison with now covers both ended and never started.
        return rt != null && rt.state instanceof State s && s.ltUntil > rt.now();
    }

    public static boolean inNextWorld(StandRuntime rt) {
        return rt != null && rt.state instanceof State s && s.inside;
    }

    public static boolean gapOpen(StandRuntime rt) {
        return rt != null && rt.state instanceof State s && s.gapUntil > rt.now();
    }

    /**
     * Returns the bit mask set in ltPress: bit i means the LT move of slot ordinal i has been
     * started since Love Train began.
     */
    public static int ltMovesStarted(StandRuntime rt) {
        return rt != null && rt.state instanceof State s ? s.ltStarted : 0;
    }

    public static float misfortuneSent(StandRuntime rt) {
        return rt != null && rt.state instanceof State s ? s.misfortuneSent : 0f;
    }

    /**
     * Unlike the null-tolerant readers around it, this casts directly, so it needs a runtime of
     * this kit.
     */
    public static class_1309 doubleBody(StandRuntime rt) {
        var s = (State) rt.st();
        return s.dbl == null ? null : s.dbl.body;
    }

    public static int ambushLeft(StandRuntime rt) {
        var s = (State) rt.st();
        // Clamped at 0: with ambushUntil 100 and now 110 it reports 0, not -10.
        return Math.max(0, s.ambushUntil - rt.now());
    }

    public static String lastDoubleEnd(StandRuntime rt) {
        return rt != null && rt.state instanceof State s ? s.dblEnd : "";
    }

    public static String lastHalfThrough(StandRuntime rt) {
        return rt != null && rt.state instanceof State s ? s.htWhy : "";
    }

    public static boolean doubleOut(StandRuntime rt) {
        return rt != null && rt.state instanceof State s && s.dbl != null;
    }

    public static void setParts(StandRuntime rt, int parts) {
        var s = (State) rt.st();
        // Writes parts without bounds checks. ltCostFor tolerates any value, and a value of 9 or
        // more stops gainPart from adding more.
        s.parts = parts;
    }

    /** Deeds Love Train costs at a given part count - one number, used by the move
     * itself, its denial text and the planner so they can never disagree. */
    public static float ltCostFor(int parts) {
        // Examples: 0 parts costs 65, 2 parts cost 55, and 3 parts or more hit the 50 floor (5
        // parts would give 40 before the max).
        return Math.max(ASC_MIN, ASC_BASE - ASC_PER_PART * Math.max(0, parts));
    }
    static float ltCost(StandRuntime rt) { return ltCostFor(((State) rt.st()).parts); }
    /** Denial text for Love Train at the current price. */
    static String ltDeny(StandRuntime rt) {
        var s = (State) rt.st();
        // Price and part count come from the same state; with 2 parts the text reads "needs 55
        // Deeds now (2/9 ...".
        return "Love Train needs " + (int) ltCost(rt) + " Deeds now (" + s.parts
            + "/9 Corpse parts; 65 - 5 per part)";
    }

    // -------- shared helpers -------------------------------------------------------
    static boolean alive(StandRuntime rt, class_1309 e) {
        // The gate used before acting on any stored entity. A stale reference from a map, or a Dbl
        // whose foe changed dimension, fails here, which is how pinTick, woundTick and doubleTick
        // drop entries.
        return e != null && e.method_5805() && !e.method_31481()
            && e.method_37908() == rt.p.method_37908() && !(e instanceof class_3222 sp && sp.method_14239());
    }

    static boolean foe(StandRuntime rt, class_1309 e) {
        // Adds the exclusions that make a body a valid target: never the user, never a sand figure
        // (flag boxes and doubles), and never anyone Sides.shielded reports for him.
        return alive(rt, e) && e != rt.p && !(e instanceof SandFigureEntity) && !Sides.shielded(rt.p, e);
    }

    /**
     * Converts ticks to seconds with one decimal and clamps negatives: secs(30) is "1.5s",
     * secs(-4) is "0.0s".
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    static class_243 flat(class_243 v) {
        // Drops the vertical part and normalises. A near-zero flat vector returns the shared zero
        // constant itself, which callers test with == to mean no direction.
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        return f.method_1027() < 1.0e-6 ? class_243.field_1353 : f.method_1029();
    }

    static void ring(class_3218 level, class_243 c, double r, class_2390 dust, int n, double phase) {
        // Places n dust points evenly on a horizontal circle 0.12 above c, with phase rotating the
        // start. For example, n=4 with phase 0 puts them at 0, 90, 180 and 270 degrees.
        for (int i = 0; i < n; i++) {
            double a = phase + i * Math.PI * 2 / n;
            level.method_14199(dust, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.12,
                c.field_1350 + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
        }
    }

    /** Blocks a body must never be left in or on. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
            || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        // Any non-empty collision shape counts as solid, however thin; blocks without collision do
        // not.
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Safe to stand at: no hazard at the feet or head, and solid footing or water
     *  within four blocks below (catwalk gaps pass, voids and the bottom of the world do not). */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The feet block is read 0.05 above the feet, so standing exactly on a block top reads the
        // block above the floor rather than the floor.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions at or one block above the world's lowest y fail outright.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Scans the feet block and four below. At dy 0 only hazards matter. At dy 1 to 4 the first
        // solid block or water accepts, a hazard met first rejects, and five blocks with neither
        // reject.
        for (int dy = 0; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (dy > 0 && !s.method_26220(level, p).method_1110()) return true;
            if (dy > 0 && level.method_8316(p).method_15767(class_3486.field_15517)) return true;
        }
        return false;
    }

    /** Farthest along `dir` (in half-block steps, capped at `max`) a body can go
     *  while every step is safe to stand at; one-block steps up are allowed. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Only the horizontal direction matters; no direction, or a max of zero or less, gives 0.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Steps 0.5, 1.0 and so on up to max; the epsilon keeps max itself when it is a multiple
        // of 0.5. Each passing step records ok, and the first failing step ends the walk, so one
        // bad spot blocks everything beyond it.
        for (double s = 0.5; s <= max + 1.0e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 body = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, body)) {
                // walking into geometry is only open if it is a step up with room
                class_2338 up = body.method_10084();
                if (solid(level, up) || solid(level, up.method_10084())) break;
                // After a step up, the feet are raised to the top of the blocked cell before the
                // safeAt test.
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            } else if (solid(level, body.method_10084())) break;
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // Example: with max 2.3, if steps 0.5 to 1.5 pass and 2.0 fails, the result is 1.5.
        return Math.min(ok, max);
    }

    /** Largest push <= blocks that leaves the body resting at a safe distance. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        double reach = blocks * 1.3 + 1.0; // query a bit past the nominal push
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // If nearly the whole queried distance is walkable, the push is left untouched. With
        // blocks 1.0 the reach is 2.3, and safe 2.0 keeps the full push because 2.5 > 2.3.
        if (safe + 0.5 > reach) return blocks; // open ground: untouched
        // Otherwise the push is scaled down from the walkable distance, keeping a block spare:
        // safe 1.5 gives (1.5 - 1.0) / 1.3 = 0.38, and safe 1.0 or less gives 0.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Trim a knockback so the target always lands somewhere safe; no push, no lift. */
    static Hit safe(Hit h) {
        if (h.push <= 0 || h.target == null) return h;
        // Without an explicit pushDir, the direction runs from the hit's origin to the target.
        class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
        h.push = safePush(h.target, dir, h.push);
        // A push trimmed to zero also drops the lift, so the target is not popped up in place.
        if (h.push <= 0) h.lift = 0;
        return h;
    }

    /** The body's box has room at `to` and the spot is safe to stand at. */
    static boolean fits(class_3218 level, class_1309 e, class_243 to) {
        // Tests the entity's own box moved by the offset, so the check uses the mover's real size.
        class_243 d = to.method_1020(e.method_19538());
        return level.method_8587(e, e.method_5829()
            .method_989(d.field_1352, d.field_1351, d.field_1350)) && safeAt(level, to);
    }

    /** Moves the body only if it fits there; velocity and fall distance are cleared. */
    static boolean placeSafely(class_3218 level, class_1309 e, class_243 to) {
        class_243 d = to.method_1020(e.method_19538());
        // A move of under a millimetre counts as done without any test.
        if (d.method_1027() < 1.0e-6) return true;
        if (!fits(level, e, to)) return false;
        e.method_18799(class_243.field_1353);
        e.field_6017 = 0;
        // Players are moved through their connection handler, keeping their yaw and pitch; other
        // entities have their position set directly.
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350,
            sp.method_36454(), sp.method_36455());
        else e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        return true;
    }

    /** The top of the first floor with two blocks of headroom under `p`, or null. */
    static class_243 floorAt(class_3218 level, class_243 p) {
        // Starts 1.5 above p, so a point slightly inside a block or just under a ledge still finds
        // that floor. It scans six cells (dy 0 to 5) downward.
        class_2338 b = class_2338.method_49637(p.field_1352, p.field_1351 + 1.5, p.field_1350);
        for (int dy = 0; dy <= 5; dy++) {
            class_2338 f = b.method_10087(dy);
            // A floor needs two non-solid cells above it, and the returned height is the top of
            // its collision shape. Example: p at y 64.0 over a full block at 63 with air above
            // starts at cell 65 and returns y 64.0 at dy 2.
            if (solid(level, f) && !solid(level, f.method_10084()) && !solid(level, f.method_10086(2)))
                return new class_243(p.field_1352, f.method_10264() + level.method_8320(f).method_26220(level, f)
                    .method_1105(class_2350.class_2351.field_11052), p.field_1350);
        }
        return null;
    }

    /** What the melee box touches, else the nearest body inside the cone and in sight. */
    static class_1309 touchTarget(StandRuntime rt, double reach, double radius, double coneDeg) {
        class_3218 level = rt.level();
        class_1309 box = Hitbox.first(level, rt.p, rt.origin(), rt.look(), reach, radius);
        // A direct hit of the melee box wins before any cone search. It is not checked with foe(),
        // so callers that care test that themselves.
        if (box != null) return box;
        class_243 eye = rt.p.method_33571();
        class_243 f = rt.flatLook();
        double cos = Math.cos(Math.toRadians(coneDeg));
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(level, rt.p, eye, reach)) {
            class_243 mid = e.method_5829().method_1005();
            class_243 to = mid.method_1020(rt.p.method_19538());
            class_243 fl = new class_243(to.field_1352, 0, to.field_1350);
            // Bodies within 0.2 blocks horizontally skip the cone test; others must lie within
            // coneDeg of the flat look. At 30 degrees the dot product must reach about 0.866.
            if (fl.method_1027() > 0.04 && fl.method_1029().method_1026(f) < cos) continue;
            if (!Hitbox.los(level, eye, mid, rt.p)) continue;
            // Ranks by the distance from the eye to the body's box, not to its centre, so a large
            // body standing close wins.
            double d = e.method_5829().method_49271(eye);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** Foe under the aim, else the nearest foe in range, in the cone and in sight (players first). */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        // The aim ray's radius is fixed at 0.9 here. A body under the aim only counts if it is a
        // foe; otherwise the cone search runs.
        class_1309 box = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), range, 0.9);
        if (box != null && foe(rt, box)) return box;
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        class_243 f = rt.flatLook();
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (!foe(rt, e)) continue;
            class_243 to = flat(e.method_19538().method_1020(rt.p.method_19538()));
            // A foe standing exactly on the user has no flat direction and skips the cone test.
            if (to != class_243.field_1353 && to.method_1026(f) < Math.cos(Math.toRadians(coneDeg))) continue;
            if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
            // Non-players get 16 added to their squared distance, so players are preferred unless
            // a mob is clearly closer: a player at 4.5 blocks (20.25) beats a mob at 3 (9 + 16 =
            // 25).
            double d = e.method_5858(rt.p) + (e instanceof class_1657 ? 0 : 16);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    static class_1309 nearestFoe(StandRuntime rt, double r) {
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        // Searches from one block above the feet, ranks by squared distance to the user, and
        // checks neither line of sight nor a cone.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0), r)) {
            if (!foe(rt, e)) continue;
            double d = e.method_5858(rt.p);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** A small striped flag of dust standing across `across`. */
    static void stripes(class_3218 level, class_243 at, class_243 across, int n) {
        // With no usable direction the stripes run along the x axis.
        class_243 side = flat(across) == class_243.field_1353 ? new class_243(1, 0, 0) : flat(across);
        for (int i = 0; i < n; i++) {
            // Points fill a grid of seven rows 0.28 apart and columns 0.35 apart: i % 7 is the row
            // and i / 7 the column. The two lowest rows of the first two columns use the third
            // dust, and the rest alternate red and white by index. n=21 draws three full columns,
            // n=7 one.
            double y = 0.2 + (i % 7) * 0.28;
            double x = -0.5 + (i / 7) * 0.35;
            class_2390 dust = (i % 7) < 2 && (i / 7) < 2 ? STRIPE_BLUE
                : (i % 2 == 0 ? STRIPE_RED : STRIPE_WHITE);
            class_243 p = at.method_1019(side.method_1021(x));
            level.method_14199(dust, p.field_1352, p.field_1351 + y, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    /**
     * A burst of n grey dust, n/2 darker dust and n block crumbs, centred half way up height h and
     * spread with it. Integer division means n=1 gives no dark dust.
     */
    static void crumble(class_3218 level, class_243 at, double h, int n) {
        level.method_14199(CUBE, at.field_1352, at.field_1351 + h * 0.5, at.field_1350, n, 0.35, h * 0.3, 0.35, 0.02);
        level.method_14199(CUBE_DARK, at.field_1352, at.field_1351 + h * 0.5, at.field_1350, n / 2, 0.3, h * 0.3, 0.3, 0.02);
        level.method_14199(CRUMBS, at.field_1352, at.field_1351 + h * 0.5, at.field_1350, n, 0.3, h * 0.25, 0.3, 0.12);
    }

    static void prompt(StandRuntime rt, int which, int ticks) {
        if (!rt.p.method_14239()) Net.cue(rt.p, 826, ticks, which, 0, rt.p.method_5628());
    }

    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        // Only ever raises a cooldown; a longer one already running is kept.
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    // -------- the corpse ---------------------------------------------------------
    static void gainPart(StandRuntime rt, class_1309 at) {
        var s = (State) rt.st();
        // No part is awarded while Love Train is on or once all nine are held.
        if (ltOn(rt) || s.parts >= PARTS.length) return;
        String part = PARTS[s.parts++];
        // The label appears over the foe the part came from if that foe is still valid, otherwise
        // over the user.
        class_1309 on = at != null && alive(rt, at) ? at : rt.p;
        Tags.show(on, K_PART, "CORPSE: " + part, -14006, 30);
        // Pitch rises with the count: 0.56 for the first part, 1.04 for the ninth.
        rt.sound(class_3417.field_26980, 0.9f, 0.5f + s.parts * 0.06f);
        if (s.parts >= PARTS.length) {
            rt.sound(class_3417.field_14891, 1.0f, 1.4f);
            prompt(rt, 4, 60);
        }
    }

    // -------- flags ----------------------------------------------------------------
    static Flag nearestFlag(State s, class_243 at, double max) {
        // Returns the closest flag strictly nearer than max, or null, so a flag at exactly max is
        // not found.
        Flag best = null;
        double bd = max;
        for (Flag f : s.flags) {
            double d = f.at.method_1022(at);
            if (d < bd) { bd = d; best = f; }
        }
        return best;
    }

    static Flag flagAhead(StandRuntime rt, State s) {
        Flag best = null;
        // Starts below any possible dot product, so with at least one flag something is always
        // returned. A flag under the user's feet scores -1 and wins only if no other flag scores
        // above -1.
        double bd = -2;
        class_243 f = rt.flatLook();
        for (Flag fl : s.flags) {
            class_243 to = flat(fl.at.method_1020(rt.p.method_19538()));
            double d = to == class_243.field_1353 ? -1 : to.method_1026(f);
            if (d > bd) { bd = d; best = fl; }
        }
        return best;
    }

    static void prop(List<class_8113> into, class_3218 level, class_2680 st,
                     class_243 base, double yawDeg, double lx, double ly, double lz,
                     float sx, float sy, float sz) {
        // Rotates the local offset (lx, lz) by the yaw so each part keeps its place relative to
        // the facing; ly is unchanged.
        double t = Math.toRadians(yawDeg);
        double wx = lx * Math.cos(t) + lz * Math.sin(t);
        double wz = -lx * Math.sin(t) + lz * Math.cos(t);
        class_8113 d = SceneDressing.block(level, st, base.method_1031(wx, ly, wz), sx, sy, sz, (float) yawDeg);
        if (d == null) return;
        // Writes teleport_duration by round-tripping the entity's NBT; display entities use it to
        // smooth position changes such as the falling sign's. A runtime failure leaves the prop in
        // place, just without the setting.
        try {
            class_2487 tag = d.method_5647(new class_2487());
            tag.method_10569("teleport_duration", 2);
            d.method_5651(tag);
        } catch (RuntimeException ignored) {}
        into.add(d);
    }

    /**
     * Yaw in degrees from atan2(x, z) of the flat direction; no direction gives 0.
     */
    static double yawToward(class_243 dir) {
        class_243 f = flat(dir);
        return f == class_243.field_1353 ? 0 : Math.toDegrees(Math.atan2(f.field_1352, f.field_1350));
    }

    /** The pole, its cap, seven alternating stripes and a canton. */
    static void buildFlag(class_3218 level, Flag f) {
        double yaw = yawToward(f.facing);
        class_243 b = f.at;
        class_2680 pole = class_2246.field_10085.method_9564();
        prop(f.look, level, pole, b, yaw, -0.04, 0, -0.04, 0.08f, 2.55f, 0.08f);
        prop(f.look, level, class_2246.field_10205.method_9564(), b, yaw, -0.07, 2.55, -0.07,
            0.14f, 0.14f, 0.14f);
        // Stripes stack from top - h up to top, each h/7 tall, alternating two block states. The
        // canton sits 0.4 below the top on the pole side, slightly in front of the stripes (z
        // -0.025 versus -0.015).
        double top = 2.45, h = 0.75, w = 1.2;
        for (int i = 0; i < 7; i++) {
            class_2680 st = (i % 2 == 0 ? class_2246.field_10314 : class_2246.field_10446)
                .method_9564();
            double y = top - h + i * (h / 7.0);
            prop(f.look, level, st, b, yaw, 0.04, y, -0.015, (float) w, (float) (h / 7.0), 0.03f);
        }
        prop(f.look, level, class_2246.field_10514.method_9564(), b, yaw, 0.04, top - 0.4, -0.025,
            0.5f, 0.4f, 0.05f);
    }

    /** The falling road sign: pole, board and lettering. */
    static void buildSign(class_3218 level, List<class_8113> into,
                          class_243 base, double yaw) {
        prop(into, level, class_2246.field_10085.method_9564(), base, yaw, -0.05, 0, -0.05,
            0.10f, 1.9f, 0.10f);
        prop(into, level, class_2246.field_10542.method_9564(), base, yaw, -0.4, 1.4, -0.11,
            0.8f, 0.8f, 0.06f);
        prop(into, level, class_2246.field_10458.method_9564(), base, yaw, -0.06, 1.62, -0.13,
            0.12f, 0.45f, 0.02f);
        prop(into, level, class_2246.field_10458.method_9564(), base, yaw, -0.06, 1.50, -0.13,
            0.12f, 0.08f, 0.02f);
    }

    static void plant(StandRuntime rt, class_243 at, class_243 facing) {
        var s = (State) rt.st();
        // When the list is full the oldest flag goes first, so at most MAX_FLAGS remain.
        if (s.flags.size() >= MAX_FLAGS) removeFlag(rt, s.flags.get(0));
        Flag f = new Flag(at, facing, rt.now() + FLAG_LIFE);
        buildFlag(rt.level(), f);
        // The lambda captures this Flag so later blows reach the right entry. flagStruck rechecks
        // membership because the lambda can outlive the flag.
        f.box = body(rt, at, 1f, false, null, false, h -> flagStruck(rt, f, h));
        s.flags.add(f);
    }

    static void removeFlag(StandRuntime rt, Flag f) {
        var s = (State) rt.st();
        // Clears the label before removing the box, then removes the props, the list entry and any
        // exit reference. A pending exitTo computed from this flag stays as it was.
        if (f.box != null) Tags.clear(f.box, K_FLAG);
        remove(f.box);
        SceneDressing.remove(f.look);
        s.flags.remove(f);
        if (s.exitFlag == f) s.exitFlag = null;
    }

    /** Blows at least 6 ticks apart tear the flag; at 0 hp it comes down. */
    static void flagStruck(StandRuntime rt, Flag f, class_1309 by) {
        var s = (State) rt.st();
        int now = rt.now();
        if (!s.flags.contains(f) || Sides.shielded(rt.p, by) || now - f.lastHit < 6) return;
        f.lastHit = now;
        // With FLAG_HP 2, the first counted blow shows "FLAG TORN 1/2" and the second takes the
        // flag down.
        f.hp--;
        rt.level().method_14199(STRIPE_RED, f.at.field_1352, f.at.field_1351 + 1.6, f.at.field_1350, 8, 0.3, 0.3, 0.3, 0.02);
        rt.soundAt(f.at, class_3417.field_14983, 1.2f, 0.8f);
        if (f.hp > 0) {
            if (f.box != null) Tags.show(f.box, K_FLAG, "FLAG TORN " + (FLAG_HP - f.hp) + "/" + FLAG_HP, -42406, 24);
            return;
        }
        rt.soundAt(f.at, class_3417.field_15215, 1.2f, 0.7f);
        stripes(rt.level(), f.at, f.facing, 21);
        removeFlag(rt, f);
    }

    static void flagTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Iterates over a copy because removeFlag edits s.flags.
        for (Flag f : new ArrayList<>(s.flags)) {
            // Flags expire at until, and also vanish once the user is more than VIEW blocks from
            // them.
            if (now >= f.until || f.at.method_1022(rt.p.method_19538()) > VIEW) { removeFlag(rt, f); continue; }
            // A box removed by something else is replaced in place with the same listener, so the
            // flag stays hittable.
            if (f.box != null && f.box.method_31481()) f.box = body(rt, f.at, 1f, false, null, false, h -> flagStruck(rt, f, h));
            if (now % 10 == 0) level.method_14199(STRIPE_WHITE, f.at.field_1352, f.at.field_1351 + 1.8, f.at.field_1350, 1, 0.3, 0.2, 0.3, 0);
        }
    }

    /**
     * Between two things means a flag within FLAG_NEAR of the user's feet, or a solid block beside
     * him according to besideWall.
     */
    static boolean sandwiched(StandRuntime rt) {
        var s = (State) rt.st();
        if (nearestFlag(s, rt.p.method_19538(), FLAG_NEAR) != null) return true;
        return besideWall(rt.level(), rt.p);
    }

    static boolean besideWall(class_3218 level, class_1309 e) {
        // Probes eight compass directions at half the body width plus 0.7, at heights 0.4 and 1.3:
        // sixteen cells, and any solid one counts. For a body 0.6 wide the radius is 1.0.
        double r = e.method_17681() * 0.5 + 0.7;
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            for (double y : new double[] {0.4, 1.3}) {
                class_2338 b = class_2338.method_49637(e.method_23317() + Math.cos(a) * r, e.method_23318() + y,
                    e.method_23321() + Math.sin(a) * r);
                if (solid(level, b)) return true;
            }
        }
        return false;
    }

    // -------- the next world ----------------------------------------------------------
    static void enterWorld(StandRuntime rt) {
        var s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        class_243 at = rt.p.method_19538();
        s.inside = true;
        s.entry = at;
        // The stay deadline; worldTick asks to come out when it passes.
        s.insideUntil = now + HOP_TICKS;
        s.exitAt = -1;
        s.exitTo = null;
        s.exitFlag = null;
        // Joining HIDDEN makes the static damage handler refuse blows from others; onIncoming also
        // turns every hit away while inside is set.
        HIDDEN.add(rt.p);
        var st = Status.of(rt.p);
        // Invulnerability frames are only ever raised here, never shortened.
        st.iframeUntil = Math.max(st.iframeUntil, now + 2);
        // A 70-tick status effect, longer than the 50-tick stay plus the 6-tick tell. worldTick
        // re-adds a 30-tick one if it lapses, and exitWorld strips it.
        rt.p.method_6092(new class_1293(class_1294.field_5905, 70, 0, false, false, false));
        stripes(level, at, rt.flatLook(), 28);
        level.method_14199(class_2398.field_23190, at.field_1352, at.field_1351 + 1, at.field_1350, 20, 0.3, 0.6, 0.3, 0.02);
        Flag f = nearestFlag(s, at, FLAG_NEAR);
        if (f != null && f.box != null) Tags.show(f.box, K_FLAG, "SLIPPED THROUGH THE FLAG", -30008, 24);
        rt.soundAt(at, class_3417.field_14890, 1.0f, 0.7f);
        rt.soundAt(at, class_3417.field_15226, 1.2f, 0.6f);
        Net.cue(rt.p, 824, 0, HOP_TICKS, 0, rt.p.method_5628());
    }

    /** Ask to come out after a short tell: out in front of the chosen flag (or on it)
     *  if there is room, else where he stands. */
    static void askExit(StandRuntime rt, Flag flag) {
        var s = (State) rt.st();
        // A request from outside, or a second one while one is pending, does nothing; the first
        // choice of spot stands.
        if (!s.inside || s.exitAt >= 0) return;
        class_3218 level = rt.level();
        class_243 to = rt.p.method_19538();
        if (flag != null && s.flags.contains(flag)) {
            // Preferred spot: 0.9 blocks out along the flag's facing, dropped to a floor. If his
            // box does not fit there, the flag's base. If neither fits, he comes out where he
            // stands and exitFlag stays null.
            class_243 out = flag.at.method_1019(flag.facing.method_1021(0.9));
            class_243 ground = floorAt(level, out);
            if (ground != null && fits(level, rt.p, ground)) { to = ground; s.exitFlag = flag; }
            else if (fits(level, rt.p, flag.at)) { to = flag.at; s.exitFlag = flag; }
        }
        s.exitTo = to;
        s.exitAt = rt.now() + EXIT_TELL;
        // kitRoot holds him still during the tell; worldTick reasserts it each tick and exitWorld
        // releases it.
        rt.status().kitRoot = true;
        if (s.exitFlag != null && s.exitFlag.box != null) Tags.show(s.exitFlag.box, K_FLAG, "SOMETHING COMES THROUGH", -30008, 12);
        else Tags.show(rt.p, K_WORLD, "SOMETHING COMES THROUGH", -30008, 12);
        rt.soundAt(to, class_3417.field_14941, 1.0f, 0.8f);
        Net.cue(rt.p, 824, 1, EXIT_TELL, 0, rt.p.method_5628());
    }

    /** Come out for real: everyone sees it, and the next blow lands harder. */
    static void exitWorld(StandRuntime rt, boolean quiet) {
        var s = (State) rt.st();
        if (!s.inside) return;
        int now = rt.now();
        s.inside = false;
        s.exitAt = -1;
        // Membership, the root and the effect are dropped before the early returns, so even a
        // quiet exit makes him hittable and free to move.
        HIDDEN.remove(rt.p);
        rt.status().kitRoot = false;
        rt.p.method_6016(class_1294.field_5905);
        if (rt.p.method_14239()) return;
        Net.cue(rt.p, 824, 2, 0, 0, rt.p.method_5628());
        Tags.clear(rt.p, K_WORLD);
        // Quiet exits (death, removal) skip relocation, effects, the cooldown and the ambush
        // bonus.
        if (quiet) return;
        class_3218 level = rt.level();
        // Relocation goes through placeSafely, which refuses a spot that no longer fits; he then
        // comes out where he stands.
        if (s.exitTo != null && rt.p.method_5805() && rt.p.method_37908() == level)
            placeSafely(level, rt.p, s.exitTo);
        class_243 p = rt.p.method_19538();
        stripes(level, p, rt.flatLook(), 28);
        level.method_14199(class_2398.field_23190, p.field_1352, p.field_1351 + 1, p.field_1350, 16, 0.3, 0.6, 0.3, 0.02);
        rt.soundAt(p, class_3417.field_14890, 1.0f, 1.1f);
        Tags.show(rt.p, K_RES, "OUT OF THE NEXT WORLD", -30008, 20);
        var st = Status.of(rt.p);
        st.iframeUntil = Math.max(st.iframeUntil, now + 3);
        s.exitTo = null;
        s.exitFlag = null;
        // Between Worlds cools at least 60 ticks after every loud exit, however the exit was
        // triggered.
        atLeast(rt, Slot.SPECIAL_1, 60);
        s.ambushUntil = now + AMBUSH_TICKS;
        prompt(rt, 7, AMBUSH_TICKS);
    }

    static void worldTick(StandRuntime rt, State s, int now) {
        if (!s.inside) return;
        class_3218 level = rt.level();
        // Death while inside leaves quietly, without moving the body.
        if (!rt.p.method_5805()) { exitWorld(rt, true); return; }
        if (!rt.p.method_6059(class_1294.field_5905))
            rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
        // While an exit is pending, the stay timer and the leash are not checked, so nothing can
        // issue a second askExit.
        if (s.exitAt >= 0) {
            rt.status().kitRoot = true; // held in place for the whole tell
            class_243 to = s.exitTo != null ? s.exitTo : rt.p.method_19538();
            if (now % 2 == 0) stripes(level, to, rt.flatLook(), 14);
            if (now >= s.exitAt) exitWorld(rt, false);
            return;
        }
        if (now >= s.insideUntil) { askExit(rt, null); return; }
        // The leash is a straight-line distance from the entry point, height included.
        if (s.entry != null && rt.p.method_19538().method_1022(s.entry) > HOP_LEASH) {
            rt.deny("The next world pulls you back out");
            askExit(rt, null);
            return;
        }
        if (now % 8 == 0)
            level.method_14199(TRACE, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 1, 0.1, 0, 0.1, 0);
    }

    // -------- the parallel double -------------------------------------------------------
    static void sendDouble(StandRuntime rt, class_1309 e) {
        var s = (State) rt.st();
        class_3218 level = rt.level();
        // Only one double exists: any earlier one is removed, with no cue sent to its foe.
        endDouble(rt, false);
        // away points from the user to the foe, so the first candidate places the double behind
        // the foe; a foe on the user's spot uses his look instead.
        class_243 away = flat(e.method_19538().method_1020(rt.p.method_19538()));
        if (away == class_243.field_1353) away = rt.flatLook();
        class_243 side = new class_243(-away.field_1350, 0, away.field_1352);
        // Six candidate directions (behind, both diagonals behind, both sides, toward the user),
        // each tried at 3.5 and then 3.0 blocks: up to twelve spots, and the first acceptable one
        // wins.
        class_243[] tries = {away, away.method_1019(side).method_1029(), away.method_1020(side).method_1029(),
            side, side.method_1021(-1), away.method_1021(-1)};
        class_243 at = null;
        search:
        for (class_243 d : tries) for (double dist : new double[]{DBL_AWAY, DBL_AWAY - 0.5}) {
            class_243 p = floorAt(level, e.method_19538().method_1019(d.method_1021(dist)));
            // A spot needs a floor, must pass safeAt, must be visible from the foe's eyes at 1.2
            // above the floor, and must have room for the foe's own box, which stands in for the
            // double's.
            if (p == null || !safeAt(level, p)
                || !Hitbox.los(level, e.method_33571(), p.method_1031(0, 1.2, 0), e)) continue;
            class_243 dv = p.method_1020(e.method_19538());
            if (!level.method_8587(e, e.method_5829().method_989(dv.field_1352, dv.field_1351, dv.field_1350))) continue;
            at = p;
            break search;
        }
        // With no acceptable spot the double appears 2 blocks behind the foe without further
        // checks.
        if (at == null) at = e.method_19538().method_1019(away.method_1021(2));
        class_1324 sc = e.method_5996(class_5134.field_47760);
        // A missing scale attribute counts as 1.
        float scale = sc == null ? 1f : (float) sc.method_6194();
        class_1309 of = e;
        Body b = body(rt, at, scale, true, e, true, h -> doubleStruck(rt, of, h));
        class_243 face = e.method_19538().method_1020(at);
        // atan2(-x, z) turns the body to face the foe; doubleTick reuses the same formula every
        // tick.
        float yaw = (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350));
        b.method_36456(yaw);
        b.method_5847(yaw);
        b.method_5636(yaw);
        s.dbl = new Dbl(e, b, rt.now() + DBL_LIFE);
        // The first shot comes no earlier than 10 ticks after spawning.
        s.dbl.nextFrag = rt.now() + 10;
        stripes(level, at, face, 21);
        crumble(level, at, e.method_17682(), 6);
        rt.soundAt(at, class_3417.field_14890, 1.0f, 0.6f);
        Tags.show(b, K_DBL, "PARALLEL DOUBLE", -3695361, 20);
        Tags.show(e, K_DBL_ON, "YOUR DOUBLE IS COMING", -3695361, 20);
        if (e instanceof class_3222 sp) Net.cue(sp, 825, 0, DBL_LIFE, 0, b.method_5628());
        prompt(rt, 1, 50);
    }

    /** Two blows, at least DBL_BLOW_GAP apart, send it back: the first only staggers it. */
    static void doubleStruck(StandRuntime rt, class_1309 of, class_1309 by) {
        var s = (State) rt.st();
        // The of check ties the listener to the double it was made for, so a listener left from a
        // double aimed at another foe does nothing.
        if (s.dbl == null || s.dbl.of != of || Sides.shielded(rt.p, by)) return;
        class_243 at = s.dbl.body.method_19538();
        int now = rt.now();
        // A blow too soon after the last counted one is not counted at all.
        if (now - s.dbl.lastBlow < DBL_BLOW_GAP) return;
        s.dbl.lastBlow = now;
        // With DBL_BLOWS 2, the first counted blow (blows becomes 1) staggers the double and the
        // second sends it back.
        if (++s.dbl.blows < DBL_BLOWS) {
            crumble(rt.level(), at, s.dbl.body.method_17682(), 4);
            rt.soundAt(at, class_3417.field_14658, 1f, 0.8f);
            Tags.show(s.dbl.body, K_DBL, "PARALLEL DOUBLE - ONE MORE BLOW", -3695361, 25);
            // stop it and hold it still for a moment
            s.dbl.body.method_18800(0, s.dbl.body.method_18798().field_1351, 0);
            s.dbl.nextFrag = Math.max(s.dbl.nextFrag, now + 6);
            s.dbl.stagger = now + 6;
            return;
        }
        crumble(rt.level(), at, s.dbl.body.method_17682(), 8);
        stripes(rt.level(), at, by.method_19538().method_1020(at), 14);
        rt.soundAt(at, class_3417.field_14890, 1.0f, 1.3f);
        if (alive(rt, of)) Tags.show(of, K_DBL_ON, "DOUBLE SENT BACK", -8585348, 25);
        s.dblEnd = "sent back by " + by.method_5477().getString();
        endDouble(rt, true);
    }

    static void endDouble(StandRuntime rt, boolean cue) {
        var s = (State) rt.st();
        Dbl d = s.dbl;
        if (d == null) return;
        // The field is cleared before the body is removed, so doubleTick and the planner already
        // see no double.
        s.dbl = null;
        Tags.clear(d.body, K_DBL);
        remove(d.body);
        if (d.of != null && !d.of.method_31481()) {
            Tags.clear(d.of, K_DBL_ON);
            // Only endings with cue set notify the foe's client; meet sends its own cue instead,
            // and sendDouble's replacement sends none.
            if (cue && d.of instanceof class_3222 sp && !sp.method_14239())
                Net.cue(sp, 825, 2, 0, 0, 0);
        }
    }

    static void doubleTick(StandRuntime rt, State s, int now) {
        Dbl d = s.dbl;
        if (d == null) return;
        class_3218 level = rt.level();
        // The end checks run first. The reason text takes the first matching cause in the order
        // expired, original gone, body removed, stand put away, and appends the final distance.
        if (!alive(rt, d.of) || d.body.method_31481() || now >= d.until
            || !rt.standActive()) {
            s.dblEnd = (now >= d.until ? "expired" : !alive(rt, d.of) ? "original gone"
                : d.body.method_31481() ? "body removed" : "stand put away")
                + String.format(Locale.ROOT, " at %.1f blocks",
                    d.of.method_19538().method_1020(d.body.method_19538()).method_37267());
            if (!d.body.method_31481()) crumble(level, d.body.method_19538(), d.body.method_17682(), 6);
            endDouble(rt, true);
            return;
        }
        // neither walks nor throws while it or its original is frozen in time
        if (TimeFields.isFrozen(d.body)
            || TimeFields.isFrozen(d.of)) return;
        class_243 to = d.of.method_19538().method_1020(d.body.method_19538());
        class_243 fl = new class_243(to.field_1352, 0, to.field_1350);
        double dist = fl.method_1033();
        float yaw = (float) Math.toDegrees(Math.atan2(-fl.field_1352, fl.field_1350));
        d.body.method_36456(yaw);
        d.body.method_5847(yaw);
        d.body.method_5636(yaw);
        // Meeting takes priority over the stagger: within 1.4 blocks flat and less than 2
        // vertically, they crumble even mid-stagger.
        if (dist <= DBL_MEET && Math.abs(to.field_1351) < 2.0) { meet(rt, d); return; }
        if (now < d.stagger) return; // staggered by one blow
        // Horizontal velocity is the flat direction scaled to DBL_SPEED per tick. Vertical
        // velocity is kept, so gravity still acts on the body.
        class_243 v = dist > 1.0e-4 ? fl.method_1021(DBL_SPEED / dist) : class_243.field_1353;
        d.body.method_18800(v.field_1352, d.body.method_18798().field_1351, v.field_1350);
        // Blocked sideways while on the ground, the body gets an upward 0.42 so it can climb a
        // one-block step.
        if (d.body.field_5976 && d.body.method_24828())
            d.body.method_18800(v.field_1352, 0.42, v.field_1350);
        // Within 4.5 blocks it fires a sponge every 12 ticks, aimed from 60% of its height at the
        // foe's centre.
        if (dist < DBL_FRAG_R && now >= d.nextFrag) {
            d.nextFrag = now + FRAG_EVERY;
            // An IllegalStateException while making or firing the projectile only skips that shot;
            // nextFrag has already moved on.
            try {
                StandProjectileEntity p = Shots.projectile(rt, "d4c_sponge", FRAG_DMG, 0);
                Combat.tagSource(p, Slot.SIGNATURE);
                p.flags(4224);
                p.size(1f);
                p.life = 18;
                class_243 from = d.body.method_19538().method_1031(0, d.body.method_17682() * 0.6, 0);
                class_243 aim = d.of.method_5829().method_1005().method_1020(from);
                Shots.fire(rt, p, from, aim, 0.55);
            } catch (IllegalStateException ignored) {}
        }
        if (now % 3 == 0)
            level.method_14199(CUBE, d.body.method_23317(), d.body.method_23318() + d.body.method_17682() * 0.5,
                d.body.method_23321(), 2, 0.3, d.body.method_17682() * 0.3, 0.3, 0);
        // Both labels are refreshed every 10 ticks, the foe's showing the current flat distance.
        if (now % 10 == 0) {
            Tags.show(d.body, K_DBL, "PARALLEL DOUBLE", -3695361, 15);
            Tags.show(d.of, K_DBL_ON, String.format(Locale.ROOT, "DOUBLE %.0f BLOCKS AWAY", dist), -3695361, 15);
        }
    }

    static void meet(StandRuntime rt, Dbl d) {
        class_3218 level = rt.level();
        class_1309 e = d.of;
        class_243 at = d.body.method_19538();
        // The hit comes from the user but originates at the double, so the push drives the foe
        // away from where the double stood; safe() then trims it.
        Hit h = Hit.of(rt.p, e, DBL_DMG).stun(12).push(0.6).flags(2048).slot(Slot.SIGNATURE);
        h.origin = at;
        h.dir(e.method_19538().method_1020(at));
        h = safe(h); // never toss anyone into a hole
        Combat.hit(h);
        crumble(level, e.method_19538(), e.method_17682(), 30);
        crumble(level, at, d.body.method_17682(), 30);
        rt.soundAt(e.method_19538(), class_3417.field_15026, 1.4f, 0.6f);
        rt.soundAt(e.method_19538(), class_3417.field_15211, 1.2f, 0.7f);
        ((State) rt.st()).dblEnd = String.format(Locale.ROOT, "met (landed %s, dealt %.2f)", h.landed, h.dealt);
        // Rewards come only for a hit that landed and was not perfectly guarded; the double is
        // ended either way.
        if (h.landed && !h.perfectGuarded) {
            Tags.show(e, K_DBL_ON, "CRUMBLED", -3695361, 25);
            rt.addResource(6);
            gainPart(rt, e);
        }
        if (e instanceof class_3222 sp) Net.cue(sp, 825, 1, 0, 0, rt.p.method_5628());
        endDouble(rt, false);
    }

    // -------- half-through pins -----------------------------------------------------------
    static void pinTick(StandRuntime rt, State s, int now) {
        Iterator<Map.Entry<class_1309, Integer>> it = s.pinned.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            // An entry ends when its time is up, the foe is no longer valid, or the foe is no
            // longer rooted, so anything that clears the root elsewhere frees the pin early.
            if (left <= 0 || !alive(rt, e) || !Status.of(e).rooted(now)) {
                if (e != null && !e.method_31481()) Tags.clear(e, K_PIN);
                it.remove();
                continue;
            }
            if (now % 3 == 0) stripes(rt.level(), e.method_19538(), rt.p.method_19538().method_1020(e.method_19538()), 7);
            if (left % 10 == 0) Tags.show(e, K_PIN, "HALF-THROUGH " + secs(left), -30008, 15);
        }
    }

    // =========================== Love Train =====================================
    /** Handles a press before the normal move: inside the next world R and G come
     *  out and everything else is refused; in Love Train the slot's LT move runs. */
    static boolean override(StandRuntime rt, Slot slot) {
        var s = (State) rt.st();
        if (s.inside) {
            if (slot == Slot.SPECIAL_1) { askExit(rt, null); return true; }
            if (slot == Slot.SPECIAL_2) {
                // on cooldown the press is handled here; otherwise PlantFlag.start does it
                if (rt.cooldownLeft(Slot.SPECIAL_2) > 0) askExit(rt, flagAhead(rt, s));
                // Returning true consumes the press. Off cooldown with no exit pending, it returns
                // false and PlantFlag runs, whose start calls askExit at the flag ahead. With an
                // exit pending, the press is consumed, so no second request can be made.
                return rt.cooldownLeft(Slot.SPECIAL_2) > 0 || s.exitAt >= 0;
            }
            // Every other slot is refused while inside, ultimate and jab included.
            rt.deny("In the next world: R to come out here, G to come out at a flag");
            return true;
        }
        return ltPress(rt, slot);
    }

    static boolean ltPress(StandRuntime rt, Slot slot) {
        if (!ltOn(rt)) return false;
        // Returns false, leaving the press to normal handling, while another action runs or
        // recovery lasts.
        if (rt.action != null || rt.now() < rt.recoveryUntil) return false;
        var s = (State) rt.st();
        int i = slot.ordinal();
        Move m = LT[i];
        // A slot with no LT move, or one still cooling, is consumed silently, so the regular move
        // cannot run during Love Train.
        if (m == null) return true;
        if (s.ltCd[i] > 0) return true;
        if (rt.stamina < m.stamina) { rt.deny("Not enough stamina"); return true; }
        if (m.stamina > 0) rt.spendStamina(m.stamina);
        // The cooldown is armed before forceAction starts the move, and stamina is taken just
        // above.
        s.ltCd[i] = m.cooldown;
        // Bit i records that slot i's LT move was started; ltMovesStarted exposes the mask.
        s.ltStarted |= 1 << i;
        rt.guarding = false;
        StandManager.forceAction(rt, slot, m);
        showCooldown(rt, slot, s.ltCd[i]);
        return true;
    }

    /** Mirrors a Love Train cooldown onto the slot's regular cooldown for the HUD. */
    static void showCooldown(StandRuntime rt, Slot slot, float ticks) {
        // Rounds up, so a remaining 0.2 tick still shows as 1; the regular cooldown is only ever
        // raised.
        int real = (int) Math.ceil(ticks);
        if (real > 0) atLeast(rt, slot, real);
    }

    static void ltCooldown(StandRuntime rt, Slot slot, float ticks) {
        var s = (State) rt.st();
        s.ltCd[slot.ordinal()] = ticks;
        showCooldown(rt, slot, ticks);
    }

    static void startLoveTrain(StandRuntime rt) {
        var s = (State) rt.st();
        class_3218 level = rt.level();
        int now = rt.now();
        s.ltStart = now;
        s.ltUntil = now + LT_TICKS;
        // Per-run state resets here, parts included, so the next Love Train costs the full 65
        // again.
        Arrays.fill(s.ltCd, 0f);
        s.ltStarted = 0;
        s.chainIdx = 0;
        s.gapUntil = 0;
        s.misfortuneSent = 0;
        s.lastMisfortune.clear();
        s.parts = 0;
        // Wind-up viewers get the same closing cue the end paths send before the list is cleared.
        for (class_3222 v : s.chargeViewers) if (!v.method_31481())
            Net.cue(v, 822, 0, 0, 0, rt.p.method_5628());
        s.chargeViewers.clear();
        for (class_3222 v : level.method_18456()) {
            // Other players farther than VIEW (squared 4096) are skipped. The user always gets the
            // cue, with 0 in the argument other players receive as 1.
            if (v != rt.p && v.method_5858(rt.p) > VIEW * VIEW) continue;
            Net.cue(v, 821, LT_TICKS, v == rt.p ? 0 : 1, 0, rt.p.method_5628());
            // These players receive the gap and end cues until endLoveTrain clears the list.
            s.viewers.add(v);
        }
        class_243 c = rt.p.method_19538();
        for (int k = 0; k < 16; k++) {
            double a = k * Math.PI * 2 / 16;
            level.method_14199(class_2398.field_11207, c.field_1352 + Math.cos(a) * 2.2, c.field_1351 + 0.2,
                c.field_1350 + Math.sin(a) * 2.2, 0, 0, 1, 0, 0.3);
        }
        ring(level, c, 2.2, GOLD, 32, 0);
        rt.sound(class_3417.field_14703, 2.0f, 1.2f);
        rt.sound(class_3417.field_17265, 1.6f, 1.6f);
        prompt(rt, 3, 70);
        ltLabel(rt);
    }

    public static void testEndLoveTrain(StandRuntime rt) {
        if (ltOn(rt)) endLoveTrain(rt, "TEST");
    }

    /** Ends Love Train and sets the lockout; a null reason ends it silently. */
    static void endLoveTrain(StandRuntime rt, String why) {
        var s = (State) rt.st();
        // was tells a real ending from a repeat call: the cleanup below runs either way, but the
        // lockout and effects happen only once.
        boolean was = s.ltUntil != 0;
        s.ltUntil = 0;
        s.gapUntil = 0;
        LIGHT.remove(rt.p);
        for (class_3222 v : s.viewers) if (!v.method_31481())
            Net.cue(v, 822, 0, 0, 0, rt.p.method_5628());
        s.viewers.clear();
        // Every wound still pending simply lapses without damage.
        for (class_1309 en : s.wounds.keySet()) if (!en.method_31481()) Tags.clear(en, K_WOUND);
        s.wounds.clear();
        clearAccident(s);
        Arrays.fill(s.ltCd, 0f);
        Tags.clear(rt.p, K_LT);
        Tags.clear(rt.p, K_GAP);
        if (!was) return;
        // The lockout only raises the Ultimate cooldown; a longer one already running is kept.
        if (rt.cooldownLeft(Slot.ULTIMATE) < LOCKOUT) rt.setCooldown(Slot.ULTIMATE, LOCKOUT);
        if (why == null) return;
        // A reason means a visible ending: a 16-tick recovery, a burst, a sound and a prompt. An
        // empty reason keeps all of that but shows no label.
        rt.recover(16);
        class_243 c = rt.p.method_19538();
        rt.level().method_14199(GOLD_SMALL, c.field_1352, c.field_1351 + 0.4, c.field_1350, 40, 1.6, 0.4, 1.6, 0.02);
        rt.sound(class_3417.field_19344, 1.6f, 1.0f);
        if (!why.isEmpty()) Tags.show(rt.p, K_RES, why, -14006, 30);
        prompt(rt, 5, 60);
    }

    static void ltLabel(StandRuntime rt) {
        var s = (State) rt.st();
        Tags.show(rt.p, K_LT, "LOVE TRAIN " + secs(s.ltUntil - rt.now()), -14006, 15);
    }

    static void clearAccident(State s) {
        s.accAt = null;
        SceneDressing.remove(s.sign);
        s.signY = 0;
    }

    // -------- the gap in the light -------------------------------------------------------------
    static void openGap(StandRuntime rt, int ticks) {
        var s = (State) rt.st();
        int now = rt.now();
        boolean was = s.gapUntil > now;
        // Never shortens an open gap. With 8 ticks left, openGap(rt, 5) keeps 8 and openGap(rt,
        // 10) raises it to 10. With ticks 0 it only resends.
        s.gapUntil = Math.max(s.gapUntil, now + ticks);
        // Cues and the label go out when the gap opens, and again every MIS_GAP ticks while calls
        // keep coming, so viewers learn of the extended end without a packet every tick.
        if (!was || now - s.gapSentAt >= MIS_GAP) {
            s.gapSentAt = now;
            for (class_3222 v : s.viewers) if (!v.method_31481())
                Net.cue(v, 823, s.gapUntil - now, 0, 0, rt.p.method_5628());
            // The label lasts for the remaining gap plus 2 ticks, never less than 8.
            Tags.show(rt.p, K_GAP, "GAP IN THE LIGHT", -986896, Math.max(8, s.gapUntil - now + 2));
        }
        if (!was) rt.sound(class_3417.field_26979, 1.0f, 1.4f);
    }

    static void ltTick(StandRuntime rt, State s, int now) {
        if (s.ltUntil == 0) return;
        class_3218 level = rt.level();
        // The Gap Closes runs to its end even past the timer.
        if (now >= s.ltUntil && !(rt.action instanceof GapCloses)) {
            endLoveTrain(rt, "THE LIGHT FADES");
            return;
        }
        // Love Train cooldowns count down only here, so they pause whenever ltTick is not called.
        for (int i = 0; i < s.ltCd.length; i++) s.ltCd[i] = Math.max(0, s.ltCd[i] - 1);
        // A running Opens move keeps the gap pushed 10 ticks past now on every tick, which leaves
        // the half-second tail after it ends.
        if (rt.action instanceof Opens) openGap(rt, GAP_TAIL);
        boolean gap = s.gapUntil > now;
        // LIGHT membership follows the gap each tick: in the light while the gap is closed, out of
        // it while open.
        if (gap) LIGHT.remove(rt.p); else LIGHT.add(rt.p);
        // While the gap is open, it is resent once the last send is MIS_GAP ticks old, even when
        // no move is refreshing it.
        if (gap && now - s.gapSentAt >= MIS_GAP) openGap(rt, 0); // resend to viewers
        if (gap) s.gapShown = true;
        else if (s.gapShown) {
            s.gapShown = false;
            Tags.clear(rt.p, K_GAP);
        }
        if (now % 10 == 0) ltLabel(rt);
        class_243 c = rt.p.method_19538();
        class_243 f = rt.flatLook();
        int rays = 14;
        for (int k = 0; k < rays; k++) {
            // Fourteen rays turn slowly, 0.02 radians per tick. Each is drawn on alternate ticks
            // by parity with its index, at a height cycling through 0 to 2.6.
            double a = k * Math.PI * 2 / rays + now * 0.02;
            class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
            if (gap && dir.method_1026(f) > Math.cos(Math.toRadians(40))) continue; // the gap faces his look
            if ((now + k) % 2 != 0) continue;
            double y = ((now * 0.37 + k * 0.53) % 1.0) * 2.6;
            level.method_14199(GOLD_SMALL, c.field_1352 + dir.field_1352 * 2.2, c.field_1351 + y, c.field_1350 + dir.field_1350 * 2.2,
                1, 0, 0.15, 0, 0);
            if ((now + k) % 6 == 0)
                level.method_14199(class_2398.field_11207, c.field_1352 + dir.field_1352 * 2.2, c.field_1351 + 0.1,
                    c.field_1350 + dir.field_1350 * 2.2, 0, 0, 1, 0, 0.12);
        }
        if (gap && now % 2 == 0) {
            class_243 g = c.method_1019(f.method_1021(2.2));
            level.method_14199(STRIPE_WHITE, g.field_1352, g.field_1351 + 1.2, g.field_1350, 3, 0.2, 0.6, 0.2, 0);
        }
        if (now % 20 == 0) rt.sound(class_3417.field_43154, 0.6f, 1.6f);
        // Wounds and the falling sign are stepped only while Love Train runs, so they stop with
        // it.
        woundTick(rt, s, now);
        accidentTick(rt, s, now);
    }

    static void woundTick(StandRuntime rt, State s, int now) {
        for (var en : new ArrayList<>(s.wounds.entrySet())) {
            // Entries are read from a copy, and a key already gone from the live map is skipped.
            if (!s.wounds.containsKey(en.getKey())) continue;
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            if (!alive(rt, e)) { s.wounds.remove(en.getKey()); continue; }
            // At more than 12 blocks from the user the wound closes without damage.
            if (e.method_5739(rt.p) > WOUND_RANGE) {
                Tags.show(e, K_WOUND, "WOUND CLOSED - OUT OF REACH", -8585348, 20);
                s.wounds.remove(en.getKey());
                continue;
            }
            if (left <= 0) {
                s.wounds.remove(en.getKey());
                Hit h = Hit.of(rt.p, e, WOUND_DMG).stun(8).flags(2176).slot(Slot.HEAVY);
                h.origin = e.method_19538();
                Combat.hit(h);
                Tags.show(e, K_WOUND, "THE SCRATCH REACHED THE HEART", -42406, 25);
                rt.level().method_14199(MISFORTUNE, e.method_23317(), e.method_23318() + e.method_17682() * 0.7,
                    e.method_23321(), 14, 0.2, 0.2, 0.2, 0.02);
                rt.level().method_14199(class_2398.field_11209, e.method_23317(), e.method_23318() + e.method_17682() * 0.7,
                    e.method_23321(), 4, 0.2, 0.2, 0.2, 0.1);
                rt.soundAt(e.method_19538(), class_3417.field_38068, 1.2f, 1.0f);
            } else {
                // the mark climbs the body as the wound nears the heart
                double y = e.method_17682() * (0.2 + 0.5 * (1.0 - left / (double) WOUND_DELAY));
                // With WOUND_DELAY 30, the mark sits at 0.2 of the height with 30 ticks left, 0.45
                // with 15 left, and close to 0.7 just before it lands.
                if (now % 2 == 0) rt.level().method_14199(MISFORTUNE, e.method_23317(), e.method_23318() + y,
                    e.method_23321(), 2, 0.15, 0.05, 0.15, 0);
                if (left % 10 == 0) Tags.show(e, K_WOUND, "WOUND CLIMBING " + secs(left) + " - GET "
                    + (int) WOUND_RANGE + " AWAY", -42406, 15);
            }
        }
    }

    static void accidentTick(StandRuntime rt, State s, int now) {
        if (s.accAt == null) return;
        class_3218 level = rt.level();
        class_243 at = s.accAt;
        int left = s.accLand - now;
        if (left > 0) {
            // the sign falls from 7 blocks up, speeding up
            double k = 1.0 - left / (double) ACC_TELL;
            // k goes from 0 to 1 over the tell, and y = 7(1 - k²) falls slowly at first and fast
            // at the end: y is 7 with 14 ticks left, 5.25 with 7 left, and about 0.96 with 1 left.
            double y = 7.0 * (1.0 - k * k);
            // Each sign part moves by the change in y since the last tick, so the parts keep their
            // offsets from one another.
            for (class_8113 d : s.sign) if (!d.method_31481())
                d.method_5859(d.method_23317(), d.method_23318() + (y - s.signY), d.method_23321());
            s.signY = y;
            if (now % 2 == 0) ring(level, at, ACC_R, GOLD, 16, now * 0.1);
            if (now % 3 == 0) level.method_14199(MISFORTUNE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 4, ACC_R * 0.4, 0, ACC_R * 0.4, 0);
            return;
        }
        // When left reaches 0, every foe within 1.6 of a point 0.8 above the spot takes the hit,
        // pushed outward. The sign is then cleared, so impact happens once.
        for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.8, 0), ACC_R)) {
            if (!foe(rt, e)) continue;
            Hit h = Hit.of(rt.p, e, ACC_DMG).stun(12).push(0.8)
                .flags(2048).slot(Slot.SPECIAL_1);
            h.origin = at;
            h.dir(e.method_19538().method_1020(at));
            Combat.hit(safe(h));
            if (h.landed) Tags.show(e, K_ACC, "AN ACCIDENT", -14006, 20);
        }
        level.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10085.method_9564()),
            at.field_1352, at.field_1351 + 0.2, at.field_1350, 20, 0.4, 0.1, 0.4, 0.1);
        level.method_14199(class_2398.field_11203, at.field_1352, at.field_1351 + 0.2, at.field_1350, 8, 0.4, 0.05, 0.4, 0.04);
        rt.soundAt(at, class_3417.field_14833, 1.0f, 0.8f);
        rt.soundAt(at, class_3417.field_24065, 1.2f, 0.7f);
        clearAccident(s);
    }

    /** A blow turned aside by the light: part of it lands, a tick later, on the
     *  attacker if close enough, else on the nearest foe. */
    static void misfortune(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        class_243 c = rt.p.method_19538();
        level.method_14199(GOLD, c.field_1352, c.field_1351 + 1, c.field_1350, 6, 0.6, 0.6, 0.6, 0.02);
        rt.sound(class_3417.field_26982, 1.0f, 1.6f);
        class_1309 a = hit.attacker;
        // The victim is the attacker if he is a foe within 10 blocks, otherwise the nearest foe
        // within 10.
        class_1309 v = (a != null && foe(rt, a)
            && a.method_5739(rt.p) <= MIS_RANGE)
            ? a : nearestFoe(rt, MIS_RANGE);
        if (v == null) {
            Tags.show(rt.p, K_MIS, "MISFORTUNE SENT ELSEWHERE", -14006, 15);
            return;
        }
        Integer last = s.lastMisfortune.get(v);
        if (last != null && now - last < MIS_GAP) return; // at most once per MIS_GAP per victim
        // The throttle time is recorded before the damage check, so even a zero-damage blow starts
        // a 5-tick pause for that victim.
        s.lastMisfortune.put(v, now);
        // A 4-damage blow sends 2.4; a 10-damage blow would send 6 but is capped at 3.
        float dmg = Math.min(MIS_CAP, hit.damage * MIS_FRAC);
        if (dmg <= 0) return;
        class_1309 victim = v;
        // Delivered one tick later; the victim's validity and Love Train are checked again at that
        // point.
        rt.schedule(1, () -> {
            if (!alive(rt, victim) || !ltOn(rt)) return;
            Hit h = Hit.of(rt.p, victim, dmg).slot(Slot.ULTIMATE).stun(4)
                .flags(2048);
            h.origin = rt.p.method_19538();
            // misfortuneSent adds the damage the hit reports as dealt, or the requested amount
            // when it reports none.
            if (Combat.hit(h)) s.misfortuneSent += h.dealt > 0 ? h.dealt : dmg;
            Tags.show(victim, K_MIS, "MISFORTUNE", -14006, 20);
            class_243 from = rt.p.method_19538().method_1031(0, 1.2, 0);
            class_243 to = victim.method_5829().method_1005();
            // Ten dust points on the line from chest height to the victim's centre, alternating
            // two colours.
            class_243 step = to.method_1020(from).method_1021(0.1);
            for (int i = 1; i <= 10; i++) {
                class_243 p = from.method_1019(step.method_1021(i));
                rt.level().method_14199(i % 2 == 0 ? GOLD_SMALL : MISFORTUNE, p.field_1352, p.field_1351, p.field_1350,
                    1, 0.03, 0.03, 0.03, 0);
            }
            rt.soundAt(victim.method_19538(), class_3417.field_24065, 0.8f, 1.4f);
            if (victim instanceof class_3222 sp) Net.cue(sp, 827, 0, 0, 0, rt.p.method_5628());
        });
    }

    // =========================== the planner ====================================
    static boolean doubleCoolingOff(Ctx c) {
        // True while a double is out, so Another One is not offered again until the double ends.
        return ((State) c.st()).dbl != null;
    }

    static boolean doubleNear(Ctx c) {
        var s = (State) c.st();
        // The double must be chasing the current target and be within 3.9 blocks of it, close
        // enough for Half-Through's push to carry.
        return s.dbl != null && s.dbl.of == c.target && !s.dbl.body.method_31481()
            && s.dbl.body.method_5739(c.target) < 3.9;
    }

    static boolean pinnable(Ctx c) {
        if (c.target != null && c.target.method_37908() instanceof class_3218 level) {
            var s = (State) c.st();
            return besideWall(level, c.target) || nearestFlag(s, c.target.method_19538(), FLAG_PIN) != null;
        }
        return false;
    }

    /** Saving Deeds for Love Train: this spend would drop the pool below its price. */
    static boolean bankingForLt(Ctx c, float cost) {
        // Never banks during Love Train, while the ultimate is unavailable, or below 35% health.
        if (ltOn(c.rt) || !c.ready(Slot.ULTIMATE) || c.hp() < 0.35f) return false;
        float need = ltCost(c.rt);
        // Banks when the pool is within 30 of the price and the spend would drop it below. Price
        // 65, meter 50, cost 20: 50 ≥ 35 and 30 < 65, so it waits. At meter 90 the spend leaves
        // 70, so it spends.
        return c.meter() >= need - 30f && c.meter() - cost < need;
    }

    static boolean ltReady(Ctx c, Slot slot) {
        var s = (State) c.st();
        return s.ltCd[slot.ordinal()] <= 0;
    }

    @Override public Playbook playbook() {
        return new Playbook("Plant a flag by the foe, punch them half-through it or a wall with X, send their double after them with Z and keep them busy while it closes; slip into the next world near a flag to get behind them; with Corpse parts in hand ascend from a safe spacing, then in Love Train wait for their blows to rebound and strike only in short bursts")
            .range(2.6).mobility(0.55f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2f))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(3f).after(Slot.JAB, 16))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(7f).when(D4C::pinnable).note("half-through"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(8f).when(D4C::doubleNear).note("into the double"))
            .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 11.0).weight(5f)
                .when(c -> !doubleCoolingOff(c) && c.meter() >= 25f && !bankingForLt(c, DOUBLE_COST))
                .note("send the double"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(3.0, 9.0).setup().weight(3f)
                .when(c -> ((State) c.st()).flags.isEmpty() && c.meter() >= 30f && !bankingForLt(c, FLAG_COST))
                .note("flag by the foe"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(4.0, 12.0).weight(3f).noLos()
                .when(c -> c.meter() >= 30f && (sandwichedNow(c) || c.hp() < 0.4f)).note("into the next world"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).range(7.0, 14.0).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 12.0).noLos().weight(10f)
                .when(c -> !ltOn(c.rt) && c.meter() >= ltCost(c.rt)
                    && (c.dist > 4.0 || c.targetStunned() || c.targetLockedFor(20) || c.sinceWeWereHit() > 30)))
            .custom(c -> {
                // The custom step returns false only outside both the next world and Love Train,
                // leaving the choice to the options above.
                var s = (State) c.st();
                // Inside the next world every other press is refused, so the planner only walks
                // and then asks to come out.
                if (s.inside) {
                    // walk behind the foe, then come out
                    if (c.target != null && s.exitAt < 0) {
                        // The target point is 1.6 blocks behind the way the foe faces. He comes
                        // out once within 1.2 of it, or with under 12 ticks of the stay left.
                        class_243 behind = c.target.method_19538()
                            .method_1020(flat(c.target.method_5720()).method_1021(1.6));
                        c.goTo(behind, 10);
                        if (c.distFrom(behind) < 1.2 || s.insideUntil - c.now < 12) c.followUp(Slot.SPECIAL_1);
                        return true;
                    }
                    return true;
                }
                if (ltOn(c.rt) && c.target != null) {
                    int left = s.ltUntil - c.now;
                    // The finale is taken within 5.5 blocks when under 40 ticks remain, the foe is
                    // below 45%, or the foe is locked for 16 ticks.
                    if (ltReady(c, Slot.ULTIMATE) && c.dist < 5.5
                        && (left < 40 || c.targetHp() < 0.45f || c.targetLockedFor(16))) {
                        c.followUp(Slot.ULTIMATE);
                        return true;
                    }
                    if (c.hp() < 0.7f && ltReady(c, Slot.SPECIAL_2)) {
                        c.followUp(Slot.SPECIAL_2);
                        return true;
                    }
                    // Flatten is only worth using while the gap is open, since blows against
                    // closed light are already turned aside.
                    if (c.incomingMelee() && s.gapUntil > c.now && ltReady(c, Slot.DEFENSIVE)) {
                        c.followUp(Slot.DEFENSIVE);
                        return true;
                    }
                    // let their blows rebound instead of opening the gap
                    if (c.targetActing() != null && c.dist < 4.0) return true;
                    c.wantRange(0, 3.0, 15);
                    // Accident aims where the foe is predicted to be in 14 ticks, matching
                    // ACC_TELL.
                    if (c.dist > 5.0 && c.dist < 14.0 && c.los && ltReady(c, Slot.SPECIAL_1)) {
                        c.lookAt(c.predict(14));
                        c.followUp(Slot.SPECIAL_1);
                        return true;
                    }
                    if (c.dist > 3.5 && c.dist < 8.0 && ltReady(c, Slot.SIGNATURE)) {
                        c.lookAtTarget();
                        c.followUp(Slot.SIGNATURE);
                        return true;
                    }
                    if (c.dist < 3.3 && c.los && ltReady(c, Slot.HEAVY)) {
                        c.lookAtTarget();
                        c.followUp(Slot.HEAVY);
                        return true;
                    }
                    if (c.dist < 3.0 && c.los && ltReady(c, Slot.JAB)) {
                        c.lookAtTarget();
                        c.followUp(Slot.JAB);
                        return true;
                    }
                    if (c.dist > 8.0 && ltReady(c, Slot.MOBILITY)) {
                        c.lookAtTarget();
                        c.followUp(Slot.MOBILITY);
                        return true;
                    }
                    return true;
                }
                return false;
            });
    }

    static boolean sandwichedNow(Ctx c) {
        return sandwiched(c.rt);
    }

    // =========================== runtime hooks ==================================
    @Override public void tick(StandRuntime rt) {
        var s = (State) rt.st();
        int now = rt.now();
        // Flags run before worldTick, so a flag that expired this tick is already gone when an
        // exit spot is chosen.
        flagTick(rt, s, now);
        worldTick(rt, s, now);
        doubleTick(rt, s, now);
        pinTick(rt, s, now);
        ltTick(rt, s, now);
    }

    /** Frozen time doesn't run down Love Train, the gap or the next world. */
    @Override public void frozenTick(StandRuntime rt) {
        var s = (State) rt.st();
        // Each deadline moves one tick later per frozen tick, so the time left stays the same. An
        // ltUntil of 0 means off and is left alone.
        if (s.ltUntil != 0) s.ltUntil++;
        if (s.gapUntil > rt.now()) s.gapUntil++;
        if (s.inside) {
            s.insideUntil++;
            // The pending exit tell is held too, so he cannot come out while time is frozen.
            if (s.exitAt >= 0) s.exitAt++;
        }
    }

    /** The first punch after coming out of the next world deals AMBUSH_DMG more. */
    @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        // One-shot: the first hit with flag 1 set, flags 4096 and 64 clear, Love Train off and a
        // foe as target clears ambushUntil and takes the bonus. The method returns false in every
        // case.
        if (s != null && s.ambushUntil > rt.now() && hit.has(1) && !hit.has(4096) && !hit.has(64) && !ltOn(rt)
            && hit.target != null && foe(rt, hit.target)) {
            s.ambushUntil = 0;
            hit.damage += AMBUSH_DMG;
            Tags.show(hit.target, K_RES, "FROM THE OTHER SIDE", -30008, 20);
            class_243 p = hit.target.method_19538();
            rt.level().method_14199(PINK, p.field_1352, p.field_1351 + 1, p.field_1350, 10, 0.3, 0.4, 0.3, 0.05);
            rt.soundAt(p, class_3417.field_14890, 0.7f, 1.6f);
        }
        return false;
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(4096) || hit.has(64) || ltOn(rt)) return;
        // Outside Love Train, each unblocked hit with flag 1 set and neither 4096 nor 64 earns 4
        // Deeds.
        if (!hit.blocked && hit.has(1)) rt.addResource(4);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        int now = rt.now();
        // Inside the next world every hit is turned away, whatever its flags.
        if (s.inside) return true;
        // counterable excludes hits with flag 32, 64 or 4096. The Love Train branch below treats
        // flag 64 as an ultimate.
        boolean counterable = !hit.has(32) && !hit.has(64) && !hit.has(4096);
        if (ltOn(rt)) {
            boolean gap = s.gapUntil > now;
            if (hit.has(64)) {
                // ultimates pierce the light and cut it short
                s.ltUntil = Math.max(now + 1, s.ltUntil - PIERCE_CUT);
                Tags.show(rt.p, K_RES, "THE LIGHT IS PIERCED -3s", -42406, 25);
            } else if (!gap) {
                // Turned aside: misfortune follows only for blows with damage, without flag 4096
                // and not from the user himself. The hit is refused either way.
                if (!hit.has(4096) && hit.damage > 0 && hit.attacker != rt.p) misfortune(rt, hit);
                return true;
            }
            // Flatten halves the blow, marks the action as fired so no whiff recovery follows, and
            // sidesteps one tick later.
            if (!hit.has(32) && !hit.has(4096) && rt.action instanceof Flatten && now < s.flattenUntil) {
                s.flattenUntil = 0;
                ActionData.of(rt).flag = true;
                hit.damage *= 0.5f;
                class_1309 a = hit.attacker;
                rt.schedule(1, () -> sidestep(rt, a, "FLATTENED"));
            }
            // Hits through the gap land, scaled later by damageTakenMult.
            return false;
        }
        // Another Me halves the blow now. A tick later, if he is alive, a copy of him appears
        // where he stood and crumbles 14 ticks after, while he steps aside and gains Deeds and a
        // part.
        if (counterable && rt.action instanceof AnotherMe && now < s.counterUntil) {
            s.counterUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            class_243 was = rt.p.method_19538();
            rt.schedule(1, () -> {
                if (!rt.p.method_5805()) return;
                // another him is left where he stood and crumbles
                Body corpse = body(rt, was, 1f, true, rt.p, true, null);
                corpse.method_36456(rt.p.method_36454());
                corpse.method_5636(rt.p.method_36454());
                rt.schedule(14, () -> {
                    crumble(rt.level(), corpse.method_19538(), corpse.method_17682(), 20);
                    remove(corpse);
                });
                sidestep(rt, a, "ANOTHER ME");
                rt.addResource(6);
                gainPart(rt, rt.p);
            });
            return false;
        }
        // Shots with flag 2 pass through during Slip Through unless they also carry flag 64.
        if (hit.has(2) && !hit.has(64) && now < s.slipUntil) {
            // half in the next world: shots pass through
            rt.level().method_14199(PINK, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(), 4, 0.3, 0.5, 0.3, 0);
            return true;
        }
        return false;
    }

    @Override public void onDamaged(StandRuntime rt, float amount) {
        var s = (State) rt.st();
        // Damage of 3.5 or more during the wind-up ends Ascension as interrupted, and its end
        // clears the warning and cues. Deeds are untouched, since the price is only spent when the
        // wind-up completes.
        if (rt.action instanceof Ascension && !ltOn(rt) && amount >= ASC_BREAK) {
            StandManager.endAction(rt, true);
            return;
        }
        // Love Train loses 20 ticks for each hit of 3 or more that gets through, but this never
        // ends it directly.
        if (ltOn(rt) && amount >= 3f) {
            s.ltUntil = Math.max(rt.now() + 1, s.ltUntil - 20);
            Tags.show(rt.p, K_RES, "THE LIGHT FLICKERS -1s", -42406, 20);
        }
    }

    @Override public void onVanillaAction(StandRuntime rt) {
        var s = (State) rt.st();
        if (s != null && s.inside) askExit(rt, null);
    }

    @Override public void onDesummon(StandRuntime rt) {
        var s = (State) rt.st();
        // Leaves the next world loudly first, so he is placed at the chosen exit. Love Train then
        // ends with a visible message and its lockout.
        if (s.inside) exitWorld(rt, false);
        endLoveTrain(rt, "THE LIGHT FADES");
    }

    @Override public void onRemove(StandRuntime rt) {
        var s = (State) rt.st();
        if (s == null) return;
        // Full teardown: quiet exit, both static sets, the root, every flag, the double, pin
        // labels and wind-up viewers, then a silent Love Train end.
        exitWorld(rt, true);
        HIDDEN.remove(rt.p);
        LIGHT.remove(rt.p);
        rt.status().kitRoot = false;
        for (Flag f : new ArrayList<>(s.flags)) removeFlag(rt, f);
        endDouble(rt, true);
        for (class_1309 e : s.pinned.keySet()) if (!e.method_31481()) Tags.clear(e, K_PIN);
        s.pinned.clear();
        for (class_3222 v : s.chargeViewers) if (!v.method_31481())
            Net.cue(v, 822, 0, 0, 0, rt.p.method_5628());
        s.chargeViewers.clear();
        // A null reason skips the recovery and effects, but the lockout still applies if Love
        // Train was on.
        endLoveTrain(rt, null);
        Tags.clear(rt.p, K_ASC);
        Tags.clear(rt.p, K_FIN);
    }

    /** Step up to 2.5 blocks aside from the attacker (or straight away), only where it is safe. */
    static void sidestep(StandRuntime rt, class_1309 attacker, String label) {
        class_3218 level = rt.level();
        // from points away from the attacker. With no attacker, or one on the user's spot, it is
        // the reverse of his look.
        class_243 from = attacker != null ? flat(rt.p.method_19538().method_1020(attacker.method_19538()))
            : rt.flatLook().method_1021(-1);
        if (from == class_243.field_1353) from = rt.flatLook().method_1021(-1);
        class_243 side = new class_243(-from.field_1350, 0, from.field_1352);
        // Tries one side, then the other, then straight away. Each needs at least 1 walkable block
        // and a destination placeSafely accepts, and the first that works is used. If none works
        // he stays put and no label shows.
        for (class_243 dir : new class_243[] {side, side.method_1021(-1), from}) {
            double go = Math.min(2.5, safeDistance(level, rt.p.method_19538(), dir, 2.5));
            if (go >= 1.0 && placeSafely(level, rt.p, rt.p.method_19538().method_1019(dir.method_1021(go)))) {
                Tags.show(rt.p, K_RES, label, -30008, 15);
                rt.sound(class_3417.field_14890, 0.8f, 1.5f);
                return;
            }
        }
    }

    // =========================== the moveset ====================================
    /** A regular D4C move: presses go through {@link #override} first, and the
     *  label and cost follow Love Train and the next world. */
    abstract static class DMove extends Move {
        final Slot slot;
        DMove(String name, int cooldown, Slot slot) {
            super(name, cooldown);
            this.slot = slot;
        }
        @Override public boolean followUp(StandRuntime rt) { return D4C.override(rt, slot); }
        /**
         * Inside the next world R and G are relabelled for coming out; in Love Train the slot's LT
         * move name shows.
         */
        @Override public String label(int hudFlags) {
            if (worldFlag(hudFlags)) {
                if (slot == Slot.SPECIAL_1) return "Come Out Here";
                if (slot == Slot.SPECIAL_2) return "Out at a Flag";
            }
            return ltFlag(hudFlags) && LT[slot.ordinal()] != null ? LT[slot.ordinal()].name : name;
        }
        @Override public float hudCost(int hudFlags, int extra) {
            // Costs show as 0 while the HUD reports Love Train or the next world, since presses
            // then go through override and spend no Deeds.
            return !ltFlag(hudFlags) && !worldFlag(hudFlags) ? resourceCost : 0;
        }
    }

    static final class HalfThrough extends DMove {
        HalfThrough() {
            super("Half-Through", 70, Slot.HEAVY);
            stamina = 10;
            info = "7-tick windup, 4.6 dmg, 3.4 reach (a foe just off your aim still counts), "
                + "14 stun, 1-block push. If they stand against a wall or within 2 blocks of your "
                + "flag, they are left HALF-THROUGH: held in place 0.8 s more (Resolve Burst frees "
                + "them), +5 Deeds and a Corpse part. Otherwise, if their double is out within 8 "
                + "blocks, the blow knocks them up to 2.5 blocks straight into it";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(rt.kit.ticks(rt, HT_WINDUP));
            rt.sound(class_3417.field_14581.comp_349(), 1.0f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, HT_WINDUP);
            ActionData d = ActionData.of(rt);
            if (t < w) {
                if (t % 2 == 0) {
                    class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
                    rt.level().method_14199(PINK, a.field_1352, a.field_1351 + 1.1, a.field_1350, 2, 0.2, 0.2, 0.2, 0);
                }
                return true;
            }
            if (t == w) {
                rt.anim(4);
                class_1309 e = touchTarget(rt, TOUCH_REACH, TOUCH_RADIUS, TOUCH_CONE);
                if (e != null) {
                    var s = (State) rt.st();
                    // between means the foe is against a wall or within 2 blocks of a flag. It
                    // wins over the double and means no push at all, because the pin holds them.
                    boolean between = rt.level() instanceof class_3218 level
                        && (besideWall(level, e) || nearestFlag(s, e.method_19538(), FLAG_PIN) != null);
                    Dbl dbl = s.dbl != null && s.dbl.of == e && !between
                        && !s.dbl.body.method_31481() ? s.dbl : null;
                    // knock them along the flat line to their own double
                    class_243 toDbl = dbl == null ? null
                        : dbl.body.method_19538().method_1020(e.method_19538())
                            .method_18805(1, 0, 1);
                    // A double closer than 0.2 or farther than 8 blocks flat is not used, and the
                    // blow falls back to a plain 1-block push away from the user.
                    if (toDbl != null && (toDbl.method_1033() < 0.2 || toDbl.method_1033() > 8.0)) {
                        dbl = null;
                        toDbl = null;
                    }
                    // Example: a double 1.8 blocks away gives a push of 1.8, one 5 blocks away
                    // gives 2.5, and safe() may then trim either.
                    double push = between ? 0 : (toDbl != null
                        ? Math.min(INTO_DOUBLE, toDbl.method_1033()) : 1.0);
                    Hit h = Hit.of(rt.p, e, 4.6f).stun(14).push(push).flags(1);
                    h.dir(toDbl != null ? toDbl : e.method_19538().method_1020(rt.p.method_19538()));
                    h = safe(h);
                    Combat.hit(h);
                    // diagnostics for the last Half-Through
                    s.htWhy = String.format(Locale.ROOT,
                        "between=%s (wall=%s) toDbl=%s wanted=%.2f safePush=%.2f at=(%.2f,%.2f)",
                        between, rt.level() instanceof class_3218 lv && besideWall(lv, e),
                        toDbl == null ? "none" : String.format(Locale.ROOT, "%.2f", toDbl.method_1033()),
                        push, h.push, e.method_23317(), e.method_23321());
                    // A clean landing sets d.fired, which spares the whiff recovery below.
                    if (h.landed && !h.blocked && !h.perfectGuarded) {
                        d.fired = true;
                        if (between && foe(rt, e)) {
                            var s2 = (State) rt.st();
                            int now = rt.now();
                            // Root and pin both last 30 ticks from now: the 14 stun ticks plus
                            // PIN_TICKS.
                            Status.of(e).root(now, 14 + PIN_TICKS);
                            s2.pinned.put(e, now + 14 + PIN_TICKS);
                            Tags.show(e, K_PIN, "HALF-THROUGH " + secs(14 + PIN_TICKS), -30008, 15);
                            stripes(rt.level(), e.method_19538(), rt.p.method_19538().method_1020(e.method_19538()), 21);
                            rt.soundAt(e.method_19538(), class_3417.field_14890, 1.0f, 0.5f);
                            rt.addResource(5);
                            gainPart(rt, e);
                            prompt(rt, 2, 30);
                        }
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.7f);
                }
                // Whiffs, and hits that were blocked or perfectly guarded, add 12 recovery ticks.
                if (!d.fired) rt.recover(rt.kit.ticks(rt, 12));
            }
            return t < w + rt.kit.ticks(rt, 9);
        }
    }

    static final class AnotherOne extends DMove {
        AnotherOne() {
            super("Another One", 120, Slot.SIGNATURE);
            resourceCost = DOUBLE_COST;
            stamina = 8;
            info = "20 Deeds, 8-tick windup: the foe you face within 12 blocks gets a double out of a "
                + "parallel world, 3.5 blocks behind them (or beside). For 6 s it comes at them at 5.4 "
                + "blocks a second, faster than a walk (a sprint just outruns it); within 4.5 blocks it "
                + "flakes Menger-sponge cubes at them (0.5 each, shared bleed limit). If it reaches them "
                + "both crumble: 4.5 dmg, 12 stun, +6 Deeds and a Corpse part. It takes two blows (half "
                + "a second apart) to send the double back; the first only staggers it. Your X knocks "
                + "them into it. One at a time; no foe: nothing spent";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Deeds are checked here but spent only when the windup ends. If no foe is found then,
            // nothing is spent and a 20-tick cooldown follows.
            if (rt.resource < DOUBLE_COST) { rt.deny("Needs 20 Deeds"); rt.setCooldown(Slot.SIGNATURE, 10); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(9);
            rt.windup(rt.kit.ticks(rt, DBL_WINDUP));
            rt.sound(class_3417.field_14738, 1.0f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, DBL_WINDUP);
            if (t < w) {
                if (t % 2 == 0) {
                    class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
                    stripes(rt.level(), a, rt.flatLook(), 7);
                }
                return true;
            }
            if (t == w) {
                class_1309 e = findTarget(rt, DBL_RANGE, 30);
                // spendResource runs only when a target was found, because of the short-circuit.
                if (e == null || !rt.spendResource(DOUBLE_COST)) {
                    rt.deny("No one ahead to double");
                    rt.setCooldown(Slot.SIGNATURE, 20);
                    rt.recover(rt.kit.ticks(rt, 10));
                    return false;
                }
                rt.anim(24);
                sendDouble(rt, e);
            }
            return t < w + rt.kit.ticks(rt, 6);
        }
    }

    static final class BetweenWorlds extends DMove {
        BetweenWorlds() {
            super("Between Worlds", 160, Slot.SPECIAL_1);
            resourceCost = HOP_COST;
            info = "20 Deeds. Between two things (a wall right beside you, or one of your flags within "
                + "2.5) you are through in 4 ticks; anywhere else D4C presses you flat into the floor "
                + "first (12 ticks, a hit stops it, nothing spent). In the next world you can't be "
                + "seen or touched and walk freely for up to 2.5 s (12 blocks at most); you can't "
                + "attack. R: come out where you are; G: come out at a flag. Coming out takes 6 ticks "
                + "and everyone sees the spot (SOMETHING COMES THROUGH); your first blow within 1.5 s "
                + "of coming out deals 1.5 more";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < HOP_COST) { rt.deny("Needs 20 Deeds"); rt.setCooldown(Slot.SPECIAL_1, 10); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The windup is chosen once at start, 4 ticks when sandwiched and 12 otherwise, and
            // kept in d.count for tick.
            d.count = sandwiched(rt) ? HOP_FAST : HOP_SLOW;
            rt.anim(d.count == HOP_FAST ? 20 : 7);
            rt.windup(d.count);
            rt.sound(class_3417.field_15226, 1.0f, 0.7f);
            if (d.count == HOP_SLOW) prompt(rt, 6, d.count);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < d.count) {
                class_243 c = rt.p.method_19538();
                if (t % 2 == 0) {
                    // The stripes close in on both sides from 2.0 toward 0.4 blocks; at t=6 of 12,
                    // r is 1.2.
                    double r = 1.6 * (1.0 - t / (double) d.count) + 0.4;
                    class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
                    stripes(rt.level(), c.method_1019(side.method_1021(r)), rt.flatLook(), 7);
                    stripes(rt.level(), c.method_1020(side.method_1021(r)), rt.flatLook(), 7);
                }
                return true;
            }
            if (t == d.count) {
                // The price is taken only when the windup completes, so an interrupted windup
                // costs nothing.
                if (!rt.spendResource(HOP_COST)) { rt.deny("Needs 20 Deeds"); return false; }
                enterWorld(rt);
            }
            return false;
        }
    }

    static final class PlantFlag extends DMove {
        PlantFlag() {
            super("Plant a Flag", 60, Slot.SPECIAL_2);
            selfOnly = true;
            selfOnly = true;
            resourceCost = FLAG_COST;
            stamina = 4;
            info = "10 Deeds, 6-tick windup: a striped flag on the ground you aim at (8 blocks, never "
                + "right on top of a foe) for 30 s; two at most (a third replaces the oldest). Near it "
                + "R slips you into the next world in 4 ticks and a foe beside it can be left "
                + "half-through by X; from the next world G brings you out at it. Two blows tear a flag down";
        }
        @Override public boolean canStart(StandRuntime rt) {
            var s = (State) rt.st();
            // Inside, G is an exit request and needs no Deeds.
            if (s.inside) return true; // G is "come out at a flag"
            if (rt.resource < FLAG_COST) { rt.deny("Needs 10 Deeds"); rt.setCooldown(Slot.SPECIAL_2, 10); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            // Inside, the press asks to come out at the flag most in front of him and puts a
            // 10-tick cooldown on the slot; no action starts.
            if (s.inside) { askExit(rt, flagAhead(rt, s)); rt.setCooldown(Slot.SPECIAL_2, 10); return false; }
            ActionData d = ActionData.reset(rt);
            class_3218 level = rt.level();
            class_243 eye = rt.p.method_33571();
            class_3965 hit = Hitbox.blockRay(level, eye, rt.look(), FLAG_RANGE, rt.p);
            // The aim point is 0.3 back along the look from the block hit, so floorAt searches on
            // the near side of a wall. With no hit it is 3 blocks ahead on the flat.
            class_243 aim = hit.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(3))
                : hit.method_17784().method_1020(rt.look().method_1021(0.3));
            class_243 at = floorAt(level, aim);
            if (at == null) at = floorAt(level, rt.p.method_19538().method_1019(rt.flatLook().method_1021(2)));
            if (at == null) at = rt.p.method_19538();
            // step back toward the caster while a foe stands on the spot
            for (int i = 0; i < 6; i++) {
                class_1309 close = null;
                // Up to six half-block steps. While any foe stands within 1.3 of the point at
                // chest height, the point moves 0.5 toward the user and drops to a floor. It stops
                // when clear, when it reaches the user, or when no floor is found.
                for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 1.0, 0), 1.3))
                    if (foe(rt, e)) close = e;
                if (close == null) break;
                class_243 back = flat(rt.p.method_19538().method_1020(at));
                if (back == class_243.field_1353) break;
                class_243 next = floorAt(level, at.method_1019(back.method_1021(0.5)));
                if (next == null) break;
                at = next;
            }
            d.point = at;
            // The flag faces the user; planted at his feet, it faces opposite his look.
            d.dir = flat(rt.p.method_19538().method_1020(at));
            if (d.dir == class_243.field_1353) d.dir = rt.flatLook().method_1021(-1);
            rt.anim(7);
            rt.windup(rt.kit.ticks(rt, 6));
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int w = rt.kit.ticks(rt, 6);
            if (t < w) {
                if (t % 2 == 0 && d.point != null)
                    rt.level().method_14199(STRIPE_WHITE, d.point.field_1352, d.point.field_1351 + 0.1, d.point.field_1350, 3, 0.2, 0.05, 0.2, 0);
                return true;
            }
            if (t == w && d.point != null) {
                // The Deeds are taken only at planting, so an interrupted windup costs nothing.
                if (!rt.spendResource(FLAG_COST)) { rt.deny("Needs 10 Deeds"); return false; }
                plant(rt, d.point, d.dir);
                stripes(rt.level(), d.point, d.dir, 21);
                rt.soundAt(d.point, class_3417.field_15226, 1.2f, 0.8f);
                rt.soundAt(d.point, class_3417.field_14581.comp_349(), 1.0f, 1.2f);
                prompt(rt, 0, 40);
            }
            return t < w + 4;
        }
    }

    static final class AnotherMe extends DMove {
        AnotherMe() {
            super("Another Me", 100, Slot.DEFENSIVE);
            info = "10-tick window: the next blow does half and another you takes the rest - it "
                + "crumbles where you stood while you step 2.5 blocks aside (never off a ledge); "
                + "+6 Deeds and a Corpse part. Not ultimates, binds or bleeds. Whiff: 14 ticks open";
        }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            ActionData.reset(rt);
            // counterUntil is what onIncoming checks, together with this action running.
            s.counterUntil = rt.now() + COUNTER_WINDOW;
            rt.anim(18);
            rt.sound(class_3417.field_14941, 1.0f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < COUNTER_WINDOW) return true;
            // onIncoming sets flag when the counter fires; only a whiff adds 14 recovery ticks.
            if (t == COUNTER_WINDOW && !ActionData.of(rt).flag) rt.recover(14);
            return false;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var s = (State) rt.st();
            // The window closes with the action, so a hit arriving after the action ends cannot
            // trigger it.
            s.counterUntil = 0;
        }
    }

    static final class SlipThrough extends DMove {
        SlipThrough() {
            super("Slip Through", 60, Slot.MOBILITY);
            stamina = 8;
            info = "A 5-block dash along your look; for its 8 ticks you are half in the next world "
                + "and shots pass through you (not ultimates)";
        }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            s.slipUntil = rt.now() + SLIP_TICKS;
            class_243 f = rt.flatLook();
            // An impulse of 1.25 along the flat look plus a small lift; slipUntil, set above,
            // makes shots pass through.
            rt.velocity(f.method_1021(1.25).method_1031(0, 0.12, 0));
            class_243 c = rt.p.method_19538();
            stripes(rt.level(), c, f, 14);
            rt.sound(class_3417.field_14890, 0.7f, 1.6f);
            return false;
        }
    }

    static final class Ascension extends DMove {
        Ascension() {
            super("Love Train", 200, Slot.ULTIMATE);
            // resourceCost holds only the floor price; hudCost, canStart and tick all take the
            // real price from ltCostFor.
            resourceCost = ASC_MIN;
            uninterruptible();
            info = "Costs 65 Deeds minus 5 per Corpse part (never under 50); the HUD shows the price "
                + "right now. Parts reset when it starts, so the next one costs 65 again. A 1 s "
                + "wind-up everyone within 64 blocks is warned of - light blows don't stop it, but a "
                + "single blow of 3.5+ breaks it (Deeds kept, 10 s cooldown). Then 8 s of Love Train: "
                + "a wall of light round you; every blow aimed at you is turned aside (bleeds too), "
                + "and 60% of it (3 at most; not bleeds) lands on the one who threw it, or the "
                + "nearest foe within 10. Your own attacks open a GAP in the light while they run and "
                + "half a second after: then you can be hit, and you take +15%. Ultimates pierce the "
                + "light (-3 s); every 3+ blow through the gap cuts 1 s. H inside: The Gap Closes. "
                + "Afterwards: 60 s before Love Train again";
        }
        /** The price comes from the same formula as the gate, denial and spend. */
        @Override public float hudCost(int hudFlags, int extra) {
            if (worldFlag(hudFlags)) return 0;
            // extra is the part count passed in from extra(); 0 shows while hidden or already in
            // Love Train.
            return ltFlag(hudFlags) ? 0 : ltCostFor(extra);
        }
        @Override public String costText() { return ASC_BASE + " - " + ASC_PER_PART + "/part, min " + ASC_MIN; }
        @Override public boolean canStart(StandRuntime rt) {
            float cost = ltCost(rt);
            if (rt.resource < cost) { rt.deny(ltDeny(rt)); rt.setCooldown(Slot.ULTIMATE, 10); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(ASC_WINDUP);
            rt.sound(class_3417.field_14891, 2.0f, 0.6f);
            rt.sound(class_3417.field_17265, 2.0f, 0.5f);
            // Any earlier list of wind-up viewers is closed out before the new list is gathered.
            for (class_3222 v : s.chargeViewers) if (!v.method_31481())
                Net.cue(v, 822, 0, 0, 0, rt.p.method_5628());
            s.chargeViewers.clear();
            for (class_3222 v : rt.level().method_18456()) {
                if (v != rt.p && v.method_5858(rt.p) > VIEW * VIEW) continue;
                Net.cue(v, 820, ASC_WINDUP, v == rt.p ? 0 : 1, 0, rt.p.method_5628());
                s.chargeViewers.add(v);
            }
            Tags.show(rt.p, K_ASC, "LOVE TRAIN IS COMING " + secs(ASC_WINDUP), -14006, 15);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            class_3218 level = rt.level();
            class_243 c = rt.p.method_19538();
            if (t < ASC_WINDUP) {
                // The radius converges from 3.6 at t=0 to about 2.75 at t=19.
                double r = 3.6 - t * 0.045;
                for (int k = 0; k < 4; k++) {
                    double a = t * 0.3 + k * Math.PI / 2;
                    double y = 3.2 - (t % 10) * 0.3;
                    level.method_14199(GOLD, c.field_1352 + Math.cos(a) * r, c.field_1351 + y, c.field_1350 + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
                }
                if (t % 3 == 0) ring(level, c, r, GOLD_SMALL, 18, t * 0.1);
                if (t % 10 == 0) {
                    Tags.show(rt.p, K_ASC, "LOVE TRAIN IS COMING " + secs(ASC_WINDUP - t), -14006, 15);
                    rt.sound(class_3417.field_17265, 1.4f, 0.6f + t * 0.03f);
                }
                return true;
            }
            if (t == ASC_WINDUP) {
                // spend the price as it stands now; it may have changed during the wind-up
                float cost = ltCost(rt);
                if (!rt.spendResource(cost)) {
                    rt.deny(ltDeny(rt));
                    return false;
                }
                Tags.clear(rt.p, K_ASC);
                rt.anim(24);
                startLoveTrain(rt);
            }
            return t < ASC_WINDUP + 3;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var s = (State) rt.st();
            if (ltOn(rt)) return; // started - Love Train cleans up after itself
            for (class_3222 v : s.chargeViewers) if (!v.method_31481())
                Net.cue(v, 822, 0, 0, 0, rt.p.method_5628());
            s.chargeViewers.clear();
            Tags.clear(rt.p, K_ASC);
            if (interrupted) Tags.show(rt.p, K_RES, "LOVE TRAIN BROKEN", -42406, 25);
        }
    }

    // ---- the Love Train moves ----------------------------------------------------------
    static final class GapStrikes extends Move implements Opens {
        static final float[] DMG = {1.2f, 1.3f, 1.7f};
        static final int[] STUN = {6, 6, 12};
        static final double[] PUSH = {0.3, 0.3, 1.0};
        GapStrikes() {
            super("Strikes from the Light", 0);
            info = "3 blows, 1.2 / 1.3 / 1.7 dmg, 3.0 reach; each opens the gap while it runs "
                + "(rests 16 ticks after the third)";
        }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // If more than 16 ticks have passed since the last strike, the chain restarts at the
            // first blow.
            if (rt.now() - s.chainAt > 16) s.chainIdx = 0;
            // d.count picks the blow: 0 and 1 are the light ones, and 2 is the finisher with
            // longer stun and push.
            d.count = s.chainIdx % DMG.length;
            rt.anim(d.count == DMG.length - 1 ? 4
                : (d.count % 2 == 0 ? 1 : 2));
            rt.windup(rt.kit.ticks(rt, 3));
            openGap(rt, GAP_TAIL);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            int i = d.count;
            int w = rt.kit.ticks(rt, 3);
            boolean last = i == DMG.length - 1;
            if (t == w) {
                Strike.of(DMG[i]).reach(JAB_REACH).stun(STUN[i]).push(PUSH[i])
                    .sound(class_3417.field_14840, 1.3f).hit(rt);
                s.chainIdx = i + 1;
                s.chainAt = rt.now();
                // After the third blow the chain resets and the LT jab cools for 16 ticks.
                if (last) { s.chainIdx = 0; ltCooldown(rt, Slot.JAB, 16); }
                class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.8));
                rt.level().method_14199(GOLD_SMALL, a.field_1352, a.field_1351 + 1.1, a.field_1350, 4, 0.3, 0.3, 0.3, 0.02);
            }
            return t < w + rt.kit.ticks(rt, last ? 8 : 5);
        }
    }

    static final class Scratch extends Move implements Opens {
        Scratch() { super("Scratch to the Heart", 60); stamina = 8;
            info = "8-tick windup, 2 dmg, 3.4 reach, 10 stun (opens the gap). "
                + "Clean: the wound climbs for 1.5 s, then 3 dmg more - unless they get 12 blocks from you first"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.anim(3); rt.windup(rt.kit.ticks(rt, 8));
            openGap(rt, GAP_TAIL); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 8);
            if (t == w) {
                rt.anim(14);
                class_1309 e = touchTarget(rt, 3.4, 0.9, 30);
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 2).stun(10).push(0.4).flags(1);
                    Combat.hit(safe(h));
                    // Only clean hits on a foe start a wound; a second clean scratch replaces the
                    // entry, resetting it to 30 ticks from now.
                    if (h.landed && !h.blocked && !h.perfectGuarded && foe(rt, e)) {
                        var s = (State) rt.st();
                        s.wounds.put(e, rt.now() + WOUND_DELAY);
                        Tags.show(e, K_WOUND, "WOUND CLIMBING " + secs(WOUND_DELAY) + " - GET "
                            + (int) WOUND_RANGE + " AWAY", -42406, 15);
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_14706, 1.0f, 1.4f);
                } else rt.recover(rt.kit.ticks(rt, 10));
            }
            return t < w + rt.kit.ticks(rt, 6);
        }
    }

    static final class DrawnToTheLight extends Move implements Opens {
        DrawnToTheLight() { super("Drawn to the Light", 90); stamina = 6;
            info = "6-tick windup (opens the gap): foes within 8 blocks are drawn up to 2.5 blocks "
                + "toward you (never over a drop), 1 dmg, 6 stun; shots within 8 are turned away"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.anim(7); rt.windup(rt.kit.ticks(rt, 6));
            openGap(rt, GAP_TAIL); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 6);
            class_3218 level = rt.level();
            class_243 c = rt.p.method_19538();
            if (t < w) {
                // The telegraph ring shrinks from radius 8 by one block per tick.
                if (t % 2 == 0) ring(level, c, 8 - t, GOLD_SMALL, 24, t * 0.2);
                return true;
            }
            if (t == w) {
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1, 0), 8.0)) {
                    if (!foe(rt, e)) continue;
                    class_243 in = flat(c.method_1020(e.method_19538()));
                    // stop 1.6 short of him and never past safe ground
                    double room = Math.max(0, e.method_5739(rt.p) - 1.6);
                    // Example: a foe 3 blocks away on open ground has room 1.4 and is pulled 1.4.
                    // A foe 6 away is pulled the full 2.5 unless the walkable distance toward the
                    // user is shorter.
                    double pull = Math.min(INTO_DOUBLE,
                        Math.min(room, safeDistance(level,
                            e.method_19538(), in, INTO_DOUBLE)));
                    Hit h = Hit.of(rt.p, e, 1).stun(6).flags(2048);
                    h.origin = c;
                    Combat.hit(h);
                    // Pulls of 0.4 or less are skipped, and the pull needs a landed hit that was
                    // not perfectly guarded.
                    if (h.landed && !h.perfectGuarded && pull > 0.4)
                        Combat.push(e, in, pull, 0.1);
                    level.method_14199(GOLD_SMALL, e.method_23317(), e.method_23318() + 1, e.method_23321(), 6, 0.3, 0.5, 0.3, 0);
                }
                for (class_1676 pr : Shots.enemyProjectiles(level, rt.p, c.method_1031(0, 1, 0), 8.0)) {
                    if (TimeFields.isFrozen(pr)) continue;
                    class_243 out = pr.method_19538().method_1020(c.method_1031(0, 1, 0)).method_1029();
                    // Projectiles within 8 are sent straight away from his chest at 70% of their
                    // speed, at least 0.5.
                    pr.method_18799(out.method_1021(Math.max(0.5, pr.method_18798().method_1033() * 0.7)));
                    pr.field_6037 = true;
                }
                rt.sound(class_3417.field_14891, 1.2f, 1.6f);
            }
            return t < w + rt.kit.ticks(rt, 6);
        }
    }

    static final class Accident extends Move implements Opens {
        Accident() { super("Accident", 100); stamina = 6;
            info = "6-tick windup (opens the gap): a gold ring on the ground you aim at (14 blocks); "
                + "14 ticks later a road sign falls there: 3.5 dmg, 12 stun within 1.6. Step out of the ring"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_3218 level = rt.level();
            class_3965 hit = Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), ACC_RANGE, rt.p);
            // Aims 0.2 back along the look from the block hit, or 6 ahead when nothing is hit.
            // With no floor there, the point falls back to 4 ahead at his own height.
            class_243 aim = hit.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6))
                : hit.method_17784().method_1020(rt.look().method_1021(0.2));
            class_243 at = floorAt(level, aim);
            d.point = at != null ? at : rt.p.method_19538().method_1019(rt.flatLook().method_1021(4));
            rt.anim(11);
            rt.windup(rt.kit.ticks(rt, 6));
            openGap(rt, GAP_TAIL);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int w = rt.kit.ticks(rt, 6);
            if (t < w) {
                if (t % 2 == 0) ring(rt.level(), d.point, ACC_R, GOLD_SMALL, 12, t * 0.3);
                return true;
            }
            if (t == w) {
                var s = (State) rt.st();
                clearAccident(s); // one sign at a time
                s.accAt = d.point;
                s.accStart = rt.now();
                s.accLand = rt.now() + ACC_TELL;
                // The sign is built 7 above the spot and turned toward the user. signY starts at 7
                // to match, and accidentTick lowers it.
                buildSign(rt.level(), s.sign, d.point.method_1031(0, 7, 0),
                    yawToward(rt.p.method_19538().method_1020(d.point)));
                s.signY = 7;
                rt.soundAt(d.point, class_3417.field_24061, 1.2f, 0.8f);
            }
            return t < w + 3;
        }
    }

    static final class GoodFortune extends Move {
        GoodFortune() { super("Good Fortune", 140);
            info = "Heal 2 (the shared healing limit applies) and shake off any root on you. "
                + "Doesn't open the gap"; }
        @Override public boolean start(StandRuntime rt) {
            Status.heal(rt.p, 2);
            Status st = Status.of(rt.p);
            // Clamping rootUntil to now ends any root without lengthening one that had already
            // ended.
            st.rootUntil = Math.min(st.rootUntil, rt.now());
            class_243 c = rt.p.method_19538();
            ring(rt.level(), c, 2.0, GOLD, 20, 0);
            rt.level().method_14199(class_2398.field_11211, c.field_1352, c.field_1351 + 0.3, c.field_1350,
                8, 1.6, 0.2, 1.6, 0);
            rt.sound(class_3417.field_26980, 1.2f, 1.4f);
            rt.anim(7);
            rt.recover(rt.kit.ticks(rt, 6));
            return false;
        }
    }

    static final class Flatten extends Move {
        Flatten() { super("Flatten", 80);
            info = "10-tick window: the next blow that gets to you (through the gap, or an "
                + "ultimate) does half and you slide 2.5 blocks aside. Not binds or bleeds. "
                + "Whiff: 14 ticks open"; }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            ActionData.reset(rt);
            s.flattenUntil = rt.now() + FLATTEN_WINDOW;
            rt.anim(18);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < FLATTEN_WINDOW) return true;
            if (t == FLATTEN_WINDOW && !ActionData.of(rt).flag) rt.recover(14);
            return false;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var s = (State) rt.st();
            // The window closes with the action, so a blow arriving after the action ends does not
            // halve.
            s.flattenUntil = 0;
        }
    }

    static final class Glide extends Move {
        Glide() { super("Glide", 36); stamina = 6;
            info = "A 7-block glide along your look inside the light (doesn't open the gap)"; }
        @Override public boolean start(StandRuntime rt) {
            class_243 f = rt.flatLook();
            // An impulse of 1.6 along the flat look with a slight lift; Glide does not implement
            // Opens, so the gap stays as it was.
            rt.velocity(f.method_1021(1.6).method_1031(0, 0.1, 0));
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(GOLD_SMALL, c.field_1352, c.field_1351 + 0.3, c.field_1350, 10, 0.4, 0.1, 0.4, 0.02);
            rt.sound(class_3417.field_26941, 1.0f, 1.6f);
            return false;
        }
    }

    static final class GapCloses extends Move implements Opens {
        GapCloses() { super("The Gap Closes", 0);
            info = "16-tick telegraph (opens the gap: a gold ring 6 blocks round you, THE LIGHT "
                + "CLOSES IN over you). Then everyone inside the ring takes 7 dmg (ultimate), "
                + "14 stun and is pushed 2 blocks out (never over a drop); guard reduces it as "
                + "usual. Ends Love Train either way; any hitstun during the telegraph breaks it and ends the window too"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.point = rt.p.method_19538();
            rt.anim(19);
            rt.windup(FINALE_TELL);
            // The gap is held for the tell plus 10 ticks, so he is hittable through the whole
            // telegraph.
            openGap(rt, FINALE_TELL + 10);
            Tags.show(rt.p, K_FIN, "THE LIGHT CLOSES IN", -14006, FINALE_TELL + 6);
            rt.sound(class_3417.field_14703, 2.0f, 0.7f);
            rt.sound(class_3417.field_17265, 1.6f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            if (t < FINALE_TELL) {
                if (t % 2 == 0) {
                    ring(level, d.point, FINALE_R, GOLD, 40, t * 0.05);
                    // The inner ring grows from 0 to the full 6-block radius over the tell.
                    ring(level, d.point, FINALE_R * (t / (double) FINALE_TELL), GOLD_SMALL, 20, -t * 0.1);
                }
                return true;
            }
            if (t == FINALE_TELL) {
                rt.anim(24);
                for (class_1309 e : Hitbox.sphere(level, rt.p, d.point.method_1031(0, 1, 0), FINALE_R)) {
                    if (!foe(rt, e)) continue;
                    Hit h = Hit.of(rt.p, e, FINALE_DMG).stun(14).push(2.0, 0.2)
                        .flags(2112);
                    h.origin = d.point;
                    h.dir(e.method_19538().method_1020(d.point));
                    // fired records whether anyone took the hit; it picks the ending text and adds
                    // a 16-tick recovery on a miss.
                    if (Combat.hit(safe(h))) {
                        d.fired = true;
                        Tags.show(e, K_RES, "THE GAP CLOSED", -14006, 25);
                    }
                }
                for (int k = 0; k < 24; k++) {
                    double a = k * Math.PI * 2 / 24;
                    level.method_14199(class_2398.field_11207, d.point.field_1352 + Math.cos(a) * FINALE_R, d.point.field_1351 + 0.2,
                        d.point.field_1350 + Math.sin(a) * FINALE_R, 0, -Math.cos(a), 0.2, -Math.sin(a), 0.5);
                }
                level.method_14199(class_2398.field_17909, d.point.field_1352, d.point.field_1351 + 1.5, d.point.field_1350, 1, 0, 0, 0, 0);
                rt.sound(class_3417.field_14896.comp_349(), 1.0f, 1.6f);
                // Love Train ends here even if its timer ran out during the tell, which ltTick
                // allows for this move.
                endLoveTrain(rt, d.fired ? "LOVE TRAIN ENDS" : "THE LIGHT CLOSED ON NO ONE");
                if (!d.fired) rt.recover(16);
            }
            return false;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            Tags.clear(rt.p, K_FIN);
            // An interrupted finale ends Love Train with its own message; after a normal finish
            // ltOn is already false.
            if (interrupted && ltOn(rt)) endLoveTrain(rt, "FINALE BROKEN - LOVE TRAIN ENDS");
        }
    }
}
