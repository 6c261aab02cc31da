/*
 * An item whose use hook, only when the level's field_9236 flag is set (the client side, per the
 * class comment), hands itself to the shared static opener callback; screen is a public field that
 * callback can read, and the tooltip hook appends the hint text in gray.
 */
package com.beltania.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

/**
 * Right-clicking opens a menu screen on the client through {@link #opener},
 * which does nothing until it is assigned.
 */
public class MenuItem extends class_1792 {
    /**
     * Static, so every MenuItem shares it and one assignment covers all of them; until it is
     * replaced, uses change nothing.
     */
    public static Consumer<MenuItem> opener = item -> {};

    public final String screen;
    private final String hint;

    public MenuItem(class_1792.class_1793 props, String screen, String hint) {
        super(props);
        this.screen = screen;
        this.hint = hint;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (level.field_9236) opener.accept(this);
        // The held stack is returned with level.field_9236 as the result's flag, so the two sides
        // of one use report different outcomes.
        return class_1271.method_29237(player.method_5998(hand), level.field_9236);
    }

    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> lines, class_1836 flag) {
        lines.add(class_2561.method_43470(hint).method_27692(class_124.field_1080));
    }
}
