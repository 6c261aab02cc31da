/*
 * Runs a balloon-themed kit: its moves launch homing projectiles ("dogs" and swans), plant floor
 * traps, drop a shutter on a spot, open a damage-halving counter window, and lift the user. Every
 * move and hook keeps its shared data in one State object from newState, fetched by casting
 * rt.st(). tick runs dogTick, nailTick and trapTick in that order each tick. Dogs, swans, touches
 * and traps all call embed, which stores a timed nail per target; nailTick chips damage while the
 * nail lasts and calls revert when its tick arrives, and onDealtHit reverts it early on a bop.
 * onRemove takes down dogs, traps and the shutter, and clears nail slows and tags.
 */
package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

// Tubular Bells - the balloon kit. Every balloon that lands leaves a nail inside;
// the nail turns back into metal after 3 s, or at once when a bop lands on them.
public class TubularBells extends StandKit {
    /**
     * Shared effect settings passed to method_14199 throughout: RUST goes with nails, pops,
     * reverts and inflating, and SKY with trap glints, trap pops and the shutter's shadow ring.
     */
    static final class_2390 RUST = new class_2390(new Vector3f(0.75f, 0.42f, 0.26f), 0.8f);
    static final class_2390 SKY = new class_2390(new Vector3f(0.55f, 0.80f, 0.95f), 0.7f);
    /**
     * One id serves to apply the nail slow in embed and to remove it in nailTick, revertNow and
     * onRemove, so every removal path must use this same key.
     */
    static final class_2960 SLOW_ID = BatchCUtil.id("tubular_bells_nail");
    /**
     * Tag keys shown over other fighters; each Tags.clear call must use the same key that was
     * shown, e.g. Guillotine.end clears K_GUILLOTINE on the target that start tagged.
     */
    static final String K_SCENT = "tb_scent", K_NAIL = "tb_nail", K_GUILLOTINE = "tb_guillotine";

    /**
     * Breath costs; canStart checks them and the moves spend them. The playbook asks for 10 more
     * than the cost before using swans or traps, so the AI keeps a reserve.
     */
    static final float DOG_COST = 15, SWAN_COST = 25, TRAP_COST = 15, ULT_COST = 60;
    /**
     * Caps checked only where a move spawns: at the cap, BalloonDog pops the oldest dog and
     * ScrewTrap removes the oldest trap, both found at index 0.
     */
    static final int MAX_DOGS = 3, MAX_TRAPS = 2;
    /**
     * Durations in ticks, compared with rt.now(). At 20 ticks a second, DOG_LIFE 160 is 8 s,
     * NAIL_LIFE 60 is 3 s and TRAP_LIFE 400 is 20 s. TRAP_ARM is the delay before a trap can
     * spring.
     */
    static final int DOG_LIFE = 160, NAIL_LIFE = 60, TRAP_ARM = 15, TRAP_LIFE = 400;
    /**
     * Windup lengths: BalloonDog fires at tick INFLATE, the shutter starts falling at DROP_TELL,
     * and the pack launches at PACK_TELL.
     */
    static final int INFLATE = 10, DROP_TELL = 14, PACK_TELL = 20;
    /**
     * SHUTTER_R is the horizontal reach of the shutter, widened by half the victim's width.
     * TOUCH_R is the largest distance from a striker's hitbox centre to a dog that still counts as
     * touching it. The two speeds are re-applied to dogs every tick.
     */
    static final double SHUTTER_R = 1.9, DOG_SPEED = 0.26, PACK_SPEED = 0.27, TOUCH_R = 3.2;
    /**
     * REVERT_DMG is used by revert; TOUCH_DMG by the delayed hit in struck; the rest are
     * projectile, trap and shutter damages passed to their hits.
     */
    static final float REVERT_DMG = 2.6f, DOG_DMG = 2.6f, TOUCH_DMG = 1, PACK_DMG = 1.2f,
        SWAN_DMG = 1.6f, TRAP_DMG = 2.5f, SHUTTER_DMG = 4.8f;

    /**
     * A dog pairs its projectile with a separate hurtbox that dogTick moves along under it. scent
     * is null when no target was found, and then the dog flies straight with no homing.
     */
    static final class Dog {
        final StandProjectileEntity balloon; final BatchCUtil.Body body; final class_1309 scent; final double speed;
        Dog(StandProjectileEntity b, BatchCUtil.Body body, class_1309 scent, double speed) {
            this.balloon = b; this.body = body; this.scent = scent; this.speed = speed;
        }
    }

    /**
     * armedAt and until are absolute ticks, set to now + TRAP_ARM and now + TRAP_LIFE when the
     * trap is placed. at is the floor point; the screw is pinned 0.35 above it.
     */
    static final class Trap {
        final class_243 at; final StandProjectileEntity screw; final BatchCUtil.Body body; final int armedAt, until;
        Trap(class_243 at, StandProjectileEntity screw, BatchCUtil.Body body, int armedAt, int until) {
            this.at = at; this.screw = screw; this.body = body; this.armedAt = armedAt; this.until = until;
        }
    }

    /**
     * One per runtime. Both lists are appended in spawn order, so index 0 is always the oldest,
     * and that is the one the caps evict.
     */
    static final class State {
        final List<Dog> dogs = new ArrayList<>();
        final List<Trap> traps = new ArrayList<>();
        /**
         * A second embed on the same entity overwrites the value, so the nail's 60-tick count
         * restarts rather than stacking.
         */
        final Map<class_1309, Integer> nails = new HashMap<>();   // who -> tick it reverts
        /**
         * Absolute tick at which the cushion window closes; 0 means closed. onIncoming and
         * BalloonCushion.end both reset it to 0.
         */
        int counterUntil;
        /**
         * Guillotine.start removes any earlier shutter before storing a new one, so at most one is
         * tracked.
         */
        StandProjectileEntity shutter;
    }

