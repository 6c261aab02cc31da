// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/CollisionView: whether boxes are free of block collision shapes.
package net.minecraft;

/** world/CollisionView */
public interface class_1941 extends class_1922 {
    /** isSpaceEmpty: no block's collision shape intersects the box (the entity is not otherwise considered). */
    default boolean method_8587(class_1297 entity, class_238 box) {
        // Unlike the game, neither entity collisions nor the world border count.
        int x1 = (int) Math.floor(box.field_1323), x2 = (int) Math.floor(box.field_1320);
        int y1 = (int) Math.floor(box.field_1322), y2 = (int) Math.floor(box.field_1325);
        int z1 = (int) Math.floor(box.field_1321), z2 = (int) Math.floor(box.field_1324);
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) {
                    class_2338 p = new class_2338(x, y, z);
                    class_265 shape = method_8320(p).method_26220(this, p);
                    for (class_238 b : shape.getBoundingBoxes()) if (b.method_996(p).method_994(box)) return false;
                }
        return true;
    }

    default boolean method_18026(class_238 box) { return method_8587(null, box); }
}
