// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ServerPlayNetworkHandler: the server side of a player's play connection. Each packet
// method does what the packet asks (move, attack or use an entity, use an item, swing, actions);
// messages and sounds for the player are recorded and handed to the client through the listener the
// client side sets; disconnecting cleans up with the leave message.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.server.MinecraftServer;

/** server/network/ServerPlayNetworkHandler */
public class class_3244 extends class_8609 implements class_2792 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("ServerPlayNetworkHandler");
    private static final int MAX_RECORDS = 500;

    public class_3222 field_14140; // player

    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    private volatile BiConsumer<class_2561, Boolean> messageListener;
    private class_243 requestedTeleportPos;
    private int teleportId;
    private boolean cleanedUp;

    /** Stand-in: a message sent to the player, as chat or over the hotbar. */
    public record Message(class_2561 text, boolean overlay) {}

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player, class_8792 clientData) {
        super(server, connection, clientData);
        this.field_14140 = player;
        player.field_13987 = this;
        connection.setPacketListener(this, server::execute);
        boolean client = connection.getPeer() != null;
        player.setClientDriven(client);
        // the host of a singleplayer world may use commands
        if (client && server instanceof class_1132) player.setPermissionLevel(4);
    }

    /** One server tick of the connection: a player with a client behind it gets its player tick
     *  here (fake players' connections are not ticked, as in the game: NPCs run their own). */
    public void tick() {
        if (connection.getPeer() != null && connection.isOpen()) field_14140.method_14226();
    }

    // ---------------------------------------------------------------- to the client

    /** Stand-in: records a message and hands it to the client's listener (the client prints it). */
    public void deliverMessage(class_2561 text, boolean overlay) {
        if (messages.size() >= MAX_RECORDS) messages.remove(0);
        messages.add(new Message(text, overlay));
        BiConsumer<class_2561, Boolean> l = messageListener;
        if (l != null) l.accept(text, overlay);
        else LOG.debug("[{}] {}{}", field_14140.method_5820(), overlay ? "(action bar) " : "", text.getString());
    }

    /** Stand-in: the client side registers where this player's chat and action-bar messages go. */
    public void setMessageListener(BiConsumer<class_2561, Boolean> listener) { this.messageListener = listener; }

    /** Stand-in: the messages sent to the player so far (oldest first). */
    public List<Message> messages() { synchronized (messages) { return new ArrayList<>(messages); } }

    void recordSound(class_3414 sound, class_3419 category, float volume, float pitch) {
        if (sounds.size() >= MAX_RECORDS) sounds.remove(0);
        sounds.add(sound + " " + category + " " + volume + " " + pitch);
    }

    /** Stand-in: the sounds played to this player alone so far. */
    public List<String> sounds() { synchronized (sounds) { return new ArrayList<>(sounds); } }

    // ---------------------------------------------------------------- teleports

    /** Moves the player and tells its client to go there (the client's next move packets start there). */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        method_14360(x, y, z, yaw, pitch, Set.of());
    }

    public void method_14360(double x, double y, double z, float yaw, float pitch, Set<?> flags) {
        teleportId++;
        requestedTeleportPos = new class_243(x, y, z);
        // The player moves at once here; the game also sends a position packet and ignores moves
        // until the client confirms this teleport.
        field_14140.method_5808(x, y, z, yaw, pitch);
        field_14140.field_6017 = 0;
        LOG.debug("teleport #{} of {} to {}", teleportId, field_14140.method_5820(), requestedTeleportPos);
    }

    /** Stand-in: the last position the server put the player at (the client takes it over). */
    public class_243 requestedTeleportPos() { return requestedTeleportPos; }
    public int teleportId() { return teleportId; }

    /** Puts the player where it stands (after the server moved it). */
    public void method_14372() {
        method_14363(field_14140.method_23317(), field_14140.method_23318(), field_14140.method_23321(),
                field_14140.method_36454(), field_14140.method_36455());
    }

    // ---------------------------------------------------------------- packets from the client

    private boolean onThread() { return server.isOnThread(); }

    /** Moves the player to the sent position and look; falls count from the height change. */
    @Override
    public void method_12063(class_2828 packet) {
        if (!onThread()) { server.execute(() -> method_12063(packet)); return; }
        class_3222 p = field_14140;
        if (p.method_31481() || p.method_29504()) return;
        double x = packet.method_12269(p.method_23317()), y = packet.method_12268(p.method_23318()), z = packet.method_12274(p.method_23321());
        float yaw = packet.yaw(p.method_36454()), pitch = packet.pitch(p.method_36455());
        // Non-finite positions are dropped silently here; the game disconnects the player.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        double dy = y - p.method_23318();
        // Any finite position is taken here; the game rejects moves that are too fast or that go
        // into blocks.
        p.method_5814(x, y, z);
        p.method_36456(yaw);
        p.method_36457(pitch);
        p.method_5847(yaw);
        boolean ground = packet.onGround();
        p.method_24830(ground);
        if (ground) {
            if (p.field_6017 > 0) {
                p.method_5747(p.field_6017, 1.0f, p.method_48923().fall());
                p.method_38785();
            }
        } else if (dy < 0) {
            p.field_6017 -= (float) dy;
        }
    }

    /** Player actions: item drops and hand swaps change the hands; digging is recorded. */
    @Override
    public void method_12066(class_2846 packet) {
        if (!onThread()) { server.execute(() -> method_12066(packet)); return; }
        class_3222 p = field_14140;
        switch (packet.action()) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                class_1799 off = p.method_5998(class_1268.field_5810);
                p.method_6122(class_1268.field_5810, p.method_5998(class_1268.field_5808));
                p.method_6122(class_1268.field_5808, off);
            }
            // Dropped stacks vanish here; the game spawns them as item entities in front of the
            // player.
            case DROP_ALL_ITEMS -> p.method_6122(class_1268.field_5808, class_1799.field_8037);
            case DROP_ITEM -> {
                class_1799 s = p.method_5998(class_1268.field_5808);
                if (!s.method_7960()) s.method_7934(1);
            }
            // Digging is only logged here; the game breaks blocks through the player's interaction
            // manager.
            default -> LOG.debug("{} action {} at {}", p.method_5820(), packet.action(), packet.pos());
        }
    }

    /** Using an item on a block: the item's use (UseItemCallback) like a use in the air. */
    @Override
    public void method_12046(class_2885 packet) {
        if (!onThread()) { server.execute(() -> method_12046(packet)); return; }
        class_3222 p = field_14140;
        p.method_6104(packet.hand());
        useItem(packet.hand());
    }

    /** Using the held item: fires UseItemCallback; a result other than pass replaces the held stack. */
    @Override
    public void method_12065(class_2886 packet) {
        if (!onThread()) { server.execute(() -> method_12065(packet)); return; }
        class_3222 p = field_14140;
        p.method_36456(packet.yaw());
        p.method_36457(packet.pitch());
        useItem(packet.hand());
    }

    private void useItem(class_1268 hand) {
        class_3222 p = field_14140;
        if (p.method_7325()) return;
        class_1271<class_1799> result = UseItemCallback.EVENT.invoker().interact(p, p.method_37908(), hand);
        if (result != null && result.method_5467() != class_1269.field_5811) {
            class_1799 held = result.method_5466();
            if (held != null && held != p.method_5998(hand)) p.method_6122(hand, held);
            return;
        }
        class_1799 stack = p.method_5998(hand);
        if (!stack.method_7960()) {
            class_1271<class_1799> use = stack.method_7909().method_7836(p.method_37908(), p, hand);
            if (use != null && use.method_5466() != null && use.method_5466() != stack) p.method_6122(hand, use.method_5466());
        }
    }

    /** Attacking an entity (AttackEntityCallback first, then the player's hit) or using one. */
    @Override
    public void method_12062(class_2824 packet) {
        if (!onThread()) { server.execute(() -> method_12062(packet)); return; }
        class_3222 p = field_14140;
        class_1297 target = p.method_51469().method_8469(packet.entityId());
        p.method_5660(packet.sneaking());
        if (target == null || target == p || p.method_29504()) return;
        if (p.method_5858(target) > 36.0 * 4) return; // out of reach
        if (packet.isAttack()) {
            if (p.method_7325()) return;
            class_3966 hit = new class_3966(target);
            class_1269 r = AttackEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, target, hit);
            if (r != class_1269.field_5811) return;
            p.attack(target);
        } else {
            // Use is only logged here; the game runs the entity's interaction and
            // UseEntityCallback.
            LOG.debug("{} used {} ({})", p.method_5820(), target, packet.hand());
        }
    }

    /** The player swings its arm; the cooldown restarts. */
    @Override
    public void method_12052(class_2879 packet) {
        if (!onThread()) { server.execute(() -> method_12052(packet)); return; }
        class_3222 p = field_14140;
        p.method_7350();
        p.method_6104(packet.hand());
    }

    // ---------------------------------------------------------------- disconnect

    @Override
    public void method_10839(class_9812 info) {
        if (!onThread()) { server.execute(() -> method_10839(info)); return; }
        LOG.info("{} lost connection: {}", field_14140.method_5820(), info.reason().getString());
        method_52415();
    }

    /** The leave message to everyone, then the player leaves the list and the world. */
    public void method_52415() {
        if (cleanedUp) return;
        cleanedUp = true;
        field_14140.markDisconnected();
        server.method_3760().method_43514(class_2561.method_43470(field_14140.method_5477().getString() + " left the game").method_27692(class_124.field_1054), false);
        server.method_3760().method_14611(field_14140);
    }
}
