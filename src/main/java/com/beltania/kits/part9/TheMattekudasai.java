/*
 * Implements a stand kit whose form is picked by the fight rather than by the player, with Wishes
 * as its resource. Each runtime gets a State from newState, and every hook and move reads and
 * writes that one object. tick recomputes the wish every 5 ticks. The wish is Wire Rope if a
 * recent attacker is in front, Scanner if a target is within 6, and Gun otherwise. hudFlags passes
 * the wish to Become's label. onIncoming records attackers and applies Steel Copy, onOutgoing
 * spends scan charges as bonus damage, and onDealtHit adds Wishes. Become and AnythingYouWant
 * share the lasso and scan helpers, and endRope, endScans and unseal clear what those left on
 * targets.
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
import java.util.List;

import net.minecraft.class_2390;

/**
 * THE MATTEKUDASAI: the fight picks what it becomes, shown on R's label - Wire Rope (a recent
 * attacker in front), Scanner (a target in front and close), Gun (a target in front and far, or
 * nobody). "Matte kudasai" holds them, rooted and sealed. Fake Feed hides the user. Steel Copy
 * halves the next hit.
 */
public class TheMattekudasai extends StandKit {

    /**
     * Particle options passed to the level's particle spawner: LIME for the wait orbit, the feed
     * bursts and the wait grab, SCAN for the scan sweep and weak-spot bursts.
     */
    static final class_2390 LIME = new class_2390(new org.joml.Vector3f(0.78f, 0.88f, 0.44f), 0.8f);
    static final class_2390 SCAN = new class_2390(new org.joml.Vector3f(0.40f, 0.85f, 1.00f), 0.7f);
    /**
     * Label keys for Tags.show and Tags.clear, so a later show or clear touches only that label;
     * K_WAIT also carries the "STRUCK STEEL" label.
     */
    static final String K_WAIT = "mk_wait";
    static final String K_ROPE = "mk_rope";
    static final String K_SCAN = "mk_scan";
    static final String K_ALL = "mk_all";

    /**
     * Wish codes double as indexes into FORMS and fit in two bits, which hudFlags and Become.label
     * rely on through "& 3".
     */
    static final int GUN = 0, ROPE = 1, SCANNER = 2;
    static final String[] FORMS = {"Gun", "Wire Rope", "Scanner"};

    /**
     * Costs are in Wishes and durations in ticks; at 20 ticks a second FEED_TICKS 50 is the 2.5 s
     * and SCAN_TICKS 120 the 6 s quoted in the move texts.
     */
    static final float FORM_COST = 20f;
    static final float FEED_COST = 20f;
    static final float ULT_COST = 60f;
    static final int WAIT_TICKS = 20;
    static final int ROPE_TICKS = 60;
    static final int SCAN_TICKS = 120;
    static final int FEED_TICKS = 50;
    /**
     * ROPE_REACH serves twice: it is the cone range that makes the wish ROPE, and in tick it is
     * the distance at which a rope breaks.
     */
    static final double ROPE_LEN = 4.0;
    static final double WAIT_REACH = 3.5;
    static final int WAIT_STUN = 8;
    static final int WAIT_WINDUP = 4;
    static final float WEAK_SPOT = 1.5f;
    static final int ROPE_ROOT = 10;
    static final double ROPE_HAUL = 2.0;
    static final int ATTACKED_WINDOW = 60;
    static final double ROPE_REACH = 10.0;

    /**
     * until is the tick the mark lapses; charges starts at 3 in scan and drops once per boosted
     * hit in onOutgoing. tick drops the entry when either runs out.
     */
    static final class Scan {
        int until;
        int charges;
    }

    /**
     * Per-runtime state shared by the hooks and moves; integer deadlines at 0 or in the past mean
     * "off".
     */
    static final class State {
        net.minecraft.class_1309 lastAttacker;
        /**
         * Starting far in the past makes rt.now() - lastAttackedAt exceed ATTACKED_WINDOW on a
         * fresh state, so no stale attacker counts.
         */
        int lastAttackedAt = -1000;

        net.minecraft.class_1309 roped;
        LineEntity rope;
        int ropeUntil;
        /**
         * Snapshot of the roped target's Status.lastBurstAt; tick ends the rope when that value
         * changes.
         */
        int ropeBurst;
        /**
         * Keyed by entity identity; rescanning the same entity reuses its entry.
         */
        final java.util.Map<net.minecraft.class_1309, Scan> scanned = new java.util.HashMap<>();

        int feedUntil;
        int steelUntil;
        /**
         * Last computed form, refreshed every 5 ticks by tick and on each Become start; only
         * wishWhy and hudFlags read it.
         */
        int wish;
        /**
         * Seals returned by Part9Util.seal during a Matte Kudasai hold, kept so unseal can lift
         * them early or at the deadline.
         */
        final List<Part9Util.Seal> waitSeals = new ArrayList<>();
        int waitSealUntil;
        /**
         * The held entity that tick circles with LIME particles until waitOnUntil.
         */
        net.minecraft.class_1309 waitOn;
        int waitOnUntil;
    }

