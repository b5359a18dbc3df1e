/*
 * The war strategy's part of MultiMindWorldData: adopted plans, player orders, surrender offers,
 * truce intents, detachments, observations and the hourly AI budgets, keyed by campaign id (see
 * WarStrategyFactRules.campaignIdFor) and mind. MultiMindWorldData saves it under its own tag and
 * marks itself dirty after every change made through it.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Keeps the war strategy's state for each campaign and mind in insertion-ordered maps, plus a list
 * of observations and one AI budget window per mind. Callers read and write it through package
 * methods, and removeCampaign and removeMind purge whatever refers to a finished campaign or a
 * gone mind. Fronts are not stored: the static fronts method derives them on each call from
 * campaign and node records. save writes each collection as its own list of compound entries, and
 * load rebuilds a fresh instance from them, skipping entries that lack the ids they need. Budget
 * admission and reconciliation delegate the arithmetic to WarAiBudgetRules and only keep the
 * window it returns.
 */
public final class WarTheaterData {
    /** How long a mind's wish for a truce waits for the other side, in ticks (5 minutes). */
    public static final long TRUCE_INTENT_TICKS = 6_000L;

    /** Two active nodes of the two sides of a campaign facing each other in one dimension. */
    public record Front(UUID firstMindId, UUID secondMindId, UUID firstNodeId, UUID secondNodeId, String dimension,
                        double distance) {
        /** The node of the given side, or null for a mind not on this front. */
        public UUID nodeOf(UUID mindId) {
            // The first side is checked before the second, so if both mind ids were equal the
            // first node would be returned.
            return firstMindId.equals(mindId) ? firstNodeId : secondMindId.equals(mindId) ? secondNodeId : null;
        }
    }

    /** Something observerMindId learnt about subjectMindId at a place and tick; kind is a short word. */
    public record Observation(UUID observerMindId, UUID subjectMindId, String kind, BlockPos pos, long tick) {
    }

    /**
     * One plan per campaign and mind. Replacing a plan for an existing key keeps that key's
     * original position, so save writes plans in a stable order.
     */
    private final Map<WarStrategyRequestKey, WarStrategyPlan> plans = new LinkedHashMap<>();
    /**
     * One order per campaign and mind. Orders that are no longer active stay stored and saved;
     * they are only filtered out when read.
     */
    private final Map<WarStrategyRequestKey, WarPlayerOrderRules.Order> orders = new LinkedHashMap<>();
    /** Keyed by campaign and receiving mind. */
    private final Map<WarStrategyRequestKey, WarSurrenderOffer> surrenderOffers = new LinkedHashMap<>();
    /**
     * The tick of each mind's latest wish for a truce in a campaign.
     */
    private final Map<WarStrategyRequestKey, Long> truceIntents = new LinkedHashMap<>();
    /**
     * Keyed by the detachment's own id, so one mind may have several detachments in one campaign.
     */
    private final Map<UUID, WarDetachmentRecord> detachments = new LinkedHashMap<>();
    /**
     * Kept in the order added, with no key, so repeated observations are all kept.
     */
    private final List<Observation> observations = new ArrayList<>();
    /**
     * Keyed by mind alone, so a budget window spans all of that mind's campaigns and
     * removeCampaign leaves it alone.
     */
    private final Map<UUID, WarAiBudgetRules.Window> budgets = new HashMap<>();

    /**
     * Gives null when no plan was stored. Unlike order and offerTo, there is no check against the
     * current tick.
     */
    WarStrategyPlan plan(UUID campaignId, UUID mindId) {
        return plans.get(new WarStrategyRequestKey(campaignId, mindId));
    }

    /**
     * The key is taken from the plan itself, so a new plan for the same campaign and mind replaces
     * the old one.
     */
    void putPlan(WarStrategyPlan plan) {
        plans.put(new WarStrategyRequestKey(plan.campaignId(), plan.mindId()), plan);
    }

