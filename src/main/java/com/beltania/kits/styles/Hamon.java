/*
 * Runs a breath-based fighting style whose meter, Ripple, is earned by breathing steadily, by
 * timing a held breath and by landing hits, and is spent by the clacker throw, the bubble volley
 * and the Overdrive rush. Each user's State is shared by the kit's hooks and its eight slot moves:
 * ClackerVolley and BubbleLauncher place a Clacker or Bubbles in it, and the kit's tick moves
 * them, hits with them and retires them. The combat hooks boost hits on undead, carry hits between
 * conductive fighters, counter during Sticky Ripple and break the rhythm on damage.
 */
package com.beltania.kits.styles;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import org.joml.Vector3f;

/**
 * HAMON - a breath-powered fighting style. Steady breathing and a timed
 * deep breath build RIPPLE, which the clackers, the bubbles and Sunlight
 * Yellow Overdrive spend. Hamon blows hit undead harder and carry through
 * water and metal to other fighters standing in them.
 */
public class Hamon extends StandKit {
    /** Ripple particle colours. */
    static final class_2390 GOLD = new class_2390(new Vector3f(1.00f, 0.84f, 0.25f), 0.8f);
    /**
     * SUN is larger, paler dust used for the perfect-breath burst and the Overdrive spiral and
     * finisher; GOLD serves every smaller trail and sparkle.
     */
    static final class_2390 SUN = new class_2390(new Vector3f(1.00f, 0.95f, 0.55f), 1.2f);

    /** Tag ids shown over fighters. */
    static final String K_SYO = "hamon_syo";
    /**
     * K_STUCK labels an attacker stuck by Sticky Ripple. K_SYO is raised by Overdrive.start and
     * cleared by Overdrive.end and by onRemove.
     */
    static final String K_STUCK = "hamon_stuck";
    static final String K_RIPPLE = "hamon_ripple";

    /** Passive Ripple income per second while breathing steadily, and the ceiling breathing fills to. */
    static final float PASSIVE_PER_SEC = 2f;
    /**
     * The cap applies only through capGain, which passive breathing and Deep Breath use. HIT_GAIN
     * and the Overdrive refund call addResource directly.
     */
    static final float BREATH_CAP = 80f;
    /** Deep Breath income and heals by release timing. */
    static final float PERFECT_GAIN = 20f;
    static final float GOOD_GAIN = 10f;
    static final float SHALLOW_GAIN = 4f;
    static final float PERFECT_HEAL = 3f;
    static final float GOOD_HEAL = 1f;
    /**
     * Paid in onDealtHit for each landed, unblocked hit that is not marked 64 or 4096. It does not
     * go through capGain.
     */
    static final float HIT_GAIN = 3f;
    /** Deep Breath windows in ticks: perfect from the peak to the perfect end, good from GOOD_FROM, out of breath past OVER. */
    static final int BREATH_PEAK = 14;
    static final int BREATH_PERFECT_END = 20;
    /**
     * resolve picks the tier from the release tick: 14..20 is perfect, 8..13 is good, below 8 is
     * shallow and above 26 is out of breath. At 20 ticks a second, 14 and 20 are the 0.7 s and 1 s
     * quoted in the move's info.
     */
    static final int BREATH_GOOD_FROM = 8;
    static final int BREATH_OVER = 26;
    /** Any hit interrupts breathing rhythm for this long. */
    static final int RHYTHM_BREAK_TICKS = 30;
    /**
     * Applied in onOutgoing, so a 2.0 punch on an undead target becomes 3.0.
     */
    static final float UNDEAD_MULT = 1.5f;
    /** Ripple conduction: a hit on a conductive target spreads to conductive fighters within range. */
    static final double CONDUCT_RANGE = 6.0;
    /**
     * A conducted hit deals half the source hit and never less than 0.5. A 3.0 blow sends 1.5; a
     * 0.6 rush punch would send 0.3, which is raised to 0.5.
     */
    static final float CONDUCT_SHARE = 0.5f;

    /**
     * Each move checks its price in canStart and takes it with spendResource. The clackers and
     * bubbles pay at the end of their windup, Overdrive at start.
     */
    static final float CLACKER_COST = 10f, BUBBLE_COST = 20f, SYO_COST = 50f;
    static final float CLACKER_DMG = 2f, CLACKER_BACK_DMG = 1.2f,
            BUBBLE_DMG = 1f, CUTTER_DMG = 1.1f;
    /**
     * Outward step per tick, the outward limit measured against the distance flown, and the
     * largest return step per tick.
     */
    static final double CLACKER_SPEED = 1.2, CLACKER_RANGE = 10.0, CLACKER_BACK = 1.5;
    /**
     * Tick counts read by bubbleTick: a bubble is armed from age 10, bursts past age 80, and as a
     * cutter pops after more than 16 of its own steps.
     */
    static final int BUBBLES = 5, BUBBLE_LIFE = 80, BUBBLE_ARM = 10, CUTTER_LIFE = 16;
    /**
     * Floating bubbles start at 0.28 a tick and lose 2% of their speed each tick; cutters keep a
     * fixed 1.4. CUTTER_RANGE bounds the aim ray in followUp and the NPC cutter rule.
     */
    static final double BUBBLE_SPEED = 0.28, CUTTER_SPEED = 1.4, CUTTER_RANGE = 14.0;
    static final int STICK_ROOT = 16, SYO_WINDUP = 10, SYO_COOLDOWN = 800;
    /**
     * Overdrive's RUSH and FINISH strikes use the same 0.6 and 4 as literals: seven rush hits plus
     * the finisher give the 8.2 total in its info. STICK_SHOCK is the counter-hit Sticky Ripple
     * sends back.
     */
    static final float SYO_TICK_DMG = 0.6f, SYO_FINISH_DMG = 4f, STICK_SHOCK = 1f;
    /**
     * The playbook's HEAVY options hold for exactly 8 ticks, so computer-controlled fighters
     * release a Zoom Punch at full charge.
     */
    public static final int ZOOM_CHARGE = 8;

    /** The thrown clackers: flying out along the look, then whipping back to the hand. */
    static final class Clacker {
        /**
         * Moved to pos every tick by clackerTick. If it is removed or ends up in another level,
         * the throw is dropped.
         */
        final StandProjectileEntity vis;
        class_243 pos;
        class_243 dir;
        /**
         * phase is 0 while flying out and 1 while whipping back. phaseT counts ticks within the
         * current phase and caps the return leg at 60.
         */
        int phase;
        int phaseT;
        /**
         * Outward distance covered, added in steps of CLACKER_SPEED and compared against
         * CLACKER_RANGE.
         */
        double flown;
        /**
         * Ids of every entity struck on this throw, added on both legs and handed to each sweep of
         * this throw.
         */
        final Set<Integer> hit = new HashSet<>();

        Clacker(StandProjectileEntity vis, class_243 pos, class_243 dir) {
            this.vis = vis;
            this.pos = pos;
            this.dir = dir;
        }
    }

    /** One Hamon bubble; as a cutter it flies straight at the aim spot. */
    static final class Bubble {
        /**
         * Not final, because followUp swaps the visual when the bubble becomes a cutter.
         */
        StandProjectileEntity vis;
        class_243 pos;
        /**
         * Per-tick step: it decays while floating and stays fixed once the bubble is a cutter.
         */
        class_243 vel;
        /**
         * Counts every tick, including those after the bubble turns into a cutter. The playbook
         * reads it to time the cutter.
         */
        int age;
        boolean cutter;
        /**
         * Ticks flown as a cutter. It is reset to 0 by followUp and ends the cutter once past
         * CUTTER_LIFE.
         */
        int cutT;