    /**
     * Fills StandKit's display fields, then binds one move per slot. The jab is a three-strike
     * chain whose hits feed onDealtHit's bop branch.
     */
    public TubularBells() {
        super("tubular_bells", "Tubular Bells");
        rig = RigFamily.SWARM; swarmUnits = 3;
        palette = new int[]{0xB5653A, 0x7EC8F0, 0xFFF2A0, 0xFFFFFF};
        resourceName = "Breath"; resourceColor = 0xFF9AD6F5;
        extraName = "Balloons";
        resourceHow = "Breath comes back as your balloons land: +8 when a balloon burrows into someone (+6 when a screw trap springs, or when a struck dog bursts into whoever touched it), +3 for each blow of yours. A balloon dog costs 15, the swans 25, a screw trap 15, the pack 60.";
        role = "Setplay / hunting balloons";
        canonStats = "DDDAEB";
        user = "Mike O."; part = 7;
        plan = "Blow nails into balloon dogs that hunt one fighter, screw traps where they'll step, and drop the shutter on whoever stops to pop them.";

        set(Slot.JAB, new ChainJab("Balloon Bop", 3, 5,
            Strike.of(1.6f).reach(3).stun(6).push(0.4).sound(class_3417.field_14628, 1.4f),
            Strike.of(1.7f).reach(3).stun(7).push(0.4).sound(class_3417.field_14628, 1.2f),
            Strike.of(2.2f).reach(3).stun(10).push(0.9).sound(class_3417.field_14999, 1.4f))
            .info("3 springy bops from the balloon dogs, 1.6 / 1.7 / 2.2 dmg, 3 reach (+3 Breath a hit); a bop on someone with a nail inside turns it back into metal at once (2.6 dmg)"));

        set(Slot.HEAVY, new Guillotine());
        set(Slot.SIGNATURE, new BalloonDog());
        set(Slot.SPECIAL_1, new BalloonSwans());
        set(Slot.SPECIAL_2, new ScrewTrap());
        set(Slot.DEFENSIVE, new BalloonCushion());
        set(Slot.MOBILITY, new BalloonFloat());
        set(Slot.ULTIMATE, new BalloonPack());
    }

    /**
     * Every other method casts rt.st() to State, so the runtime's state must be the object created
     * here.
     */
    @Override public Object newState() { return new State(); }

    // --- queries ---
    /** Does {@code e} have a nail inside right now */
    public static boolean nailIn(StandRuntime rt, class_1309 e) {
        // A nail counts as inside only while its stored tick is later than now. At now == until
        // this returns false, the same tick on which nailTick reverts it.
        Integer until = ((State) rt.st()).nails.get(e);
        return until != null && until > rt.now();
    }

    /** The first balloon dog's hurtbox, or null with no dogs out */
    public static class_1297 dogBody(StandRuntime rt) {
        // Dogs are appended in addDog, so this is the oldest dog's hurtbox.
        State s = (State) rt.st();
        return s.dogs.isEmpty() ? null : s.dogs.get(0).body;
    }

    public static int dogs(StandRuntime rt) { return ((State) rt.st()).dogs.size(); }

    /**
     * The kit's extra counter (named "Balloons" in the constructor) is the live dog count.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).dogs.size(); }

    // --- balloons ---

    static StandProjectileEntity launchBalloon(StandRuntime rt, String visual, float dmg, int stun,
        class_243 from, class_243 dir, double speed, class_1309 scent, float turn, int life) {
        // Every balloon gets zero gravity and a push of 0.2. Homing is set only when scent is
        // non-null, turning at most turn degrees a tick: 10 for dogs, 4 for swans.
        StandProjectileEntity b = Shots.projectile(rt, visual, dmg, stun);
        b.life = life; b.push = 0.2; b.gravity = 0;
        if (scent != null) { b.homing = scent; b.homingDegPerTick = turn; }
        Shots.fire(rt, b, from, dir, speed);
        return b;
    }

    /** a balloon dog (or pack dog): floats after {@code scent}, hurtbox rides on it */
    static void addDog(StandRuntime rt, State s, class_1309 scent, class_243 from, class_243 dir,
        float dmg, double speed, boolean ult) {
        // Dogs always carry 8 stun and DOG_LIFE ticks of life; only damage and speed differ
        // between a plain dog and a pack dog.
        StandProjectileEntity b = launchBalloon(rt, "tb_balloon_dog", dmg, 8, from, dir, speed,
            scent, 10, DOG_LIFE);
        if (ult) b.flags(64);
        // The hurtbox callback has to exist before the Dog does. The one-slot array lets the
        // lambda read the Dog once it is assigned, and struck returns on a null dog if the
        // callback fires before that.
        final Dog[] self = new Dog[1];
        // The hurtbox starts 0.35 below the launch point, the same offset dogTick keeps each tick.
        BatchCUtil.Body body = BatchCUtil.hurtbox(rt, from.method_1023(0, 0.35, 0), 0.45f,
            (by) -> struck(rt, self[0], by));
        self[0] = new Dog(b, body, scent, speed);
        s.dogs.add(self[0]);
        // The scent tag is shown first, then tellScent sends the hunted player the updated count,
        // including the new dog.
        if (scent != null) {
            Tags.show(scent, K_SCENT, "BALLOON ON YOUR SCENT - POP IT", 0xFF7CC8FF, 20);
            tellScent(rt, s, scent);
        }
    }

