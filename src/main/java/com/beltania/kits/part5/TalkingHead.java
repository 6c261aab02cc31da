/*
 * Implements a stand kit that launches a homing projectile, latches it onto a target, and then
 * feeds that target a falsified HUD and falsified public panel until the latch ends. The per-stand
 * State holds the projectile, the latched host, the bite progress, the last key presses seen from
 * the host, and the sealed-key list. The kit's tick moves the projectile, enforces the latch
 * limits, counts bite progress and rewards fooled presses. A shared static ticker, lieTick,
 * rewrites the packets for every registered liar. Moves spend Lies at the moment they land, and
 * each one re-checks the latch first because the host may have changed during the telegraph.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Payloads;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2709;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Talking Head (Part 5). A parasite stand: it leaps, latches onto a target's
 *  tongue, and from then on the host's HUD lies to them — ready moves read as
 *  spent, spent ones as ready, the gauge inverted — and their panel lies to
 *  everyone watching. Lies are spent on making the host hurt or turn themselves. */
public class TalkingHead extends StandKit {

    /**
     * TONGUE is the effect used for the latch, the release, the flight trail, the Slink puff and
     * the truth-mode drip over the host.
     */
    static final class_2390 TONGUE = new class_2390(new Vector3f(0.92f, 0.45f, 0.55f), 0.9f);
    /**
     * LIE is the effect used for Turnabout's landing, the ultimate's telegraph and the lying-mode
     * drip over the host.
     */
    static final class_2390 LIE = new class_2390(new Vector3f(0.7f, 0.45f, 0.95f), 1.0f);
    static final int KNIFE_TELL = 12, TURN_TELL = 12, OWE_TELL = 24;
    static final double LEAP_SPEED = 1.0;
    static final float LIE_RATE = 4f, KNIFE_DMG = 3.8f;
    static final int KNIVES = 3, OWE_COST = 50;
    /** Host slots whose presses are checked for being fooled by the HUD. */
    static final Slot[] WATCHED = {Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.MOBILITY,
            Slot.ULTIMATE};

    /**
     * The constructor sets the look, the resource text and the slot table. Whatever is set here is
     * what the HUD, the move descriptions and the NPC playbook read.
     */
    public TalkingHead() {
        super("talking_head", "Talking Head");
        // A single swarm unit at reduced scale stands in for the small leaping head.
        this.rig = RigFamily.SWARM; swarmUnits = 1; modelScale = 0.6f;
        this.palette = new int[]{0xEE9580, 0x7A2E3A, 0xC8CACE, 0xF2C440};
        this.resourceName = "Lies"; this.resourceColor = 0xFFB27CF0;
        this.resourceHow = "Lies build while the tongue is lying (+4/s), +8 " +
            "whenever the victim presses a move the HUD lied about, +3 per hit you land. Spend " +
            "them on Own Knife (15), Turnabout (20) and Own Worst Enemy (50).";
        this.role = "Parasite / misinformation";
        this.canonStats = "EEBAEE";
        this.user = "Tiziano"; this.part = 5;
        // The jab is a two-hit chain at 3.4 reach: 1.7 damage with 5 stun, then 2.0 damage with 8
        // stun and a harder push.
        this.plan = "Latch onto their tongue so their own HUD lies to them, flip it back to the truth when they've learned to read it backwards, and punish every wrong press.";
        set(Slot.JAB, new ChainJab("Tongue Lash",
            3, 5,
            Strike.of(1.7f).reach(3.4).radius(0.5).stun(5).push(0.3)
                .sound(class_3417.field_14863, 1.4f),
            Strike.of(2.0f).reach(3.4).radius(0.5).stun(8).push(0.7)
                .sound(class_3417.field_14863, 1.1f))
            .anims(new int[]{9, 9}, 9).info("2 tongue lashes, 3.4 blocks: 1.7, 2.0 dmg"));
        set(Slot.HEAVY,     new OwnKnife());
        set(Slot.SIGNATURE, new Latch());
        set(Slot.SPECIAL_1, new Turnabout());
        set(Slot.SPECIAL_2, new TruthOrLie());
        set(Slot.DEFENSIVE, new SilverTongue());
        set(Slot.MOBILITY,  new Slink());
        set(Slot.ULTIMATE,  new OwnWorstEnemy());
    }

    // ── per-stand state ─────────────────────────────────────────────────────

    /** The leap in flight, the latched host, and the host's last seen key presses
     *  (read off {@link StandRuntime#pressedAt} to spot new presses). */
    static final class State {
        /**
         * mote is null whenever nothing is in flight. The kit tick only advances the flight while
         * mote is set, so clearing it ends the leap.
         */
        class_243 mote, moteDir; double moteTravel;  // Talking Head in flight
        /**
         * truth defaults to false, so every new latch starts out lying. hostUntil is an absolute
         * tick, compared against rt.now().
         */
        class_1309 host; int hostUntil; boolean truth;
        int knives;                                // Own Knife uses this latch (max 3)
        int bite;                                  // crouch-bite progress, max BITE_TICKS
        /**
         * Starting at -100 means the very first fooled press already passes the 20-tick throttle.
         */
        int lastFooled = -100;                     // "FOOLED!" throttle
        /**
         * Indexed by Key ordinal, not Slot ordinal, to match the host runtime's pressedAt array.
         */
        final int[] seenPress = new int[Key.VALUES.length];
        int shieldUntil;                           // Silver Tongue window
        /**
         * Seals placed by Own Worst Enemy. They are pruned each tick and released on removal, so
         * they can outlive the latch itself.
         */
        final List<BatchEUtil.Seal> seals = new ArrayList<>();
    }

