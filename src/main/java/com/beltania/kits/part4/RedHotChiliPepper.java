package com.beltania.kits.part4;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;

/** Part 4: Red Hot Chili Pepper / Akira Otoishi. Electricity that lives in cables: string a live wire across the floor and drink the shock of whoever steps on it. */
public class RedHotChiliPepper extends StandKit {

    static final double WIRE_LENGTH = 8;        // blocks along the facing, cut short by walls
    static final int WIRE_ARM = 12;             // 0.6 s until the wire is live
    static final int WIRE_LIFE = 200;           // 10 s
    static final int MAX_WIRES = 2;
    static final float SHOCK_DMG = 1.5f, WATTAGE_PER_SHOCK = 8f;
    static final int SHOCK_STUN = 10;
    /** The same victim is shocked by the same wire at most once per second. */
    static final int SHOCK_AGAIN = 20;
    /** Feet closer than this (plus half their width) to the wire, and near its height, count as on it. */
    static final double TOUCH = 0.35, STEP_HEIGHT = 0.6;
    static final int COPPER = 0xFFD9823B, LIVE = 0xFFFFE14A;
    static final String K_SHOCK = "rhcp_shock";

    /** A strung wire: a flat segment a little above the floor where it was laid. */
    static final class Wire {
        final class_243 a, b;
        final int armedAt, until;
        final LineEntity look;
        /**
         * Entity id → tick from which this wire may shock that entity again. Kept per wire, so two
         * wires can each shock the same victim in one tick.
         */
        final Map<Integer, Integer> shockReady = new HashMap<>();
        /**
         * False until the first armed tick, so the going-live effects run exactly once per wire.
         */
        boolean lit;
        Wire(class_243 a, class_243 b, int armedAt, int until, LineEntity look) {
            this.a = a; this.b = b; this.armedAt = armedAt; this.until = until; this.look = look; }
        boolean armed(int now) { return now >= armedAt; }
    }

    static final class State { final List<Wire> wires = new ArrayList<>(); }

    public RedHotChiliPepper() { super("red_hot_chili_pepper", "Red Hot Chili Pepper");
        palette = new int[] { 0xE8C23A, 0x3B3B44, 0xF2F2F2, 0xFFE14A };
        resourceName = "Wattage"; resourceColor = LIVE;
        resourceHow = "Wattage is the charge he drinks from his wires: every shock on someone who steps onto a live wire feeds +" + (int) WATTAGE_PER_SHOCK + ".";
        role = "Live-wire trapper"; user = "Akira Otoishi"; part = 4;
        plan = "String live wire across the ground they have to cross, and feed on the shock when they step onto it.";
        set(Slot.JAB, new ChainJab("Spark Jabs", 3, 5,
                Strike.of(1.4f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14956, 1.8f),
                Strike.of(1.8f).reach(2.8).stun(9).push(0.7).sound(class_3417.field_14956, 1.5f))
            .info("2 crackling jabs (1.4 / 1.8, 2.8 reach)"));
        set(Slot.SIGNATURE, new LiveWire());
    }

    @Override public Object newState() { return new State(); }

    /** Wires strung and not yet gone. */
    public static int wireCount(StandRuntime rt) { return ((State) rt.st()).wires.size(); }

    /** True when there is a wire and every one is live. */
    public static boolean wiresArmed(StandRuntime rt) {
        // No wires counts as not armed.
        State s = (State) rt.st(); int now = rt.now();
        if (s.wires.isEmpty()) return false;
        for (Wire w : s.wires) if (!w.armed(now)) return false;
        return true;
    }

    /**
     * Same check tick() uses to find a wire whose line left the world; such a line is not removed
     * a second time.
     */
    static void drop(Wire w) { if (!w.look.method_31481()) w.look.method_31472(); }

    @Override public void onRemove(StandRuntime rt) {
        // State can be absent here; then there are no wires to drop.
        State s = (State) rt.st(); if (s == null) return;
        for (Wire w : s.wires) drop(w);
        s.wires.clear();
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st(); int now = rt.now();
        // The copy lets an expired or cut wire leave the live list mid-loop.
        for (Wire w : new ArrayList<>(s.wires)) {
            // A wire ends when its time is up or its line was removed from the world.
            if (now >= w.until || w.look.method_31481()) { drop(w); s.wires.remove(w); continue; }
            if (!w.armed(now)) continue;
            if (!w.lit) {
                // Going live: the line glows and the whole length sparks once.
                w.lit = true; w.look.setColor(LIVE); w.look.setVisualState(LineEntity.STATE_GLOW);
                sparks(rt, w, 6); rt.soundAt(w.a, class_3417.field_14956, 0.5f, 1.6f);
            } else if (now % 10 == 0) sparks(rt, w, 2);
            shock(rt, w, now);
        }
    }

