// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/PersistentState: data saved with the world (writeNbt when dirty).
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/** world/PersistentState */
public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    public void method_80() { dirty = true; }

    boolean isDirty() { return dirty; }

    void clearDirty() { dirty = false; }

    /** world/PersistentState$Type */
    public record class_8645<T extends class_18>(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer, class_4284 type) {
    }
}
