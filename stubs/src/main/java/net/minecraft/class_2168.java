// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// server/command/ServerCommandSource: who runs a command (a player, the console, ...), where,
// with which permission level, and where its feedback goes.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** server/command/ServerCommandSource */
public class class_2168 implements class_8839<class_2168> {
    private static final Logger LOG = LoggerFactory.getLogger("Commands");
    private static final SimpleCommandExceptionType REQUIRES_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final Consumer<class_2561> output;
    private final class_243 position;
    private final class_241 rotation;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final MinecraftServer server;
    private final class_1297 entity;

    /**
     * @param output receives the feedback and error texts (a player's chat, the console, ...)
     * @param entity the entity running the command, or null (console)
     */
    public class_2168(Consumer<class_2561> output, class_243 position, class_241 rotation, class_3218 world, int level,
            String name, class_2561 displayName, MinecraftServer server, class_1297 entity) {
        this.output = output; this.position = position; this.rotation = rotation; this.world = world; this.level = level;
        this.name = name; this.displayName = displayName; this.server = server; this.entity = entity;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 p) return p;
        throw REQUIRES_PLAYER.create();
    }
    public class_241 method_9210() { return rotation; } // getRotation
    public MinecraftServer method_9211() { return server; } // getServer
    public class_243 method_9222() { return position; } // getPosition
    public class_3218 method_9225() { return world; } // getWorld
    /** hasPermissionLevel */
    @Override public boolean method_9259(int required) { return level >= required; }

    /** sendError: the text in red to this source. */
    public void method_9213(class_2561 message) {
        output.accept(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
    /**
     * sendFeedback: the text to this source; when broadcastToOps, also "[name: text]" in gray italics to
     * the other operators online and to the log.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        class_2561 text = feedback.get();
        output.accept(text);
        // The game also heeds silent sources and the sendCommandFeedback and logAdminCommands
        // rules, and tells operators rather than level-2 players.
        if (!broadcastToOps || server == null) return;
        class_2561 note = class_2561.method_43470("[" + name + ": ").method_10852(text).method_10852(class_2561.method_43470("]"))
                .method_27692(class_124.field_1080).method_27692(class_124.field_1056);
        for (class_3222 p : server.method_3760().method_14571())
            if (p != entity && p.method_5687(2)) p.method_7353(note, false);
        LOG.info("[{}: {}]", name, text.getString());
    }

    // ---- stand-in accessors ----
    /** The entity running the command, or null. */
    public class_1297 getEntity() { return entity; }
    /** The player running the command, or null. */
    public class_3222 getPlayer() { return entity instanceof class_3222 p ? p : null; }
    public String getName() { return name; }
    public class_2561 getDisplayName() { return displayName; }
    public int getPermissionLevel() { return level; }
}
