// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/Team: a scoreboard team with its members, display name, colour and options.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** scoreboard/Team */
public class class_268 extends class_270 {
    final class_269 scoreboard;
    private final String name;
    final Set<String> members = Collections.synchronizedSet(new LinkedHashSet<>());
    private class_2561 displayName;
    private class_124 color;
    private boolean friendlyFire = true, showFriendlyInvisibles = true;

    class_268(class_269 scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = class_2561.method_43470(name);
    }

    @Override public String method_1197() { return name; }
    @Override public boolean method_1205() { return friendlyFire; }

    public void method_1135(boolean allowed) { friendlyFire = allowed; }
    /**
     * A null name falls back to the team's own name, where the game's Team throws
     * IllegalArgumentException; these setters never notify the scoreboard, unlike the game's.
     */
    public void method_1137(class_2561 name) { displayName = name == null ? class_2561.method_43470(this.name) : name; }
    public void method_1141(class_124 color) { this.color = color; }
    public void method_1143(boolean show) { showFriendlyInvisibles = show; }

    class_2561 displayName() { return displayName; }
    class_124 color() { return color; }
    boolean showsFriendlyInvisibles() { return showFriendlyInvisibles; }

    @Override public String toString() { return "Team[" + name + "]"; }
}
