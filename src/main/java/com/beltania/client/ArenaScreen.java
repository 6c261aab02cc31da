/*
 * Keeps a client-side copy of the NPC fight that the server sends as text lines, and shows it next
 * to controls for spawning new NPCs or editing one. `onRoster` rebuilds the static roster and
 * spawn-point set, then bumps a version counter. The tick method compares that counter with what
 * it last saw, re-requests the list every 20 ticks, and refreshes button labels, visibility and
 * enabled state. Every change goes to the server as an `NpcRequest` through `send`; the screen
 * changes nothing locally. The `editing` id switches the middle panel between new fighters (0) and
 * editing one NPC, and `respawn` is swapped with `newRespawn` on that switch.
 */
package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.npc.Side;
import com.beltania.npc.Skill;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/** Left side: a searchable stand picker and the fighter being set up. Right side:
 *  everyone in the fight with their live HP - click an NPC to edit it, click a player to change
 *  their team. */
@Environment(EnvType.CLIENT)
public class ArenaScreen extends class_437 {
    public ArenaScreen() { super(class_2561.method_43470("Arena")); }

    /* ---------------- data from the server ---------------- */

    @Environment(EnvType.CLIENT)
    record Fighter(boolean npc, int id, String name, String stand, Side side, Skill skill,
                   boolean alive, int hp, int maxHp, boolean respawn, boolean random, boolean you,
                   boolean reroll) {}
    /**
     * Static, so it outlives the screen and is filled only by `onRoster`; rows are drawn and
     * clicked in the order the server sent them.
     */
    private static final List<Fighter> ROSTER = new ArrayList<>();
    /** Sides that have a team spawn point set. */
    private static final Set<Side> SPAWN_POINTS = EnumSet.noneOf(Side.class);
    /**
     * Mirrors the server's pause state; the pause button sends the opposite of this value.
     */
    private static boolean paused;
    private static boolean canUndo;

    /**
     * Line formats read here: "P|name|side|you" for a player, "S|side" for a side with a spawn
     * point, and "N|id|name|stand|side|skill|alive|hp|maxHp|respawn|random[|reroll]" for an NPC.
     * Flags are true only when the field is exactly "1".
     */
    public static void onRoster(Payloads.NpcRoster r) {
        // Both collections are cleared first, so anything missing from this payload disappears; a
        // payload with no lines empties the roster.
        ROSTER.clear();
        SPAWN_POINTS.clear();
        paused = r.paused();
        canUndo = r.canUndo();
        for (String line : r.lines()) {
            // The limit of -1 keeps trailing empty fields, so a line ending in "|" still has every
            // index and later fields do not shift.
            String[] f = line.split("\\|", -1);
            // A short line or a bad number throws before `add` runs, because the constructor
            // arguments are evaluated first; the line is dropped whole and parsing goes on with
            // the next one.
            try {
                if (f[0].equals("P")) {
                    // Players get id 0, hp 0 and a placeholder skill; with `npc` false, `find`
                    // never returns them.
                    ROSTER.add(new Fighter(false, 0, f[1], "", side(f[2]), Skill.EXPERT, true,
                            0, 0, false, false, f[3].equals("1"), false));
                } else if (f[0].equals("S")) {
                    SPAWN_POINTS.add(side(f[1]));
                } else if (f[0].equals("N")) {
                    // The reroll field is optional: a line with only 11 fields reads as false.
                    ROSTER.add(new Fighter(true, Integer.parseInt(f[1]), f[2], f[3], side(f[4]),
                            skill(f[5]), f[6].equals("1"), Integer.parseInt(f[7]),
                            Integer.parseInt(f[8]), f[9].equals("1"), f[10].equals("1"), false,
                            f.length > 11 && f[11].equals("1")));
                }
            } catch (RuntimeException ignored) {}
        }
        // The bump lets the tick method tell that a new roster has arrived since its last run.
        rosterVersion++;
    }
    /**
     * An unknown side maps to NONE, so drawing code that reads `fi.side.argb` always has a value.
     */
    private static Side side(String s) { Side v = Side.parse(s); return v == null ? Side.NONE : v; }
    private static Skill skill(String s) { Skill v = Skill.parse(s); return v == null ? Skill.EXPERT : v; }
    /**
     * Starts at 0 and becomes 1 with the first roster; the tick method waits for a value above 0
     * before it ends an edit.
     */
    private static int rosterVersion;

