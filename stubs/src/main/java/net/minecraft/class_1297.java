// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/Entity: id, uuid, world, position, rotation, velocity, box, movement with gravity and block
// collision, flags kept in the data tracker, NBT, team membership.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** entity/Entity */
public class class_1297 implements class_1275, class_5568, class_9015, class_9221, net.fabricmc.fabric.api.attachment.v1.AttachmentTarget { // AttachmentTarget: added by the loader helper (Fabric API interface injection)
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Entity");
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private static final class_2940<Byte> FLAGS = class_2945.method_12791(class_1297.class, class_2943.BYTE);
    private static final class_2940<Integer> AIR = class_2945.method_12791(class_1297.class, class_2943.field_13327);
    private static final class_2940<Optional<class_2561>> CUSTOM_NAME = class_2945.method_12791(class_1297.class, class_2943.OPTIONAL_TEXT);
    private static final class_2940<Boolean> NAME_VISIBLE = class_2945.method_12791(class_1297.class, class_2943.field_13323);
    private static final class_2940<Boolean> SILENT = class_2945.method_12791(class_1297.class, class_2943.field_13323);
    private static final class_2940<Boolean> NO_GRAVITY = class_2945.method_12791(class_1297.class, class_2943.field_13323);
    private static final class_2940<Integer> FROZEN_TICKS = class_2945.method_12791(class_1297.class, class_2943.field_13327);
    private static final int FLAG_ON_FIRE = 0, FLAG_SNEAKING = 1, FLAG_SPRINTING = 3, FLAG_INVISIBLE = 5, FLAG_GLOWING = 6;

    private final class_1299<?> type;
    private int id = CURRENT_ID.incrementAndGet();
    private UUID uuid;
    private class_1937 world;
    private double x, y, z;
    private class_243 pos = class_243.field_1353;
    /** Stand-in: the chunk column the world files this entity under. */
    long column = Long.MIN_VALUE;
    private class_2338 blockPos = class_2338.field_10980;
    private class_243 velocity = class_243.field_1353;
    private float yaw, pitch;
    private class_238 boundingBox;
    private float width, height;
    private boolean onGround;
    private boolean verticalCollision;
    private class_5529 removalReason;
    private final Set<String> commandTags = new LinkedHashSet<>();
    private boolean invulnerable;
    private boolean glowingState;
    private int fireTicks = -1;
    private boolean touchingWater, inLava;
    private boolean firstUpdate = true;
    protected final class_5819 random = class_5819.method_43049(System.nanoTime() ^ CURRENT_ID.get() * 31L);
    private class_1297 vehicle;
    private final List<class_1297> passengers = new java.util.ArrayList<>();
    /** Stand-in: one-tick-old position for the lerp used by renderers, set by resetPosition. */
    public double lastRenderX, lastRenderY, lastRenderZ;

