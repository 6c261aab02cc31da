package com.beltania.combat;

import com.beltania.BeltaNia;
import com.beltania.npc.Sides;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeFields;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2378;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8109;
import net.minecraft.class_8110;

/** The canonical, single hit pipeline. Never call applyDamage/hurt for a move. */
public final class Combat {
    public static final int PERFECT_GUARD_WINDOW = 5;
    public static final int PERFECT_GUARD_STAGGER = 8;

    private Combat() {}

    /**
     * Weak keys let removed projectiles drop out of the map without explicit cleanup.
     */
    private static final Map<class_1297, Slot> SOURCE = new WeakHashMap<>();

    public static void tagSource(class_1297 e, Slot slot) {
        // Only server-side entities are tagged; client-world entities are ignored.
        if (e == null || e.method_37908().field_9236) return;
        if (slot == null) { SOURCE.remove(e); return; }
        SOURCE.put(e, slot);
    }

    public static void tagSourceFrom(class_1297 e, class_1297 owner) {
        if (e == null || owner == null || e.method_37908().field_9236) return;
        StandRuntime rt = owner instanceof class_1309 l ? StandManager.get(l) : null;
        // Nothing is tagged when the owner has no runtime or no current slot.
        if (rt != null && rt.curSlot != null) SOURCE.put(e, rt.curSlot);
    }

    /** A projectile's attack lives for the whole flight — outlives the active action that fired it. */
    public static Slot sourceOf(class_1297 e) {
        return e == null ? null : SOURCE.get(e);
    }

    /** A hit dealt during its owner's own active action is part of that combo chain. */
    public static Slot sourceSlot(Hit h, StandRuntime art) {
        // An explicit slot wins; then a carrier's spawn tag, then the current slot, then the live
        // action only for direct hits.
        if (h.slot != null) return h.slot;
        /* a carried hit keeps the slot its carrier was tagged with on spawn */
        if (h.via != null && h.via != h.attacker) {
            Slot t = SOURCE.get(h.via);
            if (t != null) return t;
        }
        if (art == null) return null;
        if (art.curSlot != null) return art.curSlot;
        /* untagged carried hits are never attributed to the live action */
        if (h.via != null && h.via != h.attacker) return null;
        return art.action != null ? art.actionSlot : null;
    }

    /** Global falloff with distance; ultimates and DOTs opt out via flags. */
    public static final double RANGE_FULL = 6.0;
    public static final double RANGE_FLOOR_AT = 20.0;
    public static final double RANGE_FLOOR = 0.65;
    public static final double RANGE_STUN_FROM = 8.0;
    public static final int RANGE_STUN_MAX = 3;

    public static float rangeFactor(double dist) {
        if (dist <= RANGE_FULL) return 1f;
        if (dist >= RANGE_FLOOR_AT) return (float) RANGE_FLOOR;
        // At 13 blocks, f is 0.5 and the factor is 1 - 0.5 * 0.35 = 0.825; it falls linearly to
        // 0.65 at 20 blocks.
        double f = (dist - RANGE_FULL) / (RANGE_FLOOR_AT - RANGE_FULL);
        return (float) (1.0 - f * (1.0 - RANGE_FLOOR));
    }

    /** Optional observer told of every resolved hit and the stun it applied. */
    public static BiConsumer<Hit, Integer> hitHook;

    /** True while the pipeline itself is pushing damage through vanilla. */
    public static boolean applying;

    public static int now() { return StandManager.now(); }

