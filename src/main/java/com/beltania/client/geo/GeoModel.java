package com.beltania.client.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

/**
 * A Bedrock {@code .geo.json} model: a tree of bones, each holding cubes built from quads.
 *
 * <p>A cube's corners are derived from {@code origin} and {@code size}. X coordinates are
 * negated when read, and so are the X and Y rotations, for bone and cube pivots alike.
 */
@Environment(EnvType.CLIENT)
public final class GeoModel {
    /** One quad: four corners, the matching UVs, and the face normal for lighting. */
    @Environment(EnvType.CLIENT)
    public record Quad(Vector3f[] pos, float[] u, float[] v, Vector3f normal) {}

    /** A cube: textured quads plus the cube's own pivot/rotation (in radians). */
    @Environment(EnvType.CLIENT)
    public static final class Cube {
        public final List<Quad> quads = new ArrayList<>();
        public final float pivotX, pivotY, pivotZ;
        public final float rotX, rotY, rotZ; // radians

        Cube(float[] pivot, float[] rot) {
            // see the class note on X
            this.pivotX = -pivot[0]; this.pivotY = pivot[1]; this.pivotZ = pivot[2];
            // Degrees to radians, with X and Y negated to match the mirrored X axis; Z keeps its
            // sign.
            this.rotX = (float) Math.toRadians(-rot[0]);
            this.rotY = (float) Math.toRadians(-rot[1]);
            this.rotZ = (float) Math.toRadians(rot[2]);
        }
    }

    /** A bone: a pivot, base rotation, some cubes, and child bones. */
    @Environment(EnvType.CLIENT)
    public static final class Bone {
        public final String name;
        public final float pivotX, pivotY, pivotZ;   // units, X-mirrored
        public final float baseRotX, baseRotY, baseRotZ; // radians
        public final List<Cube> cubes = new ArrayList<>();
        public final List<Bone> children = new ArrayList<>();

        /** Per-frame animation state, applied on top of the base rotation. */
        public float rotX, rotY, rotZ;
        public float posX, posY, posZ;
        public float scale = 1;
        public boolean hidden;
        public boolean cubesHidden;

        Bone(String name, float[] pivot, float[] rot) {
            this.name = name;
            // see the class note on X
            this.pivotX = -pivot[0]; this.pivotY = pivot[1]; this.pivotZ = pivot[2];
            // Same mirroring as the cube: X and Y rotations are negated, Z is not.
            this.baseRotX = (float) Math.toRadians(-rot[0]);
            this.baseRotY = (float) Math.toRadians(-rot[1]);
            this.baseRotZ = (float) Math.toRadians(rot[2]);
        }

        /** Clear every per-frame offset back to the authored pose. */
        public void reset() {
            rotX = rotY = rotZ = 0;
            posX = posY = posZ = 0;
            scale = 1;
            hidden = false;
            cubesHidden = false;
        }
    }

    public final List<Bone> roots = new ArrayList<>();
    public final Map<String, Bone> bones = new HashMap<>();
    public final float textureWidth, textureHeight;

    private GeoModel(float tw, float th) { this.textureWidth = tw; this.textureHeight = th; }

    /** Reset every bone's animation state to the authored pose. */
    public void resetPose() {
        for (Bone b : bones.values()) b.reset();
    }

    public Bone bone(String name) { return bones.get(name); }

    /**
     * Hide every bone whose name starts with the prefix, and with it its whole subtree.
     */
    public void hidePrefix(String prefix) {
        // Only the matched bone is flagged; the renderer skips a hidden bone's children, which is
        // what hides the subtree.
        for (Bone b : bones.values()) if (b.name.startsWith(prefix)) b.hidden = true;
    }

    /**
     * Hide every cube except those of the named bones and their descendants. Bones themselves
     * stay in the tree, so their transforms still apply to the children that are shown.
     */
    public void onlyShow(Set<String> keep) {
        for (Bone r : roots) onlyShow(r, keep, false);
    }

    private void onlyShow(Bone b, Set<String> keep, boolean inside) {
        boolean in = inside || keep.contains(b.name);
        // A listed bone passes inside=true down, so every descendant keeps its cubes even if
        // unlisted.
        b.cubesHidden = !in; // its own cubes draw only when it is on the listed chain
        for (Bone c : b.children) onlyShow(c, keep, in);
    }

