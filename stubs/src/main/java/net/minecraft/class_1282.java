// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/damage/DamageSource: a damage type with the direct source and the attacker.
package net.minecraft;

/** entity/damage/DamageSource */
public class class_1282 {
    private final class_6880<class_8110> type;
    private final class_1297 source;
    private final class_1297 attacker;
    private final class_243 position;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) {
        this(type, source, attacker, null);
    }

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
        this.position = position;
    }

    public class_1282(class_6880<class_8110> type, class_1297 attacker) { this(type, attacker, attacker); }

    public class_1282(class_6880<class_8110> type) { this(type, null, null); }

    /** Stand-in: the damage type. */
    public class_8110 getType() { return type.comp_349(); }

    public String method_5525() { return getType().messageId(); }
    public class_1297 method_5526() { return source; }
    public class_1297 method_5529() { return attacker; }

    /** Stand-in: where the damage came from (the direct source's position, or the stored one). */
    public class_243 getPosition() {
        if (position != null) return position;
        return source != null ? source.method_19538() : null;
    }

    /** Whether the type is in the tag (a member of it, or a vanilla type declared in it by name). */
    public boolean method_48789(class_6862<class_8110> tag) {
        if (tag == null) return false;
        return tag.contains(getType()) || "minecraft".equals(tag.id().method_12836()) && getType().hasTag(tag.id().method_12832());
    }

    /** Stand-in: tag membership by tag name ("is_fire", "bypasses_cooldown", ...). */
    public boolean isIn(String tagName) { return getType().hasTag(tagName); }

    public boolean method_49708(class_5321<class_8110> key) {
        class_2960 id = getType().id();
        return key != null && id != null && id.equals(key.method_29177());
    }

    /** Stand-in: the death message ("X was slain by Y"). */
    public class_2561 getDeathMessage(class_1309 killed) {
        String name = killed.method_5477().getString();
        class_1297 by = attacker != null ? attacker : source;
        // This builds plain English for a few message ids. The game builds a translatable death
        // message from the id, with the attacker's name and, when it has a custom name, the
        // attacker's weapon.
        String msg = switch (method_5525()) {
            case "fall" -> name + " hit the ground too hard";
            case "outOfWorld" -> name + " fell out of the world";
            case "onFire", "inFire" -> name + " burned to death";
            case "lava" -> name + " tried to swim in lava";
            case "drown" -> name + " drowned";
            case "starve" -> name + " starved to death";
            case "magic", "indirectMagic" -> by != null ? name + " was killed by " + by.method_5477().getString() + " using magic" : name + " was killed by magic";
            case "arrow" -> by != null ? name + " was shot by " + by.method_5477().getString() : name + " was shot";
            case "genericKill" -> name + " was killed";
            default -> by != null ? name + " was slain by " + by.method_5477().getString() : name + " died";
        };
        return class_2561.method_43470(msg);
    }

    @Override public String toString() { return "DamageSource (" + method_5525() + ")"; }
}
