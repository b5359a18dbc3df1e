/*
 * Handles preset requests sent from client to server and carries the server's answers back. On the
 * server, register queues each incoming Request onto the context's work queue, handle checks
 * admission and then runs the snapshot, preview or apply step against GameplayPresetRuntime and
 * GameplayPresetConfig, and the resulting Response goes back to the same player as a Snapshot. On
 * the client, begin stamps a fresh request id and hands the request to one shared
 * GameplayPresetClientState before the payload is sent. Incoming Snapshots are then passed to that
 * same state, which clientSnapshot reads and clearClient resets.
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

/** Versioned typed transport for preset operations. */
public final class GameplayPresetPayloads {
    /**
     * One client-state instance for the whole class, shared by begin, the Snapshot handler,
     * clientSnapshot and clearClient.
     */
    private static final GameplayPresetClientState CLIENT = new GameplayPresetClientState();
    private GameplayPresetPayloads() {}

    /** Executes one request on the logical server. */
    public static GameplayPresetProtocol.Response handle(ServerPlayer actor,
                                                         GameplayPresetProtocol.Request request) {
        // Admission is checked before the operation is looked at, so a refused actor gets an error
        // for any operation, and the error echoes the caller's request id.
        var admission = GameplayPresetRuntime.acquireNetworkRequest(actor);
        if (admission != GameplayPresetTransaction.Status.READY) {
            return GameplayPresetProtocol.Response.error(request.requestId(), admission);
        }
        // Each branch must produce a Response whose fields fit its status, because the Response
        // constructor throws otherwise: READY, APPLIED and NO_CHANGE need a current state, and
        // every other status must carry no state at all.
        return switch (request.operation()) {
            case SNAPSHOT -> {
                // A snapshot is a separate availability check after admission, and only READY
                // returns the configuration.
                var status = GameplayPresetRuntime.availability(actor);
                yield status == GameplayPresetTransaction.Status.READY ? new GameplayPresetProtocol.Response(
                        request.requestId(), status, GameplayPresetConfig.snapshot(), null, null)
                        : GameplayPresetProtocol.Response.error(request.requestId(), status);
            }
            case PREVIEW -> {
                // The request constructor already guarantees a non-null preset for PREVIEW, and
                // custom is only present when that preset is CUSTOM.
                var prepared = GameplayPresetRuntime.prepare(actor, request.preset(), request.custom());
                if (prepared.status() != GameplayPresetTransaction.Status.READY) {
                    yield GameplayPresetProtocol.Response.error(request.requestId(), prepared.status());
                }
                var preview = prepared.preview();
                // The preview's original settings fill the current slot and its target fills the
                // proposed slot next to the token, which is the only shape where a token is
                // allowed.
                yield new GameplayPresetProtocol.Response(request.requestId(), prepared.status(),
                        preview.original(), preview.token(), preview.target());
            }
            case APPLY -> {
                var status = GameplayPresetRuntime.apply(actor, request.token());
                // Both APPLIED and NO_CHANGE count as success, and both answer with a fresh
                // snapshot taken after apply returns.
                yield status == GameplayPresetTransaction.Status.APPLIED
                        || status == GameplayPresetTransaction.Status.NO_CHANGE
                        ? new GameplayPresetProtocol.Response(request.requestId(), status,
                        GameplayPresetConfig.snapshot(), null, null)
                        : GameplayPresetProtocol.Response.error(request.requestId(), status);
            }
            default -> throw new IllegalArgumentException("unknown preset operation");
        };
    }

    /** Registers payloads; handling is deferred through the context's work queue. */
    public static void register(PayloadRegistrar registrar) {
        // The handler runs through enqueueWork, so handle and the reply run on the work queue
        // rather than the network thread.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Requests whose context player is not a ServerPlayer are dropped without any
                    // reply.
                    if (context.player() instanceof ServerPlayer actor) {
                        PacketDistributor.sendToPlayer(actor, new Snapshot(
                                handle(actor, payload.data())));
                    }
                }));
        // Responses go through the same work queue before reaching the shared client state.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (payload, context) ->
                context.enqueueWork(() -> CLIENT.accept(payload.data())));
    }

    /** Client-only request builder. */
    public static Request begin(GameplayPresetProtocol.Operation operation,
                                GameplayPresetRules.Preset preset,
                                GameplayPresetRules.Settings custom,
                                UUID token) {
        // Each request gets a new random id so its reply can be matched to it, and the Request
        // constructor rejects operation and field combinations that do not fit.
        var request = new GameplayPresetProtocol.Request(UUID.randomUUID(), operation, preset, custom, token);
        // The request reaches the client state before the payload is returned, so it is recorded
        // before it can be sent.
        CLIENT.begin(request);
        return new Request(request);
    }

    /** Client-only response state. */
    public static GameplayPresetProtocol.Response clientSnapshot() {
        return CLIENT.snapshot();
    }

    /** Client-only state reset. */
    public static void clearClient() {
        CLIENT.clear();
    }

    /** Client-to-server request. */
    public record Request(GameplayPresetProtocol.Request data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "gameplay_preset_request_v2"));
        /**
         * The frame travels as one length-prefixed byte array capped at 256 bytes when read, which
         * matches GameplayPresetProtocol.MAX_BYTES, and the decode step validates it again.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec((payload, buffer) -> buffer.writeByteArray(
                                GameplayPresetProtocol.encodeRequest(payload.data())),
                        buffer -> new Request(GameplayPresetProtocol.decodeRequest(buffer.readByteArray(256))));
        public Request {
            Objects.requireNonNull(data);
        }
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server-to-client response and current state. */
    public record Snapshot(GameplayPresetProtocol.Response data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "gameplay_preset_response_v2"));
        /**
         * Same framing as Request, with the response encoder and its header.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec((payload, buffer) -> buffer.writeByteArray(
                                GameplayPresetProtocol.encodeResponse(payload.data())),
                        buffer -> new Snapshot(GameplayPresetProtocol.decodeResponse(buffer.readByteArray(256))));
        public Snapshot {
            Objects.requireNonNull(data);
        }
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
