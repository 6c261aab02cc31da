// Stand-in for Fabric API, part: loader (game tests).
package net.fabricmc.fabric.api.gametest.v1;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_4516;

/** Implemented by classes of the fabric-gametest entrypoint; their @GameTest methods are tests. */
public interface FabricGameTest {
    /** An empty 8x8x8 structure (the test's area). */
    String EMPTY_STRUCTURE = "fabric-gametest-api-v1:empty";

    /** Runs a test method; override to wrap every test of a class. */
    default void invokeTestMethod(class_4516 context, Method method) {
        try {
            method.invoke(this, context);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to invoke test method (" + method.getName() + ")", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        }
    }
}
