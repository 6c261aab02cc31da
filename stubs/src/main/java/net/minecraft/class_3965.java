// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/hit/BlockHitResult: a hit on a block face (or a miss that still names the block it ended in).
package net.minecraft;

/** util/hit/BlockHitResult */
public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed;
    private final boolean insideBlock;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) { this(false, pos, side, blockPos, insideBlock); }
    private class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.missed = missed; this.side = side; this.blockPos = blockPos; this.insideBlock = insideBlock;
    }

    /** createMissed */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) { return new class_3965(true, pos, side, blockPos, false); }

    public class_2338 method_17777() { return blockPos; } // getBlockPos
    public class_2350 method_17780() { return side; } // getSide
    /** Whether the ray started inside the block. */
    public boolean isInsideBlock() { return insideBlock; }
    @Override public class_239.class_240 method_17783() { return missed ? class_239.class_240.field_1333 : class_239.class_240.field_1332; }

    @Override public String toString() { return "BlockHitResult{" + method_17783() + " " + blockPos + " " + side + " at " + pos + "}"; }
}
