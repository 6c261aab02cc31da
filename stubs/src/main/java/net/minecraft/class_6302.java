// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/GameTest: marks a method of a fabric-gametest class as a test.
package net.minecraft;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** test/GameTest */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface class_6302 {
    /** tickLimit: the test fails if it has not succeeded within this many ticks. */
    int method_35932() default 100;
    /** batchId: tests of one batch run together. */
    java.lang.String method_35933() default "defaultBatch";
    /** templateName: the structure the test runs in (empty: named after the test). */
    java.lang.String method_35936() default "";
    /** skyAccess */
    boolean method_57098() default false;
}