    /** The order standing at now, or null. */
    WarPlayerOrderRules.Order order(UUID campaignId, UUID mindId, long now) {
        WarPlayerOrderRules.Order order = orders.get(new WarStrategyRequestKey(campaignId, mindId));
        // An order that is not active is reported as null but stays in the map.
        return order != null && order.activeAt(now) ? order : null;
    }

    /** The offer made to mindId in the campaign that is open at now, or null. */
    WarSurrenderOffer offerTo(UUID campaignId, UUID mindId, long now) {
        // The key holds only the receiving mind, so the offering mind plays no part in the lookup.
        WarSurrenderOffer offer = surrenderOffers.get(new WarStrategyRequestKey(campaignId, mindId));
        return offer != null && offer.openAt(now) ? offer : null;
    }

    /** Records mindId's wish; true once both sides wished for a truce within TRUCE_INTENT_TICKS. */
    boolean registerTruceIntent(UUID campaignId, UUID mindId, UUID first, UUID second, long now) {
        // A mind that is neither side of the pair records nothing.
        if (!mindId.equals(first) && !mindId.equals(second)) return false;
        // Overwriting the tick restarts this mind's waiting window.
        truceIntents.put(new WarStrategyRequestKey(campaignId, mindId), now);
        // The caller's own intent is always fresh here, since now minus now is 0. For example,
        // with the other side's wish at tick 1000, a call at 6500 gives 5500, below 6000, so the
        // result is true, while a call at 7000 gives 6000 and false. Intents are not cleared on
        // success.
        return freshIntent(campaignId, first, now) && freshIntent(campaignId, second, now);
    }

    /** A new plan's detachments replace the older ones of the same mind in the same campaign. */
    void putDetachment(WarDetachmentRecord detachment) {
        // Only strictly older records go, so detachments sharing one createdTick all survive
        // together. For example, two records at tick 100 both stay, and a record at tick 200
        // removes both.
        detachments.values().removeIf(old -> old.campaignId().equals(detachment.campaignId())
                && old.mindId().equals(detachment.mindId()) && old.createdTick() < detachment.createdTick());
        // A record with the same id as a stored one replaces it.
        detachments.put(detachment.detachmentId(), detachment);
    }

    List<Observation> observations() {
        // Callers get an unmodifiable snapshot, so later additions do not show through it.
        return List.copyOf(observations);
    }

    WarAiBudgetRules.Decision admitBudget(UUID mindId, long gameTime, long estimatedTokens, int maxRequests,
                                          long tokenBudget) {
        // A mind never admitted before passes a null window to admit.
        WarAiBudgetRules.Result result = WarAiBudgetRules.admit(mindId, budgets.get(mindId), gameTime,
                estimatedTokens, maxRequests, tokenBudget);
        // The returned window is stored whatever the decision, so the next admission sees it.
        budgets.put(mindId, result.window());
        return result.decision();
    }

    void reconcileBudget(WarAiBudgetRules.Admission admission, long actualTokens) {
        // An admission with no mind cannot be matched to a window and is ignored.
        if (admission == null || admission.mindId() == null) return;
        WarAiBudgetRules.Window window = WarAiBudgetRules.reconcile(
                budgets.get(admission.mindId()), admission, actualTokens);
        // A null window from reconcile leaves the stored window unchanged.
        if (window != null) budgets.put(admission.mindId(), window);
    }

    /** Everything kept for the campaign id. */
    void removeCampaign(UUID campaignId) {
        // Observations and budgets are keyed by mind, not campaign, so they outlive the campaign.
        plans.keySet().removeIf(key -> key.campaignId().equals(campaignId));
        orders.keySet().removeIf(key -> key.campaignId().equals(campaignId));
        surrenderOffers.keySet().removeIf(key -> key.campaignId().equals(campaignId));
        truceIntents.keySet().removeIf(key -> key.campaignId().equals(campaignId));
        detachments.values().removeIf(detachment -> detachment.campaignId().equals(campaignId));
    }

