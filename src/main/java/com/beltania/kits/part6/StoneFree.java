/*
 * Defines a string-fighting combat kit whose eight moves (jab chain, lash, snare, lasso, stitch
 * heal, unravel dodge, swing and net rush) are Move objects registered to slots in the
 * constructor. All per-user data lives in one State object made by newState and fetched through
 * rt.st(). The moves, the hit hooks and tick all read and write that State. tick ages snares
 * through laying, arming, springing or expiry, checks the lasso, and expires snags and senses;
 * onRemove undoes every string, slow, tag and net visual. The number of snares plus a live lasso
 * drives both the damage-taken multiplier and the HUD count. A playbook steers computer-run users,
 * with a custom rule that reels in lassoed targets and lays snares across their approach.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/** Stone Free: a string brawler and trapper. Snares, Stitch Up and the net rush are paid in Thread; every string left
 *  out in the world (snares, the lasso) is a piece of the user's body that isn't there: +6% damage taken each. */
public class StoneFree extends StandKit {

    /**
     * Particle options built from a colour vector and a size. THREAD marks strings being laid or
     * torn, WEB the finisher's rings and FIST the rush blows.
     */
    static final class_2390 THREAD = new class_2390(new Vector3f(0.62f, 0.86f, 0.95f), 0.7f);
    static final class_2390 WEB = new class_2390(new Vector3f(0.70f, 0.92f, 1.0f), 1.2f);
    static final class_2390 FIST = new class_2390(new Vector3f(0.16f, 0.32f, 0.78f), 1.8f);
    static final class_2390 THREAD_GOLD = new class_2390(new Vector3f(0.95f, 0.79f, 0.30f), 0.8f);
    /**
     * ARGB colour with a full alpha byte, shared by the Thread resource bar and every string line
     * this file creates.
     */
    static final int STRING_COLOR = 0xFF9FD8F0;
    /**
     * Modifier id passed to both slow and unslow, so a snag's speed penalty can be taken off again
     * by the same key.
     */
    static final class_2960 SNAG_ID = BatchAUtil.id("stone_free_snag");

    /**
     * Tag keys: each names one text slot on an entity, and the same key is later used to clear
     * that text without touching the others.
     */
    static final String K_OUT = "sf_out", K_SNARE = "sf_snare", K_SENSE = "sf_sense", K_LASSO = "sf_lasso",
            K_STITCH = "sf_stitch", K_ULT = "sf_ult", K_HOLE = "sf_hole", K_SNAG = "sf_snag";

    /**
     * Tick counts at 20 per second, matching the info texts: 12 ticks to arm (0.6 s), 400 ticks of
     * life after arming (20 s), and 80 ticks for the lasso (4 s).
     */
    static final int MAX_SNARES = 3, SNARE_ARM = 12, SNARE_LIFE = 400, LASSO_TICKS = 80;

    /** One trip-wire across the floor, from `from` to `to` (shortened where a block is in the way). Once armed, a knot
     *  body at its middle lets any blow cut it. */
    static final class Snare {
        /**
         * Endpoints are fixed when the snare is laid. armedAt and until are absolute tick times
         * compared against rt.now().
         */
        final class_243 from, to;
        final int armedAt, until;
        /**
         * Set right after construction in StringSnare.start. tick drops a snare whose line is null
         * or reported gone.
         */
        LineEntity line;
        /**
         * Created only once the snare arms. While it is being laid, the line's own listener can
         * still cut it.
         */
        BatchAUtil.Body knot;
        Snare(class_243 a, class_243 b, int armed, int until) { from = a; to = b; armedAt = armed; this.until = until; }
    }

    /** Per-user kit state.
     *  lassoed/lasso: who is on the end of the lasso, and the cord itself.
     *  snagged: who is slowed by string, until when. sensed: whose distance is shown to the user, until when.
     *  webs: the net visuals around each netted foe during the rush. */
    static final class State {
        /**
         * Kept oldest first: StringSnare evicts index 0 when the cap is reached.
         */
        final List<Snare> snares = new ArrayList<>();
        class_1309 lassoed;
        LineEntity lasso;
        /**
         * Absolute tick at which tick ends the lasso.
         */
        int lassoUntil;
        int holeUntil;                               // Unravel's open window
        /**
         * Identity maps keyed by the entity object itself. The values in snagged and sensed are
         * absolute expiry ticks.
         */
        final Map<class_1309, Integer> snagged = new IdentityHashMap<>();
        final Map<class_1309, Integer> sensed = new IdentityHashMap<>();
        /**
         * One net visual per netted foe. It is replaced if the same foe is netted again, and it is
         * removed by clearWebs or when its target is gone.
         */
        final Map<class_1309, StringNetLook> webs = new IdentityHashMap<>();
    }

    public StoneFree() {
        super("stone_free", "Stone Free");
        rig = RigFamily.HUMANOID;
        palette = new int[] { 0x2F5D9E, 0x9FD8F0, 0xF2C94C, 0xD8F6FF };
        resourceName = "Thread"; resourceColor = STRING_COLOR;
        resourceHow = "Thread is the stand's body unravelled and wound back: +3 per jab that lands, +5 per String Lash, "
                + "+12 when a snare springs, +6 when one comes back unsprung. Spend it on String Snare (15), Stitch Up "
                + "(20) and String Net Rush (55). Every string out (snares, lasso) is a piece of you missing: +6% "
                + "damage taken each.";
        role = "String brawler / trapper";
        canonStats = "ABCACA";
        user = "Jolyne Cujoh"; part = 6;
        plan = "Lay tripwire strings across the ways in, lasso whoever runs and reel them into Ora range, stitch up "
                + "between exchanges - but every string you leave out is a piece of your body that isn't there.";
        set(Slot.JAB, new ChainJab("Ora Ora", 3, 5,
                Strike.of(1.4f).reach(3.0).stun(6).sound(class_3417.field_14840, 1.1f),
                Strike.of(1.5f).reach(3.0).stun(6).sound(class_3417.field_14840, 1.2f),
                Strike.of(2.1f).reach(3.1).stun(12).push(0.7).sound(class_3417.field_14999, 1.0f))
                .info("3 punches, 3 reach: 1.4 / 1.5 / 2.1 dmg (6 / 6 / 12 stun). +3 Thread per hit"));
        set(Slot.HEAVY, new StringLash());
        set(Slot.SIGNATURE, new StringSnare());
        set(Slot.SPECIAL_1, new Lasso());
        set(Slot.SPECIAL_2, new StitchUp());
        set(Slot.DEFENSIVE, new Unravel());
        set(Slot.MOBILITY, new StringSwing());
        set(Slot.ULTIMATE, new NetRush());
    }

