/*
 * Groups every kit from Kits.all() into part tabs plus a styles group, filters them by a
 * lower-cased search over name, user and role, and lays the remaining rows out as pages of one or
 * two columns. layout must run before input or render use any position: it flows the tabs, sizes
 * the list area and, on its first call, picks the starting tab through start. Each change of tab
 * or query goes through rebuild, which refills the row list, the flat stand list and the per-group
 * match counts, then clamps the page. showSelection then turns to the page holding the current
 * stand. Picks leave through onPick and are recorded in the shared Memory, which carries the tab
 * and the last pick per tab to later pickers.
 */
package com.beltania.client;

import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

// Stand chooser: tabs by part, a live search, an optional random option, and pages of
// stands in one or two columns; keys cycle tabs, move the pick and turn pages.
@Environment(EnvType.CLIENT)
final class StandPicker {
    /**
     * Indexed by part number; partName falls back to "Other" for any index outside this array.
     */
    static final String[] PART_NAMES = {"Other", "Phantom Blood", "Battle Tendency",
            "Stardust Crusaders", "Diamond is Unbreakable", "Golden Wind", "Stone Ocean",
            "Steel Ball Run", "JoJolion", "The JOJOLands"};
    /**
     * Short labels for named tabs; flow clamps part numbers past the end to the last label.
     */
    private static final String[] PART_SHORT = {"Other", "Phantom Blood", "Battle Tendency",
            "Stardust", "Diamond", "Golden Wind", "Stone Ocean", "Steel Ball Run", "JoJolion", "JOJOLands"};
    /**
     * ALL is the tab id that shows every group; STYLES is the group id that group() gives to style
     * kits, and it is also their sort key in sorted().
     */
    static final int ALL = -1, STYLES = 100;

    /**
     * ROW_H is the height of every list slot, and both mouseClicked and render turn slot indexes
     * into pixels with it.
     */
    private static final int ROW_H = 11, TAB_H = 13, PAGER_H = 13, ARROW_W = 18;
    private static final int GOLD = 0xFFFFD86B;

    // Remembers the tab and the last pick per tab across picker instances.
    @Environment(EnvType.CLIENT)
    static final class Memory {
        /**
         * MIN_VALUE means no tab has been chosen yet, which makes start fall back to the current
         * stand's group.
         */
        int tab = Integer.MIN_VALUE;
        /**
         * Maps a group id to a kit id, which selectTab looks up again through Kits.get.
         */
        final Map<Integer, String> lastInTab = new HashMap<>();
    }

    /**
     * A heading row has header set and kit null, a stand row has kit set, and a spacer has both
     * null; each kind takes exactly one slot.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(String header, StandKit kit) {}
    @Environment(EnvType.CLIENT)
    private record Tab(int part, String label, int x0, int y0, int x1, int y1) {
        /**
         * Half-open bounds, so a point on the right or bottom edge belongs to the next tab.
         */
        boolean over(double mx, double my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }

    private final class_437 screen;
    private final class_327 font;
    private final Memory mem;
    /**
     * withRandom adds the random row and lets moving up past the first stand choose random by
     * passing null to onPick; followTab makes a tab switch pick a stand in that tab.
     */
    private final boolean withRandom, followTab;
    private final Supplier<StandKit> current;
    private final Supplier<StandKit> own;
    /**
     * While randomPicked is true, showSelection does nothing and no stand is highlighted;
     * highlight also decides whether move starts from the current stand.
     */
    private final BooleanSupplier randomPicked, highlight;
    private final Consumer<StandKit> onPick;

    /**
     * Distinct group ids in sort order, filled once by the constructor; totals counts kits per
     * group without the search.
     */
    private final List<Integer> parts = new ArrayList<>();
    /**
     * matches counts kits per group that pass the search, and each rebuild refills it.
     */
    private final Map<Integer, Integer> totals = new HashMap<>(), matches = new HashMap<>();
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * entries holds headings and spacers as well as stands, so its index is a slot position;
     * stands holds only kits and gives move its neighbours.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final List<StandKit> stands = new ArrayList<>();

