// Stand-in for brigadier (Mojang's command library): an argument's value and where it was in the input.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final int start, end;
    private final T result;

    public ParsedArgument(int start, int end, T result) { this.start = start; this.end = end; this.result = result; }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public T getResult() { return result; }
}
