/*
 * Chooses the memory lines a prompt gets when compacted claims exist. The selected long-term
 * memories and the cached claims compete on one relevance score against the player's text: the
 * share of query terms (words, or character pairs for CJK text) found in the line after NFKC and
 * lower-casing. Originals win ties and keep their order; claims are written with their category
 * and speaker so an uncertain or one-sided claim is not read as settled fact. Free slots go to the
 * newest claims when nothing scores.
 */
package com.sx.sporeaimod;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MindCompactionRecall {
    /** level is 1 for raw summaries and the merge level above; sourceHint labels where it came from. */
    public record Candidate(MindCompactionSummary.Claim claim, int level, String sourceHint) {
    }

    private record Scored(String line, double score, boolean original, int order) {
    }

    private MindCompactionRecall() {
    }

    public static List<String> selectCandidates(List<String> originals, List<Candidate> candidates, String query, int limit) {
        if (limit <= 0) return List.of();
        Set<String> terms = terms(query == null ? "" : query);
        List<Scored> pool = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        int order = 0;
        for (String original : originals) {
            if (seen.add(original)) pool.add(new Scored(original, score(terms, original), true, order++));
        }
        for (Candidate candidate : candidates) {
            String text = candidate.claim().text();
            if (seen.contains(text)) continue;
            String line = "[" + candidate.claim().category() + "/" + candidate.claim().speaker() + "] " + text;
            if (seen.add(line)) pool.add(new Scored(line, score(terms, text), false, order++));
        }
        List<Scored> ranked = new ArrayList<>(pool);
        ranked.sort(Comparator.comparingDouble(Scored::score).reversed()
                .thenComparing(Scored::original, Comparator.reverseOrder())
                .thenComparingInt(Scored::order));
        List<Scored> chosen = new ArrayList<>(ranked.subList(0, Math.min(limit, ranked.size())));
        // Shown in the order they came: originals as selected, then claims newest first.
        chosen.sort(Comparator.comparingInt(Scored::order));
        return chosen.stream().map(Scored::line).toList();
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    private static boolean cjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }

    /** Words of two or more letters or digits; CJK runs become overlapping character pairs. */
    static Set<String> terms(String text) {
        Set<String> terms = new LinkedHashSet<>();
        int[] points = fold(text).codePoints().toArray();
        int i = 0;
        while (i < points.length) {
            if (!Character.isLetterOrDigit(points[i])) { i++; continue; }
            boolean east = cjk(points[i]);
            int start = i;
            while (i < points.length && Character.isLetterOrDigit(points[i]) && cjk(points[i]) == east) i++;
            if (east) {
                if (i - start == 1) terms.add(new String(points, start, 1));
                for (int j = start; j + 1 < i; j++) terms.add(new String(points, j, 2));
            } else if (i - start >= 2) {
                terms.add(new String(points, start, i - start));
            }
        }
        return terms;
    }

    private static double score(Set<String> terms, String line) {
        if (terms.isEmpty()) return 0;
        String folded = fold(line);
        int hits = 0;
        for (String term : terms) if (folded.contains(term)) hits++;
        return (double) hits / terms.size();
    }
}
