// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/EntityType: a named kind of entity with its factory, size and flags.
package net.minecraft;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/** entity/EntityType */
public class class_1299<T extends class_1297> {
    private static final List<class_1299<?>> ALL = new CopyOnWriteArrayList<>();

    private final class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final String name;
    final float width, height;
    final boolean fireImmune, saveable, summonable;
    final int trackingRange, trackingInterval;
    private final boolean undead;

    private class_1299(class_1300<T> b, String name, boolean undead) {
        this.factory = b.factory;
        this.spawnGroup = b.spawnGroup;
        this.name = name;
        this.width = b.width;
        this.height = b.height;
        this.fireImmune = b.fireImmune;
        this.saveable = b.saveable;
        this.summonable = b.summonable;
        this.trackingRange = b.trackingRange;
        this.trackingInterval = b.trackingInterval;
        this.undead = undead;
        ALL.add(this);
    }

    // vanilla types the project names, plus the player and the item
    public static final class_1299<class_1642> field_6051 = vanilla("zombie", class_1642::new, 0.6f, 1.95f, true); // ZOMBIE
    public static final class_1299<class_1576> field_6071 = vanilla("husk", class_1576::new, 0.6f, 1.95f, true); // HUSK
    public static final class_1299<class_8113.class_8115> field_42460 = vanilla("block_display", class_8113.class_8115::new, 0f, 0f, false); // BLOCK_DISPLAY
    /** Stand-in: the player type (players are not made by the factory). */
    public static final class_1299<class_1657> PLAYER = vanilla("player", (t, w) -> null, 0.6f, 1.8f, false);
    /** Stand-in: the item entity type. */
    public static final class_1299<class_1542> ITEM = vanilla("item", class_1542::new, 0.25f, 0.25f, false);


    /**
     * The player type keeps the builder defaults here, so it stays saveable and summonable; the
     * game turns both off for it.
     */
    private static <T extends class_1297> class_1299<T> vanilla(String name, class_4049<T> f, float w, float h, boolean undead) {
        class_1300<T> b = class_1300.method_5903(f, class_1311.field_17715).method_17687(w, h);
        return new class_1299<>(b, name, undead);
    }

    /** Creates a new entity of this type in the world through the factory (not yet spawned). */
    public T method_5883(class_1937 world) {
        // The factory runs without the game's feature-flag check, which gives null for types not
        // enabled in the world.
        return factory.create(this, world);
    }

    /** Makes an entity from saved data: the type from "id", then the rest through readNbt. */
    public static Optional<class_1297> method_5892(class_2487 nbt, class_1937 world) {
        String id = nbt.method_10558("id");
        class_1299<?> type = byId(id);
        if (type == null) return Optional.empty();
        class_1297 e = type.method_5883(world);
        if (e == null) return Optional.empty();
        e.method_5651(nbt);
        return Optional.of(e);
    }

    /** Stand-in: the type with the given id ("minecraft:husk", "beltania:stand", or a bare name). */
    public static class_1299<?> byId(String id) {
        if (id == null || id.isEmpty()) return null;
        String full = id.contains(":") ? id : "minecraft:" + id;
        for (class_1299<?> t : ALL) if (t.id().equals(full)) return t;
        return null;
    }

    /** Stand-in: the registry id of this type ("minecraft:" + name for the built-in types). */
    public String id() {
        class_7922<class_1299<?>> reg = class_7923.field_41177;
        if (reg != null && reg.getEntry(this).isPresent()) return reg.method_10221(this).toString();
        return "minecraft:" + name;
    }

    public boolean method_20210(class_6862<class_1299<?>> tag) {
        if (tag == null) return false;
        // Unlike the game, which asks only the registry entry, types built with the undead flag
        // also count as in the tag whose id matches class_3483.field_46232.
        return tag.contains(this) || undead && tag.id().equals(class_3483.field_46232.id());
    }

    public String method_35050() {
        return name;
    }

    /** Stand-in: the key of the translated name ("entity.minecraft.husk"). */
    public String translationKey() {
        String id = id();
        return "entity." + id.replace(':', '.');
    }

    @Override public String toString() { return "EntityType[" + name + "]"; }

    /** entity/EntityType$Builder */
    public static class class_1300<T extends class_1297> {
        final class_4049<T> factory;
        final class_1311 spawnGroup;
        float width = 0.6f, height = 1.8f;
        boolean fireImmune, saveable = true, summonable = true;
        int trackingRange = 5, trackingInterval = 3;

        private class_1300(class_4049<T> factory, class_1311 group) { this.factory = factory; this.spawnGroup = group; }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 group) {
            return new class_1300<>(factory, group);
        }
        public class_1300<T> method_5901() { summonable = false; return this; }
        public class_1300<T> method_5904() { saveable = false; return this; }
        public class_1300<T> method_17687(float w, float h) { width = w; height = h; return this; }
        public class_1300<T> method_19947() { fireImmune = true; return this; }
        public class_1300<T> method_27299(int range) { trackingRange = range; return this; }
        public class_1300<T> method_27300(int interval) { trackingInterval = interval; return this; }
        public class_1299<T> method_5905(String id) { return new class_1299<>(this, id, false); }
    }

    /** entity/EntityType$EntityFactory */
    @FunctionalInterface
    public static interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }
}
