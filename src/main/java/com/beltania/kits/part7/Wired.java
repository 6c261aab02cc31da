/*
 * Runs a line-and-hook stand kit whose per-runtime State tracks floating baits, falling hook
 * drops, one hooked target, an in-flight cast, a snag window and the targets caught by the
 * ultimate. The bait moves and the ultimate build Bait records through addBait. dropFrom turns a
 * bait point into a Drop, and tick bobs and expires baits, fires quick baits' scheduled drops,
 * then runs dropTick, which lowers each hook and hits the first enemy fighter inside its radius. A
 * caught target goes through hook, which keeps a single hooked entity until reel, expiry, distance
 * or a newer hook clears it; the cast projectile (via onDealtHit) and the snag window (via
 * onIncoming) also end in hook. Every method reads the same State through rt.st(), and onRemove
 * tears down baits, drops, lines and the hook.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * WIRED (Pork Pie Hat Kid)
 *
 * A trapper: he floats feather baits over the ground, drops hooks through
 * them when someone steps under, and reels in whoever gets HOOKED. Only one
 * target can be hooked at a time (a new hook cuts the old line).
 */
public class Wired extends StandKit {

    /**
     * Two class_2390 options, each built from a Vector3f and 0.8, passed to level.method_14199.
     * SILVER is used at the falling hook and the rings under armed normal baits. WATER is used at
     * quick-bait rings and at the user when a blow on a feather goes through to them.
     */
    static final class_2390 SILVER = new class_2390(new Vector3f(0.82f, 0.86f, 0.9f), 0.8f);
    static final class_2390 WATER = new class_2390(new Vector3f(0.35f, 0.6f, 0.95f), 0.8f);
    /**
     * K_ keys name the tags shown and cleared on targets; V_ names are projectile visuals. K_HOOK
     * and V_HOOK hold the same string, which is what lets onDealtHit recognise a cast projectile
     * made with V_HOOK by comparing its visual() to K_HOOK.
     */
    static final String K_HOOK = "wired_hook", K_BAIT = "wired_bait", K_RAIN = "wired_rain";
    static final String V_HOOK = "wired_hook", V_FEATHER = "wired_feather";
    static final float BAIT_COST = 15f, CAST_COST = 15f, ULT_COST = 60f;
    /**
     * All counts are ticks except MAX_BAIT. The info text shows BAIT_LIFE / 20, so 400 ticks reads
     * as 20 s, and HOOKED_FOR 30 is the 1.5 s hook window. MAX_BAIT caps only non-quick baits;
     * quick baits are never counted against it.
     */
    static final int MAX_BAIT = 3, BAIT_ARM = 10, BAIT_LIFE = 400, HOOKED_FOR = 30;
    /**
     * DROP_RADIUS is both the catch sphere around a falling hook and the radius of the ring drawn
     * under a bait; Vulture Rain spaces its outer feathers at twice this (2.2).
     */
    static final double BAIT_HEIGHT = 3.5, DROP_RADIUS = 1.1;
    static final float DROP_DMG = 1.7f, REEL_DMG = 1.6f, CAST_DMG = 1.8f;
    static final double CAST_SPEED = 1.5;
    /**
     * CAST_LIFE 10 ticks at CAST_SPEED 1.5 a tick gives the cast its reach of about 15 blocks.
     */
    static final int CAST_LIFE = 10, REEL_STUN = 4, CAST_STUN = 5, CAST_COOLDOWN = 120;
    /**
     * Colour int used for every cable line and for the resource display.
     */
    static final int SILVER_LINE = -3550759;

    /** A floating feather bait; hooks drop out of it onto whoever is under it. */
    static final class Bait {
        /**
         * Fixed anchor point; the visual bobs around it but the catch test, rings and drops all
         * use this point.
         */
        final class_243 at;
        final StandProjectileEntity look;
        /**
         * Hurtbox whose hit callback is baitStruck; it must be freed through removeBait along with
         * the visual.
         */
        final BatchDUtil.Body box;
        /**
         * Both are absolute ticks from rt.now(): a normal bait placed at tick 100 arms at 110 and
         * expires at 500.
         */
        final int armedAt, until;
        /**
         * Quick baits skip the MAX_BAIT cap, never count as armed for the HUD or Drop Hooks, and
         * get a short life of arm + 20 ticks.
         */
        final boolean quick;
        /**
         * -1 means no scheduled drop. While dropAt is 0 or more, tick keeps the bait even past
         * until, so a scheduled drop cannot be lost to expiry.
         */
        int dropAt = -1;

        Bait(class_243 at, StandProjectileEntity look, BatchDUtil.Body box, int armedAt, int until, boolean quick) {
            this.at = at;
            this.look = look;
            this.box = box;
            this.armedAt = armedAt;
            this.until = until;
            this.quick = quick;
        }
    }

    /** A hook falling out of a feather onto whoever stands in the ring
     *  (shared by natural bait drops and the Vulture Rain volley). */
    static final class Drop {
        final StandProjectileEntity hook;
        final class_243 from;
        /**
         * Y of the floor under the start point, computed once; the hook stops descending here.
         */
        final double floorY;
        final float dmg;
        /**
         * OR'd into the hit flags; bit 0x40 marks a Vulture Rain drop, which changes the slot
         * credited and skips the normal hook.
         */
        final int flags;
        /**
         * The bait the drop came from; dropTick checks for null before using it.
         */
        final Bait bait;
        LineEntity cable;
        /**
         * Ticks since the drop began, incremented before each move so the first step already
         * descends.
         */
        int t;
        /**
         * Set once the drop has caught someone or hit the floor; dropTick then removes it.
         */
        boolean done;

        Drop(StandProjectileEntity hook, class_243 from, double floorY, float dmg, int flags, Bait bait) {
            this.hook = hook;
            this.from = from;
            this.floorY = floorY;
            this.dmg = dmg;
            this.flags = flags;
            this.bait = bait;
        }
    }

