/*
 * A client screen for viewing and changing which provider profile and which request profile one
 * mind uses, kept in step with the server through payloads. initForm builds the buttons, applies
 * any cached snapshot and asks the server for a fresh one. tick then polls
 * SporeaiClient.ClientData: a save result goes through handleServerResult, and a newly stored
 * snapshot goes through applySnapshot. The State field decides which buttons are active. A save
 * sends the chosen ids with the snapshot's revision, and a STALE_REVISION result makes the screen
 * fetch the snapshot again.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One screen instance serves one mind for its whole life, because mindUuid is final and every
 * snapshot or result carrying a different UUID is ignored.
 */
public final class MindAIProfileScreen extends MindResponsiveFormScreen {
    /**
     * LOADING lasts until a snapshot is applied, and applySnapshot picks one of the READY states
     * from the archived and editable flags. SAVING lasts from a save until the next snapshot
     * arrives, even after a successful result. STALE follows a STALE_REVISION result. ERROR covers
     * a blank or unparsable UUID and any other failed result.
     */
    private enum State { LOADING, READY_READ_ONLY, READY_EDITABLE, SAVING, STALE, ERROR }

    /**
     * Never null, since the constructor maps null to "". When it is blank, requestSnapshot sends
     * nothing and sets ERROR.
     */
    private final String mindUuid;
    private final String fallbackMindName;
    private State state = State.LOADING;
    /**
     * The snapshot being displayed, and the baseline isDirty compares the current selections
     * against.
     */
    private MindAIProfilePayloads.SyncMindAIProfilePayload currentSnapshot;
    /**
     * Compared by identity in tick, so a snapshot is applied again only when ClientData holds a
     * different object. A new object with equal contents still resets the selections.
     */
    private MindAIProfilePayloads.SyncMindAIProfilePayload observedSnapshot;
    /**
     * Empty until the first snapshot is applied. After that, each list always begins with an entry
     * whose id is blank, meaning no profile.
     */
    private List<ProfileChoice> providerChoices = List.of();
    private List<ProfileChoice> requestChoices = List.of();
    /**
     * A blank id means the "none" entry is selected. applySnapshot overwrites both selections with
     * the server's values.
     */
    private String selectedProviderProfileId = "";
    private String selectedRequestProfileId = "";
    /**
     * Copied from the snapshot's revision and sent with the set payload, so the server result can
     * report STALE_REVISION.
     */
    private long expectedRevision = 0L;
    private String statusMessage = Component.translatable("spore_ai.text.83072419136f").getString();
    /**
     * noticeHeight is measured during renderForm and read by onFormScroll. It stays 0 until the
     * first frame has been drawn.
     */
    private int noticeScroll;
    private int noticeHeight;
    private ProfileButton providerButton;
    private ProfileButton requestButton;
    private ProfileButton manageButton;
    private ProfileButton connectionButton;
    private ProfileButton saveButton;
    private ProfileButton reloadButton;
    private ProfileButton backButton;

    /**
     * A null UUID becomes "", and a null or blank name becomes a translated fallback. The header
     * shows the fallback only until a snapshot supplies a non-blank mind name.
     */
    public MindAIProfileScreen(String mindUuid, String mindName) {
        super(Component.translatable("spore_ai.text.46d98ce7d08d"));
        this.mindUuid = mindUuid == null ? "" : mindUuid;
        this.fallbackMindName = mindName == null || mindName.isBlank()
                ? Component.translatable("spore_ai.text.ac498cfc20c7").getString()
                : mindName;
    }

    @Override protected int formWidth() { return 396; }
    @Override protected int formHeight() { return 390; }

