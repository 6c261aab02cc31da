package com.beltania.battle;

import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcPlayer;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.npc.Side;
import com.beltania.npc.Skill;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_243;

/**
 * One match in an arena: two sides of NPC fighters spawned facing each other,
 * ticked until one side is out or the tick cap is reached, with the result
 * written into {@link #result}.
 */
public final class Fight {

    /** The two sides used in every fight. */
    public static final Side SIDE_A = Side.YELLOW;
    public static final Side SIDE_B = Side.PURPLE;

    /** The distance between the two sides. */
    public static final double GAP = 12;

    public final Arena arena;
    public final FightResult result = new FightResult();
    public final List<Fighter> fighters = new ArrayList<>();

    private final int capTicks;
    public int ticks;
    public int crossTargets;          // checks (every 10 ticks) where a target was not in this fight
    public String abortReason;        // why the fight could not run

    public final class Fighter {
        public final FightResult.Fighter rec;
        public final NpcSpec spec;
        public final NpcPlayer npc;
        float lastHp;
        boolean out;                   // out of the fight
        boolean targeted;              // has had a target at least once

        Fighter(FightResult.Fighter rec, NpcSpec spec) {
            this.rec = rec;
            this.spec = spec;
            this.npc = spec == null ? null : spec.live;
            // Health plus absorption forms the baseline that damage is measured against; a fighter
            // that failed to spawn starts at 0.
            this.lastHp = npc == null ? 0 : npc.method_6032() + npc.method_6067();
        }

        public Fight fight() { return Fight.this; }
    }

    public Fight(Arena arena, int id, String time, List<String> a, List<String> b, int capTicks) {
        this.arena = arena;
        this.capTicks = capTicks;
        result.id = id;
        result.time = time;
        result.arena = arena.id;
        // Any mode other than 1v1 is written as counts, such as "2v1".
        result.mode = a.size() == 1 && b.size() == 1 ? "1v1" : a.size() + "v" + b.size();
        spawnSide(a, 0, -GAP / 2, 0);
        // Side B sits GAP blocks from side A and faces it, turned 180 degrees.
        spawnSide(b, 1, GAP / 2, 180);
        // A fighter that failed to spawn voids the whole fight.
        for (Fighter f : fighters) {
            if (f.npc == null) {
                abortReason = "spawn failed: " + f.rec.kit;
                break;
            }
        }
        if (Tournament.verboseFight(id)) {
            StringBuilder line = new StringBuilder();
            for (Fighter f : fighters) {
                line.append(' ').append(f.rec.kit).append(f.rec.side == 0 ? "(A)" : "(B)");
                if (f.npc == null) line.append("@not spawned");
                else line.append(String.format("@%.1f,%.1f,%.1f",
                        f.npc.method_23317(), f.npc.method_23318(), f.npc.method_23321()));
            }
            Tournament.log("fight " + id + " spawned:" + line
                    + (abortReason == null ? "" : " -> " + abortReason));
        }
    }

    private void spawnSide(List<String> kits, int side, double dz, float yaw) {
        for (int i = 0; i < kits.size(); i++) {
            // A side is spread along x, 2.5 blocks apart, centred on the arena.
            double dx = (i - (kits.size() - 1) / 2.0) * 2.5;
            class_243 at = arena.spot(dx, dz);
            FightResult.Fighter rec = new FightResult.Fighter(kits.get(i), side);
            result.fighters.add(rec);
            NpcSpec spec = null;
            try {
                spec = NpcManager.create(arena.level, at, yaw, kits.get(i), side == 0 ? SIDE_A : SIDE_B,
                        Skill.EXPERT, false);
            } catch (RuntimeException e) {
                rec.error = Tournament.describe(e);
                rec.moveErrors++;
            }
            if (spec != null) {
                spec.respawn = false;      // no respawn after death
                spec.arena = arena.id;
            }
            fighters.add(new Fighter(rec, spec));
        }
    }

    /**
     * One tick of the fight. Returns true when the fight is over and has been
     * written into the result; false = keep going.
     */
    public boolean tick(int now) {
        // Checked before the count rises, so an aborted fight ends at tick 0 with winner -2 and
        // never reads a null npc.
        if (abortReason != null) return finish(-2, abortReason);
        ticks++;
        int aliveA = 0, aliveB = 0;
        for (Fighter f : fighters) {
            if (f.out) continue;
            NpcPlayer n = f.npc;
            // Removed while still alive means the NPC vanished without dying, so the fight is
            // voided rather than scored.
            if (n.method_31481() && n.method_5805()) return finish(-2, "npc removed: " + f.rec.kit);
            float hp = n.method_5805() ? n.method_6032() + n.method_6067() : 0;
            // The small tolerance keeps float noise from being counted as damage; healing is never
            // credited.
            if (hp < f.lastHp - 1e-4f) {
                float d = f.lastHp - hp;
                f.rec.taken += d;
                Fighter by = attacker(f, now);
                if (by != null) by.rec.dealt += d;
            }
            f.lastHp = hp;

            if (n.method_5805() && !n.method_29504()) {
                if (f.rec.side == 0) aliveA++; else aliveB++;
                if (!f.targeted && n.brain.target() != null) {
                    f.targeted = true;
                    if (Tournament.verboseFight(result.id))
                        Tournament.log("fight " + result.id + ": " + f.rec.kit + " first target "
                                + n.brain.target().method_5477().getString()
                                + " at tick " + ticks
                                + (fighterOf(n.brain.target()) == null ? " (NOT in this fight)" : ""));
                }
                // Cross-target checks run every 10 ticks, so crossTargets counts checks rather
                // than ticks.
                if (ticks % 10 == 0) {
                    class_1309 t = n.brain.target();
                    if (t != null && fighterOf(t) == null) crossTargets++;
                }
            } else {
                f.out = true;
                f.rec.alive = false;
                f.rec.hp = 0;
            }
        }
        if (aliveA == 0 || aliveB == 0) {
            // Both sides out on the same tick is a draw (-1); otherwise the side still standing
            // wins (0 or 1).
            return finish(aliveA == aliveB ? -1 : (aliveA > 0 ? 0 : 1), "ko");
        }
        // The cap is checked only after KO, so a KO on the cap tick still counts as a win.
        if (ticks >= capTicks) return finish(-1, "time");
        return false;
    }

