package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Payloads;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3489;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

/** Shared helpers for batch A abilities: targeting, terrain safety, attribute
 * modifiers, scene pieces and caster-owned bodies. */
final class BatchAUtil {
  private BatchAUtil() {}

  static class_2960 id(String path) {
    return BeltaNia.id(path);
  }

  static String secs(int ticks) {
    // Ticks at 20 per second with one decimal, e.g. 50 ticks gives "2.5s"; negatives show as
    // "0.0s".
    return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
  }

  static boolean alive(class_1309 e, StandRuntime rt) {
    return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908()
        && !(e instanceof class_3222 sp && sp.method_14239());
  }

  /** Sand figures are transient decoys, never actors. */
  static boolean fighter(class_1309 e) {
    return !(e instanceof SandFigureEntity);
  }

  static boolean teammate(StandRuntime rt, class_1309 e) {
    return e instanceof class_1657 && e != rt.p && e.method_5805()
        && rt.p.method_5781() != null && rt.p.method_5722(e);
  }

  static void tell(class_1309 e, String msg) {
    if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
  }

  /** Best hostile fighter inside a sphere at {@code from}, cone-aware around {@code look}. */
  static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
    class_1309 best = null;
    double bestScore = Double.MAX_VALUE;
    class_243 dir = look.method_1029();
    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
      if (!fighter(e) || teammate(rt, e)) continue;
      class_243 to = e.method_5829().method_1005().method_1020(from);
      if (to.method_1027() < 1.0E-6) continue;
      // The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN.
      double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(dir)))));
      if (ang > coneDeg || !Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
      // One degree off-axis costs half a block of distance; non-players carry a 6 point penalty.
      double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
      if (score < bestScore) {
        bestScore = score;
        best = e;
      }
    }
    return best;
  }

  static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
    return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
  }

  /** Nearest hostile fighter with a clear line from {@code at}, any direction. */
  static class_1309 nearestSeen(StandRuntime rt, class_243 at, double r) {
    class_1309 best = null;
    // Starting at r squared drops entities in the sphere's corners outside the exact radius.
    double bestDist = r * r;
    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, r)) {
      if (!fighter(e) || teammate(rt, e)) continue;
      class_243 c = e.method_5829().method_1005();
      double d = c.method_1025(at);
      if (d < bestDist && Hitbox.los(rt.level(), at, c, rt.p)) {
        bestDist = d;
        best = e;
      }
    }
    return best;
  }

  /** Sends the caster the target's remaining per-slot cooldowns. */
  static void intel(StandRuntime rt, class_1309 target, int ticks) {
    StandRuntime other = StandManager.get(target);
    if (other == null) return;
    int n = Slot.VALUES.length;
    int[] left = new int[n];
    // Cooldowns are sent for every slot in Slot.VALUES order, so the receiver can index by
    // ordinal.
    for (int i = 0; i < n; i++) left[i] = other.cooldownLeft(Slot.VALUES[i]);
    ServerPlayNetworking.send(rt.p, new Payloads.Intel(
        target.method_5628(), other.kit.id, left, ticks));
  }

  /** Cuts an ability's own cooldown to at most {@code ticks}. */
  static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
    if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
  }

  /** Where the caster looks: block ray clipped to {@code range}, else a forward
   * point, snapped to the floor when one is found. */
  static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
    class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
    // A miss falls back to a point straight ahead of the feet at flat distance fallback.
    class_243 at = r.method_17783() == class_239.class_240.field_1333
        ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
    double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.3, at.field_1350);
    // If no floor is found the aimed height is kept.
    return new class_243(at.field_1352, Double.isNaN(y) ? at.field_1351 : y, at.field_1350);
  }

  /** Whether a hostile fighter stands near a point. */
  static boolean foeNear(StandRuntime rt, class_243 at, double r) {
    return !rt.level().method_8390(class_1309.class,
        new class_238(at, at).method_1014(r),
        e -> Hitbox.valid(rt.p, e) && fighter(e) && !teammate(rt, e)).isEmpty();
  }

  // —— terrain safety ——

  static boolean hazard(class_2680 state) {
    // Extends the batch G hazard set with three further blocks.
    return state.method_26227().method_15767(class_3486.field_15518) || state.method_26164(class_3481.field_21952)
        || state.method_27852(class_2246.field_10092) || state.method_26164(class_3481.field_23799)
        || state.method_27852(class_2246.field_16999) || state.method_27852(class_2246.field_10029)
        || state.method_27852(class_2246.field_27879);
  }

  static boolean solid(class_3218 level, class_2338 p) {
    return !level.method_8320(p).method_26220(level, p).method_1110();
  }

  /** No hazard at the feet or head, and solid non-hazard ground within four blocks below. */
  static boolean safeAt(class_3218 level, class_243 feet) {
    class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
    if (at.method_10264() <= level.method_31607() + 1) return false;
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

  /** Farthest safe distance, up to {@code max} blocks, along a flat direction; vaults
   * one-block ledges as a step, stops at real walls, hazards or void. */
  static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
    class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
    if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
    d = d.method_1029();
    double ok = 0;
    for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
      class_243 feet = from.method_1019(d.method_1021(s));
      class_2338 head = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
      if (solid(level, head)) {
        // A two-block-high obstacle ends the run; only a single block is vaulted.
        if (solid(level, head.method_10084())) break;
        feet = new class_243(feet.field_1352, head.method_10084().method_10264(), feet.field_1350);
      }
      if (!safeAt(level, feet)) break;
      ok = s;
    }
    return Math.min(ok, max);
  }

  /** Caps an outgoing push/pull to the range whose landing point stands on safe ground. */
  static double safePush(class_1309 e, class_243 dir, double blocks) {
    if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
    double reach = blocks * 1.3 + 1.0;
    double safe = safeDistance(level, e.method_19538(), dir, reach);
    if (safe + 0.5 > reach) return blocks;
    return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
  }

  /** Applies {@link #safePush} to a prepared hit and returns it for chaining. */
  static Hit safe(Hit h) {
    if (h.push <= 0 || h.target == null) return h;
    class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
    h.push = safePush(h.target, dir, h.push);
    return h;
  }

  /** Grounded placement near {@code want}: searches from one block above to three
   * below for a free two-block space on safe solid ground; null if none. */
  static class_243 standAt(class_3218 level, class_243 want) {
    // Tries heights from one above to three below and returns the first that fits, so higher spots
    // win.
    for (int dy = 1; dy >= -3; dy--) {
      class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
      if (solid(level, p) || solid(level, p.method_10084())) continue;
      if (!solid(level, p.method_10074())) continue;
      // Ground top is taken from the collision shape, so slabs and similar blocks give their real
      // surface height.
      double top = p.method_10074().method_10264() + level.method_8320(p.method_10074())
          .method_26220(level, p.method_10074()).method_1105(class_2350.class_2351.field_11052);
      class_243 feet = new class_243(want.field_1352, top, want.field_1350);
      if (safeAt(level, feet)) return feet;
    }
    return null;
  }

  // —— attribute modifiers with stable ids ——

  /** Sets a transient modifier under {@code id}, replacing one with a different
   * amount; a zero amount just removes it. */
  static void modifier(class_1309 e, class_6880<class_1320> attr,
      class_2960 id, double amount, class_1322.class_1323 op) {
    if (e == null) return;
    class_1324 a = e.method_5996(attr);
    if (a == null) return;
    var cur = a.method_6199(id);
    // An unchanged amount is left alone, so calling this every tick does not churn the modifier.
    if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0E-4) return;
    a.method_6200(id);
    // Amounts within 1e-4 of zero are treated as removal.
    if (Math.abs(amount) > 1.0E-4)
      a.method_26835(new class_1322(id, amount, op));
  }

  static void unmodify(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
    if (e == null) return;
    class_1324 a = e.method_5996(attr);
    if (a != null) a.method_6200(id);
  }

  static void slow(class_1309 e, class_2960 id, double amount) {
    // Clamped to [-0.45, 0], so this never speeds up and never slows by more than 45%.
    modifier(e, class_5134.field_23719, id,
        Math.max(-0.45, Math.min(0.0, amount)), class_1322.class_1323.field_6331);
  }

  static void unslow(class_1309 e, class_2960 id) {
    unmodify(e, class_5134.field_23719, id);
  }

  /** Whether the bounding box grown to {@code newScale} fits where the entity stands. */
  static boolean fitsAtScale(class_1309 e, double newScale) {
    // Scale is floored at 0.05 to avoid dividing by zero.
    double cur = Math.max(0.05, e.method_55693());
    double k = newScale / cur;
    // Shrinking or staying the same size always fits.
    if (k <= 1.0 + 1.0E-4) return true;
    class_238 box = e.method_5829();
    double w = box.method_17939() * k / 2, h = box.method_17940() * k;
    class_243 c = e.method_19538();
    class_238 grown = new class_238(
        c.field_1352 - w, c.field_1351 + 0.01, c.field_1350 - w, c.field_1352 + w, c.field_1351 + h, c.field_1350 + w);
    return e.method_37908().method_8587(e, grown);
  }

  // —— scene pieces ——

  /** A scene block display with a 2-tick {@code teleport_duration} so moves interpolate. */
  static class_8113 piece(class_3218 level,
      class_2680 state, class_243 corner, float sx, float sy, float sz) {
    class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, 0);
    if (d != null) {
      // Failure to set the interpolation tag is swallowed; the piece is still returned, just
      // without smoothing.
      try {
        class_2487 tag = d.method_5647(new class_2487());
        tag.method_10569("teleport_duration", 2);
        d.method_5651(tag);
      } catch (RuntimeException ignored) {}
    }
    return d;
  }

  static void add(List<class_8113> into, class_8113 d) {
    if (d != null) into.add(d);
  }

  /** Moves a scene piece unless it is gone. */
  static void move(class_8113 d, class_243 corner) {
    if (d == null || d.method_31481()) return;
    d.method_5859(corner.field_1352, corner.field_1351, corner.field_1350);
  }

  // —— caster-owned bodies ——

  interface Struck {
    void struck(class_1309 attacker, int tags);
  }

  /** A sand-figure body that never expires and takes no damage; strikes by living
   * attackers other than its owner are reported to {@link #listener}. */
  static final class Body extends SandFigureEntity {
    Struck listener;

    Body(class_1937 level) {
      super(ModEntities.SAND_FIGURE, level);
    }

    @Override
    public boolean method_5643(class_1282 s, float dmg) {
      // Always returns false, so the body never takes damage; it only reports strikes on the
      // server.
      if (method_37908().field_9236 || method_31481()) return false;
      class_1297 by = s.method_5529();
      if (!(by instanceof class_1309 from)) return false;
      if (from.method_5628() == ownerId()) return false;
      if (from instanceof SandFigureEntity) return false;
      if (!Hitbox.valid(from, this)) return false;
      int tags = 0;
      // Tag 4 marks fire-type damage or a direct hit from a burning attacker.
      if (s.method_48789(class_8103.field_42246) || from.method_5809() && s.method_5526() == from) tags |= 4;
      if (s.method_5526() == from) {
        class_1799 held = from.method_6047();
        // Tag 0x400 marks a direct hit with an item from either of the two held-item tags.
        if (held.method_31573(class_3489.field_42611) || held.method_31573(class_3489.field_42612))
          tags |= 0x400;
      }
      if (listener != null) listener.struck(from, tags);
      return false;
    }

    @Override
    public void method_5773() {
      // Keeps the body from running out of life.
      this.life = 1000000;
      super.method_5773();
    }
  }

  static Body body(StandRuntime rt, class_243 at, float scale, Struck listener) {
    Body b = new Body(rt.level());
    // The figure is tied to the caster, whose hits the body then ignores.
    b.setup(rt.p, 2, "");
    b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
    b.method_5875(true);
    b.noSandDust = true;
    b.method_5648(true);
    b.method_5803(true);
    class_1324 a = b.method_5996(class_5134.field_47760);
    // Scale is applied before the entity is added to the level.
    if (a != null) a.method_6192(scale);
    b.listener = listener;
    rt.level().method_8649(b);
    return b;
  }

  static void place(Body b, class_243 at) {
    if (b == null || b.method_31481()) return;
    b.method_5859(at.field_1352, at.field_1351, at.field_1350);
  }

  static void remove(Body b) {
    if (b != null && !b.method_31481()) b.method_31472();
  }

  /** Self-inflicted damage that never takes health below {@code floor}; briefly
   * forgives fall damage and returns the amount actually applied. */
  static float selfHarm(class_1309 self, float amount, float floor) {
    float hp = self.method_6032();
    // E.g. 10 health, floor 4, amount 8 applies 6; at or below the floor nothing is applied.
    float take = Math.max(0, Math.min(amount, hp - floor));
    if (take <= 0) return 0;
    Status st = Status.of(self);
    // Fall damage is waived for two ticks so the health change cannot combine with a landing.
    st.noFallUntil = Math.max(st.noFallUntil, StandManager.now() + 2);
    self.method_6033(hp - take);
    return take;
  }
}
