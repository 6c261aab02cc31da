/*
 * Implements a fighting kit built around stickers: a sticker splits a target into itself and a
 * copy body, and peeling the sticker drags the copy back into the target for damage that grows
 * with the gap between them. Each runtime keeps its own State, created by newState and read
 * through rt.st(). The kit's tick runs stickTick, objTick and the Double Fist timer once per tick.
 * Moves create stickers, and their second presses (followUp) call peel or startObjPeel. The hit
 * hooks relabel hits, pay the Stickers resource and run the Peel Off guard, and the NPC playbook
 * reads the same State to time its peels and drops.
 */
package com.beltania.kits.part6;

import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

/** Kiss (part 6): stickers split a target into a body and a copy; peeling the sticker slams the two back together. */
public class Kiss extends StandKit {

    /** A sticker on a fighter: the target, its copy, and the peel state. */
    static final class Sticker {
        final net.minecraft.class_1309 target;
        final BatchBUtil.Body copy;
        final int until;
        /**
         * ult picks the Split and Smash damage curve, the ULTIMATE slot, 16 stun and the extra
         * flag 64 when the merge lands.
         */
        final boolean ult;
        /**
         * hits counts blows on the copy, and lastHit spaces those blows at least 6 ticks apart.
         * peelAt stays -1 until a peel is scheduled, then holds the tick the merge lands. peelFrom
         * and peelDist freeze the copy's start point and gap at peel time, so the damage does not
         * fall as the copy slides home.
         */
        int hits; int lastHit = -100; int peelAt = -1; net.minecraft.class_243 peelFrom; double peelDist;
        Sticker(net.minecraft.class_1309 t, BatchBUtil.Body c, int until, boolean ult) { target = t; copy = c; this.until = until; this.ult = ult; }
    }
    /**
     * at is where the block copy lands, and out is where it hangs after growing. armedAt and until
     * are absolute ticks. peelT is -1 until the drop starts and then counts drop ticks. hit
     * collects method_5628 ids, so each entity is struck at most once per drop, across both the
     * path sweep and the landing sphere.
     */
    static final class ObjSticker {
        final net.minecraft.class_243 at, out; final net.minecraft.class_8113 copy;
        final int armedAt, until;
        int peelT = -1; final java.util.Set<Integer> hit = new java.util.HashSet<>();
        ObjSticker(net.minecraft.class_243 at, net.minecraft.class_243 out, net.minecraft.class_8113 c, int armedAt, int until) {
            this.at = at; this.out = out; this.copy = c; this.armedAt = armedAt; this.until = until;
        }
    }
    /** Current sticker, current object sticker, and the double-fist and guard timers. */
    static final class State {
        /**
         * There is at most one fighter sticker and one object sticker per runtime, because stick
         * calls unstick and ObjectSticker.start calls clearObj before making a new one. fistUntil
         * and guardUntil are absolute ticks and read as off when 0 or already past.
         */
        Sticker stick; ObjSticker obj; int fistUntil, guardUntil;
    }

    static final net.minecraft.class_2390 PINK = new net.minecraft.class_2390(
            new org.joml.Vector3f(1.0F, 0.42F, 0.7F), 1.0F);
    static final net.minecraft.class_2390 PINK_SMALL = new net.minecraft.class_2390(
            new org.joml.Vector3f(1.0F, 0.55F, 0.78F), 0.55F);
    /**
     * Each floating label is shown and later cleared under one of these keys, so the show and
     * clear calls for a label must use the same key.
     */
    static final String K_STUCK = "kiss_stuck", K_COPY = "kiss_copy", K_OBJ = "kiss_obj",
            K_FIST = "kiss_fist", K_SPLIT = "kiss_split";

    /**
     * canStart checks each cost up front, and spendResource charges it only at the point where the
     * move actually commits.
     */
    static final float STICK_COST = 20F, OBJ_COST = 20F, FIST_COST = 20F, ULT_COST = 60F;
    /**
     * All are tick counts. By the info texts, 120 is the 6 s sticker, 80 the 4 s free sticker from
     * Peel Off, 160 the 8 s object hang that follows a 10-tick grow, and 100 the 5 s Double Fist.
     */
    static final int STICK_LIFE = 120, FREE_STICK_LIFE = 80, OBJ_LIFE = 160, OBJ_ARM = 10,
            FIST_LIFE = 100, COPY_HP = 2;

    public Kiss() {
        super("kiss", "Kiss");
        rig = com.beltania.stand.RigFamily.HUMANOID;
        palette = new int[]{0x5E1F4A, 0xD9A933, 0xFF6FAE, 0xFFE14A};
        resourceName = "Stickers"; resourceColor = 0xFFFF6FB0;
        resourceHow = "Stickers fill as you fight: +5 for every punch that lands, +10 when a merge tears someone. "
                + "A sticker on someone or on the ground costs 20, the double fist 20, Split and Smash 60.";
        role = "Brawler / two-of-everything setplay";
        canonStats = "ABBCCA";
        user = "Ermes Costello"; part = 6;
        plan = "Stick a sticker on them and make them choose between standing by their own copy and getting torn when you peel it - then punch twice with a stickered fist.";
        set(Slot.JAB, new KissRush());
        set(Slot.HEAVY, new Smash());
        set(Slot.SIGNATURE, new StickOn());
        set(Slot.SPECIAL_1, new ObjectSticker());
        set(Slot.SPECIAL_2, new DoubleFist());
        set(Slot.DEFENSIVE, new PeelOff());
        set(Slot.MOBILITY, new StickerSlide());
        set(Slot.ULTIMATE, new SplitAndSmash());
    }

    /**
     * Every static helper reaches this per-runtime object through rt.st(), so none of them keep
     * state of their own.
     */
    @Override public Object newState() { return new State(); }

    // ---- public API: sticker ----
    public static boolean stickerOn(com.beltania.stand.StandRuntime rt, net.minecraft.class_1309 e) {
        // True only while a sticker exists, its target passes BatchBUtil.live, and that target is
        // this exact instance (a reference comparison).
        State s = rt.st(); return stuckOn(s) && s.stick.target == e;
    }
    static boolean stuckOn(State s) { return s.stick != null && BatchBUtil.live(s.stick.target); }

