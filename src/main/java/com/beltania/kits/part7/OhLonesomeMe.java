/*
 * Implements a rope-based stand kit whose moves all revolve around one shared State per runtime:
 * the Lasso throws a line, and a catch ties that line to a victim, tethers them and starts a timed
 * hold. While that rope is live, the other moves cash it in: Slide Kick (forced by re-pressing the
 * Lasso) pulls the user down it, Gun Slide fires from past the victim, Split Apart seals their jab
 * and heavy slots, and the ultimate dismantles them into floating pieces. Every tick, tick() runs
 * ropeTick then splitTick to keep the rope and split visuals in sync and to tear them down on
 * timeout, distance, death or a level change. endRope, unsplit and piecesBack are the single
 * cleanup paths, and onRemove calls all three. The playbook exposes the same rope-first ordering
 * to the bot.
 */
package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Oh! Lonesome Me - the rope zoner. A lasso flies out, and whoever takes it is ROPED and held within 8 blocks.
 * Then the rope does work: slide down it into a kick, send the gun hand past them to fire from behind, or split
 * their arms off so their LMB and X are sealed. */
public class OhLonesomeMe extends StandKit {
    /**
     * Dust particle passed to method_14199 for the rope puffs in the dodge, slide kick, rope ride
     * and ultimate.
     */
    static final class_2390 ROPE = new class_2390(new Vector3f(0.78f, 0.64f, 0.42f), 0.8f);
    /** Rope tan, shared by every visible line this kit sends out. */
    static final int ROPE_COLOR = 0xC8A46A;
    /** Tags used by this kit. */
    static final String K_ROPED = "olm_roped", K_SPLIT = "olm_split", K_ULT = "olm_ult";
    /** Resource prices. */
    static final float LASSO_COST = 15, GUN_COST = 20, SPLIT_COST = 25, ULT_COST = 60;
    /** Ranges and timing. */
    static final double LOOP_SPEED = 1.6, LOOP_RANGE = 14.0, TETHER = 8.0;
    /**
     * ROPE_TICKS is both the auto-release length set in catchOn and the seconds figure on the
     * first ROPED tag.
     */
    static final int ROPE_TICKS = 120, SPLIT_TICKS = 60;
    /**
     * Gun Slide fires one bullet per k in 0..BULLETS-1, at ticks 10, 14 and 18 for the value 3.
     */
    static final int BULLETS = 3;
    /** Damage values. */
    static final float LOOP_DMG = 1.2f, KICK_DMG = 2.5f, BULLET_DMG = 1.1f, SPLIT_DMG = 1.5f;
    /** The slide-kick follow-up, forced in by the Lasso. */
    static final SlideKick SLIDE_KICK = new SlideKick();

