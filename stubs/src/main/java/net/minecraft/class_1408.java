// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ai/pathing/EntityNavigation: finds a walking path (A* over the block grid: stand on solid
// ground, two free blocks, step up one, drop up to three) and steers its mob along it.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/** entity/ai/pathing/EntityNavigation */
public class class_1408 {
    /**
     * The search stops after a fixed 4000 visited nodes, whereas the game scales that cap with the
     * follow range, at 16 nodes per block.
     */
    private static final int MAX_VISITED = 4000;
    private final class_1308 mob;
    private float rangeMultiplier = 1.0f;
    private class_11 path;
    private double speed;

    public class_1408(class_1308 mob) { this.mob = mob; }

    public void method_23964(float multiplier) { this.rangeMultiplier = multiplier; }

    /** A path from the mob's position to within distance blocks of the target, or the best partial path. */
    public class_11 method_6348(class_2338 target, int distance) {
        // Each call searches anew and returns null early when the target lies horizontally beyond
        // the range. The game instead hands back the current path while it is unfinished and leads
        // to the same target.
        class_1937 world = mob.method_37908();
        class_1324 follow = mob.method_5996(class_5134.field_23717);
        double range = (follow == null ? 16.0 : follow.method_6194()) * rangeMultiplier;
        class_2338 start = class_2338.method_49637(mob.method_23317(), mob.method_23318() + 0.5, mob.method_23321());
        double tx = target.method_10263() - start.method_10263(), tz = target.method_10260() - start.method_10260();
        if (tx * tx + tz * tz > range * range) return null;
        start = ground(world, start);
        record N(int x, int y, int z) {}
        Map<N, N> parent = new HashMap<>();
        Map<N, Double> cost = new HashMap<>();
        PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Double.compare((double) a[0], (double) b[0]));
        N s = new N(start.method_10263(), start.method_10264(), start.method_10260());
        cost.put(s, 0.0);
        open.add(new Object[]{h(s.x, s.y, s.z, target), s});
        N best = s;
        double bestH = h(s.x, s.y, s.z, target);
        N found = null;
        int visited = 0;
        while (!open.isEmpty() && visited < MAX_VISITED) {
            N n = (N) open.poll()[1];
            visited++;
            double hn = h(n.x, n.y, n.z, target);
            if (hn < bestH) { bestH = hn; best = n; }
            if (Math.abs(n.x - target.method_10263()) + Math.abs(n.z - target.method_10260()) <= distance
                    && Math.abs(n.y - target.method_10264()) <= Math.max(1, distance)) {
                found = n;
                break;
            }
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = n.x + d[0], nz = n.z + d[1];
                Integer ny = standY(world, nx, n.y, nz);
                if (ny == null) continue;
                if ((nx - start.method_10263()) * (nx - start.method_10263()) + (nz - start.method_10260()) * (nz - start.method_10260()) > range * range) continue;
                N m = new N(nx, ny, nz);
                double c = cost.get(n) + 1.0 + (ny != n.y ? 0.5 : 0.0);
                Double old = cost.get(m);
                if (old == null || c < old) {
                    cost.put(m, c);
                    parent.put(m, n);
                    open.add(new Object[]{c + h(nx, ny, nz, target), m});
                }
            }
        }
        N end = found != null ? found : best;
        List<class_9> nodes = new ArrayList<>();
        for (N n = end; n != null; n = parent.get(n)) nodes.add(new class_9(n.x, n.y, n.z));
        Collections.reverse(nodes);
        if (nodes.size() <= 1 && found == null) return null;
        return new class_11(nodes, target);
    }

    private static double h(int x, int y, int z, class_2338 t) {
        double dx = x - t.method_10263(), dy = y - t.method_10264(), dz = z - t.method_10260();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean free(class_1937 w, int x, int y, int z) {
        class_2338 p = new class_2338(x, y, z);
        class_2680 s = w.method_8320(p);
        return s == null || s.method_26215() || s.method_26220(w, p).method_1110();
    }

    private static boolean standable(class_1937 w, int x, int y, int z) {
        return free(w, x, y, z) && free(w, x, y + 1, z) && !free(w, x, y - 1, z);
    }

    /** Where a walker coming from height y can stand in column x,z: same, one up, or up to three down. */
    private static Integer standY(class_1937 w, int x, int y, int z) {
        if (standable(w, x, y, z)) return y;
        if (standable(w, x, y + 1, z) && free(w, x, y + 2, z)) return y + 1;
        for (int dy = 1; dy <= 3; dy++) {
            if (!free(w, x, y - dy + 1, z)) break;
            if (standable(w, x, y - dy, z)) return y - dy;
        }
        return null;
    }

    private static class_2338 ground(class_1937 w, class_2338 p) {
        for (int i = 0; i < 4 && free(w, p.method_10263(), p.method_10264() - 1, p.method_10260()); i++) p = p.method_10074();
        return p;
    }

    /** Stand-in: follows the path at the speed (a multiplier of the movement-speed attribute). */
    public boolean startMovingAlong(class_11 path, double speed) {
        this.path = path;
        this.speed = speed;
        return path != null && !path.method_46();
    }

    public void stop() { path = null; }
    public boolean isIdle() { return path == null || path.method_46(); }

    /** One tick: skip reached nodes, then turn the mob to the next node and walk. */
    void tick() {
        // Here the mob is steered directly by setting its yaw, body yaw and forward speed. The
        // game instead passes the next node to the mob's move control, which turns and walks the
        // mob.
        if (isIdle()) return;
        while (!path.method_46()) {
            class_9 n = path.method_29301();
            double dx = n.field_40 + 0.5 - mob.method_23317(), dz = n.field_38 + 0.5 - mob.method_23321();
            if (dx * dx + dz * dz < 0.25 && Math.abs(n.field_39 - mob.method_23318()) < 1.0) path.method_44();
            else break;
        }
        if (path.method_46()) {
            mob.field_6250 = 0;
            return;
        }
        class_9 n = path.method_29301();
        double dx = n.field_40 + 0.5 - mob.method_23317(), dz = n.field_38 + 0.5 - mob.method_23321();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.method_36456(yaw);
        mob.method_5847(yaw);
        class_1324 attr = mob.method_5996(class_5134.field_23719);
        mob.moveSpeedFactor = (float) speed;
        mob.field_6250 = (float) (speed * (attr == null ? 0.25 : attr.method_6194()));
        if (n.field_39 > mob.method_23318() + 0.5 || mob.field_5976) mob.method_6100(true);
    }
}
