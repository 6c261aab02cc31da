/*
 * Runs a stand kit whose Providence meter grows as its tear attacks land, and which cancels the
 * next blow from any fighter it has marked. onDealtHit marks struck fighters in the per-runtime
 * State map, and tick expires those marks. onIncoming uses up a mark to cancel the attacker's
 * blow, stun them and record them in a spared map that mark checks before cutting again. The
 * falling bottle and the runaway cart each occupy a single slot in State. bottleTick and cartTick
 * advance them every tick, and shatter or endCart tears them down. onRemove clears the labels and
 * despawns whatever is still live.
 */
package com.beltania.kits.part7;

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
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * TICKET TO RIDE. PROVIDENCE: +5 per tear or blade that lands, +10 when a coincidence turns
 * a blow aside or a bottle lands.
 * TEAR-CUT: 4s mark from an unguarded tear or blade. The next blow a TEAR-CUT fighter throws
 * at her (not ultimates, binds or damage over time) is turned aside - no damage - and they
 * slip (4 stun, +10); they can't be TEAR-CUT again for 8s.
 */
public class TicketToRide extends StandKit {

    public static final String ID = "ticket_to_ride";
    /**
     * Both are durations in ticks. mark stores now + MARK_TICKS as a cut's expiry, and onIncoming
     * stores now + SPARED_TICKS as the tick before which mark refuses a slipped attacker.
     */
    static final int MARK_TICKS = 80, SPARED_TICKS = 160;
    /**
     * Each cost is checked in canStart and then spent through spendResource in start. The playbook
     * waits for BEES_COST + 15 = 35 before casting Bees.
     */
    static final float BOTTLE_COST = 20, BEES_COST = 20, ULT_COST = 60;
    /**
     * TEAR is used for the bursts and trickles on cut fighters and for the slip splash. DUST is
     * used for the cart's warning lane and the stumble puff.
     */
    static final class_2390 TEAR = new class_2390(new Vector3f(0.55f, 0.85f, 1f), 0.7f);
    static final class_2390 DUST = new class_2390(new Vector3f(0.7f, 0.6f, 0.45f), 1.2f);

    /**
     * Each key names one label slot on an entity, so a later Tags.show with the same key replaces
     * the label and Tags.clear removes it. K_MARK is the cut countdown, K_FALL the bottle warning,
     * K_CART the cart warning and hit, and K_SLIP the slip notice.
     */
    static final String K_MARK = "ttr_mark", K_FALL = "ttr_fall", K_CART = "ttr_cart", K_SLIP = "ttr_slip";
    static final double CART_SPEED = 1.0, CART_RUN = 16.0;

    /**
     * The bottle in flight. target is who carries the K_FALL warning. last is refreshed every tick
     * so bottleTick can still shatter at the final position once the projectile is gone. hit is
     * set when onDealtHit sees the projectile strike someone.
     */
    static final class Bottle { final StandProjectileEntity proj; final class_1309 target; class_243 last;
        boolean hit; Bottle(StandProjectileEntity proj, class_1309 target) { this.proj = proj; this.target = target; } }
    /**
     * A pending or running cart. It runs from the from point along the horizontal unit vector dir
     * and starts moving at tick startAt. Its damage is fixed at cast time, and body is spawned
     * only when the run begins. travelled counts blocks covered along dir, and hit holds entity
     * ids already struck, so each fighter is hit at most once per cart.
     */
    static final class Cart { final class_1309 target; final class_243 from, dir; final int startAt; final float damage;
        StandProjectileEntity body; double travelled; final Set<Integer> hit = new HashSet<>();
        Cart(class_1309 target, class_243 from, class_243 dir, int startAt, float damage) {
            this.target = target; this.from = from; this.dir = dir; this.startAt = startAt; this.damage = damage; } }
    /**
     * One State per runtime, from newState. marks maps a fighter to the tick its cut expires, and
     * spared maps a fighter to the tick before which it can't be cut. Only one bottle and one cart
     * exist at a time, and starting a new one replaces the old.
     */
    static final class State {
        final Map<class_1309, Integer> marks = new HashMap<>(), spared = new HashMap<>();
        Bottle bottle; Cart cart;
    }

