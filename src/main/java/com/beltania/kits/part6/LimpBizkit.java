/*
 * Runs a summoner kit whose invisible zombies hunt the owner's enemies and are paid for with a
 * resource called Rot, which is earned from landed blows and from nearby deaths. Per-owner data
 * sits in a State object that every helper reaches through rt.st(). Each tick, tick() walks the
 * zombie list, moving them, starting growls and landing claws. The same pass drains hound latches,
 * lets the HUNTED mark fade, scans for deaths every 10 ticks to leave graves, and fires a pending
 * Graveyard. The moves only change that State (raise a zombie, set hunted, arm guardUntil or
 * ultAt), and tick() turns those changes into behaviour over the following ticks.
 */
package com.beltania.kits.part6;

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
import com.beltania.registry.ModEntities;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * Limp Bizkit: raises invisible zombies that hunt enemies, fed by Rot gathered from the dead.
 */
public class LimpBizkit extends StandKit {
    static final class_2390 ROT = new class_2390(new Vector3f(0.55f, 0.62f, 0.32f), 0.6f);
    /**
     * Particle used for every blood burst: struck zombies, landed claws and the latch bleed.
     */
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.62f, 0.04f, 0.06f), 0.8f);
    /**
     * One attribute-modifier id, so the slow added by a hound bite can be cleared by the same key
     * in unlatch, in the latch expiry and in onRemove.
     */
    static final class_2960 LATCH_ID = BatchCUtil.id("limp_bizkit_latch");
    /**
     * Tag keys: each kind of floating label on an entity is shown and cleared under its own key,
     * so clearing one leaves the others in place.
     */
    static final String K_Z = "lb_zombie", K_HUNT = "lb_hunt", K_LATCH = "lb_latch", K_ULT = "lb_ult", K_GRAB = "lb_grab";

    static final int MAX_ZOMBIES = 3;
    /**
     * The cap raise() checks on all non-dead zombies, hounds and graveyard zombies included. With
     * three regulars and three graveyard zombies up, a hound cannot be raised.
     */
    static final int MAX_ALL = MAX_ZOMBIES * 2;     // + the graveyard's extras
    static final int RISE = 14;                     // 0.7 s telegraph before a zombie stands up
    /**
     * Lifetimes are in ticks counted from birth, at 20 per second: 280 is 14 s, 200 is 10 s and
     * 120 is 6 s.
     */
    static final int ZOMBIE_LIFE = 280;
    static final int ULT_ZOMBIE_LIFE = 200;
    static final int HOUND_LIFE = 120;
    static final int REVEAL = 60;                   // a claw or a struck blow outlines it (3 s)
    static final int CLAW_EVERY = 30;               // ~1.5 s between attacks, after the wind-up growl
    static final int CLAW_WIND = 6;                 // growl pose, then the hit lands
    static final int GRAVE_LIFE = 1200;             // 60 s
    static final int ULT_WARN = 14;                 // 0.7 s visible windup for the graveyard
    static final double ULT_R = 4.0;

    /**
     * Stun ticks passed to Hit.stun for a zombie claw and for a hound bite.
     */
    static final int CLAW_STUN = 4;
    static final int BITE_STUN = 8;

    /**
     * An invisible undead figure. Each counted blow lowers hitsLeft; `onStruck2` handles the rest (outline, blood, downed at 0 hits).
     */
    static final class Zombie extends SandFigureEntity {
        /**
         * Blows still needed to drop it. raise() resets this to 1 for a hound, 4 for a grave-born
         * zombie and 3 otherwise.
         */
        int hitsLeft = 3;
        /**
         * dead is set only by layToRest and is final. The list entry is pruned on the next kit
         * tick, so every count that reads the list skips dead ones itself.
         */
        boolean hound, fromUlt, fresh, dead;
        /**
         * Absolute ticks from StandManager.now()/rt.now(): rising ends at riseUntil, the kit lays
         * it to rest at dieAt, and the outline lasts until revealUntil.
         */
        int bornAt, riseUntil, dieAt, revealUntil;
        /**
         * clawAt is -1 while no growl is pending, otherwise the tick its claw resolves. nextClaw
         * is the earliest tick a new growl may start. lastStruck starts far in the past so the
         * very first blow passes the 6-tick gate.
         */
        int lastStruck = -1000, nextClaw, clawAt = -1;
        class_1309 aim;                 // a specific prey override (taxidermy hound runs at one target)
        Runnable onStruck2;

        Zombie(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 src, float amount) {
            // Returns false on every path. A counted blow changes only hitsLeft and runs
            // onStruck2, and it is ignored when field_9236 is set, when the figure is removed or
            // when it is already dead.
            if (method_37908().field_9236 || method_31481() || dead) return false;
            class_1297 by = src.method_5529();
            if (!(by instanceof class_1309 a) || by.method_5628() == ownerId() || by instanceof SandFigureEntity) return false;  // only living outsiders count, not his fighter or his own kind
            if (!Hitbox.valid(a, this)) return false;
            int now = StandManager.now();
            if (now - lastStruck < 6) return false;       // one blow every 0.3 s at the most
            // Stamped before the decrement, so a second blow within 6 ticks is dropped even if the
            // first one took hitsLeft to zero.
            lastStruck = now;
            hitsLeft--;
            if (onStruck2 != null) onStruck2.run();
            return false;
        }

        @Override
        public void method_5773() {
            life = 1_000_000;   // the kit decides when it goes, not the figure's own lifetime
            super.method_5773();
        }

        @Override
        public boolean method_5810() {
            return false;
        }
    }

    static final class Grave {
        /**
         * A spot where something died near the owner. until is the tick it expires. Raising on one
         * within 3 uses it up for a cheaper, sturdier zombie.
         */
        final class_243 pos;
        final int until;

        Grave(class_243 pos, int until) {
            this.pos = pos;
            this.until = until;
        }
    }

    static final class State {
        /**
         * Zombies in creation order, hounds and graveyard zombies included. raise() relies on this
         * order to find the oldest regular one to lay to rest.
         */
        final List<Zombie> zombies = new ArrayList<>();
        final List<Grave> graves = new ArrayList<>();
        final Map<class_1309, class_243> watched = new IdentityHashMap<>();   // nearby living things and their last position - a death there leaves a grave
        /**
         * The fighter every zombie prefers while now < huntUntil. tick() nulls it once the time
         * passes or it is no longer alive.
         */
        class_1309 hunted;
        int huntUntil;
        final Map<class_1309, Integer> latched = new IdentityHashMap<>();  // entity -> until
        int guardUntil;                                                    // dead weight window
        class_243 ultAt;                                                   // graveyard: centre of the ring
        int ultAtTick;
        /**
         * Enemies that were shown the Graveyard warning, kept so the tag can be cleared when the
         * grab fires, the cast is cut short or the kit is removed.
         */
        final List<class_1309> warned = new ArrayList<>();
    }

    public LimpBizkit() {
        super("limp_bizkit", "Limp Bizkit");
        rig = RigFamily.HUMANOID;
        // Palette and resource colour are plain RGB/ARGB ints for the kit's display.
        palette = new int[]{0xC8D6DA, 0x8E1116, 0x5A0C10, 0xE6FFF4};
        resourceName = "Rot";
        resourceColor = 0xFF9DB86A;
        resourceHow = "Rot comes from the dead: +4 per zombie claw that lands, +3 per blow of yours that lands, +25 when anything dies within 24 (it leaves a fresh grave). Spend it on Raise the Dead (25, 12 on a grave), Taxidermy Hound (15) and Graveyard (60).";
        role = "Invisible summoner";
        canonStats = "-BBACE";
        user = "Sports Maxx";
        part = 6;
        plan = "Raise invisible zombies where they'll walk, set them on one fighter and let them claw while you stay just out of reach; anything that dies near you comes back up for you.";
        extraName = "Dead";

        set(Slot.JAB, new DeadHands());
        set(Slot.HEAVY, new GraveHand());
        set(Slot.SIGNATURE, new RaiseTheDead());
        set(Slot.SPECIAL_1, new SicEm());
        set(Slot.SPECIAL_2, new TaxidermyHound());
        set(Slot.DEFENSIVE, new DeadWeight());
        set(Slot.MOBILITY, new DeadRinger());
        set(Slot.ULTIMATE, new Graveyard());
    }

    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Rot the kit starts with: enough for one full-price Raise the Dead (25) plus a hound (15).
     */
    @Override
    public float startResource() {
        return 40;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Graveyard zombies count here but hounds do not. Unlike risen(), this does not check
        // whether the figure has been removed.
        State s = (State) rt.st();
        int n = 0;
        for (Zombie z : s.zombies) if (!z.hound && !z.dead) n++;
        return n;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // a zombie close enough to swap with - Dead Ringer shows "Grave Step" otherwise
        return nearestZombie(rt, 12, true) != null ? 1 : 0;
    }

    // --- helpers ---

    static int risen(Ctx c) {
        // Counts live regular and graveyard zombies for the playbook. Entries marked dead or
        // removed but not yet pruned by tick() are skipped.
        State s = (State) c.st();
        int n = 0;
        for (Zombie z : s.zombies) if (!z.hound && !z.dead && !z.method_31481()) n++;
        return n;
    }

    static boolean hunting(Ctx c) {
        // True only while the current target is the one being hunted and its timer runs, so "sic
        // 'em" is re-offered when the mark expires or the target changes.
        State s = (State) c.st();
        return s.hunted == c.target && c.now < s.huntUntil;
    }

    // --- playbook ---

    @Override
    public Playbook playbook() {
        // Describes how an AI-controlled owner plays the kit: option ranges in blocks, weights and
        // conditions, plus one custom step that places zombies itself.
        return new Playbook(
                "Raise zombies in front of them, sic them on the fighter, and stay just out of reach poking with grave hands and the hound; swap with a zombie when cornered, and open the graveyard once the dead are already on them")
                .range(4)
                .mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2f))
                .opt(Opt.tap(Slot.HEAVY).range(1.5, 7).feet().weight(3f).note("grave hand"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 22).weight(5f)
                        .when(c -> risen(c) > 0 && !hunting(c)).note("sic 'em"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 15).weight(4f)
                        .when(c -> c.meter() >= 20).note("hound"))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 11).weight(10f).when(c ->
                        risen(c) > 0 && c.targetHp() < 0.65f || c.targetLockedFor(14)))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                // keep up to three zombies risen, raised between us and the target
                .custom(c -> {
                    State s = (State) c.st();
                    // Raises only when idle, under three zombies, with the slot ready and 25 Rot
                    // in hand, the full price even if a grave ends up being used.
                    if (c.busy()) return false;
                    if (risen(c) < MAX_ZOMBIES && c.ready(Slot.SIGNATURE) && c.meter() >= 25
                            && c.distFeet() < 12) {
                        // Horizontal vector from us to the target. dir falls back to +Z when the
                        // two stand almost on top of each other, so that method_1029 is never
                        // applied to a near-zero vector.
                        class_243 to = c.target.method_19538().method_1020(c.me.method_19538()).method_18805(1, 0, 1);
                        class_243 dir = to.method_1027() < 1e-4 ? new class_243(0, 0, 1) : to.method_1029();
                        // a little short of the target, on our side
                        class_243 at = c.target.method_19538().method_1020(dir.method_1021(Math.min(2.0, c.distFeet() * 0.4)));
                        // a grave close to us is cheaper: raise on it
                        for (Grave g : s.graves) if (g.pos.method_1022(c.me.method_19538()) < 9) {
                            at = g.pos;
                        }
                        c.tapAt(Slot.SIGNATURE, at);
                        return true;
                    }
                    return false;
                });
    }

    // --- internals ---

    static boolean enemy(StandRuntime rt, class_1309 e) {
        // An enemy is anyone other than the owner who is not a teammate and passes
        // BatchCUtil.fighter.
        return e != rt.p && !BatchCUtil.teammate(rt.p, e) && BatchCUtil.fighter(e);
    }

    /**
     * Finds the closest risen regular zombie within r of the owner. Hounds and zombies still
     * rising are skipped. bd starts at r squared and shrinks with each closer find, so method_5858
     * values are compared squared. With needLos a zombie also needs a clear line from the owner's
     * eyes.
     */
    static Zombie nearestZombie(StandRuntime rt, double r, boolean needLos) {
        State s = (State) rt.st();
        Zombie best = null;
        double bd = r * r;
        for (Zombie z : s.zombies) {
            if (z.dead || z.method_31481() || z.hound || rt.now() < z.riseUntil) continue;
            double d = z.method_5858(rt.p);
            if (d > bd || needLos && !Hitbox.los(rt.level(), rt.p.method_33571(), z.method_33571(), rt.p))
                continue;
            bd = d;
            best = z;
        }
        return best;
    }

    /**
     * Raise one: invisible, it breaks out of the ground, then walks and claws.
     */
    static Zombie raise(StandRuntime rt, class_243 at, boolean fresh, boolean hound, boolean fromUlt,
            boolean instant) {
        // Returns null when the total cap is hit. Callers treat null as a refusal and must not
        // spend Rot or start a cooldown that assumes success.
        State s = (State) rt.st();
        int now = rt.now();
        // over the cap, the oldest regular zombies are laid to rest first
        // (hounds and graveyard zombies don't count toward it)
        if (!hound && !fromUlt) {
            int n = 0;
            for (Zombie z : s.zombies) if (!z.hound && !z.fromUlt && !z.dead) n++;
            // Oldest first: the first non-dead regular in list order is laid to rest, which marks
            // it dead, so the next pass finds the next one. With three regulars up, raising a
            // fourth retires the first.
            while (n >= MAX_ZOMBIES) {
                Zombie old = null;
                for (Zombie z : s.zombies) if (!z.hound && !z.fromUlt && !z.dead) {
                    old = z;
                    break;
                }
                if (old == null) break;
                layToRest(rt, old, false);
                n--;
            }
        }
        int all = 0;
        for (Zombie z : s.zombies) if (!z.dead) all++;
        // Checked after the regular cap has made room. Three regulars plus three graveyard zombies
        // still block a hound or another graveyard zombie.
        if (all >= MAX_ALL) return null;
        Zombie z = new Zombie(rt.level());
        z.setup(rt.p, 3, rt.kit.id);
        z.noSandDust = true;   // zombies shouldn't raise dust
        z.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        z.method_5648(true);
        z.method_5803(true);
        z.hound = hound;
        z.method_5665(class_2561.method_43470(hound ? "Taxidermy Hound" : "Invisible Zombie"));
        z.fromUlt = fromUlt;
        z.fresh = fresh;
        // The stats are set before the figure is spawned and listed, so the first tick and the
        // first blow already see the right values.
        z.hitsLeft = hound ? 1 : (fresh ? 4 : 3);   // blows to drop it
        z.bornAt = now;
        z.riseUntil = instant ? now : now + RISE;   // hound springs up at once
        z.dieAt = now + (hound ? HOUND_LIFE : fromUlt ? ULT_ZOMBIE_LIFE : ZOMBIE_LIFE);
        // The first growl may start 4 ticks after rising ends, and the claw resolves CLAW_WIND
        // later. A normal zombie raised at tick 0 growls at tick 18 and claws at tick 24.
        z.nextClaw = z.riseUntil + 4;
        if (hound) {
            var sp = z.method_5996(class_5134.field_47760);
            if (sp != null) sp.method_6192(0.55);
        }
        // each counted blow: blood, an outline for 3 s, and down at 0 hits left
        z.onStruck2 = () -> struck(rt, z);
        rt.level().method_8649(z);
        s.zombies.add(z);
        // Only the owner is sent the reveal here. Other players see a zombie only through
        // showRevealed after it claws or is struck.
        Net.reveal(rt.p, List.of(z), 25);
        return z;
    }

    /**
     * Reacts to one counted blow: refresh the outline, spill blood, play a sound, and lay it to
     * rest as killed once hitsLeft reaches zero.
     */
    static void struck(StandRuntime rt, Zombie z) {
        reveal(rt, z);
        rt.level().method_14199(BLOOD, z.method_23317(), z.method_23318() + z.method_17682() * 0.6, z.method_23321(), 6,
                0.2, 0.3, 0.2, 0.02);
        rt.soundAt(z.method_19538(), class_3417.field_15088, 0.8f, 0.8f);
        if (z.hitsLeft <= 0) layToRest(rt, z, true);
    }

    /**
     * Outlines the zombie for 3 seconds to every player within 48. A touch while it's
     * already outlined only extends the window.
     */
    static void reveal(StandRuntime rt, Zombie z) {
        // Only a zombie that is not currently outlined is pushed to players at once. While it is
        // lit, the new end tick is picked up by the per-second refresh in tickZombie.
        boolean fresh = rt.now() >= z.revealUntil;       // not already lit
        z.revealUntil = rt.now() + REVEAL;               // every hit back-to-back refreshes the window
        if (fresh) showRevealed(rt, z);
    }

    /** Reveal it to every player within 48 and float a tag over it, for at most the rest of the outline window. */
    static void showRevealed(StandRuntime rt, Zombie z) {
        // Each push lasts at most 24 ticks. The per-second refreshes in tickZombie repeat it until
        // the window closes, so the last push is cut to what remains.
        int left = z.revealUntil - rt.now();
        if (left <= 0) return;
        for (class_3222 p : rt.level().method_18456())
            if (p.method_5858(z) < 48.0 * 48.0) Net.reveal(p, List.of(z), Math.min(24, left));
        Tags.show(z, K_Z, z.hound ? "HOUND" : "ZOMBIE", 0xFFFF5A5A, Math.min(24, left));
    }

    /**
     * Safe to call more than once, because the dead flag returns early. It does not touch
     * s.zombies: tick() drops the entry on its next pass. killed only chooses the heavier
     * particles and the sound.
     */
    static void layToRest(StandRuntime rt, Zombie z, boolean killed) {
        if (z.dead) return;
        z.dead = true;
        class_243 p = z.method_19538();
        rt.level().method_14199(class_2398.field_23114, p.field_1352, p.field_1351 + 0.6, p.field_1350, killed ? 10 : 5, 0.25,
                0.4, 0.25, 0.02);
        if (killed) rt.soundAt(p, class_3417.field_14930, 0.7f, 0.9f);
        Tags.clear(z, K_Z);
        if (!z.method_31481()) z.method_31472();
    }

    /**
     * Undoes a latch completely: the map entry, the speed modifier under LATCH_ID and the floating
     * tag.
     */
    static void unlatch(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        s.latched.remove(e);
        BatchCUtil.clearMod(e, class_5134.field_23719, LATCH_ID);
        Tags.clear(e, K_LATCH);
    }

    /** The block just below the point, or dirt when that's air. */
    static class_2680 floorBlock(class_3218 level, class_243 at) {
        // Used to pick the block texture for the ground-breaking particles.
        class_2680 b = level.method_8320(class_2338.method_49637(at.field_1352, at.field_1351 - 0.2, at.field_1350));
        return b.method_26215() ? class_2246.field_10566.method_9564() : b;
    }

    /**
     * What a zombie hunts: its own aim, else the hunted fighter (both within 28), else the
     * enemy within 14 of it (and 26 of the owner) that's closest and most wounded.
     */
    static class_1309 prey(StandRuntime rt, Zombie z) {
        // The aim and hunted checks come first and either returns early. Only when neither applies
        // is the nearby search scored.
        State s = (State) rt.st();
        if (z.aim != null && BatchCUtil.alive(rt, z.aim) && z.aim.method_5739(z) < 28.0f) return z.aim;
        if (s.hunted != null && rt.now() < s.huntUntil && BatchCUtil.alive(rt, s.hunted)
                && s.hunted.method_5739(z) < 28.0f) return s.hunted;
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, z.method_19538(), 14))
            if (enemy(rt, e) && !(e.method_5739(rt.p) > 26.0f)) {
                // nearest wins, with a pull toward the most wounded
                double score = z.method_5739(e) + 8f * (e.method_6032() / Math.max(1.0f, e.method_6063()));
                if (score < bestScore) {
                    bestScore = score;
                    best = e;
                }
            }
        return best;
    }

    // --- tick ---

    @Override
    public void tick(StandRuntime rt) {
        // Order each tick: zombies, latches, hunt mark, death scan (every 10 ticks), graves, then
        // the Graveyard. A pending grab can therefore raise zombies that are first moved on the
        // next tick.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        List<Zombie> mine = new ArrayList<>();
        // Walks a copy so that entries can be removed while iterating. The contains check skips
        // any entry already dropped from the live list before its turn comes.
        for (Zombie z : new ArrayList<>(s.zombies)) {
            if (!s.zombies.contains(z)) continue;
            if (z.dead || z.method_31481()) {
                s.zombies.remove(z);
                continue;
            }
            // expired, strayed too far from the owner or in another level
            if (now >= z.dieAt || z.method_5739(rt.p) > 48.0f || z.method_37908() != level) {
                layToRest(rt, z, false);
                s.zombies.remove(z);
                continue;
            }
            mine.add(z);
            tickZombie(rt, s, z, now);
        }
        // Re-sends the owner's reveal for 25 ticks every 20 ticks. The windows overlap by 5, so
        // the owner never loses sight of his own zombies.
        if (now % 20 == 0 && !mine.isEmpty()) Net.reveal(rt.p, mine, 25);

        // latches: a little bleeding every half second until they run out
        for (Map.Entry<class_1309, Integer> en : new ArrayList<>(s.latched.entrySet())) {
            if (s.latched.get(en.getKey()) != en.getValue()) continue;   // changed since the copy was taken
            class_1309 e = en.getKey();
            // A latch ends once the target is no longer alive or its until tick is reached. The
            // slow and the tag go with it.
            if (!BatchCUtil.alive(rt, e) || now >= en.getValue()) {
                BatchCUtil.clearMod(e, class_5134.field_23719, LATCH_ID);
                Tags.clear(e, K_LATCH);
                s.latched.remove(en.getKey());
                continue;
            }
            if (now % 10 == 0) {
                // the bite keeps bleeding them
                Hit h = Hit.of(rt.p, e, 0.25f).slot(Slot.SPECIAL_2).flags(4240);
                h.origin = e.method_19538();
                Combat.hit(h);
                Tags.show(e, K_LATCH, "LATCHED " + BatchCUtil.secs(en.getValue() - now), 0xFFFF5A5A, 15);
                level.method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 2, 0.2, 0.1, 0.2, 0.0);
            }
        }
        // hunted target's status fades
        if (s.hunted != null) if (now < s.huntUntil && BatchCUtil.alive(rt, s.hunted)) {
            if (now % 10 == 0)
                Tags.show(s.hunted, K_HUNT, "HUNTED " + BatchCUtil.secs(s.huntUntil - now), 0xFFFF5A5A, 15);
        } else {
            if (s.hunted.method_5805()) Tags.clear(s.hunted, K_HUNT);
            s.hunted = null;
        }

        // Deaths are noticed at most 10 ticks late, and the grave goes where the entity was last
        // sampled.
        if (now % 10 == 0) watchForTheDead(rt, s, now);

        // graves: ambient wisps
        Iterator<Grave> it = s.graves.iterator();
        while (it.hasNext()) {
            Grave g = it.next();
            // Expired graves are removed through the iterator. The ones left put out a wisp every
            // second.
            if (now >= g.until) it.remove();
            else if (now % 20 == 0)
                level.method_14199(class_2398.field_23114, g.pos.field_1352, g.pos.field_1351 + 0.2, g.pos.field_1350, 1, 0.2, 0.05, 0.2, 0);
        }

        tickUlt(rt, s, now);
    }

    /**
     * Moves one zombie for one tick. A rising zombie only makes dust and holds still. Otherwise it
     * chases its prey, or the owner when there is none. In reach it stops and starts a growl. A
     * pending claw resolves when clawAt comes due.
     */
    private static void tickZombie(StandRuntime rt, State s, Zombie z, int now) {
        class_3218 level = rt.level();
        if (now < z.riseUntil) {
            // rising: the ground breaks open where it stands
            if (now % 2 == 0)
                level.method_14199(new class_2388(class_2398.field_11217, floorBlock(level, z.method_19538())), z.method_23317(),
                        z.method_23318() + 0.1, z.method_23321(), 4, 0.3, 0.05, 0.3, 0.05);
            // Horizontal velocity is zeroed and vertical kept, so it neither drifts nor hangs in
            // the air while rising.
            z.method_18800(0, z.method_18798().field_1351, 0);
            return;
        }
        // refresh the outline every second while it lasts
        if (now < z.revealUntil && (now - z.revealUntil) % 20 == 0) showRevealed(rt, z);
        // With the stand inactive there is no prey: zombies trail the owner, and a due claw
        // resolves with no target and is skipped.
        class_1309 t = rt.standActive() ? prey(rt, z) : null;
        boolean hunted = t != null && t == s.hunted && now < s.huntUntil;
        class_243 goal;
        double speed;
        if (t != null) {
            // straight line at the prey, no pathfinding
            goal = t.method_19538();
            // hounds are fast; zombies walk 40% faster at the hunted fighter
            speed = z.hound ? 0.32 : 0.17 * (hunted ? 1.4 : 1.0);
        } else {
            // no prey: follow the owner, stopping within 4
            goal = rt.p.method_19538();
            speed = z.method_5739(rt.p) > 4 ? 0.16 : 0.0;
        }
        class_243 to = goal.method_1020(z.method_19538());
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        double reach = z.hound ? 1.2 : 1.5;
        class_243 v = z.method_18798();
        // In reach means a flat distance within 1.5 (1.2 for a hound) and less than 2 blocks of
        // height difference. Otherwise it keeps walking.
        if (t != null && flat.method_1033() <= reach && Math.abs(to.field_1351) < 2) {
            z.method_18800(0, v.field_1351, 0);
            // A new growl starts only when none is pending and the cooldown has passed, so staying
            // in reach gives one claw per CLAW_EVERY.
            if (z.clawAt < 0 && now >= z.nextClaw) {
                z.clawAt = now + CLAW_WIND;   // growl, then the claw lands
                z.method_23667(class_1268.field_5808, true);  // the swing pose doubles as the growl
                rt.soundAt(z.method_19538(), z.hound ? class_3417.field_14575 : class_3417.field_15174, 0.5f, 0.7f);
            }
        } else if (speed > 0 && flat.method_1027() > 1e-4) {
            class_243 step = flat.method_1029().method_1021(speed);
            // against a wall: climb it
            double y = z.field_5976 ? 0.22 : v.field_1351;
            z.method_18800(step.field_1352, y, step.field_1350);
            // Yaw is taken from the flat direction with atan2(-x, z), and the three yaw setters
            // keep body, head and stored yaw facing the way it walks.
            float yaw = (float) Math.toDegrees(Math.atan2(-flat.field_1352, flat.field_1350));
            z.method_36456(yaw);
            z.method_5847(yaw);
            z.method_5636(yaw);
            // Walking dust every 8 ticks, and only while method_24828 is true.
            if (now % 8 == 0 && z.method_24828())
                level.method_14199(new class_2388(class_2398.field_11217, floorBlock(level, z.method_19538())), z.method_23317(),
                        z.method_23318() + 0.05, z.method_23321(), 1, 0.1, 0.02, 0.1, 0.0);
        } else z.method_18800(0, v.field_1351, 0);
        z.field_6037 = true;   // the velocity was changed here
        // the claw lands
        if (z.clawAt >= 0 && now >= z.clawAt) {
            z.clawAt = -1;
            // A hound's next bite is pushed far past its 120-tick life, so it bites at most once.
            z.nextClaw = now + (z.hound ? 999_999 : CLAW_EVERY);
            // The claw resolves at reach + 0.8 (2.3, or 2.0 for a hound). Prey that drifted a
            // little during the 6-tick growl is still hit, while prey that stepped clear makes it
            // whiff.
            if (t != null && BatchCUtil.alive(rt, t) && z.method_5739(t) <= reach + 0.8)
                claw(rt, s, z, t);
        }
    }

    private static void claw(StandRuntime rt, State s, Zombie z, class_1309 t) {
        // Damage: hound 2, grave-born 1.6, other zombies 1.3. The hit is credited to the owner and
        // routed through the zombie with via(z).
        float dmg = z.hound ? 2f : (z.fresh ? 1.6f : 1.3f);
        class_243 dir = t.method_19538().method_1020(z.method_19538());
        Hit hit = Hit.of(rt.p, t, dmg).via(z).stun(z.hound ? BITE_STUN : CLAW_STUN).push(0.4)
                .dir(dir).flags(1);
        hit.origin = z.method_19538();
        boolean landed = Combat.hit(hit);
        rt.soundAt(t.method_19538(), z.hound ? class_3417.field_14575 : class_3417.field_14562, 0.6f, 1.4f);
        // A claw that does not land gives no Rot and no reveal, and the hound is not laid to rest,
        // so it lingers until dieAt.
        if (!landed) return;
        reveal(rt, z);
        // Rot and blood need an unblocked hit. A blocked but landed claw still reveals the zombie.
        if (!hit.blocked) {
            rt.addResource(4);   // +4 Rot per claw that lands
            rt.level().method_14199(BLOOD, t.method_23317(), t.method_23318() + 1.0, t.method_23321(), 6, 0.2, 0.3, 0.2, 0.02);
        }
        if (z.hound) {
            // latch on for 2 s (slowed, a little bleeding); the hound falls apart after its bite
            if (!hit.blocked && !hit.perfectGuarded) {
                // The latch lasts 40 ticks. A second bite on the same target just overwrites the
                // until tick.
                s.latched.put(t, rt.now() + 40);
                BatchCUtil.slow(t, LATCH_ID, -0.25);
                Tags.show(t, K_LATCH, "LATCHED 2.0s", 0xFFFF5A5A, 15);
            }
            // The hound goes after any landed bite, blocked or not.
            layToRest(rt, z, false);
        }
    }

    /** Tracks living things nearby; one that dies within 24 of us leaves a grave and gives +25 Rot. */
    private static void watchForTheDead(StandRuntime rt, State s, int now) {
        // Runs every 10 ticks. Existing entries are checked first, then new ones are added, so a
        // newcomer is never judged in the same pass it was added.
        class_3218 level = rt.level();
        Iterator<Map.Entry<class_1309, class_243>> it = s.watched.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, class_243> en = it.next();
            class_1309 e = en.getKey();
            // dead, or removed without being alive
            if (e.method_29504() || e.method_31481() && !e.method_5805()) {
                // The grave sits at the last recorded position. The 24 range is measured from
                // there to the owner's current position, and only deaths in the owner's level
                // count.
                if (e.method_37908() == level && en.getValue().method_1022(rt.p.method_19538()) <= 24) {
                    // at most 4 graves: the oldest goes
                    while (s.graves.size() >= 4) s.graves.remove(0);
                    s.graves.add(new Grave(en.getValue(), now + GRAVE_LIFE));
                    rt.addResource(25);
                    level.method_14199(class_2398.field_23114, en.getValue().field_1352, en.getValue().field_1351 + 0.4,
                            en.getValue().field_1350, 8, 0.3, 0.3, 0.3, 0.02);
                }
                it.remove();
                continue;
            }
            // still alive: keep its last position while it stays in range
            if (e.method_31481() || e.method_37908() != level || e.method_5739(rt.p) > 28.0f) it.remove();
            else en.setValue(e.method_19538());
        }
        // The search box is the owner's position grown by 24 on every side. The owner and any
        // SandFigureEntity are excluded, so zombies never leave graves for themselves.
        for (class_1309 e : level.method_8390(class_1309.class, new class_238(rt.p.method_19538(),
                rt.p.method_19538()).method_1014(24), x -> x != rt.p && x.method_5805() && !(x instanceof SandFigureEntity))) {
            // putIfAbsent keeps the stored position of entities already watched. The loop above
            // updates it.
            s.watched.putIfAbsent(e, e.method_19538());
        }
    }

    /**
     * Does nothing unless Graveyard set ultAt. Before ultAtTick it shows the telegraph. On the
     * first tick at or past it, it fires once and clears ultAt.
     */
    private static void tickUlt(StandRuntime rt, State s, int now) {
        if (s.ultAt == null) return;
        class_3218 level = rt.level();
        class_243 c = s.ultAt;
        if (now < s.ultAtTick) {
            if (now % 2 == 0) {
                BatchCUtil.ring(level, class_2398.field_23114, c.method_1031(0, 0.15, 0), ULT_R, 20);
                level.method_14199(new class_2388(class_2398.field_11217, floorBlock(level, c)), c.field_1352, c.field_1351 + 0.1, c.field_1350, 10,
                        2.0, 0.05, 2.0, 0.05);
            }
            // warn everyone about to be grabbed
            if (now % 5 == 0) for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), ULT_R + 0.5)) {
                if (enemy(rt, e)) {
                    Tags.show(e, K_ULT, "THE DEAD RISE " + BatchCUtil.secs(s.ultAtTick - now) + " - GET OUT", 0xFFFF5A5A, 8);
                    if (!s.warned.contains(e)) s.warned.add(e);
                }
            }
            return;
        }
        // the hands come up: grab everyone in the ring, then three zombies rise around it
        for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
        s.warned.clear();
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), ULT_R))
            if (enemy(rt, e)) {
                Hit hit = Hit.of(rt.p, e, 3.5f).slot(Slot.ULTIMATE).stun(12).flags(112);
                hit.origin = e.method_19538();
                if (Combat.hit(hit)) {
                    // held in place 0.75 s
                    Status.of(e).root(now, 15);
                    Tags.show(e, K_GRAB, "GRABBED FROM BELOW", 0xFFFF5A5A, 20);
                }
            }
        for (int i = 0; i < 3; i++) {
            // Three spots 120° apart at 2.8 from the centre (0.7 × ULT_R). now × 0.1 turns the
            // whole set, so casts at different ticks place them differently.
            double ang = i * Math.PI * 2 / 3 + now * 0.1;
            class_243 at = BatchCUtil.floor(level, c.method_1031(Math.cos(ang) * ULT_R * 0.7, 0.5, Math.sin(ang) * ULT_R * 0.7));
            // fromUlt skips the three-regular cap but still counts toward MAX_ALL. instant means
            // they can move and growl without the 14-tick rise.
            raise(rt, at, false, false, true, true);
        }
        level.method_14199(class_2398.field_23114, c.field_1352, c.field_1351 + 0.5, c.field_1350, 30, 2.0, 0.4, 2.0, 0.03);
        rt.soundAt(c, class_3417.field_14905, 1.0f, 0.6f);
        s.ultAt = null;
    }

    // --- lifecycle ---

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // +3 Rot for each of your own jab or grave hand blows that lands
        if (hit.blocked || hit.perfectGuarded || hit.has(4096)) return;
        if (rt.action instanceof DeadHands || rt.action instanceof GraveHand) rt.addResource(3);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Always returns false. The guard changes only the hit's damage and the move's flag.
        State s = (State) rt.st();
        // dead weight: halve the first guardable blow and sic your dead on them
        if (rt.action instanceof DeadWeight && rt.now() < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // guardUntil is zeroed at once, so only the first qualifying hit in the window is
            // halved and answered.
            s.guardUntil = 0;
            hit.damage *= 0.5f;
            // The flag tells DeadWeight.tick the guard caught something: it skips the whiff
            // recovery and holds the move two ticks longer.
            ActionData.of(rt).flag = true;
            class_1309 attacker = hit.attacker;
            rt.sound(class_3417.field_15174, 0.8f, 0.6f);
            // next tick: hunt them and set the dead on them
            if (attacker != null && attacker != rt.p && enemy(rt, attacker)) rt.schedule(1, () -> {
                if (!BatchCUtil.alive(rt, attacker)) return;
                // The attacker is marked for 60 ticks (3 s), which turns every zombie's prey()
                // toward them unless the zombie has its own aim.
                hunt(rt, attacker, 60);
                // the nearest zombie within 10 jumps next to them if it can see them, and claws at once; none around -> a hand from below if they're within 4
                Zombie z = nearestZombie(rt, 10, false);
                if (z != null) {
                    class_243 to = attacker.method_19538().method_1020(z.method_19538()).method_18805(1, 0, 1);
                    // It jumps only when more than 1.2 away horizontally and able to see the
                    // attacker. It lands 1.0 short on its own side, at the attacker's height.
                    if (to.method_1033() > 1.2 && Hitbox.los(rt.level(), z.method_33571(), attacker.method_33571(), rt.p)) {
                        class_243 from = z.method_19538();
                        class_243 spot = attacker.method_19538().method_1020(to.method_1029().method_1021(1.0));
                        z.method_5859(spot.field_1352, attacker.method_23318(), spot.field_1350);
                        rt.level().method_14199(BLOOD, from.field_1352, from.field_1351 + 0.6, from.field_1350, 4, 0.2, 0.3, 0.2, 0.02);
                    }
                    z.method_18800(0, z.method_18798().field_1351, 0);
                    z.field_6037 = true;
                    // A pending growl is cancelled and the cooldown cleared, so the zombie growls
                    // on its next tick and claws 6 ticks after that.
                    z.clawAt = -1;    // start a fresh growl right now
                    z.nextClaw = rt.now();
                } else if (attacker.method_5739(rt.p) <= 4.0f) {
                    Hit h = Hit.of(rt.p, attacker, 1f).stun(6).flags(1);
                    h.origin = attacker.method_19538();
                    Combat.hit(h);
                    Tags.show(attacker, K_GRAB, "GRABBED FROM BELOW", 0xFFFF5A5A, 15);
                }
            });
        }
        return false;
    }

    /**
     * Sets or moves the single hunted mark. A different, still-alive previous target has its tag
     * cleared first. The same target just gets a new end tick.
     */
    static void hunt(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        if (s.hunted != null && s.hunted != e && s.hunted.method_5805()) Tags.clear(s.hunted, K_HUNT);
        s.hunted = e;
        s.huntUntil = rt.now() + ticks;
        Tags.show(e, K_HUNT, "HUNTED " + BatchCUtil.secs(ticks), 0xFFFF5A5A, 15);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Undoes everything the kit placed in the world: zombies, latches and tags. Then it
        // empties the State so no old entity stays referenced.
        State s = (State) rt.st();
        if (s == null) return;
        for (Zombie z : new ArrayList<>(s.zombies)) layToRest(rt, z, false);
        s.zombies.clear();
        for (class_1309 e : new ArrayList<>(s.latched.keySet())) unlatch(rt, e);
        s.latched.clear();
        if (s.hunted != null) Tags.clear(s.hunted, K_HUNT);
        s.hunted = null;
        for (class_1309 e : s.warned) Tags.clear(e, K_ULT);
        s.warned.clear();
        s.ultAt = null;
        s.graves.clear();
        s.watched.clear();
    }

    // --- moves ---

    static final class DeadHands extends ChainJab {
        /**
         * Two swings of 1.4 and 1.8 damage with 3 reach. onDealtHit pays 3 Rot for each one that
         * lands unblocked.
         */
        DeadHands() {
            super("Dead Hands", 3, 5,
                    Strike.of(1.4f).reach(3.0).radius(0.55).stun(6).push(0.3).sound(class_3417.field_14562, 1.8f),
                    Strike.of(1.8f).reach(3.0).radius(0.55).stun(10).push(0.8));
            info("2 cold swipes (1.4, 1.8), 3 reach: +3 Rot each that connects");
        }
    }

    static final class GraveHand extends Move {
        GraveHand() {
            super("Grave Hand", 70);
            stamina = 8;
            // 70 is the cooldown passed to Move, by the same pattern as the other moves.
            info = "8-tick windup: the floor cracks under the enemy you look at within 7 (or where you aim) - step off it! Then a hand bursts up: everyone within 1.2: 3.5 dmg, 12 stun and held 0.5 s (unless guarded). Whiff = 12 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The hand's spot is fixed at start, under the target within 7 or at the aimed floor,
            // so a target who moves away during the windup escapes.
            ActionData d = ActionData.reset(rt);
            class_1309 t = BatchCUtil.findTarget(rt, 7, 30);
            d.point = t != null
                    ? BatchCUtil.floor(rt.level(), t.method_19538().method_1031(0, 0.2, 0))
                    : BatchCUtil.aimFloor(rt, 7, 4);
            rt.anim(3);
            rt.windup(8);
            rt.soundAt(d.point, class_3417.field_28601, 1.0f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_243 p = d.point;
            // Ticks 0–7 only crack the floor. The hand rises on tick 8, and the move runs until
            // tick 14.
            if (t < 8) {
                if (t % 2 == 0)
                    rt.level().method_14199(new class_2388(class_2398.field_11217, floorBlock(rt.level(), p)), p.field_1352, p.field_1351 + 0.1,
                            p.field_1350, 5, 0.35, 0.02, 0.35, 0.05);
                return true;
            }
            if (t == 8) {
                rt.anim(9);
                boolean any = false;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, 0.4, 0), 1.2))
                    if (enemy(rt, e)) {
                        Hit hit = Hit.of(rt.p, e, 3.5f).stun(12).push(0.1, 0.3).flags(1);
                        hit.origin = p;
                        if (Combat.hit(hit)) {
                            any = true;
                            // The hold is 10 ticks and needs an unblocked hit. A blocked hit still
                            // counts as landing, so it prevents the whiff recovery.
                            if (!hit.blocked && !hit.perfectGuarded) Status.of(e).root(rt.now(), 10);
                        }
                    }
                rt.level().method_14199(class_2398.field_23114, p.field_1352, p.field_1351 + 0.6, p.field_1350, 6, 0.2, 0.5, 0.2, 0.02);
                rt.soundAt(p, class_3417.field_14742, 0.7f, 1.2f);
                // A whiff adds 12 ticks of recovery, only when no enemy in the 1.2 sphere was hit.
                if (!any) rt.recover(12);
            }
            return t < 14;
        }
    }

    /**
     * The base resourceCost is the grave price. start() picks 12 or 25 after seeing where the aim
     * lands.
     */
    static final class RaiseTheDead extends Move {
        RaiseTheDead() {
            super("Raise the Dead", 80);
            stamina = 5;
            resourceCost = 12;
            info = "25 Rot (12 on a fresh grave): an invisible zombie rises where you aim within 10 (0.7 s; the ground breaks open). It hunts the HUNTED fighter, else the most wounded enemy near it; walks at ~80% of a walk (faster when hunting), climbs walls, claws for 1.3 (1.6 if fresh, 4 stun) every 1.5 s after a growl. A claw or a blow coats it in blood: outlined for 3 s. 3 blows put it down (4 if fresh). 3 at most, 14 s each; you always see yours";
        }

        static Grave graveNear(StandRuntime rt, class_243 at) {
            State s = (State) rt.st();
            // The first grave within 3 of the aim point in list order is used, which is the
            // oldest.
            for (Grave g : s.graves) if (g.pos.method_1022(at) <= 3) return g;
            return null;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Gates on the lower grave price. The 25 check for a bare spot happens in start() once
            // the aim is known.
            if (rt.resource < 12) {
                rt.deny("Needs 12 Rot");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 at = BatchCUtil.aimFloor(rt, 10, 4);
            Grave g = graveNear(rt, at);
            // With a grave near the aim the cost is 12 and the zombie is grave-born (4 blows, 1.6
            // claw). Otherwise it costs 25.
            float cost = g != null ? 12 : 25;
            if (rt.resource < cost) {
                rt.deny("Needs 25 Rot");
                BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
                return false;
            }
            if (g != null) {
                at = g.pos;   // on a grave: a fresh zombie, and the grave is used up
                s.graves.remove(g);
            }
            Zombie z = LimpBizkit.raise(rt, at, g != null, false, false, false);
            if (z == null) {
                rt.deny("Too many dead already");
                BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
                return false;
            }
            // Rot is spent only after raise() succeeds, so a refusal at the cap costs nothing.
            rt.spendResource(cost);
            rt.anim(7);
            rt.soundAt(at, class_3417.field_28601, 1.0f, 0.5f);
            return false;
        }
    }

    static final class SicEm extends Move {
        SicEm() {
            super("Sic 'Em", 120);
            info = "The fighter you look at within 24 is HUNTED for 5 s: every zombie goes for them, 40% faster. No one there: 1 s cooldown";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // No target within 24 gives a 20-tick cooldown instead of the full one.
            class_1309 e = BatchCUtil.findTarget(rt, 24, 25);
            if (e == null) {
                rt.deny("No one to hunt");
                BatchCUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            // 100 ticks is the 5 s HUNTED mark, replacing any earlier one.
            LimpBizkit.hunt(rt, e, 100);
            rt.anim(11);
            rt.soundAt(e.method_19538(), class_3417.field_15174, 0.8f, 0.5f);
            return false;
        }
    }

    static final class TaxidermyHound extends Move {
        TaxidermyHound() {
            super("Taxidermy Hound", 140);
            stamina = 5;
            resourceCost = 15;
            info = "15 Rot: a small invisible beast springs up at your feet and runs at the enemy you face within 16 (else one close by; much faster than a walk, 6 s). Its bite: 2 dmg, 8 stun, and it LATCHES on for 2 s (-25% speed, a little bleeding), then falls apart. One blow puts it down";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) {
                rt.deny("Needs 15 Rot");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Spawns 1.2 ahead along the flat look direction and 0.3 up, then snaps to the floor,
            // so it appears at the owner's feet facing the target.
            class_243 at = BatchCUtil.floor(rt.level(), rt.p.method_19538()
                    .method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 0.3, 0));
            Zombie z = LimpBizkit.raise(rt, at, false, true, false, true);
            if (z == null) {
                rt.deny("Too many dead already");
                BatchCUtil.shortCooldown(rt, Slot.SPECIAL_2, 10);
                return false;
            }
            rt.spendResource(15);
            // aim is set after spawning. With no target within 16 it stays null and prey() falls
            // back to the hunted fighter, then to the nearby scoring.
            z.aim = BatchCUtil.findTarget(rt, 16, 30);
            rt.anim(8);
            rt.soundAt(at, class_3417.field_14575, 0.7f, 1.2f);
            return false;
        }
    }

    static final class DeadWeight extends Move {
        DeadWeight() {
            super("Dead Weight", 100);
            info = "10-tick window: the next hit (not binds/ultimates) deals half; the attacker is HUNTED for 3 s and your nearest zombie within 10 lunges and claws at once (no zombie: a hand from below, 1 dmg, if they're within 4). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Opens a 10-tick window. onIncoming reads guardUntil to decide whether a hit is
            // caught.
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On tick 11, an empty window adds 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10. After a catch it runs until tick 13 instead.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Closing the window on any end, interrupted or not, stops a later hit from being halved
         * after the move is gone.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    static final class DeadRinger extends Move {
        DeadRinger() {
            super("Dead Ringer", 80);
            stamina = 10;
            info = "With a zombie of yours within 12 in clear sight: you and it trade places. Otherwise a ~5-block step the way you move";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Needs a zombie the owner can see within 12, the same test hudFlags uses, so the
            // label matches what the move does.
            Zombie z = LimpBizkit.nearestZombie(rt, 12, true);
            if (z != null) {
                class_243 me = rt.p.method_19538();
                class_243 it = z.method_19538();
                z.method_5859(me.field_1352, me.field_1351, me.field_1350);
                rt.p.method_5859(it.field_1352, it.field_1351, it.field_1350);
                // Fall protection lasts at least 30 ticks, keeping a longer one already set,
                // because the swap can drop the owner from a height.
                Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 30);
                rt.level().method_14199(class_2398.field_23114, me.field_1352, me.field_1351 + 0.8, me.field_1350, 6, 0.3, 0.5, 0.3, 0.02);
                rt.level().method_14199(class_2398.field_23114, it.field_1352, it.field_1351 + 0.8, it.field_1350, 6, 0.3, 0.5, 0.3, 0.02);
                rt.sound(class_3417.field_14986, 0.8f, 0.8f);
                return false;
            }
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Dashes the way the owner is moving. When that input is tiny (under 0.02 long) it
            // uses the flat look. Speed is 0.9 across with a small 0.22 hop.
            class_243 dir = mv.method_1027() > 0.0004 ? mv.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 0.9, 0.22, dir.field_1350 * 0.9));
            rt.sound(class_3417.field_14621, 1.0f, 0.8f);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            // Bit 1 comes from hudFlags(): set when a swap target is in range, otherwise the
            // button shows the step.
            return (hudFlags & 1) != 0 ? name : "Grave Step";
        }
    }

    static final class Graveyard extends Move {
        Graveyard() {
            super("Graveyard", 800);
            resourceCost = 60;
            info = "60 Rot: the ground opens in a ring 8 blocks wide on the enemy you look at within 12 (or where you aim). 0.7 s telegraph (THE DEAD RISE over everyone in it; hit out of the wind-up, it closes), then hands grab everyone inside: 3.5 dmg, unblockable, 12 stun, held 0.75 s - and three more zombies get up there at once and hunt (10 s, on top of your three)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Rot");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Rot is spent when the cast starts. Cancelling it in end() does not give it back.
            rt.spendResource(60);
            class_1309 t = BatchCUtil.findTarget(rt, 12, 25);
            // The ring centre goes on the floor under the target within 12, or at the aimed floor.
            // tickUlt, not this move, fires it at ultAtTick.
            s.ultAt = t != null
                    ? BatchCUtil.floor(rt.level(), t.method_19538().method_1031(0, 0.2, 0))
                    : BatchCUtil.aimFloor(rt, 12, 6);
            s.ultAtTick = rt.now() + ULT_WARN;
            // clear warnings left over from an earlier cast
            for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
            s.warned.clear();
            // With a target the hunt lasts 200 ticks, matching the lifetime of the graveyard
            // zombies raised there.
            if (t != null) LimpBizkit.hunt(rt, t, 200);
            rt.anim(7);
            rt.windup(ULT_WARN);
            rt.soundAt(s.ultAt, class_3417.field_38060, 1.2f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Ends on tick 14, in step with ultAtTick, so finishing normally leaves ultAt for
            // tickUlt to fire.
            return t < ULT_WARN;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Cancels only when cut short before the grab. After it fires, ultAt is already null
            // and nothing changes.
            if (interrupted && s.ultAt != null && rt.now() < s.ultAtTick) {
                for (class_1309 e : s.warned) if (e.method_5805()) Tags.clear(e, K_ULT);
                s.warned.clear();
                s.ultAt = null;
            }
        }
    }
}