    /** Shocks everyone standing on the wire whose per-wire rearm has passed. */
    static void shock(StandRuntime rt, Wire w, int now) {
        // The search sphere sits on the wire's midpoint with half its length plus 1.5 blocks, so
        // it covers both ends. An 8-block wire gives a radius of 5.5.
        class_243 mid = w.a.method_1019(w.b).method_1021(0.5);
        double reach = w.a.method_1022(w.b) / 2 + 1.5;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, mid, reach)) {
            if (e.method_5722(rt.p)) continue;
            // Only feet at the wire's height touch it: jumping over clears it.
            if (Math.abs(e.method_23318() - w.a.field_1351) > STEP_HEIGHT) continue;
            // Feet are moved to the wire's height, so the distance below is horizontal only.
            class_243 feet = new class_243(e.method_23317(), w.a.field_1351, e.method_23321());
            // A point-to-segment distance: start and end are both the feet. For an entity 0.6 wide
            // the limit is 0.35 + 0.3 = 0.65 blocks.
            if (Hitbox.segmentDistance(feet, feet, w.a, w.b) > TOUCH + e.method_17681() / 2) continue;
            Integer ready = w.shockReady.get(e.method_5628());
            if (ready != null && now < ready) continue;
            // The rearm is set before the hit resolves. A blocked or failed shock still makes that
            // victim wait SHOCK_AGAIN ticks on this wire.
            w.shockReady.put(e.method_5628(), now + SHOCK_AGAIN);
            Hit h = Hit.of(rt.p, e, SHOCK_DMG).stun(SHOCK_STUN).slot(Slot.SIGNATURE);
            h.origin = feet;
            // Wattage is fed only by a shock that really went through.
            if (Combat.hit(h) && !h.blocked) rt.addResource(WATTAGE_PER_SHOCK);
            // Particles, sound and tag play on every touch past the rearm, whether or not the hit
            // went through.
            rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 24, 0.35, 0.5, 0.35, 0.2);
            rt.soundAt(feet, class_3417.field_14956, 0.7f, 1.9f);
            Tags.show(e, K_SHOCK, "LIVE WIRE!", LIVE, 20);
        }
    }

    static void sparks(StandRuntime rt, Wire w, int per) {
        double len = w.a.method_1022(w.b);
        for (int i = 0; i < per; i++) {
            // A point a random fraction of the way from a to b.
            class_243 p = w.a.method_1019(w.b.method_1020(w.a).method_1021(rt.p.method_59922().method_43058()));
            // Longer wires spark more per point: 1 + len/4, so an 8-block wire gives 3.
            rt.level().method_14199(class_2398.field_29644, p.field_1352, p.field_1351 + 0.05, p.field_1350, 1 + (int) (len / 4), 0.05, 0.02, 0.05, 0.02);
        }
    }

    // ───────────────── moves ─────────────────

    /** Signature: a live wire along the floor where you face. */
    static final class LiveWire extends Move {
        LiveWire() { super("Live Wire", 60); stamina = 6;
            // WIRE_LIFE / 20 turns ticks into seconds: 200 → 10.
            info = "String a wire along the floor where you face (" + (int) WIRE_LENGTH + " blocks, stops at walls; " + MAX_WIRES + " at most, " + WIRE_LIFE / 20 + " s). It goes live after 0.6 s: whoever steps onto it takes "
                + SHOCK_DMG + " dmg and " + SHOCK_STUN + " stun (once a second each), and the shock feeds +" + (int) WATTAGE_PER_SHOCK + " Wattage. Jumping over it dodges it"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); int now = rt.now();
            class_243 dir = rt.flatLook();
            class_243 feet = rt.p.method_19538();
            // The wire starts just ahead of the feet so the user never stands on it.
            class_243 a = feet.method_1019(dir.method_1021(0.8)).method_1031(0, 0.05, 0);
            double len = WIRE_LENGTH;
            // Walls cut it short: the ray runs at knee height so the floor itself is never hit.
            class_243 wall = Hitbox.blockHit(rt.level(), feet.method_1031(0, 0.35, 0), dir, WIRE_LENGTH + 0.8, rt.p);
            // Horizontal distance from the wire's start to the wall, less 0.2. A wall 5 blocks
            // ahead of the feet gives 5 − 0.8 − 0.2 = 4.0.
            if (wall != null) len = Math.min(len, new class_243(wall.field_1352 - a.field_1352, 0, wall.field_1350 - a.field_1350).method_1033() - 0.2);
            // A wire under 1 block is refused with only a short 10-tick cooldown on the slot.
            if (len < 1) { rt.deny("No room to string a wire"); rt.setCooldown(rt.actionSlot, 10); return false; }
            class_243 b = a.method_1019(dir.method_1021(len));
            // Only MAX_WIRES exist at once; the oldest is pulled first.
            while (s.wires.size() >= MAX_WIRES) { drop(s.wires.get(0)); s.wires.remove(0); }
            LineEntity l = Shots.line(rt, LineEntity.STRING, COPPER);
            l.startAt(a).endAt(b);
            // Two spare ticks, so the wire's own `until` ends it in tick() before the line's life
            // runs out.
            l.life = WIRE_LIFE + 2;
            Shots.addLine(rt, l);
            // Arm and end times are absolute ticks counted from now.
            s.wires.add(new Wire(a, b, now + WIRE_ARM, now + WIRE_LIFE, l));
            rt.anim(8);
            rt.soundAt(a, class_3417.field_14956, 0.3f, 1.2f);
            return false;
        }
    }

    /** Coach: lay wire on the approach, jab whoever gets through. */
    @Override public Playbook playbook() {
        return new Playbook("Lay live wire across their approach and jab whoever gets through; re-string it when they come at you")
            .range(2.6).mobility(0.5f)
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(4))
            .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 9).weight(5).when(Ctx::closing).note("wire their approach"))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 3).weight(2).when(c -> wireCount(c.rt) == 0).note("a wire underfoot"));
    }
}
