/*
 * Runs a stand kit whose per-runtime State links three modes: a timed gravel form, possession of a
 * host body, and a beacon stone lodged in an enemy, plus a list of entities under a timed slow.
 * Moves and hooks mostly change State fields or call becomeGravel, pourIn, reassemble and leave,
 * and those helpers keep tags, screens, prompts and effects in step with the fields. Each tick
 * runs gravelTick, then insideTick, then expires the beacon and the drowsy entries. Gravel form
 * can home onto a live beacon and call pourIn when it arrives. pourIn ends the form and binds the
 * host through Status; insideTick then keeps her on the host, walks it toward her aim and ends the
 * stay through leave. The playbook drives the same moves and state checks for NPC control.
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Doctor Wu: a swarm stand that turns to gravel, pours into an enemy's body,
 * walks it where she aims and grinds them from inside, then bursts out.
 */
public class DoctorWu extends StandKit {

    /**
     * One possession stay. until is an absolute tick and matches the puppetUntil that pourIn
     * writes; ult marks a Bone Fusion stay, which grinds on its own and bursts out for END_DMG.
     */
    static final class Inside {
        final class_1309 host;
        final int until;
        final boolean ult;
        /**
         * Starting at -100 makes the first check now - lastGrind >= 10 pass at once, so a fresh
         * stay can grind on its first tick; grinds counts every attempt, landed or not.
         */
        int lastGrind = -100;
        int grinds;
        Inside(class_1309 host, int until, boolean ult) {
            this.host = host;
            this.until = until;
            this.ult = ult;
        }
    }

    /**
     * Created by newState and fetched through s(rt). Timers hold absolute ticks. gravelUntil is 0
     * when the form is off; some checks use > 0 (entered and not yet cleared), others use > now
     * (still running). Once the form expires they disagree until the next gravelTick calls
     * reassemble.
     */
    static final class State {
        int gravelUntil;
        boolean homing;
        /**
         * Non-null for exactly the length of a stay: set only by pourIn and cleared only by leave.
         */
        Inside inside;
        /** Beacon stone: lodged in whoever you throw it at. */
        class_1309 beacon;
        /**
         * beacon is not cleared when this tick passes; tick() drops it later, so every reader
         * rechecks the time through beaconLive or beaconIn.
         */
        int beaconUntil;
        /**
         * Set to now + 10 by Scatter.start and zeroed when a hit uses the window or when Scatter
         * ends.
         */
        int scatterUntil;
        /** Drowsy entities → the tick their slow ends. */
        final Map<class_1309, Integer> drowsy = new HashMap<>();
    }

    static final class_2390 GRAVEL = new class_2390(new org.joml.Vector3f(0.78f, 0.7f, 0.48f), 0.9f);
    static final class_2390 GRAVEL_DARK = new class_2390(new org.joml.Vector3f(0.5f, 0.45f, 0.36f), 0.7f);
    static final class_2390 PILL = new class_2390(new org.joml.Vector3f(0.92f, 0.92f, 0.98f), 0.6f);
    /**
     * The same id is passed to slow and unslow, so the modifier that Sleeping Dust adds can be
     * removed by tick() or onRemove.
     */
    static final net.minecraft.class_2960 DROWSY_SLOW = BatchFUtil.id("doctor_wu_drowsy");

    // Entity tag keys.
    static final String K_WU = "dw_wu";         // shown over her while in gravel form
    /**
     * Also carries the RESISTED, burst-out and Scatter sneezing messages, so each show on an
     * entity replaces the previous text under this key.
     */
    static final String K_HOST = "dw_host";     // possession countdown
    static final String K_BEACON = "dw_beacon"; // lodged beacon stone
    static final String K_ULT = "dw_ult";       // GRAVEL INCOMING telegraph
    static final String K_DROWSY = "dw_drowsy"; // Sleeping Dust
    /** Projectile visual of the thrown beacon stone. */
    static final String BEACON = "dw_beacon";

    /**
     * Only spent in start or at the release tick of each move; canStart compares against the same
     * values without spending.
     */
    static final float GRAVEL_COST = 15, BEACON_COST = 15, DUST_COST = 15, ULT_COST = 60;
    static final int GRAVEL_TICKS = 50;     // 2.5 s
    static final int BEACON_LIFE = 100;     // 5 s
    static final int HOLD = 60;             // 3 s possession hold
    static final int ULT_HOLD = 80;         // 4 s
    /**
     * Length of the Bone Fusion wind-up: tick() only checks range and sight and pours in once t
     * reaches this value.
     */
    static final int ULT_TELL = 14;
    /**
     * The starting best distance in pourTarget: the search sphere has radius 3.5, but only enemies
     * at 3.0 or closer can win.
     */
    static final double POUR_REACH = 3.0;   // point-blank
    /**
     * A live beacon holder up to 8 blocks away beats any nearer enemy as the pour target.
     */
    static final double BEACON_REACH = 8.0;
    static final float GRIND_DMG = 2.0f;    // grind from inside
    static final float ULT_GRIND = 1.0f;
    static final float OUT_DMG = 4.0f;      // burst out
    /**
     * Used both for the timeout exit and for any exit out of a Bone Fusion stay, including an
     * early Z.
     */
    static final float END_DMG = 1.5f;      // hold expired, or bursting out of Bone Fusion

    /**
     * Sets display fields and binds one move to each of the eight slots; onMoveStart, the playbook
     * and the HUD labels refer to these slots.
     */
    public DoctorWu() {
        super("doctor_wu", "Doctor Wu");
        rig = RigFamily.SWARM;
        swarmUnits = 10;
        palette = new int[]{0xC8B27A, 0x6E6250, 0xE8DCB0, 0xF2E6A8};
        modelScale = 0.8f;
        resourceName = "Gravel";
        resourceColor = 0xFFD8C27A;
        // The numbers in this text mirror the code: +4 in onDealtHit, +6 when the beacon lodges,
        // +3 in grind, and the four cost constants.
        resourceHow = "Gravel builds as you wear them down: +4 for a blow that lands, +6 when the beacon stone lodges, +3 for every grind from inside. Gravel Form costs 15, the beacon 15, Sleeping Dust 15, Bone Fusion 60.";
        role = "Infiltrator / body-snatcher";
        canonStats = "------";
        user = "Wu Tomoki";
        part = 8;
        plan = "Lodge the beacon stone in them, turn to gravel, pour into their body and walk it where you want while you grind their bones - then burst out of them.";
        set(Slot.JAB, new GravelFists());
        set(Slot.HEAVY, new StoneFist());
        set(Slot.SIGNATURE, new GravelForm());
        set(Slot.SPECIAL_1, new BeaconStone());
        set(Slot.SPECIAL_2, new SleepingDust());
        set(Slot.DEFENSIVE, new Scatter());
        set(Slot.MOBILITY, new WindDrift());
        set(Slot.ULTIMATE, new BoneFusion());
    }

    /**
     * Fresh State for each runtime; s() assumes rt.st() holds the object returned here.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Unchecked cast: st() must hold this kit's State, or a ClassCastException follows.
     */
    static State s(StandRuntime rt) { return (State) rt.st(); }

