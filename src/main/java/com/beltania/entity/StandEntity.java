/*
 * Keeps a stand entity tied to its owning player. Owner id, stand id, animation, animation start,
 * variant and detached flag are held as tracked values. On the server, each update does one of
 * three things: it discards the entity if the owner is gone, dead or in another level; it holds
 * the entity at a stored remote point; or it places the entity at an offset beside the owner.
 * setup must run to fill in the owner and stand id, since until then the owner id stays -1.
 * Clients stamp their own tick when animation values change, so playback is timed locally.
 */
package com.beltania.entity;

import com.beltania.config.ArenaConfig;
import com.beltania.stand.Anim;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;

/// Client-side render reference only: never persisted, never moves on its own, server keeps
/// it positioned near the owner every tick.
public class StandEntity extends class_1297 implements StandBound, Owned {
    /**
     * Each key is registered against StandEntity and gets its default in method_5693. ANIM_START
     * holds a tick count, and OWNER holds an entity id.
     */
    private static final class_2940<Integer> OWNER = class_2945.method_12791(StandEntity.class, class_2943.field_13327);
    private static final class_2940<String> STAND_ID = class_2945.method_12791(StandEntity.class, class_2943.field_13326);
    private static final class_2940<Integer> ANIM = class_2945.method_12791(StandEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> ANIM_START = class_2945.method_12791(StandEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> VARIANT = class_2945.method_12791(StandEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> DETACHED = class_2945.method_12791(StandEntity.class, class_2943.field_13323);

    /**
     * Server-side detached position, kept only on this instance and not in the tracked data. It is
     * null while the stand is attached.
     */
    private class_243 remotePos;
    /**
     * Local tick recorded by method_5674 when ANIM or ANIM_START changes. It stays 0 until the
     * first change arrives.
     */
    private int clientAnimStart;

    public StandEntity(class_1299<? extends StandEntity> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
        this.method_5875(true);
    }

    /**
     * Writes the owner and stand id, then places the stand at the resting offset (anim 0), so it
     * starts beside the owner.
     */
    public void setup(class_3222 owner, StandKit kit) {
        this.field_6011.method_12778(OWNER, owner.method_5628());
        this.field_6011.method_12778(STAND_ID, kit.id);
        placeNear(owner, 0);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(OWNER, -1);
        builder.method_56912(STAND_ID, "");
        builder.method_56912(ANIM, 0);
        builder.method_56912(ANIM_START, 0);
        builder.method_56912(VARIANT, 0);
        builder.method_56912(DETACHED, false);
    }

    @Override public int ownerId() { return this.field_6011.method_12789(OWNER); }
    @Override public int standOwnerId() { return ownerId(); }
    /**
     * Looks the owner up by id in the current level on every call. Returns null when the id is
     * unset, the entity is absent, or the entity is not a player.
     */
    public class_1657 owner() {
        class_1297 e = this.method_37908().method_8469(ownerId());
        return e instanceof class_1657 p ? p : null;
    }
    public String standId() { return this.field_6011.method_12789(STAND_ID); }
    public int anim() { return this.field_6011.method_12789(ANIM); }
    public int animStart() { return this.field_6011.method_12789(ANIM_START); }
    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (this.method_37908().field_9236 && (ANIM.equals(key) || ANIM_START.equals(key))) {
            this.clientAnimStart = this.field_6012;
        }
    }
    /// On the client, animations count from the local tick at which the change arrived.
    public int animStartLocal() { return this.method_37908().field_9236 ? clientAnimStart : animStart(); }
    /**
     * Age in ticks since the stored start. For example, tick 130 with a start of 100 gives 30.
     */
    public int animAge() { return this.field_6012 - animStart(); }
    /**
     * Any other call writes both values, with the start set to the current tick. So setAnim(7)
     * twice restarts animation 7, but setAnim(6) twice does not.
     */
    public void setAnim(int anim) {
        // looping animations are not restarted when set again
        if (anim == anim() && (anim == 0 || anim == 6 || anim == 5
                || anim == 23 || anim == 16 || anim == 21)) return;
        this.field_6011.method_12778(ANIM, anim);
        this.field_6011.method_12778(ANIM_START, this.field_6012);
    }

    public int variant() { return this.field_6011.method_12789(VARIANT); }
    /**
     * Writes only on a real change, so setting the same variant sends no tracked update.
     */
    public void setVariant(int v) {
        if (v != variant()) this.field_6011.method_12778(VARIANT, v);
    }

    public boolean isDetached() { return this.field_6011.method_12789(DETACHED); }

    /// Server: detaches the stand at the given position, or reattaches it when null.
    public void setRemote(class_243 pos) {
        this.remotePos = pos;
        this.field_6011.method_12778(DETACHED, pos != null);
        // Only detaching moves the entity here. Reattaching leaves it in place until the next
        // update calls placeNear.
        if (pos != null) this.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public class_243 remotePos() { return remotePos; }

    @Override
    public void method_5773() {
        super.method_5773();
        class_1657 owner = owner();
        // Clients skip all positioning and the owner check below.
        if (this.method_37908().field_9236) return;
        // Discarding here means a stand never outlives its owner or follows them into another
        // level.
        if (owner == null || !owner.method_5805() || owner.method_37908() != this.method_37908()) {
            this.method_31472();
            return;
        }
        // Both the flag and a stored position are required. While detached, the stand is pinned to
        // remotePos every update but still turns to match the owner's yaw and pitch.
        if (isDetached() && remotePos != null) {
            this.method_5814(remotePos.field_1352, remotePos.field_1351, remotePos.field_1350);
            this.method_36456(owner.method_5791());
            this.method_36457(owner.method_36455());
        } else {
            // The offset is recomputed from the current animation, so attack animations pull the
            // stand in front of the owner.
            placeNear(owner, anim());
        }
    }

    /**
     * Moves the stand to the owner's position plus standOffset, then copies the owner's yaw and
     * pitch.
     */
    private void placeNear(class_1657 owner, int anim) {
        class_243 offset = standOffset(owner.method_5791(), anim);
        this.method_5814(owner.method_23317() + offset.field_1352, owner.method_23318() + offset.field_1351, owner.method_23321() + offset.field_1350);
        this.method_36456(owner.method_5791());
        this.method_36457(owner.method_36455());
    }

    /**
     * forward and right are horizontal unit vectors built from yaw. At yaw 0, forward is (0,0,1)
     * and right is (-1,0,0). The resting result is then (-0.55,0.35,-0.55), anim 6 gives
     * (0,0.05,0.7), and animations for which Anim.forward holds give (0,0.1,0.9). Anim 6 is tested
     * first, so it wins even if Anim.forward also holds for it.
     */
    public static class_243 standOffset(float yaw, int anim) {
        double rad = Math.toRadians(yaw);
        class_243 forward = new class_243(-Math.sin(rad), 0, Math.cos(rad));
        class_243 right = new class_243(-Math.cos(rad), 0, -Math.sin(rad));
        boolean attacking = Anim.forward(anim);
        if (anim == 6) return forward.method_1021(0.7).method_1031(0, 0.05, 0);
        if (attacking) return forward.method_1021(0.9).method_1031(0, 0.1, 0);
        return forward.method_1021(-0.55).method_1019(right.method_1021(0.55)).method_1031(0, 0.35, 0);
    }

    @Override
    public boolean method_5680(class_3222 viewer) {
        if (ArenaConfig.get().standsVisibleToNonUsers) return true;
        return viewer.method_5628() == ownerId() || StandManager.kit(viewer) != null
                || viewer.method_7325();
    }

    /**
     * Damage is always refused, and the two tag methods read and write nothing, so no state is
     * stored.
     */
    @Override public boolean method_5643(class_1282 source, float amount) { return false; }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_5732() { return false; }
    @Override public boolean method_31746() { return false; }
    @Override protected void method_5749(class_2487 tag) {}
    @Override protected void method_5652(class_2487 tag) {}
}
