/*
 * Runs one stand kit, and all of its per-user data lives in a State object held on the user's
 * runtime. The moves write into that State: frogs, overload timers, the Overgrowth zone, the Tree
 * Vault pieces, the Requiem window and the finisher's loop. tick() then advances them in a fixed
 * order: frogs, Requiem history, the loop, overload expiry, rot and tree decay. onIncoming checks
 * each hit against the user in turn: Requiem or loop negation, then a frog catch, then Life
 * Counter. Life is earned in onDealtHit and frogReflect and spent at each move's commit tick, so a
 * move cut short before that tick costs nothing.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Gold Experience: frogs that throw blows back, overgrowth, overload, and the Requiem window.
 */
public class GoldExperience extends StandKit {

    /* ---- tuning ---- */
    static final class_2390 LIFE = new class_2390(new Vector3f(1.0f, 0.86f, 0.30f), 1.0f);
    static final class_2390 LEAF = new class_2390(new Vector3f(0.35f, 0.82f, 0.32f), 1.0f);
    static final class_2390 ROT = new class_2390(new Vector3f(0.45f, 0.33f, 0.18f), 1.0f);
    /**
     * The same id is passed to BatchAUtil.slow in overload and BatchAUtil.unslow in endOverload,
     * so a repeated overload reuses one slow entry and a single unslow removes it.
     */
    static final class_2960 OVERLOAD_SLOW = BatchAUtil.id("gold_experience_overload");
    static final class_2390 RADIANT = new class_2390(new Vector3f(1.0f, 0.84f, 0.30f), 1.2f);
    static final class_2390 RADIANT_SMALL = new class_2390(new Vector3f(1.0f, 0.92f, 0.55f), 0.6f);

    /* ---- tag keys ---- */
    static final String K_OVER = "ge_over";
    /**
     * Each key names one label slot on an entity, so show and clear calls with the same key
     * replace or remove that label; K_RES is the short-lived result label that many moves write
     * over each other.
     */
    static final String K_FROG = "ge_frog";
    static final String K_GROW = "ge_grow";
    static final String K_RES = "ge_res";
    static final String K_REQ = "ge_req";
    static final String K_LOOP = "ge_loop";

    /**
     * Frogs pick a new guard spot every FROG_HOP ticks and cover at most FROG_STRIDE per hop, so a
     * frog 3 away from its spot needs three hops, about 15 ticks.
     */
    static final int FROG_HOP = 5;
    static final double FROG_STRIDE = 1.0;
    static final double FROG_GUARD = 1.5;     // in front of the user
    /**
     * Radius around a point 1 above the user's feet in which frogTick looks for the nearest seen
     * foe to guard against.
     */
    static final double FROG_GUARD_RANGE = 10.0;
    /**
     * Largest sideways gap between a frog and the line from the blow's source to the user that
     * frogInTheWay still counts as in the way.
     */
    static final double FROG_BLOCK_WIDTH = 1.2;
    static final float REFLECT_MULT = 1.75f;  // what the frog bounces back at the striker
    /**
     * GiveLife removes the oldest frogs until fewer than this remain, then adds the new one.
     */
    static final int MAX_FROGS = 2;
    static final int FROG_ARM = 12;           // grows before it lives and guards
    /**
     * Counted from arming: GiveLife sets until to now + FROG_ARM + FROG_LIFE, so a frog grown at
     * tick 100 arms at 112 and turns to stone at 352.
     */
    static final int FROG_LIFE = 240;
    /**
     * Both are ticks after Overgrowth lands. GROW_ROOT only sets growRootUntil, which onRemove
     * passes to unroot. GROW_ROT is when tick calls rot.
     */
    static final int GROW_ROOT = 15;
    static final int GROW_ROT = 25;
    /**
     * Horizontal radius used by Overgrowth.inside and the telegraph ring; the 5.0 sphere query
     * there is narrowed to this radius plus a 2.5 vertical band.
     */
    static final double GROW_R = 3.5;
    /**
     * Length of the Requiem window, also sent to viewers as the cue's duration.
     */
    static final int REQ_TICKS = 140;
    /**
     * Returns allowed per window; requiemIncoming closes the window once returns reaches this, and
     * reqLabel shows REQ_RETURNS minus returns.
     */
    static final int REQ_RETURNS = 3;
    static final int HISTORY = 40;            // ticks of position history kept per body
    /**
     * Checked in Requiem.canStart but only spent at the end of the Arrow telegraph, so a cancelled
     * telegraph costs nothing.
     */
    static final int REQ_COST = 70;
    static final int REQ_ARROW = 12;
    /**
     * Ticks between loop resets, and the shortest seal duration startLoop accepts.
     */
    static final int LOOP_EVERY = 15;
    /**
     * Viewer radius for the Requiem cue; startRequiem compares it squared (1024) against
     * method_5858.
     */
    static final double REQ_VIEW = 32.0;

    /* ---- a frog grown from the floor ----
     * It grows where the user aimed, hops to a guard spot in front of the user, and catches blows. */
    static final class Frog {
        /**
         * Changed by each hop in frogTick, after which placeFrog moves the pieces and body to
         * match.
         */
        class_243 pos;
        /**
         * Before this tick the frog has no body, and frogStruck, frogInTheWay and the hop logic
         * all ignore it.
         */
        final int armedAt;
        final int until;
        /**
         * frogReflect lowers it on every answer, landed or not, and removes the frog at zero.
         */
        int reflects = 2;               // how many blows it catches and bounces back
        /**
         * Starts at -100 so the 6-tick throttle checks pass on the very first blow.
         */
        int lastReflect = -100;
        /**
         * Set to 10 ticks after the body is built, then to FROG_HOP ticks after each hop check.
         */
        int nextHop;
        float yaw;
        /**
         * Null until the frog arms and again after removeFrog; frogsAt and frogInTheWay skip frogs
         * without one.
         */
        BatchAUtil.Body body;
        /**
         * Pieces in FROG_OFF order; index 0 carries the frog's labels.
         */
        final List<class_8113> look = new ArrayList<>();
        Frog(class_243 pos, int armedAt, int until) {
            this.pos = pos; this.armedAt = armedAt; this.until = until;
        }
    }

    /* ---- kit state: lives on the user's runtime ---- */
    static final class State {
        /**
         * Oldest first: GiveLife evicts from index 0 and frogInTheWay returns the first match in
         * this order.
         */
        final List<Frog> frogs = new ArrayList<>();
        /**
         * Holds strong keys; entries leave only through tick (expiry or death) or onRemove, and
         * overload keeps the later of the old and new end ticks.
         */
        final Map<class_1309, Integer> overloaded = new HashMap<>();   // until tick
        /**
         * Set to now + 10 by LifeCounter.start; the first qualifying hit in onIncoming zeroes it,
         * and LifeCounter.end zeroes it too.
         */
        int counterUntil;
        class_1309 struckBy;            // who last landed a hit on the user
        /**
         * Together with struckBy, lets frogReflect drop an answer if that striker landed on the
         * user after the blow was caught.
         */
        int struckAt = -100;
        int frogReflectAt = -100;       // shared throttle: one frog answers per blow

        /**
         * Non-null while an Overgrowth stands; tick calls rot at growRotAt, and rot nulls it first
         * so it runs once.
         */
        class_243 growAt;
        int growRotAt;
        /**
         * Read only by onRemove, which hands it to unroot for each wrapped body.
         */
        int growRootUntil;
        /**
         * Bodies the Overgrowth burst landed on cleanly; rot and onRemove clear their K_GROW
         * labels.
         */
        final List<class_1309> grown = new ArrayList<>();
        final List<class_8113> growPics = new ArrayList<>();
        /**
         * Tree Vault pieces; tick removes them once treeUntil passes, and TreeVault.start removes
         * any earlier tree first.
         */
        final List<class_8113> tree = new ArrayList<>();
        int treeUntil;

        /**
         * The window opened at reqStart; requiemIncoming only negates acts that started at or
         * after it. reqUntil of 0 means the window is closed, and requiemOn needs reqUntil to be
         * after now.
         */
        int reqStart;
        int reqUntil;
        /**
         * Reset to 0 by startRequiem; counts returns in the current window.
         */
        int returns;
        /**
         * Tick of each attacker's last return, used for the 15-tick throttle; weak keys let
         * entries go once an entity is no longer otherwise referenced.
         */
        final Map<class_1309, Integer> lastReturned = new WeakHashMap<>();
        /**
         * Newest-first position deques filled by recordHistory and read by pastPos; requiemTick
         * clears them when no window, no Arrow telegraph and no loop is active.
         */
        final Map<class_1309, ArrayDeque<class_243>> hist = new WeakHashMap<>();
        /**
         * Players sent the start cue; endRequiem sends each one still present the closing cue,
         * then empties the list.
         */
        final List<class_3222> reqViewers = new ArrayList<>();
        /**
         * Target of the finisher's loop, null when none; while set, requiemIncoming negates that
         * target's hits and variant stays at 16.
         */
        class_1309 looped;
        int loopStart;
        int loopUntil;
        int nextLoop;
        int loops;
        /**
         * Where the looped target stood when the loop began; each reset puts them back here.
         */
        class_243 anchor;
    }

