/*
 * Builds a stand kit whose resource is a budget of tripwire strings, and keeps all per-user data
 * in one State object that the moves and the per-tick hook share. Moves create line entities
 * through addString, and each one's listener sends a contact to trigger, which fires emerald
 * projectiles from the other strings. Each tick, tick() first refunds used strings and recomputes
 * the budget, then tests contacts, then steers the remote stand, the crawling tendril and the
 * puppet, and finally sets off the ultimate web when its timer runs out. NPC play is a Playbook of
 * weighted options plus three custom routines that read the same State.
 */
package com.beltania.kits;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.Owned;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModSounds;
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
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

public class HierophantGreen extends StandKit {

    /**
     * The lash's strike reach, its wall raycast, its drawn line, its info text and the NPC range
     * all use this one value, so changing it changes all of them together.
     */
    static final double LASH_REACH = 4.8;
    /**
     * Size of the string pool. Only strings tagged TAG_BUDGET count against it, either while they
     * are alive or while their refund timer is pending.
     */
    public static final int BUDGET = 8;

    /**
     * String tags. TAG_BUDGET strings use the pool and are refunded after 160 ticks, TAG_FREE
     * strings cost nothing, and TAG_ULT strings belong to the ultimate dome, which only detonate
     * fires.
     */
    public static final int TAG_BUDGET  = 0;
    public static final int TAG_FREE    = 1;
    public static final int TAG_ULT     = 2;

    /**
     * Damage of each emerald in the dome detonation. Up to 12 of them can hit each victim.
     */
    static final float ULT_EMERALD = 0.32f;
    static final int STRING_COLOR = 0xFF52E07A;

    static final class_2390 GREEN =
            new class_2390(new Vector3f(0.3f, 0.95f, 0.45f), 0.8f);
    static final class_2390 RED =
            new class_2390(new Vector3f(1f, 0.2f, 0.2f), 1.0f);

    /**
     * Per-user runtime data returned by newState and read through rt.st(). Both the moves and the
     * NPC routines cast to it.
     */
    static final class State {
        /**
         * Every string this kit has placed, of all tags. tick() drops the entries whose
         * method_31481 check is true.
         */
        final List<LineEntity> strings = new ArrayList<>();
        /**
         * Tick at which each used budget string comes back. The number of entries counts against
         * the budget until each one expires.
         */
        final List<Integer> regenAt = new ArrayList<>();
        /**
         * Entity id mapped to the tick of its last proximity sound, so that each player hears it
         * at most once per 30 ticks. Entries are only ever overwritten.
         */
        final Map<Integer, Integer> harpCooldown = new HashMap<>();

        /**
         * True while the stand is piloted remotely. tick() copies it into the status kitRoot flag,
         * and endRemote clears it.
         */
        boolean remote;

        /**
         * Marionette tendril. tendrilHead is where the tip currently sits, tendrilDir is its flat
         * heading, and tendrilTravel is the distance crawled, which is capped at 14.
         */
        LineEntity tendril;
        class_243 tendrilHead;
        class_243 tendrilDir;
        double tendrilTravel;

        /**
         * Entity currently under control and the line drawn to it. Both are cleared once the
         * puppet status lapses.
         */
        class_1309 puppet;
        LineEntity puppetLine;

        /**
         * Tick at which the dome auto-detonates. A value of 0 means no dome is active, and
         * ultCenter is the point victims are gathered around.
         */
        int ultUntil;
        class_243 ultCenter;
    }

