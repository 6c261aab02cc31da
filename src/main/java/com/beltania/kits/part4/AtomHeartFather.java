/*
 * Implements a stand kit whose Film resource pays for a square photo trap. Snapshot, or a
 * frameless Knife in the Picture, lays a Photo; snap() fills its trapped set from the bodies
 * standing in it, and photoTick then holds them in, pushes outsiders through and expires the
 * photo. All kit data lives in one State per runtime, created by newState and read back by casting
 * rt.st() in every hook and move. Drawer Knife traps are run by knifeTick, and moves and hooks end
 * a photo through collapse(). onIncoming stores each hit so onDamaged can decide whether the
 * camera turns on the user, and the playbook drives the same moves for an AI.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Atom Heart Father: a photo-trap kit. Snapshot seals whoever stands in a 7x7 frame
 * inside the picture; Scratch, Drawer Knife and Knife in the Picture hurt them there.
 * A melee blow on the user, or any hit from someone trapped, turns the camera on him.
 */
public class AtomHeartFather extends StandKit {

    // =============================================================
    //   Tuning
    // =============================================================

    static final class_2390 FRAME = new class_2390(new Vector3f(0.98F, 0.97F, 0.92F), 1.0F);
    /**
     * SEPIA marks drawers, trails and the photo's puff, and STEEL marks knife glints. The last
     * constructor argument is the particle scale, which is smaller for STEEL.
     */
    static final class_2390 SEPIA = new class_2390(new Vector3f(0.62F, 0.45F, 0.28F), 1.0F);
    static final class_2390 STEEL = new class_2390(new Vector3f(0.78F, 0.80F, 0.85F), 0.7F);

    /**
     * Photo tests each horizontal offset against r separately, so 3.5 gives a 7-block square.
     * Knife in the Picture builds its own frames with 3.0, a 6x6.
     */
    static final double R = 3.5;        // photo half-side (a 7x7 frame)
    /**
     * Snapshot outlines the frame and calls out bodies for t 0..9, snaps at t == SNAP, and keeps
     * running until t reaches SNAP + 4.
     */
    static final int SNAP = 10;         // aim frame before the shutter
    /**
     * Snapshot's photo lifetime in ticks: snap() sets until = now + LIFE, which the info text
     * calls 4 s. Knife in the Picture's own snap passes 60 instead.
     */
    static final int LIFE = 80;
    static final int MAX_KNIVES = 2;
    static final int GRACE = 30;
    static final int GUARD_WINDOW = 8;
    /**
     * Tag keys shown over bodies. K_PHOTO is the trapped countdown, K_RES a one-shot result
     * banner, K_CALL a warning before a shutter or cut, and K_OWN the user's turned-camera banner;
     * each is cleared by the same key.
     */
    static final String K_PHOTO = "ahf_photo";
    static final String K_RES = "ahf_res";
    static final String K_CALL = "ahf_call";
    static final String K_OWN = "ahf_own";

    /**
     * One print, with a fixed centre c, half-side r and floor height. snap() sets until and snapAt
     * and flips snapped; before that a Photo is only a probe used to list who stands in a
     * prospective frame. frame collects the dressing objects that collapse() removes.
     */
    static final class Photo {
        final class_243 c;
        final double r, floor;
        int until;
        int snapAt;                      // tick it was developed (bursts from this tick on escape)
        boolean snapped;
        /**
         * Only snap() adds bodies here; photoTick and collapse() take them out.
         */
        final Set<class_1309> trapped = new HashSet<>();
        final List<class_8113> frame = new ArrayList<>();

        Photo(class_243 c, double r, double floor) {
            this.c = c;
            this.r = r;
            this.floor = floor;
        }

        /**
         * Full 3D test: the square from insideXZ widened by margin, plus a height band from 1.5
         * below floor to 4.0 above it. Every caller in this kit passes margin 0.
         */
        boolean inside(class_243 p, double margin) {
            return insideXZ(p, margin) && p.field_1351 >= floor - 1.5 && p.field_1351 <= floor + 4.0;
        }

        /**
         * A square test, not a circle: with r 3.5, a body at offsets (3.5, 3.5) from c is inside
         * even though it is about 4.95 blocks away.
         */
        boolean insideXZ(class_243 p, double margin) {
            return Math.abs(p.field_1352 - c.field_1352) <= r + margin
                    && Math.abs(p.field_1350 - c.field_1350) <= r + margin;
        }
    }

    /**
     * Per-runtime kit state; every hook and move casts rt.st() to this. photo is null when no
     * print exists. knives holds the Drawer Knife traps, marked the bodies Flash made glow, and
     * guardDropped the bodies seen unguarded during a Knife in the Picture read.
     */
    static final class State {
        Photo photo;
        final List<Knife> knives = new ArrayList<>();
        final Set<class_1309> marked = new HashSet<>();
        // who just burst out, and until which tick they can't be trapped again
        final Map<class_1309, Integer> grace = new HashMap<>();
        final Set<class_1309> guardDropped = new HashSet<>();
        /**
         * The last hit seen by onIncoming; onDamaged reads it and clears it.
         */
        Hit incoming;
        /**
         * Tick until which Ghost Slip can catch a hit; zero closes the window.
         */
        int slipUntil;
    }

    /** Whether {@code e} is still in its post-burst grace. */
    static boolean graced(State s, class_1309 e, int now) {
        // A missing entry means the body was never graced. An entry put at tick 100 holds 130, so
        // the body is graced through tick 129 and free at 130.
        Integer g = s.grace.get(e);
        return g != null && now < g;
    }

    /** Whether {@code e} is bracing for an impact (held block, or a stand guard). */
    static boolean guarding(class_1309 e) {
        // A held block is checked first; otherwise the stand runtime's guarding flag decides, and
        // a body with no runtime counts as not guarding.
        if (e.method_6039()) return true;
        StandRuntime r = BatchEUtil.runtime(e);
        return r != null && r.guarding;
    }

    /**
     * A Drawer Knife trap at a fixed point. armedAt is when it goes live and until is when it
     * vanishes. springAt stays zero until the knife is triggered, then holds the tick it bursts.
     */
    static final class Knife {
        final class_243 pos;
        final int armedAt, until;
        int springAt;

