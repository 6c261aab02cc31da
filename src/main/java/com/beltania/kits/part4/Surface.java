/*
 * Gives a fighter a stand whose touch spawns a wooden double of the struck target. The double
 * walks up to them, and if they hold its gaze long enough they get a puppet status that moves them
 * as the mirror image of the double's steps. All moves and the per-tick driver share one State per
 * runtime, read through rt.st(). makeCopy, lock, endMirror and endCopy open and close the copy and
 * the mirror, and tick checks them every tick to expire, steer and reflect. Likeness is earned by
 * copying, staying near the victim, mirroring and landed copy blows, and spent by the stronger
 * moves, which the playbook also uses for NPCs.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Surface: touch a fighter and become their double. If they meet its eyes they are
 * mirrored and walk as its reflection.
 */
public class Surface extends StandKit {
    /**
     * Kind argument passed to Shots.figure when the double is spawned.
     */
    static final int COPY_KIND = 7;

    /**
     * Per-runtime state for the copy, the mirror and the moves; every tick value here is compared
     * against rt.now(). A copy is live only with both copy and victim set, and endCopy clears them
     * together.
     */
    static final class State {
        /**
         * The spawned double, null when none is out; hasCopy also treats a removed figure as no
         * copy.
         */
        SandFigureEntity copy;
        /**
         * The fighter who was copied; the mirror works through this entity's Status.
         */
        net.minecraft.class_1309 victim;
        /**
         * Tick at which tick() ends the copy; makeCopy sets it COPY_TICKS ahead.
         */
        int copyUntil;
        /**
         * face counts gaze ticks toward the 12 that call lock. mirrorUntil is the tick the mirror
         * ends, with 0 meaning none, which endMirror's early return relies on. relockAt is the
         * earliest tick the gaze test may run again.
         */
        int face, mirrorUntil, relockAt;
        /**
         * Where the copy stood on the previous tick; the mirror reflects the difference. Each
         * teleport of the copy resets it so the jump is not read as a step.
         */
        net.minecraft.class_243 lastCopyPos;
        /**
         * Set when Hit Yourself fires and cleared by lock, so it can be used once per mirror.
         */
        boolean selfStruck;
        int shieldUntil;
        boolean ultLock;
        /**
         * Box Cutter wounds: each cut entity mapped to its remaining bleed ticks, counted down in
         * tick().
         */
        final Map<net.minecraft.class_1309, Integer> bleed = new HashMap<>();
    }

    public Surface() {
        super("surface", "Surface");
        this.rig = RigFamily.HUMANOID;
        this.grounded = true;
        this.palette = new int[]{0xC8A165, 0x6B4A2B, 0xD9C27A, 0xF5E6C8};
        this.resourceName = "Likeness";
        this.resourceColor = 0xFFC8A165;
        this.extraName = "Copy s";
        // The +2/s matches tick(), which adds 0.1 per tick while the copy is within 8 blocks: 0.1
        // × 20 ticks = 2.
        this.resourceHow = "Likeness: +20 when Surface copies someone, +2/s while the "
                + "copy stands within 8 of them, +10 per mirror, +4 per blow the copy "
                + "lands. Spend it on Touch (15), Face to Face (20), Hit Yourself (25) "
                + "and Perfect Reflection (50).";
        this.role = "Mirror puppeteer";
        this.canonStats = "BBCBCC";
        this.user = "Toshikazu Hazamada";
        this.part = 4;
        this.plan = "Touch them so Surface becomes their double, march it face to face "
                + "with them, and once they meet its eyes walk them around as its "
                + "mirror image and make them hit themselves.";
        set(Slot.JAB, new WoodenFists());
        set(Slot.HEAVY, new MannequinKick());
        set(Slot.SIGNATURE, new Touch());
        set(Slot.SPECIAL_1, new FaceToFace());
        set(Slot.SPECIAL_2, new BoxCutter());
        set(Slot.DEFENSIVE, new WoodenStandIn());
        set(Slot.MOBILITY, new Swap());
        set(Slot.ULTIMATE, new PerfectReflection());
    }

    @Override public Object newState() { return new State(); }
    /**
     * 30 at start covers one Touch (15) or Face to Face (20) at once, but not Perfect Reflection
     * (50).
     */
    @Override public float startResource() { return 30; }

    // ---------- copy core (shared by moves) ----------

    static boolean hasCopy(StandRuntime rt) {
        // Every move and the playbook test the copy through this, not through s.copy alone.
        State s = (State) rt.st();
        // Live only while the figure is not removed, a victim is set and the victim passes
        // method_5805.
        return s.copy != null && !s.copy.method_31481() && s.victim != null && s.victim.method_5805();
    }

    static boolean mirrored(StandRuntime rt) {
        State s = (State) rt.st();
        // Needs a live copy as well as mirrorUntil still ahead; after endCopy mirrorUntil is 0, so
        // this is false.
        return hasCopy(rt) && rt.now() < s.mirrorUntil;
    }

    /** the copy's eye height point: where gaze is measured from */
    static net.minecraft.class_243 copyEye(SandFigureEntity c) {
        // 0.85 of the figure's method_17682 value above the point method_19538 returns. The gaze
        // tests and Swap's line-of-sight check aim here.
        return c.method_19538().method_1031(
                0, c.method_17682() * 0.85, 0);
    }

