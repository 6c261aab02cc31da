/*
 * Runs a stand kit built around a turtle and a tiny room beside it that the owner and allies can
 * hide in; the turtle can be carried, thrown, set down or called back. Each user's State holds
 * every per-use fact. tick() advances the toss, the recall, the room and the furniture in that
 * order each tick, while the Move subclasses mostly change State and leave motion and hits to
 * those ticks. enterRoom and exitRoom are the only paths in and out of the room, and they keep the
 * inside map, the SHELTERED set, the shrink modifier and the set piece in step. Key Time drains
 * while the owner sits inside and refills from landed hits and slowly on its own; the playbook
 * reads the same State to pick moves.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Mr. President — hideout trickster / ally shelter (part 5). */
public class MrPresident extends StandKit {
  /** Golden key sparkle. */
  static final class_2390 KEY =
      new class_2390(new Vector3f(1f, 0.82f, 0.3f), 0.9f);
  /** Red for the Everybody Out! telegraph ring. */
  static final class_2390 RED =
      new class_2390(new Vector3f(1f, 0.25f, 0.2f), 0.9f);

  /**
   * Each kind of notice uses one of these keys throughout, so the clears in exitRoom, onRemove and
   * EverybodyOut address the tag that the matching show put up.
   */
  static final String K_ROOM = "mp_room", K_IN = "mp_in", K_OUT = "mp_out", K_EVICT = "mp_evict";
  /**
   * Identifier under which enterRoom adds the shrink modifier and exitRoom and onRemove remove it,
   * so both sides always name the same modifier.
   */
  static final class_2960 ROOM_SCALE = BatchBUtil.id("mr_president_room_scale");

  /** How long an ally may stay in the room (6 s). */
  static final int ALLY_STAY = 120;
  /**
   * knockKeyOut uses this both for lockedUntil and as the minimum Into the Room cooldown, so the
   * shut room and the cooldown end on the same tick.
   */
  static final int LOCKOUT = 200; // 10s after the key is knocked out
  /** ~6 s of room time from a full key. */
  static final float DRAIN = 100f / 120f;
  /** Resting inside the room: stamina back per tick, and the healing every second. */
  static final float REST_STAMINA = 1.5f, REST_HEAL = 0.6f;

  /**
   * Allies hiding in the room: damage dealt by other entities can't reach them. Weak set, so
   * removed entities drop out on their own.
   */
  static final Set<class_1309> SHELTERED = Collections.newSetFromMap(new WeakHashMap<>());

