// Stand-in for Fabric API, part: loader (data attachments).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl;
import net.minecraft.class_2960;

/** Creates and registers attachment types. */
public final class AttachmentRegistry {
    private AttachmentRegistry() {}

    public static <A> Builder<A> builder() {
        return AttachmentRegistryImpl.builder();
    }

    public interface Builder<A> {
        /** Written to / read from the target's NBT with this codec. */
        Builder<A> persistent(Codec<A> codec);

        /** Kept when a player dies and respawns. */
        Builder<A> copyOnDeath();

        AttachmentType<A> buildAndRegister(class_2960 id);
    }
}
