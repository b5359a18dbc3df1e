/*
 * The answer to a dispatch request. A denial names its reason, which becomes the last part of the
 * lang key spore_ai.dispatch.reason.<reason> (letters and underscores only), and carries the values
 * that fill that entry's placeholders.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public record WarDispatchResult(boolean accepted, String reason, List<Object> arguments) {
    public WarDispatchResult {
        reason = reason == null ? "" : reason;
        arguments = arguments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(arguments));
    }

    public static WarDispatchResult denied(String reason, Object... arguments) {
        return new WarDispatchResult(false, reason, arguments == null ? List.of() : Arrays.asList(arguments));
    }

    public static WarDispatchResult success() {
        return new WarDispatchResult(true, "", List.of());
    }
}
