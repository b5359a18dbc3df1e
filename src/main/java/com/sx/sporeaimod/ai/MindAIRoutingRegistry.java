/*
 * Joins the saved per-mind routing selections to requests. Its two policies look up a mind's
 * selection in MindAIRoutingRuntime (kept in step with the world data) and the profile in the
 * current catalog, at the moment each request is resolved. The revision goes up whenever a
 * selection or the catalog changes, so captured routes can tell that routing moved under them.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public final class MindAIRoutingRegistry {
    private static final MindAIRoutingRegistry GLOBAL = new MindAIRoutingRegistry(MindAIRoutingRuntime.global());
    /** What a mind gets when its chosen provider profile is gone: a target no request is sent to. */
    private static final AIProviderTarget MISSING_PROFILE = new AIProviderTarget("", "", "", "");

    private final MindAIRoutingRuntime selections;
    private final MindAIProviderPolicy providerPolicy = this::selectedProvider;
    private final MindAIRequestProfilePolicy requestProfilePolicy = this::selectedRequestProfile;

    private MindAIRoutingRegistry(MindAIRoutingRuntime selections) {
        this.selections = selections;
    }

    public static MindAIRoutingRegistry global() {
        return GLOBAL;
    }

    public MindAIProviderPolicy providerPolicy() {
        return providerPolicy;
    }

    public MindAIRequestProfilePolicy requestProfilePolicy() {
        return requestProfilePolicy;
    }

    public long revision() {
        return selections.revision() + MindAIRoutingProfileConfig.revision();
    }

    /**
     * A mind with no provider selection stays on the global target. A mind whose selection names
     * a profile that is missing or incomplete is not quietly moved to the global provider: it gets
     * the profile's own (unsendable) target, so its readiness shows what is wrong.
     */
    private AIProviderTarget selectedProvider(UUID mindId, AIProviderTarget global) {
        MindAIRoutingSelection selection = selections.selection(mindId);
        if (selection == null || selection.providerProfileId().isBlank()) return null;
        MindAIRoutingProfileCatalog.ProviderProfile profile =
                MindAIRoutingProfileConfig.get().providerProfile(selection.providerProfileId().trim());
        return profile == null ? MISSING_PROFILE : profile.target();
    }

    /** A missing request profile leaves the request as it is. */
    private MindAIRequestProfile selectedRequestProfile(UUID mindId, AIRequestOptions baseOptions) {
        MindAIRoutingSelection selection = selections.selection(mindId);
        if (selection == null || selection.requestProfileId().isBlank()) return null;
        return MindAIRoutingProfileConfig.get().requestProfile(selection.requestProfileId().trim());
    }
}
