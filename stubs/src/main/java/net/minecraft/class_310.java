// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/MinecraftClient: only the members the project calls.
package net.minecraft;

/** client/MinecraftClient */
public class class_310 {
    public net.minecraft.class_638 field_1687; // world
    public net.minecraft.class_315 field_1690; // options
    public net.minecraft.class_329 field_1705; // inGameHud
    public net.minecraft.class_746 field_1724; // player
    public net.minecraft.class_437 field_1755; // currentScreen
    public net.minecraft.class_636 field_1761; // interactionManager
    public net.minecraft.class_327 field_1772; // textRenderer
    public net.minecraft.class_757 field_1773; // gameRenderer
    public net.minecraft.class_1144 method_1483() { throw new UnsupportedOperationException("stand-in: getSoundManager"); }
    public void method_1507(net.minecraft.class_437 arg0) { throw new UnsupportedOperationException("stand-in: setScreen"); }
    public net.minecraft.class_276 method_1522() { throw new UnsupportedOperationException("stand-in: getFramebuffer"); }
    public net.minecraft.class_1060 method_1531() { throw new UnsupportedOperationException("stand-in: getTextureManager"); }
    public boolean method_1536() { throw new UnsupportedOperationException("stand-in: doAttack"); }
    public static net.minecraft.class_310 method_1551() { throw new UnsupportedOperationException("stand-in: getInstance"); }
    public net.minecraft.class_1297 method_1560() { throw new UnsupportedOperationException("stand-in: getCameraEntity"); }
    public net.minecraft.class_898 method_1561() { throw new UnsupportedOperationException("stand-in: getEntityRenderDispatcher"); }
    public net.minecraft.class_374 method_1566() { throw new UnsupportedOperationException("stand-in: getToastManager"); }
    public boolean method_1569() { throw new UnsupportedOperationException("stand-in: isWindowFocused"); }
    public net.minecraft.class_1132 method_1576() { throw new UnsupportedOperationException("stand-in: getServer"); }
    public net.minecraft.class_1156 method_1577() { throw new UnsupportedOperationException("stand-in: getTutorialManager"); }
    public void method_1583() { throw new UnsupportedOperationException("stand-in: doItemUse"); }
    public void method_1590(boolean arg0) { throw new UnsupportedOperationException("stand-in: handleBlockBreaking"); }
    public void method_1592() { throw new UnsupportedOperationException("stand-in: scheduleStop"); }
    public net.minecraft.class_1041 method_22683() { throw new UnsupportedOperationException("stand-in: getWindow"); }
    public net.minecraft.class_7196 method_41735() { throw new UnsupportedOperationException("stand-in: createIntegratedServerLoader"); }
    public net.minecraft.class_340 method_53526() { throw new UnsupportedOperationException("stand-in: getDebugHud"); }
}
