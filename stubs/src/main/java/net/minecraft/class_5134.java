// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/attribute/EntityAttributes: the attributes the project and the stand-in use.
package net.minecraft;

/** entity/attribute/EntityAttributes */
public class class_5134 {
    public static final class_6880<class_1320> field_23716 = of("generic.max_health", 20.0, 1.0, 1024.0); // MAX_HEALTH
    public static final class_6880<class_1320> field_23717 = of("generic.follow_range", 32.0, 0.0, 2048.0); // FOLLOW_RANGE
    public static final class_6880<class_1320> field_23719 = of("generic.movement_speed", 0.7, 0.0, 1024.0); // MOVEMENT_SPEED
    public static final class_6880<class_1320> field_23721 = of("generic.attack_damage", 2.0, 0.0, 2048.0); // ATTACK_DAMAGE
    public static final class_6880<class_1320> field_23728 = of("generic.jump_strength", 0.42, 0.0, 32.0); // JUMP_STRENGTH
    public static final class_6880<class_1320> field_47760 = of("generic.scale", 1.0, 0.0625, 16.0); // SCALE
    public static final class_6880<class_1320> field_49078 = of("generic.gravity", 0.08, -1.0, 1.0); // GRAVITY
    /** Stand-in: knockback resistance, armor and attack speed, used by the living-entity rules. */
    public static final class_6880<class_1320> KNOCKBACK_RESISTANCE = of("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final class_6880<class_1320> ARMOR = of("generic.armor", 0.0, 0.0, 30.0);
    public static final class_6880<class_1320> ATTACK_SPEED = of("generic.attack_speed", 4.0, 0.0, 1024.0);

    private static class_6880<class_1320> of(String name, double fallback, double min, double max) {
        // These entries are direct and unregistered, while the game's attributes are registry
        // references.
        return new Entry<>(new class_1320("attribute.name." + name, fallback, min, max), name);
    }

    /** Stand-in: a direct registry entry for the built-in attributes and status effects. */
    static final class Entry<T> implements class_6880<T> {
        private final T value;
        private final String name;
        Entry(T value, String name) { this.value = value; this.name = name; }
        @Override public T comp_349() { return value; }
        @Override public String toString() { return "Direct{minecraft:" + name + "}"; }
    }
}
