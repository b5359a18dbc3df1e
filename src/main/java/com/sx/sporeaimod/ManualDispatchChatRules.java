/*
 * Reads a dispatch order typed in chat. A line starts with a dispatch word ("dispatch", "派兵",
 * "派遣", "出兵", optionally after '!' or '/'); a cancel word right after it, or a cancel word
 * followed by a dispatch word, cancels. Otherwise the details follow in the /dispatch order:
 * an optional mode ("new"/"新", default "existing"/"现有"), the unit count (1..256, a unit word
 * such as 只 may follow the digits), three block coordinates and the target's name. A dispatch line
 * whose details are missing or out of range is INCOMPLETE; the details alone (for a follow-up
 * line) are read by details. Every other line is NONE.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ManualDispatchChatRules {
    private static final List<String> DISPATCH_WORDS = List.of("dispatch", "派兵", "派遣", "出兵");
    private static final List<String> CANCEL_WORDS = List.of("cancel", "stop", "取消", "撤回", "召回");
    private static final Set<String> NEW_WORDS = Set.of("new", "新", "新建", "新的");
    private static final Set<String> EXISTING_WORDS = Set.of("existing", "现有", "已有", "现成");
    private static final Set<String> TARGET_WORDS = Set.of("target", "attack", "at", "to", "攻击", "打", "目标");

    private ManualDispatchChatRules() {
    }

    public enum Kind {
        NONE,
        CANCEL,
        ORDER,
        INCOMPLETE
    }

    /** The order's fields are set only for ORDER. */
    public record Result(Kind kind, String mode, int count, int x, int y, int z, String target) {
        static Result of(Kind kind) {
            return new Result(kind, "", 0, 0, 0, 0, "");
        }
    }

    public static Result parse(String message) {
        if (message == null) return Result.of(Kind.NONE);
        String text = message.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("!") || text.startsWith("/")) text = text.substring(1).trim();
        String cancel = leading(text, CANCEL_WORDS);
        if (cancel != null && leading(text.substring(cancel.length()).trim(), DISPATCH_WORDS) != null) {
            return Result.of(Kind.CANCEL);
        }
        String word = leading(text, DISPATCH_WORDS);
        if (word == null) return Result.of(Kind.NONE);
        String rest = text.substring(word.length()).trim();
        if (leading(rest, CANCEL_WORDS) != null) return Result.of(Kind.CANCEL);
        Result order = order(rest);
        return order != null ? order : Result.of(Kind.INCOMPLETE);
    }

    /** A line holding only the details: ORDER when complete, INCOMPLETE when it starts like them, else NONE. */
    public static Result details(String text) {
        if (text == null) return Result.of(Kind.NONE);
        String clean = text.trim().toLowerCase(Locale.ROOT);
        Result order = order(clean);
        if (order != null) return order;
        List<String> tokens = tokens(clean);
        boolean looksLikeDetails = !tokens.isEmpty()
                && (NEW_WORDS.contains(tokens.getFirst()) || EXISTING_WORDS.contains(tokens.getFirst())
                || leadingNumber(tokens.getFirst()) != null);
        return Result.of(looksLikeDetails ? Kind.INCOMPLETE : Kind.NONE);
    }

    private static Result order(String details) {
        List<String> tokens = tokens(details);
        int index = 0;
        String mode = "existing";
        if (index < tokens.size() && NEW_WORDS.contains(tokens.get(index))) {
            mode = "new";
            index++;
        } else if (index < tokens.size() && EXISTING_WORDS.contains(tokens.get(index))) {
            index++;
        }
        if (index + 4 > tokens.size()) return null;
        Integer count = leadingNumber(tokens.get(index++));
        if (count == null || count < 1 || count > 256) return null;
        int[] position = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                position[i] = Integer.parseInt(tokens.get(index++));
            } catch (NumberFormatException notCoordinate) {
                return null;
            }
        }
        if (index < tokens.size() && TARGET_WORDS.contains(tokens.get(index))) index++;
        String target = String.join(" ", tokens.subList(index, tokens.size())).trim();
        if (target.isEmpty()) return null;
        return new Result(Kind.ORDER, mode, count, position[0], position[1], position[2], target);
    }

    private static List<String> tokens(String text) {
        String spaced = text.replace(',', ' ').replace('，', ' ').trim();
        return spaced.isEmpty() ? List.of() : new ArrayList<>(Arrays.asList(spaced.split("\\s+")));
    }

    /** The digits a token starts with, when a non-digit tail (a unit word) or nothing follows. */
    private static Integer leadingNumber(String token) {
        int end = 0;
        while (end < token.length() && Character.isDigit(token.charAt(end))) end++;
        if (end == 0 || end > 6) return null;
        return Integer.parseInt(token.substring(0, end));
    }

    private static String leading(String text, List<String> words) {
        for (String word : words) {
            if (!text.startsWith(word)) continue;
            // An ASCII word must end at a word boundary, so "dispatcher" is not "dispatch".
            boolean ascii = word.chars().allMatch(c -> c < 128);
            if (ascii && text.length() > word.length() && Character.isLetterOrDigit(text.charAt(word.length()))) continue;
            return word;
        }
        return null;
    }
}
