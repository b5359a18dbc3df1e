/*
 * Browses one Mind's stored dialogue, either as raw records or as summaries with their source
 * records, by running a chunked request/response exchange with the server through
 * MindHistoryPayloads. A search builds a JSON query and opens a request under a fresh UUID; the
 * server answers with progress frames, a page header and numbered data chunks that the client asks
 * for one at a time. Chunks are fed into a MindHistoryWire.Assembler until it is complete, and the
 * resulting display becomes the current page. The tick loop keeps the request alive, expires it
 * when the connection changes or goes quiet, and enables only the buttons the current state
 * allows. Rendering wraps the selected item into a scrollable, clipped text pane.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** History browser for one Mind's dialogue records and summaries. */
public final class MindHistoryScreen extends MindResponsiveFormScreen {
    /**
     * Layout coordinates in form space; the text pane runs from y 248 down to TEXT_BOTTOM, so it
     * is 152 pixels tall.
     */
    private static final int STAGE_LEFT = 12;
    private static final int STAGE_TOP = 8;
    private static final int STAGE_RIGHT = 508;
    private static final int STAGE_BOTTOM = 512;
    private static final int CONTENT_LEFT = 24;
    private static final int TEXT_BOTTOM = 400;
    private static final int BUTTON_HEIGHT = 26;
    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * Connection captured at init; it is compared by identity on send, receive and tick, so frames
     * from a reconnected session are ignored and the open request is expired.
     */
    private Object connection;
    /**
     * Identifies the open exchange; null means no request, and send then does nothing.
     */
    private UUID request;
    /**
     * Page number of the last accepted header; a new header must carry exactly page + 1.
     */
    private int page;
    private int index;
    private int scroll;
    /**
     * Ticks since the last search started; it starts at 100 so the 20-tick search throttle does
     * not block the search run from initForm.
     */
    private int ticks = 100;
    /**
     * Ticks since the last frame that matched this request; drives the keepalive and the timeout.
     */
    private int idle;
    private boolean summaryMode;
    private boolean sourceView;
    /**
     * Kept apart from result so that returning from a source view can restore the summary page
     * without asking the server again.
     */
    private MindHistoryWire.Display summaryResult;
    private int summaryIndex;
    private MindFormButton mode;
    private MindFormButton source;
    private MindFormButton summaryBack;
    private EditBox keyword;
    private EditBox from;
    private EditBox to;
    private MindFormButton search;
    private MindFormButton clear;
    private MindFormButton cancel;
    private MindFormButton previous;
    private MindFormButton next;
    private MindFormButton batch;
    private String phase = "ready";
    private String error;
    private String cachedText;
    private String cachedLanguage;
    private Object cachedFont;
    private List<FormattedCharSequence> lines = List.of();
    private MindHistoryWire.Assembler assembler;
    private MindDialogueRepository.HistoryPage result;

    public MindHistoryScreen(Screen parent, UUID mind, String name) {
        super(tr("title"));
        this.parent = parent;
        this.mind = mind;
        this.name = name;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.history." + key, args);
    }

    @Override
    protected int formWidth() {
        return 520;
    }

    @Override
    protected int formHeight() {
        return 520;
    }

    private MindFormButton button(int x, int y, int width, String key, Runnable action) {
        return addRenderableWidget(new MindFormButton(x, y, width, BUTTON_HEIGHT, tr(key), action, false));
    }

    private EditBox input(int x, int y, int width, String key, int max) {
        EditBox e = addRenderableWidget(new EditBox(this.font, x, y, width, 22, tr(key)));
        e.setMaxLength(max);
        MindFormText.hint(e, this.font, tr(key));
        return e;
    }