    /**
     * Each user gets a fresh State, and every rt.st() cast in this file assumes this type.
     */
    @Override public Object newState() { return new State(); }
    /**
     * Starting at 60 leaves enough Thread for the 55-cost Net Rush straight away.
     */
    @Override public float startResource() { return 60f; }

    // ---- string accounting -----------------------------------------------------------------------------------------

    static boolean lassoing(StandRuntime rt) {
        // A lasso counts only while both fields are set and the cord is not reported gone. A cord
        // removed elsewhere stops counting at once, even before tick clears the fields.
        State s = (State) rt.st();
        return s.lassoed != null && s.lasso != null && !s.lasso.method_31481();
    }

    static int stringsOut(StandRuntime rt) {
        State s = (State) rt.st();
        // Every snare in the list counts, whether still being laid or armed, plus one for a live
        // lasso.
        return s.snares.size() + (lassoing(rt) ? 1 : 0);
    }

    /**
     * Bit 1 tells the HUD a lasso is live; Lasso.label reads it to switch the name to Reel In.
     */
    @Override public int hudFlags(StandRuntime rt) { return lassoing(rt) ? 1 : 0; }
    @Override public int extra(StandRuntime rt) { return stringsOut(rt); }
    /**
     * Example: two snares and a lasso make 3 strings, so 1 + 0.06 × 3 = 1.18, which is 18% more
     * damage taken.
     */
    @Override public float damageTakenMult(StandRuntime rt) { return 1 + 0.06f * stringsOut(rt); }

    /** Take a snare's string out of the world. `why` narrates it (null = removed quietly). */
    static void removeSnare(StandRuntime rt, Snare sn, String why) {
        // The knot is removed first and the field nulled. The snare stays in s.snares; each caller
        // takes it out of the list itself.
        BatchAUtil.remove(sn.knot); sn.knot = null;
        if (sn.line != null && !sn.line.method_31481()) {
            // The narration is attached to the line just before the line is discarded.
            if (why != null) Tags.show(sn.line, K_SNARE, why, 0xFFF0F0F0, 16);
            sn.line.method_31472();
        }
        sn.line = null;
    }

    /** Drop the lasso: release the tether, clear the tag, optionally narrate why, and remove the cord. */
    static void endLasso(StandRuntime rt, String why) {
        State s = (State) rt.st();
        class_1309 t = s.lassoed;
        if (t != null) {
            Status st = Status.peek(t);
            // The tether is cleared only when its line id matches this cord, so a tether from
            // another source on the same target is left in place.
            if (st != null && st.tether != null && s.lasso != null && st.tether.lineId == s.lasso.method_5628())
                st.tether = null;
            Tags.clear(t, K_LASSO);
            // The narration is shown only if the target is still alive, after the old lasso tag
            // has been cleared.
            if (why != null && t.method_5805()) Tags.show(t, K_LASSO, why, 0xFFF0F0F0, 16);
        }
        if (s.lasso != null && !s.lasso.method_31481()) s.lasso.method_31472();
        // Both fields are nulled last, so lassoing() is false from here on.
        s.lasso = null; s.lassoed = null;
    }

    /** Stuck in her thread: slowed by 30% for `ticks`. */
    static void snag(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        // A repeat snag overwrites the expiry, so the 30% slow restarts from now rather than
        // stacking duration.
        s.snagged.put(e, rt.now() + ticks);
        BatchAUtil.slow(e, SNAG_ID, -0.3);
        // The tag lasts at most 20 ticks even for longer snags; tick clears it at expiry in any
        // case.
        Tags.show(e, K_SNAG, "SNAGGED IN STRING", 0xFF7CC8FF, Math.min(ticks, 20));
    }

    /** She can feel where they are: their distance is shown to her for `ticks`. */
    static void sense(StandRuntime rt, class_1309 e, int ticks) { ((State) rt.st()).sensed.put(e, rt.now() + ticks); }

    // ---- the tick: snares, lasso, release -----------------------------------------------------------------------

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // Snares: arming ticks, then a foot catching it. Iterate a copy: springing or cutting removes from the list.
        for (Snare sn : new ArrayList<>(s.snares)) {
            // The copy can still hold a snare that has since left the live list, so such an entry
            // is skipped.
            if (!s.snares.contains(sn)) continue;
            // A string that was removed or cut elsewhere is simply forgotten, with no refund.
            if (sn.line == null || sn.line.method_31481()) { s.snares.remove(sn); continue; }
            // Expiry comes before the arming and catch checks, so an expired snare can never
            // spring.
            if (now >= sn.until) {
                removeSnare(rt, sn, "THE STRING WINDS BACK");
                // This refund only happens on expiry. Snares that are cut, sprung or evicted give
                // nothing back.
                rt.addResource(6);                           // some Thread back for a snare that never sprang
                s.snares.remove(sn);
                continue;
            }
            // During the 12 laying ticks the snare cannot catch anyone, and every third tick it
            // shows a thread puff at a varying point along the string.
            if (now < sn.armedAt) {                          // still being laid
                if (now % 3 == 0) {
                    class_243 pos = sn.from.method_35590(sn.to, rt.p.method_59922().method_43058());
                    level.method_14199(THREAD, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0.02, 0.02, 0.02, 0);
                }
                continue;
            }
            // This runs once, on the first armed tick: the line switches from its laying look
            // (state 4) to state 0, and a knot body of radius 0.35 is placed 0.3 below the
            // string's middle.
            if (sn.knot == null) {                           // armed: from now on any blow on the knot cuts it
                sn.line.setVisualState(0);
                sn.knot = BatchAUtil.body(rt, sn.from.method_35590(sn.to, 0.5).method_1031(0, -0.3, 0), 0.35f,
                        (by, tags) -> cutSnare(rt, sn));
            }
            if (now % 25 == 0) {
                class_243 pos = sn.from.method_35590(sn.to, 0.5);
                level.method_14199(class_2398.field_11207, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0.3, 0, 0.3, 0);
            }
            // Someone walks into it. Opposing fighters only - teammates don't spring it.
            class_1309 caught = null;
            // The sphere is centred on the middle with radius half the length plus 1.5; a full
            // 4-block string searches 3.5 blocks. Each candidate is then tested against the
            // segment itself with a 0.12 margin, and the first opposing fighter found is caught.
            for (class_1309 e : Hitbox.sphere(level, rt.p, sn.from.method_35590(sn.to, 0.5), sn.from.method_1022(sn.to) / 2 + 1.5))
                if (BatchAUtil.fighter(e) && !BatchAUtil.teammate(rt, e)
                        && Hitbox.segmentTouches(e.method_5829(), sn.from, sn.to, 0.12)) { caught = e; break; }
            // springSnare never removes the snare from the list, so it is removed here.
            if (caught != null) { springSnare(rt, sn, caught); s.snares.remove(sn); }
        }

