/*
 * Implements a stand kit whose moves turn enemies into open books and then use that state. Book,
 * lock and read timers live in one State object per runtime, made by newState. They are keyed by
 * target entity and compared against absolute rt.now() ticks. Moves write to this state, while
 * tick, onIncoming, onDealtHit and the public hooks read it. tick runs each server tick to slow
 * booked targets, move their block-display books with them, refresh tags and expire entries, and
 * onRemove undoes all of it. Each move acts on exact tick numbers after its windup, and a playbook
 * steers the computer-controlled user.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * HEAVEN'S DOOR - a book-maker: whoever looks at the drawing (or is touched)
 * becomes an OPEN BOOK, drawn around them out of display blocks that follow
 * them - read it to see their kit and tear out the move they were saving, or
 * WRITE the Safety Lock so their hits on you are cancelled. The drawing is
 * removed when the book closes or the stand is removed.
 */
public class HeavensDoor extends StandKit {

    /**
     * Dust colours given as RGB floats from 0 to 1 at size 1: pale page dust for frames and torn
     * pages, dark ink for writing, and red for the ultimate's frame.
     */
    static final class_2390 PAGE =
            new class_2390(new Vector3f(0.97f, 0.94f, 0.85f), 1.0f);
    static final class_2390 INK =
            new class_2390(new Vector3f(0.17f, 0.24f, 0.45f), 1.0f);
    static final class_2390 RED =
            new class_2390(new Vector3f(0.8f, 0.25f, 0.3f), 1.0f);

    /** booked: target -> tick the book closes. locked: target -> seal end. leaves: book block drawing. */
    static final class State {
        /**
         * End tick of each open book. An entry counts only while rt.now() is below it and the
         * target is alive (see booked), and tick removes it once it lapses.
         */
        final Map<class_1309, Integer> booked = new HashMap<>();
        /**
         * End tick of each Safety Lock; while now is below it, onIncoming turns away that entity's
         * hits on the user.
         */
        final Map<class_1309, Integer> locked = new HashMap<>();
        /**
         * Block displays drawn for each booked target. tick creates them lazily and repositions
         * them every tick, and they leave the map only through closeBook, so the displays are
         * removed together with the entry.
         */
        final Map<class_1309, List<Leaf>> leaves = new HashMap<>();
        /**
         * Set by ReadTheBook together with readUntil. tick clears it when the read expires or the
         * target dies, and refreshes the reveal every 10 ticks until then.
         */
        class_1309 read;   // whose kit is shown
        int readUntil;
        /**
         * Absolute tick at which the defensive window ends. It is zeroed once a hit is absorbed or
         * the move ends, so each window halves at most one hit.
         */
        int drawUntil;       // Drawn in the Air reaction window
        /**
         * Target currently carrying the WRITING tag, kept so that end and onRemove can clear that
         * tag if the writing is cut short.
         */
        class_1309 writing;
    }

    /**
     * Sets display metadata and binds one move to each slot; the jab is a two-hit chain whose
     * strike parameters are given inline.
     */
    public HeavensDoor() {
        super("heavens_door", "Heaven's Door");
        rig = RigFamily.HUMANOID;
        palette = new int[] { 0xF6F6F2, 0xC9CDD2, 0xD9A12B, 0xE2B93B, 0x3FAE5A };
        resourceName = "Ink";
        resourceColor = 0xFF6F8CFF;
        resourceHow = "Ink fills 1/s, +3 per hit (+2 more on an open book), +15 for every person turned into a book, +10 for reading one. Heaven's Door! costs 20, the Safety Lock 30, Rip Out the Chapter 60.";
        role = "Book-maker / rule writer";
        canonStats = "DBBBCA";
        user = "Rohan Kishibe";
        part = 4;
        plan = "Make them look at your drawing: once they're an open book, read their kit and write the rules they must fight by.";

        set(Slot.JAB, new ChainJab("Pen Strokes", 3, 5,
                Strike.of(1.8f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_17482, 1.4f),
                Strike.of(2.4f).reach(3.0).stun(9).push(0.9).sound(class_3417.field_17482, 1.0f))
            .info("2 quick strokes, 1.8 / 2.4 dmg, 3 reach. You are no fighter"));
        set(Slot.HEAVY, new PageRip());
        set(Slot.SIGNATURE, new ShowTheDrawing());
        set(Slot.SPECIAL_1, new SafetyLock());
        set(Slot.SPECIAL_2, new ReadTheBook());
        set(Slot.DEFENSIVE, new DrawnInTheAir());
        set(Slot.MOBILITY, new Backward70());
        set(Slot.ULTIMATE, new RipOutTheChapter());
    }

    @Override public Object newState() { return new State(); }
    /**
     * A fresh runtime has 40 Ink, enough for Heaven's Door! (20) or the Safety Lock (30) at once,
     * but not for Rip Out the Chapter (60).
     */
    @Override public float startResource() { return 40f; }

    // ---------------- core helpers ----------------

    /** Roughly does the target look back at me? */
    static boolean looking(StandRuntime rt, class_1309 e, double range) {
        // Compares the target's eye with a point 1.3 above the user's feet rather than the user's
        // own eye, so the gaze is aimed at the torso.
        class_243 eye = e.method_33571();
        class_243 me = rt.p.method_19538().method_1031(0.0, 1.3, 0.0);
        class_243 to = me.method_1020(eye);
        double d = to.method_1033();
        // A distance under 1e-4 counts as looking, because no direction can be computed; anything
        // beyond range returns false. For example, d = 20 with range 14 gives false.
        if (d > range || d < 1e-4) return d < 1e-4;
        // Dot product of the target's look vector with the unit vector toward the user, tested
        // against cos 40 degrees (about 0.766). A target 30 degrees off (dot about 0.866) passes;
        // one 50 degrees off (about 0.643) fails.
        if (e.method_5720().method_1026(to.method_1021(1.0 / d)) < Math.cos(Math.toRadians(LOOK_CONE))) return false;
        // Only a target that passed the range and cone tests gets the line-of-sight check between
        // the two points.
        return Hitbox.los(rt.level(), eye, me, rt.p);
    }

