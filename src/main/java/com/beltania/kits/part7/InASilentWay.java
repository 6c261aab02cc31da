/*
 * Runs a Stand kit whose lasting effects are timed objects kept in one shared State. Stored sound
 * spots arm, then spring on enemies who stand on them or strike them. MERA burns deal periodic
 * damage until they expire or the victim gets wet. A hive of homing bodies chases one target.
 * Moves create these through rt.st(), and tick advances spots, then burns, then the hive on every
 * server tick. onDealtHit and onIncoming grant resource, start burns and apply the WHOOSH halving,
 * while onRemove tears down every body, label and prompt the state still tracks.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * "In a Silent Way" - a sound-word zoner/trapper: knife-and-claw cuts, a hardened-sound punch, sounds
 * STORED in the floor or a wall that spring as a CHOP, CHOP and MERA thrown as words, a WHOOSH that
 * blows shots back, a leap that rides a whoosh, and a beehive ultimate of homing homunculi.
 */
public class InASilentWay extends StandKit {
  // kit tunables
  static final int STORE_ARM = 12;
  /**
   * Ticks from placement until a stored spot expires; 400 ticks at 20 a second is the 20 s quoted
   * in StoreSound's info.
   */
  static final int STORE_LIFE = 400;
  /**
   * Cap on live stored spots: StoreSound.start removes list entries from the front until fewer
   * than this remain, so placing a third drops the oldest.
   */
  static final int STORE_MAX = 2;
  /**
   * Added to rt.now() in burn to give the end tick; 80 ticks is the 4 s shown on the burn label.
   */
  static final int BURN_TICKS = 80;
  /**
   * Beehive.tick draws the telegraph while t is below this and spawns the homunculi exactly when t
   * equals it.
   */
  static final int HIVE_TELL = 12;
  /**
   * Base lifetime of a homunculus; the two side ones get Math.abs(i) * 4 extra ticks, so the
   * middle lives 100 ticks and the outer two 104.
   */
  static final int HIVE_LIFE = 100;
  /**
   * Most a homunculus moves in one tick; hiveTick clamps the step to the remaining distance so it
   * lands on the target center instead of overshooting.
   */
  static final double HIVE_SPEED = 0.42;
  static final float CHOP_DMG = 1.9f;
  static final int CHOP_STUN = 5;
  static final int CHOP_COOLDOWN = 46;
  /**
   * Only STORE_COST and ULT_COST are read here, by the playbook; the moves check and spend their
   * own literal amounts, so both places must change together.
   */
  static final float STORE_COST = 15.0f;
  static final float CHOP_COST = 5.0f;
  static final float MERA_COST = 10.0f;
  static final float ULT_COST = 60.0f;

  /**
   * Colored particle effect shared by homunculus trails, their pop bursts and the Beehive
   * telegraph.
   */
  static final class_2390 INK = new class_2390(new Vector3f(0.95f, 0.8f, 0.3f), 0.7f);
  /**
   * Each key names one label slot, so the show, showTo and clear calls below address the same
   * label for a given effect.
   */
  static final String K_STORE = "isw_store";
  static final String K_BURN = "isw_burn";
  static final String K_HUNT = "isw_hunt";
  static final String K_POP = "isw_pop";

  /** A stored sound body. */
  static final class Stored {
    /**
     * Spot position, pushed 0.05 out of the struck face when aimed at a block; trigger distances
     * and effects are measured from here.
     */
    final class_243 at;
    /**
     * Hurtbox whose listener springs or breaks the spot when struck; it sits 0.2 below at.
     */
    final BatchEUtil.Body box;
    final int armedAt;
    final int until;
    /**
     * Set once the spot has cut someone or been broken from range; storedTick removes any spot
     * with this set on its next pass.
     */
    boolean sprung;

    Stored(class_243 at, BatchEUtil.Body box, int armedAt, int until) {
      this.at = at;
      this.box = box;
      this.armedAt = armedAt;
      this.until = until;
    }
  }

  /** One flying homunculus. */
  static final class Homunculus {
    final StandProjectileEntity vis; // steered visual
    final BatchEUtil.Body box;
    final class_1309 target;
    /**
     * Logical position that hiveTick advances each tick; the visual and the hurtbox are moved to
     * follow it.
     */
    class_243 pos;
    final int until;
    /**
     * Lets killHomunculus act only once, even if a hurtbox listener and a tick path both try to
     * kill the same homunculus.
     */
    boolean dead;

    Homunculus(StandProjectileEntity vis, BatchEUtil.Body box, class_1309 target, class_243 pos, int until) {
      this.vis = vis;
      this.box = box;
      this.target = target;
      this.pos = pos;
      this.until = until;
    }
  }

  /**
   * Per-runtime state made by newState; ticks, listeners and moves all reach it by casting
   * rt.st().
   */
  static final class State {
    final List<Stored> stored = new ArrayList<>();
    final Map<class_1309, Integer> burning = new LinkedHashMap<>(); // MERA burn - until tick
    final List<Homunculus> hive = new ArrayList<>();
    class_1309 hunted; // the one called out
    /**
     * Tick until which onIncoming halves a blow; Whoosh.start sets it, and the first halved blow,
     * Whoosh.end and onRemove zero it.
     */
    int whooshUntil;
    /**
     * Incremented only in spring, so a spot broken from range or expired does not count; onRemove
     * leaves it as is.
     */
    int sprung;
  }