        // Lasso: break on death, a lost cord, time-out or distance.
        if (s.lassoed != null) {
            class_1309 t = s.lassoed;
            // The lasso ends when the target dies, the cord is lost, time runs out, or the target
            // gets more than 16 blocks away. Otherwise the countdown tag is refreshed every 10
            // ticks.
            if (!BatchAUtil.alive(t, rt) || s.lasso == null || s.lasso.method_31481() || now >= s.lassoUntil
                    || t.method_5739(rt.p) > 16) endLasso(rt, "THE LASSO SLIPS");
            else if (now % 10 == 0) Tags.show(t, K_LASSO, "LASSOED " + BatchAUtil.secs(s.lassoUntil - now), 0xFF7CC8FF, 15);
        }

        // Snags run out.
        for (Iterator<Map.Entry<class_1309, Integer>> it = s.snagged.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            // A snag ends on expiry or on the target's death, and both the slow and the tag are
            // undone before the entry is dropped.
            if (now >= e.getValue() || !e.getKey().method_5805()) { BatchAUtil.unslow(e.getKey(), SNAG_ID); Tags.clear(e.getKey(), K_SNAG); it.remove(); }
        }
        // Sensed foes: their distance is shown to her until the sense runs out.
        for (Iterator<Map.Entry<class_1309, Integer>> it = s.sensed.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next(); class_1309 v = en.getKey();
            // An expired or dead entry is dropped without showing anything more. Live ones are
            // refreshed every 10 ticks with the distance rounded to whole blocks.
            if (now >= en.getValue() || !v.method_5805()) { Tags.clear(v, K_SENSE); it.remove(); continue; }
            if (now % 10 == 0)
                Tags.showTo(rt.p, v, K_SENSE, "FELT THROUGH THE STRING " + Math.round(v.method_5739(rt.p)) + "m", 0xFF7CC8FF, 15);
        }

