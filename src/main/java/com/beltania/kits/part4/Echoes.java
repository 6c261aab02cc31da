/*
 * Runs a three-act stand kit in which every key changes meaning with the act stored in a per-user
 * State. Each move reads that act through act(rt), and longer moves copy it into ActionData when
 * they start. tick() drives the flying sticker, the heartbeat sticker, the scout, the floor word,
 * sizzle burns and the 3 FREEZE snare, and each of these is switched on by its own State field.
 * Resonance is added by dealt hits, words, Drop and Echo Back, and drained by ACT 3 and the snare;
 * hitting zero in ACT 3 forces setAct back to ACT 2, which also ends any freeze. hudFlags packs
 * the act and feature bits for client labels, which actOf(int) decodes, and a Playbook chooses
 * moves per act for NPCs.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Part 4 - Echoes. Three acts share the same keys; the signature key
 * cycles ACT 1 -> ACT 2 -> ACT 3 -> ACT 1.
 *
 * Resonance builds when the user's sounds take effect and fuels ACT 3,
 * which burns it while out and fades to ACT 2 at zero.
 *
 * HUD flags: bits 0-1 = act (1-3). Bit 2 = a sticker is live.
 * Bit 3 = a word is written. Bit 4 = Resonance >= 20 (ACT 3 can start).
 */
public class Echoes extends StandKit {

    // dust colours
    static final class_2390 GREEN = new class_2390(
            new Vector3f(0.55f, 0.85f, 0.30f), 1.0f);
    /**
     * CREAM and GREEN form the bloom setAct shows for ACT 1 and ACT 2 shifts; ACT3_GREY and
     * ACT3_EMERALD replace them when the new act is 3.
     */
    static final class_2390 CREAM = new class_2390(
            new Vector3f(0.95f, 0.92f, 0.82f), 1.0f);
    static final class_2390 ACT3_GREY = new class_2390(
            new Vector3f(0.78f, 0.80f, 0.78f), 1.0f);
    static final class_2390 ACT3_EMERALD = new class_2390(
            new Vector3f(0.12f, 0.60f, 0.38f), 1.0f);
    /**
     * Dust used for every weight effect: the snare drip, the Drop shots and ring, and the Rush
     * telegraph.
     */
    static final class_2390 HEAVY = new class_2390(
            new Vector3f(0.35f, 0.38f, 0.42f), 1.2f);

    /**
     * These keys pair the snare's slow and jump penalty: freezeTick applies them under these ids
     * each tick, and endFreeze lifts them by the same ids.
     */
    static final class_2960 FREEZE_SLOW = BatchAUtil.id("echoes_freeze");
    static final class_2960 FREEZE_JUMP = BatchAUtil.id("echoes_freeze_jump");

    // word kinds
    static final int BOING = 1, SIZZLE = 2;

    // --- tuning ---------------------------------------------------------
    static final double FREEZE_REACH = 5.0;   // 3 FREEZE breaks past this distance
    /**
     * EchoesHeavy uses this both as its windup length and as the tick its strike resolves, so the
     * two always agree.
     */
    static final int HEAVY_WINDUP = 5;        // heavy windup, all acts
    /**
     * Paid on each heartbeat, which comes every 20 ticks of remaining sticker time, and only while
     * the act is 1.
     */
    static final float ACT1_HEARTBEAT = 2.0f; // resonance / sec / sticker
    /**
     * Replaces the usual 5 per dealt hit in ACT 1; the +4 sticker bonus stacks on top, so a
     * stickered hit in ACT 1 yields 12.
     */
    static final float ACT1_HIT_RES = 8.0f;   // per-hit resonance, act 1
    /**
     * Applied in onIncoming before any Echo Back halving, so a 10-damage blow from the frozen
     * target lands as 7, or as 3.5 if it is also echoed.
     */
    static final float FROZEN_ARMS = 0.7f;    // their outgoing damage x
    /**
     * Speed change passed to BatchAUtil.slow on every tick the snare holds.
     */
    static final double FREEZE_SLOW_ALL = -0.45;

    // hud tag keys
    static final String K_ACT = "echoes_act", K_STICK = "echoes_sticker",
            K_FREEZE = "echoes_freeze", K_WORD = "echoes_word",
            K_SIZZLE = "echoes_sizzle", K_ULT = "echoes_ult";

    static final int ACT3_MIN = 20;
    static final int ACT3_READY = 16;

    /**
     * A written floor word. It reacts only once now has reached both armedAt and readyAt, and it
     * is removed when until passes or uses reaches zero. The marker is the placed block that
     * carries the label and is removed together with the word.
     */
    static final class Word {
        final int kind;          // BOING / SIZZLE
        final class_243 pos;     // where it's written
        final int armedAt;       // nothing happens before this
        final int until;         // the writing expires
        int uses;                // how many things it can catch
        int readyAt;             // cooldown after it goes off
        class_8113 marker;
        Word(int kind, class_243 pos, int armedAt, int until, int uses) {
            this.kind = kind; this.pos = pos; this.armedAt = armedAt;
            this.until = until; this.uses = uses;
        }
    }

    /**
     * The sticker in the air: each tick pos advances 1.2 along dir, and ttl counts the checks left
     * before it fizzles.
     */
    static final class Flight { class_243 pos; final class_243 dir; int ttl;
        Flight(class_243 pos, class_243 dir, int ttl) { this.pos = pos; this.dir = dir; this.ttl = ttl; } }

    /**
     * Per-user kit state made by newState and read through rt.st(). Each nullable entity or expiry
     * tick switches on one tick feature; tick() retires each at expiry, and onRemove clears them
     * all along with their tags.
     */
    static final class State {
        int act = 1;
        class_1309 stuck;               // the heartbeat sticker
        /**
         * Absolute expiry tick. stuck() compares against it, so the sticker counts as gone the
         * moment it lapses, even before tick() clears the field.
         */
        int stuckUntil;
        Flight flight;                  // sticker shape in the air
        int scoutUntil;                 // ACT 1 scout
        Word word;                      // the written word (one at a time)
        /**
         * Maps each burning target to the tick its burn ends.
         */
        final Map<class_1309, Integer> sizzling = new HashMap<>();
        class_1309 frozen;              // ACT 3 snare target
        /**
         * Snare expiry tick; onIncoming also checks it before applying the damage cut.
         */
        int frozenUntil;
        float freezeHurt;               // damage you've taken under the current freeze
        int echoUntil;                  // Echo Back live until this tick
        /**
         * Enemy wearing the Rush warning tag, kept so FreezeRush.end and onRemove can clear that
         * tag whichever way the move ends.
         */
        class_1309 ultTarget;
    }

    /**
     * Sets presentation data and binds one Move per slot; each move reads the act at use time, so
     * the same eight objects serve all three acts.
     */
    public Echoes() {
        super("echoes", "Echoes");
        rig = RigFamily.HUMANOID;
        palette = new int[]{9425231, 13028295, 2071138, 15119164};
        formModel = "echoes_act2";
        formPalette = new int[]{11064414, 7313972, 13674042, 16769899};
        resourceName = "Resonance";
        resourceColor = -5836693;
        resourceHow = "Resonance builds when your sounds take effect: +5 per hit (+8 in ACT 1), +4 more on a stickered target, +2/s from a stickered target's heartbeat while ACT 1 is out, +15 when a written word goes off, +6 from Echo Back, +5 for each shot or flier Drop brings down. ACT 3 burns 3.5/s while it is out (2/s more while 3 FREEZE holds someone; it needs 20 to appear) and fades to ACT 2 at zero; 3 FREEZE Rush costs 60.";
        role = "Act shifter: setup into bruiser";
        canonStats = "EEBBCA";
        user = "Koichi Hirose";
        part = 4;
        plan = "Plant sounds from range in ACT 1 and 2 - a heartbeat that gives them away, words that bounce and burn - then grow into ACT 3 and pin them with 3 FREEZE before your Resonance runs out.";

        set(Slot.JAB, new EchoesJab());
        set(Slot.HEAVY, new EchoesHeavy());
        set(Slot.SIGNATURE, new ActChange());
        set(Slot.SPECIAL_1, new EchoesR());
        set(Slot.SPECIAL_2, new EchoesG());
        set(Slot.DEFENSIVE, new EchoBack());
        set(Slot.MOBILITY, new EchoesMove());
        set(Slot.ULTIMATE, new FreezeRush());
    }

