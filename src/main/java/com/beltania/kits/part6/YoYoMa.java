/*
 * Runs a stand kit whose stand can be sent to follow one enemy, keeping behind them while it
 * drools acid pools, slaps and spits from behind, and can be shoved home. The per-user State
 * carries everything between calls: the served target and the stand's position, its hurtbox, the
 * pool list and the per-entity acid stacks. tick drives the timed parts each server tick:
 * serveTick moves the stand while serving, then pools arm, expire, spring and bite, then acid
 * decays, slows and deals damage over time. The moves and the NPC playbook both read that same
 * State through serving and watched, so a move can switch between hitting from the user and
 * hitting from the stand. onRemove undoes every slow, tag, puddle and hurtbox that the State still
 * owns.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Each kit instance is shared. Per-user data lives only in the State object made by newState and
 * reached through rt.st().
 */
public class YoYoMa extends StandKit {
  // ====== tuning ======
  static final float BACK_SPIT_DMG = 1.6F;
  /**
   * Damage per acid stack, dealt once every 20 ticks. At 3 stacks each tick of damage is 0.2 * 3 =
   * 0.6.
   */
  static final float ACID_DOT = 0.2F;
  /**
   * Movement-speed penalties for 2 stacks and for 3 stacks. A single stack applies a modifier of
   * 0.
   */
  static final double ACID_SLOW_2 = 0.10, ACID_SLOW_3 = 0.18;
  static final class_2390 DROOL = new class_2390(new Vector3f(0.65F, 0.85F, 0.25F), 0.9F);
  static final class_2390 FIZZ = new class_2390(new Vector3f(0.85F, 0.95F, 0.45F), 0.6F);
  /**
   * One modifier id is shared by every slowed entity, so mod and unmod always replace or remove
   * the same entry.
   */
  static final class_2960 ACID_SLOW = BatchDUtil.id("yoyoma_acid_slow");

  /**
   * Tag keys for the floating labels. Each key has one slot per entity, so showing a key again
   * overwrites the label already there.
   */
  static final String K_SERVE = "ym_serve", K_BOX = "ym_box", K_ACID = "ym_acid", K_MOUTH = "ym_mouth", K_SPIT = "ym_spit";
  /**
   * The values are in ticks except REBUFFS, which counts blows. SERVE_TICKS of 150 is 7.5 s at the
   * 20 ticks per second assumed by serveTick's 1.5F / 20F income. ARM is the delay before a new
   * pool becomes live.
   */
  static final int SERVE_TICKS = 150, REBUFFS = 4, DRIP_EVERY = 30, POOL_TICKS = 160, TRAP_TICKS = 300, ARM = 12,
      MOUTH_TELL = 14;
  static final double MOUTH_R = 4.5;

  /**
   * An acid puddle on the floor: centre c, radius r, live from armedAt until until. A trap pool
   * springs once, then bites like any other pool.
   */
  static final class Pool {
    final class_243 c;
    final double r;
    /**
     * These are absolute tick times from rt.now(), not durations.
     */
    final int armedAt, until;
    final boolean trap;
    /**
     * Set only for trap pools, on the first foe that enters. After that the pool behaves like a
     * drip pool.
     */
    boolean sprung;
    /**
     * Holds the scene blocks placed by BatchDUtil.puddle. It stays empty until the pool arms, and
     * it must be handed to SceneDressing.remove whenever the pool is dropped.
     */
    final List<class_8113> look = new ArrayList<>();
    final Map<class_1309, Integer> nextBite = new HashMap<>(); // per-entity time of the next bite

    Pool(class_243 c, double r, int armedAt, int until, boolean trap) {
      this.c = c;
      this.r = r;
      this.armedAt = armedAt;
      this.until = until;
      this.trap = trap;
    }
  }

  /**
   * Acid on one entity. stacks runs from 1 to 3. decayAt drops one stack each time it passes and
   * is pushed back 60 ticks by every new application. nextDot is the time of the next damage tick.
   */
  static final class Acid {
    int stacks, decayAt, nextDot;
  }

  /**
   * The whole per-user state. served and pos are either both set (serving) or both cleared by
   * endServing.
   */
  static final class State {
    class_1309 served;
    int serveUntil;
    class_243 pos;
    int rebuffs;
    BatchDUtil.Hurtbox box;
    int nextDrip;
    final List<Pool> pools = new ArrayList<>();
    final Map<class_1309, Acid> acid = new HashMap<>();
    /**
     * trayUntil is the last tick of an open Tray Block window. trayHit makes the window absorb
     * only one hit.
     */
    int trayUntil;
    boolean trayHit;
  }

  public YoYoMa() {
    super("yo_yo_ma", "Yo-Yo Ma");
    rig = RigFamily.HUMANOID;
    grounded = true;
    modelScale = 1.1F;
    palette = new int[] { 0x6E7B4A, 0xD8CFA8, 0x9BCB3C, 0xE9F7C0 };
    resourceName = "Courtesy";
    resourceColor = 0xFF9BCB3C;
    resourceHow = "Courtesy builds from service: +1.5/s while Yo-Yo Ma attends an enemy, +3 each time acid gets on someone, "
        + "+5 when a saliva trap springs. At Your Service 15, Saliva Trap 15, Bottomless Mouth 55.";

    extraName = "Acid";
    role = "Automatic saboteur / attrition";
    canonStats = "CDAADC";
    user = "D an G";
    part = 6;
    plan = "Send your servant to attend them - it drools acid where they stand and slaps them from behind while you work from range - and cash the acid in with your own blows.";

    // LMB: Servile Slaps. While Yo-Yo Ma attends someone who is NOT watching it,
    // it slaps them from behind. 4 rebuffs send it home.
    set(Slot.JAB, new Slaps());
    // Gulp Smash: consumes every acid stack on the target.
    set(Slot.HEAVY, new GulpSmash());
    set(Slot.SIGNATURE, new AtYourService());
    set(Slot.SPECIAL_1, new SalivaTrap());
    set(Slot.SPECIAL_2, new AcidSpit());
    set(Slot.DEFENSIVE, new TrayBlock());
    set(Slot.MOBILITY, new ErrandRun());
    set(Slot.ULTIMATE, new BottomlessMouth());
  }

  @Override
  public Object newState() {
    return new State();
  }

  // ===================== service =====================

