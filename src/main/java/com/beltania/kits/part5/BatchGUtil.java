package com.beltania.kits.part5;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

/** Shared helpers for batch G abilities. */
final class BatchGUtil {
  private BatchGUtil() {}

  /**
   * A target counts only while living, not removed, in the caster's level and not a spectating
   * player.
   */
  static boolean alive(StandRuntime rt, class_1309 e) {
    return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908()
        && !(e instanceof class_3222 sp && sp.method_14239());
  }

  /** Best entity in a forward cone of the given range and half-angle. */
  static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
    // The entity straight under the crosshair wins outright unless it is a sand figure; the cone
    // search is only a fallback.
    class_1309 first = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), range, 0.9);
    if (first != null && !(first instanceof SandFigureEntity)) return first;
    class_1309 best = null;
    double bestDist = Double.MAX_VALUE;
    class_243 look = rt.flatLook();
    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
      if (e instanceof SandFigureEntity) continue;
      class_243 to = e.method_19538().method_1020(rt.p.method_19538());
      class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
      // Targets almost directly above or below (flat distance under 0.1 block) skip the cone test,
      // since their flat direction cannot be normalized meaningfully.
      if (flat.method_1027() > 0.01 && flat.method_1029().method_1026(look) < Math.cos(Math.toRadians(coneDeg))) continue;
      if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
      // Squared distance plus 16 for non-players, so a player beats a mob up to about four blocks
      // closer.
      double d = e.method_5858(rt.p) + (e instanceof class_1657 ? 0 : 16);
      if (d < bestDist) {
        bestDist = d;
        best = e;
      }
    }
    return best;
  }

  /** True for blocks that hurt whoever stands in or on them: lava, fire, magma and campfires. */
  static boolean hazard(class_2680 state) {
    return state.method_26227().method_15767(class_3486.field_15518) || state.method_26164(class_3481.field_21952)
        || state.method_27852(class_2246.field_10092) || state.method_26164(class_3481.field_23799);
  }

  /** True when the column from the feet down to three blocks below reaches solid
   * ground or water before any hazard or the bottom of the world. */
  static boolean safeStand(class_3218 level, class_243 pos) {
    // The 0.05 lift keeps a position resting exactly on a block top from flooring into the block
    // below.
    class_2338 feet = class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.05, pos.field_1350);
    for (int i = 0; i <= 3; i++) {
      class_2338 cell = feet.method_10087(i);
      if (cell.method_10264() < level.method_31607()) return false;
      class_2680 state = level.method_8320(cell);
      if (hazard(state)) return false;
      // Any non-empty collision shape counts as ground, including partial blocks such as slabs.
      if (!state.method_26220(level, cell).method_1110()) return true;
      // Water ends the search as a safe landing even with nothing solid under it.
      if (level.method_8316(cell).method_15767(class_3486.field_15517)) return true;
    }
    return false;
  }

  /** Moves an entity to {@code to} if its box fits there without collision and
   * {@link #safeStand} accepts the spot. */
  static boolean placeSafely(class_3218 level, class_1309 e, class_243 to) {
    class_243 delta = to.method_1020(e.method_19538());
    // A negligible move is reported as done without touching the entity, so its velocity and fall
    // distance stay as they were.
    if (delta.method_1027() < 1.0E-6) return true;
    if (!level.method_8587(e, e.method_5829().method_989(delta.field_1352, delta.field_1351, delta.field_1350))) return false;
    if (!safeStand(level, to)) return false;
    // Velocity and fall distance are cleared so the move neither carries momentum nor triggers
    // fall damage on arrival.
    e.method_18799(class_243.field_1353);
    e.field_6017 = 0;
    // Server players are moved through their network handler so the client position is corrected
    // too; other entities are set directly.
    if (e instanceof class_3222 sp)
      sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(), sp.method_36455());
    else
      e.method_5859(to.field_1352, to.field_1351, to.field_1350);
    return true;
  }

  /** Distance (blocks, up to {@code max}) an entity can be shoved along {@code dir}
   * before a wall or ceiling stops it. */
  static double clearRun(StandRuntime rt, class_1309 e, class_243 dir, double max) {
    class_243 from = e.method_19538().method_1031(0, 0.5, 0);
    class_243 wall = Hitbox.blockHit(rt.level(), from, dir, max, e);
    // A second ray 1.1 blocks higher catches overhangs at head height that the waist ray passes
    // under.
    class_243 high = Hitbox.blockHit(rt.level(), from.method_1031(0, 1.1, 0), dir, max, e);
    double run = max;
    // 0.7 blocks are kept back from each hit so the body stops short of the surface, e.g. a wall 3
    // blocks away allows a 2.3 block run.
    if (wall != null) run = Math.min(run, wall.method_1022(from) - 0.7);
    if (high != null) run = Math.min(run, high.method_1022(from.method_1031(0, 1.1, 0)) - 0.7);
    // Clamped at zero when a wall is closer than the 0.7 margin.
    return Math.max(0, run);
  }

  /** The slot whose move started since the last poll, taken from the action start
   * or from a single newly raised cooldown. */
  static Slot startedMove(StandRuntime other, int[] snapshot, int[] actionSeen) {
    // snapshot and actionSeen are caller-owned state updated in place; each call consumes what it
    // reports, so polling twice reports a start only once.
    if (other == null) return null;
    int now = StandManager.now();
    Slot started = null;
    if (other.actionStart != actionSeen[0]) {
      actionSeen[0] = other.actionStart;
      // An action start older than the previous tick is recorded but not reported, so a stale
      // start seen late is ignored.
      if (other.actionSlot != null && other.actionStart >= now - 1) started = other.actionSlot;
    }
    int raised = 0;
    int which = -1;
    for (int i = 0; i < snapshot.length && i < other.cooldownUntil.length; i++) {
      // A cooldown counts as newly raised only if it grew and is still running.
      if (other.cooldownUntil[i] > snapshot[i] && other.cooldownUntil[i] > now) {
        raised++;
        // Only a slot that was off cooldown in the snapshot can be the one just used; several
        // raised at once are treated as ambiguous.
        if (snapshot[i] <= now) which = i;
      }
      snapshot[i] = other.cooldownUntil[i];
    }
    // The cooldown fallback also requires the current action slot to match, so a cooldown set by
    // some other effect is not mistaken for a move.
    if (started == null && raised == 1 && which >= 0 && other.actionSlot != null
        && other.actionSlot.ordinal() == which)
      started = Slot.VALUES[which];
    return started;
  }

  /** True for allied players other than the caster. */
  static boolean teammate(StandRuntime rt, class_1309 e) {
    // Without a team on the caster nobody is a teammate.
    return e instanceof class_1657 && e != rt.p && rt.p.method_5781() != null
        && rt.p.method_5722(e);
  }

  /** Lands a zero-damage hit through the combat pipeline; false if it fails or is perfectly guarded. */
  static boolean reach(StandRuntime rt, class_1309 e, boolean ult) {
    // Zero damage with flags 0xa0, plus 64 for ultimates, so the hit runs guard and reaction logic
    // without hurting.
    Hit hit = Hit.of(rt.p, e, 0).flags(0xa0 | (ult ? 64 : 0));
    hit.origin = rt.p.method_19538();
    return Combat.hit(hit) && !hit.perfectGuarded;
  }

  static boolean solid(class_3218 level, class_2338 p) {
    return !level.method_8320(p).method_26220(level, p).method_1110();
  }

  /**
   * Standable feet position: no hazard at the feet or head, and solid non-hazard
   * ground within four blocks below.
   */
  static boolean safeAt(class_3218 level, class_243 feet) {
    class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
    // Feet within one block of the world bottom never count as standable.
    if (at.method_10264() <= level.method_31607() + 1) return false;
    // The block at the head is checked too, so a spot with fire or lava at head height is
    // rejected.
    if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
    for (int dy = 1; dy <= 4; dy++) {
      class_2338 pos = at.method_10087(dy);
      if (pos.method_10264() < level.method_31607()) return false;
      class_2680 state = level.method_8320(pos);
      if (hazard(state)) return false;
      if (!state.method_26220(level, pos).method_1110()) return true;
    }
    return false;
  }

  /**
   * Farthest distance, up to {@code max} blocks along the flat {@code dir} from
   * {@code from}, whose landing spots all stay safe.
   */
  static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
    class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
    if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
    d = d.method_1029();
    double ok = 0;
    // Sampled every half block; the small epsilon lets max itself be tested despite floating-point
    // steps.
    for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
      class_243 p = from.method_1019(d.method_1021(s));
      // Vaulting a one-block ledge is allowed: step up onto its top before
      // judging the landing column; anything taller stays a wall stop.
      class_243 feet = p;
      class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
      if (solid(level, head)) {
        class_2338 up = head.method_10084();
        // A two-block-high obstacle ends the run; only a single block is vaulted.
        if (solid(level, up)) break;
        feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
      }
      if (!safeAt(level, feet)) break;
      ok = s;
    }
    return Math.min(ok, max);
  }

  /** Caps an outgoing push to the range whose landing point is safe terrain. */
  static double safePush(class_1309 e, class_243 dir, double blocks) {
    if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
    // The probe looks 30% plus one block beyond the push, since a pushed body slides past its
    // nominal distance.
    double reach = blocks * 1.3 + 1.0;
    double safe = safeDistance(level, e.method_19538(), dir, reach);
    // If the whole probe is safe the push is left unchanged.
    if (safe + 0.5 > reach) return blocks;
    // Otherwise the safe distance is mapped back through the same margin: safe 5.0 gives (5 - 1) /
    // 1.3 ≈ 3.08 blocks.
    return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
  }

  /** Applies {@link #safePush} to a prepared hit and returns it for chaining. */
  static Hit safe(Hit h) {
    if (h.push <= 0 || h.target == null) return h;
    // Without an explicit push direction the push runs away from the hit origin; origin must then
    // be set.
    class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
    h.push = safePush(h.target, dir, h.push);
    return h;
  }

  static StandRuntime runtime(class_1309 e) {
    // Only server players have a stand runtime here; anything else yields null.
    return e instanceof class_3222 ? StandManager.get(e) : null;
  }
}