    /**
     * Every runtime gets a fresh State that starts in ACT 1 with nothing live.
     */
    @Override
    public Object newState() {
        return new State();
    }

    // --- shared helpers -------------------------------------------------
    @Override
    public float startResource() {
        // Users start at 50 Resonance, which clears ACT 3's 20 but falls short of the Rush's 60.
        return 50;
    }

    /**
     * Server-side act lookup; moves that span several ticks copy the result at start, so a
     * mid-move act change cannot switch their branch.
     */
    static int act(StandRuntime rt) {
        return ((State) rt.st()).act;
    }

    /** Client HUD twin: the act sits in the low two bits. */
    static int actOf(int hudFlags) {
        // Masks the two act bits and reads zero as ACT 1; for example, flags 19 (16|2|1) give 3.
        int a = hudFlags & 3;
        return a == 0 ? 1 : a;
    }

    /** Switch acts; leaving ACT 3 un-snares your quarry. */
    static void setAct(StandRuntime rt, int next) {
        State s = (State) rt.st();
        // Choosing the current act does nothing, so no bloom or sound plays and any freeze is
        // kept.
        if (s.act == next) return;
        // Freezes hold only in ACT 3 (freezeTick checks the act too), so leaving that act ends the
        // snare at once and lifts its penalties.
        if (s.act == 3) endFreeze(s);
        s.act = next;
        // Announces the new act right away instead of waiting for tick()'s 10-tick refresh.
        Tags.show(rt.p, K_ACT, "ECHOES ACT " + next, -8585348, 15);
        // a bloom beside you marks the shift (grey/emerald for ACT 3)
        class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
        // The bloom point sits 1.1 to the side of the flat look direction and 0.9 up, matching the
        // comment's "beside you".
        class_243 at = rt.p.method_19538().method_1019(side.method_1021(1.1)).method_1031(0, 0.9, 0);
        rt.level().method_14199(next == 3 ? ACT3_GREY : CREAM,
                at.field_1352, at.field_1351, at.field_1350, 20, 0.3, 0.4, 0.3, 0.05);
        rt.level().method_14199(next == 3 ? ACT3_EMERALD : GREEN,
                at.field_1352, at.field_1351, at.field_1350, 10, 0.3, 0.4, 0.3, 0.02);
        // A lower pitch marks a shift into ACT 3.
        rt.sound(class_3417.field_15109, 1.2f,
                next == 3 ? 0.7f : 1.1f);
    }

    // --- sticker --------------------------------------------------------
    static void stick(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        // Only one sticker exists: moving it to a new target clears the old target's tag first,
        // while re-sticking the same target only renews it.
        if (s.stuck != null && s.stuck != e) Tags.clear(s.stuck, K_STICK);
        s.stuck = e;
        // Expiry is set to now + ticks rather than extended, so a refresh restarts the full
        // duration.
        s.stuckUntil = rt.now() + ticks;
        Tags.show(e, K_STICK, "STICKER: BA-DUM! " + BatchAUtil.secs(ticks),
                -8585348, 15);
        rt.soundAt(e.method_19538(), class_3417.field_15047.comp_349(), 1.5f, 0.6f);
        BatchAUtil.tell(e, "Echoes stuck a sound on you - it gives you away and shakes your guard");
    }

    /**
     * True only for the current sticker target before expiry; a null e returns false, so callers
     * can pass a target that may be absent.
     */
    static boolean stuck(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        return e != null && s.stuck == e && rt.now() < s.stuckUntil;
    }

    // --- word -----------------------------------------------------------
    static boolean writeWord(StandRuntime rt, int kind) {
        State s = (State) rt.st();
        // The word's spot is aimed with a 12-block reach, which is the same distance the NPC
        // playbook checks before it taps a word key.
        class_243 at = BatchAUtil.aimFloor(rt, 12, 5.0);
        // Writing is refused when any valid non-teammate living entity is within 2 blocks of the
        // spot (a zero-size box grown by 2), so a word cannot be written straight under a foe.
        if (!rt.level().method_8390(class_1309.class,
                new class_238(at, at).method_1014(2.0),
                e -> Hitbox.valid(rt.p, e) && !BatchAUtil.teammate(rt, e)).isEmpty()) {
            rt.deny("Too close to them - write it ahead of them");
            return false;
        }
        // Only one word exists at a time: the old word and its marker go first, which is how
        // SIZZLE replaces BOING.
        removeWord(s);
        // The word arms 12 ticks after writing and expires after 300; BOING gets two uses and
        // SIZZLE one.
        Word w = new Word(kind, at, rt.now() + 12, rt.now() + 300,
                kind == BOING ? 2 : 1);
        // The marker block differs by kind, so BOING and SIZZLE can be told apart on the floor.
        w.marker = SceneDressing.block(rt.level(),
                kind == BOING ? class_2246.field_10421.method_9564()
                        : class_2246.field_10210.method_9564(),
                new class_243(at.field_1352 - 0.6, at.field_1351 + 0.01, at.field_1350 - 0.6), 1.2f, 0.05f, 1.2f, 0f);
        s.word = w;
        // Labelled at once, so "(drying)" shows before wordTick's first 10-tick refresh.
        labelWord(rt, w);
        rt.anim(7);
        rt.soundAt(at, kind == BOING ? class_3417.field_14788
                : class_3417.field_15013, 1.0f, 1.2f);
        rt.level().method_14199(GREEN, at.field_1352, at.field_1351 + 0.1, at.field_1350,
                12, 0.4, 0.05, 0.4, 0);
        // Callers set their cooldown only on true; on false they return first, so a refused word
        // costs nothing.
        return true;
    }

    static String wordText(Word w) {
        return w.kind == BOING ? "BOING" : "SIZZLE";
    }

    static void labelWord(StandRuntime rt, Word w) {
        if (w.marker == null) return;
        // Before armedAt the label carries "(drying)"; wordTick relabels every 10 ticks, so the
        // suffix drops within 10 ticks of arming.
        boolean armed = rt.now() >= w.armedAt;
        Tags.show(w.marker, K_WORD, armed ? wordText(w) : wordText(w) + " (drying)",
                w.kind == BOING ? -8585348 : -14006, 15);
    }

    /**
     * With no word it does nothing, and nulling the marker and the word means a repeat call has
     * nothing left to remove. SceneDressing.remove takes a list, hence the one-element list.
     */
    static void removeWord(State s) {
        Word w = s.word;
        if (w == null) return;
        if (w.marker != null) {
            Tags.clear(w.marker, K_WORD);
            List<class_8113> one = new ArrayList<>();
            one.add(w.marker);
            SceneDressing.remove(one);
            w.marker = null;
        }
        s.word = null;
    }

