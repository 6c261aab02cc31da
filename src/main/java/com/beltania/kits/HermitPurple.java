/*
 * Implements the Hermit Purple stand kit: eight moves bound to slots, a per-user State, and a
 * per-tick routine that enforces the tether, drains Grip, trips snares and runs the counter and
 * photograph windows. Moves share the State through rt.st(). Tether writes the tethered target and
 * vine, which turn Thorn Lash, Thorn Snare and Tether itself into Sling, Constrict and Yank
 * through their followUp methods and HUD labels. Most gains of the Grip resource go through
 * grip(), which also delays its decay. The NPC playbook at the end reads the same State to decide
 * when to snare, tether, constrict, sling or escape.
 */
package com.beltania.kits;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Payloads;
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
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Kit definition; each instance holds only configuration, and all per-user mutable data lives in
 * the State object returned by newState and fetched with rt.st().
 */
public class HermitPurple extends StandKit {
    public static final int VINE_COLOR = 0xFF8A4FC9;
    static final class_2390 THORN = new class_2390(new Vector3f(0.62f, 0.36f, 0.86f), 1f);
    /**
     * Cap shared by ThornSnare.start, which evicts the oldest snare past it, and npcSnare, which
     * will not plant at the cap.
     */
    static final int MAX_SNARES = 2;

    /** A thorn snare on the floor. */
    static final class Snare {
        /**
         * Centre of the trigger box and of the particle effects.
         */
        final class_243 pos;
        /**
         * Absolute tick at which tick() drops the snare, set to planting time plus 400.
         */
        final int until;
        /**
         * Absolute tick from which the snare can trip, 15 ticks after planting; before that only
         * the arming particles show.
         */
        final int armedAt;
        Snare(class_243 pos, int armedAt, int until) { this.pos = pos; this.armedAt = armedAt; this.until = until; }
    }

    /**
     * Mutable per-user data; the int fields hold absolute ticks from rt.now() that are compared
     * against the current tick, apart from losBroken and constrictsThisTether, which are counters.
     */
    static final class State {
        /**
         * Set together with vine by Tether.tick and cleared together by snap, so both are null or
         * both are set.
         */
        class_1309 tethered;         // current tethered target, if any
        LineEntity vine;             // the tether line
        int tetherUntil;
        /**
         * Consecutive ticks without line of sight; reset to zero whenever sight returns or a new
         * tether forms.
         */
        int losBroken;
        /**
         * Next tick at which Yank may fire; Tether.followUp moves it 20 ticks ahead and a new
         * tether sets it 4 ticks ahead.
         */
        int yankReadyAt;
        int shieldUntil;             // Shrewd Old Man counter window
        int photoUntil;              // spirit photograph reveal window
        int squeezeUntil;            // Constrict visual window
        int constrictReadyAt;        // Constrict cooldown
        /**
         * Reset to 0 by each new tether, and checked against 1 by both ThornSnare.followUp and
         * npcTether.
         */
        int constrictsThisTether;    // Constrict is one squeeze per tether
        /**
         * Tick of the last Grip gain, used by tick() to delay decay by 60 ticks.
         */
        int lastGrip;
        /** Active snares. */
        final List<Snare> snares = new ArrayList<>();
    }

    /**
     * Binds one move to each of the eight slots; the strings set here are player-facing text only.
     */
    public HermitPurple() {
        super("hermit_purple", "Hermit Purple");
        this.rig = RigFamily.OBJECT;
        this.wrapsUser = true;
        this.palette = new int[]{0x7B3FB8, 0x3E1F66, 0xC9A0F0, 0xFFD54A};
        this.resourceName = "Grip";
        this.resourceColor = 0xFFB07CE8;
        this.resourceHow = "Grip fills by catching people: vine hits, tethers, snares and counters. " +
                "It drains when nobody is on your vine, down to the reserve line. " +
                "Spend it on Constrict (25) and Thorn Cocoon (60+).";
        this.role = "Tether grappler / trickster";
        this.canonStats = "DCDADE"; this.user = "Joseph Joestar"; this.part = 3;
        this.plan = "Catch them on a vine or a snare, control where they stand, then squeeze.";
        set(Slot.JAB, new VineWhip());
        set(Slot.HEAVY, new ThornLash());
        set(Slot.SIGNATURE, new ThornSnare());
        set(Slot.SPECIAL_1, new Tether());
        set(Slot.SPECIAL_2, new SpiritPhotograph());
        set(Slot.DEFENSIVE, new ShrewdOldMan());
        set(Slot.MOBILITY, new VineGrapple());
        set(Slot.ULTIMATE, new ThornCocoon());
    }

    /** Refills grip and resets the decay clock. */
    static void grip(StandRuntime rt, float amount) {
        // Updating lastGrip here is what restarts the 60-tick wait before decay, so every Grip
        // source that goes through this helper postpones the drain.
        rt.addResource(amount);
        ((State) rt.st()).lastGrip = rt.now();
    }

    /**
     * Each user gets a fresh State; all moves and the NPC helpers cast rt.st() back to this type.
     */
    @Override public Object newState() { return new State(); }

    /**
     * True only if a target is held and its vine still exists; a vine removed elsewhere makes this
     * false even before tick() gets to call snap.
     */
    static boolean tethered(StandRuntime rt) {
        State s = (State) rt.st();
        return s.tethered != null && s.vine != null && !s.vine.method_31481();
    }

