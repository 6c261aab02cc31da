/*
 * Runs a mid-range stand kit built around Anaemia stacks that its attacks put on enemies and that
 * feed an Iron resource. Every hook and move reads one State object through rt.st(), so newState
 * must have supplied it first. Razor Blades, Needles and the staple counter add stacks through
 * addAnaemia. tick decays them, drains the victims' stamina, pays Iron for nearby anaemic enemies
 * and expires needle slows. Corpse Before Death deals damage that grows with the target's stacks
 * and then removes them. Iron Veil sets a veiled flag that costs Iron every tick; damaging moves,
 * plain swings, taking damage or running out of Iron clear it, and onRemove undoes every modifier
 * and tag the kit left behind.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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

import net.minecraft.class_243;

public class Metallica extends StandKit {
    /**
     * Grey colour with a 0.7 size, used as the first argument of every iron effect; BLOOD below is
     * the red one for blood effects.
     */
    static final net.minecraft.class_2390 IRON = new net.minecraft.class_2390(new org.joml.Vector3f(0.55f, 0.57f, 0.62f),
            0.7f);
    static final net.minecraft.class_2390 BLOOD = new net.minecraft.class_2390(new org.joml.Vector3f(0.55f, 0.04f, 0.06f),
            0.9f);
    /**
     * The two slows use separate ids, and each id goes only to its own mod and unmod calls, so
     * removing the needle slow leaves the anaemia slow in place and the reverse.
     */
    static final net.minecraft.class_2960 ANAEMIA_SLOW = BeltaNia.id("metallica_anaemia");
    static final net.minecraft.class_2960 NEEDLE_SLOW = BeltaNia.id("metallica_needles");

    /**
     * Bounds of the field that inField tests: with slack s a target counts from 2.75 up to 10 + s
     * blocks away.
     */
    static final double MIN = 3.0, MAX = 10.0;

    /**
     * addAnaemia clamps to this cap; reaching it switches the label to its hypoxic text and picks
     * the larger slow in applyAnaemia.
     */
    static final int MAX_STACKS = 5;

    // Tag keys
    static final String K_AN = "met_anaemia";
    /**
     * Each effect has its own key, so clearing one effect's text on a target leaves the others
     * showing.
     */
    static final String K_RAZOR = "met_razor";
    static final String K_NEEDLE = "met_needle";
    static final String K_VEIL = "met_veil";
    static final String K_ULT = "met_ult";

    /**
     * Per-target Anaemia record; lastAt holds the tick of the last gain or decay step, and tick
     * measures the six-second fade from it.
     */
    static final class Anaemia {
        int stacks;
        int lastAt;
    }

    /**
     * Holds a needle slow and the tick it ends on; tick removes the slow and the tag once now
     * reaches until.
     */
    static final class Needled {
        final net.minecraft.class_1309 e;
        final int until;

        Needled(net.minecraft.class_1309 e, int until) {
            this.e = e;
            this.until = until;
        }
    }

    /**
     * Per-runtime combat state; the anaemic map and the needled list hold the targets whose
     * modifiers onRemove has to undo.
     */
    static final class State {
        final java.util.Map<net.minecraft.class_1309, Anaemia> anaemic = new java.util.HashMap<>();
        final java.util.List<Needled> needled = new java.util.ArrayList<>();
        final java.util.List<BatchFUtil.Seal> seals = new java.util.ArrayList<>();
        /**
         * veiled tracks the invisibility toggle; glowApplied and glowUntil let tick remove the
         * glow exactly once when it runs out.
         */
        boolean veiled, glowApplied;
        int glowUntil;
        /**
         * stapleUntil and stapleHit set the counter window: it is open while now is below
         * stapleUntil, and it absorbs only one hit.
         */
        int stapleUntil;
        boolean stapleHit;
    }

    /**
     * Sets the kit's presentation and resource fields, then binds one move to each of the eight
     * slots.
     */
    public Metallica() {
        super("metallica", "Metallica");
        rig = RigFamily.SWARM;
        grounded = true;
        swarmUnits = 4;
        modelScale = 0.45f;
        palette = new int[] { 0x7088A8, 0x2E3A4C, 0xB3262E, 0xE8ECF2 };
        resourceName = "Iron";
        resourceColor = 0xFF9AA3AE;
        // Iron income in tick is 0.05 per tick for each anaemic enemy in the field, counting at
        // most two; at 20 ticks a second that is 1 per second each.
        resourceHow = "Iron is stolen from enemies' blood: +12 for each Anaemia stack you inflict, +3 per scalpel "
                + "that lands, and +1/s for each Anaemic enemy within 3-10 blocks. Needles cost 20, the Iron Veil "
                + "15 (+3/s), the ultimate 50.";
        role = "Mid-range iron assassin";
        canonStats = "CCCACC";
        user = "Risotto Nero";
        part = 5;
        plan = "Hold them 3-10 blocks away, pull the iron out of their blood as razors and needles until they're "
                + "Anaemic, then draw out the rest.";
        set(Slot.JAB, new ScalpelToss());
        set(Slot.HEAVY, new GroundScalpels());
        set(Slot.SIGNATURE, new RazorBlades());
        set(Slot.SPECIAL_1, new Needles());
        set(Slot.SPECIAL_2, new IronVeil());
        set(Slot.DEFENSIVE, new IronStaples());
        set(Slot.MOBILITY, new MagneticRecoil());
        set(Slot.ULTIMATE, new CorpseBeforeDeath());
    }

    @Override
    public Object newState() {
        // Returns the fresh State that every later cast of rt.st() to State relies on.
        return new State();
    }

    @Override
    public float startResource() {
        // Starting at 30 Iron allows one Needles (20) or one Iron Veil (15) at once, but the
        // ultimate (50) has to wait until more Iron is drawn.
        return 30f;
    }

    /**
     * AI-side field test, stricter than the moves' own: slack -0.4 lowers the upper bound to 9.6,
     * and distFeet has to be at least 3.3. The margin keeps a target inside when the move rechecks
     * it at release.
     */
    private static boolean field(Ctx c) {
        return c.target != null && inField(c.rt, c.target, -0.4) && c.distFeet() >= 3.3;
    }

    @Override
    public Playbook playbook() {
        // Scores AI options by range, weight and gates. The three targeted moves only fire when
        // the target is in the field. Needles also need a fleeing target, an existing stack or
        // more than half the meter. The veil is raised only with 30 meter, Razor Blades nearly
        // ready and no hit taken for 30 ticks. The ultimate waits for 3 stacks, or 2 on a target
        // under half health. All damaging options except the two field moves are suppressed while
        // veiled, so attacks don't break the veil too early.
        return new Playbook(
                "Hold them 4-9 blocks out, razor and needle them from their own blood until they're Anaemic "
                        + "(from the Iron Veil for double), scalpels if they push in, recoil back into the field; "
                        + "Corpse Before Death on a stacked target")
                .range(6.5).keepAway(4.0).mobility(0.7f)
                .opt(Opt.tap(Slot.SIGNATURE).range(3.3, 9.8).weight(6).when(Metallica::field)
                        .note("razor blades"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.3, 9.8).weight(5).keep(5).when(c -> field(c)
                        && (c.targetFleeing() || stacks(c.rt, c.target) >= 1 || c.meterFrac() > 0.5f))
                        .note("needles"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(5, 16).setup().weight(4)
                        .when(c -> !((State) c.st()).veiled && c.meter() >= 30
                                && c.cooldownLeft(Slot.SIGNATURE) <= 10 && c.sinceWeWereHit() > 30)
                        .note("iron veil"))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 9.8).weight(10).when(c -> !((State) c.st()).veiled
                        && (stacks(c.rt, c.target) >= 3
                                || stacks(c.rt, c.target) >= 2 && c.targetHp() < 0.5f)))
                .opt(Opt.tap(Slot.JAB).range(0, 4).weight(2).when(c -> !((State) c.st()).veiled))
                .opt(Opt.tap(Slot.HEAVY).range(2, 9).lead(1.5).weight(2).when(c -> !((State) c.st()).veiled)
                        .note("ground scalpels"))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3.2).weight(4).when(c -> c.distFeet() < 3.0)
                        .note("recoil back into the field"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()); // staples when something's about to land
    }

    /**
     * "Inside the field" = roughly 3-10 blocks out (plus slack) and in line of sight (terrain is cover).
     */
    static boolean inField(StandRuntime rt, net.minecraft.class_1309 e, double slack) {
        // d is the distance compared against the field bounds. The lower bound has no slack.
        // Examples: slack 0 accepts 2.75-10, slack 1 accepts 2.75-11, and the line-of-sight check
        // treats terrain as cover.
        double d = e.method_19538().method_1022(rt.p.method_19538());
        return d >= MIN - 0.25 && d <= MAX + slack
                && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
    }

    /**
     * Public read of a target's stack count, for callers outside this kit.
     */
    public static int anaemiaOn(StandRuntime rt, net.minecraft.class_1309 e) {
        return stacks(rt, e);
    }

    static int stacks(StandRuntime rt, net.minecraft.class_1309 e) {
        // Targets with no record count as 0 stacks.
        Anaemia a = ((State) rt.st()).anaemic.get(e);
        return a == null ? 0 : a.stacks;
    }

    /**
     * Adds n stacks, clamped at MAX_STACKS, and refreshes lastAt even when already capped, which
     * restarts the decay timer.
     */
    static void addAnaemia(StandRuntime rt, net.minecraft.class_1309 e, int n) {
        State s = (State) rt.st();
        Anaemia a = s.anaemic.computeIfAbsent(e, k -> new Anaemia());
        int before = a.stacks;
        a.stacks = Math.min(MAX_STACKS, a.stacks + n);
        a.lastAt = rt.now();
        // Iron is paid only for stacks actually gained. For example, 4 stacks plus 2 becomes 5, a
        // gain of 1, so +12 Iron; a target already at 5 gives nothing.
        int gained = a.stacks - before;
        if (gained > 0)
            rt.addResource(12 * gained); // he's feeding
        label(e, a);
        applyAnaemia(e, a.stacks);
    }

    static void label(net.minecraft.class_1309 e, Anaemia a) {
        // Builds the label text from the current count; 5/5 gets its own wording.
        String txt = a.stacks >= MAX_STACKS ? "HYPOXIC: ANAEMIA 5/5" : "ANAEMIA " + a.stacks + "/5";
        Tags.show(e, K_AN, txt, 0xFFFF5A5A, 15);
    }

    static void applyAnaemia(net.minecraft.class_1309 e, int stacks) {
        // Slow tiers: 0-2 stacks none, 3-4 stacks -0.08, 5 stacks -0.18. At zero the modifier is
        // removed rather than set to 0.
        double slow = stacks >= MAX_STACKS ? -0.18 : stacks >= 3 ? -0.08 : 0;
        if (slow == 0)
            BatchFUtil.unmod(e, net.minecraft.class_5134.field_23719, ANAEMIA_SLOW);
        else
            BatchFUtil.mod(e, net.minecraft.class_5134.field_23719, ANAEMIA_SLOW, slow);
    }

    /**
     * Removes only the slow and the label; callers must also drop the entry from the anaemic map
     * themselves.
     */
    static void cure(net.minecraft.class_1309 e) {
        BatchFUtil.unmod(e, net.minecraft.class_5134.field_23719, ANAEMIA_SLOW);
        Tags.clear(e, K_AN);
    }

    // ==================== Iron Veil ====================

    static void veil(StandRuntime rt, boolean on) {
        // Turning on applies a 30-tick invisibility effect. tick renews it every 10 ticks while
        // veiled, so it never lapses mid-veil.
        State s = (State) rt.st();
        if (on) {
            s.veiled = true;
            rt.p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5905, 30, 0, false, false,
                    false));
            return;
        }
        // Turning off returns early when not veiled. The many hooks that call veil(rt, false) on
        // every attack, swing or removal therefore do nothing if no veil is up.
        if (!s.veiled)
            return;
        s.veiled = false;
        rt.p.method_6016(net.minecraft.class_1294.field_5905);
        // An empty text with zero colour and duration overwrites the veil readout shown to the
        // user.
        Tags.showTo(rt.p, rt.p, K_VEIL, "", 0, 0);
        class_243 c = rt.p.method_19538();
        rt.level().method_14199(IRON, c.field_1352, c.field_1351 + 0.2, c.field_1350, 20, 0.5, 0.2, 0.5, 0.02);
        rt.soundAt(c, net.minecraft.class_3417.field_24065, 0.8f, 1.4f);
    }

    /**
     * Applies a glow effect for the given ticks and records the expiry tick. tick removes the
     * effect once now reaches glowUntil.
     */
    static void glow(StandRuntime rt, int ticks) {
        State s = (State) rt.st();
        rt.p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5912, ticks, 0, false, false,
                false));
        s.glowApplied = true;
        s.glowUntil = rt.now() + ticks;
    }

    /**
     * Slots whose start breaks the veil. SPECIAL_2, DEFENSIVE and MOBILITY are left out, so
     * dropping the veil, stapling and recoiling keep it up.
     */
    static boolean damaging(Slot slot) {
        return slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.SIGNATURE || slot == Slot.SPECIAL_1
                || slot == Slot.ULTIMATE;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 signals the veil is up; IronVeil.label reads this bit to switch its text.
        return ((State) rt.st()).veiled ? 1 : 0;
    }

    @Override
    public int variant(StandRuntime rt) {
        // Variant 8 is reported only while veiled, 0 otherwise.
        return ((State) rt.st()).veiled ? 8 : 0;
    }

    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        if (damaging(slot))
            veil(rt, false); // attacking breaks the veil
    }

    @Override
    public void onVanillaAction(StandRuntime rt) {
        veil(rt, false); // swinging his fists breaks it too
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only projectile hits that were not blocked pay the +3; this covers both Ground Scalpels
        // projectiles and any other projectile this stand fires.
        if (hit.via instanceof StandProjectileEntity && !hit.blocked)
            rt.addResource(3f); // each scalpel that lands feeds him
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // Zero-damage hits keep the veil. A real hit drops it and then applies 60 ticks of glow,
        // so the glow is not cleared by the veil removal.
        if (s.veiled && amount > 0) {
            veil(rt, false); // being hit drops the veil
            glow(rt, 60); // and lights him up for three seconds
            Tags.show(rt.p, K_VEIL, "BLOOD ON THE IRON", 0xFFFF5A5A, 30);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // The staple triggers only during IronStaples, before stapleUntil, once per window, and
        // for hits without flag 64 or 4096.
        if (rt.action instanceof IronStaples && rt.now() < s.stapleUntil && !s.stapleHit && !hit.has(64)
                && !hit.has(4096)) {
            s.stapleHit = true;
            // Setting the action's flag tells IronStaples.tick the window was used, so it skips
            // the 14-tick whiff recovery.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // Integer halving rounds down: 7 stun becomes 3.
            hit.stun /= 2;
            // The attacker is read now, because the scheduled block runs one tick later when the
            // hit is gone.
            net.minecraft.class_1309 a = hit.attacker;
            rt.schedule(1, () -> {
                Status.heal(rt.p, 1f); // he staples himself up
                class_243 c = rt.p.method_19538();
                rt.level().method_14199(IRON, c.field_1352, c.field_1351 + 0.3, c.field_1350, 16, 0.4, 0.2, 0.4, 0.02);
                rt.sound(net.minecraft.class_3417.field_24063, 1.2f, 1.5f);
                // Anaemia goes to the attacker only when it is someone other than the user and is
                // within 12 blocks at the time the block runs.
                if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) <= 12) {
                    addAnaemia(rt, a, 1); // iron in the staples
                    rt.level().method_14199(BLOOD, a.method_23317(), a.method_23318() + 0.2, a.method_23321(), 10, 0.25,
                            0.1, 0.25, 0);
                    BatchFUtil.tell(a, "Your iron went into the staples");
                }
            });
        }
        // Returns false on every path; the staple only changes the hit's damage and stun in place.
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Runs every tick. The Anaemia loop uses an explicit iterator so it can remove entries
        // while it walks the map.
        State s = (State) rt.st();
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();
        int feeding = 0;
        for (java.util.Iterator<java.util.Map.Entry<net.minecraft.class_1309, Anaemia>> it = s.anaemic.entrySet()
                .iterator(); it.hasNext();) {
            var en = it.next();
            net.minecraft.class_1309 e = en.getKey();
            Anaemia a = en.getValue();
            // Removes entries that fail the alive check or hold no stacks, and also clears their
            // slow and label.
            if (!BatchFUtil.alive(rt, e) || a.stacks <= 0) {
                cure(e);
                it.remove();
                continue;
            }
            // Decay works from lastAt. For example, 3 stacks last added at tick 100 drop to 2 at
            // 220, 1 at 340, and are removed at 460 unless another hit refreshes them.
            if (now - a.lastAt >= 120) { // six seconds
                a.stacks--;
                a.lastAt = now;
                if (a.stacks <= 0) {
                    cure(e);
                    it.remove();
                    continue;
                }
                applyAnaemia(e, a.stacks);
            }
            // Once per 20 ticks, targets that have their own stand runtime lose stamina equal to
            // their stacks, so 1 per second per stack.
            if (now % 20 == 0) {
                StandRuntime ert = StandManager.get(e);
                if (ert != null)
                    ert.drainStamina(1f * a.stacks); // blood has to circulate
            }
            // Every 10 ticks the label and slow are applied again, and the number of effect points
            // equals the stack count.
            if (now % 10 == 0) {
                label(e, a);
                applyAnaemia(e, a.stacks);
                // glints of iron bleeding out
                level.method_14199(IRON, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), a.stacks, 0.25,
                        0.05, 0.25, 0);
            }
            // Feeding counts only while summoned, only for enemies inside the plain field (slack
            // 0), and counts at most two of them. Entries removed above this tick don't count.
            if (feeding < 2 && rt.summoned && inField(rt, e, 0)) { // at most two anaemic enemies in the field feed him
                feeding++;
            }
        }
        // 0.05 per feeding enemy per tick, so two enemies give 2 Iron per second.
        if (feeding > 0)
            rt.addResource(0.05f * feeding); // slow, steady, measurable
        // expiring needle snares
        for (java.util.Iterator<Needled> it = s.needled.iterator(); it.hasNext();) {
            Needled n = it.next();
            // A needle entry ends at its until tick, or earlier when the check on its target
            // fails, and this also removes its slow and tag.
            if (now >= n.until || !n.e.method_5805()) {
                BatchFUtil.unmod(n.e, net.minecraft.class_5134.field_23719, NEEDLE_SLOW);
                Tags.clear(n.e, K_NEEDLE);
                it.remove();
            }
        }
        // Seal bookkeeping from Needles is passed to BatchFUtil.prune every tick.
        BatchFUtil.prune(s.seals);
        // the Iron Veil drains him...
        if (s.veiled) {
            // 0.15 per tick, clamped at zero, makes the -3 Iron per second shown in the veil
            // readout.
            rt.resource = Math.max(0, rt.resource - 0.15f);
            // Running dry or failing the check on the user drops the veil through the normal path,
            // with effects and sound.
            if (rt.resource <= 0 || !rt.p.method_5805()) {
                veil(rt, false);
                Tags.show(rt.p, K_VEIL, "OUT OF IRON", 0xFFF0F0F0, 25);
            } else {
                // keep the invisibility topped up
                if (now % 10 == 0) {
                    rt.p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5905, 30, 0, false,
                            false, false));
                    Tags.showTo(rt.p, rt.p, K_VEIL, "IRON VEIL: -3 IRON/s", 0xFF7CC8FF, 15);
                }
                class_243 mv = rt.moveVec;
                // Squared horizontal speed above 0.0025 (a speed of 0.05) counts as moving; the
                // filings trail only shows then, every 6 ticks.
                boolean moving = mv != null && mv.field_1352 * mv.field_1352 + mv.field_1350 * mv.field_1350 > 0.0025;
                if (moving && now % 6 == 0) { // filings where he passes
                    class_243 c = rt.p.method_19538();
                    level.method_14199(IRON, c.field_1352, c.field_1351 + 0.05, c.field_1350, 2, 0.2, 0, 0.2, 0);
                }
                if (now % 40 == 0)
                    rt.soundAt(rt.p.method_19538(), net.minecraft.class_3417.field_24064, 0.4f, 1.8f); // a faint metallic
                // tick
            }
        }
        // glowApplied makes sure the glow is removed only once, after the tick recorded by glow().
        if (s.glowApplied && now >= s.glowUntil) {
            rt.p.method_6016(net.minecraft.class_1294.field_5912);
            s.glowApplied = false;
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // A runtime that never received a State has nothing to undo.
        State s = (State) rt.st();
        if (s == null)
            return;
        veil(rt, false);
        // Removes invisibility even if veiled was already false, in case the effect is still on
        // the user.
        rt.p.method_6016(net.minecraft.class_1294.field_5905);
        if (s.glowApplied)
            rt.p.method_6016(net.minecraft.class_1294.field_5912);
        s.glowApplied = false;
        // Razor and ultimate tags are cleared only for targets still in the anaemic map.
        for (net.minecraft.class_1309 e : s.anaemic.keySet()) {
            cure(e);
            Tags.clear(e, K_RAZOR);
            Tags.clear(e, K_ULT);
        }
        s.anaemic.clear();
        for (Needled n : s.needled) {
            BatchFUtil.unmod(n.e, net.minecraft.class_5134.field_23719, NEEDLE_SLOW);
            Tags.clear(n.e, K_NEEDLE);
        }
        s.needled.clear();
        // Seals placed by Needles are passed to BatchFUtil.unseal before the list is dropped with
        // the rest of the state.
        BatchFUtil.unseal(s.seals);
        // Resetting stapleUntil closes any open counter window.
        s.stapleUntil = 0;
        Tags.clear(rt.p, K_VEIL);
        Tags.showTo(rt.p, rt.p, K_VEIL, "", 0, 0);
    }

    // ==================== Effects ====================

    /** A filament of iron streaming from an enemy's middle toward the field around him. */
    static void stream(StandRuntime rt, net.minecraft.class_1309 e, int n) {
        // Starts at the enemy's mid-height and aims at a point 0.6 above the user.
        class_243 a = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
        class_243 b = rt.p.method_19538().method_1031(0, 0.6, 0);
        double len = a.method_1022(b);
        // Below 2.5 nothing is drawn, which also keeps the fraction below positive. At length 8
        // the fraction is 0.75, so the filament covers 6 of the 8 blocks.
        if (len < 2.5)
            return;
        class_243 end = a.method_35590(b, (len - 2d) / len); // stop at his edge
        // Draws n + 1 points, alternating iron on even indices and blood on odd ones.
        for (int i = 0; i <= n; i++) {
            class_243 p = a.method_35590(end, (double) i / n);
            rt.level().method_14199(i % 2 == 0 ? IRON : BLOOD, p.field_1352, p.field_1351, p.field_1350, 1, 0.03, 0.03,
                    0.03, 0);
        }
    }

    // ==================== Light ====================

    /** Scalpel Toss - two flicked scalpels, reach 4. */
    static final class ScalpelToss extends ChainJab {
        /**
         * Two strikes with 4 reach: the second deals more damage (0.95 vs 0.8) and has more stun
         * and push.
         */
        ScalpelToss() {
            super("Scalpel Toss", 3, 5,
                    Strike.of(0.8f).reach(4).radius(0.4).stun(5).push(0.3).sound(net.minecraft.class_3417.field_24062,
                            1.6f),
                    Strike.of(0.95f).reach(4).radius(0.4).stun(7).push(0.6).sound(net.minecraft.class_3417.field_24062,
                            1.3f));
            anims(new int[] { 8, 8 }, 8);
            info("2 flicked scalpels, 4 reach: 0.8 / 0.95 dmg");
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Only on the tick the windup ends, seven iron points mark the throw line from 1.2
            // ahead. The line stops at the first block hit within 3.3, or runs the full 3.3 when
            // nothing is in the way.
            if (t == rt.kit.ticks(rt, windup)) { // the line of iron he's throwing along - and where it stops
                net.minecraft.class_243 from = rt.origin().method_1019(rt.look().method_1021(1.2));
                net.minecraft.class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 3.3, rt.p);
                net.minecraft.class_243 to = wall != null ? wall : from.method_1019(rt.look().method_1021(3.3));
                for (int i = 0; i <= 6; i++) {
                    class_243 p = from.method_35590(to, i / 6.0);
                    rt.level().method_14199(IRON, p.field_1352, p.field_1351, p.field_1350, 1, 0.01, 0.01, 0.01, 0);
                }
            }
            // The strikes themselves are left to ChainJab's tick.
            return super.tick(rt, t);
        }
    }

    /** Ground Scalpels - iron rising from the ground ahead, thrown as a fan of three scalpels. */
    static final class GroundScalpels extends Move {
        GroundScalpels() {
            super("Ground Scalpels", 110);
            stamina = 8f;
            info = "8-tick windup as iron rises from the ground ahead: throw 3 scalpels in a narrow fan, "
                    + "0.85 dmg + 5 stun each, +3 Iron per hit. When: Throw them at someone pushing in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the shared action data and starts an 8-tick windup, which matches the t == 8
            // release in tick.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(8);
            rt.sound(net.minecraft.class_3417.field_24063, 1f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The rising-iron effect sits 1.8 blocks ahead along the flat look direction.
            net.minecraft.class_243 ground = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.8));
            // On ticks 0, 2, 4 and 6 the effect climbs 0.08 per tick, reaching 0.58 above the
            // ground at tick 6.
            if (t < 8 && t % 2 == 0)
                rt.level().method_14199(IRON, ground.field_1352, ground.field_1351 + 0.1 + t * 0.08, ground.field_1350,
                        6, 0.4, 0.05, 0.4, 0.01);
            if (t == 8) {
                rt.anim(8);
                net.minecraft.class_243 from = rt.origin().method_1019(rt.look().method_1021(0.8));
                // Fires three projectiles at -6, 0 and +6 degrees of horizontal spread from 0.8
                // ahead of the origin. Each does 0.85 damage with 5 stun, lives 10 ticks and
                // pushes 0.3.
                for (int i = -1; i <= 1; i++) {
                    StandProjectileEntity p = Shots.projectile(rt, "met_scalpel", 0.85f, 5);
                    p.size(0.6f);
                    p.life = 10;
                    p.push = 0.3;
                    Shots.fire(rt, p, from, Shots.spread(rt.look(), i * 6, 0), 1.5);
                }
                rt.sound(net.minecraft.class_3417.field_15001.comp_349(), 0.9f, 1.6f);
            }
            // The move lasts until tick 12, four ticks after release.
            return t < 13;
        }
    }

    // ==================== Signature ====================

    static final class RazorBlades extends Move {
        /**
         * Ticks of warning between the cast and the release.
         */
        static final int TELL = 8;

        RazorBlades() {
            super("Razor Blades", 100);
            stamina = 6f;
            info = "Target 3-10 blocks away in sight: 8 ticks of iron stirring in them (they're told), then razors "
                    + "burst out: 1.8 unblockable + 6 stun, +1 Anaemia (+2 out of the Iron Veil). Fizzles if they get "
                    + "inside 3 blocks, past 11 or out of sight. Anaemia: stamina drains 1/s per stack, -8% speed "
                    + "at 3, -18% at 5; a stack fades every 6 s. When: Use it from the Iron Veil for 2 Anaemia";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // The first findTarget argument is the field's far bound, MAX.
            net.minecraft.class_1309 e = BatchFUtil.findTarget(rt, MAX, 30);
            rt.anim(11);
            // A failed cast still counts as started. It sets flag so tick plays a 6-tick recovery,
            // and it sets a short 20-tick cooldown in place of the full one.
            if (e == null || !inField(rt, e, 0)) { // the field only works from a distance
                rt.deny(e == null ? "Nobody in the field (3-10 blocks)" : "Too close - the field works from 3 blocks out");
                rt.recover(8);
                rt.setCooldown(Slot.SIGNATURE, 20);
                d.flag = true;
                return true;
            }
            d.target = e;
            // The stack count is fixed at cast time from the veil state.
            d.count = s.veiled ? 2 : 1; // two stacks when cast out of the veil
            rt.windup(TELL);
            BatchFUtil.tell(e, "Something metal is moving inside you...");
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A failed cast ends after 6 ticks without doing anything else.
            if (d.flag)
                return t < 6;
            net.minecraft.class_1309 e = d.target;
            if (!BatchFUtil.alive(rt, e))
                return false;
            // During the tell the target gets rising effects and a sound whose pitch climbs 0.03
            // per tick, played on even ticks.
            if (t < TELL) { // iron stirring, rising and pitching up
                if (t % 2 == 0) {
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24064, 1f, 1.6f + t * 0.03f);
                    rt.level().method_14199(IRON, e.method_23317(), e.method_23318() + 0.2 + t * 0.08, e.method_23321(),
                            4, 0.3, 0.1, 0.3, 0);
                }
                Tags.show(e, K_RAZOR, "IRON STIRRING", 0xFFFF5A5A, 6);
                return true;
            }
            if (t == TELL) {
                // At release the field is checked again with slack 1. A target that moved inside
                // 2.75 or past 11 blocks, or out of sight, is left undamaged and the user takes 6
                // ticks of recovery.
                if (!inField(rt, e, 1)) {
                    Tags.show(e, K_RAZOR, "SLIPPED THE FIELD", 0xFFF0F0F0, 20);
                    rt.recover(6);
                    return false;
                }
                // Flags 16 is set on the hit, and its origin is the target's own position, so the
                // hit comes from inside the target.
                Hit h = Hit.of(rt.p, e, 1.8f).stun(6).flags(16);
                h.origin = e.method_19538();
                if (Combat.hit(h)) {
                    // Stacks are added only when Combat.hit reports that the hit landed; the burst
                    // effects below play either way.
                    addAnaemia(rt, e, d.count);
                    if (d.count > 1)
                        rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now(); // marks the Iron Veil slot's effect
                    Tags.show(e, K_RAZOR, "RAZORS!", 0xFFFF5A5A, 20);
                }
                class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.6, 0);
                rt.level().method_14199(net.minecraft.class_2398.field_11205, c.field_1352, c.field_1351, c.field_1350,
                        14, 0.25, 0.25, 0.25, 0.3);
                rt.level().method_14199(BLOOD, c.field_1352, c.field_1351, c.field_1350, 12, 0.25, 0.3, 0.25, 0.02);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14975, 1.4f, 0.8f);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24065, 1f, 1.3f);
                rt.anim(17);
            }
            // After the release the move lasts four more ticks.
            return t < TELL + 5;
        }
    }

    // ==================== Specials ====================

    static final class Needles extends Move {
        static final int TELL = 8;

        Needles() {
            super("Needles", 140);
            stamina = 6f;
            resourceCost = 20f;
            info = "20 Iron: target 3-10 blocks away in sight: 8-tick glint at their feet, then needles in the legs: "
                    + "1.5 unblockable, Mobility sealed up to 2.5 s, -15% speed 2.5 s, +1 Anaemia. Iron is spent "
                    + "only if it lands. When: Use it on a runner or rusher: it seals their dashes";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) {
                rt.deny("Needs 20 Iron");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            net.minecraft.class_1309 e = BatchFUtil.findTarget(rt, MAX, 30);
            rt.anim(11);
            // Same failure handling as Razor Blades: 6-tick recovery, with the cooldown cut to 20.
            if (e == null || !inField(rt, e, 0)) {
                rt.deny(e == null ? "Nobody in the field (3-10 blocks)" : "Too close - the field works from 3 blocks out");
                rt.recover(8);
                rt.setCooldown(Slot.SPECIAL_1, 20);
                d.flag = true;
                return true;
            }
            d.target = e;
            rt.windup(TELL);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag)
                return t < 6;
            net.minecraft.class_1309 e = d.target;
            if (!BatchFUtil.alive(rt, e))
                return false;
            if (t < TELL) {
                if (t % 2 == 0) {
                    rt.level().method_14199(net.minecraft.class_2398.field_29644, e.method_23317(),
                            e.method_23318() + 0.3, e.method_23321(), 3, 0.25, 0.15, 0.25, 0);
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24062, 0.8f, 1.9f);
                }
                Tags.show(e, K_NEEDLE, "NEEDLES FORMING", 0xFFFF5A5A, 6);
                return true;
            }
            if (t == TELL) {
                if (!inField(rt, e, 1)) {
                    Tags.show(e, K_NEEDLE, "SLIPPED THE FIELD", 0xFFF0F0F0, 20);
                    rt.recover(6);
                    return false;
                }
                // Iron that fell below 20 during the tell cancels the release without any
                // recovery.
                if (rt.resource < 20) {
                    rt.deny("Needs 20 Iron");
                    return false;
                }
                Hit h = Hit.of(rt.p, e, 1.5f).stun(8).flags(16);
                h.origin = e.method_19538();
                // The 20 Iron is spent only when the hit lands and was not perfect-guarded.
                // Sealing, slowing and the Anaemia gain follow the same rule.
                if (Combat.hit(h) && !h.perfectGuarded) {
                    rt.spendResource(20);
                    State s = (State) rt.st();
                    // Asks for a 50-tick Mobility seal on the target. The returned value goes into
                    // the tag text, and a result of 0 switches it to the no-seal wording.
                    int sealed = BatchFUtil.seal(e, 50, s.seals, Slot.MOBILITY);
                    BatchFUtil.mod(e, net.minecraft.class_5134.field_23719, NEEDLE_SLOW, -0.15);
                    // A target already in the list is removed first, so a second needling replaces
                    // its end tick instead of adding a duplicate entry.
                    s.needled.removeIf(n -> n.e == e);
                    s.needled.add(new Needled(e, rt.now() + 50));
                    addAnaemia(rt, e, 1);
                    Tags.show(e, K_NEEDLE,
                            sealed > 0 ? "NEEDLES: NO DASH " + BatchFUtil.secs(sealed) : "NEEDLES IN THE LEGS", 0xFFFF5A5A, 50);
                }
                rt.level().method_14199(net.minecraft.class_2398.field_11205, e.method_23317(), e.method_23318() + 0.4,
                        e.method_23321(), 12, 0.25, 0.2, 0.25, 0.2);
                rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 8, 0.2, 0.1,
                        0.2, 0);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15151, 1.2f, 1.6f);
            }
            // The move ends three ticks after release.
            return t < TELL + 4;
        }
    }

    static final class IronVeil extends Move {
        IronVeil() {
            super("Iron Veil", 40);
            selfOnly = true;
            resourceCost = 15f;
            info = "15 Iron, then -3 Iron/s: invisible (stand too) until you attack, take damage, run dry or press G "
                    + "again. Tells: a glint of filings when you move, a faint metallic tick. Hit while veiled: you "
                    + "bleed through it and glow 3 s. A Razor Blades cast from the veil leaves 2 Anaemia. When: Veil "
                    + "up out of reach, then open with Razor Blades";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!s.veiled)
                return false;
            veil(rt, false);
            BatchFUtil.atLeast(rt, Slot.SPECIAL_2, 40);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // The 15 Iron is checked here and spent as soon as the move starts, even if the veil
            // is broken before it turns on.
            if (rt.resource < 15) {
                rt.deny("Needs 15 Iron");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            rt.anim(16);
            rt.sound(net.minecraft.class_3417.field_24063, 0.8f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // On even ticks eight points circle the user, rotating 0.4 radians per tick, while the
            // radius shrinks by 0.2 per tick: 2.0 at tick 0 and 1.2 at tick 4.
            class_243 c = rt.p.method_19538();
            // a ring of filings closing in around him
            if (t % 2 == 0) {
                double r = 2 - t * 0.2;
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.4;
                    rt.level().method_14199(IRON, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.1,
                            c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
            // The veil turns on at tick 6, and the move ends that same tick.
            if (t >= 6) {
                veil(rt, true);
                return false;
            }
            return true;
        }

        @Override
        public String label(int hudFlags) {
            // Switches the slot's label while bit 1 of hudFlags is set.
            return (hudFlags & 1) != 0 ? "Drop the Veil" : name;
        }
    }

    static final class IronStaples extends Move {
        IronStaples() {
            super("Iron Staples", 120);
            info = "10-tick window: the next non-ultimate hit deals half (half stun), you staple yourself up "
                    + "(+1 HP) and the attacker, if within 12 blocks, gets +1 Anaemia. Whiff = 14 recovery. When: "
                    + "Press it as a blow comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            // Opens a 10-tick window for onIncoming and clears stapleHit, so each press can absorb
            // one hit.
            s.stapleUntil = rt.now() + 10;
            s.stapleHit = false;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_24064, 1f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The ring is drawn on ticks 0, 3, 6 and 9.
            if (t % 3 == 0 && t <= 10) {
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * 0.4;
                    rt.level().method_14199(IRON, c.field_1352 + Math.cos(a) * 1.0, c.field_1351 + 0.4,
                            c.field_1350 + Math.sin(a) * 1.0, 1, 0, 0, 0, 0);
                }
            }
            // tick returns true through tick 10, so it also runs at tick 11. A window that caught
            // nothing then costs 14 ticks of recovery.
            if (t == 11 && !ActionData.of(rt).flag)
                rt.recover(14);
            return t <= 10;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).stapleUntil = 0;
        }
    }

    static final class MagneticRecoil extends Move {
        MagneticRecoil() {
            super("Magnetic Recoil", 60);
            stamina = 10f;
            info = "Skid 5 blocks the way you're moving - straight back if you aren't - to get back into the 3-10 "
                    + "block field. When: Skid back into the 3-10 block field when they close in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Only the horizontal part of the movement vector is used; with no vector it counts as
            // zero.
            class_243 mv = rt.moveVec == null ? new class_243(0, 0, 0)
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // A squared length of 0.001 or less counts as not moving, and the recoil then goes
            // opposite the flat look.
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook().method_1021(-1);
            // 1.1 horizontal speed with a small 0.18 upward lift, so the user skids along the
            // ground rather than jumping.
            rt.velocity(new class_243(dir.field_1352 * 1.1, 0.18, dir.field_1350 * 1.1));
            rt.anim(20);
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(IRON, c.field_1352, c.field_1351 + 0.05, c.field_1350, 12, 0.4, 0.02, 0.4, 0.02);
            rt.sound(net.minecraft.class_3417.field_24061, 1f, 1.4f);
            return false; // an instant velocity change; the move ends at once
        }
    }

    // ==================== Ultimate ====================

    /** Corpse Before Death - telegraphed draining of an enemy for a burst of damage scaled by their Anaemia. */
    static final class CorpseBeforeDeath extends Move {
        /**
         * Ticks of warning before the drain lands.
         */
        static final int TELL = 14;

        CorpseBeforeDeath() {
            super("Corpse Before Death", 800);
            resourceCost = 50f;
            info = "50 Iron: target within 10 in sight: 14-tick telegraph as iron streams out of them (break sight "
                    + "or get past 12 to escape), then razors, needles and scissors at once: 3 + 1.2 per Anaemia "
                    + "stack (up to 9) unblockable, 20 stun. Uses up their Anaemia. No target: 5 s cooldown. "
                    + "When: Use it on someone stacked with Anaemia";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks for 50 Iron; the Iron is spent at release, and the move is cancelled
            // there if it can no longer be paid.
            if (rt.resource < 50) {
                rt.deny("Needs 50 Iron");
                return false;
            }
            return true;
        }

        static boolean reachable(StandRuntime rt, net.minecraft.class_1309 e) {
            // The escape test used on each tell tick: the alive check, within 12 blocks and in
            // line of sight.
            return BatchFUtil.alive(rt, e) && e.method_5739(rt.p) <= 12
                    && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            net.minecraft.class_1309 e = BatchFUtil.findTarget(rt, 10, 25);
            rt.anim(7);
            // With no target within 10 the move ends after 8 ticks with 12 recovery and a 100-tick
            // cooldown, and no Iron is spent.
            if (e == null) {
                rt.deny("No one to drain");
                rt.recover(12);
                rt.setCooldown(Slot.ULTIMATE, 100);
                d.flag = true;
                return true;
            }
            d.target = e;
            rt.windup(TELL);
            rt.sound(net.minecraft.class_3417.field_19344, 1.5f, 0.6f);
            BatchFUtil.tell(e, "Your blood is being drawn out - get out of sight!");
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.flag)
                return t < 8;
            net.minecraft.class_1309 e = d.target;
            if (!BatchFUtil.alive(rt, e))
                return false;
            if (t < TELL) {
                // Breaking line of sight or getting past 12 blocks on any tell tick ends the move
                // with 15 ticks of recovery and no Iron spent.
                if (!reachable(rt, e)) {
                    Tags.show(e, K_ULT, "KEPT YOUR IRON", 0xFFF0F0F0, 20);
                    rt.recover(15);
                    return false;
                }
                if (t % 2 == 0)
                    stream(rt, e, 10);
                if (t % 4 == 0)
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24064, 1.4f, 0.6f + t * 0.05f);
                // The countdown tag passes the ticks remaining, TELL - t, to BatchFUtil.secs.
                Tags.show(e, K_ULT, "IRON DRAINING " + BatchFUtil.secs(TELL - t), 0xFFFF5A5A, 6);
                return true;
            }
            if (t == TELL) {
                // If spendResource fails, for example because the veil's drain used up Iron during
                // the tell, the move ends without a hit.
                if (!rt.spendResource(50))
                    return false;
                int n = stacks(rt, e);
                // Damage is 3 plus 1.2 per stack, capped at 9. For example, 0 stacks give 3, 3
                // give 6.6, and 5 give exactly 9, so the cap is only reached at the maximum.
                float dmg = Math.min(9f, 3f + 1.2f * n);
                // Flags 80 is passed, and the hit is sent without checking whether it landed.
                Hit h = Hit.of(rt.p, e, dmg).stun(20).flags(80);
                h.origin = e.method_19538();
                Combat.hit(h);
                State s = (State) rt.st();
                // The target's stacks are removed and cured whether or not the hit landed.
                s.anaemic.remove(e); // spent
                cure(e);
                Tags.show(e, K_ULT, "A CORPSE BEFORE DEATH", 0xFFFF5A5A, 30);
                class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
                rt.level().method_14199(net.minecraft.class_2398.field_11205, c.field_1352, c.field_1351, c.field_1350,
                        40, 0.35, 0.6, 0.35, 0.4);
                rt.level().method_14199(BLOOD, c.field_1352, c.field_1351, c.field_1350, 40, 0.35, 0.6, 0.35, 0.05);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14975, 1.6f, 0.6f);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14833, 0.8f, 1.6f);
                rt.anim(17);
            }
            // The move holds until seven ticks after release.
            return t < TELL + 8;
        }
    }
}
