// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/ItemGroup: a creative tab; its items are collected from the group's own entries and
// Fabric's ItemGroupEvents.modifyEntriesEvent for its key.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

/** item/ItemGroup */
public class class_1761 {
    static final class_1761 COMBAT = register("combat");
    static final class_1761 TOOLS = register("tools_and_utilities");

    private final class_5321<class_1761> key;

    private class_1761(class_5321<class_1761> key) { this.key = key; }

    private static class_1761 register(String name) {
        class_2960 id = class_2960.method_60656(name);
        return class_2378.method_10230(class_7923.getOrCreate(class_7924.field_44688), id, new class_1761(class_5321.method_29179(class_7924.field_44688, id)));
    }

    /** The items the tab shows: the group's entries, then what mods add through ItemGroupEvents. */
    public List<class_1935> displayItems() {
        List<class_1935> items = new ArrayList<>();
        FabricItemGroupEntries entries = new FabricItemGroupEntries(items);
        // Only the Fabric event fills the list. The game's tabs also list their own items first.
        ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(entries);
        return items;
    }

    /** The tab with a key (combat, tools_and_utilities), or null. */
    public static class_1761 byKey(class_5321<class_1761> key) {
        return key == COMBAT.key ? COMBAT : key == TOOLS.key ? TOOLS : null;
    }

    /** item/ItemGroup$Entries */
    public static interface class_7704 {
        void method_45421(class_1935 item);
    }
}
