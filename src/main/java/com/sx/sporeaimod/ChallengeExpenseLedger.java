/*
 * Records an immutable expense ledger for one challenge session: at most 12 receipts keyed by unit
 * UUID, each a cost and outcome. `reserve` and `settle` never mutate; they return a Result holding
 * the same or a new ledger, the caller's adjusted balance and a status, which the caller must
 * store together. Receipts are kept sorted by UUID, so `save` writes indexed entries in a stable
 * order and `read` rebuilds them under strict checks.
 */
package com.sx.sporeaimod;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record ChallengeExpenseLedger(UUID sessionId, UUID playerId, UUID mindId,
                                     Map<UUID, ChallengeExpenseLedger.Receipt> receipts) {
    /**
     * A receipt moves from RESERVED to SPAWNED or REFUNDED; REFUND_DUE marks a refund deferred
     * because it would overflow the balance.
     */
    public enum Outcome {RESERVED, REFUND_DUE, SPAWNED, REFUNDED}
    public enum Status {
        RESERVED, SPAWNED, REFUNDED, UNCHANGED, DENIED, NO_FUNDS, CAPACITY, CONFLICT,
        REFUND_PENDING
    }

    public record Receipt(int cost, Outcome outcome) {
        public Receipt {
            if (cost < 0) {
                throw new IllegalArgumentException("negative expense");
            }
            Objects.requireNonNull(outcome);
        }
    }

    public record Result(ChallengeExpenseLedger ledger, int balance, Status status) {}

    /**
     * Rejects nulls and more than 12 receipts, then stores a sorted unmodifiable copy.
     */
    public ChallengeExpenseLedger {
        Objects.requireNonNull(sessionId);
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(mindId);
        Objects.requireNonNull(receipts);
        if (receipts.size() > 12) {
            throw new IllegalArgumentException("too many challenge receipts");
        }
        TreeMap<UUID, Receipt> sorted = new TreeMap<>();
        receipts.forEach((id, value) -> sorted.put(Objects.requireNonNull(id), Objects.requireNonNull(value)));
        receipts = Collections.unmodifiableMap(sorted);
    }

    private boolean matches(ChallengeUnitIdentity id) {
        return id != null && sessionId.equals(id.sessionId()) && playerId.equals(id.playerId())
                && mindId.equals(id.mindId());
    }

    private Result same(int balance, Status status) {
        return new Result(this, balance, status);
    }

    private Result change(UUID unit, Receipt receipt, int balance, Status status) {
        TreeMap<UUID, Receipt> next = new TreeMap<>(receipts);
        next.put(unit, receipt);
        return new Result(new ChallengeExpenseLedger(sessionId, playerId, mindId, next), balance, status);
    }

    private static void balance(int balance) {
        if (balance < 0) {
            throw new IllegalArgumentException("negative balance");
        }
    }

    /**
     * A repeated reserve with the same cost is UNCHANGED and any other cost is CONFLICT.
     * Otherwise, balance 10 and cost 4 gives RESERVED with balance 6, while cost 11 gives
     * NO_FUNDS.
     */
    public Result reserve(ChallengeUnitIdentity id, int cost, int balance) {
        balance(balance);
        if (cost < 0) {
            throw new IllegalArgumentException("negative cost");
        }
        if (!matches(id)) {
            return same(balance, Status.DENIED);
        }
        Receipt existing = receipts.get(id.unitId());
        if (existing != null) {
            return same(balance, existing.cost() == cost ? Status.UNCHANGED : Status.CONFLICT);
        }
        if (receipts.size() == 12) {
            return same(balance, Status.CAPACITY);
        }
        if (balance < cost) {
            return same(balance, Status.NO_FUNDS);
        }
        return change(id.unitId(), new Receipt(cost, Outcome.RESERVED), balance - cost, Status.RESERVED);
    }

    /**
     * From RESERVED with cost 4 and balance 6, inserted gives SPAWNED with balance 6, and not
     * inserted gives REFUNDED with balance 10.
     */
    public Result settle(ChallengeUnitIdentity id, boolean inserted, int balance) {
        balance(balance);
        if (!matches(id)) {
            return same(balance, Status.DENIED);
        }
        Receipt receipt = receipts.get(id.unitId());
        if (receipt == null) {
            return same(balance, Status.DENIED);
        }
        Outcome desired = inserted ? Outcome.SPAWNED : Outcome.REFUNDED;
        // A unit whose refund is already owed can never be marked spawned.
        if (receipt.outcome() == Outcome.REFUND_DUE && inserted) {
            return same(balance, Status.CONFLICT);
        }
        // A receipt already in a final state is left alone: a repeat of the same outcome is
        // UNCHANGED, and the opposite outcome is CONFLICT.
        if (receipt.outcome() != Outcome.RESERVED && receipt.outcome() != Outcome.REFUND_DUE) {
            return same(balance, receipt.outcome() == desired ? Status.UNCHANGED : Status.CONFLICT);
        }
        // A refund that would push the balance past `Integer.MAX_VALUE` becomes REFUND_DUE with
        // the balance unchanged and status REFUND_PENDING. For example, balance `MAX_VALUE - 2`
        // plus cost 4; a later settle at a lower balance completes it.
        if (!inserted && (long) balance + receipt.cost() > Integer.MAX_VALUE) {
            return receipt.outcome() == Outcome.REFUND_DUE
                    ? same(balance, Status.REFUND_PENDING)
                    : change(id.unitId(), new Receipt(receipt.cost(), Outcome.REFUND_DUE), balance,
                    Status.REFUND_PENDING);
        }
        return change(id.unitId(), new Receipt(receipt.cost(), desired),
                inserted ? balance : balance + receipt.cost(),
                inserted ? Status.SPAWNED : Status.REFUNDED);
    }

    /**
     * Counts and costs are written as decimal strings, and entry indexes follow the sorted map
     * order.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Version", "1");
        tag.putUUID("Session", sessionId);
        tag.putUUID("Player", playerId);
        tag.putUUID("Mind", mindId);
        tag.putString("Count", Integer.toString(receipts.size()));
        int i = 0;
        for (Map.Entry<UUID, Receipt> entry : receipts.entrySet()) {
            tag.putUUID("Unit" + i, entry.getKey());
            tag.putString("Cost" + i, Integer.toString(entry.getValue().cost()));
            tag.putString("Outcome" + i, entry.getValue().outcome().name());
            i++;
        }
        return tag;
    }

    /**
     * Any deviation gives empty: wrong version, a missing UUID, count above 12, a duplicate unit
     * or unknown outcome name, a bad integer, or any extra key. Parse, `valueOf` and Receipt
     * failures all throw IllegalArgumentException.
     */
    public static Optional<ChallengeExpenseLedger> read(CompoundTag tag) {
        if (tag == null || !"1".equals(tag.getString("Version"))) {
            return Optional.empty();
        }
        try {
            for (String key : List.of("Session", "Player", "Mind")) {
                if (!tag.hasUUID(key)) {
                    return Optional.empty();
                }
            }
            int count = integer(tag, "Count");
            if (count > 12) {
                return Optional.empty();
            }
            HashSet<String> keys = new HashSet<>(Set.of("Version", "Session", "Player", "Mind", "Count"));
            TreeMap<UUID, Receipt> receipts = new TreeMap<>();
            for (int i = 0; i < count; i++) {
                keys.add("Unit" + i);
                keys.add("Cost" + i);
                keys.add("Outcome" + i);
                if (!tag.hasUUID("Unit" + i)) {
                    return Optional.empty();
                }
                Receipt prior = receipts.put(tag.getUUID("Unit" + i),
                        new Receipt(integer(tag, "Cost" + i), Outcome.valueOf(tag.getString("Outcome" + i))));
                if (prior != null) {
                    return Optional.empty();
                }
            }
            // Comparing the exact key sets rejects tags carrying entries beyond the declared
            // count.
            if (!keys.equals(tag.getAllKeys())) {
                return Optional.empty();
            }
            return Optional.of(new ChallengeExpenseLedger(tag.getUUID("Session"),
                    tag.getUUID("Player"), tag.getUUID("Mind"), receipts));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Only canonical non-negative decimals pass; `5` is accepted, while `-5`, `+5` and `007` are
     * rejected.
     */
    private static int integer(CompoundTag tag, String key) {
        String raw = tag.getString(key);
        int value = Integer.parseInt(raw);
        if (value < 0 || !raw.equals(Integer.toString(value))) {
            throw new IllegalArgumentException("invalid expense integer");
        }
        return value;
    }
}
