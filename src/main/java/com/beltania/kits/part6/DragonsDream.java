/*
 * Implements a stand kit built around one compass bearing kept in State. ensure sets the bearing
 * on first use. tick turns it 45 degrees every TURN_EVERY ticks, or applies a pending Hour spin
 * instead. zone sorts each blow's origin against the bearing, and onOutgoing and onIncoming use
 * that result to scale damage and stun and to grant Fortune. The moves feed those hooks: they move
 * fighters onto kill sides (the throw, the Lucky Turn slip, killSpot), mark a fighter as fatal
 * through setFatal, or place a sphere hurtbox that sphereTick keeps beside the user until
 * popSphere removes it. The NPC playbook reads the same State to choose moves by which side of the
 * target it stands on.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Dragon's Dream - Feng-shui duelist / positioning.
 *
 * A compass in world space: every fighter has a KILL direction (the compass bearing) and a
 * LUCKY direction (opposite). A blow from the target's KILL direction is fatal (more damage,
 * +6 stun) and stores Fortune; from their LUCKY direction the damage is cut. The same rule
 * applies to blows you take (+4 stun from your KILL direction; Fortune when hit from your
 * LUCKY direction). The compass turns +45 degrees every 10s.
 */
public class DragonsDream extends StandKit {

  /**
   * Particle effect spawned for kill-side ground marks, fatal blows, the sphere's arrow and the
   * verdict line.
   */
  static final class_2390 KILL =
      new class_2390(new Vector3f(1f, 0.15f, 0.15f), 0.9f);
  /**
   * Particle effect spawned for lucky-side ground marks and for Compass Step dashes that head
   * toward the lucky side.
   */
  static final class_2390 LUCK =
      new class_2390(new Vector3f(0.25f, 1f, 0.45f), 0.9f);
  /**
   * Particle effect for neutral flourishes: the Hour spin ring, the sphere ball, the throw windup,
   * the Lucky Turn ring, the slip's departure point and ordinary dashes.
   */
  static final class_2390 JADE =
      new class_2390(new Vector3f(0.25f, 0.82f, 0.55f), 0.7f);
  /**
   * Keys under which labels are shown and later cleared. onRemove clears the compass, turn and
   * line keys on the user, and the fatal key on the marked fighter.
   */
  static final String K_COMPASS = "dd_compass", K_SIDE = "dd_side", K_FATAL = "dd_fatal",
      K_TURN = "dd_turn", K_LINE = "dd_line", K_SPHERE = "dd_sphere";
  /**
   * Eight names 45 degrees apart, indexed by dir. Index 0 stands for bearing 0.
   */
  static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
  /**
   * TURN_EVERY is 200 ticks, which the class text calls 10s, so 20 ticks make a second. TURN_WARN
   * is how near a turn must be before the HUD previews it. SPIN_TELL delays the Hour spin, and
   * VERDICT_TELL is the verdict windup.
   */
  static final int TURN_EVERY = 200, TURN_WARN = 30, SPIN_TELL = 16, VERDICT_TELL = 14;

  /**
   * The three results of zone. The NPC playbook compares against the literals 1 and -1 for the
   * same values.
   */
  static final int FATAL = 1, NEUTRAL = 0, LUCKY = -1;

  /**
   * Per-runtime state made by newState. Every method here reaches it by casting rt.st().
   */
  static final class State {
    double kill;                   // bearing of the KILL direction
    /**
     * Tick of the next natural turn. It is pushed TURN_EVERY ahead after each natural turn and
     * after each Hour spin lands.
     */
    int turnAt;
    /**
     * Bearing that tick assigns to kill once spinAt is reached.
     */
    double spinTo;
    int spinAt;                    // Hour mid-spin (0 none)
    /**
     * The one fighter whose next blow from this user counts as FATAL whatever its angle, until
     * fatalUntil. onOutgoing spends the mark on that first blow, and a later setFatal replaces it.
     */
    class_1309 fatalOn; int fatalUntil;
    /**
     * End of the Lucky Turn window, and whether that window has already taken its one hit.
     */
    int slipUntil; boolean slipHit;
    /**
     * Set once by ensure, so the opening bearing is taken from the user's facing only at first
     * use.
     */
    boolean started;
    /**
     * The live sphere hurtbox, the enemy its arrow watches, and its expiry tick. popSphere resets
     * all three together.
     */
    BatchDUtil.Hurtbox sphere; class_1309 sphereOn; int sphereUntil;
  }

  /**
   * Sets identity, HUD text and one Move for each of the eight slots. Fortune is the runtime
   * resource: DragonSphere, HourTurns and DragonsVerdict spend it, and onOutgoing and onIncoming
   * refill it.
   */
  public DragonsDream() {
    super("dragons_dream", "Dragon's Dream");
    rig = RigFamily.BEAST;
    modelScale = 0.85f;
    palette = new int[] { 0x2F8F6A, 0xD9C27A, 0xC0392B, 0xF4F1DE };
    resourceName = "Fortune"; resourceColor = 0xFF3FD18A;
    resourceHow = "Fortune builds from the compass: +8 for each blow you land from someone's KILL direction, +4 for each blow you take from your LUCKY direction. Dragon's Sphere 20, The Hour Turns 20, Dragon's Verdict 60.";
    extraName = "Turn";
    role = "Feng-shui duelist / positioning";
    canonStats = "---A--"; user = "Kenzou"; part = 6;
    plan = "Read the compass everyone can see, step onto their kill side and stay off your own - the same rule cuts both ways, but your footwork is built for it.";

    set(Slot.JAB, new ChainJab("Kenpo Strikes", 3, 5,
        Strike.of(1.3f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14625, 1.2f),
        Strike.of(1.5f).reach(2.8).stun(7).push(0.3).sound(class_3417.field_14840, 1.3f),
        Strike.of(1.9f).reach(2.9).stun(10).push(0.8).sound(class_3417.field_14999, 1.1f))
        .anims(new int[] { 1, 12 }, 4)
        .info("3 hits, 2.8 reach: 1.3 / 1.5 / 1.9 dmg. From their KILL direction every blow deals +60%"));
    set(Slot.HEAVY, new DragonPalm());
    set(Slot.SIGNATURE, new DragonSphere());
    set(Slot.SPECIAL_1, new FengShuiThrow());
    set(Slot.SPECIAL_2, new HourTurns());
    set(Slot.DEFENSIVE, new LuckyTurn());
    set(Slot.MOBILITY, new CompassStep());
    set(Slot.ULTIMATE, new DragonsVerdict());
  }

