// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/DataConfiguration: which data packs and features a new world uses.
package net.minecraft;

import java.util.List;

/** resource/DataConfiguration */
public final class class_7712 {
    /** SAFE_MODE: the vanilla data pack only. */
    public static final class_7712 field_40260 = new class_7712(List.of("vanilla"));

    /**
     * Holds no feature flags, unlike the game's configuration.
     */
    private final List<String> enabledPacks;

    private class_7712(List<String> enabledPacks) { this.enabledPacks = List.copyOf(enabledPacks); }

    public List<String> enabledPacks() { return enabledPacks; }

    @Override public String toString() { return "DataConfiguration" + enabledPacks; }
}
