// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/MovingSoundInstance: a tickable sound that stops once it calls setDone.
package net.minecraft;

/** client/sound/MovingSoundInstance */
public abstract class class_1101 extends net.minecraft.class_1102 implements net.minecraft.class_1117 {
    private boolean done;

    protected class_1101(net.minecraft.class_3414 sound, net.minecraft.class_3419 category, net.minecraft.class_5819 random) {
        super(sound, category, random);
    }

    @Override
    public boolean method_4793() {
        return done;
    }

    /** setDone */
    protected final void method_24876() {
        done = true;
        field_5446 = false;
    }
}
