// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/Window: a real GLFW window (no GL context) on the X display; its keyboard, mouse,
// focus and size callbacks go to the client.
package net.minecraft;

import static org.lwjgl.glfw.GLFW.*;

/** client/util/Window */
public final class class_1041 implements AutoCloseable {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Window");
    private final long handle;
    int width, height;
    int framebufferWidth, framebufferHeight;
    int scaleFactor = 1;
    int scaledWidth, scaledHeight;
    boolean focused = true;
    double mouseX, mouseY;
    private org.lwjgl.glfw.GLFWErrorCallback errorCallback;

    class_1041(net.minecraft.class_310 client, int width, int height, String title) {
        errorCallback = org.lwjgl.glfw.GLFWErrorCallback.create((code, desc) ->
            LOG.error("GLFW error {}: {}", code, org.lwjgl.glfw.GLFWErrorCallback.getDescription(desc)));
        glfwSetErrorCallback(errorCallback);
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW could not start: is an X display set (DISPLAY=" + System.getenv("DISPLAY") + ")?");
        }
        glfwDefaultWindowHints();
        // No client API is requested, so this window has no OpenGL context, unlike the game's
        // Window, which creates one for rendering.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        glfwWindowHint(GLFW_VISIBLE, GLFW_TRUE);
        glfwWindowHint(GLFW_RESIZABLE, GLFW_TRUE);
        handle = glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create the window");
        int[] w = new int[1], h = new int[1];
        glfwGetWindowSize(handle, w, h);
        this.width = w[0];
        this.height = h[0];
        glfwGetFramebufferSize(handle, w, h);
        onFramebufferSize(w[0], h[0]);
        focused = glfwGetWindowAttrib(handle, GLFW_FOCUSED) == GLFW_TRUE;
        glfwSetKeyCallback(handle, (win, key, scancode, action, mods) -> client.onKey(key, scancode, action, mods));
        glfwSetCharModsCallback(handle, (win, codepoint, mods) -> client.onChar(codepoint, mods));
        glfwSetMouseButtonCallback(handle, (win, button, action, mods) -> client.onMouseButton(button, action, mods));
        glfwSetCursorPosCallback(handle, (win, x, y) -> client.onCursorPos(x, y));
        glfwSetScrollCallback(handle, (win, dx, dy) -> client.onScroll(dx, dy));
        glfwSetWindowFocusCallback(handle, (win, f) -> focused = f);
        glfwSetWindowSizeCallback(handle, (win, ww, hh) -> { this.width = ww; this.height = hh; });
        glfwSetFramebufferSizeCallback(handle, (win, ww, hh) -> { onFramebufferSize(ww, hh); client.onResized(); });
        glfwSetWindowCloseCallback(handle, win -> client.method_1592());
        LOG.info("Window {}x{} on display {} (focused: {})", this.width, this.height, System.getenv("DISPLAY"), focused);
    }

    private void onFramebufferSize(int w, int h) {
        framebufferWidth = Math.max(1, w);
        framebufferHeight = Math.max(1, h);
        int s = 1;
        while (framebufferWidth / (s + 1) >= 320 && framebufferHeight / (s + 1) >= 240) s++;
        scaleFactor = s;
        scaledWidth = (int) Math.ceil(framebufferWidth / (double) s);
        scaledHeight = (int) Math.ceil(framebufferHeight / (double) s);
    }

    void pollEvents() {
        glfwPollEvents();
    }

    boolean shouldClose() {
        return glfwWindowShouldClose(handle);
    }

    /** getHandle */
    public long method_4490() {
        return handle;
    }

    @Override
    public void close() {
        org.lwjgl.glfw.Callbacks.glfwFreeCallbacks(handle);
        glfwDestroyWindow(handle);
        glfwTerminate();
        glfwSetErrorCallback(null);
        if (errorCallback != null) errorCallback.free();
    }
}
