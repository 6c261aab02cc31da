/*
 * Implements a stand kit whose moves build and spend a Pressure resource, with all per-fight data
 * kept in a State object reached through rt.st(). The moves only record intent in that state: a
 * cloud position, a pending bolt, the suit and guard deadlines, and the storm's centre and time
 * window. The kit-level tick(StandRuntime) does the ongoing work each tick. It soaks enemies under
 * the cloud, lands the bolt when its tick comes, raises or decays snail buildup during the storm,
 * and then re-applies or releases slows for every entity in the touched list. The hit hooks read
 * the same state to scale damage, onDesummon and onRemove tear it down, and the playbook reads it
 * to choose moves for AI control.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/** Weather Report: raincloud soaking, lightning on the soaked and the Heavy Weather snail storm.
 *  All fight state is per-stand and lives in {@link State}. */
public class WeatherReport extends StandKit {
    /**
     * Built from a Vector3f and a float; each is passed as the first argument of several level
     * calls below, so all of those calls share it.
     */
    static final class_2390 CLOUD = new class_2390(new Vector3f(0.86f, 0.9f, 0.95f), 1.6f);
    static final class_2390 SPARK = new class_2390(new Vector3f(0.75f, 0.9f, 1.0f), 0.8f);
    static final class_2390 SLIME = new class_2390(new Vector3f(0.55f, 0.85f, 0.35f), 0.9f);
    /**
     * Modifier ids: applySlow installs under these ids and release removes by the same ids, so
     * both must stay unchanged for cleanup to find what was added.
     */
    static final class_2960 SLOW_ID = BatchBUtil.id("weather_report_slow");
    static final class_2960 JUMP_ID = BatchBUtil.id("weather_report_snail_jump");
    /**
     * Tag keys: each Tags.show under a key is later cleared by Tags.clear with the same key, so an
     * entity carries at most one label of each kind from this kit.
     */
    static final String K_SOAK = "wr_soak";
    static final String K_BOLT = "wr_bolt";
    static final String K_SUIT = "wr_suit";
    static final String K_HW = "wr_hw";
    static final String K_SNAIL = "wr_snail";
    /**
     * The moves repeat these costs as literals in canStart and spendResource, so a change here
     * must be made there as well.
     */
    static final float CLOUD_COST = 20.0f;
    static final float BOLT_COST = 15.0f;
    static final float SUIT_COST = 15.0f;
    static final float ULT_COST = 60.0f;
    /**
     * Tick uses HW_R for the storm's inside test, but the cloud's 3.5 radius appears as literals
     * in Raincloud's text and in tick.
     */
    static final double CLOUD_R = 3.5;
    static final double HW_R = 12.0;
    /**
     * Durations are in ticks (140 ticks is the 7 s the move texts describe). SOAK_LINGER is how
     * far past the current tick a soak is pushed each tick an enemy stands under the cloud, so a
     * soak lasts 40 ticks after they step out.
     */
    static final int CLOUD_LIFE = 140;
    static final int SOAK_LINGER = 40;
    static final int BOLT_TELL = 10;
    static final int SUIT_LIFE = 100;
    static final int HW_TELL = 20;
    static final int HW_LIFE = 140;

