/*
 * Implements a stand kit whose per-runtime State tracks Guilt stacks and membrane layers per
 * target, the chasing relics, a single walking specter, pending shadow ambushes and several tick
 * deadlines. Moves in the eight slots create relics, specters, ambushes, the counter window and
 * the pact. tick() then advances relics, the specter and ambushes in that order, before decaying
 * membranes and Guilt and running the pact countdown. Relic, specter and ambush contact all funnel
 * into layer(), which crushes at CRUSH_LAYERS. onIncoming sorts blows into voided, saved,
 * countered or guilt-building, and onRemove tears all of this state down.
 */
package com.beltania.kits.part7;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Civil War: a debuffer that punishes aggression. Blows taken put Guilt on the attacker; relics,
 * specters and shadow ambushes lay a Guilt Membrane that slows, ticks damage and crushes at three
 * layers (water washes it off). The Rebirth Pact undoes a killing blow and hands the sins to the killer.
 */
public class CivilWar extends StandKit {

    // ------------------------------------------------------------------ tunables
    static final class_2390 VIOLET =
            new class_2390(new Vector3f(0.61f, 0.35f, 0.82f), 1f);
    /**
     * Smaller particle used for relic trails, membrane upkeep puffs, the pact ring and the scatter
     * pass-through puff; VIOLET is kept for the larger bursts.
     */
    static final class_2390 VIOLET_SMALL =
            new class_2390(new Vector3f(0.70f, 0.50f, 0.90f), 0.6f);
    /**
     * Dark particle for a relic's rise and fade, the ambush fuse at the target's feet and the
     * Guilt Made Flesh wind-up.
     */
    static final class_2390 SHADOW =
            new class_2390(new Vector3f(0.12f, 0.06f, 0.16f), 1.2f);

    /**
     * Keys passed to Tags.show and Tags.clear. K_SHADOW is written both by the ambush warning and
     * by Guilt Made Flesh's notices, so the two moves share one key on a target.
     */
    static final String K_GUILT = "cw_guilt";
    /**
     * Written by layer, crush, wash and the membrane upkeep in tick().
     */
    static final String K_MEMBRANE = "cw_membrane";
    static final String K_SHADOW = "cw_shadow";
    /**
     * Used both for the pact countdown shown to others over rt.p and for the tag on a spared
     * killer.
     */
    static final String K_PACT = "cw_pact";
    /**
     * Shown on the specter's hurtbox body, not on its target.
     */
    static final String K_SPECTER = "cw_specter";

    /** Relic looks, cycled per raise. */
    static final String[] RELICS = {"cw_watch", "cw_doll"};
    /**
     * One modifier id for every membrane slow: each BatchDUtil.slow call passes the total for the
     * current layer count (-0.09 per layer), and BatchDUtil.unslow drops it by the same id.
     */
    static final class_2960 SLOW_ID = BatchDUtil.id("civil_war_membrane");

    /** Sin costs. */
    static final float FLESH_COST = 25f;
    /**
     * Costs are checked in canStart and spent later, in start or, for Guilt Made Flesh, at tick 6,
     * so a target that vanishes first costs nothing.
     */
    static final float SPECTER_COST = 20f;
    static final float SHADOW_COST = 15f;
    /**
     * Spent at the very start of RebirthPact.start, before the telegraph, so a tell cut short
     * keeps it spent.
     */
    static final float ULT_COST = 60f;

    /** Crush, shadow burst and membrane tick damage. */
    static final float CRUSH_DMG = 2.5f;
    /**
     * Dealt once per ambush burst that is not sidestepped.
     */
    static final float SHADOW_DMG = 1.2f;
    /**
     * Dealt once per 20-tick cycle of the membrane timer in tick(), whatever the layer count.
     */
    static final float MEMBRANE_DOT = 0.4f;
    static final int CRUSH_STUN = 8;

    /**
     * Cap applied in addGuilt. rebirth adds exactly this many, so a killer lands on the cap
     * whatever they carried before.
     */
    static final int MAX_GUILT = 5;
    /** Layers to crush at. */
    static final int CRUSH_LAYERS = 3;
    /** A raised relic's chase life, specter duration. */
    static final int RELIC_LIFE = 100;
    /**
     * Ticks a specter walks before specterTick dispels it (120 = 6 s at 20 ticks a second, as the
     * move text says). Its entity gets 20 more, so this deadline ends it, not the entity's own
     * life.
     */
    static final int SPECTER_LIFE = 120;
    /** Pact: telegraph and active window, in ticks. */
    static final int PACT_TELL = 10;
    /**
     * Active window after the 10-tick tell; start sets pactUntil to now + 170.
     */
    static final int PACT_LIFE = 160;

    /** Guilt sheds a stack after this long without a gain. */
    static final int GUILT_DECAY_TICKS = 120;
    /** A membrane sheds a layer after this long without a new one. */
    static final int LAYER_TICKS = 120;

    /** Relic chase speed and the specter's walk speeds (per tick). */
    static final double RELIC_SPEED = 0.24;
    /**
     * Specter pace when its target carries fewer than 3 Guilt at raise time, SPECTER_FAST
     * otherwise; it stays fixed for the whole walk.
     */
    static final double SPECTER_SPEED = 0.20;
    static final double SPECTER_FAST = 0.26;

    /** Per-target Guilt. */
    static final class Guilt { int stacks; int lastGain; }

    /** Per-target membrane. */
    static final class Membrane { int layers; int lastAdd; }

    /** A chasing relic. */
    static final class Relic {
        /**
         * Spawned display entity. relicTick moves it and tops its life up to 20 each tick, so it
         * lasts only while this record is still in State.relics.
         */
        final StandProjectileEntity look;
        final class_1309 target;
        /**
         * Absolute tick at which relicTick drops the relic with a fade.
         */
        final int until;
        final int layers;   // membrane layers it lays
        Relic(StandProjectileEntity look, class_1309 target, int until, int layers) {
            this.look = look; this.target = target; this.until = until; this.layers = layers;
        }
    }
    /** The walking specter (one at a time). */
    static final class Specter {
        final StandProjectileEntity look;
        /**
         * Hurtbox whose hit callback is specterStruck; it is moved with the look each tick and
         * removed in clearSpecter.
         */
        final BatchDUtil.Body box;
        final class_1309 target;
        /**
         * Absolute tick, now + SPECTER_LIFE at raise time.
         */
        final int until;
        /**
         * Horizontal step per tick, fixed when the specter is raised.
         */
        final double speed;
        /**
         * True only for the rebirth specter. Its strike, and the layer that strike lays, use the
         * ULTIMATE slot and add bit 64 to the flags.
         */
        final boolean ult;
        Specter(StandProjectileEntity look, BatchDUtil.Body box, class_1309 target,
                int until, double speed, boolean ult) {
            this.look = look; this.box = box; this.target = target; this.until = until;
            this.speed = speed; this.ult = ult;
        }
    }
    /** From-the-Shadows: the shadow's fuse. */
    static final class Ambush {
        /**
         * Captured at cast; the burst follows this target wherever it moves.
         */
        final class_1309 target;
        final class_243 at;       // where the shadow spread
        /**
         * Absolute tick at which ambushTick resolves the burst; FromTheShadows sets it 8 ticks
         * after the cast.
         */
        final int fireAt;
        final int layers;         // membrane the burst lays (1, or 2 with Guilt spent)
        Ambush(class_1309 target, class_243 at,
               int fireAt, int layers) {
            this.target = target; this.at = at; this.fireAt = fireAt; this.layers = layers;
        }
    }

