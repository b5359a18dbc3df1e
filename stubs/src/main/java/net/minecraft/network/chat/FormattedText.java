// Stand-in for net.minecraft.network.chat.FormattedText (Minecraft): text readable as a plain string (getString(); plain ones also via toString()).
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = new Plain("");

    String getString();

    static FormattedText of(String text) { return new Plain(text); }

    static FormattedText of(String text, Style style) { return new Plain(text); }

    static FormattedText composite(FormattedText... parts) {
        StringBuilder out = new StringBuilder();
        for (FormattedText part : parts) out.append(part.getString());
        return new Plain(out.toString());
    }

    record Plain(String text) implements FormattedText {
        @Override
        public String getString() { return text; }

        @Override
        public String toString() { return text; }
    }
}