    /**
     * Per-runtime kit state returned by newState and reached through rt.st(); rope, split and
     * ultimate-piece fields are each reset only by their own cleanup method.
     */
    static final class State {
        /** line - the live rope visual (null when none). */
        LineEntity line;
        /** roped - the victim who took it (null when none). */
        class_1309 roped;
        /** loop - the lasso ring riding them. */
        StandProjectileEntity loop;
        /** roped since when (Resolve Burst cut). */
        int ropedAt;
        /** ropeUntil - auto-release tick. */
        int ropeUntil;
        /** The split-dodge guard window end. */
        int guardUntil;
        /** flying - the in-flight lasso loop. */
        StandProjectileEntity flying;
        /** hand - the gun hand riding the rope. */
        StandProjectileEntity hand;
        /** Per-victim state for splitArms. */
        class_1309 splitOn;
        /**
         * Two arm props created by splitArms; index 0 is placed on the -1 side and index 1 on the
         * +1 side by placeArms.
         */
        final List<class_8113> armPics = new ArrayList<>();
        /** splitUntil - the split's end tick. */
        int splitUntil;
        /** piecesOn - the ultimate piece victim. */
        class_1309 piecesOn;
        /**
         * Up to five ultimate props in head, left arm, right arm, left leg, right leg order,
         * matching the offset table in placePieces.
         */
        final List<class_8113> piecePics = new ArrayList<>();
        /** seal objects tracked by this kit. */
        final List<BatchBUtil.Seal> seals = new ArrayList<>();
    }
    /**
     * Sets the kit's display and resource metadata and binds eight moves to their slots;
     * SLIDE_KICK is deliberately left unslotted because it only runs when the Lasso forces it.
     */
    public OhLonesomeMe() { super("oh_lonesome_me", "Oh! Lonesome Me");
        rig = RigFamily.OBJECT; heldGrip = new float[]{0, 12, 0, 0.60f};
        palette = new int[]{0xC8A46A, 0x5A3A22, 0xB0342C, 0xF3E2B8};
        resourceName = "Rope"; resourceColor = 0xFFC8A46A; resourceHow =
                "Rope fills as the lasso works: +5 for every lash that lands, +6 when a loop catches someone, +5 for a slide kick, +4 for each bullet that hits. The lasso costs 15, the gun slide 20, the split 25, Lonesome Split 60.";
        role = "Rope zoner / split-and-slide"; canonStats = "ECCBCD"; user = "Mountain Tim"; part = 7;
        plan = "Rope them from range, then use the rope: slide down it into a kick, slide your gun hand past them to shoot their back, or split their arms off so they can't punch.";
        set(Slot.JAB, new LassoLash());
        set(Slot.HEAVY, new SlidingFist());
        set(Slot.SIGNATURE, new Lasso());
        set(Slot.SPECIAL_1, new GunSlide());
        set(Slot.SPECIAL_2, new SplitApart());
        set(Slot.DEFENSIVE, new SplitDodge());
        set(Slot.MOBILITY, new RopeRide());
        set(Slot.ULTIMATE, new LonesomeSplit());
    }
    /**
     * A fresh State per runtime, so two users of this kit never share rope or split bookkeeping.
     */
    @Override public Object newState() { return new State(); }
    // ====================== public wiring (bot / other kits) ======================
    public static boolean ropedBy(StandRuntime rt, class_1309 e) {
        // True only while this runtime's rope is live and tied to exactly e; a stale s.roped after
        // the line is gone returns false.
        var s = (State) rt.st(); return roped(s) && s.roped == e; }
    public static boolean armsSplit(StandRuntime rt, class_1309 e) {
        // Compares against rt.now() rather than relying on splitTick having cleared splitOn, so it
        // is correct even within the tick the split expires.
        var s = (State) rt.st(); return s.splitOn == e && s.splitUntil > rt.now(); }
    // ====================== shared rope/split machinery ======================
    /** Whether the rope is on a live victim. */
    static boolean roped(State s) {
        // A rope counts as live only if the victim passes BatchBUtil.live and the line exists and
        // is not flagged by method_31481; fields left set after the line vanished read as not
        // roped.
        return s.roped != null && BatchBUtil.live(s.roped) && s.line != null && !s.line.method_31481(); }
    static LineEntity rope(StandRuntime rt) {
        // Builds the shared rope-coloured line from the user; callers set its far end and life,
        // and only some add it via Shots.addLine.
        var l = Shots.line(rt, 6, ROPE_COLOR);
        l.startAt(rt.p, 1.2f); return l; }
    /** Ties the rope onto e and tethers them to the user. */
    static void catchOn(StandRuntime rt, class_1309 e, LineEntity l, StandProjectileEntity loop) {
        // Any previous victim is released first, so catching a second target never leaves the
        // first one tethered or tagged.
        var s = (State) rt.st(); endRope(rt, null);
        int now = rt.now();
        // The line's life, which the throw had set to 30, is reset to 0 when it becomes the
        // holding rope, and its far end is pinned to 0.55 of the victim's method_17682 value.
        l.life = 0; l.endAt(e, e.method_17682() * 0.55f);
        // Three points of rope health: three ordinary blows cut it, while one hit carrying any of
        // the 0x404 tag bits removes all three at once.
        l.hp = 3;
        l.listener = (line, by, tags) -> { // the user can't wear their own rope; a cut or fire takes it all at once
            // Hits from the user themselves are ignored, so the user's own attacks never cut the
            // rope.
            if (by == rt.p) return;
            line.hp -= (tags & 0x404) != 0 ? 3 : 1;
            rt.soundAt(line.method_19538(), class_3417.field_14628, 1f, 1.2f);
            if (line.hp <= 0) endRope(rt, "ROPE CUT"); };
        // ropedAt anchors the Resolve Burst check in ropeTick and the 20-tick wait in the
        // playbook; ropeUntil is now + 120.
        s.line = l; s.roped = e; s.loop = loop; s.ropedAt = now; s.ropeUntil = now + ROPE_TICKS;
        // The tether stores the line's method_5628 id so endRope can later tell whether the
        // victim's tether still belongs to this rope.
        Status.of(e).tether = new Status.Tether(rt.p, TETHER, l.method_5628());
        Tags.show(e, K_ROPED, "ROPED " + BatchBUtil.wholeSecs(ROPE_TICKS) + "s", 0xFFFFC94A, 15);
        BatchBUtil.prompt(rt.p, 1, 50);
        rt.sound(class_3417.field_15062, 1.4f, 0.8f);
    }
    /** Lets go (why null = no tag shown). */
    static void endRope(StandRuntime rt, String why) {
        // Null-safe cleanup: with no victim it still discards the line and loop flier and clears
        // the three fields, so it is fine to call unconditionally.
        var s = (State) rt.st(); var t = s.roped;
        if (t != null) {
            var st = Status.peek(t);
            // Only clears a tether whose lineId matches this rope, leaving any tether from another
            // source on the same victim untouched.
            if (st != null && st.tether != null && s.line != null && st.tether.lineId == s.line.method_5628()) st.tether = null;
            if (!t.method_31481()) { Tags.clear(t, K_ROPED);
                // With why == null the ROPED tag is just cleared; with a reason, a short grey tag
                // replaces it, but only if the victim passes method_5805.
                if (why != null && t.method_5805()) Tags.show(t, K_ROPED, why, 0xFFF0F0F0, 16); }
        }
        if (s.line != null && !s.line.method_31481()) s.line.method_31472();
        BatchBUtil.removeFlier(s.loop);
        // ropedAt and ropeUntil are left as they were; roped() ignores them once roped and line
        // are null.
        s.line = null; s.roped = null; s.loop = null;
    }
    /** Per-tick rope upkeep: loop rides the victim, line snaps when they break far/dead, Resolve Burst cuts. */
    static void ropeTick(StandRuntime rt, State s, int now) {
        // Nothing to do when no rope state exists; this early return keeps the per-tick cost at
        // one check for idle users.
        if (s.roped == null && s.line == null) return;
        var t = s.roped;
        // Releases silently on a dead or missing victim, a level mismatch, or a distance over
        // LOOP_RANGE + 6 = 20 blocks, well beyond the 8-block tether, so the rope is only dropped
        // once the tether has clearly failed.
        if (!roped(s) || t.method_37908() != rt.level() || t.method_5739(rt.p) > LOOP_RANGE + 6) {
            endRope(rt, null); return; }
        var st = Status.of(t);
        // Any Resolve Burst recorded after the catch tick frees the victim with a visible reason;
        // a burst from before the catch does not count.
        if (st.lastBurstAt > s.ropedAt) { endRope(rt, "SHOOK THE ROPE OFF"); return; }
        if (now >= s.ropeUntil) { endRope(rt, null); return; }
        // Keeps the lasso ring centred on the victim's bounding box each tick.
        BatchBUtil.moveFlier(s.loop, t.method_5829().method_1005());
        // Refreshes the countdown tag every 10 ticks; with 37 ticks left it shows wholeSecs(37).
        if (now % 10 == 0) Tags.show(t, K_ROPED, "ROPED " + BatchBUtil.wholeSecs(s.ropeUntil - now) + "s", 0xFFFFC94A, 15);
    }
    // ====================== split machinery ======================
    /** Split arms off target. */
    static void splitArms(StandRuntime rt, class_1309 e, int ticks) {
        // unsplit first, so a new split replaces any earlier victim's seals and arm props instead
        // of stacking them.
        var s = (State) rt.st(); unsplit(rt);
        // Seals the victim's JAB and HEAVY slots for ticks through the shared seals list; the
        // returned value sets the split length below.
        int sealed = BatchBUtil.seal(e, ticks, s.seals, Slot.JAB, Slot.HEAVY);
        // The split lasts at least 20 ticks even when seal returns less, e.g. 0 sealed gives len
        // 20, 45 sealed gives 45.
        int len = Math.max(20, sealed);
        s.splitOn = e; s.splitUntil = rt.now() + len;
        var c = e.method_5829().method_1005();
        // Two arm props spawn at the victim's feet and are moved into place immediately by
        // placeArms.
        for (int i = 0; i < 2; i++) s.armPics.add(limb(rt.level(), SKIN, e.method_19538(), 0.22f, 0.62f));
        placeArms(rt, s, e, rt.now());
        Tags.show(e, K_SPLIT, "ARMS SPLIT " + BatchBUtil.wholeSecs(len) + "s", 0xFFFFC94A, 15);
        BatchBUtil.cue(e, 728, len, 0, 0, -1);
        // The prompt is capped at 40 ticks, so a 60-tick split still shows it for only 40.
        BatchBUtil.prompt(e, 10, Math.min(len, 40));
        rt.soundAt(c, class_3417.field_14770, 1.2f, 0.6f);
    }
    static void unsplit(StandRuntime rt) {
        // Unseals and removes the arm props before touching the victim, so the sealed slots are
        // released even if the victim is already gone.
        var s = (State) rt.st(); BatchBUtil.unseal(s.seals); SceneDressing.remove(s.armPics);
        if (s.splitOn != null && !s.splitOn.method_31481()) { Tags.clear(s.splitOn, K_SPLIT);
            // Cue 728 is re-sent with a zero length, matching the cue splitArms sent with length
            // len.
            BatchBUtil.cue(s.splitOn, 728, 0, 0, 0, -1); }
        s.splitOn = null; s.splitUntil = 0;
    }
    static void splitTick(StandRuntime rt, State s, int now) {
        if (s.splitOn == null) return;
        var e = s.splitOn;
        // Ends the split on a dead victim, the end tick, or a level change; the release sound
        // plays only when the victim is still alive.
        if (!BatchBUtil.live(e) || now >= s.splitUntil || e.method_37908() != rt.level()) {
            if (e != null && BatchBUtil.live(e))
                rt.soundAt(e.method_19538(), class_3417.field_14667, 1f, 1.2f);
            unsplit(rt); return; }
        // Arm props are repositioned every second tick, relying on the 2-tick teleport_duration
        // set in limb to smooth the motion between updates.
        if (now % 2 == 0) placeArms(rt, s, e, now);
        if (now % 5 == 0) { // blood wisps at the stumps
            // h rescales offsets by the victim's method_17682 over 1.8, so a value of 1.8 gives h
            // = 1 and the 1.38 stump height as written.
            double h = e.method_17682() / 1.8;
            var side = class_243.method_1030(0, e.field_6283 + 90);
            // k takes only -1 and +1, putting one particle puff 0.38 out on each side of the body.
            for (int k = -1; k <= 1; k += 2) {
                var st = e.method_19538().method_1019(side.method_1021(0.38 * k)).method_1031(0, 1.38 * h, 0);
                rt.level().method_14199(CUT, st.field_1352, st.field_1351, st.field_1350, 1, 0.03, 0.03, 0.03, 0);
            }
        }
        // Same 10-tick countdown refresh as the rope tag, measured against splitUntil.
        if (now % 10 == 0) Tags.show(e, K_SPLIT, "ARMS SPLIT " + BatchBUtil.wholeSecs(s.splitUntil - now) + "s", 0xFFFFC94A, 15);
    }
    // ---- limb props ----
    static final class_2680 SKIN   = class_2246.field_10611.method_9564();
    static final class_2680 CLOTH  = class_2246.field_10409.method_9564();
    static final class_2390 CUT = new class_2390(new Vector3f(0.75f, 0.12f, 0.12f), 0.7f);
    /**
     * Spawns one block-display prop through SceneDressing and returns it, or null when
     * SceneDressing.block does.
     */
    static class_8113 limb(class_3218 level, class_2680 state, class_243 at, float w, float h) {
        // The -w/2 shift on x and z centres a w-wide box on at instead of starting it at that
        // corner.
        var d = SceneDressing.block(level, state, at.method_1031(-w / 2, 0, -w / 2), w, h, w, 0);
        // Reads the prop's NBT, sets teleport_duration to 2 and writes it back so later position
        // updates are smoothed; a RuntimeException here is swallowed and the prop is still
        // returned.
        if (d != null) try { var t = d.method_5647(new class_2487());
            t.method_10569("teleport_duration", 2); d.method_5651(t); } catch (RuntimeException ignored) {}
        return d;
    }
    /**
     * Moves a prop with the same -w/2 centring as limb; null or method_31481-flagged props are
     * skipped so callers need no checks.
     */
    static void put(class_8113 d, class_243 at, float w) {
        if (d != null && !d.method_31481()) d.method_5859(at.field_1352 - w / 2, at.field_1351, at.field_1350 - w / 2); }
    static void placeArms(StandRuntime rt, State s, class_1309 e, int now) {
        double h = e.method_17682() / 1.8;
        var side = class_243.method_1030(0, e.field_6283 + 90);
        // toward is the flat direction from victim to user; the y component is zeroed by the (1,
        // 0, 1) scale.
        var toward = rt.p.method_19538().method_1020(e.method_19538()).method_18805(1, 0, 1);
        // A near-zero vector (user standing on the victim) falls back to field_1353 rather than
        // being normalized; otherwise arms lean 0.25 blocks toward the user.
        toward = toward.method_1027() < 1e-4 ? class_243.field_1353 : toward.method_1029().method_1021(0.25);
        for (int i = 0; i < s.armPics.size(); i++) {
            // Index 0 goes to the -1 side and every later index to +1, so only two arm props are
            // expected.
            int k = i == 0 ? -1 : 1;
            // A phase offset of 1.7 per arm keeps the two 0.06-amplitude bobs out of step.
            double bob = Math.sin(now * 0.25 + i * 1.7) * 0.06;
            put(s.armPics.get(i), e.method_19538().method_1019(side.method_1021(0.78 * k)).method_1019(toward)
                    .method_1031(0, (0.78 + bob) * h, 0), 0.22f);
        }
    }
    // ---- ult whole-piece ----
    /** Places the ultimate's pieces around e; the piece at index yank is pulled toward the user. */
    static void placePieces(StandRuntime rt, State s, class_1309 e, int now, int yank) {
        // Same h scaling as the split: a method_17682 value of 3.6 doubles every height offset.
        double h = e.method_17682() / 1.8;
        var side = class_243.method_1030(0, e.field_6283 + 90);
        var toward = rt.p.method_19538().method_1020(e.method_19538()).method_18805(1, 0, 1);
        // Unlike placeArms this keeps toward at unit length, so the yank distance below is exactly
        // 0.7 blocks.
        toward = toward.method_1027() < 1e-4 ? class_243.field_1353 : toward.method_1029();
        // head, l-arm, r-arm, l-leg, r-leg
        double[][] at = {{0, 2.0}, {-0.9, 0.9}, {0.9, 0.9}, {-0.55, -0.1}, {0.55, -0.1}};
        float[] w = {0.42f, 0.22f, 0.22f, 0.24f, 0.24f};
        // Bounded by both the prop list and the table, so fewer props than rows (after null
        // removal) never indexes out of range.
        for (int i = 0; i < s.piecePics.size() && i < at.length; i++) {
            double bob = Math.sin(now * 0.3 + i * 1.3) * 0.08;
            var p = e.method_19538().method_1019(side.method_1021(at[i][0])).method_1031(0, (Math.max(0, at[i][1]) + bob) * h, 0);
            // A yank of -1 matches no index, so every piece stays in its resting spot.
            if (i == yank) p = p.method_1019(toward.method_1021(0.7));
            put(s.piecePics.get(i), p, w[i]);
        }
    }
    static void piecesOff(StandRuntime rt, class_1309 e) {
        // Clears any previous pieces first so at most one victim's set exists at a time.
        var s = (State) rt.st(); piecesBack(rt);
        double h = e.method_17682() / 1.8;
        var level = rt.level();
        s.piecesOn = e;
        // Each prop's height is scaled by h, e.g. with h = 1 the head is 0.42 tall and each leg
        // 0.70.
        s.piecePics.add(limb(level, SKIN, e.method_19538(), 0.42f, (float) (0.42 * h)));   // head
        s.piecePics.add(limb(level, SKIN, e.method_19538(), 0.22f, (float) (0.62 * h)));   // l arm
        s.piecePics.add(limb(level, SKIN, e.method_19538(), 0.22f, (float) (0.62 * h)));   // r arm
        s.piecePics.add(limb(level, CLOTH, e.method_19538(), 0.24f, (float) (0.70 * h)));  // l leg
        s.piecePics.add(limb(level, CLOTH, e.method_19538(), 0.24f, (float) (0.70 * h)));  // r leg
        // Props SceneDressing failed to create are dropped so placePieces and piecesBack only see
        // real ones.
        s.piecePics.removeIf(d -> d == null);
        // Placed at once with no yank so the pieces appear already assembled around the victim.
        placePieces(rt, s, e, rt.now(), -1);
    }
    static void piecesBack(StandRuntime rt) {
        // Removes the props and clears piecesOn; the ultimate's per-tick placement stops because
        // it checks piecesOn == e.
        var s = (State) rt.st(); SceneDressing.remove(s.piecePics); s.piecesOn = null; }
    // ====================== kit hooks ======================
    @Override public void tick(StandRuntime rt) {
        // Rope upkeep runs before split upkeep each tick; the two are independent, so one ending
        // does not end the other.
        var s = (State) rt.st(); int now = rt.now(); ropeTick(rt, s, now); splitTick(rt, s, now); }
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Blocked hits give no Rope at all.
        if (hit.blocked) return;
        // Bullets are recognised by their olm_bullet visual and give +4, returning before the jab
        // rule so a bullet is never counted twice.
        if (hit.via instanceof StandProjectileEntity sp && "olm_bullet".equals(sp.visual())) {
            rt.addResource(4); return; }
        // The +5 applies only to hits carrying flag 1 but none of 256, 4096 or 64, and only while
        // the current action is in the JAB slot.
        if (hit.has(1) && !hit.has(256) && !hit.has(4096) && !hit.has(64)
                && rt.action != null && rt.actionSlot == Slot.JAB) rt.addResource(5);
    }
    /** The split dodge's window: halve + slide around whatever lands in it. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        var s = (State) rt.st(); int now = rt.now();
        // The guard applies only while the current action is a SplitDodge and before guardUntil;
        // hits carrying flag 32, 64 or 4096 pass through untouched.
        if (rt.action instanceof SplitDodge && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // guardUntil is zeroed so only the first qualifying hit is halved, and flag tells
            // SplitDodge.tick the dodge connected.
            s.guardUntil = 0; ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // side is the flat look turned 90 degrees, its sign picked by whether now is even, so
            // repeated dodges alternate direction.
            var f = rt.flatLook(); var side = new class_243(-f.field_1350, 0, f.field_1352).method_1021((now & 1) == 0 ? 1 : -1);
            double d = BatchBUtil.safeDistance(rt.level(), rt.p.method_19538(), side, 2.5);
            // If less than 1 block is clear that way, the opposite side is tried with the same 2.5
            // cap.
            if (d < 1.0) { side = side.method_1021(-1); // other side was wall: try back the other way
                d = BatchBUtil.safeDistance(rt.level(), rt.p.method_19538(), side, 2.5); }
            var from = rt.p.method_19538();
            // Moves only when at least 1 block is clear; e.g. d = 2.5 gives a 1.375 sideways push
            // plus 0.15 up, while d = 0.6 on both sides still halves the damage but leaves the
            // user in place.
            if (d >= 1.0) rt.velocity(side.method_1021(0.55 * d).method_1031(0, 0.15, 0));
            rt.level().method_14199(ROPE, from.field_1352, from.field_1351 + 1, from.field_1350, 16, 0.4, 0.6, 0.4, 0.02);
            rt.sound(class_3417.field_14770, 1f, 1.4f);
        }
        // Always false, so the hit still lands (halved when the guard caught it) rather than being
        // cancelled.
        return false;
    }
    /** HUD flag bit0 = someone roped: Slide Kick. */
    @Override public int hudFlags(StandRuntime rt) {
        // Bit 0 drives the Lasso's Slide Kick label and Split Apart's usable state in the HUD.
        var s = (State) rt.st(); return roped(s) ? 1 : 0; }
    @Override public void onRemove(StandRuntime rt) {
        // Null-checked because removal can happen before any State exists; afterward all four
        // cleanups run, so no rope, seal, prop or flier outlives the kit.
        var s = (State) rt.st(); if (s == null) return;
        endRope(rt, null); unsplit(rt); piecesBack(rt);
        BatchBUtil.removeFlier(s.hand); s.hand = null;
        BatchBUtil.removeFlier(s.flying); s.flying = null;
        s.guardUntil = 0; }
    // ====================== playbook ======================
    /** Playbook - lash up close, lasso from range, then spend the rope: split their arms when they come in, slide
     * the gun past them, slide in for the kick, and ULT on a weakened roped or stunned target. */
    @Override public Playbook playbook() { return new Playbook(
        "Lash from four blocks, rope them from range, then cash the rope in: split their arms when they come in, slide the gun past them, slide in for the kick")
        .range(3.6).keepAway(2.0).mobility(0.6f)
        .opt(Opt.tap(Slot.JAB).range(0, 3.6).weight(3))
        .opt(Opt.hold(Slot.HEAVY, 16).range(3.0, 6.5).weight(2))
        .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 13.0).lead(1.6).weight(5)
            .when(c -> !roped((State) c.st()) && c.meter() >= LASSO_COST).note("lasso"))
        .opt(Opt.tap(Slot.SPECIAL_2).range(0, LOOP_RANGE).weight(6).noLos()
            .when(c -> roped((State) c.st()) && c.meter() >= SPLIT_COST && c.dist < 6).note("split their arms"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, LOOP_RANGE).weight(5).noLos()
            .when(c -> roped((State) c.st()) && c.meter() >= GUN_COST).note("gun slide"))
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.ULTIMATE).range(0, 8).weight(10)
            .when(c -> c.meter() >= ULT_COST && (roped((State) c.st()) || c.targetStunned()) && c.targetHp() < 0.7f)
            .note("lonesome split"))
        // once the rope has held a second and they're at mid range: slide down it into the kick
        .custom(c -> { var s = (State) c.st();
            // Fires once the rope has held over 20 ticks and the target is between 5 and 12 blocks
            // away: close enough for the slide to reach, far enough that jabs are not the better
            // pick.
            if (roped(s) && c.now - s.ropedAt > 20 && c.dist > 5 && c.dist < 12) {
                // followUp(SIGNATURE) goes through Lasso.followUp, which forces SLIDE_KICK when
                // the rope is still live.
                c.followUp(Slot.SIGNATURE); return true; } return false; });
    }
    // ======================================================================
    //  Moves
    // ======================================================================
    /** jab - Lasso Lash (3-hit rope lash). */
    static final class LassoLash extends ChainJab {
        /**
         * Three chained strikes; the last has the most damage, reach, stun and push. The +5 Rope
         * per hit comes from onDealtHit's JAB rule, not from the strikes themselves.
         */
        LassoLash() { super("Lasso Lash", 3, 6,
            Strike.of(1.4f).reach(3.4).radius(0.5).stun(6).push(0.3).sound(class_3417.field_14596, 1.6f),
            Strike.of(1.5f).reach(3.4).radius(0.5).stun(7).push(0.3).sound(class_3417.field_14596, 1.4f),
            Strike.of(1.9f).reach(3.6).radius(0.5).stun(10).push(0.8).sound(class_3417.field_14999, 1.2f));
            // The info text is player-facing and repeats the strike numbers above, so both need
            // editing together.
            info("3 lashes of the rope, 1.4 / 1.5 / 1.9 dmg, 3.4 reach (+5 Rope a hit)");
        }
    }
    /** heavy - Sliding Fist: a charged strike whose reach grows with the charge. */
    static final class SlidingFist extends ChargedStrike {
        /**
         * The two Strikes are the low and full charge ends handed to ChargedStrike; only the full
         * one carries flags(8).
         */
        SlidingFist() { super("Sliding Fist", 70, 16,
            Strike.of(2.8f).reach(4.0).stun(10).push(0.6),
            Strike.of(4.8f).reach(6.5).stun(14).push(1.0, 0.15).flags(8));
            stamina = 10; info = "Hold up to 16 ticks: your fist slides out along the rope, 2.8 dmg at 4 reach up to "
                + "4.8 at 6.5; a full charge cracks guard";
        }
    }
    /** Z - Lasso: the loop flies to them, roping on contact. */
    static final class Lasso extends Move {
        /**
         * Costs 15 Rope and 6 stamina; canStart checks the meter and start actually spends it.
         */
        Lasso() { super("Lasso", 100); stamina = 6; resourceCost = LASSO_COST;
            info = "15 Rope. A loop flies 14 blocks: 1.2 dmg, 8 stun, and they're ROPED for 6 s (held within 8 blocks "
                + "of you). Z again: you come apart and slide down the rope to them (up to 12 ticks; a wall or a drop "
                + "stops you short), then kick (2.5 dmg, 10 stun, +5 Rope, only if you got within 3 blocks) and the "
                + "rope comes off. Cut the rope (3 blows, one cut or fire) or Resolve Burst to get free. A blocked or "
                + "missed loop: 2 s cooldown";
        }
        @Override public boolean followUp(StandRuntime rt) { var s = (State) rt.st();
            // Only when roped and not busy; the slide kick is forced into the SIGNATURE slot
            // instead of running the Lasso again.
            if (roped(s) && !rt.busy()) { StandManager.forceAction(rt, Slot.SIGNATURE, SLIDE_KICK); return true; }
            return false; }
        @Override public boolean canStart(StandRuntime rt) {
            // A denied start still puts the slot on a 20-tick cooldown.
            if (rt.resource < LASSO_COST) { rt.deny("Needs 15 Rope"); BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 20); return false; }
            return true; }
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(LASSO_COST)) return false;
            // windup(4) lines up with tick's t < 4 early return, so the loop flier only appears
            // after the windup.
            var d = ActionData.reset(rt); rt.windup(4); rt.anim(8);
            rt.sound(class_3417.field_14596, 1f, 0.7f);
            var from = rt.p.method_33571().method_1031(0, -0.3, 0);
            // The throw starts 0.3 below method_33571 and follows the look direction; d.point is
            // the loop's current tip.
            d.point = from; d.dir = rt.look().method_1029();
            var l = rope(rt);
            // A 30-tick life so a throw that never resolves still expires on its own.
            l.endAt(from.method_1019(d.dir.method_1021(0.5))); l.life = 30;
            Shots.addLine(rt, l); d.obj = l; d.target = null;
            return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt); var s = (State) rt.st();
            // After the loop resolves, the action lingers 6 more ticks as follow-through.
            if (d.fired) return t < d.firedAt + 6;
            if (!(d.obj instanceof LineEntity l) || l.method_31481()) return false;
            // Windup ticks only keep the action alive.
            if (t < 4) return true;
            if (s.flying == null) s.flying = BatchBUtil.flier(rt, "olm_lasso_loop", d.point, 1f);
            var next = d.point.method_1019(d.dir.method_1021(LOOP_SPEED));
            // Each tick sweeps the next 1.6-block segment with a 0.6 radius and checks for a wall
            // on the same segment.
            var e = BatchBUtil.sweep(rt, d.point, next, 0.6, null);
            var wall = BatchBUtil.wall(rt, d.point, next);
            // An entity wins over a wall unless its centre lies more than 0.5 blocks beyond the
            // wall point, so a target hugging a wall is still caught.
            if (e != null && (wall == null || e.method_5829().method_1005().method_1022(d.point) <= wall.method_1022(d.point) + 0.5)) {
                // The flier is handed over to the catch and s.flying is cleared so end() does not
                // remove it.
                var loop = s.flying; s.flying = null;
                BatchBUtil.moveFlier(loop, e.method_5829().method_1005());
                var h = Hit.of(rt.p, e, LOOP_DMG).via(loop).stun(8)
                    .flags(2050);
                h.origin = d.point; boolean landed = Combat.hit(h);
                d.fired = true; d.firedAt = t;
                // The rope attaches only on a landed, unblocked hit on a victim that passes
                // method_5805; d.obj is nulled so end() will not discard the line now held by
                // catchOn.
                if (landed && !h.blocked && e.method_5805()) {
                    rt.addResource(6); d.obj = null;
                    catchOn(rt, e, l, loop);
                } else {
                    // A blocked or missed loop shortens the line to 3 ticks and applies the
                    // 40-tick cooldown and 8 recovery stated in the info.
                    l.life = 3; BatchBUtil.removeFlier(loop);
                    BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 40); rt.recover(8);
                }
                return true; }
            // Range check after the sweep: at distance 12.8, 12.8 + 1.6 = 14.4 > 14, so that
            // tick's sweep of 12.8 to 14.4 is the last and the throw ends.
            if (wall != null || d.distance + LOOP_SPEED > LOOP_RANGE) {
                d.fired = true; d.firedAt = t; l.life = 3;
                BatchBUtil.removeFlier(s.flying); s.flying = null;
                BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 40); rt.recover(8); return true; }
            // Advances the tip and drags the line end and flier with it.
            d.point = next; d.distance += LOOP_SPEED; l.endAt(next);
            BatchBUtil.moveFlier(s.flying, next); return true;
        }
        /** Re-pressing Z while someone is roped queues the Slide Kick. */
        @Override public void repress(StandRuntime rt, int t) {
            // Queues a SIGNATURE press for 8 ticks, only when someone is roped.
            if (roped((State) rt.st())) { rt.pending = Slot.SIGNATURE; rt.pendingUntil = rt.now() + 8; }
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var d = ActionData.of(rt); var s = (State) rt.st();
            // Removes an in-flight loop on any ending, interrupted or not.
            BatchBUtil.removeFlier(s.flying); s.flying = null;
            // The line is discarded unless it became the holding rope, so an interrupted throw
            // leaves no stray line.
            if (d.obj instanceof LineEntity l && !l.method_31481() && s.line != l) l.method_31472();
        }
        /**
         * Bit 0 from hudFlags swaps the label to Slide Kick while a rope is live.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Slide Kick" : name; }
    }
    /** The rope follow-up: slide down the rope and kick. */
    static final class SlideKick extends Move {
        /**
         * Zero cooldown, and never bound to a slot: only Lasso.followUp starts it.
         */
        SlideKick() { super("Slide Kick", 0); }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st(); var d = ActionData.reset(rt);
            // Fails immediately if the rope was released before the forced action began.
            d.target = s.roped; if (d.target == null) return false;
            rt.anim(20); rt.sound(class_3417.field_15093, 1.2f, 1.4f);    return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt); var e = d.target;
            // A dead or level-changed target ends the kick without the rope cleanup below, which
            // ropeTick then performs on its own.
            if (!BatchBUtil.live(e) || e.method_37908() != rt.level()) return false;
            var to = e.method_19538().method_1020(rt.p.method_19538());
            // Horizontal distance only; height differences do not stop the slide.
            double dist = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
            // The slide runs while over 1.8 blocks apart and t <= 12; e.g. at 6 blocks it asks for
            // up to 1.3 clear, at 2.5 blocks up to 1.0.
            if (dist > 1.8 && t <= 12) { // slide down the rope
                double ok = BatchBUtil.safeDistance(rt.level(), rt.p.method_19538(), to, Math.min(1.3, dist - 1.5));
                // No push when 0.2 or less is clear, but the tick still returns true, so a blocked
                // slide just waits until t passes 12.
                if (ok > 0.2) rt.velocity(new class_243(to.field_1352, 0, to.field_1350).method_1029()
                    .method_1021(Math.min(1.3, ok)).method_1031(0, 0.05, 0));
                var f = rt.p.method_19538(); rt.level().method_14199(ROPE, f.field_1352, f.field_1351 + 1, f.field_1350, 4, 0.3, 0.5, 0.3, 0.01);
                return true; }
            if (!d.fired) { d.fired = true; rt.anim(12);
                // Kicks only within 3 blocks; otherwise a whiff sound and 8 recovery, and Rope is
                // gained only on an unblocked landed kick.
                if (dist <= 3.0) {
                    var h = Hit.of(rt.p, e, KICK_DMG).stun(10).push(0.9, 0.15).dir(to).flags(2049);
                    if (Combat.hit(BatchBUtil.safe(h)) && !h.blocked) rt.addResource(5);
                    rt.sound(class_3417.field_14999, 1f, 0.9f);
                } else { rt.sound(class_3417.field_14706, 0.6f, 1.4f); rt.recover(8); }
                // The rope always comes off here, hit or miss, and firedAt starts the 8-tick tail.
                endRope(rt, null); d.firedAt = t;
            }
            return t < d.firedAt + 8;
        }
    }
    /** Special 1 - Gun Slide: hand down the rope, shots back at them. */
    static final class GunSlide extends Move {
        /**
         * Costs 20 Rope; canStart checks the meter and start spends it.
         */
        GunSlide() { super("Gun Slide", 120); stamina = 6; resourceCost = GUN_COST;
            info = "20 Rope. Your gun hand comes off and slides down the rope (8 ticks) to 2 blocks past whoever is "
                + "roped, then fires 3 shots back at them, 4 ticks apart (1.1 dmg each, +4 Rope a hit) - from "
                + "behind, so a front guard doesn't stop them. Nobody roped: the hand slides 6 blocks ahead and "
                + "fires forward";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < GUN_COST) { rt.deny("Needs 20 Rope"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
            return true; }
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(GUN_COST)) return false;
            var s = (State) rt.st(); var d = ActionData.reset(rt);
            // Targets the roped victim when there is one; otherwise the hand just goes forward.
            d.target = roped(s) ? s.roped : null;
            var from = rt.p.method_33571().method_1031(0, -0.4, 0); d.point = from;
            class_243 dest;
            if (d.target != null) {
                var c = d.target.method_5829().method_1005();
                var dir = c.method_1020(from);
                var flat = new class_243(dir.field_1352, 0, dir.field_1350);
                if (flat.method_1027() < 1e-4) flat = rt.flatLook();
                // dest is 2 blocks past the victim's centre along the flat user-to-victim line, so
                // shots come from behind; a directly-above victim falls back to flatLook.
                dest = c.method_1019(flat.method_1029().method_1021(2.0));
                // If line of sight from the victim's centre to that point is blocked, the hand
                // stops only 0.8 past and 0.8 higher.
                if (!Hitbox.los(rt.level(), c, dest, rt.p)) // blocked behind them: stop just past and above instead
                    dest = c.method_1019(flat.method_1029().method_1021(0.8)).method_1031(0, 0.8, 0);
            } else {
                var r = Hitbox.blockRay(rt.level(), from, rt.look(), 6, rt.p);
                // When the ray's type is field_1333 the hand goes the full 6 blocks; otherwise it
                // stops 0.5 short of the ray's point.
                dest = r.method_17783() == class_239.class_240.field_1333 ? from.method_1019(rt.look().method_1021(6))
                    : r.method_17784().method_1020(rt.look().method_1021(0.5));
            }
            // d.dir holds the destination point here, not a direction; tick reads it that way.
            d.dir = dest;
            // Any earlier gun hand is removed before a new one is made.
            BatchBUtil.removeFlier(s.hand); s.hand = BatchBUtil.flier(rt, "olm_gun_hand", from, 1f);
            var l = rope(rt); l.endAt(from); l.life = 40; Shots.addLine(rt, l); d.obj = l;
            rt.anim(8); rt.sound(class_3417.field_14596, 1f, 1.2f);
            BatchBUtil.prompt(rt.p, 11, 20);
            return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            var s = (State) rt.st(); var d = ActionData.of(rt);
            var l = d.obj instanceof LineEntity le ? le : null;
            if (s.hand == null || s.hand.method_31481()) return false;
            class_243 at;
            // The hand moves linearly from start to dest over 8 ticks, e.g. t = 4 gives k = 0.5,
            // halfway; from tick 9 it stays at dest.
            if (t <= 8) { double k = t / 8.0; at = d.point.method_35590(d.dir, k); } else at = d.dir;
            BatchBUtil.moveFlier(s.hand, at);
            if (l != null && !l.method_31481()) l.endAt(at);
            // Bullet k fires at t = 10 + 4k, aimed at the target's centre while it lives, else
            // along the current look.
            for (int k = 0; k < BULLETS; k++) if (t == 10 + k * 4) {
                var aim = (d.target != null && BatchBUtil.live(d.target))
                    ? d.target.method_5829().method_1005().method_1020(at) : rt.look();
                var b = Shots.projectile(rt, "olm_bullet", BULLET_DMG, 5);
                b.flags(2050); b.life = 20;
                Shots.fire(rt, b, at, aim.method_1029(), 2.0);
                rt.soundAt(at, class_3417.field_15152.comp_349(), 0.35f, 2f);
                rt.level().method_14199(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350, 3, 0.05, 0.05, 0.05, 0.01);
            }
            // Runs to t = 25, leaving 7 ticks after the last shot at t = 18.
            return t < 26;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var s = (State) rt.st(); var d = ActionData.of(rt);
            // The hand and line are removed on any end, so an interrupted slide leaves neither
            // behind.
            BatchBUtil.removeFlier(s.hand); s.hand = null;
            if (d.obj instanceof LineEntity l && !l.method_31481()) l.method_31472();
            rt.sound(class_3417.field_14667, 0.8f, 1.4f);
        }
    }
    /** Special 2 - Split Apart: the roped target's arms come off and their LMB/X are sealed. */
    static final class SplitApart extends Move {
        SplitApart() { super("Split Apart", 160); stamina = 6; resourceCost = SPLIT_COST;
            info = "25 Rope, needs someone roped: their arms come off at the shoulders and hang beside them, "
                + "leaning your way - 1.5 dmg and their LMB and X are sealed for 3 s (shares the seal budget). "
                + "Nobody roped: nothing spent, 1 s cooldown";
        }
        /**
         * Acts instantly inside start and always returns false, so no tick runs; the meter is
         * checked here because there is no canStart.
         */
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            // Nothing is spent without a rope; the slot gets 20 ticks of cooldown and the user 6
            // recovery.
            if (!roped(s)) { rt.deny("Rope someone first (Z)"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); rt.recover(6); return false;
            }
            if (rt.resource < SPLIT_COST) { rt.deny("Needs 25 Rope"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
            if (!rt.spendResource(SPLIT_COST)) return false;
            var e = s.roped;
            // The hit is sent via the rope line, with origin at the user.
            var h = Hit.of(rt.p, e, SPLIT_DMG).via(s.line).slot(Slot.SPECIAL_2).stun(8)
                .flags(2080);
            h.origin = rt.p.method_19538(); Combat.hit(h);
            // Arms are split for 60 ticks only if the victim passes method_5805 after the hit.
            if (e.method_5805()) splitArms(rt, e, 60);
            rt.anim(9); return false;
        }
        /**
         * Usable in the HUD only while bit 0 from hudFlags is set.
         */
        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 1) != 0; }
    }
    /** Defensive - Split Dodge: the body parts for the next hit. */
    static final class SplitDodge extends Move {
        SplitDodge() { super("Split Dodge", 100); info =
            "10-tick window: the next hit (not binds, ultimates or damage over time) is halved as your body splits"
            + " around it, and the pieces slide 2.5 blocks to the side. Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            // The 10-tick guard window is what onIncoming checks; start returning true keeps the
            // action current, which onIncoming also requires.
            ActionData.reset(rt); ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6); rt.sound(class_3417.field_15184, 0.8f, 1.4f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            // On a whiff, 14 recovery is applied at tick 11.
            var d = ActionData.of(rt); if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10, or to tick 12 after a successful dodge.
            return t <= 10 || d.flag && t < 13; }
        /**
         * Clears the window on any end so a cancelled dodge cannot halve a later hit.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }
    /** Mobility held - Rope Ride: tether, slide, let go. */
    static final class RopeRide extends Move {
        RopeRide() { super("Rope Ride", 80); stamina = 10; input = "hold"; info =
            "Hold: the rope catches the block you aim at (14 blocks) and you slide along it until you let go or get"
            + " there. Nothing to catch: a 5-block slide ahead";
        }
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt);
            // Casts up to 14 blocks from method_33571 along the look.
            var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
            if (r.method_17783() == class_239.class_240.field_1333) {
                // With nothing to catch, a flat forward push of 1.0 with 0.2 up; start returns
                // false so no tick or end follows.
                var f = rt.flatLook(); rt.velocity(new class_243(f.field_1352 * 1.0, 0.2, f.field_1350 * 1.0));
                rt.anim(20); rt.sound(class_3417.field_15093, 1f, 1.2f);
                return false; } // nothing to catch: a short slide ahead
            var at = r.method_17784(); d.point = at;
            var l = rope(rt); l.endAt(at); l.life = 40; Shots.addLine(rt, l); d.obj = l;
            // Pulls the user toward the hit point via rt.motion; end() calls stopMotion so the
            // pull never outlives the action.
            rt.motion(3, at, 0.95, 30); rt.anim(20); rt.sound(class_3417.field_14596, 1f, 1f);
            return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt); if (d.point == null || d.flag) return false;
            // Arriving within 1.8 of the point ends the ride.
            if (rt.p.method_33571().method_1022(d.point) < 1.8) return false;
            if (t % 2 == 0) { var f = rt.p.method_19538();
                rt.level().method_14199(ROPE, f.field_1352, f.field_1351 + 1, f.field_1350, 2, 0.2, 0.4, 0.2, 0.01); }
            // A hard cap of 30 ticks, matching the 30 passed to rt.motion.
            return t < 30; }
        /**
         * Releases before tick 2 are ignored, so even a quick tap rides until tick 2's release,
         * arrival or the 30-tick cap.
         */
        @Override public void release(StandRuntime rt, int t) { if (t >= 2) ActionData.of(rt).flag = true; }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var d = ActionData.of(rt); if (d.obj instanceof LineEntity l && !l.method_31481()) l.method_31472();
            rt.stopMotion();
        }
    }
    /** Ultimate - Lonesome Split: the roped target (or the one you face within 8) comes apart piece by piece. */
    static final class LonesomeSplit extends Move {
        /**
         * An empty input string, unlike RopeRide's hold.
         */
        LonesomeSplit() { super("Lonesome Split", 850); stamina = 10; resourceCost = ULT_COST; input = "";
            info = "60 Rope. On whoever is roped (or the one you face within 8): a 10-tick telegraph (SPLIT APART"
                + " over them; step out of reach or break line of sight to stop it - nothing spent). Then their"
                + " body comes apart (head, arms and legs float off it): 6 pieces yanked, 1.2 dmg each, and put back"
                + " together for 1.8 (9 total), with LMB and X sealed for 2 s";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Checks the meter only; the 60 Rope are spent at tick 10 after the telegraph holds.
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Rope"); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true; }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st(); var d = ActionData.reset(rt);
            // Prefers the roped victim; otherwise findTarget with 8 and 40.
            d.target = roped(s) ? s.roped : BatchBUtil.findTarget(rt, 8, 40);
            rt.windup(10); rt.anim(3);
            // No target costs nothing but sets a 100-tick cooldown and 10 recovery.
            if (d.target == null) { rt.deny("Nobody to split"); rt.recover(10);
                BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100); return false; }
            Tags.show(d.target, K_ULT, "SPLIT APART!", 0xFFFF5A5A, 14);
            rt.sound(class_3417.field_15062, 1.4f, 0.5f);
            return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt); var e = d.target; var s = (State) rt.st();
            // Telegraph for ticks 0-9: every second tick, eight particles circle the target and
            // rotate with t.
            if (t < 10) {
                if (e != null && e.method_5805() && t % 2 == 0) { var c = e.method_5829().method_1005();
                    for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4 + t * 0.3;
                        rt.level().method_14199(ROPE, c.field_1352 + Math.cos(a) * 0.8, c.field_1351 + (i % 3 - 1) * 0.4,
                            c.field_1350 + Math.sin(a) * 0.8, 1, 0, 0, 0, 0); } }
                return true; }
            if (t == 10) {
                // Cancels on a dead target, on losing line of sight, or when it is over 10 blocks
                // away and not the roped victim; a roped victim is exempt from the distance check
                // but not from line of sight.
                if (!BatchBUtil.live(e) || (!roped(s) || s.roped != e) && e.method_5739(rt.p) > 10
                    || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_ULT); rt.recover(10);
                    BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100); return false; }
                // Rope is spent only here, after the telegraph holds, so a cancelled split costs
                // nothing.
                if (!rt.spendResource(ULT_COST)) return false;
                BatchBUtil.cue(e, 728, 30, 1, 0, -1);
                rt.anim(23); Tags.show(e, K_ULT, "IN PIECES", 0xFFFF5A5A, 24);
                piecesOff(rt, e);
            }
            if (t > 10 && t <= 31 && t % 2 == 0 && s.piecesOn == e && BatchBUtil.live(e)) {
                // Picks which piece to yank on even ticks: t = 14 gives 0, 16 gives 1, 20 gives 2,
                // 22 gives 3, 26 gives 4, 28 gives 5 % 5 = 0, and 12, 18, 24 and 30 give -1, no
                // yank.
                int k = (t - 10) % 3 == 0 ? (t - 10) / 3 - 1 : (t - 11) % 3 == 0 ? (t - 11) / 3 - 1 : -1;
                placePieces(rt, s, e, t, k >= 0 ? k % 5 : -1);
            }
            // Hits land at t = 13, 16, 19, 22, 25 and 28: six hits of 1.2 = 7.2, plus 1.8 at t =
            // 31 for 9 total.
            if (t > 10 && t <= 28 && (t - 10) % 3 == 0 && BatchBUtil.live(e)) {
                var c = e.method_5829().method_1005();
                var h = Hit.of(rt.p, e, 1.2f).stun(8).flags(2144);
                h.origin = rt.p.method_19538(); Combat.hit(h);
                rt.level().method_14199(ROPE, c.field_1352, c.field_1351, c.field_1350, 10, 0.5, 0.6, 0.5, 0.05);
                rt.soundAt(c, class_3417.field_14770, 1f, 0.6f + (t % 6) * 0.1f);
            }
            if (t == 31 && BatchBUtil.live(e)) {
                var h = Hit.of(rt.p, e, 1.8f).stun(12).flags(2144);
                h.origin = rt.p.method_19538(); Combat.hit(h);
                // Pieces are removed before splitArms, so the arm props replace the whole-body
                // props.
                piecesBack(rt); Tags.clear(e, K_ULT);
                // The closing 40-tick split only when the victim passes method_5805.
                if (e.method_5805()) splitArms(rt, e, 40);
                rt.soundAt(e.method_19538(), class_3417.field_14667, 1.2f, 0.5f);
            }
            // Runs to t = 33, three ticks after the reassembly.
            return t < 34;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clears the tag and pieces on any end, so an interrupted ultimate leaves no floating
            // props.
            var d = ActionData.of(rt); if (d.target != null) { Tags.clear(d.target, K_ULT); }
            piecesBack(rt); }
    }
}
