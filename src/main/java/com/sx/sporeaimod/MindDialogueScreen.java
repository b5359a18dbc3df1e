/*
 * A place to speak to one mind directly, opened from its memory screen. The line typed here goes
 * out as an ordinary chat message addressed to the mind with its short id (#XXXX), the mention the
 * server's chat handling resolves to that mind, so it is answered, journaled and remembered like
 * any other chat. Enter or the send button sends; the box then clears for the next line.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class MindDialogueScreen extends MindResponsiveFormScreen {
    /** Vanilla chat lines stop at 256 characters, mention included. */
    private static final int CHAT_LIMIT = 256;
    private final Screen parent;
    private final UUID mind;
    private final String name;
    private final String mention;
    private EditBox message;
    private MindFormButton send;
    private String status = "hint";

    public MindDialogueScreen(Screen parent, UUID mind, String name) {
        super(tr("title"));
        this.parent = parent;
        this.mind = mind;
        this.name = name;
        this.mention = "#" + MindIdentityManager.shortId(mind) + " ";
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.dialogue." + key, args);
    }

    @Override protected int formWidth() { return 520; }

    @Override protected int formHeight() { return 240; }

    @Override
    protected void initForm() {
        message = addRenderableWidget(new EditBox(font, 24, 100, 470, 22, tr("message")));
        message.setMaxLength(CHAT_LIMIT - mention.length());
        MindFormText.hint(message, font, tr("message"));
        send = addRenderableWidget(new MindFormButton(24, 186, 230, 26, tr("send"), this::send, true));
        addRenderableWidget(new MindFormButton(264, 186, 230, 26, tr("back"), this::onClose, false));
        setFocused(message);
    }

    private void send() {
        String text = message.getValue().strip();
        if (text.isEmpty()) { status = "empty"; return; }
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) { status = "offline"; return; }
        connection.sendChat(mention + text);
        message.setValue("");
        status = "sent";
    }

    @Override
    public void tick() {
        super.tick();
        send.active = !message.getValue().isBlank();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && message.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(12, 8, 508, 232, 0xEB141712);
        g.fill(12, 8, 508, 11, 0xFF8C3D2E);
        g.fill(12, 229, 508, 232, 0xFF4C542E);
        MindFormText.wrapped(g, font, title, 24, 20, 470, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, Component.literal(name + " · " + mind.toString().substring(0, 8)), 24, 44,
                470, 20, 0xFFD98B73, true, mouseX, mouseY);
        MindFormText.wrapped(g, font, tr("scope", mention.strip()), 24, 70, 470, 24, 0xFF9DA57A, false,
                mouseX, mouseY);
        MindFormText.wrapped(g, font, tr(status), 24, 132, 470, 40, 0xFFBFC58F, false, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override public boolean isPauseScreen() { return false; }
}
