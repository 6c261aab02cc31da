/*
 * Runs a possession fighting style: a thrown tooth, an envelope left on the floor, or a counter
 * against melee takes over one enemy at a time and steers that enemy's body in a straight line.
 * All per-caster data sits in one State from newState: the current Host, the current Envelope, the
 * counter window and a short block on re-catching the last host. Each engine tick calls hostTick
 * and then envelopeTick. Only possess installs a host and only release clears one, and the moves,
 * hooks and bot script all go through them. onDealtHit turns landed tooth projectiles into
 * possessions, and onRemove clears both the host and the envelope.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

// Blue Hawaii (Part 8): possession. A tooth (thrown), an envelope (left on the floor) or
// a touch of your skin possesses the target - their body marches in a straight line,
// back to you or to wherever you aim. Resource: Contagion, +4 per melee hit landed,
// +8 whenever someone is possessed.
// Bone Claws / Skull Ram / Tooth (possess; Z again: New Order re-aims the host) /
// Envelope (arms, waits, possesses whoever steps by) / Stampede (host runs, wall slam
// 2.5; without a host the stand charges) / Skin Contact (contact counter) /
// Shuffle / Relentless (a running possession toward your aim, wall slams included,
// and the host collapses when it runs out).
public class BlueHawaii extends StandKit {
    /**
     * Dust particle options built from an RGB colour in 0..1 and a size. They are used for the
     * blue puffs around hosts, envelopes and aims.
     */
    static final class_2390 BLUE = new class_2390(
            new Vector3f(0.22f, 0.48f, 0.95f), 0.9f);
    /**
     * Bone-coloured dust for the possession burst, the host's trail and the collapse.
     */
    static final class_2390 BONE = new class_2390(
            new Vector3f(0.92f, 0.86f, 0.70f), 0.7f);

    /**
     * Every label over a host or victim uses K_HOST, so a newer label under that key takes the
     * same slot and release clears it with one call. K_ULT is the wind-up banner shown to others
     * over the caster.
     */
    static final String K_HOST = "bh_host", K_ULT = "bh_ult";
    /**
     * Projectile visual ids. onDealtHit compares p.visual() against these to choose between a
     * normal possession and a Relentless one.
     */
    static final String TOOTH = "bh_tooth", BLOODY_TOOTH = "bh_bloody_tooth";
    static final String ENVELOPE = "bh_envelope";
    /**
     * canStart only checks these costs against the meter. The cost is spent at the moment the
     * effect happens, so a meter that drops during a wind-up still aborts the move.
     */
    static final float TOOTH_COST = 15f, ENVELOPE_COST = 20f;
    static final float STAMPEDE_COST = 15f, ULT_COST = 60f;
    /**
     * Requested possession lengths in ticks, passed to possess. At 20 ticks a second, 50 is 2.5 s,
     * 30 is 1.5 s and 80 is 4 s, matching the info texts. Status.sealTicks decides the granted
     * length.
     */
    static final int TOOTH_HOLD = 50, ENVELOPE_HOLD = 50, SKIN_HOLD = 30;
    static final int ULT_HOLD = 80;
    /**
     * The envelope waits ENVELOPE_ARM ticks before it can trigger, then lies for ENVELOPE_LIFE
     * more, so it disappears 315 ticks after it is placed.
     */
    static final int ENVELOPE_ARM = 15, ENVELOPE_LIFE = 300;
    /**
     * Horizontal blocks per tick written into the host's velocity. A stampeding host moves just
     * over twice as fast as a walking one.
     */
    static final double WALK = 0.14, SPRINT = 0.30;
    static final float SLAM_DMG = 2.5f, GRAB_DMG = 2.0f, COLLAPSE_DMG = 2.0f;
    /**
     * Radius of the sphere that triggers the envelope, centred half a block above its floor point.
     */
    static final double ENVELOPE_REACH = 1.6;

    /**
     * One possessed body. until is an absolute tick, and dest is rewritten by hostTick,
     * Tooth.followUp and the Relentless heading logic.
     */
    static final class Host {
        final class_1309 e;
        final int until;        // possession end tick
        final boolean ult;      // relentless host: collapses when it times out
        class_243 dest;         // where the body walks (last aim, or your position)
        boolean comeBack;       // dest tracks the caster until an aim is given
        boolean stampede;       // running instead of walking
        int slams, maxSlams;    // wall slams so far / allowed
        /**
         * Starting at -100 means the 10-tick spacing check never blocks the first slam.
         */
        int lastSlam = -100;

        Host(class_1309 e, int until, boolean ult, class_243 dest) {
            this.e = e; this.until = until; this.ult = ult; this.dest = dest;
        }
    }

    /**
     * The one armed envelope. at is the floor point used for triggering, model is the visible
     * entity, and armedAt and until are absolute ticks.
     */
    static final class Envelope {
        final class_243 at;
        final StandProjectileEntity model;
        final int armedAt, until;

        Envelope(class_243 at, StandProjectileEntity model, int armedAt, int until) {
            this.at = at; this.model = model; this.armedAt = armedAt; this.until = until;
        }
    }

    /**
     * Per-caster mutable state, created by newState and reached through rt.st() casts everywhere.
     * It holds at most one host and one envelope at a time.
     */
    static final class State {
        Host host;
        Envelope envelope;
        /**
         * Tick at which the Skin Contact window closes. Zero means closed: onIncoming,
         * SkinContact.end and onRemove all write 0.
         */
        int skinUntil;
        class_1309 woke;     // the previous host: can't catch it straight back until wokeUntil
        int wokeUntil;
    }

    /**
     * Sets display metadata and binds one move to each of the eight slots. The resourceHow numbers
     * mirror the addResource calls further down.
     */
    public BlueHawaii() {
        super("blue_hawaii", "Blue Hawaii");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x2F6FD0, 0xE6D7AE, 0x123068, 0x8FD0FF};
        modelScale = 0.9f;
        resourceName = "Contagion";
        resourceColor = 0xFF5A9CFF;
        resourceHow = "Contagion builds as the possession spreads: +4 for every claw or ram "
                + "that lands, +8 when a tooth, envelope or touch possesses someone, +6 when a "
                + "host slams into a wall, +10 when a host passes it on. The tooth costs 15, the "
                + "envelope 20, Stampede 15, Relentless 60.";
        role = "Possession setplay / weak brawler";
        canonStats = "------";
        user = "Dolomite";
        part = 8;
        plan = "Get a tooth into them - thrown, left in an envelope, or your own skin when they "
                + "grab you - then march their body in a straight line into your claws or into a "
                + "wall.";

        set(Slot.JAB, new BoneClaws());
        set(Slot.HEAVY, new SkullRam());
        set(Slot.SIGNATURE, new Tooth());
        set(Slot.SPECIAL_1, new EnvelopeMove());
        set(Slot.SPECIAL_2, new Stampede());
        set(Slot.DEFENSIVE, new SkinContact());
        set(Slot.MOBILITY, new Hobble());
        set(Slot.ULTIMATE, new Relentless());
    }

    /**
     * Each runtime gets its own State, so two casters never share a host or an envelope.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Compares the entity by identity, and only after held confirms the puppet status still
     * belongs to this caster.
     */
    public static boolean possesses(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        return held(rt, s) && s.host.e == e;
    }

    // where the host is currently being marched to
    public static class_243 orderPoint(StandRuntime rt) {
        State s = (State) rt.st();
        return s.host == null ? null : s.host.dest;
    }

    /**
     * Checks held, so a host that has broken free reports false even before hostTick clears the
     * record.
     */
    public static boolean stampeding(StandRuntime rt) {
        State s = (State) rt.st();
        return held(rt, s) && s.host.stampede;
    }

    public static class_243 envelopeAt(StandRuntime rt) {
        State s = (State) rt.st();
        return s.envelope == null ? null : s.envelope.at;
    }

    /**
     * Wall slams for the current host record, or 0 without one. A new host starts again from 0.
     */
    public static int slams(StandRuntime rt) {
        State s = (State) rt.st();
        return s.host == null ? 0 : s.host.slams;
    }

    // ---------------- shared helpers ----------------

    static boolean held(StandRuntime rt, State s) {
        if (s.host == null) return false;
        Status st = Status.peek(s.host.e);
        return BatchFUtil.live(s.host.e) && st != null && st.puppetBy == rt.p
                && st.puppeted(rt.now());
    }

    // floor point under the caster's aim
    static class_243 aimPoint(StandRuntime rt) {
        return BatchFUtil.aimFloor(rt, 24.0, 12.0);
    }

    // ---------------- the core: POSSESS ----------------

    // grab a host. Sealed == resisted. A fresh grab replaces an old one (that host wakes).
    static boolean possess(StandRuntime rt, class_1309 e, int requested, boolean ult) {
        if (!rt.summoned || !BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)) {
            return false;
        }
        int now = rt.now();
        int ticks = Status.of(e).sealTicks(now, requested);
        if (ticks <= 0) {
            Tags.show(e, K_HOST, "RESISTED", 0xFFF0F0F0, 20);
            return false;
        }
        State s = (State) rt.st();
        // Only a different entity is marked as woke. Re-grabbing the same host simply renews it
        // and sets no re-catch block.
        if (s.host != null && s.host.e != e) {
            s.woke = s.host.e;
            s.wokeUntil = now + 20;
        }
        // This must run after woke is recorded, because release nulls s.host. It must also run
        // before the new status is written: release cuts short any status that still points at
        // this caster, so re-grabbing the same entity in the other order would cancel the new
        // possession at once.
        release(rt, false);
        Status st = Status.of(e);
        st.puppetUntil = now + ticks;
        st.puppetBy = rt.p;
        st.puppetTarget = null;
        // Ordinary hosts start with dest at the caster's feet, and hostTick keeps refreshing it
        // while comeBack is true.
        Host h = new Host(e, now + ticks, ult, ult ? aimPoint(rt) : rt.p.method_19538());
        h.maxSlams = ult ? 2 : 1;
        h.comeBack = !ult; // ults march toward the aim point instead
        h.stampede = ult;  // Relentless runs from the start
        s.host = h;
        rt.addResource(8);

        class_3218 level = rt.level();
        level.method_14199(BLUE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 16, 0.3, 0.5, 0.3, 0.02);
        level.method_14199(BONE, e.method_23317(), e.method_23318() + 1.2, e.method_23321(), 10, 0.25, 0.4, 0.25, 0.01);
        rt.soundAt(e.method_19538(), class_3417.field_15168, 0.7f, 1.4f);
        Tags.show(e, K_HOST, "POSSESSED " + BatchFUtil.wholeSecs(ticks) + "s - BURST (ALT)",
                0xFF7CC8FF, 15);
        // Starts the host's screen effect under id 940 for the granted length. release sends the
        // same id with 0 to remove it.
        BatchFUtil.screen(e, 940, ticks, 0, 0);
        BatchFUtil.tell(e, "Your body isn't yours - it marches by itself. Burst (Alt) to break free");
        // Prompt slot 0 on the caster's side shows the possession time. hostTick refreshes it and
        // release clears it.
        BatchFUtil.prompt(rt.p, 0, ticks, BatchFUtil.wholeSecs(ticks));
        return true;
    }

    // let the host go (burst / timeout / new grab / recall / death). Clears the puppet
    // status, the tag and the screen effect.
    static void release(StandRuntime rt, boolean brokeFree) {
        State s = (State) rt.st();
        Host h = s.host;
        if (h == null) return;
        s.host = null;
        class_1309 e = h.e;
        if (e != null && !e.method_31481()) {
            Status st = Status.peek(e);
            if (st != null && st.puppetBy == rt.p) {
                st.puppetUntil = Math.min(st.puppetUntil, rt.now());
                st.puppetBy = null;
            }
            Tags.clear(e, K_HOST);
            BatchFUtil.screen(e, 940, 0, 0, 0);
        }
        if (!rt.p.method_14239()) {
            BatchFUtil.clearPrompt(rt.p, 0);
            // Slot 8 shows for 30 ticks only when the caller reports that the host ended early
            // while still alive.
            if (brokeFree) BatchFUtil.prompt(rt.p, 8, 30, 0);
        }
    }

    // the march: body walks to the destination in a straight line. While stampeding,
    // a wall slams the host for 2.5 (once, twice for Relentless). Anyone in its path
    // catches the possession - the host wakes and the newcomer is seized.
    static void hostTick(StandRuntime rt, State s, int now) {
        Host h = s.host;
        if (h == null) return;
        // Recalling the stand lets the host go at once.
        if (!rt.summoned) {
            release(rt, false);
            return;
        }
        class_1309 e = h.e;
        Status st = Status.peek(e);
        boolean timedOut = now >= h.until;
        // Any of these ends the possession: a dead host, a different world, missing or foreign
        // puppet status, an expired puppet, the time running out, or more than 48 blocks between
        // host and caster.
        if (!BatchFUtil.live(e) || e.method_37908() != rt.level() || st == null
                || st.puppetBy != rt.p || !st.puppeted(now) || timedOut
                || e.method_5739(rt.p) > 48.0f) {
            // Only a Relentless host that simply timed out, alive and in the caster's world,
            // collapses. A burst, a distance break or a death ends it with no extra hit.
            boolean collapse = h.ult && timedOut && BatchFUtil.live(e)
                    && e.method_37908() == rt.level();
            // brokeFree is true whenever the host is alive and the time did not run out, which
            // includes a distance break or a lost status as well as a burst.
            release(rt, !timedOut && BatchFUtil.live(e));
            if (collapse) { // Relentless runs out: the host's bones give out
                // The collapse hit deals 2 damage and 10 ticks of stun, with its origin at the
                // host's own feet.
                Hit hit = Hit.of(rt.p, e, COLLAPSE_DMG).stun(10)
                        .flags(2112);
                hit.origin = e.method_19538();
                Combat.hit(hit);
                rt.level().method_14199(BONE, e.method_23317(), e.method_23318() + 0.6, e.method_23321(), 18,
                        0.3, 0.3, 0.3, 0.05);
                rt.soundAt(e.method_19538(), class_3417.field_14877, 0.8f, 0.8f);
                Tags.show(e, K_HOST, "COLLAPSED", 0xFFFF5A5A, 20);
            }
            return;
        }
        class_3218 level = rt.level();
        // While comeBack is true, dest follows the caster's current position every tick until
        // Tooth.followUp gives an aim.
        if (h.comeBack) h.dest = rt.p.method_19538(); // "come back to me"

        class_243 pos = e.method_19538();
        // Only the horizontal offset is used, so a destination above or below never lifts the
        // body.
        class_243 d = h.dest.method_1020(pos);
        class_243 flat = new class_243(d.field_1352, 0, d.field_1350);
        // 0.64 is 0.8 squared, so a host counts as arrived within 0.8 blocks horizontally. For
        // example, an offset of (0.6, 0.5) has a squared length of 0.61 and counts as arrived.
        if (flat.method_1027() > 0.64) {
            class_243 dir = flat.method_1029();
            double speed = h.stampede ? SPRINT : WALK;
            // wall check low and high on the body
            class_243 lo = pos.method_1031(0, 0.4, 0);
            class_243 hi = pos.method_1031(0, e.method_17682() * 0.8, 0);
            // The probe reaches 0.5 + speed ahead, which is 0.64 blocks walking or 0.80 sprinting.
            // It tests a low ray 0.4 up first and a ray at 80% of the body height only if the low
            // one misses.
            class_243 wall = BatchFUtil.wall(rt, lo, lo.method_1019(dir.method_1021(0.5 + speed)));
            if (wall == null) wall = BatchFUtil.wall(rt, hi, hi.method_1019(dir.method_1021(0.5 + speed)));
            if (wall != null) {
                // Stops horizontal motion against the wall. Setting field_6037 marks the velocity
                // as changed so the override reaches clients.
                e.method_18800(0, e.method_18798().field_1351, 0);
                e.field_6037 = true;
                // A slam needs a stampede, a slam left under maxSlams, and at least 10 ticks since
                // the last one. Otherwise the host just stands against the wall, and the stuck
                // label is refreshed every 10 ticks.
                if (h.stampede && h.slams < h.maxSlams && now - h.lastSlam >= 10) {
                    h.slams++;
                    h.lastSlam = now;
                    Hit hit = Hit.of(rt.p, e, SLAM_DMG).stun(10)
                            .flags(0x810 | (h.ult ? 64 : 0));
                    hit.origin = wall;
                    // The +6 is granted only when Combat.hit reports that the slam landed.
                    if (Combat.hit(hit)) rt.addResource(6);
                    level.method_14199(class_2398.field_11205, wall.field_1352, wall.field_1351 + 0.5, wall.field_1350,
                            12, 0.2, 0.4, 0.2, 0.2);
                    rt.soundAt(wall, class_3417.field_14562, 1.0f, 0.8f);
                    Tags.show(e, K_HOST, "SLAMMED INTO A WALL", 0xFFFF5A5A, 20);
                } else if (now % 10 == 0) {
                    Tags.show(e, K_HOST, "STUCK ON A WALL "
                            + BatchFUtil.wholeSecs(h.until - now) + "s - BURST (ALT)",
                            0xFF7CC8FF, 15);
                }
            } else if (BatchFUtil.safeDistance(level, pos, dir, 1.0 + speed) < 1.0) {
                // no wall, but the next step is over a drop: the body stops at the ledge
                e.method_18800(0, e.method_18798().field_1351, 0);
                e.field_6037 = true;
            } else {
                e.method_18800(dir.field_1352 * speed, e.method_18798().field_1351, dir.field_1350 * speed);
                e.field_6037 = true;
                // The atan2(-x, z) form gives yaw 0 for travel toward +Z and 90 for travel toward
                // -X. For dir (-1, 0, 0), atan2(1, 0) is π/2, which is 90°.
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
                // Sets the entity, head and body yaw alike, so the whole body faces the way it is
                // marching.
                e.method_36456(yaw);
                e.method_5847(yaw);
                e.method_5636(yaw);
            }
        } else if (!h.ult) {
            // An ordinary host that has arrived stands still until it is re-aimed or the caster
            // moves away.
            e.method_18800(0, e.method_18798().field_1351, 0); // arrived: holds still
            e.field_6037 = true;
        } else {
            // Relentless: keeps going where it was last pointed
            class_243 fl = flat.method_1027() > 1.0e-4 ? flat.method_1029() : rt.flatLook();
            h.dest = pos.method_1019(fl.method_1021(12));
        }

        // contact: the body running into whoever is in its path
        for (class_1309 o : Hitbox.sphere(level, rt.p, e.method_19538().method_1031(0, 1.0, 0), 1.3)) {
            if (o == e || o == rt.p || !BatchFUtil.fighter(o)
                    || BatchFUtil.teammate(rt.p, o)
                    || (o == s.woke && now < s.wokeUntil)) continue;
            // Only a stampeding host hurts what it runs into, for 2 damage and 8 ticks of stun. A
            // walking host passes the possession on without damage.
            if (h.stampede) {
                Hit hit = Hit.of(rt.p, o, GRAB_DMG).stun(8).flags(0x801
                        | (h.ult ? 64 : 0));
                hit.origin = e.method_19538();
                Combat.hit(hit);
            }
            // The new host gets the remaining time, but never less than 20 ticks. With 35 ticks
            // left it gets 35, and with 5 left it gets 20. Passing h.ult keeps a Relentless chain
            // Relentless. possess marks the old host as woke for 20 ticks.
            int left = h.until - now;
            if (possess(rt, o, Math.max(20, left), h.ult)) {
                // Together with the +8 inside possess, this makes the +10 that resourceHow gives
                // for passing it on.
                rt.addResource(2); // on top of the +8 from possessing
                Tags.show(o, K_HOST, "IT SPREAD TO YOU", 0xFF7CC8FF, 20);
            }
            break;
        }

        if (now % 3 == 0) {
            level.method_14199(BONE, e.method_23317(), e.method_23318() + 1.1, e.method_23321(), 2,
                    0.2, 0.35, 0.2, 0.0);
        }
        // Labels and the caster prompt are refreshed every 10 ticks with a 15-tick lifetime, so
        // each overlaps the next refresh and never goes blank.
        if (now % 10 == 0) {
            int left = h.until - now;
            Tags.show(e, K_HOST, (h.stampede ? "STAMPEDING " : "POSSESSED ")
                    + BatchFUtil.wholeSecs(left) + "s - BURST (ALT)", 0xFF7CC8FF, 15);
            BatchFUtil.prompt(rt.p, 0, 15, BatchFUtil.wholeSecs(left));
        }
    }

    // ---------------- the envelope ----------------

    static void clearEnvelope(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.envelope == null) return;
        BatchFUtil.removeFlier(s.envelope.model);
        s.envelope = null;
        if (!rt.p.method_14239()) BatchFUtil.clearPrompt(rt.p, 1);
    }

    /**
     * Expiry and a removed model are checked before arming, so the 300-tick life runs out even
     * while the envelope is dormant or the stand is away.
     */
    static void envelopeTick(StandRuntime rt, State s, int now) {
        Envelope v = s.envelope;
        if (v == null) return;
        if (now >= v.until || v.model == null || v.model.method_31481()) {
            clearEnvelope(rt);
            return;
        }
        class_3218 level = rt.level();
        // Before arming, or with the stand recalled, the envelope stays but cannot trigger.
        if (now < v.armedAt || !rt.summoned) return; // not armed yet, or the stand is away
        // The arming prompt is sent once, on the exact arming tick, with the envelope's remaining
        // life as its duration.
        if (now == v.armedAt) BatchFUtil.prompt(rt.p, 1, v.until - now, 0);
        if (now % 10 == 0) {
            level.method_14199(BLUE, v.at.field_1352, v.at.field_1351 + 0.15, v.at.field_1350, 1, 0.1, 0.02, 0.1, 0.0);
        }
        // The trigger needs the body inside the 1.6-block sphere and within 1 block of the
        // envelope's height, which keeps people on another floor from setting it off. The first
        // eligible body triggers it and the method returns, so each envelope fires once.
        for (class_1309 e : Hitbox.sphere(level, rt.p, v.at.method_1031(0, 0.5, 0), ENVELOPE_REACH)) {
            if (e == rt.p || !BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)
                    || Math.abs(e.method_23318() - v.at.field_1351) > 1.0) continue;
            Hit hit = Hit.of(rt.p, e, 1.0f).stun(6)
                    .flags(2176)
                    .slot(Slot.SPECIAL_1);
            hit.origin = v.at;
            Combat.hit(hit);
            Tags.show(e, K_HOST, "TOUCHED THE ENVELOPE", 0xFF7CC8FF, 20);
            rt.soundAt(v.at, class_3417.field_17481, 1.2f, 0.7f);
            level.method_14199(BLUE, v.at.field_1352, v.at.field_1351 + 0.4, v.at.field_1350, 14, 0.3, 0.3, 0.3, 0.05);
            // The envelope is gone before possess runs, so it is spent even if the target resists.
            clearEnvelope(rt);
            possess(rt, e, ENVELOPE_HOLD, false);
            return;
        }
    }

    // ---------------- engine hooks ----------------

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        hostTick(rt, s, now);
        envelopeTick(rt, s, now);
    }

    // spread rate: every direct melee hit you land
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(1) && !hit.has(4096) && !hit.has(64)
                && hit.via == rt.p) {
            rt.addResource(4);
        }
        // a tooth that lands unguarded possesses its target
        if (hit.via instanceof StandProjectileEntity p && hit.target != null
                && !hit.blocked) {
            if (TOOTH.equals(p.visual())) possess(rt, hit.target, TOOTH_HOLD, false);
            else if (BLOODY_TOOTH.equals(p.visual())
                    && possess(rt, hit.target, ULT_HOLD, true)) {
                Tags.show(hit.target, K_HOST, "RELENTLESS - BURST (ALT)", 0xFFFF5A5A, 20);
            }
        }
    }

    // Skin Contact: while active, the next incoming hit is halved; a melee hit from
    // within 4.5 blocks possesses the attacker
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (!(rt.action instanceof SkinContact) || rt.now() >= s.skinUntil
                || hit.has(32) || hit.has(64) || hit.has(4096)) {
            return false;
        }
        s.skinUntil = 0;
        ActionData.of(rt).flag = true;
        hit.damage *= 0.5f;
        rt.sound(class_3417.field_15095, 1.0f, 0.7f);
        class_1309 a = hit.attacker;
        // Possession also needs flag 1, a living attacker other than the caster and a distance
        // under 4.5. It is scheduled one tick later and rechecks that the attacker is still alive.
        if (hit.has(1) && a != null && a != rt.p && a.method_5805()
                && a.method_5739(rt.p) < 4.5) {
            rt.schedule(1, () -> {
                if (a.method_5805() && possess(rt, a, SKIN_HOLD, false)) {
                    Tags.show(a, K_HOST, "YOU TOUCHED HIS SKIN", 0xFF7CC8FF, 20);
                }
            });
        }
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (held(rt, s)) f |= 0x01;        // Tooth: New Order
        if (s.envelope != null) f |= 0x02; // an envelope is down
        return f;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        release(rt, false);
        clearEnvelope(rt);
        s.skinUntil = 0;
        s.woke = null;
    }

    // ---------------- bot script ----------------
    // Teeth from range, claws while a host marches in, a stampede into a nearby wall,
    // envelopes where the target is walking, Relentless when the meter allows.

    static boolean hosting(Ctx c) {
        State s = (State) c.st();
        return s.host != null && s.host.e == c.target && c.now < s.host.until;
    }

    // the target's Burst stays on cooldown for more than 3 seconds
    static boolean burstDown(Ctx c) {
        return c.trt != null && c.trt.burstReadyAt > c.now + 60;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Throw a tooth to possess them and march them into your claws; "
                + "leave an envelope where they walk; run a host into a wall")
                .range(3.0).mobility(0.5f)
                .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2.0f))
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.2).weight(3.0f).after(Slot.JAB, 14))
                .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.2).weight(3.0f).when(Ctx::targetGuarding))
                // teeth weigh more while their Burst is down; otherwise a lighter one baits it
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 12).lead(1.4).weight(8)
                        .when(c -> !hosting(c) && c.meter() >= TOOTH_COST
                                && burstDown(c)).note("tooth"))
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 12).lead(1.4).weight(3)
                        .when(c -> !hosting(c) && c.meter() >= TOOTH_COST
                                && !burstDown(c)).note("tooth (bait the Burst)"))
                // a host walks slowly: free hits as it arrives
                .opt(Opt.tap(Slot.JAB).range(0, 3.5).weight(6).when(BlueHawaii::hosting)
                        .note("claw the marching host"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 5.5).weight(2)
                        .when(c -> !hosting(c) && c.meter() >= 30.0f)
                        .note("stand charge"))
                // contact counter when a melee hit is incoming
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.5).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(3, 14).lead(1.6).weight(10)
                        .when(c -> !hosting(c) && c.meter() >= ULT_COST
                                && !c.targetGuarding()).note("relentless"))
                .custom(c -> {
                    State s = (State) c.st();
                    if (hosting(c)) {
                        // a wall within 5 blocks of the host: aim them at it and stampede
                        class_243 at = c.target.method_19538();
                        // Probes eight directions 45° apart, 5 blocks out from half a block above
                        // the target's feet. It acts on the first block hit found while Stampede
                        // is ready, the meter covers it and the host is not already stampeding.
                        for (int i = 0; i < 8; i++) {
                            double a = i * Math.PI / 4;
                            class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
                            class_243 lo = at.method_1031(0, 0.5, 0);
                            class_243 w = Hitbox.blockHit(c.rt.level(), lo, dir, 5.0, c.target);
                            if (w != null && c.ready(Slot.SPECIAL_2) && c.meter() >= STAMPEDE_COST
                                    && !s.host.stampede) {
                                // Looks slightly below the hit point so the aim lands on the floor
                                // by the wall. The queued follow-up makes the next Signature press
                                // act as New Order toward that look, and then Stampede starts the
                                // run.
                                c.lookAt(w.method_1031(0, -0.4, 0));
                                c.followUp(Slot.SIGNATURE); // New Order: march them at the wall
                                c.tap(Slot.SPECIAL_2);
                                return true;
                            }
                        }
                        // While hosting, the custom step never falls through to the envelope
                        // setup.
                        return false;
                    }
                    // envelope where the approaching target is headed, never right under them
                    if (s.envelope == null && c.ready(Slot.SPECIAL_1) && c.meter() >= 30.0f
                            && c.dist > 4.0 && c.dist < 10.0 && c.closing()) {
                        class_243 tp = c.target.method_19538();
                        class_243 at = c.predict(20);
                        class_243 off = at.method_1020(tp).method_18805(1, 0, 1);
                        // EnvelopeMove refuses spots within 1.3 of a fighter, so a predicted point
                        // closer than 1.5 to the target's current position is pushed out to 1.5.
                        // It goes along the predicted offset, else toward the bot, else toward +X.
                        // For a standing target with the bot 6 blocks east, it lands 1.5 east of
                        // the target.
                        if (off.method_1033() < 1.5) {
                            class_243 toMe = c.me.method_19538().method_1020(tp).method_18805(1, 0, 1);
                            class_243 dir = off.method_1027() > 1e-4 ? off.method_1029()
                                    : toMe.method_1027() > 1e-4 ? toMe.method_1029()
                                    : new class_243(1, 0, 0);
                            at = tp.method_1019(dir.method_1021(1.5));
                        }
                        c.tapAt(Slot.SPECIAL_1, at);
                        return true;
                    }
                    return false;
                });
    }

    // ---------------- Bone Claws ----------------
    static final class BoneClaws extends ChainJab {
        /**
         * Three-hit chain. All three landing deals 5.0 damage, and through onDealtHit each hit
         * adds 4 Contagion.
         */
        BoneClaws() {
            super("Bone Claws", 3, 5,
                    Strike.of(1.5f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14706, 1.4f),
                    Strike.of(1.6f).reach(3.0).stun(7).push(0.3).sound(class_3417.field_14706, 1.3f),
                    Strike.of(1.9f).reach(3.0).stun(10).push(0.8).sound(class_3417.field_15069, 1.1f));
            info("3 claw swipes, 1.5 / 1.6 / 1.9 dmg, 3 reach (+4 Contagion a hit)");
        }
    }

    // ---------------- Skull Ram ----------------
    static final class SkullRam extends ChargedStrike {
        /**
         * Two strikes as the ends of the charge range: 2.8 damage uncharged up to 4.2 fully
         * charged, with more reach, stun and push at full charge. Only the full charge carries
         * flag 8.
         */
        SkullRam() {
            super("Skull Ram", 70, 16,
                    Strike.of(2.8f).reach(3.2).stun(10).push(0.6).sound(class_3417.field_15069, 0.8f),
                    Strike.of(4.2f).reach(3.4).stun(16).push(1.2, 0.2).flags(8).sound(class_3417.field_15069, 0.6f));
            stamina = 10;
            info = "Hold up to 16 ticks: 2.8 to 4.2 dmg, 3.4 reach; a full charge cracks guard";
        }
    }

    // ---------------- Tooth ----------------
    // 4-tick throw. A touch possesses the target, who walks back to you or where you
    // point them. A guarded tooth doesn't possess.
    static final class Tooth extends Move {
        /**
         * Tooth throw. A press while a host is held goes to followUp as New Order and costs
         * nothing. Otherwise the action throws at tick 4 and ends after tick 9, and the possession
         * itself comes later from onDealtHit when the tooth lands.
         */
        Tooth() {
            super("Tooth", 120);
            stamina = 6;
            resourceCost = TOOTH_COST;
            info = "15 Contagion. 4-tick throw: a tooth flies 14 blocks (2 dmg). It touches "
                    + "them: POSSESSED for up to 2.5 s - they march in a straight line back to "
                    + "you and can't use moves (they can guard and Burst with Alt). A guarded "
                    + "tooth doesn't possess. Whoever the host bumps into catches it and the "
                    + "host wakes up (one host at a time). Z again while you hold a host: New "
                    + "Order - they march straight to where you aim instead, stopping at "
                    + "anything in the way (and never walking off a 3+ drop). Recalling your "
                    + "stand lets the host go";
        }

        /**
         * Re-aims the current host, Relentless included, at the floor under the caster's aim.
         * Clearing comeBack stops hostTick from pulling dest back to the caster. It returns false
         * when nothing is held.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!held(rt, s)) return false;
            s.host.dest = aimPoint(rt);
            s.host.comeBack = false;
            class_243 d = s.host.dest;
            rt.level().method_14199(BLUE, d.field_1352, d.field_1351 + 0.1, d.field_1350, 10, 0.3, 0.02, 0.3, 0.01);
            rt.anim(11);
            rt.sound(class_3417.field_15174, 0.6f, 1.6f);
            return true;
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < TOOTH_COST) {
                rt.deny("Needs 15 Contagion");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(4);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                // The meter is spent here at release rather than in canStart, so Contagion lost
                // during the 4-tick wind-up cancels the throw.
                if (!rt.spendResource(TOOTH_COST)) return false;
                StandProjectileEntity p = Shots.projectile(rt, TOOTH, 2.0f, 6);
                p.life = 14;
                p.flags(2050);
                Shots.fire(rt, p, rt.p.method_33571().method_1019(rt.look().method_1021(0.6)),
                        rt.look(), 1.0);
                rt.sound(class_3417.field_21874, 1.0f, 1.8f);
            }
            return t < 10;
        }

        @Override public String label(int hudFlags) {
            // Reads bit 0x01 from hudFlags.
            return (hudFlags & 0x01) != 0 ? "New Order" : name;
        }

        @Override public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 0x01) != 0 ? 0 : resourceCost;
        }
    }

    // ---------------- Envelope ----------------
    // A sealed letter on the floor. Arms (15 ticks), lies there (300 ticks), and the
    // first enemy to get near opens it: 1 dmg, POSSESSED.
    static final class EnvelopeMove extends Move {
        /**
         * Envelope placement. start does all the work and returns false, so the move ends at once,
         * and envelopeTick arms and triggers the envelope later.
         */
        EnvelopeMove() {
            super("Envelope", 160);
            stamina = 4;
            resourceCost = ENVELOPE_COST;
            info = "20 Contagion. Leave a sealed envelope on the floor where you aim (10 "
                    + "blocks, never under someone). It arms in 15 ticks and lies there 15 s "
                    + "(a faint blue glint); the first enemy to step on or right by it (1.6 "
                    + "blocks) touches it: 1 dmg and POSSESSED for up to 2.5 s. One at a "
                    + "time: a new one replaces the old. It lies dormant while your stand is "
                    + "away. Refused under someone: 1 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ENVELOPE_COST) {
                rt.deny("Needs 20 Contagion");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            class_243 at = BatchFUtil.aimFloor(rt, 10.0, 4.0);
            // A spot more than 11 blocks from the caster is replaced by a point 4 blocks along the
            // caster's flat look.
            if (at.method_1022(rt.p.method_19538()) > 11.0) {
                at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(4));
            }
            // A non-teammate fighter within 1.3 of the spot refuses the move before any Contagion
            // is spent, with a 20-tick cooldown on this slot.
            for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.5, 0), 1.3)) {
                if (e != rt.p && BatchFUtil.fighter(e) && !BatchFUtil.teammate(rt.p, e)) {
                    rt.deny("Can't leave it under someone");
                    BatchFUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    return false;
                }
            }
            if (!rt.spendResource(ENVELOPE_COST)) return false;
            // A new envelope replaces the old one, whose model is removed first.
            clearEnvelope(rt);
            StandProjectileEntity model = BatchFUtil.flier(rt, ENVELOPE,
                    at.method_1031(0, 0.05, 0), 1.0f);
            model.method_36456(rt.p.method_36454());
            // Arms 15 ticks after placement and expires 300 ticks after arming.
            s.envelope = new Envelope(at, model, rt.now() + ENVELOPE_ARM,
                    rt.now() + ENVELOPE_ARM + ENVELOPE_LIFE);
            rt.anim(11);
            rt.soundAt(at, class_3417.field_17482, 1.0f, 1.2f);
            level.method_14199(BLUE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 6, 0.2, 0.02, 0.2, 0.01);
            return false;
        }
    }

    // ---------------- Stampede ----------------
    // With a host: the body breaks into a run for the rest of the possession. Without
    // one: the stand charges ahead.
    static final class Stampede extends Move {
        /**
         * Stampede. With a held host that is not yet running, it pays and flips the stampede flag
         * instantly. Otherwise, including when the host is already stampeding, it becomes a 6-tick
         * wind-up charge by the stand that pays at tick 6.
         */
        Stampede() {
            super("Stampede", 140);
            stamina = 8;
            resourceCost = STAMPEDE_COST;
            info = "15 Contagion. With a host: they break into a run (twice as fast) for the "
                    + "rest of the possession; the first wall they run into slams them for "
                    + "2.5 dmg and 10 stun (unblockable, +6 Contagion), and anyone "
                    + "they run into takes 2 dmg and catches the possession "
                    + "(never straight back to the one it just left). With no host: 6-tick "
                    + "wind-up, then Blue Hawaii charges 5 blocks ahead: 2.5 dmg, 10 stun, "
                    + "1 block push to the first one in its path";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < STAMPEDE_COST) {
                rt.deny("Needs 15 Contagion");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            if (held(rt, s) && !s.host.stampede) {
                if (!rt.spendResource(STAMPEDE_COST)) return false;
                s.host.stampede = true;
                class_1309 e = s.host.e;
                Tags.show(e, K_HOST, "STAMPEDING - BURST (ALT)", 0xFFFF5A5A, 15);
                rt.soundAt(e.method_19538(), class_3417.field_15174, 1.2f, 0.7f);
                rt.anim(11);
                return false;
            }
            d.flag = true; // no host: the stand charges at the end of the wind-up
            rt.anim(19);
            rt.windup(6);
            rt.sound(class_3417.field_15200, 1.0f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // Probes 5 blocks ahead at chest height. The charge length is the distance to a wall,
            // at least 0.5, and particles are placed every 0.5 along it. A wall 3.2 blocks away
            // gives 6 puffs from 0.5 to 3.0.
            if (t == 6) {
                if (!rt.spendResource(STAMPEDE_COST)) return false;
                class_243 from = rt.p.method_19538().method_1031(0, 1.0, 0);
                class_243 dir = rt.flatLook();
                class_243 w = BatchFUtil.wall(rt, from, from.method_1019(dir.method_1021(5.0)));
                double len = w == null ? 5.0 : Math.max(0.5, w.method_1022(from));
                for (double k = 0.5; k <= len; k += 0.5) {
                    class_243 p = from.method_1019(dir.method_1021(k));
                    rt.level().method_14199(BLUE, p.field_1352, p.field_1351, p.field_1350, 2, 0.2, 0.3, 0.2, 0.01);
                }
                // Only the first non-teammate inside the 0.8-radius capsule is hit. The action
                // then recovers for 10 ticks and ends after tick 15.
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, dir, len, 0.8)) {
                    // teammates in the path are skipped; the first enemy takes the charge
                    if (BatchFUtil.teammate(rt.p, e)) continue;
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(10).push(1.0, 0.1).dir(dir)
                            .flags(2049);
                    h.origin = from;
                    Combat.hit(BatchFUtil.safe(h));
                    break;
                }
                rt.sound(class_3417.field_15069, 1.0f, 0.7f);
                rt.recover(10);
            }
            return t < 16;
        }
    }

    // ---------------- Skin Contact ----------------
    // The counter: while open, the next incoming hit is halved and, if it was a melee
    // hit from close by, the attacker is POSSESSED.
    static final class SkinContact extends Move {
        /**
         * Counter move. start opens a 10-tick window in State.skinUntil, and onIncoming consumes
         * it.
         */
        SkinContact() {
            super("Skin Contact", 130);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) "
                    + "is halved; if it was a melee hit from within 4.5 blocks, the attacker "
                    + "touched your skin and is POSSESSED for up to 1.5 s. Whiff = 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).skinUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15174, 0.6f, 1.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no hit caught by tick 11, the whiff adds 14 recovery ticks. A caught hit keeps
            // the action alive only until tick 12.
            if (t == 11 && !d.flag) rt.recover(14); // whiff
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Always closes the window, even when the action is interrupted, so a later hit is never
         * halved after the action is gone.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).skinUntil = 0;
        }
    }

    // ---------------- Hobble ----------------
    // A short shuffle the way you're moving, backwards when standing still.
    static final class Hobble extends Move {
        /**
         * Instant dodge. Its direction is the horizontal part of the movement input, or backwards
         * along the flat look when that input is near zero, with a small upward kick.
         */
        Hobble() {
            super("Shuffle", 70);
            stamina = 10;
            info = "A 4.5-block shuffle the way you're moving (backwards if standing still)";
        }

        @Override public boolean start(StandRuntime rt) {
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 1.0e-3 ? v.method_1029() : rt.flatLook().method_1021(-1);
            rt.velocity(new class_243(dir.field_1352 * 0.95, 0.2, dir.field_1350 * 0.95));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(BLUE, f.field_1352, f.field_1351 + 0.1, f.field_1350, 8, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_14548, 1.0f, 1.2f);
            return false;
        }
    }

    // ---------------- Relentless ----------------
    // A bloody tooth that flies farther and faster, and a running possession of up to
    // 4 seconds toward where you aim (Z re-aims it). Up to 2 wall slams, and when the
    // possession runs out the host collapses for 2 more.
    static final class Relentless extends Move {
        /**
         * Relentless ultimate. It runs a 12-tick wind-up with a banner shown to others and
         * particles at ticks 0, 3, 6 and 9, then throws the bloody tooth at tick 12, faster and
         * longer-lived than the normal tooth. The possession, its running march and the collapse
         * come from onDealtHit and hostTick. end clears the banner in case the wind-up is
         * interrupted.
         */
        Relentless() {
            super("Relentless", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Contagion. 12-tick wind-up (a label over you), then a bloody tooth "
                    + "flies 20 blocks (1.5 dmg). It touches them: POSSESSED for up to 4 s "
                    + "at a run along where you aim (Z re-aims them): each wall they slam "
                    + "into deals 2.5 (two at most), anyone they run into takes "
                    + "2, and when it ends their bones give out for "
                    + "2 more. 8.5"
                    + " at most. Guarded or dodged: nothing. Burst (Alt) frees them at once";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Contagion");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(12);
            BatchFUtil.showOthers(rt.p, K_ULT, "BLUE HAWAII - RELENTLESS", 0xFFFF5A5A, 14);
            rt.sound(class_3417.field_15056, 1.2f, 0.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 12) {
                if (t % 3 == 0) {
                    class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4));
                    rt.level().method_14199(BLUE, f.field_1352, f.field_1351 + 1.2, f.field_1350, 4, 0.2, 0.3, 0.2, 0.01);
                }
                return true;
            }
            if (t == 12) {
                BatchFUtil.clearOthers(rt.p, K_ULT);
                // The banner is cleared before the meter check, so it disappears even if the spend
                // fails.
                if (!rt.spendResource(ULT_COST)) return false;
                StandProjectileEntity p = Shots.projectile(rt, BLOODY_TOOTH, 1.5f, 8);
                p.life = 16;
                p.flags(2114);
                Shots.fire(rt, p, rt.p.method_33571().method_1019(rt.look().method_1021(0.6)),
                        rt.look(), 1.3);
                rt.anim(8); // the throw
                rt.sound(class_3417.field_21872, 1.2f, 1.5f);
                rt.recover(10);
            }
            return t < 20;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            BatchFUtil.clearOthers(rt.p, K_ULT);
        }
    }
}
