package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * "Tatoo You!" - a shell-game kit. The user places brothers in his own
 * likeness around the fight, slides out of them, hides inside them and, as
 * the ultimate, closes a ring of them on a foe.
 *
 * Ink comes in on every landed blow and pays for brothers and moves. A
 * brother lasts 30 s or two hits; at most 3 normal brothers are out at once
 * (the oldest makes room for a new one).
 */
public class TatooYou extends StandKit {

    static final class_2390 INK = new class_2390(new Vector3f(0.08f, 0.08f, 0.10f), 1.2f);
    static final class_2390 INK_GREEN = new class_2390(new Vector3f(0.31f, 0.54f, 0.29f), 0.8f);
    static final String K_RING = "ty_ring", K_OUT = "ty_out";

    // ---- tuning ----
    static final float BROTHER_COST = 20, SLIDE_COST = 15, HIDE_COST = 15, HIDE_DRAIN = 0.3f, ULT_COST = 60;
    static final int MAX_BROTHERS = 3, BROTHER_LIFE = 600, BROTHER_HITS = 2, HIDE_MAX = 80;
    static final int SINK = 6, RING_TELL = 12;
    static final double SLIDE_RANGE = 24, RING_R = 2.6;
    // how brothers close in on a foe
    static final double CLOSE_IN_RANGE = 12.0, CLOSE_IN_SPEED = 0.16, CLOSE_IN_STOP = 1.8;
    static final float JOIN_DMG = 0.8f;
    // longest line a slide or swap may cross
    static final double PATH_MAX = 48;

    /** A brother: his body, his expiry tick, and whether he stands in the ring. */
    static final class Brother {
        final class_2390Holder unused = null;
        final BatchDUtil.Body body;
        final int until;
        final boolean ring; // ultimate ring-men can't be slid to or hidden in
        int hits, lastHit = -100;
        // walk order: while set, he walks here instead of closing in
        class_243 walkTo;
        class_1309 chase; // the foe he closes in on

        Brother(BatchDUtil.Body b, int until, boolean ring) {
            body = b; this.until = until; this.ring = ring;
        }
    }

    static final class State {
        final List<Brother> brothers = new ArrayList<>();
        Brother inside;           // the brother the user hides in, null = not hiding
        int insideSince;
        int slipUntil;            // Slip Away window
    }

    public TatooYou() {
        super("tatoo_you", "Tatoo You!");
        rig = RigFamily.HUMANOID;
        wrapsUser = true;
        palette = new int[]{0x161616, 0xEDE8DC, 0x4F8A4B, 0x9FE3A8}; // tattoo ink
        resourceName = "Ink";
        resourceColor = 0xFF6FD08A;
        resourceHow = "+4 for each blow that lands (yours or a brother's), +8 when you come out of a brother into someone. A brother costs 20, Body Slide 15, Hide Inside 15 (then 6 a second), Eleven Men 60.";
        role = "Trickster / shell game";
        canonStats = "-ECBEE";
        user = "The Eleven Men";
        part = 7;
        extraName = "Brothers";
        plan = "Put brothers in your likeness around the fight, slide out of the one behind them, hide inside one until they turn their back, and close a ring of brothers on them.";

        set(Slot.JAB, new Brawl());
        set(Slot.HEAVY, new Haymaker());
        set(Slot.SIGNATURE, new BodySlide());
        set(Slot.SPECIAL_1, new HideInside());
        set(Slot.SPECIAL_2, new AnotherMan());
        set(Slot.DEFENSIVE, new SlipAway());
        set(Slot.MOBILITY, new Hop());
        set(Slot.ULTIMATE, new ElevenMen());
    }

    @Override public Object newState() { return new State(); }

    public static int brothers(StandRuntime rt) {
        State s = (State) rt.st(); return s == null ? 0 : s.brothers.size();
    }

    /** Distance from `e` to the nearest live non-ring brother (1e9 if none). */
    public static double nearestBrotherTo(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        double best = 1e9;
        if (s == null || e == null) return best;
        // Ring brothers and removed bodies don't count. The 1e9 return means no brother at all.
        for (Brother b : s.brothers) if (!b.ring && b.body != null && !b.body.method_31481()) best = Math.min(best, b.body.method_5739(e));
        return best;
    }

    public static boolean hiding(StandRuntime rt) {
        State s = (State) rt.st(); return s != null && s.inside != null;
    }

    // ------------------------------------------------------------ brothers

    static int normalBrothers(State s) {
        int n = 0;
        for (Brother b : s.brothers) if (!b.ring) n++;
        return n;
    }

    /** Spawn a brother in the user's likeness at `at`, facing `yaw`. */
    static Brother addBrother(StandRuntime rt, class_243 at, float yaw, boolean ring) {
        State s = (State) rt.st();
        if (!ring) {
            // at the cap, the oldest normal brother (not the one you hide in)
            // pops to make room
            while (normalBrothers(s) >= MAX_BROTHERS) {
                Brother old = null;
                for (Brother b : s.brothers) if (!b.ring && b != s.inside) { old = b; break; }
                // Every remaining normal brother is the one the user hides in. Stop here, or the
                // loop would never end; the new brother then goes past the cap.
                if (old == null) break;
                removeBrother(rt, old, true);
            }
        }
        // The body's hit callback is made before the Brother that owns it exists. This one-slot
        // array lets the lambda read the brother once it is filled in below. brotherStruck returns
        // early if the slot is still null.
        Brother[] self = new Brother[1];
        BatchDUtil.Body body = BatchDUtil.likeness(rt, at, yaw, (by, tags) -> TatooYou.brotherStruck(rt, self[0], by));
        // A ring brother lives RING_TELL + 18 = 30 ticks, enough for the ultimate's 12-tick tell
        // and swing. A normal brother lives BROTHER_LIFE = 600 ticks, which is 30 s at 20 ticks a
        // second.
        Brother b = new Brother(body, rt.now() + (ring ? RING_TELL + 18 : BROTHER_LIFE), ring);
        self[0] = b;
        s.brothers.add(b);
        class_3218 level = rt.level();
        level.method_14199(INK, at.field_1352, at.field_1351 + 1.2, at.field_1350, 14, 0.25, 0.5, 0.25, 0.02);
        rt.soundAt(at, class_3417.field_15121, 0.8f, 1.2f);
        return b;
    }

