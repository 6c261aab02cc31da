/*
 * Implements a trapper stand kit that keeps all of its live effects in one State per user: ties on
 * enemies, wires in flight, the screen window and the ultimate's net. Limb Wire launches
 * floor-level Wire records that wireTick moves each tick. A wire that connects, a full-charge
 * Sewing Wire, a Wire Screen counter and the ultimate all lead into tie, which slows the target,
 * draws a cuttable line and schedules bites. tick drives everything while the stand is out: it
 * moves wires, expires or frees ties, bites every 20 ticks, then runs the ultimate's timeline in
 * bigNetTick. Reel In and the playbook read the tie map, and dropAll empties it after a heavy hit,
 * on desummon or on removal.
 */
package com.beltania.kits.part9;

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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Cat Size: wires run low along the floor and tie enemies by the leg (slowed, bitten over time); tied enemies can be reeled in or netted.
 * A hard hit on the user makes every wire let go.
 */
public class CatSize extends StandKit {
    /**
     * Particle shared by every visual in the kit: wire trails, tie markers, the net ring and
     * strands.
     */
    static final class_2390 WIRE = new class_2390(new Vector3f(0.85f, 0.88f, 0.92f), 0.5f);
    /**
     * One tie per enemy: until is the expiry tick, guardHeld counts consecutive guarding ticks
     * toward a shake-free, line is the drawn wire that can be cut, and nextBite is the tick of the
     * next damage-over-time bite.
     */
    static final class Tie { int until; int guardHeld; LineEntity line; int nextBite; }
    /**
     * A wire in flight: pos and dir are its current point and flat heading, travelled is compared
     * against WIRE_RANGE, vis is the flier that follows it, and hit holds entity ids it already
     * touched so one wire cannot strike the same enemy twice.
     */
    static final class Wire { class_243 pos, dir; double travelled; StandProjectileEntity vis; final Set<Integer> hit = new HashSet<>(); }
    /**
     * Per-user state returned by newState; every static helper casts rt.st() to this. bigNet is
     * the ultimate's centre and is null when no net is active, bigDealt tracks how much damage
     * each victim has taken from that net, and caught lists who the net holds.
     */
    static final class State { final Map<class_1309, Tie> tied = new HashMap<>(); final List<Wire> wires = new ArrayList<>();
        int screenUntil; class_243 bigNet; int bigNetStart; final Map<class_1309, Float> bigDealt = new HashMap<>(); final List<class_1309> caught = new ArrayList<>(); }

    /**
     * Key for the movement slow that tie adds and dropTie removes, so both refer to the same
     * modifier.
     */
    static final class_2960 TIED_ID = Part9Util.id("cat_size_tied");
    static final String K_TIED = "cs_tied", K_NET = "cs_net", K_BIG = "cs_bignet";
    static final float NET_COST = 25f, REEL_COST = 15f, ULT_COST = 60f;
    /**
     * All three values are ticks: a wire tie lasts TIE_TICKS, guarding SHAKE_GUARD ticks in a row
     * frees a tie, and a net projectile roots for NET_ROOT.
     */
    static final int TIE_TICKS = 100, SHAKE_GUARD = 15, NET_ROOT = 18;
    /**
     * A wire moves WIRE_SPEED per tick until it has covered WIRE_RANGE: it has gone 15.4 after 11
     * steps and 16.8 after 12, so a wire that meets nothing lasts 12 ticks.
     */
    static final double WIRE_RANGE = 16, WIRE_SPEED = 1.4, WIRE_H = 0.25;

    /**
     * Fills in the kit's display data and binds one move object to each of the eight slots.
     */
    public CatSize() { super("cat_size", "Cat Size");
        this.rig = RigFamily.BEAST; this.part = 9; this.grounded = true;
        this.palette = new int[]{10133158, 15921906, 14212580, 15266047, 6185062, 15775936};
        this.resourceName = "Fur"; this.resourceColor = -2564636;
        this.resourceHow = "Fur fills as your wires catch: +6 for every wire that ties a limb, +3 for every other blow that lands. Cat Net costs 25, Reel In 15, Cat Size Net 60.";
        this.role = "Wire trapper / tie and reel"; this.canonStats = "??????";
        this.user = "Wild Cat Size (a colony of cats)";
        this.plan = "Send wires low along the floor at their legs - they tie off and bite in, slowing them - then reel the tied ones in or net them; keep your concentration, because a hard hit makes every wire let go.";
        set(Slot.JAB, new FurLash());
        set(Slot.HEAVY, new SewingWire());
        set(Slot.SIGNATURE, new LimbWire());
        set(Slot.SPECIAL_1, new CatNet());
        set(Slot.SPECIAL_2, new ReelIn());
        set(Slot.DEFENSIVE, new WireScreen());
        set(Slot.MOBILITY, new Pounce());
        set(Slot.ULTIMATE, new BigNet()); }
    @Override public Object newState() { return new State(); }

