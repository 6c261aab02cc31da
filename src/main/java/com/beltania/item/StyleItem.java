/*
 * Consumables that replace a player's stand or fighting style, with a server-side two-use confirm
 * that StandArrowItem also calls. Pending prompts live in two static maps keyed by player UUID:
 * one holds the tick of the last prompt, the other the action key it was for. The use hook checks
 * the kit exists and differs from the current one, then runs the confirm, and only after it passes
 * does it set the stand, play sounds and, outside creative, consume one item.
 */
package com.beltania.item;

import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Consumable that sets its {@link #kitId} as your stand or fighting style.
 * Replacing one you already have takes a double-use confirm so a slip doesn't
 * eat your stand.
 */
public class StyleItem extends class_1792 {
    public static final int CONFIRM_TICKS = 60; // 3s double-use window
    /**
     * Static, so one pending prompt per player is shared by every StyleItem and StandArrowItem; a
     * new prompt from any of them overwrites the last.
     */
    private static final Map<UUID, Long> ASKED = new HashMap<>();          // last confirm prompt tick
    private static final Map<UUID, String> ASKED_FOR = new HashMap<>();    // item the current confirm is for

    public final String kitId;
    private final String hint;

    public StyleItem(class_1792.class_1793 props, String kitId, String hint) {
        super(props);
        this.kitId = kitId;
        this.hint = hint;
    }

    /**
     * Two-use confirm guard. Having no stand or style yet, or sneaking, bypasses
     * it; otherwise the first use asks and a repeat of the same action within
     * {@link #CONFIRM_TICKS} confirms. Returns true if the action should go ahead.
     */
    public static boolean confirmed(class_3222 player, String what, String gives) {
        StandKit cur = StandManager.kit(player);
        // Clearing here keeps an older prompt from confirming some later use.
        if (cur == null || player.method_5715()) { ASKED.remove(player.method_5667()); return true; }

        // now comes from the player's world, so the window is counted in game ticks.
        long now = player.method_51469().method_8510();
        Long at = ASKED.get(player.method_5667());
        // Example: prompted at tick 1000, a repeat at 1060 confirms (60 <= 60) but one at 1061
        // prompts again; a repeat with a different what, such as "stand_arrow" after a kitId, also
        // prompts again.
        if (at != null && now - at <= CONFIRM_TICKS && what.equals(ASKED_FOR.get(player.method_5667()))) {
            ASKED.remove(player.method_5667());
            return true;
        }
        // Each failed check restarts the window and rebinds it to this action, so alternating two
        // different items never confirms.
        ASKED.put(player.method_5667(), now);
        ASKED_FOR.put(player.method_5667(), what);
        String kind = cur.style ? "fighting style" : "stand";
        player.method_7353(class_2561.method_43470("This replaces your " + kind + ", " + cur.name
                + ", with " + gives + ". Use it again within 3 s (or sneak and use) to confirm.")
                .method_27692(class_124.field_1065), false);
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14793.comp_349(), class_3419.field_15248, 0.6f, 0.7f);
        return false;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (!level.field_9236 && player instanceof class_3222 sp) {
            StandKit kit = Kits.get(kitId);
            // An unknown kitId leaves the stack unused and triggers no prompt.
            if (kit == null) return class_1271.method_22431(stack);
            // Compared by identity with the kit from Kits.get; this returns before confirmed runs,
            // so no prompt is stored.
            if (StandManager.kit(sp) == kit) {
                sp.method_7353(class_2561.method_43470("You already fight with " + kit.name + "."), true);
                return class_1271.method_22431(stack);
            }
            // kitId is the confirm key, so each style item's pending confirm is distinct from the
            // arrow's and from other styles'.
            if (!confirmed(sp, kitId, kit.name)) return class_1271.method_22428(stack);

            StandManager.setStand(sp, kit);
            sp.method_7353(class_2561.method_43470("You take up " + kit.name
                    + "! Press V to ready it; K opens the Codex.").method_27692(class_124.field_1054), false);
            level.method_43128(null, sp.method_23317(), sp.method_23318(), sp.method_23321(),
                    class_3417.field_14785, class_3419.field_15248, 0.6f, 1.6f);
            level.method_43128(null, sp.method_23317(), sp.method_23318(), sp.method_23321(),
                    class_3417.field_14931, class_3419.field_15248, 0.5f, 1.5f);
            // In creative (abilities field_7477) the item is kept.
            if (!sp.method_31549().field_7477) stack.method_7934(1);
            return class_1271.method_22428(stack);
        }
        return class_1271.method_22427(stack);
    }

    /**
     * Two tooltip lines: the item's hint, then a fixed reminder of the confirm rule.
     */
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> lines, class_1836 flag) {
        lines.add(class_2561.method_43470(hint).method_27692(class_124.field_1080));
        lines.add(class_2561.method_43470("Replaces your stand or style (use twice, or sneak-use, to confirm)")
                .method_27692(class_124.field_1063));
    }
}
