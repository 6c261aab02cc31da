// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/CustomTestProvider: marks a method returning a Collection of TestFunction.
package net.minecraft;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** test/CustomTestProvider */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface class_6303 {
}
