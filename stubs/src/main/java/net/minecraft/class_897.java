// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/EntityRenderer: draws one kind of entity (quads into the consumers).
package net.minecraft;

/** client/render/entity/EntityRenderer */
public abstract class class_897<T extends net.minecraft.class_1297> {
    protected float field_4673; // shadowRadius
    protected final net.minecraft.class_898 field_4676; // dispatcher
    final net.minecraft.class_327 textRenderer;

    protected class_897(net.minecraft.class_5617.class_5618 ctx) {
        this.field_4676 = ctx.dispatcher;
        this.textRenderer = ctx.textRenderer;
    }

    /** getTexture */
    public abstract net.minecraft.class_2960 method_3931(T entity);

    /** shouldRender: the entity's box is inside the camera's view. */
    public boolean method_3933(T entity, net.minecraft.class_4604 frustum, double x, double y, double z) {
        // No range check here; the game first asks the entity whether it is close enough to draw.
        if (frustum == null) return true;
        net.minecraft.class_238 b = entity.method_5829();
        return frustum.isVisible(b.field_1323 - 0.5, b.field_1322 - 0.5, b.field_1321 - 0.5, b.field_1320 + 0.5, b.field_1325 + 0.5, b.field_1324 + 0.5);
    }

    /** render: the base draws nothing (subclasses draw their model); it counts the call. */
    public void method_3936(T entity, float yaw, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        field_4676.renderedThisFrame++;
    }

    /** Draws a name over the entity as text quads (kept by the consumers, no pixels). */
    void renderLabel(T entity, net.minecraft.class_2561 text, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        matrices.method_22903();
        matrices.method_22904(0, entity.method_17682() + 0.5, 0);
        matrices.method_22907(field_4676.field_4686.method_23767());
        matrices.method_22905(0.025f, -0.025f, 0.025f);
        String s = text.getString();
        float x = -textRenderer.method_1727(s) / 2f;
        textRenderer.method_27521(s, x, 0, 0xFFFFFFFF, false, matrices.method_23760().method_23761(), consumers,
            net.minecraft.class_327.class_6415.field_33993, 0x40000000, light);
        matrices.method_22909();
        field_4676.labelsThisFrame++;
    }
}
