/*
 * Keeps the dialogue journal of the running world: a MindDialogueRepository under
 * <world>/spore_ai-dialogue, opened when the server has started and closed, after its queued
 * writes, once it has stopped. The journal is part of memory persistence, so it is enabled only
 * while that setting is on. record files one utterance or marker for a (mind, player) pair; the
 * caller passes the turns the mind remembers before it, which seed a journal that is still empty.
 * A player or mind utterance also makes the pair a candidate for background compaction.
 */
package com.sx.sporeaimod;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindDialogueServer {
    private record Session(MinecraftServer server, MindDialogueRepository repository) {}

    /** Null while no server runs or when the journal could not be opened. */
    private static volatile Session current;

    private MindDialogueServer() {}

    @SubscribeEvent
    public static void onStart(ServerStartedEvent event) {
        if (current != null) stop(current);
        Path root = event.getServer().getWorldPath(LevelResource.ROOT).resolve("spore_ai-dialogue");
        try {
            current = new Session(event.getServer(), new MindDialogueRepository(root));
        } catch (RuntimeException failure) {
            current = null;
            Sporeai.LOGGER.warn("Dialogue journal unavailable: {}", failure.toString());
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        Session session = current;
        if (session != null && session.server() == event.getServer()) {
            current = null;
            stop(session);
        }
    }

    private static void stop(Session session) {
        session.repository().close(10_000L);
    }

    private static boolean persistence() {
        return HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get();
    }

    public static boolean enabled() {
        return current != null && persistence();
    }

    /** The repository of the player's server; throws when the journal is not open for it. */
    public static MindDialogueRepository repository(ServerPlayer player) {
        Session session = current;
        if (session == null || player == null || player.server != session.server())
            throw new IllegalStateException("dialogue journal closed");
        return session.repository();
    }

    /**
     * Blank text is no record. The time is the wall clock and the revision the mind's current
     * personality revision; the write itself happens on the queue's thread.
     */
    public static void record(ServerPlayer player, UUID mind, Collection<ConversationMemory.Turn> seedTurns,
                              MindDialogueJournal.Kind kind, String text) {
        if (player == null || mind == null || kind == null || text == null || text.isBlank() || !enabled()) return;
        Session session = current;
        if (session == null || player.server != session.server()) return;
        long revision = MindPersonalitySavedData.get(player.server.overworld()).revision(mind);
        session.repository().record(new MindDialogueJournal.Key(mind, player.getUUID()),
                MindDialogueArchive.seeds(seedTurns), kind, text, System.currentTimeMillis(), Math.max(0L, revision));
        if (kind == MindDialogueJournal.Kind.PLAYER || kind == MindDialogueJournal.Kind.HIVE)
            MindCompactionServer.noteActivity(player, mind);
    }
}
