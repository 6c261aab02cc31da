/*
 * Implements a shapeshifting kit whose signature turns the user into a copy of a nearby block. A
 * per-user State holds the disguise entity, the panic timer, the flying die and the spawned cable
 * lines. tick drives Composure drain or regeneration, keeps the disguise under the user, checks
 * for startles and advances the die. The kit hooks for summon, move start, vanilla action, damage,
 * incoming hit and removal break or end the disguise, and panic is the loud failure path that also
 * blocks shape moves for 60 ticks. Moves are nested Move subclasses; Unravel is started from
 * BecomeObject.followUp, Come Apart works with onIncoming through slipUntil and ActionData.flag,
 * and the playbook tells the AI when to disguise, creep and unravel.
 */
package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

@SuppressWarnings("unused")
public class EarthWindAndFire extends StandKit {
    /**
     * Particle options for the kit's shimmer bursts (shifting, reverting, re-forming, die trails
     * and the prop's periodic tell); SILVER marks cable wraps and the ring effects.
     */
    static final class_2390 STRIP = new class_2390(new Vector3f(0.55f, 0.85f, 0.8f), 0.9f);
    static final class_2390 SILVER = new class_2390(new Vector3f(0.75f, 0.78f, 0.82f), 1.0f);
    /**
     * ARGB colours for cable lines: the iron cable uses CABLE_COLOR and the back-scratcher hook
     * uses SCRATCH_COLOR.
     */
    static final int CABLE_COLOR = 0xFF8C9298;
    static final int SCRATCH_COLOR = 0xFFB98A55;
    /**
     * Tag keys: K_PROP is the disguise HUD line, K_RES the status shouts, K_DIE the dice readouts
     * and K_CALL the Cable Web warning shown on foes; each is cleared by its own key.
     */
    static final String K_PROP = "ewf_prop";
    static final String K_RES = "ewf_res";
    static final String K_DIE = "ewf_die";
    static final String K_CALL = "ewf_call";
    /**
     * Movement multiplier returned by speedMult while disguised.
     */
    static final float PROP_SPEED = 0.7f;
    static final float UNRAVEL_DMG = 4f;
    /**
     * Unravel search radius; the nearest-target search compares squared distances against its
     * square, 20.25.
     */
    static final double UNRAVEL_REACH = 4.5;
    /**
     * Radius of the die's landing blast; the sphere is centred half a block above the landing
     * point.
     */
    static final double DIE_RADIUS = 2.0;
    /**
     * Ticks of stun applied by a panic.
     */
    static final int PANIC_STUN = 8;
    /**
     * Initial die speed in blocks per tick along the look, before a 0.12 upward kick is added.
     */
    static final double DIE_SPEED = 1.3;
    static final int PIP_TICKS = 2;
    static final int DIE_HOLD_MAX = 14;
    static final int REFORM_PROP_COST = 10;

    /**
     * Die in flight or landed. pos and vel advance each tick in dieTick, pips is fixed at throw
     * time, thrownAt drives the 30-tick flight timeout, and landedAt stays -1 until land sets it;
     * after that the die lingers 24 ticks before removal.
     */
    static final class Die {
        class_8113 look;
        class_243 pos;
        class_243 vel;
        int pips;
        int thrownAt;
        int landedAt = -1;
    }

    /**
     * Per-user state created by newState and read through rt.st(). prop is the master disguise
     * flag most hooks check; disguise and shownAt track the display entity and the block position
     * it was last placed at; invis lets revert remove the status effect only when it was applied;
     * panicUntil is the tick before which shaky refuses shape moves; startledShown throttles the
     * startle tag; lines holds every cable made through cable() so onRemove can discard them.
     */
    static final class State {
        boolean prop;
        class_8113 disguise;
        /**
         * Default look, replaced by pickLook each time the user becomes a prop.
         */
        class_2680 look = class_2246.field_10340.method_9564();
        class_2338 shownAt;
        boolean invis;
        int panicUntil;
        int startledShown;
        Die die;
        final List<LineEntity> lines = new ArrayList<>();
        /** Come Apart - slip-out window end tick */
        int slipUntil;
    }

    /**
     * Registers display data and one move per slot; Unravel has no slot of its own and is forced
     * through the signature's follow-up.
     */
    public EarthWindAndFire() {
        super("earth_wind_and_fire", "Earth, Wind and Fire");
        rig = RigFamily.OBJECT;
        wrapsUser = true;
        palette = new int[] { 0x7FD6C8, 0x3A3F7A, 0xF2C14E, 0xE8FFFB };
        resourceName = "Composure";
        resourceColor = 0xFF7FE0D0;
        resourceHow = "Composure is your calm. It returns slowly in human shape (half as fast for 2 s after you are hit), +15 for every cable that snares someone (Unravel, the Cable Web) and +5 per Cable Arm hit. Becoming an object costs 10 and 5/s; loaded dice 5 per pip; Come Apart 8; the Cable Web 50. A loud windup near you while disguised drains it; at 0, or when the object is struck, you panic back into human shape.";
        role = "Shapeshifter / prop ambusher";
        canonStats = "CC-ACC";
        user = "Mikitaka Hazekura";
        part = 4;
        plan = "Become an ordinary object, creep into their path and unravel into an iron cable around them - loaded dice and a back-scratcher hook make them come to you - but keep calm, because a panic undoes every shape.";
        set(Slot.JAB, new ChainJab("Shifting Fists", 3, 4,
                Strike.of(1.6f).reach(2.8).stun(5).push(0.3),
                Strike.of(1.6f).reach(2.8).stun(5).push(0.3),
                Strike.of(2.0f).reach(2.8).stun(9).push(0.9))
                .info("3 punches with fists that keep changing shape: 1.6, 1.6, 2.0"));
        set(Slot.HEAVY, new CableArm());
        set(Slot.SIGNATURE, new BecomeObject());
        set(Slot.SPECIAL_1, new LoadedDice());
        set(Slot.SPECIAL_2, new BackScratcher());
        set(Slot.DEFENSIVE, new ComeApart());
        set(Slot.MOBILITY, new SpringSneakers());
        set(Slot.ULTIMATE, new CableWeb());
    }

