/*
 * Builds a close-range kit around zippers that it plants on opponents. Landed blows, the Heavy and
 * the Open Up counter feed the Zip resource and mark targets in the per-runtime State maps. Unzip
 * and the NPC playbook read those marks to widen reach or pick moves, and Arrivederci spends Zip
 * to root and seal a target. The signature move either moves the user through a breakable wall,
 * leaving a timed door to step back through, or hides the user in the floor until a follow-up, a
 * timeout or an outside blow brings them up. tick ages the timed marks, moves their visuals and
 * closes expired doors, and onRemove tears all of it down.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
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
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Sticky Fingers. Mechanic: ZIPPERS. Plant them with punches and the long
 *  arm; an unzipped arm seals moves; Arrivederci takes them apart. The
 *  signature zips through a block wall to step out the far side, or opens
 *  the floor to hide in and pop up under someone. */
public class StickyFingers extends StandKit {

    /**
     * Registers the eight slot moves and the presentation fields. The Jab is a three-blow chain
     * whose last blow stuns for 12 ticks against 6 and pushes 1.0 against 0.3.
     */
    public StickyFingers() {
        super("sticky_fingers", "Sticky Fingers");
        rig = RigFamily.HUMANOID;
        palette = new int[]{15265525, 2834316, 15254090, 11061503};
        resourceName = "Zip";
        resourceColor = ZIP_COLOR;
        resourceHow = "Zip fills +5 per blow that lands, +8 for every zipper "
                + "you plant on someone, +10 each time you walk through a wall. "
                + "Hideout 15, Unzip 30, Arrivederci 60.";
        role = "Zipper brawler / flanker";
        canonStats = "AACDCD";
        user = "Bruno Bucciarati";
        part = 5;
        plan = "Fight through the walls: zip through cover or hide in the floor "
                + "to come at them from where they aren't, plant zippers with "
                + "your punches, then unzip their arm - and finally the rest of them.";

        set(Slot.JAB, new ChainJab("Ari Ari", 3, 5,
                Strike.of(1.7f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.3f),
                Strike.of(1.8f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(2.1f).reach(3.0).stun(12).push(1.0).sound(class_3417.field_14999, 1.0f))
                .info("3 punches, 1.7 / 1.8 / 2.1 dmg, 3 reach"));
        set(Slot.HEAVY, new ZipperArm());
        set(Slot.SIGNATURE, new ZipperDoor());
        set(Slot.SPECIAL_1, new Unzip());
        set(Slot.SPECIAL_2, new ArmFromBehind());
        set(Slot.DEFENSIVE, new OpenUp());
        set(Slot.MOBILITY, new ZipperSlide());
        set(Slot.ULTIMATE, new Arrivederci());
    }

    /**
     * Per-runtime state created by newState and reached through rt.st(). Every timed map stores
     * the absolute tick at which its entry expires, so tick compares against rt.now() instead of
     * counting down.
     */
    static final class State {
        /**
         * plantZipper overwrites entries, Unzip removes one when it consumes the zipper, and tick
         * drops them once they expire or the holder dies.
         */
        final Map<class_1309, Integer> zipped = new HashMap<>();    // zipper until tick
        /**
         * Seal records shared with BatchAUtil.seal; tick prunes them every 20 ticks and onRemove
         * releases them all at once.
         */
        final List<BatchAUtil.Seal> seals = new ArrayList<>();
        /**
         * Expiry tick of the arm-unzipped mark. armUnzipped and the NPC ultimate condition test
         * only whether a key is present.
         */
        final Map<class_1309, Integer> armOff = new HashMap<>();
        final Map<class_1309, class_8113> armPic = new HashMap<>();
        /**
         * Expiry tick of the in-pieces mark that Arrivederci sets 30 ticks ahead. piecePics holds
         * the orbiting pieces for the same fighter.
         */
        final Map<class_1309, Integer> inPieces = new HashMap<>();
        final Map<class_1309, List<class_8113>> piecePics = new HashMap<>();
        /**
         * Start position and far-side exit of the last wall zip. doorTo being non-null while now
         * is below doorUntil is the open-door test used by hudFlags, followUp and npcDoorOpen.
         */
        class_243 doorFrom, doorTo;
        int doorUntil;
        final List<class_8113> doorPics = new ArrayList<>();
        /**
         * Set by a successful hideout start and cleared by surface or onRemove. hatch keeps where
         * the floor opened, so the pop-out happens there.
         */
        boolean hidden;
        class_243 hatch;
        final List<class_8113> hatchPics = new ArrayList<>();
        /**
         * End tick of the Open Up window. It is zeroed when a counter fires or the move ends, so
         * one window counters at most one hit.
         */
        int counterUntil;
    }

    /**
     * Particle option used by every zipper effect in the kit: a colour as RGB floats in 0..1, plus
     * a scale of 0.8.
     */
    static final class_2390 TEETH =
            new class_2390(new Vector3f(0.95F, 0.8F, 0.3F), 0.8F);
    static final class_2390 BLUE =
            new class_2390(new Vector3f(0.3F, 0.42F, 0.85F), 1.0F);
    static final int ZIP_COLOR = -1523126;
    /**
     * Tag keys passed to Tags.show and Tags.clear. Each feature has its own key, so clearing one
     * label on a fighter leaves the others in place.
     */
    static final String K_ZIP = "sf_zip";
    static final String K_ARM = "sf_arm";
    static final String K_PIECES = "sf_pieces";
    static final String K_BEHIND = "sf_behind";
    static final String K_HATCH = "sf_hatch";
    static final String K_RES = "sf_res";
    static final String K_UNZIP = "sf_unzip";
    /**
     * Timings in ticks: the hideout lasts at most 40, its cooldown is 160, an opened door stays 60
     * and a zipper 100. These match the 2 s, 8 s, 3 s and 5 s in the move texts at 20 ticks a
     * second.
     */
    static final int HIDE_TICKS = 40;
    static final int HIDEOUT_CD = 160;
    static final int DOOR_TICKS = 60;
    static final int ZIPPER_TICKS = 100;

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Zip starts at 40. That is short of the 60 Arrivederci needs but enough for Unzip (30) or
        // the hideout (15) at once.
        return 40f;
    }

    @Override
    public int variant(StandRuntime rt) {
        return ((State) rt.st()).hidden ? 8 : 0;   // hidden = the hatch opens in the floor
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 marks the hideout and bit 2 an open door. ZipperDoor.label tests bit 1 first, so
        // with both set the slot reads Pop Out.
        int f = 0;
        if (s.hidden) f |= 1;
        if (rt.now() < s.doorUntil && s.doorTo != null) f |= 2;
        return f;
    }

    // ====================================================================
    //  SHARED: zippers, door panels, floor surfacing
    // ====================================================================

    static void plantZipper(StandRuntime rt, class_1309 e) {
        // Dead or non-fighter targets get nothing. Otherwise the expiry resets to now + 100, so
        // re-zipping a marked fighter refreshes the timer and still pays the +8 Zip.
        if (!BatchAUtil.alive(e, rt) || !BatchAUtil.fighter(e)) return;
        State s = (State) rt.st();
        s.zipped.put(e, rt.now() + ZIPPER_TICKS);
        Tags.show(e, K_ZIP, "ZIPPER " + BatchAUtil.secs(ZIPPER_TICKS), -14006, 15);
        rt.addResource(8f);
        rt.soundAt(e.method_19538(), class_3417.field_15191.comp_349(), 1.2f, 1.8f);
        rt.level().method_14199(TEETH, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                10, 0.15, 0.4, 0.15, 0.0);
    }

