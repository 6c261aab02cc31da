/*
 * Builds a stand kit that lays traps on the floor: the signature move sends a hittable body
 * crawling toward an aimed point, and once it arrives it becomes a gap that arms after GAP_ARM
 * ticks and grabs the first enemy within TRIGGER. Per-runtime State, made by newState and read
 * through rt.st(), holds the gap list, the ankle slows by entity, the Seam Grab window and the
 * ultimate zone. tick() moves and fires gaps, ends ankle slows and runs the ultimate timeline.
 * Emerge, Through the Seams and the Seam Grab counter each use up armed gaps from that same list,
 * and grab() is the shared path for hit, root, slow and beam.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * West End Girl (part 9): the stand crawls into gaps in the floor, and the hands
 * left there crush the ankle of whoever walks over them.
 */
public class WestEndGirl extends StandKit {

    /**
     * A gap starts at the user and moves its position at toward to by TRAVEL per tick; on arrival
     * travelling turns false, armedAt is set and to is no longer read. until is an absolute tick
     * after which tick() deletes the gap; body and vis are the entities that removeGap despawns.
     */
    static final class Gap {
        class_243 at, to;
        boolean travelling;
        int armedAt;
        int until;
        Part9Util.Body body;
        StandProjectileEntity vis;
    }

    /**
     * Absolute tick when one entity's ankle slow ends; grab() overwrites it, so a second grab
     * extends the slow from the new tick instead of adding time.
     */
    static final class Ankle { int until; }

    /**
     * Mutable per-runtime state; every static helper casts rt.st() to this type.
     */
    static final class State {
        /**
         * Kept oldest first, so IntoTheGap drops index 0 when the cap is hit.
         */
        final List<Gap> gaps = new ArrayList<>();
        final Map<class_1309, Ankle> ankles = new HashMap<>();
        int grabUntil;             // Seam Grab armed window
        class_243 ult;             // mega-hands zone
        /**
         * -1 together with a null ult means no ultimate is running; endUlt restores both.
         */
        int ultStart = -1;
        /**
         * Entities seized at ultimate tick 12, the only ones hit by the later crush ticks.
         */
        final List<class_1309> ultCaught = new ArrayList<>();
        /**
         * Damage already applied to each entity this ultimate, read by ultHit to enforce its
         * 8-damage cap.
         */
        final Map<class_1309, Float> ultDealt = new HashMap<>();
    }

    // ---- look & kit ----
    static final class_2390 MUSTARD = new class_2390(new Vector3f(0.85f, 0.69f, 0.19f), 0.8f);
    static final class_2390 LIME = new class_2390(new Vector3f(0.66f, 0.82f, 0.25f), 0.7f);
    /**
     * The same key goes to slow and unslow, so removal targets the slow that grab applied.
     */
    static final class_2960 ANKLE_ID = Part9Util.id("west_end_girl_ankle");
    /**
     * Tag keys for the floating labels, so Tags.clear can remove exactly the label each feature
     * showed.
     */
    static final String K_GRAB = "weg_grab", K_ULT = "weg_ult";

    static final float EMERGE_COST = 20f;
    static final float SEAM_COST = 15f;
    static final float ULT_COST = 60f;
    /**
     * IntoTheGap counts travelling and armed gaps alike against this cap, while gaps() counts only
     * arrived ones.
     */
    static final int MAX_GAPS = 3;
    static final int GAP_ARM = 10;        // ticks to arm (stand digging in)
    static final int GAP_LIFE = 400;      // 20 s lifetime
    static final int GRAB_ROOT = 15;
    static final int ANKLE_TICKS = 60;    // soft slow after a grab
    static final double RANGE = 25;       // lay a gap
    /**
     * Grab distance from an armed gap; enemiesNear is queried at TRIGGER + 1 and the exact
     * distance is then checked against this value.
     */
    static final double TRIGGER = 2.2;
    /**
     * At 1 block a tick, crossing the full 25-block RANGE takes 25 ticks, during which the body
     * can be struck.
     */
    static final double TRAVEL = 1.0;     // blocks/tick the stand crawls