    /**
     * Per-runtime state. hooked is the single hooked entity; hookedUntil, snagUntil are absolute
     * ticks; cast and castLine are the one live Hook Cast; rainCaught collects targets hit by
     * Vulture Rain drops until the haul.
     */
    static final class State {
        final List<Bait> baits = new ArrayList<>();
        final List<Drop> drops = new ArrayList<>();
        class_1309 hooked;
        int hookedUntil;
        LineEntity hookLine;
        int snagUntil;
        StandProjectileEntity cast;
        LineEntity castLine;
        final Set<class_1309> rainCaught = new HashSet<>();
    }

    /**
     * Each move goes into a fixed slot; other code depends on the mapping: Tear sits in HEAVY so
     * its followUp does the reel, FeatherBait in SPECIAL_2 is the slot creditBait credits, and the
     * playbook taps these slots by name.
     */
    public Wired() {
        super("wired", "Wired");
        rig = RigFamily.OBJECT;
        wrapsUser = true;
        palette = new int[]{13226457, 3817287, 12005932, 15267071};
        resourceName = "Line";
        resourceColor = SILVER_LINE;
        resourceHow = "+5 for each hook or jab that lands, +8 when you reel someone in. A feather bait costs 15, Hook Cast 15, Vulture Rain 60.";
        role = "Trapper / ambusher from above";
        canonStats = "DBBBDD";
        user = "Pork Pie Hat Kid";
        part = 7;
        extraName = "Bait";
        plan = "Float feathers over the ground they want to stand on, drop hooks through them when they step under, and reel in whoever you catch.";
        set(Slot.JAB, new HookFlick());
        set(Slot.HEAVY, new Tear());
        set(Slot.SIGNATURE, new DropHooks());
        set(Slot.SPECIAL_1, new HookCast());
        set(Slot.SPECIAL_2, new FeatherBait());
        set(Slot.DEFENSIVE, new Snag());
        set(Slot.MOBILITY, new WinchUp());
        set(Slot.ULTIMATE, new VultureRain());
    }

    @Override
    public Object newState() {
        // Supplies the State object that rt.st() returns; every method casts rt.st() to State.
        return new State();
    }

    // =================================================================
    // Public helpers
    // =================================================================

    /** Whoever he has hooked, or null. */
    public static class_1309 hookedBy(StandRuntime rt) {
        // Goes through isHooked, so a target whose window ran out but has not yet been cleared by
        // tick already reads as null.
        State s = (State) rt.st();
        return s != null && isHooked(s, rt.now()) ? s.hooked : null;
    }

    public static int baits(StandRuntime rt) {
        State s = (State) rt.st();
        // Counts quick baits too, unlike extra(), which counts only normal ones.
        return s == null ? 0 : s.baits.size();
    }

    static boolean isHooked(State s, int now) {
        // All three must hold: a target, still live per BatchDUtil, and inside the window. Hooked
        // at tick 200, hookedUntil is 230, so the check is true through tick 229 and false at 230.
        return s.hooked != null && BatchDUtil.live(s.hooked) && now < s.hookedUntil;
    }

    // =================================================================
    // Bait / drops / hook plumbing
    // =================================================================

    static Bait addBait(StandRuntime rt, class_243 at, boolean quick, int arm) {
        State s = (State) rt.st();
        int now = rt.now();
        // The feather visual is a zero-damage projectile; its life starts at BAIT_LIFE + 40, but
        // tick resets it to 40 every pass, so it lasts only as long as the bait is being ticked.
        StandProjectileEntity look = Shots.projectile(rt, V_FEATHER, 0f, 0);
        look.size(1.5f);
        look.setState(2);
        look.life = BAIT_LIFE + 40;
        look.method_5875(true);
        look.method_5814(at.field_1352, at.field_1351, at.field_1350);
        look.method_36456(rt.p.method_36454());
        rt.level().method_8649(look);
        // The hurtbox callback needs the Bait, but the Bait needs the hurtbox; the one-slot array
        // breaks the cycle. Until self[0] is set the callback sees null, which baitStruck returns
        // on.
        Bait[] self = new Bait[1];
        BatchDUtil.Body box = BatchDUtil.hurtbox(rt, at.method_1023(0, 0.3, 0), 0.6f, (by, tags) -> baitStruck(rt, self[0], by));
        // Quick life is arm + 20: Drop Hooks passes arm 12, so a quick bait made at tick 100 arms
        // at 112 and expires at 132; a normal one lasts until tick 500.
        Bait b = new Bait(at, look, box, now + arm, now + (quick ? arm + 20 : BAIT_LIFE), quick);
        self[0] = b;
        // Evicts the first non-quick bait in the list, which is the oldest because baits are
        // appended at the end, and repeats until fewer than MAX_BAIT remain. Each pass removes
        // one, and a count of 3 or more guarantees one exists, so the loop ends.
        if (!quick) {
            while (normalBaits(s) >= MAX_BAIT) {
                for (Bait o : s.baits) {
                    if (!o.quick) {
                        removeBait(rt, o, false);
                        break;
                    }
                }
            }
        }
        s.baits.add(b);
        rt.level().method_14199(class_2398.field_11204, at.field_1352, at.field_1351, at.field_1350, 4, 0.15, 0.15, 0.15, 0.01);
        rt.soundAt(at, class_3417.field_15219, 0.8f, 1.6f);
        return b;
    }

    /**
     * Counts non-quick baits only; used for the cap, the HUD extra and the AI.
     */
    static int normalBaits(State s) {
        int n = 0;
        for (Bait b : s.baits) {
            if (!b.quick) {
                n++;
            }
        }
        return n;
    }

    /** Pull a bait and free its hurtbox; loud adds a puff and a break sound. */
    static void removeBait(StandRuntime rt, Bait b, boolean loud) {
        // List removal does nothing if the bait is already gone, so a second call only repeats the
        // entity and hurtbox cleanup.
        State s = (State) rt.st();
        s.baits.remove(b);
        if (b.look != null && !b.look.method_31481()) {
            b.look.method_31472();
        }
        BatchDUtil.remove(b.box);
        if (loud) {
            rt.level().method_14199(class_2398.field_11204, b.at.field_1352, b.at.field_1351, b.at.field_1350, 8, 0.2, 0.2, 0.2, 0.03);
            rt.soundAt(b.at, class_3417.field_14601, 0.6f, 1.8f);
        }
    }

