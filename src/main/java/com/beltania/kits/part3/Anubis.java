/*
 * Builds the Anubis kit, a swordsman whose per-runtime memory of the moves that hit it cuts their
 * damage and unlocks parries. Every incoming Hit passes through onIncoming, which checks in order
 * the Intangible Edge window, the Seen It Before stance, a level-3 auto parry and a passive damage
 * cut, and learns the move in most branches. tick ages that memory and runs two timed effects that
 * moves start by writing into the shared State: a planted shard that possesses whoever lingers on
 * it, and the possessed target's walk toward the user. onRemove undoes both, and the playbook
 * drives NPC use from the same State.
 */
package com.beltania.kits.part3;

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
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

public class Anubis extends StandKit {
    /**
     * Packed colour handed to Shots.line when the shard's blade line is created.
     */
    public static final int BLADE_COLOR = -2564376;
    /**
     * Particle options: SOUL marks learning, the shard and possession; GOLD marks the auto parry
     * and the Two-Sword charge.
     */
    static final class_2390 SOUL = new class_2390(new Vector3f(0.35f, 0.85f, 0.95f), 0.9f);
    static final class_2390 GOLD = new class_2390(new Vector3f(0.95f, 0.78f, 0.25f), 1f);

    /**
     * Damage cut per memory level: at level 3 a 4-damage hit becomes 4 × (1 − 0.15) = 3.4.
     */
    static final float LEARNED_CUT = 0.05f;
    /**
     * Minimum gap in ticks between two level-3 auto parries, stored as an absolute tick in
     * State.autoParryReadyAt.
     */
    static final int AUTO_PARRY_EVERY = 240;

    /**
     * Memory of one attacker-move key. learn caps level at 3; lastSeen drives decay in tick;
     * lastUse holds the use id last learned from, and levelAtUse holds the level from before that
     * use.
     */
    static final class Mem {
        int level;
        int lastSeen;
        /**
         * Starts at MIN_VALUE so the first hit of any move never matches a stored use id and is
         * always learned.
         */
        int lastUse = Integer.MIN_VALUE;
        int levelAtUse;
    }

    /**
     * Per-runtime state built by newState; every hook, move and NPC helper reaches it by casting
     * rt.st().
     */
    static final class State {
        /**
         * Keys have the form "entityId:SLOTNAME" for stand users or "entityId:MELEE" for other
         * attackers, as built by key.
         */
        final Map<String, Mem> mem = new HashMap<>();
        int autoParryReadyAt;
        /**
         * Read through the timeMult hook; tick rewrites it only while no action runs.
         */
        float timeMult = 1;
        int stanceStart;
        /**
         * Absolute tick at which the Intangible Edge window closes; onIncoming zeroes it once a
         * hit has passed through.
         */
        int phaseUntil;
        /**
         * Shard position, or null when none is planted; it draws only once now reaches
         * shardArmedAt and is removed at shardUntil.
         */
        class_243 shard;
        int shardArmedAt, shardUntil;
        LineEntity shardLine;
        /**
         * Entity possessed by a drawn shard; tick walks it toward the user until possessedUntil.
         */
        class_1309 possessed;
        int possessedUntil;
        /**
         * Id of the entity whose time on the shard is being counted, with -1 for none, and how
         * many consecutive ticks it has stayed within 1.3 blocks.
         */
        int drawBy = -1, drawTicks;
    }

    /**
     * Fills the kit's display data and binds one move to each of the eight slots; the memory
     * resource has reserve off and starts empty.
     */
    public Anubis() {
        super("anubis", "Anubis");
        rig = RigFamily.HUMANOID;
        palette = new int[]{2830138, 13214282, 4171704, 12580095};
        resourceName = "Memory";
        reserve = false;
        resourceColor = -9448216;
        resourceHow = "Memory fills each time the sword learns a move that hit it (+8 per level) or parries one (+10). It speeds up windups (up to 10%) and movement (up to 5%); the Two-Sword Technique spends all of it. It fades out of combat.";
        role = "Adaptive swordsman";
        canonStats = "BBEAEC";
        user = "Chaka / Khan";
        part = 3;
        plan = "Make them repeat themselves: every move that hits the sword is remembered and blunted, Seen It Before parries anything it has seen, and a move it knows by heart is parried on its own.";
        set(Slot.JAB, new ChainJab("Shamshir Cuts", 4, 5,
                Strike.of(1.2f).reach(3.2).arc(50).stun(6).push(0.3).sound(class_3417.field_14706, 1.3f).flags(1024),
                Strike.of(1.5f).reach(3.2).arc(50).stun(7).push(0.4).sound(class_3417.field_14706, 1.1f).flags(1024),
                Strike.of(1.7f).reach(3.2).arc(60).stun(10).push(1.0).sound(class_3417.field_14840, 0.9f).flags(1024))
                .anims(new int[]{14, 14}, 13)
                .info("3 curved cuts: 1.2 + 1.5 + 1.7 dmg, 3.2-block arc; faster with Memory"));
        set(Slot.HEAVY, new CleavingDraw());
        set(Slot.SIGNATURE, new SeenItBefore());
        set(Slot.SPECIAL_1, new PhaseCut());
        set(Slot.SPECIAL_2, new Shard());
        set(Slot.DEFENSIVE, new IntangibleEdge());
        set(Slot.MOBILITY, new PossessedRush());
        set(Slot.ULTIMATE, new TwoSword());
    }

