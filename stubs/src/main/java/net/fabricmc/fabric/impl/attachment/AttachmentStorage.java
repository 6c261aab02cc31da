// Stand-in for Fabric API, part: loader (data attachments).
package net.fabricmc.fabric.impl.attachment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_2487;

/**
 * Attached data per target object (entities), held weakly so it goes with its entity.
 * Entity.writeNbt/readNbt call {@link #writeNbt}/{@link #readNbt} so persistent types are saved
 * under the "fabric:attachments" compound, each encoded with its type's codec.
 */
public final class AttachmentStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricAttachments");
    private static final String NBT_KEY = "fabric:attachments";
    /**
     * This stub keeps every target's attachments in one weakly keyed map, while Fabric API stores
     * them in a field that its mixins add to each target object.
     */
    private static final Map<Object, Map<AttachmentType<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentStorage() {}

    @SuppressWarnings("unchecked")
    public static <A> A get(Object target, AttachmentType<A> type) {
        Map<AttachmentType<?>, Object> m = DATA.get(target);
        if (m == null) return null;
        synchronized (m) {
            return (A) m.get(type);
        }
    }

    @SuppressWarnings("unchecked")
    public static <A> A set(Object target, AttachmentType<A> type, A value) {
        if (value == null) {
            Map<AttachmentType<?>, Object> m = DATA.get(target);
            if (m == null) return null;
            synchronized (m) {
                return (A) m.remove(type);
            }
        }
        Map<AttachmentType<?>, Object> m = DATA.computeIfAbsent(target, t -> new LinkedHashMap<>());
        synchronized (m) {
            return (A) m.put(type, value);
        }
    }

    /** Snapshot of a target's attachments. */
    static Map<AttachmentType<?>, Object> all(Object target) {
        Map<AttachmentType<?>, Object> m = DATA.get(target);
        if (m == null) return Map.of();
        synchronized (m) {
            return new LinkedHashMap<>(m);
        }
    }

    /** Entity.writeNbt: each persistent attachment, encoded with its codec (as JSON text), under "fabric:attachments". */
    public static void writeNbt(Object target, class_2487 nbt) {
        class_2487 out = new class_2487();
        for (Map.Entry<AttachmentType<?>, Object> e : all(target).entrySet()) {
            @SuppressWarnings("unchecked") AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            Codec<Object> codec = type.persistenceCodec();
            if (codec == null) continue;
            // Each value is encoded to JSON and saved as a string tag, while Fabric API encodes it
            // with NBT ops and saves the resulting NBT element itself.
            codec.encodeStart(JsonOps.INSTANCE, e.getValue())
                    .resultOrPartial(err -> LOGGER.warn("Could not save attachment {}: {}", type.identifier(), err))
                    .ifPresent(json -> out.method_10582(type.identifier().toString(), json.toString()));
        }
        if (!out.method_10541().isEmpty()) nbt.method_10566(NBT_KEY, out);
    }

    /** Entity.readNbt: the persistent attachments written by {@link #writeNbt}, decoded with their codecs. */
    public static void readNbt(Object target, class_2487 nbt) {
        if (!nbt.method_10545(NBT_KEY)) return;
        class_2487 in = nbt.method_10562(NBT_KEY);
        for (String key : in.method_10541()) {
            @SuppressWarnings("unchecked") AttachmentType<Object> type = (AttachmentType<Object>) AttachmentRegistryImpl.get(key);
            if (type == null || type.persistenceCodec() == null) {
                LOGGER.warn("Dropping saved attachment {}: no persistent attachment type of that id", key);
                continue;
            }
            JsonElement json = JsonParser.parseString(in.method_10558(key));
            type.persistenceCodec().parse(JsonOps.INSTANCE, json)
                    .resultOrPartial(err -> LOGGER.warn("Could not load attachment {}: {}", key, err))
                    .ifPresent(value -> set(target, type, value));
        }
    }

    /** Respawn: copyOnDeath types always, all types when the player was alive. */
    static void copy(Object from, Object to, boolean alive) {
        for (Map.Entry<AttachmentType<?>, Object> e : all(from).entrySet()) {
            if (alive || e.getKey().copyOnDeath()) {
                @SuppressWarnings("unchecked") AttachmentType<Object> t = (AttachmentType<Object>) e.getKey();
                set(to, t, e.getValue());
            }
        }
    }
}
