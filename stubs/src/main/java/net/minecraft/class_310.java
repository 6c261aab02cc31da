// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/MinecraftClient: the client. Runs on the thread that called Main: each loop polls the
// window's events, runs queued tasks, ticks 20 times a second (input, the mirror of the
// integrated server's world, the local player's movement, particles, sounds, Fabric tick events)
// and renders a frame between ticks (world renderer calls, HUD and screen into the image).
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

/** client/MinecraftClient */
public class class_310 extends net.minecraft.class_1255 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Minecraft");
    private static volatile class_310 instance;
    final Path runDirectory;
    private final Thread thread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    final class_702 particleManager = new class_702();
    private final class_374 toastManager = new class_374();
    private final class_340 debugHud;
    private final class_1156 tutorialManager = new class_1156();
    private final class_898 entityRenderDispatcher;
    final class_761 worldRenderer;
    public net.minecraft.class_638 field_1687; // world
    public final net.minecraft.class_315 field_1690; // options
    public final net.minecraft.class_329 field_1705; // inGameHud
    public net.minecraft.class_746 field_1724; // player
    public net.minecraft.class_437 field_1755; // currentScreen
    public net.minecraft.class_636 field_1761; // interactionManager
    public final net.minecraft.class_327 field_1772; // textRenderer
    public final net.minecraft.class_757 field_1773; // gameRenderer
    private net.minecraft.class_1132 server;
    private PlayHandler networkHandler;
    private final String username;
    private final java.util.UUID uuid;
    private final RenderTicks renderTicks = new RenderTicks();
    int fps;
    private int frames;
    private long fpsCounterStart = System.currentTimeMillis();
    private int itemUseCooldown;
    private int attackCooldown;
    private final List<String> textDrawnLastFrame = new ArrayList<>();
    final List<String> textDrawnThisFrame = new ArrayList<>();

    private final String quickPlayWorld;

    /** The client of Main (window, options, managers); run() then starts the loop. */
    public class_310(Path runDirectory, String username, int width, int height, String quickPlayWorld) {
        this.runDirectory = runDirectory;
        this.quickPlayWorld = quickPlayWorld;
        this.thread = Thread.currentThread();
        this.username = username;
        this.uuid = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        instance = this;
        this.field_1690 = new class_315(runDirectory);
        this.window = new class_1041(this, width, height, "Minecraft 1.21.1");
        this.framebuffer = new class_276(window.framebufferWidth, window.framebufferHeight);
        this.field_1772 = new class_327();
        this.field_1705 = new class_329(this);
        this.debugHud = new class_340(this);
        this.entityRenderDispatcher = new class_898(field_1772);
        this.worldRenderer = new class_761(this, entityRenderDispatcher);
        this.field_1773 = new class_757(this);
    }

    /** getInstance */
    public static net.minecraft.class_310 method_1551() {
        return instance;
    }

    // ---------------------------------------------------------------- thread executor

    @Override
    public java.lang.Thread method_3777() {
        return thread;
    }

    @Override
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** execute: runs the task on the client thread (at once when already on it). */
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOG.error("Error executing task on Render thread", e);
            }
        }
    }

    // ---------------------------------------------------------------- the loop

    /** run: the title screen, the chat box on standard input, then the loop until scheduleStop or the window closes. */
    public void run() {
        // resource reload listeners of Fabric API (ResourceManagerHelper) over the class path's assets (added by the loader helper)
        net.fabricmc.fabric.impl.resource.ResourceManagerHelperImpl.reload(class_3264.field_14188, class_3300.ofClassPath(class_310.class.getClassLoader(), class_3264.field_14188));
        entityRenderDispatcher.reload();
        method_1507(field_1690.field_41785 ? new class_8032() : new class_442());
        LOG.info("Title screen: {}", field_1755.title().getString());
        if (quickPlayWorld != null && !quickPlayWorld.isBlank()) {
            execute(() -> tasks.add(() -> createFlatWorld(quickPlayWorld)));
        }
        Thread chatBox = new Thread(() -> {
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String l = line.strip();
                    if (!l.isEmpty()) execute(() -> sendChatLine(l));
                }
            } catch (java.io.IOException e) {
                LOG.warn("Standard input closed", e);
            }
        }, "Chat input");
        chatBox.setDaemon(true);
        chatBox.start();
        try {
            loop();
        } catch (Throwable t) {
            LOG.error("Unreported exception thrown!", t);
            running = false;
            try {
                shutdown();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
        shutdown();
    }

    private void loop() {
        long nextTick = System.nanoTime();
        final long tickNanos = 50_000_000L;
        while (running) {
            window.pollEvents();
            if (window.shouldClose()) running = false;
            runTasks();
            long now = System.nanoTime();
            int ticks = 0;
            while (now >= nextTick && ticks < 10) {
                tick();
                runTasks();
                nextTick += tickNanos;
                ticks++;
            }
            if (now - nextTick > 10 * tickNanos) nextTick = now; // don't catch up forever after a stall
            renderTicks.delta = Math.max(0f, Math.min(1f, 1f - (nextTick - now) / (float) tickNanos));
            render();
            long frameEnd = System.nanoTime();
            long sleep = Math.min(nextTick - frameEnd, 16_000_000L);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
    }

    private boolean shutDown;

    private void shutdown() {
        if (shutDown) return;
        shutDown = true;
        LOG.info("Stopping!");
        disconnect();
        field_1690.method_1640();
        window.close();
    }

    /** scheduleStop */
    public void method_1592() {
        running = false;
    }

    boolean isRunning() {
        return running;
    }

    // ---------------------------------------------------------------- ticks

    private void tick() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (itemUseCooldown > 0) itemUseCooldown--;
        if (attackCooldown > 0) attackCooldown--;
        field_1705.tick();
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        if (field_1755 == null && field_1724 != null) {
            handleInputEvents();
        }
        // In singleplayer the game stops ticking the world while a pausing screen is open; this
        // stub ticks the world, the player and particles under any screen, the pause menu
        // included.
        if (field_1687 != null && field_1724 != null) {
            followServerPlayer();
            // The game opens its death screen when the death-message packet for the local player
            // arrives; this stub instead polls the player's dead flag each tick.
            if (field_1724.method_29504() && field_1755 == null) method_1507(new DeathScreen());
            field_1687.syncFromServer();
            field_1724.clientTick();
            field_1687.tickClient();
            particleManager.tick();
            net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(field_1687);
        }
        soundManager.tick();
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** handleInputEvents: the key bindings of play (attack, use, chat, perspective). */
    private void handleInputEvents() {
        while (field_1690.togglePerspectiveKey.method_1436()) {
            field_1690.method_31043(field_1690.method_31044().next());
        }
        while (field_1690.chatKey.method_1436()) {
            method_1507(new class_408(""));
        }
        if (field_1755 == null && field_1690.commandKey.method_1436()) {
            method_1507(new class_408("/"));
        }
        if (field_1755 != null) return;
        while (field_1690.field_1886.method_1436()) {
            method_1536();
        }
        while (field_1690.useKey.method_1436()) {
            method_1583();
        }
        // The game repeats the held use key only while the player is not already using an item;
        // this stub leaves that check out and repeats every four ticks.
        if (field_1690.useKey.isPressed() && itemUseCooldown == 0) {
            method_1583();
        }
        method_1590(field_1755 == null && field_1690.field_1886.isPressed() && window.focused);
    }

    /** doAttack: hits the entity under the crosshair (or swings at the air). */
    private boolean method_1536() {
        // The game sets this cooldown to ten ticks after a swing that hits nothing when attack
        // speed is limited, and a press aimed at a block starts breaking it; this stub sets no
        // cooldown and breaks blocks only through the held key.
        if (field_1724 == null || attackCooldown > 0) return false;
        net.minecraft.class_1297 target = crosshairEntity(3.0);
        boolean hit = false;
        if (target != null) {
            field_1761.attackEntity(field_1724, target);
            hit = true;
        }
        field_1724.method_6104(net.minecraft.class_1268.field_5808);
        return hit;
    }

    /** handleBlockBreaking: holding attack keeps breaking the block under the crosshair. */
    private void method_1590(boolean breaking) {
        // The game also resets the attack cooldown on release and skips breaking while an item is
        // in use; this stub has neither step.
        if (!breaking) {
            field_1761.cancelBlockBreaking();
            return;
        }
        if (field_1724 == null) return;
        net.minecraft.class_2338 pos = crosshairBlock(4.5);
        if (pos != null) {
            field_1761.updateBlockBreaking(pos);
            field_1724.method_6104(net.minecraft.class_1268.field_5808);
        }
    }

    /** doItemUse: uses the item in the main hand. */
    private void method_1583() {
        if (field_1724 == null) return;
        itemUseCooldown = 4;
        field_1761.interactItem(field_1724, net.minecraft.class_1268.field_5808);
    }

    /** The nearest entity within reach along the look direction. */
    private net.minecraft.class_1297 crosshairEntity(double reach) {
        net.minecraft.class_243 eye = field_1724.method_33571();
        net.minecraft.class_243 look = field_1724.method_5720();
        net.minecraft.class_1297 best = null;
        double bestT = reach;
        for (net.minecraft.class_1297 e : field_1687.method_18112()) {
            if (e == field_1724 || e.method_7325()) continue;
            // The game's crosshair raycast stops at the first block and uses each entity's own
            // targeting margin; this stub grows every box by 0.1 and ignores blocks in between, so
            // entities behind walls can be hit.
            Double t = rayBox(eye, look, e.method_5829().method_1014(0.1), reach);
            if (t != null && t < bestT) {
                bestT = t;
                best = e;
            }
        }
        return best;
    }

    private static Double rayBox(net.minecraft.class_243 o, net.minecraft.class_243 d, net.minecraft.class_238 b, double max) {
        double tMin = 0, tMax = max;
        double[] os = {o.field_1352, o.field_1351, o.field_1350}, ds = {d.field_1352, d.field_1351, d.field_1350};
        double[] lo = {b.field_1323, b.field_1322, b.field_1321}, hi = {b.field_1320, b.field_1325, b.field_1324};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(ds[i]) < 1e-9) {
                if (os[i] < lo[i] || os[i] > hi[i]) return null;
            } else {
                double t1 = (lo[i] - os[i]) / ds[i], t2 = (hi[i] - os[i]) / ds[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return null;
            }
        }
        return tMin;
    }

    /** The first non-air block within reach along the look direction. */
    private net.minecraft.class_2338 crosshairBlock(double reach) {
        net.minecraft.class_243 eye = field_1724.method_33571();
        net.minecraft.class_243 look = field_1724.method_5720();
        // The game raycasts against each block's outline shape; this stub samples points 0.05
        // blocks apart and tests only for air, so a non-full block counts as a whole cube and a
        // ray grazing an edge can step past it.
        for (double t = 0; t <= reach; t += 0.05) {
            net.minecraft.class_2338 p = net.minecraft.class_2338.method_49637(eye.field_1352 + look.field_1352 * t,
                eye.field_1351 + look.field_1351 * t, eye.field_1350 + look.field_1350 * t);
            if (!field_1687.method_8320(p).method_26215()) return p;
        }
        return null;
    }

    // ---------------------------------------------------------------- frames

    private void render() {
        textDrawnThisFrame.clear();
        field_1773.render(renderTicks, true);
        textDrawnLastFrame.clear();
        textDrawnLastFrame.addAll(textDrawnThisFrame);
        frames++;
        long now = System.currentTimeMillis();
        if (now - fpsCounterStart >= 1000) {
            fps = frames;
            frames = 0;
            fpsCounterStart = now;
        }
    }

    /** The HUD (in a world) and the current screen, drawn into the framebuffer image. */
    void drawGui(net.minecraft.class_9779 tickCounter) {
        framebuffer.resize(window.framebufferWidth, window.framebufferHeight);
        java.awt.Graphics2D g = framebuffer.image.createGraphics();
        try {
            g.setComposite(java.awt.AlphaComposite.Src);
            g.setColor(field_1687 != null ? new java.awt.Color(0x78A7FF) : java.awt.Color.BLACK);
            g.fillRect(0, 0, framebuffer.image.getWidth(), framebuffer.image.getHeight());
            if (field_1687 != null) {
                // the flat world's ground below the horizon (no world pixels are drawn)
                g.setColor(new java.awt.Color(0x5D8C3A));
                g.fillRect(0, framebuffer.image.getHeight() / 2 + (int) (field_1773.method_19418().method_19329() * 4), framebuffer.image.getWidth(), framebuffer.image.getHeight());
            }
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            class_332 context = new class_332(this, g, window.scaleFactor, window.scaledWidth, window.scaledHeight);
            if (field_1687 != null && field_1724 != null) {
                field_1705.render(context, tickCounter);
                context.method_51452();
            }
            if (field_1755 != null) {
                int mx = (int) (window.mouseX * window.scaledWidth / window.width);
                int my = (int) (window.mouseY * window.scaledHeight / window.height);
                field_1755.renderWithTooltip(context, mx, my, tickCounter.method_60637(false));
                context.method_51452();
            }
        } finally {
            g.dispose();
        }
    }

    /** getFramebuffer */
    public net.minecraft.class_276 method_1522() {
        return framebuffer;
    }

    /** The strings drawn into the image during the last frame (what a player would read). */
    List<String> textOnScreen() {
        return new ArrayList<>(textDrawnLastFrame);
    }

    private static final class RenderTicks implements net.minecraft.class_9779 {
        float delta;

        @Override
        public float method_60637(boolean ignoreFreeze) {
            return delta;
        }
    }

    // ---------------------------------------------------------------- screens

    /** setScreen: closes the old screen, opens (init) the new one; null goes back to the game (or the title screen). */
    public void method_1507(net.minecraft.class_437 screen) {
        // The game's setScreen also turns a null screen into its death screen when the local
        // player is dead, and on null locks the cursor and resumes sounds; this stub does none of
        // that.
        if (screen == null && field_1687 == null) screen = new class_442();
        if (field_1755 != null) field_1755.removed();
        field_1755 = screen;
        class_304.unpressAll();
        if (screen != null) {
            screen.open(this, window.scaledWidth, window.scaledHeight);
            LOG.info("Screen: {}", screen.getClass().getName());
        }
    }

    void onResized() {
        framebuffer.resize(window.framebufferWidth, window.framebufferHeight);
        if (field_1755 != null) field_1755.open(this, window.scaledWidth, window.scaledHeight);
    }

    // ---------------------------------------------------------------- window input (GLFW callbacks on this thread)

    void onKey(int key, int scancode, int action, int mods) {
        class_3675.class_306 k = class_3675.class_307.field_1668.key(key);
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS && key == org.lwjgl.glfw.GLFW.GLFW_KEY_F2) {
            class_318.method_22690(runDirectory.toFile(), null, framebuffer, msg -> field_1705.addChat(msg.getString()));
            return;
        }
        if (field_1755 != null) {
            if (action != org.lwjgl.glfw.GLFW.GLFW_RELEASE) field_1755.method_25404(key, scancode, mods);
            if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) class_304.setKeyPressed(k, false);
            return;
        }
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F1) field_1690.field_1842 = !field_1690.field_1842;
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F3) debugHud.toggle();
            if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && field_1687 != null) {
                method_1507(new GameMenu());
                return;
            }
        }
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            class_304.setKeyPressed(k, true);
            class_304.onKeyPressed(k);
        } else if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
            class_304.setKeyPressed(k, false);
        }
    }

    void onChar(int codepoint, int mods) {
        if (field_1755 == null) return;
        for (char c : Character.toChars(codepoint)) field_1755.method_25400(c, mods);
    }

    void onMouseButton(int button, int action, int mods) {
        class_3675.class_306 k = class_3675.class_307.field_1672.key(button);
        double mx = window.mouseX * window.scaledWidth / window.width, my = window.mouseY * window.scaledHeight / window.height;
        if (field_1755 != null) {
            if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) field_1755.method_25402(mx, my, button);
            else if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) field_1755.method_25406(mx, my, button);
            if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) class_304.setKeyPressed(k, false);
            return;
        }
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            class_304.setKeyPressed(k, true);
            class_304.onKeyPressed(k);
        } else if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
            class_304.setKeyPressed(k, false);
        }
    }

    private double lastCursorX = Double.NaN, lastCursorY;

    void onCursorPos(double x, double y) {
        // The game scales mouse look by the sensitivity option, (s*0.6+0.2)^3*8, which gives 1.0
        // at the default 0.5, and can invert y; this stub always uses 1.0 and never inverts.
        if (field_1755 == null && field_1724 != null && window.focused && !Double.isNaN(lastCursorX)) {
            // mouse look: 0.15 degrees per pixel, as the default sensitivity
            field_1724.method_5872((x - lastCursorX) * 1.0, (y - lastCursorY) * 1.0);
        }
        lastCursorX = x;
        lastCursorY = y;
        window.mouseX = x;
        window.mouseY = y;
    }

    void onScroll(double dx, double dy) {
        // With no screen open the game's scroll changes the hotbar slot; this stub drops it.
        if (field_1755 != null) {
            double mx = window.mouseX * window.scaledWidth / window.width, my = window.mouseY * window.scaledHeight / window.height;
            field_1755.method_25401(mx, my, dx, dy);
        }
    }

    /** isWindowFocused */
    public boolean method_1569() {
        return window.focused;
    }

    /** getWindow */
    public net.minecraft.class_1041 method_22683() {
        return window;
    }

    // ---------------------------------------------------------------- worlds

    /** createIntegratedServerLoader */
    public net.minecraft.class_7196 method_41735() {
        return new net.minecraft.class_7196(this::startIntegratedServer);
    }

    /** The title screen's Singleplayer and --quickPlaySingleplayer: a new flat creative world. */
    void createFlatWorld(String name) {
        net.minecraft.class_1940 settings = new net.minecraft.class_1940(name, net.minecraft.class_1934.field_9220, false,
            net.minecraft.class_1267.field_5805, true, new net.minecraft.class_1928(), net.minecraft.class_7712.field_40260);
        method_41735().method_41895(settings.method_27339(), settings, net.minecraft.class_5285.method_45541(),
            reg -> reg.method_30530(net.minecraft.class_7924.field_41250)
                .method_40290(net.minecraft.class_5317.field_25054).comp_349().method_45546(),
            field_1755);
    }

    /** Starts the integrated server (from IntegratedServerLoader) and joins it as the local player. */
    void startIntegratedServer(net.minecraft.class_1132 newServer) {
        disconnect();
        method_1507(new class_434());
        this.server = newServer;
        newServer.start(); // already running when it comes from IntegratedServerLoader
        net.minecraft.class_2535 clientSide = new net.minecraft.class_2535(net.minecraft.class_2598.field_11942);
        net.minecraft.class_2535 serverSide = new net.minecraft.class_2535(net.minecraft.class_2598.field_11941);
        net.minecraft.class_2535.connect(clientSide, serverSide);
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid, username);
        CompletableFuture<net.minecraft.class_3222> joined = new CompletableFuture<>();
        newServer.execute(() -> {
            try {
                joined.complete(newServer.connectPlayer(profile, serverSide));
            } catch (Throwable t) {
                joined.completeExceptionally(t);
            }
        });
        net.minecraft.class_3222 serverPlayer = joined.join();
        net.minecraft.class_3218 serverWorld = (net.minecraft.class_3218) serverPlayer.method_37908();
        net.minecraft.class_638 clientWorld = new net.minecraft.class_638(this, serverWorld);
        net.minecraft.class_746 player = new net.minecraft.class_746(this, clientWorld, profile, serverPlayer, true);
        this.networkHandler = new PlayHandler(this, clientSide);
        clientSide.setPacketListener(networkHandler, this::execute);
        net.fabricmc.fabric.impl.networking.NetworkingImpl.connectClient(clientSide);
        this.field_1761 = new net.minecraft.class_636(this, clientSide);
        this.field_1687 = clientWorld;
        this.field_1724 = player;
        clientWorld.addEntity(player);
        worldRenderer.setWorld(clientWorld);
        particleManager.setWorld(clientWorld);
        clientWorld.syncFromServer();
        LOG.info("Joined world '{}' as {} (entity {})", serverWorld, username, player.method_5628());
    }

    /** The server's player object of this client (a new one after a respawn or a change of world). */
    net.minecraft.class_3222 serverPlayer() {
        return server == null ? null : server.method_3760().method_14602(uuid);
    }

    /** After a respawn or a change of dimension the client gets a new player (and world) for the server's new one. */
    private void followServerPlayer() {
        net.minecraft.class_3222 twin = serverPlayer();
        if (twin == null || twin == field_1724.serverTwin()) return;
        net.minecraft.class_3218 sw = twin.method_51469();
        net.minecraft.class_638 world = field_1687.serverWorld == sw ? field_1687 : new net.minecraft.class_638(this, sw);
        field_1687.dropEntity(field_1724);
        net.minecraft.class_746 player = new net.minecraft.class_746(this, world, field_1724.method_7334(), twin, false);
        if (world != field_1687) {
            field_1687 = world;
            worldRenderer.setWorld(world);
            particleManager.setWorld(world);
        }
        field_1724 = player;
        world.addEntity(player);
        LOG.info("Local player is now entity {} in {}", player.method_5628(), sw);
    }

    /** Shown while the local player is dead; Respawn asks the server for a new life. */
    private static final class DeathScreen extends class_437 {
        DeathScreen() {
            super(net.minecraft.class_2561.method_43470("You Died!"));
        }

        @Override
        protected void method_25426() {
            // The game's death screen also has a Title Screen button and enables its buttons only
            // 20 ticks after death; here Respawn works at once.
            method_37063(class_4185.method_46430(net.minecraft.class_2561.method_43470("Respawn"), b -> {
                class_310 mc = field_22787;
                net.minecraft.class_1132 srv = mc.server;
                java.util.UUID id = mc.uuid;
                if (srv != null) srv.execute(() -> {
                    net.minecraft.class_3222 sp = srv.method_3760().method_14602(id);
                    if (sp != null && sp.method_29504()) sp.respawn(false);
                });
                mc.method_1507(null);
            }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431());
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            return keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && super.method_25404(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        @Override
        public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
            context.method_25296(0, 0, field_22789, field_22790, 0x60500000, 0xA0803030);
            super.method_25394(context, mouseX, mouseY, delta);
            context.method_25300(field_22793, "You Died!", field_22789 / 2, 60, 0xFFFFFFFF);
        }
    }

    /** Leaves the world: fires DISCONNECT, closes the connection and stops the integrated server. */
    void disconnect() {
        if (networkHandler != null) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
            PlayHandler h = networkHandler;
            networkHandler = null;
            net.fabricmc.fabric.impl.networking.NetworkingImpl.disconnectClient();
            h.connection().disconnect(new net.minecraft.class_9812(net.minecraft.class_2561.method_43470("Disconnected")));
        }
        if (server != null) {
            LOG.info("Stopping integrated server");
            server.stop();
            server = null;
        }
        field_1724 = null;
        field_1687 = null;
        field_1761 = null;
        worldRenderer.setWorld(null);
        particleManager.setWorld(null);
        soundManager.stopAll();
    }

    /** getServer */
    public net.minecraft.class_1132 method_1576() {
        return server;
    }

    PlayHandler getNetworkHandler() {
        return networkHandler;
    }

    /** client/network/ClientPlayNetworkHandler: the client's end of the connection to the server. */
    static final class PlayHandler extends net.minecraft.class_634 implements net.minecraft.class_2602 {
        private final class_310 client;
        private final net.minecraft.class_2535 connection;

        PlayHandler(class_310 client, net.minecraft.class_2535 connection) {
            this.client = client;
            this.connection = connection;
        }

        net.minecraft.class_2535 connection() {
            return connection;
        }

        @Override
        public void onBlockUpdate(net.minecraft.class_2626 packet) {
            // The game applies block updates to the client world here; this stub only logs them,
            // since the client world is synced by syncFromServer each tick.
            LOG.debug("block update at {}: {}", packet.pos(), packet.state());
        }

        @Override
        public void onGameStateChange(net.minecraft.class_2668 packet) {
            LOG.debug("game state change {} {}", packet.reason(), packet.value());
        }

        @Override
        public void onChunkDeltaUpdate(net.minecraft.class_2637 packet) {
            packet.forEach((pos, state) -> LOG.debug("block update at {}: {}", pos, state));
        }

        @Override
        public void method_10839(net.minecraft.class_9812 info) {
            LOG.info("Disconnected: {}", info.reason().getString());
            if (client.networkHandler == this) {
                client.disconnect();
                // The game shows a disconnected screen with the reason; this stub goes to the
                // title screen and only logs it.
                client.method_1507(new class_442());
            }
        }
    }

    /** getCameraEntity */
    public net.minecraft.class_1297 method_1560() {
        // The game returns its camera entity, which differs from the player while spectating
        // another entity; this stub always returns the player.
        return field_1724;
    }

    // ---------------------------------------------------------------- chat box

    /** A line of the chat box (standard input or the chat screen): a /command or a chat message. */
    void sendChatLine(String line) {
        if (field_1724 == null || server == null) {
            System.out.println("[chat] not in a world: " + line);
            return;
        }
        net.minecraft.class_1132 srv = server;
        java.util.UUID id = field_1724.method_5667();
        // The game sends chat and commands to the server as packets, chat with message signing;
        // this stub runs the command or broadcast on the server thread directly.
        srv.execute(() -> {
            net.minecraft.class_3222 sp = srv.method_3760().method_14602(id);
            if (sp == null) return;
            if (line.startsWith("/")) {
                net.minecraft.class_2168 source = new net.minecraft.class_2168(t -> sp.method_7353(t, false), sp.method_19538(),
                    new net.minecraft.class_241(sp.method_36455(), sp.method_36454()), sp.method_51469(), sp.getPermissionLevel(),
                    sp.method_5820(), sp.method_5477(), srv, sp);
                srv.runCommand(source, line.substring(1));
            } else {
                srv.method_3760().method_43514(net.minecraft.class_2561.method_43470("<" + username + "> " + line), false);
            }
        });
    }

    /** A chat or action-bar message that reached the local player: shown and printed. */
    void onMessage(net.minecraft.class_2561 message, boolean overlay) {
        String s = message.getString();
        if (overlay) {
            field_1705.setOverlayMessage(message);
            System.out.println("[action bar] " + s);
        } else {
            field_1705.addChat(s);
            System.out.println("[chat] " + s);
        }
        System.out.flush();
    }

    void playClick() {
        LOG.debug("ui click");
    }

    // ---------------------------------------------------------------- managers

    /** getSoundManager */
    public net.minecraft.class_1144 method_1483() {
        return soundManager;
    }

    /** getTextureManager */
    public net.minecraft.class_1060 method_1531() {
        return textureManager;
    }

    /** getEntityRenderDispatcher */
    public net.minecraft.class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** getToastManager */
    public net.minecraft.class_374 method_1566() {
        return toastManager;
    }

    /** getTutorialManager */
    public net.minecraft.class_1156 method_1577() {
        return tutorialManager;
    }

    /** getDebugHud */
    public net.minecraft.class_340 method_53526() {
        return debugHud;
    }

    /** The pause menu opened with Esc: back to the game, or quit to the title screen. */
    private static final class GameMenu extends class_437 {
        GameMenu() {
            super(net.minecraft.class_2561.method_43470("Game Menu"));
        }

        @Override
        protected void method_25426() {
            method_37063(class_4185.method_46430(net.minecraft.class_2561.method_43470("Back to Game"), b -> field_22787.method_1507(null))
                .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 24, 204, 20).method_46431());
            method_37063(class_4185.method_46430(net.minecraft.class_2561.method_43470("Save and Quit to Title"), b -> {
                field_22787.disconnect();
                field_22787.method_1507(new class_442());
            }).method_46434(field_22789 / 2 - 102, field_22790 / 4 + 48, 204, 20).method_46431());
        }
    }
}