    /**
     * Sets the descriptive fields, puts the budget into the resource bar, and binds one move to
     * each slot.
     */
    public HierophantGreen() {
        super("hierophant_green", "Hierophant Green");
        rig = RigFamily.HUMANOID;
        palette = new int[]{3122010, 1002796, 15133167, 9174960};

        resourceName = "Strings";
        reserve = false;
        resourceColor = STRING_COLOR;
        resourceMax = BUDGET;
        resourceHow = BUDGET + " strings. Each placed string comes back 8 s after it is used or cut.";

        role = "Trap setplay / long-range puppet";
        canonStats = "CBABCD";
        user = "Noriaki Kakyoin";
        part = 3;
        plan = "Web the arena with tripwire strings and Emerald Splash from range; "
                + "anyone who walks through gets shot by all of it.";

        // The jab is an anonymous ChainJab subclass. It keeps the base behaviour and also draws a
        // short-lived line that shows the lash.
        var lash = new ChainJab("Tentacle Lash", 3, 6,
                Strike.of(1.1f).reach(LASH_REACH).radius(0.55).stun(3).push(0.2)
                        .sound(class_3417.field_14863, 1.4f)) {
            @Override public boolean start(StandRuntime rt) {
                super.start(rt);
                class_243 from = rt.origin();
                // The line stops at the first block within reach. If no block is hit, it runs the
                // full LASH_REACH along the look direction.
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), LASH_REACH, rt.p);
                var l = Shots.line(rt, 4, STRING_COLOR);
                l.startAt(from).endAt(wall != null ? wall : from.method_1019(rt.look().method_1021(LASH_REACH)));
                // The line only lasts 6 ticks, so it is a visual flash and not a string. It is
                // never added to State.strings, so it never triggers anything.
                l.life = 6;
                Shots.addLine(rt, l);
                return true;
            }
        };
        // Sets the lash's animation and recovery values and its info text.
        lash.anims(new int[]{9}, 9);
        lash.lastRecovery = 18;
        lash.info("One long, thin lash (" + LASH_REACH
                + " blocks): 1.1 dmg, 3 stun, barely pushes");
        set(Slot.JAB, lash);
        set(Slot.HEAVY, new InMyGrasp());
        set(Slot.SIGNATURE, new PlaceString());
        set(Slot.SPECIAL_1, new EmeraldSplash());
        set(Slot.SPECIAL_2, new Marionette());
        set(Slot.DEFENSIVE, new BarrierCoil());
        set(Slot.MOBILITY, new Retreat());
        set(Slot.REMOTE, new Remote());
        set(Slot.ULTIMATE, new TwentyMeterSplash());
    }

    /**
     * Each user gets a fresh State, so two users of this kit never share strings or timers.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return BUDGET; }

    /**
     * Free strings = BUDGET minus live budget strings minus pending refunds, never below 0.
     * Example: 3 live and 2 pending give 8 - 3 - 2 = 3.
     */
    static int available(StandRuntime rt) {
        var s = (State) rt.st();
        int live = 0;
        // Free, ultimate and method_31481-flagged strings are not counted.
        for (var l : s.strings) if (!l.method_31481() && l.tag == TAG_BUDGET) live++;
        return Math.max(0, BUDGET - live - s.regenAt.size());
    }

    /**
     * Reports the free-string count as the kit's extra value, the same number tick() writes into
     * rt.resource.
     */
    @Override public int extra(StandRuntime rt) { return available(rt); }

    /**
     * Bit 1 means remote piloting and bit 2 means a dome is active. Remote.label and
     * TwentyMeterSplash.label read these same bits.
     */
    @Override public int hudFlags(StandRuntime rt) {
        var s = (State) rt.st();
        int f = 0;
        if (s.remote) f |= 1;
        if (s.ultUntil > rt.now()) f |= 2;
        return f;
    }

    /**
     * The user counts as exposed only while piloting remotely with the stand more than 6 blocks
     * from the user, matching the +25% damage condition in the Remote text.
     */
    @Override public boolean exposed(StandRuntime rt) {
        var s = (State) rt.st();
        return s.remote && rt.stand != null
                && rt.stand.method_19538().method_1022(rt.p.method_19538()) > 6.0;
    }

    /**
     * Desummoning only ends remote piloting. Strings stay in place until the kit is removed.
     */
    @Override public void onDesummon(StandRuntime rt) { endRemote(rt); }
    /**
     * Calls method_31472 on every string and empties the list. Pending refunds in regenAt are left
     * as they are.
     */
    @Override public void onRemove(StandRuntime rt) {
        var s = (State) rt.st();
        for (var l : s.strings) l.method_31472();
        s.strings.clear();
    }

    /**
     * Creates a tracked string between a and b with the given tag and lifetime, registers it, and
     * adds it to State.strings so that tick() and trigger can see it. Returns the new line.
     */
    static LineEntity addString(StandRuntime rt, class_243 a, class_243 b, int tag, int life) {
        var s = (State) rt.st();
        var l = Shots.line(rt, 0, STRING_COLOR);
        l.startAt(a).endAt(b);
        l.tag = tag;
        l.life = life;
        // some hit kinds, or a hit with no source, cut the string without firing the web
        l.listener = (line, by, tags) -> {
            // A hit is checked against the 0x406 mask first, so a hit with any of those bits cuts
            // the string even if bit 1 is also set. A hit with none of these bits and without bit
            // 1 leaves the string untouched.
            if ((tags & 0x406) != 0 || by == null) {
                cutSilently(rt, line);
                return;
            }
            if ((tags & 1) != 0) trigger(rt, line, by);
        };
        Shots.addLine(rt, l);
        s.strings.add(l);
        return l;
    }

    /**
     * Shows particles at the line's position and calls method_31472 without firing any emeralds.
     * If the string was a budget string, its refund is then scheduled by tick().
     */
    static void cutSilently(StandRuntime rt, LineEntity line) {
        var m = line.method_19538();
        rt.level().method_14199(class_2398.field_11251,
                m.field_1352, m.field_1351, m.field_1350, 6, 0.3, 0.1, 0.3, 0.01);
        line.method_31472();
    }

    /**
     * Runs when a valid entity touches a string. It stops the victim, spends the touched string,
     * and fires one emerald from each of up to 6 other strings that can see the victim.
     */
    static void trigger(StandRuntime rt, LineEntity line, class_1309 victim) {
        // The user and anything whose ownerId matches the user's id never set off the web.
        if (victim == rt.p || victim instanceof Owned o && o.ownerId() == rt.p.method_5628()) return;
        int now = rt.now();
        var st = Status.of(victim);
        // Status.stringTriggerUntil gives each victim 30 ticks of immunity, so that one walk
        // across several strings fires only once.
        if (now < st.stringTriggerUntil) return;

        var s = (State) rt.st();
        // The cooldown check comes first, so touching a dome string only cuts that string silently
        // and does not start the victim's cooldown.
        if (line.tag == TAG_ULT) { cutSilently(rt, line); return; }

        st.stringTriggerUntil = now + 30;

        // Horizontal velocity is set to zero, and vertical velocity keeps only its downward part,
        // so a jumping victim stops rising but can still fall.
        victim.method_18800(0, Math.min(0, victim.method_18798().field_1351), 0);
        victim.field_6037 = true;
        var from = line.start();
        var to = line.end();
        // Nine RED particles at fractions 0/8 through 8/8 along the touched string, before
        // method_31472 is called on it.
        for (int i = 0; i <= 8; i++) {
            var p = from.method_35590(to, i / 8D);
            rt.level().method_14199(RED, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
        }
        line.method_31472();
        rt.level().method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(),
                class_3417.field_15114.comp_349(), class_3419.field_15248, 1.5f, 0.5f);

        var aim = victim.method_5829().method_1005();
        int fired = 0;
        // Loops over a copy of the list, so strings added or removed while the emeralds fire
        // cannot disturb the loop.
        for (var other : new ArrayList<>(s.strings)) {
            if (other.method_31481() || other == line || other.tag == TAG_ULT) continue;
            // The limit is checked after the skip conditions, so only strings that actually fire
            // count toward the 6.
            if (fired >= 6) break;
            var mid = other.start().method_35590(other.end(), 0.5);
            // A string fires only if its midpoint is within 20 blocks of the victim's box center
            // and has line of sight to it.
            if (mid.method_1022(aim) > 20) continue;
            if (!Hitbox.los(rt.level(), mid, aim, victim)) continue;
            // The emeralds are credited to the SIGNATURE slot for the duration of the call, and
            // finally puts the previous slot back even if firing throws.
            var was = rt.curSlot;
            rt.curSlot = Slot.SIGNATURE;
            try { emerald(rt, mid, aim.method_1020(mid), 1.2f, 2.0, 0); }
            finally { rt.curSlot = was; }
            fired++;
        }
        // One sound per volley, and none if no other string qualified.
        if (fired > 0) rt.soundAt(aim, class_3417.field_26942, 1.2f, 1.4f);
    }

    /**
     * Common emerald factory used by the splash, the web and the dome. Each emerald pushes 0.15
     * and lives 30 ticks, and callers pick damage, speed and extra flags.
     */
    static StandProjectileEntity emerald(StandRuntime rt, class_243 from, class_243 dir, float dmg, double speed, int extraFlags) {
        var e = Shots.projectile(rt, "emerald", dmg, 2);
        e.push = 0.15;
        e.life = 30;
        e.flags(extraFlags);
        return Shots.fire(rt, e, from, dir, speed);
    }

    @Override public void tick(StandRuntime rt) {
        var s = (State) rt.st();
        int now = rt.now();

        // Budget bookkeeping runs before the contact checks, so the resource value shown this tick
        // already counts strings that ended last tick.
        for (var l : new ArrayList<>(s.strings)) {
            if (l.method_31481()) {
                s.strings.remove(l);
                // A used or cut budget string comes back 160 ticks later, the 8 s given in
                // resourceHow.
                if (l.tag == TAG_BUDGET) s.regenAt.add(now + 160);
            }
        }
        s.regenAt.removeIf(t -> now >= t);
        rt.resource = available(rt);

        // Contact pass. It searches a box around the string widened by 2 blocks, then runs an
        // exact segment test on each entity.
        for (var l : new ArrayList<>(s.strings)) {
            if (l.method_31481()) continue;
            var a = l.start();
            var b = l.end();
            var box = new class_238(a, b).method_1014(2.0);
            for (var e : rt.level().method_8390(class_1309.class, box, x -> Hitbox.valid(rt.p, x))) {
                // A string that touches an entity's box within 0.02 fires. If that string ends as
                // a result, the loop moves on to the next string. If the victim was on cooldown,
                // the remaining entities are still checked.
                if (Hitbox.segmentTouches(e.method_5829(), a, b, 0.02)) {
                    trigger(rt, l, e);
                    if (l.method_31481()) break;
                    continue;
                }
                // A player who does not touch the string but comes within 2 blocks of a short
                // segment 0.9 to 1.0 above their feet gets a quiet sound cue, at most once per 30
                // ticks.
                if (e instanceof class_1657) {
                    double d = Hitbox.segmentDistance(a, b, e.method_19538().method_1031(0, 0.9, 0), e.method_19538().method_1031(0, 1.0, 0));
                    if (d < 2.0) {
                        int last = s.harpCooldown.getOrDefault(e.method_5628(), -100);
                        if (now - last > 30) {
                            s.harpCooldown.put(e.method_5628(), now);
                            var m = l.method_19538();
                            rt.level().method_43128(null, m.field_1352, m.field_1351, m.field_1350,
                                    class_3417.field_15114.comp_349(), class_3419.field_15248, 0.35f,
                                    1.6f + rt.p.method_59922().method_43057() * 0.3f);
                        }
                    }
                }
            }
        }

        // The root flag is set on every tick from the remote state, so it can never stay set after
        // remote ends.
        rt.status().kitRoot = s.remote;
        if (s.remote) {
            // Remote piloting ends by itself if the stand is gone or unsummoned.
            if (rt.stand == null || !rt.summoned) {
                endRemote(rt);
            } else {
                var eye = rt.p.method_33571();
                var hit = Hitbox.blockHit(rt.level(), eye, rt.look(), 25, rt.p);
                // The aim point is the block hit within 25, pulled back 1 block toward the user.
                // If nothing is hit, it is 20 blocks ahead of the eye. The stand aims 1 block
                // below that point.
                var aim = hit != null ? hit.method_1020(rt.look().method_1021(1)) : eye.method_1019(rt.look().method_1021(20));
                var cur = rt.stand.remotePos() != null ? rt.stand.remotePos() : rt.stand.method_19538();
                var want = aim.method_1023(0, 1, 0);
                var d = want.method_1020(cur);
                // The stand moves at most 0.5 per tick. Example: if the target is 3 away, it takes
                // 6 ticks to arrive, and any remaining step of 0.5 or less snaps straight onto the
                // target.
                var next = d.method_1033() <= 0.5 ? want : cur.method_1019(d.method_1029().method_1021(0.5));
                var fromUser = next.method_1020(rt.p.method_19538());
                // The stand is held on a 20-block leash around the user's position.
                if (fromUser.method_1033() > 20) next = rt.p.method_19538().method_1019(fromUser.method_1029().method_1021(20));
                rt.stand.setRemote(next);
                if (now % 4 == 0)
                    rt.level().method_14199(GREEN, next.field_1352, next.field_1351 + 1, next.field_1350, 3, 0.3, 0.5, 0.3, 0);
            }
        }

        // A tendril whose method_31481 check is true is dropped without crawling. Otherwise crawl
        // advances it one step.
        if (s.tendril != null) {
            if (s.tendril.method_31481()) {
                s.tendril = null;
            } else crawl(rt, s);
        }

        if (s.puppet != null) {
            var ps = Status.peek(s.puppet);
            // The puppet is released when its status is missing, when its puppet window has ended,
            // or when method_5805 is false. Its line then has method_31472 called on it.
            if (ps == null || !ps.puppeted(now) || !s.puppet.method_5805()) {
                s.puppet = null;
                if (s.puppetLine != null) s.puppetLine.method_31472();
                s.puppetLine = null;
            } else {
                var eye = rt.p.method_33571();
                var hit = Hitbox.blockHit(rt.level(), eye, rt.look(), 30, rt.p);
                // While the puppet is held, its target point follows the user's look: the block
                // hit within 30, or 15 blocks ahead if nothing is hit.
                ps.puppetTarget = hit != null ? hit : eye.method_1019(rt.look().method_1021(15));
            }
        }

        // The dome detonates by itself when its timer ends. detonate sets ultUntil back to 0, so
        // this runs only once.
        if (s.ultUntil != 0 && now >= s.ultUntil) detonate(rt);
    }

    /**
     * Moves the tendril tip 0.6 along tendrilDir, then drops it onto walkable ground by trying
     * heights from 1 above down to 2 below the step.
     */
    private void crawl(StandRuntime rt, State s) {
        var next = s.tendrilHead.method_1019(s.tendrilDir.method_1021(0.6));
        class_243 ground = null;
        for (int dy = 1; dy >= -2; dy--) {
            var below = class_2338.method_49637(next.field_1352, next.field_1351 + dy - 0.5, next.field_1350);
            var at = below.method_10084();
            boolean solidBelow = !rt.level().method_8320(below).method_26220(rt.level(), below).method_1110();
            boolean freeAt = rt.level().method_8320(at).method_26220(rt.level(), at).method_1110();
            // Ground means a cell that is free with a non-empty collision shape under it. The
            // first match from the top wins, so the tip climbs a 1-block step before it considers
            // dropping.
            if (solidBelow && freeAt) {
                ground = new class_243(next.field_1352, at.method_10264() + 0.05, next.field_1350);
                break;
            }
        }
        s.tendrilTravel += 0.6;
        // The tendril dies with no floor found, or once travel passes 14. Travel reaches 14.4 on
        // the 24th call, so the tip lands at most 23 times.
        if (ground == null || s.tendrilTravel > 14) {
            s.tendril.method_31472();
            s.tendril = null;
            return;
        }
        s.tendrilHead = ground;
        s.tendril.endAt(ground);
        rt.level().method_14199(GREEN, ground.field_1352, ground.field_1351 + 0.1, ground.field_1350, 2, 0.1, 0.02, 0.1, 0);
        // The hit box spans 0.9 up from the tip and 0.9 to each side. Only the first valid entity
        // found is taken.
        var box = new class_238(ground, ground.method_1031(0, 0.9, 0)).method_1009(0.9, 0, 0.9);
        class_1309 hit = null;
        for (var e : rt.level().method_8390(class_1309.class, box, x -> Hitbox.valid(rt.p, x))) {
            hit = e;
            break;
        }
        if (hit != null) {
            var st = Status.of(hit);
            // The victim is puppeted for 30 ticks, the 1.5 s in the move text. puppetTarget starts
            // at its own position, and tick() then steers it each tick.
            st.puppetUntil = rt.now() + 30;
            st.puppetBy = rt.p;
            st.puppetTarget = hit.method_19538();
            Combat.hit(Hit.of(rt.p, hit, 0.5f).stun(0).flags(160));
            s.puppet = hit;
            // Only one puppet line exists at a time. A previous one has method_31472 called on it
            // before the new line is drawn from the stand, or from the user if there is no stand.
            if (s.puppetLine != null) s.puppetLine.method_31472();
            var l = Shots.line(rt, 0, STRING_COLOR);
            l.startAt(rt.stand != null ? rt.stand : rt.p, 1.4f)
                    .endAt(hit, hit.method_17682() * 0.8f);
            l.life = 30;
            Shots.addLine(rt, l);
            s.puppetLine = l;
            rt.soundAt(hit.method_19538(), class_3417.field_15095, 1.2f, 0.6f);
            if (hit instanceof class_1657 pp)
                pp.method_7353(class_2561.method_43470("You're being controlled! (Burst: Alt)"), true);
            // A hit ends the tendril at once, so one cast catches at most one entity.
            s.tendril.method_31472();
            s.tendril = null;
        }
    }

    /**
     * Returns early if the user is not piloting, so calling it repeatedly from onDesummon, tick
     * and Remote does nothing extra.
     */
    static void endRemote(StandRuntime rt) {
        var s = (State) rt.st();
        if (!s.remote) return;
        s.remote = false;
        rt.status().kitRoot = false;
        if (rt.stand != null) rt.stand.setRemote(null);
    }

    /**
     * Fires every live dome string at every valid entity within 20 of the dome center, then calls
     * method_31472 on the whole dome.
     */
    static void detonate(StandRuntime rt) {
        var s = (State) rt.st();
        // The timer is cleared before anything else, so the tick timeout and the followUp cannot
        // both fire the same dome.
        s.ultUntil = 0;
        var web = new ArrayList<LineEntity>();
        for (var l : s.strings) if (!l.method_31481() && l.tag == TAG_ULT) web.add(l);
        // If every dome string is already gone, nothing fires, and there is also no sound or
        // message.
        if (web.isEmpty()) return;
        var c = s.ultCenter != null ? s.ultCenter : rt.p.method_19538();
        var victims = Hitbox.sphere(rt.level(), rt.p, c, 20);
        for (var v : victims) {
            var aim = v.method_5829().method_1005();
            int shots = 0;
            for (var l : web) {
                // Each victim receives at most 12 emeralds, one per visible string in list order,
                // each at ULT_EMERALD damage, speed 2.2 and flag 64. Example: with 3 victims in
                // view, up to 36 emeralds.
                if (shots >= 12) break;
                var mid = l.start().method_35590(l.end(), 0.5);
                if (!Hitbox.los(rt.level(), mid, aim, v)) continue;
                emerald(rt, mid, aim.method_1020(mid), ULT_EMERALD, 2.2, 64);
                shots++;
            }
        }
        for (var l : web) l.method_31472();
        rt.soundAt(c, class_3417.field_26979, 2f, 0.8f);
        rt.p.method_7353(class_2561.method_43470("Emerald Splash!"), true);
    }

    /**
     * Signature move. It places one budget string from the stand origin to the block in view
     * within 10, and it only ends when cut, touched or after 600 ticks.
     */
    static final class PlaceString extends Move {
        PlaceString() {
            super("Place String", 8);
            stamina = 6;
            info = "String from the stand to a block within 10. An enemy who touches it is "
                    + "stopped and every other string within 20 (up to 6) fires a 1.2-dmg "
                    + "emerald at them. Lay them across the paths they must take";
        }
        /**
         * Both the budget and the aim are checked before the move begins, with a denial message
         * naming which one failed.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (available(rt) <= 0) { rt.deny("No strings left (they return 8 s after use)"); return false; }
            var r = Hitbox.blockRay(rt.level(), rt.origin(), rt.look(), 10, rt.p);
            if (r.method_17783() == class_239.class_240.field_1333) {
                rt.deny("Aim at a block within 10");
                return false;
            }
            return true;
        }
        @Override public boolean start(StandRuntime rt) { rt.anim(7); rt.windup(4); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // The ray is cast again at tick 6 because the aim may have moved during the
                // windup. The budget is also rechecked in case another string was spent in the
                // meantime.
                var r = Hitbox.blockRay(rt.level(), rt.origin(), rt.look(), 10, rt.p);
                if (r.method_17783() != class_239.class_240.field_1333 && available(rt) > 0) {
                    addString(rt, rt.origin(), r.method_17784(), TAG_BUDGET, 600);
                    rt.sound(class_3417.field_15114.comp_349(), 0.6f, 1.2f);
                }
            }
            // The move ends at tick 8. If the recheck at tick 6 fails, nothing is placed and no
            // message is shown.
            return t < 8;
        }
    }

    /**
     * Heavy move. Holding pushes a target spot outward, and releasing marks it. Eight ticks later,
     * anything within 1.6 of the spot is hit and six tendril lines rise there.
     */
    static final class InMyGrasp extends Move {
        InMyGrasp() {
            super("Already in My Grasp", 100);
            stamina = 8;
            input = "hold";
            info = "Hold to push the spot out (4-12 blocks); tendrils erupt 8 ticks after "
                    + "release: 3 dmg, 14 stun and a pop-up. Aim where they will stand, not where they are";
        }
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); rt.anim(7); rt.windup(8); return true; }

        /**
         * The distance grows 0.4 per held tick: t=0 gives 4, t=10 gives 8, and t=20 or later gives
         * 12. The spot then drops onto the ground below, probing down from 3 above.
         */
        private class_243 spot(StandRuntime rt, int t) {
            double dist = 4 + 8 * Math.min(1, t / 20.0);
            var at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(dist));
            var down = Hitbox.blockHit(rt.level(), at.method_1031(0, 3, 0), new class_243(0, -1, 0), 8, rt.p);
            return down != null ? down : at;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // ActionData.fired separates the aiming phase from the eruption phase. start resets
            // it, so every use begins in the aiming phase.
            if (!d.fired) {
                var at = spot(rt, t);
                d.point = at;
                if (t % 2 == 0)
                    rt.level().method_14199(GREEN, at.field_1352, at.field_1351 + 0.1, at.field_1350, 6, 0.5, 0.02, 0.5, 0);
                // Releasing counts only from tick 2 onward, and tick 20 releases automatically.
                // The spot stays fixed from this point.
                if (!rt.isHeld(rt.actionSlot.key) && t >= 2 || t >= 20) {
                    d.fired = true;
                    d.firedAt = t;
                    rt.soundAt(at, class_3417.field_15095, 1f, 0.5f);
                }
                return true;
            }
            if (t == d.firedAt + 8) {
                var at = d.point;
                // The hit is centred 0.8 above the spot with radius 1.6. h.origin is set to the
                // spot, so push direction is measured from the spot rather than from the user.
                for (var e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.8, 0), 1.6)) {
                    var h = Hit.of(rt.p, e, 3).stun(14).push(0.3, 0.7).flags(1);
                    h.origin = at;
                    Combat.hit(h);
                }
                // Six lines spaced 60 degrees apart, leaning from a 0.6 ring at ground level to a
                // 0.2 ring 2.2 higher.
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3;
                    var l = Shots.line(rt, 5, STRING_COLOR);
                    l.startAt(at.method_1031(Math.cos(a) * 0.6, 0, Math.sin(a) * 0.6))
                            .endAt(at.method_1031(Math.cos(a) * 0.2, 2.2, Math.sin(a) * 0.2));
                    l.life = 8;
                    Shots.addLine(rt, l);
                }
                rt.soundAt(at, class_3417.field_14863, 1.5f, 0.6f);
            }
            // The move lasts 12 ticks past release, so the eruption at +8 always falls inside it.
            return t < d.firedAt + 12;
        }
    }

    /**
     * Special move. Releasing at tick 6 or later fires a wide shotgun, while holding to tick 20
     * fires a tight cone.
     */
    static final class EmeraldSplash extends Move {
        EmeraldSplash() {
            super("Emerald Splash", 70);
            stamina = 10;
            input = "tap/hold";
            info = "6-tick windup. Tap: wide 8-emerald shotgun, 0.42 each. Hold 20 ticks: a "
                    + "tight cone, 0.5 each, guard crush";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.anim(7); rt.windup(6);
            rt.sound(class_3417.field_26980, 1f, 1f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            if (!d.fired) {
                var o = rt.origin();
                if (t % 2 == 0)
                    rt.level().method_14199(GREEN, o.field_1352, o.field_1351, o.field_1350, 4, 0.3, 0.3, 0.3, 0);
                boolean held = rt.isHeld(rt.actionSlot.key);
                // Releasing before tick 6 does not fire early. Firing waits for tick 6, and tick
                // 20 fires the focused form whether or not the key is held.
                if (!held && t >= 6 || t >= 20) {
                    boolean focused = t >= 20;
                    d.fired = true;
                    d.firedAt = t;
                    rt.anim(8);
                    for (int i = 0; i < 8; i++) {
                        // Each of the 8 emeralds gets its own random yaw offset within the cone
                        // and a pitch offset within 0.6 of it. Focused gives up to ±2.5 yaw and
                        // ±1.5 pitch, a tap gives ±7.5 and ±4.5.
                        double cone = focused ? 2.5 : 7.5;
                        double yawJit = (rt.p.method_59922().method_43058() * 2 - 1) * cone;
                        double pitchJit = (rt.p.method_59922().method_43058() * 2 - 1) * cone * 0.6;
                        // The emeralds start 0.8 ahead of the origin along the look. Only the
                        // focused form adds flag 8 and uses 0.5 damage.
                        emerald(rt, o.method_1019(rt.look().method_1021(0.8)),
                                Shots.spread(rt.look(), yawJit, pitchJit), focused ? 0.5f : 0.42f,
                                1.8, focused ? 8 : 0);
                    }
                    rt.sound(ModSounds.HG_SPLASH, focused ? 1.6f : 1.2f, focused ? 0.7f : 1f);
                }
                return true;
            }
            return t < d.firedAt + 6;
        }
    }

    /**
     * Sends a ground tendril from the user, or from the stand while piloting. crawl moves it each
     * tick until it lands on something or runs out.
     */
    static final class Marionette extends Move {
        /**
         * Tiles crawled per tick. It must match the 0.6 step in crawl, because the NPC option
         * divides distance by it to estimate travel time.
         */
        static final double SPEED = 0.6;
        Marionette() { super("Marionette", 300); stamina = 10; info = "Ground tendril (14 blocks): the victim walks where you aim for 1.5 s and can't attack"; }
        @Override public boolean start(StandRuntime rt) {
            var s = (State) rt.st();
            // A new cast replaces any tendril still crawling, so only one exists at a time.
            if (s.tendril != null) s.tendril.method_31472();
            var base = rt.p.method_19538();
            var l = Shots.line(rt, 5, STRING_COLOR);
            l.startAt(rt.stand != null && s.remote ? rt.stand.method_19538() : base).endAt(base.method_1031(0, 0.05, 0));
            Shots.addLine(rt, l);
            s.tendril = l;
            s.tendrilHead = (s.remote && rt.stand != null ? rt.stand.method_19538() : base).method_1031(0, 0.05, 0);
            s.tendrilDir = rt.flatLook();
            s.tendrilTravel = 0;
            rt.anim(7);
            rt.sound(class_3417.field_15148, 1f, 0.6f);
            return false;
        }
    }

    /**
     * Defensive move. At tick 4 it lays three free strings forming a triangle around the user.
     */
    static final class BarrierCoil extends Move {
        BarrierCoil() { super("String Coil", 140); info = "4-tick startup: 3 tripwires in a ring around you for 2 s - rushers who reach you set off the web"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7); rt.windup(4);
            rt.sound(class_3417.field_15114.comp_349(), 1f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                var c = rt.p.method_19538().method_1031(0, 0.9, 0);
                var pts = new class_243[3];
                for (int i = 0; i < 3; i++) {
                    // The three corners sit 120 degrees apart on a circle of radius 2.2 at height
                    // 0.9, and the first corner lines up with the user's yaw converted to radians.
                    double a = rt.p.method_36454() * Math.PI / 180 + i * Math.PI * 2 / 3;
                    pts[i] = c.method_1031(Math.cos(a) * 2.2, 0, Math.sin(a) * 2.2);
                }
                // Each corner is joined to the next one, wrapping around. These TAG_FREE strings
                // last 40 ticks and cost nothing from the budget.
                for (int i = 0; i < 3; i++) addString(rt, pts[i], pts[(i + 1) % 3], TAG_FREE, 40);
            }
            return t < 8;
        }
    }

    /**
     * Mobility move. It lays a free string across the spot where the user stood, then launches the
     * user backwards.
     */
    static final class Retreat extends Move {
        Retreat() { super("Tentacle Retreat", 100); stamina = 10; info = "Yank 6 back, leave a free tripwire behind"; }
        @Override public boolean start(StandRuntime rt) {
            var f = rt.flatLook();
            // The side vector is the flat look turned 90 degrees. The string spans 1.6 to each
            // side of a point 0.9 above the feet, 3.2 blocks in total.
            var side = new class_243(-f.field_1350, 0, f.field_1352);
            var at = rt.p.method_19538().method_1031(0, 0.9, 0);
            var back = f.method_1021(-1.35);
            // Backward launch of 1.35 horizontally and 0.32 upward. The string is placed at the
            // starting position.
            rt.velocity(new class_243(back.field_1352, 0.32, back.field_1350));
            addString(rt, at.method_1019(side.method_1021(1.6)), at.method_1020(side.method_1021(1.6)), TAG_FREE, 100);
            rt.sound(class_3417.field_14919, 1f, 1.2f);
            return false;
        }
    }

    /**
     * Toggles remote piloting. start switches it on, followUp switches it off, and tick() does the
     * moving.
     */
    static final class Remote extends Move {
        Remote() { super("Remote", 20); info = "Hold V: pilot the stand (strings & splash come from it). You're rooted, and take +25% dmg while it is over 6 blocks away"; }
        @Override public boolean followUp(StandRuntime rt) {
            var s = (State) rt.st();
            if (!s.remote) return false;
            endRemote(rt);
            rt.sound(class_3417.field_15148, 1f, 1.4f);
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Without a stand there is nothing to pilot, so start does nothing.
            if (rt.stand == null) return false;
            var s = (State) rt.st();
            s.remote = true;
            // The remote position starts where the stand already is, so the stand does not jump on
            // the first tick.
            rt.stand.setRemote(rt.stand.method_19538());
            rt.sound(class_3417.field_14919, 1f, 0.8f);
            return false;
        }
        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Recall (V)" : name;
        }
    }

    /**
     * Ultimate. Expanding particle rings play during the 15-tick windup. At tick 15 it builds a
     * 24-string dome that lasts 120 ticks, which a follow-up or the timeout can set off.
     */
    static final class TwentyMeterSplash extends Move {
        TwentyMeterSplash() { super("20m Emerald Splash", 900); info = "15-tick windup: 24-string dome web for 6 s. H again: "
                + "all strings fire inward, 0.32 per emerald (up to 12 on each foe)"; }
        /**
         * The follow-up only works while a dome is active. Otherwise it returns false and leaves
         * the input unused.
         */
        @Override public boolean followUp(StandRuntime rt) {
            var s = (State) rt.st();
            if (s.ultUntil == 0 || rt.now() >= s.ultUntil) return false;
            detonate(rt);
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7); rt.windup(15);
            rt.level().method_43128(null, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(),
                    class_3417.field_14891, class_3419.field_15248, 4f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t % 3 == 0) {
                // The particle ring radius grows 1.3 per tick: 3.9 at t=3, 19.5 at t=15.
                double r = t * 1.3;
                for (int i = 0; i < 20; i++) {
                    double a = i * Math.PI / 10;
                    rt.level().method_14199(GREEN,
                            rt.p.method_23317() + Math.cos(a) * r, rt.p.method_23318() + 1,
                            rt.p.method_23321() + Math.sin(a) * r, 1, 0, 0.3, 0, 0);
                }
            }
            if (t == 15) {
                var s = (State) rt.st();
                var c = rt.p.method_19538().method_1031(0, 1, 0);
                s.ultCenter = c;
                // The dome strings last 125 ticks, 5 longer than this timer, so they are still
                // alive when the timeout detonation runs.
                s.ultUntil = rt.now() + 120;
                // Two rings of 12 anchors. The lower ring aims slightly downward from the center,
                // and the upper ring starts 2 higher, tilts upward, and is turned 15 degrees.
                for (int ring = 0; ring < 2; ring++) {
                    double tilt = ring == 0 ? -0.05 : 0.25;
                    double yOff = ring == 0 ? 0 : 2d;
                    var anchors = new class_243[12];
                    for (int i = 0; i < 12; i++) {
                        double a = i * Math.PI / 6 + ring * Math.PI / 12;
                        var dir = new class_243(Math.cos(a), tilt, Math.sin(a)).method_1029();
                        var from = c.method_1031(0, yOff, 0);
                        var hit = Hitbox.blockHit(rt.level(), from, dir, 20, rt.p);
                        // Each anchor is the first block hit within 20, or the point 20 blocks out
                        // if no block is hit.
                        anchors[i] = hit != null ? hit : from.method_1019(dir.method_1021(20));
                    }
                    // Joining anchor i to anchor i+5 (mod 12) gives 12 chords that cross the
                    // dome's interior.
                    for (int i = 0; i < 12; i++)
                        addString(rt, anchors[i], anchors[(i + 5) % 12], TAG_ULT, 125);
                }
                rt.sound(class_3417.field_15114.comp_349(), 2f, 0.6f);
                rt.deny("20 Meter Emerald Splash! (H to fire)");
            }
            return t < 17;
        }
        @Override public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "FIRE WEB" : name;
        }
    }

    /**
     * Gives the AI ranges, weights and conditions for each slot. The custom routines are listed
     * after the options.
     */
    @Override public Playbook playbook() {
        return new Playbook("Long-range web: lay tripwires down their approach before they " +
                "arrive, Emerald Splash and " + LASH_REACH + "-block lashes from 5-10 blocks, a string " +
                "through their legs makes the whole web fire; Retreat and Coil leave wires when " +
                "rushed; Marionette walks the puppet into a wire, Already in My Grasp timed " +
                "to where they'll stand, 20m Splash fired once the dome is up")
                .range(8).keepAway(5).mobility(0.5f)
                .opt(Opt.tap(Slot.JAB).range(0, LASH_REACH).weight(2).note(LASH_REACH + "-block lash"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.5, 14).lead(1.8).weight(3).note("splash"))
                .opt(Opt.hold(Slot.SPECIAL_1, 21).range(3.5, 16).lead(1.8).weight(5)
                        .when(c -> c.targetGuarding() || c.targetLocked()).note("focused splash"))
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 9.5).feet().weight(3)
                        .when(c -> available(c.rt) > 0 && npcLiveStrings(c) >= 2).note("trip the web"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 13).feet().lead(Marionette.SPEED)
                        .weight(3).when(c -> !c.targetAirborne() && ((c.distFeet() <= MARIONETTE_FREE_RANGE) || c.targetLockedFor((int) Math.ceil(c.distFeet() / Marionette.SPEED) + 2)))
                        .note("Marionette tendril"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.DEFENSIVE).range(0, 3.5).weight(3).when(Ctx::closing).note("coil before they arrive"))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).weight(4).note("retreat, wire left behind"))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 13).weight(10)
                        .when(c -> c.los && (c.targetHp() < 0.7f || c.targetLockedFor(15) || c.enemiesWithin(18) >= 2)))
                .custom(HierophantGreen::npcWeb)
                .custom(HierophantGreen::npcPuppet)
                .custom(HierophantGreen::npcTripwire);
    }

    /**
     * Distance within which the NPC casts Marionette without waiting for the target to be locked.
     */
    static final double MARIONETTE_FREE_RANGE = 6.5;

    /**
     * Counts non-dome strings, skipping any whose method_31481 check is true, whose position lies
     * within 20 of the target. Both the tripwire and the signature options use this count.
     */
    static int npcLiveStrings(Ctx c) {
        var s = (State) c.st();
        int n = 0;
        for (var l : s.strings) {
            if (l.method_31481() || l.tag == TAG_ULT) continue;
            if (l.method_19538().method_1022(c.target.method_19538()) < 20) n++;
        }
        return n;
    }

    private static boolean npcWeb(Ctx c) {
        var s = (State) c.st();
        int now = c.now;
        // Dome follow-up window. It opens 10 ticks after the dome goes up and needs the target
        // within 18 of the center. Before the 25th tick it also needs the target locked or
        // stunned. Example: dome at tick 1000 gives ultUntil 1120, so firing is possible from 1010
        // and unconditional from 1025.
        if (s.ultUntil > now && now >= s.ultUntil - 110 && s.ultCenter != null
                && c.target.method_19538().method_1022(s.ultCenter) < 18
                && (c.targetLocked() || c.targetStunned() || now >= s.ultUntil - 95)) {
            c.followUp(Slot.ULTIMATE);
            return true;
        }
        // The heavy is only aimed at a target that is not already the puppet and is effectively
        // still, meaning locked, stunned, or moving horizontally slower than 0.1 per tick.
        if (!c.ready(Slot.HEAVY) || !c.los || c.busy() || s.puppet == c.target) return false;
        var v = c.targetVel();
        boolean still = c.targetLocked() || c.targetStunned() || v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350 < 0.01;
        if (!still) return false;
        var at = c.target.method_19538();
        double flat = 0; int hold = 2;
        // hold reverses the distance formula in InMyGrasp.spot, giving t = (dist - 4) * 2.5. Two
        // passes refine the predicted position using that hold plus 9 ticks. Example: a flat
        // distance of 8 gives a hold of 10.
        for (int i = 0; i < 2; i++) {
            flat = Math.hypot(at.field_1352 - c.me.method_23317(), at.field_1350 - c.me.method_23321());
            hold = (int) Math.round((flat - 4.0) * 2.5);
            at = c.targetLocked() ? c.target.method_19538()
                    : c.predict(Math.max(2, hold) + 9);
        }
        flat = Math.hypot(at.field_1352 - c.me.method_23317(), at.field_1350 - c.me.method_23321());
        // Only distances the hold can reach are accepted, then the hold is clamped to 2..20, the
        // range spot() and the release check allow.
        if (flat < 4.6 || flat > 12.2) return false;
        c.holdAt(Slot.HEAVY, Math.max(2, Math.min(20, hold)), at);
        return true;
    }

    /**
     * While the target is the puppet, the NPC looks at a point 1.5 past the midpoint of the
     * nearest non-dome string within 12, on the side away from the target, so the puppet is walked
     * across the string.
     */
    private static boolean npcPuppet(Ctx c) {
        var s = (State) c.st();
        if (s.puppet != c.target) return false;
        class_243 best = null;
        double bd = 12;
        for (var l : s.strings) {
            if (l.method_31481() || l.tag == TAG_ULT) continue;
            var mid = l.start().method_35590(l.end(), 0.5);
            double d = mid.method_1022(c.target.method_19538());
            if (d < bd) { bd = d; best = mid; }
        }
        if (best != null) {
            var through = best.method_1019(best.method_1020(c.target.method_19538())
                    .method_18805(1, 0, 1).method_1029().method_1021(1.5));
            c.lookAt(new class_243(through.field_1352, c.target.method_23318(), through.field_1350), 6);
            return true;
        }
        // With no string close enough, the NPC looks 2 blocks ahead of itself toward the target
        // and returns false, so other behaviour can still run.
        var front = c.me.method_19538().method_1019(c.target.method_19538()
                .method_1020(c.me.method_19538()).method_18805(1, 0, 1).method_1029().method_1021(2));
        c.lookAt(front, 6);
        return false;
    }

    private static boolean npcTripwire(Ctx c) {
        // A wire is laid only with at least 3 strings free, fewer than 5 already near the target,
        // the target 6 or more away, and at least 30 ticks since the last wire.
        if (available(c.rt) < 3 || npcLiveStrings(c) >= 5 || !c.ready(Slot.SIGNATURE)) return false;
        if (c.distFeet() < 6) return false;
        if (c.memInt("hgWireAt") > c.now - 30) return false;
        var to = c.target.method_19538().method_1020(c.me.method_19538())
                .method_18805(1, 0, 1).method_1029();
        int n = c.memInt("hgWireN");
        // hgWireN cycles the lateral offset through 0, +1.2 and -1.2, so wires laid one after
        // another spread across the target's approach.
        var side = new class_243(-to.field_1350, 0, to.field_1352).method_1021(n % 3 == 0 ? 0 : n % 3 == 1 ? 1.2 : -1.2);
        // The wire goes 2.5 short of the target, but never more than 4.5 out. Example: at 6 blocks
        // it is 3.5 out, at 10 blocks it is 4.5 out.
        double along = Math.min(4.5, c.distFeet() - 2.5);
        var spot = c.me.method_19538().method_1019(to.method_1021(along)).method_1019(side)
                .method_1031(0, 0.05, 0);
        c.memInt("hgWireN", n + 1);
        c.memInt("hgWireAt", c.now);
        c.tapAt(Slot.SIGNATURE, spot);
        return true;
    }
}