        // The warning uses the same 6% per string as damageTakenMult; for example, 2 strings read
        // "+12%".
        int out = stringsOut(rt);
        if (now % 10 == 0 && out > 0) Tags.show(rt.p, K_OUT, "STRING OUT x" + out + ": +" + (6 * out) + "% DMG TAKEN", 0xFF7CC8FF, 15);
    }

    static void cutSnare(StandRuntime rt, Snare sn) {
        State s = (State) rt.st();
        // remove returns false if the snare is already gone, so a cut from both the knot and the
        // line listener acts only once.
        if (!s.snares.remove(sn)) return;
        class_243 at = sn.from.method_35590(sn.to, 0.5);
        removeSnare(rt, sn, "STRING CUT");
        rt.soundAt(at, class_3417.field_14983, 1.0f, 1.4f);
    }

    static void springSnare(StandRuntime rt, Snare sn, class_1309 e) {
        // Sounds and particles play where the victim stands, even if the hit does not land.
        class_243 at = e.method_19538();
        rt.soundAt(at, class_3417.field_14674, 1.4f, 0.8f);
        rt.soundAt(at, class_3417.field_14626.comp_349(), 1.0f, 1.6f);
        // The hit's origin is set to the string's middle, not the user's position.
        Hit h = Hit.of(rt.p, e, 1.5f).slot(Slot.SIGNATURE).stun(8).flags(32);
        h.origin = sn.from.method_35590(sn.to, 0.5);
        // The root, snag, sense, tag and the +12 Thread only follow a hit that Combat accepts; the
        // string is consumed either way.
        if (Combat.hit(h)) {
            Status.of(e).root(rt.now(), 15);
            snag(rt, e, 40);
            sense(rt, e, 80);
            Tags.show(e, K_SNARE, "TRIPPED A STRING!", 0xFF7CC8FF, 20);
            rt.addResource(12);
        }
        rt.level().method_14199(THREAD, at.field_1352, at.field_1351 + 0.3, at.field_1350, 16, 0.4, 0.2, 0.4, 0.02);
        removeSnare(rt, sn, null);
    }

    // ---- hook seams ------------------------------------------------------------------------------------------------

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 4096 or 64 never earn Thread. Otherwise +3 comes only from flag-1
        // hits made while the current action is a ChainJab.
        if (hit.has(4096) || hit.has(64)) return;
        if (rt.action instanceof ChainJab && hit.has(1)) rt.addResource(3);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();

        // UNRAVEL: a blow goes THROUGH her. Half damage, half stun, a step sideways, and (if it was a close-range
        // blow) the attacker snagged. Put it up for the thing you can see coming.
        if (rt.action instanceof Unravel && now < s.holeUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window makes the hole absorb exactly one blow.
            s.holeUntil = 0;
            // Unravel.tick reads this flag to skip whiff recovery and run its three-tick tail.
            ActionData.of(rt).flag = true;                   // the hole is spent - the move's tick sees a hit, not a whiff
            hit.damage *= 0.5f;
            // Integer division rounds down: stun 7 becomes 3.
            hit.stun /= 2;
            class_243 at = rt.p.method_19538().method_1031(0, 1, 0);
            rt.level().method_14199(THREAD, at.field_1352, at.field_1351, at.field_1350, 18, 0.35, 0.5, 0.35, 0.03);
            rt.sound(class_3417.field_14983, 1.2f, 1.2f);
            Tags.show(rt.p, K_HOLE, "IT WENT THROUGH A HOLE", 0xFF7CC8FF, 16);
            class_1309 a = hit.attacker;
            // Shots and blows through another entity don't snag; a direct blow from within 5 does.
            boolean shot = hit.has(2) || hit.via != null && hit.via != a;
            // Only a direct blow from an attacker other than the user, within 5 blocks, gets
            // snagged, for 30 ticks.
            if (!shot && a != null && a != rt.p && a.method_5739(rt.p) < 5.0f) snag(rt, a, 30);
            // Slip sideways, perpendicular to where the blow came from.
            class_243 from = rt.p.method_19538().method_1020(hit.origin);
            // Rotating the horizontal incoming direction (x, z) to (−z, x) gives a sideways axis.
            class_243 side = new class_243(-from.field_1350, 0, from.field_1352);
            // When the blow comes from exactly her position, the vector is near zero, so the axis
            // falls back to the perpendicular of where she looks.
            if (side.method_1027() < 1.0e-4) side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
            side = side.method_1029();
            // A random sign picks which side she slips to.
            if (rt.p.method_59922().method_43056()) side = side.method_1021(-1);
            double dist = BatchAUtil.safeDistance(rt.level(), rt.p.method_19538(), side, 2.0);
            // Speed is a quarter of the clear distance, capped at 0.5: with the full 2 blocks
            // clear it is 0.5, and with 1 block clear it is 0.25.
            class_243 hop = side.method_1021(Math.min(0.5, dist * 0.25));
            // The hop is applied one tick later, with a 0.2 upward kick.
            rt.schedule(1, () -> rt.velocity(new class_243(hop.field_1352, 0.2, hop.field_1350)));
        }
        // The hook always returns false; Unravel only alters damage and stun.
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Each string is removed quietly. The list is cleared afterwards rather than during the
        // loop.
        for (Snare sn : s.snares) removeSnare(rt, sn, null);
        s.snares.clear();
        endLasso(rt, null);
        // Every slow is undone, so no snag outlives the kit.
        for (class_1309 e : s.snagged.keySet()) { BatchAUtil.unslow(e, SNAG_ID); Tags.clear(e, K_SNAG); }
        s.snagged.clear();
        for (class_1309 e : s.sensed.keySet()) Tags.clear(e, K_SENSE);
        s.sensed.clear();
        clearWebs(s);
        s.holeUntil = 0;
        // StitchUp sets this root each tick, so it is reset here too.
        rt.status().kitRoot = false;
        // These tags on the user are cleared only when rt.p.method_14239() is false.
        if (!rt.p.method_14239()) { Tags.clear(rt.p, K_OUT); Tags.clear(rt.p, K_STITCH); Tags.clear(rt.p, K_ULT); }
    }

    // ---- moves -----------------------------------------------------------------------------------------------------

    /** HEAVY - the whip: a string line out to the first block (or 6 blocks open) that drags the first foe on it
     *  toward her and cuts strings it crosses. */
    static final class StringLash extends Move {
        StringLash() { super("String Lash", 80); stamina = 8; info = "7-tick windup: the arm unravels into a 6-block "
                + "string whip - 2.9 dmg, 12 stun, the target dragged 1.5 blocks toward you. Cuts strings it crosses. "
                + "+5 Thread. Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // The reset keeps flag from a previous move from looking like a hit.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_15226, 1.0f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            // During the 7-tick windup, thread appears 1.4 blocks ahead on even ticks.
            if (t < 7 && t % 2 == 0) {
                class_243 at = rt.origin().method_1019(rt.look().method_1021(1.4));
                rt.level().method_14199(THREAD, at.field_1352, at.field_1351, at.field_1350, 2, 0.1, 0.1, 0.1, 0);
            }
            // Everything happens on the single tick t == 7: the line, the string cut along it, the
            // target search and the hit.
            if (t == 7) {
                rt.anim(14);
                class_243 from = rt.origin(), look = rt.look();
                LineEntity whip = Shots.line(rt, 4, STRING_COLOR);
                // The whip stops at the first block within 6; with nothing in the way it reaches
                // the full 6.
                class_243 wall = Hitbox.blockHit(rt.level(), from, look, 6, rt.p);
                class_243 tip = wall != null ? wall : from.method_1019(look.method_1021(6));
                whip.startAt(rt.p, 1.25f).endAt(tip);
                whip.life = 6;
                Shots.addLine(rt, whip);
                // Strikes everything along the whip with tags 1025. That includes 1024, which
                // shares a bit with the lasso's 0x404 test, so a lash through a lasso cord snaps
                // it in one blow.
                LineEntity.strikeAlong(rt.level(), from, tip, 0.5, rt.p, 1025);
                // The target search always reaches 6 blocks with a 0.7 radius, even when a wall
                // cut the visible whip shorter.
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, look, 6, 0.7);
                rt.sound(class_3417.field_14596, 1.2f, 0.6f);
                if (e != null) {
                    class_243 toMe = rt.p.method_19538().method_1020(e.method_19538());
                    // Pushed 1.5 along the vector toward her, so the target is dragged in.
                    Hit h = Hit.of(rt.p, e, 2.9f).stun(12).push(1.5).dir(toMe).flags(1);
                    if (Combat.hit(BatchAUtil.safe(h))) {
                        data.flag = true;
                        rt.addResource(5);
                        rt.soundAt(e.method_19538(), class_3417.field_14706, 1.0f, 1.3f);
                    }
                }
                // A miss, or a hit Combat rejects, adds 14 recovery ticks.
                if (!data.flag) rt.recover(14);
            }
            // The move runs through t = 16.
            return t < 17;
        }
    }

    /** SIGNATURE - the trap floor. A 4-block string across the ground at shin height, laid where she aims, across
     *  her line of sight. Up to 3 at once; the oldest winds back when a fourth is laid. */
    static final class StringSnare extends Move {
        StringSnare() { super("String Snare", 40); stamina = 4; resourceCost = 15; info = "15 Thread: a 4-block string "
                + "across the floor where you aim (12 blocks, at shin height, across your line of sight; not within 2.5 "
                + "of a foe). Arms in 0.6 s, lasts 20 s, up to 3. A foe who walks into it: 1.5 dmg, rooted 0.75 s, "
                + "SNAGGED (-30% speed) 2 s, and you feel where they are for 4 s; +12 Thread. Any blow on the string "
                + "cuts it"; }
        @Override public boolean canStart(StandRuntime rt) {
            // A cheap pre-check; the cost is actually paid in start.
            if (rt.resource < 15) { rt.deny("Needs 15 Thread"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(8);
            // The aim point comes from BatchAUtil.aimFloor with 12 and 5.
            class_243 aim = BatchAUtil.aimFloor(rt, 12, 5);
            // A denial here spends nothing and puts only a 10-tick cooldown on the slot.
            if (BatchAUtil.foeNear(rt, aim, 2.5)) { rt.deny("Too close to them - string it ahead of them"); rt.setCooldown(Slot.SIGNATURE, 10); return false; }
            // Pays first, then evicts the oldest snare while three exist. Evicted snares get no
            // refund, unlike expired ones.
            rt.spendResource(15);
            while (s.snares.size() >= MAX_SNARES) removeSnare(rt, s.snares.remove(0), "THE STRING WINDS BACK");
            // Lay it ACROSS her line of sight, 2 blocks each way from the aim point, stopping at blocks.
            class_243 fwd = rt.flatLook();
            // Rotating the horizontal look (x, z) to (−z, x) lays the string across the line of
            // sight.
            class_243 across = new class_243(-fwd.field_1350, 0, fwd.field_1352);
            class_243 mid = aim.method_1031(0, 0.4, 0);          // shin height: fighters walk into it
            // Each end defaults to 2 blocks either side of the middle, raised 0.4 above the aim
            // point.
            class_243 left = mid.method_1019(across.method_1021(2.0)), right = mid.method_1020(across.method_1021(2.0));
            // Each half is ray-cast separately, so a wall on one side shortens only that half.
            class_243 hl = Hitbox.blockHit(rt.level(), mid, across, 2.0, rt.p);
            class_243 hr = Hitbox.blockHit(rt.level(), mid, across.method_1021(-1), 2.0, rt.p);
            if (hl != null) left = hl;
            if (hr != null) right = hr;
            // Example: laid at tick 1000, it arms at 1012 and winds back at 1412.
            Snare sn = new Snare(left, right, rt.now() + SNARE_ARM, rt.now() + SNARE_ARM + SNARE_LIFE);
            LineEntity string = Shots.line(rt, 0, STRING_COLOR);
            string.startAt(left).endAt(right);
            string.setVisualState(4);
            // One hit point: the first blow that reaches the line triggers the listener, which
            // cuts it.
            string.hp = 1;
            string.listener = (line, by, tags) -> cutSnare(rt, sn);
            Shots.addLine(rt, string);
            sn.line = string;
            s.snares.add(sn);
            rt.sound(class_3417.field_14859, 1.0f, 1.2f);
            // Returning false ends the move at once; the snare then lives on in State.
            return false;
        }
    }

    /** SPECIAL_1 - the lasso. Throw the string; the first foe it reaches is tethered for 4 s (held within 7 blocks),
     *  and a second press reels them in with a pull toward her. The cord takes 3 blows, or one cut or burn. */
    static final class Lasso extends Move {
        Lasso() { super("Lasso", 120); stamina = 8; info = "6-tick windup, 11-block string: the first foe is lassoed "
                + "for 4 s (0.5 dmg; can't get more than 7 blocks away). R again: Reel In - pulled 4 blocks toward "
                + "you, 1.2 dmg, 10 stun; the lasso is spent. The string snaps after 3 blows (one cut or burn)"; }
        @Override public boolean followUp(StandRuntime rt) {
            // Works only while a lasso is live; otherwise the press is not taken as a follow-up.
            if (!lassoing(rt)) return false;
            State s = (State) rt.st();
            class_1309 t = s.lassoed;
            class_243 toMe = rt.p.method_19538().method_1020(t.method_19538());
            // The pull is the distance minus 1.5, clamped to 0..4. At 7 blocks it is 4 (capped
            // from 5.5), at 3 blocks it is 1.5, and at 1 block it is 0.
            Hit h = Hit.of(rt.p, t, 1.2f).via(s.lasso).stun(10).push(Math.min(4, Math.max(0, toMe.method_1033() - 1.5)), 0.25)
                    .dir(toMe).flags(32);
            Combat.hit(BatchAUtil.safe(h));
            rt.anim(8);
            rt.sound(class_3417.field_15093, 1.4f, 0.8f);
            Tags.show(t, K_LASSO, "REELED IN", 0xFF7CC8FF, 14);
            // No narration, since REELED IN was just shown.
            endLasso(rt, null);                              // the string is consumed by the reeling
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // The reset clears obj and flag; obj then holds the cord until a catch nulls it.
            ActionData data = ActionData.reset(rt);
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_14596, 1.0f, 0.8f);
            LineEntity cord = Shots.line(rt, 0, STRING_COLOR);
            // The cord starts 0.5 ahead of the origin and grows during the windup.
            cord.startAt(rt.p, 1.25f).endAt(rt.origin().method_1019(rt.look().method_1021(0.5)));
            cord.life = 12;
            Shots.addLine(rt, cord);
            data.obj = cord;
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            LineEntity cord = data.obj instanceof LineEntity l ? l : null;
            class_243 from = rt.origin();
            // The tip grows linearly to 11 blocks by t = 6; at t = 3 it reaches 5.5.
            if (t <= 6 && cord != null && !cord.method_31481()) cord.endAt(from.method_1019(rt.look().method_1021(11.0 * t / 6)));
            if (t == 6) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 11, 0.6);
                // A catch needs a fighter as the first entity within 11 blocks, and a cord still
                // present.
                if (e != null && cord != null && !cord.method_31481() && BatchAUtil.fighter(e)) {
                    Hit h = Hit.of(rt.p, e, 0.5f).via(cord).stun(6).flags(32);
                    if (Combat.hit(h)) {
                        // This must run before the new fields are set, since endLasso nulls
                        // s.lasso and s.lassoed.
                        endLasso(rt, null);                  // a new lasso replaces any old one
                        State s = (State) rt.st();
                        cord.life = 0;
                        cord.endAt(e, e.method_17682() * 0.55f);
                        cord.hp = 3;                                      // three blows, or one cut or burn, and it's gone
                        cord.listener = (line, by, tags) -> {
                            // Any blow whose tags share a bit with 0x404 costs all 3 hit points;
                            // any other blow costs 1.
                            line.hp -= (tags & 0x404) != 0 ? 3 : 1;
                            rt.soundAt(line.method_19538(), class_3417.field_14628, 1.0f, 1.4f);
                            if (line.hp <= 0) endLasso(rt, "STRING CUT");
                        };
                        s.lassoed = e;
                        s.lasso = cord;
                        s.lassoUntil = rt.now() + LASSO_TICKS;
                        // The tether holds the target within 7 blocks and carries the cord's id,
                        // which endLasso checks before clearing it.
                        Status.of(e).tether = new Status.Tether(rt.p, 7, cord.method_5628());
                        Tags.show(e, K_LASSO, "LASSOED " + BatchAUtil.secs(LASSO_TICKS), 0xFF7CC8FF, 15);
                        rt.sound(class_3417.field_15062, 1.4f, 1.0f);
                        data.obj = null;                     // caught: no whiff recovery
                    }
                } else if (cord != null) cord.life = 4;      // missed cleanly: the string retracts
                // obj is still set on a miss, on a non-fighter, or on a rejected hit, so 8
                // recovery ticks follow.
                if (data.obj != null) rt.recover(8);         // nothing caught: whiff recovery
            }
            // The move lasts through t = 9, whether or not anything was caught.
            return t < 10;
        }
        /**
         * Reads bit 1 of the value set by hudFlags.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Reel In" : name; }
    }

    /** SPECIAL_2 - 16 ticks standing still, then a heal for herself or a nearby teammate. The Thread is only spent
     *  when the stitching completes. */
    static final class StitchUp extends Move {
        StitchUp() { super("Stitch Up", 300); selfOnly = true; resourceCost = 20; info = "20 Thread, 16 ticks standing "
                + "still (STITCHING over you): heal 3 yourself, or 4.5 to a teammate within 4 instead. Interrupted = "
                + "nothing spent. Shares the 6 HP / 15 s heal budget"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Needs 20 Thread"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            Tags.show(rt.p, K_STITCH, "STITCHING", 0xFF7CC8FF, 18);
            rt.sound(class_3417.field_15226, 1.0f, 1.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // Set every tick, so the user stays rooted for the whole channel; both t == 16 and end
            // release it.
            rt.status().kitRoot = true;
            if (t % 4 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 0.9, 0);
                rt.level().method_14199(THREAD, at.field_1352, at.field_1351, at.field_1350, 3, 0.2, 0.25, 0.2, 0);
                rt.sound(class_3417.field_14628, 0.6f, 1.8f);
            }
            if (t == 16) {
                rt.status().kitRoot = false;
                Tags.clear(rt.p, K_STITCH);
                // Thread may have changed since canStart. If it is now short, the stitch ends with
                // no heal and nothing spent.
                if (!rt.spendResource(20)) return false;
                class_1309 mate = null;
                // The first teammate found within 4 blocks takes the heal instead of the user.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 4))
                    if (BatchAUtil.teammate(rt, e)) { mate = e; break; }
                if (mate != null) {
                    Status.heal(mate, 4.5f);
                    Tags.show(mate, K_STITCH, "STITCHED UP", 0xFF7CC8FF, 20);
                } else Status.heal(rt.p, 3);
                rt.sound(class_3417.field_15226, 1.2f, 1.0f);
                // Stamped only on a completed stitch, not when it starts.
                rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();   // mark when the effect actually landed
                return false;
            }
            return true;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            // On a normal finish the tag was already cleared at t == 16.
            if (interrupted) Tags.clear(rt.p, K_STITCH);
        }
    }

    /** DEFENSIVE - Unravel, open for 10 ticks: the next blow passes through a hole in her (see onIncoming). A whiff
     *  costs 14 ticks of recovery. */
    static final class Unravel extends Move {
        Unravel() { super("Unravel", 110); info = "10-tick window: the next hit (not binds or ultimates) passes "
                + "through a hole in you - half damage, half stun, and you slip about 2 blocks sideways. A blow from "
                + "within 5: the attacker is SNAGGED (-30% speed) 1.5 s. Whiff = 14 recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // Resets flag so only a hit during this window extends the move; the window runs from
            // now until now + 10.
            ActionData.reset(rt);
            ((State) rt.st()).holeUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14983, 0.8f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            // Thread appears ahead of her every third tick while the window is open.
            if (t <= 10 && t % 3 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0));
                rt.level().method_14199(THREAD, at.field_1352, at.field_1351 + 1.0, at.field_1350, 3, 0.2, 0.4, 0.2, 0);
            }
            // Checked once, on the first tick after the window closes.
            if (t == 11 && !data.flag) rt.recover(14);
            // With a hit the move runs to t = 13; otherwise it ends after t = 10.
            return t <= 10 || (data.flag && t < 14);          // open; then a short tail after a hit
        }
        /**
         * Zeroed on any ending, so a later hit can't use a stale window.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).holeUntil = 0; }
    }

    /** MOBILITY - String Swing: held, a string to the aimed block (16 blocks) reels her in; with nothing to catch
     *  she hops forward instead. */
    static final class StringSwing extends Move {
        StringSwing() { super("String Swing", 70); stamina = 10; input = "hold"; info = "Hold: a string to "
                + "the block you aim at (16 blocks) reels you in. Nothing to catch: a 4-block hop forward"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData data = ActionData.reset(rt);
            // The ray runs 16 blocks from rt.p.method_33571() along the look.
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 16, rt.p);
            rt.anim(9);
            // No block was hit: the move hops and ends at once, with no line.
            if (r.method_17783() == class_239.class_240.field_1333) {
                class_243 fwd = rt.flatLook();
                double far = BatchAUtil.safeDistance(rt.level(), rt.p.method_19538(), fwd, 4.0);
                // Horizontal speed is 0.28 per clear block, capped at 1.0: 4 clear blocks give 1.0
                // (1.12 capped), and 2 give 0.56.
                rt.velocity(new class_243(fwd.field_1352 * Math.min(1.0, far * 0.28), 0.45, fwd.field_1350 * Math.min(1.0, far * 0.28)));
                rt.sound(class_3417.field_15181, 1.0f, 1.2f);
                return false;
            }
            data.point = r.method_17784();
            LineEntity cord = Shots.line(rt, 6, STRING_COLOR);
            cord.startAt(rt.p, 1.25f).endAt(data.point);
            Shots.addLine(rt, cord);
            data.obj = cord;
            rt.sound(class_3417.field_14596, 1.2f, 1.1f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            // The swing stops with no point, after 40 ticks, or once the key is released; release
            // only counts after tick 2.
            if (data.point == null || t > 40 || (t > 2 && !rt.isHeld(rt.actionSlot.key))) return false;
            class_243 to = data.point.method_1020(rt.p.method_19538().method_1031(0, 1, 0));
            // Stops within 1.5 blocks of the anchor, measured from one block above the feet.
            if (to.method_1033() < 1.5) return false;
            // The motion toward the anchor is started once, on the first tick, for up to 40 ticks.
            if (t == 1) rt.motion(3, data.point, 1.15, 40);
            // Kept at zero on every swing tick and again in end.
            rt.p.field_6017 = 0;
            return true;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // The line is discarded here, whatever way the swing ended.
            if (ActionData.of(rt).obj instanceof LineEntity l) l.method_31472();
            rt.p.field_6017 = 0;
            rt.stopMotion();
        }
    }

    /** ULTIMATE - String Net Rush. A string net over a cone binds every foe it hits (rooted), then an Ora rush lands
     *  on everyone netted, ending in a throwing finisher. */
    static final class NetRush extends Move {
        NetRush() { super("String Net Rush", 800); resourceCost = 55; info = "55 Thread, 12-tick windup (ORA ORA ORA! "
                + "over you, the net weaving in front): a string net over a 5-block, 80-degree cone - 1 dmg and bound "
                + "(rooted 1 s). Then an Ora rush on everyone netted: 8 x 0.9 and a 1.5 finisher that throws them 2 "
                + "blocks. 9.7 dmg at most; the rush can be guarded, the net can't. A cut or burning blow on the net "
                + "frees no one - get out of the cone"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 55) { rt.deny("Needs 55 Thread"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData data = ActionData.reset(rt);
            // A fresh list of netted foes is shared between the net tick and the rush ticks.
            data.obj = new ArrayList<class_1309>();
            rt.anim(7);
            rt.windup(12);
            Tags.show(rt.p, K_ULT, "ORA ORA ORA!", 0xFF7CC8FF, 16);
            rt.sound(class_3417.field_15226, 1.4f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            @SuppressWarnings("unchecked")
            List<class_1309> caught = (List<class_1309>) data.obj;
            class_3218 level = rt.level();
            if (t < 12) {
                // The net weaving in front of her: strings fanning out, reaching further as it loads.
                double r = 1.5 + 3.5 * t / 12.0;
                class_243 fwd = rt.flatLook();
                for (int i = -2; i <= 2; i++) {
                    // Five strands, 18 degrees apart, from −36 to 36.
                    class_243 dir = Shots.spread(fwd, i * 18, 0);
                    class_243 pos = rt.p.method_19538().method_1019(dir.method_1021(r)).method_1031(0, 1, 0);
                    level.method_14199(THREAD, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0.05, 0.3, 0.05, 0);
                }
                return true;
            }
            if (t == 12) {
                // Thread is spent only when the net fires. If it can no longer be paid, the move
                // ends with nothing netted.
                if (!rt.spendResource(55)) return false;
                Tags.clear(rt.p, K_ULT);
                rt.anim(8);
                rt.sound(class_3417.field_14596, 1.5f, 0.5f);
                // Cone search with 5 and 40 around the flat look, from one block above her feet.
                for (class_1309 e : Hitbox.arc(level, rt.p, rt.p.method_19538().method_1031(0, 1, 0), rt.flatLook(), 5, 40)) {
                    if (BatchAUtil.fighter(e) && !BatchAUtil.teammate(rt, e)) {
                        // Flags 96 mark the net hit; the info text says it cannot be guarded.
                        Hit h = Hit.of(rt.p, e, 1.0f).stun(10).flags(96);
                        if (Combat.hit(h)) {
                            Status.of(e).root(rt.now(), 20);
                            caught.add(e);
                            Tags.show(e, K_ULT, "NETTED", 0xFF7CC8FF, 20);
                            level.method_14199(THREAD, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 20, 0.4, 0.6, 0.4, 0.01);
                            // The net visual around the netted foe; replaced if the same foe is netted twice.
                            State st = (State) rt.st();
                            // put returns any previous visual for the same foe, which is then
                            // removed.
                            StringNetLook old = st.webs.put(e, StringNetLook.build(level, rt.p, e));
                            if (old != null) old.remove();
                        }
                    }
                }
                // An empty net costs 16 recovery ticks and ends the move, though the Thread is
                // already spent.
                if (caught.isEmpty()) { rt.recover(16); return false; }
                rt.anim(5);
                rt.sound(class_3417.field_14859, 1.6f, 0.6f);
                rt.sound(class_3417.field_15226, 1.8f, 0.5f);
                Tags.show(rt.p, K_ULT, "ORA ORA ORA ORA!", 0xFF7CC8FF, 22);
                return true;
            }
            // k = 0, 2, … 16 gives nine blows, n = 0..8, at t = 13..29, and n = 8 is the finisher.
            int k = t - 13;                                   // rush blows at t = 13, 15, ... 29
            if (k >= 0 && k % 2 == 0 && k <= 16) {
                int n = k / 2;
                boolean last = n == 8;
                for (class_1309 e : caught) {
                    // Dead foes and foes beyond 5.5 blocks miss that blow but stay in the list for
                    // the next.
                    if (!BatchAUtil.alive(e, rt) || e.method_5739(rt.p) > 5.5) continue;  // out of reach: skipped
                    // Damage totals 8 × 0.9 + 1.5 = 8.7, plus 1.0 from the net, which gives the
                    // info's 9.7.
                    Hit h = Hit.of(rt.p, e, last ? 1.5f : 0.9f).stun(last ? 14 : 6).flags(2113);
                    if (last) h.push(2.0, 0.3);
                    if (last) stringBurst(rt, e); else fists(level, rt.p, e, n);
                    // Only the finisher passes through BatchAUtil.safe.
                    Combat.hit(last ? BatchAUtil.safe(h) : h);
                }
                // Pitch rises by 0.05 per blow, from 0.9 at the first to 1.3 at the finisher.
                rt.sound(last ? class_3417.field_14999 : class_3417.field_14840, last ? 1.6f : 1.2f, 0.9f + n * 0.05f);
                if (last) {
                    rt.anim(4);
                    for (class_1309 e : caught) Tags.clear(e, K_ULT);
                }
            }
            // On even ticks after the net, each visual follows its target. A visual whose target
            // died, was removed or changed level is removed.
            if (t > 12 && t % 2 == 0) { // the net visuals follow the netted foes while the rush runs
                State st = (State) rt.st();
                for (var it = st.webs.entrySet().iterator(); it.hasNext(); ) {
                    StringNetLook w = it.next().getValue();
                    if (!w.target.method_5805() || w.target.method_31481() || w.target.method_37908() != level) {
                        w.remove(); it.remove();
                    } else w.update(rt.p);
                }
            }
            // The move lasts through t = 34, a few ticks after the finisher.
            return t < 35;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            Tags.clear(rt.p, K_ULT);
            clearWebs(((State) rt.st()));
            // Covers an interrupted rush: every netted foe loses the NETTED tag.
            if (ActionData.of(rt).obj instanceof List<?> l) for (Object o : l) if (o instanceof class_1309 e) Tags.clear(e, K_ULT);
        }
    }

    static void clearWebs(State s) {
        for (StringNetLook w : s.webs.values()) w.remove();
        s.webs.clear();
    }

    /** One blow of the rush: blue fist particles between the user and the target, plus an impact burst. */
    static void fists(class_3218 level, class_1309 user, class_1309 e, int n) {
        class_243 to = e.method_19538().method_1031(0, 1.1, 0);
        class_243 from = user.method_19538().method_1031(0, 1.2, 0);
        // The horizontal perpendicular of the line from user to target spreads the two fists
        // apart.
        class_243 side = to.method_1020(from);
        side = new class_243(-side.field_1350, 0, side.field_1352);
        // When the user and the target line up vertically, class_243.field_1353 is used instead.
        side = side.method_1027() < 1.0E-4 ? class_243.field_1353 : side.method_1029();
        for (int j = 0; j < 2; j++) {                        // two fists per blow, trading sides
            // The sideways offset cycles by 0.22 per step: n = 0 gives −0.44 and −0.22, n = 1
            // gives 0 and 0.22.
            double off = (((n * 2 + j) % 5) - 2) * 0.22;
            // j × 3 is a multiple of 3, so both fists get the same rise, cycling −0.25, 0, 0.25
            // with n.
            double rise = (((n + j * 3) % 3) - 1) * 0.25;
            // Placed 72% of the way from the user to the target.
            class_243 at = from.method_35590(to, 0.72).method_1019(side.method_1021(off)).method_1031(0, rise, 0);
            level.method_14199(FIST, at.field_1352, at.field_1351, at.field_1350, 3, 0.08, 0.08, 0.08, 0);
        }
        level.method_14199(class_2398.field_11205, to.field_1352, to.field_1351, to.field_1350, 4, 0.25, 0.25, 0.25, 0.3);
    }

    /** The rush's finisher: snap the net and ring three widening strand-waves around the struck foe. */
    static void stringBurst(StandRuntime rt, class_1309 e) {
        class_3218 level = rt.level();
        State st = (State) rt.st();
        StringNetLook web = st.webs.get(e);
        // Present only if the foe was netted in this rush.
        if (web != null) web.snap(rt);
        class_243 c = e.method_19538().method_1031(0, 1.0, 0);
        level.method_14199(class_2398.field_11236, c.field_1352, c.field_1351, c.field_1350, 1, 0, 0, 0, 0);
        level.method_14199(class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350, 2, 0.3, 0.2, 0.3, 0);
        for (int ring = 0; ring < 3; ring++) {
            // Radii 1.0, 2.1 and 3.2. Each ring is scheduled one tick after the previous, and the
            // first is drawn at once.
            double r = 1.0 + ring * 1.1; final int delay = ring;
            Runnable wave = () -> {
                for (int i = 0; i < 20; i++) {
                    double a = Math.PI * 2 * i / 20;
                    level.method_14199(WEB, c.field_1352 + Math.cos(a) * r, c.field_1351 + (i % 2 == 0 ? 0.3 : -0.3),
                            c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            };
            // Each ring is 20 points, alternating 0.3 above and below centre height.
            if (delay == 0) wave.run(); else rt.schedule(delay, wave);
        }
        rt.soundAt(c, class_3417.field_15152.comp_349(), 0.9f, 1.5f);
        rt.soundAt(c, class_3417.field_14595, 1.6f, 0.5f);
        // Uses its own "sf_ora" key, so it never replaces the NETTED tag.
        Tags.show(e, "sf_ora", "ORA!", 0xFF7CC8FF, 16);
    }

    // ---- NPC Ctx probes ----------------------------------------------------------------------------------------

    static int npcSnares(Ctx c) { return ((State) c.st()).snares.size(); }

    @Override
    public Playbook playbook() {
        // Option ranges are in blocks. A heavy tap follows a jab within 14, and the ultimate is
        // weighted 10 when the target is hurt, stunned or locked.
        return new Playbook("String brawler: string snares across the way in, lasso whoever runs and reel them into "
                + "Ora range, lash at mid range, stitch up when nobody is near, Unravel a telegraphed blow, "
                + "net-rush a hurt or held target")
                .range(2.8).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.1).weight(2.0f))
                .opt(Opt.tap(Slot.HEAVY).range(2.5, 6.0).weight(3.0f).note("string lash"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 6.0).weight(4.0f).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4.0, 10.5).weight(4.0f).when(c -> !lassoing(c.rt)).note("lasso"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 99).noLos().weight(6.0f)
                        .when(c -> c.hp() < 0.6f && c.meter() >= 20 && c.enemiesWithin(6.0) == 0 && !c.threatened())
                        .note("stitch up"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(9.0, 16.0).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10.0f)
                        .when(c -> c.targetHp() < 0.6f || c.targetStunned() || c.targetLockedFor(12)))
                // Reel in a lassoed target that is out of punch range; otherwise lay a snare across their approach.
                .custom(c -> {
                    // The reel is used once the lassoed target is beyond punch range (3.2).
                    if (lassoing(c.rt) && c.dist > 3.2) { c.followUp(Slot.SPECIAL_1); return true; }
                    // Fewer than 2 snares means the NPC never reaches the three-snare eviction. It
                    // also wants 30 Thread, double the cost, and a gap of 6 to 13 blocks.
                    if (c.ready(Slot.SIGNATURE) && npcSnares(c) < 2 && c.meter() >= 30
                            && c.dist > 6 && c.dist < 13 && !c.threatened()) {
                        class_243 me = c.me.method_19538();
                        // A target 10 blocks away gets its string 4.5 blocks out from the user.
                        class_243 mid = me.method_35590(c.target.method_19538(), 0.45);   // 45% toward them: a string across the approach
                        c.tapAt(Slot.SIGNATURE, mid);
                        return true;
                    }
                    return false;
                });
    }
}
