// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft): a one-line text field with cursor, max length, filter and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xe0e0e0;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursorPos = value.length();
            changed(text);
        }
    }

    private void changed(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, value.length());
            changed(value);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /**
     * The select flag is ignored because this stub keeps no selection; Minecraft's EditBox extends
     * or clears a highlighted range.
     */
    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
    }

    public void moveCursorToStart(boolean select) {
        cursorPos = 0;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    /** Inserts at the cursor (control characters and the section sign dropped), cut to maxLength, if the filter accepts the result. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= ' ' && c != 127 && c != '\u00a7') {
                clean.append(c);
            }
        }
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (filter.test(next)) {
            value = next;
            cursorPos += add.length();
            changed(value);
        }
    }

    /** Deletes count characters after the cursor (or before it when count is negative). */
    public void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (filter.test(next)) {
            value = next;
            cursorPos = from;
            changed(value);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            insertText(String.valueOf(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only Backspace, Delete, Left, Right, Home and End are handled, with no Shift selection,
        // Ctrl word moves or clipboard shortcuts as in Minecraft's EditBox.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 263 -> setCursorPosition(cursorPos - 1);
            case 268 -> moveCursorToStart(false);
            case 269 -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Assumes every character is Font.CHAR_WIDTH wide and ignores scrolling, whereas
        // Minecraft's EditBox measures the real glyph widths from its display offset.
        cursorPos = Math.max(0, Math.min(value.length(), (int) (mouseX - getX() - 4) / Font.CHAR_WIDTH));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the text or hint, without the frame, cursor, selection or scrolling that
        // Minecraft's EditBox draws.
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, tx, ty, 0x707070, true);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), tx, ty, editable ? textColor : 0x707070, true);
        }
    }
}
