/*
 * A Patchouli page component that asks the server for the bound mind's metamorphosis progress and
 * draws it as paged text. onDisplayed clears the state and calls refresh, which tags a new request
 * UUID, installs a reply handler and sends the request. The handler keeps a snapshot only while it
 * still matches the latest request, screen, player and mind binding. render rebuilds the rows
 * every frame, wraps them to the body width and draws one section plus the page and refresh
 * controls. It requests again when the binding changes or five seconds have passed, and
 * mouseClicked moves between sections or asks for a refresh, throttled to once a second.
 */
package com.sx.sporeaimod.guide;

import com.sx.sporeaimod.MetamorphosisGuideLayout;
import com.sx.sporeaimod.MetamorphosisProgressPayloads;
import com.sx.sporeaimod.MetamorphosisProgressRules;
import com.sx.sporeaimod.SporeaiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import vazkii.patchouli.api.IComponentRenderContext;
import vazkii.patchouli.api.ICustomComponent;
import vazkii.patchouli.api.IVariable;

public final class MetamorphosisProgressComponent implements ICustomComponent {
    /**
     * Page origin from build, used both for drawing and for MetamorphosisGuideLayout.control
     * hit-testing.
     */
    private transient int x;
    private transient int y;
    /**
     * Zero-based index of the section of wrapped lines on show. mouseClicked can push it past the
     * last section, and render clamps it back.
     */
    private transient int section;
    /**
     * Id of the newest request. A handler from an older refresh sees that this no longer equals
     * its captured id and ignores its reply.
     */
    private transient UUID request;
    private transient UUID player;
    /**
     * Mind UUID at send time. render and the handler compare it with the live value to detect a
     * change of binding.
     */
    private transient String binding;
    /**
     * System.nanoTime of the last send, used for the five-second auto refresh and the one-second
     * click throttle.
     */
    private transient long sentAt;
    private transient Screen screen;
    /**
     * Null means no reply yet, so rows shows the loading line.
     */
    private transient MetamorphosisProgressPayloads.Snapshot snapshot;

    private static final int WIDTH = 116;
    /**
     * Height in pixels of the text area. With a line height of 9, for example, this holds 144 / 9
     * = 16 lines per section.
     */
    private static final int BODY_HEIGHT = 144;
    private static final String KEY = "spore_ai.guide.progress.";

    @Override
    public void onVariablesAvailable(UnaryOperator<IVariable> lookup, HolderLookup.Provider registries) {
    }

    @Override
    public void build(int componentX, int componentY, int pageNum) {
        this.x = componentX;
        this.y = componentY;
    }

    @Override
    public void onDisplayed(IComponentRenderContext context) {
        // Each time the page opens it starts at the first section in the loading state, so a
        // snapshot from an earlier viewing is never shown.
        this.section = 0;
        this.snapshot = null;
        this.refresh(context);
    }

    private void refresh(IComponentRenderContext context) {
        var minecraft = Minecraft.getInstance();
        // Without a player or connection nothing is sent and sentAt is left as it was, so the
        // snapshot stays null and the loading line remains.
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        var next = UUID.randomUUID();
        this.request = next;
        this.player = minecraft.player.getUUID();
        this.screen = context.getGui();
        this.binding = SporeaiClient.ClientData.mindUuid;
        this.sentAt = System.nanoTime();
        // Captured in a local so the lambda remembers which request it belongs to, even after
        // this.request moves on.
        UUID expected = this.request;
        // Only accept the reply to the latest request while the same screen, player and mind binding are active
        MetamorphosisProgressPayloads.setClientHandler(received -> {
            if (minecraft.screen == this.screen
                    && minecraft.player != null
                    && minecraft.player.getUUID().equals(this.player)
                    && expected.equals(this.request)
                    && expected.equals(received.request())
                    && Objects.equals(this.binding, SporeaiClient.ClientData.mindUuid)) {
                this.snapshot = received;
            }
        });
        // The handler is installed before the request goes out, so it is already in place when the
        // reply arrives.
        MetamorphosisProgressPayloads.send(new MetamorphosisProgressPayloads.Request(next));
    }

    private List<Component> rows() {
        var result = new ArrayList<Component>();
        result.add(Component.translatable(KEY + "title"));
        if (this.snapshot == null) {
            result.add(Component.translatable(KEY + "loading"));
            return result;
        }
        // An empty mind id means no mind is bound. Returning here also keeps the substring below
        // from running on it.
        if (this.snapshot.mind().isEmpty()) {
            result.add(Component.translatable(KEY + "no_mind"));
            return result;
        }
        // Shows only the first 8 characters of the mind id, which must be at least 8 characters
        // long for substring.
        result.add(Component.literal(this.snapshot.name() + " #" + this.snapshot.mind().substring(0, 8)));
        var facts = this.snapshot.facts();
        // The stage string picked here selects both the stage.<stage> and the hint.<stage>
        // translation keys.
        var view = MetamorphosisProgressRules.view(facts);
        result.add(Component.translatable(KEY + "stage." + view.stage()));
        // Locale.ROOT always gives a dot as the decimal separator, and %.1f rounds to one place,
        // so 12.345 shows as 12.3.
        result.add(Component.translatable(KEY + "affection",
                String.format(Locale.ROOT, "%.1f", facts.affection()),
                String.format(Locale.ROOT, "%.1f", facts.requiredAffection())));
        result.add(Component.translatable(KEY + "requirement", Component.translatable("item.minecraft.totem_of_undying"), checked(facts.totem())));
        result.add(Component.translatable(KEY + "requirement", Component.translatable("item.minecraft.nether_star"), checked(facts.star())));
        result.add(Component.translatable(KEY + "requirement", Component.translatable("block.minecraft.dragon_egg"), checked(facts.egg())));
        result.add(Component.translatable(KEY + "requirement", Component.translatable(KEY + "rescue"), checked(facts.rescued())));
        // A negative remainingSeconds means there is no countdown, and the line is left out.
        if (view.remainingSeconds() >= 0) {
            result.add(Component.translatable(KEY + "countdown", view.remainingSeconds()));
        }
        result.add(Component.translatable(KEY + "hint." + view.stage()));
        return result;
    }

