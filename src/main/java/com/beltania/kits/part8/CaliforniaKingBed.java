/*
 * Runs a memory-thief stand kit whose per-runtime State holds at most one rule on an enemy's move,
 * at most one floor board, and a list of stolen pieces capped at MAX_PIECES. Each tick, tick()
 * prunes lingering seals, runs ruleTick and boardTick, then orbits pieces and hands back those
 * whose owner stands on the user's shadow. A broken rule, a step onto the board, a hit caught by
 * Don't Worry Me, and Checkmate's rip all go through steal(), which seals the victim's slot and
 * adds an orbiting piece. Checkmate's crush moves a piece's seals to the lingering list rather
 * than unsealing them, while clearRule, clearBoard and giveBack handle teardown, including from
 * the desummon and remove hooks.
 */
package com.beltania.kits.part8;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * California King Bed - rule-setter and memory thief. A broken rule steals the move as a chess piece that orbits the
 * user; pieces can be read, crushed by Checkmate, or taken back by their owner stepping on the user's shadow.
 */
public class CaliforniaKingBed extends StandKit {
    /**
     * Particle presets, each an RGB vector plus a scale, passed as the first argument of the
     * level's particle spawn calls below.
     */
    static final class_2390 NAVY = new class_2390(new Vector3f(0.16f, 0.18f, 0.36f), 1.0f);
    static final class_2390 MARBLE = new class_2390(new Vector3f(0.55f, 0.85f, 1.0f), 0.8f);
    static final class_2390 SHADOW = new class_2390(new Vector3f(0.08f, 0.08f, 0.14f), 0.9f);
    static final class_2390 PETAL = new class_2390(new Vector3f(1.0f, 0.42f, 0.72f), 0.8f);
    /**
     * Label keys for Tags; every effect shows and clears only its own key, so the rule, stolen,
     * board, checkmate and reading labels do not wipe one another.
     */
    static final String K_RULE = "ckb_rule";
    static final String K_STOLEN = "ckb_stolen";
    static final String K_BOARD = "ckb_board";
    static final String K_MATE = "ckb_mate";
    static final String K_TELL = "ckb_tell";
    /**
     * Memory costs; RULE_COST is also the amount steal() adds back for every memory taken,
     * matching the +15 in resourceHow.
     */
    static final float RULE_COST = 15f;
    static final float BOARD_COST = 20f;
    static final float ULT_COST = 60f;
    /**
     * Tick lengths: a rule lasts 160 ticks (the 8 s in House Rule's info), and each steal source
     * seals the move for its own length: rule 100, board 80, Don't Worry Me 60, Checkmate 60.
     */
    static final int RULE_LIFE = 160;
    static final int RULE_SEAL = 100;
    static final int BOARD_SEAL = 80;
    static final int PALM_SEAL = 60;
    static final int MATE_SEAL = 60;
    /**
     * A piece lives 200 ticks before tick() returns it quietly; steal() keeps the list at
     * MAX_PIECES by evicting the oldest first.
     */
    static final int PIECE_LIFE = 200;
    static final int MAX_PIECES = 3;
    /**
     * The board only starts checking for enemies BOARD_ARM ticks after it is laid, then stays
     * armed for BOARD_LIFE more, so its total life is 255 ticks.
     */
    static final int BOARD_ARM = 15;
    static final int BOARD_LIFE = 240;
    static final int MATE_WINDUP = 12;
    /**
     * CRUSH_DMG is dealt per piece, with at most two pieces counted per person, giving the 7
     * damage ceiling in Checkmate's info.
     */
    static final float CRUSH_DMG = 3.5f;
    static final float RIP_DMG = 3.0f;
    static final float READ_DMG = 1.5f;
    /**
     * SHADOW_R is a horizontal radius around the user's feet, squared in onShadow so no square
     * root is needed.
     */
    static final int BLANK_STUN = 10;
    static final double SHADOW_R = 1.1;

    /**
     * A live rule. ort is the target's runtime captured when the rule was set; ruleTick drops the
     * rule if the target's current runtime is a different object.
     */
    static final class Rule {
        final class_1309 target;
        final StandRuntime ort;
        final Slot slot;
        final String moveName;
        /**
         * at is the tick the rule went up; broke() only counts an action that started later than
         * this.
         */
        final int at;
        final int until;
        /**
         * cdSnap is the ruled slot's cooldownUntil at the moment the rule was set; a cooldown
         * fired afterwards pushes the value past it.
         */
        final int cdSnap;
        final StandProjectileEntity piece;

        Rule(class_1309 target, StandRuntime ort, Slot slot, String moveName, int at, int until, int cdSnap,
                StandProjectileEntity piece) {
            this.target = target;
            this.ort = ort;
            this.slot = slot;
            this.moveName = moveName;
            this.at = at;
            this.until = until;
            this.cdSnap = cdSnap;
            this.piece = piece;
        }
    }

    /**
     * A stolen memory. slot is null when the owner had no stand runtime at theft time, and then no
     * seal is placed on the owner.
     */
    static final class Piece {
        final class_1309 owner;
        final Slot slot;
        final String moveName;
        /**
         * Seals are filled by BatchCUtil.seal in steal(); giveBack unseals them, while Checkmate
         * moves them to State.lingering so they run out on their own.
         */
        final List<BatchCUtil.Seal> seals = new ArrayList<>();
        final StandProjectileEntity view;
        final int until;
        /**
         * Set only by the first completed read, which is what grants +10 Memories and the damage;
         * hudFlags bit 8 stays on while any piece still has it false.
         */
        boolean read;

        Piece(class_1309 owner, Slot slot, String moveName, StandProjectileEntity view, int until) {
            this.owner = owner;
            this.slot = slot;
            this.moveName = moveName;
            this.view = view;
            this.until = until;
        }
    }

    static final class Board {
        final class_243 center;
        /**
         * Decorative tiles from SceneDressing; a tile that failed to spawn is never added, so the
         * list can hold fewer than 16 entries.
         */
        final List<class_8113> tiles = new ArrayList<>();
        /**
         * armAt and until are absolute ticks compared against rt.now() in boardTick.
         */
        final int armAt;
        final int until;

        Board(class_243 center, int armAt, int until) {
            this.center = center;
            this.armAt = armAt;
            this.until = until;
        }
    }

    /**
     * Per-runtime state made by newState; every other method casts rt.st() to this type.
     */
    static final class State {
        Rule rule;
        Board board;
        /**
         * Ordered oldest first: steal() appends and evicts from index 0, and Read a Memory takes
         * the last entry as the newest.
         */
        final List<Piece> pieces = new ArrayList<>();
        /**
         * Seals from crushed pieces, kept until their setUntil passes so tick() can drop them;
         * onRemove unseals whatever is left.
         */
        final List<BatchCUtil.Seal> lingering = new ArrayList<>();
        /**
         * Absolute end tick of Don't Worry Me's catch window; zero means closed, since rt.now() is
         * then never below it.
         */
        int worryUntil;
    }

