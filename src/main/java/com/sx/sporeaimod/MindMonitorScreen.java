/*
 * The minds hub, opened by its key from the game and returned to from the per-mind screens. It
 * asks the server for the minds the player may see and shows one at a time, cycled with < and >:
 * name, lifecycle status, countdown and where the mind is relative to the player, all through
 * MindUiRules. From here the player connects to the viewed mind, renames it, deletes it once
 * archived (a second click confirms), or opens its AI profile, memory and compaction
 * screens; the challenge and token usage screens, which need no viewed mind, open from here too.
 * Every action is answered with a fresh list; tick polls the reply, gives up after 200 ticks and
 * refreshes the list every 100 ticks while idle. The viewed mind is remembered across openings.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MindMonitorScreen extends MindResponsiveFormScreen {
    /** The mind last viewed, so coming back from a per-mind screen shows it again. */
    private static UUID lastViewed;

    private MindMonitorPayloads.Snapshot snapshot;
    private int index = -1;
    private boolean pending;
    /** The pending request is the idle refresh, which leaves the notice alone. */
    private boolean quiet;
    private int waiting;
    private int cooldown;
    /** Client ticks since the snapshot arrived, for the countdown. */
    private int sinceSnapshot;
    private int idle;
    /** The archived mind whose delete button was clicked once; a second click within 100 ticks deletes. */
    private UUID deleteArmed;
    private int armTicks;
    private int scroll;
    private int contentHeight;
    private Component notice = tr("loading");
    private EditBox nameBox;
    private MindFormButton previous;
    private MindFormButton next;
    private MindFormButton connect;
    private MindFormButton rename;
    private MindFormButton delete;
    private MindFormButton refresh;
    private MindFormButton challenge;
    private final List<MindFormButton> perMind = new ArrayList<>();

    public MindMonitorScreen() {
        super(tr("title"));
    }

    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 440; }

    @Override
    protected void initForm() {
        MindMonitorPayloads.clearClient();
        pending = false;
        cooldown = 0;
        perMind.clear();
        previous = addRenderableWidget(new MindFormButton(24, 44, 40, 22, Component.literal("<"), () -> cycle(-1), false));
        next = addRenderableWidget(new MindFormButton(456, 44, 40, 22, Component.literal(">"), () -> cycle(1), false));
        connect = addRenderableWidget(new MindFormButton(24, 236, 150, 24, tr("connect"), this::connect, false));
        refresh = addRenderableWidget(new MindFormButton(186, 236, 148, 24, tr("refresh"), () -> send(
                MindMonitorPayloads.Operation.LIST, null, "", false), false));
        delete = addRenderableWidget(new MindFormButton(346, 236, 150, 24, tr("delete"), this::delete, false));
        nameBox = addRenderableWidget(new EditBox(font, 24, 268, 310, 22, tr("rename_hint")));
        nameBox.setMaxLength(32);
        MindFormText.hint(nameBox, font, tr("rename_hint"));
        MindMonitorPayloads.Entry shown = viewed();
        if (shown != null) nameBox.setValue(shown.name());
        rename = addRenderableWidget(new MindFormButton(346, 268, 150, 22, tr("rename"), this::rename, false));
        perMind.add(addRenderableWidget(new MindFormButton(24, 304, 152, 24, tr("profile"), () -> {
            MindMonitorPayloads.Entry e = viewed();
            if (e != null) minecraft.setScreen(new MindAIProfileScreen(e.mind().toString(), e.name()));
        }, false)));
        perMind.add(addRenderableWidget(new MindFormButton(184, 304, 152, 24, tr("memory"), () -> {
            MindMonitorPayloads.Entry e = viewed();
            if (e != null) minecraft.setScreen(new MindMemoryScreen(this, e.mind(), e.name()));
        }, false)));
        perMind.add(addRenderableWidget(new MindFormButton(344, 304, 152, 24, tr("compaction"), () -> {
            MindMonitorPayloads.Entry e = viewed();
            if (e != null) minecraft.setScreen(new MindCompactionScreen(this, e.mind(), e.name()));
        }, false)));
        // The challenge is always the bound mind's, and the token ledger covers every mind.
        challenge = addRenderableWidget(new MindFormButton(24, 336, 232, 24, tr("challenge"),
                () -> minecraft.setScreen(new ChallengeScreen(this)), false));
        addRenderableWidget(new MindFormButton(264, 336, 232, 24, tr("tokens"),
                () -> minecraft.setScreen(new TokenUsageScreen(this)), false));
        addRenderableWidget(new MindFormButton(24, 404, 472, 24, Component.translatable("gui.back"), this::onClose, false));
        send(MindMonitorPayloads.Operation.LIST, null, "", false);
    }

    private void send(MindMonitorPayloads.Operation operation, UUID mind, String name, boolean quiet) {
        if (minecraft.getConnection() == null) {
            notice = tr("offline");
            update();
            return;
        }
        if (pending || cooldown > 0 && !quiet) return;
        pending = true;
        this.quiet = quiet;
        waiting = 0;
        idle = 0;
        if (!quiet) {
            cooldown = 10;
            notice = tr("loading");
        }
        PacketDistributor.sendToServer(MindMonitorPayloads.begin(operation, mind, name));
        update();
    }

    private void connect() {
        MindMonitorPayloads.Entry e = viewed();
        if (e != null && MindUiRules.canConnect(e.loaded(), e.archived(), e.permanentDead())) {
            send(MindMonitorPayloads.Operation.CONNECT, e.mind(), "", false);
        }
    }

    private void rename() {
        MindMonitorPayloads.Entry e = viewed();
        if (e == null || !MindUiRules.canRename(e.archived(), snapshot.operator(), e.favorable())) return;
        String name = MindUiRules.normalizeMindName(nameBox.getValue());
        if (name.isEmpty()) {
            notice = tr("result.INVALID_NAME");
            return;
        }
        send(MindMonitorPayloads.Operation.RENAME, e.mind(), name, false);
    }

    /** The first click arms the button for this mind; the second, within 100 ticks, deletes. */
    private void delete() {
        MindMonitorPayloads.Entry e = viewed();
        if (e == null || !e.archived() || !snapshot.operator()) return;
        if (MindUiRules.canDelete(e.archived(), e.mind().equals(deleteArmed))) {
            deleteArmed = null;
            send(MindMonitorPayloads.Operation.DELETE, e.mind(), "", false);
            return;
        }
        deleteArmed = e.mind();
        armTicks = 100;
        notice = tr("delete_confirm_hint", e.name());
        update();
    }

    private void cycle(int delta) {
        if (snapshot == null) return;
        view(MindUiRules.cycleViewedIndex(index, snapshot.entries().size(), delta));
    }

    /** Shows the entry at i and puts its name into the rename box; -1 shows nothing. */
    private void view(int i) {
        index = i;
        deleteArmed = null;
        scroll = 0;
        MindMonitorPayloads.Entry e = viewed();
        if (e != null) {
            lastViewed = e.mind();
            nameBox.setValue(e.name());
        }
        update();
    }

    private MindMonitorPayloads.Entry viewed() {
        if (snapshot == null || index < 0 || index >= snapshot.entries().size()) return null;
        return snapshot.entries().get(index);
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
        sinceSnapshot++;
        if (deleteArmed != null && --armTicks <= 0) deleteArmed = null;
        if (pending) {
            MindMonitorPayloads.Snapshot reply = MindMonitorPayloads.clientSnapshot();
            if (reply != null) {
                pending = false;
                MindMonitorPayloads.clearClient();
                apply(reply);
            } else if (++waiting > 200) {
                pending = false;
                MindMonitorPayloads.clearClient();
                notice = tr("timeout");
            }
        } else if (snapshot != null && ++idle >= 100) {
            send(MindMonitorPayloads.Operation.LIST, null, "", true);
        }
        update();
    }

    /**
     * Keeps the viewed mind when it is still listed; otherwise shows the remembered one, then the
     * bound one, then the first.
     */
    private void apply(MindMonitorPayloads.Snapshot reply) {
        MindMonitorPayloads.Entry before = viewed();
        UUID wanted = before != null ? before.mind() : lastViewed;
        snapshot = reply;
        sinceSnapshot = 0;
        List<MindMonitorPayloads.Entry> entries = reply.entries();
        int found = -1;
        for (int i = 0; i < entries.size() && found < 0; i++) {
            if (entries.get(i).mind().equals(wanted)) found = i;
        }
        for (int i = 0; i < entries.size() && found < 0; i++) {
            if (entries.get(i).bound()) found = i;
        }
        if (found < 0 && !entries.isEmpty()) found = 0;
        MindMonitorPayloads.Entry now = found < 0 ? null : entries.get(found);
        if (before != null && now != null && before.mind().equals(now.mind()) && !"RENAMED".equals(reply.status())) {
            // Same mind: leave the rename box as the player left it.
            index = found;
        } else {
            view(found);
        }
        if (!"LISTED".equals(reply.status())) {
            notice = tr("result." + reply.status());
        } else if (entries.isEmpty()) {
            notice = tr("empty");
        } else if (!quiet) {
            notice = Component.empty();
        }
    }

    private void update() {
        if (connect == null) return;
        boolean online = minecraft.getConnection() != null;
        boolean idleNow = online && !pending && cooldown == 0;
        MindMonitorPayloads.Entry e = viewed();
        int count = snapshot == null ? 0 : snapshot.entries().size();
        previous.active = count > 1;
        next.active = count > 1;
        refresh.active = idleNow;
        connect.active = idleNow && e != null && !e.bound()
                && MindUiRules.canConnect(e.loaded(), e.archived(), e.permanentDead());
        boolean renamable = e != null && MindUiRules.canRename(e.archived(), snapshot.operator(), e.favorable());
        rename.active = idleNow && renamable;
        // Typing goes on while a refresh is under way.
        nameBox.setEditable(renamable);
        delete.active = idleNow && e != null && e.archived() && snapshot.operator();
        delete.setMessage(tr(e != null && e.mind().equals(deleteArmed) ? "delete_confirm" : "delete"));
        for (MindFormButton button : perMind) button.active = e != null;
        challenge.active = online;
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(8, 8, 512, 432, 0xF21B211B);
        g.fill(12, 8, 508, 11, 0xFF9E5544);
        MindFormText.wrapped(g, font, title, 24, 22, 472, 12, 0xFFE8DCC2, true, -1, -1);
        MindMonitorPayloads.Entry e = viewed();
        Component header = e == null ? tr(snapshot == null ? "loading" : "empty")
                : tr("counter", index + 1, snapshot.entries().size(),
                        e.name() + "  ·  #" + MindIdentityManager.shortId(e.mind()));
        MindFormText.wrapped(g, font, header, 72, 50, 376, 12, 0xFFE0A174, true, mouseX, mouseY);
        g.fill(24, 74, 496, 226, 0xA9111510);
        if (e != null) {
            contentHeight = MindFormText.panel(g, font, blocks(e), 32, 82, 456, 136, scroll);
            scroll = MindTextViewport.scroll(scroll, contentHeight, 136);
        }
        MindFormText.wrapped(g, font, notice, 24, 368, 472, 30, 0xFFE2C59D, true, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    private List<MindFormText.Block> blocks(MindMonitorPayloads.Entry e) {
        List<MindFormText.Block> blocks = new ArrayList<>();
        if (e.bound()) blocks.add(new MindFormText.Block(tr("bound"), 0xFFB9D98A));
        String status = MindUiRules.lifecycleStatus(e.archived(), e.permanentDead(), e.dormantCore(),
                e.nativeRevive(), e.nativeReviveTumor(), e.respawnAt(), e.loaded(), e.human(), e.bodyMissing());
        blocks.add(new MindFormText.Block(tr("status", tr("lifecycle." + status)), 0xFFE8DCC2));
        String countdown = MindUiRules.countdownText(e.countdownKind(),
                MindUiRules.remainingCountdownTicks(e.countdownAt(), snapshot.gameTime(), sinceSnapshot));
        if (!countdown.isEmpty()) blocks.add(new MindFormText.Block(Component.literal(countdown), 0xFFE0A174));
        var player = minecraft.player;
        String navigation = player == null
                ? MindUiRules.navigationText(e.locationKind(), e.dimension(), e.x(), e.y(), e.z(), null, 0, 0, 0F)
                : MindUiRules.navigationText(e.locationKind(), e.dimension(), e.x(), e.y(), e.z(),
                        player.level().dimension().location().toString(), player.getX(), player.getZ(), player.getYRot());
        blocks.add(new MindFormText.Block(Component.literal(navigation), 0xFFB0B68F));
        return blocks;
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX < 24 || mouseX >= 496 || mouseY < 74 || mouseY >= 226 || vertical == 0) return false;
        scroll = MindTextViewport.scroll(scroll - (int) Math.signum(vertical) * font.lineHeight * 3, contentHeight, 136);
        return true;
    }

    @Override
    public void removed() {
        MindMonitorPayloads.clearClient();
        pending = false;
        super.removed();
    }

    @Override
    public void onClose() {
        MindMonitorPayloads.clearClient();
        minecraft.setScreen(null);
    }

    @Override public boolean isPauseScreen() { return false; }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("spore_ai.monitor." + key, args);
    }
}
