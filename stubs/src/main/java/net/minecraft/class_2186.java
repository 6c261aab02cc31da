// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// command/argument/EntityArgumentType: a player selector (@s, @p, @a, @r) or a player's name,
// resolved against the server's player list when the command runs.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

/** command/argument/EntityArgumentType */
public class class_2186 implements ArgumentType<class_2186.Selector> {
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType INVALID_NAME = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType NO_ARGUMENTS = new SimpleCommandExceptionType(new LiteralMessage("Selector arguments are not supported here"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR = new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown selector type '" + s + "'"));

    /** What was typed: a selector kind ('s', 'p', 'a', 'r') or a player name. */
    public record Selector(char kind, String playerName) {}

    private class_2186() {}

    /** players: any number of players */
    public static class_2186 method_9308() { return new class_2186(); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) { reader.setCursor(start); throw UNKNOWN_SELECTOR.createWithContext(reader, "@"); }
            char kind = reader.read();
            if (kind == 'e') { reader.setCursor(start); throw ONLY_PLAYERS.createWithContext(reader); }
            if ("spar".indexOf(kind) < 0) { reader.setCursor(start); throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind); }
            // Selector arguments such as @a[distance=..5] are rejected here, though the game
            // accepts them.
            if (reader.canRead() && reader.peek() == '[') throw NO_ARGUMENTS.createWithContext(reader);
            return new Selector(kind, null);
        }
        // A UUID is read here but then rejected for being longer than 16 characters, while the
        // game accepts a UUID in this position.
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) { reader.setCursor(start); throw INVALID_NAME.createWithContext(reader); }
        return new Selector('n', name);
    }

    /** getPlayers: the players the argument names; throws "No player was found" when there are none. */
    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        Selector sel = context.getArgument(name, Selector.class);
        class_2168 source = context.getSource();
        List<class_3222> all = source.method_9211() == null ? List.of() : source.method_9211().method_3760().method_14571();
        List<class_3222> out = new ArrayList<>();
        switch (sel.kind()) {
            case 's' -> { if (source.getPlayer() != null) out.add(source.getPlayer()); }
            case 'a' -> out.addAll(all);
            case 'r' -> { if (!all.isEmpty()) out.add(all.get(ThreadLocalRandom.current().nextInt(all.size()))); }
            case 'p' -> {
                class_243 at = source.method_9222();
                all.stream().min(Comparator.comparingDouble(p -> p.method_19538().method_1025(at))).ifPresent(out::add);
            }
            default -> {
                for (class_3222 p : all) if (p.method_5820().equalsIgnoreCase(sel.playerName())) out.add(p);
            }
        }
        if (out.isEmpty()) throw NOT_FOUND.create();
        return out;
    }

    /** Suggests the selectors and the names of the players online. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        if (context.getSource() instanceof class_2168 src && src.method_9211() != null)
            for (class_3222 p : src.method_9211().method_3760().method_14571()) options.add(p.method_5820());
        String typed = builder.getRemainingLowerCase();
        for (String o : options) if (o.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) builder.suggest(o);
        return builder.buildFuture();
    }
}