  /**
   * Sets display data and binds one move per slot; the info and resourceHow strings are text only
   * and no code reads values from them.
   */
  public InASilentWay() {
    super("in_a_silent_way", "In a Silent Way");
    rig = RigFamily.HUMANOID;
    palette = new int[]{0xD9B84A, 0x8E8C86, 0xC42E2A, 0xE89A38, 0x6A2F8C, 0x222222};
    resourceName = "Sound";
    resourceColor = 0xFFE8C34A;
    resourceHow = "+3 for every blow that lands, +5 for every word that hits, +8 when a stored sound goes off on someone, +6 for every shot the WHOOSH turns aside. +2 a second while a foe is within 16. Stored Sound 15, CHOP 5, MERA 10, Beehive 60.";
    role = "Trapper / sound-word zoner";
    canonStats = "CCDADB";
    user = "Sandman (Soundman)";
    part = 7;
    extraName = "Stored";
    plan = "Hide sounds in the ground where they'll walk, throw words that do what they say from range, and turn their shots aside with a WHOOSH - face to face you're weak, so don't stay there.";
    set(Slot.JAB, new KnifeAndClaw());
    set(Slot.HEAVY, new HardenedSound());
    set(Slot.SIGNATURE, new StoreSound());
    set(Slot.SPECIAL_1, new ThrowChop());
    set(Slot.SPECIAL_2, new ThrowMera());
    set(Slot.DEFENSIVE, new Whoosh());
    set(Slot.MOBILITY, new SoundStep());
    set(Slot.ULTIMATE, new Beehive());
  }

  @Override
  public Object newState() {
    // A fresh State per runtime, so two users of this kit never share spots, burns or a hive.
    return new State();
  }

  public static int storedCount(StandRuntime rt) {
    return ((State) rt.st()).stored.size();
  }

  public static int sprungCount(StandRuntime rt) {
    return ((State) rt.st()).sprung;
  }

  /**
   * True while the entity has an entry in the burn map; the playbook uses it to skip MERA on a
   * target that is already burning.
   */
  public static boolean burning(StandRuntime rt, class_1309 e) {
    return ((State) rt.st()).burning.containsKey(e);
  }

  // ====================================================================================== helpers

  /** A labelled flying word. */
  static StandProjectileEntity popWord(StandRuntime rt, String visual, class_243 at, int ticks, class_243 facing) {
    // Makes a cosmetic word: zero damage and zero stun, state 2, lifetime in ticks, spawned
    // straight into the level.
    StandProjectileEntity p = Shots.projectile(rt, visual, 0f, 0);
    p.setState(2);
    p.life = ticks;
    p.method_5875(true);
    // A facing with squared length under 1e-6 falls back to the flat look so launch always gets a
    // direction; the 0.01 speed keeps the word hanging near where it spawned.
    class_243 f = facing.method_1027() < 1e-6 ? rt.flatLook() : facing;
    p.launch(at, f, 0.01);
    rt.level().method_8649(p);
    return p;
  }

  /**
   * Ignores non-enemies; a wet target gets the put-out label and no entry. Putting the key again
   * replaces the end tick, so a second MERA restarts the 4 s rather than adding to it.
   */
  static void burn(StandRuntime rt, class_1309 e) {
    if (!BatchEUtil.enemy(rt.p, e)) return;
    State s = (State) rt.st();
    if (BatchEUtil.wet(e)) {
      // water puts the burning word out
      Tags.show(e, K_BURN, "MERA PUT OUT", 0xFFF0F0F0, 15);
      return;
    }
    s.burning.put(e, rt.now() + BURN_TICKS);
    Tags.show(e, K_BURN, "BURNING (MERA) 4s", 0xFFFFC94A, 15);
    BatchEUtil.prompt(e, 5, 15, 0);
    rt.soundAt(e.method_19538(), class_3417.field_15013, 0.8f, 1.2f);
  }