    /**
     * Registers the kit's id and display name, then its look, Life text and one move per slot.
     */
    public GoldExperience() {
        super("gold_experience", "Gold Experience");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xF2C230, 0x7A4E1C, 0x52B848, 0xFFF3A0};
        resourceName = "Life";
        resourceColor = 0xFFE8D24A;
        // Matches the code: onDealtHit adds 5, and a landed frogReflect adds 8.
        resourceHow = "Life fills +5 per blow that lands, +8 each time a frog throws a blow back. Frog 25, Overgrowth 30, Make Parts 30, Requiem 70.";
        role = "Life giver / setplay brawler";
        canonStats = "CACDCA";
        user = "Giorno Giovanna";
        part = 5;
        plan = "Bring the ground to life around you - frogs that throw blows back, overgrowth that wraps and rots - overload anyone you punch so their body can't keep up with their mind, and when it counts, let the Arrow make you Requiem.";

        /* the alternate model, shown while Requiem or its finisher is active */
        formModel = "gold_experience_requiem";
        formPalette = new int[]{0xF2D46B, 0xF7F2E4, 0x7A3FB0, 0xFFF3A8};

        set(Slot.JAB, new ChainJab("Muda Muda", 3, 5,
                Strike.of(1.9f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.3f),
                Strike.of(2.1f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(2.5f).reach(3.0).stun(12).push(1.0).sound(class_3417.field_14999, 1.1f))
                .info("3 punches, 1.9 / 2.1 / 2.5 dmg, 3 reach"));
        set(Slot.HEAVY, new LifeShot());
        set(Slot.SIGNATURE, new GiveLife());
        set(Slot.SPECIAL_1, new Overgrowth());
        set(Slot.SPECIAL_2, new MakeParts());
        set(Slot.DEFENSIVE, new LifeCounter());
        set(Slot.MOBILITY, new TreeVault());
        set(Slot.ULTIMATE, new Requiem());
    }

    /**
     * Every kit method casts rt.st() to State, so this must return a State.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Starting Life of 50 covers Give Life (25) or Overgrowth (30) but not Requiem (70).
     */
    @Override public float startResource() { return 50; }

    /** Whether the current target is still overloaded. */
    private static boolean overloadedNow(Ctx c) {
        // With no target it reports false. Otherwise the target counts as overloaded only while
        // its stored end tick is after now.
        State s = (State) c.st();
        Integer u = c.target == null ? null : s.overloaded.get(c.target);
        return u != null && u > c.now;
    }

