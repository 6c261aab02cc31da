// Stand-in for Fabric Loader, part: loader (the game class loader).
package net.fabricmc.loader.impl.launch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game, Fabric API and mod classes itself (net.minecraft.*, com.mojang.*,
 * net.fabricmc.fabric.*, com.beltania.*), reading their bytes from the class path and running
 * the mixin transformer on each; everything else (the JDK, libraries, Mixin itself, the loader)
 * comes from the parent.
 */
public final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /**
     * Only names under these prefixes are defined by this loader, so any other library class comes
     * from the parent and no mixin is applied to it. Fabric Loader's Knot loader instead defines
     * classes from the whole game class path itself.
     */
    private static final String[] GAME_PREFIXES = {"net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "com.beltania."};

    private final Set<String> invalid = ConcurrentHashMap.newKeySet();
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private volatile IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    public static boolean isGameClass(String name) {
        for (String p : GAME_PREFIXES) if (name.startsWith(p)) return true;
        return false;
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    void registerInvalidClass(String name) {
        invalid.add(name);
    }

    boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = defineGameClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> defineGameClass(String name) throws ClassNotFoundException {
        if (invalid.contains(name)) throw new ClassNotFoundException(name + " is marked invalid by Mixin");
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        byte[] bytes = url == null ? null : read(url);
        IMixinTransformer t = transformer;
        if (t != null) {
            if (bytes == null) {
                bytes = t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            } else {
                bytes = t.transformClassBytes(name, name, bytes);
            }
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefined) {
                    // defined by a concurrent load
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domainOf(url, name));
    }

    /** The protection domain of the class path entry (directory or jar) a class file comes from. */
    private ProtectionDomain domainOf(URL classFile, String name) {
        String s = classFile.toString();
        String root;
        if (s.startsWith("jar:") && s.contains("!/")) root = s.substring(4, s.indexOf("!/"));
        else root = s.substring(0, s.length() - (name.replace('.', '/') + ".class").length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(r), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                return null;
            }
        });
    }

    private static byte[] read(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The class file as found on the class path (untransformed), or null. Accepts dotted or internal names. */
    public byte[] getRawClassBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = getParent().getResourceAsStream(path)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
