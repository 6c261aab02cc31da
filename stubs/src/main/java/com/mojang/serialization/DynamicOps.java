// Stand-in for DataFixerUpper: how to build and read values of one serialized form (JSON, NBT, ...).
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createString(String value);
    T createInt(int value);
    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
}
