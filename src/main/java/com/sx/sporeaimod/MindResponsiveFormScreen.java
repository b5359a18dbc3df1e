/*
 * A screen laid out as a form of fixed design size, centred in the window and scaled down to fit
 * it. Subclasses place widgets and draw in form coordinates: while initForm and renderForm run,
 * width and height are the form's size, and mouse positions arrive already mapped into the form.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class MindResponsiveFormScreen extends Screen {
    private float scale = 1F;
    private float left;
    private float top;
    private int windowWidth;
    private int windowHeight;

    protected MindResponsiveFormScreen(Component title) {
        super(title);
    }

    protected abstract int formWidth();

    protected abstract int formHeight();

    protected abstract void initForm();

    protected abstract void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** Form-local scrolling; true when consumed. */
    protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    @Override
    protected final void init() {
        // Never enlarged: a window smaller than the form shrinks it, a larger one centres it.
        scale = Math.min(1F, Math.min((float) width / formWidth(), (float) height / formHeight()));
        left = (width - formWidth() * scale) / 2F;
        top = (height - formHeight() * scale) / 2F;
        windowWidth = width;
        windowHeight = height;
        width = formWidth();
        height = formHeight();
        initForm();
    }

    double formX(double windowX) {
        return (windowX - left) / scale;
    }

    double formY(double windowY) {
        return (windowY - top) / scale;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int formW = width;
        int formH = height;
        width = windowWidth;
        height = windowHeight;
        renderBackground(graphics, mouseX, mouseY, partialTick);
        width = formW;
        height = formH;
        graphics.pose().pushPose();
        graphics.pose().translate(left, top, 0F);
        graphics.pose().scale(scale, scale, 1F);
        renderForm(graphics, (int) Math.floor(formX(mouseX)), (int) Math.floor(formY(mouseY)), partialTick);
        graphics.pose().popPose();
    }

    /** Draws the added widgets; called by renderForm, in form coordinates. */
    protected void renderFormWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables()) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(formX(mouseX), formY(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(formX(mouseX), formY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(formX(mouseX), formY(mouseY), button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        double x = formX(mouseX);
        double y = formY(mouseY);
        return onFormScroll(x, y, horizontal, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }
}