    /**
     * Sets display data and binds one move per slot; the Jab is a three-strike ChainJab, and every
     * other slot uses a nested Move class below.
     */
    public CaliforniaKingBed() {
        super("california_king_bed", "California King Bed");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x8E5CC8, 0xE0B23C, 0xFFE15A, 0x8FD8FF, 0xFF5FA8, 0x1E2547};
        modelScale = 0.9f;
        resourceName = "Memories";
        resourceColor = 0xFF9C7BE0;
        extraName = "Pieces";
        resourceHow = "+3 for every hit that lands, +15 for every memory stolen, +10 the first time you read a piece "
                + "(its owner feels that touch). A rule costs 15, the Chessboard 20, Checkmate 60.";
        role = "Rule-setter / memory thief";
        canonStats = "--EBEE";
        user = "Daiya Higashikata";
        part = 8;
        plan = "Set a rule on one of their moves and make them play without it: break it and the move is forgotten, "
                + "its chess piece orbits you - read it, crush it with Checkmate, and keep them off your shadow.";

        set(Slot.JAB, new ChainJab("Chain Swing", 3, 5,
                Strike.of(1.6f).reach(3.6).stun(5).push(0.3).sound(class_3417.field_24062, 1.2f),
                Strike.of(1.7f).reach(3.6).stun(6).push(0.3).sound(class_3417.field_24062, 1.0f),
                Strike.of(2.0f).reach(3.6).stun(9).push(0.8).sound(class_3417.field_24061, 1.1f))
                .info("3 swings of the chained limbs, 3.6 reach: 1.6 / 1.7 / 2.0 dmg (+3 Memories each)"));
        set(Slot.HEAVY, new ChainLash());
        set(Slot.SIGNATURE, new HouseRule());
        set(Slot.SPECIAL_1, new Chessboard());
        set(Slot.SPECIAL_2, new ReadAMemory());
        set(Slot.DEFENSIVE, new DontWorryMe());
        set(Slot.MOBILITY, new PillowHop());
        set(Slot.ULTIMATE, new Checkmate());
    }

    /**
     * Must return State, because every cast of rt.st() in this kit assumes that type.
     */
    @Override
    public Object newState() {
        return new State();
    }

    // ---- queries ----

    public static boolean ruleOn(StandRuntime rt, class_1309 e) {
        // Query helpers for outside code. Targets are compared by reference, so only the exact
        // entity object the rule was set on matches.
        State s = (State) rt.st();
        return s.rule != null && s.rule.target == e;
    }

    public static Slot ruleSlot(StandRuntime rt, class_1309 e) {
        // Null both when no rule is up and when the rule is on someone else.
        State s = (State) rt.st();
        return (s.rule != null && s.rule.target == e) ? s.rule.slot : null;
    }

    public static boolean boardDown(StandRuntime rt) {
        State s = (State) rt.st();
        return s.board != null;
    }

    public static int piecesOf(StandRuntime rt, class_1309 e) {
        // Counts by owner reference; the playbook uses it to allow Checkmate only when the current
        // target owns at least one held piece.
        State s = (State) rt.st();
        int n = 0;
        for (Piece p : s.pieces) {
            if (p.owner == e) {
                n++;
            }
        }
        return n;
    }

    // ---- helpers ----

    static boolean ruleable(Slot s) {
        // GUARD and REMOTE are never picked by lastUsed, so they can never be ruled or stolen
        // through it.
        return s != Slot.GUARD && s != Slot.REMOTE;
    }

    static String moveName(StandRuntime ort, Slot slot) {
        // "MEMORY" stands in for victims with no stand runtime, which steal() still takes a piece
        // from.
        if (ort == null || slot == null) {
            return "MEMORY";
        }
        // The slot's enum name is used when the victim's kit has nothing bound there.
        Move m = ort.kit.move(slot);
        return m == null ? slot.name() : m.name;
    }

    static String pieceFor(Slot slot) {
        // A null slot, as for a victim without a stand, gets the pawn model.
        if (slot == null) {
            return "ckb_pawn";
        }
        // Any slot not listed, such as SIGNATURE, gets the generic piece model.
        return switch (slot) {
            case JAB -> "ckb_pawn";
            case HEAVY, DEFENSIVE -> "ckb_rook";
            case MOBILITY -> "ckb_knight";
            case SPECIAL_1, SPECIAL_2 -> "ckb_bishop";
            case ULTIMATE -> "ckb_queen";
            default -> "ckb_piece";
        };
    }

    /** The move the stand used last - mid-action, or the freshest fired cooldown, falling back to the Heavy (or Jab). */
    static Slot lastUsed(StandRuntime ort, int now) {
        // A running action wins outright, provided its slot can be ruled.
        if (ort.action != null && ort.actionSlot != null && ruleable(ort.actionSlot)) {
            return ort.actionSlot;
        }
        // Otherwise the slot whose last cooldown started most recently wins, but only if that
        // start is strictly later than 400 ticks ago.
        Slot best = null;
        int bestAt = now - 400;
        for (Slot s : Slot.VALUES) {
            if (!ruleable(s)) {
                continue;
            }
            Move m = ort.kit.move(s);
            if (m == null) {
                continue;
            }
            int i = s.ordinal();
            // A cooldown start is cooldownUntil minus cooldownTotal; a slot that never cooled down
            // gets a far-past value and cannot win. Example: now 1000, Heavy until 1050 with total
            // 60 starts at 990 and beats a Special until 1100 with total 140, which started at
            // 960.
            int at = ort.cooldownTotal[i] > 0 ? (ort.cooldownUntil[i] - ort.cooldownTotal[i]) : -100000;
            // Jab use is also read from chainAt, since a chain swing may not show up as a recent
            // cooldown start.
            if (s == Slot.JAB) {
                at = Math.max(at, ort.chainAt[i]);
            }
            // Strict comparison means that, on a tie, the slot earlier in Slot.VALUES is kept.
            if (at > bestAt) {
                bestAt = at;
                best = s;
            }
        }
        if (best != null) {
            return best;
        }
        // Nothing recent: Heavy if the kit has one, else Jab, even when the Jab slot is empty.
        return ort.kit.move(Slot.HEAVY) != null ? Slot.HEAVY : Slot.JAB;
    }

    /** True when the ruled stand broke its move: mid-action, or a fresh personal cooldown on that slot. */
    static boolean broke(Rule r) {
        StandRuntime ort = r.ort;
        int i = r.slot.ordinal();
        // First test: the ruled slot is running an action that started after the rule was set.
        if (ort.action != null && ort.actionSlot == r.slot && ort.actionStart > r.at) {
            return true;
        }
        Move m = ort.kit.move(r.slot);
        // Second test: the slot's cooldownUntil moved past the snapshot and its total equals the
        // move's own cooldown. Example: cdSnap 900, the move fires at 950 with cooldown 60, giving
        // until 1010 and total 60, which counts as broken; a cooldown with any other total does
        // not.
        return m != null && m.cooldown > 0 && ort.cooldownUntil[i] > r.cdSnap
                && ort.cooldownTotal[i] == m.cooldown;
    }

    static void clearRule(StandRuntime rt) {
        State s = (State) rt.st();
        Rule r = s.rule;
        if (r == null) {
            return;
        }
        // The rule is nulled before any side effects, so nothing that runs later sees a
        // half-cleared rule.
        s.rule = null;
        BatchCUtil.removeFlier(r.piece);
        if (r.target != null) {
            Tags.clear(r.target, K_RULE);
            if (r.target instanceof class_3222 sp) {
                // Player targets get the same cue id that House Rule sends when setting a rule,
                // here with a zero length and the ruled slot.
                BatchCUtil.cue(sp, 882, 0, r.slot.ordinal(), 0, rt.p.method_5628());
            }
        }
    }

    /** Takes a memory: the victim's move is sealed for {@code sealTicks} and its piece starts orbiting the user. */
    static void steal(StandRuntime rt, class_1309 victim, Slot slot, int sealTicks) {
        // Called on every theft path; the victim may have no stand runtime, and the theft still
        // costs them a piece and still pays RULE_COST Memories.
        State s = (State) rt.st();
        int now = rt.now();
        StandRuntime ort = StandManager.get(victim);
        String name = moveName(ort, slot);
        // giveBack removes the piece it is given, so this loop shrinks the list each pass and
        // always ends; evicted pieces are returned quietly and their seals released.
        while (s.pieces.size() >= MAX_PIECES) {
            giveBack(rt, s.pieces.get(0), false);
        }
        class_243 head = victim.method_33571().method_1031(0, 0.6, 0);
        // A runtime-less victim gets the pawn model and a null slot on the piece, whatever slot
        // was passed in.
        StandProjectileEntity view = BatchCUtil.flier(rt, pieceFor(ort == null ? null : slot), head, 0.8f);
        Piece p = new Piece(victim, ort == null ? null : slot, name, view, now + PIECE_LIFE);
        // The seal only goes on when there is both a runtime and a slot.
        if (ort != null && slot != null) {
            // A victim mid-action on the stolen slot has that action ended before the seal is
            // applied.
            if (ort.action != null && ort.actionSlot == slot) {
                StandManager.endAction(ort, true);
            }
            BatchCUtil.seal(victim, sealTicks, p.seals, slot);
        }
        s.pieces.add(p);
        // Memories are gained here, not spent: the +15 for every memory stolen.
        rt.addResource(RULE_COST);
        Tags.show(victim, K_STOLEN, "MEMORY STOLEN: " + name.toUpperCase(Locale.ROOT), 0xFFC79CFF, 30);
        if (victim instanceof class_3222 sp) {
            BatchCUtil.cue(sp, 883, PIECE_LIFE, slot == null ? -1 : slot.ordinal(), 0, rt.p.method_5628());
            BatchCUtil.prompt(sp, 0, 30);
        }
        BatchCUtil.prompt(rt.p, 3, 30);
        class_3218 level = rt.level();
        level.method_14199(MARBLE, head.field_1352, head.field_1351, head.field_1350, 14, 0.25, 0.25, 0.25, 0.04);
        level.method_14199(NAVY, head.field_1352, head.field_1351, head.field_1350, 10, 0.2, 0.2, 0.2, 0.02);
        rt.soundAt(head, class_3417.field_26980, 1.2f, 0.6f);
        rt.soundAt(head, class_3417.field_15197, 1.0f, 0.5f);
    }

    /** A short stun with no damage, through guard, after a broken rule. */
    static void blank(StandRuntime rt, class_1309 victim) {
        // Skipped for a victim that is no longer live, for example one already killed by the same
        // exchange.
        if (!BatchCUtil.live(victim)) {
            return;
        }
        // A zero-damage hit that carries only BLANK_STUN; its origin is the victim's own position
        // rather than the user's.
        Hit h = Hit.of(rt.p, victim, 0)
                .stun(BLANK_STUN).flags(2192);
        h.origin = victim.method_19538();
        Combat.hit(h);
        class_243 head = victim.method_33571().method_1031(0, 0.4, 0);
        rt.level().method_14199(MARBLE, head.field_1352, head.field_1351, head.field_1350, 8, 0.3, 0.1, 0.3, 0.01);
    }

    static void giveBack(StandRuntime rt, Piece p, boolean loud) {
        // Works both for pieces still in the list and, via forgetCue, for cleanup of owners who
        // have none left.
        State s = (State) rt.st();
        // Removal comes first so forgetCue's scan of remaining pieces no longer counts this one.
        s.pieces.remove(p);
        BatchCUtil.unseal(p.seals);
        // Effects play only for a loud return with a live owner and a view that exists and is not
        // flagged by method_31481.
        if (loud && p.view != null && !p.view.method_31481() && BatchCUtil.live(p.owner)) {
            class_243 a = p.view.method_19538();
            rt.level().method_14199(MARBLE, a.field_1352, a.field_1351, a.field_1350, 12, 0.2, 0.2, 0.2, 0.05);
            rt.soundAt(a, class_3417.field_43154, 1.0f, 1.4f);
        }
        BatchCUtil.removeFlier(p.view);
        forgetCue(rt, p);
    }

    static void forgetCue(StandRuntime rt, Piece p) {
        // Must be called after the piece has left s.pieces; otherwise it counts itself and the
        // stolen label is never cleared.
        State s = (State) rt.st();
        if (p.owner == null) {
            return;
        }
        // The MEMORY STOLEN label stays while the owner still has any other piece held.
        boolean more = false;
        for (Piece o : s.pieces) {
            if (o.owner == p.owner) {
                more = true;
            }
        }
        if (!more) {
            Tags.clear(p.owner, K_STOLEN);
        }
        if (p.owner instanceof class_3222 sp) {
            BatchCUtil.cue(sp, 883, 0, p.slot == null ? -1 : p.slot.ordinal(), 0, rt.p.method_5628());
        }
    }

    static boolean onShadow(StandRuntime rt, class_1309 e) {
        // Horizontal distance is checked in a circle and height separately. Example: an owner 0.8
        // east and 0.7 north gives 0.64 + 0.49 = 1.13, which is within 1.21 (1.1 squared), so that
        // owner is on the shadow if the height gap is under 1.5.
        double dx = e.method_23317() - rt.p.method_23317();
        double dz = e.method_23321() - rt.p.method_23321();
        return dx * dx + dz * dz <= SHADOW_R * SHADOW_R && Math.abs(e.method_23318() - rt.p.method_23318()) < 1.5;
    }

    // ---- per-tick: rule watch, board watch, pieces ----

    @Override
    public void tick(StandRuntime rt) {
        // Order matters: a rule broken in ruleTick adds its piece before the orbit loop, so the
        // new piece moves into orbit on this same tick.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Crushed pieces' seals are dropped from the list once their setUntil has passed.
        if (!s.lingering.isEmpty()) {
            s.lingering.removeIf(x -> x.setUntil <= now);
        }
        ruleTick(rt, s, now);
        boardTick(rt, s, now);
        // pieces orbit the user; an owner stepping on the shadow takes theirs back
        Set<class_1309> returned = new LinkedHashSet<>();
        // Owners on the shadow are gathered into a set, so one owner with several pieces is
        // handled once, in first-seen order, after the walk.
        for (int i = 0; i < s.pieces.size(); i++) {
            Piece p = s.pieces.get(i);
            // Expiry, a dead owner, or an owner in another level returns the piece quietly; i--
            // makes up for the removal so the next piece is not skipped.
            if (now >= p.until || !BatchCUtil.live(p.owner) || p.owner.method_37908() != level) {
                giveBack(rt, p, false);
                i--;
                continue;
            }
            // Returning is deferred, because removing all of one owner's pieces here would shift
            // indices the loop still relies on.
            if (onShadow(rt, p.owner)) {
                returned.add(p.owner);
            }
            // Pieces are spaced evenly around the circle, and the angle advances 0.12 rad per
            // tick, about 52 ticks a turn. Example: with 3 pieces, the offsets are 0, 2.09 and
            // 4.19 rad at radius 1, floating 2.15 above the feet with a small bob.
            double a = now * 0.12 + i * Math.PI * 2 / Math.max(1, s.pieces.size());
            BatchCUtil.moveFlier(p.view, rt.p.method_19538().method_1031(Math.cos(a) * 1.0,
                    2.15 + Math.sin(now * 0.2 + i) * 0.08, Math.sin(a) * 1.0));
            // The label is refreshed every 10 ticks with a 15 length, so it stays up for as long
            // as the piece is held.
            if (now % 10 == 0) {
                Tags.show(p.owner, K_STOLEN, "MEMORY STOLEN: " + p.moveName.toUpperCase(Locale.ROOT), 0xFFC79CFF, 15);
            }
        }
        // Walked from the end because giveBack removes from the same list; loud returns play the
        // burst and sound.
        for (class_1309 e : returned) {
            for (int i = s.pieces.size() - 1; i >= 0; i--) {
                if (s.pieces.get(i).owner == e) {
                    giveBack(rt, s.pieces.get(i), true);
                }
            }
            Tags.show(e, K_STOLEN, "MEMORY BACK", 0xFF7CFF7C, 20);
            if (e instanceof class_3222 sp) {
                BatchCUtil.prompt(sp, 1, 30);
            }
            BatchCUtil.prompt(rt.p, 4, 30);
            rt.soundAt(rt.p.method_19538(), class_3417.field_26979, 1.0f, 1.2f);
        }
        // shadow glow while pieces are out
        if (!s.pieces.isEmpty() && now % 5 == 0) {
            // Every 5 ticks, eight particles in a slowly turning 0.8-radius ring mark the shadow
            // while any piece is held.
            class_243 f = rt.p.method_19538();
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4 + now * 0.05;
                level.method_14199(SHADOW, f.field_1352 + Math.cos(a) * 0.8, f.field_1351 + 0.05,
                        f.field_1350 + Math.sin(a) * 0.8, 1, 0, 0, 0, 0);
            }
        }
    }

    static void ruleTick(StandRuntime rt, State s, int now) {
        // At most one rule exists; nothing to do without it.
        Rule r = s.rule;
        if (r == null) {
            return;
        }
        StandRuntime cur = StandManager.get(r.target);
        // The rule lifts if the target died, changed stand runtime, changed level, or is more than
        // 48 from the user.
        if (!BatchCUtil.live(r.target) || cur != r.ort || r.target.method_37908() != rt.level()
                || r.target.method_5739(rt.p) > 48.0f) {
            clearRule(rt);
            return;
        }
        class_243 head = r.target.method_33571().method_1031(0, 0.9, 0);
        // The rule's piece follows 0.9 above the target's eye position each tick.
        BatchCUtil.moveFlier(r.piece, head);
        // Checked before expiry, so a break on the final tick still counts.
        if (broke(r)) {
            class_1309 v = r.target;
            Slot slot = r.slot;
            // clearRule runs first so it removes the head piece and wipes K_RULE; the RULE BROKEN
            // label is shown after it for that reason.
            clearRule(rt);
            steal(rt, v, slot, RULE_SEAL);
            blank(rt, v);
            Tags.show(v, K_RULE, "RULE BROKEN", 0xFFFF5A5A, 20);
            return;
        }
        // A rule that runs out costs the target nothing; only the user gets a prompt.
        if (now >= r.until) {
            clearRule(rt);
            BatchCUtil.prompt(rt.p, 2, 24);
            return;
        }
        // Refreshed every 10 ticks of remaining time, counted from until so the refresh stays in
        // step with the countdown.
        if ((r.until - now) % 10 == 0) {
            Tags.show(r.target, K_RULE, "RULE: NO " + r.moveName.toUpperCase(Locale.ROOT) + " "
                    + BatchCUtil.wholeSecs(r.until - now) + "s", 0xFFC79CFF, 15);
        }
        // A faint particle trail under the head piece every 4 ticks.
        if (now % 4 == 0) {
            rt.level().method_14199(MARBLE, head.field_1352, head.field_1351 - 0.3, head.field_1350, 1, 0.1, 0.1, 0.1, 0);
        }
    }

    static void clearBoard(StandRuntime rt) {
        // Tile labels are cleared before the tiles are removed, and the board is nulled last.
        State s = (State) rt.st();
        if (s.board == null) {
            return;
        }
        for (class_8113 d : s.board.tiles) {
            Tags.clear(d, K_BOARD);
        }
        SceneDressing.remove(s.board.tiles);
        s.board = null;
    }

    static void boardTick(StandRuntime rt, State s, int now) {
        // Does nothing if no board is down; after an expiry or a steal the board is gone.
        Board b = s.board;
        if (b == null) {
            return;
        }
        class_3218 level = rt.level();
        // The board folds when its life ends or when method_1022 between its centre and the user
        // exceeds 64.
        if (now >= b.until || b.center.method_1022(rt.p.method_19538()) > 64) {
            clearBoard(rt);
            return;
        }
        // The middle entry of the tile list carries the countdown label; with all 16 tiles present
        // that is index 8.
        class_8113 mid = b.tiles.isEmpty() ? null : b.tiles.get(b.tiles.size() / 2);
        // Before arming, only particles show, and no one can be caught.
        if (now < b.armAt) {
            if (now % 3 == 0) {
                level.method_14199(MARBLE, b.center.field_1352, b.center.field_1351 + 0.1, b.center.field_1350, 3,
                        0.8, 0.02, 0.8, 0);
            }
            return;
        }
        if (mid != null && (b.until - now) % 10 == 0) {
            Tags.show(mid, K_BOARD, "RULE: KEEP OFF " + BatchCUtil.wholeSecs(b.until - now) + "s", 0xFFC79CFF, 15);
        }
        // an enemy fighter standing on the board loses a memory
        for (class_1309 e : Hitbox.sphere(level, rt.p, b.center.method_1031(0, 0.5, 0), 2.6)) {
            // The sphere is a coarse pass; a fighter is caught only inside a 3-by-3 square around
            // the centre and less than 1 block above or below it, and teammates and non-fighters
            // are skipped.
            if (!BatchCUtil.fighter(e) || BatchCUtil.teammate(rt.p, e)
                    || Math.abs(e.method_23317() - b.center.field_1352) > 1.5
                    || Math.abs(e.method_23321() - b.center.field_1350) > 1.5
                    || Math.abs(e.method_23318() - b.center.field_1351) >= 1.0) {
                continue;
            }
            StandRuntime ort = StandManager.get(e);
            // The theft is credited as the board's slot before steal() runs, so creditEffect
            // attributes it to Special 1.
            creditAs(rt, Slot.SPECIAL_1, e);
            // Victims without a runtime pass a null slot and get the pawn piece.
            steal(rt, e, ort == null ? null : lastUsed(ort, now), BOARD_SEAL);
            blank(rt, e);
            Tags.show(e, K_RULE, "OFF THE BOARD - RULE BROKEN", 0xFFFF5A5A, 24);
            level.method_14199(NAVY, b.center.field_1352, b.center.field_1351 + 0.2, b.center.field_1350, 30,
                    1.0, 0.1, 1.0, 0.02);
            rt.soundAt(b.center, class_3417.field_24065, 1.2f, 0.8f);
            // Only the first qualifying enemy pays; the board is folded and the method returns at
            // once.
            clearBoard(rt);
            return;
        }
    }

    /** Credits an effect on {@code e} to this stand as if it came from {@code slot}. */
    static void creditAs(StandRuntime rt, Slot slot, class_1309 e) {
        // Temporarily swaps the static running runtime and this runtime's curSlot; the finally
        // block restores both even if creditEffect throws, so an outer caller's values survive.
        StandRuntime before = StandRuntime.running;
        Slot beforeSlot = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = slot;
        try {
            StandRuntime.creditEffect(e);
        } finally {
            rt.curSlot = beforeSlot;
            StandRuntime.running = before;
        }
    }

    // ---- hooks ----

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Every landed hit gives 3 Memories except hits carrying flag 4096 or 64.
        if (!hit.has(4096) && !hit.has(64)) {
            rt.addResource(3);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Catches only while Don't Worry Me is the running action and its window is open, and
        // never hits carrying flags 32, 64 or 4096.
        State s = (State) rt.st();
        if (rt.action instanceof DontWorryMe && rt.now() < s.worryUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // The window is shut at once so only the first qualifying hit is halved.
            s.worryUntil = 0;
            // Setting the flag tells DontWorryMe.tick to skip whiff recovery and run its longer
            // ending.
            ActionData d = ActionData.of(rt);
            d.flag = true;
            // The hit is changed in place; the method always returns false.
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_26982, 1.2f, 0.8f);
            // shortly after, the attacker loses the move they used last
            class_1309 a = hit.attacker;
            // The attacker must be a non-teammate fighter other than the user and within 16.
            if (a != null && a != rt.p && BatchCUtil.fighter(a) && !BatchCUtil.teammate(rt.p, a)
                    && a.method_5739(rt.p) < 16.0f) {
                StandRuntime ort = StandManager.get(a);
                // The slot is chosen now, at hit time, so later actions by the attacker cannot
                // change which move is taken.
                Slot slot = ort == null ? null : lastUsed(ort, rt.now());
                // The steal runs one tick later through rt.schedule, and only if the attacker is
                // still live then.
                rt.schedule(1, () -> {
                    if (BatchCUtil.live(a)) {
                        steal(rt, a, slot, PALM_SEAL);
                        Tags.show(a, K_RULE, "YOU WORRIED THEM - RULE BROKEN", 0xFFFF5A5A, 24);
                    }
                });
            }
        }
        return false;
    }

    @Override
    public int extra(StandRuntime rt) {
        // The piece count feeds the Pieces readout named by extraName.
        State s = (State) rt.st();
        return s.pieces.size();
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 means a rule is up, 2 means pieces are held, 4 means a board is down, and 8 means
        // at least one piece is unread. Example: a rule plus two pieces, one of them read, gives 1
        // | 2 | 8 = 11. The playbook reads bit 8.
        State s = (State) rt.st();
        int f = 0;
        if (s.rule != null) {
            f |= 1;
        }
        if (!s.pieces.isEmpty()) {
            f |= 2;
        }
        if (s.board != null) {
            f |= 4;
        }
        for (Piece p : s.pieces) {
            if (!p.read) {
                f |= 8;
            }
        }
        return f;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Desummoning lifts the rule and board; held pieces and their seals are not touched here.
        clearRule(rt);
        clearBoard(rt);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Guards against a runtime whose state was never made.
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        clearRule(rt);
        clearBoard(rt);
        // The list is copied because giveBack removes from s.pieces while this loop runs.
        for (Piece p : new ArrayList<>(s.pieces)) {
            giveBack(rt, p, false);
        }
        s.pieces.clear();
        // Seals from crushed pieces are released too, rather than left to run out.
        BatchCUtil.unseal(s.lingering);
        s.worryUntil = 0;
        // The K_TELL labels on others are cleared unless method_14239 holds for the user.
        if (!rt.p.method_14239()) {
            BatchCUtil.clearOthers(rt.p, K_TELL);
        }
    }

    // ---- commander brain ----

    static boolean ruleUp(Ctx c) {
        // Condition helpers for the playbook options below.
        return ((State) c.st()).rule != null;
    }

    static boolean holding(Ctx c) {
        return !((State) c.st()).pieces.isEmpty();
    }

    @Override
    public Playbook playbook() {
        // Options and weights for the computer-driven fighter; each when clause reads State or the
        // meter, so an option is only offered when its move can act.
        return new Playbook("Keep a few blocks away (the shadow gives memories back): set a rule on the move they "
                + "just used, lay the chessboard where they walk, lash them with the chain, read any piece you "
                + "take, and Checkmate when you hold their pieces")
                .range(3.4).keepAway(2.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.5).weight(3))
                .opt(Opt.tap(Slot.HEAVY).range(2.0, 4.8).weight(4).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.HEAVY).range(2.0, 4.8).weight(3))
                // no rule up and the meter to act -> say which move they may not use
                .opt(Opt.tap(Slot.SIGNATURE).range(2, 11).weight(6)
                        .when(c -> !ruleUp(c) && c.trt != null && c.meter() >= RULE_COST))
                // an unread piece in hand -> read it
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).noLos().weight(5)
                        .when(c -> (c.rt.kit.hudFlags(c.rt) & 8) != 0))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.4).weight(4).when(c -> holding(c) && c.closing()))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.0).weight(3).when(c -> c.hp() < 0.35f))
                // checkmate: crush once the target's pieces are held
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 20).noLos().weight(10)
                        .when(c -> c.meter() >= ULT_COST && holding(c) && piecesOf(c.rt, c.target) > 0))
                .custom(c -> {
                    // The board is laid by hand: only with none down, Special 1 ready, at least 30
                    // meter, the target 3.5 to 10 away and closing.
                    State s = (State) c.st();
                    if (s.board == null && c.ready(Slot.SPECIAL_1) && c.meter() >= 30.0f
                            && c.dist > 3.5 && c.dist < 10 && c.closing()) {
                        // Aimed at the point method_35590 gives between the target and this
                        // fighter with 0.35, so the board lands on the path the target walks.
                        c.tapAt(Slot.SPECIAL_1, c.target.method_19538().method_35590(c.me.method_19538(), 0.35));
                        return true;
                    }
                    return false;
                });
    }

    // ================================================================
    // Moves
    // ================================================================

    /** CHAIN LASH: a chained limb out to five blocks - 3.2 dmg, 12 stun, knocked back but never off a ledge. The poke. */
    static final class ChainLash extends Move {
        ChainLash() {
            super("Chain Lash", 60);
            stamina = 8;
            info = "7-tick windup: a limb flung out on its chain, 5 reach: 3.2 dmg, 12 stun, knocked 1.2 blocks "
                    + "away (never off a ledge). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Seven-tick windup; the hit is resolved on tick 7 in tick().
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_24064, 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(4);
                // Only the first entity along a 5-long, 0.7-wide line from the look direction is
                // tested.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 5.0, 0.7);
                rt.sound(class_3417.field_24061, 1.0f, 1.3f);
                // A miss or a teammate costs 14 recovery.
                if (e == null || BatchCUtil.teammate(rt.p, e)) {
                    rt.recover(14);
                    return t < 14;
                }
                // The push direction drops the vertical part, so the knockback stays flat; the hit
                // passes through BatchCUtil.safe before landing.
                class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                Hit h = Hit.of(rt.p, e, 3.2f).stun(12).push(1.2, 0.1)
                        .dir(new class_243(d.field_1352, 0.0, d.field_1350)).flags(1);
                h.origin = rt.p.method_19538();
                Combat.hit(BatchCUtil.safe(h));
            }
            // After tick 7, the action lasts until tick 12, whether it hit or missed.
            return t < 12;
        }
    }

    /** HOUSE RULE: point at the one you face (12 blocks) - a rule goes up over the move they used last. Break it and
     *  the move is forgotten for up to five seconds and its user stands blank. 15 Memories. */
    static final class HouseRule extends Move {
        HouseRule() {
            super("House Rule", 100);
            stamina = 6;
            resourceCost = 15;
            info = "15 Memories. 6-tick point at the one you face (12 blocks): a rule goes up over them for 8 s - "
                    + "RULE: NO <the move they used last> (their heavy if they haven't used one). Use it and the "
                    + "rule is broken: the move is cut short, forgotten for up to 5 s (the shared seal budget), they "
                    + "stand blank for 10 ticks (stunned, no damage, through guard), and its chess piece orbits you "
                    + "for 10 s. Keeping the rule costs them nothing; putting your stand away lifts it. Nobody "
                    + "with a stand in front: no Memories spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the meter; the cost is taken at tick 6, so a failed target search spends
            // nothing.
            if (rt.resource < RULE_COST) {
                rt.deny("Needs " + (int) RULE_COST + " Memories");
                BatchCUtil.refuse(rt, Slot.SIGNATURE, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Six-tick point; the rule is placed in tick() at t == 6.
            rt.anim(11);
            rt.windup(6);
            rt.sound(class_3417.field_17481, 1.0f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // The target comes from BatchCUtil.findTarget with 12 and 25.
                class_1309 e = BatchCUtil.findTarget(rt, 12.0, 25.0);
                StandRuntime ort = e == null ? null : StandManager.get(e);
                // A target without a stand runtime could never break a rule, so the move ends with
                // 8 recovery and a 20-tick short cooldown instead of spending.
                if (ort == null) {
                    rt.deny(e == null ? "Nobody in front to set a rule for" : "They have no stand to break a rule with");
                    rt.recover(8);
                    BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 20);
                    return false;
                }
                // If the meter dropped below the cost during the windup, the move ends with
                // nothing placed.
                if (!rt.spendResource(RULE_COST)) {
                    return false;
                }
                State s = (State) rt.st();
                // Any earlier rule is lifted first, keeping the limit at one rule at a time.
                clearRule(rt);
                int now = rt.now();
                // The ruled slot is the target's last-used move at this tick, chosen by lastUsed.
                Slot slot = lastUsed(ort, now);
                String name = moveName(ort, slot);
                StandProjectileEntity piece = BatchCUtil.flier(rt, pieceFor(slot),
                        e.method_33571().method_1031(0, 0.9, 0), 0.7f);
                // cooldownUntil is snapshotted now so that broke() can tell a cooldown fired after
                // this moment.
                s.rule = new Rule(e, ort, slot, name, now, now + RULE_LIFE,
                        ort.cooldownUntil[slot.ordinal()], piece);
                Tags.show(e, K_RULE, "RULE: NO " + name.toUpperCase(Locale.ROOT) + " "
                        + BatchCUtil.wholeSecs(RULE_LIFE) + "s", 0xFFC79CFF, 15);
                if (e instanceof class_3222 sp) {
                    BatchCUtil.cue(sp, 882, RULE_LIFE, slot.ordinal(), 0, rt.p.method_5628());
                }
                rt.soundAt(e.method_19538(), class_3417.field_26980, 1.0f, 1.2f);
                rt.level().method_14199(PETAL, e.method_23317(), e.method_23318() + 2.2, e.method_23321(), 8,
                        0.3, 0.1, 0.3, 0.02);
            }
            // The action lasts until tick 10 whatever happened at tick 6.
            return t < 10;
        }

        @Override
        public String label(int hudFlags) {
            // The label stays the move name for every HUD flag value.
            return name;
        }
    }

    /** THE CHESSBOARD: a 3x3 board where you aim - the first enemy to stand on it owes a memory. */
    static final class Chessboard extends Move {
        Chessboard() {
            super("Chessboard", 140);
            stamina = 6;
            resourceCost = 20;
            info = "20 Memories: a 3x3 chessboard on the floor where you aim (within 10, slid back if someone "
                    + "stands there), set after 15 ticks, for 12 s (1 at most). RULE: KEEP OFF - the first enemy "
                    + "to stand on it loses a memory: the move they used last is forgotten for up to 4 s, they "
                    + "stand blank for 10 ticks (stunned, no damage, through guard), and its piece orbits you. "
                    + "Putting your stand away folds it up";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the meter; start() spends it without a second check.
            if (rt.resource < BOARD_COST) {
                rt.deny("Needs " + (int) BOARD_COST + " Memories");
                BatchCUtil.refuse(rt, Slot.SPECIAL_1, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // start() places the board at once and returns false, so there is no windup.
            State s = (State) rt.st();
            class_3218 level = rt.level();
            // The board starts where BatchCUtil.aimFloor points, with 10 and 3.5.
            class_243 at = BatchCUtil.aimFloor(rt, 10.0, 3.5);
            class_243 me = rt.p.method_19538();
            int i = 0;
            // While the spot is occupied, the centre slides 0.5 toward the user, at most 10 times,
            // stopping once method_37267 of the gap is under 0.6. Example: aim 6 east of the user,
            // occupied, moves to 5.5 east.
            while (i < 10 && occupied(rt, at)) {
                class_243 back = me.method_1020(at);
                if (back.method_37267() < 0.6) {
                    break;
                }
                // Each step is flattened and re-floored, so the board stays on the ground.
                at = BatchCUtil.floor(rt,
                        at.method_1019(new class_243(back.field_1352, 0.0, back.field_1350).method_1029().method_1021(0.5)));
                i++;
            }
            // Still occupied after sliding: the board goes 2 behind the user's flat look.
            if (occupied(rt, at)) {
                at = BatchCUtil.floor(rt, me.method_1019(rt.flatLook().method_1021(-2.0)));
            }
            // Spent after placement, since no path below can fail.
            rt.spendResource(BOARD_COST);
            // Any earlier board is folded, so at most one exists.
            clearBoard(rt);
            // Example: laid at tick 1000, it arms at 1015 and folds at 1255.
            Board b = new Board(at, rt.now() + BOARD_ARM, rt.now() + BOARD_ARM + BOARD_LIFE);
            // A 4-by-4 grid of 0.75 tiles covers a 3-block square; the two block states alternate
            // by the parity of x + z to form the checkerboard.
            for (int x = 0; x < 4; x++) {
                for (int z = 0; z < 4; z++) {
                    class_2680 state = ((x + z) % 2 == 0 ? class_2246.field_10458 : class_2246.field_10107)
                            .method_9564();
                    class_8113 d = SceneDressing.block(level, state,
                            at.method_1031(-1.5 + x * 0.75, 0.01, -1.5 + z * 0.75), 0.75f, 0.04f, 0.75f, 0f);
                    // SceneDressing.block can return null; those tiles are skipped.
                    if (d != null) {
                        b.tiles.add(d);
                    }
                }
            }
            s.board = b;
            rt.anim(11);
            rt.soundAt(at, class_3417.field_14718, 1.0f, 0.8f);
            level.method_14199(MARBLE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 16, 1.0, 0.05, 1.0, 0.01);
            return false;
        }

        static boolean occupied(StandRuntime rt, class_243 at) {
            // Any entity other than the user or a SandFigureEntity within a 2-block square counts,
            // teammates included.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 3.0)) {
                if (e instanceof SandFigureEntity || e == rt.p) {
                    continue;
                }
                if (Math.abs(e.method_23317() - at.field_1352) < 2.0 && Math.abs(e.method_23321() - at.field_1350) < 2.0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** READ A MEMORY: read the newest piece in your hand, or - with none - the one you face. The first read on a
     *  piece hurts its owner and gives Memories. */
    static final class ReadAMemory extends Move {
        /**
         * Ticks before the read lands, for piece reads only.
         */
        static final int READ_WINDUP = 6;

        ReadAMemory() {
            super("Read a Memory", 60);
            stamina = 4;
            info = "Touch the newest piece you hold (6 ticks; READING YOUR MEMORY over its owner): for 6 s you "
                    + "read its owner (their moves and cooldowns under the target panel) and see them through "
                    + "walls; the first touch on each piece also makes its owner feel it - 1.5 dmg through guard, "
                    + "6 stun - and gives +10 Memories. No piece: touch the one in front (3 blocks) and read them "
                    + "for 3 s. Nothing: 1 s cooldown";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Reset so that obj starts empty; tick() and end() rely on obj to know whether a piece
            // was chosen.
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            rt.anim(17);
            // The newest piece is the last in the list.
            Piece p = s.pieces.isEmpty() ? null : s.pieces.get(s.pieces.size() - 1);
            // If the newest piece's owner is not live, the move falls through to touching whoever
            // is in front, even when older pieces are held.
            if (p != null && BatchCUtil.live(p.owner)) {
                d.obj = p;
                rt.windup(READ_WINDUP);
                // The owner is warned only before the first read of that piece.
                if (!p.read) {
                    Tags.show(p.owner, K_TELL, "READING YOUR MEMORY", 0xFFC79CFF, 8);
                }
                rt.sound(class_3417.field_26941, 1.0f, 1.4f);
                return true;
            }
            // Without a piece, reading someone within 3 in front gives 60 ticks of intel and
            // reveal and ends at once.
            class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.0, 0.6);
            if (e != null && BatchCUtil.fighter(e) && !BatchCUtil.teammate(rt.p, e)) {
                BatchCUtil.intel(rt, e, 60);
                Net.reveal(rt.p, List.of(e), 60);
                rt.sound(class_3417.field_26980, 0.8f, 1.6f);
                return false;
            }
            // Nothing to read: 8 recovery and a 20-tick short cooldown.
            rt.recover(8);
            BatchCUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
            return false;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Holds through the windup without acting.
            if (t < READ_WINDUP) {
                return true;
            }
            // Only piece reads reach this branch; a touch read already ended in start().
            if (t == READ_WINDUP && d.obj instanceof Piece p) {
                State s = (State) rt.st();
                // The owner may have stepped on the shadow during the windup, taking the piece
                // back.
                if (!s.pieces.contains(p) || !BatchCUtil.live(p.owner)) {
                    return false; // taken back mid-windup: nothing to read
                }
                // A piece read gives 120 ticks of intel and reveal, double the touch read.
                BatchCUtil.intel(rt, p.owner, 120);
                Net.reveal(rt.p, List.of(p.owner), 120);
                class_243 a = p.view == null ? rt.p.method_19538().method_1031(0, 2.0, 0) : p.view.method_19538();
                rt.level().method_14199(MARBLE, a.field_1352, a.field_1351, a.field_1350, 10, 0.15, 0.15, 0.15, 0.02);
                rt.sound(class_3417.field_43154, 1.0f, 1.6f);
                // The first read of a piece pays +10 Memories and lands a 1.5-damage, 6-stun hit
                // on its owner; repeat reads only show intel.
                if (!p.read) {
                    p.read = true;
                    rt.addResource(10);
                    Hit h = Hit.of(rt.p, p.owner, READ_DMG)
                            .stun(6).flags(2064);
                    h.origin = p.owner.method_19538();
                    Combat.hit(h);
                    rt.level().method_14199(MARBLE, p.owner.method_23317(), p.owner.method_23318() + 2.1,
                            p.owner.method_23321(), 10, 0.2, 0.2, 0.2, 0.04);
                    rt.soundAt(p.owner.method_19538(), class_3417.field_26982, 1.2f, 0.7f);
                }
            }
            // Ends four ticks after the read.
            return t < READ_WINDUP + 4;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clears the reading label on the owner however the action ended, including when
            // interrupted.
            ActionData d = ActionData.of(rt);
            if (d.obj instanceof Piece p && p.owner != null) {
                Tags.clear(p.owner, K_TELL);
            }
        }
    }

    /** DON'T WORRY ME: the next real hit in the window is halved - and whoever threw it broke a rule. */
    static final class DontWorryMe extends Move {
        /**
         * Has no stamina cost, unlike the other moves here.
         */
        DontWorryMe() {
            super("Don't Worry Me", 120);
            info = "10-tick window: the next hit (not grabs, ultimates or damage over time) is halved and the "
                    + "attacker (within 16) broke your rule: the move they used last is forgotten for up to "
                    + "3 s and its piece orbits you. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Reset clears the flag that onIncoming sets when the window catches a hit.
            ActionData.reset(rt);
            ((State) rt.st()).worryUntil = rt.now() + 10;
            // The window is 10 ticks from now, checked against worryUntil by onIncoming.
            rt.anim(6);
            rt.sound(class_3417.field_26980, 0.8f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Particles every 3 ticks while the window is open.
            ActionData d = ActionData.of(rt);
            if (t <= 10 && t % 3 == 0) {
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3));
                rt.level().method_14199(PETAL, c.field_1352, c.field_1351 + 1.0, c.field_1350, 3, 0.3, 0.4, 0.3, 0.01);
            }
            // On tick 11, if no hit was caught, the move pays 14 recovery.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // The action runs through tick 10; with a caught hit it runs through tick 13.
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Ending always shuts the catch window, so a hit after the action cannot be halved.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).worryUntil = 0;
        }
    }

    /** PILLOW HOP: a light back-step to keep distance. */
    static final class PillowHop extends Move {
        PillowHop() {
            super("Pillow Hop", 70);
            stamina = 10;
            info = "A hop of about 5 blocks straight back from where you're looking";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Backward along the flat look direction, so the hop ignores pitch.
            class_243 back = rt.flatLook().method_1021(-1.0);
            // 0.65 of the backward direction horizontally and 0.42 upward.
            rt.velocity(new class_243(back.field_1352 * 0.65, 0.42, back.field_1350 * 0.65));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(PETAL, f.field_1352, f.field_1351 + 0.2, f.field_1350, 8, 0.3, 0.1, 0.3, 0.02);
            rt.sound(class_3417.field_15181, 1.0f, 1.2f);
            // Instant: the velocity does the work and no action continues.
            return false;
        }
    }

    /** CHECKMATE: crush every held piece at once, or rip a memory from the one in front when none are held. */
    static final class Checkmate extends Move {
        Checkmate() {
            super("Checkmate", 800);
            stamina = 10;
            resourceCost = 60;
            input = "";
            info = "60 Memories. 12-tick telegraph (CHECKMATE over everyone whose piece you hold, within 24): "
                    + "then every piece is crushed - 3.5 dmg per piece (2 per person at most, 7), unblockable. "
                    + "They can still step on your shadow during the telegraph to take their pieces back. "
                    + "Holding none: the one you face (8 blocks) has a memory ripped out - 3 dmg and the move "
                    + "they used last forgotten for up to 3 s. Nobody: no Memories spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Memories");
                BatchCUtil.refuse(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Marks owners who are live and within 24, in the order of their first held piece.
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // Each owner appears once, however many pieces they have.
            List<class_1309> marked = new ArrayList<>();
            for (Piece p : s.pieces) {
                if (BatchCUtil.live(p.owner) && p.owner.method_5739(rt.p) <= 24.0f && !marked.contains(p.owner)) {
                    marked.add(p.owner);
                }
            }
            // No eligible owners switches to rip mode on the one in front within 8; flag marks
            // that mode for tick().
            if (marked.isEmpty()) {
                class_1309 e = BatchCUtil.findTarget(rt, 8.0, 30.0);
                // Nobody at all: 100-tick short cooldown, 10 recovery, nothing spent.
                if (e == null) {
                    rt.deny("No pieces held and nobody in front");
                    BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    rt.recover(10);
                    return false;
                }
                d.target = e;
                d.flag = true;
                marked.add(e);
            }
            // The marked list is kept in ActionData so that tick() and end() use the same set.
            d.obj = marked;
            for (class_1309 e : marked) {
                Tags.show(e, K_MATE, "CHECKMATE!", 0xFFFF5A5A, 16);
                if (e instanceof class_3222 sp) {
                    BatchCUtil.cue(sp, 884, 12, d.flag ? 1 : 0, 0, rt.p.method_5628());
                }
            }
            // Shows a 14-long K_TELL label to others; end() clears it.
            BatchCUtil.showOthers(rt.p, K_TELL, "CALIFORNIA KING BED", 0xFFC79CFF, 14);
            rt.anim(7);
            // The windup is the telegraph in which marked owners can still reach the shadow.
            rt.windup(MATE_WINDUP);
            rt.sound(class_3417.field_17265, 1.0f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Pieces may have left s.pieces during the windup, so it is read again here rather
            // than copied.
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            // Falls back to an empty list if obj is not a List, so the loops simply do nothing.
            @SuppressWarnings("unchecked")
            List<class_1309> marked = d.obj instanceof List<?> l
                    ? (List<class_1309>) l : List.of();
            // Navy particles over each live marked target every 3 ticks of the windup.
            if (t < MATE_WINDUP) {
                if (t % 3 == 0) {
                    for (class_1309 e : marked) {
                        if (BatchCUtil.live(e)) {
                            rt.level().method_14199(NAVY, e.method_23317(), e.method_23318() + 2.4, e.method_23321(),
                                    3, 0.2, 0.1, 0.2, 0);
                        }
                    }
                }
                return true;
            }
            if (t == MATE_WINDUP) {
                // If the meter dropped below 60 during the windup, the move ends with no effect.
                if (!rt.spendResource(ULT_COST)) {
                    return false;
                }
                rt.anim(4);
                // Rip mode: hits only if the target is live, within 9, and in line of sight; then
                // it steals their last-used move, which also adds 15 Memories.
                if (d.flag) {
                    class_1309 e = d.target;
                    if (BatchCUtil.live(e) && e.method_5739(rt.p) <= 9.0f
                            && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                        Hit h = Hit.of(rt.p, e, RIP_DMG)
                                .stun(10).flags(80);
                        h.origin = rt.p.method_19538();
                        Combat.hit(h);
                        StandRuntime ort = StandManager.get(e);
                        steal(rt, e, ort == null ? null : lastUsed(ort, rt.now()), MATE_SEAL);
                    }
                } else {
                    // Crush mode: every held piece of each marked owner is destroyed; an owner who
                    // took their pieces back during the telegraph has none left and takes no hit.
                    for (class_1309 e : marked) {
                        int n = 0;
                        // Walked backward because pieces are removed from the same list.
                        for (int i = s.pieces.size() - 1; i >= 0; i--) {
                            Piece p = s.pieces.get(i);
                            if (p.owner == e) {
                                s.pieces.remove(i);
                                // The seals move to lingering instead of being unsealed, so the
                                // forgotten move stays sealed until its own end.
                                s.lingering.addAll(p.seals);
                                class_243 a = p.view == null ? rt.p.method_19538() : p.view.method_19538();
                                rt.level().method_14199(MARBLE, a.field_1352, a.field_1351, a.field_1350, 16,
                                        0.2, 0.2, 0.2, 0.08);
                                BatchCUtil.removeFlier(p.view);
                                // Called after removal so the stolen label clears once the owner
                                // has no piece left.
                                forgetCue(rt, p);
                                n++;
                            }
                        }
                        // At most two pieces are counted. Example: three held pieces give 3.5
                        // times 2 = 7 damage.
                        n = Math.min(n, 2);
                        if (n > 0 && BatchCUtil.live(e)) {
                            Hit h = Hit.of(rt.p, e, CRUSH_DMG * n)
                                    .stun(10).flags(80);
                            h.origin = e.method_19538();
                            Combat.hit(h);
                            rt.level().method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1.2,
                                    e.method_23321(), 14, 0.3, 0.4, 0.3, 0.1);
                            rt.soundAt(e.method_19538(), class_3417.field_15081, 1.2f, 0.6f);
                        }
                    }
                }
            }
            // The action lasts 8 ticks past the telegraph.
            return t < MATE_WINDUP + 8;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clears the CHECKMATE label from every marked entity, whether the action finished or
            // was interrupted.
            ActionData d = ActionData.of(rt);
            if (d.obj instanceof List<?> l) {
                for (Object o : l) {
                    if (o instanceof class_1309 e) {
                        Tags.clear(e, K_MATE);
                    }
                }
            }
            // The others' K_TELL labels are cleared unless method_14239 holds for the user, as in
            // onRemove.
            if (!rt.p.method_14239()) {
                BatchCUtil.clearOthers(rt.p, K_TELL);
            }
        }
    }
}