  static {
    // Registered once, when the class loads. Damage is vetoed only when the target is in
    // SHELTERED, the source names an attacker, that attacker is not the target itself, and the
    // source is outside the class_8103.field_42242 tag; damage with no attacker, self-inflicted
    // damage and that tag still land. The owner is never added to SHELTERED, so this covers allies
    // only; the owner is guarded through onIncoming instead.
    ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
        !SHELTERED.contains(entity) || source.method_5529() == null || source.method_5529() == entity
            || source.method_48789(class_8103.field_42242));
  }

  /**
   * One occupant's timing. since is the entry tick that roomTick's grace delays (2, 5 and 15
   * ticks) count from, until is the tick an ally's stay ends, and owner marks the kit's user,
   * whose stay is bounded by Key Time rather than until.
   */
  static final class Occupant {
    /** Tick they came in. */
    final int since;
    int until;
    boolean owner;

    Occupant(int since, int until, boolean owner) {
      this.since = since;
      this.until = until;
      this.owner = owner;
    }
  }

  /**
   * A turtle in flight after Turtle Toss. tossTick moves pos by vel each tick, life counts down
   * from 30 until a landing is forced, and hit holds the ids already struck.
   */
  static final class Toss {
    class_243 pos, vel;
    int life = 30;
    final Set<Integer> hit = new HashSet<>();
  }

  /**
   * One flying piece of Everybody Out! furniture. Its position each tick is worked out from the
   * fixed start point and dir using furnitureT rather than accumulated, and hit keeps this piece
   * from striking the same entity twice.
   */
  static final class Flying {
    final class_8113 piece;
    final class_243 from, dir;
    final Set<Integer> hit = new HashSet<>();

    Flying(class_8113 piece, class_243 from, class_243 dir) {
      this.piece = piece;
      this.from = from;
      this.dir = dir;
    }
  }

  /**
   * Per-runtime state, created by newState and read through rt.st(). The turtle is normally
   * placed, flying (toss non-null), being recalled (recallFrom non-null) or carried (none of
   * these), and turtle(rt) resolves its position in that order.
   */
  static final class State {
    /** The turtle is set down in the world. */
    boolean placed;

    /**
     * Last set-down position; it is only meaningful while placed, since the carried and flying
     * cases are read through turtle(rt).
     */
    class_243 turtle = class_243.field_1353;
    Toss toss;
    /**
     * Start of a Come Back! flight, raised 0.3 above the turtle. Non-null means a recall is
     * running, and recallT counts its ticks up to 8.
     */
    class_243 recallFrom;
    int recallT;
    /**
     * Ids of entities already bowled over by the current recall; Recall.start clears it.
     */
    final Set<Integer> recallHit = new HashSet<>();
    /**
     * Hurtbox standing in for the shell while the turtle is placed. Its callback routes blows to
     * struck, and it is removed whenever the turtle leaves the ground.
     */
    BatchBUtil.Hurtbox shell;
    /**
     * Blows counted toward the three that knock the key out.
     */
    int shellHits;
    /**
     * Starts at -1000 so the first blow always resets the count: now minus -1000 is more than the
     * 100-tick window.
     */
    int lastShellHit = -1000;
    /**
     * Per attacker id, the first tick at which their next shell blow counts. struck sets it 8
     * ticks ahead, so one flurry can't register on consecutive ticks.
     */
    final Map<Integer, Integer> shellReady = new HashMap<>();
    /** Everyone in the room, keyed by entity. */
    final Map<class_1309, Occupant> inside = new HashMap<>();

    /**
     * Set-piece parts from buildRoom. The list is empty whenever nobody is inside, and moveRoom
     * shifts its parts together.
     */
    final List<class_8113> room = new ArrayList<>();
    /**
     * The point occupants are held at; null whenever the room is torn down.
     */
    class_243 roomAt;
    /**
     * Tick until which the room is shut after a knock-out. Into the Room, Duck In's drop and ally
     * crouch-entry all check it.
     */
    int lockedUntil;
    /** The owner climbed out - coming out at this tick; -1 when not. */
    int exitAt = -1;
    /** Crouch-at-the-key progress per ally. */
    final Map<class_1309, Integer> allyCrouch = new HashMap<>();
    /**
     * Per ally, the tick from which crouching at the key works again. exitRoom sets it 160 ticks
     * ahead and roomTick prunes expired entries.
     */
    final Map<class_1309, Integer> allyLockout = new HashMap<>();
    /**
     * guardUntil closes Duck In's halving window (start plus 10) and is zeroed when the guard is
     * spent or the move ends. peekUntil is the tick the Peephole reveal pulses stop.
     */
    int guardUntil, peekUntil;
    final List<Flying> furniture = new ArrayList<>();
    /**
     * Ticks since the furniture launched; furnitureTick clears the pieces when it reaches 10.
     */
    int furnitureT;
    /**
     * Hits per entity id across all pieces of one Everybody Out!, which furnitureTick caps at two.
     */
    final Map<Integer, Integer> furnitureHits = new HashMap<>();
  }

  /**
   * Sets the kit's display data and binds one move to each of the eight slots. Cooldown calls
   * elsewhere name Slot.SIGNATURE and Slot.SPECIAL_1 directly, so they depend on these bindings.
   */
  public MrPresident() {
    super("mr_president", "Mr. President");
    this.rig = RigFamily.BEAST;
    this.modelScale = 0.8f;
    this.palette = new int[] {0x5e7f3a, 0x8a6b3e, 0xe8c14a, 0xffe38a};
    this.resourceName = "Key Time";
    this.resourceColor = 0xffe8c14a;
    this.resourceHow = "Key Time is how long the room will hold you: a full key is 6 s inside. It refills slowly outside (0.5/s) and with every hit you land (+5), the turtle landing a blow (+10) and bursting out onto someone (+15). Entering needs 25; Duck In spends 30. Allies get their own 6 s. Anyone resting inside gets stamina back and heals a little.";
    this.role = "Hideout trickster / ally shelter";
    this.canonStats = "EEEAEE";
    this.user = "Coco Jumbo";
    this.part = 5;
    this.plan =
        "Put the turtle where you want to be, slip into its room when the blow comes, and burst "
            + "out on them - while your allies hide in it too.";

    set(Slot.JAB, new KeySwing());
    set(Slot.HEAVY, new TossOrPop());
    set(Slot.SIGNATURE, new IntoTheRoom());
    set(Slot.SPECIAL_1, new Recall());
    set(Slot.SPECIAL_2, new Peephole());
    set(Slot.DEFENSIVE, new DuckIn());
    set(Slot.MOBILITY, new RunForTheKey());
    set(Slot.ULTIMATE, new EverybodyOut());
  }

  /**
   * Each runtime gets its own State, so users of this kit share only the static SHELTERED set.
   */
  @Override public Object newState() { return new State(); }

  /**
   * Starts with a full key of 100, which DRAIN empties in 120 ticks of room time.
   */
  @Override public float startResource() { return 100f; }

  /**
   * Only a placed turtle counts. A carried or flying turtle returns false even when it is right in
   * the owner's hands.
   */
  private static boolean turtleNear(Ctx c, double r) {
    State s = (State) c.st();
    return s.placed && s.turtle.method_1022(c.me.method_19538()) <= r;
  }

  /** The straight line from the turtle to me passes close to the enemy. */
  private static boolean inRecallPath(Ctx c) {
    State s = (State) c.st();
    if (!s.placed || c.target == null) return false;
    // a sits just above the turtle and b at the owner's chest, matching the heights Recall flies
    // between; p is the target at chest height.
    class_243 a = s.turtle.method_1031(0, 0.3, 0), b = c.me.method_19538().method_1031(0, 0.6, 0);
    class_243 p = c.target.method_19538().method_1031(0, 0.6, 0), ab = b.method_1020(a);
    // len2 is the squared length, so a value under 4 means turtle and owner are less than 2 blocks
    // apart and there is no path worth bowling along.
    double len2 = ab.method_1027();
    if (len2 < 4) return false;
    // k is where the target projects onto the segment, as a fraction clamped to 0..1. For example,
    // with the owner 10 blocks from the turtle and the target 4 blocks along the line, k = 0.4.
    double k = Math.max(0, Math.min(1, p.method_1020(a).method_1026(ab) / len2));
    // Projections near either end (outside 0.1 to 0.9) are rejected, and the closest point on the
    // line must be within 1 block of the target.
    return k > 0.1 && k < 0.9 && a.method_1019(ab.method_1021(k)).method_1022(p) < 1;
  }

  /**
   * Option conditions read State directly. The carried-turtle options require no toss and no
   * recall, so the AI never throws or sets down a turtle that is already moving. The custom block
   * handles the in-room decisions that single options can't express.
   */
  @Override public Playbook playbook() {
    return new Playbook("Throw the turtle at them and fight beside it; Duck In or slip into the room "
        + "when the blow comes, then Burst Out on them when they stand by the shell; Come Back! "
        + "through them, Everybody Out! when they crowd the turtle")
        .range(2.3).mobility(0.55f)
        // Carrying it: lob it at the enemy.
        .opt(Opt.tap(Slot.HEAVY).range(3, 5.5).lead(0.85).weight(5)
            .when(c -> { State s = (State) c.st(); return !s.placed && s.toss == null && s.recallFrom == null; })
            .note("turtle toss"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(0, 40).noLos().setup().weight(4)
            .when(c -> { State s = (State) c.st(); return !s.placed && s.toss == null && s.recallFrom == null && c.dist > 5.5; })
            .note("set down"))
        // The room is the move: get in when they close or when you're hurt, then burst out on them.
        .opt(Opt.tap(Slot.SIGNATURE).range(2.5, 6).weight(6)
            .when(c -> turtleNear(c, 3.5) && c.meter() >= 40 && c.closing() && c.now >= ((State) c.st()).lockedUntil)
            .note("into the room as they come"))
        .opt(Opt.tap(Slot.SIGNATURE).range(0, 40).noLos().weight(5)
            .when(c -> c.hp() < 0.45f && turtleNear(c, 3.5) && c.meter() >= 50 && c.now >= ((State) c.st()).lockedUntil)
            .note("rest in the room"))
        .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
        // Turtle set down: a key slash after the jab.
        .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(3).after(Slot.JAB, 14).when(c -> ((State) c.st()).placed).note("key slash"))
        .opt(Opt.tap(Slot.SPECIAL_1).range(0, 30).noLos().weight(5)
            .when(MrPresident::inRecallPath).note("come back! through them"))
        .opt(Opt.tap(Slot.ULTIMATE).range(0, 30).noLos().weight(10)
            .when(c -> {
              // When placed, the target must stand within 2.3 of the turtle, inside the 2.5 blast
              // radius. When carried, the ult sets the turtle down at the owner, so the target's
              // distance to the owner (up to 2.5) is checked instead.
              State s = (State) c.st();
              if (!c.targetLockedFor(10) || c.targetAirborne()) return false;
              return s.placed ? c.target.method_19538().method_1022(s.turtle) <= 2.3 : c.dist <= 2.5;
            })
            .note("everybody out"))
        .opt(Opt.tap(Slot.SPECIAL_2).range(0, 16).noLos().setup().weight(1).when(c -> !c.los && ((State) c.st()).placed).note("peephole"))
        .opt(Opt.tap(Slot.MOBILITY).escape().weight(2))
        .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose())
        // A projectile or an enemy ult incoming and the turtle is near: hide.
        .opt(Opt.tap(Slot.SIGNATURE).counter().when(c -> (c.incomingProjectile() || c.enemyUlting()) && c.meter() >= 40 && turtleNear(c, 3.5) && c.now >= ((State) c.st()).lockedUntil))
        // A melee blow incoming: Duck In.
        .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
        // ── Inside the room: punish anyone standing by the shell, or just sit out the clock ──
        .custom(c -> {
          State s = (State) c.st();
          // Outside the room, the only custom move is recalling a turtle left more than 6 blocks
          // away while the target is more than 5 from it. Returning false lets the ordinary
          // options decide.
          if (!ownerInside(c.rt)) {
            // Not in the room: call a far-off turtle back when the enemy isn't near it either.
            if (!s.placed || !c.ready(Slot.SPECIAL_1) || s.turtle.method_1022(c.me.method_19538()) <= 6) return false;
            if (s.turtle.method_1022(c.target.method_19538()) > 5) { c.tap(Slot.SPECIAL_1); return true; }
            return false;
          }
          // Inside the room every path returns true, so none of the ordinary options fire while
          // the owner sits there. A pending climb-out or a running action simply waits.
          if (c.busy() || s.exitAt >= 0) return true;
          // Peephole comes first whenever it is ready, to show who waits outside.
          if (c.ready(Slot.SPECIAL_2)) { c.tap(Slot.SPECIAL_2); return true; }
          // close compares the target's distance to the room against 3.5, using the turtle when
          // roomAt is null.
          boolean close = c.target.method_19538().method_1022(s.roomAt != null ? s.roomAt : s.turtle) <= 3.5;
          // Everybody Out! the moment they're right on the shell.
          if (c.ready(Slot.ULTIMATE) && c.target.method_19538().method_1022(s.turtle) <= 2.2
              && (s.shellHits > 0 || c.targetBusy())) { c.tap(Slot.ULTIMATE); return true; }
          // Hurt, with more than 30 meter and nobody close: keep resting.
          if (c.hp() < 0.6f && c.meter() > 30 && !close) return true; // rest and repeat
          // Burst Out when a close target isn't guarding and is in sight, when the meter is nearly
          // gone (under 12), or when healthy with under 30 left. The heavy is aimed at the
          // target's predicted spot 6 ticks ahead, at chest height.
          if ((close && !c.targetGuarding() && c.los) || c.meter() < 12 || (c.hp() > 0.5f && c.meter() < 30)) {
            c.tapAt(Slot.HEAVY, c.predict(6).method_1031(0, 0.6, 0));
            return true;
          }
          return true;
        });
  }

  // ── Shared state helpers ───────────────────────────────────────────────

  static boolean standOut(StandRuntime rt) { return rt.summoned && rt.stand != null && !rt.stand.method_31481(); }

  /** Whether the owner themself is inside their own room. */
  public static boolean ownerInside(StandRuntime rt) {
    // The owner counts as inside only through the inside map, which only enterRoom and exitRoom
    // change; kitRoot is kept alongside it.
    return ((State) rt.st()).inside.containsKey(rt.p);
  }

  /** Where the turtle is right now - carried, flying or placed. */
  public static class_243 turtleAt(StandRuntime rt) { return turtle(rt); }

  /**
   * Resolves to the placed spot, then the toss position, and otherwise the owner. A running recall
   * falls through to the owner, because Recall.start has already cleared placed.
   */
  static class_243 turtle(StandRuntime rt) {
    State s = (State) rt.st();
    if (s.placed) return s.turtle;
    if (s.toss != null) return s.toss.pos;
    return rt.p.method_19538();
  }

  /**
   * Marks the turtle placed and, when the stand is out, sends the stand to that spot.
   */
  static void putTurtle(StandRuntime rt, class_243 at) {
    State s = (State) rt.st();
    s.placed = true;
    s.turtle = at;
    if (standOut(rt)) rt.stand.setRemote(at);
    // The shell is a real thing in the world: anyone beating on it can knock the key out.
    if (s.shell != null && !s.shell.method_31481()) {
      // An existing live shell is moved rather than replaced.
      BatchBUtil.moveHurtbox(s.shell, at);
    } else {
      // A new hurtbox of size 0.5 whose callback is struck, so blows on it count against the key.
      s.shell = BatchBUtil.hurtbox(rt, at, 0.5f, (by, tags) -> struck(rt, by, tags));
    }
  }

  /** Back in the owner's hands: the shell and any flight are dropped. */
  static void pickUp(StandRuntime rt) {
    // Clearing placed, toss and recallFrom together leaves the turtle carried. The shell hurtbox
    // is removed and its count reset, so the next set-down starts fresh.
    State s = (State) rt.st();
    s.placed = false;
    s.toss = null;
    s.recallFrom = null;
    BatchBUtil.removeHurtbox(s.shell);
    s.shell = null;
    s.shellHits = 0;
    // A detached stand is released from its remote spot.
    if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) rt.stand.setRemote(null);
    if (standOut(rt) && rt.stand.isDetached()) rt.stand.setRemote(null);
  }

  static void setDown(StandRuntime rt) {
    // Set down just ahead of the owner, on the floor there if there is one.
    class_243 at = BatchBUtil.standAt(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.9)));
    putTurtle(rt, at != null ? at : rt.p.method_19538());
  }

  static void struck(StandRuntime rt, class_1309 by, int tags) {
    State s = (State) rt.st();
    int now = rt.now();
    // Blows are ignored while the turtle isn't placed, when there is no attacker, and when the
    // attacker is a teammate.
    if (!s.placed || by == null || BatchBUtil.teammate(rt.p, by)) return;
    // Per-attacker gate of 8 ticks: after a blow at tick 100, the same attacker's next blow counts
    // only from tick 108.
    Integer ready = s.shellReady.get(by.method_5628());
    if (ready != null && now < ready) return;
    s.shellReady.put(by.method_5628(), now + 8);
    // Blows more than 100 ticks apart start the count over.
    if (now - s.lastShellHit > 100) s.shellHits = 0;
    s.lastShellHit = now;
    // Blows whose tags share a bit with 0x404 add 2. For example, one such blow plus one plain
    // blow reaches 3 and knocks the key out.
    s.shellHits += (tags & 0x404) != 0 ? 2 : 1;
    class_243 t = s.turtle;
    rt.level().method_14199(class_2398.field_11205, t.field_1352, t.field_1351 + 0.4, t.field_1350, 8, 0.2, 0.2, 0.2, 0.1);
    rt.soundAt(t, class_3417.field_15183, 1.2f, 1f);
    // The count is reset before the knock-out, so three fresh blows are needed next time.
    if (s.shellHits >= 3) {
      s.shellHits = 0;
      knockKeyOut(rt);
    } else if (standOut(rt)) {
      Tags.show(rt.stand, K_ROOM, "KEY RATTLED " + s.shellHits + "/3", 0xffff5a5a, 20);
    }
  }

  /**
   * The key is out: everyone inside is thrown out and stunned, and the room is shut for ~10s.
   */
  static void knockKeyOut(StandRuntime rt) {
    State s = (State) rt.st();
    int now = rt.now();
    class_243 t = turtle(rt);
    // Iterates a copy because exitRoom removes from inside. Each occupant is placed outside
    // without the loud effects, then stunned for 20 ticks.
    for (class_1309 e : new ArrayList<>(s.inside.keySet())) {
      exitRoom(rt, e, false);
      Status.of(e).stun(now, 20);
      Tags.show(e, K_OUT, "THROWN OUT", 0xffff5a5a, 30);
    }
    // For 200 ticks this blocks Into the Room at start and at entry, Duck In's drop and ally
    // crouch-entry.
    s.lockedUntil = now + LOCKOUT;
    // Into the Room stays on cooldown for the whole lockout.
    BatchBUtil.atLeast(rt, Slot.SIGNATURE, LOCKOUT);
    if (standOut(rt)) Tags.show(rt.stand, K_ROOM, "KEY KNOCKED OUT - ROOM SHUT 10s", 0xffff5a5a, 40);
    rt.level().method_14199(KEY, t.field_1352, t.field_1351 + 0.6, t.field_1350, 20, 0.3, 0.3, 0.3, 0.1);
    rt.soundAt(t, class_3417.field_24065, 1.4f, 1.2f);
  }

  // ── The room itself ────────────────────────────────────────────────────

  static void buildRoom(StandRuntime rt, class_243 at) {
    State s = (State) rt.st();
    // Any previous set piece is removed first, so calling this again replaces the room rather than
    // doubling it.
    SceneDressing.remove(s.room);
    s.roomAt = at;
    class_3218 l = rt.level();
    // The half-block offsets make at the centre of the 1-by-1 floor square.
    double x = at.field_1352 - 0.5, y = at.field_1351 + 0.005, z = at.field_1350 - 0.5; // inside the 1-block hitbox, flush with the floor
    // Floor, then walls you can see out of, then the furniture.
    BatchBUtil.add(s.room, SceneDressing.block(l, class_2246.field_10161.method_9564(),
        new class_243(x, y, z), 1f, 0.03f, 1f, 0));
    class_2680 glass = class_2246.field_10271.method_9564();
    // Four walls 0.5 high and 0.03 thick: two span x at the near and far z edges, and two span z
    // at the x edges. The 0.97 offset (1 minus 0.03) keeps the far walls inside the square.
    BatchBUtil.add(s.room, SceneDressing.block(l, glass, new class_243(x, y, z), 1f, 0.5f, 0.03f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, glass, new class_243(x, y, z + 0.97), 1f, 0.5f, 0.03f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, glass, new class_243(x, y, z), 0.03f, 0.5f, 1f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, glass, new class_243(x + 0.97, y, z), 0.03f, 0.5f, 1f, 0));
    // The five furniture pieces are sized to fit inside the square; most are raised 0.03 so they
    // sit on top of the 0.03 floor.
    BatchBUtil.add(s.room, SceneDressing.block(l, class_2246.field_10314.method_9564(),
        new class_243(x + 0.25, y + 0.03, z + 0.8), 0.5f, 0.1f, 0.14f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, class_2246.field_10314.method_9564(),
        new class_243(x + 0.25, y + 0.03, z + 0.9), 0.5f, 0.2f, 0.05f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, class_2246.field_10458.method_9564(),
        new class_243(x + 0.38, y + 0.12, z + 0.04), 0.24f, 0.14f, 0.03f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, class_2246.field_10107.method_9564(),
        new class_243(x + 0.05, y + 0.03, z + 0.05), 0.13f, 0.3f, 0.13f, 0));
    BatchBUtil.add(s.room, SceneDressing.block(l, class_2246.field_9975.method_9564(),
        new class_243(x + 0.4, y + 0.03, z + 0.4), 0.2f, 0.07f, 0.12f, 0));
  }

  /** Move the whole set piece along to a new spot. */
  static void moveRoom(StandRuntime rt, class_243 at) {
    State s = (State) rt.st();
    // Nothing moves when there is no room or the new spot is within 0.1 (squared distance 0.01),
    // so small drifts of the computed spot leave the pieces where they are.
    if (s.roomAt == null || s.roomAt.method_1025(at) < 0.01) return;
    // Every live piece shifts by the same delta, which keeps the layout buildRoom made.
    class_243 d = at.method_1020(s.roomAt);
    for (class_8113 p : s.room) {
      if (!p.method_31481()) p.method_5859(p.method_23317() + d.field_1352, p.method_23318() + d.field_1351, p.method_23321() + d.field_1350);
    }
    s.roomAt = at;
  }

  /**
   * A floor spot for the room that's next to the turtle on *this* floor: checked with LOS from
   * the turtle, and never up a wall.
   */
  static class_243 roomSpot(StandRuntime rt) {
    State s = (State) rt.st();
    class_243 base = s.placed ? s.turtle : rt.p.method_19538();
    class_243 f = rt.flatLook();
    // When placed, the candidates sit 0.9 along each horizontal axis from the turtle. When
    // carried, they sit 0.7 to the left and right of the look, using (-z, x) and (z, -x) as the
    // two perpendiculars.
    class_243[] tries = s.placed
        ? new class_243[] { base.method_1031(0.9, 0, 0), base.method_1031(-0.9, 0, 0), base.method_1031(0, 0, 0.9), base.method_1031(0, 0, -0.9) }
        // Carried: try either side of where you're looking.
        : new class_243[] { base.method_1031(-f.field_1350 * 0.7, 0, f.field_1352 * 0.7), base.method_1031(f.field_1350 * 0.7, 0, -f.field_1352 * 0.7) };
    for (class_243 c : tries) {
      // Each candidate is lifted 0.2 before standAt. A floor 1.1 or more above or below base is
      // rejected so the room doesn't jump to a ledge or a lower level, and the last check needs a
      // clear line from base.
      class_243 at = BatchBUtil.standAt(rt.level(), c.method_1031(0, 0.2, 0));
      if (at == null || Math.abs(at.field_1351 - base.field_1351) >= 1.1) continue;
      if (Hitbox.los(rt.level(), base.method_1031(0, 0.3, 0), at.method_1031(0, 0.3, 0), rt.p)) return at;
    }
    return base; // nowhere better: the room goes right at the turtle
  }

  static void teleport(class_1309 e, class_243 at) {
    // class_3222 instances are moved through field_13987 with their current yaw and pitch kept;
    // every other entity is placed directly.
    if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
    else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
    // No fall-distance credit for the pop into or out of the room.
    e.method_18799(class_243.field_1353);
    e.field_6037 = true;
    e.field_6017 = 0;
  }

  /** Bring someone into the room. */
  static void enterRoom(StandRuntime rt, class_1309 e) {
    State s = (State) rt.st();
    int now = rt.now();
    // The room is built only when it is missing, so later entrants join the existing one.
    if (s.inside.isEmpty() || s.room.isEmpty()) buildRoom(rt, roomSpot(rt));
    boolean owner = e == rt.p;
    // The owner's until is Integer.MAX_VALUE because their stay ends when Key Time runs out in
    // roomTick; allies get 120 ticks from now.
    s.inside.put(e, new Occupant(now, owner ? Integer.MAX_VALUE : now + ALLY_STAY, owner));
    // Shrinks the occupant under ROOM_SCALE, the same id exitRoom removes.
    BatchBUtil.modifier(e, class_5134.field_47760, ROOM_SCALE, -0.8, class_1322.class_1323.field_6330);
    teleport(e, s.roomAt);
    // A beat of grace on arrival.
    Status sa = Status.of(e);
    // Math.max keeps a longer existing iframe window rather than shortening it.
    sa.iframeUntil = Math.max(sa.iframeUntil, now + 2);
    // The owner is held by kitRoot and guarded through onIncoming; allies go into SHELTERED, which
    // the damage listener checks.
    if (owner) rt.status().kitRoot = true;
    else SHELTERED.add(e);
    rt.soundAt(s.roomAt, class_3417.field_14541, 1f, 1.4f);
    rt.level().method_14199(KEY, s.roomAt.field_1352, s.roomAt.field_1351 + 0.4, s.roomAt.field_1350, 12, 0.3, 0.3, 0.3, 0.02);
    if (!owner) BatchBUtil.tell(e, "In Mr. President's room (6 s) - crouch to climb out");
  }

  /** Take someone out of the room. {@code loud} adds the exit sound and particles. */
  static void exitRoom(StandRuntime rt, class_1309 e, boolean loud) {
    State s = (State) rt.st();
    // Sheltering, the shrink and the countdown tag are cleared before the null check, so calling
    // this for someone not in the map still cleans those up. The rest runs only for a real
    // occupant.
    Occupant o = s.inside.remove(e);
    SHELTERED.remove(e);
    BatchBUtil.unmodify(e, class_5134.field_47760, ROOM_SCALE);
    Tags.clear(e, K_IN);
    if (o == null) return;
    int now = rt.now();
    // Clearing exitAt cancels any pending Climb Out, and the 60-tick floor on the Into the Room
    // cooldown applies however the owner left.
    if (e == rt.p) {
      rt.status().kitRoot = false;
      s.exitAt = -1;
      // A short wait before going back in.
      BatchBUtil.atLeast(rt, Slot.SIGNATURE, 60);
    } else {
      // After climbing out, the key won't take the ally back for a while.
      s.allyLockout.put(e, now + 160);
    }
    // The exit point is the room spot, or the turtle when the room has already been removed.
    class_243 base = s.roomAt != null ? s.roomAt : turtle(rt);
    class_243 out = null;
    // Only place someone who's still alive and in this level.
    if (e.method_37908() == rt.level() && e.method_5805() && !(e instanceof class_3222 sp && sp.method_14239())) {
      // Come out at the room, or at the turtle if there's no floor there.
      out = BatchBUtil.standAt(rt.level(), base.method_1031(0, 0.2, 0));
      // Falls back to the floor at the turtle. If neither spot has a floor, the entity stays where
      // the room held them but still gets 4 ticks of iframes.
      if (out == null) out = BatchBUtil.standAt(rt.level(), turtle(rt).method_1031(0, 0.2, 0));
      if (out != null) teleport(e, out);
      Status so = Status.of(e);
      so.iframeUntil = Math.max(so.iframeUntil, now + 4);
    }
    // Coming out is audible.
    if (loud && out != null) {
      rt.soundAt(out, class_3417.field_14664, 1f, 1.2f);
      rt.level().method_14199(class_2398.field_11203, out.field_1352, out.field_1351 + 0.5, out.field_1350, 8, 0.3, 0.4, 0.3, 0.02);
    }
    // The last one out tears the set piece down; the next entrant rebuilds it through enterRoom.
    if (s.inside.isEmpty()) {
      SceneDressing.remove(s.room);
      s.roomAt = null;
      if (standOut(rt)) Tags.clear(rt.stand, K_ROOM);
    }
  }

  // ── Ticks ──────────────────────────────────────────────────────────────

  /** Keep the room standing, the occupants seated, everyone else honest. */
  static void roomTick(StandRuntime rt, State s, int now) {
    class_3218 l = rt.level();
    // Keep the room next to the turtle while anyone is inside.
    if (!s.inside.isEmpty()) {
      // roomSpot is recomputed every tick so the room follows the turtle, or the owner during a
      // recall or while carried. A missing set piece is rebuilt.
      class_243 spot = roomSpot(rt);
      if (s.roomAt == null || s.room.isEmpty()) buildRoom(rt, spot);
      else moveRoom(rt, spot);
    }
    // Iterates a copy because several branches call exitRoom, which removes from inside.
    for (Map.Entry<class_1309, Occupant> en : new ArrayList<>(s.inside.entrySet())) {
      class_1309 e = en.getKey();
      Occupant o = en.getValue();
      // Dead, removed, or in another level: dropped quietly, without the exit effects.
      if (!e.method_5805() || e.method_31481() || e.method_37908() != l) {
        exitRoom(rt, e, false);
        continue;
      }
      if (o.owner) {
        // DRAIN is 100/120 per tick, so a full key of 100 lasts 120 ticks (6 s); for example, 50
        // left gives 60 ticks.
        rt.resource = Math.max(0, rt.resource - DRAIN);
        // kitRoot is reasserted every tick while the owner sits inside.
        rt.status().kitRoot = true;
        if (rt.resource <= 0) {
          exitRoom(rt, e, true);
          // Running dry raises the Into the Room cooldown to at least 120 ticks, above the 60 that
          // exitRoom sets.
          BatchBUtil.atLeast(rt, Slot.SIGNATURE, 120);
          Tags.show(rt.p, K_OUT, "KEY TIME UP", 0xffffc94a, 30);
          continue;
        }
      } else {
        // Allies are rooted 2 ticks at a time, renewed every tick they stay in.
        Status.of(e).root(now, 2);
        // An ally is thrown out for any stand action running, any stand hit dealt after entering,
        // or, after a 2-tick grace, either field_6252 or method_6115 being set.
        StandRuntime ert = StandManager.get(e);
        // Acting from inside the room throws an ally out.
        if ((ert != null && (ert.action != null || ert.lastHitDealt > o.since))
            || (now - o.since > 2 && (e.field_6252 || e.method_6115()))) {
          exitRoom(rt, e, true);
          Tags.show(e, K_OUT, "NO FIGHTING FROM THE ROOM", 0xffff5a5a, 30);
          continue;
        }
        // An ally's 120 ticks run out here.
        if (now >= o.until) {
          exitRoom(rt, e, true);
          Tags.show(e, K_OUT, "ROOM'S TIME UP", 0xffffc94a, 30);
          continue;
        }
        // Crouching counts only after 15 ticks, because allies enter by crouching for 10 and may
        // still be holding it when they arrive.
        if (e.method_5715() && now - o.since > 15) { // crouch to climb back out
          exitRoom(rt, e, true);
          continue;
        }
      }
      // Iframes are topped up to 2 ticks ahead on every tick, so they last for the whole stay.
      Status.of(e).iframeUntil = Math.max(Status.of(e).iframeUntil, now + 2);
      e.field_6017 = 0; // no fall damage inside
      // Hold them on the room spot.
      if (s.roomAt != null && e.method_19538().method_1025(s.roomAt) > 0.04) teleport(e, s.roomAt);
      // After 5 ticks inside, stamina rises by REST_STAMINA (1.5) per tick up to the maximum, and
      // REST_HEAL (0.6) is tried every 20 ticks. slotEffectAt is stamped only when Status.heal
      // reports more than zero.
      if (now - o.since > 5) { // resting in the room: stamina back, a little healing
        StandRuntime ert = e == rt.p ? rt : StandManager.get(e);
        if (ert != null) ert.stamina = Math.min(ert.maxStamina(), ert.stamina + REST_STAMINA);
        if (now % 20 == 0 && Status.heal(e, REST_HEAL) > 0) {
          rt.slotEffectAt[Slot.SIGNATURE.ordinal()] = now;
          rt.level().method_14199(class_2398.field_11211, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 2, 0.1, 0.1, 0.1, 0);
        }
      }
      if (now % 10 == 0) {
        // Seconds left in the room.
        int left = o.owner ? (int) (rt.resource / DRAIN) : o.until - now;
        Tags.show(e, K_IN, "IN THE ROOM " + BatchBUtil.wholeSecs(left) + "s", 0xffffc94a, 15);
      }
    }
    // Climb Out: the owner comes out once the delay has run.
    if (s.exitAt >= 0 && now >= s.exitAt) {
      s.exitAt = -1;
      if (ownerInside(rt)) exitRoom(rt, rt.p, true);
    }
    // Every 10 ticks the stand shows either the occupancy or COMING OUT!, or else the lockout
    // countdown.
    if (now % 10 == 0 && standOut(rt)) {
      if (!s.inside.isEmpty()) {
        String txt = s.exitAt >= 0 ? "COMING OUT!" : "ROOM: " + s.inside.size() + " INSIDE";
        Tags.show(rt.stand, K_ROOM, txt, s.exitAt >= 0 ? 0xffff5a5a : 0xffffc94a, 15);
      } else if (now < s.lockedUntil) {
        Tags.show(rt.stand, K_ROOM, "ROOM SHUT " + BatchBUtil.wholeSecs(s.lockedUntil - now) + "s", 0xffff5a5a, 15);
      }
    }
    // Allies crouching by the turtle for 10 ticks come in.
    s.allyLockout.entrySet().removeIf(en -> now >= en.getValue());
    // Allies can enter only while the turtle is placed and the room isn't shut. Each tick a
    // teammate crouches within 1.6 of the turtle adds 1, and any tick spent standing or too far
    // removes the count, so 10 consecutive ticks are needed. Occupants and locked-out allies are
    // skipped and lose their count.
    if (s.placed && now >= s.lockedUntil) {
      for (class_1657 o : l.method_18456()) {
        if (!BatchBUtil.teammate(rt.p, o) || s.inside.containsKey(o) || s.allyLockout.containsKey(o)) {
          s.allyCrouch.remove(o);
          continue;
        }
        if (o.method_5715() && o.method_19538().method_1022(s.turtle) < 1.6) {
          int c = s.allyCrouch.merge(o, 1, Integer::sum);
          if (c == 1) Tags.show(o, K_IN, "ENTERING THE ROOM", 0xffffc94a, 12);
          if (c >= 10) {
            s.allyCrouch.remove(o);
            enterRoom(rt, o);
          }
        } else s.allyCrouch.remove(o);
      }
    } else s.allyCrouch.clear();
  }

  /** The thrown turtle flies forward. */
  static void tossTick(StandRuntime rt, State s) {
    Toss t = s.toss;
    if (t == null) return;
    class_3218 l = rt.level();
    // life falls by one each tick from 30; at 0 the turtle lands wherever it is.
    t.life--;
    t.vel = t.vel.method_1031(0, -0.06, 0); // gravity
    class_243 next = t.pos.method_1019(t.vel);
    class_243 landAt = null;
    class_3965 r = l.method_17742(new class_3959(t.pos, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1347, rt.p));
    // On a block hit, the turtle stops 0.2 out from the struck face along its normal, and that
    // point becomes the landing spot.
    if (r.method_17783() == class_239.class_240.field_1332) {
      next = r.method_17784().method_1019(class_243.method_24954(r.method_17780().method_10163()).method_1021(0.2));
      landAt = next;
    }
    // A capsule of radius 0.45 covers this tick's path. The first new entity takes the hit and the
    // turtle lands at their feet, so one throw strikes at most one entity, and a landed hit adds
    // 10 Key Time.
    for (class_1309 e : Hitbox.capsule(l, rt.p, t.pos, next.method_1020(t.pos), Math.max(0.1, t.pos.method_1022(next)), 0.45)) {
      if (!t.hit.add(e.method_5628())) continue;
      Hit h = Hit.of(rt.p, e, 3f).stun(12).push(0.8).flags(2);
      h.origin = t.pos;
      if (Combat.hit(h)) rt.addResource(10f);
      rt.soundAt(e.method_19538(), class_3417.field_14549, 1.4f, 0.8f);
      landAt = e.method_19538();
      break;
    }
    t.pos = next;
    if (standOut(rt)) rt.stand.setRemote(next);
    if (rt.now() % 2 == 0) l.method_14199(KEY, next.field_1352, next.field_1351 + 0.3, next.field_1350, 1, 0.05, 0.05, 0.05, 0);
    if (landAt != null || t.life <= 0) {
      s.toss = null;
      // standAt looks for a floor 0.3 above the landing point.
      class_243 at = BatchBUtil.standAt(l, (landAt != null ? landAt : next).method_1031(0, 0.3, 0));
      // No floor to land on: it comes back rather than vanishing.
      if (at == null) {
        pickUp(rt);
        rt.deny("The turtle came back - nowhere to land");
        return;
      }
      class_243 landed = at;
      putTurtle(rt, landed);
      rt.soundAt(landed, class_3417.field_15109, 1f, 0.8f);
    }
  }

  /** Come Back!: the turtle zips to the owner's hands, bowling through everyone it meets. */
  static void recallTick(StandRuntime rt, State s) {
    if (s.recallFrom == null) return;
    s.recallT++;
    class_243 home = rt.p.method_19538().method_1031(0, 0.6, 0);
    // prev and at are linear blends from recallFrom toward the owner's chest at (recallT-1)/8 and
    // recallT/8. At recallT 4 the turtle is halfway, and at 8 it arrives, which takes 0.4 s.
    class_243 prev = s.recallFrom.method_35590(home, Math.min(1, (s.recallT - 1) / 8.0));
    class_243 at = s.recallFrom.method_35590(home, Math.min(1, s.recallT / 8.0));
    if (standOut(rt)) rt.stand.setRemote(at);
    // A capsule of radius 0.5 covers this tick's segment. recallHit limits each entity to one hit
    // per recall, and each landed hit adds 10 Key Time.
    for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, prev, at.method_1020(prev), Math.max(0.1, prev.method_1022(at)), 0.5)) {
      if (!s.recallHit.add(e.method_5628())) continue;
      Hit h = Hit.of(rt.p, e, 2f).stun(8).push(0.4).dir(at.method_1020(prev)).flags(2).slot(Slot.SPECIAL_1);
      h.origin = prev;
      if (Combat.hit(h)) rt.addResource(10f);
    }
    // On arrival, pickUp hands the turtle back and releases the stand.
    if (s.recallT >= 8) {
      s.recallFrom = null;
      rt.soundAt(rt.p.method_19538(), class_3417.field_14864, 1f, 1f);
      pickUp(rt);
    }
  }

  /** Everybody Out!'s furniture: sofa, fridge, TV and the rest sail out and keep hitting. */
  static void furnitureTick(StandRuntime rt, State s) {
    if (s.furniture.isEmpty()) return;
    s.furnitureT++;
    int k = s.furnitureT; // ticks since launch
    for (Flying f : new ArrayList<>(s.furniture)) {
      // Skip pieces that are already gone.
      if (!s.furniture.contains(f)) continue;
      // Hit the whole stretch it covered this tick.
      class_243 prev = f.from.method_1019(f.dir.method_1021(Math.min(5.0, (k - 1) * 0.6)));
      // The position is from plus dir times min(5, k*0.6): 0.6 per tick, capped at 5 blocks from
      // tick 9 on (9 * 0.6 = 5.4).
      class_243 at = f.from.method_1019(f.dir.method_1021(Math.min(5.0, k * 0.6)));
      // The 0.15 offset centres the 0.3-wide block on the path.
      if (!f.piece.method_31481()) f.piece.method_5859(at.field_1352 - 0.15, at.field_1351, at.field_1350 - 0.15);
      // Each target takes at most two pieces.
      for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, prev.method_1031(0, 0.5, 0), at.method_1020(prev), Math.max(0.1, prev.method_1022(at)), 0.6)) {
        if (!f.hit.add(e.method_5628())) continue;
        // merge counts before the check, so a third piece reaching the same entity is skipped; at
        // 2 damage each, the furniture adds at most 4.
        if (s.furnitureHits.merge(e.method_5628(), 1, Integer::sum) > 2) continue;
        Hit h = Hit.of(rt.p, e, 2f).stun(8).push(BatchBUtil.safePush(e, f.dir, 1.2), 0.2)
            .dir(f.dir).flags(66);
        h.origin = prev;
        Combat.hit(h);
      }
    }
    // After ten ticks the pieces are removed and the per-target counts reset.
    if (k >= 10) clearFurniture(s);
  }

  static void clearFurniture(State s) {
    // Gathers the pieces into one list for SceneDressing.remove, then empties both the list and
    // the hit counts. EverybodyOut calls this before launching, so an earlier volley doesn't
    // linger.
    List<class_8113> pieces = new ArrayList<>();
    for (Flying f : s.furniture) pieces.add(f.piece);
    SceneDressing.remove(pieces);
    s.furniture.clear();
    s.furnitureHits.clear();
  }

  // ── Hooks ──────────────────────────────────────────────────────────────

  @Override public boolean exposed(StandRuntime rt) {
    State s = (State) rt.st();
    // The owner is exposed when the turtle is set down more than 6 blocks away and they aren't
    // hiding in the room.
    return s.placed && !ownerInside(rt) && s.turtle.method_1022(rt.p.method_19538()) > 6;
  }

  @Override public int hudFlags(StandRuntime rt) {
    State s = (State) rt.st();
    // Bit 1 means the owner is inside and bit 2 means the turtle is placed; the label methods of
    // TossOrPop, IntoTheRoom and Recall read these bits.
    int f = 0;
    if (ownerInside(rt)) f |= 1;
    if (s.placed) f |= 2;
    return f;
  }

  @Override public void tick(StandRuntime rt) {
    State s = (State) rt.st();
    int now = rt.now();
    // The key refills by itself when it isn't in use: slow, so it still means something.
    if (!ownerInside(rt) && rt.resource < resourceMax) rt.addResource(0.5f / 20);
    // The turtle stays where it was put: the stand owns it, the bearer doesn't drag it.
    if (s.placed && standOut(rt) && !rt.stand.isDetached()) rt.stand.setRemote(s.turtle);
    // A turtle more than 64 blocks away comes back.
    if (s.placed && s.turtle.method_1025(rt.p.method_19538()) > 64 * 64) pickUp(rt);
    // A toss may land and create the shell, then a recall may finish with pickUp, and only then
    // does roomTick place the room from the result, before the furniture moves.
    tossTick(rt, s);
    recallTick(rt, s);
    roomTick(rt, s, now);
    furnitureTick(rt, s);
    // A twinkle over a set turtle so the owner can find it in the grass.
    if (s.placed && now % 8 == 0) rt.level().method_14199(KEY, s.turtle.field_1352, s.turtle.field_1351 + 0.7, s.turtle.field_1350, 1, 0.03, 0.03, 0.03, 0);
    // Peephole: reveal enemies near the turtle.
    if (s.peekUntil > now && now % 10 == 0) {
      // Every 10 ticks while Peephole runs, enemies within 16 of the turtle that are neither
      // teammates nor SandFigureEntity are revealed for 14 ticks, so each pulse overlaps the next
      // by 4.
      List<class_1309> seen = new ArrayList<>();
      for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, turtle(rt), 16)) {
        if (!BatchBUtil.teammate(rt.p, e) && !(e instanceof SandFigureEntity)) seen.add(e);
      }
      if (!seen.isEmpty()) Net.reveal(rt.p, seen, 14);
    }
  }

  @Override public void onDealtHit(StandRuntime rt, Hit hit) {
    // Only hits carrying flag 1 grant the 5 Key Time. Hits carrying 64 or 4096 grant none, which
    // includes Everybody Out!'s blast (flag 64).
    if (hit.has(64)) return;
    if (hit.has(4096)) return;
    if (hit.has(1)) rt.addResource(5f);
  }

  @Override public void onVanillaAction(StandRuntime rt) {
    // Any vanilla action takes the owner out of the room.
    if (ownerInside(rt)) exitRoom(rt, rt.p, true);
  }

  @Override public void onDesummon(StandRuntime rt) {
    State s = (State) rt.st();
    // Empties the room with the exit effects, then returns the turtle to the owner.
    for (class_1309 e : new ArrayList<>(s.inside.keySet())) exitRoom(rt, e, true);
    pickUp(rt);
  }

  @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
    State s = (State) rt.st();
    int now = rt.now();
    // Inside the room the owner can't be hit.
    if (ownerInside(rt)) return true;
    // Duck In: the next hit is halved.
    if (!(rt.action instanceof DuckIn) || now >= s.guardUntil) return false;
    // Hits flagged 32, 64 or 4096 pass at full damage and leave the guard standing for a later
    // hit.
    if (hit.has(32) || hit.has(64) || hit.has(4096)) return false;
    // The guard is spent on the first hit it halves; the flag tells DuckIn.tick that a hit was
    // caught.
    s.guardUntil = 0;
    ActionData.of(rt).flag = true;
    hit.damage *= 0.5f;
    // Near the turtle with enough Key Time: drop into the room.
    boolean canHide = s.placed && s.turtle.method_1022(rt.p.method_19538()) < 4 && now >= s.lockedUntil && rt.resource >= 30;
    if (canHide) {
      // The drop waits one tick and re-checks Key Time, placement and whether the owner is already
      // inside, then spends 30 and enters.
      rt.schedule(1, () -> {
        if (!ownerInside(rt) && rt.resource >= 30 && s.placed) {
          rt.spendResource(30);
          enterRoom(rt, rt.p);
        }
      });
    } else if (hit.attacker != null && hit.attacker != rt.p && hit.has(1)) {
      // With no drop, an attacker whose hit carries flag 1 is shoved away from the owner one tick
      // later for 1 damage, if still alive.
      class_1309 a = hit.attacker;
      rt.schedule(1, () -> {
        if (!a.method_5805()) return;
        class_243 d = a.method_19538().method_1020(rt.p.method_19538());
        Hit h = Hit.of(rt.p, a, 1f).stun(8).push(BatchBUtil.safePush(a, d, 1.5), 0.2).dir(d).flags(129);
        Combat.hit(h);
      });
    }
    rt.sound(class_3417.field_15183, 1f, 1.4f);
    // Always false after halving, so the hit still lands at half damage.
    return false;
  }

  @Override public void onRemove(StandRuntime rt) {
    State s = (State) rt.st();
    // A fuller teardown than onDesummon. Occupants leave silently, the owner's shrink and root are
    // cleared even if they weren't inside, the set piece and furniture go, every per-ally and
    // timing field resets, and finally the turtle is picked up.
    for (class_1309 e : new ArrayList<>(s.inside.keySet())) exitRoom(rt, e, false);
    BatchBUtil.unmodify(rt.p, class_5134.field_47760, ROOM_SCALE);
    rt.status().kitRoot = false;
    SceneDressing.remove(s.room);
    s.roomAt = null;
    clearFurniture(s);
    // Crouch-progress tags are cleared before the map itself.
    for (class_1309 e : s.allyCrouch.keySet()) Tags.clear(e, K_IN);
    s.allyCrouch.clear();
    s.allyLockout.clear();
    s.exitAt = -1;
    s.guardUntil = 0;
    s.peekUntil = 0;
    if (rt.stand != null && !rt.stand.method_31481()) {
      Tags.clear(rt.stand, K_ROOM);
      Tags.clear(rt.stand, K_EVICT);
    }
    pickUp(rt);
    if (!rt.p.method_14239()) {
      Tags.clear(rt.p, K_IN);
      Tags.clear(rt.p, K_OUT);
    }
  }

  static boolean denyInside(StandRuntime rt) {
    // Shared canStart guard for the moves that can't be used from inside the room: KeySwing,
    // Recall, DuckIn and RunForTheKey.
    if (!ownerInside(rt)) return false;
    rt.deny("You're in the room - X bursts out, Z climbs out");
    return true;
  }

  // ── Jab ────────────────────────────────────────────────────────────────

  /** 2-hit jab. */
  static final class KeySwing extends ChainJab {
    KeySwing() {
      // Two strikes of 2.0 and 2.4 damage, both with 2.8 reach.
      super("Key Swing", 3, 5,
          Strike.of(2f).reach(2.8).stun(6).push(0.4).sound(class_3417.field_24062, 1.3f),
          Strike.of(2.4f).reach(2.8).stun(9).push(0.9).sound(class_3417.field_14549, 1));
      info("2 swings of the key, 2.0 / 2.4 dmg, 2.8 reach (+5 Key Time a hit)");
    }

    @Override public boolean canStart(StandRuntime rt) { return !denyInside(rt); }

    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      // d.count picks which strike in the chain this press fires.
      int hit = d.count;
      int slot = rt.actionSlot.ordinal();
      int fire = rt.kit.ticks(rt, windup);
      // Fires once, on the windup tick scaled by kit.ticks. chain[slot] advances to the next
      // strike, and chainAt stamps when that happened.
      if (t == fire) {
        boolean landed = !strike(rt, hit).hit(rt, rt.p.method_33571(), rt.look()).isEmpty();
        rt.chain[slot] = hit + 1;
        rt.chainAt[slot] = rt.now();
        // Last swing of the chain: reset it and start the chain cooldown.
        if (hit == hits.length - 1 && hits.length > 1) {
          rt.chain[slot] = 0;
          if (chainCooldown > 0) rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, lastRecovery + chainCooldown));
          rt.kit.onChainFinished(rt, landed);
        }
      }
      boolean last = hit == hits.length - 1;
      // The action runs through recovery after the fire tick, using lastRecovery on the final
      // strike.
      return t < fire + rt.kit.ticks(rt, last ? lastRecovery : recovery);
    }
  }

  // ── Heavy: turtle toss (carried) / key slash (set down) / burst out (inside) ──

  static final class TossOrPop extends Move {
    TossOrPop() {
      super("Turtle Toss", 60);
      stamina = 8;
      info = "Carrying the turtle: a 6-tick windup, then a throw along your aim (about 8 blocks): "
          + "3 dmg, 12 stun to the first one it hits, and it stays where it lands (+10 Key Time). "
          + "Turtle set down: a key slash, 3 dmg, 6-tick windup. In the room: Burst Out - 6 ticks "
          + "(COMING OUT! over the turtle), then you charge out along your aim, 4.5 dmg, 14 stun (+15 Key Time). "
          + "When: Throw it ahead of you, where you want to duck in";
    }

    @Override public boolean start(StandRuntime rt) {
      // The mode goes into d.count: 2 is Burst Out from inside, 1 is Key Slash when the turtle is
      // placed or in flight, and 0 is Toss when it is carried.
      ActionData d = ActionData.reset(rt);
      State s = (State) rt.st();
      // Burst Out: 6 ticks of "coming out" over the turtle, then you charge out.
      if (ownerInside(rt)) {
        d.count = 2;
        // Clearing exitAt cancels a pending Climb Out, so roomTick doesn't take the owner out
        // before the burst.
        s.exitAt = -1;
        if (standOut(rt)) Tags.show(rt.stand, K_ROOM, "COMING OUT!", 0xffff5a5a, 10);
        rt.windup(6);
        rt.sound(class_3417.field_14664, 1.2f, 0.8f);
        return true;
      }
      d.count = (s.placed || s.toss != null || s.recallFrom != null) ? 1 : 0;
      rt.anim(d.count == 0 ? 8 : 3);
      rt.windup(6);
      rt.sound(class_3417.field_14549, 1f, 0.8f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      State s = (State) rt.st();
      if (d.count == 2) { // Burst Out
        if (t == 6) {
          // If the owner has already left (key knocked out, or Key Time gone), the burst is
          // dropped.
          if (!ownerInside(rt)) return false;
          exitRoom(rt, rt.p, true);
          class_243 f = rt.flatLook();
          rt.velocity(new class_243(f.field_1352 * 1.1, 0.25, f.field_1350 * 1.1));
          rt.anim(19);
        }
        // Ticks 7 to 12 sweep a capsule 1.6 long with radius 0.8 ahead at chest height. hitIds
        // keeps each target to one hit, and each landed hit adds 15 Key Time.
        if (t > 6 && t <= 12) {
          for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 0.6, 0), rt.flatLook(), 1.6, 0.8)) {
            if (!d.hitIds.add(e.method_5628())) continue;
            // The push direction adds the look to the offset toward the target, so a target
            // straight ahead is driven along the charge.
            class_243 dir = e.method_19538().method_1020(rt.p.method_19538()).method_1019(rt.flatLook());
            Hit h = Hit.of(rt.p, e, 4.5f).stun(14).push(BatchBUtil.safePush(e, dir, 1.5), 0.3).dir(dir).flags(1);
            if (Combat.hit(h)) rt.addResource(15f);
            rt.sound(class_3417.field_14999, 1f, 0.8f);
          }
        }
        return t < 14;
      }
      if (t == 6) {
        // Re-checked at release: if the turtle was placed or set flying during the windup, the
        // throw becomes a slash.
        if (d.count == 0 && !s.placed && s.toss == null && s.recallFrom == null) {
          Toss toss = new Toss();
          // Starts 0.8 ahead of the eyes and 0.3 lower, with velocity 0.85 along the look plus
          // 0.15 upward; tossTick then subtracts 0.06 per tick.
          toss.pos = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.3, 0);
          toss.vel = rt.look().method_1021(0.85).method_1031(0, 0.15, 0);
          s.toss = toss;
          rt.sound(class_3417.field_14873, 1f, 0.5f);
        } else {
          rt.anim(14);
          // Slash: the first entity within 3 along the look takes 3 damage, and a miss adds 10
          // ticks of recovery.
          class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3, 0.6);
          if (e != null) Combat.hit(Hit.of(rt.p, e, 3f).stun(12).push(1).flags(1));
          else rt.recover(10);
        }
      }
      return t < 12;
    }

    @Override public String label(int hudFlags) {
      // Bit 1 (inside) outranks bit 2 (placed), so Burst Out shows even while the turtle is set
      // down.
      if ((hudFlags & 1) != 0) return "Burst Out";
      return (hudFlags & 2) != 0 ? "Key Slash" : name;
    }
  }

  // ── Signature: enter the room ──────────────────────────────────────────

  static final class IntoTheRoom extends Move {
    IntoTheRoom() {
      super("Into the Room", 60);
      stamina = 6;
      resourceCost = 25;
      selfOnly = true;
      info = "25+ Key Time, turtle within 4 blocks (or in your hands: it's set down): 6 ticks at "
          + "the key (ENTERING over the turtle), then you're in the room: tiny, untouchable by any "
          + "stand blow, but rooted. A full key holds you 6 s. Resting inside gets your stamina "
          + "back fast and heals 0.6 HP a second (healing budget applies). Z again: climb out "
          + "(6 ticks, COMING OUT! over the turtle). Three blows on the turtle knock the key out: "
          + "everyone inside is thrown out and stunned, and the room shuts for 10 s. Allies crouch "
          + "at the key to come in (their own 6 s). When: Go in when you're hurt or out of breath";
    }

    @Override public boolean followUp(StandRuntime rt) {
      State s = (State) rt.st();
      // Acts only while the owner is inside. The first press schedules the exit 6 ticks out, and
      // further presses before then don't push it back.
      if (!ownerInside(rt)) return false;
      if (s.exitAt < 0) {
        s.exitAt = rt.now() + 6; // out in 6 ticks
        if (standOut(rt)) Tags.show(rt.stand, K_ROOM, "COMING OUT!", 0xffff5a5a, 10);
        rt.sound(class_3417.field_14664, 0.8f, 1.2f);
      }
      return true;
    }

    @Override public boolean canStart(StandRuntime rt) {
      // Only Key Time is checked here. The lockout, flight and distance checks live in start,
      // which also sets a 10-tick retry cooldown on refusal.
      if (rt.resource < 25) {
        rt.deny("Needs 25 Key Time");
        return false;
      }
      return true;
    }

    @Override public boolean start(StandRuntime rt) {
      State s = (State) rt.st();
      if (rt.now() < s.lockedUntil) {
        rt.deny("The key's out - the room is shut");
        BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
        return false;
      }
      if (s.toss != null || s.recallFrom != null) {
        rt.deny("The turtle is in the air");
        BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
        return false;
      }
      // Carried: set it down first.
      if (!s.placed) setDown(rt);
      // Checked after setDown, so a carried turtle normally passes, since it lands about 0.9
      // ahead.
      if (s.turtle.method_1022(rt.p.method_19538()) > 4) {
        rt.deny("Get to the turtle first (4 blocks)");
        BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
        return false;
      }
      if (standOut(rt)) Tags.show(rt.stand, K_ROOM, "ENTERING", 0xffffc94a, 8);
      // The key turns over the turtle for a beat before anyone falls in.
      rt.anim(9);
      rt.windup(6);
      rt.sound(class_3417.field_24063, 1f, 1.6f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      State s = (State) rt.st();
      // Key particles rise over the turtle during the 6-tick windup.
      if (t < 6 && s.placed) {
        class_243 k = s.turtle;
        rt.level().method_14199(KEY, k.field_1352, k.field_1351 + 0.7, k.field_1350, 3, 0.1, 0.1, 0.1, 0.02);
      }
      if (t == 6) {
        // Entry at tick 6 allows up to 5 blocks, one more than start's 4, so a small step during
        // the windup doesn't cancel it.
        if (!s.placed || s.turtle.method_1022(rt.p.method_19538()) > 5) return false;
        // The key may have been knocked out during the windup.
        if (rt.now() < s.lockedUntil) return false;
        enterRoom(rt, rt.p);
      }
      return t < 7;
    }

    @Override public String label(int hudFlags) {
      return (hudFlags & 1) != 0 ? "Climb Out" : name;
    }
  }

  // ── Special 1: recall ──────────────────────────────────────────────────

  static final class Recall extends Move {
    Recall() {
      super("Come Back!", 60);
      stamina = 4;
      selfOnly = true;
      info = "Turtle set down: it flies back to your hands over 0.4 s, 2 dmg + 8 stun to anyone "
          + "in its path (+10 Key Time); allies in the room ride along. Carrying it: set it down at "
          + "your feet. When: Call it back through them to bowl them over";
    }

    @Override public boolean canStart(StandRuntime rt) {
      if (denyInside(rt)) return false;
      // A running recall passes this check, but start then does nothing for it.
      if (((State) rt.st()).toss != null) {
        rt.deny("The turtle is in the air");
        return false;
      }
      return true;
    }

    @Override public boolean start(StandRuntime rt) {
      State s = (State) rt.st();
      if (s.placed) {
        // The turtle leaves the ground at once, since placed clears and the shell goes; pickUp
        // waits until recallTick finishes the flight.
        s.recallFrom = s.turtle.method_1031(0, 0.3, 0);
        s.recallT = 0;
        s.recallHit.clear();
        s.placed = false;
        BatchBUtil.removeHurtbox(s.shell);
        s.shell = null;
        rt.anim(17);
        rt.sound(class_3417.field_14549, 1.2f, 1.4f);
      } else if (s.recallFrom == null) {
        setDown(rt);
        rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] = rt.now();
        rt.anim(7);
        rt.sound(class_3417.field_15109, 0.8f, 1.2f);
      }
      // Returns false in both cases; the flight itself is driven by recallTick.
      return false;
    }

    @Override public String label(int hudFlags) {
      // Shows Come Back! when placed and Set Down otherwise.
      return (hudFlags & 2) != 0 ? name : "Set Down";
    }
  }

  // ── Special 2: peephole ────────────────────────────────────────────────

  static final class Peephole extends Move {
    Peephole() {
      super("Peephole", 200);
      stamina = 4;
      info = "Look out through the key's jewel: every enemy within 16 blocks of the turtle shows "
          + "through walls for 3 s (5 s from inside the room), and you see the cooldowns of the "
          + "nearest. Use it from inside the room to pick the moment to climb out";
    }

    @Override public boolean start(StandRuntime rt) {
      State s = (State) rt.st();
      // 100 ticks from inside the room, 60 outside.
      int dur = ownerInside(rt) ? 100 : 60;
      s.peekUntil = rt.now() + dur;
      class_1309 near = null;
      double bd = Double.MAX_VALUE;
      // The nearest non-teammate to the turtle, by squared distance, gets intel for the same
      // duration.
      for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, turtle(rt), 16)) {
        if (BatchBUtil.teammate(rt.p, e)) continue;
        double d = e.method_5707(turtle(rt));
        if (d < bd) {
          bd = d;
          near = e;
        }
      }
      if (near != null) BatchBUtil.intel(rt, near, dur);
      rt.anim(7);
      rt.sound(class_3417.field_26972, 1f, 1f);
      return false;
    }
  }

  // ── Defensive: duck in ─────────────────────────────────────────────────

  static final class DuckIn extends Move {
    DuckIn() {
      super("Duck In", 120);
      info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved. "
          + "Turtle set down within 4 and 30 Key Time: you drop straight into the room. Otherwise "
          + "a melee attacker is shoved back (1 dmg). Whiff = 14 recovery. When: Press it as a blow "
          + "comes in, near your turtle";
    }

    @Override public boolean canStart(StandRuntime rt) { return !denyInside(rt); }

    @Override public boolean start(StandRuntime rt) {
      ActionData.reset(rt);
      ((State) rt.st()).guardUntil = rt.now() + 10;
      rt.anim(6);
      rt.sound(class_3417.field_14549, 1f, 1.2f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      ActionData d = ActionData.of(rt);
      // Reaching tick 11 without a caught hit counts as a whiff: 14 ticks of recovery.
      if (t == 11 && !d.flag) rt.recover(14);
      // Runs through tick 10, or up to 13 after a caught hit, and ends at once if the owner has
      // dropped into the room.
      return (t <= 10 || (d.flag && t < 14)) && !ownerInside(rt);
    }

    /**
     * guardUntil is zeroed however the move ends, so onIncoming stops halving.
     */
    @Override public void end(StandRuntime rt, boolean interrupted) {
      ((State) rt.st()).guardUntil = 0;
    }
  }

  // ── Mobility: run for the key ──────────────────────────────────────────

  static final class RunForTheKey extends Move {
    RunForTheKey() {
      super("Run for the Key", 70);
      stamina = 10;
      info = "Turtle set down within 12: dash up to 7 blocks toward it. Otherwise a 4-block dash "
          + "the way you're moving. When: Dash to the turtle when someone closes in";
    }

    @Override public boolean canStart(StandRuntime rt) { return !denyInside(rt); }

    @Override public boolean start(StandRuntime rt) {
      State s = (State) rt.st();
      class_243 dir;
      double speed;
      if (s.placed && s.turtle.method_1022(rt.p.method_19538()) < 12) {
        // Dashes toward a placed turtle within 12. Speed is 0.3 plus 0.14 per block of flat
        // distance, capped at 1.25: 5 blocks gives 1.0, while 7 blocks would give 1.28 and is
        // capped.
        class_243 to = s.turtle.method_1020(rt.p.method_19538());
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        // Falls back to the look when the turtle is within 0.1 horizontally.
        dir = flat.method_1027() > 0.01 ? flat.method_1029() : rt.flatLook();
        // Scale with how far the key is: the dash should reach but not overshoot.
        speed = Math.min(1.25, 0.3 + flat.method_1033() * 0.14);
      } else {
        // Otherwise dashes along the flattened movement input at 0.85, or along the look when
        // there is no input.
        class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
        dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
        speed = 0.85;
      }
      rt.velocity(new class_243(dir.field_1352 * speed, 0.3, dir.field_1350 * speed));
      rt.anim(20);
      rt.sound(class_3417.field_14549, 1f, 1.6f);
      return false;
    }
  }

  // ── Ultimate: everybody out ────────────────────────────────────────────

  static final class EverybodyOut extends Move {
    EverybodyOut() {
      super("Everybody Out!", 800);
      info = "12-tick telegraph (THE ROOM EMPTIES over the turtle, a ring 2.5 around it; carried, "
          + "it's set down first): the key comes out and the room empties at once - 3 dmg, 14 stun "
          + "and a shove to enemies within 2.5 of the turtle, then the sofa, fridge, TV and the "
          + "rest fly out 5 blocks in every direction (2 each, at most 2 per target). Everyone "
          + "inside pops out unhurt - press it from inside the room and you come out with the "
          + "furniture. 7 dmg at most. When: Use it when they batter the shell";
    }

    @Override public boolean start(StandRuntime rt) {
      State s = (State) rt.st();
      if (s.toss != null || s.recallFrom != null) {
        // Stop any flight; it's set down below.
        s.toss = null;
        s.recallFrom = null;
      }
      // A carried or just-stopped turtle is set down in front of the owner, so the blast has a
      // placed centre.
      if (!s.placed) setDown(rt);
      if (standOut(rt)) Tags.show(rt.stand, K_EVICT, "THE ROOM EMPTIES", 0xffff5a5a, 14);
      rt.anim(7);
      rt.windup(12);
      rt.sound(class_3417.field_24063, 1.4f, 0.6f);
      rt.soundAt(s.turtle, class_3417.field_14722, 1.4f, 0.6f);
      return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
      State s = (State) rt.st();
      class_3218 l = rt.level();
      // c falls back to the owner's position if the turtle isn't placed.
      class_243 c = s.placed ? s.turtle : rt.p.method_19538();
      if (t < 12) { // telegraph: a spinning ring around the turtle
        if (t % 2 == 0) {
          // 18 particles 20 degrees apart (PI/9) on a ring of radius 2.5, turned 0.05 radians per
          // tick.
          for (int i = 0; i < 18; i++) {
            double a = i * Math.PI / 9 + t * 0.05;
            l.method_14199(RED, c.field_1352 + Math.cos(a) * 2.5, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 2.5, 1, 0, 0, 0, 0);
          }
          l.method_14199(KEY, c.field_1352, c.field_1351 + 0.7, c.field_1350, 3, 0.1, 0.1, 0.1, 0.05);
        }
      }
      if (t == 12) {
        // Everyone inside pops out, with a moment of grace.
        for (class_1309 e : new ArrayList<>(s.inside.keySet())) {
          exitRoom(rt, e, true);
          Status st = Status.of(e);
          // Tops iframes up to 10 ticks, longer than the 4 that exitRoom gives.
          st.iframeUntil = Math.max(st.iframeUntil, rt.now() + 10);
        }
        // The blast around the turtle.
        for (class_1309 e : Hitbox.sphere(l, rt.p, c.method_1031(0, 0.5, 0), 2.5)) {
          class_243 d = e.method_19538().method_1020(c);
          Hit h = Hit.of(rt.p, e, 3f).stun(14).push(BatchBUtil.safePush(e, d, 2.5), 0.4).dir(d).flags(64);
          h.origin = c;
          Combat.hit(h);
        }
        clearFurniture(s);
        // Six pieces, with the first and fifth using the same block.
        class_2680[] kinds = { class_2246.field_10314.method_9564(), class_2246.field_10107.method_9564(),
            class_2246.field_10458.method_9564(), class_2246.field_9975.method_9564(),
            class_2246.field_10314.method_9564(), class_2246.field_16541.method_9564() };
        for (int i = 0; i < kinds.length; i++) {
          // Directions are 60 degrees apart (PI/3) and rotated by the owner's yaw in radians, so
          // the spread turns with the owner's facing.
          double a = i * Math.PI / 3 + rt.p.method_36454() * Math.PI / 180;
          class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
          class_8113 p = BatchBUtil.piece(l, kinds[i], c.method_1031(-0.15, 0.4, -0.15), 0.3f, 0.3f, 0.3f);
          // A piece that fails to spawn is skipped, so fewer than six may fly.
          if (p != null) s.furniture.add(new Flying(p, c.method_1031(0, 0.4, 0), dir));
        }
        // Resetting furnitureT starts the 10-tick flight that furnitureTick runs.
        s.furnitureT = 0;
        l.method_14199(class_2398.field_11236, c.field_1352, c.field_1351 + 0.4, c.field_1350, 1, 0, 0, 0, 0);
        rt.soundAt(c, class_3417.field_14664, 1.6f, 0.6f);
        rt.soundAt(c, class_3417.field_15152.comp_349(), 0.6f, 1.4f);
        if (standOut(rt)) {
          Tags.clear(rt.stand, K_EVICT);
        }
      }
      return t < 14;
    }

    @Override public void end(StandRuntime rt, boolean interrupted) {
      // Clears the telegraph tag even when the move is interrupted before tick 12.
      if (rt.stand != null && !rt.stand.method_31481()) Tags.clear(rt.stand, K_EVICT);
    }
  }
}
