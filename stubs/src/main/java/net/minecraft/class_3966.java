// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/hit/EntityHitResult: a hit on an entity.
package net.minecraft;

/** util/hit/EntityHitResult */
public class class_3966 extends class_239 {
    private final class_1297 entity;

    /** A hit at the entity's position. */
    public class_3966(class_1297 entity) { this(entity, entity.method_19538()); }
    public class_3966(class_1297 entity, class_243 pos) { super(pos); this.entity = entity; }

    /** getEntity */
    public class_1297 method_17782() { return entity; }
    @Override public class_239.class_240 method_17783() { return class_239.class_240.field_1331; }
}
