/*
 * Builds the client-side stand browser: a picker on the left chooses a kit, and the right pane
 * shows its header, a six-grade stat grid, a turning model preview and a scrollable list of
 * pre-wrapped text rows. Initialisation creates the picker once per screen, then rebuilds every
 * widget for the current size. The last-viewed id and the picker memory are static, so a reopened
 * book returns to the same stand. Every change of selection or of the Commands view goes through
 * rebuildDetail, which re-wraps all text into the detail list; render only slices that list by the
 * scroll offset. The tick handler recomputes button states from the player's current kit and
 * follows a pending Random request once the equipped kit changes; the buttons only send requests
 * and never change the equipped kit locally.
 */
package com.beltania.client;

import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.client.geo.StandAnimator;
import com.beltania.net.Payloads;
import com.beltania.stand.Kits;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_7833;
import net.minecraft.class_7919;

/**
 * The Stand Codex: the part-tabbed {@link StandPicker} on the left and the selected
 * stand's name, canon stats, details and a turning preview on the right. Equip, Remove
 * and Random send equip requests to the server; the Commands panel lists the slash
 * commands. The equip buttons only work in creative or for operators.
 */
@Environment(EnvType.CLIENT)
public class CodexScreen extends class_437 {
    /**
     * Indexed in parallel with the six letters of a kit's canonStats; the short form is drawn when
     * the full name plus 22 pixels is wider than a grid column.
     */
    private static final String[] STAT_NAMES = {"Power", "Speed", "Range", "Durability", "Precision", "Potential"};
    private static final String[] STAT_SHORT = {"Pow", "Spd", "Rng", "Dur", "Prc", "Pot"};
    /**
     * The picker is laid out from two pixels above this y.
     */
    private static final int TOP = 30;
    /**
     * Left edge of the Random button, which stretches to listW + 6. With listW 140 it is 50 pixels
     * wide and sits just right of the 88-wide moves toggle at x 4.
     */
    private static final int RANDOM_X = 96;
    /**
     * Static, so the picker's remembered state outlives the screen: each new CodexScreen hands the
     * same object to its picker.
     */
    private static final StandPicker.Memory MEMORY = new StandPicker.Memory();
    /**
     * Written only by select and read only on the first init of a screen; an id that Kits.get no
     * longer finds falls through to the player's own kit.
     */
    private static String lastSelectedId; // reopen where you left off

    @Environment(EnvType.CLIENT)
    private record Line(class_5481 text, int color, int indent) {}

    /**
     * Cleared and refilled by rebuildDetail; render draws a window of it starting at detailScroll.
     */
    private final List<Line> detail = new ArrayList<>();
    private class_342 search;
    private class_4185 equip;
    private class_4185 remove;
    private class_4185 random;
    private class_4185 commandsToggle;
    private class_4185 hudToggle;
    /**
     * Stays null only when there is no last id, no own kit and Kits.all is empty.
     */
    private StandKit selected;
    private boolean showCommands;
    /** Set by Random: when the server's reply lands (equipped stand changes), follow to it. */
    private boolean followRandom;
    /**
     * Snapshot of the equipped kit at the moment Random is pressed; tick compares the current kit
     * against it by reference.
     */
    private StandKit beforeRandom;
    /**
     * Index of the first visible detail row. The wheel can push it past the end; render clamps it
     * back before drawing.
     */
    private int detailScroll;
    private int listW = 140;
    private StandPicker picker;

    /** Only creative players and operators may use the equip buttons. */
    private boolean canEquip() {
        class_310 mc = class_310.method_1551();
        // Without a local player the buttons stay disabled.
        return mc.field_1724 != null && (mc.field_1724.method_7337() || mc.field_1724.method_5687(2));
    }

    public CodexScreen() {
        super(class_2561.method_43470("Stand Codex"));
    }