    @Override
    protected void initForm() {
        // The same origin is computed in renderForm and onFormScroll, so a change here must be
        // made in all three places. For example, with height 300 the value is 150 - 182 = -32,
        // which is clamped to 6.
        int x = width / 2 - 190;
        int y = Math.max(6, height / 2 - 182);
        providerButton = addRenderableWidget(new ProfileButton(x + 26, y + 96, 328, 22,
                Component.translatable("spore_ai.text.42ddcf9d0bbe"), () -> cycleProvider(1), false));
        requestButton = addRenderableWidget(new ProfileButton(x + 26, y + 130, 328, 22,
                Component.translatable("spore_ai.text.85f15954d29a"), () -> cycleRequest(1), false));
        manageButton = addRenderableWidget(new ProfileButton(x + 26, y + 226, 156, 22,
                Component.translatable("spore_ai.tokens.manage_profiles"), this::openProviderManager, false));
        // This button is not kept in a field, so updateButtonState never changes its active state.
        // It passes the raw UUID string on.
        addRenderableWidget(new ProfileButton(x + 198, y + 226, 156, 22,
                Component.translatable("spore_ai.tokens.title"),
                () -> Minecraft.getInstance().setScreen(new TokenUsageScreen(this, mindUuid)), false));
        connectionButton = addRenderableWidget(new ProfileButton(x + 26, y + 260, 328, 24,
                Component.translatable("spore_ai.connection.entry"), this::openConnectionTest, false));
        saveButton = addRenderableWidget(new ProfileButton(x + 26, y + 294, 154, 24,
                Component.translatable("spore_ai.text.7d3a3c2b00ff"), this::saveSelection, true));
        reloadButton = addRenderableWidget(new ProfileButton(x + 190, y + 294, 76, 24,
                Component.translatable("spore_ai.text.aee887434131"), this::reloadSnapshot, false));
        backButton = addRenderableWidget(new ProfileButton(x + 276, y + 294, 78, 24,
                Component.translatable("spore_ai.text.572cf45ba436"), this::onClose, false));
        // Clears any result left from an earlier visit first, so that tick does not treat it as
        // the answer to a save made from this screen.
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        MindAIProfilePayloads.SyncMindAIProfilePayload cached = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        if (cached != null) applySnapshot(cached);
        // Runs after the cache is applied, so state goes back to LOADING. The cached snapshot is
        // already the observed one, so editing stays off until a different snapshot object
        // arrives.
        requestSnapshot(false);
        updateButtonState();
    }

    @Override
    public void tick() {
        // Results are handled before snapshots, and each is cleared right after handling so it
        // takes effect only once.
        MindAIProfilePayloads.MindAIProfileResultPayload result = SporeaiClient.ClientData.mindAIProfileResult(mindUuid);
        if (result != null) {
            handleServerResult(result);
            SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
            // Returning early skips applying a snapshot in this tick. The refreshed snapshot is
            // applied on a later tick with previous == STALE, which selects the "reloaded"
            // message.
            if (state == State.STALE) {
                updateButtonState();
                return;
            }
        }
        MindAIProfilePayloads.SyncMindAIProfilePayload snapshot = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        if (snapshot != null && snapshot != observedSnapshot) applySnapshot(snapshot);
        updateButtonState();
    }

    /**
     * With keepStatus false, state and message reset to LOADING. With true, both are left as they
     * are and only the request is sent.
     */
    private void requestSnapshot(boolean keepStatus) {
        if (mindUuid.isBlank()) {
            state = State.ERROR;
            statusMessage = Component.translatable("spore_ai.text.46e716258706").getString();
            return;
        }
        if (!keepStatus) {
            state = State.LOADING;
            statusMessage = Component.translatable("spore_ai.text.83072419136f").getString();
        }
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
    }

    private void reloadSnapshot() { requestSnapshot(false); }

    /**
     * Parses the UUID only here. UUID.fromString throws IllegalArgumentException on a malformed
     * string, which is shown with the same error text as a blank UUID. This screen is passed as
     * the parent.
     */
    private void openConnectionTest() {
        if (currentSnapshot == null || currentSnapshot.archived()) return;
        try {
            Minecraft.getInstance().setScreen(new AIConnectionScreen(this,
                    UUID.fromString(mindUuid), currentSnapshot.mindName()));
        } catch (IllegalArgumentException invalid) {
            state = State.ERROR;
            statusMessage = Component.translatable("spore_ai.text.46e716258706").getString();
        }
    }