    /** Voids the fight; it ends on its next tick. The first reason is kept. */
    public void abort(String reason) {
        if (abortReason == null) abortReason = reason;
    }

    /**
     * Who caused the victim's health loss this tick, or null when it cannot be
     * told apart.
     */
    private Fighter attacker(Fighter victim, int now) {
        class_1309 last = victim.npc.method_6065();
        // The victim's last attacker, if it hit within the last two ticks.
        if (last != null && victim.npc.field_6012 - victim.npc.method_6117() <= 2) {
            Fighter by = fighterOf(last);
            // A same-side attacker is ignored here so friendly fire is never credited.
            if (by != null && by.rec.side != victim.rec.side) return by;
        }
        // Otherwise the single enemy whose stand dealt a hit within the last tick.
        Fighter only = null;
        int count = 0;
        for (Fighter f : fighters) {
            if (f.rec.side == victim.rec.side || f.npc == null) continue;
            StandRuntime rt = StandManager.get(f.npc);
            if (rt != null && now - rt.lastHitDealt <= 1) { only = f; count++; }
        }
        if (count == 1) return only;
        // In a 1v1 the lone other fighter gets the damage even with no recent hit, so
        // environmental loss counts as dealt.
        if (fighters.size() == 2) {
            for (Fighter f : fighters) if (f != victim) return f;
        }
        return null;                   // ambiguous: not credited to anyone
    }

    public Fighter fighterOf(Object e) {
        for (Fighter f : fighters) if (f.npc != null && f.npc == e) return f;
        return null;
    }

    private boolean finish(int winner, String end) {
        result.winner = winner;
        result.end = end;
        result.ticks = ticks;
        for (Fighter f : fighters) {
            if (f.npc == null) continue;
            // Stored as a fraction of maximum health without absorption, so a survivor on 10 of 20
            // is recorded as 0.5.
            if (!f.out) f.rec.hp = Math.max(0, f.npc.method_6032() / f.npc.method_6063());
            // Per-slot stats from the brain.
            NpcStats st = f.npc.brain.stats;
            for (int i = 0; i < Slot.VALUES.length; i++) f.rec.pressed[i] = st.pressed[i];
            for (int i = 0; i < Slot.VALUES.length; i++) f.rec.started[i] = st.started[i];
            for (int i = 0; i < Slot.VALUES.length; i++) f.rec.landed[i] = st.landed[i];
            for (int i = 0; i < Slot.VALUES.length; i++) f.rec.followups[i] = st.followups[i];
            for (int i = 0; i < Slot.VALUES.length; i++) f.rec.worked[i] = st.worked[i];
            for (int i = 0; i < Slot.VALUES.length; i++) f.rec.slotDealt[i] = st.dealt[i];
            f.rec.slotData = true;
            // Per-move stats: four counters plus damage dealt.
            f.rec.byLabel.clear();
            for (Map.Entry<String, int[]> en : st.byLabel.entrySet()) {
                int[] c = en.getValue();
                float[] d = st.dealtByLabel.get(en.getKey());
                // Each entry holds the four counters from byLabel followed by the damage from
                // dealtByLabel, or 0 when that label has none.
                f.rec.byLabel.put(en.getKey(), new float[]{
                        c[0], c[1], c[2], c[3], d == null ? 0 : d[0]});
            }
            f.rec.guards = st.guards;
            f.rec.counters = st.counters;
            f.rec.dodges = st.dodges;
            f.rec.bursts = st.bursts;
            f.rec.threats = st.threats;
            f.rec.ticksWithTarget = st.ticksWithTarget;
            f.rec.ticksInRange = st.ticksInRange;
        }
        return true;
    }

    /**
     * Removes the fighters: ends the time fields they own, notes them with the
     * tournament, and removes their NPCs. Failures are logged or ignored so the
     * cleanup always runs for every fighter.
     */
    public void despawn() {
        for (Fighter f : fighters) {
            try {
                // Time fields are ended before the NPC is removed, while its entity id still names
                // their owner.
                if (f.npc != null)
                    TimeEngine.endFieldsOwnedBy(arena.level, f.npc.method_5628());
            } catch (RuntimeException ignored) {
            }
            if (f.npc != null) Tournament.noteRemoved(f.npc);
            try {
                if (f.spec != null) NpcManager.remove(f.spec);
            } catch (RuntimeException e) {
                // A failed removal must not stop the cleanup of the others.
                Tournament.log("despawn failed for " + f.rec.kit + ": " + e);
            }
        }
    }
}
