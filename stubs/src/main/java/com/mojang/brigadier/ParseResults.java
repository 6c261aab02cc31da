// Stand-in for brigadier (Mojang's command library): the outcome of parsing a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context; this.reader = reader; this.exceptions = exceptions;
    }

    public CommandContextBuilder<S> getContext() { return context; }
    /** Where parsing stopped; anything left unread means the line did not parse completely. */
    public StringReader getReader() { return reader; }
    /** Why each child tried at the stopping point failed. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
