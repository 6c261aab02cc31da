/*
 * Runs a stand kit whose touch marks up to two enemies, after which objects of the chosen kind
 * spawn in waves around each marked target, rise briefly, then home in with capped acceleration
 * and limited turning until they hit, strike a wall or time out. One State object per user is
 * shared by every move and hook: marks drive wave spawning in the per-tick code, objTick moves
 * each object and calls land on contact, and land feeds the resource, stuck counts and soak map
 * that the slow step reads. A rock-hiding mode roots the user, cuts damage taken and upgrades the
 * next touch until a timer, a blow or another action ends it. The ultimate spawns a whole ring of
 * objects that launch on one shared tick, and onRemove undoes every lasting effect.
 */
package com.beltania.kits.part8;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

// Part 8: Yotsuyu Yagiyama ("I Am a Rock"). Touch a target and for 8 s they
// ATTRACT the object you chose with G: Chestnuts, Flower Pots or Pesticide.
// Every 1.2 s something loosens about 5 blocks from them, rises for a wind-up,
// then flies in faster and faster and digs in - chestnuts chip, pots stagger,
// pesticide soaks and slows them. Tracking ends if they get 9 blocks away.
public class IAmARock extends StandKit {

    /**
     * Two particle styles share one colour and differ only in the last constructor value: AMBER
     * bursts when a mark is placed, AMBER_SMALL draws flight trails and the sparks shown while
     * hidden.
     */
    static final class_2390 AMBER = new class_2390(new Vector3f(0.95F, 0.66F, 0.19F), 0.9F);
    static final class_2390 AMBER_SMALL = new class_2390(new Vector3f(0.95F, 0.66F, 0.19F), 0.5F);
    /**
     * GRIT dust is shown while an object rises, when it is dropped and when a guarded hit's pieces
     * still land.
     */
    static final class_2390 GRIT = new class_2390(new Vector3f(0.45F, 0.42F, 0.38F), 0.8F);
    /**
     * Call sites below also write these tag keys as literal strings, so renaming a constant does
     * not rename those uses.
     */
    static final String K_MARK = "iar_mark";
    static final String K_OBJ = "iar_obj";
    static final String K_AVAL = "iar_aval";
    static final String K_ROCK = "iar_rock";
    /**
     * One modifier id covers both the stuck-object slow and the soak slow; the per-tick code works
     * out a single combined amount per target and applies it under this key.
     */
    static final class_2960 SLOW = BatchEUtil.id("iar_slow");

    // ---- what flies at them -------------------------------------------------
    static final int CHESTNUT = 0, POT = 1, PESTICIDE = 2;
    /**
     * Kind indices CHESTNUT, POT and PESTICIDE are 0, 1 and 2 and index every per-kind array
     * below, so each array must keep that order; KIND_NAME.length also sets the cycle length in
     * ChooseObject.
     */
    static final String[] KIND_NAME = {"Chestnuts", "Flower Pots", "Pesticide"};
    static final String[] KIND_UPPER = {"CHESTNUTS", "FLOWER POTS", "PESTICIDE"};
    static final String[] VISUAL = {"iar_chestnut", "iar_flowerpot", "iar_pesticide"};
    /**
     * Objects spawned per wave; the two chestnuts of one wave launch 3 ticks apart.
     */
    static final int[] PER_WAVE = {2, 1, 1};
    static final float[] DMG = {1.0F, 2.4F, 0.5F};
    static final int[] STUN = {3, 8, 3};
    /**
     * ACCEL is added to an object's speed each flight tick and TOP caps it; a chestnut launched at
     * 0.3 gains 0.06 a tick and needs 14 ticks to reach its 1.1 cap.
     */
    static final double[] ACCEL = {0.060, 0.045, 0.060};
    static final double[] TOP = {1.1, 0.9, 1.0};
    // Avalanche: how many come in, and how hard they hit.
    static final int[] AVAL_COUNT = {8, 6, 8};
    /**
     * Avalanche objects use these counts and damage values, with a fixed 4-tick stun, an
     * acceleration of 0.05, a 1.2 speed cap and a 3-degree turn limit in place of the per-kind
     * values.
     */
    static final float[] AVAL_DMG = {1.1F, 1.5F, 1.0F};

    /**
     * canStart only compares these costs with the meter; each move spends its cost at the moment
     * it takes effect.
     */
    static final float TOUCH_COST = 20.0F, HIDE_COST = 15.0F, ULT_COST = 60.0F;
    /**
     * Mark lifetimes in ticks: 160 for a normal touch, 200 for a touch begun while hidden, 80 for
     * a mark placed by Rock Skin.
     */
    static final int MARK_LIFE = 160, COVER_MARK_LIFE = 200, CHIP_MARK_LIFE = 80;
    /**
     * Tick delays: the first wave comes 10 ticks after a mark, waves repeat every 24, and a normal
     * object rises for 10 ticks before launch.
     */
    static final int FIRST_WAVE = 10, WAVE_GAP = 24, RISE = 10;
    static final int MAX_FLIGHT = 45, AVAL_TELEGRAPH = 14, HIDE_MAX = 120;
    /**
     * RANGE breaks a mark once the target is farther than 9 from the user and also bounds the
     * Avalanche mark search; SPAWN_DIST and AVAL_RING are radii around the target.
     */
    static final double RANGE = 9.0, SPAWN_DIST = 5.0, AVAL_RING = 5.0;
    /**
     * More marks than this evicts the oldest one, which sits at index 0 of State.marks.
     */
    static final int MAX_MARKS = 2;
    static final int SOAK_TICKS = 60;
    static final float SOAK_DOT = 0.25F;

    /**
     * One marked target: until and nextWave are absolute ticks, kind is fixed when the mark is
     * made, and landed counts objects that hit this target while it stayed marked.
     */
    static final class Mark {
        final class_1309 target;
        final int kind;
        int until, nextWave;
        int landed;
        Mark(class_1309 target, int kind, int until, int next) {
            this.target = target; this.kind = kind; this.until = until; this.nextWave = next;
        }
    }

    /**
     * One rising or flying object: from is the fixed spawn point that the rise is measured from,
     * vel stays zero until launch, flown counts flight ticks against MAX_FLIGHT, and ult objects
     * outlive their target's mark.
     */
    static final class Obj {
        final StandProjectileEntity model;
        final class_1309 target;
        final int kind;
        final int launchAt;
        final boolean ult;
        final class_243 from;
        class_243 pos;
        class_243 vel = class_243.field_1353;
        int flown;
        boolean launched;
        Obj(StandProjectileEntity m, class_1309 t, int kind, class_243 from, int launch, boolean ult) {
            model = m; target = t; this.kind = kind; this.from = from; this.pos = from;
            launchAt = launch; this.ult = ult;
        }
    }

