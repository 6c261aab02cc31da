package com.beltania.entity;

import com.beltania.combat.Combat;
import com.beltania.moves.Hitbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.joml.Vector3f;

/**
 * A generic "line between things" — a string, vine, burning rope, finger,
 * whip, tendril or grapple. It has a start and an end in world space, each
 * either a free point or latched onto an entity.
 */
public class LineEntity extends class_1297 implements Owned, StandBound {
    /**
     * Kind codes stored in the synced KIND value; setup() writes them and the default is STRING.
     */
    public static final int STRING = 0;
    public static final int VINE = 1;
    public static final int FLAME_ROPE = 2;
    public static final int FINGER = 3;
    public static final int WHIP = 4;
    public static final int TENDRIL = 5;
    public static final int GRAPPLE = 6;

    /**
     * Synced tracker entries; the tracker keys them by registration order, so adding or reordering
     * entries changes every later index for this class.
     */
    private static final class_2940<Integer> KIND = class_2945.method_12791(LineEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> OWNER = class_2945.method_12791(LineEntity.class, class_2943.field_13327);
    /** Entity id the start end is anchored to, or -1 for a free point. */
    private static final class_2940<Integer> START_ENTITY = class_2945.method_12791(LineEntity.class, class_2943.field_13327);
    /**
     * Entity id the end is anchored to, or -1 for a free point, mirroring START_ENTITY.
     */
    private static final class_2940<Integer> END_ENTITY = class_2945.method_12791(LineEntity.class, class_2943.field_13327);
    /**
     * End points kept as float vectors, so world coordinates lose precision beyond float range;
     * the entity position is derived from these, not the other way round.
     */
    private static final class_2940<Vector3f> START = class_2945.method_12791(LineEntity.class, class_2943.field_42237);
    private static final class_2940<Vector3f> END = class_2945.method_12791(LineEntity.class, class_2943.field_42237);
    /** Tint color of the line. */
    private static final class_2940<Integer> COLOR = class_2945.method_12791(LineEntity.class, class_2943.field_13327);
    /** Visual state bitmask (see the STATE_ constants). */
    private static final class_2940<Integer> STATE = class_2945.method_12791(LineEntity.class, class_2943.field_13327);

    /**
     * Bit flags meant to be OR-ed together in STATE; NORMAL is the empty mask.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_RIPPED = 1;
    public static final int STATE_GLOW = 2;
    public static final int STATE_PULSE = 4;

    /** Listener notified when something strikes this line. */
    public interface Listener {
        void struck(LineEntity line, class_1309 attacker, int tags);
    }

    /**
     * Null listener means strikes are ignored; only one listener is kept and a new assignment
     * replaces the old.
     */
    public Listener listener;
    /**
     * Plain field with no synced tracker entry: this class neither saves it nor sends it to
     * clients.
     */
    public int hp = 3;
    /** Ticks before the line despawns; 0 or less never expires. */
    public int life;
    /** Vertical offsets from each anchored entity's position. */
    public float startYOffset = 1f;
    public float endYOffset = 1f;

    // scratch value a move may store on this line
    public int tag;

    /**
     * Enables noPhysics and no-gravity so the line never moves or collides on its own; its
     * position comes only from recenter().
     */
    public LineEntity(class_1299<? extends LineEntity> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
        this.method_5875(true);
    }

    /**
     * Stores the owner's id, not a reference, so ownership survives the owner object being
     * replaced but reads -1 until setup runs.
     */
    public LineEntity setup(class_1297 owner, int kind, int color) {
        this.field_6011.method_12778(OWNER, owner.method_5628());
        Combat.tagSourceFrom(this, owner);
        this.field_6011.method_12778(KIND, kind);
        this.field_6011.method_12778(COLOR, color);
        return this;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // OWNER, START_ENTITY and END_ENTITY default to -1 so an unset line counts as unowned with
        // two free ends.
        builder.method_56912(KIND, STRING);
        builder.method_56912(OWNER, -1);
        builder.method_56912(START_ENTITY, -1);
        builder.method_56912(END_ENTITY, -1);
        builder.method_56912(START, new Vector3f());
        builder.method_56912(END, new Vector3f());
        builder.method_56912(COLOR, -1);
        builder.method_56912(STATE, STATE_NORMAL);
    }

    public int kind() {
        return this.field_6011.method_12789(KIND);
    }

    @Override
    public int ownerId() {
        return this.field_6011.method_12789(OWNER);
    }

    @Override
    public int standOwnerId() {
        return this.ownerId();
    }

    public int color() {
        return this.field_6011.method_12789(COLOR);
    }

    public void setColor(int color) {
        this.field_6011.method_12778(COLOR, color);
    }

    public int visualState() {
        return this.field_6011.method_12789(STATE);
    }

    /**
     * Skips the write when unchanged so the tracker does not mark the value dirty every call.
     */
    public void setVisualState(int state) {
        if (state != this.visualState()) {
            this.field_6011.method_12778(STATE, state);
        }
    }

    public int startEntityId() {
        return this.field_6011.method_12789(START_ENTITY);
    }

    public int endEntityId() {
        return this.field_6011.method_12789(END_ENTITY);
    }

    /** Anchors the start of the line to an entity (kept in sync each tick). */
    public LineEntity startAt(class_1297 entity, float yOffset) {
        this.field_6011.method_12778(START_ENTITY, entity.method_5628());
        this.startYOffset = yOffset;
        // Writes the current position immediately so the line is valid before the next tick
        // re-syncs the anchor.
        this.setStartRaw(entity.method_19538().method_1031(0, yOffset, 0));
        return this;
    }

    /** Pins the start of the line to a free world point. */
    public LineEntity startAt(class_243 point) {
        this.field_6011.method_12778(START_ENTITY, -1);
        this.setStartRaw(point);
        return this;
    }

    public LineEntity endAt(class_1297 entity, float yOffset) {
        this.field_6011.method_12778(END_ENTITY, entity.method_5628());
        this.endYOffset = yOffset;
        this.setEndRaw(entity.method_19538().method_1031(0, yOffset, 0));
        return this;
    }

    public LineEntity endAt(class_243 point) {
        this.field_6011.method_12778(END_ENTITY, -1);
        this.setEndRaw(point);
        return this;
    }

    /**
     * Every end change recenters, so setting both ends costs two recenter passes; the midpoint
     * uses the end already stored for the other side.
     */
    private void setStartRaw(class_243 point) {
        this.field_6011.method_12778(START, new Vector3f((float) point.field_1352, (float) point.field_1351, (float) point.field_1350));
        this.recenter();
    }

    private void setEndRaw(class_243 point) {
        this.field_6011.method_12778(END, new Vector3f((float) point.field_1352, (float) point.field_1351, (float) point.field_1350));
        this.recenter();
    }

    /** Keeps the entity's position centred between the two ends. */
    private void recenter() {
        class_243 s = this.start();
        class_243 e = this.end();
        // Midpoint example: start (0,64,0) and end (10,66,0) put the entity at (5,65,0).
        class_243 mid = s.method_1019(e).method_1021(0.5);
        this.method_5814(mid.field_1352, mid.field_1351, mid.field_1350);
    }

    public class_243 start() {
        Vector3f v = this.field_6011.method_12789(START);
        return new class_243(v.x, v.y, v.z);
    }

    public class_243 end() {
        Vector3f v = this.field_6011.method_12789(END);
        return new class_243(v.x, v.y, v.z);
    }

    /** Resolves an anchor entity id to its entity, or null. */
    public class_1297 startEntity() {
        int id = this.startEntityId();
        // Returns null for a free end, and also when the id no longer resolves in this level;
        // callers must check startEntityId() to tell the two apart.
        return id < 0 ? null : this.method_37908().method_8469(id);
    }

    public class_1297 endEntity() {
        int id = this.endEntityId();
        return id < 0 ? null : this.method_37908().method_8469(id);
    }

    public double length() {
        return this.start().method_1022(this.end());
    }

    /**
     * Client copies only run the base tick; anchors, expiry and ACTIVE registration happen on the
     * server.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (this.method_37908().field_9236) return;
        // Re-adding each tick is harmless for a set and restores registration after the line is
        // loaded or recreated without setup.
        ACTIVE.add(this);

        // keep anchors tracked
        class_1297 s = this.startEntity();
        class_1297 e = this.endEntity();
        // an entity-anchored end that disappeared cuts the line
        if ((this.startEntityId() >= 0 && (s == null || s.method_31481()))
                || (this.endEntityId() >= 0 && (e == null || e.method_31481()))) {
            this.method_31472();
            return;
        }
        if (s != null) this.setStartRaw(s.method_19538().method_1031(0, this.startYOffset, 0));
        if (e != null) this.setEndRaw(e.method_19538().method_1031(0, this.endYOffset, 0));

        // Counts down only when started positive: life 40 removes the line on the 40th server
        // tick, life 0 or negative never expires.
        if (this.life > 0 && --this.life == 0) this.method_31472();
    }

    /** Passes a strike on to the listener unless the line is already removed. */
    public void strike(class_1309 by, int tags) {
        // A removed line ignores strikes even while still held by a caller's list.
        if (this.method_31481()) return;
        if (this.listener != null) this.listener.struck(this, by, tags);
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    /**
     * Save and load are empty, so lines are not persisted; owner, ends and listener are lost when
     * the chunk unloads.
     */
    @Override
    protected void method_5749(class_2487 tag) {
    }

    @Override
    protected void method_5652(class_2487 tag) {
    }

    /**
     * Drops the line from ACTIVE before removal so queries stop returning it; the weak map also
     * drops lines that are collected without this call.
     */
    @Override
    public void method_5650(class_1297.class_5529 reason) {
        ACTIVE.remove(this);
        super.method_5650(reason);
    }

    /**
     * Ordinary damage is refused; lines react only through strike().
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    @Override
    public boolean method_5640(double distance) {
        // Renders up to 128 blocks away (128 squared is 16384), since a long line may be visible
        // far from its midpoint.
        return distance < 16384;
    }

    @Override
    public boolean method_5680(class_3222 viewer) {
        return true;
    }

    /**
     * Not saved with the chunk, matching the empty save and load methods.
     */
    @Override
    public boolean method_31746() {
        return false;
    }

    /** Live lines, registered each server tick and dropped on removal. */
    private static final Set<LineEntity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    /** Live lines on {@code level} passing within {@code radius} of the segment {@code a}-{@code b}. */
    public static List<LineEntity> near(class_3218 level, class_243 a, class_243 b, double radius) {
        List<LineEntity> out = new ArrayList<>();
        // Copying before iteration lets listeners spawn or remove lines during a caller's loop
        // without a concurrent modification.
        for (LineEntity line : new ArrayList<>(ACTIVE)) {
            if (!line.method_31481() && line.method_37908() == level
                    && Hitbox.segmentDistance(a, b, line.start(), line.end()) <= radius) {
                out.add(line);
            }
        }
        return out;
    }

    /** Live lines on {@code level} touching a box. */
    public static List<LineEntity> touching(class_3218 level, class_238 box) {
        List<LineEntity> out = new ArrayList<>();
        for (LineEntity line : new ArrayList<>(ACTIVE)) {
            if (!line.method_31481() && line.method_37908() == level
                    && Hitbox.segmentTouches(box, line.start(), line.end(), 0.05)) {
                out.add(line);
            }
        }
        return out;
    }

    /** Every live line on {@code level}. */
    public static List<LineEntity> all(class_3218 level) {
        List<LineEntity> out = new ArrayList<>();
        for (LineEntity line : new ArrayList<>(ACTIVE)) {
            if (!line.method_31481() && line.method_37908() == level) out.add(line);
        }
        return out;
    }

    /** Strikes every line on {@code level} passing within {@code radius} of the segment {@code a}-{@code b}. Skips lines {@code from} owns. */
    public static void strikeAlong(class_3218 level, class_243 a, class_243 b, double radius, class_1309 from, int tags) {
        for (LineEntity line : near(level, a, b, radius)) {
            // Lines owned by the striker are skipped; a null striker strikes every nearby line,
            // including owned ones.
            if (from != null && line.ownerId() == from.method_5628()) continue;
            line.strike(from, tags);
        }
    }
}
