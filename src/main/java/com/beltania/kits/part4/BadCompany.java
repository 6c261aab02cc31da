package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Tags;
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

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * <b>Bad Company</b> — a rifle platoon fed by a single <b>Troops</b> pool that regenerates over
 * time. It can dig in as a firebase; volleys, shells and missiles then fire from there, and blows
 * that land on the deployed platoon cost troops.
 */
public class BadCompany extends StandKit {

    static final class_2390 LASER = new class_2390(new Vector3f(1.0F, 0.15F, 0.1F), 0.7F);
    static final class_2390 OLIVE = new class_2390(new Vector3f(0.37F, 0.42F, 0.23F), 0.9F);
    static final class_2388 DIRT = new class_2388(class_2398.field_11217, class_2246.field_10566.method_9564());
    static final int TRACER = 0xFFFFE08A;     // rifle tracer
    static final int MISSILE = 0xFFFF9A3C;    // missile / shell tracer
    static final int BOX = 0xFF4F5A30;        // the firebase marker line
    static final int MAX_MINES = 6;
    static final int AUTO_EVERY = 50;         // the dug-in platoon's own sniping cadence (2.5s)
    static final float COMMAND_SPEED = 0.6F;  // your move speed while directing fire

    /** One laid mine: where it is, when it arms and expires, and its display plate. */
    static final class Mine {
        final class_243 pos;
        final int armedAt;     // tick the mine goes live
        final int until;
        final class_8113 plate;
        int clickedAt = -1;           // tick it was stepped on (-1 = not yet)
        Mine(class_243 pos, int armedAt, int until, class_8113 plate) {
            this.pos = pos; this.armedAt = armedAt; this.until = until; this.plate = plate;
        }
    }

    /** A tank shell in flight: when it ends naturally it blasts at its end position. */
    static final class Shell {
        final StandProjectileEntity p;
        class_243 last;
        Shell(StandProjectileEntity p) { this.p = p; this.last = p.method_19538(); }
    }

    /** An active gunship strafe: the lane, its display pieces and per-target hit counts. */
    static final class Strafe {
        final class_243 start;     // ground point at the head of the lane
        final class_243 dir;
        final int t0;
        final List<class_8113> heli = new ArrayList<>();  // [body, rotor]
        final Map<Integer, Integer> hits = new HashMap<>();  // per-target missile count
        Strafe(class_243 start, class_243 dir, int t0) { this.start = start; this.dir = dir; this.t0 = t0; }
    }

    /** All Bad Company runtime state. */
    static final class State {
        boolean deployed;
        class_243 post;            // the firebase's ground anchor
        int deployUntil;
        int armedAt;          // troops' warm-up before they shoot
        int nextAuto;
        int lastStruck = -1000;  // blows within 6 ticks of this count as one
        int lastLost;            // troops already taken for that blow
        LineEntity postBox;   // the firebase marker line
        BatchBUtil.Hurtbox postBody;
        final List<class_8113> bags = new ArrayList<>();  // sandbag ring scenery
        final List<Mine> mines = new ArrayList<>();
        final List<Shell> shells = new ArrayList<>();
        final List<class_8113> tanks = new ArrayList<>();
        Strafe strafe;
        int coverUntil;          // Wall of Steel curtain
    }