    /**
     * Per-user state: marks are kept oldest first (eviction takes index 0, Avalanche scans from
     * the end), soaked maps a target to its soak expiry tick, slowed lists targets that currently
     * carry the SLOW modifier so it can be taken off, and guardUntil and rollUntil are absolute
     * ticks.
     */
    static final class State {
        boolean chosen;
        final List<Mark> marks = new ArrayList<>();
        final List<Obj> objs = new ArrayList<>();
        final Map<class_1309, Integer> soaked = new HashMap<>();
        final List<class_1309> slowed = new ArrayList<>();
        int kind = CHESTNUT;
        boolean hidden;
        int hideUntil;
        final List<class_8113> rock = new ArrayList<>();
        int guardUntil, rollUntil;
        int landedTotal;
    }

    static final class SpikeJabs extends ChainJab {
        SpikeJabs() {
            super("Spiked Jabs", 3, 5,
                Strike.of(1.4F).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.1F),
                Strike.of(1.5F).reach(3.0).stun(7).push(0.3).sound(class_3417.field_14840, 1.0F),
                Strike.of(2.0F).reach(3.0).stun(10).push(0.8).sound(class_3417.field_14999, 0.9F));
            // Attraction from these jabs is granted by onDealtHit, not by the strikes themselves.
            info("3 jabs, 1.4 / 1.5 / 2.0 dmg, 3 reach (+4 Attraction a hit)");
        }
    }

    static final class ShoulderSpike extends ChargedStrike {
        ShoulderSpike() {
            super("Shoulder Spike", 70, 16,
                Strike.of(3.0F).reach(3.0).stun(10).push(0.6),
                Strike.of(4.6F).reach(3.2).stun(16).push(1.2, 0.2)
                    .flags(8));
            stamina = 10.0F;
            info = "Hold up to 16 ticks: 3 to 4.6 dmg, 3.2 reach; a full charge cracks guard";
        }
    }

    // Touch: marks a target. From the rock it winds up faster, reaches further
    // and lasts longer.
    static final class Touch extends Move {
        Touch() {
            super("Touch", 100);
            stamina = 6.0F;
            resourceCost = TOUCH_COST;
            info = "20 Attraction. A touch in 6 ticks, 3.2 reach (0.5 dmg): for 8 s they attract "
                + "the object you picked with G. Every 1.2 s things loosen about 5 blocks from them, "
                + "rise for 0.5 s, then fly at them faster and faster and dig in: Chestnuts 2 x 1.0 "
                + "(3 stun), Flower Pots 1 x 2.4 (8 stun), Pesticide 1 x 0.5 and 3 s soaked "
                + "(20% slow, 0.25 every 0.5 s). Each one stuck slows them 4% (20% max). It ends if "
                + "they get 9+ blocks from you; nothing new loosens while your stand is put away. "
                + "Guarded, an object breaks and its pieces dig in for 0.3. From the rock: 2-tick "
                + "touch, 4.2 reach, 10 s. Two marks at most. Miss: 1.5 s cooldown";
        }
        /**
         * A miss costs nothing because the meter is only spent at the contact tick, after a target
         * has been found.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < TOUCH_COST) { rt.deny("Needs " + (int) TOUCH_COST + " Attraction"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // The hidden state is copied into d.flag when the move starts, and later ticks read
            // this copy rather than s.hidden, so ending the hide partway through does not cancel
            // the cover bonus.
            d.flag = s.hidden; // touching from the rock
            d.count = d.flag ? 2 : 6;
            rt.anim(9);
            rt.windup(d.count);
            rt.sound(class_3417.field_26975, 1.0F, 1.4F);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Every effect of the touch happens on this single contact tick: tick 2 from cover,
            // tick 6 otherwise.
            if (t == d.count) {
                State s = (State) rt.st();
                class_1309 e = BatchEUtil.findTarget(rt, d.flag ? 4.2 : 3.2, 30.0);
                // The || short-circuits, so the meter is only spent once a target exists; a failed
                // spend takes the same miss path with 10 recovery and a 30-tick cooldown.
                if (e == null || !rt.spendResource(TOUCH_COST)) {
                    rt.recover(10);
                    BatchEUtil.shortCooldown(rt, Slot.SIGNATURE, 30); // 1.5 s on a miss
                    return true;
                }
                Combat.hit(Hit.of(rt.p, e, 0.5F).stun(5).flags(2049));
                mark(rt, e, s.kind, d.flag ? COVER_MARK_LIFE : MARK_LIFE);
                if (d.flag) Tags.show(e, "iar_rock", "TOUCHED FROM COVER", 0xFFFF5A5A, 24);
                if (d.flag) P8Credit.did(rt, Slot.SPECIAL_1);
                // Choosing an object credits SPECIAL_2 once, on the first touch that lands
                // afterwards; chosen is then cleared.
                if (s.chosen) { P8Credit.did(rt, Slot.SPECIAL_2); s.chosen = false; }
            }
            // The move runs 6 ticks past contact, ending after tick 7 from cover or tick 11
            // otherwise.
            return t < d.count + 6;
        }
    }

    // Rock Hide: curl up into a rock; the next Touch comes from cover with more reach.
    static final class RockHide extends Move {
        RockHide() {
            super("Rock Hide", 200);
            stamina = 6.0F;
            resourceCost = HIDE_COST;
            selfOnly = true;
            info = "15 Attraction: you curl up into a rock where you stand for up to 6 s (you can't "
                + "move; blows on you take 40% less). Your next Touch is a 2-tick touch with 4.2 reach "
                + "and lasts 10 s. Any other move, R again, a blow on the rock or 6 s ends it "
                + "(a blow cracks it: 8 stun)";
        }
        /**
         * Pressing Rock Hide again while hidden leaves the rock; when not hidden it reports no
         * follow-up.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!s.hidden) return false;
            unhide(rt, false);
            return true;
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < HIDE_COST) { rt.deny("Needs " + (int) HIDE_COST + " Attraction"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // No tick is defined, so the hide is kept going by State and the kit's per-tick code
            // rather than by this move.
            if (!rt.spendResource(HIDE_COST)) return false;
            rt.anim(6);
            hide(rt);
            return false;
        }
        @Override public String label(int hud) {
            // Bit value 1 is the one hudFlags sets while hidden, which swaps the label to the exit
            // action.
            return (hud & 1) != 0 ? "Leave the Rock" : name;
        }
    }

    // Free: cycle the object. Chestnuts chip, pots stagger, pesticide slows a runner.
    static final class ChooseObject extends Move {
        ChooseObject() {
            super("Next Object", 10);
            info = "Free: the object your next Touch (and the Avalanche) attracts goes Chestnuts -> "
                + "Flower Pots -> Pesticide. Marks already made keep their object. Chestnuts for "
                + "steady chip, Flower Pots to stagger, Pesticide to slow a runner";
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Steps 0 to 1 to 2 and wraps back to 0; only later marks and the Avalanche read
            // s.kind, since each Mark keeps its own kind.
            s.kind = (s.kind + 1) % KIND_NAME.length;
            s.chosen = true;
            Tags.showTo(rt.p, rt.p, "iar_obj", "NEXT TOUCH: " + KIND_UPPER[s.kind], 0xFFFFC94A, 20);
            rt.deny("Next touch attracts: " + KIND_NAME[s.kind]);
            rt.sound(class_3417.field_15015.comp_349(), 0.6F, 1.4F);
            return false;
        }
    }

    // Rock Skin: a short window that halves the next plain blow; a close attacker
    // who isn't marked yet starts attracting your object.
    static final class RockSkin extends Move {
        RockSkin() {
            super("Rock Skin", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is "
                + "halved and chips stone off you; an attacker within 4 blocks who isn't marked "
                + "starts attracting your object for 4 s. Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            // The window is stored as an absolute tick and checked in onIncoming; d.flag starts
            // false and is set there when a blow is absorbed.
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_26976, 1.0F, 1.2F);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no blow absorbed, tick 11 applies 14 recovery and the move ends; an absorbed
            // blow instead keeps it running through tick 12 with no recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Clearing the window here stops a cancelled Rock Skin from halving a later blow.
         */
        @Override public void end(StandRuntime rt, boolean cancelled) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    // Roll: a short dodge toward where you're moving, then 30% less damage for
    // a moment (a rolling rock).
    static final class RockRoll extends Move {
        RockRoll() {
            super("Rock Roll", 70);
            stamina = 10.0F;
            info = "Roll about 5 blocks the way you're moving (forward if standing still), "
                + "stopping short of walls and drops; blows on you take 30% less for 0.6 s";
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // After the dash, rollUntil opens a 12-tick window that damageTakenMult reads as 0.7.
            BatchEUtil.dash(rt, BatchEUtil.moveDir(rt), 5.0, 0.15);
            s.rollUntil = rt.now() + 12;
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(new class_2388(class_2398.field_11217,
                class_2246.field_27165.method_9564()), f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.05);
            rt.sound(class_3417.field_26975, 1.2F, 0.6F);
            return false;
        }
    }

    // Avalanche: a ring of the chosen object rises around one target, then all
    // of it flies in at once.
    static final class Avalanche extends Move {
        Avalanche() {
            super("Avalanche", 800);
            stamina = 10.0F;
            resourceCost = ULT_COST;
            info = "60 Attraction. On your newest marked target within 9 blocks (or whoever you "
                + "face within 8): 14-tick telegraph - a ring of your object rises 5 blocks around "
                + "them - then all of it flies in at once, turning only a little: Chestnuts 8 x 1.1, "
                + "Flower Pots 6 x 1.5, Pesticide 8 x 1.0 (and soaked). 9 max. Leave the ring "
                + "before it flies, guard, or hit you during the telegraph (the ring drops). Nobody "
                + "there: no Attraction spent, 5 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Attraction"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            class_1309 e = null;
            // Marks are searched newest first, taking the first live target within 9 blocks; only
            // if none qualifies does the facing search with reach 8 run.
            for (int i = s.marks.size() - 1; i >= 0 && e == null; i--) {
                Mark m = s.marks.get(i);
                if (BatchEUtil.live(m.target) && m.target.method_5739(rt.p) <= 9.0) e = m.target;
            }
            if (e == null) e = BatchEUtil.findTarget(rt, 8.0, 35.0);
            // When nobody is found the meter is not touched, and the ultimate gets a 100-tick
            // cooldown instead.
            if (e == null || !rt.spendResource(ULT_COST)) {
                rt.recover(10); BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody to bring it down on");
                return false;
            }
            d.target = e;
            int kind = s.kind;
            d.count2 = kind;
            int n = AVAL_COUNT[kind];
            int launch = rt.now() + AVAL_TELEGRAPH;
            class_243 c = e.method_19538();
            class_3218 level = rt.level();
            for (int i = 0; i < n; i++) {
                // Ring spots are evenly spaced: eight objects sit 45 degrees apart, six sit 60
                // degrees apart, and heights alternate between 1.0 and 1.6 above the target's
                // feet.
                double a = i * Math.PI * 2.0 / n;
                class_243 at = new class_243(c.field_1352 + Math.cos(a) * AVAL_RING,
                    e.method_23318() + 1.0 + (i % 2) * 0.6, c.field_1350 + Math.sin(a) * AVAL_RING);
                // A spot inside a solid block is pulled in to radius 2.5 at height 2.6; that
                // fallback spot is not checked again.
                if (BatchEUtil.solid(level, class_2338.method_49638(at)))
                    at = new class_243(c.field_1352 + Math.cos(a) * 2.5, e.method_23318() + 2.6, c.field_1350 + Math.sin(a) * 2.5);
                // Every ring object shares one launch tick and is flagged ult, so objTick keeps it
                // going even if the target has no mark.
                spawnObj(rt, e, kind, at, launch, true);
            }
            rt.anim(7);
            rt.windup(AVAL_TELEGRAPH);
            Tags.show(e, "iar_aval", "AVALANCHE - " + KIND_UPPER[kind] + "!", 0xFFFF5A5A, 20);
            BatchEUtil.prompt(e, 1, 18, 0);
            rt.soundAt(c, class_3417.field_28601, 1.6F, 0.6F);
            rt.sound(class_3417.field_43154, 1.4F, 0.6F);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // fired marks that the telegraph completed; the objects launch on their own in objTick
            // at the same tick, and fired only decides whether end() may drop them.
            if (t == AVAL_TELEGRAPH && d.target != null) {
                d.fired = true;
                Tags.clear(d.target, "iar_aval");
            }
            return t < AVAL_TELEGRAPH + 4;
        }
        @Override public void end(StandRuntime rt, boolean cancelled) {
            ActionData d = ActionData.of(rt);
            // Only a cancel before launch breaks the avalanche: the objects not yet launched are
            // dropped and taken out of State, while any already in flight carry on.
            if (cancelled && !d.fired) {
                State s = (State) rt.st();
                Iterator<Obj> it = s.objs.iterator();
                while (it.hasNext()) {
                    Obj o = it.next();
                    if (o.ult && !o.launched) { dropObj(rt, o); it.remove(); }
                }
                if (d.target != null) {
                    Tags.show(d.target, "iar_aval", "AVALANCHE BROKEN", 0xFFF0F0F0, 20);
                    BatchEUtil.unprompt(d.target, 1);
                }
            }
        }
    }

    public IAmARock() {
        super("i_am_a_rock", "I Am a Rock");
        this.rig = RigFamily.HUMANOID;
        this.palette = new int[]{0xC24A6A, 0xE4D2A6, 0x26305E, 0xF2A72E, 0x8C9096};
        this.resourceName = "Attraction";
        this.resourceColor = 0xFFF2A72E;
        this.resourceHow = "+4 for every blow that lands, +3 for every object that digs into someone. "
            + "Touch " + (int) TOUCH_COST + ", Rock Hide " + (int) HIDE_COST + ", Avalanche " + (int) ULT_COST + ".";
        this.role = "Setplay / marked-target attrition";
        this.canonStats = "------";
        this.user = "Yotsuyu Yagiyama";
        this.part = 8;
        this.plan = "Touch them - from cover if you can - and make them attract the object you picked; "
            + "the things fly at them faster and faster, so they have to dodge, hide behind a wall "
            + "or run 9 blocks from you while you keep close.";
        set(Slot.JAB, new SpikeJabs());
        set(Slot.HEAVY, new ShoulderSpike());
        set(Slot.SIGNATURE, new Touch());
        set(Slot.SPECIAL_1, new RockHide());
        set(Slot.SPECIAL_2, new ChooseObject());
        set(Slot.DEFENSIVE, new RockSkin());
        set(Slot.MOBILITY, new RockRoll());
        set(Slot.ULTIMATE, new Avalanche());
    }

    /**
     * Each user gets a fresh State, which every move and hook casts rt.st() back to.
     */
    @Override public Object newState() { return new State(); }

    /**
     * True while e holds one of this user's marks.
     */
    public static boolean attracting(StandRuntime rt, class_1309 e) {
        return markOn((State) rt.st(), e) != null;
    }
    public static int landed(StandRuntime rt) { return ((State) rt.st()).landedTotal; }
    public static boolean hidden(StandRuntime rt) { return ((State) rt.st()).hidden; }

    /**
     * Targets are compared by identity; mark() replaces any existing mark, so at most one Mark per
     * target is ever found.
     */
    static Mark markOn(State s, class_1309 e) {
        for (Mark m : s.marks) if (m.target == e) return m;
        return null;
    }

    // ---- shared mechanics ---------------------------------------------------
    static void mark(StandRuntime rt, class_1309 e, int kind, int life) {
        // Non-enemies are ignored, so Rock Skin's scheduled mark and Touch can both call this
        // without checks of their own.
        if (!BatchEUtil.enemy(rt.p, e)) return;
        State s = (State) rt.st();
        int now = rt.now();
        Mark m = markOn(s, e);
        // Re-marking a target replaces its mark with a fresh timer and a first wave 10 ticks out,
        // rather than extending the old one.
        if (m != null) { s.marks.remove(m); clearMarkTags(m); }
        // Eviction happens after the old mark of this target is removed: with A and B marked,
        // marking A again evicts nothing, but marking C drops A.
        while (s.marks.size() >= MAX_MARKS) {
            Mark old = s.marks.remove(0);
            clearMarkTags(old);
        }
        Mark n = new Mark(e, kind, now + life, now + FIRST_WAVE);
        if (m != null && m.kind == kind) n.landed = m.landed; // re-marking with the same object keeps the count
        s.marks.add(n);
        class_243 c = e.method_5829().method_1005();
        rt.level().method_14199(AMBER, c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.5, 0.3, 0.02);
        rt.soundAt(c, class_3417.field_26980, 1.2F, 0.6F);
        Tags.show(e, "iar_mark", "ATTRACTS " + KIND_UPPER[kind] + " " + BatchEUtil.wholeSecs(life) + "s",
            0xFFFFC94A, 15);
        BatchEUtil.prompt(e, 0, 15, 0);
    }

    static void clearMarkTags(Mark m) {
        // Targets that are null or for which method_31481 reports true are skipped, so only live
        // targets get their tag and prompt cleared.
        if (m.target != null && !m.target.method_31481()) {
            Tags.clear(m.target, "iar_mark");
            BatchEUtil.unprompt(m.target, 0);
        }
    }

    /**
     * Counts rising and flying objects aimed at e, Avalanche ones included; the per-tick label
     * shows the result on the target's prompt.
     */
    static int incoming(State s, class_1309 e) {
        int n = 0;
        for (Obj o : s.objs) if (o.target == e) n++;
        return n;
    }

    // A spot 5 blocks from them on a random bearing, in the open and with a
    // clear line to them.
    static class_243 spawnSpot(StandRuntime rt, class_1309 e) {
        // Tries eight bearings 45 degrees apart from a random start and takes the first spot that
        // is not solid and has line of sight to the target's centre; if all fail, it uses 3.2
        // above the feet, or 0.8 above the centre when that too is solid.
        class_3218 level = rt.level();
        class_243 c = e.method_5829().method_1005();
        double base = rt.p.method_59922().method_43058() * Math.PI * 2.0;
        for (int i = 0; i < 8; i++) {
            double a = base + i * Math.PI / 4.0;
            class_243 at = new class_243(c.field_1352 + Math.cos(a) * SPAWN_DIST,
                e.method_23318() + 1.0 + rt.p.method_59922().method_43058() * 0.8, c.field_1350 + Math.sin(a) * SPAWN_DIST);
            if (!BatchEUtil.solid(level, class_2338.method_49638(at))
                    && Hitbox.los(level, at, c, rt.p)) return at;
        }
        class_243 up = new class_243(c.field_1352, e.method_23318() + 3.2, c.field_1350);
        return BatchEUtil.solid(level, class_2338.method_49638(up)) ? c.method_1031(0, 0.8, 0) : up;
    }

    /**
     * From here on objTick owns the object; a null model is dropped on its next pass.
     */
    static void spawnObj(StandRuntime rt, class_1309 target, int kind, class_243 at, int launch, boolean ult) {
        State s = (State) rt.st();
        StandProjectileEntity m = BatchEUtil.flier(rt, VISUAL[kind], at, 1.0F);
        Obj o = new Obj(m, target, kind, at, launch, ult);
        s.objs.add(o);
        rt.level().method_14199(new class_2388(class_2398.field_11217,
            class_2246.field_10253.method_9564()), at.field_1352, at.field_1351 - 0.3, at.field_1350, 8, 0.25, 0.1, 0.25, 0.05);
        rt.soundAt(at, class_3417.field_28601, 0.9F, 1.3F);
    }

    /**
     * Only the visual is removed; each caller also removes the Obj from State.objs.
     */
    static void dropObj(StandRuntime rt, Obj o) {
        class_243 p = o.pos;
        rt.level().method_14199(GRIT, p.field_1352, p.field_1351, p.field_1350, 6, 0.15, 0.15, 0.15, 0.02);
        BatchEUtil.removeFlier(o.model);
    }

    // Lands: the kind decides what "dig in" means. Pesticide also soaks.
    static void land(StandRuntime rt, Obj o) {
        // Damage and stun depend on ult: normal objects use DMG and STUN per kind, while ult
        // objects use AVAL_DMG with a flat 4 stun, and only a normal pot adds push.
        State s = (State) rt.st();
        class_1309 e = o.target;
        float dmg = o.ult ? AVAL_DMG[o.kind] : DMG[o.kind];
        Hit h = Hit.of(rt.p, e, dmg).stun(o.ult ? 4 : STUN[o.kind])
            .via(o.model).flags(0x802 | (o.ult ? 64 : 0));
        Slot src = o.ult ? Slot.ULTIMATE : Slot.SIGNATURE;
        h.slot(src);
        if (o.kind == POT && !o.ult) h.push(0.3); // pots knock back
        h.pushDir = o.vel;
        // The hit is credited to ULTIMATE or SIGNATURE according to ult, and its push direction is
        // the object's final velocity.
        h.origin = o.pos.method_1020(o.vel);
        boolean landed = Combat.hit(BatchEUtil.safe(h));
        class_243 c = e.method_5829().method_1005();
        class_3218 level = rt.level();
        switch (o.kind) {
            case POT -> {
                level.method_14199(new class_2388(class_2398.field_11217,
                    class_2246.field_10415.method_9564()), c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.3, 0.3, 0.1);
                rt.soundAt(c, class_3417.field_42582, 1.2F, 1.0F);
            }
            case PESTICIDE -> {
                level.method_14199(class_2398.field_11246, c.field_1352, c.field_1351, c.field_1350, 10, 0.3, 0.4, 0.3, 0.05);
                rt.soundAt(c, class_3417.field_15148, 1.0F, 0.8F);
            }
            default -> {
                level.method_14199(class_2398.field_11205, c.field_1352, c.field_1351, c.field_1350, 6, 0.3, 0.3, 0.3, 0.1);
                rt.soundAt(c, class_3417.field_17615, 1.0F, 1.4F);
            }
        }
        // Only a hit that lands counts: +3 meter, the lifetime total, the mark's stuck count if
        // the target is still marked, and a soak for pesticide.
        if (landed) {
            s.landedTotal++;
            rt.addResource(3.0F);
            Mark m = markOn(s, e);
            if (m != null) m.landed++;
            // put overwrites the expiry, so a second pesticide resets the soak to 60 ticks from
            // now rather than adding to it.
            if (o.kind == PESTICIDE) s.soaked.put(e, rt.now() + SOAK_TICKS);
        }
        // The follow-up checks live(e) again after the 10-tick delay, because the target may die
        // in between.
        if (h.blocked && BatchEUtil.live(e)) rt.schedule(10, () -> { // guarded: the broken pieces still dig in
            if (!BatchEUtil.live(e)) return;
            Combat.hit(Hit.of(rt.p, e, 0.3F).flags(6272).slot(src));
            class_243 q = e.method_5829().method_1005();
            rt.level().method_14199(GRIT, q.field_1352, q.field_1351, q.field_1350, 6, 0.3, 0.4, 0.3, 0.01);
        });
        BatchEUtil.removeFlier(o.model);
    }

    /**
     * Works on a copy because landing, dropping and timing out all remove from s.objs during the
     * loop; the contains check skips any object that is no longer listed when its turn comes.
     */
    static void objTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Obj o : new ArrayList<>(s.objs)) {
            if (!s.objs.contains(o)) continue;
            class_1309 e = o.target;
            // A normal object needs its target to still be marked, while an ult object only needs
            // the target alive and on this level.
            boolean alive = BatchEUtil.live(e) && e.method_37908() == level
                && (o.ult || markOn(s, e) != null);
            if (!alive || o.model == null || o.model.method_31481()) { dropObj(rt, o); s.objs.remove(o); continue; }
            class_243 c = e.method_5829().method_1005();
            if (!o.launched) {
                // f runs from 0 to 1 across the wind-up; a second chestnut spawned with launchAt
                // now+13 but divisor 10 starts at f = -0.3, so it first sits 0.18 below its spawn
                // point before rising to +0.6.
                float f = 1.0F - (float) Math.max(0, o.launchAt - now) / (o.ult ? AVAL_TELEGRAPH : RISE);
                o.pos = o.from.method_1031(0, 0.6 * Math.min(1.0F, f), 0); // the brief rise
                BatchEUtil.moveFlier(o.model, o.pos, c.method_1020(o.pos));
                if (now % 3 == 0)
                    level.method_14199(GRIT, o.pos.field_1352, o.pos.field_1351 - 0.2, o.pos.field_1350, 2, 0.15, 0.05, 0.15, 0.01);
                if (now >= o.launchAt) {
                    o.launched = true;
                    // The launch speed is 0.3, or 0.5 for an ult object, aimed at where the
                    // target's centre is on the launch tick.
                    o.vel = c.method_1020(o.pos).method_1029().method_1021(o.ult ? 0.5 : 0.3);
                    rt.soundAt(o.pos, class_3417.field_14600, 0.7F, o.kind == POT ? 0.6F : 1.4F);
                }
                continue;
            }
            // want is recomputed every tick, so the object homes in on where the target is now.
            class_243 want = c.method_1020(o.pos);
            // Speed up as it flies; turn only a few degrees a tick so it can be
            // walked around by stepping off the line.
            double speed = Math.min(o.ult ? 1.2 : TOP[o.kind], o.vel.method_1033() + (o.ult ? 0.05 : ACCEL[o.kind]));
            // The turn limit is 3 degrees a tick for ult objects, 6 for pots and 7 for the others;
            // with a speed near 1 block a tick, sidestepping late can put the target outside that
            // turning arc.
            class_243 dir = turn(o.vel.method_1029(), want.method_1029(), o.ult ? 3.0 : (o.kind == POT ? 6 : 7));
            o.vel = dir.method_1021(speed);
            class_243 next = o.pos.method_1019(o.vel);
            // Contact is tested along the whole step with 0.3 margin before the object moves, so a
            // fast object cannot pass through the target between two ticks.
            if (Hitbox.segmentTouches(e.method_5829(), o.pos, next, 0.3)) {
                land(rt, o);
                s.objs.remove(o);
                continue;
            }
            class_243 w = BatchEUtil.wall(rt, o.pos, next);
            // A wall on the step, or more than 45 flight ticks, drops the object; when a wall is
            // hit the drop effects appear at the wall point.
            if (w != null || ++o.flown > MAX_FLIGHT) {
                o.pos = w != null ? w : next;
                rt.soundAt(o.pos, o.kind == POT ? class_3417.field_42582
                    : class_3417.field_14658, 0.8F, 1.2F);
                dropObj(rt, o);
                s.objs.remove(o);
                continue;
            }
            o.pos = next;
            BatchEUtil.moveFlier(o.model, o.pos, o.vel);
            // The trail is drawn every other tick: a pesticide particle for pesticide, otherwise
            // amber.
            if (now % 2 == 0)
                level.method_14199(o.kind == PESTICIDE ? class_2398.field_11246 : AMBER_SMALL,
                    o.pos.field_1352, o.pos.field_1351, o.pos.field_1350, 1, 0, 0, 0, 0);
        }
    }

    // Turn `cur` toward `want` by at most `deg` degrees.
    static class_243 turn(class_243 cur, class_243 want, double deg) {
        // The value is clamped to [-1, 1] because rounding can push it slightly outside, and acos
        // would then give NaN.
        double d = Math.acos(Math.max(-1.0, Math.min(1.0, cur.method_1026(want))));
        double max = Math.toRadians(deg);
        // An angle already within the limit snaps straight to want; angles under 1e-4 also return
        // early, which keeps max / d from dividing by almost zero.
        if (d <= max || d < 1.0e-4) return want;
        double t = max / d;
        // Blends the two directions with weight t and renormalises, which turns by about the
        // limit: for a 30-degree gap and a 6-degree limit, t = 0.2.
        return cur.method_1021(1.0 - t).method_1019(want.method_1021(t)).method_1029();
    }

    // ---- Rock Hide ----------------------------------------------------------
    static void hide(StandRuntime rt) {
        // Hiding lasts 120 ticks from now unless something ends it earlier.
        State s = (State) rt.st();
        s.hidden = true;
        s.hideUntil = rt.now() + HIDE_MAX;
        class_3218 level = rt.level();
        class_243 at = rt.p.method_19538();
        float yaw = rt.p.method_36454();
        class_8113 core = BatchEUtil.squareAt(level, class_2246.field_27165.method_9564(),
            at, 1.3F, 0.95F, 1.2F, yaw);
        class_8113 top = BatchEUtil.squareAt(level, class_2246.field_10445.method_9564(),
            at.method_1031(0.12, 0.9, -0.05), 0.95F, 0.45F, 0.85F, yaw + 20);
        class_8113 side = BatchEUtil.squareAt(level, class_2246.field_9989.method_9564(),
            at.method_1031(-0.3, 0.0, 0.35), 0.6F, 0.55F, 0.6F, yaw - 15);
        // squareAt may return null, so only the pieces that were created are stored for removal in
        // unhide and onRemove.
        for (class_8113 q : new class_8113[]{core, top, side})
            if (q != null) s.rock.add(q);
        // The effect lasts 40 ticks and the per-tick code renews it every 20, so it does not lapse
        // while the user stays hidden.
        rt.p.method_6092(new class_1293(class_1294.field_5905, 40, 0, false, false));
        rt.status().kitRoot = true;
        level.method_14199(new class_2388(class_2398.field_11217,
            class_2246.field_27165.method_9564()), at.field_1352, at.field_1351 + 0.5, at.field_1350, 20, 0.4, 0.3, 0.4, 0.05);
        rt.sound(class_3417.field_26976, 1.0F, 0.7F);
    }

    /**
     * Returns early when not hidden, so the many callers (other moves, vanilla actions, the timer)
     * can call it at any time.
     */
    static void unhide(StandRuntime rt, boolean brokenByBlow) {
        State s = (State) rt.st();
        if (!s.hidden) return;
        s.hidden = false;
        SceneDressing.remove(s.rock);
        s.rock.clear();
        rt.p.method_6016(class_1294.field_5905);
        rt.status().kitRoot = false;
        BatchEUtil.unprompt(rt.p, 13);
        class_243 at = rt.p.method_19538();
        rt.level().method_14199(new class_2388(class_2398.field_11217,
            class_2246.field_27165.method_9564()), at.field_1352, at.field_1351 + 0.6, at.field_1350,
            brokenByBlow ? 40 : 16, 0.4, 0.5, 0.4, 0.1);
        rt.soundAt(at, brokenByBlow ? class_3417.field_26974 : class_3417.field_26975,
            1.2F, brokenByBlow ? 0.6F : 1.0F);
        if (rt.cooldownLeft(Slot.SPECIAL_1) < 60) rt.setCooldown(Slot.SPECIAL_1, 60); // at least 3 s before hiding again
    }

    // ---- per-tick -----------------------------------------------------------
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Marks: waves while close, expire by time or when they run.
        Iterator<Mark> it = s.marks.iterator();
        while (it.hasNext()) {
            Mark m = it.next();
            class_1309 e = m.target;
            // A dead target, or one on another level, is dropped without clearing its tags or
            // prompt.
            if (!BatchEUtil.live(e) || e.method_37908() != level) { it.remove(); continue; }
            double d = e.method_5739(rt.p);
            // Range is checked alongside expiry, and the out-of-range notice only shows when
            // distance caused the removal.
            if (d > RANGE || now >= m.until) {
                it.remove();
                clearMarkTags(m);
                if (d > RANGE) {
                    Tags.show(e, "iar_mark", "OUT OF RANGE - FREE", 0xFFF0F0F0, 24);
                    rt.soundAt(e.method_19538(), class_3417.field_26979, 0.8F, 1.6F);
                }
                continue;
            }
            // While the stand is put away, nextWave is pushed to at least the next tick, so no
            // wave starts but the mark's expiry keeps counting down; once the stand is back, an
            // overdue wave spawns on the next tick.
            if (!rt.summoned) {
                m.nextWave = Math.max(m.nextWave, now + 1); // paused while put away
            } else if (now >= m.nextWave) {
                // Each wave's objects are staggered by 3 ticks: two chestnuts launch at now+10 and
                // now+13.
                m.nextWave = now + WAVE_GAP;
                for (int i = 0; i < PER_WAVE[m.kind]; i++)
                    spawnObj(rt, e, m.kind, spawnSpot(rt, e), now + RISE + i * 3, false);
            }
            // Every 10 ticks the tag is refreshed with the remaining seconds and stuck count, and
            // the prompt with the number of objects on the way.
            if (now % 10 == 0) {
                String stuck = m.landed > 0 ? " - " + m.landed + " STUCK" : "";
                Tags.show(e, "iar_mark", "ATTRACTS " + KIND_UPPER[m.kind] + " "
                    + BatchEUtil.wholeSecs(m.until - now) + "s" + stuck, 0xFFFFC94A, 15);
                BatchEUtil.prompt(e, 0, 15, incoming(s, e));
            }
        }
        objTick(rt, s, now);

        // Pesticide: soaked targets take a small hit every 10 ticks until it
        // runs out or they get into water.
        for (class_1309 e : new ArrayList<>(s.soaked.keySet())) {
            // A copy of the keys is iterated because expired or dead entries are removed inside
            // the loop.
            Integer until = s.soaked.get(e);
            if (until == null) continue;
            if (!BatchEUtil.live(e) || now >= until || e.method_5799()) { s.soaked.remove(e); continue; }
            // A 60-tick soak spans exactly six ticks divisible by 10, so it deals 6 x 0.25 = 1.5
            // unless it ends early; because land runs earlier in the same tick, the landing tick
            // itself can count.
            if (now % 10 == 0) {
                Combat.hit(Hit.of(rt.p, e, SOAK_DOT).flags(6272)
                    .slot(Slot.SIGNATURE));
                level.method_14199(class_2398.field_11246, e.method_23317(), e.method_23318() + 0.8, e.method_23321(), 2, 0.25, 0.3, 0.25, 0.01);
            }
        }
        // Slow: stuck objects and soaking both slow the target.
        List<class_1309> want = new ArrayList<>();
        // Targets that need slowing are marked ones with stuck objects or a soak, plus soaked
        // targets that are no longer marked.
        for (Mark m : s.marks) if (m.landed > 0 || s.soaked.containsKey(m.target)) want.add(m.target);
        for (class_1309 e : s.soaked.keySet()) if (!want.contains(e)) want.add(e);
        for (class_1309 e : want) {
            Mark m = markOn(s, e);
            // Stuck objects give 4% each, capped at 5, and a soak adds 20%: 3 stuck and soaked
            // gives -0.12 - 0.2 = -0.32.
            double amt = -0.04 * Math.min(5, m == null ? 0 : m.landed)
                - (s.soaked.containsKey(e) ? 0.2 : 0.0);
            BatchEUtil.slow(e, SLOW, amt);
        }
        // Targets slowed last tick but no longer wanted lose the modifier here; without this list
        // it would never be taken off.
        Iterator<class_1309> sl = s.slowed.iterator();
        while (sl.hasNext()) {
            class_1309 e = sl.next();
            if (!want.contains(e)) { BatchEUtil.unslow(e, SLOW); sl.remove(); }
        }
        for (class_1309 e : want) if (!s.slowed.contains(e)) s.slowed.add(e);

        // Hiding: stay rooted until time runs out or the user dies.
        if (s.hidden) {
            // The root flag is set again every tick while hidden, and the effect is renewed every
            // 20 ticks with 40 ticks of duration.
            rt.status().kitRoot = true;
            if (now % 20 == 0) rt.p.method_6092(new class_1293(class_1294.field_5905, 40, 0, false, false));
            if (now % 20 == 0) {
                class_243 at = rt.p.method_19538();
                level.method_14199(AMBER_SMALL, at.field_1352, at.field_1351 + 0.85, at.field_1350, 1, 0.15, 0.02, 0.15, 0.0);
            }
            if (now % 10 == 0)
                BatchEUtil.prompt(rt.p, 13, 15, BatchEUtil.wholeSecs(s.hideUntil - now));
            // Hiding ends on its timer or when method_5805 reports false; unhide then sets at
            // least a 60-tick cooldown on Rock Hide.
            if (now >= s.hideUntil || !rt.p.method_5805()) unhide(rt, false);
        }

        // Every 10 ticks while summoned, the user sees the next object, plus a mark count when any
        // marks exist.
        if (now % 10 == 0 && rt.summoned) {
            Tags.showTo(rt.p, rt.p, "iar_obj", "NEXT TOUCH: " + KIND_UPPER[s.kind], 0xFFFFC94A, 15);
            if (!s.marks.isEmpty())
                BatchEUtil.prompt(rt.p, 12, 15, s.marks.size());
        }
    }

    // ---- interruptions ------------------------------------------------------
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // Any move other than Rock Hide, the object choice or guard ends the hide.
        if (slot != Slot.SPECIAL_1 && slot != Slot.SPECIAL_2 && slot != Slot.GUARD) unhide(rt, false);
    }
    @Override public void onVanillaAction(StandRuntime rt) { unhide(rt, false); }
    /**
     * Only a blow dealing more than zero cracks the rock, which costs the user an 8-tick stun.
     */
    @Override public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        if (s.hidden && amount > 0) {
            unhide(rt, true);
            Tags.show(rt.p, "iar_rock", "IT WAS A PERSON!", 0xFFFF5A5A, 24);
            rt.status().stun(rt.now(), 8); // cracking the rock shakes you out
        }
    }
    @Override public float damageTakenMult(StandRuntime rt) {
        State s = (State) rt.st();
        // The hide multiplier takes priority over the roll's, so the two never stack: hidden gives
        // 0.6 even during a roll window.
        if (s.hidden) return 0.6F;
        if (rt.now() < s.rollUntil) return 0.7F;
        return 1.0F;
    }
    /**
     * Variant 8 is reported only while hidden, 0 otherwise.
     */
    @Override public int variant(StandRuntime rt) { return ((State) rt.st()).hidden ? 8 : 0; }

    /**
     * Ult objects OR in 64 in land, so Avalanche hits never give the +4 here and only pay the +3
     * from land.
     */
    @Override public void onDealtHit(StandRuntime rt, com.beltania.combat.Hit hit) {
        // Landed blows feed Attraction, except hits carrying any of the excluded flags.
        if (hit.has(1) && !hit.has(256) && !hit.has(64)
                && !hit.has(4096))
            rt.addResource(4.0F);
    }

    // Bit 1: hidden as a rock; bit 2: at least one target is marked.
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.hidden) f |= 1;
        if (!s.marks.isEmpty()) f |= 2;
        return f;
    }
    /**
     * Reports the number of live marks, from 0 to MAX_MARKS.
     */
    @Override public int extra(StandRuntime rt) {
        return ((State) rt.st()).marks.size();
    }

    /**
     * Only a plain blow inside an active Rock Skin window is changed; every path returns false.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        if (rt.action instanceof RockSkin && now < s.guardUntil
                && BatchEUtil.plainBlow(hit)) {
            // Zeroing the window means only one blow per Rock Skin is halved, and setting the flag
            // extends the move past tick 10 in its tick.
            s.guardUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5F;
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(new class_2388(class_2398.field_11217,
                class_2246.field_10340.method_9564()), at.field_1352, at.field_1351 + 1.0, at.field_1350, 18, 0.35, 0.5, 0.35, 0.1);
            rt.sound(class_3417.field_15026, 1.2F, 0.8F);
            class_1309 a = hit.attacker;
            // The attacker must be a different living enemy within 4 blocks and not already
            // marked; s.kind is copied now, so cycling objects in the next tick does not change
            // the mark.
            if (a != null && a != rt.p && BatchEUtil.enemy(rt.p, a) && a.method_5739(rt.p) <= 4.0
                    && markOn(s, a) == null) {
                int kind = s.kind;
                // The mark is placed one tick later and only if the attacker is still alive then.
                rt.schedule(1, () -> {
                    if (BatchEUtil.live(a)) {
                        mark(rt, a, kind, CHIP_MARK_LIFE);
                        Tags.show(a, "iar_mark", "STONE CHIPS - ATTRACTS " + KIND_UPPER[kind],
                            0xFFFFC94A, 20);
                    }
                });
            }
            return false;
        }
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // A null state means no State was ever made for this user, so there is nothing to undo.
        if (s == null) return;
        for (Mark m : s.marks) clearMarkTags(m);
        s.marks.clear();
        for (Obj o : s.objs) BatchEUtil.removeFlier(o.model);
        s.objs.clear();
        for (class_1309 e : s.slowed) BatchEUtil.unslow(e, SLOW);
        s.slowed.clear();
        s.soaked.clear();
        if (s.hidden) {
            s.hidden = false;
            SceneDressing.remove(s.rock);
            s.rock.clear();
            // When method_14239 reports true, removing the effect and clearing the object tag are
            // skipped; the other state is still reset.
            if (!rt.p.method_14239()) rt.p.method_6016(class_1294.field_5905);
            rt.status().kitRoot = false;
        }
        if (!rt.p.method_14239()) Tags.clear(rt.p, "iar_obj");
    }

    // ---- NPC playbook -------------------------------------------------------
    @Override public Playbook playbook() {
        // Declarative options cover attacks, marking, countering, closing in and the ultimate; the
        // custom step runs the hide tactic and object choice and returns true when it has acted.
        return new Playbook("Touch them so things fly at them, stay within 9 blocks and poke while "
                + "they dodge; hide as a rock where they'll come and touch from cover; Avalanche a "
                + "marked target that's hurt")
            .range(3.0).mobility(0.55F)
            .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.1).weight(3).after(Slot.JAB, 14))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.1).weight(3).when(Ctx::targetGuarding))
            // Get the mark on.
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(6)
                .when(c -> markOn((State) c.st(), c.target) == null && c.meter() >= TOUCH_COST)
                .note("touch"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            // Close in on a marked target before it gets out of range.
            .opt(Opt.tap(Slot.MOBILITY).range(6, 9).gapClose()
                .when(c -> markOn((State) c.st(), c.target) != null))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            // Finish a hurt one.
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 8).weight(10)
                .when(c -> c.meter() >= ULT_COST && markOn((State) c.st(), c.target) != null
                    && c.targetHp() < 0.6F)
                .note("avalanche"))
            .custom((c) -> {
                State s = (State) c.st();
                if (s.hidden) {
                    // Out of hiding: when they come near, a cover touch; after a
                    // couple of seconds, give it up (it will come off on its own too).
                    Object at = c.mem.get("rockHideAt");
                    // The first tick seen hidden is stored in mem, and clearing it once not hidden
                    // lets the next hide start a fresh 40-tick timer.
                    if (!(at instanceof Integer)) { c.mem.put("rockHideAt", c.now); at = c.now; }
                    if (c.dist < 4.0 && c.ready(Slot.SIGNATURE) && c.meter() >= TOUCH_COST) {
                        c.tap(Slot.SIGNATURE); return true;
                    }
                    // After 40 ticks hidden without a cover touch, the NPC leaves the rock through
                    // Rock Hide's follow-up.
                    if (c.now - (Integer) at > 40) { c.followUp(Slot.SPECIAL_1); return true; }
                    return true; // stand still - that IS the tactic
                }
                c.mem.remove("rockHideAt");
                // Marked and drifting off: get back within 3-6 before they break the 9-block range.
                if (markOn(s, c.target) != null && c.dist > 7.5) { c.wantRange(3.0, 6.0, 20); }
                // Choose the object that fits what this is going to be about.
                int want = c.targetHp() > 0.6F ? POT : CHESTNUT;
                // The NPC wants pots above 60% health and chestnuts below, and only cycles while
                // the target is unmarked and within 6; from pots to chestnuts takes two taps,
                // through pesticide.
                if (s.kind != want && c.ready(Slot.SPECIAL_2)
                    && markOn(s, c.target) == null && c.dist < 6.0) {
                    c.tap(Slot.SPECIAL_2); return true;
                }
                // Hide as a rock when nothing is marked and they are closing in.
                if (!s.hidden && markOn(s, c.target) == null && c.ready(Slot.SPECIAL_1)
                        && c.meter() >= 35.0F && c.dist > 6.0 && c.dist < 12.0 && c.closing()) {
                    // The 35-meter bar covers the 15 for hiding plus the 20 for the cover touch
                    // that follows.
                    c.tap(Slot.SPECIAL_1); return true;
                }
                return false;
            });
    }
}
