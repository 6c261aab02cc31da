// Stand-in for Fabric API, part: loader (fabric-gametest-api: collecting and running the tests).
package net.fabricmc.fabric.impl.gametest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2338;
import net.minecraft.class_4516;
import net.minecraft.class_4529;
import net.minecraft.class_6302;
import net.minecraft.class_6303;
import net.minecraft.class_6306;

/**
 * The gametest launch mode: collects the tests of the fabric-gametest entrypoints (@GameTest
 * methods and @CustomTestProvider factories), hands them to TestServer.create, runs them and exits
 * with the server's code (non-zero when a required test failed).
 */
public final class GameTestLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricGameTest");

    private GameTestLauncher() {}

    public static void main(String[] args) throws Exception {
        List<class_4529> tests = collect();
        LOGGER.info("Collected {} game test(s) from {} class(es)", tests.size(),
                FabricLoaderImpl.INSTANCE.getEntrypointClassNames("fabric-gametest").size());
        class_6306 server = class_6306.method_40378(Thread.currentThread(), null, null, tests, new class_2338(0, 0, 0));
        int code = server.runTests();
        System.out.flush();
        System.exit(code);
    }

    static List<class_4529> collect() throws ReflectiveOperationException {
        List<class_4529> tests = new ArrayList<>();
        for (String name : FabricLoaderImpl.INSTANCE.getEntrypointClassNames("fabric-gametest")) {
            Class<?> type = Class.forName(name, true, GameTestLauncher.class.getClassLoader());
            Object instance = type.getDeclaredConstructor().newInstance();
            List<Method> methods = new ArrayList<>(List.of(type.getDeclaredMethods()));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method m : methods) {
                class_6302 test = m.getAnnotation(class_6302.class);
                if (test != null) tests.add(function(type, instance, m, test));
                if (m.isAnnotationPresent(class_6303.class)) tests.addAll(provided(instance, m));
            }
        }
        return tests;
    }

    /** A @GameTest method: named class.method (lower case); the empty template unless one is named. */
    private static class_4529 function(Class<?> type, Object instance, Method m, class_6302 test) {
        String className = type.getSimpleName().toLowerCase(Locale.ROOT);
        String path = className + "." + m.getName().toLowerCase(Locale.ROOT);
        String template = test.method_35936().isEmpty() ? path : test.method_35936();
        m.setAccessible(true);
        return new class_4529(test.method_35933(), path, template, test.method_35932(), 0L, true, test.method_57098(),
                context -> invoke(instance, m, context));
    }

    private static void invoke(Object instance, Method m, class_4516 context) {
        if (instance instanceof FabricGameTest fabricTest) {
            fabricTest.invokeTestMethod(context, m);
            return;
        }
        try {
            m.invoke(instance, context);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<class_4529> provided(Object instance, Method m) throws ReflectiveOperationException {
        m.setAccessible(true);
        try {
            return (Collection<class_4529>) m.invoke(instance);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Test provider " + m + " failed", e.getCause());
        }
    }
}
