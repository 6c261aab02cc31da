// Stand-in for Fabric API, part: loader (loot tables).
package net.fabricmc.fabric.api.loot.v3;

/** Where a loot table came from. */
public enum LootTableSource {
    VANILLA(true),
    MOD(true),
    DATA_PACK(false),
    REPLACED(false);

    private final boolean builtin;

    LootTableSource(boolean builtin) {
        this.builtin = builtin;
    }

    /** True for tables of the game or a mod, false for data-pack provided or replaced ones. */
    public boolean isBuiltin() {
        return builtin;
    }
}
