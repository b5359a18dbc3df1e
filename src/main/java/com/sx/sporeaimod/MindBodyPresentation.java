/*
 * Pure rules for how a body stage is presented. The first humanoid body a mind forms is its
 * initial form, which is when its initial body name is given. The stored stage is reconciled with
 * the facts that prove a humanoid body: metamorphosis state 4 and a loaded humanoid body.
 */
package com.sx.sporeaimod;

public final class MindBodyPresentation {
    private MindBodyPresentation() {}

    public static boolean usesInitialForm(MindBodyStage stage) {
        return stage == MindBodyStage.HUMANOID;
    }

    /**
     * Without both state 4 and a legal humanoid body the mind is only its core, whatever was
     * stored. With both, the stage is at least HUMANOID; a stored stage further on is kept.
     */
    public static MindBodyStage reconcileStoredStage(
            String stored, boolean metaState4, boolean hasLegalHumanoidBody) {
        if (!metaState4 || !hasLegalHumanoidBody) return MindBodyStage.CORE_ONLY;
        return MindBodyStageRules.merge(
                MindBodyStage.fromStoredName(stored), MindBodyStage.HUMANOID);
    }
}
