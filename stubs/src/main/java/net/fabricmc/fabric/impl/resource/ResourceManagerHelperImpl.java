// Stand-in for Fabric API, part: loader (resource loader).
package net.fabricmc.fabric.impl.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

/**
 * Reload listeners per resource type. The game calls {@link #reload} when it (re)loads the
 * resources of a type (the client at start and on F3+T), passing its ResourceManager.
 */
public final class ResourceManagerHelperImpl implements ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelperImpl> BY_TYPE = new EnumMap<>(class_3264.class);
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelperImpl() {}

    public static synchronized ResourceManagerHelperImpl get(class_3264 type) {
        return BY_TYPE.computeIfAbsent(type, t -> new ResourceManagerHelperImpl());
    }

    @Override
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener l : listeners) {
            if (l.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reload listener " + listener.getFabricId() + " twice");
            }
        }
        listeners.add(listener);
    }

    /** Runs every listener of the type, in registration order, against the manager. */
    public static void reload(class_3264 type, class_3300 manager) {
        List<IdentifiableResourceReloadListener> copy;
        synchronized (ResourceManagerHelperImpl.class) {
            copy = new ArrayList<>(get(type).listeners);
        }
        for (IdentifiableResourceReloadListener l : copy) {
            // Only class_4013 listeners run, in registration order; Fabric API sorts by declared
            // dependencies and runs every listener.
            if (l instanceof class_4013 sync) sync.method_14491(manager);
        }
    }
}
