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

    /** The damage_type registry of the world's registries, as the game loads it: the vanilla types above,
     *  the types the data packs on the class path define (data/NS/damage_type/NAME.json) and the
     *  damage-type tags they list (data/minecraft/tags/damage_type/TAG.json). */
    static {
        class_2378<class_8110> reg = class_7923.getOrCreate(class_7924.field_42534);
        for (class_6880<class_8110> t : new class_6880[] {GENERIC, MAGIC, INDIRECT_MAGIC, PLAYER_ATTACK, MOB_ATTACK,
                GENERIC_KILL, FALL, OUT_OF_WORLD, ON_FIRE, LAVA, DROWN, STARVE, ARROW}) {
            if (!reg.containsId(t.comp_349().id())) class_2378.method_10230(reg, t.comp_349().id(), t.comp_349());
        }
        class_3300 data = class_3300.ofClassPath(class_8109.class.getClassLoader(), class_3264.field_14190);
        try {
            for (var e : data.method_14488("damage_type", id -> id.method_12832().endsWith(".json")).entrySet()) {
                class_2960 id = class_2960.method_60655(e.getKey().method_12836(), name(e.getKey(), "damage_type/"));
                // An id already registered is skipped, so a pack file cannot replace a vanilla
                // damage type as it can in the game.
                if (reg.containsId(id)) continue;
                com.google.gson.JsonObject json = read(e.getValue());
                // Only message_id and exhaustion are read; the game also reads fields such as
                // scaling, effects and death_message_type.
                class_2378.method_10230(reg, id, new class_8110(id, json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            }
            // the damage-type tags of the data packs: data/minecraft/tags/damage_type/TAG.json {"values": [...]}
            for (var e : data.method_14488("tags/damage_type", id -> id.method_12836().equals("minecraft") && id.method_12832().endsWith(".json")).entrySet()) {
                // Only tag files in the minecraft namespace reach this loop, while the game loads
                // damage-type tags from every namespace.
                String tag = name(e.getKey(), "tags/damage_type/");
                for (com.google.gson.JsonElement v : read(e.getValue()).getAsJsonArray("values")) {
                    String ref = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    // A nested #tag reference is skipped in this stub; the game adds the members
                    // of the named tag.
                    if (ref.startsWith("#")) continue;
                    // An unknown id is dropped silently, whereas the game fails to load a tag
                    // whose required entry is missing.
                    class_8110 t = reg.get(class_2960.method_12829(ref));
                    if (t != null) t.addTag(tag);
                }
            }
        } catch (java.io.IOException e) {
            org.slf4j.LoggerFactory.getLogger("DamageSources").warn("could not read the damage types of the data packs", e);
        }
    }

    /** The file's name under the folder, without ".json". */
    private static String name(class_2960 file, String folder) {
        return file.method_12832().substring(folder.length(), file.method_12832().length() - 5);
    }

    private static com.google.gson.JsonObject read(class_3298 resource) throws java.io.IOException {
        try (java.io.Reader in = resource.method_43039()) {
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
        }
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
