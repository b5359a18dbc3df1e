/*
 * Fences a native recovery generation once it has ended, so late recovery work still carrying its
 * id is refused (MindEmergencyRecoveryFenceRules); the next recovery lifts the fence.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class MindEmergencyRecoveryFence {
    private MindEmergencyRecoveryFence() {
    }

    public static void retire(MinecraftServer server, UUID mindId, UUID generation) {
        if (server == null || mindId == null || generation == null) return;
        HiveWorldData.get(server.overworld()).retireEmergencyRecoveryGeneration(mindId, generation);
    }
}
