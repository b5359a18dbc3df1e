/*
 * What a mind's war strategy may choose. The names are the words the model answers with. DEFEND,
 * ATTACK and LAST_STAND send detachments; RAID_CORE starts a core raid; the others change no
 * deployment.
 */
package com.sx.sporeaimod;

public enum WarStrategyAction {
    HOLD,
    DEFEND,
    ATTACK,
    RAID_CORE,
    COMMIT_CALAMITY,
    LAST_STAND,
    RETREAT,
    SEEK_TRUCE,
    ACCEPT_SURRENDER;

    public boolean deployment() {
        return this == DEFEND || this == ATTACK || this == LAST_STAND;
    }

    /** Actions that need at least one of the candidate targets. */
    public boolean needsTarget() {
        return this == ATTACK;
    }

    /** Name match ignoring case and surrounding blanks; null for anything else. */
    public static WarStrategyAction parse(String name) {
        if (name == null) return null;
        String wanted = name.trim();
        for (WarStrategyAction action : values()) {
            if (action.name().equalsIgnoreCase(wanted)) return action;
        }
        return null;
    }
}
