/*
 * Defines a stand kit whose user drains nearby foes through a passive aura, puts weak foes to
 * sleep, borrows an enemy body and can turn an enemy's stand against them. Each move reads and
 * writes one State object per runtime: SoulSwap and beginSwap fill the swap fields, sleep fills
 * the sleeper map, UnrulyStand fills the unruly fields and Retaliation opens a window. The kit's
 * tick runs the aura and then swapTick, sleepTick and unrulyTick in that order on every tick, so
 * timed effects go on after the move that started them has finished. The hit hooks change damage
 * in flight: onOutgoing boosts blows on sleepers, onIncoming applies the soul light, Sleepwalk and
 * Retaliation rules, and onDamaged snaps a swap back after enough damage.
 */
package com.beltania.kits.part5;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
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

import java.util.Locale;

import net.minecraft.class_2390;

import org.joml.Vector3f;

public class SilverChariotRequiem extends StandKit {
	/**
	 * Binds all eight slots once. The Souls gains listed in resourceHow are paid out by tick
	 * (aura), sleep (+10), unrulyTick (+12), onIncoming (+15) and onDealtHit (+3).
	 */
	public SilverChariotRequiem() {
		super("silver_chariot_requiem", "Silver Chariot Requiem");
		rig = RigFamily.HUMANOID;
		modelScale = 1.15f;
		palette = new int[]{0x3A3550, 0xB8BED6, 0xE7D27A, 0xC9D2FF};

		resourceName = "Souls";
		resourceColor = 0xFFB4BCF2;
		resourceHow = "Souls gather from the aura (+1/s for each foe within 6, up to 2), +10 per sleeper, +12 when a stand rebels, +15 per Retaliation and +3 per blow. Soul Swap costs 35, the ultimate 60.";

		role = "Drowsy-aura controller / soul swapper";
		canonStats = "EEAAEA";
		user = "Jean Pierre Polnareff";
		part = 5;
		plan = "Wade in slowly with the drowsy aura, sleep the weak-willed, swap souls to walk an opponent where you want them while your own body stands empty, and keep your back - and the soul light behind your head - away from them.";

		set(Slot.JAB, new Swipes());
		set(Slot.HEAVY, new ReachingArm());
		set(Slot.SIGNATURE, new SoulSwap());
		set(Slot.SPECIAL_1, new Lullaby());
		set(Slot.SPECIAL_2, new UnrulyStand());
		set(Slot.DEFENSIVE, new Retaliation());
		set(Slot.MOBILITY, new Sleepwalk());
		set(Slot.ULTIMATE, new Requiem());
	}

	/**
	 * Snapshot taken when a foe falls asleep. start is compared with the foe's last Burst, until
	 * is the end tick after the seal rules, hp is the health that any loss is measured against,
	 * and ult marks Requiem sleeps, which end with a soul-shock hit.
	 */
	static final class Sleeper {
		final int start, until;
		final float hp;
		final boolean ult;
		Sleeper(final int s, final int u, final float h, final boolean l) {
			start = s;
			until = u;
			hp = h;
			ult = l;
		}
	}

	/**
	 * Per-runtime kit state, created by newState and fetched with rt.st(). A non-null swapped
	 * field is exactly what bodyEmpty reports as an empty body.
	 */
	static final class State {
		net.minecraft.class_1309 swapped;
		int swapUntil, swapStart;
		/**
		 * Damage the user's own body has taken since the swap began. beginSwap resets it to 0 and
		 * onDamaged adds to it.
		 */
		float swapDamage;
		/**
		 * Foes put to sleep by this user, keyed by entity. Entries are added by sleep and removed
		 * only by sleepTick or onRemove.
		 */
		final java.util.Map<net.minecraft.class_1309, Sleeper> sleepers = new java.util.HashMap<>();
		net.minecraft.class_1309 unruly;
		int unrulyUntil;
		/**
		 * Copy of the unruly target's cooldownUntil array, taken at cast time for startedMove. It
		 * is null when the target has no runtime or no curse is running.
		 */
		int[] snap;
		/**
		 * The target's actionStart at cast time, held in a one-element array that is passed to
		 * startedMove together with snap.
		 */
		final int[] actionSeen = new int[1];
		/**
		 * Tick before which Retaliation halves the next eligible hit. It is 0 when no window is
		 * open.
		 */
		int retaliateUntil;
		/**
		 * Foes labelled by the last aura pulse, kept so their labels can be cleared when they
		 * leave or the stand is put away.
		 */
		final java.util.List<net.minecraft.class_1309> inAura = new java.util.ArrayList<>();
	}

	@Override
	public Object newState() {
		return new State();
	}

	@Override
	public float startResource() {
		// The user starts with 30 Souls, below the 35 Soul Swap needs and the 60 for Requiem.
		return 30;
	}

	static final class Swipes extends ChainJab {
		Swipes() {
			super("Requiem Swipes", 4, 7,
					Strike.of(2.2f).reach(3.6).arc(45).stun(6).push(0.4).sound(net.minecraft.class_3417.field_14706, 0.6f),
					Strike.of(2.8f).reach(3.6).arc(45).stun(9).push(1.0).sound(net.minecraft.class_3417.field_14706, 0.5f));
			info("2 slow wide swipes (90 deg, 3.6 blocks): 2.2 / 2.8 dmg");
			anims(new int[]{14, 14}, 14);
		}

		/**
		 * Adds flags 2048 to each strike of the chain at use time. It works on the result of
		 * copy() rather than on the hits array entry.
		 */
		@Override
		protected Strike strike(final StandRuntime rt, final int index) {
			return hits[index].copy().flags(2048);
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			return !SilverChariotRequiem.bodyEmpty(rt);
		}
	}

	static final class ReachingArm extends Move {
		ReachingArm() {
			super("Reaching Arm", 110);
			stamina = 10;
			info = "9-tick windup (the arm visibly stretches), 8 blocks: grab for 2.5 dmg (ignores guard) and drag them up to 4 blocks to you (never over a big drop), 12 stun. Whiff = 14 recovery. When: Drag back a runner, or grab someone guarding";
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			return !denyEmpty(rt);
		}

