package com.beltania.npc;

import com.mojang.authlib.GameProfile;
import com.beltania.BeltaNia;
import com.beltania.battle.BattleGuard;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.class_8792;
import net.minecraft.class_9812;
import net.minecraft.server.MinecraftServer;

/** Owns every {@link NpcSpec}: creation, spawning, despawning, death cycle, persistence. */
public final class NpcManager {
    private NpcManager() {
    }

    /** All NPCs in the arena. */
    private static final List<NpcSpec> SPECS = new ArrayList<>();
    /** A small stack of deleted NPCs, newest first, for undo. */
    private static final Deque<NpcSpec> REMOVED = new ArrayDeque<>();
    private static final Random RNG = new Random();
    private static int nextId = 1;
    private static MinecraftServer server;
    private static Roster roster;

    /** Where one side's fighters stand or respawn: a point in a dimension and a facing angle. */
    public record SpawnPoint(class_5321<class_1937> dim,
                             double x, double y, double z, float yaw) {
    }

    private static final EnumMap<Side, SpawnPoint> SPAWNS = new EnumMap<>(Side.class);

    public static Map<Side, SpawnPoint> spawnPoints() {
        return SPAWNS;
    }

    public static void setSpawn(Side side, class_3218 world,
                                class_243 at, float yaw) {
        SPAWNS.put(side, new SpawnPoint(world.method_27983(), at.field_1352, at.field_1351, at.field_1350, yaw));
        dirty();
    }

    public static void clearSpawn(Side side) {
        SPAWNS.remove(side);
        dirty();
    }