    /**
     * A latch counts as live only while all three conditions hold: a host is set, the host is
     * still alive, and the deadline has not passed. Callers can therefore trust the host field
     * without separate checks.
     */
    static boolean attached(StandRuntime rt) {
        State s = rt.st(); return s.host != null && s.host.method_5805() && rt.now() < s.hostUntil;
    }
    /** Who I'm latched onto, or null. */
    public static class_1309 latchedOn(StandRuntime rt) { return attached(rt) ? rt.<State>st().host : null; }
    /**
     * Lying means latched with truth off. Lies build and the FOOLED check runs only in this state.
     */
    static boolean lying(StandRuntime rt) { return attached(rt) && !rt.<State>st().truth; }

    /** Latch onto e for the given ticks. Fails if the grab doesn't land or is
     *  perfect-guarded. */
    static boolean attach(StandRuntime rt, class_1309 e, int ticks) {
        // The latch is a zero-damage grab that goes through normal combat, so anything that stops
        // a hit also stops the latch. A perfect guard refuses it even when the hit registers.
        Hit grab = Hit.of(rt.p, e, 0).flags(160);
        if (!Combat.hit(grab) || grab.perfectGuarded) return false;
        State s = rt.st();
        // Releasing any previous host first restores that host's real HUD before the tongue moves
        // to the new one.
        detach(rt, null);
        s.host = e; s.hostUntil = rt.now() + ticks; s.truth = false;
        // Knife uses and bite progress belong to a single latch, so both start fresh. A new host
        // always gets three knives.
        s.knives = 0; s.bite = 0;
        StandRuntime ort = BatchEUtil.runtime(e);
        // Snapshot the host's current press times, so presses made before the latch are never
        // scored as fooled.
        if (ort != null) System.arraycopy(ort.pressedAt, 0, s.seenPress, 0, s.seenPress.length);
        rt.soundAt(e.method_19538(), class_3417.field_15148, 1.2f, 1.4f);
        rt.level().method_14199(TONGUE, e.method_23317(), e.method_23320() - 0.2, e.method_23321(), 12, 0.15, 0.1, 0.15, 0.02);
        BatchEUtil.tell(e, "A tongue latched onto yours: your HUD now says the opposite. Crouch 0.6 s to bite it off");
        // A shared HashSet, so latching again on the same runtime does not duplicate the entry.
        LIARS.add(rt);
        // The ticker and the server-stop reset are registered once. After a stop, reset clears
        // tickerOn and the next latch registers them again.
        if (!tickerOn) { tickerOn = true; BatchEUtil.afterTick(TalkingHead::lieTick); BatchEUtil.onServerStop(TalkingHead::reset); }
        // Draw the label straight away instead of waiting for the next tick where now % 10 is
        // zero.
        labels(rt);
        return true;
    }

    /**
     * why is the message shown to the host. Pass null for a silent release, as when re-latching or
     * removing the kit.
     */
    static void detach(StandRuntime rt, String why) {
        State s = rt.st();
        class_1309 h = s.host;
        // The state is cleared before the null check, so calling this with no host is harmless and
        // still drops the runtime from LIARS.
        s.host = null; s.hostUntil = 0; s.bite = 0;
        LIARS.remove(rt);
        if (h == null) return;
        Tags.clear(h, "th_tongue"); Tags.clear(h, "th_bite"); Tags.clear(h, "th_cast");
        if (why != null) BatchEUtil.tell(h, why);
        // Only a player that passes the same check lieTick uses received fake packets, so only
        // such a player needs the correction.
        if (h instanceof class_3222 sp && !sp.method_14239()) {
            // Push the real state to the host and nearby viewers right away.
            StandManager.sync(sp);
            var real = StandManager.publicState(sp);
            // Uses the same radius test as lieTick, so every viewer who could have received the
            // lying panel gets the real one.
            for (class_3222 v : sp.method_51469().method_18456())
                if (v != sp && v.method_5858(sp) < 4096) ServerPlayNetworking.send(v, real);
        }
        rt.level().method_14199(TONGUE, h.method_23317(), h.method_23320() - 0.2, h.method_23321(), 8, 0.15, 0.1, 0.15, 0.02);
    }

    /** Liars needing the swap every tick. Registered the moment a tongue latches;
     *  entries dissolve when the tongue does. */
    static final Set<StandRuntime> LIARS = new HashSet<>();
    /**
     * True once lieTick is registered with the server tick. Cleared only by reset.
     */
    static boolean tickerOn;

    /**
     * Tag lifetime is 15 ticks and the kit tick redraws it every 10, so the label never lapses
     * while the latch holds.
     */
    static void labels(StandRuntime rt) {
        State s = rt.st(); if (!attached(rt)) return;
        // Seconds left come from the remaining ticks converted by BatchEUtil.secs.
        int sec = BatchEUtil.secs(s.hostUntil - rt.now());
        if (s.truth) Tags.show(s.host, "th_tongue", "TALKING HEAD: TRUTH " + sec + "s", 0xFFF0F0F0, 15);
        else         Tags.show(s.host, "th_tongue", "TALKING HEAD: LYING " + sec + "s",  0xFFC79CFF, 15);
    }

