package com.beltania.npc;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1576;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.server.MinecraftServer;

/** Relationships: alignment side, assignment, combat and NPC target selection. */
public final class Sides {
    private Sides() {}

    /** Grudge window in ticks: whoever hurt an NPC or a nearby ally within this time stays a target. */
    public static final int GRUDGE_TICKS = 200;

    /** Tag that marks a test/training dummy as a valid target for any side. */
    public static final String DUMMY_TAG = "beltania_dummy";

    /** Side of an entity: its own for an NPC, otherwise the scoreboard team's. */
    public static Side of(class_1297 e) {
        // A null entity has no side, so callers may pass an absent attacker or owner.
        if (e == null) return Side.NONE;
        // An NPC's side comes from its spec, not its scoreboard team, so the two can differ.
        if (e instanceof NpcPlayer n) return n.spec.side;
        class_268 t = e.method_5781();
        return t == null ? Side.NONE : Side.byTeamName(t.method_1197());
    }

    /**
     * An ALLY-side entity and a side-less real player count as allied, in both
     * directions. Returns {@code true} in that case, or {@code null} to defer to
     * the plain team check.
     */
    public static Boolean extraAllied(class_1297 a, class_1297 b) {
        // Null means no opinion; an entity is never reported as allied with itself here.
        if (a == null || b == null || a == b) return null;
        Side sa = of(a), sb = of(b);
        // Only a real player with no side is covered; NPCs are excluded even though they are
        // players.
        if (sa == Side.ALLY && b instanceof class_1657 && !(b instanceof NpcPlayer) && sb == Side.NONE) return true;
        if (sb == Side.ALLY && a instanceof class_1657 && !(a instanceof NpcPlayer) && sa == Side.NONE) return true;
        return null;
    }

    /**
     * Whether {@code attacker} is kept from harming {@code target}: they are
     * allied, unless they share a team that allows friendly fire.
     */
    public static boolean shielded(class_1309 attacker, class_1309 target) {
        if (attacker == null || target == null || attacker == target) return false;
        // Entities that are not allied are never shielded, whatever their teams.
        if (!attacker.method_5722(target)) return false;
        class_268 ta = attacker.method_5781();
        // With a shared team, friendly fire on that team decides; allies on different teams are
        // always shielded.
        if (ta != null && ta == target.method_5781()) return !ta.method_1205();
        return true; // allied without sharing a team
    }

    /**
     * Whether {@code me} should be fighting {@code o}. Dummies and anyone holding
     * a grudge are always targets; otherwise only players and NPCs, by side:
     * <ul>
     *   <li><b>HOSTILE</b> — everyone.</li>
     *   <li><b>ENEMY</b> — real players, ALLY side and coloured sides.</li>
     *   <li><b>ALLY</b> — ENEMY and HOSTILE sides, and NPCs of coloured sides.</li>
     *   <li><b>NONE</b> — nobody.</li>
     *   <li>coloured sides — other coloured sides, ENEMY and HOSTILE.</li>
     * </ul>
     */
    public static boolean wantsToFight(NpcPlayer me, class_1309 o) {
        if (o == me || !o.method_5805() || o.method_7325()) return false;
        // NPCs fight only within their own arena; others only meet NPCs of arena 0
        if (o instanceof NpcPlayer on ? on.spec.arena != me.spec.arena : me.spec.arena != 0) return false;
        if (o instanceof class_1657 p && (p.method_7337() || p.method_7325())) return false;
        // Teammates are rejected before the dummy and grudge checks, so neither can make an NPC
        // hit its own team.
        if (me.method_5722(o)) return false;               // teammates
        if (isDummy(o)) return true;                       // training dummies are always fair game
        if (grudge(me, o)) return true;                    // struck me or an allied player nearby
        boolean isNpc = o instanceof NpcPlayer;
        boolean isPlayer = o instanceof class_1657 && !isNpc;
        // Mobs that are neither dummies nor grudge holders are ignored by every side.
        if (!isNpc && !isPlayer) return false;             // only players and NPCs
        Side mine = me.spec.side, theirs = of(o);
        return switch (mine) {
            case HOSTILE -> true;
            case ENEMY -> isPlayer || theirs == Side.ALLY || theirs.colour();
            case ALLY -> theirs == Side.ENEMY || theirs == Side.HOSTILE || (theirs.colour() && isNpc);
            case NONE -> false;
            // Colour sides: the default branch covers every side that is not listed above.
            default -> theirs.colour() || theirs == Side.ENEMY || theirs == Side.HOSTILE;
        };
    }

    /** Did {@code o} hurt this NPC recently, or an allied player within 32 blocks of it? */
    static boolean grudge(NpcPlayer me, class_1309 o) {
        if (recentlyHurtBy(me, o)) return true;
        for (class_1657 p : me.method_51469().method_18456()) {
            // 1024 is 32 squared, so this compares squared distance against 32 blocks.
            if (p == me || !p.method_5805() || !me.method_5722(p) || p.method_5858(me) >= 1024) continue;
            if (recentlyHurtBy(p, o)) return true;
        }
        return false;
    }

    static boolean recentlyHurtBy(class_1309 victim, class_1309 o) {
        // The age minus the last-hurt tick gives ticks since the hit; with 200 the grudge lasts 10
        // seconds at 20 ticks per second.
        return victim.method_6065() == o && victim.field_6012 - victim.method_6117() < GRUDGE_TICKS;
    }

    /** A dummy counts as a combatant: tagged, or a dummy-type mob named "Training Dummy". */
    public static boolean isDummy(class_1297 e) {
        if (e.method_5752().contains(DUMMY_TAG)) return true;
        // The name must match exactly, case included, and must be a custom name.
        return e instanceof class_1576 && e.method_16914() && "Training Dummy".equals(e.method_5797().getString());
    }

    /**
     * Puts a score holder on its side's team, leaving any previous "sa_" team
     * first so switching sides works; a side without a team name leaves it
     * team-less.
     */
    public static void assign(MinecraftServer server, String scoreHolder, Side side) {
        class_269 sb = server.method_3845();
        class_268 cur = sb.method_1164(scoreHolder);
        // Only teams whose names start with "sa_" are left, so teams made by others stay
        // untouched.
        if (cur != null && cur.method_1197().startsWith("sa_")) sb.method_1157(scoreHolder, cur);
        String name = side.teamName();
        // A side with no team name stops here, after the old team has already been left.
        if (name == null) return;
        sb.method_1172(scoreHolder, team(sb, side));
    }

    static class_268 team(class_269 sb, Side side) {
        String name = side.teamName();
        // The team is reused if present and only created once; its label is set only on creation.
        class_268 t = sb.method_1153(name);
        if (t == null) {
            t = sb.method_1171(name);
            t.method_1137(class_2561.method_43470(side.label));
        }
        // Colour and friendly fire are reapplied on every call, so edits made elsewhere are
        // overwritten.
        t.method_1141(side.format);
        t.method_1135(false);     // teammates cannot hurt one another
        t.method_1143(true);
        return t;
    }
}