    /** a struck dog bursts, and burrows into whoever struck it from close by */
    static void struck(StandRuntime rt, Dog d, class_1309 by) {
        // A missing or already-removed dog does nothing, so repeated strikes on one hurtbox pop it
        // and reward the owner only once.
        if (d == null) return;
        State s = (State) rt.st();
        if (!s.dogs.contains(d)) return;
        // The balloon's position is read before pop removes it. If the balloon is already gone, at
        // is null and no touch can count.
        class_243 at = d.balloon != null && !d.balloon.method_31481() ? d.balloon.method_19538() : null;
        // A touch needs an enemy striker other than the owner, alive, with its hitbox centre
        // within TOUCH_R of the balloon. A striker 2.5 blocks away gets the nail; one 4 blocks
        // away only pops the dog.
        boolean touched = at != null && by != null && by != rt.p && BatchCUtil.enemy(rt.p, by)
            && BatchCUtil.live(by)
            && by.method_5829().method_1005().method_1022(at) <= TOUCH_R;
        // The dog always pops loudly, whether or not the striker touched it.
        pop(rt, d, true);
        if (!touched) return;
        // and it burrows into whoever touched it - a tick after the strike
        rt.schedule(1, () -> {
            if (!BatchCUtil.live(by)) return;
            // Touch hit: TOUCH_DMG 1 with 4 stun. The nail, the +6 Breath and the tag follow only
            // when the hit lands and is not blocked.
            Hit h = Hit.of(rt.p, by, TOUCH_DMG).slot(Slot.SIGNATURE).stun(4).flags(2048);
            h.origin = at;
            if (Combat.hit(BatchCUtil.safe(h)) && !h.blocked) {
                embed(rt, by);
                rt.addResource(6);
                Tags.show(by, K_NAIL, "TOUCHED IT - NAIL INSIDE", 0xFFFF5A5A, 20);
            }
        });
    }

    /** pop a dog (popping itself leaves no nail) */
    static void pop(StandRuntime rt, Dog d, boolean loud) {
        // List.remove returns false for a dog that is not listed, so a second pop of the same dog
        // is a no-op: no effects, no entity removal, no recount.
        if (d == null) return;
        State s = (State) rt.st();
        if (!s.dogs.remove(d)) return;
        // Sound and effects play only for loud pops whose balloon still exists; clearDogs pops
        // quietly.
        if (loud && d.balloon != null && !d.balloon.method_31481()) {
            class_243 p = d.balloon.method_19538();
            rt.level().method_14199(RUST, p.field_1352, p.field_1351, p.field_1350, 14, 0.25, 0.25, 0.25, 0.08);
            rt.level().method_14199(class_2398.field_11205, p.field_1352, p.field_1351, p.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
            rt.soundAt(p, class_3417.field_14917, 0.9f, 1.9f);
            rt.soundAt(p, class_3417.field_24061, 0.6f, 1.8f);
        }
        BatchCUtil.remove(d.balloon);
        BatchCUtil.remove(d.body);
        // The scent count is taken after removal, so it already excludes this dog.
        if (d.scent != null) tellScent(rt, s, d.scent);
    }

    /**
     * Runs only when the scent is a class_3222. It counts the dogs still listed with that scent
     * and sends the number through cue, so callers must update the list before calling. At zero it
     * clears the scent tag.
     */
    static void tellScent(StandRuntime rt, State s, class_1309 scent) {
        if (scent instanceof class_3222 sp) {
            int n = 0;
            for (Dog x : s.dogs) if (x.scent == scent) n++;
            // tell the hunted player how many dogs are on their scent
            BatchCUtil.cue(sp, 748, n, 0, 0, rt.p.method_5628());
            if (n == 0) Tags.clear(scent, K_SCENT);
        }
    }

    static void dogTick(StandRuntime rt, State s, int now) {
        // Iterates a copy because dead dogs are removed mid-loop.
        for (Dog d : new ArrayList<>(s.dogs)) {
            // A balloon that is null, removed, or in another level drops its dog without effects,
            // and its hurtbox is removed with it.
            if (d.balloon == null || d.balloon.method_31481() || d.balloon.method_37908() != rt.level()) {
                s.dogs.remove(d); BatchCUtil.remove(d.body);
                if (d.scent != null) tellScent(rt, s, d.scent);
                continue;
            }
            // body rides with the balloon
            BatchCUtil.place(d.body, d.balloon.method_19538().method_1023(0, 0.35, 0));
            // keep it moving at its own speed
            class_243 v = d.balloon.method_18798();
            // The velocity is renormalised to the dog's speed, so homing turns change direction
            // but not pace. A velocity of length 0.4 becomes 0.26 for a plain dog. Near-zero
            // vectors (squared length at or below 1e-6) are left alone, because normalising them
            // would be unstable.
            if (v.method_1027() > 1.0E-6) d.balloon.method_18799(v.method_1029().method_1021(d.speed));
            // The tag is refreshed every 10 ticks for 15 ticks, so it never lapses while the
            // target is hunted.
            if (d.scent != null && now % 10 == 0 && BatchCUtil.live(d.scent))
                Tags.show(d.scent, K_SCENT, "BALLOON ON YOUR SCENT - POP IT", 0xFF7CC8FF, 15);
        }
        if (now % 10 == 0) {
            // Owner prompts 8 and 9 carry the dog and trap counts every 10 ticks; onRemove clears
            // both.
            if (!s.dogs.isEmpty()) BatchCUtil.prompt(rt.p, 8, 15, s.dogs.size());
            if (!s.traps.isEmpty()) BatchCUtil.prompt(rt.p, 9, 15, s.traps.size());
        }
    }

    static void clearDogs(StandRuntime rt) {
        State s = (State) rt.st();
        // Popping a copy quietly removes each dog, its balloon and its hurtbox, and recounts
        // scents; the clear afterwards covers any dog the pops left.
        for (Dog d : new ArrayList<>(s.dogs)) pop(rt, d, false);
        s.dogs.clear();
    }

    // --- the nail ---

    /** stick a nail in {@code e} that turns back into metal after 3 s */
    static void embed(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        // The revert tick is now + NAIL_LIFE: a nail embedded at tick 100 reverts at 160. No
        // liveness check is made here; callers embed only after a hit on the target landed.
        s.nails.put(e, rt.now() + NAIL_LIFE);
        // The -0.15 slow matches the 15% slower stated in BalloonDog's info.
        BatchCUtil.slow(e, SLOW_ID, -0.15);
        Tags.show(e, K_NAIL, "NAIL INSIDE 3s - IT WILL REVERT", 0xFFFF5A5A, 20);
        rt.soundAt(e.method_19538(), class_3417.field_24063, 1, 1.6f);
        rt.level().method_14199(RUST, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10, 0.25, 0.4, 0.25, 0.05);
    }

    static void nailTick(StandRuntime rt, State s, int now) {
        // Iterates a copy of the entries so entries can be removed, and skips any entry no longer
        // present in the map when it is reached.
        for (Map.Entry<class_1309, Integer> entry : new ArrayList<>(s.nails.entrySet())) {
            if (!s.nails.containsKey(entry.getKey())) continue;
            class_1309 e = entry.getKey();
            // Three exits: the wearer is not live, the time is up, or the wearer changed level.
            // Only the middle case, with the wearer still live and in this level, counts as due
            // and reverts.
            if (!BatchCUtil.live(e) || now >= entry.getValue() || e.method_37908() != rt.level()) {
                // time is up (revert) or the wearer is gone (just drop it)
                boolean due = BatchCUtil.live(e) && now >= entry.getValue() && e.method_37908() == rt.level();
                // The slow and tag are cleared only on an entity that is not removed.
                if (e != null && !e.method_31481()) {
                    BatchCUtil.unslow(e, SLOW_ID); Tags.clear(e, K_NAIL);
                }
                // The entry is removed before revert, so nailIn is already false when the revert
                // hit is dealt.
                s.nails.remove(entry.getKey());
                if (due) revert(rt, e);
                continue;
            }
            // Chips fire whenever the ticks remaining are a multiple of 10. For a nail ending at
            // 160 that is tick 110 to 150 (50 down to 10 left); at 160 the revert branch runs
            // instead.
            if ((entry.getValue() - now) % 10 == 0) {
                // Flags 4224 equal 4096 + 128, so the chip carries bit 4096, which onDealtHit
                // checks to avoid re-embedding or rewarding the chip.
                Hit h = Hit.of(rt.p, e, 0.25f).flags(4224);
                h.origin = e.method_19538().method_1031(0, 1, 0);
                Combat.hit(h);   // the nail works in: chip while it is inside
                Tags.show(e, K_NAIL, "NAIL INSIDE " + BatchCUtil.wholeSecs(entry.getValue() - now)
                    + "s - IT WILL REVERT", 0xFFFF5A5A, 15);
            }
            // countdown: the wound flickers more once the revert is close
            if (now % 4 == 0) {
                int left = entry.getValue() - now;
                double y = e.method_23318() + e.method_17682() * 0.6;
                rt.level().method_14199(RUST, e.method_23317(), y, e.method_23321(), left < 20 ? 3 : 1, 0.18, 0.15, 0.18, 0);
                if (left < 20 && now % 8 == 0) rt.level().method_14199(class_2398.field_11205, e.method_23317(), y, e.method_23321(), 2, 0.12, 0.1, 0.12, 0.02);
            }
        }
    }

    /** the nail turns back into metal inside them */
    static void revert(StandRuntime rt, class_1309 e) {
        // revert can run from schedule two ticks after revertNow, so the target is re-checked
        // first.
        if (!BatchCUtil.live(e)) return;
        // Revert hit: REVERT_DMG 2.6 with 6 stun, from 1 block above the target's feet.
        Hit h = Hit.of(rt.p, e, REVERT_DMG).slot(Slot.SIGNATURE).stun(6)
            .flags(2048);
        h.origin = e.method_19538().method_1031(0, 1, 0);
        Combat.hit(h);
        rt.level().method_14199(RUST, e.method_23317(), e.method_23318() + 1, e.method_23321(), 16, 0.25, 0.45, 0.25, 0.12);
        rt.level().method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1, e.method_23321(), 8, 0.2, 0.3, 0.2, 0.2);
        rt.soundAt(e.method_19538(), class_3417.field_24065, 1, 0.9f);
        rt.soundAt(e.method_19538(), class_3417.field_14917, 0.6f, 1.6f);
        Tags.show(e, K_NAIL, "REVERTED", 0xFFFF5A5A, 15);
    }

