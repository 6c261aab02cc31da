// Stand-in for Fabric API, part: loader (data attachments).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.class_2960;

/** A kind of data attached to game objects (entities here), keyed by id. */
public interface AttachmentType<A> {
    class_2960 identifier();

    /** The codec used to write/read the data to/from NBT, or null if not persistent. */
    Codec<A> persistenceCodec();

    default boolean isPersistent() {
        return persistenceCodec() != null;
    }

    /** Whether a player's data is kept when it dies and respawns. */
    boolean copyOnDeath();
}
