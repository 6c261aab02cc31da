package com.beltania.item;

import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Consumable that grants a random stand other than your current one. Replacing
 * an existing stand or style needs the same confirm as {@link StyleItem}, and
 * outside creative the piercing costs up to 6 health (never below 1).
 */
public class StandArrowItem extends class_1792 {
    public StandArrowItem(class_1792.class_1793 props) { super(props); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (!level.field_9236 && player instanceof class_3222 sp) {
            StandKit current = StandManager.kit(sp);
            // Asked before any damage or roll, so a use that only prompts costs nothing and keeps
            // the arrow.
            if (!StyleItem.confirmed(sp, "stand_arrow", "a random stand")) {
                return class_1271.method_22428(stack);
            }
            List<StandKit> pool = pool(current);
            // Pool is never empty as long as at least one stand is registered; an empty registry
            // would make the random bound zero.
            StandKit pick = pool.get(sp.method_59922().method_43048(pool.size()));

            if (!sp.method_31549().field_7477) {
                // Cap leaves at least 1 health: at 4 health the hit is 3, at 20 it is 6, and at 1
                // or below no damage is applied.
                float cap = Math.min(6.0f, sp.method_6032() - 1.0f);
                if (cap > 0f) sp.method_5643(sp.method_48923().method_48831(), cap);
            }
            // Stand changes only after the damage, so the damage applies before the new stand is
            // set.
            StandManager.setStand(sp, pick);
            sp.method_7353(class_2561.method_43470("The Arrow pierces you... " + pick.name + " awakens!"), false);
            level.method_43128(null, sp.method_23317(), sp.method_23318(), sp.method_23321(),
                    class_3417.field_14931, class_3419.field_15248, 0.8f, 1.2f);
            // Creative keeps the arrow, matching the skipped damage above.
            if (!sp.method_31549().field_7477) stack.method_7934(1);
            return class_1271.method_22428(stack);
        }
        // Client side and non-server players only pass; the server decides the outcome.
        return class_1271.method_22427(stack);
    }

    /** Eligible stands: all of them except {@code current}, unless it is the only one. */
    public static List<StandKit> pool(StandKit current) {
        List<StandKit> pool = new ArrayList<>(Kits.stands());
        // Removing current guarantees a different stand whenever another exists; with a single
        // stand that stand is rerolled.
        if (current != null && pool.size() > 1) pool.remove(current);
        return pool;
    }
}