    private String query = "";
    /**
     * tabBeforeSearch keeps the tab that setQuery returns to when the search is cleared.
     */
    private int tab = Integer.MIN_VALUE, tabBeforeSearch = -1, page;
    private boolean pickedWhileSearching;

    private int x0, y0, x1, y1, headerY, randomY, listTop, pagerY;
    private int cols = 1, colW, rowsPerCol = 1;
    private boolean clickedStand;

    StandPicker(class_437 screen, class_327 font, Memory mem, boolean withRandom, boolean followTab,
                Supplier<StandKit> current, BooleanSupplier randomPicked, BooleanSupplier highlight,
                Supplier<StandKit> own, Consumer<StandKit> onPick) {
        this.screen = screen;
        this.font = font;
        this.mem = mem;
        this.withRandom = withRandom;
        this.followTab = followTab;
        this.current = current;
        this.randomPicked = randomPicked;
        this.highlight = highlight;
        this.own = own;
        this.onPick = onPick;
        // Walking the sorted list makes the order of parts, and so of the tabs, follow the sort
        // keys.
        for (StandKit k : sorted()) {
            if (!parts.contains(group(k)))
                parts.add(group(k));
            totals.merge(group(k), 1, Integer::sum);
        }
    }

    static int group(StandKit k) {
        return k.style ? STYLES : k.part;
    }

    static String partName(int part) {
        return part >= 0 && part < PART_NAMES.length ? PART_NAMES[part] : "Other";
    }

    private static List<StandKit> sorted() {
        List<StandKit> list = new ArrayList<>(Kits.all());
        // Styles sort as 100 and parts at or below 0 as 99, so "Other" comes after the numbered
        // parts. For example, parts 3, 0 and a style get keys 3, 99 and 100. List.sort is stable,
        // so kits within a group keep the order of Kits.all().
        list.sort(Comparator.comparingInt(k -> k.style ? STYLES : k.part <= 0 ? 99 : k.part));
        return list;
    }

    // Claims the area x0..x1 by y0..y1 and sizes tabs, paging and columns to it.
    void layout(int x0, int y0, int x1, int y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        // Named tabs when they fit in the allowed rows, bare part numbers otherwise.
        List<Integer> ids = new ArrayList<>();
        ids.add(ALL);
        ids.addAll(parts);
        // Areas 300 pixels or taller allow two rows of named tabs, otherwise one.
        int cap = y1 - y0 >= 300 ? 2 : 1;
        // If named tabs need more rows than allowed, flow returns before building any tabs, so the
        // second call redoes them with bare numbers and an effectively unlimited row count.
        if (flow(ids, true, cap) > cap)
            flow(ids, false, 99);
        int tabsBottom = tabs.isEmpty() ? y0 + 2 : tabs.get(tabs.size() - 1).y1;
        headerY = tabsBottom + 3;
        int y = headerY + ROW_H;
        if (withRandom) {
            randomY = y;
            y += ROW_H + 2;
        }
        listTop = y + 1;
        // The pager sits at the bottom of the area, and the list fills the space between listTop
        // and the pager.
        pagerY = y1 - PAGER_H - 2;
        // Two columns when the inner width reaches 232. A 300-wide area gives 296, so cols is 2
        // and colW is (300 - 2) / 2 = 149.
        cols = x1 - x0 - 4 >= 232 ? 2 : 1;
        colW = (x1 - x0 - 2) / cols;
        // For example, listTop 60 and pagerY 200 give (200 - 1 - 60) / 11 = 12 rows per column,
        // and never fewer than 1.
        rowsPerCol = Math.max(1, (pagerY - 1 - listTop) / ROW_H);
        // Later layouts keep the tab but still rebuild, because a new rowsPerCol moves the spacers
        // and changes the page count.
        if (tab == Integer.MIN_VALUE)
            start();
        else
            rebuild();
        showSelection();
    }

