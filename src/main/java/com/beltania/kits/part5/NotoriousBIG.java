/*
 * Implements a stand kit whose resource, Grudge, is added by taking damage, landing hits and
 * infesting targets, and whose moves turn other entities' movement into a trigger. Two kinds of
 * hunters share one speed measure, speedOf, which turns the position change between readings into
 * blocks per tick. Fragments live in the per-runtime State and advance from tick. Phantoms live in
 * a static list advanced by a server tick callback that is registered on first use. The ultimate
 * spawns a phantom bound to the runtime, and removing the kit after a death spawns one with no
 * runtime at the body. Infestations in State carry an expiry tick and drive a periodic damage hit.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.Owned;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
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
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

// ═══════════════════════════════════════════════════════════════════════════
// The Notorious B.I.G. (Carne), Part 5.
//
// Design: "make speed itself dangerous". B.I.G. is a Grudge engine:
//   * GRUDGE fuels Shed a Piece and Notorious Chase.
//   * GRUDGE never fades; taking damage / dealing it / infesting refills it.
//   * Shed fragments watch for MOTION: whatever moves faster than a sneak
//     within ~7 blocks of a fragment is lunged at, and a clean bite INFESTS
//     the flesh (damage-over-time). Stillness hides.
//   * ROTTING TOUCH: a 10-tick window; the next hit deals half and a melee
//     attacker is infested.
//   * NOTORIOUS CHASE: collapse for 20 ticks, then 5 s of B.I.G. running
//     down whoever moves fastest within 24, gaining speed and biting up to 3x.
// ═══════════════════════════════════════════════════════════════════════════
public class NotoriousBIG extends StandKit {

    /**
     * Sets display data and binds one move to each of the eight slots; the jab chain's last strike
     * hits harder (2.4 against 1.8) and stuns longer (10 against 5).
     */
    public NotoriousBIG() {
        super("notorious_big", "The Notorious B.I.G.");
        this.rig = RigFamily.HUMANOID;
        this.grounded = true;
        this.modelScale = 1.1f;
        this.palette = new int[]{0xC8407A, 0x3A5AA8, 0xEAE6DC, 0xF2E04A};
        this.resourceName = "Grudge";
        this.reserveLine = 0.2f;
        this.resourceColor = 0xFF9E1E40;
        // The figures in this text match the code: 3 per point in onDamaged, 3 per hit in
        // onDealtHit, 5 in infest, the 15 and 45 costs, and postMortem's 60 ticks plus up to 60
        // more.
        this.resourceHow = "Grudge builds from being hurt (+3 per HP), from your hits (+3) "
            + "and from every infestation (+5). It never fades. Spend it on Shed a Piece (15) "
            + "and Notorious Chase (45) - or carry it to your grave: when you die, B.I.G. "
            + "hunts for 3 s plus up to 3 s more from your Grudge.";
        this.role = "Grudge / motion hunter";
        this.canonStats = "A∞∞∞EA"; this.user = "Carne"; this.part = 5;
        this.plan = "Make speed itself dangerous: shed pieces of B.I.G. that lunge at "
            + "anything running past, then stage your own death and let it hunt the "
            + "fastest thing alive.";

        set(Slot.JAB, new ChainJab("Grasping Flesh", 3, 5,
            Strike.of(1.8f).reach(3.0).stun(5).push(0.3).sound(class_3417.field_14863, 0.8f),
            Strike.of(1.8f).reach(3.0).stun(5).push(0.3).sound(class_3417.field_14863, 0.7f),
            Strike.of(2.4f).reach(3.0).stun(10).push(1.0).sound(class_3417.field_22258, 1.0f))
            .info("3 grasping swipes: 1.8, 1.8, 2.4 dmg, 3 blocks"));
        set(Slot.HEAVY, new Devour());
        set(Slot.SIGNATURE, new ShedPiece());
        set(Slot.SPECIAL_1, new Leech());
        set(Slot.SPECIAL_2, new MotionSense());
        set(Slot.DEFENSIVE, new RottingTouch());
        set(Slot.MOBILITY, new Lurch());
        set(Slot.ULTIMATE, new NotoriousChase());
    }

    // ── particles ──
    static final class_2390 FLESH =
        new class_2390(new Vector3f(0.62f, 0.10f, 0.20f), 1.6f);
    /**
     * Dust particles: the vector is the colour and the float is the size, so FLESH is the largest
     * of the three.
     */
    static final class_2390 BONE =
        new class_2390(new Vector3f(0.92f, 0.88f, 0.78f), 0.9f);
    static final class_2390 SICK =
        new class_2390(new Vector3f(0.55f, 0.75f, 0.30f), 0.8f);

    static final double MOTION = 0.07;           // blocks/tick that counts as "moving" for senses
    /**
     * Half-width of the cube a phantom searches each tick, centred on the phantom's own position
     * rather than the owner's.
     */
    static final double HUNT_RANGE = 24.0;
    /**
     * ShedPiece.start drops the oldest fragment until fewer than this many remain, so a third shed
     * replaces the first one.
     */
    static final int MAX_FRAGMENTS = 2;
    static final double FRAGMENT_SENSE = 7.0;
    static final double FRAGMENT_SENSE_WIDE = 9.0;

    // ── phantom: the post-mortem hunt or the ultimate's hunt ──
    static final class Phantom {
        /**
         * Matched by removeOwned and excluded by huntable, so a phantom never targets its owner or
         * anything the owner fired or owns.
         */
        final UUID owner;                    // the player who died/flatlined
        /**
         * Phantoms stay in the level they were created in; phantomsTick ends one whose level
         * belongs to a different server.
         */
        final class_3218 level;
        /**
         * Passed as the attacker in each bite's Hit, so the post-mortem phantom bites with no
         * attacker.
         */
        final class_1309 carne;              // null for the post-mortem phantom
        /**
         * Null for the post-mortem phantom, so phantomOf never returns it and hunt never moves a
         * stand for it.
         */
        final StandRuntime rt;
        /**
         * pos is the phantom's own point in the world, moved by hunt. speed is its current chase
         * step in blocks per tick. until is the tick it expires, and 0 marks it for removal.
         */
        class_243 pos; double speed = 0.25; int until;
        class_1297 target; double targetSpeed;
        int digestUntil;                     // after a bite: feeding pause
        /**
         * maxBites caps all bites together, while bitesOn caps bites on each victim at 2.
         */
        int bites; final int maxBites; final float dmg; final int stun;
        final boolean ult;
        // keyed by entity id: bites per victim, last position per mover
        final Map<Integer, Integer> bitesOn = new HashMap<>();
        final Map<Integer, class_243> last = new HashMap<>();
        /**
         * These maps belong to the phantom rather than to State, so its speed readings never
         * advance the positions that fragments and the sense pulse read from.
         */
        final Map<Integer, Integer> lastAt = new HashMap<>(); // tick of each last position

        Phantom(UUID owner, class_3218 level, class_1309 carne, StandRuntime rt, class_243 pos,
                int until, int maxBites, float dmg, int stun, boolean ult) {
            this.owner = owner; this.level = level; this.carne = carne; this.rt = rt; this.pos = pos;
            this.until = until; this.maxBites = maxBites; this.dmg = dmg;
            this.stun = stun; this.ult = ult;
        }
    }
    /**
     * A static list shared by every runtime and by post-mortem phantoms, advanced only by
     * phantomsTick.
     */
    static final List<Phantom> PHANTOMS = new ArrayList<>();
    /**
     * Maps a player to the tick of their last post-mortem; postMortem reads it to apply
     * POST_MORTEM_COOLDOWN.
     */
    static final Map<UUID, Integer> LAST_POST_MORTEM = new HashMap<>();
    /**
     * Set when the callbacks are first registered, so later phantoms do not register them again;
     * reset clears it, so the next addPhantom after a server stop registers them once more.
     */
    static boolean tickerOn;

    /**
     * The first call registers phantomsTick after every server tick and reset on server stop;
     * every later call only appends to the list.
     */
    static void addPhantom(Phantom p) {
        PHANTOMS.add(p);
        if (!tickerOn) {
            tickerOn = true;
            BatchEUtil.afterTick(NotoriousBIG::phantomsTick);
            BatchEUtil.onServerStop(NotoriousBIG::reset);
        }
    }

    /**
     * Runs on server stop, so phantoms, cooldowns and the registration flag do not carry over to
     * the next server.
     */
    static void reset() {
        PHANTOMS.clear(); LAST_POST_MORTEM.clear(); tickerOn = false;
    }

    /**
     * Setting until to 0 lets the next phantomsTick drop the phantom with removeIf. It also clears
     * the hunt tag from its last target and, if the stand was sent out, brings it back by passing
     * null to setRemote.
     */
    static void endPhantom(Phantom p) {
        if (p.target instanceof class_1309 t) Tags.clear(t, "big_hunt");
        p.target = null; p.until = 0;
        if (p.rt != null && p.rt.stand != null && !p.rt.stand.method_31481()
            && p.rt.stand.isDetached()) p.rt.stand.setRemote(null);
    }

    /**
     * The copy lets endPhantom run on each match before removeIf drops them all; both passes use
     * the same owner test.
     */
    static void removeOwned(UUID owner) {
        for (Phantom p : new ArrayList<>(PHANTOMS)) {
            if (p.owner.equals(owner)) endPhantom(p);
        }
        PHANTOMS.removeIf(p -> p.owner.equals(owner));
    }

    /** The active flatline phantom for this runtime. */
    static Phantom phantomOf(StandRuntime rt) {
        for (Phantom p : PHANTOMS) {
            if (p.rt == rt && p.ult && p.until > 0) return p;
        }
        return null;
    }

    /**
     * Walks a copy of the list so changes to it during the pass cannot break the loop. Phantoms
     * already ended are skipped, and each live one either expires or hunts once. The method
     * returns true on every path.
     */
    static boolean phantomsTick(int now) {
        if (PHANTOMS.isEmpty()) return true;
        MinecraftServer server = StandManager.server();
        for (Phantom p : new ArrayList<>(PHANTOMS)) {
            if (p.until <= 0) continue;
            try {
                // Ends the phantom when its time is up, when no server is running, or when its
                // level belongs to another server.
                if (now >= p.until || server == null || p.level.method_8503() != server) {
                    endPhantom(p);
                    continue;
                }
                // A RuntimeException in one phantom is logged and ends only that phantom, and the
                // others still run this tick.
                hunt(p, now);
            } catch (RuntimeException e) {
                BeltaNia.LOGGER.error("B.I.G. phantom failed; ending it", e);
                p.until = 0;
            }
        }
        // Ended phantoms leave the list here, after the loop, whether endPhantom ended them or the
        // catch did.
        PHANTOMS.removeIf(p -> p.until <= 0);
        return true;
    }

    /** Whether the entity belongs to the owner: a projectile they fired, an
     *  owned entity of theirs, or the owner itself. */
    static boolean ownedBy(class_1297 e, UUID owner) {
        if (e instanceof class_1676 pr && pr.method_24921() != null
            && pr.method_24921().method_5667().equals(owner)) {
            return true;
        }
        if (e instanceof Owned o) {
            class_1297 oe = e.method_37908().method_8469(o.ownerId());
            return oe != null && oe.method_5667().equals(owner);
        }
        return e.method_5667().equals(owner);
    }

    /** True speed: thrown projectiles carry their own motion; living entities
     *  are measured by displacement since the last call, per tick since then. */
    static double speedOf(class_1297 e, Map<Integer, class_243> last, Map<Integer, Integer> lastAt, int now) {
        class_243 cur = e.method_19538();
        class_243 prev = last.put(e.method_5628(), cur);
        Integer seen = lastAt.put(e.method_5628(), now);
        if (e instanceof class_1676)
            return e.method_18798().method_1033();
        if (prev == null) return 0;
        // displacement since an older reading is spread over the ticks since then
        return seen != null && now - seen > 1 ? cur.method_1022(prev) / (now - seen) : cur.method_1022(prev);
    }

    /**
     * Rejects removed entities, anything failing the method_5799 test, and anything the owner
     * owns. Entities of type class_1309 must pass method_5805, must not be class_8113, and players
     * must fail method_7325. Projectiles pass unless they are StandProjectileEntity with flag
     * 0x40. Every other kind of entity is rejected.
     */
    static boolean huntable(class_1297 e, UUID owner) {
        if (e.method_31481() || e.method_5799() || ownedBy(e, owner)) return false;
        if (e instanceof class_1309 le) {
            if (!le.method_5805() || e instanceof class_8113)
                return false;
            return !(e instanceof class_1657 pl) || !pl.method_7325();
        }
        if (e instanceof class_1676)
            return !(e instanceof StandProjectileEntity sp) || (sp.flags & 0x40) == 0;
        return false;
    }

    /**
     * Runs once per tick for each live phantom: choose a target, move toward it unless digesting,
     * bite on contact, draw particles, then place the stand at the phantom.
     */
    static void hunt(Phantom p, int now) {
        class_3218 level = p.level;
        // pick the fastest mover in range
        class_1297 best = null; double bestSpeed = MOTION;
        class_238 box = new class_238(p.pos, p.pos).method_1014(HUNT_RANGE);
        for (class_1297 e : level.method_8333((class_1297) null, box,
                x -> x instanceof class_1309 || x instanceof class_1676)) {
            if (!huntable(e, p.owner)) continue;
            // Speed is read before the bitten-out check so that a skipped victim's stored position
            // stays current.
            double sp = speedOf(e, p.last, p.lastAt, now);
            if (e instanceof class_1309 && p.bitesOn.getOrDefault(e.method_5628(), 0) >= 2)
                continue; // bitten out
            // hysteresis: keep your mark unless something is clearly faster
            double score = e == p.target ? sp * 1.2 : sp;
            if (score > bestSpeed) { bestSpeed = score; best = e; }
        }
        // Bounds the per-phantom maps. After a clear, every living mover reads 0 on its next pass,
        // so targets drop for a tick.
        if (p.last.size() > 200) { p.last.clear(); p.lastAt.clear(); }

        // On a target change the old mark loses its tag and the new one gets it. When nothing
        // qualifies, best is null and the phantom goes idle.
        if (best != p.target) {
            if (p.target instanceof class_1309 old) Tags.clear(old, "big_hunt");
            p.target = best;
            if (best instanceof class_1309 nl) {
                Tags.show(nl, "big_hunt", "B.I.G. HUNTS YOU - STOP MOVING", 0xFFFF5A5A, 15);
            }
        }
        // This stores the winning score, so a kept mark's speed includes the 1.2 bonus that drives
        // the speed step below.
        p.targetSpeed = best == null ? 0 : bestSpeed;
        // The tag lasts 15 ticks and is reshown every 10, so it stays up without gaps while the
        // mark is held.
        if (p.target instanceof class_1309 tl && now % 10 == 0) {
            Tags.show(tl, "big_hunt", "B.I.G. HUNTS YOU - STOP MOVING", 0xFFFF5A5A, 15);
        }

        if (p.target != null && now >= p.digestUntil) {
            // chase: speed climbs while it holds its mark (up to 1.0), slowed in fluids
            class_243 to = p.target.method_5829().method_1005().method_1020(p.pos);
            double dist = to.method_1033();
            // Example: speed 0.25 against a mark at 0.3 gives max(0.27, 0.33) = 0.33. A slow mark
            // still adds 0.02 a tick, up to the 1.0 cap.
            p.speed = Math.min(1.0, Math.max(p.speed + 0.02, p.targetSpeed * 1.1));
            // The step never passes the target's centre. Example: speed 0.33 with method_15769
            // false at its block gives 0.33 × 0.4 = 0.132 blocks.
            double step = Math.min(dist, p.speed * (level.method_8316(class_2338.method_49638(p.pos)).method_15769() ? 1.0 : 0.4));
            // stepPhasing receives both the start and the intended end point; dividing by dist
            // scales the direction to exactly step blocks. The 1e-4 guard avoids dividing by zero
            // when already at the centre.
            if (dist > 1e-4) p.pos = BatchEUtil.stepPhasing(level, p.pos, p.pos.method_1019(to.method_1021(step / dist)));
            // A bite lands when the phantom is inside the target's box grown by 0.5, or when
            // method_49271 of the box and the position is below 0.36.
            if (p.target.method_5829().method_1014(0.5).method_1006(p.pos)
                || p.target.method_5829().method_49271(p.pos) < 0.36) eat(p, p.target, now);
        } else {
            // While idle or digesting, speed decays by 8% a tick down to a floor of 0.2. Example:
            // 0.5 becomes 0.46, then about 0.42.
            p.speed = Math.max(0.2, p.speed * 0.92);
        }

        level.method_14199(FLESH, p.pos.field_1352, p.pos.field_1351, p.pos.field_1350, 5, 0.25, 0.25, 0.25, 0.0);
        if (now % 2 == 0) level.method_14199(BONE, p.pos.field_1352, p.pos.field_1351, p.pos.field_1350, 1, 0.2, 0.2, 0.2, 0.0);
        if (now % 8 == 0) level.method_43128(null, p.pos.field_1352, p.pos.field_1351, p.pos.field_1350,
            class_3417.field_38068, class_3419.field_15248, 1.2f, 1.4f);

        // The stand is placed 0.9 below the phantom's position each tick, as long as the stand
        // exists and has not been removed.
        if (p.rt != null && p.rt.stand != null && !p.rt.stand.method_31481()) {
            p.rt.stand.setRemote(p.pos.method_1023(0, 0.9, 0));
        }
    }

    /** Bite the target (projectiles are eaten whole); B.I.G. then spends a
     *  few ticks digesting. */
    static void eat(Phantom p, class_1297 victim, int now) {
        class_3218 level = p.level;
        if (victim instanceof class_1309 le) {
            int n = p.bitesOn.getOrDefault(le.method_5628(), 0);
            // A capped victim returns before the particles, pause and reset, so the phantom keeps
            // its target and stays in contact without biting again.
            if (n >= 2 || p.bites >= p.maxBites) return;
            Hit h = Hit.of(p.carne, le, p.dmg).stun(p.stun).push(0.6)
                .flags(0x81 | (p.ult ? 64 : 0));
            h.origin = p.pos;
            Combat.hit(h);
            p.bitesOn.put(le.method_5628(), n + 1);
            p.bites++;
            Tags.show(le, "big_bit", "DEVOURED", 0xFFFF5A5A, 20);
            level.method_43128(null, le.method_23317(), le.method_23318(), le.method_23321(),
                class_3417.field_22258, class_3419.field_15248, 1.2f, 0.6f);
            // The last allowed bite shortens the lifetime to at most 10 more ticks; it never
            // lengthens it.
            if (p.bites >= p.maxBites) p.until = Math.min(p.until, now + 10);
        } else {
            level.method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(),
                class_3417.field_20614, class_3419.field_15248, 1.0f, 0.7f);
            victim.method_31472();
        }
        level.method_14199(FLESH, p.pos.field_1352, p.pos.field_1351, p.pos.field_1350, 25, 0.4, 0.4, 0.4, 0.05);
        p.digestUntil = now + 15;            // 0.75 s feeding pause
        p.speed = 0.25;                      // chase speed starts over
        if (p.target instanceof class_1309 tl) Tags.clear(tl, "big_hunt");
        p.target = null;
    }

    // ── shedded fragments ──
    static final class Fragment {
        /**
         * armedAt is the tick a fragment may start sensing and until is its fixed expiry. lungeAt
         * is the tick its current target was picked; fragmentsTick gives up on a target 30 ticks
         * after that.
         */
        class_243 pos; int armedAt; final int until; class_1297 target; int lungeAt;
        Fragment(class_243 pos, int armedAt, int until) {
            this.pos = pos; this.armedAt = armedAt; this.until = until;
        }
    }

    // ── per-Stand state ──
    static final class State {
        /**
         * Fragments are kept in seeding order, so index 0 is the oldest, the one ShedPiece removes
         * when the cap is reached.
         */
        final List<Fragment> fragments = new ArrayList<>();
        final Map<Integer, class_243> last = new HashMap<>(); // last positions for speed
        final Map<Integer, Integer> lastAt = new HashMap<>(); // tick of each last position
        // per-tick speed memo: fragments and the sense pulse share every
        // mover's speed THIS tick at one displacement step each
        final Map<Integer, Double> speeds = new HashMap<>();
        /**
         * The tick the speeds memo was filled for; -1 makes the first speedNow of the runtime
         * clear it.
         */
        int speedTick = -1;
        /**
         * Keyed by the entity object. Entries leave only through tick, when the entity dies, is
         * removed, changes level or runs out, or in bulk through onRemove.
         */
        final Map<class_1309, Integer> infested = new HashMap<>(); // → expiry tick
        final Map<class_1309, Integer> infestedAt = new HashMap<>(); // → tick it was applied
        /**
         * rotUntil is set by RottingTouch and zeroed when that move ends or when onIncoming uses
         * the window.
         */
        int senseUntil, rotUntil;            // window expiries
        /**
         * Reset in NotoriousChase.start and added to by onDamaged only while the chase is the
         * current action; the chase ends when it reaches 6.
         */
        float ultTaken;                      // damage taken this Chase
    }

    @Override public Object newState() { return new State(); }
    /**
     * The kit starts with 20 Grudge, enough for one Shed a Piece but well short of the 45 the
     * Chase costs.
     */
    @Override public float startResource() { return 20f; }

    /** Memoized speedOf for per-tick decisions (see State.speeds). */
    static double speedNow(StandRuntime rt, class_1297 e) {
        State s = (State) rt.st();
        if (s.speedTick != rt.now()) { s.speedTick = rt.now(); s.speeds.clear(); }
        Double v = s.speeds.get(e.method_5628());
        if (v == null) {
            v = speedOf(e, s.last, s.lastAt, rt.now());
            s.speeds.put(e.method_5628(), v);
        }
        return v;
    }

    /** Flag 1 while Notorious Chase runs (relabels the ultimate). */
    @Override public int hudFlags(StandRuntime rt) {
        // Tested against the current action, so the flag clears as soon as the chase is no longer
        // running.
        return rt.action instanceof NotoriousChase ? 1 : 0;
    }

    /** Live fragment count. */
    public static int fragmentCount(StandRuntime rt) {
        // Counts every stored fragment, including ones still arming; expired ones stay counted
        // until fragmentsTick next removes them.
        return ((State) rt.st()).fragments.size();
    }

    // ═══ hooks ═════════════════════════════════════════════════════════════

    static void infest(StandRuntime rt, class_1309 e, int ticks) {
        if (e == null || !e.method_5805() || e == rt.p) return;
        State s = (State) rt.st();
        Integer cur = s.infested.get(e);
        int until = rt.now() + ticks;
        if (cur == null || cur < until) {
            s.infested.put(e, until);
            s.infestedAt.put(e, rt.now());
        }
        Tags.show(e, "big_inf", "INFESTED", 0xFFFF5A5A, 15);
        rt.addResource(5);
    }

    @Override public boolean exposed(StandRuntime rt) {
        // exposed while the chase phantom is more than 6 blocks from the body
        Phantom p = phantomOf(rt);
        // Always false when no chase phantom is live, including during the 20-tick telegraph
        // before it spawns.
        return p != null && p.pos.method_1022(rt.p.method_19538()) > 6;
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Grudge comes only from hits that dealt damage and carry neither flag 64 nor flag 4096.
        if (!hit.has(64) && !hit.has(4096) && hit.dealt > 0) rt.addResource(3);
    }

    @Override public void onDamaged(StandRuntime rt, float amount) {
        // Grudge grows with every point of damage taken
        rt.addResource(3 * amount);
        if (rt.action instanceof NotoriousChase) {
            State s = (State) rt.st();
            s.ultTaken += amount;               // 6 damage ends the chase
        }
    }

    /**
     * Returns false on every path, so the hit is only changed in place, never cancelled here.
     * Setting the action flag makes RottingTouch.tick end the move.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Rotting Touch window: the next hit is halved; a melee attacker
        // within 4 is infested
        if (rt.action instanceof RottingTouch && rt.now() < s.rotUntil
            && hit.attacker != null && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window means only the first qualifying hit is halved. Example: 6 damage
            // with 12 stun becomes 3 damage with 4 stun.
            s.rotUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            class_1309 a = hit.attacker;
            // Only hits carrying flag 1 from an attacker within 4 blocks infest, for 60 ticks,
            // which infest also rewards with 5 Grudge.
            if (hit.has(1) && a.method_5739(rt.p) <= 4) {
                infest(rt, a, 60);
                rt.level().method_14199(FLESH, a.method_23317(), a.method_23318() + 1, a.method_23321(),
                    15, 0.3, 0.4, 0.3, 0.02);
            }
            rt.sound(class_3417.field_15095, 1.2f, 0.6f);
        }
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        class_3222 p = rt.p;
        UUID id = p.method_5667();
        // Death and the Grudge are read before any cleanup runs, because the cleanup could change
        // what they report.
        boolean died = p.method_29504() && !p.method_14239();
        float grudge = rt.resource;
        // Ending the owner's phantoms first means a running chase stops, and the post-mortem
        // phantom added below is not caught by this removal.
        removeOwned(id);
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
            rt.stand.setRemote(null);
        // Releases the root the chase sets, so removal in the middle of a chase does not leave the
        // player rooted.
        rt.status().kitRoot = false;
        s.fragments.clear(); s.last.clear();
        for (class_1309 e : s.infested.keySet()) Tags.clear(e, "big_inf");
        s.infested.clear(); s.infestedAt.clear();
        Tags.clear(p, "big_ult");
        // the post-mortem: death leaves something hunting (Grudge extends it)
        if (died) postMortem(rt, grudge);
    }

    /** At most one post-mortem per player every 1200 ticks. */
    static final int POST_MORTEM_COOLDOWN = 1200;

    /** Death: leave a hunting B.I.G. at the body (Grudge-extended). */
    static void postMortem(StandRuntime rt, float grudge) {
        int now = rt.now();
        UUID id = rt.p.method_5667();
        Integer lastAt = LAST_POST_MORTEM.get(id);
        // a tick counter that went backwards does not block it
        if (lastAt != null && now - lastAt < POST_MORTEM_COOLDOWN && now >= lastAt) return;
        LAST_POST_MORTEM.put(id, now);
        // The phantom starts 0.6 above the player's position.
        class_243 at = rt.p.method_19538().method_1031(0, 0.6, 0);
        // Grudge is clamped to 0..100 and scaled by 0.6. Example: 50 Grudge gives 60 + 30 = 90
        // ticks, and 100 or more gives the maximum of 120.
        int dur = 60 + (int) (Math.max(0, Math.min(100, grudge)) * 0.6f);
        // a corpse-phantom: no attacker and no runtime behind it
        addPhantom(new Phantom(id, rt.level(), null, null, at, now + dur, 3, 2.5f, 6, false));
        rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 60, 0.6, 0.6, 0.6, 0.1);
        rt.level().method_43128(null, at.field_1352, at.field_1351, at.field_1350,
            class_3417.field_38067, class_3419.field_15248, 0.8f, 1.6f);
        // Compares squared distance with 32 × 32 to avoid a square root, so only players within 32
        // blocks get the message.
        for (class_3222 v : rt.level().method_18456()) {
            if (v.method_5649(at.field_1352, at.field_1351, at.field_1350) < 32 * 32)
                BatchEUtil.tell(v, "Something rises from the body... B.I.G. hunts whatever moves fastest!");
        }
    }

    // ═══ ticking: infestation DoT, fragments, motion sense ════════════════
    @Override public void tick(StandRuntime rt) {
        // Order per tick: infestation damage and tags, then fragments, then map pruning, then the
        // sense pulse. Fragments and the pulse share the speeds memo.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // infestation: DoT + constant outline
        for (class_1309 e : new ArrayList<>(s.infested.keySet())) {
            Integer until = s.infested.get(e);
            if (until == null) continue;
            if (!e.method_5805() || e.method_31481() || until < now || e.method_37908() != level) {
                Tags.clear(e, "big_inf"); s.infestedAt.remove(e); s.infested.remove(e);
                continue;
            }
            Integer since = s.infestedAt.get(e);
            // Fires when the remaining ticks are a multiple of 20. Example: a 60-tick infest
            // applied at tick 100 is skipped at 100 and hits at 120, 140 and 160, for three hits
            // of 0.5. An 80-tick one hits four times.
            if ((until - now) % 20 == 0
                && (since == null || now > since)) { // no DoT on the tick it was applied
                // Flag value 4240 includes bit 4096, so this damage adds no Grudge through
                // onDealtHit.
                Hit dot = Hit.of(rt.p, e, 0.5f).flags(4240);
                dot.origin = e.method_19538();
                Combat.hit(dot);
            }
            // Refreshed every 10 ticks with a 15-tick lifetime, so the countdown text stays on
            // screen continuously.
            if (now % 10 == 0) Tags.show(e, "big_inf",
                "INFESTED " + BatchEUtil.secs(until - now) + "s", 0xFFFF5A5A, 15);
            if (now % 5 == 0) level.method_14199(FLESH, e.method_23317(), e.method_23318() + 0.8, e.method_23321(),
                2, 0.25, 0.4, 0.25, 0.0);
        }

        // fragments hunt MOVEMENT
        if (!s.fragments.isEmpty()) {
            fragmentsTick(rt, s);
        }

        // Checked only on ticks divisible by 200, and only above 100 entries. After a clear each
        // mover reads 0 once.
        if (now % 200 == 0 && s.last.size() > 100) { s.last.clear(); s.lastAt.clear(); }

        // sense pulse: outline movers within 32
        if (now < s.senseUntil && now % 10 == 0) {
            List<class_1297> movers = new ArrayList<>();
            // Every entity within 32 gets a MOVING or STILL tag shown to the user; only movers are
            // sent to Net.reveal.
            for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 32)) {
                double sp = speedNow(rt, e);
                boolean moving = sp > MOTION;
                if (moving) movers.add(e);
                Tags.showTo(rt.p, e, "big_sense", moving ? "MOVING" : "STILL",
                    moving ? 0xFFFF5A5A : 0xFFF0F0F0, 15);
            }
            Net.reveal(rt.p, movers, 14);
        }
    }

    /**
     * A fragment goes through states: arming, waiting for a target, lunging, then either biting,
     * which removes it, or giving up, which re-arms it. Expiry and fire remove it in any state.
     */
    private void fragmentsTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_3218 level = rt.level();
        // sense radius 7 (9 inside the sense window)
        double sense = now < s.senseUntil ? 9 : 7;
        for (Fragment f : new ArrayList<>(s.fragments)) {
            if (!s.fragments.contains(f)) continue; // removed earlier this pass
            if (now >= f.until) { s.fragments.remove(f); continue; }
            // defusal: fire within 1.2 blocks burns it out
            if (now % 10 == 0 && BatchEUtil.fireNear(level, f.pos, 1.2)) {
                level.method_14199(class_2398.field_11251,
                    f.pos.field_1352, f.pos.field_1351 + 0.2, f.pos.field_1350, 12, 0.2, 0.2, 0.2, 0.02);
                rt.soundAt(f.pos, class_3417.field_15102, 0.8f, 1.2f);
                s.fragments.remove(f);
                continue;
            }
            if (f.target == null) {
                if (now < f.armedAt) {                // arming: squirming
                    if (now % 2 == 0) level.method_14199(FLESH, f.pos.field_1352, f.pos.field_1351 + 0.15, f.pos.field_1350,
                        2, 0.15, 0.05, 0.15, 0.0);
                    continue;
                }
                if (now % 10 == 0) {
                    level.method_14199(FLESH, f.pos.field_1352, f.pos.field_1351 + 0.1, f.pos.field_1350, 3, 0.12, 0.04, 0.12, 0.0);
                    level.method_14199(SICK, f.pos.field_1352, f.pos.field_1351 + 0.2, f.pos.field_1350, 1, 0.1, 0.05, 0.1, 0.0);
                }
                // 0.09 sits above MOTION (0.07), so a slow walker can show MOVING on the pulse yet
                // be ignored by a fragment.
                class_1297 best = null; double bestSpeed = 0.09000000000000001; // a bit above the sense threshold
                class_238 box = new class_238(f.pos, f.pos).method_1014(sense);
                // The first argument leaves the user out of the search; the cube is then trimmed
                // to a sphere by the distance check below.
                for (class_1297 e : level.method_8333(rt.p, box,
                        x -> x instanceof class_1309 || x instanceof class_1676)) {
                    if (!huntable(e, rt.p.method_5667())) continue;
                    // Entities of type class_1309 must also pass Hitbox.valid for the user;
                    // projectiles skip that check.
                    if (e instanceof class_1309 le && !Hitbox.valid(rt.p, le)) continue;
                    if (e.method_19538().method_1022(f.pos) > sense) continue;
                    double sp = speedNow(rt, e);
                    if (sp > bestSpeed) { bestSpeed = sp; best = e; }
                }
                if (best != null) {
                    // A target is locked for the whole lunge; the fragment does not switch to a
                    // faster mover until it gives up and re-arms.
                    f.target = best; f.lungeAt = now;
                    rt.soundAt(f.pos, class_3417.field_28081, 1.4f, 0.6f);
                    if (best instanceof class_1309 tl)
                        Tags.show(tl, "big_frag", "FLESH LUNGES AT YOU!", 0xFFFF5A5A, 12);
                }
                continue;
            }
            class_1297 t = f.target;
            if (t.method_31481() || t instanceof class_1309 tl2 && !tl2.method_5805()
                || now - f.lungeAt > 30) { // lost the scent (gone, died, or lunged too long)
                // Example: picked at tick 200 and still chasing at 231, it gives up, then re-arms
                // at 246.
                f.target = null; f.armedAt = now + 15; // re-arm in 0.75 s
                // settle back onto the floor
                double y = SceneDressing.floorY(level,
                    f.pos.field_1352, f.pos.field_1351, f.pos.field_1350);
                // If floorY finds no floor (NaN), the fragment stays at its current height.
                if (!Double.isNaN(y)) f.pos = new class_243(f.pos.field_1352, y, f.pos.field_1350);
                continue;
            }
            class_243 to = t.method_5829().method_1005().method_1020(f.pos);
            double d = to.method_1033();
            // Moves at most 0.7 blocks a tick toward the target's centre, or straight to it when
            // closer.
            f.pos = BatchEUtil.stepPhasing(level, f.pos, f.pos.method_1019(d > 0.7 ? to.method_1021(0.7 / d) : to));
            level.method_14199(FLESH, f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 3, 0.1, 0.1, 0.1, 0.0);
            // d is measured before this tick's move, so a target under 0.8 away counts as caught
            // even if the step fell short.
            if (t.method_5829().method_1014(0.4).method_1006(f.pos) || d < 0.8) {
                if (t instanceof class_1309 victim) {
                    Hit h = Hit.of(rt.p, victim, 2.5f).stun(6).push(0.4).flags(129)
                        .slot(Slot.SIGNATURE);
                    h.origin = f.pos;
                    // A blocked or perfectly guarded bite still does its damage through Combat,
                    // and the fragment is still used up, but no infestation follows.
                    if (Combat.hit(h) && !h.blocked && !h.perfectGuarded)
                        infest(rt, victim, 80);  // only a clean hit infests
                    Tags.clear(victim, "big_frag");
                    rt.soundAt(victim.method_19538(), class_3417.field_22258, 1.0f, 1.2f);
                } else {
                    rt.soundAt(t.method_19538(), class_3417.field_20614, 1.0f, 0.8f);
                    t.method_31472();
                }
                level.method_14199(FLESH, f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 20, 0.3, 0.3, 0.3, 0.05);
                s.fragments.remove(f);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Heavy - Devour: a bite that eats stamina and heals.
    // ═══════════════════════════════════════════════════════════════════════
    static final class Devour extends Move {
        /**
         * The argument 65 is passed to Move's constructor; this move strikes at tick 7 and ends
         * after tick 13.
         */
        Devour() { super("Devour", 65); stamina = 8;
            info = "7-tick windup lunging bite (3.2 blocks): 4.4 dmg, 14 stun; it eats 15 of their stamina, heals you 1.5 and gives +8 Grudge. Whiff = 12 recovery. When: Use it on someone low on stamina, to finish them off"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3); rt.windup(7);
            rt.sound(class_3417.field_22257, 0.8f, 0.7f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(4);
                // Only the first entity on the look ray within 3.2 with width 0.7 is hit; a miss
                // costs 12 recovery ticks.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
                if (e == null) { rt.recover(12); }
                else {
                    Hit h = Hit.of(rt.p, e, 4.4f).stun(14).push(0.8).flags(1);
                    // Stamina drain, heal, Grudge and particles apply only on a clean hit; a
                    // target with no runtime skips the stamina drain.
                    if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
                        StandRuntime ort = BatchEUtil.runtime(e);
                        if (ort != null) ort.drainStamina(15);
                        Status.heal(rt.p, 1.5f);
                        rt.addResource(8);
                        rt.level().method_14199(FLESH, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                            15, 0.3, 0.3, 0.3, 0.05);
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_20614, 1.2f, 0.6f);
                }
            }
            // Returning false from tick 14 ends the move, so the bite plus follow-through lasts 14
            // ticks.
            return t < 14;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Signature - Shed a Piece: a fragment the player seeds where they look.
    // ═══════════════════════════════════════════════════════════════════════
    static final class ShedPiece extends Move {
        ShedPiece() { super("Shed a Piece", 100); resourceCost = 15; stamina = 6;
            info = "15 Grudge: drop a twitching lump of B.I.G. where you look (10 blocks; up to 2, 15 s; arms in 0.75 s, not within 2.5 of a foe). It lunges at the fastest thing that moves within 7 (faster than a sneak): 2.5 dmg + INFESTED 4 s (gnaws 0.5/s). A thrown projectile is faster - it eats that instead. Fire burns it; it can't sense anything in water. When: Drop it where they'll run"; }
        /**
         * Checks the 15 Grudge before start; the cost itself is paid only after the placement
         * checks in start pass.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Shed a Piece needs 15 Grudge"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // the block you aim at; on a miss 3 blocks out; then settled on
            // the floor under that column
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 10, rt.p);
            // The miss case uses the horizontal look from the feet, so the spot is 3 blocks out at
            // foot height.
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(3)) : r.method_17784();
            // The floor search starts 0.3 above the hit point, so a spot on a surface settles onto
            // that surface rather than below it.
            double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.3, at.field_1350);
            if (!Double.isNaN(y)) at = new class_243(at.field_1352, y, at.field_1350);
            rt.anim(8);
            // contact-seed invalidity: a fragment dropped under a foe eats the
            // cooldown and stamina but keeps the grudge
            if (!rt.level().method_8390(class_1309.class,
                    new class_238(at, at).method_1014(2.5), e -> Hitbox.valid(rt.p, e)).isEmpty()) {
                rt.deny("Too close to them - leave it in their path");
                rt.setCooldown(Slot.SIGNATURE, 10);
                rt.recover(6);
                return false;
            }
            // Paid here, after every check, so a cancelled shed keeps its Grudge.
            rt.spendResource(15);
            while (s.fragments.size() >= MAX_FRAGMENTS) s.fragments.remove(0);
            // Arms 15 ticks after seeding and expires 300 ticks (15 s) after it.
            s.fragments.add(new Fragment(at, rt.now() + 15, rt.now() + 300));
            rt.soundAt(at, class_3417.field_15095, 1.0f, 0.5f);
            rt.level().method_14199(FLESH, at.field_1352, at.field_1351 + 0.2, at.field_1350, 15, 0.2, 0.1, 0.2, 0.02);
            // Returns false because the placement is done within start.
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Special 1 - Leech: grab for stamina and a sliver of their gauge.
    // ═══════════════════════════════════════════════════════════════════════
    static final class Leech extends Move {
        Leech() { super("Leech", 140); stamina = 8;
            info = "6-tick windup grab (3 blocks): 1.5 dmg, 8 stun; it eats 25 of their stamina and 15% of their stand's gauge, +10 Grudge. Whiff = 10 recovery. When: Grab someone about to use their stand's gauge"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(9); rt.windup(6);
            rt.sound(class_3417.field_15095, 0.8f, 0.5f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.0, 0.6);
                // A miss costs 10 recovery ticks; the move still runs to tick 12.
                if (e == null) rt.recover(10);
                else {
                    Hit h = Hit.of(rt.p, e, 1.5f).stun(8).flags(1);
                    if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
                        StandRuntime ort = BatchEUtil.runtime(e);
                        if (ort != null) {
                            ort.drainStamina(25);
                            // Takes 15% of the maximum, but never more than they hold. Example:
                            // maximum 100 with 10 stored takes 10, leaving 0.
                            float bite = Math.min(ort.resource, ort.kit.resourceMax * 0.15f);
                            ort.resource -= bite;
                        }
                        rt.addResource(10);
                        Tags.show(e, "big_leech", "ENERGY EATEN", 0xFFFF5A5A, 20);
                        class_243 a = e.method_5829().method_1005();
                        class_243 b = rt.p.method_19538().method_1031(0, 0.8, 0).method_1019(rt.flatLook().method_1021(1.6));
                        // Nine particles, from k = 0 to 8, spread from the victim's centre to a
                        // point 1.6 blocks in front of the user at height 0.8.
                        for (int k = 0; k <= 8; k++)
                            rt.level().method_14199(SICK, a.method_35590(b, k / 8.0).field_1352, a.method_35590(b, k / 8.0).field_1351,
                                a.method_35590(b, k / 8.0).field_1350, 1, 0.05, 0.05, 0.05, 0.0);
                    }
                }
            }
            return t < 12;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Special 2 - Motion Sense: 6 s pulse outlining anything that moves.
    // ═══════════════════════════════════════════════════════════════════════
    static final class MotionSense extends Move {
        MotionSense() { super("Motion Sense", 400); stamina = 6;
            info = "6 s: everything moving within 32 is outlined through walls and marked MOVING (still ones STILL), and your fragments sense 9 blocks instead of 7. When: Use it when they've broken sight, or with fragments out"; }
        @Override public boolean start(StandRuntime rt) {
            ((State) rt.st()).senseUntil = rt.now() + 120;
            rt.anim(7);
            rt.sound(class_3417.field_38076, 1.2f, 1.2f);
            // Returns false right away: the move only sets the window, which runs on without the
            // move being active.
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Defensive - Rotting Touch: half the next hit, infest the attacker.
    // ═══════════════════════════════════════════════════════════════════════
    static final class RottingTouch extends Move {
        RottingTouch() { super("Rotting Touch", 110);
            info = "10-tick window: the next hit (not binds or ultimates) deals half with at most 4 stun; a melee attacker within 4 is INFESTED 3 s (+5 Grudge). Whiff = 14 recovery. When: Press it as a blow comes in"; }
        @Override public boolean start(StandRuntime rt) {
            // Clears the action flag from any earlier use, since onIncoming sets it to signal that
            // a hit was caught.
            ActionData.reset(rt);
            ((State) rt.st()).rotUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15095, 1.0f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11 with nothing caught, the window was missed and 14 recovery ticks apply.
            if (t == 11 && !d.flag) rt.recover(14);
            // The move lasts through tick 10 at most and ends on the first tick after a hit is
            // caught.
            return t <= 10 && !d.flag;
        }
        /**
         * Closes the window on any ending, so a later hit is not halved once the move is over.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).rotUntil = 0;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Mobility - Lurch: a short fast dash; a target under it is grabbed.
    // ═══════════════════════════════════════════════════════════════════════
    static final class Lurch extends Move {
        Lurch() { super("Lurch", 70); stamina = 10;
            info = "Lurch 5 blocks along your view; the first foe you lurch into is grabbed by the flesh: 1.5 dmg, 5 stun (you stop there). When: Lurch into someone to close the gap"; }
        @Override public boolean start(StandRuntime rt) {
            // Starts the dash motion, then checks for contact over the next 8 ticks.
            rt.motion(1, class_243.field_1353, 0.9, 6);
            // A one-element array so the scheduled lambdas can share and set it; after the first
            // grab all remaining checks return at once.
            boolean[] done = {false};
            for (int k = 0; k <= 7; k++) rt.schedule(k, () -> {
                if (done[0] || !rt.p.method_5805()) return;
                // Looks 1.5 blocks ahead along the flat look from 0.9 above the feet, so only a
                // foe right in front is grabbed.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 0.9, 0),
                    rt.flatLook(), 1.5, 0.6);
                if (e != null) {
                    done[0] = true;
                    Hit h = Hit.of(rt.p, e, 1.5f).stun(5).push(0.3).flags(1).slot(Slot.MOBILITY);
                    Combat.hit(h);
                    // Stopping the motion and zeroing the velocity leaves the user where the grab
                    // happened.
                    rt.stopMotion();
                    rt.velocity(class_243.field_1353);
                    rt.soundAt(e.method_19538(), class_3417.field_22258, 1.0f, 0.9f);
                }
            });
            rt.anim(20);
            rt.sound(class_3417.field_15095, 0.8f, 0.6f);
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(FLESH, c.field_1352, c.field_1351 + 0.1, c.field_1350, 6, 0.3, 0.05, 0.3, 0.0);
            // The dash is driven by motion and scheduled checks, so the move itself ends right
            // away.
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Ultimate - Notorious Chase: flatline, body-phantom hunts movement.
    // ═══════════════════════════════════════════════════════════════════════
    static final int CHASE_COST = 45;
    static final float FRAGMENT_BITE = 2.5f;
    static final float LURCH_DMG = 1.5f;
    static final int LURCH_STUN = 5;
    static final int SHED_COST = 15;

    static final class NotoriousChase extends Move {
        NotoriousChase() { super("Notorious Chase", 800); resourceCost = CHASE_COST;
            // Marked uninterruptible for the whole of the move, telegraph included.
            uninterruptible();
            info = "45 Grudge, 20-tick telegraph: you collapse (rooted, helpless) and B.I.G. bursts out for 5 s, hunting the fastest-moving thing within 24 and accelerating until it catches it: 3 dmg + 8 stun per bite (3 bites, 2 per foe). Sneaking or standing still hides you; a thrown projectile or water fools it. It ends early if you take 6 damage, or press H again. When: Use it when you're low: B.I.G. hunts whoever runs"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < CHASE_COST) { rt.deny("Notorious Chase needs 45 Grudge"); return false; }
            return true;
        }
        @Override public boolean followUp(StandRuntime rt) {
            // A second press ends the chase only after the 20-tick telegraph; the playbook's
            // during hook also calls it to call the chase off.
            if (rt.action instanceof NotoriousChase && rt.actionT > 20) {
                StandManager.endAction(rt, false);
                return true;
            }
            return false;
        }
        @Override public boolean start(StandRuntime rt) {
            // Grudge is paid at the start of the telegraph.
            rt.spendResource(CHASE_COST);
            State s = (State) rt.st();
            s.ultTaken = 0;
            rt.anim(3);
            rt.windup(20);
            rt.status().kitRoot = true;
            Tags.show(rt.p, "big_ult", "FLATLINING...", 0xFFFF5A5A, 22);
            rt.sound(class_3417.field_38068, 2.0f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // Root is set again every tick so nothing else can clear it while the chase runs.
            rt.status().kitRoot = true; // helpless the whole time
            if (t < 20) {
                // The sound pitch rises with t. Example: 0.6 at t 0 and 0.87 at t 15.
                if (t % 5 == 0) rt.sound(class_3417.field_38068, 2.0f, 0.6f + t * 0.03f);
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6));
                if (t % 2 == 0) rt.level().method_14199(FLESH, c.field_1352, c.field_1351 + 0.4, c.field_1350,
                    4, 0.3, 0.3, 0.3, 0.01);
                return true;
            }
            if (t == 20) {            // burst out: the hunting phantom spawns
                // Appears 2.2 blocks ahead along the flat look, 0.6 up; it has 100 ticks, 3 bites
                // of 3 damage with 8 stun, and is marked as a chase phantom.
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.2)).method_1031(0, 0.6, 0);
                addPhantom(new Phantom(rt.p.method_5667(), rt.level(), rt.p, rt, at,
                    rt.now() + 100, 3, 3f, 8, true));
                rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 50, 0.5, 0.5, 0.5, 0.1);
                rt.sound(class_3417.field_38067, 1.0f, 1.4f);
                rt.anim(7);
                return true;
            }
            if (t % 10 == 0) Tags.show(rt.p, "big_ult", "FLATLINED - B.I.G. LOOSE", 0xFFFF5A5A, 15);
            Phantom p = phantomOf(rt);
            // The move ends once the phantom is gone, ended or expired, so any ending of the
            // phantom also ends the chase.
            if (p == null || rt.now() >= p.until) return false;
            // wake-up: 6 damage taken during the chase ends it
            if (s.ultTaken >= 6) {
                rt.deny("The blows woke you - B.I.G. is pulled back");
                return false;
            }
            // A backstop: the move ends at tick 130, which is 20 telegraph ticks plus the
            // phantom's 100 plus 10.
            return t < 130;
        }
        /**
         * Runs on every ending, so root, tag, phantom and stand placement are all undone however
         * the chase stops.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            Tags.clear(rt.p, "big_ult");
            Phantom p = phantomOf(rt);
            if (p != null) endPhantom(p);
            if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
                rt.stand.setRemote(null);
        }

        @Override public String label(int hudFlags) {
            // hudFlags bit 1 is set only while the chase runs, so the slot reads Wake Up to match
            // followUp.
            return (hudFlags & 1) != 0 ? "Wake Up" : name;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Playbook. B.I.G.: jab into Devour up close, Leech their gauge, shed
    // pieces in the path they run, and flatline when nobody can reach the
    // body.
    // ═══════════════════════════════════════════════════════════════════════
    @Override public Playbook playbook() {
        // Lists the bot's options with ranges, weights and conditions; during can end a running
        // ultimate, and custom places fragments on its own.
        return new Playbook(
                "Grasp into Devour up close, Leech their gauge, shed pieces of B.I.G. in the path "
                + "they run, then flatline and let B.I.G. hunt whoever is moving")
            .range(2.6).mobility(0.45f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.0))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3f).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(4f)
                .when(c -> c.targetStunned() || c.targetBusy()).note("punish"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.0).weight(3f)   // Leech: their meter + stamina
                .when(c -> c.targetMeterFrac() > 0.35f || c.targetStunned())
                .note("eat their gauge"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.SPECIAL_2).setup().range(0, 14).weight(2f)   // widen sense: keep fragments biting
                .when(c -> !((State) c.st()).fragments.isEmpty())
                .note("fragments sense wider"))
            .opt(Opt.tap(Slot.SPECIAL_2).setup().range(0, 32).noLos().weight(3f)  // sense through walls
                .when(c -> !c.los).note("sense them through the walls"))
            .opt(Opt.tap(Slot.MOBILITY).range(7, 13).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(2f)
                .when(c -> c.hp() < 0.5f && c.sinceWeWereHit() < 20).note("lurch back out"))
            // ultimate: flatline where nobody is within 4.5 of the body, when
            // the target is wounded or running
            .opt(Opt.tap(Slot.ULTIMATE).range(5, 20).noLos().weight(10f)
                .when(c -> !c.targetIsDummy() && c.enemiesWithin(4.5) == 0 && c.hp() > 0.25f
                      && (c.targetHp() < 0.65f || c.targetVel().method_37267() > 0.15))
                .note("flatline while nobody can reach the body"))
            // call the chase off when the body is being beaten or B.I.G. has
            // spent its bites
            .during(c -> {
                // Only runs after 22 ticks of the ultimate, once the phantom exists.
                if (c.acting() != Slot.ULTIMATE || c.actingFor() <= 22) return false;
                Phantom p = phantomOf(c.rt);
                boolean beaten = c.sinceWeWereHit() < 2
                              && ((State) c.st()).ultTaken >= 3;
                // It calls the chase off if the body was hit in the last 2 ticks with 3 or more
                // chase damage taken, or if the phantom is gone or out of bites; otherwise it lets
                // the chase run.
                if (!beaten && p != null && p.bites < p.maxBites) return false;
                c.followUp(Slot.ULTIMATE);
                return true;
            })
            .custom(c -> {
                // shed: seed a fragment ahead of where they're going, not
                // within 3 blocks of them
                if (!c.ready(Slot.SIGNATURE) || !c.los || c.dist < 5.5 || c.dist > 13) return false;
                State s = (State) c.st();
                if (s.fragments.size() >= 2) return false;          // both already out
                // memInt for the key is the tick of the last shed attempt, so seeding is at most
                // once per 40 ticks.
                if (c.now - c.memInt("big_shed") < 40) return false; // don't re-seed too often
                // hoard rule: keep Grudge for the Chase when it's nearly ready
                // and the target is hurt
                if (c.cooldownLeft(Slot.ULTIMATE) < 100 && c.targetHp() < 0.7f
                        && c.meter() < 95) return false;
                class_243 me = c.me.method_19538();
                class_243 head = c.predict(12);         // where they're GOING
                class_243 flat = new class_243(
                    head.field_1352 - me.field_1352, 0, head.field_1350 - me.field_1350);
                double len = flat.method_1033();
                if (len < 5) return false;
                // Walks along the flat line toward the predicted spot. Example: prediction 10
                // blocks away puts the seed at min(6.5, 8.5) = 6.5 blocks; 15 away puts it at 8.5.
                class_243 spot = me.method_1019(flat.method_1021(Math.min(len - 3.5, 8.5) / len));
                // contact invalidity (same rule as ShedPiece.start)
                class_243 tp = c.target.method_19538();
                class_243 off = new class_243(
                    spot.field_1352 - tp.field_1352, 0, spot.field_1350 - tp.field_1350);
                // Rejects spots within 3 blocks of the target's current flat position, a wider
                // margin than the 2.5 cube ShedPiece.start denies.
                if (off.method_1033() < 3) return false;
                c.memInt("big_shed", c.now);
                // The spot keeps the user's own height; ShedPiece.start then settles the result
                // onto the floor.
                c.tapAt(Slot.SIGNATURE,
                    new class_243(spot.field_1352, me.field_1351, spot.field_1350));
                return true;
            });
    }
}