  static boolean serving(StandRuntime rt) {
    // Serving needs both a target and a stand position. endServing clears both together.
    State s = (State) rt.st();
    return s.served != null && s.pos != null;
  }

  /** is the served one watching it? */
  static boolean watched(StandRuntime rt) {
    // The served target "watches" the stand when the direction from their eyes to the stand's
    // chest lies within the 0.6 dot-product cone of their look, which is about 53 degrees off
    // centre, and nothing blocks sight. Slaps, spit, drips and the playbook all branch on this.
    State s = (State) rt.st();
    if (!serving(rt))
      return false;
    class_1309 e = s.served;
    class_243 eye = e.method_33571();
    // This is the vector from the target's eyes to a point 1.3 above the stand's feet.
    class_243 to = s.pos.method_1031(0, 1.3, 0).method_1020(eye);
    // If the eyes sit almost on that point, the direction is undefined. Counting it as watched
    // keeps the stand from attacking.
    if (to.method_1027() < 1e-4)
      return true;
    return e.method_5720().method_1026(to.method_1029()) > 0.6
        && Hitbox.los(rt.level(), eye, s.pos.method_1031(0, 1.3, 0), rt.p);
  }

  /** where the stand is: its serving spot, or just ahead of the user. */
  static class_243 standPos(StandRuntime rt) {
    // Moves that work "wherever the stand is" use this: the serving spot, or else 0.9 ahead of the
    // user on the horizontal look direction.
    State s = (State) rt.st();
    if (serving(rt))
      return s.pos;
    return rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.9));
  }

  static void startServing(StandRuntime rt, class_1309 e) {
    // Starting to serve always ends any current service first, so the old target's tag and the old
    // hurtbox are removed before new ones are made.
    State s = (State) rt.st();
    endServing(rt, null);
    s.served = e;
    s.serveUntil = rt.now() + SERVE_TICKS;
    s.rebuffs = 0;
    s.nextDrip = rt.now() + DRIP_EVERY;
    // The stand begins from where the summoned stand entity stands. If there is none, it begins at
    // the user.
    s.pos = rt.stand != null ? rt.stand.method_19538() : rt.p.method_19538();
    // The hurtbox takes blows in the stand's place. Every hit on it, from anyone, counts as a
    // rebuff.
    s.box = BatchDUtil.hurtbox(rt, s.pos, 1.2F, (by, tags) -> rebuff(rt, by));
    if (rt.stand != null)
      rt.stand.setRemote(s.pos);
    Tags.show(e, K_SERVE, "AT YOUR SERVICE", 0xFF7CFF7C, 20);
    BatchDUtil.tell(e, "A servant is attending you - shove it away (" + REBUFFS
        + " blows) or go after whoever sent it");
  }

  static void endServing(StandRuntime rt, String why) {
    // Safe to call when nothing is being served. onDesummon, onRemove and startServing all call it
    // without checking first.
    State s = (State) rt.st();
    if (s.served != null)
      Tags.clear(s.served, K_SERVE);
    if (s.box != null) {
      // A non-null reason is shown briefly on the hurtbox just before it is removed. A null reason
      // clears the label silently.
      if (why != null)
        Tags.show(s.box, K_BOX, why, 0xFF7CFF7C, 20);
      else
        Tags.clear(s.box, K_BOX);
      BatchDUtil.removeHurtbox(s.box);
    }
    s.box = null;
    s.served = null;
    s.pos = null;
    // The stand is recalled only if it still exists and is detached.
    if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
      rt.stand.setRemote(null); // send it home
  }

  static void rebuff(StandRuntime rt, class_1309 by) {
    State s = (State) rt.st();
    // The hurtbox callback can outlive this runtime. Checking that StandManager still maps the
    // player to this rt drops blows meant for an old runtime.
    if (!serving(rt) || StandManager.get(rt.p) != rt)
      return;
    s.rebuffs++;
    // The stand is knocked horizontally directly away from whoever hit it. If the hitter stands on
    // the stand's spot, the vector is near zero and the stand doesn't move.
    class_243 away = new class_243(s.pos.field_1352 - by.method_23317(), 0, s.pos.field_1350 - by.method_23321());
    if (away.method_1027() > 1e-4) {
      class_3218 level = rt.level();
      // The push distance is at most 1.5 and is shortened by safeDistance. The landing point is
      // lifted 0.5 before floor snaps it onto the ground.
      double d = BatchDUtil.safeDistance(level, s.pos, away, 1.5);
      s.pos = BatchDUtil.floor(level, s.pos.method_1019(away.method_1029().method_1021(d)).method_1031(0, 0.5, 0));
    }
    rt.soundAt(s.pos, class_3417.field_15095, 1.2F, 0.6F);
    rt.level().method_14199(DROOL, s.pos.field_1352, s.pos.field_1351 + 1.2, s.pos.field_1350, 8, 0.3, 0.4, 0.3, 0);
    // The fourth blow ends service and holds the signature on cooldown for at least 160 ticks. For
    // example, after the first blow the label reads "3 MORE BLOWS".
    if (s.rebuffs >= REBUFFS) {
      endServing(rt, "SENT AWAY");
      BatchDUtil.atLeast(rt, Slot.SIGNATURE, 160);
      BatchDUtil.tell(rt.p, "Your servant was sent away");
    } else if (s.box != null)
      Tags.show(s.box, K_BOX, (REBUFFS - s.rebuffs) + " MORE BLOWS TO SEND IT AWAY", 0xFF7CFF7C, 30);
  }

  // ===================== acid =====================

  static int stacks(StandRuntime rt, class_1309 e) {
    // An entity with no Acid entry has 0 stacks. This is also what consumeAcid leaves behind.
    Acid a = ((State) rt.st()).acid.get(e);
    return a == null ? 0 : a.stacks;
  }

  static void addAcid(StandRuntime rt, class_1309 e, int n) {
    // Acid only ever lands on foes, and zero or negative amounts are ignored.
    if (!BatchDUtil.foe(rt.p, e) || n <= 0)
      return;
    State s = (State) rt.st();
    Acid a = s.acid.computeIfAbsent(e, k -> new Acid());
    int before = a.stacks;
    // Stacks are capped at 3. With 2 stacks, adding 2 gives 3, not 4.
    a.stacks = Math.min(3, a.stacks + n);
    a.decayAt = rt.now() + 60;
    // A fresh application starts damage 20 ticks later. A damage tick already pending is kept, so
    // reapplying can't delay it.
    if (a.nextDot < rt.now())
      a.nextDot = rt.now() + 20;
    // Courtesy is paid only when the count actually rises. Reapplying at 3 stacks refreshes decay
    // but pays nothing.
    if (a.stacks > before)
      rt.addResource(3);
    Tags.show(e, K_ACID, "ACID x" + a.stacks, 0xFF7CFF7C, 25);
    rt.level().method_14199(FIZZ, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 6, 0.3, 0.2, 0.3, 0.02);
    rt.soundAt(e.method_19538(), class_3417.field_19198, 0.4F, 1.8F);
  }

  static int consumeAcid(StandRuntime rt, class_1309 e) {
    // Removes the entry entirely and returns how many stacks were on it, or 0. Gulp Smash uses
    // this to spend acid.
    State s = (State) rt.st();
    Acid a = s.acid.remove(e);
    if (a == null)
      return 0;
    // The slow has to be lifted here, because tick only updates entities that still have an entry.
    BatchDUtil.unmod(e, class_5134.field_23719, ACID_SLOW);
    Tags.clear(e, K_ACID);
    return a.stacks;
  }

  // ===================== pools =====================

  static void addPool(StandRuntime rt, class_243 c, double r, int life, boolean trap) {
    // Caps live pools per kind at 3 traps and 4 drips by evicting the oldest of the same kind
    // before adding.
    State s = (State) rt.st();
    int traps = 0, drips = 0;
    for (Pool p : s.pools) {
      if (p.trap)
        traps++;
      else
        drips++;
    }
    Iterator<Pool> it = s.pools.iterator();
    // The loop runs until the count of this kind drops below the cap. For example, with 4 drips it
    // removes the first drip in list order, leaving 3, then the new drip makes 4 again.
    while (it.hasNext() && (trap ? traps >= 3 : drips >= 4)) {
      Pool p = it.next();
      if (p.trap != trap)
        continue;
      SceneDressing.remove(p.look);
      it.remove();
      if (trap)
        traps--;
      else
        drips--;
    }
    // The pool is not live until ARM ticks pass. Its lifetime counts from now, so the live time is
    // life - ARM.
    Pool p = new Pool(c, r, rt.now() + ARM, rt.now() + life, trap);
    s.pools.add(p);
  }

  // ===================== extra / hooks =====================

  @Override
  public int extra(StandRuntime rt) {
    // The HUD number is the served target's stacks while serving. Otherwise it is the highest
    // stack count on anyone, or 0.
    State s = (State) rt.st();
    if (serving(rt))
      return stacks(rt, s.served);
    int max = 0;
    for (Acid a : s.acid.values())
      max = Math.max(max, a.stacks);
    return max;
  }

  @Override
  public int hudFlags(StandRuntime rt) {
    // Bit 1 tells the moves' label methods to show their serving-mode names.
    return serving(rt) ? 1 : 0;
  }

  @Override
  public boolean exposed(StandRuntime rt) {
    // Reports the user as exposed for the whole time the stand is away serving.
    return serving(rt);
  }

  @Override
  public boolean onIncoming(StandRuntime rt, Hit hit) {
    // Tray Block softens one hit at most: the action must be running, the window open and no hit
    // taken yet.
    State s = (State) rt.st();
    if (rt.action instanceof TrayBlock && rt.now() < s.trayUntil && !s.trayHit
        && !hit.has(64) && !hit.has(4096)) {
      s.trayHit = true;
      // Marks the action so its tick skips the whiff recovery.
      ActionData.of(rt).flag = true;
      hit.damage *= 0.5F;
      rt.sound(class_3417.field_14640, 1.4F, 0.7F);
      class_1309 a = hit.attacker;
      // Counter-acid needs an attacker other than the user, within 4.5, and a hit with flag 1.
      // Slaps and Gulp Smash set that flag. The acid lands a tick later and only if the attacker
      // is still alive.
      if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) <= 4.5)
        rt.schedule(1, () -> {
          if (a.method_5805())
            addAcid(rt, a, 1);
        });
    }
    // Returning false lets the halved damage go through.
    return false; // damage still applies
  }

  @Override
  public void tick(StandRuntime rt) {
    // Order matters: serveTick can add a pool, and pools can add acid, before this same tick's
    // acid pass runs.
    State s = (State) rt.st();
    int now = rt.now();
    class_3218 level = rt.level();

    if (serving(rt))
      serveTick(rt, s, now, level);

    // ---- pools: arm, expire, spring traps and bite ----
    for (Pool p : new ArrayList<>(s.pools)) {
      if (!s.pools.contains(p))
        continue;
      if (now >= p.until) {
        SceneDressing.remove(p.look);
        s.pools.remove(p);
        continue;
      }
      // While arming, the pool only fizzes every third tick and can't hurt anyone.
      if (now < p.armedAt) {
        if (now % 3 == 0)
          level.method_14199(FIZZ, p.c.field_1352, p.c.field_1351 + 0.05, p.c.field_1350, 2, p.r * 0.4, 0.02, p.r * 0.4,
              0);
        continue;
      }
      // The puddle blocks are built on the first armed tick, so look being empty is the marker for
      // "not drawn yet".
      if (p.look.isEmpty()) {
        BatchDUtil.puddle(level, p.c, p.r, class_2246.field_10030.method_9564(), 0.03F, p.look);
        rt.soundAt(p.c, class_3417.field_15148, 0.8F, 0.6F);
      }
      if (now % 8 == 0)
        level.method_14199(FIZZ, p.c.field_1352, p.c.field_1351 + 0.08, p.c.field_1350, 2, p.r * 0.4, 0.02, p.r * 0.4, 0);
      for (class_1309 e : Hitbox.sphere(level, rt.p, p.c, p.r + 1.5)) {
        if (!BatchDUtil.foe(rt.p, e) || !BatchDUtil.inCircle(e, p.c, p.r))
          continue;
        // A trap fires on the first foe whose position lies inside the radius. It deals 1 damage,
        // stun and 2 acid, pays 5 Courtesy, and then bites like a drip pool.
        if (p.trap && !p.sprung) {
          p.sprung = true;
          Hit h = Hit.of(rt.p, e, 1).slot(Slot.SPECIAL_1).stun(6).flags(128);
          h.origin = e.method_19538();
          Combat.hit(h);
          addAcid(rt, e, 2);
          rt.addResource(5);
          Tags.show(e, K_SPIT, "HSSS - SALIVA TRAP", 0xFF7CFF7C, 20);
          rt.soundAt(e.method_19538(), class_3417.field_19198, 1.2F, 1.2F);
          // The trap's victim gets a bite time already set, so their first regular bite 20 ticks
          // later adds acid.
          p.nextBite.put(e, now + 20);
        } else {
          // A foe's first tick in a pool only starts their 20-tick timer. Acid comes at 20, 40 and
          // so on while they stay in it. Leaving doesn't clear the timer.
          Integer nb = p.nextBite.get(e);
          if (nb != null && now < nb)
            continue;
          p.nextBite.put(e, now + 20);
          // nb is null only on first contact, which is the grace tick.
          if (nb != null)
            addAcid(rt, e, 1);
        }
      }
    }

    // ---- acid: decay, DoT, slow, and it shows itself ----
    for (Map.Entry<class_1309, Acid> en : new ArrayList<>(s.acid.entrySet())) {
      // Walking a copy of the entries allows removal. The identity check skips any entry that was
      // removed or replaced by a new Acid during this pass.
      if (s.acid.get(en.getKey()) != en.getValue())
        continue;
      class_1309 e = en.getKey();
      Acid a = en.getValue();
      // Acid ends outright on death, on a change of level, or on the condition method_5799 tests.
      if (!e.method_5805() || e.method_37908() != level || e.method_5799()) {
        BatchDUtil.unmod(e, class_5134.field_23719, ACID_SLOW);
        Tags.clear(e, K_ACID);
        s.acid.remove(en.getKey());
        continue;
      }
      // Stacks drop one at a time, one every 60 ticks without a new application. So 3 stacks last
      // up to 180 ticks after the last hit.
      if (now >= a.decayAt) {
        a.stacks--;
        a.decayAt = now + 60;
        if (a.stacks <= 0) {
          BatchDUtil.unmod(e, class_5134.field_23719, ACID_SLOW);
          Tags.clear(e, K_ACID);
          s.acid.remove(en.getKey());
          continue;
        }
      }
      // The modifier is rewritten every tick from the current stacks: 3 gives -0.18, 2 gives
      // -0.10, 1 gives 0.
      BatchDUtil.mod(e, class_5134.field_23719, ACID_SLOW, a.stacks >= 3 ? -ACID_SLOW_3 : a.stacks == 2 ? -ACID_SLOW_2 : 0);
      if (now >= a.nextDot) {
        a.nextDot = now + 20;
        // Flags 4224 mark this hit apart from the direct hits. The damage scales with the stacks
        // at this moment.
        Hit h = Hit.of(rt.p, e, ACID_DOT * a.stacks).flags(4224);
        h.origin = e.method_19538();
        Combat.hit(h);
      }
      if (now % 10 == 0)
        Tags.show(e, K_ACID, "ACID x" + a.stacks, 0xFF7CFF7C, 15);
      if (now % 4 == 0)
        level.method_14199(FIZZ, e.method_23317(), e.method_23318() + 0.15, e.method_23321(), 1, 0.25, 0.05, 0.25, 0);
    }
  }

  /**
   * Runs only while serving. Each tick it checks whether service should end, pays 1.5 Courtesy per
   * second, walks the stand toward a spot behind the target, updates labels, and drops drip pools
   * while unwatched.
   */
  private static void serveTick(StandRuntime rt, State s, int now, class_3218 level) {
    class_1309 e = s.served;
    // Service ends if the stand is gone, the target is dead or on another level, time runs out,
    // the target is more than 32 from the user, or the stand is more than 24 from the target.
    if (rt.stand == null || rt.stand.method_31481() || !e.method_5805() || e.method_37908() != level
        || now >= s.serveUntil || e.method_5739(rt.p) > 32 || s.pos.method_1022(e.method_19538()) > 24) {
      endServing(rt, now >= s.serveUntil ? "SERVICE ENDS" : null);
      return;
    }
    // Pays 1.5 / 20 per tick, which is 1.5 Courtesy per second at 20 ticks per second.
    rt.addResource(1.5F / 20F);

    // it keeps behind them and a little to the side of their heading
    class_243 l = e.method_5720();
    class_243 fl = new class_243(l.field_1352, 0, l.field_1350);
    fl = fl.method_1027() < 1e-4 ? new class_243(0, 0, 1) : fl.method_1029();
    // side is the horizontal heading turned 90 degrees. The wanted spot is 1.5 behind the target
    // and 0.8 to that side.
    class_243 side = new class_243(-fl.field_1350, 0, fl.field_1352);
    class_243 want = e.method_19538().method_1020(fl.method_1021(1.5)).method_1019(side.method_1021(0.8));
    class_243 to = want.method_1020(s.pos);
    class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
    // The walk is capped at 0.32 blocks per tick. For example, a gap of 2 blocks takes about 7
    // ticks.
    double step = Math.min(flat.method_1033(), 0.32);
    if (step > 1e-3) {
      class_243 next = s.pos.method_1019(flat.method_1029().method_1021(step));
      // The floor search starts 1 above the higher of the step point and the target, so the stand
      // can follow them up a step.
      double fy = SceneDressing.floorY(level, next.field_1352, Math.max(next.field_1351, e.method_23318()) + 1, next.field_1350);
      // A step is taken only if floor was found, the height changes by no more than 1.6, and
      // nothing blocks the path at chest height.
      if (!Double.isNaN(fy) && Math.abs(fy - s.pos.field_1351) <= 1.6
          && Hitbox.los(level, s.pos.method_1031(0, 1, 0), new class_243(next.field_1352, fy + 1, next.field_1350), rt.p))
        s.pos = new class_243(next.field_1352, fy, next.field_1350);
      else if (s.pos.method_1022(want) > 6
          && Hitbox.los(level, e.method_19538().method_1031(0, 1, 0), want.method_1031(0, 1, 0), rt.p)) {
        // Blinking happens only when walking fails, the spot is more than 6 away, and the target
        // can see that spot. standAt may find no room, which leaves the stand where it is.
        class_243 at = BatchDUtil.standAt(level, want);
        if (at != null) {
          s.pos = at; // can't walk there: blink to the spot
          level.method_14199(DROOL, at.field_1352, at.field_1351 + 1, at.field_1350, 10, 0.3, 0.5, 0.3, 0);
        }
      }
    }
    rt.stand.setRemote(s.pos);
    BatchDUtil.moveHurtbox(s.box, s.pos);
    // watched is evaluated after the move, so labels and drips use the stand's new spot.
    boolean seen = watched(rt);
    if (now % 10 == 0) {
      Tags.show(e, K_SERVE, "AT YOUR SERVICE " + BatchDUtil.secs(s.serveUntil - now), 0xFF7CFF7C, 15);
      if (s.box != null)
        Tags.show(s.box, K_BOX, (seen ? "BEHAVING - WATCHED  " : "UNWATCHED  ") + (REBUFFS - s.rebuffs) + " BLOWS TO SEND AWAY", 0xFF7CFF7C, 15);
    }
    // drool, and while unwatched leave an acid pool where it stands (not on top of a foe)
    if (now % 4 == 0)
      level.method_14199(DROOL, s.pos.field_1352, s.pos.field_1351 + 1.3, s.pos.field_1350, 1, 0.1, 0.1, 0.1, 0);
    // Drips come at most every 30 ticks and only while unwatched.
    if (now >= s.nextDrip && !seen) {
      // The next drip is scheduled even when this one is skipped, so a foe within 1.6 delays the
      // pool by a full 30 ticks.
      s.nextDrip = now + DRIP_EVERY;
      boolean clear = true;
      for (class_1309 o : Hitbox.sphere(level, rt.p, s.pos, 1.6))
        if (BatchDUtil.foe(rt.p, o))
          clear = false;
      // The pool is dropped at the stand's feet with radius 1.2 and lasts 160 ticks.
      if (clear)
        addPool(rt, s.pos, 1.2, POOL_TICKS, false);
    }
  }

  @Override
  public void onDesummon(StandRuntime rt) {
    // Desummoning ends service but leaves pools and acid running.
    endServing(rt, null);
  }

  @Override
  public void onRemove(StandRuntime rt) {
    // A full teardown. The null check covers a runtime whose state was never created.
    State s = (State) rt.st();
    if (s == null)
      return;
    endServing(rt, null);
    for (Pool p : s.pools)
      SceneDressing.remove(p.look);
    s.pools.clear();
    for (class_1309 e : s.acid.keySet()) {
      BatchDUtil.unmod(e, class_5134.field_23719, ACID_SLOW);
      Tags.clear(e, K_ACID);
    }
    s.acid.clear();
    s.trayUntil = 0;
    Tags.clear(rt.p, K_MOUTH);
  }

  // ===================== moves =====================

  /** Servile Slaps: 2 hits. While serving an unwatching target, the pair lands on them. */
  static final class Slaps extends ChainJab {
    /**
     * These two strikes are used only when the stand isn't slapping. The second strike also leaves
     * acid.
     */
    static final Strike[] NEAR = {
        Strike.of(1.6F).reach(3).stun(6).push(0.3).sound(class_3417.field_14863, 1.0F),
        Strike.of(2.0F).reach(3).stun(9).push(0.7).sound(class_3417.field_14640, 0.8F), };

    Slaps() {
      // The 3 and 5 are passed to ChainJab along with the strikes.
      super("Servile Slaps", 3, 5, NEAR);
      info = "2 hits, 3 reach: 1.6 / 2.0 dmg, the second leaves 1 acid. While Yo-Yo Ma attends someone within 3.5 of it "
          + "who isn't watching it, it slaps them from behind instead: 0.8 / 1.0, acid on the second";
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      // d.count picks the chain step, so i indexes NEAR.
      ActionData d = ActionData.of(rt);
      int i = d.count;
      int slot = rt.actionSlot.ordinal();
      int w = rt.kit.ticks(rt, windup);
      // Everything resolves on the single windup tick. The other ticks only hold the action open.
      if (t == w) {
        State s = (State) rt.st();
        boolean last = i == hits.length - 1;
        boolean landed;
        // The stand slaps instead of the user when it is serving, within 3.5 of the target, and
        // unwatched. The target can be anywhere relative to the user.
        if (serving(rt) && s.served.method_19538().method_1022(s.pos) <= 3.5 && !watched(rt)) {
          class_1309 e = s.served;
          Hit h = Hit.of(rt.p, e, last ? 1.0F : 0.8F).stun(last ? 8 : 5).push(0.3).flags(1);
          h.origin = s.pos;
          h.pushDir = e.method_19538().method_1020(s.pos);
          landed = Combat.hit(h);
          if (landed) {
            rt.soundAt(e.method_19538(), class_3417.field_14863, 1, 0.8F);
            if (last)
              addAcid(rt, e, 1);
          }
        } else {
          // Otherwise it is the normal strike from the user's eyes along the look. On the last
          // step, every entity hit gets 1 acid.
          java.util.List<class_1309> got = hits[i].hit(rt, rt.p.method_33571(), rt.look());
          landed = !got.isEmpty();
          if (last)
            for (class_1309 e : got)
              addAcid(rt, e, 1);
        }
        // The chain index moves on even after a whiff.
        rt.chain[slot] = i + 1;
        rt.chainAt[slot] = rt.now();
        if (last) {
          // The last step resets the chain to 0 and applies the chain cooldown if one is set.
          rt.chain[slot] = 0;
          if (chainCooldown > 0)
            rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, lastRecovery + chainCooldown));
          rt.kit.onChainFinished(rt, landed);
        }
      }
      boolean last = i == hits.length - 1;
      // The action runs for windup plus recovery, with the longer lastRecovery on the final step.
      return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
    }
  }

  /** Gulp Smash: consume every acid stack on them; each stack is more damage. */
  static final class GulpSmash extends Move {
    GulpSmash() {
      // The 90 passed here is the second constructor argument of Move.
      super("Gulp Smash", 90);
      stamina = 8;
      info = "9-tick windup, 3.2 reach: 3.3 dmg + 14 stun, +0.7 per acid stack on them (the acid is used up). Whiff = 12 recovery";
    }

    @Override
    public boolean start(StandRuntime rt) {
      rt.anim(3);
      rt.windup(9);
      rt.sound(class_3417.field_15095, 1, 0.5F);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      // At tick 9 it hits the first entity within 3.2 along the look.
      if (t == 9) {
        rt.anim(4);
        class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.2, 0.7);
        boolean landed = false;
        if (e != null) {
          // Damage is read before consuming: 3.3 + 0.7 per stack. For example, 3 stacks gives 5.4.
          int st = stacks(rt, e);
          class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
          Hit h = Hit.of(rt.p, e, 3.3F + 0.7F * st).stun(14).push(BatchDUtil.safePush(e, dir, 1.2)).dir(dir).flags(1);
          landed = Combat.hit(h);
          // Acid is spent only on a landed hit. A blocked or missed smash keeps the stacks.
          if (landed && st > 0) {
            consumeAcid(rt, e);
            rt.level().method_14199(FIZZ, e.method_23317(), e.method_23318() + 1, e.method_23321(), 16, 0.3, 0.4, 0.3, 0.05);
            rt.soundAt(e.method_19538(), class_3417.field_19198, 1.2F, 0.8F);
          }
        }
        // A whiff adds 12 recovery on top of the 15-tick action.
        if (!landed)
          rt.recover(12);
      }
      return t < 15;
    }
  }

  /** At Your Service: sends the stand to attend the target; using it again calls it back. */
  static final class AtYourService extends Move {
    AtYourService() {
      super("At Your Service", 240);
      resourceCost = 15;
      info = "15 Courtesy: Yo-Yo Ma walks over to the enemy you look at (20 blocks) and attends them for 7.5s, close behind "
          + "them. While they aren't watching it, it drools a 1.2-block acid pool where it stands every 1.5s (+1 acid each "
          + "second they stand in one) and your LMB and G become its slaps and spit; while they look at it, it behaves. "
          + "It can't be hurt: " + REBUFFS + " blows of any kind send it home (and Z waits 8s). "
          + "While it's away you take 25% more damage. Z again: call it back";
    }

    @Override
    public boolean followUp(StandRuntime rt) {
      // Pressing the slot again while serving dismisses the stand and labels the hurtbox
      // "DISMISSED".
      if (!serving(rt))
        return false;
      endServing(rt, "DISMISSED");
      return true;
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      // Courtesy is checked here but only spent in start, after a target is found.
      if (rt.resource < 15)
        return BatchDUtil.refuse(rt, Slot.SIGNATURE, "Needs 15 Courtesy");
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      // If no target is found, no Courtesy is spent, and only a 20-tick short cooldown plus 6
      // recovery are applied.
      class_1309 e = BatchDUtil.findTarget(rt, 20, 25);
      rt.anim(11);
      if (e == null) {
        rt.deny("Nobody to serve there");
        rt.recover(6);
        BatchDUtil.shortCooldown(rt, Slot.SIGNATURE, 20);
        return false;
      }
      rt.spendResource(15);
      startServing(rt, e);
      rt.sound(class_3417.field_15095, 1.2F, 0.7F);
      // Both paths return false. Serving continues through tick and serveTick, not through this
      // action.
      return false;
    }

    @Override
    public String label(int hudFlags) {
      // Shows the recall name while bit 1 of hudFlags, the serving bit, is set.
      return (hudFlags & 1) != 0 ? "Call It Back" : name;
    }
  }

  /** Saliva Trap: a pool that springs on the first enemy to step in. */
  static final class SalivaTrap extends Move {
    SalivaTrap() {
      super("Saliva Trap", 80);
      resourceCost = 15;
      stamina = 4;
      info = "15 Courtesy: spit a 1.4-block slick of saliva where you look (9 blocks; not on anyone). It bubbles "
          + "faintly while it sets (0.6s), then lasts 15s (3 at most). The first enemy to step in: HSSS - 1 dmg and 2 acid; "
          + "after that it eats at anyone standing in it";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < 15)
        return BatchDUtil.refuse(rt, Slot.SPECIAL_1, "Needs 15 Courtesy");
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      // aimFloor takes the aim point on the floor at up to 9 blocks.
      class_243 at = BatchDUtil.aimFloor(rt, 9, 4);
      // If a foe stands within 1.6 of the aim point, the trap is moved 2.6 horizontally back
      // toward the user. Only the first foe found is considered.
      for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 1.6)) {
        if (!BatchDUtil.foe(rt.p, e))
          continue;
        // The horizontal vector from the aim point to the user. If the user stands right on the
        // point, the trap stays where it is.
        class_243 back = rt.p.method_19538().method_1020(at);
        back = new class_243(back.field_1352, 0, back.field_1350);
        if (back.method_1027() > 1e-4)
          at = BatchDUtil.floor(rt.level(), at.method_1019(back.method_1029().method_1021(2.6)).method_1031(0, 0.5, 0));
        break;
      }
      // Courtesy is spent after canStart's check, with no second check.
      rt.spendResource(15);
      addPool(rt, at, 1.4, TRAP_TICKS, true);
      rt.anim(8);
      rt.soundAt(at, class_3417.field_15148, 1.2F, 0.8F);
      rt.level().method_14199(DROOL, at.field_1352, at.field_1351 + 0.2, at.field_1350, 10, 0.4, 0.1, 0.4, 0.02);
      return false;
    }
  }

  /** Acid Spit: from the user, or from the stand behind the served target. */
  static final class AcidSpit extends Move {
    AcidSpit() {
      super("Acid Spit", 90);
      stamina = 6;
      info = "Spit acid where you look (fast, about 20 blocks): 1.8 dmg + 1 acid. While Yo-Yo Ma attends someone within "
          + "6 of it who isn't watching it: \"HRRK\" for 8 ticks, then it spits at them from behind - 1.6 dmg + 2 acid "
          + "(not if they turn to watch it in time)";
    }

    @Override
    public boolean start(StandRuntime rt) {
      // reset clears the shared ActionData, so flag and target come only from this cast.
      ActionData d = ActionData.reset(rt);
      State s = (State) rt.st();
      // The mode is fixed at cast time: the stand spits if it is serving, within 6 of the target,
      // and unwatched. Otherwise the user spits right away.
      d.flag = serving(rt) && s.served.method_19538().method_1022(s.pos) <= 6 && !watched(rt);
      if (d.flag) {
        d.target = s.served;
        if (s.box != null)
          Tags.show(s.box, K_SPIT, "HRRK...", 0xFF7CFF7C, 10);
        rt.soundAt(s.pos, class_3417.field_15095, 1.4F, 0.5F);
      } else {
        rt.anim(8);
        spit(rt, rt.p.method_33571().method_1019(rt.look().method_1021(0.8)), rt.look(), 1.4, 1.8F, 1);
      }
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      // User mode has already fired, so it only holds the action for 6 ticks.
      if (!d.flag)
        return t < 6;
      State s = (State) rt.st();
      if (t < 8) {
        if (s.pos != null && t % 2 == 0)
          rt.level().method_14199(DROOL, s.pos.field_1352, s.pos.field_1351 + 1.6, s.pos.field_1350, 3, 0.15, 0.1, 0.15, 0.02);
        // During the 8-tick tell the action keeps running only while service lasts. If service
        // ends, the spit is cancelled.
        return serving(rt);
      }
      // The unwatched check is made again at tick 8, so turning to look at the stand during the
      // tell cancels the spit.
      if (t == 8 && serving(rt) && d.target != null && d.target.method_5805() && !watched(rt)) {
        class_243 from = s.pos.method_1031(0, 1.7, 0);
        // Aims at the centre of the target's bounding box.
        class_243 to = d.target.method_5829().method_1005();
        spit(rt, from, to.method_1020(from), 1.1, 1.6F, 2);
      }
      return t < 10;
    }

    /**
     * Fires a small landing shot. On landing it hits the one foe whose box is nearest the impact
     * point within 1.4, then adds acid if the hit connects.
     */
    static void spit(StandRuntime rt, class_243 from, class_243 dir, double speed, float dmg, int acid) {
      BatchDUtil.LandingShot p = BatchDUtil.landingShot(rt, "yym_spit", at -> {
        // Hit resolution is dropped if the player's runtime has changed since the shot was fired.
        if (StandManager.get(rt.p) != rt)
          return;
        class_1309 best = null;
        // The best distance starts at 1.4 squared to match the squared box distance. A foe whose
        // box lies beyond 1.4 is never picked.
        double bd = 1.4 * 1.4;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 1.4)) {
          if (!BatchDUtil.foe(rt.p, e))
            continue;
          double dd = e.method_5829().method_49271(at);
          if (dd <= bd) {
            bd = dd;
            best = e;
          }
        }
        rt.level().method_14199(FIZZ, at.field_1352, at.field_1351, at.field_1350, 8, 0.2, 0.2, 0.2, 0.02);
        if (best == null)
          return;
        Hit h = Hit.of(rt.p, best, dmg).stun(8).flags(2);
        h.origin = from;
        if (Combat.hit(h))
          addAcid(rt, best, acid);
      });
      p.size(0.6F);
      // The shot lasts 14 ticks with slight gravity.
      p.life = 14;
      p.gravity = 0.01;
      Shots.fire(rt, p, from, dir, speed);
      rt.soundAt(from, class_3417.field_14789, 1, 0.7F);
    }

    @Override
    public String label(int hudFlags) {
      return (hudFlags & 1) != 0 ? "Spit at Them" : name;
    }
  }

  /** Tray Block: halves the next non-ultimate hit; a close melee attacker gets acid. */
  static final class TrayBlock extends Move {
    TrayBlock() {
      super("Tray Block", 110);
      info = "10-tick window: the next non-ultimate hit deals half; a melee attacker within 4.5 gets 1 acid. Whiff = 14 recovery";
    }

    @Override
    public boolean start(StandRuntime rt) {
      // Clears flag so a hit left over from a previous window can't skip the whiff recovery.
      ActionData.reset(rt);
      State s = (State) rt.st();
      // The window runs from this tick to 10 ticks later. onIncoming compares against it.
      s.trayUntil = rt.now() + 10;
      s.trayHit = false;
      rt.anim(6);
      rt.sound(class_3417.field_14788, 1, 1);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      if (t % 3 == 0 && t <= 10) {
        class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
        rt.level().method_14199(DROOL, c.field_1352, c.field_1351 + 1, c.field_1350, 3, 0.4, 0.4, 0.4, 0);
      }
      // At tick 11, just past the window, 14 recovery is added unless a hit was halved.
      if (t == 11 && !ActionData.of(rt).flag)
        rt.recover(14);
      // At tick 10 this returns true, so tick runs once more at 11 and then returns false.
      return t <= 10;
    }

    /**
     * The window is closed on any end, including an interrupt, so onIncoming can't halve a hit
     * after the move is over.
     */
    @Override
    public void end(StandRuntime rt, boolean interrupted) {
      ((State) rt.st()).trayUntil = 0;
    }
  }

  /** Errand Run: a short dash where you look. */
  static final class ErrandRun extends Move {
    ErrandRun() {
      super("Errand Run", 70);
      stamina = 10;
      info = "Dash about 5 blocks where you look";
    }

    @Override
    public boolean start(StandRuntime rt) {
      // The direction is fixed at cast time. Turning during the dash doesn't steer it.
      ActionData.reset(rt).dir = rt.flatLook();
      rt.anim(20);
      rt.sound(class_3417.field_14919, 0.8F, 1);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      if (t <= 5 && d.dir != null)
        rt.velocity(new class_243(d.dir.field_1352 * 0.95, Math.min(0, rt.p.method_18798().field_1351), d.dir.field_1350 * 0.95));
      // The dash lasts 6 ticks.
      return t < 6;
    }
  }

  /** Bottomless Mouth: bites the nearest foe still inside the ring around the stand. */
  static final class BottomlessMouth extends Move {
    BottomlessMouth() {
      super("Bottomless Mouth", 800);
      resourceCost = 55;
      info = "55 Courtesy: wherever Yo-Yo Ma is (beside you, or attending someone), its mouth gapes for 0.7s with a ring "
          + "of drool 4.5 blocks round it. Then it bites the nearest enemy still in the ring: 6 dmg + 16 stun through "
          + "guard, 3 acid, rooted 0.75s. Get out of the ring to dodge";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < 55)
        return BatchDUtil.refuse(rt, Slot.ULTIMATE, "Needs 55 Courtesy");
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      rt.spendResource(55);
      rt.anim(16);
      rt.windup(MOUTH_TELL);
      State s = (State) rt.st();
      ActionData d = ActionData.reset(rt);
      // Serving mode is fixed at cast time. If service ends during the tell, the ring stays at the
      // last stand position.
      d.flag = serving(rt);
      // The ring centre is the stand's serving spot, or the spot just ahead of the user.
      d.point = standPos(rt);
      if (d.flag && s.box != null)
        Tags.show(s.box, K_MOUTH, "IT OPENS WIDE", 0xFF7CFF7C, 18);
      else
        Tags.show(rt.p, K_MOUTH, "IT OPENS WIDE", 0xFF7CFF7C, 18);
      rt.soundAt(d.point, class_3417.field_14733, 0.6F, 1.5F);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      // While serving, the ring moves with the stand each tick.
      if (d.flag && serving(rt))
        d.point = ((State) rt.st()).pos; // follow the stand while it serves
      class_243 c = d.point;
      // A missing centre ends the action.
      if (c == null)
        return false;
      if (t < MOUTH_TELL) {
        if (t % 2 == 0)
          for (int i = 0; i < 18; i++) {
            // Eighteen points spaced PI / 9 apart (20 degrees) around the 4.5-block ring. The ring
            // turns 0.1 radians per tick.
            double a = i * Math.PI / 9 + t * 0.1;
            rt.level().method_14199(DROOL, c.field_1352 + Math.cos(a) * MOUTH_R, c.field_1351 + 0.1,
                c.field_1350 + Math.sin(a) * MOUTH_R, 1, 0, 0, 0, 0);
          }
        return true;
      }
      if (t == MOUTH_TELL) {
        rt.anim(17);
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        // The bite picks the nearest foe by squared feet distance among those found within 4.5 of
        // the centre at tick 14. Only one entity is bitten.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, MOUTH_R)) {
          if (!BatchDUtil.foe(rt.p, e))
            continue;
          double dd = e.method_19538().method_1025(c);
          if (dd < bd) {
            bd = dd;
            best = e;
          }
        }
        if (best != null) {
          // Deals 6 damage and 16 stun, with flags 96.
          Hit h = Hit.of(rt.p, best, 6).stun(16).flags(96);
          h.origin = c;
          if (Combat.hit(h)) {
            addAcid(rt, best, 3);
            // On a landed bite it adds 3 acid (capped at 3) and roots for 15 ticks from now.
            Status.of(best).root(rt.now(), 15);
            rt.level().method_14199(DROOL, best.method_23317(), best.method_23318() + 1, best.method_23321(), 30, 0.4, 0.6,
                0.4, 0.05);
          }
        }
        rt.soundAt(c, class_3417.field_14692, 1.4F, 0.6F);
        rt.soundAt(c, class_3417.field_15095, 1.4F, 0.4F);
        Tags.clear(rt.p, K_MOUTH);
      }
      // The action runs 6 more ticks after the bite. end clears the label if it is cut short.
      return t < MOUTH_TELL + 6;
    }

    @Override
    public void end(StandRuntime rt, boolean interrupted) {
      Tags.clear(rt.p, K_MOUTH);
    }
  }

  // ================= NPC PLAYBOOK =================
  // Send the thing to attend them and let it work: slaps from behind, acid on the bite.
  // Keep your own distance, lay the trap where they will step, cash the acid in.

  static boolean npcServingTarget(Ctx c) {
    // True only when the stand serves the NPC's current target, not some other entity.
    State s = (State) c.st();
    return serving(c.rt) && s.served == c.target;
  }

  static boolean npcServantClose(Ctx c) {
    State s = (State) c.st();
    // The NPC's test for "the stand can slap now". It uses the same 3.5 distance and unwatched
    // test as Slaps.
    return npcServingTarget(c) && s.served.method_19538().method_1022(s.pos) <= 3.5 && !watched(c.rt);
  }

  @Override
  public Playbook playbook() {
    // Each opt pairs a slot with a range, a weight and a condition. Serving-mode jabs, spits and
    // the ultimate use long ranges without line of sight, because the stand does the hitting.
    return new Playbook("Send the servant to attend them, keep your distance while it slaps and drools acid behind them, "
        + "lay saliva where they'll step, and cash the acid in with a smash").range(3).mobility(0.55F)
        .opt(Opt.tap(Slot.SIGNATURE).range(3, 18).weight(7).when(c -> !serving(c.rt)).note("send it"))
        // while they are being attended, the stand's slaps are worth more than a chase
        .opt(Opt.tap(Slot.JAB).range(0, 40).noLos().weight(6).when(YoYoMa::npcServantClose).note("its slaps"))
        .opt(Opt.tap(Slot.JAB).range(0, 3).when(c -> !npcServantClose(c)))
        .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).after(Slot.JAB, 14).when(c -> !npcServantClose(c)))
        .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(6).when(c -> stacks(c.rt, c.target) >= 2).note("cash in the acid"))
        // the stand spits from behind while they aren't looking
        .opt(Opt.tap(Slot.SPECIAL_2).range(0, 40).noLos().weight(4)
            .when(c -> npcServingTarget(c) && !watched(c.rt) && ((State) c.st()).served.method_19538().method_1022(((State) c.st()).pos) <= 6))
        .opt(Opt.tap(Slot.SPECIAL_2).range(4, 14).lead(1.4).weight(2).when(c -> !serving(c.rt)))
        .opt(Opt.tap(Slot.SPECIAL_1).range(3, 9).feet().weight(3).keep(15).when(c -> !c.targetAirborne()).spacing(60)
            .note("trap where they go"))
        .opt(Opt.tap(Slot.DEFENSIVE).counter())
        .opt(Opt.tap(Slot.MOBILITY).range(8, 14).gapClose().when(c -> !serving(c.rt)))
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.ULTIMATE).range(0, 40).noLos().weight(10)
            .when(c -> c.meter() >= 55 && (npcServantClose(c) && ((State) c.st()).served.method_19538().method_1022(((State) c.st()).pos) < 2.5 || !serving(c.rt) && c.dist < 3.5)
                && (c.targetHp() < 0.7F || c.targetLockedFor(14))))
        .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(3).when(c -> serving(c.rt) && c.sinceWeWereHit() < 20)
            .note("back off while it works"))
        .custom(c -> {
          // Returning true means the custom step acted this tick. Returning false leaves the
          // choice to the opts.
          State s = (State) c.st();
          // serving someone other than our target and far from us: call it back
          if (serving(c.rt) && s.served != c.target && s.served.method_5739(c.me) > 12F) {
            // The stand is serving someone else who is over 12 from this NPC, so it is recalled
            // through the signature's follow-up.
            c.followUp(Slot.SIGNATURE);
            return true;
          }
          // While the stand slaps the target, the NPC tries to stay 6 to 9 away.
          if (npcServantClose(c) && c.dist < 5)
            c.wantRange(6, 9, 20);
          return false;
        });
  }
}
