// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft): the server-side player; what it is shown goes to its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** Op level (0-4); the host sets 4 for the singleplayer owner. */
    public int permissionLevel;
    private GameType gameType = GameType.SURVIVAL;
    private ClientInformation clientInformation;
    private PlayerAdvancements advancements;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation info) { clientInformation = info; }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = new PlayerAdvancements(this);
        return advancements;
    }

    /**
     * Reads the public field, unlike Minecraft, which asks the server for the op level of the
     * player's profile.
     */
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, permissionLevel, this::sendSystemMessage);
    }

    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        // Only the field changes; Minecraft also updates the player's abilities and tells the
        // client about the new mode.
        gameType = type;
        return true;
    }
    public GameType gameType() { return gameType; }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        // Angle, forced and message are ignored here, unlike Minecraft, which keeps the angle and
        // forced flag and can send the player a message that the spawn was set.
        respawnDimension = dimension == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
    }

    /** Host helper: revives the player at its respawn point (or the level's spawn). */
    public void respawn() {
        revive();
        BlockPos at = respawnPosition != null ? respawnPosition : serverLevel().getSharedSpawnPos();
        moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { connection.shown(message, actionBar); }
    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        teleportTo(target, x, y, z, Set.<RelativeMovement>of(), yRot, xRot);
    }
}
