/*
 * Runs a fighting kit that steals "discs" from opponents. A grab pulls either a Stand disc, which
 * seals the victim's move slots and puts their stand away, or a Memory disc, which slows the
 * victim and feeds the user their cooldowns, their position and each action they start. An
 * ultimate projectile plants a Command disc that strikes for 8 damage after 50 ticks. All per-user
 * state sits in one State object reached through rt.st(): the live discs, timed melting and
 * loosened marks keyed by entity, and the fog circle. Moves only create discs and marks. tick() is
 * where they expire and are drawn, and each disc goes back through returnDisc before leaving the
 * list. onIncoming lets a victim's hit take a disc back, onRemove undoes every seal, slow and tag,
 * and a bot playbook at the end drives the same moves from the same state.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModEntities;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3966;

import org.joml.Vector3f;

/** PART 6 - Disc Thief / Soul Surgeon. Melt them in the illusion fog, then reach for the disc:
 *  the Stand DISC takes their stand out (sealed and desummoned for the duration); the Memory DISC lets
 *  you read them (you see their cooldowns and every action they start, they're dazed). Hitting the
 *  held disc - or Whitesnake - gives it back. */
public class Whitesnake extends StandKit {
    // ---- shared art ----
    static final class_2390 MILK = new class_2390(new Vector3f(0.95f, 0.94f, 1f), 1.0f);
    static final class_2390 LILAC = new class_2390(new Vector3f(0.74f, 0.62f, 0.95f), 1.2f);
    static final class_2390 LILAC_SMALL = new class_2390(new Vector3f(0.74f, 0.62f, 0.95f), 0.6f);
    static final class_2390 DISC_RIM = new class_2390(new Vector3f(0.86f, 0.90f, 0.98f), 0.55f);
    static final class_2390 DISC_GOLD = new class_2390(new Vector3f(1.00f, 0.82f, 0.35f), 0.55f);
    static final class_2390 DISC_RED = new class_2390(new Vector3f(0.95f, 0.30f, 0.35f), 0.6f);
    // ---- tag keys ----
    static final String K_DISC = "ws_disc";       // on the victim: which disc you hold
    static final String K_HELD = "ws_held";       // on the held disc: hit it to knock it loose
    static final String K_MELT = "ws_melt";       // on a melting fighter
    static final String K_LOOSE = "ws_loose";     // on a fighter whose disc you loosened
    static final String K_REACH = "ws_reach";     // disc grab telegraph
    static final String K_NEXT = "ws_next";       // your read-out: the move the Memory DISC victim just started
    static final String K_CMD = "ws_cmd";         // Command DISC telegraph / countdown
    static final String K_FOG = "ws_fog";         // on you when the fog is cast
    // ---- slow modifiers ----
    static final class_2960 MELT_SLOW = BatchFUtil.id("whitesnake_melt"); // -25% melting
    static final class_2960 DAZE_SLOW = BatchFUtil.id("whitesnake_daze"); // -15% memory victim
    // disc kinds
    static final int STAND = 0, MEMORY = 1, COMMAND = 2;
    // ---- timings and costs ----
    static final int STAND_DISC_TICKS = 60;        // 3.0s
    static final int MEMORY_DISC_TICKS = 120;      // 6.0s
    static final int COMMAND_TICKS = 50;           // 2.5s to carry out
    /**
     * Serves as the fog sphere's radius and as the greatest distance at which Molten Body melts an
     * attacker.
     */
    static final double FOG_RADIUS = 4.5;          // 9 blocks across
    static final double FOG_RANGE = 20;
    static final float FOG_COST = 25, STAND_COST = 20, ULT_COST = 60;
    /**
     * Shared by both grabs; their start() searches for a target at this reach plus 1.5, so 5.0
     * blocks.
     */
    static final double GRAB_REACH = 3.5;
    // every slot that gets sealed while the Stand DISC is out
    static final Slot[] STAND_SLOTS = {Slot.JAB, Slot.HEAVY, Slot.SIGNATURE, Slot.DEFENSIVE,
            Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.MOBILITY, Slot.ULTIMATE, Slot.REMOTE};

    /** A disc in play, taken from (or put into) {@code victim}. */
    static final class Disc {
        /**
         * Compared by identity (==) in held() and onIncoming, so a disc belongs to this exact
         * entity object.
         */
        final class_1309 victim;
        final int kind;            // STAND / MEMORY / COMMAND
        /**
         * Tick at which the disc times out; for a Stand disc it is reset to now plus the seal
         * length actually granted.
         */
        int until;
        /**
         * Created only for Stand and Memory discs; Command discs get none and are drawn over the
         * victim instead.
         */
        BatchFUtil.Hurtbox box;    // stand/memory: the grabbable disc over your shoulder
        /**
         * Filled by BatchFUtil.seal and handed back to BatchFUtil.unseal when the disc returns.
         */
        final List<BatchFUtil.Seal> seals = new ArrayList<>(); // stand discs only
        /**
         * Kept with wasSummoned so returnDisc resummons only this same runtime, and only if its
         * stand was out when the disc was taken.
         */
        StandRuntime ort;          // stand discs: their stand runtime
        boolean wasSummoned;
        /**
         * Set by hurtbox callbacks, onIncoming, a Command recast or tick itself; tick acts on it.
         * Once set, held() stops counting the disc.
         */
        String returnWhy;          // non-null = returns this tick (empty reason = silent)
        /**
         * victimHits counts hits toward ejecting a Command disc (2 needed); guardTicks counts
         * consecutive guarding ticks (16 needed).
         */
        int victimHits, guardTicks;
        /**
         * Compared with the victim's actionStart so each action is announced once; MIN_VALUE lets
         * the first action seen be announced.
         */
        int seenAction = Integer.MIN_VALUE; // memory discs: last action announced
        Disc(class_1309 v, int k, int u) { victim = v; kind = k; until = u; }
    }

    static final class State {
        /**
         * Holds discs of all three kinds. tick walks it in order and uses each disc's position to
         * pick its shoulder slot.
         */
        final List<Disc> discs = new ArrayList<>();
        /**
         * Maps an entity to its expiry tick (exclusive); melt() only ever extends it, and tick
         * drops expired or dead entries and lifts the slow.
         */
        final Map<class_1309, Integer> melting = new HashMap<>();
        /**
         * Maps an entity to the expiry of Disc Thrust's mark; a successful disc grab uses it up.
         */
        final Map<class_1309, Integer> loosened = new HashMap<>();
        final Set<class_1309> fogged = new HashSet<>(); // this tick's inside set
        /**
         * Floor point at the fog's middle, or null when no fog is out; non-null sets hudFlags bit
         * 2.
         */
        class_243 fog;
        /**
         * fogArmAt ends the 10-tick spreading telegraph; fogUntil falls 120 ticks after it.
         */
        int fogArmAt, fogUntil;
        /**
         * End of Molten Body's counter window; set to 0 once it triggers or the move ends.
         */
        int moltenUntil;
        /**
         * The entity shown DISC GRAB INCOMING during a grab windup, kept so its tag can be cleared
         * later.
         */
        class_1309 reaching;
    }

