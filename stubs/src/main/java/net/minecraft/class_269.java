// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/Scoreboard: teams and which score holder is on which team.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** scoreboard/Scoreboard */
public class class_269 {
    private final Map<String, class_268> teams = new HashMap<>();
    private final Map<String, class_268> teamsByHolder = new HashMap<>();

    class_269() {}

    public synchronized class_268 method_1153(String name) { return teams.get(name); }

    /** addTeam: a new team; a team of that name must not exist yet. */
    public synchronized class_268 method_1171(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        class_268 t = new class_268(this, name);
        teams.put(name, t);
        return t;
    }

    public synchronized class_268 method_1164(String holder) { return teamsByHolder.get(holder); }

    /** addScoreHolderToTeam: moves the holder to the team; false if it was already on it. */
    public synchronized boolean method_1172(String holder, class_268 team) {
        class_268 old = teamsByHolder.get(holder);
        if (old == team) return false;
        if (old != null) method_1157(holder, old);
        teamsByHolder.put(holder, team);
        team.members.add(holder);
        return true;
    }

    public synchronized void method_1157(String holder, class_268 team) {
        if (teamsByHolder.get(holder) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.method_1197() + "'.");
        teamsByHolder.remove(holder);
        team.members.remove(holder);
    }
}
