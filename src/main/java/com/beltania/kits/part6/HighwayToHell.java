/*
 * Runs a pain-sharing stand kit that chains one foe to the user and sends damage down that chain.
 * The chain is made by Latch, or by Noose when the user is unchained. link builds a chain line and
 * a hook body, and unlink tears both down and clears State. While the chain lasts, sharePain
 * passes the user's self-damage down it, onIncoming sends part of each blow from the chained foe
 * back to them, and tick keeps the hook at the chain's middle and breaks the chain on expiry,
 * distance, death or desummon. The hook's strikes go through struckHook and then strikeHook, a
 * tick later, so that onIncoming has time to record whether the same blow also landed on the user.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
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
import com.beltania.stand.StandRuntime;

/**
 * PART 6 — Highway to Hell ("Despair" resource, start 40).
 *
 * Chains a foe to the user: pain the user deals to themselves is passed down the chain
 * (multiplied), 70% of each blow the chained foe lands on the user comes back on them
 * (2.5 HP per second at most), and the hook riding the chain's middle breaks the chain
 * once it has been struck twice. The kit's own moves never take the user below 2 HP.
 */
public class HighwayToHell extends StandKit {

    /** Rust pain particles. */
    static final net.minecraft.class_2390 RUST =
            new net.minecraft.class_2390(new org.joml.Vector3f(0.55f, 0.12f, 0.10f), 0.8f);
    /** Ash/wind streaks. */
    static final net.minecraft.class_2390 ASH =
            new net.minecraft.class_2390(new org.joml.Vector3f(0.25f, 0.22f, 0.22f), 0.9f);
    /** Chain line color (dark rust). */
    static final int CHAIN_COLOR = 0xFF7A1E1A;
    /** Rope line color (warm tan; noose). */
    static final int ROPE_COLOR = 0xFFB89A6A;

    /**
     * Keys for Tags.show and Tags.clear: K_LINK marks the chained foe, K_SELF is the user's hook
     * readout, K_PAIN is used by Shared Pain and the mirror callout, K_ULT by the signature and
     * ultimate windups, and K_FALL by Already Falling.
     */
    static final String K_LINK = "hth_link";
    static final String K_SELF = "hth_self";
    static final String K_PAIN = "hth_pain";
    static final String K_ULT = "hth_ult";
    static final String K_FALL = "hth_fall";

    /** The user's own moves never take them below this much HP. */
    static final float FLOOR = 2f;
    /** Chain duration (200 ticks = 10 s). */
    static final int LINK_TICKS = 200;
    /** The hook holds against two breaks. */
    static final int HOOK_HP = 2;
    /** Separation that breaks the chain (blocks). */
    static final double LINK_MAX = 20.0;
    /** Highway to Hell (signature) windup (ticks). */
    static final int LATCH_WINDUP = 6;

    /** Share ratio: the chained foe takes 2 times what the user took. */
    static final float SHARE_RATIO = 2.0f;
    /** "70% of it comes back on them", at most MIRROR_CAP per second. */
    static final float MIRROR = 0.70f;
    /**
     * The cap is per 20-tick window in onIncoming. A 3 dmg blow mirrors min(2.1, 2.5) = 2.1, and a
     * second 3 dmg blow in the same window gets only min(2.1, 2.5 - 2.1) = 0.4.
     */
    static final float MIRROR_CAP = 2.5f;

    /**
     * Per-runtime state, returned by newState and reached through rt.st(). linked, chain and hook
     * describe one chain at a time, and unlink nulls all three together.
     */
    static final class State {
        net.minecraft.class_1309 linked;
        /**
         * Absolute tick at which tick() lets the chain fall away; it is set to now + LINK_TICKS on
         * each link.
         */
        int linkUntil;
        LineEntity chain;
        BatchAUtil.Body hook;
        /**
         * Counts down from HOOK_HP in strikeHook; at 0 or below the chain breaks.
         */
        int hookHp;
        // when the hook was last struck, and who last hit the user and when: a blow that
        // also lands on the user doesn't count against the hook
        int hookStruckAt = -1000;
        /**
         * Written by onIncoming for every blow from someone other than the user. struckHook
         * compares these against a strike's tick to tell a clip from a real hook hit.
         */
        int userHitAt = -1000;
        net.minecraft.class_1297 userHitBy;
        /**
         * Whether the strike recorded at hookStruckAt already paid the severe cost of 2, so a
         * later same-tick strike can only add the difference.
         */
        boolean hookStruckSevere;
        // the mirror's 1 s window + Already Falling's expiry
        int mirrorWindow = -1000;
        /**
         * Damage already mirrored since mirrorWindow; it is reset to 0 when a new 20-tick window
         * opens.
         */
        float mirrored;
        /**
         * Tick at which Already Falling's window closes. It is zeroed once a hit is caught and
         * when the move ends, so only one hit per use is halved.
         */
        int fallUntil;
        /** ULT nooses currently on screen (one per roped fighter); see clearNooses(). */
        final java.util.List<LineEntity> nooses = new java.util.ArrayList<>();
    }

