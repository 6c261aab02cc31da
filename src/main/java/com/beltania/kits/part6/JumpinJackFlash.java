/*
 * Runs one stand kit around a weightless status, air-vacuum bubbles and bolt projectiles. The
 * constructor binds eight Move subclasses to slots, and each runtime gets its own State from
 * newState(); the moves, tick(), the hit hooks and the bot predicates all read and write that
 * State through rt.st(). tick() expires and spreads floats, reloads bolts, and drives the single
 * vacuum and the zero-gravity field through their warning, live and snap phases. Projectiles are
 * Shot instances whose onLand callback runs only after a landed, unguarded hit. The hit hooks add
 * the in-bubble damage bonus, Spin gains and the Drift Away counter, and playbook() tells a bot
 * when to use each slot.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_5134;

import org.joml.Vector3f;

// Jumpin' Jack Flash. A zero-gravity zoner: spit WEIGHTLESS onto them, thin
// the air around the floater until their blood boils, and keep the bolts
// coming while you push off through the air at will. Part 6.
public class JumpinJackFlash extends StandKit {


    /**
     * Fills in the kit's descriptive data and binds one move to each of eight slots; the resource
     * text quotes the same costs (15, 25, 10, 60) that the moves' canStart checks enforce.
     */
    public JumpinJackFlash() {
        super("jumpin_jack_flash", "Jumpin' Jack Flash");
        this.rig = RigFamily.HUMANOID;
        this.palette = new int[]{13226972, 2965355, 15235630, 12580607};
        this.resourceName = "Spin";
        this.resourceColor = -6297345;
        this.resourceHow = "Spin builds while the centrifuges work: +2 per bolt that lands, +1/s for each weightless enemy, +1 per vacuum tick on someone. Spend it on Spit (15), Thin the Air (25), Air Burst (10) and Zero Gravity (60). Bolts (the number after the bar) reload on their own when you stop firing.";
        this.role = "Zero-gravity zoner";
        this.canonStats = "BCBADE";
        this.user = "Lang Rangler";
        this.part = 6;
        this.plan = "Spit on them so they float helplessly, thin the air around them until their blood boils, and pick them apart with centrifuge bolts while you push off through the air at will.";
        this.extraName = "Bolts";
        set(Slot.JAB, new Bolts());
        set(Slot.HEAVY, new SpunBolt());
        set(Slot.SIGNATURE, new Spit());
        set(Slot.SPECIAL_1, new ThinTheAir());
        set(Slot.SPECIAL_2, new AirBurst());
        set(Slot.DEFENSIVE, new DriftAway());
        set(Slot.MOBILITY, new KickOff());
        set(Slot.ULTIMATE, new ZeroGravity());
    }

    /**
     * Per-victim float record: until is the absolute tick the float ends, and spreads, once true,
     * stays true while the entry lives, because weightless only ORs new values in.
     */
    static final class Drift { int until; boolean spreads; } // WEIGHTLESS
    /**
     * A bubble is either bound to an entity (on set) and follows it, or fixed at pos; r, until and
     * field are final, so a longer or wider bubble needs a new Vacuum.
     */
    static final class Vacuum { // an air pocket (target-bound or ground)
        class_1309 on; class_243 pos; final double r; final int until; final boolean field;
        Vacuum(class_1309 on, class_243 pos, double r, int until, boolean field) {
            this.on = on; this.pos = pos; this.r = r; this.until = until; this.field = field;
        }
        class_243 center() {
            // pos is refreshed from the bound entity only while it passes both checks; after that
            // the bubble stays at the last position seen, and a ground pocket with on null never
            // moves.
            if (on != null && on.method_5805() && !on.method_31481()) pos = on.method_19538();
            return pos;
        }
    }

    static final class State {
        /**
         * Loaded bolts, 0 to 6: each shot takes one, tick() returns one at a time, and the reload
         * tap restores all six.
         */
        int bolts = 6;
        /**
         * Starting far in the past makes the reload rule (now - lastShot > 30) true before the
         * first shot is ever fired.
         */
        int lastShot = -1000;
        /**
         * Keyed by object identity, so each entity object has its own entry; expired entries
         * remain until tick() removes them, which is why readers compare now with until instead of
         * testing presence.
         */
        final Map<class_1309, Drift> floating = new IdentityHashMap<>();
        Vacuum vacuum;              // at most one
        /**
         * Holds both phases of the ultimate: warning until until - FIELD_TICKS, live until until;
         * tickField sets it to null after the snap.
         */
        Vacuum field;               // zero-gravity field (warn phase -> active)
        int selfUntil;              // end of your own weightless
        boolean selfMod;            // whether a self-weightless mod is set
        int guardUntil;             // Drift Away guard window
        /**
         * Enemies shown the ZERO GRAVITY tag during the warning, listed so that tag can be cleared
         * when the field goes live, is cancelled, is replaced or the stand goes down.
         */
        final List<class_1309> warned = new ArrayList<>(); // enemies shown the field warning
    }

    @Override public Object newState() { return new State(); }
    /**
     * A starting 40 Spin covers Spit and Thin the Air back to back (15 + 25) but not the 60-Spin
     * ultimate.
     */
    @Override public float startResource() { return 40f; }
    /**
     * The HUD number after the bar is the loaded bolt count.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).bolts; }
    @Override public int hudFlags(StandRuntime rt) {
        // Bit 1 is what Bolts.label checks to rename the jab to Reload while the magazine is
        // empty.
        return ((State) rt.st()).bolts <= 0 ? 1 : 0; // reload on an empty bar
    }

    // =====================================================================
    // Bot playbook: hold the 6-12 band, spit, then thin the air around the
    // floater, pepper them and drop the field when they float or are hurt.
    // =====================================================================
    static boolean floating(Ctx c) {
        // Bot-side twin of isFloating, reading the same State through the Ctx: a null target or a
        // missing or expired Drift counts as not floating.
        State s = (State) c.st();
        Drift d = c.target == null ? null : s.floating.get(c.target);
        return d != null && c.now < d.until;
    }

    static boolean inAir(Ctx c) {
        State s = (State) c.st();
        // inside() returns false for a null bubble, so this is false when neither a vacuum nor a
        // field exists.
        return c.target != null && (inside(s.vacuum, c.target) || inside(s.field, c.target));
    }

    @Override
    public Playbook playbook() {
        // The when predicates set the combo order: Spit only on a non-floater with 15 Spin, Thin
        // the Air only on a floater while no vacuum exists and 25 Spin is banked, Air Burst only
        // when inAir holds, and the ultimate on a floater, a target under half health or one for
        // which targetLockedFor(14) is true.
        return new Playbook("Keep 6-12 blocks out: spit to make them float, thin the air around the floater, pepper them with bolts and spun bolts, pop the air while they're in the vacuum, and drop the zero-gravity field on them when they're floating or hurt")
            .range(9).keepAway(4.5).mobility(0.7f)
            .opt(Opt.tap(Slot.JAB).range(1.5, 20).lead(1.8).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 14).range(3, 24).lead(2.4).weight(3)
                .when(c -> floating(c) || c.targetBusy() || c.dist > 8))
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 17).lead(1.4).weight(6)
                .when(c -> !floating(c) && c.meter() >= 15).note("spit"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 19).weight(6)
                .when(c -> floating(c) && ((State) c.st()).vacuum == null && c.meter() >= 25)
                .note("thin the air"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).weight(6).noLos()
                .when(c -> inAir(c) && c.meter() >= 10).note("air burst"))
            .opt(Opt.tap(Slot.ULTIMATE).range(3, 13).weight(10)
                .when(c -> floating(c) || c.targetHp() < 0.5f || c.targetLockedFor(14)))
            .opt(Opt.tap(Slot.MOBILITY).range(0, 3.2).away().weight(2).spacing(30).note("push off away"))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .custom(c -> { // don't stand inside your own bubble
                State s = (State) c.st();
                // The bot retreats when it stands within r + 1 of its own vacuum center; for a
                // 4-block bubble that is any distance under 5, which covers the r radius at which
                // tickVacuum chokes the user.
                if (s.vacuum != null && s.vacuum.center().method_1022(c.me.method_19538()) < s.vacuum.r + 1) {
                    // Direction from the bubble to the bot with the vertical part zeroed, so the
                    // bot is sent across the ground rather than up or down.
                    class_243 away = c.me.method_19538().method_1020(s.vacuum.center()).method_18805(1.0, 0.0, 1.0);
                    // Standing almost on the center gives a near-zero vector, so a fixed +x
                    // direction is used and the step below still has a direction.
                    if (away.method_1027() < 1e-4) away = new class_243(1.0, 0.0, 0.0);
                    // The goal is a point 4 blocks further along that direction from where the bot
                    // stands.
                    c.goTo(c.me.method_19538().method_1019(away.method_1029().method_1021(4.0)), 12);
                }
                return false;
            });
    }

    // =====================================================================
    static boolean enemy(StandRuntime rt, class_1309 e) {
        // An enemy is anything other than the user that BatchCUtil.teammate rejects and
        // BatchCUtil.fighter accepts; floats, vacuum enemy loops, Air Burst and the snap all
        // filter through this test.
        return e != rt.p && !BatchCUtil.teammate(rt.p, e) && BatchCUtil.fighter(e);
    }

    static boolean isFloating(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Drift d = s.floating.get(e);
        // Same expiry rule as floating(Ctx): an entry counts only while now is before until.
        return d != null && rt.now() < d.until;
    }

    static void cue(class_1309 e, int kind, int ticks) {
        // Cues are sent only to class_3222 entities; other targets get none.
        if (e instanceof class_3222 sp) Net.cue(sp, kind, ticks, 0.0, 0.0, sp.method_5628());
    }

    // Make an enemy weightless (add + refresh). spreads = this victim passes
    // it on to enemies it touches.
    static void weightless(StandRuntime rt, class_1309 e, int ticks, boolean spreads) {
        // Non-enemies and targets BatchCUtil.alive rejects are ignored, so the spread and the
        // field loop can pass any nearby entity.
        if (!enemy(rt, e) || !BatchCUtil.alive(rt, e)) return;
        State s = (State) rt.st();
        int now = rt.now();
        // fresh only on the not-floating -> floating edge
        Drift d = s.floating.computeIfAbsent(e, k -> new Drift());
        // Example: a victim floating until now + 10 hit again for 15 ticks is not fresh; it now
        // ends at now + 15 and gets no new lift, tag pop or sound.
        boolean fresh = now >= d.until;
        // max keeps a shorter refresh, such as the field's 15 ticks, from cutting a longer Spit
        // float short.
        d.until = Math.max(d.until, now + ticks);
        d.spreads |= spreads;
        // The three modifiers use fixed ids, the same ones land() clears, and are set again on
        // every call, refreshes included.
        BatchCUtil.setMod(e, class_5134.field_49078, GRAV_ID, -0.88,
            class_1322.class_1323.field_6331); // low gravity
        BatchCUtil.setMod(e, class_5134.field_23728, JUMP_ID, -0.55,
            class_1322.class_1323.field_6331); // floaty jumps
        BatchCUtil.slow(e, SLOW_ID, -0.2);          // -20% speed
        Status st = Status.of(e);
        // noFallUntil is pushed to 60 ticks past the float's end and never shortened here.
        st.noFallUntil = Math.max(st.noFallUntil, d.until + 60); // no fall damage
        if (fresh) {
            // lift a grounded victim off the floor
            if (e.method_24828()) {
                class_243 v = e.method_18798();
                // Vertical speed becomes 0.2 while horizontal speed is kept, and field_6037 is set
                // after the change, the same pairing used for the drift-down in tick().
                e.method_18800(v.field_1352, 0.2, v.field_1350);
                e.field_6037 = true;
            }
            // The tag shows the time left as d.until - now; tick() rewrites it every 10 ticks as
            // it counts down.
            Tags.show(e, K_FLOAT, "WEIGHTLESS " + BatchCUtil.secs(d.until - now), -8599297, 15);
            BatchCUtil.particles(rt.level(), PALE, e.method_19538().method_1031(0.0, 0.2, 0.0), 12, 0.35, 0.02);
            rt.soundAt(e.method_19538(), class_3417.field_26980, 1f, 0.5f);
            cue(e, 66, d.until - now);
        }
    }

    // Strip the float conditions from one enemy.
    static void land(class_1309 e) {
        // Removes the three modifiers weightless adds, by the same ids, plus the float tag, and
        // sends the end cue; dropping the Drift entry is left to the caller.
        BatchCUtil.clearMod(e, class_5134.field_49078, GRAV_ID);
        BatchCUtil.clearMod(e, class_5134.field_23728, JUMP_ID);
        BatchCUtil.clearMod(e, class_5134.field_23719, SLOW_ID);
        Tags.clear(e, K_FLOAT);
        cue(e, 67, 0);
    }

    static boolean inside(Vacuum v, class_1309 e) {
        // Measures from the entity's method_5829().method_1005() point to the bubble center and
        // allows up to r plus half of method_17681(); a null bubble or entity is never inside.
        return v != null && e != null
            && e.method_5829().method_1005().method_1022(v.center()) <= v.r + e.method_17681() / 2.0F;
    }

    // Make YOU weightless (Kick Off, Drift Away).
    static void selfWeightless(StandRuntime rt, int ticks) {
        State s = (State) rt.st();
        // selfUntil only grows, so Drift Away's 20 ticks during a longer Kick Off float keep the
        // later end.
        s.selfUntil = Math.max(s.selfUntil, rt.now() + ticks);
        BatchCUtil.setMod(rt.p, class_5134.field_49078, SELF_GRAV_ID, -0.8,
            class_1322.class_1323.field_6331);
        // selfMod records that SELF_GRAV_ID was applied, so endSelf only clears a modifier this
        // code set.
        s.selfMod = true;
        // Fall protection for the user runs 40 ticks past selfUntil.
        Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, s.selfUntil + 40);
    }

    // Strip the self float (only the gravity mod we applied ourselves).
    static void endSelf(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.selfMod) BatchCUtil.clearMod(rt.p, class_5134.field_49078, SELF_GRAV_ID);
        s.selfMod = false;
        // Zeroing selfUntil switches off the expiry check in tick(), which only runs while
        // selfUntil > 0.
        s.selfUntil = 0;
    }

    // A swirling ring of smoke (vacuum shell / field edge).
    static void airRing(class_3218 level, class_243 c, double r, boolean field) {
        // Ten points for a vacuum shell, sixteen for the wider field edge.
        int n = field ? 16 : 10;
        for (int i = 0; i < n; i++) {
            // The angle gains method_8510() * 0.07, so as that value grows between calls the
            // points turn around the center.
            double a = i * Math.PI * 2 / n + level.method_8510() * 0.07;
            double x = c.field_1352 + Math.cos(a) * r;
            double z = c.field_1350 + Math.sin(a) * r;
            // Heights cycle through +0.3, +0.9 and +1.5 by i % 3, stacking the ring in three
            // layers.
            double y = c.field_1351 + 0.3 + (i % 3) * 0.6;
            level.method_14199(class_2398.field_11204, x, y, z, 0,
                (c.field_1352 - x) * 0.04, 0.0, (c.field_1350 - z) * 0.04, 1.0);
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // bolt reload: one bolt back every 8 ticks once 30 ticks have passed since the last shot
        if (s.bolts < 6 && now - s.lastShot > 30 && now % 8 == 0) s.bolts++;

        // ---- weightless victims ----
        int floaters = 0;
        // Spread targets are gathered here and floated after the loop, because weightless() adds
        // entries to s.floating and changing the map during this iteration would make the iterator
        // throw.
        List<class_1309> spreadTo = new ArrayList<>();
        var it = s.floating.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            class_1309 e = en.getKey();
            Drift d = en.getValue();
            // Dead or expired victims are landed and dropped through the iterator's own remove,
            // which the loop can call without breaking iteration.
            if (!BatchCUtil.alive(rt, e) || now >= d.until) {
                land(e);
                it.remove();
                continue;
            }
            floaters++;
            // past 3.5 blocks up they drift back down
            if (BatchCUtil.aboveFloor(e) > 3.5 && e.method_18798().field_1351 > -0.04) {
                class_243 v = e.method_18798();
                e.method_18800(v.field_1352, -0.06, v.field_1350);
                e.field_6037 = true;
            }
            // Every 10 ticks the tag and cue are refreshed with the time left.
            if (now % 10 == 0) {
                Tags.show(e, K_FLOAT, "WEIGHTLESS " + BatchCUtil.secs(d.until - now), -8599297, 15);
                cue(e, 66, d.until - now);
            }
            if (now % 4 == 0)
                level.method_14199(PALE, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 1, 0.3, 0.05, 0.3, 0.01);
            // spread: a floating spread-source enemy touching others floats them too
            if (d.spreads && rt.standActive()) {
                for (class_1309 o : Hitbox.sphere(level, rt.p, e.method_5829().method_1005(), 1.3))
                    if (o != e && enemy(rt, o) && !isFloating(rt, o)) spreadTo.add(o);
            }
        }
        // An enemy touching two spreaders can be listed twice; the second call only sets the same
        // end and is not fresh.
        for (class_1309 o : spreadTo) weightless(rt, o, 25, false);
        // Spin arrives every 20 ticks, one per floater capped at 3: five floaters give +3, two
        // give +2.
        if (floaters > 0 && now % 20 == 0) rt.addResource(Math.min(3, floaters)); // 1/s per floater, capped +3/s

        // ---- stand down: the vacuum and the field end ----
        if (!rt.standActive()) {
            // With the stand down the vacuum vanishes and a field in any phase is dropped, its
            // warning tags cleared, before tickField can run on it.
            s.vacuum = null;
            if (s.field != null) {
                for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
                s.warned.clear();
                s.field = null;
            }
        }

        // ---- the active vacuum (Thin the Air) ----
        tickVacuum(rt, s.vacuum, now);
        // tickVacuum returns at once for an expired vacuum; clearing it here lets inAir and the
        // playbook's vacuum == null test see that no bubble remains.
        if (s.vacuum != null && now >= s.vacuum.until) s.vacuum = null;

        // ---- the zero-gravity field (Ultimate) ----
        tickField(rt, s, now);

        // ---- self weightless duration ----
        if (s.selfUntil > 0 && now >= s.selfUntil) endSelf(rt);
    }

    // The air vacuum: every 10 ticks it chokes each enemy inside, and you
    // too if you stand in it.
    private static void tickVacuum(StandRuntime rt, Vacuum v, int now) {
        if (v == null || now >= v.until) return;
        class_3218 level = rt.level();
        class_243 c = v.center();
        // The shell is drawn every 3 ticks whether or not anyone is inside.
        if (now % 3 == 0) airRing(level, c, v.r, v.field);
        if (now % 10 != 0) return; // 0.25 dmg every 10 ticks
        // The damage sphere is centered 0.8 above the bubble center with radius r, a different
        // test from inside(), which decides the damage bonus.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0.0, 0.8, 0.0), v.r)) {
            if (!enemy(rt, e)) continue;
            // Field ticks carry the ULTIMATE slot and Thin the Air ticks SPECIAL_1, so one routine
            // serves both bubbles.
            Hit h = Hit.of(rt.p, e, 0.25f).slot(v.field ? Slot.ULTIMATE : Slot.SPECIAL_1)
                .flags(4240);
            h.origin = c;
            // Only a tick Combat.hit reports as landed pays Spin; the tag, cue and blood below are
            // applied either way.
            if (Combat.hit(h)) rt.addResource(1.0f); // +1 Spin per tick that lands
            Tags.show(e, K_AIR, "NO AIR", -42406, 15);
            cue(e, 68, 14);
            level.method_14199(BLOOD, e.method_23317(), e.method_23318() + e.method_17682() * 0.6, e.method_23321(), 2, 0.2, 0.2, 0.2, 0.01);
        }
        // your own breath goes too
        if (rt.p.method_19538().method_1022(c) <= v.r) {
            Hit h = Hit.of(null, rt.p, 0.25f)
                .flags(4240);
            h.origin = c;
            // The result of the user's own choke is ignored; it pays no Spin.
            Combat.hit(h);
            Tags.showTo(rt.p, rt.p, K_SELF, "NO AIR - GET CLEAR", -42406, 15);
            cue(rt.p, 68, 14);
        }
    }

    // The zero-gravity field: 12-block zone, warning ring, then everyone
    // inside is weightless + in a vacuum, and then the air comes back: one
    // unblockable pressure snap, pushing out.
    private static void tickField(StandRuntime rt, State s, int now) {
        Vacuum f = s.field;
        if (f == null) return;
        class_3218 level = rt.level();
        // The live phase is the last FIELD_TICKS ticks before until. Example: a cast at tick 1000
        // sets until = 1094, so 1000-1013 warn, 1014-1093 are live, and the snap fires on the
        // first tick at or after 1094.
        int start = f.until - FIELD_TICKS;
        class_243 c = f.center();
        if (now < start) { // warning ring
            // The warning ring is drawn at the field's radius every 2 ticks.
            if (now % 2 == 0) BatchCUtil.ring(level, class_2398.field_11207, c.method_1031(0.0, 0.15, 0.0), f.r, 24);
            if (now % 5 == 0) {
                // Warnings reach one block beyond the radius, so enemies just outside the edge are
                // told too.
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0.0, 0.8, 0.0), f.r + 1)) {
                    if (!enemy(rt, e)) continue;
                    Tags.show(e, K_ULT, "ZERO GRAVITY " + BatchCUtil.secs(start - now) + " - GET OUT", -42406, 8);
                    // contains() keeps each enemy listed once even though the scan repeats every 5
                    // ticks.
                    if (!s.warned.contains(e)) s.warned.add(e);
                }
            }
            return;
        }
        if (now < f.until) {
            // Tags are cleared and the sound played only on the exact tick the live phase begins.
            if (now == start) { // go live
                for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
                s.warned.clear();
                rt.soundAt(c, class_3417.field_14703, 1.6f, 0.6f);
            }
            // inside: kept weightless on a short refresh, plus the vacuum
            for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0.0, 1.0, 0.0), f.r))
                if (enemy(rt, e)) weightless(rt, e, 15, false);
            // The ring is drawn every 6 ticks, when now % 18 is 0, 6 or 12, so its height cycles
            // 0.3, 1.3, 2.3; enemies who leave the sphere stop being refreshed and land about 15
            // ticks later.
            if (now % 6 == 0) BatchCUtil.ring(level, PALE, c.method_1031(0.0, 0.3 + (now % 18) / 6.0, 0.0), f.r, 20);
            // Passing the field itself as the bubble gives the same choke, Spin and tags as Thin
            // the Air, with the field's 6-block radius.
            tickVacuum(rt, f, now); // same field, same bubble
            return;
        }
        // the pressure snap: unblockable, pushes out, ends the field
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0.0, 1.0, 0.0), f.r + 0.5)) {
            if (!enemy(rt, e)) continue;
            // Each enemy is pushed along the line from the center out through it, with the
            // strength safePush returns for 1.2.
            class_243 away = e.method_19538().method_1020(c);
            double push = BatchCUtil.safePush(e, away, 1.2);
            Hit h = Hit.of(rt.p, e, 4f).slot(Slot.ULTIMATE).stun(14).push(push, 0.2)
                .dir(away).flags(80);
            h.origin = c;
            Combat.hit(h);
            Tags.show(e, K_AIR, "PRESSURE SNAP", -42406, 20);
        }
        level.method_14199(class_2398.field_11236, c.field_1352, c.field_1351 + 1.0, c.field_1350, 3, f.r * 0.4, 0.5, f.r * 0.4, 0.0);
        rt.soundAt(c, class_3417.field_15152.comp_349(), 1.2f, 1.3f);
        // Clearing the field makes the snap happen once; the next call returns at the top.
        s.field = null;
    }

    // ---- hit hooks --------------------------------------------------------
    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // +30% on anyone inside your vacuum or field, with a spray of blood
        State s = (State) rt.st();
        // Only hits carrying flag 2 and not 4096 qualify, and the target must be inside() the
        // vacuum or the field. Example: a 1.4 bolt becomes 1.82.
        if (hit.has(2) && !hit.has(4096)
            && (inside(s.vacuum, hit.target) || inside(s.field, hit.target))) {
            hit.damage *= 1.3f;
            rt.level().method_14199(BLOOD, hit.target.method_23317(), hit.target.method_23318() + 1.0, hit.target.method_23321(), 4, 0.2, 0.2, 0.2, 0.05);
        }
        return false;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Blocked, perfect-guarded and 4096-flagged hits pay nothing; a flag-2 hit delivered by a
        // Shot pays 2 Spin, while vacuum ticks earn theirs inside tickVacuum.
        if (hit.blocked || hit.perfectGuarded || hit.has(4096)) return;
        if (hit.has(2) && hit.via instanceof Shot) {
            rt.addResource(2.0f); // each bolt that LANDS: +2
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Drift Away: half damage, no knockback, drift weightless away from the attacker
        State s = (State) rt.st();
        // The guard holds only while Drift Away is the current action and guardUntil lies ahead;
        // hits with flag 32, 64 or 4096 pass untouched.
        if (rt.action instanceof DriftAway && rt.now() < s.guardUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing guardUntil limits the window to one hit; the ActionData flag then tells
            // DriftAway.tick to skip the whiff recovery.
            s.guardUntil = 0;
            hit.damage *= 0.5f;
            hit.push = 0;
            hit.lift = 0;
            ActionData.of(rt).flag = true; // window spent
            class_1309 attacker = hit.attacker;
            // The drift runs through rt.schedule(1, ...), so the velocity and self float come on a
            // later tick than the hit itself, with attacker captured now.
            rt.schedule(1, () -> {
                class_243 from = attacker != null ? attacker.method_19538()
                    : rt.p.method_19538().method_1020(rt.flatLook());
                class_243 away = rt.p.method_19538().method_1020(from).method_18805(1.0, 0.0, 1.0);
                // An attacker at the same horizontal spot gives a near-zero vector, and the drift
                // then goes opposite the flat look.
                if (away.method_1027() < 1e-4) away = rt.flatLook().method_1021(-1.0);
                double dist = BatchCUtil.safePush(rt.p, away, 2.5);
                // Speed is 0.25 plus 0.18 per block safePush allows: the full 2.5 gives 0.7, and 0
                // still gives 0.25.
                class_243 v = away.method_1029().method_1021(0.25 + dist * 0.18);
                selfWeightless(rt, 20); // your own float (no fall damage out there)
                rt.velocity(new class_243(v.field_1352, 0.25, v.field_1350));
                // spit back at melee-range attackers
                if (attacker != null && attacker != rt.p && hit.has(1)
                    && attacker.method_5739(rt.p) <= 3.5) weightless(rt, attacker, 30, false);
            });
            BatchCUtil.particles(rt.level(), PALE, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5)).method_1031(0.0, 0.8, 0.0), 10, 0.3, 0.02);
            rt.sound(class_3417.field_26980, 1f, 1.4f);
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // When st() returns null there is nothing to undo and removal stops here.
        if (s == null) return;
        // Every tracked victim is landed, expired or not, so no float modifier set through
        // weightless is left behind.
        for (class_1309 e : s.floating.keySet()) land(e);
        s.floating.clear();
        for (class_1309 e : s.warned) Tags.clear(e, K_ULT);
        s.warned.clear();
        s.vacuum = null;
        s.field = null;
        // endSelf clears the user's gravity modifier only if selfMod says one was set.
        endSelf(rt);
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
    }

    // =====================================================================
    // THE VERBS
    // =====================================================================

    // ---- Centrifuge Bolts ----
    static final class Bolts extends Move {
        /**
         * Values are indexed by position in the burst: the third bolt hits harder and stuns one
         * tick longer.
         */
        static final float[] DMG = {1.1f, 1.1f, 1.4f};
        /**
         * The reload tap fills the magazine on this tick and the action ends as t reaches it.
         */
        static final int RELOAD = 26; // reload-tap length
        static final int[] STUN = {2, 2, 3};
        static final double BOLT_SPEED = 1.8;
        static final float BOLT_SIZE = 0.35f;

        Bolts() {
            super("Centrifuge Bolts", 0);
            info = "Bursts of 3 bolts (1.1, 1.1, 1.4; 2 / 2 / 3 stun; 1.8 blocks a tick), 22 blocks, then a short rest; 6 loaded (the number after the bar). +2 Spin per bolt that lands; +30% on anyone in a vacuum. Empty: LMB reloads all 6 (1.3 s). They also reload one at a time once you stop firing";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // With no bolts loaded the jab becomes the 26-tick reload instead of a shot.
            if (s.bolts <= 0) {
                d.flag = true; // reload tap
                rt.anim(7);
                rt.sound(class_3417.field_14765.comp_349(), 1f, 1.2f);
                return true;
            }
            int slot = rt.actionSlot.ordinal();
            // The burst position comes from rt.chain; more than 14 ticks since the last bolt
            // resets it to the first bolt.
            if (rt.now() - rt.chainAt[slot] > 14) rt.chain[slot] = 0;
            // Example: chain values 0, 1, 2 give bolts one, two and three; after the third, tick()
            // resets chain to 0 and sets a 34-tick cooldown.
            d.count = rt.chain[slot] % 3; // bursts of 3
            rt.anim(d.count % 2 == 0 ? 1 : 2);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            ActionData d = ActionData.of(rt);
            if (d.flag) { // reload tap
                // The magazine fills only when t reaches RELOAD, so a reload cut short leaves it
                // empty.
                if (t == RELOAD) {
                    s.bolts = 6;
                    rt.sound(class_3417.field_14626.comp_349(), 1f, 1.3f);
                }
                return t < RELOAD;
            }
            int i = d.count;
            // Each tap fires exactly one bolt, on tick 2.
            if (t == 2) {
                Shot p = shot(rt, "jjf_bolt", DMG[i], STUN[i]);
                p.size(0.35f);
                p.push = 0.15;
                p.life = 12;
                // The muzzle sits 0.6 ahead of the eye along the look and 0.15 lower.
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0.0, -0.15, 0.0);
                Shots.fire(rt, p, from, rt.look(), BOLT_SPEED); // 1.8 blocks a tick
                // Taking a bolt and stamping lastShot restarts the 30-tick wait before tick()
                // begins returning bolts.
                s.bolts--;
                s.lastShot = rt.now();
                rt.sound(class_3417.field_15187, 0.7f, 1.7f + i * 0.1f);
                int slot = rt.actionSlot.ordinal();
                // chain holds the next burst index and chainAt the tick, both read by start() on
                // the next tap.
                rt.chain[slot] = i + 1;
                rt.chainAt[slot] = rt.now();
                if (i == 2) { // burst done
                    rt.chain[slot] = 0;
                    rt.setCooldown(rt.actionSlot, 34); // short rest between bursts
                }
            }
            // The third bolt holds the action to tick 10, the others to tick 7.
            return t < (i == 2 ? 10 : 7);
        }

        /**
         * Reads the bit hudFlags sets when no bolts are loaded.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Reload" : name; }
    }

    // ---- Spun Bolt (hold) ----
    // Hold to spin up one heavy bolt; charge (up to 16 ticks) raises damage,
    // stun and push.
    static final class SpunBolt extends Move {
        SpunBolt() {
            super("Spun Bolt", 80);
            stamina = 8;
            input = "hold";
            info = "Hold up to 0.8 s (fires no sooner than 0.3 s): one heavy bolt, 1.8 dmg rising to 2.8 at full spin, 4-8 stun, a small push; 26 blocks. +30% on anyone in a vacuum";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                // charge follows t until the shot fires, so it ends up holding the tick on which
                // fire() ran.
                d.charge = t; // ticks charged
                if (t % 3 == 0)
                    BatchCUtil.particles(rt.level(), PALE, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0.0, 1.0, 0.0), 2, 0.15, 0.05);
                if (t % 4 == 0) rt.sound(class_3417.field_14784, 0.3f, 1.0f + t * 0.06f);
                // A release shows either as the key no longer held or as the flag set by
                // release().
                boolean released = !rt.isHeld(rt.actionSlot.key) || d.flag;
                // Min 6 ticks, then it fires on key-up; full charge fires on its own.
                if (t >= 16 || (released && t >= 6)) fire(rt, d);
                return true;
            }
            // After firing, the action lingers until 8 ticks past firedAt for the strike pose.
            return t < d.firedAt + 8;
        }

        @Override
        public void release(StandRuntime rt, int t) {
            ActionData.of(rt).flag = true; // the next charge tick fires it
        }

        void fire(StandRuntime rt, ActionData d) {
            d.fired = true;
            d.firedAt = rt.actionT;
            // Charge maps to f from 0 at tick 6 to 1 at tick 16. Example: firing at 11 gives f =
            // 0.5, so 2.3 damage, stun round(6) = 6 and push 0.45; tick 6 gives 1.8, 4, 0.3 and
            // full charge 2.8, 8, 0.6.
            float f = class_3532.method_15363((d.charge - 6) / 10f, 0.0f, 1.0f);
            Shot p = shot(rt, "jjf_bolt", class_3532.method_16439(f, 1.8f, 2.8f), Math.round(class_3532.method_16439(f, 4f, 8f)));
            // The spun bolt is larger than a jab bolt (1.0 against 0.35) and flies at 2.4 rather
            // than 1.8.
            p.size(1.0f);
            p.push = class_3532.method_16436(f, 0.3, 0.6);
            p.life = 11;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0.0, -0.15, 0.0);
            Shots.fire(rt, p, from, rt.look(), 2.4);
            rt.anim(8); // strike pose after the release
            rt.sound(class_3417.field_15187, 1f, 0.8f);
        }
    }

    // ---- Spit: a gob that makes the hit weightless ----
    // A slow gob (0.5 dmg, 4 stun) that makes whoever it lands on WEIGHTLESS.
    static final class Spit extends Move {
        Spit() {
            super("Spit", 110);
            stamina = 5;
            resourceCost = 15;
            info = "15 Spin. 5-tick windup: a gob of spit (20 blocks): 0.5 dmg, 4 stun, and they're WEIGHTLESS for 1.5 s - lifted off the floor, low gravity, floaty jumps, -20% speed, little control in the air, no fall damage. It spreads to any enemy who touches them (1.25 s). Guarded: no effect. They drift back down past 3.5 blocks up";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refuses to start below 15 Spin; the cost itself is taken on tick 5, not at start.
            if (rt.resource < 15) { rt.deny("Needs 15 Spin"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(16);
            rt.sound(class_3417.field_14789, 0.6f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // All of the work happens on tick 5, after the windup; if the action stops before
            // then, nothing is spent or fired.
            if (t == 5) {
                rt.spendResource(15);
                rt.anim(11);
                Shot p = shot(rt, "jjf_spit", 0.5f, 4);
                p.size(0.3f);
                p.life = 14;
                // The effect rides on onLand, so it applies only after a landed, unguarded hit
                // while the owner id matches; spreads=true makes this victim a spread source.
                p.onLand = e -> weightless(rt, e, 30, true); // 1.5 s + touch-spread
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.7)).method_1031(0.0, -0.25, 0.0);
                Shots.fire(rt, p, from, rt.look(), 1.4); // slow glob - dodgeable
                rt.sound(class_3417.field_14789, 1f, 1.2f);
            }
            return t < 10;
        }
    }

    // ---- Thin the Air: vacuum bubble on the floater ----
    // Two modes: on a WEIGHTLESS enemy in range of your aim (vacuum follows
    // them 3 s), or - with nobody floating - a static pocket on the ground
    // where you're looking. One bubble at a time; it also steals your
    // breath, so keep your distance from it.
    static final class ThinTheAir extends Move {
        ThinTheAir() {
            super("Thin the Air", 160);
            resourceCost = 25;
            info = "25 Spin: around the WEIGHTLESS enemy you look at within 20, the air thins into a vacuum reaching 4 blocks out from them that follows them for 3 s; with nobody floating, one reaching 3 blocks out where you aim (within 12). Inside: blood boils (damage over time, NO AIR) and your shots hit 30% harder. It takes your breath too - keep clear of it. One at a time";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) { rt.deny("Needs 25 Spin"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 on = null;
            double best = Double.MAX_VALUE;
            var eye = rt.p.method_33571();
            // Candidates are floating, alive enemies within 20 blocks; of those within 35 degrees
            // of the look and in line of sight, the smallest angle wins.
            for (class_1309 e : s.floating.keySet()) {
                if (!isFloating(rt, e) || !BatchCUtil.alive(rt, e) || e.method_5739(rt.p) > 20) continue;
                class_243 to = e.method_5829().method_1005().method_1020(eye);
                // The dot product is clamped to [-1, 1] before acos, since rounding can push it
                // just outside that range and acos then returns NaN.
                double ang = Math.toDegrees(Math.acos(class_3532.method_15350(to.method_1029().method_1026(rt.look()), -1.0, 1.0)));
                if (ang <= 35 && Hitbox.los(rt.level(), eye, e.method_5829().method_1005(), rt.p) && ang < best) {
                    best = ang;
                    on = e;
                }
            }
            // The 25 Spin is spent in either mode, after canStart has checked it.
            rt.spendResource(25);
            if (on != null) {
                // Targeted mode: a 4-block bubble bound to the floater for 60 ticks, replacing any
                // vacuum already in place.
                s.vacuum = new Vacuum(on, on.method_19538(), 4.0, rt.now() + 60, false);
                Tags.show(on, K_AIR, "THE AIR IS THINNING", -42406, 20);
            } else {
                class_243 at = BatchCUtil.aimFloor(rt, 12.0, 6.0);
                // Ground mode: a fixed 3-block pocket at the point aimFloor gives for 12 and 6,
                // also lasting 60 ticks.
                s.vacuum = new Vacuum(null, at, 3.0, rt.now() + 60, false);
            }
            rt.anim(7);
            airRing(rt.level(), s.vacuum.center(), s.vacuum.r, false);
            rt.soundAt(s.vacuum.center(), class_3417.field_14572, 0.8f, 0.6f);
            return false;
        }
    }

    // ---- Air Burst: pop both bubbles - or fling an air can ----
    // Everyone inside the vacuum or the live field takes the burst and is
    // thrown out. With nobody in a bubble, the move becomes a thrown air can
    // (projectile, aimed). Costs 10 Spin either way.
    static final class AirBurst extends Move {
        AirBurst() {
            super("Air Burst", 90);
            stamina = 4;
            resourceCost = 10;
            info = "10 Spin. Everyone inside your vacuum or field is hit by bursting debris: 2 dmg, 6 stun, thrown out (ledge-safe). With no one in one: lob an air can that bursts on whoever it hits (2 dmg, 8 stun)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 10) { rt.deny("Needs 10 Spin"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Spin is spent before the bubbles are checked, so both outcomes cost 10.
            rt.spendResource(10);
            List<class_1309> hit = new ArrayList<>();
            // Both bubbles are scanned in turn; the field counts only in its live phase, and an
            // expired vacuum that tick() has not cleared yet is skipped.
            for (Vacuum v : new Vacuum[]{s.vacuum, s.field}) {
                if (v == null || rt.now() >= v.until
                    || (v.field && rt.now() < v.until - FIELD_TICKS)) continue; // a field still warning doesn't count
                class_243 c = v.center();
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0.0, 0.8, 0.0), v.r)) {
                    // The hit list keeps an enemy standing in both bubbles from being struck
                    // twice.
                    if (!enemy(rt, e) || hit.contains(e)) continue;
                    hit.add(e);
                    class_243 away = e.method_19538().method_1020(c);
                    // Push strength comes from safePush with 1.5, along the line from the bubble
                    // center out through the enemy.
                    double push = BatchCUtil.safePush(e, away, 1.5);
                    Hit h = Hit.of(rt.p, e, 2f).stun(6).push(push, 0.2)
                        .dir(away).flags(2);
                    h.origin = c;
                    Combat.hit(h);
                    rt.level().method_14199(class_2398.field_11236, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            rt.anim(11);
            // Striking anyone ends the move here; only an empty list falls through to the air can.
            if (!hit.isEmpty()) {
                rt.sound(class_3417.field_15152.comp_349(), 0.8f, 1.6f);
                return false;
            }
            // no air to pop: a thrown air can
            Shot p = shot(rt, "jjf_air_can", 2f, 8);
            p.size(0.45f);
            p.life = 30;
            // The low gravity together with an aim 0.12 above the look gives the can its arc.
            p.gravity = 0.03; // lobbed arc
            p.push = 0.6;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.7)).method_1031(0.0, -0.2, 0.0);
            Shots.fire(rt, p, from, rt.look().method_1031(0.0, 0.12, 0.0), 1.0); // a soft arc - read and dodge
            rt.sound(class_3417.field_14873, 0.9f, 0.7f);
            return false;
        }
    }

    // ---- Drift Away: counter, weightless retreat ----
    static final class DriftAway extends Move {
        DriftAway() {
            super("Drift Away", 100);
            info = "10-tick window: the next hit (not binds/ultimates) deals half with no knockback, and you drift weightless ~2.5 blocks away from the attacker; a melee attacker within 3.5 is spat on (WEIGHTLESS 1.5 s). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14572, 0.3f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On tick 11 with no hit caught (flag still false) the user is put into 14 ticks of
            // recovery.
            if (t == 11 && !d.flag) rt.recover(14); // guard window closed, nothing came
            // Returns false on tick 11 after a whiff and on tick 13 after a caught hit.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * guardUntil is zeroed however the move ends, so a late hit cannot use a leftover window.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    // ---- Kick Off: you push off; you go weightless ----
    static final class KickOff extends Move {
        KickOff() {
            super("Kick Off", 100);
            stamina = 10;
            info = "You go weightless for 1.25 s and push off ~6 blocks the way you look - up and over too. No fall damage";
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_243 l = rt.look();
            // Vertical speed is look.y clamped to -0.3..0.7, times 0.9, plus 0.15: a level look
            // gives 0.15, a look.y of 0.7 gives 0.78.
            double y = class_3532.method_15350(l.field_1351, -0.3, 0.7) * 0.9 + 0.15; // aim up = up and over
            // The flat look is scaled by sqrt(1 - look.y squared), with 0.2 as the floor under the
            // root: level gives 1.0, look.y 0.7 about 0.71, straight down about 0.45.
            class_243 f = rt.flatLook().method_1021(Math.sqrt(Math.max(0.2, 1.0 - l.field_1351 * l.field_1351)) * 1.0);
            // A 25-tick self float starts before the velocity is set.
            selfWeightless(rt, 25);
            rt.velocity(new class_243(f.field_1352, y, f.field_1350));
            BatchCUtil.ring(rt.level(), PALE, rt.p.method_19538().method_1031(0.0, 0.1, 0.0), 1.0, 10); // the push-off
            rt.sound(class_3417.field_14572, 0.5f, 1.4f);
            return false;
        }
    }

    // ---- Zero Gravity: a field on their feet, then the pressure snap ----
    // A warning ring first, then 4 s of zero gravity and vacuum for everyone
    // inside, then the air rushes back in.
    static final class ZeroGravity extends Move {
        ZeroGravity() {
            super("Zero Gravity", 800);
            resourceCost = 60;
            info = "60 Spin: a field 12 blocks wide (hit out of the wind-up, it never closes) on the enemy you look at within 14 (else where you aim). 0.7 s telegraph (a ring on the floor, ZERO GRAVITY over everyone inside), then for 4 s everyone inside is WEIGHTLESS and in a vacuum. When it ends the air rushes back: 4 dmg, unblockable, 14 stun, pushed out. Walk or dash out of the ring before it closes, or out of it while it lasts";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Spin"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(60);
            // Centers on the floor under a target found within 14 (25 passed as given), or else on
            // the floor where the user aims.
            class_1309 t = BatchCUtil.findTarget(rt, 14.0, 25.0);
            class_243 c = t != null ? BatchCUtil.floor(rt.level(), t.method_19538().method_1031(0.0, 0.2, 0.0))
                : BatchCUtil.aimFloor(rt, 14.0, 7.0);
            // A recast clears the old warning tags before the new field replaces the old one.
            for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
            s.warned.clear();
            // until covers the 14-tick windup plus the 80-tick live phase, so the warning window
            // tickField derives matches the windup.
            s.field = new Vacuum(null, c, 6.0, rt.now() + 14 + FIELD_TICKS, true);
            rt.anim(7);
            rt.windup(14);
            BatchCUtil.ring(rt.level(), class_2398.field_11207, c.method_1031(0.0, 0.15, 0.0), 6.0, 28);
            rt.soundAt(c, class_3417.field_14891, 1.6f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The action lasts the 14 windup ticks, the same length as the field's warning.
            return t < 14;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Only an interrupted cast still in the warning phase cancels the field; once live,
            // the field runs to its snap even if the action is cut.
            if (interrupted && s.field != null && rt.now() < s.field.until - FIELD_TICKS) {
                for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
                s.warned.clear();
                rt.soundAt(s.field.center(), class_3417.field_19344, 1.2f, 0.8f);
                s.field = null;
            }
        }
    }

    // =====================================================================
    // The shot: a stand projectile that runs onLand on a clean hit.
    // =====================================================================
    static Shot shot(StandRuntime rt, String visual, float dmg, int stun) {
        // firedBy takes the user's method_5628() at creation, the value the Shot later compares
        // with its owner.
        Shot s = new Shot(rt.level(), rt.p.method_5628());
        s.setup(rt.p, visual, dmg, stun);
        return s;
    }

    static final class Shot extends StandProjectileEntity {
        final int firedBy; // onLand only runs while the owner is the one who fired it
        Consumer<class_1309> onLand;

        Shot(class_1937 level, int firedBy) {
            super(ModEntities.STAND_PROJECTILE, level);
            this.firedBy = firedBy;
        }

        @Override
        protected void method_7454(class_3966 result) {
            // Returns when method_37908().field_9236 is true, so the hit and onLand are handled
            // only when it is false.
            if (method_37908().field_9236) return;
            if (!(result.method_17782() instanceof class_1309 target)) return;
            class_1297 shooter = method_24921();
            // A shooter that is not a class_1309 leaves owner null; the hit is still dealt, but
            // onLand is skipped.
            class_1309 owner = shooter instanceof class_1309 le ? le : null;
            Hit h = Hit.of(owner, target, damage).via(this).stun(stun).push(push, lift).flags(flags);
            // Push runs along the projectile's velocity, and origin is one velocity step behind
            // its position.
            h.pushDir = method_18798();
            h.origin = method_19538().method_1020(method_18798());
            boolean landed = Combat.hit(h);
            // onLand needs a landed hit that was neither blocked nor perfect-guarded, a callback,
            // and an owner whose id still equals firedBy.
            if (landed && !h.blocked && !h.perfectGuarded && onLand != null && owner != null
                && owner.method_5628() == firedBy) onLand.accept(target);
            // method_31472 is called after every entity hit, whether or not the hit landed.
            method_31472();
        }
    }

    // ---- assets ----
    static final class_2390 PALE = new class_2390(new Vector3f(0.75f, 0.95f, 1.0f), 0.7f);
    static final class_2390 SPIT = new class_2390(new Vector3f(0.9f, 0.95f, 0.85f), 0.5f);
    /**
     * Red dust for the vacuum's blood and the boosted-hit spray.
     */
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.65f, 0.05f, 0.08f), 0.7f);

    /**
     * Fixed ids let setMod and clearMod address the same modifier across calls; the three enemy
     * ids pair with land(), and SELF_GRAV_ID has its own name so endSelf and land each clear only
     * their own gravity modifier.
     */
    static final class_2960 GRAV_ID = BatchCUtil.id("jjf_weightless_gravity");
    static final class_2960 JUMP_ID = BatchCUtil.id("jjf_weightless_jump");
    static final class_2960 SLOW_ID = BatchCUtil.id("jjf_weightless_slow");
    static final class_2960 SELF_GRAV_ID = BatchCUtil.id("jjf_self_gravity");

    /**
     * K_FLOAT is cleared in land() and K_ULT wherever the warned list is emptied.
     */
    static final String K_FLOAT = "jjf_float";
    static final String K_AIR = "jjf_air";
    static final String K_ULT = "jjf_ult";
    static final String K_SELF = "jjf_self";

    static final int MAX_BOLTS = 6;
    static final int SPIT_TICKS = 30;
    static final int SPREAD_TICKS = 25;
    static final int VACUUM_TICKS = 60;
    /**
     * Length of the field's live phase; tickField, AirBurst and ZeroGravity.end all put the
     * warning/live boundary at until - FIELD_TICKS.
     */
    static final int FIELD_TICKS = 80;
    static final int FIELD_WARN = 14;
    static final double FIELD_R = 6.0;
}
