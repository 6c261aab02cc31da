// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/particle/ParticleManager: the client's particles, each ticked through tickParticle.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** client/particle/ParticleManager */
public class class_702 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("ParticleManager");
    private static final int MAX = 16384;
    private final List<net.minecraft.class_703> particles = new ArrayList<>();
    private net.minecraft.class_638 world;
    long spawned;

    class_702() {
    }

    void setWorld(net.minecraft.class_638 world) {
        this.world = world;
        particles.clear();
    }

    /** addParticle(effect, x, y, z, velocity) */
    net.minecraft.class_703 addParticle(net.minecraft.class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        if (world == null) return null;
        net.minecraft.class_703 p = new net.minecraft.class_703(world, effect, x, y, z, vx, vy, vz);
        if (particles.size() >= MAX) particles.remove(0);
        particles.add(p);
        spawned++;
        LOG.debug("particle {}", p);
        return p;
    }

    /** tick: every particle once, the dead ones removed. */
    void tick() {
        for (net.minecraft.class_703 p : new ArrayList<>(particles)) {
            method_3059(p);
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** tickParticle */
    private void method_3059(net.minecraft.class_703 particle) {
        particle.tick();
    }

}
