// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/ProjectileUtil: the nearest entity whose box the segment crosses.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

/** entity/projectile/ProjectileUtil */
public class class_1675 {
    /** Among the entities in box (not the given one) matching the predicate, the one the segment
     *  min..max enters first, within maxDistanceSq of min; null when none. */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box,
                                          Predicate<class_1297> predicate, double maxDistanceSq) {
        class_1937 world = entity.method_37908();
        double best = maxDistanceSq;
        class_1297 hitEntity = null;
        class_243 hitPos = null;
        for (class_1297 other : world.method_8333(entity, box, predicate)) {
            class_238 b = other.method_5829().method_1014(0.3);
            Optional<class_243> at = b.method_992(min, max);
            if (b.method_1006(min)) {
                if (best >= 0.0) {
                    hitEntity = other;
                    hitPos = at.orElse(min);
                    best = 0.0;
                }
            } else if (at.isPresent()) {
                double d = min.method_1025(at.get());
                if (d < best || best == 0.0 && hitEntity == null) {
                    hitEntity = other;
                    hitPos = at.get();
                    best = d;
                }
            }
        }
        return hitEntity == null ? null : new class_3966(hitEntity, hitPos);
    }
}