    /**
     * Runs once per server tick for all liars. It iterates over a copy because entries can be
     * removed inside the loop.
     */
    static boolean lieTick(int now) {
        for (StandRuntime rt : new ArrayList<>(LIARS)) {
            // A runtime whose state is no longer this kit's State, or that has no host, is dropped
            // here.
            if (!(rt.state instanceof State s) || s.host == null) { LIARS.remove(rt); continue; }
            // Only a lying tongue on a live, non-spectating player gets a fake HUD.
            if (s.truth || !(s.host instanceof class_3222 hp) || hp.method_14239() || !hp.method_5805()) continue;
            try {
                StandRuntime ort = StandManager.get(hp); if (ort == null) continue;
                // What they see about themselves...
                ServerPlayNetworking.send(hp, fakeState(ort, hp, now));
                // ...and what everyone else sees about them.
                var real = StandManager.publicState(hp);
                // Only the gauge fraction is flipped for onlookers. For example a real 0.25 is
                // shown as 0.75. The id, extra, heat and flags are passed through unchanged.
                var lie = new Payloads.PublicState(real.entityId(), real.standId(),
                    1.0f - real.resourceFrac(),            // empty where it's full, full where it's empty
                    real.extra(), real.heat(), real.flags(), real.hudFlags());
                for (class_3222 v : hp.method_51469().method_18456())
                    if (v != hp && v.method_5858(hp) < 4096) ServerPlayNetworking.send(v, lie);
            } catch (RuntimeException e) {
                // Keep one failing liar from breaking the server tick; drop it instead.
                BeltaNia.LOGGER.error("Talking Head HUD lie failed; dropping this liar", e);
                LIARS.remove(rt);
            }
        }
        // Returns true on every call, including when LIARS is empty.
        return true;
    }

    /**
     * Called on server stop so static liars do not carry across worlds.
     */
    static void reset() { LIARS.clear(); tickerOn = false; }

    // ── bite down ──────────────────────────────────────────────────────────

    /** Crouch-bite ticks to tear the tongue off, and to stop a telegraphed cast. */
    static final int BITE_TICKS = 12, PIN_TICKS = 6;

    /**
     * Half a bite is enough to block a forced action. For example 6 of 12 ticks reads "BITING DOWN
     * 50%" and already pins.
     */
    static boolean pinned(StandRuntime rt) { return rt.<State>st().bite >= PIN_TICKS; }

    /**
     * Shared outcome when a telegraphed cast meets a pinned tongue. The host gets a green label
     * and the caster gets 8 ticks of recovery. No Lies are spent, because every caller checks
     * pinned before spending.
     */
    static void pinnedFail(StandRuntime rt, class_1309 h) {
        Tags.clear(h, "th_cast");
        Tags.show(h, "th_out", "BIT DOWN - STOPPED", 0xFF7CFF7C, 20);
        rt.deny("They bit down - the tongue couldn't move");
        rt.recover(8);
    }

    // ── HUD rewrite ─────────────────────────────────────────────────────────

    /** The host's own HUD state with the lie applied: what can fire looks spent,
     *  what's spent looks ready, and the resource gauge is inverted. */
    static Payloads.StandState fakeState(StandRuntime ort, class_3222 hp, int now) {
        // Rebuilds the host's own HUD state slot by slot from their real runtime. Only cooldowns
        // and the resource are falsified; stamina, flags, extra and the current action stay true.
        int n = Slot.VALUES.length;
        int[] left = new int[n], total = new int[n];
        for (int i = 0; i < n; i++) {
            int real = Math.max(0, ort.cooldownUntil[i] - now), tot = ort.cooldownTotal[i];
            // A slot that is really cooling shows 0 left, with the total kept at least 1.
            if (real > 0) { left[i] = 0; total[i] = Math.max(1, tot); }   // spent → reads ready
            else { int fake = Math.max(40, tot); total[i] = fake; left[i] = fake * 2 / 3; } // ready → reads spent
        }
        Status st = Status.of(hp);
        // The status bits are computed from the real runtime and status, so these indicators stay
        // honest.
        int flags = 0;
        if (ort.summoned || ort.kit.hiddenByAbility(ort)) flags |= 1;
        if (st.locked(now))   flags |= 2;
        if (ort.guarding)     flags |= 4;
        if (now >= ort.burstReadyAt) flags |= 8;
        if (ort.kit.exposed(ort))    flags |= 0x10;
        if (ort.clashWith != null)   flags |= 0x20;
        if (st.rooted(now))   flags |= 0x40;
        return new Payloads.StandState(ort.kit.id, flags,
            ort.stamina, ort.maxStamina(),
            ort.kit.resourceMax - ort.resource, ort.kit.resourceMax, // inverted fill
            ort.kit.extra(ort), ort.kit.hudFlags(ort), left, total,
            ort.action != null && ort.actionSlot != null ? ort.actionSlot.ordinal() : -1);
    }

    // ── Silver Tongue ──────────────────────────────────────────────────────

    /** Would a guard facing 'from' swat a tongue landing on e? */
    static boolean guardingAgainst(class_1309 e, class_243 from) {
        // The guard can come from either the stand runtime or the entity's own check, but it only
        // counts when the source point lies in front of the entity.
        StandRuntime ert = StandManager.get(e);
        boolean guard = (ert != null && ert.guarding) || e.method_6039();
        return guard && Combat.isFront(e, from);
    }

    /** 180° on whatever turns. Players take a rotation packet; other entities
     *  get their facing set directly. */
    static void yawFlip(class_1309 e) {
        // For players the rotation goes through their connection, because their client owns its
        // facing. Other entities have all three yaw values set, so body and head turn together.
        if (e instanceof class_3222 sp) sp.field_13987.method_14360(
            sp.method_23317(), sp.method_23318(), sp.method_23321(), sp.method_36454() + 180f, sp.method_36455(),
            class_2709.field_40710);
        else { float y = e.method_36454() + 180f; e.method_36456(y); e.method_5847(y); e.method_5636(y); }
    }

    // ── NPC evaluation helpers ─────────────────────────────────────────────

