// Stand-in for Fabric API, part: loader (networking).
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Codec per payload type for one direction. */
public final class PayloadTypeRegistryImpl implements PayloadTypeRegistry<class_9129> {
    public static final PayloadTypeRegistryImpl PLAY_C2S = new PayloadTypeRegistryImpl("play C2S");
    public static final PayloadTypeRegistryImpl PLAY_S2C = new PayloadTypeRegistryImpl("play S2C");

    private final String name;
    private final Map<class_8710.class_9154<?>, class_9139<? super class_9129, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistryImpl(String name) {
        this.name = name;
    }

    @Override
    public <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Payload type " + id.id() + " is already registered for " + name);
        }
        return new class_8710.class_9155<>(id, codec);
    }

    /** The codec of the type, or an exception naming the missing registration. */
    @SuppressWarnings("unchecked")
    <T extends class_8710> class_9139<? super class_9129, T> codec(class_8710.class_9154<T> id) {
        class_9139<? super class_9129, ?> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id.id() + " is not registered for " + name);
        return (class_9139<? super class_9129, T>) codec;
    }
}
