/*
 * Holds one NPC's settings. save writes them into a tag and load reads them back with fallbacks.
 * The transient fields carry runtime state such as the live entity, the corpse and pending respawn
 * or removal ticks, and are never saved.
 */
package com.beltania.npc;

import java.util.UUID;

/** One configured NPC and its saved settings. */
public final class NpcSpec {
    public int id;
    public String stand;          // stand id
    public boolean random, reroll;
    public Side side = Side.ENEMY;
    public Skill skill = Skill.EXPERT;
    public boolean respawn = true;
    public net.minecraft.class_5321<net.minecraft.class_1937> dim = net.minecraft.class_1937.field_25179;
    public double x, y, z;
    public float yaw;
    public boolean persistent = true; // false = temporary NPC

    /** Arena this NPC belongs to. */
    public transient int arena;
    public transient NpcPlayer live;
    /**
     * -1 means no respawn is pending.
     */
    public transient int respawnAt = -1;
    public transient int removeCorpseAt = -1;
    public transient NpcPlayer corpse;

    /**
     * Name-based UUID built from "beltania-npc-" plus the id, so the same id yields the same UUID
     * every time, for example across restarts.
     */
    public UUID uuid() {
        return UUID.nameUUIDFromBytes(("beltania-npc-" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public net.minecraft.class_2487 save() {
        net.minecraft.class_2487 t = new net.minecraft.class_2487();
        t.method_10569("id", id);
        t.method_10582("stand", stand == null ? "" : stand);
        t.method_10556("random", random);
        t.method_10556("reroll", reroll);
        t.method_10582("side", side.name());
        t.method_10582("skill", skill.name());
        t.method_10556("respawn", respawn);
        t.method_10582("dim", dim.method_29177().toString());
        t.method_10549("x", x);
        t.method_10549("y", y);
        t.method_10549("z", z);
        t.method_10548("yaw", yaw);
        return t;
    }

    public static NpcSpec load(net.minecraft.class_2487 t) {
        NpcSpec s = new NpcSpec();
        s.id = t.method_10550("id");
        s.stand = t.method_10558("stand");
        s.random = t.method_10577("random");
        s.reroll = t.method_10577("reroll");
        Side side = Side.parse(t.method_10558("side"));
        // A side name or label that parse does not recognise falls back to ENEMY, matching the
        // field default.
        s.side = side == null ? Side.ENEMY : side;
        Skill sk = Skill.parse(t.method_10558("skill"));
        s.skill = sk == null ? Skill.EXPERT : sk;
        // A tag where method_10545 reports no "respawn" entry loads as true.
        s.respawn = !t.method_10545("respawn") || t.method_10577("respawn");
        net.minecraft.class_2960 d = net.minecraft.class_2960.method_12829(t.method_10558("dim"));
        // If the stored text does not parse, dim keeps its default.
        if (d != null) s.dim = net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41223, d);
        s.x = t.method_10574("x");
        s.y = t.method_10574("y");
        s.z = t.method_10574("z");
        s.yaw = t.method_10583("yaw");
        return s;
    }
}
