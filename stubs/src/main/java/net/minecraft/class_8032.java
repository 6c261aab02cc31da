// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/AccessibilityOnboardingScreen: shown on the first start; Continue goes on to the title screen.
package net.minecraft;

/** client/gui/screen/AccessibilityOnboardingScreen */
public class class_8032 extends net.minecraft.class_437 {
    class_8032() {
        super(net.minecraft.class_2561.method_43470("Welcome to Minecraft"));
    }

    @Override
    protected void method_25426() {
        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Continue"), b -> method_25419())
            .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 20, 200, 20).method_46431());
    }

    @Override
    public void method_25419() {
        field_22787.field_1690.field_41785 = false;
        field_22787.field_1690.method_1640();
        field_22787.method_1507(new net.minecraft.class_442());
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "Welcome! Set up the accessibility options or continue.", field_22789 / 2, field_22790 / 2 - 20, 0xFFFFFFFF);
    }
}