    /**
     * True strictly before gravelUntil; at now == gravelUntil the form already counts as over.
     */
    public static boolean gravel(StandRuntime rt) { return s(rt).gravelUntil > rt.now(); }

    /**
     * Compares by identity, so only the exact host object matches.
     */
    public static boolean insideOf(StandRuntime rt, class_1309 e) {
        State s = s(rt);
        return s.inside != null && s.inside.host == e;
    }

    /**
     * Returns 0 when she is not inside anyone.
     */
    public static int grindsThisStay(StandRuntime rt) {
        State s = s(rt);
        return s.inside == null ? 0 : s.inside.grinds;
    }

    /**
     * Checks only identity and time, not the liveness and level checks that beaconLive adds.
     */
    public static boolean beaconIn(StandRuntime rt, class_1309 e) {
        State s = s(rt);
        return s.beacon == e && s.beaconUntil > rt.now();
    }

    static boolean inside(State s) { return s.inside != null; }

    /** The beacon stone is lodged in a living entity in her level. */
    static boolean beaconLive(StandRuntime rt, State s) {
        // All four must hold. Example: with beaconUntil 200 it is live at now 199 and not at now
        // 200, and a dead holder or one in another level fails even before the time runs out.
        return s.beacon != null && rt.now() < s.beaconUntil && BatchFUtil.live(s.beacon)
                && s.beacon.method_37908() == rt.level();
    }

    // --- forms ---

    static void becomeGravel(StandRuntime rt) {
        // Does not check an existing form; calling it again restarts the 50-tick timer and
        // re-decides homing.
        State s = s(rt);
        int now = rt.now();
        // Example: at now 1000, gravelUntil becomes 1050, and gravelTick reassembles her on tick
        // 1050.
        s.gravelUntil = now + GRAVEL_TICKS;
        // Homing arms automatically while her beacon sits in someone close by.
        s.homing = beaconLive(rt, s) && s.beacon.method_5739(rt.p) <= 16;
        // The effect runs 5 ticks past the form; gravelTick renews it every 10 ticks, and
        // reassemble removes it unless she is inside a host.
        rt.p.method_6092(new class_1293(class_1294.field_5905, GRAVEL_TICKS + 5, 0, false, false, false));
        class_243 f = rt.p.method_19538();
        rt.level().method_14199(GRAVEL, f.field_1352, f.field_1351 + 0.4, f.field_1350, 30, 0.4, 0.4, 0.4, 0.05);
        rt.soundAt(f, net.minecraft.class_3417.field_15211, 1.2f, 0.8f);
        // The screen, prompt and tag last the form's length; reassemble and pourIn clear them
        // early by resending with 0.
        BatchFUtil.screen(rt.p, 944, GRAVEL_TICKS, 0, 0);
        BatchFUtil.prompt(rt.p, 5, GRAVEL_TICKS, BatchFUtil.wholeSecs(GRAVEL_TICKS));
        BatchFUtil.showOthers(rt.p, K_WU, "GRAVEL", 0xFFFFC94A, 15);
    }

