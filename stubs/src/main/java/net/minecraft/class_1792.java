// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/Item: an item type with its settings (stack size, rarity, components).
package net.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** item/Item */
public class class_1792 implements class_1935 {
    final int maxCount;
    final class_1814 rarity;
    final Set<class_9331> components;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.rarity = settings.rarity;
        this.components = Set.copyOf(settings.components);
    }

    /** use: by default nothing happens and the held stack passes. */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // When the stack has a food component, the game's default starts eating; this stub always
        // passes.
        return class_1271.method_22430(user.method_5998(hand));
    }

    /** appendTooltip: lines added under the item's name (none by default). */
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {}

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178 == null ? null : class_7923.field_41178.method_10221(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** item/Item$Settings */
    public static class class_1793 {
        int maxCount = 64;
        class_1814 rarity;
        final Set<class_9331> components = new HashSet<>();

        public class_1793() {}

        public class_1792.class_1793 method_7889(int count) {
            if (count < 1 || count > 99) throw new IllegalArgumentException("Max stack size must be between 1 and 99");
            maxCount = count;
            return this;
        }

        public class_1792.class_1793 method_7894(class_1814 rarity) { this.rarity = rarity; return this; }
    }

    /** item/Item$TooltipContext */
    public static interface class_9635 {
    }
}
