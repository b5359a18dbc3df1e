/*
 * Client screen for one mind's memory compaction, with two views: a status view where the mind can
 * be toggled or run, and a browse view that pages through stored summary claims with a category
 * filter and a search. Every action goes through send, which tags a frame with a fresh request id
 * and installs receive as the payload handler. receive keeps only operation 3 replies for that id,
 * mind and the connection captured at init, and stores their JSON in info. tick works out button
 * visibility and enablement from info and the browsing flag, and asks again every 100 ticks.
 * blocks turns info into the text panel that renderForm draws.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindCompactionScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind; private final String name;
    /**
     * request is the id of the latest frame sent, so replies to older frames are dropped.
     * connection is compared by identity, so after a reconnect this screen neither sends nor
     * accepts frames.
     */
    private UUID request; private Object connection; private JsonObject info;
    /**
     * ticks counts from the last send and gates the browse controls at 20. height is the panel
     * content height from the last render and is used to limit scrolling.
     */
    private int ticks; private int scroll; private int height;
    private int summaryIndex; private String category = "all"; private String query = "";
    private EditBox searchBox; private boolean invalidQuery; private boolean browsing;
    private MindFormButton run; private MindFormButton toggle, previous, next, browse,
            filter, search, clear;
    public MindCompactionScreen(Screen parent, UUID mind, String name) {
        super(tr("title")); this.parent = parent; this.mind = mind; this.name = name;
    }
    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.compaction." + key, args);
    }
    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 400; }
    private MindFormButton button(int x, int y, int width, String key, Runnable action) {
        return addRenderableWidget(new MindFormButton(x, y, width, 26,
                tr(key), action, false));
    }
    @Override protected void initForm() {
        connection = Minecraft.getInstance().getConnection();
        // Operation 0 fetches status or a browse page, 1 runs compaction and 2 sets the enabled
        // flag. With no info, bool gives false, so the toggle sends true.
        toggle = button(24, 80, 220, "toggle", () -> send(2, !bool("enabled")));
        run = button(254, 80, 240, "run", () -> send(1, false));
        filter = button(24, 80, 470, "browse_heading", () -> {
            List<String> categories = List.of("all", "facts", "promises", "open", "uncertain");
            // Cycles through the list and wraps, so "uncertain" is followed by "all".
            category = categories.get((categories.indexOf(category) + 1) % categories.size());
            // Clearing info makes the panel show loading until the filtered reply arrives.
            summaryIndex = 0; scroll = 0; info = null;
            filter.setMessage(tr("browse_filter", tr("browse_category." + category)));
            send(0, false);
        });
        // The button was created with the heading key, so its filter label has to be set here.
        filter.setMessage(tr("browse_filter", tr("browse_category." + category)));
        searchBox = addRenderableWidget(new EditBox(font, 26, 115, 276, 22,
                tr("search_hint")));
        searchBox.setMaxLength(128);
        searchBox.setHint(tr("search_hint")); searchBox.setValue(query);
        search = button(312, 113, 86, "search_apply", this::applySearch);
        clear = button(408, 113, 86, "search_clear", () -> {
            searchBox.setValue(""); applySearch();
        });
        // Paging only changes the requested index; receive then replaces summaryIndex with the
        // index the server returns.
        previous = button(24, 307, 148, "browse_previous", () -> {
            summaryIndex--; scroll = 0; send(0, false);
        });
        next = button(346, 307, 148, "browse_next", () -> {
            summaryIndex++; scroll = 0; send(0, false);
        });
        button(24, 350, 140, "back", this::onClose);
        browse = button(176, 350, 150, "browse_heading", () -> {
            browsing = !browsing; scroll = 0;
            toggle.visible = run.visible = !browsing; searchBox.visible = search.visible =
                    clear.visible = filter.visible = previous.visible = next.visible = browsing;
            browse.setMessage(tr(browsing ? "browse_status" : "browse_heading"));
        });
        button(338, 350, 156, "refresh", () -> send(0, false));
        // Sets the first visibility before any tick runs, so the browse controls are hidden in the
        // status view.
        searchBox.visible = search.visible = clear.visible = filter.visible =
                previous.visible = next.visible = browsing;
        toggle.visible = run.visible = !browsing;
        send(0, false);
    }
    private void applySearch() {
        // Ignored outside browsing and during the first 20 ticks after a send, the same window in
        // which tick disables the buttons.
        if (!browsing || ticks < 20) return;
        // An invalid query keeps the previous query and page and only sets the flag that shows the
        // warning.
        try { query = MindCompactionBrowse.normalizeQuery(searchBox.getValue()); }
        catch (IllegalArgumentException ignored) { invalidQuery = true; return; }
        // The normalized query is written back, so the box shows exactly what is sent.
        searchBox.setValue(query); invalidQuery = false; summaryIndex = 0; scroll = 0;
        info = null;
        send(0, false);
    }
    // 257 and 335 are Enter and keypad Enter.
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (browsing && searchBox.isFocused() && (key == 257 || key == 335)) {
            applySearch(); return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
    private void send(int operation, boolean enabled) {
        // Once the connection object changes, every action does nothing.
        if (Minecraft.getInstance().getConnection() != connection) return;
        // Run and toggle reset the filter, search and page, so browsing starts from the unfiltered
        // first claim afterwards.
        if (operation != 0) { category = "all"; query = ""; searchBox.setValue("");
            invalidQuery = false;
            summaryIndex = 0;
            filter.setMessage(tr("browse_filter", tr("browse_category.all")));
        }
        request = UUID.randomUUID(); ticks = 0;
        // Registering on every send replaces any earlier handler with this screen's receive.
        MindCompactionPayloads.setClientHandler(this::receive);
        // These stay disabled until tick enables them again, 20 ticks after this send.
        search.active = clear.active = filter.active = previous.active =
                next.active = false;
        // Only operation 0 carries a browse request; run and toggle send an empty string.
        MindCompactionPayloads.send(new MindCompactionPayloads.Frame(request, mind,
                operation, enabled,
                operation == 0 ? MindCompactionBrowse.request(
                        summaryIndex, category, query) : ""));
    }
    private void receive(MindCompactionPayloads.Frame f) {
        if (Minecraft.getInstance().screen != this
                || Minecraft.getInstance().getConnection() != connection
                || !f.request().equals(request) || !f.mind().equals(mind)
                || f.operation() != 3) return;
        try {
            JsonObject updated = JsonParser.parseString(f.json()).getAsJsonObject();
            JsonObject page = updated.has("browse")
                    ? updated.getAsJsonObject("browse") : null;
            // Scroll resets only when the browse page differs from the one shown, so a periodic
            // refresh of the same claim keeps its position.
            if (!Objects.equals(page, info == null ? null : info.get("browse")))
                scroll = 0;
            info = updated;
            // A reply without a page resets the index to 0.
            summaryIndex = page == null ? 0 : page.get("index").getAsInt();
        } catch (RuntimeException ignored) { info = null; summaryIndex = 0; } }
    private boolean bool(String key) {
        // Missing info or a missing key reads as false here and as 0 in number.
        return info != null && info.has(key) && info.get(key).getAsBoolean();
    }
    private long number(String key) {
        return info != null && info.has(key) ? info.get(key).getAsLong() : 0L;
    }
    private JsonObject page() {
        return info != null && info.has("browse") ? info.getAsJsonObject("browse") : null;
    }
    private int total() {
        JsonObject page = page();
        return page == null ? 0 : page.get("total").getAsInt();
    }
    @Override public void tick() { super.tick();
        // Toggle needs admin. Run needs enabled and editable and no working state, so it stays
        // inactive while info is missing. Both wait 20 ticks after a send, like the browse
        // controls, since the server ignores a frame sent within a second of the last.
        toggle.active = bool("admin") && ticks >= 20; run.active = bool("enabled") && bool("editable") &&
                (info == null || !info.get("state").getAsString().equals("working")) && ticks >= 20;
        toggle.visible = run.visible = !browsing;
        searchBox.visible = search.visible = clear.visible = filter.visible =
                previous.visible = next.visible = browsing;
        search.active = clear.active = filter.active = browsing && ticks >= 20;
        if (!browsing) searchBox.setFocused(false);
        previous.active = browsing && ticks >= 20 && summaryIndex > 0;
        // For example, index 2 with a total of 3 disables next, because it is already the last
        // claim.
        next.active = browsing && ticks >= 20 && summaryIndex + 1 < total();
        browse.setMessage(tr(browsing ? "browse_status" : "browse_heading"));
        // send resets ticks to 0, so this refreshes 100 ticks after the last request of any kind,
        // about five seconds at the usual 20 ticks per second.
        if (++ticks >= 100) send(0, false); }
    private List<MindFormText.Block> blocks() {
        ArrayList<MindFormText.Block> rows = new ArrayList<>();
        if (!browsing) rows.add(new MindFormText.Block(tr("cost"), -2520205));
        if (browsing && invalidQuery) rows.add(new MindFormText
                .Block(tr("search_invalid"), -2520205));
        if (info == null) { rows.add(new MindFormText.Block(tr("loading"), -4209265)); return rows; }
        if (browsing) {
            rows.add(new MindFormText.Block(tr("search_scope"), -4209265));
            if (!query.isEmpty()) rows.add(new MindFormText.Block(
                    tr("search_applied", query), -4209265));
            JsonObject page = page();
            // With no page and a denied or disabled state, the state is shown. Otherwise it shows
            // the search-empty text if a query is set, browse_empty for "all", and no-matches for
            // any other category.
            if (page == null || total() == 0) {
                String state = info.get("state").getAsString();
                rows.add(new MindFormText.Block(page == null
                        && (state.equals("denied") || state.equals("disabled"))
                        ? tr("state", tr("state." + state))
                        : tr(!query.isEmpty() ? "search_empty" : category.equals("all")
                        ? "browse_empty" : "browse_no_matches"),
                        -1516350)); return rows; }
            rows.add(new MindFormText.Block(tr("browse_category."
                    + page.get("category").getAsString()), -2520205));
            rows.add(new MindFormText.Block(tr("browse_speaker."
                    + page.get("speaker").getAsString()), -4209265));
            rows.add(new MindFormText.Block(Component.literal(page.get("text")
                    .getAsString()), -1516350));
            StringJoiner sources = new StringJoiner(", ");
            // Source sequence numbers are joined into one comma-separated list for the sources
            // line.
            page.getAsJsonArray("sources").forEach(x -> sources.add(x.getAsString()));
            rows.add(new MindFormText.Block(tr("browse_sources", page.get("level")
                    .getAsInt(), page.get("sourceHint").getAsString(), sources.toString()),
                    -4673898)); return rows; }
        rows.add(new MindFormText.Block(tr(bool("enabled") ? "enabled" : "disabled"), -4209265));
        rows.add(new MindFormText.Block(tr("state", tr("state." + info.get("state").getAsString())), -1516350));
        rows.add(new MindFormText.Block(tr("source", number("pending"), number("threshold"), number("retained")), -1516350));
        // A lastSuccess of 0 is shown as a dash; any other value is shown as an ISO instant.
        rows.add(new MindFormText.Block(tr("summary", number("claims"), number("lastSuccess") == 0
                ? "—" : Instant.ofEpochMilli(number("lastSuccess")).toString()), -4209265));
        rows.add(new MindFormText.Block(tr("cooldown", number("cooldown")), -4209265));
        rows.add(new MindFormText.Block(bool("usageKnown") ? tr("budget", number("mindTokens"),
                number("mindBudget"), number("serverTokens"), number("serverBudget"))
                : tr("usage_unknown"), -1516350));
        rows.add(new MindFormText.Block(tr("merge_counts", number("merged"),
                number("mergedLocal"), number("mergeLevel")), -4209265));
        if (bool("mergeFault")) rows.add(new MindFormText.Block(tr("merge_fault"), -2520205));
        rows.add(new MindFormText.Block(tr("preserve"), -4673898)); return rows;
    }
    @Override protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.fill(12, 8, 508, 392, -351004910);
        g.fill(12, 8, 508, 11, -7586514);
        g.fill(12, 389, 508, 392, -11774930);
        MindFormText.wrapped(g, font, title, 24, 22, 470, 20, -1516350, true, x, y);
        MindFormText.wrapped(g, font, Component.literal(name + " · " + mind.toString().substring(0, 8)),
                24, 49, 470, 24, -2520205, true, x, y);
        // The panel top and viewport height differ between the two views and must match the values
        // used in onFormScroll.
        height = MindFormText.panel(g, font, blocks(), 26, browsing ? 147 : 122, 466,
                browsing ? 150 : 215, scroll);
        // The page label counts from 1 and shows 0 of 0 when there are no claims.
        if (browsing) MindFormText.wrapped(g, font, tr("browse_page", total() == 0 ? 0
                : summaryIndex + 1, total()), 180, 312, 154, 20,
                -1516350, true, x, y);
        renderFormWidgets(g, x, y, tick);
    }
    @Override protected boolean onFormScroll(double x, double y, double horizontal,
                                             double vertical) {
        int viewport = browsing ? 150 : 215; int top = browsing ? 147 : 122;
        // Wheel events outside the panel area return false and are left to other handlers.
        if (x < 22 || x >= 496 || y < top || y >= top + viewport) return false;
        // Each wheel notch moves 22 pixels; the result goes through MindTextViewport.scroll
        // together with the last rendered content height.
        scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22.0),
                height, viewport);
        return true;
    }
    /**
     * A no-op handler is installed, so replies that arrive after closing no longer reach this
     * screen.
     */
    @Override public void onClose() { MindCompactionPayloads.setClientHandler(f -> {}); Minecraft.getInstance().setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
