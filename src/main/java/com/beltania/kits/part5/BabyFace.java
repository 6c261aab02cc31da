/*
 * Runs a stand kit whose remote junior moves by itself through a mode state machine (home, hunt,
 * wait, hidden, return), stepped once per tick. The resource meter doubles as the junior's growth
 * stage, which scales its damage, walk speed and health. All per-user data lives in one State
 * object that moves, hit hooks and the tick loop fetch from the runtime; reset and comeHome are
 * the shared exits from every mode. Hits by the user or the junior feed growth through onDealtHit,
 * and junior touches stack cube debuffs that tick decays and that at four stacks trigger
 * fallApart's root and block ring. The junior has its own small health pool, drained through a
 * hurtbox callback; when it reaches zero, growth is halved and the junior-sending moves are locked
 * for a time.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Baby Face: a remote junior that grows with every hit, hunts on its own and breaks foes into
 * cubes. Its growth is the resource; if the junior is destroyed, half of it is lost.
 *
 * CUBES: each stack slows; at 4 the foe falls apart for a moment, leaving a pile of blocks
 * around them, and is then immune to new cubes for a while.
 */
public class BabyFace extends StandKit {

    /**
     * Particle used for the glow while a Growth Spurt runs, for the beam of the profile scan and
     * for the spurt's telegraph.
     */
    static final class_2390 SCREEN = new class_2390(new Vector3f(0.35f, 0.85f, 0.95f), 0.8f);
    /**
     * Block particle used for every cube burst: on stacking, on a fall-apart, when the junior is
     * struck or dies, and around hiding and reforming.
     */
    static final class_2388 CUBE = new class_2388(
            class_2398.field_11217, class_2246.field_10107.method_9564());
    /**
     * Id of the movement modifier that carries the cube slow; cubeEffects and clearCubes both pass
     * this same id, with the amount set from the stack count or to 0.
     */
    static final class_2960 CUBE_SPEED = BeltaNia.id("bf_cubes_speed");
    /**
     * Junior modes held in State.mode. HOME means the junior has no body; the other modes move or
     * hold a body at State.junior, and out() treats every mode but HOME as out, HIDDEN included.
     */
    static final int HOME = 0, HUNT = 1, WAIT = 2, HIDDEN = 3, RETURN = 4;
    /**
     * Cube stacks are clamped to this count; reaching it triggers fallApart.
     */
    static final int MAX_CUBES = 4;
    /**
     * Durations in ticks: HUNT_LIFE is how long a sent junior hunts, DEAD_TICKS the lockout after
     * it dies, SPURT both the Adult override and the hunt that follows the leap, FALL_APART the
     * root, its banner and the life of the block ring.
     */
    static final int HUNT_LIFE = 300, DEAD_TICKS = 200, SPURT = 200, FALL_APART = 16;
    /**
     * Tag keys for Tags: K_JR is the junior readout on the user, K_CUBE the stack count on a foe,
     * K_RES short result banners, K_PROF the profile mark (with a _me suffix for the user's
     * private line), K_CALL the warnings shown to a target.
     */
    static final String K_JR = "bf_jr", K_CUBE = "bf_cube", K_RES = "bf_res",
            K_PROF = "bf_prof", K_CALL = "bf_call";

    /**
     * Per-foe cube record: stacks stays in 0..MAX_CUBES, lastAdd is the tick of the last add or
     * decay step (decay waits 60 ticks from it), and immuneUntil is the tick before which cube()
     * ignores new stacks.
     */
    static final class Cubes {
        int stacks, lastAdd, immuneUntil;
    }

    /**
     * Ring of dressing blocks left by one fall-apart; tick removes its pieces once the current
     * tick reaches until.
     */
    static final class Pile {
        final List<class_8113> pieces = new ArrayList<>();
        final int until;

        Pile(int until) {
            this.until = until;
        }
    }

    /**
     * Holds all per-user data for this kit; newState creates it and every method fetches it
     * through rt.st().
     */
    static final class State {
        int mode = HOME;
        /**
         * Junior position; null means no body, and jrPos then falls back to a spot in front of the
         * user.
         */
        class_243 junior;
        /**
         * Current hunt target; comeHome and reset clear it.
         */
        class_1309 prey;
        /**
         * Tick deadlines: huntUntil ends a hunt, nextTouch gates the next hunting touch, waitUntil
         * ends WAIT, hideArmAt arms the trap and hideUntil ends it.
         */
        int huntUntil, nextTouch, waitUntil, hideArmAt, hideUntil;
        class_243 waitAt;
        /**
         * Dressing that disguises the hidden junior; unhide removes it, and comeHome, hunt, reset
         * and a fresh hide each call unhide first.
         */
        final List<class_8113> hidePile = new ArrayList<>();
        /**
         * Junior health. It carries over between trips and is refilled to maxHp only when a move
         * sends the junior out from HOME or a spurt starts; otherwise it regains health slowly
         * while home.
         */
        float jrHp;
        /**
         * Tick until which no new junior can be sent after a death.
         */
        int deadUntil;
        /**
         * Tick of the last counted blow; it starts far in the past so that the first blow always
         * passes the 6-tick gate.
         */
        int lastStruck = -1000;
        /**
         * Hurtbox entity that follows the junior, so that blows on it reach struckJunior.
         */
        BatchBUtil.Hurtbox hitbox;
        /**
         * Cube records keyed by foe; tick drops an entry when its foe is gone or has fully
         * recovered.
         */
        final Map<class_1309, Cubes> cubes = new HashMap<>();
        final List<Pile> piles = new ArrayList<>();
        /**
         * Profiled foe and its expiry; spurtUntil forces the Adult stage, and reformUntil is the
         * Reassemble window that onIncoming checks.
         */
        class_1309 profiled;
        int profiledUntil, spurtUntil, reformUntil;
        /**
         * Whether the junior readout tag has been shown, so that reset clears it only when it is
         * up.
         */
        boolean jrLabel;
    }

    /**
     * Stage names indexed by stage(): 0 INFANT, 1 CHILD, 2 ADULT.
     */
    static final String[] STAGES = {"INFANT", "CHILD", "ADULT"};
    /**
     * Flavour strings that Profile picks from by hashing the target's id.
     */
    static final String[] BLOOD = {"A", "B", "O", "AB"};
    static final String[] SIGNS = {"ARIES", "TAURUS", "GEMINI", "CANCER", "LEO", "VIRGO",
            "LIBRA", "SCORPIO", "SAGITTARIUS", "CAPRICORN", "AQUARIUS", "PISCES"};

    /**
     * Sets the kit's look and resource texts and binds one move per slot; the playbook's Slot
     * references act on these bindings.
     */
    public BabyFace() {
        super("baby_face", "Baby Face");
        rig = RigFamily.HUMANOID;
        modelScale = 0.8f;
        palette = new int[]{0x3E62C8, 0x262A40, 0x9FB2F2, 0xFFD24A};
        resourceName = "Growth";
        reserve = false;
        resourceColor = 0xFF8FE3F2;
        resourceHow = "Growth is how far the junior has grown: +3 for every hit you or it lands "
                + "(x2 on a profiled target). Infant under 34, Child under 67, Adult above: it gets "
                + "faster, tougher and hits harder. If the junior is destroyed, half of it is lost. "
                + "Hide in Cubes costs 15, Growth Spurt 60.";
        role = "Remote-raised hunter / attrition";
        canonStats = "ABAACC";
        user = "Melone";
        part = 5;
        plan = "Raise the junior on every hit you land, then send it to hunt on its own and break "
                + "them into cubes while you stay out of reach - but keep it alive, because its "
                + "growth dies with it.";
        set(Slot.JAB, new CubeChop());
        set(Slot.HEAVY, new Disassemble());
        set(Slot.SIGNATURE, new GoJunior());
        set(Slot.SPECIAL_1, new HideInCubes());
        set(Slot.SPECIAL_2, new Profile());
        set(Slot.DEFENSIVE, new Reassemble());
        set(Slot.MOBILITY, new CubeFlight());
        set(Slot.ULTIMATE, new GrowthSpurt());
    }

