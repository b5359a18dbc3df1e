package com.sx.sporeaimod;

/** Where two minds stand with each other; a pair with no record is NEUTRAL. */
public enum MindRelationState {
    NEUTRAL,
    CONFLICT,
    TRUCE
}
