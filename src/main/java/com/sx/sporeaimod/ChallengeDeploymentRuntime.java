/*
 * Deploys a planned batch of challenge units into a level, charging each unit to the session's
 * expense ledger before any entity is added. `deployForPlayer` adds checks on the acting player
 * and then defers to `deploy`. `deploy` validates the whole plan, reserves a receipt for every
 * unit, and writes a recovery checkpoint. It then inserts units one at a time and settles each
 * receipt as spawned or refunded, then saves or closes the session account. The thread-local BUSY
 * set stops a nested deployment of the same session on the same thread, and the Result carries the
 * outcome, inserted IDs, refunded total and IDs left for reconciliation.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class ChallengeDeploymentRuntime {

    public enum Status {
        /**
         * DENIED is returned only before any unit is reserved or inserted; RECOVERY_REQUIRED means
         * some receipt or checkpoint could not be brought to a final state.
         */
        DENIED, SETTLED, CANCELLED, RECOVERY_REQUIRED
    }

    public record Planned(Mob unit, int cost) {
    }

    public record Result(Status status, List<UUID> inserted, int refunded, List<UUID> unresolved) {
        /**
         * Copying freezes the working lists, so later edits to them cannot alter a returned
         * Result; `List.copyOf` also rejects null entries.
         */
        public Result {
            inserted = List.copyOf(inserted);
            unresolved = List.copyOf(unresolved);
        }
    }

    /**
     * Holds the sessions this thread is currently deploying; a second `deploy` for a session
     * already in the set is denied instead of interleaving ledger changes.
     */
    private static final ThreadLocal<Set<ChallengeWaveSession>> BUSY =
            ThreadLocal.withInitial(HashSet::new);

    private ChallengeDeploymentRuntime() {
    }

    private static Result denied() {
        return new Result(Status.DENIED, List.of(), 0, List.of());
    }

    public static Result deployForPlayer(ServerPlayer player, ChallengeWaveSession session,
                                         ChallengeWaveSession.Wave wave, ChallengeArea area,
                                         List<Planned> requested) {
        // The caller must own the session and pass the source-authority check for its mind, and
        // must stand inside the area in the dimension they occupy.
        if (player == null || session == null || !player.getUUID().equals(session.playerId())
                || ChallengeSourceAuthority.check(player, session.mindId()) != ChallengeSourceAuthority.Status.ALLOWED
                || area == null || !area.contains(player.serverLevel().dimension().location().toString(),
                player.getX(), player.getY(), player.getZ())) {
            return denied();
        }
        return deploy(player.serverLevel(), session, wave, area, requested);
    }

    public static Result deploy(ServerLevel level, ChallengeWaveSession session,
                                ChallengeWaveSession.Wave wave, ChallengeArea area,
                                List<Planned> requested) {
        // Must run on the server thread against a live session whose pending wave is exactly this
        // wave, with between 1 and `maximumUnits` planned items.
        if (level == null || !level.getServer().isSameThread() || session == null
                || session.end() != null || wave == null || !wave.equals(session.pending())
                || requested == null || requested.isEmpty() || requested.size() > wave.maximumUnits()
                || !ChallengeAreaRuntime.isLoaded(level, area)) {
            return denied();
        }
        List<Planned> plan;
        try {
            // `List.copyOf` throws on a null element, which turns a malformed plan into a denial
            // and also snapshots the list against outside changes.
            plan = List.copyOf(requested);
        } catch (NullPointerException invalid) {
            return denied();
        }

        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        Optional<ChallengeExpenseLedger> ledger = hive.readChallengeExpenses(server, session.mindId());
        // The ledger must belong to this session and player, and the total can never exceed 12
        // receipts; for example, 10 existing plus 3 planned gives 13, which is denied.
        if (ledger.isEmpty() || !ledger.get().sessionId().equals(session.id())
                || !ledger.get().playerId().equals(session.playerId())
                || ledger.get().receipts().size() + plan.size() > 12) {
            return denied();
        }

        long cost = 0;
        HashSet<UUID> ids = new HashSet<>();
        for (Planned item : plan) {
            // Each unit must be eligible, appear once in the plan and not already hold a receipt.
            if (item.cost() < 0 || !eligible(level, area, item.unit()) || !ids.add(item.unit().getUUID())
                    || ledger.get().receipts().containsKey(item.unit().getUUID())) {
                return denied();
            }
            // A unit that already carries a challenge marker must carry exactly this session's
            // identity for itself; a marker from any other session or player is rejected.
            if (ChallengeUnitIdentity.hasMarker(item.unit().getPersistentData())
                    && !ChallengeUnitIdentity.read(item.unit().getPersistentData(), item.unit().getUUID())
                    .equals(Optional.of(identity(session, item.unit())))) {
                return denied();
            }
            cost += item.cost();
        }
        // Costs are summed as a long, so even 12 costs of `Integer.MAX_VALUE` cannot overflow;
        // costs 5, 5 and 5 (total 15) against 12 points are denied.
        if (cost > Integer.MAX_VALUE || cost > hive.getMindInfectionPoints(session.mindId())
                || !hive.openChallengeExpenses(server, session.mindId(), session.id(), session.playerId())) {
            return denied();
        }
        if (!session.bindCombatArea(area) || !session.combatWindow(level.getGameTime())) {
            return denied();
        }
        // If this session is already in BUSY, the call is denied, because the `finally` that
        // releases BUSY only covers the code after this point.
        if (!BUSY.get().add(session)) {
            return denied();
        }

        ArrayList<Planned> reserved = new ArrayList<>();
        ArrayList<UUID> inserted = new ArrayList<>();
        ArrayList<UUID> unresolved = new ArrayList<>();
        int refunded = 0;
        boolean recovery = false;
        try {
            // A failed first checkpoint returns inside the try, so BUSY is still released.
            if (!ChallengeRecoveryRuntime.checkpoint(server, session, List.of())) {
                return denied();
            }
            boolean ready = true;
            for (Planned item : plan) {
                // Reservation stops at the first failure; items reserved before it stay in
                // `reserved` and, because `ready` is false, are settled below as not inserted,
                // which refunds them.
                if (!ChallengeUnitIdentity.bind(item.unit().getPersistentData(), identity(session, item.unit()))
                        || hive.reserveChallengeExpense(server, identity(session, item.unit()), item.cost())
                        != ChallengeExpenseLedger.Status.RESERVED) {
                    ready = false;
                    break;
                }
                reserved.add(item);
            }
            // A second checkpoint records the planned unit IDs before any insertion; if it fails,
            // nothing is inserted and the result requires recovery.
            if (ready && !ChallengeRecoveryRuntime.checkpoint(server, session, ids)) {
                ready = false;
                recovery = true;
            }

            // After one ambiguous insertion, no later unit is inserted; the rest are settled as
            // not inserted.
            boolean ambiguous = false;
            for (Planned item : reserved) {
                boolean added = false;
                // Session end, pending wave, loaded area and eligibility are rechecked for each
                // unit because earlier insertions can change them.
                if (ready && !ambiguous && session.end() == null && wave.equals(session.pending())
                        && ChallengeAreaRuntime.isLoaded(level, area)
                        && eligible(level, area, item.unit())) {
                    try {
                        added = level.addFreshEntity(item.unit());
                        // The add reported failure, yet the level holds this exact entity, so its
                        // receipt is left unsettled rather than guessed at.
                        if (!added && level.getEntity(item.unit().getUUID()) == item.unit()) {
                            // Insertion state is ambiguous; keep the receipt open for reconciliation
                            unresolved.add(item.unit().getUUID());
                            ambiguous = true;
                            recovery = true;
                            continue;
                        }
                    } catch (RuntimeException failure) {
                        LogUtils.getLogger().warn("SporeAI challenge insertion interrupted; receipt retained for reconciliation",
                                failure);
                        // After an exception the unit is listed as inserted only if the level
                        // holds it, but its receipt is always left unsettled.
                        if (level.getEntity(item.unit().getUUID()) == item.unit()) {
                            inserted.add(item.unit().getUUID());
                        }
                        unresolved.add(item.unit().getUUID());
                        ambiguous = true;
                        recovery = true;
                        continue;
                    } finally {
                        // Runs even after `continue`: if the session ended during insertion, a
                        // unit bound to this session is discarded whether or not the add
                        // succeeded.
                        if (session.end() != null && ChallengeUnitIdentity.read(item.unit().getPersistentData(),
                                item.unit().getUUID()).equals(Optional.of(identity(session, item.unit())))) {
                            item.unit().discard();
                        }
                    }
                }
                if (added) {
                    inserted.add(item.unit().getUUID());
                }
                ChallengeExpenseLedger.Status outcome =
                        hive.settleChallengeExpense(server, identity(session, item.unit()), added);
                // A DENIED settle still counts as UNCHANGED when the stored receipt already has
                // this cost and the same outcome this call would have written.
                if (outcome == ChallengeExpenseLedger.Status.DENIED) {
                    Optional<ChallengeExpenseLedger> current =
                            hive.readChallengeExpenses(server, session.mindId());
                    if (current.isPresent() && current.get().sessionId().equals(session.id())
                            && current.get().playerId().equals(session.playerId())) {
                        ChallengeExpenseLedger.Receipt receipt =
                                current.get().receipts().get(item.unit().getUUID());
                        if (receipt != null && receipt.cost() == item.cost() && receipt.outcome() == (added
                                ? ChallengeExpenseLedger.Outcome.SPAWNED
                                : ChallengeExpenseLedger.Outcome.REFUNDED)) {
                            outcome = ChallengeExpenseLedger.Status.UNCHANGED;
                        }
                    }
                }
                // Refunds are summed from REFUNDED, or UNCHANGED without insertion; two units
                // costing 3 and 4 that were not added give 7. Any other status besides SPAWNED or
                // UNCHANGED, such as REFUND_PENDING or CONFLICT, leaves the unit unresolved.
                if (outcome == ChallengeExpenseLedger.Status.REFUNDED
                        || (outcome == ChallengeExpenseLedger.Status.UNCHANGED && !added)) {
                    refunded += item.cost();
                } else if (outcome != ChallengeExpenseLedger.Status.SPAWNED
                        && outcome != ChallengeExpenseLedger.Status.UNCHANGED) {
                    unresolved.add(item.unit().getUUID());
                    recovery = true;
                }
            }

            if (session.end() == null && !session.settle(wave, inserted, level.getGameTime())) {
                recovery = true;
            }
            // A live session gets a checkpoint with an empty ID set; an ended session's account is
            // finished instead.
            boolean saved = session.end() == null
                    ? ChallengeRecoveryRuntime.checkpoint(server, session, List.of())
                    : ChallengeRecoveryRuntime.finishAccount(server, session);
            if (!saved) {
                recovery = true;
            }
            // Recovery outranks cancellation, and a session ended as COMPLETED still reports
            // SETTLED.
            boolean cancelled = session.end() != null
                    && session.end() != ChallengeWaveSession.End.COMPLETED;
            return new Result(recovery ? Status.RECOVERY_REQUIRED
                    : cancelled ? Status.CANCELLED : Status.SETTLED,
                    inserted, refunded, unresolved);
        } finally {
            BUSY.get().remove(session);
            // The thread-local is dropped once empty so no set lingers on the thread.
            if (BUSY.get().isEmpty()) {
                BUSY.remove();
            }
        }
    }

    /**
     * This identity is both the unit's marker value and its ledger key; the ledger accepts it only
     * when session, player and mind all match.
     */
    private static ChallengeUnitIdentity identity(ChallengeWaveSession session, Mob unit) {
        return new ChallengeUnitIdentity(session.id(), session.playerId(), session.mindId(), unit.getUUID());
    }

    private static boolean eligible(ServerLevel level, ChallengeArea area, Mob unit) {
        // A unit qualifies only while it is an unadded, unremoved mob of this level, is neither a
        // mind entity nor a hive tumor, and no entity holds its UUID. It must also be inside the
        // area and free of collisions.
        return unit != null && unit.level() == level && !unit.isRemoved() && !unit.isAddedToLevel()
                && !MindIdentityManager.isMindEntity(unit) && !MindIdentityManager.isHiveTumor(unit)
                && level.getEntity(unit.getUUID()) == null
                && area.contains(level.dimension().location().toString(), unit.getX(), unit.getY(), unit.getZ())
                && level.noCollision(unit);
    }
}
