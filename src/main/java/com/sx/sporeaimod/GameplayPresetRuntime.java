/*
 * Keeps one preset session per running server, tying the world's on-disk gameplay preset, the
 * effective settings published through GameplayPresetConfig, and a GameplayPresetTransaction that
 * prepares and applies changes. Server start and stop events create and clear the session. Logouts
 * drop per-player login ids and request budgets. Each public entry point first checks that the
 * player is the live online instance, that the call is on the server thread, and that the player
 * is an administrator. A session is rebuilt on reload or when the defaults change, and the last
 * committed settings carry over so a failed disk read does not change what is in effect.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class GameplayPresetRuntime {

    /**
     * Holds everything tied to one server: the defaults it was built from, per-player login ids,
     * the request budget, and the transaction that writes the preset store.
     */
    private static final class Session {
        final MinecraftServer server;
        /**
         * Defaults captured at construction; refreshed() compares this with the current defaults
         * to decide whether the session is stale.
         */
        final GameplayPresetRules.Settings base;
        final Map<UUID, Login> logins = new HashMap<>();
        final MindActionDiagnosticRequestBudget requests = new MindActionDiagnosticRequestBudget(128);
        final GameplayPresetTransaction transaction;
        /**
         * True only when the first disk read succeeded; while false, prepare, apply and
         * availability report STORE_FAILED.
         */
        boolean available;
        /**
         * Settings to republish when the session is replaced; starts as the effective snapshot and
         * moves forward only on a successful commit.
         */
        GameplayPresetRules.Settings lastGood;

        Session(MinecraftServer server) {
            this.server = server;
            base = GameplayPresetConfig.defaults();

            Path root = server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-gameplay");
            GameplayPresetFileStore disk = new GameplayPresetFileStore(root, base);
            try {
                GameplayPresetTransaction.Versioned stored = disk.read();
                // A readable store with no settings.json publishes null, so the effective settings
                // fall back to whatever GameplayPresetConfig uses for null.
                GameplayPresetConfig.publish(Files.exists(root.resolve("settings.json"))
                        ? stored.settings() : null);
                available = true;
            } catch (IOException failure) {
                LogUtils.getLogger().warn("SporeAI gameplay preset unavailable; keeping current effective settings and disabling preset writes. Repair the world preset file, then run /sporeai preset reload", failure);
            }

            // Taken after the publish above, so on a read failure it keeps the settings that were
            // already in effect.
            lastGood = GameplayPresetConfig.snapshot();
            transaction = new GameplayPresetTransaction(new GameplayPresetTransaction.Store() {
                @Override
                public GameplayPresetTransaction.Versioned read() throws IOException {
                    return disk.read();
                }

                @Override
                public void backup(GameplayPresetTransaction.Versioned original)
                        throws IOException {
                    disk.backup(original);
                }

                @Override
                public boolean commit(GameplayPresetTransaction.Versioned expected,
                                      GameplayPresetRules.Settings target) throws IOException {
                    // Publishes and records lastGood only after the disk commit succeeds; a false
                    // result, presumably a version mismatch with expected, leaves effective
                    // settings untouched.
                    if (!disk.commit(expected, target))
                        return false;
                    GameplayPresetConfig.publish(target);
                    lastGood = target;
                    return true;
                }
            }, (actor, login) -> {
                Login entry = logins.get(actor);
                // Authorizes at commit time, not just at prepare: a replaced session, a failed
                // store, a relogged player (new login id) or lost permissions all reject the
                // stored token.
                return current == Session.this && available && entry != null
                        && entry.id().equals(login) && changed(entry.player()) && admin(entry.player());
            });
        }

        Login login(ServerPlayer player) {
            Login found = logins.get(player.getUUID());
            // A reconnect produces a new ServerPlayer object, so it gets a fresh random id and
            // tokens prepared under the old connection stop matching.
            if (found == null || found.player() != player) {
                found = new Login(player, UUID.randomUUID());
                logins.put(player.getUUID(), found);
            }
            return found;
        }
    }

    private record Login(ServerPlayer player, UUID id) {
    }

    private static Session current;

    private GameplayPresetRuntime() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Ignores a repeated start event for the server this session already belongs to.
        if (current != null && current.server == event.getServer())
            return;
        clear();
        current = new Session(event.getServer());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        if (current != null && current.server == event.getServer())
            clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || current == null ||
                player.server != current.server)
            return;
        Login entry = current.logins.get(player.getUUID());
        // Removes the login only if it belongs to this exact player object, so a logout that
        // arrives late cannot wipe a newer connection's entry.
        if (entry != null && entry.player() == player) {
            current.logins.remove(player.getUUID());
        }
        ServerPlayer online = current.server.getPlayerList().getPlayer(player.getUUID());
        // Keeps the request budget when the same UUID is already online again through another
        // player object.
        if (online == null || online == player) {
            current.requests.remove(player.getUUID());
        }
    }

    private static void retire() {
        if (current != null) {
            current.transaction.invalidateAll();
            current.logins.clear();
            current.requests.clear();
        }
    }

    private static void clear() {
        retire();
        current = null;
        GameplayPresetConfig.publish(null);
    }

    /**
     * Requires a non-null current session; callers reach it only after canManage or refreshed.
     * lastGood is published before the new session reads disk, so an unreadable file keeps those
     * settings in effect.
     */
    private static Session replaceSession() {
        Session previous = current;
        retire();
        GameplayPresetConfig.publish(previous.lastGood);
        current = new Session(previous.server);
        return current;
    }

    public static GameplayPresetTransaction.Status reload(ServerPlayer player) {
        if (!canManage(player))
            return GameplayPresetTransaction.Status.FORBIDDEN;
        return replaceSession().available
                ? GameplayPresetTransaction.Status.READY
                : GameplayPresetTransaction.Status.STORE_FAILED;
    }

    /**
     * True only for the exact online instance of the player, on the server thread of the current
     * session's server.
     */
    private static boolean changed(ServerPlayer p) {
        return p != null && current != null && p.server == current.server && p.server.isSameThread()
                && p.server.getPlayerList().getPlayer(p.getUUID()) == p;
    }

    private static boolean admin(ServerPlayer p) {
        var owner = p.server.getSingleplayerProfile();
        // Permission level 2, or the owner of a singleplayer world.
        return p.hasPermissions(2) || owner != null && owner.getId().equals(p.getUUID());
    }

    public static boolean canManage(ServerPlayer player) {
        return changed(player) && admin(player);
    }

    public static GameplayPresetTransaction.Status acquireNetworkRequest(ServerPlayer player) {
        if (!canManage(player))
            return GameplayPresetTransaction.Status.FORBIDDEN;
        // Budget is keyed by player UUID and the overworld game time; refusal maps to BUSY.
        return current.requests.tryAcquire(player.getUUID(), current.server.overworld().getGameTime())
                ? GameplayPresetTransaction.Status.READY : GameplayPresetTransaction.Status.BUSY;
    }

    /**
     * Checks the role alone, without the session, thread or online-instance checks of canManage.
     */
    public static boolean hasManagementRole(ServerPlayer player) {
        return player != null && admin(player);
    }

    public static GameplayPresetTransaction.Status availability(ServerPlayer player) {
        if (!canManage(player))
            return GameplayPresetTransaction.Status.FORBIDDEN;
        return refreshed().available ? GameplayPresetTransaction.Status.READY
                : GameplayPresetTransaction.Status.STORE_FAILED;
    }

    private static Session refreshed() {
        // Rebuilds the session when the defaults have changed since it was built, so new
        // transactions start from the current defaults.
        if (!current.base.equals(GameplayPresetConfig.defaults()))
            replaceSession();
        return current;
    }

    public static GameplayPresetTransaction.Prepared prepare(ServerPlayer player, GameplayPresetRules.Preset preset, GameplayPresetRules.Settings custom) {
        if (!changed(player) || !admin(player))
            return new GameplayPresetTransaction.Prepared(
                    GameplayPresetTransaction.Status.FORBIDDEN, null);
        Session session = refreshed();
        if (!session.available)
            return new GameplayPresetTransaction.Prepared(
                    GameplayPresetTransaction.Status.STORE_FAILED, null);
        // Ties the pending change to both the player's UUID and the per-connection login id,
        // stamped with the overworld game time.
        return session.transaction.prepare(player.getUUID(), session.login(player).id(), preset, custom,
                session.server.overworld().getGameTime());
    }

    public static GameplayPresetTransaction.Status apply(ServerPlayer player, UUID token) {
        if (!changed(player) || !admin(player))
            return GameplayPresetTransaction.Status.FORBIDDEN;
        Session session = refreshed();
        if (!session.available)
            return GameplayPresetTransaction.Status.STORE_FAILED;
        return session.transaction.apply(player.getUUID(), session.login(player).id(), token,
                session.server.overworld().getGameTime());
    }

}