    /**
     * Fills rows greedily from left to right and returns the row count; when that count exceeds
     * maxRows, tabs stays empty.
     */
    private int flow(List<Integer> ids, boolean named, int maxRows) {
        tabs.clear();
        int left = x0 + 2, right = x1 - 2, gap = 2;
        List<List<String>> rows = new ArrayList<>();
        List<List<Integer>> rowIds = new ArrayList<>();
        List<String> row = new ArrayList<>();
        List<Integer> rowId = new ArrayList<>();
        int w = 0;
        for (int id : ids) {
            String label = id == ALL ? "All" : id == STYLES ? "Styles"
                    : named ? (id <= 0 ? "Other" : id + " " + PART_SHORT[Math.min(id, PART_SHORT.length - 1)])
                    : (id <= 0 ? "?" : String.valueOf(id));
            int tw = tabW(label);
            // A tab that is wider than the whole area still gets a row of its own, because a row
            // always takes at least one label.
            if (!row.isEmpty() && w + gap + tw > right - left) {
                rows.add(row);
                rowIds.add(rowId);
                row = new ArrayList<>();
                rowId = new ArrayList<>();
                w = 0;
            }
            w += (row.isEmpty() ? 0 : gap) + tw;
            row.add(label);
            rowId.add(id);
        }
        if (!row.isEmpty()) {
            rows.add(row);
            rowIds.add(rowId);
        }
        if (rows.size() > maxRows)
            return rows.size();
        int y = y0 + 2;
        for (int r = 0; r < rows.size(); r++) {
            List<String> labels = rows.get(r);
            int used = gap * (labels.size() - 1);
            for (String l : labels)
                used += tabW(l);
            int spare = Math.max(0, (right - left) - used);
            int x = left;
            for (int i = 0; i < labels.size(); i++) {
                // Spare width is spread over the row, with the remainder going to the leftmost
                // tabs: spare 10 over 3 tabs gives extras of 4, 3 and 3.
                int extra = spare / labels.size() + (i < spare % labels.size() ? 1 : 0);
                int tw = tabW(labels.get(i)) + extra;
                tabs.add(new Tab(rowIds.get(r).get(i), labels.get(i), x, y, x + tw, y + TAB_H));
                x += tw + gap;
            }
            y += TAB_H + 2;
        }
        return rows.size();
    }

    private int tabW(String label) {
        // A tab is never narrower than it is tall.
        return Math.max(TAB_H, font.method_1727(label) + 6);
    }

    // Initial tab: the remembered one, or the current stand's part when there is none (or
    // when following it), else the first part.
    private void start() {
        int t = mem.tab;
        StandKit c = current.get();
        // The ALL tab is kept even when following the current stand; otherwise the current stand's
        // group wins, and with no current stand the first part is used.
        if (t == Integer.MIN_VALUE || (followTab && t != ALL && c != null))
            t = c != null ? group(c) : parts.isEmpty() ? ALL : parts.get(0);
        // Covers a remembered group that no longer appears in parts.
        if (t != ALL && !parts.contains(t))
            t = parts.isEmpty() ? ALL : parts.get(0);
        tab = t;
        mem.tab = t;
        rebuild();
    }

    private boolean passes(StandKit k) {
        // query has already been trimmed and lower-cased by setQuery, so only the kit fields need
        // lower-casing.
        if (query.isEmpty())
            return true;
        return k.name.toLowerCase(Locale.ROOT).contains(query)
                || k.user.toLowerCase(Locale.ROOT).contains(query)
                || k.role.toLowerCase(Locale.ROOT).contains(query);
    }

