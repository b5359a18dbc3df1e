/*
 * Where two minds stand with each other; a pair with no record is NEUTRAL.
 */
package com.sx.sporeaimod;

public enum MindRelationState {
    NEUTRAL,
    CONFLICT,
    TRUCE
}
