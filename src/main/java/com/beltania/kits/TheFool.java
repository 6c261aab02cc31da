package com.beltania.kits;

import com.beltania.BeltaNia;
import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_5134;

/**
 * THE FOOL. BEAST (1.25x). Trickster: bait, hide and punish with sand constructs.
 *
 * Sand regenerates (faster on sandy ground and with the stand recalled) and is spent by
 * the decoy, the doppelganger, walls and the guard dome. The user is shrunk and loses
 * 2 max HP while the kit is assigned.
 */
public class TheFool extends StandKit {
    static final class_2960 SCALE_ID = BeltaNia.id("fool_scale");
    static final class_2960 HEALTH_ID = BeltaNia.id("fool_health");
    /** sand the dome loses per point of damage of each blow it stops */
    public static final float DOME_CHIP = 3.5f;
    /** fraction of a blow's damage the dome lets through */
    public static final float DOME_LEAK = 0.4f;

    static final class_2388 SAND = new class_2388(class_2398.field_11217, class_2246.field_10102.method_9564());
    static final class_2388 DUST = new class_2388(class_2398.field_11206, class_2246.field_10102.method_9564());

    static final class State {
        SandFigureEntity doppel;
        int invisibleUntil;
        boolean gliding;
        boolean glideSpent; // set when a glide starts; cleared once he is back on the ground
        boolean diving;     // set by the Glider Dive until he lands
        class_243 wavePos;
        class_243 waveDir;
        double waveTravel;
        final List<class_243> wavePath = new ArrayList<>();
        final Set<Integer> waveHit = new HashSet<>();
    }