    static boolean npcOn(Ctx c) { return attached(c.rt) && c.<State>st().host == c.target; }

    // ── the moveset ─────────────────────────────────────────────────────────

    /** Heavy: a low kick, or while latched, Own Knife — the host's own tongue
     *  cuts them, 3 per latch. */
    static final class OwnKnife extends Move {
        /**
         * One Move covers two behaviours. The branch is chosen in start and stored in
         * ActionData.flag, and tick and the caller label both follow that flag.
         */
        OwnKnife() { super("Low Kick", 60); stamina = 8;
            info = "6-tick windup kick (2.8 blocks): 4 dmg, 12 stun. "
                + "Tongue latched, 15 Lies: Own Knife - 12-tick telegraph over them, then their own "
                + "tongue cuts them: 3.8 dmg, unblockable, 12 stun (3 per latch). "
                + "Lies are spent only when it lands; biting down 0.3 s stops it, but a blow on you "
                + "doesn't. When: Kick up close; latched, use Own Knife instead"; }

        /**
         * Runs 12 ticks after start. It re-checks the latch and the host identity, because the
         * tongue may have been bitten off or moved in the meantime. The pin check comes before
         * spending so a bitten cast costs nothing.
         */
        static void cut(StandRuntime rt, class_1309 h) {
            State s = rt.st();
            if (h == null || !h.method_5805()) return;
            if (attached(rt) && s.host == h && pinned(rt)) { pinnedFail(rt, h); return; }
            // The three-knife cap and the 15-Lie spend are checked again here. Spending happens
            // only on this branch, so a failed cut leaves Lies untouched.
            if (attached(rt) && s.host == h && s.knives < 3 && rt.spendResource(15)) {
                s.knives++;
                Tags.clear(h, "th_cast");
                Hit hit = Hit.of(rt.p, h, 3.8f).stun(12).flags(17)
                    .slot(Slot.HEAVY);
                // The hit origin is computed from the host's own position rather than the
                // caster's.
                hit.origin = h.method_19538().method_1019(h.method_5720());
                Combat.hit(hit);
                rt.level().method_14199(class_2398.field_11205, h.method_23317(), h.method_23320() - 0.3, h.method_23321(),
                    10, 0.2, 0.2, 0.2, 0.1);
                rt.soundAt(h.method_19538(), class_3417.field_15016, 1.0f, 1.2f);
            } else Tags.clear(h, "th_cast");
        }

        @Override public boolean start(StandRuntime rt) {
            State s = rt.st(); ActionData d = ActionData.reset(rt);
            // This checks resource without spending it; cut does the spending. For example with 14
            // Lies the plain kick runs instead.
            d.flag = attached(rt) && rt.resource >= 15 && s.knives < 3;
            if (d.flag) {
                d.target = s.host;
                rt.anim(11); rt.windup(4);
                Tags.show(s.host, "th_cast", "YOUR TONGUE GRABS A BLADE!", 0xFFFF5A5A, 14);
                rt.soundAt(s.host.method_19538(), class_3417.field_14862.comp_349(), 1.0f, 1.4f);
                // The host is captured now, so the scheduled cut targets whoever was latched at
                // cast time, and cut confirms they still are.
                class_1309 host = s.host;
                rt.schedule(12, () -> cut(rt, host));
                return true;
            }
            // Not latched, short on Lies or out of knives: a plain kick; a whiff adds recovery.
            rt.anim(3); rt.windup(6);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Own Knife ends the action after 6 ticks, while the scheduled cut fires at 12
            // regardless of the action.
            if (d.flag) return t < 6;
            // The kick lands at tick 6. If no target is hit, 10 ticks of recovery are added, and
            // the action lasts 12 ticks.
            if (t == 6) {
                rt.anim(12);
                if (Strike.of(4f).reach(2.8).stun(12).push(1.0).sound(class_3417.field_14999, 1.1f)
                        .hit(rt).isEmpty()) rt.recover(10);
            }
            return t < 12;
        }
        /**
         * Bit 1 of the HUD flags is the latched bit from hudFlags, so the button reads "Own Knife"
         * only while latched.
         */
        @Override public String label(int h) { return (h & 0x1) != 0 ? "Own Knife" : name; }
    }

    /** Signature: leap at a target and latch onto their tongue. */
    static final class Latch extends Move {
        Latch() { super("Latch", 240); stamina = 6;
            info = "8-tick windup: Talking Head leaps (14 blocks, homing). On a head it latches for 10 s "
                + "(24-block leash): their HUD says the opposite - ready moves "
                + "look spent, spent ones ready, full gauges empty - and their panel lies to everyone. "
                + "A guard facing it swats it. They crouch 0.6 s to bite it off (1 dmg to them, stuns you); "
                + "0.3 s of biting already stops a forced action. When: Latch onto someone before the fight starts"; }

        /**
         * Start only plays the windup. The launch happens in tick, and the flight is run by the
         * kit tick.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(11);
            rt.windup(8);
            rt.sound(class_3417.field_14694, 1.0f, 1.3f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 8) {
                State s = rt.st();
                s.moteDir = rt.look();
                // Spawns 1.2 blocks ahead of the eye along the look direction and 0.3 lower.
                // moteTravel is reset so the 14-block limit counts from here.
                s.mote = rt.p.method_33571().method_1019(rt.look().method_1021(1.2)).method_1031(0, -0.3, 0);
                s.moteTravel = 0;
                rt.sound(class_3417.field_14919, 0.8f, 1.6f);
            }
            return t < 10;
        }
    }

    /** Turnabout: turn the host 180°, their guard with them. */
    static final class Turnabout extends Move {
        Turnabout() { super("Turnabout", 160); stamina = 6;
            info = "Tongue latched, 20 Lies: 12-tick telegraph (\"TURN AROUND!\" over them), then their body "
                + "turns to face the other way (their guard with it). Lies are spent only when it lands; "
                + "biting down 0.3 s stops it. Not latched: no cost, short cooldown. "
                + "When: Turn them around, then strike their back"; }