    @Override
    protected void method_25426() {
        // Only the first init picks a stand: the last one viewed, else the player's own, else the
        // first in Kits.all. Later inits, such as after a resize, keep the current selection
        // because selected is already set.
        if (selected == null) {
            StandKit last = lastSelectedId == null ? null : Kits.get(lastSelectedId);
            StandKit own = ClientState.kit();
            selected = last != null ? last : own != null ? own : Kits.all().stream().findFirst().orElse(null);
        }
        // Thirty percent of the width, held to 140..256. Width 640 gives 192; width 400 gives 120,
        // raised to 140; width 1000 gives 300, capped at 256.
        listW = Math.max(140, Math.min(256, field_22789 * 3 / 10));
        String typed = search == null ? "" : search.method_1882(); // keep the typed query across resizes
        search = new class_342(field_22793, 8, 8, listW - 4, 16, class_2561.method_43470("Search"));
        search.method_47404(class_2561.method_43470("Search all stands..."));
        search.method_1852(typed);
        // The responder is attached after the text is restored, so restoring the query does not
        // call into picker, which is still null on the first init.
        search.method_1863(s -> picker.setQuery(s));
        method_37063(search);

        // Built once per screen so its tab and page survive resizes. Its suppliers are read live:
        // the selection, visibility that follows !showCommands, and the player's kit; select is
        // its callback when a stand is chosen.
        if (picker == null) {
            picker = new StandPicker(this, field_22793, MEMORY, false, true,
                    () -> selected, () -> false, () -> !showCommands, ClientState::kit, this::select);
        }
        // Reapplied because a resize recreates the search box with the old query already in it.
        picker.setQuery(typed);
        picker.layout(4, TOP - 2, listW + 6, field_22790 - TOP - 2);

        // Equip and Remove are right-aligned from bx, with Equip 6 pixels left of Remove; every
        // bottom-row button sits 26 pixels above the bottom edge.
        int bx = field_22789 - 8;
        // An empty id asks the server to clear the equipped stand.
        remove = class_4185.method_46430(class_2561.method_43470("Remove stand"), button -> send(""))
                .method_46434(bx - 90, field_22790 - 26, 90, 20).method_46431();
        equip = class_4185.method_46430(class_2561.method_43470("Equip"), button -> {
            if (selected != null) send(selected.id);
        }).method_46434(bx - 90 - 6 - 90, field_22790 - 26, 90, 20).method_46431();
        commandsToggle = class_4185.method_46430(class_2561.method_43470("Commands"), button -> {
            showCommands = !showCommands;
            detailScroll = 0;
            rebuildDetail();
        }).method_46434(listW + 16, field_22790 - 26, 80, 20).method_46431();
        method_37063(equip);
        method_37063(remove);
        method_37063(commandsToggle);
        // Switches the on-screen move list between Full and Short.
        hudToggle = class_4185.method_46430(class_2561.method_43470(ClientPrefs.compactHud ? "Moves: Short" : "Moves: Full"),
                        button -> ClientPrefs.toggleMoveList())
                .method_46434(4, field_22790 - 26, 88, 20).method_46431();
        hudToggle.method_47400(class_7919.method_47407(class_2561.method_43470("What the panel in the top-left shows "
                + "while your stand is out. Full: every move named. Short: your bars and a "
                + "row of keys with their cooldowns.")));
        method_37063(hudToggle);
        // The snapshot and the flag are set before sending, so tick can spot the reply however
        // soon it arrives.
        random = class_4185.method_46430(class_2561.method_43470("Random"), button -> {
            beforeRandom = ClientState.kit();
            followRandom = true;
            send("#random");
        }).method_46434(RANDOM_X, field_22790 - 26, listW + 6 - RANDOM_X, 20).method_46431();
        method_37063(random);

        // Runs last because the wrap width depends on listW and previewW, both of which follow the
        // size just applied.
        rebuildDetail();
    }

    /** Opens the Commands panel. */
    void showCommandsForShot() {
        showCommands = true;
        detailScroll = 0;
        rebuildDetail();
    }

    /** Switches the picker to a part tab. */
    void showPartForShot(int part) {
        picker.selectTab(part);
    }

    private void select(StandKit kit) {
        if (kit == null) return; // nothing to show: keep the current selection
        selected = kit;
        // Remembered statically so the next CodexScreen opens on this stand.
        lastSelectedId = kit.id;
        showCommands = false;
        detailScroll = 0;
        rebuildDetail();
    }

    private void send(String id) {
        // The client only asks: the result is seen solely when ClientState.kit changes. The ids
        // sent here are a kit id, an empty string and "#random".
        ClientPlayNetworking.send(new Payloads.EquipRequest(id));
    }

