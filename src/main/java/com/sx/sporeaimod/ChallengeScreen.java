/*
 * Client screen for previewing, confirming and exiting a challenge. Each button calls send, which
 * clears any preview, marks a request pending and passes it to ChallengeScreenPayloads.begin. tick
 * polls ChallengeScreenPayloads.clientSnapshot for the answer, loads the preview with a countdown
 * in ticks, and gives up after 200 ticks. update enables buttons from connection state, pending,
 * cooldown and preview expiry. Only EXIT may be sent while another request is pending.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ChallengeScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private ChallengeScreenProtocol.Preview preview;
    /**
     * True from send until tick takes a response, a timeout occurs, or clear runs.
     */
    private boolean pending;
    /**
     * Ticks spent waiting for the current response.
     */
    private int waiting;
    /**
     * Ticks after each send during which no button is active.
     */
    private int cooldown;
    /**
     * Remaining lifetime of the preview in ticks; CONFIRM is allowed only while it is above zero.
     */
    private int expires;
    /**
     * Pixel offset of the scrolled text box; maxScroll is recalculated on every render.
     */
    private int scroll;
    private int maxScroll;
    private MindFormButton previewButton;
    private MindFormButton confirmButton;
    private MindFormButton exitButton;
    private Component notice = Component.empty();

    public ChallengeScreen(Screen parent) {
        super(tr("ui.title"));
        this.parent = parent;
    }

    @Override
    protected int formWidth() {
        return 540;
    }

    @Override
    protected int formHeight() {
        return 460;
    }

    @Override
    protected void initForm() {
        // Drops any leftover request or response, then asks for a fresh preview at once.
        clear();
        cooldown = 0;
        previewButton = addRenderableWidget(new MindFormButton(24, 360, 238, 26, tr("ui.preview"),
                () -> send(ChallengeScreenProtocol.Operation.PREVIEW), false));
        confirmButton = addRenderableWidget(new MindFormButton(278, 360, 238, 26, tr("ui.confirm"),
                () -> send(ChallengeScreenProtocol.Operation.CONFIRM), false));
        exitButton = addRenderableWidget(new MindFormButton(24, 398, 238, 26, tr("ui.exit"),
                () -> send(ChallengeScreenProtocol.Operation.EXIT), false));
        addRenderableWidget(new MindFormButton(278, 398, 238, 26, Component.translatable("gui.back"), this::onClose, false));
        send(ChallengeScreenProtocol.Operation.PREVIEW);
    }

    private void send(ChallengeScreenProtocol.Operation operation) {
        // With no connection, nothing is sent and only the offline notice is shown.
        if (minecraft.getConnection() == null) {
            notice = tr("ui.offline");
            update();
            return;
        }
        // Cooldown blocks every operation; a pending request blocks everything except EXIT.
        if (cooldown > 0 || pending && operation != ChallengeScreenProtocol.Operation.EXIT) return;
        UUID token = null;
        if (operation == ChallengeScreenProtocol.Operation.CONFIRM) {
            // CONFIRM carries the token of a preview that has not yet expired.
            if (preview == null || expires <= 0) return;
            token = preview.token();
        }
        // The preview is cleared before sending, so the same preview cannot be confirmed twice.
        preview = null;
        expires = 0;
        scroll = 0;
        pending = true;
        waiting = 0;
        cooldown = 10;
        notice = tr("ui.loading");
        PacketDistributor.sendToServer(ChallengeScreenPayloads.begin(operation, token));
        update();
    }

    @Override
    public void tick() {
        if (cooldown > 0) cooldown--;
        // At 20 ticks per second the countdown reaching zero drops the preview and shows the
        // expired status.
        if (expires > 0 && --expires == 0) {
            preview = null;
            notice = tr("status.EXPIRED");
        }
        ChallengeScreenProtocol.Response response = ChallengeScreenPayloads.clientSnapshot();
        // A response is taken only while a request is pending, and the shared slot is cleared once
        // it is read.
        if (pending && response != null) {
            pending = false;
            ChallengeScreenPayloads.clearClient();
            preview = response.preview();
            // Converts seconds to ticks: a 30 second preview gives 600 ticks.
            expires = preview == null ? 0 : preview.validForSeconds() * 20;
            scroll = 0;
            notice = switch (response.status()) {
                case "INSUFFICIENT_NUTRIENTS" -> tr("ui.insufficient");
                case "SERVER_FULL" -> tr("ui.server_full");
                // Any other status uses its own translation key under status.
                default -> tr("status." + response.status());
            };
        }
        // After 200 ticks with no answer the request is abandoned and the screen is reset.
        if (pending && ++waiting > 200) {
            clear();
            notice = tr("ui.timeout");
        }
        update();
    }

    private void update() {
        boolean online = minecraft.getConnection() != null;
        previewButton.active = online && !pending && cooldown == 0;
        confirmButton.active = online && !pending && cooldown == 0 && preview != null && expires > 0;
        // EXIT ignores pending, matching the exception in send.
        exitButton.active = online && cooldown == 0;
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling works only over the text box; elsewhere the event is not consumed.
        if (mouseX < 24 || mouseX > 516 || mouseY < 80 || mouseY > 302) return false;
        // Each wheel step moves 18 pixels, clamped to between 0 and maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int)(vertical * 18)));
        return true;
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(8, 8, 532, 452, 0xf21b211b);
        graphics.fill(12, 8, 528, 11, 0xff9e5544);
        MindFormText.wrapped(graphics, font, title, 24, 20, 492, 24, 0xffe8dcc2, true, -1, -1);
        MindFormText.wrapped(graphics, font, tr("preview.ai"), 24, 48, 492, 26, 0xffb0b68f, true, mouseX, mouseY);
        graphics.fill(24, 80, 516, 302, 0xa9111510);
        graphics.enableScissor(26, 82, 514, 300);
        int y = 90 - scroll;
        if (preview != null) {
            y = draw(graphics, tr("preview.title", preview.name(), preview.mindId().toString()), y);
            ChallengeArea area = preview.area();
            y = draw(graphics, tr("preview.area", dimension(area.dimension()), area.x(), area.y(), area.z(), area.radius()), y + 8);
            y = draw(graphics, tr("preview.waves", preview.waves(), preview.units(), preview.intervalSeconds(), preview.durationSeconds()), y + 8);
            y = draw(graphics, tr("preview.cost", preview.unitCost(), preview.budget(), preview.balance()), y + 8);
            // Rounds the remaining ticks up to whole seconds: 21 ticks shows 2.
            y = draw(graphics, tr("ui.expiry", (expires + 19) / 20), y + 8);
        } else {
            y = draw(graphics, tr("ui.intro"), y);
        }
        y = draw(graphics, tr("preview.rules"), y + 10);
        // y + scroll is the unscrolled bottom of the content; content ending at 400 gives a
        // maxScroll of 106.
        maxScroll = Math.max(0, y + scroll - 294);
        scroll = Math.min(scroll, maxScroll);
        graphics.disableScissor();
        MindFormText.wrapped(graphics, font, notice, 24, 310, 492, 40, 0xffe2c59d, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, font, tr("ui.footer"), 24, 430, 492, 18, 0xffb0b68f, true, mouseX, mouseY);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Wraps text to 468 pixels, draws 12 pixels per line, and returns the y below the last line.
     */
    private int draw(GuiGraphics graphics, Component text, int y) {
        for (FormattedCharSequence line : font.split(text, 468)) {
            graphics.drawString(font, line, 34, y, 0xffe8dcc2, false);
            y += 12;
        }
        return y;
    }

    private static Component dimension(String id) {
        return switch (id) {
            case "minecraft:overworld" -> tr("dimension.overworld");
            case "minecraft:the_nether" -> tr("dimension.nether");
            case "minecraft:the_end" -> tr("dimension.end");
            // Unknown dimension ids are shown as raw text.
            default -> Component.literal(id);
        };
    }

    private static Component tr(String key, Object... arguments) {
        return Component.translatable("spore_ai.challenge." + key, arguments);
    }

    /**
     * Notice and cooldown are left as they are.
     */
    private void clear() {
        ChallengeScreenPayloads.clearClient();
        preview = null;
        pending = false;
        expires = 0;
        scroll = 0;
    }

    @Override
    public void removed() {
        clear();
        super.removed();
    }

    @Override
    public void onClose() {
        clear();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