    /**
     * A tie only counts while its expiry tick is still ahead, so an entry tick has not yet cleaned
     * up already reads as untied.
     */
    public static boolean tied(StandRuntime rt, class_1309 e) { var t = ((State) rt.st()).tied.get(e); return t != null && t.until > rt.now(); }
    public static int wiresOut(StandRuntime rt) { return ((State) rt.st()).wires.size(); }
    /**
     * Point the wires come from: the stand raised 0.35 if it exists and is still present,
     * otherwise a spot 0.8 ahead of the user along the flat look direction, raised the same 0.35.
     */
    static class_243 cat(StandRuntime rt) { return rt.stand != null && !rt.stand.method_31481()
            ? rt.stand.method_19538().method_1031(0, 0.35, 0)
            : rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 0.35, 0); }

    /**
     * Ties or refreshes a tie on an enemy; non-enemies are ignored. Each call resets the guard
     * count and pushes the first bite 20 ticks out.
     */
    static void tie(StandRuntime rt, class_1309 e, int ticks) {
        if (!Part9Util.enemy(rt, e)) return;
        State s = (State) rt.st(); int now = rt.now();
        Tie t = s.tied.get(e);
        // Only a brand-new tie pays the +6 resource, so refreshing an existing tie gives nothing.
        if (t == null) { t = new Tie(); s.tied.put(e, t); rt.addResource(6); }
        // Taking the max means a shorter tie never cuts an existing one short: a tie with 80 ticks
        // left, refreshed with 60 from the ultimate, keeps its 80.
        t.until = Math.max(t.until, now + ticks); t.guardHeld = 0; t.nextBite = now + 20;
        // A line is drawn only when there is none or the old one is gone, so a refresh reuses the
        // existing line and its remaining hp.
        if (t.line == null || t.line.method_31481()) {
            LineEntity l = Shots.line(rt, 0, -2301206);
            // The line starts at the stand when it is present, otherwise at the user, and ends at
            // the enemy.
            if (rt.stand != null && !rt.stand.method_31481()) l.startAt(rt.stand, 0.35f); else l.startAt(rt.p, 0.4f);
            l.endAt(e, 0.25f); l.life = 0; l.hp = 2;
            // Blows from the user never damage the line. Each other blow costs 1 hp, or 2 if its
            // tags share a bit with 0x404, so a line with 2 hp is cut by one such blow or two
            // ordinary ones, and cutting it removes the tie.
            l.listener = (line, by, tags) -> { if (by == rt.p) return;
                line.hp -= (tags & 0x404) != 0 ? 2 : 1;
                rt.soundAt(line.method_19538(), class_3417.field_14595, 1f, 1.4f);
                if (line.hp <= 0) untie(rt, e, "WIRE CUT"); };
            Shots.addLine(rt, l); t.line = l;
        }
        // The same -0.25 slow under TIED_ID is applied on every call, and only dropTie takes it
        // off.
        Part9Util.slow(e, TIED_ID, -0.25);
        Tags.show(e, K_TIED, "WIRE ON LEG " + Part9Util.wholeSecs(t.until - now) + "s", -8599297, 15);
        // Prompts go to both the victim and the user.
        Part9Util.prompt(e, 14, 40); Part9Util.prompt(rt.p, 30, 30);
        rt.soundAt(e.method_19538(), class_3417.field_14859, 1.2f, 1.2f);
        class_243 f = e.method_19538();
        rt.level().method_14199(WIRE, f.field_1352, f.field_1351 + 0.25, f.field_1350, 12, 0.25, 0.1, 0.25, 0.02);
    }

    /**
     * Removes the tie first so no other path can drop it a second time, and does nothing if the
     * enemy was not tied.
     */
    static void untie(StandRuntime rt, class_1309 e, String why) {
        State s = (State) rt.st(); Tie t = s.tied.remove(e); if (t == null) return; dropTie(e, t, why);
    }

    /**
     * Clean-up shared by every release path. It does not touch the map; callers remove the entry
     * themselves. The reason tag replaces the tie tag only if the entity is present and alive, and
     * a null reason shows nothing.
     */
    static void dropTie(class_1309 e, Tie t, String why) {
        if (t.line != null && !t.line.method_31481()) t.line.method_31472();
        Part9Util.unslow(e, TIED_ID);
        if (!e.method_31481()) { Tags.clear(e, K_TIED); if (why != null && e.method_5805()) Tags.show(e, K_TIED, why, -986896, 16); }
    }

    /**
     * Releases every tie and wire at once. Ties are dropped while iterating and the map is cleared
     * afterwards, which avoids changing the map during the loop.
     */
    static void dropAll(StandRuntime rt, String why) {
        State s = (State) rt.st();
        for (var en : s.tied.entrySet()) dropTie(en.getKey(), en.getValue(), why);
        s.tied.clear();
        for (Wire w : s.wires) Part9Util.removeFlier(w.vis);
        s.wires.clear();
    }

    /**
     * Clears the net tags on caught entities that are still present, then resets the net so
     * bigNetTick stops at its null check.
     */
    static void endBigNet(StandRuntime rt, State s) {
        for (class_1309 e : s.caught) { if (e.method_31481()) continue; Tags.clear(e, K_BIG); }
        s.caught.clear(); s.bigNet = null; s.bigDealt.clear();
    }

    /**
     * Runs every tick. While the stand is not out it only clears what is left over. Otherwise the
     * order is wires, then ties, then the net, so a wire tie and a net tie made this tick are
     * already handled before the net acts.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st(); int now = rt.now();
        if (!Part9Util.out(rt)) {
            if (!s.tied.isEmpty() || !s.wires.isEmpty()) dropAll(rt, null);
            if (s.bigNet != null) endBigNet(rt, s);
            return;
        }
        var level = rt.level();
        wireTick(rt, s);
        // Iterates over a copy because entries are removed inside the loop. The identity check
        // skips any entry that an earlier step in this pass has removed or replaced, for example
        // through the bite's hit.
        for (var en : new ArrayList<>(s.tied.entrySet())) {
            if (s.tied.get(en.getKey()) != en.getValue()) continue;
            class_1309 e = en.getKey(); Tie t = en.getValue();
            // A tie ends silently if the enemy is dead, in another level, past its expiry, or more
            // than 20 from the user.
            if (!Part9Util.live(e) || e.method_37908() != level || now >= t.until || e.method_5739(rt.p) > 20) { dropTie(e, t, null); s.tied.remove(e); continue; }
            StandRuntime ort = StandManager.get(e);
            // Only an enemy with its own stand runtime can shake free, and it needs 15 consecutive
            // guarding ticks. One tick without guard resets the count.
            if (ort != null && ort.guarding) { if (++t.guardHeld >= SHAKE_GUARD) { dropTie(e, t, "WORKED THE WIRE FREE"); s.tied.remove(e); continue; } }
            else t.guardHeld = 0;
            // Bites land every 20 ticks for 0.3 each, so a 100-tick tie that is not refreshed
            // bites at +20, +40, +60 and +80 and expires at +100, which is 4 bites in total.
            if (now >= t.nextBite) { t.nextBite = now + 20;
                Hit h = Hit.of(rt.p, e, 0.3f).flags(6272).slot(Slot.SIGNATURE);
                h.origin = e.method_19538(); Combat.hit(h); }
            // The countdown tag and trail are refreshed every 10 ticks rather than every tick.
            if (now % 10 == 0) { Tags.show(e, K_TIED, "WIRE ON LEG " + Part9Util.wholeSecs(t.until - now) + "s", -8599297, 15);
                level.method_14199(WIRE, e.method_23317(), e.method_23318() + 0.25, e.method_23321(), 3, 0.2, 0.05, 0.2, 0); }
        }
        bigNetTick(rt, s, now);
    }

    /**
     * Advances every wire one step and checks whether it hits a wall or an enemy. It iterates over
     * a copy and skips any wire that is no longer in the list.
     */
    static void wireTick(StandRuntime rt, State s) {
        var level = rt.level();
        for (Wire w : new ArrayList<>(s.wires)) {
            if (!s.wires.contains(w)) continue;
            class_243 next = w.pos.method_1019(w.dir.method_1021(WIRE_SPEED));
            // A wall cuts the step short at the impact point and ends the wire after this step.
            class_243 wall = Part9Util.wall(rt, w.pos, next);
            boolean done = wall != null; if (wall != null) next = wall;
            class_238 box = new class_238(w.pos, next).method_1009(0.6, 0.4, 0.6);
            for (class_1309 e : level.method_8390(class_1309.class, box, x -> Part9Util.enemy(rt, x))) {
                // Besides skipping enemies this wire already touched, this keeps only enemies
                // whose feet sit no more than 0.35 above the wire and whose top is not below it. A
                // wire laid 0.25 above the floor therefore misses anyone whose feet are more than
                // 0.6 up, which is how jumping dodges it.
                if (w.hit.contains(e.method_5628()) || e.method_23318() > w.pos.field_1351 + 0.35 || e.method_23318() + e.method_17682() < w.pos.field_1351) continue;
                // Final test: the wire's step segment must come within 0.6 of a short segment
                // running from 0.1 to 0.6 above the enemy's feet.
                if (Hitbox.segmentDistance(w.pos, next, e.method_19538().method_1031(0, 0.1, 0), e.method_19538().method_1031(0, 0.6, 0)) > 0.6) continue;
                w.hit.add(e.method_5628());
                Hit h = Hit.of(rt.p, e, 0.8f).stun(5).flags(2050).slot(Slot.SIGNATURE);
                h.origin = w.pos; h.via = w.vis != null ? w.vis : rt.p;
                // Only a hit that lands and is not blocked ties. A blocked or failed hit still
                // ends the wire, because the break runs either way.
                if (Combat.hit(h) && !h.blocked) tie(rt, e, TIE_TICKS);
                done = true; break;
            }
            // Three particles are spaced along the step at 0, 1/3 and 2/3 of the way to the next
            // point.
            for (int i = 0; i < 3; i++) { class_243 p = w.pos.method_35590(next, i / 3.0);
                level.method_14199(WIRE, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0); }
            w.travelled += w.pos.method_1022(next); w.pos = next;
            Part9Util.moveFlier(w.vis, next);
            if (done || w.travelled >= WIRE_RANGE) { Part9Util.removeFlier(w.vis); s.wires.remove(w); }
        }
    }

    /**
     * Runs the ultimate's timeline, counted in ticks since bigNetStart. From 0 to 11 it shows the
     * telegraph, at 12 it catches, on 18, 24, 30 and 36 it constricts, and at 42 it deals the last
     * squeeze and ends.
     */
    static void bigNetTick(StandRuntime rt, State s, int now) {
        if (s.bigNet == null) return; class_243 c = s.bigNet; int t = now - s.bigNetStart;
        var level = rt.level();
        if (t < 12) { if (t % 2 == 0) {
                // Every even telegraph tick draws 16 particles 22.5 degrees apart on a ring of
                // radius 2.5, which shows the catch area.
                for (int i = 0; i < 16; i++) { double a = Math.toRadians(i * 22.5); level.method_14199(WIRE, c.field_1352 + Math.cos(a) * 2.5, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 2.5, 1, 0, 0, 0, 0); }
                level.method_14199(WIRE, c.field_1352, c.field_1351 + 3.5, c.field_1350, 6, 1.6, 0.1, 1.6, 0); }
            return; }
        if (t == 12) {
            // The query takes a radius of 4, but only enemies within 2.5 horizontally are caught,
            // so the area matches the drawn ring.
            for (class_1309 e : Part9Util.enemiesNear(rt, c, 4)) { double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
                if (dx * dx + dz * dz > 2.5 * 2.5) continue;
                // Only enemies whose first net hit lands are rooted, tied for 60 ticks and added
                // to caught; the rest are free for the remainder of the net.
                if (bigHit(rt, s, e, 1.5f, 10)) { Status.of(e).root(now, 30); tie(rt, e, 60); s.caught.add(e);
                    Tags.show(e, K_BIG, "NETTED", -42406, 32); Part9Util.prompt(e, 15, 30); } }
            level.method_14199(WIRE, c.field_1352, c.field_1351 + 1, c.field_1350, 60, 1.8, 1, 1.8, 0.05);
            rt.soundAt(c, class_3417.field_14674, 1.4f, 0.7f);
            // If nobody was caught, the net ends at once instead of running the squeeze ticks.
            if (s.caught.isEmpty()) endBigNet(rt, s);
            return; }
        if (t > 12 && t <= 42 && (t - 12) % 6 == 0) {
            // Each caught enemy still alive is squeezed for 0.6 and 4 stun, or 2.0 and 12 stun on
            // tick 42. Together with the catch this requests 1.5 + 4 × 0.6 + 2.0 = 5.9, which
            // stays under bigHit's cap of 7.
            for (class_1309 e : new ArrayList<>(s.caught)) { if (!s.caught.contains(e) || !Part9Util.live(e)) continue; bigHit(rt, s, e, t == 42 ? 2.0f : 0.6f, t == 42 ? 12 : 4);
                class_243 m = e.method_5829().method_1005();
                level.method_14199(WIRE, m.field_1352, m.field_1351, m.field_1350, 8, 0.4, 0.5, 0.4, 0.02); }
            rt.soundAt(c, class_3417.field_14859, 1f, 0.8f);
        }
        if (t >= 42) endBigNet(rt, s);
    }

    /**
     * Deals net damage capped at 7 per victim over one cast. Only damage the hit really dealt
     * counts toward the cap, so a victim who has already taken 6.5 gets at most 0.5 more.
     */
    static boolean bigHit(StandRuntime rt, State s, class_1309 e, float dmg, int stun) {
        float dealt = s.bigDealt.getOrDefault(e, 0f), d = Math.min(dmg, 7.0f - dealt);
        // Once the cap is reached, the function returns false without making any hit.
        if (d <= 0.01f) return false;
        Hit h = Hit.of(rt.p, e, d).stun(stun).flags(2112).slot(Slot.ULTIMATE);
        h.origin = e.method_19538().method_1031(0, 2, 0);
        boolean ok = Combat.hit(h); if (ok) s.bigDealt.put(e, dealt + h.dealt); return ok;
    }

    /**
     * Runs for each hit this user deals. It grants resource and adds effects that depend on what
     * caused the hit.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying any of these three flags, or with no target, skip all of this, including
        // the resource.
        if (hit.has(4096) || hit.has(256) || hit.target == null || hit.has(64)) return;
        // blows that don't come from a projectile give a little fur
        if (!(hit.via instanceof StandProjectileEntity)) rt.addResource(3);
        // The checks below only apply to hits that were not blocked.
        if (hit.blocked) return;
        // A net projectile roots for NET_ROOT and pays +3 on its own, since projectile hits
        // skipped the +3 above.
        if (hit.via instanceof StandProjectileEntity sp && K_NET.equals(sp.visual())) {
            Status.of(hit.target).root(rt.now(), NET_ROOT);
            Tags.show(hit.target, K_NET, "NETTED", -42406, 20); Part9Util.prompt(hit.target, 15, 18);
            rt.addResource(3);
        } else if (rt.action instanceof SewingWire a && ActionData.of(rt).charge >= a.maxCharge)
            tie(rt, hit.target, TIE_TICKS); // a fully charged stab stitches the wire in
    }

    /**
     * While Wire Screen's window is open, the first eligible hit is halved and the window closes.
     * The method always returns false, so the hit is never cancelled, only reduced.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (rt.action instanceof WireScreen && rt.now() < s.screenUntil && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Setting the flag tells WireScreen.tick that the screen caught something, which
            // shortens its ending and skips the whiff recovery.
            s.screenUntil = 0; ActionData.of(rt).flag = true; hit.damage *= 0.5f;
            rt.sound(class_3417.field_14674, 1.2f, 1.6f);
            class_1309 a = hit.attacker;
            // The counter-tie goes only to a living attacker other than the user within 4. It is
            // delayed one tick and checks again that the attacker is alive.
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 4)
                rt.schedule(1, () -> { if (a.method_5805()) tie(rt, a, TIE_TICKS); });
        }
        return false;
    }

    /**
     * One hit of 2.5 or more drops everything the user has out, on the next tick, and tells others
     * concentration was lost. Smaller hits do nothing here however many land.
     */
    @Override public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        if (amount >= 2.5f && (!s.tied.isEmpty() || !s.wires.isEmpty()))
            rt.schedule(1, () -> { dropAll(rt, "THE WIRE WENT SLACK"); Part9Util.showOthers(rt.p, "cs_lost", "LOST CONCENTRATION", -986896, 20); });
    }
    /**
     * Desummon and removal both clear ties, wires and any active net; removal first checks that
     * state exists.
     */
    @Override public void onDesummon(StandRuntime rt) { State s = (State) rt.st(); dropAll(rt, null); endBigNet(rt, s); }
    @Override public void onRemove(StandRuntime rt) { State s = (State) rt.st(); if (s == null) return; dropAll(rt, null); endBigNet(rt, s); }
    /**
     * Bit 1 means at least one tie is still active; ReelIn.hudUsable reads the same bit.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        for (var t : s.tied.values()) if (t.until > rt.now()) return 1; return 0; }

    /**
     * Same expiry test as tied, read from the playbook context rather than the runtime.
     */
    static boolean tiedTarget(Ctx c) { var t = ((State) c.st()).tied.get(c.target); return t != null && t.until > c.now; }

    /**
     * Describes the computer-controlled use of the kit. Each option pairs a slot with a range, a
     * weight and an optional condition, and several conditions rely on tiedTarget and on the same
     * cost constants the moves check.
     */
    @Override public Playbook playbook() {
        return new Playbook("Keep at mid range sending wires low at their legs; reel in whoever is tied and lash them; net runners; drop the big net on someone already slowed")
            .range(4.5).keepAway(2.5).mobility(0.7f)
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 14).weight(6).when(c -> !tiedTarget(c) && !c.targetAirborne()).note("limb wire"))
            .opt(Opt.tap(Slot.JAB).range(0, 4).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 4.4).weight(3).after(Slot.JAB, 14))
            .opt(Opt.tap(Slot.SPECIAL_2).range(5, 16).noLos().weight(6).when(c -> tiedTarget(c) && c.meter() >= REEL_COST).note("reel in"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(3, 14).weight(4).lead(1).when(c -> c.meter() >= NET_COST && (c.targetFleeing() || tiedTarget(c))).note("net"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 12).weight(10).when(c -> c.meter() >= ULT_COST && (tiedTarget(c) || c.targetStunned())).note("big net"));
    }

    /** Fur Lash - three lashes of wire (the kit's JAB). */
    static final class FurLash extends ChainJab {
        /**
         * Three strikes; only the third is heavier and carries extra flags.
         */
        FurLash() { super("Fur Lash", 4, 6,
                Strike.of(1.2f).reach(4.0).radius(0.5).stun(6).push(0.2).sound(class_3417.field_14674, 1.6f),
                Strike.of(1.2f).reach(4.0).radius(0.5).stun(7).push(0.2).sound(class_3417.field_14674, 1.4f),
                Strike.of(1.7f).reach(4.0).radius(0.5).stun(10).push(0.5).flags(1024).sound(class_3417.field_14595, 1.2f));
            info("3 lashes of wire, 1.2 / 1.2 / 1.7 dmg, 4 reach (+3 Fur a hit); the last one cuts strings"); }
        /**
         * Before each strike it draws nine particles from the cat point to 4 ahead of the user's
         * eyes, then returns the base class's strike unchanged.
         */
        @Override protected Strike strike(StandRuntime rt, int i) {
            class_243 a = cat(rt), b = rt.p.method_33571().method_1019(rt.look().method_1021(4.0));
            for (int k = 0; k <= 8; k++) { class_243 p = a.method_35590(b, k / 8.0);
                rt.level().method_14199(WIRE, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0); }
            return super.strike(rt, i); }
    }

    /** Sewing Wire - stab a wire through; a full charge ties a leg (the kit's HEAVY). */
    static final class SewingWire extends ChargedStrike {
        /**
         * Base and full-charge strikes. onDealtHit ties the target when the hit comes while this
         * action is running and the charge has reached maxCharge.
         */
        SewingWire() { super("Sewing Wire", 70, 14,
                Strike.of(2.4f).reach(4.2).radius(0.45).stun(8).push(0.3),
                Strike.of(3.8f).reach(4.6).radius(0.45).stun(13).push(0.5).flags(8).sound(class_3417.field_14859, 0.7f));
            stamina = 10;
            info = "Hold up to 14 ticks: a wire stabs straight in, 2.4 to 3.8 dmg, 4.2 to 4.6 reach; a full charge cracks guard and, unguarded, sews itself in - their leg is tied (as Limb Wire)"; }
    }

    /** Limb Wire - the cat's signature: a wire along the floor, ties the first leg it meets. */
    static final class LimbWire extends Move {
        /**
         * The wire is launched from tick, not from start.
         */
        LimbWire() { super("Limb Wire", 50); stamina = 5;
            info = "A nearly invisible wire runs low along the floor along your aim (16 blocks, 1.4 a tick). The first enemy with their feet on the ground in its path: 0.8 dmg and, unguarded, a WIRE ON THEIR LEG for 5 s - 25% slower and it bites in (0.3 every second, damage over time). Jumping over it dodges it. Holding guard 15 ticks, cutting the wire (2 blows) or getting out of range frees them. +6 Fur. A single hit of 2.5+ on you breaks your concentration: every wire lets go"; }
        @Override public boolean start(StandRuntime rt) { rt.windup(3); rt.anim(11); rt.sound(class_3417.field_14674, 1f, 1.8f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            // On tick 3, once the wind-up is over, one wire is created on the floor 0.8 ahead of
            // the user, raised 0.25 and heading along the flat look. From then on it is moved only
            // by wireTick, so it keeps going after the move ends at tick 6.
            if (t == 3) { State s = (State) rt.st(); Wire w = new Wire();
                class_243 at = Part9Util.floor(rt, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)));
                w.pos = at.method_1031(0, 0.25, 0); w.dir = rt.flatLook();
                w.vis = Part9Util.flier(rt, "cs_wire", w.pos, 0.8f); s.wires.add(w); }
            return t < 6;
        }
    }

    /** Cat Net - a net of wire that roots (the kit's SPECIAL_1). */
    static final class CatNet extends Move {
        /**
         * The resource is checked in canStart and spent in start; if spending fails, start returns
         * false.
         */
        CatNet() { super("Cat Net", 120); stamina = 6; resourceCost = NET_COST;
            info = "25 Fur. 5-tick wind-up, then a net of wire flies along your aim (about 15 blocks, dropping a little): 1 dmg and, unguarded, NETTED - rooted for 18 ticks (Resolve Burst breaks it)"; }
        /**
         * A short cooldown on denial stops the move from being retried every tick while the user
         * lacks the resource.
         */
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < NET_COST) { rt.deny("Needs " + (int) NET_COST + " Fur"); Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; } return true; }
        @Override public boolean start(StandRuntime rt) { if (!rt.spendResource(NET_COST)) return false; rt.windup(5); rt.anim(8); rt.sound(class_3417.field_14859, 1f, 0.8f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) { class_243 eye = rt.p.method_33571(), look = rt.look();
                // The projectile is tagged K_NET, which is how onDealtHit tells a net hit from
                // other projectiles.
                StandProjectileEntity p = Shots.projectile(rt, K_NET, 1, 6); p.life = 16; p.gravity = 0.015;
                Shots.fire(rt, p, eye.method_1019(look.method_1021(1)).method_1031(0, -0.2, 0), look, 1);
                rt.sound(class_3417.field_14787, 1.2f, 0.7f); }
            return t < 9;
        }
    }

    /** Reel In - whoever's wire is on them lurches toward you (the kit's SPECIAL_2). */
    static final class ReelIn extends Move {
        /**
         * Reels every active tie within 20, not only the current target.
         */
        ReelIn() { super("Reel In", 100); stamina = 5; resourceCost = REEL_COST;
            info = "15 Fur. Everyone with your wire on their leg within 20 is reeled 3 blocks toward you (never off a ledge): 1 dmg and 6 stun each. Nobody tied: nothing spent, 1 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < REEL_COST) { rt.deny("Needs " + (int) REEL_COST + " Fur"); Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; } return true; }
        /**
         * Targets are collected before anything is spent, so resource is paid only if at least one
         * valid tie exists.
         */
        @Override public boolean start(StandRuntime rt) { rt.anim(17); State s = (State) rt.st();
            List<class_1309> who = new ArrayList<>();
            for (var en : s.tied.entrySet()) { class_1309 e = en.getKey(); if (en.getValue().until > rt.now() && Part9Util.live(e) && e.method_5739(rt.p) <= 20) who.add(e); }
            if (!who.isEmpty() && rt.spendResource(REEL_COST)) {
                for (class_1309 e : who) {
                    class_243 d = rt.p.method_19538().method_1020(e.method_19538());
                    double h = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
                    // Pulls horizontally toward the user by min(3, h - 1.4): from 10 away the
                    // enemy moves 3, from 2.4 it moves 1.0 and ends 1.4 away, and at 1.6 or closer
                    // it is not moved at all.
                    if (h > 1.6) { class_243 want = e.method_19538().method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(Math.min(3, h - 1.4)));
                        Part9Util.teleport(e, Part9Util.safeSlide(e, want)); }
                    Hit hit = Hit.of(rt.p, e, 1f).stun(6).flags(2048); hit.origin = rt.p.method_19538(); Combat.hit(hit);
                    rt.level().method_14199(WIRE, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 10, 0.3, 0.1, 0.3, 0.05);
                }
                rt.sound(class_3417.field_14595, 1.2f, 0.6f); rt.recover(6);
            } else { rt.deny("No wire on anyone"); rt.recover(6); Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); }
            return true; }
        /**
         * The HUD shows this move as usable only while hudFlags reports an active tie.
         */
        @Override public boolean hudUsable(int f) { return (f & 1) != 0; }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** Wire Screen - a screen of wire halves the next hit (the kit's DEFENSIVE). */
    static final class WireScreen extends Move {
        /**
         * The halving and counter-tie happen in onIncoming; this move opens and closes the window.
         */
        WireScreen() { super("Wire Screen", 110); info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved by a screen of wire, and an attacker within 4 gets a wire on their leg. Whiff = 14 recovery"; }
        /**
         * Resets the action data so the flag from an earlier screen does not carry over, then
         * opens a window of 10 ticks.
         */
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); ((State) rt.st()).screenUntil = rt.now() + 10; rt.anim(6);
            class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
            rt.level().method_14199(WIRE, c.field_1352, c.field_1351 + 1.0, c.field_1350, 20, 0.6, 0.6, 0.6, 0);
            rt.sound(class_3417.field_14859, 1.0f, 1.6f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) { ActionData d = ActionData.of(rt);
            // If the window passed without catching a hit, 14 ticks of recovery are added at tick
            // 11.
            if (t == 11 && !d.flag) rt.recover(14);
            // A screen that caught a hit ends at tick 13; one that did not ends after tick 10.
            return t <= 10 || (d.flag && t < 13); }
        /**
         * Closes the window on any ending, so a screen cut short cannot halve later hits.
         */
        @Override public void end(StandRuntime rt, boolean i) { ((State) rt.st()).screenUntil = 0; }
    }

    /** Pounce - a short dash the way you're moving (the kit's MOBILITY). */
    static final class Pounce extends Move {
        Pounce() { super("Pounce", 70); stamina = 10; info = "A pounce of about 5 blocks the way you're moving (backward if standing still)"; }
        /**
         * The dash, animation and sound all happen in start, which returns false.
         */
        @Override public boolean start(StandRuntime rt) { Part9Util.dash(rt, 0.95, 0.4, true); rt.anim(20); rt.sound(class_3417.field_15051, 0.8f, 1.2f); return false; }
    }

    /** Cat Size Net - drop a net over an area that constricts (the kit's ULTIMATE). */
    static final class BigNet extends Move {
        BigNet() { super("Cat Size Net", 850); stamina = 10; resourceCost = ULT_COST;
            info = "60 Fur. A net spreads over the one you aim at (or the spot, 14 blocks): 12-tick telegraph (a ring of wire 2.5 blocks round, strands overhead), then everyone inside is caught - 1.5 dmg, rooted for 1.5 s (Resolve Burst breaks it) and tied - and the wires constrict: 0.6 every 6 ticks and a last 2.0 (ultimate; 7 at most). You can act once it's cast"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Fur"); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20); return false; } return true; }
        /**
         * Clears any earlier net first, so a new cast replaces a net still running. Ties made by
         * the old net stay in place.
         */
        @Override public boolean start(StandRuntime rt) { if (!rt.spendResource(ULT_COST)) return false; State s = (State) rt.st(); endBigNet(rt, s);
            class_1309 t = Part9Util.findTarget(rt, 14, 20);
            // Centres the net on the floor under a found target, or else on a floor point along
            // the aim.
            s.bigNet = t != null ? Part9Util.floor(rt, t.method_19538()) : Part9Util.aimFloor(rt, 14, 6);
            s.bigNetStart = rt.now(); rt.windup(10); rt.anim(7);
            // Warns enemies within 4 of the centre, a wider area than the 2.5 catch ring.
            for (class_1309 e : Part9Util.enemiesNear(rt, s.bigNet, 4)) Tags.show(e, K_BIG, "A NET OVERHEAD", -42406, 12);
            rt.sound(class_3417.field_14938, 1f, 0.9f); return true; }
        /**
         * The move ends after its 10 wind-up ticks while the net keeps running in bigNetTick,
         * which is why the user can act once it is cast.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 10; }
    }
}