    private void rebuildDetail() {
        detail.clear();
        // Width of text per row. At width 640 with listW 192 this is 408, and 278 after the
        // 130-pixel preview is taken off; at width 400, listW 140 and no preview, it is 220.
        int wrap = Math.max(120, field_22789 - listW - 40);
        if (!showCommands) wrap = Math.max(120, wrap - previewW()); // text yields room to the preview
        if (showCommands) {
            // The help text is rebuilt on every call, so the breath key label below always shows
            // the current binding.
            add("Commands", 0xFFFFD86B, 0, wrap);
            add("", 0, 0, wrap);
            cmd("/stand list", "Every stand in the game", wrap);
            cmd("/stand moves", "Your stand's move list in chat", wrap);
            cmd("/stand give <players> <stand>", "Give a stand (operators)", wrap);
            cmd("/stand clear <players>", "Remove a stand (operators)", wrap);
            cmd("/stand dummy", "Spawn a 40 HP training dummy in front of you (operators;"
                    + " not on Peaceful)", wrap);
            cmd("/stand charge", "Refill stamina, resource and cooldowns (operators, for"
                    + " practice)", wrap);
            cmd("/stand reload", "Re-read config/beltania.json (operators)", wrap);
            cmd("/stand npc spawn <stand|random> [side] [skill] [count]", "NPC stand users in"
                    + " front of you (or at their team's spawn point). Side: ally, enemy,"
                    + " hostile or a team colour. Skill: easy, normal, expert (operators;"
                    + " the Arena Controller item does the same with buttons)", wrap);
            cmd("/stand npc list | remove <id> | clear | pause | resume", "See, remove or"
                    + " freeze NPC stand users (operators)", wrap);
            cmd("/stand team <players> <colour|none>", "Put players on a team: red, blue,"
                    + " green, yellow, orange, purple, white, black (operators)", wrap);
            add("", 0, 0, wrap);
            add("Codex buttons (creative or operators)", 0xFFFFD86B, 0, wrap);
            add("Equip - take the selected stand. Random - take a random stand (never the"
                    + " one you have). Remove stand - go without one.", 0xFFAAAAAA, 12, wrap);
            add("", 0, 0, wrap);
            add("Finding a stand", 0xFFFFD86B, 0, wrap);
            add("Click a part tab above the list (or Tab / Shift+Tab, [ and ]). Up/Down"
                    + " pick the next stand, Left/Right or the \u25c0 \u25b6 buttons (or the mouse"
                    + " wheel) turn pages. The search box looks through every part; tabs"
                    + " without a match grey out.", 0xFFAAAAAA, 12, wrap);
            add("", 0, 0, wrap);
            add("Keys", 0xFFFFD86B, 0, wrap);
            add("V summon/desummon - LMB jab - X heavy - Z signature - R / G specials - C tap"
                            + " defensive, C hold guard - Left Alt mobility (Resolve Burst when"
                            + " stunned) - H ultimate - J your move card (also switches the"
                            + " on-screen move list between Full and Short)",
                    0xFFAAAAAA, 12, wrap);
            add("", 0, 0, wrap);
            add("Meter", 0xFFFFD86B, 0, wrap);
            add("Most stands have a line on their meter. Below it, the meter refills by"
                            + " itself when you're out of combat for 4 s (faster with your stand"
                            + " off). Big moves still come from fighting. Perfect guards also"
                            + " give meter. Stands whose meter is ammo, a timer or armour have"
                            + " no line.",
                    0xFFAAAAAA, 12, wrap);
            add("", 0, 0, wrap);
            add("Items", 0xFFFFD86B, 0, wrap);
            add("Stand Codex (right click): this book. Crafted from a book and an amethyst"
                    + " shard. Arena Controller (right click, creative): set up NPC stand"
                    + " users, teams and team spawn points. Steel Ball and Wrecking Ball"
                    + " (right click): take up that fighting style.", 0xFFAAAAAA, 12, wrap);
            add("", 0, 0, wrap);
            add("Getting a stand in survival", 0xFFFFD86B, 0, wrap);
            add("Use a Stand Arrow: it pierces you (it hurts, but never kills) and awakens a"
                            + " random stand. Arrows are found in desert and jungle temples, ancient"
                            + " cities, woodland mansions, bastions, end cities, stronghold"
                            + " libraries and shipwrecks, or crafted: diamond, two gold ingots, an"
                            + " arrow and an amethyst shard. If you already have a stand or style,"
                            + " use it again within 3 s (or sneak and use) to confirm.",
                    0xFFAAAAAA, 12, wrap);
            add("", 0, 0, wrap);
            add("Fighting styles (the Styles tab)", 0xFFFFD86B, 0, wrap);
            add("Not stands, but they take the same slot: taking one replaces your stand, and"
                    + " a stand replaces it. An Arrow never gives one.", 0xFFAAAAAA, 12, wrap);
            add("Ball Breaker (the Spin): use a Steel Ball - 4 iron blocks, 4 gold ingots in"
                            + " the corners and a diamond in the middle, or found in desert temples,"
                            + " shipwrecks and village weaponsmiths.",
                    0xFFAAAAAA, 12, wrap);
            add("Wrecking Ball: use a Wrecking Ball - 4 iron blocks, 4 iron nuggets in the"
                            + " corners and a diamond in the middle, or found in woodland mansions,"
                            + " bastions and stronghold corridors.",
                    0xFFAAAAAA, 12, wrap);
            String breath = Keybinds.breathLabel();
            add("How to learn Hamon: no item. In daylight, stand still, hold " + breath
                            + " (Hamon Breath; rebind it under Controls) and look straight up at"
                            + " the sky for 3 s. A breathing session starts: hold " + breath
                            + " on each gold ring to breathe in, let go on each blue ring to"
                            + " breathe out. Pass three sessions and you know Hamon.",
                    0xFFAAAAAA, 12, wrap);
            return;
        }
        StandKit kit = selected;
        if (kit == null) return;
        // Kit section order: role, plan, resource line, reserve text, how to get it, a blank row,
        // then one entry per move slot.
        add(kit.role, 0xFFDDDDDD, 0, wrap);
        if (!kit.plan.isEmpty()) add(kit.plan, 0xFFAAAAAA, 0, wrap);
        // Shown only when both the name and the explanation are present; ORing in the top byte
        // forces the colour fully opaque.
        if (!kit.resourceName.isEmpty() && !kit.resourceHow.isEmpty())
            add(kit.resourceName + ": " + kit.resourceHow, kit.resourceColor | 0xFF000000, 0, wrap);
        if (!StandCardScreen.reserveText(kit).isEmpty())
            add(StandCardScreen.reserveText(kit), 0xFFAAAAAA, 0, wrap);
        // The prefix is dropped when the text already starts with "How to", and the {BREATH}
        // placeholder becomes the current breath key label.
        if (!kit.obtain.isEmpty())
            add((kit.obtain.startsWith("How to") ? "" : "How to get it: ")
                            + kit.obtain.replace("{BREATH}", Keybinds.breathLabel()),
                    0xFFFFE6A0, 0, wrap);
        add("", 0, 0, wrap);
        // Rows follow Slot.VALUES order. Slots without a move are skipped, except GUARD, which
        // always gets the built-in guard description.
        for (Slot slot : Slot.VALUES) {
            Move move = kit.move(slot);
            if (move == null && slot != Slot.GUARD) continue;
            // The REMOTE slot is always labelled V; other slots take their bound key's label plus
            // any suffix. The move's own input is appended only for slots without a suffix.
            String key = (slot == Slot.REMOTE ? "V" : Keybinds.label(slot.key))
                    + (slot.keySuffix.isEmpty() ? "" : " " + slot.keySuffix);
            if (move != null && !move.input.isEmpty() && slot.keySuffix.isEmpty())
                key += " (" + move.input + ")";
            if (move == null) {
                add("[" + key + "]  Guard", 0xFFFFFFFF, 0, wrap);
                add("Blocks 70% from the front, costs stamina; raise it right before a hit for a Perfect Guard.",
                        0xFFAAAAAA, 12, wrap);
            } else {
                String head = "[" + key + "]  " + move.name;
                // With an empty costText the cost is rounded: 12.6 shows as "(13 <resource
                // name>)".
                if (move.resourceCost > 0)
                    head += "   (" + (move.costText().isEmpty()
                            ? String.valueOf(Math.round(move.resourceCost)) : move.costText()) + " "
                            + kit.resourceName + ")";
                // Cooldowns are divided by 20 and printed in whole seconds: 45 shows as "cd 2s",
                // and anything under 20 is left out.
                if (move.cooldown >= 20) head += "   cd " + (move.cooldown / 20) + "s";
                add(head, 0xFFFFFFFF, 0, wrap);
                if (!move.info.isEmpty()) add(move.info, 0xFFAAAAAA, 12, wrap);
            }
        }
    }