    /**
     * Parse a {@code .geo.json}. The first entry of {@code minecraft:geometry} is used.
     */
    public static GeoModel parse(JsonObject root) {
        JsonArray geos = root.getAsJsonArray("minecraft:geometry");
        // Only the first geometry is read; an empty or absent array throws here.
        JsonObject geo = geos.get(0).getAsJsonObject();
        JsonObject desc = geo.getAsJsonObject("description");
        // Missing texture size defaults to 64, so UVs divide by 64 rather than zero.
        float tw = desc.has("texture_width") ? desc.get("texture_width").getAsFloat() : 64;
        float th = desc.has("texture_height") ? desc.get("texture_height").getAsFloat() : 64;
        GeoModel model = new GeoModel(tw, th);

        // bones first, keyed by name, then linked from their parent names
        Map<String, String> parents = new HashMap<>();
        List<String> order = new ArrayList<>();
        if (geo.has("bones")) {
            for (JsonElement el : geo.getAsJsonArray("bones")) {
                JsonObject b = el.getAsJsonObject();
                String name = b.get("name").getAsString();
                Bone bone = new Bone(name, vec(b, "pivot"), vec(b, "rotation"));
                // the bone's mirror and inflate are defaults; a cube's own values override them
                boolean boneMirror = b.has("mirror") && b.get("mirror").getAsBoolean();
                float boneInflate = b.has("inflate") ? b.get("inflate").getAsFloat() : 0;
                if (b.has("cubes")) {
                    for (JsonElement ce : b.getAsJsonArray("cubes")) {
                        bone.cubes.add(cube(ce.getAsJsonObject(), tw, th, boneMirror, boneInflate));
                    }
                }
                // A repeated name replaces the earlier map entry, but both are still linked from
                // order.
                model.bones.put(name, bone);
                order.add(name);
                if (b.has("parent")) parents.put(name, b.get("parent").getAsString());
            }
        }
        // Linking waits until every bone exists, so a child may appear before its parent in the
        // file. An unknown parent name makes the bone a root.
        for (String name : order) {
            Bone bone = model.bones.get(name);
            Bone parent = parents.containsKey(name) ? model.bones.get(parents.get(name)) : null;
            if (parent != null) parent.children.add(bone);
            else model.roots.add(bone);
        }
        return model;
    }

