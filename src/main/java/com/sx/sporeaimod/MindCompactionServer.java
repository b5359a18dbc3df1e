/*
 * Runs background compaction of per-player dialogue memory for each mind, keeps recall claims from
 * the stored summaries, and answers the client's compaction screen. Each (mind, player) key gets a
 * View, which tracks status, usage, pending counts and cached claims. The tick handler, recall and
 * client frames call start, which captures game state on the server thread. The heavy snapshot,
 * summarise and merge work then runs on one worker thread. Every change to shared state goes back
 * to the server thread through main(), and the busy flag lets only one job run per session.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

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
public final class MindCompactionServer {
    /**
     * Volatile because the worker thread reads it to check whether its session is still the live
     * one.
     */
    private static volatile Session current;
    /**
     * Per-key status sent to the client. recall uses claims only while stamp equals the mind's
     * current compaction stamp, and nextCheck is the earliest time in milliseconds at which
     * another automatic run may start.
     */
    private static final class View { String stamp = "", state = "waiting"; long pending, lastSuccess, nextCheck; boolean usageKnown; MindCompactionBudget.Usage usage = new MindCompactionBudget.Usage(0, 0, 0, 0); List<MindCompactionRecall.Candidate> claims = List.of(); int merged, mergedLocal, mergeLevel = 1; boolean mergeFault; }
    /**
     * Holds everything tied to one running server, and stop() discards all of it.
     */
    private static final class Session {
        final MinecraftServer server; final Path root; final MindCompactionSummaryStore summaries; final MindSummaryHierarchy hierarchy;
        /**
         * A single thread means compaction jobs for a session run one after another, and daemon
         * status keeps it from holding the JVM open.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "sporeai-compaction"); t.setDaemon(true); return t; });
        // access-ordered so the least recently used view is evicted first
        final Map<MindDialogueJournal.Key, View> views = new LinkedHashMap<>(16, 0.75f, true); final Map<UUID, Long> requests = new HashMap<>();
        /**
         * busy and ticks are only read and written on the server thread. The worker clears busy
         * through server.execute in whenComplete.
         */
        volatile boolean active = true; boolean busy; long ticks;
        /**
         * The summary store and the merge hierarchy share one directory under the world root.
         */
        Session(MinecraftServer s) { server = s; root = s.getWorldPath(LevelResource.ROOT); summaries = new MindCompactionSummaryStore(root.resolve("spore_ai-summaries")); hierarchy = new MindSummaryHierarchy(root.resolve("spore_ai-summaries")); }
        /**
         * computeIfAbsent counts as an access, so the requested view moves to the end and is never
         * the one evicted. Once the map passes 256 entries, the oldest-accessed keys are removed
         * until it is back to 256.
         */
        View view(MindDialogueJournal.Key key) { View v = views.computeIfAbsent(key, k -> new View()); while (views.size() > 256) views.remove(views.keySet().iterator().next()); return v; }
    }
    /**
     * Record equality lets fresh() notice any config change made while a run is in flight.
     */
    private record Settings(boolean enabled, int threshold, int bytes, int retain, int cooldown, int requests, int mindBudget, int serverBudget, boolean mergeEnabled, int mergeGroup, int mergeMaxLevel) {
        /**
         * cooldown is stored in seconds and passed on in milliseconds, so 30 becomes 30000.
         */
        MindCompactionBudget.Limits limits() { return new MindCompactionBudget.Limits(cooldown * 1000L, requests, mindBudget, serverBudget); }
    }
    private static Settings settings() { return new Settings(HiveConfig.MEMORY_COMPACTION_ENABLED.get(), HiveConfig.MEMORY_COMPACTION_THRESHOLD.get(), HiveConfig.MEMORY_COMPACTION_BYTES.get(), HiveConfig.MEMORY_CONTEXT_LIMIT.get(), HiveConfig.MEMORY_COMPACTION_COOLDOWN.get(), HiveConfig.MEMORY_COMPACTION_REQUESTS.get(), HiveConfig.MEMORY_COMPACTION_MIND_BUDGET.get(), HiveConfig.MEMORY_COMPACTION_SERVER_BUDGET.get(), HiveConfig.MEMORY_MERGE_ENABLED.get(), HiveConfig.MEMORY_MERGE_GROUP.get(), HiveConfig.MEMORY_MERGE_MAX_LEVEL.get()); }
    /**
     * A session left over from an earlier start is shut down before it is replaced.
     */
    @SubscribeEvent public static void onStart(ServerStartedEvent e) { if (current != null) stop(current); current = new Session(e.getServer()); }
    /**
     * Only the session that belongs to the stopping server is torn down.
     */
    @SubscribeEvent public static void onStop(ServerStoppingEvent e) { if (current != null && current.server == e.getServer()) { stop(current); current = null; } }
    /**
     * Clearing active first makes queued main() callbacks and the final whenComplete step do
     * nothing. shutdownNow interrupts the running job.
     */
    private static void stop(Session s) { s.active = false; s.worker.shutdownNow(); s.views.clear(); s.requests.clear(); }
    /**
     * Drops every view and the request-throttle entry for the player who logged out.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) { Session s = current; if (s != null) { UUID id = e.getEntity().getUUID(); s.views.keySet().removeIf(k -> k.player().equals(id)); s.requests.remove(id); } }
    /**
     * Checks that the session is still current and that the player is the very instance now in the
     * player list, so a stale object from before a relog fails. It also checks view permission and
     * that the mind is neither archived nor permanently dead.
     */
    private static boolean valid(Session s, ServerPlayer p, UUID mind) { return current == s && s.active && p.server == s.server && s.server.getPlayerList().getPlayer(p.getUUID()) == p && MindDialogueServer.enabled() && MindAIProfilePermissionService.canView(p, mind) && !MultiMindWorldData.get(s.server.overworld()).isArchived(mind) && !HiveWorldData.get(s.server.overworld()).isPermanentlyDead(mind); }
    /**
     * Checked just before spending and publishing. Beyond valid(), it needs an unchanged stamp,
     * unchanged settings, compaction still enabled and a current route, and manual runs also need
     * edit permission.
     */
    private static boolean fresh(Session s, ServerPlayer p, UUID mind, String stamp, Settings config, AIClient.CompactionRoute route, boolean manual) { return valid(s, p, mind) && stamp.equals(HivemindAIController.compactionStamp(p, mind)) && config.equals(settings()) && config.enabled() && (!manual || MindAIProfilePermissionService.canEdit(p, mind)) && AIClient.compactionRouteCurrent(route); }
    // Runs the action on the server thread and waits up to ten seconds for its result.
    private static <T> T main(Session s, Supplier<T> action) {
        if (!s.active) throw new IllegalStateException("closed session");
        CompletableFuture<T> future = new CompletableFuture<>();
        // The isDone check skips the action if the worker already gave up waiting, so a late task
        // does not apply changes nobody will read.
        s.server.execute(() -> { try { if (future.isDone()) return; if (current != s || !s.active) throw new IllegalStateException("closed session"); future.complete(action.get()); } catch (Exception e) { future.completeExceptionally(e); } });
        // cancel marks the future done, so a task that runs after the timeout returns at once.
        try { return future.get(10, TimeUnit.SECONDS); } catch (Exception e) { future.cancel(false); throw new IllegalStateException("server callback unavailable"); }
    }
    /**
     * Creates or refreshes the view, which is what makes the key a candidate for the periodic
     * check.
     */
    public static void noteActivity(ServerPlayer player, UUID mind) { Session s = current; if (s != null && valid(s, player, mind)) s.view(new MindDialogueJournal.Key(mind, player.getUUID())); }
    @SubscribeEvent public static void onTick(ServerTickEvent.Post e) {
        // Evaluates only every 100th tick, and never while a job is running or when dialogue, AI
        // or compaction is disabled.
        Session s = current; if (s == null || !s.active || ++s.ticks % 100 != 0 || s.busy || !MindDialogueServer.enabled() || !HiveConfig.ENABLE_AI.get() || !settings().enabled()) return;
        long now = System.currentTimeMillis();
        // The map is copied because view() reorders the access-ordered map. The first due key
        // whose player is online and valid starts a paid run, and the break limits each pass to
        // one job.
        for (Map.Entry<MindDialogueJournal.Key, View> entry : List.copyOf(s.views.entrySet())) if (entry.getValue().nextCheck <= now) {
            ServerPlayer p = s.server.getPlayerList().getPlayer(entry.getKey().player());
            if (p != null && valid(s, p, entry.getKey().mind())) { start(s, p, entry.getKey().mind(), false, true); break; }
        }
    }
    /**
     * Returns originals unchanged unless cached claims match the current stamp. Otherwise it
     * selects at most 4 candidates against the query.
     */
    public static List<String> recall(ServerPlayer player, UUID mind, List<String> originals, String query) {
        Session s = current; if (s == null || !valid(s, player, mind)) return originals;
        View v = s.view(new MindDialogueJournal.Key(mind, player.getUUID())); String stamp = HivemindAIController.compactionStamp(player, mind);
        // A stale stamp clears the cached claims and, when idle and due, starts an unpaid run.
        // That run makes no model calls but reloads claims under the new stamp.
        if (!stamp.equals(v.stamp)) { v.claims = List.of(); if (!s.busy && v.nextCheck <= System.currentTimeMillis()) start(s, player, mind, false, false); return originals; }
        return MindCompactionRecall.selectCandidates(originals, v.claims, query, 4);
    }
    /**
     * Uses the configured reply language, falls back to the client's language for auto, and uses
     * en if that is also auto.
     */
    private static String language(ServerPlayer p) { String value = ReplyLanguagePolicy.normalize(HiveConfig.REPLY_LANGUAGE.get()); if (value.equals("auto")) value = ReplyLanguagePolicy.normalize(p.clientInformation().language()); return value.equals("auto") ? "en" : value; }
    /**
     * A failure during setup may come after busy was set, so busy is cleared here and the key is
     * marked as errored.
     */
    private static void start(Session s, ServerPlayer p, UUID mind, boolean manual, boolean paid) {
        try { startChecked(s, p, mind, manual, paid); } catch (RuntimeException failure) { s.busy = false; s.view(new MindDialogueJournal.Key(mind, p.getUUID())).state = "storage_or_provider_error"; }
    }
    private static void startChecked(Session s, ServerPlayer p, UUID mind, boolean manual, boolean paid) {
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(mind, p.getUUID()); View v = s.view(key);
        if (s.busy) { v.state = "busy"; return; } if (!valid(s, p, mind)) { v.state = "denied"; return; }
        // Only paid runs capture a compaction route, and every later use of route sits behind
        // paid.
        Settings config = settings(); AIClient.CompactionRoute route = paid ? AIClient.captureCompactionRoute(mind) : null;
        if (paid && (!config.enabled() || route == null || (manual && !MindAIProfilePermissionService.canEdit(p, mind)))) { v.state = "disabled"; return; }
        // Stamp, epoch, language, revision and memory are read here on the server thread, because
        // the worker only works with these captured values.
        String stamp = HivemindAIController.compactionStamp(p, mind), epoch = HivemindAIController.compactionMemoryEpoch(p, mind), language = language(p);
        long revision = MindPersonalitySavedData.get(s.server.overworld()).revision(mind);
        MindMemoryArchive memory = HivemindAIController.memorySnapshot(p, mind);
        List<MindDialogueArchive.Seed> seeds = memory.conversation().stream().map(t -> new MindDialogueArchive.Seed("PLAYER".equals(t.speaker()) ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, t.message())).toList();
        // nextCheck is pushed a minute ahead so the tick handler does not pick the same key again
        // while this job runs.
        MindDialogueRepository repo = MindDialogueServer.repository(p); s.busy = true; v.state = "working"; v.nextCheck = System.currentTimeMillis() + 60000L;
        // The heavy work runs on the worker thread; state changes are handed back to the server thread via main().
        repo.snapshot(key, seeds, System.currentTimeMillis()).thenApplyAsync(snapshot -> {
            // The tracker reads the whole snapshot to find the latest compaction boundary for the
            // captured epoch.
            try { MindCompactionBoundaryRules.Tracker tracker = new MindCompactionBoundaryRules.Tracker(); repo.visit(snapshot, tracker::accept);
            MindCompactionBoundaryRules.Boundary boundary = tracker.resolve(epoch);
            // When recovery is needed, a recovery marker is written to the journal on the server
            // thread, provided the stamp is still current. The run then ends with state boundary
            // without compacting anything.
            if (boundary.status() == MindCompactionBoundaryRules.Status.NEEDS_RECOVERY) { main(s, () -> { if (valid(s, p, mind) && stamp.equals(HivemindAIController.compactionStamp(p, mind))) MindDialogueServer.record(p, mind, List.of(), MindDialogueJournal.Kind.COMPACTION_BOUNDARY, MindCompactionBoundaryRules.recoveryMarker(boundary.epoch())); return true; }); return "boundary"; }
            if (boundary.status() != MindCompactionBoundaryRules.Status.READY) return "invalid_epoch";
            // The head cursor marks how far existing summaries reach past this boundary.
            MindCompactionSummaryStore.State head = s.summaries.state(key, boundary);
            // Picks the utterances older than the retained tail, weighing them against the
            // threshold and byte limits. selection.batch() is null when there is nothing to
            // compact yet.
            MindCompactionSource.Selection selection = MindCompactionSource.select(snapshot.journal(), c -> repo.visit(snapshot, c), epoch, new MindCompactionSource.Progress(boundary.epoch(), boundary.afterSequence(), head.cursor()), config.retain(), config.threshold(), config.bytes());
            // Publishes the count of old utterances so the client can show what is pending.
            main(s, () -> { if (valid(s, p, mind) && stamp.equals(HivemindAIController.compactionStamp(p, mind))) v.pending = selection.oldUtterances(); return true; });
            MindSummaryHierarchy.Index tier = null; boolean mergeFault = false; Optional<MindSummaryMergeRules.Plan> mergePlan = Optional.empty();
            // Any load or planning failure disables merging for this run and records mergeFault. A
            // plan whose end lies past the snapshot, beyond throughSequence + 1 at offset 0, is
            // treated as a failure.
            try { tier = s.hierarchy.load(key, boundary); if (config.mergeEnabled()) mergePlan = tier.next(config.mergeGroup(), config.mergeMaxLevel(), config.bytes(), System.currentTimeMillis()); if (mergePlan.isPresent() && MindSummaryMergeRules.compare(mergePlan.get().batch().to(), new MindCompactionSource.Cursor(snapshot.journal().throughSequence() + 1, 0)) > 0) throw new IOException("merge source beyond snapshot"); } catch (IOException | RuntimeException e) { mergeFault = true; tier = null; mergePlan = Optional.empty(); }
            String state = "waiting"; boolean successful = false, merged = false, paidMerge = false;
            // The budget is opened per run and closed when the block ends.
            try (MindCompactionBudget budget = new MindCompactionBudget(s.root.resolve("spore_ai-compaction"), config.limits())) {
                if (paid && mergePlan.isPresent()) {
                    MindSummaryMergeRules.Plan plan = mergePlan.get(); boolean local = MindSummaryMergeRules.local(plan).isPresent();
                    // Local merges always run, while other merges run only when preferMerge
                    // favours them over raw compaction.
                    if (local || MindSummaryMergeRules.preferMerge(selection.batch() != null, tier.rawCount(), tier.lastMergeRawCount())) {
                        // The callbacks check freshness on the server thread, build and send the
                        // merge request, and then publish on the server thread inside
                        // commitCompaction. IOException is wrapped because the publish supplier
                        // cannot throw checked exceptions.
                        try { MindCompactionExecution.Result result = MindSummaryMergeExecution.execute(plan, new MindCompactionSummaryStore.Metadata(System.currentTimeMillis(), language, route.publicModel(), revision), budget, s.hierarchy, System::currentTimeMillis, () -> main(s, () -> fresh(s, p, mind, stamp, config, route, manual)), () -> MindSummaryMergeRules.request(plan, language, route.options(), config.bytes()), request -> AIClient.askCompaction(route, request), prepared -> main(s, () -> AIClient.commitCompaction(route, () -> { try { return prepared.publish(() -> fresh(s, p, mind, stamp, config, route, manual)); } catch (IOException ex) { throw new UncheckedIOException(ex); } })));
                        // QUOTA reports its lowercased reason, merge_backoff is passed through,
                        // and other results report the status name. A non-local merge attempt sets
                        // paidMerge even if it fails, which skips raw compaction in this run.
                        state = result.status() == MindCompactionExecution.Status.QUOTA ? result.reason().toLowerCase(Locale.ROOT) : result.reason().equals("merge_backoff") ? "merge_backoff" : result.status().name().toLowerCase(Locale.ROOT); merged = result.status() == MindCompactionExecution.Status.SUCCESS; successful = merged; paidMerge = !local; } catch (Exception e) { mergeFault = true; paidMerge = !local; }
                    }
                }
                // Raw compaction runs only when no paid merge was attempted and the selection
                // produced a batch.
                if (paid && !paidMerge && selection.batch() != null) {
                    MindCompactionSource.Batch batch = selection.batch(); MindCompactionModelRules.Request request = MindCompactionModelRules.build(batch, language, route.options());
                    MindCompactionExecution.Result result = MindCompactionExecution.execute(batch, request, new MindCompactionSummaryStore.Metadata(System.currentTimeMillis(), language, route.publicModel(), revision), budget, s.summaries, System::currentTimeMillis, () -> main(s, () -> fresh(s, p, mind, stamp, config, route, manual)), () -> AIClient.askCompaction(route, request), prepared -> main(s, () -> AIClient.commitCompaction(route, () -> { try { return prepared.publish(() -> fresh(s, p, mind, stamp, config, route, manual)); } catch (IOException ex) { throw new UncheckedIOException(ex); } })));
                    // After a successful merge, the state is overwritten only if this compaction
                    // also succeeds, so a merge success is not hidden by a later non-success.
                    if (result.status() == MindCompactionExecution.Status.SUCCESS) successful = true; if (!merged || result.status() == MindCompactionExecution.Status.SUCCESS) state = result.status() == MindCompactionExecution.Status.QUOTA ? result.reason().toLowerCase(Locale.ROOT) : result.status().name().toLowerCase(Locale.ROOT);
                } else if (state.equals("waiting") && selection.status() != MindCompactionSource.Status.WAITING && selection.batch() == null) state = selection.status().name().toLowerCase(Locale.ROOT);
                // Reports merge backoff only when nothing else changed the waiting state.
                if (state.equals("waiting") && tier != null && tier.backoff()) state = "merge_backoff";
                MindCompactionBudget.Usage usage = budget.usage(key, System.currentTimeMillis()); boolean done = successful;
                // The next automatic check waits at least a minute, or longer if the budget's
                // cooldown is longer. A cooldownRemaining of 90000 gives 90 seconds.
                main(s, () -> { if (valid(s, p, mind) && stamp.equals(HivemindAIController.compactionStamp(p, mind))) { v.usage = usage; v.usageKnown = true; v.nextCheck = System.currentTimeMillis() + Math.max(60000, usage.cooldownRemaining()); if (done) v.lastSuccess = System.currentTimeMillis(); } return true; });
            }
            // Claims from the 16 entries returned by recent() become recall candidates, each with
            // weight 1 and a label listing its sources.
            List<MindCompactionSummaryStore.Stored> stored = s.summaries.recent(key, boundary, 16); ArrayList<MindCompactionRecall.Candidate> claims = new ArrayList<>();
            stored.forEach(x -> x.summary().claims().forEach(c -> claims.add(new MindCompactionRecall.Candidate(c, 1, "sources " + c.sources()))));
            // After a successful merge the hierarchy is reloaded so its new entries are included
            // in the claims.
            if (merged) { try { tier = s.hierarchy.load(key, boundary); } catch (IOException | RuntimeException e) { mergeFault = true; tier = null; } }
            int count = 0;
            int localCount = 0;
            int highest = 1;
            // The last success time starts from the generatedAt of the first entry recent()
            // returned, or 0 if there are none.
            long last = stored.isEmpty() ? 0 : stored.get(0).metadata().generatedAt();
            if (tier != null) {
                claims.addAll(tier.candidates());
                count = tier.mergedCount();
                localCount = tier.localCount();
                highest = tier.highestLevel();
                last = Math.max(last, tier.lastAt());
            }
            // These are effectively final copies so the server-thread lambda below can capture
            // them.
            int mergedCount = count;
            int mergedLocal = localCount;
            int mergeLevel = highest;
            long lastAt = last;
            boolean fault = mergeFault;
            List<MindCompactionRecall.Candidate> cached = List.copyOf(claims);
            // Cached claims and merge figures are stored only if the stamp has not changed since
            // the job began, which keeps stale claims out of recall.
            main(s, () -> { if (valid(s, p, mind) && stamp.equals(HivemindAIController.compactionStamp(p, mind))) {
                v.stamp = stamp;
                v.claims = cached;
                v.merged = mergedCount;
                v.mergedLocal = mergedLocal;
                v.mergeLevel = mergeLevel;
                v.mergeFault = fault;
                v.lastSuccess = Math.max(v.lastSuccess, lastAt);
            } return true; });
            // Any failure inside the job becomes a state string, not an exception.
            return state; } catch (Exception failure) { return "storage_or_provider_error"; }
        }, s.worker).whenComplete((state, error) -> s.server.execute(() -> { if (current == s && s.active) { s.busy = false; if (valid(s, p, mind) && stamp.equals(HivemindAIController.compactionStamp(p, mind))) v.state = error == null ? state : "storage_or_provider_error"; } }));
    }
    /**
     * Operation 0 browses a page parsed from the frame's JSON, 1 starts a manual paid run, and 2
     * toggles compaction. Operations 1 and 2 are ignored unless the JSON is empty, and anything
     * above 2 is ignored.
     */
    public static void receive(ServerPlayer p, MindCompactionPayloads.Frame frame) {
        Session s = current; if (s == null || frame.operation() > 2) return; int page; try { if (frame.operation() == 0) page = MindCompactionBrowse.requestPage(frame.json()); else if (frame.json().isEmpty()) page = 0; else return; } catch (IllegalArgumentException invalid) { return; }
        long now = System.currentTimeMillis(); Long last = s.requests.get(p.getUUID());
        // One request per player per second. The timestamp is stored before validation, so a
        // denied request still counts.
        if (last != null && now - last < 1000) return; s.requests.put(p.getUUID(), now);
        // Invalid requests get a minimal reply that still uses operation 3, as normal replies do.
        if (!valid(s, p, frame.mind())) { JsonObject denied = new JsonObject(); denied.addProperty("state", MindDialogueServer.enabled() ? "denied" : "disabled"); denied.addProperty("enabled", false); denied.addProperty("admin", false); denied.addProperty("editable", false); denied.addProperty("usageKnown", false); MindCompactionPayloads.reply(p, new MindCompactionPayloads.Frame(frame.request(), frame.mind(), 3, false, denied.toString())); return; }
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(frame.mind(), p.getUUID()); View v = s.view(key);
        // Only permission managers may toggle. The change is written to the shared config and
        // saved, so it affects all minds and players.
        if (frame.operation() == 2) { if (!MindAIProfilePermissionService.canManagePermissions(p)) v.state = "denied"; else { HiveConfig.MEMORY_COMPACTION_ENABLED.set(frame.enabled()); HiveConfig.SPEC.save(); v.state = frame.enabled() ? "waiting" : "disabled"; } }
        else if (frame.operation() == 1) start(s, p, frame.mind(), true, true);
        else if (!s.busy && v.nextCheck <= now) start(s, p, frame.mind(), false, false);
        // The reply's enabled flag is copied from the JSON built by snapshot.
        JsonObject j = snapshot(s, p, frame, v, page); MindCompactionPayloads.reply(p, new MindCompactionPayloads.Frame(frame.request(), frame.mind(), 3, j.get("enabled").getAsBoolean(), j.toString()));
    }
    /**
     * Builds the status JSON for the client screen, with the page of claims to browse.
     */
    private static JsonObject snapshot(Session s, ServerPlayer p, MindCompactionPayloads.Frame frame, View v, int page) {
        UUID mind = frame.mind(); long now = System.currentTimeMillis();
        if (!valid(s, p, mind)) { JsonObject denied = new JsonObject(); denied.addProperty("state", "denied"); denied.addProperty("enabled", false); denied.addProperty("admin", false); denied.addProperty("editable", false); denied.addProperty("usageKnown", false); denied.addProperty("claims", 0); denied.add("browse", MindCompactionBrowse.page(List.of(), 0, false)); return denied; }
        // When the cached stamp is stale, claims are reported as 0 and browsing is told the claims
        // are not current.
        String stamp = v.stamp; boolean current = stamp.equals(HivemindAIController.compactionStamp(p, frame.mind())); JsonObject j = new JsonObject(); Settings c = settings();
        // cooldown is whole seconds until nextCheck, never negative. A nextCheck 2500 ms away
        // shows 2.
        j.addProperty("enabled", c.enabled()); j.addProperty("editable", MindAIProfilePermissionService.canEdit(p, mind)); j.addProperty("admin", MindAIProfilePermissionService.canManagePermissions(p)); j.addProperty("state", v.state); j.addProperty("pending", v.pending); j.addProperty("lastSuccess", v.lastSuccess); j.addProperty("cooldown", Math.max(0, (v.nextCheck - now) / 1000)); j.addProperty("usageKnown", v.usageKnown); j.addProperty("mindTokens", v.usage.mindTokens()); j.addProperty("serverTokens", v.usage.serverTokens()); j.addProperty("mindBudget", c.mindBudget()); j.addProperty("serverBudget", c.serverBudget()); j.addProperty("threshold", c.threshold()); j.addProperty("retained", c.retain()); j.addProperty("claims", current ? v.claims.size() : 0); j.addProperty("merged", v.merged); j.addProperty("mergedLocal", v.mergedLocal); j.addProperty("mergeLevel", v.mergeLevel); j.addProperty("mergeFault", v.mergeFault); j.add("browse", MindCompactionBrowse.page(v.claims, page, current, MindCompactionBrowse.requestCategory(frame.json()), MindCompactionBrowse.requestQuery(frame.json()))); return j;
    }
    private MindCompactionServer() {}
}
