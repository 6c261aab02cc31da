/*
 * Sets up the mod at startup. It loads the config and registers content, then registers ten
 * client-bound and four server-bound payload types and sends each server-bound one to its stand,
 * breathing, equip or NPC handler. The rest of the method hooks Fabric server events into the
 * stand, time-field and NPC systems: ticks, entity loading, joins, logouts, attacks, item use,
 * deaths, respawns, dimension changes and server shutdown. Together these keep each player's stand
 * state and view of time fields in step with the server.
 */
package com.beltania;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Status;
import com.beltania.command.StandCommand;
import com.beltania.config.ArenaConfig;
import com.beltania.kits.styles.HamonTraining;
import com.beltania.kits.styles.Styles;
import com.beltania.net.Payloads;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcOps;
import com.beltania.registry.ArrowLoot;
import com.beltania.registry.ModBlocks;
import com.beltania.registry.ModEntities;
import com.beltania.registry.ModItems;
import com.beltania.registry.ModSounds;
import com.beltania.stand.Kits;
import com.beltania.stand.StandData;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeFields;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeltaNia implements ModInitializer {
    public static final String MOD_ID = "beltania";
    public static final Logger LOGGER = LoggerFactory.getLogger("Stand Arena");

    /**
     * Builds an identifier in the mod's own namespace, so id("arena") names "beltania:arena".
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        ArenaConfig.load();
        ModSounds.init();
        ModBlocks.init();
        ModEntities.init();
        ModItems.init();
        Kits.init();

        // Networking
        PayloadTypeRegistry.playS2C().register(Payloads.TimeFieldSync.TYPE, Payloads.TimeFieldSync.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.TimeFieldRemove.TYPE, Payloads.TimeFieldRemove.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.StandState.TYPE, Payloads.StandState.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.PublicState.TYPE, Payloads.PublicState.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Reveal.TYPE, Payloads.Reveal.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Intel.TYPE, Payloads.Intel.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Cue.TYPE, Payloads.Cue.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Tag.TYPE, Payloads.Tag.CODEC);
        PayloadTypeRegistry.playS2C().register(Payloads.Motion.TYPE, Payloads.Motion.CODEC);

        PayloadTypeRegistry.playC2S().register(Payloads.StandInput.TYPE, Payloads.StandInput.CODEC);
        PayloadTypeRegistry.playC2S().register(Payloads.BreathInput.TYPE, Payloads.BreathInput.CODEC);
        PayloadTypeRegistry.playC2S().register(Payloads.EquipRequest.TYPE, Payloads.EquipRequest.CODEC);
        PayloadTypeRegistry.playC2S().register(Payloads.NpcRequest.TYPE, Payloads.NpcRequest.CODEC);
        // NpcRoster is listed among the server-bound registrations but is registered as
        // client-bound, so the server sends it and no receiver is set up for it here.
        PayloadTypeRegistry.playS2C().register(Payloads.NpcRoster.TYPE, Payloads.NpcRoster.CODEC);
        // Each receiver gets the sending player from the context and passes it, with the decoded
        // payload fields, to a static handler.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.NpcRequest.TYPE,
                (payload, context) -> NpcOps.request(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.EquipRequest.TYPE,
                (payload, context) -> StandManager.equipRequest(context.player(), payload.standId()));
        StandData.init();
        ArrowLoot.init();
        Styles.init();
        ServerPlayNetworking.registerGlobalReceiver(Payloads.BreathInput.TYPE,
                (payload, context) -> HamonTraining.setBreath(context.player(), payload.pressed()));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.StandInput.TYPE,
                (payload, context) -> StandManager.handleInput(context.player(), payload.key(), payload.pressed()));

        // Tick
        ServerTickEvents.END_WORLD_TICK.register(TimeEngine::tick);
        // TimeEngine runs at the end of each world's tick, once per dimension, while StandManager
        // ticks once per server tick across all worlds.
        ServerTickEvents.END_SERVER_TICK.register(StandManager::tick);

        // Entity loading and world unloading
        ServerEntityEvents.ENTITY_LOAD.register(TimeEngine::onEntityLoad);
        // Listeners on one event run in the order they are registered, so TimeEngine sees each
        // loaded entity before SceneDressing does.
        ServerEntityEvents.ENTITY_LOAD.register(SceneDressing::onEntityLoad);
        // Unloading a world clears only that world's time fields; everything else is cleared
        // later, when the server stops.
        ServerWorldEvents.UNLOAD.register((server, level) -> TimeFields.clear(level));

        // Players joining: sync time fields and restore the stand
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A joining player first gets every current time field, then StandManager.restore
            // runs, then the same onRespawn a respawn uses, so a join ends with the same stand
            // resync as a respawn.
            TimeEngine.syncAll(handler.field_14140);
            StandManager.restore(handler.field_14140);
            StandManager.onRespawn(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                StandManager.onLogout(handler.field_14140));

        // Vanilla attacks and non-food item use notify the active stand kit
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Only server-side worlds and server players reach the kit; client-side calls and
            // other players are skipped.
            if (!world.field_9236 && player instanceof class_3222 sp) {
                StandRuntime rt = StandManager.get(sp);
                if (rt != null) rt.kit.onVanillaAction(rt);
            }
            // Always passes, so the attack goes ahead as normal whether or not a kit reacted.
            return class_1269.field_5811;
        });
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Empty hands and items with a food component are skipped, so eating never counts as a
            // kit action.
            if (!world.field_9236 && player instanceof class_3222 sp
                    && !player.method_5998(hand).method_7960()
                    && !player.method_5998(hand).method_57826(class_9334.field_50075)) {
                StandRuntime rt = StandManager.get(sp);
                if (rt != null) rt.kit.onVanillaAction(rt);
            }
            // Always passes with the held stack, so vanilla item use is left as it is.
            return class_1271.method_22430(player.method_5998(hand));
        });

        // Death resets the stand
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only player deaths reset a stand; other living entities dying are ignored.
            if (entity instanceof class_3222 sp) {
                StandManager.reset(sp);
            }
        });

        // Respawn: resync everything to the fresh player
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Everything is resent to newPlayer, the fresh player object: time fields first, then
            // the stand, then NPC followers.
            TimeEngine.syncAll(newPlayer);
            StandManager.onRespawn(newPlayer);
            NpcManager.onPlayerRespawn(newPlayer);
        });

        // Changing dimension
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            // The stand is told about the move first; fields the player owned in the dimension it
            // left are then ended, matched by its entity id, before the field list is resent.
            StandManager.onWorldChange(player);
            // end any time fields the player owned in the origin dimension
            TimeEngine.endFieldsOwnedBy(origin, player.method_5628());
            TimeEngine.syncAll(player);
        });

        // NPC followers
        ServerLifecycleEvents.SERVER_STARTED.register(NpcManager::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(NpcManager::onServerStopping);
        // Registered after StandManager::tick on the same event, so NPC followers tick after
        // stands each server tick.
        ServerTickEvents.END_SERVER_TICK.register(NpcManager::tick);

        // Clear leftover time fields and statuses once the server stops
        ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> {
                    TimeFields.clearAll();
                    Status.clear();
                });

        // Commands
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> StandCommand.register(dispatcher));

        // The count is taken after Kits.init, so it reflects every kit registered at startup.
        LOGGER.info("Stand Arena loaded with {} stands", Kits.all().size());
    }
}