    /**
     * Bit 1 means tethered and bit 2 means the counter window is open; the label methods of Thorn
     * Lash, Thorn Snare and Tether test bit 1 to show their tethered names.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (tethered(rt)) f |= 1;
        if (rt.now() < s.shieldUntil) f |= 2;
        return f;
    }

    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // Tether integrity: snap on range, timer, death, world change or a lost vine
        if (s.tethered != null) {
            // Each tick ends the tether on any one failing check, so the other State fields never
            // outlive it.
            class_1309 t = s.tethered;
            // teleports (pearls) snap it
            boolean pearled = t.method_5739(rt.p) > 20;
            if (!t.method_5805() || t.method_37908() != rt.p.method_37908() || now >= s.tetherUntil
                    || s.vine == null || s.vine.method_31481() || pearled) {
                // Quiet snap: no particles or sound for timeouts, deaths or lost vines.
                snap(rt, false);
            } else {
                // a wall between you snaps the vine after 20 ticks without line of sight
                if (!Hitbox.los(rt.level(), rt.p.method_33571(), t.method_33571(), rt.p)) {
                    // Only a break that lasts 20 consecutive ticks counts; one tick of regained
                    // sight resets the counter in the else branch.
                    if (++s.losBroken >= 20) snap(rt, true);
                } else s.losBroken = 0;
                // squeeze look while Constrict is fresh
                if (s.vine != null) s.vine.setVisualState(now < s.squeezeUntil ? 4 : 0);
            }
        }
        // Grip drains when nobody is on the vine and nothing was caught for a while
        if (s.tethered == null && now - s.lastGrip > 60) rt.decay(0.15f);

        // Thorn snares: spike animation, then trip.
        s.snares.removeIf(sn -> now >= sn.until);
        // Iterating over a copy lets the loop remove snares from the live list without breaking
        // the iteration; the contains check skips any entry that is no longer in the live list.
        for (Snare sn : new ArrayList<>(s.snares)) {
            if (!s.snares.contains(sn)) continue; // removed this pass
            // Unarmed snares only spawn particles every second tick and cannot trip.
            if (now < sn.armedAt) {
                if (now % 2 == 0)
                    rt.level().method_14199(THORN, sn.pos.field_1352, sn.pos.field_1351 + 0.1, sn.pos.field_1350,
                            3, .35, .15, .35, 0);
                continue;
            }
            if (now % 10 == 0)
                rt.level().method_14199(THORN, sn.pos.field_1352, sn.pos.field_1351 + 0.1, sn.pos.field_1350,
                        2, .3, .02, .3, 0);
            // Trigger box is 1.6 wide on both horizontal axes, from 0.2 below the snare to 1.2
            // above it.
            class_238 box = new class_238(sn.pos.field_1352 - 0.8, sn.pos.field_1351 - 0.2, sn.pos.field_1350 - 0.8,
                    sn.pos.field_1352 + 0.8, sn.pos.field_1351 + 1.2, sn.pos.field_1350 + 0.8);
            List<class_1309> inside = rt.level().method_8390(class_1309.class, box,
                    e -> Hitbox.valid(rt.p, e));
            if (!inside.isEmpty()) {
                // Only the first valid entity is hit, so two foes stepping in together spend the
                // snare on one of them.
                class_1309 e = inside.get(0);
                // the first one to step in trips the snare
                Hit h = Hit.of(rt.p, e, 1.5f).stun(10).flags(48).slot(Slot.SIGNATURE);
                h.origin = sn.pos;
                if (Combat.hit(h)) {
                    // Root and Grip are applied only when Combat.hit reports a landed hit.
                    Status.of(e).root(now, 30);
                    grip(rt, 20);
                    // the trap snaps shut with a flash of vines lashing out
                    for (int i = 0; i < 3; i++) {
                        // Three vines spaced 120 degrees apart on a 0.9 radius, attached to the
                        // victim at heights 0.3, 0.6 and 0.9.
                        double a = i * Math.PI * 2 / 3;
                        LineEntity l = Shots.line(rt, 1, VINE_COLOR);
                        l.startAt(sn.pos.method_1031(Math.cos(a) * 0.9, 0, Math.sin(a) * 0.9))
                                .endAt(e, 0.3f + i * 0.3f);
                        l.life = 30;
                        Shots.addLine(rt, l);
                    }
                    rt.soundAt(sn.pos, class_3417.field_28617, 1.2f, 0.7f);
                    rt.level().method_14199(THORN, sn.pos.field_1352, sn.pos.field_1351 + 0.5, sn.pos.field_1350,
                            25, .4, .5, .4, .05);
                }
                // The snare is consumed whenever someone is inside, even if the hit did not land.
                s.snares.remove(sn);
            }
        }

        // Counter window aura
        if (now < s.shieldUntil && now % 3 == 0)
            rt.particles(class_2398.field_28803, rt.p.method_19538().method_1031(0, 1, 0), 3, 0.35, 0);

        // Spirit Photograph: reveals players, foreign figures and lines, and invisible foes
        if (now < s.photoUntil && now % 10 == 0) {
            List<class_1297> show = new ArrayList<>();
            for (class_3222 other : rt.level().method_18456()) {
                // Skips the user and any player for whom method_7325 is true; other players count
                // only when method_5739 is under 64.
                if (other == rt.p || other.method_7325()) continue;
                if (other.method_5739(rt.p) < 64) show.add(other);
            }
            // Within a box grown by 20 around the user: another owner's sand figures and lines,
            // and living entities that have the field_5905 effect.
            for (class_1297 e : rt.level().method_8335(rt.p, rt.p.method_5829().method_1014(20))) {
                if (e instanceof SandFigureEntity f && f.ownerId() != rt.p.method_5628()) show.add(e);
                else if (e instanceof LineEntity l && l.ownerId() != rt.p.method_5628()) show.add(e);
                else if (e instanceof class_1309 le && le.method_6059(class_1294.field_5905))
                    show.add(e);
            }
            Net.reveal(rt.p, show, 14);
            // Intel on the nearest opponent: their cooldowns per slot
            class_1657 opp = nearestOpponent(rt);
            if (opp != null) {
                StandRuntime ort = StandManager.get(opp);
                if (ort != null) {
                    // One entry per Slot.VALUES element, in that order, so the receiver can index
                    // cooldowns by slot ordinal.
                    int n = Slot.VALUES.length;
                    int[] left = new int[n];
                    for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
                    // The last value is the photograph's remaining ticks, which lets the receiver
                    // know how long the intel applies.
                    ServerPlayNetworking.send(rt.p, new Payloads.Intel(opp.method_5628(), ort.kit.id, left, s.photoUntil - now));
                }
            }
        }
    }

    /**
     * Compares squared distances, starting from 64*64, so only players closer than 64 can win;
     * players without a StandManager runtime are skipped.
     */
    static class_1657 nearestOpponent(StandRuntime rt) {
        class_1657 best = null; double bd = 64 * 64;
        for (class_3222 o : rt.level().method_18456()) {
            if (o == rt.p || o.method_7325() || StandManager.get(o) == null) continue;
            double d = o.method_5858(rt.p);
            if (d < bd) { bd = d; best = o; }
        }
        return best;
    }

