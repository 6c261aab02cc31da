// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// server/command/CommandManager: the server's command dispatcher. Creating one fires Fabric's
// CommandRegistrationCallback so mods add their commands; execute() runs a command line and reports
// errors to the source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** server/command/CommandManager */
public class class_2170 {
    private static final Logger LOG = LoggerFactory.getLogger("CommandManager");
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 registryAccess) {
        registerVanilla();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    /** The game's own /give (into the main hand), /kill and /difficulty, all at permission level 2. */
    private void registerVanilla() {
        dispatcher.register(method_9247("give").requires(s -> s.method_9259(2))
            .then(method_9244("targets", class_2186.method_9308())
                .then(method_9244("item", StringArgumentType.greedyString()).executes(ctx -> {
                    String id = StringArgumentType.getString(ctx, "item");
                    class_1792 item = class_7923.field_41178.get(class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id));
                    if (item == null) throw new SimpleCommandExceptionType(new LiteralMessage("Unknown item '" + id + "'")).create();
                    Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
                    // Whatever the player was holding is replaced, whereas the game's /give adds
                    // the item to the inventory and drops what does not fit.
                    for (class_3222 p : players) p.method_6122(class_1268.field_5808, new class_1799(item));
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Gave " + id + " to " + players.size() + " player(s)"), true);
                    return players.size();
                }))));
        dispatcher.register(method_9247("kill").requires(s -> s.method_9259(2))
            .then(method_9244("targets", class_2186.method_9308()).executes(ctx -> {
                Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
                for (class_3222 p : players) p.method_5768();
                ctx.getSource().method_9226(() -> class_2561.method_43470("Killed " + players.size() + " player(s)"), true);
                return players.size();
            })));
        dispatcher.register(method_9247("difficulty").requires(s -> s.method_9259(2))
            .then(method_9244("difficulty", StringArgumentType.word()).executes(ctx -> {
                String name = StringArgumentType.getString(ctx, "difficulty");
                int i = java.util.List.of("peaceful", "easy", "normal", "hard").indexOf(name);
                if (i < 0) throw new SimpleCommandExceptionType(new LiteralMessage("Invalid difficulty '" + name + "'")).create();
                ctx.getSource().method_9211().setDifficulty(class_1267.values()[i]);
                ctx.getSource().method_9226(() -> class_2561.method_43470("The difficulty has been set to " + name), true);
                return 1;
            })));
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) { return LiteralArgumentBuilder.literal(name); }
    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> getDispatcher() { return dispatcher; }

    /**
     * Parses and runs a command line (a leading / is dropped). Syntax errors go to the source as
     * "Unknown or incomplete command..." style messages; returns the command's result, 0 on failure.
     */
    public int execute(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LOG.error("Command '{}' failed", line, e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /** server/command/CommandManager$RegistrationEnvironment */
    public static enum class_5364 {
        field_25419, // ALL
        field_25420, // INTEGRATED
        field_25421; // DEDICATED
    }
}
