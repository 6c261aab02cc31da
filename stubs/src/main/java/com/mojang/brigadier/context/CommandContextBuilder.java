// Stand-in for brigadier (Mojang's command library): the context while a command line is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final List<int[]> ranges = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> rootNode) { this.source = source; this.rootNode = rootNode; }

    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public Command<S> getCommand() { return command; }
    /** Where the last parsed node ended in the input (0 when nothing was parsed). */
    public int getLastEnd() { return ranges.isEmpty() ? 0 : ranges.get(ranges.size() - 1)[1]; }
    /** Where the last parsed node started in the input (0 when nothing was parsed). */
    public int getLastStart() { return ranges.isEmpty() ? 0 : ranges.get(ranges.size() - 1)[0]; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) { arguments.put(name, argument); return this; }
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) { nodes.add(node); ranges.add(new int[]{start, end}); return this; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.ranges.addAll(ranges);
        copy.command = command;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, rootNode, List.copyOf(nodes));
    }
}
