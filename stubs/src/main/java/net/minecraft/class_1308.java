// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/MobEntity: a living entity with a navigation, an AI switch, persistence and a target.
package net.minecraft;

/** entity/mob/MobEntity */
public class class_1308 extends class_1309 {
    private final class_1408 navigation;
    private boolean persistent;
    private boolean aiDisabled;
    private class_1309 target;
    /** Stand-in: the speed multiplier the navigation walks at. */
    float moveSpeedFactor = 1.0f;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.navigation = new class_1408(this);
    }

    public class_1408 method_5942() { return navigation; }
    public void method_5971() { persistent = true; }
    /** Stand-in: whether the mob never despawns. */
    public boolean isPersistent() { return persistent; }
    public void method_5977(boolean disabled) { aiDisabled = disabled; }
    /** Stand-in: whether the AI is off (no moving, no turning, no attacks). */
    public boolean isAiDisabled() { return aiDisabled; }

    public class_1309 getTarget() { return target; }
    public void setTarget(class_1309 target) { this.target = target; }

    @Override
    public float getMovementSpeed() { return super.getMovementSpeed() * moveSpeedFactor; }

    @Override
    protected boolean isLogicalSideForUpdatingMovement() { return super.isLogicalSideForUpdatingMovement() && !aiDisabled; }

    @Override
    protected void tickNewAi() {
        if (aiDisabled) return;
        field_6250 = 0;
        method_6100(false);
        // Only goals and navigation tick here; the game also ticks the move, look and jump
        // controls.
        tickGoals();
        class_1408 nav = method_5942();
        if (nav != null) nav.tick();
    }

    /** The mob's goals (none for a plain mob). */
    protected void tickGoals() {}
}
