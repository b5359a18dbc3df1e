/*
 * The kinds of world action a player's message can ask a mind for. The router tags a request with
 * these, the prompt shows the matching rules, and feedback turns a single capability into an
 * action kind. DISPATCH (scouting, assaults, reinforcements) has no feedback kind of its own,
 * because dispatch verdicts come from the dispatch receipts.
 */
package com.sx.sporeaimod.ai;

public enum AIActionCapability {
    ITEM,
    SUMMON,
    BUFF,
    ENCHANT,
    CALAMITY,
    ASSASSINATE,
    CATCH_ANIMAL,
    RECALL,
    CEASEFIRE,
    MECHANICAL,
    DISPATCH
}