    /**
     * Sets the identity fields and binds each slot to its move; the jab is a three-strike ChainJab
     * whose last strike stuns twice as long and pushes.
     */
    public HighwayToHell() {
        super("highway_to_hell", "Highway to Hell");
        this.rig = RigFamily.OBJECT;
        this.palette = new int[]{0x6B2FA0, 0xC2338F, 0xD9B8FF, 0xFF66D9};
        this.resourceName = "Despair";
        this.resourceColor = 0xFFB33A2E;
        this.resourceHow = "Despair comes from pain: +6 for every HP you take from Shared Pain or the ultimate, +2.5 per HP of every blow an enemy lands on you, +2 per blow that comes back on the one you are chained to. Spend it on Highway to Hell's chain (20) and the ultimate (60). Your own moves never take you below 2 HP.";
        this.role = "Pain-sharing duelist";
        this.canonStats = "CCBCCE";
        this.user = "Thunder McQueen";
        this.part = 6;
        this.plan = "Chain someone to you, then hurt yourself so it hurts them more - and dare them to hit you, because 70% of it comes back - until they find the hook on the chain and break it.";
        set(Slot.JAB, new ChainJab("Propeller Rakes", 3, 5,
                        Strike.of(1.5f).reach(3.0).stun(6).sound(net.minecraft.class_3417.field_14706, 1.3f),
                        Strike.of(1.7f).reach(3.0).stun(6).sound(net.minecraft.class_3417.field_14706, 1.2f),
                        Strike.of(2.1f).reach(3.1).stun(12).push(0.6)
                                .sound(net.minecraft.class_3417.field_14840, 0.9f))
                        .info("3 whirling propeller rakes, 3 reach: 1.5 / 1.7 / 2.1 dmg (6 / 6 / 12 stun)"));
        set(Slot.HEAVY, new HookSlash());
        set(Slot.SIGNATURE, new Latch());
        set(Slot.SPECIAL_1, new Yank());
        set(Slot.SPECIAL_2, new SharedPain());
        set(Slot.DEFENSIVE, new AlreadyFalling());
        set(Slot.MOBILITY, new LeapOfFaith());
        set(Slot.ULTIMATE, new Noose());
    }

    /**
     * Each runtime gets its own State, so two users of this kit never share a chain; Despair
     * starts at 40.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 40f; }

    /**
     * Counts as chained only if a foe is stored and the chain line exists and method_31481 reports
     * false for it. A stored foe whose line is gone reads as unchained here, and tick then unlinks
     * it.
     */
    static boolean linked(StandRuntime rt) {
        State s = (State) rt.st();
        return s.linked != null && s.chain != null && !s.chain.method_31481();
    }

    /**
     * Bit 1 of the HUD flags is what Yank.label reads to show "Yank" rather than "Hook Lash".
     */
    @Override public int hudFlags(StandRuntime rt) { return linked(rt) ? 1 : 0; }

    // =======================================================================
    // The chain
    // =======================================================================