    /**
     * One instance per runtime, made by newState. Every static helper re-fetches it through
     * rt.st() and casts it, and the mutating helpers do not null-check it, so they depend on it
     * existing.
     */
    static final class State {
        /**
         * Entries exist only while stacks are above 0; takeGuilt and the decay loop remove them at
         * 0.
         */
        final Map<class_1309, Guilt> guilt = new HashMap<>();
        /**
         * An entry means a live membrane. crush and wash remove it, and that removal is what stops
         * its slow, damage and HUD in tick().
         */
        final Map<class_1309, Membrane> membranes = new HashMap<>();
        /**
         * Iterated over a copy in relicTick, tick() and onRemove, because dropRelic removes from
         * this list.
         */
        final List<Relic> relics = new ArrayList<>();
        /** Pending shadow ambushes. */
        final List<Ambush> ambushes = new ArrayList<>();
        /**
         * At most one; raiseSpecter clears the current one first, and clearSpecter sets this back
         * to null.
         */
        Specter specter;

        /**
         * Absolute tick; 0 closes the window. Set by SinYouTookOn.start, and zeroed by a counter
         * and by the move's end.
         */
        int sinUntil;               // The Sin You Took On: the counter window
        /**
         * Set by Scatter to now + 6; until then onIncoming voids blows that carry bit 2.
         */
        int scatterUntil;           // projectiles pass through until then
        /** Rebirth Pact: when the save arms, and when the window ends. */
        int pactAt = -1;
        /**
         * Zero means no pact. The save in onIncoming needs both pactUntil > 0 and now >= pactAt,
         * so the old pactAt left behind after endPact does nothing on its own.
         */
        int pactUntil;
        /** The killer spared by the rebirth, and until when. */
        class_1309 spared;
        /**
         * Absolute tick; rebirth sets it to now + 60, and tick() clears spared once it passes.
         */
        int sparedUntil;
    }

    /**
     * Sets the descriptive kit data and binds one Move to each slot. resourceHow's +3, +6 and +12
     * match onDealtHit, layer and a crush that lands.
     */
    public CivilWar() {
        super("civil_war", "Civil War");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xBFC5CC, 0xB3262E, 0xE9DF9E, 0x9B59D0, 0x6E1F2A};
        resourceName = "Sin";
        resourceColor = 0xFF9B59D0;
        resourceHow = "+3 for each blow that lands, +6 when a relic or a specter clings to someone, "
                + "+12 when the membrane crushes them. Guilt Made Flesh costs 25, Specter 20, "
                + "From the Shadows 15, the Pact 60.";
        role = "Debuffer / punisher of aggression";
        canonStats = "-CCBC-";
        user = "Axl RO";
        part = 7;
        plan = "Let them hit you - every blow is guilt on them - then raise what they abandoned "
                + "to cling to them and close over them, and make killing you the worst thing they could do.";

