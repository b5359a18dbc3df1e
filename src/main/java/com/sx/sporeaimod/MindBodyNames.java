/*
 * Pure naming rules for a mind. Automatic names are a form label and the four-character short id,
 * "心智-AB12" for the core and "心智娘-AB12" for the humanoid body; any other name was chosen by
 * someone and is never rewritten. The form labels alone stand in for a name wherever identity
 * details are hidden.
 */
package com.sx.sporeaimod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MindBodyNames {
    private static final String CORE_LABEL = "心智";
    private static final String HUMAN_LABEL = "心智娘";
    private static final Pattern AUTOMATIC =
            Pattern.compile("(" + HUMAN_LABEL + "|" + CORE_LABEL + ")-([0-9A-F]{4})");

    private MindBodyNames() {}

    /**
     * Name given when the first humanoid body forms: the mind's own default name becomes its
     * humanoid form ("心智-AB12" gives "心智娘-AB12"), a blank name counts as the default, and
     * any other name is kept.
     */
    public static String initialName(String name, String defaultName) {
        String current = name == null || name.isBlank() ? defaultName : name.trim();
        if (current == null || !current.equals(defaultName)) return current;
        String id = automaticId(current);
        return id == null ? current : HUMAN_LABEL + "-" + id;
    }

    /**
     * Brings an automatic name in line with the initial-name flag: with it set the humanoid label
     * is used, without it the core label, so a humanoid name stored before the flag existed goes
     * back to the core name until the initial form assigns it again. Player names and other
     * names pass through unchanged.
     */
    public static String migrateLegacyName(String name, boolean initialAssigned, boolean playerNamed) {
        if (name == null || playerNamed) return name;
        String id = automaticId(name);
        if (id == null) return name;
        return (initialAssigned ? HUMAN_LABEL : CORE_LABEL) + "-" + id;
    }

    /**
     * Hidden identity shows only the form label. Otherwise an automatic name (or the default,
     * for a blank name) is shown with the label of the current form, and a chosen name as is.
     */
    public static String contextualName(
            String custom, String defaultName, boolean humanForm, boolean showIdentity) {
        String label = humanForm ? HUMAN_LABEL : CORE_LABEL;
        if (!showIdentity) return label;
        String name = custom == null || custom.isBlank() ? defaultName : custom.trim();
        if (name == null || name.isBlank()) return label;
        String id = automaticId(name);
        return id == null ? name : label + "-" + id;
    }

    /** The short id of an automatic name, or null for any other name. */
    private static String automaticId(String name) {
        Matcher matcher = AUTOMATIC.matcher(name);
        return matcher.matches() ? matcher.group(2) : null;
    }
}
