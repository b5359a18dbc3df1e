/*
 * Serves a player's stored mind dialogue history in pages, driven by request frames from the
 * client and advanced once per server tick. `receive` checks each incoming frame against the
 * player's single `Job` and only changes counters and modes, while `onTick` polls that job's
 * asynchronous futures (opening, history, summary or source steps, then encoding on one background
 * thread) and sends headers, chunks and progress reports. A page is announced by a header and then
 * sent in 4096-byte chunks, one per tick, each only after the client asks for it in order. All
 * state lives in a `Session` that is replaced when the server starts and torn down when it stops.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindHistoryServer {
    /**
     * Encoded page bytes plus the UTF-8 header text derived from them; the header goes out as
     * operation 4 before any chunk of `bytes` is sent.
     */
    private record Prepared(byte[] bytes, byte[] header) {}
    /**
     * Null between server stop and start; `valid` compares against it, so frames and ticks
     * belonging to a replaced session are refused.
     */
    private static Session current;

    private static final class Session {
        final MinecraftServer server;
        final Map<UUID, Job> jobs = new HashMap<>();
        final Map<UUID, Long> starts = new HashMap<>();
        /**
         * One worker with a queue of 16 pending encodings; a further submission is rejected with
         * `RejectedExecutionException`, which `onTick` reports to the player as "busy".
         */
        final ExecutorService encoding = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), runnable -> {
            Thread thread = new Thread(runnable, "sporeai-history-wire");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * Counts `onTick` calls so progress reports go out every 20 ticks.
         */
        long tick;

        Session(MinecraftServer server) { this.server = server; }
    }

    private static final class Job {
        final ServerPlayer player;
        final UUID request;
        final UUID mind;
        final String stamp;
        final AtomicBoolean cancelled = new AtomicBoolean();
        CompletableFuture<MindDialogueRepository.History> opening;
        MindDialogueRepository.History history;
        CompletableFuture<MindDialogueRepository.HistoryPage> stepping;
        CompletableFuture<MindDialogueRepository.SummaryPage> summaryStep;
        CompletableFuture<MindDialogueRepository.SourcePage> sourceStep;
        /**
         * 0 pages plain history, 1 pages the summary catalog, 2 pages the source entries of one
         * chosen summary row.
         */
        int mode;
        /**
         * -1 means no selection is waiting; operation 10 sets it and `onTick` consumes it when it
         * starts a source step.
         */
        int selection = -1;
        /**
         * Row count of the last summary page sent, used to bound the index of operation 10.
         */
        int summaryRows;
        boolean catalogDone;
        CompletableFuture<Prepared> encoding;
        String phase = "opening";
        /**
         * Encoded bytes of the page being delivered; null means no page is held and `onTick` may
         * start the next step.
         */
        byte[] data;
        int page;
        /**
         * Index of the next chunk the client may ask for; once `nextChunk * 4096` reaches the data
         * length the page counts as delivered.
         */
        int nextChunk;
        /**
         * Chunk asked for but not yet sent, or -1; only one request may be pending at a time.
         */
        int requestedChunk = -1;
        boolean done;
        /**
         * Monotonic milliseconds; starts five minutes out and is pushed forward by later client
         * frames.
         */
        long expires = now() + 300_000L;

        Job(ServerPlayer player, MindHistoryPayloads.Frame frame) {
            this.player = player;
            request = frame.request();
            mind = frame.mind();
            // Captured at start so `fresh` can drop the job if the mind's compaction stamp changes
            // during paging.
            stamp = HivemindAIController.compactionStamp(player, mind);
        }
    }

    /**
     * Based on `nanoTime`, so the timeouts and throttle are unaffected by wall-clock changes.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }
    /**
     * Any leftover session is stopped first so its jobs and worker thread are released.
     */
    @SubscribeEvent public static void onStart(ServerStartedEvent event) { if (current != null) stop(current); current = new Session(event.getServer()); }
    @SubscribeEvent public static void onStop(ServerStoppingEvent event) { if (current != null && current.server == event.getServer()) { stop(current); current = null; } }
    /**
     * Also forgets the player's last start time, so the one-second throttle does not carry over
     * after logging back in.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { if (current != null) { cancel(current, event.getEntity().getUUID()); current.starts.remove(event.getEntity().getUUID()); } }
    /**
     * The key set is copied because `cancel` removes entries while this loops; `shutdownNow`
     * interrupts the encoder thread.
     */
    private static void stop(Session session) { for (UUID player : List.copyOf(session.jobs.keySet())) cancel(session, player); session.encoding.shutdownNow(); session.starts.clear(); }
    /**
     * Requires the session to still be current, the player to be the live entity for that UUID on
     * this server, the feature to be enabled and view permission on the mind.
     */
    private static boolean valid(Session session, ServerPlayer player, UUID mind) { return current == session && player.server == session.server && session.server.getPlayerList().getPlayer(player.getUUID()) == player && MindDialogueServer.enabled() && MindAIProfilePermissionService.canView(player, mind); }
    private static boolean fresh(Session session, Job job) { return valid(session, job.player, job.mind) && job.stamp.equals(HivemindAIController.compactionStamp(job.player, job.mind)); }

    private static void cancel(Session session, UUID player) {
        // Removing the job first means later ticks and frames no longer see it; the cancelled flag
        // is polled by the repository through the supplier given to `openHistory`.
        Job job = session.jobs.remove(player);
        if (job == null) return;
        job.cancelled.set(true);
        if (job.history != null) job.history.close();
        if (job.opening != null) {
            job.opening.cancel(false);
            // An already opened history must still be released
            if (job.opening.isDone() && !job.opening.isCompletedExceptionally() && !job.opening.isCancelled()) {
                // Here `history` may still be null because `onTick` had not yet joined the
                // finished open.
                MindDialogueRepository.History opened = job.opening.getNow(null);
                if (opened != null) opened.close();
            }
        }
        if (job.stepping != null) job.stepping.cancel(false);
        if (job.summaryStep != null) job.summaryStep.cancel(false);
        if (job.sourceStep != null) job.sourceStep.cancel(false);
        if (job.encoding != null) job.encoding.cancel(false);
        job.data = null;
    }

    private static void reply(Job job, int operation, int index, byte[] data) { MindHistoryPayloads.reply(job.player, new MindHistoryPayloads.Frame(job.request, job.mind, operation, job.page, index, data)); }
    /**
     * Operation 7 carries the message as UTF-8 and echoes the frame's own request, mind and page,
     * because there may be no job to reply for.
     */
    private static void error(ServerPlayer player, MindHistoryPayloads.Frame frame, String message) { MindHistoryPayloads.reply(player, new MindHistoryPayloads.Frame(frame.request(), frame.mind(), 7, frame.page(), 0, message.getBytes(StandardCharsets.UTF_8))); }
    /**
     * The job is always cancelled, even when sending the error itself throws.
     */
    private static void fail(Session session, Job job, String message) { try { reply(job, 7, 0, message.getBytes(StandardCharsets.UTF_8)); } catch (RuntimeException ignored) {} finally { cancel(session, job.player.getUUID()); } }

    public static void receive(ServerPlayer player, MindHistoryPayloads.Frame frame) {
        Session session = current;
        if (session == null || !valid(session, player, frame.mind())) {
            error(player, frame, "denied");
            return;
        }
        Job job = session.jobs.get(player.getUUID());
        try {
            // Operations 0 and 9 start a new history or summary request
            if (frame.operation() == 0 || frame.operation() == 9) {
                if (frame.page() != 0 || frame.index() != 0) throw new IllegalArgumentException("start counters");
                // The query is parsed before any throttling, so malformed start data yields
                // "invalid" rather than "busy".
                MindDialogueHistory.Query query = MindHistoryWire.parseQuery(MindHistoryWire.text(frame.data()));
                long time = now();
                Long previous = session.starts.get(player.getUUID());
                // At most one start per second per player, e.g. previous 5000 and time 5600 gives
                // 600 < 1000, so "busy".
                if (previous != null && time - previous < 1_000L) {
                    error(player, frame, "busy");
                    return;
                }
                if (job != null && job.request.equals(frame.request())) throw new IllegalArgumentException("reused request");
                // Caps jobs at 16 across all players; a player who already has a job may always
                // replace it.
                if (job == null && session.jobs.size() >= 16) {
                    error(player, frame, "busy");
                    return;
                }
                session.starts.put(player.getUUID(), time);
                // A new start always replaces the player's previous job, releasing its history and
                // futures.
                cancel(session, player.getUUID());
                job = new Job(player, frame);
                session.jobs.put(player.getUUID(), job);
                job.mode = frame.operation() == 9 ? 1 : 0;
                UUID mind = frame.mind();
                MindDialogueRepository repository = MindDialogueServer.repository(player);
                // Opening runs asynchronously; `onTick` joins it once done and begins stepping.
                job.opening = repository.openHistory(new MindDialogueJournal.Key(mind, player.getUUID()), query, job.cancelled::get);
                return;
            }
            // Every operation other than a start carries an empty payload.
            if (frame.data().length != 0) throw new IllegalArgumentException("unexpected data");
            if (job == null || !job.request.equals(frame.request()) || !job.mind.equals(frame.mind()) || !fresh(session, job)) {
                error(player, frame, "expired");
                return;
            }
            if (frame.operation() == 2) {
                cancel(session, player.getUUID());
                return;
            }
            // `job.page` grows with each header sent, so frames for an older page are refused.
            if (frame.page() != job.page) throw new IllegalArgumentException("wrong page");
            if (frame.operation() == 3) {
                // Example: for 10000 bytes the valid indexes are 0, 1 and 2, and index 3 fails
                // because 3 × 4096 = 12288 ≥ 10000.
                if (job.data == null || job.requestedChunk >= 0 || frame.index() != job.nextChunk || frame.index() * MindHistoryWire.CHUNK >= job.data.length) throw new IllegalArgumentException("wrong chunk");
                job.requestedChunk = frame.index();
                job.expires = now() + 120_000L;
            } else if (frame.operation() == 8) {
                // Acknowledges a fully sent page; the reply echoes operation 8 without releasing
                // the page.
                if (frame.index() != 0 || job.data == null || job.nextChunk * MindHistoryWire.CHUNK < job.data.length) throw new IllegalArgumentException("page not delivered");
                job.expires = now() + 120_000L;
                reply(job, 8, 0, new byte[0]);
            } else if (frame.operation() == 10 || frame.operation() == 11 || frame.operation() == 12) {
                // Summary and source operations need a non-history mode and a page already fully
                // delivered.
                if (job.mode == 0 || job.data == null || job.nextChunk * MindHistoryWire.CHUNK < job.data.length) throw new IllegalArgumentException("summary page not delivered");
                if (frame.operation() == 10) {
                    if (frame.index() < 0 || frame.index() >= job.summaryRows) throw new IllegalArgumentException("summary selection");
                    job.mode = 2;
                    job.selection = frame.index();
                } else if (frame.operation() == 11) {
                    // Asks for the next source page of the same row; the selection becomes -1 and
                    // is passed to `sourceStep` that way on the next tick.
                    if (frame.index() != 0 || job.mode != 2 || job.done) throw new IllegalArgumentException("source complete");
                    job.selection = -1;
                } else {
                    if (frame.index() != 0 || job.catalogDone) throw new IllegalArgumentException("catalog complete");
                    job.mode = 1;
                    job.summaryRows = 0;
                }
                // Dropping the data lets `onTick` start the step for the new mode; `done` is reset
                // for the new sequence.
                job.data = null;
                job.nextChunk = 0;
                job.done = false;
                job.expires = now() + 300_000L;
            } else if (frame.operation() == 1) {
                // The next history page is allowed only in history mode, after full delivery and
                // before the final page.
                if (job.mode != 0 || frame.index() != 0 || job.data == null || job.done || job.nextChunk * MindHistoryWire.CHUNK < job.data.length) throw new IllegalArgumentException("page not finished");
                job.data = null;
                job.nextChunk = 0;
                job.expires = now() + 300_000L;
            } else throw new IllegalArgumentException("unexpected operation");
        } catch (IllegalArgumentException ignored) {
            error(player, frame, "invalid");
        } catch (Exception ignored) {
            if (job != null) cancel(session, player.getUUID());
            error(player, frame, "io");
        }
    }

    @SubscribeEvent public static void onTick(ServerTickEvent.Post event) {
        Session session = current;
        if (session == null) return;
        session.tick++;
        // Copied because `fail` removes jobs from the map during the loop.
        for (Job job : List.copyOf(session.jobs.values())) try {
            if (!fresh(session, job) || now() > job.expires) { fail(session, job, "expired"); continue; }
            // A failed open makes `join` throw, which the catch below turns into a failure reply.
            if (job.history == null && job.opening.isDone()) { job.history = job.opening.join(); job.phase = "capturing"; }
            if (job.requestedChunk >= 0) {
                // Example: chunk 2 of 10000 bytes copies bytes 8192 to 10000, a 1808-byte slice.
                int start = job.requestedChunk * MindHistoryWire.CHUNK;
                byte[] slice = Arrays.copyOfRange(job.data, start, Math.min(start + MindHistoryWire.CHUNK, job.data.length));
                reply(job, 5, job.requestedChunk, slice);
                job.requestedChunk = -1;
                job.nextChunk++;
                continue;
            }
            // While a page is held, the job waits for the client to advance it and sends no
            // progress reports.
            if (job.data != null) continue;
            if (job.encoding != null) {
                if (job.encoding.isDone()) {
                    Prepared prepared = job.encoding.join();
                    job.encoding = null;
                    job.data = prepared.bytes();
                    // The page number rises before the header is sent, so the client's following
                    // frames must carry the new number.
                    job.page++;
                    reply(job, 4, 0, prepared.header());
                }
                continue;
            }
            if (job.stepping != null && job.stepping.isDone()) {
                MindDialogueRepository.HistoryPage page = job.stepping.join();
                job.stepping = null;
                job.done = page.phase().equals("done");
                job.phase = page.phase();
                // An empty page that is not final is not encoded; execution falls through and a
                // new step is started below.
                if (!page.entries().isEmpty() || job.done) { job.encoding = CompletableFuture.supplyAsync(() -> { byte[] bytes = MindHistoryWire.encode(page); return new Prepared(bytes, MindHistoryWire.header(bytes).getBytes(StandardCharsets.UTF_8)); }, session.encoding); continue; }
            }
            if (job.summaryStep != null && job.summaryStep.isDone()) {
                MindDialogueRepository.SummaryPage summary = job.summaryStep.join();
                job.summaryStep = null;
                job.done = summary.summaries().done();
                job.catalogDone = job.done;
                job.phase = "summaries";
                // Stores the row count so that operation 10 can only select a row from this page.
                if (!summary.summaries().rows().isEmpty() || job.done) { job.summaryRows = summary.summaries().rows().size(); job.encoding = CompletableFuture.supplyAsync(() -> prepare(MindHistoryWire.encode(summary)), session.encoding); continue; }
            }
            if (job.sourceStep != null && job.sourceStep.isDone()) {
                MindDialogueRepository.SourcePage source = job.sourceStep.join();
                job.sourceStep = null;
                job.done = source.originals().done();
                job.phase = "sources";
                if (!source.originals().entries().isEmpty() || job.done) { job.encoding = CompletableFuture.supplyAsync(() -> prepare(MindHistoryWire.encode(source)), session.encoding); continue; }
            }
            // Starts at most one pending step, chosen by mode, whenever none is waiting.
            if (job.history != null) {
                if (job.mode == 0 && job.stepping == null) job.stepping = job.history.step();
                // Summary steps work under a "spore_ai-summaries" folder in the world's root
                // directory.
                if (job.mode == 1 && job.summaryStep == null) job.summaryStep = job.history.summaryStep(session.server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-summaries"));
                if (job.mode == 2 && job.sourceStep == null) { job.sourceStep = job.history.sourceStep(job.selection); job.selection = -1; }
            }
            // Progress report once a second
            if (session.tick % 20L == 0L) { JsonObject report = new JsonObject(); report.addProperty("phase", job.phase); reply(job, 6, 0, report.toString().getBytes(StandardCharsets.UTF_8)); }
        } catch (Exception error) { Throwable cause = error; while (cause.getCause() != null) cause = cause.getCause(); fail(session, job, !(cause instanceof RejectedExecutionException) && !String.valueOf(cause.getMessage()).contains("too many") ? "io" : "busy"); }
    }

    /**
     * Used by summary and source pages; the history path builds the same pair inline.
     */
    private static Prepared prepare(byte[] bytes) {
        return new Prepared(bytes, MindHistoryWire.header(bytes).getBytes(StandardCharsets.UTF_8));
    }

    private MindHistoryServer() {}
}
