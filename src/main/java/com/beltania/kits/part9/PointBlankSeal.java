/*
 * Runs a stand kit that puts timed seals on enemies and then punishes sealed enemies with bodies
 * of the dead that cut them when they turn to look at one. All bookkeeping sits in one State
 * object per runtime: seals, voice bodies, blood pools, Point Blank rings and two tick windows.
 * The moves write to it, and tick advances it on every tick: it expires or peels seals and pays
 * Secrets for them, keeps each voice behind its victim, arms pools, and runs the ring's telegraph
 * and cuts. The hit hooks add Secrets, apply seals from the sticker or a full-charge heavy, soften
 * blows from sealed attackers and run the Self-Preservation counter. A Playbook drives NPC use and
 * steers so that the victim must face the dead.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

// Point Blank Seal: seal enemies, read their meter, and cut them with the dead when they look back.
public class PointBlankSeal extends StandKit {

    /**
     * Fills the kit's descriptive fields and binds one move to each of the eight slots. The costs
     * quoted in resourceHow are the same numbers as VOICE_COST, POOL_COST and ULT_COST further
     * down, so change both together.
     */
    public PointBlankSeal() {
        super("point_blank_seal", "Point Blank Seal");
        this.rig = RigFamily.OBJECT;
        this.palette = new int[] { 0xE8_DC_C0, 0x1A_1A_1A, 0xB0_20_20, 0xC8_A0_40, 0xF0_E8_D8, 0x3A_30_30 };
        this.resourceName = "Secrets";
        this.resourceColor = 0xFFB02020;
        this.resourceHow = "Secrets pile up while you read people: +1.5 a second for each one sealed within 30 (3 a second at most), +5 when the dead cut someone, +3 for every other blow that lands. Voice from Behind costs 20, Blood Pool 15, Point Blank 60.";
        this.role = "Curse / mark, read, and the voice from behind";
        this.canonStats = "??????";
        this.user = "Mundra";
        this.part = 9;
        this.plan = "Get a seal on them - a sticker, a full-charge cut, or a pool of blood they step in - then you see where they are and what they're about to do, their blows on you land softer, and a dead voice calls from behind them: if they look back, it cuts them.";

        set(Slot.JAB, new DeadHands());
        set(Slot.HEAVY, new BloodLetting());
        set(Slot.SIGNATURE, new Sticker());
        set(Slot.SPECIAL_1, new VoiceFromBehind());
        set(Slot.SPECIAL_2, new BloodPool());
        set(Slot.DEFENSIVE, new SelfPreservation());
        set(Slot.MOBILITY, new Withdraw());
        set(Slot.ULTIMATE, new PointBlank());
    }

    @Override
    public Object newState() {
        // Every runtime gets its own fresh State, and each static helper below reaches it by
        // casting rt.st(), so the helpers work only for runtimes whose kit is this one.
        return new State();
    }

    // ---- read-only queries -------------------------------------------------------------------
    /** The cursing seal on this enemy is active right now. */
    public static boolean sealed(StandRuntime rt, class_1309 e) {
        // An entry whose until has passed still sits in the map until the next tick removes it, so
        // the expiry check is needed here as well as the lookup.
        Seal s = ((State) rt.st()).sealed.get(e);
        return s != null && s.until > rt.now();
    }

    /** The seal-voice currently standing behind this enemy (its eyes and the stand's only), or null. */
    public static class_1309 voiceOn(StandRuntime rt, class_1309 e) {
        Voice v = ((State) rt.st()).voices.get(e);
        // Returns null when there is no voice, when its body was never made, or when the body's
        // method_31481 reports true; tick removes such voices on its next pass.
        return v != null && v.body != null && !v.body.method_31481() ? v.body : null;
    }

    // ------------------------------------------------------------------------------------------
    static final class Seal {
        /**
         * Absolute tick at which the seal lapses; seal() sets it to now + SEAL_TICKS and resets it
         * on every new seal.
         */
        int until;
        /**
         * Consecutive ticks the victim has spent guarding; it resets to 0 on any tick without
         * guard, and reaching PEEL_GUARD tears the seal off.
         */
        int guardHeld;
        /**
         * Consecutive ticks with a qualifying teammate beside the victim; it resets like
         * guardHeld, and reaching PEEL_ALLY peels the seal off.
         */
        int allyHeld;
    }

    static final class Voice {
        Part9Util.Body body;
        /**
         * Tick the voice was called; the grace period, the 60-tick life and the NPC steering delay
         * are all measured from it.
         */
        int start;
        /**
         * Stays fixed after the call, so the body keeps to the spot behind that old facing even as
         * the victim turns; turning round is what brings it into view.
         */
        float yaw; // the victim's facing when the voice was called
    }

    static final class Pool {
        class_243 at;
        /**
         * Tick from which the pool seals; before it the pool only drips particles.
         */
        int armedAt;
        /**
         * Tick at which tick removes the pool and its visual.
         */
        int until;
        StandProjectileEntity vis;
    }

    static final class Crowd {
        /**
         * Exactly four bodies, where index i stands at angle 45 + 90*i degrees around the victim;
         * the tick re-placement and the NPC steering both rely on that order.
         */
        final List<Part9Util.Body> dead = new ArrayList<>();
        /**
         * Earliest tick for the next cut; it starts at the end of the telegraph and moves 6 ticks
         * on after each attempted cut.
         */
        int nextCut;
        /**
         * Running total of damage landed on this victim, capped near 8 by the chunk formula in
         * tick.
         */
        float dealt;
    }

    static final class State {
        /**
         * All four collections are keyed by the victim entity, so one victim holds at most one
         * seal, one voice and one ring at a time.
         */
        final Map<class_1309, Seal> sealed = new HashMap<>();
        final Map<class_1309, Voice> voices = new HashMap<>();
        final List<Pool> pools = new ArrayList<>();
        final Map<class_1309, Crowd> crowds = new HashMap<>(); // one ring of the dead per victim
        /**
         * A value of -1 means no ring is running; otherwise it is the start tick, and crowd upkeep
         * ends everything once more than CROWD_TICKS + CROWD_WIND ticks (74) have passed.
         */
        int crowdStart = -1; // Point Blank window: telegraph 0-13, cuts until 74
        /**
         * Absolute tick until which the next qualifying incoming hit triggers the counter; 0
         * closes the window.
         */
        int selfUntil; // Self-Preservation window end
    }

    static final String K_SEAL = "pbs_seal";
    static final String K_MIND = "pbs_mind";
    static final String K_VOICE = "pbs_voice";
    static final String K_CROWD = "pbs_crowd";

    /**
     * Secrets costs, checked in canStart, spent in start, and mirrored in the playbook's meter
     * checks.
     */
    static final float VOICE_COST = 20, POOL_COST = 15, ULT_COST = 60;
    static final int SEAL_TICKS = 240; // 12 s
    /**
     * Both counted in consecutive ticks of guarding or of a teammate nearby, so each peel takes
     * one second of holding still.
     */
    static final int PEEL_GUARD = 20, PEEL_ALLY = 20;
    /**
     * The voice lives for more than 60 ticks and cannot cut during its first 8, which gives the
     * victim time to react.
     */
    static final int VOICE_TICKS = 60, VOICE_GRACE = 8;
    /**
     * Pools seal only after 10 ticks, last 300, and a new pool pushes out the oldest once two
     * exist.
     */
    static final int POOL_ARM = 10, POOL_LIFE = 300, MAX_POOLS = 2;
    /**
     * Telegraph of 14 ticks followed by 60 ticks of cutting, which gives the 0-13 and until 74
     * window noted on crowdStart.
     */
    static final int CROWD_TICKS = 60, CROWD_WIND = 14;
    static final double LOOK_DOT = 0.5; // ~60 degrees
    static final double CROWD_DOT = 0.77; // narrower: turn TO LOOK, not glance (~40 degrees)
    static final double STICKER_SPEED = 2.0;
    /**
     * Applied as damage *= 1 - 0.25 in onIncoming; for example an 8-damage blow from a sealed
     * enemy arrives as 6.
     */
    static final float READ_GUARD = 0.25f; // sealed enemies' attacks deal 75%
    static final double POOL_RADIUS = 1.5;

    static final class_2390 BLOOD = new class_2390(new Vector3f(0.55f, 0.06f, 0.06f), 0.9f);
    static final class_2390 PALE = new class_2390(new Vector3f(0.82f, 0.85f, 0.82f), 0.7f);

    // ---- shared helpers ----------------------------------------------------------------------
    static void seal(StandRuntime rt, class_1309 e) {
        // Non-enemies are ignored, so every caller can hand in any entity.
        if (!Part9Util.enemy(rt, e)) return;
        State s = (State) rt.st();
        // Reuses the existing Seal, so sealing again refreshes the 12-second timer and wipes any
        // peel progress instead of stacking.
        Seal seal = s.sealed.computeIfAbsent(e, k -> new Seal());
        seal.until = rt.now() + SEAL_TICKS;
        seal.guardHeld = 0;
        seal.allyHeld = 0;
        // Shows the seal's full length rounded to whole seconds; tick refreshes this label every
        // 10 ticks with the time left.
        Tags.show(e, K_SEAL, "SEALED " + Part9Util.wholeSecs(SEAL_TICKS) + "s", 0xFFFF5A5A, 15);
        Part9Util.prompt(e, 27, 40);
        Part9Util.prompt(rt.p, 31, 40);
        class_243 c = e.method_19538();
        rt.level().method_14199(BLOOD, c.field_1352, c.field_1351 + 0.2, c.field_1350, 10, 0.3, 0.1, 0.3, 0.02);
        rt.soundAt(c, class_3417.field_17481, 1.0f, 0.6f);
    }

    static void unseal(StandRuntime rt, class_1309 e, String why) {
        State s = (State) rt.st();
        // Ending the voice and the ring here keeps both from outliving the seal they depend on.
        s.sealed.remove(e);
        endVoice(rt, s, e);
        endCrowd(s, e);
        // The tags are touched only while the entity's method_31481 is false, and the `why` label
        // is shown only while method_5805 also holds; clearAll passes a null `why`, so no label
        // appears there.
        if (!e.method_31481()) {
            Tags.clear(e, K_SEAL);
            if (why != null && e.method_5805()) Tags.show(e, K_SEAL, why, 0xFFF0F0F0, 20);
            if (!rt.p.method_14239()) Tags.showTo(rt.p, e, K_MIND, "", 0, 0);
        }
    }

    /** A flat-world spot {@code back} blocks behind {@code e}, offset {@code deg} yaw degrees. */
    static class_243 behind(class_1309 e, double back, double deg) {
        // The yaw becomes a flat forward vector (-sin, 0, cos), and the spot is the position minus
        // `back` times that vector; for example yaw 0 with back 2.5 gives the position shifted by
        // (0, 0, -2.5).
        double yaw = Math.toRadians(e.method_36454() + deg);
        class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        return e.method_19538().method_1020(fwd.method_1021(back));
    }

    static class_243 behindYaw(class_1309 e, float yaw, double back) {
        // Uses the same forward convention as behind, but takes an explicit yaw so callers can pin
        // the spot to the facing stored in a Voice.
        double r = Math.toRadians(yaw);
        class_243 fwd = new class_243(-Math.sin(r), 0, Math.cos(r));
        return e.method_19538().method_1020(fwd.method_1021(back));
    }

    static Part9Util.Body dead(StandRuntime rt, class_1309 stands, class_243 at) {
        // Falls back to the raw spot when Part9Util.standAt returns null, so a body is always
        // made.
        class_243 g = Part9Util.standAt(rt.level(), at);
        if (g == null) g = at;
        Part9Util.Body b = Part9Util.body(rt, g, 990, 1f, false, (bb, data) -> {});
        // the dead one faces the victim
        class_243 face = stands.method_19538().method_1020(g);
        // atan2(-dx, dz) turns the vector from body to victim back into a yaw in behind's
        // convention; for example a victim straight along +z gives yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350));
        Part9Util.place(b, g, yaw);
        // Sends the same cue to the victim and to rt.p with the body's id, and endVoice and
        // endCrowd later reset it with id -1; the numeric arguments are passed through as they
        // stand.
        Part9Util.cue(stands, 984, 74, 0.0, 0, b.method_5628());
        Part9Util.cue(rt.p, 984, 74, 1.0, 0, b.method_5628());
        return b;
    }

    /** Does {@code e} look at the body's box, within the cone given by {@code dot} (flat, ignoring height)? */
    static boolean looksAt(class_1309 e, class_1309 body, double dot) {
        // looking steeply down never counts
        if (e.method_36455() >= 50f) return false;
        class_243 eye = e.method_33571();
        // Aims at the centre of the body's box from the viewer's eye, then drops the y parts of
        // both vectors so that only horizontal bearing counts.
        class_243 to = body.method_5829().method_1005().method_1020(eye);
        class_243 tl = new class_243(to.field_1352, 0, to.field_1350);
        class_243 look = e.method_5720();
        class_243 ll = new class_243(look.field_1352, 0, look.field_1350);
        // Near-zero horizontal vectors cannot be normalized in a meaningful way, so facing
        // straight up or down, or standing on top of the body, never counts as a look.
        if (tl.method_1027() < 1.0E-4 || ll.method_1027() < 1.0E-4) return false;
        // The dot product of two unit vectors is the cosine of the angle between them, so dot 0.5
        // accepts up to 60 degrees off and 0.77 about 40.
        return tl.method_1029().method_1026(ll.method_1029()) >= dot;
    }

    static void endVoice(StandRuntime rt, State s, class_1309 e) {
        // Removing first makes the method safe to call twice; the second call finds null and
        // returns.
        Voice v = s.voices.remove(e);
        if (v == null) return;
        Part9Util.remove(v.body);
        if (!e.method_31481()) Tags.clear(e, K_VOICE);
        Part9Util.cue(e, 984, 0, 0, 0, -1);
    }

    static void endCrowd(State s, class_1309 e) {
        // Removes every body of the ring; the cue reset uses the same -1 id as endVoice.
        Crowd c = s.crowds.remove(e);
        if (c == null) return;
        for (Part9Util.Body b : c.dead) Part9Util.remove(b);
        if (!e.method_31481()) Tags.clear(e, K_CROWD);
        Part9Util.cue(e, 984, 0, 0, 0, -1);
    }

    static void clearAll(StandRuntime rt, State s) {
        // Each loop runs over a copy of the keys because unseal, endVoice and endCrowd remove from
        // the maps being walked. The first loop already ends voices and rings for sealed victims;
        // the next two catch any that outlived their seal.
        for (class_1309 e : new ArrayList<>(s.sealed.keySet())) unseal(rt, e, null);
        for (class_1309 e : new ArrayList<>(s.voices.keySet())) endVoice(rt, s, e);
        for (class_1309 e : new ArrayList<>(s.crowds.keySet())) endCrowd(s, e);
        for (Pool pl : s.pools) Part9Util.removeFlier(pl.vis);
        s.pools.clear();
        // Resets the ring clock so crowd upkeep stays idle until Point Blank starts again.
        s.crowdStart = -1;
    }

    /** What the stand reads off its mark: their meter and whether their ultimate is up. */
    static String thoughts(class_1309 e) {
        // Reads the victim's own stand runtime; an entity without one shows only "SEALED".
        StandRuntime their = StandManager.get(e);
        if (their == null) return "SEALED";
        // The max(1, ...) keeps a zero resourceMax from dividing by zero; for example 45 of 90
        // gives 50%.
        int pct = Math.round(100f * their.resource / Math.max(1f, their.kit.resourceMax));
        Move ult = their.kit.move(Slot.ULTIMATE);
        // Counts the ultimate as ready only when the move exists, its cooldown is 0 and the
        // victim's meter covers the move's HUD cost as computed from that victim's own flags.
        boolean ready = ult != null && their.cooldownLeft(Slot.ULTIMATE) == 0
                && their.resource >= ult.hudCost(their.kit.hudFlags(their), their.kit.extra(their));
        return String.format(Locale.ROOT, "SEALED - %s %d%%%s",
                their.kit.resourceName.isEmpty() ? "METER" : their.kit.resourceName.toUpperCase(Locale.ROOT),
                pct, ready ? " - ULT READY" : "");
    }

    // ---- lifecycle passives ------------------------------------------------------------------
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Whenever Part9Util.out(rt) is false, all seals, voices, pools and rings are cleared once
        // (the emptiness test skips the work on later ticks) and the rest of the upkeep is
        // skipped.
        if (!Part9Util.out(rt)) {
            if (!s.sealed.isEmpty() || !s.voices.isEmpty() || !s.pools.isEmpty() || !s.crowds.isEmpty()) clearAll(rt, s);
            return;
        }
        class_3218 level = rt.level();

        // seal upkeep: reading feeds the Secrets; guard and allies peel it off
        int reading = 0;
        // Walks a copy of the entries because seals are removed during the pass; the next line
        // skips any entry no longer mapped to the same Seal object.
        for (Map.Entry<class_1309, Seal> en : new ArrayList<>(s.sealed.entrySet())) {
            if (s.sealed.get(en.getKey()) != en.getValue()) continue; //torn off during this pass
            class_1309 e = en.getKey();
            Seal seal = en.getValue();
            // A seal ends when its victim is no longer live, changes level or runs out of time,
            // and it takes the victim's voice and ring with it.
            if (!Part9Util.live(e) || e.method_37908() != level || now >= seal.until) {
                s.sealed.remove(e);
                endVoice(rt, s, e);
                endCrowd(s, e);
                if (!e.method_31481()) {
                    Tags.clear(e, K_SEAL);
                    Tags.showTo(rt.p, e, K_MIND, "", 0, 0);
                }
                continue;
            }
            StandRuntime their = StandManager.get(e);
            // Only a victim with its own stand runtime can guard, so a victim without one can
            // never tear the seal off this way.
            boolean guarding = their != null && their.guarding;
            if (guarding) {
                seal.guardHeld++;
                if (seal.guardHeld >= PEEL_GUARD) {
                    s.sealed.remove(e);
                    endVoice(rt, s, e);
                    endCrowd(s, e);
                    Tags.clear(e, K_SEAL);
                    Tags.showTo(rt.p, e, K_MIND, "", 0, 0);
                    Tags.show(e, K_SEAL, "TORE THE SEAL OFF - IT BIT", 0xFFF0F0F0, 20);
                    // Tearing the seal off costs the victim a small hit from rt.p (0.8 damage, 4
                    // stun) plus a 20-tick status effect, and the victim is skipped for the rest
                    // of this pass.
                    Hit bite = Hit.of(rt.p, e, 0.8f).stun(4).flags(2176);
                    bite.origin = e.method_19538();
                    Combat.hit(bite);
                    e.method_6092(new class_1293(class_1294.field_5919, 20, 0, false, false, false));
                    continue;
                }
            } else {
                seal.guardHeld = 0;
            }
            // a teammate standing by them for a second lifts it safely
            boolean ally = false;
            for (class_1657 ap : level.method_18456()) {
                // A teammate qualifies when it is some player other than the victim and rt.p,
                // passes method_5805, is within 1.5 by method_5739, passes method_5722 against the
                // victim and is not sealed itself.
                if (ap == e || ap == rt.p || !ap.method_5805()) continue;
                if (ap.method_5739(e) <= 1.5 && ap.method_5722(e) && !s.sealed.containsKey(ap)) {
                    ally = true;
                    break;
                }
            }
            if (ally) {
                seal.allyHeld++;
                if (seal.allyHeld >= PEEL_ALLY) {
                    s.sealed.remove(e);
                    endVoice(rt, s, e);
                    endCrowd(s, e);
                    Tags.clear(e, K_SEAL);
                    Tags.showTo(rt.p, e, K_MIND, "", 0, 0);
                    Tags.show(e, K_SEAL, "A FRIEND PEELED IT OFF", 0xFFF0F0F0, 20);
                    continue;
                }
            } else {
                seal.allyHeld = 0;
            }
            // the reading: within 30 it feeds Secrets; only the owner sees their thoughts
            if (e.method_5739(rt.p) <= 30f) reading++;
            // Labels, the owner-only thoughts line and a drip are refreshed every 10 ticks rather
            // than on every tick.
            if (now % 10 == 0) {
                Tags.show(e, K_SEAL, "SEALED " + Part9Util.wholeSecs(seal.until - now) + "s", 0xFFFF5A5A, 15);
                Tags.showTo(rt.p, e, K_MIND, thoughts(e), 0xFFFFC94A, 15);
                level.method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 1, 0.2, 0.02, 0.2, 0);
            }
        }
        // Pays 1.5 per read victim each 20 ticks, capped at 3: one victim gives 1.5, while two,
        // three or more all give 3.
        if (now % 20 == 0 && reading > 0) rt.addResource(Math.min(3f, 1.5f * reading));

        // voice upkeep: follow 2.5 behind the facing they had when called; turn to look = the cut
        for (Map.Entry<class_1309, Voice> en : new ArrayList<>(s.voices.entrySet())) {
            if (s.voices.get(en.getKey()) != en.getValue()) continue; //torn off during this pass
            class_1309 e = en.getKey();
            Voice v = en.getValue();
            // Age of the voice in ticks; once it passes VOICE_TICKS, or the victim or body is
            // gone, the voice is cleaned up the same way endVoice does.
            int since = now - v.start;
            if (!Part9Util.live(e) || v.body == null || v.body.method_31481() || since > VOICE_TICKS) {
                Part9Util.remove(v.body);
                if (!e.method_31481()) Tags.clear(e, K_VOICE);
                Part9Util.cue(e, 984, 0, 0, 0, -1);
                s.voices.remove(en.getKey());
                continue;
            }
            // Places the body 2.5 behind the stored facing, not the current one; when standAt
            // finds no spot the body stays where it was on this tick.
            class_243 g = Part9Util.standAt(level, behindYaw(e, v.yaw, 2.5));
            if (g != null) {
                class_243 face = e.method_19538().method_1020(g);
                Part9Util.place(v.body, g, (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350)));
            }
            // A sound and a prompt once a second keep the victim aware of the voice.
            if (since % 20 == 0) {
                rt.soundAt(v.body.method_19538(), class_3417.field_14812, 0.8f, 0.5f);
                Part9Util.prompt(e, 26, 22);
            }
            // After the 8-tick grace, a look within 60 degrees triggers the cut; the voice is
            // removed whether or not the hit lands, so each voice cuts at most once.
            if (since >= VOICE_GRACE && looksAt(e, v.body, LOOK_DOT)) {
                Hit cut = Hit.of(rt.p, e, 3.5f).via(v.body).stun(10).push(0.3).flags(2049)
                        .slot(Slot.SPECIAL_1);
                cut.origin = v.body.method_19538();
                // The +5 Secrets is paid only when Combat.hit reports success, and the body-via
                // check in onDealtHit keeps the usual +3 from also applying.
                if (Combat.hit(Part9Util.safe(cut))) rt.addResource(5f);
                class_243 box = e.method_5829().method_1005();
                level.method_14199(BLOOD, box.field_1352, box.field_1351, box.field_1350, 14, 0.3, 0.4, 0.3, 0.05);
                rt.soundAt(box, class_3417.field_14706, 1.0f, 0.6f);
                Tags.show(e, K_VOICE, "YOU LOOKED BACK", 0xFFFF5A5A, 20);
                Part9Util.remove(v.body);
                Part9Util.cue(e, 984, 0, 0, 0, -1);
                s.voices.remove(en.getKey());
            }
        }

        // blood pools: arm, then seal anyone not yet sealed who stands in it
        for (Pool pl : new ArrayList<>(s.pools)) {
            // Skips pools already removed during this pass, since the loop walks a copy of the
            // list.
            if (!s.pools.contains(pl)) continue; //removed during this pass
            if (now >= pl.until) {
                Part9Util.removeFlier(pl.vis);
                s.pools.remove(pl);
                continue;
            }
            // An unarmed pool only drips every 3 ticks and never seals.
            if (now < pl.armedAt) {
                if (now % 3 == 0)
                    level.method_14199(BLOOD, pl.at.field_1352, pl.at.field_1351 + 0.1, pl.at.field_1350, 2, 0.3, 0.02, 0.3, 0);
                continue;
            }
            if (now % 10 == 0)
                level.method_14199(BLOOD, pl.at.field_1352, pl.at.field_1351 + 0.05, pl.at.field_1350, 1, 0.3, 0.01, 0.3, 0);
            // Gathers enemies within 2.0, then applies the true 1.5 radius by distance to the
            // pool's spot.
            for (class_1309 e : Part9Util.enemiesNear(rt, pl.at, 2.0)) {
                if (e.method_19538().method_1022(pl.at) > POOL_RADIUS) continue;
                // Enemies already sealed are skipped, so standing in a pool never refreshes an
                // existing seal's timer.
                if (sealed(rt, e)) continue;
                seal(rt, e);
                Tags.show(e, "pbs_seal_pool", "STEPPED IN BLOOD", 0xFFFF5A5A, 20);
                // Credits the Blood Pool slot for each enemy it seals.
                Part9Util.credit(rt, Slot.SPECIAL_2, e);
                rt.soundAt(pl.at, class_3417.field_21075, 1.0f, 0.6f);
            }
        }

        // crowd upkeep: keep the dead in their ring, cut the victim when they look at one
        if (s.crowdStart >= 0) {
            int since = now - s.crowdStart;
            // After 74 ticks every ring ends together and the clock resets, whatever damage each
            // victim took.
            if (since > CROWD_TICKS + CROWD_WIND) {
                for (class_1309 e : new ArrayList<>(s.crowds.keySet())) endCrowd(s, e);
                s.crowdStart = -1;
            } else {
                for (Map.Entry<class_1309, Crowd> en : new ArrayList<>(s.crowds.entrySet())) {
                    if (s.crowds.get(en.getKey()) != en.getValue()) continue;
                    class_1309 e = en.getKey();
                    Crowd crowd = en.getValue();
                    // A ring whose victim is no longer live loses its bodies; this removal does
                    // not clear the K_CROWD tag or send the cue reset that endCrowd performs.
                    if (!Part9Util.live(e)) {
                        for (Part9Util.Body b : crowd.dead) Part9Util.remove(b);
                        s.crowds.remove(en.getKey());
                        continue;
                    }
                    for (int i = 0; i < crowd.dead.size(); i++) {
                        Part9Util.Body b = crowd.dead.get(i);
                        // Re-places the four bodies at radius 2.5 and angle 45 + 90*i each tick so
                        // they follow the victim; body 0 sits at offset (1.77, 0, 1.77).
                        class_243 g = Part9Util.standAt(level, e.method_19538().method_1031(
                                Math.cos(Math.toRadians(45 + 90 * i)) * 2.5, 0,
                                Math.sin(Math.toRadians(45 + 90 * i)) * 2.5));
                        if (g != null) {
                            class_243 face = e.method_19538().method_1020(g);
                            Part9Util.place(b, g, (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350)));
                        }
                    }
                    // During the 14-tick telegraph the victim is only prompted, every 4 ticks, and
                    // no cut can happen.
                    if (since < CROWD_WIND) {
                        if (since % 4 == 0) Part9Util.prompt(e, 28, 12);
                        continue;
                    }
                    if (since % 10 == 0) Part9Util.prompt(e, 28, 12);
                    // Checks the bodies in ring order and cuts for at most one per attempt, so one
                    // look at two overlapping bodies still counts once.
                    if (now >= crowd.nextCut) {
                        for (Part9Util.Body b : crowd.dead) {
                            if (!looksAt(e, b, CROWD_DOT)) continue;
                            // Each cut is 1.6 unless less is left under the 8 cap; for example
                            // with dealt at 7.2 the chunk is 0.8, and once the remainder reaches
                            // 0.01 or less the loop breaks without cutting.
                            float chunk = Math.min(1.6f, 8f - crowd.dealt);
                            if (chunk <= 0.01f) break;
                            Hit cut = Hit.of(rt.p, e, chunk).via(b).stun(8)
                                    .flags(2113).slot(Slot.ULTIMATE);
                            cut.origin = b.method_19538();
                            // Only damage the hit reports as dealt adds to the total, while
                            // nextCut moves 6 ticks on even after a failed hit.
                            if (Combat.hit(cut)) crowd.dealt += cut.dealt;
                            crowd.nextCut = now + 6;
                            class_243 box = e.method_5829().method_1005();
                            level.method_14199(BLOOD, box.field_1352, box.field_1351, box.field_1350, 10, 0.3, 0.4, 0.3, 0.05);
                            rt.soundAt(box, class_3417.field_14706, 1.0f, 0.5f);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 4096, 256 or 64, or hits without a target, give no Secrets and seal
        // nothing.
        if (hit.has(4096) || hit.has(256) || hit.target == null || hit.has(64)) return;
        if (hit.via instanceof Part9Util.Body) return; //the dead's own cuts pay no rent
        // Every other landed hit, blocked or not, pays 3 Secrets before the seal checks.
        rt.addResource(3f);
        // The sticker seals before the blocked check, so it seals even through guard.
        if (hit.via instanceof StandProjectileEntity sp && "pbs_sticker".equals(sp.visual())) {
            seal(rt, hit.target);
            return;
        }
        if (hit.blocked) return;
        // The heavy seals only when the hit was not blocked and the charge had reached
        // BloodLetting's maxCharge.
        if (rt.action instanceof BloodLetting ch && ActionData.of(rt).charge >= ch.maxCharge)
            seal(rt, hit.target);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // the stand reads its seal: a sealed attacker's blows land softer
        if (hit.attacker != null && hit.attacker != rt.p && sealed(rt, hit.attacker)
                && !hit.has(4096) && !hit.has(256))
            hit.damage *= 1f - READ_GUARD;
        // Self-Preservation: a clean counter window
        if (rt.action instanceof SelfPreservation && rt.now() < s.selfUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing selfUntil makes the counter fire once per window. With a sealed attacker the
            // read-guard cut above also applies, so the hit is multiplied by 0.75 then 0.5: 8
            // damage becomes 3.
            s.selfUntil = 0;
            // Setting the flag tells SelfPreservation.tick that the counter fired, which lengthens
            // the action and skips the whiff recovery.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_17481, 1.2f, 0.5f);
            class_1309 th = hit.attacker;
            if (th != null && th != rt.p && th.method_5805()) {
                // A sealed attacker receives two status effects lasting 60 and 12 ticks; an
                // unsealed one is sealed only when its hit carries flag 1 and it stands within 3.5
                // of rt.p.
                if (sealed(rt, th)) {
                    th.method_6092(new class_1293(class_1294.field_5916, 60, 0, false, false, false));
                    th.method_6092(new class_1293(class_1294.field_5919, 12, 0, false, false, false));
                    Tags.show(th, "pbs_seal_bite", "SENSES SCRAMBLED", 0xFFFF5A5A, 30);
                } else if (th.method_5739(rt.p) < 3.5 && hit.has(1)) {
                    // The seal is applied one tick later through rt.schedule and only if the
                    // attacker still passes method_5805 at that point.
                    rt.schedule(1, () -> {
                        if (th.method_5805()) seal(rt, th);
                    });
                }
            }
        }
        // Always returns false; this hook only changes the hit's damage and applies side effects.
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Ends every seal, voice, pool and ring at once.
        clearAll(rt, (State) rt.st());
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // The null check covers a runtime whose state was never created.
        if (s == null) return;
        clearAll(rt, s);
    }

    // bit 1: someone is sealed right now
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 is set only while some seal has not yet expired; VoiceFromBehind.hudUsable reads
        // that bit.
        for (Seal z : s.sealed.values()) if (z.until > rt.now()) return 1;
        return 0;
    }

    // ---- reusable situations -----------------------------------------------------------------
    static boolean sealedTarget(Ctx ctx) {
        // Same expiry rule as sealed(), read through the NPC context's target and tick.
        Seal z = ((State) ctx.st()).sealed.get(ctx.target);
        return z != null && z.until > ctx.now;
    }

    /** Steer so that facing this NPC means facing the dead: behind the voice if it is up, or
        behind the nearest dead one of the ring while Point Blank runs. */
    static boolean showThemTheDead(Ctx ctx) {
        // Always returns false; it only sets a movement goal through ctx.goTo.
        State s = (State) ctx.st();
        class_1309 v = ctx.target;
        Voice voice = s.voices.get(v);
        // Once the voice is at least 4 ticks old, the NPC heads 4 blocks behind the stored facing,
        // beyond the body at 2.5, so that facing the NPC means looking through the dead one.
        if (voice != null && ctx.now - voice.start >= 4) {
            ctx.goTo(behindYaw(v, voice.yaw, 4.0), 20);
            return false;
        }
        if (s.crowdStart >= 0 && s.crowds.containsKey(v)) {
            class_243 me = ctx.me.method_19538().method_1020(v.method_19538());
            // Bearing of the NPC around the victim, in degrees from atan2(dz, dx), which matches
            // the cos/sin layout of the ring.
            double bearing = Math.toDegrees(Math.atan2(me.field_1350, me.field_1352));
            // Snaps the bearing to the nearest ring angle (45, 135, 225 or 315) and the NPC then
            // goes to 4.5 out on it, beyond that body; for example a bearing of 100 gives
            // round(0.61) = 1, so 135, and -170 gives round(-2.39) = -2, floorMod to 2, so 225.
            double a = Math.toRadians(Math.floorMod(Math.round((bearing - 45.0) / 90.0), 4) * 90 + 45);
            ctx.goTo(v.method_19538().method_1031(Math.cos(a) * 4.5, 0, Math.sin(a) * 4.5), 20);
        }
        return false;
    }

    /** A pocket of blood underfoot while you're being chased - seals whoever walks into it,
        and the chase then carries them through it to their own seal. */
    static boolean poolUnderfoot(Ctx ctx) {
        // Requires a target not yet sealed, the pool slot ready, and a meter of at least 35, which
        // still leaves the 20 for a voice after paying 15.
        if (ctx.target == null || sealedTarget(ctx) || !ctx.ready(Slot.SPECIAL_2)
                || ctx.meter() < POOL_COST + 20) return false;
        // Fires only while the target is 4.5 to 8 away and closing in, then taps at the NPC's own
        // feet and asks for 6 to 8 range so that the chase runs over the pool.
        if (ctx.dist < 4.5 || ctx.dist > 8 || !ctx.closing()) return false;
        ctx.tapAt(Slot.SPECIAL_2, ctx.me.method_19538().method_1031(0, 0.05, 0));
        ctx.wantRange(6, 8, 30);
        return true;
    }

    @Override
    public Playbook playbook() {
        // NPC options: the sticker while the target is unsealed; a voice and Point Blank only
        // while the target is sealed and the meter covers them; short-range jab and heavy; a
        // counter against incoming melee; and an escape dash.
        return new Playbook("Seal them with a sticker, a full-charge cut or a blood pool dropped at "
                + "your feet as they chase you, then call a voice from behind them while you press them "
                + "from the front; raise the dead round them when they're sealed and pressed")
                .range(4.0).mobility(0.7f)
                .custom(PointBlankSeal::showThemTheDead)
                .opt(Opt.tap(Slot.SIGNATURE).range(2, 14).lead(2).weight(6)
                        .when(c -> !sealedTarget(c)).note("sticker"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 30).noLos().weight(8).spend()
                        .when(c -> sealedTarget(c) && c.meter() >= VOICE_COST).note("voice from behind"))
                .custom(PointBlankSeal::poolUnderfoot)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(3))
                .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.2).weight(3).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee)) // 10-tick window
                .opt(Opt.tap(Slot.MOBILITY).escape()) // 5-block way out
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 25).noLos().weight(10)
                        .when(c -> c.meter() >= ULT_COST && sealedTarget(c)).note("point blank"));
    }

    // =============== Move 1 - Dead Hands ===============
    static final class DeadHands extends ChainJab {
        /**
         * Three strikes of rising damage and stun; each hit that lands also pays the +3 Secrets in
         * onDealtHit.
         */
        DeadHands() {
            super("Dead Hands", 3, 5,
                    Strike.of(1.5f).reach(3).stun(6).push(0.2),
                    Strike.of(1.5f).reach(3).stun(7).push(0.2),
                    Strike.of(2.1f).reach(3).stun(10).push(0.5).sound(class_3417.field_14706, 0.8f));
            info("3 cuts from cold hands, 1.5 / 1.5 / 2.1 dmg, 3 reach (+3 Secrets a hit)");
        }
    }

    // =============== Move 2 - Blood Letting ===============
    static final class BloodLetting extends ChargedStrike {
        BloodLetting() {
            // Two strikes bracket the charge range, and the full-charge strike also carries flag
            // 8; onDealtHit seals only when the charge hit maxCharge and the hit was not blocked.
            super("Blood Letting", 70, 12,
                    Strike.of(2.6f).reach(3).stun(9).push(0.4),
                    Strike.of(4f).reach(3.2).stun(14).push(0.8)
                            .flags(8).sound(class_3417.field_14706, 0.6f));
            this.stamina = 10;
            info = "Hold up to 12 ticks: a deep cut, 2.6 to 4.0 dmg, 3.0 to 3.2 reach; a full charge cracks guard and, unguarded, draws enough blood to SEAL them";
        }
    }

    // =============== Move 3 - Sticker (signature) ===============
    static final class Sticker extends Move {
        Sticker() {
            super("Sticker", 50);
            stamina = 5;
            info = "4-tick flick, then a sticker flies fast along your aim (2 a tick, about 16 blocks): 0.8 dmg and SEALED for 12 s, even on a guard (it sticks to the arm). While they're sealed you see their meter and whether their ultimate is ready over them, wherever they are (+1.5 Secrets a second), and the stand reads their thoughts: their blows on you deal 25% less. Holding guard 20 ticks tears it off (it bites: 0.8 and blinded 1 s); a teammate standing by them for 1 s peels it off safely";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Four ticks of windup, and tick fires the sticker on tick 4.
            rt.windup(4);
            rt.anim(8);
            rt.sound(class_3417.field_17481, 1.0f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                class_243 eye = rt.p.method_33571();
                class_243 look = rt.look();
                // The projectile is tagged "pbs_sticker", which is exactly what onDealtHit matches
                // to apply the seal on impact.
                StandProjectileEntity s = Shots.projectile(rt, "pbs_sticker", 0.8f, 5);
                s.life = 8;
                s.method_5875(true);
                // Launches from 0.9 ahead of the eye along the aim, dropped by 0.15, at
                // STICKER_SPEED.
                Shots.fire(rt, s, eye.method_1019(look.method_1021(0.9)).method_1031(0, -0.15, 0), look, STICKER_SPEED);
            }
            // Keeps the action running through tick 7 and ends it at tick 8.
            return t < 8;
        }
    }

    // =============== Move 4 - Voice from Behind ===============
    static final class VoiceFromBehind extends Move {
        VoiceFromBehind() {
            super("Voice from Behind", 80);
            stamina = 5;
            resourceCost = VOICE_COST;
            info = "20 Secrets. On the sealed one nearest your aim within 30: someone dead calls from 2.5 blocks behind them for 3 s (only they and you see it; it follows where they walk, behind the way they faced). If they turn to look at it (after the first 8 ticks), it cuts them: 3.5 dmg, 10 stun (+5 Secrets). Looking at the floor, or never turning round, avoids it. Nobody sealed: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // A short meter fails before start and sets a 20-tick short cooldown instead of the
            // move's full one.
            if (rt.resource < VOICE_COST) {
                rt.deny("Needs 20 Secrets");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            State s = (State) rt.st();
            class_1309 best = null;
            double bestScore = Double.MAX_VALUE;
            class_243 eye = rt.p.method_33571();
            class_243 look = rt.look();
            // Scores each unexpired, live, sealed enemy within 30 that has no voice yet as
            // distance*0.2 plus the degrees off aim; for example 20 away and 10 degrees off scores
            // 14, which beats 5 away and 30 degrees off at 31.
            for (Map.Entry<class_1309, Seal> en : s.sealed.entrySet()) {
                class_1309 e = en.getKey();
                if (en.getValue().until <= rt.now() || !Part9Util.live(e)) continue;
                if (e.method_5739(rt.p) > 30) continue;
                if (s.voices.containsKey(e)) continue;
                class_243 to = e.method_5829().method_1005().method_1020(eye).method_1029();
                double score = e.method_5739(rt.p) * 0.2
                        + Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1026(look)))));
                if (score < bestScore) {
                    bestScore = score;
                    best = e;
                }
            }
            // Secrets are spent only after a target is found, so a miss costs nothing; a failed
            // spend falls through to the same "Nobody sealed" path.
            if (best != null && rt.spendResource(VOICE_COST)) {
                Voice v = new Voice();
                v.start = rt.now();
                // The victim's facing is captured now and stored, so the body stays behind this
                // facing for the voice's whole life.
                v.yaw = best.method_36454();
                v.body = dead(rt, best, behindYaw(best, v.yaw, 2.5));
                s.voices.put(best, v);
                Tags.show(best, K_VOICE, "A VOICE BEHIND YOU", 0xFFFF5A5A, VOICE_TICKS);
                Part9Util.prompt(best, 26, VOICE_TICKS);
                rt.soundAt(v.body.method_19538(), class_3417.field_14812, 1.0f, 0.5f);
                rt.recover(6);
                // Returning false makes this a one-shot action; the voice is then run entirely by
                // the kit's tick.
                return false;
            }
            rt.deny("Nobody sealed");
            rt.recover(6);
            Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
            return false;
        }

        @Override
        public boolean hudUsable(int f) {
            // Lets the HUD show the move as usable only while bit 1 from hudFlags is set.
            return (f & 1) != 0;
        }
    }

    // =============== Move 5 - Blood Pool ===============
    static final class BloodPool extends Move {
        BloodPool() {
            super("Blood Pool", 120);
            stamina = 5;
            resourceCost = POOL_COST;
            info = "15 Secrets. A pool of blood on the floor where you aim (8 blocks; never within 1.5 of an enemy), dark-red and dripping as it arms (10 ticks). Anyone who steps into it (within 1.5) is SEALED. 2 pools at most, 15 s each. Best poured at your own feet (aim down) as they chase you, then step back: the chase runs through it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < POOL_COST) {
                rt.deny("Needs 15 Secrets");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Pays before choosing the spot, and returns false if the payment fails.
            if (!rt.spendResource(POOL_COST)) return false;
            State s = (State) rt.st();
            class_243 at = Part9Util.aimFloor(rt, 8, 4);
            // Any enemy within 1.5 of the current spot pushes it to 1.6 from that enemy, on the
            // side away from them; an enemy exactly on the spot uses the reverse of the flat look.
            // Enemies are checked one after another against the spot as it moves.
            for (class_1309 e : Part9Util.enemiesNear(rt, at, 2.5)) {
                if (e.method_19538().method_1022(at) < 1.5) {
                    class_243 away = at.method_1020(e.method_19538());
                    away = new class_243(away.field_1352, 0, away.field_1350);
                    if (away.method_1027() < 1.0E-4) away = rt.flatLook().method_1021(-1);
                    away = away.method_1029();
                    at = Part9Util.floor(rt, e.method_19538().method_1019(away.method_1021(1.6)));
                }
            }
            while (s.pools.size() >= MAX_POOLS) Part9Util.removeFlier(s.pools.remove(0).vis);
            Pool pl = new Pool();
            pl.at = at;
            // The pool seals only after 10 ticks and expires after 300.
            pl.armedAt = rt.now() + POOL_ARM;
            pl.until = rt.now() + POOL_LIFE;
            pl.vis = Part9Util.flier(rt, "pbs_blood", at.method_1031(0, 0.02, 0), 1f);
            s.pools.add(pl);
            rt.anim(11);
            rt.sound(class_3417.field_21073, 0.8f, 0.6f);
            return false;
        }
    }

    // =============== Move 6 - Self-Preservation ===============
    static final class SelfPreservation extends Move {
        SelfPreservation() {
            super("Self-Preservation", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; if whoever threw it is sealed, their senses are scrambled (nausea 3 s, blinded briefly) - otherwise a melee attacker within 3.5 is SEALED. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the action data so that the flag starts false; onIncoming sets it when the
            // counter fires.
            ActionData.reset(rt);
            ((State) rt.st()).selfUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_17481, 0.8f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On a whiff, tick 11 adds 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // The action runs through tick 10, or until tick 12 when the counter fired.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closes the window on any end, interrupted or not, so a later hit outside this action
         * cannot trigger the counter.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).selfUntil = 0;
        }
    }

    // =============== Move 7 - Withdraw ===============
    static final class Withdraw extends Move {
        Withdraw() {
            super("Withdraw", 70);
            stamina = 10;
            info = "A 5-block dash the way you're moving (backward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // A single call does the dash, and start returns false so the move is one-shot.
            Part9Util.dash(rt, 1.05, 0.12, true);
            rt.anim(20);
            rt.sound(class_3417.field_17481, 0.8f, 1.6f);
            return false;
        }
    }

    // =============== Move 8 - Point Blank (ultimate) ===============
    static final class PointBlank extends Move {
        PointBlank() {
            super("Point Blank", 850);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Secrets. Everyone sealed within 30: four of the dead stand round each of them (only they and you see them; 14-tick telegraph), then for 3 s each one they look at cuts them - 1.6 dmg, at most every 6 ticks (ultimate; 8 at most). Looking down at the floor avoids every cut. Nobody sealed: nothing spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Secrets");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Targets are sealed enemies that are unexpired, live and within 30.
            State s = (State) rt.st();
            List<class_1309> who = new ArrayList<>();
            for (Map.Entry<class_1309, Seal> en : s.sealed.entrySet()) {
                if (en.getValue().until > rt.now() && Part9Util.live(en.getKey())
                        && en.getKey().method_5739(rt.p) <= 30)
                    who.add(en.getKey());
            }
            // With no target, or when the spend fails, the move denies, adds 12 recovery and sets
            // a 100-tick short cooldown; no Secrets are spent when the list is empty.
            if (who.isEmpty() || !rt.spendResource(ULT_COST)) {
                rt.deny("Nobody sealed");
                rt.recover(12);
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
                return false;
            }
            // Any ring still running is removed first, so a new cast always restarts the ring
            // clock cleanly.
            for (class_1309 e : new ArrayList<>(s.crowds.keySet())) endCrowd(s, e);
            s.crowdStart = rt.now();
            for (class_1309 e : who) {
                // A victim's voice ends before the ring is built, so the two never cut the same
                // victim at once.
                endVoice(rt, s, e);
                Crowd c = new Crowd();
                // Cuts cannot start before the 14-tick telegraph has passed.
                c.nextCut = rt.now() + CROWD_WIND;
                for (int i = 0; i < 4; i++) {
                    // Places the four bodies at the ring angles 45, 135, 225 and 315 degrees,
                    // radius 2.5, in the order that crowd upkeep and showThemTheDead expect.
                    class_243 at = e.method_19538().method_1031(Math.cos(Math.toRadians(45 + 90 * i)) * 2.5, 0,
                            Math.sin(Math.toRadians(45 + 90 * i)) * 2.5);
                    c.dead.add(dead(rt, e, at));
                }
                s.crowds.put(e, c);
                Tags.show(e, K_CROWD, "THE DEAD SURROUND YOU", 0xFFFF5A5A, CROWD_TICKS + CROWD_WIND);
            }
            // A 10-tick windup; tick keeps the action alive until tick 10, while the ring itself
            // runs on in the kit's tick.
            rt.windup(10);
            rt.anim(7);
            rt.sound(class_3417.field_14898, 1.2f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 10;
        }
    }

}