    /** revert now: a bop on them does this */
    static void revertNow(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        // remove returns null when no nail is stored, so a bop on an un-nailed or already-reverted
        // target does nothing. Removing it here also keeps nailTick from reverting it a second
        // time.
        if (s.nails.remove(e) == null) return;
        BatchCUtil.unslow(e, SLOW_ID); Tags.clear(e, K_NAIL);
        // The slow and tag come off at once; the revert damage follows 2 ticks later through
        // schedule.
        rt.schedule(2, () -> revert(rt, e));
    }

    // --- screw traps ---

    static void trapTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Trap t : new ArrayList<>(s.traps)) {
            // Expired traps, and traps whose screw is missing or removed, are removed quietly.
            if (now >= t.until || t.screw == null || t.screw.method_31481()) {
                removeTrap(rt, t, false); continue;
            }
            // The screw is re-pinned 0.35 above its point with zero velocity every tick, and its
            // life field is rewritten to 1000 while the trap lasts.
            t.screw.method_5814(t.at.field_1352, t.at.field_1351 + 0.35, t.at.field_1350);
            t.screw.method_18799(class_243.field_1353);
            t.screw.life = 1000;
            // Until armedAt the trap can only be popped through its hurtbox, not sprung.
            if (now < t.armedAt) continue;     // still inflating
            if (now % 8 == 0) level.method_14199(SKY, t.at.field_1352, t.at.field_1351 + 0.15, t.at.field_1350, 1, 0.15, 0.02, 0.15, 0);
            // Only the first enemy found springs the trap. It is removed loudly and the loop
            // breaks whether or not the hit landed, so one trap spends itself on one victim.
            for (class_1309 e : Hitbox.sphere(level, rt.p, t.at.method_1031(0, 0.5, 0), 1.2)) {
                if (!BatchCUtil.enemy(rt.p, e)) continue;
                Hit h = Hit.of(rt.p, e, TRAP_DMG).stun(4).flags(2048);
                h.origin = t.at; h.via = t.screw;
                if (Combat.hit(h)) {
                    // A landed trap hit roots for 12 ticks, embeds the nail and gives +6 Breath.
                    Status.of(e).root(now, 12);
                    embed(rt, e);
                    rt.addResource(6);
                    Tags.show(e, K_NAIL, "SCREWED IN", 0xFFFF5A5A, 20);
                }
                removeTrap(rt, t, true);
                break;
            }
        }
    }

    static void removeTrap(StandRuntime rt, Trap t, boolean loud) {
        State s = (State) rt.st();
        // Removing an unlisted trap is harmless for the list, but its screw and body are still
        // removed.
        s.traps.remove(t);
        if (loud) {
            rt.level().method_14199(SKY, t.at.field_1352, t.at.field_1351 + 0.4, t.at.field_1350, 12, 0.2, 0.2, 0.2, 0.05);
            rt.soundAt(t.at, class_3417.field_14917, 0.7f, 2);
        }
        BatchCUtil.remove(t.screw); BatchCUtil.remove(t.body);
    }

    // --- tick ---

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        dogTick(rt, s, now);
        nailTick(rt, s, now);
        trapTick(rt, s, now);
    }

    /**
     * Bit 1 means dogs are out, bit 2 that traps are set: both together give 3.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (!s.dogs.isEmpty()) f |= 1;
        if (!s.traps.isEmpty()) f |= 2;
        return f;
    }

    // --- hooks ---

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // the nail's own chip hits never re-embed
        if (hit.has(4096)) return;
        // Only dog and swan projectiles embed and give +8 Breath. Screw hits also arrive with a
        // projectile as via, but return here unchanged because trapTick already embeds for them.
        if (hit.via instanceof StandProjectileEntity p) {
            String v = p.visual();
            if ("tb_balloon_dog".equals(v) || "tb_swan".equals(v)) {
                // A landing swan or pack dog re-embeds the same map entry, restarting the 60-tick
                // count.
                embed(rt, hit.target);
                rt.addResource(8);
                // a dog that lands is spent
                State s = (State) rt.st();
                // The landed dog leaves the list and loses its hurtbox; its balloon entity is not
                // removed here.
                for (Dog d : new ArrayList<>(s.dogs)) if (d.balloon == p) {
                    s.dogs.remove(d); BatchCUtil.remove(d.body);
                    if (d.scent != null) tellScent(rt, s, d.scent);
                }
            }
            return;
        }
        // Non-projectile hits carrying bit 1 give +3. The shutter's flags 2056 (2048 + 8) lack bit
        // 1, so Guillotine adds its own +3 instead.
        if (hit.has(1)) {
            rt.addResource(3);
            // a bop reverts a nail inside them at once
            if (hit.target != null && !hit.blocked && nailIn(rt, hit.target)) revertNow(rt, hit.target);
        }
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // The counter applies only while the action is the cushion, the window is open, and the
        // hit lacks bits 32, 64 and 4096.
        if (rt.action instanceof BalloonCushion && now < s.counterUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // the cushion halves the hit; the attacker bounces off it
            s.counterUntil = 0;
            ActionData.of(rt).flag = true;
            // Halving is done in place on the hit: 6 damage becomes 3. The method still returns
            // false.
            hit.damage *= 0.5f;
            class_1309 attacker = hit.attacker;
            rt.sound(class_3417.field_15180, 1.4f, 1.6f);
            rt.level().method_14199(RUST, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(), 12, 0.5, 0.5, 0.5, 0.05);
            // The bounce needs a live attacker other than the user within 5 blocks. It runs a tick
            // later and recomputes the direction from positions at that moment.
            if (attacker != null && attacker != rt.p && attacker.method_5805()
                && attacker.method_5739(rt.p) < 5) {
                rt.schedule(1, () -> {
                    if (!BatchCUtil.live(attacker)) return;
                    class_243 dir = attacker.method_19538().method_1020(rt.p.method_19538());
                    // never bounce them further than the ground safely allows
                    double ok = BatchCUtil.safeDistance(rt.level(), attacker.method_19538(), dir, 3.6);
                    // The push length is (safe distance - 1) / 1.3, clamped to 0 to 2. A safe
                    // distance of 3.6 gives 2.0 blocks, 2.3 gives 1.0, and 1 or less gives no
                    // push.
                    double blocks = Math.max(0, Math.min(2, (ok - 1) / 1.3));
                    if (blocks > 0) Combat.push(attacker, dir, blocks, 0.2);
                });
            }
        }
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // A null state means nothing was ever set up, so there is nothing to undo.
        if (s == null) return;
        clearDogs(rt);
        for (Trap t : new ArrayList<>(s.traps)) removeTrap(rt, t, false);
        // Nailed entities that are still present lose the slow and both tags. Scent tags on
        // players are already cleared through the pops in clearDogs once their count reaches zero.
        for (class_1309 e : s.nails.keySet()) {
            if (e != null && !e.method_31481()) {
                BatchCUtil.unslow(e, SLOW_ID); Tags.clear(e, K_NAIL); Tags.clear(e, K_SCENT);
            }
        }
        s.nails.clear();
        BatchCUtil.remove(s.shutter); s.shutter = null;
        // Prompts are cleared only while rt.p.method_14239() is false.
        if (!rt.p.method_14239()) {
            BatchCUtil.clearPrompt(rt.p, 8);
            BatchCUtil.clearPrompt(rt.p, 9);
        }
    }

    @Override public Playbook playbook() {
        // The AI options. The dog option needs fewer than MAX_DOGS dogs out, so the AI never
        // triggers the oldest-dog eviction. The jab gets weight 5 instead of 2 when the target has
        // a nail to revert.
        return new Playbook("Keep your distance: send balloon dogs after them, screw traps across their path, swans at range; drop the shutter on them when they stop to pop the balloons")
            .range(7).keepAway(4).mobility(0.7f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(2))
            .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(5).when(c -> c.target != null && nailIn(c.rt, c.target))
                .note("revert the nail"))
            .opt(Opt.tap(Slot.SIGNATURE).range(3, 18).weight(5)
                .keep(0).when(c -> c.meter() >= DOG_COST && ((State) c.st()).dogs.size() < MAX_DOGS)
                .note("dog"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(5, 18).lead(0.8).weight(3)
                .when(c -> c.meter() >= SWAN_COST + 10)
                .note("swans"))
            .opt(Opt.tap(Slot.HEAVY).range(2, 6).weight(4)
                .when(c -> c.targetStunned() || c.targetGuarding() || c.targetBusy())
                .note("guillotine"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().spacing(60))
            .opt(Opt.tap(Slot.ULTIMATE).range(4, 18).weight(10)
                .when(c -> c.meter() >= ULT_COST && c.targetHp() < 0.85f)
                .note("pack"))
            // screw traps go down in the path of a target closing in from 3 to 9 blocks
            .custom(c -> {
                // Traps are placed only with a free trap slot, the slot ready, the cost plus 10 in
                // reserve, and a target between 3 and 9 blocks away that is closing in.
                State s = (State) c.st();
                if (s.traps.size() < MAX_TRAPS && c.ready(Slot.SPECIAL_2)
                    && c.meter() >= TRAP_COST + 10 && c.dist > 3 && c.dist < 9
                    && c.closing() && !c.saving()) {
                    // part of the way from them toward us, where they'll step
                    c.tapAt(Slot.SPECIAL_2, c.target.method_19538().method_35590(c.me.method_19538(), 0.45));
                    return true;
                }
                return false;
            });
    }

    /** the mouth: eye level, out in front, a little lower */
    static class_243 mouth(StandRuntime rt) {
        // From eye position, 1 block along the look, then 0.4 down. Dogs, swans and the pack all
        // launch from here.
        return rt.p.method_33571().method_1019(rt.look().method_1021(1)).method_1031(0, -0.4, 0);
    }

    // --- the moves ---

    static final class BalloonDog extends Move {
        BalloonDog() {
            // The info text is built from the constants, so changing DOG_DMG or MAX_DOGS also
            // changes the shown description.
            super("Balloon Dog", 60);
            stamina = 6; resourceCost = DOG_COST;
            info = "15 Breath. " + INFLATE + " ticks blowing up a nail, then a balloon dog floats "
                + "after the one you face within 20 (it has their scent; faster than a walk, slower "
                + "than a sprint; 8 s). When it touches someone it "
                + "burrows in: " + REVERT_DMG + " dmg, 8 stun and a nail inside them (0.25 dmg every "
                + "half second for 3 s, 15% slower; +8 Breath). "
                + "When the 3 s are up the nail turns back into "
                + "metal inside them: " + REVERT_DMG + " dmg, 6 stun - at once if your bop (LMB) "
                + "lands on them first. Any blow pops the dog, but whoever strikes it from within "
                + "3 blocks touches it: it burrows into them (1 dmg, 4 stun, the "
                + "nail inside). " + MAX_DOGS + " at most (a " + (MAX_DOGS + 1) + "th pops the oldest)";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Only checks the Breath; it is spent at tick INFLATE, so an action interrupted during
            // the windup costs nothing.
            if (rt.resource < DOG_COST) { rt.deny("Needs " + (int) DOG_COST + " Breath"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The target is chosen once at start; tick checks only that it is still live.
            d.target = BatchCUtil.findTarget(rt, 20, 35);
            rt.anim(16);
            rt.windup(INFLATE);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The inflating effects grow every 3 ticks: t = 9 gives 5 effects with a spread of
            // 0.15.
            if (t < INFLATE) {
                if (t % 3 == 0) {
                    class_243 m = mouth(rt);
                    rt.level().method_14199(RUST, m.field_1352, m.field_1351, m.field_1350, 2 + t / 3, 0.05 * t / 3.0, 0.05 * t / 3.0, 0.05 * t / 3.0, 0);
                    rt.sound(class_3417.field_15235, 0.7f, 1.2f + t * 0.05f);
                }
                return true;
            }
            if (t == INFLATE) {
                // A failed spend ends the action with no dog.
                if (!rt.spendResource(DOG_COST)) return false;
                State s = (State) rt.st();
                // With 3 dogs out, the oldest pops loudly first, so the new dog brings the count
                // back to 3.
                if (s.dogs.size() >= MAX_DOGS) pop(rt, s.dogs.get(0), true);
                class_1309 e = d.target != null && BatchCUtil.live(d.target) ? d.target : null;
                class_243 from = mouth(rt);
                // With a live target the dog aims at its hitbox centre and homes on it; otherwise
                // it flies along the look with no scent.
                class_243 dir = e != null ? e.method_5829().method_1005().method_1020(from) : rt.look();
                addDog(rt, s, e, from, dir, DOG_DMG, DOG_SPEED, false);
                rt.anim(8);
                rt.sound(class_3417.field_15226, 1, 1.6f);
            }
            // The action ends once t reaches INFLATE + 4, that is after ticks 10 to 13.
            return t < INFLATE + 4;
        }
    }

    static final class BalloonSwans extends Move {
        BalloonSwans() {
            super("Balloon Swans", 100);
            stamina = 6; resourceCost = SWAN_COST;
            info = "25 Breath: two balloon swans fly at the one you face (0.8 blocks a tick, they "
                + "turn a little to follow): " + SWAN_DMG + " dmg, 6 stun each, and the nail "
                + "inside (as Balloon Dog)";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SWAN_COST) { rt.deny("Needs " + (int) SWAN_COST + " Breath"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Breath is spent up front; start returns false, so the move finishes within start
            // after 6 recovery.
            if (!rt.spendResource(SWAN_COST)) return false;
            class_1309 e = BatchCUtil.findTarget(rt, 24, 30);
            class_243 from = mouth(rt);
            for (int i = 0; i < 2; i++) {
                // The two swans use offsets of -12 and +12 with -4, giving a V. With 30 ticks of
                // life at 0.8 a tick they cover at most 24 blocks, the same range findTarget uses
                // here.
                class_243 dir = Shots.spread(rt.look(), i == 0 ? -12 : 12, -4);
                // A null target leaves both swans unhomed.
                launchBalloon(rt, "tb_swan", SWAN_DMG, 6, from, dir, 0.8, e, 4, 30);
            }
            rt.anim(8);
            rt.sound(class_3417.field_15235, 0.8f, 1.6f);
            rt.sound(class_3417.field_14869, 0.8f, 1.6f);
            rt.recover(6);
            return false;
        }
    }

    static final class ScrewTrap extends Move {
        ScrewTrap() {
            super("Screw Trap", 80);
            stamina = 4; resourceCost = TRAP_COST;
            info = "15 Breath: an inflated screw on the floor you aim at (10 blocks, never under "
                + "someone). It arms in " + TRAP_ARM + " ticks and glints faintly; the first enemy "
                + "to step within 1.2 gets it screwed in: " + TRAP_DMG + " dmg, rooted 12 ticks, and "
                + "the nail inside. Any blow pops it. " + MAX_TRAPS + " at most, "
                + "20 s each";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < TRAP_COST) { rt.deny("Needs " + (int) TRAP_COST + " Breath"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The spot within 10 blocks. An enemy within 1.5 of it refuses the trap with a 20-tick
            // short cooldown, before any Breath is spent.
            class_243 at = BatchCUtil.aimFloor(rt, 10, 3);
            // never drop one on their head
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 1.5))
                if (BatchCUtil.enemy(rt.p, e)) {
                    rt.deny("Can't set it under someone"); BatchCUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                    return false;
                }
            if (!rt.spendResource(TRAP_COST)) return false;
            State s = (State) rt.st();
            // At the cap, the oldest trap is removed loudly before the new one is placed.
            if (s.traps.size() >= MAX_TRAPS) removeTrap(rt, s.traps.get(0), true);
            StandProjectileEntity screw = Shots.projectile(rt, "tb_screw", 0, 0);
            screw.method_5814(at.field_1352, at.field_1351 + 0.35, at.field_1350);
            screw.method_5875(true);
            screw.setState(2);
            screw.life = 1000;
            rt.level().method_8649(screw);
            final Trap[] self = new Trap[1];
            // Striking the hurtbox pops the trap. The contains check keeps a strike after expiry
            // or springing from running removeTrap twice.
            BatchCUtil.Body body = BatchCUtil.hurtbox(rt, at, 0.35f, (by) -> {
                if (self[0] != null && s.traps.contains(self[0])) removeTrap(rt, self[0], true);
            });
            // Placed at tick 500, the trap arms at 515 and expires at 900.
            self[0] = new Trap(at, screw, body, rt.now() + TRAP_ARM, rt.now() + TRAP_LIFE);
            s.traps.add(self[0]);
            rt.anim(11);
            rt.soundAt(at, class_3417.field_15235, 0.7f, 1.8f);
            return false;
        }
    }

    static final class Guillotine extends Move {
        Guillotine() {
            super("Guillotine", 90);
            stamina = 10;
            info = "A tin shutter balloon floats up over the one you face within 6 (else 3.5 "
                + "blocks ahead) with its shadow under it; " + DROP_TELL + " ticks later it turns "
                + "back into metal and falls: " + SHUTTER_DMG + " dmg, 14 stun, cracks guard, to "
                + "anyone within " + SHUTTER_R + " of the spot";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // The drop point is fixed at start: the target's feet, or 3.5 blocks ahead flat. Later
            // tick work uses d.point, so the shutter does not follow a moving target.
            class_1309 e = BatchCUtil.findTarget(rt, 6, 35);
            class_243 at = e != null ? e.method_19538() : null;
            if (at == null) {
                class_243 ahead = rt.p.method_19538().method_1019(rt.flatLook().method_1021(3.5));
                // snapped to the floor there, if there is one
                double y = SceneDressing.floorY(rt.level(), ahead.field_1352, ahead.field_1351 + 0.5, ahead.field_1350);
                at = Double.isNaN(y) ? ahead
                    : new class_243(ahead.field_1352, y, ahead.field_1350);
            }
            d.point = at; d.target = e;
            // Any previous shutter is removed before the new one is stored, keeping a single
            // tracked shutter.
            BatchCUtil.remove(s.shutter);
            StandProjectileEntity sh = Shots.projectile(rt, "tb_shutter", 0, 0);
            sh.method_5814(at.field_1352, at.field_1351 + 3.2, at.field_1350);
            sh.method_5875(true);
            sh.setState(2);
            sh.life = 1000;
            rt.level().method_8649(sh);
            s.shutter = sh;
            // The warning tag lasts DROP_TELL + 4 ticks, past the drop at DROP_TELL + 3; end
            // clears it anyway.
            if (e != null) Tags.show(e, K_GUILLOTINE, "GUILLOTINE", 0xFFFF5A5A, DROP_TELL + 4);
            rt.anim(7);
            rt.windup(DROP_TELL);
            rt.soundAt(at, class_3417.field_15235, 1, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_243 c = d.point;
            class_3218 level = rt.level();
            StandProjectileEntity sh = s.shutter;
            if (t < DROP_TELL) {
                // During the tell the shutter bobs 0.1 around 3.2 above the point.
                if (sh != null && !sh.method_31481()) sh.method_5814(c.field_1352, c.field_1351 + 3.2 + Math.sin(t * 0.4) * 0.1, c.field_1350);
                // the shadow ring underneath
                if (t % 2 == 0) for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI / 5;
                    level.method_14199(SKY, c.field_1352 + Math.cos(a) * SHUTTER_R, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * SHUTTER_R, 1, 0, 0, 0, 0);
                }
                return true;
            }
            int k = t - DROP_TELL;
            // The fall runs from k = 0 to 3 and drops 2.8 over three steps: 3.2, 2.27, 1.33, 0.4
            // above the point.
            if (k <= 3) {
                // the drop itself
                if (sh != null && !sh.method_31481())
                    sh.method_5814(c.field_1352, c.field_1351 + 3.2 - 2.8 * k / 3.0, c.field_1350);
                if (k == 0) rt.soundAt(c, class_3417.field_14785, 0.6f, 1.8f);
            }
            if (k == 3) {
                // A 2.5 sphere gathers candidates, then each is filtered by a flat circle and a
                // height band. A 0.6-wide enemy is hit within 2.2 horizontally and within 2.5
                // vertically.
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), 2.5)) {
                    if (!BatchCUtil.enemy(rt.p, e)) continue;
                    double rr = SHUTTER_R + e.method_17681() / 2.0F;
                    if ((e.method_23317() - c.field_1352) * (e.method_23317() - c.field_1352)
                        + (e.method_23321() - c.field_1350) * (e.method_23321() - c.field_1350) > rr * rr) continue;
                    if (Math.abs(e.method_23318() - c.field_1351) > 2.5) continue;
                    Hit h = Hit.of(rt.p, e, SHUTTER_DMG).stun(14).push(0.3)
                        .flags(2056);
                    h.origin = c.method_1031(0, 3.0, 0);
                    // Each landed shutter hit adds 3 Breath, so two victims give 6.
                    if (Combat.hit(BatchCUtil.safe(h))) rt.addResource(3);
                }
                level.method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.3, c.field_1350, 20, 0.6, 0.1, 0.6, 0.2);
                rt.soundAt(c, class_3417.field_14833, 1.2f, 0.9f);
                BatchCUtil.remove(sh); s.shutter = null;
            }
            // The action holds until k reaches 8, that is t = 22.
            return k < 8;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Runs on interruption too, so a cancelled drop never leaves a shutter floating.
            BatchCUtil.remove(s.shutter); s.shutter = null;
            ActionData d = ActionData.of(rt);
            if (d.target != null) Tags.clear(d.target, K_GUILLOTINE);
        }
    }

    static final class BalloonCushion extends Move {
        BalloonCushion() {
            super("Balloon Cushion", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is "
                + "halved and the attacker, if within 5, bounces up to 2 blocks off (never off a "
                + "ledge). Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).counterUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15235, 0.8f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Without a counter, tick 11 applies the 14-tick whiff recovery and ends the action.
            // After a counter it runs to tick 12 instead.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).counterUntil = 0;
        }
    }

    static final class BalloonFloat extends Move {
        BalloonFloat() {
            super("Balloon Float", 80);
            stamina = 10;
            info = "Grab a balloon: you float up and along your look, falling slowly for "
                + "1.5 s (no fall damage)";
        }
        @Override public boolean start(StandRuntime rt) {
            class_243 l = rt.flatLook();
            // Launches 0.6 along the flat look and 0.7 up. The 30-tick effect matches the info's
            // 1.5 s at 20 ticks a second.
            rt.velocity(new class_243(l.field_1352 * 0.6, 0.7, l.field_1350 * 0.6));
            rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(RUST, f.field_1352, f.field_1351 + 2.4, f.field_1350, 8, 0.2, 0.2, 0.2, 0.02);
            rt.sound(class_3417.field_15235, 0.8f, 1.0f);
            // Returning false ends the move at once; the effect carries the float.
            return false;
        }
    }

    static final class BalloonPack extends Move {
        BalloonPack() {
            super("Balloon Pack", 800);
            stamina = 10; resourceCost = ULT_COST; input = "";
            info = "60 Breath. " + PACK_TELL + "-tick telegraph (you blow up a fence; PACK ON YOUR "
                + "SCENT over the one you face within 20): 5 balloon dogs go after them (a touch "
                + "faster than Balloon Dog's, still slower than a sprint): " + PACK_DMG + " dmg "
                + "each and the nail inside. Any blow pops one. Nobody there: nothing spent, 5 s "
                + "cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Breath"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchCUtil.findTarget(rt, 20, 35);
            rt.anim(16);
            rt.windup(PACK_TELL);
            // With no one in 20 blocks, the move ends at once with 10 recovery and a 100-tick
            // short cooldown, and no Breath spent.
            if (d.target == null) {
                rt.recover(10);
                BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody to give the scent of");
                return false;
            }
            Tags.show(d.target, K_SCENT, "PACK ON YOUR SCENT", 0xFFFF5A5A, PACK_TELL + 4);
            rt.sound(class_3417.field_15235, 1.2f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < PACK_TELL) {
                if (t % 4 == 0) {
                    // blowing up the fence in front of you
                    class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
                    rt.level().method_14199(RUST, f.field_1352, f.field_1351 + 1, f.field_1350, 6, 0.8, 0.4, 0.8, 0.02);
                    rt.sound(class_3417.field_15235, 0.8f, 0.9f + t * 0.03f);
                }
                return true;
            }
            if (t == PACK_TELL) {
                class_1309 e = d.target;
                // At launch the target must still be live and within 26 blocks. The spend comes
                // last in the check, so Breath is taken only when the target checks pass; any
                // failure gives recovery and cooldown instead.
                if (!BatchCUtil.live(e) || e.method_5739(rt.p) > 26 || !rt.spendResource(ULT_COST)) {
                    rt.recover(10);
                    BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                State s = (State) rt.st();
                class_243 base = mouth(rt);
                // fanned out, launched toward the scent
                for (int i = 0; i < 5; i++) {
                    // The offsets (i - 2) * 25 give -50, -25, 0, 25 and 50 around the line to the
                    // target's hitbox centre, fanning the pack.
                    class_243 dir = Shots.spread(e.method_5829().method_1005().method_1020(base),
                        (i - 2) * 25, -10);
                    // Each dog starts 0.4 along its own direction from the mouth, so the five
                    // don't spawn on one point.
                    class_243 from = base.method_1019(dir.method_1029().method_1021(0.4));
                    addDog(rt, s, e, from, dir, PACK_DMG, PACK_SPEED, true);
                }
                rt.anim(8);
                rt.sound(class_3417.field_15226, 1.2f, 1.2f);
            }
            // Ends once t reaches PACK_TELL + 6, six ticks after launch.
            return t < PACK_TELL + 6;
        }
    }
}
