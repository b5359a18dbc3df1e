/*
 * How much block damage war units may do; the names match GameplayPresetRules.BlockDamage.
 */
package com.sx.sporeaimod;

public enum WarBlockDamageMode {
    NONE,
    ENEMY_WAR_ASSETS_ONLY,
    FULL_WAR_DAMAGE
}
