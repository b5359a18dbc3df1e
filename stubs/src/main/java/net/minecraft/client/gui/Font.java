// Stand-in for net.minecraft.client.gui.Font (Minecraft): fixed metrics (6 px a char, 9 px a line) and word wrapping of plain text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public static String plain(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    public static String plain(FormattedCharSequence seq) {
        return seq == null ? "" : seq.getString();
    }

    public int width(String text) {
        // Every code point counts 6 px, formatting codes included; Minecraft measures each glyph
        // and gives formatting codes no width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public int width(FormattedCharSequence seq) {
        return width(plain(seq));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Styles are dropped and each line comes back as plain text, unlike Minecraft, which keeps
        // them.
        for (String line : wrap(plain(text), maxWidth)) {
            out.add(new FormattedCharSequence.Plain(line));
        }
        return out;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return wrap(text, maxWidth).size() * lineHeight;
    }

    /** Splits at newlines, then fills each line word by word; a word longer than a line is cut. */
    public static List<String> wrap(String text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    lines.add(line.toString());
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                while (word.length() > max) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, max));
                    word = word.substring(max);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
