/*
 * Runs a stand kit whose meter, Growth, is tied to one host entity held in a per-runtime State.
 * infect sets or swaps the host, tick raises and drains Growth each tick and fires timed acts on
 * the host, and clearHost with undoOnOthers reverts the locks, roots, weight and effect the kit
 * left behind. BloodDrop (through onDealtHit), CrocodileTears (through onIncoming) and Embrace
 * plant the parasite; Seize and Gorge spend Growth through restrain, snatchHands and bite; Unbound
 * turns all Growth into three bites and then ends the infection. The playbook drives an automated
 * user mostly by checking whether its target is the current host.
 */
package com.beltania.kits.part3;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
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

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

public class Empress extends StandKit {
   static final class_2390 FLESH = new class_2390(new Vector3f(0.86F, 0.42F, 0.45F), 0.9F);
   static final class_2390 BLOOD = new class_2390(new Vector3f(0.55F, 0.02F, 0.06F), 0.8F);
   static final float ACT_DMG = 1.0F;
   static final float HURT_DRAIN = 0.4F;

   /**
    * Mutable per-runtime data, fetched by casting rt.st(). The lock, root and weight fields record
    * what this kit applied to other entities, so undoOnOthers can revert exactly that and nothing
    * set by other sources.
    */
   static final class State {
      net.minecraft.class_1309 host;
      /**
       * Host health seen on the previous tick; tick compares against it to detect damage dealt by
       * others.
       */
      float hostHp;
      int tearTicks;
      /**
       * The last Blood Drop fired. onDealtHit matches hits against it by identity, so a newer shot
       * replaces an older one still in flight.
       */
      StandProjectileEntity blood;
      int feignUntil;
      int nextAct;
      /**
       * Tick at which a pending act fires; 0 means no act is pending.
       */
      int actAt;
      /**
       * Flipped after every act, so at 60+ Growth acts alternate between pinning the feet and
       * grabbing the hands.
       */
      boolean restrainNext;
      net.minecraft.class_1309 lockedHost;
      int lockUntil;
      net.minecraft.class_1309 rootedHost;
      int rootedUntil;
      net.minecraft.class_1309 weighted;
   }

   /**
    * Builds the modifier id from rt.p.method_5667(), so setWeight removes the same modifier it
    * added.
    */
   static net.minecraft.class_2960 weightId(StandRuntime rt) {
      return BeltaNia.id("empress_weight_" + String.valueOf(rt.p.method_5667()));
   }

   public Empress() {
      super("empress", "Empress");
      this.rig = RigFamily.HUMANOID;
      this.palette = new int[]{14717054, 14263361, 12071514, 16767433};
      this.modelScale = 0.45F;
      this.resourceName = "Growth";
      this.reserve = false;
      this.resourceColor = -2065782;
      this.resourceHow = "Growth is the parasite on your host: +3/s while it lives, +3 per point of damage anyone else deals them, +5 per jab you land on them. At 30+ it acts on its own every 4 s (10-tick tell): grabs their hands and claws them for 1; at 60+ every 3 s, alternately grabbing hands or pinning their feet and driving a nail in (1 each), and it weighs them down. It shrinks when they stand still and crouch to tear it (-15/s), burn, or when you are hit (-0.4 per damage). Seize costs 25, Gorge 30, Empress Unbound 60+.";
      this.role = "Parasite second body / restraint and theft";
      this.canonStats = "CEAADD";
      this.user = "Nena";
      this.part = 3;
      this.plan = "Plant the parasite with a drop of blood and let it grow into a second fighter that steals their hands and pins them while you close in.";
      // Each slot gets its own move instance. The moves share state only through the State
      // returned by rt.st().
      this.set(Slot.JAB, new Scratch());
      this.set(Slot.HEAVY, new Embrace());
      this.set(Slot.SIGNATURE, new BloodDrop());
      this.set(Slot.SPECIAL_1, new Seize());
      this.set(Slot.SPECIAL_2, new Gorge());
      this.set(Slot.DEFENSIVE, new CrocodileTears());
      this.set(Slot.MOBILITY, new Umbilical());
      this.set(Slot.ULTIMATE, new Unbound());
   }

   @Override
   public Object newState() {
      return new State();
   }

   /**
    * Returns null when the stored host fails the method_5805 check or sits in a different
    * method_37908 from rt.p. It does not clear the field; tick does that on its next run.
    */
   static net.minecraft.class_1309 host(StandRuntime rt) {
      State s = (State)rt.st();
      net.minecraft.class_1309 h = s.host;
      return h != null && h.method_5805() && h.method_37908() == rt.p.method_37908() ? h : null;
   }

   @Override
   public int hudFlags(StandRuntime rt) {
      // Bit 1 is read back by Seize.label to pick between its normal name and the no-host name.
      return host(rt) != null ? 1 : 0;
   }

   static boolean onTarget(Ctx c) {
      return c.target != null && host(c.rt) == c.target;
   }

