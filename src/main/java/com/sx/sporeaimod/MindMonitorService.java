/*
 * Server side of the minds hub. Every request is answered with the list of minds the player may
 * view (MindAIProfilePermissionService.canView), sorted by name, after the requested action:
 * CONNECT binds the player to the mind (MindIdentityManager.bind, so only a live, loaded body that
 * is neither archived nor permanently dead), RENAME stores a normalized name when the player has
 * operator access or a favorable relation with an unarchived mind, and DELETE purges an archived
 * mind (MindDataPurgeService) for a player with operator access. The gates are MindUiRules', the
 * same ones the screen uses to enable its buttons.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindMonitorService {
    /** The outcome sent with each snapshot; the screen shows spore_ai.monitor.result.<name>. */
    public enum Status { LISTED, CONNECTED, RENAMED, DELETED, NOT_FOUND, INVALID_NAME, REFUSED, FORBIDDEN }

    private MindMonitorService() {
    }

    public static MindMonitorPayloads.Snapshot handle(ServerPlayer player, MindMonitorPayloads.Request request) {
        MinecraftServer server = player.server;
        if (!server.isSameThread() || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return new MindMonitorPayloads.Snapshot(request.requestId(), Status.FORBIDDEN.name(), 0L, false, List.of());
        }
        Status status = request.operation() == MindMonitorPayloads.Operation.LIST
                ? Status.LISTED : act(player, request);
        return new MindMonitorPayloads.Snapshot(request.requestId(), status.name(), server.overworld().getGameTime(),
                MindAIProfilePermissionService.canManagePermissions(player), entries(player));
    }

    private static Status act(ServerPlayer player, MindMonitorPayloads.Request request) {
        UUID mind = request.mind();
        if (!MindAIProfilePermissionService.canView(player, mind)) return Status.NOT_FOUND;
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        boolean archived = MultiMindWorldData.get(player.server.overworld()).isArchived(mind);
        boolean operator = MindAIProfilePermissionService.canManagePermissions(player);
        return switch (request.operation()) {
            case CONNECT -> MindIdentityManager.bind(player, mind) ? Status.CONNECTED : Status.REFUSED;
            case RENAME -> {
                String name = MindUiRules.normalizeMindName(request.name());
                if (name.isEmpty()) yield Status.INVALID_NAME;
                if (!MindUiRules.canRename(archived, operator, favorable(hive, mind, player.getUUID()))) {
                    yield Status.FORBIDDEN;
                }
                hive.setMindName(mind, name);
                yield Status.RENAMED;
            }
            case DELETE -> {
                if (!operator) yield Status.FORBIDDEN;
                // The request is the player's confirmed second click.
                if (!MindUiRules.canDelete(archived, true)) yield Status.REFUSED;
                yield MindDataPurgeService.purgeArchivedMind(player.server.overworld(), mind)
                        ? Status.DELETED : Status.REFUSED;
            }
            case LIST -> Status.LISTED;
        };
    }

    /** The mind's favored player, or a player it holds positive affection for. */
    private static boolean favorable(HiveWorldData hive, UUID mind, UUID player) {
        return player.equals(hive.getFavoredPlayer(mind)) || hive.getStoredAffection(mind, player, 0.0D) > 0.0D;
    }

    private static List<MindMonitorPayloads.Entry> entries(ServerPlayer player) {
        MinecraftServer server = player.server;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        UUID bound = multi.isPlayerDisconnected(player.getUUID()) ? null : hive.getActiveMind(player.getUUID());
        List<MindMonitorPayloads.Entry> entries = new ArrayList<>();
        for (UUID mind : List.copyOf(hive.getKnownMindIds())) {
            if (!MindAIProfilePermissionService.canView(player, mind)) continue;
            entries.add(entry(server, hive, multi, mind, player.getUUID(), mind.equals(bound)));
        }
        entries.sort(Comparator.comparing(MindMonitorPayloads.Entry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(MindMonitorPayloads.Entry::mind));
        return entries.size() <= MindMonitorPayloads.MAX_MINDS ? entries
                : entries.subList(0, MindMonitorPayloads.MAX_MINDS);
    }

    private static MindMonitorPayloads.Entry entry(MinecraftServer server, HiveWorldData hive, MultiMindWorldData multi,
            UUID mind, UUID player, boolean bound) {
        boolean archived = multi.isArchived(mind);
        Entity body = MindIdentityManager.findMindEntity(server, mind);
        boolean recovery = hive.isNativeRecoveryActive(mind);
        boolean tumor = hive.isNativeTumorRecovery(mind);
        long respawnAt = hive.getRespawnAt(mind);
        long rebirthAt = hive.getRebirthTick(mind);
        // The tumor's own growth is not readable here, so its countdown is always "unknown".
        String countdown = tumor ? "TUMOR_UNKNOWN" : respawnAt >= 0L ? "CORE_RESPAWN"
                : rebirthAt >= 0L ? "WORLD_REBIRTH" : "NONE";
        long countdownAt = switch (countdown) {
            case "CORE_RESPAWN" -> respawnAt;
            case "WORLD_REBIRTH" -> rebirthAt;
            default -> -1L;
        };
        String locationKind = "NONE";
        String dimension = "";
        int x = 0;
        int y = 0;
        int z = 0;
        HiveWorldData.MindLocation last = hive.getLastKnownMindLocation(mind);
        if (body != null) {
            locationKind = "CORE";
            dimension = body.level().dimension().location().toString();
            x = body.blockPosition().getX();
            y = body.blockPosition().getY();
            z = body.blockPosition().getZ();
        } else if (last != null) {
            locationKind = "LAST_KNOWN";
            dimension = last.dimension();
            x = last.x();
            y = last.y();
            z = last.z();
        }
        return new MindMonitorPayloads.Entry(mind, hive.getMindName(mind), bound, archived,
                hive.isPermanentlyDead(mind), hive.isMindGirlDormant(mind), recovery, tumor, respawnAt,
                body != null, body instanceof HumanoidMindEntity,
                hive.bodyState(mind, archived) == MindBodyLifecycleRules.State.UNVERIFIED_MISSING,
                favorable(hive, mind, player), countdown, countdownAt, locationKind, dimension, x, y, z);
    }
}
