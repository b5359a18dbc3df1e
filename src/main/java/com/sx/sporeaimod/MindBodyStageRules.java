/*
 * Pure rules for combining body stages when two mind identities become one.
 */
package com.sx.sporeaimod;

public final class MindBodyStageRules {
    private MindBodyStageRules() {}

    /**
     * The further-grown stage wins, so merging never takes a body back: CORE_ONLY and HUMANOID
     * give HUMANOID in either order. Null counts as CORE_ONLY.
     */
    public static MindBodyStage merge(MindBodyStage source, MindBodyStage target) {
        MindBodyStage from = source == null ? MindBodyStage.CORE_ONLY : source;
        MindBodyStage to = target == null ? MindBodyStage.CORE_ONLY : target;
        return from.ordinal() > to.ordinal() ? from : to;
    }
}