    /**
     * A fresh State per runtime, so memories belong to one user and are not shared between users
     * of the kit.
     */
    @Override public Object newState() { return new State(); }

    // ================= memory =================

    static String key(Hit h) {
        // Returns null, meaning not learnable, when there is no attacker or the hit carries flag
        // 4096, 256 or 2. For an entity with id 57 acting with its HEAVY slot the key is
        // "57:HEAVY".
        class_1309 att = h.attacker;
        if (att == null || h.has(4096) || h.has(256) || h.has(2)) return null;
        if (h.via != null && h.via != att) return null; // projectiles aren't learnable
        // An attacker with a stand runtime is keyed by its current action slot, so hits landed
        // while it is not acting are not learnable.
        StandRuntime art = StandManager.get(att);
        if (art != null) {
            if (art.action == null || art.actionSlot == null) return null;
            return att.method_5628() + ":" + art.actionSlot.name();
        }
        // An attacker without a stand runtime is learnable only on hits flagged 1, all under one
        // MELEE key.
        return h.has(1) ? att.method_5628() + ":MELEE" : null;
    }

    /** One "use" of an action: re-hits and hold-phase hits of the same move
     *  are one episode. */
    static int useId(Hit h, int now) {
        // Without a running action, ticks are grouped in blocks of ten, so ticks 120 through 129
        // all give use 12 and count as one episode.
        StandRuntime art = StandManager.get(h.attacker);
        return art != null && art.action != null ? art.actionStart : now / 10;
    }

    static int level(StandRuntime rt, Hit h) {
        // A hit from an already-learned use reads levelAtUse, so a move's own re-hits don't profit
        // from what its first hit taught. At level 1, the first hit of a use raises the level to
        // 2, yet the second hit of that use still reads 1.
        String k = key(h);
        if (k == null) return 0;
        Mem m = ((State) rt.st()).mem.get(k);
        if (m == null) return 0;
        return m.lastUse == useId(h, rt.now()) ? m.levelAtUse : m.level;
    }

    static void learn(StandRuntime rt, Hit h, int levels) {
        // The key check comes first, so non-learnable hits never create an entry.
        String k = key(h);
        if (k == null) return;
        State s = (State) rt.st();
        Mem m = s.mem.computeIfAbsent(k, x -> new Mem());
        // lastSeen is refreshed before the duplicate check, so each re-hit of the same use still
        // restarts the decay clock.
        m.lastSeen = rt.now();
        int use = useId(h, rt.now());
        // Only the first hit of a use can raise the level; learn(rt, hit, 0) from the auto parry
        // only refreshes lastSeen and records the use.
        if (m.lastUse == use) return;
        m.lastUse = use;
        m.levelAtUse = m.level;
        int before = m.level;
        // Capped at 3, and the resource paid is for levels actually gained: learning 2 levels at
        // level 2 reaches 3 and pays 8, not 16.
        m.level = Math.min(3, m.level + levels);
        if (m.level > before) {
            rt.addResource(8 * (m.level - before));
            rt.level().method_14199(SOUL, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    6 * m.level, 0.6, 0.02, 0.6, 0);
            rt.sound(class_3417.field_26980, 1, 0.8f + 0.25f * m.level);
        }
    }