    // ---------------- book ----------------

    static boolean booked(StandRuntime rt, class_1309 e) {
        // A null target or one with no entry is not booked. An entry past its end tick, or one
        // belonging to a dead entity, also returns false, even before tick removes it.
        State s = (State) rt.st();
        Integer u = e == null ? null : s.booked.get(e);
        return u != null && rt.now() < u && e.method_5805();
    }

    static boolean book(StandRuntime rt, class_1309 e, int ticks, int stun, int extraFlags) {
        // Booking is applied through a real hit of 0.5 damage with the given stun and flags 0xb0
        // plus any extras. If Combat.hit refuses it, no state, tag or visuals change and false is
        // returned.
        Hit h = Hit.of(rt.p, e, 0.5f).stun(stun).flags(0xb0 | extraFlags);
        h.origin = rt.p.method_19538();
        if (!Combat.hit(h)) return false;
        State s = (State) rt.st();
        // Math.max keeps the later end tick, so booking again can lengthen a book but not shorten
        // it. A book ending at 300, booked again at now 150 for 100 ticks, stays at 300; one
        // ending at 200 becomes 250.
        s.booked.put(e, Math.max(s.booked.getOrDefault(e, 0), rt.now() + ticks));
        Tags.show(e, K_BOOK, "OPEN BOOK " + BatchAUtil.secs(ticks), 0xFFFFC94A, 15);
        // Only particles here; the block-display book is built by tick on its next pass over
        // booked.
        pages(rt.level(), e, 16);
        rt.soundAt(e.method_19538(), class_3417.field_17481, 1.6f, 0.9f);
        BatchAUtil.tell(e, "You're an open book - " + rt.p.method_5477().getString() + " can read and write in you");
        return true;
    }

    /**
     * Half-angle in degrees of the cone in which a target's gaze counts as looking at the user.
     */
    static final double LOOK_CONE = 40.0;
    /**
     * Reach for picking an open book to write in or read. Writing is abandoned once the target
     * gets past this plus 1.5, that is 9.5.
     */
    static final double WRITE_RANGE = 8.0;
    static final String K_BOOK = "hd_book";
    static final String K_LOCK = "hd_lock";
    static final String K_TORN = "hd_torn";
    static final String K_LOOK = "hd_look";
    static final String K_WRITE = "hd_write";
    static final String K_FLY = "hd_fly";
    /**
     * Requested Safety Lock length in ticks; Status.sealTicks may grant less.
     */
    static final int LOCK_TICKS = 100;
    /**
     * Identifier under which the open-book slow is applied and removed, so unslow lifts only this
     * effect.
     */
    static final class_2960 BOOK_SLOW = BatchAUtil.id("heavens_door_book");
    static final float TEAR = 0.6f;          // dmg per attack tearing pages from the open book
    static final float READ_RIP = 3f;
    static final int BOOK_TICKS = 100;       // 5 s
    static final int TOUCH_BOOK_TICKS = 60;  // the quick touch (safety lock alt)
    static final int TOUCH_CD = 40;          // S1 cooldown on the quick touch
    static final float BOOK_HITS = 0.65f;    // open-book blows are weaker
    /**
     * Slow amount passed to BatchAUtil.slow for open books; it is reapplied on every tick the book
     * is open.
     */
    static final double BOOK_SLOW_AMT = -0.4;

    /** One display block of the open book, placed along the target's facing (fwd) and height (up). */
    record Leaf(class_8113 d, double fwd, double up) {}

    /**
     * Build the open book out of block displays: two covers and four pages
     * (two per side), scaled to the target's height.
     */
    static List<Leaf> openBook(class_3218 level, class_1309 e) {
        // Scale factor k is the target's height over 1.8, clamped to 0.6 to 1.6. Height 1.8 gives
        // 1.0, height 0.9 gives 0.5 raised to 0.6, and height 3.0 gives about 1.67 cut to 1.6.
        float k = (float) Math.max(0.6, Math.min(1.6, e.method_17682() / 1.8));
        // hw sets the leaves just past half the hitbox width so they sit outside the body; y puts
        // the book at 40 percent of the height.
        double hw = e.method_17681() / 2.0f + 0.06, y = e.method_17682() * 0.4;
        class_2680 page = class_2246.field_10107.method_9564(), cover = class_2246.field_10058.method_9564();
        List<Leaf> out = new ArrayList<>();
        float pw = 0.44f * k, ph = 0.56f * k, cw = 0.48f * k, ch = 0.64f * k;
        // covers, slightly bigger than a page, so the spread sits inside them
        leaf(level, out, cover, cw, ch, -38f, hw - 0.03, y - 0.04 * k);
        // The yaws come in pairs mirrored about 90 degrees (-38 and 218 here, -32 and 212, 38 and
        // 142), which opens each pair like a spread. Covers sit 0.03 closer in and slightly lower
        // so the pages lie on them.
        leaf(level, out, cover,  cw, ch,  218f, hw - 0.03, y - 0.04 * k);
        // two pages on the front side, two on the back side
        leaf(level, out, page, pw, ph, -32f, hw,             y);
        leaf(level, out, page,  pw, ph, 212f, hw,             y);
        // The back pair uses a negative fwd, which places it behind the target, and sits 0.02
        // higher.
        leaf(level, out, page, pw, ph,  38f, -hw,            y + 0.02);
        leaf(level, out, page,  pw, ph,  142f, -hw,            y + 0.02);
        // The new displays are positioned right away, since they are created at the zero vector.
        placeBook(e, out);
        return out;
    }

    private static void leaf(class_3218 level, List<Leaf> out,
                             class_2680 st, float w, float h, float yaw, double fwd, double up) {
        // SceneDressing.block may return null, and such leaves are dropped, so a book can have
        // fewer than six leaves; bookLeaves counts what remains.
        var d = SceneDressing.block(level, st, class_243.field_1353, w, h, 0.03f, yaw);
        if (d != null) out.add(new Leaf(d, fwd, up));
    }