        set(Slot.JAB, new SpecterHands());
        set(Slot.HEAVY, new Burden());
        set(Slot.SIGNATURE, new GuiltMadeFlesh());
        set(Slot.SPECIAL_1, new SpecterOfTheLeft());
        set(Slot.SPECIAL_2, new FromTheShadows());
        set(Slot.DEFENSIVE, new SinYouTookOn());
        set(Slot.MOBILITY, new Scatter());
        set(Slot.ULTIMATE, new RebirthPact());
    }

    /**
     * Fresh per runtime; rt.st() hands this back to every helper.
     */
    @Override public Object newState() { return new State(); }

    // ================================================================ API

    /** Guilt stacks on this target. */
    public static int guiltOf(StandRuntime rt, class_1309 e) {
        // A runtime with no state, or a target with no entry, reads as 0.
        State s = (State) rt.st();
        Guilt g = s == null ? null : s.guilt.get(e);
        return g == null ? 0 : g.stacks;
    }
    /** Membrane layers on this target. */
    public static int layersOn(StandRuntime rt, class_1309 e) {
        // Same null handling as guiltOf. It reads 0 after a crush or wash, because both remove the
        // entry.
        State s = (State) rt.st();
        Membrane m = s == null ? null : s.membranes.get(e);
        return m == null ? 0 : m.layers;
    }
    /** Live relics. */
    public static int relicsOut(StandRuntime rt) {
        // Counts relics still in the list; the playbook needs 0 here before it uses Guilt Made
        // Flesh.
        State s = (State) rt.st();
        return s == null ? 0 : s.relics.size();
    }

    // ================================================================ guilt + membrane

    /** Build Guilt on a living, hostile fighter. */
    static void addGuilt(StandRuntime rt, class_1309 e, int n) {
        // Ignores null, rt.p itself, targets failing method_5805, teammates and non-fighters, so
        // callers can pass any attacker straight in.
        if (e == null || e == rt.p || !e.method_5805() || BatchDUtil.teammate(rt.p, e) || !BatchDUtil.fighter(e)) return;
        State s = (State) rt.st();
        Guilt g = s.guilt.computeIfAbsent(e, k -> new Guilt());
        // Capped at MAX_GUILT: 4 stacks plus 2 gives 5, not 6.
        g.stacks = Math.min(MAX_GUILT, g.stacks + n);
        // Refreshed even when already at the cap, which restarts the 120-tick decay in tick().
        g.lastGain = rt.now();
        Tags.show(e, K_GUILT, "GUILT " + g.stacks, 0xFFC79CFF, 15);
    }

    /** Take up to n Guilt off a target; returns how much was taken. */
    static int takeGuilt(StandRuntime rt, class_1309 e, int n) {
        // Returns what was actually removed: with 1 stack and n = 2 it takes 1, returns 1, and
        // drops the entry and its tag. FromTheShadows turns this count into 1 or 2 layers.
        State s = (State) rt.st();
        Guilt g = s.guilt.get(e);
        if (g == null) return 0;
        int took = Math.min(n, g.stacks);
        g.stacks -= took;
        if (g.stacks <= 0) { s.guilt.remove(e); Tags.clear(e, K_GUILT); }
        return took;
    }

    /** Lay membrane layers on a target; at 3 it CRUSHES. */
    static void layer(StandRuntime rt, class_1309 e, int n, boolean ult) {
        // Does nothing on a target failing BatchDUtil.live. Every other call grants 6 Sin, whether
        // or not it ends in a crush.
        if (!BatchDUtil.live(e)) return;
        State s = (State) rt.st();
        Membrane m = s.membranes.computeIfAbsent(e, k -> new Membrane());
        // No clamp here, so any total at or above CRUSH_LAYERS crushes below. Example: 1 layer
        // already on, plus the rebirth's 2, makes 3 and crushes in this same call.
        m.layers += n;
        // Refreshing lastAdd restarts both the 120-tick layer decay and the 20-tick damage rhythm
        // in tick().
        m.lastAdd = rt.now();
        rt.addResource(6f);
        class_243 p = e.method_19538();
        rt.level().method_14199(VIOLET, p.field_1352, p.field_1351 + 1, p.field_1350, 16, 0.35, 0.5, 0.35, 0.03);
        rt.soundAt(p, class_3417.field_15095, 1.0f, 0.6f);
        // Returns before the slow and HUD are set, because crush has already removed the entry and
        // the slow.
        if (m.layers >= CRUSH_LAYERS) { crush(rt, e, ult); return; }
        // The slow + the watchers' HUD.
        BatchDUtil.slow(e, SLOW_ID, -0.09 * m.layers);
        Tags.show(e, K_MEMBRANE, "GUILT MEMBRANE " + m.layers + "/" + CRUSH_LAYERS + " - WATER WASHES IT OFF",
                0xFFC79CFF, 20);
        BatchDUtil.cue(e, 763, 20, m.layers, 0, rt.p.method_5628());
    }

    /** The membrane has it — CRUSH: a burst, the membrane gone, Sin back. */
    static void crush(StandRuntime rt, class_1309 e, boolean ult) {
        // Removes the entry and the slow first, so tick() never damages or decays a crushed
        // target.
        State s = (State) rt.st();
        s.membranes.remove(e);
        BatchDUtil.unslow(e, SLOW_ID);
        // ult picks the ULTIMATE slot and bit 64; otherwise the crush is credited to SIGNATURE,
        // even when an ambush or specter laid the last layer.
        Hit h = Hit.of(rt.p, e, CRUSH_DMG).stun(CRUSH_STUN)
                .flags(0x800 | (ult ? 64 : 0) | 0x10)
                .slot(ult ? Slot.ULTIMATE : Slot.SIGNATURE);
        h.origin = e.method_19538();
        // +12 Sin only when Combat.hit reports the crush landed; the hit is aimed from the
        // target's own position.
        if (Combat.hit(h)) rt.addResource(12f);
        class_243 p = e.method_19538();
        rt.level().method_14199(VIOLET, p.field_1352, p.field_1351 + 1, p.field_1350, 40, 0.3, 0.6, 0.3, 0.1);
        rt.level().method_14199(class_2398.field_11233,
                p.field_1352, p.field_1351 + 1, p.field_1350, 12, 0.3, 0.5, 0.3, 0.05);
        rt.soundAt(p, class_3417.field_15194, 1.4f, 0.5f);
        rt.soundAt(p, class_3417.field_38068, 1.2f, 0.8f);
        Tags.show(e, K_MEMBRANE, "CRUSHED BY GUILT", 0xFFFF5A5A, 24);
        BatchDUtil.cue(e, 763, 0, 0, 0, rt.p.method_5628());
    }

    /** Strip the membrane off a target (loud when water washed it). */
    static void wash(StandRuntime rt, class_1309 e, boolean loud) {
        // Returns at once when there is no membrane, so repeated calls are harmless. The slow is
        // removed before the method_31481 check, so it goes even when the cues are skipped. Only
        // the water check in tick() passes loud; every other caller takes the quiet branch, which
        // just clears the tag.
        State s = (State) rt.st();
        if (s.membranes.remove(e) == null) return;
        BatchDUtil.unslow(e, SLOW_ID);
        if (e.method_31481()) return;   // the cues below assume a live target
        BatchDUtil.cue(e, 763, 0, 0, 0, rt.p.method_5628());
        if (loud) {
            class_243 p = e.method_19538();
            rt.level().method_14199(class_2398.field_11202,
                    p.field_1352, p.field_1351 + 1, p.field_1350, 30, 0.3, 0.6, 0.3, 0.1);
            rt.soundAt(p, class_3417.field_14737, 1f, 1.2f);
            Tags.show(e, K_MEMBRANE, "WASHED CLEAN", 0xFF7CC8FF, 24);
        } else Tags.clear(e, K_MEMBRANE);
    }

    // ================================================================ relics + specter

    /** Raise a Guilt Made Flesh relic near a target and start it chasing. */
    static void raiseRelic(StandRuntime rt, class_1309 target, class_243 at, int layers) {
        State s = (State) rt.st();
        // Picks the look by how many relics are out: 0 or 2 out gives the first entry of RELICS, 1
        // or 3 the second, so relics raised together alternate looks.
        String v = RELICS[s.relics.size() % RELICS.length];
        StandProjectileEntity look = Shots.projectile(rt, v, 0f, 0);
        look.setState(2);
        // Entity life runs 20 ticks past the chase; relicTick's own deadline is what normally ends
        // it.
        look.life = RELIC_LIFE + 20;
        look.method_5875(true);
        look.method_5814(at.field_1352, at.field_1351, at.field_1350);
        rt.level().method_8649(look);
        // until is now + RELIC_LIFE, 5 s at 20 ticks a second.
        s.relics.add(new Relic(look, target, rt.now() + RELIC_LIFE, layers));
        rt.level().method_14199(SHADOW, at.field_1352, at.field_1351 - 0.3, at.field_1350, 10, 0.2, 0.2, 0.2, 0.01);
        rt.soundAt(at, class_3417.field_23060.comp_349(), 1.0f, 0.8f);
    }

    /** Relics: chase, and cling + lay membrane on contact. */
    static void relicTick(StandRuntime rt, State s, int now) {
        // Iterates a copy because dropRelic edits s.relics. A relic is dropped with a fade when
        // its entity is gone, its time is up, or its target fails BatchDUtil.live or sits in
        // another level.
        class_3218 level = rt.level();
        for (Relic r : new ArrayList<>(s.relics)) {
            if (r.look.method_31481() || now >= r.until || !BatchDUtil.live(r.target)
                    || r.target.method_37908() != level) { dropRelic(rt, r, true); continue; }
            // Topping life up to 20 each tick keeps the entity alive only while this loop still
            // tracks it.
            r.look.life = 20;
            class_243 at = r.look.method_19538();
            class_243 to = r.target.method_5829().method_1005().method_1020(at);
            // Under 0.9 blocks from the target point counts as contact, and the relic is used up
            // whether it hits or is guarded.
            if (to.method_1033() < 0.9) {
                // CLINGS. A guard raised toward it knocks it off, unharmed; otherwise it lands.
                Hit h = Hit.of(rt.p, r.target, 0.8f).via(r.look).stun(4)
                        .flags(2050).slot(Slot.SIGNATURE);
                h.origin = at;
                // landed and h.blocked are read after Combat.hit fills them in; only a hit that
                // lands unblocked lays the relic's layers.
                boolean landed = Combat.hit(h);
                // Dropped without the fade puff, whichever branch follows.
                dropRelic(rt, r, false);
                if (landed && !h.blocked) layer(rt, r.target, r.layers, false);
                else {
                    level.method_14199(class_2398.field_11205,
                            at.field_1352, at.field_1351, at.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
                    rt.soundAt(at, class_3417.field_15081, 0.6f, 1.4f);
                }
                continue;
            }
            // Contact is caught under 0.9, so the remaining distance here is at least 0.9 and the
            // step is always RELIC_SPEED, 0.24 per tick.
            class_243 step = to.method_1029().method_1021(Math.min(RELIC_SPEED, to.method_1033()));
            class_243 next = at.method_1019(step);
            // If the next block is solid, it tries the same horizontal step 0.3 higher; if that is
            // solid too, it only rises 0.2 in place, so it climbs over low obstacles over a few
            // ticks.
            if (BatchDUtil.solid(level, class_2338.method_49638(next))) {
                class_243 up = at.method_1031(step.field_1352, 0.3, step.field_1350);
                next = BatchDUtil.solid(level, class_2338.method_49638(up)) ? at.method_1031(0, 0.2, 0) : up;
            }
            r.look.method_5814(next.field_1352, next.field_1351, next.field_1350);
            // Spins 9 degrees of yaw per tick.
            r.look.method_36456(r.look.method_36454() + 9f);
            // Trail on every third tick only.
            if (now % 3 == 0) level.method_14199(VIOLET_SMALL, next.field_1352, next.field_1351, next.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }
    /**
     * Removes the relic from the list and discards its entity if not already gone; fade adds the
     * shadow puff. relicTick's expiry and tick()'s recall pass true, contact and onRemove pass
     * false.
     */
    static void dropRelic(StandRuntime rt, Relic r, boolean fade) {
        State s = (State) rt.st();
        s.relics.remove(r);
        if (!r.look.method_31481()) {
            if (fade) {
                class_243 at = r.look.method_19538();
                rt.level().method_14199(SHADOW, at.field_1352, at.field_1351, at.field_1350, 6, 0.1, 0.1, 0.1, 0.01);
            }
            r.look.method_31472();
        }
    }

    /** Raise the specter at a target and start it walking. */
    static void raiseSpecter(StandRuntime rt, class_1309 target, class_243 at, boolean ult) {
        State s = (State) rt.st();
        // Clears quietly first, so a new raise replaces the old specter without a dispel effect.
        clearSpecter(rt, false);   // one at a time — a fresh call replaces, never strands
        StandProjectileEntity look = Shots.projectile(rt, "cw_specter", 0f, 0);
        look.setState(2);
        look.life = SPECTER_LIFE + 20;
        look.method_5875(true);
        look.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // Faces the target from the spawn point.
        look.method_36456(BatchDUtil.projYaw(at, target.method_19538()));
        rt.level().method_8649(look);
        // Any hit on this hurtbox calls specterStruck with the striker, which filters out rt.p and
        // teammates.
        BatchDUtil.Body box = BatchDUtil.hurtbox(rt, at, 1f, (by, tags) -> specterStruck(rt, by));
        Guilt g = s.guilt.get(target);
        // Read once at raise time: a target with 3 or more Guilt gets the 0.26 walker, fewer gets
        // 0.20.
        double speed = (g != null && g.stacks >= 3) ? SPECTER_FAST : SPECTER_SPEED;
        s.specter = new Specter(look, box, target, rt.now() + SPECTER_LIFE, speed, ult);
        rt.level().method_14199(class_2398.field_23114,
                at.field_1352, at.field_1351 + 1, at.field_1350, 14, 0.3, 0.6, 0.3, 0.02);
        rt.soundAt(at, class_3417.field_23060.comp_349(), 1.4f, 0.5f);
        Tags.show(box, K_SPECTER, "SPECTER - HIT IT", 0xFFC79CFF, 20);
        BatchDUtil.tell(target, "Something you left behind is coming for you - hit it or outrun it");
    }

    /** Any blow on the specter from someone not on our side dispels it. */
    static void specterStruck(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        // Blows from rt.p or a teammate are ignored, and with no specter out the call does
        // nothing.
        if (s.specter == null || by == rt.p || BatchDUtil.teammate(rt.p, by)) return;
        clearSpecter(rt, true);
    }
    static void clearSpecter(StandRuntime rt, boolean loud) {
        // Nulls s.specter before the effects and removal, so a nested call during teardown finds
        // no specter and returns. loud adds particles and a high-pitched sound, and the entity is
        // discarded only if not already gone.
        State s = (State) rt.st();
        Specter sp = s.specter;
        if (sp == null) return;
        s.specter = null;
        if (loud && !sp.look.method_31481()) {
            class_243 at = sp.look.method_19538();
            rt.level().method_14199(class_2398.field_23114,
                    at.field_1352, at.field_1351 + 1, at.field_1350, 20, 0.3, 0.6, 0.3, 0.05);
            rt.soundAt(at, class_3417.field_23060.comp_349(), 1.0f, 1.6f);
        }
        if (!sp.look.method_31481()) sp.look.method_31472();
        // Drop its hurtbox and tag too.
        if (sp.box != null) Tags.clear(sp.box, K_SPECTER);
        BatchDUtil.remove(sp.box);
    }

    /** The specter walks. */
    static void specterTick(StandRuntime rt, State s, int now) {
        Specter sp = s.specter;
        if (sp == null) return;
        class_3218 level = rt.level();
        // Dispels loudly if the entity or hurtbox is gone, the deadline has passed, or the target
        // fails BatchDUtil.live or has left the level.
        if (sp.look.method_31481() || sp.box == null || sp.box.method_31481() || now >= sp.until
                || !BatchDUtil.live(sp.target) || sp.target.method_37908() != level) { clearSpecter(rt, true); return; }
        sp.look.life = 20;
        class_243 at = sp.look.method_19538();
        class_243 to = sp.target.method_19538().method_1020(at);
        // Only horizontal distance drives the walk; height is handled by the ground snapping
        // below.
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        // Close enough: it strikes and dispels; a blocked strike lays no membrane.
        if (flat.method_1033() < 1.2 && Math.abs(to.field_1351) < 2.0) {
            // Strike range is under 1.2 blocks across and under 2 up or down. The hit goes through
            // the hurtbox and counts as SPECIAL_1, or ULTIMATE for the rebirth specter.
            Hit h = Hit.of(rt.p, sp.target, 2f).via(sp.box).stun(10)
                    .flags(0x801 | (sp.ult ? 64 : 0))
                    .slot(sp.ult ? Slot.ULTIMATE : Slot.SPECIAL_1);
            h.origin = at;
            // Target and ult are copied out before clearSpecter nulls s.specter, and are then used
            // for the layer.
            class_1309 t = sp.target;
            boolean ult = sp.ult;
            boolean landed = Combat.hit(h);
            clearSpecter(rt, true);
            // One layer on a hit that lands unblocked; a blocked or missed strike still dispels
            // the specter.
            if (landed && !h.blocked) layer(rt, t, 1, ult);
            return;
        }
        // When flat is under 1e-4 squared, such as a target straight above, it uses
        // class_243.field_1353 instead of normalizing a near-zero vector.
        class_243 dir = flat.method_1027() < 1e-4 ? class_243.field_1353 : flat.method_1029().method_1021(sp.speed);
        class_243 next = at.method_1019(dir);
        // Snaps to BatchDUtil.standAt, probed 0.2 above the step. With no result it keeps the raw
        // step, unless the block 0.5 above it is solid; then it holds its place this tick.
        class_243 ground = BatchDUtil.standAt(level, next.method_1031(0, 0.2, 0));
        if (ground != null) next = ground;
        else if (BatchDUtil.solid(level, class_2338.method_49638(next.method_1031(0, 0.5, 0)))) next = at;
        sp.look.method_5814(next.field_1352, next.field_1351, next.field_1350);
        sp.look.method_36456(BatchDUtil.projYaw(next, sp.target.method_19538()));
        // The hurtbox follows the entity and turns toward the target, so blows land where the
        // specter is drawn.
        BatchDUtil.place(sp.box, next, BatchDUtil.yawTo(next, sp.target.method_19538()));
        if (now % 3 == 0) level.method_14199(class_2398.field_23114,
                next.field_1352, next.field_1351 + 0.2, next.field_1350, 1, 0.2, 0.05, 0.2, 0.01);
        // HUD tag refreshed every 10 ticks.
        if (now % 10 == 0) Tags.show(sp.box, K_SPECTER, "SPECTER - HIT IT", 0xFFC79CFF, 15);
    }

    // ================================================================ shadow ambushes

    /** A shadow's fuse: one bursts at its target's back when it expires. */
    static void ambushTick(StandRuntime rt, State s, int now) {
        // Iterates a copy because entries are removed mid-loop.
        class_3218 level = rt.level();
        for (Ambush a : new ArrayList<>(s.ambushes)) {
            // Ambushes on targets failing BatchDUtil.live are dropped silently, with no burst.
            if (!BatchDUtil.live(a.target)) { s.ambushes.remove(a); continue; }
            if (now < a.fireAt) {
                // The fuse: a darkening at their feet — the readable tell.
                level.method_14199(SHADOW, a.at.field_1352, a.at.field_1351 + 0.05, a.at.field_1350, 4, 0.5, 0.02, 0.5, 0.0);
                continue;
            }
            // Removed and untagged before the dodge test, so a dodge still uses the ambush up.
            s.ambushes.remove(a);
            Tags.clear(a.target, K_SHADOW);
            // The burst lands at their BACK (behind horizontal facing).
            class_243 p = a.target.method_19538();
            // Compares where the target stands now with where the shadow was laid at cast.
            double dx = p.field_1352 - a.at.field_1352, dz = p.field_1350 - a.at.field_1350;   // how far they moved off the shadow
            // Back point: one block behind the target's horizontal facing, raised 1. The burst
            // particles and sound play here even when the hit is then sidestepped.
            class_243 back = p.method_1020(a.target.method_5720().method_18805(1, 0, 1).method_1029().method_1021(1.0))
                    .method_1031(0, 1, 0);
            level.method_14199(SHADOW, back.field_1352, back.field_1351, back.field_1350, 20, 0.2, 0.4, 0.2, 0.05);
            rt.soundAt(back, class_3417.field_23060.comp_349(), 1.2f, 0.6f);
            // Stepping > 1.5 from the shadow point dodges the burst entirely.
            if (dx * dx + dz * dz > 1.5 * 1.5) {
                // Example: moving 1.2 and 1.0 off the shadow gives 1.44 + 1.0 = 2.44, above 2.25,
                // so no hit.
                Tags.show(a.target, K_SHADOW, "SIDESTEPPED", 0xFFF0F0F0, 16);
                continue;
            }
            Hit h = Hit.of(rt.p, a.target, SHADOW_DMG).stun(8)
                    .flags(2048).slot(Slot.SPECIAL_2);
            h.origin = back;
            // Lays the ambush's 1 or 2 layers only if the hit lands unblocked.
            if (Combat.hit(h) && !h.blocked) layer(rt, a.target, a.layers, false);
        }
    }

    // ================================================================ tick / resource / guard

    @Override
    public void tick(StandRuntime rt) {
        // Does nothing without state. Order: recall cleanup, relics, specter, ambushes, membranes,
        // Guilt, pact, reprieve.
        State s = (State) rt.st();
        if (s == null) return;
        int now = rt.now();

        // With the stand recalled, drop its relics and specter.
        if (!rt.standActive()) {
            // While the stand is recalled, relics and the specter are dropped with effects each
            // tick; ambushes, membranes and Guilt carry on.
            for (Relic r : new ArrayList<>(s.relics)) dropRelic(rt, r, true);
            clearSpecter(rt, true);
        }

        // All three can call layer, so a target can gain several layers in one tick and be crushed
        // by whichever comes last.
        relicTick(rt, s, now);
        specterTick(rt, s, now);
        ambushTick(rt, s, now);

        // Membrane: countdown hurt, decay, upkeep.
        for (Map.Entry<class_1309, Membrane> en : new ArrayList<>(s.membranes.entrySet())) {
            // Runs over a copy of the entries so wash can remove them.
            class_1309 e = en.getKey();
            Membrane m = en.getValue();
            // Targets failing BatchDUtil.live, or in another level, are washed quietly.
            if (!BatchDUtil.live(e) || e.method_37908() != rt.level()) { wash(rt, e, false); continue; }
            // e.method_5799() or e.method_5816() triggers the loud wash, the case the HUD text
            // calls water.
            if (e.method_5799() || e.method_5816()) { wash(rt, e, true); continue; }
            // 120 ticks without a new layer peels one and resets the timer. Example: 2 layers with
            // nothing new go to 1 after 120 ticks and are washed after 240.
            if (now - m.lastAdd >= LAYER_TICKS) {
                m.layers--; m.lastAdd = now;
                if (m.layers <= 0) { wash(rt, e, false); continue; }
                BatchDUtil.slow(e, SLOW_ID, -0.09 * m.layers);
            }
            // Damage runs off the same lastAdd timer: a layer added at tick 100 hurts at 119, 139,
            // 159 and on. A decay or a new layer resets lastAdd and shifts this rhythm.
            if ((now - m.lastAdd) % 20 == 19) {
                Hit h = Hit.of(rt.p, e, MEMBRANE_DOT).flags(6272)
                        .slot(Slot.SIGNATURE);
                h.origin = e.method_19538();
                Combat.hit(h);
            }
            // HUD, cue and 3 particles per layer, every 10 ticks.
            if (now % 10 == 0) {
                Tags.show(e, K_MEMBRANE, "GUILT MEMBRANE " + m.layers + "/" + CRUSH_LAYERS
                        + " - WATER WASHES IT OFF", 0xFFC79CFF, 15);
                BatchDUtil.cue(e, 763, 15, m.layers, 0, rt.p.method_5628());
                class_243 p = e.method_19538();
                rt.level().method_14199(VIOLET_SMALL, p.field_1352, p.field_1351 + 1, p.field_1350, 3 * m.layers, 0.3, 0.5, 0.3, 0);
            }
        }

        // Guilt: decay, and the prompt for whoever's aggressing the kit.
        int best = 0;
        // Tracks the highest Guilt among carriers closer than 16 to rt.p, measured by method_5739,
        // to drive the counter-hint prompt.
        for (Map.Entry<class_1309, Guilt> en : new ArrayList<>(s.guilt.entrySet())) {
            class_1309 e = en.getKey();
            Guilt g = en.getValue();
            // Dead or departed carriers are removed; the tag clear is skipped when
            // e.method_31481() is true.
            if (!BatchDUtil.live(e) || e.method_37908() != rt.level()) { s.guilt.remove(e); if (!e.method_31481()) Tags.clear(e, K_GUILT); continue; }
            // Same 120-tick decay as membranes: 3 stacks with no new gain reach 0 and are removed
            // after 360 ticks.
            if (now - g.lastGain >= GUILT_DECAY_TICKS) {
                g.stacks--; g.lastGain = now;
                if (g.stacks <= 0) { s.guilt.remove(e); Tags.clear(e, K_GUILT); continue; }
            }
            if (now % 10 == 0) Tags.show(e, K_GUILT, "GUILT " + g.stacks, 0xFFC79CFF, 15);
            if (e.method_5739(rt.p) < 16) best = Math.max(best, g.stacks);
        }
        // The counter-hint: someone nearby carries enough guilt to matter.
        if (now % 10 == 0 && best >= 2) BatchDUtil.prompt(rt, 3, 15, best);

        // Pact: the countdown over us and its aura while it runs.
        if (s.pactUntil > 0) {
            // The countdown starts with the telegraph, because pactUntil is set in start. Once now
            // reaches pactUntil, or rt.p fails method_5805, endPact runs.
            if (now < s.pactUntil && rt.p.method_5805()) {
                if (now % 10 == 0) {
                    // Remaining ticks are turned into seconds by BatchDUtil.wholeSecs for both the
                    // text and the prompt.
                    int left = BatchDUtil.wholeSecs(s.pactUntil - now);
                    BatchDUtil.showOthers(rt.p, K_PACT, "PACT " + left + "s - KILL THEM AND THEIR SINS ARE YOURS",
                            0xFFC79CFF, 15);
                    BatchDUtil.prompt(rt, 4, 15, left);
                    class_243 p = rt.p.method_19538();
                    // the aura ring
                    for (int i = 0; i < 8; i++) {
                        // Eight points 45 degrees apart on a 1.4-block ring, shifted 0.05 radians
                        // per tick so the ring turns.
                        double a = i * Math.PI / 4 + now * 0.05;
                        rt.level().method_14199(VIOLET_SMALL, p.field_1352 + Math.cos(a) * 1.4, p.field_1351 + 0.1, p.field_1350 + Math.sin(a) * 1.4,
                                1, 0, 0.2, 0, 0);
                    }
                }
            } else endPact(rt);   // window over or we died — either way, done
        }
        // The reprieve runs out.
        if (s.spared != null && now >= s.sparedUntil) {
            // Reprieve over, so the spared killer can hurt rt.p again; the tag is cleared only if
            // method_31481 is false.
            if (!s.spared.method_31481()) Tags.clear(s.spared, K_PACT);
            s.spared = null;
        }
    }

    /** End the pact and clear its HUD. */
    static void endPact(StandRuntime rt) {
        // Returns when pactUntil is already 0, so a second call (rebirth, then tick or end) does
        // nothing. Zeroing pactUntil disarms both the save and the countdown, while pactAt is left
        // as it was. The HUD clear is skipped when rt.p.method_14239() is true.
        State s = (State) rt.st();
        if (s.pactUntil == 0) return;
        s.pactUntil = 0;
        if (!rt.p.method_14239()) {
            BatchDUtil.clearOthers(rt.p, K_PACT);
            BatchDUtil.clearPrompt(rt, 4);
            BatchDUtil.cue(rt.p, 764, 0, 0, 0, rt.p.method_5628());
        }
    }

    /** The save: rise at 6 HP with a short hit-free beat, and pass the sins to the killer. */
    static void rebirth(StandRuntime rt, class_1309 killer) {
        State s = (State) rt.st();
        // Ending the pact first means a second lethal blow in the same window is not saved again,
        // since onIncoming needs pactUntil > 0.
        endPact(rt);
        // Heals only up to 6: at 2.5 health it heals 3.5; at 8 it heals nothing and leaves health
        // as it is.
        float want = 6f - rt.p.method_6032();
        if (want > 0) Status.heal(rt.p, want);
        // A hit-free beat of at least 10 ticks, keeping any longer one already running.
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, rt.now() + 10);
        class_243 p = rt.p.method_19538();
        rt.level().method_14199(class_2398.field_11207,
                p.field_1352, p.field_1351 + 1, p.field_1350, 40, 0.4, 0.8, 0.4, 0.1);
        rt.soundAt(p, class_3417.field_14931, 0.8f, 1.4f);
        BatchDUtil.cue(rt.p, 764, 0, 1, 0, rt.p.method_5628());
        // The sins pass only to a killer that exists, is not rt.p, passes method_5805 and is not a
        // teammate; otherwise rt.p simply rises.
        if (killer != null && killer != rt.p && killer.method_5805() && !BatchDUtil.teammate(rt.p, killer)) {
            // THE SIN YOU TOOK ON: the killer can't hurt us for a moment and carries our sins.
            s.spared = killer;
            s.sparedUntil = rt.now() + 60;
            Tags.show(killer, K_PACT, "THIS IS THE SIN YOU TOOK ON", 0xFFFF5A5A, 40);
            // 5 Guilt fills the cap, which also makes the specter raised below a SPECTER_FAST
            // walker.
            addGuilt(rt, killer, 5);
            // Two ultimate layers: a killer already under one layer reaches 3 and is crushed at
            // once.
            layer(rt, killer, 2, true);
            // ...and, if they survived the crush and are close, a specter at their back.
            if (BatchDUtil.live(killer) && killer.method_5739(rt.p) < 24) {
                // Spawn point 3 blocks behind the killer's horizontal facing and 0.3 up, snapped
                // by standAt; with no spot, the specter rises at the killer's own position. This
                // happens only within 24 of rt.p.
                class_243 at = BatchDUtil.standAt(rt.level(), killer.method_19538().method_1020(killer.method_5720().method_18805(1, 0, 1).method_1029().method_1021(3)).method_1031(0, 0.3, 0));
                // Replaces any specter already out.
                raiseSpecter(rt, killer, at != null ? at : killer.method_19538(), true);
            }
        }
    }

    /**
     * Order matters: spared attacker, Scatter, pact save, counter, then Guilt. true is returned
     * for the blows the comments call undone or passing through; false lets the hit proceed,
     * possibly halved.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (s == null) return false;
        int now = rt.now();
        class_1309 a = hit.attacker;
        boolean countered = false;
        // The killer spared by the rebirth can't hurt us until the reprieve ends.
        if (s.spared != null && a == s.spared && now < s.sparedUntil) return true;
        // Scatter pieces — projectiles pass through.
        if (now < s.scatterUntil && hit.has(2)) {
            // Scatter answers a voided blow with a puff only.
            class_243 p = rt.p.method_19538();
            rt.level().method_14199(VIOLET_SMALL, p.field_1352, p.field_1351 + 1, p.field_1350, 8, 0.4, 0.5, 0.4, 0.05);
            return true;
        }
        // The save arms only once now reaches pactAt. Damage is estimated as hit.damage times
        // damageTakenMult, before any counter halving further down.
        if (s.pactUntil > 0 && now >= s.pactAt) {
            // THE SAVE: a blow that would kill us is undone instead.
            float dmg = hit.damage * damageTakenMult(rt);
            // A front-facing guard cuts the estimate to 30% unless the hit carries bit 16 or 32.
            // Example: 8 damage at 5 health triggers the save; guarded from the front it becomes
            // 2.4 and goes through instead.
            if (rt.guarding && !hit.has(16) && !hit.has(32) && Combat.isFront(rt.p, hit.origin))
                dmg *= 0.3f;   // a guard facing the blow softens it
            // The 0.01 margin counts a blow that would leave a sliver of health as lethal.
            if (dmg >= rt.p.method_6032() - 0.01f) { rebirth(rt, a); return true; }
        }
        // Counter: needs the SinYouTookOn action running, now inside sinUntil, and none of bits
        // 32, 64 and 4096 on the hit.
        if (rt.action instanceof SinYouTookOn && now < s.sinUntil && !hit.has(32)
                && !hit.has(64) && !hit.has(4096)) {
            // The counter: halved, and the attacker carries the Guilt.
            s.sinUntil = 0;
            countered = true;
            // sinUntil was zeroed just above, so only one hit per window is countered. This flag
            // tells SinYouTookOn.tick to skip its whiff recovery.
            ActionData.of(rt).flag = true;
            // The halved damage is written into hit itself, and the false return lets that reduced
            // hit continue.
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_23060.comp_349(), 1.4f, 0.6f);
            if (a != null && a != rt.p && a.method_5805() && !BatchDUtil.teammate(rt.p, a)) {
                // +2 Guilt. Within 6 blocks, a layer is scheduled one tick later, and
                // BatchDUtil.live is rechecked before it is laid.
                addGuilt(rt, a, 2);
                // ...and if they're close, a layer of membrane goes on them at once.
                if (a.method_5739(rt.p) < 6) rt.schedule(1, () -> { if (BatchDUtil.live(a)) layer(rt, a, 1, false); });
            }
        }
        // Any blow that found us makes the attacker carry guilt (a countered blow already did).
        if (!countered && a != null && a != rt.p && hit.damage > 0 && !hit.has(4096))
            addGuilt(rt, a, 1);
        // Before this, any damaging blow without bit 4096 that was not countered gives its
        // attacker +1 Guilt, and addGuilt's own filters drop teammates and non-fighters.
        return false;
    }

    /**
     * Sin from rt.p's own blows: bit 1 set, none of 256, 4096 or 64, and hit.via equal to rt.p.
     * Relic and specter hits set via to their entity or hurtbox, so they never earn this +3; their
     * Sin comes from layer.
     */
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Sin from our own blows that land.
        if (hit.has(1) && !hit.has(256) && !hit.has(4096)
                && !hit.has(64) && hit.via == rt.p) {
            rt.addResource(3f);
        }
    }

    /** Flag 1 while the pact is up. */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // pactUntil is set when the telegraph starts, so the flag shows during the tell as well as
        // the window.
        return (s != null && s.pactUntil > 0) ? 1 : 0;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Quiet teardown of what the kit placed: relics and specter without fades, membranes
        // washed quietly, tags cleared, ambushes discarded unfired, pact and reprieve ended,
        // windows zeroed.
        State s = (State) rt.st();
        if (s == null) return;
        for (Relic r : new ArrayList<>(s.relics)) dropRelic(rt, r, false);
        clearSpecter(rt, false);
        for (class_1309 e : new ArrayList<>(s.membranes.keySet())) wash(rt, e, false);
        for (class_1309 e : new ArrayList<>(s.guilt.keySet()))
            if (!e.method_31481()) Tags.clear(e, K_GUILT);
        s.guilt.clear();
        // Iterated directly, since nothing in this loop removes entries; the list is cleared right
        // after.
        for (Ambush a : s.ambushes) if (!a.target.method_31481()) Tags.clear(a.target, K_SHADOW);
        s.ambushes.clear();
        endPact(rt);
        if (s.spared != null && !s.spared.method_31481()) Tags.clear(s.spared, K_PACT);
        s.spared = null;
        s.scatterUntil = 0;
        s.sinUntil = 0;
        // Clear the guilt prompt.
        if (!rt.p.method_14239()) { BatchDUtil.clearPrompt(rt, 3); }
    }

    @Override
    public Playbook playbook() {
        // Melee up to 3.1. Guilt Made Flesh only with no relics out, and a specter only when none
        // walks. Shadows when the target carries 2+ Guilt or is stunned or guarding. Counters on
        // incoming melee or projectiles. The pact when c.hp() is under 0.45, an enemy is within 8,
        // and c.sinceWeWereHit() is over 8.
        return new Playbook("Fight at mid range and let them come; raise their relics and specters "
                + "when they're slowed or guilty, spend Guilt on shadow ambushes, and pact up when low")
                .range(4.5).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(2))
                .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.1).weight(2).after(Slot.JAB, 14))
                // Guilt Made Flesh only while no relics are out.
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 13).weight(5)
                        .when(c -> c.meter() >= 25 && relicsOut(c.rt) == 0).note("guilt made flesh"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 13).weight(3)
                        .when(c -> c.meter() >= 30 && ((State) c.st()).specter == null).note("specter"))
                // Shadow needs Guilt worth spending (or someone stunned/guarding to open).
                .opt(Opt.tap(Slot.SPECIAL_2).range(2, 15).weight(4)
                        .when(c -> c.meter() >= 15 && (targetGuilt(c) >= 2 || c.targetStunned()
                                || c.targetGuarding())).note("from the shadows"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).counter().when(Ctx::incomingProjectile))
                // The pact when low, with an enemy close.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 10).weight(10).noLos()
                        .when(c -> c.meter() >= 60 && c.hp() < 0.45f && c.enemiesWithin(8.0) >= 1
                                && c.sinceWeWereHit() > 8).note("pact"));
    }

    private static int targetGuilt(Ctx c) {
        // Reads c.target's Guilt from this kit's state; 0 when there is no entry.
        State s = (State) c.st();
        Guilt g = s.guilt.get(c.target);
        return g == null ? 0 : g.stacks;
    }

    // ================================================================ moves

    /** Specter Hands — a three-hit grab chain; each hit builds Sin. */
    static final class SpecterHands extends ChainJab {
        SpecterHands() {
            // Three escalating grabs, the last stunning longest and pushing hardest. Their Sin
            // comes through onDealtHit, not from the Strikes.
            super("Specter Hands", 3, 5,
                    Strike.of(1.2f).reach(3.2).stun(6).push(0.3).sound(class_3417.field_14625, 0.8f),
                    Strike.of(1.3f).reach(3.2).stun(7).push(0.3).sound(class_3417.field_14625, 0.7f),
                    Strike.of(1.7f).reach(3.2).stun(10).push(0.8).sound(class_3417.field_14999, 0.7f));
            info("3 grabs, 1.2 / 1.3 / 1.7 dmg, 3.2 reach (+3 Sin a hit)");
        }
    }

    /** Burden — charged heavy; a full charge cracks guard. */
    static final class Burden extends ChargedStrike {
        Burden() {
            // Two ends of the charge: the uncharged Strike and the full one, whose flags(8) is
            // what the info text calls cracking guard.
            super("Burden", 70, 16,
                    Strike.of(2.8f).reach(3.2).stun(10).push(0.6),
                    Strike.of(4.4f).reach(3.4).stun(14).push(1.1, 0.15).flags(8));
            stamina = 10f;
            info = "Hold up to 16 ticks: 2.8 to 4.4 dmg, 3.4 reach; a full charge cracks guard";
        }
    }

    /** Guilt Made Flesh — [25 meter] raise relics of what they abandoned at someone. */
    static final class GuiltMadeFlesh extends Move {
        GuiltMadeFlesh() {
            super("Guilt Made Flesh", 110);
            stamina = 6f;
            resourceCost = FLESH_COST;
            info = "25 Sin. The one you face (14 blocks): after 6 ticks, 2 relics of what they gave up"
                    + " rise 3 blocks around them, +1 per 3 Guilt on them (3 at most), and chase them for"
                    + " 5 s (slower than a sprint). One that reaches them: 0.8 dmg and a layer of membrane"
                    + " (-9% speed a layer, 0.4 dmg a second); 3 layers crush (no guarding it): 2.5 dmg,"
                    + " 8 stun. A guard raised toward one knocks it away; water washes the membrane off;"
                    + " a layer peels every 6 s. Nobody there: nothing spent, 1.5 s cooldown";
        }
        /**
         * Only checks the meter; the Sin is spent at tick 6, not here.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < FLESH_COST) { rt.deny("Needs 25 Sin"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            var d = ActionData.reset(rt);
            // With no target from BatchDUtil.findTarget(rt, 14, 30): 8 recovery, a 30-tick short
            // cooldown and nothing spent. Otherwise a 6-tick windup, with the target kept in
            // ActionData.
            d.target = BatchDUtil.findTarget(rt, 14, 30);
            rt.anim(7);
            if (d.target == null) {
                rt.recover(8);
                BatchDUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
                rt.deny("Nobody there to remember");
                return false;
            }
            rt.windup(6);
            rt.sound(class_3417.field_23060.comp_349(), 1f, 0.5f);
            Tags.show(d.target, K_SHADOW, "SOMETHING YOU LEFT BEHIND...", 0xFFC79CFF, 10);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            class_1309 e = d.target;
            // Windup: shadow particles under the target on even ticks.
            if (t < 6) {
                if (e != null && e.method_5805() && t % 2 == 0) {
                    class_243 p = e.method_19538();
                    rt.level().method_14199(SHADOW, p.field_1352, p.field_1351 + 0.05, p.field_1350, 6, 1.2, 0.02, 1.2, 0);
                }
                return true;
            }
            if (t == 6) {
                // Target rechecked at tick 6 with a looser range of 18; if it died or fled,
                // nothing is spent.
                if (!BatchDUtil.live(e) || e.method_5739(rt.p) > 18) {
                    BatchDUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
                    rt.recover(6);
                    return false;
                }
                // Spent only here, after the recheck.
                if (!rt.spendResource(FLESH_COST)) return false;
                State s = (State) rt.st();
                Guilt g = s.guilt.get(e);
                // 2 relics, plus 1 at 3+ Guilt: 0 to 2 stacks give 2, 3 to 5 give 3.
                int n = Math.min(3, 2 + (g == null ? 0 : g.stacks / 3));
                // A random base angle, then even spacing: 3 relics sit 120 degrees apart, 2 sit
                // opposite each other.
                double base = rt.level().field_9229.method_43058() * Math.PI * 2;
                for (int i = 0; i < n; i++) {
                    double a = base + i * Math.PI * 2 / n;
                    class_243 at = e.method_19538().method_1031(Math.cos(a) * 3, 1, Math.sin(a) * 3);
                    // A solid spot 3 out and 1 up is pulled in to 1.8 out and 1.6 up; that
                    // fallback is not checked again.
                    if (BatchDUtil.solid(rt.level(), class_2338.method_49638(at)))
                        at = e.method_19538().method_1031(Math.cos(a) * 1.8, 1.6, Math.sin(a) * 1.8);
                    // Each relic lays 1 layer on contact, so three reaching an unlayered target
                    // crush it.
                    CivilWar.raiseRelic(rt, e, at, 1);
                }
                Tags.show(e, K_SHADOW, n + " RELICS - RUN, GUARD OR FIND WATER", 0xFFC79CFF, 30);
                rt.anim(11);
            }
            // Stays active 4 ticks past the raise.
            return t < 10;
        }
    }

    /** Specter — [20 meter] raise a specter behind someone. */
    static final class SpecterOfTheLeft extends Move {
        SpecterOfTheLeft() {
            super("Specter", 140);
            stamina = 6f;
            resourceCost = SPECTER_COST;
            info = "20 Sin. A specter rises 4 blocks behind the one you face (14 blocks) and walks after"
                    + " them for 6 s at a bit under walking pace (a bit over it if they carry 3+ Guilt)."
                    + " If it reaches them: 2 dmg, 10 stun and a layer of membrane. One blow on it from"
                    + " anyone dispels it. Nobody there: nothing spent, 1.5 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SPECTER_COST) { rt.deny("Needs 20 Sin"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // No target: deny and a 30-tick short cooldown, with nothing spent.
            class_1309 e = BatchDUtil.findTarget(rt, 14, 30);
            rt.anim(11);
            if (e == null) { rt.deny("Nobody there to haunt"); BatchDUtil.shortCooldown(rt, Slot.SPECIAL_1, 30); return false; }
            if (!rt.spendResource(SPECTER_COST)) return false;
            // The specter goes on the far side of the target from rt.p, along the flat direction
            // between them.
            class_243 away = e.method_19538().method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
            // A target directly above or below rt.p falls back to rt.flatLook.
            away = away.method_1027() < 1e-4 ? rt.flatLook() : away.method_1029();
            class_243 at = null;
            // Tries 4, 3.5, 3, 2.5, 2 and 1.5 blocks out, keeping the first spot standAt accepts;
            // if none, it uses 1.5 out without snapping.
            for (double dist = 4; dist >= 1.5 && at == null; dist -= 0.5)
                at = BatchDUtil.standAt(rt.level(), e.method_19538().method_1019(away.method_1021(dist)).method_1031(0, 0.3, 0));
            if (at == null) at = e.method_19538().method_1019(away.method_1021(1.5));
            CivilWar.raiseSpecter(rt, e, at, false);
            return false;
        }
    }

    /** From the Shadows — [15 meter] a shadow ambush at someone's feet. */
    static final class FromTheShadows extends Move {
        FromTheShadows() {
            super("From the Shadows", 100);
            stamina = 4f;
            resourceCost = SHADOW_COST;
            info = "15 Sin. A shadow spreads at the feet of the one you face (16 blocks; no line of sight"
                    + " needed); 8 ticks later something bursts out of it at their back: 1.2 dmg, 8 stun and"
                    + " a layer of membrane - 2 layers if they carried 2+ Guilt (that spends 2 of it). Step"
                    + " 1.5 blocks off the shadow to dodge. Nobody there: nothing spent, 0.5 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SHADOW_COST) { rt.deny("Needs 15 Sin"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The hostile fighter within 16 blocks closest to where we look (35° cone); no line of
            // sight needed, hurtbox bodies don't count.
            class_1309 e = null;
            // Scores candidates by half the angle plus the distance: 10 degrees at 6 blocks scores
            // 11 and beats 30 degrees at 3 blocks, which scores 18.
            double best = 1e9;
            for (class_1309 c : Hitbox.sphere(rt.level(), rt.p,
                    rt.p.method_33571(), 16)) {
                if (BatchDUtil.teammate(rt.p, c) || !BatchDUtil.fighter(c)
                        || c instanceof BatchDUtil.Body) continue;
                class_243 to = c.method_5829().method_1005().method_1020(rt.p.method_33571());
                // The dot product is clamped to [-1, 1] so Math.acos never gets a value just
                // outside its range from rounding.
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
                if (ang > 35) continue;
                double score = ang * 0.5 + to.method_1033();
                if (score < best) { best = score; e = c; }
            }
            rt.anim(11);
            // No target: 10-tick short cooldown, nothing spent.
            if (e == null) { rt.deny("No one there"); BatchDUtil.shortCooldown(rt, Slot.SPECIAL_2, 10); return false; }
            if (!rt.spendResource(SHADOW_COST)) return false;
            State s = (State) rt.st();
            // takeGuilt removes up to 2, and only a full 2 gives 2 layers; a target with 1 stack
            // loses it and still gets 1 layer.
            int layers = CivilWar.takeGuilt(rt, e, 2) >= 2 ? 2 : 1;
            // The shadow point is the target's position at cast; ambushTick resolves the burst 8
            // ticks later.
            s.ambushes.add(new Ambush(e, e.method_19538(), rt.now() + 8, layers));
            Tags.show(e, K_SHADOW, "SHADOW AT YOUR FEET - MOVE!", 0xFFFF5A5A, 10);
            rt.soundAt(e.method_19538(), class_3417.field_28081, 1.2f, 0.6f);
            return false;
        }
    }

    /** The Sin You Took On — short counter window; halves the hit and puts Guilt on the attacker. */
    static final class SinYouTookOn extends Move {
        SinYouTookOn() {
            super("The Sin You Took On", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved"
                    + " and the attacker takes +2 Guilt; within 6 blocks a relic clings to them at once"
                    + " (a layer of membrane). Whiff = 14 recovery";
        }
        /**
         * No Sin cost; opens the 10-tick counter window that onIncoming reads.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).sinUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_23060.comp_349(), 1f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // At tick 11 with no counter, 14 recovery is applied. A countered window keeps the
            // action through tick 12 and ends it without that recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closing the window here covers both normal ends and interrupts.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).sinUntil = 0;
        }
    }

    /** Scatter — a dash that projectiles pass through. */
    static final class Scatter extends Move {
        Scatter() {
            super("Scatter", 80);
            stamina = 10f;
            info = "A 5-block dash the way you're moving; for its 6 ticks you're in pieces and"
                    + " projectiles pass through you";
        }
        @Override public boolean start(StandRuntime rt) {
            // Dashes along rt.moveVec flattened, or along rt.flatLook when not moving; 1.05 across
            // with a 0.2 lift. scatterUntil becomes now + 6, the span in which onIncoming voids
            // bit-2 blows.
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            ((State) rt.st()).scatterUntil = rt.now() + 6;
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(VIOLET, f.field_1352, f.field_1351 + 1, f.field_1350, 14, 0.4, 0.6, 0.4, 0.05);
            rt.sound(class_3417.field_15191.comp_349(), 1f, 0.7f);
            return false;
        }
    }

    /** Rebirth Pact — a killing blow is undone and the killer inherits the sins. */
    static final class RebirthPact extends Move {
        RebirthPact() {
            super("Rebirth Pact", 900);
            stamina = 10f;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Sin. After a 10-tick telegraph the pact is up for 8 s, PACT over you for"
                    + " all to see. A blow that would kill you in that time is undone instead: you rise"
                    + " purified at 6 HP (healing budget applies), the one who struck it can't hurt you for"
                    + " 3 s, and they take your sins: 5 Guilt, 2 layers of membrane and a specter at their"
                    + " back. Struck during the telegraph, it never forms (the Sin stays spent);"
                    + " nobody kills you: it simply ends";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Sin"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Meter spent before anything else, and kept even if the pact never forms.
            if (!rt.spendResource(ULT_COST)) return false;
            State s = (State) rt.st();
            // Telegraph: the window starts now; the save arms only at the end of the tell
            // (pactAt), and an interrupt inside it ends the pact in end().
            s.pactAt = rt.now() + PACT_TELL;
            // The window ends 170 ticks from now: 10 of tell plus 160 active.
            s.pactUntil = rt.now() + PACT_TELL + PACT_LIFE;
            rt.windup(PACT_TELL);
            rt.anim(7);
            rt.sound(class_3417.field_17265, 1.4f, 0.5f);
            rt.sound(class_3417.field_23060.comp_349(), 1.4f, 0.4f);
            BatchDUtil.showOthers(rt.p, K_PACT, "PACT FORMING...", 0xFFC79CFF, 14);   // public tell
            BatchDUtil.cue(rt.p, 764, PACT_TELL + PACT_LIFE, 0, 0, rt.p.method_5628());
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t % 2 == 0) {
                class_243 p = rt.p.method_19538();
                rt.level().method_14199(VIOLET, p.field_1352, p.field_1351 + 0.1, p.field_1350, 6, 1.0, 0.05, 1.0, 0.02);
            }
            // The action lasts only through the tell; the pact itself runs in tick() off
            // pactUntil.
            return t < PACT_TELL;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // An interrupt before pactAt cancels the pact; an end after the tell leaves it
            // running.
            if (interrupted && rt.now() < s.pactAt) endPact(rt);
        }
    }
}
