// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// text/Style: colour and decorations of a piece of text. Unset parts (null) come from the parent.
package net.minecraft;

/** text/Style */
public final class class_2583 {
    /**
     * Unlike the game's Style, this stub holds only the colour and the five decorations, with no
     * click or hover event, insertion or font, so equals and hashCode compare just these six.
     */
    public static final class_2583 EMPTY = new class_2583(null, null, null, null, null, null);
    /**
     * The colour is a bare RGB Integer here, where the game's Style keeps a TextColor and its
     * getColor returns that type.
     */
    private final Integer color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated;
    }

    /** RGB colour, or null for the default. */
    public Integer getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }

    /** This style with a formatting applied (a colour replaces the colour, RESET clears everything). */
    public class_2583 withFormatting(class_124 f) {
        return switch (f) {
            case field_1067 -> new class_2583(color, true, italic, underlined, strikethrough, obfuscated);
            case field_1056 -> new class_2583(color, bold, true, underlined, strikethrough, obfuscated);
            case field_1073 -> new class_2583(color, bold, italic, true, strikethrough, obfuscated);
            case field_1055 -> new class_2583(color, bold, italic, underlined, true, obfuscated);
            case field_1051 -> new class_2583(color, bold, italic, underlined, strikethrough, true);
            case field_1070 -> EMPTY;
            default -> new class_2583(f.getColorValue(), bold, italic, underlined, strikethrough, obfuscated);
        };
    }
    /** This style with an RGB colour. */
    public class_2583 withColor(int rgb) { return new class_2583(rgb, bold, italic, underlined, strikethrough, obfuscated); }
    /** This style with its unset parts taken from the parent. */
    public class_2583 withParent(class_2583 p) {
        if (this == EMPTY) return p;
        return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
                && java.util.Objects.equals(strikethrough, s.strikethrough) && java.util.Objects.equals(obfuscated, s.obfuscated);
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }
    @Override public String toString() {
        return "Style{color=" + (color == null ? "none" : String.format("#%06X", color)) + ", bold=" + bold + ", italic=" + italic
                + ", underlined=" + underlined + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
