/*
 * Answers client progress requests on the server. receive throttles each player, then snapshot
 * gathers facts from HiveWorldData and MultiMindWorldData for the player's active mind and sends
 * them back. For state 3 it also searches every level for the cocoon entity. Failing that, it
 * checks whether the cocoon's last known position is loaded well enough to declare it missing. The
 * client turns the facts into a stage through MetamorphosisProgressRules.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class MetamorphosisProgressServer {
    private MetamorphosisProgressServer() {}

    /**
     * Holds the overworld game time of each player's last answered request. Weak keys let an entry
     * vanish once nothing else holds that player object.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();

    public static void receive(ServerPlayer player, MetamorphosisProgressPayloads.Request request) {
        long now = player.server.overworld().getGameTime();
        Long last = LAST_REQUEST.get(player);
        // At most one reply per player every 20 ticks.
        if (last != null && now >= last && now - last < 20) return;
        LAST_REQUEST.put(player, now);
        MetamorphosisProgressPayloads.reply(player, snapshot(player, request.request()));
    }

    public static MetamorphosisProgressPayloads.Snapshot snapshot(ServerPlayer player, UUID request) {
        MinecraftServer server = player.server;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        UUID mind = data.getActiveMind(player.getUUID());
        // A disconnected player, no active mind, an unknown, archived or permanently dead mind all
        // yield a placeholder with available false, so view always shows "unavailable". Enabled
        // and the required affection still come from config.
        if (multi.isPlayerDisconnected(player.getUUID()) || mind == null || !data.getKnownMindIds().contains(mind)
                || multi.isArchived(mind) || data.isPermanentlyDead(mind)) {
            return new MetamorphosisProgressPayloads.Snapshot(request, "", "", new MetamorphosisProgressRules.Facts(
                    0, HiveConfig.ENABLE_METAMORPHOSIS.get(), false, false, false, false, false, 0,
                    HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get(), server.overworld().getGameTime(), -1,
                    MetamorphosisProgressRules.Cocoon.UNLOADED));
        }

        // now starts as overworld time but is replaced by the time of the level holding the
        // cocoon, or its last known position. That way the countdown uses that level's game time.
        long now = server.overworld().getGameTime();
        // UNLOADED stays for every state but 3. It also stays when the cocoon can neither be found
        // nor have its position confirmed as loaded.
        MetamorphosisProgressRules.Cocoon cocoon = MetamorphosisProgressRules.Cocoon.UNLOADED;
        if (data.getMetaState(mind) == 3) {
            Entity entity = null;
            UUID id = data.getCocoonEntityId(mind);
            // The search stops at the first level that has an entity with this id.
            if (id != null) for (ServerLevel level : server.getAllLevels()) {
                entity = level.getEntity(id);
                if (entity != null) break;
            }
            if (entity != null) {
                now = entity.level().getGameTime();
                // An entity whose mind id differs is FOREIGN whether alive or not. A matching one
                // is LIVING while alive and MISSING once dead.
                cocoon = !mind.equals(MindIdentityManager.peekMindId(entity))
                        ? MetamorphosisProgressRules.Cocoon.FOREIGN
                        : entity.isAlive() ? MetamorphosisProgressRules.Cocoon.LIVING
                        : MetamorphosisProgressRules.Cocoon.MISSING;
            } else {
                HiveWorldData.MindLocation where = data.getLastKnownMindLocation(mind);
                ResourceLocation dim = where == null ? null : ResourceLocation.tryParse(where.dimension());
                ServerLevel level = dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
                // A missing location, an unparsable dimension or an unknown level leaves the
                // cocoon UNLOADED.
                if (level != null) {
                    now = level.getGameTime();
                    BlockPos pos = new BlockPos(where.x(), where.y(), where.z());
                    if (MetamorphosisProgressRules.canConfirmMissingCocoon(level.hasChunkAt(pos),
                            level.areEntitiesLoaded(new ChunkPos(pos).toLong()), level.isPositionEntityTicking(pos))) {
                        cocoon = MetamorphosisProgressRules.Cocoon.MISSING;
                    }
                }
            }
        }
        String name = data.getMindName(mind);
        // Trims to the 128-character cap that Snapshot.write enforces, so an overlong name cannot
        // make the send throw.
        if (name.length() > 128) name = name.substring(0, 128);
        // available is true on this path. Affection is stored per mind and player, with
        // INITIAL_AFFECTION as the fallback when nothing is stored.
        return new MetamorphosisProgressPayloads.Snapshot(request, mind.toString(), name,
                new MetamorphosisProgressRules.Facts(data.getMetaState(mind), HiveConfig.ENABLE_METAMORPHOSIS.get(),
                        true, data.hasSacrificedTotem(mind), data.hasSacrificedStar(mind),
                        data.hasSacrificedDragonEgg(mind), data.hasRescued(mind),
                        data.getStoredAffection(mind, player.getUUID(), HiveConfig.INITIAL_AFFECTION.get()),
                        HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get(), now, data.getCocoonHatchTick(mind), cocoon));
    }
}
