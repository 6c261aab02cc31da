// Stand-in for DataFixerUpper: turns a value into a serialized form (JSON, NBT, ...) and back.
package com.mojang.serialization;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) { return DataResult.success(ops.createString(input)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override public String toString() { return "String"; }
    };
    Codec<Integer> INT = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) { return DataResult.success(ops.createInt(input)); }
        @Override public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        @Override public String toString() { return "Int"; }
    };

    /** The value in the ops' form. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** The value read back from the ops' form. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