    /**
     * A command row in white, then its explanation indented 12 pixels beneath it.
     */
    private void cmd(String c, String what, int wrap) {
        add(c, 0xFFFFFFFF, 0, wrap);
        add(what, 0xFFAAAAAA, 12, wrap);
    }

    /**
     * Empty text always becomes exactly one blank row, whatever colour was passed. Otherwise the
     * indent is taken off the wrap width, so indented rows end at the same right edge as
     * unindented ones.
     */
    private void add(String text, int color, int indent, int wrap) {
        if (text.isEmpty()) {
            detail.add(new Line(class_5481.field_26385, 0, 0));
            return;
        }
        for (class_5481 seq : field_22793.method_1728(class_2561.method_43470(text), wrap - indent))
            detail.add(new Line(seq, color, indent));
    }

    @Override
    public void method_25393() {
        // Recomputed every tick, because game mode, permissions and the equipped kit can all
        // change while the book is open.
        boolean can = canEquip();
        StandKit own = ClientState.kit();
        // Equip is off in the Commands view and when the selected kit is already the equipped one,
        // compared by reference.
        equip.field_22763 = can && selected != null && !showCommands && own != selected;
        remove.field_22763 = can && own != null;
        random.field_22763 = can;
        // When a requested random pick lands (the equipped stand changes), follow it in the list.
        if (followRandom && own != null && own != beforeRandom) {
            followRandom = false;
            // select rebuilds the detail text; reveal then scrolls the picker to the new kit. The
            // flag stays set until the equipped kit differs from the snapshot.
            select(own);
            picker.reveal(own);
        }
        equip.method_25355(class_2561.method_43470(own != null && own == selected ? "Equipped" : "Equip"));
        // A null tooltip clears it while the buttons are allowed.
        class_7919 tip = can ? null
                : class_7919.method_47407(
                        class_2561.method_43470("Creative mode only. In survival, use a Stand Arrow."));
        equip.method_47400(tip);
        remove.method_47400(tip);
        random.method_47400(can
                ? class_7919.method_47407(class_2561.method_43470("Equip a random stand (never the one you have)"))
                : tip);
        commandsToggle.method_25355(class_2561.method_43470(showCommands ? "Back" : "Commands"));
        hudToggle.method_25355(class_2561.method_43470(ClientPrefs.compactHud ? "Moves: Short" : "Moves: Full"));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        // The dark panel drawn after this stops 32 pixels above the bottom, clear of the button
        // row at 26, so it never covers the buttons.
        super.method_25394(graphics, mouseX, mouseY, partial); // background, widgets…
        class_327 font = field_22793;
        picker.render(graphics, mouseX, mouseY); // the stand list
        int x = listW + 16;
        int right = field_22789 - 8;
        graphics.method_25294(x - 6, 6, right, field_22790 - 32, 0xC0101014);

        int dy = 10;
        if (!showCommands && selected != null) {
            StandKit kit = selected;
            graphics.method_51433(font, kit.name, x, dy, 0xFFFFD86B, true);
            // The subtitle is the origin if set, else "Part N: name" for a positive part, else
            // blank. It is trimmed to the room between the name and the preview, but never below
            // 20 pixels.
            String sub = !kit.origin.isEmpty() ? kit.origin
                    : kit.part > 0 ? "Part " + kit.part + ": " + StandPicker.partName(kit.part) : "";
            graphics.method_51433(font, trim(sub, Math.max(20, right - previewW() - x - font.method_1727(kit.name) - 16))
                    , x + font.method_1727(kit.name) + 10, dy, 0xFFAAAAAA, false);
            dy += 14;
            // The grid is drawn only for exactly six letters: three columns by two rows, 14 pixels
            // apart. At width 640 (x 208, right 632, preview 130) a column is (632 - 208 - 6 -
            // 130) / 3 = 96 pixels.
            if (kit.canonStats.length() == 6) {
                int col = (right - x - 6 - previewW()) / 3;
                for (int i = 0; i < 6; i++) {
                    int sx = x + (i % 3) * col;
                    int sy = dy + (i / 3) * 14;
                    char c = kit.canonStats.charAt(i);
                    String sn = font.method_1727(STAT_NAMES[i]) + 22 > col ? STAT_SHORT[i] : STAT_NAMES[i];
                    graphics.method_51433(font, sn, sx, sy, 0xFF888888, false);
                    graphics.method_51433(font, String.valueOf(c), sx + col - 16, sy, statColor(c), true);
                    // Bar fill in fifths of col - 8. With a 96-pixel column, grade C fills 88 * 3
                    // / 5 = 52 pixels; any letter other than A..E leaves the bar empty.
                    int fill = switch (c) {
                        case 'A' -> 5; case 'B' -> 4; case 'C' -> 3; case 'D' -> 2; case 'E' -> 1; default -> 0;
                    };
                    graphics.method_25294(sx, sy + 10, sx + col - 8, sy + 12, 0xFF303038);
                    graphics.method_25294(sx, sy + 10, sx + (col - 8) * fill / 5, sy + 12, statColor(c));
                }
                dy += 30;
            }
        }
        // The box spans previewW pixels left of right, minus 2, and up to 1.3 times previewW tall,
        // capped at height - 48. With previewW 0 the box is narrower than 40, so drawPreview
        // returns at once.
        if (!showCommands && selected != null)
            drawPreview(graphics, selected, right - previewW(), 8,
                    right - 2, Math.min(field_22790 - 48, 8 + previewW() * 13 / 10), partial);

        // The scrolling detail text under the stats block.
        int top = dy + 2;
        int bottom = field_22790 - 46;
        // Rows are 10 pixels tall: from top 56 to bottom 314, 25 rows fit. At least one row always
        // shows.
        int dvis = Math.max(1, (bottom - top) / 10);
        // With 50 rows and 25 visible, the offset is held to 0..25; with fewer rows than fit it is
        // always 0.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, detail.size() - dvis)));
        int ly = top;
        for (int i = detailScroll; i < detail.size() && i < detailScroll + dvis; i++) {
            Line line = detail.get(i);
            graphics.method_51430(font, line.text, x + line.indent, ly, line.color, false);
            ly += 10;
        }
        // Shown while rows remain below the visible window.
        if (detailScroll + dvis < detail.size())
            graphics.method_51433(font, "\u25BC scroll", right - font.method_1727("\u25BC scroll") - 4,
                    field_22790 - 44, 0xFFFFD86B, false);

        String hint = canEquip() ? "Creative: Equip any stand" : "Survival: use a Stand Arrow";
        graphics.method_51433(font, hint, x, field_22790 - 44, 0xFF888888, false);
    }