    private void rebuild() {
        matches.clear();
        entries.clear();
        stands.clear();
        int last = Integer.MIN_VALUE;
        for (StandKit k : sorted()) {
            if (!passes(k))
                continue;
            int g = group(k);
            // Matches are counted before the tab filter, so tabEnabled sees counts for every group
            // and not only the shown one.
            matches.merge(g, 1, Integer::sum);
            if (tab != ALL && g != tab)
                continue;
            if (tab == ALL && g != last) {
                last = g;
                // Keeps a heading off the last slot of a column. With 12 rows per column and 11
                // entries, 11 % 12 == 11, so a spacer fills slot 11 and the heading starts the
                // next column. With one row per column every slot would be a last slot, hence the
                // guard.
                if (entries.size() % rowsPerCol == rowsPerCol - 1 && rowsPerCol > 1)
                    entries.add(new Entry(null, null)); // keep a heading off a column's last row
                entries.add(new Entry(g == STYLES ? "Fighting styles" : "Part " + k.part + ": " + partName(k.part), null));
            }
            entries.add(new Entry(null, k));
            stands.add(k);
        }
        // Clamps the page after the list shrinks, for example when a new search leaves fewer
        // pages.
        page = Math.max(0, Math.min(page, pages() - 1));
    }

    private int perPage() {
        return rowsPerCol * cols;
    }

    private int pages() {
        // Rounds up and never returns fewer than one page: 25 entries at 24 per page give 2 pages,
        // and 0 entries give 1.
        return Math.max(1, (entries.size() + perPage() - 1) / perPage());
    }

    private boolean tabEnabled(int part) {
        return part == ALL || query.isEmpty() || matches.getOrDefault(part, 0) > 0;
    }

    void setQuery(String raw) {
        String q = raw.trim().toLowerCase(Locale.ROOT);
        if (q.equals(query))
            return;
        // Only the change between empty and non-empty switches tabs; edits within a search just
        // rebuild.
        boolean was = !query.isEmpty(), now = !q.isEmpty();
        query = q;
        if (!was && now) {
            tabBeforeSearch = tab;
            tab = ALL;
            pickedWhileSearching = false;
        } else if (was && !now) {
            // Closing the search returns to the tab it started from, or follows a stand
            // picked during the search unless random is picked.
            StandKit c = current.get();
            tab = pickedWhileSearching && c != null && parts.contains(group(c)) && !randomPicked.getAsBoolean()
                    ? group(c) : tabBeforeSearch;
            // selectTab leaves mem.tab alone during a search, so it is brought up to date here
            // when the search ends.
            mem.tab = tab;
        }
        rebuild();
        // A search that leaves the restored tab without matches shows all instead.
        if (now && tab != ALL && matches.getOrDefault(tab, 0) == 0) {
            tab = ALL; // a tab with no matches falls back to all
            rebuild();
        }
        page = 0;
        // While searching, the page stays at 0, so the top matches show as the user types.
        if (!now)
            showSelection();
    }

    void selectTab(int t) {
        if (t != ALL && !parts.contains(t))
            return;
        if (t == tab)
            return;
        tab = t;
        if (query.isEmpty())
            mem.tab = t;
        page = 0;
        rebuild();
        // Only outside a search, on a part tab, and when the highlighted current stand is not
        // already in that tab.
        if (followTab && query.isEmpty() && t != ALL) {
            StandKit c = current.get();
            if (c == null || group(c) != t || !highlight.getAsBoolean()) {
                // Remembered pick for this tab first, else the tab's first stand.
                String id = mem.lastInTab.get(t);
                StandKit k = id == null ? null : Kits.get(id);
                // Also covers a remembered id that now resolves to a kit in another group.
                if (k == null || group(k) != t)
                    k = stands.isEmpty() ? null : stands.get(0);
                if (k != null)
                    pick(k);
            }
        }
        showSelection();
    }

    // Switches to the stand's tab (unless searching or showing all) and remembers it.
    void reveal(StandKit k) {
        if (k == null)
            return;
        // Only switches to a known group, and leaves the ALL view and searches alone.
        if (query.isEmpty() && tab != ALL && group(k) != tab && parts.contains(group(k))) {
            tab = group(k);
            mem.tab = tab;
            rebuild();
        }
        mem.lastInTab.put(group(k), k.id);
        showSelection();
    }

    private void pick(StandKit k) {
        // showSelection reads current afterwards, so onPick runs first.
        onPick.accept(k);
        if (k != null)
            mem.lastInTab.put(group(k), k.id);
        if (!query.isEmpty())
            pickedWhileSearching = true;
        showSelection();
    }

