/*
 * Reads and changes which provider profile and request profile a mind uses for AI routing, on
 * behalf of a player. Both public entry points first check view permission through
 * MindAIProfilePermissionService. They read world state from the overworld's HiveWorldData and
 * MultiMindWorldData and look profiles up in the current MindAIRoutingProfileCatalog. Every answer
 * except the earliest refusals carries a freshly built MindAIProfileSnapshot, so the client sees
 * the state as it stands after the attempt. Writes are guarded by a revision number: the caller
 * sends the revision it last saw, and the change lands only if that revision is still current.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.MindAIIndependentProviderRules;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfileSelectionService {
    /**
     * Accepts 1 to 64 characters drawn from ASCII letters, digits, dot, underscore and hyphen;
     * "main-1.b" matches, "a b" does not.
     */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private MindAIProfileSelectionService() {}

    /**
     * Null becomes the empty string and surrounding whitespace is dropped, so " main " and "main"
     * name the same profile.
     */
    public static String normalizeProfileId(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The empty id, after trimming, counts as valid and stands for no selection, but null is
     * rejected, so a caller must pass an explicit empty string to clear a slot.
     */
    public static boolean isValidProfileId(String value) {
        if (value == null) {
            return false;
        }
        String normalized = normalizeProfileId(value);
        return normalized.isEmpty() || PROFILE_ID.matcher(normalized).matches();
    }

    /**
     * Returns null instead of a snapshot when the viewer may not see the mind, so callers must
     * null-check.
     */
    public static MindAIProfileSnapshot snapshot(ServerPlayer viewer, UUID mindId) {
        if (!MindAIProfilePermissionService.canView(viewer, mindId)) {
            return null;
        }
        return buildSnapshot(viewer, mindId);
    }

    public static MindAIProfileMutationResult mutateSelection(
            ServerPlayer actor,
            UUID mindId,
            String providerProfileId,
            String requestProfileId,
            long expectedRevision) {
        // Malformed requests are refused without a snapshot; a negative revision could never match
        // a stored one.
        if (actor == null || mindId == null || expectedRevision < 0) {
            return MindAIProfileMutationResult.of(MindAIProfileMutationResult.Reason.INVALID_REQUEST);
        }
        // A mind the actor may not view is reported as not found and no snapshot is attached, so
        // nothing about it is revealed.
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindAIProfileMutationResult.of(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND);
        }
        ServerLevel overworld = actor.serverLevel().getServer().overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        // The archive check comes before the edit check, so an archived mind reports ARCHIVED_MIND
        // even to players who could otherwise edit it.
        if (multi.isArchived(mindId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.ARCHIVED_MIND, buildSnapshot(actor, mindId));
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.NO_PERMISSION, buildSnapshot(actor, mindId));
        }
        String providerId = normalizeProfileId(providerProfileId);
        String requestId = normalizeProfileId(requestProfileId);
        // Validation runs on the raw arguments so that null fails here, while the trimmed copies
        // above are what gets stored.
        if (!isValidProfileId(providerProfileId) || !isValidProfileId(requestProfileId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.INVALID_REQUEST, buildSnapshot(actor, mindId));
        }
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        // Because && binds tighter than ||, this tests three alternatives: a named provider
        // missing from the catalog, a named request profile missing from it, or a named provider
        // that MindAIIndependentProviderRules does not count as complete. Empty ids skip all three
        // and clear that slot.
        if (!providerId.isEmpty() && catalog.providerProfile(providerId) == null
                || !requestId.isEmpty() && catalog.requestProfile(requestId) == null
                || !providerId.isEmpty()
                        && !MindAIIndependentProviderRules.isComplete(catalog.providerProfile(providerId))) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND, buildSnapshot(actor, mindId));
        }
        HiveWorldData hive = HiveWorldData.get(overworld);
        long currentRevision = hive.getMindAIRoutingRevision(mindId);
        // Early comparison with the revision the client last saw: if the client holds 3 but
        // another edit moved it to 4, the call returns STALE_REVISION with the current snapshot.
        if (currentRevision != expectedRevision) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.STALE_REVISION, buildSnapshot(actor, mindId));
        }
        MindAIRoutingSelection selection = new MindAIRoutingSelection(providerId, requestId);
        // The store repeats the revision comparison as it writes, so a change landing between the
        // check above and this call still yields STALE_REVISION.
        if (!hive.trySetMindAIRoutingSelection(mindId, selection, expectedRevision)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.STALE_REVISION, buildSnapshot(actor, mindId));
        }
        return MindAIProfileMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * Builds one player's view of the mind, reading archive state, permission, stored selection
     * and catalog afresh on each call.
     */
    private static MindAIProfileSnapshot buildSnapshot(ServerPlayer viewer, UUID mindId) {
        ServerLevel overworld = viewer.serverLevel().getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        boolean archived = multi.isArchived(mindId);
        // Archived minds are never editable, whatever the permission service says.
        boolean editable = !archived && MindAIProfilePermissionService.canEdit(viewer, mindId);
        MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mindId);
        String providerId = selection == null ? "" : normalizeProfileId(selection.providerProfileId());
        String requestId = selection == null ? "" : normalizeProfileId(selection.requestProfileId());
        // Stored ids that no longer match the id pattern are shown as no selection.
        if (!isValidProfileId(providerId)) providerId = "";
        if (!isValidProfileId(requestId)) requestId = "";
        MindAIProviderProfilePublicInfo providerInfo =
                providerId.isEmpty()
                        ? new MindAIProviderProfilePublicInfo("", "")
                        : safeProviderInfo(catalog, providerId);
        MindAIRequestProfilePublicInfo requestInfo =
                requestId.isEmpty()
                        ? new MindAIRequestProfilePublicInfo("", 0)
                        : safeRequestInfo(catalog, requestId);
        // Option lists are filled only for viewers who can edit; other viewers get empty maps.
        Map<String, MindAIProviderProfilePublicInfo> providerOptions =
                editable ? safeProviderOptions(catalog) : Map.of();
        Map<String, MindAIRequestProfilePublicInfo> requestOptions =
                editable ? safeRequestOptions(catalog) : Map.of();
        // HYBRID is used when the config entry itself is absent.
        MindAIProfilePermissionMode permissionMode =
                MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                        ? MindAIProfilePermissionMode.HYBRID
                        : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // Viewers who cannot edit get blank selected ids, yet providerInfo and requestInfo are
        // still filled in for them.
        return new MindAIProfileSnapshot(
                mindId,
                hive.getMindName(mindId),
                archived,
                editable,
                permissionMode,
                hive.getMindAIRoutingRevision(mindId),
                editable ? providerId : "",
                editable ? requestId : "",
                providerInfo,
                requestInfo,
                providerOptions,
                requestOptions,
                AIClient.providerReadinessView(mindId));
    }

    /**
     * A catalog miss yields an empty placeholder instead of null.
     */
    private static MindAIProviderProfilePublicInfo safeProviderInfo(
            MindAIRoutingProfileCatalog catalog, String profileId) {
        MindAIProviderProfilePublicInfo info = catalog.providerPublicInfo(profileId);
        return info == null ? new MindAIProviderProfilePublicInfo("", "") : info;
    }

    private static MindAIRequestProfilePublicInfo safeRequestInfo(
            MindAIRoutingProfileCatalog catalog, String profileId) {
        MindAIRequestProfilePublicInfo info = catalog.requestPublicInfo(profileId);
        return info == null ? new MindAIRequestProfilePublicInfo("", 0) : info;
    }

    /**
     * Offers only provider profiles that pass the same completeness rule mutateSelection enforces,
     * so every offered option can actually be chosen; the result is an unmodifiable copy.
     */
    private static Map<String, MindAIProviderProfilePublicInfo> safeProviderOptions(
            MindAIRoutingProfileCatalog catalog) {
        Map<String, MindAIProviderProfilePublicInfo> result = new LinkedHashMap<>();
        for (String profileId : catalog.providerProfiles().keySet()) {
            if (MindAIIndependentProviderRules.isComplete(catalog.providerProfile(profileId))) {
                result.put(profileId, safeProviderInfo(catalog, profileId));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Unlike the provider options, every request profile in the catalog is offered, with no
     * completeness filter.
     */
    private static Map<String, MindAIRequestProfilePublicInfo> safeRequestOptions(
            MindAIRoutingProfileCatalog catalog) {
        Map<String, MindAIRequestProfilePublicInfo> result = new LinkedHashMap<>();
        for (String profileId : catalog.requestProfiles().keySet()) {
            result.put(profileId, safeRequestInfo(catalog, profileId));
        }
        return Map.copyOf(result);
    }
}
