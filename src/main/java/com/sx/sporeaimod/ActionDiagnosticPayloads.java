/*
 * Carries action-diagnostic queries from client to server and sends the results back, using three
 * custom payloads. A client calls begin, which builds a Request with a fresh random id and records
 * that id in the shared client state; the client then sends the Request. On the game thread, the
 * server handler asks the diagnostics service for a permit. It then either drops the request,
 * answers with Busy carrying the same id, or answers with a Snapshot built by snapshot. On the
 * client, Snapshot and Busy are handed to one static state object, which screens read through
 * clientSnapshot, clientRateLimited and clearClient.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ActionDiagnosticPayloads {
    /**
     * One client-side state object for the whole process: begin, both client handlers and the
     * accessors all read and write this instance, so every screen shares what it holds.
     */
    private static final MindActionDiagnosticClientState CLIENT = new MindActionDiagnosticClientState();

    private ActionDiagnosticPayloads() {}

    /**
     * Runs the query with the request's mind and kind filters and its session and paging cursors.
     * A null result becomes a denied response that keeps the request id. Otherwise each distinct
     * mind in the page is given a label, so the client can show names it has no other source for.
     */
    public static MindActionDiagnosticProtocol.Response snapshot(
            ServerPlayer player,
            MindActionDiagnosticProtocol.Request request
    ) {
        MindActionDiagnosticsService.QueryResult result = MindActionDiagnosticsService.query(
                player, request.mindId(), request.kind(), request.session(),
                request.upper(), request.before()
        );
        if (result == null) return MindActionDiagnosticProtocol.Response.denied(request.requestId());
        Map<UUID, String> names = new HashMap<>();
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        for (MindActionDiagnosticViewRules.Row row : result.page().rows()) {
            // Rows without a mind get no label, and each mind is looked up once however many rows
            // it appears in.
            if (row.mindId() == null || names.containsKey(row.mindId())) continue;
            String name = hive.peekMindName(row.mindId());
            // The fallback is the first UUID group, such as "1a2b3c4d" for an id starting that
            // way, which matches the short id the screen appends.
            if (name == null || name.isBlank()) name = row.mindId().toString().substring(0, 8);
            // Cap the label at 128 chars without splitting a surrogate pair.
            int end = Math.min(128, name.length());
            // Example: a 200-char name gives end 128; if char 127 is a high surrogate, end drops
            // to 127 so the pair is cut whole. The end > 0 test keeps charAt from reading index
            // -1.
            if (end < name.length() && end > 0
                    && Character.isHighSurrogate(name.charAt(end - 1))) end--;
            names.put(row.mindId(), name.substring(0, end));
        }
        return new MindActionDiagnosticProtocol.Response(
                request.requestId(), result.session(), result.page(), names
        );
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves the handler body onto the main server thread, where the world data and
        // the player can be touched.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Only server-side players get an answer; any other sender is ignored.
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    var decision = MindActionDiagnosticsService.acquireNetworkRequest(player);
                    // UNAVAILABLE sends nothing back, so the client only notices through its own
                    // wait limit, which is 200 ticks in the screen.
                    if (decision == MindActionDiagnosticsService.NetworkDecision.UNAVAILABLE) return;
                    // BUSY echoes the request id so the client state can tie the refusal to the
                    // request it sent and report itself rate limited.
                    if (decision == MindActionDiagnosticsService.NetworkDecision.BUSY) {
                        PacketDistributor.sendToPlayer(
                                player,
                                new Busy(payload.data().requestId())
                        );
                        return;
                    }
                    PacketDistributor.sendToPlayer(
                            player,
                            new Snapshot(snapshot(player, payload.data()))
                    );
                })
        );
        // Both client handlers also run on the main thread, so the screen's tick sees the state
        // changes in order.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (payload, context) ->
                context.enqueueWork(() -> CLIENT.accept(payload.data()))
        );
        registrar.playToClient(Busy.TYPE, Busy.CODEC, (payload, context) ->
                context.enqueueWork(() -> CLIENT.acceptLimited(payload.requestId()))
        );
    }

    /**
     * The screen passes session -1 with zero cursors for a first page, and the previous response's
     * session, upper sequence and nextBefore for older pages. The id is stored in the client state
     * before the caller sends the payload, so it is already there when any reply arrives.
     */
    public static Request begin(
            UUID mind,
            MindActionFeedbackRules.Kind kind,
            long session,
            long upper,
            long before
    ) {
        Request request = new Request(new MindActionDiagnosticProtocol.Request(
                UUID.randomUUID(), mind, kind, session, upper, before
        ));
        CLIENT.begin(request.data().requestId());
        return request;
    }

    public static MindActionDiagnosticProtocol.Response clientSnapshot() {
        return CLIENT.snapshot();
    }

    public static boolean clientRateLimited() {
        return CLIENT.rateLimited();
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    public record Request(MindActionDiagnosticProtocol.Request data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "action_diagnostic_request"
                ));
        /**
         * Wire layout: request UUID, nullable mind UUID, a presence flag followed by the kind enum
         * only when present, then session, upper and before as longs. The decoder reads the fields
         * in the same order; Java's left-to-right evaluation of constructor arguments keeps that
         * order, so writer and reader must change together.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec((payload, buf) -> {
                    MindActionDiagnosticProtocol.Request data = payload.data();
                    buf.writeUUID(data.requestId());
                    buf.writeNullable(data.mindId(), FriendlyByteBuf::writeUUID);
                    buf.writeBoolean(data.kind() != null);
                    if (data.kind() != null) buf.writeEnum(data.kind());
                    buf.writeLong(data.session());
                    buf.writeLong(data.upper());
                    buf.writeLong(data.before());
                }, buf -> new Request(new MindActionDiagnosticProtocol.Request(
                        buf.readUUID(), buf.readNullable(FriendlyByteBuf::readUUID),
                        buf.readBoolean()
                                ? buf.readEnum(MindActionFeedbackRules.Kind.class) : null,
                        buf.readLong(), buf.readLong(), buf.readLong()
                )));

        /**
         * A null inner request is rejected at construction, so the encoder never dereferences
         * null.
         */
        public Request {
            Objects.requireNonNull(data);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(MindActionDiagnosticProtocol.Response data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "action_diagnostic_snapshot"
                ));
        /**
         * The protocol class encodes the whole response into one byte array. readByteArray(16384)
         * throws on a longer array, so an encoded page must stay within 16384 bytes or the client
         * cannot read it.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec((payload, buf) -> buf.writeByteArray(
                        MindActionDiagnosticProtocol.encode(payload.data())
                ), buf -> new Snapshot(MindActionDiagnosticProtocol.decode(
                        buf.readByteArray(16384)
                )));

        public Snapshot {
            Objects.requireNonNull(data);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the id of the refused request, enough for the client to match it.
     */
    public record Busy(UUID requestId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Busy> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "spore_ai", "action_diagnostic_busy"
                ));
        public static final StreamCodec<FriendlyByteBuf, Busy> CODEC =
                CustomPacketPayload.codec(
                        (payload, buf) -> buf.writeUUID(payload.requestId()),
                        buf -> new Busy(buf.readUUID())
                );

        public Busy {
            Objects.requireNonNull(requestId);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
