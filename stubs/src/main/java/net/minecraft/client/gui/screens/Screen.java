// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft): a titled GUI holding widgets; input goes to its children, render draws them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sets the client and size, drops every widget, then lets the screen add its own through init(). */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        if (widget instanceof Renderable r) {
            renderables.remove(r);
        }
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** The drawables in drawing order (host reading aid). */
    public List<Renderable> renderables() {
        return renderables;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) {
            r.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing here; Minecraft's Screen draws a menu background behind the widgets.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and arrow-key focus navigation, which Minecraft's Screen does when no child takes
        // the key, is absent here; keys go straight to the focused child.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
