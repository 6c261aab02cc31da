/*
 * Defines a stand kit built around a resource called Guise, with all per-user state in one State
 * object that every hook and move reaches through rt.st(). Guise starts at 50, refills in tick
 * while no nearby player sees the user, and drains while a face is worn. The jab, Ram's Horn and
 * Orange Bomb call drawFirst, so pressing them while disguised with the stand away summons it
 * first; onSummon then peels the face and opens a 40-tick Ambush window that these three moves
 * consume. The bomb moves between holders through onDealtHit and onIncoming and is resolved in
 * bombTick, which tick calls while a holder exists. The Playbook steers an automated user through
 * the same moves.
 */
package com.beltania.kits.part3;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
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

import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
* Khnum: steals faces, lands the first blow from behind, then hands over the Orange Bomb while they're stunned
* Resource: Guise
 */
public class Khnum extends StandKit {

    /**
     * Identifier for Reshape's scale modifier. The modifier is removed by this id in unshape and
     * in onRemove, and again before each new Reshape, so at most one copy is ever applied.
     */
    static final class_2960 SCALE_ID = BeltaNia.id("khnum_reshape");
    static final class_2390 CLAY = new class_2390(new Vector3f(0.78f, 0.47f, 0.29f), 1.1f);
    static final class_2390 ORANGE = new class_2390(new Vector3f(1f, 0.55f, 0.05f), 1.2f);
    static final class_2388 CLAY_BITS = new class_2388(class_2398.field_11217, class_2246.field_10415.method_9564());

    //hud flags
    public static final int FLAG_DISGUISED = 1; //bits 4..31: face entity id + 1
    public static final int FLAG_SMALL = 2;

    static final double JAB_REACH = 3.0;
    static final double HORN_REACH = 3.2;
    /**
     * Horizontal speed per windup tick. It applies on ticks HORN_STEP_FROM through HORN_STEP_TO,
     * which is four ticks, so 4 × 0.45 gives the roughly 1.8 blocks of charge that the move text
     * cites.
     */
    static final double HORN_STEP = 0.45;
    /**
     * The tick on which the horn strikes. RamHorn.tick keeps the action alive while t <
     * HORN_WINDUP + 8, so it runs 8 more ticks after the strike.
     */
    static final int HORN_WINDUP = 6;
    static final int HORN_STEP_FROM = 2;
    static final int HORN_STEP_TO = 5;

    //damage taken: the clay body normally, and while shrunk by Reshape
    static final float CLAY_TAKEN = 0.8f;
    static final float SMALL_TAKEN = 1.2f;

    /**
     * Cap on the ambush bonus, which is half the strike's damage. A 2.2 jab gains 1.1, while a
     * 5-damage horn would gain 2.5 and is held to 2.
     */
    static final float AMBUSH_MAX = 2f;
    /**
     * Ticks an Ambush stays ready, which is 2 s at the 20 ticks per second that the HUD timers
     * divide by. Breaking a Body Double grants 20 ticks more than this.
     */
    static final int AMBUSH_WINDOW = 40;
    /**
     * Tag keys. The ambush callout is shown only to the user, and the bomb countdown is shown over
     * whoever holds the bomb.
     */
    static final String K_AMBUSH = "khnum_ambush";
    static final String K_BOMB = "khnum_bomb";
    static final int AMBUSH_STUN = 6;

    /**
     * Registers one move per slot. The jab is an anonymous ChainJab so that it can hook drawFirst
     * and the ambush bonus; every other slot uses one of the nested move classes below.
     */
    public Khnum() {
        super("khnum", "Khnum");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xB8693F, 0x3B2A4A, 0xE9C46A, 0xFFE7B0};
        resourceName = "Guise";
        resourceColor = 0xFFC8794A;
        resourceHow = "Guise fills while no enemy is looking at you, and from Ambushes, backstabs, Clay Slips"
                + " and a Double that fools someone. A worn face drains it. Spend it on Face Change (20),"
                + " Body Double (25) and Reshape (15).";
        role = "Infiltrator / bait-and-punish";
        canonStats = "EEEAEE";
        user = "Oingo";
        part = 3;
        plan = "Stay out of their sight, steal a face, and make your first blow from behind count.";

