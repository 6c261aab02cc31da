package com.beltania.kits.part3;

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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Lovers: a tiny stand planted inside a host's head. Pain the user takes is mirrored onto the
 * host or banked as Pain Debt, which the user's own self-harm cashes in.
 * <p>
 * Spite is the only resource: it fills when the user is hurt (+4/HP), lands a hit (+3) and when
 * the host is hurt by the mirror (+2/HP).
 */
public class Lovers extends StandKit {

    static final class_2390 MOTE = new class_2390(new Vector3f(1f, 0.45f, 0.65f), 0.7f);
    static final class_2390 PAIN = new class_2390(new Vector3f(0.85f, 0.1f, 0.25f), 1f);
    static final float MIRROR = 2f;
    static final float STRUCK_SHARE = 0.5f;
    static final float STRUCK_MAX = 4f;
    static final float MIRROR_CAP = 16f;
    static final float SELF_CAP = 18f;
    static final int INFILTRATE_COST = 30;
    static final int AGONY_COST = 50;
    static final double MOTE_SPEED = 0.9;
    /** Self-harm reaches the host within this range, or up to LINK_RANGE in sight. */
    static final double CLOSE_RANGE = 16;
    /** Planting duration in ticks (15 s). */
    static final int LINK_TICKS = 300;
    /** Guard-held ticks needed to shake Lovers out (0.8 s). */
    static final int SHAKE_TICKS = 16;
    static final double LINK_RANGE = 24;
    /** Re-entry guard while a mirrored hit is being dealt to the host. */
    static boolean mirroring;

    static final class State {
        class_243 mote;
        class_243 moteDir;
        double moteTravel;
        class_1309 host;
        int linkUntil;
        float mirrored;      // passive mirror HP this planting (capped at MIRROR_CAP)
        float selfMirrored;  // self-harm HP this planting (capped at SELF_CAP)
        float debt;          // banked pending Pain Debt
        int shake;           // guard-held ticks toward a shake-off
        int deepUntil;       // Deeper Nerve: pain x4 until then
        int shieldUntil;     // HostageShield active until then
        boolean selfHarm;    // self-inflicted hit in progress — neither mirrored nor banked
        // Attacker of the latest incoming hit and the tick it arrived on.
        class_1309 struckBy;
        int struckAt = -1000;
        /** Host-pain cue: one "+Δ PAIN" tag that blends burst hits and refreshes (throttled). */
        int painTagAt = -100;
        float painUnshown;
    }