        Knife(class_243 pos, int armedAt, int until) {
            this.pos = pos;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    // =============================================================
    //   Kit
    // =============================================================

    public AtomHeartFather() {
        // Registry id and display name; the assignments below set the rig, model, colours and the
        // text the kit shows.
        super("atom_heart_father", "Atom Heart Father");
        rig = RigFamily.OBJECT;
        modelScale = 0.9f;
        palette = new int[]{0xE6E1D3, 0x2B2B2E, 0x8E1F2F, 0xFFF6C8};
        resourceName = "Film";
        resourceColor = 0xFFE8D9A8;
        resourceHow = "Film develops from people in your photos (+2/s each), Flash hits (+10), drawer knives that land (+15) and blows (+4). Snapshot costs 30, Drawer Knife 15, Scratch 20, Knife in the Picture 50.";
        role = "Photo-trap setplay / ghost";
        canonStats = "EE-AEE";
        user = "Yoshihiro Kira";
        part = 4;
        plan = "Snap a photo of where they stand to seal them in that space, then hurt the picture - scratches and drawer knives inside it - and never let them reach the camera.";

        set(Slot.JAB, new ChainJab("Ghost Hands", 3, 5,
                        Strike.of(1.5f).reach(3.0).stun(5).push(0.3).sound(class_3417.field_17481, 0.8f),
                        Strike.of(1.9f).reach(3.0).stun(8).push(0.8))
                .info("2 slaps from arms stretched out of the photo: 1.5 + 1.9 dmg (3 blocks)"));
        set(Slot.HEAVY, new Flash());
        set(Slot.SIGNATURE, new Snapshot());
        set(Slot.SPECIAL_1, new DrawerKnife());
        set(Slot.SPECIAL_2, new Scratch());
        set(Slot.DEFENSIVE, new GhostSlip());
        set(Slot.MOBILITY, new IntoThePicture());
        set(Slot.ULTIMATE, new KnifeInThePicture());
    }

    @Override
    public Object newState() {
        // Each runtime gets its own State, so photos, knives and marks are not shared between
        // users.
        return new State();
    }

    @Override
    public float startResource() {
        // Starting Film covers a Snapshot (30) plus a Drawer Knife (15), but not Knife in the
        // Picture (50).
        return 60f;
    }

    // =============================================================
    //   HUD & flavor
    // =============================================================

    static boolean photoUp(State s) {
        // A print counts only after the shutter. While Snapshot is aiming, s.photo is still null,
        // because the probe Photos are kept in local variables.
        return s.photo != null && s.photo.snapped;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 is what Snapshot.label reads to rename itself Retake.
        return photoUp((State) rt.st()) ? 1 : 0;
    }

    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        // The trapped count, or zero without a developed photo.
        return photoUp(s) ? s.photo.trapped.size() : 0;
    }

    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        // The user is exposed while a developed photo's centre is more than 6 blocks from him.
        return photoUp(s) && s.photo.c.method_1022(rt.p.method_19538()) > 6;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Pays +4 Film per dealt hit, except hits with flag bit 64 or 128. Scratch's flags 144
        // include 128 and the cut's flags 80 include 64, so neither earns it.
        if (!hit.has(64) && !hit.has(128)) rt.addResource(4f);
    }

    // =============================================================
    //   Helpers
    // =============================================================

