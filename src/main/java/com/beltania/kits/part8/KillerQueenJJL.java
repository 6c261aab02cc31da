/*
 * Runs a bomber stand kit whose moves leave delayed explosives on the field: a bubble planted in a
 * cleanly struck foe that bursts on a timer, drifting bubble bombs, three rolling tanks the wearer
 * steers with his aim, and one large tank sent down a telegraphed line. Moves write into a
 * per-runtime State (bubble and tank lists, the large tank, a victim-to-burst-tick map and a guard
 * deadline), and the kit's tick hook advances each family every tick under the slot that owns it.
 * Contact, being struck or a timeout makes each bomb either call blast, which deals area damage
 * and grants Pressure when something lands, or fizzle, which only shows smoke and plays a sound.
 * Putting the stand away turns the small bombs into duds, and removal clears every list and tag.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Registers a three-hit jab and seven moves, supplies the State that every hook fetches with
 * rt.st(), and answers HUD, exposure and AI queries from that State.
 */
public class KillerQueenJJL extends StandKit {

    // ---- particle colours ---------------------------------------------------------
    static final class_2390 PINK = new class_2390(new Vector3f(0.95f, 0.62f, 0.85f), 1.0f);
    /**
     * A lighter, smaller pink, used for bubble trails and the heavy's wind-up shimmer.
     */
    static final class_2390 PINK_SMALL = new class_2390(new Vector3f(1.0f, 0.78f, 0.92f), 0.55f);
    /**
     * Drawn around a victim while the bubble grows inside them.
     */
    static final class_2390 SKIN = new class_2390(new Vector3f(0.95f, 0.72f, 0.62f), 0.7f);
    /**
     * Puff colour for the bloodstream tank.
     */
    static final class_2390 OLIVE = new class_2390(new Vector3f(0.42f, 0.47f, 0.25f), 0.7f);
    /**
     * Red used both for the tanks' aim ring and for the ultimate's ground line.
     */
    static final class_2390 ROUTE = new class_2390(new Vector3f(0.9f, 0.2f, 0.2f), 0.8f);

    // ---- HUD tags ----------------------------------------------------------------
    static final String K_SWELL = "kqj_swell";
    static final String K_TANK = "kqj_tank";
    static final String K_BIG = "kqj_big";
    /**
     * Shown over the wearer while tanks roll and cleared once the last tank is gone.
     */
    static final String K_STEER = "kqj_steer";
    /**
     * Used only for the message when the full-size tank is broken.
     */
    static final String K_RES = "kqj_res";
    /**
     * Shown over whoever the bloodstream tank treats.
     */
    static final String K_CLOT = "kqj_clot";

    // ---- costs, timings and ranges ---------------------------------------------
    static final float BUBBLE_COST = 10;
    /**
     * Spent at once in SheerHeartAttacks.start; a later press only detonates and costs nothing.
     */
    static final float SHA_COST = 30;
    static final float CLOT_COST = 20;
    static final float ULT_COST = 60;
    /**
     * Ticks between a clean heavy and the burst; it also scales the growth fraction in swellTick,
     * so one value sets both the timing and the visuals.
     */
    static final int SWELL_TICKS = 24; // 1.2 s to burst
    /**
     * addBubble evicts from the front of the list until fewer than this many remain before it adds
     * another.
     */
    static final int MAX_BUBBLES = 3; // bubbles afloat at once
    static final int BUBBLE_LIFE = 80; // 4 s to dissipate by itself
    /**
     * Loop count in SheerHeartAttacks.start; with (i - 1) as the offset, indices 0, 1 and 2 land
     * left, centre and right.
     */
    static final int TANKS = 3;
    static final int TANK_LIFE = 120; // 6 s
    /**
     * Serves as both the ultimate's windup and the number of ticks FullSizeSha.tick spends drawing
     * the line.
     */
    static final int BIG_TELL = 12; // telegraph ticks
    /**
     * The roll ends when the step counter reaches this; 24 steps of BIG_SPEED 0.70 cover at most
     * 16.8 blocks.
     */
    static final int BIG_STEPS = 24; // 1.2 s to the line's end
    static final double BUBBLE_SPEED = 0.30;
    /**
     * Radius around a bubble's centre in which any foe sets it off; BUBBLE_R is the larger blast
     * radius.
     */
    static final double BUBBLE_TOUCH = 0.90;
    static final double BUBBLE_R = 2.0;
    static final double TANK_SPEED = 0.32;
    static final double TANK_TOUCH = 1.0;
    static final double TANK_R = 1.5;
    static final double TANK_HOME = 2.5; // a tank this close to a foe drives straight at it
    static final double STEER_RANGE = 20.0;
    static final double BIG_SPEED = 0.70;
    static final double BIG_TOUCH = 1.3;
    static final double BIG_R = 3.0;
    /**
     * Reach used to pick a teammate in front for the bloodstream tank; with none found, the user
     * is treated.
     */
    static final double CLOT_RANGE = 6.0;
    /**
     * Damage of the unguarded burst; a guarded burst deals a flat 1 instead.
     */
    static final float SWELL_DMG = 3.5f;
    static final float BUBBLE_DMG = 2.6f;
    static final float TANK_DMG = 2.0f;
    static final float BIG_DMG = 8.0f;

    /** A bubble or tank: a flier for looks plus a body that blows and shots can strike. */
    static final class Thing {
        Slot src; // the move that made it (credit rides its own slot)
        class_243 pos; // drift point (floor-clamped for a tank)
        class_243 dir; // its way — what it charges along
        /** The visible model. */
        final StandProjectileEntity look;
        BatchAUtil.Body box; // struck by blows and shots, moved along with pos
        final int until; // tick this dissipates by itself
        /**
         * Hits left before the thing breaks; spawn overwrites it, giving 1 for bubbles and small
         * tanks and 2 for the full-size tank.
         */
        int hp = 1;
        /**
         * Set by the body's hit callback; bubbleTick treats it as a trigger, while the tank ticks
         * look only at hp.
         */
        boolean struck; // a blow or shot hit it

        /**
         * src, box and hp are filled in afterwards by spawn and addBubble, so a bare Thing has no
         * body and full credit falls back to the tick wrapper.
         */
        Thing(class_243 pos, class_243 dir, StandProjectileEntity look, int until) {
            this.pos = pos;
            this.dir = dir;
            this.look = look;
            this.until = until;
        }
    }