    /**
     * Sets the kit's presentation and binds one move to each of eight slots. The costs are cast to
     * int in resourceHow so 20f prints as "20".
     */
    public TheMattekudasai() {
        super("the_mattekudasai", "THE MATTEKUDASAI");
        rig = RigFamily.HUMANOID;
        grounded = true;
        modelScale = 0.6f;
        palette = new int[]{0xC8E070, 0xC8CCD0, 0xC8642A, 0xF8F8F8, 0x3C4044, 0xF0B070};
        resourceName = "Wishes";
        resourceColor = 0xFFC8E070;
        resourceHow = "Wishes fill as you're asked for things: +4 for every blow that lands, +10 each time Matte Kudasai holds someone. A form (R) costs " + (int) FORM_COST + ", Fake Feed " + (int) FEED_COST + ", Anything You Want " + (int) ULT_COST + ".";
        role = "Utility trickster / the fight picks the tool";
        canonStats = "??????";
        user = "Usagi Alohaoe";
        part = 9;
        plan = "You don't choose what it becomes - the fight asks for it: a gun when they keep their distance, a steel rope when they come at you, a scanner when it's close and quiet. Read R's label, cash in the form it shows, and shout \"wait!\" to hold them still.";

        set(Slot.JAB, new PeckAndGrab());
        set(Slot.HEAVY, new RabbitKick());
        set(Slot.SIGNATURE, new MatteKudasai());
        set(Slot.SPECIAL_1, new Become());
        set(Slot.SPECIAL_2, new FakeFeed());
        set(Slot.DEFENSIVE, new SteelCopy());
        set(Slot.MOBILITY, new Hop());
        set(Slot.ULTIMATE, new AnythingYouWant());
    }

    @Override
    public Object newState() {
        // A fresh State per runtime; every other method casts rt.st() back to this type.
        return new State();
    }

    public static int wish(StandRuntime rt) {
        // Computes the form on demand instead of returning the cached s.wish, so callers see the
        // current fight even between 5-tick refreshes.
        return computeWish(rt);
    }

    public static String wishWhy(StandRuntime rt) {
        // Builds one diagnostic line comparing the cached and fresh wish, with the attacker's age,
        // alive/removed flags, distance and line of sight. Example: attacked at tick 100 and
        // called at 130, it prints "30 ticks ago".
        State s = (State) rt.st();
        net.minecraft.class_1309 t = Part9Util.findTarget(rt, 20, 45);
        return "wish " + s.wish + " now " + computeWish(rt) + ", out " + Part9Util.out(rt)
                + ", last attacker " + (s.lastAttacker == null ? "none" : s.lastAttacker.method_5477().getString())
                + " " + (rt.now() - s.lastAttackedAt) + " ticks ago, in front "
                + (t == null ? "none" : t.method_5477().getString() + " at " + String.format("%.1f", t.method_5739(rt.p)))
                + "; attacker " + (s.lastAttacker == null ? "-" : String.format(java.util.Locale.ROOT,
                "alive %s removed %s d %.1f los %s", s.lastAttacker.method_5805(), s.lastAttacker.method_31481(),
                s.lastAttacker.method_5739(rt.p), Hitbox.los(rt.level(), rt.p.method_33571(),
                        s.lastAttacker.method_5829().method_1005(), rt.p)))
                + String.format(java.util.Locale.ROOT, ", look %s, user at %s", rt.look(), rt.p.method_19538());
    }

    public static boolean roped(StandRuntime rt, net.minecraft.class_1309 e) {
        State s = (State) rt.st();
        // True only while e is the stored target, the duration has not run out, and the rope line
        // still exists and is not removed; the playbook uses it for "kick the roped".
        return s.roped == e && s.ropeUntil > rt.now() && s.rope != null && !s.rope.method_31481();
    }

    public static boolean scanned(StandRuntime rt, net.minecraft.class_1309 e) {
        Scan sc = ((State) rt.st()).scanned.get(e);
        // Checks time only; an entry with no charges left still counts until tick prunes it.
        return sc != null && sc.until > rt.now();
    }

    /** Who hit the user in the last ATTACKED_WINDOW (tracked, else vanilla last-hurt). */
    static net.minecraft.class_1309 recentAttacker(StandRuntime rt) {
        State s = (State) rt.st();
        // The attacker recorded by onIncoming wins if it is under 60 ticks old and still an enemy.
        // Example: hit at tick 200, it counts through tick 259 and not at 260.
        if (s.lastAttacker != null && rt.now() - s.lastAttackedAt < ATTACKED_WINDOW
                && Part9Util.enemy(rt, s.lastAttacker)) return s.lastAttacker;
        // Fallback to the player's own record of who hurt them, aged by the gap between two tick
        // counters on rt.p against the same 60-tick window.
        net.minecraft.class_1309 m = rt.p.method_6065();
        if (m != null && rt.p.field_6012 - rt.p.method_6117() < ATTACKED_WINDOW
                && Part9Util.enemy(rt, m)) return m;
        return null;
    }

