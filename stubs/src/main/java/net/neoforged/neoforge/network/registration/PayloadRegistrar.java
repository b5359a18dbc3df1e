// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar (NeoForge): records each payload's codec, handler and direction for the stand-in host.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public enum Direction { TO_CLIENT, TO_SERVER, BOTH }

    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, Direction direction) {
    }

    /**
     * Every registrar shares this one static map. Nothing here compares versions, unlike NeoForge,
     * which negotiates them between client and server.
     */
    public static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, Direction direction) {
        if (ENTRIES.putIfAbsent(type.id(), new Entry(type, codec, handler, direction)) != null) {
            throw new IllegalStateException("payload registered twice: " + type.id());
        }
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.TO_CLIENT);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.TO_SERVER);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.BOTH);
    }

    public String version() {
        return version;
    }
}