    /**
     * Fills the descriptive fields and binds one move per slot; the costs quoted in resourceHow
     * come from the same constants the moves check, so the text follows any change to them.
     */
    public WestEndGirl() {
        super("west_end_girl", "West End Girl");
        rig = RigFamily.OBJECT;
        palette = new int[]{0xD8B030, 0xA8D040, 0xC0A8F0, 0xFFF0A0, 0x8C6E18, 0xE8D890};
        resourceName = "Grip";
        resourceColor = 0xFFD8B030;
        resourceHow = "Grip fills as the hands find people: +6 every time a gap springs on someone, +3 for every other blow that lands. Emerge costs " + (int) EMERGE_COST + ", Through the Seams " + (int) SEAM_COST + ", USHAAAAAAH " + (int) ULT_COST + ".";
        role = "Long-range trapper / hands from the gaps";
        canonStats = "??????";
        user = "Key West";
        part = 9;
        plan = "Send your stand into the seams of the floor where they'll walk - it's defenceless while it travels - and let the hands do the rest: whoever comes near a gap gets their ankle crushed, and Emerge makes every gap reach at once.";

        set(Slot.JAB, new ManyHands());
        set(Slot.HEAVY, new Crush());
        set(Slot.SIGNATURE, new IntoTheGap());
        set(Slot.SPECIAL_1, new Emerge());
        set(Slot.SPECIAL_2, new ThroughTheSeams());
        set(Slot.DEFENSIVE, new SeamGrab());
        set(Slot.MOBILITY, new Slip());
        set(Slot.ULTIMATE, new Ushaaah());
    }

    /**
     * A fresh State per runtime; the casts elsewhere depend on this being the object the runtime
     * stores.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Counts only gaps that have arrived, whether armed or still arming; feeds the HUD flag and
     * the playbook conditions.
     */
    public static int gaps(StandRuntime rt) {
        int n = 0;
        for (Gap g : ((State) rt.st()).gaps) if (!g.travelling) n++;
        return n;
    }

    /**
     * Newest gap's position: its destination while it is still travelling, otherwise where it
     * sits; null when there are no gaps.
     */
    public static class_243 gapAt(StandRuntime rt) {
        List<Gap> g = ((State) rt.st()).gaps;
        return g.isEmpty() ? null : g.get(g.size() - 1).travelling ? g.get(g.size() - 1).to : g.get(g.size() - 1).at;
    }

    /**
     * True only for a gap that has arrived and whose armedAt has passed, within r of the given
     * point.
     */
    public static boolean armedGapNear(StandRuntime rt, class_243 at, double r) {
        for (Gap g : ((State) rt.st()).gaps)
            if (!g.travelling && g.armedAt <= rt.now() && g.at.method_1022(at) <= r) return true;
        return false;
    }

    // ---- guts ----
    static void removeGap(Gap g) {
        Part9Util.remove(g.body);
        Part9Util.removeFlier(g.vis);
    }

    /**
     * Clears the list after the loop rather than removing inside it, which would break the
     * iteration.
     */
    static void clearGaps(State s) {
        for (Gap g : s.gaps) removeGap(g);
        s.gaps.clear();
    }

    /**
     * Overload without a slot, used by Emerge and the Seam Grab counter.
     */
    static boolean grab(StandRuntime rt, class_1309 e, class_243 from, float dmg, int root) {
        return grab(rt, e, from, dmg, root, null);
    }

    /** A grabbing hand hits, roots them and crushes the ankle: a soft slow that lingers.
     * Returns false if the hit didn't land. */
    static boolean grab(StandRuntime rt, class_1309 e, class_243 from, float dmg, int root, Slot slot) {
        // Every grab hit carries a 6-tick stun and the same flag, whatever the damage.
        Hit h = Hit.of(rt.p, e, dmg).stun(6).flags(2048);
        if (slot != null) h.slot(slot);
        // The hit's origin is the gap position passed in rather than the user's.
        h.origin = from;
        // If the hit doesn't land there is no root, slow or beam, and the caller gets false.
        if (!Combat.hit(h)) return false;
        // A blocked hit still counts as landed: it returns true and draws the beam but roots and
        // slows nothing.
        if (!h.blocked) {
            int now = rt.now();
            if (root > 0) Status.of(e).root(now, root);
            Ankle a = ((State) rt.st()).ankles.computeIfAbsent(e, k -> new Ankle());
            // With GRAB_ROOT 15 this gives now + 75, so the slow lasts ANKLE_TICKS past the end of
            // the root.
            a.until = now + ANKLE_TICKS + root;
            Part9Util.slow(e, ANKLE_ID, -0.35);
            Tags.show(e, K_GRAB, "ANKLE CRUSHED", 0xFFFF5A5A, 20);
            Part9Util.prompt(e, 24, Math.max(20, root));
        }
        reach(rt, from, e);
        return true;
    }

