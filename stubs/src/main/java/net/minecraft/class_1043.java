// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/NativeImageBackedTexture: a texture made from a NativeImage in memory.
package net.minecraft;

/** client/texture/NativeImageBackedTexture */
public class class_1043 extends net.minecraft.class_1044 {
    private final net.minecraft.class_1011 image;

    public class_1043(net.minecraft.class_1011 image) {
        // This stub only keeps the image; the game also uploads it to a GPU texture here.
        this.image = image;
    }

    @Override
    int averageColor() {
        return image.averageArgb();
    }
}