    /** Everything kept for or about the mind. */
    void removeMind(UUID mindId) {
        plans.keySet().removeIf(key -> key.mindId().equals(mindId));
        orders.keySet().removeIf(key -> key.mindId().equals(mindId));
        // Offers are keyed by receiver only, so offers made by the mind are found through the
        // offer values.
        surrenderOffers.values().removeIf(offer -> offer.receivingMindId().equals(mindId)
                || offer.offeringMindId().equals(mindId));
        truceIntents.keySet().removeIf(key -> key.mindId().equals(mindId));
        detachments.values().removeIf(detachment -> detachment.mindId().equals(mindId));
        // Observations made by the mind and observations about it both go.
        observations.removeIf(seen -> seen.observerMindId().equals(mindId) || seen.subjectMindId().equals(mindId));
        budgets.remove(mindId);
    }

    /**
     * Every pair of active nodes of the two sides of each campaign in one dimension, per campaign
     * nearest first.
     */
    static List<Front> fronts(Collection<WarCampaignRecord> campaigns, Collection<TerritoryNodeRecord> nodes) {
        // Each campaign pairs every active node of its first side with every active node of its
        // second side in the same dimension. For example, with A and B of the first side and C of
        // the second side in one dimension and D of the second side in another, this gives the
        // fronts A-C and B-C.
        List<Front> fronts = new ArrayList<>();
        for (WarCampaignRecord campaign : campaigns) {
            List<Front> campaignFronts = new ArrayList<>();
            for (TerritoryNodeRecord first : nodes) {
                if (!first.active() || !campaign.firstMindId().equals(first.ownerMindId())) continue;
                for (TerritoryNodeRecord second : nodes) {
                    if (!second.active() || !campaign.secondMindId().equals(second.ownerMindId())
                            || !first.dimension().equals(second.dimension())) continue;
                    // The distance is the straight-line distance between the block positions. For
                    // example, (0,0,0) and (3,4,0) give a squared distance of 25 and a distance of
                    // 5.
                    campaignFronts.add(new Front(campaign.firstMindId(), campaign.secondMindId(), first.nodeId(),
                            second.nodeId(), first.dimension(), Math.sqrt(first.pos().distSqr(second.pos()))));
                }
            }
            // Ties in distance are broken by node ids, so equal distances always come out in the
            // same order.
            campaignFronts.sort(Comparator.comparingDouble(Front::distance)
                    .thenComparing(Front::firstNodeId).thenComparing(Front::secondNodeId));
            // Sorting stays within a campaign. Campaigns follow the order of the given collection,
            // not the order of their distances.
            fronts.addAll(campaignFronts);
        }
        return List.copyOf(fronts);
    }