    /** Snaps the current tether. Does NOT touch the snares. */
    static void snap(StandRuntime rt, boolean loud) {
        // Clears the target's Status tether only when its lineId matches this vine, so a tether
        // placed on the same target by another line is left alone.
        State s = (State) rt.st();
        if (s.tethered != null) {
            Status st = Status.peek(s.tethered);
            if (st != null && st.tether != null && s.vine != null && st.tether.lineId == s.vine.method_5628())
                st.tether = null;
        }
        if (s.vine != null) {
            // Loud snaps, from a broken line of sight or rope damage, show particles and sound at
            // the vine's position before it is removed.
            if (loud) {
                class_243 m = s.vine.method_19538();
                rt.level().method_14199(class_2398.field_22248,
                        m.field_1352, m.field_1351, m.field_1350, 20, .6, .3, .6, 0.02);
                rt.soundAt(m, class_3417.field_28617, 1f, 0.8f);
            }
            s.vine.method_31472();
        }
        // Both references are always nulled, even if the vine was already gone, which keeps the
        // pair consistent for tethered().
        s.vine = null; s.tethered = null;
    }

    @Override public void onRemove(StandRuntime rt) {
        // Removing the kit ends the tether and discards all snares; snap alone leaves snares in
        // place.
        snap(rt, false);
        ((State) rt.st()).snares.clear();
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Grip comes from landing hits
        if (!hit.has(64)) grip(rt, 6);
    }

