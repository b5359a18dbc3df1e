/*
 * How far a mind's body has grown, in growth order. CORE_ONLY, the mind as its bare core (a proto,
 * or a dormant core once its body is lost), is the start and is stored as an absent key.
 * HUMANOID is a formed humanoid body at metamorphosis state 4.
 */
package com.sx.sporeaimod;

import java.util.Locale;

public enum MindBodyStage {
    CORE_ONLY,
    HUMANOID;

    /** Null, blank or unknown names read as CORE_ONLY; case and surrounding spaces are ignored. */
    public static MindBodyStage fromStoredName(String name) {
        if (name == null || name.isBlank()) return CORE_ONLY;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CORE_ONLY;
        }
    }
}
