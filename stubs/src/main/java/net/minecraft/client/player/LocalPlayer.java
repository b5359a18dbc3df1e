// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft): the client's own player, holding its connection to the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.function.BiConsumer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    /** Gets client-side messages (text, actionBar); the host sets it. */
    public BiConsumer<Component, Boolean> shown = (text, actionBar) -> { };

    public LocalPlayer(Level level, GameProfile profile, ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
    }

    public LocalPlayer(Level level, GameProfile profile) {
        this(level, profile, new ClientPacketListener());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shown.accept(message, actionBar);
    }
}