    /** Lock the chain onto a target: a visible chain + a hook in the middle with 2 HP —
     *  a struck hook breaks the chain (a blade/fire counts twice). */
    static void link(StandRuntime rt, net.minecraft.class_1309 e) {
        // Drops any earlier chain first, with no message to the old foe, so relinking replaces the
        // chain instead of leaving a second line and hook behind.
        unlink(rt, null);
        State s = (State) rt.st();
        LineEntity l = Shots.line(rt, 5, CHAIN_COLOR);
        // The line runs from the user at 1.0 of their height factor to the foe at 60% of their
        // height.
        l.startAt(rt.p, 1.0f).endAt(e, e.method_17682() * 0.6f);
        l.hp = 99;                                       // the CHAIN itself doesn't break
        // a strike on the chain counts against the hook
        l.listener = (line, by, tags) -> struckHook(rt, by, (tags & 0x404) != 0);
        Shots.addLine(rt, l);
        s.linked = e;
        s.chain = l;
        s.linkUntil = rt.now() + LINK_TICKS;
        s.hookHp = HOOK_HP;
        // The hook is a separate body of size 0.45 at the chain's middle, and it reports to the
        // same struckHook as the line, so hitting either one counts.
        s.hook = BatchAUtil.body(rt, mid(rt, e), 0.45f,
                (by, t) -> struckHook(rt, by, (t & 0x404) != 0));
        rt.sound(net.minecraft.class_3417.field_24063, 1.4f, 0.6f);
        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24062, 1.2f, 0.7f);
        // The tag shows the full 10 s when the chain is made; tick refreshes it with the time
        // left.
        Tags.show(e, K_LINK, "CHAINED: SHARES THEIR PAIN " + BatchAUtil.secs(LINK_TICKS),
                0xFFFF5A5A, 15);
    }

    /**
     * Point halfway between the user and the foe, both lifted 0.6. tick keeps the hook 0.3 below
     * it and draws rust particles here.
     */
    static net.minecraft.class_243 mid(StandRuntime rt, net.minecraft.class_1309 e) {
        return rt.p.method_19538().method_1031(0, 0.6, 0).method_35590(
                e.method_19538().method_1031(0, 0.6, 0), 0.5);
    }

    /**
     * A strike on the hook or chain. Resolved a tick later: if the same attacker also
     * hit the user by then, the blow only clipped the hook and doesn't count.
     */
    static void struckHook(StandRuntime rt, net.minecraft.class_1297 by, boolean severe) {
        // The strike tick is captured now so that the deferred check and strikeHook's same-tick
        // test both use it, not the later tick the task runs on.
        int at = rt.now();
        rt.schedule(1, () -> {
            State s = (State) rt.st();
            // Example: the foe swings at tick 100 and the blow touches both the hook and the user.
            // onIncoming sets userHitBy to the foe and userHitAt to 100, so at tick 101 the check
            // 100 >= 100 skips the hook. A strike with a null attacker always counts.
            if (by != null && by == s.userHitBy && s.userHitAt >= at) return;
            strikeHook(rt, severe, at);
        });
    }

    /**
     * Charges the hook for one strike; it only acts while linked(rt) holds.
     */
    static void strikeHook(StandRuntime rt, boolean severe, int now) {
        State s = (State) rt.st();
        if (!linked(rt)) return;
        // one strike per tick: a severe strike in the same tick only adds the difference
        net.minecraft.class_243 at;
        // Example, hookHp 2: a normal strike at tick 50 leaves 1, and a severe strike also at 50
        // upgrades it to 0 and breaks the chain. A severe strike then a normal one at the same
        // tick costs only 2, and repeats of the same tier cost nothing more.
        if (now == s.hookStruckAt) {
            if (!severe || s.hookStruckSevere) return;                       // same-tick dupes / same tier
            s.hookStruckSevere = true;
            s.hookHp--;                                                      // upgrade: +1 (already paid 1)
        } else {
            s.hookStruckAt = now;
            s.hookStruckSevere = severe;
            s.hookHp -= severe ? 2 : 1;
        }
        // Sound and particles play at the hook, or at the user if there is no hook body.
        at = s.hook != null ? s.hook.method_19538().method_1031(0, 0.3, 0)
                : rt.p.method_19538();
        rt.soundAt(at, net.minecraft.class_3417.field_24065, 1.0f, 1.4f);
        rt.level().method_14199(net.minecraft.class_2398.field_11205, at.field_1352,
                at.field_1351, at.field_1350, 6, 0.15, 0.15, 0.15, 0.1);
        // The chain breaks only once the hook is used up; a strike that leaves hookHp above 0 only
        // shows effects.
        if (s.hookHp <= 0) unlink(rt, "CHAIN BROKEN");
    }

    /** Break the chain, optionally telling the chained foe why. */
    static void unlink(StandRuntime rt, String why) {
        // Can be called when unchained; each step checks its own field, which is why link, tick,
        // onDesummon and onRemove all call it freely.
        State s = (State) rt.st();
        if (s.linked != null) {
            Tags.clear(s.linked, K_LINK);
            // The reason tag replaces the chained tag only when a reason is given and the foe
            // passes method_5805.
            if (why != null && s.linked.method_5805())
                Tags.show(s.linked, K_LINK, why, 0xFFF0F0F0, 16);
        }
        if (s.chain != null && !s.chain.method_31481()) s.chain.method_31472();
        BatchAUtil.remove(s.hook);
        s.hook = null;
        s.chain = null;
        s.linked = null;
    }

    /**
     * The pain-share core, used by Shared Pain and the ultimate. Takes [amount] off the
     * user (never below FLOOR; +6 Despair per HP taken) and, if chained to a living foe,
     * deals them what was taken × [ratio] down the chain. Returns the self-damage actually
     * taken (0 if the floor stopped it).
     */
    static float sharePain(StandRuntime rt, float amount, float ratio, int stun, int extraFlags) {
        // BatchAUtil.selfHarm takes at most amount and keeps the user at FLOOR, per this kit's
        // rule. With 2.8 HP and amount 1.2, for example, taken is 0.8, which gives +4.8 Despair
        // and, at ratio 2, a 1.6 hit down the chain.
        float taken = BatchAUtil.selfHarm(rt.p, amount, FLOOR);
        if (taken > 0) {
            rt.addResource(taken * 6f);                        // +6 Despair per HP you lose to pain
            rt.sound(net.minecraft.class_3417.field_15115, 0.9f, 0.8f);
            net.minecraft.class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8))
                    .method_1031(0, 0.2, 0);
            rt.level().method_14199(RUST, at.field_1352, at.field_1351, at.field_1350,
                    6, 0.25, 0.1, 0.25, 0.01);                  // the pain welling out
        }
        State s = (State) rt.st();
        // The foe's hit scales with what was actually taken, not with the amount asked for, so a
        // user held at the floor sends nothing.
        if (taken > 0 && linked(rt) && BatchAUtil.alive(s.linked, rt)) {
            net.minecraft.class_1309 e = s.linked;
            Hit h = Hit.of(rt.p, e, taken * ratio).slot(rt.curSlot).via(s.chain)
                    .stun(stun).flags(0x90 | extraFlags);
            h.origin = e.method_19538();
            // The rust burst and sound play only when Combat.hit reports the blow landed.
            if (Combat.hit(h)) {
                rt.level().method_14199(RUST, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                        10, 0.3, 0.4, 0.3, 0.02);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24062, 1.2f, 0.6f);
            }
        }
        // The return value reflects self-damage even if the blow on the foe did not land; callers
        // use it to detect the floor.
        return taken;
    }

    // =======================================================================
    // Tick: the chain's 20-block break + the hook riding its middle
    // =======================================================================

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        if (s.linked != null) {
            net.minecraft.class_1309 e = s.linked;
            // Any one of these breaks the chain: dead foe, missing line, expiry, more than 20
            // blocks apart, or stand not summoned. Expiry takes priority for the message, so a
            // chain that expires and is also too far shows "THE CHAIN FALLS AWAY".
            if (!BatchAUtil.alive(e, rt) || s.chain == null || s.chain.method_31481()
                    || now >= s.linkUntil || e.method_5739(rt.p) > LINK_MAX || !rt.summoned) {
                unlink(rt, now >= s.linkUntil ? "THE CHAIN FALLS AWAY" : "CHAIN BROKEN");
            } else {
                // the hook rides the middle of the chain
                BatchAUtil.place(s.hook, mid(rt, e).method_1031(0, -0.3, 0));
                // Every 10 ticks both tags are rebuilt, showing the foe's time left and the user's
                // hook HP, for example "HOOK 1/2".
                if (now % 10 == 0) {
                    Tags.show(e, K_LINK, "CHAINED: SHARES THEIR PAIN "
                            + BatchAUtil.secs(s.linkUntil - now), 0xFFFF5A5A, 15);
                    Tags.show(rt.p, K_SELF, "CHAINED TO THEM: HOOK " + s.hookHp + "/" + HOOK_HP,
                            0xFFFF5A5A, 15);
                }
                if (now % 4 == 0) {
                    net.minecraft.class_243 m = mid(rt, e);
                    rt.level().method_14199(RUST, m.field_1352, m.field_1351, m.field_1350,
                            2, 0.08, 0.08, 0.08, 0);
                }
            }
        }
        // Clears the user's readout every 10 ticks after unlinking; it is skipped when
        // method_14239 holds, the case onRemove guards against.
        if (s.linked == null && now % 10 == 0 && !rt.p.method_14239())
            Tags.clear(rt.p, K_SELF);
        // the ropes never outlive the ultimate
        if (!s.nooses.isEmpty() && !(rt.action instanceof Noose)) clearNooses(rt);
    }

    /** Remove every live ULT rope and forget it. */
    static void clearNooses(StandRuntime rt) {
        // Lines already flagged by method_31481 are not touched again; the list is emptied either
        // way.
        State s = (State) rt.st();
        for (LineEntity l : s.nooses) if (!l.method_31481()) l.method_31472();
        s.nooses.clear();
    }

    // =======================================================================
    // Interactions
    // =======================================================================

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // +2 Despair per blow sent down the chain to the one you are chained to
        if (hit.target == s.linked && hit.has(16) && hit.has(128)) rt.addResource(2f);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Runs on each incoming hit before it lands; hit.stun and hit.damage changed here are what
        // the user receives.
        State s = (State) rt.st();
        // during the ultimate's windup, lighter blows (under 12 stun) don't stagger
        if (rt.action instanceof Noose && rt.now() < rt.windupUntil
                && hit.stun < 12 && !hit.has(32) && !hit.has(64))
            hit.stun = 0;
        int now = rt.now();
        net.minecraft.class_1309 attacker = hit.attacker;
        // remember who's hitting the user, so the same blow can't also break the hook
        float base = hit.damage;
        // The record is kept even for zero-damage blows, so a harmless touch on the user still
        // clears the hook of the same swing.
        if (attacker != null && attacker != rt.p) {
            s.userHitBy = attacker;
            s.userHitAt = now;
        }
        // Despair: +2.5 per HP of every blow an enemy lands on you
        if (attacker != null && attacker != rt.p && base > 0f && !hit.has(4096) && !BatchAUtil.teammate(rt, attacker))
            rt.addResource(base * 2.5f);

        // ---- Already Falling ----------------------------------------------
        boolean falling = rt.action instanceof AlreadyFalling && now < s.fallUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096);
        if (falling) {
            // Closing the window here means a second hit in the same window is taken in full;
            // setting the action flag stops Already Falling's whiff recovery.
            s.fallUntil = 0;
            ActionData.of(rt).flag = true;
            // Example: a 6 dmg hit is cut to 3, and when chained the other 3 go down the chain a
            // tick later.
            float half = hit.damage * 0.5f;
            hit.damage = half;
            Tags.show(rt.p, K_FALL, "ALREADY FALLING", 0xFFFF5A5A, 14);
            rt.sound(net.minecraft.class_3417.field_24061, 1.0f, 0.8f);
            if (linked(rt)) {
                // the other half goes down the chain to them, a tick later
                net.minecraft.class_1309 e = s.linked;
                float restore = half;
                rt.schedule(1, () -> {
                    State st = (State) rt.st();
                    // A tick later the chain may have broken or moved to another foe; the
                    // pass-through is dropped rather than sent to the wrong fighter.
                    if (!linked(rt) || st.linked != e || !BatchAUtil.alive(e, rt)) return;
                    Hit h = Hit.of(rt.p, e, restore).slot(Slot.DEFENSIVE).via(st.chain)
                            .flags(144);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                });
            } else {
                // unchained: you drop back ~2 blocks, velocity deferred a tick
                net.minecraft.class_243 away = rt.p.method_19538().method_1020(hit.origin);
                away = new net.minecraft.class_243(away.field_1352, 0, away.field_1350);
                away = away.method_1027() < 1.0e-4 ? rt.flatLook().method_1021(-1)
                        : away.method_1029();
                // safeDistance measures free space up to 2 blocks. The hop speed is a quarter of
                // that, capped at 0.5: 2 clear blocks give 0.5 and 1 block gives 0.25.
                double dd = BatchAUtil.safeDistance(rt.level(), rt.p.method_19538(), away,
                        2.0);
                net.minecraft.class_243 hop = away.method_1021(Math.min(0.5, dd * 0.25));
                // The velocity is applied a tick later with a 0.2 lift.
                rt.schedule(1, () -> rt.velocity(new net.minecraft.class_243(hop.field_1352, 0.2, hop.field_1350)));
            }
        }

        // ---- The 70% that comes back on the one you're chained to ---------
        // not for blows carried by something of theirs (other than a projectile) acting
        // more than 3 blocks away from them
        boolean remote = hit.via != null && hit.via != attacker
                && !(hit.via instanceof net.minecraft.class_1676)
                && attacker != null && hit.via.method_5739(attacker) > 3.0f;
        if (attacker != null && attacker == s.linked && linked(rt)
                && !hit.has(4096) && base > 0f && !remote) {
            // A new 20-tick window opens from the first mirrored blow after the old one runs out,
            // not on a fixed clock.
            if (now - s.mirrorWindow >= 20) { s.mirrorWindow = now; s.mirrored = 0; }
            // mirror only as much of this hit as the 1 s window still allows
            float back = Math.min(base * MIRROR, MIRROR_CAP - s.mirrored);
            // Remainders of 0.05 or less are dropped, which also ends mirroring once the window's
            // 2.5 is used up.
            if (back > 0.05f) {
                // The budget is charged now, so a deferred blow that later fails or is dropped
                // still counts against the window.
                s.mirrored += back;
                // deferred one tick, sent down the chain
                net.minecraft.class_1309 e = attacker;
                rt.schedule(1, () -> {
                    State st = (State) rt.st();
                    if (!linked(rt) || st.linked != e || !BatchAUtil.alive(e, rt)) return;
                    Hit h = Hit.of(rt.p, e, back).via(st.chain).flags(144);
                    h.origin = e.method_19538();
                    if (Combat.hit(h)) Tags.show(e, K_PAIN, "IT COMES BACK ON YOU", 0xFFFF5A5A, 14);
                });
            }
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) { unlink(rt, "CHAIN BROKEN"); }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Removal tears down the chain and ropes silently and closes Already Falling's window.
        unlink(rt, null);
        clearNooses(rt);
        s.fallUntil = 0;
        // no tag updates to a disconnected player
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_SELF);
            Tags.clear(rt.p, K_PAIN);
            Tags.clear(rt.p, K_ULT);
            Tags.clear(rt.p, K_FALL);
        }
    }

    // =======================================================================
    // H — Hook Slash
    // =======================================================================

    static final class HookSlash extends Move {
        HookSlash() {
            super("Hook Slash", 80);
            this.stamina = 8f;
            this.info = "8-tick windup: a hooked-arm rake in a 100-degree arc, 3.4 reach - 3.8 dmg, 12 stun. Whiff = 14 recovery";
        }

        /**
         * ActionData is reset so that its flag starts false and only this swing's contact counts.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(8);
            rt.sound(net.minecraft.class_3417.field_24064, 1.0f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 8) {
                rt.anim(14);
                rt.sound(net.minecraft.class_3417.field_14706, 1.2f, 0.6f);
                // The arc half-angle of 50 gives the 100-degree sweep in the info text, at 3.4
                // reach from chest height.
                for (net.minecraft.class_1309 e : Hitbox.arc(rt.level(), rt.p,
                        rt.p.method_19538().method_1031(0, 1.0, 0), rt.flatLook(), 3.4, 50.0)) {
                    Hit h = Hit.of(rt.p, e, 3.8f).stun(12).push(0.8).flags(1);
                    // The flag is set if any target in the arc took the hit, which cancels the
                    // whiff recovery below.
                    if (Combat.hit(BatchAUtil.safe(h))) d.flag = true;
                }
                net.minecraft.class_243 from = rt.p.method_33571();
                LineEntity.strikeAlong(rt.level(), from, from.method_1019(rt.look().method_1021(3.4)), 0.8, rt.p, 1025);
                // no contact: whiff recovery
                if (!d.flag) rt.recover(14);
            }
            // The move runs ticks 0 through 17.
            return t < 18;
        }
    }

    // =======================================================================
    // SIG — Latch
    // =======================================================================

    static final class Latch extends Move {
        Latch() {
            super("Highway to Hell", 140);
            this.stamina = 6f;
            this.resourceCost = 20f;
            this.info = "20 Despair, 6-tick windup (HIGHWAY TO HELL over you): the hook flies 7 blocks; the "
                    + "first foe it catches is CHAINED to you for 10 s (0.5 dmg). While chained: what you do to "
                    + "yourself is done to them, and 70% of each blow they land on you comes back on them "
                    + "(2.5 HP/s at most; not blows from a stand of theirs acting 3+ blocks away from them). The "
                    + "chain breaks at 20 blocks apart, or when the hook riding its middle is hit twice "
                    + "(once with a blade or fire) - by anyone; a blow that lands on you as well only clips "
                    + "it and doesn't count. Miss: nothing spent, 1.5 s cooldown";
        }

        /**
         * This only gates the start; Despair is checked again and spent only when the hook lands.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) { rt.deny("Needs 20 Despair"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(3);
            rt.windup(LATCH_WINDUP);
            Tags.show(rt.p, K_ULT, "HIGHWAY TO HELL", 0xFFFF5A5A, 10);
            rt.sound(net.minecraft.class_3417.field_24064, 1.2f, 0.5f);
            // A short preview chain is drawn at 0.5 ahead of the user; its life of windup plus 8
            // covers the throw.
            LineEntity l = Shots.line(rt, 5, CHAIN_COLOR);
            l.startAt(rt.p, 1.0f).endAt(rt.origin().method_1019(rt.look().method_1021(0.5)));
            l.life = LATCH_WINDUP + 8;
            Shots.addLine(rt, l);
            d.obj = l;
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            LineEntity l = d.obj instanceof LineEntity le ? le : null;
            net.minecraft.class_243 from = rt.origin();
            if (t <= LATCH_WINDUP && l != null && !l.method_31481())
                l.endAt(from.method_1019(rt.look().method_1021(Math.max(0.5, 7.0 * (t - 3) / 3.0))));
            if (t == LATCH_WINDUP) {
                rt.anim(8);
                Tags.clear(rt.p, K_ULT);
                // At release the preview is cut to 3 ticks of life so it does not outlast the
                // throw.
                if (l != null && !l.method_31481()) l.life = 3;
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 7.0, 0.8);
                // The 20 Despair is checked again because it can change during the windup; a
                // non-fighter hit counts as a miss.
                if (e != null && BatchAUtil.fighter(e) && rt.resource >= 20f) {
                    Hit h = Hit.of(rt.p, e, 0.5f).stun(6).flags(32);
                    // Despair is only spent when the hook lands
                    if (Combat.hit(h)) {
                        rt.spendResource(20f);
                        link(rt, e);
                        return t < LATCH_WINDUP + 4;
                    }
                }
                // miss: nothing spent, short cooldown
                BatchAUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
                rt.recover(12);
            }
            return t < LATCH_WINDUP + 4;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // The callout is cleared on interruption; it is already cleared at t = LATCH_WINDUP
            // otherwise.
            if (interrupted) Tags.clear(rt.p, K_ULT);
        }
    }

    // =======================================================================
    // SP1 — Yank (chain state depends on link state)
    // =======================================================================

    static final class Yank extends Move {
        Yank() {
            super("Yank", 70);
            this.stamina = 6f;
            this.info = "Chained: haul them 3 blocks toward you - 1.2 dmg, 10 stun. Unchained: a 6-tick "
                    + "windup, the hook cracks out 6 blocks on its chain - 2.9 dmg, 8 stun";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The branch is chosen once, at start, and stored in the flag so tick keeps the same
            // mode even if the chain breaks mid-move.
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            if (linked(rt)) {
                d.flag = true;
                net.minecraft.class_1309 e = s.linked;
                net.minecraft.class_243 toMe = rt.p.method_19538().method_1020(e.method_19538());
                // pull them to ~1.5 blocks away, at most 3 blocks
                Hit h = Hit.of(rt.p, e, 1.2f).via(s.chain).stun(10)
                        .push(Math.min(3.0, Math.max(0.0, toMe.method_1033() - 1.5)), 0.2)
                        .dir(toMe).flags(32);
                Combat.hit(BatchAUtil.safe(h));
                rt.anim(8);
                rt.sound(net.minecraft.class_3417.field_24062, 1.4f, 0.5f);
                return true;
            }
            rt.anim(9);
            rt.windup(6);
            rt.sound(net.minecraft.class_3417.field_24064, 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The chained Yank has no windup and ends after tick 7.
            if (d.flag) return t < 8;
            if (t == 6) {
                net.minecraft.class_243 from = rt.origin();
                net.minecraft.class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 6.0, rt.p);
                // The visible chain stops at the first block on the look ray, or at the full 6
                // blocks if none is in the way.
                net.minecraft.class_243 tip = wall != null ? wall : from.method_1019(rt.look().method_1021(6.0));
                LineEntity l = Shots.line(rt, 5, CHAIN_COLOR);
                l.startAt(rt.p, 1.0f).endAt(tip);
                l.life = 6;
                Shots.addLine(rt, l);
                // the lash stops at the first block in the way
                LineEntity.strikeAlong(rt.level(), from, tip, 0.5, rt.p, 1);
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 6.0, 0.6);
                boolean hit = e != null && Combat.hit(BatchAUtil.safe(Hit.of(rt.p, e, 2.9f).stun(8).push(0.5).flags(1)));
                rt.sound(net.minecraft.class_3417.field_24062, 1.2f, 0.9f);
                // Recovery applies only when no foe took the lash.
                if (!hit) rt.recover(10);
            }
            return t < 14;
        }

        /**
         * Uses bit 1 from hudFlags, so the label follows whether the user is chained.
         */
        @Override
        public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Yank" : "Hook Lash"; }
    }

    // =======================================================================
    // SP2 — Shared Pain
    // =======================================================================

    static final class SharedPain extends Move {
        SharedPain() {
            super("Shared Pain", 100);
            // This move sets no stamina cost, unlike the others.
            this.info = "8-tick windup (SHARED PAIN over you and whoever is chained): you take "
                    + "1.2 (never below 2 HP) and +6 Despair per HP; the one chained to you takes 2 times "
                    + "what you took - unblockable, 6 stun. Unchained it only builds Despair";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(8);
            State s = (State) rt.st();
            Tags.show(rt.p, K_PAIN, "SHARED PAIN", 0xFFFF5A5A, 10);
            if (linked(rt)) Tags.show(s.linked, K_PAIN, "SHARED PAIN", 0xFFFF5A5A, 10);
            rt.sound(net.minecraft.class_3417.field_24064, 1.0f, 0.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Ash puffs on ticks 0, 2, 4 and 6 of the windup.
            if (t < 8 && (t % 2) == 0) {
                net.minecraft.class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0)).method_1031(0, 0.6, 0);
                rt.level().method_14199(ASH, at.field_1352, at.field_1351, at.field_1350, 2, 0.15, 0.2, 0.15, 0);
            }
            if (t == 8) {
                rt.anim(13);
                // A 1.2 self-cut at ratio 2 sends up to 2.4 down the chain with 6 stun; when
                // unchained, only the Despair gain happens.
                float taken = sharePain(rt, 1.2f, SHARE_RATIO, 6, 0);
                // Shown only when the floor let nothing through, which is the case at 2 HP or
                // less.
                if (taken <= 0) BatchAUtil.tell(rt.p, "You can't take any more");
            }
            return t < 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // cut short: clear the tells
            if (interrupted) {
                Tags.clear(rt.p, K_PAIN);
                if (s.linked != null) Tags.clear(s.linked, K_PAIN);
            }
        }
    }

    // =======================================================================
    // DEF — Already Falling
    // =======================================================================

    static final class AlreadyFalling extends Move {
        AlreadyFalling() {
            super("Already Falling", 120);
            this.info = "10-tick window: the next hit (not binds or ultimates) deals half. Chained: the "
                    + "other half goes down the chain to them (unblockable). Unchained: you drop back "
                    + "about 2 blocks. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // the window itself is handled in onIncoming
            ActionData.reset(rt);
            ((State) rt.st()).fallUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_24064, 0.8f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Rust rises on ticks 0, 3, 6 and 9 of the window.
            if (t <= 10 && (t % 3) == 0) {
                net.minecraft.class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.1));
                rt.level().method_14199(RUST, at.field_1352, at.field_1351 + 1, at.field_1350, 2, 0.15, 0.3, 0.15, 0);
            }
            // whiff recovery only when no hit was caught in the window
            if (t == 11 && !d.flag) rt.recover(14);
            // The move normally ends after tick 10; a caught hit keeps it running to tick 13.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).fallUntil = 0; }
    }

    // =======================================================================
    // MOB — Leap of Faith
    // =======================================================================

    static final class LeapOfFaith extends Move {
        LeapOfFaith() {
            super("Leap of Faith", 80);
            this.stamina = 10f;
            this.info = "A high, reckless leap about 5 blocks forward; no fall damage";
        }

        @Override
        public boolean start(StandRuntime rt) {
            net.minecraft.class_243 f = rt.flatLook();
            // Sets a horizontal speed of 0.75 along the flat look with an equal 0.75 lift.
            rt.velocity(new net.minecraft.class_243(f.field_1352 * 0.75, 0.75, f.field_1350 * 0.75));
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_24061, 1.0f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if ((t % 2) == 0) {
                net.minecraft.class_243 at = rt.p.method_19538();
                rt.level().method_14199(ASH, at.field_1352, at.field_1351, at.field_1350, 1, 0.2, 0.05, 0.2, 0);
            }
            // Ash trails on even ticks; the move lasts ticks 0 through 5.
            return t < 6;
        }
    }

    // =======================================================================
    // ULT — Highway to Hell's End
    // =======================================================================

    static final class Noose extends Move {
        Noose() {
            super("Highway to Hell's End", 850);
            // The cost is checked in canStart and in start's chain check, but it is spent only at
            // tick 16.
            this.resourceCost = 60f;
            this.input = "";
            this.info = "60 Despair. Unchained: the hook is thrown first at the foe in front within 8. 16-tick "
                    + "windup (a rope drops over you both; HIGHWAY TO HELL over you both): you take 4 (never "
                    + "below 2 HP), and the one chained to you takes 2.25 times what you took "
                    + "(9 at most) - unblockable, 20 stun, lifted. Break the chain, or hit you with a "
                    + "heavy blow (12+ stun), a grab or an ultimate during the windup, and nothing happens "
                    + "(no Despair spent); lighter blows don't stop it. Needs more than 2.5 HP";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60f) { rt.deny("Needs 60 Despair"); return false; }
            // the share can't take the user below 2 HP, so it needs some HP above that
            if (rt.p.method_6032() <= 2.5f) { rt.deny("Not enough left in you"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // unchained: the hook is thrown first at the foe in front, and must land
            if (!linked(rt)) {
                // When unchained, the ultimate first tries to chain a target that findTarget
                // returns within 8; the chain is made only if the hook hit lands.
                net.minecraft.class_1309 e = BatchAUtil.findTarget(rt, 8.0, 25.0);
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 0.5f).stun(6).flags(32);
                    if (Combat.hit(h)) link(rt, e);
                }
            }
            rt.anim(7);
            // With no chain after the attempt, the move gives a 40 cooldown and 10 recovery and
            // does not start, so no Despair is spent.
            if (!linked(rt)) {
                rt.deny("No one to take with you");
                BatchAUtil.shortCooldown(rt, Slot.ULTIMATE, 40);
                rt.recover(10);
                return false;
            }
            // The foe is remembered so tick can tell a broken chain or a chain moved to someone
            // else from the one it started on.
            d.target = s.linked;
            rt.windup(16);
            // drop the rope over you both: a line from the sky to each of you
            clearNooses(rt);
            net.minecraft.class_1309 roped[] = {rt.p, s.linked};
            for (net.minecraft.class_1309 who : roped) {
                LineEntity rope = Shots.line(rt, 0, ROPE_COLOR);
                // Each rope hangs from 3.5 above the fighter's head down to 85% of their height.
                rope.startAt(who.method_19538().method_1031(0, who.method_17682() + 3.5, 0))
                        .endAt(who, who.method_17682() * 0.85f);
                Shots.addLine(rt, rope);
                s.nooses.add(rope);
                Tags.show(who, K_ULT, "HIGHWAY TO HELL", 0xFFFF5A5A, 18);
            }
            rt.sound(net.minecraft.class_3417.field_17265, 1.5f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            net.minecraft.class_1309 e = d.target;
            // the share resolves at the end of the windup; a broken chain calls it off
            if (!linked(rt) || s.linked != e) {
                clearNooses(rt);
                Tags.clear(rt.p, K_ULT);
                if (e != null) Tags.clear(e, K_ULT);
                rt.recover(10);
                return false;
            }
            if (t < 16) {
                if ((t % 8) == 0) rt.sound(net.minecraft.class_3417.field_17265, 1.2f, 0.5f);
                if ((t % 3) == 0) rt.level().method_14199(ASH, e.method_23317(), e.method_23318() + e.method_17682() + 0.8, e.method_23321(), 3, 0.2, 0.3, 0.2, 0);
                return true;
            }
            if (t == 16) {
                // Despair is spent only when the windup completes
                if (!rt.spendResource(60f)) return false;
                // The user takes 4 at ratio 2.25 (at most 9 on the foe), with 20 stun and bit 64
                // added. At 4 HP, for example, only 2 is taken and the foe gets 4.5.
                float taken = sharePain(rt, 4.0f, 2.25f, 20, 64);
                if (taken > 0) {
                    // The foe is lifted by 0.55 and has fall-damage suppression set for 60 ticks,
                    // but only if the user actually took pain.
                    Combat.push(e, net.minecraft.class_243.field_1353, 0, 0.55);
                    // the lifted foe takes no fall damage for a while
                    com.beltania.combat.Status.of(e).noFallUntil = rt.now() + 60;
                }
                rt.sound(net.minecraft.class_3417.field_24065, 1.4f, 0.5f);
                rt.anim(4);
                Tags.clear(rt.p, K_ULT);
                Tags.clear(e, K_ULT);
            }
            // Ticks 17 to 21 are a short follow-through after the share.
            return t < 22;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Runs on every end, so the ropes and both callouts are always cleared, including the
            // target stored at start.
            clearNooses(rt);
            Tags.clear(rt.p, K_ULT);
            ActionData d = ActionData.of(rt);
            if (d.target != null) Tags.clear(d.target, K_ULT);
        }
    }

    // =======================================================================
    // NPC playbook
    // =======================================================================

    static boolean npcLinked(Ctx c) { return linked(c.rt); }

    @Override
    public Playbook playbook() {
        // The AI picks weighted options by range and condition. It throws the signature only when
        // unchained with 20+ meter, uses Shared Pain while chained above 40% HP, and uses Special
        // 1 as Yank at 4.5 to 18 when chained or as Hook Lash at 2 to 6 when not. It saves the
        // ultimate for when it is chained above 20% HP and the target is under 60%, locked for 16,
        // or the meter is at 90% or more.
        return new Playbook("Pain-sharer: hook someone on the chain, then trade - Shared Pain while "
                + "they're chained, yank them back when they run, dare them to hit you (half comes "
                + "back), and drop the noose when they are low and you can afford it")
                .range(3.0).mobility(0.55f)
                .opt(Opt.tap(Slot.SIGNATURE).range(2.0, 6.8).weight(7f)
                        .when(c -> !npcLinked(c) && c.meter() >= 20f).note("chain them"))
                .opt(Opt.tap(Slot.JAB).range(0.0, 3.1).weight(2f))
                .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.4).weight(3f).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 20.0).noLos().weight(6f)
                        .when(c -> npcLinked(c) && c.hp() > 0.40f).note("shared pain"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4.5, 18.0).noLos().weight(5f)
                        .when(c -> npcLinked(c)).note("yank"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2.0, 6.0).weight(2f).when(c -> !npcLinked(c)).note("hook lash"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(7.0, 14.0).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 18.0).noLos().weight(10f)
                        .when(c -> npcLinked(c) && c.hp() > 0.20f
                                && (c.targetHp() < 0.60f || c.targetLockedFor(16) || c.meterFrac() >= 0.90f)));
    }
}
