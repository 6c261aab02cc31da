/*
 * Runs the Glory Days stand kit, in which slow glowing bullets linger on straight lines and later
 * fly along them, fed by a Glory meter that landed bullets fill. Every move and hook shares one
 * State object, fetched through rt.st(), that holds the crawling bullets, the lodged Digging Round
 * targets, the Rear Guard pair and the running Swarm volley. Moves create bullets through fast()
 * and crawl(), and the per-tick tick() then drives crawlTick, guardTick, digTick and swarmTick
 * over that state. The hit hooks credit Glory, start digging, cap Swarm damage and run Sidestep.
 * clearBullets discards everything when the stand is not out, is desummoned or is removed.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Shots;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Slow bullets that crawl along their own straight lines until set flying. */
public class GloryDays extends StandKit {

  /**
   * Sets the rig, model, palette and meter text, then binds one Move to each of the eight slots,
   * so every slot has an action.
   */
  public GloryDays() {
    super("glory_days", "Glory Days");
    rig = RigFamily.OBJECT;
    heldGrip = new float[] { 0, 17f, 4.2f, 0.42f };
    modelScale = 0.9f;
    palette = new int[] { 0x2A2C30, 0x6A6E76, 0xF2E3A0, 0xFFF4C8, 0x15161A, 0xD9B860 };
    resourceName = "Glory"; resourceColor = 0xFFF2E3A0;
    resourceHow = "Glory fills as your bullets find their mark: +3 for every bullet that lands. "
        + "Glory Days costs 20, Rear Guard 15, Swarm 60.";
    role = "Setplay gunner / slow bullets from every angle";
    canonStats = "??????"; user = "Bobby Jean"; part = 9;
    plan = "Leave glowing bullets crawling through the air on lines that cross where they'll be, "
        + "then set them all flying at once with Glory Days; fast silenced shots fill the gaps, "
        + "and every bullet only ever flies straight.";
    set(Slot.JAB, new SilencedShots());
    set(Slot.HEAVY, new DiggingRound());
    set(Slot.SIGNATURE, new CrawlingShot());
    set(Slot.SPECIAL_1, new GloryRelease());
    set(Slot.SPECIAL_2, new RearGuard());
    set(Slot.DEFENSIVE, new Sidestep());
    set(Slot.MOBILITY, new DuckAway());
    set(Slot.ULTIMATE, new Swarm());
  }

  /**
   * Per-runtime state made by newState(). It is mutated only from the server tick and hit hooks
   * shown here, and every bullet list in it is pruned of removed entities before it is counted or
   * acted on.
   */
  static final class State {
    // Crawling bullets, oldest first.
    final List<StandProjectileEntity> crawling = new ArrayList<>();
    // Entity ids of Digging Round bullets still in flight, and the targets they dug into.
    final Set<Integer> digIds = new HashSet<>();
    /**
     * One Dig per target: a second Digging Round that lands on the same target resets the existing
     * entry instead of adding a second stream of damage.
     */
    final Map<class_1309, Dig> digging = new HashMap<>();
    /**
     * Tick at which the Sidestep window closes; it is set to 0 once a hit is caught or the move
     * ends.
     */
    int sidestepUntil;
    // Rear Guard: the two waiting bullets and their timeout.
    final List<StandProjectileEntity> guard = new ArrayList<>();
    /**
     * Tick at which waiting guard bullets are discarded; 0 means no guard is out.
     */
    int guardUntil;
    // Swarm: the volley's bullets, when it started, and what it has dealt so far.
    final List<StandProjectileEntity> swarm = new ArrayList<>();
    /**
     * swarmStart of -1 means no volley is running; swarmDealt sums damage dealt by Swarm bullets
     * this cast so onOutgoing can cap it at 8.
     */
    class_243 swarmAim; int swarmStart = -1; class_1309 swarmTarget; float swarmDealt;
  }

  /**
   * left is the number of damage pulses remaining; next is the tick of the next pulse.
   */
  static final class Dig { int left; int next; }

  @Override public Object newState() { return new State(); }

  // --- Public ---

  /** How many of our bullets are crawling out there right now. */
  public static int crawling(StandRuntime rt) {
    // Prunes removed bullets before counting, so the NPC check "crawling < 3" sees only live ones.
    State s = (State) rt.st(); s.crawling.removeIf(p -> p.method_31481()); return s.crawling.size();
  }
  /** The waiting rear-guard bullets. */
  public static int rearGuard(StandRuntime rt) { State s = (State) rt.st(); s.guard.removeIf(p -> p.method_31481()); return s.guard.size(); }
  /** Whether a Digging Round is still digging into this entity. */
  public static boolean digging(StandRuntime rt, class_1309 e) {
    // False both when no entry exists and when the last pulse has already fired but digTick has
    // not yet dropped the entry.
    Dig d = ((State) rt.st()).digging.get(e); return d != null && d.left > 0;
  }

  // --- Shared behaviour ---