    /**
     * A fresh state starts with 4 junior HP, equal to maxHp at stage 0.
     */
    @Override
    public Object newState() {
        State s = new State();
        s.jrHp = 4f;
        return s;
    }

    /**
     * A starting growth of 20 keeps the junior at stage 0 (Infant) until the meter reaches 34.
     */
    @Override
    public float startResource() {
        return 20;
    }

    // ---- growth ----

    static int stage(StandRuntime rt) {
        State s = (State) rt.st();
        // A running Growth Spurt overrides the meter, so the junior is Adult even at low growth.
        if (rt.now() < s.spurtUntil) return 2;
        // Example: a resource of 50 is not under 34 but is under 67, so the stage is 1 (Child).
        return rt.resource < 34 ? 0 : rt.resource < 67 ? 1 : 2;
    }

    /**
     * Damage multiplier of 1.0, 1.1 or 1.2 by stage; touch and CubeChop multiply their damage by
     * it.
     */
    static float mult(StandRuntime rt) {
        return 1 + 0.10f * stage(rt);
    }

    /**
     * Junior max HP of 4, 6 or 8 by stage; it caps healing at home and sets the value of each
     * refill.
     */
    static float maxHp(StandRuntime rt) {
        return 4 + 2 * stage(rt);
    }

    /**
     * True while the stand entity is summoned and not removed; tick resets the junior whenever
     * this fails.
     */
    static boolean standOut(StandRuntime rt) {
        return rt.summoned && rt.stand != null && !rt.stand.method_31481();
    }

    static boolean out(StandRuntime rt) {
        State s = (State) rt.st();
        // A hidden junior counts as out, so exposure, the HUD flag and the Call Back press all
        // apply while it hides.
        return s.junior != null && s.mode != HOME;
    }

