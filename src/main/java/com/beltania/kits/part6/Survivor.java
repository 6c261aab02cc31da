/*
 * Runs a fighter kit built around water and rage: Spill and Grounded soak foes and Spill and the
 * ultimate leave puddles, then Signal or the ultimate enrages every wet foe in range. Rage records
 * live in the shared static RAGE map keyed by fighter, while puddles, soak timers, weak points and
 * the Grounded window live in the per-runtime State that newState creates. A damage event hook
 * reads RAGE on every hit and schedules a capped bonus hit one tick later; the bonusing flag keeps
 * that bonus hit from feeding the hook, onOutgoing and onDealtHit again. tick expires puddles,
 * soaks and this runtime's rages, drives calm-down and refreshes tags and reveals, and onRemove
 * undoes all of it, including every rage this runtime applied.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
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
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Survivor: get foes wet, send a signal through the water and let the rage do the work.
 * The enraged deal and take more damage, and the user reads their weak points.
 */

public class Survivor extends StandKit{

    /* speed modifier id for enraged fighters */
    static final class_2960 RAGE_SPEED = BatchDUtil.id("survivor_rage_speed");

    /**
     * Particle effect drawn as the rotating ring of six points during Grounded's window.
     */
    static final class_2390 SPARK = new class_2390(new Vector3f(0.45f, 0.90f, 1.0f), 0.8f);

    /**
     * Particle effect orbiting each enraged fighter every third tick in tick.
     */
    static final class_2390 RAGE_RED = new class_2390(new Vector3f(1.0f, 0.18f, 0.12f), 1.0f);

    /**
     * Particle effect marking each foe's weak point while Fighting Sight lasts.
     */
    static final class_2390 WEAK_RED = new class_2390(new Vector3f(1.0f, 0.40f, 0.40f), 0.7f);

    /* tag keys */
    static final String K_RAGE = "sv_rage", K_WET = "sv_wet", K_WEAK = "sv_weak", K_SIG = "sv_sig", K_FLOOD = "sv_flood", K_CALM = "sv_calm";

    /* ticks, multipliers, distances */

    /**
     * signal rage: 8s
     */
    static final int RAGE_TICKS = 160;

    /**
     * ult rage: 7s
     */
    static final int ULT_RAGE_TICKS = 140;

    /**
     * soak from a splash: 6s
     */
    static final int SOAK_TICKS = 120;

    /**
     * puddle lifetime: 12s, 3 at most, the oldest is dropped
     */
    static final int PUDDLE_TICKS = 240;

    /**
     * signal windup
     */
    static final int SIGNAL_TELL = 8;

    /**
     * flood windup
     */
    static final int FLOOD_TELL = 16;

    /**
     * Fraction of a blow added as bonus damage by onAnyDamage: Signal's rage uses 0.45 and the
     * ultimate's 0.50, and enrage keeps the larger when both apply.
     */
    static final float RAGE_MULT = 0.45f, ULT_RAGE_MULT = 0.50f;

    /* constants for live wire */
    static final int WIRE_WINDUP = 6;

    /**
     * Live Wire damage: the first for a plain target, the second when the target is a wet or
     * enraged foe.
     */
    static final float WIRE_DMG = 4.0f, WIRE_WET_DMG = 5.5f;

    static final float ENRAGED_SOFTER = 0.35f;

    /**
     * SPLASH_R is the sphere radius Spill's splash hits; SIGNAL_RANGE bounds Signal's pulse and
     * both reveal lists built in tick.
     */
    static final double SPLASH_R = 2.0, SIGNAL_RANGE = 16.0;

    /* weak point kinds: from behind, in the air, through the guard, mid-attack */
    static final int WEAK_BACK = 0, WEAK_AIR = 1, WEAK_GUARD = 2, WEAK_ACTING = 3;

    /**
     * label per weak point kind
     */
    static final String[] WEAK_TEXT = {"FROM BEHIND", "IN THE AIR", "THROUGH THE GUARD", "MID-ATTACK"};

    /**
     * Public entry to the wet test, judged against the given runtime's own soak timers and
     * puddles.
     */
    public static boolean isWet(StandRuntime rt, class_1309 e) {
        return wet(rt, e);
    }

    /** A rage applied by one Survivor: until when, how strong, and calm-down progress. */
    static final class Rage {
        /**
         * The runtime that applied this rage; live() drops the rage once StandManager no longer
         * maps this runtime's rt.p to it.
         */
        final StandRuntime by;
        /**
         * Absolute tick, on the clock of rt.now() and StandManager.now(), at which the rage ends.
         */
        int until;
        /**
         * Bonus fraction applied to each qualifying blow in onAnyDamage, before the 2.5 cap.
         */
        float mult;
        /**
         * ticks of calm-down
         */
        int calm;

        /**
         * Created only by enrage; later refreshes mutate until, mult and calm in place instead of
         * replacing the record.
         */
        Rage(StandRuntime by, int until, float mult) {
            this.by = by;
            this.until = until;
            this.mult = mult;
        }
    }

    /**
     * One rage per fighter, shared by every Survivor runtime, so a second Survivor enraging the
     * same fighter replaces the first one's record. WeakHashMap keys let a fighter drop out once
     * nothing else references it, and tick and calm remove entries explicitly.
     */
    static final Map<class_1309, Rage> RAGE = new WeakHashMap<>();

    /** true while the rage bonus hit itself is being dealt, so it doesn't trigger another bonus */
    static boolean bonusing;

    /**
     * Returns the rage only if it is stored, not yet past until, method_5805() holds for the
     * fighter and its runtime is still current; it removes nothing, so stale entries stay until
     * tick or calm clears them.
     */
    static Rage live(class_1309 e, int now) {
        Rage r = RAGE.get(e);
        if (r == null || now >= r.until || !e.method_5805()) {
            return null;
        }
        /* the Survivor who applied it is gone or replaced */
        if (StandManager.get(r.by.p)!= r.by){
            return null;
        }
        return r;
    }

    /**
     * Any Survivor's live rage counts, not only one applied by a particular runtime.
     */
    static boolean enraged(class_1309 e) {
        return live(e, StandManager.now()) != null;
    }

