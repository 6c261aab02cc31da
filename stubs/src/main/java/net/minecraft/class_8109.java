// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/damage/DamageSources: the vanilla damage types and sources made from them. The world keeps one
// (World.getDamageSources: new class_8109()).
package net.minecraft;

/** entity/damage/DamageSources */
public class class_8109 {
    private static final class_6880<class_8110> GENERIC = type("generic", "generic", 0f);
    private static final class_6880<class_8110> MAGIC = type("magic", "magic", 0f, "bypasses_armor");
    private static final class_6880<class_8110> INDIRECT_MAGIC = type("indirect_magic", "indirectMagic", 0f, "bypasses_armor");
    private static final class_6880<class_8110> PLAYER_ATTACK = type("player_attack", "player", 0.1f);
    private static final class_6880<class_8110> MOB_ATTACK = type("mob_attack", "mob", 0.1f);
    private static final class_6880<class_8110> GENERIC_KILL = type("generic_kill", "genericKill", 0f, "bypasses_invulnerability", "bypasses_armor", "bypasses_cooldown");
    private static final class_6880<class_8110> FALL = type("fall", "fall", 0f, "is_fall", "bypasses_armor");
    private static final class_6880<class_8110> OUT_OF_WORLD = type("out_of_world", "outOfWorld", 0f, "bypasses_invulnerability", "bypasses_armor");
    private static final class_6880<class_8110> ON_FIRE = type("on_fire", "onFire", 0f, "is_fire", "bypasses_armor");
    private static final class_6880<class_8110> LAVA = type("lava", "lava", 0.1f, "is_fire");
    private static final class_6880<class_8110> DROWN = type("drown", "drown", 0f, "bypasses_armor");
    private static final class_6880<class_8110> STARVE = type("starve", "starve", 0f, "bypasses_armor");
    private static final class_6880<class_8110> ARROW = type("arrow", "arrow", 0.1f, "is_projectile");

    private static class_6880<class_8110> type(String id, String messageId, float exhaustion, String... tags) {
        return new class_5134.Entry<>(new class_8110(class_2960.method_60656(id), messageId, exhaustion, tags), id);
    }

    public class_8109() {}

    public class_1282 method_48802(class_1657 player) { return new class_1282(PLAYER_ATTACK, player); }
    public class_1282 method_48812(class_1309 attacker) { return new class_1282(MOB_ATTACK, attacker); }
    public class_1282 method_48815(class_1297 source, class_1297 attacker) { return new class_1282(INDIRECT_MAGIC, source, attacker); }
    public class_1282 method_48830() { return new class_1282(GENERIC); }
    public class_1282 method_48831() { return new class_1282(MAGIC); }
    public class_1282 method_51847() { return new class_1282(GENERIC_KILL); }

    /** Stand-in: the other vanilla sources the stand-in deals. */
    public class_1282 fall() { return new class_1282(FALL); }
    public class_1282 outOfWorld() { return new class_1282(OUT_OF_WORLD); }
    public class_1282 onFire() { return new class_1282(ON_FIRE); }
    public class_1282 lava() { return new class_1282(LAVA); }
    public class_1282 drown() { return new class_1282(DROWN); }
    public class_1282 starve() { return new class_1282(STARVE); }
    public class_1282 arrow(class_1297 projectile, class_1297 attacker) { return new class_1282(ARROW, projectile, attacker); }
}