    static void punish(StandRuntime rt, class_1309 a, int lvl, int stun) {
        // The attacker's current slot goes on a cooldown of at least 40 ticks; a longer cooldown
        // that is already running is kept.
        StandRuntime art = StandManager.get(a);
        if (art != null && art.actionSlot != null && art.action != null) {
            Slot sl = art.actionSlot;
            art.setCooldown(sl, Math.max(art.cooldownLeft(sl), 40));
        }
        // Counter damage grows with memory: level 1 gives 3, level 3 gives 4.
        float dmg = 2.5f + 0.5f * lvl;
        // The counter lands one tick later and re-checks the attacker with method_5805 first, so
        // it is skipped if that check fails by then.
        rt.schedule(1, () -> {
            if (!a.method_5805()) return;
            Hit h = Hit.of(rt.p, a, dmg).stun(stun).push(1.2).flags(2065);
            h.origin = rt.p.method_19538();
            Combat.hit(h);
            rt.level().method_14199(class_2398.field_11227, a.method_23317(), a.method_23318() + 1, a.method_23321(), 2, 0.2, 0.2, 0.2, 0);
        });
        rt.anim(18);
        rt.sound(class_3417.field_14833, 0.6f, 1.8f);
    }

    // ================= hooks =================

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Returning true means the kit took the hit; false lets it through, possibly with reduced
        // damage. The first matching branch decides the outcome.
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 a = hit.attacker;
        if (a == null || a == rt.p) return false; // self-aimed = my own move: never the sword's to parry
        boolean special = hit.has(32) || hit.has(64);
        // The level is read once, before any learning in this call, so each damage cut below uses
        // the memory from before this hit.
        int lvl = level(rt, hit);

