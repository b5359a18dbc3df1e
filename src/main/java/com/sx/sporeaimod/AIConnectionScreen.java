/*
 * Runs a two-step connection test for one mind from the client: it requests a preview, lets the
 * user confirm with the returned token, then polls the running job until a final status arrives.
 * Every request goes out through send, which sets pending. Each tick then reads the shared reply
 * from AIConnectionPayloads and, based on its status, waits, polls again or stops. The pending and
 * running flags, the confirmation and job tokens, and a short cooldown together decide which
 * buttons are enabled.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AIConnectionScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * Token from a READY preview reply; it alone enables Confirm and is spent by one START.
     */
    private UUID confirmation;
    /**
     * Token of the started test, sent with every POLL; null when no test is in flight.
     */
    private UUID job;
    private boolean pending;
    private boolean running;
    /**
     * Ticks spent waiting for the current reply; past 400 (20 seconds at 20 ticks per second) the
     * screen stops with a timeout.
     */
    private int waiting;
    /**
     * Ticks left before the next POLL: 10 after a PENDING reply, 20 after a rate-limited poll.
     */
    private int pollDelay;
    private int runTicks;
    /**
     * Set to 10 after each reply, keeping both buttons off briefly as the reply lands.
     */
    private int cooldown;
    private int scroll;
    private int contentHeight;
    /**
     * Lets tick tell a rate-limited POLL, which is retried, from a rate-limited PREVIEW or START,
     * which is dropped.
     */
    private AIConnectionProtocol.Operation operation;
    private AIConnectionProtocol.Response current;
    private Component notice = tr("waiting");
    private MindFormButton confirm;
    private MindFormButton refresh;

    public AIConnectionScreen(Screen p, UUID m, String n) {
        super(tr("title"));
        parent = p;
        mind = Objects.requireNonNull(m);
        name = n == null ? m.toString() : n;
    }

    @Override
    protected int formWidth() {
        return 500;
    }

    @Override
    protected int formHeight() {
        return 414;
    }

    @Override
    protected void initForm() {
        // Each init clears the shared reply state and local tokens before requesting a fresh
        // preview, so no earlier token is reused.
        AIConnectionPayloads.clearClient();
        confirmation = job = null;
        current = null;
        pending = running = false;
        confirm = addRenderableWidget(new MindFormButton(24, 326, 220, 28, tr("confirm"), this::confirm, false));
        refresh = addRenderableWidget(new MindFormButton(256, 326, 220, 28, tr("refresh"), this::preview, false));
        addRenderableWidget(new MindFormButton(24, 366, 452, 26, Component.translatable("gui.back"), this::onClose, false));
        preview();
    }

    private void preview() {
        if (pending || running || cooldown > 0) return;
        confirmation = job = null;
        current = null;
        send(AIConnectionProtocol.Operation.PREVIEW, null);
    }

    private void confirm() {
        // The token moves into job before sending, so a second click finds confirmation null;
        // running starts now so the 600-tick limit also covers the wait for the START reply.
        if (pending || running || confirmation == null || cooldown > 0) return;
        UUID token = confirmation;
        confirmation = null;
        job = token;
        running = true;
        runTicks = 0;
        send(AIConnectionProtocol.Operation.START, token);
    }

    private void send(AIConnectionProtocol.Operation op, UUID token) {
        if (minecraft.getConnection() == null) {
            stop("status.UNAVAILABLE");
            return;
        }
        operation = op;
        pending = true;
        waiting = 0;
        // PREVIEW shows the waiting text; START and POLL show the pending text until a reply
        // arrives.
        notice = tr(op == AIConnectionProtocol.Operation.PREVIEW ? "waiting" : "status.PENDING");
        PacketDistributor.sendToServer(AIConnectionPayloads.begin(mind, op, token));
        update();
    }

    private void stop(String key) {
        pending = running = false;
        confirmation = job = null;
        AIConnectionPayloads.clearClient();
        notice = tr(key);
        update();
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
        // Checked before anything else, so a test stops after 600 ticks even while a reply is
        // awaited.
        if (running && ++runTicks > 600) {
            stop("timeout");
            return;
        }
        if (pending) {
            // Replies are picked up by reading the shared snapshot each tick; null means nothing
            // has arrived yet.
            AIConnectionProtocol.Response response = AIConnectionPayloads.clientSnapshot();
            if (response != null) {
                pending = false;
                current = response;
                cooldown = 10;
                // For example, BUSY looks up spore_ai.connection.status.BUSY; FINISHED then swaps
                // in the probe result key.
                notice = tr("status." + response.status().name());
                switch (response.status()) {
                    case READY -> { confirmation = response.token(); running = false; job = null; }
                    case PENDING -> { confirmation = null; job = response.token(); running = true; pollDelay = 10; }
                    case FINISHED -> { confirmation = null; job = null; running = false;
                        notice = tr("result." + response.result().name()); }
                    case RATE_LIMITED -> {
                        // Only a throttled poll of a live job is retried; a throttled preview or
                        // start drops all tokens and leaves Refresh to the user.
                        if (operation == AIConnectionProtocol.Operation.POLL && job != null) {
                            running = true;
                            pollDelay = 20;
                        } else { confirmation = null; job = null; running = false; }
                    }
                    default -> { confirmation = null; job = null; running = false; }
                }
            } else if (++waiting > 400) {
                stop("timeout");
                return;
            }
        } else if (running && job != null) {
            if (pollDelay > 0) pollDelay--;
            else send(AIConnectionProtocol.Operation.POLL, job);
        }
        update();
    }

    private void update() {
        if (confirm == null) return;
        // Confirm needs an idle screen, a preview token and no cooldown; Refresh needs the same
        // without the token.
        confirm.active = !pending && !running && confirmation != null && cooldown == 0;
        refresh.active = !pending && !running && cooldown == 0;
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(8, 8, 492, 406, 0xF21B211B);
        graphics.fill(12, 8, 488, 11, 0xFF9E5544);
        text(graphics, title, 24, 24, 452, 24, 0xFFE8DCC2, true, mouseX, mouseY);
        text(graphics, tr("target", name), 24, 54, 452, 32, 0xFFE0A174, true, mouseX, mouseY);
        // The returned full text height, with the 124-pixel view height, bounds the scroll offset
        // here and in onFormScroll.
        contentHeight = MindFormText.panel(graphics, font, List.of(
                new MindFormText.Block(tr("intro"), 0xFFB0B68F),
                new MindFormText.Block(tr("cost"), 0xFFE0A174),
                new MindFormText.Block(tr("limits"), 0xFFB0B68F)
        ), 24, 96, 452, 124, scroll);
        scroll = MindTextViewport.scroll(scroll, contentHeight, 124);
        text(graphics, notice, 24, 236, 452, 52, 0xFFE8DCC2, false, mouseX, mouseY);
        if (current != null && current.httpStatus() > 0) {
            text(graphics, tr("http", current.httpStatus()), 24, 292, 452, 22, 0xFFB0B68F, false, mouseX, mouseY);
        }
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int width, int height, int color,
                      boolean centered, int mouseX, int mouseY) {
        MindFormText.wrapped(graphics, font, value, x, y, width, height, color, centered, mouseX, mouseY);
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX < 24 || mouseX >= 476 || mouseY < 96 || mouseY >= 220 || vertical == 0) return false;
        // One notch moves three text lines, and a positive vertical value lowers the offset: with
        // a 9-pixel line height, one notch up takes scroll from 30 to 3.
        scroll = MindTextViewport.scroll(scroll - (int) Math.signum(vertical) * font.lineHeight * 3,
                contentHeight, 124);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // In singleplayer a pausing screen would halt the integrated server, which must keep
        // ticking to answer polls.
        return false;
    }

    @Override
    public void removed() {
        AIConnectionPayloads.clearClient();
        super.removed();
    }

    @Override
    public void onClose() {
        AIConnectionPayloads.clearClient();
        // A null parent closes back to the game.
        minecraft.setScreen(parent);
    }

    private static MutableComponent tr(String key, Object... args) {
        // For example, tr("timeout") looks up spore_ai.connection.timeout.
        return Component.translatable("spore_ai.connection." + key, args);
    }
}