    public Lovers() {
        super("lovers", "Lovers");
        rig = RigFamily.SWARM;
        modelScale = 0.45f;
        palette = new int[]{0xd9a0b8, 0x6a3b5a, 0xff5c8a, 0xffe0ec};
        resourceName = "Spite";
        reserveLine = 0.2f;
        resourceColor = 0xFFE0457A;
        extraName = "Link s";
        resourceHow = "Spite fills when you get hurt (+4 per HP) and when you land a hit (+3); mirrored pain adds +2 per HP. Spend it on Infiltrate (30), Deeper Nerve (30) and Lovers' Agony (50).";
        role = "Parasite / pain mirror";
        canonStats = "EDAADE";
        user = "Steely Dan";
        part = 3;
        plan = "Fly Lovers into their head, bank every hit they land on you as Pain Debt, then hurt yourself to make them pay it back.";

        // JAB: "Cheap Shots" — 2 light pokes on a short chain.
        set(Slot.JAB, new ChainJab("Cheap Shots", 3, 5,
                Strike.of(2f).reach(2.6).stun(5).push(0.3).sound(class_3417.field_14625, 1.2f),
                Strike.of(2.4f).reach(2.6).stun(8).push(0.7).sound(class_3417.field_14625, 0.9f))
                        .info("2 jabs, 2.0/2.4 dmg, 2.6 reach"));
        // HEAVY (linked): Pain Spike — windup, self-harm in front of them; cashes Debt.
        // (unlinked): Shin Kick so the kit isn't dead weight between infiltrations.
        set(Slot.HEAVY, new PainSpike());
        // SIGNATURE: Infiltrate — homing mote that climbs into a head.
        set(Slot.SIGNATURE, new Infiltrate());
        // SPECIAL 1: Crack Knuckles — self-harm that cashes Debt.
        set(Slot.SPECIAL_1, new CrackKnuckles());
        // SPECIAL 2: Deeper Nerve — planted, 30 Spite, 5 s of pain x4 (setup).
        set(Slot.SPECIAL_2, new DeeperNerve());
        // DEFENSIVE: Hostage Shield — halve a hit, bank the avoided half as Debt.
        set(Slot.DEFENSIVE, new HostageShield());
        // MOBILITY: Coward's Retreat — "he ran like a coward".
        set(Slot.MOBILITY, new CowardsRetreat());
        // ULTIMATE: Lovers' Agony — 50 Spite, telegraphed self-flagellation.
        set(Slot.ULTIMATE, new LoversAgony());
    }

    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 30; }

    /** The current target is the planted host and can be reached. */
    static boolean inTarget(Ctx c) {
        State s = (State) c.st();
        return c.target != null && s.host == c.target && reaches(c.rt);
    }
    /** Self-harm pays off only while the host is reachable, the self-harm budget isn't spent,
     *  and there is HP to spare (or the target is nearly dead). */
    static boolean canSelfHarm(Ctx c, float self) {
        State s = (State) c.st();
        if (!inTarget(c)) return false;
        // Stops just under SELF_CAP (18) so the bot does not spend a move when under 0.5 HP of
        // budget is left.
        if (s.selfMirrored >= 17.5f) return false;
        // Requires the user keep more than 4 HP above the self-damage, unless the target is under
        // a quarter health.
        return c.me.method_6032() > self + 4 || c.targetHp() < 0.25f;
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Build Spite by soaking hits behind the Hostage Shield and cheap shots, fly Lovers into their head when they're not guarding, then stand right in front of them and dare them to swing (canon: \"hit me and you hurt yourself\"): their blows bank Debt, Pain Spike and Crack Knuckles cash it, Lovers' Agony when they're stunned or you have room")
                .range(2.6).mobility(0.65f)
                .custom(c -> {
                    // Planted: stay close to the host so their swings feed the mirror;
                    // back off when low on HP.
                    if (inTarget(c) || ((State) c.st()).host == c.target && c.target != null) {
                        // Below 30% HP the bot keeps 6 to 10 blocks away while still planted.
                        if (c.hp() < 0.30f) c.wantRange(6, 10, 10);
                        else c.wantRange(2.0, 4.5, 10);
                    }
                    return false;
                })
                // Infiltrate when nothing is planted and the target isn't guarding.
                .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 12).weight(7).spend()
                        .when(c -> !linked(c.rt) && ((State) c.st()).mote == null && !c.targetGuarding()))
                .opt(Opt.tap(Slot.JAB).range(0, 2.6).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(3).after(Slot.JAB, 12).when(c -> !linked(c.rt)))
                // Planted: self-harm strikes reach the host without line of sight.
                .opt(Opt.tap(Slot.HEAVY).range(0, 24).noLos().weight(6).when(c -> canSelfHarm(c, 1f)))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 24).noLos().weight(4)
                        .when(c -> canSelfHarm(c, 1.5f) && (((State) c.st()).debt > 0.5f || !c.ready(Slot.HEAVY))))
                .opt(Opt.tap(Slot.SPECIAL_2).setup().weight(5)
                        .when(c -> inTarget(c) && ((State) c.st()).mirrored < MIRROR_CAP - 3 && c.dist < 6 && !c.saving()))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting()))
                // Disengage when desperate.
                .opt(Opt.tap(Slot.MOBILITY).range(0, 5).weight(6).when(c -> c.hp() < 0.35f || c.enemyUlting()))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 4).weight(4).when(c -> linked(c.rt)))
                // Agony needs enough link time left for its telegraph, and either distance or a locked target.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 24).noLos().weight(10)
                        .when(c -> inTarget(c) && ((State) c.st()).linkUntil - c.now > 40
                                && (c.dist > 6 || c.targetLockedFor(30))));
    }

    static boolean linked(StandRuntime rt) {
        State s = (State) rt.st();
        return s.host != null && s.host.method_5805() && rt.now() < s.linkUntil;
    }

    static void unlink(StandRuntime rt, String why) {
        State s = (State) rt.st();
        if (s.host != null) {
            class_1309 h = s.host;
            Tags.clear(h, "lov_in");
            Tags.clear(h, "lov_debt");
            rt.level().method_14199(MOTE, h.method_23317(), h.method_23320() + 0.4, h.method_23321(), 8, 0.2, 0.2, 0.2, 0.02);
            if (why != null && h instanceof class_1657 pl) pl.method_7353(class_2561.method_43470(why), true);
        }
        s.host = null;
        s.linkUntil = 0;
        s.deepUntil = 0;
        s.shake = 0;
        s.mirrored = 0;
        s.selfMirrored = 0;
        s.debt = 0;
        s.painUnshown = 0;
    }

    /** Link timer and Debt labels over the host. */
    static void linkLabels(StandRuntime rt) {
        State s = (State) rt.st();
        if (!linked(rt)) return;
        class_1309 h = s.host;
        // Rounds remaining ticks up to whole seconds; e.g. 21 ticks left shows 2s, 20 shows 1s.
        int left = Math.max(0, (s.linkUntil - rt.now() + 19) / 20);
        Tags.show(h, "lov_in", "LOVERS INSIDE " + left + "s", 0xFFFF8AC8, 15);
        if (s.debt > 0.05f)
            Tags.showTo(rt.p, h, "lov_debt", String.format(Locale.ROOT, "DEBT: %.1f", s.debt), 0xFFFF5A5A, 15);
        else Tags.clear(h, "lov_debt");
    }

    /** Host pain cue: blend the amount into one tag that REFRESHES (throttled to ~2/s) — so bursts show the sum, not a spam stream. */
    static void painLabel(StandRuntime rt, class_1309 h, float felt) {
        State s = (State) rt.st();
        s.painUnshown += felt;
        // Throttles tag refreshes to one per 10 ticks; pain arriving in between accumulates in
        // painUnshown.
        if (rt.now() - s.painTagAt < 10) return;
        if (s.painUnshown < 0.05f) return;
        Tags.show(h, "lov_pain", String.format(Locale.ROOT, "+%.1f PAIN", s.painUnshown), 0xFFFF5A5A, 14);
        s.painTagAt = rt.now();
        s.painUnshown = 0;
    }

    /** Can self-harm reach the host? Host within CLOSE_RANGE, or in sight up to LINK_RANGE. */
    static boolean reaches(StandRuntime rt) {
        State s = (State) rt.st();
        if (!linked(rt)) return false;
        double d = s.host.method_5739(rt.p);
        // Beyond CLOSE_RANGE the host must be in line of sight from eye to eye, up to LINK_RANGE.
        return d <= CLOSE_RANGE || (d <= LINK_RANGE && Hitbox.los(rt.level(), rt.p.method_33571(), s.host.method_33571(), rt.p));
    }

    // ---- mirroring & debt ----

    static float mirror(StandRuntime rt, float amount, int stun, int extraFlags) {
        return mirror(rt, amount, stun, extraFlags, false);
    }
    /** Deals {@code amount} to the host, with particles, sound and the pain label.
     *  @param planted credit the hit to the planting move (Deeper Nerve while it is active, else Infiltrate);
     *  flag 0x1000 does the same.
     *  @return HP actually dealt */
    static float mirror(StandRuntime rt, float amount, int stun, int extraFlags, boolean planted) {
        State s = (State) rt.st();
        class_1309 h = s.host;
        // Returns 0 without dealing when there is no host, nothing to deal, or a mirrored hit is
        // already in flight; the guard stops a host hit re-entering onDamaged/onIncoming and
        // mirroring back forever.
        if (h == null || amount <= 0 || mirroring) return 0;
        // Set before the hit and cleared in finally, so a throwing Combat.hit never leaves
        // mirroring stuck on and every later mirror silently returning 0.
        mirroring = true;
        float dealt = 0;
        try {
            Hit hit = Hit.of(rt.p, h, amount).stun(stun).flags(0x90 | extraFlags);
            if (planted || (extraFlags & 0x1000) != 0) hit.slot(rt.now() < s.deepUntil ? Slot.SPECIAL_2 : Slot.SIGNATURE);
            hit.origin = h.method_19538();
            if (Combat.hit(hit)) {
                dealt = hit.dealt;
                // Spite is credited on HP actually dealt, not the requested amount; e.g. 3
                // requested but 2 landed gives +4 Spite.
                rt.addResource(MIRROR * dealt);  // host pain feeds Spite
            }
        } finally { mirroring = false; }
        // Particles and sound play even when the hit did not land; only the pain label depends on
        // dealt > 0.
        rt.level().method_14199(PAIN, h.method_23317(), h.method_23318() + h.method_17682() * 0.9, h.method_23321(), 10, 0.25, 0.15, 0.25, 0.05);
        rt.soundAt(h.method_19538(), class_3417.field_17614, 0.9f, 1.5f);
        if (dealt > 0) painLabel(rt, h, dealt);
        return dealt;
    }

    /** A blow the host landed on you: part of it (STRUCK_SHARE, at most STRUCK_MAX) goes straight
     *  back to the host, the rest is banked as Debt. Limited by the MIRROR_CAP budget. */
    static void struck(StandRuntime rt, float pain) {
        State s = (State) rt.st();
        float left = MIRROR_CAP - s.mirrored;
        if (left <= 0 || pain <= 0) return;
        // Only the part inside the remaining MIRROR_CAP budget counts; e.g. mirrored 14, pain 6
        // uses m = 2.
        float m = Math.min(left, pain);
        s.mirrored += m;
        // Half of m, capped at 4, goes back now; e.g. m = 10 sends 4, and if all 4 land the other
        // 6 becomes Debt.
        float felt = mirror(rt, Math.min(STRUCK_MAX, m * STRUCK_SHARE), 0, 0, true);
        // Whatever the host did not actually take (blocked, reduced, or over STRUCK_MAX) is
        // banked, so m is always split between felt and Debt.
        s.debt += Math.max(0, m - felt);
        linkLabels(rt);
    }

    /** Other pain: mirrored onto the host within the MIRROR_CAP budget; whatever doesn't land is banked as Debt. */
    static void bank(StandRuntime rt, float pain) {
        State s = (State) rt.st();
        float left = MIRROR_CAP - s.mirrored;
        if (left <= 0 || pain <= 0) return;
        float m = Math.min(left, pain);
        s.mirrored += m;
        // Unlike struck, the whole budgeted amount is attempted at once; only the part that fails
        // to land becomes Debt.
        float felt = mirror(rt, m, 0, 0x1000);
        s.debt += Math.max(0, m - felt);
        linkLabels(rt);
    }

    /** Best target inside a cone around {@code dir}: smallest angle-weighted distance, players preferred. */
    static class_1309 frontTarget(StandRuntime rt, class_243 from, class_243 dir, double range, double coneDeg) {
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            class_243 to = e.method_33571().method_1020(from);
            // An entity essentially at the origin point is returned at once, since its direction
            // is undefined.
            if (to.method_1027() < 1e-4) return e;
            // The dot product is clamped to [-1, 1] so rounding cannot push acos out of its domain
            // and yield NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(dir.method_1029())))));
            if (ang > coneDeg) continue;
            // Each degree off-axis costs 0.3 blocks and non-players carry a 4-block penalty, so a
            // player slightly farther is preferred.
            double score = ang * 0.3 + to.method_1033() + (e instanceof class_1657 ? 0 : 4);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Is the entity guarding (stand guard or blocking) and facing {@code from}? */
    static boolean guardingAgainst(class_1309 e, class_243 from) {
        StandRuntime ert = StandManager.get(e);
        boolean guard = ert != null && ert.guarding || e.method_6039();
        return guard && Combat.isFront(e, from);
    }

    // ---- entity hooks ----

    @Override public int hudFlags(StandRuntime rt) { return linked(rt) ? 1 : 0; }
    /**
     * Rounds up the remaining link ticks to whole seconds for the HUD.
     */
    @Override public int extra(StandRuntime rt) { State s = (State) rt.st(); return linked(rt) ? (int) Math.ceil((s.linkUntil - rt.now()) / 20.0) : 0; }
    @Override public int variant(StandRuntime rt) { return linked(rt) ? 0b1000 : 0; } // 8 = planted

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        s.mote = null;
        unlink(rt, null);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Flag 64 marks ultimate hits, which give no +3 Spite.
        if (mirroring || hit.has(64)) return; // mirrored and ultimate hits don't feed Spite
        rt.addResource(3);
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        rt.addResource(4 * amount);
        // Spite is added before this check, so self-harm and mirrored damage still fill Spite at
        // +4 per HP even though they are not passed on.
        if (s.selfHarm || mirroring || !linked(rt)) return; // self-harm and mirrored hits are not passed on
        // Counts as the host's own blow only if onIncoming recorded the host as attacker on this
        // same tick; otherwise the pain is treated as other pain and banked.
        if (s.struckBy != null && s.struckBy == s.host && s.struckAt == rt.now()) {
            // The host struck you this tick: part of the blow goes straight back.
            struck(rt, amount * (rt.now() < s.deepUntil ? 4 : 2));
        } else bank(rt, amount * (rt.now() < s.deepUntil ? 4 : 2));
        // Cleared after use so a stale attacker cannot pair with a later, unrelated damage event
        // on another tick.
        s.struckBy = null;
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (!mirroring) {
            // Recorded so onDamaged (same tick) can tell whether the host struck you.
            s.struckBy = hit.has(0x1000) ? null : hit.attacker;
            s.struckAt = rt.now();
        }
        // Hostage Shield: halve non-ultimate hits; while planted, bank the avoided half (x2) as Debt.
        if (rt.action instanceof HostageShield && rt.now() < s.shieldUntil && hit.attacker != null
                && !mirroring && !hit.has(64)) {
            // Marks that the shield caught a blow, which HostageShield.tick reads to skip the
            // 14-tick whiff recovery.
            ActionData.of(rt).flag = true; // Shield caught a blow → no whiff recovery
            float saved = hit.damage * 0.5f;
            hit.damage -= saved;
            if (linked(rt)) {
                State st = (State) rt.st();
                // Shield banking draws on the same MIRROR_CAP budget as passive mirroring; with 16
                // already used nothing is added.
                float room = Math.max(0, MIRROR_CAP - st.mirrored);
                // The avoided half is doubled; e.g. a 6-damage hit saves 3 and banks 6, or less if
                // the budget is smaller.
                float add = Math.min(room, saved * 2);
                st.mirrored += add;
                st.debt += add;
                linkLabels(rt);
                rt.sound(class_3417.field_15008, 1f, 1.4f);
                if (hit.attacker instanceof class_1657 pl)
                    pl.method_7353(class_2561.method_43470("\"Hit me and you hurt yourself!\""), true);
            }
        }
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        if (s.mote != null) moteTick(rt, s);
        if (s.host == null) return;
        class_1309 h = s.host;
        // The link ends if the host died, was removed, changed dimension, or the timer ran out.
        if (!h.method_5805() || h.method_31481() || h.method_37908() != rt.level() || now >= s.linkUntil) {
            unlink(rt, "Lovers crawled out of your head");
            return;
        }
        if (h.method_5739(rt.p) > LINK_RANGE) { unlink(rt, "Out of Lovers' reach"); return; }
        // Guard-held ticks on the host build toward a shake-off.
        if (guardingAgainst(h, h.method_19538().method_1019(h.method_5720()))) {
            s.shake++;
        } else if (!Status.of(h).locked(rt.now())) {
            // Decays only while the host isn't locked.
            s.shake = Math.max(0, s.shake - 1);
        }
        // Sixteen guard ticks shake Lovers out; decay is only one per tick, so broken guarding
        // still accumulates.
        if (s.shake >= SHAKE_TICKS) {
            unlink(rt, "You shook Lovers out!");
            rt.deny("Lovers was shaken out");
            return;
        }
        if (now % 10 == 0) linkLabels(rt);
        // A zero-amount call flushes pending pain once hits stop, since painLabel only shows after
        // the throttle window.
        if (s.painUnshown > 0 && now - s.painTagAt >= 10) painLabel(rt, h, 0); // flush blended host-pain once the hits stop
        // host ambience, heavier while they owe Debt
        if (now % 15 == 0)
            rt.level().method_14199(MOTE, h.method_23317(), h.method_23318() + h.method_17682() + 0.25, h.method_23321(), 2, 0.12, 0.05, 0.12, 0);
        if (s.debt > 0 && now % 5 == 0)
            rt.level().method_14199(PAIN, h.method_23317(), h.method_23318() + h.method_17682() + 0.3, h.method_23321(), 1 + (int) s.debt, 0.15, 0.1, 0.15, 0);
    }

    private static void moteTick(StandRuntime rt, State s) {
        class_243 prev = s.mote;
        // Gentle homing onto the nearest valid head in the travel cone.
        class_1309 t = frontTarget(rt, prev, s.moteDir, 10, 40);
        if (t != null) {
            class_243 want = t.method_33571().method_1020(prev).method_1029();
            // Steers 14% of the way toward the target each tick, so turns are gradual rather than
            // instant.
            class_243 nd = s.moteDir.method_1019(want.method_1020(s.moteDir).method_1021(0.14)).method_1029();
            s.moteDir = nd;
        }
        class_243 next = prev.method_1019(s.moteDir.method_1021(MOTE_SPEED));
        s.moteTravel += MOTE_SPEED;
        class_243 wall = Hitbox.blockHit(rt.level(), prev, s.moteDir, MOTE_SPEED, rt.p);
        rt.level().method_14199(MOTE, next.field_1352, next.field_1351, next.field_1350, 2, 0.03, 0.03, 0.03, 0);
        if (rt.now() % 4 == 0) rt.soundAt(next, class_3417.field_20605, 0.35f, 2f);
        // The mote dies on a wall or after 18 blocks of travel, which at 0.9 per tick is 20 ticks.
        if (wall != null || s.moteTravel > 18) { s.mote = null; return; }
        s.mote = next;
        // Plant on the first entity the mote touches. Guarded → swatted away.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, next, 1.0)) {
            // The first entity in range consumes the mote whether it is planted or swatted.
            s.mote = null;
            if (guardingAgainst(e, next)) {
                rt.soundAt(next, class_3417.field_15150, 0.8f, 1.8f);
                rt.deny("Lovers was swatted away");
                return;
            }
            // Any previous host is unlinked first so its tags, Debt and budgets do not carry to
            // the new host.
            unlink(rt, null); // re-plant on someone new
            s.host = e;
            s.linkUntil = rt.now() + LINK_TICKS;
            s.mirrored = 0;
            s.shake = 0;
            // A zero-damage hit flagged 0xA0 marks contact without harming the new host.
            Combat.hit(Hit.of(rt.p, e, 0).flags(0xA0));
            rt.soundAt(e.method_19538(), class_3417.field_20606, 1f, 1.6f);
            linkLabels(rt);
            if (e instanceof class_1657 pl)
                pl.method_7353(class_2561.method_43470("Something crawled into your ear... (hold guard 0.8 s to shake it out)"), true);
            return;
        }
    }

    // ---- moves ----

    /** HEAVY: Pain Spike. Planted: you hurt yourself and the host takes it, plus all Debt.
     *  Unplanted: a 3-dmg kick so the kit isn't dead weight. */
    static final class PainSpike extends Move {
        PainSpike() {
            super("Pain Spike", 45);
            stamina = 8;
            info = "6-tick windup. Planted (host within 16, or 24 in sight): you take 1, the host takes 3 + all Debt (max 6), 8 stun; planted but out of reach, nothing happens. Unplanted: 3 dmg kick, 2.8 reach, 12 stun";
        }
        /**
         * Whether the move was started while linked is fixed here; losing the link by the windup
         * falls back to the kick only if it was unlinked at start.
         */
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt).flag = linked(rt); rt.anim(3); rt.windup(6); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 6) {
                if (d.flag && linked(rt)) {
                    // Planted but out of reach, nothing is dealt, a recovery is applied, and the
                    // move runs its normal length.
                    if (!reaches(rt)) { rt.deny("Too far for the host to feel it (16 blocks, or 24 in sight)"); rt.recover(8); return t < 14; }
                    rt.anim(7);
                    rt.sound(class_3417.field_15115, 0.8f, 1.4f);
                    selfHarm(rt, 1f, 3f, 8, 0);
                } else {
                    rt.anim(12);
                    if (Strike.of(3).reach(2.8).stun(12).push(1.0).sound(class_3417.field_14999, 1.1f)
                            .hit(rt).isEmpty()) rt.recover(10);
                }
            }
            return t < 14;
        }
        @Override public String label(int f) { return (f & 1) != 0 ? "Pain Spike" : "Shin Kick"; }
    }

    /** SIGNATURE: Infiltrate — send a homing mote into a head. Costs Spite. */
    static final class Infiltrate extends Move {
        Infiltrate() { super("Infiltrate", 160); resourceCost = INFILTRATE_COST; stamina = 6;
            info = "30 Spite: a homing mote (0.9 b/t, 18 blocks). Reaching a head plants Lovers for 15 s (24-block leash): pain you take reaches the host x2, 16 HP per planting. A blow the host lands on you comes straight back to them at x1 (max 4 a blow); other pain is echoed as damage over time; the rest is banked as Debt. A guard facing it swats it away"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < INFILTRATE_COST) { rt.deny("Needs " + INFILTRATE_COST + " Spite"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(INFILTRATE_COST);
            rt.anim(11);
            rt.windup(6);
            rt.sound(class_3417.field_20605, 0.8f, 2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                State s = (State) rt.st();
                s.moteDir = rt.look();
                s.mote = rt.p.method_33571().method_1019(rt.look().method_1021(1.2)).method_1031(0.0, -0.3, 0.0);
                s.moteTravel = 0;
            }
            return t < 8;
        }
    }

    /** SPECIAL 1: Crack Knuckles — after a windup you hurt yourself; planted, the host takes it
     *  x3.75 plus all Debt. */
    static final class CrackKnuckles extends Move {
        CrackKnuckles() { super("Crack Knuckles", 50); info = "6-tick windup: you take 1 (+4 Spite). Planted (host within 16, or 24 in sight): the host takes 3.75 + all Debt (max 6), unblockable, 10 stun. Self-harm delivers at most 18 HP per planting"; }
        @Override public boolean start(StandRuntime rt) { rt.anim(7); rt.windup(6); rt.sound(class_3417.field_21874, 1.0f, 1.6f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) { rt.sound(class_3417.field_21872, 1.2f, 1.8f);
                selfHarm(rt, 1f, 3.75f, 10, 0); }
            return t < 10;
        }
    }

    /** Hurt yourself for {@code self}; if it lands and the host is reachable, the host takes
     *  {@code self * mult} plus all Debt (capped per hit and by the SELF_CAP budget, except for the ultimate). */
    static void selfHarm(StandRuntime rt, float self, float mult, int stun, int extraFlags) {
        State s = (State) rt.st();
        // Set before the hit and reset in finally so onDamaged sees it during exactly this hit and
        // never leaves it stuck on.
        s.selfHarm = true; // keeps onDamaged from mirroring or banking this hit
        boolean landed;
        try { landed = Combat.hit(Hit.of(null, rt.p, self).flags(0x90)); }
        finally { s.selfHarm = false; }
        rt.particles(PAIN, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.6)).method_1031(0.0, 0.9, 0.0), 6, 0.15, 0.02);
        // The self-inflicted hit must land first; a blocked or cancelled self-hit cashes nothing
        // and keeps the Debt.
        if (!landed || !linked(rt)) return;
        if (!reaches(rt)) { rt.deny("Too far for the host to feel it"); return; }
        boolean ult = (extraFlags & 0x40) != 0; // ultimate: outside the self-harm budget
        // All banked Debt is added; e.g. self 1 x mult 3 plus Debt 4 asks for 7, which the per-hit
        // cap cuts to 6.
        float amount = self * mult + s.debt;       // unused Debt cashes in
        // The ultimate ignores SELF_CAP and does not add to selfMirrored, capping only at 10 per
        // use.
        if (ult) amount = Math.min(amount, 10);    // Lovers' Agony: its own cap
        else {
            // Capped by 6 per hit and by what remains of SELF_CAP; e.g. selfMirrored 15 leaves
            // room for only 3.
            amount = Math.min(Math.min(amount, 6f), SELF_CAP - s.selfMirrored); // at most 6 a hit, SELF_CAP per planting
            if (amount <= 0) { rt.deny("The host is numb to you (18 HP this planting)"); return; }
            s.selfMirrored += amount;
        }
        // Debt is cleared even when the cap cut part of it off, so the excess is lost rather than
        // carried over.
        s.debt = 0;
        mirror(rt, amount, stun, extraFlags);
        linkLabels(rt);
    }

    /** SPECIAL 2: Deeper Nerve — for 5 s, pain you take reaches the host x4. 30 Spite. */
    static final class DeeperNerve extends Move {
        DeeperNerve() { super("Deeper Nerve", 300); resourceCost = 30; info = "Planted, 30 Spite: for 5 s, pain you take reaches the host x4 instead of x2 (still within the 16-HP passive cap, mostly banked as Debt)"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Returning false from start on failure applies a short cooldown and recovery so the
            // slot is not spammed.
            if (!linked(rt) || rt.resource < 30) { rt.deny(!linked(rt) ? "Plant Lovers first" : "Needs 30 Spite"); rt.setCooldown(Slot.SPECIAL_2, 10); rt.recover(8); return false; }
            rt.spendResource(30);
            // 100 ticks is the 5 seconds during which onDamaged multiplies pain by 4 instead of 2.
            s.deepUntil = rt.now() + 100;
            rt.anim(7);
            rt.soundAt(s.host.method_19538(), class_3417.field_28081, 1f, 1.4f);
            if (s.host instanceof class_1657 pl)
                pl.method_7353(class_2561.method_43470("A needle of pain digs into your head... (hold guard!)"), true);
            return false;
        }
    }

    /** DEFENSIVE: Hostage Shield — for 12 ticks incoming hits are halved (handled in onIncoming);
     *  while planted the avoided half is banked as Debt. */
    static final class HostageShield extends Move {
        HostageShield() { super("Hostage Shield", 120); info = "12 ticks: hits on you (not ultimates) deal half damage. Planted: the half you avoided is banked in the host as Debt (x2). Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); ((State) rt.st()).shieldUntil = rt.now() + 12;
            rt.anim(6); rt.sound(class_3417.field_15139, 0.8f, 1.6f); return true;
        }
        /**
         * Tick 13 is the first tick after the 12-tick shield window; recovery applies only if no
         * blow was caught.
         */
        @Override public boolean tick(StandRuntime rt, int t) { if (t == 13 && !ActionData.of(rt).flag) rt.recover(14); return t <= 12; }
        /**
         * The window is closed on any end, including an interrupted move, so onIncoming stops
         * halving.
         */
        @Override public void end(StandRuntime rt, boolean i) { ((State) rt.st()).shieldUntil = 0; }
    }

    /** MOBILITY: Coward's Retreat — a fast backward hop + speed. */
    static final class CowardsRetreat extends Move {
        CowardsRetreat() { super("Coward's Retreat", 70); stamina = 10; info = "Hop 4 blocks backward, then +20% speed for 2 s"; }
        @Override public boolean start(StandRuntime rt) {
            class_243 back = rt.flatLook().method_1021(-1);
            rt.velocity(new class_243(back.field_1352 * 0.9, 0.38, back.field_1350 * 0.9));
            rt.p.method_6092(new class_1293(class_1294.field_5904, 40, 0, false, false));
            rt.anim(20);
            rt.sound(class_3417.field_14581.comp_349(), 1f, 1.4f);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11203, f.field_1352, f.field_1351 + 0.1, f.field_1350, 6, 0.3, 0.05, 0.3, 0.01);
            return false;
        }
    }

    /** ULTIMATE: Lovers' Agony — 50 Spite, a 30-tick telegraph the host is warned about, then a
     *  big self-harm into the host; Lovers leaves afterwards. */
    static final class LoversAgony extends Move {
        LoversAgony() { super("Lovers' Agony", 800); resourceCost = AGONY_COST; info = "Planted, 50 Spite: 30-tick telegraph (the host is warned), then you take 2 and the host takes 8 + Debt (max 10, unblockable, 20 stun; host within 16 or in sight); Lovers leaves. Stunning you or shaking Lovers out stops it"; }
        @Override public boolean start(StandRuntime rt) {
            if (!linked(rt) || rt.resource < AGONY_COST) { rt.deny(!linked(rt) ? "Plant Lovers first" : "Needs " + AGONY_COST + " Spite"); rt.setCooldown(Slot.ULTIMATE, 20); rt.recover(8); return false; }
            rt.spendResource(AGONY_COST);
            rt.anim(3);
            rt.windup(30);
            rt.sound(class_3417.field_15075, 1f, 0.5f);
            State s = (State) rt.st();
            if (s.host instanceof class_1657 pl)
                pl.method_7353(class_2561.method_43470(rt.p.method_5477().getString() + " raises a knife over their own hand... (hold guard!)"), true);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // If the link breaks during the telegraph the move ends with recovery; Spite is not
            // refunded.
            if (!linked(rt)) { rt.recover(10); return false; } // shaken out mid-windup
            if (t < 30 && t % 3 == 0) {
                class_1309 h = s.host; // the host sees it coming
                rt.level().method_14199(PAIN, h.method_23317(), h.method_23318() + h.method_17682() + 0.4, h.method_23321(), 4, 0.2, 0.1, 0.2, 0.01);
                class_243 hand = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0.0, 0.9, 0.0);
                rt.level().method_14199(class_2398.field_11205, hand.field_1352, hand.field_1351, hand.field_1350, 2, 0.1, 0.1, 0.1, 0);
            }
            if (t == 30) {
                rt.anim(13);
                rt.sound(class_3417.field_15213, 1.2f, 0.8f);
                selfHarm(rt, 2f, 4f, 20, 0x40);
                // Lovers leaves even if selfHarm dealt nothing because the self-hit failed or the
                // host was out of reach.
                unlink(rt, "Lovers leaves you, satisfied");
            }
            return t < 36;
        }
    }
}
