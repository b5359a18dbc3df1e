/*
 * Cuts from a dialogue prompt the part a speech rewrite needs to stay in character: the persona
 * opening (up to the first section header), the mind's identity section, the current player chat
 * line and the tail of the recent conversation. Sections are the blocks opened by lines of the
 * form "========== title ==========". Each part is bounded and the whole block is capped, so a
 * rewrite stays a small request. A prompt with none of these parts yields its own tail instead.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayList;
import java.util.List;

public final class MindSpeechRewriteContext {
    static final String HEADER = "【改写参考上下文】";
    private static final int PERSONA_CHARS = 400;
    private static final int CONVERSATION_LINES = 12;
    private static final int MAX_CHARS = 1600;
    private static final int FALLBACK_CHARS = 600;

    private MindSpeechRewriteContext() {
    }

    public static String extract(String originalPrompt) {
        if (originalPrompt == null || originalPrompt.isBlank()) return HEADER;
        List<String> lines = originalPrompt.lines().toList();
        List<String> parts = new ArrayList<>();
        StringBuilder persona = new StringBuilder();
        int index = 0;
        while (index < lines.size() && !isSectionHeader(lines.get(index))) {
            persona.append(lines.get(index)).append('\n');
            index++;
        }
        String opening = persona.toString().strip();
        if (!opening.isEmpty()) parts.add(cut(opening, PERSONA_CHARS));
        List<String> chatLines = new ArrayList<>();
        String conversation = "";
        while (index < lines.size()) {
            String title = lines.get(index);
            List<String> body = new ArrayList<>();
            index++;
            while (index < lines.size() && !isSectionHeader(lines.get(index))) {
                body.add(lines.get(index));
                index++;
            }
            if (title.contains("身份")) {
                parts.add(title.strip() + "\n" + String.join("\n", nonBlank(body)));
            } else if (title.contains("最近对话")) {
                List<String> turns = nonBlank(body);
                List<String> tail = turns.subList(Math.max(0, turns.size() - CONVERSATION_LINES), turns.size());
                conversation = title.strip() + "\n" + String.join("\n", tail);
            }
            for (String line : body) {
                if (line.contains(WishIntentGuard.PLAYER_CHAT_MARKER)) chatLines.add(line.strip());
            }
        }
        if (!chatLines.isEmpty()) parts.add("当前玩家发言：\n" + String.join("\n", chatLines));
        if (parts.isEmpty() && chatLines.isEmpty() && conversation.isEmpty()) {
            String whole = originalPrompt.strip();
            return HEADER + "\n" + whole.substring(Math.max(0, whole.length() - FALLBACK_CHARS));
        }
        String head = cut(HEADER + "\n" + String.join("\n\n", parts), MAX_CHARS);
        // The conversation goes last and gives up its oldest turns first when the block is full.
        int room = MAX_CHARS - head.length() - 2;
        if (conversation.isEmpty() || room <= 0) return head;
        String turns = conversation.length() <= room ? conversation
                : "…" + conversation.substring(conversation.length() - room + 1);
        return head + "\n\n" + turns;
    }

    private static boolean isSectionHeader(String line) {
        String trimmed = line.strip();
        return trimmed.startsWith("==========") && trimmed.length() > 20;
    }

    private static List<String> nonBlank(List<String> lines) {
        return lines.stream().filter(line -> !line.isBlank()).map(String::strip).toList();
    }

    private static String cut(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }
}