    public static boolean armUnzipped(StandRuntime rt, class_1309 e) {
        // Only membership is checked, not the stored expiry, so the answer relies on tick having
        // removed expired or dead entries.
        return ((State) rt.st()).armOff.containsKey(e);
    }

    /** True while one of your zippers sits on this fighter and it is alive. */
    public static boolean zipped(StandRuntime rt, class_1309 e) {
        Integer u = ((State) rt.st()).zipped.get(e);
        // Both conditions are needed because an entry can linger after it expires or its holder
        // dies, until tick removes it.
        return u != null && rt.now() < u && e.method_5805();
    }

    /**
     * Builds a zipper panel: a 0.04-thick slab w by h centred on c, pushed 0.02 off the surface
     * along n, plus a 0.08-wide stripe down its middle. Each display goes into out so the caller
     * can remove the set later.
     */
    static void panel(class_3218 level, List<class_8113> out, class_243 c,
                      class_2350 n, float w, float h) {
        float t = 0.04f;
        boolean alongX = n.method_10166() == class_2350.class_2351.field_11048;
        boolean up = n.method_10166() == class_2350.class_2351.field_11052;
        class_243 off = new class_243(n.method_10148(), n.method_10164(), n.method_10165()).method_1021(0.02);
        c = c.method_1019(off);
        // An upward normal means a floor hatch: the slab lies flat with w along x and h along z,
        // and the stripe runs along z.
        if (up) {
            add(out, SceneDressing.block(level, class_2246.field_10458.method_9564(),
                    c.method_1031(-w / 2, 0, -h / 2), w, t, h, 0));
            add(out, SceneDressing.block(level, class_2246.field_10205.method_9564(),
                    c.method_1031(-0.04, 0.01, -h / 2), 0.08f, t, h, 0));
            return;
        }
        // On a wall the thin side follows the normal's axis: a face whose normal lies on x gets
        // 0.04 in x and w in z, and any other face gets the reverse.
        float sx = alongX ? t : w, sz = alongX ? w : t;
        add(out, SceneDressing.block(level, class_2246.field_10458.method_9564(),
                c.method_1031(-sx / 2, 0, -sz / 2), sx, h, sz, 0));
        // The stripe sits 0.03 out from the face, 1.5 times the slab's offset, so it lies in front
        // of the slab rather than inside it.
        class_243 o2 = off.method_1021(1.5);
        add(out, SceneDressing.block(level, class_2246.field_10205.method_9564(),
                c.method_1019(o2).method_1031(alongX ? -t / 2 : -0.04, 0, alongX ? -0.04 : -t / 2),
                alongX ? t : 0.08f, h, alongX ? 0.08f : t, 0));
    }

    /**
     * SceneDressing.block results are null-checked here, so a display that was not created never
     * enters a cleanup list.
     */
    static void add(List<class_8113> out, class_8113 d) {
        if (d != null) out.add(d);
    }

    /**
     * Removing the displays and nulling doorTo together make hudFlags, followUp and npcDoorOpen
     * see the door as shut.
     */
    static void closeDoor(StandRuntime rt) {
        State s = (State) rt.st();
        SceneDressing.remove(s.doorPics);
        s.doorFrom = s.doorTo = null;
        s.doorUntil = 0;
    }

    /**
     * Raycast through solid blocks from the wall: returns the landing spot
     * on the far side (body-clear, wall at most 3.6 thick), null if the wall
     * is unbreakable, too thick, or nothing standable lies beyond.
     */
    static class_243 doorExit(StandRuntime rt, class_243 feet, class_243 dir, double wallDist) {
        // Samples every 0.25 blocks from 0.3 before the wall distance to 4.2 past it, checking the
        // block at the feet and the one above. Example: with wallDist 1.0 the scan starts at 0.7;
        // if samples 1.0 through 2.75 are phaseable solid blocks and 3.0 is open, the landing spot
        // is looked up at 3.45 along dir.
        class_3218 level = rt.level();
        boolean inWall = false;
        double entered = -1;
        for (double s = Math.max(0, wallDist - 0.3); s <= wallDist + 4.2; s += 0.25) {
            class_243 q = feet.method_1019(dir.method_1021(s));
            class_2338 a = class_2338.method_49637(q.field_1352, q.field_1351 + 0.1, q.field_1350);
            class_2338 b = a.method_10084();
            boolean sa = BatchAUtil.solid(level, a), sb = BatchAUtil.solid(level, b);
            if (sa || sb) {
                // A single unphaseable block at feet or head height rejects the whole door, even
                // if the rest of the wall could be passed.
                if ((sa && !Hitbox.canPhase(level, a)) || (sb && !Hitbox.canPhase(level, b))) return null;
                if (!inWall) entered = s;
                inWall = true;
                // entered is the first solid sample, so thickness is measured along the sample
                // path. Solid samples running more than 3.6 past it refuse the zip.
                if (s - entered > 3.6) return null;     // wall too thick
                continue;
            }
            // The first clear sample past the wall decides: no standable spot returns null at
            // once, while a spot whose box is blocked lets the scan go on to later samples.
            if (inWall) {   // far side: first standable & clear spot
                class_243 stand = BatchAUtil.standAt(level, feet.method_1019(dir.method_1021(s + 0.45)));
                if (stand == null) return null;
                class_238 box = BatchAUtil.boxAt(rt.p, stand);
                // This is the same collision test with the user's box that followUp uses before
                // stepping back.
                if (level.method_8587(rt.p, box)) return stand;
            }
        }
        return null;
    }

    /** Pops out on the hatch: optional uppercut burst + forced reappear. */
    static void surface(StandRuntime rt, boolean pop) {
        // Does nothing unless hidden, so end, onIncoming, onVanillaAction and the timeout can all
        // call it without checking first.
        State s = (State) rt.st();
        if (!s.hidden) return;
        s.hidden = false;
        // Removes the effect that the hidden tick keeps reapplying and releases kitRoot, which the
        // hideout start and ZipperDoor.tick keep setting.
        rt.p.method_6016(class_1294.field_5905);
        rt.status().kitRoot = false;
        // Uses the current position if no hatch was stored.
        class_243 h = s.hatch != null ? s.hatch : rt.p.method_19538();
        // The hatch label hangs on the first hatch display, so it is cleared before the displays
        // are removed.
        if (!s.hatchPics.isEmpty()) Tags.clear(s.hatchPics.get(0), K_HATCH);
        SceneDressing.remove(s.hatchPics);
        s.hatch = null;
        class_3218 level = rt.level();
        level.method_14199(TEETH, h.field_1352, h.field_1351 + 0.1, h.field_1350, 16, 0.5, 0.05, 0.5, 0.02);
        rt.soundAt(h, class_3417.field_15191.comp_349(), 1.4f, 1.5f);
        // Only the follow-up press and the 40-tick timeout pass pop as true. The exits from
        // onIncoming, onVanillaAction and end come up without the uppercut.
        if (pop) {
            // Strikes each fighter within 2.2 of a point 0.8 above the hatch for 3 damage with a
            // mainly upward push, using the hatch as the hit origin. The user is then lifted 0.45
            // and given 4 recovery ticks.
            for (class_1309 e : Hitbox.sphere(level, rt.p, h.method_1031(0, 0.8, 0), 2.2)) {
                if (!BatchAUtil.fighter(e)) continue;
                Hit hit = Hit.of(rt.p, e, 3f).stun(12).push(0.5, 0.7).flags(1);
                hit.origin = h;
                if (Combat.hit(BatchAUtil.safe(hit))) Tags.show(e, K_RES, "OUT OF THE FLOOR", -14006, 20);
            }
            rt.velocity(new class_243(0, 0.45, 0));
            rt.anim(24);
            rt.recover(4);
        }
    }

