/*
 * Registers and builds the two packets of the AI mode settings exchange. On the client, begin
 * records a random request id in the shared client state and wraps the request for sending. The
 * server handler answers with a Snapshot, and the client handler passes it to that state, which
 * keeps it only if the id matches. Screens then read the reply through clientSnapshot.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AIModePayloads {
    private static final AIModeClientState CLIENT = new AIModeClientState();
    private AIModePayloads() {}

    public static AIModeProtocol.Response handle(ServerPlayer player, AIModeProtocol.Request request) {
        AIModeSettingsService.View view = request.operation() == AIModeProtocol.Operation.SNAPSHOT
                ? AIModeSettingsService.snapshot(player)
                : AIModeSettingsService.change(player, request.token(), request.enable());
        // Statuses map by name, so every service status needs an AIModeProtocol.Status constant of
        // the same name.
        AIModeProtocol.Status status = AIModeProtocol.Status.valueOf(view.status().name());
        // Settings data is included only when hasSnapshot is true; otherwise the reply carries
        // just the id and status.
        return new AIModeProtocol.Response(request.requestId(), status, status.hasSnapshot()
                ? new AIModeProtocol.Snapshot(view.enabled(), view.unsaved(), view.global(), view.configuredProfiles(), view.token())
                : null);
    }

    public static void register(PayloadRegistrar registrar) {
        // Work is queued onto the main thread, and only a server-side player gets an answer.
        registrar.playToServer(Request.TYPE, Request.CODEC, (Request request, IPayloadContext context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer server) {
                PacketDistributor.sendToPlayer(server, new Snapshot(handle(server, request.data())));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (Snapshot packet, IPayloadContext context) ->
                context.enqueueWork(() -> CLIENT.accept(packet.data())));
    }

    public static Request begin(AIModeProtocol.Operation operation, boolean enabled, UUID token) {
        AIModeProtocol.Request request = new AIModeProtocol.Request(UUID.randomUUID(), operation, enabled, token);
        // The id is recorded before the packet is sent, so a quick reply still matches.
        CLIENT.begin(request.requestId());
        return new Request(request);
    }
    public static AIModeProtocol.Response clientSnapshot() { return CLIENT.snapshot(); }
    public static void clearClient() { CLIENT.clear(); }

    public record Request(AIModeProtocol.Request data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "ai_mode_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (p, b) -> b.writeByteArray(AIModeProtocol.encodeRequest(p.data())),
                b -> new Request(AIModeProtocol.decodeRequest(b.readByteArray(64))));
        public Request { Objects.requireNonNull(data); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(AIModeProtocol.Response data) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "ai_mode_response_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (p, b) -> b.writeByteArray(AIModeProtocol.encodeResponse(p.data())),
                b -> new Snapshot(AIModeProtocol.decodeResponse(b.readByteArray(64))));
        public Snapshot { Objects.requireNonNull(data); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