    /**
     * One instance per runtime, created by newState; every hook and move casts rt.st() back to
     * this type.
     */
    static final class State {
        final List<Thing> bubbles = new ArrayList<>();
        final List<Thing> tanks = new ArrayList<>();
        Thing big; // the full-size Sheer Heart Attack
        /**
         * One pending burst per victim: a second clean heavy on the same entity overwrites the
         * tick with put, restarting the countdown instead of stacking.
         */
        final Map<class_1309, Integer> swelling = new HashMap<>(); // victim -> burst tick
        /**
         * Zero means closed; BubbleGuard.start sets it to now + 10, and it is zeroed when the
         * guard catches a blow or the move ends.
         */
        int guardUntil; // bubble-guard open (tick).
    }

    /**
     * Fills in the descriptive fields, the resource and its colour, then binds each slot to its
     * move; all help text is built from the constants above so it follows any change to them.
     */
    public KillerQueenJJL() {
        super("killer_queen_jjl", "Killer Queen (JoJolion)");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xE6B0D8, 0x5C5566, 0xEFE7D4, 0xFF7FC4, 0x6E7A3C};
        resourceName = "Pressure";
        resourceColor = 0xFFE6B0D8;
        // The +5 and +6 quoted here match onDealtHit and blast; the costs are cast to int so 10.0f
        // prints as 10.
        resourceHow = "+" + 5 + " per Killer Queen blow that lands, +" + 6
                + " when a bubble or a tank blows up on someone. A bubble bomb costs " + (int) (BUBBLE_COST)
                + ", the Sheer Heart Attacks " + (int) (SHA_COST) + ", the bloodstream tank "
                + (int) (CLOT_COST) + ", the full-size Sheer Heart Attack " + (int) (ULT_COST) + ".";
        role = "Bomber / setplay";
        canonStats = "??????";
        user = "Yoshikage Kira (JoJolion)";
        part = 8;
        plan = "Leave a bubble swelling inside them with every heavy blow, float bubble bombs into their "
                + "path, drive three tiny tanks into them from cover, and finish with a full-size Sheer Heart "
                + "Attack down a line they have to step off.";

        // ====== moveset ============
        set(Slot.JAB, new ChainJab("Killer Queen", 3, 5,
                Strike.of(1.3f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(1.4f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
                Strike.of(1.7f).reach(3.0).stun(12).push(1.0).sound(class_3417.field_14999, 1.0f))
                .info("3 chops, 1.3 / 1.4 / 1.7 dmg, 3.0 reach (+" + 5 + " Pressure a blow)"));

        set(Slot.HEAVY, new SwellingStrike());
        set(Slot.SIGNATURE, new BubbleBomb());
        set(Slot.SPECIAL_1, new SheerHeartAttacks());
        set(Slot.SPECIAL_2, new BloodstreamTank());
        set(Slot.DEFENSIVE, new BubbleGuard());
        set(Slot.MOBILITY, new PopStep());
        set(Slot.ULTIMATE, new FullSizeSha());
    }

    /**
     * A fresh, empty State per runtime, so no bombs or swelling carry over between wearers.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Starting with 40 Pressure allows the bubble bomb (10), the tanks (30) or the bloodstream
     * tank (20) at once, but not the ultimate (60).
     */
    @Override
    public float startResource() {
        return 40;
    }

    // ----- HUD ------------------------------------------------------------------

    @Override
    public int extra(StandRuntime rt) {
        // bubbles afloat
        State s = (State) rt.st();
        // The same count bubblesOut returns to the AI, so the HUD and the playbook agree on how
        // many of the three are used.
        return s.bubbles.size();
    }

    /**
     * Bit 0 is read by SheerHeartAttacks.label and hudCost, which turn the tank cell into a free
     * Detonate while any tank exists.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        // bit0 = tanks are out: the tank cell turns into Detonate.
        State s = (State) rt.st();
        return s.tanks.isEmpty() ? 0 : 1;
    }

    /**
     * True for exactly as long as the tank list is non-empty, matching the Exposed note in the
     * tanks' help text.
     */
    @Override
    public boolean exposed(StandRuntime rt) {
        // rolling tanks leave the user exposed.
        return !((State) rt.st()).tanks.isEmpty();
    }

    // ----- AI / server facts ------------------------------------------------------

    /** A bubble is swelling inside this entity. */
    public static boolean swellingIn(StandRuntime rt, class_1309 e) {
        // The pattern match makes these helpers answer false or 0 when the runtime is null or its
        // state belongs to another kit, so callers need no cast of their own.
        return rt != null && rt.state instanceof State s && s.swelling.containsKey(e);
    }

    /** How many bubbles are afloat. */
    public static int bubblesOut(StandRuntime rt) {
        // Read by the playbook so the AI stops releasing bubbles at MAX_BUBBLES.
        return rt != null && rt.state instanceof State s ? s.bubbles.size() : 0;
    }

    /** How many tanks are rolling. */
    public static int tanksOut(StandRuntime rt) {
        // Read by the playbook so the AI only sends tanks out when none are rolling.
        return rt != null && rt.state instanceof State s ? s.tanks.size() : 0;
    }

    // ----- shared mechanics ---------------------------------------------------------

    /** Spawn a bubble or tank at a spot: a flier facing its way plus a strikable body. */
    static Thing spawn(StandRuntime rt, String visual, class_243 at, class_243 dir,
                       float size, float boxScale, int life, int hp) {
        // The flier is made first so face can orient it before the Thing records it; the life
        // turns into an absolute tick as rt.now() + life.
        StandProjectileEntity look = BatchAUtil.flier(rt, visual, at, size);
        face(look, dir);
        Thing th = new Thing(at, dir, look, rt.now() + life);
        th.hp = hp;
        // The callback captures th and runs later, so th must exist before the body is attached; a
        // wearer's teammate neither breaks nor triggers it, and any other striker takes one hp and
        // sets struck.
        th.box = BatchAUtil.body(rt, at, 2, boxScale, false, (by, tags) -> {
            if (BatchAUtil.teammate(rt.p, by)) return;
            th.hp--;
            th.struck = true;
        });
        return th;
    }

    /**
     * Heading comes from atan2 of the two horizontal components and elevation from the vertical
     * component over their length; direction (0,0,1) gives 0 and 0, and (1,0,0) gives a heading of
     * 90. Removed fliers and null directions are skipped.
     */
    static void face(StandProjectileEntity p, class_243 dir) {
        if (p == null || p.method_31481() || dir == null) return;
        double h = Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
        p.method_36456((float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350)));
        p.method_36457((float) Math.toDegrees(Math.atan2(dir.field_1351, h)));
    }

    /** Move a thing: the flier and the body follow. */
    static void place(Thing th, class_243 at) {
        th.pos = at;
        BatchAUtil.moveFlier(th.look, at);
        if (th.box != null) BatchAUtil.place(th.box, at.method_1023(0, 0.25, 0), 0);
    }

    /** Take a thing out: flier gone, body gone. */
    static void remove(Thing th) {
        if (th == null) return;
        BatchAUtil.removeFlier(th.look);
        BatchAUtil.remove(th.box);
    }

