/*
 * Why a calamity is put into the world: as a player's personal guard or as a war unit. Each purpose
 * keeps its own cooldown clock.
 */
package com.sx.sporeaimod;

public enum DeploymentPurpose {
    PERSONAL,
    WAR
}