    /** Whether e is within range, inside the look cone and in clear line of sight. */
    static boolean inFront(StandRuntime rt, net.minecraft.class_1309 e, double range, double coneDeg) {
        net.minecraft.class_243 eye = rt.p.method_33571();
        net.minecraft.class_243 to = e.method_5829().method_1005().method_1020(eye);
        // The range is padded by e.method_17681() so large targets count at their edge. A
        // near-zero vector is rejected before it is normalized for the angle.
        if (to.method_1033() > range + e.method_17681() || to.method_1027() < 1.0e-6) return false;
        // Angle between the look and the direction to the target, from acos of their unit dot
        // product. The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN.
        // Example: a dot of 0.707 gives 45°, which passes a 45° cone.
        double ang = Math.toDegrees(Math.acos(
                Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(rt.look().method_1029())))));
        // Line of sight is tested last, after the cheaper range and angle checks.
        return ang <= coneDeg && Hitbox.los(rt.level(), eye, e.method_5829().method_1005(), rt.p);
    }

    /** The fight's ask: 0 Gun / 1 Rope / 2 Scanner. A recent attacker in front first, then the
     *  target in front: none or far -> gun, close -> scanner. */
    static int computeWish(StandRuntime rt) {
        // The rope check comes first, so an attacker in front gives ROPE even when another target
        // stands closer.
        net.minecraft.class_1309 a = recentAttacker(rt);
        if (a != null && inFront(rt, a, ROPE_REACH, 45)) return ROPE;
        net.minecraft.class_1309 t = Part9Util.findTarget(rt, 20, 45);
        if (t == null) return GUN;
        // Only distance decides between the two remaining forms. Example: a target at 6.0 gives
        // SCANNER, at 6.1 GUN.
        if (t.method_5739(rt.p) > 6) return GUN;
        return SCANNER;
    }

    /**
     * Clears the rope in three steps: the target's tether, its label, then the line entity. It can
     * be called with nothing roped, and then only resets the fields.
     */
    static void endRope(StandRuntime rt, String why) {
        State s = (State) rt.st();
        net.minecraft.class_1309 t = s.roped;
        if (t != null) {
            Status st = Status.peek(t);
            // The tether is cleared only when it still carries this rope's line id, so a tether
            // set by something else stays.
            if (st != null && st.tether != null && s.rope != null && st.tether.lineId == s.rope.method_5628())
                st.tether = null;
            if (!t.method_31481()) {
                Tags.clear(t, K_ROPE);
                // A reason is shown only when one is given and the target is alive, so silent ends
                // pass null.
                if (why != null && t.method_5805()) Tags.show(t, K_ROPE, why, 0xFFF0F0F0, 16);
            }
        }
        if (s.rope != null && !s.rope.method_31481()) s.rope.method_31472();
        s.rope = null;
        s.roped = null;
        s.ropeUntil = 0;
    }

    /** Rope the target: hit, root, then tether it to the user with a line that can be cut. */
    static boolean lasso(StandRuntime rt, net.minecraft.class_1309 e, int ticks, float dmg, int flags) {
        State s = (State) rt.st();
        // Ends any earlier rope first, so at most one target is roped and the old one loses its
        // tether and label.
        endRope(rt, null);
        Hit h = Hit.of(rt.p, e, dmg).stun(6).flags(flags | 0x800);
        h.origin = rt.p.method_19538();
        // If the hit does not go through, no line, tether or state is created and the method
        // returns false.
        if (!Combat.hit(h)) return false;
        if (!h.blocked) {
            // Rooting and the later haul apply only to an unblocked hit; a blocked hit still ropes
            // but does not pull.
            Status.of(e).root(rt.now(), 10);
            // Unguarded: after ROPE_ROOT ticks, haul them up to ROPE_HAUL blocks toward the user
            // if they are still roped and the stand is still out.
            rt.schedule(ROPE_ROOT, () -> {
                // The haul is skipped if the target died, another target was roped meanwhile, or
                // the stand was put away.
                if (!e.method_5805() || s.roped != e || !Part9Util.out(rt)) return;
                net.minecraft.class_243 d = rt.p.method_19538().method_1020(e.method_19538());
                double hd = d.method_37267();
                // No haul within 2.5 blocks. Otherwise the step runs along the flattened (x, z)
                // direction, and its length is min(ROPE_HAUL, hd - 2.2). Example: hd 5 gives 2.0;
                // hd 3.5 gives 1.3, leaving about 2.2 blocks.
                if (hd <= ROPE_HAUL + 0.5) return;
                net.minecraft.class_243 want = e.method_19538().method_1019(
                        new net.minecraft.class_243(d.field_1352, 0, d.field_1350).method_1029()
                                .method_1021(Math.min(ROPE_HAUL, hd - 2.2)));
                Part9Util.teleport(e, Part9Util.safeSlide(e, want));
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24062, 1.0f, 0.7f);
            });
        }
        // The line runs from height 1.1 on the user to 0.55 of e.method_17682() on the target. It
        // is given 3 hp and life 0.
        LineEntity l = Shots.line(rt, 6, 0xFFB8BEC6);
        l.startAt(rt.p, 1.1f);
        l.endAt(e, e.method_17682() * 0.55f);
        l.life = 0;
        l.hp = 3;
        // Strikes from the user are ignored. A strike whose tags share a bit with 0x404 costs all
        // 3 hp at once; any other costs 1, so three ordinary strikes cut the rope.
        l.listener = (line, by, tags) -> {
            if (by == rt.p) return;
            line.hp -= (tags & 0x404) != 0 ? 3 : 1;
            rt.soundAt(line.method_19538(), net.minecraft.class_3417.field_24062, 1, 1.4f);
            if (line.hp <= 0) endRope(rt, "ROPE CUT");
        };
        Shots.addLine(rt, l);
        int now = rt.now();
        // State is stored only after the hit succeeded; tick and endRope treat s.roped and s.rope
        // as the live rope.
        s.rope = l;
        s.roped = e;
        s.ropeUntil = now + ticks;
        s.ropeBurst = Status.of(e).lastBurstAt;
        // The tether records the line's id so endRope can tell it apart from other tethers.
        Status.of(e).tether = new Status.Tether(rt.p, ROPE_LEN, l.method_5628());
        Tags.show(e, K_ROPE, "ROPED " + Part9Util.wholeSecs(ticks) + "s", 0xFFFFC94A, 15);
        Part9Util.prompt(e, 11, ticks);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24063, 1.2f, 0.8f);
        return true;
    }

    /** Mark e for SCAN_TICKS: glowing, three weak-spot charges and a particle sweep. */
    static void scan(StandRuntime rt, net.minecraft.class_1309 e) {
        State s = (State) rt.st();
        // computeIfAbsent plus resetting both fields means a repeat scan refreshes to 3 charges
        // and a full duration rather than stacking.
        Scan sc = s.scanned.computeIfAbsent(e, k -> new Scan());
        sc.until = rt.now() + SCAN_TICKS;
        sc.charges = 3;
        e.method_6092(new net.minecraft.class_1293(
                net.minecraft.class_1294.field_5912, SCAN_TICKS, 0, false, false, true));
        Tags.show(e, K_SCAN, "SCANNED - 3 WEAK SPOTS", 0xFF7CC8FF, 20);
        net.minecraft.class_3218 level = rt.level();
        // Sweep from 0.8 ahead of the eyes to the target's box centre. Fractions i/12 for i =
        // 0..12 give 13 points, both ends included.
        net.minecraft.class_243 a = rt.p.method_33571().method_1019(rt.look().method_1021(0.8));
        net.minecraft.class_243 b = e.method_5829().method_1005();
        for (int i = 0; i <= 12; i++) {
            net.minecraft.class_243 p = a.method_35590(b, i / 12.0);
            level.method_14199(SCAN, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
        }
        // Eight puffs stacked up the target from its feet at steps of one eighth of
        // e.method_17682().
        for (int i = 0; i < 8; i++)
            level.method_14199(SCAN, b.field_1352, e.method_23318() + i * e.method_17682() / 8.0f,
                    b.field_1350, 2, 0.35, 0, 0.35, 0);
        rt.soundAt(b, net.minecraft.class_3417.field_14703, 0.6f, 1.8f);
    }

    static void endScans(State s) {
        for (net.minecraft.class_1309 e : s.scanned.keySet()) {
            // Removed entities are skipped, since there is no label or effect left to clear on
            // them; the map is emptied either way.
            if (e.method_31481()) continue;
            Tags.clear(e, K_SCAN);
            e.method_6016(net.minecraft.class_1294.field_5912);
        }
        s.scanned.clear();
    }

    static void feed(StandRuntime rt, boolean on) {
        State s = (State) rt.st();
        // Turning on sets the deadline and applies a FEED_TICKS effect to the user. Turning off is
        // a no-op unless a feed was running. Otherwise it removes the effect and shows a burst.
        if (on) {
            s.feedUntil = rt.now() + FEED_TICKS;
            rt.p.method_6092(new net.minecraft.class_1293(
                    net.minecraft.class_1294.field_5905, FEED_TICKS, 0, false, false, false));
            return;
        }
        // This guard lets onMoveStart and onVanillaAction call feed(rt, false) on every action
        // without repeating the particles and sound.
        if (s.feedUntil <= 0) return;
        s.feedUntil = 0;
        rt.p.method_6016(net.minecraft.class_1294.field_5905);
        net.minecraft.class_243 c = rt.p.method_19538();
        rt.level().method_14199(LIME, c.field_1352, c.field_1351 + 1.0, c.field_1350, 14, 0.4, 0.6, 0.4, 0.02);
        rt.soundAt(c, net.minecraft.class_3417.field_19344, 0.6f, 1.8f);
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Feed expiry and seal release run before the "stand out" check, so they still end while
        // the stand is put away.
        if (s.feedUntil > 0 && now >= s.feedUntil) feed(rt, false);
        // Wait seals lift at their deadline, or at once when the stand is no longer out.
        if (!s.waitSeals.isEmpty() && (now >= s.waitSealUntil || !Part9Util.out(rt)))
            Part9Util.unseal(s.waitSeals);
        if (s.waitOn != null && (now >= s.waitOnUntil || !Part9Util.live(s.waitOn))) s.waitOn = null;
        // Every third tick three particles 120° apart circle the held entity, turning 20° per
        // tick. Example: at tick 30 the angles are 600°, 720° and 840°.
        if (s.waitOn != null && now % 3 == 0) {
            net.minecraft.class_1309 w = s.waitOn;
            for (int i = 0; i < 3; i++) {
                double a = Math.toRadians(i * 120 + now * 20);
                rt.level().method_14199(LIME, w.method_23317() + Math.cos(a) * 0.4,
                        w.method_23318() + 0.3, w.method_23321() + Math.sin(a) * 0.4, 1, 0, 0, 0, 0);
            }
        }
        // With the stand put away, the rope and scans end and the rest of the tick is skipped.
        if (!Part9Util.out(rt)) {
            if (s.roped != null || s.rope != null) endRope(rt, null);
            if (!s.scanned.isEmpty()) endScans(s);
            return;
        }
        // The wish is recomputed every 5 ticks, and a change plays a cue whose pitch is 1.4 + 0.2
        // × w: gun 1.4, rope 1.6, scanner 1.8.
        if (now % 5 == 0) {
            int w = computeWish(rt);
            if (w != s.wish)
                rt.sound(net.minecraft.class_3417.field_14725.comp_349(), 0.4f, 1.4f + w * 0.2f);
            s.wish = w;
        }
        if (s.roped != null || s.rope != null) {
            net.minecraft.class_1309 t = s.roped;
            // The rope breaks on a missing or dead target, a missing or removed line, time up,
            // distance over ROPE_REACH, or a new burst by the target.
            if (t == null || !Part9Util.live(t) || s.rope == null || s.rope.method_31481()
                    || now >= s.ropeUntil || t.method_5739(rt.p) > ROPE_REACH
                    || Status.of(t).lastBurstAt != s.ropeBurst) {
                // "ROPE SLIPPED" shows only for an early break on a living target; a rope that
                // simply runs out ends silently.
                endRope(rt, t != null && t.method_5805() && now < s.ropeUntil ? "ROPE SLIPPED" : null);
            } else if (now % 10 == 0) {
                Tags.show(t, K_ROPE, "ROPED " + Part9Util.wholeSecs(s.ropeUntil - now) + "s", 0xFFFFC94A, 15);
            }
        }
        // Prunes entries for dead targets, lapsed marks and spent charges, clearing their labels.
        // The glow is removed early only when charges ran out, because the effect was applied for
        // the same SCAN_TICKS as the mark.
        s.scanned.entrySet().removeIf(en -> {
            net.minecraft.class_1309 e = en.getKey();
            Scan sc = en.getValue();
            if (!Part9Util.live(e) || now >= sc.until || sc.charges <= 0) {
                if (!e.method_31481()) {
                    Tags.clear(e, K_SCAN);
                    if (sc.charges <= 0) e.method_6016(net.minecraft.class_1294.field_5912);
                }
                return true;
            }
            // The label refreshes every 10 ticks and is singular at one charge.
            if (now % 10 == 0)
                Tags.show(e, K_SCAN, "SCANNED - " + sc.charges + " WEAK SPOT"
                        + (sc.charges == 1 ? "" : "S"), 0xFF7CC8FF, 15);
            return false;
        });
    }

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // Hits with flags 4096 or 256, or without a target, get no bonus. The method always
        // returns false.
        if (hit.target == null || hit.has(4096) || hit.has(256)) return false;
        State s = (State) rt.st();
        Scan sc = s.scanned.get(hit.target);
        if (sc == null || sc.until <= rt.now() || sc.charges <= 0) return false;
        // A weak spot: the scan spends a charge on this hit.
        sc.charges--;
        hit.damage += WEAK_SPOT;
        net.minecraft.class_243 c = hit.target.method_5829().method_1005();
        rt.level().method_14199(SCAN, c.field_1352, c.field_1351, c.field_1350, 8, 0.2, 0.3, 0.2, 0.05);
        return false;
    }

    // Landed blows fill the bar (+4 Wishes).
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Each hit that reaches here adds 4 Wishes, unless it has no target or carries flag 4096,
        // 256 or 64.
        if (hit.has(4096) || hit.has(256) || hit.target == null
                || hit.has(64)) return;
        rt.addResource(4f);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // With no attacker on the hit, the owner of a class_1676 projectile is credited if that
        // owner is a living entity.
        net.minecraft.class_1309 by = hit.attacker != null ? hit.attacker
                : (hit.via instanceof net.minecraft.class_1676 pr
                && pr.method_24921() instanceof net.minecraft.class_1309 o ? o : null);
        // Self-hits and hits with flag 4096 do not count as being attacked.
        if (by != null && by != rt.p && !hit.has(4096)) {
            s.lastAttacker = by;
            s.lastAttackedAt = rt.now();
        }
        // Halving applies only while Steel Copy is the current action and inside its window, and
        // not to hits carrying flags 32, 64 or 4096.
        if (rt.action instanceof SteelCopy && rt.now() < s.steelUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window limits it to one halved hit. The flag tells SteelCopy.tick the
            // parry landed, which skips the whiff recovery and holds the move to tick 12.
            s.steelUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(net.minecraft.class_3417.field_14833, 0.7f, 1.8f);
            net.minecraft.class_1309 a = hit.attacker;
            // The counter-stun needs an attacker within 5 blocks and a hit with flag 1. It is
            // applied one tick later, and only if the attacker is still alive then.
            if (a != null && a != rt.p && a.method_5739(rt.p) < 5 && hit.has(1)) {
                rt.schedule(1, () -> {
                    if (a.method_5805()) Status.of(a).stun(rt.now(), 6);
                });
                Tags.show(a, K_WAIT, "STRUCK STEEL", 0xFFF0F0F0, 16);
            }
        }
        return false;
    }

    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        // Starting any move other than these four slots ends Fake Feed, so attacks reveal the
        // user.
        if (slot != Slot.SPECIAL_2 && slot != Slot.MOBILITY && slot != Slot.GUARD
                && slot != Slot.DEFENSIVE) feed(rt, false);
    }

    @Override
    public void onVanillaAction(StandRuntime rt) {
        feed(rt, false);
    }

    @Override
    public int variant(StandRuntime rt) {
        // Variant 8 is reported only while a feed is running.
        return ((State) rt.st()).feedUntil > rt.now() ? 8 : 0;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Lifts seals and ends the rope and scans; a running feed is left to expire in tick.
        State s = (State) rt.st();
        Part9Util.unseal(s.waitSeals);
        endRope(rt, null);
        endScans(s);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Returns early if no state was created; otherwise it does the desummon cleanup and also
        // ends the feed.
        if (s == null) return;
        Part9Util.unseal(s.waitSeals);
        endRope(rt, null);
        endScans(s);
        feed(rt, false);
        // The K_ALL label set for others is cleared only when rt.p.method_14239() is false.
        if (!rt.p.method_14239()) Part9Util.clearOthers(rt.p, K_ALL);
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Only the low two bits are sent, which is all Become.label reads.
        return ((State) rt.st()).wish & 3;
    }

    @Override
    public Playbook playbook() {
        // Tells the NPC driver when to use each slot. Become is skipped when the wish is ROPE
        // unless the target is beyond 4.5. Fake Feed needs 40 Wishes and under half health. The
        // ultimate needs 60 Wishes and a stunned target or one under 60% health.
        return new Playbook(
                "Hold them with Matte Kudasai and kick; cash in whatever form the fight asks for - shoot at range, rope them when they rush you, scan them up close before a combo; slip away on a fake feed")
                .range(3.0)
                .mobility(0.7f)
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(5).note("matte kudasai"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(3))
                .opt(Opt.hold(Slot.HEAVY, 10).range(0, 3.2).weight(3).after(Slot.SIGNATURE, 16))
                .opt(Opt.hold(Slot.HEAVY, 10).range(0, 3.2).weight(2).after(Slot.JAB, 14))
                .opt(Opt.hold(Slot.HEAVY, 10).range(0, 3.3).weight(4).when(c -> roped(c.rt, c.target))
                        .note("kick the roped"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 18).weight(6)
                        .when(c -> c.meter() >= FORM_COST
                                && (computeWish(c.rt) != ROPE || c.dist > 4.5))
                        .note("become"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 8).noLos().weight(3)
                        .when(c -> c.meter() >= FEED_COST + 20 && c.hp() < 0.5f)
                        .note("fake feed"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(5, 12).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 11).weight(10)
                        .when(c -> c.meter() >= ULT_COST
                                && (c.targetStunned() || c.targetHp() < 0.6f))
                        .note("anything you want"));
    }

    // -------------------------------------------------------- Moves

    static final class PeckAndGrab extends ChainJab {
        PeckAndGrab() {
            // A three-strike chain at 3.2 reach; the third strike hits harder and pushes further
            // to close the string.
            super("Peck and Grab", 3, 5,
                    Strike.of(1.9f).reach(3.2).stun(6).push(0.2),
                    Strike.of(1.9f).reach(3.2).stun(7).push(0.2),
                    Strike.of(2.5f).reach(3.2).stun(10).push(0.6).sound(net.minecraft.class_3417.field_14601, 1.4f));
            info("3 pecks and grabs, 1.9 / 1.9 / 2.5 dmg, 3.2 reach (+4 Wishes a hit)");
        }
    }

    static final class RabbitKick extends ChargedStrike {
        RabbitKick() {
            // Two strikes, a quick 2.7 and a harder 4.3 with flag 8, which the info text calls the
            // full charge that cracks guard.
            super("Rabbit Kick", 70, 10,
                    Strike.of(2.7f).reach(3.0).stun(9).push(0.6),
                    Strike.of(4.3f).reach(3.3).stun(14).push(1.2, 0.2).flags(8)
                            .sound(net.minecraft.class_3417.field_15091, 0.6f));
            stamina = 10;
            info = "Hold up to 10 ticks: a kick from the rabbit-paw feet, 2.7 to 4.3 dmg, "
                    + "3.0 to 3.3 reach; best right after a \"wait!\" or on someone roped; a full charge cracks guard";
        }
    }

    static final class MatteKudasai extends Move {
        MatteKudasai() {
            super("Matte Kudasai", 60);
            stamina = 6;
            info = "4-tick reach, " + WAIT_REACH + " blocks (it cries out first): it grabs them - 0.5 dmg, 8 stun and WAIT, rooted for "
                    + WAIT_TICKS + " ticks even through a guard, and while they wait they can't punch: LMB and X locked for the hold (shared seal budget; +10 Wishes). Resolve Burst breaks it. Miss: 1 s cooldown";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the action data, starts a WAIT_WINDUP of 4, and shows the shout to others
            // before the grab resolves.
            ActionData.reset(rt);
            rt.windup(WAIT_WINDUP);
            rt.anim(9);
            rt.sound(net.minecraft.class_3417.field_15132, 1.2f, 1.6f);
            Part9Util.showOthers(rt.p, K_WAIT, "\"MATTE KUDASAI!\"", 0xFFFFC94A, 10);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The grab resolves once, at the end of the windup. A miss or a non-enemy costs 8
            // recovery and a 20-tick cooldown.
            if (t == WAIT_WINDUP) {
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(),
                        rt.look(), WAIT_REACH, 0.7);
                if (e == null || !Part9Util.enemy(rt, e)) {
                    rt.recover(8);
                    Part9Util.shortCooldown(rt, Slot.SIGNATURE, 20);
                    return true;
                }
                Hit h = Hit.of(rt.p, e, 0.5f).stun(WAIT_STUN).flags(2081);
                h.origin = rt.p.method_19538();
                // Everything after the hit, including root, Wishes and seals, applies only if
                // Combat.hit succeeds.
                if (Combat.hit(h)) {
                    Status.of(e).root(rt.now(), WAIT_TICKS);
                    rt.addResource(10);
                    State s = (State) rt.st();
                    // Old seals are lifted before new ones, so only the latest hold seals JAB and
                    // HEAVY. seal may grant less than WAIT_TICKS, and the deadline is set only
                    // when it grants any.
                    Part9Util.unseal(s.waitSeals);
                    int sealed = Part9Util.seal(e, WAIT_TICKS, s.waitSeals, Slot.JAB, Slot.HEAVY);
                    if (sealed > 0) s.waitSealUntil = rt.now() + sealed;
                    s.waitOn = e;
                    s.waitOnUntil = rt.now() + WAIT_TICKS;
                    Tags.show(e, K_WAIT, "WAIT", 0xFFFFC94A, WAIT_TICKS);
                    Part9Util.prompt(e, 10, WAIT_TICKS);
                    net.minecraft.class_243 c = e.method_5829().method_1005();
                    rt.level().method_14199(LIME, c.field_1352, c.field_1351, c.field_1350,
                            10, 0.3, 0.4, 0.3, 0.02);
                }
                rt.anim(17);
            }
            // The move ends at tick 8, four ticks after the grab.
            return t < WAIT_WINDUP + 4;
        }
    }

    static final class Become extends Move {
        Become() {
            super("Become", 80);
            stamina = 6;
            resourceCost = FORM_COST;
            info = (int) FORM_COST + " Wishes. It becomes what the fight asks for, shown on this key: "
                    + "someone who hit you in the last 3"
                    + " s and is in front - a WIRE ROPE (" + (int) ROPE_REACH + " reach: 1 dmg and roped to you, " + (int) ROPE_LEN
                    + " blocks of slack, for 3 s; unguarded, it snaps tight - held still " + ROPE_ROOT
                    + " ticks, then hauled " + (int) ROPE_HAUL + " blocks toward you; 3 strikes on the rope cut it); "
                    + "someone in front farther than 6 - a GUN (3 rounds, 1.2 dmg each); "
                    + "someone close - a SCANNER (16 reach: they glow for 6"
                    + " s and your next 3 hits on them deal +" + WEAK_SPOT + "). "
                    + "A rope or scan that finds nobody: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Becoming needs 20 Wishes up front; a refusal also gives a 20-tick cooldown.
            if (rt.resource < FORM_COST) {
                rt.deny("Needs " + (int) FORM_COST + " Wishes");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // The form is fixed when the key is pressed and stored in d.count, so tick follows
            // that choice even if the wish changes mid-move.
            int w = computeWish(rt);
            s.wish = w;
            d.count = w;
            // Rope targets the recent attacker. Scanner looks within 16 with a 30 cone argument,
            // and Gun within 30 with 45.
            d.target = w == ROPE ? recentAttacker(rt)
                    : Part9Util.findTarget(rt, w == SCANNER ? 16 : 30, w == GUN ? 45 : 30);
            rt.windup(4);
            rt.anim(w == GUN ? 11 : 8);
            rt.sound(net.minecraft.class_3417.field_15132, 1, 1.2f);
            Part9Util.prompt(rt.p, w == GUN ? 7 : w == ROPE ? 8 : 9, 20);
            // Gun pays at start. Rope and Scanner pay only at tick 4, once their target checks
            // pass.
            if (w == GUN) {
                if (!rt.spendResource(FORM_COST)) return false;
                d.fired = true;
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int w = d.count;
            if (w == GUN) {
                // Three rounds at ticks 4, 7 and 10, each aimed at the target if alive. The spread
                // (t - 7) × 0.8 gives -2.4, 0 and 2.4, a fan.
                if (t == 4 || t == 7 || t == 10) {
                    net.minecraft.class_243 eye = rt.p.method_33571();
                    net.minecraft.class_243 look = rt.look();
                    if (d.target != null && d.target.method_5805())
                        look = d.target.method_5829().method_1005().method_1020(eye).method_1029();
                    StandProjectileEntity p = Shots.projectile(rt, "mtk_round", 1.2f, 5);
                    p.life = 30;
                    p.method_5875(true);
                    Shots.fire(rt, p, eye.method_1019(look.method_1021(0.9)).method_1031(0, -0.15, 0),
                            Shots.spread(look, (t - 7) * 0.8, 0), 2.0);
                    rt.sound(net.minecraft.class_3417.field_15187, 0.8f, 1.8f);
                }
                return t < 14;
            }
            if (t == 4) {
                net.minecraft.class_1309 e = d.target;
                // Fails on no target, a dead one, or a rope target beyond 11. spendResource runs
                // last, so a failed form spends nothing, as the info text says.
                if (e == null || !e.method_5805() || (w == ROPE && e.method_5739(rt.p) > 11)
                        || !rt.spendResource(FORM_COST)) {
                    rt.deny("Nobody to " + (w == ROPE ? "rope" : "scan"));
                    rt.recover(6);
                    Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    return false;
                }
                if (w == ROPE) lasso(rt, e, ROPE_TICKS, 1.0f, 2);
                else scan(rt, e);
            }
            return t < 8;
        }

        @Override
        public String label(int hudFlags) {
            // The value is clamped to 0..2 so any flags give a valid FORMS index.
            return "Become: " + FORMS[Math.max(0, Math.min(2, hudFlags & 3))];
        }
    }

    static final class FakeFeed extends Move {
        FakeFeed() {
            super("Fake Feed", 200);
            selfOnly = true;
            stamina = 6;
            resourceCost = FEED_COST;
            info = (int) FEED_COST + " Wishes. You vanish from sight for 2.5"
                    + " s (your stand too): a fake picture of the room without you. Starting any attack,"
                    + " or a vanilla attack, ends it at once. Your way out: use it when you're losing an exchange, to break off and reset";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < FEED_COST) {
                rt.deny("Needs " + (int) FEED_COST + " Wishes");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Pays, shows the vanish burst, then starts the feed. Returning false makes it
            // instant.
            if (!rt.spendResource(FEED_COST)) return false;
            net.minecraft.class_243 c = rt.p.method_19538();
            rt.level().method_14199(LIME, c.field_1352, c.field_1351 + 1.0, c.field_1350,
                    20, 0.4, 0.7, 0.4, 0.02);
            rt.soundAt(c, net.minecraft.class_3417.field_14891, 0.6f, 2);
            feed(rt, true);
            return false;
        }
    }

    static final class SteelCopy extends Move {
        SteelCopy() {
            super("Steel Copy", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is "
                    + "halved as it takes a steel copy's toughness; a melee attacker within 5 is "
                    + "stunned for 6 ticks. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).steelUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14862.comp_349(), 1.0f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no parry by tick 11, a whiff costs 14 recovery. A parry keeps the move running
            // to tick 12 instead of ending after tick 10.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).steelUntil = 0;
        }
    }

    static final class Hop extends Move {
        Hop() {
            super("Hop", 70);
            stamina = 10;
            info = "A hop of about 4 blocks the way you're moving (forward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // A single dash with no further ticks, since start returns false.
            Part9Util.dash(rt, 0.85, 0.45, false);
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_15091, 1.0f, 1.2f);
            return false;
        }
    }

    static final class AnythingYouWant extends Move {
        AnythingYouWant() {
            super("Anything You Want", 850);
            stamina = 10;
            resourceCost = ULT_COST;
            // The 7.4 in the info text adds up as the rope's 1.0, plus four rounds of 1.1 (4.4),
            // plus the last round's 2.0.
            info = (int) ULT_COST + " Wishes. 12-tick telegraph (ANYTHING YOU WANT over them) on"
                    + " the one you face within 12: a scanner (your next 3 hits on them +"
                    + WEAK_SPOT + "), a steel rope (1 dmg, roped 3 s), then a gun - 4 rounds of "
                    + "1.1 and a last of 2.0 (ultimate; 7.4 at most, the scanner's +" + WEAK_SPOT
                    + "s aside). Nobody there: nothing spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Wishes");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // A target is picked before the telegraph. With none in front, nothing is spent, and
            // there is 12 recovery and a 100-tick cooldown.
            d.target = Part9Util.findTarget(rt, 12, 30);
            if (d.target == null) {
                rt.deny("Nobody in front");
                rt.recover(12);
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
                return false;
            }
            rt.windup(12);
            rt.anim(7);
            Tags.show(d.target, K_ALL, "ANYTHING YOU WANT", 0xFFFF5A5A, 14);
            rt.sound(net.minecraft.class_3417.field_15132, 1.4f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            net.minecraft.class_1309 e = d.target;
            if (t < 12) return true;
            // After the 12-tick telegraph the target is rechecked within 14 with eye-to-eye sight.
            // Wishes are spent only then, and the scan comes first, so its charges boost the later
            // hits.
            if (t == 12) {
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 14
                        || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_ALL);
                    rt.recover(12);
                    Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                if (!rt.spendResource(ULT_COST)) return false;
                scan(rt, e);
            }
            if (t == 16 && e != null && e.method_5805()) {
                rt.anim(8);
                // The rope follows at tick 16 with flags 66, which differ from Become's flag 2.
                lasso(rt, e, ROPE_TICKS, 1.0f, 66);
            }
            // Rounds fire at ticks 20, 24, 28, 32 and 36. Each is aimed at the target's centre,
            // and those rounds are given flag 64. The last one is 2.0 damage, with 12 in place of
            // 5 and a lower pitch.
            if (t >= 20 && t <= 36 && t % 4 == 0 && e != null && e.method_5805()) {
                rt.anim(11);
                net.minecraft.class_243 eye = rt.p.method_33571();
                net.minecraft.class_243 look = e.method_5829().method_1005().method_1020(eye).method_1029();
                StandProjectileEntity p = Shots.projectile(rt, "mtk_round", t == 36 ? 2.0f : 1.1f, t == 36 ? 12 : 5);
                p.flags(64);
                p.life = 30;
                p.method_5875(true);
                Shots.fire(rt, p, eye.method_1019(look.method_1021(0.9)).method_1031(0, -0.15, 0), look, 2.2);
                rt.sound(net.minecraft.class_3417.field_15187, 0.9f, t == 36 ? 0.8f : 1.6f);
            }
            // The label is cleared at tick 38, and end clears it again if the move is cut short.
            if (t == 38 && e != null) Tags.clear(e, K_ALL);
            return t < 40;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (d.target != null && !d.target.method_31481()) Tags.clear(d.target, K_ALL);
        }
    }
}
