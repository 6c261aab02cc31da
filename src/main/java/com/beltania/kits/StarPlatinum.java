/*
 * Defines a stand kit built around a Focus meter (starts at 25) that fills from landed blows,
 * throttled punishes, parries, catches, clashes, chain finishers and Star Finger hits, all routed
 * through gainFocus. The meter is spent in two places: 50 in frozenPress to move inside someone
 * else's time stop, and 100 in StarStop to start a stop of your own. A per-runtime State object
 * links the moves: StarStop sets ownStop and the start tick, onMoveStart counts attacks and
 * schedules the field's end, and tick notices the field is gone and sets the ultimate's cooldown.
 * The playbook and its two callbacks drive an NPC with the same rules.
 */
package com.beltania.kits;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Barrage;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.registry.ModSounds;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeField;
import com.beltania.time.TimeFields;

import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

/** Star Platinum — a fast precision brawler.
 * ORA String + a charged ORA! that crushes guard. Focus builds quickly from
 * blows and perfect guards; spent: 50 = move in enemy stops · 100 = your own
 * Star Platinum: The World (1.5 s stop, ends after you've attacked 3 times). */
public class StarPlatinum extends StandKit {

    /**
     * Per-runtime scratch state, created by newState and read back through a cast of rt.st().
     * lastPunishFocus starts at -1000 so the first punish passes the 20-tick throttle for any
     * now() above -980.
     */
    static final class State { boolean ownStop; int stopAttacks, lastPunishFocus = -1000; int stopStartedAt; boolean toldMover; }
    @Override public Object newState() { return new State(); }

    public StarPlatinum() {
        super("star_platinum", "Star Platinum");
        rig = RigFamily.HUMANOID;
        // Four packed RGB colours in the kit's palette; resourceColor below also carries an alpha
        // byte.
        palette = new int[]{0x5B3FA8, 0xE2B84E, 0xB8323F, 0xE8F7FF};
        resourceName = "Focus"; guardBonus = false; resourceColor = 0xFF4FC3F7;
        resourceHow = "Focus fills from precision: perfect guards, catches, punishes, Star Finger hits, and +2 per landed blow. 50 = move in an enemy stop (Alt), 100 = your own stop.";
        role = "Rushdown / precision punisher"; canonStats = "AACAAA"; user = "Jotaro Kujo"; part = 3;
        plan = "Get in, win close range with the fastest buttons, and punish every whiff and projectile.";

        set(Slot.JAB, new ChainJab("ORA String", 2, 3,
            Strike.of(1.8f).reach(3.2).stun(6).push(0.3),
            Strike.of(1.8f).reach(3.2).stun(6).push(0.3),
            Strike.of(2.6f).reach(3.2).stun(8).push(1.5).sound(class_3417.field_14999, 0.9f))
            .info("3 fast punches (3.2 blocks): 1.8 / 1.8 / 2.6 dmg"));
        set(Slot.HEAVY, new ChargedStrike("ORA!", 40, 20,
            Strike.of(3f).reach(3.5).stun(10).push(1.0),
            Strike.of(5f).reach(3.8).stun(16).push(2.2, 0.6).sound(class_3417.field_15016, 0.7f))
            .fullFlags(8/*CRUSH_GUARD*/).stamina(8)
            .info("Hold to charge (1 s): 3 dmg on a tap, 5 at full charge, which also crushes guard and launches"));
        // The first Strike is the repeating punch and the second is the finisher; advance,
        // tickSound, staminaPerTick and maxTicks are set as fields after construction rather than
        // through the builder.
        Barrage rush = new Barrage("ORA Rush", 120,
            Strike.of(0.45f).reach(3).radius(0.6).stun(5).push(0.12),
            Strike.of(2.5f).reach(3.3).radius(0.8).stun(14).push(2.5, 0.3).sound(class_3417.field_14999, 0.7f));
        // maxTicks of 30 matches the info's "up to 1.5 s" at 20 ticks per second.
        rush.advance = 0.15; rush.tickSound = ModSounds.SP_ORA; rush.staminaPerTick = 1.2f; rush.maxTicks = 30;
        rush.info("Hold (up to 1.5 s): advancing barrage, 0.45 a punch, ends in ORAAA (2.5)");
        set(Slot.SIGNATURE, rush);
        set(Slot.SPECIAL_1, new StarFinger());
        set(Slot.SPECIAL_2, new Inhale());
        set(Slot.DEFENSIVE, new Catch());
        set(Slot.MOBILITY, new StarLeap());
        set(Slot.ULTIMATE, new StarStop());
    }