    /**
     * Fills in the HUD and resource metadata and binds one move object per slot; the slot a move
     * is set on decides which input runs it.
     */
    public WeatherReport() {
        super("weather_report", "Weather Report");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xECEFF3, 0x46566C, 0x8EC6EA, 0xD23A55};
        resourceName = "Pressure";
        resourceColor = 0xFF7FD0FF;
        resourceHow = "Pressure builds from your blows (+5), lightning that lands (+8) and every soaked enemy under your cloud (+1/s, 2/s at most). A raincloud costs 20, lightning 15, the cloud suit 15, Heavy Weather 60.";
        role = "Weather control / setup zoner";
        canonStats = "ECAECA";
        user = "Weather Report (Wes Bluemarine)";
        part = 6;
        plan = "Soak them under a raincloud, then let the lightning find them; when they bunch up, "
                + "call Heavy Weather and make them choose between looking at you and turning into snails.";
        set(Slot.JAB, new GaleJabs());
        set(Slot.HEAVY, new PressureCannon());
        set(Slot.SIGNATURE, new Raincloud());
        set(Slot.SPECIAL_1, new Lightning());
        set(Slot.SPECIAL_2, new CloudSuit());
        set(Slot.DEFENSIVE, new WindShear());
        set(Slot.MOBILITY, new Updraft());
        set(Slot.ULTIMATE, new HeavyWeather());
    }

    /**
     * Immutable centre point and expiry tick; moving the cloud means replacing the object, which
     * is what Raincloud.start does.
     */
    static final class Cloud { final class_243 at; final int until;
        Cloud(class_243 at, int until) { this.at = at; this.until = until; } }
    /**
     * Pending strike: the ground point, the tick it lands, and the marked entity, which may be
     * null when the bolt was aimed at the ground. The entity is kept only so its label can be
     * cleared when the bolt lands.
     */
    static final class Bolt { final class_243 at; final int strikeAt; final class_1309 marked;
        Bolt(class_243 at, int strikeAt, class_1309 marked) { this.at = at; this.strikeAt = strikeAt; this.marked = marked; } }

    /** Per-stand state. */
    static final class State {
        /**
         * Null when no cloud is up; tick nulls it once now reaches until.
         */
        Cloud cloud;
        /**
         * Entries are not removed on expiry; soaked() compares against now, and the touched loop
         * deletes an entry once the entity is released.
         */
        final Map<class_1309, Integer> soaked = new HashMap<>();  // -> until
        Bolt bolt;
        /**
         * Zero means off for both; onIncoming compares them against now.
         */
        int suitUntil, guardUntil;
        // Heavy Weather storm
        class_243 hwAt; int hwStart; int hwUntil;
        /**
         * A one-element array so the buildup can be changed in place through the value that
         * computeIfAbsent returns, without putting it back.
         */
        final Map<class_1309, float[]> snail = new HashMap<>();   // [0]=buildup 0..100
        /**
         * Last lastBurstAt value seen per entity, so each Resolve Burst sheds buildup at most
         * once.
         */
        final Map<class_1309, Integer> burstSeen = new HashMap<>();
        /**
         * Every entity whose slow, jump modifier or tags this kit may have set. Tick walks it to
         * refresh or release them; touch() keeps it free of duplicates.
         */
        final List<class_1309> touched = new ArrayList<>();       // entities carrying our state
    }
    /**
     * Each runtime gets its own State, and every (State) rt.st() cast below depends on this.
     */
    @Override public Object newState() { return new State(); }

    // ---- read-only helpers for other code ----
    /** True while {@code e} is soaked under this stand's cloud. */
    public static boolean isSoaked(StandRuntime rt, class_1309 e) {
        // Evaluated at the runtime's current tick, so an expired entry reads as not soaked.
        return soaked((State) rt.st(), e, rt.now());
    }

    /** Snail buildup 0..100. */
    public static float snail(StandRuntime rt, class_1309 e) {
        // Returns 0 for an entity that has no entry, for example once the storm has cleared the
        // map.
        return snailLevel((State) rt.st(), e);
    }

    static boolean enemy(StandRuntime rt, class_1309 e) {
        // Excludes the user, anything BatchBUtil.fighter rejects, and teammates.
        return e != rt.p && BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e);
    }

    static boolean soaked(State s, class_1309 e, int now) {
        // Strict comparison: with until = 140, the entity is soaked at tick 139 and not at tick
        // 140.
        Integer u = s.soaked.get(e); return u != null && now < u;
    }

    /**
     * Linear contains check; fine for the few entities one fight touches.
     */
    static void touch(State s, class_1309 e) { if (!s.touched.contains(e)) s.touched.add(e); }

    static float snailLevel(State s, class_1309 e) {
        float[] v = s.snail.get(e); return v == null ? 0 : v[0];
    }

    /**
     * The start tick counts as inside the storm and the end tick does not.
     */
    static boolean stormOn(State s, int now) { return s.hwAt != null && now >= s.hwStart && now < s.hwUntil; }

    /** Apply (or refresh) the slow for an entity from soaked + buildup. */
    static void applySlow(StandRuntime rt, State s, class_1309 e, int now) {
        // The soak and buildup thresholds do not stack; the strongest slow wins. Soaked at buildup
        // 50 gives -0.15, not -0.30.
        double v = 0;
        if (soaked(s, e, now)) v = -0.15;
        float lv = snailLevel(s, e);
        // 35 to 69 gives at least -0.15, 70 to 99 at least -0.30, and 100 gives -0.45 regardless
        // of soak. Example: unsoaked at 80 goes 0 → min(0, -0.30) = -0.30.
        if (lv >= 100) v = -0.45; else if (lv >= 70) v = Math.min(v, -0.30); else if (lv >= 35) v = Math.min(v, -0.15);
        // A negative value also touches the entity, so the touched loop will later remove the slow
        // it just set.
        if (v < 0) { touch(s, e); BatchBUtil.slow(e, SLOW_ID, v); } else BatchBUtil.unslow(e, SLOW_ID);
        // Jumping is cut only at full buildup; below 100 the modifier is removed each call, so
        // dropping under 100 restores jumping on the next tick.
        if (lv >= 100) BatchBUtil.modifier(e, class_5134.field_23728, JUMP_ID, -1.0, class_1322.class_1323.field_6331);
        else BatchBUtil.unmodify(e, class_5134.field_23728, JUMP_ID);
    }

    /** Drop this stand's marks from an entity. */
    static void release(class_1309 e) {
        // Both modifiers are removed unconditionally; only the tag clearing waits on
        // e.method_31481() being false.
        BatchBUtil.unslow(e, SLOW_ID);
        BatchBUtil.unmodify(e, class_5134.field_23728, JUMP_ID);
        if (!e.method_31481()) { Tags.clear(e, K_SOAK); Tags.clear(e, K_SNAIL); Tags.clear(e, K_BOLT); }
    }

    /** Jagged bolt from 14 blocks up down to {@code at}, with flash, thunder and a client cue. */
    static void boltFx(StandRuntime rt, class_243 at) {
        // The bolt runs from 14 blocks above at down to at, in 10 steps.
        class_3218 level = rt.level();
        class_243 top = at.method_1031(0, 14, 0);
        class_243 prev = top;
        // Seeded from the tick and x, so the same spot on the same tick gives the same jag
        // pattern.
        Random r = new Random(rt.now() * 31L + (long) (at.field_1352 * 7));
        for (int i = 1; i <= 10; i += 1) {
            double f = i / 10.0;
            // Steps 1 to 9 are shifted up to 0.6 blocks on x and z; step 10 is not shifted, so the
            // bolt always ends exactly on at.
            class_243 p = top.method_35590(at, f).method_1031(i < 10 ? (r.nextDouble() - 0.5) * 1.2 : 0, 0,
                    i < 10 ? (r.nextDouble() - 0.5) * 1.2 : 0);
            for (int k = 0; k < 4; k += 1) {
                // Four points between the previous and the current vertex fill each segment,
                // giving 40 sample points.
                class_243 q = prev.method_35590(p, k / 4.0);
                level.method_14199(class_2398.field_29644, q.field_1352, q.field_1351, q.field_1350, 2, 0.05, 0.05, 0.05, 0.02);
                level.method_14199(class_2398.field_11207, q.field_1352, q.field_1351, q.field_1350, 1, 0.02, 0.02, 0.02, 0);
            }
            prev = p;
        }
        level.method_14199(class_2398.field_17909, at.field_1352, at.field_1351 + 0.5, at.field_1350, 1, 0, 0, 0, 0);
        level.method_14199(class_2398.field_29644, at.field_1352, at.field_1351 + 0.2, at.field_1350, 30, 0.6, 0.2, 0.6, 0.3);
        rt.soundAt(at, class_3417.field_14956, 2.0f, 0.9f);
        rt.soundAt(at, class_3417.field_14865, 1.2f, 1.4f);
        // Sends cue 73 to those near at within 32 blocks, with the user's entity id attached.
        BatchBUtil.cueNear(level, at, 32, 73, at.field_1352, at.field_1351, at.field_1350, rt.p.method_5628());
    }

    /** Credit an effect on {@code e} to the Raincloud slot. */
    static void creditCloud(StandRuntime rt, class_1309 e) {
        // Points the shared running runtime and this runtime's slot at Raincloud for a single
        // creditEffect call. Without the swap the effect would be attributed to whatever move is
        // running now, or to none.
        StandRuntime wasRt = StandRuntime.running;
        Slot wasSlot = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = Slot.SIGNATURE;
        try {
            StandRuntime.creditEffect(e);
        } finally {
            StandRuntime.running = wasRt;
            rt.curSlot = wasSlot;
        }
    }

    static final class GaleJabs extends ChainJab {
        GaleJabs() { super("Gale Jabs", 3, 5,
                Strike.of(1.5f).reach(2.9).stun(6).push(0.3).sound(class_3417.field_14840, 1.3f),
                Strike.of(1.6f).reach(2.9).stun(7).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(2.0f).reach(3.1).stun(10).push(1.1).sound(class_3417.field_49049.comp_349(), 1.4f));
            // The +5 Pressure in the text is granted by onDealtHit, not by the strikes themselves.
            info("3 jabs, 1.5 / 1.6 / 2.0 dmg; the last carries a gust (1.1 push). +5 Pressure a hit"); }
    }

    // ---- Pressure Cannon: air blast out to 10 blocks ----
    static final class PressureCannon extends Move {
        PressureCannon() { super("Pressure Cannon", 80); stamina = 10;
            info = "7-tick windup, then a cannon of compressed air 10 blocks along your aim: 3.5 dmg, 12 stun, shoves 2 blocks (never off a ledge). Miss = 10 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // Returning true keeps the move running, so tick(rt, t) is what fires the blast.
            ActionData.reset(rt); rt.anim(3); rt.windup(7);
            rt.sound(class_3417.field_47192, 1.2f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // During the windup, on ticks 0, 2, 4 and 6, puffs gather 2 blocks ahead of the eye
            // along the look vector.
            if (t < 7 && t % 2 == 0) {
                class_243 f = rt.p.method_33571().method_1019(rt.look().method_1021(2));
                rt.level().method_14199(CLOUD, f.field_1352, f.field_1351 - 0.3, f.field_1350, 3, 0.2, 0.2, 0.2, 0.02);
            }
            if (t == 7) {
                rt.anim(4);
                class_243 from = rt.origin(), dir = rt.look();
                // Only the first entity along the look ray is taken, within 10 blocks and 0.7
                // wide, so the blast never hits two targets.
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, dir, 10, 0.7);
                // visible blast of air along the path
                for (int i = 1; i <= 10; i += 1) {
                    // The direction is normalized, so the 10 points sit 1 block apart whatever the
                    // look vector's length.
                    class_243 p = from.method_1019(dir.method_1029().method_1021(i));
                    rt.level().method_14199(class_2398.field_47494, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
                }
                rt.sound(class_3417.field_47195, 1.4f, 0.8f);
                // On a miss only recovery is added; the method returns true just as it does after
                // a hit.
                if (e == null) { rt.recover(10); return true; }
                Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(2.0, 0.2).dir(dir).flags(2050);
                h.origin = from;
                Combat.hit(BatchBUtil.safe(h));
            }
            // Runs up to tick 11 in total: 7 ticks of windup, the blast on tick 7, then 4 more
            // ticks.
            return t < 12;
        }
    }

    // ---- Raincloud: a 7 s cloud over a patch of ground; soaks; passive Pressure ----
    static final class Raincloud extends Move {
        Raincloud() { super("Raincloud", 140); stamina = 6; resourceCost = 20;
            info = "20 Pressure: a raincloud over the ground you aim at (16 blocks) for 7 s, reaching 3.5 blocks out from its middle. Enemies under it are SOAKED (15% slower, for 2 s after they leave): lightning hits them for +1 and jumps to the next soaked one. Rain puts out fire. +1 Pressure a second per soaked enemy (2/s at most). A new cloud replaces the old"; }
        @Override public boolean canStart(StandRuntime rt) {
            // Checks only; the spend in start can still fail, and then start returns false without
            // creating a cloud.
            if (rt.resource < 20) { rt.deny("Needs 20 Pressure"); return false; } return true;
        }
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(20)) return false;
            State s = (State) rt.st();
            // Aims at ground within 16 blocks; the cloud is anchored to that point and does not
            // follow the user.
            class_243 at = BatchBUtil.aimFloor(rt, 16, 8);          // aimed ground within 16 blocks
            // Overwrites any old cloud. Soak entries already given keep their own until ticks, so
            // enemies soaked by the old cloud stay soaked until they run out.
            s.cloud = new Cloud(at, rt.now() + 140);
            rt.anim(7);
            rt.soundAt(at, class_3417.field_15020, 1.6f, 0.9f);
            rt.level().method_14199(CLOUD, at.field_1352, at.field_1351 + 5, at.field_1350, 30, 1.6, 0.3, 1.6, 0.02);
            // Move.tick is not overridden here; the cloud lives on in the kit's
            // tick(StandRuntime).
            return false;
        }
        /**
         * Bit 1 is set by hudFlags while s.cloud is not null, so the slot reads Move Cloud while a
         * cloud is up.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Move Cloud" : name; }
    }

    // ---- Lightning: telegraph-then-strike on the soaked / the aimed spot ----
    static final class Lightning extends Move {
        Lightning() { super("Lightning", 90); stamina = 6; resourceCost = 15;
            info = "15 Pressure. Marks where a soaked enemy near your aim stands (else the one you aim at, else the ground; 20 blocks): a crackling ring and LIGHTNING over them for 10 ticks, then the bolt hits that spot - 3.6 dmg, 12 stun within 1.3 (4.5 on the soaked, and it jumps to the next soaked one within 5 for 2). Step out of the ring"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Needs 15 Pressure"); return false; } return true;
        }
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(15)) return false;
            State s = (State) rt.st();
            var now = rt.now();
            // pick a soaked enemy near the crosshair first, else any aimed enemy, else the ground
            class_1309 mark = null; double best = 30;
            class_243 eye = rt.p.method_33571();
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, eye, 20)) {
                if (!enemy(rt, e) || !soaked(s, e, now)) continue;
                class_243 to = e.method_5829().method_1005().method_1020(eye);
                // The dot product is clamped to [-1, 1] so acos never returns NaN from rounding. A
                // dot of 0.9 gives about 25.8°, which qualifies.
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
                if (ang < best) { best = ang; mark = e; }
            }
            // Falls back to findTarget(rt, 20, 15) and then to the aimed floor, giving three
            // tiers: a soaked enemy, any target, the ground.
            if (mark == null) mark = BatchBUtil.findTarget(rt, 20, 15);
            // The strike point is fixed now, at the floor under the mark, so a mark that moves
            // away during the 10 ticks escapes the ring.
            class_243 at = mark != null ? BatchBUtil.floor(rt, mark.method_19538().method_1031(0, 0.3, 0))
                    : BatchBUtil.aimFloor(rt, 20, 8);
            // Only one bolt is pending at a time; a new cast replaces s.bolt, and the kit's tick
            // resolves it at now + 10.
            s.bolt = new Bolt(at, now + 10, mark);
            if (mark != null) Tags.show(mark, K_BOLT, "LIGHTNING!", 0xFF7CC8FF, 12);
            rt.anim(11);
            rt.soundAt(at, class_3417.field_14896.comp_349(), 0.5f, 1.8f);
            rt.sound(class_3417.field_14891, 0.6f, 1.8f);
            return false;
        }
    }

    // ---- Cloud Suit (special 2): 5s projectile/knockback blunting + slow fall ----
    static final class CloudSuit extends Move {
        CloudSuit() { super("Cloud Suit", 300); stamina = 4; resourceCost = 15;
            info = "15 Pressure: 5 s in a suit of cloud - projectiles hit you for 40% less, blows barely move you (30% knockback), and you drift down slowly instead of falling"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Needs 15 Pressure"); return false; } return true;
        }
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(15)) return false;
            State s = (State) rt.st();
            // suitUntil drives both the countdown label and the damping in onIncoming; endSuit
            // zeroes it.
            s.suitUntil = rt.now() + 100;
            // The 100-tick effect matches suitUntil; endSuit and onRemove both remove it by the
            // same field_5906 key.
            rt.p.method_6092(new class_1293(class_1294.field_5906, 100, 0, false, false, true));
            Tags.show(rt.p, K_SUIT, "CLOUD SUIT 5s", 0xFFF0F0F0, 15);
            rt.anim(21);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(CLOUD, f.field_1352, f.field_1351 + 0.3, f.field_1350, 30, 0.9, 0.3, 0.9, 0.02);
            rt.sound(class_3417.field_15226, 1.2f, 0.6f);
            return false;
        }
    }

    // ---- Wind Shear (defensive): next hit halved + back-to-sender gust ----
    static final class WindShear extends Move {
        WindShear() { super("Wind Shear", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and the attacker is blown 2.5 blocks back (1 dmg, 8 stun; never off a ledge). Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // The guard window covers ticks now to now + 9, since onIncoming needs now <
            // guardUntil.
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_47194, 1.0f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Only a whiff adds recovery; onIncoming sets d.flag when a hit is absorbed.
            if (t == 11 && !d.flag) rt.recover(14);
            // A whiff ends at t = 11, when t <= 10 fails. An absorbed hit keeps the move through t
            // = 12, giving the scheduled gust time to land.
            return t <= 10 || (d.flag && t < 13);
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    // ---- Updraft (mobility): upward wind, drifts with momentum ----
    static final class Updraft extends Move {
        Updraft() { super("Updraft", 80); stamina = 10;
            info = "A rising gust carries you about 4 blocks up and 4 along the way you're moving (forward if standing still); no fall damage"; }
        @Override public boolean start(StandRuntime rt) {
            // Only the horizontal part of moveVec is used; a null moveVec counts as standing
            // still.
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // A squared length of 0.001 or less counts as no movement, and the flat look direction
            // is used instead.
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // The push is 0.6 horizontal per unit direction and 0.95 upward.
            rt.velocity(new class_243(dir.field_1352 * 0.6, 0.95, dir.field_1350 * 0.6));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_49139, f.field_1352, f.field_1351 + 0.1, f.field_1350, 1, 0, 0, 0, 0);
            rt.sound(class_3417.field_47196, 1.2f, 1.0f);
            return false;
        }
    }

    // ---- Heavy Weather (ultimate): 20-tick telegraph, then a 7s storm ----
    static final class HeavyWeather extends Move {
        HeavyWeather() { super("Heavy Weather", 900); stamina = 10; resourceCost = 60;
            info = "60 Pressure. 20-tick telegraph (the sky darkens for everyone near, HEAVY WEATHER over you; a hit in it stops the storm, nothing is spent and the wait is only 10 s). Then a 7 s storm 12 blocks around where you stood, with a rainbow over its middle. Enemies inside who look toward the rainbow turn into snails: SNAIL climbs to 100% in about 3 s (6 s under a roof) and falls when they look away or leave; 35% = 15% slower, 70% = 30%, 100% = 45% slower, can't jump, 0.5 dmg/s and your blows land 20% harder. Resolve Burst sheds 50%. Leave, look away or take cover. No world changes"; }
        @Override public boolean canStart(StandRuntime rt) {
            // Checks but does not spend; Pressure is taken only at t = 20, so a telegraph that
            // gets interrupted costs nothing.
            if (rt.resource < 60) { rt.deny("Needs 60 Pressure"); return false; } return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The storm centres on where the user stood at the cast, not where they are when it
            // fires.
            d.point = rt.p.method_19538();
            rt.anim(7);
            rt.windup(20);
            Tags.show(rt.p, K_HW, "HEAVY WEATHER", 0xFFC79CFF, 24);
            // Cue 70 goes to everyone within 48 blocks of the point.
            BatchBUtil.cueNear(rt.level(), d.point, 48, 70, d.point.field_1352, d.point.field_1351, d.point.field_1350, rt.p.method_5628());
            rt.sound(class_3417.field_15020, 2.0f, 0.5f);
            rt.sound(class_3417.field_14865, 0.8f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 20) {                     // telegraph: a darkening dome grows over the point
                if (t % 2 == 0) {
                    // The ring radius grows with t: 12 · 18 / 20 = 10.8 on the last drawn tick.
                    // The 24 points are 15° apart.
                    double r = 12 * t / 20.0;
                    for (int i = 0; i < 24; i += 1) {
                        double ang = i * Math.PI / 12;
                        rt.level().method_14199(CLOUD, d.point.field_1352 + Math.cos(ang) * r, d.point.field_1351 + 7,
                                d.point.field_1350 + Math.sin(ang) * r, 1, 0.3, 0.2, 0.3, 0);
                    }
                }
                return true;
            }
            if (t == 20) {
                // If Pressure is short at t = 20, cue 71 is sent and the move ends; fired stays
                // false, so end() applies the short cooldown.
                if (!rt.spendResource(60)) { BatchBUtil.cueNear(rt.level(), d.point, 64, 71, d.point.field_1352, d.point.field_1351, d.point.field_1350, rt.p.method_5628()); return false; }
                // fired is set before the storm starts, so end() can tell a finished cast from an
                // interrupted telegraph.
                d.fired = true;
                WeatherReport.startStorm(rt, d.point);
                rt.soundAt(d.point, class_3417.field_43154, 2.0f, 0.5f);
            }
            // Four ticks of follow-through after the storm starts; the storm itself runs from the
            // kit's tick.
            return t < 24;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Covers both an interruption during the telegraph and a failed spend: it sends the
            // cancel cue, clears the label and sets a 200-tick cooldown in place of the normal
            // one.
            if (!d.fired) {                   // interrupted during the telegraph: no resource spent
                if (d.point != null) BatchBUtil.cueNear(rt.level(), d.point, 64, 71, d.point.field_1352, d.point.field_1351, d.point.field_1350, rt.p.method_5628());
                Tags.clear(rt.p, K_HW);
                BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 200);   // 10 s
            }
        }
        /**
         * Bit 2 is set by hudFlags while hwAt is not null.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Storm Raging" : name; }
    }

    // ---- Storm lifecycle ----------------------------------------------------------------------
    static void startStorm(StandRuntime rt, class_243 at) {
        State s = (State) rt.st(); int now = rt.now();
        s.hwAt = at; s.hwStart = now; s.hwUntil = now + 140;
        s.snail.clear(); s.burstSeen.clear();
    }

    /**
     * Does nothing without a storm, so callers may call it more than once.
     */
    static void endStorm(StandRuntime rt, boolean early) {
        State s = (State) rt.st();
        if (s.hwAt == null) return;
        // hwAt is cleared before the loop, so the storm block in tick stops running at once.
        class_243 c = s.hwAt; s.hwAt = null; s.hwUntil = 0;
        for (class_1309 e : s.snail.keySet()) {
            if (!e.method_31481()) Tags.clear(e, K_SNAIL);
            // Sends cue 72 with a value of 0 to each tracked player for whom method_14239() is
            // false.
            if (e instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, 72, 0, 0, 0, rt.p.method_5628());
        }
        // The touched list is kept: on the next tick snailLevel reads 0, and the touched loop
        // lifts the slows or releases the entities.
        s.snail.clear(); s.burstSeen.clear();
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_HW);
        // The extra cue 71 goes out only for early endings, which onDesummon and onRemove request.
        if (early && rt.p.method_37908() instanceof class_3218 level)
            BatchBUtil.cueNear(level, c, 64, 71, c.field_1352, c.field_1351, c.field_1350, rt.p.method_5628());
    }

    static void endSuit(StandRuntime rt) {
        State s = (State) rt.st();
        // Zeroed first so onIncoming stops damping at once.
        s.suitUntil = 0;
        rt.p.method_6016(class_1294.field_5906);
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_SUIT);
    }

    // ---- lifecycle ------------------------------------------------------------------------------
    @Override public void tick(StandRuntime rt) {
        // Order matters: soaking runs before the bolt, so a bolt landing this tick sees fresh
        // soaks, and the storm runs before the touched loop, so slows reflect this tick's buildup.
        State s = (State) rt.st();
        var now = rt.now();
        class_3218 level = rt.level();

        // cloud body + soaking
        Cloud c = s.cloud;
        if (c != null) {
            // Expiry only drops the cloud; soaked enemies keep their remaining linger.
            if (now >= c.until) s.cloud = null;
            else {
                if (now % 2 == 0) {
                    for (int i = 0; i < 6; i += 1) {  // cloud body
                        // Taking the square root of a uniform value spreads points evenly over the
                        // 3.5-block disc instead of bunching them at the centre.
                        double ang = Math.random() * Math.PI * 2, r = Math.sqrt(Math.random()) * 3.5;
                        level.method_14199(CLOUD, c.at.field_1352 + Math.cos(ang) * r, c.at.field_1351 + 5 + Math.random() * 0.6,
                                c.at.field_1350 + Math.sin(ang) * r, 1, 0.2, 0.1, 0.2, 0);
                    }
                    for (int i = 0; i < 8; i += 1) {  // drops
                        double ang = Math.random() * Math.PI * 2, r = Math.sqrt(Math.random()) * 3.5;
                        level.method_14199(class_2398.field_18306, c.at.field_1352 + Math.cos(ang) * r, c.at.field_1351 + 4.6,
                                c.at.field_1350 + Math.sin(ang) * r, 1, 0, 0, 0, 0);
                    }
                }
                // Every 10 ticks a ring of 16 points, 22.5° apart, marks the edge at radius 3.5.
                if (now % 10 == 0) for (int i = 0; i < 16; i += 1) {  // ground ring
                    double ang = i * Math.PI / 8;
                    level.method_14199(class_2398.field_11202, c.at.field_1352 + Math.cos(ang) * 3.5, c.at.field_1351 + 0.1,
                            c.at.field_1350 + Math.sin(ang) * 3.5, 1, 0, 0, 0, 0);
                }
                int wet = 0;
                // A sphere of radius 5 around a point 1 above the centre is only a coarse pass;
                // the next checks trim it to a cylinder.
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.at.method_1031(0, 1, 0), 5)) {
                    if (!enemy(rt, e)) continue;
                    double dx = e.method_23317() - c.at.field_1352, dz = e.method_23321() - c.at.field_1350;
                    // The cylinder is 3.5 across and from 2 below to 4.5 above the centre.
                    // Example: dx = 3, dz = 2 gives 13 > 12.25, so the entity is outside.
                    if (dx * dx + dz * dz > 3.5 * 3.5 || e.method_23318() > c.at.field_1351 + 4.5 || e.method_23318() < c.at.field_1351 - 2) continue;
                    boolean was = soaked(s, e, now);
                    // The until tick is pushed forward every tick the enemy stays inside, so the
                    // soak ends 40 ticks after they leave.
                    s.soaked.put(e, now + SOAK_LINGER);
                    touch(s, e);
                    // Credit is given on every tick inside, not just the first.
                    creditCloud(rt, e);
                    // The label and sound play only on the change from dry to soaked.
                    if (!was) {
                        Tags.show(e, K_SOAK, "SOAKED", 0xFF7CC8FF, 15);
                        rt.soundAt(e.method_19538(), class_3417.field_14810, 0.6f, 1.4f);
                    }
                    if (e.method_5809()) e.method_5646();   // rain puts out fire
                    wet += 1;
                }
                // Once a second it adds the number of soaked enemies, capped at 2: three soaked
                // enemies give +2.
                if (now % 20 == 0 && wet > 0) rt.addResource(Math.min(2.0f, wet));
            }
        }

        // charging lightning
        Bolt b = s.bolt;
        if (b != null) {
            if (now < b.strikeAt) {
                if (now % 2 == 0) {
                    for (int i = 0; i < 10; i += 1) {  // crackling ring
                        // Ten sparks 36° apart on the 1.3 ring, turning 0.2 radians a tick.
                        double ang = i * Math.PI / 5 + now * 0.2;
                        level.method_14199(SPARK, b.at.field_1352 + Math.cos(ang) * 1.3, b.at.field_1351 + 0.15,
                                b.at.field_1350 + Math.sin(ang) * 1.3, 1, 0, 0, 0, 0);
                    }
                    level.method_14199(CLOUD, b.at.field_1352, b.at.field_1351 + 8, b.at.field_1350, 4, 0.8, 0.2, 0.8, 0);
                }
            } else {
                // Cleared before resolving, so each bolt lands exactly once.
                s.bolt = null;
                if (b.marked != null && !b.marked.method_31481()) Tags.clear(b.marked, K_BOLT);
                boltFx(rt, b.at);
                class_1309 first = null;
                // The sphere of radius 2 is trimmed to 1.3 horizontally; height is limited only by
                // the sphere.
                for (class_1309 e : Hitbox.sphere(level, rt.p, b.at.method_1031(0, 0.8, 0), 2)) {
                    if (!enemy(rt, e)) continue;
                    double dx = e.method_23317() - b.at.field_1352, dz = e.method_23321() - b.at.field_1350;
                    if (dx * dx + dz * dz > 1.3 * 1.3) continue;
                    boolean wet = soaked(s, e, now);
                    // Soaked targets take 4.5 instead of 3.6.
                    Hit h = Hit.of(rt.p, e, wet ? 4.5f : 3.6f).slot(Slot.SPECIAL_1).stun(12).flags(2048);
                    h.origin = b.at.method_1031(0, 6, 0);             // the strike comes from the sky
                    // Each landed hit adds 8 Pressure. The first soaked target hit becomes the
                    // source of the chain.
                    if (Combat.hit(h)) {
                        rt.addResource(8);
                        if (wet && first == null) first = e;
                    }
                }
                // The chain picks the first other soaked enemy within 5 in iteration order, hits
                // it once for 2, and stops. That enemy may also have been struck by the main bolt.
                if (first != null) {                  // chain to the next soaked one nearby
                    for (class_1309 e : Hitbox.sphere(level, rt.p, first.method_19538(), 5))
                        if (e != first && enemy(rt, e) && soaked(s, e, now)) {
                            class_243 src = first.method_5829().method_1005(), dst = e.method_5829().method_1005();
                            for (int i = 0; i <= 8; i += 1) {
                                class_243 p = src.method_35590(dst, i / 8.0);
                                level.method_14199(class_2398.field_29644, p.field_1352, p.field_1351, p.field_1350, 2, 0.05, 0.05, 0.05, 0.05);
                            }
                            Hit h = Hit.of(rt.p, e, 2.0f).slot(Slot.SPECIAL_1).stun(8).flags(2176);
                            h.origin = first.method_19538();
                            Combat.hit(h);
                            break;
                        }
                }
            }
        }

        // Heavy Weather storm
        if (s.hwAt != null) {
            class_243 c2 = s.hwAt;
            // Expiry goes through endStorm, which also clears tags and resets cues.
            if (now >= s.hwUntil) endStorm(rt, false);
            else if (now >= s.hwStart) {
                if (now % 2 == 0) {
                    for (int i = 0; i < 14; i += 1) {
                        // Rain falls on a 12-block disc, spread evenly over its area as with the
                        // cloud.
                        double ang = Math.random() * Math.PI * 2, r = Math.sqrt(Math.random()) * 12;
                        level.method_14199(class_2398.field_18306, c2.field_1352 + Math.cos(ang) * r, c2.field_1351 + 6,
                                c2.field_1350 + Math.sin(ang) * r, 1, 0, 0, 0, 0);
                    }
                }
                if (now % 10 == 0) {
                    for (int i = 0; i < 36; i += 1) {
                        double ang = i * Math.PI / 18;
                        level.method_14199(class_2398.field_11202, c2.field_1352 + Math.cos(ang) * 12, c2.field_1351 + 0.1,
                                c2.field_1350 + Math.sin(ang) * 12, 1, 0, 0, 0, 0);
                    }
                    // The countdown label for the user is refreshed every 10 ticks.
                    Tags.show(rt.p, K_HW, "HEAVY WEATHER " + BatchBUtil.wholeSecs(s.hwUntil - now) + "s", 0xFFC79CFF, 15);
                }
                // The point the enemies are tested against sits 7 blocks above the centre.
                class_243 sky = c2.method_1031(0, 7, 0);
                Set<class_1309> seen = new HashSet<>();
                // The sphere reaches 14, beyond the 12-block storm, so enemies between 12 and 14
                // land in the outside branch below; both paths decay by 2 a tick.
                for (class_1309 e : Hitbox.sphere(level, rt.p, c2, 14)) {
                    if (!enemy(rt, e)) continue;
                    seen.add(e);
                    double dx = e.method_23317() - c2.field_1352, dz = e.method_23321() - c2.field_1350;
                    // An entry is created for every enemy in the sphere, even at 0, so the decay
                    // loop and endStorm see them.
                    float[] v = s.snail.computeIfAbsent(e, k -> new float[1]);
                    touch(s, e);
                    boolean inside = dx * dx + dz * dz <= HW_R * HW_R;
                    // Resolve Burst: a fresh one sheds half the buildup
                    var st = Status.of(e);
                    Integer lastBurst = s.burstSeen.get(e);
                    // The first sighting only records lastBurstAt. A later change sheds 50 if the
                    // burst came after the storm started. Example: 80 → 30.
                    if (lastBurst == null || lastBurst != st.lastBurstAt) {
                        if (lastBurst != null && st.lastBurstAt > s.hwStart) v[0] = Math.max(0, v[0] - 50);
                        s.burstSeen.put(e, st.lastBurstAt);
                    }
                    if (inside) {
                        class_243 to = sky.method_1020(e.method_33571());
                        // The cosine between the look vector and the direction to the sky point.
                        // If the eye is almost at that point, the enemy counts as looking.
                        double cos = to.method_1027() < 1.0E-4 ? 1.0 : to.method_1029().method_1026(e.method_5720());
                        // A 55° cone, cos 55° ≈ 0.574.
                        boolean looking = cos > Math.cos(Math.toRadians(55));
                        boolean open = level.method_8311(class_2338.method_49638(e.method_33571()));
                        // Gains 1.6 a tick when method_8311 is true for the eye's block, else 0.8.
                        // From 0, 1.6 reaches 100 in 63 ticks and 0.8 in 125 ticks. Looking away
                        // loses 0.8 a tick.
                        if (looking) v[0] = Math.min(100, v[0] + (open ? 1.6f : 0.8f));
                        else v[0] = Math.max(0, v[0] - 0.8f);
                        // Once a second, while any enemy is at 35 or more, this stamps the
                        // ultimate slot's effect tick.
                        if (v[0] >= 35 && now % 20 == 0) rt.slotEffectAt[Slot.ULTIMATE.ordinal()] = rt.now();
                    } else v[0] = Math.max(0, v[0] - 2.0f);
                    // Full buildup deals 0.5 once a second; its flags include 4096, so onOutgoing
                    // does not add 20% to it.
                    if (v[0] >= 100 && now % 20 == 0) {
                        Hit h = Hit.of(rt.p, e, 0.5f).slot(Slot.ULTIMATE).flags(4304);
                        h.origin = e.method_19538();
                        Combat.hit(h);
                        level.method_14199(SLIME, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 6, 0.3, 0.1, 0.3, 0);
                    }
                    if (now % 10 == 0) {
                        if (v[0] >= 100) Tags.show(e, K_SNAIL, "TURNED SNAIL - LOOK AWAY", 0xFFFF5A5A, 15);
                        else if (v[0] > 0) Tags.show(e, K_SNAIL, String.format(Locale.ROOT, "SNAIL %d%%", (int) v[0]), 0xFF7CFF7C, 15);
                        else Tags.clear(e, K_SNAIL);
                        // Every 10 ticks, players get cue 72 carrying their current buildup.
                        if (e instanceof class_3222 sp) Net.cue(sp, 72, v[0], 0, 0, rt.p.method_5628());
                    }
                }
                // Enemies tracked but not in the sphere this tick lose 2 a tick. At 0 their label
                // is cleared once, and later ticks skip them.
                for (Map.Entry<class_1309, float[]> en : s.snail.entrySet()) {   // decay for those out of range
                    if (seen.contains(en.getKey())) continue;
                    float[] v = en.getValue();
                    if (v[0] <= 0) continue;
                    v[0] = Math.max(0, v[0] - 2.0f);
                    if (v[0] <= 0 && !en.getKey().method_31481()) {
                        Tags.clear(en.getKey(), K_SNAIL);
                        if (en.getKey() instanceof class_3222 sp) Net.cue(sp, 72, 0, 0, 0, rt.p.method_5628());
                    }
                }
            }
        }

        // apply/release slows + soaked indicators for everyone we've touched
        for (class_1309 e : new ArrayList<>(s.touched)) {
            // An entity is dropped when method_31481() is true, method_5805() is false, or it is
            // in another level. All three of its maps are cleaned along with the release.
            if (e.method_31481() || !e.method_5805() || e.method_37908() != level) {
                release(e); s.touched.remove(e); s.soaked.remove(e); s.snail.remove(e); continue;
            }
            // Runs every tick, so slows track the current soak and buildup instead of being set
            // once.
            applySlow(rt, s, e, now);
            boolean wet = soaked(s, e, now);
            if (now % 10 == 0) {
                if (wet) Tags.show(e, K_SOAK, "SOAKED", 0xFF7CC8FF, 15); else Tags.clear(e, K_SOAK);
            }
            // Entities no longer soaked and at zero buildup are released, which removes their slow
            // and tags.
            if (!wet && snailLevel(s, e) <= 0) { release(e); s.touched.remove(e); s.soaked.remove(e); s.snail.remove(e); }
        }

        // suit duration + particles
        if (s.suitUntil > 0) {
            if (now >= s.suitUntil) endSuit(rt);
            else {
                // The countdown label is refreshed every 10 ticks; a puff is drawn every 3 ticks.
                if (now % 10 == 0) Tags.show(rt.p, K_SUIT, "CLOUD SUIT " + BatchBUtil.wholeSecs(s.suitUntil - now) + "s", 0xFFF0F0F0, 15);
                if (now % 3 == 0) {
                    class_243 f = rt.p.method_19538();
                    level.method_14199(CLOUD, f.field_1352, f.field_1351 + 0.2, f.field_1350, 2, 0.5, 0.1, 0.5, 0);
                }
            }
        }
    }

    // ---- hooks ----------------------------------------------------------------------------------
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Grants +5 only for hits carrying flag 1 without flags 64 or 4096. The bolt's flags
        // (2048), the chain's (2176) and the cannon's (2050) lack bit 1 and earn nothing here.
        if (hit.has(1) && !hit.has(64) && !hit.has(4096)) rt.addResource(5);
    }

    @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Full buildup raises damage by 20%, for example 3.5 → 4.2. Hits flagged 4096, such as the
        // snail damage, are not raised.
        if (hit.target != null && !hit.has(4096) && snailLevel(s, hit.target) >= 100) hit.damage *= 1.2f;
        return false;
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        var now = rt.now();
        // The suit cuts flag-2 hits to 60% (3.5 → 2.1) and scales push to 30% with no lift for
        // every hit without flag 4096.
        if (s.suitUntil > now && !hit.has(4096)) {
            if (hit.has(2)) hit.damage *= 0.6f;
            hit.push *= 0.3; hit.lift = 0;           // cloud cushion: barely moved
        }
        // Absorbs only while the current action is Wind Shear and inside the guard window,
        // skipping hits flagged 32, 64 or 4096.
        if (rt.action instanceof WindShear && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the guard limits it to a single absorbed hit; setting flag makes the move's
            // tick skip whiff recovery and run a little longer.
            s.guardUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_1309 attacker = hit.attacker;
            rt.sound(class_3417.field_49049, 1.2f, 1.2f);
            // The gust fires only at an attacker closer than 6 blocks. It is scheduled one tick
            // later and skipped if method_5805() is then false.
            if (attacker != null && attacker != rt.p && attacker.method_5739(rt.p) < 6) {
                rt.schedule(1, () -> {              // back-to-sender gust
                    if (!attacker.method_5805()) return;
                    // The push direction runs from the user toward the attacker, so the attacker
                    // is driven away.
                    class_243 d = attacker.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, attacker, 1.0f).stun(8).push(2.5, 0.3).dir(d).flags(2176);
                    h.origin = rt.p.method_19538();
                    Combat.hit(BatchBUtil.safe(h));
                    class_243 m = rt.p.method_19538().method_35590(attacker.method_19538(), 0.5);
                    rt.level().method_14199(class_2398.field_47494, m.field_1352, m.field_1351 + 1, m.field_1350, 2, 0.3, 0.3, 0.3, 0);
                });
            }
        }
        return false;
    }

    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 means a cloud is up and bit 2 a storm record exists; the labels of Raincloud and
        // HeavyWeather read these bits.
        int f = 0;
        if (s.cloud != null) f |= 1;
        if (s.hwAt != null) f |= 2;
        return f;
    }

    @Override public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // Does nothing when no state exists for this runtime.
        if (s == null) return;
        s.cloud = null;                 // the cloud holds only while the body is out
        // An early end, so those near the centre get the cancel cue.
        endStorm(rt, true);
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        // The storm ends first, while the snail map still lists the tracked entities, so their
        // tags and cues are cleared.
        endStorm(rt, true);
        // Releases everyone touched, removing slows and the jump modifier before the lists are
        // emptied.
        for (class_1309 e : s.touched) release(e);
        s.touched.clear(); s.soaked.clear();
        s.cloud = null;
        if (s.bolt != null && s.bolt.marked != null && !s.bolt.marked.method_31481())
            Tags.clear(s.bolt.marked, K_BOLT);
        s.bolt = null;
        s.guardUntil = 0;
        if (s.suitUntil > 0) endSuit(rt);
        // Removes the effect even when suitUntil is already 0.
        rt.p.method_6016(class_1294.field_5906);     // never strand the slow-fall effect
    }

    // ---- ai -------------------------------------------------------------------------------------
    private static boolean targetSoaked(Ctx c) {
        // False when there is no target; otherwise the same expiry test as elsewhere, at the
        // context's tick.
        State s = (State) c.st(); return c.target != null && soaked(s, c.target, c.now);
    }

    /**
     * Every option is gated by the same State the kit uses. The cloud waits for no cloud, an
     * unsoaked target and 20 meter. Lightning waits for no pending bolt and a target that is
     * soaked, stunned, or at 70 buildup or more. The ultimate needs 60 meter and either the target
     * below 0.8 health or two enemies within 10.
     */
    @Override public Playbook playbook() {
        return new Playbook("Keep a little distance, drop a raincloud on them, then call lightning on the soaked; wind-shear the rushdown; Heavy Weather when they're close and slowed")
                .range(4.5).keepAway(2.0).mobility(0.65f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(2.5, 9.5).weight(3).lead(1))
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 16).feet().lead(1).weight(5)
                        .when(c -> ((State) c.st()).cloud == null && !targetSoaked(c) && c.meter() >= 20)
                        .note("raincloud on them"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 19).weight(6).feet()
                        .when(c -> ((State) c.st()).bolt == null && (targetSoaked(c) || c.targetStunned()
                                || snailLevel((State) c.st(), c.target) >= 70))
                        .note("lightning on the soaked"))
                .opt(Opt.tap(Slot.SPECIAL_2).counter().when(c -> (c.incomingProjectile() || c.enemyUlting()) && c.meter() >= 30))
                .opt(Opt.tap(Slot.SPECIAL_2).setup().weight(3).when(c -> c.meter() >= 25 && c.dist > 6 && c.sinceWeWereHit() < 40))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 9).noLos().weight(10)
                        .when(c -> c.meter() >= 60 && (c.targetHp() < 0.8f || c.enemiesWithin(10) >= 2))
                        .note("heavy weather"))
                .custom(c -> {  // during the storm: stay mid-range and hold its centre while the target is near it
                    // While the storm runs and a target exists, it asks for range 3 to 7. If the
                    // user is more than 1.5 from the centre while the target is within 13 of it,
                    // it walks back to the centre.
                    State s = (State) c.st();
                    if (stormOn(s, c.now) && c.target != null) {
                        c.wantRange(3, 7, 10);
                        if (c.distFrom(s.hwAt) > 1.5 && c.target.method_19538().method_1022(s.hwAt) < 13) {
                            c.goTo(s.hwAt, 10);
                            return false;
                        }
                    }
                    return false;
                });
    }
}
