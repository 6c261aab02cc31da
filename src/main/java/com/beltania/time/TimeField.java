package com.beltania.time;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2338;

/**
 * One time field: a sphere of {@link #radius} around a fixed centre, owned by an entity, with a
 * lifetime in ticks. The same object serves the server registry and the client copy
 * (Payloads.TimeFieldSync carries every field below).
 */
public final class TimeField {
    /**
     * Travels as its ordinal in TimeFieldSync, so constants may only be appended.
     */
    public enum Kind { STOP }

    public final int id;
    public final Kind kind;
    public final int ownerId;
    /** Centre, fixed when the field starts. */
    public final double x, y, z;
    public final double radius;
    /** Counts down each tick; the field ends at 0. */
    public int ticksLeft;
    /** Counts up each tick from 0; mover and grace entries are absolute ages. */
    public int age;
    /** Entity id → age until which that entity moves freely inside the field. */
    public final Int2IntOpenHashMap moverUntil = new Int2IntOpenHashMap();
    /** Entity id → age until which that projectile keeps flying (grace after launch). */
    public final Int2IntOpenHashMap graceUntil = new Int2IntOpenHashMap();

    /**
     * Age starts at 0 and both maps start empty, so only the owner moves freely at first.
     */
    public TimeField(int id, Kind kind, int ownerId, double x, double y, double z, double radius, int ticksLeft) {
        this.id = id;
        this.kind = kind;
        this.ownerId = ownerId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.ticksLeft = ticksLeft;
    }

    /** True if the point lies inside the sphere (the boundary counts as inside). */
    public boolean contains(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        // Squared distances avoid a square root. With radius 32, a point exactly 32 blocks away
        // counts as inside.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** Tested at the middle of the entity's height, so a tall entity at the rim is judged by its body. */
    public boolean contains(class_1297 e) {
        // Example: an entity 1.8 tall standing at y is tested at y + 0.9.
        return contains(e.method_23317(), e.method_23318() + e.method_17682() * 0.5, e.method_23321());
    }

    /** Tested at the block's centre. */
    public boolean contains(class_2338 pos) {
        // Block coordinates name the corner; +0.5 moves the test to the block's centre.
        return contains(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    /** The owner always moves in its own field; others only while their mover entry lasts. */
    public boolean isMover(int entityId) {
        // The owner needs no entry in moverUntil.
        if (entityId == ownerId) return true;
        // Entries are absolute ages. At age 40 an entry of 60 frees the entity for 20 more ticks.
        return moverUntil.containsKey(entityId) && age < moverUntil.get(entityId);
    }

    /** True while a projectile's flight grace lasts. */
    public boolean hasGrace(int entityId) {
        // Compared against age like mover entries: grace ends once age reaches the stored value.
        return graceUntil.containsKey(entityId) && age < graceUntil.get(entityId);
    }
}