    private void openProviderManager() { Minecraft.getInstance().setScreen(new MindAIProviderProfileEditorScreen(this)); }

    /**
     * Drops snapshots for other minds. The previous state is read before anything is overwritten
     * so the message can tell a finished save or a stale reload from a normal load. Any selections
     * not yet saved are discarded. An archived mind is read-only whatever its editable flag says,
     * and the archived message takes precedence.
     */
    private void applySnapshot(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        if (snapshot == null || !mindUuid.equals(snapshot.mindUuid())) return;
        State previous = state;
        observedSnapshot = snapshot;
        currentSnapshot = snapshot;
        expectedRevision = snapshot.revision();
        selectedProviderProfileId = snapshot.providerProfileId();
        selectedRequestProfileId = snapshot.requestProfileId();
        providerChoices = providerChoices(snapshot);
        requestChoices = requestChoices(snapshot);
        if (snapshot.archived() || !snapshot.editable()) {
            state = State.READY_READ_ONLY;
            statusMessage = snapshot.archived()
                    ? Component.translatable("spore_ai.text.ae2724890620").getString()
                    : Component.translatable("spore_ai.text.347d83f5c825").getString();
        } else {
            state = State.READY_EDITABLE;
            statusMessage = previous == State.SAVING
                    ? Component.translatable("spore_ai.text.e05ddf992cc5").getString()
                    : previous == State.STALE
                    ? Component.translatable("spore_ai.text.8a193d2f76b5").getString()
                    : Component.translatable("spore_ai.text.c6b8dc7d3bce").getString();
        }
    }