        /**
         * Refuses only a latched user who is short on Lies. An unlatched press passes through so
         * start can apply the short cooldown.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (attached(rt) && rt.resource < 20) { rt.deny("Turnabout needs 20 Lies"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st(); ActionData d = ActionData.reset(rt);
            // Returning false after setting a 20-tick cooldown and 6 recovery makes an unlatched
            // press cheap but not spammable.
            if (!attached(rt)) { rt.deny("Latch Talking Head onto someone first"); rt.setCooldown(Slot.SPECIAL_1, 20); rt.recover(6); return false; }
            d.target = s.host;
            rt.anim(11); rt.windup(12);
            Tags.show(s.host, "th_cast", "TURN AROUND!", 0xFFFF8AC8, 14);
            rt.soundAt(s.host.method_19538(), class_3417.field_15008, 1.0f, 1.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Everything resolves on tick 12: pinned stops it, otherwise 20 Lies are spent and the
            // host is flipped. Any other case clears the label and adds 8 recovery.
            if (t == 12) {
                class_1309 h = d.target; State s = rt.st();
                boolean on = h != null && attached(rt) && s.host == h;
                if (on && pinned(rt)) pinnedFail(rt, h);
                else if (on && rt.spendResource(20)) {
                    Tags.clear(h, "th_cast");
                    yawFlip(h);
                    rt.level().method_14199(LIE, h.method_23317(), h.method_23318() + 0.2, h.method_23321(), 12, 0.5, 0.05, 0.5, 0);
                    rt.soundAt(h.method_19538(), class_3417.field_14581.comp_349(), 1.0f, 0.7f);
                } else { if (h != null) Tags.clear(h, "th_cast"); rt.recover(8); }
            }
            return t < 14;
        }
        /**
         * end clears the label on interruption too, so "TURN AROUND!" never outlives the cast.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            class_1309 h = ActionData.of(rt).target;
            if (h != null) Tags.clear(h, "th_cast");
        }
    }

    /** Truth or Lie: flip the tongue between lying and telling the truth. */
    static final class TruthOrLie extends Move {
        TruthOrLie() { super("Truth or Lie", 40);
            info = "Tongue latched: switch it between LYING (their HUD says the opposite, Lies build) "
                + "and TRUTH (their HUD is honest again). The label over them always says which. "
                + "Not latched: short cooldown. When: Switch to the truth to bait them, then back to lies"; }

        /**
         * Returns false in every case, so there is never an ongoing action. When unlatched it only
         * sets a 10-tick cooldown.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            if (!attached(rt)) { rt.deny("Latch Talking Head onto someone first"); rt.setCooldown(Slot.SPECIAL_2, 10); return false; }
            s.truth = !s.truth;
            // Truth: push the real state now so "honest" is honest. Lying: lieTick
            // re-paints the panel on the next tick.
            if (s.truth && s.host instanceof class_3222 sp) StandManager.sync(sp);
            labels(rt);
            rt.anim(7);
            rt.soundAt(s.host.method_19538(), s.truth ? class_3417.field_26980 : class_3417.field_15148,
                1.0f, s.truth ? 1.2f : 0.8f);
            Tags.show(s.host, "th_flip", s.truth ? "NOW TELLING THE TRUTH" : "NOW LYING",
                s.truth ? 0xFFF0F0F0 : 0xFFC79CFF, 20);
            return false;                                  // instant — flipping isn't a commitment
        }
        @Override public String label(int h) {
            // Bit 2 set means truth is on, so the button names the mode a press would switch to:
            // truth on shows "Lie".
            if ((h & 0x1) == 0) return name;
            return (h & 0x2) != 0 ? "Lie" : "Truth";
        }
    }

    /** Silver Tongue: halves the next hit in its window and may latch onto a
     *  close melee attacker. */
    static final class SilverTongue extends Move {
        SilverTongue() { super("Silver Tongue", 120);
            info = "10-tick window: the next hit (not binds or ultimates) deals half with at most 4 "
                + "stun; a melee attacker within 3.5 gets Talking Head on their tongue for 4 s "
                + "(if it's free). Whiff = 14 recovery. When: Press it as a blow comes in"; }

        @Override public boolean start(StandRuntime rt) {
            // The window is 10 ticks from now. onIncoming reads it and closes it on the first
            // qualifying hit.
            ActionData.reset(rt); rt.<State>st().shieldUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15148, 1.0f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // flag is set by onIncoming. Only if no hit arrived does tick 11 add the 14-tick whiff
            // recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // A caught hit ends the action on the next tick; otherwise it runs through tick 10.
            return t <= 10 && !d.flag;
        }
        /**
         * The window is closed whenever the action ends, so it cannot catch a hit after an
         * interrupt.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.<State>st().shieldUntil = 0; }
    }

    static final class Slink extends Move {
        Slink() { super("Slink", 60); stamina = 10;
            info = "Quick 4.5-block slip in your move direction (backward if standing still)"; }
        @Override public boolean start(StandRuntime rt) {
            // Only the horizontal part of the move input is used. Below a squared length of 0.001
            // it counts as standing still, and the slip goes straight back from the flat look.
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook().method_1021(-1);
            // 1.05 horizontal with 0.2 lift gives a short hop. Returning false makes the move
            // instant.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.anim(20);
            rt.sound(class_3417.field_15148, 0.8f, 1.6f);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(TONGUE, f.field_1352, f.field_1351 + 0.1, f.field_1350, 6, 0.3, 0.05, 0.3, 0.01);
            return false;
        }
    }

    /** Latch lengths (full and from Silver Tongue) and the leash range. */
    static final int LATCH_TICKS = 200, SHORT_LATCH = 80;
    /**
     * Beyond this distance the kit tick releases the host.
     */
    static final double LEASH = 24.0;