    private boolean freshIntent(UUID campaignId, UUID mindId, long now) {
        Long at = truceIntents.get(new WarStrategyRequestKey(campaignId, mindId));
        // The bound is strict, so an intent exactly TRUCE_INTENT_TICKS old is stale.
        return at != null && now - at < TRUCE_INTENT_TICKS;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag planList = new ListTag();
        for (WarStrategyPlan plan : plans.values()) {
            CompoundTag entry = keyTag(plan.campaignId(), plan.mindId());
            // Stored by enum name and read back through WarStrategyAction.parse, so a name parse
            // no longer accepts drops the plan on load.
            entry.putString("Action", plan.action().name());
            // Each target id gets a compound of its own under "Id", and uuids reads them back.
            entry.put("Targets", uuidList(plan.targetIds()));
            entry.putLong("DecidedAt", plan.decidedTick());
            entry.putString("Trigger", plan.trigger().name());
            planList.add(entry);
        }
        tag.put("Plans", planList);
        ListTag orderList = new ListTag();
        for (WarPlayerOrderRules.Order order : orders.values()) {
            CompoundTag entry = keyTag(order.campaignId(), order.mindId());
            entry.putString("Directive", order.action().name());
            // A null player is left out rather than written, and load restores it as null.
            if (order.playerId() != null) entry.putUUID("Player", order.playerId());
            entry.putLong("IssuedAt", order.issuedTick());
            entry.putLong("ExpiresAt", order.expiresTick());
            orderList.add(entry);
        }
        tag.put("Orders", orderList);
        ListTag offerList = new ListTag();
        for (WarSurrenderOffer offer : surrenderOffers.values()) {
            CompoundTag entry = new CompoundTag();
            // Both minds are written, because load rebuilds the key from the campaign and the
            // receiving mind.
            entry.putUUID("Campaign", offer.campaignId());
            entry.putUUID("Offering", offer.offeringMindId());
            entry.putUUID("Receiving", offer.receivingMindId());
            entry.putLong("OfferedAt", offer.offeredTick());
            entry.putLong("ExpiresAt", offer.expiresTick());
            offerList.add(entry);
        }
        tag.put("SurrenderOffers", offerList);
        ListTag intentList = new ListTag();
        for (Map.Entry<WarStrategyRequestKey, Long> intent : truceIntents.entrySet()) {
            CompoundTag entry = keyTag(intent.getKey().campaignId(), intent.getKey().mindId());
            entry.putLong("At", intent.getValue());
            intentList.add(entry);
        }
        tag.put("TruceIntents", intentList);
        ListTag detachmentList = new ListTag();
        for (WarDetachmentRecord detachment : detachments.values()) {
            CompoundTag entry = keyTag(detachment.campaignId(), detachment.mindId());
            entry.putUUID("Id", detachment.detachmentId());
            entry.putString("Action", detachment.action().name());
            entry.putUUID("Source", detachment.sourceNodeId());
            entry.putUUID("Target", detachment.targetId());
            entry.putLong("CreatedAt", detachment.createdTick());
            detachmentList.add(entry);
        }
        tag.put("Detachments", detachmentList);
        ListTag observationList = new ListTag();
        for (Observation seen : observations) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Observer", seen.observerMindId());
            entry.putUUID("Subject", seen.subjectMindId());
            entry.putString("Kind", seen.kind());
            // The position is packed into one long and unpacked with BlockPos.of on load.
            entry.putLong("Pos", seen.pos().asLong());
            entry.putLong("At", seen.tick());
            observationList.add(entry);
        }
        tag.put("Observations", observationList);
        ListTag budgetList = new ListTag();
        for (Map.Entry<UUID, WarAiBudgetRules.Window> budget : budgets.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Mind", budget.getKey());
            entry.putLong("Hour", budget.getValue().hour());
            entry.putInt("Requests", budget.getValue().requests());
            entry.putLong("Tokens", budget.getValue().tokens());
            budgetList.add(entry);
        }
        tag.put("Budgets", budgetList);
        return tag;
    }

    /** Entries missing an id or naming an unknown action, directive or trigger are skipped. */
    static WarTheaterData load(CompoundTag tag) {
        WarTheaterData data = new WarTheaterData();
        for (CompoundTag entry : compounds(tag, "Plans")) {
            WarStrategyAction action = WarStrategyAction.parse(entry.getString("Action"));
            // The name must match a constant exactly, case included, or the plan is skipped.
            WarStrategyTrigger trigger = constant(WarStrategyTrigger.class, entry.getString("Trigger"));
            if (!hasKey(entry) || action == null || trigger == null) continue;
            data.putPlan(new WarStrategyPlan(entry.getUUID("Campaign"), entry.getUUID("Mind"), action,
                    uuids(entry, "Targets"), entry.getLong("DecidedAt"), trigger));
        }
        for (CompoundTag entry : compounds(tag, "Orders")) {
            WarPlayerOrderRules.Directive directive =
                    constant(WarPlayerOrderRules.Directive.class, entry.getString("Directive"));
            if (!hasKey(entry) || directive == null) continue;
            WarPlayerOrderRules.Order order = new WarPlayerOrderRules.Order(entry.getUUID("Campaign"),
                    entry.getUUID("Mind"), directive, entry.hasUUID("Player") ? entry.getUUID("Player") : null,
                    entry.getLong("IssuedAt"), entry.getLong("ExpiresAt"));
            // Orders go straight into the map, so a saved order is restored even if it is no
            // longer active.
            data.orders.put(new WarStrategyRequestKey(order.campaignId(), order.mindId()), order);
        }
        for (CompoundTag entry : compounds(tag, "SurrenderOffers")) {
            if (!entry.hasUUID("Campaign") || !entry.hasUUID("Offering") || !entry.hasUUID("Receiving")) continue;
            WarSurrenderOffer offer = new WarSurrenderOffer(entry.getUUID("Campaign"), entry.getUUID("Offering"),
                    entry.getUUID("Receiving"), entry.getLong("OfferedAt"), entry.getLong("ExpiresAt"));
            data.surrenderOffers.put(new WarStrategyRequestKey(offer.campaignId(), offer.receivingMindId()), offer);
        }
        for (CompoundTag entry : compounds(tag, "TruceIntents")) {
            if (!hasKey(entry)) continue;
            data.truceIntents.put(new WarStrategyRequestKey(entry.getUUID("Campaign"), entry.getUUID("Mind")),
                    entry.getLong("At"));
        }
        for (CompoundTag entry : compounds(tag, "Detachments")) {
            WarStrategyAction action = WarStrategyAction.parse(entry.getString("Action"));
            if (!hasKey(entry) || action == null || !entry.hasUUID("Id") || !entry.hasUUID("Source")
                    || !entry.hasUUID("Target")) continue;
            // Detachments go straight into the map rather than through putDetachment, so older
            // records of the same mind are not pruned on load.
            data.detachments.put(entry.getUUID("Id"), new WarDetachmentRecord(entry.getUUID("Id"),
                    entry.getUUID("Campaign"), entry.getUUID("Mind"), action, entry.getUUID("Source"),
                    entry.getUUID("Target"), entry.getLong("CreatedAt")));
        }
        for (CompoundTag entry : compounds(tag, "Observations")) {
            if (!entry.hasUUID("Observer") || !entry.hasUUID("Subject")) continue;
            // Kind, Pos and At are not checked. Missing values come back as the tag library's
            // defaults.
            data.observations.add(new Observation(entry.getUUID("Observer"), entry.getUUID("Subject"),
                    entry.getString("Kind"), BlockPos.of(entry.getLong("Pos")), entry.getLong("At")));
        }
        for (CompoundTag entry : compounds(tag, "Budgets")) {
            if (!entry.hasUUID("Mind")) continue;
            // Missing numbers read as 0 under the tag library's defaults.
            data.budgets.put(entry.getUUID("Mind"), new WarAiBudgetRules.Window(entry.getLong("Hour"),
                    entry.getInt("Requests"), entry.getLong("Tokens")));
        }
        return data;
    }

    /**
     * Plans, orders, intents and detachments all share these two names, which hasKey checks on
     * load.
     */
    private static CompoundTag keyTag(UUID campaignId, UUID mindId) {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Campaign", campaignId);
        entry.putUUID("Mind", mindId);
        return entry;
    }

    private static boolean hasKey(CompoundTag entry) {
        return entry.hasUUID("Campaign") && entry.hasUUID("Mind");
    }

    private static ListTag uuidList(List<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        }
        return list;
    }

    private static List<UUID> uuids(CompoundTag tag, String key) {
        List<UUID> ids = new ArrayList<>();
        for (CompoundTag entry : compounds(tag, key)) {
            // Target entries without an id are skipped, so the list may be shorter than the one
            // saved.
            if (entry.hasUUID("Id")) ids.add(entry.getUUID("Id"));
        }
        return ids;
    }

    private static List<CompoundTag> compounds(CompoundTag tag, String key) {
        List<CompoundTag> entries = new ArrayList<>();
        // A missing tag, a missing key or a key holding a non-list value gives an empty list, so
        // load skips that collection.
        if (tag == null || !tag.contains(key, Tag.TAG_LIST)) return entries;
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) entries.add(list.getCompound(i));
        return entries;
    }

    /**
     * The match is case-sensitive, and a name that matches no constant, including null, gives
     * null.
     */
    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name)) return value;
        }
        return null;
    }
}