    /**
     * Cycling order for the side button. NONE is absent, so a new NPC always gets a side.
     */
    private static final Side[] NPC_SIDES = {Side.ENEMY, Side.ALLY, Side.HOSTILE, Side.RED,
            Side.BLUE, Side.GREEN, Side.YELLOW, Side.ORANGE, Side.PURPLE, Side.WHITE, Side.BLACK};
    /**
     * Cycling order for a player's team; NONE comes first and shows as "No team".
     */
    private static final Side[] PLAYER_SIDES = {Side.NONE, Side.RED, Side.BLUE, Side.GREEN,
            Side.YELLOW, Side.ORANGE, Side.PURPLE, Side.WHITE, Side.BLACK};

    /**
     * Static, so every picker this class creates is given the same instance.
     */
    private static final StandPicker.Memory MEMORY = new StandPicker.Memory();
    /**
     * LIST_W is the stand list width, ROW_H the roster row height and TOP the y of the first
     * roster row.
     */
    private static final int LIST_W = 128, MID_W = 150, ROW_H = 12, TOP = 30;

    private class_342 search;
    private StandPicker picker;
    /**
     * `rosterScroll` is the first roster row shown and is clamped while drawing. `refreshIn`
     * counts ticks to the next list request; it starts at 0, so the first tick asks at once.
     */
    private int rosterScroll, refreshIn;
    private StandKit pick;            // the picked stand; ignored while pickRandom is on
    private boolean pickRandom = true;
    private Side side = Side.ENEMY;
    private Skill skillSel = Skill.EXPERT;
    /**
     * Kept between 1 and 8 by the minus and plus buttons.
     */
    private int count = 1;
    private boolean respawn = true;   // respawn toggle of the fighter shown in the middle panel
    private boolean newRespawn = true; // the setting for fighters that aren't being edited
    private int editing;              // npc id being edited, 0 = the spawn panel
    /**
     * Starts below any real version, so the first tick always sees a change.
     */
    private int seenVersion = -1;
    private class_4185 sideBtn, skillBtn, minus, plus, spawn, apply, removeBtn, done,
            pauseBtn, clearBtn, undoBtn, setSpawnBtn, clearSpawnBtn, respawnBtn;
    private boolean reroll;           // reroll-on-death toggle
    private class_4185 rerollBtn;

    /**
     * Every request has one int and four strings; ops that need fewer fields pass 0 or "".
     */
    private static void send(String op, int n, String a, String b, String c, String d) {
        ClientPlayNetworking.send(new Payloads.NpcRequest(op, n, a, b, c, d));
    }

