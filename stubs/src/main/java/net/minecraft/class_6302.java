// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/GameTest: only the members the project calls.
package net.minecraft;

/** test/GameTest */
public @interface class_6302 {
    int method_35932() default 0;
    java.lang.String method_35933() default "";
    java.lang.String method_35936() default "";
    boolean method_57098() default false;
}