    /** A mustard beam from the gap out to the target. */
    static void reach(StandRuntime rt, class_243 from, class_1309 e) {
        // A short-lived beam from just above the gap to the target, plus particles along the same
        // path.
        LineEntity l = Shots.line(rt, 3, 0xFFD8B030);
        l.startAt(from.method_1031(0.0, 0.1, 0.0));
        l.endAt(e, 0.3f);
        l.life = 10;
        Shots.addLine(rt, l);
        class_3218 level = rt.level();
        class_243 to = e.method_19538().method_1031(0.0, 0.3, 0.0);
        // Seven points at fractions 0, 1/6 ... 1 between gap and target, so the streak covers both
        // ends.
        for (int i = 0; i <= 6; i++) {           // mustard streaks, not a lance
            class_243 p = from.method_35590(to, i / 6.0);
            level.method_14199(MUSTARD, p.field_1352, p.field_1351 + 0.1, p.field_1350, 2, 0.08, 0.08, 0.08, 0.0);
        }
        rt.soundAt(to, class_3417.field_14833, 0.6f, 0.6f);
    }

    /** Nearest live gap (optionally only ARMED ones) within {@code max} of {@code to}. */
    static Gap nearestGap(StandRuntime rt, class_243 to, double max, boolean armedOnly) {
        // bd starts at max, so gaps beyond max never win; because the test is <=, a tie goes to
        // the gap later in the list.
        Gap best = null;
        double bd = max;
        for (Gap g : ((State) rt.st()).gaps) {
            if (g.travelling) continue;
            if (armedOnly && g.armedAt > rt.now()) continue;
            double d = g.at.method_1022(to);
            if (d <= bd) { bd = d; best = g; }
        }
        return best;
    }