  /** A gravity-free bullet fired along a dir. */
  static StandProjectileEntity fast(StandRuntime rt, String visual, class_243 from, class_243 dir,
      float dmg, int stun, double speed, int life) {
    StandProjectileEntity p = Shots.projectile(rt, visual, dmg, stun);
    p.life = life;
    p.method_5875(true);  // nothing falls out of our sky
    return Shots.fire(rt, p, from, dir, speed);
  }

  /** A barely moving bullet along dir.
   *  At most MAX_CRAWL exist; firing another discards the oldest. */
  static StandProjectileEntity crawl(StandRuntime rt, class_243 from, class_243 dir, float dmg, int stun) {
    // Pruning first means removed bullets never take up a slot. With 4 live bullets, a fifth
    // discards index 0, the oldest, and the list stays at MAX_CRAWL.
    State s = (State) rt.st(); s.crawling.removeIf(p -> p.method_31481());
    while (s.crawling.size() >= MAX_CRAWL) {
      StandProjectileEntity old = s.crawling.remove(0);
      if (!old.method_31481()) old.method_31472();
    }
    // At CRAWL_SPEED 0.06 a tick over CRAWL_LIFE 240 ticks, a bullet that is never walked into
    // drifts about 14 blocks.
    StandProjectileEntity p = fast(rt, "gd_glory", from, dir, dmg, stun, CRAWL_SPEED, CRAWL_LIFE);
    s.crawling.add(p);
    rt.soundAt(from, class_3417.field_26980, 0.8f, 1.6f);
    return p;
  }

  /** Fly along its own line at once, tagged as a Glory Days hit. */
  static void launchAlong(StandProjectileEntity p, double speed, int life) {
    // Direction comes from the current velocity, so the bullet keeps its own line. A velocity
    // whose squared length is below 1e-8 has no usable direction and falls back to +z.
    class_243 v = p.method_18798();
    class_243 d = v.method_1027() < 1.0e-8 ? new class_243(0, 0, 1) : v.method_1029();
    p.method_18799(d.method_1021(speed));
    p.field_6037 = true;                // it's flying, not hanging
    p.life = life;
    // The SPECIAL_1 tag marks these as Glory Days hits; the new life of 25 ticks at FAST 1.4 gives
    // about 35 blocks of travel.
    Combat.tagSource(p, Slot.SPECIAL_1);
  }

  @Override public void tick(StandRuntime rt) {
    // Per-tick driver: the four sub-ticks run only while Part9Util.out reports the stand out, and
    // each one prunes or ends its own bullets.
    State s = (State) rt.st(); int now = rt.now();
    if (!Part9Util.out(rt)) {
      // Stand not out: clear every bullet.
      if (!s.crawling.isEmpty() || !s.digging.isEmpty() || !s.swarm.isEmpty() || !s.guard.isEmpty())
        clearBullets(s);
      return;
    }
    crawlTick(rt, s);
    guardTick(rt, s, now);
    digTick(rt, s, now);
    swarmTick(rt, s, now);
    // Periodic prompt while bullets are crawling.
    if (now % 20 == 0 && !s.crawling.isEmpty()) Part9Util.prompt(rt.p, 18, 22);
  }

  // --- Crawling bullets: hurt the first enemy that walks into one ---

  static final class_2390 GOLD =
      new class_2390(new Vector3f(1.0f, 0.9f, 0.55f), 0.6f);
  /**
   * Tag keys for the on-target cues that Tags.show sets and that are later cleared on the same
   * entity.
   */
  static final String K_DIG = "gd_dig";
  static final String K_SWARM = "gd_swarm";
  /**
   * Glory costs, checked in canStart and the NPC playbook; Glory Days pays at release, Rear Guard
   * and Swarm pay at start.
   */
  static final float RELEASE_COST = 20f;
  static final float REAR_COST = 15f;
  static final float ULT_COST = 60f;
  static final int MAX_CRAWL = 4;
  static final int CRAWL_LIFE = 240;  // 12 seconds to be walked into
  static final int GUARD_TICKS = 160; // 8 seconds of waiting
  /**
   * Trip radius for Rear Guard; guardTick queries a radius of 5 but only accepts enemies within
   * this distance.
   */
  static final double GUARD_TRIP = 4;
  static final float GUARD_DMG = 0.9f;
  static final int GUARD_STUN = 4;
  /**
   * crawlTick treats any bullet moving faster than twice this (0.12 a tick) as flying and stops
   * tracking it.
   */
  static final double CRAWL_SPEED = 0.06;
  /**
   * Flight speed for released Glory Days bullets and tripped guard bullets.
   */
  static final double FAST = 1.4;

