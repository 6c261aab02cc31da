/*
 * Tracks a stress value and a read timer for each nearby enemy of the stand user and turns them
 * into bonus damage, resource gain and on-screen labels. A State holds one Mind per target
 * class_1309, created on demand by mind() and pruned each tick. The tick pass raises or decays
 * stress once a second, watches read targets' runtimes for a newly started wind-up and flags it as
 * a tell. onOutgoing and onDealtHit turn tells and stress into bonus damage, stun, more stress and
 * Read. The moves feed the same state through readOn and addStress, and clearMinds wipes every
 * label whenever the stand is not out, is desummoned or removed.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

/**
 * Lyin' Eyes: reading. Yes or No marks the one you face as READ (their wind-ups are called -
 * the move's name over them, hit them in it for extra), STRESS builds until they PANIC (your
 * blows hit harder), and The Whole Truth reads and panics everyone nearby.
 */
public class LyinEyes extends StandKit {
  /**
   * Particle options shared by every burst in this kit: an off-white colour at scale 0.5.
   */
  static final class_2390 MILK = new class_2390(new Vector3f(0.94f, 0.93f, 0.88f), 0.5f);

  /**
   * Label keys. The periodic PANICKING label uses K_STRESS + "_p", a separate key, so clearing
   * code must name it on its own.
   */
  static final String K_STRESS = "le_stress";
  static final String K_READ = "le_read";
  static final String K_TELL = "le_tell";
  static final String K_TRUTH = "le_truth";
  /**
   * Read costs. The canStart checks only compare against these; the actual spend happens in start
   * or at impact, depending on the move.
   */
  static final float PILE_COST = 20f, PRESS_COST = 20f, ULT_COST = 60f;
  /**
   * 100 ticks, which the Yes or No text states as 5 s.
   */
  static final int READ_TICKS = 100;
  static final int ULT_TICKS = 120;
  /**
   * Stress thresholds on the 0 to 100 scale: PANIC unlocks PANIC_MULT, while SENSE counts toward
   * passive Read gain and colours the stress label.
   */
  static final float PANIC = 70, SENSE = 40.0f;
  static final float PANIC_MULT = 1.12f;
  /**
   * Pile-Up damage is PILE_BASE + stress / PILE_PER, so 50 stress gives 3 and 100 gives 5; a
   * landed blow then caps stress at PILE_LEFT.
   */
  static final float PILE_BASE = 1.0f, PILE_PER = 25.0f, PILE_LEFT = 30.0f;
  static final float PILE_WIND = 30.0f;
  /**
   * Flat damage added when a tell is punished; it becomes 3.0 while The Whole Truth is active.
   */
  static final float PUNISH_BONUS = 1.5f;

  /**
   * Per-target record: stress stays within 0 to 100, readUntil and tellUntil are absolute tick
   * numbers, and lastStart is the target runtime's actionStart already seen, or -1.
   */
  static final class Mind {
    float stress;
    int readUntil;
    int lastStart = -1;
    int tellUntil;
    boolean lowHpSeen;
  }

  /**
   * One per runtime, made by newState. truthUntil and calledUntil are the tick numbers at which
   * the ultimate and the Called It window end.
   */
  static final class State {
    final Map<class_1309, Mind> minds = new HashMap<>();
    int truthUntil;
    int calledUntil;
  }

  /**
   * Lookups here never create a Mind, so an untracked target reads as 0 stress, not read and not
   * telling.
   */
  public static float stress(StandRuntime rt, class_1309 e) {
    Mind m = ((State) rt.st()).minds.get(e);
    return m == null ? 0 : m.stress;
  }

  public static boolean read(StandRuntime rt, class_1309 e) {
    Mind m = ((State) rt.st()).minds.get(e);
    return m != null && m.readUntil > rt.now();
  }

  public static boolean telling(StandRuntime rt, class_1309 e) {
    Mind m = ((State) rt.st()).minds.get(e);
    return m != null && m.tellUntil > rt.now();
  }

  /**
   * Any caller of mind() adds the target to the map; tick() later drops it once it fails the range
   * or liveness checks.
   */
  static Mind mind(StandRuntime rt, class_1309 e) {
    return ((State) rt.st()).minds.computeIfAbsent(e, k -> new Mind());
  }