    /** Keep the book centered on the target and squared up to their body. */
    static void placeBook(class_1309 e, List<Leaf> leaves) {
        float yaw = e.field_6283;                     // squared up to the body
        double r = Math.toRadians(yaw), fx = -Math.sin(r), fz = Math.cos(r); // facing horizontal dir
        // fwd is applied along the facing direction and up is added to the feet height. With body
        // yaw 0 the facing vector is (0, 0, 1), so front leaves land at z + hw and back leaves at
        // z - hw.
        for (Leaf l : leaves)
            l.d().method_5808(e.method_23317() + fx * l.fwd(), e.method_23318() + l.up(), e.method_23321() + fz * l.fwd(), yaw, 0.0f);
    }

    static void closeBook(State s, class_1309 e) {
        // Removing the map entry first makes a second close of the same target a no-op, which tick
        // and onRemove both rely on.
        List<Leaf> l = s.leaves.remove(e);
        if (l == null) return;
        List<class_8113> ds = new ArrayList<>();
        for (Leaf x : l) ds.add(x.d());
        SceneDressing.remove(ds);
    }

    static void pages(class_3218 level, class_1309 e, int n) {
        for (int i = 0; i < n; i++) {
            // Points are spaced evenly around a ring of radius 0.75. With n = 16 each step is 22.5
            // degrees, and heights cycle through 0.9, 1.05 and 1.2 above the feet by i % 3.
            double a = i * Math.PI * 2 / n;
            level.method_14199(PAGE, e.method_23317() + Math.cos(a) * 0.75, e.method_23318() + 0.9 + (i % 3) * 0.15,
                e.method_23321() + Math.sin(a) * 0.75, 1, 0.0, 0.05, 0.0, 0.0);
        }
    }