    public static boolean hit(Hit h) {
        // Rejects dead, self, client-side, spectator and creative-flying targets before any state
        // changes.
        class_1309 t = h.target;
        if (t == null || !t.method_5805() || t == h.attacker || t.method_37908().field_9236) return false;
        if (t instanceof class_1657 pl && (pl.method_7325() || pl.method_31549().field_7480)) return false;
        final int n = now();
        Status ts = Status.of(t);
        if (ts.invulnerable(n)) return false;

        if (Sides.shielded(h.attacker, t)) return false;

        StandRuntime trt = StandManager.get(t);
        StandRuntime art = h.attacker == null ? null : StandManager.get(h.attacker);

        // Resolved before kit hooks so they see the final attribution.
        if (h.slot == null) h.slot = sourceSlot(h, art);

        /* kits may cancel or rewrite outgoing hits */
        if (art != null && art.kit.onOutgoing(art, h)) return false;

        /* Frozen targets can't block (barring the kits with a custom guard). */
        final boolean frozenTarget = TimeFields.isFrozen(t);
        /* incoming kit gate: specialists' blink-dodges, stacks, special guards */
        if (trt != null && (!frozenTarget || trt.kit.customGuard()) && trt.kit.onIncoming(trt, h)) return false;

        float dmg = h.damage;

        /* ---- guard / perfect guard ---- */
        if (trt != null && trt.guarding && isFront(t, h.origin)) {
            if (perfectWindow(trt, n)) {
                h.perfectGuarded = true;
                if (h.attacker != null && h.has(Hit.MELEE)) stagger(h.attacker, PERFECT_GUARD_STAGGER);
                trt.kit.onPerfectGuard(trt, h);
                StandManager.guardBonus(trt, h.attacker);
                sound(t, class_3417.field_14833, 0.5f, 1.9f);
                particles(t, class_2398.field_11207, 8);
                return false;
            } else if (h.has(Hit.UNBLOCKABLE) || h.has(Hit.BIND)) {
                /* pierces guard */
            } else {
                h.blocked = true;
                float reduction = com.beltania.config.ArenaConfig.get().guardDamageReduction
                        * trt.kit.guardStat(trt);
                // Clamped so a reduction above 1 leaves 0 damage instead of negative damage.
                dmg *= Math.max(0f, 1f - reduction);
                // Stamina cost uses the raw hit damage, before reduction, and doubles for
                // GUARD_CRUSH.
                float cost = h.damage * com.beltania.config.ArenaConfig.get().guardStaminaPerDamage
                        * (h.has(Hit.GUARD_CRUSH) ? 2 : 1);
                trt.drainStamina(cost);
                sound(t, class_3417.field_15150, 0.7f, 1.2f);
                if (trt.stamina <= 0) breakGuard(trt);
            }
        }
        /* real-player shield, blocking in front */
        if (!h.blocked && !h.perfectGuarded && t.method_6039() && isFront(t, h.origin)
                && !h.has(Hit.UNBLOCKABLE) && !h.has(Hit.BIND)) {
            h.blocked = true;
            dmg *= (1f - com.beltania.config.ArenaConfig.get().guardDamageReduction);
            sound(t, class_3417.field_15150, 0.7f, 1.0f);
            if (h.has(Hit.GUARD_CRUSH) && t instanceof class_1657 pl) pl.method_7284();
        }

        int stun = h.stun;
        if (h.has(Hit.ECHO)) stun = 0;

        /* combo diminishing returns: long strings hit softer */
        if (!h.has(Hit.NO_COMBO)) {
            int combo = ts.registerHit(n);
            if (combo > 3) {
                // The fifth hit of a string scales by 0.85^2, about 0.72; the damage floor is 0.40
                // and stun keeps at least 2 ticks or its own value if smaller.
                double f = Math.pow(0.85, combo - 3);
                dmg *= (float) Math.max(0.40, f);
                // Only stun above 0 is scaled, so ECHO hits stay stunless.
                if (stun > 0) stun = Math.max(Math.min(stun, 2), (int) Math.round(stun * f));
            }
        }

        /* out-of-range dampening; ultimates and DOTs are exempt */
        if (h.attacker != null && h.attacker.method_37908() == t.method_37908()
                && !h.has(Hit.ULTIMATE) && !h.has(Hit.DOT)) {
            double d = h.attacker.method_5739(t);
            dmg *= rangeFactor(d);
            // Beyond 8 blocks stun is capped at 3 ticks, on top of the damage falloff.
            if (d > RANGE_STUN_FROM && stun > RANGE_STUN_MAX) stun = RANGE_STUN_MAX;
        }

        /* ---- exposure / status multipliers ---- */
        if (trt != null) {
            dmg *= trt.kit.damageTakenMult(trt);
            if (trt.kit.exposed(trt)) dmg *= 1.25f;
        }

        /* DOTs draw from their own budget: at most 1 HP, refilling 0.025 per tick */
        if (h.has(Hit.DOT) && dmg > 0) {
            // With the budget spent at tick 100, a DOT at tick 120 may deal at most 0.5 HP; the
            // refill never rises above 1.
            ts.dotBudget = Math.min(1f, ts.dotBudget + (n - ts.dotTick) * 0.025f);
            ts.dotTick = n;
            dmg = Math.min(dmg, ts.dotBudget);
            ts.dotBudget -= dmg;
        }

        /* ---- one combo may not delete a whole bar ----
           Hits landing within 6 ticks after the last stun ends fold into the same combo;
           after that the chain resets. DOTs are exempt from this cap. */
        if (n > ts.stunUntil + 6) { ts.comboDamage = 0; ts.comboHadUltimate = false; }
        ts.comboDamageTick = n;
        if (h.has(Hit.ULTIMATE)) ts.comboHadUltimate = true;
        /* A combo's budget is 45% of max HP (60% if it contained an ultimate). */
        float ceiling = t.method_6063() * (ts.comboHadUltimate ? 0.60f : 0.45f);
        if (dmg > 0 && !h.has(Hit.DOT)) {
            // Never negative, so a hit past the cap deals 0 instead of healing.
            float room = Math.max(0f, ceiling - ts.comboDamage);
            if (dmg >= room) {
                dmg = room;
                stun = 0;          // the chain ends here — no stun on the flattened hit
                // Moving stunUntil to now means the next hit more than 6 ticks later starts a
                // fresh combo budget instead of extending this one.
                ts.stunUntil = n;  // genuine break: recovery no longer covers anything
            }
            ts.comboDamage += dmg;
        }
        h.punish = trt != null && trt.punishable();

        class_1282 src = source(h);
        boolean frozen = TimeFields.isFrozen(t);
        if (dmg > 0) {
            // Vanilla hurt-time immunity would swallow the next hit of a fast string, so it is
            // cleared before every damaging hit.
            t.field_6008 = 0; // remove vanilla i-frame stacking so combos can't be eaten
            // Lets damage hooks tell a pipeline hit from outside damage; the finally below clears
            // it even if the damage call throws.
            applying = true;
            try {
                /* a hit on a frozen target counts as landed even if vanilla rejects it */
                h.landed = t.method_5643(src, dmg) || frozen;
            } finally {
                applying = false;
            }
        } else {
            h.landed = true;
        }
        h.dealt = dmg;
        // A target that died from the hit is counted as landed whatever vanilla returned.
        if (!t.method_5805()) h.landed = true; // lethal hits still count as landed
        // Blocked hits never stun, even when damage got through.
        if (!h.blocked && stun > 0) ts.stun(n, stun);

        /* ---- knockback ---- */
        double push = h.blocked ? h.push * 0.35 : h.push;
        double lift = h.blocked ? 0 : h.lift;
        if (push > 0 || lift > 0) {
            class_243 dir = h.pushDir != null ? h.pushDir
                    : t.method_19538().method_1020(h.origin);
            // A frozen target stores its knockback to be applied later instead of moving now.
            if (frozen) TimeEngine.bufferKnockback(t, pushVector(dir, push, lift));
            else push(t, dir, push, lift);
            // Launched targets ignore fall damage for 60 ticks, 3 s.
            if (lift > 0) ts.noFallUntil = n + 60;
        }
        if (h.heat > 0 && !h.blocked) Heat.add(h.attacker, t, h.heat);

        /* ---- feedback + bookkeeping ---- */
        if (h.landed) {
            if (art != null) {
                art.lastHitDealt = n;
                if (h.slot != null) {
                    art.slotHitAt[h.slot.ordinal()] = n;
                    art.slotDealt[h.slot.ordinal()] += Math.max(0f, dmg); // incl. blocked
                }
                art.kit.onDealtHit(art, h);
            }
            if (trt != null && dmg > 0) {
                trt.lastDamaged = n;
                trt.kit.onDamaged(trt, dmg);
            }
            if (!h.blocked && dmg > 0) {
                particles(t, h.has(Hit.FIRE) ? class_2398.field_11240 : class_2398.field_11205,
                        Math.min(12, 3 + (int) (dmg * 2)));
            }
        }
        // Observer errors are swallowed so they can't abort the hit after damage is dealt; a
        // blocked hit reports 0 stun.
        if (hitHook != null) try { hitHook.accept(h, h.blocked ? 0 : stun); }
        catch (RuntimeException ignored) {}
        return h.landed;
    }

