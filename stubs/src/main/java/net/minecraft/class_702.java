// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/particle/ParticleManager: only the members the project calls.
package net.minecraft;

/** client/particle/ParticleManager */
public class class_702 {
    public void method_3059(net.minecraft.class_703 arg0) { throw new UnsupportedOperationException("stand-in: tickParticle"); }
}
