// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/LimbAnimator: the walk cycle of a living entity (speed and position), for renderers.
package net.minecraft;

/** entity/LimbAnimator */
public class class_8080 {
    private float prevSpeed, speed, pos;

    /** Stand-in: one tick of the walk cycle from the distance moved. */
    public void update(float targetSpeed, float multiplier) {
        prevSpeed = speed;
        // Caps the target at 1 itself; in the game the caller caps it.
        speed += (Math.min(targetSpeed, 1.0f) - speed) * multiplier;
        pos += speed;
    }

    public float method_48570(float delta) { return prevSpeed + (speed - prevSpeed) * delta; }
    public float method_48572(float delta) { return pos - speed * (1.0f - delta); }
}
