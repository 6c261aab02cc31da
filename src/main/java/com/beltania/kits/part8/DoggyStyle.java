/*
 * Runs a combat kit whose moves feed and spend a shared meter, Slack, stored in rt.resource.
 * Landed punches, cuts and forks add to it, and Unravel, Cone Finger and Spinning Thread spend it.
 * A per-runtime State holds the unravelled mode, the lodged cone finger with its wire and tip, the
 * zip target, the Play Dead guard deadline and the tangled enemies. tick drains Slack while
 * unravelled, keeps or ends the lodge, reels a zip, and expires tangles. The moves read
 * State.unravelled to switch strikes and reach. onRemove, onDesummon and smokePrepare undo
 * whatever State still holds.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.Iterator;
import java.util.Map;

/** PART 8, DOGGY STYLE (Mamezuku) - high-momentum brawler: keep swinging to stack Slack, spend it on unravel/cone finger/thread. */
public class DoggyStyle extends StandKit {
    /**
     * Particle kinds used for every wire or skin burst below, each pairing an RGB vector with a
     * 0.7 value.
     */
    static final net.minecraft.class_2390 WIRE = new net.minecraft.class_2390(new org.joml.Vector3f(0.78f, 0.82f, 0.88f), 0.7f);
    static final net.minecraft.class_2390 SKIN = new net.minecraft.class_2390(new org.joml.Vector3f(0.95f, 0.70f, 0.62f), 0.7f);
    /**
     * ARGB colour shared by the Slack bar and every wire LineEntity this kit draws.
     */
    static final int WIRE_COLOR = 0xFFC8D0DA;
    /**
     * One id serves both adding and removing the tangle slow, so untangle removes exactly the
     * modifier that tangle added.
     */
    static final net.minecraft.class_2960 TANGLE_ID = BatchBUtil.id("doggy_style_tangled");
    /**
     * Keys for the floating labels. The same key must be passed to show and clear, or a label
     * outlives its effect.
     */
    static final String K_UNRAVEL = "ds_unravel", K_LODGED = "ds_lodged", K_TANGLED = "ds_tangled", K_SPIN = "ds_spin";
    static final float UNRAVEL_COST = 15, CONE_COST = 10, ULT_COST = 60;
    /**
     * Per-tick drain while unravelled: 0.15 × 20 ticks = 3 Slack a second, as resourceHow states.
     * Starting from 45, paying 15 leaves 30, which lasts 200 ticks.
     */
    static final float UNRAVEL_DRAIN = 0.15f;
    /**
     * All in ticks. UNRAVEL_LOCK is the 5 s floor on Unravel's cooldown after a rewind,
     * LODGE_TICKS the 2 s lodge, TANGLE_TICKS the 1.5 s slow, and ZIP_TICKS the most a zip may
     * take.
     */
    static final int UNRAVEL_LOCK = 100, LODGE_TICKS = 40, TANGLE_TICKS = 30, ZIP_TICKS = 10;

    /**
     * Per-runtime mutable state, created by newState and reached through casts of rt.st().
     */
    static final class State {
        boolean unravelled;
        /**
         * The entity holding the finger. finger is its wire line and tip the cone visual that tick
         * moves onto that entity each tick.
         */
        net.minecraft.class_1309 lodged;
        com.beltania.entity.LineEntity finger;
        com.beltania.entity.StandProjectileEntity tip;
        /**
         * lodgedUntil, zipUntil and guardUntil are absolute tick deadlines compared against
         * rt.now().
         */
        int lodgedUntil;
        net.minecraft.class_1309 zipTo;
        int zipUntil;
        int guardUntil;
        /**
         * Maps each tangled entity to the tick its slow ends. tick removes an entry once that tick
         * arrives or the entity is no longer live.
         */
        final java.util.Map<net.minecraft.class_1309, Integer> tangled = new java.util.HashMap<>();
    }

