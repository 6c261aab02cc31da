// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/TestContext: what a test's code uses: its area in the world, mock players, timing, assertions.
package net.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** test/TestContext. Positions are relative to the test's own area (its origin is 0,0,0). */
public class class_4516 {
    private final class_4517 test;

    class_4516(class_4517 test) {
        this.test = test;
    }

    /** getWorld */
    public class_3218 method_35943() {
        return test.world();
    }

    /** setBlockState(x, y, z, block): the block's default state, relative to the area. */
    public void method_35946(int x, int y, int z, class_2248 block) {
        method_35984(new class_2338(x, y, z), block);
    }

    /** getAbsolute(Vec3d) */
    public class_243 method_35978(class_243 relative) {
        class_2338 o = test.origin();
        return relative.method_1031(o.method_10263(), o.method_10264(), o.method_10260());
    }

    /** getBlockState */
    public class_2680 method_35980(class_2338 pos) {
        return test.world().method_8320(method_36052(pos));
    }

    /** setBlockState(pos, block) */
    public void method_35984(class_2338 pos, class_2248 block) {
        method_35986(pos, block.method_9564());
    }

    /** setBlockState(pos, state) */
    public void method_35986(class_2338 pos, class_2680 state) {
        test.world().method_8652(method_36052(pos), state, 3);
    }

    /** throwGameTestException */
    public void method_35995(String message) {
        throw new class_4512(message);
    }

    /** waitAndRun: runs the task the given number of ticks from now. */
    public void method_36003(long ticks, Runnable task) {
        test.runAtTick(test.getTick() + ticks, task);
    }

    /** addInstantFinalTask: the task is tried every tick; the test succeeds as soon as it passes (and fails with its message at the tick limit). */
    public void method_36018(Runnable task) {
        test.createTimedTaskRunner().method_36079(task).method_36075();
    }

    /** complete: the test succeeds now (unless it already failed). */
    public void method_36036() {
        test.completeIfSuccessful();
    }

    /** forEachRemainingTick: runs the task every tick until the test ends. */
    public void method_36040(Runnable task) {
        test.runEveryTick(task);
    }

    /** createTimedTaskRunner */
    public class_4693 method_36041() {
        return test.createTimedTaskRunner();
    }

    /** getTick: ticks since the test started. */
    public long method_36045() {
        return test.getTick();
    }

    /** getAbsolutePos */
    public class_2338 method_36052(class_2338 relative) {
        class_2338 o = test.origin();
        // This only adds the origin, whereas the game also turns the position by the test's
        // rotation.
        return relative.method_10069(o.method_10263(), o.method_10264(), o.method_10260());
    }

    /** getRelativePos */
    public class_2338 method_36054(class_2338 absolute) {
        class_2338 o = test.origin();
        return absolute.method_10069(-o.method_10263(), -o.method_10264(), -o.method_10260());
    }

    /** assertTrue */
    public void method_46226(boolean condition, String message) {
        if (!condition) throw new class_4512(message);
    }

    /** getRelative(Vec3d) */
    public class_243 method_46227(class_243 absolute) {
        class_2338 o = test.origin();
        return absolute.method_1023(o.method_10263(), o.method_10264(), o.method_10260());
    }

    /** assertFalse */
    public void method_49994(boolean condition, String message) {
        if (condition) throw new class_4512(message);
    }

    /**
     * createMockCreativeServerPlayerInWorld: a player that always counts as creative (and never as
     * a spectator), joined through the player manager with a connection that has no client behind it.
     */
    public class_3222 method_51891() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "test-mock-player");
        class_3218 world = test.world();
        net.minecraft.server.MinecraftServer server = world.method_8503();
        class_3222 player = new class_3222(server, world, profile, class_8791.method_53821()) {
            @Override
            public boolean method_7337() {
                return true;
            }

            @Override
            public boolean method_7325() {
                return false;
            }
        };
        player.method_5808(0.5, world.method_8624(class_2902.class_2903.field_13203, 0, 0), 0.5, 0.0F, 0.0F);
        server.method_3760().method_14570(new class_2535(class_2598.field_11941), player,
                new class_8792(profile, 0, class_8791.method_53821(), false));
        return player;
    }
}
