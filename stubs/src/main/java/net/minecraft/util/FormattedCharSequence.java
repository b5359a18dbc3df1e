// Stand-in for net.minecraft.util.FormattedCharSequence (Minecraft): one line of text ready to draw; its plain text is getString() (= toString()).
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new Plain("");

    /** The plain text; by default toString(), which every stand-in sequence returns its text from. */
    default String getString() { return toString(); }

    static FormattedCharSequence forward(String text, Style style) { return new Plain(text); }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        StringBuilder out = new StringBuilder();
        for (FormattedCharSequence part : parts) out.append(part.getString());
        return new Plain(out.toString());
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }

    record Plain(String text) implements FormattedCharSequence {
        @Override
        public String toString() { return text; }
    }
}