    /** Outside Requiem the kit fights close and plants frogs; inside it, it stays close
     * and cashes the window in with the finisher. */
    @Override public Playbook playbook() {
        // The ULTIMATE option only fires while Requiem is off. Inside the window the custom rule
        // below chooses when to press it again for the finisher.
        return new Playbook("Muda chain into Life Shot to overload them, drop Overgrowth on the slowed or held body, keep frogs standing guard in front of you as blow-throwers, heal with Make Parts at range; Requiem when the fight is close and hot, then Your End Has No End to cash it in")
                .range(2.6).mobility(0.55f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 16).note("life shot"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(4).when(c -> c.targetBusy() || c.targetStunned()))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 9.5).feet().lead(0.35).weight(5)
                        .when(c -> overloadedNow(c) || c.targetLockedFor(12) || c.targetStunned() || c.targetBusy()).note("overgrowth"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 9.5).feet().weight(5).only(Slot.HEAVY, 14))
                .opt(Opt.tap(Slot.SPECIAL_2).range(7, 60).setup().noLos().weight(4)
                        .when(c -> c.hp() < 0.6f && !c.targetFleeing()).note("heal self"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.0).support().weight(3).when(c -> c.dist > 6))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 6.0).noLos().weight(9)
                        .when(c -> !requiemOn(c.rt) && (c.hp() < 0.75f || c.targetHp() < 0.6f || c.enemiesWithin(8.0) > 1)))
                .opt(Opt.tap(Slot.MOBILITY).escape()).opt(Opt.tap(Slot.DEFENSIVE).counter())
                .custom(c -> {
                    // The custom rule returns true only on the branches where it taps a slot.
                    State s = (State) c.st();
                    if (!requiemOn(c.rt)) {
                        /* place a frog between the user and the target early */
                        if (s.frogs.size() < MAX_FROGS && c.ready(Slot.SIGNATURE) && c.meter() >= 45
                                && !c.saving() && c.distFeet() > 4.5 && c.distFeet() < 14) {
                            // The spot is 2 along the flattened user-to-target direction. With
                            // distFeet above 4.5, the target stays more than 2.5 from it, clear of
                            // the 2.0 margin Give Life rejects.
                            class_243 to = c.target.method_19538().method_1020(c.me.method_19538())
                                    .method_18805(1, 0, 1).method_1029();
                            c.tapAt(Slot.SIGNATURE, c.me.method_19538().method_1019(to.method_1021(2.0)));
                            return true;
                        }
                        return false;
                    }
                    /* inside Requiem: stay close, and fire the finisher once enough returns
                     * have landed, time runs short, or the target is held */
                    c.wantRange(0, 2.4, 15);
                    // Ticks left in the window. The finisher is tapped within 3.0 with line of
                    // sight and when not busy, once returns ≥ 2, under 40 ticks remain, or the
                    // target is stunned or busy.
                    int left = s.reqUntil - c.now;
                    if (c.dist <= 3.0 && c.los && !c.busy() && (s.returns >= 2 || left < 40
                            || c.targetStunned() || c.targetBusy())) {
                        c.tap(Slot.ULTIMATE);
                        return true;
                    }
                    return false;
                });
    }

    /**
     * Counts every frog in the list, including ones still growing.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).frogs.size(); }

    /* ================= Overload ================= */

    static void overload(StandRuntime rt, class_1309 e, int ticks) {
        // Skips dead or non-fighter bodies. Because the later end tick wins, a 30-tick overload at
        // tick 110 on a body overloaded until 150 keeps 150, since max(150, 140) is 150.
        if (!BatchAUtil.alive(e, rt) || !BatchAUtil.fighter(e)) return;
        State s = (State) rt.st();
        int until = Math.max(s.overloaded.getOrDefault(e, 0), rt.now() + ticks);
        s.overloaded.put(e, until);
        BatchAUtil.slow(e, OVERLOAD_SLOW, -0.35);
        // The effect lasts ticks + 30, but tick calls endOverload as soon as the map entry runs
        // out, which removes it early.
        e.method_6092(new class_1293(class_1294.field_5916, ticks + 30, 0, false, false));
        Tags.show(e, K_OVER, "SENSES OVERLOADED " + BatchAUtil.secs(until - rt.now()), 0xFFFFC94A, 15);
        BatchAUtil.tell(e, "Your mind races ahead of your body!");
        rt.level().method_14199(LIFE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                14, 0.35, 0.5, 0.35, 0.02);
    }

    /**
     * Undoes all three things overload applies: the keyed slow, the effect and the label.
     */
    static void endOverload(class_1309 e) {
        BatchAUtil.unslow(e, OVERLOAD_SLOW);
        e.method_6016(class_1294.field_5916);
        Tags.clear(e, K_OVER);
    }

    /* ================= The frog ================= */

    static void buildFrog(StandRuntime rt, Frog f) {
        // Builds the four display pieces at the same offsets as FROG_OFF and a body whose callback
        // sends blows on it to frogStruck. placeFrog later moves the pieces by list index, so
        // these offsets must stay in the same order as FROG_OFF.
        class_3218 level = rt.level();
        class_243 p = f.pos;
        addPiece(f.look, BatchAUtil.piece(level, class_2246.field_10421.method_9564(),
                p.method_1031(-0.25, 0.0, -0.22), 0.5f, 0.28f, 0.44f));
        addPiece(f.look, BatchAUtil.piece(level, class_2246.field_10367.method_9564(),
                p.method_1031(-0.20, 0.26, -0.18), 0.40f, 0.12f, 0.36f));
        addPiece(f.look, BatchAUtil.piece(level, class_2246.field_10542.method_9564(),
                p.method_1031(-0.20, 0.30, -0.24), 0.12f, 0.12f, 0.12f));
        addPiece(f.look, BatchAUtil.piece(level, class_2246.field_10542.method_9564(),
                p.method_1031(0.08, 0.30, -0.24), 0.12f, 0.12f, 0.12f));
        f.body = BatchAUtil.body(rt, p, 2, 0.55f, false,
                (by, amount, fire) -> frogStruck(rt, f, by, amount, fire));
    }

    /* the look's piece offsets, matching buildFrog and reused to re-pose every move */
    static final double[][] FROG_OFF = {
            {-0.25, 0.0, -0.22}, {-0.20, 0.26, -0.18}, {-0.20, 0.30, -0.24}, {0.08, 0.30, -0.24}};

    /**
     * Bounded by both the piece count and FROG_OFF's length, so a frog with fewer pieces is moved
     * without going out of bounds.
     */
    static void placeFrog(Frog f) {
        for (int i = 0; i < f.look.size() && i < FROG_OFF.length; i++)
            BatchAUtil.move(f.look.get(i), f.pos.method_1031(FROG_OFF[i][0], FROG_OFF[i][1], FROG_OFF[i][2]));
        BatchAUtil.place(f.body, f.pos, f.yaw);
    }

    /**
     * Only non-null pieces are kept, so later loops over the list never see null.
     */
    static void addPiece(List<class_8113> list, class_8113 d) { if (d != null) list.add(d); }

    /**
     * Takes down one frog's pieces and body but leaves s.frogs alone, so every caller removes it
     * from the list itself. A null reason removes it silently, with no label or particles, as
     * onRemove does.
     */
    static void removeFrog(StandRuntime rt, Frog f, String why) {
        if (!f.look.isEmpty()) {
            Tags.clear(f.look.get(0), K_FROG);
            if (why != null) Tags.show(f.look.get(0), K_RES, why, 0xFFF0F0F0, 20);
        }
        SceneDressing.remove(f.look);
        BatchAUtil.remove(f.body);
        // Nulling the body makes frogsAt and frogInTheWay skip the frog if it is still referenced.
        f.body = null;
        if (why != null) rt.level().method_14199(class_2398.field_11203,
                f.pos.field_1352, f.pos.field_1351 + 0.2, f.pos.field_1350, 6, 0.15, 0.1, 0.15, 0.01);
    }

    /** A blow landed on the frog itself. Fire burns it; otherwise one reflect per blow. */
    static void frogStruck(StandRuntime rt, Frog f, class_1309 by, float amount, boolean fire) {
        // Ignores frogs already removed or still growing. Fire removes the frog at once. Any other
        // blow is answered one tick later, with `now` passed as the catch tick.
        State s = (State) rt.st();
        int now = rt.now();
        if (!s.frogs.contains(f) || now < f.armedAt) return;
        if (fire) {
            s.frogs.remove(f);
            removeFrog(rt, f, "BURNT UP");
            return;
        }
        // Per-frog and shared 6-tick throttles: after an answer at tick 100, a blow at 103 is
        // dropped and one at 106 is answered.
        if (now - f.lastReflect < 6 || now - s.frogReflectAt < 6) return;
        f.lastReflect = now;
        s.frogReflectAt = now;
        // Blows on the frog's body always pass shot as false, so they use REFLECT_MULT.
        rt.schedule(1, () -> frogReflect(rt, f, by, amount, now, false));
    }

    /** Sends a caught blow back at whoever threw it. Skipped if that striker has landed
     * a hit on the user since the blow was caught. */
    static void frogReflect(StandRuntime rt, Frog f, class_1309 by, float amount, int at, boolean shot) {
        // Runs a tick after the catch, so it first checks that the frog is still listed and the
        // striker still alive.
        State s = (State) rt.st();
        if (!s.frogs.contains(f) || !BatchAUtil.alive(by, rt)) return;
        // onIncoming records every attacker, so a hit that landed on the user at or after the
        // catch tick cancels this answer.
        if (s.struckBy == by && s.struckAt >= at) return;
        // Clamped to 1.5–5: a 2.0 melee blow returns 3.5, a 4.0 blow returns 5 (7 capped), and a
        // 1.0 shot returns the 1.5 floor.
        float dmg = Math.max(1.5f, Math.min(5.0f, amount * (shot ? 1.0f : REFLECT_MULT)));
        Hit back = Hit.of(rt.p, by, dmg).stun(6).push(0.8).flags(144)
                .slot(Slot.SIGNATURE);
        // Origin and direction start at the frog, so the push runs from the frog toward the
        // striker.
        back.origin = f.pos;
        back.dir(by.method_19538().method_1020(f.pos));
        // The label and +8 Life need Combat.hit to report success; the sound, particles and
        // reflect count happen either way.
        if (Combat.hit(BatchAUtil.safe(back))) {
            Tags.show(by, K_RES, "REFLECTED BY THE FROG", 0xFF7CFF7C, 20);
            rt.addResource(8);
        }
        rt.soundAt(f.pos, class_3417.field_15095, 1.2f, 1.4f);
        rt.level().method_14199(LIFE, by.method_23317(), by.method_23318() + 1.0, by.method_23321(),
                12, 0.3, 0.4, 0.3, 0.05);
        // Counts every answer, landed or not, so a frog starting at 2 is gone after its second.
        if (--f.reflects <= 0) {
            s.frogs.remove(f);
            removeFrog(rt, f, "BACK TO STONE");
        }
    }

    /** Finds an armed frog standing on the line between the blow's source and the user. */
    static Frog frogInTheWay(StandRuntime rt, State s, Hit hit, int now) {
        // Returns no frog for hits without an attacker, from the user, carrying flag 64, 4096 or
        // 32, or within 6 ticks of the last frog answer.
        class_1309 a = hit.attacker;
        if (a == null || a == rt.p || hit.has(64) || hit.has(4096)
                || hit.has(32) || now - s.frogReflectAt < 6) return null;
        class_243 me = rt.p.method_19538();
        // Uses the hit's origin unless it is missing or under the 2.25 threshold from the user, in
        // which case the attacker's position is the source.
        class_243 from = hit.origin != null && hit.origin.method_1025(me) >= 2.25 ? hit.origin : a.method_19538();
        class_243 ab = new class_243(me.field_1352 - from.field_1352, 0, me.field_1350 - from.field_1350);
        double len = ab.method_1033();
        // Source and user under 0.8 apart leave no room for a frog between them.
        if (len < 0.8) return null;
        class_243 dir = ab.method_1021(1.0 / len);
        for (Frog f : s.frogs) {
            if (now < f.armedAt || f.body == null || now - f.lastReflect < 6) continue;
            /* only frogs near the user's height */
            if (Math.abs(f.pos.field_1351 - me.field_1351) > 2.0) continue;
            class_243 af = new class_243(f.pos.field_1352 - from.field_1352, 0, f.pos.field_1350 - from.field_1350);
            double k = af.method_1026(dir);
            // The frog must lie 0.2 past the source and 0.3 short of the user along the line: with
            // len 5, k must fall in 0.2–4.7.
            if (k < 0.2 || k > len - 0.3) continue;
            // The first frog in list order whose sideways gap is within FROG_BLOCK_WIDTH is
            // returned.
            if (af.method_1020(dir.method_1021(k)).method_1033() <= FROG_BLOCK_WIDTH) return f;
        }
        return null;
    }

    /**
     * Checks each frog in order: expiry, growing, building on the first armed tick, burning,
     * hopping and label. Each removal goes through the iterator so the loop can go on.
     */
    static void frogTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Iterator<Frog> it = s.frogs.iterator(); it.hasNext(); ) {
            Frog f = it.next();
            if (now >= f.until) {
                removeFrog(rt, f, "BACK TO STONE");
                it.remove();
                continue;
            }
            if (now < f.armedAt) {
                if (now % 2 == 0) level.method_14199(LEAF, f.pos.field_1352,
                        f.pos.field_1351 + 0.1 + (FROG_ARM - (f.armedAt - now)) * 0.02, f.pos.field_1350, 3, 0.2, 0.05, 0.2, 0);
                continue;
            }
            if (f.body == null) {
                buildFrog(rt, f);
                rt.soundAt(f.pos, class_3417.field_37313, 1.4f, 1.0f);
                // The first hop waits 10 ticks after the frog appears.
                f.nextHop = now + 10;
            }
            /* standing in fire, or on magma, burns the frog up */
            class_2338 bp = class_2338.method_49637(f.pos.field_1352, f.pos.field_1351 + 0.1, f.pos.field_1350);
            // Checks the block at the frog's feet and the one below it.
            class_2680 here = level.method_8320(bp);
            if (here.method_26164(class_3481.field_21952) || here.method_27852(ModBlocks.STAND_FIRE)
                    || level.method_8320(bp.method_10074()).method_27852(class_2246.field_10092)) {
                removeFrog(rt, f, "BURNT UP");
                it.remove();
                continue;
            }

            if (now >= f.nextHop) {
                f.nextHop = now + FROG_HOP;
                // No foe seen within FROG_GUARD_RANGE leaves the frog where it stands this hop.
                class_1309 prey = BatchAUtil.nearestSeen(rt, rt.p.method_19538().method_1031(0, 1.0, 0), FROG_GUARD_RANGE);
                if (prey != null) {
                    /* the guard point: toward the nearest foe, at most FROG_GUARD from the
                     * user and never past halfway, so a blow at the user passes it */
                    class_243 me = rt.p.method_19538();
                    class_243 toFoe = new class_243(prey.method_23317() - me.field_1352, 0,
                            prey.method_23321() - me.field_1350);
                    // Skips the move when the foe is almost straight above or below the user,
                    // where the flattened offset gives no direction.
                    if (toFoe.method_1027() > 0.001) {
                        // Foe 8 away: min(1.5, 4) puts the spot 1.5 out; foe 2 away: min(1.5, 1)
                        // puts it 1.0 out.
                        class_243 spot = me.method_1019(toFoe.method_1029().method_1021(Math.min(FROG_GUARD, toFoe.method_1033() * 0.5)));
                        class_243 to = new class_243(spot.field_1352 - f.pos.field_1352, 0, spot.field_1350 - f.pos.field_1350);
                        double len = to.method_1033();
                        // Within 0.3 of its spot the frog stays put and only turns.
                        if (len > 0.3) {
                            // Moves at most one stride toward the spot; step returns null when the
                            // floor or line is unsuitable, and the frog then stays for this hop.
                            class_243 next = step(level, f.pos, to.method_1029().method_1021(Math.min(FROG_STRIDE, len)), rt.p);
                            if (next != null) {
                                f.pos = next;
                                placeFrog(f);
                                rt.soundAt(f.pos, class_3417.field_37319, 0.8f, 1.2f);
                                level.method_14199(LEAF, f.pos.field_1352, f.pos.field_1351 + 0.1, f.pos.field_1350, 3, 0.15, 0.02, 0.15, 0);
                            }
                        }
                        // Turns the frog toward the foe even when it did not hop.
                        f.yaw = (float) Math.toDegrees(Math.atan2(-toFoe.field_1352, toFoe.field_1350));
                    }
                }
            }
            // Refreshed every 10 ticks with a 15-tick lifetime, so the label never lapses between
            // refreshes.
            if (now % 10 == 0 && !f.look.isEmpty()) {
                Tags.show(f.look.get(0), K_FROG, "FROG: BLOWS BOUNCE BACK x" + f.reflects, 0xFF7CFF7C, 15);
            }
        }
    }

    /** One frog stride: a floor within reach, no hazard there, and a clear line from the
     * old spot to the new one. */
    static class_243 step(class_3218 level, class_243 from, class_243 delta, class_1297 src) {
        double nx = from.field_1352 + delta.field_1352, nz = from.field_1350 + delta.field_1350;
        double y = SceneDressing.floorY(level, nx, from.field_1351 + 1.0, nz);
        if (Double.isNaN(y) || y > from.field_1351 + 1.05 || y < from.field_1351 - 3.0) return null;
        class_2338 at = class_2338.method_49637(nx, y + 0.05, nz);
        if (BatchAUtil.hazard(level.method_8320(at)) || BatchAUtil.hazard(level.method_8320(at.method_10074()))) return null;
        if (!Hitbox.los(level, from.method_1031(0, 0.3, 0), new class_243(nx, y + 0.3, nz), src)) return null;
        return new class_243(nx, y, nz);
    }

    /* ================= Tick ================= */

    @Override public void tick(StandRuntime rt) {
        // Frogs tick before requiemTick records history, and the loop runs after both; overload
        // expiry, rot and tree decay follow.
        State s = (State) rt.st();
        int now = rt.now();

        frogTick(rt, s, now);
        requiemTick(rt, s, now);
        loopTick(rt, s, now);

        /* ---- overloaded bodies ---- */
        for (Iterator<Map.Entry<class_1309, Integer>> it = s.overloaded.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1309, Integer> en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            // A dead or expired body gets endOverload before its entry is removed, so the slow and
            // effect never outlive it.
            if (left <= 0 || !e.method_5805()) {
                endOverload(e);
                it.remove();
                continue;
            }
            // Relabels whenever the remaining ticks are a multiple of 10.
            if (left % 10 == 0) Tags.show(e, K_OVER, "SENSES OVERLOADED " + BatchAUtil.secs(left), 0xFFFFC94A, 15);
            if (now % 5 == 0)
                rt.level().method_14199(LIFE, e.method_23317(), e.method_23318() + 0.2, e.method_23321(),
                        2, 0.30, 0.05, 0.30, 0);
        }

        /* ---- Overgrowth rot ---- */
        if (s.growAt != null && now >= s.growRotAt) rot(rt, s);

        /* ---- Tree Vault decay ---- */
        if (!s.tree.isEmpty() && now >= s.treeUntil) SceneDressing.remove(s.tree);
    }

    /**
     * Adds +5 only for hits without flags 64, 4096 and 128; the rot and Tree Vault knock-up hits
     * set 128, so they earn nothing.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        /* Life for every blow that lands */
        if (!hit.has(64) && !hit.has(4096) && !hit.has(128)) rt.addResource(5);
    }

    /**
     * Returns true to negate the hit. Order matters: Requiem is checked before frogs, and frogs
     * before the counter.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Recorded before any negation so frogReflect can tell whether a striker reached the user
        // after a catch.
        if (hit.attacker != null) { s.struckBy = hit.attacker; s.struckAt = now; }

        /* Requiem runs before everything else: while it is on, blows from anyone who
         * started their act after it rose are negated outright. */
        if (requiemIncoming(rt, s, hit)) return true;

        // A caught hit is negated outright, and both throttles are stamped now so frogStruck
        // cannot answer the same blow a second time.
        Frog guard = frogInTheWay(rt, s, hit, now);
        if (guard != null) {
            guard.lastReflect = now;
            s.frogReflectAt = now;
            class_1309 by = hit.attacker;
            float amount = hit.damage;
            // A shot gets a 1x answer and any other blow 1.75x, inside frogReflect's clamp.
            boolean shot = hit.has(2) || hit.via instanceof class_1676;
            /* answer next tick, after the caught hit has been absorbed */
            rt.schedule(1, () -> {
                // The caught hit itself set struckAt to this tick, which would fail frogReflect's
                // struckAt >= at check; resetting it first lets the answer go through.
                s.struckAt = -100;
                frogReflect(rt, guard, by, amount, now, shot);
            });
            return true;
        }

        /* LifeCounter: the next hit is halved, and a close attacker is overloaded */
        if (rt.action instanceof LifeCounter && now < s.counterUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.counterUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_26980, 1.4f, 1.3f);
            class_1309 a = hit.attacker;
            // Only an attacker within 5.0 by method_5739 is overloaded, for 30 ticks, one tick
            // later.
            if (a != null && a != rt.p && a.method_5739(rt.p) < 5.0f) {
                rt.schedule(1, () -> {
                    overload(rt, a, 30);
                    Tags.show(a, K_RES, "LIFE RUSHES IN", 0xFFFFC94A, 20);
                });
            }
        }
        // The countered hit still lands, at half damage.
        return false;
    }

    /**
     * Tears down every piece of state so nothing outlives the kit. Frogs go silently, overloads
     * and roots are undone, the window ends without its fade effect, and the loop and both history
     * maps are cleared.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        for (Frog f : s.frogs) removeFrog(rt, f, null);
        s.frogs.clear();
        for (class_1309 e : s.overloaded.keySet()) endOverload(e);
        s.overloaded.clear();
        for (class_1309 e : s.grown) {
            Tags.clear(e, K_GROW);
            BatchCTools.unroot(e, s.growRootUntil);
        }
        s.grown.clear();
        SceneDressing.remove(s.growPics);
        s.growAt = null;
        SceneDressing.remove(s.tree);
        s.counterUntil = 0;
        endRequiem(rt, null);
        endLoop(rt);
        s.hist.clear();
        s.lastReturned.clear();
    }

    /**
     * Only the window ends here; frogs, overloads and growth stay.
     */
    @Override public void onDesummon(StandRuntime rt) { endRequiem(rt, "REQUIEM FADES"); }

    /** Bit 1: the Requiem window is open. */
    @Override public int hudFlags(StandRuntime rt) { return requiemOn(rt) ? 1 : 0; }

    /** The Requiem form while the window, the finisher or its loop is active. */
    @Override public int variant(StandRuntime rt) {
        State s = (State) rt.st();
        // Returns 16 while the window is open, a loop holds a target, or the finisher is running,
        // and 0 otherwise.
        return !requiemOn(rt) && s.looped == null && !(rt.action instanceof NoEnding) ? 0 : 16;
    }

    /* ================= Overgrowth ================= */

    static void rot(StandRuntime rt, State s) {
        // growAt is nulled first so tick does not call rot again. Every fighter now inside takes
        // 1.5, not only the bodies wrapped when it landed.
        class_243 c = s.growAt;
        s.growAt = null;
        class_3218 level = rt.level();
        /* anyone still inside takes the rot */
        for (class_1309 e : s.grown) Tags.clear(e, K_GROW);
        for (class_1309 e : Overgrowth.inside(rt, c)) {
            if (!BatchAUtil.alive(e, rt)) continue;
            Hit h = Hit.of(rt.p, e, 1.5f).stun(6).flags(128).slot(Slot.SPECIAL_1);
            // Hit origin is the victim's own spot.
            h.origin = e.method_19538();
            if (Combat.hit(BatchAUtil.safe(h))) Tags.show(e, K_RES, "WITHERED", 0xFFFF5A5A, 20);
        }
        s.grown.clear();
        SceneDressing.remove(s.growPics);
        level.method_14199(ROT, c.field_1352, c.field_1351 + 0.6, c.field_1350, 40, 1.75, 0.5, 1.75, 0.02);
        rt.soundAt(c, class_3417.field_17608, 1.6f, 0.5f);
        rt.soundAt(c, class_3417.field_15037, 1.4f, 0.6f);
    }

    /**
     * Points are spaced evenly: n = 24 puts one every 15 degrees, and n = 8 one every 45.
     */
    static void ring(StandRuntime rt, class_243 c, double r, class_2390 dust, int n) {
        class_3218 level = rt.level();
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            level.method_14199(dust, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.15,
                    c.field_1350 + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
        }
    }

    /* ================= Requiem ================= */

    /** Where the stand is: the summoned stand's position, or the spot it would take
     * beside the user. */
    static class_243 standSpot(StandRuntime rt) {
        // A summoned stand that is not removed gives its own position. Otherwise the spot is 1.2
        // ahead along the flat look and 0.6 to the side.
        if (rt.stand != null && !rt.stand.method_31481()) return rt.stand.method_19538();
        class_243 f = rt.flatLook();
        return rt.p.method_19538().method_1019(f.method_1021(1.2))
                .method_1031(-f.field_1350 * 0.6, 0, f.field_1352 * 0.6);
    }

    static void startRequiem(StandRuntime rt) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // Ends any earlier window first, silently, so viewers from it get their closing cue and
        // the list starts empty.
        endRequiem(rt, null);
        int now = rt.now();
        s.reqStart = now;
        s.reqUntil = now + REQ_TICKS;
        s.returns = 0;
        s.lastReturned.clear();

        /* the user and viewers within REQ_VIEW get the Requiem cue */
        for (class_3222 v : level.method_18456()) {
            // Players farther than 32 (1024 squared) are skipped, but the user always gets the
            // cue.
            if (v != rt.p && v.method_5858(rt.p) > REQ_VIEW * REQ_VIEW) continue;
            // The user is sent 0.0 and every other viewer 1.0 in the cue's third value.
            Net.cue(v, 50, REQ_TICKS, v == rt.p ? 0.0 : 1.0, 0, rt.p.method_5628());
            s.reqViewers.add(v);
        }
        /* spawn burst at the stand and around the user */
        class_243 c = rt.p.method_19538();
        class_243 st = standSpot(rt);
        level.method_14199(class_2398.field_17909, st.field_1352, st.field_1351 + 2.6, st.field_1350,
                1, 0, 0, 0, 0);
        level.method_14199(class_2398.field_11220, c.field_1352, c.field_1351 + 0.4, c.field_1350,
                70, 2.2, 0.3, 2.2, 0.35);
        level.method_14199(class_2398.field_11207, st.field_1352, st.field_1351 + 1.2, st.field_1350,
                30, 0.4, 0.8, 0.4, 0.12);
        // 24 points at PI/12 steps make a full circle of radius 2.6.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * i / 12.0;
            level.method_14199(RADIANT, c.field_1352 + Math.cos(a) * 2.6, c.field_1351 + 0.1,
                    c.field_1350 + Math.sin(a) * 2.6, 2, 0.05, 0.4, 0.05, 0.02);
        }
        rt.sound(class_3417.field_14931, 1.2f, 1.2f);
        rt.sound(class_3417.field_19167, 2.0f, 1.3f);
        rt.sound(class_3417.field_14703, 2.0f, 1.6f);
        reqLabel(rt);
    }

    static void endRequiem(StandRuntime rt, String why) {
        State s = (State) rt.st();
        // `was` is true if a window had been opened, even if it already ran out. The fade effects
        // play only then and with a non-null reason, and an empty reason shows no tag.
        boolean was = s.reqUntil != 0;
        s.reqUntil = 0;
        for (class_3222 v : s.reqViewers)
            if (!v.method_31481()) Net.cue(v, 51, 0, 0, 0, rt.p.method_5628());
        s.reqViewers.clear();
        Tags.clear(rt.p, K_REQ);
        if (was && why != null) {
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(RADIANT_SMALL, c.field_1352, c.field_1351 + 0.3, c.field_1350,
                    40, 1.6, 0.3, 1.6, 0.02);
            rt.sound(class_3417.field_19344, 1.4f, 1.4f);
            if (!why.isEmpty()) Tags.show(rt.p, K_RES, why, 0xFFFFC94A, 25);
        }
    }

    static void reqLabel(StandRuntime rt) {
        State s = (State) rt.st();
        // Seconds left: 50 ticks show "2.5s". The last value shows returns remaining.
        double left = Math.max(0, s.reqUntil - rt.now()) / 20.0;
        Tags.show(rt.p, K_REQ, String.format(Locale.ROOT,
                "REQUIEM %.1fs: ACTS RETURN TO ZERO x%d", left, REQ_RETURNS - s.returns), 0xFFFFC94A, 15);
    }

    /* ---- position history: one bounded deque per body, newest first ---- */

    static void recordHistory(StandRuntime rt, State s) {
        // Records live fighters within 24 of the user's box, newest first, trimming each deque to
        // HISTORY samples.
        for (class_1309 e : rt.level().method_8390(class_1309.class, rt.p.method_5829().method_1014(24.0),
                e -> e != rt.p && e.method_5805() && BatchAUtil.fighter(e))) {
            ArrayDeque<class_243> q = s.hist.computeIfAbsent(e, k -> new ArrayDeque<>());
            q.addFirst(e.method_19538());
            while (q.size() > HISTORY) q.removeLast();
        }
    }

    /** Where the body was about ago ticks back, clamped to the oldest sample kept. */
    static class_243 pastPos(State s, class_1309 e, int ago) {
        // Walks the newest-first deque and returns index ago, so ago 10 gives the 11th newest
        // sample. A deque of only 5 gives its oldest, and no deque gives null.
        ArrayDeque<class_243> q = s.hist.get(e);
        if (q == null || q.isEmpty()) return null;
        int i = 0;
        class_243 last = null;
        for (class_243 v : q) {
            last = v;
            if (i++ >= ago) return v;
        }
        return last;
    }

    static void requiemTick(StandRuntime rt, State s, int now) {
        // History is recorded during the Arrow telegraph too, so acts started in it already have
        // past positions once the window opens.
        boolean arrow = rt.action instanceof Requiem;
        if (s.reqUntil == 0 && !arrow) {
            if (!s.hist.isEmpty() && s.looped == null) s.hist.clear();
            return;
        }
        recordHistory(rt, s);
        // During the telegraph only history is kept; there is no window to expire or draw yet.
        if (s.reqUntil == 0) return;
        // Expiry closes the window with the fade effects.
        if (now >= s.reqUntil) {
            endRequiem(rt, "REQUIEM FADES");
            return;
        }
        if (now % 10 == 0) reqLabel(rt);

        /* ambient particles around the user */
        class_3218 level = rt.level();
        class_243 c = rt.p.method_19538();
        if (now % 2 == 0) {
            for (int i = 0; i < 6; i++) {
                // Six points, 60 degrees apart, turning with now.
                double a = -now * 0.12 + i * Math.PI / 3.0;
                level.method_14199(class_2398.field_11207, c.field_1352 + Math.cos(a) * 2.0, c.field_1351 + 0.1,
                        c.field_1350 + Math.sin(a) * 2.0, 0, 0, 1.0, 0, 0.12);
            }
        }
        if (now % 4 == 0) {
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6.0;
                level.method_14199(i % 3 == 0 ? RADIANT : RADIANT_SMALL,
                        c.field_1352 + Math.cos(a) * 2.6, c.field_1351 + 0.12,
                        c.field_1350 + Math.sin(a) * 2.6, 1, 0, 0, 0, 0);
            }
            /* a single spoke turning on the ground inside the ring */
            double h = -(now - s.reqStart) * 0.16;
            // Four points from radius 0.95 to 2.3, turning with the time since reqStart.
            for (int k = 1; k <= 4; k++) {
                double r = 0.5 + k * 0.45;
                level.method_14199(RADIANT_SMALL, c.field_1352 + Math.cos(h) * r, c.field_1351 + 0.12,
                        c.field_1350 + Math.sin(h) * r, 1, 0, 0, 0, 0);
            }
        }
        if (now % 10 == 0) {
            level.method_14199(class_2398.field_11220, c.field_1352, c.field_1351 + 0.2, c.field_1350,
                    4, 1.6, 0.1, 1.6, 0.05);
        }
        class_243 st = standSpot(rt);
        if (now % 3 == 0) {
            level.method_14199(RADIANT_SMALL, st.field_1352, st.field_1351 + 1.2, st.field_1350,
                    3, 0.35, 0.7, 0.35, 0.01);
        }
    }

    /** The acts of those who started acting after Requiem rose are not kept. Returns whether
     * the hit is negated. Everything that is not a move is untouched. */
    static boolean requiemIncoming(StandRuntime rt, State s, Hit hit) {
        // Checks the loop first and Requiem second. Only an attacker's own blows or projectiles
        // started after the window opened are negated, with a return when the throttle allows.
        class_1309 a = hit.attacker;
        int now = rt.now();

        /* Your End Has No End: while it sits on a target, nothing they do lands */
        if (s.looped != null && a == s.looped && !hit.has(4096)) {
            rt.slotEffectAt[Slot.ULTIMATE.ordinal()] = rt.now();
            Tags.show(a, K_RES, "IT NEVER HAPPENED", 0xFFFFC94A, 15);
            return true;
        }
        // Not negated: no window, no attacker, the user's own hit, or flag 4096.
        if (!requiemOn(rt) || a == null || a == rt.p || hit.has(4096)) return false;

        /* when their act started: the projectile's birth, or the striker's current act */
        int actedAt = now;
        // For a projectile, the act start is now minus its field_6012 count: 30 at tick 200 gives
        // 170.
        if (hit.via instanceof class_1676 pr) actedAt = now - pr.field_6012;
        else if (hit.via == null || hit.via == a) {
            // Without a runtime for the striker, actedAt stays now and the hit counts as started
            // inside the window.
            StandRuntime ort = BatchGUtil.runtime(a);
            if (ort != null) actedAt = ort.actionStart;
        } else return false; /* damage through something else: DoTs, traps, summons */
        // Acts begun before reqStart land as usual.
        if (actedAt < s.reqStart) return false; /* acted before Requiem rose */

        /* how long ago the act started decides how far back they are set; the same
         * attacker is returned at most once per 15 ticks */
        Integer last = s.lastReturned.get(a);
        // After a return at tick 100, hits from that attacker through 115 are still negated but
        // add no return; at 116 they are returned again.
        if (last == null || now - last > 15) returnToZero(rt, s, a, now - actedAt, hit);
        rt.slotEffectAt[Slot.ULTIMATE.ordinal()] = rt.now();
        // Past the third return the window closes, and a hit with flag 64 closes it at once.
        if (hit.has(64)) endRequiem(rt, "IT TOOK EVERYTHING"); // an ultimate
        else if (s.returns >= REQ_RETURNS) endRequiem(rt, "REQUIEM SPENT");
        return true;
    }

    /** A return: the act is cancelled and its cooldown restarts, and the attacker is put
     * back where they were ago ticks earlier; if that fails they are pushed clear instead. */
    static void returnToZero(StandRuntime rt, State s, class_1309 a, int ago, Hit hit) {
        // Ends the attacker's current action with a forced end and restarts its full cooldown
        // unless a longer one is already running. With cooldown 100 and 30 left, the slot is set
        // to now + 100.
        int now = rt.now();
        StandRuntime ort = BatchGUtil.runtime(a);
        if (ort != null && ort.action != null) {
            Slot slot = ort.actionSlot;
            Move m = ort.action;
            StandManager.endAction(ort, true);
            if (slot != null && m.cooldown > 0) {
                /* the full cooldown, fresh */
                int i = slot.ordinal();
                if (ort.cooldownUntil[i] < now + m.cooldown) {
                    ort.cooldownUntil[i] = now + m.cooldown;
                    ort.cooldownTotal[i] = m.cooldown;
                }
            }
        }
        /* a shot still in flight is removed */
        if (a instanceof class_1657 pl) pl.method_7350();
        if (hit.via instanceof class_1676 pr && !pr.method_31481()) pr.method_31472();

        class_243 from = a.method_19538();
        /* where they were when the act began, clamped to the history kept */
        class_243 back = pastPos(s, a, Math.max(2, Math.min(HISTORY - 1, ago)));
        // The attacker is moved only when a sample exists, lies more than 0.3 away and placeSafely
        // accepts it. Otherwise they are pushed up to 2.5 away from the user, or along the user's
        // flat look if the two overlap.
        boolean moved = back != null && back.method_1022(from) > 0.3 && BatchGUtil.placeSafely(rt.level(), a, back);
        if (!moved) {
            class_243 away = a.method_19538().method_1020(rt.p.method_19538());
            class_243 dir = away.method_1027() < 1.0E-4 ? rt.flatLook() : away;
            double push = BatchGUtil.safePush(a, dir, 2.5);
            if (push > 0.2) Combat.push(a, dir, push, 0.2);
        }
        returnFx(rt, a, from, a.method_19538());
        Tags.show(a, K_RES, "RETURNED TO ZERO", 0xFFFFC94A, 25);

        // Counts the return even when a push replaced the move back.
        s.returns++;
        s.lastReturned.put(a, now);
        reqLabel(rt);
    }

    /** Light along the path back, a column moving toward where they landed, a ring and
     * turning spoke there, and a client cue. */
    static void returnFx(StandRuntime rt, class_1309 a, class_243 from, class_243 to) {
        class_3218 level = rt.level();
        // Thirteen points along the path, 1 above the ground.
        for (int i = 0; i <= 12; i++) {
            class_243 p = from.method_35590(to, i / 12.0).method_1031(0, 1.0, 0);
            level.method_14199(RADIANT, p.field_1352, p.field_1351, p.field_1350, 1, 0.04, 0.25, 0.04, 0);
        }
        // The column moves one sixth of the path per tick, reaching the landing spot on tick 6.
        for (int i = 0; i < 6; i++) {
            double f = (i + 1) / 6.0;
            rt.schedule(1 + i, () -> {
                class_243 p = from.method_35590(to, f);
                for (int k = 0; k < 6; k++)
                    level.method_14199(RADIANT_SMALL, p.field_1352, p.field_1351 + 0.15 + k * 0.32, p.field_1350,
                            1, 0.12, 0.02, 0.12, 0);
                level.method_14199(class_2398.field_11207, p.field_1352, p.field_1351 + 1.0, p.field_1350,
                        1, 0.15, 0.4, 0.15, 0);
            });
        }
        // The spoke turns 45 degrees a tick for 8 ticks, and only the first of these draws the
        // ring.
        for (int j = 0; j < 8; j++) {
            double ang = -j * Math.PI / 4.0;
            boolean face = j == 0;
            rt.schedule(1 + j, () -> {
                if (face) for (int i = 0; i < 12; i++) {
                    double q = Math.PI * i / 6.0;
                    level.method_14199(RADIANT, to.field_1352 + Math.cos(q) * 1.3, to.field_1351 + 0.12,
                            to.field_1350 + Math.sin(q) * 1.3, 1, 0, 0, 0, 0);
                }
                for (int k = 1; k <= 3; k++)
                    level.method_14199(RADIANT_SMALL, to.field_1352 + Math.cos(ang) * k * 0.35,
                            to.field_1351 + 0.12, to.field_1350 + Math.sin(ang) * k * 0.35, 1, 0, 0, 0, 0);
            });
        }
        level.method_14199(class_2398.field_11207, to.field_1352, to.field_1351 + 1.0, to.field_1350,
                12, 0.3, 0.5, 0.3, 0.02);
        rt.soundAt(to, class_3417.field_43154, 1.6f, 0.5f);
        rt.soundAt(to, class_3417.field_19167, 1.0f, 1.8f);
        rt.soundAt(from, class_3417.field_19344, 0.8f, 1.8f);
        /* cue for the target, the user and anyone within 24 blocks */
        for (class_3222 v : level.method_18456())
            if (v == a || v == rt.p || v.method_5707(to) <= 576.0)
                Net.cue(v, 52, to.field_1352, to.field_1351, to.field_1350, a.method_5628());
    }

    /* ================= Your End Has No End ================= */

    static void startLoop(StandRuntime rt, class_1309 t) {
        // Clears any earlier loop first. If the seal time Status grants from the 60 asked is under
        // LOOP_EVERY, the start is denied and nothing is held.
        State s = (State) rt.st();
        endLoop(rt);
        int dur = Status.of(t).sealTicks(rt.now(), 60);
        if (dur < LOOP_EVERY) {
            rt.deny("They can't be held in it again yet");
            return;
        }
        s.looped = t;
        s.loopStart = rt.now();
        // With dur 60, resets fall at +15, +30, +45 and +60, since loopTick only ends at loopUntil
        // when no reset is due.
        s.loopUntil = rt.now() + dur;
        s.nextLoop = rt.now() + LOOP_EVERY;
        s.loops = 0;
        s.anchor = t.method_19538();
        Tags.show(t, K_LOOP, String.format(Locale.ROOT,
                "NO END %.1fs - BURST TO BREAK IT", dur / 20.0), 0xFFFFC94A, 15);
        rt.soundAt(t.method_19538(), class_3417.field_17265, 1.6f, 0.6f);
    }

    static void endLoop(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.looped != null) Tags.clear(s.looped, K_LOOP);
        s.looped = null;
        s.anchor = null;
    }

    /** Every LOOP_EVERY ticks the looped target's act is cancelled, they are put back at
     * the anchor and take 1 damage. A Resolve Burst ends it. */
    static void loopTick(StandRuntime rt, State s, int now) {
        class_1309 t = s.looped;
        if (t == null) return;
        Status st = Status.of(t);
        /* ends on death, expiry, a Resolve Burst since it began, or distance */
        if (!BatchGUtil.alive(rt, t) || now > s.loopUntil || now == s.loopUntil && now < s.nextLoop
                || st.lastBurstAt >= s.loopStart
                || t.method_5739(rt.p) > 40.0f) {
            endLoop(rt);
            return;
        }
        if (now % 10 == 0)
            Tags.show(t, K_LOOP, String.format(Locale.ROOT, "NO END %.1fs - BURST TO BREAK IT",
                    (s.loopUntil - now) / 20.0), 0xFFFFC94A, 15);
        // Redraws the anchor ring every 3 ticks.
        if (now % 3 == 0 && s.anchor != null) ring(rt, s.anchor, 1.1, RADIANT_SMALL, 10);

        if (now >= s.nextLoop) {
            s.nextLoop = now + LOOP_EVERY;
            s.loops++;
            StandRuntime ort = BatchGUtil.runtime(t);
            // Each reset cancels the target's action, moves them back if more than 0.4 from the
            // anchor, and deals a 1.0 hit passed to Combat.hit directly.
            if (ort != null && ort.action != null) StandManager.endAction(ort, true);
            class_243 from = t.method_19538();
            if (s.anchor != null && from.method_1022(s.anchor) > 0.4) BatchGUtil.placeSafely(rt.level(), t, s.anchor);
            Hit h = Hit.of(rt.p, t, 1.0f).stun(6).flags(208);
            h.origin = t.method_19538();
            Combat.hit(h);
            returnFx(rt, t, from, t.method_19538());
            // Pitch rises 0.1 with each reset.
            rt.soundAt(t.method_19538(), class_3417.field_43154, 1.4f, 0.6f + s.loops * 0.1f);
            Tags.show(t, K_RES, "IT ENDS AGAIN (" + s.loops + ")", 0xFFFF5A5A, 14);
        }
    }

    /* ================= Moves ================= */

    /** Life Shot: a heavy punch that overloads on a clean hit. */
    static final class LifeShot extends Move {
        /**
         * Winds up for 7 ticks, strikes at tick 7, and runs until tick 13; a whiff adds 12
         * recovery.
         */
        LifeShot() {
            super("Life Shot", 70);
            stamina = 8;
            info = "7-tick windup, 3.2 reach: 4.1 dmg, 12 stun. Unblocked: SENSES OVERLOADED 2.5 s - 35% slower and the screen swims. Whiff = 12 recovery. When: Land it to slow a runner or someone you're about to chase";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_43154, 1.0f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < 7 && t % 2 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6)).method_1031(0, 1.0, 0);
                rt.level().method_14199(LIFE, at.field_1352, at.field_1351, at.field_1350, 2, 0.15, 0.15, 0.15, 0);
            }
            if (t == 7) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
                // A whiff returns the same t < 14 as the hit path.
                if (e == null) { rt.sound(class_3417.field_14914, 1.0f, 0.8f); rt.recover(12); return t < 14; }
                Hit h = Hit.of(rt.p, e, 4.1f).stun(12).push(1.0).flags(1);
                // Overload for 50 ticks needs the hit to land and be neither blocked nor
                // perfect-guarded.
                if (Combat.hit(BatchAUtil.safe(h)) && !h.blocked && !h.perfectGuarded) overload(rt, e, 50);
                rt.sound(class_3417.field_15016, 1.0f, 0.9f);
            }
            return t < 14;
        }
    }

    /** Give Life: grow a frog that guards the user and throws blows back. */
    static final class GiveLife extends Move {
        GiveLife() {
            super("Give Life", 70);
            stamina = 6;
            resourceCost = 25;
            info = "25 Life: punch the floor where you aim (6.5 blocks; not within 2 of a foe). A frog grows there in 0.6 s and lives 12 s (2 at a time). It hops to stand guard 1.5 blocks in front of you, between you and the nearest foe (10 blocks). A blow at you that has to pass it, or a blow aimed at it, is caught and goes back to the striker (1.75x their damage, a shot at 1x, 1.5-5, unblockable, 6 stun; +8 Life; one frog answers per blow; not binds or ultimates). Two throws and it is stone again; fire burns it. When: Grow a frog before a shooter or rusher reaches you";
        }

        /**
         * Only checks Life here; the distance check and spend happen in start.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < resourceCost) { rt.deny("Needs " + (int) resourceCost + " Life"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(9);
            // Picks the floor spot the user aims at within 6.5.
            class_243 at = BatchAUtil.aimFloor(rt, 6.5, 2.0);
            // Any valid fighter within 2 of that spot refuses the frog and puts the slot on a
            // 10-tick cooldown, with no Life spent.
            if (!rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(2.0),
                    e -> Hitbox.valid(rt.p, e) && BatchAUtil.fighter(e)).isEmpty()) {
                rt.deny("Too close to them - make life ahead of them");
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            // Life is spent only after the spot passes, and before old frogs are evicted.
            rt.spendResource(25);
            // Evicts from the front, oldest first, until there is room for one more.
            while (s.frogs.size() >= MAX_FROGS) {
                Frog old = s.frogs.remove(0);
                removeFrog(rt, old, "BACK TO STONE");
            }
            Frog f = new Frog(at, rt.now() + FROG_ARM, rt.now() + FROG_ARM + FROG_LIFE);
            // Adds 180 to the user's yaw so the new frog faces the user.
            f.yaw = rt.p.method_36454() + 180;
            s.frogs.add(f);
            rt.soundAt(at, class_3417.field_14658, 1.2f, 0.8f);
            rt.soundAt(at, class_3417.field_26980, 1.0f, 1.6f);
            rt.level().method_14199(LIFE, at.field_1352, at.field_1351 + 0.2, at.field_1350, 10, 0.2, 0.1, 0.2, 0.02);
            return false;
        }
    }

    /** Make Parts: regrow flesh - self or an ally. */
    static final class MakeParts extends Move {
        MakeParts() {
            super("Make Parts", 300);
            resourceCost = 30;
            info = "30 Life, 14 ticks standing still: grow new flesh. Yourself: heal 3. A teammate in front within 4: heal 5, but the new parts hurt (6 stun). Interrupted = nothing spent. When: Use it out of reach, or to patch up a teammate";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < resourceCost) { rt.deny("Needs " + (int) resourceCost + " Life"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // Picks a teammate in front within 4 at start; tick falls back to the user if that
            // teammate is dead by then.
            ActionData d = ActionData.reset(rt);
            d.target = BatchAUtil.teammateInFront(rt, 4.0, 40);
            rt.anim(7);
            rt.windup(14);
            rt.sound(class_3417.field_43154, 1.2f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Set every tick while channelling and cleared in end, so any exit releases the root.
            rt.status().kitRoot = true;
            class_1309 who = d.target != null && d.target.method_5805() ? d.target : rt.p;
            if (t < 14 && t % 2 == 0) {
                double a = t * 0.6;
                rt.level().method_14199(LIFE, who.method_23317() + Math.cos(a) * 0.7, who.method_23318() + 0.1 + t * 0.03,
                        who.method_23321() + Math.sin(a) * 0.7, 2, 0.05, 0.05, 0.05, 0);
            }
            if (t == 14) {
                // Spending only at tick 14 means an interrupted channel costs nothing; a failed
                // spend ends the move.
                if (!rt.spendResource(30)) return false;
                if (who != rt.p) {
                    Status.heal(who, 5.0f);
                    Status.of(who).stun(rt.now(), 6); /* the new parts hurt */
                    BatchAUtil.tell(who, "New flesh grows in... it hurts!");
                    Tags.show(who, K_RES, "NEW PARTS", 0xFF7CFF7C, 20);
                } else Status.heal(rt.p, 3.0f);
                rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
                rt.sound(class_3417.field_26942, 1.0f, 1.4f);
            }
            // Runs to tick 15 after the heal.
            return t < 16;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) { rt.status().kitRoot = false; }
    }

    /** Life Counter: a blow answered with overload. */
    static final class LifeCounter extends Move {
        LifeCounter() {
            super("Life Counter", 120);
            info = "10-tick window: the next hit (not binds or ultimates) deals half, and an attacker within 5 is OVERLOADED for 1.5 s. Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).counterUntil = rt.now() + 10;
            rt.anim(18);
            rt.sound(class_3417.field_26980, 1.0f, 0.9f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t <= 10 && t % 3 == 0) ring(rt, rt.p.method_19538(), 1.2, LIFE, 8);
            // If no hit was countered by tick 11, 14 ticks of recovery follow.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10, or to 13 when a counter landed.
            return t <= 10 || d.flag && t < 14;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).counterUntil = 0; }
    }

    /** Tree Vault: shoot yourself out of danger. */
    static final class TreeVault extends Move {
        TreeVault() {
            super("Tree Vault", 80);
            stamina = 10;
            info = "A tree bursts up under you and throws you about 5 blocks up and 3 forward (no fall damage). Anyone right beside you is knocked up (1 dmg, 8 stun). The tree withers after 3 s. When: Vault away from a rusher, or over a wall";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            class_243 at = rt.p.method_19538();
            // Removes any earlier tree, then stacks three dressing blocks around the user's feet.
            SceneDressing.remove(s.tree);
            addPiece(s.tree, SceneDressing.block(level, class_2246.field_10431.method_9564(),
                    at.method_1031(-0.25, 0, -0.25), 0.5f, 2.6f, 0.5f, 0));
            addPiece(s.tree, SceneDressing.block(level, class_2246.field_10503.method_9564(),
                    at.method_1031(-1.0, 2.4, -1.0), 2.0f, 1.2f, 2.0f, 0));
            addPiece(s.tree, SceneDressing.block(level, class_2246.field_28674.method_9564(),
                    at.method_1031(-0.6, 3.5, -0.6), 1.2f, 0.7f, 1.2f, 0));
            // The tree lasts 60 ticks, then tick removes it.
            s.treeUntil = rt.now() + 60;
            // Fighters within 1.6 of a point 0.5 above the feet are knocked up.
            for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.5, 0), 1.6)) {
                if (!BatchAUtil.fighter(e)) continue;
                Hit h = Hit.of(rt.p, e, 1.0f).stun(8).push(0.2, 0.55).flags(128);
                h.origin = at;
                Combat.hit(BatchAUtil.safe(h));
            }
            class_243 f = rt.flatLook();
            // Launches 0.95 up and 0.45 forward along the flat look.
            rt.velocity(new class_243(f.field_1352 * 0.45, 0.95, f.field_1350 * 0.45));
            rt.anim(24);
            level.method_14199(LEAF, at.field_1352, at.field_1351 + 0.3, at.field_1350, 20, 0.6, 0.2, 0.6, 0.05);
            rt.sound(class_3417.field_28565, 1.4f, 0.7f);
            rt.sound(class_3417.field_15215, 1.0f, 0.6f);
            return false;
        }
    }

    /** Overgrowth: a ring of plants that wraps those inside, then rots. */
    static final class Overgrowth extends Move {
        Overgrowth() {
            super("Overgrowth", 160);
            stamina = 8;
            resourceCost = 30;
            info = "30 Life, 12-tick telegraph (a green ring 3.5 blocks out where you aim, 10 blocks): everyone inside takes 2.8 (guard blocks it). Unblocked: wrapped in vines (rooted 0.75 s; Resolve Burst breaks it) and OVERLOADED 1.5 s. The growth ages and rots at 1.25 s: 1.5 more to whoever is still inside. 4.3 dmg in all. When: Drop it on someone who stands still, guarding or aiming";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < resourceCost) { rt.deny("Needs " + (int) resourceCost + " Life"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The zone centre is the floor spot aimed at within 10, fixed at start.
            d.point = BatchAUtil.aimFloor(rt, 10.0, 4.0);
            rt.anim(7);
            rt.windup(12);
            rt.sound(class_3417.field_14891, 1.4f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 c = d.point;
            // With no aimed point the move ends at once.
            if (c == null) return false;
            if (t < 12) {
                if (t % 2 == 0) ring(rt, c, GROW_R, LEAF, 24);
                // Every 4 ticks, anyone inside is warned with the time left until tick 12.
                if (t % 4 == 0) for (class_1309 e : inside(rt, c))
                    Tags.show(e, K_GROW, "OVERGROWTH " + BatchAUtil.secs(12 - t) + ": GET OUT", 0xFFFF5A5A, 6);
                return true;
            }
            if (t == 12) {
                // Life is spent at tick 12; failing to pay ends the move with no damage.
                if (!rt.spendResource(30)) return false;
                State s = (State) rt.st();
                if (s.growAt != null) rot(rt, s); // one Overgrowth at a time
                int now = rt.now();
                class_3218 level = rt.level();
                for (class_1309 e : inside(rt, c)) {
                    Tags.clear(e, K_GROW);
                    Hit h = Hit.of(rt.p, e, 2.8f).stun(10);
                    h.origin = c;
                    // A clean hit roots for 15 ticks, overloads for 30 and adds the body to grown;
                    // blocked hits only deal damage.
                    if (Combat.hit(BatchAUtil.safe(h)) && !h.blocked && !h.perfectGuarded) {
                        Status.of(e).root(now, 15);
                        overload(rt, e, 30);
                        s.grown.add(e);
                        Tags.show(e, K_GROW, "WRAPPED IN VINES", 0xFF7CFF7C, 15);
                    }
                }
                /* decorative plants, removed when the growth rots */
                for (int i = 0; i < 8; i++) {
                    // Each plant is turned 2.39996 radians from the last, and the radius cycles
                    // 0.7, 1.45, 2.2, 2.95.
                    double a = i * 2.39996;
                    double r = 0.7 + (i % 4) * 0.75;
                    class_243 p = new class_243(c.field_1352 + Math.cos(a) * r, c.field_1351,
                            c.field_1350 + Math.sin(a) * r);
                    class_2680 st = i % 3 == 0 ? class_2246.field_28674.method_9564()
                            : i % 3 == 1 ? class_2246.field_28681.method_9564() : class_2246.field_28673.method_9564();
                    addPiece(s.growPics, SceneDressing.block(level, st,
                            p.method_1031(-0.35, 0, -0.35), 0.7f, 0.5f + (i % 3) * 0.4f, 0.7f, i * 37));
                }
                s.growAt = c;
                s.growRootUntil = now + GROW_ROOT;
                s.growRotAt = now + GROW_ROT;
                level.method_14199(LEAF, c.field_1352, c.field_1351 + 0.5, c.field_1350, 45, GROW_R * 0.5, 0.6, GROW_R * 0.5, 0.05);
                level.method_14199(class_2398.field_11211, c.field_1352, c.field_1351 + 0.8, c.field_1350, 20, GROW_R * 0.5, 0.6, GROW_R * 0.5, 0.05);
                rt.soundAt(c, class_3417.field_28558, 2.0f, 0.5f);
                rt.soundAt(c, class_3417.field_28579, 1.6f, 0.6f);
            }
            return t < 16;
        }

        /**
         * Takes fighters from a 5.0 sphere, drops teammates, and keeps those within GROW_R
         * horizontally and 2.5 vertically of the centre.
         */
        static List<class_1309> inside(StandRuntime rt, class_243 c) {
            List<class_1309> out = new ArrayList<>();
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 5.0)) {
                if (!BatchAUtil.fighter(e) || BatchAUtil.teammate(rt, e)) continue;
                class_243 d = e.method_19538().method_1020(c);
                if (new class_243(d.field_1352, 0, d.field_1350).method_1033() <= GROW_R
                        && Math.abs(d.field_1351) <= 2.5) out.add(e);
            }
            return out;
        }
    }

    /* ================= Requiem ================= */

    /** Requiem: a timed window in which incoming acts return to zero; pressing again
     * inside it fires Your End Has No End. */
    static final class Requiem extends Move {
        /** The finisher forced while the Requiem window is open. */
        static final NoEnding FINISHER = new NoEnding();

        /**
         * Costs REQ_COST, and its 900 cooldown does not gate the finisher, which followUp forces.
         */
        Requiem() {
            super("Gold Experience Requiem", 900);
            resourceCost = REQ_COST;
            info = "70 Life, 12-tick telegraph (the Arrow comes down on the stand): Gold Experience becomes Requiem for 7 s. Every hit you are dealt by a move started after it rose never happens - the attacker is set back where they started it, the move is cancelled and its cooldown starts over. Up to 3 returns, then it fades; an ultimate is undone but ends it. Damage over time, traps, summons and anything started earlier still land. H again inside it: Your End Has No End (ends the window). When: Use it when they're about to commit their biggest moves";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < resourceCost) { rt.deny("Needs " + REQ_COST + " Life"); return false; }
            return true;
        }

        /* while the Requiem window is open, H is "Your End Has No End" instead */
        @Override public boolean hudUsable(int hudFlags) { return true; }
        /**
         * While hud flag bit 1 is set, the slot is labelled with the finisher's name.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? FINISHER.name : name; }

        @Override public boolean followUp(StandRuntime rt) {
            // Only with the window open, no action running and recovery over; returning true tells
            // the caller the press was used.
            if (requiemOn(rt) && rt.action == null && rt.now() >= rt.recoveryUntil) {
                StandManager.forceAction(rt, Slot.ULTIMATE, FINISHER);
                return true;
            }
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(REQ_ARROW);
            rt.sound(class_3417.field_14891, 1.8f, 0.8f);
            rt.sound(class_3417.field_17265, 1.4f, 0.5f);
            Tags.show(rt.p, K_REQ, "THE ARROW", 0xFFFFC94A, 14);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            class_3218 level = rt.level();
            // The Arrow head falls 0.45 a tick, from 7 above the stand to about 2.05 at tick 11.
            if (t < REQ_ARROW) {
                class_243 st = standSpot(rt); // the stand, or where it would stand
                double head = st.field_1351 + 7.0 - t * 0.45;
                for (int k = 0; k < 6; k++)  /* the Arrow coming down */
                    level.method_14199(RADIANT_SMALL, st.field_1352, head + 0.3 + k * 0.3, st.field_1350,
                            1, 0, 0, 0, 0);
                level.method_14199(class_2398.field_11205, st.field_1352, head, st.field_1350,
                        3, 0.05, 0.05, 0.05, 0.05);
                level.method_14199(RADIANT, st.field_1352, head, st.field_1350, 2, 0.08, 0.08, 0.08, 0);
                // The ring shrinks from 3.2 to about 1.88 over the telegraph.
                ring(rt, rt.p.method_19538(), 3.2 - t * 0.12, RADIANT_SMALL, 16);
                if (t == 9) rt.soundAt(st, class_3417.field_14600, 1.6f, 0.6f);
                return true;
            }
            if (t == REQ_ARROW) {
                // Life is spent and checked again at commit; without it the window never opens.
                if (!rt.spendResource(REQ_COST)) { rt.deny("Needs " + REQ_COST + " Life"); return false; }
                rt.soundAt(standSpot(rt), class_3417.field_15213, 1.6f, 0.7f);
                rt.anim(24);
                startRequiem(rt);
            }
            // Runs to tick 15 after the window opens.
            return t < 16;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Clears the label only when the window never opened, so the running window's label
            // stays.
            if (s.reqUntil == 0) Tags.clear(rt.p, K_REQ);
        }
    }

    /** Your End Has No End: a rush that traps a cleanly hit target in the loop. */
    static final class NoEnding extends Move {
        NoEnding() {
            super("Your End Has No End", 0);
            info = "Inside Requiem: ends the window. 8-tick windup, then a 0.6 s rush (6 x 0.6 dmg, 3.2 reach, guard blocks it). Caught clean: for up to 3 s (seal rules) they are set back every 0.75 s to where it began, whatever they were doing is cancelled, and they take 1 each time; nothing they do lands on you. Resolve Burst ends it. At most 7.6 dmg";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            endRequiem(rt, ""); /* the window is spent; an empty reason shows no fade tag
                                 * over this move's own tag */
            rt.anim(19);
            rt.windup(8);
            rt.sound(class_3417.field_14703, 2.0f, 0.8f);
            Tags.show(rt.p, K_REQ, "YOUR END HAS NO END", 0xFFFFC94A, 30);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < 8) {
                class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
                rt.level().method_14199(RADIANT, a.field_1352, a.field_1351 + 0.4 + t * 0.1,
                        a.field_1350, 3, 0.4, 0.2, 0.4, 0);
                return true;
            }
            if (t == 8) rt.anim(5);
            // Hits on even ticks 8–18, six hits in all.
            if (t >= 8 && t < 20 && t % 2 == 0) {
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 1.0)) {
                    Hit h = Hit.of(rt.p, e, 0.6f).stun(8).push(0.1).flags(2113);
                    // The first clean hit of the rush becomes the loop target.
                    if (Combat.hit(BatchAUtil.safe(h)) && !h.blocked && !h.perfectGuarded && d.target == null)
                        d.target = e;
                }
                class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.2));
                rt.level().method_14199(RADIANT, f.field_1352, f.field_1351 + 1.0, f.field_1350, 4, 0.5, 0.4, 0.5, 0.05);
                if (t % 4 == 0) rt.sound(class_3417.field_14840, 0.8f, 1.4f);
            }
            if (t == 20) {
                rt.anim(4);
                // Needs that target alive and within 6.0 at tick 20; otherwise the user takes 20
                // recovery.
                if (d.target != null && BatchGUtil.alive(rt, d.target) && d.target.method_5739(rt.p) <= 6.0f) {
                    startLoop(rt, d.target);
                } else rt.recover(20);
            }
            return t < 22;
        }

        /**
         * Clears the finisher's label however the move ends.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { Tags.clear(rt.p, K_REQ); }
    }

    /* ===== public accessors for other code ===== */
    public static List<class_243> frogsAt(StandRuntime rt) {
        List<class_243> out = new ArrayList<>();
        for (Frog f : ((State) rt.st()).frogs) if (f.body != null) out.add(f.pos);
        return out;
    }
    public static boolean requiem(StandRuntime rt) { return requiemOn(rt); }
    public static int returns(StandRuntime rt) { return ((State) rt.st()).returns; }
    public static int loops(StandRuntime rt) { return ((State) rt.st()).loops; }

    /**
     * True only while reqUntil lies after now; 0 and past ticks both read as closed.
     */
    static boolean requiemOn(StandRuntime rt) { return ((State) rt.st()).reqUntil > rt.now(); }
}
