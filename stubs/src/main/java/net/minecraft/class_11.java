// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ai/pathing/Path: the nodes from start to end and the index of the next one.
package net.minecraft;

import java.util.List;

/** entity/ai/pathing/Path */
public class class_11 {
    private final List<class_9> nodes;
    private final class_2338 target;
    private int currentIndex;

    public class_11(List<class_9> nodes, class_2338 target) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
    }

    public void method_44() { currentIndex++; }
    public boolean method_46() { return currentIndex >= nodes.size(); }
    public class_9 method_29301() { return nodes.get(currentIndex); }

    /** Stand-in: the number of nodes, the end node and the target. */
    public int getLength() { return nodes.size(); }
    public class_9 getEnd() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public class_2338 getTarget() { return target; }

    @Override public String toString() { return "Path(length=" + nodes.size() + ", index=" + currentIndex + ", target=" + target + ")"; }
}