    private static float[] vec(JsonObject o, String key) {
        // An absent vector reads as zeros, e.g. a missing pivot puts the pivot at the origin.
        if (!o.has(key)) return new float[] {0, 0, 0};
        JsonArray a = o.getAsJsonArray(key);
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    private static Cube cube(JsonObject c, float tw, float th, boolean boneMirror, float boneInflate) {
        float[] origin = vec(c, "origin"), size = vec(c, "size");
        float inflate = c.has("inflate") ? c.get("inflate").getAsFloat() : boneInflate;
        boolean mirror = c.has("mirror") ? c.get("mirror").getAsBoolean() : boneMirror;
        Cube cube = new Cube(vec(c, "pivot"), vec(c, "rotation"));

        // X is negated, so the low corner comes from origin+size: origin 2, size 4, inflate 0
        // gives x0 = -6, x1 = -2.
        float x0 = -(origin[0] + size[0]) - inflate, x1 = -origin[0] + inflate;
        float y0 = origin[1] - inflate, y1 = origin[1] + size[1] + inflate;
        float z0 = origin[2] - inflate, z1 = origin[2] + size[2] + inflate;

        // corners, named by which face they belong to
        Vector3f bottomLeftBack = new Vector3f(x0, y0, z0),  bottomRightBack = new Vector3f(x0, y0, z1);
        Vector3f topLeftBack = new Vector3f(x0, y1, z0),     topRightBack = new Vector3f(x0, y1, z1);
        Vector3f topLeftFront = new Vector3f(x1, y1, z0),    topRightFront = new Vector3f(x1, y1, z1);
        Vector3f bottomLeftFront = new Vector3f(x1, y0, z0), bottomRightFront = new Vector3f(x1, y0, z1);

        // the quad each face is drawn with; mirroring swaps west/east and up/down
        Vector3f[] west = { topRightBack, topLeftBack, bottomLeftBack, bottomRightBack };
        Vector3f[] east = { topLeftFront, topRightFront, bottomRightFront, bottomLeftFront };
        Vector3f[] north = { topLeftBack, topLeftFront, bottomLeftFront, bottomLeftBack };
        Vector3f[] south = { topRightFront, topRightBack, bottomRightBack, bottomRightFront };
        Vector3f[] up = { topRightBack, topRightFront, topLeftFront, topLeftBack };
        Vector3f[] down = { bottomLeftBack, bottomLeftFront, bottomRightFront, bottomRightBack };

        JsonElement uvEl = c.get("uv");
        if (uvEl != null && uvEl.isJsonObject()) {
            // per-face UVs
            JsonObject faces = uvEl.getAsJsonObject();
            // A face with no uv entry adds no quad.
            addFace(cube, faces, "west", mirror ? east : west, new Vector3f(-1, 0, 0), tw, th, mirror);
            addFace(cube, faces, "east", mirror ? west : east, new Vector3f(1, 0, 0), tw, th, mirror);
            addFace(cube, faces, "north", north, new Vector3f(0, 0, -1), tw, th, mirror);
            addFace(cube, faces, "south", south, new Vector3f(0, 0, 1), tw, th, mirror);
            addFace(cube, faces, "up", mirror ? down : up, new Vector3f(0, 1, 0), tw, th, mirror);
            addFace(cube, faces, "down", mirror ? up : down, new Vector3f(0, -1, 0), tw, th, mirror);
        } else {
            // the legacy "uv": [u, v] box layout, unwrapped from the cube's corner
            float u = 0, v = 0;
            if (uvEl != null && uvEl.isJsonArray()) {
                u = uvEl.getAsJsonArray().get(0).getAsFloat();
                v = uvEl.getAsJsonArray().get(1).getAsFloat();
            }
            // Box layout uses whole-pixel sizes; a size of 2.5 unwraps as 2.
            float sx = (float) Math.floor(size[0]), sy = (float) Math.floor(size[1]), sz = (float) Math.floor(size[2]);
            // Box unwrap in texels for u=0, v=0, size 4x6x2: east at (0,2), north at (2,2), west
            // at (6,2), south at (8,2), up at (2,0), down at (6,2).
            box(cube, mirror ? east : west, new Vector3f(-1, 0, 0), u + sz + sx, v + sz, sz, sy, tw, th, mirror);
            box(cube, mirror ? west : east, new Vector3f(1, 0, 0), u, v + sz, sz, sy, tw, th, mirror);
            box(cube, north, new Vector3f(0, 0, -1), u + sz, v + sz, sx, sy, tw, th, mirror);
            box(cube, south, new Vector3f(0, 0, 1), u + sz + sx + sz, v + sz, sx, sy, tw, th, mirror);
            box(cube, up, new Vector3f(0, 1, 0), u + sz, v, sx, sz, tw, th, mirror);
            // Negative height makes the down face read its V range upward from v+sz.
            box(cube, down, new Vector3f(0, -1, 0), u + sz + sx, v + sz, sx, -sz, tw, th, mirror);
        }
        return cube;
    }

    /** One face from an explicit {@code uv}({@code [u,v]}) + {@code uv_size}({@code [w,h]}) entry. */
    private static void addFace(Cube cube, JsonObject faces, String name, Vector3f[] verts,
            Vector3f normal, float tw, float th, boolean mirror) {
        if (!faces.has(name)) return;
        JsonObject f = faces.getAsJsonObject(name);
        // Without uv_size the face gets zero extent, so all four corners sample one texel.
        JsonArray uv = f.getAsJsonArray("uv"), uvSize = f.has("uv_size") ? f.getAsJsonArray("uv_size") : null;
        float u = uv.get(0).getAsFloat(), v = uv.get(1).getAsFloat();
        float us = uvSize == null ? 0 : uvSize.get(0).getAsFloat();
        float vs = uvSize == null ? 0 : uvSize.get(1).getAsFloat();
        box(cube, verts, normal, u, v, us, vs, tw, th, mirror);
    }

    /**
     * One face, with UVs scaled to the texture size and anchored at the corner the quad starts
     * from. An unmirrored face swaps its left and right U; a mirrored one keeps them and has the
     * X of its normal flipped instead.
     */
    private static void box(Cube cube, Vector3f[] verts, Vector3f normal, float u, float v,
            float uSize, float vSize, float tw, float th, boolean mirror) {
        float u0 = u / tw, v0 = v / th, u1 = (u + uSize) / tw, v1 = (v + vSize) / th;
        Vector3f n = new Vector3f(normal);
        // Unmirrored faces get U reversed; mirrored faces keep U and negate the normal's X
        // instead.
        if (!mirror) { float t = u1; u1 = u0; u0 = t; }
        else n.mul(-1, 1, 1);
        // Corners are copied because neighbouring faces share the same vector objects.
        Vector3f[] copy = { new Vector3f(verts[0]), new Vector3f(verts[1]), new Vector3f(verts[2]), new Vector3f(verts[3]) };
        cube.quads.add(new Quad(copy,
                new float[] { u0, u1, u1, u0 }, new float[] { v0, v0, v1, v1 }, n));
    }
}
