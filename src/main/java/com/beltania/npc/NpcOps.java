package com.beltania.npc;

import com.beltania.net.Payloads;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

/**
 * Server-side handling of one NPC request from an operator's editor. Everything
 * here re-checks permission itself - the packet can come from anyone.
 */
public final class NpcOps {
    private NpcOps() {
    }

    /** Most NPCs the arena holds. */
    public static final int MAX_NPCS = 32;

    public static boolean allowed(class_3222 p) {
        return p.method_7337() || p.method_5687(2);
    }

    public static void request(class_3222 p, Payloads.NpcRequest r) {
        // NPCs never get to run the editor - and must not be allowed to change it
        if (p instanceof NpcPlayer) {
            return;
        }
        if (!allowed(p)) {
            p.method_7353(class_2561.method_43470("Setting up NPC fights needs creative mode"), true);
            return;
        }
        switch (r.op()) {
            case "spawn" -> {
                List<String> opts = Arrays.asList(r.d().split(","));
                // Count is clamped to 1 through 8 whatever the client sends.
                int made = spawn(p, r.a(), Side.parse(r.b()), Skill.parse(r.c()),
                        Math.max(1, Math.min(8, r.n())), opts.contains("reroll"), !opts.contains("stay"));
                if (made == 0) {
                    // say why nothing was placed
                    String why = NpcManager.specs().size() >= 32
                            ? "the arena is full (32)" : "no room in front of you";
                    p.method_7353(class_2561.method_43470("Couldn't place them here - " + why), true);
                }
            }
            case "set" -> {
                NpcSpec s = NpcManager.byId(r.n());
                if (s != null) {
                    NpcManager.update(s, r.a().isEmpty() ? null : r.a(),
                            Side.parse(r.b()), Skill.parse(r.c()), null);
                }
            }
            case "respawn" -> {
                NpcSpec s = NpcManager.byId(r.n());
                if (s != null) {
                    NpcManager.update(s, null, null, null, "on".equals(r.a()));
                }
            }
            case "reroll" -> {
                NpcSpec s = NpcManager.byId(r.n());
                if (s != null) {
                    NpcManager.setReroll(s, "on".equals(r.a()));
                }
            }
            case "spawnpoint" -> {
                // a side's stand point and facing, taken from where the operator stands
                Side side = Side.parse(r.a());
                if (side == null || side == Side.NONE) {
                    break;
                }
                if ("clear".equals(r.b())) {
                    NpcManager.clearSpawn(side);
                } else {
                    NpcManager.setSpawn(side, p.method_51469(), p.method_19538(), p.method_36454());
                    p.method_7353(class_2561.method_43470(side.label + " spawn point set here"), true);
                }
            }
            case "remove" -> NpcManager.remove(NpcManager.byId(r.n()));
            case "undo" -> NpcManager.undo();
            case "clear" -> NpcManager.removeAll();
            case "pause" -> NpcManager.paused = "on".equals(r.a());
            case "team" -> {
                // re-side a real player
                class_3222 who =
                        p.field_13995.method_3760().method_14566(r.a());
                Side side = Side.parse(r.b());
                if (who != null && !(who instanceof NpcPlayer) && side != null
                        && (side == Side.NONE || side.colour())) {
                    Sides.assign(p.field_13995, who.method_5820(), side);
                }
            }
            default -> { }
        }
        // Sent for every op, including unknown ones, so the editor always re-syncs.
        sendRoster(p); // send the updated roster back so the editor re-syncs
    }

    /**
     * Spawn up to {@code count} NPCs in a line six blocks ahead of the player, on the
     * ground, facing back at the player. Returns how many actually got spawned.
     */
    public static int spawn(class_3222 p,
                            String stand, Side side, Skill skill, int count) {
        return spawn(p, stand, side, skill, count, false);
    }

    public static int spawn(class_3222 p,
                            String stand, Side side, Skill skill, int count, boolean reroll) {
        return spawn(p, stand, side, skill, count, reroll, true);
    }

