package com.beltania.moves;

import com.beltania.stand.Move;
import com.beltania.stand.StandRuntime;

/** A press-to-advance chain of grounded strikes. Press repeatedly to step through {@code hits}; letting the
 *  string lapse for more than 14 ticks returns to the first strike. */
public class ChainJab extends Move {
    public final Strike[] hits;
    public final int windup, recovery;
    public int lastRecovery = 8;
    public int chainCooldown;            // slot lockout after the last strike of the string (0 = none)
    public int[] anims = {1, 2};
    public int finalAnim = 4;

    public ChainJab(String name, int windup, int recovery, Strike... hits) {
        super(name, 0);
        this.hits = hits;
        this.windup = windup;
        this.recovery = recovery;
        // A 3+ hit string locks for 18 ticks, a 2-hit string for 14, and a single hit has no
        // lockout.
        this.chainCooldown = hits.length >= 3 ? 18 : hits.length == 2 ? 14 : 0;
    }

    public ChainJab anims(int[] normal, int last) { this.anims = normal; this.finalAnim = last; return this; }

    protected int index(StandRuntime rt) {
        int s = rt.actionSlot.ordinal();
        // A gap of more than 14 ticks since the last strike restarts the string at hit 0.
        if (rt.now() - rt.chainAt[s] > 14) rt.chain[s] = 0;
        // The modulo keeps the index in range even if chain was set by a different move on this
        // slot.
        return rt.chain[s] % hits.length;
    }

    protected Strike strike(StandRuntime rt, int i) { return hits[i]; }

    @Override public boolean start(StandRuntime rt) {
        int i = index(rt);
        // The chosen index is stored so tick uses the strike chosen at start even if chain changes
        // meanwhile.
        ActionData d = ActionData.reset(rt);
        d.count = i;
        // A single-strike chain never counts as the last one, so it never uses finalAnim.
        boolean last = i == hits.length - 1 && hits.length > 1;
        rt.anim(last ? finalAnim : anims[i % anims.length]);
        rt.windup(rt.kit.ticks(rt, windup));
        return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
        ActionData d = ActionData.of(rt);
        int i = d.count;
        int s = rt.actionSlot.ordinal();
        int w = rt.kit.ticks(rt, windup);
        // The strike fires on exactly one tick, the end of the scaled windup.
        if (t == w) {
            boolean landed = !strike(rt, i).hit(rt).isEmpty();
            // Advancing and stamping now keeps the 14-tick continuation window measured from this
            // strike.
            rt.chain[s] = i + 1;
            rt.chainAt[s] = rt.now();
            if (i == hits.length - 1 && hits.length > 1) {
                rt.chain[s] = 0; // wrap: stand down and lock for the finisher recovery
                if (chainCooldown > 0) rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, lastRecovery + chainCooldown));
                rt.kit.onChainFinished(rt, landed); // lets the kit react to the finisher landing or missing
            }
        }
        boolean last = i == hits.length - 1;
        // Recovery is counted from the windup end, not from the start.
        return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
    }
}