  /**
   * A fresh State has started false, so the first ensure call sets up the compass.
   */
  @Override public Object newState() { return new State(); }

  // ---------------------------------------------------------------------------------------
  // The compass

  static String dir(double bearing) {
    // Folds any bearing, negative or above 360, into [0,360) and rounds it to the nearest
    // 45-degree sector. The last % 8 turns a rounded 8 back into N. Example: -30 becomes 330, and
    // 330/45 = 7.33 rounds to 7, NW. 350/45 = 7.78 rounds to 8, which folds to 0, N.
    int i = (int) Math.round((((bearing % 360) + 360) % 360) / 45.0) % 8;
    return DIRS[i];
  }

  /** 1 = hit came from the target's KILL direction (fatal), -1 = from their LUCKY direction, 0 side. */
  static int zone(double kill, class_1309 target, class_243 from) {
    // Offset from the target to the blow's origin, with the middle component zeroed so that height
    // differences never change the zone.
    class_243 d = new class_243(from.field_1352 - target.method_23317(), 0, from.field_1350 - target.method_23321());
    // An origin almost on the target's own position has no usable bearing, so it counts as
    // side-on.
    if (d.method_1027() < 1e-4) return NEUTRAL;
    double b = BatchDUtil.bearing(d);
    // Two 90-degree cones: 45 degrees either side of kill is FATAL, and 45 either side of the
    // opposite bearing is LUCKY. The other two quarters are NEUTRAL. Example with kill 90: an
    // origin at bearing 120 is FATAL, one at 250 is LUCKY, one at 0 is NEUTRAL.
    if (BatchDUtil.angleBetween(b, kill) <= 45) return FATAL;
    if (BatchDUtil.angleBetween(b, kill + 180) <= 45) return LUCKY;
    return NEUTRAL;
  }

  /**
   * Lazy set-up. Every hook and move that reads the bearing calls it first, so the compass exists
   * whichever of them runs first.
   */
  static void ensure(StandRuntime rt) {
    State s = (State) rt.st();
    if (s.started) return;
    s.started = true;
    // opening bearing: a quarter turn from where you face, snapped to 45 degrees
    s.kill = Math.round((BatchDUtil.bearing(rt.flatLook()) + 90) / 45.0) * 45.0 % 360;
    // The first natural turn comes TURN_EVERY ticks after set-up. Example of the opening bearing:
    // a facing of 100 gives 190/45 = 4.22, which rounds to 4, so 180. A facing of 300 gives 390/45
    // = 8.67, which rounds to 9, and 405 % 360 = 45.
    s.turnAt = rt.now() + TURN_EVERY;
  }

  /** Fatal damage: +60%, at most +2.5, and not above 6 unless the blow already was. */
  static float fatalDamage(float dmg) {
    // Examples: 1.3 gives 2.08. 3.6 gives min(5.76, 6.1, 6) = 5.76, the 5.8 in Dragon Palm's text.
    // 5 gives min(8, 7.5, 6) = 6. 7 gives min(11.2, 9.5, 7) = 7, left unchanged.
    return Math.min(Math.min(dmg * 1.6f, dmg + 2.5f), Math.max(dmg, 6f));
  }

  /** A no-wall-clip spot on ground that puts *you* on `target`'s kill side, or null. */
  static class_243 killSpot(StandRuntime rt, class_1309 target, double dist) {
    // Tries bearing offsets 0, +25, -25, +40 and -40 around kill. For each offset it tries the
    // full distance, then 0.6 closer. The first spot with footing and clear sight wins, so the
    // exact kill bearing at full distance is preferred.
    State s = (State) rt.st(); class_3218 level = rt.level();
    for (double off : new double[] { 0, 25, -25, 40, -40 }) {
      for (double d : new double[] { dist, dist - 0.6 }) {
        class_243 want = target.method_19538().method_1019(BatchDUtil.fromBearing(s.kill + off).method_1021(d));
        class_243 at = BatchDUtil.standAt(level, want);
        // The spot, raised one block, must be in sight both of the target, also raised one block,
        // and of the user, so that the move never puts a wall between the user and either of them.
        if (at != null && Hitbox.los(level, target.method_19538().method_1031(0, 1, 0), at.method_1031(0, 1, 0), rt.p)
            && Hitbox.los(level, rt.p.method_33571(), at.method_1031(0, 1, 0), rt.p)) return at;
      }
    }
    // All ten candidates failed. The slip caller still sets the fatal mark even without moving.
    return null;
  }

  /**
   * Marks one fighter for ticks ticks and labels it. onOutgoing consumes the mark on the next blow
   * this user lands on it.
   */
  static void setFatal(StandRuntime rt, class_1309 on, int ticks) {
    State s = (State) rt.st();
    s.fatalOn = on; s.fatalUntil = rt.now() + ticks;
    Tags.show(on, K_FATAL, "IN THE KILL DIRECTION", 0xFFFF5A5A, ticks);
  }

  // ---------------------------------------------------------------------------------------
  // Lifecycle

  @Override public void onAssign(StandRuntime rt) { ensure(rt); }

  /**
   * Bit 1, set while a sphere exists, makes DragonSphere.label show the follow-up name.
   */
  @Override public int hudFlags(StandRuntime rt) { return ((State) rt.st()).sphere != null ? 1 : 0; }
  /**
   * Desummoning removes the sphere at once instead of leaving it to sphereTick.
   */
  @Override public void onDesummon(StandRuntime rt) { popSphere(rt); }
  /**
   * Turn counter: whole seconds to a pending Hour spin if there is one, otherwise to the natural
   * turn, never below zero.
   */
  @Override public int extra(StandRuntime rt) {
    State s = (State) rt.st();
    return BatchDUtil.wholeSecs(Math.max(0, (s.spinAt > 0 ? s.spinAt : s.turnAt) - rt.now()));
  }