    /** Ultimate: after a telegraph the host strikes themselves three times and
     *  four of their keys are sealed; then the tongue lets go. */
    static final class OwnWorstEnemy extends Move {
        /**
         * Marked non-interruptible, so a blow on the caster does not stop the telegraph; only
         * biting down does.
         */
        OwnWorstEnemy() { super("Own Worst Enemy", 800); resourceCost = 50; interruptible = false;
            info = "Tongue latched, 50 Lies: 24-tick telegraph over them, then they strike themselves "
                + "3 times (2.5 each, unblockable, 8 stun) and their X/Z/R/G are tongue-tied for up to "
                + "3 s; then Talking Head lets go. Lies are spent when the first strike lands; biting "
                + "down 0.3 s during the telegraph stops it (nothing spent); a blow on you doesn't. "
                + "Not latched: no cost. When: Use it with them latched"; }

        /**
         * Requires 50 Lies before start runs, whether or not the caster is latched.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) { rt.deny("Own Worst Enemy needs 50 Lies"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st(); ActionData d = ActionData.reset(rt);
            // When unlatched, the press is refused with a 20-tick cooldown and 8 recovery.
            if (!attached(rt)) { rt.deny("Latch Talking Head onto someone first"); rt.setCooldown(Slot.ULTIMATE, 20); rt.recover(8); return false; }
            d.target = s.host;
            rt.anim(7); rt.windup(24);
            Tags.show(s.host, "th_cast", "OWN WORST ENEMY!", 0xFFFF5A5A, 26);
            rt.soundAt(s.host.method_19538(), class_3417.field_14908, 1.2f, 1.2f);
            BatchEUtil.tell(s.host, "Your own hands are turning on you - crouch to bite the tongue off!");
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 h = d.target; State s = rt.st();
            // The latch is checked every tick. If the host changes or the tongue drops, the cast
            // ends with recovery.
            if (h == null || !attached(rt) || s.host != h) { if (h != null) Tags.clear(h, "th_cast"); rt.recover(10); return false; }
            // During the 24-tick telegraph, the effect pulses every 3 ticks and the label is
            // refreshed every 10.
            if (t < 24 && t % 3 == 0)
                rt.level().method_14199(LIE, h.method_23317(), h.method_23320() + 0.4, h.method_23321(), 4, 0.2, 0.1, 0.2, 0.01);
            if (t < 24 && t % 10 == 0) Tags.show(h, "th_cast", "OWN WORST ENEMY! CROUCH TO BITE", 0xFFFF5A5A, 12);
            // At tick 24 the pin check comes first, then the 50-Lie spend. Either failure ends the
            // cast before any strike.
            if (t == 24) {                                   // the point of no return
                if (pinned(rt)) { pinnedFail(rt, h); return false; }
                if (!rt.spendResource(50)) { Tags.clear(h, "th_cast"); rt.recover(10); return false; }
            }
            // The strikes land at ticks 24, 34 and 44, which is three hits. The seal is applied
            // with the first one.
            if (t >= 24 && (t - 24) % 10 == 0 && t <= 44) {  // the hits
                Tags.clear(h, "th_cast");
                Hit hit = Hit.of(rt.p, h, 2.5f).stun(8)
                    .flags(81);
                hit.origin = h.method_19538().method_1019(h.method_5720());
                Combat.hit(hit);
                rt.level().method_14199(class_2398.field_11205, h.method_23317(), h.method_23318() + 1.0, h.method_23321(),
                    12, 0.3, 0.4, 0.3, 0.1);
                rt.soundAt(h.method_19538(), class_3417.field_14840, 1.0f, 0.9f);
                if (t == 24) {
                    // Seals four of the host's slots for 60 ticks. The returned count is also used
                    // as the label's lifetime.
                    int sealed = BatchEUtil.seal(h, 60, s.seals, Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2);
                    if (sealed > 0) Tags.show(h, "th_tied", "TONGUE-TIED", 0xFFC79CFF, sealed);
                }
                // After the last strike the tongue releases the host and the action ends.
                if (t == 44) { detach(rt, "The tongue lets go of you"); return false; }
            }
            return t < 48;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            class_1309 h = ActionData.of(rt).target; if (h != null) Tags.clear(h, "th_cast");
        }
    }

    @Override public Object newState() { return new State(); }

    /**
     * Reports variant 8 while latched and 0 otherwise.
     */
    @Override
    public int variant(StandRuntime rt) { return attached(rt) ? 8 : 0; }

    @Override public float startResource() { return 20f; }

    /**
     * Bit 1 means latched and bit 2 means truth. Both move labels decode these same bits.
     */
    @Override public int hudFlags(StandRuntime rt) { return (attached(rt) ? 1 : 0) | (rt.<State>st().truth ? 2 : 0); }
    @Override public int extra(StandRuntime rt) {
        // Seconds left on the latch, or 0 when unlatched.
        State s = rt.st(); return attached(rt) ? BatchEUtil.secs(s.hostUntil - rt.now()) : 0;
    }

    /** Each landed hit feeds the lies. */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only hits that dealt damage count, and two flagged kinds of hit are excluded.
        if (!hit.has(64) && !hit.has(4096) && hit.dealt > 0) rt.addResource(3);
    }

