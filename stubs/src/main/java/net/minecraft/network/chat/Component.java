// Stand-in for net.minecraft.network.chat.Component (Minecraft): chat text (literal or translatable) with style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** Literal text, or the translation (args filled in), or "key[arg1, arg2]" when none; then the siblings. */
    @Override
    String getString();

    MutableComponent copy();

    MutableComponent plainCopy();

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent empty() { return new MutableComponent("", null, null, new Object[0]); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
