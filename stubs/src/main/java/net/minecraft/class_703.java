// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/particle/Particle: a particle in the client world (a record with a position that moves).
package net.minecraft;

/** client/particle/Particle */
public class class_703 {
    protected final net.minecraft.class_638 field_3851; // world
    protected double field_3858; // prevPosX
    protected double field_3838; // prevPosY
    protected double field_3856; // prevPosZ
    protected double field_3874; // x
    protected double field_3854; // y
    protected double field_3871; // z
    protected double velocityX, velocityY, velocityZ;
    protected float gravityStrength;
    protected int age;
    protected int maxAge;
    private boolean dead;
    final net.minecraft.class_2394 effect;

    class_703(net.minecraft.class_638 world, net.minecraft.class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        this.field_3851 = world;
        this.effect = effect;
        setPos(x, y, z);
        this.field_3858 = x;
        this.field_3838 = y;
        this.field_3856 = z;
        this.velocityX = vx;
        this.velocityY = vy;
        this.velocityZ = vz;
        this.maxAge = 20 + world.field_9229.method_43048(20);
        this.gravityStrength = 0.04f;
    }

    private void setPos(double x, double y, double z) {
        field_3874 = x;
        field_3854 = y;
        field_3871 = z;
    }

    /** tick: moves with its velocity, slows down, falls, and dies of age. */
    void tick() {
        field_3858 = field_3874;
        field_3838 = field_3854;
        field_3856 = field_3871;
        if (age++ >= maxAge) {
            dead = true;
            return;
        }
        velocityY -= gravityStrength;
        setPos(field_3874 + velocityX, field_3854 + velocityY, field_3871 + velocityZ);
        velocityX *= 0.98;
        velocityY *= 0.98;
        velocityZ *= 0.98;
    }

    /** isAlive */
    boolean isAlive() {
        return !dead;
    }

    @Override
    public String toString() {
        return String.format("Particle[%s at %.2f %.2f %.2f age %d]", effect, field_3874, field_3854, field_3871, age);
    }
}