		@Override
		public boolean start(final StandRuntime rt) {
			final ActionData d = ActionData.reset(rt);
			rt.anim(9);
			rt.windup(9);
			final LineEntity l = Shots.line(rt, 3, 0xFFB4BCF2);
			l.startAt(rt.p, 1.2f).endAt(rt.origin().method_1019(rt.look().method_1021(0.6)));
			l.life = 14;
			Shots.addLine(rt, l);
			d.obj = l;
			rt.sound(net.minecraft.class_3417.field_38078, 1.2f, 0.7f);
			return true;
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			final ActionData d = ActionData.of(rt);
			// The line may already have been removed (method_31481), so every later use checks l
			// for null.
			final LineEntity l = d.obj instanceof LineEntity le && !le.method_31481() ? le : null;
			final net.minecraft.class_243 from = rt.origin();
			// Grows the arm linearly to 8 blocks over the windup. At t = 3 the tip sits 8*3/9.0,
			// about 2.67 blocks, ahead of the origin, and it reaches 8 at t = 9.
			if (t <= 9 && l != null)
				l.endAt(from.method_1019(rt.look().method_1021(8 * t / 9.0)));
			if (t == 9) {
				// The grab resolves once, on tick 9, against the first entity Hitbox.first finds
				// along the look within the 8 blocks given in the info text.
				final net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 8, 0.6);
				if (e != null) {
					// drag toward my body, not along the arm's look direction
					final net.minecraft.class_243 toMe = rt.p.method_19538().method_1020(e.method_19538());
					Hit h = Hit.of(rt.p, e, 2.5f).stun(12).push(4, 0.2).dir(toMe).flags(33);
					if (l != null)
						h.via(l);
					// The line snaps onto the victim only when Combat.hit reports the hit landed.
					// Otherwise the arm stays at its last tip.
					if (Combat.hit(BatchGUtil.safe(h)) && l != null)
						l.endAt(e, e.method_17682() * 0.6f);
					rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_24062, 1.2f, 0.6f);
				} else
					rt.recover(14);
				if (l != null)
					l.life = 5;
			}
			// The action lasts 14 ticks in all, 5 of them after the grab.
			return t < 14;
		}
	}

	static final class SoulSwap extends Move {
		SoulSwap() {
			super("Soul Swap", 200);
			resourceCost = 35;
			info = "35 Souls. 12-tick telegraph on a target within 10 (a guard raised in its last 6 ticks resists): up to 2.5 s (seal rules) your soul walks their body toward where you look (never off a ledge); they can't attack but can guard and Burst, and lose 25 stamina. Your own body stands rooted and empty (+25% damage taken). Ends if your body takes 4 damage or is hit from behind. When it runs its course (or Z again returns you), their soul is shoved back: SOUL SHOCK, 2 unblockable + 12 stun. No target = 1.5 s cooldown. When: Walk their body into your allies' reach";
		}

		@Override
		public boolean followUp(final StandRuntime rt) {
			if (!bodyEmpty(rt))
				return false;
			endSwap(rt, "SOUL RETURNED", true);
			return true;
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			if (rt.resource < 35) {
				rt.deny("Needs 35 Souls");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(final StandRuntime rt) {
			final ActionData d = ActionData.reset(rt);
			// The target is chosen once here and kept in ActionData.target for the whole
			// telegraph.
			d.target = BatchGUtil.findTarget(rt, 10, 30);
			rt.anim(7);
			// With nothing to aim at, the move refuses to start and puts the slot on a 30-tick
			// cooldown, which is the 1.5 s the info text gives.
			if (d.target == null) {
				rt.deny("No soul to swap with");
				rt.setCooldown(Slot.SIGNATURE, 30);
				rt.recover(8);
				return false;
			}
			rt.windup(12);
			rt.sound(net.minecraft.class_3417.field_23060.comp_349(), 1.6f, 0.5f);
			Tags.show(d.target, K_SWAP, "SOUL SWAP...", 0xFFC79CFF, 14);
			// A tether line runs from the user to the target's upper body. end removes it.
			final LineEntity l = Shots.line(rt, 0, 0xFFB4BCF2);
			l.startAt(rt.p, 1.2f).endAt(d.target, d.target.method_17682() * 0.7f);
			l.life = 14;
			Shots.addLine(rt, l);
			d.obj = l;
			return true;
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			final ActionData d = ActionData.of(rt);
			final net.minecraft.class_1309 e = d.target;
			// A target that dies or vanishes mid-telegraph cancels the move with 12 recovery.
			if (e == null || !e.method_5805()) {
				rt.recover(12);
				return false;
			}
            // All entry checks run once, at t = 12, and every path returns false, ending this
            // move. A successful swap continues in swapTick instead.
            if (t >= 12) {
                Tags.clear(e, K_SWAP);
                // Re-checks the target at entry against a limit of 12 by method_5739 and a line of
                // sight check, so a target that stepped out of sight escapes.
                final boolean inReach = e.method_5739(rt.p) <= 12 && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
                if (!inReach) {
                    rt.deny("Their soul slipped away");
                    rt.recover(12);
                    return false;
                }
                final StandRuntime vr = BatchGUtil.runtime(e);
                // Resistance needs the target to be guarding and to have raised that guard at most
                // 6 ticks before entry. For example, with guardStart 100, entry at 106 is resisted
                // and entry at 107 is not.
                if (vr != null && vr.guarding && rt.now() - vr.guardStart <= 6) {
                    rt.deny("They held on to their soul");
                    Tags.show(e, K_SWAP, "RESISTED", 0xFF7CFF7C, 25);
                    rt.recover(16);
                    return false;
                }
                if (!BatchGUtil.reach(rt, e, false)) {
                    rt.deny("Their soul was out of reach");
                    Tags.show(e, K_SWAP, "RESISTED", 0xFF7CFF7C, 25);
                    rt.recover(12);
                    return false;
                }
                // the walk's length follows the seal rules, checked at the moment of entry
                final int dur = Status.of(e).sealTicks(rt.now(), 50);
                // The 50 requested is the 2.5 s upper bound. If the seal rules leave fewer than 10
                // ticks, the target was controlled too recently.
                if (dur < 10) {
                    rt.deny("Too soon - their soul won't move again yet");
                    rt.recover(12);
                    return false;
                }
                // Souls are spent only now, after every check has passed. If spendResource
                // refuses, the move simply ends.
                if (!rt.spendResource(35))
                    return false;
                // beginSwap takes over from here. Returning false ends this move while the swap
                // lives on in State.
                beginSwap(rt, e, dur);
                return false;
            }
			// At t = 6 the label changes to prompt a guard, which lines up with the 6-tick resist
			// window checked at entry.
			if (t == 6)
				Tags.show(e, K_SWAP, "SOUL SWAP... GUARD NOW", 0xFFC79CFF, 8);
			// Six particles orbit the target on a ring that shrinks from 1.8 blocks at t = 0 to
			// 0.7 at t = 11, turning 0.4 radians per tick.
			final double r = 1.8 - t * 0.1;
			for (int i = 0; i < 6; i++) {
				final double a = i * Math.PI / 3 + t * 0.4;
				rt.level().method_14199(PALE, e.method_23317() + Math.cos(a) * r, e.method_23318() + 0.15, e.method_23321() + Math.sin(a) * r, 1, 0,
						0, 0, 0);
			}
			return true;
		}

		@Override
		public void end(final StandRuntime rt, final boolean interrupted) {
			final ActionData d = ActionData.of(rt);
			if (d.obj instanceof LineEntity l)
				l.method_31472();
			if (interrupted && d.target != null && rt.<State>st().swapped != d.target)
				Tags.clear(d.target, K_SWAP);
		}

		@Override
		public String label(final int hudFlags) {
			// Bit 1 of hudFlags is set while a swap runs (see hudFlags), so the button then reads
			// Return.
			return (hudFlags & 1) != 0 ? "Return" : name;
		}

		@Override
		public boolean hudUsable(final int hudFlags) {
			// Always usable on the HUD, so Return still shows when Souls are below 35.
			return true;
		}
	}

	static final class Lullaby extends Move {
		Lullaby() {
			super("Requiem's Sleep", 220);
			stamina = 10;
			info = "10-tick telegraph (a ring 6 blocks out), then everyone inside: the weak-willed (under half stamina, or no stand) fall asleep up to 2 s (seal rules; any damage or Burst wakes them, and the first blow of yours on a sleeper deals +50%; +10 Souls each); the rest lose 30 stamina. A perfect guard keeps it out; teammates are spared. When: Use it on someone low on stamina";
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			return !denyEmpty(rt);
		}

		@Override
		public boolean start(final StandRuntime rt) {
			rt.anim(7);
			rt.windup(10);
			rt.sound(net.minecraft.class_3417.field_14725.comp_349(), 1.6f, 0.5f);
			return true;
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			final net.minecraft.class_243 c = rt.p.method_19538();
			// During the telegraph a 16-point ring is drawn on even ticks at radius 6, rising 0.05
			// per tick. The effect sphere is slightly wider, at 6.5.
			if (t < 10 && t % 2 == 0)
				for (int i = 0; i < 16; i++) {
					final double a = i * Math.PI / 8;
					rt.level().method_14199(PALE, c.field_1352 + Math.cos(a) * 6, c.field_1351 + 0.15 + t * 0.05, c.field_1350 + Math.sin(a) * 6, 1, 0,
							0, 0, 0);
				}
			// At t = 4 every non-teammate in range is warned before any reach check, so a warned
			// entity may still be spared at t = 10.
			if (t == 4)
				for (final var e : Hitbox.sphere(rt.level(), rt.p, c, 6.5))
					if (!(e instanceof SandFigureEntity) && !BatchGUtil.teammate(rt, e))
						Tags.show(e, K_SLEEP, "SLEEP...", 0xFFC79CFF, 8);
			if (t == 10) {
				rt.sound(net.minecraft.class_3417.field_19167, 1.4f, 0.6f);
				// Sand figures and teammates are never affected, and BatchGUtil.reach decides for
				// each target whether the wave gets through. weakWilled is true whenever the
				// runtime is null, so the else branch always has a runtime to drain.
				for (final var e : Hitbox.sphere(rt.level(), rt.p, c, 6.5))
					if (!(e instanceof SandFigureEntity) && !BatchGUtil.teammate(rt, e) && BatchGUtil.reach(rt, e, false)) {
						if (weakWilled(e))
							sleep(rt, e, 40, false);
						else {
							final StandRuntime vr = BatchGUtil.runtime(e);
							if (vr != null)
								vr.drainStamina(30);
							Tags.show(e, K_SLEEP, "DROWSY -30 STAMINA", 0xFFC79CFF, 20);
						}
					}
			}
			// The move lasts 14 ticks, 4 of them after the effect.
			return t < 14;
		}
	}

	static final class UnrulyStand extends Move {
		UnrulyStand() {
			super("Unruly Stand", 240);
			stamina = 8;
			info = "8-tick cast on a target within 12: for 3 s (they see UNRULY STAND), the first stand move they start is punished: their stand hits them for 2 + 10 stun (+12 Souls) and a move still running is cut short. Seals from others don't count. Hitting your soul light ends it. No target = 1.5 s cooldown. When: Cast it on someone sleeping, or about to use a big move";
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			return !denyEmpty(rt);
		}

		@Override
		public boolean start(final StandRuntime rt) {
			final ActionData d = ActionData.reset(rt);
			d.target = BatchGUtil.findTarget(rt, 12, 30);
			rt.anim(11);
			// As with Soul Swap, a missing target costs a 30-tick cooldown and 8 recovery, with no
			// other effect.
			if (d.target == null) {
				rt.deny("No stand to turn");
				rt.setCooldown(Slot.SPECIAL_2, 30);
				rt.recover(8);
				return false;
			}
			rt.windup(8);
			rt.sound(net.minecraft.class_3417.field_15058, 1.2f, 0.7f);
			Tags.show(d.target, K_UNRULY, "UNRULY...", 0xFFFF5A5A, 10);
			return true;
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			final ActionData d = ActionData.of(rt);
			final net.minecraft.class_1309 e = d.target;
			// The curse is applied once, at t = 8, and only if the target is alive, within 14 by
			// method_5739, in sight and reached. Otherwise only its telegraph label is cleared.
			if (t == 8) {
                if (e != null && BatchGUtil.alive(rt, e) && e.method_5739(rt.p) <= 14 && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p) && BatchGUtil.reach(rt, e, false)) {
                    final State s = rt.st();
                    // Any earlier unruly target is released first, so each user holds at most one
                    // curse.
                    clearUnruly(rt);
                    s.unruly = e;
                    // 60 ticks is the 3 s shown on the label.
                    s.unrulyUntil = rt.now() + 60;
                    final StandRuntime vr = BatchGUtil.runtime(e);
                    // Snapshots of the target's cooldowns and action start let unrulyTick tell a
                    // move started after the cast from one already running.
                    s.snap = vr == null ? null : vr.cooldownUntil.clone();
                    s.actionSeen[0] = vr == null ? 0 : vr.actionStart;
                    Tags.show(e, K_UNRULY, "UNRULY STAND 3s", 0xFFFF5A5A, 15);
                    rt.level().method_14199(DUSK, e.method_23317(), e.method_23318() + 1.4, e.method_23321(), 14, 0.4, 0.4, 0.4, 0.02);
                } else {
                    rt.deny("Their stand stayed theirs");
                    if (e != null)
                        Tags.clear(e, K_UNRULY);
                }
			}
			// The move ends at t = 10. The curse itself runs on in unrulyTick.
			return t < 10;
		}
	}

	static final class Retaliation extends Move {
		Retaliation() {
			super("Retaliation", 110);
			info = "10-tick window: the next non-ultimate hit (not a grab) deals half, and 60% of it is dealt back to the attacker within 20 blocks (+15 Souls). Whiff = 14 recovery. When: Press it as a blow comes in";
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			return !denyEmpty(rt);
		}

		@Override
		public boolean start(final StandRuntime rt) {
			// Opens a 10-tick window in State. reset clears ActionData.flag first; onIncoming sets
			// it when the window catches a hit.
			ActionData.reset(rt);
			rt.<State>st().retaliateUntil = rt.now() + 10;
			rt.anim(18);
			rt.sound(net.minecraft.class_3417.field_21866.comp_349(), 1.0f, 0.6f);
			return true;
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			final ActionData d = ActionData.of(rt);
			// At t = 11 an unused window costs 14 recovery. A caught hit instead keeps the move
			// running through t = 13 while the counter plays out.
			if (t == 11 && !d.flag)
				rt.recover(14);
			return t <= 10 || (d.flag && t < 14);
		}

		@Override
		public void end(final StandRuntime rt, final boolean interrupted) {
			// Closes the window whenever the move ends, so an interrupted Retaliation cannot catch
			// a later hit.
			rt.<State>st().retaliateUntil = 0;
		}
	}

	static final class Sleepwalk extends Move {
		Sleepwalk() {
			super("Sleepwalk", 100);
			stamina = 10;
			input = "";
			info = "Walk straight ahead about 10 blocks over 1.2 s; blows still hurt but don't stun or push you. You can't attack meanwhile. Alt again: stop. When: Walk through a stun-lock or a barrage toward them";
			interruptible = false;
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			return !denyEmpty(rt);
		}

		@Override
		public boolean start(final StandRuntime rt) {
			rt.anim(0);
			// rt.motion drives the walk for 24 ticks. end calls stopMotion, so an early stop also
			// halts it.
			rt.motion(1, net.minecraft.class_243.field_1353, 0.42, 24);
			rt.sound(net.minecraft.class_3417.field_23060.comp_349(), 0.8f, 0.6f);
			return true;
		}

		@Override
		public void repress(final StandRuntime rt, final int t) {
			if (t > 2)
				StandManager.endAction(rt, false);
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			if (t % 3 == 0)
				rt.particles(PALE_SMALL, rt.p.method_19538().method_1031(0, 0.1, 0), 2, 0.2, 0);
			rt.p.field_6017 = 0;
			return t < 24;
		}

		@Override
		public void end(final StandRuntime rt, final boolean interrupted) {
			rt.stopMotion();
		}
	}    // ── Ultimate: Requiem ───────────────────────

	static final class Requiem extends Move {
		Requiem() {
			super("Requiem", 800);
			resourceCost = 60;
			info = "60 Souls. 16-tick telegraph (a ring growing to 10 blocks; leave it), then everyone within 10 falls asleep up to 2.5 s whatever their will (seal rules; damage or Burst wakes). Two or more sleepers swap places. On waking: 3 unblockable soul-shock damage. Perfect Guard keeps it out; teammates are spared. When: Use it when several foes are close to you";
		}

		@Override
		public boolean canStart(final StandRuntime rt) {
			if (denyEmpty(rt))
				return false;
			if (rt.resource < 60) {
				rt.deny("Needs 60 Souls");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(final StandRuntime rt) {
			ActionData.reset(rt);
			rt.anim(7);
			rt.windup(16);
			rt.sound(net.minecraft.class_3417.field_17265, 2.5f, 0.5f);
			rt.sound(net.minecraft.class_3417.field_14891, 2.0f, 0.5f);
			// label holds "REQUIEM" through the telegraph
			Tags.show(rt.p, K_ULT, "REQUIEM", 0xFFC79CFF, 18);
			return true;
		}

		@Override
		public boolean tick(final StandRuntime rt, final int t) {
			final net.minecraft.class_243 c = rt.p.method_19538();
			// Telegraph phase. On even ticks a 20-point ring grows by 0.55 per tick from 1.5
			// blocks, reaching 9.2 at t = 14. Every fourth tick, foes in the 10.5 sphere get a
			// warning label so they can leave.
			if (t < 16) {
				if (t % 2 == 0) {
					final double r = 1.5 + t * 0.55;
					for (int i = 0; i < 20; i++) {
						final double a = i * Math.PI / 10;
						rt.level().method_14199(PALE, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0,
								0);
					}
				}
				if (t % 4 == 0)
					for (final var e : Hitbox.sphere(rt.level(), rt.p, c, 10.5))
						if (!(e instanceof SandFigureEntity) && !BatchGUtil.teammate(rt, e))
							Tags.show(e, K_SLEEP, "REQUIEM: SLEEP", 0xFFC79CFF, 6);
				return true;
			}
			if (t == 16) {
				Tags.clear(rt.p, K_ULT);
				// Souls are spent only on firing. If they were lost during the telegraph, the
				// ultimate fizzles and the move ends.
				if (!rt.spendResource(60)) {
					rt.deny("Needs 60 Souls");
					return false;
				}
				ActionData.of(rt).fired = true;
				rt.sound(net.minecraft.class_3417.field_19167, 2.5f, 0.4f);
				final java.util.List<net.minecraft.class_1309> caught = new java.util.ArrayList<>();
				// Every reached non-teammate is put to sleep for up to 50 ticks with the ult mark.
				// An entity counts as caught if it is in the sleeper map afterwards, so one that
				// resisted this call but was still asleep from an earlier Lullaby is counted too.
				for (final var e : Hitbox.sphere(rt.level(), rt.p, c, 10.5))
					if (!(e instanceof SandFigureEntity) && !BatchGUtil.teammate(rt, e) && BatchGUtil.reach(rt, e, true)) {
						sleep(rt, e, 50, true);
						if (rt.<State>st().sleepers.containsKey(e))
							caught.add(e);
					}
				// Two or more sleepers trade places in a ring. All positions are read first, then
				// sleeper i moves to the old spot of sleeper i+1, and the last moves to the
				// first's spot. With A, B and C, A goes to B's spot, B to C's and C to A's. A move
				// refused by placeSafely leaves that sleeper where it was.
				if (caught.size() >= 2) {
					final java.util.List<net.minecraft.class_243> spots = new java.util.ArrayList<>();
					for (final var e : caught)
						spots.add(e.method_19538());
					for (int i = 0; i < caught.size(); i++) {
						final var e = caught.get(i);
						final net.minecraft.class_243 to = spots.get((i + 1) % spots.size());
						if (BatchGUtil.placeSafely(rt.level(), e, to))
							rt.level().method_14199(net.minecraft.class_2398.field_23114, to.field_1352, to.field_1351 + 1, to.field_1350, 8, 0.3, 0.5,
									0.3, 0.02);
					}
				}
			}
			// The move ends at t = 20, 4 ticks after firing.
			return t < 20;
		}

		@Override
		public void end(final StandRuntime rt, final boolean interrupted) {
			Tags.clear(rt.p, K_ULT);
		}
	}

	/**
	 * Shared class_2390 values for the kit's particles. PALE_SMALL is the PALE colour at a smaller
	 * size.
	 */
	static final class_2390 PALE = new class_2390(new Vector3f(0.7f, 0.74f, 0.95f), 1);
	static final class_2390 PALE_SMALL = new class_2390(new Vector3f(0.7f, 0.74f, 0.95f), 0.6f);
	static final class_2390 DUSK = new class_2390(new Vector3f(0.32f, 0.26f, 0.5f), 1);
	static final int LINE_COLOR = 0xFFB4BCF2;
	/**
	 * Radius of the passive aura that tick drains with.
	 */
	static final double AURA = 6.0;
	static final float SWAP_COST = 35, ULT_COST = 60;
	static final float SOUL_LIGHT_BONUS = 1.2f, SLEEP_STRIKE = 1.5f, SOUL_SHOCK = 2;
	static final int SOUL_SHOCK_STUN = 12;
	/**
	 * Label keys for Tags.show and Tags.clear. Each effect uses its own key, so clearing one label
	 * leaves the others alone.
	 */
	static final String K_SWAP = "scr_swap", K_BODY = "scr_body",
	        K_SLEEP = "scr_sleep", K_UNRULY = "scr_unruly", K_AURA = "scr_aura",
	        K_LIGHT = "scr_light", K_ULT = "scr_ult";

	public static void sleepForTest(final StandRuntime rt, final net.minecraft.class_1309 e, final int ticks) {
		// Puts e to sleep through the same path Lullaby uses, without the ult mark.
		sleep(rt, e, ticks, false);
	}

	public static boolean asleep(final StandRuntime rt, final net.minecraft.class_1309 e) {
		// True only while e is in this user's sleeper map, so sleeps caused by other users are not
		// seen.
		return rt.<State>st().sleepers.containsKey(e);
	}

	public static boolean bodyEmpty(final StandRuntime rt) {
		return rt.<State>st().swapped != null;
	}

	static boolean denyEmpty(final StandRuntime rt) {
		// Shows the reason and returns true when the body is empty. The moves return its negation
		// from canStart.
		if (bodyEmpty(rt)) {
			rt.deny("Your soul is in their body - Z to return");
			return true;
		}
		return false;
	}

	static boolean weakWilled(final net.minecraft.class_1309 e) {
		final StandRuntime vr = BatchGUtil.runtime(e);
		// An entity without a stand runtime always counts as weak-willed. Otherwise stamina must
		// be below half of maxStamina, so 49 of 100 is weak and 50 is not.
		return vr == null || vr.stamina < vr.maxStamina() * 0.5f;
	}

	static boolean mine(final StandRuntime rt, final net.minecraft.class_1309 by) {
		// Compares method_5667 values with equals rather than by reference. A null puppeteer is
		// never counted as mine.
		return by != null && by.method_5667().equals(rt.p.method_5667());
	}

	// a point behind and above my head: hits from behind strike it
	static net.minecraft.class_243 soulLight(final StandRuntime rt) {
		return rt.p.method_19538().method_1020(rt.flatLook().method_1021(0.9)).method_1031(0, rt.p.method_17682() + 0.25, 0);
	}

	static void beginSwap(final StandRuntime rt, final net.minecraft.class_1309 t, final int dur) {
		final State s = rt.<State>st();
		// Any earlier swap is ended quietly first, with no shock. The target's Status then names
		// this user as puppetBy until now + dur, and puppetTarget starts at the target's own
		// position so it stands still until swapTick steers it. A target with a runtime also loses
		// 25 stamina.
		endSwap(rt, null);
		final int now = rt.now();
		s.swapped = t;
		s.swapStart = now;
		s.swapUntil = now + dur;
		s.swapDamage = 0;
		final Status st = Status.of(t);
		st.puppetBy = rt.p;
		st.puppetUntil = now + dur;
		st.puppetTarget = t.method_19538();
		final StandRuntime vr = BatchGUtil.runtime(t);
		if (vr != null)
			vr.drainStamina(25);
		rt.soundAt(t.method_19538(), net.minecraft.class_3417.field_23060.comp_349(), 1.6f, 0.7f);
		rt.soundAt(rt.p.method_19538(), net.minecraft.class_3417.field_23060.comp_349(), 1.2f, 0.9f);
		swapLabels(rt);
	}

	static void endSwap(final StandRuntime rt, final String why) {
		endSwap(rt, why, false);
	}

	static void endSwap(final StandRuntime rt, final String why, final boolean shock) {
		final State s = rt.<State>st();
		final net.minecraft.class_1309 t = s.swapped;
		// Does nothing when no swap is active.
		if (t == null)
			return;
		// With shock on and a live target, deals SOUL_SHOCK damage and SOUL_SHOCK_STUN stun, with
		// the target's own position as the hit origin.
		if (shock && BatchGUtil.alive(rt, t)) {
			final Hit h = Hit.of(rt.p, t, SOUL_SHOCK).stun(SOUL_SHOCK_STUN).flags(16);
			h.origin = t.method_19538();
			Combat.hit(h);
			Tags.show(t, K_SWAP, "SOUL SHOCK", 0xFFC79CFF, 20);
			rt.level().method_14199(net.minecraft.class_2398.field_23114, t.method_23317(), t.method_23318() + 1.2, t.method_23321(), 12, 0.3, 0.4, 0.3,
					0.02);
		}
		final Status st = Status.peek(t);
		// cap the seal only if it's still mine
		if (st != null && mine(rt, st.puppetBy))
			st.puppetUntil = Math.min(st.puppetUntil, rt.now());
		// The shock path keeps the K_SWAP tag because it has just written SOUL SHOCK into it.
		if (!shock)
			Tags.clear(t, K_SWAP);
		Tags.clear(rt.p, K_BODY);
		// Releases the root that swapTick sets on each tick of the swap.
		Status.of(rt.p).kitRoot = false;
		s.swapped = null;
		s.swapUntil = 0;
		// A null reason ends the swap without a label or sound on the user.
		if (why != null) {
			Tags.show(rt.p, K_LIGHT, why, 0xFFF0F0F0, 25);
			rt.soundAt(rt.p.method_19538(), net.minecraft.class_3417.field_23060.comp_349(), 1, 1.4f);
		}
	}

	static void swapLabels(final StandRuntime rt) {
		final State s = rt.<State>st();
		if (s.swapped == null)
			return;
		// Remaining ticks become seconds at 20 per second, clamped at 0. For example, 30 ticks
		// left shows SOUL SWAPPED 1.5s.
		final double left = Math.max(0, s.swapUntil - rt.now()) / 20.0;
		Tags.show(s.swapped, K_SWAP, String.format(Locale.ROOT, "SOUL SWAPPED %.1fs", left), 0xFFC79CFF, 15);
		Tags.show(rt.p, K_BODY, "EMPTY BODY", 0xFFC79CFF, 15);
	}

	// ── per-tick machines ───────────────────────

	static void swapTick(final StandRuntime rt, final State s, final int now) {
		// The checks run in order. A dead target, or one beyond 24 by method_5739, ends the swap
		// quietly. Reaching swapUntil while this user still holds the seal, with no Burst since
		// swapStart, ends it with the shock. A live swap steers the body. Any other case, such as
		// the seal now belonging to someone else, ends it quietly.
		final net.minecraft.class_1309 t = s.swapped;
		if (t == null)
			return;
		final Status st = Status.of(t);
		if (!BatchGUtil.alive(rt, t) || t.method_5739(rt.p) > 24) {
			endSwap(rt, null);
			return;
		}
		if (now >= s.swapUntil && mine(rt, st.puppetBy) && st.lastBurstAt < s.swapStart) {
			endSwap(rt, null, true);
			return;
		}
        if (now < s.swapUntil && st.puppeted(now) && mine(rt, st.puppetBy)) {
            // The steering aim is the block hit along the user's look within 16, or the point 16
            // ahead when the ray hits nothing.
            final net.minecraft.class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 16, rt.p);
            final net.minecraft.class_243 aim = r.method_17783() == net.minecraft.class_239.class_240.field_1333 ? rt.p.method_33571().method_1019(rt.look().method_1021(16)) : r.method_17784();
            // Only the horizontal offset counts. The body takes a 1.2-block step toward the aim
            // when the offset passes the 0.25 check on method_1027; otherwise it holds still.
            final net.minecraft.class_243 d = aim.method_1020(t.method_19538()).method_18805(1, 0, 1);
            final net.minecraft.class_243 step = d.method_1027() > 0.25 ? t.method_19538().method_1019(d.method_1029().method_1021(1.2)) : t.method_19538();
            // A step rejected by safeStand keeps the body where it is, which is what keeps it off
            // ledges.
            st.puppetTarget = BatchGUtil.safeStand(rt.level(), step) ? step : t.method_19538();
            // The user's own body is rooted again on every tick of the swap.
            Status.of(rt.p).kitRoot = true;
            if (now % 4 == 0) {
                final net.minecraft.class_243 a = rt.p.method_19538().method_1031(0, 1.2, 0);
                final net.minecraft.class_243 b = t.method_19538().method_1031(0, 1.2, 0);
                // Every 4 ticks, five particles mark the link between the two bodies, one at each
                // sixth of the way.
                for (int i = 1; i < 6; i++) {
                    final net.minecraft.class_243 p = a.method_35590(b, i / 6.0);
                    rt.level().method_14199(net.minecraft.class_2398.field_23114, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0);
                }
            }
            if (now % 10 == 0) swapLabels(rt);
            return;
        }
		endSwap(rt, null);
	}

	static void sleep(final StandRuntime rt, final net.minecraft.class_1309 e, final int requested, final boolean ult) {
		final State s = rt.<State>st();
		final int now = rt.now();
		final int dur = Status.of(e).sealTicks(now, requested);
		// The length comes from sealTicks. Under 6 ticks the target resists and nothing is
		// recorded or paid; for example, a requested 40 cut to 5 by the seal rules is resisted.
		// Otherwise the target is stunned for that long, any running stand move is cut off, and
		// the user gains 10 Souls.
		if (dur < 6) {
			Tags.show(e, K_SLEEP, "RESISTED", 0xFF7CFF7C, 25);
			return;
		}
		Status.of(e).stun(now, dur);
		final StandRuntime vr = BatchGUtil.runtime(e);
		if (vr != null && vr.action != null)
			StandManager.endAction(vr, true);
		// record the effective sleep end (after the seal rules)
		s.sleepers.put(e, new Sleeper(now, now + dur, e.method_6032(), ult));
		rt.addResource(10);
		Tags.show(e, K_SLEEP, String.format(Locale.ROOT, "ASLEEP %.1fs", dur / 20.0), 0xFFC79CFF, 15);
		rt.level().method_14199(PALE, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 16, 0.5, 0.2, 0.5, 0.01);
		rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14725.comp_349(), 1, 0.5f);
	}

	static void wake(final StandRuntime rt, final net.minecraft.class_1309 e, final Sleeper sl, final boolean shock) {
		final int now = rt.now();
		// cut the stun short, but only a stun that ends within this sleep
		final Status st = Status.peek(e);
		// Caps only a stun that ends after now + 10 and no later than sl.until. With a sleep
		// ending at 140 and now at 100, a stun until 140 drops to 110, while a stun until 200 from
		// another source is left alone.
		if (st != null && st.stunUntil > now + 10 && st.stunUntil <= sl.until)
			st.stunUntil = now + 10;
		Tags.clear(e, K_SLEEP);
		// Only Requiem sleepers get the shock, and only when both sides are alive. The shock hit
		// is stamped with Slot.ULTIMATE.
		if (shock && sl.ult && e.method_5805() && rt.p.method_5805()) {
			final Hit h = Hit.of(rt.p, e, 3).stun(8).flags(208).slot(Slot.ULTIMATE);
			h.origin = e.method_19538();
			Combat.hit(h);
			Tags.show(e, K_SLEEP, "YOUR SOUL CAME BACK WRONG", 0xFFFF5A5A, 25);
			rt.level().method_14199(net.minecraft.class_2398.field_23114, e.method_23317(), e.method_23318() + 1, e.method_23321(), 12, 0.3, 0.5, 0.3,
					0.03);
		} else if (e.method_5805())
			Tags.show(e, K_SLEEP, "WOKE UP", 0xFFF0F0F0, 15);
	}

	static void sleepTick(final StandRuntime rt, final State s, final int now) {
		// Uses an explicit iterator so entries can be removed while walking the map.
		final var it = s.sleepers.entrySet().iterator();
		while (it.hasNext()) {
			final var en = it.next();
			final net.minecraft.class_1309 e = en.getKey();
			final var sl = en.getValue();
			if (e == null || !BatchGUtil.alive(rt, e)) {
				it.remove();
				continue;
			}
			final Status st = Status.of(e);    // wakes when time's up, when hurt, or after a Burst
			// Any health more than 0.01 below the snapshot wakes the sleeper. Healing never does.
			final boolean hurt = e.method_6032() < sl.hp - 0.01f;
			// A Burst at or after the sleep's start tick wakes them.
			final boolean burst = st.lastBurstAt >= sl.start;
			if (now >= sl.until || hurt || burst) {
				it.remove();
				wake(rt, e, sl, true);
				continue;
			}
			if (now % 10 == 0)
				Tags.show(e, K_SLEEP, String.format(Locale.ROOT, "ASLEEP %.1fs", (sl.until - now) / 20.0), 0xFFC79CFF, 15);
			if (now % 6 == 0)
				rt.level().method_14199(PALE_SMALL, e.method_23317(), e.method_23318() + e.method_17682() + 0.3, e.method_23321(), 1, 0.2, 0.1, 0.2, 0);
		}
	}

	static void unrulyTick(final StandRuntime rt, final State s, final int now) {
		final net.minecraft.class_1309 t = s.unruly;
		if (t == null)
			return;
		// The curse lapses when the target dies, when unrulyUntil is reached, or when the target
		// is beyond 32 by method_5739.
		if (!BatchGUtil.alive(rt, t) || now >= s.unrulyUntil || t.method_5739(rt.p) > 32) {
			clearUnruly(rt);
			return;
		}
		if (now % 10 == 0)
			Tags.show(t, K_UNRULY, "UNRULY STAND " + Math.max(1, (s.unrulyUntil - now + 19) / 20) + "s", 0xFFFF5A5A, 15);
		final StandRuntime vr = BatchGUtil.runtime(t);
		// A target without a runtime cannot start a stand move, so it keeps only the label until
		// the curse lapses.
		if (vr == null || s.snap == null)
			return;
		// did their stand just start a move?
		final Slot used = BatchGUtil.startedMove(vr, s.snap, s.actionSeen);
		if (used == null)
			return;
		if (vr.action != null)
			StandManager.endAction(vr, true);    // the rebellion cuts the move short
		// The rebellion hit is stamped with Slot.SPECIAL_2, and its origin is the target's
		// position plus method_5720 of the target.
		final Hit h = Hit.of(rt.p, t, 2).stun(10).push(0.6, 0.2).flags(128).slot(Slot.SPECIAL_2);
		h.origin = t.method_19538().method_1019(t.method_5720());
		Combat.hit(h);
		rt.addResource(12);
		rt.level().method_14199(DUSK, t.method_23317(), t.method_23318() + 1.2, t.method_23321(), 16, 0.4, 0.5, 0.4, 0.03);
		rt.soundAt(t.method_19538(), net.minecraft.class_3417.field_15027, 1, 0.8f);
		// One rebellion per cast. clearUnruly runs before the last Tags.show, so the YOUR STAND
		// REBELLED label is not wiped.
		clearUnruly(rt);
		Tags.show(t, K_UNRULY, "YOUR STAND REBELLED", 0xFFFF5A5A, 25);
	}

	static void clearUnruly(final StandRuntime rt) {
		final State s = rt.<State>st();
		if (s.unruly != null)
			Tags.clear(s.unruly, K_UNRULY);
		// unrulyUntil is left as it was. Every check reads a null unruly field as "no curse".
		s.unruly = null;
		s.snap = null;
	}

	@Override
	public int hudFlags(final StandRuntime rt) {
		final State s = rt.<State>st();
		// Bit 1 marks an active swap and bit 2 an active unruly curse. SoulSwap.label reads bit 1.
		return (s.swapped != null ? 1 : 0) | (s.unruly != null ? 2 : 0);
	}

	@Override
	public float speedMult(final StandRuntime rt) {
		// The user always moves at 0.9 of base speed.
		return 0.9f;
	}

	@Override
	public float damageTakenMult(final StandRuntime rt) {
		// An empty body takes 25% more damage.
		return bodyEmpty(rt) ? 1.25f : 1;
	}

	@Override
	public void tick(final StandRuntime rt) {
		final State s = rt.<State>st();
		final int now = rt.now();
		// Every 4 ticks while summoned, a particle marks the soul light.
		if (now % 4 == 0 && rt.summoned) {
			final net.minecraft.class_243 l = soulLight(rt);
			rt.level().method_14199(net.minecraft.class_2398.field_11207, l.field_1352, l.field_1351, l.field_1350, 1, 0.02, 0.02, 0.02, 0);
		}
		// the aura: drains stamina every 10 ticks, +1 Soul per foe every 20 ticks (up to 2)
		if (rt.summoned && now % 10 == 0) {
			final java.util.List<net.minecraft.class_1309> near = Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), AURA);
			// Sand figures and teammates are not part of the aura.
			near.removeIf(o -> o instanceof SandFigureEntity || BatchGUtil.teammate(rt, o));
			// Foes that left the sphere lose their aura label. Dead ones are skipped.
			for (final var e : s.inAura)
				if (!near.contains(e) && e.method_5805())
					Tags.clear(e, K_AURA);
			s.inAura.clear();
			// fed caps Soul income at 2 per pulse, and Souls come only on pulses where now is a
			// multiple of 20. Three foes in range therefore still give 2 Souls per second.
			int fed = 0;
			for (final var e : near) {
				s.inAura.add(e);
				final StandRuntime vr = BatchGUtil.runtime(e);
				// Each foe with a runtime loses 1.5 stamina per pulse, floored at 0.
				if (vr != null)
					vr.stamina = Math.max(0, vr.stamina - 1.5f);
				// Sleepers and the swapped body keep their own labels instead of the aura label.
				if (!s.sleepers.containsKey(e) && e != s.swapped)
					Tags.show(e, K_AURA, weakWilled(e) ? "WEAK-WILLED" : "DROWSY", 0xFFC79CFF, 15);
				if (now % 20 == 0 && fed < 2) {
					rt.addResource(1);
					fed++;
				}
				rt.level().method_14199(PALE_SMALL, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 1, 0.3, 0.02, 0.3, 0);
			}
			final net.minecraft.class_243 c = rt.p.method_19538();
			for (int i = 0; i < 6; i++) {
				final double a = i * Math.PI / 3 + now * 0.02;
				rt.level().method_14199(PALE_SMALL, c.field_1352 + Math.cos(a) * AURA, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * AURA, 1, 0, 0, 0,
						0);
			}
		} else if (!rt.summoned && !s.inAura.isEmpty()) {
			for (final var e : s.inAura)
				Tags.clear(e, K_AURA);
			s.inAura.clear();
		}
		// The three effect machines run every tick, whether or not the stand is summoned.
		swapTick(rt, s, now);
		sleepTick(rt, s, now);
		unrulyTick(rt, s, now);
	}

	@Override
	public void onDealtHit(final StandRuntime rt, final Hit hit) {
		// Each dealt hit with damage and neither flag 64 nor 4096 earns 3 Souls.
		if (!hit.has(64) && !hit.has(4096) && hit.damage > 0)
			rt.addResource(3);
	}

	@Override
	public void onDamaged(final StandRuntime rt, final float amount) {
		final State s = rt.<State>st();
		if (s.swapped != null) {
			// Damage adds up over the whole swap: hits of 1.5 and 2.5 reach 4 and end it.
			s.swapDamage += amount;
			if (s.swapDamage >= 4)
				endSwap(rt, "BODY STRUCK: SOUL SNAPS BACK");
		}
	}

	@Override
	public boolean onOutgoing(final StandRuntime rt, final Hit hit) {
		final State s = rt.<State>st();
		// my blows on a sleeper deal +50%
		if (hit.target != null && s.sleepers.containsKey(hit.target) && !hit.has(4096) && !hit.has(64) && hit.damage > 0) {
			hit.damage *= 1.5f;
			Tags.show(hit.target, K_SLEEP, "STRUCK IN THEIR SLEEP", 0xFFFF5A5A, 20);
		}
		return false;
	}

	@Override
	public boolean onIncoming(final StandRuntime rt, final Hit hit) {
		final State s = rt.<State>st();
		final int now = rt.now();
		// soul light: a hit from behind deals +20% and ends a swap or an unruly stand
		final net.minecraft.class_243 from = hit.attacker != null && hit.via == hit.attacker ? hit.attacker.method_19538() : hit.origin;
		final net.minecraft.class_243 to = from.method_1020(rt.p.method_19538());
		final net.minecraft.class_243 flat = new net.minecraft.class_243(to.field_1352, 0, to.field_1350);
		// A blow counts as coming from behind when its horizontal direction has a dot product
		// below -0.5 with flatLook. Hits with flag 4096, and sources almost on top of the user,
		// are excluded.
		if (!hit.has(4096) && flat.method_1027() > 0.04 && flat.method_1029().method_1026(rt.flatLook()) < -0.5) {
			hit.damage *= SOUL_LIGHT_BONUS;
			final net.minecraft.class_243 l = soulLight(rt);
			rt.level().method_14199(net.minecraft.class_2398.field_17909, l.field_1352, l.field_1351, l.field_1350, 1, 0, 0, 0, 0);
			rt.soundAt(l, net.minecraft.class_3417.field_26942, 1.2f, 1.6f);
			if (s.swapped != null)
				endSwap(rt, "SOUL LIGHT STRUCK");
			else
				Tags.show(rt.p, K_LIGHT, "SOUL LIGHT STRUCK", 0xFFF0F0F0, 20);
			// A blow on the soul light also lifts any unruly curse.
			if (s.unruly != null)
				clearUnruly(rt);
		}
		// sleepwalking: blows still hurt but don't stun or push
		if (rt.action instanceof Sleepwalk) {
			// Sleepwalk zeroes stun, push and lift but leaves damage untouched.
			hit.stun = 0;
			hit.push = 0;
			hit.lift = 0;
		}
        // Retaliation: bank the back-arm; THIS hit is halved
        if (now < s.retaliateUntil && !hit.has(64) && !hit.has(4096)
                && !hit.has(32) && hit.damage > 0 && hit.attacker != null && hit.attacker != rt.p) {
            // The window catches one hit: it closes at once, and the flag tells Retaliation.tick
            // to skip the whiff recovery. The counter is 60% of the damage at this point, after
            // any soul-light bonus: a 10-damage blow from behind becomes 12, sends back 7.2 and
            // lands as 6.
            s.retaliateUntil = 0;
            ActionData.of(rt).flag = true;
            final net.minecraft.class_1309 a = hit.attacker;
            final float back = hit.damage * 0.6f;
            hit.damage *= 0.5f;
            rt.addResource(15);
            // strike back a tick later if the attacker is within 20 blocks
            if (a.method_5739(rt.p) <= 20)
                rt.schedule(1, () -> {
                    // Skips the counter if the attacker has died in the meantime.
                    if (!a.method_5805()) return;
                    final Hit r = Hit.of(rt.p, a, back).stun(8).push(0.8).flags(128);
                    r.origin = rt.p.method_19538();
                    Combat.hit(r);
                    final net.minecraft.class_243 head = rt.p.method_19538().method_1031(0, 1.2, 0);
                    final net.minecraft.class_243 foot = a.method_19538().method_1031(0, 1.2, 0);
                    for (int i = 0; i <= 8; i++) {
                        final net.minecraft.class_243 p = head.method_35590(foot, i / 8.0);
                        rt.level().method_14199(DUSK, p.field_1352, p.field_1351, p.field_1350, 1, 0.03, 0.03, 0.03, 0);
                    }
                    Tags.show(a, K_LIGHT, "RETALIATION", 0xFFFF5A5A, 20);
                });
            rt.sound(net.minecraft.class_3417.field_14833, 0.6f, 0.6f);
		}
		return false;
	}

	@Override
	public void onDesummon(final StandRuntime rt) {
		// Putting the stand away ends a swap without the shock.
		endSwap(rt, null);
	}

	@Override
	public void onRemove(final StandRuntime rt) {
		// Ends the swap. Each sleeper's stun that ends within its sleep is trimmed to now and its
		// label cleared. Then the curse is lifted, aura labels are cleared, the Retaliation window
		// is closed and the user's own labels are removed.
		final State s = rt.<State>st();
		endSwap(rt, null);
		for (final var en : s.sleepers.entrySet()) {
			final net.minecraft.class_1309 e = en.getKey();
			if (e == null)
				continue;
			final Status st = Status.peek(e);
			if (st != null && st.stunUntil > rt.now() && st.stunUntil <= en.getValue().until)
				st.stunUntil = rt.now();
			Tags.clear(e, K_SLEEP);
		}
		s.sleepers.clear();
		clearUnruly(rt);
		for (final var e : s.inAura)
			Tags.clear(e, K_AURA);
		s.inAura.clear();
		s.retaliateUntil = 0;
		Tags.clear(rt.p, K_ULT);
		Tags.clear(rt.p, K_LIGHT);
	}

	@Override
	public Playbook playbook() {
		// Heavy is weighted higher against a guarding target because the grab ignores guard. Soul
		// Swap is picked only with an ally within 12 and at most one enemy within 5.
		return new Playbook("Wade in slowly with the drowsy aura, put the weak-willed to sleep, turn their stand on them before waking them with a blow, drag runners back with the arm, Requiem when they're close")
				.range(3.2).mobility(0.35f)
				.opt(Opt.tap(Slot.JAB).range(0, 3.6).when(c -> npcMayHit(c)))
				.opt(Opt.tap(Slot.HEAVY).range(3.4, 8).weight(3).when(c -> npcMayHit(c)).note("drag them in"))
				.opt(Opt.tap(Slot.HEAVY).range(0, 8).weight(4).when(c -> c.targetGuarding() && npcMayHit(c)).note("grab ignores guard"))
				.opt(Opt.tap(Slot.SPECIAL_1).range(0, 6).noLos().weight(7).when(c -> !npcAsleep(c) && weakWilled(c.target)).note("sleep"))
				.opt(Opt.tap(Slot.SPECIAL_1).range(0, 6).noLos().weight(1).when(c -> !npcAsleep(c) && c.enemiesWithin(6.5) >= 1))
				.opt(Opt.tap(Slot.SPECIAL_2).range(0, 12).weight(6).when(c -> npcAsleep(c) && c.<State>st().unruly == null))
				.opt(Opt.tap(Slot.SPECIAL_2).range(0, 12).weight(2).when(c -> c.<State>st().unruly == null && !c.targetBusy()))
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 9.5).weight(5).when(c -> !bodyEmpty(c.rt) && c.alliesWithin(12) >= 1 && c.enemiesWithin(5) <= 1 && !npcAsleep(c)).note("walk them while allies hit them"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !bodyEmpty(c.rt)))
				.opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 5.5).noLos().weight(10).when(c -> !npcAsleep(c) && (c.targetHp() < 0.7f || c.enemiesWithin(10) >= 2 || c.targetStunned() || c.targetLockedFor(16))))
				.custom(c -> {
					// The custom rule returns false unless the body is empty, and true in both of
					// its other branches.
					if (!bodyEmpty(c.rt))
						return false;
					// If sinceWeWereHit is at least 4 and an ally is near, the user looks at the
					// weakest ally. Because swapTick aims where the user looks, this steers the
					// borrowed body toward that ally. Otherwise the soul returns through the
					// Signature follow-up.
					if (c.sinceWeWereHit() >= 4 && c.alliesWithin(14) != 0) {
						final var ally = c.weakestAlly(16, 1.01f);
						final var body = c.<State>st().swapped;
						if (ally != null && body != null)
							c.lookAt(ally.method_19538().method_1031(0, 0.2, 0), c.skill().think + 2);
						return true;
					}
					c.followUp(Slot.SIGNATURE);
					return true;
				});
	}

	static boolean npcAsleep(final Ctx c) {
		// True when the NPC's current target is in this user's sleeper map.
		return c.target != null && c.<State>st().sleepers.containsKey(c.target);
	}

	static boolean npcMayHit(final Ctx c) {
		final State s = c.st();
		// Holds back ordinary hits on a sleeping target, which would wake it, unless that target
		// is already under the unruly curse or the Unruly Stand slot is not ready.
		return !npcAsleep(c) || s.unruly == c.target || !c.ready(Slot.SPECIAL_2);
	}
}
