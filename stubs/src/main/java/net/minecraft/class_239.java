// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/hit/HitResult: where a ray or a look hit something (or nothing).
package net.minecraft;

/** util/hit/HitResult */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) { this.pos = pos; }

    /** getType */
    public abstract class_239.class_240 method_17783();
    /** getPos */
    public class_243 method_17784() { return pos; }

    /** util/hit/HitResult$Type */
    public static enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331; // ENTITY
    }
}