    /**
     * Runs every tick: resets everything if the stand isn't out, otherwise advances gaps, ends
     * ankle slows, then steps the ultimate.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // With the stand not out, gaps, ankle slows and the ultimate are all cleared and nothing
        // else runs this tick.
        if (!Part9Util.out(rt)) {
            if (!s.gaps.isEmpty()) clearGaps(s);
            if (!s.ankles.isEmpty()) {
                for (class_1309 e : s.ankles.keySet()) {
                    Part9Util.unslow(e, ANKLE_ID);
                    if (!e.method_31481()) Tags.clear(e, K_GRAB);
                }
                s.ankles.clear();
            }
            endUlt(s);
            return;
        }
        class_3218 level = rt.level();

        // gaps: crawl while travelling, then arm and trigger
        for (Gap g : new ArrayList<>(s.gaps)) {
            // Skips a gap already removed earlier in this pass.
            if (!s.gaps.contains(g)) continue;
            // A gap goes when its body is gone, its lifetime has passed (including the until = 0
            // set when it is struck while travelling), or it is more than 35 from the user.
            if (g.body == null || g.body.method_31481() || now >= g.until
                    || g.at.method_1022(rt.p.method_19538()) > 35) {
                removeGap(g);
                s.gaps.remove(g);
                continue;
            }
            if (g.travelling) {
                // Example: 4.6 blocks left moves the gap 1 block along d; once 0.8 is left it
                // snaps onto to. The len <= TRAVEL test also avoids dividing by a zero length.
                class_243 d = g.to.method_1020(g.at);
                double len = d.method_1033();
                class_243 next = (len <= TRAVEL) ? g.to : g.at.method_1019(d.method_1021(TRAVEL / len));
                g.at = next;
                Part9Util.place(g.body, next, 0);
                Part9Util.moveFlier(g.vis, next.method_1031(0.0, 0.2, 0.0));
                level.method_14199(LIME, next.field_1352, next.field_1351 + 0.1, next.field_1350, 2, 0.15, 0.05, 0.15, 0.0);
                // On arrival the gap arms GAP_ARM ticks later and the travel flier is swapped for
                // the hands flier.
                if (len <= TRAVEL) {
                    g.travelling = false;
                    g.armedAt = now + GAP_ARM;
                    Part9Util.removeFlier(g.vis);
                    g.vis = Part9Util.flier(rt, "weg_hands", g.at.method_1031(0.0, 0.02, 0.0), 0.9f); // hands up
                    rt.soundAt(g.at, class_3417.field_21074, 0.8f, 0.8f);
                    Part9Util.prompt(rt.p, 25, 30);
                }
                continue;
            }
            // Arrived but still arming: it cannot grab yet.
            if (now < g.armedAt) continue;
            // ARMED: faint mustard motes, and anyone near gets caught
            if (now % 10 == 0)
                level.method_14199(MUSTARD, g.at.field_1352, g.at.field_1351 + 0.05, g.at.field_1350, 1, 0.25, 0.02, 0.25, 0.0);
            // Grabs at most one enemy, the first listed within TRIGGER. The gap is used up even if
            // the hit fails, but the +6 Grip comes only when grab returns true.
            for (class_1309 e : Part9Util.enemiesNear(rt, g.at, TRIGGER + 1)) {
                if (e.method_19538().method_1022(g.at) > TRIGGER) continue;
                if (grab(rt, e, g.at, 2.3f, GRAB_ROOT, Slot.SIGNATURE)) rt.addResource(6.0f);
                removeGap(g);
                s.gaps.remove(g);
                break;
            }
        }

        // ankle slows expire
        Iterator<Map.Entry<class_1309, Ankle>> it = s.ankles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Ankle> en = it.next();
            class_1309 e = en.getKey();
            if (!Part9Util.live(e) || now >= en.getValue().until) {
                Part9Util.unslow(e, ANKLE_ID);
                if (!e.method_31481()) Tags.clear(e, K_GRAB);
                it.remove();
            }
        }

        // Runs after gap processing, and only while the stand is out.
        ultTick(rt, s, now);
    }

    // ---- ultimate: the mega-hands zone ----
    static void ultTick(StandRuntime rt, State s, int now) {
        if (s.ult == null) return;
        int t = now - s.ultStart;
        class_243 c = s.ult;
        class_3218 level = rt.level();

        if (t < 12) {                                   // mustard crack up the floor
            if (t % 2 == 0) {
                for (int i = 0; i < 16; i++) {
                    // Sixteen points 22.5 degrees apart on a radius-3 ring, turned 5 degrees
                    // further on each tick the telegraph draws.
                    double ang = Math.toRadians(i * 22.5 + t * 5);
                    level.method_14199(MUSTARD, c.field_1352 + Math.cos(ang) * 3, c.field_1351 + 0.05,
                            c.field_1350 + Math.sin(ang) * 3, 1, 0.0, 0.0, 0.0, 0.0);
                }
                for (class_1309 e : Part9Util.enemiesNear(rt, c, 4))
                    Part9Util.prompt(e, 35, 8);
            }
            return;
        }
        if (t == 12) {                                  // HANDS: roots for everyone inside
            for (class_1309 e : Part9Util.enemiesNear(rt, c, 4)) {
                double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
                // Horizontal check against 9 = 3 squared, so height is ignored and the 4-block
                // query only pre-filters.
                if (dx * dx + dz * dz > 9) continue;
                // An entity whose seize hit fails is not rooted or added to ultCaught, so the
                // crush ticks skip it.
                if (!ultHit(rt, s, e, 0.7f, 6)) continue;
                Status.of(e).root(now, 30);
                s.ultCaught.add(e);
                Tags.show(e, K_ULT, "USHAAAAAAH", 0xFFFF5A5A, 32);
                Part9Util.prompt(e, 24, 30);
                reach(rt, c, e);
            }
            level.method_14199(MUSTARD, c.field_1352, c.field_1351 + 0.3, c.field_1350, 50, 1.5, 0.3, 1.5, 0.1);
            rt.soundAt(c, class_3417.field_14833, 1.2f, 0.5f);
            // If nobody was seized the ultimate ends at once, skipping the crush ticks.
            if (s.ultCaught.isEmpty()) endUlt(s);
            return;
        }
        if (t > 12 && t <= 36 && (t - 12) % 4 == 0) {  // crush: 0.7 every 4 ticks
            for (class_1309 e : new ArrayList<>(s.ultCaught)) {
                if (!s.ultCaught.contains(e) || !Part9Util.live(e)) continue;
                // The final tick at 36 deals 3.0 with a 14 stun; earlier ticks deal 0.7 with a 5
                // stun.
                ultHit(rt, s, e, t == 36 ? 3f : 0.7f, t == 36 ? 14 : 5);
                class_243 m = e.method_19538();
                level.method_14199(MUSTARD, m.field_1352, m.field_1351 + 0.5, m.field_1350, 8, 0.3, 0.4, 0.3, 0.05);
            }
            rt.soundAt(c, class_3417.field_14927, 0.8f, 0.6f);
        }
        // Ends at tick 36 even if the last crush missed.
        if (t >= 36) endUlt(s);
    }

    /** One ultimate contact, capped at 8 dmg per target for the whole hold. */
    static boolean ultHit(StandRuntime rt, State s, class_1309 e, float dmg, int stun) {
        // Example: with 7.5 already dealt and 3 asked for, d becomes 0.5; at 8 dealt, d <= 0.01
        // returns false without any hit.
        float dealt = s.ultDealt.getOrDefault(e, 0f);
        float d = Math.min(dmg, 8f - dealt);
        if (d <= 0.01f) return false;
        Hit h = Hit.of(rt.p, e, d).stun(stun).flags(2112).slot(Slot.ULTIMATE);
        h.origin = e.method_19538();
        boolean ok = Combat.hit(h);
        // Records h.dealt, the amount Combat reports, not the requested d.
        if (ok) s.ultDealt.put(e, dealt + h.dealt);
        return ok;
    }

