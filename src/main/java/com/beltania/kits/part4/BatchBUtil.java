package com.beltania.kits.part4;

import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.registry.ModEntities;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3489;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

/** Shared helpers for the Batch B kits: impact-tracking shots and hurtboxes. */
final class BatchBUtil {

    private BatchBUtil() {}

    /** Stand projectile that remembers whether and where it hit something. */
    static class ImpactShot extends StandProjectileEntity {
        /**
         * Owner entity id taken at creation; impacts count only while the shot's owner still has
         * this id, so a shot that was deflected to someone else never records one.
         */
        final int firedBy;
        boolean impacted;
        class_243 impactAt;
        ImpactShot(class_1937 level, int firedBy) {
            super(ModEntities.STAND_PROJECTILE, level);
            this.firedBy = firedBy;
        }
        @Override
        protected void method_7454(class_3966 hit) {
            // Only the server side records impacts; client-side copies keep impacted false.
            if (!method_37908().field_9236 && ownerId() == firedBy) {
                impacted = true;
                impactAt = hit.method_17784();
            }
            // Impact is recorded before the parent handler runs, so it is set even if that handler
            // ends the shot.
            super.method_7454(hit);
        }
        @Override
        protected void method_24920(class_3965 hit) {
            if (!method_37908().field_9236 && ownerId() == firedBy) {
                impacted = true;
                impactAt = hit.method_17784();
            }
            super.method_24920(hit);
        }
    }

    /** Callback fired when a hurtbox is struck: attacker + hit tags. */
    interface Struck {
        void struck(class_1309 src, int tags);
    }

    /** Create a damaging shot with impact tracking. */
    static ImpactShot shot(StandRuntime rt, String visual, float dmg, int stun) {
        // The caster's entity id becomes firedBy, the same id deflected() compares against later.
        ImpactShot s = new ImpactShot(rt.level(), rt.p.method_5628());
        s.setup(rt.p, visual, dmg, stun);
        return s;
    }

    /** True when a shot changed owner since firing (deflected back). */
    static boolean deflected(StandRuntime rt, StandProjectileEntity shot) {
        // A different owner id is read as a deflection; any owner change counts.
        return shot.ownerId() != rt.p.method_5628();
    }

    /** True when a shot reached its end naturally (impact or lifetime expiry). */
    static boolean endedNaturally(StandRuntime rt, StandProjectileEntity shot) {
        // A deflected shot never counts as ending naturally, even if it impacted or ran out of
        // life.
        if (deflected(rt, shot)) {
            return false;
        }
        if (shot instanceof ImpactShot is && is.impacted) {
            return true;
        }
        // With no recorded impact, only a life of zero or below counts as a natural end.
        return shot.life <= 0;
    }

    /** Where a finished shot ended: its impact point, else its position. */
    static class_243 endPos(StandProjectileEntity shot) {
        // A shot that impacted without a recorded point falls back to its current position.
        if (shot instanceof ImpactShot is && is.impacted && is.impactAt != null) {
            return is.impactAt;
        }
        return shot.method_19538();
    }

    /**
     * An undamageable hurtbox that reports valid hits from living attackers other
     * than its owner to its {@link Struck} listener, tagged by how it was hit.
     */
    static final class Hurtbox extends SandFigureEntity {
        Struck listener;
        Hurtbox(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }
        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Client copies and removed boxes ignore hits entirely.
            if (method_37908().field_9236 || method_31481()) {
                return false;
            }
            class_1297 a = source.method_5529();
            // Non-living attackers and the box's own owner are filtered out; an owner id match is
            // enough.
            if (!(a instanceof class_1309 src) || a.method_5628() == ownerId()) {
                return false;
            }
            // One hurtbox striking another is dropped so two listeners cannot trigger each other.
            if (src instanceof Hurtbox) {
                return false;
            }
            if (!Hitbox.valid(src, this)) {
                return false;
            }
            int tags = 0;
            // Bit 4 marks a fire-tagged source, or a direct hit from an attacker that is itself
            // burning.
            if (source.method_48789(class_8103.field_42246) || (src.method_5809() && source.method_5526() == src)) {
                tags |= 4;
            }
            // Bit 0x400 is only set for direct hits, where the attacker's held item is the weapon
            // used.
            if (source.method_5526() == src) {
                class_1799 held = src.method_6047();
                if (held.method_31573(class_3489.field_42611) || held.method_31573(class_3489.field_42612)) {
                    tags |= 0x400;
                }
            }
            if (listener != null) {
                listener.struck(src, tags);
            }
            // Returning false also means the hit is not treated as landing on the box.
            return false;   // the box itself never takes damage
        }
        @Override
        public void method_5773() {
            // Life is refilled every tick before the parent tick, so the box never expires by age
            // and stays until removeHurtbox.
            life = 1_000_000;           // only removed on purpose
            super.method_5773();
        }
    }

    /** Spawn a gravity-free, invisible, silent Hurtbox sized by the scale attribute. */
    static Hurtbox hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Hurtbox h = new Hurtbox(rt.level());
        h.setup(rt.p, 2, "");
        // Position is set before spawning so the first tick already sits at the target point.
        h.method_5808(at.field_1352, at.field_1351, at.field_1350, 0f, 0f);
        h.method_5875(true);
        h.method_5648(true);
        h.method_5803(true);
        // The attribute may be absent; then the box keeps its default size.
        class_1324 a = h.method_5996(class_5134.field_47760);
        if (a != null) {
            a.method_6192(scale);
        }
        // The listener is attached before spawning so no hit can arrive without it.
        h.listener = listener;
        rt.level().method_8649(h);
        return h;
    }

    static void moveHurtbox(Hurtbox h, class_243 at) {
        // Null or already-removed boxes are ignored, so callers may call this after removal.
        if (h != null && !h.method_31481()) {
            h.method_5859(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    static void removeHurtbox(Hurtbox h) {
        // Safe to call twice; the second call is skipped once the box is removed.
        if (h != null && !h.method_31481()) {
            h.method_31472();
        }
    }
}
