/*
 * Playbooks are built by chaining setters that each return this, and options stay in the order opt
 * adds them. Repeated during and custom calls combine their predicates with OR, unlike Opt.when,
 * which combines with AND.
 */
package com.beltania.npc;

/**
 * A hand-tuned combat plan: the stand's reach and spacing, plus an ordered list of options.
 */
public final class Playbook {
    public final String plan;
    public double range = 3.0; // preferred fighting distance
    public double keepAway; // distance to keep from the target
    public float mobility = 0.6f;
    public java.util.function.Predicate<Ctx> standOff;
    public float rechargeBelow = 0.15f;
    public final java.util.List<Opt> opts = new java.util.ArrayList<>();
    public java.util.function.Predicate<Ctx> custom;
    public java.util.function.Predicate<Ctx> during;
    public boolean noSaving;

    public Playbook(String plan) {
        this.plan = plan;
    }

    public Playbook range(double r) {
        this.range = r;
        return this;
    }

    public Playbook keepAway(double r) {
        this.keepAway = r;
        return this;
    }

    public Playbook mobility(float m) {
        this.mobility = m;
        return this;
    }

    public Playbook standOff(java.util.function.Predicate<Ctx> p) {
        this.standOff = p;
        return this;
    }

    public Playbook recharge(float below) {
        this.rechargeBelow = below;
        return this;
    }

    public Playbook opt(Opt o) {
        opts.add(o);
        return this;
    }

    public Playbook noSaving() {
        this.noSaving = true;
        return this;
    }

    public boolean usesUltimate() {
        // True as soon as any option uses the ULTIMATE slot; false for an empty list.
        for (Opt o : opts) if (o.slot == com.beltania.stand.Slot.ULTIMATE) return true;
        return false;
    }

    public Playbook during(java.util.function.Predicate<Ctx> c) {
        // Example: during(a).during(b) passes when either a or b holds.
        this.during = during == null ? c : during.or(c);
        return this;
    }

    public Playbook custom(java.util.function.Predicate<Ctx> c) {
        this.custom = custom == null ? c : custom.or(c);
        return this;
    }
}
