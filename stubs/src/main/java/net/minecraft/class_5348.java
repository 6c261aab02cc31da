// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/StringVisitable: something with a plain string form.
package net.minecraft;

/** text/StringVisitable */
public interface class_5348 {
    /** The plain text, without styles. */
    String getString();
}