   @Override
   public Playbook playbook() {
      return new Playbook("Plant the parasite with a Blood Drop (or an Embrace through their guard), then feed it with scratches while it steals their hands; Seize to pin them for a free combo, Gorge to heal, and tear it loose with Empress Unbound at 60+ Growth")
         .range(2.8)
         .mobility(0.6F)
         .custom(c -> {
            // When the target is not yet infected and Blood Drop is ready but the target is under
            // 4 blocks away, ask for 5 to 9 blocks so the drop can be thrown. Returning false
            // leaves the other options open.
            if (!onTarget(c) && c.ready(Slot.SIGNATURE) && c.dist < 4.0) {
               c.wantRange(5.0, 9.0, 10);
            }

            return false;
         })
         .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 15.0).lead(1.5).weight(6.0F).when(c -> !onTarget(c) && !c.targetGuarding()))
         .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.1).weight(5.0F).when(c -> !onTarget(c) || c.targetGuarding()))
         .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.1).weight(4.0F).after(Slot.JAB, 10))
         .opt(Opt.tap(Slot.JAB).range(0.0, 3.0).weight(2.0F))
         .opt(
            Opt.tap(Slot.SPECIAL_1)
               .range(0.0, 6.0)
               .noLos()
               .weight(4.0F)
               .when(
                  c -> onTarget(c)
                     && !c.targetLocked()
                     && c.meter() < 60.0F
                     && (c.dist < 4.5 || c.targetFleeing())
               )
         )
         .opt(Opt.tap(Slot.SPECIAL_2).setup().weight(3.0F).when(c -> onTarget(c) && c.hp() < 0.65F && c.meter() < 60.0F))
         .opt(Opt.tap(Slot.DEFENSIVE).counter())
         .opt(Opt.tap(Slot.MOBILITY).range(6.0, 19.0).gapClose().when(c -> onTarget(c)))
         .opt(
            Opt.tap(Slot.MOBILITY)
               .range(0.0, 5.0)
               .weight(6.0F)
               .when(c -> (c.hp() < 0.35F || c.enemyUlting()) && (host(c.rt) == null || host(c.rt).method_5739(c.me) >= 20.0F))
         )
         .opt(
            Opt.tap(Slot.ULTIMATE)
               .range(0.0, 40.0)
               .noLos()
               .weight(10.0F)
               .when(
                  c -> onTarget(c)
                     && c.meter() >= 60.0F
                     && (c.meter() >= 75.0F || c.targetHp() < 0.5F)
                     && (
                        c.enemiesWithin(5.0) == 0
                           || (c.targetStunned() || c.targetLockedFor(14)) && c.enemiesWithin(5.0) <= 1
                     )
               )
         );
   }

   @Override
   public boolean exposed(StandRuntime rt) {
      net.minecraft.class_1309 h = host(rt);
      // Reports the user as exposed while the stand is summoned and the host is more than 6 blocks
      // from rt.p.
      return rt.summoned && h != null && h.method_5739(rt.p) > 6.0F;
   }

   /**
    * On a new host, the old host loses the field_5903 effect that tick keeps reapplying. Growth
    * resets to 0 before amount is added, the health baseline is set so earlier damage is not
    * counted, and the first act waits 60 ticks. On the same host, only amount is added. Example: a
    * Blood Drop on a fresh host gives 0 + 30 = 30, already a bud, but it cannot act for 60 ticks.
    */
   static void infect(StandRuntime rt, net.minecraft.class_1309 t, float amount) {
      State s = (State)rt.st();
      if (s.host != t) {
         if (s.host != null) {
            s.host.method_6016(net.minecraft.class_1294.field_5903);
         }

         s.host = t;
         s.hostHp = t.method_6032();
         s.tearTicks = 0;
         s.nextAct = rt.now() + 60;
         s.actAt = 0;
         rt.resource = 0.0F;
         if (t instanceof class_3222 sp) {
            sp.method_7353(net.minecraft.class_2561.method_43470("Something is growing on you - crouch to tear it off!"), true);
         }
      }

      rt.addResource(amount);
      class_243 at = t.method_19538().method_1031(0.0, (double)t.method_17682() * 0.6, 0.0);
      rt.level().method_14199(BLOOD, at.field_1352, at.field_1351, at.field_1350, 12, 0.25, 0.3, 0.25, 0.02);
      rt.soundAt(at, net.minecraft.class_3417.field_15095, 1.0F, 0.7F);
   }

   /**
    * Calls undoOnOthers first, while the lock, root and weight references are still set. s.nextAct
    * is not reset here because infect sets it again for the next host.
    */
   static void clearHost(StandRuntime rt, boolean loud) {
      State s = (State)rt.st();
      net.minecraft.class_1309 h = s.host;
      undoOnOthers(rt);
      if (h != null) {
         h.method_6016(net.minecraft.class_1294.field_5903);
         Tags.clear(h, "emp_in");
         Tags.clear(h, "emp_act");
         if (loud) {
            class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.6, 0.0);
            rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 25, 0.3, 0.4, 0.3, 0.05);
            rt.soundAt(at, net.minecraft.class_3417.field_15194, 1.0F, 0.6F);
         }
      }

      s.host = null;
      s.tearTicks = 0;
      s.actAt = 0;
      rt.resource = 0.0F;
      // A detached stand is called back, since it was being placed beside the host.
      if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) {
         rt.stand.setRemote(null);
      }
   }

   /**
    * Reverts only effects still running and only where the remaining duration ends no later than
    * what this kit set. Example: lockUntil 140, now 120. A jab cooldown ending at 140 is cut to
    * 120, but one ending at 200 comes from elsewhere and is kept.
    */
   static void undoOnOthers(StandRuntime rt) {
      State s = (State)rt.st();
      int now = rt.now();
      if (s.lockedHost != null && now < s.lockUntil) {
         StandRuntime hrt = StandManager.get(s.lockedHost);
         if (hrt != null) {
            for (Slot sl : new Slot[]{Slot.JAB, Slot.HEAVY}) {
               if (hrt.cooldownUntil[sl.ordinal()] <= s.lockUntil) {
                  hrt.cooldownUntil[sl.ordinal()] = now;
               }
            }
         }
      }

      s.lockedHost = null;
      if (s.rootedHost != null && now < s.rootedUntil) {
         Status st = Status.peek(s.rootedHost);
         if (st != null && st.rootUntil <= s.rootedUntil) {
            st.rootUntil = now;
         }
      }

      s.rootedHost = null;
      setWeight(rt, null);
   }

   /**
    * Does nothing when the entity is unchanged, so tick can call this every tick without re-adding
    * the modifier. It removes from the old entity, then removes before adding on the new one, so
    * the id is never applied twice.
    */
   static void setWeight(StandRuntime rt, net.minecraft.class_1309 on) {
      State s = (State)rt.st();
      if (s.weighted != on) {
         net.minecraft.class_2960 id = weightId(rt);
         if (s.weighted != null) {
            net.minecraft.class_1324 a = s.weighted.method_5996(net.minecraft.class_5134.field_23719);
            if (a != null) {
               a.method_6200(id);
            }
         }

         s.weighted = on;
         if (on != null) {
            net.minecraft.class_1324 a = on.method_5996(net.minecraft.class_5134.field_23719);
            if (a != null) {
               a.method_6200(id);
               a.method_26835(new net.minecraft.class_1322(id, -0.2, net.minecraft.class_1322.class_1323.field_6331));
            }
         }
      }
   }

   /**
    * For entities with a stand runtime, Status.sealTicks decides how long the seal may last,
    * possibly 0. Cooldowns are only raised, never shortened, and lockUntil only grows. Entities
    * without a runtime get field_5911 for the full ticks at amplifier 1 instead.
    */
   static void snatchHands(StandRuntime rt, net.minecraft.class_1309 h, int ticks) {
      State s = (State)rt.st();
      int now = rt.now();
      StandRuntime hrt = StandManager.get(h);
      if (hrt != null) {
         int t = Status.of(h).sealTicks(now, ticks);
         if (t > 0) {
            for (Slot sl : new Slot[]{Slot.JAB, Slot.HEAVY}) {
               if (hrt.cooldownLeft(sl) < t) {
                  hrt.setCooldown(sl, t);
               }
            }

            s.lockedHost = h;
            s.lockUntil = Math.max(s.lockUntil, now + t);
         }
      } else {
         h.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5911, ticks, 1));
      }

      class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.5, 0.0);
      rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 10, 0.3, 0.15, 0.3, 0.02);
      rt.soundAt(at, net.minecraft.class_3417.field_15197, 1.0F, 0.6F);
   }

   /**
    * rootedUntil keeps the later end, so a shorter root applied later cannot shrink what
    * undoOnOthers may revert.
    */
   static void restrain(StandRuntime rt, net.minecraft.class_1309 h, int ticks) {
      State s = (State)rt.st();
      int now = rt.now();
      Status.of(h).root(now, ticks);
      s.rootedHost = h;
      s.rootedUntil = Math.max(s.rootedUntil, now + ticks);
      class_243 at = h.method_19538().method_1031(0.0, 0.3, 0.0);
      rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 14, 0.4, 0.2, 0.4, 0.02);
      rt.soundAt(at, net.minecraft.class_3417.field_15095, 1.2F, 0.5F);
   }

   /**
    * A host with a stand runtime is never idle while acting or guarding, or within 20 ticks of
    * starting an action or dealing a hit. Otherwise it needs a gap of at least 20 between
    * h.field_6012 and h.method_6083(), or method_6083() equal to 0.
    */
   static boolean hostIdle(net.minecraft.class_1309 h, int now) {
      StandRuntime hrt = StandManager.get(h);
      if (hrt != null
         && (hrt.action != null || hrt.guarding || now - hrt.actionStart < 20 || now - hrt.lastHitDealt < 20)) {
         return false;
      } else {
         return h.field_6012 - h.method_6083() >= 20 || h.method_6083() == 0;
      }
   }

   static boolean bite(StandRuntime rt, net.minecraft.class_1309 h, float dmg, int stun, int flags) {
      // Bit 16 is always added. Callers passing 4224 include the 4096 bit, so their bites count as
      // the SIGNATURE slot.
      Hit hit = Hit.of(rt.p, h, dmg).stun(stun).flags(16 | flags);
      if ((flags & 4096) != 0) {
         hit.slot(Slot.SIGNATURE);
      }

      // The origin is set to the host's own position, so the hit is placed on the host rather than
      // on rt.p.
      hit.origin = h.method_19538();
      class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.6, 0.0);
      rt.level().method_14199(BLOOD, at.field_1352, at.field_1351, at.field_1350, 6, 0.2, 0.2, 0.2, 0.02);
      rt.soundAt(at, net.minecraft.class_3417.field_20614, 0.9F, 0.7F);
      return Combat.hit(hit);
   }

   @Override
   public void tick(StandRuntime rt) {
      State s = (State)rt.st();
      int now = rt.now();
      net.minecraft.class_1309 h = s.host;
      // A host that fails the alive or same-level check is dropped quietly, and h is nulled so the
      // rest of the tick takes the no-host branch.
      if (h != null && (!h.method_5805() || h.method_37908() != rt.p.method_37908())) {
         clearHost(rt, false);
         h = null;
      }

      if (h == null) {
         // With no host, leftover Growth falls by 2 per tick until it reaches 0.
         if (rt.resource > 0.0F) {
            rt.resource = Math.max(0.0F, rt.resource - 2.0F);
         }

         if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) {
            rt.stand.setRemote(null);
         }
      } else {
         boolean active = rt.standActive();
         float g = rt.resource;
         // Beyond 48 blocks, Growth falls 0.5 per tick even while active. Within range and active
         // it rises 0.15 per tick, about 3 per second at 20 ticks per second. Within range and
         // inactive there is no passive change.
         if (h.method_5739(rt.p) > 48.0F) {
            g -= 0.5F;
         } else if (active) {
            g += 0.15F;
         }

         float hp = h.method_6032();
         // A health drop since last tick counts triple, but only while active and more than 2
         // ticks after rt.lastHitDealt, so the user's own hits, already rewarded in onDealtHit,
         // are not counted again. Example: health 20 to 16 gives +12.
         if (active && hp < s.hostHp - 0.01F && now - rt.lastHitDealt > 2) {
            g += (s.hostHp - hp) * 3.0F;
         }

         // The baseline is updated every tick, so drops while inactive are never counted later,
         // and healing raises the baseline.
         s.hostHp = hp;
         Status st = Status.peek(h);
         if (st != null && now < st.burnUntil) {
            g -= 0.4F;
         }

         // The counter resets whenever either condition fails, so tearing needs 20 unbroken ticks.
         // Each completed tear costs 15 Growth and deals a 0.5 hit from rt.p to the host.
         if (h.method_5715() && hostIdle(h, now)) {
            s.tearTicks++;
            if (s.tearTicks >= 20) {
               s.tearTicks = 0;
               g -= 15.0F;
               Combat.hit(Hit.of(rt.p, h, 0.5F).flags(4240));
               class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.6, 0.0);
               rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 15, 0.3, 0.3, 0.3, 0.05);
               rt.soundAt(at, net.minecraft.class_3417.field_15194, 1.0F, 1.0F);
            }
         } else {
            s.tearTicks = 0;
         }

         // Clamped to the range 0 to resourceMax. The three branches below are: empty, which ends
         // the infection loudly; inactive, which cancels the pending act and the weight; and
         // active, which runs the parasite.
         rt.resource = Math.max(0.0F, Math.min(this.resourceMax, g));
         if (rt.resource <= 0.0F) {
            clearHost(rt, true);
         } else if (!active) {
            // nextAct is left alone, so if it has passed, a new tell starts on the first active
            // tick.
            s.actAt = 0;
            setWeight(rt, null);
         } else {
            g = rt.resource;
            // Starts the 10-tick tell. Because the act then sets nextAct from its firing tick,
            // acts fire 70 ticks apart at 60+ Growth and 90 apart below.
            if (g >= 30.0F && s.actAt == 0 && now >= s.nextAct) {
               s.actAt = now + 10;
               rt.soundAt(h.method_19538(), net.minecraft.class_3417.field_14760, 1.2F, 1.5F);
            }

            if (now % 10 == 0) {
               Tags.show(h, "emp_in", (g >= 60.0F ? "EMPRESS GROWN " : (g >= 30.0F ? "EMPRESS BUD " : "EMPRESS SEED ")) + (int)g, -30008, 15);
            }

            if (s.actAt != 0) {
               class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.5, 0.0);
               if (now < s.actAt) {
                  // The tell is drawn at the feet when a pin is due and mid-body otherwise. The
                  // choice is made again on the firing tick, so a change in Growth during the tell
                  // can switch the act.
                  boolean pin = g >= 60.0F && s.restrainNext;
                  class_243 tell = pin ? h.method_19538().method_1031(0.0, 0.2, 0.0) : at;
                  if (now % 2 == 0) {
                     rt.level().method_14199(FLESH, tell.field_1352, tell.field_1351, tell.field_1350, 3, 0.3, 0.1, 0.3, 0.02);
                  }
               } else {
                  if (g >= 60.0F && s.restrainNext) {
                     restrain(rt, h, 15);
                     bite(rt, h, 1.0F, 0, 4224);
                     Tags.show(h, "emp_act", "EMPRESS: NAIL TO THE NECK", -42406, 20);
                  } else {
                     // The hand grab also takes 2 food from a class_1657 host, floored at 0.
                     snatchHands(rt, h, 30);
                     bite(rt, h, 1.0F, 0, 4224);
                     if (h instanceof class_1657 pl) {
                        pl.method_7344().method_7580(Math.max(0, pl.method_7344().method_7586() - 2));
                     }

                     Tags.show(h, "emp_act", "EMPRESS: HANDS GRABBED", -42406, 20);
                  }

                  // Flips on both branches, so below 60 the flag still toggles. Whether the first
                  // act after crossing 60 pins or grabs depends on how many acts came before.
                  s.restrainNext = !s.restrainNext;
                  s.actAt = 0;
                  s.nextAct = now + (g >= 60.0F ? 60 : 80);
               }
            }

            // Called every active tick; setWeight's change check keeps the modifier from being
            // reapplied.
            setWeight(rt, g >= 60.0F ? h : null);
            if (now % 20 == 0) {
               // A 40-tick effect renewed every 20 ticks never lapses while active. infect and
               // clearHost remove it.
               h.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5903, 40, 0, false, true));
            }

            if (now % 5 == 0) {
               class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.62, 0.0);
               // The particle count grows with Growth: 1 + g/25, so 60 Growth gives 3.
               rt.level().method_14199(FLESH, at.field_1352, at.field_1351, at.field_1350, 1 + (int)(g / 25.0F), 0.18, 0.18, 0.18, 0.0);
            }

            if (rt.stand != null && !rt.stand.method_31481() && rt.summoned) {
               float yaw = h.method_5791();
               double r = Math.toRadians((double)yaw);
               // Built from h.method_5791(). The stand is held 0.35 along this vector and raised
               // to 0.62 of h.method_17682(), following the host.
               class_243 right = new class_243(-Math.cos(r), 0.0, -Math.sin(r));
               rt.stand.setRemote(h.method_19538().method_1019(right.method_1021(0.35)).method_1031(0.0, (double)h.method_17682() * 0.62, 0.0));
            }
         }
      }
   }

   @Override
   public void onDamaged(StandRuntime rt, float amount) {
      if (host(rt) != null) {
         // Each point of damage taken drains 0.4 Growth, so a 10-damage hit costs 4. Reaching zero
         // is handled by the next tick's clamp and clearHost.
         rt.addResource(-amount * 0.4F);
      }
   }

   @Override
   public void onDealtHit(StandRuntime rt, Hit hit) {
      State s = (State)rt.st();
      // The hit came from the stored Blood Drop. The reference is cleared even when the hit is
      // blocked, so one drop can plant the parasite at most once.
      if (hit.via != null && hit.via == s.blood) {
         s.blood = null;
         if (!hit.blocked) {
            infect(rt, hit.target, 30.0F);
         }
      } else {
         // Hits carrying bit 64, as Unbound's bites do, give no +5 on the host.
         if (hit.has(1) && !hit.has(64) && hit.target == host(rt) && !hit.blocked) {
            rt.addResource(5.0F);
         }
      }
   }

   @Override
   public boolean onIncoming(StandRuntime rt, Hit hit) {
      State s = (State)rt.st();
      // Triggers only during Crocodile Tears and before feignUntil, on a hit with an attacker that
      // has bit 1 and neither bit 32 nor bit 64. Setting feignUntil to 0 limits it to one hit.
      if (rt.action instanceof CrocodileTears && rt.now() < s.feignUntil && hit.attacker != null && hit.has(1) && !hit.has(32) && !hit.has(64)) {
         s.feignUntil = 0;
         net.minecraft.class_1309 a = hit.attacker;
         hit.damage *= 0.5F;
         // A new attacker becomes host with exactly 20 Growth; an attacker that is already host
         // gains +20.
         infect(rt, a, 20.0F);
         class_243 away = rt.p.method_19538().method_1020(a.method_19538());
         class_243 flat = new class_243(away.field_1352, 0.0, away.field_1350);
         // When the two positions coincide horizontally, the hop falls back to the reverse of the
         // user's flat look.
         flat = flat.method_1027() < 1.0E-4 ? rt.flatLook().method_1021(-1.0) : flat.method_1029();
         rt.velocity(new class_243(flat.field_1352 * 0.6, 0.3, flat.field_1350 * 0.6));
         rt.sound(net.minecraft.class_3417.field_14565, 0.6F, 1.6F);
         if (a instanceof class_3222 sp) {
            sp.method_7353(net.minecraft.class_2561.method_43470("Her blood is on you..."), true);
         }

         // Tells CrocodileTears.tick the window was used, so it skips the whiff recovery.
         ActionData.of(rt).flag = true;
         // Both paths return false. The counter changes the hit only by halving hit.damage in
         // place.
         return false;
      } else {
         return false;
      }
   }

   @Override
   public void onRemove(StandRuntime rt) {
      undoOnOthers(rt);
      clearHost(rt, false);
      ((State)rt.st()).blood = null;
   }

   static final class BloodDrop extends Move {
      BloodDrop() {
         super("Blood Drop", 80);
         this.stamina = 6.0F;
         this.info = "Flick a drop of blood (arcing, ~16 blocks): 0.5 dmg; if it isn't guarded, the parasite is planted (+30 Growth: a bud at once). One host at a time - a new host takes it over";
      }

      @Override
      public boolean start(StandRuntime rt) {
         rt.anim(8);
         rt.windup(4);
         return true;
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         if (t == 4) {
            State s = (State)rt.st();
            // Fires on the last windup tick. The drop lives 30 ticks under 0.03 gravity, launched
            // at speed 1.5 with its aim raised 0.05 so it arcs.
            StandProjectileEntity b = Shots.projectile(rt, "blood", 0.5F, 4);
            b.life = 30;
            b.gravity = 0.03;
            b.size(1.0F);
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0.0, -0.2, 0.0);
            Shots.fire(rt, b, from, rt.look().method_1031(0.0, 0.05, 0.0), 1.5);
            // Stored so onDealtHit can tell this projectile's hit from any other.
            s.blood = b;
            rt.sound(net.minecraft.class_3417.field_20615, 0.6F, 1.6F);
         }

         return t < 10;
      }
   }

   static final class CrocodileTears extends Move {
      CrocodileTears() {
         super("Crocodile Tears", 120);
         this.info = "10-tick window: the next melee hit deals half, the attacker is splashed with blood (parasite planted or +20 Growth) and you hop back. Whiff = 14 recovery";
      }

      @Override
      public boolean start(StandRuntime rt) {
         ActionData.reset(rt);
         ((State)rt.st()).feignUntil = rt.now() + 10;
         rt.anim(6);
         rt.sound(net.minecraft.class_3417.field_14565, 0.5F, 1.9F);
         return true;
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         // At t 11, if no hit was countered, the 14-tick recovery applies. A successful counter
         // keeps the move running until t 14 instead.
         if (t == 11 && !d.flag) {
            rt.recover(14);
         }

         return t <= 10 || d.flag && t < 14;
      }
   }

   static final class Embrace extends Move {
      Embrace() {
         super("Embrace", 100);
         this.stamina = 10.0F;
         this.info = "6-tick reach-out, then a grab (3.2 blocks, ignores guard): 3 dmg + 14 stun and plants the parasite with +40 Growth. Whiff = 14 recovery";
      }

      @Override
      public boolean start(StandRuntime rt) {
         rt.anim(9);
         rt.windup(6);
         rt.sound(net.minecraft.class_3417.field_14565, 0.8F, 0.9F);
         return true;
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         if (t == 6) {
            // The first entity within 3.2 blocks along the look, width 0.7, at the end of the
            // 6-tick windup.
            net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.2, 0.7);
            boolean landed = false;
            if (e != null) {
               Hit h = Hit.of(rt.p, e, 3.0F).stun(14).push(0.3).flags(33);
               // The parasite is planted only when Combat.hit reports the hit landed. Otherwise,
               // or on a miss, the 14-tick recovery applies.
               if (Combat.hit(h)) {
                  landed = true;
                  Empress.infect(rt, e, 40.0F);
               }
            }

            if (!landed) {
               rt.recover(14);
            }
         }

         return t < 12;
      }
   }

   static final class Gorge extends Move {
      Gorge() {
         super("Gorge", 300);
         this.stamina = 6.0F;
         this.resourceCost = 30.0F;
         this.info = "30 Growth: 6-tick telegraph, then the parasite eats: host takes 1 dmg (unblockable), loses 4 food and gets Weakness 3 s; you heal 2. No host: whiff";
      }

      @Override
      public boolean start(StandRuntime rt) {
         ActionData d = ActionData.reset(rt);
         net.minecraft.class_1309 h = Empress.host(rt);
         // Growth is spent at start, so it stays spent even if the host dies before the bite on t
         // 6, when tick returns false.
         if (h != null && !(rt.resource < 30.0F)) {
            d.flag = true;
            d.target = h;
            rt.spendResource(30.0F);
            rt.anim(16);
            rt.windup(6);
            rt.soundAt(h.method_19538(), net.minecraft.class_3417.field_20614, 1.2F, 0.6F);
            return true;
         } else {
            // start still returns true on denial, so the move runs a 4-tick whiff (the !d.flag
            // branch) with 10 recovery.
            rt.deny(h == null ? "No host" : "Needs 30 Growth");
            rt.recover(10);
            return true;
         }
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         if (!d.flag) {
            return t < 4;
         } else {
            net.minecraft.class_1309 h = d.target;
            if (h != null && h.method_5805()) {
               if (t == 6) {
                  Empress.bite(rt, h, 1.0F, 0, 128);
                  h.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5911, 60, 0));
                  if (h instanceof class_1657 pl) {
                     // Takes 4 food from a class_1657 host, floored at 0, alongside a 60-tick
                     // field_5911 effect and a heal of 2 for rt.p.
                     pl.method_7344().method_7580(Math.max(0, pl.method_7344().method_7586() - 4));
                  }

                  Status.heal(rt.p, 2.0F);
                  rt.sound(net.minecraft.class_3417.field_19149, 0.8F, 1.2F);
               }

               return t < 10;
            } else {
               return false;
            }
         }
      }
   }

   static final class Scratch extends ChainJab {
      Scratch() {
         super(
            "Scratch",
            3,
            5,
            Strike.of(1.4F).reach(3.0).stun(5).push(0.4).sound(net.minecraft.class_3417.field_14625, 1.3F),
            Strike.of(1.8F).reach(3.0).stun(8).push(0.8).sound(net.minecraft.class_3417.field_14840, 1.2F)
         );
         this.info("2 scratches, 1.4 and 1.8 (3 blocks). Each hit on your host feeds the parasite +5 Growth");
         this.anims(new int[]{1, 2}, 2);
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         // Runs one strike per use. d.count picks the strike, rt.chain and rt.chainAt for the slot
         // record progress, and all timings pass through rt.kit.ticks.
         ActionData d = ActionData.of(rt);
         int i = d.count;
         int s = rt.actionSlot.ordinal();
         int w = rt.kit.ticks(rt, this.windup);
         boolean last = i == this.hits.length - 1;
         if (t == w) {
            boolean landed = !this.hits[i].hit(rt, rt.p.method_33571(), rt.look()).isEmpty();
            rt.chain[s] = i + 1;
            rt.chainAt[s] = rt.now();
            // After the final strike the chain restarts at 0, the slot cooldown becomes
            // lastRecovery plus chainCooldown, and onChainFinished learns whether that strike
            // landed.
            if (last) {
               rt.chain[s] = 0;
               if (this.chainCooldown > 0) {
                  rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, this.lastRecovery + this.chainCooldown));
               }

               rt.kit.onChainFinished(rt, landed);
            }
         }

         // The move lasts the windup plus recovery, using lastRecovery after the final strike.
         return t < w + rt.kit.ticks(rt, last ? this.lastRecovery : this.recovery);
      }
   }

   static final class Seize extends Move {
      Seize() {
         super("Seize", 110);
         this.stamina = 6.0F;
         this.resourceCost = 25.0F;
         this.info = "25 Growth: 8-tick tell on your host (the growth swells over their arms), then it grapples them: 2 dmg (unblockable), rooted 18 ticks and their jab and heavy locked 2 s (seal rules apply). No host: whiff";
      }

      @Override
      public boolean canStart(StandRuntime rt) {
         // Refuses only when a host exists but Growth is under 25. With no host the move may start
         // so that start can whiff with "No host" and 10 recovery.
         if (rt.resource < 25.0F && Empress.host(rt) != null) {
            rt.deny("Needs 25 Growth");
            return false;
         } else {
            return true;
         }
      }

      @Override
      public boolean start(StandRuntime rt) {
         ActionData d = ActionData.reset(rt);
         net.minecraft.class_1309 h = Empress.host(rt);
         if (h != null && !(rt.resource < 25.0F)) {
            d.flag = true;
            d.target = h;
            rt.spendResource(25.0F);
            rt.anim(7);
            rt.windup(8);
            rt.soundAt(h.method_19538(), net.minecraft.class_3417.field_14908, 1.2F, 1.6F);
            return true;
         } else {
            rt.deny("No host");
            rt.recover(10);
            return true;
         }
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         if (!d.flag) {
            return t < 4;
         } else {
            net.minecraft.class_1309 h = d.target;
            if (h != null && h.method_5805()) {
               // Swelling particles on ticks 0, 2, 4 and 6 form the 8-tick tell.
               if (t < 8 && t % 2 == 0) {
                  class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.5, 0.0);
                  rt.level().method_14199(Empress.FLESH, at.field_1352, at.field_1351, at.field_1350, 5, 0.35, 0.3, 0.35, 0.02);
               }

               if (t == 8) {
                  // On t 8: 2 damage, an 18-tick root, and a 40-tick hand seal, subject to
                  // sealTicks for runtimes.
                  Empress.bite(rt, h, 2.0F, 0, 0);
                  Empress.restrain(rt, h, 18);
                  Empress.snatchHands(rt, h, 40);
               }

               return t < 12;
            } else {
               return false;
            }
         }
      }

      @Override
      public String label(int hudFlags) {
         return (hudFlags & 1) != 0 ? this.name : "Seize (no host)";
      }
   }

   static final class Umbilical extends Move {
      Umbilical() {
         super("Umbilical Pull", 80);
         this.stamina = 10.0F;
         this.info = "Host within 20 blocks: a 4-5 block lunge toward them. Otherwise a hop back of the same length";
      }

      @Override
      public boolean start(StandRuntime rt) {
         net.minecraft.class_1309 h = Empress.host(rt);
         // Under 20 blocks the lunge is horizontal toward the host at 0.9 with 0.3 lift, falling
         // back to the flat look if the host is straight above or below. Otherwise it hops
         // backward at 0.85 with 0.35 lift.
         if (h != null && h.method_5739(rt.p) < 20.0F) {
            class_243 to = h.method_19538().method_1020(rt.p.method_19538());
            class_243 flat = new class_243(to.field_1352, 0.0, to.field_1350);
            flat = flat.method_1027() < 1.0E-4 ? rt.flatLook() : flat.method_1029();
            rt.velocity(new class_243(flat.field_1352 * 0.9, 0.3, flat.field_1350 * 0.9));
         } else {
            class_243 f = rt.flatLook();
            rt.velocity(new class_243(-f.field_1352 * 0.85, 0.35, -f.field_1350 * 0.85));
         }

         rt.sound(net.minecraft.class_3417.field_14760, 1.0F, 1.2F);
         // All motion comes from the single velocity set above.
         return false;
      }
   }

   static final class Unbound extends Move {
      Unbound() {
         super("Empress Unbound", 700);
         this.resourceCost = 60.0F;
         this.info = "60+ Growth on a host: 14-tick telegraph (hitting you cancels it), then the parasite tears free, roots the host 1.5 s and bites 3 times for 4 + Growth/100 x 5 total (9 max), unblockable. Spends all Growth and ends the infection. No host: whiff";
      }

      @Override
      public boolean start(StandRuntime rt) {
         ActionData d = ActionData.reset(rt);
         net.minecraft.class_1309 h = Empress.host(rt);
         // Growth is checked here but not spent. It is read and zeroed only on t 14, so Growth
         // gained during the telegraph adds to the damage.
         if (h != null && !(rt.resource < 60.0F)) {
            d.flag = true;
            d.target = h;
            rt.anim(7);
            rt.windup(14);
            rt.soundAt(h.method_19538(), net.minecraft.class_3417.field_14908, 1.6F, 0.7F);
            if (h instanceof class_3222 sp) {
               sp.method_7353(net.minecraft.class_2561.method_43470("It's tearing loose - hit " + rt.p.method_5477().getString() + "!"), true);
            }

            return true;
         } else {
            rt.deny(h == null ? "No host" : "Needs 60 Growth");
            rt.recover(12);
            return true;
         }
      }

      @Override
      public boolean tick(StandRuntime rt, int t) {
         ActionData d = ActionData.of(rt);
         if (!d.flag) {
            // Denied starts end after 2 ticks with the 12-tick recovery set in start.
            return t < 2;
         } else {
            net.minecraft.class_1309 h = d.target;
            if (h != null && h.method_5805()) {
               class_243 at = h.method_19538().method_1031(0.0, (double)h.method_17682() * 0.62, 0.0);
               if (t < 14 && t % 2 == 0) {
                  rt.level().method_14199(Empress.FLESH, at.field_1352, at.field_1351, at.field_1350, 6, 0.3, 0.3, 0.3, 0.05);
               }

               if (t == 14) {
                  // total bite damage scales with the Growth spent, split over three bites
                  d.distance = 4.0F + rt.resource / 100.0F * 5.0F;
                  rt.resource = 0.0F;
                  Empress.restrain(rt, h, 30);
                  rt.anim(24);
                  rt.soundAt(at, net.minecraft.class_3417.field_15194, 1.6F, 0.5F);
               }

               if (t == 14 || t == 24 || t == 34) {
                  // Bites on t 14, 24 and 34, each with 8 stun and bit 64, which keeps onDealtHit
                  // from adding Growth back.
                  Empress.bite(rt, h, (float)(d.distance / 3.0), 8, 64);
               }

               if (t == 34) {
                  // The last bite ends the infection loudly. If the host dies mid-move, the move
                  // ends early at the check above.
                  Empress.clearHost(rt, true);
                  return false;
               } else {
                  return true;
               }
            } else {
               return false;
            }
         }
      }
   }
}