  /**
   * Non-enemies are ignored. The PANICKING announcement fires only on an upward crossing: 60 + 15
   * = 75 announces, while 75 + 15 = 90 stays silent.
   */
  static void addStress(StandRuntime rt, class_1309 e, float n) {
    if (!Part9Util.enemy(rt, e)) return;
    Mind m = mind(rt, e);
    boolean was = m.stress >= PANIC;
    m.stress = Math.max(0, Math.min(100, m.stress + n));
    if (!was && m.stress >= PANIC) {
      Tags.show(e, K_STRESS, "PANICKING", 0xFFFF5A5A, 30);
      Part9Util.prompt(e, 37, 40);
      rt.soundAt(e.method_19538(), class_3417.field_14726, 1f, 1.4f);
    }
  }

  /**
   * The read only ever extends, through max. lastStart is set to the target's current actionStart,
   * so an action already under way when the read begins is not called as a tell; a target without
   * a runtime keeps -1.
   */
  static void readOn(StandRuntime rt, class_1309 e, int ticks) {
    Mind m = mind(rt, e);
    m.readUntil = Math.max(m.readUntil, rt.now() + ticks);
    m.lastStart = -1;
    StandRuntime ort = StandManager.get(e);
    if (ort != null) m.lastStart = ort.actionStart;
    Tags.show(e, K_READ, "READ " + Part9Util.wholeSecs(m.readUntil - rt.now()) + "s", 0xFFC79CFF, 15);
    Part9Util.prompt(e, 20, 40);
    Part9Util.cue(e, 985, m.readUntil - rt.now(), 0, 0, -1);
    Part9Util.prompt(rt.p, 21, 40);
  }

  /**
   * Entries whose key has method_31481 true are skipped. Others lose their public labels, and a
   * cue with 0 duration is sent only to those still read. The user-only labels are blanked unless
   * rt.p.method_14239 is true. The map is emptied afterwards, so nothing stays tracked.
   */
  static void clearMinds(StandRuntime rt, State s) {
    for (Map.Entry<class_1309, Mind> entry : s.minds.entrySet()) {
      class_1309 e = entry.getKey();
      if (e.method_31481()) continue;
      Tags.clear(e, K_READ);
      Tags.clear(e, K_STRESS);
      Tags.clear(e, K_STRESS + "_p");
      if (entry.getValue().readUntil > rt.now()) Part9Util.cue(e, 985, 0, 0, 0, -1);
      if (!rt.p.method_14239()) {
        Tags.showTo(rt.p, e, K_TELL, "", 0, 0);
        Tags.showTo(rt.p, e, K_STRESS, "", 0, 0);
      }
    }
    s.minds.clear();
  }

  public LyinEyes() {
    super("lyin_eyes", "Lyin' Eyes");
    rig = RigFamily.OBJECT;
    wrapsUser = true;
    palette = new int[]{0x1C1C24, 0xC8A050, 0xF0EEE4, 0xFFFFFF, 0x3A3A48, 0xE8E0C8};
    resourceName = "Read";
    resourceColor = 0xFFF0EEE4;
    // The Read rules described here are carried out by tick (the sensing gain), onOutgoing (+5 on
    // a punish) and onDealtHit (+3 per blow).
    resourceHow =
        "Read fills from fear: +1.5 a second for each enemy within 20 whose stress is 40 or more (3 a second at most), +5 for every wind-up you punish, +3 for every other blow that lands. Pile-Up costs 20, Pressure 20, The Whole Truth 60.";
    role = "Reader / call the tell, punish the wind-up";
    canonStats = "??????";
    user = "Laem Chabang";
    part = 9;
    plan =
        "Watch their stress climb: question someone and the nematodes call every wind-up they start before it lands - hit them in it for extra damage - and once the fear has piled up on your lenses, strike where it sits for a blow that grows with it.";
    set(Slot.JAB, new Jabs());
    set(Slot.HEAVY, new PressurePoint());
    set(Slot.SIGNATURE, new YesOrNo());
    set(Slot.SPECIAL_1, new PileUp());
    set(Slot.SPECIAL_2, new Pressure());
    set(Slot.DEFENSIVE, new CalledIt());
    set(Slot.MOBILITY, new StepAside());
    set(Slot.ULTIMATE, new WholeTruth());
  }

  @Override
  public Object newState() {
    return new State();
  }

