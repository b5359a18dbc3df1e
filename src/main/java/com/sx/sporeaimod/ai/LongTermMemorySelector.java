/*
 * Picks the long-term memories a request shows, so the prompt carries what matters now instead of
 * every memory. Memories marked 绝不遗忘 are always taken first. The rest are scored by the words
 * they share with the player's text (weight 3), the event lines (2) and the recent conversation
 * (1); Latin words count whole and Chinese text by pairs of characters, leaving out the 【】
 * markers of event lines and words nearly every memory holds (玩家, 心智). The best scores fill the
 * limit, the newer memory first on equal scores. Dialogue and meta requests then top up with the
 * newest remaining memories; action requests take only relevant ones. The result keeps the
 * memories' own order.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LongTermMemorySelector {
    static final String PINNED_MARK = "绝不遗忘";
    private static final Set<String> COMMON = Set.of("玩家", "心智", "一个", "这个", "那个", "我们", "你的", "我的");

    private LongTermMemorySelector() {
    }

    public static List<String> select(List<String> memories, String playerText, List<String> eventDescriptions,
                                      String conversationPrompt, AIRequestRoute route, int limit) {
        if (memories == null || memories.isEmpty() || limit <= 0) return List.of();
        Set<String> player = tokens(playerText);
        Set<String> events = tokens(eventDescriptions == null ? "" : String.join("\n", eventDescriptions));
        Set<String> conversation = tokens(conversationPrompt);

        List<Integer> chosen = new ArrayList<>();
        List<int[]> scored = new ArrayList<>();
        for (int i = 0; i < memories.size(); i++) {
            String memory = memories.get(i);
            if (memory == null || memory.isBlank()) continue;
            if (memory.contains(PINNED_MARK)) {
                if (chosen.size() < limit) chosen.add(i);
                continue;
            }
            Set<String> words = tokens(memory);
            int score = 3 * shared(words, player) + 2 * shared(words, events) + shared(words, conversation);
            scored.add(new int[]{i, score});
        }
        scored.sort(Comparator.<int[]>comparingInt(entry -> entry[1]).reversed()
                .thenComparing(Comparator.<int[]>comparingInt(entry -> entry[0]).reversed()));
        for (int[] entry : scored) {
            if (chosen.size() >= limit || entry[1] <= 0) break;
            chosen.add(entry[0]);
        }
        if (route != AIRequestRoute.ACTION) {
            for (int i = memories.size() - 1; i >= 0 && chosen.size() < limit; i--) {
                String memory = memories.get(i);
                if (memory != null && !memory.isBlank() && !chosen.contains(i)) chosen.add(i);
            }
        }
        return chosen.stream().sorted().map(memories::get).toList();
    }

    private static int shared(Set<String> words, Set<String> other) {
        int count = 0;
        for (String word : words) if (other.contains(word)) count++;
        return count;
    }

    /** Latin words of two or more letters or digits, and each uncommon pair of adjacent Chinese characters. */
    static Set<String> tokens(String text) {
        Set<String> tokens = new HashSet<>();
        if (text == null || text.isEmpty()) return tokens;
        String lower = text.toLowerCase(Locale.ROOT).replaceAll("【[^】]*】", " ");
        StringBuilder word = new StringBuilder();
        for (int i = 0; i <= lower.length(); i++) {
            char c = i < lower.length() ? lower.charAt(i) : ' ';
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                word.append(c);
                continue;
            }
            if (word.length() >= 2) tokens.add(word.toString());
            word.setLength(0);
            if (isHan(c) && i + 1 < lower.length() && isHan(lower.charAt(i + 1))) {
                String pair = lower.substring(i, i + 2);
                if (!COMMON.contains(pair)) tokens.add(pair);
            }
        }
        return tokens;
    }

    private static boolean isHan(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }
}
