// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/ProjectileEntity: an entity with an owner that hits entities and blocks.
package net.minecraft;

import java.util.UUID;

/** entity/projectile/ProjectileEntity */
public class class_1676 extends class_1297 implements class_8046 {
    private UUID ownerUuid;
    private class_1297 owner;
    private boolean leftOwner;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    public void method_7432(class_1297 entity) {
        this.owner = entity;
        this.ownerUuid = entity == null ? null : entity.method_5667();
    }

    @Override
    public class_1297 method_24921() {
        if (owner != null && !owner.method_31481()) return owner;
        if (ownerUuid != null && method_37908() != null) {
            class_1297 e = method_37908().entityByUuid(ownerUuid);
            if (e != null) owner = e;
            return e;
        }
        return null;
    }

    @Override
    public void method_5773() {
        if (!leftOwner) leftOwner = shouldLeaveOwner();
        super.method_5773();
    }

    private boolean shouldLeaveOwner() {
        class_1297 o = method_24921();
        return o == null || !o.method_5829().method_1014(1.0).method_994(method_5829().method_18804(method_18798()));
    }

    /** Whether the projectile may hit the entity: hittable, not a spectator, not its owner right away. */
    protected boolean method_26958(class_1297 entity) {
        if (!entity.method_5863() || entity.method_7325()) return false;
        class_1297 o = method_24921();
        return o == null || leftOwner || entity != o;
    }

    /** Dispatches a hit to the entity or block handler. */
    protected void onCollision(class_239 hit) {
        if (hit instanceof class_3966 eh) method_7454(eh);
        else if (hit instanceof class_3965 bh && hit.method_17783() != class_239.class_240.field_1333) method_24920(bh);
    }

    protected void method_7454(class_3966 hit) {}

    /**
     * This only logs; the game also lets the struck block's state react to the projectile hit.
     */
    protected void method_24920(class_3965 hit) {
        class_2680 state = method_37908().method_8320(hit.method_17777());
        org.slf4j.LoggerFactory.getLogger("Projectile").debug("{} hit block {} at {}", this, state, hit.method_17777());
    }

    /** The collision of this tick's flight: the first block on the way, or an entity before it. */
    protected class_239 findCollision() {
        class_243 from = method_19538();
        class_243 to = from.method_1019(method_18798());
        class_239 hit = method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (hit != null && hit.method_17783() != class_239.class_240.field_1333) to = hit.method_17784();
        class_3966 eh = class_1675.method_18075(this, from, to, method_5829().method_18804(method_18798()).method_1014(1.0), this::method_26958, from.method_1025(to));
        return eh != null ? eh : hit;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // The owner is stored as a string here; the game writes it with the UUID int-array form.
        if (ownerUuid != null) nbt.method_10582("Owner", ownerUuid.toString());
        nbt.method_10556("LeftOwner", leftOwner);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10545("Owner")) {
            try { ownerUuid = UUID.fromString(nbt.method_10558("Owner")); owner = null; } catch (IllegalArgumentException ignored) { }
        }
        leftOwner = nbt.method_10577("LeftOwner");
    }
}
