// Stand-in for Fabric Loader, part: loader (the launcher).
package net.fabricmc.loader.impl.launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.service.MixinService;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.mixin.StandInMixinService;

/**
 * Launcher. Usage: {@code Main client [game args...]} or {@code Main gametest [args...]}.
 *
 * <p>Makes the game class loader, reads the fabric.mod.json files, bootstraps Mixin and
 * MixinExtras with the mods' mixin configs (client-only configs only in client mode), calls the
 * "main" entrypoints, then the "client" ones in client mode, then starts the client
 * (net.minecraft.client.main.Main) or the game-test server.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    private Main() {}

    public static void main(String[] args) throws Throwable {
        if (args.length == 0 || !(args[0].equals("client") || args[0].equals("gametest"))) {
            System.err.println("usage: net.fabricmc.loader.impl.launch.Main (client|gametest) [args...]");
            System.exit(2);
        }
        String mode = args[0];
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        EnvType env = mode.equals("client") ? EnvType.CLIENT : EnvType.SERVER;

        GameClassLoader loader = new GameClassLoader(Main.class.getClassLoader());
        Launch.init(loader);
        Thread.currentThread().setContextClassLoader(loader);
        FabricLoaderImpl fabric = FabricLoaderImpl.INSTANCE;
        fabric.setup(loader);
        LOGGER.info("Loading {} mod(s) in {} mode: {}", fabric.getMods().size(), mode,
                fabric.getMods().stream().map(m -> m.id() + " " + m.version()).toList());

        bootstrapMixin(fabric, env, loader);

        // Fabric Loader runs "preLaunch" entrypoints before "main"; this launcher never calls
        // them.
        for (ModInitializer init : fabric.getEntrypoints("main", ModInitializer.class)) init.onInitialize();
        if (env == EnvType.CLIENT) {
            for (ClientModInitializer init : fabric.getEntrypoints("client", ClientModInitializer.class)) init.onInitializeClient();
        }

        if (env == EnvType.CLIENT) {
            invokeMain(loader, "net.minecraft.client.main.Main", "main", rest);
        } else {
            invokeMain(loader, "net.fabricmc.fabric.impl.gametest.GameTestLauncher", "main", rest);
        }
    }

    private static void bootstrapMixin(FabricLoaderImpl fabric, EnvType env, GameClassLoader loader) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(env == EnvType.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        // The transformer registers itself with the environment; MixinExtras hooks into it.
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        loader.setTransformer(service.createTransformer());
        MixinExtrasBootstrap.init();
        List<String> configNames = new java.util.ArrayList<>();
        for (FabricLoaderImpl.Mod mod : fabric.getMods()) {
            for (FabricLoaderImpl.MixinConfig config : mod.mixins()) {
                if (config.environment() == null || config.environment() == env) {
                    Mixins.addConfiguration(config.name());
                    configNames.add(config.name());
                    LOGGER.info("Mixin config {} of {}", config.name(), mod.id());
                }
            }
        }
        // Mixin selects and prepares the configs when the environment reaches the DEFAULT phase.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // This audit has no counterpart in Fabric Loader, which applies mixins only as their
        // targets load.
        if (!"false".equals(System.getProperty("fabric.mixin.audit"))) audit(fabric, env, loader, configNames);
    }

    /**
     * Loads every mixin target now (without initialising it), so each mixin is applied at launch
     * and a required one that cannot apply stops the launch here; then checks that every mixin
     * the configs list for this side left its mark (merged members or an implemented accessor
     * interface) on a loaded class. Mixin prepares its configs on the first class it transforms,
     * so the first "main" entrypoint class is loaded before.
     */
    private static void audit(FabricLoaderImpl fabric, EnvType env, GameClassLoader loader, List<String> configNames) throws Exception {
        List<String> mains = fabric.getEntrypointClassNames("main");
        if (mains.isEmpty()) return;
        // the pending configs; Mixin drops them from this set once it selected them
        List<Config> configs = List.copyOf(Mixins.getConfigs());
        Class.forName(mains.get(0), false, loader);
        Set<String> targets = new TreeSet<>();
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) targets.add(target.replace('/', '.'));
        }
        Set<String> applied = new TreeSet<>();
        for (String target : targets) {
            Class<?> c = Class.forName(target, false, loader);
            for (Method m : c.getDeclaredMethods()) {
                MixinMerged merged = m.getAnnotation(MixinMerged.class);
                if (merged != null) applied.add(merged.mixin());
            }
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                MixinMerged merged = f.getAnnotation(MixinMerged.class);
                if (merged != null) applied.add(merged.mixin());
            }
            for (Class<?> i : c.getInterfaces()) applied.add(i.getName());
        }
        MixinEnvironment.getCurrentEnvironment().audit();
        Set<String> expected = new TreeSet<>();
        for (String name : configNames) expected.addAll(mixinClasses(loader, name, env));
        Set<String> missing = new TreeSet<>(expected);
        missing.removeAll(applied);
        LOGGER.info("Mixins applied: {} of {} from {} config(s), on {} target class(es)", expected.size() - missing.size(), expected.size(), configNames.size(), targets.size());
        if (!missing.isEmpty()) LOGGER.warn("Mixins that left no trace on their targets: {}", missing);
    }

    /** The mixin class names a config lists for this side. */
    private static List<String> mixinClasses(ClassLoader loader, String config, EnvType env) throws java.io.IOException {
        try (java.io.InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) return List.of();
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            List<String> names = new java.util.ArrayList<>();
            for (String key : List.of("mixins", env == EnvType.CLIENT ? "client" : "server")) {
                if (!json.has(key)) continue;
                for (com.google.gson.JsonElement e : json.getAsJsonArray(key)) names.add(pkg + "." + e.getAsString());
            }
            return names;
        }
    }

    private static void invokeMain(ClassLoader loader, String className, String method, String[] args) throws Throwable {
        try {
            Class<?> c = Class.forName(className, true, loader);
            c.getMethod(method, String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

}
