/*
 * Implements a stand kit whose moves all spend a regrowing Hair resource and whose attacks plant
 * counted strands in targets, which later moves consume for extra effects. Per-user state lives in
 * one State object from newState. It holds the strand map keyed by target, the white-hair lockout,
 * the single hair-tie, the veil window and the ultimate's carpet and wrapped list. Moves and hit
 * hooks call plant to add strands and useStrands or cut to remove them. tick runs each tick to
 * track, expire or snap strands, regrow Hair, drag a tied target and resolve a pending crush,
 * while onRemove undoes all of it and playbook sets when an NPC picks each slot.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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
import java.util.List;
import java.util.Map;

/**
 * Part IV - Love Deluxe (Yukako Yamagishi): plants hair strands in people, then uses them.
 *
 * RESOURCE — Hair. Every skill spends it; regrows ~2/s (+1/s per foe carrying your
 * strands, max +3). Using a move without enough Hair overextends: Hair goes WHITE for 4 s
 * and won't grow or move. EXTRA — Strands planted in people (each foe carrying them ups Hair regen).
 *
 * UNIQUE — Hair Strands: Graft plants them in whoever it touches; cuts, fire, or 16 blocks
 * snap them. Hoist hauls them by it, Hair Link ties them to the floor or burns them with it,
 * Love Deluxe wraps them in it.
 */
public class LoveDeluxe extends StandKit {

