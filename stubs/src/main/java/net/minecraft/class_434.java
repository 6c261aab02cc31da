// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/DownloadingTerrainScreen: shown while joining a world; closes once the player is in it.
package net.minecraft;

/** client/gui/screen/DownloadingTerrainScreen */
public class class_434 extends net.minecraft.class_437 {
    private int ticks;

    class_434() {
        super(net.minecraft.class_2561.method_43470("Loading terrain..."));
    }

    @Override
    public void method_25393() {
        // Closes on the third tick once the player and world are set, with no terrain check.
        if (field_22787.field_1724 != null && field_22787.field_1687 != null && ++ticks > 2) method_25419();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false; // cannot be closed with Esc
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "Loading terrain...", field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFFFF);
    }
}