    static void makeCopy(StandRuntime rt, net.minecraft.class_1309 target) {
        State s = (State) rt.st();
        // Ending an earlier copy first keeps one double at a time. If the spawn below fails, the
        // old copy is already gone and no new one is recorded.
        endCopy(rt, false);
        SandFigureEntity f = com.beltania.moves.Shots.figure(rt, COPY_KIND);
        // Flat direction from rt.p to the target (y zeroed). When they stand almost on the same
        // spot (squared length at most 1e-4), rt.flatLook() is used instead.
        net.minecraft.class_243 to = target.method_19538()
                .method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
        net.minecraft.class_243 dir = to.method_1027() > 1.0e-4
                ? to.method_1029() : rt.flatLook();
        // The double appears between them at half the flat distance, capped at 1.5: a target 2
        // blocks away gives 1.0, one 10 blocks away gives 1.5.
        net.minecraft.class_243 at = rt.p.method_19538().method_1019(
                dir.method_1021(Math.min(1.5, to.method_1033() * 0.5)));
        // Yaw is atan2(-x, z) in degrees: (0,0,1) gives 0 and (1,0,0) gives -90. The same formula
        // turns the copy toward someone everywhere in this class.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        f.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0);
        f.method_5847(yaw);
        f.method_5636(yaw);
        // life is set 40 ticks past the COPY_TICKS window in which tick() keeps the copy.
        f.life = COPY_TICKS + 40;
        f.noSandDust = true;
        // the double wears the copied fighter's likeness
        f.wearLikeness(target);
        // it can be killed: three good blows crack the wood
        final int[] blows = {0};
        // The blow count lives in a one-element array so the lambda can change it. The first two
        // strikes show crack effects and return false; the third returns true.
        f.onStruck = by -> {
            if (++blows[0] >= 3) return true;
            rt.level().method_14199(WOOD, f.method_23317(), f.method_23318() + 1, f.method_23321(),
                    12, 0.3, 0.5, 0.3, 0.05);
            rt.soundAt(f.method_19538(), net.minecraft.class_3417.field_14808, 1f, 0.8f);
            com.beltania.net.Tags.show(f, "sf_crack", "CRACKED " + blows[0] + "/3", 0xFFFFC94A, 20);
            return false;
        };
        // State is recorded only once the level accepts the figure.
        if (!rt.level().method_8649(f)) return;
        s.copy = f;
        s.victim = target;
        s.copyUntil = rt.now() + COPY_TICKS;
        s.face = 0;
        s.mirrorUntil = 0;
        // The gaze test in tick() waits 10 ticks after a copy is made.
        s.relockAt = rt.now() + 10;
        s.lastCopyPos = f.method_19538();
        rt.addResource(20);
        rt.level().method_14199(WOOD, at.field_1352, at.field_1351 + 1, at.field_1350,
                25, 0.3, 0.6, 0.3, 0.05);
        rt.soundAt(at, net.minecraft.class_3417.field_14718, 1.2f, 0.7f);
        com.beltania.net.Tags.show(target, "sf_copied", "COPIED BY SURFACE", 0xFFC79CFF, 15);
        BatchCUtil.tell(target, "Surface copied you! Don't look your double in the eye");
    }

    static void endCopy(StandRuntime rt, boolean broken) {
        State s = (State) rt.st();
        // endMirror must run while s.victim is still set, because it uses the victim to release
        // the puppet status and clear the mirror tag.
        endMirror(rt);
        SandFigureEntity c = s.copy;
        if (c != null) {
            net.minecraft.class_243 p = c.method_19538();
            // A broken copy throws twice the chips (40 against 20) and gets a different sound and
            // pitch.
            rt.level().method_14199(WOOD, p.field_1352, p.field_1351 + 1, p.field_1350,
                    broken ? 40 : 20, 0.3, 0.6, 0.3, 0.1);
            rt.soundAt(p, broken ? net.minecraft.class_3417.field_15118
                    : net.minecraft.class_3417.field_15215, 1f, broken ? 0.9f : 1.2f);
            // Discards only a figure not yet removed, such as one already broken by its third
            // blow.
            if (!c.method_31481()) c.method_31472();
        }
        if (s.victim != null) {
            com.beltania.net.Tags.clear(s.victim, "sf_copied");
            com.beltania.net.Tags.clear(s.victim, "sf_look");
            // "COPY BROKEN" appears only when broken; the copy and gaze tags are cleared either
            // way.
            if (broken)
                com.beltania.net.Tags.show(s.victim, "sf_free", "COPY BROKEN",
                        0xFF7CFF7C, 25);
        }
        // Clearing both references makes hasCopy false right away, even before the figure is gone.
        s.copy = null;
        s.victim = null;
        s.face = 0;
    }

    /** Lock the victim into the mirror: lock duration meets the seal budget */
    static void lock(StandRuntime rt, int requested) {
        // Both callers reach this with a live copy, which the lastCopyPos line below reads.
        State s = (State) rt.st();
        net.minecraft.class_1309 v = s.victim;
        if (v == null) return;
        Status st = Status.of(v);
        // sealTicks trims the requested duration to the victim's seal budget at this tick; 0 or
        // less means no budget is left.
        int dur = st.sealTicks(rt.now(), requested);
        // face resets whether or not the lock succeeds, so a saturated victim must build the full
        // 12 again after the 40-tick wait.
        s.face = 0;
        if (dur <= 0) {
            s.relockAt = rt.now() + 40;           // saturated: lock again later
            return;
        }
        // The puppet status is written onto the victim's Status. puppetTarget starts where they
        // stand and is moved step by step in tick().
        st.puppetBy = rt.p;
        st.puppetUntil = rt.now() + dur;
        st.puppetTarget = v.method_19538();
        s.mirrorUntil = rt.now() + dur;
        // Resetting selfStruck reopens Hit Yourself for this mirror. Resetting lastCopyPos makes
        // the first reflected step start at the lock.
        s.selfStruck = false;
        s.lastCopyPos = s.copy.method_19538();
        rt.addResource(10);
        com.beltania.net.Tags.clear(v, "sf_look");
        // Seconds are rounded up, with a minimum of 1: dur 40 shows 2s and dur 5 shows 1s.
        com.beltania.net.Tags.show(v, "sf_mirror", "MIRRORED "
                + Math.max(1, (dur + 19) / 20) + "s", 0xFFFF5A5A, 15);
        rt.soundAt(v.method_19538(), net.minecraft.class_3417.field_26980, 1.5f, 0.7f);
        BatchCUtil.tell(v, "You are Surface's reflection! (Resolve Burst, or someone breaks the copy)");
    }

    static void endMirror(StandRuntime rt) {
        State s = (State) rt.st();
        // 0 means no mirror since the last end, so there is nothing to release.
        if (s.mirrorUntil == 0) return;
        s.mirrorUntil = 0;
        // 60 ticks must pass before the gaze test can lock again.
        s.relockAt = rt.now() + 60;
        s.face = 0;
        if (s.victim != null) {
            Status st = Status.peek(s.victim);
            // Only shortens a puppet status set by this runtime's rt.p, and never lengthens it, so
            // another puppeteer's status stays as it is.
            if (st != null && st.puppetBy == rt.p) st.puppetUntil = Math.min(st.puppetUntil, rt.now());
            com.beltania.net.Tags.clear(s.victim, "sf_mirror");
        }
    }