    /**
     * Clears labels only on entities not yet removed, then resets every ultimate field to the idle
     * state.
     */
    static void endUlt(State s) {
        for (class_1309 e : s.ultCaught)
            if (!e.method_31481()) Tags.clear(e, K_ULT);
        s.ultCaught.clear();
        s.ultDealt.clear();
        s.ult = null;
        s.ultStart = -1;
    }

    // ---- hooks ----
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits with certain flags, or without a target, give no Grip.
        if (hit.has(4096) || hit.has(256) || hit.target == null || hit.has(64)) return;
        rt.addResource(3.0f);
        // a fully charged Crush that lands unblocked roots them
        if (!hit.blocked && rt.action instanceof Crush c
                && ActionData.of(rt).charge >= c.maxCharge)
            Status.of(hit.target).root(rt.now(), 12);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Only acts while a Seam Grab action is running before grabUntil, and ignores hits with
        // certain flags. Every path returns false; the halving is done by changing the hit in
        // place.
        if (!(rt.action instanceof SeamGrab) || rt.now() >= s.grabUntil
                || hit.has(32) || hit.has(64) || hit.has(4096)) return false;
        // Closing the window at once means only the first hit in it is halved; the flag tells
        // SeamGrab.tick that a counter happened, so no whiff recovery applies.
        s.grabUntil = 0;
        ActionData.of(rt).flag = true;
        hit.damage *= 0.5f;
        rt.sound(class_3417.field_21074, 1.2f, 1.2f);
        // the hands take back their own: whoever swung pulls a gap (or the sleeve hands) 1 tick later
        class_1309 attacker = hit.attacker;
        if (attacker == null || attacker == rt.p || !attacker.method_5805()) return false;
        // Prefers an armed gap within 8 of the attacker, removing it now so it cannot fire again;
        // the grab is scheduled one tick later with the gap's position captured.
        Gap g = nearestGap(rt, attacker.method_19538(), 8, true);
        if (g != null) {
            s.gaps.remove(g);
            removeGap(g);
            class_243 from = g.at;
            rt.schedule(1, () -> { if (attacker.method_5805()) grab(rt, attacker, from, 0.8f, 10); });
        } else if (attacker.method_5739(rt.p) < 3.5) {
            class_243 from = rt.p.method_19538();
            rt.schedule(1, () -> { if (attacker.method_5805()) grab(rt, attacker, from, 0.5f, 8); });
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        clearGaps(s);
        endUlt(s);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        clearGaps(s);
        for (class_1309 e : s.ankles.keySet()) {
            Part9Util.unslow(e, ANKLE_ID);
            if (!e.method_31481()) Tags.clear(e, K_GRAB);
        }
        s.ankles.clear();
        endUlt(s);
    }

