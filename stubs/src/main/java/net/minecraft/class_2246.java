// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/Blocks: the game's blocks, registered in Registries.BLOCK; also the contents of the block tags.
package net.minecraft;


/** block/Blocks (blocks whose readable name is not known to the stand-in are called block_NNNNN). */
public class class_2246 {
    /**
     * Only these five sound groups are used, so blocks such as grass_block, oak_leaves, snow,
     * dirt, tnt and the soul blocks sound like wool or sand here, not like their own sound groups
     * in the game.
     */
    private static final class_2498 STONE = class_2498.STONE, WOOD = class_2498.WOOD, SAND = class_2498.field_11526,
            GLASS = class_2498.field_11537, WOOL = class_2498.field_11543;

    /**
     * Each block_NNNNN entry is a plain full cube of strength 1.5 with stone sounds, whatever the
     * game's block in that field is like.
     */
    public static final class_2248 field_9973 = register("block_9973", plain(1.5f,STONE));
    public static final class_2248 field_9975 = register("spruce_planks", plain(2f,WOOD));
    public static final class_2248 field_9979 = register("sandstone", plain(0.8f,STONE));
    public static final class_2248 field_9989 = register("mossy_cobblestone", plain(2f,STONE));
    public static final class_2248 field_9996 = register("block_9996", plain(1.5f,STONE));
    public static final class_2248 field_10010 = register("block_10010", plain(1.5f,STONE));
    public static final class_2248 field_10028 = register("block_10028", plain(1.5f,STONE));
    /**
     * Cactus is a plain full cube here, without the game's smaller collision box and contact
     * damage.
     */
    public static final class_2248 field_10029 = register("cactus", plain(0.4f,WOOL));
    public static final class_2248 field_10030 = register("block_10030", plain(1.5f,STONE));
    public static final class_2248 field_10033 = register("glass", new class_8923(s(0.3f,GLASS)));
    public static final class_2248 field_10036 = register("fire", fire());
    public static final class_2248 field_10037 = register("spruce_log", plain(2f,WOOD));
    public static final class_2248 field_10049 = register("block_10049", plain(1.5f,STONE));
    public static final class_2248 field_10056 = register("stone_bricks", plain(1.5f,STONE));
    public static final class_2248 field_10058 = register("block_10058", plain(1.5f,STONE));
    public static final class_2248 field_10060 = register("block_10060", plain(1.5f,STONE));
    public static final class_2248 field_10075 = register("dark_oak_planks", plain(2f,WOOD));
    public static final class_2248 field_10085 = register("iron_block", plain(5f,STONE));
    public static final class_2248 field_10087 = register("block_10087", plain(1.5f,STONE));
    /**
     * Magma is plain here, while the game's magma block hurts entities standing on it and gives
     * off light.
     */
    public static final class_2248 field_10092 = register("magma_block", plain(0.5f,STONE));
    public static final class_2248 field_10093 = register("block_10093", plain(1.5f,STONE));
    public static final class_2248 field_10095 = register("block_10095", plain(1.5f,STONE));
    public static final class_2248 field_10099 = register("block_10099", plain(1.5f,STONE));
    public static final class_2248 field_10102 = register("sand", new class_2346(s(0.5f,SAND)));
    public static final class_2248 field_10104 = register("bricks", plain(2f,STONE));
    public static final class_2248 field_10107 = register("white_concrete", plain(1.8f,STONE));
    /**
     * Soul sand is a full-height plain cube here, without the game's lowered collision box and
     * slowdown.
     */
    public static final class_2248 field_10114 = register("soul_sand", plain(0.5f,SAND));
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().air()));
    public static final class_2248 field_10126 = register("block_10126", plain(1.5f,STONE));
    public static final class_2248 field_10132 = register("block_10132", plain(1.5f,STONE));
    public static final class_2248 field_10137 = register("oak_trapdoor", new Trapdoor(s(3f,WOOD).method_22488()));
    public static final class_2248 field_10146 = register("block_10146", plain(1.5f,STONE));
    public static final class_2248 field_10148 = register("block_10148", plain(1.5f,STONE));
    public static final class_2248 field_10153 = register("block_10153", plain(1.5f,STONE));
    public static final class_2248 field_10157 = register("block_10157", plain(1.5f,STONE));
    public static final class_2248 field_10161 = register("oak_planks", plain(2f,WOOD));
    public static final class_2248 field_10164 = register("lava", new class_2248(class_4970.class_2251.method_9637().fluid(class_3612.LAVA).method_9631(x -> 15)));
    public static final class_2248 field_10166 = register("bone_block", plain(2f,STONE));
    public static final class_2248 field_10172 = register("block_10172", plain(1.5f,STONE));
    public static final class_2248 field_10181 = register("furnace", plain(3.5f,STONE));
    public static final class_2248 field_10182 = register("block_10182", plain(1.5f,STONE));
    public static final class_2248 field_10184 = register("block_10184", plain(1.5f,STONE));
    public static final class_2248 field_10194 = register("block_10194", plain(1.5f,STONE));
    public static final class_2248 field_10197 = register("block_10197", plain(1.5f,STONE));
    public static final class_2248 field_10200 = register("block_10200", plain(1.5f,STONE));
    public static final class_2248 field_10205 = register("gold_block", plain(3f,STONE));
    public static final class_2248 field_10206 = register("block_10206", plain(1.5f,STONE));
    public static final class_2248 field_10210 = register("block_10210", plain(1.5f,STONE));
    public static final class_2248 field_10225 = register("packed_ice", plain(0.5f,GLASS));
    public static final class_2248 field_10227 = register("block_10227", plain(1.5f,STONE));
    public static final class_2248 field_10242 = register("block_10242", plain(1.5f,STONE));
    public static final class_2248 field_10253 = register("block_10253", plain(1.5f,STONE));
    public static final class_2248 field_10255 = register("gravel", new class_2346(s(0.6f,SAND)));
    public static final class_2248 field_10271 = register("block_10271", plain(1.5f,STONE));
    public static final class_2248 field_10272 = register("block_10272", plain(1.5f,STONE));
    public static final class_2248 field_10285 = register("glass_pane", new class_2389(s(0.3f,GLASS)));
    public static final class_2248 field_10289 = register("block_10289", plain(1.5f,STONE));
    public static final class_2248 field_10295 = register("ice", new class_2386(s(0.5f,GLASS)));
    public static final class_2248 field_10308 = register("block_10308", plain(1.5f,STONE));
    public static final class_2248 field_10312 = register("block_10312", plain(1.5f,STONE));
    public static final class_2248 field_10314 = register("block_10314", plain(1.5f,STONE));
    public static final class_2248 field_10336 = register("block_10336", plain(1.5f,STONE));
    public static final class_2248 field_10340 = register("stone", plain(1.5f,STONE));
    public static final class_2248 field_10343 = register("block_10343", plain(1.5f,STONE));
    public static final class_2248 field_10344 = register("block_10344", plain(1.5f,STONE));
    public static final class_2248 field_10346 = register("block_10346", plain(1.5f,STONE));
    public static final class_2248 field_10360 = register("block_10360", plain(1.5f,STONE));
    public static final class_2248 field_10362 = register("block_10362", plain(1.5f,STONE));
    public static final class_2248 field_10367 = register("block_10367", plain(1.5f,STONE));
    /**
     * TNT is plain here and cannot be primed, unlike the game's block.
     */
    public static final class_2248 field_10375 = register("tnt", plain(0f,WOOL));
    public static final class_2248 field_10382 = register("water", new class_2248(class_4970.class_2251.method_9637().fluid(class_3612.WATER)));
    public static final class_2248 field_10384 = register("blue_ice", plain(2.8f,GLASS));
    public static final class_2248 field_10409 = register("block_10409", plain(1.5f,STONE));
    public static final class_2248 field_10415 = register("block_10415", plain(1.5f,STONE));
    public static final class_2248 field_10421 = register("block_10421", plain(1.5f,STONE));
    public static final class_2248 field_10423 = register("block_10423", plain(1.5f,STONE));
    public static final class_2248 field_10431 = register("oak_log", plain(2f,WOOD));
    public static final class_2248 field_10434 = register("block_10434", plain(1.5f,STONE));
    public static final class_2248 field_10439 = register("block_10439", plain(1.5f,STONE));
    public static final class_2248 field_10445 = register("cobblestone", plain(2f,STONE));
    public static final class_2248 field_10446 = register("white_wool", plain(0.8f,WOOL));
    public static final class_2248 field_10453 = register("block_10453", plain(1.5f,STONE));
    public static final class_2248 field_10455 = register("block_10455", plain(1.5f,STONE));
    public static final class_2248 field_10458 = register("black_concrete", plain(1.8f,STONE));
    public static final class_2248 field_10459 = register("block_10459", plain(1.5f,STONE));
    public static final class_2248 field_10460 = register("block_10460", plain(1.5f,STONE));
    public static final class_2248 field_10466 = register("block_10466", plain(1.5f,STONE));
    public static final class_2248 field_10467 = register("block_10467", plain(1.5f,STONE));
    public static final class_2248 field_10473 = register("block_10473", plain(1.5f,STONE));
    /**
     * The game's snow holds 1 to 8 layers and only has collision from two layers up, whereas Layer
     * always acts as a single layer.
     */
    public static final class_2248 field_10477 = register("snow", new Layer(s(0.1f,WOOL).method_51371()));
    public static final class_2248 field_10479 = register("block_10479", plain(1.5f,STONE));
    public static final class_2248 field_10490 = register("block_10490", plain(1.5f,STONE));
    public static final class_2248 field_10491 = register("snow_block", plain(0.2f,WOOL));
    public static final class_2248 field_10499 = register("block_10499", plain(1.5f,STONE));
    public static final class_2248 field_10503 = register("oak_leaves", plain(0.2f,WOOL));
    public static final class_2248 field_10504 = register("bookshelf", plain(1.5f,WOOD));
    public static final class_2248 field_10506 = register("block_10506", plain(1.5f,STONE));
    public static final class_2248 field_10514 = register("block_10514", plain(1.5f,STONE));
    public static final class_2248 field_10519 = register("block_10519", plain(1.5f,STONE));
    public static final class_2248 field_10522 = register("block_10522", plain(1.5f,STONE));
    public static final class_2248 field_10526 = register("block_10526", plain(1.5f,STONE));
    public static final class_2248 field_10536 = register("block_10536", plain(1.5f,STONE));
    public static final class_2248 field_10541 = register("block_10541", plain(1.5f,STONE));
    public static final class_2248 field_10542 = register("block_10542", plain(1.5f,STONE));
    public static final class_2248 field_10555 = register("block_10555", plain(1.5f,STONE));
    public static final class_2248 field_10560 = register("block_10560", plain(1.5f,STONE));
    public static final class_2248 field_10566 = register("dirt", plain(0.5f,SAND));
    public static final class_2248 field_10576 = register("iron_bars", new class_2389(s(5f,STONE)));
    public static final class_2248 field_10580 = register("block_10580", plain(1.5f,STONE));
    public static final class_2248 field_10582 = register("block_10582", plain(1.5f,STONE));
    public static final class_2248 field_10593 = register("block_10593", plain(1.5f,STONE));
    public static final class_2248 field_10611 = register("block_10611", plain(1.5f,STONE));
    public static final class_2248 field_10615 = register("block_10615", plain(1.5f,STONE));
    public static final class_2248 field_16328 = register("block_16328", plain(1.5f,STONE));
    public static final class_2248 field_16330 = register("lectern", new class_3715(s(2.5f,WOOD)));
    public static final class_2248 field_16333 = register("smoker", plain(3.5f,STONE));
    public static final class_2248 field_16334 = register("blast_furnace", plain(3.5f,STONE));
    public static final class_2248 field_16335 = register("block_16335", plain(1.5f,STONE));
    public static final class_2248 field_16492 = register("block_16492", plain(1.5f,STONE));
    public static final class_2248 field_16541 = register("block_16541", plain(1.5f,STONE));
    /**
     * The game's bush has growth stages and slows and hurts entities inside it, whereas Plant here
     * only has no collision and a fixed outline.
     */
    public static final class_2248 field_16999 = register("sweet_berry_bush", new Plant(s(0f,WOOL)));
    public static final class_2248 field_17350 = register("campfire", new class_3922(1, s(2f,WOOD).method_22488()));
    /**
     * fire() gives soul fire the same light 15 and damage 1 as fire, where the game gives soul
     * fire light 10 and damage 2.
     */
    public static final class_2248 field_22089 = register("soul_fire", fire());
    public static final class_2248 field_22090 = register("soul_soil", plain(0.5f,SAND));
    public static final class_2248 field_22092 = register("block_22092", plain(1.5f,STONE));
    public static final class_2248 field_22093 = register("block_22093", plain(1.5f,STONE));
    public static final class_2248 field_22110 = register("block_22110", plain(1.5f,STONE));
    public static final class_2248 field_23860 = register("soul_campfire", new class_3922(2, s(2f,WOOD).method_22488()));
    public static final class_2248 field_23863 = register("block_23863", plain(1.5f,STONE));
    public static final class_2248 field_23869 = register("block_23869", plain(1.5f,STONE));
    public static final class_2248 field_23985 = register("block_23985", plain(1.5f,STONE));
    public static final class_2248 field_27097 = register("block_27097", plain(1.5f,STONE));
    public static final class_2248 field_27165 = register("block_27165", plain(1.5f,STONE));
    public static final class_2248 field_27171 = register("block_27171", plain(1.5f,STONE));
    public static final class_2248 field_27879 = register("block_27879", plain(1.5f,STONE));
    public static final class_2248 field_28048 = register("block_28048", plain(1.5f,STONE));
    public static final class_2248 field_28673 = register("block_28673", plain(1.5f,STONE));
    public static final class_2248 field_28674 = register("block_28674", plain(1.5f,STONE));
    public static final class_2248 field_28680 = register("block_28680", plain(1.5f,STONE));
    public static final class_2248 field_28681 = register("block_28681", plain(1.5f,STONE));
    public static final class_2248 field_29031 = register("block_29031", plain(1.5f,STONE));
    public static final class_2248 field_33508 = register("block_33508", plain(1.5f,STONE));
    public static final class_2248 field_37556 = register("block_37556", plain(1.5f,STONE));
    public static final class_2248 field_37557 = register("block_37557", plain(1.5f,STONE));
    public static final class_2248 field_37576 = register("block_37576", plain(1.5f,STONE));
    /** The flat world's floor: bedrock at the bottom, grass on top. */
    static final class_2248 BEDROCK = register("bedrock", new class_2248(s(0f, STONE).unbreakable()));
    /**
     * Grass is a plain block here: it neither spreads to dirt nor has the game's snowy state.
     */
    static final class_2248 GRASS_BLOCK = register("grass_block", plain(0.6f, WOOL));

    private static class_4970.class_2251 s(float strength, class_2498 sounds) {
        return class_4970.class_2251.method_9637().method_9632(strength).method_9626(sounds);
    }

    private static class_2248 plain(float strength, class_2498 sounds) { return new class_2248(s(strength, sounds)); }

    private static class_2248 fire() {
        return new Fire(class_4970.class_2251.method_9637().method_9634().method_9618().method_51371()
                .method_9631(x -> 15).method_9626(WOOL).method_50012(class_3619.field_15971));
    }

    private static class_2248 register(String name, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(name), block);
    }

    // ---- block tags: the game fills the tags the stand-in knows ----
    static {
        class_3481.field_21952.add(field_10036, field_22089);                 // fire
        class_3481.field_23799.add(field_17350, field_23860);                 // campfires
        // Only blocks defined in this class are added, while the game's sand, planks, logs, dirt
        // and overworld base-stone tags have many more members, such as red sand, birch planks,
        // coarse dirt and granite.
        class_3481.field_15466.add(field_10102);                              // sand
        class_3481.field_15471.add(field_10161, field_9975, field_10075);     // planks
        class_3481.field_15475.add(field_10431, field_10037);                 // logs
        class_3481.field_29822.add(field_10566, GRASS_BLOCK);                 // dirt
        class_3481.field_25806.add(field_10340);                              // base stone (overworld)
    }

    /** Whether a block is in a block tag. */
    static boolean isIn(class_6862<class_2248> tag, class_2248 block) { return tag != null && tag.contains(block); }

    /** A flat block that is walked through (snow layers). */
    private static final class Layer extends class_2248 {
        private static final class_265 SHAPE = method_9541(0, 0, 0, 16, 2, 16);
        Layer(class_4970.class_2251 s) { super(s); }
        @Override protected class_265 method_9530(class_2680 st, class_1922 w, class_2338 p, class_3726 c) { return SHAPE; }
        @Override protected class_265 method_9549(class_2680 st, class_1922 w, class_2338 p, class_3726 c) { return class_259.method_1073(); }
    }

    /** A plant without collision. */
    private static final class Plant extends class_2248 {
        private static final class_265 SHAPE = method_9541(1, 0, 1, 15, 16, 15);
        Plant(class_4970.class_2251 s) { super(s.method_9634()); }
        @Override protected class_265 method_9530(class_2680 st, class_1922 w, class_2338 p, class_3726 c) { return SHAPE; }
    }

    /** Fire: no collision, burns living entities inside it. */
    private static final class Fire extends class_2248 {
        private static final class_265 SHAPE = method_9541(0, 0, 0, 16, 1, 16);
        Fire(class_4970.class_2251 s) { super(s); }
        @Override protected class_265 method_9530(class_2680 st, class_1922 w, class_2338 p, class_3726 c) { return SHAPE; }
        @Override protected void method_9548(class_2680 st, class_1937 w, class_2338 p, class_1297 e) {
            // Only living entities are hurt here and none are set alight, whereas the game's fire
            // also sets entities burning.
            if (!w.field_9236 && e instanceof class_1309) e.method_5643(w.method_48963().method_48830(), 1.0F);
        }
    }

    /** A trapdoor: a thin floor when closed, a thin wall when open. */
    private static final class Trapdoor extends class_2248 {
        /**
         * Only the open property exists, so the shapes are always those of a bottom-half trapdoor
         * facing north, while the game also varies them by facing and half.
         */
        private static final class_265 CLOSED = method_9541(0, 0, 0, 16, 3, 16), OPEN = method_9541(0, 0, 13, 16, 16, 16);
        Trapdoor(class_4970.class_2251 s) { super(s); method_9590(method_9564().method_11657(class_2741.field_12537, false)); }
        @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> b) { b.method_11667(class_2741.field_12537); }
        @Override protected class_265 method_9530(class_2680 st, class_1922 w, class_2338 p, class_3726 c) {
            return st.method_11654(class_2741.field_12537) ? OPEN : CLOSED;
        }
    }
}