    /**
     * Runs every tick while a word exists. Order matters: the expiry and used-up checks come
     * first, then the label, then the arm and pause gate. The user stepping on BOING is tested
     * before enemies and returns early, so no enemy is caught on that tick.
     */
    private void wordTick(StandRuntime rt, State s, int now) {
        Word w = s.word;
        // After the last use, uses is 0 and the word stays until this check runs on the next call.
        if (now >= w.until || w.uses <= 0) {
            removeWord(s);
            return;
        }
        if (now % 10 == 0) labelWord(rt, w);
        // armedAt covers the drying time after writing; readyAt covers the pause after each
        // trigger, which is 10 ticks after a self-bounce and 20 after catching an enemy.
        if (now < w.armedAt || now < w.readyAt) return;
        class_3218 level = rt.level();
        if (now % 8 == 0) {
            level.method_14199(w.kind == BOING ? GREEN : class_2398.field_27783,
                    w.pos.field_1352, w.pos.field_1351 + 0.1, w.pos.field_1350, 2, 0.4, 0.02, 0.4, 0);
        }
        // The catch box is 1.8 blocks square around the spot and runs from 0.2 below to 1.0 above,
        // so anyone standing on or just over the word falls inside it.
        class_238 box = new class_238(w.pos.field_1352 - 0.9, w.pos.field_1351 - 0.2, w.pos.field_1350 - 0.9,
                w.pos.field_1352 + 0.9, w.pos.field_1351 + 1.0, w.pos.field_1350 + 0.9);
        // BOING also bounces you when you step on it
        if (w.kind == BOING && rt.p.method_5829().method_994(box)) {
            class_243 f = rt.flatLook();
            // Mostly an upward launch, with 0.3 of carry along the flat look.
            rt.velocity(new class_243(f.field_1352 * 0.3, 1.05, f.field_1350 * 0.3));
            Status self = Status.of(rt.p);
            // Max keeps any longer fall immunity already granted instead of shortening it.
            self.noFallUntil = Math.max(self.noFallUntil, now + 80);
            rt.soundAt(w.pos, class_3417.field_14919, 1.5f, 0.8f);
            w.uses--;
            w.readyAt = now + 10;
            return;
        }
        // Only the first match is taken, so each trigger catches one target even when several
        // stand in the box.
        class_1309 e = level.method_8390(class_1309.class, box,
                x -> Hitbox.valid(rt.p, x) && !BatchAUtil.teammate(rt, x)).stream().findFirst().orElse(null);
        if (e != null) {
            if (w.kind == BOING) {
                Hit h = Hit.of(rt.p, e, 1.0f).stun(10).push(0, 1.0).flags(128)
                        .slot(Slot.SPECIAL_1);
                h.origin = w.pos;
                // The +15 Resonance, fall immunity and tag come only from a landed hit; the sound
                // plays either way.
                if (Combat.hit(h)) {
                    Status.of(e).noFallUntil = now + 80;
                    rt.addResource(15);
                    Tags.show(e, K_WORD, "BOING!", -8585348, 20);
                }
                rt.soundAt(w.pos, class_3417.field_14919, 1.6f, 0.6f);
            } else {
                Hit h = Hit.of(rt.p, e, 1.5f).stun(6).push(0.3).flags(4)
                        .slot(Slot.SPECIAL_2);
                h.origin = w.pos;
                if (Combat.hit(h)) {
                    // A landed SIZZLE starts a 60-tick burn; catching a burning target again
                    // overwrites its entry and restarts the burn.
                    s.sizzling.put(e, now + 60);
                    rt.addResource(15);
                }
                rt.soundAt(w.pos, class_3417.field_15013, 1.4f, 0.8f);
                level.method_14199(class_2398.field_11240,
                        e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 12, 0.3, 0.3, 0.3, 0.02);
            }
            // The use and the 20-tick pause are spent whether or not the hit landed.
            w.uses--;
            w.readyAt = now + 20;
        }
    }

    // --- 3 FREEZE (ACT 3 snare) ------------------------------------------
    static void freeze(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        // One snare at a time: a different target releases the old one and lifts its penalties,
        // while re-freezing the same target only resets the timer and the damage total.
        if (s.frozen != null && s.frozen != e) endFreeze(s);
        s.frozen = e;
        s.frozenUntil = rt.now() + ticks;
        // Damage taken restarts from zero for each freeze; 3 of it breaks the snare in freezeTick.
        s.freezeHurt = 0;
        Tags.show(e, K_FREEZE, "3 FREEZE: HEAVY " + BatchAUtil.secs(ticks), -986896, 15);
        rt.soundAt(e.method_19538(), class_3417.field_14833, 1.0f, 0.5f);
        BatchAUtil.tell(e, "3 FREEZE! You're heavy - get 5 blocks away or hit "
                + rt.p.method_5477().getString());
    }

    /**
     * Lifts the slow, the jump penalty and the tag by their fixed keys. With no frozen target it
     * only nulls the field, so onRemove calls it unconditionally.
     */
    static void endFreeze(State s) {
        class_1309 e = s.frozen;
        if (e != null) {
            BatchAUtil.unslow(e, FREEZE_SLOW);
            BatchAUtil.unJump(e, FREEZE_JUMP);
            Tags.clear(e, K_FREEZE);
        }
        s.frozen = null;
    }

    /** Pull the frozen target down; snap off at range/act/break. */
    private void freezeTick(StandRuntime rt, State s, int now) {
        class_1309 e = s.frozen;
        // Distance is taken first so the break-off sound below can tell a range break from other
        // endings.
        double dist = e.method_5739(rt.p);
        // Every condition must hold for the snare to continue: target alive, same world as the
        // user, time left, within FREEZE_REACH, still in ACT 3, under 3 damage taken by the user,
        // and the stand out. Failing any one ends the snare this tick.
        boolean ok = e.method_5805() && e.method_37908() == rt.p.method_37908()
                && now < s.frozenUntil && dist <= FREEZE_REACH
                && s.act == 3 && (s.freezeHurt < 3) && rt.standActive();
        if (!ok) {
            // The snap sound plays only when range broke the snare and the target is still alive.
            if (dist > FREEZE_REACH && e.method_5805()) rt.soundAt(e.method_19538(),
                    class_3417.field_24065, 0.8f, 1.4f);
            endFreeze(s);
            return;
        }
        // Reapplied every tick under the fixed keys, so one endFreeze call removes them no matter
        // when the snare ends.
        BatchAUtil.slow(e, FREEZE_SLOW, FREEZE_SLOW_ALL);
        BatchAUtil.heavyJump(e, FREEZE_JUMP, -0.8);
        // airborne targets are dragged down
        if (e.method_24828() == false) {
            // Adds 0.08 of downward speed on each tick the target is off the ground.
            e.method_18799(e.method_18798().method_1031(0, -0.08, 0));
            e.field_6037 = true;
        }
        rt.addResource(-0.10f); // 3 FREEZE burns while the snare holds (~2/s)
        if (now % 3 == 0) rt.level().method_14199(HEAVY, e.method_23317(),
                e.method_23318() + 0.3, e.method_23321(), 3, 0.3, 0.2, 0.3, 0);
        // Relabels whenever the remaining ticks are a multiple of 10; the first label comes from
        // freeze().
        if ((s.frozenUntil - now) % 10 == 0) {
            Tags.show(e, K_FREEZE, "3 FREEZE: HEAVY " + BatchAUtil.secs(s.frozenUntil - now),
                    -986896, 15);
        }
    }