    public BadCompany() {
        super("bad_company", "Bad Company");
        rig = RigFamily.SWARM; grounded = true; swarmUnits = 5;
        modelScale = 1.2F; palette = new int[]{0x5E6B3A, 0x2F3A22, 0xC2B280, 0xFFB347};
        resourceName = "Troops"; reserve = false; resourceColor = 0xFF8FA05A; resourceMax = 60F;
        resourceHow = "60 Troops. Reinforcements arrive 1/s (half as fast while deployed, 1.5x with the stand recalled, plus a trooper every 3 s while recalled). Volleys hit harder the more troops you have. Mines cost 6, a gunship strafe 12, Total Assault 30; every blow that lands on the deployed platoon kills 4 (5 for fire or blades).";
        role = "Zoner / area denial (deployable firebase)";
        canonStats = "BBCBCC"; user = "Keicho Nijimura"; part = 4;
        plan = "Dig the platoon in on a piece of ground and turn it into a killing field - rifles, mines, tank shells and gunships all from that position - and make them pay troops' worth of time to come and stamp it out.";

        set(Slot.JAB, new Volley());
        set(Slot.HEAVY, new TankShell());
        set(Slot.SIGNATURE, new Deploy());
        set(Slot.SPECIAL_1, new LandMines());
        set(Slot.SPECIAL_2, new ApacheStrafe());
        set(Slot.DEFENSIVE, new WallOfSteel());
        set(Slot.MOBILITY, new FallBack());
        set(Slot.ULTIMATE, new TotalAssault());
    }

    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 60; }

    /** True while the stand is summoned and its body still exists. */
    static boolean standOut(StandRuntime rt) {
        return rt.summoned && rt.stand != null && !rt.stand.method_31481();
    }

    // ------------------------------------------------------------ geometry helpers

    /** Where shots come FROM right now: the firebase when deployed, else the stand, else just
     *  in front of you. */
    static class_243 platoon(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.deployed && s.post != null) return s.post.method_1031(0, 0.6, 0);
        if (standOut(rt)) return rt.stand.method_19538().method_1031(0, 0.5, 0);
        return rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.6)).method_1031(0, -0.4, 0);
    }

    /** Ray along your look from the eye: the first enemy inside <code>range</code> (also written
     *  to <code>found[0]</code>), else the terrain hit, else the far end of the ray. */
    static class_243 aimPoint(StandRuntime rt, double range, class_1309[] found) {
        class_243 eye = rt.p.method_33571();
        class_1309 t = Hitbox.first(rt.level(), rt.p, eye, rt.look(), range, 0.5);
        if (found != null) found[0] = t;
        if (t != null) return t.method_5829().method_1005();
        class_243 wall = Hitbox.blockHit(rt.level(), eye, rt.look(), range, rt.p);
        return wall != null ? wall : eye.method_1019(rt.look().method_1021(range));
    }

    /** A visible shot: a short-lived {@link LineEntity}. */
    static void tracer(StandRuntime rt, class_243 from, class_243 to, int color, int life) {
        LineEntity l = Shots.line(rt, 3, color);
        l.startAt(from).endAt(to);
        l.life = life;
        Shots.addLine(rt, l);
    }

    /** Blocks nothing should be pushed onto or laid on: lava and a few harmful blocks. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799);
    }

    /** How far a victim can slide along <code>dir</code> (in 0.5 steps, up to <code>blocks</code>)
     *  before a solid block, a hazard, or no solid ground within 4 blocks below. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level)) return 0;
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6) return 0;
        d = d.method_1029();
        double ok = 0;
        for (double s = 0.5; s <= blocks + 1.0E-6; s += 0.5) {
            class_243 p = e.method_19538().method_1019(d.method_1021(s));
            class_2338 at = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (!level.method_8320(at).method_26220(level, at).method_1110() || hazard(level.method_8320(at))) break;
            boolean ground = false;
            for (int dy = 1; dy <= 4; dy++) {
                class_2680 b = level.method_8320(at.method_10087(dy));
                if (hazard(b)) break;
                if (!b.method_26220(level, at.method_10087(dy)).method_1110()) { ground = true; break; }
            }
            if (!ground) break;
            ok = s;
        }
        return Math.min(ok, blocks);
    }

    /** A scaled display block; <code>teleport_duration=2</code> smooths its client-side moves. */
    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz) {
        class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, 0);
        if (d != null) {
            try {
                class_2487 t = d.method_5647(new class_2487());
                t.method_10569("teleport_duration", 2);
                d.method_5651(t);
            } catch (RuntimeException e) { /* lerp tuning never blocks the prop */ }
        }
        return d;
    }

    /** The floor under a point, or null if there is none. */
    static class_243 ground(class_3218 level, class_243 at) {
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 1.0, at.field_1350);  // +1: surface at y, or a step
        return Double.isNaN(y) ? null : new class_243(at.field_1352, y, at.field_1350);
    }

    /** A small blast of particles and sound for shell/mine impacts. */
    static void explosion(StandRuntime rt, class_243 at, float scale) {
        rt.level().method_14199(class_2398.field_11236, at.field_1352, at.field_1351 + 0.3, at.field_1350, 1, 0, 0, 0, 0);
        rt.level().method_14199(class_2398.field_11251, at.field_1352, at.field_1351 + 0.4, at.field_1350,
                (int) (8 * scale), 0.4 * scale, 0.3, 0.4 * scale, 0.03);
        rt.level().method_14199(DIRT, at.field_1352, at.field_1351 + 0.2, at.field_1350, (int) (10 * scale), 0.4 * scale, 0.2, 0.4 * scale, 0.1);
        rt.soundAt(at, class_3417.field_15152.comp_349(), 0.7F * scale, 1.5F);
    }

    // ------------------------------------------------------------ firebase management

    /** Tear the firebase down: marker, hurtbox, sandbags, HUD tag, and the detached stand. */
    static void retreat(StandRuntime rt) {
        State s = (State) rt.st();
        s.deployed = false;
        s.post = null;
        if (s.postBox != null) s.postBox.method_31472();
        s.postBox = null;
        BatchBUtil.removeHurtbox(s.postBody);
        s.postBody = null;
        SceneDressing.remove(s.bags);
        Tags.clear(rt.p, "bc_post");
        // the stand comes back to you
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) {
            rt.stand.setRemote(null);
        }
    }

    /**
     * A blow landed on the deployed platoon: it kills troops (more for fire or blades). Below one
     * troop the platoon routs and Deploy goes on cooldown.
     */
    static void struck(StandRuntime rt, class_1309 by, int tags) {
        State s = (State) rt.st();
        int now = rt.now();
        if (!s.deployed || s.post == null) return;
        // Bits 0x400 and 0x004 of the hit tags mark fire or blades, which cost 5 troops instead of
        // 4.
        int lost = (tags & 0x404) != 0 ? 5 : 4;   // fire or blades
        // Several hitboxes can report one blow; within 6 ticks only the larger loss counts.
        // Example: a 4 then a 5 in the same window costs 4 + 1, not 9.
        if (now - s.lastStruck < 6) {
            // blows within 6 ticks count as one; a heavier one only takes the difference
            if (lost <= s.lastLost) return;
            int extra = lost - s.lastLost;
            s.lastLost = lost;
            lost = extra;
        } else {
            s.lastStruck = now;
            s.lastLost = lost;
        }
        rt.resource = Math.max(0, rt.resource - lost);
        class_243 p = s.post;
        rt.level().method_14199(class_2398.field_11203, p.field_1352, p.field_1351 + 0.4, p.field_1350, 8, 0.5, 0.2, 0.5, 0.02);
        rt.level().method_14199(OLIVE, p.field_1352, p.field_1351 + 0.3, p.field_1350, 10, 0.5, 0.2, 0.5, 0.05);
        rt.soundAt(p, class_3417.field_15118, 0.9F, 1.6F);
        Tags.show(rt.p, "bc_lost", "-" + lost + " TROOPS", 0xFFFF5A5A, 20);
        // Fractional troops under 1 count as routed, so regen cannot keep a nearly empty platoon
        // dug in.
        if (rt.resource < 1) {                 // routed
            retreat(rt);
            // Deploy's cooldown is raised to at least 160 ticks, never shortened if already
            // longer.
            rt.setCooldown(Slot.SIGNATURE, Math.max(rt.cooldownLeft(Slot.SIGNATURE), 160));
            Tags.show(rt.p, "bc_post", "PLATOON ROUTED", 0xFFFF5A5A, 40);
        }
    }

    // ------------------------------------------------------------ per-tick upkeep

    /** The firebase's life: holds the stand on the post, keeps its hurtbox, and once armed snipes
     *  the nearest visible enemy within 8 blocks every 2.5s. Ends when time runs out or the stand
     *  is gone. */
    static void postTick(StandRuntime rt, State s, int now) {
        if (!s.deployed) return;
        // The firebase ends when the stand is gone or desummoned, when 400 ticks are up, or when
        // the post is missing.
        if (!standOut(rt) || now >= s.deployUntil || s.post == null) {
            retreat(rt); return;
        }
        // The stand is re-anchored every tick in case something detached it from the post.
        if (!rt.stand.isDetached()) rt.stand.setRemote(s.post);
        class_243 p = s.post;
        // The hurtbox is recreated if it was destroyed, so the platoon stays hittable for the
        // whole deployment.
        if (s.postBody == null || s.postBody.method_31481()) {
            s.postBody = BatchBUtil.hurtbox(rt, p, 1.4F, (by, tags) -> struck(rt, by, tags));
        }
        class_3218 level = rt.level();
        if (now < s.armedAt) {
            if (now % 2 == 0)
                level.method_14199(class_2398.field_23956, p.field_1352, p.field_1351 + 3.0, p.field_1350, 6, 0.8, 1.2, 0.8, 0);
            return;   // troops still digging in
        }
        if (now >= s.nextAuto) {
            // The next snipe is scheduled whether or not a target is found, so an empty scan still
            // waits 2.5 s.
            s.nextAuto = now + AUTO_EVERY;
            class_243 from = p.method_1031(0, 0.6, 0);
            class_1309 best = null;
            // 64 is 8 squared, matching the 8-block sphere, because the distance compared is
            // squared.
            double bd = 64;
            for (class_1309 e : Hitbox.sphere(level, rt.p, p, 8.0)) {
                double d = e.method_5707(p);
                if (d < bd && Hitbox.los(level, from, e.method_5829().method_1005(), rt.p)) { bd = d; best = e; }
            }
            if (best != null) {
                class_243 to = best.method_5829().method_1005();
                Hit h = Hit.of(rt.p, best, 0.5F).stun(0).flags(4226).slot(Slot.SIGNATURE);
                h.origin = from;
                Combat.hit(h);
                tracer(rt, from, to, TRACER, 3);
                rt.soundAt(from, class_3417.field_15187, 0.5F, 2.0F);
            }
        }
        if (now % 10 == 0) {
            // Rounds the remaining ticks up to whole seconds and never shows 0 while still dug in.
            int secs = Math.max(1, (s.deployUntil - now + 19) / 20);
            Tags.show(rt.p, "bc_post", "PLATOON DUG IN " + secs + "s", 0xFF7CFF7C, 15);
        }
    }

    /** Mines: dig-in puffs until armed, then a click when stepped on, then a blast 6 ticks later. */
    static void minesTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Iterates over a copy because mines are removed inside the loop.
        for (Mine m : new ArrayList<>(s.mines)) {
            // Skips a mine already removed from the live list during this pass.
            if (!s.mines.contains(m)) continue;
            if (now >= m.until) {   // expired
                if (m.plate != null && !m.plate.method_31481()) SceneDressing.remove(new ArrayList<>(List.of(m.plate)));
                s.mines.remove(m); continue;
            }
            class_243 p = m.pos;
            // A mine cannot click or blast until armed, 12 ticks after it was laid.
            if (now < m.armedAt) {      // soldiers still digging it in
                if (now % 2 == 0)
                    level.method_14199(DIRT, p.field_1352, p.field_1351 + 0.1, p.field_1350, 2, 0.2, 0.05, 0.2, 0);
                continue;
            }
            // live: a faint puff shows it; stepping on it clicks
            if (m.clickedAt < 0) {
                if (now % 15 == 0) level.method_14199(class_2398.field_11251, p.field_1352, p.field_1351 + 0.05, p.field_1350, 1, 0.1, 0, 0.1, 0);
                class_238 box = new class_238(p.field_1352 - 0.7, p.field_1351 - 0.2, p.field_1350 - 0.7,
                        p.field_1352 + 0.7, p.field_1351 + 1.0, p.field_1350 + 0.7);
                List<class_1309> on = level.method_8390(class_1309.class, box, e -> Hitbox.valid(rt.p, e));
                if (!on.isEmpty()) {
                    m.clickedAt = now;
                    rt.soundAt(p, class_3417.field_15217, 1.6F, 0.7F);
                    Tags.show(on.get(0), "bc_mine", "MINE!", 0xFFFF5A5A, 10);
                }
                continue;
            }
            // Once clicked, the mine blasts 6 ticks later whether or not anyone is still on it.
            if (now >= m.clickedAt + 6) {    // 6 ticks to get clear of a clicking mine
                for (class_1309 e : Hitbox.sphere(level, rt.p, p.method_1031(0, 0.3, 0), 1.6)) {
                    Hit h = Hit.of(rt.p, e, 3.0F).stun(4).push(0.2, 0.6).flags(2);
                    h.origin = p;
                    Combat.hit(h);
                }
                explosion(rt, p, 1.0F);
                if (m.plate != null && !m.plate.method_31481()) SceneDressing.remove(new ArrayList<>(List.of(m.plate)));
                s.mines.remove(m);
            }
        }
    }

    /**
     * Tank shells: a deflected shell is dropped; a shell that ended naturally blasts where it
     * ended; any other removal ends it quietly.
     */
    static void shellsTick(StandRuntime rt, State s) {
        for (Shell sh : new ArrayList<>(s.shells)) {
            if (!s.shells.contains(sh)) continue;
            if (!sh.p.method_31481()) {
                // A deflected shell leaves the list without blasting, so a thrown-back shell never
                // explodes on the kit's terms.
                if (BatchBUtil.deflected(rt, sh.p)) { s.shells.remove(sh); continue; }  // thrown back
                // The last live position is kept each tick while the shell flies.
                sh.last = sh.p.method_19538();
                continue;
            }
            s.shells.remove(sh);
            // Only a shell that expired or struck something naturally blasts; other removals end
            // it quietly.
            if (!BatchBUtil.endedNaturally(rt, sh.p)) continue;
            class_243 at = BatchBUtil.endPos(sh.p);
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 1.8)) {
                class_243 d = e.method_19538().method_1020(at);
                Hit h = Hit.of(rt.p, e, 2.0F).stun(3).push(safePush(e, d, 0.8), 0.3).dir(d)
                        .flags(2);
                h.origin = at;
                Combat.hit(h);
            }
            LineEntity.strikeAlong(rt.level(), at.method_1031(-1.8, 0, 0), at.method_1031(1.8, 0, 0), 1.8, rt.p, 2);
            explosion(rt, at, 1.4F);
        }
    }

    /** Apache strafe: the gunship props fly in from behind while designator dots mark the lane,
     *  then four missiles walk down it; the props are removed after 26 ticks. */
    static void strafeTick(StandRuntime rt, State s, int now) {
        Strafe st = s.strafe;
        if (st == null) return;
        class_3218 level = rt.level();
        int k = now - st.t0;                                   // ticks since the radio call
        class_243 side = new class_243(-st.dir.field_1350, 0, st.dir.field_1352);
        // approach from behind the lane, then fly on along it
        class_243 heli = k < 12
                ? st.start.method_1020(st.dir.method_1021(6.0 - k * 0.5)).method_1031(0, 5.0, 0)
                : st.start.method_1019(st.dir.method_1021(Math.min(14, (k - 12) * 1.0))).method_1031(0, 5.0, 0);
        // The props move only if both were built, since start keeps the gunship only when body and
        // rotor both exist.
        if (st.heli.size() >= 2) {
            class_8113 body = st.heli.get(0), rotor = st.heli.get(1);
            if (!body.method_31481()) body.method_5859(heli.field_1352 - 0.25, heli.field_1351, heli.field_1350 - 0.25);
            if (!rotor.method_31481()) rotor.method_5859(heli.field_1352 - 0.6, heli.field_1351 + 0.4, heli.field_1350 - 0.6);
        }
        // designator dots along the lane during the approach
        if (k < 12 && k % 3 == 0) {
            for (int i = 0; i <= 12; i += 2) {
                class_243 p = st.start.method_1019(st.dir.method_1021(i));
                for (int w = -1; w <= 1; w++) {
                    class_243 q = p.method_1019(side.method_1021(w * 1.2));
                    level.method_14199(LASER, q.field_1352, q.field_1351 + 0.1, q.field_1350, 1, 0, 0, 0, 0);
                }
            }
        }
        if (k % 4 == 0 && k < 26) rt.soundAt(heli, class_3417.field_14869, 0.9F, 1.8F);
        // Missiles fire at k = 12, 15, 18, 21, landing 1.5, 4.5, 7.5 and 10.5 blocks down the
        // lane.
        if (k >= 12 && k <= 21 && (k - 12) % 3 == 0) {
            class_243 hitAt = st.start.method_1019(st.dir.method_1021(1.5 + (k - 12)));
            class_243 g = ground(level, hitAt.method_1031(0, 1.0, 0));
            if (g != null) hitAt = g;
            tracer(rt, heli, hitAt, MISSILE, 4);
            for (class_1309 e : Hitbox.sphere(level, rt.p, hitAt.method_1031(0, 0.4, 0), 1.7)) {
                int n = st.hits.getOrDefault(e.method_5628(), 0);
                // A target takes at most 2 missile hits per strafe, counted by entity id.
                if (n >= 2) continue;
                st.hits.put(e.method_5628(), n + 1);
                Hit h = Hit.of(rt.p, e, 1.3F).stun(6).push(0.6, 0.2).flags(2);
                h.origin = heli;
                Combat.hit(h);
            }
            explosion(rt, hitAt, 1.0F);
        }
        // After 26 ticks the props are removed and the strafe ends.
        if (k >= 26) {
            SceneDressing.remove(st.heli);
            s.strafe = null;
        }
    }

    // ---------------------------------------------------- hooks

    @Override public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        // Exposed only when deployed and more than 6 blocks from the post.
        return s.deployed && s.post != null && s.post.method_1022(rt.p.method_19538()) > 6.0;
    }

    // bit 1 = deployed (Deploy's label switches to "Fall In")
    @Override public int hudFlags(StandRuntime rt) { return ((State) rt.st()).deployed ? 1 : 0; }

    /** You move slower while directing fire (volleys, shells, gunships). */
    @Override public float speedMult(StandRuntime rt) {
        Object a = rt.action;
        return (a instanceof Volley || a instanceof TankShell || a instanceof ApacheStrafe)
                ? COMMAND_SPEED : 1F;
    }

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // 1 troop/s base, halved while deployed, x1.5 while recalled (+1 every 3s while recalled)
        float regen = 0.05F * (s.deployed ? 0.5F : 1F) * (rt.summoned ? 1F : 1.5F);
        rt.addResource(regen);
        // Every 60 ticks (3 s) a recalled stand gets one extra troop.
        if (!rt.summoned && now % 60 == 0) rt.addResource(1F);

        postTick(rt, s, now);
        minesTick(rt, s, now);
        shellsTick(rt, s);
        strafeTick(rt, s, now);
    }

    /** Desummon never strands the firebase. */
    @Override public void onDesummon(StandRuntime rt) { retreat(rt); }

    /** Wall of Steel's melee counter: the hit is halved and the attacker is shot next tick. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Only a melee hit (flag 1) from a known attacker during an active curtain is countered;
        // hits with flag 64 are not.
        if (!(rt.action instanceof WallOfSteel) || rt.now() >= s.coverUntil
                || !hit.has(1) || hit.attacker == null || hit.has(64)) return false;
        // Clearing coverUntil makes the counter fire once per curtain.
        s.coverUntil = 0;
        ActionData.of(rt).flag = true;
        hit.damage *= 0.5F;
        class_1309 a = hit.attacker;
        rt.schedule(1, () -> {
            // The delayed shot is skipped if the attacker died or changed dimension meanwhile.
            if (!a.method_5805() || a.method_37908() != rt.p.method_37908()) return;
            class_243 from = platoon(rt);
            class_243 d = a.method_19538().method_1020(rt.p.method_19538());
            Hit h = Hit.of(rt.p, a, 1.5F).stun(4).push(safePush(a, d, 1.00), 0.2).dir(d)
                    .flags(130);
            h.origin = from;
            Combat.hit(h);
            tracer(rt, from, a.method_5829().method_1005(), TRACER, 3);
            tracer(rt, from.method_1031(0.2, 0, 0.2), a.method_5829().method_1005(), TRACER, 3);
        });
        rt.sound(class_3417.field_15187, 1.2F, 1.6F);
        // Returning false lets the halved hit still land.
        return false;
    }

    /** Cleanup everything scene-facing. */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        retreat(rt);
        // Mine plates are removed here because the list is cleared without running minesTick.
        for (Mine m : s.mines) if (m.plate != null && !m.plate.method_31481()) SceneDressing.remove(new ArrayList<>(List.of(m.plate)));
        s.mines.clear();
        for (Shell sh : s.shells) if (!sh.p.method_31481()) sh.p.method_31472();
        s.shells.clear();
        SceneDressing.remove(s.tanks);
        if (s.strafe != null) SceneDressing.remove(s.strafe.heli);
        s.strafe = null; s.coverUntil = 0;
        // Clears the root in case Total Assault was cut off without end running.
        rt.status().kitRoot = false;
    }

    // =================================================================== MOVES

    /**
     * <b>Fire!</b> — a 3-shot chain of rifle volleys from the platoon; damage scales with troops.
     * The third shot adds a tracer, a longer recovery and a short cooldown; a pause resets the chain.
     */
    static final class Volley extends Move {
        Volley() {
            super("Fire!", 0);
            info = "3 rifle volleys from the platoon (14 blocks): 0.75 + 0.25 x Troops/60 dmg each (1.0 at full strength), a 1-tick flinch each and no push, then a short reload. Shots come from wherever the platoon is. You move at 60% while you direct fire (volleys, shells, gunships)";
        }

        @Override public boolean start(StandRuntime rt) {
            int s = rt.actionSlot.ordinal();
            // A pause of more than 14 ticks since the last volley restarts the chain at the first
            // shot.
            if (rt.now() - rt.chainAt[s] > 14) rt.chain[s] = 0;
            ActionData d = ActionData.reset(rt);
            // The chain counter runs 0,1,2 and wraps, so every third press is the last volley; the
            // middle shot plays a different animation.
            d.count = rt.chain[s] % 3;         // 0,1 = quick shots; 2 = the last volley
            rt.anim(d.count == 1 ? 2 : 1);
            rt.windup(3);
            return true;
        }

        // windup, recovery after a shot, recovery after the last shot, and the rest between chains
        static final int WINDUP = 3, RECOVERY = 5, LAST_RECOVERY = 8, REST = 18;

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            boolean last = d.count == 2;
            if (t == 3) {
                int s = rt.actionSlot.ordinal();
                fire(rt, last);
                // The chain resets to 0 after the last volley so the next press starts fresh even
                // within 14 ticks.
                rt.chain[s] = last ? 0 : d.count + 1;
                rt.chainAt[s] = rt.now();
                if (last) rt.setCooldown(rt.actionSlot, 26);  // reload after the last volley
            }
            // Recovery counts from the shot at tick 3: quick shots end at tick 8, the last at tick
            // 11.
            return t < WINDUP + (last ? LAST_RECOVERY : RECOVERY);
        }

        /** One volley from the platoon toward your aim; a wall in between stops the shot. */
        static void fire(StandRuntime rt, boolean last) {
            class_1309[] found = new class_1309[1];
            class_243 aim = aimPoint(rt, 14, found);
            class_243 from = platoon(rt);
            class_1309 t = found[0];
            // the target only counts if it is nearer than any wall between the platoon and the aim
            class_243 end = aim;
            // The wall check runs from the platoon, not the eye, because a deployed platoon can
            // see a different line than you do.
            class_243 wall = Hitbox.blockHit(rt.level(), from, aim.method_1020(from), from.method_1022(aim), rt.p);
            // The 0.6 slack lets a target standing against a wall still be hit, since its center
            // sits behind the wall surface.
            if (wall != null && (t == null
                    || wall.method_1022(from) < t.method_5829().method_1005().method_1022(from) - 0.6)) {
                end = wall; t = null;
            }
            // Example: 30 troops gives 0.75 + 0.25 x 0.5 = 0.875 damage per volley.
            float dmg = (0.75F + 0.25F * rt.resource / 60F);   // 0.75 with no troops, 1.0 at full
            if (t != null) {
                Hit h = Hit.of(rt.p, t, dmg).stun(1).flags(2);
                h.origin = from;
                Combat.hit(h);
            }
            LineEntity.strikeAlong(rt.level(), from, end, 0.3, rt.p, 2);
            tracer(rt, from, end, TRACER, 3);
            tracer(rt, from.method_1031(0.15, 0.1, -0.15), end, TRACER, 3);
            if (last) tracer(rt, from.method_1031(-0.15, -0.05, 0.15), end, TRACER, 3);
            rt.soundAt(from, class_3417.field_15187, 0.8F, 1.9F);
            rt.soundAt(from, class_3417.field_14917, 0.4F, 2.0F);
        }
    }

    /**
     * <b>Tank Shell</b> — a tank prop rolls out of the platoon during a 10-tick windup, then a fast
     * shell flies toward your aim and blasts where it ends (see {@link #shellsTick}).
     */
    static final class TankShell extends Move {
        TankShell() {
            super("Tank Shell", 120);
            stamina = 8F;
            info = "10-tick windup as a tank rolls out of the platoon, then a shell (fast, about 27 blocks): 1 on a direct hit (a flinch), then a 1.8-block blast for 2 dmg, 3 stun, 0.8 knockback (never off a ledge)";
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 base = platoon(rt).method_1023(0, 0.6, 0);
            class_243 g = ground(rt.level(), base);
            if (g != null) base = g;
            // Any earlier tank props are removed first so only one tank is ever on screen.
            SceneDressing.remove(s.tanks);       // only one tank at a time
            // hull + turret, removed again after 18 ticks
            class_8113 hull = piece(rt.level(), class_2246.field_10526.method_9564(),
                    base.method_1031(-0.30, 0, -0.30), 0.60F, 0.25F, 0.60F);
            class_8113 turret = piece(rt.level(), class_2246.field_28681.method_9564(),
                    base.method_1031(-0.17, 0.25, -0.17), 0.34F, 0.16F, 0.34F);
            if (hull != null) s.tanks.add(hull);
            if (turret != null) s.tanks.add(turret);
            // The props go 18 ticks later whichever tank list is current then.
            rt.schedule(18, () -> SceneDressing.remove(((State) rt.st()).tanks));
            rt.anim(11);
            rt.windup(10);
            rt.soundAt(base, class_3417.field_15134, 1.0F, 0.5F);
            rt.soundAt(base, class_3417.field_14784, 0.6F, 0.6F);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 10) {
                State s = (State) rt.st();
                class_243 from = platoon(rt);
                class_243 aim = aimPoint(rt, 24, null);
                class_243 dir = aim.method_1020(from);
                // Falls back to the look direction when the aim is on top of the platoon, avoiding
                // a zero vector.
                if (dir.method_1027() < 1.0E-4) dir = rt.look();
                StandProjectileEntity p = BatchBUtil.shot(rt, "bc_shell", 1.0F, 1);
                p.size(1.5F);
                p.life = 18;
                Shots.fire(rt, p, from, dir, 1.5);
                s.shells.add(new Shell(p));
                rt.soundAt(from, class_3417.field_15152.comp_349(), 0.5F, 1.9F);
                rt.soundAt(from, class_3417.field_15188, 1.0F, 0.6F);
                rt.level().method_14199(class_2398.field_11251, from.field_1352, from.field_1351, from.field_1350, 6, 0.15, 0.1, 0.15, 0.02);
            }
            // The move ends at tick 16, six ticks after the shell is fired.
            return t < 16;
        }
    }

    /**
     * <b>Deploy</b> — the platoon digs in where you aim (12 blocks) for 20s: the stand is held on
     * the post, a marker line and a sandbag ring go up, and blows on it cost troops. Using it again
     * recalls the platoon.
     */
    static final class Deploy extends Move {
        Deploy() {
            super("Deploy", 60);
            stamina = 6F;
            info = "The platoon parachutes onto the ground you aim at (12 blocks) and digs in for 20 s (settles in 0.5 s): every volley, shell and missile now fires from there, and it snipes the nearest enemy within 8 every 2.5 s (0.5). Blows that land on it kill troops; at 0 it routs. Over 6 blocks away you are Exposed. Z again: recall";
        }

        @Override public boolean followUp(StandRuntime rt) {   // recall
            State s = (State) rt.st();
            // Recall only applies while deployed; otherwise the press starts a new Deploy.
            if (!s.deployed) return false;
            retreat(rt);
            rt.sound(class_3417.field_14862.comp_349(), 1.0F, 1.3F);
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 w = rt.level();
            class_3965 r = Hitbox.blockRay(w, rt.p.method_33571(), rt.look(), 12.0, rt.p);
            // A missed ray drops the post 6 blocks ahead on the flat look.
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6.0)) : r.method_17784();
            class_243 g = ground(w, at.method_1031(0, 0.2, 0));
            // With no floor under the aim, tries 3 blocks ahead, then your own feet.
            if (g == null) g = ground(w, rt.p.method_19538().method_1019(rt.flatLook().method_1021(3)));
            if (g == null) g = rt.p.method_19538();

            // Tearing down first means only one firebase exists at a time.
            retreat(rt);    // replace any old firebase
            s.deployed = true;
            s.post = g;
            s.deployUntil = rt.now() + 400;        // 20s
            s.armedAt = rt.now() + 10;             // 0.5s to dig in
            // The first snipe comes as soon as the troops are armed.
            s.nextAuto = s.armedAt;

            if (standOut(rt)) rt.stand.setRemote(g);
            LineEntity box = Shots.line(rt, 3, BOX);
            box.startAt(g.method_1031(0, 0.1, 0)).endAt(g.method_1031(0, 1.0, 0));
            // The marker's high hp keeps it from being destroyed while each hit still reaches
            // struck.
            box.hp = 999;
            box.listener = (line, by, tags) -> struck(rt, by, tags);
            Shots.addLine(rt, box);
            s.postBox = box;
            s.postBody = BatchBUtil.hurtbox(rt, g, 1.4F, (by, tags) -> struck(rt, by, tags));

            for (int i = 0; i < 6; i++) {          // sandbag ring
                // Six bags 60 degrees apart at radius 1.3; spots with no floor are skipped.
                double ang = i * Math.PI / 3;
                class_243 c = g.method_1031(Math.cos(ang) * 1.3, 0, Math.sin(ang) * 1.3);
                class_243 cg = ground(w, c);
                if (cg != null) {
                    class_8113 bag = piece(w, class_2246.field_37556.method_9564(),
                            cg.method_1031(-0.22, 0, -0.22), 0.44F, 0.28F, 0.44F);
                    if (bag != null) s.bags.add(bag);
                }
            }
            rt.anim(11);
            rt.sound(class_3417.field_14862.comp_349(), 1.2F, 0.8F);
            rt.soundAt(g, class_3417.field_15226, 1.0F, 0.7F);
            return false;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Fall In" : name; }
    }

    /**
     * <b>Land Mines</b> — three mines in a row 2–3 blocks ahead of the platoon (or you). They arm
     * after 0.6s; stepping on one clicks, and 6 ticks later it blasts for 3 with a pop upward.
     */
    static final class LandMines extends Move {
        LandMines() {
            super("Land Mines", 100);
            resourceCost = 6F;
            info = "6 Troops: 3 mines in a row 2-3 blocks in front of the platoon (or you), up to 6 out, 20 s. Arm in 0.6 s (soldiers digging), then show as small dark plates. Stepping on one: a click and 6 ticks to get clear, then 3 dmg in 1.6 blocks, 4 stun, a pop upward. Never laid within 2.5 of an enemy";
        }

        @Override public boolean canStart(StandRuntime rt) {
            // The cost is checked here and spent in start, so start never runs short.
            if (rt.resource < 6F) { rt.deny("Needs 6 Troops"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 w = rt.level();
            rt.spendResource(6F);
            class_243 f = rt.flatLook();
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            class_243 anchor = s.deployed && s.post != null ? s.post : rt.p.method_19538();  // from the firebase if any
            int placed = 0;
            for (int i = -1; i <= 1; i++) {
                // The middle mine sits 2.5 ahead and the side mines 2.0 ahead, 1.6 to each side.
                class_243 at = ground(w, anchor.method_1019(f.method_1021(2.5 - Math.abs(i) * 0.5)).method_1019(side.method_1021(i * 1.6)));
                if (at == null) continue;
                // never lay a mine within 2.5 blocks of an enemy
                if (!w.method_8390(class_1309.class,
                        new class_238(at, at).method_1014(2.5), e -> Hitbox.valid(rt.p, e)).isEmpty()) continue;
                class_2338 feet = class_2338.method_49637(at.field_1352, at.field_1351 + 0.05, at.field_1350);
                if (hazard(w.method_8320(feet))) continue;
                // With 6 mines already out, the oldest is removed to make room.
                while (s.mines.size() >= MAX_MINES) {   // the oldest mine makes room
                    Mine old = s.mines.remove(0);
                    if (old.plate != null && !old.plate.method_31481()) SceneDressing.remove(new ArrayList<>(List.of(old.plate)));
                }
                class_8113 plate = piece(w, class_2246.field_23863.method_9564(),
                        at.method_1031(-0.25, 0.001, -0.25), 0.50F, 1.0F, 0.50F);
                s.mines.add(new Mine(at, rt.now() + 12, rt.now() + 400, plate));
                w.method_14199(DIRT, at.field_1352, at.field_1351 + 0.1, at.field_1350, 8, 0.25, 0.1, 0.25, 0.05);   // the digging puff
                placed++;
            }
            // When no mine could be placed, the 6 troops are given back and a 10-tick cooldown
            // applies.
            if (placed == 0) {                 // nowhere to lay a mine: refund
                rt.addResource(6F);
                rt.setCooldown(Slot.SPECIAL_1, 10);
                rt.deny("No room for mines - not on top of an enemy");
            }
            rt.anim(7);
            rt.sound(class_3417.field_14609, 1.0F, 0.8F);
            return false;
        }
    }

    /**
     * <b>Apache Strafe</b> — a gunship flies in from behind you while red dots mark a 12-block lane
     * ahead, then four missiles walk down it (see {@link #strafeTick}).
     */
    static final class ApacheStrafe extends Move {
        ApacheStrafe() {
            super("Apache Strafe", 160);
            resourceCost = 12F;
            stamina = 6F;
            info = "12 Troops: red designator dots mark a 12-block lane ahead for 0.6 s while a gunship flies in, then 4 missiles walk down it (1.3 dmg, 6 stun each in 1.7 blocks, at most 2 per target). You are free after the 6-tick radio call";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 12F) { rt.deny("Needs 12 Troops"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 w = rt.level();
            rt.spendResource(12F);
            // A new strafe replaces any running one, removing its props first.
            if (s.strafe != null) SceneDressing.remove(s.strafe.heli);
            class_243 f = rt.flatLook();
            class_243 start = rt.p.method_19538().method_1019(f.method_1021(2.5));
            class_243 g = ground(w, start); if (g != null) start = g;
            Strafe st = new Strafe(start, f, rt.now());
            class_243 h = start.method_1020(f.method_1021(6.0)).method_1031(0, 5.0, 0);
            // the gunship starts behind the lane, up in the air
            class_8113 body = piece(w, class_2246.field_10367.method_9564(),
                    h.method_1031(-0.25, 0, -0.25), 0.50F, 0.35F, 0.50F);
            class_8113 rotor = piece(w, class_2246.field_10555.method_9564(),
                    h.method_1031(-0.6, 0.4, -0.6), 1.20F, 0.03F, 1.20F);
            // A gunship is kept only if both parts were built.
            if (body != null && rotor != null) { st.heli.add(body); st.heli.add(rotor); }
            else {   // a half-built gunship must not be left behind
                if (body != null) SceneDressing.remove(new ArrayList<>(List.of(body)));
                if (rotor != null) SceneDressing.remove(new ArrayList<>(List.of(rotor)));
            }
            s.strafe = st;
            rt.anim(11);
            rt.sound(class_3417.field_18311.comp_349(), 1.0F, 1.6F);
            rt.soundAt(h, class_3417.field_14869, 1.2F, 1.8F);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            return t < 6;   // a quick radio call — then you're free while the gunship does the work
        }
    }

    /**
     * <b>Wall of Steel</b> — a 10-tick curtain of fire: enemy projectiles within 5 blocks are shot
     * down, and the next melee hit is halved and answered (see {@link #onIncoming}). An empty
     * curtain costs extra recovery.
     */
    static final class WallOfSteel extends Move {
        WallOfSteel() {
            super("Wall of Steel", 100);
            info = "10-tick curtain of fire: enemy projectiles within 5 blocks are shot down (not ultimates); the next melee hit deals half and the attacker is shot for 1.5, 4 stun, pushed 1 (never off a ledge). Whiff = 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);          // flag = the curtain caught something
            ((State) rt.st()).coverUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14626, 1.2F, 1.4F);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The curtain lasts ticks 0 to 10; shot-down projectiles set the flag.
            if (t <= 10) {
                class_243 c = rt.p.method_19538().method_1031(0, 1.0, 0);
                for (class_1676 pr : Shots.enemyProjectiles(rt.level(), rt.p, c, 5.0)) {
                    class_243 at = pr.method_19538();
                    tracer(rt, platoon(rt), at, TRACER, 2);
                    rt.level().method_14199(class_2398.field_11205,
                            at.field_1352, at.field_1351, at.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
                    pr.method_31472();
                    d.flag = true;
                }
                if (t % 3 == 0) rt.soundAt(platoon(rt), class_3417.field_15187, 0.6F, 2.0F);
            }
            // An empty curtain adds 14 recovery at tick 11.
            if (t == 11 && !d.flag) rt.recover(14);   // whiffed curtain
            // A curtain that caught something holds the move until tick 14.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).coverUntil = 0;      // curtain gone
        }
    }

    /**
     * <b>Fall Back</b> — a dash the way you're moving (backwards when standing still) while covering
     * fire hits everyone within 4 blocks.
     */
    static final class FallBack extends Move {
        FallBack() {
            super("Fall Back", 150);
            stamina = 10F;
            info = "Dash about 5 blocks the way you're moving (backwards if standing still) while covering fire hits everyone within 4: 0.5 dmg, a 1-tick flinch";
        }

        @Override public boolean start(StandRuntime rt) {
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Standing still dashes backward from the flat look.
            class_243 dir = v.method_1027() > 1.0E-3 ? v.method_1029() : rt.flatLook().method_1021(-1);
            class_243 from = platoon(rt);
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 4.0)) {
                Hit h = Hit.of(rt.p, e, 0.5F).stun(1).push(0.30).flags(130);
                h.origin = from;
                Combat.hit(h);
                tracer(rt, from, e.method_5829().method_1005(), TRACER, 3);
            }
            rt.soundAt(from, class_3417.field_15187, 1.0F, 1.8F);
            rt.velocity(new class_243(dir.field_1352 * 0.95, 0.35, dir.field_1350 * 0.95));
            rt.anim(20);
            return false;
        }
    }

    /**
     * <b>Total Assault</b> (ultimate) — a red ring marks a spot for 14 ticks, then six waves of
     * fire hit everyone still inside; the last wave hits harder and stuns. You are rooted while it
     * fires, and any hit on you ends it.
     */
    static final class TotalAssault extends Move {
        static final double R = 3.5;   // ring radius

        TotalAssault() {
            super("Total Assault", 800);
            resourceCost = 30F;
            info = "30 Troops: a red ring (3.5 blocks) marks a spot within 20 for 14 ticks (a raid horn sounds), then six waves of rifles, shells and missiles: 1.25 dmg each, the last 1.75 dmg + 12 stun - only to those still inside. You hold still while the army fires; any hit on you ends it";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 30F) { rt.deny("Needs 30 Troops"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(30F);
            ActionData d = ActionData.reset(rt);
            class_243 aim = aimPoint(rt, 20, null);
            class_243 g = ground(rt.level(), aim.method_1031(0, 0.5, 0));  // the zone drops to the ground
            d.point = g != null ? g : aim;
            d.firedAt = rt.now();
            rt.anim(11);
            rt.windup(14);
            rt.sound(class_3417.field_17266, 2.0F, 1.0F);
            Tags.show(rt.p, "bc_assault", "TOTAL ASSAULT", 0xFFFF5A5A, 40);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 c = d.point;
            class_3218 level = rt.level();
            // the ring marks the zone the whole time
            if (t % 2 == 0) {
                // 28 dots around the ring, turning 0.05 radians per tick.
                for (int i = 0; i < 28; i++) {
                    double ang = i * Math.PI * 2 / 28 + t * 0.05;
                    level.method_14199(LASER, c.field_1352 + Math.cos(ang) * R, c.field_1351 + 0.1, c.field_1350 + Math.sin(ang) * R, 1, 0, 0, 0, 0);
                }
            }
            if (t >= 14) {
                rt.status().kitRoot = true;   // you hold still while the army fires
                // Any damage taken after the 14-tick windup ends the assault.
                if (rt.lastDamaged > d.firedAt + 14) return false;   // hit after it opened: broken
            }
            // Waves at t = 14, 19, 24, 29, 34, 39; the last is at 39.
            if (t >= 14 && t <= 39 && (t - 14) % 5 == 0) {   // six waves, 5 ticks apart
                boolean last = t == 39;
                class_243 from = platoon(rt);
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), R)) {
                    // Targets more than 2.5 blocks above or below the ring floor are skipped.
                    if (Math.abs(e.method_23318() - c.field_1351) > 2.5) continue;
                    Hit h = Hit.of(rt.p, e, last ? 1.75F : 1.25F).stun(last ? 12 : 0).push(0.15).flags(66);
                    h.origin = from;
                    Combat.hit(h);
                }
                for (int i = 0; i < 3; i++) {   // tracers into random spots in the ring, two blasts
                    double ang = rt.p.method_59922().method_43058() * Math.PI * 2;
                    double r = rt.p.method_59922().method_43058() * R;
                    class_243 p = c.method_1031(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                    tracer(rt, from, p.method_1031(0, 0.3, 0), i == 0 ? MISSILE : TRACER, 3);
                    if (i < 2) explosion(rt, p, 0.8F);
                }
                LineEntity.strikeAlong(level, c.method_1031(-R, 0.5, 0), c.method_1031(R, 0.5, 0), R, rt.p, 2);
                rt.soundAt(from, class_3417.field_15187, 1.0F, 1.7F);
            }
            return t < 40;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            Tags.clear(rt.p, "bc_assault");
        }
    }

    // =================================================================== AI PLAYBOOK

    static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override public Playbook playbook() {
        return new Playbook(
                "Dig the platoon in a few blocks toward them and fight from beside it: volleys "
              + "and tank shells from range, mines across their approach, gunship lanes down the "
              + "line they walk, Wall of Steel against shots and rushers, Fall Back when they "
              + "reach Keicho, Total Assault only on someone pinned")
          .range(9)
          .keepAway(5)
          .mobility(0.45F)
          .opt(Opt.tap(Slot.JAB).range(0, 14).weight(2))
          .opt(Opt.tap(Slot.HEAVY).range(4, 23).weight(3).lead(1.5).feet().after(Slot.JAB, 16))
          // mines only while few are out and the target isn't running
          .opt(Opt.tap(Slot.SPECIAL_1).range(5, 14).weight(2.5F).setup().spacing(60)
                  .when(c -> { State s = (State) c.st();
                      return s.mines.size() <= 3 && c.meter() >= 18 && !c.targetFleeing(); }))
          // gunship on a locked, stunned, or busy target
          .opt(Opt.tap(Slot.SPECIAL_2).range(4, 11).weight(3)
                  .when(c -> c.meter() >= 18 && (c.targetLockedFor(12) || c.targetStunned()
                          || (!c.targetFleeing() && c.targetBusy()))))
          // or any time troops are plentiful
          .opt(Opt.tap(Slot.SPECIAL_2).range(5, 10).weight(1.5F)
                  .when(c -> c.meter() >= 36 && !c.targetFleeing()))
          .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> true))
          .opt(Opt.tap(Slot.MOBILITY).range(0, 3.6).weight(4))
          // Total Assault only with nobody close and the target pinned
          .opt(Opt.tap(Slot.ULTIMATE).range(4, 20).feet().weight(10)
                  .when(c -> c.meter() >= 30 && c.enemiesWithin(4) == 0
                          && (c.targetLockedFor(14)
                              || (c.targetHp() < 0.30F && c.targetGuarding()))))
          .custom(c -> {
              State s = (State) c.st();
              class_243 me = c.me.method_19538();
              if (s.deployed && s.post != null) {
                  double fromPost = flatDist(me, s.post);
                  double tPost = flatDist(c.target.method_19538(), s.post);
                  // target far from the post: recall so the platoon can be dug in again
                  if (tPost > 16 && c.dist > 12 && c.cooldownLeft(Slot.SIGNATURE) == 0) {
                      c.followUp(Slot.SIGNATURE);
                      return true;
                  }
                  // target on top of the post with few troops left: recall
                  if (tPost < 2 && c.meter() < 14) { c.followUp(Slot.SIGNATURE); return true; }
                  if (fromPost > 4.5) {
                      // stay near the post, on the side away from the target
                      class_243 back = s.post.method_1020(c.target.method_19538());
                      back = new class_243(back.field_1352, 0, back.field_1350);
                      // If the target stands exactly over the post, go to the post itself.
                      class_243 spot = back.method_1027() < 1.0E-4 ? s.post
                              : s.post.method_1019(back.method_1029().method_1021(2.0));
                      c.goTo(spot, 15);
                  }
                  return false;
              }
              // not deployed: dig in a few blocks toward the target
              if (c.ready(Slot.SIGNATURE)
                  && c.dist > 6 && c.dist < 20 && c.me.method_24828() && c.sinceWeWereHit() > 10) {
                  class_243 to = c.target.method_19538().method_1020(me);
                  to = new class_243(to.field_1352, 0, to.field_1350);
                  if (to.method_1027() < 1.0E-4) return false;
                  // Dig in up to 4 blocks toward the target but stay 4 short of it; the dist > 6
                  // check keeps this positive.
                  class_243 at = me.method_1019(to.method_1029().method_1021(Math.min(4, c.dist - 4))).method_1031(0, 0.05, 0);
                  c.tapAt(Slot.SIGNATURE, at);
                  return true;
              }
              return false;
          });
    }
}
