package com.beltania.npc;

import com.beltania.stand.Slot;

/**
 * One button in the kit, with the conditions under which the brain presses it.
 */
public final class Opt {
    public enum Press {
        TAP, HOLD, TWICE
    }

    /** What the button is for in a fight. */
    public enum Role {
        ATTACK, COUNTER, ESCAPE, GAPCLOSE, SETUP, SUPPORT
    }

    public final Slot slot;
    public Press press = Press.TAP;
    public int hold; // HOLD: ticks down/up; TWICE: gap between the two presses
    public double min = 0, max = 3.5; // engage distance band
    public float weight = 1f;
    public Role role = Role.ATTACK;
    public java.util.function.Predicate<Ctx> when;
    public boolean los = true;
    /**
     * Zero means aim at the target's current position.
     */
    public double lead; // blocks/tick to lead the target's horizontal velocity
    public boolean feet; // cast at the target's feet, not eye
    /**
     * Null means no link requirement.
     */
    public Slot after; // follows a press of this slot within `window`
    public int window;
    public boolean linkOnly; // only used as a link after `after`
    public int spacing; // pace between same-slot presses
    /**
     * Zero means no reserve.
     */
    public float reserve; // only fire while meter stays at or above this level
    public boolean whileOff;
    public boolean away;
    public boolean spendFreely;
    public String note = "";

    private Opt(Slot slot) {
        this.slot = slot;
    }

    public static Opt tap(Slot slot) {
        return new Opt(slot);
    }

    public static Opt hold(Slot slot, int ticks) {
        Opt o = new Opt(slot);
        o.press = Press.HOLD;
        // Hold time and gap are at least 1 tick.
        o.hold = Math.max(1, ticks);
        return o;
    }

    public static Opt twice(Slot slot, int gap) {
        Opt o = new Opt(slot);
        o.press = Press.TWICE;
        o.hold = Math.max(1, gap);
        return o;
    }

    public Opt range(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public Opt weight(float w) {
        this.weight = w;
        return this;
    }

    /**
     * Conditions accumulate with AND; each call narrows when the option fires.
     */
    public Opt when(java.util.function.Predicate<Ctx> p) {
        this.when = when == null ? p : when.and(p);
        return this;
    }

    public Opt noLos() {
        this.los = false;
        return this;
    }

    public Opt lead(double blocksPerTick) {
        this.lead = blocksPerTick;
        return this;
    }

    public Opt feet() {
        this.feet = true;
        return this;
    }

    public Opt after(Slot prev, int window) {
        this.after = prev;
        this.window = window;
        return this;
    }

    /** Like {@link #after}, but the option is only ever used as that link. */
    public Opt only(Slot prev, int window) {
        after(prev, window);
        this.linkOnly = true;
        return this;
    }

    public Opt spacing(int ticks) {
        this.spacing = ticks;
        return this;
    }

    public Opt keep(float meter) {
        this.reserve = meter;
        return this;
    }

    /** A defensive, counter-attack button. */
    public Opt counter() {
        this.role = Role.COUNTER;
        return this;
    }

    public Opt escape() {
        this.role = Role.ESCAPE;
        return this;
    }

    public Opt gapClose() {
        this.role = Role.GAPCLOSE;
        return this;
    }

    public Opt setup() {
        this.role = Role.SETUP;
        return this;
    }

    public Opt support() {
        this.role = Role.SUPPORT;
        return this;
    }

    public Opt spend() {
        this.spendFreely = true;
        return this;
    }

    public Opt away() {
        this.away = true;
        return this;
    }

    public Opt off() {
        this.whileOff = true;
        return this;
    }

    public Opt note(String s) {
        this.note = s;
        return this;
    }

    @Override
    public String toString() {
        // Tap options print the slot only; the note is shown in brackets when set.
        return slot + (press == Press.TAP ? "" : " " + press.name().toLowerCase() + " " + hold)
                + (note.isEmpty() ? "" : " (" + note + ")");
    }
}