    private static Component checked(boolean value) {
        return Component.translatable(KEY + (value ? "done" : "missing"));
    }

    @Override
    public void render(GuiGraphics graphics, IComponentRenderContext context, float pticks, int mouseX, int mouseY) {
        var minecraft = Minecraft.getInstance();
        // With no player, the cached snapshot is dropped and nothing is drawn.
        if (minecraft.player == null) {
            this.snapshot = null;
            return;
        }
        // A change of mind binding throws away the old snapshot and section and sends a new
        // request at once.
        if (!Objects.equals(this.binding, SporeaiClient.ClientData.mindUuid)) {
            this.section = 0;
            this.snapshot = null;
            this.refresh(context);
        } else if (System.nanoTime() - this.sentAt >= 5_000_000_000L) {
            this.refresh(context);
        }
        var lines = new ArrayList<FormattedCharSequence>();
        for (var row : this.rows()) {
            // Each row is styled with the book's font and wrapped to WIDTH, so one row can take up
            // several lines.
            lines.addAll(minecraft.font.split(row.copy().withStyle(context.getFont()), WIDTH));
        }
        // The max of 1 keeps perPage from being zero if the line height is larger than
        // BODY_HEIGHT.
        int perPage = Math.max(1, BODY_HEIGHT / minecraft.font.lineHeight);
        // Ceiling division. For example, 20 lines at 16 per section gives (20 + 15) / 16 = 2
        // sections, and an empty list still counts as 1.
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        this.section = Math.max(0, Math.min(this.section, pages - 1));
        int end = Math.min(lines.size(), (this.section + 1) * perPage);
        for (int i = this.section * perPage; i < end; i++) {
            // i % perPage is the line's row inside the current section, so every section starts
            // drawing at y.
            graphics.drawString(minecraft.font, lines.get(i), this.x, this.y + (i % perPage) * minecraft.font.lineHeight, context.getTextColor(), false);
        }
        // Previous, counter and next labels sit 8 pixels below the body, at x, x + 45 and x + 104.
        graphics.drawString(minecraft.font, "<", this.x, this.y + BODY_HEIGHT + 8, context.getTextColor(), false);
        graphics.drawString(minecraft.font, this.section + 1 + "/" + pages, this.x + 45, this.y + BODY_HEIGHT + 8, context.getTextColor(), false);
        graphics.drawString(minecraft.font, ">", this.x + 104, this.y + BODY_HEIGHT + 8, context.getTextColor(), false);
        // The refresh label is cut to WIDTH pixels so it never runs past the page.
        var refreshText = minecraft.font.plainSubstrByWidth(
                Component.translatable(KEY + "refresh").getString(), WIDTH);
        graphics.drawString(minecraft.font, refreshText, this.x, this.y + BODY_HEIGHT + 24, context.getTextColor(), false);
        // The tooltip is shown only while the pointer is over the refresh control.
        if (MetamorphosisGuideLayout.control(mouseX, mouseY, this.x, this.y)
                == MetamorphosisGuideLayout.Control.REFRESH) {
            context.setHoverTooltipComponents(List.of(Component.translatable(KEY + "refresh_hint")));
        }
    }

    @Override
    public boolean mouseClicked(IComponentRenderContext context, double mouseX, double mouseY, int mouseButton) {
        // Only button 0, normally the left button, is handled. Other buttons return false and pass
        // through.
        if (mouseButton != 0) {
            return false;
        }
        var control = MetamorphosisGuideLayout.control(mouseX, mouseY, this.x, this.y);
        if (control == MetamorphosisGuideLayout.Control.PREVIOUS) {
            this.section = Math.max(0, this.section - 1);
            return true;
        }
        if (control == MetamorphosisGuideLayout.Control.NEXT) {
            // No upper bound is applied here; render clamps the section to the last page.
            this.section++;
            return true;
        }
        if (control == MetamorphosisGuideLayout.Control.REFRESH) {
            // Clicks within one second of the last send are consumed but send nothing.
            if (System.nanoTime() - this.sentAt >= 1_000_000_000L) {
                this.refresh(context);
            }
            return true;
        }
        return false;
    }

}