  static void crawlTick(StandRuntime rt, State s) {
    class_3218 level = rt.level();
    // Iterates a copy because bullets are removed from s.crawling inside the loop; the contains
    // check skips entries already dropped.
    for (StandProjectileEntity p : new ArrayList<>(s.crawling)) {
      if (!s.crawling.contains(p)) continue;   // already dropped from the list
      if (p.method_31481()) { s.crawling.remove(p); continue; }
      // A bullet that picked up real speed is flying, not crawling: stop tracking it.
      if (p.method_18798().method_1033() > CRAWL_SPEED * 2.0) { s.crawling.remove(p); continue; }
      // Draws one gold particle when field_6012 is a multiple of 4, keeping the trail sparse.
      if (p.field_6012 % 4 == 0)
        level.method_14199(GOLD, p.method_23317(), p.method_23318(), p.method_23321(), 1, 0.08, 0.08, 0.08, 0.0);
      // The bullet's box is grown by 0.35 on each side, so an enemy needs only to brush the line
      // to be hit.
      class_238 box = p.method_5829().method_1014(0.35);
      // Only the first enemy found takes the hit: the bullet is discarded and the loop breaks, so
      // one bullet never hits twice.
      for (class_1309 e : level.method_8390(class_1309.class, box, x -> Part9Util.enemy(rt, x))) {
        Hit h = Hit.of(rt.p, e, p.damage).via(p).stun(p.stun).push(0.2).flags(p.flags);
        // Knockback goes along the bullet's own travel direction rather than away from the user.
        h.pushDir = p.method_18798();
        Combat.hit(h);
        p.method_31472(); s.crawling.remove(p);
        break;
      }
    }
  }

  // --- Digging Round: damage over time from a lodged bullet ---

  static void digTick(StandRuntime rt, State s, int now) {
    // Iterates a copy of the entries; the identity check skips any entry that onDealtHit replaced
    // or another path removed during this pass.
    for (var e : new ArrayList<>(s.digging.entrySet())) {
      if (s.digging.get(e.getKey()) != e.getValue()) continue;  // replaced or removed meanwhile
      class_1309 t = e.getKey(); Dig d = e.getValue();
      // A dead target or an exhausted Dig is dropped; the tag is cleared only on entities that are
      // not already removed.
      if (!Part9Util.live(t) || d.left <= 0) {
        if (!t.method_31481()) Tags.clear(t, K_DIG);
        s.digging.remove(t); continue;
      }
      // Pulses every 10 ticks. A landing at tick N gives hits at N+10, N+20 and N+30, and the
      // entry is removed on the next pass once left is 0.
      if (now >= d.next) {
        d.next = now + 10; d.left--;
        // Each pulse is a 0.4 hit credited to the HEAVY slot; the flag value is passed as it
        // stands.
        Hit h = Hit.of(rt.p, t, 0.4f).flags(6272).slot(Slot.HEAVY);
        // The hit comes from where the bullet is lodged.
        h.origin = t.method_19538();
        Combat.hit(h);
        class_243 c = t.method_5829().method_1005();
        rt.level().method_14199(GOLD, c.field_1352, c.field_1351, c.field_1350, 4, 0.15, 0.2, 0.15, 0.02);
      }
    }
  }

  // Discards every bullet we have out and clears the target cues.
  static void clearBullets(State s) {
    // Discards bullets before clearing the lists so none is left in the world untracked; the Swarm
    // markers are reset last so swarmTick becomes idle.
    for (StandProjectileEntity p : s.crawling) if (!p.method_31481()) p.method_31472();
    s.crawling.clear();
    for (StandProjectileEntity p : s.swarm) if (!p.method_31481()) p.method_31472();
    s.swarm.clear();
    clearGuard(s);
    for (class_1309 t : s.digging.keySet()) if (!t.method_31481()) Tags.clear(t, K_DIG);
    s.digging.clear();
    if (s.swarmTarget != null && !s.swarmTarget.method_31481()) Tags.clear(s.swarmTarget, K_SWARM);
    s.swarmTarget = null; s.swarmStart = -1;
  }

  /**
   * Zeroing guardUntil together with the list keeps guardTick's empty check and its timeout check
   * in agreement.
   */
  static void clearGuard(State s) {
    for (StandProjectileEntity p : s.guard) if (!p.method_31481()) p.method_31472();
    s.guard.clear(); s.guardUntil = 0;
  }

