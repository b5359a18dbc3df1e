// Stand-in for net.minecraft.advancements.Advancement (Minecraft): an advancement's parent and criterion names (all required).
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, List<String> criteria) {
    public Advancement {
        criteria = List.copyOf(criteria);
    }
}
