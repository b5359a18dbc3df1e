/*
 * Shows a paged, filterable list of recorded mind actions with their counts, nutrient amounts and
 * reasons. Button presses call request, which resets the shared client state, sends a new Request
 * and marks the screen pending. Each tick then polls clientSnapshot, adopts any new response,
 * learns mind names from it and enables or disables the buttons. A 10-tick cooldown limits how
 * often requests go out, and a 200-tick limit bounds the wait for a reply. renderForm draws the
 * rows in a clipped, scrollable box and measures their height to set the scroll limit; leaving the
 * screen clears the shared state.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ActionDiagnosticScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    /**
     * Null means all minds. It starts as the mind the screen was opened for.
     */
    private UUID selectedMind;
    /**
     * Null means all kinds.
     */
    private MindActionFeedbackRules.Kind kind;
    /**
     * Names learned from responses. The TreeMap keeps the mind cycle in a fixed UUID order.
     */
    private final Map<UUID, String> knownMinds = new TreeMap<>();
    /**
     * Last response adopted by tick. It is null while loading, offline or after a timeout.
     */
    private MindActionDiagnosticProtocol.Response response;
    private MindFormButton mindButton;
    private MindFormButton kindButton;
    private MindFormButton older;
    private MindFormButton refresh;
    /**
     * Pixel offsets. maxScroll is recomputed on every render from the drawn content height.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Ticks left before the buttons may be used after a request.
     */
    private int cooldown;
    /**
     * Ticks spent waiting on the pending reply.
     */
    private int waiting;
    private boolean pending;
    /**
     * Shown whenever there is no page to draw.
     */
    private Component notice = Component.empty();

    public ActionDiagnosticScreen(Screen parent, UUID mind) {
        super(tr("title"));
        this.parent = parent;
        this.selectedMind = mind;
    }

    @Override
    protected int formWidth() {
        return 520;
    }

    @Override
    protected int formHeight() {
        return 382;
    }

    @Override
    protected void initForm() {
        mindButton = addRenderableWidget(new MindFormButton(
                20, 78, 236, 28, tr("all_minds"), this::cycleMind, false
        ));
        kindButton = addRenderableWidget(new MindFormButton(
                268, 78, 232, 28, tr("all_kinds"), this::cycleKind, false
        ));
        refresh = addRenderableWidget(new MindFormButton(
                20, 342, 150, 24, tr("refresh"), () -> request(true), false
        ));
        older = addRenderableWidget(new MindFormButton(
                184, 342, 150, 24, tr("older"), () -> request(false), false
        ));
        addRenderableWidget(new MindFormButton(
                348, 342, 152, 24, Component.translatable("gui.back"), this::onClose, false
        ));
        // Must run after the buttons exist, because it sets their messages.
        updateLabels();
        // Loads the first page when the screen opens, so no click is needed.
        request(true);
    }

    private void cycleMind() {
        List<UUID> values = new ArrayList<>();
        values.add(null);
        values.addAll(knownMinds.keySet());
        // The cycle is null (all minds), then each known mind. Example: known minds A and B give
        // [null, A, B]; from B, (2+1)%3 = 0 returns to null. A selected mind not yet known has
        // index -1 and moves to index 0, which is null.
        selectedMind = values.get((values.indexOf(selectedMind) + 1) % values.size());
        updateLabels();
        request(true);
    }

    private void cycleKind() {
        MindActionFeedbackRules.Kind[] values = MindActionFeedbackRules.Kind.values();
        // Steps null → first constant → … → last constant → null.
        kind = kind == null ? values[0]
                : kind.ordinal() + 1 == values.length ? null : values[kind.ordinal() + 1];
        updateLabels();
        request(true);
    }

    private void updateLabels() {
        mindButton.setMessage(selectedMind == null
                ? tr("all_minds") : Component.literal(mindName(selectedMind)));
        kindButton.setMessage(kind == null ? tr("all_kinds") : kindName(kind));
    }

    /**
     * Uses the learned name or a generic translated label, plus the first 8 UUID characters, so
     * minds with the same name stay apart.
     */
    private String mindName(UUID id) {
        return knownMinds.getOrDefault(id, tr("mind").getString())
                + " #" + id.toString().substring(0, 8);
    }

    /**
     * fresh starts from the newest rows with session -1 and zero cursors. Otherwise it asks for
     * rows before the previous page's nextBefore, reusing that page's session and upper sequence.
     */
    private void request(boolean fresh) {
        MindActionDiagnosticProtocol.Response previous = response;
        // A nextBefore of 0 means there are no older rows, so an "older" press with no page or no
        // cursor does nothing.
        if (!fresh && (previous == null || previous.page() == null
                || previous.page().nextBefore() == 0)) return;
        // tick adopts any snapshot that differs from response. Clearing the shared state and
        // nulling response together stop it from taking the previous snapshot again.
        ActionDiagnosticPayloads.clearClient();
        response = null;
        scroll = 0;
        maxScroll = 0;
        pending = false;
        // Nothing is sent and no cooldown is set here, so the buttons stay usable and only the
        // offline notice shows.
        if (minecraft == null || minecraft.getConnection() == null) {
            notice = tr("offline");
            return;
        }
        ActionDiagnosticPayloads.Request payload = ActionDiagnosticPayloads.begin(
                selectedMind, kind, fresh ? -1 : previous.session(),
                fresh ? 0 : previous.page().upperSequence(),
                fresh ? 0 : previous.page().nextBefore()
        );
        pending = true;
        waiting = 0;
        // 10 ticks is half a second at the game's 20 ticks per second.
        cooldown = 10;
        notice = tr("loading");
        PacketDistributor.sendToServer(payload);
    }

    @Override
    public void tick() {
        if (cooldown > 0) cooldown--;
        MindActionDiagnosticProtocol.Response fresh = ActionDiagnosticPayloads.clientSnapshot();
        // The comparison is by identity, so a response object is adopted only once.
        if (fresh != null && fresh != response) {
            response = fresh;
            pending = false;
            knownMinds.putAll(fresh.minds());
            updateLabels();
            // A response without a page shows "throttled" if the client state reports rate
            // limiting, and "stale" otherwise.
            notice = fresh.page() == null
                    ? tr(ActionDiagnosticPayloads.clientRateLimited()
                    ? "throttled" : "stale") : Component.empty();
        }
        // After 200 ticks (ten seconds) without an adopted reply, the wait is abandoned and the
        // shared state is cleared.
        if (pending && ++waiting > 200) {
            pending = false;
            ActionDiagnosticPayloads.clearClient();
            notice = tr("timeout");
        }
        // All buttons lock while a reply is pending or the cooldown runs. "older" also needs a
        // page whose nextBefore is positive.
        boolean dataReady = !pending && cooldown == 0;
        refresh.active = dataReady;
        mindButton.active = dataReady;
        kindButton.active = dataReady;
        older.active = dataReady && response != null && response.page() != null
                && response.page().nextBefore() > 0;
    }

    @Override
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Only wheel movement over the list box counts.
        if (x < 20 || x > 500 || y < 116 || y > 302) return false;
        // Each notch moves 18 px, clamped to [0, maxScroll]. Example: scroll 30 with vertical 1
        // gives 12.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (vertical * 18)));
        return true;
    }

    @Override
    protected void renderForm(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        graphics.fill(10, 8, 510, 374, 0xF21B211B);
        graphics.fill(8, 10, 512, 372, 0xF21B211B);
        graphics.fill(12, 8, 508, 11, 0xFF9E5544);
        MindFormText.wrapped(graphics, font, title, 20, 20, 480,
                20, 0xFFE8DCC2, true, -1, -1);
        MindFormText.wrapped(graphics, font, tr("scope"), 24, 44,
                472, 28, 0xFFB0B68F, true, -1, -1);
        graphics.fill(20, 114, 500, 304, 0xA9111510);
        graphics.enableScissor(22, 116, 498, 302);
        // Drawing starts 4 px below the box top, shifted up by the scroll offset.
        int y = 120 - scroll;
        if (response == null || response.page() == null) {
            y = draw(graphics, notice, y, 0xFFC8BDA8);
        } else {
            if (response.page().rows().isEmpty()) y = draw(graphics, tr("empty"), y, 0xFFB8BEA0);
            for (MindActionDiagnosticViewRules.Row row : response.page().rows()) {
                Component mind = row.mindId() == null ? tr("no_mind")
                        : Component.literal(mindName(row.mindId()));
                y = draw(graphics, tr("row",
                        mind, kindName(row.kind()), stageName(row.stage())), y, 0xFFE2C59D);
                y = draw(graphics, tr("counts",
                        row.actual(), row.requested()), y, 0xFFDDD8C9);
                y = draw(graphics, tr("money",
                        amount(row.debited()), amount(row.charged()),
                        amount(row.refunded())), y, 0xFFB6C99B);
                if (!row.reason().isEmpty()) {
                    y = draw(graphics, tr("reason", Component.translatableWithFallback(
                            "spore_ai.diagnostics.reason." + row.reason(), row.reason()
                    )), y, 0xFFD9AA91);
                }
                if (row.actionId() != null) {
                    y = draw(graphics, tr("task", row.actionId()
                            .toString().substring(0, 8)), y, 0xFF8F9A86);
                }
                // 8 px gap between rows.
                y += 8;
            }
        }
        // y + scroll is the content bottom when unscrolled. Subtracting 300, near the clip bottom
        // at 302, gives the scroll range; content ending at 540 allows 240. scroll is then clamped
        // in case a new page is shorter.
        maxScroll = Math.max(0, y + scroll - 300);
        scroll = Math.min(scroll, maxScroll);
        graphics.disableScissor();
        Component status = response == null || response.page() == null
                ? notice : tr("page", response.page().rows().size());
        MindFormText.wrapped(graphics, font, status, 24, 309,
                472, 27, 0xFFAEB68C, true, -1, -1);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Wraps text to 456 px at x 30, 11 px per line, and returns the y below the last line so calls
     * can chain.
     */
    private int draw(GuiGraphics graphics, Component text, int y, int color) {
        for (FormattedCharSequence line : font.split(text, 456)) {
            graphics.drawString(font, line, 30, y, color, false);
            y += 11;
        }
        return y;
    }

    private static Component kindName(MindActionFeedbackRules.Kind value) {
        return Component.translatable("spore_ai.action_feedback.kind."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private static Component stageName(MindActionFeedbackRules.Stage value) {
        return Component.translatable("spore_ai.action_feedback.stage."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private static String amount(long value) {
        // Negative amounts are shown as the translated "unknown" label instead of a number.
        return value < 0 ? tr("unknown").getString() : Long.toString(value);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.diagnostics." + key, args);
    }

    @Override
    public void removed() {
        // Clearing here and in onClose keeps a request or snapshot from carrying over into the
        // next diagnostics screen.
        ActionDiagnosticPayloads.clearClient();
        super.removed();
    }

    @Override
    public void onClose() {
        ActionDiagnosticPayloads.clearClient();
        minecraft.setScreen(parent);
    }

    /**
     * Returning false keeps a single-player world ticking, so the server side can answer while the
     * screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