    private static class_1282 source(Hit h) {
        class_1309 t = h.target;
        /* the stand damage type when it is registered, vanilla sources otherwise */
        class_8109 sources = t.method_48923();
        Optional<class_2378<class_8110>> reg = t.method_37908().method_30349().method_33310(class_7924.field_42534);
        if (reg.isPresent()) {
            Optional<class_6880.class_6883<class_8110>> holder = reg.get().method_40264(STAND_DAMAGE);
            if (holder.isPresent()) {
                /* the carrying entity is the direct source, the attacker gets the credit */
                class_1297 direct = h.via != null ? h.via : h.attacker;
                return new class_1282(holder.get(), direct, h.attacker);
            }
        }
        if (h.attacker == null) return sources.method_48831();
        if (h.via != null && h.via != h.attacker) return sources.method_48815(h.via, h.attacker);
        if (h.attacker instanceof class_1657 pl) return sources.method_48802(pl);
        return sources.method_48812(h.attacker);
    }

    /* ---- shared atoms ---- */

    public static final class_5321<class_8110> STAND_DAMAGE =
            class_5321.method_29179(class_7924.field_42534, BeltaNia.id("stand"));

    public static class_243 pushVector(class_243 dir, double blocks, double lift) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        // Near-zero horizontal direction gives no horizontal push; a 3-block push gives 0.48
        // horizontal speed and a 0.18 hop when there is no lift.
        d = d.method_1027() < 1.0E-6 ? class_243.field_1353 : d.method_1029();
        double h = blocks * 0.16;
        return new class_243(d.field_1352 * h,
                lift > 0 ? lift : (blocks > 0 ? 0.18 : 0.0), d.field_1350 * h);
    }

    public static void push(class_1297 e, class_243 dir, double blocks, double lift) {
        class_243 v = pushVector(dir, blocks, lift);
        // Existing velocity keeps 20%, so the push dominates rather than stacking.
        e.method_18799(e.method_18798().method_1021(0.2).method_1019(v));
        e.field_6037 = true;
        if (v.field_1351 > 0) e.method_24830(false);
    }

    public static void stagger(class_1309 e, int ticks) {
        Status.of(e).stun(now(), ticks);
    }

    public static void breakGuard(StandRuntime rt) {
        rt.guarding = false;
        rt.stamina = 0;
        Status.of(rt.p).stun(now(), com.beltania.config.ArenaConfig.get().guardBreakStun);
        rt.kit.onGuardBroken(rt);
        sound(rt.p, class_3417.field_15239, 1.0f, 0.8f);
        particles(rt.p, class_2398.field_11236, 1);
    }

    public static boolean isFront(class_1309 e, class_243 from) {
        class_243 look = e.method_5720();
        class_243 to = from.method_1020(e.method_19538());
        class_243 a = new class_243(look.field_1352, 0, look.field_1350);
        class_243 b = new class_243(to.field_1352, 0, to.field_1350);
        if (a.method_1027() < 1e-6 || b.method_1027() < 1e-6) return true; // point-blank counts
        // Front means within 60° either side of the horizontal look, a 120° cone.
        return a.method_1029().method_1026(b.method_1029()) >= Math.cos(Math.toRadians(60));
    }

    /**
     * A guard parries perfectly within PERFECT_GUARD_WINDOW ticks of being raised (inclusive: a
     * guard raised at tick 50 parries hits up to tick 55), and only after at least 12 ticks of
     * rest since the last guard ended.
     */
    static boolean perfectWindow(StandRuntime trt, int now) {
        return now - trt.guardStart <= PERFECT_GUARD_WINDOW && trt.guardStart - trt.lastGuardEnd >= 12;
    }

    /* ---- vanilla backstop: damage from OUTSIDE our pipeline still pays guard and kit hooks ---- */

    public static float adjustVanilla(class_1309 t, class_1282 source, float amount) {
        StandRuntime trt = StandManager.get(t);
        if (trt == null) return amount;
        class_1297 src = source.method_5529();
        if (src == null) return amount;
        /* Non-stand damage from a stand user is rescaled by the melee or projectile factor. */
        if (StandManager.get(src) != null && !source.method_49708(STAND_DAMAGE)) {
            // Direct source equal to the attacker counts as melee; any other carrier counts as
            // projectile.
            amount *= source.method_5526() == src
                    ? com.beltania.config.ArenaConfig.get().vanillaMeleeScale
                    : com.beltania.config.ArenaConfig.get().vanillaProjectileScale;
        }
        Hit h = new Hit(src instanceof class_1309 l ? l : null, t, amount);
        if (source.method_5526() != null) h.via = source.method_5526();
        h.origin = source.method_5526() != null ? source.method_5526().method_19538() : src.method_19538();
        h.flags(source.method_5526() == src ? Hit.MELEE : Hit.PROJECTILE);
        StandRuntime art = StandManager.get(src);
        if (art != null && art.kit.onOutgoing(art, h)) return 0;
        if (trt.kit.onIncoming(trt, h)) return 0;
        float dmg = Math.max(0f, h.damage);
        if (trt.guarding && isFront(t, h.origin)) {
            int wn = now();
            if (perfectWindow(trt, wn)) {
                if (h.has(Hit.MELEE) && h.attacker != null) stagger(h.attacker, PERFECT_GUARD_STAGGER);
                trt.kit.onPerfectGuard(trt, h);
                StandManager.guardBonus(trt, h.attacker);
                sound(t, class_3417.field_14833, 0.5f, 1.9f);
                return 0;
            } else {
                dmg *= Math.max(0f, 1f - com.beltania.config.ArenaConfig.get().guardDamageReduction
                        * trt.kit.guardStat(trt));
                // Stamina drains from the pre-guard amount, already rescaled above.
                trt.drainStamina(amount * com.beltania.config.ArenaConfig.get().guardStaminaPerDamage);
                if (trt.stamina <= 0) breakGuard(trt);
            }
        }
        dmg *= trt.kit.damageTakenMult(trt);
        if (trt.kit.exposed(trt)) dmg *= 1.25f;
        trt.lastDamaged = now();
        trt.kit.onDamaged(trt, dmg);
        return dmg;
    }

    /* ---- clash ---- */

    public static void startClash(StandRuntime a, StandRuntime b) {
        // Either side already clashing makes this a no-op, so pairs never overlap.
        if (a.clashWith != null || b.clashWith != null) return;
        // A clash lasts 30 ticks, 1.5 s.
        int until = now() + 30;
        a.clashWith = b; b.clashWith = a;
        a.clashUntil = until; b.clashUntil = until;
        a.clashMash = 0; b.clashMash = 0;
        a.deny("CLASH! Mash your barrage key!");
        b.deny("CLASH! Mash your barrage key!");
        sound(a.p, class_3417.field_14785, 1f, 1.5f);
    }

    public static void resolveClash(StandRuntime a) {
        StandRuntime b = a.clashWith;
        // Both links are cleared before the hit so the pair can't be resolved twice.
        a.clashWith = null;
        if (b == null) return;
        b.clashWith = null;
        // Ties go to a, the side that calls resolve.
        StandRuntime winner = a.clashMash >= b.clashMash ? a : b;
        StandRuntime loser = winner == a ? b : a;
        if (winner.action != null) StandManager.endAction(winner, false);
        if (loser.action != null) StandManager.endAction(loser, true);
        class_243 dir = loser.p.method_19538().method_1020(winner.p.method_19538());
        hit(Hit.of(winner.p, loser.p, 3.5f).stun(16).push(3.0, 0.35)
                .dir(dir).flags(Hit.MELEE | Hit.UNBLOCKABLE));
        winner.deny("Clash won!");
        winner.kit.onClashWon(winner);
        loser.deny("Clash lost...");
        sound(loser.p, class_3417.field_15152.comp_349(), 0.7f, 1.4f);
    }

    public static void sound(class_1297 at, class_3414 s, float vol, float pitch) {
        at.method_37908().method_43128(null, at.method_23317(), at.method_23318(), at.method_23321(), s,
                class_3419.field_15248, vol, pitch);
    }

    public static void particles(class_1297 at, class_2394 type, int count) {
        if (at.method_37908() instanceof class_3218 sl) {
            sl.method_14199(type, at.method_23317(), at.method_23318() + at.method_17682() * 0.6, at.method_23321(),
                    count, 0.25, 0.3, 0.25, 0.1);
        }
    }
}