    /**
     * Can run again on the same instance: the typed search text is carried over and the existing
     * picker is kept, while all buttons are rebuilt.
     */
    @Override
    protected void method_25426() {
        String typed = search == null ? "" : search.method_1882();
        search = new class_342(field_22793, 8, 8, LIST_W - 4, 16, class_2561.method_43470("Search"));
        search.method_47404(class_2561.method_43470("Search all stands..."));
        // The text is set before the responder is attached, so it cannot fire while `picker` is
        // still null on the first run.
        search.method_1852(typed);
        search.method_1863(s -> picker.setQuery(s));
        method_37063(search);
        // The picker reads the selection as null while random is on, and it reports a choice back.
        // A null choice means random, and any other kit turns random off.
        if (picker == null) picker = new StandPicker(this, field_22793, MEMORY, true, false,
                () -> pickRandom ? null : pick, () -> pickRandom || pick == null, () -> true,
                () -> null, k -> { pickRandom = (k == null); pick = k; });
        picker.setQuery(typed);
        picker.layout(4, 28, LIST_W + 6, field_22790 - 6);

        // The drawing method repeats these x and width literals for its labels, so both places
        // must change together. Rows start at y 50, 72, 94, 116 and 138, and the labels there sit
        // 5 px lower.
        int mx = 142, mw = 142, y = 50;
        sideBtn = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> cycleSide(1))
                .method_46434(mx + 40, y, mw - 40, 18).method_46431());
        // Each control row takes 22 px: an 18 px button and a 4 px gap.
        y += 22; // side
        // Skill cycles through every Skill value and wraps to the first with the modulo.
        skillBtn = method_37063(class_4185.method_46430(class_2561.method_43473(),
                b -> skillSel = Skill.values()[(skillSel.ordinal() + 1) % Skill.values().length])
                .method_46434(mx + 40, y, mw - 40, 18).method_46431());
        skillBtn.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Expert reads your moves and punishes mistakes. "
                        + "Normal reacts slower and misses more. Easy is for learning a matchup.")));
        y += 22; // skill
        minus = method_37063(class_4185.method_46430(class_2561.method_43470("-"),
                b -> count = Math.max(1, count - 1)).method_46434(mx + 40, y, 18, 18).method_46431());
        plus = method_37063(class_4185.method_46430(class_2561.method_43470("+"),
                b -> count = Math.min(8, count + 1)).method_46434(mx + mw - 18, y, 18, 18).method_46431());
        y += 22; // count
        // Flips whichever setting the panel shows now: the new-fighter setting, or the edited
        // NPC's setting while `editing` is set.
        respawnBtn = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> respawn = !respawn)
                .method_46434(mx + 40, y, mw - 40, 18).method_46431());
        respawnBtn.method_47400(class_7919.method_47407(class_2561.method_43470(
                "On: comes back 5 s after dying (at its team's spawn point if one is set). "
                        + "Off: gone for good when it dies.")));
        y += 22; // respawn
        rerollBtn = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> reroll = !reroll)
                .method_46434(mx + 40, y, mw - 40, 18).method_46431());
        rerollBtn.method_47400(class_7919.method_47407(class_2561.method_43470(
                "A random stand is rolled once. Keep: it fights with that stand every life. "
                        + "New each life: it rolls a new one every time it comes back.")));
        y += 24; // reroll
        // Spawn sends the count, "random" or a kit id, the side and skill names, and a flag
        // string. With reroll on and respawn off it is "reroll,stay"; with reroll off and respawn
        // off it is ",stay"; with the defaults it is "". Reroll is included even when a fixed
        // stand is picked.
        spawn = method_37063(class_4185.method_46430(class_2561.method_43470("Spawn"),
                b -> send("spawn", count, pickRandom || pick == null ? "random" : pick.id,
                        side.name(), skillSel.name(),
                        (reroll ? "reroll" : "") + (respawn ? "" : ",stay")))
                .method_46434(mx, y, mw, 20).method_46431());
        // An empty stand field leaves the NPC's stand as it is. For example, a random NPC with
        // random still selected sends "", and a fixed NPC re-picked with the same kit also sends
        // "". Respawn and reroll go as separate ops only when they differ from the roster's
        // values.
        apply = method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), b -> {
            Fighter f = find(editing);
            if (f == null) return;
            String stand = pickRandom ? "random" : pick == null ? "" : pick.id;
            if (!pickRandom && pick != null && pick.id.equals(f.stand)) stand = ""; // unchanged
            if (pickRandom && f.random) stand = "";
            send("set", editing, stand, side.name(), skillSel.name(), "");
            if (respawn != f.respawn) send("respawn", editing, respawn ? "on" : "off", "", "", "");
            if (reroll != f.reroll) send("reroll", editing, reroll ? "on" : "off", "", "", "");
        }).method_46434(mx, y, (mw - 4) / 2, 20).method_46431());
        removeBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Remove"), b -> {
            // Leaving edit mode here sets only `editing`; `respawn` keeps the value it had while
            // the NPC was being edited.
            send("remove", editing, "", "", "", ""); editing = 0;
        }).method_46434(mx + (mw + 4) / 2, y, (mw - 4) / 2, 20).method_46431());
        y += 24; // team spawn point - the side picked above sets where its NPCs come back
        // Sends only the side and "set"; the tooltip says the server uses the player's position.
        setSpawnBtn = method_37063(class_4185.method_46430(class_2561.method_43473(),
                b -> send("spawnpoint", 0, side.name(), "set", "", ""))
                .method_46434(mx, y, mw - 44, 18).method_46431());
        clearSpawnBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Clear"),
                b -> send("spawnpoint", 0, side.name(), "clear", "", ""))
                .method_46434(mx + mw - 40, y, 40, 18).method_46431());
        // Shares its row with the spawn-point buttons; the tick method shows one group or the
        // other depending on whether an NPC is being edited.
        done = method_37063(class_4185.method_46430(class_2561.method_43470("Back to new fighters"), b -> {
            editing = 0; respawn = newRespawn; // the respawn button goes back to being the spawn setting
        }).method_46434(mx, y, mw, 18).method_46431());

        // The roster column runs from `rosterX()` to 10 px short of the right edge. Pause sits 48
        // px above the bottom, and Remove all and Undo share the row 26 px above it.
        int rx = rosterX(), rw = field_22789 - 10 - rx;
        pauseBtn = method_37063(class_4185.method_46430(class_2561.method_43473(),
                b -> send("pause", 0, paused ? "off" : "on", "", "", "")).method_46434(rx, field_22790 - 48, rw, 18).method_46431());
        pauseBtn.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Freeze every NPC in place (they still take hits) - handy for setting up or reading a kit.")));
        clearBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Remove all"), b -> {
            send("clear", 0, "", "", "", ""); editing = 0;
        }).method_46434(rx, field_22790 - 26, (rw - 4) / 2, 18).method_46431());
        undoBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Undo"),
                b -> send("undo", 0, "", "", "", ""))
                .method_46434(rx + (rw + 4) / 2, field_22790 - 26, (rw - 4) / 2, 18).method_46431());
        undoBtn.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Bring back the last NPC you removed, where it was set up.")));
        // Asks for the roster at once instead of waiting for the tick countdown.
        send("list", 0, "", "", "", "");
    }

    /**
     * If the current side is not in the list (NONE from an edited NPC), `i` stays 0. Going forward
     * then gives ALLY, and going back gives (0-1+11)%11 = 10, which is BLACK.
     */
    private void cycleSide(int dir) {
        int i = 0;
        for (int k = 0; k < NPC_SIDES.length; k++) if (NPC_SIDES[k] == side) i = k;
        side = NPC_SIDES[(i + dir + NPC_SIDES.length) % NPC_SIDES.length];
    }

    /**
     * Linear search over NPC rows only; null means the id is absent from the latest roster.
     */
    private static Fighter find(int id) {
        for (Fighter f : ROSTER) if (f.npc && f.id == id) return f;
        return null;
    }

    /**
     * True only when a player exists and passes one of two checks on it. This gates every button
     * that sends a change and every roster click.
     */
    private boolean allowed() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && (mc.field_1724.method_7337() || mc.field_1724.method_5687(2));
    }

    @Override
    public void method_25393() {
        /* live roster: re-ask every second or so */
        if (--refreshIn <= 0) { refreshIn = 20; send("list", 0, "", "", "", ""); }
        // An edit ends only when the NPC is missing from a roster that is new since the last tick
        // and at least one roster has arrived.
        Fighter edit = editing == 0 ? null : find(editing);
        if (editing != 0 && edit == null && seenVersion != rosterVersion && rosterVersion > 0) {
            editing = 0; // the NPC was removed or despawned
        }
        seenVersion = rosterVersion;
        boolean ok = allowed(), ed = edit != null;
        sideBtn.method_25355(class_2561.method_43470(side.label).method_27692(side.format));
        sideBtn.method_47400(class_7919
                .method_47407(class_2561.method_43470(sideHelp(side))));
        skillBtn.method_25355(class_2561.method_43470(skillSel.label));
        // The spawn controls and the edit controls are shown in turn through `field_22764`. The
        // `field_22763` assignments below depend on permission and data instead.
        minus.field_22764 = plus.field_22764 = spawn.field_22764 = setSpawnBtn.field_22764 = clearSpawnBtn.field_22764 = !ed;
        apply.field_22764 = removeBtn.field_22764 = done.field_22764 = ed;
        respawnBtn.method_25355(class_2561.method_43470("Comes back: " + (respawn ? "On" : "Off")));
        // Hidden for a fixed stand, but the value is kept and still sent by Spawn.
        rerollBtn.field_22764 = pickRandom; // only shown for a random-stand NPC
        rerollBtn.method_25355(class_2561.method_43470(reroll ? "New each life" : "Keep its stand"));
        // Checks the side now selected, so the labels follow the side button.
        boolean hasSpawn = SPAWN_POINTS.contains(side);
        setSpawnBtn.method_25355(class_2561.method_43470(hasSpawn ? "Move spawn here" : "Set spawn here"));
        setSpawnBtn.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Team spawn point for the side picked above (" + side.label + "), at where you stand. "
                        + side.label + " NPCs appear and come back at this spot (spread around it) "
                        + "instead of in front of you."
                        + (side.colour() ? " Players on the " + side.label + " team respawn here too." : ""))));
        setSpawnBtn.field_22763 = ok;
        clearSpawnBtn.field_22763 = ok && hasSpawn;
        spawn.method_47400(class_7919.method_47407(class_2561.method_43470(
                (hasSpawn ? "They appear at the " + side.label + " spawn point."
                        : "They appear in a row in front of you, facing you.")
                        + " NPCs leave creative players alone - switch to survival to fight them.")));
        spawn.field_22763 = apply.field_22763 = removeBtn.field_22763 = ok;
        pauseBtn.method_25355(class_2561.method_43470(paused ? "Resume NPCs" : "Pause NPCs"));
        // Pause and Remove all need at least one NPC row; player rows do not count.
        boolean any = ROSTER.stream().anyMatch(Fighter::npc);
        pauseBtn.field_22763 = ok && any;
        clearBtn.field_22763 = ok && any;
        undoBtn.field_22763 = ok && canUndo;
    }

    /**
     * Colour sides share the default text.
     */
    private static String sideHelp(Side s) {
        return switch (s) {
            case ENEMY -> "Enemy: hunts the players (and their allies). Enemies stick together.";
            case ALLY -> "Ally: fights for the players without a team colour, "
                    + "and heals or covers them if its stand can.";
            case HOSTILE -> "Hostile: attacks everyone - players and every other stand user.";
            default -> s.label + " team: fights every other colour. "
                    + "Put yourself on a team in the list on the right.";
        };
    }

    /**
     * Loads the NPC's settings into the controls. `newRespawn` is saved only when leaving the
     * new-fighter panel, so going straight from one NPC to another keeps the first saved value.
     * `pick` is null if `Kits.get` knows no kit with that id.
     */
    private void edit(Fighter f) {
        if (editing == 0) newRespawn = respawn; // remember the spawn setting being set aside
        editing = f.id;
        side = f.side;
        skillSel = f.skill;
        respawn = f.respawn;
        reroll = f.reroll;
        pickRandom = f.random;
        pick = f.random ? null : Kits.get(f.stand);
        picker.reveal(pick);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        class_327 f = field_22793;
        picker.render(g, mouseX, mouseY);

        /* the middle panel */
        int mx = 142, mw = 142;
        // Translucent backdrop for the middle panel; the high byte C0 is the alpha.
        g.method_25294(mx - 4, 6, mx + mw + 4, field_22790 - 6, 0xC0101014);
        Fighter edit = editing == 0 ? null : find(editing);
        g.method_51433(f, edit == null ? "New fighters" : "Edit " + edit.name,
                mx, 10, 0xFFFFD86B, false);
        String standName = pickRandom || pick == null ? "Random stand" : pick.name;
        g.method_51433(f, "Stand", mx, 36, 0xFFAAAAAA, false);
        g.method_51433(f, trim(standName, mw - 40), mx + 40, 36,
                pickRandom ? 0xFFDDDDDD : 0xFFFFFFFF, false);
        // Shows the NPC's current fixed stand under the selection when the selection is random or
        // another kit.
        if (edit != null && !edit.random) {
            StandKit cur = Kits.get(edit.stand);
            if (cur != null && (pickRandom || pick != cur)) {
                g.method_51433(f, trim("now: " + cur.name, mw - 40), mx + 40, 46, 0xFF888888, false);
            }
        }
        g.method_51433(f, "Side", mx, 55, 0xFFAAAAAA, false);
        g.method_51433(f, "Skill", mx, 77, 0xFFAAAAAA, false);
        if (edit == null) {
            g.method_51433(f, "Count", mx, 99, 0xFFAAAAAA, false);
            String c = String.valueOf(count);
            // Centres the number between the minus button, which ends at mx+58, and the plus
            // button, which starts at mx+124. With mw 142 this gives mx+58+33 = mx+91.
            int cx = mx + 40 + 18 + (mw - 40 - 36) / 2;
            g.method_51433(f, c, cx - f.method_1727(c) / 2, 99, 0xFFFFFFFF, false);
        }
        g.method_51433(f, "Respawn", mx, 121, 0xFFAAAAAA, false);
        // Labels the reroll row, which is visible only while random is selected.
        if (pickRandom) {
            g.method_51433(f, "Random", mx, 143, 0xFFAAAAAA, false);
        }

        int y = 212;
        // Without permission a red warning shows. Otherwise, in the new-fighter panel only, a note
        // shows when the first player check passes.
        if (!allowed()) {
            for (class_5481 line : f.method_1728(class_2561.method_43470("Needs creative mode."), mw)) {
                g.method_51430(f, line, mx, y, 0xFFFF8080, false);
                y += 10;
            }
        } else if (edit == null && class_310.method_1551().field_1724 != null
                && class_310.method_1551().field_1724.method_7337()) {
            y = 212;
            for (class_5481 line : f.method_1728(class_2561.method_43470("Creative: NPCs ignore you."), mw)) {
                g.method_51430(f, line, mx, y, 0xFF9AB0C8, false);
                y += 10;
            }
        }

        /* the roster */
        renderRoster(g, f, mouseX, mouseY);
        // The panels are filled after super drew the buttons, so the buttons on them are drawn again on top.
        for (class_4185 b : new class_4185[] {sideBtn, skillBtn, minus, plus, respawnBtn, rerollBtn, spawn, apply,
                removeBtn, setSpawnBtn, clearSpawnBtn, done, pauseBtn, clearBtn, undoBtn})
            b.method_25394(g, mouseX, mouseY, delta);
    }

    /**
     * Fixed at 292, which is 4 px past the middle panel's right edge of 142+142+4 = 288.
     */
    private int rosterX() { return 292; }

    /**
     * Leaves 54 px at the bottom for the pause, clear and undo buttons. With a height of 240 this
     * gives (240-54-30)/12 = 13 rows.
     */
    private int visibleRows() { return (field_22790 - 54 - TOP) / ROW_H; }

    private void renderRoster(class_332 g, class_327 f, int mouseX, int mouseY) {
        int x = rosterX(), right = field_22789 - 6;
        g.method_25294(x - 4, 6, right, field_22790 - 6, 0xC0101014);
        long npcs = ROSTER.stream().filter(Fighter::npc).count();
        g.method_51433(f, "In the fight (" + npcs + " NPC" + (npcs == 1 ? "" : "s") + ")",
                x, 10, 0xFFFFD86B, false);

        int visible = visibleRows();
        // Clamps the wheel scroll. For example, 20 rows with 13 visible allow a scroll of 0 to 7,
        // and a short roster forces 0.
        rosterScroll = Math.max(0, Math.min(rosterScroll, Math.max(0, ROSTER.size() - visible)));
        int y = TOP;
        for (int i = rosterScroll; i < ROSTER.size() && i < rosterScroll + visible; i++, y += ROW_H) {
            Fighter fi = ROSTER.get(i);
            boolean hover = mouseX >= x - 3 && mouseX < right - 1
                    && mouseY >= y && mouseY < y + ROW_H;
            // The row being edited gets a stronger highlight than a hovered row.
            if (fi.npc && fi.id == editing) {
                g.method_25294(x - 3, y, right - 1, y + ROW_H, 0x60FFFFFF);
            } else if (hover) {
                g.method_25294(x - 3, y, right - 1, y + ROW_H, 0x30FFFFFF);
            }
            // Side colour swatch
            g.method_25294(x, y + 3, x + 6, y + 9, fi.side.argb);
            String chip;
            int chipColour;
            if (fi.npc) {
                chip = fi.alive ? fi.hp + "/" + fi.maxHp : "down";
                chipColour = fi.alive ? 0xFFB0E0B0 : 0xFF888888;
            } else {
                chip = "[" + (fi.side == Side.NONE ? "No team" : fi.side.label) + "]";
                chipColour = fi.side == Side.NONE ? 0xFFCCCCCC : fi.side.argb;
            }
            int chipW = f.method_1727(chip);
            String name = fi.npc ? fi.name : (fi.name + (fi.you ? " (you)" : ""));
            // Name space is what remains between the text start at x+10 and the right-aligned HP
            // or team chip.
            int room = right - x - 14 - chipW - 6;
            name = trim(name, room);
            g.method_51433(f, name, x + 10, y + 2,
                    fi.npc ? (fi.alive ? 0xFFFFFFFF : 0xFF888888) : 0xFF9AE6FF, false);
            g.method_51433(f, chip, right - 4 - chipW, y + 2, chipColour, false);
        }
        // The hint shows only when players are listed but there are no NPCs.
        if (ROSTER.isEmpty()) {
            g.method_51433(f, "Nobody yet", x, TOP + 2, 0xFF888888, false);
        } else if (npcs == 0) {
            int yy = y + 6;
            for (class_5481 line : f.method_1728(class_2561.method_43470(
                    "Pick a stand on the left, a side and Spawn. "
                            + "Click your [team] to join a colour."), right - x - 4)) {
                g.method_51430(f, line, x, yy, 0xFF888888, false);
                yy += 10;
            }
        }
    }

    /* ---------------- input ---------------- */

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Widgets get the click first, so a click on a button never reaches the picker or the
        // roster.
        if (super.method_25402(mx, my, button)) return true;
        // A right click on the side button cycles backwards; a left click is handled by the button
        // itself.
        if (button == 1 && sideBtn.field_22764 && sideBtn.method_25405(mx, my)) {
            cycleSide(-1);
            return true;
        }
        if (picker.mouseClicked(mx, my)) {
            // Focus is removed only when the search is empty, so a typed search stays in the box.
            if (picker.clickedStand() && search.method_1882().isEmpty()) {
                // a stand was clicked with no search typed: take focus off the search box
                method_25395(null);
            }
            return true;
        }
        // Right panel
        int x = rosterX();
        if (mx >= x - 4 && mx < field_22789 - 6 && my >= TOP
                && my < TOP + visibleRows() * ROW_H) {
            // Row index from the y offset: with TOP 30 and ROW_H 12, a click at y 55 with scroll 0
            // is row 2.
            int i = rosterScroll + (int) ((my - TOP) / ROW_H);
            // Without permission the click falls through and returns false.
            if (i >= 0 && i < ROSTER.size() && allowed()) {
                Fighter f = ROSTER.get(i);
                if (f.npc) {
                    // Clicking the NPC already being edited ends the edit; clicking any other NPC
                    // starts editing it.
                    if (editing == f.id) editing = 0; else edit(f);
                } else {
                    // Left click moves a player to the next team and right click to the previous
                    // one; for example, right-clicking "No team" gives BLACK. The change shows
                    // only after the next roster arrives.
                    int idx = 0;
                    for (int k = 0; k < PLAYER_SIDES.length; k++)
                        if (PLAYER_SIDES[k] == f.side) idx = k;
                    int dir = button == 1 ? -1 : 1;
                    Side next = PLAYER_SIDES[(idx + dir + PLAYER_SIDES.length) % PLAYER_SIDES.length];
                    send("team", 0, f.name, next.name(), "", "");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The picker gets the wheel first. Over the roster, each notch moves 3 rows, and scrolling up
     * lowers the index. The event is always consumed.
     */
    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        if (picker.mouseScrolled(mx, my, sy)) return true;
        if (mx >= rosterX() - 4) rosterScroll -= (int) Math.signum(sy) * 3;
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // The picker sees keys first and is told whether the search box has focus.
        if (picker.keyPressed(key, mods, search.method_25370())) return true;
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Cuts by pixel width and adds ".."; a width narrower than ".." leaves just "..".
     */
    private String trim(String s, int w) {
        if (field_22793.method_1727(s) <= w) return s;
        return field_22793.method_27523(s, Math.max(0, w - field_22793.method_1727("..")))
                + "..";
    }
}