    /**
     * Sets display data and the Slack meter, then binds one move to each of the eight slots.
     */
    public DoggyStyle() {
        super("doggy_style", "Doggy Style");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x7CC8EE, 0x8A8F98, 0xD6DAE0, 0xFF9A2E, 0xF2A0C0};
        resourceName = "Slack"; resourceColor = WIRE_COLOR;
        resourceHow = "Slack is wire paid out of your body: +4 for every punch, lash or cut that lands, +6 when a fork hits. "
                + "Unravelling costs 15 and then 3 a second, the Cone Finger 10 when it lodges, Spinning Thread 60.";
        role = "Brawler / long-wire switch fighter"; canonStats = "??????";
        user = "Rai Mamezuku"; part = 8;
        plan = "Punch close and shoot forks from range while wound up, then unravel for long wire lashes and cuts - "
                + "knowing every blow on a body spread that thin hurts more and the slack runs out.";
        set(Slot.JAB, new PeelPunches());
        set(Slot.HEAVY, new WireCutter());
        set(Slot.SIGNATURE, new ForkCrossbow());
        set(Slot.SPECIAL_1, new ConeFinger());
        set(Slot.SPECIAL_2, new Unravel());
        set(Slot.DEFENSIVE, new PlayDead());
        set(Slot.MOBILITY, new CoilSpring());
        set(Slot.ULTIMATE, new SpinningThread());
    }

    /**
     * Gives each runtime its own State. Every (State) rt.st() cast in this file depends on it.
     */
    @Override public Object newState() { return new State(); }
    public static boolean unravelled(StandRuntime rt) { return ((State) rt.st()).unravelled; }
    /**
     * True only while the same entity is still the lodge target and BatchBUtil.live accepts it.
     */
    public static boolean lodgedIn(StandRuntime rt, net.minecraft.class_1309 e) {
        State s = (State) rt.st(); return s.lodged == e && BatchBUtil.live(e);
    }

    /**
     * Ends unravel mode. It returns at once when not unravelled, so callers can invoke it
     * unconditionally.
     */
    static void rewind(StandRuntime rt, boolean loud) {
        State s = (State) rt.st();
        if (!s.unravelled) return;
        s.unravelled = false;
        // Only raises the cooldown. For example, 30 ticks left becomes 100, while 150 left stays
        // 150.
        if (rt.cooldownLeft(Slot.SPECIAL_2) < UNRAVEL_LOCK) rt.setCooldown(Slot.SPECIAL_2, UNRAVEL_LOCK);
        BatchBUtil.cue(rt.p, 863, 0, 0, 0, -1);
        if (!rt.p.method_14239()) BatchBUtil.clearOthers(rt.p, K_UNRAVEL);
        // loud is true for a manual rewind and for running dry. Desummon and smokePrepare rewind
        // quietly.
        if (loud) {
            rt.sound(net.minecraft.class_3417.field_24063, 1f, 1.3f);
            net.minecraft.class_243 f = rt.p.method_19538();
            rt.level().method_14199(WIRE, f.field_1352, f.field_1351 + 0.2, f.field_1350, 16, 0.5, 0.1, 0.5, 0.05);
            BatchBUtil.prompt(rt.p, 16, 20);
        }
    }

    /**
     * Tears down the lodge. It clears the target's label only if that entity is not already
     * removed, then nulls all three lodge fields so tick's lodge block stops running.
     */
    static void unlodge(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.lodged != null && !s.lodged.method_31481()) Tags.clear(s.lodged, K_LODGED);
        s.lodged = null;
        if (s.finger != null && !s.finger.method_31481()) s.finger.method_31472();
        s.finger = null;
        BatchBUtil.removeFlier(s.tip);
        s.tip = null;
    }

    /**
     * Non-fighters and teammates are ignored. put overwrites the expiry, so tangling an already
     * tangled target restarts its 30 ticks rather than stacking.
     */
    static void tangle(StandRuntime rt, net.minecraft.class_1309 e, int ticks) {
        if (!BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e)) return;
        State s = (State) rt.st();
        s.tangled.put(e, rt.now() + ticks);
        // The -0.30 value matches the 30% slow that PlayDead's info describes.
        BatchBUtil.slow(e, TANGLE_ID, -0.30);
        Tags.show(e, K_TANGLED, "TANGLED", 0xFFF0F0F0, ticks);
        BatchBUtil.prompt(e, 7, ticks);
    }

    /**
     * Removes the slow whatever the entity's state, but touches the label only for an entity that
     * is not removed.
     */
    static void untangle(net.minecraft.class_1309 e) {
        if (e == null) return;
        BatchBUtil.unslow(e, TANGLE_ID);
        if (!e.method_31481()) Tags.clear(e, K_TANGLED);
    }

    /**
     * Order per tick: Slack drain, lodge upkeep, zip movement, then tangle expiry. Zip runs after
     * lodge so that a lodge ending mid-zip is left to the zip block.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        net.minecraft.class_3218 level = rt.level();

        if (s.unravelled) {
            // Clamped at 0. The 0.01 threshold catches float remainders that repeated 0.15
            // subtractions may leave instead of an exact 0.
            rt.resource = Math.max(0, rt.resource - UNRAVEL_DRAIN);
            if (rt.resource <= 0.01f) {
                rewind(rt, true);
            } else {
                if (now % 20 == 0) {
                    // Shown every 20 ticks for 25, so each refresh overlaps the previous one.
                    BatchBUtil.showOthers(rt.p, K_UNRAVEL, "UNRAVELLED - TAKES +20%", 0xFFF0F0F0, 25);
                    BatchBUtil.prompt(rt.p, 5, 25);
                }
                if (now % 3 == 0) {
                    // Every third tick, three particles 120° apart on a 1.1-block circle, each
                    // 0.25 higher than the last, rotating 0.35 rad per tick.
                    double a = now * 0.35;
                    net.minecraft.class_243 f = rt.p.method_19538();
                    for (int i = 0; i < 3; i++) {
                        double b = a + i * Math.PI * 2 / 3;
                        level.method_14199(WIRE, f.field_1352 + Math.cos(b) * 1.1, f.field_1351 + 0.15 + i * 0.25, f.field_1350 + Math.sin(b) * 1.1, 1, 0, 0, 0, 0);
                    }
                }
            }
        }

        if (s.lodged != null) {
            net.minecraft.class_1309 e = s.lodged;
            // The lodge ends on death, a level change, timeout, more than 16 blocks of distance,
            // or a missing or removed wire, for example after its listener fired.
            if (!BatchBUtil.live(e) || e.method_37908() != level || now >= s.lodgedUntil
                    || e.method_5739(rt.p) > 16f || s.finger == null || s.finger.method_31481()) {
                // While zipping to this same entity the lodge is left alone. The zip block calls
                // unlodge when it arrives or times out.
                if (s.zipTo != e) unlodge(rt);
            } else {
                if (s.tip != null) BatchBUtil.moveFlier(s.tip, e.method_5829().method_1005());
                // Every 10 ticks the label refreshes with the whole seconds remaining and a
                // 15-tick lifetime.
                if (now % 10 == 0)
                    Tags.show(e, K_LODGED, "FINGER LODGED " + BatchBUtil.wholeSecs(s.lodgedUntil - now) + "s", 0xFFF0F0F0, 15);
            }
        }
        // Zip In sets the player's velocity toward the target each tick until within 2.2 blocks or
        // until zipUntil passes.
        if (s.zipTo != null) {
            net.minecraft.class_1309 e = s.zipTo;
            if (!BatchBUtil.live(e) || now >= s.zipUntil || e.method_37908() != level) {
                s.zipTo = null; unlodge(rt);
            } else {
                // Vector from the player to the target. Its length is the distance checked below.
                net.minecraft.class_243 to = e.method_19538().method_1020(rt.p.method_19538());
                double d = to.method_1033();
                if (d <= 2.2) {
                    // The arrival knee. Slack (+4) is added only if Combat.hit reports the hit
                    // went through.
                    Hit h = Hit.of(rt.p, e, 1.6f).stun(10).push(0.5).dir(to)
                            .flags(2049);
                    h.origin = rt.p.method_19538();
                    if (Combat.hit(BatchBUtil.safe(h))) rt.addResource(4);
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14999, 1f, 0.9f);
                    // Stops the reel on arrival so the player does not carry on past the target.
                    rt.velocity(net.minecraft.class_243.field_1353);
                    s.zipTo = null; unlodge(rt);
                } else {
                    net.minecraft.class_243 dir = to.method_1029();
                    // Pulls at 1.2 blocks a tick. The vertical part is floored at 0.05, so a
                    // target below still gets a slight upward pull instead of a downward one.
                    rt.velocity(new net.minecraft.class_243(dir.field_1352 * 1.2, Math.max(0.05, dir.field_1351 * 1.2), dir.field_1350 * 1.2));
                }
            }
        }
        // An explicit iterator lets expired entries be removed during the loop. untangle runs
        // before the removal so the slow and label go with the entry.
        Iterator<Map.Entry<net.minecraft.class_1309, Integer>> it = s.tangled.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<net.minecraft.class_1309, Integer> en = it.next();
            if (!BatchBUtil.live(en.getKey()) || now >= en.getValue()) { untangle(en.getKey()); it.remove(); }
            else if (now % 5 == 0) {
                net.minecraft.class_1309 e = en.getKey();
                level.method_14199(WIRE, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 2, 0.3, 0.3, 0.3, 0);
            }
        }
    }

    /**
     * While unravelled, incoming damage is scaled by 1.2, the +20% shown in the label.
     */
    @Override public float damageTakenMult(StandRuntime rt) { return ((State) rt.st()).unravelled ? 1.20f : 1f; }

    /**
     * Slack income. Hits carrying flag 256, 4096 or 64 give nothing.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(256) || hit.has(4096) || hit.has(64)) return;
        // A fork projectile grants 6 and returns early, so a fork never also earns the 4 below.
        if (hit.via instanceof com.beltania.entity.StandProjectileEntity sp && "ds_fork".equals(sp.visual())) {
            rt.addResource(6); return;
        }
        // Only jab or heavy hits with bit 1 set pay 4. The wire strikes use flags 1025, which
        // includes bit 1.
        if (hit.has(1) && (rt.actionSlot == Slot.JAB || rt.actionSlot == Slot.HEAVY)) rt.addResource(4);
        if (((State) rt.st()).unravelled && hit.landed
                && (rt.actionSlot == Slot.JAB || rt.actionSlot == Slot.HEAVY || rt.actionSlot == Slot.SIGNATURE))
            P8Credit.did(rt, Slot.SPECIAL_2);
    }

    /**
     * Play Dead's guard. The first qualifying hit during the window is halved, and guardUntil is
     * zeroed so only one hit per window is reduced.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        if (rt.action instanceof PlayDead && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0;
            // Marks the guard as triggered. PlayDead.tick then skips the whiff recovery and
            // extends the action.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(net.minecraft.class_3417.field_24065, 1f, 0.8f);
            net.minecraft.class_243 f = rt.p.method_19538();
            rt.level().method_14199(WIRE, f.field_1352, f.field_1351 + 0.3, f.field_1350, 24, 0.5, 0.2, 0.5, 0.05);
            net.minecraft.class_1309 a = hit.attacker;
            // An attacker within 4.5 blocks is tangled one tick later, and only if still alive
            // then. It also grants 8 Slack.
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 4.5) {
                rt.schedule(1, () -> {
                    if (!a.method_5805()) return;
                    tangle(rt, a, TANGLE_TICKS);
                    rt.addResource(8);
                });
            }
        }
        return false;
    }

    /**
     * Bits the labels read: 1 unravelled (Rewind), 2 live lodge (Zip In), 4 unravelled with jab
     * ready (Wire Lashes), 8 unravelled with heavy ready (Long Cutter).
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st(); int f = 0;
        if (s.unravelled) f |= 1;
        if (s.lodged != null && BatchBUtil.live(s.lodged)) f |= 2;
        if (s.unravelled && rt.cooldownLeft(Slot.JAB) == 0) f |= 4;
        if (s.unravelled && rt.cooldownLeft(Slot.HEAVY) == 0) f |= 8;
        return f;
    }

    /**
     * Full teardown. zipTo is cleared first so nothing reels afterwards, and every tangled entity
     * loses its slow before the map is emptied.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        s.zipTo = null; unlodge(rt);
        for (net.minecraft.class_1309 e : s.tangled.keySet()) untangle(e); s.tangled.clear();
        s.guardUntil = 0; s.unravelled = false;
        if (!rt.p.method_14239()) { BatchBUtil.cue(rt.p, 863, 0, 0, 0, -1); BatchBUtil.clearOthers(rt.p, K_UNRAVEL); BatchBUtil.clearOthers(rt.p, K_SPIN); }
    }

    @Override public void onDesummon(StandRuntime rt) { rewind(rt, false); }
    /**
     * Preparing any slot other than SPECIAL_2 rewinds quietly. Unravel's own slot keeps the mode.
     */
    @Override public void smokePrepare(StandRuntime rt, Slot slot) { if (slot != Slot.SPECIAL_2) rewind(rt, false); }

    /**
     * Unravelled check over an NPC context, used by the playbook predicates.
     */
    static boolean unr(com.beltania.npc.Ctx c) { return ((State) c.st()).unravelled; }

    /**
     * NPC behaviour. Jab and heavy options are split by unr so their ranges fit the current reach:
     * 3.0 and 4.3 wound, 5.3 and 6.6 unravelled, each just under the 5.5 and 7 strike reach.
     */
    @Override public com.beltania.npc.Playbook playbook() {
        return new com.beltania.npc.Playbook("Fork from range as they come, cone-finger and zip in; up close punch, then "
                + "unravel for long lashes and cuts while the slack lasts, rewinding before it runs dry")
                .range(3.0).mobility(0.6f)
                .opt(com.beltania.npc.Opt.tap(Slot.JAB).range(0, 3.0).weight(3).when(c -> !unr(c)))
                .opt(com.beltania.npc.Opt.tap(Slot.JAB).range(0, 5.3).weight(4).when(DoggyStyle::unr))
                .opt(com.beltania.npc.Opt.tap(Slot.HEAVY).range(0, 4.3).weight(3).after(Slot.JAB, 14).when(c -> !unr(c)))
                .opt(com.beltania.npc.Opt.tap(Slot.HEAVY).range(2.0, 6.6).weight(4).when(DoggyStyle::unr))
                .opt(com.beltania.npc.Opt.hold(Slot.SIGNATURE, 12).range(5.0, 22.0).lead(2.0).weight(4).note("fork crossbow"))
                .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_1).range(4.0, 9.5).weight(4).when(c -> c.meter() >= CONE_COST).note("cone finger"))
                .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_2).range(3.0, 6.0).weight(4).when(c -> !unr(c) && c.meter() >= 45).note("unravel"))
                .opt(com.beltania.npc.Opt.tap(Slot.DEFENSIVE).counter().when(com.beltania.npc.Ctx::incomingMelee))
                .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).range(7.0, 14.0).gapClose())
                .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).escape())
                .opt(com.beltania.npc.Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10).when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.6f)).note("spinning thread"))
                .custom(c -> { // rewind when running dry, zip in to a lodged target that has drifted off
                    // The custom rule rewinds when Slack is under 12, health under 0.35 or the
                    // target farther than 9. It triggers Zip In when the lodged entity is the
                    // target and more than 4 blocks away.
                    State s = (State) c.st();
                    if (s.unravelled && (c.meter() < 12 || c.hp() < 0.35f || c.dist > 9.0)) { c.followUp(Slot.SPECIAL_2); return true; }
                    if (s.lodged == c.target && c.dist > 4.0) { c.followUp(Slot.SPECIAL_1); return true; }
                    return false;
                });
    }

    // ---- JAB: Peel Punches ----

    static final Strike[] LASHES = {
            Strike.of(1.3f).reach(5.5).radius(0.5).stun(6).push(0.3).flags(1025).sound(net.minecraft.class_3417.field_14596, 1.4f),
            Strike.of(1.4f).reach(5.5).radius(0.5).stun(7).push(0.3).flags(1025).sound(net.minecraft.class_3417.field_14596, 1.3f),
            Strike.of(1.8f).reach(5.5).radius(0.5).stun(10).push(0.7).flags(1025).sound(net.minecraft.class_3417.field_14706, 1f)};

    /**
     * A three-hit chain. strike() swaps in the lash at the same index when unravelled, so chain
     * position i always pairs punch i with lash i.
     */
    static final class PeelPunches extends ChainJab {
        PeelPunches() {
            super("Peel Punches", 3, 5,
                    Strike.of(1.6f).reach(3.0).stun(6).push(0.3).sound(net.minecraft.class_3417.field_14840, 1.2f),
                    Strike.of(1.7f).reach(3.0).stun(7).push(0.3).sound(net.minecraft.class_3417.field_14840, 1.1f),
                    Strike.of(2.2f).reach(3.0).stun(10).push(0.9).sound(net.minecraft.class_3417.field_14999, 1f));
            info("Wound: 3 punches, 1.6 / 1.7 / 2.2 dmg, 3 reach. Unravelled: Wire Lashes, 1.3 / 1.4 / 1.8 dmg, "
                    + "5.5 reach. +4 Slack a hit");
        }
        @Override protected Strike strike(StandRuntime rt, int i) {
            return ((State) rt.st()).unravelled ? LASHES[i] : hits[i];
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // At the wind-up tick, and only while unravelled, a 4-tick wire line is drawn to the
            // first block hit or 5.5 blocks out. It is purely visual, since the damage comes from
            // the strike.
            if (t == rt.kit.ticks(rt, windup) && ((State) rt.st()).unravelled) {
                net.minecraft.class_243 from = rt.origin(), look = rt.look();
                net.minecraft.class_243 wall = Hitbox.blockHit(rt.level(), from, look, 5.5, rt.p);
                com.beltania.entity.LineEntity l = Shots.line(rt, 4, WIRE_COLOR);
                l.startAt(rt.p, 1.25f).endAt(wall != null ? wall : from.method_1019(look.method_1021(5.5)));
                l.life = 4; Shots.addLine(rt, l);
            }
            return super.tick(rt, t);
        }
        /**
         * Bit 4 is set only while unravelled with the jab off cooldown.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 4) != 0 ? "Wire Lashes" : name; }
    }

    // ---- HEAVY: Wire Cutter ----

    static final class WireCutter extends Move {
        WireCutter() {
            super("Wire Cutter", 60);
            stamina = 10;
            info = "8-tick wind-up, then a wire sweeps a 120-degree arc in front: 3.4 dmg, 12 stun, 4.5 reach. "
                    + "Unravelled (Long Cutter): 3 dmg, 10 stun, 7 reach over 100 degrees. Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            // Starts an 8-tick wind-up. The strike lands on tick 8 of tick().
            ActionData.reset(rt); rt.windup(8); rt.anim(3);
            rt.sound(net.minecraft.class_3417.field_24064, 1f, 0.6f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            boolean u = ((State) rt.st()).unravelled;
            // Reach drives only the lengths of the drawn lines. The strikes carry their own reach.
            double reach = u ? 7.0 : 4.5;
            // During the wind-up, every other tick puts particles 1.5 blocks ahead at about chest
            // height.
            if (t < 8 && t % 2 == 0) {
                net.minecraft.class_243 at = rt.p.method_19538().method_1031(0, 1.0, 0).method_1019(rt.flatLook().method_1021(1.5));
                rt.level().method_14199(WIRE, at.field_1352, at.field_1351, at.field_1350, 2, 0.2, 0.1, 0.2, 0);
            }
            if (t == 8) {
                rt.anim(14);
                // The info text describes arcs of 50 and 60 as 100° and 120° sweeps.
                Strike s = u
                        ? Strike.of(3.0f).reach(7).arc(50).stun(10).push(0.5).flags(1025).sound(net.minecraft.class_3417.field_14706, 0.8f)
                        : Strike.of(3.4f).reach(4.5).arc(60).stun(12).push(0.6).flags(1025).sound(net.minecraft.class_3417.field_14706, 1f);
                // Records whether anything was hit. A miss adds 14 recovery at the end of this
                // tick.
                d.flag = !s.hit(rt).isEmpty();
                net.minecraft.class_243 o = rt.p.method_19538().method_1031(0, 1.1, 0), f = rt.flatLook();
                // Five lines at i × 22° (−44° to 44°) or i × 27° (−54° to 54°) around the flat
                // look.
                for (int i = -2; i <= 2; i++) {
                    net.minecraft.class_243 dir = Shots.spread(f, i * (u ? 22 : 27), 0);
                    com.beltania.entity.LineEntity l = Shots.line(rt, 4, WIRE_COLOR);
                    l.startAt(rt.p, 1.1f).endAt(o.method_1019(dir.method_1021(reach)));
                    // Lifetimes run 3 to 7 ticks, so the fan fades from the i = −2 side first.
                    l.life = 3 + (i + 2); Shots.addLine(rt, l);
                }
                rt.sound(net.minecraft.class_3417.field_15093, 1.2f, 0.6f);
                if (!d.flag) rt.recover(14);
            }
            return t < 16;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 8) != 0 ? "Long Cutter" : name; }
    }

    // ---- SIGNATURE: Fork Crossbow ----

    static final class ForkCrossbow extends Move {
        /**
         * A hold move. Charge builds per tick while held, up to 16.
         */
        ForkCrossbow() {
            super("Fork Crossbow", 30);
            stamina = 6; input = "hold";
            info = "Hold up to 16 ticks to draw the wire crossbow, release to fire a fork from your mouth: 2 dmg and "
                    + "8 stun on a tap, up to 3.6 dmg, 12 stun and a faster fork at full draw (1.6 to 2.4 blocks a tick, "
                    + "about 30 blocks). +6 Slack a hit";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_14765.comp_349(), 1f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Before firing, charge tracks t. The shot fires at full draw (16) or once the key is
            // up after at least 3 ticks. The d.fired check in both tick and release keeps it to
            // one fork.
            if (!d.fired) {
                d.charge = t;
                if (t == 16) rt.sound(net.minecraft.class_3417.field_14626.comp_349(), 1f, 1f);
                if (t >= 16 || (!rt.isHeld(rt.actionSlot.key) && t >= 3)) fire(rt, d);
                return true;
            }
            // After the shot the action runs 6 more ticks.
            return t < d.firedAt + 6;
        }
        @Override public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired && t >= 3) fire(rt, d);
        }
        /**
         * With f = charge/16 clamped to 0–1: at the minimum charge 3, f = 0.1875 gives 2.3 dmg, 9
         * stun, speed 1.75 and life 18 (about 31.5 blocks). At 16, f = 1 gives 3.6 dmg, 12 stun,
         * speed 2.4 and life 13 (about 31.2 blocks).
         */
        static void fire(StandRuntime rt, ActionData d) {
            d.fired = true; d.firedAt = rt.actionT;
            float f = net.minecraft.class_3532.method_15363(d.charge / 16f, 0, 1);
            float dmg = 2 + 1.6f * f; int stun = 8 + Math.round(4 * f);
            double speed = 1.6 + 0.8 * f; // blocks a tick; life keeps the range at about 30 blocks
            com.beltania.entity.StandProjectileEntity p = Shots.projectile(rt, "ds_fork", dmg, stun);
            p.life = (int) Math.ceil(30 / speed); p.flags(2050); p.size(1.6f);
            // Spawns 0.25 below the point from method_33571 and 0.7 blocks along the look.
            net.minecraft.class_243 from = rt.p.method_33571().method_1031(0, -0.25, 0).method_1019(rt.look().method_1021(0.7));
            Shots.fire(rt, p, from, rt.look(), speed);
            rt.anim(8);
            rt.sound(net.minecraft.class_3417.field_15187, 1f, 1.3f);
        }
    }

    // ---- SPECIAL 1: Cone Finger / Zip In ----

    static final class ConeFinger extends Move {
        ConeFinger() {
            super("Cone Finger", 100);
            stamina = 6; resourceCost = CONE_COST;
            info = "6-tick wind-up, then a finger shaped into a sharp cone shoots out 10 blocks (14 unravelled): "
                    + "2.4 dmg, 8 stun, and it stays LODGED in them for 2 s on its wire (" + (int) CONE_COST
                    + " Slack, paid only if it lodges). R again while it's lodged: Zip In - you're reeled along "
                    + "the wire to them and land a knee, 1.6 dmg, 10 stun. Their getting 16 blocks away or a "
                    + "blow on the wire pulls it out. Guarded: it doesn't lodge. Miss: 1.5 s cooldown";
        }
        /**
         * Zip In. It starts only with a live lodge and a non-busy runtime. Pressing again mid-zip
         * returns true without resetting zipUntil.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.lodged != null && BatchBUtil.live(s.lodged) && !rt.busy()) {
                if (s.zipTo == null) {
                    s.zipTo = s.lodged; s.zipUntil = rt.now() + ZIP_TICKS;
                    rt.anim(20);
                    rt.sound(net.minecraft.class_3417.field_15093, 1.2f, 1.4f);
                }
                return true;
            }
            return false;
        }
        /**
         * Below 10 Slack the move is refused with a 20-tick short cooldown.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < CONE_COST) {
                rt.deny("Needs " + (int) CONE_COST + " Slack");
                BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.windup(6); rt.anim(11);
            rt.sound(net.minecraft.class_3417.field_24064, 1f, 1.6f); return true;
        }
        /**
         * Everything happens on tick 6, after the wind-up.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                State s = (State) rt.st();
                double range = s.unravelled ? 14 : 10;
                net.minecraft.class_3218 level = rt.level();
                net.minecraft.class_243 from = rt.origin(), look = rt.look();
                net.minecraft.class_243 wall = Hitbox.blockHit(level, from, look, range, rt.p);
                // Range stops at the first block hit. A teammate found in the path counts as a
                // miss.
                double reach = wall != null ? wall.method_1022(from) : range;
                net.minecraft.class_1309 e = Hitbox.first(level, rt.p, from, look, reach, 0.6);
                if (e != null && BatchBUtil.teammate(rt.p, e)) e = null;
                // Any earlier lodge is removed first, so at most one finger is lodged at a time.
                unlodge(rt);
                com.beltania.entity.LineEntity l = Shots.line(rt, 3, WIRE_COLOR);
                l.startAt(rt.p, 1.25f);
                rt.sound(net.minecraft.class_3417.field_15001.comp_349(), 0.9f, 1.6f);
                // Miss: a 6-tick line to the range end, 10 recovery and a 30-tick cooldown.
                if (e == null) {
                    net.minecraft.class_243 tip = from.method_1019(look.method_1021(reach));
                    l.endAt(tip); l.life = 6; Shots.addLine(rt, l);
                    rt.recover(10);
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 30);
                    return true;
                }
                Hit h = Hit.of(rt.p, e, 2.4f).stun(8).push(0.2).dir(look)
                        .flags(2049);
                h.origin = rt.p.method_19538();
                boolean landed = Combat.hit(h);
                // Because of the || order, Slack is spent only when the hit landed and was not
                // blocked. A landed but blocked hit shows a 5-tick line and costs nothing.
                if (!landed || h.blocked || !rt.spendResource(CONE_COST)) {
                    l.endAt(e.method_5829().method_1005()); l.life = 5; Shots.addLine(rt, l);
                    return true;
                }
                // The wire attaches at 55% of the target's height.
                l.endAt(e, e.method_17682() * 0.55f); l.hp = 1; // a single blow on the wire breaks it
                // A blow from anyone other than the user on the wire pulls the finger out.
                l.listener = (line, by, tags) -> { if (by != null && by != rt.p) unlodge(rt); };
                Shots.addLine(rt, l);
                // These fields are what tick and followUp check. Setting lodgedUntil gives 40
                // ticks, and tick ends the lodge at that time.
                s.finger = l; s.lodged = e; s.lodgedUntil = rt.now() + LODGE_TICKS;
                s.tip = BatchBUtil.flier(rt, "ds_cone", e.method_5829().method_1005(), 0.9f);
                Tags.show(e, K_LODGED, "FINGER LODGED 2s", 0xFFF0F0F0, 15);
                BatchBUtil.prompt(rt.p, 6, LODGE_TICKS);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15213, 1f, 1.3f);
            }
            return t < 10;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Zip In" : name; }
        /**
         * Zip In shows no cost because it spends none.
         */
        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 2) != 0 ? 0 : CONE_COST; }
    }

    // ---- SPECIAL 2: Unravel / Rewind ----

    static final class Unravel extends Move {
        Unravel() {
            super("Unravel", 0);
            selfOnly = true;
            stamina = 4; resourceCost = UNRAVEL_COST;
            info = "15 Slack, then 3 a second: your body peels into wire. LMB becomes Wire Lashes (5.5 reach), X the "
                    + "Long Cutter (7 reach), the Cone Finger reaches 14 - but you take 20% more damage. Use it to fight "
                    + "a kiter from out of their reach; rewind once they close in. G again (free): rewind. Out of Slack, "
                    + "it rewinds by itself. After a rewind, Unravel waits 5 s";
        }
        /**
         * A second press while unravelled rewinds, with the cooldown floor and effects, and
         * charges nothing.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!s.unravelled) return false;
            rewind(rt, true);
            return true;
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < UNRAVEL_COST) {
                rt.deny("Needs " + (int) UNRAVEL_COST + " Slack");
                BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Payment is rechecked here, so a start that cannot pay leaves the mode unchanged.
            if (!rt.spendResource(UNRAVEL_COST)) return false;
            State s = (State) rt.st();
            s.unravelled = true;
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_24061, 1f, 1.2f);
            net.minecraft.class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
            rt.level().method_14199(SKIN, f.field_1352, f.field_1351 + 0.8, f.field_1350, 14, 0.3, 0.4, 0.3, 0.03);
            rt.level().method_14199(WIRE, f.field_1352, f.field_1351 + 0.8, f.field_1350, 20, 0.4, 0.5, 0.4, 0.05);
            BatchBUtil.cue(rt.p, 863, 1, 0, 0, -1);
            BatchBUtil.showOthers(rt.p, K_UNRAVEL, "UNRAVELLED - TAKES +20%", 0xFFF0F0F0, 25);
            BatchBUtil.prompt(rt.p, 5, 40);
            return false;
        }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Rewind" : name; }
        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 1) != 0 ? 0 : UNRAVEL_COST; }
        @Override public String costText() { return "15 (+3/s; rewind free)"; }
    }

    // ---- MOBILITY: Coil Spring ----

    static final class CoilSpring extends Move {
        CoilSpring() {
            super("Coil Spring", 70);
            stamina = 10;
            info = "Your legs coil into wire springs: a 5-block hop the way you're moving (forward if standing still)";
        }
        /**
         * Hops along the horizontal movement input. Below a squared length of 0.001 it falls back
         * to the flat look direction.
         */
        @Override public boolean start(StandRuntime rt) {
            net.minecraft.class_243 v = rt.moveVec == null ? net.minecraft.class_243.field_1353
                    : new net.minecraft.class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            net.minecraft.class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            // 0.95 horizontal and 0.42 up in a single velocity set.
            rt.velocity(new net.minecraft.class_243(dir.field_1352 * 0.95, 0.42, dir.field_1350 * 0.95));
            rt.anim(20);
            net.minecraft.class_243 f = rt.p.method_19538();
            rt.level().method_14199(WIRE, f.field_1352, f.field_1351 + 0.1, f.field_1350, 12, 0.3, 0.05, 0.3, 0.03);
            rt.sound(net.minecraft.class_3417.field_24064, 1f, 0.8f);
            return false;
        }
    }

    // ---- DEFENSIVE: Play Dead ----

    static final class PlayDead extends Move {
        PlayDead() {
            super("Play Dead", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved as you drop "
                    + "into a heap of wire, and an attacker within 4.5 is TANGLED: 30% slower for 1.5 s (+8 Slack). "
                    + "Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_24062, 1f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11, if no hit was guarded, 14 recovery is added.
            if (t == 11 && !d.flag) rt.recover(14);
            // The action runs through tick 10, or to tick 12 if the guard triggered.
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closes the window on any end, including interruption, so the guard cannot outlast the
         * move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    // ---- ULTIMATE: Spinning Thread ----

    static final class SpinningThread extends Move {
        SpinningThread() {
            super("Spinning Thread", 850);
            stamina = 10; resourceCost = ULT_COST; input = "";
            info = (int) ULT_COST + " Slack. 12-tick wind-up (SPINNING THREAD over you, a ring of wire on the "
                    + "ground), then you unwind into a spinning thread for 30 ticks: 6 cuts of 1 (ultimate) to "
                    + "everyone within 5 (7 unravelled), each drawing them 0.4 blocks in. 6 at most; guard cuts "
                    + "each as usual. Step out of the ring during the wind-up";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Slack"); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Radius is fixed at start: 7 if unravelled, else 5. Unravelling or rewinding later
            // does not change it.
            ActionData d = ActionData.reset(rt); d.distance = ((State) rt.st()).unravelled ? 7 : 5;
            rt.windup(12); rt.anim(3);
            BatchBUtil.showOthers(rt.p, K_SPIN, "SPINNING THREAD", 0xFFFF5A5A, 16);
            rt.sound(net.minecraft.class_3417.field_24061, 1.2f, 0.6f); return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            net.minecraft.class_3218 level = rt.level();
            double r = d.distance;
            net.minecraft.class_243 c = rt.p.method_19538();
            if (t < 12) {
                if (t % 2 == 0) {
                    // The wind-up ring has r × 7 particles (35 or 49), drawn every other tick and
                    // turning 0.2 rad per tick.
                    int n = (int) (r * 7);
                    for (int i = 0; i < n; i++) {
                        double a = Math.PI * 2 * i / n + t * 0.2;
                        level.method_14199(WIRE, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.1,
                                c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                    }
                }
                return true;
            }
            if (t == 12) {
                // Slack is paid only here, at the wind-up's end. If it can no longer be paid, the
                // action stops with no cuts.
                if (!rt.spendResource(ULT_COST)) return false;
                rt.anim(5);
                rt.barraging = true;
            }
            // Pulses at ticks 14, 19, 24, 29, 34 and 39: six cuts, matching the info.
            if (t >= 14 && t <= 39 && (t - 14) % 5 == 0) {
                double base = t * 0.5;
                for (int i = 0; i < 4; i++) {
                    double a = base + i * Math.PI / 2;
                    com.beltania.entity.LineEntity l = Shots.line(rt, 4, WIRE_COLOR);
                    // Four wires 90° apart, rotated by t × 0.5. c is the player's position on this
                    // tick.
                    l.startAt(rt.p, 1f).endAt(c.method_1031(Math.cos(a) * r, 1.0, Math.sin(a) * r));
                    l.life = 4; Shots.addLine(rt, l);
                }
                for (net.minecraft.class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1.0, 0), r)) {
                    if (BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e)) continue;
                    net.minecraft.class_243 in = c.method_1020(e.method_19538());
                    Hit h = Hit.of(rt.p, e, 1f).stun(8).push(0.4).dir(in).flags(3137);
                    // The hit origin is one block on the far side of the target from the centre,
                    // while dir pulls it inward.
                    h.origin = e.method_19538().method_1020(in.method_1029());
                    Combat.hit(BatchBUtil.safe(h));
                }
                // Pitch alternates: 0.86 on ticks ending in 4, 1.06 on ticks ending in 9.
                rt.sound(net.minecraft.class_3417.field_14706, 1f, 0.7f + (t % 10) * 0.04f);
            }
            return t < 42;
        }
        /**
         * Runs on any end, so an interrupted ultimate does not leave barraging set or the label
         * showing.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.barraging = false;
            BatchBUtil.clearOthers(rt.p, K_SPIN);
        }
    }
}
