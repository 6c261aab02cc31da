/*
 * Builds the /stand command tree through Brigadier and turns each subcommand into calls on the
 * stand, NPC, team and config helpers. register attaches every branch to the dispatcher, while npc
 * builds the /stand npc branch separately and sends every argument depth of its spawn path into
 * npcSpawn, filling in defaults for what was left out. The dummy branch checks difficulty and then
 * delegates to spawnDummy, which builds and places the practice mob. Each executor returns 0 on a
 * refusal and otherwise 1 or the number of players or NPCs affected, which becomes the command's
 * result value.
 */
package com.beltania.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.beltania.config.ArenaConfig;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcOps;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.Side;
import com.beltania.npc.Sides;
import com.beltania.npc.Skill;
import com.beltania.stand.Kits;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.class_1267;
import net.minecraft.class_1299;
import net.minecraft.class_1576;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/**
 * /stand list / moves, give and clear for admins, a dummy to practise on, stamina/cooldown refill,
 * /stand team to put players on the arena colours, and /stand npc to spawn fighters.
 */
public final class StandCommand {
    private StandCommand() {}

    /**
     * list and moves carry no requires check, so any source may run them. Every other branch,
     * including the whole npc subtree, needs permission level 2.
     */
    public static void register(CommandDispatcher<class_2168> d) {
        d.register(class_2170.method_9247("stand")
                .then(class_2170.method_9247("list").executes(ctx -> {
                    // Kit ids are joined with ", ", so kits a, b and c print as "Stands: a, b, c".
                    // With no kits the message is just "Stands: ".
                    String names = Kits.all().stream().map(k -> k.id)
                            .collect(Collectors.joining(", "));
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Stands: " + names), false);
                    return 1;
                }))
                .then(class_2170.method_9247("moves").executes(ctx -> {
                    // method_9207 throws a command syntax error when the source is not a player,
                    // so this branch fails for console or command blocks before any kit lookup.
                    class_3222 p = ctx.getSource().method_9207();
                    StandKit kit = StandManager.kit(p);
                    if (kit == null) {
                        ctx.getSource().method_9213(class_2561.method_43470("You have no stand"));
                        return 0;
                    }
                    ctx.getSource().method_9226(() -> class_2561.method_43470("== " + kit.name + " - "
                            + kit.role + " ==\n" + kit.plan), false);
                    // Walks the slots in Slot.VALUES order and prints one feedback line for each
                    // slot the kit fills; empty slots are skipped without a placeholder.
                    for (Slot s : Slot.VALUES) {
                        Move m = kit.move(s);
                        if (m != null) {
                            // The slot suffix is added after a space only when it is non-empty:
                            // label X with suffix Y reads "[X Y]", and with an empty suffix it
                            // reads just "[X]".
                            String key = s.key.defaultLabel + (s.keySuffix.isEmpty() ? "" : " "
                                    + s.keySuffix);
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                    "[" + key + "] " + m.name + " - " + m.info), false);
                        }
                    }
                    return 1;
                }))
                .then(class_2170.method_9247("give").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .then(class_2170.method_9244("stand", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggestions come from the registered kits, but the executor
                                    // still rechecks the typed word because a client may send any
                                    // word.
                                    for (StandKit k : Kits.all()) b.suggest(k.id);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "stand");
                                    // An unknown id stops the command before any player is
                                    // touched, so a typo never half-applies.
                                    StandKit kit = Kits.get(id);
                                    if (kit == null) {
                                        ctx.getSource().method_9213(
                                                class_2561.method_43470("No stand called " + id));
                                        return 0;
                                    }
                                    Collection<class_3222> targets =
                                            class_2186.method_9312(ctx, "targets");
                                    // Every target gets the same kit object. The feedback passes
                                    // true so it is also broadcast to other operators.
                                    for (class_3222 p : targets) StandManager.setStand(p, kit);
                                    ctx.getSource().method_9226(() -> class_2561.method_43470("Gave "
                                            + kit.name + " to " + targets.size()
                                            + " player(s). /stand moves lists the kit"), true);
                                    // Returning the player count lets command blocks and execute
                                    // store read how many players were given the stand.
                                    return targets.size();
                                }))))
                .then(class_2170.method_9247("clear").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .executes(ctx -> {
                            Collection<class_3222> targets =
                                    class_2186.method_9312(ctx, "targets");
                            // Passing null as the kit takes the stand away from each target.
                            for (class_3222 p : targets) StandManager.setStand(p, null);
                            ctx.getSource().method_9226(() -> class_2561.method_43470("Cleared "
                                    + targets.size() + " player(s)"), true);
                            return targets.size();
                        })))
                .then(class_2170.method_9247("dummy").requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            class_3218 level = ctx.getSource().method_9225();
                            class_243 at = ctx.getSource().method_9222();
                            // With no rotation the look vector is zero, so the dummy lands exactly
                            // at the source position.
                            class_243 look =
                                    ctx.getSource().method_9210() == null ? class_243.field_1353
                                    : class_243.method_1034(ctx.getSource().method_9210());
                            // The Peaceful check runs before the entity is created. On refusal
                            // nothing is spawned and 0 is returned.
                            if (level.method_8407() == class_1267.field_5801) {
                                ctx.getSource().method_9213(class_2561.method_43470(
                                        "Training dummies are removed on Peaceful. Set "
                                        + "difficulty to Easy or higher (/difficulty easy)."));
                                return 0;
                            }
                            // Only the x and z parts of the look vector are scaled by 4, with a y
                            // offset of 0. A source at (10, 64, 10) facing along +z puts the dummy
                            // at (10, 64, 14).
                            class_1576 dummy =
                                    spawnDummy(level, at.method_1031(look.field_1352 * 4, 0, look.field_1350 * 4));
                            // A null dummy only changes the message; the result stays 1 either
                            // way.
                            ctx.getSource().method_9226(() -> class_2561.method_43470(dummy == null
                                    ? "Could not spawn"
                                    : "Training dummy spawned (40 HP)"), false);
                            return 1;
                        }))
                .then(class_2170.method_9247("charge").requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            // Requires a player source. A player without a stand runtime gets 0
                            // and no message at all.
                            class_3222 p = ctx.getSource().method_9207();
                            StandRuntime rt = StandManager.get(p);
                            if (rt == null) return 0;
                            // Stamina goes to the runtime's computed maximum, while the resource
                            // goes to the kit's fixed resourceMax. Every cooldown deadline is then
                            // set to 0 in place.
                            rt.stamina = rt.maxStamina();
                            rt.resource = rt.kit.resourceMax;
                            Arrays.fill(rt.cooldownUntil, 0);
                            ctx.getSource().method_9226(() -> class_2561.method_43470("Stamina, "
                                    + rt.kit.resourceName + " and cooldowns refilled"), false);
                            return 1;
                        }))
                .then(npc())
                .then(class_2170.method_9247("team").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .then(class_2170.method_9244("side", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // "none" is offered first because it takes a player off any
                                    // side. After it, only sides flagged as colours are suggested.
                                    b.suggest("none");
                                    for (Side sd : Side.VALUES)
                                        if (sd.colour()) b.suggest(sd.name().toLowerCase(
                                                Locale.ROOT));
                                    return b.buildFuture();
                                })
                        .executes(ctx -> {
                            Side side = Side.parse(StringArgumentType.getString(ctx, "side"));
                            // Side.parse yields null for unknown words. Of the parsed sides only
                            // NONE and colour sides pass, so any other side is refused with the
                            // list of valid teams.
                            if (side == null || !(side == Side.NONE || side.colour())) {
                                ctx.getSource().method_9213(class_2561.method_43470(
                                        "Teams: none, red, blue, green, yellow, orange, "
                                        + "purple, white, black"));
                                return 0;
                            }
                            Collection<class_3222> targets =
                                    class_2186.method_9312(ctx, "targets");
                            // Sides.assign is keyed by the player's name from method_5820 together
                            // with the server, not by the player object.
                            for (class_3222 p : targets)
                                Sides.assign(ctx.getSource().method_9211(), p.method_5820(),
                                        side);
                            ctx.getSource().method_9226(() -> class_2561.method_43470(targets.size()
                                    + " player(s) now on " + side.label), true);
                            return targets.size();
                        }))))
                .then(class_2170.method_9247("reload").requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            // The confirmation is broadcast to operators, and the result is always
                            // 1.
                            ArenaConfig.load();
                            ctx.getSource().method_9226(
                                    () -> class_2561.method_43470("Stand Arena config reloaded"), true);
                            return 1;
                        })));
    }

    /**
     * The permission check sits at the root of this branch, so spawn, list, remove, clear, pause
     * and resume all need level 2.
     */
    private static LiteralArgumentBuilder<class_2168> npc() {
        RequiredArgumentBuilder<class_2168, String> spawnStand =
                class_2170.method_9244("stand", StringArgumentType.word()).suggests((c, b) -> {
                    b.suggest("random");
                    for (StandKit k : Kits.all()) b.suggest(k.id);
                    return b.buildFuture();
                });
        RequiredArgumentBuilder<class_2168, String> side =
                class_2170.method_9244("side", StringArgumentType.word()).suggests((c, b) -> {
                    // NONE is left out of the side suggestions because npcSpawn rejects it.
                    for (Side s : Side.VALUES)
                        if (s != Side.NONE) b.suggest(s.name().toLowerCase(Locale.ROOT));
                    return b.buildFuture();
                });
        RequiredArgumentBuilder<class_2168, String> skill =
                class_2170.method_9244("skill", StringArgumentType.word()).suggests((c, b) -> {
                    for (Skill sk : Skill.values())
                        b.suggest(sk.name().toLowerCase(Locale.ROOT));
                    return b.buildFuture();
                });
        // Brigadier rejects counts outside 1 to 8 before npcSpawn runs, so npcSpawn makes no
        // further range check.
        RequiredArgumentBuilder<class_2168, Integer> count =
                class_2170.method_9244("count", IntegerArgumentType.integer(1, 8));
        // Each nested argument has its own executes, so any prefix of stand, side, skill and count
        // is a complete command. Omitted values reach npcSpawn as null or 1; "/stand npc spawn
        // random blue" passes side "blue", skill null and count 1.
        return class_2170.method_9247("npc").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("spawn")
                        .then(spawnStand
                        .executes(ctx -> npcSpawn(ctx, null, null, 1))
                        .then(side
                        .executes(ctx -> npcSpawn(ctx, StringArgumentType.getString(ctx, "side"),
                                null, 1))
                        .then(skill
                        .executes(ctx -> npcSpawn(ctx, StringArgumentType.getString(ctx, "side"),
                                StringArgumentType.getString(ctx, "skill"), 1))
                        .then(count
                        .executes(ctx -> npcSpawn(ctx, StringArgumentType.getString(ctx, "side"),
                                StringArgumentType.getString(ctx, "skill"),
                                IntegerArgumentType.getInteger(ctx, "count"))))))))
                .then(class_2170.method_9247("list").executes(ctx -> {
                    // The result is the number of description lines. An empty list prints a fixed
                    // message instead of a blank one.
                    List<String> lines = NpcOps.describe();
                    ctx.getSource().method_9226(() -> class_2561.method_43470(lines.isEmpty()
                            ? "No NPC stand users" : String.join("\n", lines)), false);
                    return lines.size();
                }))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).executes(ctx -> {
                            // The minimum of 1 rejects zero and negative ids during parsing. An id
                            // with no matching spec gets an error that points at /stand npc list.
                            NpcSpec spec = NpcManager.byId(IntegerArgumentType.getInteger(ctx, "id"));
                            if (spec == null) {
                                ctx.getSource().method_9213(class_2561.method_43470(
                                        "No NPC with that number (/stand npc list)"));
                                return 0;
                            }
                            NpcManager.remove(spec);
                            ctx.getSource().method_9226(() -> class_2561.method_43470("Removed NPC #"
                                    + spec.id), true);
                            return 1;
                        })))
                .then(class_2170.method_9247("clear").executes(ctx -> {
                    // The count is read before removeAll, so the message and the result report how
                    // many specs existed when clearing began.
                    int n = NpcManager.specs().size();
                    NpcManager.removeAll();
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Removed " + n
                            + " NPC(s)"), true);
                    return n;
                }))
                .then(class_2170.method_9247("pause").executes(ctx -> {
                    // Only sets the shared NpcManager.paused flag; this branch removes nothing.
                    NpcManager.paused = true;
                    ctx.getSource().method_9226(() -> class_2561.method_43470("NPCs paused"), true);
                    return 1;
                }))
                .then(class_2170.method_9247("resume").executes(ctx -> {
                    // Clearing the same flag undoes pause. Running either branch twice has no
                    // further effect.
                    NpcManager.paused = false;
                    ctx.getSource().method_9226(() -> class_2561.method_43470("NPCs fighting again"), true);
                    return 1;
                }));
    }

    /**
     * Validates stand, side and skill, then spawns through NpcOps.spawn around the calling player.
     * A non-player source throws at method_9207 before any check runs. Returns 0 on a rejection,
     * otherwise the count NpcOps reports.
     */
    private static int npcSpawn(CommandContext<class_2168> ctx,
            String sideName, String skillName, int count)
            throws CommandSyntaxException {
        class_3222 p = ctx.getSource().method_9207();
        String stand = StringArgumentType.getString(ctx, "stand");
        // "random" in any letter case skips the kit lookup; any other word must name a kit.
        if (!stand.equalsIgnoreCase("random") && Kits.get(stand) == null) {
            ctx.getSource().method_9213(class_2561.method_43470("No stand called " + stand
                    + " (/stand list)"));
            return 0;
        }
        // A missing side defaults to ENEMY and a missing skill to EXPERT. A supplied word that
        // does not parse becomes null and is refused below, and so is NONE.
        Side side = sideName == null ? Side.ENEMY : Side.parse(sideName);
        Skill skill = skillName == null ? Skill.EXPERT : Skill.parse(skillName);
        if (side == null || side == Side.NONE || skill == null) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "Side: ally, enemy, hostile or a colour. Skill: easy, normal, expert"));
            return 0;
        }
        // The reported count is whatever NpcOps.spawn returns, not the requested count.
        int made = NpcOps.spawn(p, stand, side, skill, count);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Spawned " + made
                + " NPC stand user(s)"), true);
        return made;
    }

    /**
     * Creates the dummy from its entity type and configures it fully before adding it to the
     * level. When the type yields no entity, null is returned and nothing is spawned.
     */
    public static class_1576 spawnDummy(class_3218 level, class_243 at) {
        class_1576 dummy = class_1299.field_6071.method_5883(level);
        if (dummy == null) return null;
        // Places the dummy at the exact position with yaw 180 and pitch 0.
        dummy.method_5808(at.field_1352, at.field_1351, at.field_1350, 180f, 0f);
        // The base values held in speed and follow are set to 0. Each attribute is null-checked
        // because the entity may lack it.
        var speed = dummy.method_5996(class_5134.field_23719);
        if (speed != null) speed.method_6192(0.0);
        var follow = dummy.method_5996(class_5134.field_23717);
        if (follow != null) follow.method_6192(0.0);
        dummy.method_5971();
        dummy.method_5803(true);
        dummy.method_5665(class_2561.method_43470("Training Dummy"));
        // The "beltania_dummy" command tag lets selectors such as @e[tag=beltania_dummy] pick out
        // dummies.
        dummy.method_5780("beltania_dummy");
        dummy.method_5880(true);
        // The max-health base is raised to 40 before health is set, because health is capped at
        // the current maximum. In the other order the dummy would be left at its default maximum.
        var hp = dummy.method_5996(class_5134.field_23716);
        if (hp != null) hp.method_6192(40.0);
        dummy.method_6033(40.0f);
        level.method_8649(dummy);
        return dummy;
    }
}
