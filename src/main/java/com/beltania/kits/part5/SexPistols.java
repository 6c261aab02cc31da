/*
 * Runs a swarm stand kit built around a six-round revolver whose rounds can be re-aimed in flight.
 * Every shot goes through shoot, which records it as a Bullet in the per-user State. tick then
 * walks that State once per game tick: it fires pending relay kicks, arms and runs posted stations
 * that redirect passing rounds, and releases ultimate fragments on schedule. The hit hooks reshape
 * outgoing stun and damage by range, turn landed hits into Pep and signature credit, and run the
 * timed block counter. Pep gates most moves through hungry, rounds are spent by shots and refilled
 * by reloads, and onRemove tears the whole State down.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Sex Pistols (Swarm): six small stands that ride your bullets. A posted Pistol kicks any round of
 * yours passing it at a foe it can see. Pep drains about 1 a second and must be fed (G) or the
 * Pistols won't ride or kick. 6 rounds in the cylinder; reloading roots you for 0.8 s. */
public class SexPistols extends StandKit {

   /** The Pistols' numbers (there is no No.4); each posted Pistol takes one. */
   static final int[] NUMBERS = {1, 2, 3, 5, 6, 7};

   /**
    * Particle settings shared by the effects: PEP marks the Pistols themselves (arming hops,
    * kicks, trails), SMOKE and FLASH dress the shots, and SHELL throws the ejected casings.
    */
   static final class_2390 PEP = new class_2390(new Vector3f(1.0F, 0.78F, 0.30F), 0.8F);
   static final class_2390 SMOKE = new class_2390(new Vector3f(0.7F, 0.7F, 0.72F), 0.6F);
   static final class_2390 FLASH = new class_2390(new Vector3f(1.0F, 0.93F, 0.6F), 1.1F);
   static final class_2392 SHELL = new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8397));

   /**
    * Tag channel keys for Tags.show and Tags.clear. Each label has its own key, so clearing one
    * (the reload label, say) leaves the others on screen.
    */
   static final String K_NUM = "sp_num";
   static final String K_RELOAD = "sp_reload";
   static final String K_FEED = "sp_feed";
   static final String K_ULT = "sp_ult";
   static final String K_GAP = "sp_gap";
   static final String K_RES = "sp_res";
   static final String K_STATION = "sp_station";

   /**
    * Timing is in ticks. A posted Pistol spends STATION_ARM ticks hopping into place, then
    * STATION_LIFE more ticks on its post. At most MAX_STATIONS stand at once.
    */
   static final int ROUNDS = 6;
   static final int MAX_STATIONS = 3;
   static final int STATION_ARM = 10;
   static final int STATION_LIFE = 300;
   /** Hits beyond FLINCH_FROM stun at most FLINCH_STUN; hits within POINT_BLANK_IN deal POINT_BLANK times damage. */
   static final double FLINCH_FROM = 6.0;
   static final int FLINCH_STUN = 3;
   static final double POINT_BLANK_IN = 3.5;
   static final float POINT_BLANK = 1.3F;

   /**
    * One projectile this user fired and still tracks. tick drops it once the entity is removed or
    * its owner id no longer matches the user.
    */
   static final class Bullet {
      final StandProjectileEntity p;
      /**
       * Tick at which the riding Pistol kicks the round for a Relay Shot. -1 means no relay is
       * pending, and tick puts it back to -1 after its single attempt.
       */
      int relayAt = -1;
      boolean kicked;
      /** stations that already passed this bullet - each post takes it at most once */
      final Set<Station> kickedBy = new HashSet<>();
      Bullet(StandProjectileEntity p) { this.p = p; }
   }

   /**
    * A posted Pistol: its spot, its number, and the tick window it lives in, plus the model pieces
    * and hittable body that exist only between arming and removal.
    */
   static final class Station {
      final class_243 pos;
      final int num;
      final int armedAt, until;
      int readyAt; // no kick before this tick
      /**
       * Null while arming and again after removeStation, which is how tick knows to build the
       * model exactly once.
       */
      BatchAUtil.Body body;
      /**
       * Model pieces of the post. The first one carries the station's labels.
       */
      final java.util.List<class_8113> pics = new ArrayList<>();
      Station(class_243 pos, int num, int armedAt, int until) {
         this.pos = pos; this.num = num; this.armedAt = armedAt; this.until = until;
      }
   }

   /**
    * One ultimate fragment waiting to fire: where it starts, the tick it leaves, its label number,
    * the foe it prefers, and the direction it takes when no foe is visible.
    */
   static final class Fragment {
      final class_243 from;
      final int at, num;
      final class_1309 aim;
      final class_243 fallback;
      Fragment(class_243 from, int at, int num, class_1309 aim, class_243 fallback) {
         this.from = from; this.at = at; this.num = num; this.aim = aim; this.fallback = fallback;
      }
   }

   /**
    * Per-user kit state. newState creates it, and every method casts it back from rt.st().
    */
   static final class State {
      /**
       * Starts full. Every shot checks that it is above zero before decrementing, except LineEmUp,
       * which fires even on an empty cylinder.
       */
      int rounds = ROUNDS;
      /**
       * Index into NUMBERS where nextNumber starts its search.
       */
      int nextNum;
      final List<Bullet> bullets = new ArrayList<>();
      final List<Station> stations = new ArrayList<>();
      /** ids of bullets a Pistol has kicked */
      final Set<Integer> kickedIds = new HashSet<>();
      /** ids of bullets a posted Pistol has kicked, credited to Post a Pistol when they land */
      final Set<Integer> stationKickedIds = new HashSet<>();
      final List<Fragment> fragments = new ArrayList<>();
      /**
       * Tick until which No.5's Block catches a hit. onIncoming and No5Block.end set it to 0 to
       * close the window.
       */
      int counterUntil;
      /**
       * The foe carrying the SIGHTS ON YOU label, kept so ThroughTheGap.end and onRemove can clear
       * it.
       */
      class_1309 gapTarget;
   }

   /**
    * Sets the presentation and resource text, then binds one move to each of the eight slots.
    */
   public SexPistols() {
      super("sex_pistols", "Sex Pistols");
      rig = RigFamily.SWARM;
      swarmUnits = 6;
      modelScale = 0.90F;
      handProp = "revolver";
      palette = new int[]{15785120, 4864554, 15227450, 16771496};
      resourceName = "Pep";
      resourceColor = -19641;
      extraName = "Rounds";
      resourceHow = "Pep is how keen the Pistols are: +5 for every bullet that lands, "
         + "+8 for every kicked one, +30 for feeding them (G, every 12 s). It drains about 1 a second "
         + "as they get hungry, down to the reserve line; at 0 they won't ride or kick. Post a Pistol "
         + "15, Relay Shot 10, Through the Gap 15, Line 'em Up 50. Rounds: 6 in the cylinder; LMB "
         + "on an empty gun reloads. Every round that hits someone more than 6 blocks from you stuns 3 "
         + "at most (a flinch); within 3.5 blocks a round is point-blank: +30% damage (not Line 'em Up!).";
      role = "Gunslinger / angle zoner";
      canonStats = "ECBAAB";
      user = "Guido Mista";
      part = 5;
      plan = "Shoot where they aren't: post Pistols around the arena so every bullet that passes one is "
         + "kicked at whoever it can see, pass shots round corners and into the gap in their guard - "
         + "and never get caught reloading or with the Pistols hungry.";

      set(Slot.JAB, new Fire());
      set(Slot.HEAVY, new RelayShot());
      set(Slot.SIGNATURE, new PostAPistol());
      set(Slot.SPECIAL_1, new ThroughTheGap());
      set(Slot.SPECIAL_2, new LunchBreak());
      set(Slot.DEFENSIVE, new No5Block());
      set(Slot.MOBILITY, new DuckAndReload());
      set(Slot.ULTIMATE, new LineEmUp());
   }

   /**
    * Each user gets a fresh State and starts at 60 Pep.
    */
   @Override public Object newState() { return new State(); }
   @Override public float startResource() { return 60; }
   /** Rounds in the cylinder, shown as the HUD extra. */
   @Override public int extra(StandRuntime rt) { return ((State) rt.st()).rounds; }
   /**
    * Bit 1 means the cylinder is empty; Fire.label reads it to show Reload.
    */
   @Override public int hudFlags(StandRuntime rt) { return ((State) rt.st()).rounds <= 0 ? 1 : 0; }
   /** Two or more built Pistols posted more than 6 blocks away leave you exposed. */
   @Override public boolean exposed(StandRuntime rt) {
      // Only stations with a built body count, so Pistols still hopping into place never expose
      // you. For example, two armed posts 7 and 8 blocks away give far = 2.
      int far = 0;
      for (Station st : ((State) rt.st()).stations) if (st.body != null && st.pos.method_1022(rt.p.method_19538()) > FLINCH_FROM) far++;
      return far >= 2;
   }

   /**
    * Rounds accessor for code outside the kit.
    */
   public static int rounds(StandRuntime rt) { return ((State) rt.st()).rounds; }

   /** Under 1 Pep the Pistols refuse to work. */
   static boolean hungry(StandRuntime rt) { return rt.resource < 1; }

   /**
    * Shows the hunger message and returns true when Pep is under 1. The canStart methods call it
    * first, so the refusal names the real cause.
    */
   static boolean denyHungry(StandRuntime rt) {
      if (hungry(rt)) { rt.deny("The Pistols won't work hungry - feed them (G)"); return true; }
      return false;
   }

   /** The next number no posted Pistol uses; if all are taken, simply the next in turn. */
   static int nextNumber(State s) {
      // Scans all six numbers starting at nextNum, takes the first one no station uses, and moves
      // nextNum just past it. Example: stations hold 1 and 2 and nextNum is 0, so 1 and 2 are
      // skipped, 3 is returned, and nextNum becomes 3. PostAPistol evicts down to two stations
      // before calling, so this loop always finds a free number there.
      for (int i = 0; i < NUMBERS.length; i++) {
         int n = NUMBERS[(s.nextNum + i) % NUMBERS.length];
         boolean used = false;
         for (Station st : s.stations) used |= st.num == n;
         if (!used) { s.nextNum = (s.nextNum + i + 1) % NUMBERS.length; return n; }
      }
      // Reached only when all six numbers are in use: step nextNum once and return that number.
      s.nextNum = (s.nextNum + 1) % NUMBERS.length;
      return NUMBERS[s.nextNum];
   }

   /** A round out of the muzzle, tracked as one of our bullets. */
   static StandProjectileEntity shoot(StandRuntime rt, class_243 from, class_243 dir, float dmg, int stun,
         double speed, int life, int flags) {
      // A hungry user fires a different projectile id, but the round is still tracked as a Bullet.
      StandProjectileEntity p = Shots.projectile(rt,
         hungry(rt) ? "sxp_round" : "pistol_round", dmg, stun);
      p.size(0.6F);
      p.life = life;
      p.flags(flags);
      // The Bullet record is appended right after firing, so it is last in the list; RelayShot
      // relies on that to find it.
      Shots.fire(rt, p, from, dir, speed);
      ((State) rt.st()).bullets.add(new Bullet(p));
      return p;
   }

   /** Muzzle: beside the face on the main arm's side, pushed out along the look, cut short by a wall. */
   static class_243 muzzle(StandRuntime rt) {
      // The muzzle base sits 0.15 to the right or left depending on the main arm, then 0.27 below
      // the eye.
      class_243 eye = rt.p.method_33571();
      double yaw = Math.toRadians(rt.p.method_36454());
      double side = rt.p.method_6068() == class_1306.field_6182 ? -1 : 1;
      class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw)).method_1021(0.15 * side);
      class_243 base = eye.method_1019(right).method_1031(0, -0.27, 0);
      // Probes 0.85 along the look. If a block is hit, the muzzle stops 0.15 short of it, but
      // never nearer than 0.1. Example: a wall at 0.5 gives reach 0.35; a wall at 0.2 gives 0.1.
      class_243 wall = Hitbox.blockHit(rt.level(), base, rt.look(), 0.85, rt.p);
      double reach = wall != null ? Math.max(0.1, base.method_1022(wall) - 0.15) : 0.85;
      return base.method_1019(rt.look().method_1021(reach));
   }

   /** The shot's FX: a flash and smoke at the muzzle, fire and powder smoke in front of it. */
   static void bang(StandRuntime rt) {
      // Plays two sounds, then places puffs further and further along the look: flash at the
      // muzzle plus 0.12, fire 0.35 beyond that, smoke 0.6 beyond it.
      rt.sound(class_3417.field_15152.comp_349(), 0.35F, 2.0F);
      rt.sound(class_3417.field_15187, 1.0F, 0.7F);
      class_3218 level = rt.level();
      class_243 m = muzzle(rt).method_1019(rt.look().method_1021(0.12));
      level.method_14199(FLASH, m.field_1352, m.field_1351, m.field_1350, 4, 0.03, 0.03, 0.03, 0.0);
      level.method_14199(class_2398.field_27783, m.field_1352, m.field_1351, m.field_1350, 2, 0.02, 0.02, 0.02, 0.01);
      class_243 f = m.method_1019(rt.look().method_1021(0.35));
      level.method_14199(class_2398.field_11205, f.field_1352, f.field_1351, f.field_1350, 3, 0.05, 0.05, 0.05, 0.25);
      class_243 sm = m.method_1019(rt.look().method_1021(0.6));
      level.method_14199(SMOKE, sm.field_1352, sm.field_1351, sm.field_1350, 4, 0.08, 0.06, 0.08, 0.01);
   }

   /** Ejected shells in front of the owner. */
   static void shells(StandRuntime rt, int n) {
      // Casings appear 0.6 ahead at about waist height (0.9 up). They use the flat look, so pitch
      // does not move them.
      class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.6)).method_1031(0, 0.9, 0);
      rt.level().method_14199(SHELL, at.field_1352, at.field_1351, at.field_1350, n, 0.08, 0.05, 0.08, 0.05);
   }

   /** A Pistol riding a bullet: send it at {@code target} - a re-aim, not a new hit. */
   static void kick(StandRuntime rt, StandProjectileEntity p, class_1309 target, int num, String call) {
      // Aims at the centre of the target's box from the bullet's current position. A bullet
      // already almost at that centre is left alone.
      class_243 to = target.method_5829().method_1005().method_1020(p.method_19538());
      if (to.method_1027() < 1.0E-4) return;
      // Keeps at least speed 1.8 but never slows a faster round.
      double speed = Math.max(1.8, p.method_18798().method_1033());
      p.launch(p.method_19538(), to, speed);
      p.field_6037 = true;
      p.homing = target;
      p.homingDegPerTick = 4.0F;
      // Each kick adds 0.5 damage and 3 stun (capped at 12) and keeps the round alive for at least
      // 20 more ticks. A Relay Shot round of 2.5 damage and 10 stun leaves as 3.0 and 12. The id
      // then goes into kickedIds, so onDealtHit pays 8 Pep instead of 5 when the round lands.
      p.damage += 0.5F;
      p.stun = Math.min(p.stun + 3, 12);
      p.life = Math.max(p.life, 20);
      ((State) rt.st()).kickedIds.add(p.method_5628());
      Tags.show(p, K_NUM, "No." + num + ": " + call, -14006, 10);
      rt.soundAt(p.method_19538(), class_3417.field_15219, 1.4F, 1.8F);
      rt.soundAt(p.method_19538(), class_3417.field_14833, 0.25F, 2.0F);
      rt.level().method_14199(PEP, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.1, 0.1, 0.1, 0.05);
   }

   /**
    * Strips a station's labels, model pieces and body, and optionally shows why on the first
    * piece. It does not touch the stations list, so each caller removes the entry itself.
    */
   static void removeStation(StandRuntime rt, Station st, String why) {
      if (!st.pics.isEmpty()) {
         Tags.clear(st.pics.get(0), K_STATION);
         if (why != null) Tags.show(st.pics.get(0), K_RES, why, -986896, 20);
      }
      SceneDressing.remove(st.pics);
      BatchAUtil.remove(st.body);
      // Nulling the body also stops exposed from counting this station.
      st.body = null;
   }

   /** The posted Pistol's model pieces and its hittable body. */
   static void buildStation(StandRuntime rt, Station st) {
      // Three stacked block pieces form the model. The body sits 0.25 below the spot and calls
      // stationStruck when hit.
      class_3218 level = rt.level();
      class_243 p = st.pos;
      add(st.pics, BatchAUtil.piece(level, class_2246.field_10467.method_9564(),
         p.method_1031(-0.11, -0.12, -0.11), 0.22F, 0.2F, 0.22F));
      add(st.pics, BatchAUtil.piece(level, class_2246.field_10205.method_9564(),
         p.method_1031(-0.09, 0.08, -0.09), 0.18F, 0.16F, 0.18F));
      add(st.pics, BatchAUtil.piece(level, class_2246.field_10058.method_9564(),
         p.method_1031(-0.10, 0.20, -0.10), 0.20F, 0.04F, 0.20F));
      st.body = BatchAUtil.body(rt, p.method_1031(0, -0.25, 0), 2, 0.4F, false, (by, amount, fire) -> stationStruck(rt, st, by));
   }

   /**
    * Skips null pieces, so pics only ever holds real pieces and pics.get(0) is safe once it is
    * non-empty.
    */
   static void add(List<class_8113> out, class_8113 d) { if (d != null) out.add(d); }

   static void stationStruck(StandRuntime rt, Station st, class_1309 by) {
      State s = (State) rt.st();
      // The list removal doubles as a guard: a second strike on a station that is already gone
      // does nothing.
      if (!s.stations.remove(st)) return;
      removeStation(rt, st, "No." + st.num + " IS DOWN!");
      // The owner takes a 0.5 hit from whoever struck the Pistol, originating at the post.
      Hit h = Hit.of(by, rt.p, 0.5F).flags(4224);
      h.origin = st.pos;
      Combat.hit(BatchAUtil.safe(h));
      rt.soundAt(st.pos, class_3417.field_14601, 1.2F, 1.8F);
      BatchAUtil.tell(rt.p, "No." + st.num + " is down!");
   }

   /**
    * Runs once per tick. Pep decays first, the tracking lists are pruned, then three passes run
    * over State: relay kicks, stations, and ultimate fragments.
    */
   @Override
   public void tick(StandRuntime rt) {
      State s = (State) rt.st();
      int now = rt.now();
      class_3218 level = rt.level();
      rt.decay(0.05F); // 1 pep/sec: the Pistols get hungry, down to the reserve line
      // Drops bullets that are gone or whose owner changed, so the loops below see only this
      // user's live rounds.
      s.bullets.removeIf(b -> b.p.method_31481() || b.p.ownerId() != rt.p.method_5628());
      // Every 40 ticks, the id sets forget entities the level can no longer find. The only other
      // removal is onDealtHit consuming a station credit.
      if (now % 40 == 0) {
         s.kickedIds.removeIf(id -> level.method_8469(id) == null);
         s.stationKickedIds.removeIf(id -> level.method_8469(id) == null);
      }

      // RELAY SHOTS: the riding Pistol kicks the round at the nearest foe it can see
      for (Bullet b : s.bullets) {
         // Each relay fires once. relayAt is cleared before the search, so a round with no visible
         // foe within 14 just flies on.
         if (b.relayAt < 0 || now < b.relayAt) continue;
         b.relayAt = -1;
         class_1309 t = BatchAUtil.nearestSeen(rt, b.p.method_19538(), 14);
         // The label number cycles with the tick: at tick 44, 44 % 6 = 2 gives NUMBERS[2], No.3.
         if (t != null) { b.kicked = true; kick(rt, b.p, t, NUMBERS[now % NUMBERS.length], "PASS!"); }
      }

      // STATIONS: arm, then kick passing rounds (nothing rides while hungry)
      Iterator<Station> it = s.stations.iterator();
      while (it.hasNext()) {
         Station st = it.next();
         // Expired posts are removed through the iterator, the only safe way to drop entries
         // mid-loop.
         if (now >= st.until) { removeStation(rt, st, "No." + st.num + " COMES BACK"); it.remove(); continue; }
         if (now < st.armedAt) {
            // arming: the Pistol hops from your hand to its spot
            class_243 hand = rt.p.method_19538().method_1031(0, 1.2, 0);
            // The fraction along the hop grows from 0 at posting to 1 at arming. Five ticks before
            // armedAt it is 1 - 5/10 = 0.5, halfway out from the hand.
            class_243 q = hand.method_35590(st.pos, 1.0 - (st.armedAt - now) / (double)STATION_ARM);
            level.method_14199(PEP, q.field_1352, q.field_1351, q.field_1350, 2, 0.05, 0.05, 0.05, 0.0);
            continue;
         }
         // The first tick after arming builds the model and body. The body then stays set until
         // removal, so this runs once.
         if (st.body == null) { buildStation(rt, st); rt.soundAt(st.pos, class_3417.field_14871, 1.0F, 1.9F); }
         if (now % 10 == 0 && !st.pics.isEmpty()) Tags.show(st.pics.get(0), K_STATION, "No." + st.num, -14006, 15);
         // Hunger and the post's recharge pause kicking, but the post still counts down to expiry
         // and keeps its label.
         if (hungry(rt) || now < st.readyAt) continue;
         for (Bullet b : s.bullets) {
            // Only rounds within 1.8 of the post that this post has not already handled are
            // considered.
            if (b.kickedBy.contains(st) || b.p.method_19538().method_1022(st.pos) > 1.8) continue;
            // Rounds with flag 0x40 (64) are never kicked by a post; the ultimate fragments are
            // fired with flags 64.
            if ((b.p.flags & 0x40) != 0) continue;
            class_1309 t = BatchAUtil.nearestSeen(rt, st.pos, 12);
            b.kickedBy.add(st); // this bullet passed this post: it won't be taken again here
            // With no visible foe within 12, the round flies on unchanged and the loop tries the
            // next round.
            if (t == null) continue;
            b.kicked = true;
            kick(rt, b.p, t, st.num, "PASS!");
            // Remembered so onDealtHit credits Post a Pistol when this round lands.
            s.stationKickedIds.add(b.p.method_5628());
            // A 15-tick recharge before this post can kick again.
            st.readyAt = now + 15;
            if (!st.pics.isEmpty()) Tags.show(st.pics.get(0), K_STATION, "No." + st.num + ": YEE-HAW!", -14006, 12);
            break; // one kick per post per charge
         }
      }

      // ULTIMATE FRAGMENTS riding out
      Iterator<Fragment> fragIt = s.fragments.iterator();
      while (fragIt.hasNext()) {
         Fragment f = fragIt.next();
         // Until its release tick, a fragment only sparkles at its start point every other tick.
         if (now < f.at) { if (now % 2 == 0) level.method_14199(PEP, f.from.field_1352, f.from.field_1351, f.from.field_1350, 1, 0.2, 0.2, 0.2, 0.0); continue; }
         fragIt.remove();
         // Prefers the foe chosen at cast if it is still alive and in line of sight from the
         // fragment. Otherwise it takes the nearest foe seen within 16. With neither, it flies
         // along the look captured at cast time.
         class_1309 t = f.aim != null && BatchAUtil.alive(f.aim, rt)
            && Hitbox.los(level, f.from, f.aim.method_5829().method_1005(), rt.p) ? f.aim
            : BatchAUtil.nearestSeen(rt, f.from, 16);
         class_243 dir = t != null ? t.method_5829().method_1005().method_1020(f.from) : f.fallback;
         // Fired with 1.2 damage, 6 stun, 25 ticks of life and flags 64, which the station loop
         // skips.
         StandProjectileEntity p = shoot(rt, f.from, dir, 1.2F, 6, 1.8, 25, 64);
         Combat.tagSource(p, Slot.ULTIMATE);
         if (t != null) { p.homing = t; p.homingDegPerTick = 4.0F; }
         Tags.show(p, K_NUM, "No." + f.num + "!", -14006, 10);
         // Pitch rises with the number: No.1 gives 1.55 and No.7 gives 1.85.
         rt.soundAt(f.from, class_3417.field_15219, 1.2F, 1.5F + f.num * 0.05F);
      }
   }

   /** The flinch: our hits on someone beyond FLINCH_FROM stun at most FLINCH_STUN. Point-blank: our hits
    * within POINT_BLANK_IN deal more damage, unless flagged 64 or 4096. */
   @Override
   public boolean onOutgoing(StandRuntime rt, Hit hit) {
      // Both checks apply to any hit this user deals, not only bullets. Example: a 10-stun round
      // on a foe 8 blocks away stuns 3, and a 1.0 hit at 3 blocks deals 1.3. The two bands never
      // overlap, because 3.5 is under 6.
      if (hit.attacker == rt.p && hit.target != null && hit.stun > FLINCH_STUN
            && rt.p.method_5739(hit.target) > FLINCH_FROM)
         hit.stun = FLINCH_STUN;
      if (hit.attacker == rt.p && hit.target != null && !hit.has(64) && !hit.has(4096)
            && rt.p.method_5739(hit.target) <= POINT_BLANK_IN)
         hit.damage *= POINT_BLANK;
      return false;
   }

   /**
    * Settles credit and Pep after one of this user's hits lands. Station credit is checked before
    * the flag test, so a station kick is credited even when the hit earns no Pep.
    */
   @Override
   public void onDealtHit(StandRuntime rt, Hit hit) {
      // Removing the id both tests and consumes it, so each station kick is credited at most once.
      if (hit.via != null && ((State) rt.st()).stationKickedIds.remove(hit.via.method_5628())) {
         // a posted Pistol's kick landed: credit it to Post a Pistol
         StandRuntime wasRt = StandRuntime.running;
         Slot wasSlot = rt.curSlot;
         StandRuntime.running = rt;
         rt.curSlot = Slot.SIGNATURE;
         try {
            StandRuntime.creditEffect(hit.target);
         } finally {
            StandRuntime.running = wasRt;
            rt.curSlot = wasSlot;
         }
      }
      // Hits flagged 64 or 4096 earn no Pep.
      if (hit.has(64) || hit.has(4096)) return;
      // Only this user's own projectiles pay: 8 if a Pistol kicked the round, otherwise 5.
      if (hit.via instanceof StandProjectileEntity p && p.ownerId() == rt.p.method_5628())
         rt.addResource(((State) rt.st()).kickedIds.contains(p.method_5628()) ? 8 : 5);
   }

   /** No.5's Block, counters: a SHOT gets kicked back at the shooter; a BLOW hops you out of reach. */
   @Override
   public boolean onIncoming(StandRuntime rt, Hit hit) {
      State s = (State) rt.st();
      int now = rt.now();
      // The counter needs No.5's Block to be the running action, its window still open, and the
      // hit not carrying flags 32, 64 or 4096.
      if (rt.action instanceof No5Block && now < s.counterUntil && !hit.has(32)
            && !hit.has(64) && !hit.has(4096)) {
         // Closing the window means only the first hit is countered. Setting the flag tells
         // No5Block.tick the block connected, which skips the whiff recovery.
         s.counterUntil = 0;
         ActionData.of(rt).flag = true;
         hit.damage *= 0.5F;
         class_1309 attacker = hit.attacker;
         // A hit counts as a shot when it has flag 2 or is delivered by something other than the
         // attacker itself.
         boolean shot = hit.has(2) || (hit.via != null && hit.via != attacker);
         if (shot && attacker != null && attacker != rt.p && attacker.method_5739(rt.p) < 30) {
            // One tick later, if both sides are still alive, a round flies from the muzzle at the
            // shooter's box centre. shoot never touches rounds or Pep, so the return shot is free.
            rt.schedule(1, () -> {
               if (!BatchAUtil.alive(attacker, rt) || !rt.p.method_5805()) return;
               class_243 from = muzzle(rt);
               StandProjectileEntity p = shoot(rt, from, attacker.method_5829().method_1005().method_1020(from),
                  1.4F, 6, 2.2, 20, 0);
               Combat.tagSource(p, Slot.DEFENSIVE);
               Tags.show(p, K_NUM, "No.5: KICK IT BACK!", -14006, 10);
               rt.soundAt(from, class_3417.field_15219, 1.2F, 1.9F);
            });
         } else {
            // Otherwise, hop horizontally away from the hit's origin. When the origin is straight
            // above or below, the hop goes backward from the look instead.
            class_243 away = rt.p.method_19538().method_1020(hit.origin);
            away = new class_243(away.field_1352, 0, away.field_1350);
            away = away.method_1027() < 1.0E-4 ? rt.flatLook().method_1021(-1) : away.method_1029();
            double distance = BatchAUtil.safeDistance(rt.level(), rt.p.method_19538(), away, 2.5);
            // Hop speed is 0.22 per clear block, capped at 0.55: 2.5 clear blocks give 0.55, and 1
            // gives 0.22.
            class_243 hop = away.method_1021(Math.min(0.55, distance * 0.22));
            rt.schedule(1, () -> rt.velocity(new class_243(hop.field_1352, 0.25, hop.field_1350)));
         }
         rt.sound(class_3417.field_14601, 1.0F, 1.9F);
         Tags.show(rt.p, K_RES, "No.5 BLOCKS IT", -14006, 15);
         // Both branches return the same false as an uncountered hit. What the counter changes is
         // the halved damage and the follow-up.
         return false;
      }
      return false;
   }

   @Override
   public void onRemove(StandRuntime rt) {
      // Removes every station's pieces and body without a message and empties all tracking. It
      // also clears the gap label and the block window, and releases any root left by Fire,
      // Through the Gap or Lunch Break.
      State s = (State) rt.st();
      for (Station st : s.stations) removeStation(rt, st, null);
      s.stations.clear();
      s.bullets.clear();
      s.kickedIds.clear();
      s.stationKickedIds.clear();
      s.fragments.clear();
      if (s.gapTarget != null) Tags.clear(s.gapTarget, K_GAP);
      s.gapTarget = null;
      s.counterUntil = 0;
      if (!rt.p.method_14239()) {
         Tags.clear(rt.p, K_RELOAD); Tags.clear(rt.p, K_FEED); Tags.clear(rt.p, K_ULT);
      }
      rt.status().kitRoot = false;
   }

   // ------------------------------------------------------------------ FIRE
   /** FIRE! - one round; on an empty cylinder, a full reload instead. */
   static final class Fire extends Move {
      /**
       * Ticks for which a normal shot roots the user.
       */
      static final int PLANT = 2;
      Fire() { super("Fire!", 0); info = "One round (1.0 dmg, 4 stun, fast; you stand still for 0.1 s "
         + "to fire). A Pistol rides it and nudges it toward the foe you aim near (unless they're "
         + "hungry). Empty: the Pistols reload all 6 (0.8 s standing in place, RELOADING over you)"; }

      @Override
      public boolean start(StandRuntime rt) {
         State s = (State) rt.st();
         ActionData d = ActionData.reset(rt);
         // On an empty cylinder the press becomes a reload. The flag in ActionData makes tick and
         // end take the reload branch.
         if (s.rounds <= 0) {
            d.flag = true; // reload
            rt.status().kitRoot = true;
            rt.anim(7);
            Tags.show(rt.p, K_RELOAD, "RELOADING", -986896, 18);
            rt.sound(class_3417.field_14862.comp_349(), 1.0F, 1.6F);
            shells(rt, 6);
            return true;
         }
         // A round is spent before the shot. Homing and the number label apply only while the
         // Pistols are fed.
         s.rounds--;
         rt.status().kitRoot = true;
         StandProjectileEntity p = shoot(rt, muzzle(rt), rt.look(), 1.0F, 4, 2.2, 22, 0);
         if (!hungry(rt)) {
            class_1309 t = BatchAUtil.findTarget(rt, 24, 12);
            if (t != null) { p.homing = t; p.homingDegPerTick = 3.0F; }
            // Labels shots in cylinder order. rounds has already dropped, so the first shot
            // (rounds 5) gives index 0, No.1, and the sixth (rounds 0) gives index 5, No.7.
            Tags.show(p, K_NUM, "No." + NUMBERS[(ROUNDS - s.rounds - 1 + NUMBERS.length) % NUMBERS.length], -14006, 8);
         }
         bang(rt);
         rt.anim(11);
         return true;
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         if (d.flag) {
            // A reload keeps the root through tick 15, clicks every 4 ticks, and refills all six
            // at tick 16. The move ends after tick 16.
            rt.status().kitRoot = t < 16;
            if (t % 4 == 0) rt.sound(class_3417.field_24063, 0.6F, 1.8F);
            if (t == 16) {
               ((State) rt.st()).rounds = ROUNDS;
               Tags.clear(rt.p, K_RELOAD);
               rt.sound(class_3417.field_14626, 1.0F, 1.2F);
            }
            return t < 17;
         }
         // A normal shot roots the user for ticks 0 and 1; the move lasts through tick 8.
         rt.status().kitRoot = t < PLANT;
         return t < 9;
      }

      @Override
      public void end(StandRuntime rt, boolean interrupted) {
         rt.status().kitRoot = false;
         // An interrupted reload only clears its label. Rounds stay at zero, because the refill
         // happens only at tick 16.
         if (!ActionData.of(rt).flag) return;
         if (interrupted) Tags.clear(rt.p, K_RELOAD);
      }

      /**
       * Swaps the button label to Reload whenever hudFlags reports an empty cylinder.
       */
      @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Reload" : name; }
   }

   // ------------------------------------------------------------------ RELAY SHOT
   static final class RelayShot extends Move {
      /**
       * Costs 10 Pep and one round. canStart checks both, and tick checks them again at the shot,
       * because they can change during the windup.
       */
      RelayShot() {
         super("Relay Shot", 80);
         stamina = 6;
         resourceCost = 10;
         info = "10 Pep, 1 round, 6-tick windup: fire; about 4 blocks out the riding "
            + "Pistol kicks it at the nearest foe IT can see within 14 - round corners and cover. 3.0 "
            + "dmg, 12 stun once kicked (2.5 and 10 straight; 3 stun on anyone over 6 blocks from you). "
            + "Out of rounds: reload first. When: Use it on someone behind cover or off to the side";
      }
      @Override
      public boolean canStart(StandRuntime rt) {
         if (denyHungry(rt)) return false;
         if (rt.resource < 10) { rt.deny("Needs 10 Pep"); return false; }
         if (((State) rt.st()).rounds <= 0) { rt.deny("Out of rounds - LMB reloads"); return false; }
         return true;
      }
      @Override
      public boolean start(StandRuntime rt) {
         rt.anim(3);
         rt.windup(6);
         rt.sound(class_3417.field_14860.comp_349(), 1.0F, 1.2F);
         return true;
      }
      @Override
      public boolean tick(StandRuntime rt, int t) {
         // The shot leaves at tick 6, the end of the windup. If rounds or Pep ran out in the
         // meantime, the move ends without firing.
         if (t == 6) {
            State s = (State) rt.st();
            if (s.rounds <= 0 || !rt.spendResource(10)) return false;
            s.rounds--;
            StandProjectileEntity p = shoot(rt, muzzle(rt), rt.look(), 2.5F, 10, 2.0, 30, 0);
            // shoot appended this round last, so the final Bullet is this one. SexPistols.tick
            // makes the relay kick 2 ticks later.
            s.bullets.get(s.bullets.size() - 1).relayAt = rt.now() + 2;
            Tags.show(p, K_NUM, "PASS PASS PASS", -14006, 6);
            bang(rt);
            rt.anim(11);
         }
         // The move runs through tick 11.
         return t < 12;
      }
   }

   // ------------------------------------------------------------------ POST-A-PISTOL
   static final class PostAPistol extends Move {
      /**
       * Places a station. tick then arms it, builds it, lets it kick passing rounds, and removes
       * it when it expires.
       */
      PostAPistol() {
         super("Post a Pistol", 50);
         stamina = 4;
         resourceCost = 15;
         info = "15 Pep: a Pistol hops onto the spot you aim at (14 blocks, or hovers 6 "
            + "out; not within 2.5 of a foe) and waits there 15 s, up to 3 posted. Any bullet of yours "
            + "passing within 1.8 of it is kicked at the nearest foe it can see within 12 (+0.5 dmg, +3 "
            + "stun up to 12; once per 0.75 s). A blow on a posted Pistol knocks it out, and you feel it "
            + "(0.5). When: Post Pistols along their path before a firefight";
      }
      @Override
      public boolean canStart(StandRuntime rt) {
         if (denyHungry(rt)) return false;
         if (rt.resource < 15) { rt.deny("Needs 15 Pep"); return false; }
         return true;
      }
      @Override
      public boolean start(StandRuntime rt) {
         State s = (State) rt.st();
         rt.anim(8);
         class_243 eye = rt.p.method_33571();
         // Casts a ray up to 14 blocks. A miss posts the Pistol 6 blocks along the look from the
         // eye.
         class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(), 14, rt.p);
         class_243 at;
         if (r.method_17783() == class_239.class_240.field_1333) at = eye.method_1019(rt.look().method_1021(6));
         else {
            class_2350 n = r.method_17780();
            // On a hit, the spot is pushed 0.3 out along the struck face's normal, so the Pistol
            // sits in front of the block rather than inside it.
            at = r.method_17784().method_1031(n.method_10148() * 0.3, n.method_10164() * 0.3, n.method_10165() * 0.3);
         }
         // Refuses when any valid fighter is inside the box reaching 2.5 each way, so the corners
         // reach further than 2.5. The refusal spends no Pep and sets a 10-tick cooldown.
         if (!rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(2.5),
               e -> Hitbox.valid(rt.p, e) && BatchAUtil.fighter(e)).isEmpty()) {
            rt.deny("Too close to them - post it ahead");
            rt.setCooldown(Slot.SIGNATURE, 10);
            return false;
         }
         rt.spendResource(15);
         // Evicts the oldest first (index 0) until there is room, keeping at most three.
         while (s.stations.size() >= MAX_STATIONS) {
            Station old = s.stations.remove(0);
            removeStation(rt, old, "No." + old.num + " COMES BACK");
         }
         int num = nextNumber(s);
         // The station arms STATION_ARM ticks from now and lives STATION_LIFE ticks after that.
         s.stations.add(new Station(at, num, rt.now() + STATION_ARM, rt.now() + STATION_ARM + STATION_LIFE));
         rt.sound(class_3417.field_14871, 1.0F, 1.8F);
         rt.deny("No." + num + ", take that spot!");
         // Returns false right after posting; everything further is driven by the Station entry in
         // tick.
         return false;
      }
   }

   // ------------------------------------------------------------------ THROUGH THE GAP
   static final class ThroughTheGap extends Move {
      /**
       * Aims for 8 ticks, then sends a delayed hit that lands from behind the target.
       */
      ThroughTheGap() {
         super("Through the Gap", 140);
         stamina = 6;
         resourceCost = 15;
         info = "15 Pep, 1 round, 8 ticks aiming still (SIGHTS ON YOU over them), a foe "
            + "in front within 20: the Pistols carry the bullet round them and in from behind - 2.1 "
            + "dmg, 10 stun (3 over 6 blocks from you); a front guard doesn't cover it. Breaking line "
            + "of sight before it lands stops it. No target: nothing spent, 1.5 s cooldown. When: Use "
            + "it on someone guarding toward you";
      }
      @Override
      public boolean canStart(StandRuntime rt) {
         if (denyHungry(rt)) return false;
         if (rt.resource < 15) { rt.deny("Needs 15 Pep"); return false; }
         if (((State) rt.st()).rounds <= 0) { rt.deny("Out of rounds - LMB reloads"); return false; }
         return true;
      }
      @Override
      public boolean start(StandRuntime rt) {
         ActionData d = ActionData.reset(rt);
         // With no target, the move spends nothing but sets a 30-tick cooldown and 8 recovery.
         class_1309 e = BatchAUtil.findTarget(rt, 20, 25);
         rt.anim(11);
         if (e == null) {
            rt.deny("No one in your sights");
            rt.setCooldown(Slot.SPECIAL_1, 30);
            rt.recover(8);
            return false;
         }
         // The target is also stored in State, so end and onRemove can clear its label.
         d.target = e;
         ((State) rt.st()).gapTarget = e;
         rt.windup(8);
         Tags.show(e, K_GAP, "SIGHTS ON YOU", -42406, 10);
         rt.sound(class_3417.field_15011.comp_349(), 1.0F, 1.0F);
         return true;
      }

      static class_243 behind(class_1309 e) {
         // Returns a point 1.2 behind the entity along its yaw only, raised 1.1 above its feet.
         class_243 facing = class_243.method_1030(0, e.method_36454());
         return e.method_19538().method_1020(facing.method_1021(1.2)).method_1031(0, 1.1, 0);
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         State s = (State) rt.st();
         class_1309 e = d.target;
         // The user is rooted while aiming, ticks 0 to 7.
         if (t < 8) { rt.status().kitRoot = true; return true; }
         if (t == 8) {
            rt.status().kitRoot = false;
            if (e != null) Tags.clear(e, K_GAP);
            s.gapTarget = null;
            // At tick 8 the shot needs the target alive, within 22, in eye-to-eye line of sight,
            // plus a round and 15 Pep; otherwise the user takes 8 recovery and the move ends. The
            // checks run in order, so Pep is taken only when all the others pass.
            if (!BatchAUtil.alive(e, rt) || e.method_5739(rt.p) > 22 || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)
                  || s.rounds <= 0 || !rt.spendResource(15)) { rt.recover(8); return false; }
            s.rounds--;
            bang(rt);
            // the bullet flies the long way round: a straight line to an arc point beside the enemy,
            // then home to THEIR BACK
            class_243 from = muzzle(rt);
            class_243 back = behind(e);
            // The arc point lies 1.2 to the side of the target's centre, at its yaw plus 90.
            class_243 mid = e.method_5829().method_1005()
               .method_1019(class_243.method_1030(0, e.method_36454() + 90).method_1021(1.2));
            // Eleven particles trace the path: the first 70% runs from the muzzle to the side
            // point, the rest from the side point to the back.
            for (int i = 0; i <= 10; i++) {
               double u = i / 10.0;
               class_243 q = u < 0.7 ? from.method_35590(mid, u / 0.7) : mid.method_35590(back, (u - 0.7) / 0.3);
               rt.level().method_14199(PEP, q.field_1352, q.field_1351, q.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Flight time is distance over 2.5, rounded, with a minimum of 1. A foe 10 away is hit
            // after 4 ticks; one 1 away would round to 0 and is raised to 1.
            int delay = Math.max(1, (int) Math.round(from.method_1022(e.method_19538()) / 2.5));
            class_1309 tgt = e;
            // On landing the hit is rechecked. A dead target or broken line of sight cancels it,
            // with the round and Pep already spent.
            rt.schedule(delay, () -> {
               if (!BatchAUtil.alive(tgt, rt)) return;
               if (!Hitbox.los(rt.level(), rt.p.method_33571(), tgt.method_33571(), rt.p)) return;
               class_243 b = behind(tgt);
               Hit h = Hit.of(rt.p, tgt, 2.1F).stun(10).push(0.4).flags(2);
               // Origin and push direction are set from the point behind the target, pointing
               // toward it.
               h.origin = b; h.dir(tgt.method_19538().method_1020(b));
               if (Combat.hit(BatchAUtil.safe(h)))
                  Tags.show(tgt, K_RES, "THE HOLE IS WIDE OPEN!", -14006, 20);
               rt.level().method_14199(class_2398.field_11205, b.field_1352, b.field_1351, b.field_1350, 8, 0.1, 0.1, 0.1, 0.2);
               rt.soundAt(b, class_3417.field_15219, 1.2F, 1.8F);
            });
         }
         // The move runs through tick 11.
         return t < 12;
      }

      @Override
      public void end(StandRuntime rt, boolean interrupted) {
         // Clears the root and the label on any ending, including an interruption during the aim.
         rt.status().kitRoot = false;
         State s = (State) rt.st();
         if (s.gapTarget != null) Tags.clear(s.gapTarget, K_GAP);
         s.gapTarget = null;
      }
   }

   // ------------------------------------------------------------------ LUNCH BREAK
   static final class LunchBreak extends Move {
      /**
       * Feeds the Pistols: a 20-tick rooted channel that pays out only if it completes.
       */
      LunchBreak() {
         super("Lunch Break", 240);
         info = "20 ticks standing still (FEEDING THE PISTOLS over you): +30 Pep and a "
            + "full cylinder. Interrupted = nothing. When: Feed them out of reach when Pep is low or "
            + "the gun is empty";
      }
      @Override
      public boolean start(StandRuntime rt) {
         rt.anim(7);
         Tags.show(rt.p, K_FEED, "FEEDING THE PISTOLS", -986896, 14);
         rt.sound(class_3417.field_20614, 1.0F, 1.4F);
         return true;
      }
      @Override
      public boolean tick(StandRuntime rt, int t) {
         // Roots the user every tick, with crumbs and a sound every 4 ticks.
         rt.status().kitRoot = true;
         if (t % 4 == 0) {
            class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
            rt.level().method_14199(PEP, at.field_1352, at.field_1351 + 0.6, at.field_1350, 4, 0.3, 0.2, 0.3, 0.0);
            rt.sound(class_3417.field_20614, 0.8F, 1.6F);
         }
         // The payoff comes only at tick 20: +30 Pep, a full cylinder, and a timestamp in
         // slotEffectAt for this slot. Ending earlier grants nothing.
         if (t == 20) {
            rt.addResource(30);
            ((State) rt.st()).rounds = ROUNDS;
            rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
            rt.sound(class_3417.field_19149, 0.8F, 1.8F);
            Tags.clear(rt.p, K_FEED);
            return false;
         }
         return true;
      }
      @Override
      public void end(StandRuntime rt, boolean interrupted) {
         rt.status().kitRoot = false;
         if (interrupted) Tags.clear(rt.p, K_FEED);
      }
   }

   // ------------------------------------------------------------------ NO.5'S BLOCK
   static final class No5Block extends Move {
      /**
       * A timed counter. The catching happens in onIncoming, and this move only keeps the window
       * open and charges for a whiff.
       */
      No5Block() {
         super("No.5's Block", 120);
         info = "10-tick window: the next hit (not binds or ultimates) deals half. "
            + "A shot: No.5 kicks a round back at the shooter (1.4 dmg, free). A blow: you hop back "
            + "about 2 blocks. Whiff = 14 recovery. When: Press it as a shot or blow comes in";
      }
      @Override
      public boolean start(StandRuntime rt) {
         // Resets the connected flag, then opens the 10-tick window that onIncoming checks.
         ActionData.reset(rt);
         ((State) rt.st()).counterUntil = rt.now() + 10;
         rt.anim(6);
         rt.sound(class_3417.field_14871, 0.8F, 1.4F);
         return true;
      }
      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         if (t <= 10 && t % 3 == 0) {
            class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
            rt.level().method_14199(PEP, at.field_1352, at.field_1351 + 1.0, at.field_1350, 2, 0.1, 0.2, 0.1, 0.0);
         }
         // At tick 11, a whiff (no counter ever set the flag) costs 14 recovery.
         if (t == 11 && !d.flag) rt.recover(14);
         // The move runs through tick 10, or through tick 13 if a hit was countered.
         return t <= 10 || (d.flag && t < 14);
      }
      @Override
      public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).counterUntil = 0; }
   }

   // ------------------------------------------------------------------ DUCK & RELOAD
   static final class DuckAndReload extends Move {
      /**
       * A short roll that also reloads two rounds.
       */
      DuckAndReload() {
         super("Duck & Reload", 70);
         stamina = 10;
         info = "A low roll about 5 blocks the way you face; the Pistols load 2 "
            + "rounds on the way";
      }
      @Override
      public boolean start(StandRuntime rt) {
         State s = (State) rt.st();
         // Adds two rounds capped at six: 5 becomes 6, and 0 becomes 2. The reload happens at
         // start, so it counts even if the roll is cut short.
         s.rounds = Math.min(ROUNDS, s.rounds + 2);
         shells(rt, 2);
         rt.motion(1, class_243.field_1353, 1.2, 4);
         rt.anim(20);
         rt.sound(class_3417.field_14581.comp_349(), 1.0F, 1.2F);
         rt.sound(class_3417.field_24063, 0.7F, 1.8F); // two rounds clicking home
         return true;
      }
      @Override
      public boolean tick(StandRuntime rt, int t) {
         class_243 at = rt.p.method_19538();
         rt.level().method_14199(SMOKE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 2, 0.2, 0.05, 0.2, 0.0);
         // Leaves a smoke trail for ticks 0 to 3.
         return t < 4;
      }
   }

   // ------------------------------------------------------------------ LINE 'EM UP!
   static final class LineEmUp extends Move {
      /**
       * The ultimate. After a windup, one round flies out and splits into six timed fragments,
       * which SexPistols.tick releases.
       */
      LineEmUp() {
         super("Line 'em Up!", 750);
         resourceCost = 50;
         info = "50 Pep, 10-tick windup (LINE 'EM UP! over you): one round flies "
            + "out up to 6 blocks and the six Pistols kick it apart - six fragments, one every 2 ticks, "
            + "each homing on the foe they can see (1.2 dmg, 6 stun, 3 over 6 blocks from you). 7.2 dmg "
            + "in all; a guard blocks them, a wall stops them. When: Use it on someone hurt or held";
      }
      @Override
      public boolean canStart(StandRuntime rt) {
         if (denyHungry(rt)) return false;
         if (rt.resource < 50) { rt.deny("Needs 50 Pep"); return false; }
         return true;
      }
      @Override
      public boolean start(StandRuntime rt) {
         rt.anim(7);
         rt.windup(10);
         Tags.show(rt.p, K_ULT, "LINE 'EM UP!", -14006, 14);
         rt.sound(class_3417.field_14871, 1.4F, 1.5F);
         rt.sound(class_3417.field_14765.comp_349(), 1.2F, 0.8F);
         return true;
      }
      @Override
      public boolean tick(StandRuntime rt, int t) {
         // During the windup, sparks appear 1.8 ahead of the muzzle every other tick.
         if (t < 10 && t % 2 == 0) {
            class_243 m = muzzle(rt).method_1019(rt.look().method_1021(1.8)); // in the line: where it's going
            rt.level().method_14199(PEP, m.field_1352, m.field_1351, m.field_1350, 3, 0.15, 0.15, 0.15, 0.0);
         }
         if (t == 10) {
            State s = (State) rt.st();
            // Pep is spent only at release, and a failure ends the move. A round is used if one is
            // loaded, but an empty gun still fires.
            if (!rt.spendResource(50)) return false;
            Tags.clear(rt.p, K_ULT);
            if (s.rounds > 0) s.rounds--;
            // THE LINE: out to just short of the foe we're facing, or this reach in open air -
            // and the fragments kick from WHERE THE ROUND STOPPED, short of any wall
            class_1309 e = BatchAUtil.findTarget(rt, 24, 30);
            class_243 from = muzzle(rt);
            // The reach is the distance to the foe's centre minus 2, clamped to 1.5 to 6. A foe 5
            // away gives 3, one 3 away gives 1.5, one 10 away gives 6, and no foe gives 6.
            double out = e != null
               ? Math.max(1.5, Math.min(6.0, from.method_1022(e.method_5829().method_1005()) - 2.0)) : 6.0;
            class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), out, rt.p);
            // When a wall is hit, the split point stops 0.5 short of it. A wall 2 away gives a
            // fraction of 1.5/2 = 0.75. A wall under 0.5 away clamps the fraction to 0, leaving
            // the split at the muzzle, and the 0.01 floor avoids division by zero.
            class_243 split = wall != null
               ? from.method_35590(wall, Math.max(0, (from.method_1022(wall) - 0.5) / Math.max(0.01, from.method_1022(wall)))) // shy of the face
               : from.method_1019(rt.look().method_1021(out));
            // Nine smoke puffs mark the line from the muzzle to the split point.
            for (int i = 0; i <= 8; i++) {
               class_243 q = from.method_35590(split, i / 8.0);
               rt.level().method_14199(SMOKE, q.field_1352, q.field_1351, q.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
            }
            bang(rt);
            rt.level().method_14199(PEP, split.field_1352, split.field_1351, split.field_1350, 20, 0.2, 0.2, 0.2, 0.05);
            // the crack: six fragments, released one every 2 ticks
            for (int i = 0; i < NUMBERS.length; i++) {
               double a = i * Math.PI * 2 / NUMBERS.length; // the burst fans around the split point
               // Offsets sit on a 0.35 ring in the world X-Y plane, 60 degrees apart, without
               // turning to follow the look.
               class_243 off = new class_243(Math.cos(a) * 0.35, Math.sin(a) * 0.35, 0);
               // Release ticks are now+2, +4, up to +12, each fragment taking one number in
               // NUMBERS order.
               s.fragments.add(new Fragment(split.method_1019(off), rt.now() + 2 + i * 2,
                  NUMBERS[i], e, rt.look())); // a fragment that can't see this foe takes the nearest one it can
            }
            rt.anim(11);
         }
         // The move runs through tick 15.
         return t < 16;
      }
      @Override
      public void end(StandRuntime rt, boolean interrupted) {
         // Only an interrupted cast still shows the label; a completed one cleared it at tick 10.
         if (interrupted) Tags.clear(rt.p, K_ULT);
      }
   }

   // ------------------------------------------------------------------ NPC PLAYBOOK

   static int npcRounds(Ctx c) { return ((State) c.st()).rounds; }

   @Override
   public Playbook playbook() {
      // NPC plan: weighted options gated by range and by conditions read from Ctx, plus one custom
      // hook. Firing needs rounds; the reload tap needs no line of sight and only fires when
      // empty. The blind relay shot is weighted above the sighted one for foes out of view. A post
      // is made only while fewer than two stations stand and the meter is at least 30. Feeding
      // waits for a meter under 20, or under 40 with an empty gun, and then only when more than 9
      // away, unthreatened, with no foe within 8.
      return new Playbook("Gunslinger: keep 9 blocks off, post Pistols on the firing line, "
            + "fire and relay shots round cover, take the gap when they guard, reload and feed the "
            + "Pistols away from them, Line 'em Up on the hurt")
         .range(9).keepAway(5).mobility(.75F)
         .opt(Opt.tap(Slot.JAB).range(2, 22).lead(2.2).weight(2).when(c -> npcRounds(c) > 0).note("fire"))
         .opt(Opt.tap(Slot.JAB).range(6, 99).noLos().weight(3).when(c -> npcRounds(c) == 0).note("reload"))
         .opt(Opt.tap(Slot.HEAVY).range(4, 18).lead(2).weight(3).when(c -> npcRounds(c) > 0).note("relay shot"))
         .opt(Opt.tap(Slot.HEAVY).range(4, 15).noLos().weight(5).when(c -> !c.los && npcRounds(c) > 0).note("round the corner"))
         .opt(Opt.tap(Slot.SIGNATURE).range(9, 20).weight(2).when(c ->
            ((State) c.st()).stations.size() < 2 && c.meter() >= 30).note("post a Pistol on the line"))
         .opt(Opt.tap(Slot.SPECIAL_1).range(5, 20).weight(2.5F).when(c -> npcRounds(c) > 0 && !c.threatened() && c.dist > 6))
         .opt(Opt.tap(Slot.SPECIAL_1).range(5, 20).weight(5).when(c -> npcRounds(c) > 0 && c.targetGuarding()).note("through the gap"))
         .opt(Opt.tap(Slot.SPECIAL_2).range(0, 99).noLos().weight(6).when(c ->
            (c.meter() < 20 || (npcRounds(c) == 0 && c.meter() < 40)) && c.dist > 9
                  && !c.threatened() && c.enemiesWithin(8) == 0).note("feed them"))
         .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> true))
         .opt(Opt.tap(Slot.MOBILITY).escape())
         .opt(Opt.tap(Slot.ULTIMATE).range(4, 18).weight(9).when(c -> c.targetHp() < .7F || c.targetStunned() || c.targetLockedFor(10)))
         .custom(c -> {
            // When empty and closer than 6, the NPC wants range 9 to 14. Otherwise, with the meter
            // under 12 and Lunch Break off cooldown, it wants 10 to 15.
            if (npcRounds(c) == 0 && c.dist < 6) c.wantRange(9, 14, 20); // reloading: keep stepping clear
            else if (c.meter() < 12 && c.cooldownLeft(Slot.SPECIAL_2) == 0) c.wantRange(10, 15, 20);
            // The hook always returns false, whichever range it asked for.
            return false;
         });
   }
}
