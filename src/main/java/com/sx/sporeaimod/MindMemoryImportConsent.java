/*
 * The player's confirmation of one reviewed import: the preview it was given for and the mode it
 * was reviewed in. It holds only while the screen still shows that very preview, in the same mode,
 * with no request in flight.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public record MindMemoryImportConsent(UUID previewId, MindMemoryImportRules.Mode mode) {
    public MindMemoryImportConsent {
        Objects.requireNonNull(previewId);
        Objects.requireNonNull(mode);
    }

    public boolean confirm(UUID currentPreviewId, MindMemoryImportRules.Mode currentMode, boolean busy) {
        return !busy && previewId.equals(currentPreviewId) && mode == currentMode;
    }
}
