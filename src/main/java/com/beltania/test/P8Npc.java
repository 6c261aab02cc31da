package com.beltania.test;

import com.beltania.npc.NpcBrain;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.npc.Side;
import com.beltania.npc.Sides;
import com.beltania.npc.Skill;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4516;

/**
 * NPC-tuning helpers: spawn a scripted dummy of a given kit with an EXPERT brain on a flat floor,
 * read its behaviour off {@link NpcStats}, and sweep any stray dummies and NPCs before asserting.
 */
final class P8Npc {
    private P8Npc() {}

    /** Spawns a scripted enemy NPC of {@code kitId} (EXPERT brain) on a stone floor at {@code (x, z)}. */
    static NpcSpec spawn(class_4516 h, String kitId, double x, double z) {
        StandGameTests.floor(h);
        // The loop covers -4 to 13 on both axes, which includes the clearStrays centre (4, 4) and
        // gives room around it for spawns.
        for (int bx = -4; bx < 14; bx++) {
            for (int bz = -4; bz < 14; bz++) {
                h.method_35946(bx, 0, bz, class_2246.field_10340); // stone base
            }
        }
        NpcSpec spec = NpcManager.create(h.method_35943(), h.method_35978(new class_243(x, 1.0, z)), 0.0F,
                kitId, Side.ENEMY, Skill.EXPERT, false);
        // The test fails here, so callers may assume spec and spec.live are non-null right after
        // spawn.
        h.method_46226(spec != null && spec.live != null, "the " + kitId + " NPC did not spawn");
        return spec;
    }

    /** The NPC's stand runtime, or null if it has no live entity / runtime yet. */
    static StandRuntime rt(NpcSpec spec) {
        return spec.live == null ? null : StandManager.get(spec.live);
    }

    /** The live brain statistics, or null if the NPC is gone. */
    static NpcStats stats(NpcSpec spec) {
        return spec.live == null ? null : spec.live.brain.stats;
    }

    /** Mean tick distance to its opponent over the ticks it had one, else a large sentinel. */
    static double meanDist(NpcSpec spec) {
        NpcStats npcStats = stats(spec);
        // A large sentinel value, not zero, so a "stays close" check fails for an NPC that never
        // had a target.
        return npcStats == null || npcStats.ticksWithTarget == 0 ? 99.0
                : npcStats.distSum / npcStats.ticksWithTarget;
    }

    /** Removes a specific NPC spec from the manager. */
    static void remove(NpcSpec spec) {
        NpcManager.remove(spec);
    }

    /**
     * Removes everything not in {@code keep}: dummy entities near the test floor are discarded, and
     * live NPC specs within 40 blocks are removed from the manager. Returns the number swept.
     */
    static int clearStrays(class_4516 h, class_1297... keep) {
        Set<class_1297> mine = new HashSet<>(Arrays.asList(keep));
        class_243 center = h.method_35978(new class_243(4.0, 1.0, 4.0));
        // The box extends 40 blocks from the centre on each side and uses the same radius as the
        // 1600 (40 squared) distance test below.
        class_238 box = new class_238(center, center).method_1014(40.0);
        int n = 0;
        for (class_1309 e : h.method_35943().method_8390(class_1309.class, box, other -> Sides.isDummy(other))) {
            if (mine.contains(e)) {
                continue;
            }
            e.method_31472(); // discard
            n++;
        }
        // The specs are copied because NpcManager.remove changes the collection while it is being
        // iterated.
        for (NpcSpec s : new ArrayList<>(NpcManager.specs())) {
            // The negated greater-than keeps an NPC when the distance is exactly 1600 and also
            // when it is NaN.
            if (s.live != null && !mine.contains(s.live) && !(s.live.method_5707(center) > 1600.0)) {
                NpcManager.remove(s);
                n++;
            }
        }
        return n;
    }

    /** A one-line behavioural breakdown, for a readable failure message. */
    static String why(NpcSpec spec, class_1309 ours) {
        if (spec.live == null) {
            return "NPC gone";
        }
        NpcBrain brain = spec.live.brain;
        NpcStats st = brain.stats;
        StringBuilder sb = new StringBuilder();
        sb.append("intent='").append(brain.intent).append("'");
        sb.append(String.format(Locale.ROOT, " meanDist=%.2f dist=%.2f", meanDist(spec),
                spec.live.method_5739(ours)));
        sb.append(" started/landed/worked:");
        for (Slot s : Slot.VALUES) {
            int i = s.ordinal();
            // Only slots with any activity are printed; followups alone still count.
            if (st.started[i] + st.followups[i] != 0) {
                sb.append(' ').append(s.name().toLowerCase()).append('=').append(st.started[i]).append('/')
                        .append(st.landed[i]).append('/').append(st.worked[i]);
                if (st.followups[i] > 0) {
                    sb.append("+fu").append(st.followups[i]);
                }
            }
        }
        StandRuntime rt = rt(spec);
        if (rt != null) {
            // The %.0f format rounds the meter to a whole number for readability.
            sb.append(String.format(Locale.ROOT, " meter=%.0f summoned=%s", rt.resource, rt.summoned));
        }
        return sb.toString();
    }
}