    /** Where he points the camera: the ground he's looking at within range; a miss lands 6 blocks ahead. */
    static class_243 aimPoint(StandRuntime rt, double range) {
        // Casts from the eye along the look vector up to range. On a miss it falls back to 6
        // blocks ahead along the flattened look at foot height; otherwise it uses the hit point.
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6.0)) : r.method_17784();
        // If floorY returns NaN, the raw point's height is kept; otherwise the point is dropped
        // onto the floor height found.
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351, at.field_1350);
        return new class_243(at.field_1352, Double.isNaN(y) ? at.field_1351 : y, at.field_1350);
    }

    /** The four edges of a frame, in dust. */
    static void outline(StandRuntime rt, class_243 c, double r, double y, class_2390 dust, int perSide) {
        class_3218 level = rt.level();
        // Draws perSide + 1 points per edge, from -r to +r inclusive. With r 3.5 and perSide 8 the
        // step is 7/8 = 0.875, and each corner is drawn twice, once by each edge meeting there.
        for (int i = 0; i <= perSide; i++) {
            double f = -r + 2 * r * i / perSide;
            // Each call spawns one particle with zero spread and speed, 0.1 above y so it shows on
            // the ground.
            level.method_14199(dust, c.field_1352 + f, y + 0.1, c.field_1350 - r, 1, 0, 0, 0, 0);
            level.method_14199(dust, c.field_1352 + f, y + 0.1, c.field_1350 + r, 1, 0, 0, 0, 0);
            level.method_14199(dust, c.field_1352 - r, y + 0.1, c.field_1350 + f, 1, 0, 0, 0, 0);
            level.method_14199(dust, c.field_1352 + r, y + 0.1, c.field_1350 + f, 1, 0, 0, 0, 0);
        }
    }

    /** Living bodies standing inside a photo's footprint. */
    static List<class_1309> inFrame(StandRuntime rt, Photo ph) {
        // The box only narrows the query to the same bounds as inside(). The predicate then drops
        // bodies Hitbox.valid rejects and rechecks inside() at margin 0.
        class_238 box = new class_238(ph.c.field_1352 - ph.r, ph.floor - 1.5, ph.c.field_1350 - ph.r,
                ph.c.field_1352 + ph.r, ph.floor + 4.0, ph.c.field_1350 + ph.r);
        return rt.level().method_8390(class_1309.class, box,
                e -> Hitbox.valid(rt.p, e) && ph.inside(e.method_19538(), 0));
    }

    /** The photo as a white frame with a cream backing strip. */
    static void buildFrame(StandRuntime rt, Photo ph) {
        class_3218 level = rt.level();
        // SceneDressing.block may return null; add() keeps only non-null results, so frame holds
        // exactly what collapse() has to remove.
        class_2680 white = class_2246.field_10107.method_9564();
        // side is the full width (7 for r 3.5), x0 and z0 are the low corner, and y sits 0.01
        // above the floor.
        float side = (float) (ph.r * 2);
        double x0 = ph.c.field_1352 - ph.r, z0 = ph.c.field_1350 - ph.r, y = ph.floor + 0.01;
        // 4 edges at two heights
        for (double h : new double[]{0, 3.6}) {
            // Each rail is offset -0.1 across its width so the 0.2-thick bar is centred on the
            // edge line.
            add(ph, SceneDressing.block(level, white, new class_243(x0, y + h, z0 - 0.1), side, 0.08f, 0.2f, 0));
            add(ph, SceneDressing.block(level, white, new class_243(x0, y + h, z0 + side - 0.1), side, 0.08f, 0.2f, 0));
            add(ph, SceneDressing.block(level, white, new class_243(x0 - 0.1, y + h, z0), 0.2f, 0.08f, side, 0));
            add(ph, SceneDressing.block(level, white, new class_243(x0 + side - 0.1, y + h, z0), 0.2f, 0.08f, side, 0));
        }
        // corner posts
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the low or high x edge and bit 1 the z edge, so i = 0..3 covers all
            // four corners.
            double x = (i & 1) == 0 ? x0 - 0.1 : x0 + side - 0.1;
            double z = (i & 2) == 0 ? z0 - 0.1 : z0 + side - 0.1;
            add(ph, SceneDressing.block(level, white, new class_243(x, y, z), 0.2f, 3.68f, 0.2f, 0));
        }
        // the backing strip, on the snapper's side
        class_243 toMe = rt.p.method_19538().method_1020(ph.c);
        class_2680 cream = class_2246.field_10446.method_9564();
        if (Math.abs(toMe.field_1352) > Math.abs(toMe.field_1350)) {
            double x = toMe.field_1352 > 0 ? x0 + side + 0.1 : x0 - 0.9;
            add(ph, SceneDressing.block(level, cream, new class_243(x, y, z0), 0.8f, 0.06f, side, 0));
        } else {
            double z = toMe.field_1350 > 0 ? z0 + side + 0.1 : z0 - 0.9;
            add(ph, SceneDressing.block(level, cream, new class_243(x0, y, z), side, 0.06f, 0.8f, 0));
        }
    }

    static void add(Photo ph, class_8113 d) {
        // Null dressing is skipped.
        if (d != null) ph.frame.add(d);
    }

    /** Shutter: trap whoever stands in the frame, lay the photo. */
    static void snap(StandRuntime rt, Photo ph, int life) {
        // Marks the photo developed, then fills trapped from inFrame, skipping graced bodies.
        // Because until = now + life, photoTick collapses the photo exactly life ticks later.
        State st = (State) rt.st();
        int now = rt.now();
        ph.snapped = true;
        ph.snapAt = now;
        ph.until = now + life;
        for (class_1309 e : inFrame(rt, ph)) {
            if (!graced(st, e, now)) ph.trapped.add(e);   // fresh bursters can't be trapped straight away
        }
        buildFrame(rt, ph);
        class_3218 level = rt.level();
        // 30 flash particles at body height, spread over 60% of the half-side on each horizontal
        // axis.
        level.method_14199(class_2398.field_11207, ph.c.field_1352, ph.floor + 1.5, ph.c.field_1350, 30,
                ph.r * 0.6, 0.8, ph.r * 0.6, 0.02);
        rt.soundAt(ph.c, class_3417.field_17484, 1.6f, 1.2f);
        // The shutter plays at the photo and again at the user, so both ends hear it.
        rt.sound(class_3417.field_17484, 1.0f, 1.2f);
        for (class_1309 e : ph.trapped) {
            Tags.clear(e, K_CALL);                      // the countdown call is over
            // The countdown starts from the full life; photoTick redraws it every 10 ticks with
            // the time left.
            Tags.show(e, K_PHOTO, "TRAPPED IN THE PHOTO " + BatchEUtil.secs(life), 0xFFFFC94A, 15);
            BatchEUtil.tell(e, "You're in the photo: you can't walk out. Hit "
                    + rt.p.method_5477().getString() + " to turn the camera on them, or Resolve Burst out!");
        }
    }

    /** End the photo: release the trapped, clear the calls of whoever stood in it, remove the frame. */
    static void collapse(StandRuntime rt, String why) {
        // s.photo is nulled before the null check, so a second call, or a call with no photo, does
        // nothing further.
        State s = (State) rt.st();
        Photo ph = s.photo;
        s.photo = null;
        if (ph == null) return;
        // Removes the frame dressing, then strips each trapped body of its tag, hold and call. A
        // banner is shown only when why is non-null and the body is alive.
        SceneDressing.remove(ph.frame);
        for (class_1309 e : ph.trapped) {
            release(e);
            Tags.clear(e, K_CALL);
            if (why != null && e.method_5805()) Tags.show(e, K_RES, why, 0xFF7CFF7C, 25);
        }
        // Emptied so the discarded Photo keeps no references to bodies.
        ph.trapped.clear();
        // Bodies in the footprint that were never trapped, graced ones for example, may still
        // carry a countdown call; this sweep clears it.
        for (class_1309 e : inFrame(rt, ph)) Tags.clear(e, K_CALL);
    }

    /** Let go of one trapped body: its photo tag and the hold on it. */
    static void release(class_1309 e) {
        // Zeroing heldUntil ends the hold that photoTick keeps renewing. A body for which peek
        // returns null is left untouched.
        Tags.clear(e, K_PHOTO);
        Status st = Status.peek(e);
        if (st != null) st.heldUntil = 0;
    }

    /** A trapped man can't leave: push him back inside the frame. */
    static void holdIn(class_1309 e, Photo ph) {
        // Clamps the position to 0.35 inside each edge. For r 3.5 around x 10 the allowed range is
        // 6.85..13.15, so a body at 13.4 is put back at 13.15.
        class_243 p = e.method_19538();
        double m = 0.35;
        double x = Math.max(ph.c.field_1352 - ph.r + m, Math.min(ph.c.field_1352 + ph.r - m, p.field_1352));
        double z = Math.max(ph.c.field_1350 - ph.r + m, Math.min(ph.c.field_1350 + ph.r - m, p.field_1350));
        class_243 v = e.method_18798();
        // On each clamped axis the velocity is reversed and cut to 30%, sending the body back
        // inward; the unclamped axis and the vertical speed are kept.
        e.method_18800(x != p.field_1352 ? -v.field_1352 * 0.3 : v.field_1352, v.field_1351,
                z != p.field_1350 ? -v.field_1350 * 0.3 : v.field_1350);
        e.field_6037 = true;
        BatchEUtil.place(e, new class_243(x, p.field_1351, z));
    }

    /** Anyone who walks into the frame is put out the far side, or by the nearest edge
     *  if the way through is blocked. */
    static void passThrough(StandRuntime rt, class_1309 e, Photo ph) {
        // The direction points from the body toward the centre, flattened. If the body is within
        // 0.1 of the centre (squared length under 0.01), the user's flat look is used instead.
        class_3218 level = rt.level();
        class_243 p = e.method_19538();
        class_243 d = new class_243(ph.c.field_1352 - p.field_1352, 0, ph.c.field_1350 - p.field_1350);
        class_243 dir = d.method_1027() < 0.01 ? rt.flatLook() : d.method_1029();
        // the far edge along the way in
        double tx = dir.field_1352 == 0 ? Double.MAX_VALUE
                : ((dir.field_1352 > 0 ? ph.c.field_1352 + ph.r : ph.c.field_1352 - ph.r) - p.field_1352) / dir.field_1352;
        double tz = dir.field_1350 == 0 ? Double.MAX_VALUE
                : ((dir.field_1350 > 0 ? ph.c.field_1350 + ph.r : ph.c.field_1350 - ph.r) - p.field_1350) / dir.field_1350;
        // tx and tz are the distances along dir to the far edge on each axis. The smaller one is
        // where the ray leaves the square, and 0.8 is added to clear it. Example: body at offset
        // (-3.5, 0) with dir (1, 0) gives tx = 7, tz = MAX_VALUE, t = 7.8.
        double t = Math.min(tx, tz) + 0.8;
        class_243 dest = p.method_1019(dir.method_1021(t));
        // the exit must be clear: solid ground, room above, no wall on the path
        boolean ok = true;
        // The path is sampled about three times per block, ceil(t * 3) points, so t 7.8 gives 24.
        // At each point, the feet block and the block above must have empty collision or be
        // phasable.
        int steps = (int) Math.ceil(t * 3);
        for (int i = 1; i <= steps && ok; i++) {
            class_243 q = p.method_1019(dir.method_1021(t * i / steps));
            for (int h = 0; h <= 1; h++) {
                class_2338 bp = class_2338.method_49637(q.field_1352, q.field_1351 + 0.1 + h, q.field_1350);
                if (!level.method_8320(bp).method_26220(level, bp).method_1110()
                        && !Hitbox.canPhase(level, bp)) ok = false;
            }
        }
        // The far exit is used only if the body's box moved to dest is free of collisions, the
        // whole path passed, and the ground at dest is safe.
        class_238 box = e.method_5829().method_989(dest.field_1352 - p.field_1352, dest.field_1351 - p.field_1351,
                dest.field_1350 - p.field_1350);
        if (ok && level.method_8587(e, box) && BatchEUtil.safeGround(level, dest)) {
            BatchEUtil.place(e, dest);
            level.method_14199(FRAME, dest.field_1352, dest.field_1351 + 1, dest.field_1350, 10, 0.2, 0.4, 0.2, 0.01);
            Tags.show(e, K_RES, "OUTSIDE THE PICTURE", 0xFFF0F0F0, 20);
        } else {
            // far side blocked: out by the nearest edge
            double x = p.field_1352, z = p.field_1350;
            // ox and oz are how far past the edge the body is on each axis (negative while
            // inside). The larger one picks the axis, and the body is placed 0.5 beyond that edge
            // on its own side, at the same height.
            double ox = Math.abs(p.field_1352 - ph.c.field_1352) - ph.r, oz = Math.abs(p.field_1350 - ph.c.field_1350) - ph.r;
            if (ox > oz) x = ph.c.field_1352 + Math.signum(p.field_1352 - ph.c.field_1352) * (ph.r + 0.5);
            else z = ph.c.field_1350 + Math.signum(p.field_1350 - ph.c.field_1350) * (ph.r + 0.5);
            BatchEUtil.place(e, new class_243(x, p.field_1351, z));
        }
    }

    // =============================================================
    //   Per-tick world simulation
    // =============================================================

    void photoTick(StandRuntime rt, State s) {
        // Runs only when s.photo is non-null; an unsnapped photo is skipped.
        Photo ph = s.photo;
        int now = rt.now();
        if (!ph.snapped) return;
        // At until the photo ends without a banner.
        if (now >= ph.until) {
            collapse(rt, null);                      // quiet fade at end of life
            return;
        }
        // drop the dead and anyone over 14 blocks away; hold the rest in the frame
        for (Iterator<class_1309> it = ph.trapped.iterator(); it.hasNext(); ) {
            class_1309 e = it.next();
            // Dead bodies, and bodies more than 14 blocks from the centre, are let go without
            // grace.
            if (!BatchEUtil.alive(e, rt) || e.method_19538().method_1022(ph.c) > 14) {
                release(e);
                it.remove();
                continue;
            }
            Status st = Status.of(e);
            if (st.lastBurstAt >= ph.snapAt) {       // a burst out (even ON the snap tick) escapes
                release(e);
                it.remove();
                s.grace.put(e, now + 30);            // no re-trap while they run
                s.guardDropped.remove(e);
                Tags.show(e, K_RES, "BURST OUT OF THE PHOTO", 0xFF7CFF7C, 25);
                rt.level().method_14199(FRAME, e.method_23317(), e.method_23318() + 1, e.method_23321(), 15,
                        0.3, 0.5, 0.3, 0.05);
                continue;
            }
            // The hold is renewed to now + 2 each tick, so it lapses two ticks after the body
            // stops being processed. Math.max keeps any longer hold already set.
            st.heldUntil = Math.max(st.heldUntil, now + 2);
            // Only the horizontal square is enforced; height is left free.
            if (!ph.insideXZ(e.method_19538(), 0)) holdIn(e, ph);
            // 0.1 Film per trapped body per tick, which is the info text's +2/s each at 20 ticks a
            // second.
            rt.addResource(0.1f);
            // Every 10 ticks the countdown is redrawn with until - now.
            if (now % 10 == 0) {
                Tags.show(e, K_PHOTO, "TRAPPED IN THE PHOTO "
                        + BatchEUtil.secs(ph.until - now), 0xFFFFC94A, 15);
            }
        }
        // outsiders who walk into a developed photo are pushed through; trapped and graced bodies aren't
        if (now % 2 == 0) for (class_1309 e : inFrame(rt, ph)) {
            if (!ph.trapped.contains(e) && !graced(s, e, now)) passThrough(rt, e, ph);
        }
        if (now % 10 == 0) {
            // Every 10 ticks a 6-step outline and a sepia puff mark the photo.
            outline(rt, ph.c, ph.r, ph.floor, FRAME, 6);
            rt.level().method_14199(SEPIA, ph.c.field_1352, ph.floor + 1.2, ph.c.field_1350, 6,
                    ph.r * 0.5, 0.6, ph.r * 0.5, 0);
        }
    }

    /**
     * Iterates a copy so knives can be removed during the loop; the contains check skips a knife
     * already gone from the live list.
     */
    void knifeTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        for (Knife k : new ArrayList<>(s.knives)) {
            if (!s.knives.contains(k)) continue;
            // Expired knives vanish without effect. A foe-aimed knife gets until = springAt + 20,
            // so its burst comes first.
            if (now >= k.until) {
                s.knives.remove(k);
                continue;
            }
            // Before arming, sepia rises 0.03 higher per remaining tick. A foe-aimed knife has
            // armedAt equal to its placing tick, so it never takes this branch.
            if (now < k.armedAt) {
                if (now % 2 == 0) level.method_14199(SEPIA, k.pos.field_1352,
                        k.pos.field_1351 + 0.1 + (k.armedAt - now) * 0.03, k.pos.field_1350, 2, 0.2, 0.02, 0.2, 0);
                continue;
            }
            // springAt > 0 means the knife was triggered, either by a body standing on a hidden
            // knife or directly by Drawer Knife at a foe.
            if (k.springAt > 0) {
                // sprung: the drawer rattles until the knife bursts out
                if (now % 2 == 0) {
                    level.method_14199(STEEL, k.pos.field_1352, k.pos.field_1351 + 0.5, k.pos.field_1350, 4,
                            0.2, 0.3, 0.2, 0.02);
                    for (int i = 0; i < 10; i++) {
                        // Ten points 36 degrees apart on a ring of radius 1.6, turning 0.2 rad per
                        // tick, just inside the 1.7 blast.
                        double a = i * Math.PI / 5 + now * 0.2;
                        level.method_14199(SEPIA, k.pos.field_1352 + Math.cos(a) * 1.6, k.pos.field_1351 + 0.1,
                                k.pos.field_1350 + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
                    }
                    rt.soundAt(k.pos, class_3417.field_40973, 1.0f, 1.6f);
                }
                // The burst hits every body in a 1.7 sphere centred 0.8 above the knife. Bodies
                // trapped in a developed photo that contains the knife take 3.5; everyone else
                // takes 2.5.
                if (now >= k.springAt) {
                    boolean inPic = photoUp(s) && s.photo.inside(k.pos, 0);
                    for (class_1309 e : Hitbox.sphere(level, rt.p, k.pos.method_1031(0, 0.8, 0), 1.7)) {
                        boolean pictured = inPic && s.photo.trapped.contains(e);
                        Hit h = Hit.of(rt.p, e, pictured ? 3.5f : 2.5f).stun(12).push(0.4, 0.2).flags(2)
                                .slot(Slot.SPECIAL_1);
                        h.origin = k.pos;
                        // +15 Film for each body actually hit, so one burst landing on two bodies
                        // earns 30.
                        if (Combat.hit(h)) {
                            rt.addResource(15f);
                            Tags.show(e, K_RES, pictured ? "KNIFE IN THE PICTURE" : "DRAWER KNIFE",
                                    0xFFFF5A5A, 20);
                        }
                    }
                    level.method_14199(class_2398.field_11205, k.pos.field_1352, k.pos.field_1351 + 0.8,
                            k.pos.field_1350, 20, 0.4, 0.5, 0.4, 0.2);
                    rt.soundAt(k.pos, class_3417.field_15001.comp_349(), 1.2f, 1.5f);
                    // A knife bursts once and is then removed.
                    s.knives.remove(k);
                }
                continue;
            }
            // An armed, unsprung knife glints every 15 ticks.
            if (now % 15 == 0) level.method_14199(STEEL, k.pos.field_1352, k.pos.field_1351 + 0.15, k.pos.field_1350,
                    1, 0.1, 0, 0.1, 0);
            // Trigger box: widened 1.3 each way horizontally and extended 1.8 up from the knife's
            // height. Any valid body inside springs it.
            class_238 box = new class_238(k.pos, k.pos).method_1009(1.3, 0, 1.3).method_1012(0, 1.8, 0);
            if (!level.method_8390(class_1309.class, box, e -> Hitbox.valid(rt.p, e)).isEmpty()) {
                // Once springAt is set this branch is no longer reached, so later walkers do not
                // reset the fuse.
                k.springAt = now + 6;                        // short fuse — step off in time
                rt.soundAt(k.pos, class_3417.field_17604, 1.2f, 1.3f);
            }
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        // The photo is ticked before the knives, so a knife bursting this tick sees the trapped
        // set after this tick's releases.
        State s = (State) rt.st();
        if (s.photo != null) photoTick(rt, s);
        if (!s.knives.isEmpty()) knifeTick(rt, s);
        // Runs every 200 ticks.
        if (rt.now() % 200 == 0) {                           // prune dead marks/graces — bounded sets
            s.marked.removeIf(e -> e == null || !e.method_5805() || e.method_31481());
            int now = rt.now();
            // Uses the same comparison as graced(), so no entry still in grace is dropped.
            s.grace.entrySet().removeIf(x -> now >= x.getValue());
        }
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Desummoning ends the photo with a banner for the trapped. Knives, marks and graces are
        // left as they are.
        collapse(rt, "THE PHOTO FADED");
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Full teardown: the photo, knives, the glow on marked bodies that are still alive, every
        // set, and the user's own tags.
        State s = (State) rt.st();
        collapse(rt, null);
        s.knives.clear();
        for (class_1309 e : s.marked) {
            // Removes the effect Flash applied; only bodies in marked are touched.
            if (e != null && e.method_5805()) e.method_6016(class_1294.field_5912);
        }
        s.marked.clear();
        s.grace.clear();
        s.guardDropped.clear();
        Tags.clear(rt.p, K_OWN);
        Tags.clear(rt.p, K_RES);
    }

    // =============================================================
    //   Ghost Slip + the camera turning
    // =============================================================

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Ghost Slip catches a hit only while its action is running and the window is open, and
        // never a hit with flag bit 32 or 64.
        State s = (State) rt.st();
        int now = rt.now();
        if (rt.action instanceof GhostSlip && now < s.slipUntil
                && !hit.has(32) && !hit.has(64)) {
            // Closing the window at once means only the first qualifying hit is caught. The flag
            // tells GhostSlip.tick to end without recovery.
            s.slipUntil = 0;
            ActionData.of(rt).flag = true;
            // Example: a 7-damage, 20-stun hit becomes 3.5 damage with 4 stun and no push.
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            hit.push = 0;
            class_243 from = hit.origin;
            // The slip runs one tick later, using the origin captured here, and is skipped if the
            // user has died.
            rt.schedule(1, () -> {
                if (rt.p.method_5805()) slip(rt, from);
            });
        }
        // Every incoming hit is stored for onDamaged, whether slipped or not; the method always
        // returns false.
        s.incoming = hit;
        return false;
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // The stored hit is used once. Without a preceding onIncoming, h is null and nothing
        // happens.
        Hit h = s.incoming;
        s.incoming = null;
        // The camera can turn only with a developed photo, a known attacker who is not the user,
        // and positive damage.
        if (!photoUp(s) || h == null || h.attacker == null || h.attacker == rt.p) return;
        if (amount <= 0) return;

        // a melee blow, or any hit from someone trapped, turns the camera: photo gone, he's rooted
        if (!h.has(1) && !s.photo.trapped.contains(h.attacker)) return;

        // Turning collapses the photo with a banner, roots the user for 20 ticks, and draws a
        // small 0.9 frame at his feet. A hit from a trapped body always counts; an outsider's hit
        // counts only with flag bit 1, the bit Flash's hit carries.
        collapse(rt, "CAMERA TURNED");
        Status.of(rt.p).root(rt.now(), 20);
        Tags.show(rt.p, K_OWN, "TRAPPED IN HIS OWN PHOTO",
                0xFFFF5A5A, 20);
        rt.soundAt(rt.p.method_19538(), class_3417.field_17484, 1.4f, 0.7f);
        outline(rt, rt.p.method_19538(), 0.9, rt.p.method_23318(), FRAME, 3);
        // a turned camera interrupts a cut or scratch in progress
        if (rt.action instanceof KnifeInThePicture || rt.action instanceof Scratch) {
            // A Scratch or cut in progress is stopped, since the print it aimed at is gone.
            StandManager.endAction(rt, true);
        }
    }

    /** Into the photo if it's close, in sight and clear; else up to 3 blocks away from the blow. */
    static void slip(StandRuntime rt, class_243 from) {
        // Tries the photo centre first. That needs a developed photo within 12, a clear line from
        // the eye to 1.2 above the floor centre, and room for the user's box there.
        State s = (State) rt.st();
        class_3218 level = rt.level();
        class_243 old = rt.p.method_19538();
        level.method_14199(SEPIA, old.field_1352, old.field_1351 + 1, old.field_1350, 15, 0.3, 0.5, 0.3, 0.02);
        if (photoUp(s) && s.photo.c.method_1022(old) <= 12) {
            class_243 dest = new class_243(s.photo.c.field_1352, s.photo.floor, s.photo.c.field_1350);
            if (Hitbox.los(level, rt.p.method_33571(), dest.method_1031(0, 1.2, 0), rt.p)
                    && level.method_8587(rt.p, rt.p.method_5829()
                    .method_989(dest.field_1352 - old.field_1352, dest.field_1351 - old.field_1351,
                            dest.field_1350 - old.field_1350))) {
                BatchEUtil.place(rt.p, dest);
                Tags.show(rt.p, K_RES, "INTO THE PICTURE", 0xFFF0F0F0, 15);
                return;
            }
        }
        // shed it: 3 blocks out along the attacker-away vector
        class_243 away = old.method_1020(from);
        // The escape direction is the flattened vector from the blow's origin to the user. If the
        // origin is directly above or on him, the reverse of his look is used instead.
        away = new class_243(away.field_1352, 0, away.field_1350);
        away = away.method_1027() < 0.01 ? rt.flatLook().method_1021(-1) : away.method_1029();
        // Tries 3, 2.5, 2, 1.5 and 1 blocks in turn; the first spot with free space and a line of
        // sight wins. If none passes, the user stays where he is.
        for (double d = 3; d >= 1; d -= 0.5) {
            class_243 dest = old.method_1019(away.method_1021(d));
            if (level.method_8587(rt.p, rt.p.method_5829().method_989(dest.field_1352 - old.field_1352, 0,
                    dest.field_1350 - old.field_1350))
                    && Hitbox.los(level, old.method_1031(0, 1, 0), dest.method_1031(0, 1, 0), rt.p)) {
                BatchEUtil.place(rt.p, dest);
                return;
            }
        }
    }

    // =============================================================
    //   Moves
    // =============================================================

    /** A short flash ahead that stuns and makes the subject glow. */
    static final class Flash extends Move {
        Flash() {
            super("Flash", 90);
            stamina = 8;
            info = "6-tick windup: a flash 4.5 blocks ahead: 3.5 dmg + 14 stun, and the subject glows 3 s (+10 Film). Whiff = 12 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Windup 6, so the flash lands on t == 6; the move runs through t 11.
            rt.anim(3);
            rt.windup(6);
            rt.sound(class_3417.field_14920, 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(7);
                // Particles appear 2.5 ahead of the eye, while the hit capsule reaches 4.5 with
                // radius 0.9.
                class_243 ahead = rt.p.method_33571().method_1019(rt.look().method_1021(2.5));
                rt.level().method_14199(class_2398.field_11207, ahead.field_1352, ahead.field_1351, ahead.field_1350,
                        25, 0.5, 0.4, 0.5, 0.15);
                rt.sound(class_3417.field_17484, 1.2f, 1.6f);
                boolean landed = false;
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.p.method_33571(),
                        rt.look(), 4.5, 0.9)) {
                    // Each body in the capsule is hit separately. Only a landed hit applies the
                    // 60-tick glow, adds the body to marked for onRemove to clean up, and pays 10
                    // Film.
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(14).push(0.9).flags(1);
                    if (Combat.hit(h)) {
                        landed = true;
                        e.method_6092(new class_1293(class_1294.field_5912, 60, 0, false, false));
                        ((State) rt.st()).marked.add(e);
                        rt.addResource(10f);
                    }
                }
                // Recovery applies only if no body was hit.
                if (!landed) rt.recover(12);
            }
            return t < 12;
        }
    }

    /** Photograph the ground you're looking at — a flat trap that ends in a snap. */
    static final class Snapshot extends Move {
        Snapshot() {
            super("Snapshot", 160);
            resourceCost = 30f;
            stamina = 8;
            info = "30 Film: aim at the ground within 12; a 7x7 frame shows for 10 ticks, then SNAP: everyone inside is trapped in the photo for 4 s (can't walk out; outsiders who walk in come out the far side). You are Exposed while it is over 6 blocks away. A melee blow on you, or any hit from someone trapped, turns the camera on you: photo gone, you're rooted 1 s";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks Film; the cost is spent at the shutter, so if Film drops below 30 during
            // the aim, the snap fails.
            if (rt.resource < 30f) {
                rt.deny("Needs 30 Film");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The aim point is fixed at start, so turning later does not move the frame.
            ActionData d = ActionData.reset(rt);
            d.point = aimPoint(rt, 12.0);
            collapse(rt, null);                          // one print at a time — quietly
            rt.anim(7);
            rt.windup(SNAP);
            rt.soundAt(d.point, class_3417.field_14920, 1.2f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 c = d.point;
            // A reset ActionData with no point ends the move.
            if (c == null) return false;
            if (t < SNAP) {
                // The outline uses the point's own height, because aimPoint has already dropped it
                // onto the floor.
                if (t % 2 == 0) outline(rt, c, R, c.field_1351, FRAME, 8);
                if (t % 4 == 0) {
                    // call out whoever stands in the frame before the shutter
                    Photo probe = new Photo(c, R, c.field_1351);
                    for (class_1309 e : inFrame(rt, probe)) {
                        Tags.show(e, K_CALL, "IN THE FRAME: SNAP " + BatchEUtil.secs(SNAP - t),
                                0xFFF0F0F0, 6);
                    }
                }
                return true;
            }
            if (t == SNAP) {
                // If Film has fallen below 30, the move ends with no photo; the point's height
                // becomes the floor.
                if (!rt.spendResource(30f)) return false;
                State s = (State) rt.st();
                Photo ph = new Photo(c, R, c.field_1351);
                s.photo = ph;
                snap(rt, ph, LIFE);
            }
            // Keeps running until t 13, four ticks after the snap.
            return t < SNAP + 4;
        }

        @Override
        public String label(int hudFlags) {
            // Shows Retake while a photo is developed; starting Snapshot again collapses that
            // photo quietly.
            return (hudFlags & 1) != 0 ? "Retake" : name;
        }
    }

    /** Knife ambush from a drawer at a foe's feet — or, aimed at nobody, one you hide. */
    static final class DrawerKnife extends Move {
        /**
         * Ticks between marking a foe and the burst; AIM is the target search range in blocks.
         */
        static final int RATTLE = 10;
        static final double AIM = 10;

        DrawerKnife() {
            super("Drawer Knife", 80);
            resourceCost = 15f;
            stamina = 6;
            info = "15 Film. At a foe you aim at (10 blocks, in sight): a drawer rattles at their feet for 10 ticks (DRAWER! over them), then the knife bursts out - 2.5 dmg + 12 stun to anyone still within 1.7 (3.5 to someone trapped in your photo). Step off to dodge. Aimed at nobody: hide it where you look (8 blocks; 2 max, 20 s; not within 2 of a foe; arms in 0.6 s) and a foe within 1.3 rattles it open (6 ticks). +15 Film when it cuts";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15f) {
                rt.deny("Needs 15 Film");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // If a foe is found, the ambush branch runs; otherwise the knife is hidden where the
            // user looks.
            class_1309 foe = BatchEUtil.findTarget(rt, AIM, 25.0);
            if (foe != null) {
                // aimed at a foe: the drawer rattles open at their feet
                rt.spendResource(15f);
                rt.anim(11);
                while (s.knives.size() >= 2) s.knives.remove(0);
                // The knife stays where the foe stood when it was placed and does not follow them,
                // so moving 1.7 away dodges it.
                class_243 at = foe.method_19538();
                // armedAt is now, so the knife is live at once. springAt is now + 10 and until is
                // now + 30, so the burst comes 20 ticks before expiry.
                Knife k = new Knife(at, rt.now(), rt.now() + RATTLE + 20);
                k.springAt = rt.now() + RATTLE;
                s.knives.add(k);
                Tags.show(foe, K_CALL, "DRAWER! STEP OFF", 0xFFFF5A5A, 12);
                rt.soundAt(at, class_3417.field_17604, 1.2f, 1.3f);
                rt.level().method_14199(SEPIA, at.field_1352, at.field_1351 + 0.1, at.field_1350, 12,
                        0.5, 0.05, 0.5, 0);
                return false;
            }
            // nobody aimed at: hide the knife where he looks, but not within 2 of a foe
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 8.0, rt.p);
            // A miss falls back to 2.5 ahead at foot height; unlike aimPoint, there is no drop to
            // the floor.
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.5)) : r.method_17784();
            rt.anim(8);
            // Any valid body within 2 of the spot blocks the hide: no Film is spent and a 10-tick
            // cooldown is set.
            if (!rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(2.0),
                    e -> Hitbox.valid(rt.p, e)).isEmpty()) {
                rt.deny("Too close to them - hide it ahead");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                return false;
            }
            rt.spendResource(15f);
            while (s.knives.size() >= 2) s.knives.remove(0);       // a third closes the oldest
            s.knives.add(new Knife(at, rt.now() + 12, rt.now() + 400));   // arms in 12 ticks, lasts 20 s
            rt.soundAt(at, class_3417.field_17603, 0.8f, 1.2f);
            rt.level().method_14199(SEPIA, at.field_1352, at.field_1351 + 0.1, at.field_1350, 8,
                    0.25, 0.05, 0.25, 0);
            return false;
        }
    }

    /** Scratch the print: everyone trapped in it gets cut. */
    static final class Scratch extends Move {
        Scratch() {
            super("Scratch the Photo", 100);
            resourceCost = 20f;
            stamina = 6;
            info = "20 Film, needs someone trapped in your photo: 8-tick scratch, then everyone trapped takes 2.5 unblockable + 8 stun. Hitting you during the scratch turns the camera on you";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) {
                rt.deny("Needs 20 Film");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(7);
            // With no developed photo, or nobody trapped, the move is denied with a 20-tick
            // cooldown and 10 recovery, and spends nothing.
            if (!photoUp(s) || s.photo.trapped.isEmpty()) {
                rt.deny("No one in the picture to scratch");
                rt.setCooldown(Slot.SPECIAL_2, 20);
                rt.recover(10);
                return false;
            }
            // 8-tick windup; the cost is spent on t 8.
            rt.windup(8);
            rt.sound(class_3417.field_17481, 1.5f, 0.5f);
            for (class_1309 e : s.photo.trapped) {
                Tags.show(e, K_CALL, "THE PRINT IS SCRATCHED 0.4s", 0xFFFF5A5A, 10);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            if (!photoUp(s)) return false;               // the photo is gone — nothing to scratch
            if (t < 8) {
                if (t % 2 == 0) {
                    for (class_1309 e : s.photo.trapped) {
                        rt.level().method_14199(SEPIA, e.method_23317(), e.method_23318() + 1.2, e.method_23321(), 3,
                                0.3, 0.4, 0.3, 0);
                    }
                }
                return true;
            }
            if (t == 8) {
                // If Film is short at the cut, nobody is hit and the move ends.
                if (!rt.spendResource(20f)) return false;
                rt.sound(class_3417.field_14975, 1.5f, 0.7f);
                for (class_1309 e : new ArrayList<>(s.photo.trapped)) {
                    Tags.clear(e, K_CALL);
                    // Flags 144 include bit 128, so onDealtHit pays no +4 for these hits; the
                    // origin is the body's own position.
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(8).flags(144);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) {
                        rt.level().method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1.2,
                                e.method_23321(), 10, 0.2, 0.5, 0.2, 0.1);
                        Tags.show(e, K_RES, "SCRATCHED IN THE PHOTO", 0xFFFF5A5A, 20);
                    }
                }
            }
            // Runs through t 11.
            return t < 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Clears leftover warnings on the trapped, whether the scratch finished or was
            // interrupted.
            if (s.photo != null) for (class_1309 e : s.photo.trapped) Tags.clear(e, K_CALL);
        }
    }

    /** Halve the next hit and slip away from it, into the photo if possible. */
    static final class GhostSlip extends Move {
        GhostSlip() {
            super("Ghost Slip", 120);
            info = "10-tick window: the next hit (not binds/ultimates) deals half with no knockback, and you slip into your photo (if one is within 12 and in sight) or 3 blocks away from the blow. Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // A fresh ActionData gives a clear flag, which onIncoming sets when it catches a hit.
            ActionData.reset(rt);
            ((State) rt.st()).slipUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_17481, 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // If nothing was caught, 14 ticks of recovery start on t 11. A catch sets flag, and
            // the move ends on its next tick without penalty.
            if (t == 11 && !d.flag) rt.recover(14);
            // The window covers t 0..10, matching slipUntil = start + 10.
            return t <= 10 && !d.flag;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).slipUntil = 0;
        }
    }

    /** Step into the photo, or drift forward without one. */
    static final class IntoThePicture extends Move {
        IntoThePicture() {
            super("Into the Picture", 80);
            stamina = 10;
            info = "With a photo out, in sight within 16: step into it (4 ticks). Otherwise drift 5 blocks forward";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // Stepping in needs a developed photo within 16, the user outside it, a clear line to
            // 1.2 above the centre, and room for his box there. Otherwise the move drifts forward.
            if (photoUp(s) && s.photo.c.method_1022(rt.p.method_19538()) <= 16
                    && !s.photo.inside(rt.p.method_19538(), 0)) {
                class_243 dest = new class_243(s.photo.c.field_1352, s.photo.floor, s.photo.c.field_1350);
                class_243 old = rt.p.method_19538();
                if (Hitbox.los(rt.level(), rt.p.method_33571(), dest.method_1031(0, 1.2, 0), rt.p)
                        && rt.level().method_8587(rt.p, rt.p.method_5829()
                        .method_989(dest.field_1352 - old.field_1352, dest.field_1351 - old.field_1351,
                                dest.field_1350 - old.field_1350))) {
                    d.point = dest;
                    d.flag = true;
                    // The user is rooted during the 4-tick step; end() clears kitRoot however the
                    // move ends.
                    rt.status().kitRoot = true;
                    rt.level().method_14199(SEPIA, old.field_1352, old.field_1351 + 1, old.field_1350, 12,
                            0.3, 0.5, 0.3, 0.01);
                    rt.sound(class_3417.field_17481, 1.2f, 0.6f);
                    return true;
                }
            }
            // Drift branch, taken with no photo or no way in.
            rt.motion(1, class_243.field_1353, 0.8, 6);
            rt.anim(20);
            rt.sound(class_3417.field_17481, 0.8f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag) {
                if (t == 4) {
                    // At t 4 the user is placed at the point checked in start.
                    BatchEUtil.place(rt.p, d.point);
                    rt.level().method_14199(FRAME, d.point.field_1352, d.point.field_1351 + 1, d.point.field_1350, 15,
                            0.3, 0.5, 0.3, 0.02);
                    return false;
                }
                return true;
            }
            if (t % 2 == 0) rt.particles(SEPIA, rt.p.method_19538().method_1031(0, 0.1, 0), 2, 0.2, 0);
            // The drift runs through t 5, leaving a sepia trail every other tick.
            return t < 6;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
        }
    }

    /** 50 Film finish: cut the print with everyone pinned to it, or snap a frame where you aim. */
    static final class KnifeInThePicture extends Move {
        KnifeInThePicture() {
            super("Knife in the Picture", 750);
            resourceCost = 50f;
            info = "50 Film. Photo with people in it: 16-tick cut (you stand still) - everyone still trapped takes 7 unblockable + 20 stun, then the photo ends. No photo: a 20-tick frame where you aim (leave it to dodge), then 6 dmg to all inside and they're trapped 3 s. Guard held through the last 8 ticks halves it (and its stun); Resolve Burst or hitting you during the cut escapes it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50f) {
                rt.deny("Needs 50 Film");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // All 50 Film are paid at start, whichever mode follows.
            rt.spendResource(50f);
            rt.anim(7);
            // flag picks the mode. With someone trapped, the existing print is cut; otherwise any
            // print is collapsed quietly and a new 3.0 frame is aimed up to 14 blocks away.
            d.flag = photoUp(s) && !s.photo.trapped.isEmpty();
            if (!d.flag) {
                collapse(rt, null);
                d.point = aimPoint(rt, 14.0);
            }
            rt.windup(d.flag ? 16 : 20);
            s.guardDropped.clear();          // guard reads start clean
            rt.sound(class_3417.field_14908, 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            // The root is reasserted every tick and cleared by end().
            rt.status().kitRoot = true;
            int fire = d.flag ? 16 : 20;
            if (d.flag && !photoUp(s)) return false;     // the photo died before the cut landed
            if (t < fire) {
                // over the last 8 ticks, note everyone who lets their guard drop
                if (t >= fire - 8) {
                    // The watch covers the last 8 ticks before fire, t 8..15 for a 16-tick cut. A
                    // body seen unguarded on any of those ticks loses the halving.
                    List<class_1309> watch = d.flag ? new ArrayList<>(s.photo.trapped)
                            : d.point == null ? List.of()
                            : inFrame(rt, new Photo(d.point, 3.0, d.point.field_1351));
                    for (class_1309 e : watch) {
                        if (!guarding(e)) s.guardDropped.add(e);
                    }
                }
                if (d.flag) {
                    // the trapped hear the cut coming, higher as it closes
                    if (t % 4 == 0) {
                        for (class_1309 e : s.photo.trapped) {
                            Tags.show(e, K_CALL, "KNIFE IN THE PICTURE "
                                    + BatchEUtil.secs(fire - t) + ": HIT HIM / GUARD = HALF", 0xFFFF5A5A, 6);
                            // Pitch rises 0.04 per tick: 0.6, 0.76, 0.92 and 1.08 at t 0, 4, 8 and
                            // 12.
                            rt.soundAt(e.method_19538(), class_3417.field_40973, 1.0f, 0.6f + t * 0.04f);
                        }
                    }
                    if (t % 2 == 0) for (class_1309 e : s.photo.trapped) {
                        class_243 n = e.method_19538().method_1031(0, e.method_17682() * 0.8, 0);
                        rt.level().method_14199(STEEL, n.field_1352, n.field_1351, n.field_1350, 3, 0.35, 0.05, 0.35, 0);
                    }
                } else if (d.point != null) {
                    // Frameless mode draws a 3.0 outline every other tick and calls out anyone
                    // inside every 4 ticks.
                    if (t % 2 == 0) outline(rt, d.point, 3.0, d.point.field_1351, SEPIA, 8);
                    if (t % 4 == 0) {
                        Photo probe = new Photo(d.point, 3.0, d.point.field_1351);
                        for (class_1309 e : inFrame(rt, probe)) {
                            Tags.show(e, K_CALL, "DEATH PHOTO " + BatchEUtil.secs(fire - t) + ": GET OUT / GUARD = HALF",
                                    0xFFFF5A5A, 6);
                        }
                    }
                }
                return true;
            }
            if (t == fire) {
                List<class_1309> cut;
                if (d.flag) {
                    // Cut mode hits the trapped set as it stands at fire; bodies released or burst
                    // out earlier are already gone from it.
                    cut = new ArrayList<>(s.photo.trapped);
                } else {
                    if (d.point == null) return false;
                    Photo ph = new Photo(d.point, 3.0, d.point.field_1351);
                    s.photo = ph;
                    // Frameless mode lays a real photo with life 60, then cuts whoever it trapped;
                    // graced bodies are left out.
                    snap(rt, ph, 60);
                    cut = new ArrayList<>(ph.trapped);
                }
                for (class_1309 e : cut) {
                    // a guard held through the whole read halves damage and stun
                    Tags.clear(e, K_CALL);
                    // braced needs a guard at fire and no drop seen in the window. Example: a
                    // 7-damage cut becomes 3.5 damage with 10 stun instead of 20.
                    boolean braced = guarding(e) && !s.guardDropped.contains(e);
                    float dmg = d.flag ? 7f : 6f;
                    Hit h = Hit.of(rt.p, e, braced ? dmg * 0.5f : dmg).stun(braced ? 10 : 20)
                            .push(0.2, 0.3).flags(80);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) {
                        class_243 n = e.method_19538().method_1031(0, e.method_17682() * 0.8, 0);
                        rt.level().method_14199(class_2398.field_11227, n.field_1352, n.field_1351, n.field_1350, 3,
                                0.3, 0.1, 0.3, 0);
                        rt.level().method_14199(class_2398.field_11205, n.field_1352, n.field_1351, n.field_1350, 20,
                                0.3, 0.3, 0.3, 0.2);
                        Tags.show(e, K_RES, braced ? "CUT IN THE PICTURE: GUARDED, HALF" : "CUT IN THE PICTURE",
                                braced ? 0xFFFFC94A : 0xFFFF5A5A, 25);
                    }
                }
                rt.sound(class_3417.field_14975, 2.0f, 0.5f);
                rt.sound(class_3417.field_15213, 1.5f, 0.7f);
                // Only cut mode ends the print; a frameless photo stays up for its 60 ticks.
                if (d.flag) collapse(rt, null);          // the cut destroys the print
            }
            // Runs until fire + 5.
            return t < fire + 6;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Runs however the move ends: clears the root, the guard read and any pending calls.
            rt.status().kitRoot = false;
            State s = (State) rt.st();
            s.guardDropped.clear();
            if (s.photo != null) for (class_1309 e : s.photo.trapped) Tags.clear(e, K_CALL);
        }
    }

    // =============================================================
    //   AI playbook — the photo-trap setplay
    // =============================================================

    static boolean trapped(Ctx c) {
        // True when the AI's current target is sealed in a developed photo.
        State s = (State) c.st();
        return photoUp(s) && c.target != null && s.photo.trapped.contains(c.target);
    }

    static boolean photoOut(Ctx c) {
        return photoUp((State) c.st());
    }

    @Override
    public Playbook playbook() {
        // Options are gated on photoOut and trapped. With no photo up, the AI jabs, Flashes and
        // Snaps; once the target is sealed, it switches to Scratch, the cut and knives while
        // keeping its distance.
        return new Playbook("Flash them up close then Snapshot the stunned body "
                + "(or snap a frame where they're headed); once they're sealed, "
                + "back off out of their reach so the camera can't be turned, Scratch the print and cut "
                + "it with Knife in the Picture before it fades; spring drawer knives at the feet of "
                + "the trapped or a held body, Ghost Slip real hits")
                .range(4.0).keepAway(2.5).mobility(0.65f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2).when(c -> !photoOut(c)))
                .opt(Opt.tap(Slot.HEAVY).range(0, 4.4).weight(5).when(c -> !photoOut(c)))
                // snap right after a Heavy on a stunned or locked target
                .opt(Opt.tap(Slot.SIGNATURE).range(1.5, 11.5).feet().weight(9)
                        .after(Slot.HEAVY, 16).when(c -> !photoOut(c)
                                && (c.targetStunned() || c.targetLockedFor(10))))
                .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 11.5).feet().lead(1.2)
                        .weight(3).when(c -> !photoOut(c) && c.meter() >= 50
                                && (c.targetBusy() || c.targetGuarding())))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 20).noLos().weight(6)
                        .when(c -> trapped(c) && (!c.ready(Slot.ULTIMATE) || !(c.meter() >= 50))
                                && c.dist > 3.5))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> c.incomingMelee() || trapped(c) && c.incomingProjectile()))
                .opt(Opt.tap(Slot.MOBILITY).escape().away().when(c -> !photoOut(c)))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 20).noLos().weight(12)
                        .when(c -> { State s = (State) c.st(); return trapped(c)
                                && s.photo.until - c.now > 20
                                && c.dist > 3.5; }))
                .opt(Opt.tap(Slot.ULTIMATE).range(3.0, 13.0).feet().weight(6)
                        .when(c -> !photoOut(c) && c.targetLockedFor(20)))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2.0, 9.5).weight(6)
                        .when(c -> trapped(c) && !c.targetFleeing()))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 9.5).weight(4)
                        .when(c -> !trapped(c)
                                && (c.targetLockedFor(10) || c.targetGuarding()
                                || c.targetBusy() && c.dist > 4.5)))
                .custom(c -> {
                    if (trapped(c)) c.wantRange(6.5, 10.0, 10);    // stay out of the trapped man's reach
                    return false;
                });
    }
}