    /** Preview width: a narrow book has no room for it and shows none at all. */
    private int previewW() {
        // Width 640 with listW 192 leaves a pane of 424, so the preview is min(130, 141) = 130;
        // width 400 with listW 140 leaves 236, so no preview.
        int pane = field_22789 - listW - 24;
        return pane < 260 ? 0 : Math.min(130, pane / 3);
    }

    /** A turning preview of the stand's model in the given box; skipped when the box is too small. */
    private void drawPreview(class_332 g, StandKit kit, int x0, int y0, int x1, int y1, float delta) {
        // A box under 40 pixels on either side is left undrawn, background included.
        if (x1 - x0 < 40 || y1 - y0 < 40) return;
        g.method_25294(x0, y0, x1, y1, 0xFF0C0C12);
        g.method_25294(x0, y1 - 1, x1, y1, 0xFF303038);

        int variant = previewVariant(kit);
        // The form model is used only when bit 4 is set and the kit has a form model.
        boolean form = (variant & 0x10) != 0 && kit.formModel != null;
        GeoModels models = GeoModels.INSTANCE;
        GeoModel model = form ? models.formModel(kit) : models.standModel(kit);
        if (model == null) return; // no model: leave the panel empty
        class_2960 tex = form ? models.formTexture(kit) : models.standTexture(kit);

        // Player tick count plus the partial tick drives both the pose and the turn; without a
        // player the clock stays near zero.
        float age = (class_310.method_1551().field_1724 == null ? 0 : class_310.method_1551().field_1724.field_6012) + delta;
        StandAnimator.pose(model, kit.rig, 0, age, age, 0);
        // Layers are hidden after posing, per the cached variant bits.
        if ((variant & 1) != 0) model.hidePrefix("armor");
        if ((variant & 2) != 0) model.hidePrefix("weapon");

        // Clipping and the pushed pose are undone in reverse order at the end, so the model cannot
        // draw outside the box.
        g.method_44379(x0, y0, x1, y1);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // The model is scaled to 36% of the box height and anchored at the horizontal centre, 12%
        // of the height above the bottom. The negative y scale flips it upright, since screen y
        // grows downward.
        float scale = (y1 - y0) * 0.36f;
        pose.method_46416((x0 + x1) / 2f, y1 - (y1 - y0) * 0.12f, 150);
        pose.method_22905(scale, -scale, scale);
        // A slight tilt and a slow turn.
        pose.method_22907(class_7833.field_40714.rotationDegrees(-12));
        // 1.5 degrees per tick, which at 20 ticks a second is 30 degrees a second, a full turn
        // every 12 seconds.
        pose.method_22907(class_7833.field_40716.rotationDegrees(age * 1.5f));
        class_308.method_34742();
        // A kit with no texture is drawn with the white texture.
        class_4588 buf = g.method_51450().getBuffer(class_1921.method_23580(
                tex == null ? WhiteTexture.get() : tex));
        GeoRenderer.render(model, pose, buf, 0xF000F0, class_4608.field_21444, 0xFFFFFFFF);
        // The buffered model is drawn out before lighting, pose and clipping are restored.
        g.method_51452();
        class_308.method_24211();
        pose.method_22909();
        g.method_44380();
    }

