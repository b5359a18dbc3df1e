/*
 * The escalation stages of a war campaign, lowest first; a campaign climbs them as pressure builds
 * (WarTuning's promotion thresholds) and only in CALAMITY may calamities join the war.
 */
package com.sx.sporeaimod;

public enum WarPhase {
    MOBILIZATION,
    SKIRMISH,
    BATTLE,
    ESCALATION,
    CALAMITY
}
