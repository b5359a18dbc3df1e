/*
 * Carries the challenge screen's request and reply between client and server as custom payloads,
 * each holding one frame built by ChallengeScreenProtocol. The client calls begin, which records
 * the request in the shared client state and returns the payload to send. The server decodes it,
 * runs handle on the main thread and sends a Snapshot back to that same player. The client then
 * passes the Snapshot to the same state, which clientSnapshot reads and clearClient resets.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ChallengeScreenPayloads {
    /**
     * Single client-side state shared by begin, the Snapshot handler, clientSnapshot and
     * clearClient.
     */
    private static final ChallengeScreenClientState CLIENT = new ChallengeScreenClientState();
    private ChallengeScreenPayloads() {}

    public record Request(ChallengeScreenProtocol.Request data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "challenge_screen_request_v1"));
        /**
         * The whole request travels as one length-prefixed byte array, capped at MAX_BYTES on
         * read, so protocol validation happens inside decodeRequest.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (v, b) -> b.writeByteArray(ChallengeScreenProtocol.encodeRequest(v.data())),
                b -> new Request(ChallengeScreenProtocol.decodeRequest(b.readByteArray(ChallengeScreenProtocol.MAX_BYTES))));
        public Request { Objects.requireNonNull(data); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(ChallengeScreenProtocol.Response data) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "challenge_screen_response_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (v, b) -> b.writeByteArray(ChallengeScreenProtocol.encodeResponse(v.data())),
                b -> new Snapshot(ChallengeScreenProtocol.decodeResponse(b.readByteArray(ChallengeScreenProtocol.MAX_BYTES))));
        public Snapshot { Objects.requireNonNull(data); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Maps each operation to exactly one Response that echoes the request id, so the client can
     * match the reply to what it sent.
     */
    public static ChallengeScreenProtocol.Response handle(ServerPlayer player, ChallengeScreenProtocol.Request request) {
        return switch (Objects.requireNonNull(request).operation()) {
            case PREVIEW -> {
                var prepared = ChallengeAdmissionService.prepare(player);
                ChallengeScreenProtocol.Preview preview = null;
                if (prepared.status() == ChallengeAdmissionService.Status.READY) {
                    var source = prepared.preview();
                    var limits = source.limits();
                    // Remaining validity in whole seconds (ticks rounded up), clamped to 1..60.
                    int seconds = (int) Math.max(1L, Math.min(60L, (source.expiresAt() - player.server.overworld().getGameTime() + 19L) / 20L));
                    // Ticks are truncated to seconds, and the Preview constructor rejects
                    // intervals or durations outside 1..600 seconds, so tick limits must lie
                    // between 20 and 12019. The balance must not be negative.
                    preview = new ChallengeScreenProtocol.Preview(source.token(), source.mindId(), source.mindName(), source.area(),
                            limits.waves(), limits.unitsPerWave(), limits.intervalTicks() / 20, limits.durationTicks() / 20,
                            source.unitCost(), source.budget(),
                            HiveWorldData.get(player.server.overworld()).getMindInfectionPoints(source.mindId()), seconds);
                }
                // Preview is only set on READY, which matches the Response rule that READY comes
                // with a preview and every other status comes without one.
                yield new ChallengeScreenProtocol.Response(request.requestId(), prepared.status().name(), preview);
            }
            // These branches never carry a preview, so their status names must not be READY or the
            // Response constructor throws.
            case CONFIRM -> new ChallengeScreenProtocol.Response(request.requestId(),
                    ChallengeAdmissionService.confirm(player, request.token()).status().name(), null);
            case EXIT -> new ChallengeScreenProtocol.Response(request.requestId(),
                    ChallengeAdmissionService.exit(player).name(), null);
        };
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves handling onto the server thread, which ChallengeSourceAuthority
        // requires. Contexts whose player is not a ServerPlayer get no reply.
        registrar.playToServer(Request.TYPE, Request.CODEC, (Request request, IPayloadContext context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, new Snapshot(handle(player, request.data())));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (Snapshot response, IPayloadContext context) ->
                context.enqueueWork(() -> CLIENT.accept(response.data())));
    }

    /**
     * The fresh random id is registered with the client state before the payload is returned.
     * CONFIRM needs a token and the other operations need null, or the Request constructor throws.
     */
    public static Request begin(ChallengeScreenProtocol.Operation operation, UUID token) {
        var request = new ChallengeScreenProtocol.Request(UUID.randomUUID(), operation, token);
        CLIENT.begin(request);
        return new Request(request);
    }

    /**
     * Returns whatever the client state holds for the latest reply.
     */
    public static ChallengeScreenProtocol.Response clientSnapshot() { return CLIENT.snapshot(); }
    public static void clearClient() { CLIENT.clear(); }
}
