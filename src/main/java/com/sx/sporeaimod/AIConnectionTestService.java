/*
 * Runs a server-side connection test of a mind's AI route in three player requests. Preview issues
 * a single-use token; start checks that token and hands the probe to a small thread pool; poll
 * reports the job until it completes. Every request first passes admit, which checks permission,
 * prunes old entries and charges a per-player request budget. Previews and jobs are kept one per
 * player UUID in maps used only on the server thread, and the pool thread reports back only
 * through a job's future and flags.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIConnectionProbe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class AIConnectionTestService {
    public enum Status {READY, PENDING, FINISHED, FORBIDDEN, OFFLINE, INVALID_TARGET, CONFIG_REQUIRED,
        STALE, EXPIRED, BUSY, COOLDOWN, BUDGET, RATE_LIMITED, UNAVAILABLE}
    public record View(Status status, UUID requestId, UUID mindId, AIConnectionProbe.Status result, int httpStatus) {}
    private record Preview(ServerPlayer actor, UUID mind, UUID token, long issued, long revision, AIClient.ConnectionRoute route) {}
    private static final class Job {
        final Preview preview;
        final Object owner;
        final AIConnectionAdmission.Ticket admission;
        /**
         * Set on the server thread when permission is lost or a poll finds the job stale; once
         * set, the job never reports FINISHED.
         */
        boolean invalid;
        /**
         * Written on a pool thread when the probe fails or is interrupted, and read on the server
         * thread.
         */
        volatile boolean unavailable;
        /** Game time at which the server thread first saw the result complete, or -1 before then. */
        long done = -1L;
        final CompletableFuture<AIConnectionProbe.Result> result = new CompletableFuture<>();
        Job(Preview p, Object o, AIConnectionAdmission.Ticket t) { preview = p; owner = o; admission = t; }
    }

    private static MinecraftServer session;
    /**
     * Identity of the current server session; reset swaps it, so jobs created before a restart
     * fail the owner check.
     */
    private static Object owner = new Object();
    private static ThreadPoolExecutor executor;
    private static final AIConnectionAdmission ADMISSION = new AIConnectionAdmission();
    private static final MindActionDiagnosticRequestBudget REQUESTS = new MindActionDiagnosticRequestBudget(128);
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    private AIConnectionTestService() {}

    @SubscribeEvent public static void started(ServerStartedEvent e) {
        reset(); session = e.getServer();
        // Two threads plus a two-slot queue with AbortPolicy: at most four tests run or wait, and
        // a fifth start is rejected as BUSY.
        executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), r -> {
            Thread t = new Thread(r, "SporeAI-connection-test"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { if (session == e.getServer()) reset(); }
    private static void reset() { session = null; owner = new Object(); PREVIEWS.clear(); JOBS.clear(); REQUESTS.clear(); ADMISSION.clear(); if (executor != null) executor.shutdownNow(); executor = null; }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.server != session) return;
        // Only entries held by this exact entity are removed, so a newer login under the same UUID
        // keeps its own.
        PREVIEWS.computeIfPresent(p.getUUID(), (id, old) -> old.actor() == p ? null : old);
        JOBS.computeIfPresent(p.getUUID(), (id, old) -> old.preview.actor() == p ? null : old);
        ServerPlayer online = session.getPlayerList().getPlayer(p.getUUID());
        if (online == null || online == p) REQUESTS.remove(p.getUUID());
    }
    private static View error(Status s) { return new View(s, null, null, null, 0); }
    private static boolean authorized(ServerPlayer p) {
        // The caller must be on the server thread and be the entity currently registered under its
        // UUID; it then needs permission level 2 or to be the singleplayer host.
        if (p == null || session == null || p.server != session || !session.isSameThread() || session.getPlayerList().getPlayer(p.getUUID()) != p) return false;
        GameProfile host = session.getSingleplayerProfile();
        return p.hasPermissions(2) || (host != null && host.getId().equals(p.getUUID()));
    }
    private static Status admit(ServerPlayer p) {
        if (!authorized(p)) {
            // A refused player loses its preview and has its job marked invalid, so losing
            // permission also stops a running test from being reported.
            if (p != null && session != null && p.server == session && session.isSameThread()) {
                PREVIEWS.computeIfPresent(p.getUUID(), (id, old) -> old.actor() == p ? null : old);
                Job old = JOBS.get(p.getUUID());
                if (old != null && old.preview.actor() == p) old.invalid = true;
            }
            return Status.FORBIDDEN;
        }
        long now = session.overworld().getGameTime();
        // Previews live up to 2400 ticks and finished jobs 1200 after they are first seen finished;
        // unfinished jobs are never pruned.
        // Every admitted request, polls included, draws on the budget.
        PREVIEWS.values().removeIf(v -> now < v.issued() || now - v.issued() > 2400L);
        JOBS.values().forEach(j -> { if (j.done < 0L && j.result.isDone()) j.done = now; });
        JOBS.values().removeIf(j -> j.done >= 0L && (now < j.done || now - j.done > 1200L));
        return REQUESTS.tryAcquire(p.getUUID(), now) ? Status.READY : Status.RATE_LIMITED;
    }
    private static boolean target(ServerPlayer p, UUID mind) {
        return mind != null && MindAIProfilePermissionService.canView(p, mind)
                && !MultiMindWorldData.get(p.server.overworld()).isArchived(mind)
                && !HiveWorldData.get(p.server.overworld()).isPermanentlyDead(mind);
    }
    private static boolean current(Preview p) {
        return authorized(p.actor()) && target(p.actor(), p.mind())
                && HiveWorldData.get(session.overworld()).getMindAIRoutingRevision(p.mind()) == p.revision()
                && AIClient.connectionRouteCurrent(p.route());
    }
    public static View preview(ServerPlayer p, UUID mind) {
        Status gate = admit(p);
        if (gate != Status.READY) return error(gate);
        if (AIModeRuntime.capture(session) == null) return error(Status.OFFLINE);
        if (!target(p, mind)) return error(Status.INVALID_TARGET);
        AIClient.ConnectionRoute route = AIClient.captureConnectionRoute(mind);
        if (route == null) return error(Status.CONFIG_REQUIRED);
        // At most 128 players may hold previews; a player replacing their own preview is not
        // counted as a new one.
        if (PREVIEWS.size() >= 128 && !PREVIEWS.containsKey(p.getUUID())) return error(Status.BUSY);
        Preview preview = new Preview(p, mind, UUID.randomUUID(), session.overworld().getGameTime(),
                HiveWorldData.get(session.overworld()).getMindAIRoutingRevision(mind), route);
        PREVIEWS.put(p.getUUID(), preview);
        return new View(Status.READY, preview.token(), mind, null, 0);
    }
    public static View start(ServerPlayer p, UUID mind, UUID token) {
        Status gate = admit(p);
        if (gate != Status.READY) return error(gate);
        Preview preview = PREVIEWS.get(p.getUUID());
        if (preview == null || preview.actor() != p || !preview.mind().equals(mind) || !preview.token().equals(token)) return error(Status.STALE);
        // The preview is consumed before the remaining checks, so any failed start needs a new
        // preview.
        PREVIEWS.remove(p.getUUID());
        long now = session.overworld().getGameTime();
        // For example, with a preview issued at tick 1000, a start at 2300 gets EXPIRED, while one
        // at 3500 finds it pruned and gets STALE.
        if (now - preview.issued() > 1200L) return error(Status.EXPIRED);
        if (!current(preview)) return error(Status.STALE);
        if (JOBS.size() >= 128 && !JOBS.containsKey(p.getUUID())) return error(Status.BUSY);
        AIConnectionAdmission.Decision admission = ADMISSION.begin(p.getUUID(), mind, now);
        // Refusals map onto Status by name, with INVALID reported as STALE; any other refusal name
        // needs a Status constant of the same name, or valueOf throws.
        if (admission.status() != AIConnectionAdmission.Status.ACCEPTED) return error(Status.valueOf(
                admission.status().name().equals("INVALID") ? "STALE" : admission.status().name()));
        Job job = new Job(preview, owner, admission.ticket());
        JOBS.put(p.getUUID(), job);
        MinecraftServer server = session;
        try {
            executor.execute(() -> {
                AIConnectionProbe.Result result = null;
                try {
                    // The job is re-validated on the server thread before the probe runs off-thread.
                    boolean permit = server.submit(() -> session == server && owner == job.owner
                            && JOBS.get(p.getUUID()) == job && !job.invalid && current(preview))
                            .get(2, TimeUnit.SECONDS);
                    // A refused permit leaves result null, which poll reports as STALE; a timeout
                    // or error marks the job unavailable instead.
                    result = permit ? AIClient.probeConnection(preview.route()) : null;
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                    job.unavailable = true;
                } catch (Exception unavailable) {
                    job.unavailable = true;
                } finally {
                    // Always frees the admission slot and completes the future, so poll can't see
                    // a job that never finishes.
                    ADMISSION.finish(job.admission);
                    job.result.complete(result);
                }
            });
        } catch (RejectedExecutionException busy) {
            // The job is removed only if it is still this one, and the ticket is returned because
            // no task will free it.
            JOBS.remove(p.getUUID(), job);
            ADMISSION.finish(job.admission);
            return error(Status.BUSY);
        }
        return new View(Status.PENDING, token, mind, null, 0);
    }
    public static View poll(ServerPlayer p, UUID token) {
        Status gate = admit(p);
        if (gate != Status.READY) return error(gate);
        Job job = JOBS.get(p.getUUID());
        if (job == null || job.preview.actor() != p || !job.preview.token().equals(token)) return error(Status.STALE);
        // Invalid is permanent: later polls stay STALE even if permission or the route comes back.
        if (job.invalid || job.owner != owner || !current(job.preview)) {
            job.invalid = true; return error(Status.STALE);
        }
        if (!job.result.isDone()) return new View(Status.PENDING, token, job.preview.mind(), null, 0);
        AIConnectionProbe.Result result = job.result.getNow(null);
        // No result means no probe ran to completion: UNAVAILABLE after an error or interrupt,
        // STALE when the permit was refused.
        return result == null ? error(job.unavailable ? Status.UNAVAILABLE : Status.STALE)
                : new View(Status.FINISHED, token, job.preview.mind(), result.status(), result.httpStatus());
    }
}