    public static int spawn(class_3222 p,
                            String stand, Side side, Skill skill, int count, boolean reroll, boolean respawn) {
        class_3218 level = p.method_51469();
        class_243 look = p.method_5720().method_18805(1.0, 0.0, 1.0);
        // Looking almost straight up or down leaves no usable horizontal direction, so due south
        // (+z) is used.
        if (look.method_1027() < 1.0E-4) {
            look = new class_243(0.0, 0.0, 1.0);
        }
        look = look.method_1029();
        // A horizontal vector at right angles to look, used to lay the NPCs side by side.
        class_243 across = new class_243(-look.field_1350, 0.0, look.field_1352);
        // six blocks ahead along the horizontal look direction
        class_243 centre = p.method_19538().method_1019(look.method_1021(6.0));

        int made = 0;
        // Stops early once the arena holds MAX_NPCS, so fewer than count may be made.
        for (int i = 0; i < count && NpcManager.specs().size() < MAX_NPCS; i++) {
            // Offsets are centred on the line, 2.2 blocks apart; for count 3 they are -2.2, 0 and
            // 2.2.
            double off = (i - (count - 1) / 2.0) * 2.2;
            class_243 at = ground(level, centre.method_1019(across.method_1021(off)));
            if (at == null && NpcManager.spawnPoints().containsKey(side)) {
                // a side with a spawn point is moved there when it spawns,
                // so the player's own spot will do
                at = p.method_19538();
            }
            if (at == null) {
                continue;
            }
            // face the player
            class_243 d = p.method_19538().method_1020(at);
            // atan2 of dz, dx in radians times 180/pi, minus 90, converts to Minecraft yaw where 0
            // faces +z.
            float yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352)
                    * 57.2957763671875) - 90.0F;
            NpcSpec created = NpcManager.create(level, at, yaw,
                    stand == null || stand.isEmpty() ? "random" : stand, side, skill, true, reroll);
            if (created != null) {
                if (!respawn) {
                    // create() always spawns a respawning NPC, so respawn is switched off
                    // afterwards.
                    NpcManager.update(created, null, null, null, false);
                }
                made++;
            }
        }
        return made;
    }

    static class_243 ground(class_3218 level, class_243 v) {
        class_2338 base = class_2338.method_49638(v);
        // walk down from three above to eight below to the first standable spot -
        // solid floor, feet and head clear, no fluid - keeping the horizontal position
        for (int dy = 3; dy >= -8; dy--) {
            class_2338 feet = base.method_10086(dy);
            class_2338 floor = feet.method_10074();
            if (!level.method_8320(floor).method_26220(level, floor).method_1110()
                    && level.method_8320(feet).method_26220(level, feet).method_1110()
                    && level.method_8320(feet.method_10084()).method_26220(level, feet.method_10084()).method_1110()
                    && level.method_8316(feet).method_15769()) {
                return new class_243(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
            }
        }
        return null;
    }

    /**
     * Push the roster to one client: real players, NPCs and the sides that have a
     * spawn point.
     */
    public static void sendRoster(class_3222 to) {
        ServerPlayNetworking.send(to, roster(to));
    }

    static Payloads.NpcRoster roster(class_3222 viewer) {
        List<String> lines = new ArrayList<>();
        // real players first; NPCs are listed from their specs below
        for (class_3222 pl
                : viewer.field_13995.method_3760().method_14571()) {
            if (pl instanceof NpcPlayer) {
                continue;
            }
            lines.add("P|" + pl.method_5820() + "|" + Sides.of(pl).name()
                    + "|" + (pl == viewer ? "1" : "0"));
        }
        for (NpcSpec s : NpcManager.specs()) {
            StandKit kit = Kits.get(s.stand);
            NpcPlayer live = s.live;
            // A down NPC has no entity, so its name is rebuilt the way spawn() would build it.
            String name = live != null ? live.method_5820()
                    : kit == null ? "NPC" + s.id : NpcManager.name(s, kit);
            float hp = live != null ? live.method_6032() : 0.0F;
            // 20 is the default when there is no body to read max health from.
            float max = live != null ? live.method_6063() : 20.0F;
            lines.add("N|" + s.id + "|" + name + "|" + s.stand + "|" + s.side.name()
                    + "|" + s.skill.name() + "|" + (live != null ? "1" : "0")
                    + "|" + Math.round(hp) + "|" + Math.round(max)
                    + "|" + (s.respawn ? "1" : "0") + "|" + (s.random ? "1" : "0") + "|" + (s.reroll ? "1" : "0"));
        }
        // sides that have a spawn point
        for (Side side : NpcManager.spawnPoints().keySet()) {
            lines.add("S|" + side.name());
        }
        return new Payloads.NpcRoster(NpcManager.paused, NpcManager.canUndo(), lines);
    }

    /** The NPC list as plain text lines. */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (NpcSpec s : NpcManager.specs()) {
            StandKit kit = Kits.get(s.stand);
            out.add("#" + s.id + " " + (kit == null ? s.stand : kit.name)
                    + (s.random ? " (random)" : "") + " - " + s.side.label + ", " + s.skill.label
                    + (s.live == null ? " - down" : " - " + Math.round(s.live.method_6032()) + " HP"));
        }
        return out;
    }

    static int now() {
        return StandManager.now();
    }
}
