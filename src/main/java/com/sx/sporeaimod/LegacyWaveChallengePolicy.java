/*
 * Stateless, non-instantiable holder of one constant admission answer.
 */
package com.sx.sporeaimod;

final class LegacyWaveChallengePolicy {
    private LegacyWaveChallengePolicy() {}
    /** Refuses every new wave challenge session. */
    static boolean acceptsNewSessions() { return false; }
}