    /** A blast at a point: foes in range take the hit (guard reduces it); +6 Pressure
     *  if any landed. Returns how many landed. */
    static int blast(StandRuntime rt, class_243 at, double r, float dmg, int stun, double push, int flags) {
        class_3218 level = rt.level();
        int n = 0;
        for (class_1309 e : Hitbox.sphere(level, rt.p, at, r)) {
            if (!BatchAUtil.foe(rt, e)) continue;
            // Vertical push is 0.3 only for pushes over 1.0; the ultimate's 2.0 gets 0.3, while
            // the bubbles' 0.8 and the tanks' 0.6 get 0.1.
            Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(push, push > 1.0 ? 0.3 : 0.1)
                    .flags(0x800 | flags);
            h.origin = at;
            h.dir(e.method_19538().method_1020(at));
            Combat.hit(BatchAUtil.safe(h));
            // Perfect-guarded hits are not counted, so a blast whose only hits were perfect guards
            // gives no Pressure.
            if (h.landed && !h.perfectGuarded) n++;
        }
        if (n > 0) rt.addResource(6); // own bombs landing (+6)
        // Only radii of at least 2.5 pick the larger burst and the lower pitch; of the callers,
        // that is the ultimate's 3.0 but not the bubbles' 2.0 or the tanks' 1.5.
        level.method_14199(r >= 2.5 ? class_2398.field_11221 : class_2398.field_11236,
                at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
        level.method_14199(PINK, at.field_1352, at.field_1351, at.field_1350,
                (int) (10 * r), r * 0.3, r * 0.3, r * 0.3, 0.1);
        level.method_14199(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350,
                (int) (8 * r), r * 0.3, r * 0.2, r * 0.3, 0.03);
        // Volume is 0.5 + 0.35r capped at 2.0: r = 1.5 gives 1.025 and r = 3.0 gives 1.55.
        rt.soundAt(at, class_3417.field_15152.comp_349(), (float) Math.min(2.0, 0.5 + r * 0.35),
                r >= 2.5 ? 0.8f : 1.3f);
        return n;
    }

    /** A dud pop: smoke and a sound, no damage. */
    static void fizzle(StandRuntime rt, class_243 at) {
        rt.level().method_14199(class_2398.field_11203,
                at.field_1352, at.field_1351, at.field_1350, 6, 0.15, 0.15, 0.15, 0.02);
        rt.soundAt(at, class_3417.field_15065, 0.8f, 0.7f);
    }

    /** The first foe within r of a point, or null. */
    static class_1309 foeNear(StandRuntime rt, class_243 at, double r) {
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, r))
            if (BatchAUtil.foe(rt, e)) return e;
        return null;
    }

    /** One roll step forward, floor-clamped: null = a wall or a drop stopped it. */
    static class_243 roll(class_3218 level, class_243 pos, class_243 dir, double speed) {
        class_243 next = pos.method_1031(dir.field_1352 * speed, 0, dir.field_1350 * speed);
        double fy = com.beltania.block.SceneDressing.floorY(level,
                next.field_1352, pos.field_1351 + 1.0, next.field_1350);
        if (Double.isNaN(fy) || fy - pos.field_1351 > 1.05 || pos.field_1351 - fy > 3.0) return null;
        // A floor-valid spot can still be refused by safeAt, which also returns null so callers
        // treat it like a wall.
        if (!BatchAUtil.safeAt(level, new class_243(next.field_1352, fy, next.field_1350))) return null;
        return new class_243(next.field_1352, fy, next.field_1350);
    }

    /** Release a bubble, holding the cap: a fourth pops the OLDEST as a dud. */
    static void addBubble(StandRuntime rt, class_243 at, class_243 dir, int life) {
        State s = (State) rt.st();
        while (s.bubbles.size() >= MAX_BUBBLES) {
            Thing old = s.bubbles.remove(0);
            fizzle(rt, old.pos);
            remove(old);
        }
        Thing nb = spawn(rt, "kqj_bubble", at, dir, 1.0f, 0.45f, life, 1);
        // Records whatever slot is current at release, so a later blast is credited to the
        // releasing move rather than to the SIGNATURE wrapper in tick.
        nb.src = rt.curSlot;
        s.bubbles.add(nb);
    }

    // ----- the bubble's lifecycle -----------------------------------------------------

    static void bubbleTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Thing b : new ArrayList<>(s.bubbles)) {
            if (!s.bubbles.contains(b)) continue; // already removed this tick
            if (b.look == null || b.look.method_31481()) {
                remove(b);
                s.bubbles.remove(b);
                continue;
            }
            // touch = boom: a foe body overlapping it, or anything that struck it.
            if (b.struck || foeNear(rt, b.pos, BUBBLE_TOUCH) != null) {
                // The slot is swapped only for the blast and then put back, so the rest of this
                // tick stays credited to SIGNATURE.
                Slot was = rt.curSlot;
                if (b.src != null) rt.curSlot = b.src; // credit the move that made it
                blast(rt, b.pos, BUBBLE_R, BUBBLE_DMG, 10, 0.8, 0);
                rt.curSlot = was;
                remove(b);
                s.bubbles.remove(b);
                continue;
            }
            if (now >= b.until) {
                fizzle(rt, b.pos);
                remove(b);
                s.bubbles.remove(b);
                continue;
            }
            // slow drift; a wall ahead holds it in place.
            class_243 next = b.pos.method_1019(b.dir.method_1021(BUBBLE_SPEED));
            // The wall probe looks 0.6 ahead of the drift point; a blocked bubble is still
            // re-placed so its body stays on the flier. At 0.30 per tick over an 80-tick life, an
            // unblocked bubble travels up to 24 blocks.
            if (Hitbox.blockHit(level, b.pos, b.dir, 0.6, rt.p) != null) {
                place(b, b.pos);
            } else {
                // The sine term adds at most 0.01 of height per tick, a slow bob layered on the
                // straight drift.
                place(b, next.method_1031(0, Math.sin(now * 0.2) * 0.01, 0));
            }
            // Trail particles every fifth tick keep a bubble visible without one each tick.
            if (now % 5 == 0)
                level.method_14199(PINK_SMALL, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350,
                        1, 0.1, 0.1, 0.1, 0);
        }
    }

    // ----- swelling strike: the clock is in THEIR body -------------------------------------

    static void swellTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (class_1309 e : new ArrayList<>(s.swelling.keySet())) {
            Integer until = s.swelling.get(e);
            if (until == null) continue;
            if (!BatchAUtil.live(e) || e.method_37908() != level) {
                s.swelling.remove(e); // dead or gone to another world
                continue;
            }
            int left = until - now;
            if (left > 0) {
                // k runs from 0 to 1 as the burst nears: with 24 ticks left k is 0, with 12 left
                // it is 0.5, giving 3 particles with a spread of 0.25.
                double k = 1.0 - left / (double) SWELL_TICKS;
                // the bubble grows under the skin
                if (now % 2 == 0)
                    level.method_14199(SKIN, e.method_23317(), e.method_23318() + e.method_17682() * 0.6,
                            e.method_23321(), 1 + (int) (k * 4), 0.15 + k * 0.2, 0.15 + k * 0.2, 0.15 + k * 0.2, 0);
                // The countdown tag is shown again at every tenth remaining tick so it stays up
                // until the burst.
                if (left % 10 == 0) {
                    Tags.show(e, K_SWELL, "BUBBLE SWELLING " + BatchAUtil.secs(left) + " - GUARD",
                            0xFFFF8AC8, 15);
                }
                continue;
            }
            // The entry is removed before the hit, so each planted bubble resolves exactly once
            // whatever the hit does.
            s.swelling.remove(e);
            class_243 at = e.method_19538().method_1031(0, e.method_17682() * 0.6, 0);
            StandRuntime ert = StandManager.get(e);
            // A victim counts as guarding if its own stand runtime reports guarding or if
            // method_6039 returns true; either is checked only at the moment of the burst.
            boolean guarding = (ert != null && ert.guarding) || e.method_6039();
            if (guarding) {
                // guarding when it bursts: the bubble is pushed out for 1.
                Hit h = Hit.of(rt.p, e, 1.0f).flags(2064);
                h.origin = at;
                Combat.hit(h);
                Tags.show(e, K_SWELL, "PUSHED OUT", 0xFF7CFF7C, 20);
            } else {
                // not guarding: the full burst.
                Hit h = Hit.of(rt.p, e, SWELL_DMG).stun(10).push(0.5)
                        .flags(2064);
                // Unlike the guarded branch, this hit goes through BatchAUtil.safe, and landing it
                // grants the same +6 as an exploding bomb.
                h.origin = at.method_1020(e.method_5720());
                Combat.hit(BatchAUtil.safe(h));
                if (h.landed) rt.addResource(6);
                Tags.show(e, K_SWELL, "BURST", 0xFFFF5A5A, 20);
            }
            level.method_14199(class_2398.field_11236, at.field_1352, at.field_1351, at.field_1350,
                    1, 0, 0, 0, 0);
            level.method_14199(PINK, at.field_1352, at.field_1351, at.field_1350, 16, 0.3, 0.3, 0.3, 0.08);
            rt.soundAt(at, class_3417.field_15152.comp_349(), 0.7f, 1.6f);
        }
    }

    // ----- the Sheer Hearts: rolling bombs the wearer STEERS by his aim ------------------------

    static void tankTick(StandRuntime rt, State s, int now) {
        if (s.tanks.isEmpty()) return;
        class_3218 level = rt.level();
        class_243 aim = BatchAUtil.aimFloor(rt, 20.0, 8.0);
        class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
        int i = -1;
        for (Thing t : new ArrayList<>(s.tanks)) {
            i++;
            if (!s.tanks.contains(t)) continue;
            if (t.look == null || t.look.method_31481()) {
                remove(t);
                s.tanks.remove(t);
                continue;
            }
            // broken by blows or shots: a dud.
            if (t.hp <= 0) {
                fizzle(rt, t.pos);
                level.method_14199(class_2398.field_11237, t.pos.field_1352, t.pos.field_1351 + 0.2,
                        t.pos.field_1350, 4, 0.1, 0.1, 0.1, 0.01);
                remove(t);
                s.tanks.remove(t);
                continue;
            }
            // touched a foe, or ran out of time: it goes off where it is.
            if (foeNear(rt, t.pos.method_1031(0, 0.4, 0), TANK_TOUCH) != null || now >= t.until) {
                blast(rt, t.pos.method_1031(0, 0.3, 0), TANK_R, TANK_DMG, 8, 0.6, 0);
                remove(t);
                s.tanks.remove(t);
                continue;
            }
            // home in on the aim point side by side; a foe close by draws it straight in.
            class_243 want = aim.method_1019(side.method_1021((i - 1) * 1.1));
            // A foe within 2.5 of the tank replaces its formation point, so it drives at that
            // foe's feet instead.
            class_1309 close = foeNear(rt, t.pos.method_1031(0, 0.4, 0), 2.5);
            if (close != null) want = close.method_19538();
            // Within 0.4 of its target the tank stops steering, so it does not jitter around the
            // point. When roll refuses the step it stays put but still turns.
            double gap = want.method_1020(t.pos).method_37267();
            class_243 to = BatchAUtil.flat(want.method_1020(t.pos));
            if (gap > 0.4 && to != class_243.field_1353) {
                t.dir = to;
                class_243 next = roll(level, t.pos, to, TANK_SPEED);
                if (next != null) place(t, next);
                face(t.look, to);
            }
            // The exhaust puff trails 0.3 behind along the last steering direction.
            if (now % 3 == 0)
                level.method_14199(class_2398.field_11251, t.pos.field_1352 - t.dir.field_1352 * 0.3,
                        t.pos.field_1351 + 0.3, t.pos.field_1350 - t.dir.field_1350 * 0.3, 1, 0.02, 0.02, 0.02, 0);
        }
        // Only once every tank is gone does the steer tag clear; the checks below keep it and the
        // aim ring up while any remain.
        if (s.tanks.isEmpty()) {
            Tags.clear(rt.p, K_STEER);
            return;
        }
        if (now % 10 == 0)
            Tags.show(rt.p, K_STEER, "STEERING " + s.tanks.size() + " - EXPOSED", 0xFFFF8AC8, 15);
        // keep the aim mark — the wearer drives with it.
        if (now % 4 == 0) BatchAUtil.ring(level, aim, 0.6, ROUTE, 8, now * 0.2);
    }

    /** Detonate every armed tank on the spot (the second R). */
    static void detonateTanks(StandRuntime rt) {
        State s = (State) rt.st();
        List<Thing> all = new ArrayList<>(s.tanks);
        s.tanks.clear();
        for (Thing t : all) {
            blast(rt, t.pos.method_1031(0, 0.3, 0), TANK_R, TANK_DMG, 8, 0.6, 0);
            remove(t);
        }
        Tags.clear(rt.p, K_STEER);
    }

    // ----- the full-size Sheer Heart Attack ----------------

    static void bigTick(StandRuntime rt, State s, int now) {
        Thing b = s.big;
        if (b == null) return;
        class_3218 level = rt.level();
        if (b.look == null || b.look.method_31481()) {
            remove(b);
            s.big = null;
            return;
        }
        // broken before it went off.
        if (b.hp <= 0) {
            fizzle(rt, b.pos);
            level.method_14199(class_2398.field_11237, b.pos.field_1352, b.pos.field_1351 + 0.4,
                    b.pos.field_1350, 10, 0.3, 0.2, 0.3, 0.02);
            Tags.show(rt.p, K_RES, "SHEER HEART ATTACK BROKEN", 0xFFFF5A5A, 25);
            remove(b);
            s.big = null;
            return;
        }
    }

    @Override
    public Playbook playbook() {
        // Weights decide among options whose range and conditions pass; the ultimate's 10 is the
        // highest and needs a stunned, locked or weakened target.
        return new Playbook("Chop in and leave a bubble swelling inside them with X, float bubble bombs "
                + "across their approach, drive the three tanks into them from range and set them off, "
                + "and send the full-size Sheer Heart Attack down the line when they're stuck in place")
                .range(2.8).mobility(0.55f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.3).weight(4).after(Slot.JAB, 16))
                .opt(Opt.tap(Slot.SIGNATURE).range(2, 9).lead(0.3).weight(4)
                        .when(c -> c.meter() >= 20.0f && bubblesOut(c.rt) < MAX_BUBBLES)
                        .note("bubble bomb"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(5, 14).weight(5)
                        .when(c -> c.meter() >= 40.0f && !c.saving() && tanksOut(c.rt) == 0)
                        .note("tanks out"))
                .opt(Opt.tap(Slot.SPECIAL_2).noLos().setup().weight(2)
                        .when(c -> c.hp() < 0.6f && c.meter() >= 40.0f)
                        .note("bloodstream tank"))
                .opt(Opt.tap(Slot.SPECIAL_2).noLos().weight(6)
                        .when(c -> {
                            // A null status from peek means no root or burn to clear. The clot
                            // option fires when a root lasts more than 8 more ticks or a burn more
                            // than 10.
                            Status st = Status.peek(c.me);
                            return st != null && c.meter() >= CLOT_COST
                                    && (st.rootUntil > c.now + 8 || st.burnUntil > c.now + 10);
                        }).note("clear the clot"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 4).away().weight(2)
                        .when(c -> c.targetActing() != null))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(3, 14).weight(10)
                        .when(c -> c.meter() >= ULT_COST
                                && (c.targetStunned() || c.targetLockedFor(12) || c.targetHp() < 0.5f))
                        .note("full-size"))
                // With a tank next to the target, set them all off; otherwise keep looking
                // at the target so the tanks steer toward it.
                .custom(c -> {
                    // Within TANK_TOUCH + 1 (2.0) of the target, any tank triggers the follow-up,
                    // which detonates all tanks. Otherwise, beyond 3.5 the AI keeps looking at the
                    // target, since tankTick steers by the wearer's aim point.
                    State s = (State) c.st();
                    if (c.target == null || s.tanks.isEmpty()) return false;
                    for (Thing t : s.tanks) {
                        if (t.pos.method_1022(c.target.method_19538()) < TANK_TOUCH + 1) {
                            c.followUp(Slot.SPECIAL_1);
                            return true;
                        }
                    }
                    if (c.dist > 3.5) c.lookAt(c.target.method_19538(), 6);
                    return false;
                });
    }

    // ----- hooks ---------------------------------------------------------------------------

    @Override
    public void tick(StandRuntime rt) {
        // Each family runs under its owning slot in a fixed order every tick: bubbles, swelling,
        // small tanks, then the large tank.
        State s = (State) rt.st();
        int now = rt.now();
        // each bomb family ticks credited to the slot of the move that made it.
        P8Credit.as(rt, Slot.SIGNATURE, () -> bubbleTick(rt, s, now));
        P8Credit.as(rt, Slot.HEAVY, () -> swellTick(rt, s, now));
        P8Credit.as(rt, Slot.SPECIAL_1, () -> tankTick(rt, s, now));
        P8Credit.as(rt, Slot.ULTIMATE, () -> bigTick(rt, s, now));
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying 4096, 64 or 256 never pay; 64 is the flag the ultimate's blast adds, so it
        // gains no +5 on top of the +6 from blast.
        if (hit.has(4096) || hit.has(64) || hit.has(256)) return;
        // +5 Pressure for a blow that lands unguarded.
        if (!hit.blocked && hit.has(1)) rt.addResource(5);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // The first qualifying blow during an open window closes it at once, so only one blow per
        // Bubble Guard is halved: 4.0 damage becomes 2.0. The hit is otherwise let through, since
        // every path returns false.
        State s = (State) rt.st();
        // Bubble Guard: the first blow in the window (not flagged 32, 64 or 4096) is halved
        // and a bubble pops in the attacker's face if they are within 4.
        if (rt.action instanceof BubbleGuard && rt.now() < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0;
            // BubbleGuard.tick reads this flag to skip the whiff recovery and to hold the move for
            // a short repel tail.
            ActionData.of(rt).flag = true; // the guard caught something
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            // The pop is drawn 1 block up and 1 block ahead of the wearer.
            class_243 mid = rt.p.method_19538().method_1031(0, 1.0, 0).method_1019(rt.flatLook().method_1021(1.0));
            rt.level().method_14199(PINK, mid.field_1352, mid.field_1351, mid.field_1350, 12, 0.3, 0.3, 0.3, 0.05);
            rt.soundAt(mid, class_3417.field_15152.comp_349(), 0.5f, 1.8f);
            if (a != null && BatchAUtil.foe(rt, a) && a.method_5739(rt.p) <= 4.0f) {
                // The counter-pop lands a tick later and is skipped if the attacker is no longer
                // alive by then; it pushes 1.5 outward with a 0.15 lift.
                rt.schedule(1, () -> {
                    if (!BatchAUtil.live(a)) return;
                    Hit h = Hit.of(rt.p, a, 1.5f).stun(8).push(1.5, 0.15).flags(2048);
                    h.origin = rt.p.method_19538();
                    h.dir(a.method_19538().method_1020(rt.p.method_19538()));
                    Combat.hit(BatchAUtil.safe(h));
                });
            }
        }
        return false;
    }

    /** Putting the stand away turns afloat bubbles and rolling tanks into duds. */
    @Override
    public void onDesummon(StandRuntime rt) {
        // Only bubbles and tanks are turned into duds; swelling victims and the full-size tank are
        // left alone.
        State s = (State) rt.st();
        for (Thing b : s.bubbles) {
            fizzle(rt, b.pos);
            remove(b);
        }
        s.bubbles.clear();
        for (Thing t : s.tanks) {
            fizzle(rt, t.pos);
            remove(t);
        }
        s.tanks.clear();
        Tags.clear(rt.p, K_STEER);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // A last cleanup with no effects: everything is removed silently, including the full-size
        // tank and all pending bursts. Tags are cleared on victims that still exist.
        State s = (State) rt.st();
        if (s == null) return;
        for (Thing b : s.bubbles) remove(b);
        s.bubbles.clear();
        for (Thing t : s.tanks) remove(t);
        s.tanks.clear();
        remove(s.big);
        s.big = null;
        for (class_1309 e : s.swelling.keySet())
            if (!e.method_31481()) Tags.clear(e, K_SWELL);
        s.swelling.clear();
        // The wearer's steer tag is cleared only when method_14239 returns false.
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_STEER);
    }

    // =====================================================================================
    //  SWELLING STRIKE — one slow hard blow; clean hit => a bubble sprouts under the skin
    // =====================================================================================

    static final class SwellingStrike extends Move {
        /**
         * Help text, cost-free stamina and a timed strike; the swelling itself is planted here and
         * then resolved by swellTick.
         */
        SwellingStrike() {
            super("Swelling Strike", 90);
            stamina = 10;
            // The burst delay is printed in seconds with two decimals: 24 / 20 = 1.2, times 100 is
            // 120, divided by 100.0 gives 1.2.
            info = "8-tick windup, 3 dmg, 3.3 reach, 12 stun, short push. Clean (not guarded): a bubble swells under their skin (BUBBLE SWELLING over them) and bursts " + ((int) (SWELL_TICKS / 20.0 * 100) / 100.0) + " s later for " + SWELL_DMG + ", 10 stun, through guard - unless they are guarding when it bursts: then it is pushed out for 1. Whiff: 12 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resets per-action data so fired starts false for this swing.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(rt.kit.ticks(rt, 8));
            rt.sound(class_3417.field_14581.comp_349(), 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // w is the 8-tick windup after the kit's tick scaling, and the same scaling sets the
            // recovery and the follow-through.
            int w = rt.kit.ticks(rt, 8);
            ActionData d = ActionData.of(rt);
            if (t < w) {
                if (t % 2 == 0) { // wind-up shimmer in front of you
                    class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
                    rt.level().method_14199(PINK_SMALL, a.field_1352, a.field_1351 + 1.1, a.field_1350,
                            2, 0.2, 0.2, 0.2, 0);
                }
                return true;
            }
            if (t == w) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.3, 0.8);
                // If the 3.3 forward probe finds no one, a wider search out to 3.6 gives the swing
                // a second chance.
                if (e == null) e = BatchAUtil.findTarget(rt, 3.6, 30.0); // aim assist fallback
                if (e != null) {
                    Hit h = Hit.of(rt.p, e, 3.0f).stun(12).push(0.6).flags(1);
                    h.dir(e.method_19538().method_1020(rt.p.method_19538()));
                    Combat.hit(BatchAUtil.safe(h));
                    if (h.landed) {
                        // fired is set for any landed hit, blocked ones included, so a blocked
                        // swing skips the whiff recovery but plants no bubble.
                        d.fired = true;
                        if (!h.blocked && !h.perfectGuarded && BatchAUtil.foe(rt, e)) {
                            State s = (State) rt.st();
                            // Only hits that were neither blocked nor perfect-guarded, on an
                            // actual foe, start the countdown.
                            s.swelling.put(e, rt.now() + SWELL_TICKS);
                            Tags.show(e, K_SWELL,
                                    "BUBBLE SWELLING " + BatchAUtil.secs(SWELL_TICKS) + " - GUARD",
                                    0xFFFF8AC8, 15);
                            BatchAUtil.warn(e, 5, SWELL_TICKS);
                            BatchAUtil.prompt(rt.p, 10, SWELL_TICKS);
                            rt.soundAt(e.method_19538(), class_3417.field_15148, 1.0f, 0.7f);
                        }
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_14840, 1.2f, 0.8f);
                }
                // Recovery applies when the swing found no one or nothing landed.
                if (!d.fired) rt.recover(rt.kit.ticks(rt, 12)); // whiff: recovery
            }
            // The action stays active for one more scaled 8-tick stretch after the strike frame.
            return t < w + rt.kit.ticks(rt, 8);
        }
    }

    // =====================================================================================
    //  BUBBLE BOMB — a bubble drifts out slowly; the first touch or blow on it sets it off
    // =====================================================================================

    static final class BubbleBomb extends Move {
        /**
         * The bubble comes from the shared addBubble, so it counts toward the three-bubble cap
         * like Pop Step's.
         */
        BubbleBomb() {
            super("Bubble Bomb", 30);
            stamina = 4;
            resourceCost = BUBBLE_COST;
            info = (int) (BUBBLE_COST) + " Pressure, 5-tick windup: a bubble drifts from your palm along your look ("
                    + BUBBLE_SPEED + " blocks/tick, 4 s; a wall stops it). A foe touching it, or any blow or shot on it, sets it off: "
                    + BUBBLE_DMG + " dmg, 10 stun in 2 blocks (guard reduces it as usual; "
                    + "shoot it from range to pop it safely). Three afloat at most (a fourth pops the "
                    + "oldest as a dud); one left to run out, or still afloat when you put your stand "
                    + "away, pops as a dud";
        }

        /**
         * A short wallet denies the press and sets a 10-tick cooldown so repeated presses are not
         * re-denied every tick.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < BUBBLE_COST) {
                rt.deny("Needs " + (int) (BUBBLE_COST) + " Pressure");
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(9);
            rt.windup(rt.kit.ticks(rt, 5));
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            int w = rt.kit.ticks(rt, 5);
            if (t == w) {
                // Pressure is spent at release, not at start, and checked again there because it
                // may have dropped during the windup.
                if (!rt.spendResource(BUBBLE_COST)) {
                    rt.deny("Needs " + (int) (BUBBLE_COST) + " Pressure");
                    return false;
                }
                // The look is normalised so the bubble moves exactly BUBBLE_SPEED per tick and
                // starts 1 block ahead of the origin.
                class_243 dir = rt.look().method_1029();
                class_243 from = rt.origin().method_1019(dir.method_1021(1.0));
                addBubble(rt, from, dir, BUBBLE_LIFE);
                rt.soundAt(from, class_3417.field_15065, 1.0f, 1.4f);
                BatchAUtil.prompt(rt.p, 12, 30);
            }
            // Four more ticks of follow-through after the release.
            return t < w + 4;
        }
    }

    // =====================================================================================
    //  SHEER HEART ATTACKS — R: three tanks roll to your aim; R again blows them in place
    // =====================================================================================

    static final class SheerHeartAttacks extends Move {
        /**
         * Launching and detonating share one slot: start spawns the tanks, and followUp blows them
         * up while any remain.
         */
        SheerHeartAttacks() {
            super("Sheer Heart Attacks", 240);
            stamina = 6;
            resourceCost = SHA_COST;
            info = (int) (SHA_COST) + " Pressure: three miniature tanks roll out of Killer Queen's palm. For "
                    + "6 s they drive at " + TANK_SPEED
                    + " blocks/tick to the ground you look at (20 blocks), side by side; "
                    + "steered within " + TANK_HOME + " blocks of a foe, a tank drives the last stretch "
                    + "straight at them; one touching a foe goes off: 2 dmg, 8 stun in "
                    + TANK_R + " blocks. Any blow or shot on a tank breaks it (a dud). R again: all go off "
                    + "where they are; at 6"
                    + " s they go off by themselves; putting your stand away makes them duds. While they "
                    + "roll you are Exposed (+25% damage taken)";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // pressing again sets the tanks off where they are.
            State s = (State) rt.st();
            // Returns false when there is nothing to detonate.
            if (s.tanks.isEmpty()) return false;
            detonateTanks(rt);
            return true;
        }

        @Override
        public String label(int hudFlags) {
            // hudFlags bit 0 comes from the kit's hudFlags, set while any tank rolls.
            return (hudFlags & 1) != 0 ? "Detonate" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 1) != 0 ? 0 : resourceCost; // re-press costs nothing
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < SHA_COST) {
                rt.deny("Needs " + (int) (SHA_COST) + " Pressure");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Spends up front, spawns all three at once and returns false so the action ends
            // immediately; the tanks live on in tankTick.
            if (!rt.spendResource(SHA_COST)) return false;
            State s = (State) rt.st();
            class_3218 level = rt.level();
            class_243 f = rt.flatLook();
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            for (int i = 0; i < TANKS; i++) {
                // side by side just in front of you.
                class_243 want = rt.p.method_19538().method_1019(f.method_1021(1.3))
                        .method_1019(side.method_1021((i - 1) * 0.7));
                class_243 at = BatchAUtil.standAt(level, want);
                // Where standAt finds no spot, the tank starts at the wearer's feet.
                if (at == null) at = rt.p.method_19538();
                // src is left null, so tank blasts take the SPECIAL_1 credit from the tick
                // wrapper.
                Thing t = spawn(rt, "kqj_tank", at, f, 1.0f, 0.35f, TANK_LIFE, 1);
                s.tanks.add(t);
            }
            rt.anim(11);
            rt.sound(class_3417.field_15233, 1.0f, 1.8f);
            rt.sound(class_3417.field_14862.comp_349(), 1.0f, 1.6f);
            BatchAUtil.prompt(rt.p, 11, 60);
            return false;
        }
    }

    // =====================================================================================
    //  BLOODSTREAM TANK — a little tank into a teammate, the clot blown out
    // =====================================================================================

    static final class BloodstreamTank extends Move {
        BloodstreamTank() {
            super("Bloodstream Tank", 240);
            stamina = 4;
            resourceCost = CLOT_COST;
            info = (int) (CLOT_COST) + " Pressure: a Sheer Heart Attack small enough to swim the blood goes "
                    + "into the teammate you face (6 blocks) or yourself and blows the clot away: any root and "
                    + "burning end, and they heal 2 (yourself: 1.2; the shared healing limit applies). Use it "
                    + "when you or a teammate is rooted or burning";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < CLOT_COST) {
                rt.deny("Needs " + (int) (CLOT_COST) + " Pressure");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Everything happens in start: pay, choose the target, clear, heal, credit, then
            // return false so the action ends at once.
            if (!rt.spendResource(CLOT_COST)) return false;
            class_1309 ally = BatchAUtil.allyInFront(rt, CLOT_RANGE, 25.0);
            class_1309 who = ally != null ? ally : rt.p;
            Status st = Status.of(who);
            int now = rt.now();
            // Whether anything was cleared is decided before clearing; it counts active root or
            // burn times, any heat, or method_5809 returning true.
            boolean cleared = st.rootUntil > now || st.burnUntil > now || st.heat > 0 || who.method_5809();
            // Math.min only pulls active times down to now and never pushes an already expired
            // time forward.
            st.rootUntil = Math.min(st.rootUntil, now);
            st.heat = 0;
            st.burnUntil = Math.min(st.burnUntil, now);
            who.method_5646();
            // Self-use heals 1.2 and a teammate 2.0; heal returns the amount actually restored,
            // which may be 0.
            float healed = Status.heal(who, who == rt.p ? 1.2f : 2.0f);
            // Credit is given only when something was cleared or healed, but the tag and the
            // effects show either way.
            if (cleared || healed > 0) P8Credit.did(rt, Slot.SPECIAL_2);
            Tags.show(who, K_CLOT, "CLOT CLEARED", 0xFF7CFF7C, 20);
            rt.level().method_14199(OLIVE, who.method_23317(), who.method_23318() + 1.0, who.method_23321(),
                    10, 0.25, 0.4, 0.25, 0.02);
            rt.level().method_14199(class_2398.field_11201, who.method_23317(), who.method_23318() + 1.8,
                    who.method_23321(), 2, 0.3, 0.2, 0.3, 0);
            rt.anim(7);
            rt.soundAt(who.method_19538(), class_3417.field_15152.comp_349(), 0.3f, 2.0f);
            return false;
        }
    }

    // =====================================================================================
    //  BUBBLE GUARD — the next attack on you pops on the attacker's face
    // =====================================================================================

    static final class BubbleGuard extends Move {
        /**
         * Sets no stamina or Pressure cost; the whole effect runs through guardUntil and
         * onIncoming.
         */
        BubbleGuard() {
            super("Bubble Guard", 110);
            info = "10-tick window: the next blow (not binds, ultimates or bleeds) is halved and a bubble "
                    + "pops in the attacker's face if they are within 4: 1.5 dmg, 8 stun, pushed 1.5 back. "
                    + "Whiff: 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15065, 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11 an empty window costs 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14); // nothing caught: recovery
            // The move lasts through tick 10, or through tick 12 once a blow was caught.
            return t <= 10 || (d.flag && t < 13); // open window / repel tail
        }

        /**
         * Closes the window on every ending, interruption included, so no late blow is halved.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    // =====================================================================================
    //  POP STEP — a bubble pops at your side and throws you; a bubble stays where you stood
    // =====================================================================================

    static final class PopStep extends Move {
        PopStep() {
            super("Pop Step", 80);
            stamina = 10;
            info = "A bubble pops at your side and throws you about 5 blocks sideways (the way you strafe; "
                    + "right if you aren't), leaving a bubble bomb hanging where you stood (no Pressure; "
                    + "it counts toward your three)";
        }

        /**
         * Everything happens in start and the action ends at once: a free bubble is left behind
         * and the wearer is thrown sideways.
         */
        @Override
        public boolean start(StandRuntime rt) {
            // sideways the way you strafe, right when you aren't strafing.
            class_243 f = rt.flatLook();
            // The right-hand vector is the flat look turned a quarter turn, (x, z) to (-z, x).
            class_243 right = new class_243(-f.field_1350, 0, f.field_1352);
            class_243 mv = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // The dot product measures strafe along that right vector, and only its sign is used:
            // -0.5 throws left, +0.3 right, and a value within 0.01 of zero defaults to right.
            double lateral = mv.method_1026(right);
            class_243 dir = Math.abs(lateral) > 0.01 ? right.method_1021(Math.signum(lateral)) : right;
            class_243 was = rt.p.method_19538().method_1031(0, 1.0, 0);
            // a bomb left where you stood (free).
            addBubble(rt, was, class_243.field_1353.method_1019(dir.method_1021(-0.001)), BUBBLE_LIFE);
            // a short sideways hop.
            rt.velocity(new class_243(dir.field_1352 * 1.0, 0.2, dir.field_1350 * 1.0));
            rt.anim(20);
            rt.level().method_14199(PINK, was.field_1352 - dir.field_1352 * 0.6, was.field_1351,
                    was.field_1350 - dir.field_1350 * 0.6, 8, 0.2, 0.2, 0.2, 0.05);
            rt.soundAt(was, class_3417.field_15152.comp_349(), 0.35f, 1.9f);
            return false;
        }
    }

    // =====================================================================================
    //  FULL-SIZE SHEER HEART ATTACK — one big tank down a telegraphed line, 8 dmg
    // =====================================================================================

    static final class FullSizeSha extends Move {
        /**
         * Spawns the large tank at start, spends BIG_TELL ticks drawing its line, then rolls it
         * each tick until it blows. bigTick handles breakage, and end turns an interrupted run
         * into a dud.
         */
        FullSizeSha() {
            super("Full-Size Sheer Heart Attack", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            input = "";
            info = (int) (ULT_COST) + " Pressure. A " + BIG_TELL + "-tick telegraph: a head-sized Sheer Heart "
                    + "Attack is set down and a red line runs 16"
                    + " blocks straight ahead on the ground. Then it races down the line (" + BIG_SPEED
                    + " blocks/tick) and blows up on the first foe it touches, at a wall, or at the end: "
                    + "8 dmg (ultimate), 16 stun, a big push in 3"
                    + " blocks (guard reduces it). Two blows or shots on it break it first, and a hit that "
                    + "stuns you before it goes off makes it a dud too. Step off the line";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) (ULT_COST) + " Pressure");
                rt.setCooldown(Slot.ULTIMATE, 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Pays first; a failed spend returns false before any tank or action data exists.
            if (!rt.spendResource(ULT_COST)) return false;
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            class_3218 level = rt.level();
            // Direction and start point are stored in ActionData so every tick rolls along the
            // same line, however the wearer turns.
            d.dir = rt.flatLook();
            class_243 at = BatchAUtil.standAt(level, rt.p.method_19538().method_1019(d.dir.method_1021(1.6)));
            if (at == null) at = rt.p.method_19538();
            d.point = at;
            // Any previous large tank is removed without a blast before the new one replaces it.
            remove(s.big);
            // An hp of 2 means two blows from non-teammates break it; the 100-tick life only
            // bounds the Thing, since the run itself ends sooner.
            s.big = spawn(rt, "kqj_tank", at, d.dir, 2.4f, 0.8f, 100, 2); // two blows break it
            rt.anim(11);
            rt.windup(BIG_TELL);
            Tags.show(s.big.box, K_BIG, "SHEER HEART ATTACK", 0xFFFF5A5A, 18);
            rt.sound(class_3417.field_15233, 1.4f, 0.7f);
            // warn foes around the line.
            for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1019(d.dir.method_1021(8.0)), 10.0))
                if (BatchAUtil.foe(rt, e)) BatchAUtil.warn(e, 7, 22);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_3218 level = rt.level();
            Thing b = s.big;
            // A null tank means bigTick broke or dropped it, so the action ends and end finds
            // nothing to dud.
            if (b == null) return false; // broken or removed
            if (t < BIG_TELL) {
                // the telegraph: a red line on the ground
                if (t % 2 == 0) {
                    class_243 p = d.point;
                    // Marks run from 1 to 16 blocks in 0.8 steps, about 19 points. Floors are
                    // probed from 1 above the start height, and points with no floor are skipped.
                    for (double k = 1.0; k <= 16.0; k += 0.8) {
                        class_243 q = p.method_1019(d.dir.method_1021(k));
                        double fy = com.beltania.block.SceneDressing.floorY(level,
                                q.field_1352, p.field_1351 + 1.0, q.field_1350);
                        if (!Double.isNaN(fy))
                            level.method_14199(ROUTE, q.field_1352, fy + 0.1, q.field_1350, 1, 0, 0, 0, 0);
                    }
                }
                return true;
            }
            // k counts roll ticks from 0, so the roll sound and animation play once, on the first
            // roll tick.
            int k = t - BIG_TELL;
            if (k == 0) {
                rt.anim(24); // it starts rolling
                rt.soundAt(b.pos, class_3417.field_14649, 1.2f, 0.6f);
            }
            class_243 next = roll(level, b.pos, d.dir, BIG_SPEED);
            // stops at a wall or drop, at the end of the run, or on touching a foe.
            boolean end = next == null || k >= BIG_STEPS
                    || foeNear(rt, b.pos.method_1031(0, 0.6, 0), BIG_TOUCH) != null;
            if (!end) {
                place(b, next);
                if (k % 2 == 0)
                    level.method_14199(class_2398.field_11237,
                            b.pos.field_1352 - d.dir.field_1352 * 0.8, b.pos.field_1351 + 0.4,
                            b.pos.field_1350 - d.dir.field_1350 * 0.8, 1, 0.05, 0.05, 0.05, 0);
                if (k % 4 == 0) rt.soundAt(b.pos, class_3417.field_15233, 0.8f, 1.4f);
                return true;
            }
            // Flag 64 marks the blast as the ultimate, which also keeps onDealtHit from adding its
            // +5.
            blast(rt, b.pos.method_1031(0, 0.5, 0), BIG_R, BIG_DMG, 16, 2.0, 64);
            remove(b);
            s.big = null;
            return false;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // After a normal detonation s.big is already null, so only an interrupted run reaches
            // this dud; its Pressure is not returned.
            if (interrupted && s.big != null) {
                fizzle(rt, s.big.pos); // a cancelled run = a dud, no refund
                remove(s.big);
                s.big = null;
            }
        }
    }
}
