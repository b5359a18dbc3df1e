/*
 * Client screen for viewing a mind's memory archive, exporting it to sporeai/memories under the
 * game directory, and loading an archive file. The user picks which candidate facts to import in
 * merge or replace mode, asks the server for a preview, and commits it after a confirmation
 * screen. Every server request goes through send, which records the request id and sets busy. tick
 * polls one reply and routes it by kind: 1 is a preview, 3 a finished commit, and anything else
 * replaces the current state. Changing mode, the recent flag or the selection drops the preview,
 * so apply only ever commits the last reviewed settings.
 */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindMemoryScreen extends MindResponsiveFormScreen {
    private static Component tr(String key, Object... args) { return Component.translatable("spore_ai.memory." + key, args); }
    @Override protected int formWidth() { return 520; }

    @Override protected int formHeight() {
        return 484;
    }

    private final Screen parent; private final UUID mind; private final String name;
    /**
     * current is the server's state for the mind, incoming is the archive read from a file, and
     * preview is the archive the server returned for review.
     */
    private MindMemoryWire.State current; private MindMemoryArchive incoming, preview;
    private MindMemoryImportRules.Mode mode = MindMemoryImportRules.Mode.MERGE;
    /**
     * request is the id of the most recent send only. previewRequest is the id whose reply
     * produced preview, and it becomes the id of the consent.
     */
    private boolean recent, busy, exportNext; private UUID request, previewRequest;
    /**
     * startedAt is wall-clock milliseconds, used by the 30-second timeout in tick.
     */
    private long startedAt; private List<String> files = List.of(), candidates = List.of();
    /**
     * selected holds indexes into candidates, not file positions.
     */
    private final Set<Integer> selected = new HashSet<>(); private int fileIndex, selectionIndex, scroll, contentHeight;
    /**
     * status is a key suffix under spore_ai.memory, rendered with statusArgs.
     */
    private String status = "loading"; private Object[] statusArgs = new Object[0];
    private MindFormButton refresh, export, load, modeButton, recentButton, selectButton, review, apply, previous, next, fileButton;
    public MindMemoryScreen(Screen parent, UUID mind, String name) { super(tr("title")); this.parent = parent; this.mind = mind; this.name = name; }
    private Path directory() { return Minecraft.getInstance().gameDirectory.toPath().resolve("sporeai/memories"); }
    private MindFormButton button(int x, int y, int width, String key, Runnable action) {
        return addRenderableWidget(new MindFormButton(x, y, width, 26, tr(key), action, false));
    }
    @Override protected void initForm() {
        refresh = button(24, 78, 110, "refresh", () -> fetch(false));
        // Export is an ordinary state fetch with exportNext set, so the file is written from the
        // reply in tick.
        export = button(144, 78, 110, "export", () -> fetch(true));
        // Creates the folder before opening it, then rereads the file list. Any failure here only
        // shows the io status.
        button(264, 78, 110, "folder", () -> { try { Files.createDirectories(directory()); Util.getPlatform().openFile(directory().toFile()); refreshFiles(); } catch (Exception e) { error("io"); } });
        button(384, 78, 110, "back", this::onClose);
        previous = button(24, 142, 30, "previous", () -> cycleFile(-1));
        fileButton = button(60, 142, 292, "no_files", () -> cycleFile(1));
        next = button(358, 142, 30, "next", () -> cycleFile(1));
        load = button(394, 142, 100, "load", this::loadFile);
        // Candidates depend on the mode, so switching rebuilds them and selects all again.
        modeButton = button(24, 176, 230, "mode_merge", () -> { mode = mode == MindMemoryImportRules.Mode.MERGE ? MindMemoryImportRules.Mode.REPLACE : MindMemoryImportRules.Mode.MERGE; resetSelection(); });
        // The recent flag does not change candidates, so the selection is kept and only the
        // preview dropped.
        recentButton = button(264, 176, 230, "recent_off", () -> { recent = !recent; invalidatePreview(); });
        button(24, 366, 38, "previous", () -> cycleSelection(-1));
        selectButton = button(70, 366, 378, "no_memory", this::toggleSelection);
        button(456, 366, 38, "next", () -> cycleSelection(1));
        review = button(24, 402, 150, "review", this::review);
        apply = button(184, 402, 150, "apply", this::apply);
        button(344, 402, 150, "dialogue_entry", () -> Minecraft.getInstance().setScreen(new MindDialogueScreen(this, mind, name)));
        addRenderableWidget(new MindFormButton(24, 446, 470, 26, net.minecraft.network.chat.Component.translatable("spore_ai.history.title"), () -> Minecraft.getInstance().setScreen(new MindHistoryScreen(this, mind, name)), false));
        // The initial fetch sets busy before updateButtons, so the buttons start disabled until
        // the first reply. Coming back from the confirm screen with the commit in flight, no fetch
        // is sent, so the commit's own reply is the one awaited.
        refreshFiles(); if (!busy) fetch(false); updateButtons();
    }
    /**
     * Resets the index to 0 when the list shrank past it. A listing failure empties the list.
     */
    private void refreshFiles() { try { files = MindMemoryFiles.list(directory()); if (fileIndex >= files.size()) fileIndex = 0; } catch (Exception e) { files = List.of(); error("io"); } }
    /**
     * Rereads the folder before stepping. floorMod wraps, so index 0 with step -1 and 3 files
     * gives 2.
     */
    private void cycleFile(int direction) { refreshFiles(); if (!files.isEmpty()) fileIndex = Math.floorMod(fileIndex + direction, files.size()); }
    /**
     * Op 0 with an empty payload asks for the current state.
     */
    private void fetch(boolean toFile) { exportNext = toFile; send(UUID.randomUUID(), 0, new byte[0]); }
    /**
     * The request id is overwritten on every send. If sending throws, busy is cleared at once so
     * the screen does not wait for the timeout.
     */
    private void send(UUID id, int op, byte[] data) { request = id; busy = true; startedAt = System.currentTimeMillis(); status = "loading"; statusArgs = new Object[0]; try { MindMemoryPayloads.sendToServer(id, mind, op, data); } catch (Exception e) { busy = false; error("io"); } }
    private void error(String reason) { status = reason; statusArgs = new Object[0]; }
    private void invalidatePreview() { preview = null; previewRequest = null; scroll = 0; }
    /**
     * Candidates stay empty until both the server state and a loaded file exist, and all
     * candidates start selected.
     */
    private void resetSelection() { invalidatePreview(); selected.clear(); selectionIndex = 0; candidates = current == null || incoming == null ? List.of() : MindMemoryImportRules.candidates(current.archive(), incoming, mode); for (int i = 0; i < candidates.size(); i++) selected.add(i); }
    /**
     * A MindMemoryFailure reason becomes the status key, and any other exception shows io.
     */
    private void loadFile() { if (files.isEmpty()) return; try { incoming = MindMemoryFiles.read(directory(), files.get(fileIndex)); resetSelection(); status = "loaded"; statusArgs = new Object[]{files.get(fileIndex)}; } catch (MindMemoryFailure e) { error(e.reason()); } catch (Exception e) { error("io"); } }
    private void cycleSelection(int step) { if (!candidates.isEmpty()) selectionIndex = Math.floorMod(selectionIndex + step, candidates.size()); }
    /**
     * Set.remove returns false when the index was absent, in which case it is added, so each press
     * toggles it.
     */
    private void toggleSelection() { if (!candidates.isEmpty()) { if (!selected.remove(selectionIndex)) selected.add(selectionIndex); invalidatePreview(); } }
    /**
     * Sorted so the index list sent to the server has a stable order.
     */
    private List<Integer> indexes() { return selected.stream().sorted().toList(); }
    /**
     * plan runs locally first only to raise a MindMemoryFailure before anything is sent, and its
     * result is discarded. Op 1 is merge and op 2 is replace. The payload carries the current
     * archive's content stamp.
     */
    private void review() { if (current == null || incoming == null) return; try { MindMemoryImportRules.plan(current.archive(), incoming, mode, recent, indexes(), current.capacity()); preview = null; previewRequest = null; send(UUID.randomUUID(), mode == MindMemoryImportRules.Mode.MERGE ? 1 : 2, MindMemoryWire.encodeReview(new MindMemoryWire.Review(incoming, recent, indexes(), current.archive().contentStamp()))); } catch (MindMemoryFailure e) { error(e.reason()); } }
    private void apply() {
        // Consent captures previewRequest and mode as they are when the confirm screen opens.
        if (busy || previewRequest == null) return;
        MindMemoryImportConsent consent = new MindMemoryImportConsent(previewRequest, mode);
        Minecraft.getInstance().setScreen(new MindMemoryImportConfirmScreen(this, name, mind, consent, () -> commitConfirmed(consent)));
    }
    private void commitConfirmed(MindMemoryImportConsent consent) {
        // The commit (op 3, under the preview id) goes out only if consent.confirm accepts the
        // preview id, mode and busy flag as they are after confirmation.
        if (consent.confirm(previewRequest, mode, busy)) send(consent.previewId(), 3, new byte[0]);
    }
    @Override public void tick() {
        super.tick(); MindMemoryWire.Reply reply = MindMemoryPayloads.poll();
        // A kind 1 reply ties the preview to the latest request id and reports its fact count,
        // turn count and skipped hive turns. Any other reply with state replaces current and
        // rebuilds the selection. Kind 2 also drops the loaded file, which empties the candidates.
        // The export write runs only on the first state reply after fetch(true), because
        // exportNext is cleared after every reply.
        if (reply != null) { busy = false; status = reply.message(); statusArgs = new Object[0]; if (reply.kind() == 3) { invalidatePreview(); } else if (reply.state() != null) { if (reply.kind() == 1) { preview = reply.state().archive(); previewRequest = request; statusArgs = new Object[]{preview.longTerm().size(), preview.conversation().size(), reply.skippedHiveTurns()}; scroll = 0; } else { current = reply.state(); invalidatePreview(); resetSelection(); if (reply.kind() == 2) { incoming = null; resetSelection(); } if (exportNext) { exportNext = false; try { Path path = MindMemoryFiles.write(directory(), current.archive()); status = "exported"; statusArgs = new Object[]{path.getFileName().toString()}; refreshFiles(); } catch (MindMemoryFailure e) { error(e.reason()); } catch (Exception e) { error("io"); } } } } exportNext = false; }
        // After 30000 ms without a reply, the pending request is abandoned and client payload
        // state cleared, so a late reply cannot be routed.
        if (busy && System.currentTimeMillis() - startedAt > 30000L) { busy = false; exportNext = false; invalidatePreview(); MindMemoryPayloads.clearClientState(); error("timeout"); }
        updateButtons();
    }
    private void updateButtons() {
        // updateButtons can be called before initForm has created the buttons.
        if (refresh == null) return;
        refresh.active = !busy; export.active = !busy; boolean hasFile = !files.isEmpty();
        previous.active = !busy && hasFile; next.active = previous.active; fileButton.active = previous.active;
        // Loading is also blocked until the server state has arrived, since candidates are
        // computed against it.
        fileButton.setMessage(hasFile ? Component.literal(files.get(fileIndex)) : tr("no_files")); load.active = !busy && hasFile && current != null;
        modeButton.active = !busy; modeButton.setMessage(tr(mode == MindMemoryImportRules.Mode.MERGE ? "mode_merge" : "mode_replace"));
        recentButton.active = !busy; recentButton.setMessage(tr(recent ? "recent_on" : "recent_off"));
        selectButton.active = !busy && !candidates.isEmpty();
        selectButton.setMessage(candidates.isEmpty() ? tr("no_memory") : tr("selection", selectionIndex + 1, candidates.size(), tr(selected.contains(selectionIndex) ? "selected" : "skipped")));
        // Review requires the server state to be both editable and persistent.
        review.active = !busy && incoming != null && current != null && current.editable() && current.persistent();
        apply.active = !busy && previewRequest != null; apply.setMessage(tr(mode == MindMemoryImportRules.Mode.REPLACE ? "apply_replace" : "apply"));
    }
    private List<MindFormText.Block> blocks() {
        ArrayList<MindFormText.Block> rows = new ArrayList<>();
        // With no server state yet, only a loading line is shown.
        if (current == null) { rows.add(new MindFormText.Block(tr("loading"), -4209265)); return rows; }
        // Shows the source name and the first 8 characters of the source mind's UUID string.
        if (incoming != null) rows.add(new MindFormText.Block(tr("source", incoming.sourceName(), incoming.sourceMindId().toString().substring(0, 8)), -2520205));
        // An existing preview takes priority over both the candidate list and the current archive.
        if (preview != null) { rows.add(new MindFormText.Block(tr("preview_heading"), -1516350)); appendArchive(rows, preview); return rows; }
        if (incoming != null) {
            // Shows the selected count against a fixed 12.
            rows.add(new MindFormText.Block(tr("facts", selected.size(), 12), -1516350));
            // ">" marks the cursor, and [+] or [-] shows whether the candidate is selected.
            for (int i = 0; i < candidates.size(); i++) rows.add(new MindFormText.Block(Component.literal((i == selectionIndex ? "> " : "  ") + (selected.contains(i) ? "[+] " : "[-] ") + candidates.get(i)), selected.contains(i) ? -4209265 : -7366544));
            rows.add(new MindFormText.Block(tr("source_conversation"), -1516350));
            // Turns whose speaker is exactly "PLAYER" are labeled as the player, and every other
            // turn as the mind.
            for (MindMemoryArchive.Turn turn : incoming.conversation()) rows.add(new MindFormText.Block(Component.literal((turn.speaker().equals("PLAYER") ? tr("player") : tr("mind")).getString() + ": " + turn.message()), -4673898));
        } else appendArchive(rows, current.archive());
        return rows;
    }
    private void appendArchive(List<MindFormText.Block> rows, MindMemoryArchive archive) {
        rows.add(new MindFormText.Block(tr("facts", archive.longTerm().size(), 12), -1516350));
        for (String fact : archive.longTerm()) rows.add(new MindFormText.Block(Component.literal("• " + fact), -4209265));
        rows.add(new MindFormText.Block(tr("turns", archive.conversation().size()), -1516350));
        for (MindMemoryArchive.Turn turn : archive.conversation()) rows.add(new MindFormText.Block(Component.literal((turn.speaker().equals("PLAYER") ? tr("player") : tr("mind")).getString() + ": " + turn.message()), -4673898));
    }
    @Override protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(12, 8, 508, 482, -351004910); g.fill(12, 8, 508, 11, -7586514); g.fill(12, 479, 508, 482, -11774930);
        MindFormText.wrapped(g, font, title, 24, 18, 470, 20, -1516350, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, tr("target", name, mind.toString().substring(0, 8)), 24, 40, 470, 20, -2520205, true, mouseX, mouseY);
        String player = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getGameProfile().getName();
        MindFormText.wrapped(g, font, tr("own", player), 24, 60, 470, 14, -6445702, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, tr(status, statusArgs), 24, 108, 470, 30, -4209265, false, mouseX, mouseY);
        g.fill(22, 210, 496, 360, -1239080678);
        // The returned content height feeds the scroll clamp in onFormScroll.
        contentHeight = MindFormText.panel(g, font, blocks(), 26, 214, 466, 142, scroll);
        // Persistence-disabled takes precedence over read-only, and the plain notice shows
        // otherwise or before state arrives.
        MindFormText.wrapped(g, font, tr(current != null && !current.persistent() ? "persistence_disabled" : current != null && !current.editable() ? "read_only" : "notice"), 24, 432, 470, 9, -7366544, false, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }
    /**
     * Scrolling only works inside the panel rectangle, at 22 pixels per wheel step. One step up
     * (vertical 1) from scroll 44 asks for 22.
     */
    @Override protected boolean onFormScroll(double x, double y, double horizontal, double vertical) { if (x < 22 || x >= 496 || y < 210 || y >= 360) return false; scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22), contentHeight, 142); return true; }
    /**
     * Op 4 is sent only while a player exists, and send failures are ignored so closing always
     * clears client state and returns to the parent.
     */
    @Override public void onClose() { try { if (Minecraft.getInstance().player != null) MindMemoryPayloads.sendToServer(UUID.randomUUID(), mind, 4, new byte[0]); } catch (Exception ignored) {} MindMemoryPayloads.clearClientState(); Minecraft.getInstance().setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