    // ---- sticker core ----
    static void stick(com.beltania.stand.StandRuntime rt, net.minecraft.class_1309 e, net.minecraft.class_243 dir,
                      double dist, int life, boolean ult) {
        // Any current sticker is removed quietly before the new one is made. The copy spot is
        // searched along the horizontal part of dir, starting at dist and stepping back 0.5 down
        // to 1.0. The first candidate with line of sight from the target's chest height is snapped
        // through standAt. With dist 3.0 the tries are 3.0, 2.5, 2.0, 1.5 and 1.0. If none passes,
        // the copy is placed 1 block out without a check.
        State s = rt.st();
        unstick(rt, false);
        net.minecraft.class_3218 level = rt.level();
        net.minecraft.class_243 flat = new net.minecraft.class_243(dir.field_1352, 0, dir.field_1350);
        // When dir has almost no horizontal part (squared size under 1e-4), the user's flat look
        // is used instead, so the normalising call that follows never receives a near-zero vector.
        if (flat.method_1027() < 1.0E-4) flat = rt.flatLook();
        flat = flat.method_1029();
        net.minecraft.class_243 spot = null;
        for (double d = dist; d >= 1.0 && spot == null; d -= 0.5) {
            net.minecraft.class_243 want = e.method_19538().method_1019(flat.method_1021(d));
            if (com.beltania.moves.Hitbox.los(level, e.method_19538().method_1031(0, 1.0, 0),
                    want.method_1031(0, 1.0, 0), rt.p)) spot = BatchBUtil.standAt(level, want.method_1031(0, 0.2, 0));
        }
        if (spot == null) spot = e.method_19538().method_1019(flat.method_1021(1.0));
        // The copy matches the target's scale, and its struck callback goes to copyStruck, which
        // is how blows on the copy count toward breaking it.
        final BatchBUtil.Body copy = BatchBUtil.body(rt, spot, scaleOf(e), true, e,
                (by, tags) -> copyStruck(rt, by));
        BatchBUtil.place(copy, spot, e.method_36454());
        // until is an absolute tick, so stickTick compares it straight against rt.now().
        s.stick = new Sticker(e, copy, rt.now() + life, ult);
        level.method_14199(PINK, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 12, 0.3, 0.4, 0.3, 0.02);
        level.method_14199(PINK, spot.field_1352, spot.field_1351 + 1.0, spot.field_1350, 18, 0.3, 0.6, 0.3, 0.02);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14863, 1.2F, 1.6F);
        rt.soundAt(spot, net.minecraft.class_3417.field_14941, 1.0F, 1.4F);
        com.beltania.net.Tags.show(copy, K_COPY, "STICKER COPY", 0xFFFF8AC8, 20);
        BatchBUtil.tell(e, "A sticker split you in two - stay by your copy or break it (2 hits)");
    }

    /**
     * Reads the attribute instance for field_47760 and returns its value, or 1.0 when the target
     * lacks that attribute. The copy body is built at this size.
     */
    static float scaleOf(net.minecraft.class_1309 e) {
        net.minecraft.class_1324 a = e.method_5996(net.minecraft.class_5134.field_47760);
        return a == null ? 1.0F : (float) a.method_6194();
    }

    /**
     * s.stick is set to null first, so stuckOn and copyStruck already treat the sticker as gone
     * while the copy is torn down. loud adds only the burst of particles and a sound. Removing the
     * copy and clearing the target's label are each skipped once method_31481 reports true for
     * that object.
     */
    static void unstick(com.beltania.stand.StandRuntime rt, boolean loud) {
        State s = rt.st(); Sticker k = s.stick;
        if (k == null) return;
        s.stick = null;
        if (k.copy != null && !k.copy.method_31481()) {
            net.minecraft.class_243 p = k.copy.method_19538();
            if (loud) {
                rt.level().method_14199(PINK_SMALL, p.field_1352, p.field_1351 + 1.0, p.field_1350, 20, 0.3, 0.6, 0.3, 0.05);
                rt.soundAt(p, net.minecraft.class_3417.field_15081, 0.8F, 1.6F);
            }
            com.beltania.net.Tags.clear(k.copy, K_COPY);
            BatchBUtil.remove(k.copy);
        }
        if (k.target != null && !k.target.method_31481())
            com.beltania.net.Tags.clear(k.target, K_STUCK);
    }

    /**
     * Blows are ignored when there is no sticker, when a peel is pending, when the striker is the
     * user's teammate, or when fewer than 6 ticks have passed since the last counted blow. For
     * blows at ticks 100, 103 and 108, only 100 and 108 count. The second counted blow removes the
     * sticker loudly, with no merge damage.
     */
    static void copyStruck(com.beltania.stand.StandRuntime rt, net.minecraft.class_1309 by) {
        State s = rt.st(); Sticker k = s.stick; int now = rt.now();
        if (k == null || k.peelAt >= 0 || BatchBUtil.teammate(rt.p, by) || now - k.lastHit < 6) return;
        k.lastHit = now; k.hits++;
        net.minecraft.class_243 p = k.copy.method_19538();
        rt.level().method_14199(net.minecraft.class_2398.field_11205, p.field_1352, p.field_1351 + 1.0, p.field_1350,
                8, 0.3, 0.4, 0.3, 0.1);
        if (k.hits >= 2) {
            com.beltania.net.Tags.show(k.target, K_STUCK, "COPY BROKEN - STICKER OFF", 0xFFF0F0F0, 24);
            unstick(rt, true);
        } else {
            com.beltania.net.Tags.show(k.copy, K_COPY, "COPY CRACKED " + k.hits + "/2", 0xFFF0F0F0, 20);
        }
    }

    /**
     * Damage is not dealt here. The merge is scheduled 4 ticks ahead, and the copy's current
     * position and its chest-height distance to the target are frozen for stickTick. A second call
     * while peelAt is set does nothing.
     */
    static void peel(com.beltania.stand.StandRuntime rt) {
        State s = rt.st(); Sticker k = s.stick;
        if (k == null || k.peelAt >= 0) return;
        k.peelAt = rt.now() + 4;
        k.peelFrom = k.copy.method_19538();
        k.peelDist = k.peelFrom.method_1031(0, 1, 0).method_1022(k.target.method_19538().method_1031(0, 1, 0));
        com.beltania.net.Tags.show(k.target, K_STUCK, "PEELED - MERGING!", 0xFFFF5A5A, 10);
        rt.soundAt(k.copy.method_19538(), net.minecraft.class_3417.field_15095, 1.4F, 0.7F);
        rt.anim(11);
    }

    /** Merge damage: 2 + 0.5 per block between them at the merge (5.2 max). */
    static float mergeDamage(double dist) { return (float) Math.min(5.2, 2.0 + 0.5 * dist); }
    /** Split-and-Smash merge: 1.5 + 0.6 per block between them (5 max). */
    static float mergeDamage(double dist, boolean ult) { return ult ? (float) Math.min(5.0, 1.5 + 0.6 * dist) : mergeDamage(dist); }

    /**
     * Runs every tick from tick(). The sticker is dropped quietly if the target fails live, is in
     * another level than rt, the copy is gone, or the target is farther than 48 from the user.
     */
    static void stickTick(com.beltania.stand.StandRuntime rt, State s, int now) {
        Sticker k = s.stick;
        if (k == null) return;
        if (!BatchBUtil.live(k.target) || k.target.method_37908() != rt.level()
                || k.copy == null || k.copy.method_31481()
                || k.target.method_5739(rt.p) > 48) { unstick(rt, false); return; }
        net.minecraft.class_243 a = k.copy.method_19538().method_1031(0, 1, 0);
        net.minecraft.class_243 b = k.target.method_19538().method_1031(0, 1, 0);
        // Peel phase: the copy slides from the frozen start toward the target's chest at fraction
        // 1 - left/4, clamped to [0,1]. For left values 3, 2, 1 and 0 that gives 0.25, 0.5, 0.75
        // and 1.0. The hit lands only when left reaches 0.
        if (k.peelAt >= 0) {
            int left = k.peelAt - now;
            net.minecraft.class_243 from = k.peelFrom == null ? a : k.peelFrom.method_1031(0, 1, 0);
            net.minecraft.class_243 at = from.method_35590(b, Math.max(0, Math.min(1, 1.0 - left / 4.0)));
            BatchBUtil.place(k.copy, at.method_1023(0, 1, 0), k.copy.method_36454());
            rt.level().method_14199(PINK_SMALL, at.field_1352, at.field_1351, at.field_1350, 4, 0.2, 0.4, 0.2, 0.02);
            if (left > 0) return;
            // The gap frozen at peel time is used, not the near-zero current gap. A 4-block gap
            // gives 2 + 0.5 × 4 = 4.0, or 1.5 + 0.6 × 4 = 3.9 for the ultimate. The normal curve
            // hits its 5.2 cap at 6.4 blocks.
            double dist = k.peelFrom == null ? a.method_1022(b) : k.peelDist;
            float dmg = mergeDamage(dist, k.ult);
            net.minecraft.class_1309 t = k.target;
            // Merge flags never include 1, so onDealtHit pays nothing for them. The +10 below is
            // the merge reward and is paid only when Combat.hit returns true.
            com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, t, dmg)
                    .slot(k.ult ? Slot.ULTIMATE : Slot.SIGNATURE)
                    .stun(k.ult ? 16 : 12).flags(0x800 | (k.ult ? 64 : 0));
            h.origin = k.copy.method_19538();
            if (com.beltania.combat.Combat.hit(h)) {
                rt.addResource(10.0F);
                com.beltania.net.Tags.show(t, K_STUCK, String.format(java.util.Locale.ROOT, "TORN APART %.1f", dmg), 0xFFFF5A5A, 24);
            }
            rt.level().method_14199(PINK, b.field_1352, b.field_1351, b.field_1350, 30, 0.35, 0.5, 0.35, 0.15);
            rt.level().method_14199(net.minecraft.class_2398.field_11209, b.field_1352, b.field_1351, b.field_1350, 6, 0.3, 0.3, 0.3, 0.1);
            rt.soundAt(b, net.minecraft.class_3417.field_15194, 1.6F, 0.6F);
            rt.soundAt(b, net.minecraft.class_3417.field_17614, 1.2F, 0.7F);
            // The copy is removed directly rather than through unstick, because unstick would
            // clear the target's K_STUCK label and wipe the TORN APART text just shown.
            s.stick = null;
            com.beltania.net.Tags.clear(k.copy, K_COPY);
            BatchBUtil.remove(k.copy);
            return;
        }
        // A sticker that runs out of time is peeled, not removed, so the target still takes the
        // merge unless the copy was broken first.
        if (now >= k.until) { peel(rt); return; }
        // Every 4 ticks a dotted tether is drawn between copy and target, at about 1.5 dots per
        // block with at least 2 segments. A 4-block gap gives n = 6 and draws the 5 interior dots
        // i = 1..5.
        if (now % 4 == 0) {
            double len = a.method_1022(b);
            int n = Math.max(2, (int) (len * 1.5));
            for (int i = 1; i < n; i++) {
                net.minecraft.class_243 p = a.method_35590(b, i / (double) n);
                rt.level().method_14199(PINK_SMALL, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
            }
        }
        // Every 10 ticks the target's label shows the whole seconds left and the merge damage for
        // the current gap. The damage actually dealt is the one frozen at peel time.
        if (now % 10 == 0) {
            int left = k.until - now;
            double dist = a.method_1022(b);
            com.beltania.net.Tags.show(k.target, K_STUCK,
                    String.format(java.util.Locale.ROOT, "STICKER %ds - MERGE %.1f", BatchBUtil.wholeSecs(left), mergeDamage(dist, k.ult)), 0xFFFF8AC8, 15);
            com.beltania.net.Tags.show(k.copy, K_COPY, "STICKER COPY", 0xFFFF8AC8, 15);
        }
    }

    // ---- object sticker ----
    static void clearObj(com.beltania.stand.StandRuntime rt) {
        // Does nothing when there is no object sticker. Otherwise it removes the block copy
        // through SceneDressing, if one exists, and forgets the sticker.
        State s = rt.st();
        if (s.obj == null) return;
        if (s.obj.copy != null) com.beltania.block.SceneDressing.remove(java.util.List.of(s.obj.copy));
        s.obj = null;
    }

    /**
     * The object sticker moves through three phases: it grows until armedAt, hangs until until,
     * then drops over three ticks of peelT.
     */
    static void objTick(com.beltania.stand.StandRuntime rt, State s, int now) {
        ObjSticker o = s.obj;
        if (o == null) return;
        net.minecraft.class_3218 level = rt.level();
        if (o.peelT < 0) {
            // Growing: the copy moves from at toward out at f = 1 - (armedAt - now)/10, so 5 ticks
            // before arming it sits halfway. Subtracting 0.5 on each axis matches how the piece
            // was created at spot minus 0.5.
            if (now < o.armedAt) {
                float f = 1.0F - (o.armedAt - now) / (float) OBJ_ARM;
                net.minecraft.class_243 p = o.at.method_35590(o.out, f);
                BatchBUtil.move(o.copy, p.method_1023(0.5, 0.5, 0.5));
                level.method_14199(PINK_SMALL, o.at.field_1352, o.at.field_1351 + 0.1, o.at.field_1350, 2, 0.2, 0.05, 0.2, 0);
                return;
            }
            // Once armed, a ring of 10 evenly spaced dots at radius 1.4 is drawn every 5 ticks,
            // turning 0.05 rad per tick.
            if (now % 5 == 0) for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0 + now * 0.05;
                level.method_14199(PINK_SMALL, o.at.field_1352 + Math.cos(a) * 1.4, o.at.field_1351 + 0.1,
                        o.at.field_1350 + Math.sin(a) * 1.4, 1, 0, 0, 0, 0);
            }
            // Hanging past until starts the drop without any press.
            if (now >= o.until) startObjPeel(rt);
            return;
        }
        // peel: copy slams onto `at` over 3 ticks; damage everything it touches
        o.peelT++;
        net.minecraft.class_243 prev = o.out.method_35590(o.at, Math.min(1, (o.peelT - 1) / 3.0));
        net.minecraft.class_243 cur = o.out.method_35590(o.at, Math.min(1, o.peelT / 3.0));
        BatchBUtil.move(o.copy, cur.method_1023(0.5, 0.5, 0.5));
        net.minecraft.class_243 dir = o.at.method_1020(o.out);
        for (net.minecraft.class_1309 e : com.beltania.moves.Hitbox.capsule(level, rt.p, prev,
                cur.method_1020(prev), Math.max(0.1, prev.method_1022(cur)), 0.8)) {
            // Both teammates and entities already in the hit set are skipped, and hit.add marks a
            // new entity in the same check.
            if (BatchBUtil.teammate(rt.p, e) || !o.hit.add(e.method_5628())) continue;
            com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, e, 3.5F).slot(Slot.SPECIAL_1)
                    .stun(12).push(0.8, 0.15).dir(new net.minecraft.class_243(dir.field_1352, 0, dir.field_1350))
                    .flags(2048);
            h.origin = prev;
            if (com.beltania.combat.Combat.hit(BatchBUtil.safe(h))) rt.addResource(10.0F);
        }
        // On the third tick the copy has landed. A 1.5-radius sphere half a block above at catches
        // anyone the path missed and pushes them away from at, then the copy is removed. Flag 2048
        // lacks 1, so each landed hit pays only the +10 here.
        if (o.peelT >= 3) {
            for (net.minecraft.class_1309 e : com.beltania.moves.Hitbox.sphere(level, rt.p,
                    o.at.method_1031(0, 0.5, 0), 1.5)) {
                if (BatchBUtil.teammate(rt.p, e) || !o.hit.add(e.method_5628())) continue;
                net.minecraft.class_243 d = e.method_19538().method_1020(o.at);
                com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, e, 3.5F).slot(Slot.SPECIAL_1)
                        .stun(12).push(0.8, 0.2).dir(d).flags(2048);
                h.origin = o.at;
                if (com.beltania.combat.Combat.hit(BatchBUtil.safe(h))) rt.addResource(10.0F);
            }
            level.method_14199(net.minecraft.class_2398.field_11236, o.at.field_1352, o.at.field_1351 + 0.3, o.at.field_1350, 1, 0, 0, 0, 0);
            level.method_14199(PINK, o.at.field_1352, o.at.field_1351 + 0.5, o.at.field_1350, 24, 0.6, 0.4, 0.6, 0.1);
            rt.soundAt(o.at, net.minecraft.class_3417.field_14833, 1.2F, 0.8F);
            clearObj(rt);
        }
    }

    /**
     * Only the first call has any effect: it sets peelT to 0, and objTick raises it on the runs
     * that follow.
     */
    static void startObjPeel(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        if (s.obj == null || s.obj.peelT >= 0) return;
        s.obj.peelT = 0;
        rt.soundAt(s.obj.out, net.minecraft.class_3417.field_15095, 1.4F, 0.6F);
    }

    /**
     * Order each tick: fighter sticker, then object sticker, then the Double Fist timer. When the
     * timer expires, fistUntil goes back to 0 and the label is cleared. Before that, the label is
     * refreshed every 10 ticks with the whole seconds left.
     */
    @Override public void tick(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        stickTick(rt, s, now);
        objTick(rt, s, now);
        if (s.fistUntil > 0) {
            if (now >= s.fistUntil) { s.fistUntil = 0; com.beltania.net.Tags.clear(rt.p, K_FIST); }
            else if (now % 10 == 0)
                com.beltania.net.Tags.show(rt.p, K_FIST, "DOUBLE FISTS " + BatchBUtil.wholeSecs(s.fistUntil - now) + "s", 0xFFFF8AC8, 15);
        }
    }

    /**
     * True exactly while the Double Fist window set by DoubleFist.start is still open.
     */
    @Override public boolean echoes(com.beltania.stand.StandRuntime rt) { return rt.<State>st().fistUntil > rt.now(); }

    /** Outgoing hits flagged 256 are counted as Double Fist (SPECIAL_2) hits. */
    @Override public boolean onOutgoing(com.beltania.stand.StandRuntime rt, com.beltania.combat.Hit hit) {
        // Only the slot is changed. The method returns false in every case.
        if (hit.has(256)) hit.slot = Slot.SPECIAL_2;
        return false;
    }

    /** Stickers: +5 for every landed melee hit that isn't flagged 256, 64 or 4096. Merge tears pay via addResource directly. */
    @Override public void onDealtHit(com.beltania.stand.StandRuntime rt, com.beltania.combat.Hit hit) {
        // The Sticker placement hit (2049 = 2048 | 1) earns +5 here. Barrage blows (2113) carry 64
        // and earn nothing. Merges and block drops (2048) lack 1 and earn only their own +10.
        if (hit.has(1) && !hit.has(256)
                && !hit.has(64) && !hit.has(4096))
            rt.addResource(5.0F);
    }

    @Override public int hudFlags(com.beltania.stand.StandRuntime rt) {
        // Bit 1 means a live sticker, bit 2 an object sticker that is not yet dropping, and bit 4
        // an active Double Fist. StickOn and ObjectSticker read bits 1 and 2 to switch their
        // labels to the follow-up names.
        State s = rt.st(); int f = 0;
        if (stuckOn(s)) f |= 1;
        if (s.obj != null && s.obj.peelT < 0) f |= 2;
        if (s.fistUntil > rt.now()) f |= 4;
        return f;
    }

    /** Peel Off guard window: halve the hit and read who attacked — if it's your sticker, peel now; else a free sticker (4 s, no cost). */
    @Override public boolean onIncoming(com.beltania.stand.StandRuntime rt, com.beltania.combat.Hit hit) {
        State s = rt.st(); int now = rt.now();
        // The guard applies only while the running action is PeelOff and before guardUntil, and
        // never to hits flagged 32, 64 or 4096. The first qualifying hit closes the window and
        // sets flag, which tells PeelOff.tick to skip the whiff recovery.
        if (rt.action instanceof PeelOff && now < s.guardUntil && !hit.has(32)
                && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0;
            com.beltania.moves.ActionData.of(rt).flag = true;
            hit.damage *= 0.5F;
            net.minecraft.class_1309 a = hit.attacker;
            rt.sound(net.minecraft.class_3417.field_14863, 1.2F, 1.8F);
            // The attacker reaction runs one tick later and rechecks the attacker with
            // method_5805. A sticker already on this attacker is peeled. With no live sticker and
            // the attacker within 5, a free 80-tick sticker goes on them with the copy 2.5 out. If
            // the sticker is on someone else, nothing happens.
            if (a != null && a != rt.p && a.method_5805()) rt.schedule(1, () -> {
                if (!a.method_5805()) return;
                if (stuckOn(s) && s.stick.target == a) peel(rt);
                else if (!stuckOn(s) && a.method_5739(rt.p) < 5.0F) {
                    net.minecraft.class_243 away = a.method_19538().method_1020(rt.p.method_19538());
                    stick(rt, a, away, 2.5, FREE_STICK_LIFE, false);
                }
            });
        }
        return false;
    }

    /**
     * Tears down both stickers quietly and zeroes both timers. The fist label is cleared only when
     * method_14239 is false for the player.
     */
    @Override public void onRemove(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        if (s == null) return;
        unstick(rt, false);
        clearObj(rt);
        s.fistUntil = 0; s.guardUntil = 0;
        if (!rt.p.method_14239()) com.beltania.net.Tags.clear(rt.p, K_FIST);
    }

    /**
     * Only Double Fist ends here. The fighter sticker and the object sticker stay in State.
     */
    @Override public void onDesummon(com.beltania.stand.StandRuntime rt) {
        State s = rt.st(); s.fistUntil = 0;
        com.beltania.net.Tags.clear(rt.p, K_FIST);
    }

    // ---- moves ----

    /** Kiss Rush: three-punch jab chain. */
    static final class KissRush extends com.beltania.moves.ChainJab {
        /**
         * The three strikes share 3.0 reach, and the last hits hardest, with 2.3 damage, 10 stun
         * and 0.9 push.
         */
        KissRush() { super("Kiss Rush", 3, 5,
                com.beltania.moves.Strike.of(1.7F).reach(3.0).stun(6).push(0.3).sound(net.minecraft.class_3417.field_14840, 1.2F),
                com.beltania.moves.Strike.of(1.8F).reach(3.0).stun(7).push(0.3).sound(net.minecraft.class_3417.field_14840, 1.1F),
                com.beltania.moves.Strike.of(2.3F).reach(3.0).stun(10).push(0.9).sound(net.minecraft.class_3417.field_14999, 1.0F));
            info("3 punches, 1.7 / 1.8 / 2.3 dmg, 3 reach (+5 Stickers a hit). Double Fists: each blow lands again at half"); }
    }

    /** Smash: charged heavy — hold up to 12 for 3.3→4.8. */
    static final class Smash extends com.beltania.moves.ChargedStrike {
        /**
         * The second Strike is the full-charge version, and its flag 8 is what the info text calls
         * cracking guard.
         */
        Smash() { super("Smash", 70, 12,
                com.beltania.moves.Strike.of(3.3F).reach(3.2).stun(10).push(0.6),
                com.beltania.moves.Strike.of(4.8F).reach(3.4).stun(16).push(1.2, 0.2).flags(8));
            stamina = 10; info = "Hold up to 12 ticks: 3.3 to 4.8 dmg, 3.4 reach; a full charge cracks guard"; }
    }

    /** Stick On: sticker one target and split off its copy; pressing again peels it. */
    static final class StickOn extends com.beltania.stand.Move {
        /**
         * The cost is checked in canStart but spent only at tick 6 once a target is found. A miss
         * therefore costs no Stickers, just 10 recovery and a 30-tick cooldown.
         */
        StickOn() { super("Sticker", 70); stamina = 6; resourceCost = STICK_COST;
            info = "20 Stickers. 6-tick reach, 3.5 blocks: a sticker on them (1 dmg) and a copy of them steps out 3 blocks behind them. "
                + "Z again (or after 6 s): peel - the copy rushes home and the merge tears them for 2 + 0.5 per block between them (5.2 max, 12 stun, +10 Stickers). "
                + "Two blows on the copy break it: no merge. Miss: 1.5 s cooldown"; }
        /**
         * Returns false only when there is no live sticker. Otherwise a second press peels, or
         * does nothing if a peel is already pending, and returns true either way.
         */
        @Override public boolean followUp(com.beltania.stand.StandRuntime rt) {
            State s = rt.st(); if (!stuckOn(s)) return false;
            if (s.stick.peelAt < 0) peel(rt); return true;
        }
        @Override public boolean canStart(com.beltania.stand.StandRuntime rt) {
            if (rt.resource < STICK_COST) { rt.deny("Needs " + (int) STICK_COST + " Stickers"); return false; }
            return true;
        }
        @Override public boolean start(com.beltania.stand.StandRuntime rt) {
            com.beltania.moves.ActionData.reset(rt); rt.anim(9); rt.windup(6);
            rt.sound(net.minecraft.class_3417.field_17481, 1.2F, 1.4F);
            return true;
        }
        @Override public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            // Targeting happens at tick 6, when the windup ends. The 1-damage hit uses flags 2049,
            // so onDealtHit also pays +5 for it. The copy goes 3 blocks out on the far side of the
            // target from the user.
            if (t == 6) {
                net.minecraft.class_1309 e = BatchBUtil.findTarget(rt, 3.5, 30);
                if (e == null || !rt.spendResource(STICK_COST)) { rt.recover(10);
                    BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 30); return true; }
                com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, e, 1.0F).stun(6)
                        .flags(2049);
                com.beltania.combat.Combat.hit(h);
                net.minecraft.class_243 away = e.method_19538().method_1020(rt.p.method_19538());
                stick(rt, e, away, 3.0, STICK_LIFE, false);
            }
            // The action keeps running through tick 11.
            return t < 12;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Peel!" : name; }
    }

    /** Object Sticker: sticker a block — a copy of it grows out and hangs; pressing again drops it home for a zone hit. */
    static final class ObjectSticker extends com.beltania.stand.Move {
        /**
         * The block copy is not an action: start returns false, and objTick drives the copy from
         * State until it drops.
         */
        ObjectSticker() { super("Object Sticker", 110); stamina = 6; resourceCost = OBJ_COST;
            info = "20 Stickers. A sticker on the floor or wall you aim at (12 blocks, never under someone): a copy of the block grows 3.5 blocks out "
                + "of it over 10 ticks and hangs there with a ring under it. R again (or after 8 s): peel - it slams home in 3 ticks: 3.5 dmg, 12 stun to anyone "
                + "on its path or within 1.5 of the spot (+10 Stickers). Nothing to aim at: 1 s cooldown"; }
        @Override public boolean followUp(com.beltania.stand.StandRuntime rt) {
            State s = rt.st(); if (s.obj == null) return false;
            // A press before arming is swallowed (returns true) without dropping, and a press
            // after arming starts the drop.
            if (rt.now() >= s.obj.armedAt) startObjPeel(rt);
            return true;
        }
        @Override public boolean canStart(com.beltania.stand.StandRuntime rt) {
            if (rt.resource < OBJ_COST) { rt.deny("Needs " + (int) OBJ_COST + " Stickers"); return false; }
            return true;
        }
        @Override public boolean start(com.beltania.stand.StandRuntime rt) {
            State s = rt.st();
            net.minecraft.class_3218 level = rt.level();
            // A 12-block ray from the eye along the look. A result of type field_1333 denies the
            // move with a 20-tick cooldown and spends nothing.
            net.minecraft.class_3965 r = com.beltania.moves.Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), 12,
                    rt.p);
            if (r.method_17783() == net.minecraft.class_239.class_240.field_1333) {
                rt.deny("Nothing to stick it on");
                BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            net.minecraft.class_243 at = r.method_17784();
            // The move refuses if any non-teammate fighter is within 1.2 of the hit point.
            for (net.minecraft.class_1309 e : com.beltania.moves.Hitbox.sphere(level, rt.p, at, 1.2))
                if (BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e)) {
                    rt.deny("Can't stick it under someone");
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false;
                }
            // The cost is spent only after both checks pass, and only then is the previous object
            // sticker dropped.
            if (!rt.spendResource(OBJ_COST)) return false;
            clearObj(rt);
            net.minecraft.class_2350 face = r.method_17780();
            net.minecraft.class_243 n = net.minecraft.class_243.method_24954(face.method_10163());
            net.minecraft.class_2338 bp = r.method_17777();
            net.minecraft.class_2680 bs = level.method_8320(bp);
            // The copy uses the block at the hit position unless method_26234 fails or
            // method_31709 passes for it; in either case it uses field_10340's default state.
            if (!bs.method_26234(level, bp) || bs.method_31709()) bs = net.minecraft.class_2246.field_10340.method_9564();
            // spot sits half a block out from the face along its normal, and out sits 3.5 beyond
            // that. For faces whose axis is not field_11052, out is raised 0.5 more.
            net.minecraft.class_243 spot = at.method_1019(n.method_1021(0.5));
            net.minecraft.class_243 out = spot.method_1019(n.method_1021(3.5));
            if (face.method_10166() != net.minecraft.class_2350.class_2351.field_11052) out = out.method_1031(0, 0.5, 0);
            net.minecraft.class_8113 copy = BatchBUtil.piece(level, bs,
                    spot.method_1023(0.5, 0.5, 0.5), 1.0F, 1.0F, 1.0F, 0);
            // On face field_11036 the drop point is the exact hit point; on other faces it is
            // spot. The copy arms 10 ticks after placement and hangs until 170 ticks after it.
            s.obj = new ObjSticker(face == net.minecraft.class_2350.field_11036 ? at : spot, out, copy,
                    rt.now() + OBJ_ARM, rt.now() + OBJ_ARM + OBJ_LIFE);
            level.method_14199(PINK, at.field_1352, at.field_1351 + 0.05, at.field_1350, 12, 0.2, 0.05, 0.2, 0.02);
            rt.anim(11);
            rt.soundAt(at, net.minecraft.class_3417.field_14863, 1.0F, 1.5F);
            return false;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Drop It" : name; }
    }

    /** Double Fist: 5 s of doubled punches (see echoes). */
    static final class DoubleFist extends com.beltania.stand.Move {
        /**
         * The cost is spent in start, and start returns false. The effect lives only in fistUntil,
         * which tick() and echoes read.
         */
        DoubleFist() { super("Double Fist", 300); stamina = 4; resourceCost = FIST_COST;
            info = "20 Stickers: a sticker on your own fist for 5 s - every punch and smash lands again from the copy 3 ticks later at half damage"; }
        @Override public boolean canStart(com.beltania.stand.StandRuntime rt) {
            if (rt.resource < FIST_COST) { rt.deny("Needs " + (int) FIST_COST + " Stickers"); return false; }
            return true;
        }
        @Override public boolean start(com.beltania.stand.StandRuntime rt) {
            if (!rt.spendResource(FIST_COST)) return false;
            State s = rt.st(); s.fistUntil = rt.now() + FIST_LIFE;
            com.beltania.net.Tags.show(rt.p, K_FIST, "DOUBLE FISTS 5s", 0xFFFF8AC8, 15);
            rt.anim(7); rt.sound(net.minecraft.class_3417.field_14863, 1.0F, 1.8F);
            net.minecraft.class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
            rt.level().method_14199(PINK, f.field_1352, f.field_1351 + 1.0, f.field_1350, 14, 0.3, 0.3, 0.3, 0.05);
            return false;
        }
    }

    /** Peel Off: guard window — the next hit is halved; your sticker is peeled immediately if it's on them (handled in onIncoming). */
    static final class PeelOff extends com.beltania.stand.Move {
        /**
         * start opens a 10-tick guard, onIncoming reads guardUntil together with rt.action, and a
         * caught hit sets the action's flag.
         */
        PeelOff() { super("Peel Off", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; if they already carry your sticker, it's peeled now, "
                + "otherwise an attacker within 5 blocks gets a free 4 s sticker (their copy steps out behind them) unless your sticker is already on someone "
                + "else. Whiff = 14 recovery"; }
        @Override public boolean start(com.beltania.stand.StandRuntime rt) {
            com.beltania.moves.ActionData.reset(rt);
            rt.<State>st().guardUntil = rt.now() + 10;
            rt.anim(6); rt.sound(net.minecraft.class_3417.field_17481, 1.0F, 1.8F);
            return true;
        }
        /**
         * Without a caught hit, tick 11 applies 14 recovery and the action ends. A caught hit
         * keeps it running through tick 12 with no penalty.
         */
        @Override public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * The window is closed however the action ends, so guardUntil never outlives a cancelled
         * Peel Off.
         */
        @Override public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            rt.<State>st().guardUntil = 0;
        }
    }

    /** Sticker Slide: a slide along the move direction (forward when standing still). */
    static final class StickerSlide extends com.beltania.stand.Move {
        StickerSlide() { super("Sticker Slide", 70); stamina = 10;
            info = "A 5-block slide the way you're moving (forward if standing still)"; }
        /**
         * The direction is the horizontal part of moveVec, normalised. When moveVec is null or its
         * horizontal squared size is at most 1e-3, flatLook is used instead. Launch speed is 1.05
         * along that direction plus 0.22 upward.
         */
        @Override public boolean start(com.beltania.stand.StandRuntime rt) {
            net.minecraft.class_243 v = rt.moveVec == null ? net.minecraft.class_243.field_1353
                    : new net.minecraft.class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            net.minecraft.class_243 dir = v.method_1027() > 1.0E-3 ? v.method_1029() : rt.flatLook();
            rt.velocity(new net.minecraft.class_243(dir.field_1352 * 1.05, 0.22, dir.field_1350 * 1.05));
            rt.anim(20);
            net.minecraft.class_243 f = rt.p.method_19538();
            rt.level().method_14199(PINK_SMALL, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(net.minecraft.class_3417.field_15148, 1.0F, 1.4F);
            return false;
        }
    }

    /** Split and Smash: ult — sticker the target you face, barrage them, then peel for the merge. */
    static final class SplitAndSmash extends com.beltania.stand.Move {
        SplitAndSmash() { super("Split and Smash", 800); stamina = 10; resourceCost = ULT_COST; input = "";
            info = "60 Stickers. 10-tick telegraph (SPLIT over them) on the one you face within 4: a sticker splits them (their copy steps 4 blocks behind "
                + "them), Kiss rushes them for 8 blows of 0.6, then peels: the merge tears for 1.5 + 0.6 per block between them (about 4, 5 at most). "
                + "9.8 max. Nobody there: no Stickers spent, 5 s cooldown"; }
        @Override public boolean canStart(com.beltania.stand.StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Stickers"); return false; }
            return true;
        }
        @Override public boolean start(com.beltania.stand.StandRuntime rt) {
            // The target is picked at start within 4.5. Without a target the move ends with 12
            // recovery and a 100-tick cooldown, and no Stickers are spent.
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.reset(rt);
            d.target = BatchBUtil.findTarget(rt, 4.5, 40);
            rt.anim(3); rt.windup(10);
            if (d.target == null) {
                rt.recover(12); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody close enough to split");
                return false;
            }
            com.beltania.net.Tags.show(d.target, K_SPLIT, "SPLIT!", 0xFFFF5A5A, 12);
            rt.sound(net.minecraft.class_3417.field_17481, 1.4F, 0.8F);
            return true;
        }
        @Override public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            net.minecraft.class_1309 e = d.target;
            State s = rt.st();
            if (t < 10) {
                if (e != null && e.method_5805() && t % 2 == 0)
                    rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 4, 0.3, 0.5, 0.3, 0.02);
                return true;
            }
            // At tick 10 the target is checked again: alive, within 5.5, and in eye-to-eye line of
            // sight. If any check fails, the SPLIT label is cleared and the same recovery and
            // cooldown apply. The 60 cost is spent only after the checks pass, and then a 60-tick
            // ult sticker goes on with the copy 4 out.
            if (t == 10) {
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 5.5
                        || !com.beltania.moves.Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    com.beltania.net.Tags.clear(e == null ? rt.p : e, K_SPLIT);
                    rt.recover(12); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                if (!rt.spendResource(ULT_COST)) return false;
                stick(rt, e, e.method_19538().method_1020(rt.p.method_19538()), 4.0, 60, true);
                rt.anim(5);
                rt.barraging = true;
            }
            // Even ticks 12 to 26 give 8 blows of 0.6, each landing only if a capsule from the
            // stand origin toward the target's box centre (length capped at 4.5) contains them.
            // Together that is 4.8, plus a capped 5.0 merge, for the 9.8 maximum in the info text.
            if (t > 10 && t <= 26 && t % 2 == 0) {
                if (e != null && e.method_5805() && e.method_5739(rt.p) < 5.0F) {
                    net.minecraft.class_243 dir = e.method_5829().method_1005().method_1020(rt.origin());
                    if (com.beltania.moves.Hitbox.capsule(rt.level(), rt.p, rt.origin(), dir,
                            Math.min(4.5, dir.method_1033() + 0.5), 0.7).contains(e)) {
                        com.beltania.combat.Hit h = com.beltania.combat.Hit.of(rt.p, e, 0.6F)
                                .stun(6).flags(2113);
                        com.beltania.combat.Combat.hit(h);
                    }
                }
                rt.sound(net.minecraft.class_3417.field_14625, 0.8F, 1.2F + (t % 6) * 0.05F);
            }
            // The peel at tick 28 happens only if the live sticker is still on this target.
            // stickTick then lands the merge 4 ticks later.
            if (t == 28) {
                rt.barraging = false;
                if (stuckOn(s) && s.stick.target == e) peel(rt);
            }
            return t < 32;
        }
        @Override public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            // However the move ends, the barrage flag and the SPLIT label are both cleared.
            rt.barraging = false;
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            if (d.target != null) com.beltania.net.Tags.clear(d.target, K_SPLIT);
        }
    }

    // ---- NPC playbook ----
    private static double copyGap(com.beltania.npc.Ctx c) {
        // Returns -1 when there is no usable sticker or copy. Otherwise it returns the live
        // copy-to-target gap that the playbook compares with its peel thresholds.
        State s = c.st();
        if (!stuckOn(s) || s.stick.copy == null || s.stick.copy.method_31481()) return -1;
        return s.stick.copy.method_19538().method_1022(s.stick.target.method_19538());
    }

    @Override public com.beltania.npc.Playbook playbook() {
        // The Double Fist option asks for twice its cost (40 Stickers), which leaves at least 20
        // for a sticker after it is spent.
        return new com.beltania.npc.Playbook("Punch in, slap a sticker on them, peel it when they've run far from their copy; hang a block over where they'll stand and drop it; double fists for the punish")
            .range(2.6).mobility(0.6F)
            .opt(com.beltania.npc.Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(com.beltania.npc.Opt.hold(Slot.HEAVY, 6).range(0, 3.2).weight(3).after(Slot.JAB, 14))
            .opt(com.beltania.npc.Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(5).keep(0)
                .when(c -> !stuckOn(c.st()) && c.meter() >= STICK_COST).note("sticker"))
            .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_2).range(0, 4).weight(3)
                .when(c -> c.meter() >= 2 * FIST_COST && c.ready(Slot.JAB)).note("double fist"))
            .opt(com.beltania.npc.Opt.tap(Slot.DEFENSIVE).counter().when(com.beltania.npc.Ctx::incomingMelee))
            .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).range(6, 14).gapClose())
            .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).escape())
            .opt(com.beltania.npc.Opt.tap(Slot.ULTIMATE).range(0, 3.6).weight(10)
                .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.55F)).note("split and smash"))
            .custom(c -> {
                // The custom step tries peel, then drop, then place, and returns true on the first
                // one it presses.
                State s = c.st();
                double gap = copyGap(c);
                // Peeling at a 4.5-block gap gives a merge of 2 + 0.5 × 4.5 = 4.25. A stunned
                // target is peeled from 2.5 blocks.
                if (gap >= 0 && s.stick.peelAt < 0) {
                    // Peel when they've run far enough, when the sticker's about to run out, or when they're rooted.
                    if (gap >= 4.5 || s.stick.until - c.now < 12 || (gap >= 2.5 && c.targetStunned())) {
                        c.followUp(Slot.SIGNATURE);
                        return true;
                    }
                }
                // The armed block is dropped when the target stands within 1.6 of at or is
                // predicted within 1.5 of it three ticks ahead.
                if (s.obj != null && s.obj.peelT < 0 && c.now >= s.obj.armedAt
                        && (c.target.method_19538().method_1022(s.obj.at) < 1.6
                            || c.predict(3).method_1022(s.obj.at) < 1.5)) {
                    c.followUp(Slot.SPECIAL_1);
                    return true;
                }
                // A new block is placed only when none exists, the meter is at least 30, the NPC
                // is not saving, and the target is closing from between 4 and 11 away.
                if (s.obj == null && c.ready(Slot.SPECIAL_1) && c.meter() >= 30 && !c.saving()
                        && c.dist > 4 && c.dist < 11 && c.closing()) {
                    // The aim is the predicted position 10 ticks ahead. If that falls within 1.5
                    // of the target or 2.5 of the NPC, the aim is replaced by the point 35% of the
                    // way from the target toward the NPC.
                    net.minecraft.class_243 mid = c.predict(10);
                    if (mid.method_1022(c.target.method_19538()) < 1.5
                            || mid.method_1022(c.me.method_19538()) < 2.5)
                        mid = c.target.method_19538().method_35590(c.me.method_19538(), 0.35);
                    c.tapAt(Slot.SPECIAL_1, mid);
                    return true;
                }
                return false;
            });
    }
}
