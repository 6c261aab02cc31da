// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// sound/BlockSoundGroup: the sounds a block makes when broken, placed or hit.
package net.minecraft;

/** sound/BlockSoundGroup */
public class class_2498 {
    static final class_2498 STONE = of("stone");
    static final class_2498 WOOD = of("wood");
    public static final class_2498 field_11526 = of("sand"); // SAND
    public static final class_2498 field_11537 = of("glass"); // GLASS
    public static final class_2498 field_11543 = of("wool"); // WOOL

    final float volume = 1.0F, pitch = 1.0F;
    private final class_3414 breakSound, placeSound, hitSound;

    /**
     * Holds only break, place and hit sounds, unlike the game's groups, which also carry step and
     * fall sounds.
     */
    private class_2498(class_3414 breakSound, class_3414 placeSound, class_3414 hitSound) {
        this.breakSound = breakSound; this.placeSound = placeSound; this.hitSound = hitSound;
    }

    private static class_2498 of(String material) {
        return new class_2498(sound(material, "break"), sound(material, "place"), sound(material, "hit"));
    }

    private static class_3414 sound(String material, String what) {
        class_2960 id = class_2960.method_60656("block." + material + "." + what);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    public class_3414 method_10595() { return breakSound; }
    public class_3414 method_10596() { return hitSound; }
    public class_3414 method_10598() { return placeSound; }
}
