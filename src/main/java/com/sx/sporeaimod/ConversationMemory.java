/*
 * The recent turns between one mind and one player, oldest first. A player turn has the speaker
 * PLAYER and a mind turn HIVE, the names the saved memory tag, the dialogue journal and the memory
 * screen use. Only the newest MAX_TURNS are kept; the prompt shows the newest PROMPT_TURNS of them.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public final class ConversationMemory {
    public static final String PLAYER = "PLAYER";
    public static final String HIVE = "HIVE";
    static final int MAX_TURNS = 20;
    static final int PROMPT_TURNS = 12;
    /** Longer messages are cut in the prompt, not in memory. */
    static final int PROMPT_MESSAGE_CHARS = 300;

    public record Turn(String speaker, String message) {
        public Turn {
            speaker = speaker == null ? "" : speaker;
            message = message == null ? "" : message;
        }
    }

    private final Deque<Turn> turns = new ArrayDeque<>();

    /** The live turn list, oldest first. */
    public Deque<Turn> getTurns() {
        return turns;
    }

    /** Puts back a saved turn exactly as stored. */
    public void restoreTurn(String speaker, String message) {
        add(new Turn(speaker, message));
    }

    public void addPlayer(String message) {
        add(new Turn(PLAYER, message == null ? "" : message.trim()));
    }

    public void addHive(String message) {
        add(new Turn(HIVE, message == null ? "" : message.trim()));
    }

    public void clear() {
        turns.clear();
    }

    /** Drops every turn the mind spoke, so a changed personality does not echo its old voice. */
    public void discardHiveExpressionHistory() {
        turns.removeIf(turn -> !PLAYER.equals(turn.speaker()));
    }

    /** One line per turn, the mind's turns labelled with selfName. */
    public String toPrompt(String selfName) {
        if (turns.isEmpty()) return "（暂无对话）\n";
        StringBuilder text = new StringBuilder();
        int skip = Math.max(0, turns.size() - PROMPT_TURNS);
        Iterator<Turn> iterator = turns.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            Turn turn = iterator.next();
            if (i < skip) continue;
            String message = turn.message();
            if (message.length() > PROMPT_MESSAGE_CHARS) message = message.substring(0, PROMPT_MESSAGE_CHARS) + "…";
            text.append(PLAYER.equals(turn.speaker()) ? "玩家" : selfName).append("：").append(message).append('\n');
        }
        return text.toString();
    }

    private void add(Turn turn) {
        turns.addLast(turn);
        while (turns.size() > MAX_TURNS) turns.removeFirst();
    }
}