        set(Slot.JAB, new ChainJab("Clay Knuckles", 3, 5,
                Strike.of(2.2f).reach(JAB_REACH).stun(6).push(0.4).sound(class_3417.field_37331, 1.1f),
                Strike.of(2.8f).reach(JAB_REACH).stun(9).push(0.9).sound(class_3417.field_37331, 0.8f)) {
            // Returns false when drawFirst fired. That press summons the stand and queues the jab
            // slot instead of punching now.
            public boolean canStart(StandRuntime rt) {
                return !drawFirst(rt, Slot.JAB);
            }

            // With an Ambush ready, the next punch gets the ambush bonus on a copy of the strike (consumes the window)
            protected Strike strike(StandRuntime rt, int i) {
                Strike base = super.strike(rt, i);
                if (!ambushReady(rt)) return base;
                // Worked numbers: the first punch goes from 2.2 damage to 3.3 with stun 6 + 6 =
                // 12, and the second goes from 2.8 to 4.2.
                Strike ambush = base.copy();
                applyAmbush(rt, ambush);
                return ambush;
            }
        }.info("2 clay punches: 2.2 + 2.8 dmg, 3 blocks"));
        set(Slot.HEAVY, new RamHorn());
        set(Slot.SIGNATURE, new FaceChange());
        set(Slot.SPECIAL_1, new BodyDouble());
        set(Slot.SPECIAL_2, new Reshape());
        set(Slot.DEFENSIVE, new ClaySlip());
        set(Slot.MOBILITY, new BlendIn());
        set(Slot.ULTIMATE, new OrangeBomb());
    }

    /**
     * Per-user mutable state, made by newState and fetched by casting rt.st(). Fields named
     * ...Until or ...At hold tick stamps from rt.now(), and a window is open while now is below
     * its stamp. faceId -1 means no face owner. slipAt starts far in the past, so onDamaged spares
     * no hit before a slip has happened.
     */
    static final class State {
        boolean disguised;
        int faceId = -1;
        int disguisedAt;
        int freeUntil;
        int ambushUntil;
        boolean ambushShown;
        SandFigureEntity dbl;
        int smallUntil;
        boolean small;
        int slipUntil;
        int slipAt = -1000;
        class_1309 bombOn;
        int bombAt;
        int bombPasses;
    }

    public Object newState() {
        return new State();
    }

    /**
     * Enough to open with Face Change (20) or Body Double (25) straight away.
     */
    public float startResource() {
        return 50;
    }

    // Is the target facing away from us?
    static boolean behindThem(Ctx c) {
        return c.target != null && !c.targetFacingUs(90);
    }

    /**
     * A custom step runs first and handles bomb spacing and the disguised approach. After it,
     * weighted opts pick moves by range and condition.
     */
    public Playbook playbook() {
        return new Playbook("Walk in wearing a stolen face (or behind a Body Double), summon at arm's length"
                + " for the Ambush and Ram's Horn them from behind, Clay Slip their swings to get behind them"
                + " again, then hand over the Orange Bomb while they're stunned and stay out of reach until it"
                + " goes off")
                .range(2.6).mobility(0.5f)
                // We hold the bomb: stay in melee range to pass it back; they hold it: keep away until it goes off
                .custom(c -> {
                    State s = (State) c.st();
                    // When we hold the bomb, close to 0–2.4 blocks so that a landed jab or horn
                    // passes it on through onDealtHit. Unlike the other steering branches, this
                    // one returns false.
                    if (s.bombOn == c.me) {
                        c.wantRange(0, 2.4, 10);
                        return false;
                    }
                    else if (s.bombOn == c.target && c.target != null) {
                        // When the target holds it, back off to 7–11 blocks, well outside the
                        // 2.5-block splash, until bombTick sets it off.
                        c.wantRange(7, 11, 10);
                        return true;
                    }
                    else if (s.disguised) {
                        // Triggers in jab reach, or up to 3.6 blocks when already behind them. A
                        // SUMMON press-and-release makes onSummon peel the face and open the
                        // Ambush window.
                        if (c.dist <= JAB_REACH || (c.dist <= 3.6 && behindThem(c))) {
                            // Disguise up close = summon for the free ambush
                            c.key(Key.SUMMON, true);
                            c.key(Key.SUMMON, false);
                            return true;
                        }
                        // Sneak to their back, not their face
                        class_243 look = c.target.method_5720().method_18805(1, 0, 1);
                        // Aims for a spot 1.8 blocks behind the target along its look with the
                        // vertical part zeroed. When the look is nearly straight up or down, that
                        // flat vector is near zero, so the target's own position is used instead.
                        class_243 behind = look.method_1027() < 1e-4 ? c.target.method_19538() : c.target.method_19538().method_1020(look.method_1029().method_1021(1.8));
                        // Within 7 blocks, head for the back spot; farther out, close the distance
                        // first.
                        if (c.dist < 7) c.goTo(behind, 8);
                        else c.wantRange(0, 2.5, 10);
                        return true;
                    }
                    else return false;
                })
                // Ambush up close: Ram's Horn
                .opt(Opt.tap(Slot.HEAVY).range(0, 4.6).weight(9).when(c -> ambushReady(c.rt)))
                // From behind: Ram's Horn
                .opt(Opt.tap(Slot.HEAVY).range(0, 4.6).weight(5).when(c -> behindThem(c)))
                .opt(Opt.tap(Slot.HEAVY).range(0, HORN_REACH).weight(3).after(Slot.JAB, 12))
                // Lunge in with the horn at a busy or stunned target
                .opt(Opt.tap(Slot.HEAVY).range(HORN_REACH, 4.6).weight(3).when(c -> c.targetBusy() || c.targetStunned()))
                .opt(Opt.tap(Slot.JAB).range(0, JAB_REACH).weight(2))
                // The handoff: they're stunned or hit-locked
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 2.9).weight(10).when(c -> ((State) c.st()).bombOn == null && (c.targetStunned() || c.targetLockedFor(12))))
                // Set up a disguise from a distance
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 10).weight(4).off().when(c -> !disguised(c.rt) && !ambushReady(c.rt) && c.meter() >= 25 && ((State) c.st()).bombOn == null))
                .opt(Opt.tap(Slot.SIGNATURE).range(6, 16).weight(4).off().when(c -> !disguised(c.rt) && !ambushReady(c.rt) && c.meter() >= 40 && ((State) c.st()).bombOn == null))
                .opt(Opt.tap(Slot.SPECIAL_2).range(5, 12).weight(2).off().when(c -> c.targetFleeing() && c.meter() >= 30 && ((State) c.st()).bombOn == null))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().off())
                .opt(Opt.tap(Slot.MOBILITY).range(4.5, 14).gapClose().off())
                .opt(Opt.tap(Slot.MOBILITY).escape().off());
    }

    /**
     * Picks the entity the user is aiming at. Each entity within range that sits inside coneDeg of
     * the look and has line of sight gets a score: half its angle, plus its distance from the eye,
     * plus 6 unless it is a class_1657. The lowest score wins. Example: a class_1657 10° off at 4
     * blocks scores 9, beating anything else dead ahead at 4 blocks, which scores 10. Returns null
     * when none qualify.
     */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            // Clay doubles are never picked.
            if (e instanceof SandFigureEntity) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // A box centre sitting on the eye gives no direction to measure an angle from, so that
            // entity is skipped.
            if (to.method_1027() < 1e-6) continue;
            // The dot value is clamped to [-1, 1] so rounding can't push Math.acos out of its
            // domain and yield NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang <= coneDeg && Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) {
                double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
                if (score < bestScore) {
                    bestScore = score;
                    best = e;
                }
            }
        }
        return best;
    }

    // Does `who` have eyes on `at`: within a cone of their facing and with a clear line of sight
    static boolean sees(class_1309 who, class_1309 at, double degrees) {
        class_243 to = at.method_5829().method_1005().method_1020(who.method_33571());
        // An offset of zero length counts as seen.
        if (to.method_1027() < 1e-6) return true;
        double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(who.method_5720())))));
        // The line-of-sight test runs only when the viewer's world is a class_3218. Otherwise the
        // pattern match fails and the result is false.
        return ang <= degrees && who.method_37908() instanceof class_3218 sw && Hitbox.los(sw, who.method_33571(), at.method_33571(), who);
    }

    /**
     * Any worn face counts here, even one whose owner has gone.
     */
    public boolean hiddenByAbility(StandRuntime rt) {
        return disguised(rt);
    }

    /**
     * Returns true only for a viewer that is the face's owner, or for which
     * viewer.method_5722(face) holds. With faceId -1 nobody is fooled, even though disguised stays
     * true.
     */
    public boolean disguisedFrom(StandRuntime rt, class_1309 viewer) {
        State s = (State) rt.st();
        if (!s.disguised || s.faceId < 0 || viewer == null) return false;
        class_1297 face = rt.level().method_8469(s.faceId);
        return face == viewer || face != null && viewer.method_5722(face);
    }

    static boolean disguised(StandRuntime rt) {
        return ((State) rt.st()).disguised;
    }

    /**
     * Starts a disguise but leaves cost and free time to callers. Body Double sets freeUntil right
     * after this call; Face Change does not, so its drain starts at once. faceId may be -1,
     * meaning a stranger's face.
     */
    static void putOn(StandRuntime rt, int faceId) {
        State s = (State) rt.st();
        s.disguised = true;
        s.faceId = faceId;
        s.disguisedAt = rt.now();
        class_243 c = rt.p.method_19538();
        rt.level().method_14199(CLAY_BITS, c.field_1352, c.field_1351 + 0.1, c.field_1350, 25, 0.5, 0.05, 0.5, 0.05);
        rt.sound(class_3417.field_37332, 1, 0.7f);
        // The face is on: a tick later, put the stand away unless it's mid-action
        rt.schedule(1, () -> {
            if (((State) rt.st()).disguised && rt.summoned && rt.action == null) StandManager.desummon(rt);
        });
    }

    /**
     * Ends a disguise and does nothing if none is worn. The cracked flag selects the louder break
     * used when damage breaks the face.
     */
    static void peel(StandRuntime rt, boolean cracked) {
        State s = (State) rt.st();
        if (!s.disguised) return;
        s.disguised = false;
        s.faceId = -1;
        // Clearing freeUntil stops a Body Double's free period from carrying over into a later
        // Face Change, which never sets it.
        s.freeUntil = 0;
        class_243 c = rt.p.method_19538();
        rt.level().method_14199(CLAY_BITS, c.field_1352, c.field_1351 + 0.1, c.field_1350, cracked ? 40 : 20, 0.5, 0.05, 0.5, 0.08);
        rt.soundAt(c, cracked ? class_3417.field_42582 : class_3417.field_37329, 1, cracked ? 1.2f : 0.9f);
    }

    // While disguised with the stand away, an attack first summons the stand and queues the move for its slot
    static boolean drawFirst(StandRuntime rt, Slot slot) {
        if (disguised(rt) && !rt.summoned) {
            StandManager.summon(rt);
            rt.pending = slot;
            // The queued slot expires 12 ticks after this call.
            rt.pendingUntil = rt.now() + 6 + 6;
            // Returning true makes each canStart that calls this refuse its move on this press.
            return true;
        }
        return false;
    }

    static boolean ambushReady(StandRuntime rt) {
        // Setting ambushUntil to 0 closes the window, which is how every consumer spends it.
        return rt.now() < ((State) rt.st()).ambushUntil;
    }

    // Turn a clay punch into an ambush blow (consumes the window) - called from the jab's strike builder
    static void applyAmbush(StandRuntime rt, Strike st) {
        ((State) rt.st()).ambushUntil = 0;
        st.damage += Math.min(AMBUSH_MAX, st.damage * 0.5f);
        st.stun += AMBUSH_STUN;
        // Sets flag bit 8 on the strike, the same bit Ram's Horn adds to an ambush hit.
        st.flags |= 8;
        st.sound = class_3417.field_15016;
        // Each ambush punch refunds 20 Guise.
        guise(rt, 20);
        rt.particles(CLAY_BITS, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5)).method_1031(0, 1, 0), 15, 0.3, 0.1);
    }

    /**
     * Every Guise gain in the kit goes through here to rt.addResource.
     */
    static void guise(StandRuntime rt, float amount) {
        rt.addResource(amount);
    }

    /**
     * Packs the HUD bits. The face id + 1 is shifted up by 4, so no face (-1) leaves the upper
     * bits at 0. Example: face 37 while small gives 1 | 2 | (38 << 4) = 611.
     */
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.disguised) f |= FLAG_DISGUISED | ((s.faceId + 1) << 4);
        if (s.small) f |= FLAG_SMALL;
        return f;
    }

    /**
     * Runs on every summon, but only a worn face opens the window, so summoning without a face
     * gives no Ambush.
     */
    public void onSummon(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.disguised) {
            // Summoning out of a disguise drops the face and opens an Ambush window
            peel(rt, false);
            s.ambushUntil = rt.now() + AMBUSH_WINDOW;
        }
    }

    /**
     * Per-tick upkeep in a fixed order: Guise drain or refill, then the ambush aura and callout,
     * then double tracking, then Reshape expiry, and last the bomb.
     */
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        if (s.disguised) {
            // 0.4 per tick is 8 Guise per second. The drain pauses while freeUntil, Body Double's
            // free face, lies ahead.
            if (now >= s.freeUntil) {
                rt.resource = Math.max(0, rt.resource - 0.4f); //a worn face drains Guise
                // Running dry peels the face quietly, without the crack stun from onDamaged.
                if (rt.resource <= 0) peel(rt, false);
            }
            // When the owner is gone the disguise stays on, but disguisedFrom then fools nobody
            // and the HUD shows no face bits.
            if (s.faceId >= 0) {
                class_1297 e = rt.level().method_8469(s.faceId);
                if (e == null || !e.method_5805()) s.faceId = -1; //the face's owner is gone
            }
        }
        else {
            // Guise fills while no player within 24 blocks is looking at us (faster when someone is near)
            if (now % 2 == 0) {
                boolean watched = false;
                boolean anyone = false;
                for (class_3222 o : rt.level().method_18456()) {
                    // 576 is 24 squared, so the test compares squared distance. The user and
                    // players for whom method_7325 holds are skipped. anyone is set before the
                    // sight test, so a player in range who isn't looking still earns the faster
                    // refill.
                    if (o == rt.p || o.method_7325() || o.method_5858(rt.p) > 576) continue;
                    anyone = true;
                    // Uses a 70° cone from their facing, narrower than the 90° of Ram's Horn's
                    // behind test.
                    if (sees(o, rt.p, 70)) {
                        watched = true;
                        break;
                    }
                }
                if (!watched) guise(rt, anyone ? 0.5f : 0.2f);
            }
        }

        // Ambush: a clay aura about us while the window holds
        if (now < s.ambushUntil && now % 4 == 0) {
            rt.level().method_14199(CLAY, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 2, 0.3, 0.02, 0.3, 0);
        }

        // Ambush countdown callout, refreshed every 10 ticks; cleared when the window ends
        if (now < s.ambushUntil) {
            // The callout appears on the first tick of a window, because ambushShown is still
            // false, and is refreshed every 10 ticks after that. With 30 ticks left it reads 1.5s.
            if (now % 10 == 0 || !s.ambushShown) {
                Tags.showTo(rt.p, rt.p, K_AMBUSH, String.format(Locale.ROOT, "AMBUSH READY %.1fs: LMB / X", (s.ambushUntil - now) / 20f), 0xFFFFC94A, 15);
                s.ambushShown = true;
            }
        }
        else if (s.ambushShown) {
            // Cleared once, on the first tick after the window closes or is spent.
            Tags.clear(rt.p, K_AMBUSH);
            s.ambushShown = false;
        }

        // The double copies our walking; when it's removed before its life runs out, someone broke it: Guise and an Ambush
        if (s.dbl != null) {
            SandFigureEntity d = s.dbl;
            if (d.method_31481()) {
                // A double removed while its life is above 1, with us alive, counts as broken.
                // That pays +25 Guise and a 60-tick Ambush, 20 ticks longer than the usual window.
                if (d.life > 1 && rt.p.method_5805()) {
                    guise(rt, 25);
                    s.ambushUntil = now + AMBUSH_WINDOW + 20;
                    rt.level().method_14199(CLAY_BITS, d.method_23317(), d.method_23318() + 1, d.method_23321(), 30, 0.4, 0.6, 0.4, 0.1);
                    rt.deny("They fell for it!");
                }
                // Dropped in every removed case, so the bonus pays at most once per double.
                s.dbl = null;
            }
            else {
                // Only our horizontal input drives the double, capped at length 0.32; with no
                // moveVec it stands still.
                class_243 m = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
                if (m.method_1033() > 0.32) m = m.method_1029().method_1021(0.32);
                d.runVelocity = m;
                if (m.method_1027() < 1e-5) {
                    //standing still: mirror our facing
                    d.method_36456(rt.p.method_36454());
                    d.method_5847(rt.p.method_5791());
                }
            }
        }

        //grow back when Reshape runs out
        if (s.small && now >= s.smallUntil) unshape(rt);

        //the bomb: counts down on its holder and explodes
        if (s.bombOn != null) {
            bombTick(rt, s);
        }
    }

    /**
     * Advances the bomb on its holder, who may be the user. It drops the bomb if the holder is
     * dead or in another world, draws the fuse effects, and at bombAt explodes on the holder and
     * splashes anyone near.
     */
    private void bombTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_1309 holder = s.bombOn;
        if (!holder.method_5805() || holder.method_37908() != rt.p.method_37908()) {
            Tags.clear(holder, K_BOMB);
            s.bombOn = null; //holder died or left our world: drop the bomb
            return;
        }
        // Fuse effects sit 0.35 above the holder's height.
        class_243 top = holder.method_19538().method_1031(0, holder.method_17682() + 0.35, 0);
        if (now % 3 == 0) {
            rt.level().method_14199(ORANGE, top.field_1352, top.field_1351, top.field_1350, 2, 0.1, 0.1, 0.1, 0);
        }
        if (now % 2 == 0) {
            rt.level().method_14199(class_2398.field_11251, top.field_1352, top.field_1351 + 0.15, top.field_1350, 1, 0.03, 0.03, 0.03, 0.01);
        }
        // left counts down in ticks, and the tag refreshes every 5 ticks; at 40 left it reads
        // 2.0s.
        int left = s.bombAt - now;
        if (left > 0 && left % 5 == 0) {
            Tags.show(holder, K_BOMB, String.format(Locale.ROOT, "ORANGE BOMB %.1fs", left / 20f), 0xFFFFC94A, 8);
        }
        // Beeps every 10 ticks, then every 4 ticks at a higher pitch once under 15 left. Near the
        // end that gives beeps at 30, 20, 12, 8 and 4, with none at 10.
        if (left > 0 && left % (left < 15 ? 4 : 10) == 0) {
            rt.soundAt(top, class_3417.field_15204.comp_349(), 1.2f, left < 15 ? 1.8f : 1.2f);
        }
        if (now >= s.bombAt) {
            // bombOn is cleared first, so onDealtHit and onIncoming find no holder while the blast
            // hits below are dealt.
            s.bombOn = null;
            Tags.clear(holder, K_BOMB);
            class_243 c = holder.method_19538().method_1031(0, 1, 0);
            rt.level().method_14199(class_2398.field_11236, c.field_1352, c.field_1351, c.field_1350, 2, 0.3, 0.3, 0.3, 0);
            rt.level().method_14199(ORANGE, c.field_1352, c.field_1351, c.field_1350, 40, 0.6, 0.6, 0.6, 0.1);
            rt.soundAt(c, class_3417.field_15152.comp_349(), 1.2f, 1.1f);
            // Deals 8 damage and 24 stun with flags 80, pushed from the holder's feet, since c is
            // lowered by 1.
            Hit h = Hit.of(rt.p, holder, 8).stun(24).push(1.5, 0.5).flags(80).slot(Slot.ULTIMATE);
            h.origin = c.method_1031(0, -1, 0);
            // A holder who is the user takes a hit with no attacker, of the same damage and stun.
            if (holder == rt.p) {
                Hit self = Hit.of(null, rt.p, 8).stun(24).flags(80);
                self.origin = c;
                Combat.hit(self);
            }
            else Combat.hit(h);
            // Splash: 3 damage to everyone else nearby
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 2.5)) {
                // The holder already took the main blast, and SandFigureEntity doubles are
                // skipped.
                if (e == holder || e instanceof SandFigureEntity) continue;
                Hit splash = Hit.of(rt.p, e, 3).stun(10).push(1.2, 0.3).flags(64).slot(Slot.ULTIMATE);
                splash.origin = c;
                Combat.hit(splash);
            }
        }
    }

    // Holding the bomb ourselves: a qualifying blow we land passes it to the target
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Needs all of these: we hold the bomb, the blow dealt damage and has bit 1 but neither
        // 4096 nor 64, and it isn't on ourselves. The splash hits carry 64, so they can never pass
        // it. Passing leaves bombAt unchanged, so the fuse keeps running.
        if (s.bombOn == rt.p && hit.dealt > 0 && hit.has(1) && !hit.has(4096) && !hit.has(64) && hit.target != rt.p) {
            Tags.clear(rt.p, K_BOMB);
            s.bombOn = hit.target;
            s.bombPasses++;
            rt.soundAt(hit.target.method_19538(), class_3417.field_15197, 1, 0.6f);
        }
    }

    /**
     * Handles a pass-back of the bomb and the Clay Slip; every path returns false.
     */
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();

        // The bomb's holder passes it back to us by hitting us
        if (s.bombOn == hit.attacker && hit.attacker != null && hit.damage > 0 && hit.has(1) && !hit.has(4096)) {
            Tags.clear(hit.attacker, K_BOMB);
            // Unlike onDealtHit, this tests hit.damage, not hit.dealt.
            s.bombOn = rt.p;
            s.bombPasses++;
            rt.sound(class_3417.field_15197, 1, 0.6f);
            if (hit.attacker instanceof class_3222 sp) sp.method_7353(class_2561.method_43470("Passed the orange back!"), true);
        }

        // Clay Slip: a swing during the slip window is halved, we slide behind the attacker and get an Ambush
        if (rt.action instanceof ClaySlip && now < s.slipUntil && hit.attacker != null && hit.has(1) && !hit.has(32) && !hit.has(64)) {
            // Zeroing slipUntil means only the first swing in the window slides off. slipAt lets
            // onDamaged spare the face on this same tick.
            s.slipUntil = 0;
            s.slipAt = now;
            ActionData.of(rt).flag = true; //the slip landed: no whiff recovery
            hit.damage *= 0.5f;
            class_1309 attacker = hit.attacker;
            // The spot is 1.8 blocks behind the attacker along its look with the vertical part
            // zeroed.
            class_243 back = attacker.method_19538().method_1020(new class_243(attacker.method_5720().field_1352, 0, attacker.method_5720().field_1350).method_1029().method_1021(1.8));
            class_243 off = back.method_1020(rt.p.method_19538());
            class_238 box = rt.p.method_5829().method_989(off.field_1352, off.field_1351, off.field_1350);
            rt.level().method_14199(CLAY_BITS, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(), 25, 0.3, 0.5, 0.3, 0.05);
            // Our box, shifted by the same offset, must be free of collisions, and the attacker
            // needs line of sight to a point 1 block above the spot. Failing either, we stay put
            // but still keep the halving and the Ambush.
            if (rt.level().method_8587(rt.p, box) && Hitbox.los(rt.level(), attacker.method_33571(), back.method_1031(0, 1, 0), attacker)) {
                class_243 face = attacker.method_19538().method_1020(back);
                // Gives the yaw from the spot toward the attacker, as atan2(-dx, dz) of the
                // offset.
                float yaw = (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350));
                rt.p.field_13987.method_14363(back.field_1352, back.field_1351, back.field_1350, yaw, 10);
            }
            rt.sound(class_3417.field_37333, 1.5f, 0.6f);
            // A slip opens the usual 40-tick Ambush and adds 10 Guise.
            s.ambushUntil = now + AMBUSH_WINDOW;
            guise(rt, 10);
            return false; //the halved hit still lands
        }
        return false;
    }

    public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // Damage cracks the face, except for the blow Clay Slip just slid off
        if (s.disguised && rt.now() != s.slipAt) {
            peel(rt, true);
            // The 8-tick self-stun starts on the current tick.
            Status.of(rt.p).stun(rt.now(), 8);
        }
    }

    public float speedMult(StandRuntime rt) {
        // Reshape's 15% speed bonus applies only while small.
        return ((State) rt.st()).small ? 1.15f : 1f;
    }

    public float damageTakenMult(StandRuntime rt) {
        // Has two cases: a 10-damage blow lands as 12 while small and as 8 otherwise.
        return ((State) rt.st()).small ? SMALL_TAKEN : CLAY_TAKEN;
    }

    /**
     * Ends Reshape, either from Reshape's followUp or on expiry in tick. The attribute step is
     * skipped when the instance is null.
     */
    static void unshape(StandRuntime rt) {
        State s = (State) rt.st();
        s.small = false;
        class_1324 scale = rt.p.method_5996(class_5134.field_47760);
        if (scale != null) scale.method_6200(SCALE_ID);
        rt.particles(CLAY, rt.p.method_19538().method_1031(0, 0.2, 0), 12, 0.4, 0);
        rt.sound(class_3417.field_37332, 1, 0.6f);
    }

    /**
     * Undoes what the kit leaves on the user, in the world or on the HUD: the scale modifier, the
     * disguise, the ambush tag, a live double and the bomb's tag.
     */
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        class_1324 scale = rt.p.method_5996(class_5134.field_47760);
        if (scale != null) scale.method_6200(SCALE_ID); //drop the Reshape scale
        s.small = false;
        s.disguised = false;
        s.ambushUntil = 0;
        s.ambushShown = false;
        Tags.clear(rt.p, K_AMBUSH);
        // Removing the double and nulling dbl together mean tick never counts this removal as
        // broken.
        if (s.dbl != null) s.dbl.method_31472();
        s.dbl = null;
        if (s.bombOn != null) Tags.clear(s.bombOn, K_BOMB);
        s.bombOn = null;
    }

    // -- moves ------------------------------------------------------------------------------

    /**
     * 6-tick windup in which the ram charges about 1.8 blocks in, then 3.2 blocks: 4 dmg + 14 stun
     * From outside their view (behind): 5 dmg + 20 stun, +10 Guise
     * Ambush adds +2 dmg, +6 stun, guard crush
     * Whiff = 10 recovery
     */
    static final class RamHorn extends Move {
        RamHorn() {
            super("Ram's Horn", 55);
            stamina = 8;
            info = "6-tick windup in which the ram charges about 1.8 blocks in, then 3.2 blocks: 4 dmg + 14 stun."
                    + " From outside their view (behind): 5 dmg + 20 stun, +10 Guise. Ambush adds +2 dmg, +6 stun,"
                    + " guard crush. Whiff = 10 recovery";
        }

        public boolean canStart(StandRuntime rt) {
            return !drawFirst(rt, Slot.HEAVY);
        }

        /**
         * Plays the windup pose; returning true keeps the action running through tick.
         */
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(HORN_WINDUP);
            rt.sound(class_3417.field_39024, 0.6f, 1.4f);
            return true;
        }

        public boolean tick(StandRuntime rt, int t) {
            // The step applies only while Hitbox.first finds nothing within 1.8 blocks ahead, so
            // the ram stops short of the target instead of running into it.
            if (t >= HORN_STEP_FROM && t <= HORN_STEP_TO && Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 1.8, 0.7) == null) {
                class_243 f = rt.flatLook().method_1021(HORN_STEP);
                // Vertical velocity is capped at 0, so the step never lifts the user but lets a
                // fall continue.
                rt.velocity(new class_243(f.field_1352, Math.min(0, rt.p.method_18798().field_1351), f.field_1350));
                if (t == HORN_STEP_FROM) rt.particles(CLAY_BITS, rt.p.method_19538().method_1031(0, 0.1, 0), 6, 0.3, 0.02);
            }
            // At the strike tick, horizontal motion is zeroed.
            if (t == HORN_WINDUP) rt.velocity(new class_243(0, Math.min(0, rt.p.method_18798().field_1351), 0));
            if (t == HORN_WINDUP) {
                rt.anim(4);
                boolean landed = false;
                // The Ambush is read and spent, with its 20 Guise, before the capsule is searched,
                // so a whiff still consumes it.
                boolean ambush = ambushReady(rt);
                if (ambush) {
                    ((State) rt.st()).ambushUntil = 0;
                    guise(rt, 20);
                }
                // The break ends the loop after the first entity, so only that one can be hit,
                // whether or not the hit lands.
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), HORN_REACH, 0.7)) {
                    // Behind means the entity doesn't see us within 90°. Example with an Ambush:
                    // from behind, 5 + min(2, 2.5) = 7 damage and 20 + 6 = 26 stun; from the
                    // front, 4 + 2 = 6 damage and 14 + 6 = 20 stun.
                    boolean behind = !sees(e, rt.p, 90);
                    float dmg = behind ? 5 : 4;
                    int stun = behind ? 20 : 14;
                    int flags = 1;
                    if (ambush) {
                        dmg += Math.min(AMBUSH_MAX, dmg * 0.5f);
                        stun += AMBUSH_STUN;
                        flags |= 8;
                        rt.particles(CLAY_BITS, e.method_19538().method_1031(0, 1, 0), 20, 0.3, 0.1);
                    }
                    Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(behind ? 1.6 : 1.1, 0.2).flags(flags);
                    if (Combat.hit(h)) {
                        landed = true;
                        if (behind) {
                            guise(rt, 10);
                            rt.particles(CLAY_BITS, e.method_19538().method_1031(0, 1, 0), 15, 0.3, 0.1);
                            rt.soundAt(e.method_19538(), class_3417.field_33439, 1.2f, 0.9f);
                        }
                    }
                    break;
                }
                if (!landed) rt.recover(10); //whiffed the horn: 10 ticks of recovery
                else rt.soundAt(rt.p.method_19538(), class_3417.field_33439, 0.8f, 1.2f);
            }
            // The action lasts through tick 13, 8 ticks after the strike.
            return t < HORN_WINDUP + 8;
        }
    }

    /**
     * 20 Guise, 10-tick mold: wear the face of the player you look at (or a stranger's)
     * Your stand goes away; the face drains 8 Guise/s, cracks if hit (8 stun)
     * LMB, X or H (or V) draws the stand first, breaking the face, and gives an Ambush: the next blow gets +50% dmg (max +2), +6 stun, guard crush
     */
    static final class FaceChange extends Move {
        FaceChange() {
            super("Face Change", 60);
            resourceCost = 20;
            off();
            info = "20 Guise, 10-tick mold: wear the face of the player you look at (or a stranger's). Your stand"
                    + " goes away; the face drains 8 Guise/s, cracks if hit (8 stun). LMB, X or H (or V) draws the"
                    + " stand first, breaking the face, and gives an Ambush: the next blow gets +50% dmg (max +2),"
                    + " +6 stun, guard crush";
            selfOnly = true;
        }

        /**
         * A second press while disguised and not busy drops the face quietly. No Ambush follows,
         * since no summon happens.
         */
        public boolean followUp(StandRuntime rt) {
            if (disguised(rt) && !rt.busy()) {
                peel(rt, false);
                return true;
            }
            return false;
        }


        public boolean canStart(StandRuntime rt) {
            // Checked up front so the mold doesn't start without the cost; the Guise is actually
            // spent at tick 10.
            if (rt.resource < 20) {
                rt.deny("Face Change needs 20 Guise");
                return false;
            }
            return true;
        }

        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(10);
            rt.sound(class_3417.field_37333, 1.2f, 0.6f);
            return true;
        }

        public boolean tick(StandRuntime rt, int t) {
            // Clay aura on every other tick of the 10-tick mold.
            if (t < 10 && t % 2 == 0) {
                class_243 c = rt.p.method_19538();
                rt.level().method_14199(CLAY, c.field_1352, c.field_1351 + 0.1, c.field_1350, 6, 0.6, 0.05, 0.6, 0);
            }
            if (t == 10) {
                // If Guise fell below 20 during the mold, the move ends with no face.
                if (!rt.spendResource(20)) return false;
                // The player we look at, else the nearest player within 32 blocks, else a stranger's face
                class_1309 look = findTarget(rt, 24, 20);
                int face = -1;
                if (look instanceof class_1657) face = look.method_5628();
                else {
                    class_3222 near = null;
                    // A squared-distance bound, meaning 32 blocks.
                    double best = 32 * 32;
                    for (class_3222 o : rt.level().method_18456()) {
                        if (o == rt.p || o.method_7325()) continue;
                        double d = o.method_5858(rt.p);
                        if (d < best) {
                            best = d;
                            near = o;
                        }
                    }
                    if (near != null) face = near.method_5628();
                }
                putOn(rt, face);
                rt.slotEffectAt[Slot.SIGNATURE.ordinal()] = rt.now();
                // The face entity is looked up again by its id to print its name.
                rt.deny(face >= 0 ? "You wear " + rt.level().method_8469(face).method_5477().getString() + "'s face" : "You wear a stranger's face");
                // Returning false ends the action on the tick the face goes on.
                return false;
            }
            return true;
        }

        public String label(int hudFlags) {
            // Switches the label from the HUD flags, matching followUp's drop.
            return (hudFlags & FLAG_DISGUISED) != 0 ? "Drop Face" : name;
        }
    }

    /**
     * 25 Guise: a clay double of your true self copies your every step (6 s)
     * You take a free face for 3 s
     * Striking the double bursts it (15 stun + blind) and gives you +25 Guise and an Ambush
     */
    static final class BodyDouble extends Move {
        BodyDouble() {
            super("Body Double", 200);
            resourceCost = 25;
            off();
            info = "25 Guise: a clay double of your true self copies your every step (6 s); you take a free face"
                    + " for 3 s. Striking the double bursts it (15 stun + blind) and gives you +25 Guise and an"
                    + " Ambush";
        }

        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) {
                rt.deny("Body Double needs 25 Guise");
                return false;
            }
            return true;
        }

        /**
         * One-shot: spends 25, spawns the double and returns false, so no action carries on.
         */
        public boolean start(StandRuntime rt) {
            rt.spendResource(25);
            State s = (State) rt.st();
            // Any older double is removed first. Because s.dbl is replaced before the next tick,
            // that removal is never counted as broken.
            if (s.dbl != null) s.dbl.method_31472();
            SandFigureEntity d = Shots.figure(rt, 0);
            // 120 ticks gives the 6 s lifetime.
            d.life = 120;
            d.runVelocity = class_243.field_1353;
            rt.level().method_8649(d);
            s.dbl = d;
            // The free face: no Guise drain for 3 s
            if (!s.disguised) {
                class_3222 near = null;
                double best = 1024;
                for (class_3222 o : rt.level().method_18456()) {
                    if (o == rt.p || o.method_7325()) continue;
                    double dd = o.method_5858(rt.p);
                    if (dd < best) {
                        best = dd;
                        near = o;
                    }
                }
                putOn(rt, near == null ? -1 : near.method_5628());
                s.freeUntil = rt.now() + 60;
            }
            class_243 f = rt.flatLook();
            // Hops sideways, perpendicular to the flat look, with a small lift of 0.15.
            rt.velocity(new class_243(-f.field_1350 * 0.6, 0.15, f.field_1352 * 0.6));
            rt.anim(7);
            rt.sound(class_3417.field_37332, 1.2f, 0.8f);
            return false;
        }
    }

    /**
     * 15 Guise: shrink to 55% size for 5 s (crawl through 1-block gaps, +15% speed, but you take +20% damage instead of the clay body's usual -20%)
     * G again: grow back
     */
    static final class Reshape extends Move {
        Reshape() {
            super("Reshape", 160);
            resourceCost = 15;
            off();
            info = "15 Guise: shrink to 55% size for 5 s (crawl through 1-block gaps, +15% speed, but you take +20%"
                    + " damage instead of the clay body's usual -20%). G again: grow back";
            selfOnly = true;
        }

        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // A second press while small and not busy grows back at once.
            if (s.small && !rt.busy()) {
                unshape(rt);
                return true;
            }
            return false;
        }

        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) {
                rt.deny("Reshape needs 15 Guise");
                return false;
            }
            return true;
        }

        /**
         * One-shot: spends 15, applies the modifier and sets smallUntil 100 ticks ahead, which
         * tick checks for expiry.
         */
        public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            State s = (State) rt.st();
            class_1324 scale = rt.p.method_5996(class_5134.field_47760);
            if (scale != null) {
                scale.method_6200(SCALE_ID); //a re-shape must not stack the attribute
                scale.method_26835(new class_1322(SCALE_ID, -0.45, class_1322.class_1323.field_6330));
            }
            s.small = true;
            s.smallUntil = rt.now() + 100;
            rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
            rt.particles(CLAY, rt.p.method_19538().method_1031(0, 0.2, 0), 16, 0.4, 0);
            rt.sound(class_3417.field_37333, 1.2f, 1.4f);
            return false;
        }

        public String label(int hudFlags) {
            return (hudFlags & FLAG_SMALL) != 0 ? "Grow Back" : name;
        }
    }

    /**
     * 10-tick window: a melee hit is halved and slides off
     * You reappear 1.8 blocks behind the attacker (if there is a clear line) with an Ambush ready for 2 s - your next LMB or X (+10 Guise)
     * Whiff = 14 ticks recovery
     */
    static final class ClaySlip extends Move {
        ClaySlip() {
            super("Clay Slip", 120);
            off();
            info = "10-tick window: a melee hit is halved and slides off; you reappear 1.8 blocks behind the"
                    + " attacker (if there is a clear line) with an Ambush ready for 2 s - your next LMB or X (+10"
                    + " Guise). Whiff = 14 ticks recovery";
        }

        public boolean start(StandRuntime rt) {
            // Resetting ActionData clears the flag onIncoming sets, so each slip starts unlanded;
            // slipUntil opens a 10-tick window.
            ActionData.reset(rt);
            ((State) rt.st()).slipUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_37333, 1.2f, 1f);
            return true;
        }

        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A landed slip sets the flag and ends the action at once with no recovery. Otherwise
            // tick 11 applies 14 ticks of whiff recovery, and the action ends there.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 && !d.flag;
        }
    }

    /**
     * Quiet 5-block dash along your look
     * Keeps your disguise on
     */
    static final class BlendIn extends Move {
        BlendIn() {
            super("Blend In", 60);
            stamina = 8;
            off();
            info = "Quiet 5-block dash along your look; keeps your disguise on";
        }

        public boolean start(StandRuntime rt) {
            rt.motion(1, class_243.field_1353, 0.9, 6);
            // Clay particles appear only when no face is worn.
            if (!disguised(rt)) rt.particles(CLAY, rt.p.method_19538().method_1031(0, 0.1, 0), 6, 0.3, 0);
            rt.sound(class_3417.field_15181, 0.6f, 1.2f);
            return true;
        }

        public boolean tick(StandRuntime rt, int t) {
            // Keeps the action for 6 ticks, the same 6 passed to rt.motion.
            return t < 6;
        }
    }

    /**
     * 12-tick hand-off, 3 blocks: they hold a bomb (2.5 s fuse, 2 s from an Ambush)
     * It explodes on its holder: 8 unblockable dmg, 3 to anyone near
     * Only a melee blow on the other party hands it back; shots can't pass it
     */
    static final class OrangeBomb extends Move {
        OrangeBomb() {
            super("Orange Bomb", 700);
            info = "12-tick hand-off, 3 blocks: they hold a bomb (2.5 s fuse, 2 s from an Ambush). It explodes on"
                    + " its holder: 8 unblockable dmg, 3 to anyone near. Only a melee blow on the other party hands"
                    + " it back; shots can't pass it";
        }

        public boolean canStart(StandRuntime rt) {
            return !drawFirst(rt, Slot.ULTIMATE);
        }

        public boolean start(StandRuntime rt) {
            rt.anim(9);
            rt.windup(12);
            rt.sound(class_3417.field_34376, 1.2f, 0.7f);
            return true;
        }

        public boolean tick(StandRuntime rt, int t) {
            // Orange dust appears at the hand, 1.2 ahead and 1 up, on every third windup tick.
            if (t < 12 && t % 3 == 0) {
                class_243 hand = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1, 0);
                rt.level().method_14199(ORANGE, hand.field_1352, hand.field_1351, hand.field_1350, 2, 0.08, 0.08, 0.08, 0);
            }
            if (t == 12) {
                State s = (State) rt.st();
                // Only the first entity that Hitbox.first finds along the look out to 3 blocks can
                // receive the bomb.
                class_1309 target = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3, 0.8);
                if (target == null) {
                    // A miss costs 20 ticks of recovery and a 200-tick cooldown on the ultimate.
                    rt.recover(20);
                    rt.setCooldown(Slot.ULTIMATE, 200);
                    return false;
                }
                // The Ambush is read before the hand-off hit but cleared only if that hit lands,
                // so a hand-off that doesn't land keeps the window.
                boolean ambush = rt.now() < s.ambushUntil;
                Hit give = Hit.of(rt.p, target, 0.5f).stun(6).flags(224);
                if (!Combat.hit(give)) return false; //the hand-off didn't land: no bomb
                s.ambushUntil = 0;
                s.bombOn = target;
                // The fuse is 40 ticks (2 s) with an Ambush, else 50 (2.5 s). Passing the bomb on
                // never resets bombAt.
                s.bombAt = rt.now() + (ambush ? 40 : 50);
                // Each new bomb restarts the pass count.
                s.bombPasses = 0;
                rt.soundAt(target.method_19538(), class_3417.field_15197, 1.2f, 0.8f);
                if (target instanceof class_3222 sp) {
                    sp.method_7353(class_2561.method_43470("You're holding a bomb! Hit them by hand (melee) to pass it back"), true);
                }
                return false;
            }
            return true;
        }
    }
}
