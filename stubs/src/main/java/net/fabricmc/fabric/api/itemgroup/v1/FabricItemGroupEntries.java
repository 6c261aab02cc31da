// Stand-in for Fabric API, part: loader (item groups).
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1935;

/**
 * The entries of one item group being built: ItemGroup.Entries.add (method_45421) appends to
 * the list it was made with. The game's ItemGroup makes one over its item list and fires
 * {@link ItemGroupEvents#modifyEntriesEvent} with it.
 */
public class FabricItemGroupEntries implements class_1761.class_7704 {
    private final List<class_1935> items;

    public FabricItemGroupEntries(List<class_1935> items) {
        this.items = items;
    }

    @Override
    public void method_45421(class_1935 item) {
        items.add(item);
    }
}
