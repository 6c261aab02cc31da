package com.beltania.client.geo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beltania.BeltaNia;
import com.beltania.stand.StandKit;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Loads Bedrock stand models from {@code geo/} and supplies their textures.
 *
 * <p>Where the resource pack ships a texture with the matching path it wins; otherwise a small
 * atlas is generated from the Stand's palette: a 4x4 grid of solid colour cells, so the recipe
 * is just a list of sixteen RGB values.
 */
@Environment(EnvType.CLIENT)
public final class GeoModels implements SimpleSynchronousResourceReloadListener {
    public static final GeoModels INSTANCE = new GeoModels();

    private final Map<String, GeoModel> models = new HashMap<>();
    private final Map<String, class_2960> textures = new HashMap<>();
    private class_3300 resources;

    @Override
    public class_2960 getFabricId() {
        return BeltaNia.id("stand_models");
    }

    @Override
    public void method_14491(class_3300 manager) {
        this.resources = manager;
        // Both caches are cleared on reload so stale models and texture ids from the previous pack
        // are not served.
        models.clear();
        textures.clear();
        Map<class_2960, class_3298> found = manager.method_14488("geo",
                id -> id.method_12832().endsWith(".geo.json"));
        for (Map.Entry<class_2960, class_3298> e : found.entrySet()) {
            // our own models only — other namespaces ship their own
            if (!e.getKey().method_12836().equals("beltania")) continue;
            // A path such as geo/stand/star.geo.json becomes the key stand/star.
            String key = e.getKey().method_12832().substring("geo/".length(),
                    e.getKey().method_12832().length() - ".geo.json".length());
            try (Reader r = e.getValue().method_43039()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                models.put(key, GeoModel.parse(json));
            } catch (Exception ex) {
                BeltaNia.LOGGER.error("Could not load stand model {}", e.getKey(), ex);
            }
        }
        BeltaNia.LOGGER.info("Loaded {} stand models", models.size());
    }

    /** The model for a Stand, falling back to the rig its kit names. */
    public GeoModel standModel(StandKit kit) {
        GeoModel m = models.get("stand/" + kit.id);
        // With neither a stand nor a rig model present, this returns null.
        return m != null ? m : models.get("rig/" + kit.rig.id);
    }

    /** The model of the kit's alternate form. Falls back to the Stand's own model. */
    public GeoModel formModel(StandKit kit) {
        GeoModel m = kit.formModel == null ? null : models.get("stand/" + kit.formModel);
        return m != null ? m : standModel(kit);
    }

    /** The texture for the alternate form, with the same shipped-or-generated fallback. */
    public class_2960 formTexture(StandKit kit) {
        if (kit.formModel == null) return standTexture(kit);
        // Cached under the form's key, so later calls skip the lookup and do not register again.
        return textures.computeIfAbsent("stand/" + kit.formModel, k -> {
            class_2960 custom = BeltaNia.id("textures/stand/" + kit.formModel + ".png");
            if (exists(custom)) return custom;
            // A form without its own palette is painted with the Stand's palette.
            return generate("generated/stand/" + kit.formModel, Palette.forStand(
                    kit.formPalette != null ? kit.formPalette : kit.palette));
        });
    }

    /** The model for a projectile visual, or the plain orb if none is authored. */
    public GeoModel projectileModel(String visual) {
        GeoModel m = models.get("projectile/" + visual);
        // Returns null if no orb model is loaded either.
        return m != null ? m : models.get("projectile/orb");
    }

    /** A Stand's texture — shipped if present, otherwise a generated atlas from its palette. */
    public class_2960 standTexture(StandKit kit) {
        return textures.computeIfAbsent("stand/" + kit.id, k -> {
            class_2960 custom = BeltaNia.id("textures/stand/" + kit.id + ".png");
            if (exists(custom)) return custom;
            return generate("generated/stand/" + kit.id, Palette.forStand(kit.palette));
        });
    }

    /** A projectile's texture — its own if shipped, else the shared projectile sheet. */
    public class_2960 projectileTexture(String visual) {
        class_2960 cached = textures.get("projectile/" + visual);
        if (cached != null) return cached;
        class_2960 custom = BeltaNia.id("textures/projectile/" + visual + ".png");
        class_2960 tex;
        if (exists(custom)) {
            tex = custom;
        } else {
            // one generated sheet serves every projectile that lacks a shipped texture
            tex = textures.get("projectile/__sheet");
            if (tex == null) {
                tex = generate("generated/projectiles", Palette.forProjectiles());
                textures.put("projectile/__sheet", tex);
            }
        }
        textures.put("projectile/" + visual, tex);
        return tex;
    }

    private boolean exists(class_2960 id) {
        // Before the first reload no manager is stored, so everything counts as missing and gets
        // generated.
        return resources != null && resources.method_14486(id).isPresent();
    }

    /** Build a colour-cell texture, register it under the given path and return its id. */
    private class_2960 generate(String path, int[] cells) {
        class_2960 id = BeltaNia.id(path);
        class_1011 img = Palette.image(cells);
        // Registers through the client's texture manager, which must already exist when this runs.
        class_310.method_1551().method_1531().method_4616(id, new class_1043(img));
        return id;
    }
}