    // Turns to the page holding the current stand.
    private void showSelection() {
        StandKit c = current.get();
        if (c == null || randomPicked.getAsBoolean())
            return;
        for (int i = 0; i < entries.size(); i++) {
            // Kits are compared by identity.
            if (entries.get(i).kit == c) {
                page = i / perPage();
                return;
            }
        }
    }

    private void turnPage(int d) {
        page = Math.max(0, Math.min(pages() - 1, page + d));
    }

    private List<StandKit> onPage() {
        List<StandKit> out = new ArrayList<>();
        // Headings and spacers on the page are skipped, so only kits are returned.
        for (int i = page * perPage(); i < entries.size() && i < (page + 1) * perPage(); i++)
            if (entries.get(i).kit != null)
                out.add(entries.get(i).kit);
        return out;
    }

    private void cycleTab(int d) {
        List<Integer> ids = new ArrayList<>();
        for (Tab t : tabs)
            if (tabEnabled(t.part))
                ids.add(t.part);
        if (ids.isEmpty())
            return;
        // A tab missing from the enabled list counts as index 0. floorMod wraps around: with 4
        // tabs, index 0 and d = -1 give 3.
        int i = Math.max(0, ids.indexOf(tab));
        selectTab(ids.get(Math.floorMod(i + d, ids.size())));
    }

    // Arrows move the pick and turn the pages they cross.
    private void move(int d) {
        // While random is picked, moving down picks the first stand on the page and moving up does
        // nothing.
        if (withRandom && randomPicked.getAsBoolean()) {
            if (d > 0 && !onPage().isEmpty())
                pick(onPage().get(0));
            return;
        }
        StandKit c = highlight.getAsBoolean() ? current.get() : null;
        // The index into stands skips headings, so moving goes from stand to stand, and pick then
        // turns to whichever page the new stand is on.
        int i = c == null ? -1 : stands.indexOf(c);
        if (i < 0) {
            List<StandKit> here = onPage();
            if (!here.isEmpty())
                pick(d > 0 ? here.get(0) : here.get(here.size() - 1));
            return;
        }
        int j = i + d;
        // Moving up from the first stand chooses random when that row exists; moving past the last
        // stand does nothing.
        if (j < 0) {
            if (withRandom)
                onPick.accept(null);
        } else if (j < stands.size())
            pick(stands.get(j));
    }

    // Turns the page and picks its first stand.
    private void pageAndPick(int d) {
        int before = page;
        turnPage(d);
        // When already at the first or last page nothing is picked.
        if (page == before)
            return;
        List<StandKit> here = onPage();
        if (!here.isEmpty())
            pick(here.get(0));
    }

    // True when the key was handled.
    boolean keyPressed(int key, int mods, boolean typing) {
        boolean shift = (mods & 1) != 0;
        switch (key) {
            case 258 -> cycleTab(shift ? -1 : 1); // tab
            // While typing, these keys are not handled, so they can reach the text field.
            case 91, 93 -> {
                if (typing)
                    return false;
                cycleTab(key == 91 ? -1 : 1);
            }
            case 262, 263 -> {
                if (typing)
                    return false;
                pageAndPick(key == 263 ? -1 : 1);
            }
            case 264 -> move(1);
            case 265 -> move(-1);
            case 267 -> pageAndPick(1);
            case 266 -> pageAndPick(-1);
            default -> {
                return false;
            }
        }
        return true;
    }

    boolean isOver(double mx, double my) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    // True after the last click landed on a stand or the random row.
    boolean clickedStand() {
        return clickedStand;
    }