    /** Shrewd Old Man: a parry that turns their punch back on them. */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Counters only during Shrewd Old Man's 12-tick window, only hits with flag 1 and without
        // flag 32, and only when an attacker is known.
        if (rt.action instanceof ShrewdOldMan && rt.now() < s.shieldUntil
                && hit.has(1) && hit.attacker != null && !hit.has(32)) {
            // Closing the window at once means a second hit in the same window is not countered.
            s.shieldUntil = 0;
            rt.sound(class_3417.field_23061, 1.5f, 0.6f);
            rt.particles(class_2398.field_28803, rt.p.method_19538().method_1031(0, 1, 0), 20, .5, 0);
            class_1309 a = hit.attacker;
            // The return lash is delayed one tick and only roots and grants 14 Grip if it lands.
            rt.schedule(1, () -> {
                if (Combat.hit(Hit.of(rt.p, a, 2).stun(10).push(0.4)
                        .flags(49))) {
                    Status.of(a).root(rt.now(), 10);
                    grip(rt, 14);
                    LineEntity l = Shots.line(rt, 1, VINE_COLOR);
                    l.startAt(rt.p, 1f).endAt(a, a.method_17682() * 0.5f);
                    l.life = 10;
                    Shots.addLine(rt, l);
                }
            });
            rt.particles(THORN, a.method_19538().method_1031(0, 1, 0), 20, .4, 0.1);
            rt.deny("Your next line is... \"Wha-?!\"");
            if (a instanceof class_3222 victim)
                victim.method_7353(class_2561.method_43470("\"Wha-?!\""), true);
            // Setting the action flag tells ShrewdOldMan.tick that the counter fired, so it skips
            // whiff recovery and runs until tick 15.
            com.beltania.moves.ActionData.of(rt).flag = true; // ended early
            return true; // negated for the host
        }
        return false;
    }

    /** Constrict visual: thorns run along the vine and it shows the squeeze briefly. */
    static void squeezeFx(StandRuntime rt) {
        // No vine means no visual and no squeeze window; Constrict only calls this while tethered.
        State s = (State) rt.st();
        if (s.vine == null) return;
        class_243 a = s.vine.start(), b = s.vine.end();
        // 13 particle points spaced evenly from the vine start (i=0) to its end (i=12).
        for (int i = 0; i <= 12; i++) {
            class_243 p = a.method_35590(b, i / 12.0);
            rt.level().method_14199(THORN, p.field_1352, p.field_1351, p.field_1350, 2, .06, .06, .06, 0);
        }
        // tick() shows visual state 4 on the vine until this tick, 8 ticks from now.
        s.squeezeUntil = rt.now() + 8;
        rt.soundAt(b, class_3417.field_28617, 1f, 1.3f);
    }

    /** Two vine lashes. */
    static final class VineWhip extends ChainJab {
        /**
         * Reach of both strikes; the line drawn in start is a 6-block visual and does not extend
         * the hit range.
         */
        static final double REACH = 3.8;
        VineWhip() {
            super("Vine Whip", 3, 5,
                    Strike.of(1.3f).reach(REACH).radius(0.5).stun(3).push(0.2)
                            .sound(class_3417.field_23061, 1.4f),
                    Strike.of(1.3f).reach(REACH).radius(0.5).stun(3).push(0.3)
                            .sound(class_3417.field_23061, 1.2f));
            info("2 vine lashes (3.8 blocks): 1.3 each, 3-tick flinch");
            anims(new int[]{9, 9}, 9);
        }
        @Override public boolean start(StandRuntime rt) {
            // Super's result is ignored and true is always returned, after a cosmetic vine toward
            // the look direction that stops at the first block within 6.
            super.start(rt);
            class_243 from = rt.origin();
            class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 6.0, rt.p);
            class_243 tip = wall != null ? wall : from.method_1019(rt.look().method_1021(6.0));
            LineEntity l = Shots.line(rt, 4, VINE_COLOR);
            l.startAt(rt.p, 1.25f).endAt(tip);
            l.life = 6;
            Shots.addLine(rt, l);
            return true;
        }
    }

    /** An overhead thorn crack forward; while tethered, a Sling. */
    static final class ThornLash extends Move {
        ThornLash() {
            super("Thorn Lash", 130);
            stamina = 8f;
            info = "Overhead thorn crack, 6 blocks: 3.5 dmg + 12 stun at the tip " +
                    "(3.8-6 blocks), 3 dmg + 8 stun up close. Tethered: Sling the " +
                    "target (12 stun, +3 if they hit a wall): into a wall for " +
                    "damage, or out to the lash tip when they crowd you";
        }

        @Override public boolean followUp(StandRuntime rt) {
            // Sling needs a live tether, a finished HEAVY cooldown and no busy action; otherwise
            // false is returned and the tether is left untouched.
            if (tethered(rt) && rt.cooldownLeft(Slot.HEAVY) <= 0 && !rt.busy()) {
                State s = (State) rt.st();
                class_1309 t = s.tethered;
                // Sling: launch the tethered target along our flat look
                class_243 f = rt.flatLook();
                // Launch is 1.2 along the flat look plus 0.4 upward; setting field_6037 to true
                // goes with the direct velocity write.
                t.method_18800(f.field_1352 * 1.2, 0.4, f.field_1350 * 1.2); t.field_6037 = true;
                Status st = Status.of(t);
                // For 18 ticks Status carries the sling, 3 extra damage and the user to credit.
                st.slingUntil = rt.now() + 18;
                st.slingDamage = 3f;
                st.slingBy = rt.p; // wall damage is credited to us
                st.stun(rt.now(), 12);
                // The cooldown is set here directly to 60 ticks instead of the move's own value.
                rt.setCooldown(Slot.HEAVY, 60);
                rt.anim(8); // sling arm
                rt.sound(class_3417.field_28617, 1f, 0.6f);
                return true;
            }
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            // The strike resolves on tick 6, after the 6-tick windup set in start.
            if (t == 6) {
                rt.anim(4);
                class_243 from = rt.origin();
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 6.0, rt.p);
                class_243 tip = wall != null ? wall : from.method_1019(rt.look().method_1021(6.0));
                LineEntity l = Shots.line(rt, 4, VINE_COLOR);
                l.startAt(rt.p, 1.6f).endAt(tip);
                l.life = 8;
                Shots.addLine(rt, l);
                rt.sound(class_3417.field_28617, 1.2f, 0.9f);
                // Sweet spot: 3.8-6 blocks - the lash tip.
                List<class_1309> hit = Hitbox.capsule(rt.level(), rt.p, from, rt.look(),
                        wall != null ? from.method_1022(wall) : 6.0, 0.7);
                for (class_1309 e : hit) {
                    // Distance at least 3.8 gives the tip hit of 3.5 damage, 12 stun and 0.7 push;
                    // closer targets take 3.0, 8 and 0.5.
                    boolean sweet = e.method_5739(rt.p) >= 3.8;
                    Hit h = Hit.of(rt.p, e, sweet ? 3.5f : 3.0f)
                            .stun(sweet ? 12 : 8).push(sweet ? 0.7 : 0.5)
                            .flags(1);
                    if (Combat.hit(h) && sweet) {
                        // the crack only when a tip hit lands
                        rt.particles(THORN, e.method_19538().method_1031(0, 1, 0), 18, .4, 0.1);
                        rt.soundAt(e.method_19538(), class_3417.field_17615, 1.2f, 0.8f);
                    }
                }
            }
            // The action stays active until tick 16, ten ticks of recovery after the strike.
            return t < 16;
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Sling" : name;
        }
    }

    /** Thorn constrict on a tethered foe, or a snare on the floor. */
    static final class ThornSnare extends Move {
        ThornSnare() {
            super("Thorn Snare", 120);
            stamina = 6f;
            info = "Plant a thorn snare (up to 2, 20 s, 6 blocks; arms after " +
                    "0.75 s, not within 2.5 blocks of an enemy): the first enemy " +
                    "to step in takes 1.5, 10 stun and is rooted 1.5 s. Tethered: " +
                    "Constrict (25 Grip): 3.5 unblockable + 12 stun, once per tether";
        }

        @Override public boolean followUp(StandRuntime rt) {
            // While tethered every return after this point is true, so denied Constricts still
            // take the input instead of falling through.
            if (tethered(rt) && !rt.busy()) {
                State s = (State) rt.st();
                // The cooldown gate comes first and is silent; Grip and the once-per-tether count
                // are checked only after it.
                if (rt.now() < s.constrictReadyAt) return true; // gated, not yet paid for
                if (rt.resource < 25f) { rt.deny("Constrict needs 25 Grip"); return true; }
                if (s.constrictsThisTether >= 1) { rt.deny("The vine can only constrict once"); return true; }
                // State changes and the cost happen before the hit, so a Constrict that does not
                // land still spends 25 Grip and the one use for this tether.
                s.constrictReadyAt = rt.now() + 40;
                s.constrictsThisTether++;
                rt.spendResource(25f);
                squeezeFx(rt);
                Hit h = Hit.of(rt.p, s.tethered, 3.5f)
                        .via(s.vine).stun(12).flags(48);
                // Origin is placed at the target's position offset by its method_5720 vector.
                h.origin = s.tethered.method_19538().method_1019(s.tethered.method_5720());
                Combat.hit(h);
                rt.particles(THORN, s.tethered.method_19538().method_1031(0, 1, 0), 30, .4, 0.2);
                return true;
            }
            return false;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 6, rt.p);
            // If the 6-block ray from the eyes finds no block, the snare goes 2 blocks ahead along
            // the flat look from the feet.
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(2)) : r.method_17784();
            // no planting right next to an enemy
            if (!rt.level().method_8390(class_1309.class,
                    new class_238(at, at).method_1014(2.5),
                    e -> Hitbox.valid(rt.p, e)).isEmpty()) {
                // Denied plants return false after a short 10-tick cooldown, so nothing is added
                // to the list.
                rt.deny("Too close to an enemy - plant snares ahead of them");
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            while (s.snares.size() >= MAX_SNARES) s.snares.remove(0);
            // arms after 15 ticks, lasts 400
            s.snares.add(new Snare(at, rt.now() + 15, rt.now() + 400));
            rt.anim(7);
            rt.sound(class_3417.field_17616, 1f, 0.7f);
            rt.level().method_14199(THORN, at.field_1352, at.field_1351 + 0.1, at.field_1350, 12, .35, .05, .35, 0);
            return true;
        }

        /**
         * The planting animation keeps the action busy for 8 ticks; the snare itself lives on in
         * State.
         */
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Constrict" : name;
        }
    }

    /** The Hermit Purple vine: tethers the first foe it reaches; again to Yank. */
    static final class Tether extends Move {
        static final int TETHER_TICKS = 60;
        Tether() {
            super("Hermit Purple!", 140);
            stamina = 10f;
            info = "6-tick windup, 10-block vine: tether 3 s. R again: Yank " +
                    "(1 dmg, 6 stun, pulled toward you). Rope has 3 HP";
        }

        /**
         * Not tethered returns false so the press can start a new vine; while tethered, an early
         * press is taken silently.
         */
        @Override public boolean followUp(StandRuntime rt) {
            if (!tethered(rt)) return false;
            State s = (State) rt.st();
            if (rt.now() < s.yankReadyAt) return true;
            s.yankReadyAt = rt.now() + 20;
            class_1309 t = s.tethered;
            // The Yank pushes along the vector from the target to the user, so they are pulled
            // toward the caster.
            class_243 d = rt.p.method_19538().method_1020(t.method_19538());
            Combat.hit(Hit.of(rt.p, t, 1f).via(s.vine).stun(6).push(5.0, 0.3)
                    .dir(d).flags(33));
            rt.anim(8);
            rt.sound(class_3417.field_23061, 1.5f, 0.5f);
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Any existing tether is dropped before the new cast, so State never holds two vines.
            snap(rt, false); // replace any old tether
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_23061, 1f, 0.8f);
            LineEntity l = Shots.line(rt, 1, VINE_COLOR);
            l.startAt(rt.p, 1.25f).endAt(rt.origin().method_1019(rt.look().method_1021(0.5)));
            l.life = 12;
            Shots.addLine(rt, l);
            // The line is kept in the action data so tick can grow it and attach it on a hit.
            d.obj = l;
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            LineEntity l = (LineEntity) d.obj;
            class_243 from = rt.origin();
            if (t <= 6 && l != null && !l.method_31481()) {
                // The tip grows linearly from 0 to 10 blocks over ticks 0 to 6; at t=3 it is 5
                // blocks out.
                l.endAt(from.method_1019(rt.look().method_1021(10.0 * t / 6.0)));
            }
            if (t == 6) {
                // Only the first target within 10 blocks on a 0.6 radius is checked, once, on the
                // windup's last tick.
                class_1309 target = Hitbox.first(rt.level(), rt.p, from, rt.look(), 10, 0.6);
                if (target != null && l != null) {
                    Hit h = Hit.of(rt.p, target, 0.5f)
                            .via(l).stun(6).flags(32);
                    if (Combat.hit(h)) {
                        State s = (State) rt.st();
                        l.life = 0;
                        l.endAt(target, target.method_17682() * 0.55f); // vine grips the chest
                        l.hp = 3; // the rope has 3 HP
                        l.listener = (line, by, tags) -> {
                            // Damage tagged with bits 0x400 or 0x4 removes all 3 rope HP at once;
                            // any other damage removes 1, so three ordinary hits break the vine
                            // with a loud snap.
                            line.hp -= ((tags & 0x404) != 0) ? 3 : 1;
                            rt.soundAt(line.method_19538(), class_3417.field_23061, 1f, 1.5f);
                            if (line.hp <= 0) snap(rt, true);
                        };
                        s.tethered = target; s.vine = l;
                        // The tether lasts 60 ticks from the catch, and tick() snaps it at this
                        // time.
                        s.tetherUntil = rt.now() + TETHER_TICKS;
                        s.losBroken = 0;
                        s.yankReadyAt = rt.now() + 4; // short grace before the first Yank
                        s.constrictsThisTether = 0;
                        grip(rt, 9);
                        // the status carries the line id so a snap can free them
                        Status.of(target).tether = new Status.Tether(rt.p, 8.0, l.method_5628());
                        rt.sound(class_3417.field_23061, 1.5f, 1.2f);
                        d.obj = null;
                    }
                } else if (l != null) l.life = 4;
            }
            return t < 10;
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Yank" : name;
        }
    }

    /** Reading things you shouldn't see. */
    static final class SpiritPhotograph extends Move {
        SpiritPhotograph() {
            super("Spirit Photograph", 500);
            stamina = 10f;
            info = "6 s: see enemies through walls, their cooldowns, " +
                    "strings, decoys and invisible foes";
        }
        @Override public boolean start(StandRuntime rt) { rt.anim(7); rt.windup(10); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 10) {
                // The reveal window opens only after the 10-tick windup, and tick() in the kit
                // handles all reveal work.
                State s = (State) rt.st();
                s.photoUntil = rt.now() + 120;
                rt.sound(class_3417.field_17484, 1.5f, 1.0f);
                rt.sound(class_3417.field_15081, 0.8f, 1.4f);
                com.beltania.net.Net.cue(rt.p, 5, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), rt.p.method_5628());
            }
            return t < 12;
        }
    }

    /** PARRY: the hit that would have hurt you gets turned back on them. */
    static final class ShrewdOldMan extends Move {
        ShrewdOldMan() {
            super("Shrewd Old Man", 120);
            info = "12-tick vine counter: a melee hit is negated and the " +
                    "attacker lashed: 2 dmg, 10 stun, rooted 0.5 s. " +
                    "Whiff = 14 ticks recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).shieldUntil = rt.now() + 12;
            rt.sound(class_3417.field_23061, 1.5f, 0.7f);
            rt.anim(6);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Whiff path: with no counter, tick 13 applies 14 ticks of recovery and the action
            // ends.
            if (t == 13 && !d.flag) rt.recover(14);
            // Ticks 0 to 12 always run; after a counter the action continues to tick 15.
            return t <= 12 || (d.flag && t < 16);
        }
    }

    /** Vine grapple: hold to reel yourself toward a block. */
    static final class VineGrapple extends Move {
        VineGrapple() {
            super("Vine Grapple", 60);
            stamina = 10f;
            input = "hold";
            info = "Grapple a block within 18 and reel in; release to fling";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // The press is denied up front when no block is within 18 along the look, so start
            // does not run with nothing to aim at.
            var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 18, rt.p);
            if (r.method_17783() == class_239.class_240.field_1333) { rt.deny("Nothing to grab within 18 blocks"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 18, rt.p);
            d.point = r.method_17784();
            LineEntity l = Shots.line(rt, 6, VINE_COLOR);
            l.startAt(rt.p, 1.25f).endAt(d.point);
            Shots.addLine(rt, l);
            d.obj = l;
            rt.anim(9);
            rt.sound(class_3417.field_23061, 1.5f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Ends after 40 ticks, or on release once past the first 2 ticks
            if (t > 40 || (t > 2 && !rt.isHeld(rt.actionSlot.key))) return false;
            // arrived at the anchor
            class_243 to = d.point.method_1020(rt.p.method_19538().method_1031(0, 1, 0));
            if (to.method_1033() < 1.5) return false;
            // The motion toward the anchor is started once, on tick 1.
            if (t == 1) rt.motion(3, d.point, 1.2, 40);
            rt.p.field_6017 = 0;
            return true;
        }
        /**
         * Runs on both normal end and interrupt, removing the line and stopping motion either way.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (d.obj instanceof LineEntity l) l.method_31472();
            rt.p.field_6017 = 0;
            rt.stopMotion();
        }
    }

    /** Ultimate: wrap the foe in a cocoon of vines, then crush them. */
    static final class ThornCocoon extends Move {
        static final int TETHERED_TELL = 8;
        static final int HOLD = 30;
        ThornCocoon() {
            super("Thorn Cocoon", 700);
            resourceCost = 60f;
            info = "60+ Grip: 10-tick windup (8 on a tethered foe, as " +
                    "thorns race down the vine), then a cocoon 1.5 s and " +
                    "a crush of 3 + up to 5 dmg (all Grip)";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // The same 60-Grip gate as resourceCost, checked here with a message.
            if (rt.resource < 60f) { rt.deny("Needs 60 Grip"); return false; }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Tether state is recorded at cast time; the windup and target choice use this flag
            // even if the tether changes later.
            d.flag = tethered(rt);
            rt.anim(7);
            rt.windup(d.flag ? TETHERED_TELL : 10);
            rt.sound(class_3417.field_23061, 2f, 0.5f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int fireAt = d.flag ? TETHERED_TELL : 10;
            // Tethered tell: thorns race down the vine during the windup
            if (d.flag && t < fireAt) {
                State vs = (State) rt.st();
                if (vs.vine != null && !vs.vine.method_31481()) {
                    // The tell moves down the vine by (t+1)/fireAt; with fireAt 8, t=3 places it
                    // halfway.
                    class_243 p = vs.vine.start().method_35590(vs.vine.end(),
                            Math.min(1.0, (t + 1.0) / fireAt));
                    rt.level().method_14199(THORN, p.field_1352, p.field_1351, p.field_1350, 6, .12, .12, .12, 0.01);
                }
            }
            if (t == fireAt) {
                State s = (State) rt.st();
                // the tethered foe, else the first one in front
                class_1309 target = d.flag && s.tethered != null
                        ? s.tethered
                        : Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 8, 0.7);
                // With no target the move ends with 15 ticks of recovery and Grip is not spent.
                if (target == null) { rt.recover(15); return false; }
                float grip = rt.resource;
                // Grip is zeroed before the bind hit, so a bind that does not land still spends
                // all of it.
                rt.resource = 0;
                Hit bind = Hit.of(rt.p, target, 0.5f)
                        .stun(32).flags(112);
                // cocoon can whiff like anything else - no free crush on a miss
                if (!Combat.hit(bind)) return false;
                Status.of(target).root(rt.now(), 32);
                // wrap the foe
                for (int i = 0; i < 6; i++) {
                    // Six vines at 60-degree steps on a 1.4 radius, with starting heights cycling
                    // 0.1, 0.7 and 1.3.
                    double a = i * Math.PI / 3;
                    LineEntity l = Shots.line(rt, 1, VINE_COLOR);
                    l.startAt(target.method_19538().method_1031(
                                    Math.cos(a) * 1.4, 0.1 + (i % 3) * 0.6, Math.sin(a) * 1.4))
                            .endAt(target, 0.3f + (i % 4) * 0.4f);
                    l.life = 32;
                    Shots.addLine(rt, l);
                }
                // Crush damage is 3 plus 5 per 100 spent Grip; spending 60 gives 3 + 3 = 6 and
                // spending 80 gives 7.
                final float dmg = 3 + (grip / 100f) * 5;
                // The crush lands 30 ticks later, inside the 32-tick root, and is skipped if the
                // target is no longer alive.
                rt.schedule(HOLD, () -> {
                    if (!target.method_5805()) return;
                    Hit crush = Hit.of(rt.p, target, dmg)
                            .stun(20).push(1.5, 0.7).flags(81);
                    Combat.hit(crush);
                    rt.level().method_14199(THORN,
                            target.method_23317(), target.method_23318() + 1, target.method_23321(), 60, .5, .8, .5, .2);
                    rt.soundAt(target.method_19538(), class_3417.field_28617, 2f, 0.5f);
                    rt.soundAt(target.method_19538(), class_3417.field_17615, 2f, 0.6f);
                });
                rt.deny("Thorn Cocoon! (" + Math.round(dmg) + " dmg)");
            }
            // The action runs 8 more ticks after firing; the scheduled crush outlives it.
            return t < fireAt + 8;
        }
    }

    // NPC: vine brawler + trapper
    @Override
    public Playbook playbook() {
        // Options cover untethered play; the HEAVY and SPECIAL_1 options need no tether, while
        // tethered play is left to the custom handlers listed last.
        return new Playbook(
                "Catch them: snares planted on their path to us, Thorn Lash " +
                        "from the 4-6 block sweet spot, vine them from up to 10 " +
                        "(always vine the snared); once tethered Yank them in, " +
                        "Constrict once, Sling them into the nearest wall and " +
                        "finish with a Thorn Cocoon down the vine at 60+ Grip")
                .range(3.4).mobility(0.55f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.8).weight(2).note("vine lashes"))
                .opt(Opt.tap(Slot.HEAVY).range(3.9, 6.2).weight(4)
                        .when(c -> !tethered(c.rt)).note("lash tip sweet spot"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2.5, 9.5).lead(1.6).weight(4)
                        .when(c -> !tethered(c.rt)).note("vine"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 9.5).weight(9)
                        .when(c -> !tethered(c.rt) && c.targetLocked()).note("vine the snared"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.hold(Slot.MOBILITY, 14).range(10, 17).feet().gapClose()
                        .note("grapple the floor at their feet"))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 7.5).weight(9)
                        .when(c -> !tethered(c.rt) && c.targetLockedFor(10) && c.meter() >= 60))
                .custom(HermitPurple::npcEscape)
                .custom(HermitPurple::npcTether)
                .custom(HermitPurple::npcSnare);
    }

    private static boolean npcTether(Ctx c) {
        State s = (State) c.st();
        // Acts only while the vine holds the current NPC target; otherwise the other rules decide.
        if (!tethered(c.rt) || s.tethered != c.target) return false;
        int now = c.now;
        // More than 9 tether ticks are needed so the 8-tick tethered windup finishes before the
        // tether runs out.
        boolean longFight = s.tetherUntil - now > 9; // enough tether left for the cocoon tell

        // Thorn Cocoon down the tether: a full bar, or 60+ on a hurt foe or a tether about to run out
        if (c.ready(Slot.ULTIMATE) && longFight
                && (c.meter() >= 85 || (c.meter() >= 60 && (c.targetHp() < 0.6F
                        || s.tetherUntil - now < 20)))) {
            c.tap(Slot.ULTIMATE);
            return true;
        }
        // too far out: pull them in
        if (c.dist > 5.0 && now >= s.yankReadyAt) {
            c.followUp(Slot.SPECIAL_1);
            return true;
        }

        // Constrict once per tether, unless saving Grip for a cocoon that is nearly ready
        boolean saving = c.cooldownLeft(Slot.ULTIMATE) < 60 && c.meter() >= 35 && c.meter() < 60;
        if (!saving && c.meter() >= 25 && s.constrictsThisTether < 1
                && now >= s.constrictReadyAt && !c.targetStunned()) {
            c.followUp(Slot.SIGNATURE);
            return true;
        }

        // Sling: into the nearest wall, or away when they crowd us
        if (c.ready(Slot.HEAVY) && c.dist < 7) {
            // Wall probes start 0.6 above the target's position and test eight directions 45
            // degrees apart, keeping the closest hit within 5.
            class_243 from = c.target.method_19538().method_1031(0, 0.6, 0);
            // nearest wall within 5 blocks along a compass fan
            class_243 best = null; double bd = 5.0;
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
                class_243 wall = Hitbox.blockHit(c.me.method_51469(), from, dir, 5.0, c.me);
                if (wall != null && wall.method_1022(from) < bd) { bd = wall.method_1022(from); best = dir; }
            }
            if (best != null) {
                // Sling launches along the user's flat look, so aiming 4 blocks along the wall
                // direction throws the target toward that wall.
                c.tapAt(Slot.HEAVY, c.me.method_33571().method_1019(best.method_1021(4)));
                return true;
            }
            if (c.dist < 2.5) {
                // With no wall and the target within 2.5, aim along the flat vector from the user
                // to the target so the Sling throws them away from the user.
                class_243 away = c.target.method_19538().method_1020(c.me.method_19538())
                        .method_18805(1.0, 0.0, 1.0);
                // A near-zero vector is skipped because it has no direction to normalize.
                if (away.method_1027() > 1.0e-4) {
                    c.tapAt(Slot.HEAVY, c.me.method_33571()
                            .method_1019(away.method_1029().method_1021(4)));
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean npcEscape(Ctx c) {
        if (!c.ready(Slot.MOBILITY) || c.target == null) return false;
        // Low and close, or under an enemy ult: grapple to the floor behind us
        class_243 spot = null;
        // Either trigger sets the same spot; a null spot from floorBehind means no escape this
        // tick.
        if (c.hp() < 0.35f && c.dist < 5) spot = floorBehind(c.me, c.target.method_19538());
        if (c.enemyUlting()) spot = floorBehind(c.me, c.target.method_19538());
        if (spot == null) return false;
        c.holdAt(Slot.MOBILITY, 14, spot);
        return true;
    }

    /** A floor point 8 blocks away from {@code from}, or null when the vine would find
     *  nothing to grab on the way there. */
    public static class_243 floorBehind(class_1309 me, class_243 from) {
        // Flat direction from the threat to the user; on top of it, the reverse of method_5720 on
        // the flat plane is used.
        class_243 away = me.method_19538().method_1020(from).method_18805(1.0, 0.0, 1.0);
        if (away.method_1027() < 1.0e-4) away = me.method_5720().method_18805(-1.0, 0.0, -1.0);
        if (away.method_1027() < 1.0e-4) return null;
        // Spot is 8 blocks out on the flat plane and 0.3 below the feet.
        class_243 spot = me.method_19538().method_1019(away.method_1029().method_1021(8)).method_1031(0, -0.3, 0);
        // the vine must have a block to grab, inside grapple range (18)
        if (me.method_37908() instanceof class_3218 lvl) {
            class_243 eye = me.method_33571();
            // The ray runs 18 blocks toward the spot, the grapple range, and must hit a block for
            // the spot to be used.
            var r = Hitbox.blockRay(lvl, eye, spot.method_1020(eye).method_1029(), 18, me);
            if (r.method_17783() == class_239.class_240.field_1333) return null;
            return spot;
        }
        return null;
    }

    private static boolean npcSnare(Ctx c) {
        State s = (State) c.st();
        if (tethered(c.rt) || s.snares.size() >= MAX_SNARES || !c.ready(Slot.SIGNATURE)) return false;
        // Plants only at feet distance 4.4 to 11, and only if not tethered, under the snare cap,
        // and with the signature ready.
        double d = c.distFeet();
        if (d < 4.4 || d > 11.0) return false;
        // only when they are closing in, or still far away
        if (!c.closing() && d <= 7.0) return false;
        // plant on their path toward us
        class_243 dir = c.me.method_19538().method_1020(c.target.method_19538());
        dir = new class_243(dir.field_1352, 0.0, dir.field_1350).method_1029();
        // Distance k from the target toward the user is at least 2.9; at d=9, k=3.8, putting the
        // snare 5.2 from the user, and at d=6, k=2.9.
        double k = Math.max(2.9, d - 5.2);
        // k must leave at least 1.2 blocks between the snare and the user.
        if (k > d - 1.2) return false;
        class_243 spot = c.target.method_19538().method_1019(dir.method_1021(k)).method_1031(0, 0.05, 0);
        // A spot within 2 blocks of an existing snare is skipped, so the two snares do not
        // overlap.
        for (Snare sn : s.snares) if (sn.pos.method_1022(spot) < 2) return false;
        c.tapAt(Slot.SIGNATURE, spot);
        return true;
    }
}