    /**
     * Walks a chasing brother to a slot 1.8 blocks off his foe, on the foe's
     * far side from the user and fanned out by his place in the roster, at up
     * to 0.16 a tick. He stands still when hidden in, out of range, or at a
     * drop of more than 2.5 blocks.
     */
    static void closeIn(StandRuntime rt, State s, Brother b) {
        class_1309 foe = b.chase;
        if (s.inside == b || foe == null || !BatchDUtil.live(foe) || foe.method_37908() != b.body.method_37908()
                || b.body.method_5739(foe) > 14.0) { b.body.runVelocity = class_243.field_1353; return; }
        class_243 base = foe.method_19538().method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
        // With the user right over the foe, the slot is measured from the brother's own side
        // instead.
        if (base.method_1027() < 1e-4) base = foe.method_19538().method_1020(b.body.method_19538())
            .method_18805(1, 0, 1).method_1021(-1); // user on top of the foe: use the brother's side
        // If even that is flat, there is no direction to fan out from, so he stands still.
        if (base.method_1027() < 1e-4) { b.body.runVelocity = class_243.field_1353; return; }
        base = base.method_1029();
        // indexOf gives -1 if he is not in the roster; clamping to 0 keeps the array index valid.
        int i = Math.max(0, s.brothers.indexOf(b));
        // Brothers fan out by their index in the roster, cycling every 5. Index 0 takes the far
        // side, 1 and 2 take plus and minus 75 degrees, and 3 and 4 take plus and minus 140
        // degrees. Index 5 wraps back to straight behind.
        double a = Math.toRadians(new double[]{0, 75, -75, 140, -140}[i % 5]);
        class_243 dir = new class_243(base.field_1352 * Math.cos(a) - base.field_1350 * Math.sin(a), 0, base.field_1352 * Math.sin(a) + base.field_1350 * Math.cos(a));
        class_243 spot = foe.method_19538().method_1019(dir.method_1021(CLOSE_IN_STOP));
        // bearing of the brother around the foe, and how far it is from the slot's
        class_243 rel = b.body.method_19538().method_1020(foe.method_19538()).method_18805(1, 0, 1);
        double at = Math.atan2(rel.field_1350, rel.field_1352), want = Math.atan2(dir.field_1350, dir.field_1352);
        // Wraps the bearing difference into -pi..pi so he always turns the short way round. For
        // example, 350 degrees becomes -10 degrees.
        double diff = Math.atan2(Math.sin(want - at), Math.cos(want - at));
        boolean detour = false;
        // He counts as close within CLOSE_IN_STOP + 1.7 = 3.5 blocks of the foe. He counts as on
        // the wrong side when he is more than 0.35 rad (about 20 degrees) off his slot.
        if (rel.method_1033() < CLOSE_IN_STOP + 1.7 && Math.abs(diff) > 0.35) {
            // close to the foe but on the wrong side: circle him, at most 0.6 rad this tick
            double next = at + Math.signum(diff) * Math.min(Math.abs(diff), 0.6);
            spot = foe.method_19538().method_1031(Math.cos(next) * CLOSE_IN_STOP, 0, Math.sin(next) * CLOSE_IN_STOP);
            detour = true;
        } else if (rel.method_1033() >= CLOSE_IN_STOP + 1.7 && passesNear(b.body.method_19538(), spot, foe.method_19538(), 1.1)) {
            // the straight line to the slot runs through the foe: swing around, at most 90 degrees
            double next = at + Math.signum(diff) * Math.min(Math.abs(diff), Math.PI / 2);
            spot = foe.method_19538().method_1031(Math.cos(next) * CLOSE_IN_STOP, 0, Math.sin(next) * CLOSE_IN_STOP);
            detour = true;
        }
        class_243 to = spot.method_1020(b.body.method_19538()).method_18805(1, 0, 1);
        double dist = to.method_1033();
        // A detour never stops early. A straight approach stops within 0.35 of the slot, or within
        // 1.2 once he is already 2 blocks or less from the foe.
        if (dist < 1e-3 || (!detour && (dist < 0.35 || (b.body.method_5739(foe) <= 2.0 && dist < 1.2)))) {
            b.body.runVelocity = class_243.field_1353; return;
        }
        class_243 step = to.method_1021(1 / dist);
        // check the floor a step ahead: no walking off a drop
        class_243 ahead = b.body.method_19538().method_1019(step.method_1021(0.9));
        double fy = SceneDressing.floorY(rt.level(), ahead.field_1352, b.body.method_23318() + 0.6, ahead.field_1350);
        // floorY gives NaN when no floor is found under the step ahead. That case stops him the
        // same way a drop of more than 2.5 blocks does.
        if (Double.isNaN(fy) || b.body.method_23318() - fy > 2.5) { b.body.runVelocity = class_243.field_1353; return; }
        // The speed is capped by the remaining distance so the last step lands on the slot instead
        // of overshooting it.
        b.body.runVelocity = step.method_1021(Math.min(CLOSE_IN_SPEED, dist));
    }