    boolean mouseClicked(double mx, double my) {
        // Reset on every click, so it only describes the latest one.
        clickedStand = false;
        if (!isOver(mx, my))
            return false;
        for (Tab t : tabs) {
            if (t.over(mx, my)) {
                if (tabEnabled(t.part))
                    selectTab(t.part);
                return true;
            }
        }
        // A click between the pager arrows is still consumed, but it turns no page.
        if (pages() > 1 && my >= pagerY && my < pagerY + PAGER_H) {
            if (mx < x0 + 2 + ARROW_W)
                turnPage(-1);
            else if (mx >= x1 - 2 - ARROW_W)
                turnPage(1);
            return true;
        }
        if (withRandom && my >= randomY && my < randomY + ROW_H + 1) {
            onPick.accept(null);
            clickedStand = true;
            return true;
        }
        if (my >= listTop && my < listTop + rowsPerCol * ROW_H) {
            // Entries fill each column from the top down. With 12 rows, 2 columns, page 1, column
            // 1 and row 3, the index is 24 + 12 + 3 = 39.
            int c = (int) ((mx - x0 - 1) / colW), r = (int) ((my - listTop) / ROW_H);
            if (c >= 0 && c < cols) {
                int i = page * perPage() + c * rowsPerCol + r;
                if (i < entries.size() && entries.get(i).kit != null) {
                    pick(entries.get(i).kit);
                    clickedStand = true;
                }
            }
        }
        // Any click inside the area is consumed, even one on empty space.
        return true;
    }

    boolean mouseScrolled(double mx, double my, double dy) {
        if (!isOver(mx, my))
            return false;
        // A positive scroll turns back a page and any other value turns forward.
        turnPage(dy > 0 ? -1 : 1);
        return true;
    }

    void render(class_332 g, int mouseX, int mouseY) {
        class_327 f = font;
        g.method_25294(x0, y0, x1, y1, 0xC0101014);
        for (Tab t : tabs) {
            boolean sel = t.part == tab, on = tabEnabled(t.part);
            boolean hover = on && t.over(mouseX, mouseY);
            g.method_25294(t.x0, t.y0, t.x1, t.y1, sel ? 0xFF3A3424 : hover ? 0xFF34343E : 0xFF22222A);
            if (sel)
                g.method_25294(t.x0, t.y1 - 1, t.x1, t.y1, GOLD);
            String label = trim(t.label, t.x1 - t.x0 - 2);
            int col = sel ? GOLD : on ? 0xFFDDDDDD : 0xFF5A5A62;
            g.method_51433(f, label, (t.x0 + t.x1 - f.method_1727(label)) / 2, t.y0 + 3, col, false);
            if (t.over(mouseX, mouseY))
                screen.method_47414(f.method_1728(class_2561.method_43470(tabTip(t.part)), 180));
        }

        g.method_51433(f, trim(title(), x1 - x0 - 8), x0 + 4, headerY, GOLD, false);

        if (withRandom) {
            boolean sel = randomPicked.getAsBoolean();
            boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= randomY && mouseY < randomY + ROW_H + 1;
            if (sel)
                g.method_25294(x0 + 1, randomY, x1 - 1, randomY + ROW_H + 1, 0x60FFFFFF);
            else if (hover)
                g.method_25294(x0 + 1, randomY, x1 - 1, randomY + ROW_H + 1, 0x30FFFFFF);
            g.method_51433(f, "? Random stand", x0 + 6, randomY + 2, 0xFFDDDDDD, false);
            g.method_25294(x0 + 3, randomY + ROW_H + 1, x1 - 3, randomY + ROW_H + 2, 0xFF303038);
        }

        // No row is highlighted while random is picked or while highlight is off.
        StandKit c = highlight.getAsBoolean() && !randomPicked.getAsBoolean() ? current.get() : null;
        StandKit mine = own.get();
        for (int i = page * perPage(); i < entries.size() && i < (page + 1) * perPage(); i++) {
            int slot = i - page * perPage();
            // slot / rowsPerCol picks the column and slot % rowsPerCol the row, the same mapping
            // that mouseClicked reverses.
            int cx = x0 + 1 + (slot / rowsPerCol) * colW, cy = listTop + (slot % rowsPerCol) * ROW_H;
            Entry e = entries.get(i);
            if (e.header != null) {
                g.method_51433(f, trim(e.header, colW - 6), cx + 3, cy + 2, 0xFFBFA45A, false);
                continue;
            }
            if (e.kit == null)
                continue;
            boolean hover = mouseX >= cx && mouseX < cx + colW && mouseY >= cy && mouseY < cy + ROW_H;
            if (e.kit == c)
                g.method_25294(cx, cy, cx + colW - 1, cy + ROW_H, 0x60FFFFFF);
            else if (hover)
                g.method_25294(cx, cy, cx + colW - 1, cy + ROW_H, 0x30FFFFFF);
            // The first palette colour with its alpha forced to full.
            g.method_25294(cx + 5, cy + 2, cx + 11, cy + 8, 0xFF000000 | e.kit.palette[0]);
            String name = e.kit.name + (e.kit == mine ? "  *" : "");
            g.method_51433(f, trim(name, colW - 19), cx + 15, cy + 2, e.kit == mine ? 0xFF7CFF8A : 0xFFFFFFFF, false);
        }

        if (stands.isEmpty())
            g.method_51433(f, "No stand matches", x0 + 6, listTop + 2, 0xFF888888, false);

        int n = pages();
        if (n > 1) {
            boolean canBack = page > 0, canOn = page < n - 1;
            arrow(g, x0 + 2, "◀", canBack, mouseX, mouseY);
            arrow(g, x1 - 2 - ARROW_W, "▶", canOn, mouseX, mouseY);
            String p = "page " + (page + 1) + "/" + n;
            g.method_51433(f, p, (x0 + x1 - f.method_1727(p)) / 2, pagerY + 3, 0xFFCCCCCC, false);
        } else if (!stands.isEmpty()) {
            String p = stands.size() + (query.isEmpty()
                    ? (stands.size() == 1 ? " stand" : " stands")
                    : (stands.size() == 1 ? " match" : " matches"));
            g.method_51433(f, p, (x0 + x1 - f.method_1727(p)) / 2, pagerY + 3, 0xFF888888, false);
        }
    }

