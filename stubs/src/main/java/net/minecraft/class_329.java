// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/hud/InGameHud: crosshair, chat lines, the action-bar overlay message, the F3 overlay
// and Fabric's HudRenderCallback, drawn over the world every frame.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** client/gui/hud/InGameHud */
public class class_329 {
    private final net.minecraft.class_310 client;
    private net.minecraft.class_2561 field_2018; // overlayMessage
    private int field_2041; // overlayRemaining
    private final Deque<ChatLine> chat = new ArrayDeque<>();
    private int ticks;

    private record ChatLine(String text, int addedAt) {
    }

    class_329(net.minecraft.class_310 client) {
        this.client = client;
    }

    /** setOverlayMessage: the action-bar text for 3 seconds. */
    void setOverlayMessage(net.minecraft.class_2561 message) {
        field_2018 = message;
        field_2041 = 60;
    }

    void addChat(String line) {
        chat.addLast(new ChatLine(line, ticks));
        while (chat.size() > 100) chat.removeFirst();
    }

    void tick() {
        ticks++;
        if (field_2041 > 0) field_2041--;
    }

    /** render */
    void render(net.minecraft.class_332 context, net.minecraft.class_9779 tickCounter) {
        if (client.field_1690.field_1842) return;
        int w = context.method_51421(), h = context.method_51443();
        if (client.field_1755 == null && client.field_1690.method_31044().method_31034()) {
            context.method_25294(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
            context.method_25294(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);
        }
        renderHotbar(context, w, h);
        method_55800(context, tickCounter);
        renderChat(context, h);
        if (client.method_53526().method_53536()) client.method_53526().render(context);
        net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    /** The hotbar (nine empty slots, the first selected) and, in survival, the health row above it. */
    private void renderHotbar(net.minecraft.class_332 context, int w, int h) {
        if (client.field_1724 == null || client.field_1724.method_7325()) return;
        int x = w / 2 - 91, y = h - 22;
        // The hotbar here is plain filled rectangles with no item icons, unlike the game, which
        // draws sprites and the player's items.
        context.method_25294(x, y, x + 182, y + 22, 0x90000000);
        for (int i = 0; i < 9; i++) {
            context.method_25294(x + 1 + i * 20, y + 1, x + 21 + i * 20, y + 2, 0xFF8B8B8B);
        }
        context.method_25294(x - 1, y - 1, x + 23, y + 23, 0xFFFFFFFF);
        context.method_25294(x + 1, y + 1, x + 21, y + 21, 0x90000000);
        if (client.field_1761 != null && client.field_1761.method_2908()) {
            float health = client.field_1724.method_6032(), max = client.field_1724.method_6063();
            int hearts = (int) Math.ceil(max / 2f);
            for (int i = 0; i < hearts; i++) {
                int hx = x + i * 8, hy = y - 10;
                context.method_25294(hx, hy, hx + 7, hy + 7, 0xFF1E0000);
                float left = health - i * 2;
                if (left >= 2) context.method_25294(hx + 1, hy + 1, hx + 6, hy + 6, 0xFFE01010);
                else if (left >= 1) context.method_25294(hx + 1, hy + 1, hx + 4, hy + 6, 0xFFE01010);
            }
        }
    }

    /** renderOverlayMessage: the action-bar text above the hotbar, fading out. */
    private void method_55800(net.minecraft.class_332 context, net.minecraft.class_9779 tickCounter) {
        if (field_2018 == null || field_2041 <= 0) return;
        float left = field_2041 - tickCounter.method_60637(false);
        int alpha = (int) Math.min(255, left * 255f / 20f);
        if (alpha <= 8) return;
        // The message passes through plain(), so its style (colour, formatting) is lost, unlike
        // the game, which draws the styled text.
        context.method_25300(client.field_1772, net.minecraft.class_327.plain(field_2018),
            context.method_51421() / 2, context.method_51443() - 68, (alpha << 24) | 0xFFFFFF);
    }

    private void renderChat(net.minecraft.class_332 context, int h) {
        boolean open = client.field_1755 instanceof net.minecraft.class_408;
        int y = h - 40;
        java.util.Iterator<ChatLine> it = chat.descendingIterator();
        int shown = 0;
        while (it.hasNext() && shown < (open ? 20 : 10)) {
            ChatLine l = it.next();
            if (!open && ticks - l.addedAt > 200) break;
            context.method_25294(0, y - 1, 320, y + 8, 0x80000000);
            context.method_51433(client.field_1772, l.text, 2, y, 0xFFFFFFFF, true);
            y -= 9;
            shown++;
        }
    }
}
