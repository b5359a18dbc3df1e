/*
 * Keeps each mind's core among the war theater's territory nodes.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class WarTerritoryService {
    private WarTerritoryService() {
    }

    /**
     * Makes the body the mind's active core node, at its current place. The core node keeps its id
     * across bodies, so what the theater keys by node stays with the mind.
     */
    public static void registerCore(Entity core, UUID mindId, long gameTime) {
        if (core == null || mindId == null || !(core.level() instanceof ServerLevel level)) return;
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        TerritoryNodeRecord current = data.coreNode(mindId);
        data.putTerritoryNode(new TerritoryNodeRecord(current != null ? current.nodeId() : UUID.randomUUID(),
                mindId, level.dimension().location().toString(), core.blockPosition(), core.getUUID(), true,
                gameTime));
    }

    /**
     * The mind's core node stops counting as held (its core is lost), keeping its id and place
     * for the next registerCore; stamped gameTime. Nothing changes without an active core node.
     */
    public static void deactivateCore(ServerLevel level, UUID mindId, long gameTime) {
        if (level == null || mindId == null) return;
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        TerritoryNodeRecord core = data.coreNode(mindId);
        if (core == null || !core.active()) return;
        data.putTerritoryNode(new TerritoryNodeRecord(core.nodeId(), mindId, core.dimension(), core.pos(),
                core.coreEntityId(), false, gameTime));
    }
}
