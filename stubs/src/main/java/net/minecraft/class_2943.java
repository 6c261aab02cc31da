// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/TrackedDataHandlerRegistry: the handlers the project uses.
package net.minecraft;

/** entity/data/TrackedDataHandlerRegistry */
public class class_2943 {
    public static final class_2941<Float> field_13320 = new class_2941<>() {}; // FLOAT
    public static final class_2941<Boolean> field_13323 = new class_2941<>() {}; // BOOLEAN
    public static final class_2941<String> field_13326 = new class_2941<>() {}; // STRING
    public static final class_2941<Integer> field_13327 = new class_2941<>() {}; // INTEGER
    public static final class_2941<org.joml.Vector3f> field_42237 = new class_2941<>() { // VECTOR3F
        @Override public org.joml.Vector3f copy(org.joml.Vector3f v) { return new org.joml.Vector3f(v); }
    };
    /** Internal: handlers of the entity base data. */
    static final class_2941<Byte> BYTE = new class_2941<>() {};
    static final class_2941<java.util.Optional<class_2561>> OPTIONAL_TEXT = new class_2941<>() {};
}
