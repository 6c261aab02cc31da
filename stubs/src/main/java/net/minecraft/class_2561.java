// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/Text: chat/GUI text: literal, translatable (resolved through en_us.json files on the class
// path, else the key itself), keybind or empty content, a style, and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** text/Text */
public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    /** literal */
    static class_5250 method_43470(String s) { return new class_5250(class_5250.Kind.LITERAL, s, new Object[0]); }
    /** translatable */
    static class_5250 method_43471(String key) { return new class_5250(class_5250.Kind.TRANSLATABLE, key, new Object[0]); }
    /** translatable with arguments (%s / %1$s) */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(class_5250.Kind.TRANSLATABLE, key, args); }
    /** keybind: the name of the key bound to a key binding ("key.jump") */
    static class_5250 method_43472(String key) { return new class_5250(class_5250.Kind.KEYBIND, key, new Object[0]); }
    /** empty */
    static class_5250 method_43473() { return new class_5250(class_5250.Kind.LITERAL, "", new Object[0]); }

    // ---- reading text (stand-in accessors for the client and chat output) ----
    class_2583 getStyle();
    List<class_2561> getSiblings();
    /** This text's own content as a string, without the siblings. */
    String contentString();

    /** The plain string: own content, then each sibling's. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder(contentString());
        for (class_2561 s : getSiblings()) b.append(s.getString());
        return b.toString();
    }

    /** The styled characters, siblings inheriting this text's style where theirs is unset. */
    default class_5481 asOrderedText() { return ordered(class_2583.EMPTY); }

    private class_5481 ordered(class_2583 parent) {
        class_2583 style = getStyle().withParent(parent);
        List<class_5481> parts = new ArrayList<>();
        parts.add(class_5481.styled(contentString(), style));
        for (class_2561 s : getSiblings()) parts.add(s.ordered(style));
        return class_5481.concat(parts);
    }
}