    /**
     * Fills the kit's display data and binds a move to eight slots; SIGNATURE and SPECIAL_1 both
     * extend Grab.
     */
    public Whitesnake() {
        super("whitesnake", "Whitesnake");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xEDEAF4, 0x2A2238, 0xB58CE6, 0xF2C75C};
        resourceName = "Acid"; resourceColor = 0xFFC9A6FF;
        extraName = "Discs";
        resourceHow = "+3 per hit (+2 more on someone melting), +1.5/s for each enemy breathing your fog. "
                + "Illusion Fog costs 25, the Stand DISC 20, the Command DISC 60.";
        role = "Disc thief / soul surgeon";
        canonStats = "?D?A??";
        user = "Enrico Pucci"; part = 6;
        plan = "Melt them in the illusion fog, then reach into their head: pull the Stand DISC to switch "
                + "their stand off, or the Memory DISC to read their every move - and keep them from taking it back.";

        set(Slot.JAB, new ChainJab("Sermon Strikes", 3, 5,
                Strike.of(2.0f).reach(3).stun(6).push(0.4).sound(class_3417.field_14840, 1.3f),
                Strike.of(2.4f).reach(3).stun(9).push(0.9).sound(class_3417.field_14999, 1.1f))
                .anims(new int[]{1}, 2).info("2 hits, 3 reach: 2.0 / 2.4 dmg, +3 Acid each"));
        set(Slot.HEAVY, new DiscThrust());
        set(Slot.SIGNATURE, new StandDisc());
        set(Slot.SPECIAL_1, new MemoryDisc());
        set(Slot.SPECIAL_2, new IllusionFog());
        set(Slot.DEFENSIVE, new MoltenBody());
        set(Slot.MOBILITY, new Ooze());
        set(Slot.ULTIMATE, new CommandDisc());
    }

    /**
     * Each user gets a fresh State, and every static helper below casts rt.st() back to it.
     */
    @Override public Object newState() { return new State(); }

    /**
     * True only while e has a melting mark whose expiry tick lies ahead; a null or unmarked entity
     * gives false, and the expiry tick itself already counts as over.
     */
    static boolean melting(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Integer u = e == null ? null : s.melting.get(e);
        return u != null && rt.now() < u;
    }

    /**
     * Same test as melting(), run against the loosened map that Disc Thrust fills.
     */
    static boolean loosened(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Integer u = e == null ? null : s.loosened.get(e);
        return u != null && rt.now() < u;
    }

    /**
     * Skips discs already flagged to return, so a disc being returned this tick never blocks a new
     * grab or a recast.
     */
    static Disc held(State s, class_1309 victim, int kind) {
        for (Disc d : s.discs) if (d.victim == victim && d.kind == kind && d.returnWhy == null) return d;
        return null;
    }

    /**
     * Extends the mark and never shortens it. If a mark runs to tick 140, melt(..., 20) at tick
     * 100 keeps 140, and the same call at tick 130 moves it to 150.
     */
    static void melt(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        s.melting.put(e, Math.max(s.melting.getOrDefault(e, 0), rt.now() + ticks));
    }

    /** Upper-cased move name, cut to 20 characters - feeds the memory-disc read-out. */
    static String moveName(StandRuntime ort, Slot slot) {
        // Uses the slot's enum name when the victim's kit has no move there; otherwise uses the
        // label as the victim's own HUD flags would show it.
        Move m = ort.kit.move(slot);
        String n = m == null ? slot.name() : m.label(ort.kit.hudFlags(ort));
        n = n.toUpperCase(Locale.ROOT);
        // Cuts after upper-casing, then trims, so a cut that lands just after a space leaves no
        // trailing blank.
        return n.length() > 20 ? n.substring(0, 20).trim() : n;
    }

    /** Where a held disc floats: over your shoulder, alternating sides, rising per disc. */
    static class_243 shoulder(StandRuntime rt, int index) {
        // The disc sits one block behind along the flat look, 0.8 to one side on a perpendicular
        // whose sign flips with the index's parity, and 2.1 + 0.15·index up. Index 1 floats at
        // 2.25 on one side, index 2 at 2.4 on the other.
        class_243 f = rt.flatLook();
        class_243 side = new class_243(-f.field_1350, 0, f.field_1352).method_1021(index % 2 == 0 ? 0.8 : -0.8);
        return rt.p.method_19538().method_1019(f.method_1021(-1)).method_1019(side).method_1031(0, 2.1 + 0.15 * index, 0);
    }

    /** A disc sprite at a point: rim ring + hub. */
    static void discShape(class_3218 level, class_243 c, class_243 facing, class_2390 centre) {
        // Drops the vertical part of facing so the disc stands upright. A look straight up or down
        // leaves a near-zero vector, so it falls back to +Z before normalising.
        class_243 f = new class_243(facing.field_1352, 0, facing.field_1350);
        if (f.method_1027() < 1.0E-4) f = new class_243(0, 0, 1);
        f = f.method_1029();
        class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
        // Ten rim particles 36 degrees apart on a 0.32-block circle in the vertical plane across
        // the facing, then one hub particle in the given colour.
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI * 2 / 10;
            class_243 p = c.method_1019(side.method_1021(Math.cos(a) * 0.32)).method_1031(0, Math.sin(a) * 0.32, 0);
            level.method_14199(DISC_RIM, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
        }
        level.method_14199(centre, c.field_1352, c.field_1351, c.field_1350, 1, 0, 0, 0, 0);
    }

    /** Take a disc off {@code e}. Fallbacks: stand disc with no stand -> memory disc. */
    static int takeDisc(StandRuntime rt, class_1309 e, int wanted, boolean deep) {
        // Returns 0 when a Stand disc is taken, 1 for a Memory disc, and -1 when nothing is taken.
        // A Stand request on a victim whose Stand disc is already held becomes a Memory request,
        // and a Memory request fails if that disc is held, so at most one of each kind is held per
        // victim.
        State s = (State) rt.st();
        int now = rt.now();
        int kind = wanted;
        if (kind == STAND && held(s, e, STAND) != null) kind = MEMORY;
        if (kind == MEMORY && held(s, e, MEMORY) != null) return -1; // already holding their memories
        if (kind == STAND) {
            // A victim with no stand runtime gets a seal length of 0 and falls through to the
            // Memory disc.
            StandRuntime ort = StandManager.get(e);
            Disc sd = new Disc(e, STAND, now);
            // A loosened target (deep) asks for 70 ticks instead of 60; the tick count seal
            // returns, not the request, becomes the disc's life.
            int t = ort == null ? 0 : BatchFUtil.seal(e, deep ? 70 : STAND_DISC_TICKS, sd.seals, STAND_SLOTS);
            if (t > 0) {
                sd.until = now + t;
                sd.ort = ort;
                // Recorded before desummoning so returnDisc knows to summon the stand back.
                sd.wasSummoned = ort.summoned;
                if (ort.summoned) StandManager.desummon(ort);
                s.discs.add(sd);
                // The hurtbox goes to the shoulder slot for the new list size. Its callback only
                // records a reason and leaves the cleanup to tick, and any hit after the first
                // changes nothing.
                sd.box = BatchFUtil.hurtbox(rt, shoulder(rt, s.discs.size()), 0.45f, (by, tags) -> { if (sd.returnWhy == null) sd.returnWhy = "knocked loose"; });
                Tags.show(e, K_DISC, "STAND DISC TAKEN " + BatchFUtil.secs(t), 0xFFC79CFF, 15);
                Tags.show(sd.box, K_HELD, "STAND DISC - HIT IT LOOSE", 0xFFC79CFF, 15);
                BatchFUtil.cue(e, 89, t, 0.0, 0.0, rt.p.method_5628());
                BatchFUtil.tell(e, "Your Stand DISC was pulled out - hit " + rt.p.method_5477().getString() + " or the disc to take it back");
                rt.soundAt(e.method_19538(), class_3417.field_14770, 1.6f, 0.6f);
                return 0;
            }
            // The seal granted nothing, so any seals recorded so far are released before falling
            // back.
            BatchFUtil.unseal(sd.seals);
            // Both kinds are already held on this victim, so there is nothing to take.
            if (held(s, e, MEMORY) != null) return -1;
        }
        // memory disc - the fallback, works on anyone
        Disc md = new Disc(e, MEMORY, now + MEMORY_DISC_TICKS);
        s.discs.add(md);
        md.box = BatchFUtil.hurtbox(rt, shoulder(rt, s.discs.size()), 0.45f, (by, tags) -> { if (md.returnWhy == null) md.returnWhy = "knocked loose"; });
        Tags.show(e, K_DISC, "MEMORY DISC TAKEN " + BatchFUtil.secs(MEMORY_DISC_TICKS), 0xFFC79CFF, 15);
        Tags.show(md.box, K_HELD, "MEMORY DISC - HIT IT LOOSE", 0xFFC79CFF, 15);
        BatchFUtil.cue(e, 89, MEMORY_DISC_TICKS, 1.0, 0.0, rt.p.method_5628());
        BatchFUtil.tell(e, "A Memory DISC was pulled out - you're being read. Hit " + rt.p.method_5477().getString() + " or the disc to take it back");
        // Gives cooldown intel for the whole duration at once; tick repeats it every 20 ticks.
        BatchFUtil.intel(rt, e, MEMORY_DISC_TICKS); // their cooldowns
        Net.reveal(rt.p, List.of(e), 14);
        rt.soundAt(e.method_19538(), class_3417.field_14770, 1.6f, 0.9f);
        return 1;
    }

    /** Return one held disc: clear tags, lift seals, restore their stand, end the daze. */
    static void returnDisc(StandRuntime rt, Disc d, String why) {
        // Undoes what a disc set up but does not take it out of s.discs: tick removes it and
        // returnAll clears the list. A null why sends no chat message.
        BatchFUtil.removeHurtbox(d.box);
        d.box = null;
        class_1309 e = d.victim;
        Tags.clear(e, K_DISC);
        Tags.clear(e, K_CMD);
        if (d.kind == STAND) {
            BatchFUtil.unseal(d.seals);
            StandRuntime cur = StandManager.get(e);
            // Resummons only if the stand was out when taken, the victim still has that same
            // runtime with the stand put away, the victim is alive, and the runtime's player fails
            // the method_14239 check.
            if (d.wasSummoned && cur != null && cur == d.ort && !cur.summoned && e.method_5805() && cur.p != null && !cur.p.method_14239()) {
                StandManager.summon(cur); // restore the stand they had out
            }
        }
        // Lifts only the daze slow; the melting slow has its own id and is left alone.
        if (d.kind == MEMORY) BatchFUtil.unslow(e, DAZE_SLOW);
        if (e.method_5805()) {
            BatchFUtil.cue(e, 89, 0.0, 2.0, 0.0, rt.p.method_5628());
            if (why != null) BatchFUtil.tell(e, (d.kind == STAND ? "Stand DISC" : d.kind == MEMORY ? "Memory DISC" : "Command DISC") + " " + why);
            // The particles spawn in the user's level, so they are drawn only when the victim is
            // in that same level.
            if (rt.level() == e.method_37908()) {
                class_243 head = e.method_33571().method_1031(0, 0.4, 0);
                rt.level().method_14199(class_2398.field_11207, head.field_1352, head.field_1351, head.field_1350, 6, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }

    /**
     * Iterates a copy, then clears the list; every return is silent because why is null.
     */
    static void returnAll(StandRuntime rt, State s) {
        for (Disc d : new ArrayList<>(s.discs)) returnDisc(rt, d, null);
        s.discs.clear();
    }

    /**
     * The Discs counter counts only held Stand and Memory discs, not Command discs planted in a
     * victim.
     */
    @Override
    public int extra(StandRuntime rt) {
        State s = (State) rt.st();
        int n = 0;
        for (Disc d : s.discs) if (d.kind != COMMAND) n++;
        return n;
    }

    /**
     * Sets bit 2 while a fog exists; IllusionFog.label reads it to rename the move.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.fog != null) f |= 2;
        return f;
    }

    /**
     * Gives 3 Acid per hit and 2 more if the target is melting. Hits carrying flag 4096 or 64 earn
     * nothing.
     */
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(4096) || hit.has(64)) return;
        rt.addResource(3);
        if (melting(rt, hit.target)) rt.addResource(2);
    }

    /**
     * A hit from anyone but the user that lacks flag 4096 first settles the attacker's discs; then
     * an open Molten Body window may soften the hit. Returns false in every case.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        class_1309 a = hit.attacker;
        if (a != null && a != rt.p && !hit.has(4096)) {
            // a victim hitting you takes their disc back; the Command DISC needs two hits to eject
            for (Disc d : s.discs) {
                if (d.victim != a || d.returnWhy != null) continue;
                if (d.kind == COMMAND) {
                    if (++d.victimHits >= 2) d.returnWhy = "knocked out of your head";
                } else d.returnWhy = "taken back";
            }
        }
        // Molten Body - halve the hit, slip back, and melt a close melee attacker
        if (rt.action instanceof MoltenBody && rt.now() < s.moltenUntil && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.moltenUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_21074, 1.4f, 0.7f);
            rt.level().method_14199(LILAC, rt.p.method_23317(), rt.p.method_23318() + 0.3, rt.p.method_23321(), 14, 0.5, 0.2, 0.5, 0.0);
            // Melts only attackers whose hit carries flag 1 (the flag Disc Thrust and Memory DISC
            // set) and who stand within 4.5 blocks, for 40 ticks.
            if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) < FOG_RADIUS) {
                melt(rt, a, 40);
                Tags.show(a, K_MELT, "MELTING", 0xFFC79CFF, 40);
            }
            // slip back - if the wall lets you
            class_243 back = rt.flatLook().method_1021(-1);
            // Slide speed scales with the free room measured up to 2.2 blocks. Room 2.2 gives 0.7
            // horizontal speed, room 1.1 gives 0.35, and under 1.0 there is no slide at all.
            double room = BatchFUtil.safeDistance(rt.level(), rt.p.method_19538(), back, 2.2);
            if (room >= 1.0) rt.velocity(new class_243(back.field_1352 * 0.7 * room / 2.2, 0.15, back.field_1350 * 0.7 * room / 2.2));
        }
        return false;
    }

    /**
     * Runs three passes each tick: discs, then the fog, then the melting and loosened marks. A
     * reason set by a hurtbox or onIncoming between ticks is acted on in the next disc pass.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // ---- discs ----
        int idx = 0;
        // Iterates a copy because discs are removed during the loop; the contains check skips any
        // disc already gone from the live list.
        for (Disc d : new ArrayList<>(s.discs)) {
            if (!s.discs.contains(d)) continue;
            // idx counts every disc reached, Command discs and ones returned below included, and
            // chooses each held disc's shoulder slot.
            idx++;
            class_1309 e = d.victim;
            // A victim that is dead, removed or in another level gets an empty reason, which
            // returns the disc silently.
            boolean gone = !e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908();
            if (d.returnWhy == null && gone) d.returnWhy = "";
            // command disc: ejection by guard, or the order is carried out
            if (d.returnWhy == null && d.kind == COMMAND) {
                StandRuntime ort = StandManager.get(e);
                // Guard must be held on consecutive ticks: any tick without it resets the count,
                // and 16 in a row eject the disc.
                if (ort != null && ort.guarding) {
                    d.guardTicks++;
                    if (d.guardTicks >= 16) d.returnWhy = "shaken out";
                } else d.guardTicks = 0;
                // At until the order fires as an 8-damage ULTIMATE-slot hit with 12 stun and flags
                // 80, from the victim's own position, followed by a silent return.
                if (d.returnWhy == null && now >= d.until) {
                    Hit h = Hit.of(rt.p, e, 8).slot(Slot.ULTIMATE).stun(12).flags(80);
                    h.origin = e.method_19538();
                    Combat.hit(h); // the order is carried out
                    level.method_14199(LILAC, e.method_23317(), e.method_23318() + 1, e.method_23321(), 40, 0.4, 0.6, 0.4, 0.05);
                    rt.soundAt(e.method_19538(), class_3417.field_15095, 1.8f, 0.5f);
                    rt.soundAt(e.method_19538(), class_3417.field_14978, 1.5f, 0.6f);
                    d.returnWhy = "";
                }
            }
            // Plain timeout, reached only by discs that nothing above has flagged.
            if (d.returnWhy == null && now >= d.until) d.returnWhy = "came back";
            if (d.returnWhy != null) {
                returnDisc(rt, d, d.returnWhy.isEmpty() ? null : d.returnWhy);
                s.discs.remove(d);
                continue;
            }
            // Tags last 15 ticks and are refreshed whenever the ticks left reach a multiple of 10,
            // so each refresh overlaps the last.
            int left = d.until - now;
            if (d.kind == COMMAND) {
                if (left % 10 == 0) Tags.show(e, K_CMD, "COMMAND DISC " + BatchFUtil.secs(left) + " - HIT THEM / HOLD GUARD", 0xFFFF5A5A, 15);
                // Command discs have no hurtbox: their red disc is drawn above the victim's head
                // and the shoulder code is skipped.
                if (now % 3 == 0) discShape(level, e.method_33571().method_1031(0, 0.55, 0), e.method_5720(), DISC_RED);
                continue;
            }
            // held disc floats over the shoulder
            class_243 at = shoulder(rt, idx);
            // The hurtbox trails 0.3 below the drawn disc.
            BatchFUtil.moveHurtbox(d.box, at.method_1031(0, -0.3, 0));
            if (now % 2 == 0) discShape(level, at, rt.flatLook(), d.kind == STAND ? DISC_GOLD : LILAC_SMALL);
            if (left % 10 == 0) {
                Tags.show(e, K_DISC, (d.kind == STAND ? "STAND DISC TAKEN " : "MEMORY DISC TAKEN ") + BatchFUtil.secs(left), 0xFFC79CFF, 15);
                if (d.box != null) Tags.show(d.box, K_HELD, (d.kind == STAND ? "STAND DISC" : "MEMORY DISC") + " - HIT IT LOOSE", 0xFFC79CFF, 15);
            }
            if (d.kind == MEMORY) {
                // The slow is reapplied each tick under the same id; returnDisc removes it.
                BatchFUtil.slow(e, DAZE_SLOW, -0.15); // dazed
                // Reveal every 10 ticks for 14 and intel every 20 ticks for 30, so each overlaps
                // the next until the disc returns.
                if (now % 10 == 0) Net.reveal(rt.p, List.of(e), 14);
                if (now % 20 == 0) BatchFUtil.intel(rt, e, 30); // their cooldowns
                // read the start of every action they begin
                StandRuntime ort = StandManager.get(e);
                // A changed actionStart marks a new action; the READ tag is shown only to the
                // user.
                if (ort != null && ort.action != null && ort.actionStart != d.seenAction && ort.actionSlot != null) {
                    d.seenAction = ort.actionStart;
                    Tags.showTo(rt.p, e, K_NEXT, "READ: " + moveName(ort, ort.actionSlot), 0xFFFFC94A, 24);
                }
            } else { // stand disc: a puff over them if their stand is out again
                // Puffs over a victim whose stand is out again under the same runtime while its
                // Stand disc is still held.
                if (d.ort != null && d.ort.summoned && StandManager.get(e) == d.ort && now % 10 == 0)
                    level.method_14199(class_2398.field_11251, e.method_23317(), e.method_23318() + 1.6, e.method_23321(), 2, 0.2, 0.1, 0.2, 0.0);
            }
        }
        // ---- fog ----
        if (s.fog != null) {
            // The fog ends on timeout, or when the user is more than 24.5 blocks from its middle,
            // dies, or has the stand inactive.
            boolean over = now >= s.fogUntil || rt.p.method_19538().method_1022(s.fog) > 24.5 || !rt.p.method_5805() || !rt.standActive();
            if (over) endFog(rt, s);
            else if (now < s.fogArmAt) {
                if (now % 2 == 0) { // the rolling-out telegraph: a ring creeping to the rim
                    // The ring's radius grows linearly over the 10 arming ticks. Ten ticks before
                    // arming r = 0; four before, r = 4.5 × 0.6 = 2.7; it nears 4.5 as the fog
                    // arms.
                    double r = FOG_RADIUS * (1.0 - (s.fogArmAt - now) / 10.0);
                    for (int i = 0; i < 10; i++) {
                        double a = i * Math.PI * 2 / 10 + now * 0.2;
                        level.method_14199(LILAC, s.fog.field_1352 + Math.cos(a) * r, s.fog.field_1351 + 0.2, s.fog.field_1350 + Math.sin(a) * r, 1, 0.1, 0.05, 0.1, 0);
                    }
                }
            } else {
                if (now % 3 == 0) {
                    level.method_14199(LILAC, s.fog.field_1352, s.fog.field_1351 + 1.0, s.fog.field_1350, 10, FOG_RADIUS * 0.55, 0.7, FOG_RADIUS * 0.55, 0.0);
                    level.method_14199(class_2398.field_11204, s.fog.field_1352, s.fog.field_1351 + 0.4, s.fog.field_1350, 3, FOG_RADIUS * 0.5, 0.2, FOG_RADIUS * 0.5, 0.005);
                    for (int i = 0; i < 16; i++) {
                        double a = i * Math.PI * 2 / 16;
                        level.method_14199(MILK, s.fog.field_1352 + Math.cos(a) * FOG_RADIUS, s.fog.field_1351 + 0.15, s.fog.field_1350 + Math.sin(a) * FOG_RADIUS, 1, 0, 0.05, 0, 0);
                    }
                }
                Set<class_1309> inside = new HashSet<>();
                // The sphere is centred 1 block above the floor point, and sand figures and
                // teammates are skipped. Each entity inside has its melting mark pushed 20 ticks
                // ahead, so it keeps melting for up to 20 ticks after walking out.
                for (class_1309 e : Hitbox.sphere(level, rt.p, s.fog.method_1031(0, 1, 0), FOG_RADIUS)) {
                    if (e instanceof SandFigureEntity || BatchFUtil.teammate(rt.p, e)) continue;
                    inside.add(e);
                    melt(rt, e, 20);
                    // 0.075 per tick per entity inside is 1.5 Acid per second at 20 ticks per
                    // second.
                    rt.addResource(0.075f); // 1.5/s each
                    // fogged still holds last tick's set here, so the cue and the message reach
                    // only new arrivals.
                    if (!s.fogged.contains(e)) {
                        BatchFUtil.cue(e, 87, s.fogUntil - now, 0.0, 0.0, rt.p.method_5628());
                        BatchFUtil.tell(e, "Illusion fog - you're melting. Get out of it");
                    }
                    // poison tick: 0.5 dmg a second
                    if ((now - s.fogArmAt) % 10 == 0) {
                        Hit h = Hit.of(rt.p, e, 0.25f).slot(Slot.SPECIAL_2).flags(4240);
                        h.origin = e.method_19538();
                        Combat.hit(h);
                    }
                }
                // Entities that left get the same cue endFog sends, then the set is replaced by
                // this tick's.
                for (class_1309 e : s.fogged) if (!inside.contains(e)) BatchFUtil.cue(e, 88, 0.0, 0.0, 0.0, rt.p.method_5628());
                s.fogged.clear();
                s.fogged.addAll(inside);
            }
        }
        // ---- melting / loosened marks ----
        Iterator<Map.Entry<class_1309, Integer>> it = s.melting.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            // Expired or dead entries lose their slow and tag and are removed through the iterator
            // so the loop can go on.
            if (left <= 0 || !e.method_5805()) {
                BatchFUtil.unslow(e, MELT_SLOW);
                Tags.clear(e, K_MELT);
                it.remove();
                continue;
            }
            // The -25% slow is reapplied every tick, the tag every 10 ticks for 15.
            BatchFUtil.slow(e, MELT_SLOW, -0.25);
            if (now % 10 == 0) Tags.show(e, K_MELT, "MELTING", 0xFFC79CFF, 15);
            if (now % 5 == 0) level.method_14199(LILAC_SMALL, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 3, 0.3, 0.1, 0.3, 0.0);
            if (now % 4 == 0) level.method_14199(class_2398.field_22446, e.method_23317(), e.method_23318() + e.method_17682() * 0.55, e.method_23321(), 2, e.method_17681() * 0.4, e.method_17682() * 0.2, e.method_17681() * 0.4, 0.0);
        }
        Iterator<Map.Entry<class_1309, Integer>> it1 = s.loosened.entrySet().iterator();
        while (it1.hasNext()) {
            Map.Entry<class_1309, Integer> en = it1.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            if (left <= 0 || !e.method_5805()) {
                Tags.clear(e, K_LOOSE);
                it1.remove();
                continue;
            }
            // The countdown follows the ticks left on Disc Thrust's 80-tick mark, so it refreshes
            // at 70, 60 and so on.
            if (left % 10 == 0) Tags.show(e, K_LOOSE, "DISC LOOSENED " + BatchFUtil.secs(left), 0xFFF0F0F0, 15);
            if (now % 4 == 0) discShape(level, e.method_33571().method_1031(0, 0.5, 0), e.method_5720(), DISC_RIM);
        }
    }

    /** End the fog: wake everyone inside and drop your fog tag if you're still connected. */
    static void endFog(StandRuntime rt, State s) {
        // Called on timeout, on a recast and from onRemove; melting marks are left to run out on
        // their own.
        for (class_1309 e : s.fogged) BatchFUtil.cue(e, 88, 0.0, 0.0, 0.0, rt.p.method_5628());
        s.fogged.clear();
        s.fog = null;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_FOG);
    }

    /**
     * Tears down, in turn, discs (with their seals, slows and stands), the fog, melting slows and
     * tags, loosened tags, and the grab tags on the target and the user.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        returnAll(rt, s);
        endFog(rt, s);
        for (class_1309 e : s.melting.keySet()) { BatchFUtil.unslow(e, MELT_SLOW); Tags.clear(e, K_MELT); }
        s.melting.clear();
        for (class_1309 e : s.loosened.keySet()) Tags.clear(e, K_LOOSE);
        s.loosened.clear();
        if (s.reaching != null) Tags.clear(s.reaching, K_REACH);
        s.reaching = null;
        s.moltenUntil = 0;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_REACH);
    }

    // ===================== Heavy: Disc Thrust =====================
    static final class DiscThrust extends Move {
        DiscThrust() { super("Disc Thrust", 80); stamina = 8;
            info = "7-tick windup, 3.4 reach: 5.8 dmg, 12 stun (a short shove that keeps them in reach), and their DISC comes half out (LOOSENED 4 s: your next disc pull on them is 5 ticks faster and a Stand DISC stays out 0.5 s longer). Whiff = 14 recovery"; }

        /**
         * Opens a 7-tick windup; tick() resolves the thrust on tick 7.
         */
        @Override
        public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); return true; }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(13);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.4, 0.6);
                // A miss plays a whiff sound, adds 14 recovery and keeps the move until tick 13; a
                // hit or a block ends it after tick 11.
                if (e == null) {
                    rt.soundAt(rt.origin().method_1019(rt.look().method_1021(3)), class_3417.field_14706, 0.7f, 1.3f);
                    rt.recover(14);
                    return t < 14;
                }
                class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                Hit h = Hit.of(rt.p, e, 5.8f).stun(12).push(0.4).flags(1).dir(d);
                // Only an unblocked hit loosens. The mark lasts 80 ticks, cuts the next grab's
                // windup by 5 ticks, and makes a Stand pull ask for a 70-tick seal.
                if (Combat.hit(h) && !h.blocked) {
                    State s = (State) rt.st();
                    s.loosened.put(e, rt.now() + 80);
                    Tags.show(e, K_LOOSE, "DISC LOOSENED 4.0s", 0xFFF0F0F0, 15);
                    discShape(rt.level(), e.method_33571().method_1031(0, 0.5, 0), e.method_5720(), DISC_RIM);
                    rt.soundAt(e.method_19538(), class_3417.field_15038, 1.5f, 0.7f);
                }
            }
            return t < 12;
        }
    }

    // ===================== Signature + Special 1: the disc grabs =====================
    /** Shared grab shape: a timed reach they can see coming, then a short grab ray. */
    static abstract class Grab extends Move {
        /**
         * baseWindup and reach are fixed per subclass: 11 and 3.5 for Stand DISC, 9 and 3.5 for
         * Memory DISC.
         */
        final int baseWindup;
        final double reach;
        Grab(String name, int cooldown, int windup, double reach) {
            super(name, cooldown);
            baseWindup = windup;
            this.reach = reach;
        }

        /**
         * A softened target cuts the windup by 5, with a floor of 5. Stand DISC goes 11 to 6;
         * Memory DISC goes 9 to 4, which the floor lifts to 5.
         */
        int windupFor(StandRuntime rt, class_1309 e) {
            int w = baseWindup;
            if (e != null && (melting(rt, e) || loosened(rt, e))) w -= 5; // already softened: it finds them faster
            return Math.max(5, w);
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Picks a target up front, using reach + 1.5 with 30 as findTarget's other argument. A
            // null target still runs the base-length windup, and the length is kept in
            // ActionData.count for tick().
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            class_1309 e = BatchFUtil.findTarget(rt, reach + 1.5, 30);
            d.count = windupFor(rt, e);
            d.target = e;
            s.reaching = e;
            rt.anim(9);
            rt.windup(d.count);
            rt.sound(class_3417.field_15148, 1.2f, 0.6f);
            // Both tags last two ticks past the windup.
            Tags.show(rt.p, K_REACH, "REACHING FOR A DISC", 0xFFC79CFF, d.count + 2);
            if (e != null) Tags.show(e, K_REACH, "DISC GRAB INCOMING", 0xFFFF5A5A, d.count + 2);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Every other windup tick draws particles 2.2 blocks out along the look, 0.3 below the
            // eyes.
            if (t < d.count && t % 2 == 0) {
                class_243 hand = rt.p.method_33571().method_1019(rt.look().method_1021(2.2)).method_1031(0, -0.3, 0);
                rt.level().method_14199(LILAC_SMALL, hand.field_1352, hand.field_1351, hand.field_1350, 3, 0.15, 0.15, 0.15, 0);
            }
            // The grab aims a fresh ray when the windup ends, so it may hit someone other than the
            // target chosen in start().
            if (t == d.count) {
                clearTags(rt);
                rt.anim(17);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), reach, 0.6);
                // A miss, a teammate or a sand figure adds 14 recovery and ends the move at count
                // + 14.
                if (e == null || BatchFUtil.teammate(rt.p, e) || e instanceof SandFigureEntity) {
                    rt.soundAt(rt.origin().method_1019(rt.look().method_1021(2.5)), class_3417.field_14914, 0.8f, 0.8f);
                    rt.recover(14);
                    return t < d.count + 14;
                }
                landed(rt, e);
            }
            // A landed grab ends 8 ticks after the reach.
            return t < d.count + 8;
        }

        /** The grab connected. */
        abstract void landed(StandRuntime rt, class_1309 e);

        /**
         * Clears both REACH tags and forgets the tagged target.
         */
        void clearTags(StandRuntime rt) {
            State s = (State) rt.st();
            Tags.clear(rt.p, K_REACH);
            if (s.reaching != null) Tags.clear(s.reaching, K_REACH);
            s.reaching = null;
        }

        /**
         * An uninterrupted grab already cleared the tags at the reach tick; without this an
         * interrupted one would leave them up.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            if (interrupted) clearTags(rt);
        }
    }

    static final class StandDisc extends Grab {
        StandDisc() { super("Stand DISC", 220, 11, GRAB_REACH); stamina = 10;
            resourceCost = STAND_COST;
            info = "20 Acid. 11-tick reach (6 on someone melting or loosened; they see DISC GRAB INCOMING), 3.5 reach, grabs through guard: "
                    + "2 dmg and their Stand DISC comes out - their stand is put away and every move sealed for up to 3 s (shared seal limit). "
                    + "The disc floats over your shoulder: hitting it, or you, gives it back. No stand to take: their Memory DISC instead"; }

        /**
         * Only checks the meter; Acid is spent in landed(), and only after a disc is actually
         * taken.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < STAND_COST) { rt.deny("Needs 20 Acid"); BatchFUtil.refuse(rt, Slot.SIGNATURE, 10); return false; }
            return true;
        }

        @Override
        void landed(StandRuntime rt, class_1309 e) {
            // Read before the hit because a successful take removes the mark.
            boolean deep = loosened(rt, e);
            Hit h = Hit.of(rt.p, e, 2).stun(10).flags(33);
            h.origin = rt.p.method_19538();
            // landed() never checks h.blocked, so only a hit that Combat.hit rejects outright
            // stops the pull.
            if (!Combat.hit(h)) { rt.recover(12); return; }
            State s = (State) rt.st();
            int kind = takeDisc(rt, e, STAND, deep);
            // -1 means both discs are already held and no Acid is spent; otherwise the loosened
            // mark is used up.
            if (kind < 0) rt.deny("You already hold their discs");
            else { rt.spendResource(STAND_COST); s.loosened.remove(e); Tags.clear(e, K_LOOSE); }
            rt.level().method_14199(LILAC, e.method_23317(), e.method_23318() + 1.6, e.method_23321(), 12, 0.3, 0.3, 0.3, 0.02);
        }
    }

    static final class MemoryDisc extends Grab {
        MemoryDisc() { super("Memory DISC", 160, 9, GRAB_REACH); stamina = 8;
            info = "9-tick reach (5 on someone melting or loosened; they see it coming), 3.5 reach, guardable: 1.5 dmg and their Memory DISC comes out for 6 s - "
                    + "you see their cooldowns and where they are through walls, and every move they start is called out to you the moment they start it; "
                    + "they're dazed (15% slower). Hitting the disc, or you, gives it back"; }

        /**
         * Needs an unblocked hit; unlike Stand DISC it costs no Acid and has no fallback.
         */
        @Override
        void landed(StandRuntime rt, class_1309 e) {
            Hit h = Hit.of(rt.p, e, 1.5f).stun(8).flags(1);
            h.origin = rt.p.method_19538();
            if (!Combat.hit(h) || h.blocked) { rt.recover(10); return; }
            State s = (State) rt.st();
            // Checked before the loosened mark is used up, so a refused pull leaves the mark in
            // place.
            if (held(s, e, MEMORY) != null) { rt.deny("You already hold their memories"); return; }
            s.loosened.remove(e);
            Tags.clear(e, K_LOOSE);
            takeDisc(rt, e, MEMORY, false);
        }
    }

    // ===================== Special 2: Illusion Fog =====================
    /** The fog lands on the floor where you aim. */
    static final class IllusionFog extends Move {
        IllusionFog() { super("Illusion Fog", 200); stamina = 8;
            resourceCost = FOG_COST;
            info = "25 Acid. A lilac mist spreads over 10 ticks where you aim (10 blocks), 4.5 blocks out from its middle "
                    + "(9 across, ringed at the edge), for 6 s: everyone in it is MELTING - 25% slower, 0.5 dmg/s, "
                    + "and your disc pulls on them are 5 ticks faster (+1.5 Acid/s each). Walk out to wake up; it fades if you go 20 blocks away"; }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < FOG_COST) { rt.deny("Needs 25 Acid"); BatchFUtil.refuse(rt, Slot.SPECIAL_2, 10); return false; }
            return true;
        }

        /**
         * Spends 25 Acid and replaces any fog already out. It then sets the times tick() reads:
         * arming 10 ticks ahead and lasting 120 ticks after that, 130 in all.
         */
        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(FOG_COST);
            if (s.fog != null) endFog(rt, s); // one at a time
            class_243 at = BatchFUtil.aimFloor(rt, 10.0, 5.0);
            s.fog = at;
            s.fogArmAt = rt.now() + 10;
            s.fogUntil = s.fogArmAt + 120;
            rt.anim(7);
            rt.soundAt(at, class_3417.field_14978, 1.4f, 0.5f);
            rt.soundAt(at, class_3417.field_14756, 1.0f, 1.4f);
            Tags.show(rt.p, K_FOG, "ILLUSION FOG", 0xFFC79CFF, 20);
            return true;
        }

        /**
         * The cast lasts 8 ticks; the fog lives on in State, driven by Whitesnake.tick.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) { return t < 8; }

        /**
         * Shows a different label while a fog exists, read from hudFlags bit 2.
         */
        @Override
        public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Fog (move it)" : name; }
    }

    // ===================== Defensive: Molten Body =====================
    static final class MoltenBody extends Move {
        MoltenBody() { super("Molten Body", 100);
            info = "10-tick window: a hit (not grabs or ultimates) is halved, you slip 2 blocks back, and a melee attacker "
                    + "within 4.5 starts MELTING for 2 s. Whiff = 14 recovery"; }

        /**
         * Opens a 10-tick window that onIncoming checks together with rt.action being this move;
         * the reset clears the flag onIncoming sets.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).moltenUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_21075, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // During the window, every third tick puts particles 1.4 blocks ahead of the user.
            if (t <= 10 && t % 3 == 0) {
                class_243 f = rt.flatLook();
                class_243 c = rt.p.method_19538().method_1019(f.method_1021(1.4));
                rt.level().method_14199(LILAC_SMALL, c.field_1352, c.field_1351 + 0.8, c.field_1350, 5, 0.4, 0.5, 0.4, 0.0);
            }
            // With no counter by tick 11, 14 recovery is added; after a counter the move runs on
            // to tick 13.
            if (t == 11 && !d.flag) rt.recover(14); // whiffed - keep committed
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Closes the window however the move ends, so a later hit can't meet a stale window.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).moltenUntil = 0; }
    }

    // ===================== Mobility: Ooze =====================
    static final class Ooze extends Move {
        Ooze() { super("Ooze", 70); stamina = 10;
            info = "Slide about 6 blocks the way you're moving (forward if standing), low and fast, leaving a lilac smear"; }

        /**
         * The slide is handed to rt.motion at speed 0.95 for 7 ticks; the rest is sound and
         * particles.
         */
        @Override
        public boolean start(StandRuntime rt) {
            rt.motion(1, class_243.field_1353, 0.95, 7);
            rt.anim(20);
            rt.sound(class_3417.field_21074, 1.0f, 1.2f);
            rt.level().method_14199(LILAC, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 10, 0.4, 0.05, 0.4, 0.0);
            return false;
        }
    }

    // ===================== Ultimate: Command DISC =====================
    static final class CommandShot extends StandProjectileEntity {
        /**
         * The last living entity the shot entered, read by CommandDisc once the shot is removed.
         */
        class_1309 struck;
        CommandShot(class_1937 level) { super(ModEntities.STAND_PROJECTILE, level); }

        @Override
        protected void method_7454(class_3966 result) { // remember who it entered - sand figures don't count
            // Records only when the level's field_9236 is false and the entity is not a sand
            // figure, then passes the impact on to the base class.
            if (!method_37908().field_9236 && result.method_17782() instanceof class_1309 le && !(le instanceof SandFigureEntity)) struck = le;
            super.method_7454(result);
        }
    }

    static final class CommandDisc extends Move {
        CommandDisc() { super("Command DISC", 900); resourceCost = ULT_COST;
            info = "60 Acid. 14-tick telegraph (COMMAND DISC over you), then the disc flies 20 blocks: "
                    + "whoever it enters has 2.5 s before the order is carried out - 8 dmg, unblockable. "
                    + "They can eject it by landing 2 hits on you or holding guard for 0.8 s"; }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Acid"); BatchFUtil.refuse(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }

        /**
         * Acid is spent here, before the throw, so a miss still costs the full 60.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.spendResource(ULT_COST);
            rt.anim(7);
            rt.windup(14);
            Tags.show(rt.p, K_CMD, "COMMAND DISC", 0xFFFF5A5A, 16);
            rt.sound(class_3417.field_15119, 1.4f, 0.6f);
            rt.sound(class_3417.field_14667, 1.4f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Each even tick of the 14-tick windup draws the forming disc 1.8 blocks ahead.
            if (t < 14 && t % 2 == 0) { // the disc forms in your hand
                class_243 hand = rt.p.method_33571().method_1019(rt.look().method_1021(1.8)).method_1031(0, -0.2, 0);
                discShape(rt.level(), hand, rt.flatLook(), DISC_RED);
            }
            // Tick 14 fires the shot at speed 1.5 from 0.8 ahead of the eyes with a 14-tick life,
            // and stores it in ActionData.obj for tracking.
            if (t == 14) {
                rt.anim(8);
                CommandShot shot = new CommandShot(rt.level());
                shot.setup(rt.p, K_DISC, 1.0f, 6);
                shot.flags(64);
                shot.size(0.45f);
                shot.life = 14; // ~20 blocks out
                Shots.fire(rt, shot, rt.p.method_33571().method_1019(rt.look().method_1021(0.8)), rt.look(), 1.5);
                d.obj = shot;
                rt.sound(class_3417.field_15001.comp_349(), 1.2f, 1.4f);
            }
            if (t > 14 && d.obj instanceof CommandShot shot) {
                // Once the shot is gone, struck decides the outcome. A living non-teammate gets a
                // new 50-tick Command disc, and any older one on them is flagged to return
                // silently on the next disc pass. Anything else adds 10 recovery, and either way
                // the move ends here.
                if (shot.method_31481()) { // it hit something or ran out of distance
                    class_1309 e = shot.struck;
                    d.obj = null;
                    if (e != null && e.method_5805() && !BatchFUtil.teammate(rt.p, e)) {
                        State s = (State) rt.st();
                        Disc old = held(s, e, COMMAND); // recast: the new order replaces the old
                        // held() skips flagged discs, so from here on the new disc is the only
                        // live Command disc on this victim.
                        if (old != null) old.returnWhy = "";
                        Disc c = new Disc(e, COMMAND, rt.now() + COMMAND_TICKS);
                        s.discs.add(c);
                        Tags.show(e, K_CMD, "COMMAND DISC 2.5s - HIT THEM / HOLD GUARD", 0xFFFF5A5A, 15);
                        BatchFUtil.tell(e, "A Command DISC went into your head - hit " + rt.p.method_5477().getString() + " twice or hold guard to eject it");
                        rt.soundAt(e.method_19538(), class_3417.field_14667, 1.8f, 0.6f);
                    } else rt.recover(10); // it missed: you're staring at it
                    return false;
                }
                if (t % 2 == 0) discShape(rt.level(), shot.method_19538(), shot.method_18798(), DISC_RED);
            }
            // Hard stop after tick 33 in case the shot is never removed.
            return t < 34; // 14 telegraph + ~20 blocks of flight
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Runs however the move ends, so the COMMAND DISC tag on the user never outlives the
            // throw.
            if (!rt.p.method_14239()) Tags.clear(rt.p, K_CMD);
        }
    }

    // ===================== Bot: the disc thief =====================
    // Melt them in the fog, loosen a disc, pull the Stand DISC (or the Memory DISC to read them),
    // and keep fighting while the stolen disc floats behind you.

    /** You hold this kind of disc on {@code c.target}. */
    static boolean holds(Ctx c, int kind) {
        // Gives false when there is no target.
        State s = (State) c.st();
        return c.target != null && held(s, c.target, kind) != null;
    }

    /** The target is softened: melting or loosened. */
    static boolean soft(Ctx c) { return c.target != null && (melting(c.rt, c.target) || loosened(c.rt, c.target)); }

    /**
     * Options carry ranges, conditions and weights: the Stand pull on a softened target has weight
     * 8, the ultimate 10, and the fog asks for 30 meter though it costs 25.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Fight at arm's length: drop the illusion fog on them, loosen a disc with the "
                + "thrust, then pull the Stand DISC (or the Memory DISC to read them); keep the stolen disc "
                + "away from them, melt on swings, and throw the Command DISC at a hurt or sealed target")
                .range(2.6).mobility(0.55f)
                // jab up close
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                // the thrust as a jab follow-up
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(3).after(Slot.JAB, 12))
                // loosen them while they aren't softened yet
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(3).when(c -> !soft(c)))
                // pull the Stand DISC the moment they're softened
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.3).weight(8)
                        .when(c -> soft(c) && !holds(c, Whitesnake.STAND) && c.meter() >= STAND_COST))
                // or when they're stunned / mid-action
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.1).weight(4)
                        .when(c -> (c.targetStunned() || c.targetBusy()) && !holds(c, Whitesnake.STAND) && c.meter() >= STAND_COST))
                // the Memory DISC once they're softened or not guarding
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.3).weight(2)
                        .when(c -> !holds(c, Whitesnake.MEMORY) && (soft(c) || !c.targetGuarding())))
                // the fog at their feet while they aren't melting yet
                .opt(Opt.tap(Slot.SPECIAL_2).range(2.0, 9.5).feet().lead(0.6).weight(6)
                        .when(c -> !melting(c.rt, c.target) && c.meter() >= 30.0f))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(6, 12).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // the Command DISC on a sealed, hurt or stunned target
                .opt(Opt.tap(Slot.ULTIMATE).range(2, 16.0).lead(1.5).weight(10)
                        .when(c -> holds(c, Whitesnake.STAND) || c.targetHp() < 0.55f || c.targetStunned()))
                .custom(c -> {
                    // holding a disc but not their Stand DISC: stay just out of their reach
                    State s = (State) c.st();
                    // While any Stand or Memory disc is held and the current target's Stand disc
                    // is not, it keeps 3.2 to 5 blocks away, since a hit from the victim returns
                    // their disc; it then returns false.
                    boolean holding = false;
                    for (Disc d : s.discs) if (d.kind != COMMAND) { holding = true; break; }
                    if (holding && !holds(c, Whitesnake.STAND)) c.wantRange(3.2, 5.0, 8);
                    return false;
                });
    }
}
