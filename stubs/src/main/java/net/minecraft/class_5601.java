// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/EntityModelLayer: id + layer name of a baked model.
package net.minecraft;

/** client/render/entity/model/EntityModelLayer */
public class class_5601 {
    final String id;
    final String name;

    class_5601(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Layers are compared by identity here; the game's layers are equal when id and name match.
     */
    @Override
    public String toString() {
        return id + "#" + name;
    }
}
