/*
 * Registers and builds the two packets of the connection test. On the client, begin records the
 * request in one shared client state and wraps it for sending. On the server thread, handle runs
 * the preview, start or poll step of AIConnectionTestService and turns its View into a Response
 * that goes back to the same player. The client handler passes the reply to the shared state,
 * which keeps it only if it answers the pending request; the screen reads it through
 * clientSnapshot each tick.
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AIConnectionPayloads {
    private static final ClientState CLIENT = new ClientState();
    private AIConnectionPayloads() {}

    public static AIConnectionProtocol.Response handle(ServerPlayer player, AIConnectionProtocol.Request request) {
        AIConnectionTestService.View view = switch (request.operation()) {
            case PREVIEW -> AIConnectionTestService.preview(player, request.mindId());
            case START -> AIConnectionTestService.start(player, request.mindId(), request.token());
            case POLL -> AIConnectionTestService.poll(player, request.token());
        };
        // Statuses map by name, so every service status needs a protocol status of the same name.
        AIConnectionProtocol.Status status = AIConnectionProtocol.Status.valueOf(view.status().name());
        return switch (status) {
            case READY, PENDING -> new AIConnectionProtocol.Response(request.requestId(), status,
                    view.requestId(), view.mindId(), null, 0);
            case FINISHED -> {
                // A finished view without a probe result cannot be shown, so it reads as
                // UNAVAILABLE; an HTTP status outside 0..999 is dropped rather than sent.
                if (view.result() == null) yield AIConnectionProtocol.Response.error(request.requestId(),
                        AIConnectionProtocol.Status.UNAVAILABLE);
                int http = view.httpStatus() >= 0 && view.httpStatus() <= 999 ? view.httpStatus() : 0;
                yield new AIConnectionProtocol.Response(request.requestId(), status, view.requestId(),
                        view.mindId(), view.result(), http);
            }
            default -> AIConnectionProtocol.Response.error(request.requestId(), status);
        };
    }

    public static void register(PayloadRegistrar registrar) {
        // Work is queued onto the main thread, which the service requires, and only a server-side
        // player gets an answer.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, new Snapshot(handle(player, payload.data())));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (payload, context) ->
                context.enqueueWork(() -> CLIENT.accept(payload.data())));
    }

    public static Request begin(UUID mind, AIConnectionProtocol.Operation operation, UUID token) {
        AIConnectionProtocol.Request request = new AIConnectionProtocol.Request(UUID.randomUUID(), operation, mind, token);
        // The request is recorded before the packet is sent, so a quick reply still matches.
        CLIENT.begin(request);
        return new Request(request);
    }

    public static AIConnectionProtocol.Response clientSnapshot() { return CLIENT.snapshot(); }
    public static void clearClient() { CLIENT.clear(); }

    /** One outstanding request and the reply accepted for it. */
    private static final class ClientState {
        private AIConnectionProtocol.Request pending;
        private AIConnectionProtocol.Response snapshot;

        synchronized void begin(AIConnectionProtocol.Request request) {
            pending = Objects.requireNonNull(request);
            snapshot = null;
        }

        synchronized boolean accept(AIConnectionProtocol.Response response) {
            if (pending == null || response == null || !pending.requestId().equals(response.requestId())) return false;
            // Success statuses must fit the operation and echo its mind and token: PREVIEW gets
            // READY with a new token, START gets PENDING with the spent token, and POLL gets
            // PENDING or FINISHED with the job token. Refusals fit every operation.
            boolean fits = switch (response.status()) {
                case READY -> pending.operation() == AIConnectionProtocol.Operation.PREVIEW;
                case PENDING -> pending.operation() != AIConnectionProtocol.Operation.PREVIEW
                        && pending.token().equals(response.token());
                case FINISHED -> pending.operation() == AIConnectionProtocol.Operation.POLL
                        && pending.token().equals(response.token());
                default -> true;
            };
            if (!fits || (response.mindId() != null && !pending.mindId().equals(response.mindId()))) return false;
            snapshot = response;
            pending = null;
            return true;
        }

        synchronized AIConnectionProtocol.Response snapshot() { return snapshot; }
        synchronized void clear() { pending = null; snapshot = null; }
    }

    public record Request(AIConnectionProtocol.Request data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "ai_connection_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (p, b) -> b.writeByteArray(AIConnectionProtocol.encodeRequest(p.data())),
                b -> new Request(AIConnectionProtocol.decodeRequest(b.readByteArray(AIConnectionProtocol.MAX_BYTES))));
        public Request { Objects.requireNonNull(data); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(AIConnectionProtocol.Response data) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "ai_connection_response_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (p, b) -> b.writeByteArray(AIConnectionProtocol.encodeResponse(p.data())),
                b -> new Snapshot(AIConnectionProtocol.decodeResponse(b.readByteArray(AIConnectionProtocol.MAX_BYTES))));
        public Snapshot { Objects.requireNonNull(data); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
