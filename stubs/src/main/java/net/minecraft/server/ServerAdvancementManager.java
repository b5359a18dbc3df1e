// Stand-in for net.minecraft.server.ServerAdvancementManager (Minecraft): the loaded advancements by id (the host registers them).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * The game loads advancements from data packs on reload, but here only holders passed to
     * register exist.
     */
    public void register(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return Collections.unmodifiableCollection(advancements.values()); }
}