  // Where a guard bullet waits: over each shoulder, a little behind.
  static class_243 guardSpot(StandRuntime rt, int i) {
    // back points 0.8 behind the horizontal look; side is that look turned a quarter turn in the
    // horizontal plane, scaled to +0.7 for index 0 and -0.7 for index 1. Both spots sit 1.5 above
    // the user's feet.
    class_243 back = rt.flatLook().method_1021(-0.8);
    class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352).method_1021(i == 0 ? 0.7 : -0.7);
    return rt.p.method_19538().method_1031(0, 1.5, 0).method_1019(back).method_1019(side);
  }

  // Waiting bullets fly at the nearest enemy that comes within GUARD_TRIP.
  static void guardTick(StandRuntime rt, State s, int now) {
    s.guard.removeIf(p -> p.method_31481());
    if (s.guard.isEmpty()) return;
    // Once GUARD_TICKS pass without a trip, both bullets are discarded; the bullets' own life of
    // 180 outlasts that window.
    if (now >= s.guardUntil) { clearGuard(s); return; }
    // best starts at GUARD_TRIP, so only enemies within 4 qualify, and with <= the later of two
    // equally close enemies wins.
    class_1309 near = null; double best = GUARD_TRIP;
    for (class_1309 e : Part9Util.enemiesNear(rt, rt.p.method_19538(), 5)) {
      double d = e.method_5739(rt.p); if (d <= best) { best = d; near = e; }
    }
    if (near != null) {
      class_243 aim = near.method_5829().method_1005();
      for (StandProjectileEntity p : s.guard) {
        // A bullet sitting on the aim point has no direction, so it falls back to the user's
        // horizontal look.
        class_243 d = aim.method_1020(p.method_19538()); if (d.method_1027() < 1.0e-4) d = rt.flatLook();
        p.method_18799(d.method_1029().method_1021(FAST));
        // Life 15 at FAST 1.4 limits the shot to about 21 blocks.
        p.field_6037 = true; p.life = 15;
        rt.level().method_14199(class_2398.field_11207, p.method_23317(), p.method_23318(), p.method_23321(), 4, 0.05, 0.05, 0.05, 0.02);
      }
      // Clearing the list hands the bullets over to free flight; guardTick no longer pins them,
      // and a new Rear Guard will not discard them.
      s.guard.clear(); s.guardUntil = 0;
      rt.soundAt(rt.p.method_19538(), class_3417.field_15187, 0.6f, 1.6f);
      return;
    }
    // With nobody close, each bullet is re-pinned to its shoulder spot every tick, so the pair
    // follows the user's position and facing.
    for (int i = 0; i < s.guard.size(); i++) {
      StandProjectileEntity p = s.guard.get(i);
      class_243 at = guardSpot(rt, i);
      p.method_5814(at.field_1352, at.field_1351, at.field_1350);
      // A tiny backward drift keeps the bullet pointed away behind the user.
      p.method_18799(rt.flatLook().method_1021(-0.004));
      if (now % 4 == 0)
        rt.level().method_14199(GOLD, at.field_1352, at.field_1351, at.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
    }
  }

  // --- Swarm: telegraph around a spot on your enemy, then walk the volley in onto it ---

  static void swarmTick(StandRuntime rt, State s, int now) {
    // Timeline in ticks since the cast: 0 to 13 telegraph; from 14, bullet k is released at t = 14
    // + 2k, so the eight go at 14, 16, up to 28; at t = 55 the volley state ends.
    if (s.swarmStart < 0) return;
    int t = now - s.swarmStart;
    // Dead bullets are pruned only during the telegraph, so walk-in indices stay stable.
    if (t < 14) s.swarm.removeIf(p -> p.method_31481());
    if (t < 14) {
      // Telegraph: keep prompting the target.
      if (t % 4 == 0 && s.swarmTarget != null) Part9Util.prompt(s.swarmTarget, 34, 12);
      return;
    }
    // Walk-in: one bullet every 2 ticks, each flying as soon as it is released.
    int k = (t - 14) / 2;
    if ((t - 14) % 2 == 0 && k < s.swarm.size()) {
      StandProjectileEntity p = s.swarm.get(k);
      // Aims at swarmAim, the point fixed at cast time, not the target's current position, so
      // moving off the spot dodges.
      if (!p.method_31481() && s.swarmAim != null) {
        class_243 d = s.swarmAim.method_1020(p.method_19538());
        p.method_18799(d.method_1029().method_1021(0.9));
        // Life 20 at 0.9 a tick gives about 18 blocks of travel, enough to cross the 5-block ring
        // and overshoot.
        p.field_6037 = true; p.life = 20;
        rt.soundAt(p.method_19538(), class_3417.field_43154, 0.6f, 1.8f);
      }
    }
    // Ending the volley clears the list without discarding the bullets, so any bullet still flying
    // runs out its own life.
    if (t > 54) {
      if (s.swarmTarget != null && !s.swarmTarget.method_31481()) Tags.clear(s.swarmTarget, K_SWARM);
      s.swarm.clear(); s.swarmTarget = null; s.swarmStart = -1;
    }
  }

  // --- The fundamental: each bullet that lands is a tick of Glory ---

  /** Caps the damage Swarm bullets deal at 8 per cast. */
  @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
    // Acts only on hits flagged 64 that arrive through a gd_glory bullet while a Swarm target is
    // set. The damage is clipped to what remains of 8: with 7.5 dealt, a 1.1 hit becomes 0.5, and
    // at 8 dealt it returns true.
    State s = (State) rt.st();
    if (!hit.has(64) || !(hit.via instanceof StandProjectileEntity sp)
        || !"gd_glory".equals(sp.visual()) || s.swarmTarget == null) return false;
    float d = Math.min(hit.damage, 8f - s.swarmDealt);
    if (d <= 0.01f) return true;
    hit.damage = d;
    return false;
  }

  /** +3 Glory for each bullet that lands; a landed Digging Round starts digging in. */
  @Override public void onDealtHit(StandRuntime rt, Hit hit) {
    // Hits flagged 4096 and hits without a target grant nothing, and with this early return they
    // never reach the Swarm total.
    if (hit.has(4096) || hit.target == null) return;  // a rake isn't a bullet landing
    State s = (State) rt.st();
    // Hits flagged 64 grant no Glory; only those through a gd_glory bullet add their dealt amount
    // to the Swarm total.
    if (hit.has(64)) {
      // Swarm hits only count toward the Swarm cap.
      if (hit.via instanceof StandProjectileEntity sp && "gd_glory".equals(sp.visual())) s.swarmDealt += hit.dealt;
      return;
    }
    if (!(hit.via instanceof StandProjectileEntity sp)) return;
    // Any other hit delivered through a StandProjectileEntity grants 3 Glory, including silenced
    // shots, crawling and released bullets, and guard shots.
    rt.addResource(3);
    // A Digging Round that landed unblocked lodges in the target.
    if (s.digIds.remove(sp.method_5628()) && !hit.blocked) {
      Dig d = s.digging.computeIfAbsent(hit.target, k -> new Dig());
      // Landing again on a target that is already being dug resets it to 3 pulses, with the first
      // one 10 ticks later.
      d.left = 3; d.next = rt.now() + 10;
      Tags.show(hit.target, K_DIG, "A BULLET DIGGING IN", 0xFFFFC94A, 32);
      Part9Util.prompt(hit.target, 19, 30);
    }
  }

  // --- Sidestep: halve the next hit and leave a bullet on the attacker's line ---

  @Override public boolean onIncoming(StandRuntime rt, Hit in) {
    State s = (State) rt.st();
    // Catches hits only while Sidestep is the current action and its window is still open.
    if (!(rt.action instanceof Sidestep) || rt.now() >= s.sidestepUntil) return false;
    // Hits carrying flag 32, 64 or 4096 pass untouched and leave the window open for a later hit.
    if (in.has(32) || in.has(64) || in.has(4096)) return false;
    s.sidestepUntil = 0;
    // Closing the window limits it to one catch; the ActionData flag tells Sidestep.tick the catch
    // happened, which skips whiff recovery.
    ActionData.of(rt).flag = true;
    in.damage *= 0.5f;  // what it slipped past still lands
    rt.sound(class_3417.field_14581.comp_349(), 1f, 1.6f);
    class_1309 a = in.attacker;
    if (a != null && a != rt.p && a.method_5805()) {
      // From and dir are captured now, from just below the eye toward the attacker's box centre,
      // so the bullet uses the line as it stood when the hit landed.
      class_243 from = rt.p.method_33571().method_1031(0, -0.4, 0);
      class_243 dir = a.method_5829().method_1005().method_1020(from);
      // Spawned one tick later, and only if the user is still alive.
      rt.schedule(1, () -> { if (rt.p.method_5805()) crawl(rt, from, dir, 1.4f, 6); });
    }
    return false;
  }

  // --- Lifecycle ---

  @Override public void onDesummon(StandRuntime rt) { clearBullets((State) rt.st()); }

  @Override public void onRemove(StandRuntime rt) {
    // Guards against a runtime whose state was never created.
    State s = (State) rt.st(); if (s == null) return;
    clearBullets(s);
  }

  /**
   * Bit 1 is set when any live crawling bullet exists; GloryRelease.hudUsable reads that bit.
   */
  @Override public int hudFlags(StandRuntime rt) {
    State s = (State) rt.st();
    for (StandProjectileEntity p : s.crawling) if (!p.method_31481()) return 1;
    return 0;
  }

  /** Counts crawling bullets whose line passes within 0.9 of where the target will be in 6 ticks. */
  static int onLine(Ctx c) {
    // The target point is the prediction 6 ticks ahead, raised to 0.55 of the target's height.
    // Each bullet's direction is projected onto it: the point must lie 0 to 35 ahead along the
    // line and within 0.9 of it. Example: a bullet at the origin moving +x with the point at (10,
    // 0, 0.5) gives along 10 and an offset of 0.5, so it counts.
    if (c.target == null) return 0;
    State s = (State) c.st();
    class_243 at = c.predict(6).method_1031(0, c.target.method_17682() * 0.55, 0);
    int n = 0;
    for (StandProjectileEntity p : s.crawling) {
      if (p.method_31481()) continue;
      class_243 v = p.method_18798(); if (v.method_1027() < 1.0e-8) continue;
      class_243 d = v.method_1029(); class_243 rel = at.method_1020(p.method_19538());
      double along = rel.method_1026(d);
      if (along < 0 || along > 35) continue;
      if (rel.method_1020(d.method_1021(along)).method_1033() < 0.9) n++;
    }
    return n;
  }

  /** NPC behaviour for this kit. */
  @Override public Playbook playbook() {
    // NPC option list: Glory Days needs 20 Glory and at least one bullet on the target's predicted
    // line; Rear Guard needs 15 Glory, a closing target and no pair already waiting.
    return new Playbook("Stay at range; leave crawling bullets on lines through them from "
        + "different sides, then set them all flying with Glory Days; silenced shots in between; "
        + "the swarm when they're slowed or cornered")
        .range(7).keepAway(4).mobility(0.8f)
        .opt(Opt.tap(Slot.SIGNATURE).range(3, 14).weight(6f)
            .when(c -> crawling(c.rt) < 3).note("crawling shot"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(0, 20).noLos().weight(8f)
            .when(c -> c.meter() >= RELEASE_COST && onLine(c) > 0).note("glory days"))
        .opt(Opt.tap(Slot.JAB).range(2, 11).weight(3))
        .opt(Opt.tap(Slot.HEAVY).range(3, 12).weight(3))
        .opt(Opt.tap(Slot.SPECIAL_2).range(4, 10).noLos().weight(5f)
            .when(c -> c.meter() >= REAR_COST && c.closing() && ((State) c.st()).guard.isEmpty())
            .note("rear guard: before they close"))
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(3))
        .opt(Opt.tap(Slot.ULTIMATE).range(0, 15).weight(10f)
            .when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.6f || c.targetLockedFor(10)))
            .note("swarm"));
  }

  // =================================================================== JAB
  /** Three fast bullets in a string, with barely a stagger. */
  static final class SilencedShots extends Move {
    /**
     * Indexed by the shot's place in the string: 0 and 1 are light, 2 is the finisher.
     */
    static final float[] DMG    = { 0.9f, 0.9f, 1.2f };
    static final int[]   STUN   = { 3, 3, 6 };
    SilencedShots() { super("Silenced Shots", 0);
      info = "A string of 3 fast silenced shots (1.5 a tick, about 12 blocks), 0.9 / 0.9 / 1.2 dmg "
          + "with only a flinch (3 / 3 / 6 stun), +3 Glory a hit; the string rests 1.7 s after the third"; }

    @Override public boolean start(StandRuntime rt) {
      int sl = Slot.JAB.ordinal();
      // A string more than 14 ticks old starts again at shot 0; count is the chain modulo 3.
      if (rt.now() - rt.chainAt[sl] > 14) rt.chain[sl] = 0;
      ActionData d = ActionData.reset(rt);
      d.count = rt.chain[sl] % 3;
      rt.windup(3);
      rt.anim(11);
      return true;
    }

    /**
     * Fires at t = 3, 0.9 ahead of and 0.15 below the eye. The third shot zeroes the chain and
     * sets a 34-tick cooldown, and the action lasts to t = 11 instead of 9.
     */
    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt); int sl = Slot.JAB.ordinal();
      if (t == 3) {
        class_243 eye = rt.p.method_33571(), look = rt.look();
        fast(rt, "gd_bullet", eye.method_1019(look.method_1021(0.9)).method_1031(0, -0.15, 0), look,
            DMG[d.count], STUN[d.count], 1.5, 8);
        rt.sound(class_3417.field_15187, 0.4f, 2.0f);
        rt.chain[sl] = d.count + 1; rt.chainAt[sl] = rt.now();
        if (d.count == 2) { rt.chain[sl] = 0; rt.setCooldown(Slot.JAB, 34); }
      }
      return t < (d.count == 2 ? 11 : 9);
    }
  }

  // =================================================================== HEAVY
  /** A single bullet that digs into whoever it strikes. */
  static final class DiggingRound extends Move {
    DiggingRound() { super("Digging Round", 60); stamina = 8;
      info = "8-tick aim, then one glowing slowed bullet (0.5 a tick, about 15 blocks): 1.4 dmg, "
          + "8 stun and, unguarded, it digs in at the angle it struck - 0.4 every half second, "
          + "3 times (damage over time)"; }

    @Override public boolean start(StandRuntime rt) {
      rt.windup(8);
      rt.anim(11);
      rt.sound(class_3417.field_14860.comp_349(), 0.8f, 1.2f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      // Fires at t = 8 at 0.5 a tick with life 30, about 15 blocks.
      if (t == 8) {
        class_243 eye = rt.p.method_33571(), look = rt.look();
        StandProjectileEntity p = fast(rt, "gd_glory",
            eye.method_1019(look.method_1021(0.9)).method_1031(0, -0.15, 0), look, 1.4f, 8, 0.5, 30);
        ((State) rt.st()).digIds.add(p.method_5628());
        rt.sound(class_3417.field_43154, 0.8f, 1.4f);
      }
      return t < 14;
    }
  }

  // =================================================================== SIGNATURE
  /** Leave a slow bullet crawling along your aim, where whoever walks into it finds out. */
  static final class CrawlingShot extends Move {
    CrawlingShot() { super("Crawling Shot", 50); stamina = 4;
      info = "A glowing bullet crawls out along your aim (barely moving) and stays 12 s: "
          + "whoever walks into it takes 1.4 dmg. Up to " + MAX_CRAWL + " crawl at once "
          + "(the oldest goes). R sets them all flying along their own lines"; }
    @Override public boolean start(StandRuntime rt) { rt.windup(3); rt.anim(11); return true; }
    @Override public boolean tick(StandRuntime rt, int t) {
      if (t == 3) {
        class_243 eye = rt.p.method_33571(), look = rt.look();
        // Fires at t = 3, 1.2 ahead of the eye and 0.2 below it; crawl() enforces the four-bullet
        // limit.
        crawl(rt, eye.method_1019(look.method_1021(1.2)).method_1031(0, -0.2, 0), look, 1.4f, 6);
        rt.sound(class_3417.field_15187, 0.3f, 2.0f);
        Part9Util.prompt(rt.p, 18, 30);
      }
      return t < 6;
    }
  }

  // =================================================================== SPECIAL_1
  /** Set every crawling bullet flying, along the lines they were already on. */
  static final class GloryRelease extends Move {
    GloryRelease() { super("Glory Days", 90); stamina = 5; resourceCost = RELEASE_COST;
      info = "20 Glory. 6-tick flare (every crawling bullet of yours flashes), then they all fly "
          + "at 1.4 a tick along their own straight lines, 1.4 dmg each (+3 Glory a hit). "
          + "None crawling: nothing spent, 1 s cooldown"; }

    /**
     * Checks Glory only; payment waits until release at t = 6, so a cast with nothing crawling
     * costs nothing.
     */
    @Override public boolean canStart(StandRuntime rt) {
      if (rt.resource < RELEASE_COST) { rt.deny("Needs 20 Glory"); Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
      return true;
    }

    @Override public boolean start(StandRuntime rt) {
      rt.windup(6); rt.anim(7);
      State s = (State) rt.st(); s.crawling.removeIf(p -> p.method_31481());
      // The flare only marks bullets that are live when the cast starts; the list is pruned again
      // at release.
      for (StandProjectileEntity p : s.crawling)
        rt.level().method_14199(class_2398.field_11207, p.method_23317(), p.method_23318(), p.method_23321(), 6, 0.1, 0.1, 0.1, 0.02);
      rt.sound(class_3417.field_43154, 1.2f, 0.8f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      if (t == 6) {
        State s = (State) rt.st(); s.crawling.removeIf(p -> p.method_31481());
        // Release needs at least one live bullet and a successful spend; otherwise the move ends
        // with 6 recovery and a 20-tick cooldown.
        if (s.crawling.isEmpty() || !rt.spendResource(RELEASE_COST)) {
          // Nothing to release: nothing spent, short recovery and cooldown.
          rt.deny("No bullets crawling");
          rt.recover(6);
          Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
          return false;
        }
        for (StandProjectileEntity p : s.crawling) {
          launchAlong(p, FAST, 25);
          rt.level().method_14199(GOLD, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.1, 0.1, 0.1, 0.05);
        }
        // Clearing the list stops crawlTick from treating the launched bullets as contact traps.
        s.crawling.clear();
        rt.sound(class_3417.field_15187, 1.0f, 1.4f);
      }
      return t < 9;
    }

    @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 1) != 0; }
  }

  // =================================================================== SPECIAL_2
  /** Bullets left behind your shoulders that fly at whoever comes close. */
  static final class RearGuard extends Move {
    RearGuard() { super("Rear Guard", 140); stamina = 5; resourceCost = REAR_COST;
      info = "15 Glory. Two glowing slowed bullets wait behind your shoulders for 8 s. The first "
          + "enemy to come within " + (int) GUARD_TRIP + " of you sets both flying straight at them: "
          + GUARD_DMG + " dmg and " + GUARD_STUN + " stun each. Pressing it again resets them"; }

    @Override public boolean canStart(StandRuntime rt) {
      if (rt.resource < REAR_COST) { rt.deny("Needs 15 Glory"); Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
      return true;
    }

    @Override public boolean start(StandRuntime rt) {
      // Pays first; clearGuard then discards any pair already waiting, so pressing again replaces
      // it.
      if (!rt.spendResource(REAR_COST)) return false;
      State s = (State) rt.st(); clearGuard(s);
      for (int i = 0; i < 2; i++) {
        class_243 at = guardSpot(rt, i);
        // Each bullet points backward at 0.004 a tick, barely drifting, and guardTick re-pins it
        // every tick.
        StandProjectileEntity p = fast(rt, "gd_glory", at, rt.flatLook().method_1021(-1), GUARD_DMG, GUARD_STUN, 0.004, 180);
        s.guard.add(p);
      }
      // The pair waits GUARD_TICKS, 160 ticks, before guardTick discards it.
      s.guardUntil = rt.now() + GUARD_TICKS;
      rt.anim(11);
      rt.sound(class_3417.field_26980, 0.8f, 1.4f);
      return false;
    }
  }

  // =================================================================== DEFENSIVE
  /** Halve the next hit and leave a crawling bullet on the line to the attacker. */
  static final class Sidestep extends Move {
    Sidestep() { super("Sidestep", 110);
      info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved, "
          + "and a crawling bullet is left on the line to whoever threw it. Whiff = 14 recovery"; }

    @Override public boolean start(StandRuntime rt) {
      // Resetting ActionData clears the flag, so a new Sidestep starts as a whiff until onIncoming
      // sets it.
      ActionData.reset(rt);
      ((State) rt.st()).sidestepUntil = rt.now() + 10;
      rt.anim(6);
      rt.sound(class_3417.field_14581.comp_349(), 0.8f, 1.4f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      // A whiff adds 14 recovery at t = 11; a caught hit instead keeps the action running through
      // t = 12.
      if (t == 11 && !d.flag) rt.recover(14);
      return t <= 10 || (d.flag && t < 13);
    }

    /**
     * Closes the window however the move ends.
     */
    @Override public void end(StandRuntime rt, boolean i) { ((State) rt.st()).sidestepUntil = 0; }
  }

  // =================================================================== MOBILITY
  /** Dash 5 blocks in the direction you're already moving. */
  static final class DuckAway extends Move {
    DuckAway() { super("Duck Away", 70); stamina = 10;
      info = "A 5-block dash the way you're moving (backward if standing still)"; }
    @Override public boolean start(StandRuntime rt) {
      Part9Util.dash(rt, 1.05, 0.12, true);
      rt.anim(20);
      rt.sound(class_3417.field_14581.comp_349(), 0.8f, 1.2f);
      return false;
    }
  }

  // =================================================================== ULTIMATE
  /** Surround them with bullets, then walk them in one after another. */
  static final class Swarm extends Move {
    Swarm() { super("Swarm", 850); stamina = 10; resourceCost = ULT_COST;
      info = "60 Glory. On the one you face within 16: eight glowing bullets appear in a ring 5 "
          + "blocks round them, all aimed at the spot they stand on now (14-tick telegraph), then "
          + "fly at it one after another, 2 ticks apart, at 0.9 a tick: 1.1 dmg each (ultimate; "
          + "8 at most). They fly straight to that spot - step off it. Nobody there: nothing spent, 5 s cooldown"; }

    @Override public boolean canStart(StandRuntime rt) {
      if (rt.resource < ULT_COST) { rt.deny("Needs 60 Glory"); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
      return true;
    }

    @Override public boolean start(StandRuntime rt) {
      // Needs a target within 16 in front. Without one it recovers 12 and goes on a 100-tick
      // cooldown without spending Glory.
      class_1309 e = Part9Util.findTarget(rt, 16, 30);
      if (e == null) { rt.deny("Nobody in front"); rt.recover(12); Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100); return false; }
      if (!rt.spendResource(ULT_COST)) return false;
      // Discard any bullets left from an earlier cast.
      State s = (State) rt.st();
      // Discards bullets left from an earlier cast before its state is overwritten.
      for (StandProjectileEntity p : s.swarm) if (!p.method_31481()) p.method_31472();
      s.swarm.clear();
      // The aim point is fixed at 0.55 of the target's height above its feet at cast time; every
      // bullet flies to it.
      class_243 aim = e.method_19538().method_1031(0, e.method_17682() * 0.55, 0);
      s.swarmAim = aim; s.swarmStart = rt.now(); s.swarmTarget = e; s.swarmDealt = 0f;
      for (int i = 0; i < 8; i++) {
        // Angles are 22.5, 67.5 and so on in steps of 45, on a 5-block ring. The height offset (i
        // % 3) - 1 cycles -0.3, 0 and +0.3.
        double a = Math.toRadians(i * 45 + 22.5);
        class_243 at = aim.method_1031(Math.cos(a) * 5, 0.3 * ((i % 3) - 1), Math.sin(a) * 5);
        // When Part9Util.wall returns something between the spot and the aim, the bullet moves to
        // a flat 2.5-block ring instead.
        if (Part9Util.wall(rt, at, aim) != null) at = aim.method_1031(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5);
        // The bullets sit almost still with life 200, well past the t = 55 end. Flag 64 is what
        // onOutgoing and onDealtHit use to recognise them.
        StandProjectileEntity p = fast(rt, "gd_glory", at, aim.method_1020(at), 1.1f, 6, 0.004, 200);
        p.flags(64);
        s.swarm.add(p);
      }
      Tags.show(e, K_SWARM, "SWARM - STEP OFF THE SPOT", 0xFFFF5A5A, 50);
      rt.windup(10);
      rt.anim(7);
      rt.sound(class_3417.field_26980, 1.4f, 0.8f);
      return true;
    }

    /**
     * The move itself ends at t = 10; swarmTick runs the volley on its own timeline.
     */
    @Override public boolean tick(StandRuntime rt, int t) { return t < 10; }
  }
}