    /** Silver Tongue: inside its window the next hit is halved with capped stun,
     *  and a close melee attacker gets Talking Head on their tongue. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        // Qualifies only while Silver Tongue is the current action and the window is open, with a
        // known attacker and none of three excluded hit flags.
        boolean melee = rt.action instanceof SilverTongue && rt.now() < s.shieldUntil
            && hit.attacker != null && !hit.has(32) && !hit.has(64)
            && !hit.has(4096);
        if (melee) {
            // The window is closed and flag set, so just one hit is reduced and tick knows not to
            // add whiff recovery.
            s.shieldUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // For example 6 damage with 12 stun arrives as 3 damage with 4 stun.
            hit.stun = Math.min(hit.stun, 4);
            class_1309 a = hit.attacker;
            // The latch attempt is scheduled a tick later and re-checks that the attacker is alive
            // and nothing is latched yet. It uses the short latch of 80 ticks.
            if (hit.has(1) && !attached(rt) && a.method_5739(rt.p) <= 3.5)
                rt.schedule(1, () -> { if (a.method_5805() && !attached(rt) && attach(rt, a, SHORT_LATCH))
                    rt.deny("Talking Head slipped onto their tongue"); });
            rt.sound(class_3417.field_15095, 1.0f, 1.5f);
        }
        // Returns false in every case; the hit still proceeds, only modified.
        return false;
    }

    /**
     * Desummoning drops any leap in flight and releases the host with a message.
     */
    @Override public void onDesummon(StandRuntime rt) { rt.<State>st().mote = null; detach(rt, "The tongue let go"); }

    @Override public void onRemove(StandRuntime rt) {
        State s = rt.st();
        // Removal also releases every key sealed by Own Worst Enemy, so none stay tied after the
        // kit is gone.
        s.mote = null; detach(rt, null); LIARS.remove(rt); BatchEUtil.unseal(s.seals);
    }

    @Override public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        // Seals expire by pruning here, even after the latch has ended.
        if (!s.seals.isEmpty()) BatchEUtil.prune(s.seals);
        if (s.mote != null) moteTick(rt, s);
        if (s.host == null) return;
        class_1309 h = s.host;
        // Releases the host on death, removal, a different world, or an elapsed deadline. Each
        // case returns early so the rest never sees a stale host.
        if (!h.method_5805() || h.method_31481() || h.method_37908() != rt.p.method_37908() || now >= s.hostUntil) {
            detach(rt, "The tongue let go of yours"); return;
        }
        if (h.method_5739(rt.p) > LEASH) {
            detach(rt, "Out of Talking Head's reach - it let go"); return;
        }
        // ── bite down ──  (A full bite tears the tongue off: detach, a stun on
        // you and a lockout on the signature.)
        if (h instanceof class_1657 pl && pl.method_5715()) {
            s.bite++;
            // The percentage is capped at 100 and refreshed every 5 ticks.
            if (now % 5 == 0) Tags.show(h, "th_bite", "BITING DOWN " + Math.min(100, s.bite * 100 / BITE_TICKS) + "%", 0xFFF0F0F0, 8);
            if (s.bite >= BITE_TICKS) {
                // The self-hit has no attacker and deals 1 damage to the host, as the cost of
                // tearing the tongue off.
                Hit self = Hit.of(null, h, 1).flags(144);
                self.origin = h.method_19538();
                Combat.hit(self);
                Tags.show(h, "th_out", "BIT IT OFF!", 0xFF7CFF7C, 30);
                detach(rt, "You bit down and tore it off!");
                Status.of(rt.p).stun(now, 10);
                // The signature cooldown is raised to at least 160 ticks; a longer remaining
                // cooldown is kept.
                if (rt.cooldownLeft(Slot.SIGNATURE) < 160) rt.setCooldown(Slot.SIGNATURE, 160);
                rt.deny("Talking Head was bitten off!");
                return;
            }
        } else if (s.bite > 0) {
            s.bite = Math.max(0, s.bite - 2);
            if (s.bite == 0) Tags.clear(h, "th_bite");
        }
        // 0.2 per tick gives 4 per second at 20 ticks per second, matching LIE_RATE.
        if (!s.truth) rt.addResource(0.2f);
        // ── wrong-belief presses ──  (A new press on a watched slot that was really
        // still cooling down, with the cooldown started before the press, means the
        // lying HUD fooled them.)
        StandRuntime ort = BatchEUtil.runtime(h);
        if (ort != null) for (Slot sl : WATCHED) {
            int k = sl.key.ordinal(), at = ort.pressedAt[k];
            // Only a changed press time is a new press. It is recorded even in truth mode, so
            // switching back to lying never scores older presses.
            if (at == s.seenPress[k]) continue;
            s.seenPress[k] = at;
            if (s.truth || ort.kit.move(sl) == null || ort.busy()) continue;
            // The cooldown start is derived as until minus total. For example, a 60-tick cooldown
            // ending at 160 started at 100. A press at 130 is fooled, but a press at 100 is the
            // one that started it and does not count.
            int startedAt = ort.cooldownUntil[sl.ordinal()] - ort.cooldownTotal[sl.ordinal()];
            // At most one FOOLED reward per 20 ticks, worth 8 Lies.
            if (ort.cooldownLeft(sl) > 0 && startedAt < at && now - s.lastFooled >= 20) {
                s.lastFooled = now;
                rt.addResource(8);
                Tags.show(h, "th_fooled", "FOOLED!", 0xFFFF8AC8, 20);
                rt.soundAt(h.method_19538(), class_3417.field_19153, 0.7f, 1.6f);
            }
        }
        // The label redraw every 10 ticks and the drip every 8 ticks keep the host visibly marked,
        // with the effect chosen by truth or lying.
        if (now % 10 == 0) labels(rt);
        if (now % 8 == 0) rt.level().method_14199(s.truth ? TONGUE : LIE,
            h.method_23317(), h.method_23320() - 0.15, h.method_23321(), 2, 0.12, 0.05, 0.12, 0);
    }

