/*
 * Runs a stand kit built on one State per user: a map from magnetized bodies to their Mag timers,
 * a list of rising scraps, the sand pieces placed by Iron Sand, and the Shred window. Blood Splash
 * hits reach onDealtHit, which calls magnetize. Each kit tick then runs magTick, which expires,
 * bleeds, gathers iron on and tugs every magnet, and scrapTick, which lifts and launches Scrap
 * Storm projectiles. Scrap Storm, Iron Sand, Magnetic Pull and Iron in the Blood read the magnet
 * map to pick targets and scale damage, binding time or movement, and the ultimate removes the
 * magnet it uses. onIncoming handles the Shred window, and onRemove clears the magnet labels,
 * scrap projectiles and sand pieces the state still holds.
 */
package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** PART 7 - TOMB OF THE BOOM. A splash of blood MAGNETIZES a body; while the
 *  user stays within range, iron gathers in it and it is tugged toward the
 *  user. Scrap Storm throws iron at the magnets, Iron Sand binds legs, Shred
 *  tears shots apart, and Iron in the Blood rips the gathered iron back out. */
public class TombOfTheBoom extends StandKit {

    /**
     * Particle options shared by the kit's effects; each pairs an RGB color in the 0..1 range with
     * a size.
     */
    static final class_2390 IRON = new class_2390(new Vector3f(0.42f, 0.44f, 0.50f), 0.9f);
    static final class_2390 IRON_SMALL = new class_2390(new Vector3f(0.30f, 0.31f, 0.36f), 0.6f);
    static final class_2390 SAND = new class_2390(new Vector3f(0.10f, 0.10f, 0.12f), 1.1f);
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.62f, 0.05f, 0.08f), 0.9f);

    /**
     * Label keys passed to Tags.show and Tags.clear; onRemove clears K_MAG and K_RIP on bodies
     * that are still magnetized.
     */
    static final String K_MAG = "totb_mag";
    static final String K_RIP = "totb_rip";
    static final String K_SAND = "totb_sand";

    /**
     * Iron costs. canStart checks them and start spends them, except the ultimate, which spends
     * only when the rip lands; the playbook thresholds are built from them.
     */
    static final float BLOOD_COST = 15f;
    static final float SAND_COST = 20f;
    static final float SCRAP_COST = 20f;
    static final float ULT_COST = 60f;
    static final int MAG_TICKS = 120;       // 6s magnetized
    /**
     * Distance in blocks, compared with the body's distance to the user on each tick. Inside it
     * iron gathers and the tug runs; outside it the expiry tick moves one step earlier per tick.
     */
    static final int MAG_RANGE = 10;
    /**
     * Cap on Mag.stacks. With one gather every 20 ticks, a body kept in range for all 120 ticks
     * gathers at ticks 20, 40, 60, 80 and 100 and so reaches exactly 5 before it expires at 120.
     */
    static final int MAX_STACKS = 5;
    /**
     * Ticks between casting Iron Sand and the bind; the playbook predicts the target this far
     * ahead when it aims the sand.
     */
    static final int SAND_TELEGRAPH = 12;
    /**
     * Ticks the first scrap of a trio rises before launch; the second and third wait 2 and 4 ticks
     * longer.
     */
    static final int SCRAP_RISE = 8;
    /**
     * Ultimate windup. The rip resolves on the tick whose age equals this value, and its labels
     * last 2 ticks longer.
     */
    static final int RIP_TELEGRAPH = 14;
    /**
     * Ring radius. The hit test adds 0.4 for the sphere query and 0.3 for the flat distance check.
     */
    static final double SAND_RADIUS = 1.8;

    /** One magnetized body. */
    static final class Mag {
        /**
         * Absolute tick at which the magnet expires. magnetize only moves it later, and magTick
         * pulls it one tick earlier for each tick the body spends out of range.
         */
        int until;
        /**
         * Iron gathered so far, from 0 to MAX_STACKS; the Scrap Storm and ultimate damage formulas
         * read it.
         */
        int stacks;
        /**
         * Absolute tick of the next gather attempt. magTick advances it by 20 whether or not the
         * body was in range.
         */
        int next_gather;
        /**
         * A new magnet starts with 0 stacks; its first gather tick comes from the caller, which is
         * now + 20 in magnetize.
         */
        Mag(int until, int next) { this.until = until; this.next_gather = next; }
    }

    /** A scrap rising from the ground before it is launched at its mark. */
    static final class Scrap {
        /**
         * Projectile held near the ground until launch. The entry is dropped if the projectile is
         * gone or its target is no longer valid.
         */
        final StandProjectileEntity proj;
        final class_1309 target;
        /**
         * Ground spot the scrap rises from. Its height is recomputed from this spot on every tick,
         * not from the projectile's current position.
         */
        final class_243 from;
        /**
         * Absolute tick on which scrapTick launches this scrap and stops tracking it.
         */
        final int launch_tick;
        Scrap(StandProjectileEntity proj, class_1309 target, class_243 from, int launch) {
            this.proj = proj;
            this.target = target;
            this.from = from;
            this.launch_tick = launch;
        }
    }

    /**
     * Per-user state, created by newState and read back through rt.st(); onRemove resets every
     * field.
     */
    static final class State {
        /**
         * Keeps insertion order, so Scrap Storm's target choice and the primary-magnet tie-break
         * follow the order in which bodies were magnetized.
         */
        final Map<class_1309, Mag> mags = new LinkedHashMap<>();
        /**
         * Holds only scraps that are still rising; launched ones leave the list and fly on their
         * own.
         */
        final List<Scrap> scraps = new ArrayList<>();
        /**
         * Sand pieces from Iron Sand binds; tick removes all of them at once when sand_clear_at is
         * reached.
         */
        final List<class_8113> sand = new ArrayList<>();
        /**
         * Tick at which the sand is removed; sandAround only ever pushes it later.
         */
        int sand_clear_at;
        /**
         * Tick until which onIncoming applies Shred. Shred.start sets it 10 ticks ahead; Shred.end
         * and the first close blow set it back to 0.
         */
        int shred_until;
    }

    public TombOfTheBoom() {
        super("tomb_of_the_boom", "Tomb of the Boom");
        this.rig = RigFamily.HUMANOID;
        this.modelScale = 0.70f;
        this.palette = new int[]{0x8C8AD6, 0x3A3552, 0xC4C8D2, 0xD8303C, 0xE58AA5};
        this.resourceName = "Iron";
        this.resourceColor = 0xFF9AA3B8;
        this.resourceHow = "+4 for every blow that lands (+6 on a magnetized body), +2 for each iron that gathers in a magnet, +6 for each shot Shred tears apart. Blood 15, Iron Sand 20, Scrap Storm 20, Iron in the Blood 60.";
        this.role = "Debuffer / magnetic pull and bleed";
        this.canonStats = "DCCBCC";
        this.user = "Benjamin, Andre and L.A. Boomboom";

        this.part = 7;
        this.extraName = "Magnets";
        this.plan = "Splash blood on them to magnetize them, stay within 10 blocks while iron gathers in their body, then throw the scrap at them and rip the iron back out.";

        set(Slot.JAB, new LongFingers());
        set(Slot.HEAVY, new IronBlade());
        set(Slot.SIGNATURE, new BloodSplash());
        set(Slot.SPECIAL_1, new IronSand());
        set(Slot.SPECIAL_2, new ScrapStorm());
        set(Slot.DEFENSIVE, new Shred());
        set(Slot.MOBILITY, new MagneticPull());
        set(Slot.ULTIMATE, new IronInTheBlood());
    }

    /**
     * Gives each user a fresh State, which the static helpers below fetch with rt.st().
     */
    @Override public Object newState() { return new State(); }

    // ---- magnetism ---------------------------------------------------------

    public static boolean magnetized(StandRuntime rt, class_1309 t) {
        // Map membership is the only test. A body stays magnetized until magTick, demagnetize or
        // onRemove drops it.
        State st = rt.st();
        return st.mags.containsKey(t);
    }

    /**
     * Returns 0 both for a body that isn't magnetized and for a new magnet that hasn't gathered
     * anything yet.
     */
    public static int iron(StandRuntime rt, class_1309 t) {
        State st = rt.st();
        Mag m = st.mags.get(t);
        return m == null ? 0 : m.stacks;
    }

    /**
     * Ignores non-enemies. A new magnet expires at now + ticks and first gathers at now + 20. An
     * existing magnet keeps its stacks and gather timer, and its expiry only moves later: a
     * 60-tick Shred mark on a body with 100 ticks left still leaves it 100.
     */
    static void magnetize(StandRuntime rt, class_1309 t, int ticks) {
        if (!BatchEUtil.enemy(rt.p, t)) return;
        State st = rt.st();
        int now = rt.now();
        Mag m = st.mags.get(t);
        if (m == null) {
            m = new Mag(now + ticks, now + 20);
            st.mags.put(t, m);
        } else m.until = Math.max(m.until, now + ticks);
        class_3218 lv = rt.level();
        lv.method_14199(BLOOD, t.method_23317(), t.method_23318() + 1.0, t.method_23321(), 14, 0.30, 0.50, 0.30, 0.02);
        rt.soundAt(t.method_19538(), class_3417.field_24063, 1.0f, 0.7f);
        // Updates the label at once, because magTick only refreshes it on ticks divisible by 10.
        showMag(rt, t, m, now);
    }

    /** Shows the magnetized tag and prompt with time left and iron gathered. */
    static void showMag(StandRuntime rt, class_1309 t, Mag m, int now) {
        // Time left in ticks. BatchEUtil.wholeSecs turns it into the seconds shown on the label,
        // and the same value drives the body's prompt.
        int left = m.until - now;
        Tags.show(t, K_MAG, String.format(Locale.ROOT, "MAGNETIZED %ds - IRON %d/%d",
                BatchEUtil.wholeSecs(left), m.stacks, MAX_STACKS), 0xFFFF5A5A, 15);
        BatchEUtil.prompt(t, 0, 15, BatchEUtil.wholeSecs(left));
    }

    /**
     * Does nothing if the body wasn't magnetized. A removed entity loses its map entry but gets no
     * label or prompt update. A null message clears the label instead of leaving a parting one.
     */
    static void demagnetize(StandRuntime rt, class_1309 t, String msg) {
        State st = rt.st();
        if (st.mags.remove(t) == null) return;
        if (t.method_31481()) return;
        if (msg != null) Tags.show(t, K_MAG, msg, 0xFFF0F0F0, 20);
        else Tags.clear(t, K_MAG);
        BatchEUtil.unprompt(t, 0);
    }

    /** Iron flowing INTO the body at chest height. */
    static void ironInflow(class_3218 lv, class_1309 t, int count) {
        // Each particle starts at a random point on a ring 1.6 to 2.6 blocks out and 0.2 to 1.7
        // above the feet. Its velocity is the gap to the point 1.0 above the feet, scaled by 0.12.
        for (int i = 0; i < count; i++) {
            double ang = lv.field_9229.method_43058() * Math.PI * 2;
            double rad = 1.6 + lv.field_9229.method_43058();
            class_243 from = t.method_19538()
                    .method_1031(Math.cos(ang) * rad, 0.2 + lv.field_9229.method_43058() * 1.5,
                            Math.sin(ang) * rad);
            class_243 vel = t.method_19538().method_1031(0, 1.0, 0).method_1020(from).method_1021(0.12);
            lv.method_14199(IRON, from.field_1352, from.field_1351, from.field_1350, 0,
                    vel.field_1352, vel.field_1351, vel.field_1350, 1.0);
        }
    }

    /**
     * Runs once per kit tick. It drops invalid or washed magnets, advances expiry, gathers iron
     * and bleeds every 20 ticks while in range, and tugs every 10. Afterwards it pulls magnet
     * pairs together and shows the user the highest stack count.
     */
    static void magTick(StandRuntime rt, State st, int now) {
        class_3218 lv = rt.level();
        // Tracks the magnet with the most stacks. Starting at -1 lets a 0-stack magnet qualify,
        // and the strict comparison keeps the earliest-inserted one on ties.
        class_1309 primary = null;
        int primary_stacks = -1;
        // Loops over a copy so entries can be removed inside the loop without a
        // ConcurrentModificationException.
        for (Map.Entry<class_1309, Mag> e : new ArrayList<>(st.mags.entrySet())) {
            // Skips an entry whose key no longer maps to this same Mag object, so a removal or
            // replacement made during the pass takes effect.
            if (st.mags.get(e.getKey()) != e.getValue()) continue;
            class_1309 t = e.getKey();
            Mag m = e.getValue();
            // Dead bodies and bodies in another level are dropped without a parting label; the
            // label is cleared only if the entity still exists.
            if (!BatchEUtil.live(t) || t.method_37908() != lv) {
                st.mags.remove(e.getKey());
                if (!t.method_31481()) Tags.clear(t, K_MAG);
                continue;
            }
            // water washes the blood off
            if (BatchEUtil.wet(t)) {
                st.mags.remove(e.getKey());
                Tags.show(t, K_MAG, "BLOOD WASHED OFF", 0xFFF0F0F0, 20);
                BatchEUtil.unprompt(t, 0);
                continue;
            }
            // Computed once and reused for the range test and for the 2.5-block tug cutoff.
            double dist = t.method_5739(rt.p);
            boolean in_range = rt.standActive() && dist <= MAG_RANGE;
            // Worked: a fresh magnet that stays out of range the whole time fades after 60 ticks
            // instead of 120.
            if (!in_range) m.until--;          // out of range: the mag fades faster (total rate doubles)
            // Expiry is checked before gathering, so no iron gathers on the expiry tick itself.
            if (now >= m.until) {
                st.mags.remove(e.getKey());
                Tags.show(t, K_MAG, "MAGNETISM FADED", 0xFFF0F0F0, 20);
                BatchEUtil.unprompt(t, 0);
                continue;
            }
            // The timer advances even when the body is out of range, so a short trip out of range
            // skips that gather rather than delaying it.
            if (now >= m.next_gather) {
                m.next_gather = now + 20;
                if (in_range) {
                    // At MAX_STACKS the bleed, particles and sound still happen every 20 ticks,
                    // but no stacks or Iron are added.
                    if (m.stacks < MAX_STACKS) {
                        m.stacks++;
                        rt.addResource(2f);
                    }
                    // 6272 = 4096 + 2048 + 128, so this bleed carries the 4096 bit that onDealtHit
                    // returns on. The bleed therefore never counts as a landed blow for Iron.
                    Hit h = Hit.of(rt.p, t, 0.4f).flags(6272);
                    h.origin = t.method_19538();
                    Combat.hit(h);
                    // Particle count is 6 + 2 per stack: 8 at one stack and 16 at five. The
                    // sound's pitch rises from 0.7 to 1.1 over the same range.
                    ironInflow(lv, t, 6 + m.stacks * 2);
                    rt.soundAt(t.method_19538(), class_3417.field_24064, 0.9f, 0.6f + m.stacks * 0.1f);
                }
            }
            // Runs on ticks divisible by 10; the pair pull below runs on ticks ending in 5, so the
            // two tugs alternate every 5 ticks.
            if (in_range && now % 10 == 0) {
                // the pull: a soft tug toward the user
                if (dist > 2.5) {
                    // Strength is 0.4 + 0.08 per stack, from 0.4 with none to 0.8 at five. Bodies
                    // within 2.5 blocks aren't tugged.
                    BatchEUtil.tug(t, rt.p.method_19538().method_1020(t.method_19538()), 0.4 + 0.08 * m.stacks);
                    lv.method_14199(IRON_SMALL, t.method_23317(), t.method_23318() + 0.8, t.method_23321(),
                            3, 0.25, 0.40, 0.25, 0.01);
                }
            }
            if (now % 10 == 0) showMag(rt, t, m, now);
            // Only magnets that got past every removal above can become primary.
            if (m.stacks > primary_stacks) { primary_stacks = m.stacks; primary = t; }
        }
        // magnetized pairs pull on each other a little
        if (now % 10 == 5 && st.mags.size() >= 2) {
            List<class_1309> ms = new ArrayList<>(st.mags.keySet());
            for (int i = 0; i < ms.size(); i++) {
                for (int j = i + 1; j < ms.size(); j++) {
                    class_1309 a = ms.get(i), b = ms.get(j);
                    double d = a.method_5739(b);
                    if (d > 6 || d < 1.2) continue;
                    BatchEUtil.tug(a, b.method_19538().method_1020(a.method_19538()), 0.4);
                    BatchEUtil.tug(b, a.method_19538().method_1020(b.method_19538()), 0.4);
                    class_243 mid = a.method_19538().method_1019(b.method_19538()).method_1021(0.5);
                    lv.method_14199(IRON_SMALL, mid.field_1352, mid.field_1351 + 1, mid.field_1350, 4, 0.4, 0.3, 0.4, 0.01);
                }
            }
        }
        // Fires only if at least one magnet survived this pass; the value shown is the highest
        // stack count found.
        if (primary != null && now % 10 == 0) BatchEUtil.prompt(rt.p, 10, 15, primary_stacks);
    }

    // ---- scrap storm ---------------------------------------------------------

    static void scrapTick(StandRuntime rt, State st, int now) {
        // Uses the same copy-and-recheck pattern as magTick, so a scrap removed earlier in the
        // pass is skipped.
        for (Scrap s : new ArrayList<>(st.scraps)) {
            if (!st.scraps.contains(s)) continue;
            if (s.proj.method_31481()) { st.scraps.remove(s); continue; }
            // Checks only that the target lives and shares the level, so scraps still launch after
            // the magnet fades.
            if (!BatchEUtil.live(s.target) || s.target.method_37908() != rt.level()) {
                s.proj.method_31472();
                st.scraps.remove(s);
                continue;
            }
            // Worked for the first scrap: with 7 ticks left, k = 1 - 7/8 = 0.125 and it sits 0.325
            // above its spot; with 1 tick left, k = 0.875 and it sits 1.075 above.
            if (now < s.launch_tick) {
                // rising from the ground
                float k = 1.0f - (float) (s.launch_tick - now) / SCRAP_RISE;
                class_243 at = s.from.method_1031(0, 0.2 + k * 1.0, 0);
                s.proj.method_5814(at.field_1352, at.field_1351, at.field_1350);
                if (now % 2 == 0) rt.level().method_14199(IRON_SMALL, at.field_1352, at.field_1351, at.field_1350,
                        1, 0.1, 0.1, 0.1, 0.0);
                continue;
            }
            // launch: steer into the target
            class_243 at = s.proj.method_19538();
            // Aims from the scrap's current position at the centre of the target's bounding box.
            class_243 to = s.target.method_5829().method_1005().method_1020(at);
            // Switches the projectile out of the held state 2 set by Scrap Storm and gives it 30
            // ticks of life. It then homes at up to 6 degrees per tick at speed 0.90.
            s.proj.setState(0);
            s.proj.life = 30;
            s.proj.homing = s.target;
            s.proj.homingDegPerTick = 6f;
            s.proj.launch(at, to, 0.90);
            s.proj.field_6037 = true;
            rt.soundAt(at, class_3417.field_24062, 0.8f, 1.3f);
            // Once launched, the scrap is no longer tracked; onRemove can't reach it after this.
            st.scraps.remove(s);
        }
    }

    /**
     * Worked: 0 stacks gives 0.8, 2 gives 1.44, and 5 gives 0.8 + 1.6 = 2.4, so the cap equals the
     * value at MAX_STACKS.
     */
    static float scrapDamage(int stacks) {
        return Math.min(2.4f, 0.8f + 0.32f * stacks);
    }

    /**
     * Runs the magnet pass first, then the scrap pass, then removes all sand at once when its
     * clear tick is reached.
     */
    @Override
    public void tick(StandRuntime rt) {
        State st = rt.st();
        int now = rt.now();
        magTick(rt, st, now);
        scrapTick(rt, st, now);
        if (!st.sand.isEmpty() && now >= st.sand_clear_at) {
            SceneDressing.remove(st.sand);
            st.sand.clear();
        }
    }

    // ---- on-hit / on-incoming ----------------------------------------------

    @Override
    public void onDealtHit(StandRuntime rt, Hit h) {
        // Only the Blood Splash check and the Iron for landed blows follow; the bleed filter runs
        // first so bleeds reach neither.
        State st = rt.st();
        // the magnets' own bleed ticks don't count as blows
        if (h.has(4096) || h.has(64)) return;
        // Blood Splash lands: magnetize the body (unguarded) or mark the guard
        if (h.via instanceof StandProjectileEntity sp && "totb_blood".equals(sp.visual())) {
            if (h.blocked) {
                Tags.show(h.target, K_MAG, "BLOOD ON THE GUARD", 0xFFF0F0F0, 15);
                return;
            }
            magnetize(rt, h.target, MAG_TICKS);
            return;
        }
        // landed blows load the iron stores (more on a magnetized body)
        if (h.has(1)) rt.addResource(st.mags.containsKey(h.target) ? 6f : 4f);
    }

    /**
     * Returning true swallows the hit. Every other path returns false and lets it through,
     * possibly with halved damage.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit h) {
        State st = rt.st();
        int now = rt.now();
        // Shred: incoming shots are torn apart; the next close blow is halved
        // and its thrower is magnetized
        if (rt.action instanceof Shred && now < st.shred_until) {
            // Hits carrying the 32, 64 or 4096 bit pass through untouched during the window.
            if (h.has(32) || h.has(64) || h.has(4096)) return false;
            ActionData ad = ActionData.of(rt);
            // A hit with the 2 bit but not the 1 bit counts as a shot. It is torn apart at its
            // projectile, or along the flat look when there is no projectile, and repaid with 6
            // Iron.
            if (h.has(2) && !h.has(1)) {
                ad.flag = true;
                class_243 at = h.via != null ? h.via.method_19538()
                        : rt.p.method_19538().method_1019(rt.flatLook());
                rt.level().method_14199(IRON, at.field_1352, at.field_1351, at.field_1350,
                        12, 0.2, 0.2, 0.2, 0.08);
                rt.soundAt(at, class_3417.field_14542, 0.7f, 1.6f);
                rt.addResource(6f);
                return true;   // swallowed: the shot is torn apart
            }
            // a close blow lands for half
            if (h.has(1)) {
                // Zeroing the window means only the first close blow is halved. Setting the flag
                // spares Shred its 14-tick whiff recovery.
                st.shred_until = 0;
                ad.flag = true;
                h.damage *= 0.5f;
                class_1309 who = h.attacker;
                rt.sound(class_3417.field_14785, 0.8f, 1.6f);
                if (who != null && who != rt.p && who.method_5805()) {
                    // Marks the thrower one tick later for 60 ticks, provided it is alive and
                    // isn't the user; magnetize still ignores non-enemies.
                    rt.schedule(1, () -> magnetize(rt, who, 60));
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets bit 1 whenever any body is magnetized; ScrapStorm.hudUsable reads exactly that bit.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State st = rt.st();
        return st.mags.isEmpty() ? 0 : 1;
    }

    /**
     * Reports how many bodies are currently magnetized.
     */
    @Override public int extra(StandRuntime rt) {
        State st = rt.st();
        return st.mags.size();
    }

    /**
     * Handles a user whose state was never created. Labels and prompts are cleared only on bodies
     * that still exist, while every rising scrap is discarded and all sand is removed.
     */
    @Override public void onRemove(StandRuntime rt) {
        State st = rt.st();
        if (st == null) return;
        for (class_1309 t : new ArrayList<>(st.mags.keySet())) {
            if (!t.method_31481()) {
                Tags.clear(t, K_MAG);
                Tags.clear(t, K_RIP);
                BatchEUtil.unprompt(t, 0);
            }
        }
        st.mags.clear();
        for (Scrap s : st.scraps) if (!s.proj.method_31481()) s.proj.method_31472();
        st.scraps.clear();
        SceneDressing.remove(st.sand);
        st.sand.clear();
        st.shred_until = 0;
    }

    // ---- AI playbook --------------------------------------------------------

    private static Mag targetMag(Ctx c) {
        // Returns null when there is no target or the target isn't magnetized. The playbook's
        // conditions call this again each time rather than caching the result.
        State st = c.st();
        return c.target == null ? null : st.mags.get(c.target);
    }

    @Override
    public Playbook playbook() {
        // Scrap Storm needs two stacks and 20 Iron, and fires only when the ultimate is over 100
        // ticks from ready or at least 80 Iron is banked; 80 - 20 leaves the 60 the ultimate
        // costs. The ultimate option accepts a low-health target even with fewer than two stacks.
        return new Playbook("Splash blood on them from range, stay within 10 blocks while iron gathers, sand-bind them, then throw the scrap at them and rip the iron out")
                .range(3.2).mobility(0.5f)
                // close range: jab and heavy
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2f))
                .opt(Opt.hold(Slot.HEAVY, 6).range(0, 3.6).weight(3f).only(Slot.JAB, 12))
                // not magnetized yet: splash blood on them
                .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 18.0).lead(1.3).weight(6f).keep(0f)
                        .when(c -> targetMag(c) == null && c.meter() >= 15f).note("blood"))
                // they're magnetized: scrap storm from a safe distance
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 14.0).noLos().weight(6f)
                        .when(c -> targetMag(c) != null && targetMag(c).stacks >= 2 && c.meter() >= 20f
                                   && (c.cooldownLeft(Slot.ULTIMATE) > 100 || c.meter() >= 80f)).note("scrap storm"))
                // defense: Shred against incoming blows and shots
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
                // gap close on the mag: the pull
                .opt(Opt.tap(Slot.MOBILITY).range(6.0, 12.0).gapClose().when(c -> targetMag(c) != null))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // ult: 2+ stacks, or they're low and the mag can finish it
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 13.0).weight(10f)
                        .when(c -> c.meter() >= ULT_COST && targetMag(c) != null
                                && (targetMag(c).stacks >= 2 || c.targetHp() < 0.5f)).note("iron in the blood"))
                .custom(c -> {
                    // sand them at mid range when they're magnetized or stunned
                    if (c.ready(Slot.SPECIAL_1) && c.meter() >= SAND_COST + 10f
                            && c.dist > 3.5 && c.dist < 11.0 && c.los
                            && (targetMag(c) != null || c.targetStunned())) {
                        // Aims at the target's predicted position 12 ticks ahead, when the sand
                        // rises. The check needs 30 Iron (the cost plus 10 in reserve), a distance
                        // of 3.5 to 11 and line of sight.
                        c.tapAt(Slot.SPECIAL_1, c.predict(SAND_TELEGRAPH));
                        return true;
                    }
                    return false;
                });
    }

    /** Three frantic claws from the stand. */
    static final class LongFingers extends ChainJab {
        /**
         * Three strikes with 3.0 reach; the last hits harder, stuns for 10 and pushes 0.8. The
         * Iron per hit comes from onDealtHit, not from this class.
         */
        LongFingers() {
            super("Long Fingers", 3, 5,
                    Strike.of(1.3f).reach(3.0).stun(6).push(0.25).sound(class_3417.field_14706, 1.5f),
                    Strike.of(1.4f).reach(3.0).stun(7).push(0.25).sound(class_3417.field_14706, 1.3f),
                    Strike.of(1.8f).reach(3.0).stun(10).push(0.8).sound(class_3417.field_14840, 1.0f));
            info("3 claws, 1.3 / 1.4 / 1.8 dmg, 3 reach (+4 Iron a hit, +6 on a magnetized body)");
        }
    }

    /** A charged iron blade from the arm. */
    static final class IronBlade extends ChargedStrike {
        /**
         * The first Strike gives the uncharged values and the second the full-charge ones,
         * matching the 3 to 4.2 damage in the info text.
         */
        IronBlade() {
            super("Iron Blade", 70, 14,
                    Strike.of(3.0f).reach(3.4).stun(10).push(0.6).sound(class_3417.field_14706, 0.8f),
                    Strike.of(4.2f).reach(3.6).stun(13).push(1.0, 0.2).flags(8)
                            .sound(class_3417.field_14833, 1.4f));
            stamina = 10f;
            info = "Hold up to 14 ticks: an iron blade from the arm, 3 to 4.2 dmg, "
                    + "3.4 to 3.6 reach; a full charge cracks guard";
        }
    }

    /** Blood Splash: a blood bullet that magnetizes. */
    static final class BloodSplash extends Move {
        /**
         * canStart only checks the Iron; start spends it, fires and returns false, since this move
         * has no tick of its own.
         */
        BloodSplash() {
            super("Blood Splash", 60);
            stamina = 5f;
            resourceCost = BLOOD_COST;
            info = "15 Iron: a splash of blood (0.8 dmg, about 20 blocks). Unguarded, it "
                    + "MAGNETIZES them for 6 s: every second within 10 blocks of you, 1 iron "
                    + "gathers in them (5 max, 0.4 bleed) and they're tugged toward you; out "
                    + "of range it fades twice as fast. Water washes it off";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < BLOOD_COST) { rt.deny("Needs 15 Iron"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            if (!rt.spendResource(BLOOD_COST)) return false;
            rt.anim(8);
            // onDealtHit matches the "totb_blood" visual id to magnetize, so both places must use
            // the same string.
            StandProjectileEntity sp = Shots.projectile(rt, "totb_blood", 0.8f, 4);
            sp.life = 16;
            sp.gravity = 0.02;
            class_243 dir = rt.look();
            // Starts 0.8 ahead of the eyes along the aim and 0.25 lower. Worked range: speed 1.3
            // over 16 ticks of life is about 20.8 blocks under light gravity.
            class_243 from = rt.p.method_33571().method_1019(dir.method_1021(0.8)).method_1031(0, -0.25, 0);
            Shots.fire(rt, sp, from, dir, 1.3);
            rt.sound(class_3417.field_15095, 1.0f, 0.6f);
            class_243 flash = from.method_1019(dir.method_1021(0.6));
            rt.level().method_14199(BLOOD, flash.field_1352, flash.field_1351, flash.field_1350,
                    6, 0.1, 0.1, 0.1, 0.05);
            rt.recover(6);
            return false;
        }
    }

    /** Iron Sand: draw the stand's face on the ground, then the ground answers. */
    static final class IronSand extends Move {
        IronSand() {
            super("Iron Sand", 120);
            stamina = 8f;
            resourceCost = SAND_COST;
            info = "20 Iron: draws the stand's face on the ground where you aim (12 blocks) - "
                    + "12 ticks later iron sand rises in a 1.8-block ring: 1.5 dmg and binds "
                    + "legs for 1 s (1.5 s on a magnetized body). Resolve Burst breaks it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < SAND_COST) { rt.deny("Needs 20 Iron"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Spends the 20 Iron up front, so a sand that hits nobody is still paid for. The aimed
            // floor point, at most 12 blocks away, is stored for tick.
            if (!rt.spendResource(SAND_COST)) return false;
            ActionData ad = ActionData.reset(rt);
            ad.point = BatchEUtil.aimFloor(rt, 12.0, 6.0);
            rt.anim(11);
            rt.soundAt(ad.point, class_3417.field_15144, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int age) {
            ActionData ad = ActionData.of(rt);
            class_243 c = ad.point;
            // Without a stored point the action ends at once.
            if (c == null) return false;
            class_3218 lv = rt.level();
            // During the 12-tick telegraph the face is redrawn every other tick and the scrape
            // sound plays every fourth tick.
            if (age < SAND_TELEGRAPH) {
                // the face in sand: eyes, nose, mouth scribbled in over the telegraph
                if (age % 2 == 0) face(lv, c, (float) age / SAND_TELEGRAPH);
                if (age % 4 == 0) rt.soundAt(c, class_3417.field_14677, 0.9f, 0.6f);
                return true;
            }
            // Resolves only on age 12. Candidates come from a 2.2-block sphere 0.6 above the point
            // and must then be within 2.1 blocks flat and 1.6 vertically: an enemy 2.0 blocks out
            // at the same height is hit, one 2.2 out is not.
            if (age == SAND_TELEGRAPH) {
                State st = rt.st();
                int now = rt.now();
                for (class_1309 t : Hitbox.sphere(lv, rt.p, c.method_1031(0, 0.6, 0), SAND_RADIUS + 0.4)) {
                    if (!BatchEUtil.enemy(rt.p, t)) continue;
                    double dx = t.method_23317() - c.field_1352, dz = t.method_23321() - c.field_1350;
                    if (Math.hypot(dx, dz) > SAND_RADIUS + 0.3 || Math.abs(t.method_23318() - c.field_1351) > 1.6) continue;
                    Hit h = Hit.of(rt.p, t, 1.5f).stun(4).flags(2080);
                    h.origin = c;
                    if (Combat.hit(h)) {
                        // Only when the hit connects: magnetized bodies are rooted for 30 ticks,
                        // others for 20, and the label and sand piece last the same time.
                        int root = st.mags.containsKey(t) ? 30 : 20;
                        Status.of(t).root(now, root);
                        Tags.show(t, K_SAND, "IRON SAND - BURST TO BREAK", 0xFFC79CFF, root);
                        sandAround(rt, st, t.method_19538(), root);
                    }
                }
                // the visible sand
                for (int i = 0; i < 24; i++) {
                    double ang = i * Math.PI / 12;
                    lv.method_14199(SAND, c.field_1352 + Math.cos(ang) * SAND_RADIUS,
                            c.field_1351 + 0.3, c.field_1350 + Math.sin(ang) * SAND_RADIUS,
                            3, 0.1, 0.4, 0.1, 0.02);
                }
                rt.soundAt(c, class_3417.field_15074, 1.4f, 0.5f);
                rt.soundAt(c, class_3417.field_24063, 1.0f, 0.6f);
                rt.recover(6);
            }
            // Ends at age 14, two ticks after the bind.
            return age < SAND_TELEGRAPH + 2;
        }

        /** A quick, creepy little face in the sand. */
        static void face(class_3218 lv, class_243 c, float prog) {
            // a ring for the outline, then eyes / nose / mouth fill in
            double rad = 1.8;
            // prog, from 0 to 1, sets how much of the 18-point outline appears. Worked: at age 6,
            // prog is 0.5 and 9 points are drawn; the eyes, nose and mouth are drawn in full on
            // every call.
            int pts = 18;
            for (int i = 0; i < pts * prog; i++) {
                double ang = i * Math.PI * 2 / pts;
                lv.method_14199(SAND, c.field_1352 + Math.cos(ang) * rad, c.field_1351 + 0.08,
                        c.field_1350 + Math.sin(ang) * rad, 1, 0, 0, 0, 0);
            }
            // eyes
            lv.method_14199(SAND, c.field_1352 - 0.6, c.field_1351 + 0.08, c.field_1350 - 0.4, 2, 0.08, 0, 0.08, 0);
            lv.method_14199(SAND, c.field_1352 + 0.6, c.field_1351 + 0.08, c.field_1350 - 0.4, 2, 0.08, 0, 0.08, 0);
            // nose + mouth
            for (int i = 0; i < 4; i++)
                lv.method_14199(SAND, c.field_1352, c.field_1351 + 0.08, c.field_1350 + 0.1 + i * 0.30, 1, 0, 0, 0, 0);
        }

        /** Registers a square of sand at the bound body's feet and pushes back
         *  the time the sand is cleared. */
        static void sandAround(StandRuntime rt, State st, class_243 c, int ticks) {
            class_3218 lv = rt.level();
            class_8113 sq = BatchEUtil.squareAt(lv, class_2246.field_10506.method_9564(),
                    c, 0.95f, 0.7f, 0.95f, 0f);
            // A null piece is skipped, but the clear tick is still pushed to at least now + ticks.
            if (sq != null) st.sand.add(sq);
            st.sand_clear_at = Math.max(st.sand_clear_at, rt.now() + ticks);
        }
    }

    /** Scrap Storm: iron at the magnets. */
    static final class ScrapStorm extends Move {
        ScrapStorm() {
            super("Scrap Storm", 120);
            stamina = 6f;
            resourceCost = SCRAP_COST;
            info = "20 Iron, needs a magnetized enemy within 14: three scraps of iron rise "
                    + "off the ground around each one (8 ticks) and fly at them, 0.8 + 0.32 "
                    + "per iron gathered each (2.4 max). They come from the sides: a guard "
                    + "only stops the ones in front. Nobody magnetized: no Iron spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < SCRAP_COST) { rt.deny("Needs 20 Iron"); return false; }
            return true;
        }

        /**
         * Usable on the HUD only while hudFlags reports bit 1, which is set while any body is
         * magnetized.
         */
        @Override public boolean hudUsable(int f) { return (f & 1) != 0; }

        @Override
        public boolean start(StandRuntime rt) {
            State st = rt.st();
            class_3218 lv = rt.level();
            List<class_1309> targets = new ArrayList<>();
            // Picks at most three targets, in magnetization order, each alive, in this level and
            // within 14 blocks.
            for (class_1309 t : st.mags.keySet()) {
                if (BatchEUtil.live(t) && t.method_37908() == lv && t.method_5739(rt.p) <= 14) targets.add(t);
                if (targets.size() >= 3) break;
            }
            // If nobody qualifies, no Iron is spent and the slot gets a 20-tick short cooldown.
            if (targets.isEmpty()) {
                rt.deny("Nobody is magnetized");
                BatchEUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                rt.recover(6);
                return false;
            }
            // Iron is spent only once targets are known.
            if (!rt.spendResource(SCRAP_COST)) return false;
            int now = rt.now();
            for (class_1309 t : targets) {
                float dmg = scrapDamage(st.mags.get(t).stacks);
                // three scraps spread evenly around the target from a random start angle
                double off = lv.field_9229.method_43058() * Math.PI * 2;
                for (int i = 0; i < 3; i++) {
                    double ang = off + i * Math.PI * 2 / 3;
                    // walk the offset in by 0.75 and take the first spot with a
                    // sightline to the target
                    class_243 c = null;
                    // Tries radii 3.0, 2.25 and 1.5 along each direction, snapped to the floor,
                    // and keeps the first spot from which a point 1 block up sees the target's
                    // centre.
                    for (double rad = 3.0; rad >= 1.5 && c == null; rad -= 0.75) {
                        class_243 cand = BatchEUtil.floor(lv,
                                t.method_19538().method_1031(Math.cos(ang) * rad, 0.5,
                                        Math.sin(ang) * rad));
                        if (Hitbox.los(lv, cand.method_1031(0, 1.0, 0),
                                t.method_5829().method_1005(), rt.p)) c = cand;
                    }
                    // If no radius gives a sightline, the scrap sits 1.5 blocks out at the
                    // target's own height.
                    if (c == null) c = t.method_19538().method_1031(Math.cos(ang) * 1.5, 0, Math.sin(ang) * 1.5);
                    StandProjectileEntity sp = Shots.projectile(rt, "totb_horseshoe", dmg, 6);
                    sp.setState(2);   // rises held, then homes
                    sp.life = 200;
                    sp.method_5875(true);
                    // Barely moving (speed 0.01) until scrapTick positions and launches it.
                    sp.launch(c.method_1031(0, 0.2, 0), t.method_19538().method_1020(c), 0.01);
                    lv.method_8649(sp);
                    // Launches are staggered at 8, 10 and 12 ticks after the cast; three targets
                    // give at most nine scraps.
                    st.scraps.add(new Scrap(sp, t, c, now + SCRAP_RISE + i * 2));
                    lv.method_14199(IRON_SMALL, c.field_1352, c.field_1351 + 0.1, c.field_1350,
                            6, 0.2, 0.05, 0.2, 0.02);
                }
                rt.soundAt(t.method_19538(), class_3417.field_24061, 1.2f, 0.8f);
            }
            rt.anim(7);
            rt.recover(8);
            return false;
        }
    }

    /** Shred: a short window that tears shots apart. */
    static final class Shred extends Move {
        Shred() {
            super("Shred", 110);
            info = "10-tick window: enemy shots within 3.5 blocks are torn apart (+6 Iron "
                    + "each, ultimates excepted); the next blow is halved and its thrower "
                    + "is magnetized for 3 s. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resets the action data so the flag starts false for this use.
            ActionData.reset(rt);
            // Opens the window onIncoming checks; its 10 ticks match the age limit in tick.
            rt.<State>st().shred_until = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_24063, 1.0f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int age) {
            ActionData ad = ActionData.of(rt);
            // From age 0 to 10, each enemy projectile within 3.5 blocks of chest height is removed
            // and adds 6 Iron.
            if (age <= 10) {
                class_243 c = rt.p.method_19538().method_1031(0, 1.0, 0);
                for (class_1676 pr : Shots.enemyProjectiles(rt.level(), rt.p, c, 3.5)) {
                    class_243 at = pr.method_19538();
                    pr.method_31472();
                    ad.flag = true;
                    rt.addResource(6f);
                    rt.level().method_14199(IRON, at.field_1352, at.field_1351, at.field_1350,
                            12, 0.2, 0.2, 0.2, 0.08);
                    rt.soundAt(at, class_3417.field_14542, 0.7f, 1.6f);
                }
                if (age % 3 == 0) {
                    // a slow orbit of iron around user
                    for (int i = 0; i < 8; i++) {
                        double ang = i * Math.PI / 4 + age * 0.3;
                        rt.level().method_14199(IRON_SMALL, c.field_1352 + Math.cos(ang) * 2.2, c.field_1351 - 0.6,
                                c.field_1350 + Math.sin(ang) * 2.2, 1, 0, 0, 0, 0);
                    }
                }
            }
            // Whiff: if nothing was torn apart or halved during the window, age 11 adds 14 ticks
            // of recovery.
            if (age == 11 && !ad.flag) rt.recover(14);
            // Without a catch the action ends after age 10; with one it runs to age 12.
            return age <= 10 || (ad.flag && age < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Closes the window however the action ended, so onIncoming stops applying Shred.
            rt.<State>st().shred_until = 0;
        }
    }

    /** Magnetic Pull: drawn toward a magnet, or a hop. */
    static final class MagneticPull extends Move {
        MagneticPull() {
            super("Magnetic Pull", 70);
            stamina = 10f;
            info = "Facing a magnetized enemy within 12: you're drawn toward them (about "
                    + "6 blocks, stopping short). Otherwise a 5-block hop the way you're "
                    + "moving";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State st = rt.st();
            class_1309 mag = null;
            // Only the body BatchEUtil.findTarget returns is considered, and only if it is
            // magnetized.
            class_1309 t = BatchEUtil.findTarget(rt, 12.0, 30.0);
            if (t != null && st.mags.containsKey(t)) mag = t;
            class_243 dirToward;
            double mult;
            // The squared-distance test avoids normalizing a near-zero vector when the magnet
            // stands on the user.
            if (mag != null && mag.method_19538().method_1020(rt.p.method_19538()).method_37268() > 0.01) {
                class_243 to = mag.method_19538().method_1020(rt.p.method_19538());
                dirToward = new class_243(to.field_1352, 0, to.field_1350).method_1029();
                double dist = to.method_37267();
                // Worked: at 12 blocks, 0.2 × 10 + 0.3 = 2.3, capped to 1.25; at 5 blocks, 0.9;
                // within 2 blocks, 0.3.
                mult = Math.min(1.25, 0.2 * Math.max(0, dist - 2.0) + 0.30);
                rt.level().method_14199(IRON_SMALL, mag.method_23317(), mag.method_23318() + 1,
                        mag.method_23321(), 8, 0.3, 0.4, 0.3, 0.02);
            } else {
                class_243 move = rt.moveVec != null
                        ? new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350)
                        : class_243.field_1353;
                // The hop follows the horizontal movement input, or the flat look when there is
                // none.
                dirToward = move.method_1027() > 0.001 ? move.method_1029() : rt.flatLook();
                mult = 1.0;
            }
            // Horizontal speed is scaled by mult, with a fixed upward 0.22.
            rt.velocity(new class_243(dirToward.field_1352 * mult, 0.22, dirToward.field_1350 * mult));
            rt.anim(20);
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(IRON_SMALL, c.field_1352, c.field_1351 + 0.1, c.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_24064, 1.0f, 0.8f);
            return false;
        }
    }

    /** Iron in the Blood: the pull becomes a rip. */
    static final class IronInTheBlood extends Move {
        IronInTheBlood() {
            super("Iron in the Blood", 800);
            stamina = 10f;
            resourceCost = ULT_COST;
            info = "60 Iron. 14-tick telegraph on the enemy you face within 14 (a magnetized "
                    + "one first): the iron in their blood rips out toward you - 4 + 1.1 per "
                    + "iron gathered (9.5 max), 16 stun, ignores guard, pulls them 1.5 blocks "
                    + "in and ends the magnetism. Not magnetized: 3.5 (within 8). Breaking "
                    + "line of sight or getting 16+ away fizzles it (no Iron spent). Nobody "
                    + "there: 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 60 Iron"); return false; }
            return true;
        }

        /**
         * Prefers the magnet closest in angle to the look, under 40 degrees, within 14 blocks and
         * visible from the eyes. The dot product is clamped to [-1, 1] so acos stays defined. If
         * no magnet qualifies, it falls back to findTarget within 8 blocks.
         */
        static class_1309 pick(StandRuntime rt) {
            State st = rt.st();
            class_1309 best = null;
            double bang = 40;
            class_243 eye = rt.p.method_33571();
            for (class_1309 t : st.mags.keySet()) {
                if (!BatchEUtil.live(t) || t.method_37908() != rt.level() || t.method_5739(rt.p) > 14) continue;
                class_243 to = t.method_5829().method_1005().method_1020(eye);
                double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                        to.method_1029().method_1026(rt.look().method_1029())))));
                if (ang < bang && Hitbox.los(rt.level(), eye, t.method_5829().method_1005(), rt.p)) {
                    bang = ang;
                    best = t;
                }
            }
            if (best != null) return best;
            return BatchEUtil.findTarget(rt, 8.0, 30.0);
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resets the action data and stores the target; no Iron is spent until the rip.
            ActionData ad = ActionData.reset(rt);
            ad.target = pick(rt);
            // With nobody picked, the move gives 10 recovery and a 100-tick short cooldown.
            if (ad.target == null) {
                rt.deny("Nobody in front");
                rt.recover(10);
                BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                return false;
            }
            rt.anim(9);
            rt.windup(RIP_TELEGRAPH);
            // Label and prompt last 16 ticks, just past the 14-tick windup.
            Tags.show(ad.target, K_RIP, "IRON IN THE BLOOD!", 0xFFFF5A5A, RIP_TELEGRAPH + 2);
            BatchEUtil.prompt(ad.target, 1, RIP_TELEGRAPH + 2, 0.0);
            rt.sound(class_3417.field_24061, 1.2f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int age) {
            ActionData ad = ActionData.of(rt);
            class_1309 t = ad.target;
            class_3218 lv = rt.level();
            if (age < RIP_TELEGRAPH) {
                // Every other tick draws blood particles between the target's centre and the point
                // 1 above the user's feet, plus iron at the target.
                if (BatchEUtil.live(t) && age % 2 == 0) {
                    class_243 tc = t.method_5829().method_1005();
                    class_243 handpos = rt.p.method_19538().method_1031(0, 1.0, 0);
                    for (int i = 1; i < 6; i++) {
                        double f = ((i + age * 0.07) % 1.0);
                        class_243 q = tc.method_35590(handpos, f * 0.6);
                        lv.method_14199(BLOOD, q.field_1352, q.field_1351, q.field_1350, 1, 0.05, 0.05, 0.05, 0);
                    }
                    lv.method_14199(IRON, tc.field_1352, tc.field_1351, tc.field_1350, 3, 0.25, 0.4, 0.25, 0.01);
                }
                return true;
            }
            if (age == RIP_TELEGRAPH) {
                // Fizzles if the target is gone, in another level, over 16 blocks away or out of
                // sight. No Iron is spent, and the user gets 12 recovery and a 200-tick short
                // cooldown.
                if (!BatchEUtil.live(t) || t.method_37908() != lv || t.method_5739(rt.p) > 16
                        || !Hitbox.los(lv, rt.p.method_33571(), t.method_5829().method_1005(), rt.p)) {
                    // the iron settles back
                    if (t != null) {
                        Tags.show(t, K_RIP, "THE IRON SETTLED", 0xFFF0F0F0, 15);
                        BatchEUtil.unprompt(t, 1);
                    }
                    rt.recover(12);
                    BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 200);
                    return false;
                }
                // If the Iron has dropped below 60 during the windup, the action ends with no hit.
                if (!rt.spendResource(ULT_COST)) return false;
                State st = rt.st();
                Mag m = st.mags.get(t);
                // Worked: 3 stacks give 7.3 and 5 stacks give 9.5, the cap; a target that isn't
                // magnetized takes a flat 3.5.
                float dmg = m != null ? Math.min(9.5f, 4f + 1.1f * m.stacks) : 3.5f;
                class_243 pull = rt.p.method_19538().method_1020(t.method_19538());
                // The push uses the flat direction toward the user, so the 1.5 push drags the
                // target in. 2128 = 2048 + 64 + 16, so the 64 bit keeps the rip from adding Iron
                // in onDealtHit.
                Hit h = Hit.of(rt.p, t, dmg).stun(16).push(1.5, 0.1)
                        .dir(new class_243(pull.field_1352, 0, pull.field_1350))
                        .flags(2128);
                h.origin = rt.p.method_19538();
                Combat.hit(BatchEUtil.safe(h));
                demagnetize(rt, t, null);   // the mag is spent - the iron is out
                Tags.show(t, K_RIP, String.format(Locale.ROOT, "IRON RIPPED OUT %.1f", dmg), 0xFFFF5A5A, 25);
                BatchEUtil.unprompt(t, 1);
                if (t instanceof class_3222 sp)
                    Net.cue(sp, 782, 24.0, 0, 0, rt.p.method_5628());
                // the rip itself: iron whips from the body to the user
                class_243 tc = t.method_5829().method_1005();
                class_243 handpos = rt.p.method_19538().method_1031(0, 1.0, 0);
                // Draws 17 points from the target's centre to the user's hand height, with blood
                // on every third, which is 6 of them.
                for (int i = 0; i <= 16; i++) {
                    class_243 q = tc.method_35590(handpos, i / 16.0);
                    lv.method_14199(IRON, q.field_1352, q.field_1351, q.field_1350, 3, 0.08, 0.08, 0.08, 0.02);
                    if (i % 3 == 0) lv.method_14199(BLOOD, q.field_1352, q.field_1351, q.field_1350,
                            2, 0.1, 0.1, 0.1, 0.02);
                }
                lv.method_14199(class_2398.field_11209, tc.field_1352, tc.field_1351, tc.field_1350,
                        8, 0.3, 0.4, 0.3, 0.1);
                rt.soundAt(tc, class_3417.field_24065, 1.6f, 0.6f);
                rt.soundAt(tc, class_3417.field_14833, 1.0f, 0.5f);
                rt.anim(17);
            }
            // Keeps the action running to age 23, ten ticks past the rip.
            return age < RIP_TELEGRAPH + 10;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData ad = ActionData.of(rt);
            // Acts only on interruption and only for a target that still exists; a finished or
            // fizzled rip leaves its closing label to expire.
            if (interrupted && ad.target != null && !ad.target.method_31481()) {
                Tags.clear(ad.target, K_RIP);
                BatchEUtil.unprompt(ad.target, 1);
            }
        }
    }
}
