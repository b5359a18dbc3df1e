/*
 * Turns a resolved route into the request that is actually sent: whether the entity catalogue
 * goes into the prompt, which JSON fields the reply schema asks for, and the output budget. Only
 * the fields the route's capabilities can use appear, so a plain dialogue never sees wish_ fields
 * and the wish guard and token budget stay small. A request that carries the player's own words
 * also asks whether they provoke the mind.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.SporeEntityCatalog;

import java.util.Set;

public final class TokenRoutingIntegrationRules {
    static final int ACTION_TOKENS = 768;
    static final int META_TOKENS = 512;
    static final int DIALOGUE_TOKENS = 384;
    /** A dialogue answering only events, with no player line, is kept short. */
    static final int EVENT_DIALOGUE_TOKENS = 256;
    static final String ACTIONS = "OBSERVE|SCOUT|STALK|REINFORCE|ASSAULT|RETREAT|INFECT|TAUNT|FORTIFY";

    private TokenRoutingIntegrationRules() {
    }

    public record RequestPlan(String schema, PromptRouteDecision decision, boolean includeCatalog,
                              AIRequestOptions options) {
    }

    /**
     * The catalogue is needed by action requests that may name a unit: summons, calamities, an
     * automatic protection call, or a player line that names a catalogue entry.
     */
    public static boolean requiresCatalog(PromptRouteDecision decision, String playerText,
                                          boolean automaticProtectionAction) {
        if (decision == null || decision.route() != AIRequestRoute.ACTION) return false;
        Set<AIActionCapability> capabilities = decision.capabilities();
        return capabilities.contains(AIActionCapability.SUMMON) || capabilities.contains(AIActionCapability.CALAMITY)
                || automaticProtectionAction
                || !SporeEntityCatalog.selectAiCatalog(playerText, 0).explicitUnitId().isEmpty();
    }

    /**
     * The plan for the resolved decision. The catalogue is included when it has entries; the
     * output budget is the route's, capped at outputTokenLimit when that is positive.
     */
    public static RequestPlan composeResolved(PromptRouter.RouteInput input, PromptRouteDecision decision,
                                              int catalogCount, int memoryCandidates, int memorySelected,
                                              int outputTokenLimit) {
        PromptRouteDecision resolved = decision == null ? PromptRouteDecision.dialogue() : decision;
        boolean playerLine = input != null && !input.playerText().isBlank();
        int budget = switch (resolved.route()) {
            case ACTION -> ACTION_TOKENS;
            case META -> META_TOKENS;
            default -> playerLine ? DIALOGUE_TOKENS : EVENT_DIALOGUE_TOKENS;
        };
        if (outputTokenLimit > 0) budget = Math.min(budget, outputTokenLimit);
        int catalog = Math.max(0, catalogCount);
        AIRequestOptions options = new AIRequestOptions(resolved.route(), budget, catalog,
                Math.max(0, memoryCandidates), Math.max(0, Math.min(memorySelected, memoryCandidates)));
        return new RequestPlan(schema(resolved, playerLine), resolved, catalog > 0, options);
    }

    /** One JSON object showing every field the reply may fill, with its empty value. */
    static String schema(PromptRouteDecision decision, boolean playerLine) {
        StringBuilder json = new StringBuilder("{\"respond\":true,\"response\":\"你的台词\",\"mood\":\"CALM\",\"memory\":\"\"");
        Set<AIActionCapability> capabilities = decision.capabilities();
        switch (decision.route()) {
            case META -> json.append(",\"action\":\"OBSERVE\",\"meta_decision\":\"ACCEPT|NEUTRAL|REJECT|NONE\"");
            case ACTION -> {
                json.append(",\"meta_decision\":\"NONE|CIALLO\"");
                if (capabilities.contains(AIActionCapability.DISPATCH)) {
                    json.append(",\"action\":\"").append(ACTIONS).append("\",\"role\":\"scout\",\"distance\":0")
                            .append(",\"target_pos\":{\"x\":0,\"y\":0,\"z\":0}");
                } else {
                    json.append(",\"action\":\"OBSERVE\"");
                }
                if (capabilities.contains(AIActionCapability.SUMMON)) {
                    json.append(",\"unit\":\"\",\"count\":1,\"wish_summon_enchanter\":false,\"wish_summon_sacrificer\":false");
                }
                if (capabilities.contains(AIActionCapability.ITEM)) json.append(",\"wish_item\":\"\",\"wish_item_count\":1");
                if (capabilities.contains(AIActionCapability.BUFF)) json.append(",\"wish_buff\":\"\",\"wish_buff_level\":0");
                if (capabilities.contains(AIActionCapability.ENCHANT)) {
                    json.append(",\"wish_enchant_id\":\"\",\"wish_enchant_level\":0");
                }
                if (capabilities.contains(AIActionCapability.CALAMITY)) json.append(",\"wish_calamity\":\"\"");
                if (capabilities.contains(AIActionCapability.ASSASSINATE)) json.append(",\"wish_assassinate\":\"\"");
                if (capabilities.contains(AIActionCapability.CATCH_ANIMAL)) json.append(",\"wish_catch_animal\":\"\"");
                if (capabilities.contains(AIActionCapability.RECALL)) json.append(",\"recall_helpers\":false");
            }
            default -> {
            }
        }
        if (playerLine) json.append(",\"provocation\":false");
        return json.append('}').toString();
    }
}
