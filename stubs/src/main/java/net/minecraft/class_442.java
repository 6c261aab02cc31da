// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/TitleScreen: the first screen; "Singleplayer" creates and joins a flat world.
package net.minecraft;

/** client/gui/screen/TitleScreen */
public class class_442 extends net.minecraft.class_437 {
    public class_442() {
        super(net.minecraft.class_2561.method_43470("Minecraft"));
    }

    @Override
    protected void method_25426() {
        int cx = field_22789 / 2, y = field_22790 / 4 + 48;
        // The game's Singleplayer button opens the world selection screen; this one creates and
        // joins a flat world at once.
        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Singleplayer"),
            b -> field_22787.createFlatWorld("New World")).method_46434(cx - 100, y, 200, 20).method_46431());
        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Quit Game"),
            b -> field_22787.method_1592()).method_46434(cx - 100, y + 24, 200, 20).method_46431());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "MINECRAFT", field_22789 / 2, field_22790 / 4, 0xFFFFFFFF);
        context.method_25303(field_22793, "Minecraft 1.21.1 (stand-in)", 2, field_22790 - 10, 0xFFFFFFFF);
    }
}
