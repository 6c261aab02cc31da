/*
 * Horus, a stand whose hits build a per-target Chill value that freezes the target at 100; Shatter
 * Beak can then break the ice for extra damage and Frost. Every Chill gain goes through chill(),
 * which also feeds the Frost resource. tick() fades Chill, drives the slow modifier and the
 * particles, and drops finished records, while onRemove reverses the slows, roots and placed ice
 * it left behind. The per-runtime State holds the Chill map, the icicle projectile ids that
 * onDealtHit checks, placed ice positions and the Ice Armor deadline. Moves compare rt.now() with
 * frozenUntil and immuneUntil to tell frozen, thawed and open targets apart.
 */
package com.beltania.kits.part3;

import com.beltania.BeltaNia;
import com.beltania.block.ConstructBlock;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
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
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

/**
 * Horus, Pet Shop - the freeze-and-shatter controller. Its hits stack Chill;
 * at 100 the target FREEZES solid (rooted 2 s, stunned 1 s) and can be Shattered
 * for damage, stun, and a resource refund.
 */
public class Horus extends StandKit {

    /**
     * Per-target Chill record kept in State.chills. value rises in chill() and freeze() resets it
     * to 0. frozenUntil and immuneUntil are absolute ticks: the target is frozen while now is
     * before frozenUntil, then refuses new Chill until immuneUntil.
     */
    static final class Chill {
        /**
         * Kept so a reused id can be detected: chillOf drops the record when this reference
         * differs from the entity being queried.
         */
        final class_1309 e;
        float value;
        /**
         * Starts far in the past. chill() stamps it with the tick of each gain, and tick() starts
         * fading value once more than 50 ticks have passed since that stamp.
         */
        int lastAt = -1000;
        int frozenUntil;
        int immuneUntil;
        /** froze via Crushing Ice - the shatter deals reduced damage */
        boolean ultFrozen;
        /** last slow-attribute modifier applied, so unchanged values can be skipped */
        double appliedSlow;

        Chill(class_1309 e) { this.e = e; }
    }

    /**
     * Per-runtime state created by newState(). Every static helper and move gets it by casting
     * rt.st().
     */
    static final class State {
        final Map<Integer, Chill> chills = new HashMap<>();            // entity id -> Chill
        final Set<Integer> missiles = new HashSet<>();                 // icicle entity ids
        /** placed ice blocks, so onRemove can clear them */
        final List<class_2338> ice = new ArrayList<>();
        /**
         * Tick until which Ice Armor's shell absorbs a hit. It is set to the start tick plus 10
         * and zeroed when the shell breaks, so one shell stops at most one hit.
         */
        int armorUntil;
    }

    /**
     * Shared particle options for the ice bursts in freeze, shatter, the chill tick and several
     * moves.
     */
    static final class_2388 ICE =
            new class_2388(class_2398.field_11217,
                    class_2246.field_10225.method_9564());

    /**
     * Freeze length in ticks, 2 s at 20 ticks per second; the immunity follows it. A freeze at
     * tick 1000 ends at 1040, and Chill is refused until 1140.
     */
    static final int FREEZE_TICKS = 40;
    static final int IMMUNE_TICKS = 100;
    /**
     * These per-hit amounts equal the literals used in onDealtHit. Three icicles at 34 make 102
     * and freeze the target, while talon rakes need six at 17, since five give only 85.
     */
    static final float TALON_CHILL = 17.0f;
    static final float ICICLE_CHILL = 34.0f;
    /**
     * The same numbers as the 50-tick hold and the 0.4-per-tick decay in tick(). After the hold,
     * 60 Chill takes 150 ticks to reach 0.
     */
    static final int CHILL_HOLD = 50;
    static final float CHILL_FADE = 0.4f;

    /**
     * Raw Chill for any caller. Unlike chillOn it does not hide the value during the thaw window,
     * and a target with no record reads 0.
     */
    public static float chillValue(StandRuntime rt, class_1309 e) {
        Chill c = chillOf(rt, e);
        return c == null ? 0 : c.value;
    }

