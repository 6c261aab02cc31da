// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gl/PostEffectProcessor: a loaded full-screen post effect, kept as a record (no GL passes).
package net.minecraft;

/** client/gl/PostEffectProcessor */
public class class_279 {
    private final String name;
    /** The effect's json text when the resource exists on the class path, else null. */
    final String definition;
    int framesApplied;

    class_279(net.minecraft.class_2960 id, String definition) {
        this.name = id.toString();
        this.definition = definition;
    }

    /** getName */
    public java.lang.String method_1260() {
        return name;
    }
}