    /** The drawing held up in front of the user - a frame of dust particles. */
    static void drawing(StandRuntime rt, double scale, class_2390 edge) {
        // side is the flat look direction turned 90 degrees horizontally, and gives the frame's
        // width axis.
        class_243 f = rt.flatLook();
        class_243 side = new class_243(-f.field_1350, 0.0, f.field_1352);
        // Frame centre: 2.5 blocks ahead of the user's feet along the flat look, and 1.1 up.
        class_243 c = rt.p.method_19538().method_1019(f.method_1021(2.5)).method_1031(0.0, 1.1, 0.0);
        // Half-width and half-height; scale 1.5 (the ultimate) gives 0.825 by 1.125.
        double w = 0.55 * scale, h = 0.75 * scale;
        var level = rt.level();
        // Seven evenly spaced points along the top and bottom edges, running from -w to +w.
        for (int i = 0; i <= 6; i++) {       // border
            double u = -w + 2 * w * i / 6.0;
            class_243 top = c.method_1019(side.method_1021(u)).method_1031(0.0, h, 0.0), bot = c.method_1019(side.method_1021(u)).method_1031(0.0, -h, 0.0);
            level.method_14199(edge, top.field_1352, top.field_1351, top.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
            level.method_14199(edge, bot.field_1352, bot.field_1351, bot.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // i from 1 to 7 fills the left and right edges between the corners already drawn, at
        // heights from -0.75h to +0.75h.
        for (int i = 1; i < 8; i++) {        // rows
            double v = -h + 2 * h * i / 8.0;
            class_243 l = c.method_1019(side.method_1021(-w)).method_1031(0.0, v, 0.0), r = c.method_1019(side.method_1021(w)).method_1031(0.0, v, 0.0);
            level.method_14199(edge, l.field_1352, l.field_1351, l.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
            level.method_14199(edge, r.field_1352, r.field_1351, r.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // A scatter of ink in the middle of the frame, spread over half the width and half the
        // height.
        level.method_14199(INK, c.field_1352, c.field_1351, c.field_1350, 6, w * 0.5, h * 0.5, 0.05, 0.0);
    }

    /**
     * Bit 1 of the HUD flags means an open book is in writing range ahead; the label methods of
     * SafetyLock and ReadTheBook switch names on it.
     */
    @Override public int hudFlags(StandRuntime rt) { return bookInFront(rt, WRITE_RANGE) != null ? 1 : 0; }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits with bit 64 set give no Ink and never tear a page. The ultimate's page hits carry
        // it (flags 80), and so does its booking (0xb0 | 64).
        if (hit.has(64)) return;
        rt.addResource(3);
        if (booked(rt, hit.target)) {
            // An open book pays 2 more Ink, 5 per hit in all. The hit also tears a page if it
            // landed unblocked for damage and lacks bits 128, 4096 and 32. Tear hits use flags
            // 144, which include 128, so a tear cannot set off another tear.
            rt.addResource(2);
            // Every blow that lands on an open book tears a page.
            if (!hit.has(128) && !hit.has(4096) && !hit.has(32) && !hit.blocked && hit.dealt > 0)
                tear(rt, hit.target);
        }
    }

    /** The page rips: a quick light hit out of the drawn book. */
    static void tear(StandRuntime rt, class_1309 e) {
        // The tear is deferred one tick so it lands after the triggering hit. The target is
        // checked again because the book may have closed, or the target died, in the meantime.
        rt.schedule(1, () -> {
            if (!e.method_5805() || !booked(rt, e)) return;
            Hit t = Hit.of(rt.p, e, TEAR).flags(144);
            t.origin = e.method_19538();
            if (Combat.hit(t)) {
                rt.level().method_14199(PAGE, e.method_23317(), e.method_23318() + 1.1, e.method_23321(), 6, 0.3, 0.3, 0.3, 0.05);
                rt.soundAt(e.method_19538(), class_3417.field_17481, 1f, 1.6f);
            }
        });
    }

    /**
     * Runs once per server tick for this stand; every timer compares absolute ticks from rt.now().
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        var level = rt.level();
        // 0.05 per tick is 1 Ink per second at the usual 20 ticks per second.
        rt.addResource(0.05f);

        // open books: slow them, keep the drawing on them, refresh the tag and page particles
        for (var it = s.booked.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            // Expired or dead: undo the tag, the slow and the drawing, then drop the entry through
            // the iterator so the loop can keep running.
            if (left <= 0 || !e.method_5805()) {
                Tags.clear(e, K_BOOK);
                BatchAUtil.unslow(e, BOOK_SLOW);
                closeBook(s, e);
                it.remove();
                continue;
            }
            // The slow is reapplied every tick, which holds it for as long as the entry lives;
            // unslow here and in onRemove lifts it.
            BatchAUtil.slow(e, BOOK_SLOW, BOOK_SLOW_AMT);
            // the drawing is built once and then follows them; in another world it is closed
            List<Leaf> book = s.leaves.get(e);
            // A target in another world has its drawing closed while its entry stays. Once it is
            // back in this world with no leaves, the next pass builds a fresh book.
            if (book == null || e.method_37908() != level) {
                if (e.method_37908() != level) { closeBook(s, e); }
                else s.leaves.put(e, openBook(level, e));
            } else placeBook(e, book);
            // The countdown tag is refreshed every 10 ticks of remaining time with a 15-tick
            // lifetime, so it stays up between refreshes.
            if (left % 10 == 0) Tags.show(e, K_BOOK, "OPEN BOOK " + BatchAUtil.secs(left), 0xFFFFC94A, 15);
            if (now % 4 == 0) pages(level, e, 6);
        }
        // Safety Locks: ink motes across the target + occasional page particles
        for (var it = s.locked.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            // Same expiry rule as books, but locks have no drawing or slow to undo.
            if (left <= 0 || !e.method_5805()) { Tags.clear(e, K_LOCK); it.remove(); continue; }
            if (left % 4 == 0) { // the writing sweeps sideways across them
                // The look vector is flattened to the horizontal. If the target looks straight up
                // or down, its squared length is under 1e-4 and side falls back to the x axis.
                class_243 f = e.method_5720().method_18805(1.0, 0.0, 1.0);
                class_243 side = f.method_1027() < 1e-4 ? new class_243(1.0, 0.0, 0.0) : new class_243(-f.field_1350, 0.0, f.field_1352).method_1029();  // cross(up, f)
                // k steps through -0.5, -0.25, 0, 0.25 and 0.5 as (left/4) mod 5 runs from 0 to 4.
                // Since left falls, the mote sweeps one way across the chest, up to 0.35 blocks
                // from the centre, then jumps back.
                double k = (left / 4 % 5) / 4.0 - 0.5;
                // The writing line sits at 62 percent of the target's height.
                class_243 p = e.method_19538().method_1031(0.0, e.method_17682() * 0.62, 0.0).method_1019(side.method_1021(k * 0.7));
                level.method_14199(INK, p.field_1352, p.field_1351, p.field_1350, 2, 0.02, 0.02, 0.02, 0.0);
                if (left % 20 == 0)
                    level.method_14199(PAGE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 2, 0.3, 0.2, 0.3, 0.01);
            }
            // The lock countdown tag is refreshed every 10 ticks, like the book tag.
            if (left % 10 == 0)
                Tags.show(e, K_LOCK, "CAN'T ATTACK " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT)
                    + " " + BatchAUtil.secs(left), 0xFFC79CFF, 15);
        }
        // reading: the wearer sees the read target's cooldowns/position through walls while the read lasts
        if (s.read != null) {
            // Ends the read when its time is up or the target dies; until then the target is
            // revealed again every 10 ticks.
            if (now >= s.readUntil || !s.read.method_5805()) s.read = null;
            else if (now % 10 == 0) Net.reveal(rt.p, List.of(s.read), 14);
        }
    }

    /**
     * The order of checks matters. A locked attacker returns before any scaling. The open-book cut
     * then applies before the defensive halving, and the two multiply: a 10-damage blow from a
     * booked attacker into the window becomes 6.5, then 3.25.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Safety Lock: the writer cannot be attacked
        class_1309 a = hit.attacker;
        // Hits from the user and hits with no attacker skip both attacker checks.
        if (a != null && a != rt.p) {
            Integer until = s.locked.get(a);
            // A lock entry past its end is ignored here; tick removes it.
            if (until != null && now < until) {
                rt.sound(class_3417.field_17482, 1.2f, 0.7f);
                rt.level().method_14199(PAGE, rt.p.method_23317(), rt.p.method_23318() + 1.0, rt.p.method_23321(), 6, 0.4, 0.4, 0.4, 0.02);
                // The tag's lifetime is capped at the time left on the lock, and at 20 ticks.
                Tags.show(a, K_LOCK, "CAN'T ATTACK " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT) + "!", 0xFFC79CFF, Math.min(20, until - now));
                // true is returned only here, for a sealed attacker; every other path returns
                // false after adjusting the damage.
                return true;
            }
        }
        // blows from an open book are weaker
        if (a != null && a != rt.p && booked(rt, a) && !hit.has(64))
            hit.damage *= BOOK_HITS;
        // Drawn in the Air reaction window
        if (rt.action instanceof DrawnInTheAir && now < s.drawUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window end means only the first qualifying hit is halved. The ActionData
            // flag tells DrawnInTheAir.tick to skip its whiff recovery and stay a few ticks
            // longer.
            s.drawUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_17481, 1.5f, 1.2f);
            // Only a hit with bit 1 from an attacker under 5 blocks away books that attacker. It
            // happens one tick later and only if the attacker is still alive: 60 ticks, 10 stun,
            // and +15 Ink on success.
            if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) < 5) {
                rt.schedule(1, () -> { if (a.method_5805() && book(rt, a, TOUCH_BOOK_TICKS, 10, 0)) rt.addResource(15); });
            }
        }
        return false;
    }

    /**
     * Removes every tag, slow and display this stand put on other entities, then empties the state
     * so later ticks and hooks find nothing.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        for (class_1309 e : s.booked.keySet()) { Tags.clear(e, K_BOOK); BatchAUtil.unslow(e, BOOK_SLOW); }
        for (class_1309 e : s.locked.keySet()) Tags.clear(e, K_LOCK);
        // Iterates a copy of the keys because closeBook removes entries from leaves during the
        // loop.
        for (class_1309 e : new ArrayList<>(s.leaves.keySet())) closeBook(s, e);
        s.booked.clear(); s.locked.clear(); // leaves cleared inside closeBook
        if (s.writing != null) Tags.clear(s.writing, K_WRITE);
        s.writing = null; s.read = null; s.drawUntil = 0;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_LOOK);
    }

    // ---------------- the book in front ----------------

    static class_1309 bookInFront(StandRuntime rt, double range) {
        // Among live open books in the user's world within range, picks the one best lined up with
        // the view, or returns null if none qualifies. The score is the angle in degrees to the
        // book's centre plus twice the eye-to-centre distance: 10 degrees at 4 blocks scores 18,
        // while dead ahead at 8 scores 16 and wins.
        State s = (State) rt.st();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        class_243 eye = rt.p.method_33571();
        for (class_1309 e : s.booked.keySet()) {
            if (!booked(rt, e) || e.method_37908() != rt.p.method_37908()) continue;
            // The range test uses entity-to-entity distance, while the score uses the distance
            // from the user's eye to the box centre.
            double d = e.method_5739(rt.p);
            if (d > range) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The dot product is clamped to the range -1 to 1 before acos, so rounding cannot
            // produce NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(rt.look())))));
            double score = ang + to.method_1033() * 2;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Seal the ready move with the longest cooldown; returns its (shortened) name, or null if nothing was torn. */
    static String tearPage(StandRuntime rt, class_1309 e, int ticks) {
        // An entity without a stand runtime has no moves to seal, so null is returned.
        StandRuntime ort = StandManager.get(e);
        if (ort == null) return null;
        Slot pick = null; int bestCd = -1;
        // Among these five slots, the ready move (no cooldown left) with the largest base cooldown
        // wins; the strict > keeps the earlier slot on ties.
        for (Slot sl : new Slot[]{ Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.HEAVY, Slot.MOBILITY }) {
            Move m = ort.kit.move(sl);
            if (m != null && ort.cooldownLeft(sl) <= 0 && m.cooldown > bestCd) { bestCd = m.cooldown; pick = sl; }
        }
        if (pick == null) return null;
        // Status.sealTicks gives how much of the requested time the shared seal limit still
        // allows; 0 or less means nothing is torn.
        int t = Status.of(e).sealTicks(rt.now(), ticks);
        if (t <= 0) return null;
        // The cooldown is only ever lengthened here.
        if (ort.cooldownLeft(pick) < t) ort.setCooldown(pick, t);
        String name = ort.kit.move(pick).name.toUpperCase(Locale.ROOT);
        // Names longer than 18 characters are cut and trimmed so the tag stays short.
        if (name.length() > 18) name = name.substring(0, 18).trim();
        Tags.show(e, K_TORN, "PAGE TORN: " + name, 0xFFFF5A5A, t);
        return name;
    }

    // ---------------- moves ----------------

    static final class ShowTheDrawing extends Move {
        /**
         * Base cooldown 90. The 20 Ink is checked in canStart and spent in start.
         */
        ShowTheDrawing() { super("Heaven's Door!", 90); stamina = 8; resourceCost = 20;
            info = "20 Ink, 10-tick telegraph (DON'T LOOK! over you; the drawing hangs in front of you): every enemy within 14 blocks who is looking at you when it finishes becomes an open book for 5 s (12 stun, then 40% slower while open and their blows on you 35% weaker; every blow you land tears a page: +0.6 dmg; +15 Ink each). Look away, break sight, or Perfect Guard to cover your eyes";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Heaven's Door! needs 20 Ink"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(20);
            Tags.show(rt.p, K_LOOK, "HEAVEN'S DOOR - DON'T LOOK!", 0xFFFFC94A, 14);
            // The 10-tick windup lines up with the resolution at t == 10 in tick.
            rt.anim(7); rt.windup(10);
            rt.sound(class_3417.field_17481, 2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Before resolution, the frame is drawn every second tick so targets have time to look
            // away.
            if (t < 10 && t % 2 == 0) drawing(rt, 1.0, PAGE);
            if (t == 10) {
                int n = 0;
                // Each non-teammate in a 14-block sphere who is looking at the user at this
                // instant is booked for 100 ticks with 12 stun, and each success gives 15 Ink.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 14.0)) {
                    if (BatchAUtil.teammate(rt, e) || !looking(rt, e, 14.0)) continue;
                    if (book(rt, e, BOOK_TICKS, 12, 0)) { rt.addResource(15); n++; }
                }
                Tags.clear(rt.p, K_LOOK);
                rt.sound(class_3417.field_15119, 1.4f, 1.2f);
                // When nobody is booked, the Ink spent in start is not returned, and the user gets
                // 10 ticks of recovery.
                if (n == 0) { rt.deny("Nobody looked."); rt.recover(10); }
            }
            // The move runs through t = 12, three ticks after resolution.
            return t < 13;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Only an interruption needs this; a completed run already cleared the tag at t == 10.
            if (interrupted) Tags.clear(rt.p, K_LOOK);
        }
    }

    static final class PageRip extends Move {
        PageRip() { super("Page Rip", 80); stamina = 8;
            info = "7-tick windup, 3.2 reach: 3.5 dmg, 12 stun. On an open book: 5 dmg and the lost pages make them light - knocked 4 blocks and up (never off a ledge). Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            // At t == 7 the strike resolves against the first entity along the look within 3.2
            // blocks and 0.6 width.
            if (t == 7) {
                rt.anim(14);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.6);
                // A whiff plays a sound 3 blocks ahead and sets 14 ticks of recovery.
                if (e == null) { rt.soundAt(rt.origin().method_1019(rt.look().method_1021(3.0)), class_3417.field_14706, 0.7f, 1.4f); rt.recover(14); return t < 14; }
                boolean open = booked(rt, e);
                class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                // Open books take 5 damage instead of 3.5; d points from the user to the target
                // and sets the hit direction.
                Hit h = Hit.of(rt.p, e, open ? 5f : 3.5f).stun(12).flags(1)
                    .dir(d);
                // An open book gets a 4-block push computed by BatchAUtil with 0.45 lift; anything
                // else gets only a plain 1.2 push.
                if (open) h.push(BatchAUtil.safePush(e, d, 4.0), 0.45);
                else h.push(1.2);
                if (Combat.hit(h) && open) {
                    pages(rt.level(), e, 20);
                    rt.soundAt(e.method_19538(), class_3417.field_17481, 1.8f, 0.6f);
                    // After an open-book rip lands, noFallUntil is set 60 ticks ahead.
                    Status.of(e).noFallUntil = rt.now() + 60;
                }
            }
            return t < 14;
        }
    }

    static final class SafetyLock extends Move {
        SafetyLock() { super("Safety Lock", 100); stamina = 8;
            info = "On an open book within 8: 30 Ink, 8 ticks of writing (they see WRITING; get 9.5 blocks away to stop it), then \"Cannot attack <your name>\": their hits on you are cancelled for up to 5 s (shared seal limit) and the book stays open as long. "
                + "No open book: a 6-tick touch, 3.2 reach, makes one (3 s, 8 stun, +10 Ink; only a 2 s cooldown). Whiff = 12 recovery";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Ink is required only when an open book is in front; with none, the touch costs
            // nothing and canStart returns true.
            if (bookInFront(rt, WRITE_RANGE) != null && rt.resource < 30) {
                rt.deny("The Safety Lock needs 30 Ink"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            // The mode is chosen once here and kept in ActionData: flag true means writing into
            // the target e, false means the touch.
            ActionData d = ActionData.reset(rt); State s = (State) rt.st();
            class_1309 e = bookInFront(rt, WRITE_RANGE);
            // The Ink is checked again here but spent only at t == 8, and only if the lock takes
            // hold.
            if (e != null && rt.resource >= 30) {
                d.target = e; d.flag = true; s.writing = e;
                Tags.show(e, K_WRITE, "WRITING: CAN'T ATTACK " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT), 0xFFC79CFF, 12);
                rt.anim(11); rt.windup(8);
                rt.sound(class_3417.field_20671, 1.4f, 1.0f);
            } else { rt.anim(9); rt.windup(6); }
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt); State s = (State) rt.st();
            if (d.flag) {
                class_1309 e = d.target;
                // Ink particles appear on the target every second tick of the writing.
                if (t < 8 && e != null && t % 2 == 0)
                    rt.level().method_14199(INK, e.method_23317(), e.method_23318() + 1.1, e.method_23321(), 4, 0.3, 0.3, 0.3, 0.0);
                if (t == 8) {
                    if (e != null) Tags.clear(e, K_WRITE);
                    s.writing = null;
                    // The writing fails if the target is null, dead or past 9.5 blocks: 12 ticks
                    // of recovery, and the move ends with no Ink spent.
                    if (e == null || !e.method_5805() || e.method_5739(rt.p) > WRITE_RANGE + 1.5) { rt.recover(12); return false; }
                    int dur = Status.of(e).sealTicks(rt.now(), LOCK_TICKS);
                    // If the seal limit leaves no time, the move ends with a 30-tick cooldown
                    // instead of the base 100.
                    if (dur <= 0) { rt.deny("No room left on their pages"); rt.setCooldown(Slot.SPECIAL_1, 30); return false; }
                    rt.spendResource(30);
                    s.locked.put(e, rt.now() + dur);
                    // The book is stretched to at least the lock's end so the target stays open
                    // for the whole lock; Math.max keeps a longer existing book.
                    s.booked.put(e, Math.max(s.booked.getOrDefault(e, 0), rt.now() + dur));
                    Tags.show(e, K_LOCK, "CAN'T ATTACK " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT)
                        + " " + BatchAUtil.secs(dur), 0xFFC79CFF, 15);
                    BatchAUtil.tell(e, "Written: \"Cannot attack " + rt.p.method_5477().getString() + "\"");
                    rt.sound(class_3417.field_17482, 1.5f, 0.8f);
                    rt.deny("Safety Lock written");
                }
                // Writing mode finishes at t = 9.
                return t < 10;
            }
            if (t == 6) { // quick inked touch
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.6);
                // Touch at t == 6: a hit within 3.2 on a non-teammate books them for 60 ticks with
                // 8 stun and extra flag 1. Success gives 10 Ink; anything else gives 12 ticks of
                // recovery.
                if (e == null || BatchAUtil.teammate(rt, e) || !book(rt, e, TOUCH_BOOK_TICKS, 8,
                    1)) rt.recover(12);
                else rt.addResource(10);
                // The 40-tick cooldown is set on a hit or a miss alike.
                rt.setCooldown(Slot.SPECIAL_1, TOUCH_CD);
            }
            return t < 10;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clears the WRITING tag on any end, so an interrupted writing does not leave the tag
            // up.
            State s = (State) rt.st(); if (s.writing != null) Tags.clear(s.writing, K_WRITE); s.writing = null;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Safety Lock" : "Book Touch"; }
    }

    static final class ReadTheBook extends Move {
        ReadTheBook() { super("Read", 120); stamina = 6;
            info = "An open book within 8: read it - their cooldowns and position through walls for 5 s (+10 Ink), and rip out the page of the move they were saving: 3 dmg (unblockable) and that move is sealed 3 s (shared seal limit). "
                + "No open book: sketch the enemy you face (20 blocks) - cooldowns for 2 s";
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); rt.anim(7);
            class_1309 e = bookInFront(rt, WRITE_RANGE);
            // With an open book in writing range, the read gives 100 ticks of intel and reveal
            // (tick refreshes the reveal every 10 ticks), +10 Ink and a 60-tick seal on the saved
            // move. It also makes a 3-damage rip hit whose result is not checked, so the particles
            // and sound play even if the hit is refused.
            if (e != null) {
                BatchAUtil.intel(rt, e, 100);
                s.read = e; s.readUntil = rt.now() + 100;
                Net.reveal(rt.p, List.of(e), 14);
                rt.addResource(10);
                String torn = tearPage(rt, e, 60);
                Hit rip = Hit.of(rt.p, e, READ_RIP).flags(144); // the page comes OUT of the open book: unblockable
                rip.origin = e.method_19538();
                Combat.hit(rip);
                pages(rt.level(), e, 20);
                rt.soundAt(e.method_19538(), class_3417.field_17481, 1.8f, 1.1f);
                rt.deny(torn != null ? "Read - and tore out " + torn : "Read them like a book");
                if (torn != null) BatchAUtil.tell(e, rt.p.method_5477().getString() + " tore out a page: " + torn + " is gone for now");
            } else {
                // With no book, a found target gives 40 ticks of intel and 3 Ink; with no target,
                // the user gets 6 ticks of recovery.
                class_1309 f = BatchAUtil.findTarget(rt, 20.0, 25.0);
                if (f != null) { BatchAUtil.intel(rt, f, 40); rt.addResource(3);
                    rt.sound(class_3417.field_20671, 1f, 1.3f); }
                else { rt.recover(6); }
            }
            return true;
        }
        /**
         * Every effect happens in start; tick only keeps the move alive through t = 7.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Read & Tear" : "Sketch"; }
    }

    static final class DrawnInTheAir extends Move {
        DrawnInTheAir() { super("Drawn in the Air", 120);
            info = "10-tick window: a hit (not binds or ultimates) is halved; a melee attacker within 5 sees the drawing and becomes an open book (3 s, 10 stun, +15 Ink). Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).drawUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_20671, 1.2f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A small frame is drawn every third tick while the window is open.
            if (t <= 10 && t % 3 == 0) drawing(rt, 0.6, PAGE);
            // If no hit was absorbed by t == 11, the user gets 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through t = 10, or through t = 13 after an absorbed hit.
            return t <= 10 || (d.flag && t < 14);
        }
        /**
         * Clears the window on any end so it cannot outlast the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).drawUntil = 0; }
    }

    static final class Backward70 extends Move {
        Backward70() { super("70 km/h Backward", 80); stamina = 8;
            info = "An open book within 8 in front: 6 ticks of writing (they see it; 9.5 blocks away stops it), then they fly 7 blocks away from you (never off a ledge). "
                + "Otherwise you write it on yourself and fly 7 blocks backward";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_1309 e = bookInFront(rt, WRITE_RANGE);
            // A book ahead in range is still rejected if its centre is more than 50 degrees off
            // the look (dot below about 0.643).
            if (e != null && e.method_5829().method_1005().method_1020(rt.p.method_33571()).method_1029().method_1026(rt.look()) < Math.cos(Math.toRadians(50.0)))
                e = null;
            rt.anim(11);
            if (e != null) {
                d.target = e; d.flag = true; ((State) rt.st()).writing = e;
                Tags.show(e, K_WRITE, "WRITING: FLIES BACKWARD", 0xFFFFC94A, 8);
                rt.windup(6);
                rt.sound(class_3417.field_20671, 1.2f, 1.4f);
            } else {
                // Self mode launches the user opposite the flat look at 1.25 horizontally with
                // 0.38 lift.
                class_243 f = rt.flatLook();
                rt.velocity(new class_243(-f.field_1352 * 1.25, 0.38, -f.field_1350 * 1.25));
                Tags.show(rt.p, K_FLY, "FLIES BACKWARD AT 70 KM/H", 0xFFFFC94A, 15);
                rt.sound(class_3417.field_17481, 1.2f, 1.6f);
            }
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Self mode ends after t = 3.
            if (!d.flag) return t < 4; // travel time (velocity set above)
            class_1309 e = d.target;
            if (t == 6) {
                State s = (State) rt.st();
                if (e != null) Tags.clear(e, K_WRITE);
                s.writing = null;
                // The writing lands at t == 6 if the target is alive and within 9.5 blocks. It is
                // a 0.5-damage hit with 8 stun, a 7-block push computed by BatchAUtil with 0.35
                // lift, and flags 160.
                if (e != null && e.method_5805() && e.method_5739(rt.p) < WRITE_RANGE + 1.5) {
                    class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, e, 0.5f).stun(8)
                        .push(BatchAUtil.safePush(e, dir, 7.0), 0.35)
                        .dir(dir).flags(160);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(h)) {
                        // noFallUntil is set 60 ticks ahead once the push lands.
                        Status.of(e).noFallUntil = rt.now() + 60;
                        Tags.show(e, K_FLY, "FLIES BACKWARD AT 70 KM/H", 0xFFFFC94A, 20);
                    }
                    rt.sound(class_3417.field_17482, 1.2f, 1.2f);
                } else {
                    // If the target is gone or out of range, the user gets 8 ticks of recovery.
                    rt.recover(8);
                }
            }
            // Writing mode ends after t = 8.
            return t < 9;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st(); if (s.writing != null) Tags.clear(s.writing, K_WRITE); s.writing = null;
        }
    }

    static final class RipOutTheChapter extends Move {
        RipOutTheChapter() { super("Rip Out the Chapter", 800); resourceCost = 60;
            info = "60 Ink, 14-tick telegraph (DON'T LOOK! in red): everyone within 12 who is looking at you, or already an open book, is opened (0.5) and has three pages torn out (2.5 dmg each, unblockable), then their signature and ultimate are sealed 3 s (shared seal limit). 8 dmg in all";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Rip Out the Chapter needs 60 Ink"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            Tags.show(rt.p, K_LOOK, "HEAVEN'S DOOR - DON'T LOOK!", 0xFFFF5A5A, 18);
            rt.anim(7); rt.windup(14);
            rt.sound(class_3417.field_17481, 2f, 0.4f);
            rt.sound(class_3417.field_15119, 1.5f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A red frame, 1.5 times the normal size, is drawn every second tick.
            if (t < 14 && t % 2 == 0) drawing(rt, 1.5, RED);
            if (t == 14) {
                Tags.clear(rt.p, K_LOOK);
                List<class_1309> got = new ArrayList<>();
                // At t == 14, each non-teammate within 12 blocks who is looking at the user or
                // already booked, and who has eye-to-eye line of sight, is booked for 50 ticks
                // with 8 stun. The booking carries bit 64, so it pays no Ink.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 12.0)) {
                    if (BatchAUtil.teammate(rt, e)) continue;
                    if (!(looking(rt, e, 12.0) || booked(rt, e))) continue;
                    if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
                    if (book(rt, e, 50, 8, 64))
                        got.add(e);
                }
                // If nobody was booked, the move ends with 16 ticks of recovery and the 60 Ink is
                // kept, since it is spent only below.
                if (got.isEmpty()) { rt.deny("Nobody looked."); rt.recover(16); return false; }
                rt.spendResource(60);
                // The booked list is carried in ActionData for the page hits.
                d.obj = got;
            }
            // Page hits fall on t = 20, 26 and 32. With the 0.5 booking hit that is 0.5 + 3 x 2.5
            // = 8 damage.
            if (t > 14 && (t - 14) % 6 == 0 && t <= 32 && d.obj instanceof List<?> list) {
                boolean last = t == 32;
                for (class_1309 e : (List<class_1309>) list) {
                    // A dead target, or one past 16 blocks, skips this page only.
                    if (!e.method_5805() || e.method_5739(rt.p) > 16) continue;
                    // Flags 80 include bit 64, so onDealtHit returns early for these hits: no Ink
                    // and no torn pages.
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(6).flags(80);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(h)) {
                        pages(rt.level(), e, 24);
                        // The pitch rises with each page: 0.68, 0.86, then 1.04.
                        rt.soundAt(e.method_19538(), class_3417.field_17481, 2f, 0.5f + (t - 14) * 0.03f);
                    }
                    // On the last page, targets with a stand have their signature and ultimate
                    // cooldowns raised to at least the granted seal time, up to 60 ticks.
                    if (last) {
                        StandRuntime ort = StandManager.get(e);
                        if (ort != null) {
                            int sealed = Status.of(e).sealTicks(rt.now(), 60);
                            if (sealed > 0) {
                                for (Slot sl : new Slot[]{ Slot.SIGNATURE, Slot.ULTIMATE })
                                    if (ort.kit.move(sl) != null && ort.cooldownLeft(sl) < sealed) ort.setCooldown(sl, sealed);
                                Tags.show(e, K_TORN, "CHAPTER RIPPED OUT", 0xFFFF5A5A, sealed);
                            }
                        }
                    }
                }
            }
            // The move ends after t = 33.
            return t < 34;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            if (interrupted) Tags.clear(rt.p, K_LOOK);
        }
    }

    // ---------------- playbook ----------------

    static boolean lockedOn(Ctx c) { State s = (State) c.st(); Integer u = s.locked.get(c.target); return u != null && c.now < u; }

    /**
     * Prefers 4.5 blocks and weighs options by range and state: chip hits up close, the gaze
     * opener only on an unbooked target who is looking, reading or locking once booked, escapes at
     * low health, and the ultimate on a booked or watching target. Reading is offered when the
     * lock is already on, not ready, or under 30 meter; with 30 meter and no lock, the lock also
     * qualifies and outweighs it 9 to 7.
     */
    @Override public Playbook playbook() {
        return new Playbook("Keep 4-5 away and show the drawing only while they're facing you; "
                + "on an open book read it and tear out the saved move, write the Safety Lock from 8 first, then hit freely "
                + "(Page Rip throws the light book); Rip Out the Chapter on a book or a watcher; Drawn in the Air on swings, 70 km/h to get clear")
            .range(4.5).mobility(0.6f)
            // chip
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 12))
            // open book in hand: finishers + the real play (read, then lock)
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(6).when(c -> booked(c.rt, c.target)))
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(4).when(c -> booked(c.rt, c.target)))
            .opt(Opt.tap(Slot.SIGNATURE).range(5.6, 9).weight(6).when(c -> !booked(c.rt, c.target) && looking(c.rt, c.target, 14)))
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 5.6).weight(2).when(c -> !booked(c.rt, c.target) && looking(c.rt, c.target, 14)))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 7.5).weight(7).when(c -> booked(c.rt, c.target)
                && (lockedOn(c) || !c.ready(Slot.SPECIAL_1) || c.meter() < 30f)))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 7.5).weight(9).when(c -> booked(c.rt, c.target) && !lockedOn(c) && c.meter() >= 30f))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.1).weight(3).after(Slot.JAB, 12).when(c -> !booked(c.rt, c.target)))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 7.5).weight(5).when(c -> c.hp() < 0.5f && booked(c.rt, c.target) && !lockedOn(c)))
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).weight(4).when(c -> c.hp() < 0.45f && !booked(c.rt, c.target)))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 11.5).weight(10).when(c -> booked(c.rt, c.target) || looking(c.rt, c.target, 12)))
            .custom(c -> {
                // Once a book is open, the custom rule asks to close in to 1.4-2.6 blocks when
                // locked, or 1.4-3 otherwise, and returns false in every case.
                if (lockedOn(c)) c.wantRange(1.4, 2.6, 8);      // clean-up hits, the book still open
                else if (booked(c.rt, c.target)) c.wantRange(1.4, 3, 8);
                return false;
            });
    }

    // ---------------- rig hooks ----------------

    /** Is this entity an open book right now. */
    public static boolean isOpenBook(StandRuntime rt, class_1309 e) { return booked(rt, e); }

    /** Number of book display blocks still present on this entity. */
    public static int bookLeaves(StandRuntime rt, class_1309 e) {
        // Leaves whose display has been removed are not counted, so the result drops below the
        // built count as displays disappear; no book gives 0.
        State s = (State) rt.st();
        List<Leaf> l = s.leaves.get(e);
        if (l == null) return 0; int n = 0;
        for (Leaf x : l) if (!x.d().method_31481()) n++;
        return n;
    }

    /** Is this entity under the Safety Lock seal ("Cannot attack me"). */
    public static boolean isSafetyLocked(StandRuntime rt, class_1309 e) {
        // Same test as lockedOn, taken from a runtime instead of a playbook context.
        Integer u = ((State) rt.st()).locked.get(e);
        return u != null && rt.now() < u;
    }
}
