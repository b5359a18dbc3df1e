/*
 * Marks a prompt whose event already states the current multi-mind relation change in compact
 * form. Such a prompt carries the fact it is about, so the AI client does not append the cached
 * relation facts a second time. compact builds the marked line from one event text: whitespace
 * runs become single spaces and the text is cut to a fixed length.
 */
package com.sx.sporeaimod;

public final class MindRelationEventPrompt {
    public static final String CURRENT_EVENT_MARKER = "【当前多心智关系事件】";
    static final int MAX_EVENT_CHARS = 240;

    private MindRelationEventPrompt() {
    }

    /** Empty for a blank event, so no empty marker is ever written. */
    public static String compact(String eventText) {
        String text = eventText == null ? "" : eventText.strip().replaceAll("\\s+", " ");
        if (text.isEmpty()) return "";
        if (text.length() > MAX_EVENT_CHARS) text = text.substring(0, MAX_EVENT_CHARS) + "…";
        return CURRENT_EVENT_MARKER + text;
    }

    /** True when the prompt holds the marker followed by event text on the same line. */
    public static boolean hasCompactCurrentEvent(String prompt) {
        if (prompt == null) return false;
        int at = prompt.indexOf(CURRENT_EVENT_MARKER);
        while (at >= 0) {
            int start = at + CURRENT_EVENT_MARKER.length();
            int end = prompt.indexOf('\n', start);
            if (!prompt.substring(start, end < 0 ? prompt.length() : end).isBlank()) return true;
            at = prompt.indexOf(CURRENT_EVENT_MARKER, start);
        }
        return false;
    }
}
