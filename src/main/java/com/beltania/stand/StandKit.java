package com.beltania.stand;

import com.beltania.combat.Hit;
import com.beltania.npc.Playbook;

import net.minecraft.class_1309;

/**
 * A stand's full identity, registered by id.
 * Hooks receive the summoned {@link StandRuntime}.
 */
public abstract class StandKit {
    /**
     * Used as the key in Kits, so ids must be unique across all kits.
     */
    public final String id;
    public final String name;
    /** Puppet rig family used by this stand. */
    public RigFamily rig = RigFamily.HUMANOID;
    /** Unit count for {@link RigFamily#SWARM}. */
    public int swarmUnits = 6;
    public boolean grounded;
    /** Default armor colors. */
    public int[] palette = {0x7A5CC2, 0xE0C35A, 0x3FB6C9, 0xFFFFFF};
    /** Extra render scale. */
    public float modelScale = 1f;
    /** Override model file and palette. */
    public String formModel;
    public int[] formPalette;
    public String resourceName = "";
    /**
     * -1 appears to mark "no custom colour", but nothing here reads it.
     */
    public int resourceColor = -1;
    public float resourceMax = 100f;
    public boolean reserve = true;
    public float reserveLine = 0.4f;
    public boolean guardBonus = true;
    public String extraName = "";
    public boolean wrapsUser;
    public boolean suit;
    public float[] heldGrip;
    public String handProp = "";
    public String role = "";
    public String canonStats = "";
    public String user = "";
    public int part;
    public String resourceHow = "";
    public String plan = "";
    /** A style rather than a stand: excluded from {@link Kits#stands()}. */
    public boolean style;
    public String obtain = "";
    public String origin = "";

    /**
     * Indexed by Slot ordinal, so a null entry means the slot has no move.
     */
    private final Move[] moves = new Move[Slot.VALUES.length];

    protected StandKit(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Setting a slot again replaces the earlier move.
     */
    protected void set(Slot b, Move m) { moves[b.ordinal()] = m; }

    public Move move(Slot b) { return moves[b.ordinal()]; }

    // --- lifecycle ---
    /** Create per-stand mutable state; null for stateless kits. */
    public Object newState() { return null; }
    /**
     * Resource the stand starts with; 0 unless overridden.
     */
    public float startResource() { return 0; }
    public void onAssign(StandRuntime rt) {}
    public void onRemove(StandRuntime rt) {}

    // --- combat hooks ---
    public void tick(StandRuntime rt) {}
    public void onSummon(StandRuntime rt) {}
    public void frozenTick(StandRuntime rt) {}
    public boolean frozenPress(StandRuntime rt, Key k) { return false; }
    public void onMoveStart(StandRuntime rt, Slot b) {}
    public void onVanillaAction(StandRuntime rt) {}
    public boolean hiddenByAbility(StandRuntime rt) { return false; }
    public boolean disguisedFrom(StandRuntime rt, class_1309 viewer) { return false; }
    /** The stand is about to despawn. */
    public void onDesummon(StandRuntime rt) {}

    // --- event routing ---
    public void onDealtHit(StandRuntime rt, Hit h) {}
    /** @return true to consume. */
    public boolean onOutgoing(StandRuntime rt, Hit h) { return false; }
    /** @return true to consume. */
    public boolean onIncoming(StandRuntime rt, Hit h) { return false; }
    public void onDamaged(StandRuntime rt, float actual) {}
    public void onPerfectGuard(StandRuntime rt, Hit h) {}
    public void onClashWon(StandRuntime rt) {}
    public void onChainFinished(StandRuntime rt, boolean landedAny) {}
    public void onGuardBroken(StandRuntime rt) {}
    public float damageTakenMult(StandRuntime rt) { return 1f; }
    public float guardStat(StandRuntime rt) { return 1f; }

    // --- queries the engine needs ---
    /** Multiplier on the user's move speed. */
    public float speedMult(StandRuntime rt) { return 1f; }
    public int moverTicks(StandRuntime rt) { return 0; }
    public boolean exposed(StandRuntime rt) { return false; }
    /** Stand-specific HUD number. */
    public int extra(StandRuntime rt) { return 0; }
    /** Flags passed to the moves' HUD queries. */
    public int hudFlags(StandRuntime rt) { return 0; }
    public int variant(StandRuntime rt) { return 0; }
    public boolean echoes(StandRuntime rt) { return false; }

    // --- time ---
    /** Stand time-rate this tick. */
    public float timeMult(StandRuntime rt) { return 1f; }
    /** Scales a tick count by {@link #timeMult}, at least 1. */
    public int ticks(StandRuntime rt, int base) { return Math.max(1, Math.round(base * timeMult(rt))); }

    /**
     * Null means the kit supplies no NPC playbook.
     */
    public Playbook playbook() { return null; }

    public void smokePrepare(StandRuntime rt, Slot fake) {}

    /** True when this kit has a move in the guard slot. */
    public boolean customGuard() {
        // Only the hold-guard slot counts; a DEFENSIVE move alone does not make this true.
        return move(Slot.GUARD) != null;
    }
}
