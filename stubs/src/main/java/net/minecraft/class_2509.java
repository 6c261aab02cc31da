// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtOps: DynamicOps over NBT elements, so codecs (attachments) persist into entity NBT.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** nbt/NbtOps */
public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509(); // INSTANCE

    private class_2509() {}

    @Override public class_2520 createString(String value) { return NbtScalar.ofString(value); }
    @Override public class_2520 createInt(int value) { return NbtScalar.ofInt(value); }
    @Override public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof NbtScalar s && s.type == class_2520.STRING_TYPE ? DataResult.success((String) s.value)
                : DataResult.error(() -> "Not a string: " + input);
    }
    @Override public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof NbtScalar s && s.number() != null ? DataResult.success(s.number()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public String toString() { return "NBT"; }
}
