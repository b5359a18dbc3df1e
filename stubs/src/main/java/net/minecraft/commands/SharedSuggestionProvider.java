// Stand-in for net.minecraft.commands.SharedSuggestionProvider (Minecraft): helpers that suggest ids matching the typed text.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** Suggests each id whose full form, or (for minecraft ids) whose path, starts with the typed text. */
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (ResourceLocation id : ids) {
            if (id == null) continue;
            if (id.toString().startsWith(typed)
                    || id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) && id.getPath().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> options, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String option : options) if (option.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) builder.suggest(option);
        return builder.buildFuture();
    }
}