  /**
   * Applies the compass to blows this user lands, changing hit in place. It always returns false.
   */
  @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
    ensure(rt);
    State s = (State) rt.st();
    class_1309 t = hit.target;
    // Skips blows while unsummoned, with no target or no damage, and those flagged 4096 or 64. The
    // verdict's flags 65 include 64, so the verdict never gets compass scaling.
    if (!rt.summoned || t == null || hit.has(4096) || hit.has(64)
        || hit.damage <= 0) return false;
    int z = zone(s.kill, t, hit.origin);
    class_3218 level = rt.level();
    // A live fatal mark on this target overrides the angle. fatalUntil is zeroed and the label
    // cleared, so only one blow benefits.
    if (t == s.fatalOn && rt.now() < s.fatalUntil) { z = FATAL; s.fatalUntil = 0; Tags.clear(t, K_FATAL); }
    if (z == FATAL) {
      // Example: the third jab strike at 1.9 becomes min(3.04, 4.4, 6) = 3.04, with 6 more stun
      // and 8 Fortune.
      hit.damage = fatalDamage(hit.damage);
      hit.stun += 6;
      rt.addResource(8);
      Tags.show(t, K_SIDE, "FATAL DIRECTION", 0xFFFF5A5A, 14);
      level.method_14199(KILL, t.method_23317(), t.method_23318() + 1, t.method_23321(), 10, 0.3, 0.4, 0.3, 0);
      rt.soundAt(t.method_19538(), class_3417.field_14833, 0.35f, 1.6f);
    } else if (z == LUCKY) {
      // The lucky side keeps 60% of the damage. It pays no Fortune and leaves stun unchanged.
      hit.damage *= 0.6f;
      Tags.show(t, K_SIDE, "LUCKY DIRECTION", 0xFF7CFF7C, 14);
    }
    return false;
  }

  /**
   * Mirror of onOutgoing for blows the user takes, with the Lucky Turn slip checked first. It
   * always returns false.
   */
  @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
    ensure(rt);
    State s = (State) rt.st();
    if (!rt.summoned || hit.has(4096) || hit.has(64)) return false;
    // The slip: a hit inside the window shifts you round to THEIR kill side.
    if (rt.action instanceof LuckyTurn && rt.now() < s.slipUntil && !s.slipHit) {
      s.slipHit = true;
      ActionData.of(rt).flag = true;
      // The halving comes before the zone check below, so a slipped hit from the kill side is
      // halved and then raised. Example: 4 becomes 2, then min(3.2, 4.5, 6) = 3.2.
      hit.damage *= 0.5f;
      class_1309 a = hit.attacker;
      // Only an attacker other than the user, within 4.5, triggers the pivot.
      if (a != null && a != rt.p && a.method_5739(rt.p) <= 4.5) {
        // Runs one tick later, and checks again that both fighters are still alive before moving
        // anyone.
        rt.schedule(1, () -> {
          if (!a.method_5805() || !rt.p.method_5805()) return;
          // Tries a spot 1.8 out on the attacker's kill side. Without one the user stays put, but
          // the 24-tick fatal mark is still set.
          class_243 to = killSpot(rt, a, 1.8);
          if (to != null) {
            class_243 before = rt.p.method_19538();
            BatchDUtil.place(rt.p, to, a.method_19538());
            // Particles mark the spot the user left, captured before place moved them.
            rt.level().method_14199(JADE, before.field_1352, before.field_1351 + 0.5, before.field_1350, 10, 0.3, 0.4, 0.3, 0);
          }
          setFatal(rt, a, 24);
          rt.sound(class_3417.field_14550, 0.6f, 1.6f);
        });
      }
    }
    // The origin falls back to the attacker's position. With neither, the compass leaves the hit
    // alone.
    class_243 from = hit.origin != null ? hit.origin
        : hit.attacker != null ? hit.attacker.method_19538() : null;
    if (from == null || hit.damage <= 0) return false;
    // The zone is measured around the user, so the same bearing that favours them against others
    // also exposes them.
    int z = zone(s.kill, rt.p, from);
    if (z == FATAL) {
      hit.damage = fatalDamage(hit.damage);
      // Stun rises by 4 here against 6 on outgoing fatal blows, and being hit from the kill side
      // pays no Fortune.
      hit.stun += 4;
      Tags.show(rt.p, K_SIDE, "HIT FROM YOUR KILL DIRECTION", 0xFFFF5A5A, 14);
    } else if (z == LUCKY) {
      hit.damage *= 0.6f;
      // The only Fortune from incoming hits: 4 per hit from the lucky side.
      rt.addResource(4);
      Tags.show(rt.p, K_SIDE, "LUCKY DIRECTION", 0xFF7CFF7C, 14);
    }
    return false;
  }

  /**
   * Runs every tick, summoned or not: the compass keeps turning and the sphere is checked. The HUD
   * and marks below run only while summoned.
   */
  @Override public void tick(StandRuntime rt) {
    ensure(rt);
    State s = (State) rt.st();
    int now = rt.now(); class_3218 level = rt.level();

    // The turns: a pending Hour spin, else the natural turn.
    if (s.spinAt > 0) {
      // A pending spin blocks the natural turn. When it lands, the bearing jumps to spinTo and the
      // natural timer restarts from now.
      if (now >= s.spinAt) {
        s.kill = s.spinTo; s.spinAt = 0;
        // Stamps the SPECIAL_2 slot's effect time with the tick the spin landed.
        rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
        s.turnAt = now + TURN_EVERY;
        Tags.show(rt.p, K_TURN, "THE HOUR HAS TURNED: KILL " + dir(s.kill), 0xFFFFC94A, 25);
        rt.sound(class_3417.field_17265, 0.8f, 1.4f);
      } else if (now % 2 == 0) {
        // While spinning, every other tick, three particles 120 degrees apart circle the user at
        // radius 2. The phase advances 0.7 radians per tick.
        double a = now * 0.7;
        class_243 c = rt.p.method_19538();
        for (int i = 0; i < 3; i++) {
          double b = a + i * Math.PI * 2 / 3;
          level.method_14199(JADE, c.field_1352 + Math.cos(b) * 2, c.field_1351 + 0.4, c.field_1350 + Math.sin(b) * 2,
              1, 0, 0, 0, 0);
        }
      }
    } else if (now >= s.turnAt) {
      // Natural turn of 45, wrapped into [0,360). Example: 315 becomes 0, and the HUD then reads
      // KILL N.
      s.kill = (s.kill + 45) % 360;
      s.turnAt = now + TURN_EVERY;
      Tags.show(rt.p, K_TURN, "THE COMPASS TURNS: KILL " + dir(s.kill), 0xFFFFC94A, 25);
      rt.sound(class_3417.field_17265, 0.6f, 1.8f);
    }

    // Dragon's Sphere - a neutral node riding beside you.
    if (s.sphere != null) sphereTick(rt, s, now, level);

    // This comes after the sphere check so that sphereTick can still pop the sphere of an
    // unsummoned user.
    if (!rt.summoned) return;
    // HUD line
    if (now % 10 == 0) {
      // Ticks left until whichever change comes next.
      int next = (s.spinAt > 0 ? s.spinAt : s.turnAt) - now;
      // During a spin the HUD shows the target bearing. Otherwise it previews the next +45 bearing
      // once TURN_WARN ticks or fewer remain. Example: kill 90 with 20 ticks left reads KILL E /
      // LUCKY W  TURNS > SE followed by the seconds.
      String turn = s.spinAt > 0 ? "  TURNING > " + dir(s.spinTo)
          : next <= TURN_WARN ? "  TURNS > " + dir(s.kill + 45) + " " + BatchDUtil.secs(next) : "";
      Tags.show(rt.p, K_COMPASS, "KILL " + dir(s.kill) + " / LUCKY " + dir(s.kill + 180) + turn,
          0xFFFFC94A, 15);
    }
    // Marks: every fighter within 16 shows its KILL/LUCKY sides; foes also get the compass line.
    if (now % 5 == 0) {
      // Direction of the kill bearing, worked out once per pass and shared by every marks call.
      class_243 kd = BatchDUtil.fromBearing(s.kill);
      // Every fifth tick, each fighter within 16 gets ground marks. Only foes of type class_3222
      // also get the compass label, and only on ticks divisible by 10.
      for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 16)) {
        if (!BatchDUtil.fighter(e)) continue;
        marks(level, e, kd);
        if (now % 10 == 0 && e instanceof class_3222 sp
            && BatchDUtil.foe(rt.p, e))
          Tags.showTo(sp, e, K_COMPASS,
              "KILL FROM " + dir(s.kill) + " / LUCKY FROM " + dir(s.kill + 180), 0xFFFFC94A, 15);
      }
      marks(level, rt.p, kd);
    }
  }

  /**
   * Ends the sphere on timeout, when method_31481 reports true for the hurtbox, or when
   * unsummoned. Otherwise it drops a watched enemy that died or strayed beyond 12, moves the
   * hurtbox along with the user, and draws the ball and, while an enemy is watched, the arrow.
   */
  static void sphereTick(StandRuntime rt, State s, int now, class_3218 level) {
    if (now >= s.sphereUntil || s.sphere.method_31481() || !rt.summoned) {
      popSphere(rt);
      return;
    }
    if (s.sphereOn != null && (!s.sphereOn.method_5805() || s.sphereOn.method_5739(rt.p) > 12))
      s.sphereOn = null;                              // lost them: the sphere holds its watch
    // The position is worked out again every tick from the current facing, so the sphere swings
    // round with the user's look.
    class_243 c = spherePos(rt);
    BatchDUtil.moveHurtbox(s.sphere, c);
    class_243 mid = c.method_1031(0, 0.35, 0);
    if (now % 2 == 0) {
      for (int i = 0; i < 6; i++) {                  // a spinning ball
        // Six points 60 degrees apart at radius 0.45, turning 0.3 radians per tick.
        double a = i * Math.PI / 3 + now * 0.3;
        level.method_14199(JADE, mid.field_1352 + Math.cos(a) * 0.45, mid.field_1351 + Math.sin(a) * 0.45, mid.field_1350,
            1, 0, 0, 0, 0);
      }
      if (s.sphereOn != null) {                      // the arrow to the chosen enemy
        // The arrow aims at a point 1.1 past the enemy along the kill bearing and one block up,
        // the same point followUp's blow comes from.
        class_243 spot = s.sphereOn.method_19538().method_1019(BatchDUtil.fromBearing(s.kill).method_1021(1.1))
            .method_1031(0, 1, 0);
        class_243 d = spot.method_1020(mid).method_1029();
        // Three particles at 0.15, 0.27 and 0.39 along the unit direction from the sphere's
        // middle.
        for (int i = 0; i < 3; i++)
          level.method_14199(KILL, mid.field_1352 + d.field_1352 * (0.15 + i * 0.12), mid.field_1351 + d.field_1351 * (0.15 + i * 0.12),
              mid.field_1350 + d.field_1350 * (0.15 + i * 0.12), 1, 0, 0, 0, 0);
      }
    }
    if (now % 10 == 0)
      Tags.show(s.sphere, K_SPHERE, "DRAGON'S SPHERE - WHAT STRIKES IT LANDS ON AN UNLUCKY SPOT",
          0xFFFFC94A, 15);
  }

  /**
   * side is kd turned a quarter turn in the flat plane. Three kill marks 0.45 apart sit 1.3 out
   * along kd, and mirror-image lucky marks sit on the opposite side.
   */
  static void marks(class_3218 level, class_1309 e, class_243 kd) {
    class_243 side = new class_243(-kd.field_1350, 0, kd.field_1352);
    for (int i = -1; i <= 1; i++) {
      class_243 k = kd.method_1021(1.3).method_1019(side.method_1021(i * 0.45));
      level.method_14199(KILL, e.method_23317() + k.field_1352, e.method_23318() + 0.1, e.method_23321() + k.field_1350, 1, 0, 0, 0, 0);
      level.method_14199(LUCK, e.method_23317() - k.field_1352, e.method_23318() + 0.1, e.method_23321() - k.field_1350, 1, 0, 0, 0, 0);
    }
  }

  /**
   * Copes with a null State. It zeroes every timer that tick or the hooks would act on, pops the
   * sphere, and clears the user's labels.
   */
  @Override public void onRemove(StandRuntime rt) {
    State s = (State) rt.st();
    if (s == null) return;
    if (s.fatalOn != null) Tags.clear(s.fatalOn, K_FATAL);
    s.fatalOn = null; s.fatalUntil = 0; s.slipUntil = 0; s.spinAt = 0;
    popSphere(rt);
    Tags.clear(rt.p, K_COMPASS); Tags.clear(rt.p, K_TURN); Tags.clear(rt.p, K_LINE);
  }

  // ---------------------------------------------------------------------------------------
  // Moves

  /** Heavy - Dragon Palm: an 8-tick hard punch. */
  static final class DragonPalm extends Move {
    DragonPalm() {
      super("Dragon Palm", 90);
      stamina = 8;
      info = "8-tick windup, 3.2 reach: 3.6 dmg + 14 stun, knocked back (5.8 and +6 stun from their KILL direction). Whiff = 12 recovery";
    }
    /**
     * Only starts the windup. The blow itself lands in tick at t == 8.
     */
    @Override public boolean start(StandRuntime rt) {
      rt.anim(3);
      rt.windup(8);
      return true;
    }
    @Override public boolean tick(StandRuntime rt, int t) {
      // One ray check at tick 8 with 3.2 reach. Only the first entity found is struck.
      if (t == 8) {
        rt.anim(4);
        class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.2, 0.7);
        boolean landed = false;
        if (e != null) {
          class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
          Hit h = Hit.of(rt.p, e, 3.6f).stun(14).push(BatchDUtil.safePush(e, dir, 1.3))
              .dir(dir).flags(1);
          // Recovery is skipped only when Combat.hit reports the blow landed. A missing target and
          // a refused hit both cost 12 ticks.
          if (landed = Combat.hit(h))
            rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.8f);
        }
        if (!landed) rt.recover(12);
      }
      // Stays active through tick 13, leaving frames after the strike.
      return t < 14;
    }
  }

  /** Signature - Dragon's Sphere. Pressed again: strike through at the watched enemy. */
  static final class DragonSphere extends Move {
    DragonSphere() {
      super("Dragon's Sphere", 110);
      resourceCost = 20;
      info = "20 Fortune: the dragon becomes a sphere beside you for 3s, its arrow pointing at the enemy you look at (10 blocks; else the nearest). Z again: your fist goes in and, after 5 ticks of a red mark on their unlucky spot, comes out of it - 3 dmg + 12 stun from their KILL direction (4.8). It is neutral: an enemy within 10 who strikes the sphere comes out of YOUR unlucky spot instead (2.5 from your KILL direction), and it pops";
    }
    @Override public boolean canStart(StandRuntime rt) {
      if (rt.resource < 20) return BatchDUtil.refuse(rt, Slot.SIGNATURE, "Needs 20 Fortune");
      return true;
    }
    /**
     * Pays first, then removes any earlier sphere. The watched enemy is findTarget's pick within
     * 10, or else the nearest foe within 10, and it may be none.
     */
    @Override public boolean start(StandRuntime rt) {
      rt.spendResource(20);
      State s = (State) rt.st();
      popSphere(rt);
      class_1309 e = BatchDUtil.findTarget(rt, 10, 35);
      if (e == null) e = BatchDUtil.nearestFoe(rt, rt.p.method_19538(), 10);
      s.sphereOn = e;
      // A life of 60 ticks. The NPC custom rule gets the creation tick back as sphereUntil - 60.
      s.sphereUntil = rt.now() + 60;
      // A 0.55 hurtbox whose strike callback goes to sphereStruck.
      s.sphere = BatchDUtil.hurtbox(rt, spherePos(rt), 0.55f,
          (by, tags) -> sphereStruck(rt, by));
      rt.anim(7);
      rt.sound(class_3417.field_19167, 0.8f, 1.6f);
      // start returns false. From here the sphere lives in State, run by sphereTick.
      return false;
    }
    @Override public String label(int hudFlags) {
      return (hudFlags & 1) != 0 ? "Strike Through" : name;
    }
    @Override public boolean followUp(StandRuntime rt) {
      State s = (State) rt.st();
      // With no sphere the press does nothing, so the first press of the slot forms the sphere
      // through start.
      if (s.sphere == null) return false;
      // Read before popSphere clears sphereOn. The sphere is spent even if the checks below deny
      // the strike.
      class_1309 e = s.sphereOn;
      popSphere(rt);
      if (e == null || !e.method_5805() || e.method_5739(rt.p) > 12) {
        rt.deny("The arrow points at no one"); return true;
      }
      rt.anim(2);
      // kd is fixed now for the warning particles, but the blow at tick 5 reads the bearing again,
      // so a turn in between moves the strike but not the warnings.
      class_243 kd = BatchDUtil.fromBearing(s.kill);
      Tags.show(e, K_FATAL, "UNLUCKY SPOT", 0xFFFF5A5A, 8);
      for (int i = 1; i <= 4; i++)               // the warning on their unlucky spot
        rt.schedule(i, () -> {
          if (e.method_5805()) rt.level().method_14199(KILL, e.method_23317() + kd.field_1352 * 1.1, e.method_23318() + 1,
              e.method_23321() + kd.field_1350 * 1.1, 4, 0.1, 0.2, 0.1, 0);
        });
      rt.schedule(5, () -> {
        // Gives up if either fighter died or the user's runtime was replaced in the meantime.
        if (!e.method_5805() || !rt.p.method_5805() || StandManager.get(rt.p) != rt) return;
        State st = (State) rt.st();
        class_243 from = e.method_19538().method_1019(BatchDUtil.fromBearing(st.kill).method_1021(1.1));
        // Base 3 damage. Coming from the kill side, it matches the text's 4.8 after fatalDamage:
        // min(4.8, 5.5, 6).
        Hit h = Hit.of(rt.p, e, 3.0f).stun(12).push(0.6).dir(e.method_19538().method_1020(from))
            .flags(1);
        h.origin = from;                          // the blow comes from their kill side
        Combat.hit(h);
        rt.level().method_14199(class_2398.field_11205, from.field_1352, from.field_1351 + 1, from.field_1350, 10,
            0.2, 0.2, 0.2, 0.2);
        rt.soundAt(e.method_19538(), class_3417.field_14840, 1f, 0.8f);
      });
      rt.sound(class_3417.field_14550, 0.5f, 1.8f);
      return true;
    }
  }

  /**
   * Sits 1.3 out to one side, perpendicular to the flat look, 0.5 forward and 0.6 up from the
   * user's position.
   */
  static class_243 spherePos(StandRuntime rt) {
    class_243 f = rt.flatLook();
    class_243 right = new class_243(-f.field_1350, 0, f.field_1352);
    return rt.p.method_19538().method_1019(right.method_1021(1.3)).method_1019(f.method_1021(0.5)).method_1031(0, 0.6, 0);
  }

  /**
   * With no sphere it only resets the fields, so callers can call it without checking first.
   */
  static void popSphere(StandRuntime rt) {
    State s = (State) rt.st();
    if (s.sphere != null) {
      Tags.clear(s.sphere, K_SPHERE);
      BatchDUtil.removeHurtbox(s.sphere);
    }
    s.sphere = null; s.sphereOn = null; s.sphereUntil = 0;
  }

  /**
   * Ignores strikes once the sphere is gone or the runtime was replaced, and strikes from non-foes
   * or from more than 10 away. A strike that counts pops the sphere and, one tick later, hits the
   * user from their own kill side.
   */
  static void sphereStruck(StandRuntime rt, class_1309 by) {
    State s = (State) rt.st();
    if (s.sphere == null || StandManager.get(rt.p) != rt) return;
    if (!BatchDUtil.foe(rt.p, by) || by.method_5739(rt.p) > 10) return;
    popSphere(rt);
    // from is fixed at strike time, so a compass turn during the one-tick delay does not move the
    // blow.
    class_243 from = rt.p.method_19538().method_1019(BatchDUtil.fromBearing(s.kill).method_1021(1.1));
    rt.schedule(1, () -> {
      if (!rt.p.method_5805() || !by.method_5805()) return;
      // Credited to the striker. With its origin on the user's kill side, onIncoming's rule raises
      // it to min(4.0, 5.0, 6) = 4.0 and adds 4 stun.
      Hit h = Hit.of(by, rt.p, 2.5f).stun(10).push(0.5)
          .dir(rt.p.method_19538().method_1020(from)).flags(1);
      h.origin = from;
      Combat.hit(h);
      rt.level().method_14199(KILL, from.field_1352, from.field_1351 + 1, from.field_1350, 10, 0.2, 0.3, 0.2, 0);
      Tags.show(rt.p, K_FATAL, "THROUGH THE SPHERE", 0xFFFF5A5A, 20);
    });
  }

  /** Special 1 - Feng Shui Throw: a grab that throws them so you stand on their KILL side. */
  static final class FengShuiThrow extends Move {
    FengShuiThrow() {
      super("Feng Shui Throw", 140);
      stamina = 8;
      info = "7-tick reach for a grab (2.8): 2 dmg + 14 stun through guard, and they're thrown round so that you stand on their KILL side - your next blow on them within 1.5s is fatal. Whiff = 12 recovery";
    }
    @Override public boolean start(StandRuntime rt) {
      rt.anim(9);
      rt.windup(7);
      return true;
    }
    @Override public boolean tick(StandRuntime rt, int t) {
      if (t < 7 && t % 2 == 0) {     // jade beads turning the air
        class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6));
        rt.level().method_14199(JADE, at.field_1352, at.field_1351 + 1, at.field_1350, 3, 0.2, 0.2, 0.2, 0);
      }
      if (t == 7) {
        rt.anim(17);
        // Grab check at tick 7 with 2.8 reach. The hit carries flags 33.
        class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 2.8, 0.6);
        // landed is false when there is no target, so e is non-null in the else branch.
        boolean landed = e != null && Combat.hit(Hit.of(rt.p, e, 2f).stun(14)
            .flags(33));
        if (!landed) rt.recover(12);
        else if (e.method_5805()) {
          State s = (State) rt.st();
          // Throw them around their kill axis: you on their KILL side, they face you.
          class_243 want = rt.p.method_19538().method_1020(BatchDUtil.fromBearing(s.kill).method_1021(2.0));
          class_243 at = BatchDUtil.standAt(rt.level(), want);
          // Only one sight check, from the user. If it fails the target stays where it is but
          // still gets the 30-tick mark.
          if (at != null && Hitbox.los(rt.level(), rt.p.method_33571(), at.method_1031(0, 1, 0), rt.p)) {
            BatchDUtil.place(e, at, rt.p.method_19538());
            rt.level().method_14199(class_2398.field_11204, at.field_1352, at.field_1351 + 0.2, at.field_1350,
                8, 0.3, 0.1, 0.3, 0.02);
          }
          setFatal(rt, e, 30);
          rt.soundAt(e.method_19538(), class_3417.field_14999, 1f, 0.7f);
        }
      }
      // Active through tick 11.
      return t < 12;
    }
  }

  /** Special 2 - The Hour Turns: pin the needle where you want it. */
  static final class HourTurns extends Move {
    HourTurns() {
      super("The Hour Turns", 200);
      selfOnly = true;
      resourceCost = 20;
      info = "20 Fortune: the compass spins for 0.8s and turns a quarter - the way that puts the nearest enemy (16 blocks) closer to having you on their KILL side. The new bearing is shown to everyone as it spins. The next natural turn comes 10s after";
    }
    @Override public boolean canStart(StandRuntime rt) {
      if (rt.resource < 20) return BatchDUtil.refuse(rt, Slot.SPECIAL_2, "Needs 20 Fortune");
      return true;
    }
    /**
     * ensure comes first because both candidate bearings are computed from kill.
     */
    @Override public boolean start(StandRuntime rt) {
      DragonsDream.ensure(rt);
      rt.spendResource(20);
      State s = (State) rt.st();
      class_1309 e = BatchDUtil.nearestFoe(rt, rt.p.method_19538(), 16);
      // Candidates a quarter turn either way. Example: kill 0 gives 90 and 270.
      double cw = (s.kill + 90) % 360, ccw = (s.kill + 270) % 360;
      double pick = cw;
      if (e != null) {
        // want is the bearing from the foe to the user, where the user already stands. The closer
        // candidate wins, a tie goes to +90, and with no foe +90 is used. Example: kill 0, want
        // 250: 160 from 90 and 20 from 270, so 270.
        double want = BatchDUtil.bearing(rt.p.method_19538().method_1020(e.method_19538()));
        pick = BatchDUtil.angleBetween(cw, want) <= BatchDUtil.angleBetween(ccw, want) ? cw : ccw;
      }
      s.spinTo = pick;
      // The bearing changes only when tick reaches spinAt, SPIN_TELL ticks from now.
      s.spinAt = rt.now() + SPIN_TELL;
      Tags.show(rt.p, K_TURN, "THE HOUR TURNS > KILL " + dir(pick), 0xFFFFC94A, 20);
      rt.anim(7);
      rt.sound(class_3417.field_19167, 1f, 1.2f);
      return false;
    }
  }

  /** Defensive - Lucky Turn: a short compass-slip window. */
  static final class LuckyTurn extends Move {
    LuckyTurn() {
      super("Lucky Turn", 110);
      info = "10-tick window: the next non-ultimate hit deals half, and if it came from within 4.5 you pivot onto the attacker's KILL side (when there's footing): your next blow on them within 1.2s is fatal. Whiff = 14 recovery";
    }
    /**
     * Resetting ActionData starts flag false for this use. The slip window is 10 ticks from now.
     */
    @Override public boolean start(StandRuntime rt) {
      ActionData.reset(rt);
      State s = (State) rt.st();
      s.slipUntil = rt.now() + 10; s.slipHit = false;
      rt.anim(6);
      rt.sound(class_3417.field_26980, 1f, 1.4f);
      return true;
    }
    @Override public boolean tick(StandRuntime rt, int t) {
      // Ring drawn at ticks 0, 3, 6 and 9.
      if (t % 3 == 0 && t <= 10) {
        class_243 c = rt.p.method_19538();
        for (int i = 0; i < 6; i++) {
          double a = i * Math.PI / 3 + t * 0.4;
          rt.level().method_14199(JADE, c.field_1352 + Math.cos(a) * 1.2, c.field_1351 + 0.2, c.field_1350 + Math.sin(a) * 1.2,
              1, 0, 0, 0, 0);
        }
      }
      // Tick 11 is the last call, since tick returns false from it. Recovery is charged only when
      // no hit was slipped.
      if (t == 11 && !ActionData.of(rt).flag) rt.recover(14);
      return t <= 10;
    }
    /**
     * Closes the window even when the move ends early.
     */
    @Override public void end(StandRuntime rt, boolean interrupted) {
      ((State) rt.st()).slipUntil = 0;
    }
  }

  /** Mobility - Compass Step: a dash, faster toward your LUCKY direction. */
  static final class CompassStep extends Move {
    CompassStep() {
      super("Compass Step", 60);
      stamina = 10;
      info = "Dash about 5 blocks where you look; toward your LUCKY direction (within 45 degrees), about 7";
    }
    @Override public boolean start(StandRuntime rt) {
      DragonsDream.ensure(rt);
      State s = (State) rt.st();
      ActionData d = ActionData.reset(rt);
      d.dir = rt.flatLook();
      // Fixed at start: true when the look is within 45 degrees of the lucky bearing. This choice
      // sets both the speed and the particle.
      d.flag = BatchDUtil.angleBetween(BatchDUtil.bearing(d.dir), s.kill + 180) <= 45;
      rt.anim(20);
      rt.sound(class_3417.field_14706, 0.6f, 1.8f);
      return true;
    }
    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      if (t <= 5 && d.dir != null) {
        double sp = d.flag ? 1.3 : 0.95;
        // Flat velocity is set for ticks 0 to 5. The vertical part is capped at zero, so the dash
        // never lifts the user but still lets them fall.
        rt.velocity(new class_243(d.dir.field_1352 * sp, Math.min(0, rt.p.method_18798().field_1351), d.dir.field_1350 * sp));
        if (t % 2 == 0)
          rt.level().method_14199(d.flag ? LUCK : JADE, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
              3, 0.2, 0.05, 0.2, 0);
      }
      return t < 6;
    }
  }

  /** Ultimate - Dragon's Verdict: the line is drawn first, struck second. */
  static final class DragonsVerdict extends Move {
    DragonsVerdict() {
      super("Dragon's Verdict", 800);
      resourceCost = 60;
      info = "60 Fortune: the dragon draws a red line 10 blocks from you toward the enemy you look at (or straight ahead) for 0.7s - it's fixed once drawn. Then you strike down the whole line: 7 dmg + 18 stun to everyone still on it. Step off the line to dodge";
    }
    @Override public boolean canStart(StandRuntime rt) {
      if (rt.resource < 60) return BatchDUtil.refuse(rt, Slot.ULTIMATE, "Needs 60 Fortune");
      return true;
    }
    /**
     * Pays, then fixes the line: it starts 0.9 above the user and points flat toward findTarget's
     * pick, or along the look.
     */
    @Override public boolean start(StandRuntime rt) {
      rt.spendResource(60);
      ActionData d = ActionData.reset(rt);
      class_1309 e = BatchDUtil.findTarget(rt, 12, 25);
      class_243 from = rt.p.method_19538().method_1031(0, 0.9, 0);
      class_243 dir = e != null ? e.method_19538().method_1031(0, 0.9, 0).method_1020(from) : rt.flatLook();
      dir = new class_243(dir.field_1352, 0, dir.field_1350);
      // A target almost straight above or below leaves a near-zero flat vector, so the look is
      // used instead.
      if (dir.method_1027() < 1e-4) dir = rt.flatLook();
      // Kept in ActionData so tick draws and strikes the same line however the user or target
      // moves.
      d.point = from; d.dir = dir.method_1029(); d.target = e;
      rt.anim(3);
      rt.windup(VERDICT_TELL);
      Tags.show(rt.p, K_LINE, "DRAGON'S VERDICT", 0xFFFF5A5A, 20);
      if (e != null) Tags.show(e, K_LINE, "FATAL LINE - STEP OFF IT", 0xFFFF5A5A, VERDICT_TELL + 2);
      rt.sound(class_3417.field_14671, 0.5f, 1.6f);
      return true;
    }
    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      if (d.point == null || d.dir == null) return false;
      // The end is checked against blocks each tick, up to 10 out.
      class_243 end = d.point.method_1019(d.dir.method_1021(10));
      class_243 wall = Hitbox.blockHit(rt.level(), d.point, d.dir, 10, rt.p);
      if (wall != null) end = wall;
      if (t < VERDICT_TELL) {
        if (t % 2 == 0) {            // the taut line on the ground
          double len = end.method_1022(d.point);
          // Particles every 0.5 from 1 to len, dropped 0.8 to lie near the ground.
          for (double k = 1; k <= len; k += 0.5) {
            class_243 p = d.point.method_1019(d.dir.method_1021(k));
            rt.level().method_14199(KILL, p.field_1352, p.field_1351 - 0.8, p.field_1350, 1, 0.02, 0, 0.02, 0);
          }
        }
        return true;
      }
      if (t == VERDICT_TELL) {
        rt.anim(4);
        // Everyone in a 0.9 capsule along the line at tick VERDICT_TELL is hit. Flags 65 make
        // onOutgoing skip the compass, so it is a flat 7 damage and 18 stun.
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, d.point, d.dir,
            end.method_1022(d.point), 0.9)) {
          Hit h = Hit.of(rt.p, e, 7f).stun(18).push(BatchDUtil.safePush(e, d.dir, 1.5)).dir(d.dir)
              .flags(65);
          h.origin = d.point;
          Combat.hit(h);
          rt.level().method_14199(KILL, e.method_23317(), e.method_23318() + 1, e.method_23321(), 20, 0.3, 0.5, 0.3, 0);
        }
        // The user then dashes along the line, at most the line length minus 1 and at most what
        // safeDistance allows within 8. If that is 1 or less, no move.
        double go = Math.min(end.method_1022(d.point) - 1,
            BatchDUtil.safeDistance(rt.level(), rt.p.method_19538(), d.dir, 8));
        if (go > 1) {
          class_243 to = BatchDUtil.standAt(rt.level(), rt.p.method_19538().method_1019(d.dir.method_1021(go)));
          if (to != null) BatchDUtil.place(rt.p, to, to.method_1019(d.dir));
        }
        rt.sound(class_3417.field_14706, 1.4f, 0.6f);
        rt.sound(class_3417.field_14550, 1f, 1f);
        if (d.target != null) Tags.clear(d.target, K_LINE);
        Tags.clear(rt.p, K_LINE);
      }
      // Active through tick 19.
      return t < 20;
    }
    /**
     * Clears the labels here too, covering an interruption before tick VERDICT_TELL.
     */
    @Override public void end(StandRuntime rt, boolean interrupted) {
      ActionData d = ActionData.of(rt);
      if (d.target != null) Tags.clear(d.target, K_LINE);
      Tags.clear(rt.p, K_LINE);
    }
  }

  // --- NPC playbook ----------------------------------------------------------------------

  /** Which side of the target the NPC stands on:
      1 = their kill side (fatal), -1 = lucky, 0 = neutral. */
  static int npcSide(Ctx c) {
    // 0 with no target. Otherwise zone taken from the NPC's own position around the target.
    if (c.target == null) return 0;
    State s = (State) c.st();
    return zone(s.kill, c.target, c.me.method_19538());
  }

  /**
   * The weights favour jabs and heavies from the fatal side, the throw when not on the kill side,
   * and the Hour only from the lucky side with the signature not ready.
   */
  @Override public Playbook playbook() {
    return new Playbook("Keep to the enemy's kill side and off your own: step round onto it, "
        + "throw them onto it, turn the hour when the needle is against you, and draw the "
        + "verdict line when they're stuck")
        .range(2.6).mobility(0.45f)
        .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(1))
        .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(3).when(c -> npcSide(c) == 1).note("fatal side"))
        .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).after(Slot.JAB, 14))
        .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(5).when(c -> npcSide(c) == 1
            || c.targetStunned()))
        .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 10).weight(5)
            .when(c -> ((State) c.st()).sphere == null).note("form the sphere"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(0, 2.7).weight(5).when(c -> npcSide(c) != 1)
            .note("throw them round"))
        // turning the hour when the needle is against me
        .opt(Opt.tap(Slot.SPECIAL_2).range(0, 16).noLos().weight(4)
            .when(c -> npcSide(c) == -1 && !c.ready(Slot.SIGNATURE)).note("turn the hour"))
        .opt(Opt.tap(Slot.DEFENSIVE).counter())
        .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.ULTIMATE).range(2.5, 10).weight(10)
            .when(c -> c.targetLockedFor(14) || c.targetStunned() || c.targetHp() < 0.5f))
        // The payoff: follow the sphere into them.
        .custom(c -> {
          // Follows up once the sphere watches the current target and at least 4 ticks have passed
          // since it was formed.
          State s = (State) c.st();
          if (s.sphere != null && s.sphereOn == c.target
              && c.now - (s.sphereUntil - 60) >= 4) {
            c.followUp(Slot.SIGNATURE);
            return true;
          }
          // Otherwise: walk yourself onto the kill side when you're on the other one.
          if (!c.busy() && c.target != null && c.dist <= 6) {
            // Only from the lucky side, and at most once per 30 ticks through the dd_walk memory.
            // The goal is 2.4 out along the kill bearing from the target.
            if (npcSide(c) == -1 && c.memInt("dd_walk") < c.now) {
              class_243 spot = c.target.method_19538().method_1019(BatchDUtil.fromBearing(s.kill).method_1021(2.4));
              c.goTo(spot, 14);
              c.memInt("dd_walk", c.now + 30);
              return true;
            }
          }
          return false;
        });
  }
}