    public boolean field_5960; // noClip
    public double field_5969; // prevZ
    public boolean field_5976; // horizontalCollision
    public float field_5982; // prevYaw
    public float field_6004; // prevPitch
    public int field_6008; // timeUntilRegen
    public class_2945 field_6011; // dataTracker
    public int field_6012; // age
    public double field_6014; // prevX
    public float field_6017; // fallDistance
    public double field_6036; // prevY
    public boolean field_6037; // velocityModified
    public boolean field_27857; // inPowderSnow
    public boolean field_28628; // wasInPowderSnow

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.uuid = UUID.randomUUID();
        this.width = type == null ? 0.6f : type.width;
        this.height = type == null ? 1.8f : type.height;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        builder.method_56912(FLAGS, (byte) 0);
        builder.method_56912(AIR, method_5748());
        builder.method_56912(NAME_VISIBLE, false);
        builder.method_56912(CUSTOM_NAME, Optional.empty());
        builder.method_56912(SILENT, false);
        builder.method_56912(NO_GRAVITY, false);
        builder.method_56912(FROZEN_TICKS, 0);
        this.method_5693(builder);
        this.field_6011 = builder.build();
        this.method_5814(0, 0, 0);
    }

    // ---------------------------------------------------------------- identity

    @Override public int method_5628() { return id; }
    /** Stand-in: the client mirror gives its copy the server's id. */
    public void setId(int id) { this.id = id; }
    @Override public UUID method_5667() { return uuid; }
    /** Stand-in: sets the uuid (players take their profile's; the client mirror copies it). */
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public class_1299<?> method_5864() { return type; }
    public class_1937 method_37908() { return world; }
    /** Stand-in: moves the entity object to another world (dimension change, mirror). */
    public void setWorld(class_1937 world) { this.world = world; }
    public net.minecraft.server.MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }
    public class_5819 method_59922() { return random; }
    public class_8109 method_48923() { return world.method_48963(); }

    @Override public String method_5820() { return uuid.toString(); }

    @Override
    public class_2561 method_5477() {
        class_2561 custom = method_5797();
        return custom != null ? custom : method_23315();
    }

    protected class_2561 method_23315() {
        // Builds a literal title-case name from the type id, so "iron_golem" gives "Iron Golem";
        // the game returns the type's translatable name instead.
        String n = type == null ? "entity" : type.method_35050();
        StringBuilder b = new StringBuilder();
        for (String part : n.split("_")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return class_2561.method_43470(b.toString());
    }

    @Override public class_2561 method_5797() { return field_6011.method_12789(CUSTOM_NAME).orElse(null); }
    @Override public boolean method_16914() { return field_6011.method_12789(CUSTOM_NAME).isPresent(); }
    public void method_5665(class_2561 name) { field_6011.method_12778(CUSTOM_NAME, Optional.ofNullable(name)); }
    public void method_5880(boolean visible) { field_6011.method_12778(NAME_VISIBLE, visible); }
    boolean isCustomNameVisible() { return field_6011.method_12789(NAME_VISIBLE); }

    // ---------------------------------------------------------------- data tracker

    protected void method_5693(class_2945.class_9222 builder) {}

    /**
     * Empty here; the game's version recomputes the dimensions when the pose data changes.
     */
    @Override public void method_5674(class_2940<?> data) {}

    private boolean getFlag(int i) { return (field_6011.method_12789(FLAGS) & (1 << i)) != 0; }

    private void setFlag(int i, boolean v) {
        byte b = field_6011.method_12789(FLAGS);
        field_6011.method_12778(FLAGS, (byte) (v ? b | (1 << i) : b & ~(1 << i)));
    }

    // ---------------------------------------------------------------- position and rotation

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return pos; }
    @Override public class_2338 method_24515() { return blockPos; }
    public double method_23320() { return y + method_5751(); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }
    public float method_5751() { return height * 0.85f; }

    public void method_5814(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.boundingBox = calculateBoundingBox();
    }

    private void setPosRaw(double x, double y, double z) {
        if (this.x != x || this.y != y || this.z != z || pos == class_243.field_1353) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.pos = new class_243(x, y, z);
            this.blockPos = class_2338.method_49637(x, y, z);
            long c = class_1937.column(x, z);
            if (c != column && world != null) world.entityMoved(this, c);
        }
    }

    /** Stand-in: the box of the current dimensions at the current position. */
    protected class_238 calculateBoundingBox() {
        double w = method_17681() / 2.0;
        double h = method_17682();
        return new class_238(x - w, y, z - w, x + w, y + h, z + w);
    }

    public class_238 method_5829() {
        if (boundingBox == null) boundingBox = calculateBoundingBox();
        return boundingBox;
    }

    /** Stand-in: sets the box directly (movement). */
    protected void setBoundingBox(class_238 box) { this.boundingBox = box; }

    /** Stand-in: recomputes the size, after a scale change. */
    protected void calculateDimensions() { this.boundingBox = calculateBoundingBox(); }

    public float method_17681() { return width; }
    public float method_17682() { return height; }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) {
        if (!Float.isFinite(yaw)) return;
        this.yaw = yaw;
    }
    public void method_36457(float pitch) {
        if (!Float.isFinite(pitch)) return;
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch % 360.0f));
    }
    public float method_5791() { return 0.0f; }
    public void method_5847(float headYaw) {}
    public void method_5636(float bodyYaw) {}

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        resetPosition();
    }

    public void method_24203(double x, double y, double z) {
        method_5808(x, y, z, yaw, pitch);
    }

    public void method_29495(class_243 p) { method_24203(p.field_1352, p.field_1351, p.field_1350); }

    /** Teleports the entity; server players go through their network handler. */
    public void method_5859(double x, double y, double z) {
        method_24203(x, y, z);
    }

    /** Stand-in: the start-of-tick copy of position and rotation (World.tickEntity does this first). */
    public void resetPosition() {
        field_6014 = lastRenderX = x;
        field_6036 = lastRenderY = y;
        field_5969 = lastRenderZ = z;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    public class_243 method_30950(float delta) {
        return new class_243(field_6014 + (x - field_6014) * delta, field_6036 + (y - field_6036) * delta, field_5969 + (z - field_5969) * delta);
    }

    public class_243 method_5836(float delta) {
        class_243 p = method_30950(delta);
        return new class_243(p.field_1352, p.field_1351 + method_5751(), p.field_1350);
    }

    /** The unit vector of the current look. */
    public class_243 method_5720() { return rotationVector(pitch, yaw); }

    public class_243 method_5828(float delta) {
        if (delta == 1.0f) return rotationVector(pitch, yaw);
        float p = field_6004 + (pitch - field_6004) * delta;
        float w = field_5982 + (yaw - field_5982) * delta;
        return rotationVector(p, w);
    }

    protected static class_243 rotationVector(float pitch, float yaw) {
        float f = pitch * ((float) Math.PI / 180f);
        float g = -yaw * ((float) Math.PI / 180f);
        float h = (float) Math.cos(g), i = (float) Math.sin(g);
        float j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new class_243(i * j, -k, h * j);
    }

    /** Turns the look by mouse deltas (the client's turn path). */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        float dp = (float) cursorDeltaY * 0.15f;
        float dy = (float) cursorDeltaX * 0.15f;
        method_36457(pitch + dp);
        method_36456(yaw + dy);
        field_6004 += dp;
        field_6004 = Math.max(-90.0f, Math.min(90.0f, field_6004));
        field_5982 += dy;
    }

    public void method_5702(class_2183.class_2184 anchor, class_243 target) {
        class_243 from = anchor == class_2183.class_2184.field_9851 ? method_33571() : pos;
        double dx = target.field_1352 - from.field_1352, dy = target.field_1351 - from.field_1351, dz = target.field_1350 - from.field_1350;
        double h = Math.sqrt(dx * dx + dz * dz);
        method_36457((float) -(Math.toDegrees(Math.atan2(dy, h))));
        // The yaw is left unwrapped here, while the game wraps it to -180..180. A target at dx =
        // -1 with dz just below 0 gives about -270 here but 90 there.
        method_36456((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        method_5847(yaw);
        field_6004 = pitch;
        field_5982 = yaw;
    }

    // ---------------------------------------------------------------- distances

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5707(class_243 v) { return method_5649(v.field_1352, v.field_1351, v.field_1350); }
    public double method_5858(class_1297 e) { return method_5707(e.method_19538()); }
    public float method_5739(class_1297 e) { return (float) Math.sqrt(method_5858(e)); }

    public boolean method_5640(double distanceSq) {
        double d = method_5829().method_17939() * 64.0;
        // Any average side below one block counts as one here, and no render distance multiplier
        // applies. In the game a box with average side 0.5 renders to 32 blocks; here it renders
        // to 64.
        if (Double.isNaN(d) || d < 64.0) d = 64.0;
        return distanceSq < d * d;
    }

    // ---------------------------------------------------------------- velocity and movement

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 v) { this.velocity = v; }
    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); }
    /** Stand-in: adds to the velocity. */
    public void addVelocity(double x, double y, double z) { method_18800(velocity.field_1352 + x, velocity.field_1351 + y, velocity.field_1350 + z); }

    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }

    protected double method_7490() { return 0.0; }

    /** Final gravity of this tick: none when no-gravity is set. */
    protected double getFinalGravity() { return method_5740() ? 0.0 : method_7490(); }

    /** Stand-in: the height this entity steps up without jumping. */
    protected float getStepHeight() { return 0.0f; }

    /** Moves by the given offset, stopping at solid blocks (unless noClip); tracks ground and falls. */
    public void method_5784(class_1313 type, class_243 movement) {
        // The movement type is never read. The game's move treats piston pushes differently from
        // self-movement, and this stub does not.
        if (field_5960) {
            method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
            field_5976 = false;
            verticalCollision = false;
            onGround = false;
            return;
        }
        if (movement.method_1027() < 1.0E-14) {
            // still: only the ground check below the feet
            List<class_238> under = blockBoxes(method_5829().method_1012(0, -1.0E-4, 0));
            boolean was = onGround;
            onGround = collide(method_5829(), new class_243(0, -1.0E-4, 0), under).field_1351 > -1.0E-4 && hasAny(under, method_5829().method_989(0, -1.0E-4, 0));
            if (!was && onGround) fall(0, true);
            checkBlockCollision();
            return;
        }
        class_238 box = method_5829();
        List<class_238> boxes = blockBoxes(box.method_18804(movement).method_1014(1.0E-7));
        class_243 adjusted = collide(box, movement, boxes);
        float step = getStepHeight();
        boolean xBlocked = adjusted.field_1352 != movement.field_1352, zBlocked = adjusted.field_1350 != movement.field_1350;
        boolean down = adjusted.field_1351 != movement.field_1351 && movement.field_1351 < 0;
        if (step > 0 && (onGround || down) && (xBlocked || zBlocked)) {
            // try stepping up: up by the step height, then across, then down again
            class_243 up = new class_243(movement.field_1352, step, movement.field_1350);
            List<class_238> stepBoxes = blockBoxes(box.method_18804(up).method_1014(1.0E-7));
            class_243 stepped = collide(box, new class_243(0, step, 0), stepBoxes);
            class_238 raised = box.method_989(0, stepped.field_1351, 0);
            class_243 across = collide(raised, new class_243(movement.field_1352, 0, movement.field_1350), stepBoxes);
            class_238 moved = raised.method_989(across.field_1352, 0, across.field_1350);
            class_243 settle = collide(moved, new class_243(0, -stepped.field_1351 + Math.min(0, movement.field_1351), 0), stepBoxes);
            class_243 total = new class_243(across.field_1352, stepped.field_1351 + settle.field_1351, across.field_1350);
            if (total.method_37268() > adjusted.method_37268() + 1.0E-7) adjusted = total;
        }
        class_238 newBox = box.method_989(adjusted.field_1352, adjusted.field_1351, adjusted.field_1350);
        setBoundingBox(newBox);
        setPosRaw((newBox.field_1323 + newBox.field_1320) / 2.0, newBox.field_1322, (newBox.field_1321 + newBox.field_1324) / 2.0);
        boolean bx = Math.abs(movement.field_1352 - adjusted.field_1352) > 1.0E-5;
        boolean bz = Math.abs(movement.field_1350 - adjusted.field_1350) > 1.0E-5;
        field_5976 = bx || bz;
        verticalCollision = movement.field_1351 != adjusted.field_1351;
        boolean landed = verticalCollision && movement.field_1351 < 0;
        onGround = landed;
        fall(adjusted.field_1351, onGround);
        if (field_5976) {
            method_18800(bx ? 0 : velocity.field_1352, velocity.field_1351, bz ? 0 : velocity.field_1350);
        }
        if (verticalCollision) {
            method_18800(velocity.field_1352, 0, velocity.field_1350);
        }
        checkBlockCollision();
    }

    private static boolean hasAny(List<class_238> boxes, class_238 box) {
        for (class_238 b : boxes) if (b.method_994(box)) return true;
        return false;
    }

    /** Collision boxes of the solid blocks that touch the region (asked of the world). */
    protected List<class_238> blockBoxes(class_238 region) {
        List<class_238> out = new java.util.ArrayList<>();
        if (world == null) return out;
        int x0 = (int) Math.floor(region.field_1323), x1 = (int) Math.floor(region.field_1320);
        int y0 = (int) Math.floor(region.field_1322) - 1, y1 = (int) Math.floor(region.field_1325);
        int z0 = (int) Math.floor(region.field_1321), z1 = (int) Math.floor(region.field_1324);
        // Past 32768 candidate blocks the list is empty and the move passes through blocks; the
        // game has no such cap.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 32768) return out; // runaway velocity: no collision
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    class_2338 p = new class_2338(bx, by, bz);
                    class_2680 state = world.method_8320(p);
                    if (state == null || state.method_26215()) continue;
                    class_265 shape = state.method_26220(world, p);
                    if (shape == null || shape.method_1110()) continue;
                    // Each block shape shrinks to its one enclosing box, so a stair collides as a
                    // full cube, unlike the game's per-part voxel shapes.
                    class_238 b = shape.method_1107().method_996(p);
                    if (b.method_994(region)) out.add(b);
                }
            }
        }
        return out;
    }

    /** Clips the movement of the box against the boxes, Y first, then the larger horizontal axis. */
    private static class_243 collide(class_238 box, class_243 m, List<class_238> boxes) {
        double dx = m.field_1352, dy = m.field_1351, dz = m.field_1350;
        if (boxes.isEmpty()) return m;
        if (dy != 0) {
            for (class_238 b : boxes) dy = clipY(b, box, dy);
            box = box.method_989(0, dy, 0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0) {
            for (class_238 b : boxes) dz = clipZ(b, box, dz);
            box = box.method_989(0, 0, dz);
        }
        if (dx != 0) {
            for (class_238 b : boxes) dx = clipX(b, box, dx);
            box = box.method_989(dx, 0, 0);
        }
        if (!zFirst && dz != 0) {
            for (class_238 b : boxes) dz = clipZ(b, box, dz);
        }
        return new class_243(dx, dy, dz);
    }

    private static final double EPS = 1.0E-7;

    private static double clipY(class_238 b, class_238 box, double d) {
        if (box.field_1320 <= b.field_1323 + EPS || box.field_1323 >= b.field_1320 - EPS) return d;
        if (box.field_1324 <= b.field_1321 + EPS || box.field_1321 >= b.field_1324 - EPS) return d;
        if (d > 0 && box.field_1325 <= b.field_1322 + EPS) return Math.min(d, b.field_1322 - box.field_1325);
        if (d < 0 && box.field_1322 >= b.field_1325 - EPS) return Math.max(d, b.field_1325 - box.field_1322);
        return d;
    }

    private static double clipX(class_238 b, class_238 box, double d) {
        if (box.field_1325 <= b.field_1322 + EPS || box.field_1322 >= b.field_1325 - EPS) return d;
        if (box.field_1324 <= b.field_1321 + EPS || box.field_1321 >= b.field_1324 - EPS) return d;
        if (d > 0 && box.field_1320 <= b.field_1323 + EPS) return Math.min(d, b.field_1323 - box.field_1320);
        if (d < 0 && box.field_1323 >= b.field_1320 - EPS) return Math.max(d, b.field_1320 - box.field_1323);
        return d;
    }

    private static double clipZ(class_238 b, class_238 box, double d) {
        if (box.field_1325 <= b.field_1322 + EPS || box.field_1322 >= b.field_1325 - EPS) return d;
        if (box.field_1320 <= b.field_1323 + EPS || box.field_1323 >= b.field_1320 - EPS) return d;
        if (d > 0 && box.field_1324 <= b.field_1321 + EPS) return Math.min(d, b.field_1321 - box.field_1324);
        if (d < 0 && box.field_1321 >= b.field_1324 - EPS) return Math.max(d, b.field_1324 - box.field_1321);
        return d;
    }

    /** Tracks the fall distance; on landing, fall damage and the reset. */
    protected void fall(double heightDifference, boolean onGround) {
        if (onGround) {
            if (field_6017 > 0.0f) {
                // Fall damage is taken directly with multiplier 1 here. In the game the landed-on
                // block handles it, so a hay bale scales it down and slime can cancel it.
                method_5747(field_6017, 1.0f, method_48923().fall());
            }
            method_38785();
        } else if (heightDifference < 0.0) {
            field_6017 -= (float) heightDifference;
        }
    }

    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) {
        return false;
    }

    public void method_38785() { field_6017 = 0.0f; }

    /** Runs the block-inside callbacks (fire, constructs) for the blocks the box overlaps. */
    protected void checkBlockCollision() {
        if (world == null || method_31481()) return;
        class_238 box = method_5829().method_1011(1.0E-5);
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.floor(box.field_1320);
        int y0 = (int) Math.floor(box.field_1322), y1 = (int) Math.floor(box.field_1325);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.floor(box.field_1324);
        for (int bx = x0; bx <= x1; bx++) for (int by = y0; by <= y1; by++) for (int bz = z0; bz <= z1; bz++) {
            class_2338 p = new class_2338(bx, by, bz);
            class_2680 state = world.method_8320(p);
            if (state == null || state.method_26215()) continue;
            state.method_26204().method_9548(state, world, p, this);
            if (method_31481()) return;
        }
    }

    public boolean method_5740() { return field_6011.method_12789(NO_GRAVITY); }
    public void method_5875(boolean noGravity) { field_6011.method_12778(NO_GRAVITY, noGravity); }

    // ---------------------------------------------------------------- ticking

    /** One tick: the base tick (fire, water, air). Subclasses move. */
    public void method_5773() {
        method_5670();
    }

    public void method_5670() {
        field_28628 = field_27857;
        field_27857 = false;
        updateWaterState();
        if (world != null && !world.field_9236) {
            if (fireTicks > 0) {
                if (isFireImmune()) {
                    fireTicks = Math.max(0, fireTicks - 4);
                } else {
                    if (fireTicks % 20 == 0 && !inLava) method_5643(method_48923().onFire(), 1.0f);
                    fireTicks--;
                }
                if (fireTicks <= 0) setOnFireFlag(false);
            }
            // The game also halves the fall distance every tick in lava; this stub keeps it.
            if (inLava && !isFireImmune()) {
                method_5643(method_48923().lava(), 4.0f);
                setOnFireFor(15);
            }
            if (touchingWater && fireTicks > 0) method_5646();
            if (y < worldBottom() - 64) tickInVoid();
        }
        int frozen = method_32312();
        if (frozen > 0 && !field_27857) method_32317(Math.max(0, frozen - 2));
        firstUpdate = false;
    }

    /** Below the world: plain entities go away, living ones take void damage. */
    protected void tickInVoid() { method_31472(); }

    private int worldBottom() {
        try { return world.method_31607(); } catch (RuntimeException e) { return -64; }
    }

    /**
     * Only sets the two flags here. The game's water check also resets the fall distance, applies
     * the current's push and puts out fire on both sides. Here fire goes out only in the server
     * tick, and the fall distance stays.
     */
    private void updateWaterState() {
        touchingWater = false;
        inLava = false;
        if (world == null) return;
        class_238 box = method_5829().method_1011(0.001);
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.floor(box.field_1320);
        int y0 = (int) Math.floor(box.field_1322), y1 = (int) Math.floor(box.field_1325);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.floor(box.field_1324);
        for (int bx = x0; bx <= x1; bx++) for (int by = y0; by <= y1; by++) for (int bz = z0; bz <= z1; bz++) {
            class_3610 f = world.method_8316(new class_2338(bx, by, bz));
            if (f == null || f.method_15769()) continue;
            if (f.method_15767(class_3486.field_15517)) touchingWater = true;
            if (f.method_15767(class_3486.field_15518)) inLava = true;
        }
    }

    public boolean method_5799() { return touchingWater; }
    public boolean method_5721() { return touchingWater || isRainingAt(); }
    public boolean method_5816() { return touchingWater; }
    public boolean method_5771() { return inLava; }

    private boolean isRainingAt() {
        try { return world.method_8520(blockPos) || world.method_8520(class_2338.method_49637(x, method_5829().field_1325, z)); }
        catch (RuntimeException e) { return false; }
    }

    // ---------------------------------------------------------------- fire, air, freezing

    public boolean isFireImmune() { return type != null && type.fireImmune; }

    /** Sets the entity on fire for the given seconds. */
    void setOnFireFor(float seconds) {
        int ticks = (int) (seconds * 20);
        if (fireTicks < ticks) fireTicks = ticks;
        setOnFireFlag(true);
    }

    private void setOnFireFlag(boolean v) { setFlag(FLAG_ON_FIRE, v); }

    public boolean method_5809() {
        boolean client = world != null && world.field_9236;
        return !isFireImmune() && (fireTicks > 0 || client && getFlag(FLAG_ON_FIRE));
    }

    public void method_5646() {
        fireTicks = 0;
        setOnFireFlag(false);
    }

    public int method_5748() { return 300; }
    public void method_5855(int air) { field_6011.method_12778(AIR, air); }
    /** Stand-in: the remaining air. */
    public int getAir() { return field_6011.method_12789(AIR); }

    public int method_32312() { return field_6011.method_12789(FROZEN_TICKS); }
    public void method_32317(int ticks) { field_6011.method_12778(FROZEN_TICKS, ticks); }

    // ---------------------------------------------------------------- flags

    public boolean method_5624() { return getFlag(FLAG_SPRINTING); }
    public void method_5728(boolean v) { setFlag(FLAG_SPRINTING, v); }
    public boolean method_5715() { return getFlag(FLAG_SNEAKING); }
    public void method_5660(boolean v) { setFlag(FLAG_SNEAKING, v); }
    /**
     * Reads the sneaking flag; the game checks the crouching pose, which this stub does not track.
     */
    public boolean method_18276() { return method_5715(); }

    public boolean method_5767() { return getFlag(FLAG_INVISIBLE); }
    public void method_5648(boolean v) { setFlag(FLAG_INVISIBLE, v); }

    /** Whether the entity glows (outline); the client asks this every frame. */
    public boolean method_5851() {
        return world != null && world.field_9236 ? getFlag(FLAG_GLOWING) : glowingState;
    }

    public void method_5834(boolean glowing) {
        this.glowingState = glowing;
        updateGlowing();
    }

    /** The synced glowing flag: set by setGlowing or by a glowing effect. */
    protected void updateGlowing() { setFlag(FLAG_GLOWING, glowingState || hasGlowingEffect()); }

    protected boolean hasGlowingEffect() { return false; }

    private boolean isSilent() { return field_6011.method_12789(SILENT); }
    public void method_5803(boolean silent) { field_6011.method_12778(SILENT, silent); }

    /** Invulnerable unless the source bypasses invulnerability; removed entities are always. */
    public boolean isInvulnerableTo(class_1282 source) {
        // Only removal and the invulnerable flag count here. The game also makes fire-immune types
        // immune to fire damage and lets creative players hit invulnerable entities.
        return method_31481() || invulnerable && !source.method_48789(class_8103.field_42242);
    }

    public boolean method_7325() { return false; }
    public boolean method_5805() { return !method_31481(); }
    /**
     * True while not removed here, whereas the game's base entity returns false and leaves
     * hittability to living entities and other subclasses.
     */
    public boolean method_5863() { return !method_31481(); }
    public boolean method_5810() { return false; }
    public boolean method_5732() { return true; }
    public boolean method_5680(class_3222 spectator) { return true; }

    public boolean method_5687(int level) { return level <= 0; }

    // ---------------------------------------------------------------- tags

    public Set<String> method_5752() { return commandTags; }
    public boolean method_5780(String tag) { return commandTags.size() < 1024 && commandTags.add(tag); }

    // ---------------------------------------------------------------- teams

    public class_268 method_5781() {
        net.minecraft.server.MinecraftServer server = method_5682();
        // No team when the world has no server; the game reads the world's own scoreboard instead.
        if (server == null) return null;
        class_269 board = server.method_3845();
        return board == null ? null : board.method_1164(method_5820());
    }

    /** Same team as the other entity (the project's mixin may decide first). */
    public boolean method_5722(class_1297 other) {
        class_268 mine = method_5781();
        return mine != null && other != null && mine.method_1206(other.method_5781());
    }

    // ---------------------------------------------------------------- damage, removal

    public boolean method_5643(class_1282 source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // plain entities have no health: a hit only marks the velocity as changed
        field_6037 = true;
        return false;
    }

    public void method_5768() {
        method_5650(class_5529.field_26998);
    }

    public void method_31472() { method_5650(class_5529.field_26999); }

    public void method_5650(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
            LOG.debug("removed {} ({})", this, reason);
        }
        for (class_1297 p : List.copyOf(passengers)) p.stopRiding();
        // Leaves the vehicle for every reason. The game does so only when the entity is killed or
        // discarded, and keeps the mount across unloading and dimension change.
        stopRiding();
    }

    public boolean method_31481() { return removalReason != null; }

    @Override public boolean method_31746() {
        // Any removal stops saving here, while in the game an entity unloaded to its chunk is
        // still saved.
        return (type == null || type.saveable) && removalReason == null && vehicle == null;
    }

    // ---------------------------------------------------------------- riding

    public List<class_1297> method_5685() { return Collections.unmodifiableList(passengers); }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }

    /** Dismounts (nothing rides in the stand-in, but removal still unlinks). */
    void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ---------------------------------------------------------------- sound

    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (!isSilent() && world != null) {
            world.method_43128(null, x, y, z, sound, soundCategory(), volume, pitch);
        }
    }

    /** Stand-in: the category this entity's sounds play in. */
    protected class_3419 soundCategory() { return class_3419.field_15254; }

    // ---------------------------------------------------------------- NBT

    public class_2487 method_5647(class_2487 nbt) {
        if (type != null) nbt.method_10582("id", type.id());
        // Position, motion and rotation go under separate keys here, where the game stores the
        // lists "Pos", "Motion" and "Rotation", so NBT written by one does not load in the other.
        nbt.method_10549("PosX", x);
        nbt.method_10549("PosY", y);
        nbt.method_10549("PosZ", z);
        nbt.method_10549("MotionX", velocity.field_1352);
        nbt.method_10549("MotionY", velocity.field_1351);
        nbt.method_10549("MotionZ", velocity.field_1350);
        nbt.method_10548("Yaw", yaw);
        nbt.method_10548("Pitch", pitch);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10569("Fire", fireTicks);
        nbt.method_10569("Air", getAir());
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        // The UUID is written as text here, while the game writes it as an array of four ints.
        nbt.method_10582("UUID", uuid.toString());
        class_2561 name = method_5797();
        // Only the plain string of the name is kept, so styling is lost; the game stores the full
        // text component as JSON.
        if (name != null) nbt.method_10582("CustomName", name.getString());
        if (isCustomNameVisible()) nbt.method_10556("CustomNameVisible", true);
        if (isSilent()) nbt.method_10556("Silent", true);
        if (method_5740()) nbt.method_10556("NoGravity", true);
        if (glowingState) nbt.method_10556("Glowing", true);
        if (method_5767()) nbt.method_10556("Invisible", true);
        // Tags are joined by newlines here, where the game writes a list of strings, so a tag
        // containing a newline comes back as two.
        if (!commandTags.isEmpty()) nbt.method_10582("Tags", String.join("\n", commandTags));
        method_5652(nbt);
        net.fabricmc.fabric.impl.attachment.AttachmentStorage.writeNbt(this, nbt); // Fabric API attachments (added by the loader helper)
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        if (nbt.method_10545("PosX")) {
            method_5808(nbt.method_10574("PosX"), nbt.method_10574("PosY"), nbt.method_10574("PosZ"),
                    nbt.method_10583("Yaw"), nbt.method_10583("Pitch"));
        }
        if (nbt.method_10545("MotionX")) {
            // Motion is taken as stored here, while the game reads any component above 10 in
            // magnitude as 0.
            method_18800(nbt.method_10574("MotionX"), nbt.method_10574("MotionY"), nbt.method_10574("MotionZ"));
        }
        if (nbt.method_10545("FallDistance")) field_6017 = nbt.method_10583("FallDistance");
        if (nbt.method_10545("Fire")) fireTicks = nbt.method_10550("Fire");
        if (nbt.method_10545("Air")) method_5855(nbt.method_10550("Air"));
        onGround = nbt.method_10577("OnGround");
        invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_10545("UUID")) {
            try { uuid = UUID.fromString(nbt.method_10558("UUID")); } catch (IllegalArgumentException ignored) { }
        }
        if (nbt.method_10545("CustomName")) method_5665(class_2561.method_43470(nbt.method_10558("CustomName")));
        method_5880(nbt.method_10577("CustomNameVisible"));
        method_5803(nbt.method_10577("Silent"));
        method_5875(nbt.method_10577("NoGravity"));
        method_5834(nbt.method_10577("Glowing"));
        method_5648(nbt.method_10577("Invisible"));
        if (nbt.method_10545("Tags")) {
            commandTags.clear();
            for (String t : nbt.method_10558("Tags").split("\n")) if (!t.isEmpty()) commandTags.add(t);
        }
        method_5749(nbt);
        net.fabricmc.fabric.impl.attachment.AttachmentStorage.readNbt(this, nbt); // Fabric API attachments (added by the loader helper)
    }

    protected void method_5749(class_2487 nbt) {}
    protected void method_5652(class_2487 nbt) {}

    @Override
    public String toString() {
        // Gives only client or server for the world and omits the removal reason, both of which
        // the game's text includes.
        String w = world == null ? "~NULL~" : world.field_9236 ? "client" : "server";
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), method_5477().getString(), id, w, x, y, z);
    }

    /** entity/Entity$RemovalReason */
    public static enum class_5529 {
        field_26998, // KILLED
        field_26999, // DISCARDED
        field_27000, // UNLOADED_TO_CHUNK
        field_27001, // UNLOADED_WITH_PLAYER
        field_27002; // CHANGED_DIMENSION
    }
}
