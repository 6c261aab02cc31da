package com.beltania.client.geo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * Builds 16x16 textures from sixteen colours, each painted as a solid 4x4 cell of the grid.
 */
@Environment(EnvType.CLIENT)
public final class Palette {
    private Palette() {}

    /**
     * Sixteen cells from a Stand palette: primary, secondary, accent, glow, then shaded variants,
     * two fixed neutrals, two optional extra colours, and the first four again. Colours are
     * {@code 0xRRGGBB}. A palette may carry fewer than six colours; the missing extra cells then
     * fall back to the glow.
     */
    public static int[] forStand(int[] p) {
        // The palette needs at least four colours or this throws.
        int primary = p[0], secondary = p[1], accent = p[2], glow = p[3];
        return new int[] {
            primary,                       // 0 primary
            secondary,                     // 1 secondary
            accent,                        // 2 accent
            glow,                          // 3 glow
            shade(primary, 0.7f),          // 4 darker primary
            shade(secondary, 1.5f),        // 5 brighter secondary
            shade(accent, 0.75f),          // 6 darker accent
            0xF2F2F2,                      // 7 near-white
            0x161616,                      // 8 near-black
            shade(primary, 1.3f),          // 9 brighter primary
            p.length > 4 ? p[4] : glow,    // 10 fifth palette colour
            p.length > 5 ? p[5] : glow,    // 11 sixth palette colour
            primary,                       // 12 primary
            secondary,                     // 13 secondary
            accent,                        // 14 accent
            glow                           // 15 glow
        };
    }

    /** The shared projectile sheet's sixteen colours. */
    public static int[] forProjectiles() {
        return new int[] {
            0xC8CED6,
            0x5A606B,
            0xFF7A1A,
            0xFFD23F,
            0x2ECC71,
            0xA8F0C6,
            0xFFFFFF,
            0xD64545,
            0xE8C547,
            0x2B2B2E,
            0xD9B97A,
            0xE0B040,
            0x9E1F12,
            0x2FB8A6,
            0x3D8EE0,
            0xA9B6C8
        };
    }

    /** Paint the sixteen cells onto a fresh 16x16 image. */
    public static class_1011 image(int[] cells) {
        class_1011 img = new class_1011(16, 16, false);
        for (int i = 0; i < 16; i++) {
            int rgb = cells[i];
            // Cell i fills a 4x4 block at column i%4, row i/4; cell 5 covers x 4..7 and y 4..7.
            int cx = (i % 4) * 4, cy = (i / 4) * 4;
            for (int x = 0; x < 4; x++)
                for (int y = 0; y < 4; y++) img.method_4305(cx + x, cy + y, abgr(rgb));
        }
        return img;
    }

    private static int abgr(int rgb) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Alpha is forced to 255, so every cell is opaque.
        return (255 << 24) | (b << 16) | (g << 8) | r; // the image stores ABGR
    }

    private static int shade(int rgb, float f) {
        // Each channel is scaled then clamped: 200 * 1.5 = 300 becomes 255.
        int r = clamp(((rgb >> 16) & 255) * f);
        int g = clamp(((rgb >> 8) & 255) * f);
        int b = clamp((rgb & 255) * f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The cast truncates, so 178.5 becomes 178.
     */
    private static int clamp(float c) { return (int) Math.max(0, Math.min(255, c)); }
}
