/*
 * Who may see and who may change a mind's AI profiles (and, through canView, its history and
 * compaction views). Operators at level 2 and the singleplayer owner may do everything. Any other
 * player may view a known mind they are bound to or have a relationship with, and may change it as
 * MultiMindConfig.AI_PROFILE_PERMISSION_MODE allows; whoever may change a mind may also view it.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfilePermissionService {
    private MindAIProfilePermissionService() {
    }

    /** Operator level 2, or the owner of a singleplayer world. */
    public static boolean canManagePermissions(ServerPlayer player) {
        if (player == null) return false;
        var owner = player.server.getSingleplayerProfile();
        return player.hasPermissions(2) || owner != null && owner.getId().equals(player.getUUID());
    }

    public static boolean canView(ServerPlayer player, UUID mindId) {
        if (!known(player, mindId)) return false;
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        return bound(hive, player, mindId) || hive.hasMindPlayerRelationship(mindId, player.getUUID())
                || mayChange(hive, player, mindId);
    }

    public static boolean canEdit(ServerPlayer player, UUID mindId) {
        return known(player, mindId)
                && mayChange(HiveWorldData.get(player.server.overworld()), player, mindId);
    }

    private static MindAIProfilePermissionMode mode() {
        return MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID
                : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
    }

    /**
     * HYBRID lets a player change the mind they are bound to and admits both allowlists; the
     * per-mind allowlist is the mind's entry in MindAIAccessWorldData.
     */
    private static boolean mayChange(HiveWorldData hive, ServerPlayer player, UUID mindId) {
        if (canManagePermissions(player)) return true;
        return switch (mode()) {
            case OP_ONLY -> false;
            case GLOBAL_ALLOWLIST -> globallyAllowed(player);
            case PER_MIND_ALLOWLIST -> admittedByMind(player, mindId);
            case HYBRID -> bound(hive, player, mindId) || globallyAllowed(player)
                    || admittedByMind(player, mindId);
        };
    }

    /** Only minds the world knows (named, bound or routed) can be viewed at all. */
    private static boolean known(ServerPlayer player, UUID mindId) {
        return player != null && mindId != null
                && HiveWorldData.get(player.server.overworld()).getKnownMindIds().contains(mindId);
    }

    private static boolean bound(HiveWorldData hive, ServerPlayer player, UUID mindId) {
        return mindId.equals(hive.getActiveMind(player.getUUID()));
    }

    /** Entries are player UUIDs or names; names match without regard to case. */
    private static boolean globallyAllowed(ServerPlayer player) {
        if (MultiMindConfig.AI_PROFILE_ALLOWLIST == null) return false;
        List<? extends String> entries = MultiMindConfig.AI_PROFILE_ALLOWLIST.get();
        String id = player.getUUID().toString();
        String name = player.getScoreboardName().toLowerCase(Locale.ROOT);
        for (String entry : entries) {
            String e = entry == null ? "" : entry.trim();
            if (e.equalsIgnoreCase(id) || e.toLowerCase(Locale.ROOT).equals(name)) return true;
        }
        return false;
    }

    private static boolean admittedByMind(ServerPlayer player, UUID mindId) {
        return MindAIAccessWorldData.get(player.server.overworld()).isAllowed(mindId, player.getUUID());
    }
}