    @Override
    protected void initForm() {
        connection = Minecraft.getInstance().getConnection();
        int width = 470;
        keyword = input(CONTENT_LEFT, 78, width, "keyword", 128);
        from = input(CONTENT_LEFT, 108, 230, "from", 10);
        to = input(CONTENT_LEFT + 240, 108, 230, "to", 10);
        search = button(CONTENT_LEFT, 140, 150, "search", this::search);
        clear = button(CONTENT_LEFT + 160, 140, 150, "clear", () -> {
            keyword.setValue("");
            from.setValue("");
            to.setValue("");
            search();
        });
        cancel = button(CONTENT_LEFT + 320, 140, 150, "cancel", this::abort);
        previous = button(CONTENT_LEFT, 408, 110, "previous", () -> select(index - 1));
        next = button(CONTENT_LEFT + 120, 408, 110, "next", () -> select(index + 1));
        // Drops the current page and asks for the following one under the same request: operation
        // 11 while viewing summary sources, 12 for summaries, 1 for raw records. The reply header
        // must then carry page + 1.
        batch = button(CONTENT_LEFT + 240, 408, 110, "next_batch", () -> {
            result = null;
            assembler = null;
            scroll = 0;
            cachedText = null;
            phase = "reading";
            send(summaryMode ? (sourceView ? 11 : 12) : 1, 0, new byte[0]);
        });
        button(CONTENT_LEFT + 360, 408, 110, "back", this::onClose);
        mode = button(CONTENT_LEFT, 442, 150, "mode_raw", () -> {
            summaryMode = !summaryMode;
            search();
        });
        // Asks for the source records of the selected summary, passing its position as the chunk
        // value and remembering it so summaryBack can select it again.
        source = button(CONTENT_LEFT + 160, 442, 150, "view_source", () -> {
            summaryIndex = index;
            sourceView = true;
            result = null;
            assembler = null;
            scroll = 0;
            cachedText = null;
            phase = "sources";
            send(10, index, new byte[0]);
        });
        // Restores the summary page from the stored display instead of fetching it again.
        summaryBack = button(CONTENT_LEFT + 320, 442, 150, "back_summary", () -> {
            sourceView = false;
            result = summaryResult.coverage();
            select(summaryIndex);
            phase = "ready";
        });
        // Routes incoming history frames to this screen; onClose and removed replace the handler
        // with a no-op.
        MindHistoryPayloads.setClientHandler(this::receive);
        search();
    }

    private void select(int value) {
        index = value;
        scroll = 0;
        cachedText = null;
    }

    /**
     * Sends only while a request exists and the connection is still the one captured at init, so
     * calls after abort or a reconnect send nothing.
     */
    private void send(int operation, int chunk, byte[] bytes) {
        if (request != null && Minecraft.getInstance().getConnection() == connection) {
            MindHistoryPayloads.send(new MindHistoryPayloads.Frame(request,
                    mind, operation, page, chunk, bytes));
        }
    }