    /** A hit on a feather breaks it and goes through to the user for 1.5 dmg. */
    static void baitStruck(StandRuntime rt, Bait b, class_1309 by) {
        // Ignores a null bait (callback fired before self[0] was set), a bait already removed, a
        // teammate and the user hitting their own feather.
        State s = (State) rt.st();
        if (b == null || !s.baits.contains(b) || BatchDUtil.teammate(rt.p, by) || by == rt.p) {
            return;
        }
        // The feather is pulled first, so a second blow on the same hurtbox finds it missing from
        // the list and stops at the guard.
        removeBait(rt, b, true);
        if (rt.p.method_5805()) {
            // The striker becomes the attacker of a 1.5 damage hit on the user; its origin is set
            // 3 blocks above the user, where the feathers float.
            Hit h = Hit.of(by, rt.p, 1.5f).stun(6).flags(2176);
            h.origin = rt.p.method_19538().method_1031(0, 3, 0);
            Combat.hit(h);
            class_243 p = rt.p.method_19538();
            rt.level().method_14199(WATER, p.field_1352, p.field_1351 + 1.6, p.field_1350, 12, 0.2, 0.2, 0.2, 0.05);
            BatchDUtil.showOthers(rt.p, K_BAIT, "HIT THROUGH THE BAIT!", -986896, 20);
        }
    }

    /** Drop a hook on its cable from a point; dropTick moves it down and
     *  the first fighter it reaches takes the blow and is hoisted. */
    static void dropFrom(StandRuntime rt, Bait b, class_243 at, float dmg, int flags) {
        State s = (State) rt.st();
        // Floor height is read once at creation; the hook descends to this Y even if the ground
        // changes later.
        double floorY = BatchDUtil.floor(rt, at).field_1351;
        StandProjectileEntity hook = Shots.projectile(rt, V_HOOK, dmg, 10);
        hook.size(1.6f);
        hook.setState(2);
        // Short life that dropTick refreshes every tick, so a drop that stops being ticked soon
        // lapses.
        hook.life = 20;
        hook.method_5875(true);
        hook.method_5814(at.field_1352, at.field_1351, at.field_1350);
        hook.method_36457(-90f);
        rt.level().method_8649(hook);
        Drop d = new Drop(hook, at, floorY, dmg, flags, b);
        // The cable is fixed at the start point and follows the hook, stretching as it falls; its
        // 30-tick life outlasts the longest possible drop.
        LineEntity cable = Shots.line(rt, 0, SILVER_LINE);
        cable.startAt(at);
        cable.endAt(hook, 0.2f);
        cable.life = 30;
        Shots.addLine(rt, cable);
        d.cable = cable;
        // Nothing moves yet; the drop starts descending on the next dropTick, which runs in the
        // same tick when dropFrom is called from the bait loop.
        s.drops.add(d);
        rt.soundAt(at, class_3417.field_14596, 1f, 0.6f);
    }

