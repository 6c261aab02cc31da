// Stand-in for Fabric API, part: loader (internal helper).
package net.fabricmc.fabric.impl.base.event;

import net.minecraft.class_1269;
import net.minecraft.class_1271;

/** Reads the kind of a TypedActionResult for event invokers that stop at the first non-pass result. */
public final class ActionResults {
    private ActionResults() {}

    public static boolean isPass(class_1271<?> result) {
        return result == null || result.method_5467() == class_1269.field_5811;
    }
}