    /** Talking Head in flight: homes toward the nearest target ahead, stops at a
     *  wall or after 14 blocks, and tries to latch onto the first body it touches. */
    private static void moteTick(StandRuntime rt, State s) {
        class_243 prev = s.mote;
        // Looks for a target within 5 blocks of a point 4 blocks ahead, so homing only bends
        // toward bodies already roughly in front.
        class_1309 t = BatchEUtil.nearestTo(rt, prev.method_1019(s.moteDir.method_1021(4)), 5);
        if (t != null) {
            class_243 want = t.method_33571().method_1020(prev).method_1029();
            // Each tick moves the direction 18% of the way toward the target's eye, then
            // renormalises it. This gives a gradual curve rather than a snap.
            s.moteDir = s.moteDir.method_1019(want.method_1020(s.moteDir).method_1021(0.18)).method_1029();
        }
        class_243 next = prev.method_1019(s.moteDir.method_1021(1.0));
        s.moteTravel += 1.0;
        class_243 wall = Hitbox.blockHit(rt.level(), prev, s.moteDir, 1.0, rt.p);
        rt.level().method_14199(TONGUE, next.field_1352, next.field_1351, next.field_1350, 3, 0.04, 0.04, 0.04, 0);
        if (rt.now() % 3 == 0) rt.soundAt(next, class_3417.field_15148, 0.4f, 1.8f);
        // Travel is 1 block per tick, so the leap stops after 15 steps or at the first block hit.
        if (wall != null || s.moteTravel > 14) { s.mote = null; return; }
        s.mote = next;
        // Only the first body inside the 0.9 radius is handled. The mote is cleared before either
        // outcome, so one leap never latches twice.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, next, 0.9)) {
            s.mote = null;
            // A guard facing it swats it away.
            if (guardingAgainst(e, next)) {
                rt.soundAt(next, class_3417.field_15150, 0.8f, 1.8f);
                Tags.show(e, "th_out", "SWATTED", 0xFF7CFF7C, 20);
                rt.deny("Talking Head was swatted away");
                return;
            }
            // A failed grab, such as a perfect guard, plays the same swat response as a facing
            // guard.
            if (!attach(rt, e, LATCH_TICKS)) { rt.soundAt(next, class_3417.field_15150, 0.8f, 1.8f); rt.deny("Talking Head was swatted away"); }
            return;
        }
    }

    // ── NPC play: latch, then cut them with their own knife, turn them around,
    //    flip the lie, and finish with Own Worst Enemy ──

    static boolean npcKnife(Ctx c) { return npcOn(c) && c.meter() >= 15 && ((State) c.st()).knives < 3; }

    @Override public Playbook playbook() {
        // NPC options: the kick only when Own Knife is unavailable, Own Knife at any latched range
        // without line of sight, Latch at 2.5 to 12 blocks when unguarded and nothing is in
        // flight, and Turnabout close in with 20 Lies.
        return new Playbook("Latch onto their tongue from mid range, then cut them with their own knife, "
                + "turn them around to hit their back, flip the lie to the truth when they stop falling for it, "
                + "and turn their hands on them")
            .range(3.0).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.4))
            .opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(2f).after(Slot.JAB, 14).when(c -> !npcKnife(c)).note("low kick"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 24).noLos().weight(6f).spacing(30).when(TalkingHead::npcKnife).note("own knife"))
            .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 12.0).lead(0.8).weight(5f)
                .when(c -> !attached(c.rt) && !c.targetGuarding() && ((State) c.st()).mote == null).note("latch"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 4).weight(4f)
                .when(c -> npcOn(c) && c.meter() >= 20 && !c.targetBusy()).note("turnabout, then their back"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter()).opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 24).noLos().weight(10f).when(TalkingHead::npcOn))
            // ── the lie: against an NPC host always lie; against a player, switch to
            //    the truth once they've stopped getting fooled, and back to lying
            //    after a while ──
            .custom(c -> {
                State s = c.st();
                // th_since is zeroed whenever the NPC is not latched onto its current target, and
                // is set on the first latched tick. It marks when the current lying period began.
                if (!npcOn(c)) { c.memInt("th_since", 0); return false; }
                if (c.memInt("th_since") == 0) c.memInt("th_since", c.now);
                if (!c.ready(Slot.SPECIAL_2)) return false;
                if (c.targetIsNpc()) {
                    // Against an NPC host it only flips back to lying, so it never chooses the
                    // truth.
                    if (s.truth) { c.tap(Slot.SPECIAL_2); return true; }
                    return false;
                }
                // Against a player it switches to the truth after more than 80 ticks of lying with
                // no fooled press for over 100 ticks. For example, latched at 1000 and last fooled
                // at 950, it flips at 1081.
                if (!s.truth && c.now - c.memInt("th_since") > 80 && c.now - s.lastFooled > 100) {
                    c.memInt("th_truth", c.now); c.tap(Slot.SPECIAL_2); return true;
                }
                // After more than 50 ticks of truth it lies again and restarts th_since, so the
                // cycle repeats.
                if (s.truth && c.now - c.memInt("th_truth") > 50) {
                    c.memInt("th_since", c.now); c.tap(Slot.SPECIAL_2); return true;
                }
                return false;
            });
    }

}
