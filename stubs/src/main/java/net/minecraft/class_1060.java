// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/TextureManager: textures by id; registered ones, or PNGs from the class path's
// assets/<namespace>/<path>, or a blank placeholder when the art is missing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** client/texture/TextureManager */
public class class_1060 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("TextureManager");
    private final Map<net.minecraft.class_2960, net.minecraft.class_1044> textures = new HashMap<>();
    private static final net.minecraft.class_1044 MISSING = new net.minecraft.class_1044() {
        @Override
        int averageColor() {
            return 0xFFFFFFFF;
        }
    };

    class_1060() {
    }

    /** registerTexture */
    public void method_4616(net.minecraft.class_2960 id, net.minecraft.class_1044 texture) {
        textures.put(id, texture);
        LOG.debug("texture {} registered ({})", id, texture.getClass().getSimpleName());
    }

    net.minecraft.class_1044 getTexture(net.minecraft.class_2960 id) {
        return textures.computeIfAbsent(id, this::load);
    }

    int averageColor(net.minecraft.class_2960 id) {
        return getTexture(id).averageColor();
    }

    private net.minecraft.class_1044 load(net.minecraft.class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        try (java.io.InputStream in = class_1060.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
                if (img != null) return new net.minecraft.class_1043(net.minecraft.class_1011.fromImage(img));
            }
        } catch (java.io.IOException e) {
            LOG.warn("Failed to load texture {}", id, e);
        }
        LOG.debug("texture {} is missing, using a blank placeholder", id);
        // A missing or unreadable PNG gives this white placeholder, unlike the game, which falls
        // back to its magenta and black missing texture.
        return MISSING;
    }
}
