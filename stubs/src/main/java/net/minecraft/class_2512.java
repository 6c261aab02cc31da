// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtHelper: converting game objects to NBT.
package net.minecraft;

import java.util.Map;

/** nbt/NbtHelper */
public final class class_2512 {
    private class_2512() {}

    /** fromBlockState: {Name:"ns:block", Properties:{name:"value",...}} (Properties only when there are some). */
    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
        if (!state.values.isEmpty()) {
            class_2487 props = new class_2487();
            for (Map.Entry<class_2769<?>, Comparable<?>> e : state.values.entrySet())
                props.method_10582(e.getKey().method_11899(), String.valueOf(e.getValue()));
            nbt.method_10566("Properties", props);
        }
        return nbt;
    }
}
