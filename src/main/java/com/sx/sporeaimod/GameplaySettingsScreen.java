/*
 * Shows a menu panel with three navigation buttons and a back button. The preset and AI-mode
 * buttons are only active while a server connection exists. Each child screen receives this screen
 * as its parent, and closing this screen returns to the screen it was opened from.
 */
package com.sx.sporeaimod;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Entry screen for gameplay settings. It navigates to the preset screen, the per-Mind AI mode screen
 * or the full settings screen.
 */
public final class GameplaySettingsScreen extends MindResponsiveFormScreen {

    /**
     * The screen restored by `onClose`, which is also what the back button calls.
     */
    private final Screen parent;
    /**
     * Called with this screen, so the full settings screen can navigate back here.
     */
    private final Function<Screen, Screen> fullSettingsFactory;
    private MindFormButton presetButton;

    public GameplaySettingsScreen(Screen parent, Function<Screen, Screen> fullSettingsFactory) {
        super(Component.translatable("spore_ai.preset.ui.settings"));
        this.parent = parent;
        this.fullSettingsFactory = fullSettingsFactory;
    }

    @Override protected int formWidth() { return 440; }
    @Override protected int formHeight() { return 268; }

    @Override
    protected void initForm() {
        presetButton = addRenderableWidget(new MindFormButton(24, 84, 392, 28,
                Component.translatable("spore_ai.preset.ui.title"),
                () -> minecraft.setScreen(new GameplayPresetScreen(this)), false));
        // `getConnection()` is null when no server connection exists; the button is then disabled
        // rather than hidden.
        presetButton.active = minecraft.getConnection() != null;
        MindFormButton modes = addRenderableWidget(new MindFormButton(24, 122, 392, 28,
                Component.translatable("spore_ai.ai_mode.title"),
                () -> minecraft.setScreen(new AIModeScreen(this)), false));
        modes.active = minecraft.getConnection() != null;
        // Left active in every case, unlike the two buttons above.
        addRenderableWidget(new MindFormButton(24, 160, 392, 28,
                Component.translatable("spore_ai.preset.ui.full_settings"),
                () -> minecraft.setScreen(fullSettingsFactory.apply(this)), false));
        addRenderableWidget(new MindFormButton(24, 214, 392, 28,
                Component.translatable("gui.back"), this::onClose, false));
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Dark panel covering the form, inset 8 pixels from its 440 by 268 size.
        g.fill(8, 8, 432, 260, 0xF21B211B);
        // Three-pixel accent strip along the top edge of the panel.
        g.fill(12, 8, 428, 11, 0xFF9E5544);
        MindFormText.wrapped(g, font, title, 24, 24, 392, 24, 0xFFE8DCC2, true, -1, -1);
        MindFormText.wrapped(g, font, Component.translatable("spore_ai.preset.ui.entry_hint"),
                24, 50, 392, 30, 0xFFB0B68F, true, -1, -1);
        // Widgets are drawn after the panel and text so that they appear on top.
        renderFormWidgets(g, mouseX, mouseY, pt);
    }

    /**
     * Keeps the game running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
