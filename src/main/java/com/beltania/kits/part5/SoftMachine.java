/*
 * Defines a close-range stand kit whose landed hits raise a per-victim deflation value from 0 to
 * 100 and pay 40% of each gain back as the kit's resource, Air. onDealtHit picks the amount from
 * the running move and calls deflate, which applies LIMP_ID and JUMP_ID by level and at 100 calls
 * flatten: the victim is rooted, most of their slots are sealed and FLAT_ID is applied. tick then
 * leaks air back, ends flat states through reinflate and drops victims with nothing left to undo.
 * A second thread of state covers the user: FlatHide and SlipThrough put SELF_ID on the player,
 * and tick removes it once hiding and sliding are over and fitsAtScale allows. playbook gives an
 * NPC driver weighted options keyed on the same per-victim data.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

public class SoftMachine extends StandKit {

    /**
     * Colour and size for the AIR puffs used throughout; RUBBER is the browner one trailed under
     * flat bodies every 4 ticks.
     */
    static final class_2390 AIR = new class_2390(new Vector3f(0.86f, 0.9f, 0.95f), 0.8f);
    static final class_2390 RUBBER = new class_2390(new Vector3f(0.72f, 0.58f, 0.36f), 1.0f);
    /**
     * Each id names one modifier this kit owns: LIMP_ID and JUMP_ID on victims by deflation,
     * FLAT_ID on flattened victims, SELF_ID and SELF_SLOW_ID on the user; clearVictim and onRemove
     * remove them by the same ids.
     */
    static final class_2960 LIMP_ID = BeltaNia.id("soft_machine_limp");
    static final class_2960 JUMP_ID = BeltaNia.id("soft_machine_jump");
    static final class_2960 FLAT_ID = BeltaNia.id("soft_machine_flat");
    static final class_2960 SELF_ID = BeltaNia.id("soft_machine_self");
    static final class_2960 SELF_SLOW_ID = BeltaNia.id("soft_machine_self_slow");
    /**
     * Tag keys: K_DEF holds the deflation readout, K_POP one-off pop-ups, K_SELF the user's own
     * FLAT timer, K_ULT the telegraph over the ultimate's target.
     */
    static final String K_DEF = "sm_def", K_POP = "sm_pop", K_SELF = "sm_self", K_ULT = "sm_ult";

    /**
     * Per-victim record, created by deflate or the ultimate and dropped by tick once the victim is
     * empty, not flat, unsquashed and past fullUntil.
     */
    static final class Def {
        /**
         * Deflation, not air left: 0 is full, 100 is flat; deflate caps it at 90 while fullUntil
         * is ahead.
         */
        float air;
        /**
         * Tick of the last deflate call; tick starts leaking air back only once more than 40 ticks
         * have passed since it.
         */
        int lastStab;
        /**
         * End tick of the immunity reinflate grants; the ultimate zeroes it.
         */
        int fullUntil;
        boolean flat;
        /**
         * Tick at which a flat body reinflates; it also marks one flattening so the ultimate's
         * delayed burst can tell it is still the same one.
         */
        int flatUntil;
        /**
         * Stays true after reinflate until tick finds room to drop FLAT_ID, which keeps the entry
         * alive until then.
         */
        boolean squashed;
        /**
         * Seals from lockSlots; unseal releases them on reinflate or clearVictim.
         */
        final List<BatchCTools.Seal> seals = new ArrayList<>();
    }

    static final class State {
        /**
         * IdentityHashMap compares keys by reference, so each entity object gets its own entry
         * regardless of equals.
         */
        final Map<class_1309, Def> victims = new IdentityHashMap<>();
        /**
         * True from FlatHide.start until unhide.
         */
        boolean hidden;
        /**
         * Tick at which hiding ends by itself, 120 ticks after it starts.
         */
        int hiddenUntil;
        /**
         * True while SELF_ID is on the user; guards tryRestoreSelf.
         */
        boolean selfScaled;
        /**
         * SELF_ID restore waits until this tick after Slip Through.
         */
        int slipUntil;
        /**
         * Window opened by an attack out of hiding; the first deflating hit inside it gets +20.
         */
        int ambushUntil;
        /**
         * The placed skin block(s) shown while hidden; removeAll clears the list's blocks on each
         * new hide and on unhide.
         */
        final List<class_8113> skin = new ArrayList<>();
        /**
         * Rubber Body's catch window end; zeroed once a hit is caught or the move ends.
         */
        int rubberUntil;
        /**
         * Kept so end and onRemove can clear the K_ULT telegraph if the ultimate stops early.
         */
        class_1309 ultTarget;
    }

    /**
     * Fills display metadata and binds one Move to each of the eight slots; resourceHow quotes the
     * same 40% refund and costs the moves below use.
     */
    public SoftMachine() {
        super("soft_machine", "Soft Machine");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xCFEDE6, 0x6A3A8C, 0xC8CCD6, 0xC8F04A};
        resourceName = "Air";
        resourceColor = 0xFFCFD8E2;
        resourceHow = "Air is what the rapier lets out of people: 40% of every point of "
                + "Deflation you cause. Spend it to lie flat and hide (15, then 3/s), to "
                + "drag a limp body (10) and on Total Deflation (60).";
        role = "Deflating ambusher (close range)";
        canonStats = "ACEADE";
        user = "Mario Zucchero";
        part = 5;
        plan = "Get close - from hiding if you can - and keep pricking them until all the "
                + "air is out and they fall flat; never fight at range.";
        set(Slot.JAB, new RapierPricks());
        set(Slot.HEAVY, new Puncture());
        set(Slot.SIGNATURE, new LetTheAirOut());
        set(Slot.SPECIAL_1, new FlatHide());
        set(Slot.SPECIAL_2, new DragAway());
        set(Slot.DEFENSIVE, new RubberBody());
        set(Slot.MOBILITY, new SlipThrough());
        set(Slot.ULTIMATE, new TotalDeflation());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Enough for FlatHide's 15 or DragAway's 10 at once, but not the ultimate's 60.
        return 20f;
    }

    /**
     * Plain lookup that never creates an entry, so deflation, flattened and DragAway see 0 or
     * false for targets never pricked.
     */
    static Def def(StandRuntime rt, class_1309 victim) {
        State s = rt.st();
        return s.victims.get(victim);
    }

    /** True while the victim is DEFLATED (flat on the floor). */
    public static boolean flattened(StandRuntime rt, class_1309 victim) {
        Def d = def(rt, victim);
        return d != null && d.flat;
    }

    /** Current deflation of the victim, 0 to 100. */
    public static float deflation(StandRuntime rt, class_1309 victim) {
        Def d = def(rt, victim);
        return d == null ? 0f : d.air;
    }

    static void deflate(StandRuntime rt, class_1309 victim, float amount) {
        // Dead or invalid victims and non-positive amounts return before any entry is created.
        if (!BatchCTools.alive(rt, victim) || amount <= 0f) return;
        State s = rt.st();
        int now = rt.now();
        // The entry and lastStab are written even for a flat body, but nothing else changes for
        // it.
        Def d = s.victims.computeIfAbsent(victim, k -> new Def());
        d.lastStab = now;
        if (d.flat) return;

        // During the 80-tick immunity after reinflate the cap is 90, so pricks can make a victim
        // limp but cannot reach the 100 that flattens.
        float cap = now < d.fullUntil ? 90f : 100f;
        float before = d.air;
        // The refund uses the capped increase: at 80 a Puncture's 25 clamps to 100, so 20 counts
        // and Air gains 8; at 90 under immunity a prick adds nothing and refunds nothing.
        d.air = Math.min(cap, d.air + amount);

        // 40% of the deflation caused returns as air to Soft Machine.
        rt.addResource((d.air - before) * 0.4f);

        applyLimp(victim, d);

        rt.level().method_14199(AIR, victim.method_23317(),
                victim.method_23318() + victim.method_17682() * 0.6, victim.method_23321(),
                6, 0.2, 0.2, 0.2, 0.05);
        rt.soundAt(victim.method_19538(), class_3417.field_15161, 0.6f, 1.6f);
        // Shown before the flatten check, so a prick reaching 100 briefly writes LIMP 100% and
        // flatten then replaces it with DEFLATED.
        showDef(rt, victim, d);

        // 40 is only the requested flat time; Status may grant less, or too little to flatten at
        // all.
        if (d.air >= 100f) flatten(rt, victim, d, 40);
    }

    static void applyLimp(class_1309 victim, Def d) {
        // Slowdown in 5% steps of deflation, up to -30% when fully deflated.
        float step = Math.min(1f, Math.round(d.air / 5f) * 0.05f);
        BatchCTools.slow(victim, LIMP_ID, -0.30 * step);
        // From 60% deflation the jump is cut as well.
        if (d.air >= 60f)
            BatchCTools.setMod(victim, class_5134.field_23728, JUMP_ID, -0.45,
                    class_1322.class_1323.field_6331);
        else BatchCTools.clearMod(victim, class_5134.field_23728, JUMP_ID);
    }

    /**
     * Only writes the K_DEF tag for 15 ticks; tick calls it every 10 ticks so it does not lapse,
     * and below 0.5 air it shows nothing and clears nothing.
     */
    static void showDef(StandRuntime rt, class_1309 victim, Def d) {
        if (d.flat)
            Tags.show(victim, K_DEF, "DEFLATED " + BatchCTools.secs(d.flatUntil - rt.now()),
                    0xFFFF8AC8, 15);
        else if (d.air > 0.5f) {
            // The rounded value picks label and colour, so 59.6 already reads LIMP 60% while
            // applyLimp's jump cut still needs the unrounded air at 60.
            int pct = Math.round(d.air);
            Tags.show(victim, K_DEF, (pct >= 60 ? "LIMP " : "DEFLATION ") + pct + "%",
                    pct >= 60 ? 0xFFFF8AC8 : 0xfff0f0f0, 15);
        }
    }

    /**
     * Returns true when the victim goes flat; false leaves them at 90, so the next prick that
     * lands reaches 100 again and retries.
     */
    static boolean flatten(StandRuntime rt, class_1309 victim, Def d, int want) {
        int now = rt.now();
        // sealTicks converts the wanted duration into what Status grants now: deflate asks for 40,
        // the ultimate for 50.
        int ticks = Status.of(victim).sealTicks(now, want);
        if (ticks < 6) {
            // Too little seal time left: hold them just short of flat.
            d.air = 90f;
            Tags.show(victim, K_POP, "TOO NUMB TO FLATTEN", 0xfff0f0f0, 25);
            return false;
        }
        // Flag and end tick are set with a root of the same length; tick treats a lost root as the
        // end of the flat state.
        d.flat = true;
        d.flatUntil = now + ticks;
        d.air = 100f;
        Status.of(victim).root(now, ticks);
        // Seals go on the victim's own runtime for every listed slot, which leaves out MOBILITY
        // and GUARD; the handles are kept in d.seals for release.
        BatchCTools.lockSlots(BatchCTools.runtime(victim), ticks, d.seals,
                Slot.JAB, Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2,
                Slot.DEFENSIVE, Slot.ULTIMATE);
        // The -0.35 here is what tick divides back out with 0.65; squashed records that it is
        // still applied.
        BatchCTools.setMod(victim, class_5134.field_47760, FLAT_ID, -0.35,
                class_1322.class_1323.field_6330);
        d.squashed = true;

        rt.level().method_14199(AIR, victim.method_23317(), victim.method_23318() + 0.8,
                victim.method_23321(), 30, 0.4, 0.5, 0.4, 0.15);
        rt.soundAt(victim.method_19538(), class_3417.field_15095, 1.5f, 0.6f);
        rt.soundAt(victim.method_19538(), class_3417.field_14834, 1.0f, 0.6f);
        BatchCTools.tell(victim, "Deflated! You're flat for a moment - Resolve Burst (Alt) pumps you back up");
        showDef(rt, victim, d);
        return true;
    }

    /**
     * Releases seals, lifts the root only if this flat state set it, zeroes air and opens 80 ticks
     * of immunity; FLAT_ID is left on with squashed unchanged so tick removes it once there is
     * room.
     */
    static void reinflate(StandRuntime rt, class_1309 victim, Def d, boolean fx) {
        BatchCTools.unseal(d.seals);
        if (d.flat) BatchCTools.unroot(victim, d.flatUntil);
        d.flat = false;
        d.air = 0f;
        d.fullUntil = rt.now() + 80; // 4 s de-flatten immunity
        BatchCTools.clearMod(victim, class_5134.field_23719, LIMP_ID);
        BatchCTools.clearMod(victim, class_5134.field_23728, JUMP_ID);
        // Effects only for a victim that is still alive.
        if (fx && victim.method_5805()) {
            Tags.show(victim, K_POP, "RE-INFLATED", 0xFF7CFF7C, 20);
            rt.soundAt(victim.method_19538(), class_3417.field_15219, 1.5f, 0.5f);
            rt.level().method_14199(AIR, victim.method_23317(), victim.method_23318() + 0.8,
                    victim.method_23321(), 16, 0.4, 0.5, 0.4, 0.1);
        }
        Tags.clear(victim, K_DEF);
    }

    /** Full clear of everything put on a victim: seals, root, squash, limp, tag. */
    static void clearVictim(class_1309 victim, Def d) {
        // Unlike reinflate this also drops FLAT_ID and leaves the Def fields as they are, so
        // callers remove the map entry right after.
        BatchCTools.unseal(d.seals);
        if (d.flat) BatchCTools.unroot(victim, d.flatUntil);
        BatchCTools.clearMod(victim, class_5134.field_23719, LIMP_ID);
        BatchCTools.clearMod(victim, class_5134.field_23728, JUMP_ID);
        BatchCTools.clearMod(victim, class_5134.field_47760, FLAT_ID);
        Tags.clear(victim, K_DEF);
    }

    /**
     * Puts SELF_ID on the user with amount v under one id, so FlatHide's -0.8 and SlipThrough's
     * -0.6 or -0.8 go through the same modifier; selfScaled tells tick there is something to undo.
     */
    static void setSelfScale(StandRuntime rt, double v) {
        State s = rt.st();
        BatchCTools.setMod(rt.p, class_5134.field_47760, SELF_ID, v,
                class_1322.class_1323.field_6330);
        s.selfScaled = true;
    }

    /** Undo the Soft Machine shrink if there is room to stand back up. */
    static boolean tryRestoreSelf(StandRuntime rt) {
        State s = rt.st();
        // Nothing applied counts as already restored.
        if (!s.selfScaled) return true;
        double base = rt.p.method_55693();
        class_1324 a = rt.p.method_5996(class_5134.field_47760);
        class_1322 m = a == null ? null : a.method_6199(SELF_ID);
        // Full value is the current one divided by 1 + the modifier amount, floored at 0.05: with
        // -0.8 that is current / 0.2, five times current; without the modifier the current value
        // is used.
        double full = m == null ? base : base / Math.max(0.05, 1 + m.comp_2449());
        // No room keeps the modifier and selfScaled, so tick tries again on the next tick.
        if (!BatchCTools.fitsAtScale(rt.p, full)) return false;
        BatchCTools.clearMod(rt.p, class_5134.field_47760, SELF_ID);
        s.selfScaled = false;
        return true;
    }

    /**
     * Returns at once unless hidden; SELF_ID is not touched here, since tick restores it after
     * slipUntil and once there is room.
     */
    static void unhide(StandRuntime rt, boolean ambush) {
        State s = rt.st();
        if (!s.hidden) return;
        s.hidden = false;
        rt.p.method_6016(class_1294.field_5905);
        BatchCTools.clearMod(rt.p, class_5134.field_23719, SELF_SLOW_ID);
        BatchCTools.removeAll(s.skin);
        // An empty text with 0 duration is how the user's own K_SELF tag is cleared.
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
        // ambush opens a 20-tick window that onDealtHit spends on one hit.
        if (ambush) s.ambushUntil = rt.now() + 20;
        rt.level().method_14199(AIR, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                12, 0.5, 0.05, 0.5, 0.05);
        rt.sound(class_3417.field_14694, 1.0f, 0.7f);
    }

    /**
     * Bit 1 while hidden, bit 2 when any tracked victim is flat; FlatHide.label reads bit 1 to
     * show Pop Up.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = rt.st();
        int f = s.hidden ? 1 : 0;
        for (Def d : s.victims.values()) if (d.flat) f |= 2;
        return f;
    }

    @Override
    public int variant(StandRuntime rt) {
        State s = rt.st();
        // Tolerates a null state, returning 0.
        return s != null && s.hidden ? 8 : 0;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Three passes in order: victims, the user's hide upkeep, then the SELF_ID restore.
        State s = rt.st();
        int now = rt.now();

        // ---- Victims: deflation decay, sealed flat bodies ----
        Iterator<Map.Entry<class_1309, Def>> it = s.victims.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Def> en = it.next();
            class_1309 v = en.getKey();
            Def d = en.getValue();
            // Dead or invalid victims get every effect cleared before the entry goes.
            if (!BatchCTools.alive(rt, v)) {
                clearVictim(v, d);
                it.remove();
                continue;
            }
            if (d.flat) {
                // Flat ends at flatUntil or as soon as Status no longer reports a root, so
                // anything that lifts the root reinflates them on the next tick.
                if (now >= d.flatUntil || !Status.of(v).rooted(now)) {
                    reinflate(rt, v, d, true);
                } else {
                    // Refreshes the 15-tick tag every 10 ticks while flat.
                    if (now % 10 == 0) showDef(rt, v, d);
                    if (now % 4 == 0)
                        rt.level().method_14199(RUBBER, v.method_23317(), v.method_23318() + 0.05,
                                v.method_23321(), 1, 0.3, 0.01, 0.3, 0);
                }
            } else if (now - d.lastStab > 40 && d.air > 0f) {
                // 2 s since the last prick: the air leaks back (~8%/s).
                d.air = Math.max(0f, d.air - 0.4f);
                applyLimp(v, d);
                if (now % 10 == 0) showDef(rt, v, d);
                // showDef never clears, so the tag is cleared here at zero.
                if (d.air <= 0f) Tags.clear(v, K_DEF);
            } else if (now % 10 == 0 && d.air > 0f) showDef(rt, v, d);

            // Deflating air puffing out of the body (thicker as they empty).
            if (!d.flat && d.air >= 30f && now % 6 == 0)
                rt.level().method_14199(AIR, v.method_23317(),
                        v.method_23318() + v.method_17682() * (0.8 - d.air / 250.0), v.method_23321(),
                        1 + (int) (d.air / 40f), 0.2, 0.15, 0.2, 0.04);

            // Re-inflated bodies swell back toward normal size, headroom permitting.
            if (!d.flat && d.squashed) {
                // Divides by 0.65, the factor FLAT_ID's -0.35 leaves: a current 0.65 gives 1.0 to
                // test for room.
                double full = v.method_55693() / 0.65;
                if (BatchCTools.fitsAtScale(v, full)) {
                    BatchCTools.clearMod(v, class_5134.field_47760, FLAT_ID);
                    d.squashed = false;
                }
            }
            // Dropped only when nothing is left to undo; clearVictim still runs to clear LIMP_ID
            // and JUMP_ID.
            if (!d.flat && !d.squashed && d.air <= 0f && now >= d.fullUntil) {
                clearVictim(v, d);
                it.remove();
            }
        }

        // ---- Self: flat hide upkeep ----
        if (s.hidden) {
            // Hiding ends at hiddenUntil, when Air runs out, or when the stand is not summoned.
            boolean end = now >= s.hiddenUntil || rt.resource <= 0f || !rt.summoned;
            if (end) unhide(rt, false);
            else {
                // 3/20 per tick is the 3 Air per second in the move text.
                rt.addResource(-3f / 20f);
                // The 15-tick class_1293 is renewed every 10 ticks so it cannot lapse while
                // hidden.
                if (now % 10 == 0) {
                    rt.p.method_6092(new class_1293(class_1294.field_5905,
                            15, 0, false, false, false));
                    Tags.showTo(rt.p, rt.p, K_SELF, "FLAT " + BatchCTools.secs(s.hiddenUntil - now),
                            0xfff0f0f0, 15);
                }
                // The first skin block follows the user with the same -0.45 offset FlatHide placed
                // it with, unless its method_31481 reports true.
                if (!s.skin.isEmpty() && !s.skin.get(0).method_31481())
                    s.skin.get(0).method_5859(
                            rt.p.method_23317() - 0.45, rt.p.method_23318() + 0.01, rt.p.method_23321() - 0.45);
            }
        }

        // ---- Self-scale: back to full size once hiding and sliding are over and there is room ----
        if (s.selfScaled && !s.hidden && now >= s.slipUntil)
            tryRestoreSelf(rt);
    }

    /**
     * Every slot other than SPECIAL_1, GUARD, DEFENSIVE and MOBILITY ends hiding with the ambush
     * window open; SPECIAL_1 is excluded so its followUp pops up without the bonus.
     */
    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        State s = rt.st();
        if (s.hidden && slot != Slot.SPECIAL_1 && slot != Slot.GUARD
                && slot != Slot.DEFENSIVE && slot != Slot.MOBILITY)
            unhide(rt, true); // an attack out of hiding lets more air out
    }

    @Override
    public void onVanillaAction(StandRuntime rt) {
        State s = rt.st();
        // Popping up this way opens no ambush window.
        if (s != null && s.hidden) unhide(rt, false); // vanilla actions pop you up too
    }

    @Override
    public void onDamaged(StandRuntime rt, float dmg) {
        State s = rt.st();
        // Hits of 0.4 or less leave the user hidden.
        if (s.hidden && dmg > 0.4f) unhide(rt, false);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit h) {
        State s = rt.st();
        // Only landed, unblocked, un-perfect-guarded hits with bit 1 and without 64 or 4096 count;
        // the ultimate's flags(97) and its burst's flags(80) both include 64, and Rubber Body's
        // prick-back flags(128) lacks 1, so those paths set air themselves.
        if (h.blocked || h.perfectGuarded || h.has(4096) || h.has(64)
                || !h.has(1)) return;
        float amount = 0f;
        // Amount follows the running move: 8 per Rapier prick, 25 for Puncture, 40 for Let the Air
        // Out; any other move returns here.
        if (rt.action instanceof RapierPricks) amount = 8f;
        else if (rt.action instanceof Puncture) amount = 25f;
        else if (rt.action instanceof LetTheAirOut) amount = 40f;
        if (amount <= 0f) return;

        // The bonus is spent on the first qualifying hit in the window: a Rapier prick then
        // deflates 28, and zeroing ambushUntil keeps the rest of the chain at 8.
        if (rt.now() < s.ambushUntil) {
            // Prick from below: the ambush bonus.
            s.ambushUntil = 0;
            amount += 20f;
            rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] = rt.now();
            Tags.show(h.target, K_POP, "PRICKED FROM BELOW", 0xFFFF8AC8, 20);
        }
        deflate(rt, h.target, amount);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit h) {
        State s = rt.st();
        // Acts only while Rubber Body is the current action and its window is open, and only on
        // hits without bits 32, 64 or 4096; zeroing rubberUntil limits it to one hit per use.
        if (rt.action instanceof RubberBody && rt.now() < s.rubberUntil && !h.has(32)
                && !h.has(64) && !h.has(4096)) {
            s.rubberUntil = 0;
            h.damage *= 0.5f;
            h.stun = Math.min(h.stun, 4);
            h.push = 0;
            h.lift = 0;
            // Tells RubberBody.tick a hit was caught, so it skips the whiff recovery and runs to
            // tick 13.
            ActionData.of(rt).flag = true;
            class_1309 att = h.attacker;
            rt.sound(class_3417.field_15095, 1.2f, 0.8f);
            // A melee attacker within 4 blocks is pricked back.
            if (att != null && h.has(1) && att.method_5739(rt.p) <= 4.0f) {
                // The prick-back runs one tick later and rechecks the attacker; it deflates 15
                // only if Combat.hit lands unblocked.
                rt.schedule(1, () -> {
                    if (!BatchCTools.alive(rt, att)) return;
                    Hit pr = Hit.of(rt.p, att, 1.0f).stun(6).flags(128);
                    pr.origin = rt.p.method_19538();
                    if (Combat.hit(pr) && !pr.blocked) deflate(rt, att, 15f);
                });
            }
        }
        // Always false; the hit goes on with the values changed in place.
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // tick would also end hiding once summoned is false; this ends it straight away.
        unhide(rt, false);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Full teardown: every victim is cleared, then the map; skin, SELF_ID and SELF_SLOW_ID are
        // removed even when unhide found nothing hidden, so no modifier outlives the kit.
        State s = rt.st();
        if (s == null) return;
        for (Map.Entry<class_1309, Def> en : s.victims.entrySet())
            clearVictim(en.getKey(), en.getValue());
        s.victims.clear();
        unhide(rt, false);
        BatchCTools.removeAll(s.skin);
        BatchCTools.clearMod(rt.p, class_5134.field_47760, SELF_ID);
        BatchCTools.clearMod(rt.p, class_5134.field_23719, SELF_SLOW_ID);
        s.selfScaled = false;
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
        Tags.clear(rt.p, K_POP);
        if (s.ultTarget != null) Tags.clear(s.ultTarget, K_ULT);
        s.ultTarget = null;
    }

    /* ---------------------------------------------------------------- J */

    static final class RapierPricks extends ChainJab {
        RapierPricks() {
            // Damage 1.4, 1.4, 1.7; the 8 deflation per landed prick is added in onDealtHit, not
            // here.
            super("Rapier Pricks", 3, 4,
                    Strike.of(1.4f).reach(3.0).radius(0.5).stun(5).push(0.2).sound(class_3417.field_14706, 1.8f),
                    Strike.of(1.4f).reach(3.0).radius(0.5).stun(5).push(0.2).sound(class_3417.field_14706, 1.7f),
                    Strike.of(1.7f).reach(3.0).radius(0.5).stun(9).push(0.6).sound(class_3417.field_15213, 1.6f));
            info("3 pricks (1.4, 1.4, 1.7), 3 reach; each unguarded prick lets out 8% of their air");
            anims(new int[]{13, 13}, 13);
        }
    }

    /* ---------------------------------------------------------------- H */

    static final class Puncture extends Move {
        /**
         * Windup 6, lunge at tick 5, strike at tick 6, runs while t < 13; its 25 deflation comes
         * from onDealtHit because the hit carries flags(1).
         */
        Puncture() {
            super("Puncture", 80);
            stamina = 8f;
            info = "6-tick windup, lunge and stab 3.8 blocks: 3.5 dmg, 14 stun, lets out "
                    + "25% of their air. Whiff = 12 recovery. When: Lunge at someone just out of reach";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            rt.sound(class_3417.field_14862.comp_349(), 1.0f, 1.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                class_243 f = rt.flatLook();
                // Only horizontal velocity is set; the current vertical component is kept.
                rt.velocity(new class_243(f.field_1352 * 0.35, rt.p.method_18798().field_1351, f.field_1350 * 0.35));
            }
            if (t == 6) {
                rt.anim(13);
                List<class_1309> hits = Hitbox.capsule(rt.level(), rt.p, rt.origin(),
                        rt.look(), 3.8, 0.55);
                boolean any = false;
                // The break strikes only the first entity the capsule returns.
                for (class_1309 e : hits) {
                    double push = BatchCTools.safePush(e, rt.look(), 1.0);
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(14).push(push).flags(1);
                    h.pushDir = rt.look();
                    if (Combat.hit(h)) any = true;
                    break;
                }
                rt.sound(any ? class_3417.field_15213
                        : class_3417.field_14914, 1.0f, 1.3f);
                // A miss adds 12 recovery.
                if (!any) rt.recover(12);
            }
            return t < 13;
        }
    }

    /* -------------------------------------------------------------- SIG */

    static final class LetTheAirOut extends Move {
        LetTheAirOut() {
            super("Let the Air Out", 100);
            stamina = 6f;
            info = "7-tick windup twist-stab, 3.2 blocks: 2 dmg, 10 stun, lets out 40% "
                    + "of their air. At 100%: DEFLATED - flat on the floor up to 2 s (seal "
                    + "rules): rooted, every move sealed but guard; Resolve Burst pumps "
                    + "them back up. Air leaks back in (8%/s) 2 s after the last prick; "
                    + "just after re-inflating they can't be flattened for 4 s. "
                    + "Whiff = 12 recovery. When: Finish deflating someone at 60%+";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_15191.comp_349(), 1.2f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Puffs at ticks 0, 2, 4 and 6, 2 blocks ahead of the eye and 0.3 lower, then the
            // strike at tick 7.
            if (t < 7 && t % 2 == 0) {
                class_243 tip = rt.p.method_33571().method_1019(rt.look().method_1021(2.0)).method_1031(0, -0.3, 0);
                rt.level().method_14199(AIR, tip.field_1352, tip.field_1351, tip.field_1350,
                        2, 0.05, 0.05, 0.05, 0.01);
            }
            if (t == 7) {
                rt.anim(13);
                // Single target; its 40 deflation comes from onDealtHit if Combat.hit lands
                // unguarded.
                class_1309 v = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.55);
                if (v == null) {
                    rt.recover(12);
                    rt.sound(class_3417.field_14914, 1.0f, 1.2f);
                } else {
                    Hit h = Hit.of(rt.p, v, 2f).stun(10).push(0.2).flags(1);
                    Combat.hit(h);
                    rt.soundAt(v.method_19538(), class_3417.field_15213, 1.0f, 0.8f);
                }
            }
            return t < 14;
        }
    }

    /**
     * start spends 15 Air and sets State.hidden; the 3 Air/s drain, the refresh, skin following
     * and ending all run in SoftMachine.tick and unhide.
     */
    static final class FlatHide extends Move {
        FlatHide() {
            super("Flat Hide", 160);
            resourceCost = 15f;
            info = "15 Air, then 3 Air/s, up to 6 s: you lie flat on the floor (tiny, "
                    + "invisible, 25% slower) - only your empty skin shows. Any attack, a "
                    + "vanilla weapon or taking damage pops you up; an attack out of hiding "
                    + "lets out 20% more air. R again: pop up. When: Hide on their path, "
                    + "then come up with a prick";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // A second press while hidden pops up with no ambush window; false when not hidden.
            State s = rt.st();
            if (!s.hidden) return false;
            unhide(rt, false);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15f) {
                rt.deny("Needs 15 Air");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = rt.st();
            // canStart checked the 15 Air; start spends it without a second check.
            rt.spendResource(15f);
            s.hidden = true;
            // 120 ticks matches the FLAT 6.0s label below.
            s.hiddenUntil = rt.now() + 120;
            // SELF_ID at -0.8 and a -0.25 slow; unhide removes the slow, tick restores SELF_ID.
            setSelfScale(rt, -0.8);
            BatchCTools.slow(rt.p, SELF_SLOW_ID, -0.25);
            rt.p.method_6092(new class_1293(class_1294.field_5905,
                    15, 0, false, false, false));
            // Leftover skin is removed first; the new block is 0.9 wide and offset by 0.45 to sit
            // centred on the user, and a null result adds nothing.
            BatchCTools.removeAll(s.skin);
            class_8113 d = SceneDressing.block(rt.level(),
                    class_2246.field_10473.method_9564(),
                    new class_243(rt.p.method_23317() - 0.45, rt.p.method_23318() + 0.01, rt.p.method_23321() - 0.45),
                    0.9f, 0.3f, 0.9f, 0);
            if (d != null) s.skin.add(d);
            Tags.showTo(rt.p, rt.p, K_SELF, "FLAT 6.0s", 0xfff0f0f0, 15);
            rt.sound(class_3417.field_15148, 1.0f, 0.6f);
            rt.level().method_14199(AIR, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    14, 0.5, 0.05, 0.5, 0.05);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // Label flips to Pop Up from bit 1 of hudFlags.
            return (hudFlags & 1) != 0 ? "Pop Up" : name;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            // Reported usable at all times, including while hidden.
            return true;
        }
    }

    static final class DragAway extends Move {
        DragAway() {
            super("Drag Away", 120);
            stamina = 6f;
            resourceCost = 10f;
            info = "10 Air: someone at 40%+ deflation within 10 blocks (in front): Soft "
                    + "Machine hauls the limp body to you - 1 dmg, 10 stun, pulled up to 5 "
                    + "blocks (never off a ledge). A DEFLATED body is dragged to your side. "
                    + "No one limp enough: nothing spent. When: Haul a limp body back to you";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 10f) {
                rt.deny("Needs 10 Air");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_1309 best = null;
            double bestScore = Double.MAX_VALUE;
            class_243 eye = rt.p.method_33571();
            // Candidates in a 10 sphere need deflation 40 or more, a centre within 40 degrees of
            // the look (cosine about 0.766) and a clear line from the eye; the nearest by distance
            // from the eye wins.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 10.0)) {
                if (deflation(rt, e) < 40f) continue;
                class_243 rel = e.method_5829().method_1005().method_1020(eye);
                // A centre almost on the eye has no direction to normalise and is skipped.
                if (rel.method_1027() < 1e-4) continue;
                if (rel.method_1029().method_1026(rt.look()) < Math.cos(Math.toRadians(40))) continue;
                if (!Hitbox.los(rt.level(), eye, e.method_5829().method_1005(), rt.p)) continue;
                double score = rel.method_1033();
                if (score < bestScore) {
                    bestScore = score;
                    best = e;
                }
            }
            // No target: nothing spent, a 20-tick cooldown and 6 recovery instead.
            if (best == null) {
                rt.deny("No one limp enough to drag");
                rt.setCooldown(Slot.SPECIAL_2, 20);
                rt.recover(6);
                return false;
            }
            rt.spendResource(10f);
            Def d = def(rt, best);
            rt.anim(17);
            rt.soundAt(best.method_19538(), class_3417.field_15095, 1.2f, 0.5f);
            // A flat body is placed 1.2 to the side along (-z, 0, x) of the flat look and 0.6
            // ahead, if the spot has room, is safe and is visible from the victim's eye; any
            // failed check falls through to the pull.
            if (d != null && d.flat) {
                class_243 f = rt.flatLook();
                class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
                class_243 to = rt.p.method_19538().method_1019(side.method_1021(1.2)).method_1019(f.method_1021(0.6));
                if (BatchCTools.roomAt(rt.level(), to) && BatchCTools.safeAt(rt.level(), to)
                        && Hitbox.los(rt.level(), best.method_33571(), to.method_1031(0, 0.5, 0), rt.p)) {
                    BatchCTools.place(best, to);
                    Tags.show(best, K_POP, "DRAGGED AWAY", 0xFFFF8AC8, 20);
                    return false;
                }
            }
            class_243 toward = rt.p.method_19538().method_1020(best.method_19538());
            // Pull is the horizontal gap minus 1.5, clamped to 0..5: 8 away gives 5, 4 away 2.5, 1
            // away 0; safePush may lower it.
            double want = Math.min(5.0, Math.max(0, new class_243(toward.field_1352, 0, toward.field_1350).method_1033() - 1.5));
            double push = BatchCTools.safePush(best, toward, want);
            Hit h = Hit.of(rt.p, best, 1f).stun(10).push(push).dir(toward).flags(1);
            h.origin = rt.p.method_19538();
            // flags(1) passes onDealtHit's filter, but DragAway is not one of the deflating moves,
            // so it adds no air.
            Combat.hit(h);
            return false;
        }
    }

    /* -------------------------------------------------------------- DEF */

    static final class RubberBody extends Move {
        RubberBody() {
            super("Rubber Body", 110);
            info = "10-tick window: the next hit (not binds/ultimates) deals half, no "
                    + "knockback, at most 4 stun; a melee attacker within 4 is pricked back: "
                    + "1 dmg and 15% of their air. Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Reset so flag starts false for this use.
            ActionData.reset(rt);
            rt.<State>st().rubberUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15148, 1.0f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData a = ActionData.of(rt);
            // At tick 11, just past the 10-tick window, no caught hit means 14 recovery and the
            // move ends; a caught hit keeps it running to tick 13.
            if (t == 11 && !a.flag) rt.recover(14);
            return t <= 10 || (a.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Closes the window however the move ends.
            rt.<State>st().rubberUntil = 0;
        }
    }

    /* -------------------------------------------------------------- MOB */

    static final class SlipThrough extends Move {
        SlipThrough() {
            super("Slip Through", 80);
            stamina = 10f;
            info = "Go flat for 0.7 s and slide ~6 blocks the way you move: you fit under "
                    + "1-block gaps. You puff back up once there is room. When: Slide under a gap to get away";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = rt.st();
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Move input shorter than 0.02 falls back to the flat look direction.
            class_243 dir = mv.method_1027() > 0.0004 ? mv.method_1029() : rt.flatLook();
            // While hidden the hide amount -0.8 is kept, otherwise -0.6.
            setSelfScale(rt, s.hidden ? -0.8 : -0.6);
            // tick restores SELF_ID only after these 14 ticks and once hiding has ended.
            s.slipUntil = rt.now() + 14;
            rt.velocity(new class_243(dir.field_1352 * 1.0, 0.10, dir.field_1350 * 1.0));
            rt.level().method_14199(AIR, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    10, 0.4, 0.05, 0.4, 0.05);
            rt.sound(class_3417.field_15148, 1.0f, 1.3f);
            return false; // size comes back in tick() once the slide is over and there is room
        }
    }

    /* --------------------------------------------------------------- ULT */

    static final class TotalDeflation extends Move {
        TotalDeflation() {
            super("Total Deflation", 800);
            resourceCost = 60f;
            info = "60 Air: the target in front within 5. 12-tick telegraph (TOTAL "
                    + "DEFLATION over them), then a lunging stab (4 blocks, can't be "
                    + "guarded): 3 dmg, 14 stun and every bit of air out - DEFLATED "
                    + "(seal rules). If they are still flat 2 s later, the last air bursts "
                    + "out for 5 more (unblockable, 16 stun). Step out of reach during the "
                    + "telegraph, or Burst. When: Use it on someone already limp";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60f) {
                rt.deny("Needs 60 Air");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // flag records whether a target was found; tick branches on it.
            ActionData a = ActionData.reset(rt);
            class_1309 t = BatchCTools.findTarget(rt, 5.0, 30.0);
            // Miss: no Air spent, 100-tick cooldown and 15 recovery; start still returns true, so
            // tick runs the short t < 4 branch.
            if (t == null) {
                rt.deny("No one in reach");
                rt.setCooldown(Slot.ULTIMATE, 100);
                rt.recover(15);
                a.flag = false;
                return true;
            }
            rt.spendResource(60f);
            a.flag = true;
            a.target = t;
            // Stored so end and onRemove can clear the telegraph.
            rt.<State>st().ultTarget = t;
            Tags.show(t, K_ULT, "TOTAL DEFLATION 0.6s", 0xFFFF8AC8, 14);
            rt.anim(3);
            rt.windup(12);
            rt.soundAt(t.method_19538(), class_3417.field_15191.comp_349(), 1.6f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData a = ActionData.of(rt);
            if (!a.flag) return t < 4;
            class_1309 tg = a.target;
            if (tg == null) return false;
            if (t < 12) {
                if (t % 3 == 0)
                    rt.level().method_14199(AIR, tg.method_23317(), tg.method_23318() + 1.0, tg.method_23321(),
                            4, 0.3, 0.4, 0.3, 0.02);
                return true;
            }
            if (t == 12) {
                Tags.clear(tg, K_ULT);
                rt.<State>st().ultTarget = null;
                rt.anim(13);
                class_243 f = rt.flatLook();
                rt.velocity(new class_243(f.field_1352 * 0.4, rt.p.method_18798().field_1351, f.field_1350 * 0.4));
                // Check after the lunge: dodging the whole move is valid play.
                boolean inReach = false;
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 4.0, 0.7))
                    if (e == tg) inReach = true;
                // Out of reach or dead at tick 12: 15 recovery and the move ends, with the Air
                // already spent.
                if (!inReach || !BatchCTools.alive(rt, tg)) {
                    Tags.show(tg, K_POP, "OUT OF REACH", 0xFF7CFF7C, 20);
                    rt.recover(15);
                    return false;
                }
                // flags(97) holds bits 1, 32 and 64, so onDealtHit ignores it and the air is set
                // below; a perfect guard counts as a miss.
                Hit h = Hit.of(rt.p, tg, 3f).stun(14).flags(97);
                if (!Combat.hit(h) || h.perfectGuarded) {
                    rt.recover(15);
                    return false;
                }
                State s = rt.st();
                // Zeroing fullUntil ends any immunity; air jumps to 100 and refunds 0.2 per point,
                // half deflate's rate: from 60 that is 8 Air.
                Def d = s.victims.computeIfAbsent(tg, k -> new Def());
                d.lastStab = rt.now();
                d.fullUntil = 0;
                if (!d.flat) {
                    rt.addResource((100f - d.air) * 0.2f);
                    d.air = 100f;
                    applyLimp(tg, d);
                    // If Status grants under 6 ticks the target stays at 90 and the move ends at
                    // 16 with no burst.
                    if (!flatten(rt, tg, d, 50)) return t < 16; // too numb: prick only
                }
                // A target already flat keeps its own flatUntil; the burst 40 ticks later fires
                // only if that same flat state is still running, not after a reinflate and fresh
                // flatten.
                int until = d.flatUntil;
                rt.schedule(40, () -> {
                    Def dd = def(rt, tg);
                    if (dd == null || !dd.flat || dd.flatUntil != until || !BatchCTools.alive(rt, tg))
                        return;
                    // flags(80) includes 64, so onDealtHit does not deflate from the burst.
                    Hit pop = Hit.of(rt.p, tg, 5f).stun(16).flags(80);
                    pop.origin = tg.method_19538();
                    Combat.hit(pop);
                    rt.level().method_14199(AIR, tg.method_23317(), tg.method_23318() + 0.5, tg.method_23321(),
                            40, 0.5, 0.5, 0.5, 0.2);
                    rt.soundAt(tg.method_19538(), class_3417.field_15152.comp_349(),
                            0.6f, 1.8f);
                    Tags.show(tg, K_POP, "THE LAST OF THE AIR", 0xFFFF5A5A, 25);
                });
            }
            return t < 18;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = rt.st();
            if (s.ultTarget != null) Tags.clear(s.ultTarget, K_ULT);
            s.ultTarget = null;
        }
    }

    /* --------------------------------------------------------------- NPC */

    static float npcAir(Ctx c) {
        // 0 with no target.
        return c.target == null ? 0f : deflation(c.rt, c.target);
    }

    static boolean npcFlat(Ctx c) {
        Def d = c.target == null ? null : def(c.rt, c.target);
        return d != null && d.flat;
    }

    @Override
    public Playbook playbook() {
        // Gates use npcAir and npcFlat: signature at 58+ and not flat, drag at 40+ matching
        // DragAway's threshold, ultimate within 3.6 (inside findTarget's 5) when stunned, locked
        // for 12 or at 50+, hide only with 22+ meter, above its cost of 15.
        return new Playbook("Close in flat and invisible, prick them until 60% then "
                + "twist the air out to flatten them, punish the flat body, drag limp runners back, Total Deflation the staggered")
                .range(2.4).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.8).weight(3).after(Slot.JAB, 14))
                // Lunge only to reach someone just outside prick range (else walk in).
                .opt(Opt.tap(Slot.HEAVY).range(2.8, 3.8).weight(2).note("lunge"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.8).weight(5).when(SoftMachine::npcFlat).note("punish the flat body"))
                // Flatten someone who is nearly 60% deflated.
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.2).weight(6)
                        .when(c -> !npcFlat(c) && npcAir(c) >= 58f).note("flatten"))
                // Extra stab after a jab chain while they are not flat.
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.2).weight(2).after(Slot.JAB, 14)
                        .when(c -> !npcFlat(c)))
                // Hide only when not already hidden, with enough Air and not threatened.
                .opt(Opt.tap(Slot.SPECIAL_1).setup().range(7, 18).weight(3)
                        .when(c -> !c.<State>st().hidden && c.meter() >= 22f && !c.threatened())
                        .note("lie flat and creep in"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3.5, 10).weight(4)
                        .when(c -> npcAir(c) >= 40f).note("drag the limp body in"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 3.6).weight(10)
                        .when(c -> !npcFlat(c) && (c.targetStunned() || c.targetLockedFor(12) || npcAir(c) >= 50f)));
    }
}
