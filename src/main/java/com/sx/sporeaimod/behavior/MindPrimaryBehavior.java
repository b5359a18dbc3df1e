/*
 * What a mind's humanoid body is busy with. STANDBY is the resting default: no work of its own, the
 * body follows its usual goals. CRANK means it is assigned to turn a Create crank.
 */
package com.sx.sporeaimod.behavior;

public enum MindPrimaryBehavior {
    STANDBY,
    CRANK
}
