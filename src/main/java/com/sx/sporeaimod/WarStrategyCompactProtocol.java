/*
 * Writes a war snapshot as short fact lines for the strategy prompt. Node ids never reach the
 * model: candidate targets are named T1, T2, ... and the mind's supplied nodes N1, N2, ..., and the
 * alias table travels with the request so the answer's aliases can be mapped back.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class WarStrategyCompactProtocol {
    private WarStrategyCompactProtocol() {
    }

    /** Short names of node ids for one request. */
    public static final class AliasTable {
        private final Map<String, UUID> byAlias;
        private final Map<UUID, String> byId;

        /**
         * Map.copyOf rejects null keys and values, so a null id among the targets or supplied
         * nodes fails here with a NullPointerException. If one id sits under two aliases,
         * putIfAbsent keeps the first alias inserted for aliasOf; in prepare the T alias is
         * inserted before the N alias.
         */
        private AliasTable(Map<String, UUID> byAlias) {
            this.byAlias = Map.copyOf(byAlias);
            Map<UUID, String> reverse = new LinkedHashMap<>();
            byAlias.forEach((alias, id) -> reverse.putIfAbsent(id, alias));
            this.byId = Map.copyOf(reverse);
        }

        /** The id an alias stands for, matched ignoring case and blanks; null when unknown. */
        public UUID resolve(String alias) {
            // Keys are stored upper case, so " t2 " trims and upper-cases to "T2" and resolves;
            // anything not in the table gives null.
            return alias == null ? null : byAlias.get(alias.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * Null for an id with no alias, such as an enemy node left out of the candidate targets;
         * prepare relies on that to drop fronts.
         */
        public String aliasOf(UUID id) {
            return byId.get(id);
        }

        public boolean isAlias(String token) {
            return resolve(token) != null;
        }
    }

    /** facts holds the fact lines; legalActions the actions the answer may choose from. */
    public record Prepared(String facts, AliasTable aliases, List<WarStrategyAction> legalActions) {
    }

    /**
     * Targets are numbered in request.targetIds order, so T1 is the first candidate. Supplied
     * nodes follow as N1, N2, ... in snapshot order.
     */
    public static Prepared prepare(WarStrategyRequest request, WarStrategyFactRules.Snapshot snapshot,
                                   WarDiplomaticContext diplomacy, WarPlayerOrderRules.Order order) {
        Map<String, UUID> aliases = new LinkedHashMap<>();
        List<String> targets = new ArrayList<>();
        for (UUID target : request.targetIds()) {
            // The alias number is one more than the aliases made so far, so the third target
            // becomes "T3".
            String alias = "T" + (targets.size() + 1);
            aliases.put(alias, target);
            targets.add(alias);
        }
        List<String> nodes = new ArrayList<>();
        for (UUID node : snapshot.suppliedNodeIds()) {
            String alias = "N" + (nodes.size() + 1);
            aliases.put(alias, node);
            nodes.add(alias);
        }
        AliasTable table = new AliasTable(aliases);

        List<String> lines = new ArrayList<>();
        lines.add("触发=" + request.trigger().name());
        // Exhaustion is rounded to a whole number out of 100, so 37.6 shows as 38/100.
        lines.add("军力等级=" + snapshot.militaryTier() + "/5；营养=" + snapshot.nutrients()
                + "；我方战争疲惫=" + Math.round(snapshot.exhaustion()) + "/100；对手战争疲惫="
                + Math.round(snapshot.opponentExhaustion()) + "/100");
        lines.add("当前方针=" + (snapshot.currentAction() == null ? "无" : snapshot.currentAction().name())
                + (snapshot.recoveryDefended() ? "；本体正在恢复，只能防守" : ""));
        lines.add("我方补给节点=" + (nodes.isEmpty() ? "无" : String.join(",", nodes)));
        List<String> fronts = new ArrayList<>();
        for (WarTheaterData.Front front : snapshot.fronts()) {
            // A front is shown only when both of its ends have aliases. An enemy node that did not
            // make the candidate list therefore hides its front.
            String own = table.aliasOf(front.nodeOf(snapshot.mindId()));
            String enemy = table.aliasOf(front.nodeOf(snapshot.opponentId()));
            if (own != null && enemy != null) {
                // The distance is rounded, giving a line such as "N1→T2 距离42".
                fronts.add(own + "→" + enemy + " 距离" + Math.round(front.distance()));
            }
        }
        lines.add("前线=" + (fronts.isEmpty() ? "无" : String.join("；", fronts)));
        lines.add("可选目标=" + (targets.isEmpty() ? "无" : String.join(",", targets)));
        List<String> seen = new ArrayList<>();
        for (WarTheaterData.Observation observation : snapshot.observations()) {
            // Ticks become seconds at 20 per second, rounded down. 130 ticks ago shows as 6
            // seconds. An observation stamped after the request tick clamps to 0.
            long seconds = Math.max(0L, (request.tick() - observation.tick()) / 20L);
            seen.add(observation.kind() + "@" + observation.pos().getX() + "," + observation.pos().getY() + ","
                    + observation.pos().getZ() + "（" + seconds + "秒前）");
        }
        lines.add("近期观察=" + (seen.isEmpty() ? "无" : String.join("；", seen)));
        WarDiplomaticContext context = diplomacy == null ? WarDiplomaticContext.none() : diplomacy;
        // Adding 19 before dividing rounds up, so 21 ticks left gives 40 / 20 = 2 seconds. A truce
        // that has ended gives 0 or less, clamps to 0, and the suffix is then dropped.
        long truceSeconds = Math.max(0L, (context.truceUntil() - request.tick() + 19L) / 20L);
        String events = context.recentEvents().isEmpty() ? "无" : String.join(",", context.recentEvents());
        lines.add("关系=" + context.state().name() + (truceSeconds > 0 ? "；停战剩余" + truceSeconds + "秒" : "")
                + "；近期大事=" + events);
        if (order != null) {
            // DEFEND, for example, yields "要求 DEFEND；禁止 ATTACK". NO_CALAMITY shows only a 禁止 part.
            WarStrategyAction mandated = WarPlayerOrderRules.strategyAction(order.action());
            WarStrategyAction forbidden = WarPlayerOrderRules.forbiddenStrategyAction(order.action());
            lines.add("玩家命令=" + order.action().name()
                    + (mandated == null ? "" : "；要求 " + mandated.name())
                    + (forbidden == null ? "" : "；禁止 " + forbidden.name()));
        }
        List<String> legal = new ArrayList<>();
        // The names keep the snapshot's order, which is enum declaration order because assemble
        // builds them from an EnumSet.
        for (WarStrategyAction action : snapshot.legalActions()) legal.add(action.name());
        lines.add("可选行动=" + String.join(",", legal));
        // The legal actions go back unchanged so that the answer can later be checked against the
        // same list.
        return new Prepared(String.join("\n", lines), table, snapshot.legalActions());
    }
}