    /**
     * ARGB colour shared by the strand lines and the floor tie line.
     */
    static final int HAIR = 0xFF22140F;
    /**
     * Particle effect reused for every hair burst, spray and carpet puff in the kit.
     */
    static final net.minecraft.class_2390 LOCKS = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.13f, 0.08f, 0.06f), 1.0f);

    /**
     * A target holds at most 5 strands, and each plant keeps the whole stack alive for 200 ticks
     * (10 s) from the latest plant.
     */
    static final int MAX_STRANDS = 5, STRAND_TICKS = 200;
    /**
     * tick drops strands on a target farther than this from the user, and Hoist and Hair Link only
     * look this far for a bearer.
     */
    static final double STRAND_RANGE = 16.0;
    static final int WHITE_TICKS = 80;  // 4 s of white hair

    /**
     * Per-target stack: how many strands, the tick they expire at, and the one visible line drawn
     * back to the user.
     */
    static final class Strands {
        int count, until;
        LineEntity line;
    }
    /**
     * Kit state for one user; every field is read and written through rt.st() cast to this type.
     */
    static final class State {
        /**
         * Keyed by target; plant adds entries, and cut or the tick sweep removes them.
         */
        final Map<net.minecraft.class_1309, Strands> strands = new HashMap<>();
        /**
         * Tick until which Hair is white: no regen, and hairReady refuses moves.
         */
        int whiteUntil;
        /**
         * Records that the white label was shown, so it is cleared once when the lockout ends.
         */
        boolean whiteShown;
        // hair-tie (Link without fire)
        net.minecraft.class_1309 tied;
        /**
         * Point the tied target is leashed to, fixed where they stood when tied.
         */
        net.minecraft.class_243 tiePos;
        /**
         * Only one tie exists at a time; untie resets all three fields together.
         */
        int tiedUntil; LineEntity tieLine;
        // Hair Veil window
        int veilUntil;
        // Love Deluxe
        final List<net.minecraft.class_8113> carpet = new ArrayList<>();
        /**
         * Targets caught when the ultimate closes, waiting for the crush at crushAt; a crushAt of
         * 0 means no crush is pending.
         */
        final List<net.minecraft.class_1309> wrapped = new ArrayList<>();
        int crushAt, carpetUntil;
        /**
         * Point the ultimate was cast from; the carpet rings and both range checks are measured
         * from it.
         */
        net.minecraft.class_243 ultCentre;
    }
    /**
     * Fresh State per call, with an empty strand map and no tie, veil window or pending crush.
     */
    @Override public Object newState() { return new State(); }

    public LoveDeluxe() {
        super("love_deluxe", "Love Deluxe");
        this.rig = RigFamily.OBJECT; this.wrapsUser = true;
        this.palette = new int[]{0x2A1A14, 0x5A3328, 0xE86FA0, 0xFFD6E6};
        this.resourceName = "Hair"; this.resourceColor = 0xFFC0507F;
        this.extraName = "Strands";
        // Player-facing text only; the costs it quotes match the amounts each move passes to
        // spendHair, and the regen matches tick.
        this.resourceHow = "Hair is how much you can still grow: it regrows 2/s, +1/s for every"
                + " foe within 16 carrying your strands (max +3). Spend it on Graft (15), Hair Fist"
                + " (5), Hoist (20), Hair Link (15), Hair Stride (5) and Love Deluxe (50, never"
                + " on credit). Using a move without enough Hair overextends: it goes white and"
                + " won't grow or move for 4 s.";
        this.role = "Hair grafter / binder"; this.canonStats = "BBCAEB"; this.user = "Yukako Yamagishi"; this.part = 4;
        this.plan = "Plant your hair in them, then use the hair you planted - hoist them by it, tie it to the floor or link it to fire - without overgrowing until it turns white.";

        set(Slot.JAB, new ChainJab("Tress Lash", 3, 5,
                Strike.of(1.35f).reach(3.8).radius(0.7).stun(5).push(0.4).sound(net.minecraft.class_3417.field_14628, 1.3f),
                Strike.of(1.7f).reach(3.8).radius(0.7).stun(9).push(0.8).sound(net.minecraft.class_3417.field_14628, 0.9f))
                .anims(new int[]{9, 14}, 14).info("2 hair lashes, 3.8 blocks: 1.35 + 1.7 dmg. The second plants 1 strand"));
        set(Slot.HEAVY, new HairFist());
        set(Slot.SIGNATURE, new Graft());
        set(Slot.SPECIAL_1, new Hoist());
        set(Slot.SPECIAL_2, new HairLink());
        set(Slot.DEFENSIVE, new HairVeil());
        set(Slot.MOBILITY, new HairStride());
        set(Slot.ULTIMATE, new CoveredInLove());
    }
    /**
     * Hair starts at 100; spendHair takes each move's cost out of this.
     */
    @Override public float startResource() { return 100; }

    // ---- resource discipline ----

    static boolean white(StandRuntime rt) { return rt.now() < ((State) rt.st()).whiteUntil; }

    /** Whether a Hair move may start: not while the hair is white, not with no Hair left. */
    static boolean hairReady(StandRuntime rt, String what) {
        // Checked before the empty check so the white message wins, since overextending also
        // leaves Hair at 0.
        if (white(rt)) { rt.deny("Your hair is white - it won't move"); return false; }
        // Anything above 0.5 passes, so a move can start with far less Hair than it costs and then
        // overextend in spendHair; e.g. Hoist (cost 20) may start with 3 Hair.
        if (rt.resource <= 0.5f) { rt.deny(what + ": no hair left to grow"); return false; }
        return true;
    }
    /** Spends Hair; without enough it overextends into white hair. */
    static void spendHair(StandRuntime rt, float cost) {
        // With enough Hair the cost is paid normally and nothing else happens.
        if (rt.resource >= cost) { rt.spendResource(cost); return; }
        // Otherwise the remaining Hair is wiped and the move still goes ahead; the penalty is 80
        // ticks of white hair, during which tick adds no regen.
        rt.resource = 0;
        State s = (State) rt.st(); s.whiteUntil = rt.now() + WHITE_TICKS;
        Tags.show(rt.p, "ld_white", "WHITE HAIR", 0xFFF0F0F0, 20);
        rt.sound(net.minecraft.class_3417.field_14983, 1f, 0.6f);
        rt.level().method_14199(net.minecraft.class_2398.field_23956, rt.p.method_23317(),
                rt.p.method_23318() + 0.3, rt.p.method_23321(), 30, 0.6, 0.2, 0.6, 0.02);
    }

    // ---- strands ----

    static int strandsOn(StandRuntime rt, net.minecraft.class_1309 e) {
        // A target with no entry counts as 0 strands.
        Strands st = ((State) rt.st()).strands.get(e); return st == null ? 0 : st.count;
    }
    static void plant(StandRuntime rt, net.minecraft.class_1309 e, int n) {
        // Null targets, the user, sand figures and targets failing method_5805 get nothing, and no
        // map entry is made for them.
        if (e == null || e == rt.p || e instanceof SandFigureEntity || !e.method_5805()) return;
        State s = (State) rt.st();
        Strands st = s.strands.computeIfAbsent(e, k -> new Strands());
        // Stacks cap at MAX_STRANDS: 4 strands plus a 2-strand Graft gives 5, not 6.
        st.count = Math.min(MAX_STRANDS, st.count + n);
        // Every plant resets the expiry of the whole stack, not just of the new strands.
        st.until = rt.now() + STRAND_TICKS;
        // A line is made only when the target has none or its old one was removed, so repeat
        // plants reuse the same line.
        if (st.line == null || st.line.method_31481()) {
            LineEntity l = Shots.line(rt, 0, HAIR);
            l.startAt(strandAnchor(rt, e)).endAt(e, e.method_17682() + 0.75f);
            // The line has two points: a hit whose tags share a bit with 0x404 costs 2 and severs
            // it at once, and any other hit costs 1, so two plain hits are needed.
            l.hp = 2;
            l.listener = (line, by, tags) -> {
                line.hp -= (tags & 0x404) != 0 ? 2 : 1;
                rt.soundAt(line.method_19538(), net.minecraft.class_3417.field_14975, 0.8f, 1.5f);
                // Reaching 0 drops the whole stack through cut, not just one strand.
                if (line.hp <= 0) cut(rt, e, "HAIR CUT");
            };
            Shots.addLine(rt, l); st.line = l;
        }
        strandLabel(e, st);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15181, 0.8f, 1.6f);
    }
    /** Where a strand visibly anchors: beside the user, up to 1 block toward the target. */
    static net.minecraft.class_243 strandAnchor(StandRuntime rt, net.minecraft.class_1309 e) {
        // Base sits above the user's position by their method_17682 value plus 0.75.
        net.minecraft.class_243 base = rt.p.method_19538().method_1031(0, rt.p.method_17682() + 0.75, 0);
        // Horizontal offset only, since the y part is multiplied by 0.
        net.minecraft.class_243 to = e.method_19538().method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
        // A target straight above or below gives a near-zero offset, so the base is returned
        // rather than dividing by len.
        double len = to.method_1033(); if (len < 0.001) return base;
        // The factor min(1, len*0.5)/len sets how far along the flat offset the anchor moves: a
        // target 10 blocks away gives 0.1 of it (1 block), one 1 block away gives 0.5 (half a
        // block).
        return base.method_1019(to.method_1021(Math.min(1.0, len * 0.5) / len));
    }
    static void strandLabel(net.minecraft.class_1309 e, Strands st) {
        // Shows the current stack size; tick re-shows it every 10 ticks while the stack lives.
        Tags.show(e, "ld_hair", "HAIR x" + st.count, 0xFFFF8AC8, 15);
    }
    static void cut(StandRuntime rt, net.minecraft.class_1309 e, String why) {
        // The entry is removed first, so a second cut on the same target finds nothing and only
        // clears tags again.
        State s = (State) rt.st(); Strands st = s.strands.remove(e);
        if (st != null && st.line != null && !st.line.method_31481()) st.line.method_31472();
        Tags.clear(e, "ld_hair");
        // A null reason removes silently, as useStrands does when the last strand is spent.
        if (why != null) Tags.show(e, "ld_cut", why, 0xFF7CFF7C, 25);
    }
    /** Consume up to n strands from e; returns how many were used. */
    static int useStrands(StandRuntime rt, net.minecraft.class_1309 e, int n) {
        State s = (State) rt.st(); Strands st = s.strands.get(e); if (st == null) return 0;
        // Takes only what is there: asking for 2 from a stack of 1 uses 1 and returns 1.
        int used = Math.min(n, st.count); st.count -= used;
        // An emptied stack is cut with no label, so its line goes away along with the entry.
        if (st.count <= 0) cut(rt, e, null); else strandLabel(e, st);
        return used;
    }
    /** The hairiest reachable foe (aim-first). */
    static net.minecraft.class_1309 hairTarget(StandRuntime rt, double range) {
        State s = (State) rt.st();
        // A target under the aim wins whenever it has any strands, even if another bearer has
        // more.
        net.minecraft.class_1309 aimed = BatchCUtil.findTarget(rt, range, 30);
        if (aimed != null && strandsOn(rt, aimed) > 0) return aimed;
        // bc starts at 0, so only stacks with at least one strand can be picked; on a tie the
        // entry the HashMap yields first wins.
        net.minecraft.class_1309 best = null; int bc = 0;
        for (Map.Entry<net.minecraft.class_1309, Strands> en : s.strands.entrySet()) {
            net.minecraft.class_1309 e = en.getKey();
            // Skips bearers failing method_5805, with a method_37908 different from the user's, or
            // beyond range by method_5739.
            if (!e.method_5805() || e.method_37908() != rt.p.method_37908() || e.method_5739(rt.p) > range) continue;
            // Line of sight between the two method_33571 points is also required, so a bearer
            // behind cover is not picked.
            if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
            if (en.getValue().count > bc) { bc = en.getValue().count; best = e; }
        }
        // Null when nobody qualifies; Hoist and Hair Link then deny and set a short cooldown.
        return best;
    }

    static void untie(StandRuntime rt) {
        State s = (State) rt.st();
        // The line is removed only if it still exists, because the tie line's own listener can
        // call untie after the line was hit.
        if (s.tieLine != null && !s.tieLine.method_31481()) s.tieLine.method_31472();
        if (s.tied != null) Tags.clear(s.tied, "ld_tied");
        // Clearing tied ends the tie branch in tick.
        s.tieLine = null; s.tied = null; s.tiedUntil = 0;
    }

    /**
     * Bit 1 is set while the hair is white, and 0 is returned otherwise.
     */
    @Override public int hudFlags(StandRuntime rt) { return white(rt) ? 1 : 0; }
    @Override public int extra(StandRuntime rt) {
        // Sums strands over every tracked target: 3 on one foe and 2 on another gives 5.
        int n = 0; for (Strands st : ((State) rt.st()).strands.values()) n += st.count; return n;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 4096 or 64 never plant here.
        if (hit.has(4096) || hit.has(64)) return;
        // Only a jab-chain hit whose ActionData count is 1 plants, the lash the jab's info names
        // as the second; hits from other slots never plant here.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab && ActionData.of(rt).count == 1)
            plant(rt, hit.target, 1);
    }

    // ---- Hair Veil ----
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Active only while the current action is HairVeil and before veilUntil, and only for hits
        // with an attacker and none of flags 64, 32 or 4096; any other hit passes through
        // unchanged.
        if (!(rt.action instanceof HairVeil) || rt.now() >= s.veilUntil
                || hit.attacker == null || hit.has(64) || hit.has(32) || hit.has(4096)) return false;
        // The first qualifying hit spends the window: veilUntil 0 stops a second hit being halved,
        // and flag makes HairVeil.tick end the move without whiff recovery.
        ActionData.of(rt).flag = true; s.veilUntil = 0;
        // Halves the damage, e.g. 4 becomes 2.
        hit.damage *= 0.5f;
        net.minecraft.class_1309 a = hit.attacker;
        // A strand goes only to an attacker whose hit has flag 1 and who stands closer than 4.5
        // blocks.
        if (hit.has(1) && a.method_5739(rt.p) < 4.5) plant(rt, a, 1);
        // Flat direction from the attacker to the user, used as the slide direction.
        net.minecraft.class_243 away = rt.p.method_19538().method_1020(a.method_19538()).method_18805(1, 0, 1);
        // No slide when user and attacker share a spot (tiny vector), or when the point 1.2 blocks
        // along fails the BatchCUtil stand check.
        if (away.method_1027() > 1e-4 && BatchCUtil.safeStand(rt.level(),
                rt.p.method_19538().method_1019(away.method_1029().method_1021(1.2))))
            rt.velocity(new net.minecraft.class_243(away.method_1029().field_1352 * 0.45, 0.15,
                    away.method_1029().field_1350 * 0.45));
        rt.sound(net.minecraft.class_3417.field_14628, 1.5f, 0.6f);
        rt.particles(LOCKS, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.9)).method_1031(0, 1, 0),
                20, 0.4, 0.05);
        // Returns false on every path.
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Cuts over a copy of the keys because cut removes from the map itself, which would throw
        // ConcurrentModificationException during a live iteration.
        for (net.minecraft.class_1309 e : new ArrayList<>(s.strands.keySet())) cut(rt, e, null);
        s.strands.clear(); untie(rt);
        SceneDressing.remove(s.carpet);
        for (net.minecraft.class_1309 e : s.wrapped) {
            // Taking the min with now shortens any root left on a wrapped target without extending
            // a shorter one.
            Status st = Status.peek(e); if (st != null) st.rootUntil = Math.min(st.rootUntil, rt.now());
            Tags.clear(e, "ld_wrap");
        }
        // Resetting crushAt keeps a pending crush from firing later.
        s.wrapped.clear(); s.crushAt = 0;
        Tags.clear(rt.p, "ld_white");
    }
    @Override
    public void tick(StandRuntime rt) {
        // Runs four stages in a fixed order; the strand sweep comes first because its bearer count
        // feeds this tick's regen.
        State s = (State) rt.st(); int now = rt.now();
        net.minecraft.class_3218 level = rt.level();

        // strands: anchors track, expiry/range cuts
        int bearers = 0;
        java.util.Iterator<Map.Entry<net.minecraft.class_1309, Strands>> it = s.strands.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<net.minecraft.class_1309, Strands> en = it.next();
            net.minecraft.class_1309 e = en.getKey(); Strands st = en.getValue();
            // A bearer is gone if it fails method_5805, was removed (method_31481), or has a
            // different method_37908 from the user.
            boolean gone = !e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908();
            // A stack survives only if its bearer is present, not expired, within 16 blocks and
            // its line still exists; a line destroyed by other means also drops the stack here.
            if (!gone && now < st.until && e.method_5739(rt.p) <= STRAND_RANGE && st.line != null && !st.line.method_31481()) {
                // Each live bearer counts once, however many strands it carries.
                bearers++;
                // Re-anchors the line every tick so it follows the user.
                st.line.startAt(strandAnchor(rt, e));
                if (now % 10 == 0) strandLabel(e, st);
            } else {
                if (st.line != null && !st.line.method_31481()) st.line.method_31472();
                Tags.clear(e, "ld_hair");
                // Only a range snap shows a message; expiry, a lost line or a vanished bearer drop
                // quietly.
                if (!gone && e.method_5739(rt.p) > STRAND_RANGE) Tags.show(e, "ld_cut", "HAIR SNAPPED", 0xFF7CFF7C, 20);
                // Removing through the iterator keeps the loop valid while entries are dropped.
                it.remove();
            }
        }

        // hair regen (white hair grows nothing)
        if (now >= s.whiteUntil) {
            if (s.whiteShown) { s.whiteShown = false; Tags.clear(rt.p, "ld_white"); }
            // Regen per tick is 0.1 plus 0.05 per bearer up to 3: two bearers give 0.2 per tick, 4
            // Hair a second at 20 ticks, and five bearers still give 0.25.
            rt.addResource(0.1f + 0.05f * Math.min(3, bearers));
        } else {
            s.whiteShown = true;
            // Seconds left round up: 80 ticks remaining shows 4s ((80+19)/20), and 1 tick
            // remaining shows 1s.
            if (now % 10 == 0) Tags.show(rt.p, "ld_white", "WHITE HAIR " + Math.max(1, (s.whiteUntil - now + 19) / 20) + "s", 0xFFF0F0F0, 15);
        }

        // hair-tie
        if (s.tied != null) {
            net.minecraft.class_1309 e = s.tied;
            // The tie ends when the target fails method_5805, time runs out, the tie line is gone,
            // or their method_37908 differs from the user's.
            if (!e.method_5805() || now >= s.tiedUntil || s.tieLine == null || s.tieLine.method_31481()
                    || e.method_37908() != rt.p.method_37908()) untie(rt);
            else {
                net.minecraft.class_243 d = s.tiePos.method_1020(e.method_19538()); double dist = d.method_1033();
                // Within 2.5 blocks of the tie point the target moves freely; beyond it they are
                // pulled back.
                if (dist > 2.5) {
                    // Pull grows with the overshoot up to 0.6: at 3.5 blocks out it is 0.35, and
                    // at 5 blocks (0.875) it is capped to 0.6.
                    net.minecraft.class_243 pull = d.method_1029().method_1021(Math.min(0.6, (dist - 2.5) * 0.35));
                    // Current velocity is halved before the pull is added, so running away loses
                    // half its speed each tick past the leash.
                    e.method_18799(e.method_18798().method_1021(0.5).method_1019(pull)); e.field_6037 = true;
                }
                if (now % 10 == 0) Tags.show(e, "ld_tied", "HAIR-TIED " + Math.max(1, (s.tiedUntil - now + 19) / 20) + "s", 0xFFFF8AC8, 15);
            }
        }

        // Love Deluxe crush
        if (s.crushAt != 0 && now >= s.crushAt) {
            // Zeroed first so the crush runs once.
            s.crushAt = 0;
            net.minecraft.class_243 c = s.ultCentre;
            for (net.minecraft.class_1309 e : new ArrayList<>(s.wrapped)) {
                // Targets farther than 16 blocks from the user or with a different method_37908
                // are skipped, though their wrap tag is still cleared below.
                if (!e.method_5805() || e.method_37908() != rt.p.method_37908() || e.method_5739(rt.p) > 16) continue;
                Status es = Status.peek(e);
                net.minecraft.class_243 off = c == null ? net.minecraft.class_243.field_1353 : e.method_19538().method_1020(c);
                // The crush needs the root from the close still running and the target within 7
                // blocks flat of ultCentre (49 is 7 squared); losing the root or leaving the
                // circle dodges it.
                if (es != null && now < es.rootUntil && off.field_1352 * off.field_1352 + off.field_1350 * off.field_1350 <= 49) {
                    // 3 plus up to 5 strands: the 2 planted on wrapping give 5, a full stack gives
                    // 8; no strands are consumed.
                    float dmg = 3 + Math.min(5, strandsOn(rt, e));
                    Hit h = Hit.of(rt.p, e, dmg).stun(12).flags(80);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                    level.method_14199(LOCKS, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 25, 0.4, 0.4, 0.4, 0.1);
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14983, 1.5f, 0.5f);
                }
                Tags.clear(e, "ld_wrap");
            }
            // Empties the wrapped list once every target is handled.
            s.wrapped.clear();
        }
        // Carpet pieces go once carpetUntil passes, which the close sets to 30 ticks after it.
        if (!s.carpet.isEmpty() && now >= s.carpetUntil) SceneDressing.remove(s.carpet);
    }

    // ---- Hair Fist (5): hair pre-yank + a fist ----
    static final class HairFist extends Move {
        HairFist() { super("Hair Fist", 80); resourceCost = 5f; stamina = 8f;
            info = "5 Hair, 8-tick windup, 3.6 blocks: 4 dmg, 16 stun. A foe in front carrying 3+"
                 + " strands (8 blocks) is reeled 2 blocks in first"; }
        /**
         * hairReady only blocks white hair or an empty pool, so Hair Fist can start with 1 Hair
         * and overextend in spendHair.
         */
        @Override public boolean canStart(StandRuntime rt) { return hairReady(rt, "Hair Fist"); }
        @Override public boolean start(StandRuntime rt) {
            spendHair(rt, 5f);
            rt.anim(3); rt.windup(8); rt.sound(net.minecraft.class_3417.field_15226, 1.2f, 0.6f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The reel runs mid-windup, before the punch at tick 8, so a reeled target is pulled
            // toward the punch's reach.
            if (t == 4) { // pre-yank
                net.minecraft.class_1309 e = BatchCUtil.findTarget(rt, 8, 30);
                // Only a target with 3 or more strands and more than 3 blocks away is reeled, and
                // no strands are consumed.
                if (e != null && strandsOn(rt, e) >= 3 && e.method_5739(rt.p) > 3) {
                    // Flat unit direction from the target toward the user.
                    net.minecraft.class_243 to = rt.p.method_19538().method_1020(e.method_19538()).method_18805(1, 0, 1).method_1029();
                    // No reel if the spot 2 blocks toward the user fails the BatchCUtil stand
                    // check.
                    if (BatchCUtil.safeStand(rt.level(), e.method_19538().method_1019(to.method_1021(2.0)))) {
                        e.method_18800(to.field_1352 * 0.7, 0.15, to.field_1350 * 0.7); e.field_6037 = true;
                        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15181, 1.2f, 0.7f);
                    }
                }
            }
            if (t == 8) {
                rt.anim(4);
                boolean landed = !Strike.of(4f).reach(3.6).radius(0.8).stun(16).push(1.4)
                        .sound(net.minecraft.class_3417.field_14999, 0.8f).hit(rt).isEmpty();
                // A whiff adds 12 ticks of recovery.
                if (!landed) rt.recover(12);
            }
            // The move lasts through tick 15.
            return t < 16;
        }
    }

    // ---- Graft (15): hair spray plants 2 strands ----
    static final class Graft extends Move {
        Graft() { super("Graft", 100); resourceCost = 15f; stamina = 6f;
            info = "15 Hair, 6-tick windup: a spray of hair (6 blocks, 45 degrees) plants 2 strands"
                 + " in everyone it reaches, through guard. Strands last 10 s (max 5), show as a"
                 + " hair strand back to you (2 hits or any cut/fire severs it) and snap past 16 blocks"; }
        @Override public boolean canStart(StandRuntime rt) { return hairReady(rt, "Graft"); }
        @Override public boolean start(StandRuntime rt) {
            spendHair(rt, 15f);
            rt.anim(7); rt.windup(6); rt.sound(net.minecraft.class_3417.field_28559, 1.2f, 0.8f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            net.minecraft.class_243 eye = rt.p.method_33571(); net.minecraft.class_243 look = rt.look();
            // Spray visuals at ticks 0, 2 and 4, placed 2, 3 and 4 blocks along the look and 0.4
            // below the eye.
            if (t < 6 && t % 2 == 0) {
                net.minecraft.class_243 p = eye.method_1019(look.method_1021(2.0 + t * 0.5)).method_1031(0, -0.4, 0);
                rt.level().method_14199(LOCKS, p.field_1352, p.field_1351, p.field_1350, 6, 0.6, 0.3, 0.6, 0.0);
            }
            if (t == 6) {
                int n = 0;
                // Candidates come from a 6-block sphere around the user's feet, then are narrowed
                // to a cone from the eye.
                for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 6)) {
                    if (e instanceof SandFigureEntity) continue;
                    net.minecraft.class_243 to = e.method_5829().method_1005().method_1020(eye);
                    // A box centre at the eye gives no direction, so it is skipped rather than
                    // normalising a zero vector.
                    if (to.method_1027() < 1e-4) continue;
                    // Dot product is clamped to [-1,1] so rounding cannot make acos return NaN; a
                    // dot of 0.8 is about 37 degrees, inside the 45-degree cone.
                    double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
                    if (ang > 45 || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
                    // A zero-damage hit with 4 stun; strands are planted only when Combat.hit
                    // returns true.
                    Hit h = Hit.of(rt.p, e, 0f).stun(4).flags(160);
                    if (Combat.hit(h)) {
                        plant(rt, e, 2); n++;
                        rt.level().method_14199(LOCKS, e.method_23317(), e.method_23318() + e.method_17682() + 0.4,
                                e.method_23321(), 6, 0.25, 0.1, 0.25, 0.0);
                    }
                }
                // If nobody was grafted, 8 extra ticks of recovery.
                if (n == 0) rt.recover(8);
            }
            return t < 10;
        }
    }

    // ---- Hoist (20): haul a strand-bearer up by the hair, suspended ----
    static final class Hoist extends Move {
        Hoist() { super("Hoist", 120); resourceCost = 20f; stamina = 6f;
            info = "20 Hair, a foe carrying strands (16 blocks): 6-tick tell (the strand pulls"
                 + " taut), then they're hauled up by the hair and hang 10 + 6 per strand used"
                 + " (max 2 used, 22 ticks): 1 + 0.5/strand dmg. Burst breaks it"; }
        @Override public boolean canStart(StandRuntime rt) { return hairReady(rt, "Hoist"); }
        @Override public boolean start(StandRuntime rt) {
            // The target is chosen once at start and kept in ActionData for tick.
            ActionData d = ActionData.reset(rt); d.target = hairTarget(rt, STRAND_RANGE);
            rt.anim(9);
            // With no bearer the move is refused before any Hair is spent, with a 10-tick cooldown
            // and 8 recovery.
            if (d.target == null) { rt.deny("Nobody carries your hair"); rt.setCooldown(Slot.SPECIAL_1, 10); rt.recover(8); return false; }
            spendHair(rt, 20f); rt.windup(6);
            Strands st = ((State) rt.st()).strands.get(d.target);
            // Visual state 4 marks the line during the 6-tick tell; tick 6 sets it back to 0.
            if (st != null && st.line != null) st.line.setVisualState(4);
            Tags.show(d.target, "ld_hoist", "HOISTED BY THE HAIR", 0xFFFF5A5A, 10);
            rt.soundAt(d.target.method_19538(), net.minecraft.class_3417.field_15181, 1.2f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt); net.minecraft.class_1309 e = d.target;
            if (t == 6 && e != null && e.method_5805()) {
                Strands st = ((State) rt.st()).strands.get(e); if (st != null && st.line != null) st.line.setVisualState(0);
                // Uses at most 2 strands; if the bearer lost strands during the tell, n is lower
                // or 0, and at 0 nothing happens.
                int n = useStrands(rt, e, 2);
                if (n > 0) {
                    // Damage grows with strands used: 1 strand gives 1.5 damage and 16 ticks of
                    // hanging, 2 give 2 damage and 22 ticks.
                    Hit h = Hit.of(rt.p, e, 1f + 0.5f * n).stun(8).flags(32);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) {
                        Status es = Status.of(e);
                        e.method_18800(0, 0.6, 0); e.field_6037 = true;
                        es.suspendAtApex(rt.now(), 10 + 6 * n, 8);
                        // Pushes noFallUntil to at least 60 ticks ahead, never shortening a longer
                        // one.
                        es.noFallUntil = Math.max(es.noFallUntil, rt.now() + 60);
                        rt.level().method_14199(LOCKS, e.method_23317(), e.method_23318() + e.method_17682() + 0.5,
                                e.method_23321(), 15, 0.15, 0.4, 0.15, 0.0);
                        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14983, 1f, 1.4f);
                    }
                }
            }
            // The move ends after tick 9.
            return t < 10;
        }
    }

    // ---- Hair Link (15): tie to the fire (burn + blind) or the floor ----
    static final class HairLink extends Move {
        HairLink() { super("Hair Link", 110); resourceCost = 15f; stamina = 6f;
            info = "15 Hair, a foe carrying strands (16 blocks), uses 1: 6-tick tell. Fire within"
                 + " 6 blocks of them (fire, lava, campfire, lit furnace): the hair carries it -"
                 + " 1 dmg, burning 3 s + blinded 1 s. No fire: 0.5 dmg and hair-tied to where"
                 + " they stand for 3 s (2.5-block leash; cut the strand to get free)"; }
        @Override public boolean canStart(StandRuntime rt) { return hairReady(rt, "Hair Link"); }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt); d.target = hairTarget(rt, STRAND_RANGE);
            rt.anim(7);
            // Same refusal as Hoist: no Hair spent, a 10-tick cooldown and 8 recovery.
            if (d.target == null) { rt.deny("Nobody carries your hair"); rt.setCooldown(Slot.SPECIAL_2, 10); rt.recover(8); return false; }
            spendHair(rt, 15f); rt.windup(6);
            // Fire found here only picks the warning label; tick 6 searches again, and that result
            // decides the effect.
            d.point = BatchCUtil.fireNear(rt.level(), d.target.method_19538(), 6);
            Tags.show(d.target, "ld_link", d.point != null ? "HAIR TO THE FIRE" : "HAIR TO THE FLOOR", 0xFFFF5A5A, 10);
            rt.soundAt(d.target.method_19538(), net.minecraft.class_3417.field_15181, 1f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt); net.minecraft.class_1309 e = d.target;
            // Both branches need one strand to spend; a target with none left at tick 6 gets
            // nothing.
            if (t == 6 && e != null && e.method_5805() && useStrands(rt, e, 1) > 0) {
                State s = (State) rt.st();
                net.minecraft.class_243 fire = BatchCUtil.fireNear(rt.level(), e.method_19538(), 6);
                if (fire != null) {
                    LineEntity l = Shots.line(rt, 2, 0xFFFF7A2A);
                    // Orange line from the fire to the target, lasting 20 ticks.
                    l.startAt(fire).endAt(e, e.method_17682() + 0.3f); l.life = 20; Shots.addLine(rt, l);
                    Hit h = Hit.of(rt.p, e, 1f).stun(6).flags(36);
                    h.origin = fire;
                    if (Combat.hit(h)) {
                        Status es = Status.of(e);
                        // Burning is extended to at least 60 ticks (3 s) from now and credited to
                        // the user.
                        es.burnUntil = Math.max(es.burnUntil, rt.now() + 60); es.burnBy = rt.p;
                        // Applies a status effect for 20 ticks at amplifier 0.
                        e.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919, 20, 0));
                        Tags.show(e, "ld_fire", "HAIR ON FIRE", 0xFFFF5A5A, 40);
                    }
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15013, 1f, 1f);
                } else {
                    // Any earlier tie is released first, since State holds only one.
                    untie(rt);
                    net.minecraft.class_243 at = e.method_19538();
                    Hit h = Hit.of(rt.p, e, 0.5f).stun(4).flags(160);
                    h.origin = at;
                    if (Combat.hit(h)) {
                        LineEntity l = Shots.line(rt, 0, HAIR);
                        l.startAt(at.method_1031(0, 0.05, 0)).endAt(e, e.method_17682() + 0.2f);
                        // Same two-point line as a strand: one hit sharing a bit with 0x404, or
                        // two other hits, frees the target through untie.
                        l.hp = 2;
                        l.listener = (line, by, tags) -> {
                            line.hp -= (tags & 0x404) != 0 ? 2 : 1;
                            if (line.hp <= 0) { rt.soundAt(line.method_19538(), net.minecraft.class_3417.field_14975, 1f, 1.3f); untie(rt); }
                        };
                        Shots.addLine(rt, l);
                        // The tie lasts 60 ticks, anchored where the target stood at tick 6.
                        s.tied = e; s.tiePos = at; s.tiedUntil = rt.now() + 60; s.tieLine = l;
                        rt.level().method_14199(LOCKS, at.field_1352, at.field_1351 + 0.1, at.field_1350, 15, 0.3, 0.05, 0.3, 0);
                    }
                }
            }
            return t < 10;
        }
    }

    // ---- Hair Veil (defensive): half damage, strand the attacker, slide away ----
    static final class HairVeil extends Move {
        HairVeil() { super("Hair Veil", 120);
            info = "10-tick window: a hit (not binds or ultimates) deals half - cut hair doesn't"
                 + " hurt you - and a melee attacker gets 1 strand; you slide back. Whiff = 14"
                 + " recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // Opens the 10-tick window that onIncoming reads.
            ActionData.reset(rt); ((State) rt.st()).veilUntil = rt.now() + 10;
            rt.anim(6); rt.sound(net.minecraft.class_3417.field_15226, 1f, 1.2f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Particles at ticks 0, 3, 6 and 9.
            if (t % 3 == 0 && t <= 10) rt.particles(LOCKS, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0)).method_1031(0, 0.9, 0), 6, 0.4, 0);
            // A veil that caught nothing by tick 11 costs 14 recovery ticks.
            if (t == 11 && !d.flag) rt.recover(14);
            // Ends as soon as onIncoming sets flag, or after tick 10.
            return t <= 10 && !d.flag;
        }
        /**
         * Closes the window however the move ends, so a later hit is not halved.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).veilUntil = 0; }
    }

    // ---- Hair Stride (5): vault on legs of hair ----
    static final class HairStride extends Move {
        HairStride() { super("Hair Stride", 70); resourceCost = 5f; stamina = 8f;
            info = "5 Hair: vault about 6 blocks forward on legs of hair (clears gaps and low walls)"; }
        @Override public boolean canStart(StandRuntime rt) { return hairReady(rt, "Hair Stride"); }
        @Override public boolean start(StandRuntime rt) {
            // hairReady lets it start with any Hair above 0.5, so below 5 this overextends.
            spendHair(rt, 5f);
            net.minecraft.class_243 f = rt.flatLook();
            rt.velocity(new net.minecraft.class_243(f.field_1352 * 0.95, 0.6, f.field_1350 * 0.95));
            rt.anim(20); rt.sound(net.minecraft.class_3417.field_15181, 1.2f, 0.7f);
            net.minecraft.class_243 c = rt.p.method_19538();
            rt.level().method_14199(LOCKS, c.field_1352, c.field_1351 + 0.1, c.field_1350, 20, 0.4, 0.1, 0.4, 0.02);
            // Returns false right after the launch; HairStride defines no tick of its own.
            return false;
        }
    }

    // ---- Love Deluxe (ultimate, 50): a carpet of hair wraps the area, then crushes ----
    static final class CoveredInLove extends Move {
        CoveredInLove() { super("Love Deluxe", 800); resourceCost = 50f;
            info = "50 Hair, 14-tick telegraph: hair spreads over the ground (7 blocks). Anyone"
                 + " standing on it when it closes is wrapped (1 dmg, 30 stun, root, +2 strands);"
                 + " 1.2 s later it crushes: 3 + 1 per strand (max 8). Jump or get off the hair to dodge"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (!hairReady(rt, "Love Deluxe")) return false;
            // Unlike the other moves the full 50 is required up front, so spendHair below never
            // overextends here.
            if (rt.resource < 50) { rt.deny("Needs 50 Hair"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); spendHair(rt, 50f);
            // Carpet left from an earlier cast is cleared before the new one grows.
            SceneDressing.remove(s.carpet);
            // Centre is fixed at the cast position; carpetUntil is set 60 ticks out here, and the
            // close resets it to 30 ticks after itself.
            s.ultCentre = rt.p.method_19538(); s.carpetUntil = rt.now() + 60;
            rt.anim(7); rt.windup(14); rt.sound(net.minecraft.class_3417.field_28559, 2f, 0.5f);
            Tags.show(rt.p, "ld_ult", "LOVE DELUXE", 0xFFFF8AC8, 20);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st(); net.minecraft.class_243 c = s.ultCentre;
            // With no centre the move stops at once.
            if (c == null) return false;
            net.minecraft.class_3218 level = rt.level();
            if (t <= 14 && t % 2 == 0) { // carpet grows outward
                // Radius grows from 1 at tick 0 to 7 at tick 14 (1 + 7*6/7); tick 6 gives about
                // 3.57.
                double r = 1 + (t / 2.0) * 6.0 / 7.0;
                // Pieces per ring rise with the radius, at least 4: radius 7 gives 11.
                int n = Math.max(4, (int) (r * 1.6));
                for (int i = 0; i < n; i++) {
                    // Every fourth tick the ring turns half a step, so its pieces fall between the
                    // previous ring's.
                    double a = (i + (t % 4 == 0 ? 0.5 : 0)) * Math.PI * 2 / n;
                    double x = c.field_1352 + Math.cos(a) * r, z = c.field_1350 + Math.sin(a) * r;
                    // Floor height comes from SceneDressing.floorY, searched from one block above
                    // the centre; NaN means none was found, and that piece is skipped.
                    double y = SceneDressing.floorY(level, x, c.field_1351 + 1, z);
                    if (Double.isNaN(y)) continue;
                    // A 2 by 2 piece whose corner is 1 block back in x and z, so it is centred on
                    // the ring point, 0.01 above the floor.
                    net.minecraft.class_8113 d = SceneDressing.block(level,
                            net.minecraft.class_2246.field_10146.method_9564(),
                            new net.minecraft.class_243(x - 1, y + 0.01, z - 1), 2f, 0.04f, 2f, 0f);
                    if (d != null) s.carpet.add(d);
                }
                level.method_14199(LOCKS, c.field_1352, c.field_1351 + 0.2, c.field_1350, 20, r * 0.6, 0.05, r * 0.6, 0.0);
                if (t % 4 == 0) rt.soundAt(c, net.minecraft.class_3417.field_15181, 1.5f, 0.6f);
            }
            if (t == 14) { // it closes
                // A pending wrapped list from an earlier cast is replaced.
                s.wrapped.clear();
                // The sphere of 8 only gathers candidates; the flat 7-block circle below is the
                // real area.
                for (net.minecraft.class_1309 e : Hitbox.sphere(level, rt.p, c, 8)) {
                    if (e instanceof SandFigureEntity) continue;
                    net.minecraft.class_243 d = e.method_19538().method_1020(c);
                    if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 > 49) continue;
                    // Targets more than 1.5 blocks above or below the centre, or failing
                    // method_24828, are missed; the move's info names jumping as the dodge.
                    if (Math.abs(d.field_1351) > 1.5 || !e.method_24828()) continue;
                    Hit h = Hit.of(rt.p, e, 1f).stun(30).flags(112);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) {
                        // The root lasts 30 ticks, so it still runs when the crush lands 24 ticks
                        // later unless something clears it.
                        Status.of(e).root(rt.now(), 30);
                        plant(rt, e, 2); s.wrapped.add(e);
                        Tags.show(e, "ld_wrap", "WRAPPED IN HAIR", 0xFFFF5A5A, 26);
                        level.method_14199(LOCKS, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 20, 0.3, 0.4, 0.3, 0.0);
                    }
                }
                // Crush comes 24 ticks after the close (1.2 s), and the carpet goes 6 ticks after
                // that.
                s.crushAt = rt.now() + 24; s.carpetUntil = rt.now() + 30;
                rt.sound(net.minecraft.class_3417.field_14983, 2f, 0.5f);
                // The move ends at the close; the crush itself runs from the kit's tick.
                return false;
            }
            // Keeps running through the 14-tick telegraph.
            return true;
        }
    }

    // ---- playbook ----

    private static int npcStrands(Ctx c) { return c.target == null ? 0 : strandsOn(c.rt, c.target); }
    /**
     * NPC gate: passes whenever the hair is not white, whatever the Hair amount.
     */
    private static boolean npcHair(Ctx c) { return !white(c.rt); }

    @Override
    public Playbook playbook() {
        // The options follow the plan text: Graft while the target has under 3 strands, Hoist at 2
        // strands (or 1 when the target is busy or fleeing), Hair Link weighted higher with fire
        // near the target, and the ultimate only on a grounded target that is locked, stunned,
        // tied close, or busy and carrying 4 or more strands close in.
        return new Playbook("Graft strands in first, lash to keep them planted, then cash them:"
            + " Hoist into a punish, tie runners to the floor or link them to fire, and flood the"
            + " floor with Love Deluxe once they're tied or stuck close")
            .range(3.2)
            .during(c -> {
                // The follow-up fires only once Hoist (SPECIAL_1) has run 7 ticks, after its
                // tick-6 haul.
                if (c.acting() != Slot.SPECIAL_1 || c.actingFor() < 7) return false;
                // memInt stores the actionStart already followed up, so each Hoist cast gets at
                // most one tap.
                if (c.memInt("ld_hoist") == c.rt.actionStart) return false;
                if (!c.targetLocked() && !c.targetStunned()) return false;
                c.memInt("ld_hoist", c.rt.actionStart);
                // Heavy when within 4.2, ready and not white; otherwise a jab.
                c.tap(c.dist < 4.2 && c.ready(Slot.HEAVY) && !white(c.rt) ? Slot.HEAVY : Slot.JAB);
                return true;
            })
            .mobility(0.6f).recharge(0.1f)
            .opt(Opt.tap(Slot.SIGNATURE).range(1, 5.5).weight(5).when(LoveDeluxe::npcHair)
                .when(c -> npcStrands(c) < 3).note("plant 2"))
            .opt(Opt.tap(Slot.JAB).range(0, 3.6).weight(1.5f))
            .opt(Opt.tap(Slot.JAB).range(0, 3.6).weight(2).only(Slot.JAB, 12).note("second lash plants"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(2.5f).after(Slot.JAB, 16).when(LoveDeluxe::npcHair).keep(10))
            .opt(Opt.tap(Slot.HEAVY).range(3.6, 5.5).weight(3).when(LoveDeluxe::npcHair).when(c -> npcStrands(c) >= 3).note("reel"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 14).weight(3.5f).when(LoveDeluxe::npcHair).keep(5)
                .when(c -> npcStrands(c) >= 2 || npcStrands(c) >= 1 && (c.targetBusy() || c.targetFleeing())))
            .opt(Opt.tap(Slot.HEAVY).range(0, 4.2).weight(3).only(Slot.SPECIAL_1, 26).when(LoveDeluxe::npcHair).note("hoist punish"))
            .opt(Opt.tap(Slot.JAB).range(0, 3.8).weight(2.5f).only(Slot.SPECIAL_1, 30).note("hoist punish"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 15).weight(6).when(LoveDeluxe::npcHair)
                .when(c -> npcStrands(c) >= 1)
                .when(c -> BatchCUtil.fireNear(c.me.method_51469(), c.target.method_19538(), 6) != null)
                .note("hair to fire"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 15).weight(3).when(LoveDeluxe::npcHair)
                .when(c -> npcStrands(c) >= 1)
                .when(c -> c.targetFleeing() || c.dist > 5 || c.meter() >= 65 && c.ready(Slot.ULTIMATE)).note("tie"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
            .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose().when(LoveDeluxe::npcHair).keep(15))
            .opt(Opt.tap(Slot.MOBILITY).escape().when(LoveDeluxe::npcHair))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 5.5).weight(10).noLos().when(LoveDeluxe::npcHair)
                .when(c -> !c.targetAirborne())
                .when(c -> c.targetLockedFor(14) || c.targetStunned()
                        || ((State) c.st()).tied == c.target && c.dist < 5
                        || npcStrands(c) >= 4 && c.targetBusy() && c.dist < 3.5));
    }

    /**
     * Public read of a target's strand count, 0 for a target with none.
     */
    public static int strandCount(StandRuntime rt, net.minecraft.class_1309 e) { return strandsOn(rt, e); }
}