    /**
     * Sets the display data and binds one move to each slot. Frost starts at startResource() of
     * 40, which covers Ice Prison or Ice Armor but not the 60 that Crushing Ice needs.
     */
    public Horus() {
        super("horus", "Horus");
        this.rig = RigFamily.BEAST;
        this.modelScale = 1.15f;
        this.palette = new int[] {0xBFE6F5, 0x2D5E8C, 0xFFFFFF, 0x7FF6FF};
        this.resourceName = "Frost";
        this.resourceColor = 0xFF8FD8F0;
        this.resourceHow = "Frost grows from the Chill you inflict (0.25 per point, +10 per Shatter) and seeps back slowly. Spend 30 on Ice Prison, 15 on Ice Armor, 60+ on Crushing Ice.";
        this.role = "Freeze-and-shatter controller";
        this.canonStats = "BBDCEC";
        this.user = "Pet Shop";
        this.part = 3;
        this.plan = "Stack Chill until they freeze solid, then shatter the ice; walls and cages keep them from running.";

        set(Slot.JAB, new TalonIce());
        set(Slot.HEAVY, new ShatterBeak());
        set(Slot.SIGNATURE, new IcicleMissiles());
        set(Slot.SPECIAL_1, new IcePrison());
        set(Slot.SPECIAL_2, new ColdSnap());
        set(Slot.DEFENSIVE, new IceArmor());
        set(Slot.MOBILITY, new TakeWing());
        set(Slot.ULTIMATE, new CrushingIce());
    }

    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 40; }

    /** Playbook readers: current Chill on the enemy (0 while inside the thaw window). */
    static float chillOn(Ctx c) {
        // Outside the stretch from frozenUntil to immuneUntil the stored value is returned. During
        // a freeze that value is already 0 because freeze() reset it and chill() refuses gains, so
        // this reader is nonzero only while Chill is building.
        Chill ch = c.target == null ? null : chillOf(c.rt, c.target);
        return (ch != null && (c.now >= ch.immuneUntil || c.now < ch.frozenUntil)) ? ch.value : 0;
    }
    static boolean frozenNow(Ctx c) { return c.target != null && frozen(c.rt, c.target); }
    /**
     * True only in the immunity stretch after a freeze: for a freeze at tick 1000, ticks 1040 to
     * 1139. No record, or one never frozen with both bounds at 0, reads false.
     */
    static boolean thawed(Ctx c) {
        Chill ch = c.target == null ? null : chillOf(c.rt, c.target);
        return ch != null && c.now >= ch.frozenUntil && c.now < ch.immuneUntil;  // just thawed
    }

    /**
     * The ultimate's condition groups as (targetLockedFor(17) and no ready Shatter on a frozen
     * target) or (nearly still, not fleeing and closer than 12), because && binds tighter than ||.
     * Ice Prison needs 40 Chill and an unlocked target, and Cold Snap gets weight 6 from 60 Chill.
     */
    @Override
    public Playbook playbook() {
        // Options are weighted and gated by the readers above. On a frozen target the heavy
        // Shatter has weight 12, and the custom rule asks for range 1.5 to 3.5 while the heavy is
        // ready. While Chill builds, 15-tick icicle holds reach the 14-tick three-icicle tier at
        // weight 4. In the thaw window only 8-tick holds, which make two icicles, remain, at
        // weight 1.
        return new Playbook("Stack Chill with charged icicle volleys and talon rakes, cage them in ice "
                + "once they're half frozen, Cold Snap to tip them over, then Shatter Beak the frozen statue; "
                + "Crushing Ice on anyone caged or pinned")
                .range(4.5).mobility(0.6f)
                .custom(c -> { if (frozenNow(c) && c.ready(Slot.HEAVY)) c.wantRange(1.5, 3.5, 20); return false; })
                // frozen: Shatter now
                .opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(12).when(c -> frozenNow(c)))
                // freeze build - charged icicle volleys are the workhorse, jab when close
                .opt(Opt.hold(Slot.SIGNATURE, 15).range(4.0, 22).lead(1.3).weight(4)
                        .when(c -> !frozenNow(c) && !thawed(c)))
                // thawed: shorter, rarer volleys
                .opt(Opt.hold(Slot.SIGNATURE, 8).range(4.0, 22).lead(1.3).weight(1).when(c -> thawed(c)))
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2).when(c -> !frozenNow(c)))
                // heavy after a jab, while Cold Snap isn't ready
                .opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(3).after(Slot.JAB, 12)
                        .when(c -> !frozenNow(c) && !c.ready(Slot.SPECIAL_2)))
                // heavy on busy or stunned targets
                .opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(2)
                        .when(c -> !frozenNow(c) && (c.targetBusy() || c.targetStunned())))
                // Cold Snap the moment they're mostly chilled
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.5).weight(6).when(c -> chillOn(c) >= 60))
                // Cold Snap otherwise, outside the thaw window and while not frozen
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.5).weight(2)
                        .when(c -> !thawed(c) && !frozenNow(c)))
                // cage an open target that is half-frozen
                .opt(Opt.tap(Slot.SPECIAL_1).range(1.5, 9.5).weight(5).keep(0)
                        .when(c -> chillOn(c) >= 40 && !frozenNow(c) && !c.targetLocked()))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting() && c.meter() >= 15))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // Crushing Ice on locked targets, or on slow, non-fleeing ones within 12
                .opt(Opt.tap(Slot.ULTIMATE).range(2, 15.5).weight(10).when(c ->
                        c.targetLockedFor(17) && (!frozenNow(c) || !c.ready(Slot.HEAVY))
                                || (c.targetVel().method_37267() < 0.02
                                    && !c.targetFleeing() && c.dist < 12.0)));
    }

    /**
     * Builds one modifier id per caster from rt.p's method_5667 value. Slows from separate Horus
     * runtimes on one entity therefore stay apart and can each be removed by id.
     */
    static class_2960 slowId(StandRuntime rt) {
        return BeltaNia.id("horus_slow_" + String.valueOf(rt.p.method_5667()));
    }

    /**
     * Looks a record up by the entity's method_5628 integer. If the stored record belongs to a
     * different object with the same id, it is removed and null is returned, so the new entity
     * starts without Chill.
     */
    static Chill chillOf(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Chill c = s.chills.get(e.method_5628());
        // dead references / reused ids must not read a new entity as frozen
        if (c != null && c.e != e) { s.chills.remove(e.method_5628()); c = null; }
        return c;
    }

    /**
     * Frozen means the current tick is still before frozenUntil; shatter ends this early by moving
     * frozenUntil to now.
     */
    static boolean frozen(StandRuntime rt, class_1309 e) {
        Chill c = chillOf(rt, e);
        return c != null && rt.now() < c.frozenUntil;
    }

    /** Add Chill; crossing 100 freezes the target. Respects the post-thaw immunity window. */
    static void chill(StandRuntime rt, class_1309 e, float amount) {
        // Returns early for a null entity, one failing method_5805, or rt.p itself, so the caster
        // never chills itself.
        if (e == null || !e.method_5805() || e == rt.p) return;
        State s = (State) rt.st();
        Chill c = chillOf(rt, e);
        // The first Chill on a target creates its record. With both bounds at 0, the window check
        // below passes.
        if (c == null) { c = new Chill(e); s.chills.put(e.method_5628(), c); }
        int now = rt.now();
        // Frozen or immune targets gain nothing, and this hit changes neither Frost nor Heat.
        if (now < c.immuneUntil || now < c.frozenUntil) return;  // thaw window / already frozen
        // value is not capped here: freeze() resets it to 0 at 100 or more, so an overshoot such
        // as 85 + 17 = 102 is discarded.
        c.value += amount;
        c.lastAt = now;
        rt.addResource(amount * 0.25f); // Frost builds from inflicting Chill
        // landing Chill vents one point of the target's Heat
        Status st = Status.peek(e);
        if (st != null && st.heat > 0) st.heat--;
        // Checked after adding, so a single 100-Chill hit freezes at once. Frost was already
        // granted at 0.25 per point, 25 for that hit.
        if (c.value >= 100) freeze(rt, c);
    }

    /**
     * Starts the freeze and the immunity after it. ultFrozen is cleared here, so only CrushingIce,
     * which sets it after calling chill(), marks ice as ult ice. The root lasts the full 40 ticks
     * but the stun only 20.
     */
    static void freeze(StandRuntime rt, Chill c) {
        int now = rt.now();
        c.value = 0;
        c.ultFrozen = false;
        c.frozenUntil = now + FREEZE_TICKS;
        c.immuneUntil = now + FREEZE_TICKS + IMMUNE_TICKS;
        Status st = Status.of(c.e);
        st.root(now, FREEZE_TICKS);
        st.stun(now, 20);
        rt.soundAt(c.e.method_19538(), class_3417.field_27853, 1.2f, 0.7f);
        rt.soundAt(c.e.method_19538(), class_3417.field_14843, 1.2f, 0.6f);
        rt.level().method_14199(ICE, c.e.method_23317(), c.e.method_23318() + 1, c.e.method_23321(), 40, 0.4, 0.8, 0.4, 0.05);
        BatchFUtil.tell(c.e, "Frozen solid!");
    }

    /**
     * Ends the freeze at the current tick and clamps the root so the target can move again.
     * immuneUntil is left as it was, so Chill stays locked out until the original immunity ends.
     * Also refunds 10 Frost.
     */
    static void shatter(StandRuntime rt, Chill c) {
        c.frozenUntil = rt.now(); // break out immediately, but keep immunity
        Status st = Status.of(c.e);
        st.rootUntil = Math.min(st.rootUntil, rt.now());
        rt.soundAt(c.e.method_19538(), class_3417.field_15081, 1.5f, 0.6f);
        rt.level().method_14199(ICE, c.e.method_23317(), c.e.method_23318() + 1, c.e.method_23321(), 60, 0.5, 0.8, 0.5, 0.2);
        rt.addResource(10); // shatter refund
    }

    /** Set this stand's slow on an entity to exactly `amount` (0 clears). Returns the value now applied. */
    static double setSlow(class_1309 e, class_2960 id,
                          double amount, double current) {
        // A change under 0.004 keeps the existing modifier and returns the old value. Chill fading
        // from 50 to 49.6 moves the target slow from -0.2 to -0.1984, which is skipped until the
        // gap builds up over a few ticks.
        if (Math.abs(amount - current) < 0.004) return current;
        class_1324 inst = e.method_5996(class_5134.field_23719);
        // Without that attribute the requested amount is still returned, so the caller's record
        // moves on anyway.
        if (inst == null) return amount;
        // The old modifier is removed by id first, so a new value replaces it instead of stacking;
        // an amount near zero leaves none.
        inst.method_6200(id);
        if (Math.abs(amount) > 0.004) {
            inst.method_26835(new class_1322(id, amount,
                    class_1322.class_1323.field_6331));
        }
        return amount;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Runs every tick for this runtime: Frost regen, then Chill fade, slow and visuals for
        // each record, then periodic pruning of icicle ids and broken ice.
        State s = (State) rt.st();
        int now = rt.now();
        // passive Frost regen: +1 each second
        if (now % 20 == 0) rt.addResource(1);

        // chill tick: slow + particles + thaw, all via one stand-unique attribute modifier
        class_2960 id = slowId(rt);
        Iterator<Chill> it = s.chills.values().iterator();
        while (it.hasNext()) {
            Chill c = it.next();
            // A record is dropped, with its slow removed, when the target is gone or dead, when
            // rt.p fails method_5805, or when the two are in different levels. Removal goes
            // through the iterator so the map can shrink during the loop.
            if (c.e.method_31481() || !c.e.method_5805() || !rt.p.method_5805()
                    || c.e.method_37908() != rt.p.method_37908()) {
                setSlow(c.e, id, 0, c.appliedSlow);
                it.remove();
                continue;
            }
            boolean frozen = now < c.frozenUntil;
            // Chill fades once the cold stops landing (no new Chill for 50 ticks)
            if (!frozen && now - c.lastAt > 50) c.value = Math.max(0, c.value - 0.4f);
            // slow scales with Chill; none while frozen (the root holds them instead)
            c.appliedSlow = setSlow(c.e, id, frozen ? 0 : -0.004 * c.value, c.appliedSlow);
            // While frozen, the method_32317 value is raised to at least 139. Otherwise it follows
            // Chill at 1.39 per point, capped at 139, so 50 Chill gives 69. Math.max never lowers
            // a higher value.
            if (frozen) {
                c.e.method_32317(Math.max(c.e.method_32312(), 139));
                if (now % 4 == 0)
                    rt.level().method_14199(ICE, c.e.method_23317(), c.e.method_23318() + 0.9, c.e.method_23321(), 6, 0.35, 0.7, 0.35, 0);
            } else if (c.value > 0) {
                c.e.method_32317(Math.max(c.e.method_32312(), (int) Math.min(139, c.value * 1.39)));
                // The particle count grows with Chill as 1 + value/25, so 80 Chill emits 4
                // particles every sixth tick.
                if (now % 6 == 0)
                    rt.level().method_14199(class_2398.field_28013,
                            c.e.method_23317(), c.e.method_23318() + 1, c.e.method_23321(), 1 + (int) (c.value / 25), 0.3, 0.5, 0.3, 0.01);
            } else if (now >= c.immuneUntil) {
                setSlow(c.e, id, 0, c.appliedSlow);
                it.remove();
            }
        }

        // icicle cleanup
        if (now % 20 == 0 && !s.missiles.isEmpty())
            s.missiles.removeIf(mid -> rt.level().method_8469(mid) == null);

        // broken ice cleanup
        if (now % 40 == 0)
            s.ice.removeIf(p -> !rt.level().method_8320(p).method_27852(ModBlocks.GLASS_CONSTRUCT));
    }

    /**
     * Reverses what the chill loop and iceBlock left behind: each slow modifier, the roots on
     * still-frozen targets, the method_32317 value, the tracked ids and any tracked ice.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        class_2960 id = slowId(rt);
        int now = rt.now();
        for (Chill c : s.chills.values()) {
            setSlow(c.e, id, 0, c.appliedSlow);
            if (now < c.frozenUntil) {
                Status st = Status.peek(c.e);
                if (st != null) st.rootUntil = Math.min(st.rootUntil, now);
            }
            c.e.method_32317(0);
        }
        s.chills.clear();
        s.missiles.clear();
        // Only positions that still hold GLASS_CONSTRUCT are cleared, so a block replaced since
        // placement is left alone.
        for (class_2338 p : s.ice)
            if (rt.level().method_8320(p).method_27852(ModBlocks.GLASS_CONSTRUCT))
                rt.level().method_8650(p, false);
        s.ice.clear();
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Awards Chill for hits this runtime dealt. A hit with flag 1 during TalonIce gives 17,
        // and a hit whose via entity is a tracked icicle gives 34. Blocked hits get half, so a
        // blocked icicle gives 17. Other moves call chill() themselves after Combat.hit.
        State s = (State) rt.st();
        if (hit.target == null) return;
        if (hit.perfectGuarded) return; // perfect guards add no Chill
        float amount = 0;
        if (rt.action instanceof TalonIce && hit.has(1)) amount = 17.0f;
        else if (hit.via != null && s.missiles.contains(hit.via.method_5628())) amount = 34.0f;
        if (hit.blocked) amount *= 0.5f;
        if (amount > 0) chill(rt, hit.target, amount);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // While Ice Armor is the current action and its 10-tick window is open, the first hit
        // without flag 32 or 64 consumes the shell. That hit has its damage halved and its stun
        // capped at 4, the caster heals 1, and an attacker landing a flag-1 hit within 4.5 blocks
        // gets 40 Chill.
        if (rt.action instanceof IceArmor && rt.now() < s.armorUntil) {
            if (hit.has(32) || hit.has(64)) return false; // binds and ultimates go through the shell
            s.armorUntil = 0;            // the shell breaks on the hit
            ActionData.of(rt).flag = true; // this action came FROM the read, not a whiff
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4); // "caps stun at 4"
            Status.heal(rt.p, 1);
            // cold retaliation: melee attackers freeze to the touch
            if (hit.attacker != null && hit.has(1)
                    && hit.attacker.method_5739(rt.p) <= 4.5)
                chill(rt, hit.attacker, 40.0f);
            rt.sound(class_3417.field_14583, 1.5f, 0.8f);
            rt.level().method_14199(ICE, rt.p.method_23317(), rt.p.method_23318() + 0.3, rt.p.method_23321(), 25, 0.6, 0.2, 0.6, 0.05);
            return false; // the hit still lands, just reduced
        }
        return false;
    }

    /** Place an ice construct block that decays after `seconds`. Skips spaces occupied by living creatures. */
    static boolean iceBlock(StandRuntime rt, class_2338 pos, int seconds) {
        class_3218 level = rt.level();
        class_2680 st = level.method_8320(pos);
        if (!st.method_26215()) return false;
        List<class_1309> inside = level.method_8390(class_1309.class,
                new class_238(pos), e -> e.method_5805() && !e.method_7325());
        if (!inside.isEmpty()) return false; // don't trap a living creature in ice
        level.method_8652(pos, ModBlocks.GLASS_CONSTRUCT.method_9564()
                .method_11657(ConstructBlock.LIFE, Math.max(0, Math.min(7, seconds))),
                3);
        level.method_14199(ICE, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 6, 0.3, 0.3, 0.3, 0.02);
        State s = (State) rt.st();
        s.ice.add(pos.method_10062());
        return true;
    }

    /** The ground under a point (up to 4 blocks down), for placing floor structures. */
    static class_2338 groundAt(StandRuntime rt, class_243 at) {
        // Steps down at most four times, while the block below passes method_26215, so a point 10
        // blocks above the floor still yields a position only 4 lower.
        class_2338 base = class_2338.method_49638(at);
        for (int i = 0; i < 4 && rt.level().method_8320(base.method_10074()).method_26215(); i++) base = base.method_10074();
        return base;
    }

    // ---- Jab: Talon Ice ----
    static final class TalonIce extends ChainJab {
        TalonIce() {
            super("Talon Ice", 3, 5,
                    Strike.of(1.8f).reach(3).stun(6).push(0.4).sound(class_3417.field_14583, 1.4f),
                    Strike.of(2.2f).reach(3).stun(9).push(0.8).sound(class_3417.field_14583, 1.0f));
            info("2 icy talon rakes (1.8, 2.2), +17 Chill each (half if blocked)");
            anims(new int[]{1, 2}, 14);
        }
    }

    // ---- Heavy: Shatter Beak ----
    static final class ShatterBeak extends Move {
        ShatterBeak() {
            super("Shatter Beak", 90);
            this.stamina = 10;
            this.info = "8-tick windup ice beak, 4 blocks: 3.5 dmg + 20 Chill (10 if blocked). "
                    + "On a Frozen target: Shatter for 6 dmg, 18 stun, +10 Frost (2 dmg on ice from Crushing Ice)";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_43154, 1, 1.4f);
            return true;
        }

        /**
         * Emits particles on the even windup ticks 0 to 6 and resolves a 4-long, 0.6-radius
         * capsule at tick 8; the action ends after tick 15. A whiff adds 14 recovery.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 8 && t % 2 == 0)
                rt.particles(class_2398.field_28013, rt.origin().method_1019(rt.look().method_1021(1.5)), 2, 0.1, 0.01);
            if (t == 8) {
                rt.anim(13);
                List<class_1309> hit = Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 4, 0.6);
                if (hit.isEmpty()) rt.recover(14);
                for (class_1309 e : hit) {
                    Chill c = Horus.chillOf(rt, e);
                    // A frozen target is shattered. ultFrozen is read first and picks 2 damage and
                    // 10 stun for Crushing Ice ice, otherwise 6 and 18. This hit adds no Chill,
                    // and the target is immune in any case.
                    if (c != null && rt.now() < c.frozenUntil) {
                        boolean fromUlt = c.ultFrozen;
                        shatter(rt, c);
                        // ice from Crushing Ice shatters for less
                        Combat.hit(Hit.of(rt.p, e, fromUlt ? 2.0f : 6.0f)
                                .stun(fromUlt ? 10 : 18).push(1.5, 0.3).flags(1));
                    } else {
                        Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(1.0).flags(1);
                        // Chill follows only when Combat.hit returns true: 20 on a clean hit, 10
                        // when blocked.
                        if (Combat.hit(h)) chill(rt, e, h.blocked ? 10.0f : 20.0f);
                        rt.soundAt(e.method_19538(), class_3417.field_14583, 1.0f, 0.8f);
                    }
                }
            }
            return t < 16;
        }
    }

    // ---- Signature: Icicle Missiles (charge to 1/2/3) ----
    static final class IcicleMissiles extends Move {
        IcicleMissiles() {
            super("Icicle Missiles", 70);
            this.stamina = 8;
            this.input = "hold";
            this.info = "Hold to charge, release: 1 / 2 (7+ ticks) / 3 (14+ ticks) icicles, "
                    + "gently homing: 2.3 dmg + 34 Chill each";
        }

        /**
         * Resets ActionData so fired, charge and firedAt from an earlier use do not carry over.
         */
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); rt.anim(7); rt.windup(6); return true; }

        /**
         * Each unfired tick records charge as t. The volley fires at tick 16, or as soon as the
         * slot key is no longer held from tick 2 on; after firing, the action lasts 6 more ticks.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.fired) return t < d.firedAt + 6;
            d.charge = t;
            // Sound cues mark the 7- and 14-tick charge tiers.
            if (t == 7 || t == 14) rt.sound(class_3417.field_26980, 1, t == 7 ? 1.2f : 1.6f);
            if (t % 3 == 0) {
                class_243 muzzle = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6))
                        .method_1031(0, 1.9, 0);
                rt.level().method_14199(class_2398.field_28013, muzzle.field_1352, muzzle.field_1351, muzzle.field_1350,
                        1 + t / 5, 0.3, 0.1, 0.3, 0);
            }
            if (t >= 16 || (t >= 2 && !rt.isHeld(rt.actionSlot.key))) fire(rt, d);
            return true;
        }

        /**
         * Release also fires, but d.fired stops a second volley if tick() already launched one,
         * and a release before tick 2 is ignored.
         */
        @Override public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired && t >= 2) fire(rt, d);
        }

        void fire(StandRuntime rt, ActionData d) {
            d.fired = true; d.firedAt = rt.actionT;
            // Tier from the recorded charge: 0 to 6 gives 1 icicle, 7 to 13 gives 2, 14 or more
            // gives 3.
            int n = d.charge >= 14 ? 3 : d.charge >= 7 ? 2 : 1;
            Horus.State s = (Horus.State) rt.st();
            var target = BatchFUtil.findTarget(rt, 24.0, 25.0);
            rt.anim(8);
            for (int i = 0; i < n; i++) {
                // Offsets are centred on the aim. For 3 icicles the yaw is -9, 0 and 9 degrees and
                // the side shift -0.5, 0 and 0.5; for 2 it is -4.5 and 4.5 degrees with shifts
                // -0.25 and 0.25.
                double yaw = n == 1 ? 0 : (i - (n - 1) / 2.0) * 9;
                class_243 dir = Shots.spread(rt.look(), yaw, 0);
                // stagger the launch sideways so the volley isn't a single-file line
                class_243 side = new class_243(
                        -rt.flatLook().field_1350, 0, rt.flatLook().field_1352).method_1021((i - (n - 1) / 2.0) * 0.5);
                // launch points sit in front of the eyes
                class_243 from = rt.p.method_33571()
                        .method_1019(rt.look().method_1021(0.8)).method_1019(side).method_1031(0, 0.1, 0);
                // Each icicle deals 2.3, lives 30 ticks and, if a target was found within 24,
                // turns toward it by up to 2.5 per tick.
                StandProjectileEntity m = Shots.projectile(rt, "ho_icicle", 2.3f, 8);
                m.size(1.5f);
                m.life = 30;
                m.push = 0.5;
                if (target != null) { m.homing = target; m.homingDegPerTick = 2.5f; }
                Shots.fire(rt, m, from, dir, 1.3);
                // Registering the id is what lets onDealtHit recognise this projectile as an
                // icicle and grant 34 Chill.
                s.missiles.add(m.method_5628());
            }
            rt.sound(class_3417.field_14745, 1.2f, 0.6f);
            rt.sound(class_3417.field_15081, 0.5f, 1.8f);
        }
    }

    // ---- Special: Ice Prison ----
    static final class IcePrison extends Move {
        IcePrison() {
            super("Ice Prison", 140);
            this.resourceCost = 30;
            this.stamina = 8;
            this.info = "30 Frost. Target within 10 at 40+ Chill (or Frozen): ice cage around them "
                    + "for 4 s. Otherwise: a 5x3 ice wall 3 blocks ahead for 5 s. Ice breaks in 1 hit";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 30) { rt.deny("Needs 30 Frost"); return false; }
            return true;
        }

        /**
         * Spends 30 up front and gives it back, with a denial message, if no block could be
         * placed.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(30);
            rt.anim(7);
            var t = BatchFUtil.findTarget(rt, 10, 30);
            Chill c = t != null ? Horus.chillOf(rt, t) : null;
            int placed = 0;
            // A target within 10 that has 40+ Chill or is still frozen gets the cage: up to 16
            // blocks in a 2-high ring over the 8 surrounding columns, plus the cap, each lasting 4
            // s.
            if (c != null && (c.value >= 40 || rt.now() < c.frozenUntil)) {
                // cage: 2-high ring of ice around the target + a cap
                var cBase = t.method_24515();
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        for (int h = 0; h < 2; h++)
                            if (Horus.iceBlock(rt, cBase.method_10069(dx, h, dz), 4)) placed++;
                    }
                if (Horus.iceBlock(rt, cBase.method_10086(2), 4)) placed++; // cap
                BatchFUtil.tell(t, "Caged in ice!");
                // creditEffect is called only when at least one cage block went in.
                if (placed > 0) StandRuntime.creditEffect(t);
            } else {
                // wall 3 ahead across view
                class_243 f = rt.flatLook();
                // side is perpendicular to the flat look, so w from -2 to 2 spreads five columns
                // across the view. Each is 3 high from its own ground, up to 15 blocks lasting 5
                // s.
                class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
                class_243 center = rt.p.method_19538().method_1019(f.method_1021(3));
                for (int w = -2; w <= 2; w++) {
                    var base = Horus.groundAt(rt, center.method_1019(side.method_1021(w)));
                    for (int h = 0; h < 3; h++)
                        if (Horus.iceBlock(rt, base.method_10086(h), 5)) placed++;
                }
            }
            if (placed == 0) { rt.addResource(30); rt.deny("No room for ice"); }
            rt.sound(class_3417.field_14843, 1.5f, 0.6f);
            rt.sound(class_3417.field_27851, 1.2f, 0.7f);
            return false;
        }
    }

    // ---- Special: Cold Snap (AoE stun knock) ----
    static final class ColdSnap extends Move {
        ColdSnap() {
            super("Cold Snap", 120);
            this.stamina = 10;
            this.info = "8-tick windup, then a 5-block freezing pulse around you: 1 dmg, 6 stun, "
                    + "push 1.5, +35 Chill (half if blocked). Puts out your burn";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(16);
            rt.windup(8);
            rt.sound(class_3417.field_27852, 1.5f, 0.5f);
            return true;
        }

        /**
         * Windup ticks 0 to 7 draw 12 particles 30 degrees apart on a ring that shrinks from
         * radius 5 to 1.5 (5 - 0.5t) and turns 0.15 radians per tick. Tick 8 fires the pulse, and
         * the action ends after tick 11.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538();
            if (t < 8) { // inward swirl
                double r = 5 - t * 0.5;
                for (int i = 0; i < 12; i++) {
                    double ang = i * Math.PI / 6 + t * 0.15;
                    rt.level().method_14199(class_2398.field_28013,
                            c.field_1352 + Math.cos(ang) * r, c.field_1351 + 0.2, c.field_1350 + Math.sin(ang) * r, 1, 0, 0, 0, 0);
                }
            }
            if (t == 8) {
                rt.anim(21);
                // Two 24-point rings, 15 degrees apart at radii 3 and 4.5, mark the burst.
                for (int i = 0; i < 24; i++) {
                    double ang = i * Math.PI / 12;
                    rt.level().method_14199(class_2398.field_28013,
                            c.field_1352 + Math.cos(ang) * 3, c.field_1351 + 0.4, c.field_1350 + Math.sin(ang) * 3, 2, 0.3, 0.2, 0.3, 0.05);
                    rt.level().method_14199(Horus.ICE,
                            c.field_1352 + Math.cos(ang) * 4.5, c.field_1351 + 0.3, c.field_1350 + Math.sin(ang) * 4.5, 1, 0.1, 0.1, 0.1, 0);
                }
                rt.sound(class_3417.field_27853, 1.5f, 0.6f);
                rt.sound(class_3417.field_15081, 0.8f, 0.5f);
                // put out your own burn and Heat
                Status st = rt.status();
                st.burnUntil = Math.min(st.burnUntil, rt.now());
                st.heat = 0;
                rt.p.method_5646();
                // Hits everything in a radius-5 sphere centred 0.8 above the caster's position. A
                // landed hit gives 35 Chill, 17.5 if blocked, so two clean pulses make 70.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 0.8, 0), 5)) {
                    Hit h = Hit.of(rt.p, e, 1.0f).stun(6).push(1.5, 0.1);
                    h.origin = c; // push outward from the caster
                    if (Combat.hit(h)) chill(rt, e, h.blocked ? 17.5f : 35.0f);
                }
            }
            return t < 12;
        }
    }

    // ---- Defensive: Ice Armor (read) ----
    static final class IceArmor extends Move {
        IceArmor() {
            super("Ice Armor", 110);
            this.resourceCost = 15;
            this.info = "15 Frost: 10-tick ice shell halves the next hit (melee or projectile, not "
                    + "binds/ultimates) and caps its stun at 4, heals 1; melee attackers within 4.5 get "
                    + "+40 Chill. Whiff = 14 ticks recovery";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Needs 15 Frost"); return false; }
            return true;
        }

        /**
         * Spends 15, clears ActionData.flag and opens the shell until now plus 10; onIncoming sets
         * the flag when the shell breaks.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            ActionData.reset(rt);
            ((Horus.State) rt.st()).armorUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14843, 1.2f, 1.2f);
            rt.level().method_14199(Horus.ICE, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(), 10, 0.5, 0.1, 0.5, 0);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11 an unbroken shell counts as a whiff and adds 14 recovery. A broken shell
            // instead lets the action run until tick 13.
            if (t == 11 && !d.flag) rt.recover(14); // whiff
            return t <= 10 || (d.flag && t < 14);
        }
    }

    // ---- Mobility: Take Wing (leap + slow glide) ----
    static final class TakeWing extends Move {
        TakeWing() {
            super("Take Wing", 90);
            this.stamina = 12;
            this.info = "Leap ~4 blocks up and forward, then hover down slowly for 2.5 s "
                    + "(fire icicles from above)";
        }

        /**
         * Sets the velocity to half the flat look horizontally and 0.95 upward, and applies a
         * 50-tick class_1294.field_5906 effect, the 2.5 s named in info.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 f = rt.flatLook();
            rt.velocity(new class_243(f.field_1352 * 0.5, 0.95, f.field_1350 * 0.5));
            rt.p.method_6092(new class_1293(
                    class_1294.field_5906, 50, 0, false, false, true));
            rt.sound(class_3417.field_14925, 1.5f, 0.6f);
            rt.sound(class_3417.field_14869, 1.0f, 1.4f);
            rt.particles(class_2398.field_28013,
                    rt.p.method_19538().method_1031(0, 0.1, 0), 12, 0.6, 0.02);
            return false;
        }
    }

    // ---- Ultimate: Crushing Ice ----
    static final class CrushingIce extends Move {
        CrushingIce() {
            super("Crushing Ice", 750);
            this.resourceCost = 60;
            this.info = "60+ Frost (spends all): mark a spot up to 16 blocks (on a target if any); "
                    + "16 ticks later a 3x3 ice block crashes down: 7 dmg + instant Freeze "
                    + "(not on someone who thawed in the last 5 s). Leaves melting ice 3 s";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Frost"); return false; }
            return true;
        }

        /**
         * Aim point: the position of a target within 16, else where the look ray meets a block
         * within 16, else 8 blocks ahead on the flat look. All Frost is zeroed although canStart
         * only requires 60, so 90 Frost is spent in full.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            var t = BatchFUtil.findTarget(rt, 16, 25);
            if (t != null) d.point = t.method_19538();
            else {
                var hit = Hitbox.blockHit(rt.level(), rt.p.method_33571(), rt.look(), 16, rt.p);
                d.point = hit != null ? hit : rt.p.method_19538().method_1019(rt.flatLook().method_1021(8));
            }
            rt.resource = 0; // spend all the Frost
            rt.anim(7);
            rt.windup(16);
            rt.soundAt(d.point, class_3417.field_27849, 2, 0.4f); // the ice crystallizes
            rt.sound(class_3417.field_14957, 1, 0.6f);
            return true;
        }

        /**
         * A null point ends the action at once. Ticks 0 to 15 draw a 3x3 outline at ±1.5 and an
         * ice cloud dropping 0.45 per tick from 8 above, down to 1.25 above at tick 15. Tick 16
         * lands, and the action ends after tick 21.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 p = d.point;
            if (p == null) return false;
            if (t < 16) {
                for (int i = -3; i <= 3; i++) {
                    rt.level().method_14199(class_2398.field_28013, p.field_1352 + i * 0.5, p.field_1351 + 0.1, p.field_1350 - 1.5, 1, 0, 0, 0, 0);
                    rt.level().method_14199(class_2398.field_28013, p.field_1352 + i * 0.5, p.field_1351 + 0.1, p.field_1350 + 1.5, 1, 0, 0, 0, 0);
                    rt.level().method_14199(class_2398.field_28013, p.field_1352 - 1.5, p.field_1351 + 0.1, p.field_1350 + i * 0.5, 1, 0, 0, 0, 0);
                    rt.level().method_14199(class_2398.field_28013, p.field_1352 + 1.5, p.field_1351 + 0.1, p.field_1350 + i * 0.5, 1, 0, 0, 0, 0);
                }
                // falling block descends
                double y = p.field_1351 + 8 - t * 0.45;
                rt.level().method_14199(Horus.ICE, p.field_1352, y, p.field_1350, 10, 0.9, 0.4, 0.9, 0);
                return true;
            }
            if (t == 16) {
                rt.soundAt(p, class_3417.field_15081, 2, 0.4f);
                rt.soundAt(p, class_3417.field_14833, 1, 0.5f);
                rt.level().method_14199(Horus.ICE, p.field_1352, p.field_1351 + 0.8, p.field_1350, 120, 1.3, 0.8, 1.3, 0.25);
                // The hit box spans 4 by 4 horizontally, from 0.5 below to 3 above the point.
                // flags(72) includes the 64 bit that Ice Armor's onIncoming lets through the
                // shell.
                for (class_1309 e : rt.level().method_8390(class_1309.class,
                        new class_238(p.field_1352 - 2, p.field_1351 - 0.5, p.field_1350 - 2, p.field_1352 + 2, p.field_1351 + 3, p.field_1350 + 2),
                        e -> Hitbox.valid(rt.p, e))) {
                    Hit h = Hit.of(rt.p, e, 7).stun(10).flags(72);
                    h.origin = e.method_19538().method_1031(0, 3, 0); // push away from above
                    if (Combat.hit(h)) {
                        // wasFrozen is read before chill(), so only a freeze this hit starts gets
                        // ultFrozen; an already-frozen target keeps full Shatter damage, and an
                        // immune one gains nothing. Each target that accepts the 100 Chill also
                        // adds 25 Frost, after the spend-all.
                        boolean wasFrozen = frozen(rt, e);
                        chill(rt, e, 100); // freeze, unless thawed-immune
                        Chill c = Horus.chillOf(rt, e);
                        if (!wasFrozen && c != null && rt.now() < c.frozenUntil) c.ultFrozen = true; // a later shatter deals reduced damage
                    }
                }
                // The 3x3 ice sits on the ground under the point and lasts 3 s. iceBlock skips
                // occupied cells, so a target inside is not encased.
                class_2338 c = groundAt(rt, p);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        iceBlock(rt, c.method_10069(dx, 0, dz), 3);
            }
            return t < 22;
        }
    }
}
