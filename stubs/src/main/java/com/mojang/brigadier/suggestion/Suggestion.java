// Stand-in for brigadier (Mojang's command library): one completion: replace input[start, end) with text.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start, end;
    private final String text;

    public Suggestion(int start, int end, String text) { this.start = start; this.end = end; this.text = text; }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public String getText() { return text; }
    /** The input with this completion applied. */
    public String apply(String input) { return input.substring(0, start) + text + input.substring(Math.min(end, input.length())); }

    /**
     * Unlike brigadier, prints only the text.
     */
    @Override public String toString() { return text; }
}