    // ====================================================================
    //  LIFECYCLE
    // ====================================================================

    @Override
    public void tick(StandRuntime rt) {
        // Runs every tick. It ages the three timed mark maps, removing dead or expired holders
        // through the iterators, redraws their labels and particles, closes expired doors and
        // keeps the hideout effect going.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // ZIPPERS
        for (var it = s.zipped.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            if (left <= 0 || !e.method_5805()) {
                Tags.clear(e, K_ZIP);
                it.remove();
                continue;
            }
            // left counts down from 100, and the label is redrawn whenever it is a multiple of 10,
            // so it updates every half second.
            if (left % 10 == 0) Tags.show(e, K_ZIP, "ZIPPER " + BatchAUtil.secs(left), -14006, 15);
            // Every fourth tick draws four teeth up the fighter's front, evenly spaced at
            // fractions 0, 1/3, 2/3 and 1 of the span from 25% to 85% of its height, 0.55 of its
            // width ahead along its yaw.
            if (now % 4 == 0) {
                // teeth + draw-tab on the fighter's front
                class_243 fwd = class_243.method_1030(0, e.method_36454()).method_1021(e.method_17681() * 0.55);
                double top = e.method_17682() * 0.85, bottom = e.method_17682() * 0.25;
                for (int i = 0; i < 4; i++) {
                    double y = bottom + (top - bottom) * i / 3.0;
                    level.method_14199(TEETH, e.method_23317() + fwd.field_1352, e.method_23318() + y,
                            e.method_23321() + fwd.field_1350, 1, 0.01, 0.01, 0.01, 0.0);
                }
                // The pull tab slides down as the zipper runs out. With 100 ticks left it sits at
                // the top; with 50 left it is halfway (25% + 0.5 × 60% = 55% of height); at 0 it
                // reaches the bottom.
                double tab = bottom + (top - bottom) * Math.min(1.0, left / 100.0);
                level.method_14199(class_2398.field_29642,
                        e.method_23317() + fwd.field_1352 * 1.15, e.method_23318() + tab,
                        e.method_23321() + fwd.field_1350 * 1.15,
                        1, 0, 0, 0, 0.0);
            }
        }

        // UNZIPPED ARMS
        for (var it = s.armOff.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            class_8113 pic = s.armPic.get(e);
            // On expiry or death it clears the label, removes the arm display and drops both map
            // entries, so armOff and armPic stay in step.
            if (left <= 0 || !e.method_5805()) {
                Tags.clear(e, K_ARM);
                if (pic != null) SceneDressing.remove(new ArrayList<>(List.of(pic)));
                s.armPic.remove(e);
                it.remove();
                continue;
            }
            if (left % 4 == 0) {
                // Yaw plus 90 gives a sideways direction. Every four ticks a particle 0.4 out at
                // height 1.35 marks the missing arm.
                class_243 side = class_243.method_1030(0, e.method_36454() + 90);
                rt.level().method_14199(class_2398.field_29642,
                        e.method_23317() + side.field_1352 * 0.4, e.method_23318() + 1.35,
                        e.method_23321() + side.field_1350 * 0.4,
                        1, 0.02, 0.12, 0.02, 0.0);
            }
            if (left % 10 == 0)
                Tags.show(e, K_ARM, "ARM UNZIPPED " + BatchAUtil.secs(left), -42406, 15);
        }

        // IN PIECES (pieces orbit, then re-zip back together)
        for (var it = s.inPieces.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            int left = en.getValue() - now;
            List<class_8113> pics = s.piecePics.get(e);
            if (left <= 0 || !e.method_5805()) {
                // A fighter that is still alive gets a 20-tick reassembled label. A dead one has
                // the label replaced by empty text of zero duration.
                Tags.show(e, K_PIECES, e.method_5805() ? "ZIPPED BACK TOGETHER" : "", -986896,
                        e.method_5805() ? 20 : 0);
                if (pics != null) SceneDressing.remove(pics);
                s.piecePics.remove(e);
                it.remove();
                continue;
            }
            if (pics != null)
                for (int i = 0; i < pics.size(); i++) {
                    // Spreads the pieces evenly around a circle of radius 0.9 and turns it 0.05
                    // radians a tick. With four pieces they sit a quarter turn apart and alternate
                    // between heights 0.4 and 1.1.
                    double a = i * 2 * Math.PI / pics.size() + now * 0.05;
                    BatchAUtil.move(pics.get(i), e.method_19538().method_1031(Math.cos(a) * 0.9 - 0.15,
                            0.4 + (i % 2) * 0.7, Math.sin(a) * 0.9 - 0.15));
                }
            if (left % 10 == 0)
                Tags.show(e, K_PIECES, "IN PIECES " + BatchAUtil.secs(left), -42406, 15);
        }

        // Prunes the seal list once a second rather than every tick.
        if (now % 20 == 0) BatchAUtil.pruneSeals(s.seals);

        // DOOR lifecycle (a pane nobody uses just swings shut)
        if (s.doorTo != null && now >= s.doorUntil) closeDoor(rt);

        // HIDEOUT (invisible in the floor; Z or 2 s = pop out)
        if (s.hidden) {
            // The effect is applied for 10 ticks and renewed every tick, so it runs out on its own
            // soon after the renewals stop.
            rt.p.method_6092(new class_1293(class_1294.field_5905, 10, 0, false, false));
            if (now % 10 == 0 && !s.hatchPics.isEmpty())
                Tags.show(s.hatchPics.get(0), K_HATCH, "ZIPPED SHUT", -14006, 15);
            if (now % 6 == 0 && s.hatch != null)
                level.method_14199(TEETH, s.hatch.field_1352, s.hatch.field_1351 + 0.05, s.hatch.field_1350,
                        2, 0.45, 0.0, 0.45, 0.0);
        }
    }

