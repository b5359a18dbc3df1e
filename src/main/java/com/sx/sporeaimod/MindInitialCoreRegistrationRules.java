/*
 * Pure rule for registering a selected body as a mind's initial core. Only a fresh mind qualifies:
 * a live proto wearing the mind's id, no core tracked yet, no life history and no lifecycle state
 * that a registration would overwrite.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindInitialCoreRegistrationRules {
    private MindInitialCoreRegistrationRules() {}

    /**
     * Every condition must hold. A mind counts as initialized once its initial proto spawned or a
     * life was spent, and any death, recovery, pending respawn (respawnAt >= 0), hibernation,
     * changed body, dormancy, archive or permanent death means the mind is past its first core.
     */
    public static boolean canRegister(UUID mindId, UUID storedMindId, UUID entityUuid,
            boolean liveProto, boolean trackedProto, boolean initialized, int deathCount,
            boolean nativeRecovery, long respawnAt, boolean hibernating, boolean changedBody,
            boolean mindGirlDormant, boolean archived, boolean permanentlyDead) {
        return mindId != null && entityUuid != null && mindId.equals(storedMindId)
                && liveProto && !trackedProto && !initialized && deathCount <= 0
                && !nativeRecovery && respawnAt < 0L && !hibernating && !changedBody
                && !mindGirlDormant && !archived && !permanentlyDead;
    }
}
