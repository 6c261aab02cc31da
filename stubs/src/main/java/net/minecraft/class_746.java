// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/network/ClientPlayerEntity: the local player. Each tick KeyboardInput moves it on the
// client and its moves go to the server as PlayerMoveC2SPacket; the server's view of it (tracked
// data, game mode, permission, teleports, knockback) is taken over from the integrated server.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** client/network/ClientPlayerEntity */
public class class_746 extends net.minecraft.class_742 {
    private final net.minecraft.class_310 client;
    final net.minecraft.class_743 input;
    private final net.minecraft.class_3222 serverTwin;
    private int lastTeleportId;
    private boolean firstSync = true;
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    private boolean lastOnGround;
    private int ticksSinceSent;

    class_746(net.minecraft.class_310 client, net.minecraft.class_638 world, com.mojang.authlib.GameProfile profile, net.minecraft.class_3222 serverTwin, boolean joining) {
        super(world, profile);
        this.client = client;
        this.serverTwin = serverTwin;
        this.input = new net.minecraft.class_743(client.field_1690);
        setId(serverTwin.method_5628());
        setUuid(serverTwin.method_5667());
        method_5808(serverTwin.method_23317(), serverTwin.method_23318(), serverTwin.method_23321(), serverTwin.method_36454(), serverTwin.method_36455());
        field_6014 = method_23317();
        field_6036 = method_23318();
        field_5969 = method_23321();
        lastX = method_23317();
        lastY = method_23318();
        lastZ = method_23321();
        lastTeleportId = serverTwin.field_13987 == null ? 0 : serverTwin.field_13987.teleportId();
        if (serverTwin.field_13987 != null) {
            // what the server said to the player while it was joining, then everything after
            if (joining) for (net.minecraft.class_3244.Message m : serverTwin.field_13987.messages()) client.onMessage(m.text(), m.overlay());
            serverTwin.field_13987.setMessageListener((text, overlay) -> client.execute(() -> client.onMessage(text, overlay)));
        }
    }

    net.minecraft.class_3222 serverTwin() {
        return serverTwin;
    }

    /** The client moves its own player. */
    @Override
    protected boolean isLogicalSideForUpdatingMovement() {
        return true;
    }

    /** One client tick: input, movement (the living entity tick), then the move packet. */
    void clientTick() {
        input.method_3129(method_5715(), 0.3f);
        field_6212 = input.field_3907;
        field_6250 = input.field_3905;
        method_6100(input.field_3904);
        method_5660(input.sneaking);
        method_5773();
        sendMovementPackets();
    }

    /** sendMovementPackets: position and/or look when they changed (and at least once a second). */
    private void sendMovementPackets() {
        double dx = method_23317() - lastX, dy = method_23318() - lastY, dz = method_23321() - lastZ;
        boolean moved = dx * dx + dy * dy + dz * dz > 4.0E-8 || ++ticksSinceSent >= 20;
        boolean turned = method_36454() != lastYaw || method_36455() != lastPitch;
        if (!moved && !turned && method_24828() == lastOnGround) return;
        net.minecraft.class_2828 packet = new net.minecraft.class_2828(method_23317(), method_23318(), method_23321(),
            method_36454(), method_36455(), method_24828(), moved, turned);
        client.getNetworkHandler().connection().method_52906(packet, null, true);
        if (moved) {
            lastX = method_23317();
            lastY = method_23318();
            lastZ = method_23321();
            ticksSinceSent = 0;
        }
        if (turned) {
            lastYaw = method_36454();
            lastPitch = method_36455();
        }
        lastOnGround = method_24828();
    }

    /** What the server tells the client about its own player. */
    void syncFromServer(net.minecraft.class_1297 se) {
        if (se != serverTwin) return;
        net.minecraft.class_3244 handler = serverTwin.field_13987;
        // The teleport is read straight from the server's handler and nothing is sent back; in the
        // game the client gets a position packet and answers with a teleport confirm and a full
        // move packet.
        if (handler != null && handler.teleportId() != lastTeleportId) {
            lastTeleportId = handler.teleportId();
            net.minecraft.class_243 to = handler.requestedTeleportPos();
            method_5808(to.field_1352, to.field_1351, to.field_1350, serverTwin.method_36454(), serverTwin.method_36455());
            field_6014 = to.field_1352;
            field_6036 = to.field_1351;
            field_5969 = to.field_1350;
            method_18799(net.minecraft.class_243.field_1353);
            lastX = to.field_1352;
            lastY = to.field_1351;
            lastZ = to.field_1350;
        }
        // The flag is cleared here, so the server side no longer sees it; in the game the entity
        // tracker clears it when it sends the velocity packet.
        if (serverTwin.field_6037) {
            serverTwin.field_6037 = false;
            method_18799(serverTwin.method_18798());
        }
        if (getGameMode() != serverTwin.getGameMode()) setGameModeInternal(serverTwin.getGameMode());
        setPermissionLevel(serverTwin.getPermissionLevel());
        net.minecraft.class_638.copyAttributes(serverTwin, this);
        serverTwin.field_6011.copyChangesTo(field_6011, firstSync);
        firstSync = false;
    }

    @Override
    public void method_7353(net.minecraft.class_2561 message, boolean overlay) {
        client.onMessage(message, overlay);
    }

    @Override
    public void method_6104(net.minecraft.class_1268 hand) {
        super.method_6104(hand);
        client.getNetworkHandler().connection().method_52906(new net.minecraft.class_2879(hand), null, true);
    }
}
