/*
 * Implements a close-range kit that plants bolts in an enemy's arm or leg and then spends the Nuts
 * resource to take the bolted parts off. Each caster's State maps every affected entity to a
 * Bolted record and holds at most one fastened target. Bolts enter that map from the hit hooks,
 * from Plant Bolt and from Come Apart, and Unscrew, Fasten and Dismantle use them up. tick runs
 * boltTick every tick to expire bolts, put parts back when time or range runs out, keep the
 * markers on the limbs and drop finished entries. onRemove undoes every seal, slow, tag and marker
 * the map still holds.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/** Nut King Call: plant bolts in an enemy's arm or leg, then take the bolted parts off - an arm off can't
 * punch or block your punches, a leg off is slowed and can't dash, until they get out of range. */
public class NutKingCall extends StandKit {
    /**
     * Fills the kit's display fields, then puts one move instance in each of the eight slots. The
     * hit hooks later tell moves apart by rt.actionSlot together with the action's type.
     */
    public NutKingCall() {
        super("nut_king_call", "Nut King Call");
        rig = RigFamily.HUMANOID;
        palette = new int[] { 0x8E5BB8, 0xF0ECF4, 0xE8B83A, 0xFFB43C, 0xFF5FA8, 0x9FB4D8 };
        resourceName = "Nuts"; resourceColor = 0xFF9FB4D8;
        // These figures are typed by hand. They match addResource(4) in onDealtHit, addResource(6)
        // in plant and the three cost constants, so changing any of those means editing this text
        // too.
        resourceHow = "Nuts fill as you work them in: +4 for every punch that lands, +6 for every bolt planted. Unscrewing costs 15, Fasten 20, Dismantle 60.";
        role = "Close-range disabler / take them apart";
        canonStats = "CDCAEA";
        user = "Joshu Higashikata";
        part = 8;
        plan = "Get bolts into them - a punch string's last blow, a full spanner swing, or a quick plant - then spin the nuts off: an arm that comes away can't punch or block your punches, and a leg that comes away can't run, until they get out of range.";

        set(Slot.JAB, new NutPunches());
        set(Slot.HEAVY, new SpannerSwing());
        set(Slot.SIGNATURE, new PlantBolt());
        set(Slot.SPECIAL_1, new Unscrew());
        set(Slot.SPECIAL_2, new Fasten());
        set(Slot.DEFENSIVE, new ComeApart());
        set(Slot.MOBILITY, new RatchetDash());
        set(Slot.ULTIMATE, new Dismantle());
    }

    /**
     * Coloured particle effects, each built from an RGB vector and a size. STEEL marks bolts,
     * trails and bursts, PURPLE joins the take-apart burst, and SEAM draws the turning joint of an
     * off part.
     */
    static final class_2390 STEEL = new class_2390(new Vector3f(0.7f, 0.78f, 0.9f), 0.8f);
    static final class_2390 PURPLE = new class_2390(new Vector3f(0.55f, 0.35f, 0.75f), 0.9f);
    static final class_2390 SEAM = new class_2390(new Vector3f(0.62f, 0.12f, 0.16f), 0.6f);
    /**
     * Id of the slow modifier that a leg taken off receives. slow, unslow and legSlowed all look
     * up this same id, so one leg slow per entity is tracked under it.
     */
    static final class_2960 LEG_ID = BatchBUtil.id("nut_king_call_leg_off");
    /**
     * Keys for the separate text tags this kit puts on entities. Each feature shows and clears
     * only its own key, so the bolt, part-off, fasten and ultimate labels don't wipe each other.
     */
    static final String K_BOLT = "nkc_bolt", K_OFF = "nkc_off", K_FASTEN = "nkc_fasten", K_DISMANTLE = "nkc_dismantle";

    /**
     * Each runtime gets its own State, reached through rt.st(). All bookkeeping lives there rather
     * than in static fields, so two casters of this kit don't share bolts.
     */
    @Override public Object newState() { return new State(); }

    /**
     * Durations are in ticks and are compared with rt.now(). The info texts use 20 ticks a second:
     * BOLT_LIFE 200 is 10 s, PART_OFF 50 is 2.5 s, ULT_OFF 60 is 3 s, FASTEN_TICKS 40 is 2 s, and
     * SHAKE_GUARD 20 is 1 s of guarding.
     */
    static final float UNSCREW_COST = 15f, FASTEN_COST = 20f, ULT_COST = 60f;
    static final int BOLT_LIFE = 200, PART_OFF = 50, ULT_OFF = 60, FASTEN_TICKS = 40, SHAKE_GUARD = 20,
            UNSCREW_STAGGER = 8;
    /**
     * PLANT_REACH bounds Plant Bolt's ray. KEEP_RANGE is both the distance past which off parts
     * snap back and the radius Unscrew affects.
     */
    static final double PLANT_REACH = 5.0, KEEP_RANGE = 12.0;

    /**
     * Everything one caster has done to one entity: which limbs hold a bolt, one shared bolt
     * expiry, the guarding streak, when each part comes back, the seals applied, and the four
     * markers. The entry stays in the map until all of these are spent.
     */
    static final class Bolted {
        boolean arm, leg;
        /**
         * until is rewritten by every plant, so a second bolt also extends the first. guardHeld
         * counts guarding ticks in a row and returns to 0 on any tick the target isn't guarding.
         */
        int until, guardHeld;
        /**
         * Absolute tick numbers. A part counts as off while its deadline is greater than now.
         * reattach writes 0, which is what reattach and boltTick then read as "nothing to
         * restore".
         */
        int armOffUntil, legOffUntil;
        /**
         * Handles returned by BatchBUtil.seal, kept so that unseal can lift this caster's seals
         * later. boltTick won't drop an entry while this list is non-empty.
         */
        final List<BatchBUtil.Seal> seals = new ArrayList<>();
        StandProjectileEntity armVis, legVis;     // the bolt markers while a bolt is in
        StandProjectileEntity armPlate, legPlate; // the markers at the joint while the part is off
    }
    static final class State {
        final Map<class_1309, Bolted> bolted = new HashMap<>();
        /**
         * Only one target can be fastened per caster. A new Fasten calls unfasten first, which
         * releases the previous one.
         */
        class_1309 fastened;
        StandProjectileEntity fastenVis;   // the bolt driven into the floor - removed when it lets go
        int fastenUntil, fastenBurst, guardUntil;   // guardUntil: end of Come Apart's window
    }