    // ====================================================================
    //  COUNTER / RESOURCE
    // ====================================================================

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits flagged 64, 4096 or 128 earn no Zip. Every other dealt hit gives +5, counting each
        // blow of a chain or rush separately.
        if (hit.has(64) || hit.has(4096) || hit.has(128)) return;
        rt.addResource(5f);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // hidden in the floor: no damage reaches you, but a blow from
        // someone else forces you out
        if (s.hidden && !hit.has(64)) {
            // Only a hit with an attacker other than the user and without flag 4096 forces the
            // user out. Any other hit still returns true and leaves them hidden.
            if (!hit.has(4096) && hit.attacker != null && hit.attacker != rt.p) {
                surface(rt, false);
                if (rt.action instanceof ZipperDoor) StandManager.endAction(rt, true);
                rt.recover(10);
                Tags.show(rt.p, K_RES, "FORCED OUT OF THE FLOOR", -42406, 20);
            }
            return true;
        }
        // Countering needs Open Up as the running action and the window still open, and it skips
        // hits flagged 32, 64 or 4096.
        if (rt.action instanceof OpenUp && now < s.counterUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.counterUntil = 0;
            // Setting the action flag tells OpenUp.tick the counter landed, so it skips the whiff
            // recovery and runs on to tick 13.
            ActionData.of(rt).flag = true;
            // The hit is still taken, at half damage and with no push, since the method returns
            // false.
            hit.damage *= 0.5f;
            hit.push = 0;
            class_243 from = hit.origin;
            class_1309 a = hit.attacker;
            // The slip and the zipper wait one tick, with the hit's origin and attacker captured
            // beforehand. The zipper needs the attacker within 6 and the user alive.
            rt.schedule(1, () -> {
                if (!rt.p.method_5805()) return;
                slip(rt, from);
                if (a != null && a != rt.p && a.method_5739(rt.p) < 6f) plantZipper(rt, a);
            });
            rt.sound(class_3417.field_15191.comp_349(), 1.5f, 1.2f);
        }
        return false;
    }

    /**
     * Moves the user sideways relative to the line from the hit's origin. It tries 2.5 to one
     * side, 2.5 to the other, then 1.5 each way, and takes the first spot that is collision-free,
     * passes safeAt and has line of sight at chest height. If none passes, the user stays put.
     */
    static void slip(StandRuntime rt, class_243 from) {
        class_3218 level = rt.level();
        class_243 me = rt.p.method_19538();
        // Without an origin, the point one step back along the flat look is used, which makes away
        // the flat look direction.
        class_243 away = me.method_1020(from != null ? from : me.method_1020(rt.flatLook()));
        away = new class_243(away.field_1352, 0, away.field_1350);
        // An origin straight above or below leaves no horizontal direction, so the reversed look
        // is used and the normalise never divides by zero.
        if (away.method_1027() < 1e-4) away = rt.flatLook().method_1021(-1);
        away = away.method_1029();
        // side is away turned 90 degrees in the horizontal plane.
        class_243 side = new class_243(-away.field_1350, 0, away.field_1352);
        level.method_14199(TEETH, me.field_1352, me.field_1351 + 0.1, me.field_1350, 14, 0.4, 0.05, 0.4, 0.01);
        for (double d : new double[]{2.5, -2.5, 1.5, -1.5}) {
            class_243 to = me.method_1019(side.method_1021(d));
            if (level.method_8587(rt.p, BatchAUtil.boxAt(rt.p, to)) && BatchAUtil.safeAt(level, to)
                    && Hitbox.los(level, me.method_1031(0, 1, 0), to.method_1031(0, 1, 0), rt.p)) {
                BatchAUtil.place(rt.p, to);
                return;
            }
        }
    }

    @Override
    public void onVanillaAction(StandRuntime rt) {
        State s = (State) rt.st();
        // Any vanilla action while hidden brings the user up without the uppercut and ends a
        // running door move.
        if (s.hidden) {
            surface(rt, false);
            if (rt.action instanceof ZipperDoor) StandManager.endAction(rt, true);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Undoes everything the kit leaves in the world: labels on marked fighters, seals,
        // Arrivederci roots, all displays, the door, and the hideout effect and root.
        State s = (State) rt.st();
        rt.now();
        for (class_1309 e : s.zipped.keySet()) Tags.clear(e, K_ZIP);
        s.zipped.clear();
        BatchAUtil.unseal(s.seals);
        for (class_1309 e : s.armOff.keySet()) Tags.clear(e, K_ARM);
        s.armOff.clear();
        SceneDressing.remove(new ArrayList<>(s.armPic.values()));
        s.armPic.clear();
        for (var en : s.inPieces.entrySet()) {
            Tags.clear(en.getKey(), K_PIECES);
            // Each root is released with its stored expiry tick.
            BatchCTools.unroot(en.getKey(), en.getValue());
        }
        s.inPieces.clear();
        for (List<class_8113> l : s.piecePics.values()) SceneDressing.remove(l);
        s.piecePics.clear();
        closeDoor(rt);
        if (s.hidden) {
            s.hidden = false;
            if (!rt.p.method_14239()) rt.p.method_6016(class_1294.field_5905);
            rt.status().kitRoot = false;
        }
        if (!s.hatchPics.isEmpty()) Tags.clear(s.hatchPics.get(0), K_HATCH);
        SceneDressing.remove(s.hatchPics);
        s.hatch = null;
        s.counterUntil = 0;
    }

    // ====================================================================
    //  MOVE SET
    // ====================================================================

    // ---------------- Heavy: ZIPPER ARM ----------------
    static final class ZipperArm extends Move {
        ZipperArm() {
            super("Zipper Arm", 90);
            stamina = 8;
            info = "7-tick windup: the arm unzips and shoots out 6 blocks: "
                    + "3.6 dmg, 14 stun, and a ZIPPER is left on them for 5 s "
                    + "(+8 Zip; lets Unzip reach 8 blocks). Whiff = 12 recovery."
                    + " When: Use it to reach someone just out of reach";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Starts a 7-tick windup; tick fires the arm at t 7, and the move holds until t 13.
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_15191.comp_349(), 1f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(9);
                class_243 from = rt.origin();
                // The arm stops at the first block along the look, so reach is the block distance
                // or 6. The target ray uses the same reach with a 0.6 radius, so nobody behind the
                // wall is hit.
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 6.0, rt.p);
                double reach = wall != null ? from.method_1022(wall) : 6.0;
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), reach, 0.6);
                // The line ends at the target's box centre or at full reach on a whiff, and it
                // lives 8 ticks.
                class_243 tip = e != null ? e.method_5829().method_1005()
                        : from.method_1019(rt.look().method_1021(reach));
                LineEntity l = Shots.line(rt, 4, ZIP_COLOR);
                l.startAt(rt.p, 1.3f).endAt(tip);
                l.life = 8;
                Shots.addLine(rt, l);
                LineEntity.strikeAlong(rt.level(), from, tip, 0.5, rt.p, 1);
                if (e == null) {
                    rt.sound(class_3417.field_14914, 1f, 0.8f);
                    rt.recover(12);
                    // A whiff adds 12 recovery and keeps the same t < 14 end as a hit.
                    return t < 14;
                }
                Hit h = Hit.of(rt.p, e, 3.6f).stun(14).push(1.0).flags(1);
                // The zipper is planted only when Combat.hit returns true and the hit was not
                // perfect guarded.
                if (Combat.hit(BatchAUtil.safe(h)) && !h.perfectGuarded) plantZipper(rt, e);
                rt.sound(class_3417.field_15016, 1f, 1f);
            }
            return t < 14;
        }
    }

    // ---------------- Signature: ZIPPER DOOR ----------------
    static final class ZipperDoor extends Move {
        ZipperDoor() {
            super("Zipper Door", 80);
            stamina = 8;
            info = "Wall within 3.5 in front: a 6-tick zip, then you step out "
                    + "the far side (up to 3.6 blocks of breakable wall; +10 "
                    + "Zip). The door stays open 3 s: Z by it to step back. No "
                    + "wall: 15 Zip, 8 s cooldown: unzip the floor and hide in "
                    + "it up to 2 s - no damage reaches you, but any blow on "
                    + "the hatch forces you out with no uppercut (0.5 s "
                    + "stagger) - else pop out (Z, or when time runs out) with "
                    + "an uppercut on anyone at the zipper (3 dmg, launch). "
                    + "When: Zip through a wall away from a rusher or around a "
                    + "shooter, or hide in the floor";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // Pressing the slot again while hidden pops out with the uppercut and ends the action
            // as uninterrupted. With a door open, it returns the user to the start point if they
            // are within 2.5 of the exit and not busy.
            State s = (State) rt.st();
            if (s.hidden) {
                surface(rt, true);
                StandManager.endAction(rt, false);
                return true;
            }
            if (s.doorTo != null && rt.now() < s.doorUntil && !rt.busy()
                    && s.doorFrom != null && rt.p.method_19538().method_1022(s.doorTo) <= 2.5) {
                class_243 back = s.doorFrom;
                // If the start point is now blocked the user stays where they are, but the door
                // still closes, so the step back is spent either way.
                if (rt.level().method_8587(rt.p, BatchAUtil.boxAt(rt.p, back))) {
                    BatchAUtil.place(rt.p, back);
                    rt.sound(class_3417.field_15191.comp_349(), 1.2f, 1.4f);
                }
                closeDoor(rt);
                return true;
            }
            return false;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // One ray picks the branch: a face hit within 3.5 from chest height along the flat
            // look gives the wall zip, and anything else gives the hideout.
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            class_3218 level = rt.level();
            class_243 f = rt.flatLook();
            class_243 chest = rt.p.method_19538().method_1031(0, 1, 0);
            class_3965 r = Hitbox.blockRay(level, chest, f, 3.5, rt.p);
            // npcWallAhead repeats these hit and face-axis tests exactly, which lets the NPC
            // predict which branch a tap will take.
            if (r.method_17783() != class_239.class_240.field_1333
                    && r.method_17780().method_10166().method_10179()) {
                // The horizontal distance from chest to hit point, ignoring height, is what
                // doorExit treats as the wall start.
                double dist = new class_243(r.method_17784().field_1352 - chest.field_1352, 0,
                        r.method_17784().field_1350 - chest.field_1350).method_1033();
                class_243 exit = doorExit(rt, rt.p.method_19538(), f, dist);
                // A refused wall costs a 20-tick cooldown and 6 recovery but no Zip.
                if (exit == null) {
                    rt.deny("Too thick to zip through");
                    rt.setCooldown(Slot.SIGNATURE, 20);
                    rt.recover(6);
                    return false;
                }
                // Any earlier door is shut first. doorTo stays null until t 6, so hudFlags shows
                // no door during the zip.
                closeDoor(rt);
                // ActionData carries the branch: flag marks the wall zip, point holds the exit and
                // dir holds the start position.
                d.flag = true;
                d.point = exit;
                d.dir = rt.p.method_19538();
                rt.anim(9);
                rt.windup(6);
                class_243 face = new class_243(r.method_17784().field_1352, rt.p.method_23318() + 0.05,
                        r.method_17784().field_1350);
                // Two panels: one on the wall face at the hit point, and one 0.45 short of the
                // exit facing the opposite way. Both go into doorPics for closeDoor.
                panel(level, s.doorPics, face, r.method_17780(), 0.9f, 1.9f);
                panel(level, s.doorPics, exit.method_1020(f.method_1021(0.45)),
                        r.method_17780().method_10153(), 0.9f, 1.9f);
                rt.soundAt(face, class_3417.field_15191.comp_349(), 1.4f, 0.8f);
                return true;
            }
            // no wall: HIDEOUT
            class_2338 below = rt.p.method_24515().method_10074();
            if (rt.resource < 15) {
                rt.deny("The hideout needs 15 Zip");
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            // Needs a solid, phaseable block under the feet block with the feet at most 0.6 above
            // its top. Example: on a block spanning y 63 to 64, standing at 64.0 gives 0 and
            // passes, while a jump at 64.8 gives 0.8 and fails.
            if (!BatchAUtil.solid(level, below) || !Hitbox.canPhase(level, below)
                    || rt.p.method_23318() - (below.method_10264() + 1) > 0.6) {
                rt.deny("No floor here to zip open");
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            // Zip and the 160-tick cooldown are charged only after every check passes. The denial
            // paths cost only a 10-tick cooldown.
            rt.spendResource(15);
            rt.setCooldown(Slot.SIGNATURE, HIDEOUT_CD);
            s.hidden = true;
            s.hatch = rt.p.method_19538();
            panel(level, s.hatchPics, s.hatch, class_2350.field_11036, 1.3f, 1.3f);
            // The effect and kitRoot are set here as well as in the per-tick code, so the user is
            // covered from the first tick.
            rt.p.method_6092(new class_1293(class_1294.field_5905, 10, 0, false, false));
            rt.status().kitRoot = true;
            rt.soundAt(s.hatch, class_3417.field_15191.comp_349(), 1.4f, 0.7f);
            level.method_14199(TEETH, s.hatch.field_1352, s.hatch.field_1351 + 0.1, s.hatch.field_1350,
                    16, 0.5, 0.05, 0.5, 0.02);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            // Wall branch: at t 6 the user is placed at the exit, the door opens for 60 ticks and
            // +10 Zip is added; the move ends after t 7.
            if (d.flag) {   // wall zip
                if (t == 6 && d.point != null) {
                    BatchAUtil.place(rt.p, d.point);
                    s.doorFrom = d.dir;
                    s.doorTo = d.point;
                    s.doorUntil = rt.now() + DOOR_TICKS;
                    rt.addResource(10f);
                    rt.sound(class_3417.field_15191.comp_349(), 1.4f, 1.3f);
                    rt.level().method_14199(TEETH, d.point.field_1352, d.point.field_1351 + 1,
                            d.point.field_1350, 12, 0.2, 0.6, 0.2, 0.02);
                }
                return t < 8;
            }
            // Hideout branch: it ends at once if something has already surfaced the user.
            // Otherwise kitRoot is reasserted each tick, and at t 40 the pop-out fires with the
            // uppercut.
            if (!s.hidden) return false;
            rt.status().kitRoot = true;
            if (t >= HIDE_TICKS) {  // hide time ran out
                surface(rt, true);
                return false;
            }
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Ending while still hidden surfaces without the uppercut. The follow-up and timeout
            // paths clear hidden themselves before this point.
            if (s.hidden) surface(rt, false);
            ActionData d = ActionData.of(rt);
            if (d.flag && interrupted && s.doorTo == null)
                SceneDressing.remove(s.doorPics);   // zip aborted before opening
        }

        @Override
        public String label(int hudFlags) {
            // Reads the bits set by hudFlags.
            if ((hudFlags & 1) != 0) return "Pop Out";
            if ((hudFlags & 2) != 0) return "Step Back";
            return name;
        }
    }

    // ---------------- Special 1: UNZIP ----------------
    static final class Unzip extends Move {
        Unzip() {
            super("Unzip", 140);
            stamina = 6;
            resourceCost = 30;
            info = "30 Zip, 6-tick unzip (UNZIPPING over them), 3.4 reach - or "
                    + "8 blocks on someone wearing your ZIPPER: 1.5 dmg (goes "
                    + "through guard), and their arm comes off: their Heavy and "
                    + "R are sealed 3 s (shared seal limit). Nothing in reach: "
                    + "1 s cooldown. When: Unzip someone wearing your ZIPPER";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the Zip here. The 30 is spent in tick after the hit lands, so a miss or
            // a guarded hit costs none.
            if (rt.resource < 30) {
                rt.deny("Needs 30 Zip");
                return false;
            }
            return true;
        }

        /**
         * Prefers a zippered fighter in the same world within 8 blocks and 45 degrees of the look,
         * scoring angle in degrees plus distance. Example: one 10 degrees off at 5 blocks scores
         * 15 and beats one 30 degrees off at 2 blocks, which scores 32. Without such a fighter,
         * the first fighter on a 3.4-reach ray is taken.
         */
        static class_1309 pick(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 best = null;
            double bestScore = Double.MAX_VALUE;
            class_243 eye = rt.p.method_33571();
            for (class_1309 e : s.zipped.keySet()) {   // prefer your zippers
                if (!zipped(rt, e) || e.method_37908() != rt.p.method_37908()
                        || e.method_5739(rt.p) > 8f) continue;
                class_243 to = e.method_5829().method_1005().method_1020(eye);
                // The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN.
                double ang = Math.toDegrees(Math.acos(
                        Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
                if (ang > 45) continue;
                double score = ang + to.method_1033();
                if (score < bestScore) { bestScore = score; best = e; }
            }
            if (best != null) return best;
            class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.4, 0.7);
            return e != null && BatchAUtil.fighter(e) ? e : null;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_1309 e = pick(rt);
            rt.anim(9);
            if (e == null) {
                rt.deny("Nothing in reach to unzip");
                rt.setCooldown(Slot.SPECIAL_1, 20);
                rt.recover(8);
                return false;
            }
            d.target = e;
            // flag records whether the target wore a zipper at start. It widens the range check at
            // t 6 from 4.5 to 9.0, which is about a block over the 3.4 and 8 pick reaches.
            d.flag = zipped(rt, e);
            rt.windup(6);
            Tags.show(e, K_UNZIP, "UNZIPPING...", -42406, 8);
            rt.soundAt(e.method_19538(), class_3417.field_15191.comp_349(), 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            if (t < 6 && e != null && t % 2 == 0)
                rt.level().method_14199(TEETH, e.method_23317(), e.method_23318() + 1.2, e.method_23321(),
                        4, 0.3, 0.2, 0.3, 0.0);
            if (t == 6) {
                if (e != null) Tags.clear(e, K_UNZIP);
                // A dead or out-of-range target, a failed hit or a perfect guard gives 10
                // recovery, spends no Zip and leaves the zipper on.
                if (!BatchAUtil.alive(e, rt) || e.method_5739(rt.p) > (d.flag ? 9.0 : 4.5)) {
                    rt.recover(10);
                    return t < 10;
                }
                Hit h = Hit.of(rt.p, e, 1.5f).stun(8).flags(160);
                h.origin = rt.p.method_19538();
                if (!Combat.hit(BatchAUtil.safe(h)) || h.perfectGuarded) {
                    rt.recover(10);
                    return t < 10;
                }
                rt.spendResource(30);
                State s = (State) rt.st();
                // The zipper is consumed: its entry and its label are removed.
                s.zipped.remove(e);
                Tags.clear(e, K_ZIP);
                // seal's return value is treated as the sealed duration. The arm mark shows for
                // that or at least 40 ticks, so when it returns 0 the arm still shows for 40 ticks
                // but no message is sent.
                int sealed = BatchAUtil.seal(e, 60, s.seals, Slot.HEAVY, Slot.SPECIAL_1);
                int show = Math.max(sealed, 40);
                s.armOff.put(e, rt.now() + show);
                class_8113 old = s.armPic.remove(e);   // re-unzipped: drop the old panel
                if (old != null) SceneDressing.remove(new ArrayList<>(List.of(old)));
                Tags.show(e, K_ARM, "ARM UNZIPPED " + BatchAUtil.secs(show), -42406, 15);
                StandRuntime ort = StandManager.get(e);
                // The message names the victim's own Heavy and Special 1 moves, so it needs the
                // victim's stand runtime.
                if (ort != null && sealed > 0)
                    BatchAUtil.tell(e, "Your arm is unzipped: " + moveName(ort, Slot.HEAVY) + " and "
                            + moveName(ort, Slot.SPECIAL_1) + " are gone for " + BatchAUtil.secs(sealed));
                rt.soundAt(e.method_19538(), class_3417.field_15191.comp_349(), 1.6f, 1.9f);
                rt.level().method_14199(TEETH, e.method_23317(), e.method_23318() + 1.2, e.method_23321(),
                        20, 0.3, 0.3, 0.3, 0.05);
            }
            return t < 10;
        }

        static String moveName(StandRuntime ort, Slot sl) {
            Move m = ort.kit.move(sl);
            // A slot with no move shows as "-".
            return m == null ? "-" : m.name.toUpperCase(Locale.ROOT);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Only needed when interrupted, because a normal run clears the label at t 6.
            if (interrupted && d.target != null) Tags.clear(d.target, K_UNZIP);
        }
    }

    // ---------------- Special 2: ARM FROM BEHIND ----------------
    static final class ArmFromBehind extends Move {
        ArmFromBehind() {
            super("Arm from Behind", 140);
            stamina = 8;
            info = "Target in front within 14: the fist detaches and vanishes; "
                    + "0.2 s later a zipper opens behind them (ZIP! BEHIND YOU), "
                    + "and at 0.5 s the fist strikes from their back: 3 dmg, 14 "
                    + "stun, pulls them 1.5 toward you. A guard only stops it if "
                    + "they turn to face it. No target: 1.5 s cooldown. When: "
                    + "Use it on someone guarding toward you";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Needs a target from findTarget within 14 (with 30 as its second bound). The 10-tick
            // windup matches the 0.5 s strike in the info text.
            class_1309 e = BatchAUtil.findTarget(rt, 14, 30);
            rt.anim(9);
            if (e == null) {
                rt.deny("No one to come up behind");
                rt.setCooldown(Slot.SPECIAL_2, 30);
                rt.recover(8);
                return false;
            }
            d.target = e;
            rt.windup(10);
            rt.sound(class_3417.field_15191.comp_349(), 1.2f, 1.7f);
            return true;
        }

        /**
         * Gives a point 1.1 blocks behind the target along its yaw and 1.1 up. Each caller
         * recomputes it, so the zipper follows the target's turning.
         */
        static class_243 behind(class_1309 e) {
            class_243 f = class_243.method_1030(0, e.method_36454());
            return e.method_19538().method_1020(f.method_1021(1.1)).method_1031(0, 1.1, 0);
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // If the target is dead or no longer valid, the move ends by t 4 without a strike.
            if (!BatchAUtil.alive(e, rt)) return t < 4;
            // Teeth appear at the behind point on t 4 through 9, with the label and sound once at
            // t 4.
            if (t >= 4 && t < 10) {
                class_243 b = behind(e);
                if (t == 4) {
                    Tags.show(e, K_BEHIND, "ZIP! BEHIND YOU", -42406, 8);
                    rt.soundAt(b, class_3417.field_15191.comp_349(), 1.6f, 1.9f);
                }
                rt.level().method_14199(TEETH, b.field_1352, b.field_1351, b.field_1350, 3, 0.05, 0.3, 0.05, 0.0);
            }
            if (t == 10) {
                Tags.clear(e, K_BEHIND);
                // A target farther than 16 at strike time ends the move without a hit.
                if (e.method_5739(rt.p) > 16) return false;
                class_243 b = behind(e);
                // pull points from target to user, so the push drags the target toward the user,
                // with the size of the pull set by safePush from 1.5.
                class_243 pull = rt.p.method_19538().method_1020(e.method_19538());
                Hit h = Hit.of(rt.p, e, 3f).stun(14).dir(pull)
                        .push(BatchAUtil.safePush(e, pull, 1.5), 0.2).flags(1);
                h.origin = b;           // comes from behind them: a guard must face the fist
                Combat.hit(BatchAUtil.safe(h));
                rt.level().method_14199(class_2398.field_11205, b.field_1352, b.field_1351, b.field_1350,
                        10, 0.2, 0.2, 0.2, 0.2);
                rt.soundAt(b, class_3417.field_14840, 1.2f, 1.0f);
            }
            return t < 14;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Clears the label on every end, because t 10 may never be reached.
            if (d.target != null) Tags.clear(d.target, K_BEHIND);
        }
    }

    // ---------------- Defensive: OPEN UP ----------------
    static final class OpenUp extends Move {
        OpenUp() {
            super("Open Up", 120);
            info = "10-tick window: the next hit (not binds or ultimates) deals "
                    + "half with no knockback; your body unzips and you slip 2.5 "
                    + "blocks sideways, and an attacker within 6 gets a ZIPPER "
                    + "(+8 Zip). Whiff = 14 recovery. When: Press it as a blow "
                    + "comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).counterUntil = rt.now() + 10;
            rt.anim(18);
            rt.sound(class_3417.field_15191.comp_349(), 1f, 1f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Draws particles 1.4 ahead on t 0, 3, 6 and 9 while the window lasts.
            if (t <= 10 && t % 3 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4));
                rt.level().method_14199(TEETH, at.field_1352, at.field_1351 + 1, at.field_1350,
                        3, 0.05, 0.5, 0.05, 0.0);
            }
            // At t 11 with no counter landed, 14 recovery is added. Without a counter the move
            // ends after t 10; with one it runs to t 13.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).counterUntil = 0;
        }
    }

    // ---------------- Mobility: ZIPPER SLIDE ----------------
    static final class ZipperSlide extends Move {
        ZipperSlide() {
            super("Zipper Slide", 70);
            stamina = 10;
            info = "Facing a wall within 2: zip straight up it (about 4 "
                    + "blocks; not arena walls). Otherwise slide about 7 blocks "
                    + "along a zipper in the floor. When: Slide out of reach, "
                    + "or zip up a wall";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_243 f = rt.flatLook();
            // A chest-height ray 2 blocks along the flat look: a face hit whose column passes
            // climbable gives the climb, and anything else gives the slide.
            class_3965 r = Hitbox.blockRay(rt.level(),
                    rt.p.method_19538().method_1031(0, 1, 0), f, 2.0, rt.p);
            if (r.method_17783() != class_239.class_240.field_1333
                    && r.method_17780().method_10166().method_10179()
                    && climbable(rt.level(), r.method_17777())) {
                d.flag = true;
                // Climb: a strong upward velocity of 0.9 with only 0.12 forward along the look.
                rt.velocity(new class_243(f.field_1352 * 0.12, 0.9, f.field_1350 * 0.12));
                rt.anim(24);
            } else {
                rt.motion(1, class_243.field_1353, 1.3, 6);
                rt.anim(20);
            }
            rt.sound(class_3417.field_15191.comp_349(), 1.2f, 1.5f);
            return true;
        }

        static boolean climbable(class_3218 level, class_2338 wall) {
            // Checks the hit block's column from one below to six above. A single block in those
            // eight that is neither empty nor phaseable refuses the climb.
            for (int dy = -1; dy <= 6; dy++) {
                class_2338 b = wall.method_10086(dy);
                if (!level.method_8320(b).method_26215() && !Hitbox.canPhase(level, b)) return false;
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(TEETH, at.field_1352, at.field_1351 + 0.05, at.field_1350,
                    2, 0.08, 0.02, 0.08, 0.0);
            // Leaves a trail of teeth at the feet on each tick until t 5.
            return t < 6;
        }
    }

    // ---------------- Ultimate: ARRIVEDERCI ----------------
    static final class Arrivederci extends Move {
        Arrivederci() {
            super("Arrivederci", 800);
            resourceCost = 60;
            info = "60 Zip, 10-tick windup, 3.6 reach: a 7-punch rush (0.7 "
                    + "each, 6 stun) then the finisher (4.5, unblockable, 16 "
                    + "stun): they come apart at the zippers - IN PIECES: "
                    + "rooted 1.5 s (Resolve Burst breaks it) and every move "
                    + "but Jab and Guard sealed 2 s (shared seal limit). 9.4 "
                    + "dmg in all. No one in reach: 2 s cooldown. When: Use it "
                    + "on someone held or stunned";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks the Zip here; the 60 is spent at t 10 once a target is found.
            if (rt.resource < 60) {
                rt.deny("Needs 60 Zip");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(19);
            rt.windup(10);
            rt.sound(class_3417.field_15191.comp_349(), 1.6f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Windup particles 1.8 ahead on t 0, 2, 4, 6 and 8.
            if (t < 10 && t % 2 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.8));
                rt.level().method_14199(TEETH, at.field_1352, at.field_1351 + 1, at.field_1350,
                        3, 0.3, 0.3, 0.3, 0.0);
            }
            if (t == 10) {
                // The target is chosen at t 10 on a 3.6 ray with radius 0.8. No fighter there
                // means a 40-tick cooldown, 15 recovery and no Zip spent.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.6, 0.8);
                if (e == null || !BatchAUtil.fighter(e)) {
                    rt.deny("No one in reach");
                    rt.setCooldown(Slot.ULTIMATE, 40);
                    rt.recover(15);
                    return false;
                }
                rt.spendResource(60f);
                d.target = e;
                rt.anim(5);
            }
            class_1309 e = d.target;
            // Before t 10 no target is set, so this keeps the windup running.
            if (e == null) return t < 12;
            // Rush blows land on t 11, 13 and so on to 23: seven hits of 0.7 (4.9 in all). Each
            // needs the target alive and within 4.8, and the 4.5 finisher brings the total to the
            // 9.4 in the info text.
            if (t > 10 && t <= 24 && (t - 11) % 2 == 0 && BatchAUtil.alive(e, rt) && e.method_5739(rt.p) < 4.8) {
                Hit h = Hit.of(rt.p, e, 0.7f).stun(6).push(0.1).flags(2241);
                Combat.hit(BatchAUtil.safe(h));
                rt.sound(class_3417.field_14625, 0.8f, 1.2f + (t % 4) * 0.1f);
            }
            if (t == 26) {
                rt.anim(4);
                if (BatchAUtil.alive(e, rt) && e.method_5739(rt.p) < 4.8) {
                    Hit h = Hit.of(rt.p, e, 4.5f).stun(16).push(1.2).flags(81);
                    // The target goes to pieces only if the finisher reports a hit, was not
                    // perfect guarded and the target survived. The label and sound play whenever
                    // the target was in range at t 26.
                    if (Combat.hit(BatchAUtil.safe(h)) && !h.perfectGuarded && e.method_5805()) inPieces(rt, e);
                    Tags.show(rt.p, K_RES, "ARRIVEDERCI", -14006, 25);
                    rt.sound(class_3417.field_14999, 1.4f, 0.7f);
                }
            }
            return t < 32;
        }

        static void inPieces(StandRuntime rt, class_1309 e) {
            State s = (State) rt.st();
            int now = rt.now();
            // Roots for 30 ticks and seals every listed slot for 40, matching the 1.5 s and 2 s in
            // the info text; Jab is left out of the list.
            Status.of(e).root(now, 30);
            BatchAUtil.seal(e, 40, s.seals, Slot.HEAVY, Slot.SIGNATURE,
                    Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.MOBILITY, Slot.DEFENSIVE, Slot.ULTIMATE);
            // The in-pieces expiry matches the root, so tick removes the pieces as the root ends.
            s.inPieces.put(e, now + 30);
            // A fighter finished again loses its old pieces first, so only one set orbits.
            List<class_8113> old = s.piecePics.remove(e);
            if (old != null) SceneDressing.remove(old);
            List<class_8113> pics = new ArrayList<>();
            // Four pieces in two alternating block states, stacked 0.3 apart from 0.4 up. tick
            // moves them into the orbit from then on.
            class_2680[] parts = {class_2246.field_10611.method_9564(), class_2246.field_10172.method_9564(),
                    class_2246.field_10611.method_9564(), class_2246.field_10172.method_9564()};
            for (int i = 0; i < parts.length; i++)
                add(pics, BatchAUtil.piece(rt.level(), parts[i], e.method_19538().method_1031(0, 0.4 + i * 0.3, 0),
                        0.3f, 0.45f, 0.3f));
            s.piecePics.put(e, pics);
            Tags.show(e, K_PIECES, "IN PIECES 1.5s", -42406, 15);
            BatchAUtil.tell(e, "Arrivederci! You're in pieces (Resolve Burst to pull yourself together)");
            rt.level().method_14199(TEETH, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                    40, 0.4, 0.7, 0.4, 0.05);
            rt.soundAt(e.method_19538(), class_3417.field_15191.comp_349(), 2.0f, 1.9f);
        }
    }

    // ====================================================================
    //  NPC KIT - zipper brawler / flanker
    // ====================================================================

    static class_243 npcFlatTo(Ctx c) {
        // Flat direction to the target. A target straight above or below falls back to method_5720
        // of the NPC.
        class_243 d = c.target.method_19538().method_1020(c.me.method_19538());
        d = new class_243(d.field_1352, 0, d.field_1350);
        return d.method_1027() < 1e-4 ? c.me.method_5720() : d.method_1029();
    }

    static boolean npcWallAhead(Ctx c) {
        // Runs the same 3.5 ray and face tests as ZipperDoor.start but aims at the target instead
        // of the look, so the prediction holds only while the NPC faces the target.
        class_3965 r = Hitbox.blockRay(c.me.method_51469(),
                c.me.method_19538().method_1031(0, 1, 0), npcFlatTo(c), 3.5, c.me);
        return r.method_17783() != class_239.class_240.field_1333
                && r.method_17780().method_10166().method_10179();
    }

    static boolean npcDoorOpen(Ctx c) {
        State s = (State) c.st();
        // The same open-door test as ZipperDoor.followUp, without the busy check.
        return s.doorTo != null && c.now < s.doorUntil && c.me.method_19538().method_1022(s.doorTo) <= 2.5;
    }

    @Override
    public Playbook playbook() {
        // Both hideout options need meter 15, no open door and no wall toward the target, so a tap
        // there takes the hideout branch rather than a wall zip. The ultimate's range of 3.4 sits
        // inside its 3.6 reach.
        return new Playbook(
                "Plant zippers with the long arm and punches, unzip the zipped "
                        + "arm off, fist them from behind through their guard, "
                        + "zip through walls to reach them or hide in the floor "
                        + "and pop up under them, then Arrivederci")
                .range(2.8).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3))
                .opt(Opt.tap(Slot.HEAVY).range(0, 6).weight(3).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.HEAVY).range(3.2, 6).weight(3).note("zipper arm poke"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 8).weight(5)
                        .when(c -> zipped(c.rt, c.target)).note("unzip their arm"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(4, 14).weight(3))
                .opt(Opt.tap(Slot.SPECIAL_2).range(2, 14).weight(5)
                        .when(Ctx::targetGuarding).note("from behind, round the guard"))
                .opt(Opt.tap(Slot.SIGNATURE).counter().when(c -> c.incomingProjectile()
                        && c.meter() >= 15 && !npcDoorOpen(c) && !npcWallAhead(c)).note("into the floor"))
                .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 5).weight(2).when(c -> c.meter() >= 15
                        && c.closing() && !npcDoorOpen(c) && !npcWallAhead(c) && !c.targetStunned())
                        .note("hide in their path"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 3.4).weight(10)
                        .when(c -> c.targetStunned() || c.targetLockedFor(10)
                                || ((State) c.st()).armOff.containsKey(c.target) || c.targetHp() < 0.5f))
                .during(c -> {      // mid-door-move behaviours
                    State s = (State) c.st();
                    // While hidden, the NPC pops only when it is within 2.6 of the hatch and the
                    // target is within 2 horizontal blocks of the hatch (squared distance 4).
                    // Example: a target 1.5 off in both x and z gives 4.5, so the pop waits.
                    if (s.hidden && s.hatch != null && !(c.distFrom(s.hatch) > 2.6)) {
                        double dx = c.target.method_23317() - s.hatch.field_1352,
                                dz = c.target.method_23321() - s.hatch.field_1350;
                        if (dx * dx + dz * dz > 4) return false;   // they walked away: hold the pop
                        c.followUp(Slot.SIGNATURE);    // uppercut under them
                        return true;
                    }
                    return false;
                })
                .custom(c -> {      // door follow-ups and opportunistic wall zip
                    State s = (State) c.st();
                    // Returning true while hidden claims the decision, so no other option fires
                    // during the hideout.
                    if (s.hidden) return true;          // hidden: nothing else happens
                    // door still open: step back through it when hurt or crowded
                    if (npcDoorOpen(c) && (c.hp() < 0.4f
                            || (c.sinceWeWereHit() < 10 && c.enemiesWithin(4.0) >= 2))) {
                        c.followUp(Slot.SIGNATURE);
                        return true;
                    }
                    // With the target out of sight within 14, the signature ready, no open door
                    // and a wall toward the target, the NPC zips through the wall.
                    if (!c.los && c.dist <= 14 && c.ready(Slot.SIGNATURE) && !npcDoorOpen(c)
                            && npcWallAhead(c)) {
                        c.tap(Slot.SIGNATURE);
                        return true;
                    }
                    return false;
                });
    }
}
