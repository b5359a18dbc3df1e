/*
 * Asks once more before a reviewed memory import is applied to a mind, in words that depend on the
 * mode: a merge adds to the memory, a replace overwrites it. Confirm runs the callback while the
 * memory screen still holds the preview and then returns to it; returning first would re-open that
 * screen, which starts a fresh request and so no longer matches the consent. Cancel, back and
 * Escape return without running it.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindMemoryImportConfirmScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final String name;
    private final UUID mind;
    private final MindMemoryImportConsent consent;
    private final Runnable onConfirm;
    private boolean used;

    public MindMemoryImportConfirmScreen(Screen parent, String name, UUID mind, MindMemoryImportConsent consent,
                                         Runnable onConfirm) {
        super(tr("confirm_title"));
        this.parent = parent;
        this.name = name;
        this.mind = mind;
        this.consent = consent;
        this.onConfirm = onConfirm;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.memory." + key, args);
    }

    @Override protected int formWidth() { return 420; }

    @Override protected int formHeight() { return 220; }

    @Override
    protected void initForm() {
        boolean replace = consent.mode() == MindMemoryImportRules.Mode.REPLACE;
        addRenderableWidget(new MindFormButton(24, 164, 180, 26, tr(replace ? "apply_replace" : "apply"),
                this::confirm, true));
        addRenderableWidget(new MindFormButton(216, 164, 180, 26, tr("confirm_cancel"), this::onClose, false));
    }

    /** Runs at most once, so a double click cannot commit twice. */
    private void confirm() {
        if (used) return;
        used = true;
        onConfirm.run();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(12, 8, 408, 212, 0xEB141712);
        g.fill(12, 8, 408, 11, 0xFF8C3D2E);
        g.fill(12, 209, 408, 212, 0xFF4C542E);
        MindFormText.wrapped(g, font, title, 24, 20, 372, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, tr("target", name, mind.toString().substring(0, 8)), 24, 44, 372, 20,
                0xFFD98B73, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, tr(consent.mode() == MindMemoryImportRules.Mode.REPLACE
                ? "confirm_replace" : "confirm_merge"), 24, 72, 372, 84, 0xFFBFC58F, false, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override public boolean isPauseScreen() { return false; }
}