    /* ===== bolt queries ===== */
    public static boolean armBolt(StandRuntime rt, class_1309 e) { Bolted b = rt.<State>st().bolted.get(e); return b != null && b.arm; }
    /**
     * Both bolt queries report false when the entity has no entry, the same as holding no bolt.
     */
    public static boolean legBolt(StandRuntime rt, class_1309 e) { Bolted b = rt.<State>st().bolted.get(e); return b != null && b.leg; }
    /** arm off: their punches are sealed and yours go through their guard. */
    public static boolean armOff(StandRuntime rt, class_1309 e) { Bolted b = rt.<State>st().bolted.get(e); return b != null && b.armOffUntil > rt.now(); }
    /** leg off: 40% slow + dash sealed. */
    public static boolean legOff(StandRuntime rt, class_1309 e) { Bolted b = rt.<State>st().bolted.get(e); return b != null && b.legOffUntil > rt.now(); }
    /**
     * Reads the modifier stored under LEG_ID and reports true only when its amount is -0.39 or
     * lower, so the -0.4 from takeApart counts and a weaker slow does not. A missing attribute or
     * modifier gives false.
     */
    public static boolean legSlowed(class_1309 e) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        class_1322 m = a == null ? null : a.method_6199(LEG_ID);
        return m != null && m.comp_2449() <= -0.39;
    }

    /**
     * A valid target is non-null, isn't the caster, passes BatchBUtil.fighter and isn't a
     * teammate. plant and Plant Bolt both gate on this check.
     */
    static boolean enemy(StandRuntime rt, class_1309 e) {
        return e != null && e != rt.p && BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e);
    }
    /**
     * Accepts null, so a raw map lookup can be passed straight in, as bolted(Ctx) does.
     */
    static boolean anyBolt(Bolted b) { return b != null && (b.arm || b.leg); }

    /** Plant a bolt in the arm or the leg. Returns false if the target isn't an enemy. */
    static boolean plant(StandRuntime rt, class_1309 e, boolean arm) {
        // Rejects a non-enemy before the map is touched, so no empty entry is created for it.
        if (!enemy(rt, e)) return false;
        State st = rt.st();
        // Creates the entry on first contact. An existing entry keeps its other limb's bolt and
        // any part that is already off.
        Bolted b = st.bolted.computeIfAbsent(e, x -> new Bolted());
        // had records whether this limb already held a bolt. Re-planting it still refreshes the
        // shared timer and effects, but doesn't pay the +6 again.
        boolean had = arm ? b.arm : b.leg;
        if (arm) b.arm = true; else b.leg = true;
        // Both limbs share one expiry. For example, an arm bolt from tick 50 would expire at 250,
        // but planting the leg at tick 100 moves both expiries to 300.
        b.until = rt.now() + BOLT_LIFE;
        if (!had) rt.addResource(6); // new steel in them
        class_243 at = boltSpot(e, arm);
        rt.level().method_14199(STEEL, at.field_1352, at.field_1351, at.field_1350, 8, 0.1, 0.1, 0.1, 0.05);
        rt.soundAt(at, class_3417.field_24063, 1.0f, 1.8f);
        // Redraws the BOLTED label right away instead of waiting for the next 10-tick refresh in
        // boltTick.
        showBolts(e, b, rt.now());
        BatchBUtil.prompt(e, 11, 30);
        BatchBUtil.prompt(rt.p, 15, 30);
        return true;
    }

    /** where the bolt head sits: the outside of the arm, or the leg. */
    static class_243 boltSpot(class_1309 e, boolean arm) {
        // right is the horizontal unit vector (-cos yaw, 0, -sin yaw) turned by the entity's yaw;
        // at yaw 0 it is (-1, 0, 0). The arm spot sits 0.65 times method_17681 out along it and
        // 70% up the height. The leg spot sits 0.3 times method_17681 out and 25% up.
        double yaw = Math.toRadians(e.method_36454());
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        double h = e.method_17682();
        return arm ? e.method_19538().method_1019(right.method_1021(e.method_17681() * 0.65)).method_1031(0, h * 0.7, 0)
                   : e.method_19538().method_1019(right.method_1021(e.method_17681() * 0.3)).method_1031(0, h * 0.25, 0);
    }

    /** the turning seam at an off part's joint, with a loose bolt head bobbing beside it. */
    static void seam(class_3218 w, class_1309 e, boolean arm, int now) {
        class_243 spot = boltSpot(e, arm);
        double yaw = Math.toRadians(e.method_36454());
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        // spin advances 0.4 radians per tick, so the three points go once around in about 16 ticks
        // (2π / 0.4 ≈ 15.7).
        double spin = now * 0.4;
        for (int i = 0; i < 3; i++) {        // three points turning around the joint
            double a = spin + i * Math.PI * 2 / 3;
            // Each point rises by sin(a)*0.12 and moves by cos(a)*0.12 along (right.z, 0,
            // -right.x), a horizontal vector at right angles to right. The three points therefore
            // trace a circle of radius 0.12 in a vertical plane, 120 degrees apart.
            class_243 p = spot.method_1031(0, Math.sin(a) * 0.12, 0)
                .method_1019(new class_243(right.field_1350, 0, -right.field_1352).method_1021(Math.cos(a) * 0.12));
            w.method_14199(SEAM, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
        }
        // The loose bolt head sits 0.35 further out along right. It is placed below the arm spot
        // or a little above the leg spot, and bobs 0.05 up and down about every 42 ticks.
        class_243 head = spot.method_1019(right.method_1021(0.35)).method_1031(0, (arm ? -0.15 : 0.05) + Math.sin(now * 0.15) * 0.05, 0);
        w.method_14199(STEEL, head.field_1352, head.field_1351, head.field_1350, 1, 0.03, 0.08, 0.03, 0);
    }

    /** the marker at an off part's joint; removed (null) once the part is back on. */
    static StandProjectileEntity plate(StandRuntime rt, StandProjectileEntity vis, class_1309 e, boolean arm, boolean off) {
        // Returns the marker the caller must store back into its own field. That is null when the
        // part is on, and otherwise the same marker moved to the joint, or a fresh one if it was
        // missing or already removed.
        if (!off) { BatchBUtil.removeFlier(vis); return null; }
        class_243 at = boltSpot(e, arm);
        if (vis == null || vis.method_31481()) vis = BatchBUtil.flier(rt, "nkc_bolt", at, 0.9f);
        BatchBUtil.moveFlier(vis, at);
        return vis;
    }

    /**
     * Builds the label from the limbs still bolted. For example, both limbs give "BOLTED: ARM +
     * LEG" followed by the wholeSecs value of the remaining ticks. With neither limb bolted the
     * label is cleared instead.
     */
    static void showBolts(class_1309 e, Bolted b, int now) {
        List<String> parts = new ArrayList<>();
        if (b.arm) parts.add("ARM");
        if (b.leg) parts.add("LEG");
        if (parts.isEmpty()) { Tags.clear(e, K_BOLT); return; }
        Tags.show(e, K_BOLT, "BOLTED: " + String.join(" + ", parts) + " " + BatchBUtil.wholeSecs(b.until - now) + "s", 0xFF7CC8FF, 15);
    }

    /** takes the chosen parts off for dur ticks: an arm seals their punches (and the dash too when the leg
     * goes with it), a leg slows them and seals the dash. The bolts are used up. */
    static void takeApart(StandRuntime rt, class_1309 e, Bolted b, boolean arm, boolean leg, int dur) {
        int now = rt.now();
        class_3218 w = rt.level();
        if (arm) {
            // Seals are applied only when the target has its own StandRuntime. Without one, got
            // stays at dur and the arm still counts as off, so onOutgoing still marks the caster's
            // punches on them.
            StandRuntime ort = StandManager.get(e);
            int got = dur;
            if (ort != null) {
                BatchBUtil.unseal(b.seals);   // a newer take-apart replaces the old seals
                // seal returns the ticks actually granted. When the leg goes too, the mobility
                // slot is added to the same seal call, so one list in b.seals covers both parts.
                got = leg ? BatchBUtil.seal(e, dur, b.seals, Slot.JAB, Slot.HEAVY, Slot.MOBILITY)
                          : BatchBUtil.seal(e, dur, b.seals, Slot.JAB, Slot.HEAVY);
            }
            // A grant of 0 leaves armOffUntil as it was and shows THE ARM HELD instead. The bolts
            // are still used up further down.
            if (got > 0) { b.armOffUntil = now + got;
                BatchBUtil.cue(e, 864, got, leg ? 3 : 1, 0.0, -1);
                BatchBUtil.prompt(e, 12, got);
            }
            else Tags.show(e, K_OFF, "THE ARM HELD", 0xFFF0F0F0, 20);
        }
        if (leg) {
            // The leg always comes off for the full dur. Its slow goes through LEG_ID, outside the
            // seal budget.
            b.legOffUntil = now + dur;
            BatchBUtil.slow(e, LEG_ID, -0.4);
            // A leg taken alone seals only the dash, and only while no arm is off. That is because
            // unseal here would also lift the arm's punch seals held in the same list.
            if (!arm && StandManager.get(e) != null && b.armOffUntil <= now) { BatchBUtil.unseal(b.seals); BatchBUtil.seal(e, dur, b.seals, Slot.MOBILITY); }
            // When the arm came off in this same call, its cue already carried the combined value
            // 3. The leg therefore sends its own cue only when taken alone.
            if (!arm) BatchBUtil.cue(e, 864, dur, 2, 0.0, -1);
            BatchBUtil.prompt(e, 13, dur);
        }
        // Every bolt in the entry is spent whichever parts were chosen, and the bolt markers are
        // removed.
        dropBolts(b);
        class_243 c = e.method_5829().method_1005();
        w.method_14199(STEEL, c.field_1352, c.field_1351, c.field_1350, 14, 0.4, 0.5, 0.4, 0.08);
        w.method_14199(PURPLE, c.field_1352, c.field_1351, c.field_1350, 10, 0.3, 0.4, 0.3, 0.03);
        rt.soundAt(c, class_3417.field_24065, 1.2f, 1.2f);
        showOff(e, b, now);
    }

    /**
     * Shows the longer of the two remaining times. For example, arm off for 30 more ticks and leg
     * for 50 shows ARM + LEG OFF with the 50-tick time. When neither part is off, any existing
     * label is left alone.
     */
    static void showOff(class_1309 e, Bolted b, int now) {
        boolean a = b.armOffUntil > now, l = b.legOffUntil > now;
        if (!a && !l) return;
        int left = Math.max(a ? b.armOffUntil - now : 0, l ? b.legOffUntil - now : 0);
        String bit = a && l ? "ARM + LEG OFF" : a ? "ARM OFF - NO PUNCHES, NO GUARD" : "LEG OFF - SLOWED, NO DASH";
        Tags.show(e, K_OFF, bit + " " + BatchBUtil.wholeSecs(left) + "s", 0xFFFF5A5A, 15);
    }

    /** puts both parts back: seals and slow lifted, markers removed; says so when range was the reason. */
    static void reattach(class_1309 e, Bolted b, boolean outOfRange) {
        BatchBUtil.unseal(b.seals);
        BatchBUtil.unslow(e, LEG_ID);
        // off is judged from any nonzero deadline, not from the current tick. So a part whose time
        // ran out this very tick still gets the cue reset.
        boolean off = b.armOffUntil > 0 || b.legOffUntil > 0;
        b.armOffUntil = b.legOffUntil = 0;
        BatchBUtil.removeFlier(b.armPlate); BatchBUtil.removeFlier(b.legPlate); b.armPlate = b.legPlate = null;
        // For an entity already removed from the world, only the bookkeeping is reset; no tag or
        // cue is sent to it.
        if (e.method_31481()) return;
        Tags.clear(e, K_OFF);
        if (off) {   // only a part that was off gets the cue reset and the message
            BatchBUtil.cue(e, 864, 0, 0, 0.0, -1);       // stop the part-off cue
            if (outOfRange) Tags.show(e, K_OFF, "OUT OF RANGE - BACK ON", 0xFFF0F0F0, 20);
        }
    }

    /* ===== per-tick: bolt liveness, guard-shake loss, fastened watch, tags ===== */
    static void boltTick(StandRuntime rt, State st, int now) {
        class_3218 w = rt.level();
        // Uses an explicit iterator so that finished entries can be dropped mid-loop with
        // it.remove().
        Iterator<Map.Entry<class_1309, Bolted>> it = st.bolted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Bolted> en = it.next();
            class_1309 e = en.getKey(); Bolted b = en.getValue();
            // Only live entities in the caster's world are serviced. Anything else goes to the
            // else branch, which strips the bolts, restores the parts, clears the label and drops
            // the entry.
            if (BatchBUtil.live(e) && e.method_37908() == w) {
                boolean off = b.armOffUntil > now || b.legOffUntil > now;
                // out of range = everything snaps back on
                if (off && e.method_5739(rt.p) > KEEP_RANGE) reattach(e, b, true);
                // the arm's time ran out and the leg isn't off
                else if (b.armOffUntil > 0 && now >= b.armOffUntil && b.legOffUntil <= now)
                    reattach(e, b, false);
                else if (b.legOffUntil > 0 && now >= b.legOffUntil) {
                    // Only the leg's time ran out, so its slow is lifted. If the arm is also back
                    // on, reattach clears the seals and plates. Otherwise the arm keeps its seals
                    // until its own deadline.
                    BatchBUtil.unslow(e, LEG_ID); b.legOffUntil = 0;
                    if (b.armOffUntil <= now) reattach(e, b, false);
                }
                // holding guard long enough shakes the bolts loose; bolts also run out
                if (anyBolt(b)) {
                    StandRuntime ort = StandManager.get(e);
                    if (ort != null && ort.guarding) {
                        // After 20 guarding ticks in a row, both bolts drop at once, along with
                        // their markers.
                        if (++b.guardHeld >= SHAKE_GUARD) {
                            dropBolts(b); Tags.show(e, K_BOLT, "SHOOK THE BOLTS OFF", 0xFFF0F0F0, 20);
                            w.method_14199(STEEL, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10, 0.4, 0.5, 0.4, 0.1);
                            rt.soundAt(e.method_19538(), class_3417.field_24061, 1f, 1.6f);
                        }
                    } else b.guardHeld = 0;
                    // The expiry check runs after the guard shake, so a bolt already shaken off
                    // this tick only has its label cleared here.
                    if (now >= b.until) { dropBolts(b); Tags.clear(e, K_BOLT); }
                }
                // bolt markers follow the limbs while a bolt is in
                if (b.arm) { if (b.armVis == null || b.armVis.method_31481()) b.armVis = BatchBUtil.flier(rt, "nkc_bolt", boltSpot(e, true), 0.6f); BatchBUtil.moveFlier(b.armVis, boltSpot(e, true)); }
                else if (b.armVis != null) { BatchBUtil.removeFlier(b.armVis); b.armVis = null; }
                // Like the arm above: the leg marker is recreated if missing or removed, moved to
                // boltSpot every tick while the bolt is in, and removed once the flag is false.
                if (b.leg) { if (b.legVis == null || b.legVis.method_31481()) b.legVis = BatchBUtil.flier(rt, "nkc_bolt", boltSpot(e, false), 0.6f); BatchBUtil.moveFlier(b.legVis, boltSpot(e, false)); }
                else if (b.legVis != null) { BatchBUtil.removeFlier(b.legVis); b.legVis = null; }
                // plate is told whether the part is off right now. A plate therefore disappears on
                // the tick its deadline passes, even before reattach runs.
                b.armPlate = plate(rt, b.armPlate, e, true, b.armOffUntil > now);
                b.legPlate = plate(rt, b.legPlate, e, false, b.legOffUntil > now);
                // Seam particles run every third tick and label refreshes every tenth. Both are
                // keyed to the absolute tick count, not to when the part came off.
                if (now % 3 == 0) {
                    if (b.armOffUntil > now) seam(w, e, true, now);
                    if (b.legOffUntil > now) seam(w, e, false, now);
                }
                if (now % 10 == 0) {
                    if (anyBolt(b)) showBolts(e, b, now); else Tags.clear(e, K_BOLT);
                    showOff(e, b, now);
                }
                // An entry is dropped only when no bolt, no off part and no recorded seal remains.
                // An entry whose seal list still holds handles stays in the map.
                if (!anyBolt(b) && b.armOffUntil <= now && b.legOffUntil <= now && b.seals.isEmpty()) { Tags.clear(e, K_BOLT); it.remove(); }
            } else { dropBolts(b); reattach(e, b, false); if (!e.method_31481()) Tags.clear(e, K_BOLT); it.remove(); }
        }
        // fastened: dead, timed out, burst out or gone to another world = let go
        if (st.fastened != null) {
            class_1309 e = st.fastened;
            // A burst is detected by comparing lastBurstAt with the value stored at fasten time,
            // so any burst since then ends the root.
            if (!BatchBUtil.live(e) || now >= st.fastenUntil || Status.of(e).lastBurstAt != st.fastenBurst || e.method_37908() != w) unfasten(st);
            else if (now % 10 == 0) Tags.show(e, K_FASTEN, "FASTENED " + BatchBUtil.wholeSecs(st.fastenUntil - now) + "s", 0xFFFF5A5A, 15);
        }
    }

    /**
     * Clears only the bolt flags and their markers. Deadlines, seals and plates are left for
     * reattach.
     */
    static void dropBolts(Bolted b) {
        b.arm = b.leg = false; BatchBUtil.removeFlier(b.armVis); BatchBUtil.removeFlier(b.legVis); b.legVis = b.armVis = null;
    }

    /**
     * With nothing fastened, this only clears fields that are already empty.
     */
    static void unfasten(State st) {
        class_1309 e = st.fastened;
        if (e != null && !e.method_31481()) {
            Tags.clear(e, K_FASTEN);
            // cut the root short only if it's Fasten's own - a later, longer root keeps its time
            Status stx = Status.peek(e);
            // For example, with Fasten's root and fastenUntil both at tick 140, rootUntil is cut
            // to the current tick. If something else had pushed rootUntil to 200, it stays at 200.
            if (stx != null && stx.rootUntil > 0 && stx.rootUntil <= st.fastenUntil)
                stx.rootUntil = Math.min(stx.rootUntil, StandManager.now());
        }
        // The floor marker and the fields are cleared even when the target has already been
        // removed.
        BatchBUtil.removeFlier(st.fastenVis); st.fastenVis = null;
        st.fastened = null; st.fastenUntil = 0;
    }

    /** nearest bolted enemy within reach, weighted by how dead-on they are. */
    static class_1309 boltedTarget(StandRuntime rt, double reach) {
        // Returns null when no entry qualifies. Only entries holding a bolt, live, in the caster's
        // world and within reach are scored.
        State st = rt.st();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        class_243 eye = rt.p.method_33571(), look = rt.look();
        for (Map.Entry<class_1309, Bolted> en : st.bolted.entrySet()) {
            class_1309 e = en.getKey();
            if (!anyBolt(en.getValue()) || !BatchBUtil.live(e) || e.method_37908() != rt.level()) continue;
            double dist = e.method_5739(rt.p);
            if (dist > reach) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye).method_1029();
            // The dot product is clamped to [-1, 1] before acos, so rounding slightly past 1 can't
            // produce NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1026(look)))));
            // The score is distance plus 0.1 per degree off the look direction. For example, a
            // target 6 blocks away at 10 degrees scores 7 and beats one 4 blocks away at 40
            // degrees, which scores 8.
            double score = dist + ang * 0.1;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /**
     * boltTick runs every tick whatever move is active, so bolt lifetimes and range checks
     * continue during other actions.
     */
    @Override public void tick(StandRuntime rt) { boltTick(rt, rt.st(), rt.now()); }

    /* ===== hit hooks ===== */
    @Override public void onDealtHit(StandRuntime rt, Hit h) {
        // Hits with flag 256 or 4096, hits without flag 1 and hits with no target earn nothing and
        // plant nothing.
        if (h.has(256) || h.has(4096) || h.target == null || !h.has(1)) return;
        // The move that landed is read from the caster's current slot and action, so only Nut
        // Punches and Spanner Swing pay Nuts here.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof NutPunches) {
            rt.addResource(4);
            if (ActionData.of(rt).count == 2 && !h.blocked)   // the third punch, unguarded - the bolt goes in
                plant(rt, h.target, !armBolt(rt, h.target));   // arm first, then the leg
        } else if (rt.actionSlot == Slot.HEAVY && rt.action instanceof SpannerSwing sw) {
            rt.addResource(4);
            // Full charge means charge has reached maxCharge. A blocked hit still pays +4 but
            // plants nothing. The limb argument is legBolt(...): false (leg) while the leg is
            // empty, true (arm) once the leg already has a bolt.
            if (ActionData.of(rt).charge >= sw.maxCharge && !h.blocked)
                plant(rt, h.target, legBolt(rt, h.target));    // full charge = leg bolt (or the arm if the leg has one)
        }
    }

    /** arm off: your punches on them can't be blocked. */
    @Override public boolean onOutgoing(StandRuntime rt, Hit h) {
        // Adds flag 16 to the caster's own hits that carry flag 1 and not 64, while the target's
        // arm is off. Returns false in every case.
        if (h.target != null && h.has(1) && !h.has(64) && armOff(rt, h.target)) h.flags(16);
        return false;
    }

    /** Come Apart: the next hit in the window is halved, and an attacker within 4 gets a bolt in the arm. */
    @Override public boolean onIncoming(StandRuntime rt, Hit h) {
        // The first qualifying hit uses up the window. guardUntil is set to 0 and d.flag is set,
        // and Come Apart's tick reads that flag to skip the whiff recovery.
        State st = rt.st();
        if (rt.action instanceof ComeApart && rt.now() < st.guardUntil
                && !h.has(32) && !h.has(64) && !h.has(4096)) {
            st.guardUntil = 0;
            ActionData.of(rt).flag = true;
            h.damage *= 0.5f;
            rt.sound(class_3417.field_24062, 1.2f, 1.5f);
            class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 0.9, 0);
            rt.level().method_14199(STEEL, c.field_1352, c.field_1351, c.field_1350, 10, 0.3, 0.3, 0.3, 0.05);
            class_1309 att = h.attacker;
            if (att != null && att != rt.p && att.method_5805() && att.method_5739(rt.p) < 4)
                rt.schedule(1, () -> { if (att.method_5805()) plant(rt, att, true); });
        }
        return false;
    }

    /* ===== HUD: flag 1 while anyone carries a bolt ===== */
    @Override public int hudFlags(StandRuntime rt) {
        // Returns 1 as soon as any entry holds a bolt. Unscrew's and Fasten's hudUsable test that
        // bit.
        State st = rt.st();
        for (Bolted b : st.bolted.values()) if (anyBolt(b)) return 1;
        return 0;
    }

    @Override public void onRemove(StandRuntime rt) {
        State st = rt.st();
        // Returns early when the runtime has no State.
        if (st == null) return;
        // everyone gets their parts back and lets go
        for (Map.Entry<class_1309, Bolted> en : st.bolted.entrySet()) { class_1309 e = en.getKey(); dropBolts(en.getValue()); reattach(e, en.getValue(), false); if (!e.method_31481()) Tags.clear(e, K_BOLT); }
        // The map is cleared only after the loop, so it isn't modified while being iterated.
        // unfasten then releases the root and the floor marker.
        st.bolted.clear(); unfasten(st); st.guardUntil = 0;
        if (!rt.p.method_14239()) BatchBUtil.clearOthers(rt.p, K_DISMANTLE);
    }

    /**
     * Playbook helper: true when the context's target holds a bolt in this caster's State.
     */
    static boolean bolted(Ctx c) { return anyBolt(c.<State>st().bolted.get(c.target)); }

    /**
     * Conditions the options on the same queries the moves use. Plant only when the target is
     * unbolted. Unscrew and Fasten only when bolted and the meter covers them. Press with jab or
     * heavy while armOff holds. Dismantle only at 60 meter on a stunned target or one under 0.6
     * health. Fasten also needs 35 meter and a range of at least 3.
     */
    @Override public Playbook playbook() {
        return new Playbook("Get in, finish a punch string or plant a bolt, then unscrew the part before "
                + "they can shake it loose; fasten a bolted runner to the floor; dismantle them when "
                + "they're hurt")
            .range(2.8).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.3).weight(3).after(Slot.JAB, 14))
            .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.3).weight(5).when(Ctx::targetGuarding).note("guard-crush bolt"))
            .opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(6).when(c -> armOff(c.rt, c.target)).note("press while the arm is off"))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.3).weight(6).when(c -> armOff(c.rt, c.target)).note("press while the arm is off"))
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 4.8).weight(4).when(c -> !bolted(c)).note("plant bolt"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 11.0).noLos().weight(6)
                .when(c -> bolted(c) && c.meter() >= UNSCREW_COST).note("unscrew"))
            // fasten only a runner, or someone already out past 4
            .opt(Opt.tap(Slot.SPECIAL_2).range(3, 11.0).noLos().weight(5)
                .when(c -> bolted(c) && c.meter() >= 35.0f && (c.targetFleeing() || c.dist > 4))
                .note("fasten"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(6.0, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.0).weight(10).when(c -> c.meter() >= ULT_COST
                    && (c.targetStunned() || c.targetHp() < 0.6f)).note("dismantle"));
    }

    /* ===== NUT PUNCHES: three punches, the third plants a bolt ===== */
    static final class NutPunches extends ChainJab {
        /**
         * Strikes are listed in order. onDealtHit treats ActionData count 2 as the third strike,
         * the only one that can plant.
         */
        NutPunches() {
            super("Nut Punches", 4, 6,
                Strike.of(2.1f).reach(3.4).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
                Strike.of(2.1f).reach(3.4).stun(7).push(0.3).sound(class_3417.field_14840, 1.0f),
                Strike.of(2.7f).reach(3.4).stun(10).push(0.7).sound(class_3417.field_14927, 1.6f));
            // The damage and reach in this text are typed by hand and have to follow the Strike
            // values above.
            info("3 punches, 2.1 / 2.1 / 2.7 dmg, 3.4 reach (+4 Nuts a hit); the third, if it isn't "
                + "guarded, plants a bolt (the arm first, then the leg)");
        }
    }

    /* ===== SPANNER SWING: charged strike, a full charge plants a bolt ===== */
    static final class SpannerSwing extends ChargedStrike {
        SpannerSwing() {
            // The first Strike holds the uncharged values and the second the full-charge ones. The
            // info text reads them as 3.6 to 4.8 damage, and only the full-charge stage carries
            // flags(8) and the larger push.
            super("Spanner Swing", 70, 16,
                Strike.of(3.6f).reach(3.1).stun(10).push(0.6),
                Strike.of(4.8f).reach(3.3).stun(16).push(1.1, 0.15).flags(8));
            stamina = 10;
            info = "Hold up to 16 ticks: 3.6 to 4.8 dmg, 3.3 reach; a full charge cracks guard and, "
                + "unguarded, plants a bolt in the leg (the arm if the leg already has one)";
        }
    }

    /* ===== PLANT BOLT: a ranged plant - aim at the upper half for the arm, low for the leg ===== */
    static final class PlantBolt extends Move {
        PlantBolt() { super("Plant Bolt", 40); stamina = 5;
            info = "5-tick reach: the forearm comes off at the joint and flies out up to "
                + (int) PLANT_REACH + " blocks: 2 dmg, 6 stun, and a bolt goes into the arm if you aim "
                + "at their upper half or the leg if you aim low (+6 Nuts). Guarded: no bolt. Bolts "
                + "stay 10 s; holding guard for 1 s shakes them loose. Miss: 1 s cooldown";
        }
        /**
         * Resets per-action data and sets a 5-tick windup. The reach itself happens at t == 5 in
         * tick.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.windup(5); rt.anim(9);
            rt.sound(class_3417.field_24064, 1.0f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                class_243 eye = rt.p.method_33571(), look = rt.look();
                // Takes the first entity on the look ray within PLANT_REACH, with a 0.6 margin.
                // The trail is drawn only as far as that entity; for a target 3.2 blocks away,
                // points fall at 0.8, 1.3, 1.8, 2.3 and 2.8.
                class_1309 e = Hitbox.first(rt.level(), rt.p, eye, look, PLANT_REACH, 0.6);
                double far = e != null ? Math.min(PLANT_REACH, e.method_5739(rt.p)) : PLANT_REACH;
                for (double s = 0.8; s <= far; s += 0.5) {   // the trail of the flying forearm
                    class_243 pt = eye.method_1019(look.method_1029().method_1021(s)).method_1031(0, -0.3, 0);
                    rt.level().method_14199(STEEL, pt.field_1352, pt.field_1351, pt.field_1350, 1, 0.02, 0.02, 0.02, 0);
                }
                rt.sound(class_3417.field_24063, 0.9f, 1.3f);
                // A miss or a non-enemy costs 8 recovery and a 20-tick cooldown. The move then
                // still runs out its remaining ticks.
                if (e == null || !enemy(rt, e)) { rt.recover(8); BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 20); return true; }
                // the aim line's height at the target picks the limb
                class_243 c = e.method_5829().method_1005();
                // along is how far the target's centre lies along the look direction. y is the aim
                // line's height at that distance.
                double along = c.method_1020(eye).method_1026(look.method_1029());
                double y = eye.field_1351 + look.method_1029().field_1351 * along;
                // For example, eye at 65.6 looking 20 degrees down (look y about -0.34) with along
                // 3 gives y of about 64.6. A target standing at 64 with height 1.8 has its middle
                // at 64.9, so the bolt goes in the leg.
                boolean arm = y >= e.method_23318() + e.method_17682() * 0.5;
                Hit h = Hit.of(rt.p, e, 2).stun(6).flags(2049);
                h.origin = rt.p.method_19538();
                // The bolt goes in only when Combat.hit reports a landed hit and it wasn't
                // blocked.
                if (Combat.hit(h) && !h.blocked) plant(rt, e, arm);
                rt.anim(11);
            }
            return t < 10;
        }
    }

    /* ===== UNSCREW: every bolted part within range comes off at once ===== */
    static final class Unscrew extends Move {
        Unscrew() { super("Unscrew", 80); stamina = 4; resourceCost = UNSCREW_COST;
            info = "15 Nuts. 6-tick wind-up (UNSCREWING over everyone bolted within 12), then every bolted "
                + "part comes away, painlessly - they stagger for 8 ticks (no damage, through guard): an arm - "
                + "their punches (LMB, X) are sealed for 2.5 s (shared seal budget), and with no arm to block "
                + "with, your punches go through their guard; a leg - 40% slower and their dash (Alt, not "
                + "Resolve Burst) sealed for 2.5 s. The bolts are used up. Anyone who gets 12 blocks from you "
                + "has everything snap back on. Nobody bolted: nothing spent, 1 s cooldown";
        }
        /**
         * Checks the meter before the move starts, so pressing while short of Nuts costs only a
         * 20-tick cooldown. The meter is actually spent at tick 6.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < UNSCREW_COST) { rt.deny("Needs " + (int) UNSCREW_COST + " Nuts"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.windup(6); rt.anim(7);
            State st = rt.st();
            // Labels only those bolted and within KEEP_RANGE right now. The set is worked out
            // again at tick 6, so it can change during the wind-up.
            for (Map.Entry<class_1309, Bolted> en : st.bolted.entrySet()) if (anyBolt(en.getValue()) && en.getKey().method_5739(rt.p) <= KEEP_RANGE)
                Tags.show(en.getKey(), K_BOLT, "UNSCREWING", 0xFFFF5A5A, 8);
            rt.sound(class_3417.field_24064, 1.2f, 2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            State st = rt.st();
            // the tell: sparks at every bolt in range during the wind-up
            if (t < 6 && t % 2 == 0) for (Map.Entry<class_1309, Bolted> en : st.bolted.entrySet()) { Bolted b = en.getValue();
                if (anyBolt(b) && en.getKey().method_5739(rt.p) <= KEEP_RANGE) { if (b.arm) spin(rt, boltSpot(en.getKey(), true)); if (b.leg) spin(rt, boltSpot(en.getKey(), false)); } }
            if (t == 6) {
                List<class_1309> who = new ArrayList<>();   // collect first, take apart after
                for (Map.Entry<class_1309, Bolted> en : st.bolted.entrySet()) if (anyBolt(en.getValue()) && BatchBUtil.live(en.getKey())
                    && en.getKey().method_5739(rt.p) <= KEEP_RANGE) who.add(en.getKey());
                // The empty check runs first, so spendResource is reached only when someone
                // qualifies. A failed spend gets the same denial, 6 recovery and 20-tick cooldown.
                if (who.isEmpty() || !rt.spendResource(UNSCREW_COST)) { rt.deny("No bolts in anyone"); rt.recover(6); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
                for (class_1309 e : who) {
                    Bolted b = st.bolted.get(e);
                    // Each part that holds a bolt comes off for PART_OFF (50 ticks), and takeApart
                    // then uses up the bolts.
                    takeApart(rt, e, b, b.arm, b.leg, PART_OFF);
                    Hit h = Hit.of(rt.p, e, 0).stun(UNSCREW_STAGGER).flags(2192);   // no damage, just the stagger
                    h.origin = e.method_19538();
                    Combat.hit(h);
                }
            }
            // Runs through tick 8 after the tick-6 payoff.
            return t < 9;
        }
        static void spin(StandRuntime rt, class_243 at) {
            rt.level().method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 3, 0.08, 0.08, 0.08, 0.1);
        }
        /**
         * Usable on the HUD only while the kit's flag bit 1 is set, meaning someone carries a
         * bolt.
         */
        @Override public boolean hudUsable(int f) { return (f & 1) != 0; }
    }

    /* ===== FASTEN: root a bolted enemy to the floor ===== */
    static final class Fasten extends Move {
        Fasten() { super("Fasten", 140); stamina = 6; resourceCost = FASTEN_COST;
            info = "20 Nuts. On the nearest bolted enemy within 12 (those in front first): "
                + "6-tick wind-up (FASTENING over them), then their bolt is driven into the floor - "
                + "1 dmg and FASTENED: rooted for 2 s"
                + ". Resolve Burst breaks it. Uses up one bolt (the leg's first). Nobody bolted: nothing spent, 1 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < FASTEN_COST) { rt.deny("Needs " + (int) FASTEN_COST + " Nuts"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The target is fixed at start by boltedTarget within 12. Tick 6 re-checks that target
            // rather than searching again.
            d.target = boltedTarget(rt, 12.0);
            rt.windup(6); rt.anim(11);   // punishable: 6 ticks up
            if (d.target != null) Tags.show(d.target, K_FASTEN, "FASTENING", 0xFFFF5A5A, 8);
            rt.sound(class_3417.field_14559, 0.8f, 1.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                ActionData d = ActionData.of(rt);
                class_1309 e = d.target;
                State st = rt.st();
                Bolted b = e == null ? null : st.bolted.get(e);
                // At tick 6 the target must still be live, still bolted and within 14, which is
                // looser than the 12 used to pick it, and the meter must pay. Otherwise the
                // FASTENING label is cleared or a denial shown, followed by 6 recovery and a
                // 20-tick cooldown.
                if (e == null || !BatchBUtil.live(e) || !anyBolt(b) || e.method_5739(rt.p) > 14.0
                    || !rt.spendResource(FASTEN_COST)) {
                    if (e != null) Tags.clear(e, K_FASTEN); else rt.deny("No bolts in anyone");
                    rt.recover(6); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                    return false;
                }
                if (b.leg) b.leg = false; else b.arm = false;   // the leg's bolt goes first
                unfasten(st);   // any old fastener lets go first
                Hit h = Hit.of(rt.p, e, 1).stun(6).flags(2048);
                h.origin = e.method_19538();
                Combat.hit(h);
                int now = rt.now();
                Status es = Status.of(e);
                // The root and fastenUntil start on the same tick with the same length. That lets
                // unfasten recognise its own root by rootUntil <= fastenUntil.
                es.root(now, FASTEN_TICKS);
                st.fastened = e; st.fastenUntil = now + FASTEN_TICKS; st.fastenBurst = es.lastBurstAt;
                class_243 feet = e.method_19538();
                // This marker is stored in State so that unfasten can remove it whichever way the
                // root ends.
                st.fastenVis = BatchBUtil.flier(rt, "nkc_bolt", feet.method_1031(0, 0.25, 0), 1f);   // the bolt in the floor
                Tags.show(e, K_FASTEN, "FASTENED 2s", 0xFFFF5A5A, 15);
                BatchBUtil.prompt(e, 14, FASTEN_TICKS);
                rt.level().method_14199(STEEL, feet.field_1352, feet.field_1351 + 0.1, feet.field_1350, 14, 0.3, 0.05, 0.3, 0.05);
                rt.soundAt(feet, class_3417.field_14833, 1f, 1.4f);
            }
            return t < 10;
        }
        @Override public boolean hudUsable(int f) { return (f & 1) != 0; }
    }

    /* ===== COME APART: halve the next hit and bolt the attacker's arm ===== */
    static final class ComeApart extends Move {
        ComeApart() { super("Come Apart", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved "
                + "as your own body comes apart at the joint it strikes, and an attacker within 4 "
                + "gets a bolt in the arm. Whiff = 14 recovery";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            // The window is 10 ticks from start, and onIncoming uses it up.
            rt.<State>st().guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_24062, 1f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11 an unused window costs 14 recovery and the move ends. A used one keeps
            // the move going through tick 12 instead.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Runs whether interrupted or not, so no window outlives the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.<State>st().guardUntil = 0; }
    }

    /* ===== RATCHET DASH: the getaway/gap-closer ===== */
    static final class RatchetDash extends Move {
        RatchetDash() { super("Ratchet Dash", 70); stamina = 10;
            info = "A 5-block dash the way you're moving (forward if standing still)";
        }
        @Override public boolean start(StandRuntime rt) {
            // Only the horizontal part of moveVec is used. When its squared length is 0.001 or
            // less (about 0.03 long), the flat look direction is used, so standing still dashes
            // forward.
            class_243 mv = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 d = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook();
            // The push is 1.05 along the unit direction plus a fixed 0.18 upward.
            rt.velocity(new class_243(d.field_1352 * 1.05, 0.18, d.field_1350 * 1.05));
            rt.anim(20);
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(STEEL, at.field_1352, at.field_1351 + 0.1, at.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_24064, 1f, 1.2f);
            return false;
        }
    }

    /* ===== DISMANTLE: the ult - a beating that takes arm and leg off ===== */
    static final class Dismantle extends Move {
        Dismantle() { super("Dismantle", 850); stamina = 10; resourceCost = ULT_COST; input = "";
            info = "60 Nuts. 10-tick telegraph (DISMANTLE over them) on the one you face "
                + "within 4.5, then a beating of 6 x 0.8"
                + " and a last blow of 2.2 (ultimate; 7 at most). If the last blow "
                + "isn't guarded, every nut spins off at once: arm and leg off for 3"
                + " s (punches sealed through the shared budget, 40% slower). Getting "
                + (int) KEEP_RANGE + " blocks away puts them back. Nobody there: nothing spent, 5 s cooldown";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Nuts"); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // With nobody found, the move fails at once with nothing spent, 12 recovery and a
            // 100-tick cooldown.
            d.target = BatchBUtil.findTarget(rt, 4.5, 40);
            if (d.target == null) { rt.deny("Nobody close enough"); rt.recover(12); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100); return false; }
            rt.windup(10); rt.anim(3);   // punishable: 10 ticks up
            Tags.show(d.target, K_DISMANTLE, "DISMANTLE", 0xFFFF5A5A, 12);
            rt.sound(class_3417.field_14559, 1f, 0.8f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            class_3218 w = rt.level();
            // Ticks 0 to 9 are the telegraph: particles every other tick on a living target.
            if (t < 10) {
                if (e != null && e.method_5805() && t % 2 == 0) {
                    class_243 c = e.method_5829().method_1005();
                    w.method_14199(STEEL, c.field_1352, c.field_1351, c.field_1350, 4, 0.35, 0.6, 0.35, 0);
                }
                return true;
            }
            if (t == 10) {
                // At tick 10 the target must be alive, within 5.5 and in line of sight eye to eye.
                // Otherwise the move ends with no cost, 12 recovery and a 100-tick cooldown. The
                // meter is spent only after this check passes.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 5.5 || !Hitbox.los(w, rt.p.method_33571(), e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_DISMANTLE);
                    rt.recover(12); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                if (!rt.spendResource(ULT_COST)) return false;
                rt.anim(5);
                rt.barraging = true;
            }
            // Blows land on ticks 12, 14, 16, 18, 20 and 22, each only on a live target under 5
            // away. The sound plays even when a blow is skipped, with pitch stepping through 1.1,
            // 1.2 and 1.3 as t % 6 cycles.
            if (t > 10 && t <= 22 && t % 2 == 0) {   // the beating: 6 blows
                if (e != null && e.method_5805() && e.method_5739(rt.p) < 5.0f) {
                    Hit h = Hit.of(rt.p, e, 0.8f).stun(6).flags(2113);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                }
                rt.sound(class_3417.field_14625, 0.8f, 1.1f + (t % 6) * 0.05f);
            }
            if (t == 25) {   // the last blow
                rt.barraging = false;
                if (e != null && e.method_5805() && e.method_5739(rt.p) < 5.5) {
                    Hit h = Hit.of(rt.p, e, 2.2f).stun(12).push(0.6).flags(2113);
                    h.origin = rt.p.method_19538();
                    boolean ok = Combat.hit(BatchBUtil.safe(h));
                    if (ok && !h.blocked) {
                        State st = rt.st();
                        Bolted b = st.bolted.computeIfAbsent(e, k -> new Bolted());   // arm and leg both come off, bolted or not
                        // Both parts come off for ULT_OFF (60 ticks) because takeApart is asked
                        // for both, whether or not bolts were in.
                        takeApart(rt, e, b, true, true, ULT_OFF);
                    }
                    rt.soundAt(e.method_19538(), class_3417.field_14833, 1f, 1f);
                }
                if (e != null) Tags.clear(e, K_DISMANTLE);
            }
            // Runs through tick 29, leaving recovery after the last blow at 25.
            return t < 30;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // Clears barraging here too, so an interrupted beating doesn't leave it set. Also
            // clears the DISMANTLE label if the target still exists.
            rt.barraging = false;
            ActionData d = ActionData.of(rt);
            if (d.target != null && !d.target.method_31481()) Tags.clear(d.target, K_DISMANTLE);
        }
    }
}
