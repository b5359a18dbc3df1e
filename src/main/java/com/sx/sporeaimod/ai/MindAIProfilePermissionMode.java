/*
 * Who may change a mind's AI profiles. Operators (and the singleplayer owner) always may.
 * HYBRID: also the mind's own players and both allowlists. OP_ONLY: nobody else.
 * GLOBAL_ALLOWLIST: also players on the config allowlist. PER_MIND_ALLOWLIST: also players the
 * mind itself admits. The names travel as strings to the client.
 */
package com.sx.sporeaimod.ai;

public enum MindAIProfilePermissionMode {
    HYBRID,
    OP_ONLY,
    GLOBAL_ALLOWLIST,
    PER_MIND_ALLOWLIST
}
