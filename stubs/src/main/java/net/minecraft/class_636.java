// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/network/ClientPlayerInteractionManager: turns attacks, item uses and block breaking
// into packets to the server.
package net.minecraft;

/** client/network/ClientPlayerInteractionManager */
public class class_636 {
    private final net.minecraft.class_310 client;
    private final net.minecraft.class_2535 connection;
    private net.minecraft.class_2338 breaking;

    class_636(net.minecraft.class_310 client, net.minecraft.class_2535 connection) {
        this.client = client;
        this.connection = connection;
    }

    private void send(net.minecraft.class_2596<?> packet) {
        connection.method_52906(packet, null, true);
    }

    /** hasStatusBars: health and hunger show in survival and adventure. */
    public boolean method_2908() {
        net.minecraft.class_746 p = client.field_1724;
        return p != null && !p.method_7337() && !p.method_7325();
    }

    /** attackEntity */
    void attackEntity(net.minecraft.class_1657 player, net.minecraft.class_1297 target) {
        send(new net.minecraft.class_2824(target.method_5628(), true, net.minecraft.class_1268.field_5808, player.method_5715()));
    }

    /** interactItem */
    void interactItem(net.minecraft.class_1657 player, net.minecraft.class_1268 hand) {
        // the client uses the item too (a menu item opens its screen here), then tells the server
        net.minecraft.class_1799 stack = player.method_5998(hand);
        if (!stack.method_7960()) stack.method_7909().method_7836(player.method_37908(), player, hand);
        send(new net.minecraft.class_2886(hand, player.method_36454(), player.method_36455()));
    }

    /** updateBlockBreaking: starts breaking a new block (the server finishes it). */
    void updateBlockBreaking(net.minecraft.class_2338 pos) {
        if (pos.equals(breaking)) return;
        cancelBlockBreaking();
        breaking = pos;
        send(new net.minecraft.class_2846(net.minecraft.class_2846.Action.START_DESTROY_BLOCK, pos, net.minecraft.class_2350.field_11036));
    }

    /** cancelBlockBreaking */
    void cancelBlockBreaking() {
        if (breaking == null) return;
        send(new net.minecraft.class_2846(net.minecraft.class_2846.Action.ABORT_DESTROY_BLOCK, breaking, net.minecraft.class_2350.field_11036));
        breaking = null;
    }
}