    /**
     * The copy strikes the victim if it is in reach, else the nearest other fighter,
     * and earns a little Likeness for every blow it lands.
     */
    static boolean copyStrike(StandRuntime rt, float dmg, int stun, double push,
                               double reach, net.minecraft.class_3414 sound) {
        // Reach is padded by 0.4 for both the victim check and the sphere search. Returns false
        // with no copy, and also with no target, though then the swing and sound still play.
        State s = (State) rt.st();
        SandFigureEntity c = s.copy;
        if (c == null) return false;
        copyEye(c);
        net.minecraft.class_1309 target = null;
        // priority: the victim next to the copy; else anything within reach
        if (s.victim != null && s.victim.method_5739(c) <= reach + 0.4) target = s.victim;
        else {
            // Fallback: the nearest entity by squared distance to the copy, skipping the copy and
            // any other SandFigureEntity.
            double bd = Double.MAX_VALUE;
            for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_19538(),
                    reach + 0.4)) {
                if (e == c || e instanceof SandFigureEntity) continue;
                double d = e.method_5858(c);
                if (d < bd) { bd = d; target = e; }
            }
        }
        c.method_23667(net.minecraft.class_1268.field_5808, true);
        rt.soundAt(c.method_19538(), sound, 0.9f, 1.0f);
        if (target == null) return false;
        // The copy turns to face the target before the blow.
        net.minecraft.class_243 to = target.method_19538().method_1020(c.method_19538());
        float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
        c.method_36456(yaw);
        c.method_5847(yaw);
        // The hit is owned by rt.p but routed via the copy. Origin and push direction come from
        // the copy, so knockback drives the target away from the double, not from rt.p.
        Hit h = Hit.of(rt.p, target, dmg).via(c).stun(stun).push(push).flags(1);
        h.origin = c.method_19538();
        h.pushDir = to;
        boolean landed = Combat.hit(h);
        // Each landed copy blow pays 4 Likeness.
        if (landed) {
            rt.addResource(4);
            rt.level().method_14199(WOOD, target.method_23317(), target.method_23318() + 1,
                    target.method_23321(), 6, 0.2, 0.2, 0.2, 0.05);
        }
        return landed;
    }


    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 marks a copy out and bit 2 a mirror. Move labels read these: Touch shows Revert,
        // Mannequin Kick shows Hit Yourself, and Swap shows Back Off without bit 1.
        return (hasCopy(rt) ? 1 : 0) | (mirrored(rt) ? 2 : 0);
    }

    @Override public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        // Seconds of copy left, rounded up: 239 ticks left gives ceil(11.95) = 12 and 1 tick gives
        // 1; 0 without a copy.
        return hasCopy(rt) ? (int) Math.ceil((s.copyUntil - rt.now()) / 20.0) : 0;
    }

    /**
     * 0b1000 (8) while a copy is out, else 0.
     */
    @Override public int variant(StandRuntime rt) { return hasCopy(rt) ? 0b1_000 : 0; }

    // ---------- wiring ----------

    @Override public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        // True only while a copy is out and more than 6 blocks from rt.p.
        return hasCopy(rt) && s.copy.method_5739(rt.p) > 6.0F;
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (!(rt.action instanceof WoodenStandIn) || rt.now() >= s.shieldUntil
                || hit.attacker == null || hit.has(64) || hit.has(32)
                || hit.has(4096)) return false;
        // The action flag makes WoodenStandIn.tick end the move next tick. Zeroing shieldUntil
        // limits the shield to one hit.
        com.beltania.moves.ActionData.of(rt).flag = true;
        s.shieldUntil = 0;
        hit.damage *= 0.5f;
        net.minecraft.class_1309 a = hit.attacker;
        rt.sound(net.minecraft.class_3417.field_14808, 1.5f, 0.6f);
        rt.particles(WOOD, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8))
                .method_1031(0, 1, 0), 15, 0.3, 0.05);
        // The counter needs flag 1 and an attacker within 4.5 blocks. It runs one tick later and
        // is dropped if the attacker has died by then.
        if (hit.has(1) && a.method_5739(rt.p) < 4.5) {
            rt.schedule(1, () -> {
                if (!a.method_5805()) return;
                Hit back = Hit.of(rt.p, a, 1.5f).stun(8).flags(144);
                back.origin = rt.p.method_19538();
                Combat.hit(back);
            });
            BatchCUtil.tell(a, "You punched solid wood!");
        }
        // Returns false on every path, an absorbed hit included.
        return false;
    }

    @Override public void onDesummon(StandRuntime rt) { endCopy(rt, false); }
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        endCopy(rt, false);
        // Bleed tags are cleared only on removal; onDesummon leaves the bleed map running.
        for (net.minecraft.class_1309 e : s.bleed.keySet())
            com.beltania.net.Tags.clear(e, "sf_bleed");
        s.bleed.clear();
    }

    @Override
    public void tick(StandRuntime rt) {
        // Each tick the wounds bleed first, whether or not a copy is out; the copy upkeep after
        // them stops early when there is no copy.
        State s = (State) rt.st();
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();

        // Box Cutter wounds
        for (java.util.Map.Entry<net.minecraft.class_1309, Integer> en :
                new java.util.ArrayList<>(s.bleed.entrySet())) {
            // The loop walks a snapshot list, so removing from s.bleed cannot disturb it; this
            // skips any entry removed since the snapshot. The entries are the HashMap's own, so
            // setValue writes the new count back into the map.
            if (!s.bleed.containsKey(en.getKey())) continue;
            net.minecraft.class_1309 e = en.getKey();
            // A cut starts at 81, so left runs from 80 down to 1. Damage lands at 80, 60, 40 and
            // 20: four 0.25 hits make 1 HP over 4 s. At 0 the entry is dropped before any hit.
            int left = en.getValue() - 1;
            if (!e.method_5805() || left <= 0) {
                com.beltania.net.Tags.clear(e, "sf_bleed");
                s.bleed.remove(en.getKey());
                continue;
            }
            en.setValue(left);
            if (left % 20 == 0) {
                Hit h = Hit.of(rt.p, e, 0.25f).flags(4240);
                h.origin = e.method_19538();
                Combat.hit(h);
            }
            // The tag is refreshed every 10 ticks and a red particle is spawned every 5.
            if (left % 10 == 0)
                com.beltania.net.Tags.show(e, "sf_bleed", "BLEEDING", 0xFFFF5A5A, 15);
            if (left % 5 == 0)
                level.method_14199(new net.minecraft.class_2390(
                        new org.joml.Vector3f(0.7f, 0.05f, 0.05f), 0.8f),
                        e.method_23317(), e.method_23318() + 0.6, e.method_23321(),
                        1, 0.2, 0.2, 0.2, 0);
        }

        if (s.copy == null) return;
        SandFigureEntity c = s.copy;
        net.minecraft.class_1309 v = s.victim;
        // The copy ends if the figure was removed, the victim died or is in another level than
        // rt.p, the window ran out, or the copy is over 32 blocks from rt.p. Broken effects show
        // only when the figure itself was removed.
        if (c.method_31481() || v == null || !v.method_5805()
                || v.method_37908() != rt.p.method_37908()
                || now >= s.copyUntil || c.method_5739(rt.p) > 32.0F) {
            endCopy(rt, c.method_31481());
            return;
        }

        net.minecraft.class_243 cp = c.method_19538();
        // Flat copy-to-victim vector, reused for facing, the approach step and the mirror normal.
        net.minecraft.class_243 to = v.method_19538().method_1020(cp).method_18805(1, 0, 1);
        double dist = to.method_1033();
        // Below 1e-3 the direction means nothing, so the copy keeps its current yaw.
        float yaw = dist > 1.0e-3
                ? (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350))
                : c.method_36454();

        // once Perfect Reflection's blows start, the copy stops turning toward them
        boolean staged = rt.action instanceof PerfectReflection && rt.actionT >= 18;
        if (!staged) { c.method_36456(yaw); c.method_5847(yaw); c.method_5636(yaw); }

        Status vst = Status.of(v);
        if (mirrored(rt)) {
            // The mirror holds only while the victim's puppet status is still active and still
            // from rt.p; otherwise endMirror releases it below.
            if (vst.puppetBy == rt.p && vst.puppeted(now)) {
                // the copy walks as Surface's user moves
                net.minecraft.class_243 m = rt.moveVec == null ? net.minecraft.class_243.field_1353
                        : new net.minecraft.class_243(rt.moveVec.field_1352, 0,
                        rt.moveVec.field_1350);
                // rt.moveVec is flattened and capped at 0.3 per tick, and null means standing
                // still. The copy's vertical velocity is kept, so it still falls.
                if (m.method_1033() > 0.3) m = m.method_1029().method_1021(0.3);
                c.method_18800(m.field_1352, c.method_18798().field_1351, m.field_1350);
                // reflect the copy's latest step in the mirror between it and the victim
                net.minecraft.class_243 d = cp.method_1020(s.lastCopyPos == null ? cp : s.lastCopyPos)
                        .method_18805(1, 0, 1);
                // By default the puppet target is the victim's own spot, so without a usable step
                // they stand still.
                net.minecraft.class_243 target = v.method_19538();
                // d is the copy's flat step since the last tick and n points from copy to victim.
                // d − 2(d·n)n mirrors d across the plane between them. With n = (0,0,1), a step
                // toward the victim, d = (0,0,0.2), becomes (0,0,-0.2), so the victim steps toward
                // the copy, while a sideways (0.2,0,0) stays (0.2,0,0). Steps of 0.02 blocks or
                // less (squared 4e-4) are ignored.
                if (d.method_1027() > 4.0e-4 && dist > 1.0e-3) {
                    net.minecraft.class_243 n = to.method_1029();
                    net.minecraft.class_243 refl = d.method_1020(
                            n.method_1021(2.0 * d.method_1026(n)));
                    net.minecraft.class_243 step = v.method_19538().method_1019(
                            refl.method_1029().method_1021(1.2));
                    // The target is 1.2 blocks along the reflected step, used only if safeStand
                    // accepts it.
                    if (BatchCUtil.safeStand(level, step)) target = step;
                }
                vst.puppetTarget = target;
                if (now % 10 == 0)
                    com.beltania.net.Tags.show(v, "sf_mirror", "MIRRORED "
                            + Math.max(1, (s.mirrorUntil - now + 19) / 20) + "s", 0xFFFF5A5A, 15);
                if (now % 4 == 0) {
                    // A particle at the midpoint, between copy and victim, every 4 ticks.
                    net.minecraft.class_243 mid = cp.method_1019(v.method_19538()).method_1021(0.5);
                    level.method_14199(net.minecraft.class_2398.field_11207, mid.field_1352,
                            mid.field_1351 + 1, mid.field_1350, 1, 0.05, 0.5, 0.05, 0);
                }
            } else {
                endMirror(rt);
            }
        } else {
            // close the distance to face-to-face
            if (dist > 3.0) {
                // The copy closes in at 0.24 blocks per tick until within 3, then stops
                // horizontally.
                net.minecraft.class_243 step = to.method_1029().method_1021(0.24);
                double vy = c.method_18798().field_1351;
                // An upward 0.42 when both flags tested here hold, so the copy can hop.
                if (c.field_5976 && c.method_24828()) vy = 0.42;
                c.method_18800(step.field_1352, vy, step.field_1350);
            } else {
                c.method_18800(0, c.method_18798().field_1351, 0);
            }
            // the reflection test: does the victim look at what it sees?
            if (now >= s.relockAt && !(rt.action instanceof PerfectReflection)) {
                // The gaze test waits for relockAt and is skipped during Perfect Reflection, which
                // runs its own check at tick 16. It needs the victim within 12 blocks and facing
                // the copy's eye within 50.
                boolean looking = v.method_5739(c) <= 12.0
                        && BatchCUtil.facing(v, copyEye(c), 50.0);
                // Each looking tick adds 1 and each other tick takes 2, with a floor of 0. For
                // example, 8 looking ticks then 2 away leaves 4. The shown percentage is face ×
                // 100 / 12, so 6 shows 50%.
                s.face = looking ? s.face + 1 : Math.max(0, s.face - 2);
                if (s.face > 0) {
                    if (now % 3 == 0)
                        com.beltania.net.Tags.show(v, "sf_look", "MEETING YOUR REFLECTION "
                                + Math.min(100, s.face * 100 / 12) + "%", 0xFFFFC94A, 8);
                } else com.beltania.net.Tags.clear(v, "sf_look");
                // 12 looking ticks lock for a requested 40 ticks, trimmed by the seal budget.
                if (s.face >= 12) lock(rt, 40);
            }
        }
        // Set on both branches, so the next reflection sees exactly one tick of movement.
        s.lastCopyPos = cp;
        // 0.1 per tick within 8 blocks, 2 per second.
        if (dist <= 8.0) rt.addResource(0.1f);
        if (now % 10 == 0)
            com.beltania.net.Tags.show(v, "sf_copied", "COPIED BY SURFACE", 0xFFC79CFF, 15);
        // a screw glint at the copy's head
        if (now % 10 == 0) {
            net.minecraft.class_243 head = copyEye(c).method_1019(
                    c.method_5720().method_18805(1, 0, 1).method_1029().method_1021(0.3))
                    .method_1031(0, 0.2, 0);
            level.method_14199(SCREW, head.field_1352, head.field_1351, head.field_1350,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * Block-break particles for every wood-chip effect in this class.
     */
    static final net.minecraft.class_2388 WOOD = new net.minecraft.class_2388(
            net.minecraft.class_2398.field_11217,
            net.minecraft.class_2246.field_10161.method_9564());
    static final net.minecraft.class_2390 SCREW = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.85f, 0.75f, 0.45f), 0.6f);
    /**
     * 240 ticks, the 12 s that Touch's info gives.
     */
    static final int COPY_TICKS = 240;
    static final int LOOK_TICKS = 12;      // 0.6 s of an actual meeting of eyes
    static final double MIRROR_RANGE = 12.0;
    static final int TOUCH_WINDUP = 4;
    static final int COPY_BLOWS = 3;

    // ---------- moves ----------

    /** 2 blows, 3 blocks */
    static final class WoodenFists extends ChainJab {
        /**
         * Two strikes with reach 3.0: 1.7 then 2.1 damage.
         */
        WoodenFists() {
            super("Wooden Fists", 3, 5,
                Strike.of(1.7f).reach(3.0).stun(6).push(0.4).sound(net.minecraft.class_3417.field_14808, 1.2f),
                Strike.of(2.1f).reach(3.0).stun(9).push(0.9).sound(net.minecraft.class_3417.field_14808, 0.8f));
            info("2 wooden punches, 3 blocks: 1.7 + 2.1 dmg. With a copy out, the "
                    + "copy throws them at whoever is next to it");
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Without a copy the inherited chain runs unchanged.
            if (!hasCopy(rt)) return super.tick(rt, t);
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            // d.count picks which strike from hits this press throws.
            int i = d.count;
            int sl = rt.actionSlot.ordinal();
            int w = rt.kit.ticks(rt, windup);
            // At the end of windup the copy throws the strike at reach 2.8 instead of rt.p. The
            // chain index and time are stored so the next press continues the chain.
            if (t == w) {
                Strike st = hits[i];
                boolean landed = copyStrike(rt, st.damage, st.stun, st.push, 2.8, st.sound);
                rt.chain[sl] = i + 1;
                rt.chainAt[sl] = rt.now();
                // After the last strike the chain resets to 0, and the cooldown covers
                // lastRecovery plus chainCooldown, both scaled by ticks().
                if (i == hits.length - 1) {
                    rt.chain[sl] = 0;
                    if (chainCooldown > 0) rt.setCooldown(rt.actionSlot,
                            rt.kit.ticks(rt, lastRecovery + chainCooldown));
                    rt.kit.onChainFinished(rt, landed);
                }
            }
            boolean last = i == hits.length - 1;
            // The action lasts the windup plus recovery, with lastRecovery after the final strike.
            return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
        }
    }

    /** kick (the copy kicks when out), or Hit Yourself while mirrored */
    static final class MannequinKick extends Move {
        MannequinKick() {
            super("Mannequin Kick", 80);
            stamina = 8;
            info = "7-tick windup, 3.2 blocks: 4.5 dmg, 14 stun (with a copy out, the "
                    + "copy kicks instead, for the same). Mirrored, 25 Likeness: Hit "
                    + "Yourself - 8-tick telegraph, the copy strikes its own face and "
                    + "they do too: 4 dmg, unblockable, 12 stun (once per mirror)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.reset(rt);
            // Hit Yourself is picked at start: mirrored, unused this mirror, and 25 Likeness on
            // hand. The choice is kept in d.flag, fresh from reset, so tick follows the same
            // branch throughout.
            d.flag = mirrored(rt) && !s.selfStruck && rt.resource >= 25;
            if (d.flag) {
                rt.spendResource(25);
                s.selfStruck = true;
                rt.anim(11);
                rt.windup(8);
                com.beltania.net.Tags.show(s.victim, "sf_self", "HIT YOURSELF",
                        0xFFFF5A5A, 12);
                rt.soundAt(s.victim.method_19538(), net.minecraft.class_3417.field_15053, 1.2f, 0.6f);
                return true;
            }
            rt.anim(12);
            rt.windup(7);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            State s = (State) rt.st();
            if (d.flag) {
                // The self-blow lands at tick 8 only if the mirror still holds; the 25 Likeness
                // was spent at start either way.
                if (t == 8 && mirrored(rt)) {
                    s.copy.method_23667(net.minecraft.class_1268.field_5808, true);
                    net.minecraft.class_1309 v = s.victim;
                    // 4 damage from rt.p to the victim, with origin at the victim's own position.
                    Hit h = Hit.of(rt.p, v, 4f).stun(12).flags(16);
                    h.origin = v.method_19538();
                    Combat.hit(h);
                    // the victim swings at themselves too
                    v.method_23667(net.minecraft.class_1268.field_5808, true);
                    rt.soundAt(v.method_19538(), net.minecraft.class_3417.field_14840, 1.2f, 0.7f);
                }
                // Both branches last 14 ticks.
                return t < 14;
            }
            if (t == 7) {
                // With a copy out, the copy delivers the same 4.5 damage, 14 stun and 1.2 push at
                // reach 3.2; otherwise the kick counts as landed if Strike.hit returns anyone.
                boolean landed = hasCopy(rt)
                        ? copyStrike(rt, 4.5f, 14, 1.2, 3.2, net.minecraft.class_3417.field_14999)
                        : !Strike.of(4.5f).reach(3.2).stun(14).push(1.2)
                                .sound(net.minecraft.class_3417.field_14999, 0.9f)
                                .hit(rt).isEmpty();
                // A whiff adds 10 ticks of recovery.
                if (!landed) rt.recover(10);
            }
            return t < 14;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Hit Yourself" : name;
        }
    }

    /** touch them through guard and become their double; again to revert */
    static final class Touch extends Move {
        Touch() {
            super("Touch", 160);
            resourceCost = 15;
            stamina = 6;
            uninterruptible();
            info = "15 Likeness, 4-tick lunge (3.8 blocks): Surface touches them (goes "
                    + "through guard, and a blow in the windup doesn't stop it) and "
                    + "becomes their copy for 12 s (+20). The copy walks up face to "
                    + "face; if they look it in the eye (within 12 blocks) for 0.6 s "
                    + "they are mirrored for 2 s (seal budget). 3 blows break the copy. "
                    + "Z again: revert";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // Pressed again with a copy out and not busy, Touch reverts the copy instead of
            // starting.
            if (hasCopy(rt) && !rt.busy()) { endCopy(rt, false); return true; }
            return false;
        }

        @Override public boolean canStart(StandRuntime rt) {
            // Checked here so that start can spend the 15 unconditionally.
            if (rt.resource < 15) { rt.deny("Touch needs 15 Likeness"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            rt.anim(9);
            rt.windup(4);
            rt.sound(net.minecraft.class_3417.field_15053, 1.2f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                // At the end of the 4-tick lunge the move searches 3.8 blocks for a target;
                // finding none adds 12 recovery.
                net.minecraft.class_1309 e = BatchCUtil.findTarget(rt, 3.8, 40);
                if (e == null) { rt.recover(12); return t < 10; }
                Hit h = Hit.of(rt.p, e, 0.5f).stun(6)
                        .flags(160);
                // The copy is made only if the touch hit lands. A failed hit adds 10 recovery, and
                // the 15 Likeness stays spent.
                if (Combat.hit(h)) makeCopy(rt, e); else rt.recover(10);
            }
            return t < 10;
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Revert" : name;
        }
    }

    /** copy stands 2.5 blocks in front of their eyes: half-way to a mirror */
    static final class FaceToFace extends Move {
        FaceToFace() {
            super("Face to Face", 120);
            resourceCost = 20;
            stamina = 6;
            info = "Copy out, 20 Likeness: 8-tick tell (wood chips where it will "
                    + "stand), then the copy appears 2.5 blocks in front of their eyes, "
                    + "half-way to a mirror. Look away!";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Face to Face needs 20 Likeness"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // With no copy the move is denied with a 10-tick cooldown and nothing spent.
            if (!hasCopy(rt)) {
                rt.deny("Surface hasn't copied anyone");
                rt.setCooldown(rt.actionSlot, 10);
                return false;
            }
            State s = (State) rt.st();
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.reset(rt);
            rt.anim(11);
            // Likeness is spent only once a spot in front of the victim is found.
            net.minecraft.class_243 dest = frontOfEyes(rt, s.victim, s.copy);
            if (dest == null) {
                rt.deny("No room in front of them");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                rt.recover(8);
                return false;
            }
            rt.spendResource(20);
            d.point = dest;
            rt.windup(8);
            rt.soundAt(dest, net.minecraft.class_3417.field_15053, 1.2f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            // A missing point ends the move.
            if (d.point == null) return false;
            // Chips on even ticks 0 to 6 mark where the copy will arrive.
            if (t < 8 && t % 2 == 0)
                rt.level().method_14199(WOOD, d.point.field_1352, d.point.field_1351 + 1,
                        d.point.field_1350, 4, 0.25, 0.5, 0.25, 0);
            // The teleport happens only if the copy survived the tell. Velocity is zeroed and
            // lastCopyPos set to the point, so the mirror does not read the jump as a step.
            if (t == 8 && hasCopy(rt)) {
                State s = (State) rt.st();
                net.minecraft.class_243 to = s.victim.method_19538().method_1020(d.point);
                float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
                s.copy.method_5808(d.point.field_1352, d.point.field_1351, d.point.field_1350, yaw, 0);
                s.copy.method_5847(yaw);
                s.copy.method_18799(net.minecraft.class_243.field_1353);
                s.lastCopyPos = d.point;
                // appearing right in front of them counts as half a look already
                if (!mirrored(rt) && rt.now() >= s.relockAt) s.face = Math.max(s.face, 6);
                rt.soundAt(d.point, net.minecraft.class_3417.field_14897, 1.2f, 0.8f);
            }
            return t < 10;
        }
    }

    /** the spot 2.5 blocks in front of their eyes, or null if the copy doesn't fit there,
     *  they can't see it or it isn't safe to stand on */
    static net.minecraft.class_243 frontOfEyes(StandRuntime rt, net.minecraft.class_1309 v,
                                                SandFigureEntity copy) {
        // The victim's flat look direction; looking straight up or down falls back to (0,0,1).
        net.minecraft.class_243 f = v.method_5720().method_18805(1, 0, 1);
        f = f.method_1027() < 1.0e-4 ? new net.minecraft.class_243(0, 0, 1) : f.method_1029();
        net.minecraft.class_243 dest = v.method_19538().method_1019(f.method_1021(2.5));
        // Snaps to the floor that floorY finds from half a block above; NaN keeps the unsnapped
        // height.
        double y = SceneDressing.floorY(rt.level(), dest.field_1352, dest.field_1351 + 0.5, dest.field_1350);
        if (!Double.isNaN(y)) dest = new net.minecraft.class_243(dest.field_1352, y, dest.field_1350);
        // The copy's current box, shifted by the offset to dest, must be free for the copy.
        net.minecraft.class_243 off = dest.method_1020(copy.method_19538());
        net.minecraft.class_238 box = copy.method_5829().method_989(off.field_1352, off.field_1351, off.field_1350);
        if (!rt.level().method_8587(copy, box)) return null;
        // The spot needs line of sight from the victim's eye to 1.5 blocks above it.
        if (!Hitbox.los(rt.level(), v.method_33571(), dest.method_1031(0, 1.5, 0), v)) return null;
        if (!BatchCUtil.safeStand(rt.level(), dest)) return null;
        return dest;
    }

    /** 3 blocks, cuts the strings; bleeds */
    static final class BoxCutter extends Move {
        BoxCutter() {
            super("Box Cutter", 90);
            stamina = 6;
            info = "5-tick windup, 3-block slash (60 degrees): 2.5 dmg, 8 stun, cuts "
                    + "strings; the cut bleeds 1 HP over 4 s";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(14);
            rt.windup(5);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                List<net.minecraft.class_1309> hit = Strike.of(2.5f).reach(3.0).arc(60)
                        .stun(8).push(0.4)
                        .flags(1025)
                        .sound(net.minecraft.class_3417.field_14975, 1.4f).hit(rt);
                State s = (State) rt.st();
                for (net.minecraft.class_1309 e : hit) {
                    if (e instanceof SandFigureEntity) continue;
                    // 81 ticks gives the four bleed hits traced in tick(). A second cut restarts
                    // the count rather than stacking, and figures never bleed.
                    s.bleed.put(e, 81);
                }
                // A whiff adds 8 recovery; the move lasts 11 ticks.
                if (hit.isEmpty()) rt.recover(8);
            }
            return t < 11;
        }
    }

    /** shield: half its damage, and the puncher hurts their hand on the wood */
    static final class WoodenStandIn extends Move {
        WoodenStandIn() {
            super("Wooden Stand-in", 120);
            info = "10-tick window: a hit (not binds or ultimates) deals half; a melee "
                    + "attacker hurts their hand on the wood (1.5, 8 stun). Whiff = 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            // The 10-tick shieldUntil is the window onIncoming checks.
            com.beltania.moves.ActionData.reset(rt);
            ((State) rt.st()).shieldUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14718, 1.0f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            // onIncoming sets d.flag on a block, which ends the move at once. With no block, tick
            // 11 adds 14 recovery as the move ends.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 && !d.flag;
        }

        /**
         * Clears shieldUntil however the move ends, so the window cannot outlast the action.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).shieldUntil = 0;
        }
    }

    /** trade places with the copy */
    static final class Swap extends Move {
        Swap() {
            super("Swap", 80);
            stamina = 8;
            info = "Copy out (20 blocks, in sight): you and the copy trade places - "
                    + "get out of a corner and leave your double standing in front of "
                    + "them. No copy: hop 4 blocks back";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(20);
            // A swap needs the copy within 20 blocks and a clear line from rt.p's eye to the
            // copy's eye; otherwise the move hops back.
            if (hasCopy(rt) && s.copy.method_5739(rt.p) <= 20
                    && Hitbox.los(rt.level(), rt.p.method_33571(), copyEye(s.copy), rt.p)) {
                net.minecraft.class_243 me = rt.p.method_19538(), cp = s.copy.method_19538();
                // both bodies must fit where they'd swap to: no shoving either into a wall
                net.minecraft.class_243 dm = cp.method_1020(me);
                net.minecraft.class_238 mine = rt.p.method_5829()
                        .method_989(dm.field_1352, dm.field_1351, dm.field_1350);
                net.minecraft.class_238 its = s.copy.method_5829()
                        .method_989(-dm.field_1352, -dm.field_1351, -dm.field_1350);
                if (!rt.level().method_8587(rt.p, mine)
                        || !rt.level().method_8587(s.copy, its)) {
                    net.minecraft.class_243 back = rt.flatLook().method_1021(-1.0);
                    // The hop: 0.9 backward along the flat look and 0.38 up.
                    rt.velocity(new net.minecraft.class_243(back.field_1352 * 0.9, 0.38,
                            back.field_1350 * 0.9));
                    rt.sound(net.minecraft.class_3417.field_15053, 1.0f, 1.4f);
                    return false;
                }
                rt.level().method_14199(WOOD, me.field_1352, me.field_1351 + 1, me.field_1350,
                        12, 0.3, 0.5, 0.3, 0.05);
                rt.level().method_14199(WOOD, cp.field_1352, cp.field_1351 + 1, cp.field_1350,
                        12, 0.3, 0.5, 0.3, 0.05);
                // rt.p keeps its own yaw and pitch; the copy keeps its yaw with pitch 0.
                rt.p.field_13987.method_14363(cp.field_1352, cp.field_1351, cp.field_1350,
                        rt.p.method_36454(), rt.p.method_36455());
                s.copy.method_5808(me.field_1352, me.field_1351, me.field_1350,
                        s.copy.method_36454(), 0);
                // lastCopyPos is set to the new spot so an active mirror does not reflect the
                // swap.
                s.lastCopyPos = me;
                rt.p.field_6017 = 0;
                rt.sound(net.minecraft.class_3417.field_15053, 1.2f, 1.2f);
            } else {
                net.minecraft.class_243 back = rt.flatLook().method_1021(-1.0);
                rt.velocity(new net.minecraft.class_243(back.field_1352 * 0.9, 0.38,
                        back.field_1350 * 0.9));
                rt.sound(net.minecraft.class_3417.field_15053, 1.0f, 1.4f);
            }
            // Every path returns false.
            return false;
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? name : "Back Off";
        }
    }

    /** The ultimate: stage it, warn them, mirror them, and the copy beats itself */
    static final class PerfectReflection extends Move {
        PerfectReflection() {
            super("Perfect Reflection", 800);
            resourceCost = 50;
            info = "Copy out, 50 Likeness: the copy steps in 2.5 blocks in front of "
                    + "their eyes (if there is room), then a 16-tick telegraph (it "
                    + "freezes and stares; they are warned). If they still face it "
                    + "(75 degrees, 14 blocks) they are mirrored and the copy beats "
                    + "itself: 4 x 2.2 unblockable on them, then it shatters. Looked "
                    + "away: the copy cracks. Hitting you stops it";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) { rt.deny("Needs 50 Likeness"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // With no copy the move is denied with a 20-tick cooldown before anything is spent.
            if (!hasCopy(rt)) {
                rt.deny("Surface hasn't copied anyone");
                rt.setCooldown(rt.actionSlot, 20);
                return false;
            }
            State s = (State) rt.st();
            rt.anim(7);
            rt.spendResource(50);
            com.beltania.moves.ActionData.reset(rt);
            // Any running mirror ends first, also setting relockAt 60 ticks ahead; lock at tick 16
            // does not check relockAt.
            endMirror(rt);
            // restage the copy in front of their eyes if there is room
            net.minecraft.class_243 dest = frontOfEyes(rt, s.victim, s.copy);
            // With no room the copy stays where it stands; its velocity is zeroed either way.
            if (dest != null) {
                net.minecraft.class_243 to = s.victim.method_19538().method_1020(dest);
                float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
                s.copy.method_5808(dest.field_1352, dest.field_1351, dest.field_1350, yaw, 0);
                s.copy.method_5847(yaw);
                s.lastCopyPos = dest;
                rt.level().method_14199(WOOD, dest.field_1352, dest.field_1351 + 1, dest.field_1350,
                        12, 0.25, 0.5, 0.25, 0.02);
            }
            s.copy.method_18799(net.minecraft.class_243.field_1353);
            rt.windup(16);
            com.beltania.net.Tags.show(s.victim, "sf_ult", "PERFECT REFLECTION - LOOK AWAY!",
                    0xFFFF5A5A, 18);
            rt.soundAt(s.victim.method_19538(), net.minecraft.class_3417.field_43154, 1.5f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            com.beltania.moves.ActionData d = com.beltania.moves.ActionData.of(rt);
            // Losing the copy at any point ends the move.
            if (!hasCopy(rt)) return false;
            SandFigureEntity c = s.copy;
            net.minecraft.class_1309 v = s.victim;
            // Horizontal velocity is zeroed every tick of the move, and the vertical is kept.
            c.method_18800(0, c.method_18798().field_1351, 0);   // it stands and stares
            // A rising tone every 4 telegraph ticks, with pitch 0.6 + 0.04t: 0.6 at t 0 up to 1.08
            // at t 12.
            if (t < 16 && t % 4 == 0)
                rt.soundAt(c.method_19538(), net.minecraft.class_3417.field_26980, 1.2f, 0.6f + t * 0.04f);
            if (t == 16) {
                com.beltania.net.Tags.clear(v, "sf_ult");
                // Checked once at tick 16, with a wider gaze than the normal test: 75 within 14
                // blocks.
                boolean facing = v.method_5739(c) <= 14.0F
                        && BatchCUtil.facing(v, copyEye(c), 75);
                if (!facing) {
                    // looked away: the copy cracks
                    com.beltania.net.Tags.show(v, "sf_free", "LOOKED AWAY", 0xFF7CFF7C, 25);
                    endCopy(rt, true);
                    return false;
                }
                // The flag is set whatever duration lock gets from the 50 requested, so the blows
                // follow regardless.
                d.flag = true;
                lock(rt, 50);
                com.beltania.net.Tags.show(v, "sf_ult", "PERFECT REFLECTION", 0xFFFF5A5A, 25);
            }
            // Four blows at ticks 18, 24, 30 and 36, 4 × 2.2 = 8.8 in all. t % 12 == 0 picks the
            // main hand at 24 and 36 and the other hand at 18 and 30.
            if (d.flag && (t == 18 || t == 24 || t == 30 || t == 36)) {
                // the copy alternates hands; they strike themselves
                c.method_23667(t % 12 == 0 ? net.minecraft.class_1268.field_5808
                        : net.minecraft.class_1268.field_5810, true);
                v.method_23667(net.minecraft.class_1268.field_5808, true);
                Hit h = Hit.of(rt.p, v, 2.2f).stun(8).flags(80);
                h.origin = v.method_19538();
                Combat.hit(h);
                rt.soundAt(v.method_19538(), net.minecraft.class_3417.field_14840, 1.2f, 0.8f + t * 0.01f);
                rt.level().method_14199(WOOD, c.method_23317(), c.method_23318() + 1.2,
                        c.method_23321(), 6, 0.2, 0.2, 0.2, 0.05);
            }
            // At tick 38 the copy shatters with broken effects, ending the copy and the mirror.
            if (t == 38) {
                // then the copy shatters
                endCopy(rt, true);
                return false;
            }
            return true;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // The warning tag is cleared whether or not the move was interrupted.
            if (s.victim != null) com.beltania.net.Tags.clear(s.victim, "sf_ult");
        }
    }


    // ---------- playbook ----------

    private static boolean npcCopyOn(Ctx c) {
        // A copy counts for the NPC only when its victim is the current target.
        return hasCopy(c.rt) && ((State) c.st()).victim == c.target;
    }

    private static boolean npcCopyNear(Ctx c, double r) {
        return npcCopyOn(c) && ((State) c.st()).copy.method_5739(c.target) <= r;
    }

    private static boolean npcFacingCopy(Ctx c, double deg) {
        if (!npcCopyOn(c)) return false;
        SandFigureEntity cp = ((State) c.st()).copy;
        // Uses the same 12-block range as the gaze test, with a caller-chosen angle.
        return c.target.method_5739(cp) <= 12.0F
                && BatchCUtil.facing(c.target, copyEye(cp), deg);
    }

    @Override
    public com.beltania.npc.Playbook playbook() {
        // The opts below weigh each move by copy and mirror state. Touch only without a copy, Face
        // to Face only with the gaze test armed and no mirror, and Hit Yourself at top weight 8
        // while mirrored. The copy jabs and kicks only near the target, with no line of sight
        // needed. The ultimate requires a 40 stare, or 70 while mirrored.
        return new com.beltania.npc.Playbook("Mirror puppeteer: touch them (through "
                + "guard) to make Surface their double, hang back while it stalks them, "
                + "pop it in front of their eyes with Face to Face, and once mirrored "
                + "make them hit themselves and beat them with the copy's fists; "
                + "Perfect Reflection when they're staring at it").range(3.4).mobility(0.6f)
                .custom(c -> {
                    // A copy on someone else, or over 14 blocks from the target, is reverted
                    // through the signature follow-up. Returning true reports that the NPC acted.
                    if (hasCopy(c.rt) && !c.busy()
                            && (!npcCopyOn(c) || ((State) c.st()).copy
                            .method_5739(c.target) > 14.0F)) {
                        c.followUp(Slot.SIGNATURE);
                        return true;
                    }
                    // With a copy on the target, the NPC keeps its distance while the double
                    // stalks them.
                    if (npcCopyOn(c)) c.wantRange(5.5, 9.0, 12);
                    return false;
                })
                // touch them
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.6).weight(6)
                        .when(c -> !hasCopy(c.rt)))
                // pop the copy in front of their eyes
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 30).noLos().weight(4)
                        .when(c -> npcCopyOn(c) && !mirrored(c.rt))
                        .when(c -> c.now >= ((State) c.st()).relockAt))
                // make them hit themselves
                .opt(Opt.tap(Slot.HEAVY).range(0, 40).noLos().weight(8)
                        .when(c -> mirrored(c.rt) && !((State) c.st()).selfStruck
                                && c.meter() >= 25))
                .opt(Opt.tap(Slot.JAB).range(0, 40).noLos().weight(3)
                        .when(c -> npcCopyNear(c, 2.6)))
                .opt(Opt.tap(Slot.JAB).range(0, 40).noLos().weight(3)
                        .only(Slot.JAB, 12).when(c -> npcCopyNear(c, 2.6)))
                .opt(Opt.tap(Slot.HEAVY).range(0, 40).noLos().weight(2.5f)
                        .when(c -> npcCopyNear(c, 2.8) && !mirrored(c.rt))
                        .when(c -> c.targetStunned() || c.targetBusy() || c.meter() >= 60))
                // plain jab without a copy
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(1.2f)
                        .when(c -> !hasCopy(c.rt)))
                // box cutter up close
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 3.0).weight(2)
                        .when(c -> !npcCopyOn(c) || c.dist < 3.0))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).after(Slot.JAB, 14)
                        .when(c -> !hasCopy(c.rt)))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> c.incomingMelee()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // hurt and crowded: swap places with a distant copy
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).weight(5)
                        .when(c -> hasCopy(c.rt) && !(c.hp() > 0.6f) && ((State) c.st()).copy
                                .method_5739(c.me) > 6.0F
                                && ((State) c.st()).copy.method_5739(c.me) <= 20.0F
                                && c.enemiesWithin(3.5) >= 1))
                // ultimate only into a stare
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 40).noLos().weight(10)
                        .when(c -> npcFacingCopy(c, 40)
                                || mirrored(c.rt) && npcFacingCopy(c, 70)));
    }

    /**
     * Public read access for code outside this class; both accessors return what hasCopy and
     * mirrored return.
     */
    public static boolean copyOut(StandRuntime rt) { return hasCopy(rt); }
    public static boolean isMirroring(StandRuntime rt) { return mirrored(rt); }
    public static net.minecraft.class_1309 copyEntity(StandRuntime rt) {
        State s = (State) rt.st();
        // Null unless a live copy is out.
        return hasCopy(rt) ? s.copy : null;
    }
}