    public TicketToRide() {
        super(ID, "Ticket to Ride");
        rig = RigFamily.OBJECT; heldGrip = new float[]{0, 14, 0, 0.55f};
        palette = new int[]{0x8FD8FF, 0xE8F6FF, 0xC9A64A, 0xFFFFFF};
        resourceName = "Providence"; resourceColor = 0xFF9FE0FF;
        resourceHow = "Providence fills as the world takes your side: +5 for every tear or blade "
                + "that lands, +10 when a coincidence turns a blow aside or a bottle lands. "
                + "Bottle 20, Bees 20, Runaway Cart 60.";
        role = "Defensive trickster / coincidence setplay";
        canonStats = "EEECEC";
        user = "Lucy Steel"; part = 7;
        plan = "Cut them with a tear and the next blow they throw at you is turned aside by a "
                + "coincidence and they slip - then drop a bottle, a swarm of bees or a runaway "
                + "cart on them.";

        // The three strikes carry no marking themselves. Marking and the +5 happen in onDealtHit's
        // non-projectile branch when the landed hit has flag bit 1 and not bit 64.
        ChainJab j = new ChainJab("Tear Cutter", 4, 6,
                Strike.of(1.3f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14706, 1.6f),
                Strike.of(1.3f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14706, 1.7f),
                Strike.of(1.8f).reach(2.8).stun(9).push(0.8).sound(class_3417.field_14706, 1.4f));
        j.info("3 tear-blade slashes, 1.3 / 1.3 / 1.8 dmg, 2.8 reach. Every unguarded "
                + "blade TEAR-CUTS them for 4 s (+5 Providence)");
        set(Slot.JAB, j);

        // The two Strike specs are the short-hold and full-hold ends that info quotes (2.6 dmg at
        // 3.2 reach up to 3.4 at 3.8). Its TEAR-CUT likewise comes from onDealtHit.
        ChargedStrike lance = new ChargedStrike("Tear Lance", 70, 14,
                Strike.of(2.6f).reach(3.2).stun(8).push(0.5),
                Strike.of(3.4f).reach(3.8).stun(12).push(1.0));
        lance.stamina = 10;
        lance.info = "Hold up to 14 ticks: the tears stretch into a lance, 2.6 to 3.4 dmg, "
                + "3.2-3.8 reach (12 stun at full). TEAR-CUTS on an unguarded hit";
        set(Slot.HEAVY, lance);

        set(Slot.SIGNATURE, new TearBlades());
        set(Slot.SPECIAL_1, new SpilledBottle());
        set(Slot.SPECIAL_2, new Bees());
        set(Slot.DEFENSIVE, new WellingTears());
        set(Slot.MOBILITY, new LuckyStumble());
        set(Slot.ULTIMATE, new RunawayCart());
    }

    /**
     * Every static helper casts rt.st() back to State, so they depend on this method having
     * supplied that state.
     */
    @Override public Object newState() { return new State(); }

    /**
     * A mark counts only while its stored expiry is strictly later than now. For example, a cut
     * made at tick 100 expires at 180: it is true at 179 and false at 180, even before tick has
     * removed the entry.
     */
    public static boolean marked(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st(); Integer u = s.marks.get(e);
        return u != null && u > rt.now() && BatchFUtil.live(e);
    }