    public TheFool() {
        super("the_fool", "The Fool");
        rig = RigFamily.BEAST;
        modelScale = 1.25f;
        palette = new int[]{0xD4A72C, 0x22305A, 0xD9531E, 0xFFF3D0};
        resourceName = "Sand";
        resourceColor = 0xFFE3C27A;
        resourceHow = "Sand refills 3/s, 6/s on sand or gravel (x1.5 with the stand recalled). "
                + "Constructs, the decoy, the fighter and the dome all spend it.";
        role = "Trickster / bait-and-punish with terrain";
        canonStats = "BCDCDC";
        user = "Iggy";
        part = 3;
        plan = "Never be where they think you are: decoys, domes, walls and the glider, "
                + "and punish anyone who over-commits.";

        set(Slot.JAB, new ChainJab("Sand Claw", 3, 5,
                Strike.of(1.6f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_15221, 1.2f),
                Strike.of(2.0f).reach(3.0).stun(9).push(1.0).sound(class_3417.field_15221, 0.9f))
                .info("2 claws (3 blocks): 1.6 / 2.0 dmg"));
        set(Slot.HEAVY, new FoolsCharge());
        set(Slot.SIGNATURE, new SandMirage());
        set(Slot.SPECIAL_1, new Doppelganger());
        set(Slot.SPECIAL_2, new SandWall());
        set(Slot.GUARD, new SandDome());
        set(Slot.MOBILITY, new Glider());
        set(Slot.ULTIMATE, new SandWave());
    }

    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 60; }

    @Override public void onAssign(StandRuntime rt) {
        class_1324 a = rt.p.method_5996(class_5134.field_47760);
        // The old modifier is removed first so that assigning twice never stacks the -20% scale.
        if (a != null) { a.method_6200(SCALE_ID); a.method_26835(new class_1322(SCALE_ID, -0.20, class_1322.class_1323.field_6330)); }
        var hp = rt.p.method_5996(class_5134.field_23716);
        if (hp != null) {
            // The old modifier is removed before adding, so the -2 max HP is never applied twice.
            hp.method_6200(HEALTH_ID);
            hp.method_26835(new class_1322(HEALTH_ID, -2.0, class_1322.class_1323.field_6328));
            // Losing 2 max HP could leave current health above the new max, so it is clamped down.
            if (rt.p.method_6032() > rt.p.method_6063()) rt.p.method_6033(rt.p.method_6063());
        }
    }
    @Override public void onRemove(StandRuntime rt) {
        var a = rt.p.method_5996(class_5134.field_47760);
        if (a != null) a.method_6200(SCALE_ID);
        var hp = rt.p.method_5996(class_5134.field_23716);
        if (hp != null) hp.method_6200(HEALTH_ID);
        var s = (State) rt.st();
        // A live doppelganger does not outlast the kit.
        if (s.doppel != null) s.doppel.method_31472();
    }

    @Override public boolean exposed(StandRuntime rt) {
        var s = (State) rt.st();
        // The doppelganger counts as exposing him only while it exists, is not removed, and is
        // more than 6 blocks from him.
        return s.doppel != null && !s.doppel.method_31481() && s.doppel.method_5739(rt.p) > 6.0;
    }
    /**
     * Variant 8 is shown while invisibleUntil lies in the future.
     */
    @Override public int variant(StandRuntime rt) { var s = (State) rt.st(); return rt.now() < s.invisibleUntil ? 8 : 0; }
    @Override public int hudFlags(StandRuntime rt) { var s = (State) rt.st(); return s.gliding ? 1 : 0; }

    static boolean onSandyGround(StandRuntime rt) {
        var below = rt.level().method_8320(rt.p.method_24515().method_10074());
        return below.method_26164(class_3481.field_15466) || below.method_27852(class_2246.field_10255) || below.method_27852(class_2246.field_10114)
                || below.method_27852(class_2246.field_22090) || below.method_27852(class_2246.field_9979) || below.method_27852(class_2246.field_10344);
    }

    @Override public void tick(StandRuntime rt) {
        var s = (State) rt.st();
        int now = rt.now();
        // Per-tick regen: 0.15 base, x2 on sandy ground, x1.5 while the stand is not summoned.
        // That gives 3/s, 6/s on sand, and 9/s on sand with the stand recalled, assuming 20 ticks
        // per second.
        float regen = 0.15f * (onSandyGround(rt) ? 2f : 1f) * (rt.summoned ? 1f : 1.5f);
        // The dome is skipped so its 0.75/tick drain is not partly offset by regen. That keeps the
        // stated 15/s net cost.
        if (!(rt.action instanceof SandDome)) rt.addResource(regen); // the dome drains instead
        // doppelganger lifecycle
        if (s.doppel != null && s.doppel.method_31481()) s.doppel = null;
        // a landing re-opens the glide
        if (rt.p.method_24828() && !s.gliding) s.glideSpent = false;
        // invisibleUntil is reset to 0 after expiry, and 0 means no invisibility is pending.
        if (now >= s.invisibleUntil && s.invisibleUntil != 0) s.invisibleUntil = 0;
        // glider dive landing: hits everyone around the landing spot and bounces him up
        if (s.diving && (rt.p.method_24828() || rt.p.method_5799())) {
            s.diving = false;
            class_243 c = rt.p.method_19538();
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 2.5)) {
                Hit h = Hit.of(rt.p, e, 2.0f).stun(12).push(1.5, 0.4).flags(1).slot(Slot.HEAVY);
                h.origin = c;
                Combat.hit(h);
            }
            // Half the horizontal speed is kept, with a fixed 0.55 upward bounce.
            rt.velocity(new class_243(rt.p.method_18798().field_1352 * 0.5, 0.55, rt.p.method_18798().field_1350 * 0.5));
            rt.level().method_14199(SAND, c.field_1352, c.field_1351 + 0.2, c.field_1350, 40, 1.0, 0.2, 1.0, 0.1);
            rt.sound(class_3417.field_15074, 1.2f, 0.6f);
            rt.p.field_6017 = 0; // the landing was the attack; don't also eat fall damage
        }
        // no fall damage while diving
        if (s.diving) rt.p.field_6017 = 0;
        // advance an active Sand Wave
        if (s.wavePos != null) waveTick(rt, s);
    }

    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // attacking drops the invisibility
        var s = (State) rt.st();
        // Only offensive slots break the invisibility. Mirage, wall, dome and glide keep it.
        if (s.invisibleUntil > rt.now() && (slot == Slot.JAB || slot == Slot.HEAVY
                || slot == Slot.SPECIAL_1 || slot == Slot.ULTIMATE)) {
            s.invisibleUntil = 0;
            rt.p.method_6016(class_1294.field_5905);
        }
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Perfect Guard: the dome was raised within 4 ticks of the hit
        if (rt.action instanceof SandDome && rt.now() - rt.actionStart <= 4
                && !hit.has(64)) {
            hit.perfectGuarded = true;
            // Only attackers whose hit carries flag 1 are staggered.
            if (hit.attacker != null && hit.has(1)) Combat.stagger(hit.attacker, 8);
            onPerfectGuard(rt, hit);
            rt.sound(class_3417.field_14833, 0.5f, 1.9f);
            rt.particles(SAND, rt.p.method_19538().method_1031(0, 1.0, 0), 30, 0.8, 0.1);
            return true;
        }
        // Flag 32 hits skip the dome's reduction. The branch below drops the dome for them
        // instead.
        if (rt.action instanceof SandDome && !hit.has(32)) {
            // every blow knocks sand off the dome; part of its damage leaks through, without stun or push
            rt.resource = Math.max(0, rt.resource - (hit.has(8) ? DOME_CHIP * 2f : DOME_CHIP) * hit.damage);
            rt.particles(SAND, hit.origin.method_1019(rt.p.method_19538().method_1020(hit.origin).method_1021(0.7)), 10, 0.2, 0.05);
            rt.sound(class_3417.field_15221, 1.0f, 0.7f);
            // Only 40% of the damage passes, and stun, push and lift are dropped. A 4-damage blow
            // becomes 1.6.
            hit.damage *= DOME_LEAK; hit.stun = 0; hit.push = 0; hit.lift = 0;
            // The hit is reported as fully absorbed only when almost nothing is left.
            return hit.damage <= 0.01f;
        }
        if (rt.action instanceof SandDome && hit.has(32)) {
            // binds break the dome
            StandManager.endAction(rt, true);
        }
        return false;
    }

    /** Sand Wave travel: 0.8 blocks/tick for 16 blocks, snapped to the ground every tick */
    private void waveTick(StandRuntime rt, State s) {
        // This is the horizontal perpendicular of waveDir, used to lay out the 5-wide front at
        // offsets -2 to 2.
        class_243 side = new class_243(-s.waveDir.field_1350, 0, s.waveDir.field_1352);
        s.wavePos = s.wavePos.method_1019(s.waveDir.method_1021(0.8));
        s.waveTravel += 0.8;
        // snap to the ground below the wave front
        class_243 ground = Hitbox.blockHit(rt.level(), s.wavePos.method_1031(0, 2.0, 0), new class_243(0, -1, 0), 5.0, rt.p);
        if (ground != null) s.wavePos = new class_243(s.wavePos.field_1352, ground.field_1351, s.wavePos.field_1350);
        s.wavePath.add(s.wavePos);
        for (int i = -2; i <= 2; i++) {
            class_243 p = s.wavePos.method_1019(side.method_1021(i));
            rt.level().method_14199(SAND, p.field_1352, p.field_1351 + 0.6, p.field_1350, 6, 0.3, 0.5, 0.3, 0.05);
            rt.level().method_14199(DUST, p.field_1352, p.field_1351 + 1.4, p.field_1350, 2, 0.3, 0.2, 0.3, 0.0);
        }
        // A wave sound plays every 4th tick.
        if (rt.now() % 4 == 0) rt.soundAt(s.wavePos, class_3417.field_15074, 1.2f, 0.5f);
        // carry everyone in the 5-wide front; each is hit once
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p,
                s.wavePos.method_1019(side.method_1021(-2.5)).method_1031(0, 0.8, 0), side, 5.0, 1.0)) {
            Status st = Status.of(e);
            // carried until the wave ends
            int left = (int) Math.ceil((16.0 - s.waveTravel) / 0.8);
            st.carriedUntil = rt.now() + Math.max(1, left);
            st.carriedVel = s.waveDir.method_1021(0.8);
            // The carry applies on every tick, but the 2 damage lands only once per entity per
            // wave. waveHit is cleared when the wave erupts or a new one starts.
            if (s.waveHit.add(e.method_5628())) {
                Hit h = Hit.of(rt.p, e, 2.0f).stun(10).flags(576).slot(Slot.ULTIMATE);
                h.origin = s.wavePos;
                Combat.hit(h);
            }
        }
        // 16 / 0.8 gives 20 ticks of travel. The check runs after this tick's carry, so the last
        // step still carries and hits.
        if (s.waveTravel >= 16) {
            // eruption: spikes at every other point of the path
            Set<Integer> spiked = new HashSet<>();
            // Points are sampled every other tick of the path, about 1.6 blocks apart. Their
            // 2.5-block spheres overlap, so spiked keeps each entity to a single eruption hit.
            for (int i = 0; i < s.wavePath.size(); i += 2) {
                class_243 p = s.wavePath.get(i);
                rt.level().method_14199(SAND, p.field_1352, p.field_1351 + 1.0, p.field_1350, 12, 0.5, 1.0, 0.5, 0.2);
                rt.level().method_14199(class_2398.field_11205, p.field_1352, p.field_1351 + 1.2, p.field_1350, 4, 0.4, 0.8, 0.4, 0.3);
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, 0.8, 0), 2.5)) {
                    if (!spiked.add(e.method_5628())) continue;
                    Hit h = Hit.of(rt.p, e, 5.0f).stun(16).push(0.3, 0.6).flags(64).slot(Slot.ULTIMATE);
                    h.origin = p;
                    Combat.hit(h);
                    e.method_6092(new class_1293(class_1294.field_5919, 40, 0));
                }
            }
            rt.soundAt(s.wavePos, class_3417.field_28033, 2.0f, 0.6f);
            rt.soundAt(s.wavePos, class_3417.field_15152.comp_349(), 0.6f, 1.5f);
            // Clearing wavePos stops tick from calling waveTick again. The path and hit sets are
            // emptied for the next wave.
            s.wavePos = null;
            s.wavePath.clear();
            s.waveHit.clear();
        }
    }

    // ---------------- Moves ----------------

    /** Dash through targets for a short burst.
     *  While gliding the button becomes the Glider Dive. */
    static final class FoolsCharge extends Move {
        static final int STUN = 10;
        FoolsCharge() {
            super("Fool's Charge", 130);
            stamina = 10;
            info = "Charge 6 blocks through targets: 2.4 dmg, " + STUN + " stun, knockdown."
                    + " Cooldown 6.5 s. Whiff = 30 ticks recovery."
                    + " Gliding: dive";
        }
        /** Heavy while gliding: cut the glide and dive steeply; the landing is resolved in tick. */
        @Override public boolean followUp(StandRuntime rt) {
            var s = (State) rt.st();
            // When not gliding, Heavy is a plain charge via start.
            if (!s.gliding) return false; // not gliding: a plain charge
            // gliding is cleared before endAction, so Glider.end and tick see the dive and not a
            // glide.
            s.gliding = false;
            s.diving = true;
            StandManager.endAction(rt, false); // cut the glide
            rt.stopMotion();
            class_243 f = rt.flatLook();
            rt.velocity(new class_243(f.field_1352 * 0.8, -1.3, f.field_1350 * 0.8));
            rt.anim(19);
            rt.sound(class_3417.field_15238, 1f, 1.2f);
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(19);
            rt.windup(6);
            rt.sound(class_3417.field_14733, 0.5f, 1.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // The active window is ticks 6 to 10, after the 6-tick windup. hitIds keeps each
            // target to one hit per charge.
            if (t >= 6 && t < 11) {
                if (t == 6) rt.motion(1, class_243.field_1353, 1.2, 5);
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 0.5, 0), rt.flatLook(), 1.6, 0.8)) {
                    if (!d.hitIds.add(e.method_5628())) continue;
                    class_243 side = e.method_19538().method_1020(rt.p.method_19538());
                    // Push points away from him plus forward, so targets are shoved aside along
                    // the charge.
                    Hit h = Hit.of(rt.p, e, 2.4f).stun(STUN).push(2.0, 0.4).dir(side.method_1019(rt.flatLook())).flags(1);
                    Combat.hit(h);
                    rt.sound(class_3417.field_14999, 1f, 0.7f);
                }
                rt.particles(DUST, rt.p.method_19538(), 3, 0.3, 0);
            }
            // a whiffed charge leaves a long recovery
            if (t == 11) rt.recover(d.hitIds.isEmpty() ? 30 : 6);
            return t < 11;            }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Glider Dive" : name; }
    }

    /** Sand Mirage: turn invisible while a sand decoy runs on in his place. */
    static final class SandMirage extends Move {
        SandMirage() { super("Sand Mirage", 60); resourceCost = 40;
            info = "40 Sand: invisible 2 s while a sand decoy runs on; hitting the decoy bursts it: 1 dmg, 15 stun and 1 s blindness"; }
        @Override public boolean canStart(StandRuntime rt) {
            // The 40 sand is checked here and spent in start.
            if (rt.resource < 40) { rt.deny("Needs 40 Sand"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(40);
            var s = (State) rt.st();
            var decoy = Shots.figure(rt, 0);
            // the decoy runs in his movement direction, or where he faces when standing still
            class_243 v = rt.moveVec, flat = new class_243(v.field_1352, 0, v.field_1350);
            // A near-zero move vector falls back to the look direction, so normalize never sees
            // zero length.
            class_243 dir = flat.method_1027() > 1.0e-3 ? flat.method_1029() : rt.flatLook();
            decoy.runVelocity = dir.method_1021(0.28);
            decoy.life = 70;
            rt.level().method_8649(decoy);
            // 2 s of invisibility; attacking drops it (see onMoveStart)
            rt.p.method_6092(new class_1293(class_1294.field_5905, 40, 0, false, false));
            // Matches the 40-tick effect. onMoveStart and tick both rely on this deadline.
            s.invisibleUntil = rt.now() + 40;
            rt.particles(DUST, rt.p.method_19538().method_1031(0, 0.5, 0), 20, 0.4, 0);
            rt.sound(class_3417.field_15144, 0.8f, 1.0f);
            return false; // instant
        }
    }

    /** Sand Doppelganger: a sand fighter runs at a target and strikes twice */
    static final class Doppelganger extends Move {
        Doppelganger() { super("Doppelganger Rush", 120); resourceCost = 30;
            info = "30 Sand: a sand fighter runs at the target (15 blocks) and strikes twice, 2.5 each. Dies to any hit"; }
        @Override public boolean canStart(StandRuntime rt) {
            var s = (State) rt.st();
            // Only one doppelganger may be out at a time.
            if (s.doppel != null && !s.doppel.method_31481()) { rt.deny("Your doppelganger is still out"); return false; }
            if (rt.resource < 30) { rt.deny("Needs 30 Sand"); return false; }
            // The target is looked up again in start.
            if (TheWorld.findTarget(rt, 15, 30) == null) { rt.deny("No target in front (15 blocks)"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(30);
            var s = (State) rt.st();
            var f = Shots.figure(rt, 1);
            f.target = TheWorld.findTarget(rt, 15, 30);
            f.life = 70;
            class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0));
            f.method_5814(at.field_1352, at.field_1351, at.field_1350);
            rt.level().method_8649(f);
            s.doppel = f;
            rt.anim(7);
            rt.sound(class_3417.field_15144, 1f, 0.6f);
            return false;
        }
    }

    /** Sand Wall: 3x2 sand wall; look down to raise a pillar under you */
    static final class SandWall extends Move {
        SandWall() { super("Sand Wall", 60); resourceCost = 25;
            info = "25 Sand: 3x2 sand wall (5 s, 2 hits per block); look down for a pillar. "
                    + "Wall off a zoner's shots, or a rusher when you need time for the dome to heal"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) { rt.deny("Needs 25 Sand"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(25);
            int placed = 0;
            // A pitch above 60 degrees counts as looking down.
            if (rt.p.method_36455() > 60) { // looking down → 1x2 pillar
                class_2338 feet = rt.p.method_24515();
                // The two blocks above head height must be air to fit him on the 2-high pillar.
                if (rt.level().method_8320(feet.method_10086(2)).method_26215() && rt.level().method_8320(feet.method_10086(3)).method_26215()) {
                    // lift him on top of the pillar before it is built
                    rt.p.field_13987.method_14363(rt.p.method_23317(), feet.method_10264() + 2.05, rt.p.method_23321(), rt.p.method_36454(), rt.p.method_36455());
                    if (StandBlocks.construct(rt.level(), feet, 5)) placed++;
                    if (StandBlocks.construct(rt.level(), feet.method_10084(), 5)) placed++;
                }
            } else {
                // 3 wide across the look direction, each column dropped to the ground (up to 3 blocks)
                class_243 f = rt.flatLook(), side = new class_243(-f.field_1350, 0, f.field_1352);
                class_243 c = rt.p.method_19538().method_1019(f.method_1021(2.2));
                for (int w = -1; w <= 1; w++) {
                    class_2338 base = class_2338.method_49638(c.method_1019(side.method_1021(w)));
                    int i = 0;
                    // Each column drops through at most 3 air blocks to find footing.
                    while (i < 3 && rt.level().method_8320(base.method_10074()).method_26215()) { base = base.method_10074(); i++; }
                    for (int h = 0; h < 2; h++) if (StandBlocks.construct(rt.level(), base.method_10086(h), 5)) placed++;
                }
            }
            // When no block could be placed, the 25 sand is refunded.
            if (placed == 0) { rt.addResource(25); rt.deny("No room for sand"); }
            rt.anim(7);
            rt.sound(class_3417.field_15144, 1.2f, 0.7f);
            return false; // instant
        }
    }

    /** Sand Dome: hold to block from all sides; part of each blow leaks through,
     *  it drains 15 Sand/s (blows knock off more, see onIncoming), roots him
     *  and heals him 0.25 HP/s while it stands. */
    static final class SandDome extends Move {
        /**
         * 0.75 per tick is 15 per second at 20 ticks per second.
         */
        static final float DRAIN = 0.75f; // Sand/tick = 15/s
        SandDome() { super("Sand Dome", 10);
            info = "Hold C: block from all sides (40% of each blow gets through the sand, "
                    + "with no stun or push; binds pass). Drains 15 Sand/s, and every blow it stops "
                    + "knocks off 3.5 Sand per damage (7 for a guard crush); empty, it falls. "
                    + "Heals 0.25 HP/s. Raised just before a hit: Perfect Guard (stops binds too)"; }
        @Override public boolean canStart(StandRuntime rt) {
            // The dome needs 8 sand to start but then drains any amount down to 0.
            if (rt.resource < 8f) { rt.deny("Not enough Sand for the dome"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(21);
            rt.sound(class_3417.field_15144, 1.2f, 0.5f);
            return true; // keep holding
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Releasing the key or running out of sand ends the dome.
            if (!rt.isHeld(rt.actionSlot.key) || rt.resource <= 0) return false;
            rt.resource = Math.max(0, rt.resource - DRAIN);
            rt.status().kitRoot = true; // the sand roots him
            // 0.0125 per tick is 0.25 HP/s.
            if (rt.p.method_6032() < rt.p.method_6063()) Status.heal(rt.p, 0.0125f); // 0.25 HP/s
            class_243 c = rt.p.method_19538(); // particles on the dome silhouette
            for (int i = 0; i < 10; i++) {
                // Ten points circle at r = sqrt(1.6² - h²), which puts them on a 1.6-radius
                // hemisphere, with h in steps of 0.35 up to 1.4.
                double a = t * 0.25 + i * Math.PI / 5, h = (i % 5) * 0.35, r = Math.sqrt(Math.max(0, 1.6 * 1.6 - h * h));
                rt.level().method_14199(DUST, c.field_1352 + Math.cos(a) * r, c.field_1351 + h, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
            if (t % 10 == 0) rt.sound(class_3417.field_14677, 0.6f, 0.6f);
            return true;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Root is cleared even on interrupt, since tick set it every tick.
            rt.status().kitRoot = false;
            rt.sound(class_3417.field_15074, 0.8f, 1.0f);
        }
        @Override public String label(int hudFlags) { return "Sand Dome"; }
    }

    /** Sand Glider: hold to glide; Heavy while gliding dives (see FoolsCharge.followUp).
     *  Only one glide per landing. */
    static final class Glider extends Move {
        Glider() { super("Sand Glider", 60); input = "hold";
            info = "Hold: glide on sand wings. X: Glider Dive (landing hits everyone within "
                    + "2.5 blocks: 2 dmg + 12 stun)"; }
        @Override public boolean canStart(StandRuntime rt) {
            // glideSpent is cleared only by a landing in TheFool.tick.
            if (((State) rt.st()).glideSpent) { rt.deny("Land before gliding again"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // A ground start gets a hop of 0.55 to leave the ground.
            if (rt.p.method_24828()) {
                rt.velocity(new class_243(rt.p.method_18798().field_1352, 0.55, rt.p.method_18798().field_1350));
            }
            ((State) rt.st()).gliding = true;
            ((State) rt.st()).glideSpent = true; // spent until he lands
            rt.anim(7);
            rt.sound(class_3417.field_14869, 1f, 1.3f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var s = (State) rt.st();
            // during the first ticks he may still touch the ground while taking off
            boolean riseCommit = t <= 6 && rt.p.method_24828();
            if (!rt.isHeld(rt.actionSlot.key) || (!riseCommit && rt.p.method_24828())
                    || rt.p.method_5799()) return false;
            // 200 ticks is 10 seconds.
            if (t > 200) return false; // the glide lasts at most 10 s
            if (t == 1) rt.motion(2, new class_243(0, 0.08, 0), 0.45, 200);
            rt.p.field_6017 = 0;     // no fall damage while gliding
            s.gliding = true;
            if (t % 2 == 0) rt.particles(DUST, rt.p.method_19538().method_1031(0, 0.8, 0), 3, 0.6, 0);
            return true;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).gliding = false;
            rt.stopMotion(); // release the glide motion
            rt.p.field_6017 = 0;
        }
    }

    /** Sand Wave: a sand wave sweeps forward carrying foes, then spikes erupt along its path */
    static final class SandWave extends Move {
        SandWave() { super("Serves You Right!", 800);
            info = "12-tick windup: a 5-wide sand wave runs 16 blocks carrying foes (2 dmg), "
                    + "then spikes erupt along its path: 5 dmg + 16 stun + 2 s blindness"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(12);
            rt.sound(class_3417.field_15074, 1.5f, 0.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // wave being raised at his back
            class_243 back = rt.p.method_19538().method_1020(rt.flatLook().method_1021(2.6));
            if (t < 12 && t % 2 == 0) rt.level().method_14199(SAND, back.field_1352, back.field_1351 + 0.2 + t * 0.08, back.field_1350, 15, 0.9, 0.2, 0.9, 0.05);
            if (t == 12) {
                var s = (State) rt.st();
                // The wave starts 2 blocks ahead, with its heading fixed at launch. TheFool.tick
                // then moves it even after this action ends.
                s.wavePos = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
                s.waveDir = rt.flatLook();
                s.waveTravel = 0;
                s.wavePath.clear();
                s.waveHit.clear();
                rt.sound(class_3417.field_15152.comp_349(), 0.5f, 0.5f);
                // Returning false here hands the wave over to waveTick.
                return false;
            }
            return true;
        }
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Bait and punish: send the Doppelganger in from range, wall "
                + "off zoners, go invisible behind a running decoy when they commit, "
                + "glide in and dive on them, claws and Fool's Charge on anyone stuck "
                + "or whiffing; the Dome (guard) answers hits; Sand Wave down a clean "
                + "lane")
            .range(4)
            .mobility(0.75f)
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(2, 6.5).lead(1.2).weight(4)
                .when(c -> !c.targetAirborne()
                        && (c.targetLocked() || c.targetStunned() || c.targetBusy()))
                .note("charge the committed"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(3).after(Slot.JAB, 12)
                .note("claws into charge"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(4, 14).weight(3).keep(10)
                .note("Doppelganger"))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 7).weight(4).keep(25)
                .when(c -> c.closing() || c.threatened())
                .note("mirage"))
            .opt(Opt.tap(Slot.SIGNATURE).escape())  // escape answer
            .opt(Opt.tap(Slot.SPECIAL_2).counter()
                .when(c -> c.incomingProjectile() && c.dist > 5 && c.meter() >= 33)
                .note("sand wall vs shots"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 7).weight(2)
                .when(c -> c.hp() < 0.4f && c.closing() && c.meter() >= 50)
                .note("wall off the rusher"))
            .opt(Opt.hold(Slot.MOBILITY, 20).escape())      // glide away
            .opt(Opt.tap(Slot.ULTIMATE).range(2, 13).weight(9)
                .when(c -> !c.targetAirborne()
                        && (c.targetLockedFor(12) || c.targetStunned() || c.targetHp() < 0.6f)))
            .custom(TheFool::npcGlide)      // launch a glide from mid range
            .during(TheFool::npcDive);      // steer the glide and dive onto the target
    }

    /** NPC glide start: release a glide key still held after the glide ended, otherwise
     *  take off from the ground when the target is 5-11 blocks away, in sight and grounded. */
    private static boolean npcGlide(Ctx c) {
        var s = (State) c.st();
        // A key left held after the glide ends would keep pressing the mobility key, so it is
        // released first.
        if (!s.gliding && c.rt.isHeld(Key.MOBILITY)) { // glide over but the key is still held
            c.key(Key.MOBILITY, false);
            return true;
        }
        if (!s.gliding && !s.glideSpent && c.me.method_24828() && c.ready(Slot.MOBILITY)) {
            // The take-off window is 5 to 11 blocks, with line of sight and a grounded target.
            if (c.dist < 5 || c.dist > 11 || !c.los || c.targetAirborne()) return false;
            c.lookAtTarget();
            c.key(Key.MOBILITY, true);
            return true;
        }
        return false;
    }

    private static boolean npcDive(Ctx c) {
        var s = (State) c.st();
        boolean altDown = c.rt.isHeld(Key.MOBILITY);
        if (s.gliding) {
            // dive when close, after 30 ticks of gliding, or when the target is too far to reach
            if (c.distFeet() < 2.2 || c.actingFor() > 30 || c.distFeet() > 13) {
                c.followUp(Slot.HEAVY);    // lands as a dive (see FoolsCharge.followUp)
                c.key(Key.MOBILITY, false);
                return true;
            }
            c.lookAt(c.target.method_19538(), 4); // keep gliding toward the target
            return false;
        }
        // the glide ended on its own: release the key
        if (altDown && c.acting() != Slot.MOBILITY) {
            c.key(Key.MOBILITY, false);
            return true;
        }
        return false;
    }
}
