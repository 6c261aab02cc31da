package com.beltania.client;

import com.beltania.BeltaNia;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * A single 16x16 fully opaque white texture. It is registered once, the first time it is asked
 * for on the render thread, and the same id is handed out every time.
 */
@Environment(EnvType.CLIENT)
public final class WhiteTexture {
    private static final class_2960 ID = BeltaNia.id("generated/white");
    private static boolean made;

    private WhiteTexture() {}

    public static class_2960 get() {
        // Registration waits until the texture manager exists and the call is on the render
        // thread; before that the id is still returned, and a later call registers it.
        if (!made && class_310.method_1551().method_1531() != null
                && class_310.method_1551().method_18854()) {
            class_1011 img = new class_1011(16, 16, false);
            img.method_4326(0, 0, 16, 16, 0xFFFFFFFF);
            class_310.method_1551().method_1531().method_4616(ID, new class_1043(img));
            // Set only after registering, so each call that finds the manager missing or is off
            // the render thread tries again next time.
            made = true;
        }
        return ID;
    }
}
