// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/CharacterVisitor: receives the characters of an OrderedText with their styles.
package net.minecraft;

/** text/CharacterVisitor */
@FunctionalInterface
public interface class_5224 {
    /** One code point; returning false stops the visit. */
    boolean accept(int index, class_2583 style, int codePoint);
}
