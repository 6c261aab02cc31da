/*
 * Searches the live heap breadth-first for one object and reports the chain of fields and
 * container slots that reaches it. find seeds a queue with the roots from modStatics and the
 * caller's extra roots, then expands each object through children and prunes with skip. An
 * identity map records which object and edge label first reached each node, and path walks those
 * links back to a root to print the chain. The search stops at a node count or a wall-clock
 * deadline.
 */
package com.beltania.test;

import com.beltania.BeltaNia;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

/**
 * Finds a retention path (root to a concrete object) through the object graph, reflectively. The
 * BFS walks instance fields and, for JDK containers, their contents (map keys and values,
 * collection and array elements, {@code WeakHashMap} values). Roots are the static fields of our
 * own classes (every {@code com/beltania/*.class} in the running code source) plus any supplied
 * extra roots.
 */
public final class LeakTrace {
    private LeakTrace() {}

    /**
     * A back-pointer in the BFS tree: the object that first reached a node and the edge label
     * used; from is null for a root, whose label is the root's name.
     */
    private record Link(Object from, String label) {}

    /**
     * BFS from {@code extraRoots} and our static fields to {@code target}; returns the path, or a
     * "not found" message if it is unreachable within the guards.
     */
    public static String find(Object target, Map<String, Object> extraRoots, int maxNodes, long maxMillis) {
        long until = System.currentTimeMillis() + maxMillis;
        // Identity map, so equal but distinct objects stay separate nodes and custom
        // equals/hashCode cannot merge them; it is also the visited set.
        IdentityHashMap<Object, Link> seen = new IdentityHashMap<>();
        ArrayDeque<Object> queue = new ArrayDeque<>();
        Map<String, Object> roots = new LinkedHashMap<>(modStatics());
        // Extra roots go in after the statics, so an extra root with the same name replaces that
        // static entry.
        roots.putAll(extraRoots);
        for (Map.Entry<String, Object> e : roots.entrySet()) {
            Object v = e.getValue();
            // An object reachable from two roots keeps the label of the first root in iteration
            // order.
            if (v != null && !seen.containsKey(v)) {
                seen.put(v, new Link(null, e.getKey()));
                queue.add(v);
            }
        }
        int nodes = 0;
        while (!queue.isEmpty()) {
            Object o = queue.poll();
            // The target is tested before the budget check, so a target dequeued exactly at the
            // limit is still reported.
            if (o == target) {
                return path(seen, o);
            }
            // With maxNodes 1000, the 1001st non-target object polled ends the search.
            if (++nodes > maxNodes || System.currentTimeMillis() > until) {
                return "not found (stopped after " + nodes + " objects, " + roots.size() + " roots)";
            }
            for (Object[] child : children(o)) {
                Object c = child[1];
                if (c == null || seen.containsKey(c)) {
                    continue;
                }
                // Skipped objects are never put in seen, so they are retested each time they are
                // met; an object skip rejects can only be found if it is itself a root.
                if (skip(c)) {
                    continue;
                }
                seen.put(c, new Link(o, (String) child[0]));
                queue.add(c);
            }
        }
        return "not found from " + roots.size() + " roots (" + nodes
                + " objects): held by a vanilla/Fabric static or a thread";
    }

    /**
     * Prepends labels from the end back to the root; each non-root step carries the parent's
     * simple class name, e.g. root "Registry.CACHE" holding a HashMap whose value Foo has field
     * owner pointing to a Bar gives "Registry.CACHE -> HashMap[value] -> Foo.owner (Bar)".
     */
    private static String path(IdentityHashMap<Object, Link> seen, Object end) {
        List<String> parts = new ArrayList<>();
        Object o = end;
        while (o != null) {
            Link l = seen.get(o);
            parts.add(0, (l.from == null ? l.label : simple(l.from) + l.label));
            o = l.from;
        }
        return String.join(" -> ", parts) + " (" + simple(end) + ")";
    }

    private static String simple(Object o) {
        String n = o.getClass().getName();
        // Keeps any '$' of nested classes; with no package, lastIndexOf returns -1 and the whole
        // name is kept.
        return n.substring(n.lastIndexOf('.') + 1);
    }

