/*
 * Client editor of the provider profiles a mind can be routed to, opened from a mind's AI profile
 * screen. It lists the catalog's provider profiles (operators and the singleplayer owner only; the
 * server says FORBIDDEN to anyone else), one at a time with a last "new profile" slot, and fills
 * the fields from the one shown. Save sends the fields; the API key is never shown, and a blank key
 * keeps the stored one. Delete needs a second click. Each reply carries the new list; the profile
 * just saved stays selected. tick polls the reply and gives up after 200 ticks. Going back returns
 * to the profile screen, which then asks for a fresh snapshot with the new choices.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MindAIProviderProfileEditorScreen extends MindResponsiveFormScreen {
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private final Screen parent;
    private List<MindAIProviderProfilePayloads.Row> rows = List.of();
    /** Index into rows; rows.size() is the "new profile" slot. */
    private int index;
    /** The profile to select when the next list arrives (the one just saved), or null. */
    private String wanted;
    private HiveConfig.AIProviderPreset provider = HiveConfig.AIProviderPreset.AUTO;
    private boolean loaded;
    private boolean forbidden;
    private boolean pending;
    private int waiting;
    private int cooldown;
    private String deleteArmed;
    private int armTicks;
    private Component notice = tr("loading");
    private EditBox idBox;
    private EditBox nameBox;
    private EditBox urlBox;
    private EditBox modelBox;
    private EditBox keyBox;
    private MindFormButton previous;
    private MindFormButton next;
    private MindFormButton providerButton;
    private MindFormButton save;
    private MindFormButton delete;
    private MindFormButton refresh;

    public MindAIProviderProfileEditorScreen(Screen parent) {
        super(tr("title"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 460; }

    @Override
    protected void initForm() {
        MindAIProviderProfilePayloads.clearClient();
        pending = false;
        cooldown = 0;
        previous = addRenderableWidget(new MindFormButton(24, 44, 40, 22, Component.literal("<"), () -> select(index - 1), false));
        next = addRenderableWidget(new MindFormButton(456, 44, 40, 22, Component.literal(">"), () -> select(index + 1), false));
        idBox = box(160, MindAIProviderProfilePayloads.MAX_ID, "id");
        nameBox = box(190, MindAIProviderProfilePayloads.MAX_NAME, "name");
        providerButton = addRenderableWidget(new MindFormButton(170, 220, 326, 22, Component.empty(), this::cycleProvider, false));
        urlBox = box(250, MindAIProviderProfilePayloads.MAX_URL, "url");
        modelBox = box(280, MindAIProviderProfilePayloads.MAX_NAME, "model");
        keyBox = box(310, MindAIProviderProfilePayloads.MAX_KEY, "key");
        save = addRenderableWidget(new MindFormButton(24, 346, 150, 24, tr("save"), this::save, true));
        delete = addRenderableWidget(new MindFormButton(186, 346, 148, 24, tr("delete"), this::delete, false));
        refresh = addRenderableWidget(new MindFormButton(346, 346, 150, 24, tr("refresh"),
                () -> send(MindAIProviderProfilePayloads.Operation.LIST, ""), false));
        addRenderableWidget(new MindFormButton(24, 418, 472, 24, Component.translatable("gui.back"), this::onClose, false));
        fill();
        send(MindAIProviderProfilePayloads.Operation.LIST, "");
    }

    private EditBox box(int y, int maxLength, String field) {
        EditBox box = addRenderableWidget(new EditBox(font, 170, y, 326, 22, tr("field." + field)));
        box.setMaxLength(maxLength);
        MindFormText.hint(box, font, tr("hint." + field));
        return box;
    }

    private MindAIProviderProfilePayloads.Row shown() {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** Wraps around the rows plus the new slot. */
    private void select(int i) {
        index = Math.floorMod(i, rows.size() + 1);
        deleteArmed = null;
        fill();
        update();
    }

    /** Copies the shown profile into the fields; the new slot starts empty. The key box always starts empty. */
    private void fill() {
        MindAIProviderProfilePayloads.Row row = shown();
        idBox.setValue(row == null ? "" : row.profileId());
        nameBox.setValue(row == null ? "" : row.displayName());
        urlBox.setValue(row == null ? "" : row.apiUrl());
        modelBox.setValue(row == null ? "" : row.model());
        keyBox.setValue("");
        provider = HiveConfig.AIProviderPreset.AUTO;
        if (row != null) {
            for (HiveConfig.AIProviderPreset preset : HiveConfig.AIProviderPreset.values()) {
                if (preset.name().equalsIgnoreCase(row.provider())) provider = preset;
            }
        }
    }

    private void cycleProvider() {
        HiveConfig.AIProviderPreset[] presets = HiveConfig.AIProviderPreset.values();
        provider = presets[(provider.ordinal() + 1) % presets.length];
        update();
    }

    private void save() {
        String id = idBox.getValue().trim();
        if (!PROFILE_ID.matcher(id).matches()) {
            notice = tr("status.INVALID");
            return;
        }
        wanted = id;
        send(MindAIProviderProfilePayloads.Operation.SAVE, id);
    }

    /** The first click arms the button for the shown profile; the second, within 100 ticks, deletes. */
    private void delete() {
        MindAIProviderProfilePayloads.Row row = shown();
        if (row == null) return;
        if (row.profileId().equals(deleteArmed)) {
            deleteArmed = null;
            send(MindAIProviderProfilePayloads.Operation.DELETE, row.profileId());
            return;
        }
        deleteArmed = row.profileId();
        armTicks = 100;
        notice = tr("delete_confirm_hint", row.profileId());
        update();
    }

    private void send(MindAIProviderProfilePayloads.Operation operation, String id) {
        if (minecraft.getConnection() == null) {
            notice = tr("offline");
            update();
            return;
        }
        if (pending || cooldown > 0) return;
        pending = true;
        waiting = 0;
        cooldown = 10;
        notice = tr("loading");
        boolean saving = operation == MindAIProviderProfilePayloads.Operation.SAVE;
        PacketDistributor.sendToServer(MindAIProviderProfilePayloads.begin(operation, id,
                saving ? nameBox.getValue() : "", saving ? provider.name() : "", saving ? urlBox.getValue() : "",
                saving ? modelBox.getValue() : "", saving ? keyBox.getValue() : ""));
        update();
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
        if (deleteArmed != null && --armTicks <= 0) deleteArmed = null;
        if (pending) {
            MindAIProviderProfilePayloads.Snapshot reply = MindAIProviderProfilePayloads.clientSnapshot();
            if (reply != null) {
                pending = false;
                MindAIProviderProfilePayloads.clearClient();
                apply(reply);
            } else if (++waiting > 200) {
                pending = false;
                wanted = null;
                MindAIProviderProfilePayloads.clearClient();
                notice = tr("timeout");
            }
        }
        update();
    }

    /**
     * After a save the saved profile is shown with its stored values. Otherwise the shown profile
     * (or the new slot) stays shown, and the fields keep what the player typed unless that profile
     * changed on the server; a profile that is gone gives way to the first one.
     */
    private void apply(MindAIProviderProfilePayloads.Snapshot reply) {
        MindAIProviderProfilePayloads.Row before = shown();
        boolean wasNew = loaded && before == null;
        String saved = "SAVED".equals(reply.status()) ? wanted : null;
        wanted = null;
        loaded = true;
        forbidden = "FORBIDDEN".equals(reply.status());
        rows = reply.rows();
        String keep = saved != null ? saved : before == null ? null : before.profileId();
        int found = -1;
        for (int i = 0; i < rows.size() && found < 0; i++) {
            if (rows.get(i).profileId().equals(keep)) found = i;
        }
        if (saved != null && found >= 0) {
            index = found;
            fill();
        } else if (wasNew && !forbidden) {
            index = rows.size();
        } else if (found >= 0) {
            index = found;
            if (!before.equals(rows.get(found))) fill();
        } else {
            index = 0;
            fill();
        }
        deleteArmed = null;
        notice = !"READY".equals(reply.status()) ? tr("status." + reply.status())
                : rows.isEmpty() ? tr("empty") : Component.empty();
    }

    private void update() {
        if (save == null) return;
        boolean idle = minecraft.getConnection() != null && !pending && cooldown == 0 && loaded && !forbidden;
        boolean existing = shown() != null;
        previous.active = loaded && !forbidden;
        next.active = loaded && !forbidden;
        // An existing profile keeps its id; a new id means a new profile.
        boolean editable = loaded && !forbidden;
        idBox.setEditable(editable && !existing);
        nameBox.setEditable(editable);
        urlBox.setEditable(editable);
        modelBox.setEditable(editable);
        keyBox.setEditable(editable);
        providerButton.active = idle;
        providerButton.setMessage(tr("provider", provider.name()));
        save.active = idle;
        delete.active = idle && existing;
        delete.setMessage(tr(existing && shown().profileId().equals(deleteArmed) ? "delete_confirm" : "delete"));
        refresh.active = minecraft.getConnection() != null && !pending && cooldown == 0;
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(8, 8, 512, 452, 0xF21B211B);
        g.fill(12, 8, 508, 11, 0xFF9E5544);
        MindFormText.wrapped(g, font, title, 24, 22, 472, 12, 0xFFE8DCC2, true, -1, -1);
        MindAIProviderProfilePayloads.Row row = shown();
        Component header = !loaded ? tr("loading") : row == null
                ? tr("new", index + 1, rows.size() + 1)
                : tr("counter", index + 1, rows.size() + 1,
                        row.displayName().isBlank() ? row.profileId() : row.displayName() + " · " + row.profileId());
        MindFormText.wrapped(g, font, header, 72, 50, 376, 12, 0xFFE0A174, true, mouseX, mouseY);
        g.fill(24, 74, 496, 150, 0xA9111510);
        if (row != null) {
            MindFormText.panel(g, font, List.of(
                    new MindFormText.Block(Component.translatable("spore_ai.mind_readiness.config."
                            + row.readiness().toLowerCase(Locale.ROOT)),
                            "CONFIGURED".equals(row.readiness()) ? 0xFFB9D98A : 0xFFE0A174),
                    new MindFormText.Block(tr(row.hasKey() ? "key_set" : "key_missing"), 0xFFB0B68F)
            ), 32, 82, 456, 60, 0);
        } else {
            MindFormText.wrapped(g, font, tr(forbidden ? "status.FORBIDDEN" : "intro"), 32, 82, 456, 60,
                    0xFFB0B68F, false, mouseX, mouseY);
        }
        String[] labels = {"id", "name", "provider_label", "url", "model", "key"};
        for (int i = 0; i < labels.length; i++) {
            MindFormText.wrapped(g, font, tr("field." + labels[i]), 24, 166 + i * 30, 140, 12, 0xFFB0B68F, false, -1, -1);
        }
        MindFormText.wrapped(g, font, notice, 24, 380, 472, 30, 0xFFE2C59D, true, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void removed() {
        MindAIProviderProfilePayloads.clearClient();
        pending = false;
        super.removed();
    }

    @Override
    public void onClose() {
        MindAIProviderProfilePayloads.clearClient();
        minecraft.setScreen(parent);
    }

    @Override public boolean isPauseScreen() { return false; }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("spore_ai.provider_profiles." + key, args);
    }
}
