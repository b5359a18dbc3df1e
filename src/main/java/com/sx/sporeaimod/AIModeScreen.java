/*
 * Client screen for the world's AI mode switch. initForm asks for a SNAPSHOT, which shows the mode,
 * the global provider's readiness, how many complete provider profiles exist and whether the last
 * change reached the world's file, and hands over a confirmation token. The toggle sends CHANGE
 * with that token and the opposite of the mode shown; every reply that carries a snapshot (STALE
 * included) replaces the token, so a refused change can be retried at once. tick polls
 * AIModePayloads.clientSnapshot and gives up after 200 ticks without a reply.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AIModeScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    /** The last snapshot shown; its token is what the toggle spends. */
    private AIModeProtocol.Snapshot current;
    private boolean pending;
    private int waiting;
    /** Ticks after each send during which the buttons stay off. */
    private int cooldown;
    private Component notice = tr("loading");
    private MindFormButton toggle;
    private MindFormButton refresh;

    public AIModeScreen(Screen parent) {
        super(tr("title"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 440; }
    @Override protected int formHeight() { return 300; }

    @Override
    protected void initForm() {
        AIModePayloads.clearClient();
        current = null;
        pending = false;
        cooldown = 0;
        toggle = addRenderableWidget(new MindFormButton(24, 204, 392, 26, tr("enable"), this::toggle, false));
        refresh = addRenderableWidget(new MindFormButton(24, 240, 190, 26, tr("refresh"),
                () -> send(AIModeProtocol.Operation.SNAPSHOT, false, null), false));
        addRenderableWidget(new MindFormButton(226, 240, 190, 26, Component.translatable("gui.back"), this::onClose, false));
        send(AIModeProtocol.Operation.SNAPSHOT, false, null);
    }

    private void toggle() {
        if (current == null || pending || cooldown > 0) return;
        UUID token = current.token();
        send(AIModeProtocol.Operation.CHANGE, !current.enabled(), token);
    }

    private void send(AIModeProtocol.Operation operation, boolean enable, UUID token) {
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
        PacketDistributor.sendToServer(AIModePayloads.begin(operation, enable, token));
        update();
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
        if (pending) {
            AIModeProtocol.Response response = AIModePayloads.clientSnapshot();
            if (response != null) {
                pending = false;
                AIModePayloads.clearClient();
                // A refusal keeps nothing: without a token the toggle must stay off.
                current = response.snapshot();
                notice = tr("status." + response.status().name());
            } else if (++waiting > 200) {
                pending = false;
                current = null;
                AIModePayloads.clearClient();
                notice = tr("timeout");
            }
        }
        update();
    }

    private void update() {
        if (toggle == null) return;
        boolean idle = minecraft.getConnection() != null && !pending && cooldown == 0;
        toggle.active = idle && current != null;
        toggle.setMessage(tr(current != null && current.enabled() ? "disable" : "enable"));
        refresh.active = idle;
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(8, 8, 432, 292, 0xF21B211B);
        g.fill(12, 8, 428, 11, 0xFF9E5544);
        MindFormText.wrapped(g, font, title, 24, 24, 392, 12, 0xFFE8DCC2, true, -1, -1);
        g.fill(24, 44, 416, 150, 0xA9111510);
        if (current == null) {
            MindFormText.wrapped(g, font, tr("intro"), 32, 52, 376, 90, 0xFFB0B68F, false, mouseX, mouseY);
        } else {
            MindFormText.panel(g, font, List.of(
                    new MindFormText.Block(tr(current.enabled() ? "enabled" : "disabled"),
                            current.enabled() ? 0xFFB9D98A : 0xFFE0A174),
                    new MindFormText.Block(Component.translatable("spore_ai.ai_mode.credential." + current.global().name()),
                            current.global().name().equals("CONFIGURED") ? 0xFFB0B68F : 0xFFE0A174),
                    new MindFormText.Block(tr("profiles", current.configuredProfiles()), 0xFFB0B68F),
                    new MindFormText.Block(current.unsaved() ? tr("unsaved") : Component.empty(), 0xFFE27D6A)
            ), 32, 52, 376, 90, 0);
        }
        MindFormText.wrapped(g, font, notice, 24, 160, 392, 36, 0xFFE2C59D, true, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void removed() {
        AIModePayloads.clearClient();
        super.removed();
    }

    @Override
    public void onClose() {
        AIModePayloads.clearClient();
        minecraft.setScreen(parent);
    }

    /** The integrated server has to keep ticking to answer. */
    @Override public boolean isPauseScreen() { return false; }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("spore_ai.ai_mode." + key, args);
    }
}
