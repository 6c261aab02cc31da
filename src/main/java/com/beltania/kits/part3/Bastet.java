/*
 * Implements the Bastet stand kit, built around a per-runtime State that holds planted outlets,
 * scrap piles and a map from each magnetized entity to its Mag record. Moves and hooks work by
 * reading and changing that map. Outlet touches and the Live Socket counter create or raise
 * entries, jab hits add to them, Junk Rush spends part of a level and Magnetic Collapse spends all
 * of it. Each tick first resolves outlets and expires piles. It then grows or decays every entry,
 * drops dead or zeroed ones and runs magnetTick, which pulls the entity toward the anchor that
 * anchorFor picks from piles, other magnets and metal blocks. The highest remaining level is
 * published as rt.resource, and the NPC playbook gates its choices on the target's level.
 */
package com.beltania.kits.part3;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

import org.joml.Vector3f;

// Bastet: a Part 3 magnet trapper. Outlets and Live Socket magnetize victims; the magnetism grows while she stays close and
// drags them toward scrap piles, other magnets and nearby metal.
public class Bastet extends StandKit {
    /**
     * Line colors passed to Shots.line; FIELD_COLOR is also the resource bar color and tints every
     * magnetism field line.
     */
    static final int OUTLET_COLOR = -1186094, FIELD_COLOR = -8408321;
    /**
     * Dust particle options (RGB in 0..1, then scale); SPARK is used for the burst on magnetize
     * and for the leap.
     */
    static final class_2390 SPARK = new class_2390(new Vector3f(0.55f, 0.75f, 1f), 0.8f);
    static final class_2390 RUST = new class_2390(new Vector3f(0.55f, 0.35f, 0.25f), 1f);
    /**
     * Item-stack particles: JUNK orbits, rises and converges on magnets, while BOLT marks scrap
     * piles and the thrown scatter.
     */
    static final class_2392 JUNK = new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8675));
    static final class_2392 BOLT = new class_2392(class_2398.field_11218, new class_1799(class_1802.field_23983));
    /**
     * Both caps are kept by evicting index 0, the oldest entry, before a new outlet or pile is
     * added.
     */
    static final int MAX_OUTLETS = 2, MAX_PILES = 2;
    /**
     * NEAR is the outlet live radius, the distance past which magnetism decays three times faster,
     * and the limit for Magnetic Collapse. GROW_RANGE is the most distance at which magnetism
     * still grows.
     */
    static final double NEAR = 24, GROW_RANGE = 10;
    /**
     * Checked by ironClad; a match makes growth 1.5 times faster and raises the periodic junk chip
     * from 0.5 to 0.75.
     */
    static final Set<class_1792> IRON = Set.of(class_1802.field_8743, class_1802.field_8523,
        class_1802.field_8396, class_1802.field_8660, class_1802.field_8283, class_1802.field_8873,
        class_1802.field_8218, class_1802.field_8313, class_1802.field_8371, class_1802.field_8475,
        class_1802.field_8403, class_1802.field_8699, class_1802.field_8609, class_1802.field_8255,
        class_1802.field_8620, class_1802.field_8773, class_1802.field_8782, class_1802.field_8550,
        class_1802.field_8705, class_1802.field_8187, class_1802.field_8868, class_1802.field_8399,
        class_1802.field_49814, class_1802.field_8578, class_1802.field_8045, class_1802.field_8638);

    /**
     * pos is the shock point, set slightly off the surface. armedAt and until are tick stamps from
     * rt.now(). stub is the visible line, and if it is removed or missing, tick drops the outlet.
     */
    static final class Outlet { final class_243 pos; final int armedAt, until; LineEntity stub;
        Outlet(class_243 pos, int armedAt, int until) { this.pos = pos; this.armedAt = armedAt; this.until = until; } }
    /**
     * An anchor point that tick discards once now reaches until.
     */
    static final class Pile { final class_243 pos; final int until;
        Pile(class_243 pos, int until) { this.pos = pos; this.until = until; } }
    /**
     * level stays in 0..100. nextJunk and stuckReadyAt are tick stamps that limit the junk chip to
     * once per 30 ticks and the root to once per 40. field is the line drawn to the anchor, and
     * demagnetize discards it.
     */
    static final class Mag { float level; int nextJunk; int stuckReadyAt; LineEntity field; }
    /**
     * Outlets and piles are kept oldest first so eviction can take index 0. socketUntil is the
     * tick the Live Socket window closes, and it is zeroed as soon as the counter fires.
     */
    static final class State { final List<Outlet> outlets = new ArrayList<>(); final List<Pile> piles = new ArrayList<>();
        final Map<class_1309, Mag> mag = new HashMap<>(); int socketUntil; }

    /**
     * The resourceHow numbers are per-second views of the per-tick constants in tick at 20 ticks a
     * second: 0.35 x 20 = 7/s growth, and 0.5 x 20 = 10/s or 1.5 x 20 = 30/s decay.
     */
    public Bastet() {
        super("bastet", "Bastet");
        rig = RigFamily.OBJECT; grounded = true;
        palette = new int[] { 0xEDE6D2, 0x3C4A63, 0x7FB2FF, 0xD6F0FF };
        resourceName = "Magnetism"; reserve = false; resourceColor = FIELD_COLOR;
        resourceHow = "Shows your most magnetized victim. Outlets (+40) and Live Socket (+25) magnetize; it grows 7/s only while you are "
            + "within 10 blocks with line of sight (x1.5 on iron gear), fades 10/s otherwise and 30/s beyond 24 blocks. Junk Rush spends 30 "
            + "of it, the ultimate all of it.";
        role = "Magnet trapper / area control"; canonStats = "EEBAEE"; user = "Mariah"; part = 3;
        plan = "Get them to touch an outlet, stay close while the magnetism grows, and let the metal do the rest.";

        set(Slot.JAB, new ChainJab("Static Slap", 3, 5,
            Strike.of(1.5f).reach(2.8).stun(6).push(0.4).sound(class_3417.field_26963, 1.4f),
            Strike.of(2f).reach(2.8).stun(9).push(0.9).sound(class_3417.field_26963, 1.0f))
            .info("2 slaps: 1.5 + 2 dmg, 2.8 blocks; +4 Magnetism on a magnetized target"));
        set(Slot.HEAVY, new LiveWire());
        set(Slot.SIGNATURE, new PlantOutlet());
        set(Slot.SPECIAL_1, new JunkRush());
        set(Slot.SPECIAL_2, new NutsAndBolts());
        set(Slot.DEFENSIVE, new LiveSocket());
        set(Slot.MOBILITY, new CatsLeap());
        set(Slot.ULTIMATE, new MagneticCollapse());
    }

    /**
     * Every cast of rt.st() to State in this kit relies on this fresh, empty instance.
     */
    @Override public Object newState() { return new State(); }

    // ===== support =====

    static boolean ironClad(class_1309 e) {
        // Checks every equipment slot except one excluded slot, and returns true on the first
        // non-empty stack whose item is in IRON.
        for (class_1304 slot : class_1304.values()) {
            if (slot == class_1304.field_48824) continue;
            class_1799 stack = e.method_6118(slot);
            if (!stack.method_7960() && IRON.contains(stack.method_7909())) return true;
        }
        return false;
    }

    /**
     * A fixed list of blocks plus two block tags; anchorFor uses it to find metal around a
     * magnetized entity.
     */
    static boolean metalBlock(class_2680 block) {
        return block.method_27852(class_2246.field_10085) || block.method_27852(class_2246.field_10576)
            || block.method_26164(class_3481.field_15486) || block.method_26164(class_3481.field_15463)
            || block.method_27852(class_2246.field_23985) || block.method_27852(class_2246.field_10312)
            || block.method_27852(class_2246.field_10593) || block.method_27852(class_2246.field_9973)
            || block.method_27852(class_2246.field_10453) || block.method_27852(class_2246.field_16541)
            || block.method_27852(class_2246.field_22110) || block.method_27852(class_2246.field_10582)
            || block.method_27852(class_2246.field_33508) || block.method_27852(class_2246.field_27171)
            || block.method_27852(class_2246.field_10560) || block.method_27852(class_2246.field_10615);
    }

    /**
     * Returns 0 when the entity has no entry, so callers can test "> 0" without a null check.
     */
    static float magOf(StandRuntime rt, class_1309 e) {
        Mag m = ((State) rt.st()).mag.get(e);
        return m == null ? 0 : m.level;
    }

    /**
     * Sand figure entities are never magnetized. The first contact creates the entry, and the
     * level is capped at 100, so a 40 outlet on top of 80 gives 100.
     */
    static void magnetize(StandRuntime rt, class_1309 e, float amount) {
        if (e instanceof SandFigureEntity) return;
        State state = (State) rt.st();
        Mag mag = state.mag.computeIfAbsent(e, k -> new Mag());
        // fresh is read before the add, so a player is warned only when going from no magnetism to
        // some. A second outlet touch taking 40 to 80 sends no message.
        boolean fresh = mag.level <= 0;
        mag.level = Math.min(100, mag.level + amount);
        rt.level().method_14199(SPARK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 20, 0.3, 0.6, 0.3, 0.1);
        rt.soundAt(e.method_19538(), class_3417.field_14891, 0.8f, 1.6f);
        if (fresh && e instanceof class_3222 player)
            player.method_7353(class_2561.method_43470("Magnetized! Get away from " + rt.p.method_5477().getString()), true);
    }

    /**
     * A fixed id lets setSlow find and remove its own modifier without adding a second copy.
     */
    static final class_2960 SLOW_ID = BeltaNia.id("bastet_magnet_slow");
    /**
     * Idempotent, so tick can call it every frame: it adds the -0.15 modifier only if absent and
     * removes it only if present. Entities without the attribute are left unchanged.
     */
    static void setSlow(class_1309 e, boolean on) {
        var inst = e.method_5996(class_5134.field_23719);
        if (inst == null) return;
        boolean has = inst.method_6199(SLOW_ID) != null;
        if (on && !has) inst.method_26835(new class_1322(SLOW_ID, -0.15, class_1322.class_1323.field_6331));
        else if (!on && has) inst.method_6200(SLOW_ID);
    }

    // can the entity take one more safe step in this direction? (no hazards, a floor within reach)
    static boolean safeStep(class_1309 e, class_243 dir) {
        // Only the horizontal part of the direction matters; the probe point lies 0.9 blocks ahead
        // of the entity's position.
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        if (flat.method_1027() < 1.0E-6) return true; // no horizontal movement to check
        class_243 ahead = e.method_19538().method_1019(flat.method_1029().method_1021(0.9));
        class_2338 feet = class_2338.method_49638(ahead);
        class_1937 level = e.method_37908();
        // Scans from one block above the probe down to three below. A hazard block at any checked
        // height returns false first. The first block at or below feet level with a non-empty
        // collision shape counts as floor. For example, a ledge with ground two blocks down
        // returns true at dy = -2, while a four-block drop finds nothing and returns false.
        for (int dy = 1; dy >= -3; dy--) {
            class_2680 block = level.method_8320(feet.method_10069(0, dy, 0));
            if (block.method_27852(class_2246.field_10164) || block.method_26164(class_3481.field_21952)
                || block.method_27852(class_2246.field_10092) || block.method_27852(class_2246.field_17350)
                || block.method_27852(class_2246.field_23860)) return false;
            if (dy <= 0 && !block.method_26220(level, feet.method_10069(0, dy, 0)).method_1110()) return true;
        }
        return false; // no floor within reach
    }

    /**
     * Clears the level, the slow and the field line; the caller still has to remove the map entry.
     * A null entity only skips the slow removal.
     */
    static void demagnetize(class_1309 e, Mag mag) {
        mag.level = 0;
        if (e != null) setSlow(e, false);
        if (mag.field != null) mag.field.method_31472();
        mag.field = null;
    }

    // where the magnetism currently points: the nearest scrap pile, another strongly magnetized entity, or nearby metal
    static class_243 anchorFor(StandRuntime rt, class_1309 e, boolean scanBlocks) {
        // Keeps the closest candidate by squared distance, measured from a point 0.5 above the
        // feet. Each kind has its own limit: piles within 7 blocks (49 squared), living magnets at
        // level 20+ within 8 (64 squared, entity to entity), and metal block centres in the
        // scanned box. A later candidate wins only if strictly closer, so ties keep the earlier
        // kind. Returns null when nothing qualifies.
        State state = (State) rt.st();
        class_243 best = null;
        double bd = Double.MAX_VALUE;
        class_243 at = e.method_19538().method_1031(0, 0.5, 0);
        for (Pile pile : state.piles) {
            double d = pile.pos.method_1025(at);
            if (d < 49 && d < bd) { bd = d; best = pile.pos; }
        }
        for (var entry : state.mag.entrySet()) { // other magnets at 20+ attract too
            if (entry.getKey() == e || entry.getValue().level < 20 || !entry.getKey().method_5805()) continue;
            double d = entry.getKey().method_5858(e);
            if (d < 64 && d < bd) { bd = d; best = entry.getKey().method_19538().method_1031(0, 0.5, 0); }
        }
        if (scanBlocks) {
            // Scans a 9 x 5 x 9 box (405 positions), from one below to three above the block
            // position, reusing one mutable position.
            class_2338 c = e.method_24515();
            class_2338.class_2339 mp = new class_2338.class_2339();
            for (int x = -4; x <= 4; x++) for (int y = -1; y <= 3; y++) for (int z = -4; z <= 4; z++) {
                mp.method_10103(c.method_10263() + x, c.method_10264() + y, c.method_10260() + z);
                if (metalBlock(rt.level().method_8320(mp))) {
                    class_243 v = class_243.method_24953(mp);
                    double d = v.method_1025(at);
                    if (d < bd) { bd = d; best = v; }
                }
            }
        }
        return best;
    }

    @Override public int extra(StandRuntime rt) {
        // Counts only positive levels; tick removes zeroed entries, but a zeroed entry can remain
        // until the next tick runs.
        int n = 0;
        for (Mag m : ((State) rt.st()).mag.values()) if (m.level > 0) n++;
        return n;
    }

    // ===== lifecycle =====

    @Override public void tick(StandRuntime rt) {
        State state = (State) rt.st();
        int now = rt.now();

        // ----- outlets: arm, buzz, and shock anyone who touches a live one -----
        for (Outlet out : new ArrayList<>(state.outlets)) {
            // The loop runs over a copy because outlets are removed inside it; this check skips an
            // outlet already gone from the live list.
            if (!state.outlets.contains(out)) continue;
            // An outlet ends on expiry or when its stub is missing or removed. That is how an
            // attack that breaks the stub, whose listener discards it, disarms the outlet here.
            if (now >= out.until || out.stub == null || out.stub.method_31481()) {
                if (out.stub != null) out.stub.method_31472();
                state.outlets.remove(out);
                continue;
            }
            // For the first 15 ticks after planting it only fizzes on even ticks and cannot shock.
            if (now < out.armedAt) {
                if (now % 2 == 0) rt.level().method_14199(class_2398.field_29644, out.pos.field_1352, out.pos.field_1351, out.pos.field_1350, 2, 0.1, 0.1, 0.1, 0.05);
                continue;
            }
            // Live only while the stand user is within NEAR of it; visual state 2 shows it live
            // and 0 shows it idle.
            boolean live = out.pos.method_1022(rt.p.method_19538()) <= NEAR;
            out.stub.setVisualState(live ? 2 : 0);
            if (!live) continue;
            if (now % 15 == 0) rt.level().method_14199(class_2398.field_29644, out.pos.field_1352, out.pos.field_1351, out.pos.field_1350, 1, 0.05, 0.05, 0.05, 0.02);
            if (now % 20 == 0) rt.soundAt(out.pos, class_3417.field_15045, 0.25f, 2.0f);
            // The touch box reaches 0.45 around the point. The world query grows it by another
            // 0.6, and then each entity's own box, grown by 0.3, must overlap the touch box.
            class_238 touch = new class_238(out.pos, out.pos).method_1014(0.45);
            for (class_1309 e : rt.level().method_8390(class_1309.class, touch.method_1014(0.6),
                    x -> Hitbox.valid(rt.p, x))) {
                if (!e.method_5829().method_1014(0.3).method_994(touch)) continue;
                if (e instanceof SandFigureEntity) continue;
                Hit h = Hit.of(rt.p, e, 1.5f).stun(10).flags(48)
                    .slot(Slot.SIGNATURE);
                h.origin = out.pos;
                // Magnetism is added only when the hit lands. Either way the outlet is consumed
                // and the loop breaks, so one outlet affects at most one entity.
                if (Combat.hit(h)) {
                    magnetize(rt, e, 40);
                    rt.soundAt(out.pos, class_3417.field_14956, 0.6f, 1.8f);
                    rt.level().method_14199(class_2398.field_29644, out.pos.field_1352, out.pos.field_1351, out.pos.field_1350, 30, 0.3, 0.3, 0.3, 0.3);
                }
                out.stub.method_31472();
                state.outlets.remove(out);
                break;
            }
        }

        // ----- scrap piles flicker so they read as magnets -----
        state.piles.removeIf(pile -> now >= pile.until);
        if (now % 6 == 0) {
            for (Pile pile : state.piles)
                rt.level().method_14199(BOLT, pile.pos.field_1352, pile.pos.field_1351 + 0.15, pile.pos.field_1350, 2, 0.4, 0.05, 0.4, 0);
        }

        // ----- magnetized entities: growth, decay, drift toward the magnetism's source -----
        float top = 0;
        // An explicit iterator is used so entries can be removed during the walk; top tracks the
        // highest surviving level for the resource display.
        Iterator<Map.Entry<class_1309, Mag>> it = state.mag.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Mag> en = it.next();
            class_1309 e = en.getKey();
            Mag mag = en.getValue();
            // Dead, removed or other-world entries are cleared before growth, so their slow and
            // field line do not linger.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) {
                demagnetize(e, mag);
                it.remove();
                continue;
            }
            double dist = e.method_5739(rt.p);
            // Growth needs the stand active, the target within GROW_RANGE and eye-to-eye line of
            // sight. Each tick adds 0.35, or 0.525 with iron gear, capped at 100. Otherwise the
            // level loses 0.5, or 1.5 past NEAR. For example, level 40 left alone at 15 blocks
            // reaches 0 after 80 ticks.
            boolean close = rt.standActive() && dist <= GROW_RANGE
                && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
            if (close) mag.level = Math.min(100, mag.level + 0.35f * (ironClad(e) ? 1.5f : 1f));
            else mag.level -= dist > NEAR ? 1.5f : 0.5f;
            // Reaching 0 removes the entry, so magnetTick only ever sees positive levels.
            if (mag.level <= 0) {
                demagnetize(e, mag);
                it.remove();
                continue;
            }
            top = Math.max(top, mag.level);
            magnetTick(rt, state, e, mag, now);
        }
        // Becomes 0 when no magnetized entity remains.
        rt.resource = top;
    }

    /**
     * Runs once per tick for each surviving entry, in map order, after its level has been updated.
     */
    private void magnetTick(StandRuntime rt, State state, class_1309 e, Mag mag, int now) {
        // junk orbits the target, more of it as the magnetism grows
        float f = mag.level / 100f;
        if (now % 4 == 0) {
            // The orbit count rises from 1 to 5 with level: level 30 gives 1 + (int) 1.2 = 2
            // pieces and level 100 gives 5. The pieces are evenly spaced on a 0.7-radius ring that
            // turns 0.3 radians per tick.
            int n = 1 + (int) (f * 4);
            for (int i = 0; i < n; i++) {
                double a = now * 0.3 + i * Math.PI * 2 / n;
                rt.level().method_14199(JUNK, e.method_23317() + Math.cos(a) * 0.7, e.method_23318() + 0.4 + (i % 3) * 0.5,
                    e.method_23321() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
            }
        }
        // From level 30, at most once per 30 ticks, five bits fly in from 3.5 blocks out and a
        // small hit lands. The hit's origin is one unit along the entity's facing vector.
        if (mag.level >= 30 && now >= mag.nextJunk) { // airborne junk chunks
            mag.nextJunk = now + 30;
            class_243 c = e.method_19538().method_1031(0, 1, 0);
            for (int i = 0; i < 5; i++) {
                double a = rt.level().field_9229.method_43058() * Math.PI * 2;
                class_243 from = c.method_1031(Math.cos(a) * 3.5, rt.level().field_9229.method_43058() * 1.5 - 0.5, Math.sin(a) * 3.5);
                class_243 v = c.method_1020(from).method_1021(0.25);
                // A count of 0 turns the three offset values into this single particle's velocity,
                // scaled by the last argument.
                rt.level().method_14199(JUNK, from.field_1352, from.field_1351, from.field_1350, 0, v.field_1352, v.field_1351, v.field_1350, 1);
            }
            Hit h = Hit.of(rt.p, e, ironClad(e) ? 0.75f : 0.5f).flags(4226);
            h.origin = e.method_19538().method_1019(e.method_5720());
            Combat.hit(h);
            rt.soundAt(c, class_3417.field_24062, 0.8f, 1.4f);
        }

        // slowed at 60+; a gentle pull toward the anchor that grows with the magnetism, or a root at 50+ when it can't pull
        setSlow(e, mag.level >= 60);
        // The metal-block scan runs only every fifth tick, or on every tick while a field line
        // exists so the line keeps tracking metal. Between scans, an entry without a line sees
        // only piles and magnets.
        class_243 anchor = anchorFor(rt, e, now % 5 == 0 || mag.field != null);
        if (anchor != null) {
            class_243 d = anchor.method_1020(e.method_19538().method_1031(0, 0.5, 0));
            double len = d.method_1033();
            // The entity is pulled only when more than 0.9 blocks from the anchor and the next
            // step is safe. The vertical part is clamped to ±0.02 before normalising, and the
            // strength is 0.02 + 0.08 x level/100, so 0.06 at level 50 and 0.10 at 100. The
            // velocity is then flagged as modified.
            if (len > 0.9 && safeStep(e, d)) {
                class_243 pull = new class_243(d.field_1352, Math.max(-0.02, Math.min(0.02, d.field_1351)), d.field_1350).method_1029().method_1021(0.02 + 0.08 * f);
                e.method_18799(e.method_18798().method_1019(pull));
                e.field_6037 = true;
            } else if (mag.level >= 50 && now >= mag.stuckReadyAt) { // held at the anchor: root and zap
                // Reached when the entity sits at the anchor or the step is unsafe: from level 50,
                // at most once per 40 ticks, a 10-tick root plus a 0.5 hit whose origin is the
                // anchor.
                mag.stuckReadyAt = now + 40;
                Status.of(e).root(now, 10);
                Hit h = Hit.of(rt.p, e, 0.5f).flags(4224);
                h.origin = anchor;
                Combat.hit(h);
                rt.soundAt(anchor, class_3417.field_14833, 0.4f, 1.6f);
            }
            // the field line from the body to the anchor; reused while it exists
            if (mag.field != null && !mag.field.method_31481()) mag.field.endAt(anchor);
            else {
                // A live line is reused and only its end retargeted. A removed one is replaced by
                // a new line anchored at mid-height of the body.
                LineEntity l = Shots.line(rt, 7, FIELD_COLOR);
                l.startAt(e, e.method_17682() * 0.5f).endAt(anchor);
                Shots.addLine(rt, l);
                mag.field = l;
            }
        } else if (mag.field != null) { mag.field.method_31472(); mag.field = null; }
    }

    // melee hits landed on a magnetized enemy add 4 Magnetism
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // Ignores hits without flag 1, hits with flag 64, and targets with no magnetism; the
        // increment is capped at 100.
        if (!hit.has(1) || hit.has(64) || hit.target == null || magOf(rt, hit.target) <= 0) return;
        Mag mag = ((State) rt.st()).mag.get(hit.target);
        if (mag != null) mag.level = Math.min(100, mag.level + 4);
    }

    /**
     * Fires only while Live Socket is the current action and its window is open.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State state = (State) rt.st();
        if (rt.action instanceof LiveSocket && rt.now() < state.socketUntil && hit.attacker != null && hit.has(1)
                && !hit.has(32) && !hit.has(64)) {
            // Zeroing socketUntil limits the counter to one per use. flag tells LiveSocket.tick to
            // end early without the whiff recovery.
            state.socketUntil = 0;
            ActionData.of(rt).flag = true;
            class_1309 attacker = hit.attacker;
            // The shock is delayed one tick and skipped if the attacker has died; the attacker is
            // magnetized only if it lands.
            rt.schedule(1, () -> {
                if (!attacker.method_5805()) return;
                Hit h = Hit.of(rt.p, attacker, 1f).stun(12).push(0.8).flags(48);
                h.origin = rt.p.method_19538();
                if (Combat.hit(h)) magnetize(rt, attacker, 25);
            });
            rt.sound(class_3417.field_14956, 0.5f, 2f);
            rt.particles(class_2398.field_29644, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 1, 0), 25, 0.3, 0.2);
            // The incoming damage is halved in place; the method returns false on both paths.
            hit.damage *= 0.5f;
            return false;
        }
        return false;
    }

    /**
     * Discards every outlet stub and field line and clears the slow from each magnetized entity,
     * leaving State empty.
     */
    @Override public void onRemove(StandRuntime rt) {
        State state = (State) rt.st();
        for (Outlet out : state.outlets) if (out.stub != null) out.stub.method_31472();
        state.outlets.clear();
        state.piles.clear();
        for (var en : state.mag.entrySet()) demagnetize(en.getKey(), en.getValue());
        state.mag.clear();
    }

    /**
     * Candidates are living magnetized entities within range whose bounding-box centre lies within
     * 60 degrees of the look. Score is the angle in degrees plus eye distance minus level x 0.1,
     * and the lowest wins. For example, 10 degrees at 8 blocks with level 50 scores 13, which
     * beats 0 degrees at 16 blocks with level 20, which scores 14.
     */
    static class_1309 magnetTarget(StandRuntime rt, double range) {
        State state = (State) rt.st();
        class_1309 best = null;
        double bs = Double.MAX_VALUE;
        class_243 eye = rt.p.method_33571();
        for (var en : state.mag.entrySet()) {
            class_1309 e = en.getKey();
            if (!e.method_5805() || en.getValue().level <= 0 || e.method_5739(rt.p) > range) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // The dot product is clamped to [-1, 1] so rounding cannot push acos outside its
            // domain.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
            if (ang > 60) continue;
            double score = ang + to.method_1033() - en.getValue().level * 0.1;
            if (score < bs) { bs = score; best = e; }
        }
        return best;
    }

    // ===== moves =====

    /** Live Wire: a cable lash that reels magnetized targets toward you. */
    static final class LiveWire extends Move {
        LiveWire() { super("Live Wire", 90); stamina = 8; info = "8-tick windup, 5-block cable lash: 2.7 dmg + 12 stun. A magnetized "
            + "target takes 3.1 and is reeled 2 blocks toward you"; }
        @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(8); rt.sound(class_3417.field_24063, 1f, 0.6f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            // The lash resolves at tick 8. It runs 5 blocks from rt.origin() along the look, cut
            // short at the first block hit, and the capsule of radius 0.7 uses the same length.
            if (t == 8) {
                rt.anim(9);
                class_243 from = rt.origin();
                class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 5, rt.p);
                class_243 tip = wall != null ? wall : from.method_1019(rt.look().method_1021(5));
                LineEntity l = Shots.line(rt, 4, 0xFF2A2A2A);
                l.startAt(rt.p, 1.2f).endAt(tip);
                l.life = 8;
                Shots.addLine(rt, l);
                boolean any = false;
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, rt.look(), wall != null ? from.method_1022(wall) : 5, 0.7)) {
                    boolean magnetized = magOf(rt, e) > 0;
                    Hit h = Hit.of(rt.p, e, magnetized ? 3.1f : 2.7f).stun(12).flags(1);
                    // Magnetized targets are pushed 2.0 toward the user's position; others get the
                    // plain 0.8 push.
                    if (magnetized) h.push(2.0).dir(rt.p.method_19538().method_1020(e.method_19538())); // reeled in
                    else h.push(0.8);
                    if (Combat.hit(h)) { any = true; rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 1, e.method_23321(), 12, 0.3, 0.4, 0.3, 0.2); }
                }
                rt.sound(class_3417.field_24065, 1f, 0.8f);
                // A whiff, with no landed hit, adds 10 ticks of recovery; the move itself runs
                // until tick 16.
                if (!any) rt.recover(10);
            }
            return t < 16;
        }
    }

    /** Bastet: plant an outlet that shocks and magnetizes whoever touches it. */
    static final class PlantOutlet extends Move {
        PlantOutlet() { super("Bastet", 100); stamina = 6;
            info = "Plant an outlet on a floor or wall within 8 blocks (2 at a time, 30 s; wires in over 0.75 s, not within 2.5 blocks of "
                + "an enemy). Live only while you are within 24 blocks (it buzzes and sparks); touching a live one: 1.5 dmg, 10 stun, +40 "
                + "Magnetism. Stand attacks or fire break it"; }
        /**
         * Aims a block ray 8 blocks from the eye.
         */
        @Override public boolean start(StandRuntime rt) {
            State state = (State) rt.st();
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 8, rt.p);
            class_243 at;
            class_2350 face;
            // On a miss, the outlet goes 4 blocks ahead on the flat look, dropped onto ground
            // found up to 6 below, and faces up.
            if (r.method_17783() == class_239.class_240.field_1333) {
                at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(4));
                class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 6, rt.p);
                if (ground != null) at = ground;
                face = class_2350.field_11036;
            } else {
                at = r.method_17784();
                face = r.method_17780();
            }
            // When Anubis.tooClose rejects the point, the spot from Anubis.clearSpot is used,
            // facing up. If that is null, the move is denied with 6 recovery and still returns
            // true, and nothing is planted.
            if (Anubis.tooClose(rt, at)) { // an enemy right on the plant point: move it to a clear spot
                class_243 clear = Anubis.clearSpot(rt, at);
                if (clear == null) { rt.deny("Too close to an enemy - plant it where they'll go"); rt.recover(6); return true; }
                at = clear;
                face = class_2350.field_11036;
            }
            // n is the face normal, and the shock point sits 0.12 out from the surface along it.
            class_243 n = new class_243(face.method_10148(), face.method_10164(), face.method_10165());
            class_243 pos = at.method_1019(n.method_1021(0.12));
            // only the newest two outlets stay
            while (state.outlets.size() >= MAX_OUTLETS) {
                // The evicted outlet's stub is discarded too, so its line disappears with it.
                Outlet old = state.outlets.remove(0);
                if (old.stub != null) old.stub.method_31472();
            }
            // Arms 15 ticks after planting and expires after 600 ticks (30 s).
            Outlet out = new Outlet(pos, rt.now() + 15, rt.now() + 600);
            // the stub: a short line just off the surface
            class_243 side = Math.abs(n.field_1351) > 0.5 ? new class_243(0.12, 0, 0) : new class_243(0, 0.12, 0);
            LineEntity l = Shots.line(rt, 3, OUTLET_COLOR);
            l.startAt(at.method_1020(side)).endAt(at.method_1019(side).method_1019(n.method_1021(0.18)));
            l.listener = (line, by, tags) -> { // broken by an attack
                // Discarding the line is enough, because tick sees the removed stub and drops the
                // outlet.
                line.method_31472();
                rt.soundAt(line.method_19538(), class_3417.field_26960, 1f, 1.4f);
                rt.level().method_14199(class_2398.field_29644, line.method_23317(), line.method_23318(), line.method_23321(), 10, 0.2, 0.2, 0.2, 0.1);
            };
            Shots.addLine(rt, l);
            out.stub = l;
            state.outlets.add(out);
            rt.anim(7);
            rt.soundAt(pos, class_3417.field_26962, 1f, 1.3f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
    }

    /** Junk Rush: magnetized target in sight — junk rises around them, then converges in a burst that spends 30 Magnetism. */
    static final class JunkRush extends Move {
        JunkRush() { super("Junk Rush", 100); stamina = 8; info = "Magnetized target in view (16 blocks): junk rises around them for "
            + "8 ticks, then converges: 1.5 + 3 x (Magnetism/100) dmg, 10 stun; spends 30 of their Magnetism. Nobody magnetized: throw "
            + "a knife (2 dmg)"; }
        /**
         * The target is chosen once here and kept in ActionData for the whole move.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData data = ActionData.reset(rt);
            data.target = Bastet.magnetTarget(rt, 16);
            rt.anim(7);
            // With nobody to target, a knife projectile is thrown and false is returned, so tick
            // never runs.
            if (data.target == null) { // nobody magnetized: throw a knife instead
                rt.anim(8);
                StandProjectileEntity k = Shots.projectile(rt, "bas_knife", 2, 8);
                Shots.fire(rt, k, rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0), rt.look(), 2.2);
                rt.sound(class_3417.field_15001.comp_349(), 0.8f, 1.6f);
                rt.recover(6);
                return false;
            }
            rt.windup(8);
            rt.soundAt(data.target.method_19538(), class_3417.field_24064, 1.5f, 0.6f);
            return true;
        }
        /**
         * A target that dies before resolving ends the move with no burst.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            class_1309 e = data.target;
            if (e == null || !e.method_5805()) return false;
            // Ticks 0 to 7 draw a six-piece ring that rises 0.12 per tick; tick 8 resolves and
            // ends the move.
            if (t < 8) {
                class_243 c = e.method_19538();
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * 0.3;
                    rt.level().method_14199(JUNK, c.field_1352 + Math.cos(a) * 2.5, c.field_1351 + 0.2 + t * 0.12, c.field_1350 + Math.sin(a) * 2.5, 1, 0, 0, 0, 0);
                }
                return true;
            }
            State state = (State) rt.st();
            Mag mag = state.mag.get(e);
            float lvl = mag == null ? 0 : mag.level;
            class_243 c = e.method_19538().method_1031(0, 1, 0);
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                class_243 from = c.method_1031(Math.cos(a) * 2.5, 0.8, Math.sin(a) * 2.5);
                class_243 v = c.method_1020(from).method_1021(0.35);
                rt.level().method_14199(JUNK, from.field_1352, from.field_1351, from.field_1350, 0, v.field_1352, v.field_1351, v.field_1350, 1);
            }
            // Damage uses the level at resolution: level 60 gives 1.5 + 1.8 = 3.3, and a missing
            // entry gives 1.5.
            Hit h = Hit.of(rt.p, e, 1.5f + 3f * lvl / 100f).stun(10).flags(2);
            h.origin = e.method_19538().method_1019(e.method_5720());
            Combat.hit(h);
            // The spend leaves at least 1, so the entry survives and can keep growing; 60 becomes
            // 30 and 20 becomes 1.
            if (mag != null) mag.level = Math.max(1, mag.level - 30);
            rt.soundAt(c, class_3417.field_14833, 0.8f, 1.2f);
            return false;
        }
    }

    /** Nuts and Bolts: scatter a scrap pile that drags nearby magnets to it (and hurts a magnet it lands on). */
    static final class NutsAndBolts extends Move {
        NutsAndBolts() { super("Nuts and Bolts", 80); stamina = 6; info = "Scatter a scrap pile where you look (7 blocks, 2 at a time, "
            + "15 s): magnets within 7 blocks are dragged to it; a magnet it lands on takes 1 dmg"; }
        /**
         * Uses the same ray fallback as the outlet, but with a 7-block ray and 5 blocks ahead, and
         * the pile always snaps to ground when found.
         */
        @Override public boolean start(StandRuntime rt) {
            State state = (State) rt.st();
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 7, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(5)) : r.method_17784();
            class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 6, rt.p);
            if (ground != null) at = ground;
            while (state.piles.size() >= MAX_PILES) state.piles.remove(0);
            // The pile lasts 300 ticks. It does no pulling itself; tick drags magnets toward it
            // through anchorFor.
            state.piles.add(new Pile(at.method_1031(0, 0.1, 0), rt.now() + 300));
            class_243 hand = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1.1, 0);
            class_243 v = at.method_1020(hand).method_1021(0.12);
            for (int i = 0; i < 10; i++) rt.level().method_14199(BOLT, hand.field_1352, hand.field_1351, hand.field_1350, 0, v.field_1352, v.field_1351 + 0.15, v.field_1350, 1);
            rt.level().method_14199(BOLT, at.field_1352, at.field_1351 + 0.2, at.field_1350, 15, 0.5, 0.1, 0.5, 0.05);
            // Only magnetized entities within 1.5 of the landing spot are hit.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 1.5)) {
                if (magOf(rt, e) <= 0) continue;
                Hit h = Hit.of(rt.p, e, 1f).stun(6).flags(2);
                h.origin = at;
                Combat.hit(h);
            }
            rt.anim(8);
            rt.soundAt(at, class_3417.field_24061, 1.2f, 1f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** Live Socket: 10-tick window — a melee hit on you is halved, the attacker is shocked and magnetized. */
    static final class LiveSocket extends Move {
        LiveSocket() { super("Live Socket", 110); info = "10-tick window: a melee hit on you is halved; the attacker is shocked (1 "
            + "dmg, 12 stun) and magnetized +25. Whiff = 14 ticks recovery"; }
        /**
         * Opens a 10-tick window on socketUntil, which onIncoming checks.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).socketUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14703, 0.5f, 2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData data = ActionData.of(rt);
            if (t % 3 == 0 && !data.flag)
                rt.particles(class_2398.field_29644, rt.p.method_19538().method_1031(0, 0.2, 0), 3, 0.4, 0.05);
            // Reached only when the window passes with no counter; that call also returns false,
            // ending the move with 14 recovery.
            if (t == 11 && !data.flag) rt.recover(14);
            // A triggered counter ends the move on its next tick without the whiff recovery.
            return t <= 10 && !data.flag;
        }
    }

    /** Cat's Leap: a ~6-block leap in the direction you're moving (backward if standing still). */
    static final class CatsLeap extends Move {
        CatsLeap() { super("Cat's Leap", 70); stamina = 10; info = "Leap about 6 blocks the way you're moving (backward if standing "
            + "still)"; }
        @Override public boolean start(StandRuntime rt) {
            // Uses horizontal input only. Below 0.002 squared length it leaps opposite the flat
            // look, at 1.1 horizontal and 0.5 vertical velocity.
            class_243 m = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = m.method_1027() > 0.002 ? m.method_1029() : rt.flatLook().method_1021(-1);
            rt.velocity(new class_243(dir.field_1352 * 1.1, 0.5, dir.field_1350 * 1.1));
            rt.particles(SPARK, rt.p.method_19538().method_1031(0, 0.1, 0), 8, 0.3, 0.02);
            rt.sound(class_3417.field_15051, 0.6f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** Magnetic Collapse: 14-tick surge — every magnetized enemy within 24 blocks takes 3 + 6 x Magnetism unblockable dmg + 20
     *  stun and is slammed toward the others; spends ALL of their Magnetism. */
    static final class MagneticCollapse extends Move {
        MagneticCollapse() { super("Magnetic Collapse", 750); info = "14-tick surge (sparks, rising junk): every magnetized enemy within "
            + "24 blocks takes 3 + 6 x (Magnetism/100) unblockable dmg (max 9) + 20 stun and is slammed toward the others. Spends all "
            + "Magnetism. Nobody magnetized: fizzles (20 ticks recovery)"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(14);
            rt.sound(class_3417.field_14891, 1.5f, 0.5f);
            return true;
        }
        /**
         * Ticks 0 to 13 only draw effects, on even ticks, around magnets within NEAR; tick 14
         * resolves and ends the move.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            State state = (State) rt.st();
            if (t < 14) {
                if (t % 2 == 0) for (var en : state.mag.entrySet()) {
                    class_1309 e = en.getKey();
                    if (!e.method_5805() || e.method_5739(rt.p) > NEAR) continue;
                    rt.level().method_14199(JUNK, e.method_23317(), e.method_23318() + 0.1 + t * 0.15, e.method_23321(), 6, 1.6, 0.2, 1.6, 0);
                    rt.level().method_14199(class_2398.field_29644, e.method_23317(), e.method_23318() + 1, e.method_23321(), 3, 0.5, 0.5, 0.5, 0.1);
                }
                return true;
            }
            List<class_1309> hit = new ArrayList<>();
            class_243 centroid = class_243.field_1353;
            // Iterates a copy of the entries; dead entries, zeroed entries and entries beyond NEAR
            // are skipped and keep their level.
            for (var en : new ArrayList<>(state.mag.entrySet())) {
                class_1309 e = en.getKey();
                Mag mag = en.getValue();
                if (!e.method_5805() || mag.level <= 0 || e.method_5739(rt.p) > NEAR) continue;
                // Damage is 3 + 6 x level/100, so level 50 gives 6 and level 100 gives 9.
                Hit h = Hit.of(rt.p, e, 3f + 6f * mag.level / 100f).stun(20).flags(80);
                h.origin = e.method_19538().method_1019(e.method_5720());
                if (Combat.hit(h)) {
                    hit.add(e);
                    centroid = centroid.method_1019(e.method_19538());
                    rt.level().method_14199(JUNK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 40, 0.5, 0.7, 0.5, 0.2);
                    rt.soundAt(e.method_19538(), class_3417.field_14833, 1.2f, 0.7f);
                }
                // Every counted entry is drained whether or not its hit landed.
                demagnetize(e, mag);
            }
            // Removes the drained entries while leaving the skipped ones in place.
            state.mag.values().removeIf(mag -> mag.level <= 0);
            // Needs two or more landed hits: each target is pushed toward the average position of
            // the hit group, with the amount capped at 4 by its distance to that centre.
            if (hit.size() >= 2) { // the slam: yank them toward one another
                class_243 c = centroid.method_1021(1.0 / hit.size());
                for (class_1309 e : hit)
                    Combat.push(e, c.method_1020(e.method_19538()), Math.min(4, e.method_19538().method_1022(c)), 0.1);
            }
            // Landing nothing costs 20 recovery and sets the ultimate cooldown to 200.
            if (hit.isEmpty()) {
                rt.recover(20);
                rt.setCooldown(Slot.ULTIMATE, 200);
                rt.sound(class_3417.field_15102, 1f, 1.2f);
            } else rt.sound(class_3417.field_14865, 0.6f, 1.6f);
            return false;
        }
    }

    /**
     * Most options are gated on the target's level through npcMag: Junk Rush from 45, a pile from
     * 20, and the ultimate from 65 or from 40 when the target's health fraction is under 0.35. The
     * knife option applies only at zero. Two custom hooks handle spacing and outlet placement.
     */
    @Override public Playbook playbook() {
        return new Playbook("Magnet trapper: outlets planted on their path to us and Live Socket on rushers to magnetize, then stay "
            + "5-9 blocks away in sight so it grows; scrap piles under magnets pin them, Live Wire reels them in, Junk Rush cashes 30 of it, "
            + "Magnetic Collapse spends it all")
            .range(6.5).keepAway(4).mobility(0.6f)
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee).note("live socket"))
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
            .opt(Opt.tap(Slot.HEAVY).range(2, 5).weight(3).note("live wire"))
            .opt(Opt.tap(Slot.HEAVY).range(2, 5).weight(5).when(c -> npcMag(c) > 0).note("live wire reels a magnet"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(2, 7).feet().weight(4).when(c -> npcMag(c) >= 20).note("scrap pile under a magnet"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(2, 16).weight(5).when(c -> npcMag(c) >= 45).note("junk rush"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(5, 14).lead(2.2).weight(1).spacing(60).when(c -> npcMag(c) <= 0).note("knife"))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 24).noLos().weight(12)
                .when(c -> npcMag(c) >= 65 || npcMag(c) >= 40 && c.targetHp() < 0.35f))
            .custom(Bastet::npcStayClose)
            .custom(Bastet::npcOutlet);
    }

    /**
     * Reads the target's level from this runtime's State, giving 0 when there is none.
     */
    static float npcMag(Ctx c) { return magOf(c.rt, c.target); }

    /** While the target is magnetized, keep 5-8.5 blocks away and in sight so the Magnetism keeps growing. */
    private static boolean npcStayClose(Ctx c) {
        // Acts only when the target is magnetized and is farther than 9.5 or out of sight; then it
        // asks for 5 to 8.5 range. It returns false on both paths.
        if (npcMag(c) <= 0 || c.dist <= 9.5 && c.los) return false;
        c.wantRange(5, 8.5, 15);
        return false;
    }

    /** Keep an outlet planted on their line of travel: not the spot they're standing, and not stacked on the current one. */
    private static boolean npcOutlet(Ctx c) {
        State state = (State) c.st();
        double d = c.distFeet();
        // Gives up when the target is already at 30+, the slot isn't ready, the feet distance is
        // outside 4.5 to 12, or the target is not closing while within 7.
        if (npcMag(c) >= 30 || !c.ready(Slot.SIGNATURE) || d < 4.5 || d > 12 || !c.closing() && d <= 7) return false;
        // the outlet goes between them and us, on the ground they walk into
        class_243 dir = c.me.method_19538().method_1020(c.target.method_19538()).method_18805(1, 0, 1).method_1029();
        // k is how far from the target toward us the outlet goes: at least 2.9, or d - 7 when
        // larger. For example, d = 10 gives k = 3, which leaves 7 blocks to us.
        double k = Math.max(2.9, d - 7);
        if (k > d - 1.4) return false; // no room to set one between us and them
        class_243 spot = c.target.method_19538().method_1019(dir.method_1021(k)).method_1031(0, 0.05, 0);
        // Skips placement when an existing outlet is within 2 blocks of the spot; otherwise it
        // taps the signature at that spot and reports handled.
        for (Outlet outlet : state.outlets) if (outlet.pos.method_1022(spot) < 2) return false;
        c.tapAt(Slot.SIGNATURE, spot);
        return true;
    }
}