    /** Perfect guards give 20 Focus. */
    @Override public void onPerfectGuard(StandRuntime rt, Hit hit) { gainFocus(rt, 20, "Perfect guard"); }

    /**
     * startResource and onAssign both give 25, and onAssign uses max so a kit assigned with more
     * than 25 keeps what it has.
     */
    @Override public float startResource() { return 25f; }
    @Override public void onAssign(StandRuntime rt) { rt.resource = Math.max(rt.resource, 25f); }

    @Override public void onChainFinished(StandRuntime rt, boolean landed) { if (landed) gainFocus(rt, 4, "ORA finisher"); }
    @Override public void onClashWon(StandRuntime rt) { gainFocus(rt, 25, "Clash"); }

    /**
     * Every clean blow gives +2, and a punish adds +15 on top, at most once per 20 ticks.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Blocked hits and hits carrying flag 4096 or 64 give no +2.
        if (!hit.blocked && !hit.has(4096) && !hit.has(64)) gainFocus(rt, 2, "Blow");
        if (hit.punish && rt.now() - s.lastPunishFocus > 20) {   // throttled: one rewarded read per 20 ticks
            s.lastPunishFocus = rt.now();
            gainFocus(rt, 15, "Punish");
        }
    }

    /**
     * Shared by every Focus source in the kit. The "ready" cue fires only when this one gain moves
     * the meter from below 100 to 100 or more. For example, 90 + 15 announces once, while a
     * further +2 at 105 stays silent, so the prompt never repeats while the meter is full.
     */
    static void gainFocus(StandRuntime rt, float amount, String why) {
        float before = rt.resource;
        rt.addResource(amount);
        if (before < 100f && rt.resource >= 100f) { rt.sound(class_3417.field_26980, 1f, 1.2f); rt.deny("Focus full: Star Platinum: The World ready [H]"); }
    }

    /** While the world is stopped, Alt = move in it (50 Focus). */
    @Override public void frozenTick(StandRuntime rt) {
        // toldMover keeps the Alt prompt to one message; tick clears it again.
        State s = (State) rt.st();
        if (!s.toldMover && rt.resource >= 50f) { s.toldMover = true; rt.deny("Time stopped! Press Alt to move in it (50 Focus)"); }
    }
    /**
     * Returning true tells the caller the key was handled, even when Focus is short. Only a
     * successful grantMover spends the 50 Focus, so a refused grant costs nothing.
     */
    @Override public boolean frozenPress(StandRuntime rt, Key key) {
        if (key != Key.MOBILITY) return false;
        if (rt.resource < 50f) { rt.deny("Needs 50 Focus to move in stopped time"); return true; }
        if (TimeEngine.grantMover(rt.p, 30)) { rt.spendResource(50f); rt.deny("You can move in stopped time! (-50 Focus)"); rt.sound(class_3417.field_38068, 1.5f, 1.4f); }
        return true;
    }

    /**
     * A Catch in progress decides the hit through parry; true means the hit was parried. Inhale is
     * ended by any incoming hit without flag 128. In every other case false is returned.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        if (rt.action instanceof Catch c) return c.parry(rt, hit);
        if (rt.action instanceof Inhale && !hit.has(128)) {
            // taking a hit breaks the inhale stream
            StandManager.endAction(rt, true);
        }
        return false;
    }
    /**
     * 0.4 during Inhale gives the "you move at 40%" from its info text.
     */
    @Override public float speedMult(StandRuntime rt) { return rt.action instanceof Inhale ? 0.4f : 1f; }

