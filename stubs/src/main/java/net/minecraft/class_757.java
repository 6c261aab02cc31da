// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/GameRenderer: per frame, places the camera, renders the world (entity renderer
// calls, no pixels), applies the post effect record and draws the HUD and screen into the image.
package net.minecraft;

/** client/render/GameRenderer */
public class class_757 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("GameRenderer");
    private final net.minecraft.class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();
    public net.minecraft.class_279 field_4024; // postProcessor

    class_757(net.minecraft.class_310 client) {
        this.client = client;
    }

    /** loadPostProcessor */
    public void method_3168(net.minecraft.class_2960 id) {
        if (field_4024 != null) method_3207();
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        String json = null;
        try (java.io.InputStream in = class_757.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            LOG.warn("Failed to read post effect {}", id, e);
        }
        // A missing or unreadable definition still yields a post processor here; in the game the
        // load fails and none is left loaded.
        field_4024 = new class_279(id, json);
        LOG.debug("post effect {} loaded ({})", id, json == null ? "no definition on the class path" : "from " + path);
    }

    /** disablePostProcessor */
    public void method_3207() {
        if (field_4024 != null) LOG.debug("post effect {} closed after {} frames", field_4024.method_1260(), field_4024.framesApplied);
        field_4024 = null;
    }

    /** getCamera */
    public net.minecraft.class_4184 method_19418() {
        return camera;
    }

    /** One frame: the world (when there is one), the post effect, then the GUI into the framebuffer. */
    void render(class_9779 tickCounter, boolean tick) {
        float delta = tickCounter.method_60637(true);
        net.minecraft.class_1297 focus = client.method_1560();
        if (client.field_1687 != null && focus != null) {
            class_5498 perspective = client.field_1690.method_31044();
            camera.update(focus, !perspective.method_31034(), perspective == class_5498.field_26666, delta);
            // The far plane is fixed at 256; the game derives it from the view distance.
            org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective(
                (float) Math.toRadians(client.field_1690.method_41808().method_41753()),
                (float) client.method_22683().framebufferWidth / Math.max(1, client.method_22683().framebufferHeight), 0.05f, 256f);
            org.joml.Matrix4f view = new org.joml.Matrix4f().rotation(new org.joml.Quaternionf(camera.method_23767()).conjugate());
            client.worldRenderer.method_22710(tickCounter, false, camera, this, lightmap, view, projection);
            if (field_4024 != null) field_4024.framesApplied++;
        }
        client.drawGui(tickCounter);
    }
}
