// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/WorldRenderer: each frame calls renderEntity for every entity of the client world
// (no terrain pixels), then the Fabric AFTER_ENTITIES event, then flushes the consumers.
package net.minecraft;

/** client/render/WorldRenderer */
public class class_761 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("WorldRenderer");
    private final net.minecraft.class_310 client;
    private final net.minecraft.class_898 dispatcher;
    private final net.minecraft.class_4597.class_4598 consumers = new net.minecraft.class_4597.class_4598(null);
    private net.minecraft.class_638 world;
    int entitiesRendered;
    long frames;

    class_761(net.minecraft.class_310 client, net.minecraft.class_898 dispatcher) {
        this.client = client;
        this.dispatcher = dispatcher;
    }

    void setWorld(net.minecraft.class_638 world) {
        this.world = world;
    }

    /** render(tickCounter, renderBlockOutline, camera, gameRenderer, lightmap, positionMatrix, projectionMatrix) */
    public void method_22710(net.minecraft.class_9779 tickCounter, boolean renderBlockOutline, net.minecraft.class_4184 camera,
                             net.minecraft.class_757 gameRenderer, net.minecraft.class_765 lightmap,
                             org.joml.Matrix4f positionMatrix, org.joml.Matrix4f projectionMatrix) {
        if (world == null) return;
        float tickDelta = tickCounter.method_60637(false);
        net.minecraft.class_243 cam = camera.method_19326();
        double camX = cam.field_1352, camY = cam.field_1351, camZ = cam.field_1350;
        net.minecraft.class_4604 frustum = new net.minecraft.class_4604(positionMatrix, projectionMatrix, camX, camY, camZ);
        dispatcher.field_4686 = camera;
        dispatcher.renderedThisFrame = 0;
        dispatcher.labelsThisFrame = 0;
        net.minecraft.class_4587 matrices = new net.minecraft.class_4587();
        int count = 0;
        for (net.minecraft.class_1297 entity : world.method_18112()) {
            if (entity == client.method_1560() && !camera.thirdPerson) continue;
            if (!dispatcher.shouldRender(entity, frustum, camX, camY, camZ)) continue;
            this.method_22977(entity, camX, camY, camZ, tickDelta, matrices, consumers);
            count++;
        }
        entitiesRendered = count;
        WorldContext ctx = new WorldContext(matrices, tickCounter, camera, consumers);
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
        consumers.method_22993();
        if (!matrices.isEmpty()) throw new IllegalStateException("Pose stack not empty after the world was rendered");
        if (++frames % 200 == 0) LOG.debug("frame {}: {} entities rendered", frames, count);
    }

    /** renderEntity: the entity at its interpolated position, relative to the camera. */
    public void method_22977(net.minecraft.class_1297 entity, double camX, double camY, double camZ, float tickDelta,
                             net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers) {
        double x = net.minecraft.class_4184.lerp(tickDelta, entity.field_6014, entity.method_23317());
        double y = net.minecraft.class_4184.lerp(tickDelta, entity.field_6036, entity.method_23318());
        double z = net.minecraft.class_4184.lerp(tickDelta, entity.field_5969, entity.method_23321());
        float yaw = net.minecraft.class_4184.lerpAngle(tickDelta, entity.field_5982, entity.method_36454());
        int light = method_23794(world, net.minecraft.class_2338.method_49637(x, y + entity.method_5751(), z));
        dispatcher.method_3954(entity, x - camX, y - camY, z - camZ, yaw, tickDelta, matrices, consumers, light);
    }

    /** getLightmapCoordinates: packed block light (bits 4-7) and sky light (bits 20-23). */
    public static int method_23794(net.minecraft.class_1920 world, net.minecraft.class_2338 pos) {
        // Sky light is only 15 or 0 in this stub, depending on whether the sky is visible at the
        // position, where the game reads the actual sky light level there.
        int sky = world.method_8311(pos) ? 15 : 0;
        int block = world.method_8314(net.minecraft.class_1944.field_9282, pos);
        return sky << 20 | block << 4;
    }

    private record WorldContext(net.minecraft.class_4587 matrixStack, net.minecraft.class_9779 tickCounter,
                                net.minecraft.class_4184 camera, net.minecraft.class_4597 consumers)
            implements net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext {
    }
}