    /** Your own stop ends early after 3 attacks (jab/heavy/signature/star finger). */
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // Only attacks made during your own stop are counted; stopAttacks is zeroed when StarStop
        // starts the field.
        State s = (State) rt.st();
        if (!s.ownStop) return;
        if (slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.SIGNATURE || slot == Slot.SPECIAL_1) {
            s.stopAttacks++;
            // Every counted attack from the third onward schedules the field's end: 6 ticks later,
            // or 12 after an ORA Rush so the barrage has time to land. A later end request after
            // the field has already ended simply finds nothing owned.
            if (s.stopAttacks >= 3) rt.schedule(slot == Slot.SIGNATURE ? 12 : 6,
                () -> TimeEngine.endFieldsOwnedBy(rt.level(), rt.p.method_5628()));
        }
    }
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        // Cleared on every runtime tick, so frozenTick's Alt prompt can appear again in a later
        // stop.
        s.toldMover = false;
        // ownStop stays true until the owned field disappears, however it ended (three attacks or
        // timeout). The cooldown is then set once. Example: a 20-tick stop gives max(150, 100) =
        // 150 ticks, and a 40-tick stop gives 200.
        if (s.ownStop && TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628()) == null) {
            s.ownStop = false;
            int used = rt.now() - s.stopStartedAt;
            rt.setCooldown(Slot.ULTIMATE, Math.max(150, used * 5)); // The World's cooldown = 5x the time used, at least 150 ticks
        }
    }

    /**
     * Bit 1 tells the HUD that 50 Focus, enough to move in an enemy stop, is available.
     */
    @Override public int hudFlags(StandRuntime rt) { return rt.resource >= 50f ? 1 : 0; }

    // — Moves —

    static final class StarFinger extends Move {
        /**
         * 100 is the move's second constructor argument; stamina 10 is charged by Move.
         */
        StarFinger() { super("Star Finger", 100); stamina = 10; info = "6-tick windup, 7.5-block unblockable line: 3.5 dmg + 10 stun, +10 Focus"; }
        @Override public boolean start(StandRuntime rt) {
            // The line entity is stored in ActionData.obj so that tick and end can reach it.
            ActionData d = ActionData.reset(rt);
            rt.anim(11); rt.windup(6);
            rt.sound(ModSounds.SP_STAR_FINGER, 1.2f, 1.6f);
            LineEntity line = Shots.line(rt, 3, 0xFFB57BE6);
            // The line is anchored to the stand when one is out, otherwise to the player.
            line.startAt(rt.stand != null ? rt.stand : rt.p, 1.45f);
            line.endAt(rt.origin().method_1019(rt.look().method_1021(0.6)));
            Shots.addLine(rt, line);
            d.obj = line; return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            var line = (LineEntity) d.obj;
            double reach = 7.5;
            class_243 from = rt.origin();
            class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), reach, rt.p);
            // Reach is clipped to the first block hit, so both the line and the strike stop at
            // walls.
            double max = wall == null ? reach : wall.method_1022(from);
            // line shoots out to meet the shot at t=6, then snaps back while the shot despawns (t=6..10)
            double len = t <= 6 ? max * t / 6.0 : max * Math.max(0, 1.0 - (t - 6) / 4.0);
            // The line may already have been removed (checked by method_31481), so it is only
            // moved while it is still live.
            if (line != null && !line.method_31481())
                line.endAt(from.method_1019(rt.look().method_1021(Math.max(0.3, len))));
            // The damage lands once, at t=6, which matches the 6-tick windup. The target test uses
            // a 0.55-wide ray, and strikeAlong sweeps the path to the tip.
            if (t == 6) {
                var target = Hitbox.first(rt.level(), rt.p, from, rt.look(), reach, 0.55);
                class_243 tip = from.method_1019(rt.look().method_1021(max));
                LineEntity.strikeAlong(rt.level(), from, tip, 0.4, rt.p, 1);
                if (target != null) {
                    Hit h = Hit.of(rt.p, target, 3.5f).stun(10).push(0.8).flags(1 | 16/*UNBLOCKABLE*/);
                    h.pushDir = rt.look();
                    // Focus comes only when Combat.hit reports the hit landed.
                    if (Combat.hit(h)) gainFocus(rt, 10, "Star Finger");
                    rt.particles(class_2398.field_17909, target.method_19538().method_1031(0, 1, 0), 1, 0, 0);
                }
                rt.particles(class_2398.field_11207, tip, 6, 0.1, 0.05);
            }
            // Ticks 6 to 10 let the line retract before it is removed and the move ends.
            if (t >= 10) {
                if (line != null) line.method_31472();
                return false;
            }
            return true;
        }
        /**
         * Runs on interruption as well, so a cancelled Star Finger doesn't leave its line behind.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            if (ActionData.of(rt).obj instanceof LineEntity l) l.method_31472();
        }
    }

    /** Hold: pulls enemies within 10 blocks in and deletes projectiles in front of you. */
    static final class Inhale extends Move {
        /**
         * 240 is the second constructor argument. input "hold" pairs with the isHeld check in
         * tick.
         */
        Inhale() { super("Inhale", 240); stamina = 10; input = "hold";
            info = "Hold (up to 1.5 s, you move at 40%): pull enemies within 10 blocks in and delete projectiles in front of you. Any hit stops it"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); rt.anim(16);
            rt.sound(class_3417.field_47192, 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The first 4 ticks run even on a tap; after that, releasing the key ends the move,
            // and it stops by itself after 30 ticks.
            if (t > 30 || (t > 4 && !rt.isHeld(rt.actionSlot.key))) return false;
            class_243 mouth = rt.p.method_33571();
            // Only entities within 10 blocks that have line of sight from the user's mouth
            // position are pulled.
            for (var e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 10)) {
                if (!Hitbox.los(rt.level(), mouth, e.method_33571(), rt.p)) continue;
                class_243 d = rt.p.method_19538().method_1020(e.method_19538());
                if (d.method_1027() < 2.5) continue;  // stop pulling just short — don't bring them on top of you
                // The pull leaves the middle component at 0 and has length 0.12. The target's
                // existing velocity is scaled by 0.6 on its other two components, so the pull
                // damps sideways drift instead of piling onto it.
                class_243 pull = new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(0.12);
                e.method_18799(e.method_18798().method_18805(0.6, 1, 0.6).method_1019(pull));
                e.field_6037 = true;
                // Credits the user for this effect on the pulled entity.
                StandRuntime.creditEffect(e);
            }
            class_243 look = rt.look();
            for (var p : Shots.enemyProjectiles(rt.level(), rt.p, mouth, 10)) {
                class_243 to = p.method_19538().method_1020(mouth).method_1029();
                // Only projectiles inside a 30-degree cone of the look direction (the cosine is
                // about 0.866) are removed; those behind or to the side survive.
                if (to.method_1026(look) < Math.cos(Math.toRadians(30))) continue;
                rt.particles(class_2398.field_11203, p.method_19538(), 4, 0.1, 0.02);
                p.method_31472();
            }
            // the mouth effect: particle streams flowing INTO the user
            if (t % 2 == 0)
                for (int i = 0; i < 3; i++) {
                    // Each particle spawns 4–9 blocks ahead within a random ±30°/±15° spread, with
                    // a velocity of 0.6 toward the mouth.
                    class_243 at = mouth.method_1019(Shots.spread(look,
                        (rt.p.method_59922().method_43057() - 0.5) * 60, (rt.p.method_59922().method_43057() - 0.5) * 30)
                        .method_1021(4 + rt.p.method_59922().method_43057() * 5));
                    class_243 v = mouth.method_1020(at).method_1029().method_1021(0.6);
                    rt.level().method_14199(class_2398.field_11204, at.field_1352, at.field_1351, at.field_1350, 0, v.field_1352, v.field_1351, v.field_1350, 1);
                }
            // The inhale sound repeats every 10 ticks while the hold lasts.
            if (t % 10 == 0) rt.sound(class_3417.field_47192, 0.8f, 0.5f);
            return true;
        }
    }

    /** Parry/catch: 7-tick window — projectiles are caught and sent back (+Focus), melee attackers get staggered. Whiff = recovery. */
    static final class Catch extends Move {
        /**
         * Shared by tick and parry: both accept events up to and including tick 7.
         */
        static final int WINDOW = 7;
        Catch() { super("Catch", 50); info = "7-tick window: catch and return projectiles (+25 Focus) or parry melee; whiff = 14 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); rt.anim(17);
            rt.sound(class_3417.field_14706, 0.6f, 1.8f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // d.flag stops further catching after the first successful tick. Several projectiles
            // caught in that same tick are each redirected and each give 25 Focus.
            if (t <= WINDOW && !d.flag) {
                class_243 c = rt.p.method_19538().method_1031(0, 1, 0);
                for (var p : Shots.enemyProjectiles(rt.level(), rt.p, c, 2.5)) {
                    Shots.redirect(p, rt.p, rt.look(), 1.5);
                    rt.particles(class_2398.field_29644, p.method_19538(), 12, 0.2, 0.2);
                    rt.sound(class_3417.field_15197, 1f, 0.6f);
                    d.flag = true;
                    gainFocus(rt, 25, "Catch");
                }
            }
            // Recovery is applied only at tick 8, and only if nothing was caught or parried, so a
            // success skips the 14-tick whiff penalty.
            if (t == WINDOW + 1 && !d.flag) rt.recover(14);
            return t <= WINDOW;
        }
        /** Melee parried: stagger the attacker. */
        boolean parry(StandRuntime rt, Hit hit) {
            ActionData d = ActionData.of(rt);
            // Only hits with flag 1 and a known attacker are parried; others fall through to
            // normal damage.
            if (rt.actionT <= WINDOW && hit.has(1) && hit.attacker != null) {
                // Setting flag here also cancels the whiff recovery in tick.
                d.flag = true;
                Combat.stagger(hit.attacker, 12);
                rt.sound(class_3417.field_14833, 0.7f, 1.7f);
                rt.particles(class_2398.field_29644, hit.target.method_19538().method_1031(0, 1.2, 0), 16, 0.3, 0.2);
                gainFocus(rt, 25, "Parry");
                return true;
            }
            return false;
        }
    }

    static final class StarLeap extends Move {
        StarLeap() { super("Star Leap", 50); stamina = 12; info = "Dash 6 blocks where you look"; }
        @Override public boolean start(StandRuntime rt) { rt.anim(20); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                // The middle component of the look vector is capped at 0.5 before normalising, so
                // looking steeply up still gives a mostly forward dash.
                var dir = rt.look(); if (dir.field_1351 > 0.5) dir = new class_243(dir.field_1352, 0.5, dir.field_1350);
                dir = dir.method_1029();
                // A single velocity of 1.25 plus 0.18 added to the middle component is applied at
                // tick 4; the move ends at tick 7.
                rt.velocity(dir.method_1021(1.25).method_1031(0, 0.18, 0));
                rt.sound(class_3417.field_14706, 0.8f, 0.7f);
                rt.particles(class_2398.field_11204, rt.p.method_19538(), 6, 0.3, 0.02);
            }
            return t < 7;
        }
    }

    /** The World: 100 Focus — 6-tick startup, then a 1.5 s stop of your own. */
    static final class StarStop extends Move {
        /**
         * resourceCost declares the 100 Focus; canStart checks it and tick actually spends it.
         */
        StarStop() { super("Star Platinum: The World", 0); resourceCost = 100f; info = "100 Focus: 6-tick startup, stop time 1.5 s (ends after 3 attacks)"; }
        @Override public boolean canStart(StandRuntime rt) {
            // A lingering field you own also blocks a new stop, so two stops can't overlap.
            if (rt.resource < 100f) { rt.deny("Needs 100 Focus"); return false; }
            // allow only after your own lingering field is gone
            return TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628()) == null;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(10); rt.windup(6);
            rt.sound(ModSounds.SP_STOP, 2f, 1.2f);
            // Every player in the level gets cue 6 with the user's position and entity id at
            // startup, before the stop begins.
            for (class_3222 viewer : rt.level().method_18456())
                com.beltania.net.Net.cue(viewer, 6,
                    rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), rt.p.method_5628());
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // Focus is spent only when the stop actually begins at tick 6. If it can't be
                // spent by then, the move ends without a stop.
                if (!rt.spendResource(100f)) return false;
                State s = (State) rt.st();
                // Resets the counters that onMoveStart and tick rely on; stopStartedAt feeds the
                // cooldown formula.
                s.ownStop = true; s.stopAttacks = 0; s.stopStartedAt = rt.now();
                // 30 ticks is the 1.5 s stop.
                StandManager.startTimeStop(rt, 30);
                // credit the effect on everyone this field froze
                TimeField f = TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628());
                // Entities are searched inside the user's bounding box grown by the field radius,
                // and only those whose freezing field is this one are credited.
                if (f != null)
                    for (var e : rt.level().method_18467(class_1309.class,
                        rt.p.method_5829().method_1014(f.radius)))
                        if (TimeFields.freezingField(e) == f) StandRuntime.creditEffect(e);
            }
            return t < 8;
        }
        @Override public String label(int hudFlags) { return "SP: The World"; }
    }

    /**
     * True while any field owned by this player exists, including a lingering one.
     */
    static boolean inOwnStop(StandRuntime rt) {
        TimeField f = TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628());
        return f != null;
    }

    // ---- NPC playbook ----
    @Override public com.beltania.npc.Playbook playbook() {
        // Each option gives a slot, a tap or a hold length in ticks, a distance band and a weight,
        // plus optional conditions. The heavy appears both as a 3-tick tap after a jab and as
        // 21-tick full-charge holds; Star Finger splits into a mid-range poke and a weight-6
        // punish.
        return new com.beltania.npc.Playbook("Rushdown punisher: ORA strings up close into a quick ORA!, Star Finger at 3-7 blocks and on every whiff, Catch/parry reads for Focus, full ORA! on a guard; at 100 Focus stop time and ORA Rush through it; move in enemy stops with 50")
            .range(2.6).mobility(0.6f)
            .opt(com.beltania.npc.Opt.tap(Slot.JAB).range(0, 3.2).weight(2))
            .opt(com.beltania.npc.Opt.hold(Slot.HEAVY, 3).range(0, 3.5).weight(3).after(Slot.JAB, 14).when(c -> !c.ready(Slot.JAB)).note("quick ORA! after the string"))
            .opt(com.beltania.npc.Opt.hold(Slot.HEAVY, 21).range(0, 3.8).weight(5).when(com.beltania.npc.Ctx::targetGuarding).note("full charge crushes guard"))
            .opt(com.beltania.npc.Opt.hold(Slot.HEAVY, 21).range(0, 3.8).weight(4).when(c -> c.targetLocked() && !c.ready(Slot.SIGNATURE)).note("full charge on a held target"))
            .opt(com.beltania.npc.Opt.hold(Slot.SIGNATURE, 30).range(0, 3.0).weight(5).when(c -> c.targetStunned() || c.targetLocked()).note("ORA Rush on a stunned target"))
            .opt(com.beltania.npc.Opt.hold(Slot.SIGNATURE, 30).range(0, 3.0).weight(4).only(Slot.HEAVY, 14).when(com.beltania.npc.Ctx::landedSinceLast))
            .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_1).range(3.3, 7.3).weight(3).note("Star Finger poke"))
            .opt(com.beltania.npc.Opt.tap(Slot.SPECIAL_1).range(0, 7.3).weight(6).when(c -> c.targetBusy() || c.targetFleeing()).note("Star Finger punish"))
            .opt(com.beltania.npc.Opt.hold(Slot.SPECIAL_2, 22).range(5, 10).weight(2).when(c -> c.targetBusy() && !c.targetGuarding() && !c.targetAirborne()).note("inhale a zoner in"))
            .opt(com.beltania.npc.Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
            .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).range(7, 13).gapClose())
            .opt(com.beltania.npc.Opt.tap(Slot.MOBILITY).escape())
            .opt(com.beltania.npc.Opt.tap(Slot.ULTIMATE).range(0, 5).weight(12).when(c -> c.ready(Slot.SIGNATURE) && (c.targetHp() < 0.75f || c.targetBusy() || c.targetLocked())))
            .custom(StarPlatinum::npcStops)
            .during(StarPlatinum::npcFrozen);
    }
    /** Frozen in a stop with at least 50 Focus and not yet moving: press Alt to move in it. */
    private static boolean npcFrozen(com.beltania.npc.Ctx c) {
        // Acts only while frozen, with at least 50 meter and not yet a mover, so repeated calls
        // don't keep pressing Alt.
        if (!com.beltania.time.TimeFields.isFrozen(c.me) || c.meter() < 50 || com.beltania.time.TimeFields.isMoverIn(c.me)) return false;
        c.followUp(Slot.MOBILITY);
        return true;
    }
    private static boolean npcStops(com.beltania.npc.Ctx c) {
        State s = (State) c.st();
        // While frozen this branch always returns true, even when npcFrozen declines, so other
        // custom actions are skipped during an enemy stop.
        if (com.beltania.time.TimeFields.isFrozen(c.me)) { npcFrozen(c); return true; }
        if (!s.ownStop) return false;
        // In its own stop the NPC closes to within 2.2 and dashes from beyond 6. Within 3 blocks,
        // it opens with ORA Rush only if no counted attack has happened yet.
        if (c.dist > 3.0) {
            c.wantRange(0, 2.2, 10);
            if (c.dist > 6 && c.ready(Slot.MOBILITY)) c.tap(Slot.MOBILITY);
            return true;
        }
        if (s.stopAttacks == 0 && c.ready(Slot.SIGNATURE)) { c.hold(Slot.SIGNATURE, 40); return true; }
        return false;
    }
}