    // ---- bridges ----
    @Override
    public int hudFlags(StandRuntime rt) {
        return gaps(rt) > 0 ? 1 : 0;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Fight at range: seed gaps between you and them and on their route, back off so they have to walk over them, make them all reach at once when they're near; seam-step to safety; USHAAAAAAH when they're held")
                .range(8).keepAway(4).mobility(0.7f)
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 20).weight(6).feet().when(c -> gaps(c.rt) < MAX_GAPS)
                        .note("into the gap"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 25).noLos().weight(7).when(c -> c.meter() >= EMERGE_COST && armedGapNear(c.rt, c.target.method_19538(), 5))
                        .note("emerge"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4).noLos().weight(3).when(c -> c.meter() >= SEAM_COST && gaps(c.rt) > 0 && c.threatened())
                        .note("through the seams"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(3))
                .opt(Opt.hold(Slot.HEAVY, 12).range(0, 3.2).weight(3).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 22).weight(10).when(c -> c.meter() >= ULT_COST && (c.targetLockedFor(10) || c.targetStunned()))
                        .note("ushaaah"));
    }

    // ===================================================================
    static final class ManyHands extends ChainJab {
        ManyHands() {
            super("Many Hands", 4, 6,
                    Strike.of(1.3f).reach(3.2).stun(6).push(0.2),
                    Strike.of(1.3f).reach(3.2).stun(7).push(0.2),
                    Strike.of(1.8f).reach(3.2).stun(10).push(0.5).sound(class_3417.field_21072, 0.8f));
            info("3 grabs of its little hands, 1.3 / 1.3 / 1.8 dmg, 3.2 reach (+3 Grip a hit)");
        }
    }

    /**
     * The first strike is the minimum charge and the second the maximum; onDealtHit adds the
     * 12-tick root for a full charge that lands unblocked.
     */
    static final class Crush extends ChargedStrike {
        Crush() {
            super("Crush", 70, 12,
                    Strike.of(2.6f).reach(3.0).stun(9).push(0.4),
                    Strike.of(4.2f).reach(3.2).stun(14).push(0.4).flags(8).sound(class_3417.field_14833, 0.8f));
            stamina = 10;
            info = "Hold up to 12 ticks: clutch, twist and crush, 2.6 to 4.2 dmg, 3.0 to 3.2 reach; a full charge cracks guard and, unguarded, holds them rooted for 12 ticks";
        }
    }

    static final class IntoTheGap extends Move {
        IntoTheGap() {
            super("Into the Gap", 40);
            stamina = 4;
            info = "The stand crawls out to a seam in the floor where you aim (25 blocks, 1 a tick) - out in the open it can be struck, and one blow sends it back. Once in, it's armed after 10 ticks (faint motes); whoever comes within 2.2 has their ankle crushed: 2.3 dmg, rooted 15 ticks and 35% slower for 3 s (+6 Grip). One grab per gap; 3 gaps at most (the oldest goes), 20 s each";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The destination is picked first; then the oldest gaps are dropped until fewer than
            // MAX_GAPS remain, so with 3 gaps one goes and the new one becomes the third.
            class_243 to = Part9Util.aimFloor(rt, RANGE, 6);
            while (s.gaps.size() >= MAX_GAPS) removeGap(s.gaps.remove(0));
            Gap g = new Gap();
            // The gap starts on the floor 0.8 ahead of the user along the flattened look
            // direction.
            g.at = Part9Util.floor(rt, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)));
            g.to = to;
            g.travelling = true;
            g.until = rt.now() + GAP_LIFE;
            g.vis = Part9Util.flier(rt, "weg_hand", g.at.method_1031(0.0, 0.2, 0.0), 0.9f);
            final Gap gap = g;
            // The body's hit callback captures this gap, so striking it affects only this one and
            // only while it travels.
            g.body = Part9Util.body(rt, g.at, 991, 0.5f, false, (by, tags) -> {
                if (!gap.travelling) return;             // struck in the open: it slips back
                gap.until = 0;                           // expires on the next update
                rt.level().method_14199(MUSTARD,
                        gap.at.field_1352, gap.at.field_1351 + 0.3, gap.at.field_1350, 14, 0.3, 0.2, 0.3, 0.05);
                rt.soundAt(gap.at, class_3417.field_21070, 1.0f, 1.2f);
                rt.deny("Struck in the open - it slipped back");
            });
            s.gaps.add(g);
            rt.anim(11);                   // reach down into the floor
            rt.sound(class_3417.field_21074, 1.0f, 1.2f);
            return false;
        }
    }

    /**
     * Spends Grip only when at least one gap actually fires.
     */
    static final class Emerge extends Move {
        Emerge() {
            super("Emerge", 100);
            stamina = 5;
            resourceCost = EMERGE_COST;
            info = "20 Grip. Every armed gap within 25 that has an enemy within 5 of it reaches out: 1.8 dmg and the ankle grab (rooted 15 ticks, 35% slower for 3 s); that gap is used. None in reach: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the meter; the Grip is spent in start once targets are found.
            if (rt.resource < EMERGE_COST) {
                rt.deny("Needs " + (int) EMERGE_COST + " Grip");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);                    // every hand at once
            State s = (State) rt.st();
            int now = rt.now();
            List<Gap> fire = new ArrayList<>();
            List<class_1309> who = new ArrayList<>();
            for (Gap g : s.gaps) {
                // A gap qualifies only if it has arrived, is armed and is within RANGE of the
                // user.
                if (g.travelling || g.armedAt > now || g.at.method_1022(rt.p.method_19538()) > RANGE) continue;
                class_1309 best = null;
                // Nearest enemy within 5 of the gap; the 5.5 query is cut to 5 by bd.
                double bd = 5.0;
                for (class_1309 e : Part9Util.enemiesNear(rt, g.at, 5.5)) {
                    double d = e.method_19538().method_1022(g.at);
                    if (d <= bd) { bd = d; best = e; }
                }
                if (best != null) {
                    fire.add(g);
                    who.add(best);
                }
            }
            // spendResource is skipped when nothing fires. On failure it still returns true, with
            // 6 recovery and a 20-tick short cooldown.
            if (fire.isEmpty() || !rt.spendResource(EMERGE_COST)) {
                rt.deny("No gap near anyone");
                rt.recover(6);
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return true;
            }
            // fire and who are index-aligned. Each chosen gap is used up even if its grab fails,
            // and one enemy can be picked by several gaps.
            for (int i = 0; i < fire.size(); i++) {
                Gap g = fire.get(i);
                class_1309 e = who.get(i);
                grab(rt, e, g.at, 1.8f, GRAB_ROOT);
                s.gaps.remove(g);
                removeGap(g);
            }
            rt.sound(class_3417.field_21074, 1.4f, 0.6f);
            rt.recover(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        @Override
        public boolean hudUsable(int f) {
            // Usable on the HUD only when hudFlags set bit 1.
            return (f & 1) != 0;
        }
    }

    static final class ThroughTheSeams extends Move {
        ThroughTheSeams() {
            super("Through the Seams", 120);
            selfOnly = true;
            stamina = 6;
            resourceCost = SEAM_COST;
            info = "15 Grip. 6-tick wind-up, then you come out of the armed gap nearest where you aim (within 25), using it up. No gap: nothing spent, 1 s cooldown. Use it to escape a rusher, or to pop up beside someone walking past a far gap";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < SEAM_COST) {
                rt.deny("Needs " + (int) SEAM_COST + " Grip");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The emergence happens at action tick 6, the end of this wind-up.
            rt.windup(6);
            rt.anim(7);
            rt.sound(class_3417.field_21074, 1.0f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {                                 // EMERGE
                State s = (State) rt.st();
                class_243 aim = Part9Util.aimFloor(rt, RANGE, 8);
                // Searches up to RANGE + 25 around the aim, but the gap must also be within RANGE
                // + 2 of the user: for example, a gap 40 from the aim is found but rejected if it
                // is 30 from the user.
                Gap g = nearestGap(rt, aim, RANGE + 25, true);
                class_243 to = g == null ? null : Part9Util.standAt(rt.level(), g.at);
                // Grip is spent last, so a failed check costs nothing; a null standing spot also
                // fails.
                if (g == null || to == null || g.at.method_1022(rt.p.method_19538()) > RANGE + 2 || !rt.spendResource(SEAM_COST)) {
                    rt.deny("No gap to slip into");
                    rt.recover(6);
                    Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                    return false;
                }
                class_243 from = rt.p.method_19538();
                rt.level().method_14199(MUSTARD, from.field_1352, from.field_1351 + 0.3, from.field_1350,
                        16, 0.3, 0.3, 0.3, 0.05);
                Part9Util.teleport(rt.p, to);
                s.gaps.remove(g);
                removeGap(g);
                rt.level().method_14199(MUSTARD, to.field_1352, to.field_1351 + 0.3, to.field_1350,
                        16, 0.3, 0.3, 0.3, 0.05);
                rt.soundAt(to, class_3417.field_21070, 1.0f, 0.8f);
            }
            return t < 8;
        }

        @Override
        public boolean hudUsable(int f) {
            return (f & 1) != 0;
        }
    }

    /**
     * A one-hit counter window; the actual effect happens in onIncoming.
     */
    static final class SeamGrab extends Move {
        SeamGrab() {
            super("Seam Grab", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; if one of your armed gaps is within 8 of whoever threw it, it grabs them (0.8 dmg, rooted 10 ticks, the gap is used) - otherwise, within 3.5, the hands in your sleeves do (0.5, rooted 8). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resets the action data so a flag left from an earlier action can't count as a
            // counter.
            ActionData.reset(rt);
            State s = (State) rt.st();
            s.grabUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_21075, 1.0f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            // With no counter the action ends at t 11 after adding 14 recovery; after a counter it
            // runs to t 12 with no penalty.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closes the window even when the action is interrupted, so onIncoming can't act after it
         * ends.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).grabUntil = 0;
        }
    }

    static final class Slip extends Move {
        Slip() {
            super("Slip", 70);
            stamina = 10;
            info = "A 5-block dash the way you're moving (backward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            Part9Util.dash(rt, 1.05, 0.12, true);
            rt.anim(20);
            rt.sound(class_3417.field_21074, 0.8f, 1.6f);
            return false;
        }
    }

    static final class Ushaaah extends Move {
        Ushaaah() {
            super("USHAAAAAAH", 850);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Grip. On the one you face within 25 (or where you aim): the seams in a 3-block ring round where they stand crack with hands (12-tick telegraph), then everyone still inside is seized - rooted for 1.5 s (Resolve Burst breaks it) - and crushed: 0.7 every 4 ticks and a last 3.0 (ultimate; 7.2 at most). You can act once it's cast";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Grip");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Spends again in start because canStart only checked the meter.
            if (!rt.spendResource(ULT_COST)) return false;
            State s = (State) rt.st();
            // Ends any running ultimate first, so old labels, caught lists and damage caps don't
            // carry over.
            endUlt(s);
            class_1309 e = Part9Util.findTarget(rt, RANGE, 20);
            // Centres on the floor under the found target, otherwise on the aimed floor point.
            s.ult = e != null ? Part9Util.floor(rt, e.method_19538()) : Part9Util.aimFloor(rt, RANGE, 8);
            s.ultStart = rt.now();
            for (class_1309 x : Part9Util.enemiesNear(rt, s.ult, 4))
                Tags.show(x, K_ULT, "HANDS IN THE SEAMS", 0xFFFF5A5A, 14);
            // The action lasts only 10 ticks; the seize and crush are driven by ultTick from the
            // kit's tick, so they continue after the user is free to act.
            rt.windup(10);
            rt.anim(7);
            rt.sound(class_3417.field_21074, 1.4f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 10;
        }
    }
}