    /**
     * Steps every live drop once per tick: move the hook down, look for one enemy, resolve the
     * catch or the floor.
     */
    static void dropTick(StandRuntime rt, State s, int now) {
        if (s.drops.isEmpty()) {
            return;
        }
        class_3218 level = rt.level();
        // Iterates a copy because finishDrop removes drops from s.drops inside the loop.
        for (Drop d : new ArrayList<>(s.drops)) {
            d.t++;
            if (d.hook.method_31481() || d.done) {
                finishDrop(s, d);
                continue;
            }
            // descend at ~0.95/tick toward the floor under the drop point
            class_243 at = d.from.method_1023(0, Math.min(d.from.field_1351 - d.floorY, d.t * 0.95), 0);
            d.hook.method_5814(at.field_1352, at.field_1351, at.field_1350);
            d.hook.life = 20;
            level.method_14199(SILVER, at.field_1352, at.field_1351 + 0.3, at.field_1350, 1, 0, 0, 0, 0);
            class_1309 caught = null;
            // Takes the first enemy fighter in the sphere, skipping BatchDUtil.Body hurtboxes such
            // as baits, so one drop can catch at most one target.
            for (class_1309 e : Hitbox.sphere(level, rt.p, at, DROP_RADIUS)) {
                if (!BatchDUtil.teammate(rt.p, e) && BatchDUtil.fighter(e) && !(e instanceof BatchDUtil.Body)) {
                    caught = e;
                    break;
                }
            }
            if (caught != null) {
                // Rain drops (flag 0x40) are credited to ULTIMATE, all others, including quick
                // baits from Drop Hooks, to SIGNATURE.
                Hit h = Hit.of(rt.p, caught, d.dmg).via(d.hook).stun(10).push(0, 0.45)
                        .flags(0x802 | d.flags)
                        .slot((d.flags & 0x40) != 0 ? Slot.ULTIMATE : Slot.SIGNATURE);
                h.origin = at.method_1031(0, 1, 0);
                boolean landed = Combat.hit(h);
                // Suspension, bait credit and hooking happen only on a landed, unblocked hit; a
                // blocked catch still ends the drop.
                if (landed && !h.blocked) {
                    Status.of(caught).suspendAtApex(now, 14, 5);
                    // Only drops from normal feathers credit the Feather Bait slot; quick and rain
                    // baits are skipped.
                    if (d.bait != null && !d.bait.quick) {
                        creditBait(rt, caught);
                    }
                    // Rain catches are queued for the haul instead of hooked, and gain the same 5
                    // Line that hook() would give.
                    if ((d.flags & 0x40) != 0) {
                        s.rainCaught.add(caught);
                        Tags.show(caught, K_HOOK, "HOOKED", -986896, 16);
                        rt.addResource(5f);
                    } else {
                        // The hook line starts at the feather while it is still in the list,
                        // otherwise at the drop's start point.
                        hook(rt, caught, d.bait != null && s.baits.contains(d.bait) ? d.bait.at : d.from);
                    }
                }
                rt.soundAt(at, class_3417.field_15093, 1.2f, 0.8f);
                d.done = true;
                finishDrop(s, d);
                continue;
            }
            // Ends at the floor, or after 12 ticks when the floor is far below: at t=12 the hook
            // has fallen 11.4 blocks, and t=13 ends it.
            if (at.field_1351 <= d.floorY + 0.05 || d.t > 12) {
                level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351 + 0.1, at.field_1350, 4, 0.1, 0.05, 0.1, 0.05);
                d.done = true;
                finishDrop(s, d);
            }
        }
    }

    /** Credits the effect on the caught target to the Feather Bait slot
     *  while this runtime is marked as the running one. */
    static void creditBait(StandRuntime rt, class_1309 caught) {
        // Temporarily makes this runtime the running one with the SPECIAL_2 slot so creditEffect
        // attributes to Feather Bait; the finally block restores both even if creditEffect throws.
        StandRuntime was = StandRuntime.running;
        Slot was2 = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = Slot.SPECIAL_2;
        try {
            StandRuntime.creditEffect(caught);
        } finally {
            StandRuntime.running = was;
            rt.curSlot = was2;
        }
    }

    static void finishDrop(State s, Drop d) {
        // Can run on a drop already taken out of the list; removal is then a no-op and the entity
        // checks skip anything already gone.
        s.drops.remove(d);
        if (d.hook != null && !d.hook.method_31481()) {
            d.hook.method_31472();
        }
        if (d.cable != null && !d.cable.method_31481()) {
            d.cable.method_31472();
        }
    }

    /** Lay the one hook line: one line, one prey. A new hook cuts the old. */
    static void hook(StandRuntime rt, class_1309 e, class_243 from) {
        State s = (State) rt.st();
        // Clearing first keeps one line, one prey: the old target loses its tag, prompt and line
        // before the new one is set.
        unhook(rt);
        s.hooked = e;
        s.hookedUntil = rt.now() + HOOKED_FOR;
        LineEntity l = Shots.line(rt, 0, SILVER_LINE);
        // Null is passed by Hook Cast and Snag, anchoring the line to the user; drops pass a point
        // in the air.
        if (from == null) {
            l.startAt(rt.p, 1.5f);
        } else {
            l.startAt(from);
        }
        l.endAt(e, 1f);
        // The line lives a little past the window; unhook or a new hook removes it sooner.
        l.life = HOOKED_FOR + 4;
        Shots.addLine(rt, l);
        s.hookLine = l;
        rt.addResource(5f);
        Tags.show(e, K_HOOK, "HOOKED", -986896, 20);
        // Prompt slot 1 for HOOKED_FOR ticks; tick refreshes it every 10 ticks while the hook
        // holds.
        BatchDUtil.prompt(rt, 1, HOOKED_FOR, 0);
        BatchDUtil.tell(e, "Hooked! Burst or break away before they reel you in");
    }

    static void unhook(StandRuntime rt) {
        State s = (State) rt.st();
        // Also runs with nothing hooked, in which case it only resets fields.
        if (s.hookLine != null && !s.hookLine.method_31481()) {
            s.hookLine.method_31472();
        }
        s.hookLine = null;
        if (s.hooked != null && !s.hooked.method_31481()) {
            // The tag is cleared only on a target still in the world; the prompt is cleared
            // whenever there was a target.
            Tags.clear(s.hooked, K_HOOK);
        }
        if (s.hooked != null) {
            BatchDUtil.clearPrompt(rt, 1);
        }
        s.hooked = null;
        // Zeroing hookedUntil makes isHooked false even if hooked were set again without a new
        // window.
        s.hookedUntil = 0;
    }

    /** Reel the hooked target toward him: the pull stops 1.6 short and
     *  covers 6 blocks at most. */
    static void reel(StandRuntime rt) {
        State s = (State) rt.st();
        class_1309 e = s.hooked;
        if (e == null) {
            return;
        }
        // The hook is spent before the hit, so the target is released even if the reel does not
        // land.
        unhook(rt);
        // Vector from the target to the user; only its horizontal part sets the distance.
        class_243 to = rt.p.method_19538().method_1020(e.method_19538());
        double dist = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
        // Pull is the horizontal distance minus 1.6, clamped to 0..6: at 5 blocks it is 3.4, at 10
        // blocks 6, at 1 block 0, so a close target gets the damage with no pull.
        double pull = Math.max(0, Math.min(6, dist - 1.6));
        // Credited to HEAVY, since reel runs as Tear's follow-up.
        Hit h = Hit.of(rt.p, e, REEL_DMG).stun(REEL_STUN).push(pull, 0.25).dir(to).flags(2048).slot(Slot.HEAVY);
        h.origin = rt.p.method_19538();
        // +8 Line only when Combat.hit reports the hit landed.
        if (Combat.hit(BatchDUtil.safe(h))) {
            rt.addResource(8f);
        }
        rt.sound(class_3417.field_15093, 1.4f, 0.6f);
        rt.sound(class_3417.field_24065, 0.7f, 1.4f);
        rt.anim(17);
        class_243 p = e.method_19538();
        rt.level().method_14199(class_2398.field_11205, p.field_1352, p.field_1351 + 1, p.field_1350, 10, 0.3, 0.4, 0.3, 0.1);
    }

    // =================================================================
    // The tick
    // =================================================================

    @Override
    public void tick(StandRuntime rt) {
        // No State means the kit has nothing to drive yet.
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        int now = rt.now();
        class_3218 level = rt.level();
        // Iterates a copy because removeBait and addBait change s.baits.
        for (Bait b : new ArrayList<>(s.baits)) {
            // Drops a bait whose visual or hurtbox is gone, or whose time is up with no drop
            // pending; a quick bait with dropAt set stays until it fires.
            if (b.look == null || b.look.method_31481() || b.box == null || b.box.method_31481()
                    || now >= b.until && b.dropAt < 0) {
                removeBait(rt, b, false);
                continue;
            }
            // Bob of ±0.12 around the anchor; the phase uses armedAt so baits placed at different
            // times move out of step.
            double bob = Math.sin((now + b.armedAt) * 0.15) * 0.12;
            b.look.method_5814(b.at.field_1352, b.at.field_1351 + bob, b.at.field_1350);
            b.look.method_36456(b.look.method_36454() + 4f);
            // Keeps the visual alive only while this loop keeps running for the bait.
            b.look.life = 40;
            // Unarmed baits give one effect every other tick as a tell that they are not live yet.
            if (now < b.armedAt && now % 2 == 0) {
                level.method_14199(class_2398.field_11204, b.at.field_1352, b.at.field_1351, b.at.field_1350, 1, 0.1, 0.1, 0.1, 0);
            }
            // Quick baits draw their ring every 3 ticks from the start; normal baits every 6 ticks
            // once armed. Eight points at 45° steps, turning 0.03 rad a tick, sit DROP_RADIUS from
            // the floor point under the bait.
            if (b.quick ? now % 3 == 0 : (now >= b.armedAt && now % 6 == 0)) {
                class_243 f = BatchDUtil.floor(rt, b.at);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + now * 0.03;
                    level.method_14199(b.quick ? WATER : SILVER,
                            f.field_1352 + Math.cos(a) * DROP_RADIUS, f.field_1351 + 0.1,
                            f.field_1350 + Math.sin(a) * DROP_RADIUS, 1, 0, 0, 0, 0);
                }
            }
            // Fires once: dropAt is reset before dropFrom, then the bait goes. Vulture Rain baits
            // keep dropAt at -1, so their drops come from the ultimate's tick instead.
            if (b.quick && b.dropAt >= 0 && now >= b.dropAt) {
                b.dropAt = -1;
                dropFrom(rt, b, b.at, DROP_DMG, 0);
                removeBait(rt, b, false);
            }
        }

        // Runs after the bait loop, so a drop made above already descends this tick.
        dropTick(rt, s, now);

        // the hooked target: drop the line when it runs out, they die or get too far
        if (s.hooked != null) {
            // Cleared when isHooked fails or the target is more than 24 away; otherwise the tag
            // and prompt are refreshed every 10 ticks.
            if (!isHooked(s, now) || s.hooked.method_5739(rt.p) > 24) {
                unhook(rt);
            } else if (now % 10 == 0) {
                // Shows the whole seconds left; with 30 ticks left wholeSecs gets 30 as the
                // argument.
                Tags.show(s.hooked, K_HOOK, "HOOKED " + BatchDUtil.wholeSecs(s.hookedUntil - now) + "s", -986896, 15);
                BatchDUtil.prompt(rt, 1, 15, 0);
            }
        }

        // A cast whose projectile is gone without a hit is cleared here with its line; a hit
        // clears it earlier in onDealtHit.
        if (s.cast != null && s.cast.method_31481()) {
            s.cast = null;
            if (s.castLine != null && !s.castLine.method_31481()) {
                s.castLine.method_31472();
            }
            s.castLine = null;
        }

        // Prompt slot 2 shows the armed normal-bait count every 10 ticks while at least one is
        // armed.
        if (now % 10 == 0 && armedBaits(s, now) > 0) {
            BatchDUtil.prompt(rt, 2, 15, armedBaits(s, now));
        }
    }

    /**
     * Armed means non-quick and past armedAt; Drop Hooks uses the same test to pick the feathers
     * it drops from.
     */
    static int armedBaits(State s, int now) {
        int n = 0;
        for (Bait b : s.baits) {
            if (!b.quick && now >= b.armedAt) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only the current cast counts, checked by both visual and identity, so a stray hook
        // projectile with the same visual is ignored.
        State s = (State) rt.st();
        // his own Hook Cast landing: the target is dragged in a little and hooked
        if (hit.via instanceof StandProjectileEntity sp && K_HOOK.equals(sp.visual())
                && sp == s.cast) {
            s.cast = null;
            if (s.castLine != null && !s.castLine.method_31481()) {
                s.castLine.method_31472();
            }
            s.castLine = null;
            // A blocked cast or a dead target still clears the cast but is not pulled or hooked.
            if (!hit.blocked && hit.target.method_5805()) {
                class_243 to = rt.p.method_19538().method_1020(hit.target.method_19538());
                // Pull is the horizontal distance minus 2, clamped to 0..2.5: 8 blocks gives 2.5,
                // 3 blocks gives 1.0, 2.1 blocks gives 0.1, which the 0.2 test skips.
                double pull = Math.max(0, Math.min(2.5, Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350) - 2.0));
                if (pull > 0.2) {
                    Combat.push(hit.target, to, BatchDUtil.safePush(hit.target, to, pull), 0.15);
                }
                // The cast's own gain is the 5 Line inside hook, since this branch returns before
                // the general bonus below.
                hook(rt, hit.target, null);
            }
            return;
        }
        // Every other hit dealt earns 5 Line when it carries flag 1 and neither 256 nor 4096.
        if (hit.has(1) && !hit.has(256) && !hit.has(4096)) {
            rt.addResource(5f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // the Snag catches the blow that comes for him: halved, and whoever
        // dealt it is HOOKED - the counter is the line, not a hit
        if (rt.action instanceof Snag && rt.now() < s.snagUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window makes the snag one-shot; the ActionData flag tells Snag.tick that
            // something was caught.
            s.snagUntil = 0;
            ActionData.of(rt).flag = true;
            // The hit is halved in place and still goes through; this method returns false in
            // every case.
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            rt.sound(class_3417.field_14596, 1.2f, 1.4f);
            // The attacker must be alive, not the user, not a teammate and within 6; the hook
            // lands a tick later and rechecks with a looser 7 so a knockback step does not cancel
            // it.
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 6 && !BatchDUtil.teammate(rt.p, a)) {
                rt.schedule(1, () -> {
                    if (a.method_5805() && a.method_5739(rt.p) < 7) {
                        hook(rt, a, null);
                    }
                });
            }
        }
        return false;
    }

    // =================================================================
    // HUD
    // =================================================================

    @Override
    public int extra(StandRuntime rt) {
        // Number shown next to the "Bait" label: normal feathers only.
        State s = (State) rt.st();
        return s == null ? 0 : normalBaits(s);
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 while someone is hooked, bit 2 while a normal bait is armed; Tear.label reads bit
        // 1.
        State s = (State) rt.st();
        if (s == null) {
            return 0;
        }
        int f = 0;
        if (isHooked(s, rt.now())) {
            f |= 1;
        }
        if (armedBaits(s, rt.now()) > 0) {
            f |= 2;
        }
        return f;
    }

    // =================================================================
    // Cleanup
    // =================================================================

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        // Copies are needed because removeBait and finishDrop remove entries from the lists being
        // walked.
        for (Bait b : new ArrayList<>(s.baits)) {
            removeBait(rt, b, false);
        }
        for (Drop d : new ArrayList<>(s.drops)) {
            finishDrop(s, d);
        }
        // Clears the hook line, tag and prompt slot 1; prompt slot 2 is cleared below under its
        // own check.
        unhook(rt);
        if (s.cast != null && !s.cast.method_31481()) {
            s.cast.method_31472();
        }
        if (s.castLine != null && !s.castLine.method_31481()) {
            s.castLine.method_31472();
        }
        s.cast = null;
        s.castLine = null;
        s.rainCaught.clear();
        s.snagUntil = 0;
        if (!rt.p.method_14239()) {
            BatchDUtil.clearPrompt(rt, 2);
        }
    }

    // =================================================================
    // AI
    // =================================================================

    private static Bait baitOver(State s, class_1309 t, int now) {
        for (Bait b : s.baits) {
            if (b.quick || now < b.armedAt) {
                continue;
            }
            double dx = t.method_23317() - b.at.field_1352, dz = t.method_23321() - b.at.field_1350;
            if (dx * dx + dz * dz < DROP_RADIUS * DROP_RADIUS && t.method_23318() < b.at.field_1351) {
                return b;
            }
        }
        return null;
    }

    @Override
    public Playbook playbook() {
        // Options cover jab, held heavy after a jab, cast at 4–14, quick bait, counter, escape,
        // gap close and the ultimate; the custom step runs its own checks in order.
        return new Playbook("Keep mid range, float feathers where they'll walk, drop hooks when they're under one, cast a hook at runners and reel in whatever you catch")
                .range(6).keepAway(3).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(2))
                .opt(Opt.hold(Slot.HEAVY, 12).range(0, 3.3).weight(2).after(Slot.JAB, 14))
                // hook someone who runs
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 14).lead(1.5).weight(4)
                        .when(c -> c.meter() >= CAST_COST && !isHooked((State) c.st(), c.now))
                        .note("hook cast"))
                // the instant bait when no feather is out
                .opt(Opt.tap(Slot.SIGNATURE).range(2, 15).weight(3)
                        .when(c -> normalBaits((State) c.st()) == 0
                                && (c.targetStunned() || c.targetGuarding() || !c.closing()))
                        .note("quick bait"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(10, 16).gapClose())
                // Vulture Rain: telegraphed, read needed
                .opt(Opt.tap(Slot.ULTIMATE).range(3, 15).weight(10)
                        .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.55f || c.targetGuarding()))
                        .note("vulture rain"))
                .custom(c -> {
                    State s = (State) c.st();
                    // reel in a hooked target
                    if (isHooked(s, c.now) && s.hooked == c.target) {
                        c.followUp(Slot.HEAVY);
                        return true;
                    }
                    // Second: drop as soon as the target stands under an armed feather.
                    if (c.ready(Slot.SIGNATURE) && baitOver(s, c.target, c.now) != null) {
                        c.tap(Slot.SIGNATURE);
                        return true;
                    }
                    // bait where the target is heading
                    if (c.ready(Slot.SPECIAL_2) && c.meter() >= BAIT_COST * 2 && normalBaits(s) < MAX_BAIT
                            && c.dist > 5.5 && c.dist < 14 && c.now - c.memInt("wiredBaitAt") >= 80) {
                        c.memInt("wiredBaitAt", c.now);
                        c.tapAt(Slot.SPECIAL_2, c.predict(12));
                        return true;
                    }
                    return false;
                });
    }

    // =================================================================
    // Moves
    // =================================================================

    static final class HookFlick extends ChainJab {
        HookFlick() {
            // Three strikes with rising damage; the last has the larger stun and push.
            super("Hook Flick", 3, 5,
                    Strike.of(1.3f).reach(3.2).radius(0.5).stun(6).push(0.2).sound(class_3417.field_14674, 1.4f),
                    Strike.of(1.4f).reach(3.2).radius(0.5).stun(7).push(0.2).sound(class_3417.field_14674, 1.2f),
                    Strike.of(1.9f).reach(3.2).radius(0.5).stun(10).push(0.7).sound(class_3417.field_14787, 1f));
            info("3 hook flicks, 1.3 / 1.4 / 1.9 dmg, 3.2 reach (+5 Line a hit)");
        }
    }

    /** HEAVY. While someone is HOOKED, the follow-up reels them in
     *  instead of the charged swing. */
    static final class Tear extends ChargedStrike {
        Tear() {
            super("Tear", 70, 14,
                    Strike.of(2.8f).reach(3.4).stun(10).push(0.6),
                    Strike.of(4f).reach(3.6).stun(13).push(1.0, 0.15).flags(8));
            stamina = 10f;
            info = "Hold up to 14 ticks: 2.8 to 4.0 dmg, 3.6 reach; a full charge cracks guard. With someone HOOKED: X reels them in at once (ignores the cooldown) - pulled toward you (6 blocks at most, never off a ledge), 1.6 dmg, 4 stun, +8 Line";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!isHooked(s, rt.now())) {
                return false; // plain tap: the charged swing
            }
            reel(rt);
            return true;
        }

        @Override
        public String label(int hudFlags) {
            // The heavy's label becomes the reel prompt while hud bit 1 is set.
            return (hudFlags & 1) != 0 ? "Reel In!" : name;
        }
    }

    static final class DropHooks extends Move {
        DropHooks() {
            super("Drop Hooks", 60);
            stamina = 6f;
            info = "A hook drops straight out of every armed feather (about 4 ticks to the floor; the feathers stay): the first one it reaches within 1.1 blocks of its line takes 1.7 dmg, 10 stun, is hoisted and HOOKED. With no armed feather out: you flick a free feather 3.5 blocks over the one you face (16 blocks; else the floor you aim at) and its hook drops 12 ticks later, a ring under it";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            int now = rt.now();
            // Armed normal feathers are gathered first; if any exist, each drops a hook and stays
            // in place.
            List<Bait> armed = new ArrayList<>();
            for (Bait b : s.baits) {
                if (!b.quick && now >= b.armedAt) {
                    armed.add(b);
                }
            }
            rt.anim(11);
            BatchDUtil.cue(rt.p, 765, 16, 0, 0, rt.p.method_5628());
            if (!armed.isEmpty()) {
                for (Bait b : armed) {
                    dropFrom(rt, b, b.at, DROP_DMG, 0);
                }
                rt.sound(class_3417.field_14834, 0.8f, 1.4f);
                return false;
            }
            // no armed feather: lay a quick one that drops its hook on its own
            class_1309 t = BatchDUtil.findTarget(rt, 16, 25);
            class_243 ground = t != null ? BatchDUtil.floor(rt, t.method_19538().method_1031(0, 0.5, 0)) : BatchDUtil.aimFloor(rt, 16, 6);
            class_243 at = baitSpot(rt, ground);
            Bait b = addBait(rt, at, true, 12);
            b.dropAt = now + 12;
            rt.sound(class_3417.field_15126, 0.8f, 1.6f);
            return false;
        }
    }

    /** Feather height over the ground: BAIT_HEIGHT, or just under a roof
     *  within 4 blocks (2.2 at least). */
    static class_243 baitSpot(StandRuntime rt, class_243 ground) {
        // Starts 0.2 above the ground and casts 4 blocks up for a roof. No roof gives 3.5; a roof
        // 3 blocks up gives max(2.2, 2.5) = 2.5; a roof 2 blocks up gives 2.2.
        class_243 up = ground.method_1031(0, 0.2, 0);
        class_243 roof = Hitbox.blockHit(rt.level(), up, new class_243(0, 1, 0), 4, rt.p);
        double h = roof == null ? BAIT_HEIGHT : Math.max(2.2, roof.field_1351 - ground.field_1351 - 0.5);
        return ground.method_1031(0, h, 0);
    }

    static final class HookCast extends Move {
        HookCast() {
            super("Hook Cast", CAST_COOLDOWN);
            stamina = 6f;
            resourceCost = CAST_COST;
            info = "15 Line. A hook flies straight ahead on its cable (1.5 blocks a tick, about 15 blocks): 1.8 dmg, 5 stun, it drags them up to 2.5 blocks your way and they're HOOKED for 1.5 s - X to reel them in";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Checked again by spendResource in start, which can still fail.
            if (rt.resource < CAST_COST) {
                rt.deny("Needs 15 Line");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(CAST_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // Any earlier cast and its line go first, so s.cast always names the one onDealtHit
            // will accept.
            if (s.cast != null && !s.cast.method_31481()) {
                s.cast.method_31472();
            }
            if (s.castLine != null && !s.castLine.method_31481()) {
                s.castLine.method_31472();
            }
            StandProjectileEntity p = Shots.projectile(rt, V_HOOK, CAST_DMG, CAST_STUN);
            p.size(1.1f);
            p.life = CAST_LIFE;
            p.push = 0.1;
            // Fired from 0.2 below the eye and half a block ahead along the look direction.
            class_243 from = rt.p.method_33571().method_1023(0, 0.2, 0).method_1019(rt.look().method_1021(0.5));
            Shots.fire(rt, p, from, rt.look(), CAST_SPEED);
            s.cast = p;
            LineEntity l = Shots.line(rt, 0, SILVER_LINE);
            l.startAt(rt.p, 1.5f);
            l.endAt(p, 0f);
            // The line outlasts the projectile by 2 ticks; tick or onDealtHit removes it once the
            // cast is gone.
            l.life = CAST_LIFE + 2;
            s.castLine = Shots.addLine(rt, l);
            rt.anim(8);
            rt.sound(class_3417.field_14596, 1.2f, 0.9f);
            return false;
        }
    }

    static final class FeatherBait extends Move {
        FeatherBait() {
            super("Feather Bait", 40);
            stamina = 4f;
            resourceCost = BAIT_COST;
            info = "15 Line. A feather floats 3.5 blocks over the floor you aim at (16 blocks; never right over an enemy). It arms in " + BAIT_ARM + " ticks and lasts " + (BAIT_LIFE / 20) + " s, with a faint ring under it; 3 at most (the oldest goes). A blow on a feather breaks it and goes through to you: 1.5 dmg to you";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < BAIT_COST) {
                rt.deny("Needs 15 Line");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_243 ground = BatchDUtil.aimFloor(rt, 16, 6);
            // Refuses before paying: any enemy fighter within 1.3 of the aimed point costs nothing
            // and only sets a 10-tick cooldown on the slot.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, ground.method_1031(0, 0.5, 0), 1.3)) {
                if (BatchDUtil.fighter(e) && !BatchDUtil.teammate(rt.p, e) && !(e instanceof BatchDUtil.Body)) {
                    rt.deny("Can't bait right over someone");
                    BatchDUtil.shortCooldown(rt, Slot.SPECIAL_2, 10);
                    return false;
                }
            }
            if (!rt.spendResource(BAIT_COST)) {
                return false;
            }
            // Placed at baitSpot height; addBait evicts the oldest normal feather if three are
            // already out.
            addBait(rt, baitSpot(rt, ground), false, BAIT_ARM);
            rt.anim(8);
            rt.sound(class_3417.field_15219, 0.8f, 1.2f);
            return false;
        }
    }

    static final class Snag extends Move {
        Snag() {
            super("Snag", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and an attacker within 6 blocks is HOOKED (no damage) - X to reel them in. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resetting ActionData clears the flag that onIncoming sets on a catch.
            ActionData.reset(rt);
            ((State) rt.st()).snagUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14859, 1f, 1.4f);
            return true;
        }

        /**
         * The window is ticks 0–10; with no catch, tick 11 applies 14 recovery and the move ends.
         * After a catch it runs through tick 12.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            return t <= 10 || d.flag && t < 13;
        }

        /**
         * Closes the window however the move ends, so a late hit cannot still be snagged.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).snagUntil = 0;
        }
    }

    /** MOBILITY. Winch to a point you aim at, up to 12 blocks away. */
    static final class WinchUp extends Move {
        WinchUp() {
            super("Winch Up", 80);
            stamina = 10f;
            info = "Hook the block you aim at (12 blocks) and the winch hauls you toward it (7 blocks at most). Nothing to hook: a 4-block hop forward";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Hooks only when the ray hits something other than field_1333 more than 2.5 from the
            // eye; a point too close falls back to the hop.
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 12, rt.p);
            rt.anim(8);
            if (r.method_17783() != class_239.class_240.field_1333 && r.method_17784().method_1022(rt.p.method_33571()) > 2.5) {
                class_243 to = r.method_17784().method_1020(rt.p.method_19538());
                double len = Math.min(7, to.method_1033());
                class_243 dir = to.method_1029();
                // Speed grows with distance, capped at 7: 7 blocks gives 1.12, 3 blocks gives
                // 0.68. Vertical speed gets +0.25 and at least 0.25, so the haul never drives the
                // user down.
                double speed = 0.35 + len * 0.11;
                rt.velocity(new class_243(dir.field_1352 * speed, Math.max(0.25, dir.field_1351 * speed + 0.25), dir.field_1350 * speed));
                LineEntity l = Shots.line(rt, 0, SILVER_LINE);
                l.startAt(rt.p, 1.5f);
                l.endAt(r.method_17784());
                l.life = 8;
                Shots.addLine(rt, l);
                rt.sound(class_3417.field_15093, 1.2f, 1.2f);
            } else {
                class_243 f = rt.flatLook();
                // Fallback: a flat forward hop with a fixed 0.3 lift.
                rt.velocity(new class_243(f.field_1352 * 0.85, 0.3, f.field_1350 * 0.85));
                rt.sound(class_3417.field_14596, 0.8f, 1.6f);
            }
            return false;
        }
    }

    /** ULTIMATE. Five quick feathers (one over the target, four around),
     *  a hook out of each after TELL ticks, then HAUL ticks later the winch
     *  pulls in everyone the hooks caught. */
    static final class VultureRain extends Move {
        /**
         * Feathers arm and drop at TELL; the haul comes HAUL ticks later, so with drops taking
         * about 4 ticks, catches land well before the haul.
         */
        static final int TELL = 12, HAUL = 12;

        VultureRain() {
            super("Vulture Rain", 800);
            stamina = 10f;
            resourceCost = ULT_COST;
            info = "60 Line. Five feathers drift down over the one you face (16 blocks; else where you aim): one over their spot, four 2.2 blocks around, a ring under each. 12 ticks later a hook drops out of every feather: 2.5 dmg and hoisted for whoever's under one; 12 ticks after that the winch hauls everyone caught: 2.5 dmg more. 7.5 at most";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Line");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(ULT_COST)) {
                return false;
            }
            State s = (State) rt.st();
            // Starts each cast with an empty catch set so targets from an earlier rain are not
            // hauled.
            s.rainCaught.clear();
            ActionData d = ActionData.reset(rt);
            class_1309 t = BatchDUtil.findTarget(rt, 16, 25);
            class_243 c = t != null ? BatchDUtil.floor(rt, t.method_19538().method_1031(0, 0.5, 0)) : BatchDUtil.aimFloor(rt, 16, 6);
            d.point = c;
            List<Bait> rain = new ArrayList<>();
            // Center feather over the target's floor, then four at 45°, 135°, 225° and 315°, each
            // 2.2 blocks out. All are quick baits with dropAt -1, so only this move's tick drops
            // them.
            rain.add(addBait(rt, baitSpot(rt, c), true, TELL)); // over the target's spot
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2 + Math.PI / 4;
                class_243 g = BatchDUtil.floor(rt, c.method_1031(Math.cos(a) * DROP_RADIUS * 2, 0.5, Math.sin(a) * DROP_RADIUS * 2));
                rain.add(addBait(rt, baitSpot(rt, g), true, TELL));
            }
            // The feather list rides in ActionData so tick and end can find them.
            d.obj = rain;
            rt.windup(TELL);
            rt.anim(7);
            if (t != null) {
                Tags.show(t, K_RAIN, "FEATHERS OVERHEAD!", -42406, 16);
            }
            rt.sound(class_3417.field_14869, 1.4f, 0.7f);
            BatchDUtil.cue(rt.p, 765, 30, 1, 0, rt.p.method_5628());
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            List<Bait> rain = d.obj instanceof List<?> l ? (List<Bait>) l : List.<Bait>of();
            // Only feathers still out drop; one broken by a blow gives no hook. Each drop carries
            // flag 64 and 2.5 damage.
            if (t == TELL) {
                for (Bait b : rain) {
                    if (s.baits.contains(b)) {
                        dropFrom(rt, b, b.at, 2.5f, 64);
                        removeBait(rt, b, false);
                    }
                }
                rt.sound(class_3417.field_14834, 1f, 1f);
            }
            if (t == TELL + HAUL) {
                // Hauls each caught target still live and within 24: pull is method_37267 of the
                // offset minus 2, clamped to 0..4.
                for (class_1309 e : new ArrayList<>(s.rainCaught)) {
                    if (!BatchDUtil.live(e) || e.method_5739(rt.p) > 24) {
                        continue;
                    }
                    class_243 to = rt.p.method_19538().method_1020(e.method_19538());
                    Hit h = Hit.of(rt.p, e, 2.5f).stun(14).push(Math.max(0, Math.min(4, to.method_37267() - 2)), 0.2).dir(to)
                            .flags(2112).slot(Slot.ULTIMATE);
                    h.origin = rt.p.method_19538();
                    Combat.hit(BatchDUtil.safe(h));
                }
                if (!s.rainCaught.isEmpty()) {
                    rt.sound(class_3417.field_15093, 1.6f, 0.5f);
                }
                s.rainCaught.clear();
                // Also cuts any hook laid before the ultimate.
                unhook(rt); // the hauls are spent
            }
            // Runs 4 ticks past the haul, ending at tick 28.
            return t < TELL + HAUL + 4;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            // Only an interrupted cast removes leftover feathers; a finished one has already
            // dropped and removed them at TELL.
            if (interrupted && d.obj instanceof List<?> l) {
                for (Bait b : (List<Bait>) l) {
                    if (s.baits.contains(b)) {
                        removeBait(rt, b, false);
                    }
                }
            }
            s.rainCaught.clear();
        }
    }
}
