/*
 * A player's standing order to a mind in one campaign, and what it means for the strategy: an order
 * may mandate one strategy action, forbid one, or both.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class WarPlayerOrderRules {
    private WarPlayerOrderRules() {
    }

    /** The directive names are stored in the world data; keep them stable. */
    public enum Directive {
        ATTACK,
        DEFEND,
        RAID_CORE,
        RETREAT,
        SEEK_TRUCE,
        NO_CALAMITY,
        FIGHT_ON
    }

    /** Valid from issuedTick until (not including) expiresTick. */
    public record Order(UUID campaignId, UUID mindId, Directive action, UUID playerId, long issuedTick,
                        long expiresTick) {
        public boolean activeAt(long now) {
            return now >= issuedTick && now < expiresTick;
        }
    }

    /** The action the order mandates, or null when it only restricts. */
    public static WarStrategyAction strategyAction(Directive directive) {
        if (directive == null) return null;
        return switch (directive) {
            case ATTACK -> WarStrategyAction.ATTACK;
            case DEFEND -> WarStrategyAction.DEFEND;
            case RAID_CORE -> WarStrategyAction.RAID_CORE;
            case RETREAT -> WarStrategyAction.RETREAT;
            case SEEK_TRUCE -> WarStrategyAction.SEEK_TRUCE;
            case NO_CALAMITY, FIGHT_ON -> null;
        };
    }

    /** The action the order rules out, or null when it forbids nothing. */
    public static WarStrategyAction forbiddenStrategyAction(Directive directive) {
        if (directive == null) return null;
        return switch (directive) {
            case DEFEND, RETREAT -> WarStrategyAction.ATTACK;
            case NO_CALAMITY -> WarStrategyAction.COMMIT_CALAMITY;
            case FIGHT_ON -> WarStrategyAction.SEEK_TRUCE;
            case ATTACK, RAID_CORE, SEEK_TRUCE -> null;
        };
    }
}