    /**
     * the rage damage bonus, applied on any damage dealt to or by an enraged fighter
     */
    static {
        // ALLOW_DAMAGE runs before damage is applied; exceptions from the bonus logic are
        // swallowed and true is always returned, so this hook can only add a later bonus hit,
        // never block the original one.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, source, amount) -> {
            try {
                onAnyDamage(e, source, amount);
            } catch (RuntimeException ignored) {}
            return true;// never cancel the damage here
        });
    }

    private static void onAnyDamage(class_1309 victim, class_1282 src, float amount) {
        // The 0.6 floor keeps small hits from spawning bonuses, and the RAGE.isEmpty test skips
        // all work when nobody is enraged; a set field_9236 on the victim's level also returns
        // early.
        if (bonusing || amount < 0.6f || RAGE.isEmpty() || victim.method_37908().field_9236) {
            return;
        }

        // Only a class_1309 attacker that is not the victim itself can trigger a bonus.
        if (!(src.method_5529() instanceof class_1309 att) || att == victim) {
            return;
        }
        int now = StandManager.now();
        Rage onV = live(victim, now), onA = live(att, now), r = null;


        // The victim's rage takes precedence, so any attacker hitting an enraged fighter adds
        // damage; otherwise the attacker's rage counts only if the victim is neither the Survivor
        // who applied it nor that Survivor's teammate.
        if (onV != null) {
            r = onV;
        } else if (onA != null && victim != onA.by.p && !BatchDUtil.teammate(onA.by.p,victim)){
            r = onA;
        }
        if (r == null)return;
        StandRuntime by = r.by;
        // The Survivor never takes the bonus, matching the rule that the enraged hit everyone but
        // the Survivor harder.
        if (victim == by.p){
            return;
        }
        // Example: a 4.0 blow at mult 0.45 gives 1.8; an 8.0 blow gives 3.6, capped to 2.5.
        float bonus = Math.min(2.5f, amount * r.mult);
        // True only when a fighter enraged by this same Survivor lands the blow; it decides the
        // 2.5 Current payout in rageBonus.
        boolean othersFighting = (att!= by.p && onA!= null &&onA.by == by);
        // a tick later, after the blow has landed
        by.schedule(1, () -> rageBonus(by, victim, bonus, othersFighting));
    }

    /**
     * Re-checks method_5805() and that the runtime is still current, since either can change
     * during the one-tick delay.
     */
    private static void rageBonus(StandRuntime by, class_1309 victim, float bonus, boolean othersFighting) {
        if (!victim.method_5805()|| StandManager.get(by.p)!= by){
            return;
        }
        // The flag is reset in finally so a throwing Combat.hit cannot leave every later bonus,
        // weak-point and Current check disabled.
        bonusing = true;
        try {
            // Credited to the SIGNATURE slot and dealt from the Survivor, with the origin placed
            // on the victim.
            Hit h = Hit.of(by.p, victim, bonus).slot(Slot.SIGNATURE).flags(2192);
            h.origin = victim.method_19538();
            Combat.hit(h);
        } finally {
            bonusing = false;
        }

        if (victim.method_37908() instanceof class_3218 sl) {
            sl.method_14199(class_2398.field_11231, victim.method_23317(), victim.method_23318() + 0.3, victim.method_23321(), 1, 0.3, 0.1, 0.3, 0.0);
        }
        /* an enraged fighter hitting someone else feeds the Survivor */
        if (othersFighting){
            by.addResource(2.5f);
        }
    }

    static final class Puddle {
        final class_243 c;
        final double r;
        final int until;
        /**
         * scene dressing that shows the puddle
         */
        final List<class_8113> look = new ArrayList<>();

        /**
         * c is the centre, r the radius tested by onPuddle, and until the absolute expiry tick;
         * look collects the scene dressing built for it so it can be removed later.
         */
        Puddle(class_243 c, double r, int until) {
            this.c = c;
            this.r = r;
            this.until = until;
        }
    }

    /**
     * Per-runtime state created by newState and read by casting rt.st(); every map here is keyed
     * by fighter.
     */
    static final class State {
        final List<Puddle> puddles = new ArrayList<>();
        /**
         * soaked fighters and the tick their soak ends
         */
        final Map<class_1309, Integer> soaked = new HashMap<>();

        /**
         * weak point kind per foe while Fighting Sight is active
         */
        final Map<class_1309, Integer> weak = new HashMap<>();
        /**
         * Absolute tick Fighting Sight ends; onOutgoing and tick use it, and the playbook's custom
         * step reads it too.
         */
        int sightUntil;
        /**
         * Absolute end of Grounded's halving window; Grounded.end and onRemove zero it.
         */
        int groundedUntil;
        /**
         * Set by the first halved hit so only one hit per window is halved.
         */
        boolean groundedHit;
    }

    /**
     * Sets presentation and resource fields, then binds one move per slot; the slot bindings
     * decide which move onIncoming's instanceof tests can see as rt.action.
     */
    public Survivor() {
        super("survivor", "Survivor");
        rig = RigFamily.HUMANOID;
        grounded = true;
        modelScale = 0.6f;
        palette = new int[]{0xD8AE2A, 0x6E5A1C, 0xC8202F, 0x4FD8FF};
        resourceName = "Current";
        resourceColor = 0xFF4FD8FF;
        resourceHow = "Current builds from the rage: +3 per blow you land on someone wet or enraged, +4 for soaking someone, +2.5 every time an enraged fighter lands a blow on anyone but you. Signal 15, Fighting Sight 15, the ultimate 55.";
        extraName = "Enraged";
        role = "Rage conductor / setplay";
        canonStats = "EEECEE";
        user = "Guccio";
        part = 6;
        plan = "Get them wet, send the signal through the water, and let the rage do the work - they hit harder and get hit harder, and you read where they're weak.";
        set(Slot.JAB, new ChainJab("Static Taps", 3, 5, Strike.of(1.4f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14625, 1.3f), Strike.of(1.8f).reach(3.0).stun(9).push(0.7).sound(class_3417.field_14999, 1.2f)).info("2 hits, 3 reach: 1.4 / 1.8 dmg. The weakest fists there are - the rage is your damage"));
        set(Slot.HEAVY, new LiveWire());
        /* signal: rage + reveal */
        set(Slot.SIGNATURE, new Signal());
        set(Slot.SPECIAL_1, new Spill());
        set(Slot.SPECIAL_2, new FightingSight());
        set(Slot.DEFENSIVE, new Grounded());
        set(Slot.MOBILITY, new Slip());
        // ULTIMATE: flood the area + rage everyone caught in it or wet
        set(Slot.ULTIMATE, new SurvivalOfTheFittest());
    }

    /**
     * Fresh State per runtime; nothing in it is shared with other Survivors.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Reports any Survivor's live rage, not only this one's.
     */
    public static boolean isEnraged(class_1309 e) {
        return enraged(e);
    }


    /**
     * Only this runtime's puddles count; an expired puddle still counts until tick removes it.
     */
    static boolean onPuddle(State s, class_1297 e) {
        for (Puddle p : s.puddles) {
            if (BatchDUtil.inCircle(e,p.c,p.r)){
                return true;
            }
        }
        return false;
    }

    /**
     * wet: soaked, standing in one of our puddles, or in water or rain
     */
    static boolean wet(StandRuntime rt, class_1309 e) {
        // The three tests are or-ed: an unexpired soak timer, standing in one of this runtime's
        // puddles, or method_5721() on the fighter.
        State s = (State) rt.st();
        Integer u = s.soaked.get(e);
        return u != null && rt.now() < u || onPuddle(s, e) || e.method_5721();
    }

    /**
     * Non-foes are ignored, so allies are never soaked or tagged.
     */
    static void soak(StandRuntime rt, class_1309 e, int ticks) {
        if (!BatchDUtil.foe(rt.p, e)){
            return;
        }
        State s = (State) rt.st();
        Integer was = s.soaked.get(e);
        // Current and the warning come only when there is no soak or the previous one has run out;
        // refreshing an active soak gives nothing.
        if (was == null || was < rt.now()) {
            rt.addResource(4.0f);
            BatchDUtil.tell(e, "Soaked - a signal will run through you. Dry off or stay out of reach");
            // once per soak window, not per refresh
        }
        // A refresh never shortens a soak: with the old end at 300, now 200 and 100 ticks, 300 is
        // kept.
        s.soaked.put(e, Math.max(was == null ? 0 : was, rt.now() + ticks));
        Tags.show(e, K_WET, "SOAKED " + BatchDUtil.secs(ticks), 0xFF7CC8FF, 15);
    }

    static void addPuddle(StandRuntime rt, class_243 at, double r, int ticks) {
        State s = (State) rt.st();
        // Dropping from the front before adding keeps at most three puddles, oldest first out, and
        // removes the dropped puddle's scene dressing too.
        while (s.puddles.size() >= 3) {
            /* 3 max, the oldest goes */
            Puddle old = s.puddles.remove(0);
            SceneDressing.remove(old.look);
        }
        Puddle p = new Puddle(at, r, rt.now() + ticks);
        // The scene dressing is collected into p.look before p joins the list, so every later
        // removal path can find it.
        BatchDUtil.puddle(rt.level(), at, r, class_2246.field_10271.method_9564(), 0.04f, p.look);
        s.puddles.add(p);
        rt.level().method_14199(class_2398.field_11202, at.field_1352, at.field_1351 + 0.2, at.field_1350, 40, r * 0.4, 0.1, r * 0.4, 0.2);
        rt.soundAt(at, class_3417.field_14810, 1.0f, 1.2f);
    }

    /**
     * Non-foes are ignored, so allies and the Survivor can never be enraged.
     */
    static void enrage(StandRuntime rt, class_1309 e, int ticks, float mult) {
        if (!BatchDUtil.foe(rt.p, e)){
            return;
        }
        int now = rt.now();
        Rage r = RAGE.get(e);
        // A new record is made when none exists, the stored one is no longer live, or another
        // runtime owns it, which takes the fighter over from that Survivor.
        boolean fresh = (r == null) || (live(e, now)==null)||(r.by!=rt);
        if (fresh) {
            r = new Rage(rt, now + ticks, mult);
            RAGE.put(e, r);
            BatchDUtil.tell(e, "ENRAGED: you hit harder and get hit harder. Sneak off the water 1s to calm down");
        } else {
            // refresh: keep the longer duration and the stronger multiplier
            r.until = Math.max(r.until, now + ticks);
            r.mult = Math.max(r.mult, mult);
        }
        // Any enrage or refresh restarts calm-down from zero.
        r.calm = 0;
        Tags.show(e, K_RAGE, "ENRAGED " + BatchDUtil.secs(r.until - now), 0xFFFF5A5A, 15);
        rt.level().method_14199(class_2398.field_11231, e.method_23317(), e.method_23318() + 0.4, e.method_23321(), 4, 0.4, 0.2, 0.4, 0.0);
    }

    /**
     * Removes the rage and its speed modifier and tags at once, without checking which runtime
     * owns it.
     */
    static void calm(class_1309 e) {
        RAGE.remove(e);
        BatchDUtil.unmod(e, class_5134.field_23719, RAGE_SPEED);
        Tags.clear(e, K_RAGE);
        Tags.clear(e, K_CALM);
    }

    /**
     * number of living fighters enraged by this Survivor
     */
    static int enragedCount(StandRuntime rt) {
        // Counts entries owned by this runtime that are unexpired and pass method_5805(); unlike
        // live(), it does not check whether the runtime is still current.
        int n = 0, now = rt.now();
        for (Map.Entry<class_1309, Rage> en : RAGE.entrySet()) {
            if (en.getValue().by == rt && now < en.getValue().until && en.getKey().method_5805()){
                n++;
            }
        }
        return n;
    }

    /**
     * enrage every wet foe in signal range; returns how many
     */
    static int pulse(StandRuntime rt, int ticks, float mult) {
        // Each qualifying foe is counted even when enrage only refreshes an existing rage, so the
        // number reported on the tag includes refreshes.
        int n = 0;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), SIGNAL_RANGE)) {
            if (!BatchDUtil.foe(rt.p, e)||!wet(rt, e)){
                continue;
            }
            enrage(rt, e, ticks, mult);
            rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 16, 0.4, 0.3, 0.4, 0.2);
            n++;
        }
        return n;
    }

    /**
     * Exposes the count of fighters this runtime has enraged as the kit's extra value.
     */
    @Override
    public int extra(StandRuntime rt) {
        return enragedCount(rt);
    }

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        class_1309 t = hit.target;
        // Skips the bonus hit itself, targetless hits, hits flagged 4096 or 64, and any hit once
        // Fighting Sight has ended.
        if (bonusing || t == null || hit.has(4096) || hit.has(64)|| rt.now() >= s.sightUntil) {
            return false;
        }

        Integer w = s.weak.get(t);
        if (w == null || !weakHit(t, hit, w)){
            return false;
        }
        /* +50%, at most +2.5 */
        hit.damage = Math.min(hit.damage + 2.5f, hit.damage *1.5f);
        hit.stun += 4;
        // THROUGH THE GUARD ignores guard
        if (w == WEAK_GUARD) {
            hit.flags(16);
        }
        Tags.show(t, K_WEAK + "_hit", "WEAK POINT!", 0xFFFF5A5A, 14);
        // credit the effect to Fighting Sight
        StandRuntime wasRt = StandRuntime.running;
        Slot wasSlot = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = Slot.SPECIAL_2;
        try {
            StandRuntime.creditEffect(t);
        } finally {
            StandRuntime.running = wasRt;
            rt.curSlot = wasSlot;
        }
        rt.level().method_14199(class_2398.field_11205, t.method_23317(), t.method_23318() + 1.0, t.method_23321(), 12, 0.3, 0.4, 0.3, 0.3);
        rt.soundAt(t.method_19538(), class_3417.field_14833, 0.4f, 1.8f);
        // the weak point moves to a different kind
        s.weak.put(t, (w + 1 + t.method_59922().method_43048(3)) % 4);
        // Returns false on every path; the hit is changed in place.
        return false;
    }

    /**
     * does this hit meet the target's current weak point
     */
    static boolean weakHit(class_1309 t, Hit hit, int w) {
        // Case by case: origin behind the target's facing, target off the ground, target guarding,
        // or target acting or punishable.
        return switch (w) {
            case WEAK_BACK -> {
                class_243 look = t.method_5720();
                class_243 fl = new class_243(look.field_1352, 0, look.field_1350), to = new class_243(hit.origin.field_1352 - t.method_23317(), 0, hit.origin.field_1350 - t.method_23321());
                // Facing and direction to the blow's origin are flattened to the horizontal plane
                // and normalized; a dot product below -0.2 means more than about 101 degrees
                // apart, so the blow came from behind. Near-zero vectors fail the test instead of
                // being normalized.
                yield fl.method_1027() > 1.0E-6 && to.method_1027() > 1.0E-6 && fl.method_1029().method_1026(to.method_1029()) < -0.2;
            }
            case WEAK_AIR -> !t.method_24828();
            case WEAK_GUARD -> {
                StandRuntime trt = StandManager.get(t);
                // Either the target's stand runtime is guarding or method_6039() holds, so targets
                // without a stand runtime can still qualify.
                yield trt != null && trt.guarding || t.method_6039();
            }
            default -> {
                // WEAK_ACTING and any other value land here: the target needs a stand runtime with
                // an action in progress or in a punishable state.
                StandRuntime trt = StandManager.get(t);
                yield trt != null && (trt.action != null || trt.punishable());
            }
        };
    }

    /**
     * Current for landing on someone wet or enraged
     */
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Bonus hits, hits flagged 4096 and blocked hits pay nothing.
        if (bonusing || hit.target == null || hit.has(4096) || hit.blocked) {
            return;
        }
        // Any Survivor's rage counts here, but wetness is judged by this runtime's own soaks and
        // puddles.
        if (hit.target != rt.p && (enraged(hit.target) || wet(rt, hit.target))) {
            rt.addResource(3.0f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        /* during the signal windup only heavy blows, grabs and ultimates interrupt */
        if (rt.action instanceof Signal && rt.now() < rt.windupUntil && hit.stun < 12 && !hit.has(32) && !hit.has(64)) {
            hit.stun = 0;
        }
        /* our own enraged deal 35% less to us */
        if (hit.attacker != null && hit.attacker != rt.p && !hit.has(4096)) {
            // Example: a 6.0 blow from a fighter this runtime enraged arrives as 3.9; rages from
            // other Survivors do not reduce it.
            Rage r = live(hit.attacker, rt.now());
            if (r != null && r.by == rt) {
                hit.damage *= 0.65f;
            }
        }
        /* GROUNDED: the first hit in the window deals half */
        if (rt.action instanceof Grounded && rt.now() < s.groundedUntil && !s.groundedHit && !hit.has(64) && !hit.has(4096)) {
            s.groundedHit = true;
            // The action flag tells Grounded.tick that the window was used, so the whiff recovery
            // is skipped.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.level().method_14199(class_2398.field_29644, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(), 20, 0.6, 0.2, 0.6, 0.3);
            rt.sound(class_3417.field_19199, 1.2f, 1.4f);
            /* a close melee attacker gets jolted and soaked */
            class_1309 a = hit.attacker;
            // Only an attacker other than the Survivor, on a hit with flag 1, within 4.5 blocks
            // gets jolted.
            if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) <= 4.5) {
                final class_1309 jolt = a;
                // Deferred one tick, so the jolt lands after the incoming hit resolves; the
                // attacker is checked again first.
                rt.schedule(1, () -> {
                    if (!jolt.method_5805()){
                        return;
                    }
                    Hit h = Hit.of(rt.p, jolt, 1.0f).stun(8).flags(128);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    // A 100-tick soak, paying Current through soak if the attacker was not already
                    // soaked.
                    soak(rt, jolt, 100);
                    rt.level().method_14199(class_2398.field_29644, jolt.method_23317(), jolt.method_23318() + 0.3, jolt.method_23321(), 14, 0.3, 0.3, 0.3, 0.3);
                });
            }
        }
        // Returns false on every path; changes are made to the hit in place.
        return false;
    }


    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        /* puddles */
        for (Iterator<Puddle> it = s.puddles.iterator(); it.hasNext(); ) {
            Puddle p = it.next();
            // Expired puddles lose their scene dressing before leaving the list, so nothing is
            // left drawn.
            if (now >= p.until) {
                SceneDressing.remove(p.look);
                it.remove();
                continue;
            }
            if (now % 10 == 0) {
                level.method_14199(class_2398.field_11202, p.c.field_1352, p.c.field_1351 + 0.1, p.c.field_1350, 4, p.r * 0.5, 0.02, p.r * 0.5, 0.05);
            }
        }

        /* soaked fighters */
        for (Iterator<Map.Entry<class_1309, Integer>> it = s.soaked.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            // A soak ends on expiry, when method_5805() fails, or when the fighter is on a
            // different level from this runtime, and its tag is cleared with it.
            if (!e.method_5805() || now >= en.getValue() || e.method_37908()!=level) {
                Tags.clear(e, K_WET);
                it.remove();
                continue;
            }
            if (now % 5 == 0) {
                level.method_14199(class_2398.field_18306, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 2, 0.25, 0.1, 0.25, 0.0);
            }
            if (now % 10 == 0) {
                Tags.show(e, K_WET, "SOAKED " + BatchDUtil.secs(en.getValue() - now), 0xFF7CC8FF, 15);
            }
        }

        /* fighters enraged by us; copied so entries can be removed */
        for (Map.Entry<class_1309, Rage> en : new ArrayList<>(RAGE.entrySet())) {
            // Skips snapshot entries whose mapping changed or vanished since the copy, so an entry
            // already removed or replaced is not handled twice.
            if (RAGE.get(en.getKey())!= en.getValue()){
                continue;
            }
            Rage r = en.getValue();
            // Each Survivor runtime manages only the rages it applied; others are left to their
            // owners.
            if (r.by!= rt){
                continue;
            }
            class_1309 e = en.getKey();
            // Expiry, method_5805() failing or leaving this level removes the modifier, tags and
            // entry together.
            if (!e.method_5805() || now >= r.until || e.method_37908()!=level) {
                BatchDUtil.unmod(e, class_5134.field_23719, RAGE_SPEED);
                Tags.clear(e, K_RAGE);
                Tags.clear(e, K_CALM);
                RAGE.remove(en.getKey());
                continue;
            }
            /* 10% speed while enraged */
            BatchDUtil.mod(e, class_5134.field_23719, RAGE_SPEED, 0.10);
            /* sneaking off the water calms down */
            if (e.method_5715() && !wet(rt, e)) {
                r.calm++;
                if (r.calm % 5 == 0){
                    // Shows the share left: at 5 ticks 75%, at 10 ticks 50%, at 15 ticks 25%.
                    Tags.show(e, K_CALM, "CALMING " + (20 - r.calm) * 5 + "%", 0xFFF0F0F0, 8);
                }
                // At 20 ticks the rage ends; the CALMED DOWN tag is shown rather than cleared.
                if (r.calm >= 20) {
                    BatchDUtil.unmod(e, class_5134.field_23719, RAGE_SPEED);
                    Tags.clear(e, K_RAGE);
                    Tags.show(e, K_CALM, "CALMED DOWN", 0xFFF0F0F0, 20);

                    RAGE.remove(en.getKey());
                    continue;
                }
            } else {
                r.calm = 0;
            }
            if (now % 3 == 0) {
                // The angle grows 0.5 radians per tick, so successive particles trace a circle of
                // radius 0.6 around the feet.
                double a = now * 0.5;
                level.method_14199(RAGE_RED, e.method_23317() + Math.cos(a) * 0.6, e.method_23318() + 0.1, e.method_23321() + Math.sin(a) * 0.6, 1, 0.0, 0.0, 0.0, 0.0);
            }
            if (now % 10 == 0) {
                Tags.show(e, K_RAGE, "ENRAGED " + BatchDUtil.secs(r.until - now) + " +" + Math.round(r.mult * 100.0f) + "% DMG", 0xFFFF5A5A, 15);
                // an enraged player sees every fighter around
                if (e instanceof class_3222 sp) {
                    List<class_1309> seen = new ArrayList<>();
                    for (class_1309 o : Hitbox.sphere(level, e, e.method_19538(), SIGNAL_RANGE)) {
                        if (BatchDUtil.fighter(o)){
                            seen.add(o);
                        }
                    }
                    Net.reveal(sp, seen, 14);
                }
            }
        }

        // the Survivor sees everyone they enraged
        if (now % 10 == 0) {
            List<class_1309> mine = new ArrayList<>();
            for (Map.Entry<class_1309, Rage> en : RAGE.entrySet()) {
                // Expired or dead entries of this runtime were already removed by the loop above,
                // so this list holds the rages still in effect on this level.
                if (en.getValue().by == rt && en.getKey().method_37908()==level){
                    mine.add(en.getKey());
                }
            }
            Net.reveal(rt.p, mine, 14);
        }

        /* weak points while Fighting Sight lasts */
        if (now < s.sightUntil) {
            // Entries for targets that fail method_5805() or changed level are dropped; the rest
            // keep their kind until a weak hit moves it.
            for (Iterator<Map.Entry<class_1309, Integer>> it = s.weak.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<class_1309, Integer> en = it.next();
                class_1309 e = en.getKey();
                if (!e.method_5805() || e.method_37908()!=level) {
                    it.remove();
                    continue;
                }
                if (now % 10 == 0) {
                    String w = "WEAK " + WEAK_TEXT[en.getValue()];
                    Tags.showTo(rt.p, e, K_WEAK, w, 0xFFFF5A5A, 15);
                    // the target is told which weak point is read
                    if (e instanceof class_3222 sp) {
                        // The target's own view gets the same label with SEEN: prefixed, so they
                        // know which weak point is read.
                        Tags.showTo(sp, e, K_WEAK, "SEEN: " + w, 0xFFFF5A5A, 15);
                    }
                }
                if (now % 4 == 0) {
                    class_243 at = e.method_19538().method_1031(0, 0.9, 0);
                    // FROM BEHIND is marked at chest height 0.6 blocks behind the target's flat
                    // look; every other kind is marked at the feet.
                    if (en.getValue() == WEAK_BACK) {
                        class_243 l = e.method_5720();
                        at = at.method_1020(new class_243(l.field_1352, 0, l.field_1350).method_1029().method_1021(0.6));
                    } else {
                        at = e.method_19538().method_1031(0, 0.1, 0);
                    }
                    level.method_14199(WEAK_RED, at.field_1352, at.field_1351, at.field_1350, 2, 0.1, 0.1, 0.1, 0.0);
                }
            }
        } else if (!s.weak.isEmpty()) {
            // Once the window closes, each tag shown to the Survivor is blanked with empty text
            // before the map is cleared.
            for (class_1309 e : s.weak.keySet()) {
                Tags.showTo(rt.p, e,K_WEAK, "", 0, 0);
            }
            s.weak.clear();
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // A null state returns at once, since there is nothing to undo.
        State s = (State) rt.st();
        if (s == null){
            return;
        }
        for (Puddle p : s.puddles){
            SceneDressing.remove(p.look);
        }
        s.puddles.clear();
        for (class_1309 e : s.soaked.keySet()){
            Tags.clear(e, K_WET);
        }
        s.soaked.clear();
        // Weak-point tags are blanked for both viewers: the Survivor and, for player targets, the
        // target itself.
        for (class_1309 e : s.weak.keySet()){
            Tags.showTo(rt.p, e, K_WEAK, "", 0, 0);
            if (e instanceof class_3222 sp){
                Tags.showTo(sp, e, K_WEAK, "", 0, 0);
            }
        }
        s.weak.clear();
        s.sightUntil = 0;
        s.groundedUntil = 0;

        // collect first: calm() modifies the map
        List<class_1309> mine = new ArrayList<>();
        // Keys are collected first because calm removes from RAGE, and removing while iterating
        // its entry set would break the iteration.
        for (Map.Entry<class_1309, Rage> en : RAGE.entrySet()){
            if (en.getValue().by == rt){
                mine.add(en.getKey());
            }
        }
        for (class_1309 e : mine){
            calm(e);
        }
        Tags.clear(rt.p, K_SIG);
        Tags.clear(rt.p, K_FLOOD);
    }

    /* moves */

    /**
     * heavy: 6-tick windup, stronger on the wet or enraged and arcs to others
     */
    static final class LiveWire extends Move {
        /**
         * Cost and stamina apply through Move; the info text mirrors the numbers used in tick.
         */
        LiveWire() {
            super("Live Wire", 80);
            stamina = 8.0f;
            info = "6-tick windup, 3.2 reach: 4.0 dmg + 14 stun. On someone wet or enraged the current runs through the water on them: 5.5 dmg, and it arcs on to every other wet or enraged enemy within 6: 1.5 dmg + 6 stun each. Whiff = 12 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(WIRE_WINDUP);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // During the windup, sparks appear every second tick 1.4 blocks ahead at height 1.0.
            if (t < WIRE_WINDUP) {
                if (t % 2 == 0) {
                    class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4)).method_1031(0, 1.0, 0);
                    rt.level().method_14199(class_2398.field_29644, at.field_1352, at.field_1351, at.field_1350, 3, 0.15, 0.15, 0.15, 0.1);
                }
                return true;
            }
            // The strike resolves once, on exactly the first tick after the windup.
            if (t == WIRE_WINDUP) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
                boolean landed = false;
                if (e != null) {
                    class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                    // Charged only for a foe that is enraged by any Survivor or wet by this
                    // runtime's soaks and puddles, giving 5.5 instead of 4.0.
                    boolean charged = BatchDUtil.foe(rt.p,e) && (enraged(e) || wet(rt, e));
                    Hit h = Hit.of(rt.p, e, charged ? WIRE_WET_DMG : WIRE_DMG).stun(14).push(BatchDUtil.safePush(e, dir, 0.9)).dir(dir).flags(1);
                    landed = Combat.hit(h);
                    // The arc runs only when the charged hit actually lands.
                    if (landed && charged) {
                        arc(rt, e);
                        rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 14, 0.35, 0.1, 0.35, 0.15);
                    }
                    rt.soundAt(e.method_19538(),class_3417.field_19199,1.2f,0.8f);
                }
                // No target or a hit that Combat.hit reports as not landed costs 12 ticks of
                // recovery.
                if (!landed){
                    rt.recover(12);
                }
            }
            // The move lasts eight ticks past the windup, ending after tick 13.
            return t < WIRE_WINDUP + 8;
        }

        /**
         * the current jumps to every other wet or enraged foe within 6
         */
        static void arc(StandRuntime rt, class_1309 from) {
            for (class_1309 o : Hitbox.sphere(rt.level(), rt.p, from.method_19538(), 6.0)) {
                // Skips the struck foe, non-foes and foes that are neither enraged nor wet; arc
                // hits never arc further because arc runs only from LiveWire.tick.
                if (o == from || !BatchDUtil.foe(rt.p, o) || !enraged(o) && !wet(rt, o)){
                    continue;
                }
                class_243 a = from.method_19538().method_1031(0, 1, 0), b = o.method_19538().method_1031(0, 1, 0);
                // Seven particles placed at eighths 1 to 7 along the line between the two chests,
                // leaving out both ends.
                for (int i = 1; i < 8; i++) {
                    class_243 p = a.method_35590(b, i / 8.0);
                    rt.level().method_14199(class_2398.field_29644, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
                }
                // Each arc hit originates at the first foe, not the Survivor.
                Hit h = Hit.of(rt.p, o, 1.5f).stun(6).flags(128);
                h.origin = from.method_19538();
                Combat.hit(h);
            }
        }
    }

    /**
     * SIGNAL: 8 ticks of crackling, then every wet foe in range is enraged
     */
    static final class Signal extends Move {
        /**
         * Cost is checked in canStart and spent in start, so an interrupted Signal keeps the
         * Current spent.
         */
        Signal() {
            super("Signal", 100);
            resourceCost = 15.0f;
            info = "15 Current: 8 ticks of crackling over your water, then the signal: every enemy within 16 who is wet (soaked, in your puddles, in water or rain) is ENRAGED for 8s - +45% damage from everyone, +45% to everyone but you (at most +2.5 a blow) and 35% less to you, 10% faster, and they see everyone's strength glowing. A heavy blow (12+ stun), a grab or an ultimate during the crackle makes it fizzle; lighter blows don't. The enraged calm down by sneaking off the water for 1s";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15.0f){
                return BatchDUtil.refuse(rt, Slot.SIGNATURE, "Needs 15 Current");
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(15.0f);
            rt.anim(7);
            rt.windup(SIGNAL_TELL);
            Tags.show(rt.p, K_SIG, "SIGNAL...", 0xFF7CC8FF, 12);
            rt.sound(class_3417.field_14891, 1.0f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // For ticks 0 to 7 only crackle particles run, every second tick, over this runtime's
            // puddles and soaked fighters that pass method_5805().
            if (t < SIGNAL_TELL) {
                // crackling over puddles and soaked fighters
                if (t % 2 == 0) {
                    for (Puddle p : s.puddles){
                        rt.level().method_14199(class_2398.field_29644, p.c.field_1352, p.c.field_1351 + 0.15, p.c.field_1350, 6, p.r * 0.5, 0.05, p.r * 0.5, 0.05);
                    }
                    for (class_1309 e : s.soaked.keySet()){
                        if (e.method_5805()){
                            rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 2, 0.3, 0.1, 0.3, 0.05);
                        }
                    }
                }
                return true;
            }
            if (t == SIGNAL_TELL) {
                // The single pulse at tick 8 uses the 8s rage and 0.45 bonus; n counts enraged or
                // refreshed foes for the tag.
                int n = pulse(rt, RAGE_TICKS, RAGE_MULT);
                rt.sound(class_3417.field_19199, 1.4f, 0.6f);
                Tags.show(rt.p, K_SIG, n > 0 ? "SIGNAL: " + n + " ENRAGED" : "SIGNAL: NOBODY WET", 0xFF7CC8FF, 20);
            }
            // Ends after tick 11, four ticks past the pulse.
            return t < SIGNAL_TELL + 4;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // The cut message shows only for interruptions before the pulse tick; later
            // interruptions are silent.
            if (interrupted && rt.actionT < SIGNAL_TELL) {
                Tags.show(rt.p, K_SIG, "SIGNAL CUT", 0xFFF0F0F0, 15);
            }
        }
    }

    /**
     * Spill: lobbed water that soaks and leaves a puddle
     */
    static final class Spill extends Move {
        /**
         * Spill relies only on its landing callback; its own action ends after eight ticks.
         */
        Spill() {
            super("Spill", 70);
            stamina = 6.0f;
            info = "Lob a slosh of water (arcs, about 12 blocks): where it lands it leaves a 2.5-block puddle for 12s (3 at most). Anyone within 2 of the splash takes 0.8 and is SOAKED for 6s. Puddles and soaked bodies carry the signal";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            // The callback gets the landing point; size, life 50 and gravity 0.045 shape the lob.
            BatchDUtil.LandingShot p = BatchDUtil.landingShot(rt, "survivor_slosh", at -> splash(rt, at));
            p.size(0.55f);
            p.life = 50;
            p.gravity = 0.045;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.9)).method_1031(0, -0.2, 0);
            // Fired from 0.9 ahead of rt.p.method_33571(), 0.2 lower, with 0.12 added upward to
            // the look so it arcs, at speed 1.1.
            Shots.fire(rt, p, from, rt.look().method_1031(0, 0.12, 0), 1.1);
            rt.sound(class_3417.field_14834, 1.0f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 8;
        }

        static void splash(StandRuntime rt, class_243 at) {
            // A shot landing after this runtime was removed or replaced does nothing, so it cannot
            // soak or leave a puddle for a runtime that onRemove already cleared.
            if (StandManager.get(rt.p) != rt){
                return;
            }
            // The puddle sits on the floor found from just above the landing point, while the
            // damage sphere is centred on the landing point itself.
            class_243 g = BatchDUtil.floor(rt.level(), at.method_1031(0, 0.3, 0));
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, SPLASH_R)) {
                if (!BatchDUtil.foe(rt.p, e)){
                    continue;
                }
                // 0.8 damage and 4 stun from the landing point, then a 6s soak for each foe within
                // 2.0.
                Hit h = Hit.of(rt.p, e, 0.8f).stun(4).flags(2);
                h.origin = at;
                Combat.hit(h);
                soak(rt, e, SOAK_TICKS);
            }
            // The puddle radius of 2.5 is wider than the 2.0 splash, so nearby foes outside the
            // splash still get wet by standing in it.
            addPuddle(rt, g, 2.5, PUDDLE_TICKS);
        }
    }

    /**
     * Fighting Sight: reveals a weak point on every foe nearby
     */
    static final class FightingSight extends Move {
        FightingSight() {
            super("Fighting Sight", 180);
            resourceCost = 15.0f;
            info = "15 Current: for 6s you see a weak point on every enemy within 20 (they're told which): FROM BEHIND, IN THE AIR, THROUGH THE GUARD or MID-ATTACK. Your blow that meets it deals +50% (up to +2.5) and +4 stun, and THROUGH THE GUARD ignores guard. Then it shows somewhere else";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refuses below 15 Current with a slot message instead of starting.
            if (rt.resource < 15.0f){
                return BatchDUtil.refuse(rt, Slot.SPECIAL_2, "Needs 15 Current");
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(15.0f);
            State s = (State) rt.st();
            // Earlier weak points are discarded, so only foes within 20 at cast time get one.
            s.weak.clear();
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 20.0)) {
                if (!BatchDUtil.foe(rt.p, e)){
                    continue;
                }
                /* random weak point kind 0..3 */
                s.weak.put(e, e.method_59922().method_43048(4));
            }
            // 120 ticks is the 6s window that onOutgoing, tick and the playbook read.
            s.sightUntil = rt.now() + 120;
            rt.anim(11);
            rt.sound(class_3417.field_43154, 1.0f, 1.6f);
            // The denial message comes after the Current is spent and the window set.
            if (s.weak.isEmpty()){
                rt.deny("Nobody in sight");
            }
            // Unlike the other moves here, start returns false.
            return false;
        }
    }

    /**
     * GROUNDED: halves the next hit and jolts a close melee attacker
     */
    static final class Grounded extends Move {
        Grounded() {
            super("Grounded", 100);
            info = "10-tick window: the next non-ultimate hit deals half. If it was a melee hit from within 4.5, the attacker is jolted: 1 dmg + 8 stun, and SOAKED for 5s. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Reset clears the action flag, which marks whether a hit was halved during this use.
            ActionData.reset(rt);
            State s = (State) rt.st();
            // Ten-tick window; onIncoming halves only the first hit inside it and sets
            // groundedHit.
            s.groundedUntil = rt.now() + 10;
            s.groundedHit = false;
            rt.anim(6);
            rt.sound(class_3417.field_14891, 0.7f, 2.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t % 3 == 0 && t <= 10) {
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 6; i++) {
                    // Six points 60 degrees apart, rotated 0.3 radians per tick, on a 1.1-block
                    // ring drawn every third tick up to tick 10.
                    double a = i * Math.PI / 3 + t * 0.3;
                    rt.level().method_14199(SPARK, c.field_1352 + Math.cos(a) * 1.1, c.field_1351 + 0.3, c.field_1350 + Math.sin(a) * 1.1, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            // Whiff recovery of 14 comes at tick 11 only when onIncoming never set the flag.
            if (t == 11 && !ActionData.of(rt).flag) {
                rt.recover(14);
            }
            return t <= 10;
        }

        /**
         * Zeroing the window on any end keeps a later hit from being halved after the move is
         * over.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).groundedUntil = 0;
        }
    }

    /**
     * Slip: slide forward, farther when starting on our own puddle
     */
    static final class Slip extends Move {
        Slip() {
            super("Slip", 60);
            stamina = 10.0f;
            info = "Slide about 5 blocks where you look; starting on your own puddle, about 7";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Whether the slide starts on this runtime's puddle is fixed at start, along with the
            // flat look direction.
            ActionData d = ActionData.reset(rt);
            d.flag = onPuddle((State) rt.st(), rt.p);
            d.dir = rt.flatLook();
            rt.anim(20);
            rt.sound(class_3417.field_14810, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t <= 6 && d.dir != null) {
                double sp = d.flag ? 1.15 : 0.85;
                // Seven ticks of horizontal speed 1.15 from a puddle or 0.85 otherwise; vertical
                // speed is held at zero or below, so the slide never lifts.
                rt.velocity(new class_243(d.dir.field_1352 * sp, Math.min(0.0, rt.p.method_18798().field_1351), d.dir.field_1350 * sp));
                if (t % 2 == 0) {
                    rt.level().method_14199(class_2398.field_11202, rt.p.method_23317(), rt.p.method_23318() + 0.05, rt.p.method_23321(), 4, 0.3, 0.02, 0.3, 0.05);
                }
            }
            return t < 7;
        }
    }

    /**
     * ultimate: flood + rage
     */
    static final class SurvivalOfTheFittest extends Move {
        SurvivalOfTheFittest() {
            super("Survival of the Fittest", 800);
            // Needs and spends 55 Current; the flood centre is fixed where the user stood at
            // start.
            resourceCost = 55.0f;
            info = "55 Current: 16 ticks of water spreading out from you (9 blocks), then the full signal: everyone standing in the flood or wet within 16 takes 3 + 10 stun and is ENRAGED for 7s at +50%. Be in the air when it goes out (and dry) to dodge it. Leaves a 4-block puddle";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 55.0f){
                return BatchDUtil.refuse(rt, Slot.ULTIMATE, "Needs 55 Current");
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(55.0f);
            rt.anim(7);
            rt.windup(16);
            // Storing the centre in ActionData lets tick read it; tick ends the move if it is
            // missing.
            ActionData.reset(rt).point = rt.p.method_19538();
            Tags.show(rt.p, K_FLOOD, "THE FLOOR FLOODS - GET OFF THE GROUND", 0xFF7CC8FF, 26);
            rt.sound(class_3417.field_14834, 1.6f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 c = ActionData.of(rt).point;
            if (c == null){
                return false;
            }
            if (t < 16) {
                if (t % 2 == 0) {
                    // The ring grows 0.45 blocks per tick from 2.0, reaching 8.3 by tick 14; 24
                    // points 15 degrees apart are drawn every second tick.
                    double r = 2.0 + t * 0.45;
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI / 12;
                        rt.level().method_14199(class_2398.field_11202, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.05, c.field_1350 + Math.sin(a) * r, 2, 0.1, 0.02, 0.1, 0.05);
                    }
                }
                if (t % 4 == 0) {
                    // Pitch rises 0.03 per tick, from 0.8 at tick 0 to 1.16 at tick 12.
                    rt.soundAt(c, class_3417.field_15237, 1.4f, 0.8f + t * 0.03f);
                }
                return true;
            }
            if (t == 16) {
                rt.anim(4);
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 16.0)) {
                    if (!BatchDUtil.foe(rt.p, e)){
                        continue;
                    }
                    /* standing in the flood, or wet anyway */
                    boolean flooded = e.method_24828() && BatchDUtil.inCircle(e, c, 9.0) && Math.abs(e.method_23318() - c.field_1351) < 2.5;
                    if (!flooded && !wet(rt, e)){
                        continue;
                    }
                    // Flag 64 keeps this hit from being halved by Grounded and from being boosted
                    // by a weak point, and the origin below the feet places the blow underneath.
                    Hit h = Hit.of(rt.p, e, 3.0f).stun(10).flags(64);
                    h.origin = e.method_19538().method_1031(0, -1, 0);
                    Combat.hit(h);
                    // Uses the 7s, 0.50 rage; enrage keeps the longer duration and larger bonus if
                    // the foe is already enraged by this runtime.
                    enrage(rt, e, ULT_RAGE_TICKS, ULT_RAGE_MULT);
                    rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 24, 0.4, 0.4, 0.4, 0.3);
                }
                for (int i = 0; i < 40; i++) {
                    double a = i * Math.PI / 20;
                    rt.level().method_14199(class_2398.field_29644, c.field_1352 + Math.cos(a) * 5.0, c.field_1351 + 0.2, c.field_1350 + Math.sin(a) * 5.0, 3, 2.0, 0.1, 2.0, 0.2);
                }
                rt.sound(class_3417.field_14956, 0.8f, 1.6f);
                // A 4-block, 160-tick puddle at the centre; if three exist the oldest is dropped.
                addPuddle(rt, c, 4.0, 160);
                Tags.clear(rt.p, K_FLOOD);
            }
            // Ends after tick 21, six ticks past the flood.
            return t < 22;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clears the warning tag also when interrupted before tick 16.
            Tags.clear(rt.p, K_FLOOD);
        }
    }

    // NPC

    static boolean npcWet(Ctx c) {
        // No target means not wet.
        return c.target != null && wet(c.rt, c.target);
    }

    static boolean npcRaging(Ctx c) {
        if (c.target == null){
            return false;
        }
        Rage r = live(c.target, c.now);
        // True only for a rage from this runtime with more than 20 ticks left, so the playbook's
        // signal option opens again during the final second.
        return r != null && r.by == c.rt && r.until - c.now > 20;
    }

    @Override
    public Playbook playbook() {
        // Options are gated on wet and raging tests: Spill while neither, Signal while wet but not
        // raging, Fighting Sight when raging or at 45 Current, and the ultimate needs a grounded
        // target that is low or wet plus 55 Current.
        return new Playbook("Soak them with a spill, send the signal while they're wet, then read their weak point and punish the rage - flood the floor when they're low").range(2.8).mobility(0.55f).opt(Opt.tap(Slot.SPECIAL_1).range(3.5, 12.0).lead(1.1).weight(4.0f).when(c -> !npcWet(c) && !npcRaging(c)).note("soak them")).opt(Opt.tap(Slot.SIGNATURE).range(0.0, 15.0).noLos().weight(7.0f).when(c -> npcWet(c) && !npcRaging(c)).note("signal")).opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 10.0).weight(4.0f).when(c -> npcRaging(c) || c.meter() >= 45).keep(20.0f).note("read the weak point")).opt(Opt.tap(Slot.JAB).range(0.0, 3.0)).opt(Opt.tap(Slot.HEAVY).range(0.0, 3.2).weight(2.0f).after(Slot.JAB, 14)).opt(Opt.tap(Slot.HEAVY).range(0.0, 3.2).weight(4.0f).when(c -> npcWet(c) || npcRaging(c) || c.targetStunned())).opt(Opt.tap(Slot.DEFENSIVE).counter()).opt(Opt.tap(Slot.MOBILITY).range(7.0, 14.0).gapClose()).opt(Opt.tap(Slot.MOBILITY).escape()).opt(Opt.tap(Slot.ULTIMATE).range(0.0, 8.0).noLos().weight(10.0f).when(c -> !c.targetAirborne() && (c.targetHp() < 0.6f || npcWet(c)) && c.meter() >= 55)).custom(c -> {
            // with a FROM BEHIND weak point, get behind the target
            State s = (State) c.st();
            Integer w = s.weak.get(c.target);
            // With a FROM BEHIND weak point and the target within 5 and not facing us, no
            // repositioning happens and the normal options run.
            if (c.now < s.sightUntil && w != null && w == WEAK_BACK && c.dist < 5.0 && !c.targetFacingUs(60)) {
                return false;
            }
            // When the target within 4 faces us, the NPC goes to a point 2 blocks behind the
            // target's flat look and stores a 40-tick cooldown under sv_circle so it does not
            // retarget every tick.
            if (c.now < s.sightUntil && w != null && w == WEAK_BACK && c.dist < 4.0 && c.targetFacingUs(60) && c.memInt("sv_circle") < c.now) {
                class_243 l = c.target.method_5720();
                c.goTo(c.target.method_19538().method_1020(new class_243(l.field_1352, 0, l.field_1350).method_1029().method_1021(2.0)), 16);
                c.memInt("sv_circle", c.now + 40);
                return true;
            }
            return false;
        });
    }
}