    /** Does the XZ segment a->b pass within r of p? */
    static boolean passesNear(class_243 a, class_243 b, class_243 p, double r) {
        double abx = b.field_1352 - a.field_1352, abz = b.field_1350 - a.field_1350;
        double len2 = abx * abx + abz * abz;
        // t is the projection of p onto the segment, clamped to 0..1. A segment of zero length
        // falls back to point a.
        double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1,
            ((p.field_1352 - a.field_1352) * abx + (p.field_1350 - a.field_1350) * abz) / len2));
        double dx = a.field_1352 + abx * t - p.field_1352, dz = a.field_1350 + abz * t - p.field_1350;
        return dx * dx + dz * dz < r * r;
    }

    static void removeBrother(StandRuntime rt, Brother b, boolean loud) {
        State s = (State) rt.st();
        // Leave first, while s.inside still points at him, so kitRoot, the effect and the cooldown
        // are cleared before he is gone.
        if (s.inside == b) leave(rt, false); // losing the brother you hide in puts you out
        s.brothers.remove(b);
        if (b.body != null && !b.body.method_31481()) {
            if (loud) {
                class_243 p = b.body.method_19538();
                rt.level().method_14199(INK, p.field_1352, p.field_1351 + 1, p.field_1350, 20, 0.3, 0.6, 0.3, 0.05);
                rt.soundAt(p, class_3417.field_15121, 1.0f, 0.7f);
            }
            BatchDUtil.remove(b.body);
        }
    }

    /** A blow landed on a brother: two (one for a ring brother) put him down. */
    static void brotherStruck(StandRuntime rt, Brother b, class_1309 by) {
        State s = (State) rt.st();
        int now = rt.now();
        // Blows from the user or a teammate don't count. Hits closer than 6 ticks apart count
        // once.
        if (b == null || !s.brothers.contains(b) || by == rt.p
                || BatchDUtil.teammate(rt.p, by) || now - b.lastHit < 6) return;
        b.lastHit = now;
        b.hits++;
        class_243 p = b.body.method_19538();
        rt.level().method_14199(class_2398.field_11205, p.field_1352, p.field_1351 + 1, p.field_1350, 8, 0.3, 0.4, 0.3, 0.1);
        rt.soundAt(p, class_3417.field_15115, 0.8f, 1.1f);
        b.body.method_23667(class_1268.field_5808, true);
        // A ring brother falls to one blow and a normal one to BROTHER_HITS (2). Coming out of a
        // fallen brother never places the user behind him.
        if (b.hits >= (b.ring ? 1 : BROTHER_HITS)) {
            if (s.inside == b) {
                leave(rt, false);
                BatchDUtil.showOthers(rt.p, K_OUT, "OUT OF A FALLEN BROTHER", -986896, 20);
            }
            removeBrother(rt, b, true);
        }
    }

    // ------------------------------------------------------------ targeting

    /** The brother nearest the user's aim (center-ish within 40 degrees). */
    static Brother aimedBrother(StandRuntime rt, double range, Brother except) {
        State s = (State) rt.st();
        Brother best = null;
        double bestScore = 1e9;
        class_243 eye = rt.p.method_33571();
        for (Brother b : s.brothers) {
            if (b == except || b.ring || b.body == null || b.body.method_31481()) continue;
            class_243 to = b.body.method_19538().method_1031(0, 1, 0).method_1020(eye);
            double d = to.method_1033();
            if (d > range || d < 0.5) continue;
            // The dot product is clamped to -1..1 because rounding could push it past acos's
            // domain.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
            if (ang > 40) continue;
            // Angle counts more than distance. For example, 10 degrees at 8 blocks scores 14,
            // which beats 2 degrees at 30 blocks scoring 17.
            double score = ang + d * 0.5;
            if (score < bestScore) { bestScore = score; best = b; }
        }
        return best;
    }

    /** The brother nearest to a point. */
    static Brother nearestBrother(StandRuntime rt, class_243 from, double range, Brother except) {
        State s = (State) rt.st();
        Brother best = null;
        double bd = range;
        for (Brother b : s.brothers) {
            if (b == except || b.ring || b.body == null || b.body.method_31481()) continue;
            double d = b.body.method_19538().method_1022(from);
            // With <=, a brother exactly at range still counts. A later brother at equal distance
            // replaces an earlier one.
            if (d <= bd) { bd = d; best = b; }
        }
        return best;
    }

    /**
     * Moving between the user and a brother goes through the space between:
     * the line `a`->`b` is sampled every half block at head height, and any
     * solid block that can't be phased through, or a line longer than
     * PATH_MAX, blocks it.
     */
    static boolean pathClear(class_3218 level, class_243 a, class_243 b) {
        class_243 d = b.method_1020(a);
        double len = d.method_1033();
        // Anything longer than PATH_MAX (48) fails outright, before any block is sampled.
        if (len > PATH_MAX) return false;
        // Samples every half block, both ends included. A 10-block line checks 21 blocks, each one
        // block above the line.
        for (double t = 0; t <= len; t += 0.5) {
            class_2338 p = class_2338.method_49638(
                a.method_1019(d.method_1021(t / Math.max(len, 1e-4))).method_1031(0, 1, 0));
            if (!level.method_8320(p).method_26215() && !Hitbox.canPhase(level, p)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- hiding

    static void enter(StandRuntime rt, Brother b) {
        State s = (State) rt.st();
        boolean was = s.inside != null;
        s.inside = b;
        // The hiding clock starts only on first entry. Moving from brother to brother keeps the
        // same 80-tick limit.
        if (!was) s.insideSince = rt.now();
        BatchDUtil.teleport(rt.p, b.body.method_19538());
        rt.status().kitRoot = true;
        // This gives 2 ticks of invulnerability. tick refreshes it every tick while hiding, so the
        // cover never lapses.
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, rt.now() + 2);
        // The 30-tick effect is renewed every 10 ticks in tick, so it outlasts each renewal.
        rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
        class_243 p = b.body.method_19538();
        rt.level().method_14199(INK, p.field_1352, p.field_1351 + 1.2, p.field_1350, 10, 0.2, 0.4, 0.2, 0.02);
        rt.soundAt(p, class_3417.field_15121, 0.6f, 1.6f);
        BatchDUtil.cue(rt.p, 0x2FF, 80, 0, 0, rt.p.method_5628());
        BatchDUtil.cue(rt.p, 0x2FE, 0, 0, 0, rt.p.method_5628());
    }

    /**
     * Stop hiding; with `step`, come out behind the brother. The burst's
     * damage and Ink belong to Hide Inside, not to this function.
     */
    static void leave(StandRuntime rt, boolean step) {
        State s = (State) rt.st();
        Brother b = s.inside;
        if (b == null) return;
        s.inside = null;
        rt.status().kitRoot = false;
        rt.p.method_6016(class_1294.field_5905);
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, rt.now() + 2);
        if (!rt.p.method_14239()) {
            BatchDUtil.cue(rt.p, 0x2FF, 0, 0, 0, rt.p.method_5628());
            BatchDUtil.clearPrompt(rt, 5);
        }
        if (step && b.body != null && !b.body.method_31481() && rt.p.method_5805()) {
            // This is 0.7 blocks straight behind the way the brother faces. standAt may refuse it,
            // and then the user stays on his spot.
            class_243 back = class_243.method_1030(0.0f, b.body.method_36454()).method_1021(-0.7);
            class_243 out = BatchDUtil.standAt(rt.level(), b.body.method_19538().method_1019(back).method_1031(0, 0.2, 0));
            if (out != null) BatchDUtil.teleport(rt.p, out);
        }
        // Every way out of hiding leaves Hide Inside with at least 60 ticks of cooldown.
        BatchDUtil.atLeast(rt, Slot.SPECIAL_1, 60);
    }

    // --------------------------------------------------------------- ticking

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        int now = rt.now();
        class_3218 level = rt.level();

        class_1309 foe = null;
        // Loops over a copy because removeBrother edits the roster.
        for (Brother b : new ArrayList<>(s.brothers)) {
            if (b.body == null || b.body.method_31481() || now >= b.until || b.body.method_37908() != level) {
                // The pop is only loud when there is still a body to show it on.
                removeBrother(rt, b, b.body != null && !b.body.method_31481());
                continue;
            }
            if (b.walkTo != null) {
                // walking to where he was sent
                class_243 to = b.walkTo.method_1020(b.body.method_19538()).method_18805(1, 0, 1);
                // He arrives within 0.3 blocks and moves at up to 0.4 a tick. That is faster than
                // the 0.16 used for closing in.
                if (to.method_1033() < 0.3) { b.walkTo = null; b.body.runVelocity = class_243.field_1353; }
                else b.body.runVelocity = to.method_1029().method_1021(Math.min(0.4, to.method_1033()));
                continue;
            }
            // every 5 ticks each brother picks a foe around himself and turns to face them
            if (now % 5 == 0) {
                foe = BatchDUtil.findTarget(rt, b.body.method_33571(), b.body.method_5720(), 12, 180);
                b.chase = b.ring ? null : foe; // ring brothers stand still
                if (foe != null) {
                    float yaw = BatchDUtil.yawTo(b.body.method_19538(), foe.method_19538());
                    b.body.method_36456(yaw); b.body.method_5847(yaw); b.body.method_5636(yaw);
                }
            }
            closeIn(rt, s, b);
        }

        // hiding: you are the brother
        if (s.inside != null) {
            Brother b = s.inside;
            if (!s.brothers.contains(b) || b.body.method_31481() || !rt.p.method_5805()) {
                leave(rt, false); // the brother is gone
            } else {
                // 0.3 a tick is 6 Ink a second. It never goes below zero.
                rt.resource = Math.max(0, rt.resource - HIDE_DRAIN);
                rt.status().kitRoot = true;
                Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 2);
                rt.p.field_6017 = 0;
                // 0.04 is 0.2 blocks squared. Smaller drifts are left alone to avoid teleporting
                // every tick.
                if (rt.p.method_19538().method_1025(b.body.method_19538()) > 0.04) BatchDUtil.teleport(rt.p, b.body.method_19538());
                int left = HIDE_MAX - (now - s.insideSince);
                if (now % 10 == 0) {
                    rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
                    // Shows whichever runs out first, time or Ink. For example, 9 Ink lasts 9 /
                    // 0.3 = 30 ticks, so with 50 ticks left it shows 30 ticks.
                    BatchDUtil.prompt(rt, 5, 15, BatchDUtil.wholeSecs(Math.min(left, (int) (rt.resource / HIDE_DRAIN))));
                }
                // Either limit ends hiding with a step out behind the brother.
                if (left <= 0 || rt.resource <= 0) leave(rt, true); // time or Ink ran out: step out behind him
            }
        } else if (now % 10 == 0 && normalBrothers(s) > 0) {
            BatchDUtil.prompt(rt, 6, 15, normalBrothers(s));
        }
    }

    /** Hidden while inside a brother. */
    @Override
    public boolean hiddenByAbility(StandRuntime rt) {
        State s = (State) rt.st(); return s != null && s.inside != null;
    }

    /** Any move but Body Slide and Hide Inside brings a hiding user out of his brother's back. */
    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        State s = (State) rt.st();
        // Body Slide and Hide Inside are left alone because their own followUps move or burst out
        // of the brother.
        if (s.inside != null && slot != Slot.SPECIAL_1 && slot != Slot.SIGNATURE) leave(rt, true);
    }

    @Override
    public void onVanillaAction(StandRuntime rt) {
        State s = (State) rt.st(); // a vanilla action brings you out
        if (s != null && s.inside != null) leave(rt, true);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only hits carrying flag 1, and neither 256 nor 4096, pay Ink.
        if (!hit.has(1) || hit.has(256) || hit.has(4096)) return;
        rt.addResource(4); // Ink on every landed blow
        State s = (State) rt.st();
        // Only the user's own blows call brothers in. A brother's join hit has via set to his
        // body, so joins don't set off more joins.
        if (hit.via == rt.p && !hit.has(64) && hit.target != null) {
            // up to 2 brothers within 3 blocks of the one you hit join in 3 ticks later
            final class_1309 t = hit.target;
            int joined = 0;
            for (Brother b : s.brothers) {
                // At most 2 brothers join, taken in roster order and skipping the one being hidden
                // in.
                if (joined >= 2) break;
                if (b == s.inside || b.body == null || b.body.method_31481() || b.body.method_5739(t) > 3.0) continue;
                joined++;
                final BatchDUtil.Body body = b.body;
                rt.schedule(3, () -> {
                    // Checked again when the join fires. The foe must be alive and within 3.2 of
                    // that body, a little slack over the 3 used to pick him.
                    if (!BatchDUtil.live(t) || body.method_31481() || body.method_5739(t) > 3.2) return;
                    body.method_23667(class_1268.field_5808, true);
                    Hit h = Hit.of(rt.p, t, JOIN_DMG).via(body).stun(4).push(0.2).flags(2049);
                    h.origin = body.method_19538();
                    Combat.hit(h);
                });
            }
        }
    }

    /** Slip Away: a hit in the window trades places with your nearest brother. */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (s == null) return false;
        // Every incoming hit gets true while hiding, before any Slip Away check.
        if (s.inside != null) return true; // nothing touches you in a brother
        if (!(rt.action instanceof SlipAway) || rt.now() >= s.slipUntil
                || hit.has(32) || hit.has(64) || hit.has(4096)) return false;
        // The window closes on the first qualifying hit, so only one blow is halved.
        s.slipUntil = 0;
        ActionData.of(rt).flag = true; // the slip landed: no whiff recovery
        // The halving holds even when no brother is within 10 blocks and no trade follows.
        hit.damage *= 0.5f;
        Brother b = nearestBrother(rt, rt.p.method_19538(), 10, null);
        if (b == null) return false;
        // The trade happens a tick later. Everything it relies on is checked again then.
        rt.schedule(1, () -> {
            State st = (State) rt.st();
            if (!st.brothers.contains(b) || b.body.method_31481() || !rt.p.method_5805()
                || b.body.method_37908() != rt.p.method_37908()) return;
            class_243 me = rt.p.method_19538(), him = b.body.method_19538();
            if (!TatooYou.pathClear(rt.level(), me, him)) return; // the trade goes through empty space
            BatchDUtil.teleport(rt.p, him);
            // The brother takes the user's old place, so the attacker is left facing him.
            b.body.method_5859(me.field_1352, me.field_1351, me.field_1350);
            b.walkTo = null; // drop any walk order
            rt.level().method_14199(INK, me.field_1352, me.field_1351 + 1, me.field_1350, 12, 0.25, 0.5, 0.25, 0.02);
            rt.level().method_14199(INK, him.field_1352, him.field_1351 + 1, him.field_1350, 12, 0.25, 0.5, 0.25, 0.02);
            rt.soundAt(him, class_3417.field_15121, 1.0f, 1.4f);
            BatchDUtil.cue(rt.p, 0x2FE, 0, 0, 0, rt.p.method_5628());
        });
        // Returns false even after a slip. The halved hit still lands.
        return false;
    }

    @Override public int extra(StandRuntime rt) {
        State s = (State) rt.st(); return s == null ? 0 : normalBrothers(s);
    }
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st(); if (s == null) return 0;
        int f = 0;
        if (s.inside != null) f |= 1;
        if (normalBrothers(s) > 0) f |= 2; // brothers out
        return f;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st(); if (s == null) return;
        // Leave before clearing the roster, so hiding state is undone while its brother is still
        // known.
        leave(rt, false);
        for (Brother b : new ArrayList<>(s.brothers)) removeBrother(rt, b, false);
        rt.status().kitRoot = false;
        s.slipUntil = 0;
        if (!rt.p.method_14239()) BatchDUtil.clearPrompt(rt, 6);
    }

    @Override public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st(); if (s != null && s.inside != null) leave(rt, true);
    }

    // ===================================================================
    // Autopilot
    // ===================================================================

    private static boolean brotherBehind(Ctx c) {
        State s = (State) c.st();
        for (Brother b : s.brothers) {
            if (b.ring || b.body.method_31481()) continue;
            // This uses the same 3-block reach as the slide loop in the playbook, so a true result
            // always finds a brother to aim at.
            if (b.body.method_5739(c.target) < 3) return true; // a brother to slide to
        }
        return false;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Scatter brothers around them, slide out of the one " +
            "nearest them for a free hit, hide in a brother when hurt and burst " +
            "out when they come close, ring them with Eleven Men")
            .range(3).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.hold(Slot.HEAVY, 6).range(0, 3.1).weight(3).only(Slot.JAB, 12))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
            .opt(Opt.tap(Slot.MOBILITY).range(6, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 7.5).weight(10)
                .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.7f))
                .note("eleven men"))
            .custom(c -> {
                State s = (State) c.st();
                if (s.inside != null) {
                    // burst out when they are close, stay hidden otherwise
                    if (c.dist < 2.8) { c.lookAtTarget(); c.followUp(Slot.SPECIAL_1); return true; }
                    // Returning true while hiding keeps the other autopilot options from firing
                    // and bringing him out.
                    return true; // hide is ticking; hold
                }
                // slide out of a brother that is near the foe
                if (c.ready(Slot.SIGNATURE) && c.meter() >= SLIDE_COST && c.dist > 2.2
                    && brotherBehind(c)) {
                    for (Brother b : s.brothers) {
                        if (!b.ring && !b.body.method_31481() && b.body.method_5739(c.target) < 3) {
                            c.tapAt(Slot.SIGNATURE, b.body.method_19538().method_1031(0, 1, 0));
                            return true;
                        }
                    }
                }
                // put a brother behind them while fewer than 2 are out,
                // keeping Ink for Eleven Men when saving
                if (c.ready(Slot.SPECIAL_2) && c.meter() >= BROTHER_COST + SLIDE_COST
                    && normalBrothers(s) < 2 && c.dist < 9
                    && !(c.saving() && c.meter() < ULT_COST + BROTHER_COST)) {
                    // The aim point is 1.5 blocks behind where the target looks.
                    c.tapAt(Slot.SPECIAL_2, c.target.method_19538().method_1019(c.target.method_5720().method_18805(-1.5, 0, -1.5)));
                    return true;
                }
                // hurt and threatened: hide inside a brother
                if (c.ready(Slot.SPECIAL_1) && c.hp() < 0.4f && c.meter() >= 25
                    && c.threatened()) { c.tap(Slot.SPECIAL_1); return true; }
                return false;
            });
    }

    // ===================================================================
    // Moves
    // ===================================================================

    /** Three punches; brothers near the one you hit join in. */
    static final class Brawl extends ChainJab {
        Brawl() {
            super("Brawl", 3, 5,
                Strike.of(1.7f).reach(3).stun(6).push(0.3),
                Strike.of(1.8f).reach(3).stun(7).push(0.3),
                Strike.of(2.3f).reach(3).stun(10).push(0.9).sound(class_3417.field_14999, 1.0f));
            info("3 punches, 1.7 / 1.8 / 2.3 dmg, 3 reach (+4 Ink a hit). Up to "
                + "2 brothers within 3 blocks of the one you hit join in 3 ticks "
                + "later, 0.8 each");
        }
    }

    static final class Haymaker extends ChargedStrike {
        Haymaker() {
            super("Haymaker", 70, 16,
                Strike.of(3.0f).reach(3).stun(10).push(0.7),
                Strike.of(4.6f).reach(3.2).stun(14).push(1.3, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks: 3 to 4.6 dmg, 3.2 reach; a full charge cracks guard";
        }
    }

    /**
     * Body Slide: sink into the tattoo on your back and come out of the back
     * of a brother. Pressed again while hiding, it moves you into the brother
     * you aim at. With no brother in reach, one steps out where you stand and
     * you hop ahead instead.
     */
    static final class BodySlide extends Move {
        BodySlide() {
            super("Body Slide", 70);
            stamina = 6; resourceCost = SLIDE_COST;
            info = "15 Ink. You sink into the tattoo on your back (6 ticks) and "
                + "come out of the back of the brother nearest your aim (24 blocks): "
                + "anyone within 2.5 in front of him takes 2.4 dmg and 10 stun "
                + "(+8 Ink). Inside a brother: Z moves you into the one you aim "
                + "at, still hidden. No brother out: one steps out of your back "
                + "where you stand and you slide 5 blocks ahead instead";
        }

        @Override public boolean canStart(StandRuntime rt) {
            // The real spend happens in start. This only refuses early with a message.
            if (rt.resource < SLIDE_COST) { rt.deny("Needs " + (int) SLIDE_COST + " Ink"); return false; }
            return true;
        }

        /** Inside a brother: Z = move into the one you aim at (no sinking). */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.inside == null) return false;
            Brother to = aimedBrother(rt, SLIDE_RANGE, s.inside);
            // A brother behind a wall counts as none. The move stays canceled with no Ink spent.
            if (to != null && !pathClear(rt.level(), s.inside.body.method_19538(),
                to.body.method_19538())) {
                rt.deny("No other brother there");
                return true; // canceled: still hidden, no Ink lost
            }
            if (to == null) { rt.deny("No other brother there"); return true; }
            if (!rt.spendResource(SLIDE_COST)) { rt.deny("Needs " + (int) SLIDE_COST + " Ink"); return true; }
            enter(rt, to);
            BatchDUtil.cue(rt.p, 0x2FE, 0, 0, 0, rt.p.method_5628());
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // Ink is spent even on the fallback path where no brother is found.
            if (!rt.spendResource(SLIDE_COST)) return false;
            ActionData d = ActionData.reset(rt);
            Brother b = aimedBrother(rt, SLIDE_RANGE, null);
            if (b == null) b = nearestBrother(rt, rt.p.method_19538(), SLIDE_RANGE, null);
            // no sliding to a brother on the other side of a wall
            if (b != null && !pathClear(rt.level(), rt.p.method_19538(), b.body.method_19538())) b = null;
            if (b == null) {
                // no brother to slide to: one steps out of your back right
                // where you are and you hop ahead
                addBrother(rt, rt.p.method_19538(), rt.p.method_36454(), false);
                class_243 f = rt.flatLook();
                rt.velocity(new class_243(f.field_1352 * 1.05, 0.2, f.field_1350 * 1.05));
                rt.anim(20);
                // false ends the move at once. Only the hop and the new brother happen.
                return false;
            }
            d.obj = b; // the brother to come out of
            // Rooted while sinking. tick clears it at t == SINK, and end clears it if hiding did
            // not take over.
            rt.status().kitRoot = true; // rooted while sinking
            rt.anim(22);
            rt.sound(class_3417.field_15121, 1.0f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            Brother b = d.obj instanceof Brother x ? x : null;
            class_243 me = rt.p.method_19538();
            // SINKING into the tattoo on your back
            if (t < SINK) {
                rt.level().method_14199(INK, me.field_1352, me.field_1351 + 0.1 + t * 0.2, me.field_1350, 4, 0.25, 0.1, 0.25, 0.01);
                // At tick 3 the effect is given for SINK ticks. It is removed again when the user
                // comes out at t == SINK.
                if (t == 3) rt.p.method_6092(new class_1293(class_1294.field_5905, SINK, 0, false, false, false));
                return true;
            }
            if (t == SINK) {
                // come out of the brother's back
                rt.status().kitRoot = false;
                rt.p.method_6016(class_1294.field_5905);
                // The brother fell or left the roster during the 6 sinking ticks. That counts as a
                // whiff with 8 ticks of recovery.
                if (b == null || !s.brothers.contains(b) || b.body.method_31481()) {
                    rt.recover(8); return false; // the brother popped under the slide = whiff
                }
                class_243 at = b.body.method_19538();
                float yaw = b.body.method_36454();
                class_243 face = class_243.method_1030(0.0f, yaw);
                BatchDUtil.teleport(rt.p, at);
                rt.p.method_36456(yaw); rt.p.method_5847(yaw);
                rt.level().method_14199(INK, at.field_1352, at.field_1351 + 1, at.field_1350, 18, 0.25, 0.6, 0.25, 0.03);
                rt.soundAt(at, class_3417.field_15121, 1.2f, 1.2f);
                BatchDUtil.cue(rt.p, 0x2FE, 0, 0, 0, rt.p.method_5628());
                rt.anim(2);
                // coming out of the back hits whoever is in front of him
                for (class_1309 e : Hitbox.arc(rt.level(), rt.p, at.method_1031(0, 1, 0), face, 2.5, 70)) {
                    if (BatchDUtil.teammate(rt.p, e) || e instanceof BatchDUtil.Body) continue;
                    Hit h = Hit.of(rt.p, e, 2.4f).stun(10).push(0.6).flags(2049);
                    h.origin = at;
                    // Each hit that goes through pays +8 Ink, so several foes in the arc pay
                    // several times.
                    if (Combat.hit(BatchDUtil.safe(h))) rt.addResource(8);
                }
                rt.recover(SINK);
            }
            // The move runs to t = 9, 4 ticks after coming out.
            return t < SINK + 4;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // If the user is hiding, kitRoot stays on; hiding owns the root now.
            if (s.inside == null) rt.status().kitRoot = false;
            if (interrupted) rt.p.method_6016(class_1294.field_5905);
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Slide On" : name;
        }
    }

    /** Hide Inside: slip into a brother; pressed again, burst out of him. */
    static final class HideInside extends Move {
        HideInside() {
            super("Hide Inside", 160);
            stamina = 6; resourceCost = HIDE_COST;
            info = "15 Ink, then 6 a second. You slip into the brother nearest "
                + "you (4 blocks; with none that close, a new one steps out of "
                + "your back and you're inside him). Inside: unseen and untouchable, "
                + "rooted, for up to 4 s; only his body can be hit - two blows "
                + "put him down and you come out unharmed. R again: burst out of "
                + "his back - 3 dmg, 12 stun to anyone within 2.8 the way you "
                + "face (+8 Ink). Any other move or a weapon brings you out";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < HIDE_COST) { rt.deny("Needs " + (int) HIDE_COST + " Ink"); return false; }
            return true;
        }

        @Override public boolean followUp(StandRuntime rt) {
            // burst out of the brother
            State s = (State) rt.st();
            if (s.inside == null) return false;
            Brother b = s.inside;
            // Leaves without the step behind, because the burst places the user in front of the
            // brother below. leave still sets the 60-tick cooldown.
            leave(rt, false); // stop hiding without stepping out behind him
            class_243 at = b.body.method_19538();
            class_243 face = rt.flatLook();
            rt.level().method_14199(INK, at.field_1352, at.field_1351 + 1, at.field_1350, 24, 0.3, 0.6, 0.3, 0.05);
            rt.soundAt(at, class_3417.field_15121, 1.4f, 0.9f);
            rt.anim(4);
            for (class_1309 e : Hitbox.arc(rt.level(), rt.p, at.method_1031(0, 1, 0), face, 2.8, 70)) {
                if (BatchDUtil.teammate(rt.p, e) || e instanceof BatchDUtil.Body) continue;
                Hit h = Hit.of(rt.p, e, 3f).stun(12).push(0.9, 0.15).flags(2049);
                h.origin = at;
                if (Combat.hit(BatchDUtil.safe(h))) rt.addResource(8);
            }
            // step out in front of him onto solid ground
            class_243 out = BatchDUtil.standAt(rt.level(), at.method_1019(face.method_1021(0.6)).method_1031(0, 0.2, 0));
            // If there is no standing room in front of him, the user stays where the brother is.
            if (out != null) BatchDUtil.teleport(rt.p, out);
            rt.recover(8);
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(HIDE_COST)) return false;
            Brother b = nearestBrother(rt, rt.p.method_19538(), 4, null);
            // With no brother within 4 blocks, one is made at the user's feet and entered at once.
            // That can push out the oldest brother.
            if (b == null) b = addBrother(rt, rt.p.method_19538(), rt.p.method_36454(), false);
            enter(rt, b);
            rt.anim(22);
            return false;
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Burst Out!" : name;
        }
        @Override public float hudCost(int hudFlags, int extra) {
            // The burst is free, so the HUD shows no cost while hiding.
            return (hudFlags & 1) != 0 ? 0 : resourceCost;
        }
    }

    /** Another Man: a brother steps out of your back and walks to where you aim. */
    static final class AnotherMan extends Move {
        AnotherMan() {
            super("Another Man", 40);
            stamina = 4; resourceCost = BROTHER_COST;
            info = "20 Ink. A brother in your exact likeness steps out of your "
                + "back and walks to the floor you aim at (8 blocks). Then he "
                + "closes in on the nearest foe within 12, a little slower than "
                + "a walk, and stands 1.8 blocks off them on their far side from "
                + "you, ready to join your punches. He lasts 30 s; 3 at most "
                + "(the oldest goes); two blows put him down";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < BROTHER_COST) { rt.deny("Needs " + (int) BROTHER_COST + " Ink"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(BROTHER_COST)) return false;
            // he steps out just behind you, then walks to your aim point
            class_243 back = rt.p.method_19538().method_1020(rt.flatLook().method_1021(0.6));
            class_243 start = BatchDUtil.standAt(rt.level(), back.method_1031(0, 0.2, 0));
            // Starting at the user's feet keeps addBrother from getting a null position.
            if (start == null) start = rt.p.method_19538(); // no room behind you: start at your feet
            Brother b = addBrother(rt, start, rt.p.method_36454(), false);
            class_243 to = BatchDUtil.standAt(rt.level(), BatchDUtil.aimFloor(rt, 8, 4).method_1031(0, 0.2, 0));
            // only send him where he has a clear line to walk
            if (to != null && to.method_1022(start) > 0.5
                && Hitbox.los(rt.level(), start.method_1031(0, 1, 0), to.method_1031(0, 1, 0), rt.p)) b.walkTo = to;
            rt.anim(22);
            return false;
        }
    }

    /** Slip Away: the next blow is halved and you trade places with a brother. */
    static final class SlipAway extends Move {
        SlipAway() {
            super("Slip Away", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage"
                + " over time) is halved and you trade places with your nearest "
                + "brother within 10 blocks - they're left facing him. Whiff "
                + "= 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).slipUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15121, 0.6f, 1.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Tick 11 is the first after the 10-tick window. Recovery comes only if no hit was
            // slipped.
            if (t == 11 && !d.flag) rt.recover(14);
            // A slipped hit ends the move by tick 12. An unused window runs through tick 10 and
            // then recovers.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closing the window here means a slip can't land after the move is over.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).slipUntil = 0;
        }
    }

    static final class Hop extends Move {
        Hop() {
            super("Hop", 70);
            stamina = 10;
            info = "A 5-block hop the way you're moving (forward if standing still)";
        }
        @Override public boolean start(StandRuntime rt) {
            if (((State) rt.st()).inside != null) leave(rt, true); // moving while hiding brings you out
            // moveVec can be null. The vertical part is dropped so the hop goes flat the way the
            // user moves.
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 1e-3 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.25, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(INK_GREEN, f.field_1352, f.field_1351 + 0.1, f.field_1350, 8, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_14706, 0.6f, 1.6f);
            return false;
        }
    }

    /** Eleven Men: a ring of brothers around your foe. */
    static final class ElevenMen extends Move {
        ElevenMen() {
            super("Eleven Men", 800);
            stamina = 10; resourceCost = ULT_COST;
            info = "60 Ink. Five brothers step out around the one you face (8 "
                + "blocks) in a 2.6-block ring, SURROUNDED over them. 12 ticks "
                + "later the ring closes: each brother still standing hits them "
                + "for 1.1 (one blow drops a ring brother), and you come out of "
                + "the brother at their back for 3 dmg, 16 stun. 8.5 at most. "
                + "Out of the ring by then: nothing lands. Nobody there: "
                + "nothing spent, 5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Ink"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_1309 e = BatchDUtil.findTarget(rt, 8, 30);
            rt.anim(7);
            // spendResource is reached only when a target exists, so finding nobody costs no Ink.
            // It still sets a 100-tick cooldown.
            if (e == null || !rt.spendResource(ULT_COST)) {
                rt.deny("Nobody close enough to surround");
                BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.recover(8);
                return false;
            }
            d.target = e;
            d.point = e.method_19538();
            List<Brother> ring = new ArrayList<>();
            // the ring starts from your bearing to the foe
            class_243 away = e.method_19538().method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
            double base = Math.atan2(away.field_1350, away.field_1352);
            for (int i = 0; i < 5; i++) {
                // Five spots 72 degrees apart. Spot 0 lies on the far side of the foe, in line
                // with the user.
                double a = base + i * Math.PI * 2 / 5;
                class_243 want = d.point.method_1031(Math.cos(a) * RING_R, 0.3, Math.sin(a) * RING_R);
                class_243 at = BatchDUtil.standAt(rt.level(), want);
                // no brother where there is no floor or no clear line from you
                if (at == null || !TatooYou.pathClear(rt.level(), rt.p.method_19538(), at)) continue;
                ring.add(addBrother(rt, at, BatchDUtil.yawTo(at, d.point), true));
            }
            d.obj = ring;
            rt.windup(RING_TELL);
            Tags.show(e, K_RING, "SURROUNDED - GET OUT!", -42406, RING_TELL + 4);
            rt.sound(class_3417.field_15121, 1.4f, 0.6f);
            return true;
        }

        @Override @SuppressWarnings("unchecked") public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            List<Brother> ring = d.obj instanceof List<?> l ? (List<Brother>) l : List.of();
            class_1309 e = d.target;
            if (t < RING_TELL) {
                if (t % 3 == 0 && d.point != null) {
                    for (int i = 0; i < 20; i++) {
                        double a = i * Math.PI / 10;
                        rt.level().method_14199(INK_GREEN, d.point.field_1352 + Math.cos(a) * RING_R, d.point.field_1351 + 0.1,
                            d.point.field_1350 + Math.sin(a) * RING_R, 1, 0, 0, 0, 0);
                    }
                }
                return true;
            }
            if (t == RING_TELL) {
                // The foe must still be within RING_R + 1 = 3.6 blocks of where the ring was
                // centred.
                if (!BatchDUtil.live(e) || e.method_19538().method_1022(d.point) > RING_R + 1) {
                    if (e != null) Tags.show(e, K_RING, "ESCAPED THE RING", -986896, 20);
                    rt.recover(10);
                    return false;
                }
                // every ring brother still standing swings; the one most at
                // the foe's back is the one you come out of
                Brother behind = null;
                // It starts at 2, above any real dot product, so any live brother can win. The
                // lowest dot, down to -1, is the brother most directly behind the foe's view.
                double bestDot = 2;
                class_243 tl = e.method_5720().method_18805(1, 0, 1);
                for (Brother b : ring) {
                    if (!s.brothers.contains(b) || b.body.method_31481()) continue;
                    b.body.method_23667(class_1268.field_5808, true);
                    Hit h = Hit.of(rt.p, e, 1.1f).via(b.body).stun(6).flags(2113);
                    h.origin = b.body.method_19538();
                    Combat.hit(h);
                    class_243 to = b.body.method_19538().method_1020(e.method_19538()).method_18805(1, 0, 1);
                    // A flat look or a brother standing on the foe counts as side-on (dot 0).
                    double dot = tl.method_1027() < 1e-4 || to.method_1027() < 1e-4 ? 0
                        : tl.method_1029().method_1026(to.method_1029());
                    if (dot < bestDot) { bestDot = dot; behind = b; }
                }
                rt.soundAt(e.method_19538(), class_3417.field_14840, 1.4f, 0.8f);
                // The finisher needs at least one ring brother still standing and the foe alive
                // after their swings.
                if (behind != null && BatchDUtil.live(e)) {
                    // come out of the brother at their back for the finisher
                    class_243 at = behind.body.method_19538();
                    BatchDUtil.teleport(rt.p, at);
                    float yaw = BatchDUtil.yawTo(at, e.method_19538());
                    rt.p.method_36456(yaw); rt.p.method_5847(yaw);
                    BatchDUtil.cue(rt.p, 0x2FE, 0, 0, 0, rt.p.method_5628());
                    rt.level().method_14199(INK, at.field_1352, at.field_1351 + 1, at.field_1350, 24, 0.3, 0.6, 0.3, 0.05);
                    Hit h = Hit.of(rt.p, e, 3.0f).stun(16).push(1.0, 0.2).flags(2113);
                    h.origin = at;
                    Combat.hit(BatchDUtil.safe(h));
                    rt.anim(4);
                }
                rt.recover(10);
            }
            // The move ends at t = 17. end then clears the ring.
            return t < RING_TELL + 6;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (d.obj instanceof List<?> l)
                for (Brother b : (List<Brother>) l) removeBrother(rt, b, true);
            if (d.target != null) Tags.clear(d.target, K_RING);
        }
    }

}
