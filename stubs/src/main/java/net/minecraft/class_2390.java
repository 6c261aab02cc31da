// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/DustParticleEffect: coloured dust of a size.
package net.minecraft;

import org.joml.Vector3f;

/** particle/DustParticleEffect */
public class class_2390 implements class_2394 {
    final Vector3f color;
    final float scale;

    public class_2390(Vector3f color, float scale) { this.color = new Vector3f(color); this.scale = Math.max(0.01F, Math.min(4.0F, scale)); }

    @Override public class_2396<?> type() { return class_2398.DUST; }
    @Override public String toString() { return "dust[" + color.x + "," + color.y + "," + color.z + " x" + scale + "]"; }
}