        Bubble(StandProjectileEntity vis, class_243 pos, class_243 vel) {
            this.vis = vis;
            this.pos = pos;
            this.vel = vel;
        }
    }

    /** Per-user state: breathing rhythm, the clackers and bubbles out, and move windows. */
    static final class State {
        /**
         * Tick before which breathing earns nothing. It starts at 0, so a fresh State is steady
         * unless winded.
         */
        int rhythmBrokenUntil;
        /**
         * Hysteresis flag: it is set below 15% stamina and cleared only above 40%, so stamina
         * hovering near one edge doesn't toggle it.
         */
        boolean winded;
        /**
         * Null when no clackers are out. Only one throw can exist, since ClackerVolley refuses
         * while this is set.
         */
        Clacker clacker;
        /**
         * Live bubbles, floating and cutter alike. A new volley pops and replaces the whole list.
         */
        final List<Bubble> bubbles = new ArrayList<>();
        /**
         * End tick of the Sticky Ripple window. onIncoming zeroes it on the first qualifying hit.
         */
        int stickyUntil;
        /**
         * While now is below this, tick zeroes rt.p.field_6017 every tick.
         */
        int softUntil;
        /** Ripple conduction bookkeeping - re-entrancy guard and the prompt timer. */
        int conductTold;
        /**
         * Set around the conduction loop so hits dealt inside it return early from onDealtHit.
         */
        boolean conducting;
    }

    /**
     * Descriptive strings are built from the constants, so they follow any retuning; for example
     * RHYTHM_BREAK_TICKS / 20.0 prints 1.5. Each slot is filled once, here.
     */
    public Hamon() {
        super("hamon", "Hamon");
        style = true;
        rig = RigFamily.HUMANOID;
        wrapsUser = true;
        palette = new int[] {
                0xFFC93C, // ripple gold
                0xFF8A1E, // orange
                0xFFF1A8, // cream
                0xFFFBE0  // pale yellow
        };
        resourceName = "Ripple";
        resourceColor = 0xFFFFC93C;
        resourceHow = "Ripple fills while you breathe steadily with Hamon ready (+"
                + (int) PASSIVE_PER_SEC + " a second), from a deep breath on Z"
                + " let go at its top (+" + (int) PERFECT_GAIN + ", and the Ripple heals your wounds),"
                + " and +" + (int) HIT_GAIN + " for every Hamon blow that lands. Breathing alone fills it to "
                + (int) BREATH_CAP + ". A hit, or running out of stamina, breaks the rhythm: no income for "
                + (RHYTHM_BREAK_TICKS / 20.0) + " s."
                + " The clackers cost " + (int) CLACKER_COST + ","
                + " the bubbles " + (int) BUBBLE_COST + " and Sunlight Yellow Overdrive " + (int) SYO_COST + ".";
        role = "Breath-powered brawler / anti-undead";
        canonStats = "";
        user = "Jonathan Joestar, Joseph Joestar, Will A. Zeppeli, Caesar Zeppeli, Lisa Lisa";
        part = 2;
        origin = "Fighting style - Phantom Blood / Battle Tendency";
        obtain = "How to learn Hamon: no item teaches it. In daylight, stand still,"
                + " hold {BREATH}"
                + " (the Hamon Breath key; rebind it under Controls) and look straight up at the sky for 3 s"
                + " to start a breathing session. Hold {BREATH}"
                + " on each gold ring to breathe in and let go on each blue ring to breathe out."
                + " Pass three sessions (the forced rhythm, the breathing mask, the overdrive"
                + " breath - about a minute each with a fail, under a minute without) and you know Hamon. If you"
                + " already have a stand or style, keep holding {BREATH}"
                + " 3 s more after the last session to take Hamon up; otherwise it waits until you gaze at the sky again.";
        plan = "Keep your breath steady for Ripple, poke with Zoom Punch and the clackers, set bubbles"
                + " and cut them loose, stick to whoever hits you, and rush in with Sunlight"
                + " Yellow Overdrive - water, rain and metal carry the ripple to everyone standing in them.";

        set(Slot.JAB, new RippleJabs());
        set(Slot.HEAVY, new ZoomPunch());
        set(Slot.SIGNATURE, new DeepBreath());
        set(Slot.SPECIAL_1, new ClackerVolley());
        set(Slot.SPECIAL_2, new BubbleLauncher());
        set(Slot.DEFENSIVE, new StickyRipple());
        set(Slot.MOBILITY, new RippleClimb());
        set(Slot.ULTIMATE, new Overdrive());
    }

    /**
     * Each call gives a fresh State. Every hook and move reads it back with rt.st() and casts it.
     */
    @Override public Object newState() {
        return new State();
    }

    /** True while breathing is steady: not winded and the rhythm isn't broken. */
    public static boolean steady(StandRuntime rt) {
        State s = (State) rt.st();
        return !s.winded && rt.now() >= s.rhythmBrokenUntil;
    }

    /**
     * Counts cutters too. The playbook allows a new volley only when this is 0.
     */
    public static int bubblesOut(StandRuntime rt) {
        return ((State) rt.st()).bubbles.size();
    }

    /**
     * The playbook reads this to keep NPCs from throwing while a throw is still out.
     */
    public static boolean clackersOut(StandRuntime rt) {
        return ((State) rt.st()).clacker != null;
    }

    /** The clacker string's origin - the right hand. */
    static class_243 hand(StandRuntime rt) {
        class_243 right = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
        return rt.p.method_33571().method_1031(0, -0.45, 0)
                .method_1019(right.method_1021(0.35))
                .method_1019(rt.flatLook().method_1021(0.3));
    }

    /**
     * Ripple-conductive: a mob submerged in water, or standing in or on a
     * metal block - except ores, which carry nothing.
     */
    public static boolean conductive(class_1309 e) {
        if (e.method_5721()) { // submerged
            return true;
        }
        class_2338 at = e.method_24515();
        return metal(e.method_37908().method_8320(at).method_26204())
                || metal(e.method_37908().method_8320(at.method_10074()).method_26204());
    }

    /**
     * Matches substrings of the block's registry path, with the ore test first. A path such as
     * iron_ore returns false even though it contains iron, and any path containing the letters ore
     * is rejected before the metal names are tried.
     */
    static boolean metal(class_2248 b) {
        String p = class_7923.field_41175.method_10221(b).method_12832();
        if (p.contains("ore")) {
            return false;
        }
        return p.contains("iron") || p.contains("gold") || p.contains("copper")
                || p.contains("rail") || p.contains("chain") || p.contains("anvil")
                || p.contains("cauldron") || p.contains("lightning_rod")
                || p.contains("netherite_block");
    }

    /** Gold Ripple sparkle plus electric sparks at a point. */
    static void sparks(class_3218 level, class_243 at, int n) {
        level.method_14199(GOLD, at.field_1352, at.field_1351, at.field_1350,
                n, 0.2, 0.2, 0.2, 0.02);
        level.method_14199(class_2398.field_29644, at.field_1352, at.field_1351, at.field_1350,
                Math.max(1, n / 2), 0.15, 0.15, 0.15, 0.05);
    }

    /** Clamps a Ripple gain so breathing never fills past the breath cap. */
    static float capGain(StandRuntime rt, float gain) {
        return Math.max(0, Math.min(gain, BREATH_CAP - rt.resource));
    }

