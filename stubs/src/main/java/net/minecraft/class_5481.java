// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/OrderedText: styled characters in display order (what the text renderer draws).
package net.minecraft;

/** text/OrderedText */
@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true; // EMPTY

    /** Feeds every character to the visitor; false when the visitor stopped early. */
    boolean accept(class_5224 visitor);

    /** A string drawn in one style. */
    static class_5481 styled(String s, class_2583 style) {
        return visitor -> {
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                if (!visitor.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
    /** The parts one after the other. */
    static class_5481 concat(java.util.List<class_5481> parts) {
        return visitor -> {
            for (class_5481 p : parts) if (!p.accept(visitor)) return false;
            return true;
        };
    }
}