        // Intangible Edge window: a non-special hit passes half through and
        // hands the sword the move to study.
        if (rt.action instanceof IntangibleEdge && now < s.phaseUntil && !special) {
            // Zeroing the window lets only one hit per Intangible Edge use pass through.
            s.phaseUntil = 0;
            // The flag tells IntangibleEdge.tick that the window connected, so it ends without
            // whiff recovery.
            ActionData.of(rt).flag = true;
            if (lvl > 0) hit.damage *= (1 - LEARNED_CUT * lvl);
            // A 10-damage hit at level 2 becomes 10 × 0.9 = 9, then 4.5 after the half
            // pass-through.
            hit.damage *= 0.5f;
            learn(rt, hit, 2);
            rt.addResource(6);
            rt.particles(SOUL, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 1, 0), 15, 0.4, 0.02);
            rt.sound(class_3417.field_38371, 1.2f, 0.6f);
            return false;
        }

        // Seen It Before stance
        if (rt.action instanceof SeenItBefore) {
            // Flag 32 ends the stance but does not return, so the hit falls through to the auto
            // parry and passive checks below.
            if (hit.has(32)) {
                StandManager.endAction(rt, true); // unblockable hits break the stance
            } else if (lvl >= 1 && !hit.has(64) && key(hit) != null) {
                // The flag makes SeenItBefore.tick stop its stance and run 8 more ticks.
                ActionData.of(rt).flag = true;
                // The +10 is added on top of any Memory learn pays for a level gained.
                rt.addResource(10);
                learn(rt, hit, 1);
                punish(rt, a, lvl, 18);
                rt.deny("I've seen that before!");
                return true;
            } else {
                // an unknown move breaks the stance but is learned
                learn(rt, hit, 2);
                StandManager.endAction(rt, true);
                return false; // eaten
            }
        }

        // level-3 memory: auto parry + stagger
        if (lvl >= 3 && !special && now >= s.autoParryReadyAt) {
            s.autoParryReadyAt = now + AUTO_PARRY_EVERY;
            Combat.stagger(a, 8);
            // Zero levels: this only refreshes lastSeen so a move known by heart doesn't decay
            // while it keeps being parried.
            learn(rt, hit, 0);
            rt.addResource(10);
            rt.sound(class_3417.field_14833, 0.6f, 2.0f);
            rt.particles(GOLD, rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 1.1, 0), 12, 0.25, 0.05);
            return true;
        }

        // Passive path, for example ×0.95 at level 1, followed by one level of learning.
        if (lvl > 0) hit.damage *= (1 - LEARNED_CUT * lvl);
        learn(rt, hit, 1);
        return false;
    }

    @Override public float timeMult(StandRuntime rt) { return ((State) rt.st()).timeMult; }
    /**
     * Movement rises linearly with Memory: 60 gives 1.03, and anything at 100 or above stops at
     * 1.05.
     */
    @Override public float speedMult(StandRuntime rt) { return 1f + 0.05f * Math.min(1, rt.resource / 100f); }
    /**
     * Counts the moves known by heart, meaning memories at level 3.
     */
    @Override public int extra(StandRuntime rt) {
        int n = 0;
        for (Mem m : ((State) rt.st()).mem.values()) if (m.level >= 3) n++;
        return n;
    }

    // ================= ticks =================

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // Recomputed only while idle, so a windup keeps the speed it started with; full Memory
        // gives 0.9, about 10% faster.
        if (rt.action == null) s.timeMult = 1f - 0.1f * Math.min(1, rt.resource / 100f);
        // Memory fades after 200 ticks without dealing or taking a hit.
        if (now - Math.max(rt.lastHitDealt, rt.lastDamaged) > 200) rt.decay(0.1f);
        if (now % 20 == 0) {
            for (Mem m : s.mem.values()) {
                // Resetting lastSeen spaces further drops 400 ticks apart, so an unseen level-3
                // memory needs at least 1200 ticks to reach 0.
                if (m.level > 0 && now - m.lastSeen > 400) { m.level--; m.lastSeen = now; }
            }
            // Entries at level 0 are dropped, so their later hits start fresh with lastUse reset.
            s.mem.values().removeIf(m -> m.level <= 0);
        }

        // the shard
        if (s.shard != null) {
            // The shard expires at shardUntil whether or not it was drawn.
            if (now >= s.shardUntil) {
                clearShard(s);
            } else {
                class_243 p = s.shard;
                // During the first 15 ticks after planting the shard only emits particles and
                // cannot be drawn.
                if (now < s.shardArmedAt) {
                    if (now % 2 == 0) rt.level().method_14199(SOUL, p.field_1352, p.field_1351 + 0.3, p.field_1350, 3, 0.15, 0.2, 0.15, 0);
                } else {
                    class_1309 near = null;
                    // best is a squared distance: 16 matches the 4-block search sphere, measured
                    // to the shard point itself.
                    double best = 16;
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, 0.5, 0), 4)) {
                        if (e instanceof SandFigureEntity) continue;
                        double d = e.method_19538().method_1025(p);
                        if (d < best) { best = d; near = e; }
                    }
                    // Visual state 2 while someone is in range, 0 otherwise.
                    if (s.shardLine != null) s.shardLine.setVisualState(near != null ? 2 : 0);
                    if (near == null) {
                        s.drawBy = -1; s.drawTicks = 0;
                        if (now % 10 == 0) rt.level().method_14199(SOUL, p.field_1352, p.field_1351 + 0.4, p.field_1350, 1, 0.1, 0.2, 0.1, 0);
                    } else {
                        if (now % 10 == 0) rt.soundAt(p, class_3417.field_23060.comp_349(), 1f, 0.7f);
                        // Leaving the 1.3-block radius resets the count, so the 8 ticks must be
                        // consecutive.
                        if (Math.sqrt(best) > 1.3) { s.drawTicks = 0; }
                        else {
                            // A different nearest entity restarts the count from zero.
                            if (s.drawBy != near.method_5628()) { s.drawBy = near.method_5628(); s.drawTicks = 0; }
                            s.drawTicks++;
                            // The blade line grows 0.08 per counted tick, from 0.75 to 1.39 above
                            // the shard at tick 8.
                            if (s.shardLine != null) s.shardLine.endAt(p.method_1031(0.12, 0.75 + s.drawTicks * 0.08, 0.05));
                            rt.level().method_14199(SOUL, p.field_1352, p.field_1351 + 0.5, p.field_1350, 2, 0.1, 0.3, 0.1, 0.02);
                            if (s.drawTicks >= 8) {
                                class_1309 e = near;
                                Hit h = Hit.of(rt.p, e, 1.5f).stun(6).flags(48).slot(Slot.SPECIAL_2);
                                h.origin = p;
                                // Possession follows only if the hit lands; sealTicks may grant
                                // fewer than 25 ticks, and with 0 only the damage applies.
                                if (Combat.hit(h)) {
                                    // the draw: possessed for up to 25 ticks, within seal rules
                                    Status st = Status.of(e);
                                    int ticks = st.sealTicks(now, 25);
                                    if (ticks > 0) {
                                        st.puppetBy = rt.p;
                                        st.puppetUntil = now + ticks;
                                        st.puppetTarget = e.method_19538();
                                        s.possessed = e;
                                        s.possessedUntil = now + ticks;
                                    }
                                    rt.soundAt(p, class_3417.field_15214, 1.2f, 0.7f);
                                    rt.level().method_14199(SOUL, e.method_23317(), e.method_23318() + 1, e.method_23321(), 30, 0.4, 0.6, 0.4, 0.05);
                                    if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470("Anubis: \"Cut... cut him down!\""), true);
                                }
                                // The shard is used up once the draw completes, even if the hit
                                // failed.
                                clearShard(s);
                            }
                        }
                    }
                }
            }
        }

        // possessed follow-fight
        if (s.possessed != null) {
            Status st = Status.peek(s.possessed);
            // Possession ends when the target fails the method_5805 check, time runs out, its
            // status is gone, or another entity now controls it.
            if (!s.possessed.method_5805() || now >= s.possessedUntil || st == null || st.puppetBy != rt.p) {
                s.possessed = null;
            } else {
                class_243 to = rt.p.method_19538().method_1020(s.possessed.method_19538());
                // The puppet target moves to the user only when Bastet.safeStep accepts the step;
                // otherwise it is held where the target stands.
                st.puppetTarget = Bastet.safeStep(s.possessed, to) ? rt.p.method_19538() : s.possessed.method_19538();
                if (now % 3 == 0) rt.level().method_14199(SOUL, s.possessed.method_23317(), s.possessed.method_23318() + 0.2, s.possessed.method_23321(), 2, 0.3, 0.05, 0.3, 0);
            }
        }
    }

    /**
     * Resets the draw counters, retires the line through method_31472 and drops both references so
     * later ticks skip the shard.
     */
    static void clearShard(State s) {
        s.drawBy = -1; s.drawTicks = 0;
        s.shard = null;
        if (s.shardLine != null) s.shardLine.method_31472();
        s.shardLine = null;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Clears only the puppet fields this user still owns, leaving another controller's
        // possession untouched.
        State s = (State) rt.st();
        clearShard(s);
        if (s.possessed != null) {
            Status st = Status.peek(s.possessed);
            if (st != null && st.puppetBy == rt.p) {
                st.puppetUntil = 0; st.puppetBy = null; st.puppetTarget = null;
            }
        }
        s.possessed = null;
        s.mem.clear();
        // Seen It Before may have set kitRoot, so it is cleared here too.
        rt.status().kitRoot = false;
    }

    // ================= moves =================

    static final class CleavingDraw extends Move {
        /**
         * Costs 10 stamina.
         */
        CleavingDraw() { super("Cleaving Draw", 90); stamina = 10;
            info = "8-tick windup, 140-degree arc at 3.6 blocks: 4 dmg, 16 stun, guard crush. Whiff = 16 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // The windup length from rt.kit.ticks is stored in charge, so tick strikes on the same
            // tick the windup ends.
            ActionData.reset(rt).charge = rt.kit.ticks(rt, 8);
            rt.anim(3);
            rt.windup(ActionData.of(rt).charge);
            rt.sound(class_3417.field_14862.comp_349(), 1.2f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            int w = ActionData.of(rt).charge;
            if (t == w) {
                rt.anim(14);
                var hit = Strike.of(4f).reach(3.6).arc(70).stun(16).push(1.4).flags(1032)
                        .sound(class_3417.field_14706, 0.7f).hit(rt);
                // A whiff adds 16 ticks of recovery.
                if (hit.isEmpty()) rt.recover(16);
            }
            // The action runs 8 ticks past the strike.
            return t < w + 8;
        }
    }

    static final class SeenItBefore extends Move {
        SeenItBefore() { super("Seen It Before", 100); input = "tap/hold";
            info = "Stance, 12 ticks (hold up to 30): a remembered move is parried with a 3-4 dmg counter + 18 stun and goes back on 2 s cooldown. "
                    + "A new move breaks the stance but is learned 2 levels. Binds break it. Ends unused = 14 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) {
            // Resetting clears flag and count, which onIncoming and tick use to signal a parry.
            ActionData.reset(rt);
            ((State) rt.st()).stanceStart = rt.now();
            rt.anim(6);
            rt.sound(class_3417.field_15191.comp_349(), 1.2f, 0.7f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // After a parry, count holds the end tick: the stance stops and the action runs 8 more
            // ticks.
            if (d.flag) {
                if (d.count == 0) d.count = t + 8;
                return t < d.count;
            }
            // Set each stance tick and cleared in end, so every exit, including endAction from
            // onIncoming, releases it.
            rt.status().kitRoot = true;
            if (t % 4 == 0) {
                class_243 c = rt.p.method_19538();
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * 0.2;
                    rt.level().method_14199(SOUL, c.field_1352 + Math.cos(a) * 1.4, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 1.4, 1, 0, 0, 0, 0);
                }
            }
            boolean held = rt.isHeld(rt.actionSlot.key);
            // Released taps still last until tick 12, and holds stop at 30; either way an unused
            // stance costs 14 ticks of recovery.
            if (t >= 30 || (t >= 12 && !held)) { rt.recover(14); return false; }
            return true;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) { rt.status().kitRoot = false; }
    }

    static final class PhaseCut extends Move {
        PhaseCut() { super("Phase Cut", 110); stamina = 10;
            info = "9-tick windup: a 6-block thrust that passes through blocks and guard: 3 unblockable dmg + 14 stun to everything on the line"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            // The thrust fires on tick 9, matching this windup.
            rt.windup(9);
            rt.sound(class_3417.field_38371, 1.2f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 9) {
                rt.anim(13);
                // The line starts 0.3 below rt.p.method_33571() and follows the normalised look.
                class_243 from = rt.p.method_33571().method_1031(0, -0.3, 0), dir = rt.look().method_1029();
                class_243 to = from.method_1019(dir.method_1021(6));
                // Samples every 0.25 blocks; if the first blocking sample is i = 9, the line ends
                // at i = 8, 2 blocks out, and a block at i = 1 leaves zero length.
                for (int i = 1; i <= 24; i++) { // stop where the blade can't phase
                    class_243 q = from.method_1019(dir.method_1021(6.0 * i / 24));
                    if (!Hitbox.canPhase(rt.level(), class_2338.method_49638(q))) { to = from.method_1019(dir.method_1021(6.0 * (i - 1) / 24)); break; }
                }
                for (int i = 1; i <= 12; i++) {
                    class_243 p = from.method_35590(to, i / 12.0);
                    // Lines under 0.3 blocks draw no particles, and the first two samples are
                    // skipped near the user.
                    if (from.method_1022(to) < 0.3) break;
                    if (i > 2) rt.level().method_14199(SOUL, p.field_1352, p.field_1351, p.field_1350, 2, 0.04, 0.04, 0.04, 0);
                }
                // A box grown by 1 gathers candidates; each entity's own box, grown by 0.5, must
                // contain the start or cross the segment.
                class_238 area = new class_238(from, to).method_1014(1);
                for (class_1309 e : rt.level().method_8390(class_1309.class, area, e -> Hitbox.valid(rt.p, e))) {
                    class_238 b = e.method_5829().method_1014(0.5);
                    if (b.method_1006(from) || !b.method_992(from, to).isEmpty()) {
                        Hit h = Hit.of(rt.p, e, 3f).stun(14).push(0.6).flags(1041);
                        h.origin = rt.p.method_19538();
                        if (Combat.hit(h)) rt.soundAt(e.method_19538(), class_3417.field_15213, 1, 1.3f);
                    }
                }
                rt.sound(class_3417.field_15001.comp_349(), 1, 1.4f);
            }
            // The action lasts 16 ticks, 7 after the thrust.
            return t < 16;
        }
    }

    static final class Shard extends Move {
        Shard() { super("Shard of Anubis", 160); stamina = 8;
            info = "Plant a blade shard (8 blocks, 15 s, 1 at a time; settles in 0.75 s, never within 2.5 blocks of an enemy). "
                    + "It whispers and glows when an enemy is within 4 blocks; one who lingers within 1.3 blocks for 8 ticks draws it: "
                    + "1.5 dmg and possessed up to 25 ticks (seal rules), walking to you (Resolve Burst frees them)"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 8.0, rt.p);
            // A ray that hits nothing plants 5 blocks ahead along the flat look instead.
            class_243 at = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(5)) : r.method_17784();
            // Drops to ground found within 4 blocks below a point 0.5 above; otherwise the raw
            // point is kept.
            class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 4.0, rt.p);
            if (ground != null) at = ground;
            at = clearSpot(rt, at);
            // A failed plant still returns true, so the move runs and adds 6 ticks of recovery.
            if (at == null) {
                rt.deny("Too close to an enemy - plant it where they'll go");
                rt.recover(6);
                return true;
            }
            // Any earlier shard is cleared first, keeping one at a time.
            clearShard(s);
            s.shard = at;
            // Arms after 15 ticks and expires after 300.
            s.shardArmedAt = rt.now() + 15;
            s.shardUntil = rt.now() + 300;
            LineEntity l = Shots.line(rt, 3, Anubis.BLADE_COLOR);
            l.startAt(at).endAt(at.method_1031(0.12, 0.75, 0.05));
            Shots.addLine(rt, l);
            s.shardLine = l;
            rt.anim(8);
            rt.soundAt(at, class_3417.field_15104, 1, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            return t < 8;
        }
    }

    /** Find a nearby plant spot >2.5 blocks from every enemy. */
    static class_243 clearSpot(StandRuntime rt, class_243 at) {
        // Tries the spot itself, then 1.5 and 3 blocks ahead, then 1.5 and 3 blocks behind along
        // the flat look; the first that passes wins, and null means every try failed.
        class_243 f = rt.flatLook();
        class_243[] tries = {at, at.method_1019(f.method_1021(1.5)), at.method_1019(f.method_1021(3)), at.method_1020(f.method_1021(1.5)), at.method_1020(f.method_1021(3))};
        for (class_243 v : tries) {
            if (v.method_1022(at) > 0.1) {
                // Shifted tries are re-grounded from 1 block above and skipped when no ground lies
                // within 4 blocks.
                class_243 g = Hitbox.blockHit(rt.level(), v.method_1031(0, 1, 0), new class_243(0, -1, 0), 4.0, rt.p);
                if (g == null) continue;
                v = g;
            }
            if (!tooClose(rt, v)) return v;
        }
        return null;
    }

    static boolean tooClose(StandRuntime rt, class_243 at) {
        // Uses an axis-aligned box reaching 2.5 blocks on each axis, and ignores sand figures.
        return !rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(2.5),
                e -> Hitbox.valid(rt.p, e) && !(e instanceof SandFigureEntity)).isEmpty();
    }

    static final class IntangibleEdge extends Move {
        IntangibleEdge() { super("Intangible Edge", 110);
            info = "8-tick window: one hit (not binds or ultimates) half passes through you (50% damage) and its move is learned 2 levels at once, +6 Memory. Whiff = 14 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).phaseUntil = rt.now() + 8;
            rt.anim(6);
            rt.sound(class_3417.field_38371, 1, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no hit taken by tick 9, the move adds 14 ticks of recovery.
            if (t == 9 && !d.flag) rt.recover(14);
            // Ends as soon as a hit passes through, or after tick 8.
            return t <= 8 && !d.flag;
        }
    }

    static final class PossessedRush extends Move {
        PossessedRush() { super("Possessed Rush", 100); stamina = 10;
            info = "Dash 6 blocks along your look; the first enemy passed takes a 1 dmg cut (4 stun)"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.motion(1, class_243.field_1353, 1.1, 6);
            rt.anim(20);
            rt.sound(class_3417.field_14706, 1, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Once a hit lands the flag stops further cuts; a failed hit moves on to the next
            // entity in range.
            if (!d.flag) {
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0), 1.6)) {
                    Hit h = Hit.of(rt.p, e, 1f).stun(4).push(0.5).flags(1025);
                    if (Combat.hit(h)) {
                        d.flag = true;
                        break;
                    }
                }
            }
            if (t % 2 == 0) rt.level().method_14199(SOUL, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(), 2, 0.2, 0.05, 0.2, 0);
            // Lasts 6 ticks.
            return t < 6;
        }
    }

    static final class TwoSword extends Move {
        TwoSword() { super("Two-Sword Technique", 750);
            info = "12-tick draw, 4.5 blocks: pins the target (30 ticks), then 6 cross-cuts for 6 dmg + 4 x (Memory/100), max 10. "
                    + "Spends all Memory. Whiff = 20 ticks recovery, Memory kept and only a 10 s cooldown"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(12);
            rt.sound(class_3417.field_21866.comp_349(), 1.5f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Charge particles appear on ticks 0, 3, 6 and 9.
            if (t < 12 && t % 3 == 0) {
                class_243 l = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1)).method_1031(0, 1, 0);
                rt.level().method_14199(GOLD, l.field_1352, l.field_1351, l.field_1350, 4, 0.4, 0.4, 0.4, 0);
            }
            if (t == 12) {
                class_1309 target = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 4.5, 0.9);
                // A miss keeps Memory and sets a 200-tick ultimate cooldown in place of the normal
                // one.
                if (target == null) {
                    rt.recover(20);
                    rt.setCooldown(Slot.ULTIMATE, 200);
                    return false;
                }
                Hit pin = Hit.of(rt.p, target, 0.5f).stun(30).flags(112);
                // If the pin fails the action ends at once, with no recovery and Memory kept.
                if (!Combat.hit(pin)) return false;
                Status.of(target).root(rt.now(), 30);
                // Memory 50 gives 6 + 2 = 8 total, 1.33 per cut; 100 or more gives 10, 1.67 per
                // cut.
                float total = 6 + 4 * Math.min(1, rt.resource / 100f);
                rt.resource = 0;
                d.target = target;
                // distance is reused here to carry the per-cut damage.
                d.distance = total / 6;
                rt.anim(23);
            }
            // Cuts land on ticks 16, 20, 24, 28, 32 and 36; only the sixth adds 18 stun and a
            // push.
            if (t > 12 && d.target != null && (t - 12) % 4 == 0 && d.count < 6) {
                class_1309 e = d.target;
                d.count++;
                boolean last = d.count == 6;
                if (e.method_5805()) {
                    Hit h = Hit.of(rt.p, e, (float) d.distance)
                            .stun(last ? 18 : 8).push(last ? 1.8 : 0, last ? 0.4 : 0).flags(1233);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    rt.level().method_14199(class_2398.field_11227, e.method_23317(), e.method_23318() + 1, e.method_23321(), 1, 0, 0, 0, 0);
                    rt.soundAt(e.method_19538(), class_3417.field_14706, 1, 0.8f + d.count * 0.1f);
                }
                if (last) return false;
            }
            // Caps the action at tick 40.
            return t < 40;
        }
    }


    @Override
    public Playbook playbook() {
        // Options are scored by range, weight and condition; the two custom hooks run alongside
        // them.
        return new Playbook("Learning swordsman: Intangible Edge on new moves so the sword studies them, Seen It Before on any move it already remembers (parry, punish, cooldown), curved cuts into Cleaving Draw, Phase Cut through walls and guards, a shard where they will stand to fight it, and the Two-Sword Technique once Memory is banked and they are pinned or possessed")
                .range(3.0).mobility(0.6f)
                .opt(Opt.tap(Slot.SIGNATURE).counter().when(c -> c.incomingMelee() && npcRemembered(c) >= 1).note("seen it before"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() && npcRemembered(c) == 0).note("study the blow"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.6).weight(3).after(Slot.JAB, 14).when(c -> !c.ready(Slot.JAB) || c.targetGuarding()).note("draw off the string"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.6).weight(5).when(c -> c.targetGuarding() || c.targetLocked()).note("guard crush"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(2, 6).lead(0.65).noLos().weight(3).note("phase cut"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 6).noLos().weight(5).when(c -> c.targetGuarding() || !c.los || c.targetBusy()).note("through guard or wall"))
                .opt(Opt.tap(Slot.MOBILITY).range(3.5, 6).weight(2).note("possessed rush cut"))
                .opt(Opt.tap(Slot.MOBILITY).range(6, 11).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.4).weight(12).when(c -> (c.targetLockedFor(12) || c.targetStunned()) && (c.meterFrac() >= 0.5f || c.targetHp() < 0.45f)))
                .custom(Anubis::npcStudy).custom(Anubis::npcShard);
    }

    static int npcRemembered(Ctx c) {
        // Reads memory under the same "id:SLOT" key form key builds, so plain MELEE memories are
        // not seen; it returns the raw level and ignores use episodes.
        Slot act = c.targetActing();
        if (act == null || c.target == null) return 0;
        Mem m = ((State) c.st()).mem.get(c.target.method_5628() + ":" + act.name());
        return m == null ? 0 : m.level;
    }
    private static boolean npcStudy(Ctx c) {
        State s = (State) c.st();
        // Fires the ultimate on a target this kit possesses, within 4.4 blocks and with at least
        // 30% of the meter.
        if (s.possessed == c.target && c.dist <= 4.4 && c.ready(Slot.ULTIMATE) && c.meterFrac() >= 0.3f) { c.tap(Slot.ULTIMATE); return true; }
        return false;
    }
    private static boolean npcShard(Ctx c) {
        State s = (State) c.st();
        double d = c.distFeet();
        // Plants only with no shard out, the target 5.6 to 10 blocks away and closing.
        if (s.shard != null || !c.ready(Slot.SPECIAL_2) || d < 5.6 || d > 10 || !c.closing()) return false;
        class_243 to = c.target.method_19538().method_1020(c.me.method_19538()).method_18805(1, 0, 1).method_1029();
        // Aims 2.8 blocks from the user toward the target on the flat plane, slightly raised;
        // Shard.start still grounds the spot and may shift it.
        c.tapAt(Slot.SPECIAL_2, c.me.method_19538().method_1019(to.method_1021(2.8)).method_1031(0, 0.05, 0));
        return true;
    }
}
