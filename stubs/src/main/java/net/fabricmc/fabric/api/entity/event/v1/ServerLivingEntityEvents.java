// Stand-in for Fabric API, part: loader (events fired by the game stand-in).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

/** Fired by LivingEntity.damage (ALLOW_DAMAGE, before any damage applies) and on death (AFTER_DEATH). */
public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    /** Any listener returning false cancels the damage. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class, callbacks -> (entity, source, amount) -> {
        for (AllowDamage c : callbacks) {
            if (!c.allowDamage(entity, source, amount)) return false;
        }
        return true;
    });
    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class, callbacks -> (entity, source) -> {
        for (AfterDeath c : callbacks) c.afterDeath(entity, source);
    });

    @FunctionalInterface
    public interface AllowDamage { boolean allowDamage(class_1309 entity, class_1282 source, float amount); }

    @FunctionalInterface
    public interface AfterDeath { void afterDeath(class_1309 entity, class_1282 damageSource); }
}
