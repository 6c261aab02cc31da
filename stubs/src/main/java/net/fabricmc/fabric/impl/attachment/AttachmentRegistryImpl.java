// Stand-in for Fabric API, part: loader (data attachments).
package net.fabricmc.fabric.impl.attachment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.class_2960;

/** Registered attachment types by id. */
public final class AttachmentRegistryImpl {
    private static final Map<String, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    static {
        // Respawn copies the data of copyOnDeath types (and all data when the player was not dead, e.g. leaving the End).
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> AttachmentStorage.copy(oldPlayer, newPlayer, alive));
    }

    private AttachmentRegistryImpl() {}

    public static <A> AttachmentRegistry.Builder<A> builder() {
        return new BuilderImpl<>();
    }

    /** The type registered under the id (written as namespace:path), or null. */
    public static synchronized AttachmentType<?> get(String id) {
        return TYPES.get(id);
    }

    static synchronized void register(AttachmentType<?> type) {
        if (TYPES.putIfAbsent(type.identifier().toString(), type) != null) {
            throw new IllegalArgumentException("Attachment type " + type.identifier() + " registered twice");
        }
    }

    record TypeImpl<A>(class_2960 identifier, Codec<A> persistenceCodec, boolean copyOnDeath) implements AttachmentType<A> {
    }

    static final class BuilderImpl<A> implements AttachmentRegistry.Builder<A> {
        private Codec<A> codec;
        private boolean copyOnDeath;

        @Override
        public AttachmentRegistry.Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        @Override
        public AttachmentRegistry.Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        @Override
        public AttachmentType<A> buildAndRegister(class_2960 id) {
            TypeImpl<A> type = new TypeImpl<>(id, codec, copyOnDeath);
            register(type);
            return type;
        }
    }
}