    /**
     * Works only from READY_EDITABLE with a snapshot present. The old result is cleared so tick
     * will not mistake it for this save's answer. State then stays SAVING until a result or a
     * snapshot changes it.
     */
    private void saveSelection() {
        if (state != State.READY_EDITABLE || currentSnapshot == null) return;
        state = State.SAVING;
        statusMessage = Component.translatable("spore_ai.text.6bdb4435095e").getString();
        expectedRevision = currentSnapshot.revision();
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(
                mindUuid, selectedProviderProfileId, selectedRequestProfileId, expectedRevision));
        updateButtonState();
    }

    /**
     * Success keeps SAVING and only changes the message. Leaving SAVING waits for the snapshot
     * that follows, which applySnapshot labels as saved.
     */
    private void handleServerResult(MindAIProfilePayloads.MindAIProfileResultPayload result) {
        if (result == null || !mindUuid.equals(result.mindUuid())) return;
        if (result.success()) {
            state = State.SAVING;
            statusMessage = Component.translatable("spore_ai.text.0fc52864b707").getString();
            return;
        }
        if ("STALE_REVISION".equals(result.reasonCode())) {
            // Another edit won the race: fetch the current snapshot again.
            state = State.STALE;
            statusMessage = Component.translatable("spore_ai.text.ba4ef6a17bf1").getString();
            // Sent directly instead of through requestSnapshot, which would replace STALE and its
            // message with LOADING.
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
            return;
        }
        // Any other failure ends in ERROR, which turns editing off until a reloaded snapshot is
        // applied. An unknown code is shown raw after a generic prefix.
        state = State.ERROR;
        statusMessage = switch (result.reasonCode()) {
            case "MIND_NOT_FOUND" -> Component.translatable("spore_ai.text.34c19dade44a").getString();
            case "PROFILE_NOT_FOUND" -> Component.translatable("spore_ai.text.531214585644").getString();
            case "ARCHIVED_MIND" -> Component.translatable("spore_ai.text.e6026a91b385").getString();
            case "NO_PERMISSION" -> Component.translatable("spore_ai.text.a6cf028c1c44").getString();
            default -> Component.translatable("spore_ai.text.6ade7baf8737").getString() + result.reasonCode();
        };
    }

    /**
     * Wraps around the list with floorMod. For example, with 3 choices and the selection at index
     * 2, a delta of 1 gives floorMod(3, 3) = 0, the "none" entry. An id not in the list counts as
     * index 0. A list holding only the "none" entry leaves nothing to cycle.
     */
    private void cycleProvider(int delta) {
        if (state != State.READY_EDITABLE || providerChoices.size() <= 1) return;
        int index = indexOf(providerChoices, selectedProviderProfileId);
        if (index < 0) index = 0;
        selectedProviderProfileId = providerChoices.get(Math.floorMod(index + delta, providerChoices.size())).profileId();
        updateButtonState();
    }

    /**
     * Follows the same wrap-around rules as cycleProvider, applied to the request choices.
     */
    private void cycleRequest(int delta) {
        if (state != State.READY_EDITABLE || requestChoices.size() <= 1) return;
        int index = indexOf(requestChoices, selectedRequestProfileId);
        if (index < 0) index = 0;
        selectedRequestProfileId = requestChoices.get(Math.floorMod(index + delta, requestChoices.size())).profileId();
        updateButtonState();
    }

    /**
     * Runs every tick and after each action. The null checks let it run before initForm has
     * created the widgets. The connection button needs only a non-archived snapshot and no save in
     * progress, so it stays usable in read-only, LOADING and ERROR states. Reload is off only
     * while saving.
     */
    private void updateButtonState() {
        boolean editable = state == State.READY_EDITABLE;
        if (providerButton != null) {
            providerButton.active = editable && providerChoices.size() > 1;
            providerButton.setMessage(Component.translatable(
                    "spore_ai.text.226ca9448f9b", providerLabel()));
        }
        if (requestButton != null) {
            requestButton.active = editable && requestChoices.size() > 1;
            requestButton.setMessage(Component.translatable(
                    "spore_ai.text.48d337edb1ce", requestLabel()));
        }
        if (manageButton != null) manageButton.active = editable;
        if (connectionButton != null) {
            connectionButton.active = currentSnapshot != null
                    && !currentSnapshot.archived()
                    && state != State.SAVING;
        }
        if (saveButton != null) saveButton.active = editable && isDirty();
        if (reloadButton != null) reloadButton.active = state != State.SAVING;
        if (backButton != null) backButton.active = true;
    }

    /**
     * False when there is no snapshot. Cycling back to both saved ids makes it false again, which
     * turns Save off.
     */
    private boolean isDirty() {
        return currentSnapshot != null && (!selectedProviderProfileId.equals(currentSnapshot.providerProfileId())
                || !selectedRequestProfileId.equals(currentSnapshot.requestProfileId()));
    }

    /**
     * Starts with the "none" entry, and a blank display name falls back to the profile id. If the
     * mind's current profile is missing from the options, it is appended under the snapshot's name
     * or a fallback. That way the saved selection always resolves to a labelled entry and cycling
     * can come back to it.
     */
    private List<ProfileChoice> providerChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        List<ProfileChoice> choices = new ArrayList<>();
        choices.add(new ProfileChoice("", Component.translatable("spore_ai.text.2325a4fd6ee2").getString(), ""));
        for (MindAIProfilePayloads.ProviderOption option : snapshot.providerOptions()) {
            String name = option.displayName().isBlank() ? option.profileId() : option.displayName();
            choices.add(new ProfileChoice(option.profileId(), name, option.publicModelName()));
        }
        if (!snapshot.providerProfileId().isBlank() && indexOf(choices, snapshot.providerProfileId()) < 0) {
            String name = snapshot.providerDisplayName().isBlank()
                    ? Component.translatable("spore_ai.text.8b59573aec55").getString()
                    : snapshot.providerDisplayName();
            choices.add(new ProfileChoice(snapshot.providerProfileId(), name, snapshot.providerPublicModelName()));
        }
        // List.copyOf returns an unmodifiable list, so the choices can be replaced only by
        // rebuilding them.
        return List.copyOf(choices);
    }

    private List<ProfileChoice> requestChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        List<ProfileChoice> choices = new ArrayList<>();
        choices.add(new ProfileChoice("", Component.translatable("spore_ai.text.8aec725494de").getString(), ""));
        for (MindAIProfilePayloads.RequestOption option : snapshot.requestOptions()) {
            String name = option.displayName().isBlank() ? option.profileId() : option.displayName();
            // The detail is a translated prefix followed by the cap, for example the prefix +
            // "4096". It stays empty when the cap is zero or negative.
            String cap = option.maxOutputTokensCap() > 0
                    ? Component.translatable("spore_ai.text.0c69edbc8283").getString() + option.maxOutputTokensCap()
                    : "";
            choices.add(new ProfileChoice(option.profileId(), name, cap));
        }
        if (!snapshot.requestProfileId().isBlank() && indexOf(choices, snapshot.requestProfileId()) < 0) {
            String name = snapshot.requestDisplayName().isBlank()
                    ? Component.translatable("spore_ai.text.d041670da209").getString()
                    : snapshot.requestDisplayName();
            choices.add(new ProfileChoice(snapshot.requestProfileId(), name, ""));
        }
        return List.copyOf(choices);
    }

    /**
     * A selection found in the list shows its label, followed by " · " and the detail when the
     * detail is not blank. Otherwise the label is built from the snapshot, or from the loading
     * text when there is no snapshot yet.
     */
    private String providerLabel() {
        ProfileChoice selected = choice(providerChoices, selectedProviderProfileId);
        if (selected != null) {
            return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail();
        }
        if (currentSnapshot == null) return Component.translatable("spore_ai.text.346ff60e6c7c").getString();
        if (!currentSnapshot.providerPublicModelName().isBlank()) {
            return currentSnapshot.providerDisplayName() + " · " + currentSnapshot.providerPublicModelName();
        }
        return currentSnapshot.providerDisplayName().isBlank()
                ? Component.translatable("spore_ai.text.2325a4fd6ee2").getString()
                : currentSnapshot.providerDisplayName();
    }

    private String requestLabel() {
        ProfileChoice selected = choice(requestChoices, selectedRequestProfileId);
        if (selected != null) {
            return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail();
        }
        if (currentSnapshot == null) return Component.translatable("spore_ai.text.346ff60e6c7c").getString();
        return currentSnapshot.requestDisplayName().isBlank()
                ? Component.translatable("spore_ai.text.8aec725494de").getString()
                : currentSnapshot.requestDisplayName();
    }

    /**
     * Checked in order: no snapshot, archived, no provider selected, provider selected. The
     * archived text depends on whether any provider name or model remains. The last two follow the
     * current selection rather than the saved one, so they change while the user cycles.
     */
    private String modeNotice() {
        if (currentSnapshot == null) return Component.translatable("spore_ai.text.e077208e4d54").getString();
        if (currentSnapshot.archived()) {
            return currentSnapshot.providerDisplayName().isBlank()
                    && currentSnapshot.providerPublicModelName().isBlank()
                    ? Component.translatable("spore_ai.text.f0c6a825ce0b").getString()
                    : Component.translatable("spore_ai.text.d7113f175f94").getString();
        }
        if (selectedProviderProfileId.isBlank()) {
            return Component.translatable("spore_ai.text.9f2293660f9a").getString();
        }
        return Component.translatable("spore_ai.text.dc78cd3032ba").getString();
    }

    /**
     * Empty before a snapshot arrives. A size of 1 means only the "none" entry exists, so no
     * provider profiles are offered.
     */
    private String profileAvailabilityNotice() {
        if (currentSnapshot == null) return "";
        if (providerChoices.size() <= 1) return Component.translatable("spore_ai.text.829a8fe768fc").getString();
        return Component.translatable("spore_ai.text.bdda8e328767").getString();
    }

    /**
     * Cuts the text to the longest prefix that fits in 336 pixels with the current font. Null is
     * treated as empty.
     */
    private String compact(String text) {
        return Minecraft.getInstance().font.plainSubstrByWidth(
                text == null ? "" : text, 336);
    }

    private String lifecycleNoticePrimary() {
        return Component.translatable("spore_ai.text.64dadbc8664f").getString();
    }

    private String lifecycleNoticePermanent() {
        return Component.translatable("spore_ai.text.6fb0d6b1b8ad").getString();
    }

    /**
     * A linear search that returns the first matching id, or -1 for null. A blank id matches the
     * leading "none" entry.
     */
    private static int indexOf(List<ProfileChoice> choices, String id) {
        if (id == null) return -1;
        for (int index = 0; index < choices.size(); index++) {
            if (id.equals(choices.get(index).profileId())) return index;
        }
        return -1;
    }

    /**
     * Returns null when the id is absent, which the label methods use to fall back to snapshot
     * fields.
     */
    private static ProfileChoice choice(List<ProfileChoice> choices, String id) {
        int index = indexOf(choices, id);
        return index < 0 ? null : choices.get(index);
    }

    /**
     * Left empty so the default background is not drawn behind the form's own filled panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Uses the same origin as initForm and onFormScroll, so text lines up with the buttons.
        int x = width / 2 - 190;
        int y = Math.max(6, height / 2 - 182);
        int right = x + 380;
        int bottom = y + 374;
        g.fill(x, y, right, bottom, -535554286);
        g.fill(x, y, right, y + 3, -7586514);
        g.fill(x, bottom - 3, right, bottom, -11774930);
        g.fill(x + 14, y + 46, right - 14, y + 218, -1239080678);
        MindFormText.wrapped(g, font, title, x + 26, y + 12, 328, 10,
                -1582920, true, mouseX, mouseY);
        String name = currentSnapshot == null || currentSnapshot.mindName().isBlank()
                ? fallbackMindName : currentSnapshot.mindName();
        MindFormText.wrapped(g, font, Component.literal(name + "  ·  #" + shortUuid()),
                x + 26, y + 28, 328, 18, -2520205, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, Component.translatable("spore_ai.text.8e7752dc078a", stateText()),
                x + 26, y + 54, 328, 10, -4209265, false, mouseX, mouseY);
        MindFormText.wrapped(g, font, Component.translatable("spore_ai.text.8cf88448fd6b", permissionText()),
                x + 26, y + 70, 208, 20, -6445702, false, mouseX, mouseY);
        // Shows "-" for the revision until a snapshot is present.
        MindFormText.wrapped(g, font, Component.translatable(
                "spore_ai.text.f1ce292813cf", currentSnapshot == null ? "-" : currentSnapshot.revision()),
                x + 246, y + 70, 108, 20, -6445702, false, mouseX, mouseY);
        // Without a snapshot, a placeholder with both flags false and configuration "UNAVAILABLE"
        // is shown. The colour of the second block depends on whether the configuration equals
        // "CONFIGURED".
        MindAIReadinessView readiness = currentSnapshot == null
                ? new MindAIReadinessView(false, false, "UNAVAILABLE")
                : currentSnapshot.readiness();
        List<MindFormText.Block> blocks = List.of(
                new MindFormText.Block(Component.translatable(
                        "spore_ai.mind_readiness.overview",
                        Component.translatable(readiness.aiEnabled()
                                ? "spore_ai.mind_readiness.enabled"
                                : "spore_ai.mind_readiness.offline"),
                        Component.translatable(readiness.independent()
                                ? "spore_ai.mind_readiness.independent"
                                : "spore_ai.mind_readiness.global")), -4209265),
                new MindFormText.Block(Component.translatable(readiness.translationKey()),
                        readiness.configuration().equals("CONFIGURED") ? -4673898 : -3040378),
                new MindFormText.Block(Component.translatable("spore_ai.mind_readiness.saved_notice"), -7366544),
                new MindFormText.Block(Component.literal(modeNotice()),
                        selectedProviderProfileId.isBlank() ? -4673898 : -2055820),
                new MindFormText.Block(Component.literal(profileAvailabilityNotice()), -3040378),
                new MindFormText.Block(Component.literal(lifecycleNoticePrimary()), -7366544),
                new MindFormText.Block(Component.literal(lifecycleNoticePermanent()), -3040378));
        // The panel reports the full content height. The scroll is then passed through
        // MindTextViewport.scroll with a 58-pixel viewport, the same call onFormScroll uses, so a
        // change in content height is taken into account on the next frame.
        noticeHeight = MindFormText.panel(g, font, blocks, x + 26, y + 160, 328, 58, noticeScroll);
        noticeScroll = MindTextViewport.scroll(noticeScroll, noticeHeight, 58);
        // ERROR and STALE messages use one colour and every other state uses another.
        MindFormText.wrapped(g, font, Component.literal(statusMessage), x + 26, y + 326, 328, 18,
                state == State.ERROR || state == State.STALE ? -1865096 : -4673898,
                true, mouseX, mouseY);
        MindFormText.wrapped(g, font, Component.translatable("spore_ai.text.420a58aef638"),
                x + 26, y + 348, 328, 20, -6445702, true, mouseX, mouseY);
        // Widgets are drawn last so they appear above the filled panels.
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double deltaX, double deltaY) {
        int x = width / 2 - 190;
        int y = Math.max(6, height / 2 - 182);
        // Reacts only inside the notice panel, x+26 to x+354 and y+160 to y+218, which matches the
        // panel renderForm draws. Returning false leaves other scrolls to the caller.
        if (mouseX < x + 26 || mouseX >= x + 354 || mouseY < y + 160
                || mouseY >= y + 218) return false;
        if (deltaY == 0.0D) return false;
        // Each notch moves three lines, whatever the delta's size. A positive deltaY lowers the
        // offset. With a 9-pixel line height, one notch up moves the offset by 27 pixels.
        noticeScroll = MindTextViewport.scroll(
                noticeScroll - (int) Math.signum(deltaY) * font.lineHeight * 3,
                noticeHeight, 58);
        return true;
    }

    /**
     * One label per state. The switch covers every enum constant, so it needs no default branch.
     */
    private String stateText() {
        return switch (state) {
            case LOADING -> Component.translatable("spore_ai.text.465c03b272ea").getString();
            case READY_READ_ONLY -> Component.translatable("spore_ai.text.3b5ec3533b0e").getString();
            case READY_EDITABLE -> Component.translatable("spore_ai.text.f558463f1f3f").getString();
            case SAVING -> Component.translatable("spore_ai.text.a1a1720d3eb5").getString();
            case STALE -> Component.translatable("spore_ai.text.3264f267f8d5").getString();
            case ERROR -> Component.translatable("spore_ai.text.0bc1fb72ae1b").getString();
        };
    }

    private String permissionText() {
        // Reuses the LOADING label until a snapshot is present. Any permission mode not listed
        // gets a generic label.
        if (currentSnapshot == null) return Component.translatable("spore_ai.text.465c03b272ea").getString();
        return switch (currentSnapshot.permissionMode()) {
            case "OP_ONLY" -> Component.translatable("spore_ai.text.7f0dd12bee02").getString();
            case "GLOBAL_ALLOWLIST" -> Component.translatable("spore_ai.text.0852550e3664").getString();
            case "PER_MIND_ALLOWLIST" -> Component.translatable("spore_ai.text.c369b4d7301a").getString();
            default -> Component.translatable("spore_ai.text.a8d426bba18b").getString();
        };
    }

    /**
     * For example, "123e4567-e89b-..." becomes "123e4567". Values of 8 characters or fewer are
     * shown whole.
     */
    private String shortUuid() { return mindUuid.length() <= 8 ? mindUuid : mindUuid.substring(0, 8); }
    /**
     * Always opens MindMonitorScreen rather than going back to a parent, so the back button and
     * any other path through onClose both land there.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(new MindMonitorScreen()); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * profileId is blank for the "none" entry. detail, when not blank, is shown after " · " on the
     * button.
     */
    private record ProfileChoice(String profileId, String label, String detail) {}

    /**
     * Only forwards to MindFormButton. Here accent is true only for the Save button.
     */
    private static final class ProfileButton extends MindFormButton {
        private ProfileButton(int x, int y, int width, int height, Component message,
                Runnable action, boolean accent) { super(x, y, width, height, message, action, accent); }
    }
}