    private void arrow(class_332 g, int x, String glyph, boolean on, int mouseX, int mouseY) {
        boolean hover = on && mouseX >= x && mouseX < x + ARROW_W && mouseY >= pagerY && mouseY < pagerY + PAGER_H;
        g.method_25294(x, pagerY, x + ARROW_W, pagerY + PAGER_H, hover ? 0xFF4A4436 : on ? 0xFF2E2E36 : 0xFF1A1A20);
        g.method_51433(font, glyph, x + (ARROW_W - font.method_1727(glyph)) / 2, pagerY + 3, on ? GOLD : 0xFF4A4A52, false);
    }

    private String title() {
        if (tab == ALL)
            return query.isEmpty() ? "All stands" : (stands.isEmpty() ? "Search: no matches" : "Search: every part");
        if (tab == STYLES)
            return "Fighting styles";
        return "Part " + tab + ": " + partName(tab);
    }

    private String tabTip(int part) {
        String keys = " Tab / Shift+Tab or [ ] switch parts; arrow keys pick and turn pages.";
        if (part == ALL) {
            int n = 0;
            // Sums the counts over all groups, with the search applied when there is one.
            for (int v : query.isEmpty() ? totals.values() : matches.values())
                n += v;
            return (query.isEmpty() ? "Every stand (" + n + ")." : "Every match (" + n + ").") + keys;
        }
        String head = part == STYLES
                ? "Fighting styles: not stands, but they take the stand slot (Steel Ball, Wrecking Ball, Hamon training)"
                : "Part " + part + ": " + partName(part);
        if (!query.isEmpty()) {
            int m = matches.getOrDefault(part, 0);
            return head + " - " + (m == 0 ? "no matches" : m + (m == 1 ? " match" : " matches")) + ".";
        }
        return head + " (" + totals.getOrDefault(part, 0) + (part == STYLES ? " styles)." : " stands).") + keys;
    }

    private String trim(String s, int w) {
        if (font.method_1727(s) <= w)
            return s;
        // Cuts the text so that it fits together with the "..." suffix, and the width left for the
        // text is never below 0.
        return font.method_27523(s, Math.max(0, w - font.method_1727("...")) ) + "...";
    }
}