  /**
   * Uses an explicit iterator so entries that are expired, dead, in another level or wet can be
   * removed during the loop without a ConcurrentModificationException.
   */
  static void burnTick(StandRuntime rt, State s, int now) {
    class_3218 level = rt.level();
    Iterator<Map.Entry<class_1309, Integer>> it = s.burning.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<class_1309, Integer> en = it.next();
      class_1309 e = en.getKey();
      // The label is cleared only for entities not already removed; the prompt is left alone on
      // this path, unlike the wet path below.
      if (!BatchEUtil.live(e) || e.method_37908() != level || now >= en.getValue()) {
        it.remove();
        if (!e.method_31481()) {
          Tags.clear(e, K_BURN);
        }
        continue;
      }
      if (BatchEUtil.wet(e)) {
        it.remove();
        Tags.show(e, K_BURN, "MERA PUT OUT", 0xFFF0F0F0, 15);
        BatchEUtil.unprompt(e, 5);
        level.method_14199(class_2398.field_11204, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
            6, 0.3, 0.3, 0.3, 0.02);
        continue;
      }
      // flame trickle, and a small burn hit every half second
      if (now % 3 == 0) {
        level.method_14199(class_2398.field_11240, e.method_23317(), e.method_23318() + 0.9, e.method_23321(),
            2, 0.25, 0.4, 0.25, 0.01);
      }
      if (now % 10 == 0) {
        Hit h = Hit.of(rt.p, e, 0.25f).flags(6276).slot(Slot.SPECIAL_2);
        // Origin is the victim's own position, so the burn hit has no outside direction to push
        // from.
        h.origin = e.method_19538();
        Combat.hit(h);
        // The label is rebuilt every half second from the stored end tick, so the seconds shown
        // count down as the burn runs.
        Tags.show(e, K_BURN, "BURNING (MERA) " + BatchEUtil.wholeSecs(en.getValue() - now) + "s", 0xFFFFC94A, 15);
        BatchEUtil.prompt(e, 5, 15, 0);
      }
    }
  }

  /**
   * Removes the label first, skipping it when the body is already gone, then the hurtbox; callers
   * take the Stored out of the list themselves.
   */
  static void clearStored(StandRuntime rt, Stored st) {
    if (!st.box.method_31481()) {
      Tags.clear(st.box, K_STORE);
    }
    BatchEUtil.remove(st.box);
  }

  /** Spring one stored sound on an enemy: a CHOP blade rises (label + cut). */
  static void spring(StandRuntime rt, Stored st, class_1309 e) {
    // The flag makes spring fire once per spot, even if the hurtbox listener and the proximity
    // scan both reach it.
    if (st.sprung) return;
    st.sprung = true;
    State s = (State) rt.st();
    class_243 at = st.at;
    Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(0.5, 0.25)
        .flags(3072).slot(Slot.SIGNATURE);
    h.origin = at;
    // Push runs from the spot toward the victim, so they are thrown away from where the sound was
    // hidden.
    h.pushDir = e.method_19538().method_1020(at);
    // +8 resource only when Combat.hit reports the hit landed; the sprung counter below rises
    // either way.
    if (Combat.hit(BatchEUtil.safe(h))) {
      rt.addResource(8);
    }
    s.sprung++;
    Tags.show(e, K_POP, "STORED SOUND: CHOP!", 0xFFFF5A5A, 25);
    // The CHOP word appears 1.1 above the spot, facing from the spot toward the victim.
    popWord(rt, "isw_chop", at.method_1031(0, 1.1, 0), 14, e.method_19538().method_1020(at));
    rt.level().method_14199(class_2398.field_11227, e.method_23317(), e.method_23318() + 1.0,
        e.method_23321(), 2, 0.3, 0.3, 0.3, 0);
    rt.soundAt(at, class_3417.field_14706, 1.4f, 0.7f);
    rt.soundAt(at, class_3417.field_14785, 0.6f, 1.8f);
  }

  /**
   * Iterates a copy because clearStored and removal change the real list; the contains check skips
   * entries already removed during this pass.
   */
  static void storedTick(StandRuntime rt, State s, int now) {
    class_3218 level = rt.level();
    for (Stored st : new ArrayList<>(s.stored)) {
      if (!s.stored.contains(st)) continue;
      // A spot is dropped once sprung, including broken by its listener, past its life, its
      // hurtbox removed, or more than 64 blocks from the user.
      if (st.sprung || now >= st.until || st.box.method_31481()
          || st.at.method_1022(rt.p.method_19538()) > 64.0) {
        clearStored(rt, st);
        s.stored.remove(st);
        continue;
      }
      boolean armed = now >= st.armedAt;
      // faint letters drifting off the spot (only the caster sees the label)
      if (now % 10 == 0) {
        level.method_14199(class_2398.field_11215, st.at.field_1352, st.at.field_1351 + 0.3, st.at.field_1350,
            armed ? 2 : 4, 0.2, 0.1, 0.2, 0.2);
        Tags.showTo(rt.p, st.box, K_STORE, armed ? "STORED: CHOP" : "STORING...", 0xFFFFC94A, 15);
      }
      // Unarmed spots only show STORING... and cannot trigger; the hurtbox listener checks armedAt
      // on its own.
      if (!armed) continue;
      // springs on an enemy standing on the spot
      for (class_1309 e : Hitbox.sphere(level, rt.p, st.at, 1.6)) {
        if (BatchEUtil.enemy(rt.p, e) && Math.hypot(e.method_23317() - st.at.field_1352,
            e.method_23321() - st.at.field_1350) <= 1.1 && e.method_23318() <= st.at.field_1351 + 1.2
            && e.method_23318() + e.method_17682() >= st.at.field_1351 - 0.3) {
          spring(rt, st, e);
          // Only the first matching enemy is cut by a given spot.
          break;
        }
      }
      // Cleared in the same tick it fires, so the spot is gone before the next scan.
      if (st.sprung) {
        clearStored(rt, st);
        s.stored.remove(st);
      }
    }
    if (!s.stored.isEmpty() && now % 10 == 0) {
      // Refreshed every 10 ticks with the current spot count, only while at least one spot exists.
      BatchEUtil.prompt(rt.p, 13, 15, s.stored.size());
    }
  }

  /** Remove one homunculus (popped or expired) with a little ink burst. */
  static void killHomunculus(StandRuntime rt, Homunculus h, boolean pop) {
    // The pop flag adds the ink burst and sound; contact kills pass false because hiveTick already
    // played the contact effects.
    if (h.dead) return;
    h.dead = true;
    if (pop && h.vis != null) {
      class_243 p = h.pos;
      rt.level().method_14199(INK, p.field_1352, p.field_1351, p.field_1350, 10, 0.2, 0.2, 0.2, 0.05);
      rt.soundAt(p, class_3417.field_20603, 0.9f, 1.4f);
    }
    if (h.vis != null && !h.vis.method_31481()) {
      h.vis.method_31472();
    }
    BatchEUtil.remove(h.box);
  }

  /**
   * Iterates a copy because kills and removals change the real list during the pass.
   */
  static void hiveTick(StandRuntime rt, State s, int now) {
    class_3218 level = rt.level();
    for (Homunculus h : new ArrayList<>(s.hive)) {
      if (!s.hive.contains(h)) continue;
      // Dead entries come from a hurtbox listener or from the stand-down sweep in tick; they are
      // only taken out of the list here.
      if (h.dead) {
        s.hive.remove(h);
        continue;
      }
      class_1309 t = h.target;
      if (!BatchEUtil.live(t) || t.method_37908() != level || now >= h.until) {
        killHomunculus(rt, h, true);
        s.hive.remove(h);
        continue;
      }
      // homing with phase-through: step toward the target unless that square can't be phased
      class_243 to = t.method_5829().method_1005().method_1020(h.pos);
      double len = to.method_1033();
      // The step points at the center of the target's box, scaled to min(0.42, distance): 2.0 away
      // gives a 0.42 step, 0.3 away gives the full 0.3 and lands on the center; a zero vector is
      // used when already there.
      class_243 step = len < 1e-4 ? class_243.field_1353 : to.method_1021(Math.min(HIVE_SPEED, len) / len);
      class_243 next = h.pos.method_1019(step);
      if (!Hitbox.canPhase(level, class_2338.method_49638(next))) {
        next = h.pos.method_1031(0, 0.2, 0); // boxed in: rise a touch
      }
      h.pos = next;
      // The visual's life is reset to 40 each tick so it never runs out first; until alone decides
      // expiry. A zero step uses a direct position set because launch needs a direction.
      if (h.vis != null && !h.vis.method_31481()) {
        if (step.method_1027() > 1e-6) {
          h.vis.launch(h.pos, step, 0.01);
        } else {
          h.vis.method_5814(h.pos.field_1352, h.pos.field_1351, h.pos.field_1350);
        }
        h.vis.life = 40;
      }
      // Hurtbox kept 0.3 below the logical position, the same offset used at spawn.
      BatchEUtil.place(h.box, h.pos.method_1023(0, 0.3, 0));
      if (now % 4 == 0) {
        level.method_14199(INK, h.pos.field_1352, h.pos.field_1351, h.pos.field_1350, 1, 0.1, 0.1, 0.1, 0);
        rt.soundAt(h.pos, class_3417.field_20612, 0.5f, 1.6f);
      }
      // Contact means the position is inside the target's box grown by 0.35. The origin goes three
      // steps back along the path, so the hit comes from the direction it flew in.
      if (t.method_5829().method_1014(0.35).method_1006(h.pos)) {
        Hit hit = Hit.of(rt.p, t, 3.0f).stun(10).push(0.4).flags(3136)
            .slot(Slot.ULTIMATE);
        hit.origin = h.pos.method_1020(step.method_1021(3));
        hit.pushDir = step;
        Combat.hit(BatchEUtil.safe(hit));
        level.method_14199(class_2398.field_11227, t.method_23317(), t.method_23318() + 1.0, t.method_23321(),
            1, 0.2, 0.2, 0.2, 0);
        rt.soundAt(h.pos, class_3417.field_20606, 1.0f, 0.8f);
        // Each homunculus hits once and is then removed, so three give at most 9 damage.
        killHomunculus(rt, h, false);
        s.hive.remove(h);
      }
    }
    // hunt marker on the called-out target
    if (s.hunted != null) {
      // The marker is cleared once the hive is empty or the target is dead; otherwise it is
      // refreshed every 10 ticks with the live count.
      if (s.hive.isEmpty() || !BatchEUtil.live(s.hunted)) {
        if (!s.hunted.method_31481()) {
          Tags.clear(s.hunted, K_HUNT);
          BatchEUtil.unprompt(s.hunted, 4);
        }
        s.hunted = null;
      } else if (now % 10 == 0) {
        Tags.show(s.hunted, K_HUNT, "HOMUNCULI x" + s.hive.size() + " - HIT THEM", 0xFFFFC94A, 15);
        BatchEUtil.prompt(s.hunted, 4, 15, 0);
      }
    }
  }

  // ====================================================================================== kit machinery

  @Override
  public void tick(StandRuntime rt) {
    State s = (State) rt.st();
    int now = rt.now();
    // +1 every 10 ticks while the stand is out and findTarget finds someone within 16, the +2 a
    // second in the resource text.
    if (rt.standActive() && now % 10 == 0 && BatchEUtil.findTarget(rt, 16, 180) != null) {
      rt.addResource(1);
    }
    // Spots, then burns, then the hive; the stand-down sweep runs before hiveTick so the homunculi
    // it kills leave the list in the same tick.
    storedTick(rt, s, now);
    burnTick(rt, s, now);
    if (!rt.standActive()) {
      for (Homunculus h : s.hive) {
        killHomunculus(rt, h, true);
      }
    }
    hiveTick(rt, s, now);
  }

  @Override
  public void onDealtHit(StandRuntime rt, Hit hit) {
    if (hit.has(4096) || hit.has(64)) return; // our own MERA burn, and our homunculi
    // Projectile hits are sorted by visual name and return before the melee +3. MERA starts a burn
    // only when not blocked but grants +5 either way.
    if (hit.via instanceof StandProjectileEntity sp) {
      String v = sp.visual();
      if ("isw_mera".equals(v)) {
        if (!hit.blocked) {
          burn(rt, hit.target);
        }
        rt.addResource(5);
      } else if ("isw_chop".equals(v)) {
        rt.addResource(5);
      }
      return;
    }
    // Hits with flag 1 give +3; during HardenedSound a BAM word also pops 0.6 above the target's
    // center, facing back toward the user.
    if (hit.has(1)) {
      rt.addResource(3);
      if (rt.action instanceof HardenedSound) {
        class_243 at = hit.target.method_5829().method_1005().method_1031(0, 0.6, 0);
        popWord(rt, "isw_bam", at, 12, rt.p.method_19538().method_1020(hit.target.method_19538()));
      }
    }
  }

  @Override
  public boolean onIncoming(StandRuntime rt, Hit hit) {
    State s = (State) rt.st();
    // Only while Whoosh is the current action and inside its window, for a hit with flag 1 and
    // none of 32, 64 or 4096; zeroing whooshUntil limits it to one halved blow per WHOOSH.
    if (rt.action instanceof Whoosh && rt.now() < s.whooshUntil && hit.has(1)
        && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
      // halved and blown back
      s.whooshUntil = 0;
      ActionData.of(rt).flag = true; // counts as a successful whoosh (no whiff recovery)
      hit.damage *= 0.5f;
      class_1309 attacker = hit.attacker;
      rt.sound(class_3417.field_14706, 1f, 0.5f);
      if (attacker != null && attacker != rt.p && attacker.method_5805()) {
        // Knockback is deferred one tick and rechecks that the attacker is alive; it is a
        // zero-damage hit pushing 2.0 out from the user's position.
        rt.schedule(1, () -> {
          if (attacker.method_5805()) {
            Hit push = Hit.of(rt.p, attacker, 0).push(2.0, 0.2)
                .flags(2176).slot(Slot.DEFENSIVE);
            push.origin = rt.p.method_19538();
            Combat.hit(BatchEUtil.safe(push));
          }
        });
      }
      // Both paths return false, so the hit still goes through, halved here.
      return false;
    }
    return false;
  }

  @Override
  public int hudFlags(StandRuntime rt) {
    State s = (State) rt.st();
    // 1 while any spot is stored, else 0.
    return s.stored.isEmpty() ? 0 : 1;
  }

  @Override
  public int extra(StandRuntime rt) {
    State s = (State) rt.st();
    return s.stored.size();
  }

  @Override
  public void onRemove(StandRuntime rt) {
    State s = (State) rt.st();
    // Returns at once when the runtime holds no state.
    if (s == null) return;
    // Clears every spot, burn label and prompt, homunculus and hunt marker, then zeroes
    // whooshUntil.
    for (Stored st : s.stored) {
      clearStored(rt, st);
    }
    s.stored.clear();
    for (class_1309 e : s.burning.keySet()) {
      if (!e.method_31481()) {
        Tags.clear(e, K_BURN);
        BatchEUtil.unprompt(e, 5);
      }
    }
    s.burning.clear();
    for (Homunculus h : s.hive) {
      // Killed without pop effects.
      killHomunculus(rt, h, false);
    }
    s.hive.clear();
    if (s.hunted != null && !s.hunted.method_31481()) {
      Tags.clear(s.hunted, K_HUNT);
      BatchEUtil.unprompt(s.hunted, 4);
    }
    s.hunted = null;
    s.whooshUntil = 0;
  }

  // ====================================================================================== playbook

  @Override
  public Playbook playbook() {
    // Distance gates the NPC options: melee only under 3.2, MERA only on a target not already
    // burning, and the ultimate only with ULT_COST in meter and a target hurt, stunned or closing;
    // the custom rule below handles stored sounds.
    return new Playbook("Keep 6-12 blocks away throwing CHOP and MERA, store sounds on the ground "
        + "between you and them, WHOOSH their shots back, raise the homunculi when they're hurt")
        .range(9).keepAway(5).mobility(0.7f).recharge(0.30f)
        .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(1).when(c -> c.dist < 3.2))
        .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.3).weight(2).after(Slot.JAB, 14).when(c -> c.dist < 3.2))
        .opt(Opt.tap(Slot.SPECIAL_1).range(3, 18).lead(1.1).weight(5).keep(15))
        .opt(Opt.tap(Slot.SPECIAL_2).range(3, 16).lead(0.9).weight(4).keep(30)
            .when(c -> !burning(c.rt, c.target)).note("mera"))
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingProjectile() || c.incomingMelee()))
        .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(6).note("sound step out"))
        .opt(Opt.tap(Slot.MOBILITY).escape())
        .opt(Opt.tap(Slot.ULTIMATE).range(4, 22).weight(10)
            .when(c -> c.meter() >= ULT_COST
                && (c.targetHp() < 0.75f || c.targetStunned() || c.closing()))
            .note("beehive"))
        .custom(c -> {
          State s = (State) c.st();
          // lay a sound before they close the gap, while fewer than two are hidden
          if (c.ready(Slot.SIGNATURE) && c.meter() >= STORE_COST
              && s.stored.size() < STORE_MAX && c.closing() && c.dist > 4.5 && c.dist < 10) {
            // drop it in the middle of the approach
            class_243 mid = c.me.method_19538().method_35590(c.target.method_19538(), 0.45);
            c.tapAt(Slot.SIGNATURE, mid);
            return true;
          }
          return false;
        });
  }

  // ====================================================================================== moves

  static final class KnifeAndClaw extends ChainJab {
    KnifeAndClaw() {
      // Three strikes in order; the last adds reach, stun and push over the first two.
      super("Knife and Claw", 3, 5,
          Strike.of(1.3f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14706, 1.5f),
          Strike.of(1.4f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14706, 1.3f),
          Strike.of(1.8f).reach(2.9).stun(9).push(0.9).sound(class_3417.field_14840, 1.1f));
      info("3 cuts, 1.3 / 1.4 / 1.8 dmg, 2.8 reach (+3 Sound a hit) - weak up close by design");
    }
  }

  static final class HardenedSound extends ChargedStrike {
    HardenedSound() {
      // The first strike is the uncharged blow and the second the full charge, which adds flags(8)
      // and a lifting push.
      super("Hardened Sound", 70, 14,
          Strike.of(3.0f).reach(3.2).stun(10).push(0.7).sound(class_3417.field_14785, 1.6f),
          Strike.of(4.5f).reach(3.4).stun(15).push(1.2, 0.2).flags(8)
              .sound(class_3417.field_14833, 1.2f));
      stamina = 10;
      info = "Hold up to 14 ticks: a blow of hardened sound (a BAM pops out of them), 3 to 4.5 dmg, "
          + "3.2 to 3.4 reach; a full charge cracks guard";
    }
  }

  /** Stab the floor or wall to hide a CHOP that springs on an enemy. */
  static final class StoreSound extends Move {
    StoreSound() {
      super("Stored Sound", 60);
      stamina = 6;
      resourceCost = 15;
      info = "15 Sound: stab the floor or wall you aim at (8 blocks): a CHOP is stored in it (arms in "
          + "12 ticks, lasts 20 s, " + STORE_MAX + " at once - a third replaces the oldest). Anyone who "
          + "steps on it or strikes it from within 3 blocks is cut: 3.5 dmg, 12 stun (+8 Sound); struck "
          + "from further away it just breaks. Only you see the label; others see faint letters drifting "
          + "off the spot. Not within 2 blocks of an enemy";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      // Checks the literal 15 held in resourceCost, not STORE_COST.
      if (rt.resource < 15) {
        rt.deny("Needs 15 Sound");
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      class_3218 level = rt.level();
      // Block ray of 8 from the eye; on a hit the spot sits 0.05 out along the face normal so it
      // is not inside the block, and on a miss BatchEUtil.aimFloor picks the spot.
      class_3965 r = Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), 8, rt.p);
      class_243 at;
      if (r.method_17783() != class_239.class_240.field_1333) {
        at = r.method_17784().method_1019(class_243.method_24954(r.method_17780().method_10163()).method_1021(0.05));
      } else {
        at = BatchEUtil.aimFloor(rt, 8, 4);
      }
      // Refused within 2 blocks of any enemy before anything is spent, with a 20-tick cooldown and
      // 4 recovery.
      for (class_1309 e : Hitbox.sphere(level, rt.p, at, 2.0)) {
        if (BatchEUtil.enemy(rt.p, e)) {
          rt.deny("Too close to them to hide it");
          BatchEUtil.shortCooldown(rt, Slot.SIGNATURE, 20);
          rt.recover(4);
          return false;
        }
      }
      if (!rt.spendResource(15)) return false;
      State s = (State) rt.st();
      // With two spots live, the first is cleared and removed before the new one is added.
      while (s.stored.size() >= STORE_MAX) {
        clearStored(rt, s.stored.remove(0));
      }
      int now = rt.now();
      BatchEUtil.Body box = BatchEUtil.hurtbox(rt, at.method_1023(0, 0.2, 0), 0.5f, null);
      Stored st = new Stored(at, box, now + STORE_ARM, now + STORE_LIFE);
      box.listener = by -> {
        // Ignores hits from non-enemies, before arming, or after firing. Within 3 blocks the
        // striker is cut; farther away the spot is only marked sprung, so storedTick clears it
        // next pass with no damage and no counter change.
        if (st.sprung || rt.now() < st.armedAt || !BatchEUtil.enemy(rt.p, by)) return;
        if (by.method_19538().method_1022(st.at) <= 3.0) {
          spring(rt, st, by);
        } else {
          // struck from range: the label breaks
          st.sprung = true;
          rt.level().method_14199(class_2398.field_11215, st.at.field_1352, st.at.field_1351 + 0.3, st.at.field_1350,
              16, 0.3, 0.3, 0.3, 0.6);
          rt.soundAt(st.at, class_3417.field_15081, 0.6f, 1.8f);
          Tags.showTo(rt.p, st.box, K_STORE, "STORED SOUND BROKEN", 0xFFF0F0F0, 20);
        }
      };
      s.stored.add(st);
      Tags.showTo(rt.p, box, K_STORE, "STORING...", 0xFFFFC94A, 15);
      level.method_14199(class_2398.field_11215, at.field_1352, at.field_1351 + 0.3, at.field_1350, 12, 0.2, 0.2, 0.2,
          0.4);
      rt.anim(13);
      rt.soundAt(at, class_3417.field_14706, 0.8f, 1.8f);
      rt.recover(8);
      return false;
    }
  }

  /** Throw the word CHOP: a fast blade-projectile that cuts strings and ropes on the way. */
  static final class ThrowChop extends Move {
    ThrowChop() {
      super("CHOP", CHOP_COOLDOWN);
      stamina = 5;
      resourceCost = 5;
      info = "5 Sound: throw the word CHOP (about 20 blocks): it cuts whatever it hits, 1.9 dmg, 5 stun, "
          + "and cuts strings and ropes on the way (+5 Sound)";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < 5) {
        rt.deny("Needs 5 Sound");
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      if (!rt.spendResource(5)) return false;
      StandProjectileEntity p = Shots.projectile(rt, "isw_chop", CHOP_DMG, CHOP_STUN)
          .flags(1024);
      p.life = 13;
      // Spawns 1 block ahead of the eye along the look, 0.3 lower; 1.6 per tick for 13 ticks gives
      // about 20.8 blocks, the "about 20" in the info.
      class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(1.0)).method_1031(0, -0.3, 0);
      Shots.fire(rt, p, from, rt.look(), 1.6);
      rt.anim(14);
      rt.sound(class_3417.field_14706, 1f, 1.2f);
      rt.recover(6);
      return false;
    }
  }

  /** Throw MERA: a slow burning word; unguarded it burns 4 s. Water puts it out. */
  static final class ThrowMera extends Move {
    ThrowMera() {
      super("MERA", 80);
      stamina = 5;
      resourceCost = 10;
      info = "10 Sound: throw the burning word MERA (about 20 blocks, slower): 1.5 dmg and, unguarded, "
          + "it burns on them for 4 s (0.25 every half second). Water puts it out (+5 Sound)";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < 10) {
        rt.deny("Needs 10 Sound");
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      if (!rt.spendResource(10)) return false;
      // 0.9 per tick over 22 ticks reaches about 19.8 blocks, slower than CHOP over a similar
      // range.
      StandProjectileEntity p = Shots.projectile(rt, "isw_mera", 1.5f, 6).flags(4);
      p.life = 22;
      class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(1.0)).method_1031(0, -0.3, 0);
      Shots.fire(rt, p, from, rt.look(), 0.9);
      rt.anim(8);
      rt.sound(class_3417.field_14970, 0.7f, 1.4f);
      rt.recover(6);
      return false;
    }
  }

  /**
   * WHOOSH: 10-tick window - enemy shots in front are blown back the way they came. The next melee
   * that strikes in the window is halved and the attacker is blown back. A miss = 14 recovery.
   */
  static final class Whoosh extends Move {
    Whoosh() {
      super("WHOOSH", 100);
      info = "10-tick window: a WHOOSH in front of you - enemy shots within 4 blocks in front are "
          + "blown back the way they came (+6 Sound each, ultimates excepted); the next blow "
          + "is halved and its thrower blown 2 blocks back. Whiff = 14 recovery";
    }

    @Override
    public boolean start(StandRuntime rt) {
      // Resets ActionData so the success flag starts false for this WHOOSH.
      ActionData.reset(rt);
      ((State) rt.st()).whooshUntil = rt.now() + 10;
      rt.anim(14);
      // Word 2 blocks ahead and 0.4 below eye level, facing back toward the user.
      class_243 at = rt.p.method_33571().method_1019(rt.flatLook().method_1021(2.0)).method_1031(0, -0.4, 0);
      popWord(rt, "isw_whoosh", at, 10, rt.flatLook().method_1021(-1.0));
      rt.sound(class_3417.field_14706, 1f, 0.6f);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      if (t <= 10) {
        class_243 c = rt.p.method_19538().method_1031(0, 1.0, 0);
        class_243 fwd = rt.flatLook();
        for (class_1676 p : Shots.enemyProjectiles(rt.level(), rt.p, c, 4.0)) {
          class_243 rel = p.method_19538().method_1020(c);
          // A horizontal dot product under -0.3 means the shot is behind: one 2 blocks straight
          // behind gives -2 and is skipped, one directly beside gives 0 and is blown back.
          if (rel.field_1352 * fwd.field_1352 + rel.field_1350 * fwd.field_1350 < -0.3) continue;
          class_243 v = p.method_18798();
          // Reverses the shot's velocity, or for a near-still shot sends it outward along its
          // offset from the user.
          class_243 back = v.method_1027() > 0.0001 ? v.method_1021(-1.0) : rel;
          Shots.redirect(p, rt.p, back, 1.0);
          d.flag = true;
          rt.addResource(6);
          rt.level().method_14199(class_2398.field_11204, p.method_23317(), p.method_23318(), p.method_23321(),
              4, 0.1, 0.1, 0.1, 0.05);
        }
      }
      // At t 11 a WHOOSH that turned nothing aside costs 14 recovery; a halved blow in onIncoming
      // also sets the flag and avoids it.
      if (t == 11 && !d.flag) rt.recover(14);
      // Active through t 10, and on to t 12 after a success.
      return t <= 10 || (d.flag && t < 13);
    }

    @Override
    public void end(StandRuntime rt, boolean interrupted) {
      ((State) rt.st()).whooshUntil = 0;
    }
  }

  /** Ride a whoosh in: leap up and along the move direction (forward if still). */
  static final class SoundStep extends Move {
    SoundStep() {
      super("Sound Step", 80);
      stamina = 10;
      info = "Step up onto a WHOOSH: a leap about 3 blocks up and 4 along the way you're moving "
          + "(forward if still), then 1.5 s of slow fall";
    }

    @Override
    public boolean start(StandRuntime rt) {
      // Only the horizontal part of moveVec is used; with no movement the leap goes along the flat
      // look.
      class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
      class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
      class_243 feet = rt.p.method_19538();
      popWord(rt, "isw_whoosh", feet.method_1031(0, 0.2, 0), 16, dir);
      rt.velocity(new class_243(dir.field_1352 * 0.55, 0.75, dir.field_1350 * 0.55));
      // 30 ticks, the 1.5 s in the info.
      rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false));
      rt.anim(20);
      rt.sound(class_3417.field_14706, 0.9f, 0.5f);
      return false;
    }
  }

  /**
   * Beehive (60 Sound): 12-tick telegraph, then three homunculi home through walls at the
   * target for up to 5 s - 3 dmg on contact (3 hits max), destroyable by hitting them.
   * Fizzles with a short cooldown if nobody is in range.
   */
  static final class Beehive extends Move {
    Beehive() {
      super("Beehive", 800);
      stamina = 10;
      resourceCost = 60;
      info = "60 Sound. 12-tick telegraph (three BZZZ rise around you; they're marked HOMUNCULI on the "
          + "one you face within 24): three buzzing homunculi fly through walls at them for up to 5 s, "
          + "3 dmg each on contact (9 max). One blow destroys one; a guard blunts the ones from in "
          + "front. Nobody there: no Sound spent, 5 s cooldown";
    }

    @Override
    public boolean canStart(StandRuntime rt) {
      if (rt.resource < 60) {
        rt.deny("Needs 60 Sound");
        return false;
      }
      return true;
    }

    @Override
    public boolean start(StandRuntime rt) {
      ActionData d = ActionData.reset(rt);
      // Target search at 24 and 40; with nobody found the move fizzles before any resource is
      // spent.
      d.target = BatchEUtil.findTarget(rt, 24, 40);
      if (d.target == null) {
        rt.deny("Nobody to send them at");
        rt.recover(10);
        BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
        return false;
      }
      rt.anim(7);
      rt.windup(HIVE_TELL);
      Tags.show(d.target, K_HUNT, "HOMUNCULI RISING", 0xFFFFC94A, 16);
      BatchEUtil.prompt(d.target, 4, 16, 0);
      rt.sound(class_3417.field_20610, 1.2f, 0.8f);
      return true;
    }

    @Override
    public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      class_3218 level = rt.level();
      // Horizontal perpendicular to the flat look: looking along (0, 0, 1) gives (-1, 0, 0).
      class_243 side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
      if (t < HIVE_TELL) {
        // three buzzing points rising around the player
        if (t % 3 == 0) {
          for (int i = -1; i <= 1; i++) {
            // Three points 1.6 apart sideways and 0.5 behind, rising 0.1 per tick; at t 9 they are
            // 1.2 above the feet.
            class_243 p = rt.p.method_19538().method_1019(side.method_1021(i * 1.6))
                .method_1019(rt.flatLook().method_1021(-0.5)).method_1031(0, 0.3 + t * 0.1, 0);
            level.method_14199(INK, p.field_1352, p.field_1351, p.field_1350, 2, 0.15, 0.1, 0.15, 0.01);
          }
          rt.sound(class_3417.field_20612, 0.8f, 1.2f);
        }
        return true;
      }
      if (t == HIVE_TELL) {
        class_1309 e = d.target;
        // The target is checked again at spawn time: alive, same level, within 32.
        if (!BatchEUtil.live(e) || e.method_37908() != level || e.method_5739(rt.p) > 32) {
          rt.recover(10);
          BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
          return false;
        }
        // Resource is spent only here, so a telegraph that fizzles costs nothing.
        if (!rt.spendResource(60)) return false;
        State s = (State) rt.st();
        // A hive still alive from an earlier cast is removed quietly before the new one spawns.
        for (Homunculus h : s.hive) {
          killHomunculus(rt, h, false);
        }
        s.hive.clear();
        int now = rt.now();
        for (int i = -1; i <= 1; i++) {
          class_243 p = rt.p.method_19538().method_1019(side.method_1021(i * 1.6))
              .method_1019(rt.flatLook().method_1021(-0.5)).method_1031(0, 1.5, 0);
          StandProjectileEntity vis = popWord(rt, "isw_bzzz", p, 40, e.method_19538().method_1020(p));
          BatchEUtil.Body box = BatchEUtil.hurtbox(rt, p.method_1023(0, 0.3, 0), 0.6f, null);
          Homunculus h = new Homunculus(vis, box, e, p, now + HIVE_LIFE + Math.abs(i) * 4);
          // Any enemy striking the hurtbox pops that homunculus with its effects.
          box.listener = by -> {
            if (BatchEUtil.enemy(rt.p, by)) {
              killHomunculus(rt, h, true);
            }
          };
          s.hive.add(h);
        }
        s.hunted = e;
        rt.sound(class_3417.field_20603, 1.0f, 0.7f);
        rt.recover(8);
      }
      // Keeps the move running two ticks past the spawn tick.
      return t < HIVE_TELL + 2;
    }

    @Override
    public void end(StandRuntime rt, boolean interrupted) {
      ActionData d = ActionData.of(rt);
      State s = (State) rt.st();
      // On interruption the rising marker is cleared only if it was not handed on to s.hunted, so
      // a live hunt marker survives.
      if (interrupted && d.target != null && !d.target.method_31481() && s.hunted != d.target) {
        Tags.clear(d.target, K_HUNT);
        BatchEUtil.unprompt(d.target, 4);
      }
    }
  }
}
