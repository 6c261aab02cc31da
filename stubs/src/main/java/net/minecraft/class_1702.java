// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/HungerManager: food level, saturation and exhaustion; regenerates when fed, starves at 0.
package net.minecraft;

/** entity/player/HungerManager */
public class class_1702 {
    private int foodLevel = 20;
    private float saturation = 5.0f;
    private float exhaustion;
    private int foodTickTimer;

    public int method_7586() { return foodLevel; }
    public void method_7580(int level) { foodLevel = Math.max(0, Math.min(20, level)); }
    public void method_7581(float level) { saturation = Math.max(0, Math.min(foodLevel, level)); }
    /** Stand-in: saturation and exhaustion. */
    public float getSaturationLevel() { return saturation; }
    public void addExhaustion(float amount) { exhaustion = Math.min(exhaustion + amount, 40.0f); }

    /** One tick for the player: exhaustion eats saturation then food; full food heals, no food starves. */
    void update(class_1657 player) {
        if (exhaustion > 4.0f) {
            exhaustion -= 4.0f;
            if (saturation > 0.0f) saturation = Math.max(saturation - 1.0f, 0.0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.method_6032() < player.method_6063();
        if (saturation > 0.0f && hurt && foodLevel >= 20) {
            if (++foodTickTimer >= 10) {
                float f = Math.min(saturation, 6.0f);
                player.method_6025(f / 6.0f);
                addExhaustion(f);
                foodTickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++foodTickTimer >= 80) {
                player.method_6025(1.0f);
                addExhaustion(6.0f);
                foodTickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++foodTickTimer >= 80) {
                // The game's floor depends on difficulty: easy stops at 10 health, normal at 1 and
                // hard none. This stub always uses normal's.
                if (player.method_6032() > 1.0f) player.method_5643(player.method_48923().starve(), 1.0f);
                foodTickTimer = 0;
            }
        } else {
            foodTickTimer = 0;
        }
    }

    /** Stand-in: copies the state (respawn keeps nothing, same-life copies keep all). */
    void copyFrom(class_1702 o) {
        foodLevel = o.foodLevel;
        saturation = o.saturation;
        exhaustion = o.exhaustion;
    }
}
