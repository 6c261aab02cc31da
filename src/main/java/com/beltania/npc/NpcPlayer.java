/*
 * Each tick the bot runs the inherited tick. While method_5805 holds, it then sets method_7344 to
 * 20 and runs the brain, and finally applies host motion in steer. startMotion stores a mode, a
 * target and a tick budget, which steer consumes until the budget runs out, time is frozen for
 * this player, or a mode-specific exit fires. A brain exception releases what the brain holds
 * instead of propagating, and death does the same before the inherited death handling.
 */
package com.beltania.npc;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8791;
import net.minecraft.server.MinecraftServer;

/** Server-side player driven per tick by {@link NpcBrain}. */
public final class NpcPlayer extends class_3222 {
    public final NpcSpec spec;
    public final NpcBrain brain;
    /**
     * Set by the first brain error, so only that error is logged and added to BRAIN_ERRORS.
     */
    private boolean warned;

    /** Brain errors recorded for inspection instead of being swallowed. */
    public static final List<String> BRAIN_ERRORS = Collections.synchronizedList(new ArrayList<>());
    public static java.util.function.BiConsumer<NpcPlayer, Throwable> brainErrorHook;

    /** Host-driven motion. */
    private int motionMode; // 0 brain owns, 1 walk heading, 2 drop, 3 approach dash
    private int motionTicks, motionAge;
    /**
     * Mode 3 aims at (x,y,z). Mode 2 uses y as its downward speed. Modes 1 and 2 move along the
     * flattened look heading at motionSpeed.
     */
    private double motionX, motionY, motionZ, motionSpeed;

    public NpcPlayer(MinecraftServer server, class_3218 level, GameProfile profile, NpcSpec spec) {
        super(server, level, profile, class_8791.method_53821());
        this.spec = spec;
        this.brain = new NpcBrain(this);
    }

    /** Start/refresh host motion for up to {@code ticks} ticks: mode 1 walk along the look heading
     *  at speed, 2 drop at speed along the heading with vertical velocity -y, 3 dash toward (x,y,z)
     *  until within 1.5 blocks. */
    public void startMotion(int mode, double x, double y, double z, double speed, int ticks) {
        this.motionMode = mode;
        this.motionX = x;
        this.motionY = y;
        this.motionZ = z;
        this.motionSpeed = speed;
        this.motionTicks = ticks;
        this.motionAge = 0;
    }

    public int motionMode() {
        return motionMode;
    }

    @Override
    public void method_5773() {
        // No client drives this player, so resync its connection and chunk tracking by hand.
        if (this.field_13995.method_3780() % 10 == 0) { this.field_13987.method_14372(); this.method_51469().method_14178().method_14096(this); }
        super.method_5773();
        if (method_5805()) {
            method_7344().method_7580(20);
            try { brain.tick(); } catch (RuntimeException e) {
                if (!warned) com.beltania.BeltaNia.LOGGER.error("NPC {} brain error", method_7334().getName(), e);
                if (!warned) BRAIN_ERRORS.add(spec.stand + ": " + e);
                if (brainErrorHook != null) brainErrorHook.accept(this, e);
                warned = true;
                // Drops whatever the brain holds after a failed tick; the next tick calls
                // brain.tick again as usual.
                brain.releaseAll();
            }
        }
        // Runs after the brain, so a startMotion call made during this tick takes effect at once.
        steer();
        method_14226();
    }

    private void steer() {
        if (motionMode == 0 || !method_5805()) return;
        // Example: a budget of 5 ticks moves the bot on ages 1 to 5 and ends at age 6.
        if (++motionAge > motionTicks || com.beltania.time.TimeFields.isFrozen(this)) { motionMode = 0; return; }
        net.minecraft.class_243 look = method_5828(1);
        net.minecraft.class_243 flat = new net.minecraft.class_243(look.field_1352, 0, look.field_1350);
        flat = flat.method_1027() < 1.0E-6 ? net.minecraft.class_243.field_1353 : flat.method_1029();
        net.minecraft.class_243 v = method_18798();
        com.beltania.stand.StandRuntime rt = com.beltania.stand.StandManager.get(this);
        boolean altHeld = rt != null && rt.isHeld(com.beltania.stand.Key.MOBILITY);
        switch (motionMode) {
            case 3 -> {
                // The first two ticks run even when the MOBILITY key is not held; after that,
                // releasing it ends the dash.
                if (!altHeld && motionAge > 2) { motionMode = 0; return; }
                // Aims from one block above the bot's position and stops once within 1.5 blocks of
                // the target.
                net.minecraft.class_243 to = new net.minecraft.class_243(motionX, motionY, motionZ).method_1020(method_19538().method_1031(0, 1, 0));
                if (to.method_1033() < 1.5) { motionMode = 0; return; }
                method_18799(to.method_1029().method_1021(motionSpeed)); // free-flight dash
            }
            case 1 -> {
                net.minecraft.class_243 f = flat.method_1021(motionSpeed);
                // Keeps only downward vertical speed, so walking adds no lift, except for the 0.42
                // set when field_5976 and method_24828 both hold.
                double y = Math.min(0.0, v.field_1351);
                if (field_5976 && method_24828()) y = 0.42;
                method_18800(f.field_1352, y, f.field_1350);
            }
            case 2 -> {
                if (!altHeld || (motionAge > 6 && method_24828()) || method_5799()) { motionMode = 0; return; }
                // For the first four ticks the drop waits until vertical velocity turns negative;
                // the break still reaches the field_6017 reset below.
                if (motionAge <= 4 && !(v.field_1351 < 0)) break;
                net.minecraft.class_243 f = flat.method_1021(motionSpeed);
                method_18800(f.field_1352, -motionY, f.field_1350);
            }
            default -> { motionMode = 0; }
        }
        field_6017 = 0; // no fall damage from host-driven motion
    }

    @Override
    public void method_6078(net.minecraft.class_1282 source) {
        // Released before the inherited death handling runs, and NpcManager is told only after
        // that handling finishes.
        brain.releaseAll();
        super.method_6078(source);
        com.beltania.npc.NpcManager.onDeath(this);
    }
}
