/*
 * Client form for reading, editing, previewing and applying the world's gameplay preset over the
 * network. Every button goes through send(), which marks a request as pending, starts a ten-tick
 * cooldown and sends one payload. tick() then polls GameplayPresetPayloads for the reply and
 * switches the screen between edit mode and a scrollable review of the proposed changes. update()
 * runs after every state change and alone decides which widgets are visible and active. A preview
 * token is used only through apply(). Any edit, refresh, close or timeout drops it and clears the
 * client payload state.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GameplayPresetScreen extends MindResponsiveFormScreen {

    /**
     * Field order must match MIN, MAX, the inputs list, fill() and the integer arguments of the
     * Settings built in prepare().
     */
    private static final String[] FIELDS = {
            "deploymentIntervalSeconds",
            "deploymentBatch",
            "activeFronts",
            "unitsPerFront",
            "recoveryGraceSeconds",
            "pursuitIntervalSeconds",
            "pursuitMaxUnits"
    };
    /**
     * Inclusive bounds per FIELDS index; for example activeFronts (index 2) must lie in 1..16.
     */
    private static final int[] MIN = {0, 0, 1, 1, 0, 10, 1};
    private static final int[] MAX = {86400, 64, 16, 128, 3600, 3600, 16};

    private final Screen parent;
    private final List<EditBox> inputs = new ArrayList<>();

    private GameplayPresetRules.Settings current;
    private GameplayPresetRules.Preset selected = GameplayPresetRules.Preset.CUSTOM;
    private GameplayPresetRules.BlockDamage damage = GameplayPresetRules.BlockDamage.NONE;
    private boolean pursuit;
    private boolean calamities;
    /**
     * Set while a request is in flight; most actions and edits are ignored until a reply or the
     * timeout clears it.
     */
    private boolean pending;
    private boolean reviewing;
    /**
     * Suppresses the input responders while fill() writes values, so filling from a preset does
     * not count as a user edit and reset the selection to CUSTOM.
     */
    private boolean filling;
    /**
     * Ticks spent waiting for the current reply; past 200 the request is treated as timed out.
     */
    private int waiting;
    private int scroll;
    private int maxScroll;
    /**
     * Ticks left before refresh, preview or apply can be pressed again; set to 10 by each send().
     */
    private int cooldown;
    /**
     * Last reply that carried a token; its token is what apply() sends.
     */
    private GameplayPresetProtocol.Response preview;
    private MindFormButton presetButton;
    private MindFormButton previewButton;
    private MindFormButton editButton;
    private MindFormButton confirmButton;
    private MindFormButton refreshButton;
    private MindFormButton pursuitButton;
    private MindFormButton calamityButton;
    private MindFormButton damageButton;
    private Component notice = Component.empty();

    public GameplayPresetScreen(Screen parent) {
        super(tr("ui.title"));
        this.parent = parent;
    }

    @Override
    protected int formWidth() {
        return 540;
    }

    @Override
    protected int formHeight() {
        return 620;
    }

    @Override
    protected void initForm() {
        presetButton = addRenderableWidget(new MindFormButton(24, 80, 492, 26, tr("name.CUSTOM"), this::cycle, false));
        for (int i = 0; i < FIELDS.length; i++) {
            // Inputs are placed on rows 32 pixels apart, matching the label rows drawn in
            // renderForm.
            EditBox input = addRenderableWidget(
                    new EditBox(font, 304, 150 + i * 32, 210, 22, tr("field." + FIELDS[i])));
            input.setMaxLength(6);
            // Accepts digits only; together with the length limit of six, parsing in prepare()
            // cannot overflow an int, and only an empty box fails to parse.
            input.setFilter(value -> value.chars().allMatch(character -> character >= '0' && character <= '9'));
            input.setResponder(value -> {
                if (!filling)
                    edited();
            });
            inputs.add(input);
        }
        pursuitButton = addRenderableWidget(new MindFormButton(304, 374, 210, 26, tr("value.false"), () -> {
            pursuit = !pursuit;
            edited();
        }, false));
        calamityButton = addRenderableWidget(new MindFormButton(304, 408, 210, 26, tr("value.false"), () -> {
            calamities = !calamities;
            edited();
        }, false));
        damageButton = addRenderableWidget(new MindFormButton(304, 442, 210, 26, tr("damage.NONE"), () -> {
            GameplayPresetRules.BlockDamage[] values = GameplayPresetRules.BlockDamage.values();
            // Cycles through every BlockDamage value and wraps to the first after the last.
            damage = values[(damage.ordinal() + 1) % values.length];
            edited();
        }, false));
        refreshButton = addRenderableWidget(new MindFormButton(24, 534, 154, 26, tr("ui.refresh"), this::refresh, false));
        previewButton = addRenderableWidget(new MindFormButton(190, 534, 160, 26, tr("ui.preview"), this::prepare, false));
        // Shares its position with the refresh button; update() shows only one of the two,
        // depending on whether the screen is in review.
        editButton = addRenderableWidget(new MindFormButton(24, 534, 154, 26, tr("ui.edit"), () -> {
            invalidate();
            notice = Component.empty();
            update();
        }, false));
        // Shares its position with the preview button, shown only in review.
        confirmButton = addRenderableWidget(new MindFormButton(190, 534, 160, 26, tr("ui.apply"), this::apply, false));
        addRenderableWidget(new MindFormButton(362, 534, 154, 26, Component.translatable("gui.back"), this::onClose, false));
        // Opens by asking the server for a snapshot, so the inputs stay inactive until current
        // arrives.
        refresh();
    }

    private void invalidate() {
        preview = null;
        reviewing = false;
        scroll = 0;
        // Clears any reply stored on the client, so tick() cannot pick up a stale response meant
        // for an earlier request.
        GameplayPresetPayloads.clearClient();
    }

    private void edited() {
        if (pending)
            return;
        invalidate();
        selected = GameplayPresetRules.Preset.CUSTOM;
        notice = Component.empty();
        update();
    }

    private void fill(GameplayPresetRules.Settings value) {
        filling = true;
        try {
            int[] values = {
                    value.deploymentIntervalSeconds(), value.deploymentBatch(), value.activeFronts(),
                    value.unitsPerFront(), value.recoveryGraceSeconds(),
                    value.pursuitIntervalSeconds(), value.pursuitMaxUnits()
            };
            for (int i = 0; i < values.length; i++)
                inputs.get(i).setValue(Integer.toString(values[i]));
            pursuit = value.pursuitEnabled();
            calamities = value.autonomousCalamities();
            damage = value.blockDamage();
        } finally {
            filling = false;
        }
    }

    private void cycle() {
        if (pending || current == null)
            return;
        invalidate();
        GameplayPresetRules.Preset[] values = GameplayPresetRules.Preset.values();
        // Wraps through the presets by ordinal; landing on CUSTOM keeps the values currently in
        // the inputs.
        selected = values[(selected.ordinal() + 1) % values.length];
        if (selected != GameplayPresetRules.Preset.CUSTOM)
            fill(GameplayPresetRules.select(selected, current));
        notice = Component.empty();
        update();
    }

    private void refresh() {
        if (pending)
            return;
        invalidate();
        current = null;
        send(GameplayPresetProtocol.Operation.SNAPSHOT, null, null, null);
    }

    private void prepare() {
        if (pending || current == null || cooldown > 0)
            return;
        // Sized to FIELDS; validation stops at the first bad field and shows its bounds, e.g. "0"
        // for activeFronts reports the range 1 to 16.
        int[] values = new int[7];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = Integer.parseInt(inputs.get(i).getValue());
                if (values[i] < MIN[i] || values[i] > MAX[i])
                    throw new NumberFormatException();
            } catch (NumberFormatException error) {
                notice = tr("ui.range", tr("field." + FIELDS[i]), MIN[i], MAX[i]);
                return;
            }
        }
        // Argument order differs from FIELDS: the two pursuit fields come after calamities, damage
        // and the pursuit flag.
        GameplayPresetRules.Settings custom = new GameplayPresetRules.Settings(
                values[0], values[1], values[2], values[3], values[4], calamities,
                damage, pursuit, values[5], values[6]);
        invalidate();
        // A named preset is sent without custom settings; only CUSTOM sends the values typed in.
        send(GameplayPresetProtocol.Operation.PREVIEW, selected,
                selected == GameplayPresetRules.Preset.CUSTOM ? custom : null, null);
    }

    private void apply() {
        if (pending || preview == null || cooldown > 0)
            return;
        // Read before invalidate(), which clears preview.
        UUID token = preview.token();
        invalidate();
        send(GameplayPresetProtocol.Operation.APPLY, null, null, token);
    }

    private void send(GameplayPresetProtocol.Operation operation,
                      GameplayPresetRules.Preset preset,
                      GameplayPresetRules.Settings custom, UUID token) {
        // Without a connection nothing is marked pending, so the screen stays usable and shows the
        // offline notice.
        if (minecraft == null || minecraft.getConnection() == null) {
            notice = tr("ui.offline");
            update();
            return;
        }
        pending = true;
        waiting = 0;
        cooldown = 10;
        notice = tr("ui.loading");
        PacketDistributor.sendToServer(GameplayPresetPayloads.begin(operation, preset, custom, token));
        update();
    }

    @Override
    public void tick() {
        if (cooldown > 0)
            cooldown--;
        GameplayPresetProtocol.Response response = GameplayPresetPayloads.clientSnapshot();
        // Replies are handled only while a request is pending; handling clears pending and the
        // stored reply together.
        if (pending && response != null) {
            pending = false;
            GameplayPresetPayloads.clearClient();
            notice = tr("status." + response.status().name());
            if (response.current() != null) {
                current = response.current();
                // A reply with a token is a preview and switches to review mode; a reply without
                // one is a snapshot that reloads the edit form.
                if (response.token() != null) {
                    preview = response;
                    reviewing = true;
                    scroll = 0;
                } else {
                    // Picks the first non-CUSTOM preset that, applied to current, gives exactly
                    // current; if none match, the form shows CUSTOM.
                    selected = Arrays.stream(GameplayPresetRules.Preset.values())
                            .filter(preset -> preset != GameplayPresetRules.Preset.CUSTOM)
                            .filter(preset -> GameplayPresetRules.select(preset, current).equals(current))
                            .findFirst()
                            .orElse(GameplayPresetRules.Preset.CUSTOM);
                    fill(current);
                    reviewing = false;
                    preview = null;
                }
            } else {
                // A reply without current settings leaves the form empty and inactive until a
                // later refresh succeeds.
                invalidate();
                current = null;
            }
        }
        // Counts only pending ticks; the 201st tick without a reply times out and clears current
        // as well.
        if (pending && ++waiting > 200) {
            pending = false;
            invalidate();
            current = null;
            notice = tr("ui.timeout");
        }
        update();
    }

    private void update() {
        boolean editing = !reviewing;
        // Editing controls are active only with loaded settings and no request in flight; refresh
        // needs no loaded settings, only an idle screen and an expired cooldown.
        boolean ready = !pending && current != null;
        presetButton.visible = editing;
        presetButton.active = ready;
        presetButton.setMessage(tr("name." + selected.name()));
        for (EditBox input : inputs) {
            input.visible = editing;
            input.active = ready;
            input.setEditable(ready);
        }
        pursuitButton.visible = calamityButton.visible = damageButton.visible = editing;
        pursuitButton.active = calamityButton.active = damageButton.active = ready;
        pursuitButton.setMessage(tr("value." + pursuit));
        calamityButton.setMessage(tr("value." + calamities));
        damageButton.setMessage(tr("damage." + damage.name()));
        refreshButton.visible = previewButton.visible = editing;
        refreshButton.active = !pending && cooldown == 0;
        previewButton.active = ready && cooldown == 0;
        editButton.visible = confirmButton.visible = reviewing;
        editButton.active = !pending;
        confirmButton.active = ready && cooldown == 0 && preview != null;
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolls only in review mode and only over the change list panel.
        if (!reviewing || mouseX < 24 || mouseX > 516 || mouseY < 86 || mouseY > 468)
            return false;
        // Each wheel step moves 18 pixels, clamped to [0, maxScroll].
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (deltaY * 18)));
        return true;
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(8, 8, 532, 612, 0xF21B211B);
        g.fill(12, 8, 528, 11, 0xFF9E5544);
        MindFormText.wrapped(g, font, title, 24, 20, 492, 22,
                0xFFE8DCC2, true, -1, -1);
        MindFormText.wrapped(g, font, tr("ai_unchanged"), 24, 46, 492, 28,
                0xFFB0B68F, true, -1, -1);

        if (reviewing && preview != null) {
            g.fill(24, 84, 516, 468, 0xA9111510);
            // Clips the change list to the panel so scrolled rows do not spill over the rest of
            // the form.
            g.enableScissor(26, 86, 514, 466);
            int row = 94 - scroll;
            row = draw(g, tr("ui.review"), row, 0xFFE8DCC2);
            List<GameplayPresetRules.Change> changes = GameplayPresetRules.changes(
                    preview.current(), preview.proposed());
            if (changes.isEmpty())
                row = draw(g, tr("status.NO_CHANGE"), row, 0xFFB0B68F);
            for (GameplayPresetRules.Change change : changes) {
                row = draw(g, tr("field." + change.key()), row + 8, 0xFFE2C59D);
                row = draw(g, Component.literal(value(change.key(), change.before()) + " → "
                        + value(change.key(), change.after())), row, 0xFFDDD8C9);
            }
            // row + scroll is the unscrolled bottom of the content; e.g. content ending at 600
            // gives maxScroll 138. It is recomputed every frame, and scroll is pulled back if the
            // list shrinks.
            maxScroll = Math.max(0, row + scroll - 462);
            scroll = Math.min(scroll, maxScroll);
            g.disableScissor();
        } else {
            MindFormText.wrapped(g, font, tr("ui.description." + selected.name()), 24, 110, 492, 30,
                    0xFFB0B68F, true, -1, -1);
            for (int i = 0; i < FIELDS.length; i++)
                MindFormText.wrapped(g, font, tr("field." + FIELDS[i]), 26, 152 + i * 32, 264, 28,
                        0xFFE8DCC2, false, mouseX, mouseY);
            MindFormText.wrapped(g, font, tr("field.pursuitEnabled"), 26, 376, 264, 28,
                    0xFFE8DCC2, false, mouseX, mouseY);
            MindFormText.wrapped(g, font, tr("field.autonomousCalamities"), 26, 410, 264, 28,
                    0xFFE8DCC2, false, mouseX, mouseY);
            MindFormText.wrapped(g, font, tr("field.blockDamage"), 26, 444, 264, 28,
                    0xFFE8DCC2, false, mouseX, mouseY);
        }
        MindFormText.wrapped(g, font, notice, 24, 480, 492, 36, 0xFFD9C5A7, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, tr("ui.footer"), 24, 574, 492, 30, 0xFFB0B68F, true, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partial);
    }

    private int draw(GuiGraphics g, Component text, int y, int color) {
        // Wraps to 468 pixels and advances 12 pixels per line, returning the y for the next row.
        for (net.minecraft.util.FormattedCharSequence line : font.split(text, 468)) {
            g.drawString(font, line, 34, y, color, false);
            y += 12;
        }
        return y;
    }

    /**
     * Turns stored boolean and block-damage values into translated labels; numeric fields show as
     * they are.
     */
    private static String value(String key, String value) {
        if (key.equals("autonomousCalamities") || key.equals("pursuitEnabled"))
            return tr("value." + value).getString();
        if (key.equals("blockDamage"))
            return tr("damage." + value).getString();
        return value;
    }

    /**
     * Every key of this screen lives under the spore_ai.preset. prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.preset." + key, args);
    }

    @Override
    public void removed() {
        // Clears client reply state and the preview whenever the screen is removed, not only on a
        // normal close.
        invalidate();
        super.removed();
    }

    @Override
    public void onClose() {
        invalidate();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the form is open.
        return false;
    }
}