    /**
     * Prunes leaf values and whole subsystems; because Reference objects are pruned, a referent
     * held only through a weak or soft reference is not reported as retained.
     */
    private static boolean skip(Object o) {
        if (o instanceof Class || o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof Character || o instanceof Enum || o instanceof Reference
                || o instanceof Thread || o instanceof ClassLoader || o instanceof ThreadLocal) {
            return true;
        }
        Class<?> c = o.getClass();
        // Primitive arrays hold no object children.
        if (c.isArray() && c.getComponentType().isPrimitive()) {
            return true;
        }
        String n = c.getName();
        return n.startsWith("net.minecraft.world.level.chunk.Paletted")
                || (n.startsWith("net.minecraft.util.") && n.endsWith("BitStorage"))
                || n.startsWith("com.mojang.datafixers") || n.startsWith("com.mojang.serialization")
                || n.startsWith("java.lang.invoke") || n.startsWith("org.spongepowered")
                || n.startsWith("org.objectweb");
    }

    /**
     * Returns label/value pairs, copying containers into a new list before iterating; any
     * exception ends the scan and returns the pairs collected so far.
     */
    private static List<Object[]> children(Object o) {
        List<Object[]> out = new ArrayList<>();
        Class<?> c = o.getClass();
        try {
            if (c.isArray()) {
                int len = Array.getLength(o);
                for (int i = 0; i < len; i++) {
                    out.add(new Object[] {"[" + i + "]", Array.get(o, i)});
                }
                return out;
            }
            // Tested before the JDK branch, so WeakHashMap keys, which it holds weakly, are never
            // followed.
            if (o instanceof WeakHashMap<?, ?> weak) {
                for (Object v : new ArrayList<>(weak.values())) {
                    out.add(new Object[] {"[value]", v});
                }
                return out;
            }
            String n = c.getName();
            // Only JDK maps and collections are walked by their contents; other implementations
            // fall through to the field walk.
            boolean jdk = n.startsWith("java.") || n.startsWith("jdk.") || n.startsWith("sun.");
            if (jdk) {
                if (o instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> e : new ArrayList<>(map.entrySet())) {
                        out.add(new Object[] {"[key]", e.getKey()});
                        out.add(new Object[] {"[value]", e.getValue()});
                    }
                    return out;
                }
                if (o instanceof Collection<?> col) {
                    for (Object v : new ArrayList<>(col)) {
                        out.add(new Object[] {"[elem]", v});
                    }
                    return out;
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                        continue;
                    }
                    // Fields in modules that are not opened to this code cannot be made accessible
                    // and are skipped.
                    if (!f.trySetAccessible()) {
                        continue;
                    }
                    out.add(new Object[] {"." + f.getName(), f.get(o)});
                }
            }
        } catch (Throwable ignored) {
            // unreadable field / lazy internals
        }
        return out;
    }

    /** Live static roots of every class in the running mod code source. */
    private static Map<String, Object> modStatics() {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            Path base = Path.of(BeltaNia.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A packaged jar is not a directory, so statics are only collected when the classes
            // run from an exploded directory.
            if (!Files.isDirectory(base)) {
                return out;
            }
            List<String> names = new ArrayList<>();
            try (Stream<Path> s = Files.walk(base)) {
                s.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(base.relativize(p).toString().replace('\\', '/')));
            }
            ClassLoader cl = BeltaNia.class.getClassLoader();
            for (String file : names) {
                // The 6 characters removed are ".class"; for example "com/beltania/Foo.class"
                // becomes "com.beltania.Foo".
                String cn = file.substring(0, file.length() - 6).replace('/', '.');
                if (!cn.startsWith("com.beltania.") || cn.contains(".mixin") || cn.startsWith("com.beltania.client")) {
                    continue;
                }
                try {
                    // initialize false loads the class without running its static initialiser at
                    // this step.
                    Class<?> k = Class.forName(cn, false, cl);
                    for (Field f : k.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                            continue;
                        }
                        if (!f.trySetAccessible()) {
                            continue;
                        }
                        Object v = f.get(null);
                        if (v != null && !skip(v)) {
                            // Keys are SimpleName.field, so two classes with the same simple name
                            // and field name collide and the later one wins.
                            out.put(k.getSimpleName() + "." + f.getName(), v);
                        }
                    }
                } catch (Throwable t) {
                    // skip
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException ignored) {
            // best-effort
        }
        return out;
    }
}