  @Override
  public void tick(StandRuntime rt) {
    State s = (State) rt.st();
    int now = rt.now();
    if (!Part9Util.out(rt)) {
      if (!s.minds.isEmpty()) clearMinds(rt, s);
      s.truthUntil = 0;
      return;
    }
    class_3218 level = rt.level();
    // Every 10 ticks, enemies within 40 get a Mind, so they receive stress labels even before
    // anything has been done to them.
    if (now % 10 == 0) {
      for (class_1309 e : Part9Util.enemiesNear(rt, rt.p.method_19538(), 40.0)) mind(rt, e);
    }
    int sensing = 0;
    boolean truth = s.truthUntil > now;
    Iterator<Map.Entry<class_1309, Mind>> it = s.minds.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<class_1309, Mind> entry = it.next();
      class_1309 e = entry.getKey();
      Mind m = entry.getValue();
      // An entity with method_31481 true gets distance 999, so it always fails the range check
      // below and is removed.
      double dist = e.method_31481() ? 999 : e.method_5739(rt.p);
      // The 48 limit is above the 40 used to add minds, so a target between 40 and 48 stays
      // tracked but gets no stress label.
      if (!Part9Util.live(e) || e.method_37908() != level || dist > 48.0) {
        if (!e.method_31481()) {
          Tags.clear(e, K_READ);
          Tags.clear(e, K_STRESS);
        }
        it.remove();
        continue;
      }
      // Health fraction; the max(1f, ...) keeps a zero maximum from dividing by zero.
      float hp = e.method_6032() / Math.max(1f, e.method_6063());
      // Once a second, a target under 40% health gains 8 through addStress (enemy check plus
      // announcement); otherwise stress decays by 5, so a healthy target at 72 drops to 67 and
      // leaves panic. The ultimate's reset to 100 runs after the decay, so it holds.
      if (now % 20 == 0) {
        if (hp < 0.4f) addStress(rt, e, 8);
        else m.stress = Math.max(0, m.stress - 5);
        if (truth && dist <= 20) m.stress = 100;
      }
      // While the ultimate lasts, anyone within 20 has the read topped up to 10 ticks ahead, so it
      // lapses soon after they leave range or the ultimate ends.
      if (truth && dist <= 20 && m.readUntil < now + 10) m.readUntil = now + 10;
      if (m.stress >= SENSE && dist <= 20) sensing++;
      if (m.stress >= PANIC && now % 4 == 0) {
        class_243 head = e.method_33571();
        level.method_14199(class_2398.field_18306, head.field_1352, head.field_1351 + 0.15, head.field_1350, 2, 0.22, 0.05, 0.22, 0.0);
      }
      // A new action is noticed by actionStart differing from lastStart, so each action is looked
      // at once. It becomes a tell only while still in wind-up, and the tell lasts 2 ticks past
      // windupUntil.
      if (m.readUntil > now) {
        StandRuntime ort = StandManager.get(e);
        if (ort != null && ort.action != null && ort.actionStart != m.lastStart) {
          m.lastStart = ort.actionStart;
          if (ort.windupUntil > now) {
            m.tellUntil = ort.windupUntil + 2;
            String what = ort.action.label(ort.kit.hudFlags(ort)).toUpperCase(Locale.ROOT);
            Tags.showTo(rt.p, e, K_TELL, "TELL: " + what, 0xFFFF5A5A, m.tellUntil - now + 4);
            rt.p.method_17356(class_3417.field_14622.comp_349(), class_3419.field_15248, 0.8f, 1.8f);
            class_243 eye = e.method_33571();
            level.method_14199(MILK, eye.field_1352, eye.field_1351 + 0.4, eye.field_1350, 6, 0.2, 0.1, 0.2, 0.0);
          }
        }
        if (now % 10 == 0) {
          Tags.show(e, K_READ, "READ " + Part9Util.wholeSecs(m.readUntil - now) + "s", 0xFFC79CFF, 15);
        }
      } else if (m.readUntil > 0 && now - m.readUntil < 2) {
        Tags.clear(e, K_READ);
      }
      // The stress label is shown to the user alone and coloured red at 70 or more, yellow at 40
      // or more, otherwise white.
      if (now % 10 == 0 && dist <= 40) {
        String txt = String.format(java.util.Locale.ROOT, "STRESS %d - %dm", Math.round(m.stress), Math.round(dist));
        Tags.showTo(rt.p, e, K_STRESS, txt, m.stress >= PANIC ? 0xFFFF5A5A : m.stress >= SENSE ? 0xFFFFC94A : 0xFFF0F0F0, 15);
      }
      if (now % 20 == 0 && m.stress >= PANIC) {
        Tags.show(e, K_STRESS + "_p", "PANICKING", 0xFFFF5A5A, 25);
      }
    }
    // Passive gain is 1.5 per sensing target, capped at 3 a second: one target gives 1.5, three
    // give 3, not 4.5.
    if (now % 20 == 0 && sensing > 0) {
      rt.addResource(Math.min(3.0f, 1.5f * sensing));
    }
  }

  @Override
  public boolean onOutgoing(StandRuntime rt, Hit hit) {
    // Only targets with a Mind are affected. Nothing here cancels the hit, since it always returns
    // false.
    if (hit.target == null || hit.has(4096) || hit.has(256)) return false;
    State s = (State) rt.st();
    Mind m = s.minds.get(hit.target);
    if (m == null) return false;
    int now = rt.now();
    // A punish consumes the tell by zeroing tellUntil, so one tell grants the bonus once; Pile-Up
    // is excluded. Its +15 stress is applied before the panic check below, so 60 stress becomes 75
    // and the same hit also gets ×1.12.
    if (m.tellUntil > now && !(rt.action instanceof PileUp)) {
      m.tellUntil = 0;
      hit.damage += s.truthUntil > now ? 3.0f : PUNISH_BONUS;
      hit.stun += 4;
      rt.addResource(5.0f);
      addStress(rt, hit.target, 15);
      Tags.show(hit.target, K_TELL, "CALLED IT", 0xFFFFC94A, 16);
      rt.soundAt(hit.target.method_19538(), class_3417.field_14793.comp_349(), 1f, 1.6f);
    }
    // The multiplier applies after the flat bonus: a 2.1 jab punished during panic deals (2.1 +
    // 1.5) × 1.12 ≈ 4.03.
    if (m.stress >= PANIC && !hit.has(64)) hit.damage *= PANIC_MULT;
    return false;
  }

  @Override
  public void onDealtHit(StandRuntime rt, Hit hit) {
    // Every qualifying landed blow gives +3 Read and +12 stress, or +4 when blocked.
    if (hit.has(4096) || hit.has(256) || hit.target == null) return;
    rt.addResource(3.0f);
    addStress(rt, hit.target, hit.blocked ? 4 : 12);
  }

  @Override
  public boolean onIncoming(StandRuntime rt, Hit hit) {
    State s = (State) rt.st();
    if (!(rt.action instanceof CalledIt) || rt.now() >= s.calledUntil) return false;
    if (hit.has(32) || hit.has(64) || hit.has(4096)) return false;
    s.calledUntil = 0;
    ActionData.of(rt).flag = true;
    class_1309 attacker = hit.attacker;
    boolean wasRead = attacker != null && read(rt, attacker);
    rt.sound(class_3417.field_14793.comp_349(), 1f, 1.2f);
    // Against a read attacker it returns true instead of halving damage. The stun is scheduled one
    // tick later and applied only if method_5805 still holds for the attacker then.
    if (wasRead) {
      Tags.show(attacker, K_TELL, "CALLED IT", 0xFFFFC94A, 20);
      rt.schedule(1, () -> {
        if (attacker.method_5805()) Status.of(attacker).stun(rt.now(), 10);
      });
      addStress(rt, attacker, 15);
      return true;
    }
    hit.damage *= 0.5f;
    return false;
  }

  @Override
  public void onDesummon(StandRuntime rt) {
    State s = (State) rt.st();
    clearMinds(rt, s);
    s.truthUntil = 0;
    Part9Util.clearOthers(rt.p, K_TRUTH);
  }

  @Override
  public void onRemove(StandRuntime rt) {
    State s = (State) rt.st();
    if (s == null) return;
    clearMinds(rt, s);
    s.truthUntil = 0;
    if (!rt.p.method_14239()) Part9Util.clearOthers(rt.p, K_TRUTH);
  }

  /**
   * Playbook predicates mirror read() and telling() but use the context's target and tick.
   */
  static boolean readTarget(Ctx c) {
    Mind m = ((State) c.st()).minds.get(c.target);
    return m != null && m.readUntil > c.now;
  }

  static boolean tellOn(Ctx c) {
    Mind m = ((State) c.st()).minds.get(c.target);
    return m != null && m.tellUntil > c.now;
  }

  @Override
  public Playbook playbook() {
    return new Playbook("Question them so the nematodes call their wind-ups, then hit them in the wind-up; "
        + "press them until they panic, then strike where the fear piles up; the whole truth when they're already rattled")
        .range(2.8)
        .mobility(0.65f)
        .opt(Opt.tap(Slot.SIGNATURE).range(0, 12).weight(6).when(c -> !readTarget(c)).note("yes or no"))
        .opt(Opt.tap(Slot.JAB).range(0, 3).weight(5).when(LyinEyes::tellOn).note("punish the tell"))
        .opt(Opt.tap(Slot.JAB).range(0, 3).weight(3))
        .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.2).weight(3).when(c -> c.targetLockedFor(16)).note("full charge on a held target"))
        .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.2).weight(2).after(Slot.JAB, 14))
        .opt(Opt.tap(Slot.SPECIAL_2).range(0, 10).weight(4).when(c -> c.meter() >= PRESS_COST && stress(c.rt, c.target) >= SENSE && stress(c.rt, c.target) < PANIC).note("pressure"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.1).weight(7).when(c -> c.meter() >= PILE_COST && stress(c.rt, c.target) >= 55).note("pile-up"))
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() && readTarget(c)))
        .opt(Opt.tap(Slot.MOBILITY).range(5, 12).gapClose())
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.ULTIMATE).range(0, 8).noLos().weight(10).when(c -> c.meter() >= ULT_COST && c.targetHp() < 0.7f).note("whole truth"));
  }

  static final class Jabs extends ChainJab {
    Jabs() {
      super("Quick Jabs", 3, 5,
          Strike.of(1.5f).reach(3).stun(6).push(0.3),
          Strike.of(1.5f).reach(3).stun(7).push(0.3),
          Strike.of(2.1f).reach(3).stun(10).push(0.7).sound(class_3417.field_14999, 1.2f));
      // The Read and stress gains listed here come from onDealtHit, not from the strikes
      // themselves.
      info("3 jabs, 1.5 / 1.5 / 2.1 dmg, 3 reach (+3 Read a hit; +12 stress on them, +4 if guarded)");
    }
  }

  static final class PressurePoint extends ChargedStrike {
    PressurePoint() {
      super("Pressure Point", 70, 12,
          Strike.of(2.6f).reach(3).stun(9).push(0.5),
          Strike.of(4.0f).reach(3.2).stun(14).push(0.9).flags(8));
      stamina = 10;
      info =
          "Hold up to 12 ticks: 2.6 to 4.0 dmg, 3.0 to 3.2 reach; a full charge cracks guard. On someone panicking (70+ stress) every blow of yours deals +12%";
    }
  }

  /** READ on the one you face within 12, so every wind-up they start from then on gets called.
   * No damage of its own. */
  static final class YesOrNo extends Move {
    YesOrNo() {
      super("Yes or No", 120);
      stamina = 4;
      info =
          "On the one you face within 12: READ for 5 s (READ over them). Every wind-up they start while read is called to you at once (TELL: and the move's name over them, a chime): hit them before it lands for +1.5 dmg, +4 stun and +15 stress (+5 Read). Nobody in front: 1 s cooldown";
    }

    @Override
    public boolean start(StandRuntime rt) {
      // With nobody found, it denies, adds 6 ticks of recovery and sets a 20-tick cooldown on the
      // slot. It returns false in both branches, so all of its effect happens inside start.
      class_1309 e = Part9Util.findTarget(rt, 12, 25);
      rt.anim(11);
      if (e == null) {
        rt.deny("Nobody in front");
        rt.recover(6);
        Part9Util.shortCooldown(rt, Slot.SIGNATURE, 20);
        return false;
      }
      readOn(rt, e, READ_TICKS);
      // The particles are placed 1.4 blocks ahead of the user's eyes along the look direction.
      class_243 eye = rt.p.method_33571().method_1019(rt.look().method_1021(1.4));
      rt.level().method_14199(MILK, eye.field_1352, eye.field_1351, eye.field_1350, 8, 0.15, 0.1, 0.15, 0.01);
      rt.sound(class_3417.field_14786, 0.8f, 1.6f);
      return false;
    }
  }

  static final class PileUp extends Move {
    PileUp() {
      super("Pile-Up", 100);
      stamina = 6;
      resourceCost = PILE_COST;
      info =
          "20 Read. 5-tick wind-up, then a palm strike 3.2 ahead where the fear has piled up: 1 dmg +1 per 25 of their stress (4 at 100), 8 stun; on someone PANICKING it also knocks the wind out of them (30 stamina) and stuns 12. Their stress drops to 30. Miss: nothing spent, 1 s cooldown";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      // The check only compares; the Read is spent at impact, so a missed palm costs nothing.
      if (rt.resource < PILE_COST) {
        rt.deny("Needs 20 Read");
        Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      rt.windup(5);
      rt.anim(9);
      rt.sound(class_3417.field_15084, 1f, 1.2f);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      // Ticks 0 to 4 are the wind-up; tick 2 shows a puff 1 block ahead.
      if (t < 5) {
        if (t == 2) {
          class_243 c = rt.p.method_33571().method_1019(rt.look().method_1021(1.0));
          rt.level().method_14199(MILK, c.field_1352, c.field_1351, c.field_1350, 6, 0.1, 0.1, 0.1, 0.01);
        }
        return true;
      }
      if (t == 5) {
        class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.2, 0.7);
        // spendResource is tried last, so Read is taken only when a valid enemy is in the 3.2
        // reach. A failure gives 8 recovery and a 20-tick cooldown.
        if (e == null || !Part9Util.enemy(rt, e) || !rt.spendResource(PILE_COST)) {
          rt.recover(8);
          Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
          return false;
        }
        Mind m = mind(rt, e);
        // Stress is read before the hit: 80 stress deals 1 + 80 / 25 = 4.2 with 12 stun, plus a 30
        // stamina drain if the hit is not blocked.
        boolean panic = m.stress >= PANIC;
        Hit h = Hit.of(rt.p, e, PILE_BASE + m.stress / PILE_PER)
            .stun(panic ? 12 : 8)
            .push(0.5)
            .flags(2049);
        h.origin = rt.p.method_19538();
        if (Combat.hit(h)) {
          if (panic && !h.blocked) {
            StandRuntime ort = StandManager.get(e);
            if (ort != null) ort.drainStamina(30);
          }
          // Stress drops to 30 only when Combat.hit reports a landing; lower values are kept.
          m.stress = Math.min(m.stress, PILE_LEFT);
          Tags.show(e, K_TELL, panic ? "THE LIE IS OUT" : "PILED UP", 0xFFFFC94A, 16);
          class_243 c = e.method_5829().method_1005();
          rt.level().method_14199(MILK, c.field_1352, c.field_1351 + 0.3, c.field_1350, 14, 0.25, 0.3, 0.25, 0.03);
          rt.soundAt(c, class_3417.field_14840, 1f, panic ? 0.7f : 1.1f);
        }
        rt.anim(11);
      }
      // The move keeps running through tick 8 and ends at tick 9.
      return t < 9;
    }
  }

  /** Adds 30 stress to the one you face and drains 25 of their stamina. */
  static final class Pressure extends Move {
    Pressure() {
      super("Pressure", 140);
      stamina = 5;
      resourceCost = PRESS_COST;
      info =
          "20 Read. 6-tick question at the one you face within 10: +30 stress and they're rattled - 25 stamina gone. At 70 stress they PANIC: every blow you land on them deals +12%. Nobody there: nothing spent, 1 s cooldown";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < PRESS_COST) {
        rt.deny("Needs 20 Read");
        Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      ActionData d = ActionData.reset(rt);
      // The target is fixed at start. At impact, a range of 12 is accepted against the 10 used in
      // the search, giving slack if the target steps back.
      d.target = Part9Util.findTarget(rt, 10, 25);
      rt.windup(6);
      rt.anim(11);
      rt.sound(class_3417.field_15008, 0.8f, 0.8f);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      if (t == 6) {
        class_1309 e = ActionData.of(rt).target;
        // Read is spent only if the stored target still passes the method_5805 and range checks;
        // otherwise it denies with a short cooldown.
        if (e == null || !e.method_5805() || e.method_5739(rt.p) > 12 || !rt.spendResource(PRESS_COST)) {
          rt.deny("Nobody in front");
          rt.recover(6);
          Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
          return false;
        }
        // +30 turns 45 stress into 75, which crosses PANIC and triggers the announcement inside
        // addStress.
        addStress(rt, e, 30);
        StandRuntime ort = StandManager.get(e);
        if (ort != null) ort.drainStamina(25);
        Tags.show(e, K_TELL, "RATTLED", 0xFFFFC94A, 20);
        class_243 eye = e.method_33571();
        rt.level().method_14199(MILK, eye.field_1352, eye.field_1351 + 0.3, eye.field_1350, 10, 0.25, 0.1, 0.25, 0.02);
      }
      return t < 9;
    }
  }

  static final class CalledIt extends Move {
    CalledIt() {
      super("Called It", 110);
      info =
          "10-tick window: the next hit (not binds, ultimates or damage over time) is halved - or, if the one who threw it is READ, it never lands and they're stunned for 10 ticks (+15 stress). Whiff = 14 recovery";
    }

    @Override
    public boolean start(StandRuntime rt) {
      ActionData.reset(rt);
      ((State) rt.st()).calledUntil = rt.now() + 10;
      rt.anim(6);
      rt.sound(class_3417.field_15084, 0.8f, 1.6f);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      // Without a caught hit, tick 11 adds 14 recovery and the move ends. After a catch it runs
      // until tick 12.
      if (t == 11 && !d.flag) rt.recover(14);
      return t <= 10 || (d.flag && t < 13);
    }

    @Override
    public void end(StandRuntime rt, boolean interrupted) {
      ((State) rt.st()).calledUntil = 0;
    }
  }

  static final class StepAside extends Move {
    StepAside() {
      super("Step Aside", 70);
      stamina = 10;
      info = "A 5-block dash the way you're moving (forward if standing still)";
    }

    @Override
    public boolean start(StandRuntime rt) {
      Part9Util.dash(rt, 1.05, 0.12, false);
      rt.anim(20);
      rt.sound(class_3417.field_14581.comp_349(), 0.8f, 1.2f);
      return false;
    }
  }

  static final class WholeTruth extends Move {
    WholeTruth() {
      super("The Whole Truth", 850);
      stamina = 10;
      resourceCost = ULT_COST;
      info =
          "60 Read. 12-tick wind-up (LYIN' EYES over you, the lenses go white), then for 6 s everyone within 20 is READ and kept at full stress - every one of them PANICS (your blows +12%) and every wind-up they start is called; hitting one in it deals +3 instead of +1.5. No damage of its own";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < ULT_COST) {
        rt.deny("Needs 60 Read");
        Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      // Unlike Pile-Up, the cost is paid up front, so an interrupted wind-up still spends it.
      if (!rt.spendResource(ULT_COST)) return false;
      rt.windup(12);
      rt.anim(7);
      Part9Util.showOthers(rt.p, K_TRUTH, "LYIN' EYES", 0xFFC79CFF, 14);
      rt.sound(class_3417.field_14786, 1.4f, 0.6f);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      if (t < 12) {
        if (t % 3 == 0) {
          class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
          rt.level().method_14199(MILK, c.field_1352, c.field_1351 + 1.5, c.field_1350, 6, 0.6, 0.3, 0.6, 0.02);
        }
        return true;
      }
      // At tick 12, every enemy within 20 is read for 120 ticks and given +100 stress, which
      // clamps to 100 and announces panic. The truthUntil set here is what tick and onOutgoing
      // read afterwards.
      if (t == 12) {
        State s = (State) rt.st();
        s.truthUntil = rt.now() + ULT_TICKS;
        for (class_1309 e : Part9Util.enemiesNear(rt, rt.p.method_19538(), 20.0)) {
          readOn(rt, e, ULT_TICKS);
          addStress(rt, e, 100);
        }
        Part9Util.showOthers(rt.p, K_TRUTH, "THE WHOLE TRUTH", 0xFFC79CFF, ULT_TICKS);
        rt.sound(class_3417.field_19167, 1f, 1.4f);
      }
      return t < 14;
    }

    @Override
    public void end(StandRuntime rt, boolean interrupted) {
      // Only an interruption clears the label early; otherwise it times out after the ULT_TICKS
      // duration it was shown with.
      if (interrupted) Part9Util.clearOthers(rt.p, K_TRUTH);
    }
  }
}
