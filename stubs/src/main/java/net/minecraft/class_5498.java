// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/Perspective: only the members the project calls.
package net.minecraft;

/** client/option/Perspective */
public enum class_5498 {
    field_26664, field_26665, field_26666;
    public boolean method_31034() { throw new UnsupportedOperationException("stand-in: isFirstPerson"); }
}