    /**
     * Ignored until 20 ticks have passed since the previous search. If the inputs are rejected,
     * the screen fails with "invalid" and sends no query. Otherwise the old request is cancelled
     * first, then a new UUID is opened at page 0 and the query goes out as operation 9 (summaries)
     * or 0 (raw).
     */
    private void search() {
        if (ticks < 20) return;
        String json;
        try {
            json = MindHistoryWire.query(keyword.getValue(), from.getValue(), to.getValue());
        } catch (RuntimeException invalid) {
            abort();
            phase = "failed";
            error = "invalid";
            return;
        }
        abort();
        request = UUID.randomUUID(); page = 0; phase = "opening"; error = null; ticks = 0; idle = 0;
        send(summaryMode ? 9 : 0, 0, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the cancel (operation 2) while the old request id is still set, then clears every
     * piece of request and view state. Callers that fail overwrite the "cancelled" phase right
     * after.
     */
    private void abort() {
        send(2, 0, new byte[0]); request = null; assembler = null; result = null; summaryResult = null;
        sourceView = false; phase = "cancelled"; error = null; cachedText = null; lines = List.of(); scroll = 0; index = 0;
    }

    /**
     * Drops frames unless this screen is showing, the connection is unchanged and both the request
     * id and the Mind match.
     */
    private void receive(MindHistoryPayloads.Frame f) {
        if (Minecraft.getInstance().screen != this
                || Minecraft.getInstance().getConnection() != connection
                || request == null || !request.equals(f.request())
                || !mind.equals(f.mind())) {
            return;
        }
        idle = 0;
        try {
            // Error frame: the reason is shown only if it is one of the known keys; anything else
            // is shown as "io".
            if (f.operation() == 7) {
                String reason = MindHistoryWire.text(f.data());
                abort();
                phase = "failed";
                error = Set.of("denied", "busy", "expired", "invalid", "io")
                        .contains(reason) ? reason : "io";
                return;
            }
            // Progress frame: only known phase names are accepted, and unknown ones are ignored
            // without failing.
            if (f.operation() == 6) {
                var item = JsonParser.parseString(MindHistoryWire
                        .text(f.data())).getAsJsonObject();
                String p = item.get("phase").getAsString();
                if (Set.of("opening", "capturing", "reading", "summaries",
                        "sources").contains(p)) {
                    phase = p;
                }
                return;
            }
            // Header frame, accepted only when no page is being assembled and the page follows the
            // last one. After a search page is 0, so the first header must carry page 1. The first
            // chunk request, chunk 0, is sent straight away.
            if (f.operation() == 4) {
                if (assembler != null || f.page() != page + 1) {
                    throw new IllegalArgumentException("history header order");
                }
                page = f.page();
                assembler = new MindHistoryWire.Assembler(MindHistoryWire.text(f.data()));
                phase = "receiving";
                send(3, 0, new byte[0]);
                return;
            }
            // Data frame for the current page. When it completes the assembly, the display becomes
            // the result: a summaries view is kept as summaryResult, and a sources view switches
            // to source viewing. Otherwise the assembler's next chunk index is requested.
            if (f.operation() == 5) {
                if (assembler == null || f.page() != page) {
                    throw new IllegalArgumentException("history data order");
                }
                assembler.accept(f.index(), f.data());
                if (assembler.complete()) {
                    MindHistoryWire.Display display = assembler.display();
                    result = display.coverage();
                    if (display.view().equals("summaries")) {
                        summaryResult = display;
                        sourceView = false;
                    } else if (display.view().equals("sources")) {
                        sourceView = true;
                    }
                    assembler = null;
                    select(0);
                    phase = result.phase().equals("done") ? "done" : "ready";
                }
                else send(3, assembler.next(), new byte[0]);
            }
        } catch (RuntimeException invalid) {
            // Any parse or order failure, including the exceptions thrown above, ends the request
            // as failed with "io".
            abort(); phase = "failed"; error = "io";
        }
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        idle++;
        // Expires the request after a connection change, or after more than 6600 ticks without a
        // matching frame.
        if (request != null && (Minecraft.getInstance().getConnection() != connection
                || idle > 600 * 11)) {
            abort(); phase = "failed"; error = "expired";
        }
        // Once a page is shown and the exchange has been quiet for 400 ticks, sends operation 8
        // every 100 ticks (at idle 400, 500, 600 and so on) to keep the request open.
        if (request != null && result != null && idle >= 400 && idle % 100 == 0) {
            send(8, 0, new byte[0]);
        }
        search.active = clear.active = ticks >= 20;
        cancel.active = request != null;
        previous.active = result != null && index > 0; next.active = result != null && index + 1 < itemCount();
        // Next batch is offered only while nothing is being assembled and the current view is not
        // finished. The summary list view uses the summary display's done flag; raw and source
        // views use the page phase.
        batch.active = request != null && result != null && !(summaryMode && !sourceView
                ? (summaryResult == null || summaryResult.done())
                : result.phase().equals("done")) && assembler == null;
        mode.active = ticks >= 20;
        mode.setMessage(tr(summaryMode ? "mode_summaries" : "mode_raw"));
        source.active = request != null && summaryMode && !sourceView
                && result != null && itemCount() > 0 && assembler == null;
        summaryBack.active = request != null && sourceView && result != null
                && summaryResult != null && assembler == null;
    }

    /**
     * Counts the list being browsed: summary rows in the summary list, otherwise the page's
     * journal entries.
     */
    private int itemCount() {
        return summaryMode && !sourceView
                ? (summaryResult == null ? 0 : summaryResult.summaries().size())
                : (result == null ? 0 : result.entries().size());
    }

    /**
     * Enter or keypad Enter in any of the three inputs runs the search instead of going to the
     * default key handling.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && (keyword.isFocused() || from.isFocused() || to.isFocused())) {
            search();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        int width = 470;
        g.fill(STAGE_LEFT, STAGE_TOP, STAGE_RIGHT, STAGE_BOTTOM, 0xEB141712);
        g.fill(STAGE_LEFT, STAGE_TOP, STAGE_RIGHT, STAGE_TOP + 3, 0xFF8C3D2E);
        g.fill(STAGE_LEFT, STAGE_BOTTOM - 3, STAGE_RIGHT, STAGE_BOTTOM, 0xFF4C542E);
        MindFormText.wrapped(g, font, title, CONTENT_LEFT, 20, width, 20, 0xFFE8DCC2, true, x, y);
        // Shows the Mind's name with the first eight characters of its UUID.
        MindFormText.wrapped(g, font, Component.literal(name + " · "
                + mind.toString().substring(0, 8)), CONTENT_LEFT, 47, width, 20,
                0xFFD98B73, true, x, y);
        MindFormText.wrapped(g, font, error == null ? tr("state." + phase)
                : tr("error." + error), CONTENT_LEFT, 174, width, 20,
                0xFFBFC58F, false, x, y);
        List<MindDialogueJournal.Entry> entries = result == null
                ? List.of()
                : result.entries();
        String text = "";
        // In the summary list the header shows the row's level, generation time and fence, and the
        // body prefixes its text with category and speaker. Otherwise the selected journal entry
        // is shown. A negative timestamp is shown as unknown time, and both player kinds count as
        // player.
        if (summaryMode && !sourceView && summaryResult != null
                && result != null && !summaryResult.summaries().isEmpty()) {
            MindHistoryWire.SummaryRow row = summaryResult.summaries()
                    .get(index);
            MindFormText.wrapped(g, font, tr("summary_record", index + 1,
                    itemCount(), row.level(), Instant.ofEpochMilli(
                            row.generatedAt()).toString(), row.fence()),
                    CONTENT_LEFT, 196, width, 28, 0xFFE8DCC2, false, x, y);
            text = tr("category." + row.category()).getString()
                    + " · " + tr("speaker." + row.speaker()).getString()
                    + "\n" + row.text();
        } else if (!entries.isEmpty()) {
            MindDialogueJournal.Entry e = entries.get(index);
            Component at = e.epochMillis() < 0 ? tr("unknown_time")
                    : Component.literal(Instant.ofEpochMilli(e.epochMillis()).toString());
            Component speaker = tr(e.kind() == MindDialogueJournal.Kind.PLAYER
                            || e.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER
                            ? "player" : "mind");
            MindFormText.wrapped(g, font, tr("record", index + 1, entries.size(),
                            e.sequence(), at, speaker), CONTENT_LEFT, 196, width,
                    28, 0xFFE8DCC2, false, x, y);
            text = e.text();
        } else if (result != null) {
            text = tr("empty").getString();
        }
        if (result != null) {
            MindFormText.wrapped(g, font, tr("coverage", result.cutoff(),
                    result.ignoredTailBytes(), result.queue().pending(),
                    result.queue().omitted()), CONTENT_LEFT, 224, width,
                    18, 0xFFB8AE96, false, x, y);
        }
        // The warning and coverage notes are appended to the body text, so they wrap and scroll
        // with it.
        if (result != null && summaryMode && !sourceView
                && summaryResult != null && !summaryResult.warnings().isEmpty()) {
            text += "\n\n" + tr("summary_warning").getString();
        }
        if (result != null) {
            text += "\n\n" + tr("historical_coverage",
                    result.historicalWarnings(),
                    Component.translatable(result.coverageIncomplete()
                            ? "gui.yes" : "gui.no")).getString();
        }
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        // Re-wrapping happens only when the text, the selected language or the font instance
        // changes, not on every frame.
        if (!java.util.Objects.equals(cachedText, text)
                || !java.util.Objects.equals(cachedLanguage, language)
                || cachedFont != font) {
            cachedText = text;
            cachedLanguage = language;
            cachedFont = font;
            lines = font.split(Component.literal(text), width - 14);
        }
        int totalText = lines.size() * font.lineHeight;
        // Clamps the scroll offset against the wrapped height, since the text can shrink between
        // frames.
        scroll = MindTextViewport.scroll(scroll, totalText, TEXT_BOTTOM - 248);
        g.fill(CONTENT_LEFT - 2, 247, CONTENT_LEFT + width + 2, TEXT_BOTTOM,
                0xB625211A);
        g.enableScissor(CONTENT_LEFT + 2, 248, CONTENT_LEFT + width - 4,
                TEXT_BOTTOM);
        try {
            for (int i = Math.max(0, scroll / font.lineHeight); i < lines.size(); i++) {
                if (248 + i * font.lineHeight - scroll >= TEXT_BOTTOM) break;
                g.drawString(font, lines.get(i), CONTENT_LEFT + 2,
                        248 + i * font.lineHeight - scroll, 0xFFE8DCC2, false);
            }
            // The scrollbar thumb is drawn only when the text is taller than the 152-pixel pane.
            if (totalText > TEXT_BOTTOM - 248) {
                MindTextViewport.Thumb thumb = MindTextViewport.thumb(totalText,
                        TEXT_BOTTOM - 248, scroll);
                g.fill(CONTENT_LEFT + width - 4, 248 + thumb.top(),
                        CONTENT_LEFT + width - 1,
                        248 + thumb.top() + thumb.height(), 0xFF9DA57A);
            }
        } finally {
            g.disableScissor();
        }
        MindFormText.wrapped(g, font, tr(summaryMode ? "summary_scope" : "scope"),
                CONTENT_LEFT, 478, width, 24, 0xFF9DA57A, false, x, y);
        renderFormWidgets(g, x, y, tick);
    }

    @Override
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Wheel input counts only over the text pane; elsewhere it returns false so other handling
        // can run.
        if (x < CONTENT_LEFT - 2 || x > CONTENT_LEFT + 472
                || y < 247 || y >= TEXT_BOTTOM) {
            return false;
        }
        // Each wheel step moves 22 pixels, and a positive vertical value scrolls back toward the
        // top.
        scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22),
                lines.size() * font.lineHeight, TEXT_BOTTOM - 248);
        return true;
    }

    @Override
    public void onClose() {
        abort();
        MindHistoryPayloads.setClientHandler(f -> {
        });
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void removed() {
        abort();
        MindHistoryPayloads.setClientHandler(f -> {
        });
        super.removed();
    }

    @Override public boolean isPauseScreen() { return false; }
}
