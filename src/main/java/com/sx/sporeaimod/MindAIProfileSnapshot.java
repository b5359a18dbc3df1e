/*
 * Immutable view of one mind's AI routing as sent to a player. It holds the mind's name, its
 * archive and edit flags, the permission mode and revision, the selected profile ids with their
 * public info, the options an editor may pick from, and provider readiness. The compact
 * constructor replaces every null or out-of-range input with a default, so readers can use any
 * component without null checks.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;

import java.util.Map;
import java.util.UUID;

public record MindAIProfileSnapshot(
        UUID mindId,
        String mindName,
        boolean archived,
        boolean editable,
        MindAIProfilePermissionMode permissionMode,
        long revision,
        String providerProfileId,
        String requestProfileId,
        MindAIProviderProfilePublicInfo providerInfo,
        MindAIRequestProfilePublicInfo requestInfo,
        Map<String, MindAIProviderProfilePublicInfo> providerOptions,
        Map<String, MindAIRequestProfilePublicInfo> requestOptions,
        MindAIReadinessView readiness) {
    public MindAIProfileSnapshot {
        readiness =
                readiness == null
                        ? new MindAIReadinessView(false, false, "UNAVAILABLE")
                        : readiness;
        // A null or blank name falls back to a fixed default label; any other name is trimmed.
        mindName = mindName == null || mindName.isBlank() ? "心智" : mindName.trim();
        permissionMode =
                permissionMode == null
                        ? MindAIProfilePermissionMode.HYBRID
                        : permissionMode;
        // Negative revisions are clamped to 0.
        revision = Math.max(0L, revision);
        providerProfileId = providerProfileId == null ? "" : providerProfileId.trim();
        requestProfileId = requestProfileId == null ? "" : requestProfileId.trim();
        providerInfo =
                providerInfo == null
                        ? new MindAIProviderProfilePublicInfo("", "")
                        : providerInfo;
        requestInfo =
                requestInfo == null
                        ? new MindAIRequestProfilePublicInfo("", 0)
                        : requestInfo;
        // Map.copyOf turns both option maps into unmodifiable copies, so later changes to the
        // caller's maps never reach the snapshot.
        providerOptions =
                providerOptions == null ? Map.of() : Map.copyOf(providerOptions);
        requestOptions =
                requestOptions == null ? Map.of() : Map.copyOf(requestOptions);
    }
}