    /** Break the rhythm; prompts only when it wasn't already broken. */
    static void breakRhythm(StandRuntime rt, State s) {
        boolean was = rt.now() < s.rhythmBrokenUntil;
        s.rhythmBrokenUntil = rt.now() + RHYTHM_BREAK_TICKS;
        if (!was) {
            StyleUtil.prompt(rt.p, 0, 40);
        }
    }

    /**
     * Order matters here: the winded check runs before income, so the tick stamina falls under 15%
     * already pays nothing. The projectile updates run last, every tick, even when not summoned.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // breathing rhythm - winded below 15% stamina, recovered above 40%
        float frac = rt.stamina / Math.max(1f, rt.maxStamina());
        if (!s.winded && frac < 0.15f) {
            s.winded = true;
            breakRhythm(rt, s);
        } else if (s.winded && frac > 0.4f) {
            s.winded = false;
        }
        // passive Ripple while breathing steadily
        if (rt.summoned && !s.winded && now >= s.rhythmBrokenUntil && rt.resource < BREATH_CAP) {
            rt.addResource(capGain(rt, PASSIVE_PER_SEC / 20f));
        }
        // the ACTIVE tell
        if (rt.summoned && now % 6 == 0) {
            class_243 h = hand(rt);
            rt.level().method_14199(GOLD, h.field_1352, h.field_1351 - 0.10, h.field_1350,
                    1, 0.08, 0.08, 0.08, 0.0);
        }
        // no fall damage after Ripple Climb
        if (now < s.softUntil) {
            rt.p.field_6017 = 0f;
        }
        // These run whether or not the kit is summoned, so clackers and bubbles already out finish
        // their paths after a desummon only if onDesummon hasn't cleared them.
        clackerTick(rt, s);
        bubbleTick(rt, s);
    }

    /**
     * Hits marked 4096 skip the bonus. The dust burst uses the target's bounding-box centre and is
     * drawn only on a server level.
     */
    @Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // undead take extra damage from Hamon blows
        if (!hit.has(4096) && StyleUtil.undead(hit.target)) {
            hit.damage *= UNDEAD_MULT;
            if (hit.target.method_37908() instanceof class_3218 level) {
                class_243 c = hit.target.method_5829().method_1005();
                level.method_14199(class_2398.field_11240, c.field_1352, c.field_1351, c.field_1350,
                        6, 0.2, 0.4, 0.2, 0.01);
            }
        }
        return false;
    }

    /**
     * Runs after each hit the user deals. It pays Ripple, sparks at the target's centre, and, if
     * the target is conductive, hits every other conductive fighter within 6 blocks of that
     * centre.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Skips hits marked 4096, blocked hits and any hit dealt while conduction is running.
        // Conducted hits therefore neither pay Ripple nor conduct again.
        if (hit.has(4096) || hit.blocked || s.conducting) {
            return;
        }
        // A hit marked 64 still sparks and can conduct, but pays no HIT_GAIN.
        if (!hit.has(64)) {
            rt.addResource(HIT_GAIN);
        }
        class_1309 t = hit.target;
        class_3218 level = rt.level();
        class_243 c = t.method_5829().method_1005();
        sparks(level, c, 6);
        // Ripple conduction - from a conductive target to nearby conductive fighters
        if (!conductive(t)) {
            return;
        }
        // The finally block clears the flag even if a hit throws, so later hits are not silently
        // ignored.
        s.conducting = true;
        try {
            boolean any = false;
            // Skips the original target, non-fighters, the user's teammates and anyone not
            // conductive. Each remaining fighter gets its own hit with stun 4, flags 2176 and the
            // source centre as origin.
            for (class_1309 e : Hitbox.sphere(level, rt.p, c, CONDUCT_RANGE)) {
                if (e == t || !StyleUtil.fighter(e) || StyleUtil.teammate(rt.p, e)
                        || !conductive(e)) {
                    continue;
                }
                Hit h = Hit.of(rt.p, e, Math.max(0.5f, hit.damage * CONDUCT_SHARE))
                        .stun(4)
                        .flags(2176);
                h.origin = c;
                if (Combat.hit(h)) {
                    // any records only hits that Combat.hit reports as landed, so the prompt below
                    // needs at least one of them.
                    any = true;
                }
                class_243 ec = e.method_5829().method_1005();
                class_243 d = ec.method_1020(c);
                // Seven gold motes at 1/8 through 7/8 of the way from the source centre to the
                // receiver's centre trace the ripple's path.
                for (int i = 1; i < 8; i++) {
                    class_243 p = c.method_1019(d.method_1021(i / 8.0));
                    level.method_14199(GOLD, p.field_1352, p.field_1351, p.field_1350,
                            1, 0.05, 0.05, 0.05, 0.0);
                }
                Tags.show(e, K_RIPPLE, "RIPPLE", 0xFFFFC94A, 16);
            }
            // tell the user the ripple travelled, at most every 2 s
            if (any && rt.now() - s.conductTold > 40) {
                s.conductTold = rt.now();
                StyleUtil.prompt(rt.p, 11, 30);
            }
        } finally {
            s.conducting = false;
        }
    }

    /**
     * Softens only while the current action is StickyRipple and its window is open. Hits marked
     * 32, 64 or 4096 pass through unchanged.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Sticky Ripple - halve the hit, cancel its knockback, and stick a close attacker to the user
        if (rt.action instanceof StickyRipple && now < s.stickyUntil
                && !hit.has(32) && !hit.has(64)
                && !hit.has(4096)) {
            // Zeroing the window means only the first qualifying hit is softened. The flag tells
            // StickyRipple.tick that the counter happened.
            s.stickyUntil = 0;
            ActionData.of(rt).flag = true;
            // A 6-damage blow lands as 3, with no push and no lift.
            hit.damage *= 0.5f;
            hit.push = 0;
            hit.lift = 0;
            rt.sound(class_3417.field_14788, 1f, 0.8f);
            class_1309 attacker = hit.attacker;
            // The attacker must exist, not be the user, pass method_5805 and be closer than 4.0 by
            // method_5739. Otherwise the hit is still halved and its knockback removed, but
            // nothing sticks.
            if (attacker != null && attacker != rt.p && attacker.method_5805()
                    && attacker.method_5739(rt.p) < 4.0) {
                // applied a tick later, after the incoming hit lands
                rt.schedule(1, () -> {
                    // A tick has passed since scheduling, so the attacker is checked again before
                    // it is rooted for STICK_ROOT ticks and shocked.
                    if (!attacker.method_5805()) {
                        return;
                    }
                    Status.of(attacker).root(rt.now(), STICK_ROOT);
                    Hit back = Hit.of(rt.p, attacker, STICK_SHOCK).stun(4).flags(2048);
                    back.origin = rt.p.method_19538();
                    Combat.hit(back);
                    Tags.show(attacker, K_STUCK, "STUCK", 0xFFFFC94A, 20);
                    sparks(rt.level(), attacker.method_5829().method_1005(), 10);
                    StyleUtil.prompt(rt.p, 6, 20);
                });
            }
        }
        return false;
    }

    /**
     * Damage at or below 0.01 leaves the rhythm alone. Anything larger restarts the 30-tick break.
     */
    @Override public void onDamaged(StandRuntime rt, float amount) {
        if (amount > 0.01f) {
            breakRhythm(rt, (State) rt.st());
        }
    }

    @Override public float speedMult(StandRuntime rt) {
        // slowed while breathing
        return rt.action instanceof DeepBreath ? 0.6f : 1f;
    }

    /**
     * Only the projectiles go. Rhythm, winded and sticky state survive a desummon, unlike in
     * onRemove.
     */
    @Override public void onDesummon(StandRuntime rt) {
        clear(rt, (State) rt.st());
    }

    /**
     * Returns at once for a runtime without State. Otherwise it clears the projectiles and resets
     * the rhythm, winded and sticky values. The Overdrive label is cleared only when
     * rt.p.method_14239() is false, the same test pop uses to skip its effects.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) {
            return;
        }
        clear(rt, s);
        s.rhythmBrokenUntil = 0;
        s.winded = false;
        s.stickyUntil = 0;
        if (!rt.p.method_14239()) {
            StyleUtil.clearOthers(rt.p, K_SYO);
        }
    }

    /**
     * Bubbles pop quietly, with no sound. The clacker slot and bubble list are emptied, so the
     * next clackerTick and bubbleTick find nothing.
     */
    static void clear(StandRuntime rt, State s) {
        if (s.clacker != null) {
            StyleUtil.removeFlier(s.clacker.vis);
        }
        s.clacker = null;
        for (Bubble b : s.bubbles) {
            pop(rt, b, false);
        }
        s.bubbles.clear();
    }

    /**
     * Bits: 1 means bubbles are out, 2 winded or rhythm broken, 4 Deep Breath in progress, 8
     * clackers out. Bubbles out while winded gives 3. BubbleLauncher reads bit 1, DeepBreath bit 4
     * and ClackerVolley bit 8.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (!s.bubbles.isEmpty()) {
            f |= 1;
        }
        if (s.winded || rt.now() < s.rhythmBrokenUntil) {
            f |= 2;
        }
        if (rt.action instanceof DeepBreath) {
            f |= 4;
        }
        if (s.clacker != null) {
            f |= 8;
        }
        return f;
    }

    /** The clacker string's path - out along the look (2 dmg, stun), whip back to the hand (1.2, stun). */
    static void clackerTick(StandRuntime rt, State s) {
        Clacker k = s.clacker;
        if (k == null) {
            return;
        }
        if (k.vis.method_31481() || k.vis.method_37908() != rt.level()) {
            StyleUtil.removeFlier(k.vis);
            s.clacker = null;
            return;
        }
        // phaseT is raised before the phase logic runs, so the first return tick already counts as
        // 1.
        k.phaseT++;
        class_3218 level = rt.level();
        if (k.phase == 0) { // out - reverses on a hit, a wall or max range
            class_243 next = k.pos.method_1019(k.dir.method_1021(CLACKER_SPEED));
            class_1309 e = StyleUtil.sweep(rt, k.pos, next, 0.5, k.hit);
            // wall is the blocking point on this step, or null. With a wall 0.8 ahead, a target
            // centred 1.1 ahead still counts (1.1 <= 1.3), but one at 1.5 does not.
            class_243 wall = StyleUtil.wall(rt, k.pos, next);
            // targets only count if they stand no further than just past the wall
            if (e != null && (wall == null
                    || e.method_5829().method_1005().method_1022(k.pos) <= wall.method_1022(k.pos) + 0.5)) {
                k.hit.add(e.method_5628());
                // The position snaps to 0.4 short of the target's centre along the throw, so the
                // return leg starts just in front of the target.
                k.pos = e.method_5829().method_1005().method_1020(k.dir.method_1021(0.4));
                Hit h = Hit.of(rt.p, e, CLACKER_DMG).via(k.vis)
                        .stun(8).push(0.4).flags(2050);
                h.origin = k.pos;
                h.pushDir = k.dir;
                Combat.hit(StyleUtil.safe(h));
                rt.soundAt(k.pos, class_3417.field_14833, 0.4f, 2.0f);
                // The first target struck ends the outward leg; the whip back can strike others.
                k.phase = 1;
                k.phaseT = 0;
            } else if (wall != null || k.flown >= CLACKER_RANGE) {
                if (wall != null) {
                    // Stops 0.2 short of the wall point so the return leg starts in the open.
                    k.pos = wall.method_1020(k.dir.method_1021(0.2));
                }
                level.method_14199(class_2398.field_11205, k.pos.field_1352, k.pos.field_1351, k.pos.field_1350,
                        4, 0.1, 0.1, 0.1, 0.1);
                k.phase = 1;
                k.phaseT = 0;
            } else {
                // Range trace: flown is 9.6 after 8 steps, the ninth step makes 10.8, and the next
                // tick reverses. The outward leg covers at most 9 steps, 10.8 blocks.
                k.pos = next;
                k.flown += CLACKER_SPEED;
            }
        } else { // whipping home
            // The hand is recomputed every tick, so the clackers chase a moving user.
            class_243 home = hand(rt);
            class_243 to = home.method_1020(k.pos);
            double dist = to.method_1033();
            // Ends within 1.8 of the hand or after 60 return ticks. From 5 away: 3.5, then 2.0,
            // then 0.5, then removed on the next tick.
            if (dist <= 1.8 || k.phaseT > 60) {
                StyleUtil.removeFlier(k.vis);
                s.clacker = null;
                rt.sound(class_3417.field_24063, 0.6f, 1.6f);
                return;
            }
            // Each step is the remaining distance capped at 1.5, so the clackers never overshoot
            // the hand.
            class_243 next = k.pos.method_1019(to.method_1029().method_1021(Math.min(dist, CLACKER_BACK)));
            class_1309 e = StyleUtil.sweep(rt, k.pos, next, 0.45, k.hit);
            if (e != null) {
                k.hit.add(e.method_5628());
                Hit h = Hit.of(rt.p, e, CLACKER_BACK_DMG).via(k.vis)
                        .stun(5).push(0.3).flags(2050);
                h.origin = k.pos;
                // Pushes along this tick's return step, toward the user.
                h.pushDir = next.method_1020(k.pos);
                Combat.hit(StyleUtil.safe(h));
            }
            k.pos = next;
        }
        level.method_14199(GOLD, k.pos.field_1352, k.pos.field_1351, k.pos.field_1350,
                1, 0.05, 0.05, 0.05, 0.0);
        // The gold mote and the visual both follow pos whichever leg ran, except on the tick the
        // throw ends.
        StyleUtil.moveFlier(k.vis, k.pos);
    }

    /** Bubbles drift forward, arm after a beat, and burst on the first fighter touched; cutters fly straight and cut. */
    static void bubbleTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        // iterate a copy: bubbles are removed from the list mid-loop
        for (Bubble b : new ArrayList<>(s.bubbles)) {
            // Skips any bubble no longer in the live list by the time its turn comes.
            if (!s.bubbles.contains(b)) {
                continue;
            }
            // A removed visual, or one in another level, drops the bubble with no burst.
            if (b.vis.method_31481() || b.vis.method_37908() != level) {
                s.bubbles.remove(b);
                continue;
            }
            b.age++;
            if (b.cutter) {
                b.cutT++;
                class_243 next = b.pos.method_1019(b.vel);
                class_1309 e = StyleUtil.sweep(rt, b.pos, next, 0.45, null);
                // Uses the same rule as the clackers: a target counts only if its centre is at
                // most 0.5 past the wall point.
                class_243 wall = StyleUtil.wall(rt, b.pos, next);
                if (e != null && (wall == null
                        || e.method_5829().method_1005().method_1022(b.pos)
                        <= wall.method_1022(b.pos) + 0.5)) {
                    // Flags 3074 differ from the floating bubble's 2050, and the hit goes through
                    // StyleUtil.safe.
                    Hit h = Hit.of(rt.p, e, CUTTER_DMG).via(b.vis).stun(6).push(0.2)
                            .flags(3074);
                    h.origin = b.pos;
                    h.pushDir = b.vel;
                    Combat.hit(StyleUtil.safe(h));
                    pop(rt, b, true);
                    s.bubbles.remove(b);
                    continue;
                }
                // Age limits don't apply to cutters, only cutT: a cutter can make 16 steps of 1.4
                // before it pops on the 17th tick.
                if (wall != null || b.cutT > CUTTER_LIFE) {
                    pop(rt, b, true);
                    s.bubbles.remove(b);
                    continue;
                }
                b.pos = next;
            } else {
                // 2% decay a tick: 0.28 falls to about 0.19 after 20 ticks.
                b.vel = b.vel.method_1021(0.98);
                class_243 next = b.pos.method_1019(b.vel)
                        .method_1031(0, Math.sin(b.age * 0.25) * 0.02, 0);
                // bursts on a wall or at the end of its life
                if (StyleUtil.wall(rt, b.pos, next) != null || b.age > BUBBLE_LIFE) {
                    // A floating bubble also bursts here when past age 80, which is 4 s.
                    pop(rt, b, true);
                    s.bubbles.remove(b);
                    continue;
                }
                b.pos = next;
                // Armed bubbles glint at ages 10, 20, 30 and so on.
                if (b.age >= BUBBLE_ARM && (b.age - BUBBLE_ARM) % 10 == 0) {
                    level.method_14199(class_2398.field_11207, b.pos.field_1352, b.pos.field_1351 + 0.2,
                            b.pos.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
                }
                if (b.age >= BUBBLE_ARM) {
                    // Sweeps a short vertical column 0.35 above and below the bubble with radius
                    // 0.55, so it catches someone walking into it even though it barely moves.
                    class_1309 e = StyleUtil.sweep(rt, b.pos.method_1023(0, 0.35, 0),
                            b.pos.method_1031(0, 0.35, 0), 0.55, null);
                    if (e != null) {
                        Hit h = Hit.of(rt.p, e, BUBBLE_DMG).via(b.vis).stun(6).flags(2050);
                        h.origin = b.pos;
                        Combat.hit(h);
                        pop(rt, b, true);
                        s.bubbles.remove(b);
                        continue;
                    }
                }
            }
            // Only bubbles still alive after this tick reach here to move their visual.
            StyleUtil.moveFlier(b.vis, b.pos);
        }
    }

    /**
     * The visual is always removed; the bursts and sound are skipped when rt.p.method_14239() is
     * true. loud adds the sound, and clear and a new volley pass false.
     */
    static void pop(StandRuntime rt, Bubble b, boolean loud) {
        StyleUtil.removeFlier(b.vis);
        if (rt.p.method_14239()) {
            return;
        }
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11241, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350,
                6, 0.2, 0.2, 0.2, 0.02);
        level.method_14199(GOLD, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350,
                3, 0.15, 0.15, 0.15, 0.01);
        if (loud) {
            rt.soundAt(b.pos, class_3417.field_15065, 0.8f, 1.4f);
        }
    }

    /**
     * Options give each slot a range band, weight and condition. The custom rule below handles the
     * second BubbleLauncher press.
     */
    @Override public Playbook playbook() {
        // The Deep Breath option holds SIGNATURE for 17 ticks, inside the 14..20 perfect window,
        // and only when the meter is under 70 with no enemy within 5.
        return new Playbook("Breathe for Ripple between exchanges, poke with Zoom Punch and the"
                + " clackers, set bubbles and cut them loose at the target, stick to whoever"
                + " swings at it, then rush in with Sunlight Yellow Overdrive")
                .range(3.2).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.hold(Slot.HEAVY, 8).range(3, 5.8).weight(3).note("zoom punch at its long reach"))
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.2).weight(2).after(Slot.JAB, 14))
                .opt(Opt.hold(Slot.SIGNATURE, 17).range(5.5, 40).weight(3).noLos()
                        .when(c -> c.meter() < 70f && !c.threatened() && c.enemiesWithin(5) == 0).note("deep breath"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 9.5).lead(1.2).weight(4)
                        .when(c -> c.meter() >= CLACKER_COST && !clackersOut(c.rt)).note("clacker volley"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3.5, 9).weight(3)
                        .when(c -> c.meter() >= BUBBLE_COST && bubblesOut(c.rt) == 0).note("bubble launcher"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.2).weight(10)
                        .when(c -> c.meter() >= SYO_COST
                                && (c.targetHp() < 0.7f || c.targetStunned() || c.targetLockedFor(10)))
                        .note("sunlight yellow overdrive"))
                // Bubble Cutter: send floating bubbles at the target once they've drifted a while
                .custom(c -> {
                    // c.st() is cast to this kit's State, so the rule sees the live bubble list.
                    State s = (State) c.st();
                    // Needs bubbles out, a target in line of sight and the target no farther than
                    // 14 blocks.
                    if (s.bubbles.isEmpty() || c.target == null || !c.los || c.dist > CUTTER_RANGE) {
                        return false;
                    }
                    // A volley spawns all its bubbles on one tick and followUp converts them
                    // together, so the first bubble's age and cutter flag stand for the whole
                    // group. Fourteen ticks in, the NPC faces the target and asks for the
                    // SPECIAL_2 follow-up.
                    if (s.bubbles.get(0).age >= 14 && !s.bubbles.get(0).cutter) {
                        c.lookAtTarget();
                        c.followUp(Slot.SPECIAL_2);
                        return true;
                    }
                    return false;
                });
    }

    // ========================================================
    // Moves
    // ========================================================

    /** Jab: a chain of three Ripple punches. */
    static final class RippleJabs extends ChainJab {
        /**
         * The three strikes rise in damage, stun and push. The +3 Ripple and undead bonus named in
         * the info come from onDealtHit and onOutgoing, not from the strikes.
         */
        RippleJabs() {
            super("Ripple Jabs", 3, 5,
                    Strike.of(1.9f).reach(3).stun(6).push(0.3).sound(class_3417.field_14840, 1.4f),
                    Strike.of(2.0f).reach(3).stun(7).push(0.3).sound(class_3417.field_14840, 1.3f),
                    Strike.of(2.5f).reach(3).stun(10).push(0.9).sound(class_3417.field_14999, 1.2f));
            info("3 Ripple-charged punches, 1.9 / 2.0 / 2.5 dmg, 3 reach (+3 Ripple a hit; x1.5 on undead mobs)");
        }
    }

    /** Heavy: a charged punch whose reach and damage grow with the hold; a full charge cracks guard. */
    static final class ZoomPunch extends ChargedStrike {
        /**
         * The first strike is the uncharged end and the second the full charge at ZOOM_CHARGE
         * ticks. Only the second carries flags(8), which the info calls guard-cracking.
         */
        ZoomPunch() {
            super("Zoom Punch", 80, ZOOM_CHARGE,
                    Strike.of(3f).reach(4.5).radius(0.6).stun(10).push(0.6),
                    Strike.of(4.4f).reach(6).radius(0.6).stun(14).push(1.1, 0.15).flags(8));
            stamina = 10;
            info = "Hold up to 8 ticks: the arm shoots out - 3 dmg at 4.5 reach up to 4.4 dmg at 6 reach; a full charge cracks guard";
        }
    }

    /**
     * Signature: hold to breathe in, let go inside the timing window for
     * Ripple and a heal. Held too long, the user runs out of breath.
     */
    static final class DeepBreath extends Move {
        /**
         * A self-only hold move. Its tier is settled in resolve from the tick the key is let go.
         */
        DeepBreath() {
            super("Deep Breath", 50);
            selfOnly = true;
            input = "hold";
            info = "Hold Z and let go when the ring turns gold (0.7-1 s in): PERFECT +"
                    + (int) PERFECT_GAIN + " Ripple and heals " + (int) PERFECT_HEAL
                    + "; early +" + (int) GOOD_GAIN + " and heals " + (int) GOOD_HEAL
                    + " (or +" + (int) SHALLOW_GAIN + " if very early); held past 1.3 s you're out of breath"
                    + " (nothing, 15 stamina). You walk at 60% while breathing and a hit wastes it."
                    + " Breath fills Ripple only up to " + (int) BREATH_CAP;
        }

        /**
         * Resetting ActionData clears fired from an earlier use, so this breath can resolve. Cue
         * 1100 starts with values 14 and 7; end sends it again with zeros.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(16);
            rt.sound(class_3417.field_14726, 0.8f, 0.7f);
            StyleUtil.cue(rt.p, 1100, 14.0, 7.0, 0, -1);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Once resolved, the action runs 4 more ticks past firedAt and then ends.
            if (d.fired) {
                return t < d.firedAt + 4;
            }
            // a widening ring of gold particles around the feet while breathing in
            if (t % 3 == 0) {
                class_243 f = rt.p.method_19538();
                // Every third tick draws six motes 60 degrees apart, turning 0.2 rad a tick. The
                // radius cycles through 0.6, 0.96 and 1.32 because only ticks divisible by 3 draw.
                double radius = 0.6 + (t % 9) * 0.12;
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3 + t * 0.2;
                    rt.level().method_14199(GOLD,
                            f.field_1352 + Math.cos(ang) * radius, f.field_1351 + 0.1,
                            f.field_1350 + Math.sin(ang) * radius, 1, 0, 0, 0, 0);
                }
            }
            // The pitch cue marks the start of the perfect window.
            if (t == BREATH_PEAK) {
                rt.sound(class_3417.field_14725.comp_349(), 0.6f, 1.6f);
            }
            // Past tick 26, the breath resolves as out of breath even with the key still held.
            if (t > BREATH_OVER) { // held too long: out of breath
                resolve(rt, d, t);
                return true;
            }
            // key let go: resolve the breath
            if (!rt.isHeld(Key.SIGNATURE) && t >= 2) {
                resolve(rt, d, t);
            }
            return true;
        }

        /**
         * Resolves with the release tick if tick hasn't already done so; fired keeps the two paths
         * from both paying.
         */
        @Override public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                resolve(rt, d, t);
            }
        }

        /**
         * tick and release both call this, and it sets fired first. Examples with 70 Ripple:
         * release at 17 is perfect, and capGain cuts +20 to 10 plus a heal of 3. At 10 it is good,
         * +10 and a heal of 1. At 5 it is shallow, +4 and no heal.
         */
        static void resolve(StandRuntime rt, ActionData d, int t) {
            d.fired = true;
            d.firedAt = rt.actionT;
            State s = (State) rt.st();
            // Out of breath gives no Ripple: it drains 15 stamina, calls recover(10) and returns
            // before the closing sound.
            if (t > BREATH_OVER) {
                // out of breath - costs stamina and recovery
                rt.drainStamina(15);
                rt.recover(10);
                rt.sound(class_3417.field_15205, 0.6f, 1.2f);
                StyleUtil.prompt(rt.p, 4, 30);
                return;
            }
            if (t >= BREATH_PEAK && t <= BREATH_PERFECT_END) {
                // perfect breath - full gain and a heal
                rt.addResource(capGain(rt, PERFECT_GAIN));
                Status.heal(rt.p, PERFECT_HEAL);
                // Only perfect and good breaths stamp the SIGNATURE slot with now.
                rt.slotEffectAt[Slot.SIGNATURE.ordinal()] = rt.now();
                // a perfect breath restores a broken rhythm
                s.rhythmBrokenUntil = Math.min(s.rhythmBrokenUntil, rt.now());
                rt.sound(class_3417.field_14891, 0.6f, 1.8f);
                class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
                rt.level().method_14199(SUN, f.field_1352, f.field_1351 + 0.4, f.field_1350,
                        14, 0.4, 0.3, 0.4, 0.02);
                StyleUtil.prompt(rt.p, 1, 30);
            } else if (t >= BREATH_GOOD_FROM) {
                // good breath - smaller gain and heal
                rt.addResource(capGain(rt, GOOD_GAIN));
                Status.heal(rt.p, GOOD_HEAL);
                rt.slotEffectAt[Slot.SIGNATURE.ordinal()] = rt.now();
                StyleUtil.prompt(rt.p, 2, 30);
            } else {
                // shallow breath - a little Ripple, no heal
                rt.addResource(capGain(rt, SHALLOW_GAIN));
                StyleUtil.prompt(rt.p, 3, 30);
            }
            // Plays for the perfect, good and shallow tiers; the out-of-breath path has already
            // returned.
            rt.sound(class_3417.field_14726, 0.8f, 1.3f);
        }

        /**
         * If the action ends before any resolve, for example when interrupted, fired is set and
         * the rhythm breaks for 30 ticks. Cue 1100 is sent with zeros whatever the outcome.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                d.fired = true;
                breakRhythm(rt, (State) rt.st()); // the breath never resolved: the rhythm breaks
            }
            StyleUtil.cue(rt.p, 1100, 0, 0, 0, -1);
        }

        /**
         * Bit 4 is set only while Deep Breath runs, so the timing hint replaces the name just
         * then.
         */
        @Override public String label(int hudFlags) {
            return (hudFlags & 4) != 0 ? "Let go on gold!" : name;
        }
    }

    /** Special 1: throw Ripple clackers on a string that fly out and whip back to the hand. */
    static final class ClackerVolley extends Move {
        /**
         * stamina 6 and resourceCost 10. The info string reuses the constants, so the quoted
         * damage follows them.
         */
        ClackerVolley() {
            super("Clacker Volley", 70);
            stamina = 6;
            resourceCost = CLACKER_COST;
            info = (int) CLACKER_COST + " Ripple: Ripple-charged clackers on a string fly "
                    + (int) CLACKER_RANGE + " blocks: " + (int) CLACKER_DMG
                    + " dmg, " + 8 + " stun, then whip back to your hand and crack anyone in the way ("
                    + CLACKER_BACK_DMG + "). Steel carries the ripple";
        }

        /**
         * Refuses while a throw is out or the meter is short. Each refusal sets its own short
         * cooldown on SPECIAL_1, 6 or 10.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).clacker != null) {
                rt.deny("The clackers are still out");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_1, 6);
                return false;
            }
            if (rt.resource < CLACKER_COST) {
                rt.deny("Needs " + (int) CLACKER_COST + " Ripple");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_1, 10);
                return false;
            }
            return true;
        }

        /**
         * Five-tick windup; the throw itself happens in tick at t == 5.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.windup(5);
            rt.anim(8);
            rt.sound(class_3417.field_24062, 0.8f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                State s = (State) rt.st();
                // Both checks run again because state can change during the windup. Returning
                // false ends the action with nothing thrown and nothing spent.
                if (s.clacker != null || !rt.spendResource(CLACKER_COST)) {
                    return false; // already out, or not enough Ripple
                }
                // Starts 0.6 along the look from a point 0.25 below rt.p.method_33571(). The look
                // direction becomes the throw's fixed dir.
                class_243 from = rt.p.method_33571().method_1031(0, -0.25, 0)
                        .method_1019(rt.look().method_1021(0.6));
                s.clacker = new Clacker(StyleUtil.flier(rt, "hamon_clackers", from, 1f),
                        from, rt.look().method_1029());
                rt.sound(class_3417.field_15001.comp_349(), 0.7f, 1.7f);
            }
            // The action itself ends at tick 10; the clackers keep flying under clackerTick after
            // that.
            return t < 10;
        }

        /**
         * Greys the slot on the HUD while bit 8 says a throw is out.
         */
        @Override public boolean hudUsable(int hudFlags) {
            return (hudFlags & 8) == 0;
        }
    }

    /**
     * Bubble Launcher + CUTTER: five bubbles drift ahead; a second press
     * sends every floating bubble at your aim spot as a blade.
     */
    static final class BubbleLauncher extends Move {
        /**
         * stamina 8 and resourceCost 20. The info's 4 s and 0.5 s are BUBBLE_LIFE and BUBBLE_ARM
         * at 20 ticks a second.
         */
        BubbleLauncher() {
            super("Bubble Launcher", 120);
            stamina = 8;
            resourceCost = BUBBLE_COST;
            info = (int) BUBBLE_COST + " Ripple: blow 5 Ripple bubbles that drift ahead for 4 s; from 0.5 s"
                    + " on (once armed, they glint), each bursts on whoever touches it ("
                    + (int) BUBBLE_DMG + " dmg, 6 stun). Press G"
                    + " again while they float: BUBBLE CUTTER - every bubble flattens into a spinning blade and flies at your aim (" + (int) CUTTER_RANGE + " blocks, " + CUTTER_DMG
                    + " dmg each, cuts strings)";
        }

        /**
         * Turns every floating bubble into a cutter aimed at the point where the look ray meets a
         * block within 14, or at the ray's far end. It does nothing and returns false with no
         * bubbles, while rt.busy(), or when every bubble is already a cutter.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.bubbles.isEmpty()) {
                return false;
            }
            if (rt.busy()) {
                return false;
            }
            class_243 eye = rt.p.method_33571();
            // field_1333 is the ray result RippleClimb also treats as no wall; in that case the
            // aim is the far end of the look.
            class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(), CUTTER_RANGE, rt.p);
            class_243 aim = r.method_17783() == class_239.class_240.field_1333
                    ? eye.method_1019(rt.look().method_1021(CUTTER_RANGE)) : r.method_17784();
            int n = 0;
            for (Bubble b : s.bubbles) {
                // Cutters already flying keep their course and are not counted in n.
                if (b.cutter) {
                    continue;
                }
                b.cutter = true;
                b.cutT = 0;
                // aim at the spot; a bubble already on it flies along the look
                class_243 d = aim.method_1020(b.pos);
                b.vel = (d.method_1027() < 1e-4 ? rt.look() : d.method_1029()).method_1021(CUTTER_SPEED);
                // swap the bubble's visual for the cutter
                StyleUtil.removeFlier(b.vis);
                // The Bubble keeps its list slot, pos and age. Only its visual and motion change,
                // and bubbleTick takes the cutter branch from the next tick.
                b.vis = StyleUtil.flier(rt, "hamon_bubble_cutter", b.pos, 1f);
                n++;
            }
            // n == 0 means nothing changed, so no animation, recovery or sound plays.
            if (n == 0) {
                return false;
            }
            // After the flick comes recover(4). This path spends no Ripple.
            rt.anim(11); // the flick that sends them
            rt.recover(4);
            rt.sound(class_3417.field_14706, 0.8f, 1.8f);
            return true;
        }

        /**
         * Only the price is checked. Bubbles already out don't block a new volley, which pops
         * them.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < BUBBLE_COST) {
                rt.deny("Needs " + (int) BUBBLE_COST + " Ripple");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_2, 10);
                return false;
            }
            return true;
        }

        /**
         * Six-tick windup; the volley is blown at t == 6.
         */
        @Override public boolean start(StandRuntime rt) {
            rt.windup(6);
            rt.anim(7);
            rt.sound(class_3417.field_19195, 0.8f, 1.4f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                State s = (State) rt.st();
                // Ripple is taken here. If that fails the action ends and the old bubbles stay.
                if (!rt.spendResource(BUBBLE_COST)) {
                    return false;
                }
                for (Bubble b : s.bubbles) { // a new volley pops the old bubbles
                    pop(rt, b, false);
                }
                s.bubbles.clear();
                // A horizontal side vector perpendicular to the flat look, the same construction
                // hand uses, spreads the row sideways.
                class_243 look = rt.look().method_1029();
                class_243 right = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
                class_243 base = rt.p.method_33571().method_1031(0, -0.3, 0).method_1019(look.method_1021(1.5));
                for (int i = 0; i < BUBBLES; i++) {
                    // Side offsets (i - 2) * 0.45 give -0.9, -0.45, 0, 0.45 and 0.9 for the five
                    // bubbles.
                    double side = (i - (BUBBLES - 1) / 2.0) * 0.45;
                    // Even-numbered bubbles sit 0.25 up and odd ones 0.15 down, so the row
                    // zigzags.
                    double up = (i % 2 == 0 ? 0.25 : -0.15);
                    class_243 at = base.method_1019(right.method_1021(side)).method_1031(0, up, 0);
                    // Velocity mirrors the offsets: the outer bubble at side -0.9 and up 0.25 gets
                    // -0.036 sideways and +0.0075 upward on top of 0.28 forward, so the row slowly
                    // widens.
                    class_243 vel = look.method_1021(BUBBLE_SPEED)
                            .method_1019(right.method_1021(side * 0.04)) // slow fan
                            .method_1031(0, up * 0.03, 0);              // drift up or down slightly
                    s.bubbles.add(new Bubble(StyleUtil.flier(rt, "hamon_bubble", at, 1f), at, vel));
                }
                StyleUtil.prompt(rt.p, 5, 40);
            }
            // After the volley the action lasts until tick 12.
            return t < 12;
        }

        /**
         * With bit 1 set the same key reads as the cutter, which followUp performs.
         */
        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Bubble Cutter" : name;
        }

        /**
         * Shows no price while bubbles are out; followUp spends nothing.
         */
        @Override public float hudCost(int hudFlags, int extra) {
            return (hudFlags & 1) != 0 ? 0 : BUBBLE_COST;
        }
    }

    /** Sticky Ripple: the next incoming (not bind/ultimate/DOT) is halved and de-knocked and sticks a close attacker to you. */
    static final class StickyRipple extends Move {
        /**
         * The 14 in the info matches the whiff recovery in tick, and STICK_ROOT / 20.0 prints 0.8.
         */
        StickyRipple() {
            super("Sticky Ripple", 100);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and can't knock you"
                    + " back, and an attacker within 4 blocks sticks to you: rooted " + (STICK_ROOT / 20.0) + " s and shocked ("
                    + STICK_SHOCK + "). Whiff = " + 14 + " recovery";
        }

        /**
         * Opens a 10-tick window measured in rt.now() ticks. The ActionData flag starts false and
         * is set by onIncoming when a hit is countered.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt); // flag = stuck the attacker
            ((State) rt.st()).stickyUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_21073, 1f, 1.2f);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.05, f.field_1350,
                    10, 0.5, 0.02, 0.5, 0.01);
            return true;
        }

        /**
         * Trace: with no counter the action runs through tick 10, then at tick 11 adds recover(14)
         * and ends. After a counter the flag keeps it running through tick 12, with no whiff cost.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            return t <= 10 || d.flag && t < 13;
        }

        /**
         * Closes the window however the action ends, on top of onIncoming's own check that
         * StickyRipple is still the current action.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).stickyUntil = 0;
        }
    }

    /** Ripple Climb: facing a wall within 1.5 = run up it (about 5 blocks); else a glide in your move direction (or facing when still). No fall damage for 2.5 s. */
    static final class RippleClimb extends Move {
        /**
         * stamina 10. The info string states the climb height and glide length only as
         * approximations.
         */
        RippleClimb() {
            super("Ripple Climb", 70);
            stamina = 10;
            info = "Facing a wall within 1.5 blocks: run straight up it (about 5 blocks). Otherwise a 5-block glide the way you're moving"
                    + " (forward if standing still). No fall damage for 2.5 s after";
        }

        /**
         * Picks its branch from a block ray of 1.5 along the flat look, cast from 1.0 above the
         * rt.p.method_19538() position.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 chest = rt.p.method_19538().method_1031(0, 1.0, 0);
            class_3965 r = Hitbox.blockRay(rt.level(), chest, rt.flatLook(), 1.5, rt.p);
            class_243 f = rt.p.method_19538();
            if (r.method_17783() != class_239.class_240.field_1333) { // the wall climb
                // Wall climb: a strong upward velocity of 1.05 with a slight 0.12 lean into the
                // wall.
                rt.velocity(new class_243(rt.flatLook().field_1352 * 0.12, 1.05, rt.flatLook().field_1350 * 0.12));
                rt.anim(24);
                rt.level().method_14199(GOLD, r.method_17784().field_1352, r.method_17784().field_1351,
                        r.method_17784().field_1350, 10, 0.2, 0.6, 0.2, 0.02);
                rt.sound(class_3417.field_15180, 1f, 1.3f);
            } else { // the ripple glide, in your move direction (facing when standing still)
                // moveVec may be null, and its vertical part is dropped.
                class_243 v = rt.moveVec == null ? class_243.field_1353
                        : new class_243(rt.moveVec.field_1352, 0.0, rt.moveVec.field_1350);
                // A near-zero move, with squared length up to 1e-3, falls back to the flat look.
                class_243 dir = v.method_1027() > 1.0E-3 ? v.method_1029() : rt.flatLook();
                // The glide pushes 1.05 horizontally with a small 0.2 lift.
                rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
                rt.anim(20);
                rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.1, f.field_1350,
                        8, 0.3, 0.05, 0.3, 0.02);
                rt.sound(class_3417.field_14876, 0.4f, 1.8f);
            }
            // field_6017 is zeroed at once; tick keeps zeroing it until softUntil, now + 50 ticks
            // (2.5 s).
            rt.p.field_6017 = 0f;
            ((State) rt.st()).softUntil = rt.now() + 50;
            return false;
        }
    }

    /** Sunlight Yellow Overdrive: a charge, a short lunge into a rush of punches, then the finisher. */
    static final class Overdrive extends Move {
        /**
         * Hits at ticks 12, 14 and so on up to 24, seven in all, 4.2 damage before any undead
         * bonus.
         */
        static final Strike RUSH = Strike.of(0.6f).reach(3.2).radius(0.9).stun(6).push(0.10).flags(2112)
                .sound(class_3417.field_14625, 1.6f);
        /**
         * Lands at tick 26. With the rush it totals 8.2, or 12.3 on undead at x1.5.
         */
        static final Strike FINISH = Strike.of(4).reach(3.4).radius(1).stun(16).push(1.6, 0.3).flags(64)
                .sound(class_3417.field_14999, 0.8f);

        Overdrive() {
            super("Sunlight Yellow Overdrive", 40 * 20);
            stamina = 15;
            resourceCost = SYO_COST;
            info = (int) SYO_COST + " Ripple: a " + SYO_WINDUP + "-tick charge (a label over you), a short lunge, then 7 Ripple punches ("
                    + SYO_TICK_DMG + " each) and the overdrive blow (" + (int) SYO_FINISH_DMG + " dmg, big knockback): "
                    + "8.2 dmg in all, x" + UNDEAD_MULT + " on undead mobs. Guard blocks it; a hit during the charge stops"
                    + " it and gives the Ripple back";
        }

        /**
         * Only the price is checked; a short cooldown of 20 follows a refusal.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SYO_COST) {
                rt.deny("Needs " + (int) SYO_COST + " Ripple");
                StyleUtil.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        /**
         * Unlike the clackers and bubbles, Ripple is paid at start, before the charge. end refunds
         * it if the charge is interrupted.
         */
        @Override public boolean start(StandRuntime rt) {
            if (!rt.spendResource(SYO_COST)) {
                return false;
            }
            ActionData.reset(rt);
            rt.windup(SYO_WINDUP);
            rt.anim(19);
            rt.sound(class_3417.field_14703, 1f, 1.6f);
            StyleUtil.showOthers(rt.p, K_SYO, "SUNLIGHT YELLOW OVERDRIVE", 0xFFFFC94A, 30);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            // Ticks 0 to 9 draw three SUN motes 120 degrees apart on a 1-block circle, turning 0.6
            // rad and rising 0.05 a tick.
            if (t < SYO_WINDUP) { // the gathering - a rising gold spiral
                class_243 f = rt.p.method_19538();
                double spin = t * 0.6;
                for (int i = 0; i < 3; i++) {
                    double ang = spin + i * Math.PI * 2 / 3;
                    level.method_14199(SUN, f.field_1352 + Math.cos(ang) * 1.0,
                            f.field_1351 + 0.1 + t * 0.05, f.field_1350 + Math.sin(ang) * 1.0,
                            1, 0, 0, 0, 0);
                }
                return true;
            }
            // fired marks that the charge finished; end reads it to decide the refund.
            if (t == SYO_WINDUP) {
                d.fired = true;
                // the lunge
                rt.velocity(new class_243(rt.flatLook().field_1352 * 0.9, 0.05, rt.flatLook().field_1350 * 0.9));
                rt.anim(5);
                StyleUtil.cue(rt.p, 1101, 1.0, 0, 0, -1);
                StyleUtil.prompt(rt.p, 12, 30);
                rt.sound(class_3417.field_14931, 0.5f, 1.8f);
            }
            // (t - 10) even and between 1 and 14 picks ticks 12 through 24, seven rush hits.
            if (t > SYO_WINDUP && t <= SYO_WINDUP + 14 && (t - SYO_WINDUP) % 2 == 0) {
                RUSH.hit(rt);
                class_243 p = rt.p.method_33571().method_1019(rt.look().method_1021(2)).method_1031(0, -0.3, 0);
                sparks(level, p, 3);
            }
            // 16 ticks after the lunge; the rush has ended at tick 24.
            if (t == SYO_WINDUP + 16) { // the finisher
                rt.anim(4);
                FINISH.hit(rt);
                class_243 p = rt.p.method_33571().method_1019(rt.look().method_1021(2.2));
                level.method_14199(SUN, p.field_1352, p.field_1351, p.field_1350,
                        30, 0.4, 0.4, 0.4, 0.08);
                rt.sound(class_3417.field_15152.comp_349(), 0.4f, 1.8f);
            }
            // The last tick run is 35; the 10 ticks after the finisher are follow-through.
            return t < SYO_WINDUP + 26;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Only an interrupted action that never reached tick 10 refunds. The refund goes
            // through addResource, not capGain, and the label over others is cleared in every
            // case.
            if (!d.fired && interrupted) {
                rt.addResource(SYO_COST); // a hit during the charge gives the Ripple back
            }
            StyleUtil.clearOthers(rt.p, K_SYO);
        }
    }
}
