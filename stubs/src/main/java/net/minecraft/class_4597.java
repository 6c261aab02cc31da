// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/VertexConsumerProvider: hands out a VertexConsumer per RenderLayer.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** client/render/VertexConsumerProvider */
public interface class_4597 {
    net.minecraft.class_4588 getBuffer(net.minecraft.class_1921 layer);

    /** client/render/VertexConsumerProvider$Immediate: buffers vertices per layer until draw(). */
    public static class class_4598 implements class_4597 {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("VertexConsumers");
        private final Map<class_1921, Buffer> buffers = new LinkedHashMap<>();
        /** Receives every finished quad (the GUI paints them, the world only counts). */
        interface QuadSink {
            void quad(class_1921 layer, float[] xs, float[] ys, int[] colors);
        }

        private final QuadSink sink;
        /** Total vertices drawn through this provider since it was made. */
        long drawnVertices;
        /** Vertices drawn per layer in the last draw(). */
        final Map<String, Integer> lastDrawn = new LinkedHashMap<>();

        class_4598(QuadSink sink) {
            this.sink = sink;
        }

        @Override
        public net.minecraft.class_4588 getBuffer(net.minecraft.class_1921 layer) {
            return buffers.computeIfAbsent(layer, Buffer::new);
        }

        /** draw: flushes every layer's vertices (as quads to the sink, if any). */
        public void method_22993() {
            lastDrawn.clear();
            for (Buffer b : buffers.values()) {
                b.finishVertex();
                int n = b.x.size();
                if (n == 0) continue;
                lastDrawn.merge(b.layer.toString(), n, Integer::sum);
                drawnVertices += n;
                if (sink != null) {
                    // Vertices are grouped by four into quads whatever the layer's draw mode,
                    // where the game goes by the layer's own mode; up to three leftover vertices
                    // get no quad and are cleared.
                    for (int i = 0; i + 3 < n; i += 4) {
                        float[] xs = new float[4], ys = new float[4];
                        int[] cs = new int[4];
                        for (int k = 0; k < 4; k++) {
                            xs[k] = b.x.get(i + k);
                            ys[k] = b.y.get(i + k);
                            cs[k] = b.color.get(i + k);
                        }
                        sink.quad(b.layer, xs, ys, cs);
                    }
                }
                b.clear();
            }
            if (!lastDrawn.isEmpty()) LOG.debug("drew {}", lastDrawn);
        }

        /** One layer's vertices: position and colour are kept; uv, light, overlay and normal are checked and dropped. */
        private static final class Buffer implements class_4588 {
            final class_1921 layer;
            final List<Float> x = new ArrayList<>(), y = new ArrayList<>(), z = new ArrayList<>();
            final List<Integer> color = new ArrayList<>();
            private boolean open;

            Buffer(class_1921 layer) {
                this.layer = layer;
            }

            void finishVertex() {
                // A vertex without a colour gets opaque white in this stub, while the game's
                // buffer throws for a vertex missing an element its format needs.
                if (open && color.size() < x.size()) color.add(0xFFFFFFFF);
                open = false;
            }

            void clear() {
                x.clear(); y.clear(); z.clear(); color.clear();
            }

            @Override
            public class_4588 method_22912(float px, float py, float pz) {
                finishVertex();
                // The game's buffer writes non-finite positions without complaint; this check
                // exists only in the stub.
                if (!Float.isFinite(px) || !Float.isFinite(py) || !Float.isFinite(pz)) {
                    throw new IllegalStateException("vertex with a non-finite position in " + layer);
                }
                x.add(px); y.add(py); z.add(pz);
                open = true;
                return this;
            }

            @Override
            public class_4588 method_39415(int argb) {
                if (!open) throw new IllegalStateException("color() before vertex()");
                if (color.size() < x.size()) color.add(argb); else color.set(color.size() - 1, argb);
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                // Texture, overlay, light and normal are checked only for call order and then
                // ignored, while the game writes them into the vertex.
                if (!open) throw new IllegalStateException("texture() before vertex()");
                return this;
            }

            @Override
            public class_4588 method_22922(int overlay) {
                if (!open) throw new IllegalStateException("overlay() before vertex()");
                return this;
            }

            @Override
            public class_4588 method_60803(int light) {
                if (!open) throw new IllegalStateException("light() before vertex()");
                return this;
            }

            @Override
            public class_4588 method_22914(float nx, float ny, float nz) {
                if (!open) throw new IllegalStateException("normal() before vertex()");
                return this;
            }
        }
    }
}
