// Stand-in for net.minecraft.locale.Language (Minecraft): the translation table; the host injects lang entries into it.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static Language getInstance() { return INSTANCE; }

    /** Stand-in: adds (or replaces) translations, e.g. from assets/<modid>/lang/en_us.json. */
    public static void inject(Map<String, String> translations) { INSTANCE.entries.putAll(translations); }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String defaultValue) { return entries.getOrDefault(key, defaultValue); }
    public boolean has(String key) { return entries.containsKey(key); }
    public boolean isDefaultRightToLeft() { return false; }

    /**
     * Flattens the text to a plain string with an empty style, so per-part styles are lost;
     * Minecraft's default language keeps each part's style.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}