    @Override
    public boolean hiddenByAbility(StandRuntime rt) {
        // Reports the user as hidden exactly while the prop flag is set.
        return ((State) rt.st()).prop;
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Composure starts full at 100, the scale that the 10, 8, 50 and 5-per-pip costs below are
        // measured against.
        return 100;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 of the HUD flags means disguised; BecomeObject.label reads that bit to show
        // Unravel in place of its own name.
        return ((State) rt.st()).prop ? 1 : 0;
    }

    @Override
    public float speedMult(StandRuntime rt) {
        return ((State) rt.st()).prop ? PROP_SPEED : 1f;
    }

    @Override
    public int variant(StandRuntime rt) {
        return ((State) rt.st()).prop ? 8 : 0;
    }

    /** The block looked at, or else the one stood on - what the user becomes */
    static class_2680 pickLook(StandRuntime rt) {
        var level = rt.level();
        // Casts a block ray up to 5 blocks from the eye along the look; on a miss the code falls
        // through to the block underfoot.
        var hit = Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), 5, rt.p);
        if (hit.method_17783() != class_239.class_240.field_1333) {
            class_2680 s = level.method_8320(hit.method_17777());
            if (plain(level, hit.method_17777(), s))
                return s;
        }
        // The block directly below the user's block position, the one they stand on.
        class_2338 below = rt.p.method_24515().method_10074();
        class_2680 s = level.method_8320(below);
        if (plain(level, below, s))
            return s;
        // Reached when neither candidate passes plain, so the disguise always gets some block
        // state.
        return class_2246.field_16328.method_9564();
    }

    /**
     * A state counts as plain only when all four checks on it pass at that position; both
     * candidates in pickLook go through this test.
     */
    static boolean plain(class_3218 level, class_2338 pos, class_2680 s) {
        return !s.method_26215() && !s.method_31709() && s.method_26234(level, pos)
                && s.method_26227().method_15769();
    }

    static void becomeProp(StandRuntime rt) {
        // prop and look are set before moveDisguise so that the display entity is built or moved
        // with the new block. shownAt is nulled so the early return in moveDisguise can't skip
        // placement.
        var s = (State) rt.st();
        s.prop = true;
        s.look = pickLook(rt);
        s.shownAt = null;
        moveDisguise(rt, s);
        // Applies a 40-tick status effect with hidden particles. tick renews it every 20 ticks, so
        // it does not lapse while disguised, and invis lets revert remove it.
        rt.p.method_6092(new class_1293(class_1294.field_5905, 40, 0, false, false));
        s.invis = true;
        // the user hides INSIDE the prop - the stand ducks away
        rt.schedule(1, () -> {
            if (((State) rt.st()).prop && rt.summoned && rt.action == null)
                StandManager.desummon(rt);
        });
        var c = rt.p.method_19538();
        rt.level().method_14199(STRIP, c.field_1352, c.field_1351 + 0.5, c.field_1350, 30, 0.5, 0.6, 0.5, 0.05);
        rt.sound(class_3417.field_15226, 1f, 0.6f);
    }

    static void moveDisguise(StandRuntime rt, State s) {
        // Keeps the display block on the user's block position. It returns early when the position
        // is unchanged and the entity is still alive, so a still user costs nothing per tick. A
        // user who moved teleports the existing entity, and a missing or removed one is respawned
        // as a full 1x1x1 block with the current look.
        var at = rt.p.method_24515();
        if (at.equals(s.shownAt) && s.disguise != null && !s.disguise.method_31481())
            return;
        s.shownAt = at;
        if (s.disguise != null && !s.disguise.method_31481())
            s.disguise.method_5808(at.method_10263(), at.method_10264(), at.method_10260(), 0f, 0f);
        else
            s.disguise = SceneDressing.block(rt.level(), s.look,
                    new class_243(at.method_10263(), at.method_10264(), at.method_10260()), 1, 1, 1, 0);
    }

    /** End the disguise - loud (panic/unravel) or quiet */
    static void revert(StandRuntime rt, boolean loud) {
        var s = (State) rt.st();
        // Guarded by prop, so when several hooks revert in the same tick, every call after the
        // first does nothing.
        if (!s.prop)
            return;
        s.prop = false;
        if (s.disguise != null)
            SceneDressing.remove(new ArrayList<>(List.of(s.disguise)));
        s.disguise = null;
        s.shownAt = null;
        if (s.invis)
            rt.p.method_6016(class_1294.field_5905);
        s.invis = false;
        Tags.clear(rt.p, K_PROP);
        var c = rt.p.method_19538();
        // loud doubles the burst (40 particles against 20) and lowers the pitch to 0.6.
        rt.level().method_14199(STRIP, c.field_1352, c.field_1351 + 0.6, c.field_1350, loud ? 40 : 20, 0.4, 0.6,
                0.4, 0.08);
        rt.soundAt(c, class_3417.field_14983, 1f, loud ? 0.6f : 1f);
    }

    /** The panic: snapped back, stunned, composure shredded */
    static void panic(StandRuntime rt, String why) {
        var s = (State) rt.st();
        // Revert runs first, so the loud effects play and the prop flag is down before the stun
        // and the Composure loss.
        revert(rt, true);
        // For these 60 ticks shaky refuses BecomeObject, LoadedDice and CableWeb, reform skips
        // re-disguising, and the playbook won't disguise.
        s.panicUntil = rt.now() + 60;
        // Example: a panic at 12 Composure leaves 0, not -18.
        rt.resource = Math.max(0, rt.resource - 30);
        Status.of(rt.p).stun(rt.now(), PANIC_STUN);
        Tags.show(rt.p, K_RES, why, 0xFFFF5A5A, 30);
        rt.soundAt(rt.p.method_19538(), class_3417.field_15139, 1f, 1.6f);
    }

    /**
     * Shared canStart guard: while the panic window is open it denies with a message and returns
     * true.
     */
    static boolean shaky(StandRuntime rt) {
        var s = (State) rt.st();
        if (rt.now() < s.panicUntil) {
            rt.deny("Too shaken to change shape");
            return true;
        }
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        var s = (State) rt.st();
        int now = rt.now();
        if (s.prop) {
            // Follows the user every tick; moveDisguise itself skips the work when the block
            // position is unchanged.
            moveDisguise(rt, s);
            if (now % 20 == 0)
                rt.p.method_6092(new class_1293(class_1294.field_5905, 40, 0, false, false));
            // Base drain of 0.25 per tick, 5 per second at the standard 20 ticks per second. It is
            // clamped at 0 so the panic check below fires.
            rt.resource = Math.max(0, rt.resource - 0.25f);
            // a loud windup within earshot startles the user
            boolean startled = false;
            // Any player within 6 blocks whose runtime is still inside its windup window counts;
            // one is enough, hence the break.
            for (var o : BatchEUtil.playersNear(rt, rt.p.method_19538(), 6)) {
                var ort = StandManager.get(o);
                if (ort != null && now < ort.windupUntil) {
                    startled = true;
                    break;
                }
            }
            if (startled) {
                // Added to the base drain, a startled disguise loses 1.5 per tick; from 30
                // Composure that is a panic in 20 ticks.
                rt.resource = Math.max(0, rt.resource - 1.25f);
                // Shows the self-only STARTLED tag at most once every 11 ticks while startles
                // continue.
                if (now - s.startledShown > 10) {
                    s.startledShown = now;
                    Tags.showTo(rt.p, rt.p, K_RES, "STARTLED!", 0xFFFF5A5A, 12);
                }
            }
            // the faint distortion tells anyone watching carefully
            if (now % 20 == 0) {
                var c = rt.p.method_19538();
                rt.level().method_14199(STRIP, c.field_1352, c.field_1351 + 1.05, c.field_1350, 1, 0.2, 0, 0.2, 0f);
            }
            // Every 5 ticks the HUD line names the copied block and the current calm; its 10-tick
            // duration overlaps the next refresh.
            if (now % 5 == 0) {
                String what = s.look.method_26204().method_9518().getString().toUpperCase(Locale.ROOT);
                // Long names are cut: a 15-letter name keeps its first 13 characters, trimmed,
                // plus a period, so the shown word is at most 14 characters.
                if (what.length() > 14)
                    what = what.substring(0, 13).trim() + ".";
                Tags.showTo(rt.p, rt.p, K_PROP, "AN ORDINARY " + what + " - CALM " + Math.round(rt.resource) + "%",
                        0xFF7CC8FF, 10);
            }
            // Checked after all of this tick's drains, so Composure that reaches exactly 0 panics
            // in the same tick.
            if (rt.resource <= 0)
                panic(rt, "LOST HIS COMPOSURE");
        } else {
            // Regeneration in human shape is 0.3 per tick while unsummoned and 0.2 while summoned;
            // within 40 ticks of the last damage it is halved to 0.15 or 0.1.
            rt.addResource(now - rt.lastDamaged > 40
                    ? (rt.summoned ? 0.2f : 0.3f)
                    : (rt.summoned ? 0.2f : 0.3f) * 0.5f);
        }
        // the flying die
        if (s.die != null)
            dieTick(rt, s);
        // Every 40 ticks, null or removed lines are dropped so the list keeps only live cables.
        if (now % 40 == 0)
            s.lines.removeIf(l -> l == null || l.method_31481());
    }

    @Override
    public void onSummon(StandRuntime rt) {
        // Summoning the stand ends any disguise quietly; becomeProp for its part desummons the
        // stand a tick after shifting.
        revert(rt, false);
    }

    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        // any move but the signature or guard breaks the disguise
        if (slot != Slot.SIGNATURE && slot != Slot.GUARD)
            revert(rt, false);
    }

    @Override
    public void onVanillaAction(StandRuntime rt) {
        // Only a disguised user is affected: a quiet revert plus a BROKE COVER tag.
        var s = (State) rt.st();
        if (s.prop) {
            revert(rt, false);
            Tags.show(rt.p, K_RES, "BROKE COVER", 0xFFFFC94A, 20);
        }
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        var s = (State) rt.st();
        // smashed as an object = panic
        if (s.prop && amount > 0)
            panic(rt, "IT'S A PERSON?!");
    }

    @Override
    public void onRemove(StandRuntime rt) {
        var s = (State) rt.st();
        revert(rt, false);
        if (s.die != null && s.die.look != null)
            SceneDressing.remove(new ArrayList<>(List.of(s.die.look)));
        s.die = null;
        for (var l : s.lines)
            if (l != null && !l.method_31481())
                l.method_31472();
        s.lines.clear();
        Tags.clear(rt.p, K_RES);
        Tags.clear(rt.p, K_PROP);
        var d = ActionData.of(rt);
        if (d.target != null)
            Tags.clear(d.target, K_CALL);
    }

    // ===== Come Apart =====

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        var s = (State) rt.st();
        // the slip-out: half damage, stun capped, no knockback, and a re-form nearby as a prop
        if (rt.action instanceof ComeApart && rt.now() < s.slipUntil
                && !hit.has(32) && !hit.has(64)) {
            // Zeroing the window makes the slip single-use, so a second hit in the same window
            // lands in full.
            s.slipUntil = 0;
            ActionData.of(rt).flag = true; // the slip landed; skip the whiff recovery
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            hit.push = 0;
            hit.lift = 0;
            // The striker's origin is captured now because the re-form runs on the next tick.
            var from = hit.origin;
            // re-form on the next tick
            rt.schedule(1, () -> {
                // The re-form is skipped if the user died from the halved hit.
                if (rt.p.method_5805())
                    reform(rt, from);
            });
        }
        // In every case the hit is changed in place and false is returned.
        return false;
    }

    /** Re-form 3 blocks SIDEWAYS of whoever struck, as an ordinary prop */
    static void reform(StandRuntime rt, class_243 from) {
        var level = rt.level();
        var old = rt.p.method_19538();
        // Direction from the striker to the user, flattened to the horizontal plane.
        var away = old.method_1020(from);
        away = new class_243(away.field_1352, 0, away.field_1350);
        // If the striker stands almost on top of the user (squared horizontal length under 0.01),
        // the flat look is used; otherwise the direction is normalized.
        away = away.method_1027() < 0.01 ? rt.flatLook() : away.method_1029();
        // Rotating (x, z) to (-z, x) gives the perpendicular: if away is (1,0,0), side is (0,0,1),
        // so candidates lie across the line of the attack rather than along it.
        var side = new class_243(-away.field_1350, 0, away.field_1352);
        level.method_14199(STRIP, old.field_1352, old.field_1351 + 1, old.field_1350, 30, 0.4, 0.6, 0.4, 0.05);
        // first free spot, 3 blocks out and then closer, on either side
        for (int sign : new int[] { 1, -1 })
            for (double d = 3.0; d >= 1.5; d -= 0.5) {
                // Candidates are tried at 3.0, 2.5, 2.0 and 1.5 blocks on the plus side, then the
                // same on the minus side; of these eight spots, the first that passes all three
                // checks wins.
                var dest = old.method_1019(side.method_1021(d * sign));
                // The user's bounding box, shifted horizontally to the candidate, must pass the
                // level's space check.
                if (!level.method_8587(rt.p, rt.p.method_5829()
                        .method_989(dest.field_1352 - old.field_1352, 0, dest.field_1350 - old.field_1350)))
                    continue;
                // a wall between you can't be reformed on to
                if (!Hitbox.los(level, old.method_1031(0, 1, 0), dest.method_1031(0, 1, 0), rt.p))
                    continue;
                // Last check: the ground at the candidate must pass BatchEUtil.safeGround.
                if (!BatchEUtil.safeGround(level, dest))
                    continue;
                BatchEUtil.place(rt.p, dest);
                level.method_14199(STRIP, dest.field_1352, dest.field_1351 + 1, dest.field_1350, 20, 0.3, 0.5, 0.3,
                        0.03);
                // re-disguise if not shaken and Composure allows
                var st = (State) rt.st();
                // Re-disguising needs no open panic window and 10 Composure, which is taken right
                // here; becomeProp itself charges nothing.
                if (rt.now() >= st.panicUntil && rt.resource >= 10) {
                    rt.resource -= 10;
                    becomeProp(rt);
                }
                return;
            }
        // boxed in on all sides - stay put
    }

    // ===== Iron Cable =====

    static LineEntity cable(StandRuntime rt, int kind, int color, int life) {
        // Wraps Shots.line with a lifetime and registers the line in State.lines, so onRemove and
        // the periodic prune can reach it; callers still hand it to Shots.addLine after
        // positioning it.
        LineEntity l = Shots.line(rt, kind, color);
        l.life = life;
        ((State) (rt.st())).lines.add(l);
        return l;
    }

    // ===== Loaded Dice =====

    void dieTick(StandRuntime rt, State s) {
        var d = s.die;
        int now = rt.now();
        var level = rt.level();
        // Once landed, the die sits for 24 ticks showing its label, then its entity is removed and
        // s.die is cleared.
        if (d.landedAt >= 0) {
            if (now - d.landedAt > 24) {
                if (d.look != null)
                    SceneDressing.remove(new ArrayList<>(List.of(d.look)));
                s.die = null;
            }
            return;
        }
        var next = d.pos.method_1019(d.vel);
        // The entity sweep covers this tick's step plus 0.2 with 0.35 thickness, and the wall
        // check covers the step plus 0.1, so both span the move the die is about to make.
        var hitE = Hitbox.first(level, rt.p, d.pos, d.vel, d.vel.method_1033() + 0.2, 0.35);
        var wall = Hitbox.blockHit(level, d.pos, d.vel, d.vel.method_1033() + 0.1, rt.p);
        // The die lands on an entity, a block or after 30 ticks of flight, whichever comes first.
        // The landing point is the entity's position raised 0.1, else the block hit point, else
        // the die's next position.
        if (hitE != null || wall != null || now - d.thrownAt > 30) {
            class_243 at = hitE != null ? hitE.method_19538().method_1031(0, 0.1, 0) : wall != null ? wall : next;
            land(rt, s, at);
            return;
        }
        // tumbling flight: drag, a flutter of gravity
        d.pos = next;
        // Each tick, horizontal speed keeps 98% and vertical speed drops by 0.06; from a level
        // look the 0.12 kick is used up after two ticks.
        d.vel = new class_243(d.vel.field_1352 * 0.98, d.vel.field_1351 - 0.06, d.vel.field_1350 * 0.98);
        // The 0.35 display cube is offset by half its size, 0.175, so pos is its centre.
        if (d.look != null)
            d.look.method_5808(d.pos.field_1352 - 0.175, d.pos.field_1351 - 0.175, d.pos.field_1350 - 0.175, 0f, 0f);
        level.method_14199(STRIP, d.pos.field_1352, d.pos.field_1351, d.pos.field_1350, 1, 0.02, 0.02, 0.02, 0f);
    }

    static void land(StandRuntime rt, State s, class_243 at) {
        var d = s.die;
        // Setting landedAt switches dieTick to its lingering branch from the next tick onward.
        d.landedAt = rt.now();
        d.pos = at;
        var level = rt.level();
        // drop to the floor under the landing point
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351, at.field_1350);
        if (!Double.isNaN(y))
            at = new class_243(at.field_1352, y, at.field_1350);
        if (d.look != null) {
            d.look.method_5808(at.field_1352 - 0.175, at.field_1351, at.field_1350 - 0.175, 0f, 0f);
            // The label turns red at 5 or more pips, and a 6 gets an exclamation mark.
            Tags.show(d.look, K_DIE, "DIE: " + d.pips + (d.pips == 6 ? "!" : ""),
                    d.pips >= 5 ? 0xFFFF5A5A : 0xFFFFC94A, 30);
        }
        rt.soundAt(at, class_3417.field_21874, 1.2f, 1.6f);
        // Particle count grows with pips: 6 at one pip, 16 at six.
        level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351 + 0.3, at.field_1350,
                4 + d.pips * 2, 0.4, 0.2, 0.4, 0.1);
        // Every entity in the 2-block sphere takes 0.6 damage per pip, 3 stun per pip capped at
        // 18, and a push of 0.2 plus 0.1 per pip; 6 pips give 3.6 damage, 18 stun and a 0.8 push.
        for (var e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.5, 0), DIE_RADIUS)) {
            var h = Hit.of(rt.p, e, 0.6f * d.pips)
                    .stun(Math.min(18, 3 * d.pips))
                    .push(0.2 + 0.1 * d.pips, 0.1)
                    .flags(2);
            h.origin = at; // the blast knocks OUTWARD from the landing point
            Combat.hit(h);
        }
    }

    // =====================================================================
    // MOVES
    // =====================================================================

    /** Cable Arm: a 7-block cable lash; beyond 4 blocks it also wraps (roots) the target */
    static final class CableArm extends Move {
        CableArm() {
            super("Cable Arm", 60);
            stamina = 8;
            info = "7-tick windup: the arm lashes out as an iron cable, 7 blocks: 4 dmg + 12 stun; beyond 4 blocks it wraps them (rooted 0.6 s). Whiff = 12 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            // The 7-tick windup lines up with the strike at t == 7 in tick.
            rt.windup(7);
            rt.sound(class_3417.field_24063, 1f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Every effect happens on tick 7; the move then stays active until tick 14.
            if (t == 7) {
                rt.anim(9);
                var from = rt.p.method_33571();
                var wall = Hitbox.blockHit(rt.level(), from, rt.look(), 7, rt.p);
                // The cable length stops at the first block hit, so the entity search can't reach
                // past a wall.
                double len = wall != null ? from.method_1022(wall) : 7;
                var e = Hitbox.first(rt.level(), rt.p, from, rt.look(), len, 0.6);
                // The line lives 8 ticks, starts 1.3 up the user and ends at the target's
                // mid-height, or in the air at full length on a miss.
                var l = cable(rt, 4, CABLE_COLOR, 8);
                l.startAt(rt.p, 1.3f);
                if (e != null)
                    l.endAt(e, e.method_17682() * 0.5f);
                else
                    l.endAt(from.method_1019(rt.look().method_1021(len)));
                Shots.addLine(rt, l);
                rt.sound(class_3417.field_24065, 1f, 0.8f);
                // A miss costs 12 ticks of recovery.
                if (e == null) {
                    rt.recover(12); // hauling the arm back in
                } else {
                    // At 4 or more blocks the hit pushes only 0.2 and, if it lands unblocked,
                    // roots for 12 ticks; closer targets get a 0.9 push and no root.
                    boolean far = e.method_5739(rt.p) >= 4;
                    Hit h = Hit.of(rt.p, e, 4).stun(12)
                            .push(far ? 0.2 : 0.9)
                            .flags(1);
                    if (Combat.hit(h)) {
                        // The +5 Composure is granted whenever Combat.hit reports success, even
                        // when h.blocked is set.
                        rt.addResource(5);
                        if (far && !h.blocked) {
                            Status.of(e).root(rt.now(), 12); // wrapped
                            rt.level().method_14199(SILVER, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                                    15, 0.3, 0.5, 0.3, 0.02);
                        }
                    }
                }
            }
            return t < 14;
        }
    }

    /** Become an Object: the prop disguise; pressed again from the disguise
     *  it becomes Unravel */
    static final class BecomeObject extends Move {
        static final int SHIFT = 5;

        BecomeObject() {
            super("Become an Object", 100);
            resourceCost = 10;
            off();
            info = "10 Composure, 5-tick shift: become a copy of the block you look at or stand on (invisible body, 70% speed, 5 Composure/s). Z again: Unravel - 6 ticks later an iron cable snares the nearest foe within 4.5: 4 dmg + rooted 1.25 s (+15 Composure). Struck as an object, or at 0 Composure, you panic: 8 stun, -30 Composure, no shapes for 3 s. Any other move brings you back";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            var s = (State) rt.st();
            if (s.prop && !rt.busy() && !Status.of(rt.p).locked(rt.now())) {
                StandManager.forceAction(rt, Slot.SIGNATURE, UNRAVEL);
                return true;
            }
            return false;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (shaky(rt))
                return false;
            // Checked at press time for the deny message; the 10 itself is paid at the end of the
            // shift.
            if (rt.resource < 10) {
                rt.deny("Needs 10 Composure");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(22);
            rt.sound(class_3417.field_15181, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Ticks 0, 2 and 4 emit ground shimmer during the shift.
            if (t < 5 && t % 2 == 0) {
                var c = rt.p.method_19538();
                rt.level().method_14199(STRIP, c.field_1352, c.field_1351 + 0.1, c.field_1350, 6, 0.5, 0.05, 0.5,
                        0.02);
            }
            if (t == 5) {
                // If Composure fell below 10 during the shift, the move ends without disguising.
                if (!rt.spendResource(10))
                    return false;
                becomeProp(rt);
                // Returning false ends the action, which the desummon scheduled in becomeProp
                // checks for.
                return false;
            }
            return true;
        }

        @Override
        public String label(int hudFlags) {
            // Reads bit 1, which hudFlags sets while disguised.
            return (hudFlags & 1) != 0 ? "Unravel!" : name;
        }
    }

    /** Unravel: forced out of the disguise; 6 ticks later a cable snares the
     *  nearest foe in sight */
    static final Move UNRAVEL = new Unravel();

    /**
     * Reverts loudly at start, draws a widening ring for six ticks, snares one target at tick 6,
     * and ends at once on a miss or after tick 9.
     */
    static final class Unravel extends Move {
        Unravel() {
            super("Unravel", 0);
            info = "Out of an object: 6 ticks, then an iron cable snares the nearest foe within 4.5";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // ActionData is reset first so values left by the previous action can't leak into this
            // one.
            ActionData.reset(rt);
            revert(rt, true);
            Tags.show(rt.p, K_RES, "IT'S AN ALIEN!", 0xFFFFC94A, 25);
            rt.sound(class_3417.field_24063, 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            var c = rt.p.method_19538();
            if (t < 6) {
                // the prop breaking apart: a widening silver ring
                double r = 0.6 + t * 0.4;
                for (int i = 0; i < 8; ++i) {
                    double a = i * Math.PI / 4 + t * 0.3;
                    rt.level().method_14199(SILVER, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.6,
                            c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0f);
                }
                return true;
            }
            if (t == 6) {
                class_1309 best = null;
                // bd starts at the squared reach, so a candidate must be within 4.5 blocks and in
                // sight to win, and each closer one lowers the bar.
                double bd = UNRAVEL_REACH * UNRAVEL_REACH;
                for (var e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 1, 0), UNRAVEL_REACH)) {
                    double d = e.method_5858(rt.p);
                    if (d <= bd && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                        bd = d;
                        best = e;
                    }
                }
                // With no target: 10 ticks of recovery, and the move ends at once.
                if (best == null) {
                    rt.recover(10);
                    return false;
                }
                // 4 damage and 10 stun. On success: a 25-tick root, +15 Composure and three
                // staggered cables running from heights 0.6, 1.0 and 1.4 on the user to 0.3, 0.8
                // and 1.3 on the target.
                var h = Hit.of(rt.p, best, UNRAVEL_DMG).stun(10).flags(33);
                if (Combat.hit(h)) {
                    Status.of(best).root(rt.now(), 25);
                    rt.addResource(15);
                    for (int i = 0; i < 3; ++i) {
                        var l = cable(rt, 6, CABLE_COLOR, 25);
                        l.startAt(rt.p, 0.6f + i * 0.4f).endAt(best, 0.3f + i * 0.5f);
                        Shots.addLine(rt, l);
                    }
                    Tags.show(best, K_RES, "WRAPPED IN IRON CABLE", 0xFF7CC8FF, 25);
                    rt.soundAt(best.method_19538(), class_3417.field_24062, 1.4f, 0.7f);
                }
            }
            return t < 10;
        }
    }

    /** Loaded Dice: hold to load (5 Composure per pip), throw, AOE at landing */
    static final class LoadedDice extends Move {
        LoadedDice() {
            super("Loaded Dice", 80);
            // A hold move: tick reads isHeld on the action slot's key to decide when to throw.
            input = "hold";
            info = "Hold to load the die (1 pip, +1 every 2 ticks, up to 6; thrown by itself after 14 ticks), release to throw it fast (1.3 blocks/tick). Where it lands (2-block radius): 0.6 dmg and 3 stun per pip (6 = 3.6 dmg, 18 stun). Costs 5 Composure per pip - being thrown makes you sick";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (shaky(rt))
                return false;
            // The 5 minimum pays for one pip; tick also floors the affordable count at 1.
            if (rt.resource < 5) {
                rt.deny("Too queasy to be a die (needs 5 Composure)");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // count starts at 1, so an instant release throws a one-pip die.
            var d = ActionData.reset(rt);
            d.count = 1;
            rt.anim(7);
            rt.sound(class_3417.field_21875, 0.8f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // After the throw the move lingers only 6 ticks past firedAt; the die itself is driven
            // by the kit's tick.
            if (d.fired)
                return t < d.firedAt + 6;
            // Pips are capped by both hold time and Composure: with 22 Composure affordable is 4,
            // so holding to tick 8 gives min(4, 5) = 4; with 3 Composure the floor still allows 1.
            int affordable = Math.max(1, Math.min(6, (int) (rt.resource / 5)));
            // Holding gives 1 pip at ticks 0-1, 2 at ticks 2-3, and so on up to 6 at tick 10; the
            // count can also drop if Composure falls mid-hold.
            d.count = Math.min(affordable, 1 + t / 2);
            if (t % 2 == 0) {
                Tags.showTo(rt.p, rt.p, K_DIE, "LOADED: " + d.count, d.count >= 5 ? 0xFFFF5A5A : 0xFFFFC94A, 8);
                rt.sound(class_3417.field_21876, 0.6f, 1f + d.count * 0.1f);
            }
            // Releasing the key or reaching tick 14 throws; at tick 14 the hold count would be 8,
            // so the cap of 6 applies.
            boolean held = rt.actionSlot != null && rt.isHeld(rt.actionSlot.key);
            if (held && t < 14)
                return true;
            // release (or thrown by itself after 14 ticks)
            d.fired = true;
            d.firedAt = t;
            var s = (State) rt.st();
            // Only one die exists at a time: a die still flying or lingering loses its entity here
            // and is replaced without ever blasting.
            if (s.die != null && s.die.look != null)
                SceneDressing.remove(new ArrayList<>(List.of(s.die.look)));
            var die = new Die();
            die.pips = d.count;
            die.thrownAt = rt.now();
            // Spawned one block ahead of the eye and 0.3 lower; the 0.35 display block sits at pos
            // minus its half size, so pos is its centre.
            die.pos = rt.p.method_33571().method_1019(rt.look().method_1021(1)).method_1031(0, -0.3, 0);
            die.vel = rt.look().method_1021(DIE_SPEED).method_1031(0, 0.12, 0);
            die.look = SceneDressing.block(rt.level(), class_2246.field_10107.method_9564(),
                    die.pos.method_1023(0.175, 0.175, 0.175), 0.35f, 0.35f, 0.35f, 0);
            s.die = die;
            // Charged at the throw, 5 per pip, clamped at 0: 4 pips from 22 leaves 2, which also
            // triggers the QUEASY tag below 25.
            rt.resource = Math.max(0, rt.resource - 5 * die.pips);
            rt.anim(8);
            rt.sound(class_3417.field_21872, 1f, 1.4f);
            if (rt.resource < 25)
                Tags.showTo(rt.p, rt.p, K_RES, "QUEASY...", 0xFF7CFF7C, 20);
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clears the load readout whether the move ends normally or is interrupted.
            Tags.clear(rt.p, K_DIE);
        }
    }

    /** Back Scratcher: a hook on a cable - on a hit it DRAGS them toward the user */
    static final class BackScratcher extends Move {
        BackScratcher() {
            super("Back Scratcher", 110);
            stamina = 8;
            info = "7-tick windup: a hooked back scratcher reaches 7 blocks; the first foe takes 1 dmg + 8 stun and is dragged up to 4 blocks toward you (never over drops or lava)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_40060, 1f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(9);
                var from = rt.p.method_33571();
                var wall = Hitbox.blockHit(rt.level(), from, rt.look(), 7, rt.p);
                double len = wall != null ? from.method_1022(wall) : 7;
                var e = Hitbox.first(rt.level(), rt.p, from, rt.look(), len, 0.6);
                var l = cable(rt, 4, SCRATCH_COLOR, 8);
                l.startAt(rt.p, 1.3f);
                if (e != null)
                    l.endAt(e, e.method_17682() * 0.6f);
                else
                    l.endAt(from.method_1019(rt.look().method_1021(len)));
                Shots.addLine(rt, l);
                rt.sound(class_3417.field_40059, 1.2f, 1f);
                if (e != null) {
                    // Horizontal vector from the target to the user.
                    var to = rt.p.method_19538().method_1020(e.method_19538());
                    to = new class_243(to.field_1352, 0, to.field_1350);
                    // Keeps 1.5 blocks between the dragged target and the user.
                    double room = Math.max(0, to.method_1033() - 1.5); // space left in front of the user
                    double pull = 0;
                    // The longest safe drag is tried first, from min(4, room) down to 1 in 0.5
                    // steps: a target 4.5 blocks away has room 3.0 and tries 3.0, 2.5, 2.0, 1.5
                    // and 1.0. If room is under 1, or no path is safe, pull stays 0.
                    for (double dd = Math.min(4, room); dd >= 1; dd -= 0.5)
                        // only as far as the path stays safe
                        if (BatchEUtil.safePath(rt.level(), e.method_19538(),
                                e.method_19538().method_1019(to.method_1029().method_1021(dd)))) {
                            pull = dd;
                            break;
                        }
                    // The drag is a push of pull along to, lifted 0.2 only when there is a drag;
                    // with pull 0 the hit is just 1 damage and 8 stun.
                    Hit h = Hit.of(rt.p, e, 1).stun(8)
                            .push(pull, pull > 0 ? 0.2 : 0)
                            .dir(to)
                            .flags(1);
                    Combat.hit(h);
                } else
                    rt.recover(12);
            }
            // Active through tick 12; a miss has already added 12 ticks of recovery.
            return t < 13;
        }
    }

    /** Come Apart: slip the next swing out as a prop - half damage */
    static final class ComeApart extends Move {
        ComeApart() {
            super("Come Apart", 120);
            resourceCost = 8;
            info = "8 Composure: 10-tick window: the next hit (not binds/ultimates) deals half, no knockback, and you re-form 3 blocks to the side as an ordinary object (10 more Composure, not while shaken; Z unravels). Whiff = 14 ticks recovery";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Unlike the other shape moves this skips shaky, so it can start during a panic
            // window; reform then declines to re-disguise.
            if (rt.resource < 8) {
                rt.deny("Needs 8 Composure");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(8);
            // Resets flag so a true value left from an earlier action can't end the window early.
            ActionData.reset(rt);
            var s = (State) rt.st();
            // The 10-tick slip window that onIncoming reads.
            s.slipUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15181, 1.2f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // flag is set by onIncoming when a slip lands. Without one, tick 11 applies the
            // 14-tick whiff recovery as the move returns false; after a slip the move ends on its
            // next tick with no recovery.
            if (t == 11 && !d.flag)
                rt.recover(14); // nothing came - whiffed
            return t <= 10 && !d.flag;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).slipUntil = 0;
        }
    }

    /** Spring Sneakers: run up a wall if one's close (about 5 blocks of it);
     *  a long bound otherwise */
    static final class SpringSneakers extends Move {
        SpringSneakers() {
            super("Spring Sneakers", 70);
            stamina = 10;
            info = "Facing a wall within 1.5: run up it (~5 blocks). Otherwise a 7-block bound";
        }

        @Override
        public boolean start(StandRuntime rt) {
            var f = rt.flatLook();
            // a wall ahead at both foot and chest height: climb it
            var feet = rt.p.method_19538().method_1031(0, 0.4, 0);
            // Both a foot-level ray (0.4) and a chest-level ray (1.5) must hit within 1.5 blocks,
            // so a single low block does not count as a wall.
            boolean steep = Hitbox.blockHit(rt.level(), feet, f, 1.5, rt.p) != null
                    && Hitbox.blockHit(rt.level(), feet.method_1031(0, 1.1, 0), f, 1.5, rt.p) != null;
            if (steep)
                rt.velocity(new class_243(f.field_1352 * 0.15, 1.05, f.field_1350 * 0.15));
            else
                rt.velocity(new class_243(f.field_1352 * 1.15, 0.55, f.field_1350 * 1.15));
            rt.anim(20);
            rt.sound(class_3417.field_14919, 1f, 1.3f);
            rt.particles(STRIP, rt.p.method_19538().method_1031(0, 0.1, 0), 10, 0.3, 0.02);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            rt.p.field_6017 = 0;
            return t < 8;
        }
    }

    /** Iron Cable Web: telegraph, then a ring snare */
    static final class CableWeb extends Move {
        CableWeb() {
            super("Iron Cable Web", 750);
            resourceCost = 50;
            info = "50 Composure: 14-tick telegraph (you stand still while cables stretch to the ground around you, radius 5), then every foe still inside and in sight: 6 dmg + 10 stun, rooted 1.5 s (Resolve Burst frees)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (shaky(rt))
                return false;
            if (rt.resource < 50) {
                rt.deny("Needs 50 Composure");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt); // collects warned foes so their tags can be cleared
            rt.spendResource(50);
            rt.anim(7);
            // The 14-tick windup matches the snare at t == 14.
            rt.windup(14);
            rt.sound(class_3417.field_24063, 1.6f, 0.5f);
            // anchor cables to the ground all around
            var c = rt.p.method_19538();
            // Eight anchor cables at 45-degree steps on a radius of 5. Each ends on the floor
            // found below its ring point at the user's height, or at that height if no floor is
            // found.
            for (int i = 0; i < 8; ++i) {
                double a = i * Math.PI / 4;
                var p = c.method_1031(Math.cos(a) * 5, 0, Math.sin(a) * 5);
                double y = SceneDressing.floorY(rt.level(), p.field_1352, c.field_1351, p.field_1350);
                var l = cable(rt, 6, CABLE_COLOR, 20);
                l.startAt(rt.p, 1.0f)
                        .endAt(new class_243(p.field_1352, Double.isNaN(y) ? c.field_1351 : y, p.field_1350));
                Shots.addLine(rt, l);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // kitRoot is set on every tick of the move and cleared in end, which holds the user in
            // place through the telegraph.
            rt.status().kitRoot = true;
            var c = rt.p.method_19538();
            if (t < 14) {
                // On ticks 0, 4, 8 and 12, foes within radius 5 get a countdown tag and their ids
                // are recorded, so end can clear the tags of those who ran.
                if (t % 4 == 0) {
                    for (var e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 1, 0), 5)) {
                        Tags.show(e, K_CALL, "CABLES TIGHTEN " + BatchEUtil.secs(14 - t) + ": GET OUT", 0xFFFF5A5A, 6);
                        d.hitIds.add(e.method_5628());
                    }
                    rt.soundAt(c, class_3417.field_24064, 1.2f, 0.6f + t * 0.05f);
                }
                // the web filling in
                for (int i = 0; i < 16; ++i) {
                    double a = i * Math.PI / 8;
                    rt.level().method_14199(SILVER, c.field_1352 + Math.cos(a) * 5, c.field_1351 + 0.1,
                            c.field_1350 + Math.sin(a) * 5, 1, 0, 0, 0, 0f);
                }
                return true;
            }
            if (t == 14) {
                // The sphere is recomputed for the catch, so foes who left radius 5 escape; those
                // still inside lose the warning first, even when behind a wall.
                for (var e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 1, 0), 5)) {
                    Tags.clear(e, K_CALL);
                    // foes behind a wall aren't caught
                    if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p))
                        continue;
                    // 6 damage and 10 stun from the centre. Each success gives a 30-tick root, +15
                    // Composure and a cable; two foes caught turn the 50 spent into 30 regained.
                    Hit h = Hit.of(rt.p, e, 6).stun(10)
                            .flags(96);
                    h.origin = c;
                    if (Combat.hit(h)) {
                        Status.of(e).root(rt.now(), 30);
                        rt.addResource(15);
                        var l = cable(rt, 6, CABLE_COLOR, 30);
                        l.startAt(rt.p, 1f).endAt(e, e.method_17682() * 0.5f);
                        Shots.addLine(rt, l);
                        Tags.show(e, K_RES, "CAUGHT IN THE CABLE WEB", 0xFF7CC8FF, 30);
                    }
                }
                rt.soundAt(c, class_3417.field_24065, 2f, 0.5f);
                rt.soundAt(c, class_3417.field_14833, 0.8f, 0.7f);
            }
            // Stays active through tick 17 after the snare.
            return t < 18;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // end also runs on interruption, so the root flag and every warning placed during the
            // telegraph are cleared even if the snare never fires; ids that no longer resolve to
            // an entity are skipped.
            rt.status().kitRoot = false;
            for (int id : ActionData.of(rt).hitIds) {
                var e = rt.level().method_8469(id);
                if (e != null)
                    Tags.clear(e, K_CALL);
            }
        }
    }

    @Override
    public Playbook playbook() {
        // Builds the AI plan from per-slot options with distance ranges, weights and conditions,
        // plus a custom hook that handles the disguise.
        return new Playbook(
                "Become an ordinary block while they're away, creep in at 70% speed and Unravel within reach (root 1.25 s) - straight into the Cable Web while they're still wrapped; in human shape whip the cable arm from 4-7 to root, hook them in with the back scratcher, load the dice on anyone pinned, and Come Apart on real swings")
                .range(3).mobility(0.5f)
                .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(4, 6.8).weight(4))
                .opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(3).after(Slot.JAB, 12))
                .opt(Opt.tap(Slot.SPECIAL_2).range(4, 6.8).weight(3).when(c -> !c.targetLocked()))
                .opt(Opt.hold(Slot.SPECIAL_1, 11).range(2.5, 7).weight(6).when(c -> c.targetLocked() && c.meter() >= 30))
                .opt(Opt.hold(Slot.SPECIAL_1, 5).range(3.5, 8).weight(1.5f).when(c -> c.meter() >= 70))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.meter() >= 8))
                .opt(Opt.tap(Slot.MOBILITY).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, UNRAVEL_REACH).weight(12)
                        .when(c -> c.targetLockedFor(14) || c.enemiesWithin(5.0) >= 2))
                .custom(c -> {
                    // as a prop: unravel when they're close and in sight, else creep in
                    State s = (State) c.st();
                    // While disguised: unravel if the target is in sight and within 4.2, or within
                    // 5.5 and closing; also unravel once the meter drops below 12, ahead of a
                    // panic at 0; otherwise ask to stay 0 to 2.5 away.
                    if (s.prop) {
                        if (((c.dist <= 4.2 || (c.dist <= 5.5 && c.closing())) && c.los)) {
                            c.followUp(Slot.SIGNATURE);
                            return true;
                        }
                        if (c.meter() < 12) {
                            c.followUp(Slot.SIGNATURE); // unravel before a panic does it
                            return true;
                        }
                        c.wantRange(0, 2.5, 10);
                        return true;
                    }
                    // disguise while they're far off and we're safe
                    if (!c.ready(Slot.SIGNATURE) || c.now < s.panicUntil || c.meter() < 45
                            || c.dist <= 5 || c.dist >= 22 || c.sinceWeWereHit() <= 40 || c.threatened()
                            || !c.me.method_24828() || (c.closing() && !c.targetBusy()))
                        return false;
                    // Reached only when every guard passes: signature ready, no panic window, at
                    // least 45 Composure, target more than 5 and less than 22 blocks away, not hit
                    // for over 40 ticks, not threatened, on the ground, and not facing a closing
                    // target that is free to act.
                    c.tap(Slot.SIGNATURE);
                    return true;
                });
    }
}
