// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft): keeps literal text or key+args(+fallback), siblings and style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    /** Literal text, or null for a translatable component. */
    public String getText() { return text; }
    /** Translation key, or null for a literal component. */
    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style == null ? Style.EMPTY : style;
        return this;
    }

    public MutableComponent withStyle(Style newStyle) { return setStyle(newStyle.applyTo(style)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public MutableComponent plainCopy() { return new MutableComponent(text, key, fallback, args); }

    /** This component's own text, without siblings. */
    public String getContentsString() {
        if (key == null) return text;
        Language language = Language.getInstance();
        String pattern = language.has(key) ? language.getOrDefault(key) : fallback;
        if (pattern != null) return format(pattern);
        // With no translation and no fallback, Minecraft shows just the key, without the bracketed
        // argument list built below.
        if (args.length == 0) return key;
        StringBuilder out = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) out.append(i == 0 ? "" : ", ").append(render(args[i]));
        return out.append(']').toString();
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                // A missing argument leaves a literal %s here; Minecraft instead shows the whole
                // pattern as plain text when an index is out of range.
                out.append(next < args.length ? render(args[next]) : "%s");
                next++;
                i++;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(index >= 0 && index < args.length ? render(args[index]) : pattern.substring(i, j + 2));
                    i = j + 1;
                } else {
                    // Minecraft rejects a percent followed by a letter other than s and shows the
                    // whole pattern as plain text; here only the percent is copied.
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private static String render(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(getContentsString());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Objects.equals(fallback, m.fallback) && Arrays.equals(args, m.args)
                && siblings.equals(m.siblings) && style.equals(m.style);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, fallback, Arrays.hashCode(args), siblings, style); }

    /**
     * Gives the rendered text; Minecraft's toString describes the contents, style and siblings
     * instead.
     */
    @Override
    public String toString() { return getString(); }
}
