package com.beltania.stand;

/**
 * One button of a stand. Per-stand mutable data lives in the kit's state.
 */
public abstract class Move {
    /**
     * Shared by every stand using this kit, so fields here must not hold per-fight values.
     */
    public final String name;
    public int cooldown;
    public float stamina;
    public boolean usableOff;
    public boolean selfOnly;
    /**
     * Defaults to true; only uninterruptible() clears it.
     */
    public boolean interruptible = true; // false: the move can't be cancelled mid-move
    public String info = "";         // description text
    public String input = "";        // input label (e.g. "RT + X")
    public float resourceCost;

    protected Move(String name, int cooldown) { this.name = name; this.cooldown = cooldown; }

    /**
     * Builder setters return this so a move can be configured in one chained expression.
     */
    public Move stamina(float s) { this.stamina = s; return this; }
    public Move off() { this.usableOff = true; return this; }
    public Move info(String s) { this.info = s; return this; }
    public Move input(String s) { this.input = s; return this; }
    public Move cost(float c) { this.resourceCost = c; return this; }
    public Move uninterruptible() { this.interruptible = false; return this; }

    /* ---- lifecycle ---- */
    public boolean canStart(StandRuntime rt) { return true; }
    /**
     * Called once when the move begins; return false to end the move.
     */
    public abstract boolean start(StandRuntime rt);
    /** @return false to end the move. */
    public boolean tick(StandRuntime rt, int t) { return false; }
    /** The bound button was released during the move. */
    public void release(StandRuntime rt, int t) { }
    /** The bound button was pressed again during the move. */
    public void repress(StandRuntime rt, int t) { }
    /**
     * interrupted tells whether the move was cut short rather than ending on its own.
     */
    public void end(StandRuntime rt, boolean interrupted) { }

    /** Follow-up press during the move; return true to consume (chains). */
    public boolean followUp(StandRuntime rt) { return false; }

    /* ---- presentation ---- */
    public String label(int hudFlags) { return name; }
    /**
     * By default the HUD shows resourceCost, ignoring the flags and extra value.
     */
    public float hudCost(int hudFlags, int extra) { return resourceCost; }
    /** Optional cost text; empty by default. */
    public String costText() { return ""; }
    /**
     * Defaults to true, so the HUD shows the move as usable unless a subclass overrides this.
     */
    public boolean hudUsable(int hudFlags) { return true; }
}
