// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/LimbAnimator: only the members the project calls.
package net.minecraft;

/** entity/LimbAnimator */
public class class_8080 {
    public float method_48570(float arg0) { throw new UnsupportedOperationException("stand-in: getSpeed"); }
    public float method_48572(float arg0) { throw new UnsupportedOperationException("stand-in: getPos"); }
}