    /** Snap back out of gravel form. */
    static void reassemble(StandRuntime rt, boolean strike) {
        State s = s(rt);
        // Returns if gravelUntil is already 0, so repeated calls from onMoveStart,
        // onVanillaAction, onDesummon and BoneFusion do nothing. An expired but uncleared form
        // still passes, which is how gravelTick's timeout path reaches the cleanup.
        if (s.gravelUntil <= 0) return;
        s.gravelUntil = 0;
        s.homing = false;
        // Inside a host the effect stays, because pourIn and insideTick keep it running for the
        // stay.
        if (s.inside == null) rt.p.method_6016(class_1294.field_5905);
        class_243 f = rt.p.method_19538();
        rt.level().method_14199(GRAVEL, f.field_1352, f.field_1351 + 1.0, f.field_1350, 24, 0.3, 0.6, 0.3, 0.05);
        rt.soundAt(f, net.minecraft.class_3417.field_14609, 1.2f, 0.7f);
        // The screen and prompt clearing is skipped when rt.p.method_14239() is true; leave and
        // onRemove use the same guard.
        if (!rt.p.method_14239()) {
            BatchFUtil.screen(rt.p, 944, 0, 0, 0);
            BatchFUtil.clearPrompt(rt.p, 5);
        }
        BatchFUtil.clearOthers(rt.p, K_WU);
        // Only GravelForm.followUp (Z while in gravel) passes true; timeouts and interrupts
        // reassemble without a strike.
        if (strike) {
            // Sphere of radius 2.2 centred one block above her feet; each enemy fighter in it
            // takes GRIND_DMG with 8 stun and a 0.6 push.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, f.method_1031(0, 1, 0), 2.2)) {
                if (!BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)) continue;
                Hit h = Hit.of(rt.p, e, GRIND_DMG).stun(8).push(0.6).flags(2048);
                h.origin = f;
                // Only this hit goes through BatchFUtil.safe; the grind and exit hits are sent as
                // they are.
                Combat.hit(BatchFUtil.safe(h));
            }
        }
    }

    /** Pour target: the beacon holder in range, else the nearest enemy point-blank. */
    static class_1309 pourTarget(StandRuntime rt, State s) {
        // The beacon wins first and the loop is skipped, even when an enemy stands closer.
        if (beaconLive(rt, s) && s.beacon.method_5739(rt.p) <= BEACON_REACH) return s.beacon;
        class_1309 best = null;
        // Uses <= with a falling bound, so on equal distances the later entity in sphere order
        // wins. Example: enemies at 2.0 and 3.2 both lie in the 3.5 sphere; 2.0 lowers bd and 3.2
        // fails the first test, so the result is the 2.0 one.
        double bd = POUR_REACH;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0), 3.5)) {
            if (!BatchFUtil.fighter(e) || BatchFUtil.teammate(rt.p, e)) continue;
            double d = e.method_5739(rt.p);
            if (d <= bd) { bd = d; best = e; }
        }
        // Null when nobody qualifies; BeaconStone.followUp and the NPC custom step test for that.
        return best;
    }

    /** Per-tick gravel form: expiry, the homing drift, the streaming dust. */
    static void gravelTick(StandRuntime rt, State s, int now) {
        // 0 means the form is off; nothing runs, including homing.
        if (s.gravelUntil <= 0) return;
        if (now >= s.gravelUntil) { reassemble(rt, false); return; } // timeout = back out, no strike
        class_3218 level = rt.level();
        class_243 f = rt.p.method_19538();
        level.method_14199(GRAVEL, f.field_1352, f.field_1351 + 0.5, f.field_1350, 5, 0.35, 0.35, 0.35, 0.01);
        if (now % 2 == 0) {
            level.method_14199(GRAVEL_DARK, f.field_1352, f.field_1351 + 0.2, f.field_1350, 3, 0.4, 0.15, 0.4, 0.01);
        }
        // Every 10 ticks it renews a 20-tick effect and a 15-tick tag; both outlast the interval,
        // so neither lapses between renewals.
        if (now % 10 == 0) {
            rt.p.method_6092(new class_1293(class_1294.field_5905, 20, 0, false, false, false));
            BatchFUtil.showOthers(rt.p, K_WU, "GRAVEL", 0xFFFFC94A, 15);
        }
        // homing is armed only in becomeGravel; once cleared it stays off for the rest of this
        // form.
        if (!s.homing) return;
        if (!beaconLive(rt, s)) { s.homing = false; return; } // beacon gone: stop homing
        class_243 to = s.beacon.method_19538().method_1020(f);
        // pourIn returns false on a resist before clearing gravel or homing, so while still within
        // 1.8 she retries every tick until it works or the form times out.
        if (to.method_1033() <= 1.8) { pourIn(rt, s.beacon, false); return; } // arrives
        // Straight-line homing with a clamped vertical speed.
        if (now % 2 == 0) {
            // Horizontal speed is a fixed 0.5 toward the beacon; the vertical offset is scaled by
            // 0.2 and clamped to [-0.1, 0.25]. Example: a holder 3 blocks up gives 0.6, clamped to
            // 0.25; one 0.5 blocks down gives -0.1.
            class_243 d = new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1021(0.5);
            // Velocity is set only on even ticks and coasts on odd ones.
            rt.velocity(new class_243(d.field_1352, Math.max(-0.1, Math.min(0.25, to.field_1351 * 0.2)), d.field_1350));
        }
    }

    // --- possession ---

    static boolean pourIn(StandRuntime rt, class_1309 e, boolean ult) {
        // Callers are BeaconStone.followUp, gravelTick on arrival, and BoneFusion after its
        // wind-up.
        State s = s(rt);
        int now = rt.now();
        // Status.sealTicks turns the requested hold (80 for Bone Fusion, 60 otherwise) into the
        // ticks granted; zero or less counts as resisted, changes no state and returns false.
        int ticks = Status.of(e).sealTicks(now, ult ? ULT_HOLD : HOLD);
        if (ticks <= 0) { Tags.show(e, K_HOST, "RESISTED", 0xFFF0F0F0, 20); return false; }
        // Gravel form ends as she pours in.
        s.gravelUntil = 0;
        s.homing = false;
        BatchFUtil.clearOthers(rt.p, K_WU);
        BatchFUtil.clearPrompt(rt.p, 5);
        BatchFUtil.screen(rt.p, 944, 0, 0, 0);
        // Pouring into the beacon holder uses up the stone: its tag, the field and prompt 7 are
        // cleared.
        if (s.beacon == e) { Tags.clear(e, BEACON); s.beacon = null; BatchFUtil.clearPrompt(rt.p, 7); }
        // The host becomes her puppet through Status.
        Status st = Status.of(e);
        // The binding that insideTick checks every tick and leave releases; puppetUntil equals
        // in.until.
        st.puppetUntil = now + ticks;
        st.puppetBy = rt.p;
        st.puppetTarget = null;
        s.inside = new Inside(e, now + ticks, ult);
        rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
        // kitRoot is renewed every insideTick and set false in leave and onRemove.
        rt.status().kitRoot = true;
        // Brief invulnerability as she arrives.
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 2);
        // She moves onto the host at once; insideTick then keeps her within 0.2 blocks of it.
        BatchFUtil.teleport(rt.p, e.method_19538());
        class_3218 level = rt.level();
        level.method_14199(GRAVEL, e.method_23317(), e.method_23318() + 1.4, e.method_23321(),
                30, 0.25, 0.25, 0.25, 0.08);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14697, 1.4f, 0.6f);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_21875, 1.0f, 0.6f);
        // The countdown, screens and prompt all use the granted ticks, not the requested hold.
        Tags.show(e, K_HOST, (ult ? "BONE FUSION " : "GRAVEL IN YOUR BONES ") + BatchFUtil.wholeSecs(ticks)
                + "s - BURST (ALT)", 0xFFFFC94A, 15);
        BatchFUtil.tell(e, "Gravel got into you and fused with your bones - Burst (Alt) to cough it out");
        BatchFUtil.screen(e, 946, ticks, 0, 0);
        BatchFUtil.screen(rt.p, 945, ticks, 0, 0);
        BatchFUtil.prompt(rt.p, 6, ticks, BatchFUtil.wholeSecs(ticks));
        return true;
    }

    /** Out of the host.
     * @param mode 0 = burst out, 1 = time ran out, 2 = shaken out
     *  (stunned), 3 = quiet exit without damage */
    static void leave(StandRuntime rt, int mode) {
        // Single exit point for a stay; all four modes clear the stay, kitRoot and her own screen,
        // but only modes 0 and 1 damage the host and only mode 2 stuns her.
        State s = s(rt);
        Inside in = s.inside;
        if (in == null) return;
        // Cleared before any side effect, so a repeat call returns at the null check.
        s.inside = null;
        int now = rt.now();
        class_1309 e = in.host;
        rt.status().kitRoot = false;
        if (!rt.p.method_14239()) {
            rt.p.method_6016(class_1294.field_5905);
            BatchFUtil.screen(rt.p, 945, 0, 0, 0);
            BatchFUtil.clearPrompt(rt.p, 6);
        }
        // Brief invulnerability on the way out.
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 2);
        // If the host entity is gone, host cleanup and her repositioning are skipped; the mode 2
        // stun below still applies.
        if (e != null && !e.method_31481()) {
            Status st = Status.peek(e);
            // Releases the binding only if she still owns it, and Math.min never lengthens it.
            if (st != null && st.puppetBy == rt.p) {
                st.puppetUntil = Math.min(st.puppetUntil, now);
                st.puppetBy = null;
            }
            Tags.clear(e, K_HOST);
            BatchFUtil.screen(e, 946, 0, 0, 0);
            if (!rt.p.method_14239() && e.method_37908() == rt.level()) {
                // Offset is the unit vector (-sin yaw, 0, cos yaw) scaled by -1.5, so it points
                // opposite that vector; at yaw 0 it is (0, 0, -1.5). safeSlide then adjusts the
                // spot before the teleport.
                class_243 back = new class_243(-Math.sin(Math.toRadians(e.method_36454())), 0,
                        Math.cos(Math.toRadians(e.method_36454()))).method_1021(-1.5);
                class_243 out = BatchFUtil.safeSlide(rt.p, e.method_19538().method_1019(back));
                BatchFUtil.teleport(rt.p, out);
                rt.level().method_14199(GRAVEL, out.field_1352, out.field_1351 + 1, out.field_1350,
                        24, 0.3, 0.6, 0.3, 0.06);
            }
            if (mode == 0 || mode == 1) {
                // Only a non-ult burst (mode 0) deals OUT_DMG 4.0; a timeout, or any exit from
                // Bone Fusion, deals END_DMG 1.5.
                float dmg = mode == 0 && !in.ult ? OUT_DMG : END_DMG;
                // Bone Fusion exits add flag 64, which also keeps them out of the +4 reward in
                // onDealtHit.
                Hit h = Hit.of(rt.p, e, dmg).stun(10).flags(0x810 | (in.ult ? 64 : 0));
                h.origin = e.method_19538();
                Combat.hit(h);
                rt.level().method_14199(GRAVEL, e.method_23317(), e.method_23318() + 1.2,
                        e.method_23321(), 30, 0.3, 0.4, 0.3, 0.12);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15211, 1.4f, 0.6f);
                Tags.show(e, K_HOST, mode == 0 ? "BURST OUT OF YOU" : "THE GRAVEL CAME OUT", 0xFFFF5A5A, 20);
            }
        }
        // Applied whether or not the host still exists, since a broken binding is her penalty.
        if (mode == 2) {
            Status.of(rt.p).stun(now, 6); // shaken out: stunned
            BatchFUtil.showOthers(rt.p, K_WU, "SHAKEN OUT - STUNNED", 0xFFF0F0F0, 20);
            rt.soundAt(rt.p.method_19538(), net.minecraft.class_3417.field_15156, 1.2f, 0.8f);
        }
    }

    /**
     * Order of checks matters: a dead host or level change exits quietly before the timeout, and
     * the timeout is checked before the binding, so a stay ending on time counts as mode 1 even if
     * the binding lapses that same tick.
     */
    static void insideTick(StandRuntime rt, State s, int now) {
        Inside in = s.inside;
        if (in == null) return;
        class_1309 e = in.host;
        Status st = Status.peek(e);
        // Mode 3: no damage to a host that is dead or in another level.
        if (!BatchFUtil.live(e) || e.method_37908() != rt.level()) { leave(rt, 3); return; }
        if (now >= in.until) { leave(rt, 1); return; } // time's up
        // A missing Status, a different puppeteer, or puppeted(now) turning false ends the stay
        // with mode 2.
        if (st == null || st.puppetBy != rt.p || !st.puppeted(now)) {
            leave(rt, 2); // the binding broke: she is shaken out stunned
            return;
        }
        // Keep her on the host.
        if (rt.p.method_19538().method_1025(e.method_19538()) > 0.04) {
            BatchFUtil.teleport(rt.p, e.method_19538());
        }
        // Renewed every tick so kitRoot and the 2-tick invulnerability never lapse during the
        // stay.
        rt.status().kitRoot = true;
        Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, now + 2);

        class_3218 level = rt.level();
        // The host walks toward where she aims, stopping at walls and drops.
        class_243 aim = BatchFUtil.aimFloor(rt, 24, 10);
        class_243 pos = e.method_19538();
        class_243 d = aim.method_1020(pos);
        class_243 flat = new class_243(d.field_1352, 0, d.field_1350);
        // Squared horizontal length 0.64 is a distance of 0.8: an aim point closer than that, for
        // example 0.5 blocks away (0.25), stops the host instead of jittering.
        if (flat.method_1027() > 0.64) { // 0.8 deadzone
            class_243 dir = flat.method_1029();
            class_243 lo = pos.method_1031(0, 0.4, 0);
            // Blocked if a wall lies between knee height and 0.7 blocks ahead, or if safeDistance
            // over 1.2 blocks in that direction returns less than 1.0.
            boolean blocked = BatchFUtil.wall(rt, lo, lo.method_1019(dir.method_1021(0.7))) != null
                    || BatchFUtil.safeDistance(level, pos, dir, 1.2) < 1.0;
            if (blocked) {
                // Stand still, keeping only vertical motion.
                e.method_18800(0, e.method_18798().field_1351, 0);
            } else {
                // Walks at 0.12 per tick toward the aim point and keeps the host's own vertical
                // speed, so it still falls and lands.
                e.method_18800(dir.field_1352 * 0.12, e.method_18798().field_1351, dir.field_1350 * 0.12);
            }
            e.field_6037 = true;
        } else {
            e.method_18800(0, e.method_18798().field_1351, 0); // settles on the spot
            e.field_6037 = true;
        }
        // Bone Fusion grinds on its own every 10 ticks.
        if (in.ult && now - in.lastGrind >= 10) grind(rt, in, true);
        if (now % 3 == 0) level.method_14199(GRAVEL_DARK, e.method_23317(), e.method_23318() + 0.6,
                e.method_23321(), 2, 0.2, 0.3, 0.2, 0.0);
        if (now % 10 == 0) {
            // Remaining ticks of the stay, shown on the host tag and her prompt; both last 15
            // ticks, which outlasts the 10-tick refresh.
            int left = in.until - now;
            rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
            Tags.show(e, K_HOST, (in.ult ? "BONE FUSION " : "GRAVEL IN YOUR BONES ")
                    + BatchFUtil.wholeSecs(left) + "s - BURST (ALT)", 0xFFFFC94A, 15);
            BatchFUtil.prompt(rt.p, 6, 15, BatchFUtil.wholeSecs(left));
        }
    }

    /** One grind: damage through guard, +3 Gravel when it lands. */
    static void grind(StandRuntime rt, Inside in, boolean ult) {
        // lastGrind and grinds update before the hit, so a grind that fails still counts toward
        // insideNpc's two grinds and starts the 10-tick wait.
        int now = rt.now();
        in.lastGrind = now;
        in.grinds++;
        class_1309 e = in.host;
        Hit h = Hit.of(rt.p, e, ult ? ULT_GRIND : GRIND_DMG).stun(4)
                .flags(0x810 | (ult ? 64 : 0));
        h.origin = e.method_19538();
        // The +3 is paid only when Combat.hit reports success.
        if (Combat.hit(h)) rt.addResource(3);
        rt.level().method_14199(GRAVEL_DARK, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                8, 0.25, 0.4, 0.25, 0.05);
        // Pitch cycles with the tick: 0.6 + (now % 5) * 0.08 runs from 0.6 to 0.92.
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_21874, 1.0f, 0.6f + (now % 5) * 0.08f);
    }

    // --- tick ---

    @Override
    public void tick(StandRuntime rt) {
        State s = s(rt);
        int now = rt.now();
        // gravelTick runs first, so a pour on arrival gets its first insideTick, and for Bone
        // Fusion its first grind, in the same tick.
        gravelTick(rt, s, now);
        insideTick(rt, s, now);
        // Beacon expiry / countdown tag.
        if (s.beacon != null) {
            // Drops an expired, dead or out-of-level beacon; the tag is cleared only if the entity
            // is not removed, and prompt 7 only under the method_14239 guard.
            if (!beaconLive(rt, s)) {
                if (!s.beacon.method_31481()) Tags.clear(s.beacon, BEACON);
                s.beacon = null;
                if (!rt.p.method_14239()) BatchFUtil.clearPrompt(rt.p, 7);
            } else if (now % 10 == 0) {
                // Renewed every 10 ticks with a 15-tick lifetime, so the countdown stays visible
                // until expiry.
                Tags.show(s.beacon, BEACON,
                        "BEACON STONE " + BatchFUtil.wholeSecs(s.beaconUntil - now) + "s", 0xFFFFC94A, 15);
                BatchFUtil.prompt(rt.p, 7, 15, BatchFUtil.wholeSecs(s.beaconUntil - now));
                rt.level().method_14199(GRAVEL, s.beacon.method_23317(), s.beacon.method_23318() + 1.0,
                        s.beacon.method_23321(), 2, 0.15, 0.2, 0.15, 0.0);
            }
        }
        // Drowsy expiry.
        Iterator<Map.Entry<class_1309, Integer>> it = s.drowsy.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            // An entry stays while its end tick is ahead and its entity is not removed; a removed
            // entity is dropped without unslow.
            if (now < en.getValue() && !en.getKey().method_31481()) continue;
            if (!en.getKey().method_31481()) {
                BatchFUtil.unslow(en.getKey(), DROWSY_SLOW);
                Tags.clear(en.getKey(), K_DROWSY);
            }
            // Removal through the iterator, so the map can shrink during the loop.
            it.remove();
        }
    }

    // --- interrupts & hooks ---

    /** Any move other than Gravel Form, Wind Drift or Beacon Stone reassembles her first. */
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // Gravel Form's own key, Wind Drift and Beacon Stone (Pour In) keep the form; any other
        // slot reassembles without a strike. The > 0 test also catches a form that expired but was
        // not yet ticked.
        State s = s(rt);
        if (s.gravelUntil > 0 && slot != Slot.SIGNATURE && slot != Slot.MOBILITY && slot != Slot.SPECIAL_1) {
            reassemble(rt, false);
        }
    }

    /** A vanilla action ends gravel form and bursts her out of a host. */
    @Override public void onVanillaAction(StandRuntime rt) {
        // Tolerates a missing state, like onRemove and onDesummon.
        State s = s(rt);
        if (s == null) return;
        if (s.gravelUntil > 0) reassemble(rt, false);
        // Mode 0 is the full burst: 4.0 damage, or 1.5 out of Bone Fusion.
        if (s.inside != null) leave(rt, 0); // a burst out of her host
    }

    /** Hidden while in gravel form or inside someone. */
    @Override public boolean hiddenByAbility(StandRuntime rt) {
        // Hidden while the form is running or during a stay, which covers the whole possession
        // after the form is cleared.
        State s = s(rt);
        return s != null && (s.gravelUntil > rt.now() || s.inside != null);
    }

    /** Gravel form takes 35% damage. */
    @Override public float damageTakenMult(StandRuntime rt) {
        State s = s(rt);
        // The 35% multiplier applies only while gravelUntil is ahead of now; inside a host
        // onIncoming already blocks hits.
        return s.gravelUntil > rt.now() ? 0.35f : 1.0f;
    }

    /**
     * 0.85 only in a running form; possession and normal play use 1.0.
     */
    @Override public float speedMult(StandRuntime rt) { return s(rt).gravelUntil > rt.now() ? 0.85f : 1.0f; }

    /**
     * The +4 needs flag 1, none of 4096 and 64, and her own body as the hit's source; grind and
     * exit hits carry 0x810, which lacks flag 1, so they only pay through grind's own +3.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.target == null) return;
        // +4 Gravel for a melee blow of her own that lands.
        if (hit.has(1) && !hit.has(4096) && !hit.has(64)
                && hit.via == rt.p) rt.addResource(4);
        // +6 when the beacon stone lodges.
        if (hit.via instanceof StandProjectileEntity p && BEACON.equals(p.visual()) && !hit.blocked) {
            // Reached for an unblocked hit by a projectile showing the beacon visual; a blocked
            // throw lodges nothing and pays nothing.
            State s = s(rt);
            // The old holder's tag is cleared only when the stone moves to someone new; hitting
            // the same holder just restarts the timer.
            if (s.beacon != null && s.beacon != hit.target && !s.beacon.method_31481()) {
                Tags.clear(s.beacon, BEACON);
            }
            s.beacon = hit.target;
            // BEACON_LIFE 100 ticks is the 5 s hard-coded in the tag text and the prompt below.
            s.beaconUntil = rt.now() + BEACON_LIFE;
            rt.addResource(6);
            Tags.show(hit.target, BEACON, "BEACON STONE 5s", 0xFFFFC94A, 15);
            BatchFUtil.prompt(rt.p, 7, 15, 5);
        }
    }

    /** Scatter's window: the next real hit is halved and she reforms 3 blocks
     *  away from the attacker (a melee attacker breathes dust and loses stamina). */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Returning true stops the hit from reaching her; every other path returns false and the
        // hit resolves.
        State s = s(rt);
        if (s.inside != null) return true; // nothing reaches her while inside someone
        // Only the Scatter action with an open window, i.e. rt.now() < scatterUntil, can change
        // the hit.
        if (!(rt.action instanceof Scatter) || rt.now() >= s.scatterUntil) return false;
        // Hits with flags 32, 64 or 4096 go through at full damage and do not use up the window.
        if (hit.has(32) || hit.has(64) || hit.has(4096)) return false;
        s.scatterUntil = 0;
        // The flag tells Scatter.tick the window was used, which skips the whiff recovery and
        // keeps the action running to t 12.
        ActionData.of(rt).flag = true; // the window was used
        hit.damage *= 0.5f;
        rt.sound(net.minecraft.class_3417.field_15211, 1.0f, 1.4f);
        class_1309 a = hit.attacker;
        boolean melee = hit.has(1);
        // attacker and melee are read now so the scheduled step uses the values from this hit.
        rt.schedule(1, () -> { // one tick later, after the hit resolves
            // Scatters straight away from the attacker; with no attacker, or when she hit herself,
            // it goes opposite her flat look.
            class_243 away = a != null && a != rt.p
                    ? rt.p.method_19538().method_1020(a.method_19538())
                    : rt.flatLook().method_1021(-1);
            // The target point is 3 blocks out horizontally, and safeSlide adjusts it before she
            // moves.
            class_243 to = rt.p.method_19538().method_1019(
                    new class_243(away.field_1352, 0, away.field_1350).method_1029().method_1021(3.0));
            class_243 at = BatchFUtil.safeSlide(rt.p, to);
            class_243 was = rt.p.method_19538();
            rt.level().method_14199(GRAVEL, was.field_1352, was.field_1351 + 1, was.field_1350,
                    20, 0.3, 0.6, 0.3, 0.08);
            // Moves her only if the adjusted spot is more than 0.2 blocks from where she is.
            if (at.method_1025(was) > 0.04) BatchFUtil.teleport(rt.p, at);
            // The dust punishes only a melee attacker who is still alive and within 6 blocks when
            // the step runs.
            if (melee && a != null && a.method_5805() && a.method_5739(rt.p) < 6) {
                StandRuntime art = StandManager.get(a);
                if (art != null) art.drainStamina(20);
                Tags.show(a, K_HOST, "SNEEZING - GRAVEL DUST", 0xFFFFC94A, 20);
                rt.level().method_14199(GRAVEL, a.method_23317(), a.method_23318() + 1.5,
                        a.method_23321(), 8, 0.2, 0.2, 0.2, 0.05);
            }
        });
        return false; // the hit still lands - halved
    }

    /** bit 0 gravel form, bit 1 inside someone, bit 2 beacon lodged. */
    @Override public int hudFlags(StandRuntime rt) {
        // Bits 1, 2 and 4 drive the HUD: labels, hudCost and hudUsable in the moves read them.
        // Example: in gravel with a live beacon the value is 5, so Gravel Form shows Reassemble
        // and Beacon Stone shows Pour In at cost 0.
        State s = s(rt);
        int f = 0;
        if (s.gravelUntil > rt.now()) f |= 1;
        if (s.inside != null) f |= 2;
        if (beaconLive(rt, s)) f |= 4;
        return f;
    }

    /**
     * Full teardown: a quiet exit from any host, then gravel, beacon and drowsy cleanup, with
     * kitRoot forced false even when no stay was active.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = s(rt);
        if (s == null) return;
        // leave returns at once when there is no stay, so calling it unconditionally is harmless.
        leave(rt, 3);
        s.gravelUntil = 0;
        s.homing = false;
        if (!rt.p.method_14239()) {
            rt.p.method_6016(class_1294.field_5905);
            BatchFUtil.screen(rt.p, 944, 0, 0, 0);
            BatchFUtil.clearPrompt(rt.p, 5);
            BatchFUtil.clearPrompt(rt.p, 7);
        }
        rt.status().kitRoot = false;
        BatchFUtil.clearOthers(rt.p, K_WU);
        if (s.beacon != null && !s.beacon.method_31481()) Tags.clear(s.beacon, BEACON);
        s.beacon = null;
        // Removed entities are skipped; clear() afterwards drops them anyway.
        for (class_1309 e : s.drowsy.keySet()) {
            if (e.method_31481()) continue;
            BatchFUtil.unslow(e, DROWSY_SLOW);
            Tags.clear(e, K_DROWSY);
        }
        s.drowsy.clear();
        s.scatterUntil = 0;
    }

    /** Recall: gravel reassembles and she slips out of any host without harm. */
    @Override public void onDesummon(StandRuntime rt) {
        // Ends the form without the strike and leaves any host with mode 3, so recalling never
        // deals damage; the beacon and drowsy entries stay.
        State s = s(rt);
        if (s == null) return;
        if (s.gravelUntil > 0) reassemble(rt, false);
        if (s.inside != null) leave(rt, 3);
        rt.wasHiddenByAbility = false;
    }

    // --- NPC playbook ---

    static boolean in(Ctx c) { return ((State) c.st()).inside != null; }
    /**
     * Uses c.now, the NPC context clock, rather than rt.now().
     */
    static boolean isGravel(Ctx c) { return ((State) c.st()).gravelUntil > c.now; }

    /**
     * Every option but the plain jab is gated on not being inside; the short heavy needs no live
     * beacon, the long heavy answers a guarding target, and the beacon throw wants 30 meter, which
     * leaves 15 for Gravel Form after its 15 cost.
     */
    @Override public Playbook playbook() {
        return new Playbook(
                "Lodge the beacon stone, turn to gravel and home in, pour into them and grind "
                + "their bones while walking them away from their friends; burst out at the end")
                .range(2.8).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2.0f)
                        .when(c -> !isGravel(c)))
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.2).weight(3.0f).after(Slot.JAB, 14)
                        .when(c -> !isGravel(c) && !in(c) && !beaconLive(c.rt, (State) c.st())))
                .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.2).weight(3.0f)
                        .when(c -> !isGravel(c) && !in(c) && c.targetGuarding()))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 11).lead(1.2).weight(5.0f)
                        .when(c -> !isGravel(c) && !in(c) && c.meter() >= 30).note("beacon"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.5).weight(3.0f)
                        .when(c -> !isGravel(c) && !in(c) && c.meter() >= 15))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() && !in(c)))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 2.2).escape().when(c -> !in(c)))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose().when(c -> !in(c)))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 6.5).weight(10.0f)
                        .when(c -> !in(c) && c.meter() >= 60
                                && (c.targetStunned() || c.targetHp() < 0.6f)).note("bone fusion"))
                // Inside someone, insideNpc drives her; in gravel form she pours in or closes in.
                .custom(c -> {
                    // The custom step runs only the gravel and possession logic and returns false
                    // otherwise, so the weighted options above decide.
                    State s = (State) c.st();
                    if (s.inside != null) return insideNpc(c, s);
                    // Forgets the stay start whenever she is not inside, so the next stay's
                    // 16-tick timer starts fresh.
                    c.mem.remove("wuInAt");
                    if (s.gravelUntil > c.now) {
                        // In gravel, Pour In fires as soon as pourTarget finds someone; otherwise
                        // she walks toward the target.
                        if (pourTarget(c.rt, s) != null) { c.followUp(Slot.SPECIAL_1); return true; }
                        c.goTo(c.target.method_19538(), 10);
                        return true;
                    }
                    // Beacon is lodged: turn to gravel and home in.
                    if (beaconLive(c.rt, s) && c.ready(Slot.SIGNATURE) && c.meter() >= 15) {
                        c.tap(Slot.SIGNATURE); return true;
                    }
                    return false;
                })
                .during(c -> {
                    // During another action the possession logic still takes over while she is
                    // inside.
                    State s = (State) c.st();
                    return s.inside != null && insideNpc(c, s);
                });
    }

    static boolean insideNpc(Ctx c, State s) {
        // Stores the first tick of the stay on first call.
        Object at = c.mem.get("wuInAt");
        if (!(at instanceof Integer)) { c.mem.put("wuInAt", c.now); at = c.now; }
        // Burst out after 2 grinds or 16 ticks; Bone Fusion runs its course.
        boolean enough = !s.inside.ult && (s.inside.grinds >= 2
                || c.now - ((Integer) at) >= 16);
        // Bursting uses Gravel Form's key, whose followUp calls leave with mode 0. Example: two
        // grinds, or 16 ticks inside, trigger it for a normal stay; Bone Fusion never triggers it.
        if (enough) { c.followUp(Slot.SIGNATURE); c.mem.remove("wuInAt"); return true; }
        // Don't press the jab again within 3 ticks.
        Object last = c.mem.get("wuGrindPress");
        // pressed is true only 0 to 2 ticks after the last press; c.now >= l ignores a stored tick
        // ahead of the current one.
        boolean pressed = last instanceof Integer l && c.now - l < 3 && c.now >= l;
        // The jab is pressed only when grind's 10-tick gap has passed, matching
        // GravelFists.followUp.
        if (c.now - s.inside.lastGrind >= 10 && !pressed) {
            c.followUp(Slot.JAB);
            c.mem.put("wuGrindPress", c.now);
        }
        return true;
    }

    // --- moves ---

    /** Three-punch chain; inside someone the jab grinds instead: through
     * guard, at most every 10 ticks, +3 Gravel. */
    static final class GravelFists extends ChainJab {
        /**
         * Three strikes with rising damage and stun; the last adds a larger push.
         */
        GravelFists() {
            super("Gravel Fists", 3, 5,
                    Strike.of(2.1f).reach(3.0).stun(6).push(0.3).sound(net.minecraft.class_3417.field_14697, 1.2f),
                    Strike.of(2.2f).reach(3.0).stun(7).push(0.3).sound(net.minecraft.class_3417.field_14697, 1.0f),
                    Strike.of(2.6f).reach(3.0).stun(10).push(0.8).sound(net.minecraft.class_3417.field_15211, 1.0f));
            info("3 punches, 2.1 / 2.2 / 2.6 dmg, 3 reach (+4 Gravel a hit). "
                    + "Inside someone: Grind - " + (int) GRIND_DMG + " dmg through guard, at most every 10 ticks (+3 Gravel)");
        }

        /**
         * Outside a host it returns false so the normal chain runs; inside it grinds when 10 ticks
         * have passed and returns true even when throttled, so the jab never punches from inside.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = s(rt);
            if (s.inside == null) return false;
            if (rt.now() - s.inside.lastGrind >= 10) DoctorWu.grind(rt, s.inside, false);
            return true;
        }

        @Override public String label(int hudFlags) {
            // Bit 2 (inside) switches the name to Grind.
            return (hudFlags & 2) != 0 ? "Grind" : name;
        }
    }

    /** Charged heavy; a full charge cracks guard. Not while inside someone. */
    static final class StoneFist extends ChargedStrike {
        StoneFist() {
            // The info text below repeats the 16-tick hold and the damage of the two strikes.
            super("Stone Fist", 70, 16,
                    Strike.of(3.3f).reach(3.2).stun(10).push(0.6).sound(net.minecraft.class_3417.field_14658, 0.9f),
                    Strike.of(4.8f).reach(3.4).stun(16).push(1.2, 0.2).flags(8)
                            .sound(net.minecraft.class_3417.field_15026, 0.8f));
            stamina = 10;
            info = "Hold up to " + 16 + " ticks: 3.3 to 4.8 dmg, 3.4 reach; a full charge cracks guard. Not while inside someone";
        }

        /**
         * notInside also sends the denial message.
         */
        @Override public boolean canStart(StandRuntime rt) { return DoctorWu.notInside(rt); }

        /**
         * Greys the move out during a stay, matching canStart.
         */
        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; } // no charging inside someone
    }

    static boolean notInside(StandRuntime rt) {
        State s = s(rt);
        // The denial text names Z because Gravel Form's key is what bursts out.
        if (s.inside != null) { rt.deny("You're inside them - Z bursts out"); return false; }
        return true;
    }

    /** Gravel form; in gravel it reassembles, inside someone it bursts out. */
    static final class GravelForm extends Move {
        GravelForm() {
            super("Gravel Form", 120);
            stamina = 6;
            resourceCost = GRAVEL_COST;
            info = "15 Gravel. Break down into a drifting cloud of stones for 2.5 s (a GRAVEL label and the dust show where you are): you take "
                    + "35% damage and move 15% slower. If your beacon stone is in "
                    + "someone within 16 blocks, the gravel homes in on them and pours in when it "
                    + "reaches them. R in gravel: Pour In. Z again in gravel: Reassemble - " + (int) GRIND_DMG
                    + " dmg to anyone within 2 as the stones snap together. Inside someone, Z: "
                    + "Burst Out - " + (int) OUT_DMG + " dmg through guard as you tear out of them "
                    + "(" + END_DMG + " out of Bone Fusion). Using any attack in gravel form puts you back together first";
        }

        /**
         * Checked in order: inside bursts out first, then a running form reassembles with the
         * 2-damage strike; returning false otherwise lets the key start the move.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = s(rt);
            if (s.inside != null) { leave(rt, 0); return true; }
            if (s.gravelUntil > rt.now()) { reassemble(rt, true); return true; }
            return false;
        }

        /**
         * Checks the cost without spending; start pays it.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < GRAVEL_COST) { rt.deny("Needs " + (int) GRAVEL_COST + " Gravel"); return false; }
            return true;
        }

        /**
         * Returns false on both paths, so the action ends at once; the form lasts through State
         * and gravelTick, not through the action.
         */
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(GRAVEL_COST)) return false;
            becomeGravel(rt);
            rt.anim(22);
            return false;
        }

        @Override public String label(int hudFlags) {
            if ((hudFlags & 2) != 0) return "Burst Out";
            if ((hudFlags & 1) != 0) return "Reassemble";
            return name;
        }

        /**
         * Free whenever bit 1 or 2 is set, since the key then reassembles or bursts out instead of
         * casting.
         */
        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 3) != 0 ? 0 : resourceCost; }
    }

    static final class BeaconStone extends Move {
        BeaconStone() {
            super("Beacon Stone", 110);
            stamina = 6;
            resourceCost = BEACON_COST;
            info = "15 Gravel. "
                    + "Throw the beacon stone " + 12 + " blocks: " + 1.5f + " dmg, "
                    + 10 + " stun; it lodges in them for " + BEACON_LIFE / 20 + " s (BEACON STONE over them, "
                    + "+6 Gravel). Guarded: it bounces off. In gravel form, R: Pour In - into the "
                    + "beacon holder within " + (int) BEACON_REACH + " blocks, or else the nearest "
                    + "enemy within " + (int) POUR_REACH + ": their body is yours for " + HOLD / 20
                    + " s - it walks toward where you aim (never off a 3+ drop), "
                    + "they can't use moves (guard and Burst still work), nothing can hit you, and LMB grinds. "
                    + "Z bursts out (" + (int) OUT_DMG + " dmg through guard); when the time runs "
                    + "out you come out for " + END_DMG + ". A Burst from them coughs you out stunned for "
                    + 6 + " ticks. Recalling your stand slips you out of them without harm";
        }

        /**
         * Inside, the key is used up and nothing happens; outside a running form it returns false
         * so the throw starts.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = s(rt);
            if (s.inside != null) return true; // inside someone: the key does nothing here
            if (s.gravelUntil <= rt.now()) return false;
            class_1309 e = DoctorWu.pourTarget(rt, s);
            if (e == null) { rt.deny("Nobody close enough to pour into"); return true; }
            // A resist is ignored here: the key is used up and gravel form goes on.
            DoctorWu.pourIn(rt, e, false);
            return true;
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (!DoctorWu.notInside(rt)) return false;
            if (rt.resource < BEACON_COST) { rt.deny("Needs " + (int) BEACON_COST + " Gravel"); return false; }
            return true;
        }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }

        /**
         * Four ticks of wind-up; the throw and its cost happen in tick at t 4.
         */
        @Override public boolean start(StandRuntime rt) { rt.anim(8); rt.windup(4); return true; }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                // Paying at release means an action that ends before t 4 costs no Gravel.
                if (!rt.spendResource(BEACON_COST)) return false;
                StandProjectileEntity p = Shots.projectile(rt, BEACON, 1.5f, 10);
                // Life 10 at speed 1.2 gives the roughly 12 blocks of range in the info.
                p.life = 10;
                p.flags(2050);
                // Fired from 0.6 blocks ahead of the eye along her look.
                Shots.fire(rt, p, rt.p.method_33571().method_1019(rt.look().method_1021(0.6)),
                        rt.look(), 1.2); // ~12 blocks
                rt.sound(net.minecraft.class_3417.field_14658, 1.0f, 1.6f);
            }
            // Keeps the action going through t 9 for recovery after the throw.
            return t < 10;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Pour In" : name; }

        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 1) != 0 ? 0 : resourceCost; }
    }

    /** A cone of gravel and sleeping pills: light damage, a slow and a stamina drain. */
    static final class SleepingDust extends Move {
        SleepingDust() {
            super("Sleeping Dust", 140);
            stamina = 6;
            resourceCost = DUST_COST;
            info = "15 Gravel. 5-tick wind-up, then a puff of gravel and ground sleeping pills in front of you "
                    + "(5 blocks, an 80-degree cone): 1 dmg, and DROWSY for 3 s - 25% slower, and a stand user "
                    + "loses 20 stamina. Not while inside someone";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (!DoctorWu.notInside(rt)) return false;
            if (rt.resource < DUST_COST) { rt.deny("Needs " + (int) DUST_COST + " Gravel"); return false; }
            return true;
        }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(5);
            rt.sound(net.minecraft.class_3417.field_15074, 1.0f, 1.4f);
            return true;
        }

        /**
         * The effect happens only at t 5, after the wind-up, and the action runs until t 12.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                // Spent at release, like Beacon Stone, so an interrupted wind-up costs nothing.
                if (!rt.spendResource(DUST_COST)) return false;
                State s = s(rt);
                class_3218 level = rt.level();
                class_243 c = rt.p.method_19538().method_1031(0, 1.2, 0);
                class_243 f = rt.flatLook();
                // The puff widens with distance.
                for (int i = 2; i <= 5; i++) {
                    class_243 p = c.method_1019(f.method_1021(i));
                    level.method_14199(PILL, p.field_1352, p.field_1351, p.field_1350,
                            4 + i, 0.15 * i, 0.3, 0.15 * i, 0.02);
                    level.method_14199(GRAVEL, p.field_1352, p.field_1351, p.field_1350,
                            2 + i, 0.15 * i, 0.3, 0.15 * i, 0.02);
                }
                // Arc of radius 5 with the angle argument 40, centred 1.2 blocks up and aimed
                // along her full look.
                for (class_1309 e : Hitbox.arc(level, rt.p, c, rt.look(), 5.0, 40.0)) {
                    if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)) continue;
                    Hit h = Hit.of(rt.p, e, 1.0f).stun(4).flags(2048);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    // Applies the -0.25 slow under DROWSY_SLOW; tick() removes it once the map
                    // entry's end passes.
                    BatchFUtil.slow(e, DROWSY_SLOW, -0.25);
                    // Ends 60 ticks later; a second puff overwrites the end tick instead of
                    // stacking.
                    s.drowsy.put(e, rt.now() + 60);
                    StandRuntime ort = StandManager.get(e);
                    // Only targets with a stand runtime lose stamina.
                    if (ort != null) ort.drainStamina(20);
                    Tags.show(e, K_DROWSY, "DROWSY 3s", 0xFFF0F0F0, 60);
                }
                rt.sound(net.minecraft.class_3417.field_14943, 1.2f, 1.0f);
                rt.recover(8);
            }
            return t < 13;
        }
    }

    /** Dodge window: the next hit is halved and she scatters away from the attacker. */
    static final class Scatter extends Move {
        Scatter() {
            super("Scatter", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and "
                    + "you scatter and reform 3 blocks away from the attacker (never off a ledge); a melee "
                    + "attacker breathes the dust and loses 20 stamina. Whiff = 14 recovery";
        }

        @Override public boolean canStart(StandRuntime rt) { return DoctorWu.notInside(rt); }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }

        @Override public boolean start(StandRuntime rt) {
            // Fresh ActionData, so the used flag from an earlier Scatter cannot carry over.
            ActionData.reset(rt);
            // Window of 10 ticks, read by onIncoming.
            s(rt).scatterUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14798, 1.0f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t 11 an unused window costs 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14); // the window closed without a hit
            // Runs through t 10; if a hit used the window it continues to t 12, otherwise it stops
            // at t 11.
            return t <= 10 || d.flag && t < 13;
        }

        /**
         * Closing the window here stops a later hit from using it after the action ends.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { s(rt).scatterUntil = 0; }
    }

    static final class WindDrift extends Move {
        WindDrift() {
            super("Wind Drift", 70);
            stamina = 10;
            info = "A 5-block drift the way you're moving (forward if standing still); works in gravel form. Not while inside someone";
        }

        @Override public boolean canStart(StandRuntime rt) { return DoctorWu.notInside(rt); }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }

        @Override public boolean start(StandRuntime rt) {
            // A null move vector becomes the zero vector, which falls through to her flat look
            // below.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Squared length above 0.001 counts as moving; otherwise she drifts forward.
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // One velocity push of 1.05 horizontally and 0.2 up; returning false ends the action
            // at once.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(GRAVEL, f.field_1352, f.field_1351 + 0.1, f.field_1350,
                    12, 0.4, 0.05, 0.4, 0.03);
            rt.sound(net.minecraft.class_3417.field_14677, 1.0f, 0.8f);
            return false;
        }
    }

    /** Bone Fusion: after a wind-up, pours into the target for up to 4 s,
     * grinding 1 dmg every 10 ticks on its own; bursting out deals 1.5. */
    static final class BoneFusion extends Move {
        BoneFusion() {
            super("Bone Fusion", 900); // 45 s
            stamina = 10;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Gravel. " + ULT_TELL + "-tick wind-up (GRAVEL INCOMING over them) on the one "
                    + "you face within 6 blocks; if they're still within 7 and in sight, the gravel pours into "
                    + "them for up to " + ULT_HOLD / 20 + " s: you walk their body where you aim, it grinds them "
                    + "for " + (int) ULT_GRIND + " dmg every 10 ticks on its own, and you burst out at the end for "
                    + END_DMG + " (Z bursts out early, also " + END_DMG + "). "
                    + "9.5 at most. Burst (Alt) coughs you out stunned. Out of reach or out of sight: no Gravel spent, 5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (!DoctorWu.notInside(rt)) return false;
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Gravel"); return false; }
            return true;
        }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }

        /**
         * Needs a target from findTarget(rt, 6, 35). Without one it recovers, sets a 100-tick
         * short cooldown, denies and spends no Gravel.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchFUtil.findTarget(rt, 6, 35);
            rt.anim(3);
            rt.windup(ULT_TELL);
            if (d.target == null) {
                rt.recover(12);
                BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody close enough to pour into");
                return false;
            }
            // The 16-tick tag covers the 14-tick wind-up; tick or end clears it.
            Tags.show(d.target, K_ULT, "GRAVEL INCOMING", 0xFFFF5A5A, 16);
            rt.sound(net.minecraft.class_3417.field_15211, 1.4f, 0.5f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // During the wind-up, particles orbit the target every even tick at angle t * 0.6 and
            // radius 1.2.
            if (t < ULT_TELL) {
                if (e != null && e.method_5805() && t % 2 == 0) {
                    double a = t * 0.6;
                    rt.level().method_14199(GRAVEL, e.method_23317() + Math.cos(a) * 1.2,
                            e.method_23318() + 1.0, e.method_23321() + Math.sin(a) * 1.2,
                            4, 0.1, 0.3, 0.1, 0.01);
                }
                return true;
            }
            // The tag is cleared whatever follows; with no target the clear goes to her own
            // entity.
            if (t == ULT_TELL) {
                Tags.clear(e != null ? e : rt.p, K_ULT);
                // The target must still be alive, within 7 blocks and in sight.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 7
                        || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    // A target that died, moved past 7 or left her sight fails like a missed
                    // start, with no Gravel spent.
                    rt.recover(12);
                    BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                // Gravel is spent before the pour, so a resisted Bone Fusion still costs 60 and
                // only adds 12 recovery.
                if (!rt.spendResource(ULT_COST)) return false;
                // Ends any gravel form without a strike before she enters the host.
                DoctorWu.reassemble(rt, false);
                if (!DoctorWu.pourIn(rt, e, true)) rt.recover(12);
            }
            // The action always ends after the pour tick; the stay runs on in State through
            // insideTick.
            return false;
        }

        /**
         * Clears the tag when the action is cut short during the wind-up.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (d.target != null) Tags.clear(d.target, K_ULT);
        }
    }
}