    /** The junior's position, or just in front of the user while it has none. */
    static class_243 jrPos(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.junior != null) return s.junior;
        // The fallback spot is 0.8 blocks ahead along the flattened look, at the height of the
        // user's feet.
        return rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8));
    }

    // ---- probes ----

    public static int cubesOn(StandRuntime rt, class_1309 e) {
        // Probe for other code; a foe with no record reads as 0 stacks.
        Cubes c = ((State) rt.st()).cubes.get(e);
        return c == null ? 0 : c.stacks;
    }

    public static class_1309 juniorBody(StandRuntime rt) {
        State s = (State) rt.st();
        // Returns null once the hurtbox has been removed, even if State still holds it.
        return s.hitbox != null && !s.hitbox.method_31481() ? s.hitbox : null;
    }

    public static float juniorHp(StandRuntime rt) {
        return ((State) rt.st()).jrHp;
    }

    public static boolean hunting(StandRuntime rt) {
        return ((State) rt.st()).mode == HUNT;
    }

    static boolean profiled(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        // Matches only the current profiled foe, and only before profiledUntil; a null foe never
        // matches.
        return e != null && e == s.profiled && rt.now() < s.profiledUntil;
    }

    // ---- body ----

    static void dropHitbox(State s) {
        // Removes the hurtbox entity and forgets it, so that tick builds a new one when the junior
        // is next visible.
        BatchBUtil.removeHurtbox(s.hitbox);
        s.hitbox = null;
    }

    static void unhide(State s) {
        SceneDressing.remove(s.hidePile);
    }

    static void reset(StandRuntime rt) {
        // Full return to HOME: clears position, prey and wait spot, removes the disguise and the
        // hurtbox, clears the readout and reattaches a detached stand. Desummon, death, arrival
        // home, a stuck return and a lost stand all end here.
        State s = (State) rt.st();
        s.mode = HOME;
        s.junior = null;
        s.prey = null;
        s.waitAt = null;
        unhide(s);
        dropHitbox(s);
        if (s.jrLabel) {
            Tags.clear(rt.p, K_JR);
            s.jrLabel = false;
        }
        // Only a live, detached stand is reattached; setRemote(null) ends its remote position.
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) rt.stand.setRemote(null);
    }

    /** Send it home: it walks back if it's out somewhere, otherwise it's simply home. */
    static void comeHome(StandRuntime rt) {
        State s = (State) rt.st();
        unhide(s);
        // With a body the junior walks back in RETURN; without one it goes straight to HOME. The
        // body stays until tick's RETURN branch reaches the user.
        s.mode = s.junior != null ? RETURN : HOME;
        s.prey = null;
        s.waitAt = null;
    }

    /** Set the junior hunting the prey for the given number of ticks. */
    static void hunt(StandRuntime rt, class_1309 prey, int ticks) {
        State s = (State) rt.st();
        // A junior with no body appears in front of the user before the hunt starts.
        if (s.junior == null) s.junior = jrPos(rt);
        unhide(s);
        s.mode = HUNT;
        s.prey = prey;
        s.huntUntil = rt.now() + ticks;
        // The first touch waits at least 8 ticks, and a later nextTouch already set (for example
        // by a blow) is kept.
        s.nextTouch = Math.max(s.nextTouch, rt.now() + 8);
    }

    // ---- the junior's HP: everything on the field can hurt it ----

    /** A blow on the junior: 3 damage, 5 from fire, at most once every 6 ticks; it is not hit
     * while hidden. */
    static void struckJunior(StandRuntime rt, class_1309 by, int tags) {
        // Called by the hurtbox callback with the striker and a tag mask in which bit 4 marks
        // fire.
        State s = (State) rt.st();
        int now = rt.now();
        // Blows are ignored while home or hidden, and within 6 ticks of the last counted blow.
        // Example: an Infant at 4 HP survives one plain blow at 1 HP and dies on the next, or dies
        // at once to one fire blow (4 - 5).
        if (!out(rt) || s.mode == HIDDEN || now - s.lastStruck < 6) return;
        s.lastStruck = now;
        float dmg = (tags & 4) != 0 ? 5 : 3;
        s.jrHp -= dmg;
        class_243 p = s.junior;
        // Cube burst at chest height as feedback for the blow.
        rt.level().method_14199(CUBE, p.field_1352, p.field_1351 + 0.6, p.field_1350, 10, 0.2, 0.3, 0.2, 0.05);
        rt.soundAt(p, class_3417.field_15139, 0.8f, 1.8f);
        if (s.jrHp <= 0) {
            // The death banner depends on whether the killing blow carried the fire bit.
            killJunior(rt, (tags & 4) != 0 ? "JUNIOR BURNED" : "JUNIOR DESTROYED");
            return;
        }
        // Knocked a few steps away from whoever hit it.
        if (by != null) {
            // Knockback runs along the flattened vector from the striker to the junior; a striker
            // directly above or below gives no push.
            class_243 away = p.method_1020(by.method_19538()).method_18805(1, 0, 1);
            if (away.method_1027() > 1.0E-4) {
                class_243 step = away.method_1029().method_1021(0.5);
                // Three 0.5-block steps through BatchDUtil.walk, 1.5 blocks in all unless the walk
                // cuts them short.
                for (int i = 0; i < 3; i++) s.junior = BatchDUtil.walk(rt, s.junior, step);
            }
        }
        // A struck junior holds off its touches for at least 12 ticks.
        s.nextTouch = Math.max(s.nextTouch, now + 12);
    }

    /** Dead: half the growth goes with it, and a new one takes DEAD_TICKS. */
    static void killJunior(StandRuntime rt, String why) {
        State s = (State) rt.st();
        // Effects fall back to the user's position when the junior has no body.
        class_243 p = s.junior != null ? s.junior : rt.p.method_19538();
        rt.level().method_14199(CUBE, p.field_1352, p.field_1351 + 0.6, p.field_1350, 40, 0.4, 0.5, 0.4, 0.10);
        if (why.contains("BURN"))
            rt.level().method_14199(class_2398.field_11240, p.field_1352, p.field_1351 + 0.6, p.field_1350,
                    20, 0.3, 0.4, 0.3, 0.02);
        rt.soundAt(p, class_3417.field_15225, 1.0f, 1.8f);
        // Halves growth: 80 becomes 40, which drops an Adult to Child.
        rt.resource *= 0.5f;
        // Lockout checked by the canStart of Go, Junior, Hide in Cubes and Growth Spurt.
        s.deadUntil = rt.now() + DEAD_TICKS;
        // Ends any spurt, so the next junior's stage follows the halved meter.
        s.spurtUntil = 0;
        // reset runs after the effects because it nulls s.junior, which p was read from.
        reset(rt);
        Tags.show(rt.p, K_RES, why, 0xFFFF5A5A, 30);
    }

    // ---- cubes: the debilitation is a thing in the world ----

    /** Stack cubes on a foe. At MAX_CUBES they fall apart and are immune to cubes for 80 ticks;
     * if the fall-apart doesn't land, they stay one short of it. */
    static void cube(StandRuntime rt, class_1309 e, int n) {
        // Nothing stacks on a missing or dead foe, or on a sand figure.
        if (e == null || !e.method_5805() || e instanceof SandFigureEntity) return;
        State s = (State) rt.st();
        int now = rt.now();
        // A record is made on first contact and kept through immunity, so immuneUntil stays
        // enforced.
        Cubes c = s.cubes.computeIfAbsent(e, k -> new Cubes());
        // During immunity after a fall-apart the call does nothing at all, not even particles.
        if (now < c.immuneUntil) return;
        // Clamped add: 3 stacks plus a 2-stack grab gives 4, not 5.
        c.stacks = Math.min(MAX_CUBES, c.stacks + n);
        c.lastAdd = now;
        // Burst size grows with the stacks added: 8 particles per stack.
        rt.level().method_14199(CUBE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 8 * n,
                0.3, 0.5, 0.3, 0.05);
        if (c.stacks >= MAX_CUBES) {
            // Fall-apart hit of 1.5 damage; on success the stacks clear and 80 ticks of immunity
            // start.
            if (fallApart(rt, e, 1.5f, false)) {
                c.stacks = 0;
                c.immuneUntil = now + 80;
            } else {
                // A blocked or failed fall-apart leaves 3 stacks, so the next stack tries again.
                c.stacks = MAX_CUBES - 1;
            }
        }
        // Slow and tag are refreshed after every stacking call that gets past the immunity check.
        cubeEffects(e, c);
    }

    static void cubeEffects(class_1309 e, Cubes c) {
        // Slow of 0.06 per stack: 3 stacks apply -0.18, and 0 stacks apply 0, which lifts it.
        BatchDUtil.modifier(e, class_5134.field_23719, CUBE_SPEED, -0.06 * c.stacks);
        // The tag lasts 70 ticks, longer than the 60-tick decay step, so tick's decay refresh
        // renews it before it lapses.
        if (c.stacks > 0) Tags.show(e, K_CUBE, "CUBED " + c.stacks + "/" + MAX_CUBES, 0xFF7CC8FF, 70);
        else Tags.clear(e, K_CUBE);
    }

    /** Lifts the cube slow and its tag. */
    static void clearCubes(class_1309 e) {
        // Setting the same modifier id to 0 lifts the slow.
        BatchDUtil.modifier(e, class_5134.field_23719, CUBE_SPEED, 0);
        Tags.clear(e, K_CUBE);
    }

    /** Fall apart into cubes: a 0.8 s root and a ring of blocks around them for as long. */
    static boolean fallApart(StandRuntime rt, class_1309 e, float dmg, boolean ult) {
        int now = rt.now();
        // Deals dmg with a 10-tick stun and flag 0x10, plus 64 for the ultimate or 128 otherwise;
        // onDealtHit skips hits flagged 64, so the ultimate's fall-apart gives no growth.
        Hit h = Hit.of(rt.p, e, dmg).stun(10).flags(0x10 | (ult ? 64 : 128));
        h.origin = e.method_19538();
        // Root and ring apply only when the hit went through unblocked and the target still lives;
        // otherwise the result is false and cube() keeps the stacks at 3.
        if (Combat.hit(h) && !h.blocked && e.method_5805()) {
            Status.of(e).root(now, FALL_APART);
            Tags.show(e, K_RES, "DISASSEMBLED " + BatchDUtil.secs(FALL_APART), 0xFFFF5A5A, FALL_APART);
            State s = (State) rt.st();
            // The pile lasts FALL_APART (16) ticks, the same as the root.
            Pile pile = new Pile(now + FALL_APART);
            class_3218 level = rt.level();
            class_2680[] looks = {class_2246.field_10107.method_9564(), class_2246.field_10172.method_9564(),
                    class_2246.field_10434.method_9564(), class_2246.field_10308.method_9564()};
            // Eight blocks spaced 45 degrees apart; the radius alternates 0.55 and 0.70, the
            // height cycles 0.20, 0.62, 1.04, 1.46, and the -0.14 offsets centre each 0.28 cube.
            // Example for i=2: angle 90 degrees, radius 0.55, height 1.04.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                double r = 0.55 + (i % 2) * 0.15;
                class_243 at = e.method_19538().method_1031(Math.cos(a) * r - 0.14, 0.20 + (i % 4) * 0.42,
                        Math.sin(a) * r - 0.14);
                class_8113 d = SceneDressing.block(level, looks[i % looks.length], at,
                        0.28f, 0.28f, 0.28f, i * 20);
                // Dressing can fail to spawn; only the pieces that spawned are tracked for
                // removal.
                if (d != null) pile.pieces.add(d);
            }
            s.piles.add(pile);
            rt.soundAt(e.method_19538(), class_3417.field_26942, 1.2f, 0.6f);
            level.method_14199(CUBE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 30,
                    0.4, 0.6, 0.4, 0.1);
            return true;
        }
        return false;
    }

    // ---- touches from the junior ----

    static boolean touch(StandRuntime rt, class_1309 t, class_243 from, float base, int stun,
            int cubes, int flags) {
        // Overload that credits no slot.
        return touch(rt, t, from, base, stun, cubes, flags, null);
    }

    static boolean touch(StandRuntime rt, class_1309 t, class_243 from, float base, int stun,
            int cubes, int flags, Slot slot) {
        // Damage is base x stage multiplier x 1.25 on the profiled foe. Example: base 2.6 from an
        // Adult on a profiled foe gives 2.6 x 1.2 x 1.25 = 3.9.
        float dmg = base * mult(rt) * (profiled(rt, t) ? 1.25f : 1f);
        // Flag 1 is always set alongside the caller's flags.
        Hit h = Hit.of(rt.p, t, dmg).stun(stun).push(0.4).flags(1 | flags);
        if (slot != null) h.slot(slot);
        // Credited to the stand while the junior is out.
        if (standOut(rt) && out(rt)) h.via(rt.stand);
        h.origin = from;
        boolean ok = Combat.hit(h);
        // Cubes and the sound follow only a hit that Combat.hit accepted.
        if (ok && cubes > 0) cube(rt, t, cubes);
        if (ok) rt.soundAt(t.method_19538(), class_3417.field_26979, 0.9f, 1.5f);
        return ok;
    }

    // ---- HUD ----

    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        // The user is exposed only while the junior is out (hidden included) more than 6 blocks
        // away.
        return out(rt) && s.junior.method_1022(rt.p.method_19538()) > 6;
    }

    @Override
    public int variant(StandRuntime rt) {
        State s = (State) rt.st();
        return s.mode == HIDDEN ? 8 : 0;
    }

    /** Bit 0: the junior is out. */
    @Override
    public int hudFlags(StandRuntime rt) {
        return out(rt) ? 1 : 0;
    }

    /** Growth stage, 1 to 3. */
    @Override
    public int extra(StandRuntime rt) {
        return stage(rt) + 1;
    }

    // ---- lifecycle ----

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // No growth from hits flagged 4096 or 64, or from hits that dealt nothing. Otherwise +3,
        // or +6 on the profiled foe; for example, one profiled hit takes 31 to 37, moving Infant
        // to Child.
        if (hit.has(4096) || hit.has(64) || hit.dealt <= 0) return;
        rt.addResource(profiled(rt, hit.target) ? 6 : 3);
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Desummoning sends the junior home and drops its body.
        reset(rt);
    }

    // ---- incoming ----

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Only a Reassemble action inside its window reacts, and only to hits without flags 32, 64
        // or 4096; the ActionData flag tells Reassemble.tick that the window was spent.
        State s = (State) rt.st();
        // REASSEMBLE: the next hit in the window lands at half with no knockback, and the user
        // reforms to the side a tick later.
        if (rt.action instanceof Reassemble && rt.now() < s.reformUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window means that only one hit is softened.
            s.reformUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            // Stun is capped at 4 ticks, while the damage is halved and the push removed.
            hit.stun = Math.min(hit.stun, 4);
            hit.push = 0;
            // The origin is captured now, so the delayed reform moves away from this attacker.
            class_243 from = hit.origin;
            // The reform waits one tick and is skipped if the user has died.
            rt.schedule(1, () -> { if (rt.p.method_5805()) reform(rt, from);
            });
            // Both paths return false; this branch only alters the hit's own fields.
            return false;
        }
        return false;
    }

    /** Reform 1.5-3 blocks away from the attacker, to either side or straight back, where there
     * is room; otherwise stay put. */
    static void reform(StandRuntime rt, class_243 from) {
        class_3218 level = rt.level();
        class_243 old = rt.p.method_19538();
        level.method_14199(CUBE, old.field_1352, old.field_1351 + 1, old.field_1350, 25, 0.3, 0.6, 0.3, 0.05);
        // Escape direction points away from the attacker, flattened; with no origin, or an
        // attacker on the same spot, it falls back to straight behind the user's look.
        class_243 away = from == null ? rt.flatLook().method_1021(-1)
                : old.method_1020(from).method_18805(1, 0, 1);
        if (away.method_1027() < 1.0E-4) away = rt.flatLook().method_1021(-1);
        else away = away.method_1029();
        // side is away turned 90 degrees in the horizontal plane.
        class_243 side = new class_243(-away.field_1350, 0, away.field_1352);
        // Candidate order: a back-diagonal to one side, a back-diagonal to the other, then
        // straight back.
        class_243[] dirs = {side.method_1019(away).method_1029(),
                side.method_1021(-1).method_1019(away).method_1029(), away};
        for (class_243 dir : dirs) {
            // Each direction tries 3, 2.5, 2 and then 1.5 blocks, farthest first. The first spot
            // with room for the user's box, a line of sight 1 block up and safe ground wins; if
            // none qualifies, the user stays where they are.
            for (double d = 3; d >= 1.5; d -= 0.5) {
                class_243 dest = old.method_1019(dir.method_1021(d));
                if (level.method_8587(rt.p, rt.p.method_5829().method_989(
                        dest.field_1352 - old.field_1352, 0, dest.field_1350 - old.field_1350))
                        && Hitbox.los(level, old.method_1031(0, 1, 0), dest.method_1031(0, 1, 0), rt.p)
                        && BatchDUtil.safeGround(level, dest)) {
                    BatchDUtil.place(rt.p, dest);
                    level.method_14199(CUBE, dest.field_1352, dest.field_1351 + 1, dest.field_1350, 20,
                            0.3, 0.6, 0.3, 0.05);
                    rt.sound(class_3417.field_26940, 1.0f, 1.4f);
                    return;
                }
            }
        }
    }

    // ---- tick ----

    @Override
    public void tick(StandRuntime rt) {
        // Runs in a fixed order each tick: cube and pile upkeep, profile expiry, the junior's mode
        // step, then position, readout and hurtbox sync. The upkeep runs even when the stand is
        // not out.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Cubes: decay, dress, expire.
        for (Iterator<Map.Entry<class_1309, Cubes>> it = s.cubes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1309, Cubes> en = it.next();
            class_1309 e = en.getKey();
            Cubes c = en.getValue();
            // Foes that died, were removed or left this level lose their slow and tag, and their
            // entry is dropped.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != level) {
                clearCubes(e);
                it.remove();
                continue;
            }
            // One stack decays per 60 ticks without new stacks, and each decay restarts the count.
            // Example: 3 stacks last added at tick 100 fall to 2 at 160, 1 at 220 and 0 at 280.
            if (c.stacks > 0
                    && now - c.lastAdd >= 60) {
                c.stacks--;
                c.lastAdd = now;
                cubeEffects(e, c);
            }
            // Sparkle every 6 ticks, one particle per stack.
            if (c.stacks > 0 && now % 6 == 0) {
                level.method_14199(CUBE, e.method_23317(), e.method_23318() + 0.9, e.method_23321(), c.stacks,
                        0.3, 0.4, 0.3, 0.01);
            }
            // An entry lives on at 0 stacks until its immunity ends, so immuneUntil is still
            // enforced.
            if (c.stacks == 0 && now >= c.immuneUntil) {
                clearCubes(e);
                it.remove();
            }
        }
        // Piles: removed once their time is up.
        for (Iterator<Pile> it = s.piles.iterator(); it.hasNext(); ) {
            Pile p = it.next();
            // Pile blocks vanish as the root ends.
            if (now >= p.until) {
                SceneDressing.remove(p.pieces);
                it.remove();
            }
        }
        // Intel.
        if (s.profiled != null && (now >= s.profiledUntil || !s.profiled.method_5805())) {
            Tags.clear(s.profiled, K_PROF);
            // The private line is overwritten with empty text and zero duration rather than
            // cleared.
            Tags.showTo(rt.p, s.profiled, K_PROF + "_me", "", 0, 0);
            s.profiled = null;
        }

        // Without a live, summoned stand the junior cannot exist; state is reset once and the tick
        // stops.
        if (!standOut(rt)) {
            if (s.junior != null || s.mode != HOME) reset(rt);
            return;
        }

        if (s.mode == HOME) {
            // Home has no body: the hurtbox is dropped, the stand reattached and the position
            // nulled.
            dropHitbox(s);
            if (rt.stand.isDetached()) rt.stand.setRemote(null);
            s.junior = null;
            // Heals slowly while home.
            s.jrHp = Math.min(maxHp(rt), s.jrHp + 0.05f);
            return;
        }

        // pos falls back to jrPos when there is no body yet.
        class_243 pos = s.junior != null ? s.junior : jrPos(rt);
        int st = stage(rt);
        // Walk speed per tick of 0.22, 0.28 or 0.34 by stage.
        double speed = 0.22 + 0.06 * st;

        if (s.mode == HIDDEN) {
            // Once hideUntil passes, the trap ends and the junior walks home.
            if (now >= s.hideUntil) comeHome(rt);
            else if (now >= s.hideArmAt) {
                // Armed tell: one cube particle every 20 ticks, and a quiet click every 40 while
                // anyone is within 6.
                if (now % 20 == 0)
                    level.method_14199(CUBE, pos.field_1352, pos.field_1351 + 0.9, pos.field_1350, 1,
                            0.1, 0.05, 0.1, 0);
                if (now % 40 == 0 && !Hitbox.sphere(level, rt.p, pos, 6).isEmpty())
                    rt.soundAt(pos, class_3417.field_15015.comp_349(), 0.25f, 2.0f);
                // Trigger: the first non-figure that the 2.5 sphere half a block up returns. It is
                // revealed, touched for base 3 with 14 stun and 2 cubes, then hunted for 160
                // ticks; only one foe springs the trap.
                for (class_1309 e : Hitbox.sphere(level, rt.p, pos.method_1031(0, 0.5, 0), 2.5)) {
                    if (e instanceof SandFigureEntity) continue;
                    unhide(s);
                    touch(rt, e, pos, 3, 14, 2, 0, Slot.SPECIAL_1);
                    Tags.show(e, K_RES, "IT WAS HIDING IN THE CUBES", 0xFFFF5A5A, 20);
                    hunt(rt, e, 160);
                    break;
                }
            } else if (now % 2 == 0) {
                level.method_14199(CUBE, pos.field_1352, pos.field_1351 + 0.3, pos.field_1350, 2, 0.3, 0.1, 0.3, 0);
            }
        } else if (s.mode == HUNT) {
            class_1309 t = s.prey;
            // The hunt ends on a missing or dead target, another level, a timeout, or the target
            // straying over 28 blocks from the user.
            if (t == null || !t.method_5805() || t.method_37908() != level
                    || now >= s.huntUntil || t.method_5739(rt.p) > 28) {
                comeHome(rt);
            } else {
                class_243 to = t.method_19538().method_1020(pos);
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                // The junior closes in while it is over 1.3 flat blocks away, with each step
                // capped so that it stops about 1.1 away. Example: 1.35 away at Child speed gives
                // a step of min(0.28, 0.25) = 0.25.
                if (flat.method_1033() > 1.3) {
                    pos = BatchDUtil.walk(rt, pos, flat.method_1029().method_1021(
                            Math.min(speed, flat.method_1033() - 1.1)));
                    if (now % 6 == 0) rt.soundAt(pos, class_3417.field_26941, 0.4f, 1.8f);
                } else if (now >= s.nextTouch) {
                    // Touch interval of 34, 30 or 26 ticks by stage, or 10 during a spurt.
                    s.nextTouch = now + (now < s.spurtUntil ? 10 : 34 - 4 * st);
                    // The base is divided by mult so that touch's multiplier cancels it: a net
                    // 0.8, 1.0 or 1.2 by stage (x1.25 on the profiled foe), with flag 2048 added.
                    touch(rt, t, pos, (0.8f + 0.2f * st) / mult(rt), 6, 1, 2048,
                            Slot.SIGNATURE);
                }
            }
        } else if (s.mode == WAIT) {
            // Waiting ends without a spot or after waitUntil.
            if (s.waitAt == null || now >= s.waitUntil) {
                comeHome(rt);
            } else {
                class_243 to = s.waitAt.method_1020(pos);
                class_243 flatTo = new class_243(to.field_1352, 0, to.field_1350);
                // The junior walks toward the spot at speed + 0.1 and stops within 0.5 flat
                // blocks.
                if (flatTo.method_1033() > 0.5) pos = BatchDUtil.walk(rt, pos, flatTo.method_1029()
                        .method_1021(Math.min(flatTo.method_1033(), speed + 0.1)));
                // The first non-figure that the 6-block sphere returns becomes prey for 200 ticks.
                for (class_1309 e : Hitbox.sphere(level, rt.p, pos, 6)) {
                    if (e instanceof SandFigureEntity) continue;
                    hunt(rt, e, 200);
                    break;
                }
            }
        } else {  // RETURN
            class_243 to = rt.p.method_19538().method_1020(pos);
            // Home once within 1.4 blocks, measured in 3D.
            if (to.method_1033() < 1.4) {
                reset(rt);
                return;
            }
            class_243 flatTo = new class_243(to.field_1352, 0, to.field_1350);
            // Steps of up to 0.6 per tick, faster than hunting.
            class_243 next = flatTo.method_1027() < 1.0E-4 ? pos :
                    BatchDUtil.walk(rt, pos, flatTo.method_1029().method_1021(Math.min(flatTo.method_1033(), 0.6)));
            // Stuck on the way back: it just comes home.
            if (next.method_1025(pos) < 1.0E-4) {
                reset(rt);
                return;
            }
            pos = next;
        }

        // Every non-home path that did not return writes its new position back here.
        s.junior = pos;
        if (rt.stand == null) return;
        // The stand is drawn at the junior's spot.
        rt.stand.setRemote(pos);
        // The readout is refreshed every 10 ticks with a 15-tick life so it never lapses; HP is
        // shown rounded and never below 0.
        if (now % 10 == 0) {
            Tags.show(rt.p, K_JR, "JUNIOR: " + STAGES[st]
                    + " " + Math.max(0, Math.round(s.jrHp)) + "HP", 0xFF7CC8FF, 15);
            s.jrLabel = true;
        }
        // Spurt glow every 4 ticks.
        if (now < s.spurtUntil && now % 4 == 0)
            level.method_14199(SCREEN, pos.field_1352, pos.field_1351 + 1.0, pos.field_1350, 2, 0.3, 0.4, 0.3, 0);

        // Its hurtbox follows it, except while hidden.
        if (s.mode != HIDDEN) {
            // An existing hurtbox moves along; one that was removed or is in another level is
            // replaced, with struckJunior as its hit callback.
            if (s.hitbox != null && !s.hitbox.method_31481() && s.hitbox.method_37908() == level)
                BatchBUtil.moveHurtbox(s.hitbox, pos);
            else {
                dropHitbox(s);
                s.hitbox = BatchBUtil.hurtbox(rt, pos, 0.75f,
                        (by, tags) -> struckJunior(rt, by, tags));
            }
        } else dropHitbox(s);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Full teardown: resets the junior, lifts every foe's slow, removes every pile, blanks the
        // profile tags, ends the spurt and clears the user's tags.
        State s = (State) rt.st();
        reset(rt);
        for (class_1309 e : s.cubes.keySet()) clearCubes(e);
        s.cubes.clear();
        for (Pile p : s.piles) SceneDressing.remove(p.pieces);
        s.piles.clear();
        if (s.profiled != null) {
            Tags.clear(s.profiled, K_PROF);
            Tags.showTo(rt.p, s.profiled, K_PROF + "_me", "", 0, 0);
        }
        s.profiled = null;
        s.spurtUntil = 0;
        Tags.clear(rt.p, K_JR);
        Tags.clear(rt.p, K_RES);
    }

    // =====================================================================================
    //  MOVES
    // =====================================================================================

    static final class CubeChop extends ChainJab {

        CubeChop() {
            super("Cube Chop", 3, 5,
                    Strike.of(1.2f).reach(3).stun(5).push(0.3).sound(class_3417.field_26982, 1.6f),
                    Strike.of(1.5f).reach(3).stun(8).push(0.7).sound(class_3417.field_26982, 1.2f));
            info("2 chops from the junior (from where it waits when it's out; in front of you "
                    + "while it hunts on its own or is home): "
                    + "1.2 + 1.5 dmg, x1.1 as a Child, x1.2 as an Adult");
        }

        @Override
        protected Strike strike(StandRuntime rt, int i) {
            // The stage multiplier applies to each strike. Example: chop 2 as an Adult deals 1.5 x
            // 1.2 = 1.8.
            Strike s = hits[i].copy();
            s.damage *= mult(rt);
            return s;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The chain step fires on the windup tick; d.count picks the strike, and rt.chain and
            // rt.chainAt record progress per slot.
            ActionData d = ActionData.of(rt);
            int i = d.count;
            int s = rt.actionSlot.ordinal();
            int w = rt.kit.ticks(rt, windup);
            if (t == w) {
                class_243 from = rt.p.method_33571();
                class_243 dir = rt.look();
                // The chop comes from the junior only while it is out and waiting or returning; a
                // hunting or hidden junior leaves the chop at the user.
                if (out(rt) && ((State) rt.st()).mode != HIDDEN
                        && ((State) rt.st()).mode != HUNT) {
                    // From the junior: aim at the nearest foe around it rather than along the
                    // user's own look.
                    State st = (State) rt.st();
                    class_243 jr = st.junior.method_1031(0, 0.8, 0);
                    class_1309 near = null;
                    // The nearest pick is capped at 3.6 blocks (12.96 squared), measured from the
                    // junior's chest point to each foe's feet, among the foes the 3.4 sphere
                    // returned.
                    double bd = 12.96;
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, jr, 3.4)) {
                        double dd = e.method_19538().method_1025(jr);
                        if (dd < bd) { bd = dd; near = e;
                        }
                    }
                    from = jr;
                    // Aims at the foe's box centre, or along the user's flattened look when nobody
                    // is near; a zero-length vector also falls back to the look.
                    dir = near != null ? near.method_5829().method_1005().method_1020(jr) : rt.flatLook();
                    if (dir.method_1027() < 1.0E-4) dir = rt.flatLook();
                }
                // The strike counts as landed when its hit list is non-empty.
                boolean landed = !strike(rt, i).hit(rt, from, dir).isEmpty();
                rt.chain[s] = i + 1;
                rt.chainAt[s] = rt.now();
                // After the last strike of a multi-hit chain, the counter resets, the chain
                // cooldown starts and the kit is told whether that strike landed.
                if (i == hits.length - 1 && hits.length > 1) {
                    rt.chain[s] = 0;
                    if (chainCooldown > 0)
                        rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, lastRecovery + chainCooldown));
                    rt.kit.onChainFinished(rt, landed);
                }
            }
            boolean last = i == hits.length - 1;
            // The action stays active until the recovery after the windup runs out; the last
            // strike uses lastRecovery.
            return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
        }
    }

    /** Disassemble: the junior's grab piles cubes on the body. */
    static final class Disassemble extends Move {

        Disassemble() {
            super("Disassemble", 150);
            stamina = 8;
            info = "8-tick windup: the junior (from where it is, or in front of you) grabs "
                    + "within 3 blocks: 2.6 dmg (x stage) + 14 stun and 2 cubes. Four cubes and "
                    + "the body falls apart for 0.8 s. Whiff = 12 ticks recovery. When: Use it "
                    + "when they stand by the junior, to pile on cubes";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_43154, 1f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The grab fires on tick 8, matching the windup.
            if (t == 8) {
                rt.anim(4);
                State s = (State) rt.st();
                boolean landed = false;
                // Out and not hidden: from the junior's feet, only the foe nearest to it within
                // the 3-block sphere around its chest point is touched.
                if (out(rt) && s.mode != HIDDEN) {
                    // From the junior's body, at the nearest foe within 3 of it.
                    class_243 jr = s.junior;
                    class_1309 best = null;
                    double bd = Double.MAX_VALUE;
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, jr.method_1031(0, 0.8, 0), 3)) {
                        double dd = e.method_19538().method_1025(jr);
                        if (dd < bd) {
                            bd = dd;
                            best = e;
                        }
                    }
                    if (best != null) landed = touch(rt, best, jr, 2.6f, 14, 2, 0);
                } else {
                    // Otherwise every foe in a 3-long, 0.8-wide capsule along the look is touched,
                    // from the user's feet.
                    for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(),
                            rt.look(), 3, 0.8))
                        if (touch(rt, e, rt.p.method_19538(), 2.6f, 14, 2, 0)) landed = true;
                }
                // No landed touch adds 12 recovery ticks.
                if (!landed) rt.recover(12);
            }
            // The move lasts 14 ticks.
            return t < 14;
        }
    }

    /** Go, Junior - send it after a target, tell it to wait, or call it back. */
    static final class GoJunior extends Move {

        GoJunior() {
            super("Go, Junior!", 60);
            stamina = 6;
            info = "Send the junior after your profiled target (24 blocks) or the foe in "
                    + "front (20); with nobody, it waits where you look and takes whoever "
                    + "comes within 6. It hunts on its own for 15 s: touches every 1.7/1.5/1.3 s "
                    + "by stage for 0.8-1.2 dmg + 1 cube. It has 4/6/8 HP and every blow on it "
                    + "does 3 (fire 5); if it dies, half the Growth is lost. Press again: call it "
                    + "back. You're Exposed while it's over 6 blocks away. When: Profile first, "
                    + "then send it: it hunts while you keep your distance";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // Second press: only a junior that is out and not already returning is called back.
            if (!out(rt) || s.mode == RETURN) return false;
            // Call it back: it walks home from wherever it is.
            comeHome(rt);
            rt.sound(class_3417.field_15015.comp_349(), 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            if (rt.now() < s.deadUntil) {
                rt.deny("The junior is gone - a new one in " + BatchDUtil.secs(s.deadUntil - rt.now()));
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Full HP only when sending from home; a junior sent again while out keeps its damage.
            if (s.mode == HOME) s.jrHp = maxHp(rt);
            class_1309 target = null;
            // Prefers a still-profiled foe within 24 blocks, otherwise findTarget with 20 and 35.
            if (s.profiled != null && profiled(rt, s.profiled) && s.profiled.method_5739(rt.p) <= 24)
                target = s.profiled;
            if (target == null) target = BatchDUtil.findTarget(rt, 20, 35, true);
            // The body is placed before the hunt or the wait starts.
            s.junior = jrPos(rt);
            if (target != null) {
                hunt(rt, target, HUNT_LIFE);
                Tags.show(target, K_CALL, "THE JUNIOR IS COMING", 0xFF7CC8FF, 30);
            } else {
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 16, rt.p);
                // Wait spot: where the 16-block ray hits, or 8 blocks ahead on a miss, moved to
                // the ground; the wait lasts 200 ticks.
                s.waitAt = BatchDUtil.onGround(rt, r.method_17783() == class_239.class_240.field_1333
                        ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(8)) : r.method_17784());
                s.mode = WAIT;
                s.waitUntil = rt.now() + 200;
            }
            rt.anim(11);
            rt.sound(class_3417.field_15015.comp_349(), 1f, 1f);
            rt.sound(class_3417.field_19152, 0.6f, 1.9f);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // HUD bit 0 switches the label to Call Back while the junior is out.
            return (hudFlags & 1) != 0 ? "Call Back" : name;
        }
    }

    /** Hide in Cubes - a trap laid on the floor. */
    static final class HideInCubes extends Move {

        HideInCubes() {
            super("Hide in Cubes", 160);
            resourceCost = 15;
            stamina = 6;
            info = "15 Growth: the junior hides as a block of the floor where it stands "
                    + "(or where you look, 8 blocks; never right on a foe). Arms in 0.5 s; "
                    + "for 10 s, a foe within 2.5 sets it off: 3 dmg (x stage) + 14 stun + "
                    + "2 cubes, then it hunts them. Tell: a stray cube of dust and a faint "
                    + "click. When: Plant it where they'll walk - a chokepoint, or between "
                    + "you and a rusher";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            // All three junior-sending moves share this death lockout check.
            if (rt.now() < s.deadUntil) {
                rt.deny("The junior is gone - a new one in " + BatchDUtil.secs(s.deadUntil - rt.now()));
                return false;
            }
            if (rt.resource < 15) {
                rt.deny("Needs 15 Growth");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 at;
            // An out, visible junior hides where it stands; otherwise the junior is placed where
            // the user looks (8 blocks, or 4 ahead on a miss), at full HP if it was home.
            if (out(rt) && s.mode != HIDDEN) at = s.junior;
            else {
                if (s.mode == HOME) s.jrHp = maxHp(rt);
                class_3965 look = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 8, rt.p);
                at = BatchDUtil.onGround(rt, look.method_17783() == class_239.class_240.field_1333
                        ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(4)) : look.method_17784());
            }
            // Never right on a foe: step it back toward the user, up to 8 times.
            class_243 back = rt.p.method_19538().method_1020(at).method_18805(1, 0, 1);
            // The direction toward the user is fixed before the loop. Each pass moves 0.75 along
            // it and regrounds, stopping once no valid foe is inside a box grown by 2.5 around the
            // spot, or when the first spot was under 0.5 flat blocks from the user.
            for (int i = 0; i < 8; i++) {
                if (rt.level().method_8390(class_1309.class,
                        new class_238(at, at).method_1014(2.5), e -> Hitbox.valid(rt.p, e)).isEmpty()
                        || back.method_1027() < 0.25) break;
                at = BatchDUtil.onGround(rt, at.method_1019(back.method_1029().method_1021(0.75)));
            }
            // The cost is paid once the spot is settled; canStart has already checked for 15.
            rt.spendResource(15);
            unhide(s);
            s.junior = at;
            s.mode = HIDDEN;
            s.prey = null;
            // The trap arms after 10 ticks and lasts 200.
            s.hideArmAt = rt.now() + 10;
            s.hideUntil = rt.now() + 200;
            // Samples the block just below the junior's feet to copy its look.
            class_2338 floor = class_2338.method_49637(at.field_1352, at.field_1351 - 0.5, at.field_1350);
            class_2680 look = rt.level().method_8320(floor);
            // A fixed fallback block is used when the sample is empty or fails either of the other
            // two tests.
            if (look.method_26215() || look.method_31709() || !look.method_26227().method_15769())
                look = class_2246.field_10340.method_9564();
            // A 0.9 cube centred on the spot, tracked in hidePile so that unhide can remove it.
            class_8113 d = SceneDressing.block(rt.level(), look,
                    new class_243(at.field_1352 - 0.45, at.field_1351, at.field_1350 - 0.45), 0.9f, 0.9f, 0.9f, 0f);
            if (d != null) s.hidePile.add(d);
            rt.anim(7);
            rt.soundAt(at, class_3417.field_26940, 0.8f, 0.8f);
            rt.level().method_14199(CUBE, at.field_1352, at.field_1351 + 0.5, at.field_1350, 15,
                    0.3, 0.3, 0.3, 0.05);
            return false;
        }
    }

    /** Profile: the junior learns them, and so do you. */
    static final class Profile extends Move {

        static final int SCAN = 10;

        Profile() {
            super("Profile", 300);
            stamina = 5;
            info = "10-tick scan of the foe in front (16 blocks): for 10 s their cooldowns "
                    + "show to you, the junior goes for them first and deals +25% to them, "
                    + "and hits on them give double Growth. They see 'PROFILED'. No foe in "
                    + "sight: short cooldown. When: Read your main target first: the junior "
                    + "then hits them harder and you see their cooldowns";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Target from findTarget(16, 30); with none, the move is denied with a 20-tick
            // cooldown and 6 recovery, and ends.
            d.target = BatchDUtil.findTarget(rt, 16, 30, true);
            rt.anim(7);
            if (d.target == null) {
                rt.deny("Nobody in front to profile");
                rt.setCooldown(Slot.SPECIAL_2, 20);
                rt.recover(6);
                return false;
            }
            rt.sound(class_3417.field_15015.comp_349(), 1f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // The scan stops if the target dies.
            if (e == null || !e.method_5805()) return false;
            if (t < SCAN) {
                // A beam particle every other tick slides from in front of the user toward the
                // target, at fraction t/10: 0, 0.2, 0.4, 0.6, 0.8.
                if (t % 2 == 0) {
                    class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2))
                            .method_1031(0, 1, 0);
                    class_243 b = e.method_19538().method_1031(0, 1, 0);
                    class_243 p = a.method_35590(b, (t % SCAN) / (double) SCAN);
                    rt.level().method_14199(SCREEN, p.field_1352, p.field_1351, p.field_1350, 2,
                            0.05, 0.05, 0.05, 0);
                }
                if (t % 3 == 0) rt.sound(class_3417.field_15015.comp_349(), 0.5f, 2f);
                return true;
            }
            // On tick 10 any previous profile is taken down, then the new one runs for 200 ticks.
            if (t == SCAN) {
                State s = (State) rt.st();
                if (s.profiled != null && s.profiled != e) {
                    Tags.clear(s.profiled, K_PROF);
                    Tags.showTo(rt.p, s.profiled, K_PROF + "_me", "", 0, 0);
                }
                s.profiled = e;
                s.profiledUntil = rt.now() + 200;
                // Flavour pair from the target's id hash; floorMod keeps negative hashes in range.
                // Example: hash 13 gives BLOOD[1] = B and, through 13 >> 3 = 1, SIGNS[1] = TAURUS.
                int h = e.method_5667().hashCode();
                String blood = BLOOD[Math.floorMod(h, BLOOD.length)];
                String sign = SIGNS[Math.floorMod(h >> 3, SIGNS.length)];
                Tags.show(e, K_PROF, "PROFILED", 0xFF7CC8FF, 200);
                Tags.showTo(rt.p, e, K_PROF + "_me",
                        "TYPE " + blood + ", " + sign + ": GOOD MATCH", 0xFFFFC94A, 200);
                BatchDUtil.intel(rt, e, 200);
                rt.sound(class_3417.field_18311.comp_349(), 1f, 1.6f);
            }
            // The move ends 2 ticks after the scan.
            return t < SCAN + 2;
        }
    }

    /** Reassemble: the next hit scatters you into cubes. */
    static final class Reassemble extends Move {

        Reassemble() {
            super("Reassemble", 120);
            info = "10-tick window: the next hit (not binds/ultimates) deals half with no "
                    + "knockback, and you scatter into cubes and reform 1.5-3 blocks to the "
                    + "side. Whiff = 14 ticks recovery. When: Press it as a blow comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).reformUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_26980, 1f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Whiff: the window ran out unspent.
            if (t == 11 && !d.flag) rt.recover(14);
            // Ends at once when a hit is absorbed; otherwise it runs through tick 10, and the
            // whiff recovery applies on tick 11.
            return t <= 10 && !d.flag;
        }

        /**
         * Closes the window however the move ends.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).reformUntil = 0;
        }
    }

    /** Cube Flight */
    static final class CubeFlight extends Move {

        CubeFlight() {
            super("Cube Flight", 70);
            stamina = 10;
            info = "Dash 6 blocks as a cloud of cubes";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.motion(1, class_243.field_1353, 1.0, 6);
            rt.anim(20);
            rt.sound(class_3417.field_26941, 1f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Cube dust near the feet every other tick for the move's 6 ticks.
            if (t % 2 == 0) rt.particles(CUBE, rt.p.method_19538().method_1031(0, 0.3, 0), 3, 0.3, 0.02);
            return t < 6;
        }
    }

    /** Growth Spurt: the junior turns Adult and leaps at the target. */
    static final class GrowthSpurt extends Move {

        static final int WINDUP = 12;

        GrowthSpurt() {
            super("Growth Spurt", 800);
            resourceCost = 60;
            info = "60 Growth. 12-tick telegraph (they see it coming): the junior becomes "
                    + "an Adult for 10 s and leaps at your target (its prey, or the foe in "
                    + "front, 16 blocks; nobody: nothing spent, 2 s cooldown). If it reaches "
                    + "them: 6 dmg through guard and they come apart into cubes, rooted 0.8 s "
                    + "(Resolve Burst works). Out of reach: it just keeps hunting as an Adult. "
                    + "When: Use it when the junior is close to them, or they're slowed by cubes";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            if (rt.now() < s.deadUntil) {
                rt.deny("The junior is gone - a new one in " + BatchDUtil.secs(s.deadUntil - rt.now()));
                return false;
            }
            if (rt.resource < 60) {
                rt.deny("Needs 60 Growth");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // Targets the junior's living prey while it hunts, otherwise findTarget(16, 35); with
            // no target nothing is spent.
            class_1309 t = s.mode == HUNT && s.prey != null && s.prey.method_5805()
                    ? s.prey : BatchDUtil.findTarget(rt, 16, 35, true);
            d.target = t;
            rt.anim(7);
            if (t == null) {
                rt.deny("No target for the junior");
                rt.setCooldown(Slot.ULTIMATE, 40);
                rt.recover(6);
                return false;
            }
            rt.windup(WINDUP);
            rt.sound(class_3417.field_19152, 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_1309 e = d.target;
            // Telegraph on ticks 0 to 11: a rising glow at the junior and a countdown warning on
            // the target.
            if (t < WINDUP) {
                class_243 p = jrPos(rt);
                if (t % 2 == 0)
                    rt.level().method_14199(SCREEN, p.field_1352, p.field_1351 + 0.6 + t * 0.06, p.field_1350,
                            4, 0.3, 0.4, 0.3, 0.01);
                if (e != null && t % 4 == 0)
                    Tags.show(e, K_CALL, "GROWTH SPURT " + BatchDUtil.secs(WINDUP - t)
                            + ": GET AWAY / BURST", 0xFFFF5A5A, 6);
                return true;
            }
            if (t == WINDUP) {
                // Target lost during the windup: cooldown 40 and 10 recovery, with still nothing
                // spent.
                if (e == null || !e.method_5805() || e.method_37908() != rt.p.method_37908()) {
                    rt.setCooldown(Slot.ULTIMATE, 40);
                    rt.recover(10);
                    return false;
                }
                // Growth is spent only now; a failed spend ends the move.
                if (!rt.spendResource(60)) return false;
                s.spurtUntil = rt.now() + SPURT;
                // The refill uses the Adult max of 8, since spurtUntil now forces stage 2.
                s.jrHp = maxHp(rt);  // back to full health as an Adult
                rt.sound(class_3417.field_14905, 0.8f, 1.6f);
                // Without a live stand the spend and the spurt stay, but no leap follows.
                if (!standOut(rt)) return false;
                Tags.clear(e, K_CALL);
                class_243 from = jrPos(rt);
                s.junior = from;
                // The leap: up to 16 blocks, landing a block short of them.
                class_243 to = e.method_19538().method_1020(from).method_18805(1, 0, 1);
                double dist = to.method_1033();
                // The leap happens only within 16 flat blocks and lands 1 block short. Example: 10
                // away lands 9 along the line; at 1.2 or closer the junior stays put.
                if (dist <= 16) {
                    class_243 land = dist > 1.2 ? from.method_1019(to.method_1029().method_1021(dist - 1.0)) : from;
                    // Only with a clear line from the junior to them.
                    if (Hitbox.los(rt.level(), from.method_1031(0, 0.8, 0), e.method_33571(), rt.p)) {
                        s.junior = BatchDUtil.onGround(rt, land);
                        rt.level().method_14199(CUBE, from.field_1352, from.field_1351 + 0.5, from.field_1350,
                                20, 0.3, 0.3, 0.3, 0.1);
                        // Landed beside them: they fall apart, and their cube stacks are spent.
                        if (e.method_19538().method_1022(s.junior) <= 2.5
                                && fallApart(rt, e, 6, true)) {
                            // The fall-apart needs the grounded landing within 2.5 of the target;
                            // then any stacks are wiped with 80 ticks of cube immunity, as with a
                            // four-stack fall-apart.
                            Cubes c = s.cubes.get(e);
                            if (c != null) {
                                c.stacks = 0;
                                c.immuneUntil = rt.now() + 80;
                                cubeEffects(e, c);
                            }
                        }
                    }
                }
                // Hunts the target for SPURT ticks whether or not the leap happened or hit.
                hunt(rt, e, SPURT);
            }
            // The move ends four ticks after the leap.
            return t < WINDUP + 4;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Clears the warning tag however the move ends.
            if (d.target != null) Tags.clear(d.target, K_CALL);
        }
    }

    // =====================================================================================
    //  Brain
    // =====================================================================================

    /** The junior is out, not hidden, and within r of the target. */
    private static boolean npcJrNear(Ctx c, double r) {
        State s = (State) c.st();
        return out(c.rt) && s.mode != HIDDEN && s.junior != null && c.target != null
                && s.junior.method_1022(c.target.method_19538()) <= r;
    }

    private static boolean npcJrDead(Ctx c) {
        // True during the death lockout.
        return c.now < ((State) c.st()).deadUntil;
    }

    private static int npcCubes(Ctx c) {
        // Cube stacks on the current target, or 0 with no target or no record.
        Cubes k = c.target == null ? null : ((State) c.st()).cubes.get(c.target);
        return k == null ? 0 : k.stacks;
    }

    @Override
    public Playbook playbook() {
        // Builds the computer-controlled plan: a custom hook plus weighted options, each gated by
        // range and by conditions on the junior's mode, health, distance and cubes.
        return new Playbook("Remote hunter: profile them, send the junior to hunt while you "
                + "hang back, chop and grab from the junior's position to stack cubes to a "
                + "fall-apart, call it home before it dies, hide it in the floor on their "
                + "path when it's home, and Growth Spurt it onto them for the finish")
                .range(8).keepAway(5).mobility(0.75f)
                .custom(c -> {
                    // Recalls a hunting junior at 2.5 HP or less once the meter is at 25 or more,
                    // returning true. When no junior can be sent (dead, or neither send nor hide
                    // ready), it asks for a range of 2 to 3.5 and returns false.
                    State s = (State) c.st();
                    // Almost dead mid-hunt: call it back.
                    if (out(c.rt) && s.mode == HUNT && s.jrHp <= 2.5f && c.meter() >= 25) {
                        c.followUp(Slot.SIGNATURE);
                        return true;
                    }
                    // No junior to send: close in and fight up close.
                    if (!out(c.rt) && (npcJrDead(c) || !c.ready(Slot.SIGNATURE)
                            && !c.ready(Slot.SPECIAL_1)))
                        c.wantRange(2.0, 3.5, 10);
                    return false;
                })
                // 1. Profile the target if it isn't yet.
                .opt(Opt.tap(Slot.SPECIAL_2).range(2, 15).weight(4f)
                        .when(c -> !profiled(c.rt, c.target)))
                // 2. Send the junior.
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 19).weight(5f)
                        .when(c -> !out(c.rt) && !npcJrDead(c)))
                // 3. Hide on the floor path while it's home.
                .opt(Opt.tap(Slot.SPECIAL_1).range(5, 9).weight(2.5f)
                        .when(c -> !out(c.rt) && !npcJrDead(c) && !c.ready(Slot.SIGNATURE)))
                // 4. With the junior out and beside the target: chop and grab from there.
                .opt(Opt.tap(Slot.JAB).range(0, 40).noLos().weight(2f)
                        .when(c -> npcJrNear(c, 2.9)))
                .opt(Opt.tap(Slot.JAB).range(0, 40).noLos().weight(2.5f).only(Slot.JAB, 12)
                        .when(c -> npcJrNear(c, 2.9)))
                .opt(Opt.tap(Slot.HEAVY).range(0, 40).noLos().weight(3.5f)
                        .when(c -> npcJrNear(c, 2.8))
                        .when(c -> npcCubes(c) >= 2 || c.targetLockedFor(8)
                                || c.targetStunned()))
                .opt(Opt.tap(Slot.HEAVY).range(0, 40).noLos().weight(2.5f)
                        .after(Slot.JAB, 14)
                        .when(c -> npcJrNear(c, 2.8)))
                // Up close while the junior is home.
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(1.2f)
                        .when(c -> !out(c.rt)))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(2f)
                        .after(Slot.JAB, 14).when(c -> !out(c.rt)))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> c.threatened() && !c.enemyUlting()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // Growth Spurt onto its own prey when the junior is near: finish a weakened,
                // cubed or busy target.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 40).noLos().weight(10)
                        .when(c -> out(c.rt) && ((State) c.st()).prey == c.target)
                        .when(c -> ((State) c.st()).junior.method_1022(c.target.method_19538()) < 12)
                        .when(c -> c.targetHp() < 0.6f || npcCubes(c) >= 2 || c.targetBusy()))
                // With the junior home: spurt it out for the finish on a low target.
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 12).weight(6f)
                        .when(c -> !out(c.rt) && !npcJrDead(c) && c.targetHp() < 0.45f));
    }
}
