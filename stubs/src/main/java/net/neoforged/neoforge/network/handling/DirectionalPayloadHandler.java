// Stand-in for net.neoforged.neoforge.network.handling.DirectionalPayloadHandler (NeoForge): one handler per receiving side.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record DirectionalPayloadHandler<T extends CustomPacketPayload>(IPayloadHandler<T> clientSide,
        IPayloadHandler<T> serverSide) implements IPayloadHandler<T> {
    /**
     * The side comes from the player's type here, while NeoForge chooses it by packet flow.
     */
    @Override
    public void handle(T payload, IPayloadContext context) {
        (context.player() instanceof ServerPlayer ? serverSide : clientSide).handle(payload, context);
    }
}
