// Stand-in for com.mojang.brigadier.suggestion.Suggestions (Brigadier): the suggested completions, as plain text.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<String> list;

    /**
     * Plain strings without Brigadier's text range, in the given order.
     */
    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    @Override
    public String toString() { return "Suggestions" + list; }
}