    // --- hud ------------------------------------------------------------
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bits 0-1 hold the act; stuck() respects expiry, so bit 2 drops on the tick the sticker
        // lapses. For example, ACT 2 with a word and 25 Resonance gives 2|8|16 = 26.
        int f = s.act & 3;
        if (stuck(rt, s.stuck)) f |= 4;
        if (s.word != null) f |= 8;
        // Same 20 threshold as ActChange.start, so the "To ACT 3" label matches what a press will
        // actually do.
        if (rt.resource >= 20) f |= 16;
        return f;
    }

    @Override
    public int variant(StandRuntime rt) {
        // ACT 3 gives 2, ACT 2 gives 16 and ACT 1 gives 1; any other value also falls through to
        // 1.
        int a = act(rt);
        return a == 3 ? 2 : a == 2 ? 16 : 1;
    }

    // --- passive --------------------------------------------------------
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 64 or 4096 build nothing; Echo Back excludes those two flags as well.
        if (hit.has(64) || hit.has(4096)) return;
        // Base gain per dealt hit: ACT1_HIT_RES in ACT 1 and 5 in the other acts.
        rt.addResource(((State) rt.st()).act == 1 ? ACT1_HIT_RES : 5f);
        // a stickered target gives more, and their blocks cost stamina
        if (stuck(rt, hit.target)) {
            rt.addResource(4f);
            // A blocked hit on the stickered target drains four times its damage from that
            // target's stamina, so 2.0 blocked costs 8; targets with no stand runtime are skipped.
            if (hit.blocked) {
                StandRuntime trt = StandManager.get(hit.target);
                if (trt != null) trt.drainStamina(hit.damage * 4f);
            }
        }
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // Damage is only counted while a snare exists, and freeze() resets the total for each new
        // target.
        if (s.frozen != null) s.freezeHurt += amount;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Per-tick driver with a fixed order: act label, ACT 3 burn, flying sticker, heartbeat,
        // scout, word, sizzle, snare. Because the burn runs first, a fade to ACT 2 ends the snare
        // in setAct, so freezeTick never runs for it.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Refreshes the user's act tag every 10 ticks.
        if (now % 10 == 0)
            Tags.show(rt.p, K_ACT, "ECHOES ACT " + s.act, -8585348, 15);

        // ACT 3 burns Resonance (3.5/s) and fades to ACT 2 at zero
        if (s.act == 3 && !(rt.action instanceof FreezeRush)) {
            rt.addResource(-0.175f);
            // At zero the act falls to ACT 2, not ACT 1.
            if (rt.resource <= 0) {
                setAct(rt, 2);
                rt.deny("ACT 3 fades...");
            }
        }

        // --- the sticker shape in flight ---
        if (s.flight != null) {
            Flight f = s.flight;
            // The next position is worked out first but kept only if nothing was struck, so hits
            // are tested on the segment starting from the current position.
            class_243 next = f.pos.method_1019(f.dir.method_1021(1.2));
            level.method_14199(GREEN, f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 3, 0.1, 0.1, 0.1, 0);
            if (now % 3 == 0) level.method_14199(class_2398.field_11224,
                    f.pos.field_1352, f.pos.field_1351 + 0.3, f.pos.field_1350, 1, 0, 0, 0, 0);
            // An entity on the 1.2-block segment takes priority over a wall on the same segment. A
            // teammate does not stop the flight; the code then falls through to the wall and ttl
            // checks.
            class_1309 e = Hitbox.first(level, rt.p, f.pos, f.dir, 1.2, 0.5);
            boolean wall = Hitbox.blockHit(level, f.pos, f.dir, 1.2, rt.p) != null;
            if (e != null && !BatchAUtil.teammate(rt, e)) {
                Hit h = Hit.of(rt.p, e, 0.5f).stun(4).flags(2);
                h.origin = f.pos;
                // Only a landed, unblocked hit attaches the 120-tick sticker; either way the
                // flight ends.
                if (Combat.hit(h) && !h.blocked) stick(rt, e, 120);
                s.flight = null;
            } else if (wall || --f.ttl <= 0) {
                level.method_14199(GREEN, f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 8, 0.2, 0.2, 0.2, 0.02);
                s.flight = null;
            } else {
                f.pos = next;
            }
        }

        // --- heartbeat sticker: ticks, drip, fade ---
        if (s.stuck != null) {
            class_1309 e = s.stuck;
            // The sticker keeps working only while the wearer lives and time remains; otherwise
            // the else branch below removes it.
            if (e.method_5805() && now < s.stuckUntil) {
                // Every 10 ticks of remaining time the sticker relabels and reveals the wearer to
                // the user.
                if ((s.stuckUntil - now) % 10 == 0) {
                    Tags.show(e, K_STICK, "STICKER: BA-DUM! "
                            + BatchAUtil.secs(s.stuckUntil - now), -8585348, 15);
                    Net.reveal(rt.p, List.of(e), 14);
                }
                // Heartbeats come every 20 ticks of remaining time, about one a second. Resonance
                // is paid only in ACT 1, but the sound and effect play in every act.
                if ((s.stuckUntil - now) % 20 == 0) {
                    if (s.act == 1) rt.addResource(ACT1_HEARTBEAT);
                    rt.soundAt(e.method_19538(), class_3417.field_15047.comp_349(), 1.6f, 0.6f);
                    level.method_14199(class_2398.field_11224, e.method_23317(),
                            e.method_23318() + e.method_17682() + 0.4, e.method_23321(), 2, 0.2, 0.1, 0.2, 0);
                }
            } else {
                Tags.clear(e, K_STICK); // the sticker runs out
                s.stuck = null;
            }
        }

        // --- ACT 1 scout ---
        if (now < s.scoutUntil && now % 10 == 0) {
            List<class_1297> show = new ArrayList<>();
            class_1309 nearest = null;
            double best = Double.MAX_VALUE;
            // Every non-teammate within 32 is revealed, but only players compete to be the
            // nearest.
            for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 32)) {
                if (BatchAUtil.teammate(rt, e)) continue;
                show.add(e);
                double d = e.method_5858(rt.p);
                if (e instanceof class_1657 && d < best) { best = d; nearest = e; }
            }
            Net.reveal(rt.p, show, 14);
            if (nearest != null && now % 20 == 0) BatchAUtil.intel(rt, nearest, 25);
        }

        // wordTick reads fields of the word directly, hence the null guard.
        if (s.word != null) wordTick(rt, s, now);

        // sizzling targets take a little fire damage every half second
        if (!s.sizzling.isEmpty()) {
            // Iterates a copy of the entries, so removing from the live map inside the loop is
            // allowed.
            for (Map.Entry<class_1309, Integer> e
                    : new ArrayList<>(s.sizzling.entrySet())) {
                if (!s.sizzling.containsKey(e.getKey())) continue;
                class_1309 v = e.getKey();
                // Ticks of burn left; at 0 or below, on death, or in water, the entry and its tag
                // are removed.
                int left = e.getValue() - now;
                if (!v.method_5805() || left <= 0 || v.method_5721()) { // sizzle dies in water
                    Tags.clear(v, K_SIZZLE);
                    s.sizzling.remove(e.getKey());
                    continue;
                }
                // Burns land whenever left is a multiple of 10. Because wordTick runs earlier in
                // this tick, a new 60-tick burn hits at 60, 50, 40, 30, 20 and 10 left, for six
                // hits of 0.5, 3.0 in all.
                if (left % 10 == 0) {
                    Tags.show(v, K_SIZZLE, "SIZZLING " + BatchAUtil.secs(left), -14006, 15);
                    Hit h = Hit.of(rt.p, v, 0.5f).flags(4244).slot(Slot.SPECIAL_2);
                    h.origin = v.method_19538();
                    Combat.hit(h);
                }
                if (now % 3 == 0) level.method_14199(class_2398.field_27783,
                        v.method_23317(), v.method_23318() + 0.6, v.method_23321(), 2, 0.25, 0.4, 0.25, 0.01);
            }
        }

        // The snare is handled last, after this tick's burn and any act change it caused.
        if (s.frozen != null) freezeTick(rt, s, now);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Adjusts each incoming hit. The frozen-attacker cut comes first and the Echo Back catch
        // second, so the two multiply: 10 damage from the frozen target during Echo Back becomes
        // 3.5.
        State s = (State) rt.st();
        // the frozen target's blows on you are 30% weaker
        if (s.frozen != null && hit.attacker == s.frozen
                && rt.now() < s.frozenUntil && !hit.has(64))
            hit.damage *= FROZEN_ARMS;
        // Echo Back: halve the hit and answer it by act
        if (rt.action instanceof EchoBack && rt.now() < s.echoUntil
                && !hit.has(32) && !hit.has(64)
                && !hit.has(4096)) {
            // Zeroing the window means only the first qualifying hit is echoed. The flag tells
            // EchoBack.tick to extend the move and skip its whiff recovery.
            s.echoUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.addResource(6);
            class_1309 attacker = hit.attacker;
            rt.sound(class_3417.field_14793.comp_349(), 1.2f, 1.4f);
            // Hits with no attacker, self-hits and dead attackers get no answer, but the halving
            // and the +6 still apply.
            if (attacker != null && attacker != rt.p && attacker.method_5805()) {
                double dist = attacker.method_5739(rt.p);
                switch (s.act) {
                    // ACT 1 answers attackers within 10 blocks with a 100-tick sticker.
                    case 1 -> { if (dist < 10) stick(rt, attacker, 100); }
                    // ACT 2 answers attackers within 5 blocks on the next tick and re-checks that
                    // they are alive; fall immunity is given only if the bounce lands, while the
                    // sound and tag show either way.
                    case 2 -> { if (dist < 5) rt.schedule(1, () -> { // next tick
                        if (!attacker.method_5805()) return;
                        class_243 d = attacker.method_19538().method_1020(rt.p.method_19538());
                        Hit h = Hit.of(rt.p, attacker, 0.5f).stun(8)
                                .push(BatchAUtil.safePush(attacker, d, 2.0), 0.9).dir(d).flags(128);
                        if (Combat.hit(h)) Status.of(attacker).noFallUntil = rt.now() + 80;
                        rt.soundAt(attacker.method_19538(), class_3417.field_14919, 1.5f, 0.6f);
                        Tags.show(attacker, K_WORD, "BOING!", -8585348, 20);
                    }); }
                    // ACT 3 answers attackers within 5 blocks with a 40-tick freeze, replacing any
                    // current snare.
                    default -> { if (dist < 5) freeze(rt, attacker, 40); }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Undoes every live effect when the stand is removed: freeze penalties, the sticker and
        // its flight, the word marker, sizzle tags, the Rush tag and the timed windows.
        State s = (State) rt.st();
        endFreeze(s);
        if (s.stuck != null) Tags.clear(s.stuck, K_STICK);
        s.stuck = null; s.flight = null;
        removeWord(s);
        for (class_1309 e : s.sizzling.keySet()) Tags.clear(e, K_SIZZLE);
        s.sizzling.clear();
        if (s.ultTarget != null) Tags.clear(s.ultTarget, K_ULT);
        s.ultTarget = null; s.scoutUntil = 0; s.echoUntil = 0;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_ACT);
    }

    // --- MOVE BAG --------------------------------------------------------

    /**
     * Jab chain: tail flicks in ACT 1, tail lashes in ACT 2, a 3-punch
     * chain in ACT 3.
     */
    static final class EchoesJab extends Move {
        EchoesJab() {
            super("Tail Flick", 0);
            info = "ACT 1: 2 tail flicks, 4.5 reach, 1.4 / 1.8. ACT 2: 2 tail lashes, 4 reach, 1.6 / 2.0. ACT 3: 3 punches, 2.8 reach, 1.8 / 1.8 / 2.4";
        }

        /**
         * One strike table per act; table length sets the chain length, which is 2, 2 and 3.
         */
        static final Strike[] A1 = {
                Strike.of(1.4f).reach(4.5).radius(0.5).stun(5).push(0.3).sound(class_3417.field_14863, 1.6f),
                Strike.of(1.8f).reach(4.5).radius(0.5).stun(8).push(0.8).sound(class_3417.field_14863, 1.3f)};
        static final Strike[] A2 = {
                Strike.of(1.6f).reach(4.0).radius(0.55).stun(6).push(0.4).sound(class_3417.field_14863, 1.1f),
                Strike.of(2.0f).reach(4.0).radius(0.55).stun(9).push(1.0).sound(class_3417.field_14863, 0.9f)};
        static final Strike[] A3 = {
                Strike.of(1.8f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14840, 1.3f),
                Strike.of(1.8f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(2.4f).reach(2.8).stun(10).push(1.0).sound(class_3417.field_14999, 1.0f)};

        /**
         * Any act other than 2 or 3 uses the ACT 1 table.
         */
        static Strike[] hits(int act) {
            return act == 3 ? A3 : act == 2 ? A2 : A1;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Chain position is kept per slot in rt.chain. It resets when more than 14 ticks have
            // passed since the last strike, or when the index has run past this act's table, as
            // happens after changing from ACT 3 at index 2 into a two-strike act.
            int act = act(rt);
            Strike[] hits = hits(act);
            int s = rt.actionSlot.ordinal();
            if (rt.now() - rt.chainAt[s] > 14 || rt.chain[s] >= hits.length) rt.chain[s] = 0;
            // The modulo is a second guard that keeps i inside the table.
            int i = rt.chain[s] % hits.length;

            ActionData d = ActionData.reset(rt);
            // Index and act are captured here, so tick uses the same table even if the act changes
            // during the swing.
            d.count = i;
            d.count2 = act;
            boolean last = i == hits.length - 1;
            // The final strike uses the finisher animation (4 in ACT 3, 14 in the others); earlier
            // strikes alternate 1 and 2.
            rt.anim(last ? (act == 3 ? 4 : 14) : (i % 2 == 0 ? 1 : 2));
            rt.windup(3);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            Strike[] hits = hits(d.count2);
            int i = d.count;
            int s = rt.actionSlot.ordinal();
            boolean last = i == hits.length - 1;
            // The strike lands on tick 3, matching windup(3) in start.
            if (t == 3) {
                hits[i].hit(rt);
                // Advancing the chain here lets a press within 14 ticks continue it.
                rt.chain[s] = i + 1;
                rt.chainAt[s] = rt.now();
                if (last) {
                    rt.chain[s] = 0;
                    // Only a finished chain sets a cooldown: 22 ticks for the two-strike acts, 26
                    // for ACT 3.
                    rt.setCooldown(rt.actionSlot, 8 + (hits.length >= 3 ? 18 : 14));
                }
            }
            // The move runs 8 ticks past the strike on a finisher, otherwise 4 in ACT 3 and 5 in
            // the others; an ACT 1 opener therefore ends at t = 8.
            return t < 3 + (last ? 8 : (d.count2 == 3 ? 4 : 5));
        }

        @Override
        public String label(int hudFlags) {
            return switch (actOf(hudFlags)) {
                case 2 -> "Tail Lash";
                case 3 -> "S-H-I-T Jabs";
                default -> "Tail Flick";
            };
        }
    }

    /**
     * Heavy. ACT 1 refreshes a sticker, ACT 2 knocks back (DOGOON!),
     * ACT 3 puts the target under 3 FREEZE.
     */
    static final class EchoesHeavy extends Move {
        EchoesHeavy() {
            super("Heartbeat Slap", 0);
            stamina = 8;
            info = "ACT 1: 5-tick windup, 4.5 reach, 2.5 dmg (4 on a stickered target, refreshing it). ACT 2 DOGOON!: 5-tick windup, 4 reach, 3.5 dmg + 4-block knockback (into your words; never off a ledge). ACT 3: 5-tick windup, 3 reach, 4 dmg + 3 FREEZE 2 s. Whiff = 12-14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The cooldown (70, 80 or 90 by act) is set at start, so a whiff still pays it.
            int act = act(rt);
            ActionData d = ActionData.reset(rt);
            // The act is captured for tick, as in the jab.
            d.count2 = act;
            rt.setCooldown(Slot.HEAVY, act == 1 ? 70 : act == 2 ? 80 : 90);
            rt.anim(3);
            rt.windup(HEAVY_WINDUP);
            if (act == 2) rt.sound(class_3417.field_15013, 0.6f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int act = d.count2;
            int at = HEAVY_WINDUP;
            // All resolution happens on the single tick at the end of the windup.
            if (t == at) {
                rt.anim(act == 3 ? 4 : 14);
                double reach = act == 1 ? 4.5 : act == 2 ? 4.0 : 3.0;
                // Takes the first entity along the look within the act's reach of 4.5, 4.0 or 3.0.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(),
                        rt.look(), reach, 0.6);
                if (e == null) {
                    // whiff
                    rt.soundAt(rt.origin().method_1019(rt.look().method_1021(reach)),
                            class_3417.field_14706, 0.7f, 1.3f);
                    // A whiff adds recovery: 12 ticks in ACT 1, 14 in the other acts.
                    rt.recover(act == 1 ? 12 : 14);
                    return t < at + 8;
                }
                // Direction from the user to the target, used by ACT 2 for both push and hit
                // direction.
                class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                switch (act) {
                    case 1 -> {
                        // Stickered targets take 4.0 instead of 2.5, and a landed hit on them
                        // restarts the sticker at a full 120 ticks.
                        boolean st = stuck(rt, e);
                        Hit h = Hit.of(rt.p, e, st ? 4.0f : 2.5f).stun(10).push(0.6)
                                .flags(1);
                        if (Combat.hit(h) && st) {
                            stick(rt, e, 120); // refresh the sticker
                            rt.soundAt(e.method_19538(), class_3417.field_15047.comp_349(), 2.0f, 0.5f);
                        }
                    }
                    case 2 -> {
                        // Push strength is whatever BatchAUtil.safePush returns for a 4.0 push
                        // along dir.
                        Hit h = Hit.of(rt.p, e, 3.5f).stun(12)
                                .push(BatchAUtil.safePush(e, dir, 4.0), 0.3).dir(dir)
                                .flags(1);
                        if (Combat.hit(h)) {
                            rt.level().method_14199(class_2398.field_11236,
                                    e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 1, 0, 0, 0, 0);
                            rt.soundAt(e.method_19538(), class_3417.field_15152.comp_349(), 0.5f, 1.6f);
                            Tags.show(e, K_WORD, "DOGOON!", -14006, 15);
                        }
                    }
                    default -> {
                        Hit h = Hit.of(rt.p, e, 4.0f).stun(14).push(0.5).flags(1);
                        // A landed, unblocked ACT 3 heavy snares the target for 40 ticks.
                        if (Combat.hit(h) && !h.blocked) freeze(rt, e, 40);
                    }
                }
            }
            // Hit or miss, the move runs 8 ticks past the strike.
            return t < at + 8;
        }

        @Override
        public String label(int hudFlags) {
            return switch (actOf(hudFlags)) {
                case 2 -> "DOGOON!";
                case 3 -> "3 FREEZE Punch";
                default -> "Heartbeat Slap";
            };
        }
    }

    /**
     * Act change. Same key, evolving: 1→2→3→1.
     */
    static final class ActChange extends Move {
        ActChange() {
            super("Act Change", 30);
            selfOnly = true;
            info = "6 ticks: ACT 1 -> ACT 2 -> ACT 3 -> ACT 1. ACT 3 needs 20 Resonance and burns 3.5/s; at 0 it fades to ACT 2. On ACT 2 below 20 Resonance the key reads \"To ACT 1 (low Res)\" and goes back to ACT 1. Cooldowns are shared between acts";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // act % 3 + 1 cycles the acts: 1 gives 2, 2 gives 3, and 3 gives 1.
            int next = s.act % 3 + 1;
            // Below 20 Resonance the step into ACT 3 goes to ACT 1 instead; ACT 2 with 15
            // Resonance therefore lands in ACT 1.
            if (next == 3 && rt.resource < 20) { // not enough Resonance for ACT 3
                next = 1;
                rt.deny("ACT 3 needs 20 Resonance - back to ACT 1");
            }
            setAct(rt, next);
            rt.anim(7);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        @Override
        public String label(int hudFlags) {
            return switch (actOf(hudFlags)) {
                case 1 -> "To ACT 2";
                // Reads bit 4, which hudFlags sets at the same threshold of 20.
                case 2 -> (hudFlags & 16) != 0 ? "To ACT 3" : "To ACT 1 (low Res)";
                default -> "To ACT 1";
            };
        }
    }

    /**
     * R. ACT 1: sticker. ACT 2: BOING. ACT 3: 3 FREEZE.
     */
    static final class EchoesR extends Move {
        EchoesR() {
            super("Sound Sticker", 0);
            stamina = 6;
            info = "ACT 1: ACT 1 flies 16 blocks; the first enemy hit (not blocked) wears a heartbeat sticker for 6 s - everyone hears it, you see them through walls, their blocked hits cost double stamina, and while ACT 1 is out the heartbeat feeds you 2 Resonance/s. ACT 2: write BOING on the floor (12 blocks; 2 uses; arms in 12 ticks): bounces an enemy 5 blocks up (1 dmg) - or you. ACT 3: 6-tick point, 5 blocks: 3 FREEZE 4 s (45% slower, jumps crushed, their blows on you 30% weaker; ends if they get 5 blocks from you or you take 3 dmg)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // The act is captured so tick resolves the point only for a move started in ACT 3.
            d.count2 = s.act;
            switch (s.act) {
                case 1 -> {
                    // ACT 1 launches the sticker from 0.9 ahead on the flat look and 1.3 up, along
                    // the full look; tick() flies it for up to 14 checks.
                    rt.setCooldown(Slot.SPECIAL_1, 110);
                    class_243 from = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.9)).method_1031(0, 1.3, 0);
                    s.flight = new Flight(from, rt.look(), 14);
                    rt.anim(8);
                    rt.sound(class_3417.field_14725.comp_349(), 1.0f, 1.4f);
                }
                case 2 -> {
                    // A refused word returns before the cooldown is set.
                    if (!writeWord(rt, BOING)) return false;
                    rt.setCooldown(Slot.SPECIAL_1, 60);
                }
                default -> {
                    rt.setCooldown(Slot.SPECIAL_1, 120);
                    // The target is chosen at start within 5 blocks, and the short tag warns them
                    // during the 6-tick windup.
                    d.target = BatchAUtil.findTarget(rt, 5.0, 30);
                    if (d.target != null)
                        Tags.show(d.target, K_FREEZE, "3 FREEZE...", -986896, 8);
                    rt.anim(11);
                    rt.windup(6);
                }
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The point resolves at t 6 and re-checks life, the 5-block range and line of sight,
            // since the target may have moved during the windup.
            if (d.count2 == 3 && t == 6) {
                class_1309 e = d.target;
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 5
                        || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_FREEZE);
                    // A failed point costs 10 ticks of recovery and clears the warning tag.
                    rt.recover(10);
                } else {
                    Hit h = Hit.of(rt.p, e, 0.5f).stun(6).flags(160);
                    h.origin = rt.p.method_19538();
                    // Only a landed hit starts the 80-tick freeze; otherwise the warning tag is
                    // cleared.
                    if (Combat.hit(h)) {
                        freeze(rt, e, 80);
                        rt.deny("3 FREEZE!");
                    } else Tags.clear(e, K_FREEZE);
                }
            }
            // ACT 3 runs 10 ticks; the other acts run 6.
            return t < (d.count2 == 3 ? 10 : 6);
        }

        @Override
        public String label(int hudFlags) {
            return switch (actOf(hudFlags)) {
                case 2 -> "BOING";
                case 3 -> "3 FREEZE!";
                default -> "Sound Sticker";
            };
        }
    }

    /**
     * G. ACT 1: scout. ACT 2: SIZZLE. ACT 3: Drop (shots removed, fliers slammed down).
     */
    static final class EchoesG extends Move {
        EchoesG() {
            super("Scout", 0);
            stamina = 6;
            info = "ACT 1 Scout: 4 s, see everyone within 32 through walls and the nearest player's cooldowns. ACT 2: write SIZZLE on the floor (12 blocks; replaces BOING; arms in 12 ticks): 1.5 fire dmg and 3 s of sizzling (water puts it out). ACT 3 Drop: every enemy shot within 5.5 becomes too heavy to fly, and airborne enemies there are slammed down (1 dmg)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            switch (s.act) {
                case 1 -> {
                    rt.setCooldown(Slot.SPECIAL_2, 200);
                    // Opens the 80-tick scout window that tick() works through.
                    s.scoutUntil = rt.now() + 80;
                    rt.anim(7);
                    rt.sound(class_3417.field_14622.comp_349(), 1.0f, 1.6f);
                }
                case 2 -> {
                    // Writing SIZZLE first removes any current word, BOING included.
                    if (!writeWord(rt, SIZZLE)) return false;
                    rt.setCooldown(Slot.SPECIAL_2, 60);
                }
                default -> {
                    rt.setCooldown(Slot.SPECIAL_2, 100);
                    // enemy shots within 5.5 blocks become too heavy to fly
                    class_3218 level = rt.level();
                    // Drop is centred 1 block above the user's position.
                    class_243 c = rt.p.method_19538().method_1031(0, 1, 0);
                    int n = 0;
                    // Every enemy projectile within 5.5 gets the heavy dust, is removed, and
                    // counts toward Resonance.
                    for (class_1676 shot
                            : Shots.enemyProjectiles(level, rt.p, c, 5.5)) {
                        level.method_14199(HEAVY, shot.method_23317(), shot.method_23318(),
                                shot.method_23321(), 8, 0.1, 0.1, 0.1, 0);
                        shot.method_31472();
                        n++;
                    }
                    // Only airborne non-teammates are slammed. A landed hit cuts horizontal speed
                    // to 30%, sets a downward speed of 1.0 and gives 40 ticks of fall immunity.
                    for (class_1309 e : Hitbox.sphere(level, rt.p, c, 5.5)) {
                        if (e.method_24828() || BatchAUtil.teammate(rt, e)) continue;
                        Hit h = Hit.of(rt.p, e, 1.0f).stun(6).flags(128);
                        h.origin = rt.p.method_19538();
                        if (Combat.hit(h)) {
                            e.method_18800(e.method_18798().field_1352 * 0.3, -1.0,
                                    e.method_18798().field_1350 * 0.3);
                            e.field_6037 = true;
                            Status.of(e).noFallUntil = rt.now() + 40;
                            n++;
                        }
                    }
                    // n counts removed shots plus slammed fliers, so two shots and one flier give
                    // 15.
                    if (n > 0) rt.addResource(5 * n); // +5 Resonance per shot or flier brought down
                    // Draws a 16-point ring, π/8 apart, 5 blocks around the user.
                    for (int i = 0; i < 16; i++) {
                        double ang = i * (Math.PI / 8);
                        level.method_14199(HEAVY, rt.p.method_23317() + Math.cos(ang) * 5.0,
                                rt.p.method_23318() + 0.2, rt.p.method_23321() + Math.sin(ang) * 5.0,
                                1, 0, 0, 0, 0);
                    }
                    rt.anim(4);
                    rt.sound(class_3417.field_14833, 0.8f, 0.6f);
                }
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        @Override
        public String label(int hudFlags) {
            return switch (actOf(hudFlags)) {
                case 2 -> "SIZZLE";
                case 3 -> "3 FREEZE: Drop";
                default -> "Scout";
            };
        }
    }

    /**
     * Echo Back: a 10-tick window that halves the next hit; the answer
     * depends on the act (sticker, BOING or 3 FREEZE).
     */
    static final class EchoBack extends Move {
        EchoBack() {
            super("Echo Back", 110);
            info = "10-tick window: a hit (not binds or ultimates) is halved, +6 Resonance. ACT 1: the attacker gets a sticker. ACT 2: the attacker is bounced away (BOING). ACT 3: a nearby attacker is put under 3 FREEZE for 2 s. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The reset leaves flag false until onIncoming sets it on a catch.
            ActionData.reset(rt);
            ((State) rt.st()).echoUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14793.comp_349(), 0.8f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On the first tick after the 10-tick window, an uncaught echo adds 14 ticks of
            // recovery.
            if (t == 11 && !d.flag) rt.recover(14); // nothing was caught
            // The move always runs ticks 0 to 10, and runs on to t 13 when something was caught.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).echoUntil = 0;
        }
    }

    /**
     * Mobility: in ACT 2 the HYOOO! gust forward, otherwise a hop back.
     */
    static final class EchoesMove extends Move {
        EchoesMove() {
            super("Hop", 0);
            stamina = 8;
            info = "ACT 2 HYOOO!: a gust carries you 7 blocks forward and shoves anyone within 2.5 of you 2 blocks away (never off a ledge). ACT 1 / ACT 3: hop 4 blocks back";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 f = rt.flatLook();
            rt.anim(20);
            if (s.act == 2) {
                rt.setCooldown(Slot.MOBILITY, 70);
                // ACT 2 shoves each non-teammate within 2.5 by what safePush allows for 2.0; a
                // zero result skips the shove.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p,
                        rt.p.method_19538(), 2.5)) {
                    if (BatchAUtil.teammate(rt, e)) continue;
                    class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                    double push = BatchAUtil.safePush(e, d, 2.0);
                    if (push > 0) Combat.push(e, d, push, 0.2);
                }
                // The gust carries the user 1.35 along the flat look with a 0.35 lift.
                rt.velocity(new class_243(f.field_1352 * 1.35, 0.35, f.field_1350 * 1.35));
                // The trail appears 1.5 behind the user.
                rt.level().method_14199(class_2398.field_11204,
                        rt.p.method_23317() - f.field_1352 * 1.5, rt.p.method_23318() + 0.3,
                        rt.p.method_23321() - f.field_1350 * 1.5,
                        10, 0.4, 0.2, 0.4, 0.05);
                rt.sound(class_3417.field_14572, 0.7f, 1.6f);
                Tags.show(rt.p, K_WORD, "HYOOO!", -8585348, 15);
            } else {
                rt.setCooldown(Slot.MOBILITY, 50);
                // ACT 1 and ACT 3 hop back along the reversed flat look.
                rt.velocity(new class_243(-f.field_1352 * 0.9, 0.42, -f.field_1350 * 0.9));
                rt.sound(class_3417.field_14694, 1.0f, 1.4f);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 4;
        }

        @Override
        public String label(int hudFlags) {
            return actOf(hudFlags) == 2 ? "HYOOO!" : "Hop";
        }
    }

    /**
     * Ultimate: 3 FREEZE Rush. Any act (switches to ACT 3). Marks one enemy
     * within 7 blocks for 12 ticks, then pins them within 6.5 and follows
     * with six blows and a finisher while they stay within 5 blocks.
     * A missed pin refunds the Resonance.
     */
    static final class FreezeRush extends Move {
        FreezeRush() {
            super("3 FREEZE Rush", 800);
            resourceCost = 60;
            uninterruptible();
            info = "60 Resonance, any act (becomes ACT 3). 12-tick telegraph on the enemy you face (7 blocks; a blow on you doesn't stop it). Within 6.5: pinned (1 dmg, rooted 1.5 s - Burst breaks it - and 3 FREEZE 3 s), then six blows (1.1 each) and a finisher (2.4): 10 dmg in all";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Checked before start, so a short meter is denied with a message instead of spending
            // anything.
            if (rt.resource < 60) {
                rt.deny("3 FREEZE Rush needs 60 Resonance");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The cost is paid up front; d.count holds the 60 as a refund that stays owed until
            // the pin lands.
            rt.spendResource(60);
            setAct(rt, 3); // the rush always happens in ACT 3
            ActionData d = ActionData.reset(rt);
            d.count = 60;
            // The target is fixed here, and the 12-tick windup telegraphs it.
            d.target = BatchAUtil.findTarget(rt, 7, 30);
            // Kept in State so end() and onRemove can clear the warning tag on any exit.
            s.ultTarget = d.target;
            if (d.target != null)
                Tags.show(d.target, K_ULT, "3 FREEZE INCOMING", -42406, 16);
            rt.anim(11);
            rt.windup(12);
            rt.sound(class_3417.field_14559, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_1309 e = d.target;
            // Telegraph dust under the target on the even ticks of the windup.
            if (t < 12 && e != null && t % 2 == 0)
                rt.level().method_14199(HEAVY, e.method_23317(), e.method_23318() + 0.2,
                        e.method_23321(), 4, 0.4, 0.05, 0.4, 0);

            if (t == 12) {
                if (e != null) Tags.clear(e, K_ULT);
                s.ultTarget = null;
                // At t 12 the pin needs the target alive, within 6.5 and in line of sight;
                // otherwise the 60 is refunded, 20 ticks of recovery are added and the move ends.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 6.5
                        || !Hitbox.los(rt.level(), rt.p.method_33571(),
                        e.method_33571(), rt.p)) {
                    // Zeroing count after the refund keeps end() from paying it a second time.
                    rt.addResource(d.count);
                    d.count = 0;
                    rt.recover(20);
                    return false;
                }
                Hit pin = Hit.of(rt.p, e, 1.0f).stun(8)
                        .flags(112);
                pin.origin = rt.p.method_19538();
                // A pin that fails to land refunds the same way.
                if (!Combat.hit(pin)) {
                    rt.addResource(d.count);
                    d.count = 0;
                    rt.recover(20);
                    return false;
                }
                // The target is rooted for 30 ticks and frozen for 60. Clearing count makes the 60
                // Resonance spent for good, and flag unlocks the flurry.
                Status.of(e).root(rt.now(), 30); // rooted 1.5 s
                freeze(rt, e, 60);
                d.count = 0;
                d.flag = true;
                rt.anim(5);
                rt.deny("S-H-I-T!");
            }

            // Each blow needs the target alive and within 5 blocks on that tick; a target out of
            // range simply misses that blow.
            if (d.flag && e != null && t > 12) {
                boolean near = e.method_5805() && e.method_5739(rt.p) < 5;
                // Even ticks from 14 to 24 give six blows of 1.1, then the 2.4 finisher lands at
                // 28; with the 1.0 pin that totals 10 damage.
                if (t <= 24 && t % 2 == 0 && near) {     // six blows
                    Hit h = Hit.of(rt.p, e, 1.1f).stun(6).flags(65);
                    Combat.hit(h);
                }
                if (t == 28 && near) {  // finisher
                    class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, e, 2.4f).stun(12).push(BatchAUtil.safePush(e, dir, 2.5), 0.2)
                            .dir(dir).flags(65);
                    Combat.hit(h);
                    rt.soundAt(e.method_19538(), class_3417.field_14833, 1.2f, 0.7f);
                }
            }
            return t < 30;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Runs on every exit: it clears the warning tag and pays back any Resonance still
            // owed, which covers exits before t 12 resolves.
            State s = (State) rt.st();
            if (s.ultTarget != null) Tags.clear(s.ultTarget, K_ULT);
            s.ultTarget = null;
            ActionData d = ActionData.of(rt);
            if (d.count > 0) {
                rt.addResource(d.count);
                d.count = 0;
            }
        }
    }

    // ---- NPC knowledge ---------------------------------------------------
    static int actOf(Ctx c) {
        // NPC-side read of the same act field the moves use.
        return ((State) c.st()).act;
    }

    /**
     * Mirrors wordTick's gate: a word exists, has dried, is off its trigger pause and has uses
     * left.
     */
    static boolean wordArmed(Ctx c) {
        State s = (State) c.st();
        return s.word != null && c.now >= s.word.armedAt
                && c.now >= s.word.readyAt && s.word.uses > 0;
    }

    @Override
    public Playbook playbook() {
        // Options are grouped by act and gated by actOf; the custom step then handles word
        // placement and act switching.
        return new Playbook("ACT 1 from range: stick the heartbeat on them; ACT 2 at ~3 blocks: write BOING/SIZZLE behind them and DOGOON them into it, building Resonance; then grow into ACT 3 up close and pin them with 3 FREEZE before it burns out; 3 FREEZE Rush at 60")
                .range(3.5).mobility(0.55f)
                // ACT 1 - poke
                .opt(Opt.tap(Slot.JAB).range(0, 4.5).weight(2)
                        .when(c -> actOf(c) == 1))
                .opt(Opt.tap(Slot.HEAVY).range(0, 4.5).weight(3).after(Slot.JAB, 12)
                        .when(c -> actOf(c) == 1))
                .opt(Opt.tap(Slot.HEAVY).range(0, 4.5).weight(4)
                        .when(c -> actOf(c) == 1 && stuck(c.rt, c.target))) // presses the sticker
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 16).lead(1.2).weight(5)
                        .when(c -> actOf(c) == 1 && !stuck(c.rt, c.target))) // stick first
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 40).setup().noLos().weight(1)
                        .when(c -> actOf(c) == 1 && !c.los)) // scout them out
                // ACT 2 - word game
                .opt(Opt.tap(Slot.JAB).range(0, 4).weight(2)
                        .when(c -> actOf(c) == 2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(6)
                        .when(c -> actOf(c) == 2 && wordArmed(c)))  // DOGOON into the word
                .opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(2).after(Slot.JAB, 12)
                        .when(c -> actOf(c) == 2))
                .opt(Opt.tap(Slot.MOBILITY).gapClose()
                        .when(c -> actOf(c) == 2))                  // step into DOGOON reach
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(4)
                        .when(c -> actOf(c) == 2 && c.hp() < 0.4f))
                // ACT 3 - snare + flurry
                .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2)
                        .when(c -> actOf(c) == 3))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 4.8).weight(6)
                        .when(c -> actOf(c) == 3 && ((State) c.st()).frozen != c.target))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(4).after(Slot.JAB, 12)
                        .when(c -> actOf(c) == 3))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(3)
                        .when(c -> actOf(c) == 3 && ((State) c.st()).frozen == c.target))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 5.3).weight(4)
                        .when(c -> actOf(c) == 3 && c.targetAirborne()))
                .opt(Opt.tap(Slot.SPECIAL_2).counter()
                        .when(c -> actOf(c) == 3 && c.incomingProjectile()))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3).weight(4)
                        .when(c -> actOf(c) != 2 && c.hp() < 0.4f))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 6).weight(10))
                .custom(c -> {
                    State s = (State) c.st();
                    float res = c.meter();
                    int act = s.act;

                    // Preferred distance band per act: 3.5 to 5.5 in ACT 1, 2.6 to 3.8 in ACT 2
                    // and 1.6 to 2.6 in ACT 3.
                    c.wantRange(switch (act) {
                        case 1 -> 3.5; case 2 -> 2.6; default -> 1.6;
                    }, switch (act) {
                        case 1 -> 5.5; case 2 -> 3.8; default -> 2.6;
                    }, 8);

                    // ACT 2: write a word behind the target so DOGOON
                    // knocks them into it.
                    if (act == 2 && s.word == null && c.target != null
                            && c.dist >= 2.4 && c.dist <= 6.0
                            && !c.busy()) {
                        // Prefers the SPECIAL_1 key (BOING) and falls back to SPECIAL_2 (SIZZLE).
                        Slot w = c.ready(Slot.SPECIAL_1) ? Slot.SPECIAL_1
                                : c.ready(Slot.SPECIAL_2) ? Slot.SPECIAL_2 : null;
                        class_243 away = c.target.method_19538().method_1020(c.me.method_19538())
                                .method_18805(1, 0, 1); // flat direction away from us
                        // The small threshold skips normalising when the flat offset to the target
                        // is near zero.
                        if (w != null && away.method_1027() > 1e-4) {
                            // Aims 2.8 blocks past the target on the side away from the NPC, so a
                            // DOGOON push drives them onto the word.
                            class_243 behind = c.target.method_19538()
                                    .method_1019(away.method_1029().method_1021(2.8));
                            // Taps only if the spot is within 12 of the NPC's eyes, the reach
                            // writeWord aims with.
                            if (behind.method_1022(c.me.method_33571()) <= 12.0) {
                                c.tapAt(w, behind);
                                return true;
                            }
                        }
                    }

                    // Act switching waits until the signature key is ready and sinceLast reaches
                    // 8.
                    if (!c.ready(Slot.SIGNATURE) || c.sinceLast() < 8) return false;
                    boolean to = switch (act) {
                        // ACT 1 moves on at 60 Resonance, or when the target has no sticker and
                        // the sticker key has more than 40 ticks of cooldown left.
                        case 1 -> res >= 60
                                || (!stuck(c.rt, c.target)
                                && c.cooldownLeft(Slot.SPECIAL_1) > 40);
                        // 0.5 * 3 + 5 is 6.5 blocks, so ACT 3 starts only within that distance and
                        // with at least 40 Resonance.
                        case 2 -> res >= 40 && c.dist <= 0.5 * 3 + 5; // go to ACT 3 up close
                        default -> res < 15 && c.dist > 8.0; // low and far: cycle back to ACT 1
                    };
                    if (!to) return false;
                    c.tap(Slot.SIGNATURE);
                    return true;
                });
    }

    /** True while the sticker is live on e. */
    public static boolean isStuck(StandRuntime rt, class_1309 e) {
        // Public wrapper for other code; it keeps stuck()'s null and expiry checks.
        return stuck(rt, e);
    }
}
