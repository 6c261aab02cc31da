// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/damage/DamageType: the kind of a damage: its id, message id, exhaustion and tag membership.
package net.minecraft;

import java.util.Set;

/** entity/damage/DamageType */
public class class_8110 {
    private final class_2960 id;
    private final String messageId;
    private final float exhaustion;
    private final Set<String> tags;

    /** Stand-in: a damage type with its id, message id, exhaustion and the damage-type tags it is in
     *  ("is_fall", "is_projectile", "bypasses_invulnerability", "is_fire", "bypasses_cooldown", ...). */
    public class_8110(class_2960 id, String messageId, float exhaustion, String... tags) {
        this.id = id;
        this.messageId = messageId;
        this.exhaustion = exhaustion;
        this.tags = new java.util.HashSet<>(java.util.List.of(tags));
    }

    public class_2960 id() { return id; }
    public String messageId() { return messageId; }
    public float exhaustion() { return exhaustion; }
    /**
     * Here tags sit on the object; the game checks its registry entry.
     */
    public boolean hasTag(String tag) { return tags.contains(tag); }
    /** Stand-in: joins the tag (a data pack's tags/damage_type file lists this type). */
    void addTag(String tag) { tags.add(tag); }

    @Override public String toString() { return "DamageType[" + id + "]"; }
}
