package com.beltania.kits.part9;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

/**
 * Shared helpers for the part 9 kits.
 */
final class Part9Util {
  private Part9Util() {}

  static class_2960 id(String path) { return BeltaNia.id(path); }
  /** Ticks rounded up to whole seconds (readouts only). */
  static int wholeSecs(int ticks) { return Math.max(0, (ticks + 19) / 20); }
  /** A duration in seconds with 0.1 precision, for status lines. */
  static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

  static void tell(class_1309 e, String msg) {
    if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
  }

  static boolean teammate(class_1309 user, class_1309 e) {
    // Only players can count as teammates, and only when the user is on a team. The user, and dead
    // players, never count.
    return e instanceof class_1657 && e != user && e.method_5805() && user.method_5781() != null && user.method_5722(e);
  }

  static boolean fighter(class_1309 e) {
    return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
  }

  static boolean live(class_1297 e) { return e != null && !e.method_31481() && e.method_5805(); }

  // ---- aiming and the crowd ------------------------------------------------

  /** The best fighter (no allies) in a cone along {@code look}, scored by angle and distance, else null. */
  static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
    class_1309 best = null;
    double bestScore = Double.MAX_VALUE;
    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
      if (teammate(rt.p, e) || !fighter(e)) continue;
      class_243 to = e.method_5829().method_1005().method_1020(from);
      // A target whose centre is nearly at the origin has no direction to measure an angle from,
      // so it is skipped.
      if (to.method_1027() < 1.0e-6) continue;
      // The dot product is clamped to [-1, 1] before acos, because rounding on unit vectors can
      // push it just past 1 and acos would then return NaN.
      double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
      if (ang > coneDeg) continue;
      if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
      // A lower score is better: half a point per degree off aim plus one point per block. A
      // non-player also gets 6 added, so a player about 6 blocks farther still wins.
      double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6); // players before other mobs
      if (score < bestScore) { bestScore = score; best = e; }
    }
    return best;
  }

  static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
    return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
  }

  /** A teammate standing in the facing cone within {@code range}, else null. */
  static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
    class_1309 best = null;
    // Starting the best angle at the cone width means only allies strictly inside the cone can be
    // picked.
    double bestAng = coneDeg;
    class_243 eye = rt.p.method_33571();
    for (class_1657 ally : rt.level().method_18456()) {
      if (!teammate(rt.p, ally) || ally.method_5739(rt.p) > range) continue;
      class_243 to = ally.method_5829().method_1005().method_1020(eye);
      double ang = Math.toDegrees(Math.acos(Math.max(-1,
          Math.min(1, to.method_1029().method_1026(rt.look().method_1029())))));
      if (ang < bestAng && Hitbox.los(rt.level(), eye, ally.method_5829().method_1005(), rt.p)) {
        bestAng = ang; best = ally;
      }
    }
    return best;
  }

  /** Cuts a live cooldown down to at most {@code ticks} (never lengthens one). */
  static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
    if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
  }

  /**
   * Horizontal speed of an entity: its runtime's moveVec when it has one,
   * else the larger of its velocity and its displacement since last tick.
   */
  static double speedOf(class_1309 e) {
    StandRuntime ort = StandManager.get(e);
    if (ort != null && ort.moveVec != null) {
      return Math.sqrt(ort.moveVec.field_1352 * ort.moveVec.field_1352 + ort.moveVec.field_1350 * ort.moveVec.field_1350);
    }
    class_243 v = e.method_18798();
    double d = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
    // Displacement since the last tick also catches motion that velocity misses, such as teleports
    // or pushes.
    double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
        + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
    return Math.max(d, moved);
  }

  // ---- terrain judgment ----------------------------------------------------

  /**
   * Whether a block is unsafe to stand in or drop a body onto: lava, burning
   * blocks, magma, sweet berries, cactus, powder snow.
   */
  static boolean hazard(class_2680 s) {
    return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
        || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
        || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
        || s.method_27852(class_2246.field_27879);
  }

  static boolean solid(class_3218 level, class_2338 p) {
    return !level.method_8320(p).method_26220(level, p).method_1110();
  }

  /**
   * Whether a body standing at {@code feet} is clear of hazards and has solid
   * ground within four blocks below, with no hazard on the way down.
   */
  static boolean safeAt(class_3218 level, class_243 feet) {
    class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
    // Positions at or just above the world's lowest block are rejected outright, since there is no
    // room below them to look for ground.
    if (at.method_10264() <= level.method_31607() + 1) return false;
    if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
    // Look down for the block they will land on.
    for (int dy = 1; dy <= 4; dy++) {
      class_2338 p = at.method_10087(dy);
      // Probing stops at the world floor. Falling out of the world is treated as unsafe.
      if (p.method_10264() < level.method_31607()) return false;
      class_2680 s = level.method_8320(p);
      if (hazard(s)) return false;
      if (!s.method_26220(level, p).method_1110()) return true;
    }
    // With no solid block within four below, the drop is judged too long.
    return false;
  }

  /**
   * From {@code from}, walks the flattened {@code dir} up to {@code max}
   * blocks in 0.5 steps and returns the farthest step reached before a wall
   * or unsafe footing; a one-block rise is stepped up. 0 when blocked outright.
   */
  static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
    class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
    if (d.method_1027() < 1.0e-6 || max <= 0) return 0;
    d = d.method_1029();
    double ok = 0;
    // The 1e-6 slack lets the last step land exactly on max even when repeated 0.5 additions drift
    // in floating point.
    for (double s = 0.5; s <= max + 1.0e-6; s += 0.5) {
      class_243 p = from.method_1019(d.method_1021(s));
      class_243 feet = p;
      class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
      // If the head block is solid, the feet are moved to the top of that block, but only when the
      // block above it is open. Two solid blocks stacked count as a wall.
      if (solid(level, head)) {                       // step up one block if room above
        class_2338 up = head.method_10084();
        if (solid(level, up)) break;                  // a wall
        feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
      }
      if (!safeAt(level, feet)) break;
      ok = s;
    }
    // The result is a multiple of 0.5 and never more than max.
    return Math.min(ok, max);
  }

  /**
   * How much of {@code blocks} an entity can be displaced along {@code dir}
   * without reaching unsafe ground; 0 when none.
   */
  static double safePush(class_1309 e, class_243 dir, double blocks) {
    if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
    // Judge with a margin ahead (1.3x, +1).
    double reach = blocks * 1.3 + 1.0;
    double safe = safeDistance(level, e.method_19538(), dir, reach);
    // The walk only advances in 0.5 steps, so reaching within half a step of the full reach counts
    // as clear. For 2 blocks the reach is 3.6 and a safe walk of 3.5 passes.
    if (safe + 0.5 > reach) return blocks;             // clear: leave the effect untouched
    // Outside the clear case, the allowed push inverts the margin and keeps one more block in
    // hand: a safe walk of 3.5 gives (3.5 - 1) / 1.3, about 1.92 blocks, and any safe walk under 1
    // gives 0.
    return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
  }

  /**
   * Scales a Hit's knockback down to terrain-safe travel (see {@link #safePush}).
   */
  static Hit safe(Hit h) {
    if (h.push <= 0 || h.target == null) return h;
    // Without an explicit direction, the push points from the origin to the target. The origin
    // must then be set, as strike() does.
    class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
    h.push = safePush(h.target, dir, h.push);
    return h;
  }

  /**
   * A safe standing spot at {@code want}'s column: searches from one block
   * above to three below for an open two-block gap over solid ground and
   * returns the feet point on top of that ground; null when none is safe.
   */
  static class_243 standAt(class_3218 level, class_243 want) {
    // The search runs top down, one above to three below, so the highest open two-block gap that
    // has safe ground wins.
    for (int dy = 1; dy >= -3; dy--) {
      class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
      if (solid(level, p) || solid(level, p.method_10084())) continue;
      if (!solid(level, p.method_10074())) continue;
      class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
      class_243 feet = new class_243(want.field_1352,
          p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
      if (safeAt(level, feet)) return feet;
    }
    return null;
  }

  /**
   * Snaps a point onto the floor below it (probing from half a block up);
   * the point itself when no floor is found.
   */
  static class_243 floor(StandRuntime rt, class_243 at) {
    double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
    return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
  }

  /**
   * The floor point where the user's aim meets a block within {@code range},
   * or {@code fallback} blocks out along the flat facing when the aim hits
   * nothing.
   */
  static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
    class_3965 r = Hitbox.blockRay(rt.level(),
        rt.p.method_33571(), rt.look(), range, rt.p);
    class_243 at = r.method_17783() == class_239.class_240.field_1333
        ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
    return floor(rt, at.method_1031(0, 0.05, 0));
  }

  /**
   * Slides an entity's feet horizontally toward {@code to}, stopping at the
   * last safe step, and returns the standing spot found there; the current
   * position when no step is safe.
   */
  static class_243 safeSlide(class_1309 e, class_243 to) {
    if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
    class_243 from = e.method_19538();
    class_243 d = to.method_1020(from);
    double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
    double ok = safeDistance(level, from, d, len);
    // An allowed distance of 0.01 or less counts as blocked, and the entity stays where it is.
    if (ok <= 0.01) return from;
    class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok));
    // A rising target lifts the probe start so standAt can find ledges above. A falling target
    // does not lower it, since standAt already searches three blocks down.
    class_243 feet = standAt(level, want.method_1031(0, Math.max(0, d.field_1351), 0));
    return feet != null ? feet : from;
  }

  // ---- body motion ---------------------------------------------------------

  /** Moves a player (through its connection) or any other entity to {@code at}, clearing motion and fall distance. */
  static void teleport(class_1309 e, class_243 at) {
    if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
    else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
    e.method_18799(class_243.field_1353);
    // Velocity is zeroed and marked for syncing, and fall distance is reset, so the move neither
    // carries old momentum nor deals fall damage.
    e.field_6037 = true;
    e.field_6017 = 0;
  }

  /**
   * Turns an entity's facing by {@code degrees}; a player's through its
   * connection.
   */
  static void wrench(class_1309 e, float degrees) {
    float yaw = e.method_36454() + degrees;
    if (e instanceof class_3222 sp) {
      // Position and pitch are sent as relative flags while yaw is sent as absolute, so only the
      // facing changes on the client.
      sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw, sp.method_36455(),
          EnumSet.of(class_2709.field_12400,
              class_2709.field_12398,
              class_2709.field_12403));
    } else {
      e.method_36456(yaw); e.method_5847(yaw); e.method_5636(yaw);
    }
  }

  // ---- movement-speed debuffs ----------------------------------------------

  /** Sets (or replaces) a named movement-speed debuff, capped at -0.45; 0 clears it. */
  static void slow(class_1309 e, class_2960 id, double amount) {
    class_1324 attr = e.method_5996(class_5134.field_23719);
    if (attr == null) return;
    // The amount is clamped to [-0.45, 0]. A positive amount becomes 0 and simply removes the
    // modifier.
    double v = Math.max(-0.45, Math.min(0, amount));
    class_1322 cur = attr.method_6199(id);
    // If the same value is already applied, nothing is done, so calling this every tick does not
    // remove and re-add the modifier.
    if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0e-4) return;
    attr.method_6200(id);
    if (v < -1.0e-4) attr.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
  }

  static void unslow(class_1309 e, class_2960 id) {
    class_1324 attr = e.method_5996(class_5134.field_23719);
    if (attr != null) attr.method_6200(id);
  }

  /**
   * A sealed slot's cooldown from before the seal, so {@link #unseal} can
   * restore it.
   */
  static final class Seal {
    final StandRuntime ort; final Slot slot; final int prevUntil, prevTotal, setUntil;
    Seal(StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
      this.ort = ort; this.slot = slot; this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
    }
  }

  /** (attacker, combat tags) of a landed strike on a {@link Body}. */
  interface Struck { void struck(class_1309 attacker, int tags); }

  /** Seals {@code target}'s slots for {@code ticks} past now; records prior cooldowns into {@code out} to undo (null = discard). */
  static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
    StandRuntime ort = StandManager.get(target);
    if (ort == null) return 0;
    int now = StandManager.now();
    // The seal length goes through the target's status first, which may shorten it. A result of 0
    // or less means nothing is sealed and 0 is returned.
    int t = Status.of(target).sealTicks(now, ticks);
    if (t <= 0) return 0;
    for (Slot s : slots) {
      if (ort.kit.move(s) == null) continue;
      int i = s.ordinal();
      // A slot whose cooldown already runs as long as the seal or longer is left alone and gets no
      // record, so unsealing never cuts it short.
      if (ort.cooldownLeft(s) >= t) continue;
      Seal rec = new Seal(ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
      ort.setCooldown(s, t);
      if (out != null) out.add(rec);
    }
    return t;
  }

  /** Restores every recorded slot's prior cooldown if it hasn't moved since sealing (a later restart owns its own). */
  static void unseal(List<Seal> seals) {
    int now = StandManager.now();
    for (int k = seals.size() - 1; k >= 0; k--) {
      Seal s = seals.get(k);
      // A runtime whose player has disconnected, or that is no longer the one registered for that
      // player, is skipped, so a stale record never writes into a newer runtime.
      StandRuntime cur = s.ort.p == null || s.ort.p.method_14239() ? null : StandManager.get(s.ort.p);
      if (cur == null || cur != s.ort) continue;
      int i = s.slot.ordinal();
      // A cooldown that no longer ends at the tick this seal set was restarted afterwards, and
      // restoring the old value would wipe out that restart.
      if (cur.cooldownUntil[i] != s.setUntil) continue;          // restarted after sealing -> leave the restart
      // The old end is floored at now, so a cooldown that would already have ended comes back as
      // finished rather than as a time in the past. The total is kept at 1 or more.
      cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
      cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
    }
    seals.clear();
  }

  // ---- the effect-flier family ---------------------------------------------

  /** Spawns a motionless, gravity-free effect projectile at {@code at} that lives until removed. */
  static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
    StandProjectileEntity p = Shots.projectile(rt, visual, 0, 0);
    p.setState(2);
    // A very long life lets the flier stay until removeFlier is called. Setting state 2 is paired
    // with the spawn velocities of zero.
    p.life = 100000;
    p.method_5875(true);
    p.method_5814(at.field_1352, at.field_1351, at.field_1350);
    if (size != 1) p.size(size);
    rt.level().method_8649(p);
    return p;
  }

  /** Moves an effect-flier to {@code at}; no-op once it's gone. */
  static void moveFlier(StandProjectileEntity p, class_243 at) {
    if (p != null && !p.method_31481()) p.method_5814(at.field_1352, at.field_1351, at.field_1350);
  }

  /** Removes an effect-flier if it is still present. */
  static void removeFlier(StandProjectileEntity p) {
    if (p != null && !p.method_31481()) p.method_31472();
  }

  // ---- a swept hit path ----------------------------------------------------

  /**
   * First valid target the straight path from {@code from} to {@code to}
   * crosses, widened by {@code radius} into a capsule. {@code skip} carries
   * ids already struck; the user's own sand figures are skipped too. Null
   * when the path is clear or {@code to} == {@code from}.
   */
  static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius,
      Set<Integer> skip) {
    class_243 d = to.method_1020(from);
    double len = d.method_1033();
    if (len < 1.0e-4) return null;
    for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
      if (teammate(rt.p, e) || (skip != null && skip.contains(e.method_5628()))) continue;
      if (e instanceof SandFigureEntity f && f.ownerId() == rt.p.method_5628()) continue;
      return e;
    }
    return null;
  }

  /**
   * The nearest block hit the straight path crosses, or null for a clear one.
   */
  static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
    class_243 d = to.method_1020(from);
    double len = d.method_1033();
    if (len < 1.0e-4) return null;
    return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
  }

  /**
   * Shows a tag over {@code on} to every other player within 48 blocks.
   */
  static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
    if (!(on.method_37908() instanceof class_3218 level)) return;
    for (class_3222 p : level.method_18456()) {
      if (p != on && p.method_5858(on) < 48.0 * 48.0) Tags.showTo(p, on, key, text, color, ticks);
    }
  }

  /** Clears a {@link #showOthers} tag by sending it empty. */
  static void clearOthers(class_1309 on, String key) {
    // Sending empty text with 0 ticks replaces the tag on every nearby viewer's screen.
    showOthers(on, key, "", 0, 0);
  }

  /** Sends an animation cue to one connected player. */
  static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
    // Cues are not sent to players who have already disconnected.
    if (viewer instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, kind, x, y, z, entityId);
  }

  /** Sends cue 980, a kit prompt: x is which prompt, y its window in ticks. */
  static void prompt(class_1309 viewer, int which, int ticks) {
    cue(viewer, 980, which, ticks, 0, -1);
  }

  /** Sends a cue to every player within {@code r} of {@code at}. */
  static void cueNear(class_3218 level, class_243 at, double r, int kind,
      double x, double y, double z, int entityId) {
    for (class_3222 p : level.method_18456()) {
      if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
    }
  }

  /**
   * A fighter we may strike: not the user, not an allied player, not a sand
   * figure, alive.
   */
  static boolean enemy(StandRuntime rt, class_1309 e) {
    return e != null && e != rt.p && fighter(e) && !teammate(rt.p, e);
  }

  /**
   * A short dash: sets the user moving in the direction they are pressing,
   * else along the flat facing (or backwards when {@code backIfStill}).
   */
  static void dash(StandRuntime rt, double power, double lift, boolean backIfStill) {
    class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
    // A pressed input wins. With none held, the dash goes along the flat facing, or the reverse of
    // it.
    class_243 dir = v.method_1027() > 0.001 ? v.method_1029()
        : backIfStill ? rt.flatLook().method_1021(-1) : rt.flatLook();
    rt.velocity(new class_243(dir.field_1352 * power, lift, dir.field_1350 * power));
  }

  /**
   * Credits an effect on {@code e} to the move in {@code slot}, as if that
   * slot's move were running.
   */
  static void credit(StandRuntime rt, Slot slot, class_1309 e) {
    // The current running runtime and slot are saved and then restored in the finally block, so
    // crediting works even while another move is running, and an exception does not leave the
    // wrong move credited.
    StandRuntime r = StandRuntime.running;
    Slot s = rt.curSlot;
    StandRuntime.running = rt;
    rt.curSlot = slot;
    try { StandRuntime.creditEffect(e); } finally {
      rt.curSlot = s;
      StandRuntime.running = r;
    }
  }

  /** Whether the user's own Stand is summoned. */
  static boolean out(StandRuntime rt) { return rt.summoned; }

  /** Every enemy fighter found in the sphere at {@code at}. */
  static List<class_1309> enemiesNear(StandRuntime rt, class_243 at, double r) {
    List<class_1309> out = new ArrayList<>();
    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, r)) {
      if (enemy(rt, e)) out.add(e);
    }
    return out;
  }

  /**
   * One strike through the shared Hit path, with knockback kept
   * terrain-safe; returns whether it landed.
   */
  static boolean strike(StandRuntime rt, class_1309 e, float dmg, int stun, double push, int flags) {
    Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(push).flags(flags);
    h.origin = rt.p.method_19538();
    return Combat.hit(safe(h));
  }

  // ---- bodies ----------------------------------------------------------------

  /**
   * A sand figure that takes no damage: strikes on it are reported to its
   * {@link Struck} listener instead. When {@code walks} is set it moves with
   * {@code walk} each tick and jumps when blocked.
   */
  static final class Body extends SandFigureEntity {
    Struck listener;
    boolean walks;
    class_243 walk = class_243.field_1353;            // horizontal walk velocity
    Body(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }

    @Override public boolean method_5643(class_1282 source, float amount) {
      // Each return is false so the figure never takes damage. A hit only reaches the listener on
      // the server, from a living attacker that is not the owner.
      if (this.method_37908().field_9236 || this.method_31481()) return false;
      class_1297 by = source.method_5529();
      if (!(by instanceof class_1309 atk) || by.method_5628() == ownerId()) return false;
      if (by instanceof SandFigureEntity) return false;  // never a body-on-body fight
      if (!Hitbox.valid(atk, this)) return false;
      int tags = 0;
      if (source.method_48789(class_8103.field_42246)) tags |= 4;  // projectile strike
      if (listener != null) listener.struck(atk, tags);
      return false;
    }

    @Override public void method_5773() {
      // Keep the figure from expiring on its own.
      this.life = 1_000_000;
      if (walks && !this.method_37908().field_9236) {
        // Horizontal motion comes from `walk`; vertical motion is kept.
        method_18800(walk.field_1352, method_18798().field_1351, walk.field_1350);
        if (walk.method_1027() > 1.0e-4) {
          // The atan2(-x, z) form matches the game's yaw convention, where a yaw of 0 faces +z.
          float yaw = (float) Math.toDegrees(Math.atan2(-walk.field_1352, walk.field_1350));
          method_36456(yaw); method_5847(yaw); method_5636(yaw);
        }
        // Jump when blocked sideways while on the ground.
        if (field_5976 && method_24828()) method_6043();
      }
      super.method_5773();
    }

    /** Bodies take no fall damage. */
    @Override public boolean method_5747(float distance, float mult, class_1282 source) { return false; }
  }

  static Body body(StandRuntime rt, class_243 at, int kind, float scale, boolean walks, Struck listener) {
    Body b = new Body(rt.level());
    b.setup(rt.p, kind, rt.kit.id);
    b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
    // A still body is gravity-free and stays where it was placed. A walking body keeps gravity so
    // it can fall and jump.
    b.method_5875(!walks);
    b.walks = walks;
    b.noSandDust = true;
    b.method_5648(true);
    b.method_5803(true);
    class_1324 attr = b.method_5996(class_5134.field_47760);
    if (attr != null) attr.method_6192(scale);
    b.listener = listener;
    rt.level().method_8649(b);
    return b;
  }

  /**
   * Moves a body to {@code at} and turns it to {@code yRot}; no-op once it
   * is gone.
   */
  static void place(Body b, class_243 at, float yRot) {
    if (b == null || b.method_31481()) return;
    b.method_5859(at.field_1352, at.field_1351, at.field_1350);
    b.method_36456(yRot); b.method_5847(yRot); b.method_5636(yRot);
  }

  static void remove(class_1297 b) {
    if (b != null && !b.method_31481()) b.method_31472();
  }
}
