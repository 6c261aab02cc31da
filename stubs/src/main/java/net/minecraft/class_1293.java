// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffectInstance: only the members the project calls.
package net.minecraft;

/** entity/effect/StatusEffectInstance */
public class class_1293 {
    public net.minecraft.class_6880 method_5579() { throw new UnsupportedOperationException("stand-in: getEffectType"); }
    public boolean method_5581() { throw new UnsupportedOperationException("stand-in: shouldShowParticles"); }
    public int method_5584() { throw new UnsupportedOperationException("stand-in: getDuration"); }
}