    /**
     * Where {@code spec} stands: its side's spawn point, or a ground point around it,
     * spread so a team doesn't stack on one block. {@code null} if its side has no
     * usable spawn point.
     */
    static class_243 placeFor(NpcSpec spec,
                              class_3218[] levelOut) {
        SpawnPoint sp = SPAWNS.get(spec.side);
        if (sp == null || server == null) {
            return null;
        }
        class_3218 level = server.method_3847(sp.dim());
        if (level == null) {
            return null;
        }
        // The level goes out through a one-slot array so the caller learns which dimension to
        // teleport into alongside the point.
        levelOut[0] = level;

        // spread fighters around the spawn so they don't stand on one block
        int k = 0;
        // k counts same-side records listed before this one, so the first fighter of a side gets 0
        // and stands on the exact spawn point.
        for (NpcSpec s : SPECS) {
            if (s == spec) {
                break;
            }
            if (s.side == spec.side) {
                k++;
            }
        }
        class_243 centre = new class_243(sp.x(), sp.y(), sp.z());
        if (k == 0) {
            return centre;
        }
        // Successive k step round by about 137.5 degrees while the radius grows with sqrt(k), e.g.
        // k=1 gives radius 2.15 and k=4 gives 2.7, so bodies fan out without lining up.
        double angle = k * 2.39996; // golden-angle spread
        double radius = 1.6 + 0.55 * Math.sqrt(k);
        class_243 want = centre.method_1031(
                Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
        class_243 ok = NpcOps.ground(level, want);
        // If no standable ground is near the spread point, the fighter falls back to the centre
        // rather than being dropped mid-air.
        return ok != null ? ok : centre;
    }

    /** Put a freshly-spawned/respawned real player at their side's spawn point. */
    public static void onPlayerRespawn(class_3222 p) {
        // NPC bodies are placed by spawn() itself; only real players are moved here.
        if (p instanceof NpcPlayer) {
            return;
        }
        Side side = Sides.of(p);
        SpawnPoint sp = SPAWNS.get(side);
        if (sp == null) {
            return; // no spawn set - leave them where vanilla put them
        }
        class_3218 level = p.field_13995.method_3847(sp.dim());
        if (level == null) {
            return;
        }
        p.method_14251(level, sp.x(), sp.y(), sp.z(), sp.yaw(), 0.0F);
    }

    /** Chunks held loaded around each NPC so it stays alive and ticking off-screen. */
    private static final class_3230<Integer> NPC_TICKET =
            class_3230.method_20628("beltania_npc", Integer::compare, 60);

    /** Server ticks a corpse lingers before it's removed. (1.5s) */
    public static final int CORPSE_TICKS = 30;
    /** Server ticks before a dead NPC comes back. (5s) */
    public static final int RESPAWN_TICKS = 100;

    // ---- accessors ----------------------------------------------------------

    public static List<NpcSpec> specs() {
        return SPECS;
    }

    // ---- lifecycle ----------------------------------------------------------

    public static boolean canUndo() {
        return !REMOVED.isEmpty();
    }

    public static void onServerStarted(MinecraftServer s) {
        server = s;
        // Load fills SPECS and SPAWNS as a side effect, so they must be emptied before the saved
        // data is fetched or records would double up.
        SPECS.clear();
        SPAWNS.clear();
        REMOVED.clear();
        paused = false;
        nextId = 1;
        // Fetching the saved data runs Roster.load on a fresh world state, which adds the saved
        // records to SPECS.
        roster = s.method_30002().method_17983()
                .method_17924(new class_18.class_8645<>(Roster::new, Roster::load, null), "beltania_npcs");
        // every saved record stands up again a couple of seconds after the server starts
        for (NpcSpec spec : SPECS) {
            // 40 ticks is two seconds; records loaded above have no body yet and tick() spawns
            // them once this passes.
            spec.respawnAt = StandManager.now() + 40;
        }
    }

    public static void onServerStopping(MinecraftServer s) {
        for (NpcSpec spec : SPECS) {
            if (spec.live != null) {despawn(spec.live);}
            if (spec.corpse != null) {despawn(spec.corpse);}
            spec.corpse = null;
            spec.live = null;
        }
        // Marks the roster dirty so the final save still writes records whose bodies were just
        // taken down.
        dirty();
        server = null;
    }

    // ---- ticking ------------------------------------------------------------

    public static void tick(MinecraftServer s) {
        if (server == null) {
            return;
        }
        int now = StandManager.now();

        // once a second, keep the chunks around each standing NPC loaded and
        // refresh its position in the chunk manager
        if (now % 20 == 0) {
            for (NpcSpec spec : SPECS) {
                NpcPlayer p = spec.live;
                if (p != null && !p.method_31481()) {
                    p.method_51469().method_14178().method_17297(NPC_TICKET,
                            new class_1923(p.method_24515()), 3, p.method_5628());
                    p.method_51469().method_14178().method_14096(p);
                }
            }
        }

        // snapshot - despawning mutates the list
        for (NpcSpec spec : new ArrayList<>(SPECS)) {
            // a finished corpse vanishes; non-respawning NPCs are gone for good
            if (spec.corpse != null && now >= spec.removeCorpseAt) {
                despawn(spec.corpse);
                spec.corpse = null;
                if (!spec.respawn) {
                    SPECS.remove(spec);
                    dirty();
                }
            }
            // a body that left the world without dying comes back on the respawn timer
            if (spec.live != null && spec.live.method_31481() && spec.live.method_5805()) {
                StandManager.onLogout(spec.live);
                spec.live = null;
                spec.respawnAt = now + RESPAWN_TICKS;
            }
            // respawnAt of -1 means no respawn is pending; it is reset before spawning so a failed
            // spawn isn't retried every tick.
            if (spec.live == null && spec.corpse == null && spec.respawnAt >= 0
                    && now >= spec.respawnAt) {
                spec.respawnAt = -1;
                spawn(spec);
            }
        }
    }

    // ---- creation -----------------------------------------------------------

    /**
     * Create an NPC at {@code pos}, facing {@code yaw}. {@code standId} may be a
     * stand id or {@code "random"}; {@code side} {@code NONE}/null means enemy.
     */
    public static NpcSpec create(class_3218 level,
                                 class_243 pos, float yaw, String standId, Side side, Skill skill, boolean persistent) {
        return create(level, pos, yaw, standId, side, skill, persistent, false);
    }

    public static NpcSpec create(class_3218 level,
                                 class_243 pos, float yaw, String standId, Side side, Skill skill,
                                 boolean persistent, boolean reroll) {
        // "#random" is accepted here but not in update(), where only "random" counts.
        boolean random = standId == null || standId.equalsIgnoreCase("random") || standId.equals("#random");
        if (!random && Kits.get(standId) == null) {
            return null;
        }
        NpcSpec spec = new NpcSpec();
        // Ids only grow; Roster.load bumps nextId past every saved id so a profile uuid derived
        // from the id isn't reused.
        spec.id = nextId++;
        spec.random = random;
        // Rerolling only applies to random NPCs; a fixed stand never changes on death.
        spec.reroll = random && reroll;
        spec.stand = random ? rollStand() : standId;
        spec.side = side == null || side == Side.NONE ? Side.ENEMY : side;
        spec.skill = skill == null ? Skill.EXPERT : skill;
        spec.dim = level.method_27983();
        spec.x = pos.field_1352;
        spec.y = pos.field_1351;
        spec.z = pos.field_1350;
        spec.yaw = yaw;
        spec.persistent = persistent;
        SPECS.add(spec);
        spawn(spec);
        dirty();
        return spec;
    }

    public static String rollStand() {
        List<StandKit> all = Kits.stands();
        // Throws if no stands are registered, since nextInt needs a positive bound.
        return all.get(RNG.nextInt(all.size())).id;
    }

    public static NpcSpec byId(int id) {
        for (NpcSpec s : SPECS) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** Announce a NPC's leave only if it's a one-off ghost (not a respawning arena fighter). Suppressed in a fight. */
    public static boolean announceLeave(NpcPlayer p) {
        if (BattleGuard.active) return false;
        NpcSpec spec = p.spec;
        // A spec no longer in SPECS has been deleted, so its body leaving is a real departure
        // worth announcing.
        return spec == null || !SPECS.contains(spec) || !spec.respawn;
    }

    /** The spec behind an NPC entity, or null for a real player. */
    public static NpcSpec specOf(class_3222 p) {
        return p instanceof NpcPlayer n ? n.spec : null;
    }

    // ---- edit ---------------------------------------------------------------

    /** Delete an NPC - the body vanishes and its record is dropped. Persistent NPCs keep an undo. */
    public static void remove(NpcSpec spec) {
        // The SPECS.remove result guards against removing the same record twice and pushing it
        // onto the undo stack twice.
        if (spec == null || !SPECS.remove(spec)) {
            return;
        }
        takeDown(spec);
        if (spec.persistent) {
            REMOVED.push(spec);
            // Keeps at most 32 undo entries, dropping the oldest.
            while (REMOVED.size() > 32) {
                REMOVED.removeLast();
            }
        }
        dirty();
    }

    public static void removeAll() {
        for (NpcSpec spec : new ArrayList<>(SPECS)) {
            remove(spec);
        }
    }

    /** Undo the most recent NPC removal, putting that NPC back. */
    public static NpcSpec undo() {
        NpcSpec spec = REMOVED.poll();
        if (spec == null) {
            return null;
        }
        SPECS.add(spec);
        // Clears any stale timer so tick() doesn't spawn a second body on top of the one made
        // here.
        spec.respawnAt = -1;
        spawn(spec);
        dirty();
        return spec;
    }

    public static void setReroll(NpcSpec spec, boolean on) {
        spec.reroll = on;
        dirty();
    }

    public static void update(NpcSpec spec, String standId, Side side, Skill skill, Boolean respawn) {
        if (standId != null) {
            boolean random = standId.equalsIgnoreCase("random");
            if (!random && Kits.get(standId) == null) {
                return;
            }
            spec.random = random;
            spec.stand = random ? rollStand() : standId;
        }
        if (side != null && side != Side.NONE) {
            spec.side = side;
        }
        if (skill != null) {
            spec.skill = skill;
        }
        if (respawn != null) {
            spec.respawn = respawn;
        }
        if (spec.live != null) {
            // Stand and skill are fixed when the body is built, so it is rebuilt at its current
            // spot and facing; the stored position is updated so a fallback spawn uses it.
            if (standId != null || skill != null) {
                // the body can't change its stand or skill, so swap it out in place
                class_243 at = spec.live.method_19538();
                float yaw = spec.live.method_36454();
                takeDown(spec);
                spec.x = at.field_1352;
                spec.y = at.field_1351;
                spec.z = at.field_1350;
                spec.yaw = yaw;
                spawn(spec);
            } else {
                // only side or respawn changed: re-side the body in place
                Sides.assign(server, spec.live.method_5820(), spec.side);
                spec.live.brain.forgetTarget();
            }
        }
        dirty();
    }

    /** Remove the body and any corpse; the spec carries on with its respawn timer cleared. */
    private static void takeDown(NpcSpec spec) {
        if (spec.live != null) {
            despawn(spec.live);
        }
        if (spec.corpse != null) {
            despawn(spec.corpse);
        }
        spec.corpse = null;
        spec.live = null;
        spec.respawnAt = -1;
    }

    // ---- spawning / despawning ----------------------------------------------

    /** Spawn the fighter for a record. Called on create and on respawn. */
    public static NpcPlayer spawn(NpcSpec spec) {
        if (server == null) {
            // spawn() may run before onServerStarted, e.g. from create during startup.
            server = StandManager.server();
        }
        if (server == null) {
            return null;
        }
        class_3218 level = server.method_3847(spec.dim);
        if (level == null) {
            level = server.method_30002();
        }
        StandKit kit = Kits.get(spec.stand);
        // If rolling also yields an unknown id, kit stays null and name() will fail.
        if (kit == null) { // stand removed since it was saved - roll a new one
            spec.stand = rollStand();
            kit = Kits.get(spec.stand);
        }
        // The profile uuid comes from the record, so every respawn of one NPC reuses the same
        // identity.
        GameProfile profile = new GameProfile(spec.uuid(), name(spec, kit));
        // a leftover ghost with the same profile would block the join
        class_3222 stale =
                server.method_3760().method_14602(profile.getId());
        // A player list can hold only one entry per uuid.
        if (stale != null) {
            despawn(stale);
        }
        NpcPlayer p = new NpcPlayer(server, level, profile, spec);
        try {
            server.method_3760().method_14570(
                    new NpcConnection(),
                    p,
                    new class_8792(
                            profile, 0, p.method_53823(), false));
        } catch (RuntimeException e) {
            BeltaNia.LOGGER.error("Could not spawn NPC {}", profile.getName(), e);
            return null;
        }

        // Forces survival mode after joining so the fighter can take damage.
        p.method_7336(class_1934.field_9215);
        // stand where their side points, not wherever the command was run from
        class_3218[] at = new class_3218[]{level};
        // placeFor writes the chosen level into at[0], which may differ from the record's own
        // dimension.
        class_243 team = placeFor(spec, at);
        if (team != null) {
            SpawnPoint sp = SPAWNS.get(spec.side);
            // sp cannot be null here: placeFor only returns a point when the side has a spawn
            // point.
            p.method_14251(at[0], team.field_1352, team.field_1351, team.field_1350, sp.yaw(), 0.0F);
            p.method_5847(sp.yaw());
        } else {
            p.method_14251(level, spec.x, spec.y, spec.z, spec.yaw, 0.0F);
            p.method_5847(spec.yaw);
        }
        // Starts every body at full health.
        p.method_6033(p.method_6063());
        noSpawnProtection(p);
        // refresh its position in the chunk manager after the teleport
        p.method_51469().method_14178().method_14096(p);
        // keep its chunks loaded
        p.method_51469().method_14178().method_17297(NPC_TICKET,
                new class_1923(p.method_24515()), 3, p.method_5628());
        // Team membership is by name, so it is set after the join when the name is final.
        Sides.assign(server, p.method_5820(), spec.side);
        StandManager.setStand(p, kit);
        spec.live = p;
        return p;
    }

    /** Called the moment an NPC dies. */
    static void onDeath(NpcPlayer p) {
        NpcSpec spec = p.spec;
        // Only the current live body counts; a death from an old or replaced body is ignored.
        if (spec.live != p) {
            return;
        }
        int now = StandManager.now();
        spec.live = null;
        spec.corpse = p;
        spec.removeCorpseAt = now + CORPSE_TICKS;
        // A non-respawning NPC keeps -1 and its record is dropped once the corpse is cleared.
        spec.respawnAt = spec.respawn ? now + RESPAWN_TICKS : -1;
        if (spec.respawn && spec.random && spec.reroll) {
            spec.stand = rollStand(); // next body might be someone else
        }
    }

    private static void despawn(class_3222 p) {
        StandManager.onLogout(p);
        if (server == null) {
            return;
        }
        // clear the team before removing
        Sides.assign(server, p.method_5820(), Side.NONE);
        // Only disconnect if the list still holds this exact entity; a newer body with the same
        // uuid must not be kicked.
        if (server.method_3760().method_14602(p.method_5667()) == p) {
            // a clean disconnect first; if that fails, drop it from the player list directly
            try {
                p.field_13987.method_10839(new class_9812(
                        class_2561.method_43470("NPC removed")));
            } catch (RuntimeException e) {
                if (!warnedDisconnect) {
                    warnedDisconnect = true;
                    BeltaNia.LOGGER.warn("NPC disconnect failed, removing it directly", e);
                }
                // The failed disconnect may already have removed the player, so the list is
                // checked again.
                if (server.method_3760().method_14602(p.method_5667()) == p) {
                    server.method_3760().method_14611(p);
                }
            }
        }
        // Runs even when the player wasn't in the list, so the fake connection's addon is always
        // told.
        endNetworking(p);
    }

    /** Cached reflective handle on the spawn invulnerability timer. Forcing it to zero lets a
     *  freshly spawned fighter take hits straight away; if the field can't be found the
     *  vanilla timer simply stays. */
    private static Field spawnInvulnerable;

    private static void noSpawnProtection(class_3222 p) {
        try {
            if (spawnInvulnerable == null) {
                spawnInvulnerable = class_3222.class
                        .getDeclaredField("spawnInvulnerableTime");
                spawnInvulnerable.setAccessible(true);
            }
            spawnInvulnerable.setInt(p, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // never let an invulnerability tweak break the actual spawn
        }
    }

    private static boolean warnedDisconnect;

    /** Tell the networking addon attached to the fake connection that it disconnected.
     *  Done by reflection, so it stays best-effort. */
    private static void endNetworking(class_3222 p) {
        try {
            Object addon = ((Object) p.field_13987).getClass().getMethod("getAddon").invoke(p.field_13987);
            if (addon != null) {
                addon.getClass().getMethod("handleDisconnect").invoke(addon);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // NPC disconnect must stay best-effort if a dependency API drifts
        }
    }

    /** Profile name: the stand's name in letters and digits, followed by the id,
     *  truncated so the whole stays within 16 characters. */
    static String name(NpcSpec spec, StandKit kit) {
        String idDigits = String.valueOf(spec.id);
        String base = kit.name.replaceAll("[^A-Za-z0-9]", "");
        // The 16-character limit is the Minecraft profile name limit; for id 123 and "Star
        // Platinum" the base becomes "StarPlatinum" and the name "StarPlatinum123".
        int maxBase = 16 - idDigits.length();
        if (base.length() > maxBase) {
            base = base.substring(0, maxBase);
        }
        return base + idDigits;
    }

    // ---- persistence -------------------------------------------------------

    private static void dirty() {
        if (roster != null) {
            roster.method_80();
        }
    }

    /** Saved data holding the persistent NPCs, the side spawn points and the next id. */
    static final class Roster extends class_18 {
        public class_2487 method_75(class_2487 tag, class_7225.class_7874 provider) {
            class_2499 list = new class_2499();
            for (NpcSpec s : SPECS) {
                // Only persistent records are saved; others are lost at restart.
                if (s.persistent) {
                    list.add(s.save());
                }
            }
            tag.method_10566("npcs", list);
            class_2487 spawns = new class_2487();
            for (Map.Entry<Side, SpawnPoint> e : SPAWNS.entrySet()) {
                class_2487 t = new class_2487();
                t.method_10582("dim", e.getValue().dim().method_29177().toString());
                t.method_10549("x", e.getValue().x());
                t.method_10549("y", e.getValue().y());
                t.method_10549("z", e.getValue().z());
                t.method_10548("yaw", e.getValue().yaw());
                spawns.method_10566(e.getKey().name(), t);
            }
            tag.method_10566("spawns", spawns);
            tag.method_10569("next", nextId);
            return tag;
        }

        static Roster load(class_2487 tag, class_7225.class_7874 provider) {
            class_2499 list = tag.method_10554("npcs", 10);
            for (int i = 0; i < list.size(); i++) {
                SPECS.add(NpcSpec.load(list.method_10602(i)));
            }
            // A missing "next" tag reads 0, so the floor of 1 keeps ids starting at 1.
            nextId = Math.max(1, tag.method_10550("next"));
            class_2487 spawns = tag.method_10562("spawns");
            for (String key : spawns.method_10541()) {
                Side side = Side.parse(key);
                class_2487 t = spawns.method_10562(key);
                class_2960 dimId =
                        class_2960.method_12829(t.method_10558("dim"));
                // Entries with an unknown side name or malformed dimension id are skipped rather
                // than failing the load.
                if (side != null && dimId != null) {
                    SPAWNS.put(side, new SpawnPoint(
                            class_5321.method_29179(
                                    class_7924.field_41223, dimId),
                            t.method_10574("x"), t.method_10574("y"),
                            t.method_10574("z"), t.method_10583("yaw")));
                }
            }
            // never reissue an id, even after deletions
            for (NpcSpec s : SPECS) {
                nextId = Math.max(nextId, s.id + 1);
            }
            return new Roster();
        }
    }

    /** Pause flag, toggled from the editor and reported in the roster. */
    public static boolean paused;

}
