// Stand-in for net.minecraft.advancements.AdvancementHolder (Minecraft): an advancement with its id.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
    /** Stand-in: an advancement with no parent whose criteria are all required. */
    public static AdvancementHolder of(ResourceLocation id, Collection<String> criteria) {
        return new AdvancementHolder(id, new Advancement(Optional.empty(), List.copyOf(criteria)));
    }

    @Override
    public boolean equals(Object o) { return o instanceof AdvancementHolder h && id.equals(h.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id.toString(); }
}
