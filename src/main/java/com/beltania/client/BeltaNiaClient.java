/*
 * Sets up the client at startup. It loads preferences, registers keybinds and installs the menu
 * item opener. It then binds each server payload type to a client handler and hooks the tick,
 * world render, disconnect and HUD events. The end-of-tick handler polls queued key presses, opens
 * screens only when none is showing, and announces a newly assigned stand once, tracking it in
 * lastCardFor. Renderers, block render layers, a model reload listener and the effect
 * registrations come last.
 */
package com.beltania.client;

import com.beltania.client.geo.GeoModels;
import com.beltania.client.render.LineRenderer;
import com.beltania.client.render.SandFigureRenderer;
import com.beltania.client.render.StandProjectileRenderer;
import com.beltania.client.render.StandRenderer;
import com.beltania.item.MenuItem;
import com.beltania.net.Payloads;
import com.beltania.registry.ModBlocks;
import com.beltania.registry.ModEntities;
import com.beltania.stand.StandKit;
import com.beltania.time.TimeFields;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3264;

/**
 * Client bootstrap.
 */
@Environment(EnvType.CLIENT)
public class BeltaNiaClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// Preferences are loaded before any handler below is registered, so ticks and HUD renders
		// that read ClientPrefs see the stored values.
		ClientPrefs.load();

		Keybinds.register();
		Keybinds.registerCard();
		// With no local player the opener does nothing. The "codex" id opens the codex for anyone.
		// Any other id opens the arena only when method_7337 or method_5687(2) holds; otherwise it
		// shows an action-bar message.
		MenuItem.opener = item -> {
			class_310 mc = class_310.method_1551();
			if (mc.field_1724 == null) {
				return;
			}
			if (item.screen.equals("codex")) {
				mc.method_1507(new CodexScreen());
			} else if (mc.field_1724.method_7337() || mc.field_1724.method_5687(2)) {
				mc.method_1507(new ArenaScreen());
			} else {
				mc.field_1724.method_7353(class_2561.method_43470(
					"The Arena Controller works in creative mode"), true);
			}
		};

		// Each receiver forwards one payload type to a static handler in another client class.
		ClientPlayNetworking.registerGlobalReceiver(Payloads.TimeFieldSync.TYPE,
			(payload, ctx) -> ClientTime.onSync(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.TimeFieldRemove.TYPE,
			(payload, ctx) -> ClientTime.onRemove(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.StandState.TYPE,
			(payload, ctx) -> ClientState.update(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.NpcRoster.TYPE,
			(payload, ctx) -> ArenaScreen.onRoster(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.PublicState.TYPE,
			(payload, ctx) -> ClientState.onPublic(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.Reveal.TYPE,
			(payload, ctx) -> ClientState.onReveal(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.Intel.TYPE,
			(payload, ctx) -> ClientState.onIntel(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.Cue.TYPE,
			(payload, ctx) -> Cues.handle(payload));
		ClientPlayNetworking.registerGlobalReceiver(Payloads.Tag.TYPE,
			(payload, ctx) -> Labels.on(payload));
		WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
			// World labels are drawn only when both the matrix stack and the consumers are
			// present. The tick counter's method_60637(false) value is passed through for drawing.
			if (ctx.matrixStack() != null && ctx.consumers() != null) {
				Labels.renderWorld(ctx.matrixStack(), ctx.consumers(), ctx.camera(), ctx.tickCounter().method_60637(false));
			}
		});

		ClientPlayNetworking.registerGlobalReceiver(Payloads.Motion.TYPE,
			(payload, ctx) -> Mover.start(payload));
		// Mover advances at the start of each client tick, so motion started by a payload runs
		// before the end-of-tick handler below.
		ClientTickEvents.START_CLIENT_TICK.register(Mover::tick);

		ClientTickEvents.END_WORLD_TICK.register(ClientTime::tick);
		// Subsystems tick first; queued key presses are drained afterwards.
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			Keybinds.tick(mc);
			ClientState.tick();
			Cues.tick();
			TimeStopFx.tick(mc);
			EraseFx.tick(mc);
			BtdFx.tick(mc);
			EpitaphFx.tick(mc);
			TargetTracker.tick(mc);
			SmokeTest.tick(mc);
			// The toggle runs once per queued press, so two presses in one tick flip compactHud
			// and then flip it back.
			while (Keybinds.hud.method_1436()) {
				ClientPrefs.toggleMoveList();
				if (mc.field_1724 != null) {
					mc.field_1724.method_7353(class_2561.method_43470(
						ClientPrefs.compactHud ? "Move list: Short" : "Move list: Full"), true);
				}
			}

			while (Keybinds.arena.method_1436()) {
				// A press arriving while a screen is open or no player exists is consumed and
				// lost, not deferred.
				if (mc.field_1755 == null && mc.field_1724 != null) {
					mc.method_1507(new ArenaScreen());
				}
			}
			while (Keybinds.codex.method_1436()) {
				if (mc.field_1755 == null && mc.field_1724 != null) {
					mc.method_1507(new CodexScreen());
				}
			}

			StandKit kit = ClientState.kit();
			if (kit != null && mc.field_1724 != null) {

				// The hint fires only when the stand id differs from the one last recorded, so an
				// unchanged kit is announced at most once.
				if (!kit.id.equals(lastCardFor)) {

					// When field_6012 is 100 or less, the id is still recorded but no message is
					// shown, so that stand is never announced later.
					boolean changed = mc.field_1724.field_6012 > 100;
					lastCardFor = kit.id;
					if (changed) {
						mc.field_1724.method_7353(class_2561.method_43470(
							"Your stand: " + kit.name + " - press J to see its moves"), true);
					}
				}
				while (Keybinds.card.method_1436()) {
					if (mc.field_1755 == null) {
						mc.method_1507(new StandCardScreen(kit));
					}
				}
			} else if (kit == null) {
				// Resetting to the empty string makes the next assigned stand, even the same one,
				// trigger the hint again.
				lastCardFor = "";
				// drain queued presses so they don't fire once a stand is assigned
				while (Keybinds.card.method_1436()) {
				}
			}
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
			ClientState.clear();
			Labels.clear();
			// Time fields are cleared only if a world is still attached when the disconnect fires.
			if (mc.field_1687 != null) {
				TimeFields.clear(mc.field_1687);
			}
		});

		EntityRendererRegistry.register(ModEntities.STAND, StandRenderer::new);
		EntityRendererRegistry.register(ModEntities.STAND_PROJECTILE, StandProjectileRenderer::new);
		EntityRendererRegistry.register(ModEntities.LINE, LineRenderer::new);
		EntityRendererRegistry.register(ModEntities.SAND_FIGURE, SandFigureRenderer::new);
		BlockRenderLayerMap.INSTANCE.putBlock(
			ModBlocks.STAND_FIRE, class_1921.method_23581());
		BlockRenderLayerMap.INSTANCE.putBlock(
			ModBlocks.GLASS_CONSTRUCT, class_1921.method_23583());

		// GeoModels is registered as a reload listener, so it is rebuilt on each resource reload
		// rather than only once.
		ResourceManagerHelper.get(class_3264.field_14188)
			.registerReloadListener(GeoModels.INSTANCE);

		RequiemFx.register();

		StormFx.register();
		WeightlessFx.register();
		Part6EFx.register();
		MemoryFx.register();
		DiscFx.register();
		HeavenFx.register();
		Part7AFx.register();
		Part7BFx.register();
		Part7CFx.register();
		Part7DFx.register();
		Part7EFx.register();
		Part7FFx.register();
		Part7GFx.register();
		Part8AFx.register();
		Part8BFx.register();
		Part8CFx.register();
		Part8DFx.register();
		Part8EFx.register();
		Part8FFx.register();
		Part8GFx.register();
		Part9Fx.register();
		StylesFx.register();

		// Fabric calls these callbacks in registration order, so each later renderer draws over
		// Hud's output.
		HudRenderCallback.EVENT.register(Hud::render);
		HudRenderCallback.EVENT.register(EraseFx::render);
		HudRenderCallback.EVENT.register(BtdFx::render);
		HudRenderCallback.EVENT.register(EpitaphFx::render);
		HudRenderCallback.EVENT.register(Prompts::render);
	}

	/**
	 * This field is not touched on disconnect. It resets only while no kit is assigned.
	 */
	private static String lastCardFor = "";
}