    /**
     * Ignores null, the user, teammates, non-fighters and anyone still spared. Otherwise it
     * overwrites the expiry, so cutting an already-cut fighter restarts the 80 ticks rather than
     * stacking them.
     */
    static void mark(StandRuntime rt, class_1309 e) {
        if (e == null || e == rt.p || BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)) return;
        State s = (State) rt.st();
        // Example: a fighter who slipped at tick 200 is spared until 360, so a tear landing at 359
        // does nothing and one at 360 cuts again.
        if (s.spared.getOrDefault(e, 0) > rt.now()) return;  // SLIPPED: can't be cut again for 8s
        s.marks.put(e, rt.now() + MARK_TICKS);
        Tags.show(e, K_MARK, "TEAR-CUT " + BatchFUtil.wholeSecs(MARK_TICKS) + "s - NEXT BLOW TURNED",
                0xFF7CC8FF, 15);
        class_3218 l = rt.level();
        l.method_14199(TEAR, e.method_23317(), e.method_23318() + 1.4, e.method_23321(), 8, 0.25, 0.3, 0.25, 0.02);
    }

    /**
     * The map entry goes first, so marked turns false at once. The label is cleared only for an
     * entity that passes the same null and method_31481 guard used wherever labels are removed.
     */
    static void unmark(StandRuntime rt, class_1309 e) {
        ((State) rt.st()).marks.remove(e);
        if (e != null && !e.method_31481()) Tags.clear(e, K_MARK);
    }

    /**
     * Sweeps marks with an explicit iterator so expired entries can be removed mid-loop. An entry
     * is dropped once its expiry is at or before now, its fighter fails BatchFUtil.live, or the
     * fighter is in another level than rt.level(). The bottle and cart advance only after that
     * sweep.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        if (!s.marks.isEmpty()) {
            Iterator<Map.Entry<class_1309, Integer>> it = s.marks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<class_1309, Integer> en = it.next();
                class_1309 e = en.getKey();
                if (en.getValue() <= now || !BatchFUtil.live(e) || e.method_37908() != rt.level()) {
                    it.remove();
                    if (e != null && !e.method_31481()) Tags.clear(e, K_MARK);
                    continue;
                }
                // Every 10 ticks the label is rewritten with the time left. For example, 45
                // remaining ticks are passed to wholeSecs. Every 6 ticks one tear particle drips
                // above the fighter.
                if (now % 10 == 0) Tags.show(e, K_MARK, "TEAR-CUT "
                        + BatchFUtil.wholeSecs(en.getValue() - now) + "s - NEXT BLOW TURNED", 0xFF7CC8FF, 15);
                if (now % 6 == 0) rt.level().method_14199(TEAR, e.method_23317(),
                        e.method_23318() + 1.5, e.method_23321(), 1, 0.15, 0.1, 0.15, 0);
            }
        }
        bottleTick(rt, s, now);
        cartTick(rt, s, now);
    }

    /**
     * Projectile hits always return before the melee branch. The bottle is recognised by reference
     * against s.bottle.proj, and tear blades by the "ttr_tear" visual set in TearBlades.start, so
     * changing that string stops tears from cutting. A blocked tear still pays +5 but doesn't cut.
     * Any other projectile, such as a bee, does nothing here.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit h) {
        State s = (State) rt.st();
        if (h.via instanceof StandProjectileEntity sp) {
            if (s.bottle != null && sp == s.bottle.proj) {
                s.bottle.hit = true;
                shatter(rt, s, h.target.method_19538());
            } else if ("ttr_tear".equals(sp.visual())) {
                if (!h.blocked) mark(rt, h.target);
                rt.addResource(5);
            }
            return;
        }
        // The melee rule mirrors the tear rule: a guarded hit still adds 5 but never marks.
        if (h.has(1) && !h.has(64)) {
            if (!h.blocked) mark(rt, h.target);
            rt.addResource(5);
        }
    }

    /**
     * Returning true, as the inline note says, means the blow deals no damage. A marked attacker
     * is checked before the Welling Tears counter, so a blow that is turned aside never reaches
     * trigger. Hits with flag bit 64, 4096 or 32 skip the coincidence and fall through to the
     * counter, which applies the same exclusions.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit h) {
        class_1309 atk = h.attacker;
        if (atk != null && atk != rt.p && marked(rt, atk)
                && !h.has(64) && !h.has(4096) && !h.has(32)) {
            // Removing the mark and then recording the spared expiry means this fighter can
            // neither cause a second coincidence nor be cut again for SPARED_TICKS. In the worked
            // case, a slip at tick 200 blocks new cuts until 360.
            unmark(rt, atk);  // the cut is used up
            int now = rt.now();
            State s = (State) rt.st(); s.spared.put(atk, now + SPARED_TICKS);
            Status.of(atk).stun(now, 4);
            Tags.show(atk, K_SLIP, "SLIPPED!", 0xFF7CC8FF, 16);
            class_3218 l = rt.level();
            l.method_14199(TEAR, atk.method_23317(), atk.method_23318() + 0.1, atk.method_23321(), 14, 0.5, 0.05, 0.5, 0.02);
            l.method_14199(class_2398.field_11202, atk.method_23317(), atk.method_23318() + 0.1,
                    atk.method_23321(), 12, 0.4, 0.05, 0.4, 0.1);
            rt.soundAt(atk.method_19538(), class_3417.field_15095, 1f, 1.4f);
            rt.soundAt(atk.method_19538(), class_3417.field_15081, 0.6f, 1.6f);
            rt.addResource(10);
            Net.cue(rt.p, 804, 0, 0, 0, atk.method_5628());
            // The attacker gets its own cue, carrying rt.p's id, only when it is a class_3222.
            if (atk instanceof class_3222 sp) Net.cue(sp, 804, 0, 1, 0, rt.p.method_5628());
            return true;  // no damage
        }
        if (rt.action instanceof WellingTears w) w.trigger(rt, h);
        return false;
    }

    /**
     * Returns early for a runtime that never received state. Otherwise it clears every cut label
     * and the marks map, despawns a falling bottle and lifts its K_FALL warning, then ends any
     * cart through endCart.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        for (class_1309 e : s.marks.keySet()) if (e != null && !e.method_31481()) Tags.clear(e, K_MARK);
        s.marks.clear();
        if (s.bottle != null) {
            if (!s.bottle.proj.method_31481()) s.bottle.proj.method_31472();
            if (s.bottle.target != null && !s.bottle.target.method_31481())
                Tags.clear(s.bottle.target, K_FALL);
        }
        s.bottle = null;
        endCart(s);
    }

    /**
     * Records last every tick while the projectile exists, so the final position is kept. If the
     * projectile vanishes without a hit, the spill happens there. If it vanished before any
     * position was recorded (last still null), nothing shatters. Either way the slot is emptied.
     */
    static void bottleTick(StandRuntime rt, State s, int now) {
        Bottle b = s.bottle;
        if (b == null) return;
        if (b.proj.method_31481()) {                        // gone without hitting anyone: shatters where it was
            if (!b.hit && b.last != null) shatter(rt, s, b.last);
            s.bottle = null;
            return;
        }
        b.last = b.proj.method_19538();
        // Every other tick eight points at 45-degree steps mark a 0.9-radius ring on the floor
        // under the bottle. For example, i = 2 gives angle pi/2, an offset of (0, 0.9) in x and z.
        if (now % 2 == 0) {                                  // the spill circle, telegraphed
            class_243 f = BatchFUtil.floor(rt, b.last);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                rt.level().method_14199(class_2398.field_11251, f.field_1352 + Math.cos(a) * 0.9,
                        f.field_1351 + 0.05, f.field_1350 + Math.sin(a) * 0.9, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * The slot is emptied before anything else, so neither bottleTick nor onDealtHit can process
     * this bottle a second time. Victims are fighters in a 1.6 sphere centred 0.6 above the floor
     * point. Each landed hit adds 10, so two fighters caught in one spill add 20. A cut is only
     * read here, not used up, so a victim stays TEAR-CUT afterwards. The splash and sound play
     * even when nobody is hit.
     */
    static void shatter(StandRuntime rt, State s, class_243 at) {
        Bottle b = s.bottle;
        s.bottle = null;
        if (b != null && b.target != null && !b.target.method_31481())
            Tags.clear(b.target, K_FALL);
        class_3218 l = rt.level();
        class_243 f = BatchFUtil.floor(rt, at);
        for (class_1309 e : Hitbox.sphere(l, rt.p, f.method_1031(0, 0.6, 0), 1.6)) {
            if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)) continue;
            boolean cut = marked(rt, e);
            // ground spill: 2 dmg, 10 stun (14 + a shard in the eye when they're TEAR-CUT)
            Hit h = Hit.of(rt.p, e, 2).stun(cut ? 14 : 10).flags(2048).slot(Slot.SPECIAL_1);
            h.origin = f;
            if (Combat.hit(h)) {
                rt.addResource(10);
                // Only a TEAR-CUT victim whose hit landed gets this added class_1293, with
                // duration argument 30.
                if (cut) e.method_6092(new class_1293(class_1294.field_5919, 30, 0, false, false, true));
                Tags.show(e, K_SLIP, cut ? "SLIPPED - SHARD IN THE EYE" : "SLIPPED!", 0xFF7CC8FF, 20);
            }
        }
        l.method_14199(class_2398.field_11202, f.field_1352, f.field_1351 + 0.2, f.field_1350,
                30, 0.7, 0.1, 0.7, 0.15);
        l.method_14199(class_2398.field_11205, f.field_1352, f.field_1351 + 0.3, f.field_1350,
                14, 0.5, 0.2, 0.5, 0.2);
        rt.soundAt(f, class_3417.field_15081, 1.4f, 1f);
    }

    /**
     * Empties the slot first, then despawns a live body and lifts the target's warning. When no
     * cart exists it just leaves the slot null.
     */
    static void endCart(State s) {
        Cart c = s.cart;
        s.cart = null;
        if (c == null) return;
        if (c.body != null && !c.body.method_31481()) c.body.method_31472();
        if (c.target != null && !c.target.method_31481()) Tags.clear(c.target, K_CART);
    }

    /**
     * Before startAt, every other tick lays 17 dust points along the lane (d from 0 to 16
     * inclusive). It plays the rumble when the ticks left are a multiple of 5. With TELL at 16,
     * that is at 15, 10 and 5 remaining if the tick runs at each of those.
     */
    static void cartTick(StandRuntime rt, State s, int now) {
        Cart c = s.cart;
        if (c == null) return;
        class_3218 l = rt.level();
        if (now < c.startAt) {                              // the warning lane
            if (now % 2 == 0) for (double d = 0; d <= 16; d += 1) {
                class_243 pt = c.from.method_1019(c.dir.method_1021(d));
                l.method_14199(DUST, pt.field_1352, pt.field_1351 + 0.1, pt.field_1350, 1, 0.3, 0, 0.3, 0);
            }
            if ((c.startAt - now) % 5 == 0) rt.soundAt(c.from, class_3417.field_14987, 1.4f, 0.6f);
            return;
        }
        // The body is spawned on the first tick at or after startAt. Its position is overwritten
        // every tick from travelled, so the lane geometry, not the projectile's own flight, sets
        // the path.
        if (c.body == null) {
            StandProjectileEntity b = Shots.projectile(rt, "ttr_cart", 0, 0);
            b.launch(c.from.method_1031(0, 0.1, 0), c.dir, 1.0);
            b.method_5875(true);
            b.life = 20;
            b.setState(2);
            b.size(1.6f);
            l.method_8649(b);
            c.body = b;
            rt.soundAt(c.from, class_3417.field_14987, 1.6f, 0.8f);
        }
        // The cart advances exactly one block per tick. prev is the start of this tick's step and
        // at is its end, so after 16 ticks it has covered the whole lane.
        class_243 prev = c.from.method_1019(c.dir.method_1021(c.travelled));
        c.travelled += 1.0;
        class_243 at = c.from.method_1019(c.dir.method_1021(c.travelled));
        if (!c.body.method_31481()) {
            c.body.method_5814(at.field_1352, at.field_1351 + 0.1, at.field_1350);
            c.body.method_18799(c.dir.method_1021(1.0));
        }
        l.method_14199(class_2398.field_11204, at.field_1352, at.field_1351 + 0.2, at.field_1350,
                2, 0.4, 0.1, 0.4, 0.01);
        // The capsule starts at prev, 0.8 above the floor, and runs along dir, covering the step
        // just taken.
        for (class_1309 e : Hitbox.capsule(l, rt.p, prev.method_1031(0, 0.8, 0), c.dir, 1.0, 1.2)) {
            // HashSet.add returns false for an id already present, so a fighter standing in the
            // lane is struck only on the first step that reaches them.
            if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e) || !c.hit.add(e.method_5628())) continue;
            // Flags 2112 combine bits 2048 and 64. Bit 64 keeps this hit out of onDealtHit's melee
            // mark branch if the hit reaches that hook.
            Hit h = Hit.of(rt.p, e, c.damage).stun(16).push(1.6, 0.35).dir(c.dir)
                    .flags(2112).slot(Slot.ULTIMATE);
            h.origin = prev;
            Combat.hit(BatchFUtil.safe(h));
            rt.soundAt(e.method_19538(), class_3417.field_14562, 1.4f, 0.8f);
            Tags.show(e, K_CART, "RUN OVER!", 0xFFFF5A5A, 20);
        }
        // The run stops after 16 blocks, or earlier when Hitbox.blockHit finds a block just ahead.
        // endCart then despawns the body.
        if (c.travelled >= 16.0 || Hitbox.blockHit(l, at.method_1031(0, 0.6, 0), c.dir, 0.8, rt.p) != null) {
            l.method_14199(class_2398.field_11236, at.field_1352, at.field_1351 + 0.5, at.field_1350, 1, 0, 0, 0, 0);
            rt.soundAt(at, class_3417.field_14742, 1.2f, 0.9f);
            endCart(s);
        }
    }

    static final class TearBlades extends Move {
        TearBlades() {
            super("Tear Blades", 55);
            stamina = 6;
            info = "Throw 2 tear blades (1.0 dmg each, 4 stun; they fall apart on contact). "
                    + "An unguarded blade TEAR-CUTS them for 4 s (+5 Providence). "
                    + "Divine Protection: the next blow a TEAR-CUT fighter throws at you "
                    + "(not ultimates, binds or damage over time) is turned aside - no "
                    + "damage - and they slip (4 stun, +10 Providence); that uses the cut "
                    + "up, and they can't be TEAR-CUT again for 8 s";
        }
        /**
         * Two blades leave from 0.6 ahead of the eyes and 0.15 lower, at spreads of -4 and 4, each
         * with damage 1, stun 4 and a life of 22. Their "ttr_tear" visual is what onDealtHit keys
         * on.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(8);
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.15, 0);
            for (int i = 0; i < 2; i++) {
                StandProjectileEntity t = Shots.projectile(rt, "ttr_tear", 1f, 4);
                t.life = 22;
                t.push = 0.1;
                Shots.fire(rt, t, from, Shots.spread(rt.look(), i == 0 ? -4 : 4, 0), 2.2);
            }
            rt.sound(class_3417.field_14834, 0.6f, 1.8f);
            rt.sound(class_3417.field_15001.comp_349(), 0.5f, 1.9f);
            return false;
        }
    }

    static final class SpilledBottle extends Move {
        SpilledBottle() {
            super("Spilled Bottle", 140);
            stamina = 6;
            resourceCost = BOTTLE_COST;
            info = "20 Providence. On the one you face within 12: a bottle appears 5 blocks over "
                    + "them (LOOK OUT ABOVE, a shadow on the floor) and falls for about 13 ticks. "
                    + "It breaks on whoever it hits or within 1.5 of where it lands: they slip on "
                    + "the spill, 2 dmg and 10 stun; TEAR-CUT, they also catch a shard in the eye "
                    + "(14 stun, 1.5 s blind). Step out from under it. Nobody there: nothing "
                    + "spent, 1 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < BOTTLE_COST) { rt.deny("Needs 20 Providence"); return false; }
            return true;
        }
        /**
         * The target is found before anything is spent. With nobody there, the move gives 8
         * recovery, a 20-tick cooldown and a denial, and the Providence stays. A bottle already
         * falling is discarded and replaced, so only one is ever in the air. The new one starts 5
         * blocks over the target and is fired straight down at 0.12 with gravity 0.04 and a life
         * of 40.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 e = BatchFUtil.findTarget(rt, 12, 30);
            rt.anim(11);
            if (e == null) {
                rt.recover(8);
                BatchFUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                rt.deny("Nobody there for the world to trip");
                return false;
            }
            if (!rt.spendResource(BOTTLE_COST)) return false;
            if (s.bottle != null && !s.bottle.proj.method_31481()) s.bottle.proj.method_31472();
            class_243 at = e.method_19538().method_1031(0, 5, 0);
            StandProjectileEntity p = Shots.projectile(rt, "ttr_bottle", 0, 0);
            p.gravity = 0.04;
            p.life = 40;
            Shots.fire(rt, p, at, new class_243(0, -1, 0), 0.12);
            s.bottle = new Bottle(p, e);
            Tags.show(e, K_FALL, "LOOK OUT ABOVE!", 0xFF7CC8FF, 16);
            rt.soundAt(at, class_3417.field_14826, 1.2f, 1.2f);
            return false;
        }
    }

    static final class Bees extends Move {
        Bees() {
            super("Bees", 160);
            stamina = 6;
            resourceCost = BEES_COST;
            info = "20 Providence: 3 bees chase the one you face (12 blocks; slow - sprint "
                    + "away or guard them): 0.6 dmg a sting, 3 stun. They turn twice as "
                    + "sharply on a TEAR-CUT target. Nobody in front: they fly straight";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < BEES_COST) { rt.deny("Needs 20 Providence"); return false; }
            return true;
        }
        /**
         * Unlike the bottle and the cart, Bees spends before looking for a target, so a cast at
         * nobody still costs 20. The cut check happens once here, so a mark gained mid-flight
         * doesn't sharpen the turning.
         */
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(BEES_COST)) return false;
            class_1309 e = BatchFUtil.findTarget(rt, 12, 35);
            boolean cut = e != null && marked(rt, e);
            class_243 base = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6))
                    .method_1031(0, 1.2, 0);
            for (int i = 0; i < 3; i++) {
                // The offsets are in world axes, not relative to facing. i = 0, 1, 2 give x of
                // -0.5, 0, 0.5, with the middle bee 0.3 higher.
                class_243 from = base.method_1031((i - 1) * 0.5, (i % 2) * 0.3, 0);
                StandProjectileEntity b = Shots.projectile(rt, "ttr_bee", 0.6f, 3);
                b.life = 80;        // ~4s
                b.push = 0.05;
                if (e != null) {
                    b.homing = e;
                    b.homingDegPerTick = cut ? 16f : 8f;   // twice as sharp on a TEAR-CUT target
                }
                class_243 dir = e != null
                        ? e.method_5829().method_1005().method_1020(from) : rt.look();
                // The second spread argument is -20, 0 and 20 for the three bees. With a target,
                // each bee is aimed from its own spawn point.
                Shots.fire(rt, b, from, Shots.spread(dir, (i - 1) * 20, -8), 0.3);
            }
            rt.anim(11);
            rt.sound(class_3417.field_20610, 1.2f, 1f);
            return false;
        }
    }

    static final class WellingTears extends Move {
        WellingTears() {
            super("Welling Tears", 100);
            info = "10-tick window: the next hit (not binds, ultimates or damage over "
                    + "time) is halved and whoever threw it is TEAR-CUT for 4 s - so "
                    + "the blow after that is turned aside. Whiff = 14 recovery";
        }
        /**
         * ActionData.reset clears flag, so every cast opens a fresh one-use window.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(6);
            rt.sound(class_3417.field_15126, 0.7f, 1.8f);
            return true;
        }
        /**
         * The action lasts through t = 10 while waiting. At t = 11 an untouched window costs 14
         * recovery and the action ends. After a trigger it runs on to t = 12.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);     // nothing came
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Fires at most once per window (flag) and only while actionT is 10 or less. It skips hits
         * with bits 64, 4096 and 32, the same exclusions as the coincidence. It halves the
         * incoming Hit in place, and onIncoming then returns false so the reduced hit goes ahead.
         * The mark is scheduled one tick later and still obeys mark's spared rule. Because the
         * coincidence check has already run, this blow is only halved and the attacker's next blow
         * is the one turned aside.
         */
        void trigger(StandRuntime rt, Hit h) {
            ActionData d = ActionData.of(rt);
            if (d.flag || rt.actionT > 10) return;
            if (h.has(64) || h.has(4096) || h.has(32)) return;
            d.flag = true;
            h.damage *= 0.5f;
            rt.sound(class_3417.field_14834, 1f, 1.6f);
            class_1309 atk = h.attacker;
            if (atk != null && atk != rt.p && atk.method_5805())
                rt.schedule(1, () -> mark(rt, atk));
        }
    }

    static final class LuckyStumble extends Move {
        LuckyStumble() {
            super("Lucky Stumble", 60);
            stamina = 10;
            info = "A 4-5 block stumble the way you're moving (forward if standing still)";
        }
        /**
         * Uses only the horizontal part of moveVec. If its squared length is 0.001 or less (or
         * moveVec is null), it falls back to flatLook. Either way the push is 0.9 along the unit
         * direction plus 0.2 upward.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 0.9, 0.2, dir.field_1350 * 0.9));
            rt.anim(20);
            rt.sound(class_3417.field_15181, 1f, 0.9f);
            rt.particles(DUST, rt.p.method_19538().method_1031(0, 0.1, 0), 6, 0.3, 0.01);
            return false;
        }
    }

    static final class RunawayCart extends Move {
        static final int TELL = 16;
        RunawayCart() {
            super("Runaway Cart", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Providence. On the one you face within 14: a 16-block lane of dust "
                    + "appears across them (RUNAWAY CART, they're warned) and 16 ticks later "
                    + "a cart comes down it: 7 dmg, 16 stun and a shove (9 dmg if they're "
                    + "TEAR-CUT) to anyone in the lane. Step off the lane. Nobody there: nothing "
                    + "spent, 5 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Providence"); return false; }
            return true;
        }
        /**
         * Builds the lane through the target at right angles to the user-to-target line. For
         * example, with the target due +x, to = (1,0,0) and side = (0,0,1). safeDistance measures
         * up to 8 of room each way. The cart starts on the roomier side and runs toward the other:
         * l1 = 8 and l2 = 3 give dir = -side, with from 8 blocks along +side. The 16-block run
         * then passes the target at its halfway point.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 e = BatchFUtil.findTarget(rt, 14, 40);
            rt.anim(11);
            if (e == null) {
                rt.recover(10);
                BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody there for the cart to find");
                return false;
            }
            class_3218 l = rt.level();
            // lane across them perpendicular to her line; run from whichever side has road
            class_243 to = e.method_19538().method_1020(rt.p.method_19538());
            to = new class_243(to.field_1352, 0, to.field_1350);
            to = to.method_1027() < 1e-4 ? rt.flatLook() : to.method_1029();
            class_243 side = new class_243(-to.field_1350, 0, to.field_1352);
            double l1 = BatchFUtil.safeDistance(l, e.method_19538(), side, 8);
            double l2 = BatchFUtil.safeDistance(l, e.method_19538(), side.method_1021(-1), 8);
            class_243 dir = l1 >= l2 ? side.method_1021(-1) : side;
            double back = Math.max(l1, l2);
            class_243 from = BatchFUtil.floor(rt, e.method_19538().method_1020(dir.method_1021(Math.max(0.5, back))));
            // Spending happens only after a target is found and the lane is built. endCart then
            // drops any earlier cart before the new one is stored.
            if (!rt.spendResource(ULT_COST)) return false;
            endCart(s);
            // Damage is fixed now. A target cut at cast time takes 9, and one cut later during the
            // 16-tick warning still takes 7.
            float dmg = marked(rt, e) ? 9f : 7f;
            s.cart = new Cart(e, from, dir, rt.now() + TELL, dmg);
            Tags.show(e, K_CART, "RUNAWAY CART!", 0xFFFF5A5A, 22);
            BatchFUtil.cueNear(l, e.method_19538(), 6, 803, 16, 0, 0, rt.p.method_5628());
            rt.windup(10);
            rt.recover(10);
            return false;
        }
    }

    /**
     * Scripts the npc Playbook. Tears are weighted toward uncut targets, and the bottle toward cut
     * or busy ones. Bees need a cut target plus 35 meter. The defensive counter is used only
     * against uncut melee, and the ultimate waits for target health under 0.6 or a stunned target.
     */
    @Override public com.beltania.npc.Playbook playbook() {
        return new com.beltania.npc.Playbook("Cut them with tears from range so their next blow is turned aside; slash when they come in; drop a bottle or bees on a cut target; the runaway cart to finish")
                .range(4.5).mobility(0.7f)
                .opt(com.beltania.npc.Opt.tap(Slot.SIGNATURE).range(2, 12).lead(2.2).weight(4)
                        .when(c -> !npcCut(c)).note("tears"))
                .opt(com.beltania.npc.Opt.tap(Slot.SIGNATURE).range(3, 12).lead(2.2).weight(1).spacing(20))
                .opt(com.beltania.npc.Opt.tap(Slot.JAB).range(0, 2.8).weight(3))
                .opt(com.beltania.npc.Opt.hold(Slot.HEAVY, 14).range(0, 3.8).weight(3).after(Slot.JAB, 14))
                .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_1).range(2, 12).weight(5)
                        .when(c -> c.meter() >= BOTTLE_COST && (npcCut(c) || c.targetBusy())).note("bottle"))
                .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_2).range(3, 12).weight(3)
                        .when(c -> c.meter() >= BEES_COST + 15 && npcCut(c)).note("bees"))
                .opt(com.beltania.npc.Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() && !npcCut(c)))
                .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).range(0, 2.5).away().when(c -> !npcCut(c) && c.closing()).note("stumble back to throw"))
                .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).escape())
                .opt(com.beltania.npc.Opt.tap(Slot.ULTIMATE).range(3, 14).weight(10)
                        .when(c -> c.meter() >= ULT_COST && (c.targetHp() < 0.6f || c.targetStunned())).note("runaway cart"));
    }

    /**
     * Uses the same marked check as the kit, so the playbook sees a cut expire on exactly the same
     * tick the coincidence stops working.
     */
    static boolean npcCut(com.beltania.npc.Ctx c) { return c.target != null && marked(c.rt, c.target); }
}
