// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft): who runs a command (server, level, entity, permission) and where its output goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permission;
    private final Consumer<Component> out;
    private final boolean silent;
    private final Vec3 position;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission, Consumer<Component> out) {
        this(server, level, entity, permission, out, false, null);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission,
            Consumer<Component> out, boolean silent, Vec3 position) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permission = permission;
        this.out = out;
        this.silent = silent;
        this.position = position;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }
    public boolean hasPermission(int level) { return permission >= level; }
    public boolean isSilent() { return silent; }

    /** The explicit position, else the entity's, else the origin. */
    public Vec3 getPosition() {
        // Minecraft's source always carries its own position, not the entity's; here it is null
        // until withPosition sets one.
        if (position != null) return position;
        return entity != null ? entity.position() : new Vec3(0, 0, 0);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw new CommandSyntaxException("An entity is required to run this command here");
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; in Minecraft a true value also sends the message to
        // other operators when admin feedback is enabled.
        if (!silent && out != null) out.accept(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent && out != null) out.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (out != null) out.accept(message);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, entity, permission, out, silent, position);
    }

    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(server, level, newEntity, permission, out, silent, position);
    }

    public CommandSourceStack withPermission(int newPermission) {
        return new CommandSourceStack(server, level, entity, newPermission, out, silent, position);
    }

    public CommandSourceStack withPosition(Vec3 newPosition) {
        return new CommandSourceStack(server, level, entity, permission, out, silent, newPosition);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, permission, out, true, position);
    }
}
