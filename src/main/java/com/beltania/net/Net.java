package com.beltania.net;

import java.util.Collection;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Outbound payload dispatch. */
public final class Net {
	private Net() {}

	/** Sends the viewer the ids of the given entities to reveal for {@code ticks}; nothing is sent for an empty collection. */
	public static void reveal(class_3222 viewer, Collection<? extends class_1297> entities, int ticks) {
		// An empty collection sends nothing, so the client receives no reveal with zero ids.
		if (entities.isEmpty()) return;
		// The payload carries only network entity ids, so the client has to resolve them itself.
		int[] ids = entities.stream().mapToInt(class_1297::method_5628).toArray();
		ServerPlayNetworking.send(viewer, new Payloads.Reveal(ids, ticks));
	}

	/** Tells the viewer's client a cue of the given kind fired at {@code (x,y,z)}, tied to {@code entityId}. */
	public static void cue(class_3222 viewer, int kind, double x, double y, double z, int entityId) {
		// The cue is sent only to this viewer; other players get nothing from this call.
		ServerPlayNetworking.send(viewer, new Payloads.Cue(kind, x, y, z, entityId));
	}
}
