/*
 * The multi-mind relation facts each mind's prompts carry, rendered once on the server thread and
 * read by model requests on any thread. render turns a mind's relation records into short fact
 * lines (conflict, truce with its remaining seconds, neutral pairs left out); refresh stores that
 * text, put stores text built elsewhere. get never returns null: an unknown mind, a null id or a
 * mind with no notable relation reads as empty text, which the AI client then leaves out.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class MindRelationContextCache {
    /** Keeps one mind's facts to a few prompt lines. */
    static final int MAX_CHARS = 1200;
    private static final Map<UUID, String> FACTS = new ConcurrentHashMap<>();

    private MindRelationContextCache() {
    }

    public static String get(UUID mindId) {
        if (mindId == null) return "";
        return FACTS.getOrDefault(mindId, "");
    }

    /** Blank text removes the entry; longer text is cut at the cap. */
    public static void put(UUID mindId, String facts) {
        if (mindId == null) return;
        String text = facts == null ? "" : facts.strip();
        if (text.isEmpty()) {
            FACTS.remove(mindId);
        } else {
            FACTS.put(mindId, text.length() <= MAX_CHARS ? text : text.substring(0, MAX_CHARS) + "…");
        }
    }

    public static void refresh(UUID mindId, Iterable<MindRelationRecord> relations,
                               Function<UUID, String> names, long now) {
        put(mindId, render(mindId, relations, names, now));
    }

    /**
     * One line per CONFLICT or TRUCE pair that involves the mind, in the order given. A truce
     * whose end tick has passed is left out; at 20 ticks a second, a truce ending 1200 ticks from
     * now shows 60 seconds.
     */
    public static String render(UUID mindId, Iterable<MindRelationRecord> relations,
                                Function<UUID, String> names, long now) {
        if (mindId == null || relations == null) return "";
        StringBuilder text = new StringBuilder();
        for (MindRelationRecord relation : relations) {
            if (relation == null || relation.state() == null
                    || relation.state() == MindRelationState.NEUTRAL) continue;
            UUID other = mindId.equals(relation.firstMindId()) ? relation.secondMindId()
                    : mindId.equals(relation.secondMindId()) ? relation.firstMindId() : null;
            if (other == null || other.equals(mindId)) continue;
            String name = names == null ? null : names.apply(other);
            String label = "心智「" + (name == null || name.isBlank() ? other.toString().substring(0, 8) : name)
                    + "」";
            if (relation.state() == MindRelationState.CONFLICT) {
                text.append("- 你与").append(label).append("处于冲突状态：它的单位与核心是敌对目标。\n");
            } else if (relation.truceUntil() > now) {
                long seconds = (relation.truceUntil() - now + 19) / 20;
                text.append("- 你与").append(label).append("处于停战状态，约剩 ").append(seconds)
                        .append(" 秒；停战期间不得攻击它。\n");
            }
        }
        return text.toString().strip();
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) FACTS.remove(mindId);
    }

    public static void clearAll() {
        FACTS.clear();
    }
}
