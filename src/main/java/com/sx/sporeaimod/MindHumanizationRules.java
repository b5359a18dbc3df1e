/*
 * Rules for a humanoid mind's humanization. Progress is what HiveWorldData keeps under the
 * lifecycle's Humanization compound: conversations held and the tick of the last one (-1 for
 * none), distance travelled, and the communication, companionship and crisis milestones.
 */
package com.sx.sporeaimod;

public final class MindHumanizationRules {
    private MindHumanizationRules() {}

    public record Progress(int conversations, long lastConversationTick, double travel,
            boolean communication, boolean companionship, boolean crisis) {}
}
