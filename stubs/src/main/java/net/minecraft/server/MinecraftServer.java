// Stand-in for net.minecraft.server.MinecraftServer (Minecraft): a singleplayer server with an overworld, players, commands, a task queue and ticking.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;
    private GameProfile singleplayerProfile;
    /** Where the server's own command source sends its feedback. */
    public Consumer<Component> consoleOut = c -> System.out.println(c.getString());

    public MinecraftServer(Path worldDir) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public RegistryAccess registryAccess() { return RegistryAccess.standIn(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }
    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }
    public void setSingleplayerProfile(GameProfile profile) { singleplayerProfile = profile; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }
    public boolean isDedicatedServer() { return false; }
    public int getOperatorUserPermissionLevel() { return 4; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4, consoleOut);
    }

    // Threading: the thread that ticks the server is "the" server thread.
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /**
     * The task is always queued for the next tick, unlike Minecraft, where execute called on the
     * server thread runs the task at once.
     */
    public void execute(Runnable task) { tasks.add(task); }
    public CompletableFuture<Void> submit(Runnable task) { return submit(() -> { task.run(); return null; }); }
    /** Runs now on the server thread; from another thread it is queued for the next tick. */
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
    /** Runs every queued task (also those queued while running). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One server tick: queued tasks, tick count, then every level (game time + entities). */
    public void tickServer() {
        serverThread = Thread.currentThread();
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Saves every level: its data storage, game time and entities. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
    }
}
