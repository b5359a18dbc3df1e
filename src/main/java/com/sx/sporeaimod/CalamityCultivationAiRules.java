/*
 * Online (AI mode) bookkeeping for native calamity cultivation, keyed by mind. begin opens one
 * model query per mind for the current facts; complete turns the reply into a permit when the
 * model approved and the facts at reply time are still the facts the query was asked about, or
 * into a refusal that holds back a new query for the same facts. Permits and refusals last
 * DECISION_TICKS; a query left unanswered for QUERY_TIMEOUT_TICKS may be asked again.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CalamityCultivationAiRules {
    static final long DECISION_TICKS = 600L;
    static final long QUERY_TIMEOUT_TICKS = 1_200L;

    /**
     * What the decision is about; equal facts mean the same proto, route, personality, death
     * count, signal and war ownership.
     */
    public record Facts(UUID mindId, UUID protoId, long routeRevision, long personalityRevision,
                        int deathCount, long signalPos, boolean eligible, boolean strategyOwns) {
    }

    /** One open query; complete accepts only the request still open for its mind. */
    public static final class Request {
        private final Facts facts;
        private final long issued;

        private Request(Facts facts, long issued) {
            this.facts = facts;
            this.issued = issued;
        }

        public Facts facts() {
            return facts;
        }

        public long issued() {
            return issued;
        }
    }

    private record Decision(Facts facts, boolean approved, long tick) {
    }

    private final Map<UUID, Request> pending = new HashMap<>();
    private final Map<UUID, Decision> decisions = new HashMap<>();

    public void clear() {
        pending.clear();
        decisions.clear();
    }

    /** Drops the mind's open query, permit and refusal; a late reply to the query is ignored. */
    public void invalidate(UUID mindId) {
        if (mindId == null) return;
        pending.remove(mindId);
        decisions.remove(mindId);
    }

    public boolean permits(Facts facts, long now) {
        if (!eligible(facts)) return false;
        Decision decision = decisions.get(facts.mindId());
        return decision != null && decision.approved() && decision.facts().equals(facts)
                && fresh(decision.tick(), now, DECISION_TICKS);
    }

    /**
     * Null when the facts are ineligible, a query for the mind is still open, or the model
     * refused these same facts within DECISION_TICKS.
     */
    public Request begin(Facts facts, long now) {
        if (!eligible(facts)) return null;
        Request open = pending.get(facts.mindId());
        if (open != null && fresh(open.issued(), now, QUERY_TIMEOUT_TICKS)) return null;
        Decision last = decisions.get(facts.mindId());
        if (last != null && !last.approved() && last.facts().equals(facts)
                && fresh(last.tick(), now, DECISION_TICKS)) return null;
        Request request = new Request(facts, now);
        pending.put(facts.mindId(), request);
        return request;
    }

    /**
     * current is the facts at reply time (null when the proto is no longer eligible). An approval
     * for changed facts leaves no decision, so the next admission asks again.
     */
    public void complete(Request request, Facts current, long now, boolean approved) {
        if (request == null) return;
        UUID mindId = request.facts().mindId();
        if (pending.get(mindId) != request) return;
        pending.remove(mindId);
        if (!approved) {
            decisions.put(mindId, new Decision(request.facts(), false, now));
        } else if (eligible(current) && current.equals(request.facts())) {
            decisions.put(mindId, new Decision(current, true, now));
        } else {
            decisions.remove(mindId);
        }
    }

    private static boolean eligible(Facts facts) {
        return facts != null && facts.mindId() != null && facts.protoId() != null
                && facts.eligible() && !facts.strategyOwns();
    }

    /** Game time running backwards makes a stamp stale. */
    private static boolean fresh(long stamp, long now, long lifetime) {
        return now >= stamp && now - stamp < lifetime;
    }
}