    /**
     * The preview look of each stand, worked out once: bit 0 hides the armour layer,
     * bit 1 hides the weapon layers, bit 4 shows the form. Bits 2 and 3 are cleared.
     */
    private static final Map<String, Integer> PREVIEW_VARIANTS = new HashMap<>();
    static int previewVariant(StandKit kit) {
        // Computed once per kit id from a fresh StandRuntime. A kit whose variant throws is cached
        // as 0 too, so it is never retried.
        return PREVIEW_VARIANTS.computeIfAbsent(kit.id, id -> {
            try {
                return kit.variant(new StandRuntime(null, kit)) & ~0xc;
            } catch (RuntimeException e) {
                return 0; // show the base look
            }
        });
    }

    /**
     * Maps a grade letter to its text and bar colour; any other letter gets the grey default.
     */
    private static int statColor(char g) {
        return switch (g) { case 'A' -> 0xFFFF6B6B; case 'B' -> 0xFFFFB86B; case 'C' -> 0xFFFFE36B;
            case 'D' -> 0xFF8BD17C; case 'E' -> 0xFF6BB8FF; default -> 0xFFAAAAAA; };
    }

    /**
     * Text wider than maxWidth is cut to maxWidth less the width of "...", then "..." is appended,
     * so the result still fits.
     */
    private String trim(String text, int maxWidth) {
        return field_22793.method_1727(text) <= maxWidth ? text
                : field_22793.method_27523(text, maxWidth - field_22793.method_1727("...")) + "...";
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Widgets, including the search box and buttons, get the click before the picker.
        if (super.method_25402(mx, my, button)) return true;
        if (picker.mouseClicked(mx, my)) {
            // A click on a stand hands keyboard focus back to the book, but only while
            // the search box is empty so an active filter keeps its focus.
            if (picker.clickedStand() && search.method_1882().isEmpty()) method_25395(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // The wheel is always consumed: over the list it turns pages, over the detail
        // panel the text scrolls.
        if (picker.mouseScrolled(mx, my, vertical)) return true;
        // Only right of the list: one wheel notch up moves the window three rows toward the top,
        // and a notch down three rows toward the bottom. render clamps the result.
        if (mx >= listW + 8) detailScroll -= (int) Math.signum(vertical) * 3;
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // The codex key closes the book, unless the search box has focus.
        if (!search.method_25370() && Keybinds.codex != null && Keybinds.codex.method_1417(key, scan)) {
            method_25419();
            return true;
        }
        // The picker is told whether the search box has focus; keys it does not take fall through
        // to the default screen handling.
        if (picker.keyPressed(key, mods, search.method_25370())) return true;
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25421() {
        // The game keeps running while the book is open.
        return false;
    }
}
