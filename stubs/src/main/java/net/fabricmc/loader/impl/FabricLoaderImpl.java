// Stand-in for Fabric Loader, part: loader (mods, entrypoints, directories).
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads every fabric.mod.json on the class path and keeps the mods' entrypoints and mixin configs.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** One fabric.mod.json. */
    public record Mod(String id, String version, URL source, Map<String, List<String>> entrypoints, List<MixinConfig> mixins) {}

    /** A mixin config and the environment it is limited to (null = both sides). */
    public record MixinConfig(String name, EnvType environment) {}

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private ClassLoader gameLoader;

    private FabricLoaderImpl() {}

    /** Called by the launcher before anything else. */
    public void setup(ClassLoader gameLoader) {
        this.gameLoader = gameLoader;
        mods.clear();
        try {
            Enumeration<URL> found = gameLoader.getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                Mod mod = readMod(found.nextElement());
                if (mods.putIfAbsent(mod.id(), mod) != null) {
                    throw new IllegalStateException("Duplicate mod id " + mod.id() + " (" + mod.source() + ")");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read fabric.mod.json files", e);
        }
    }

    private static Mod readMod(URL url) throws IOException {
        JsonObject json;
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        // A missing version becomes "0" here, whereas Fabric Loader rejects a fabric.mod.json that
        // has no version.
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> names = new ArrayList<>();
                // Only the "value" of an entrypoint object is read and its "adapter" key is
                // ignored, unlike Fabric Loader, which uses that key to choose the language
                // adapter.
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    // an entrypoint is a class name or {"value": name}
                    names.add(el.isJsonObject() ? el.getAsJsonObject().get("value").getAsString() : el.getAsString());
                }
                entrypoints.put(e.getKey(), names);
            }
        }
        List<MixinConfig> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement el : json.getAsJsonArray("mixins")) {
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    EnvType env = null;
                    if (o.has("environment")) {
                        String s = o.get("environment").getAsString();
                        // Any string other than client or server yields null, which means both
                        // sides, "*" included; Fabric Loader takes "*" as both sides and rejects
                        // other values.
                        env = s.equals("client") ? EnvType.CLIENT : s.equals("server") ? EnvType.SERVER : null;
                    }
                    mixins.add(new MixinConfig(o.get("config").getAsString(), env));
                } else {
                    mixins.add(new MixinConfig(el.getAsString(), null));
                }
            }
        }
        return new Mod(id, version, url, entrypoints, mixins);
    }

    public List<Mod> getMods() {
        return new ArrayList<>(mods.values());
    }

    /** The class names of an entrypoint key over all mods, in mod order. */
    public List<String> getEntrypointClassNames(String key) {
        List<String> names = new ArrayList<>();
        for (Mod mod : mods.values()) names.addAll(mod.entrypoints().getOrDefault(key, List.of()));
        return names;
    }

    /** Instances of an entrypoint key, created through the game class loader with their no-arg constructor. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : getEntrypointClassNames(key)) {
            try {
                // Each name must be a class with a no-argument constructor. Fabric Loader's
                // default adapter also accepts Class::member references to a static field or
                // method, and such a name fails in Class.forName here.
                Class<?> c = Class.forName(name, true, gameLoader);
                result.add(type.cast(c.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not create entrypoint " + key + " " + name, e);
            }
        }
        return result;
    }

    @Override
    public Path getGameDir() {
        // Without the property this is run under the working directory, whereas Fabric Loader
        // falls back to the working directory itself.
        Path dir = Paths.get(System.getProperty("fabric.gameDir", "run")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
