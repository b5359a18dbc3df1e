/*
 * The memory screen's exchange with the server. The client sends a Request (operation 0 state,
 * 1 merge review, 2 replace review, 3 commit, 4 close) and keeps only the Response to the request
 * it sent last, for the screen to poll. The server answers on the main thread: a state is the
 * player's memory of the mind (HivemindAIController.memorySnapshot) with what the player may do; a
 * review plans the import against that memory (MindMemoryImportRules), remembers the plan under
 * the review's request id together with the memory stamp, and returns it as a preview; a commit
 * under that id applies the plan (replaceTextMemory) only while the memory stamp is unchanged, and
 * answers with the new state. A commit that cannot apply drops the preview (reply kind 3).
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindMemoryPayloads {
    public static final int STATE = 0, MERGE = 1, REPLACE = 2, COMMIT = 3, CLOSE = 4;
    /** Long-term facts a mind keeps. */
    static final int CAPACITY = 12;
    /** A preview older than this can no longer be committed. */
    private static final long PREVIEW_MILLIS = 600_000L;

    private record Preview(UUID request, UUID mind, MindMemoryImportRules.Mode mode, MindMemoryArchive archive,
                           String memoryStamp, long expires) {}

    /** Server side: each player's one reviewed import, replaced by the next review. */
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    /** Client side: the request the screen waits on, and its reply until polled. */
    private static UUID expected;
    private static MindMemoryWire.Reply reply;

    private MindMemoryPayloads() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) receive(player, request);
        }));
        registrar.playToClient(Response.TYPE, Response.CODEC, (response, context) -> context.enqueueWork(() -> {
            if (!response.request().equals(expected)) return;
            try {
                reply = MindMemoryWire.decodeReply(response.data());
            } catch (RuntimeException malformed) {
                reply = new MindMemoryWire.Reply(0, "io", null, 0);
            }
        }));
    }

    public static void sendToServer(UUID request, UUID mind, int operation, byte[] data) {
        expected = request;
        reply = null;
        PacketDistributor.sendToServer(new Request(request, mind, operation, data));
    }

    /** The reply to the last request, once; null until it arrives. */
    public static MindMemoryWire.Reply poll() {
        MindMemoryWire.Reply next = reply;
        reply = null;
        return next;
    }

    /** Forgets the awaited request, so a late reply is dropped. */
    public static void clearClientState() {
        expected = null;
        reply = null;
    }

    private static void receive(ServerPlayer player, Request request) {
        if (request.operation() == CLOSE) {
            PREVIEWS.remove(player.getUUID());
            return;
        }
        MindMemoryWire.Reply answer;
        try {
            answer = switch (request.operation()) {
                case STATE -> new MindMemoryWire.Reply(0, "ready", state(player, request.mind()), 0);
                case MERGE, REPLACE -> review(player, request);
                default -> commit(player, request);
            };
        } catch (MindMemoryFailure failure) {
            answer = new MindMemoryWire.Reply(request.operation() == COMMIT ? 3 : 0, failure.reason(), null, 0);
        } catch (IllegalArgumentException invalid) {
            answer = new MindMemoryWire.Reply(request.operation() == COMMIT ? 3 : 0, "invalid", null, 0);
        } catch (RuntimeException error) {
            answer = new MindMemoryWire.Reply(request.operation() == COMMIT ? 3 : 0, "io", null, 0);
        }
        PacketDistributor.sendToPlayer(player, new Response(request.request(), request.mind(),
                MindMemoryWire.encodeReply(answer)));
    }

    /** Viewing needs view permission on the mind; editing its edit permission and memory persistence. */
    private static MindMemoryWire.State state(ServerPlayer player, UUID mind) {
        if (!MindAIProfilePermissionService.canView(player, mind)) throw new MindMemoryFailure("denied");
        return new MindMemoryWire.State(HivemindAIController.memorySnapshot(player, mind), CAPACITY,
                MindAIProfilePermissionService.canEdit(player, mind),
                HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get());
    }

    private static MindMemoryWire.State editableState(ServerPlayer player, UUID mind) {
        MindMemoryWire.State state = state(player, mind);
        if (!state.persistent()) throw new MindMemoryFailure("persistence_disabled");
        if (!state.editable()) throw new MindMemoryFailure("read_only");
        return state;
    }

    /** A review made against other memory than the current one is answered with the current state. */
    private static MindMemoryWire.Reply review(ServerPlayer player, Request request) {
        MindMemoryWire.State state = editableState(player, request.mind());
        MindMemoryWire.Review review = MindMemoryWire.decodeReview(request.data());
        if (!review.contentStamp().equals(state.archive().contentStamp()))
            return new MindMemoryWire.Reply(0, "stale", state, 0);
        MindMemoryImportRules.Mode mode = request.operation() == MERGE
                ? MindMemoryImportRules.Mode.MERGE : MindMemoryImportRules.Mode.REPLACE;
        MindMemoryImportRules.Plan plan = MindMemoryImportRules.plan(state.archive(), review.incoming(), mode,
                review.recent(), review.indexes(), CAPACITY);
        PREVIEWS.put(player.getUUID(), new Preview(request.request(), request.mind(), mode, plan.archive(),
                HivemindAIController.memoryStamp(player, request.mind()), System.currentTimeMillis() + PREVIEW_MILLIS));
        return new MindMemoryWire.Reply(1, "preview", new MindMemoryWire.State(plan.archive(), CAPACITY,
                state.editable(), state.persistent()), plan.skippedHiveTurns());
    }

    private static MindMemoryWire.Reply commit(ServerPlayer player, Request request) {
        Preview preview = PREVIEWS.get(player.getUUID());
        if (preview == null || !preview.request().equals(request.request()) || !preview.mind().equals(request.mind()))
            return new MindMemoryWire.Reply(3, "expired", null, 0);
        PREVIEWS.remove(player.getUUID());
        if (System.currentTimeMillis() > preview.expires()) return new MindMemoryWire.Reply(3, "expired", null, 0);
        editableState(player, request.mind());
        if (!preview.memoryStamp().equals(HivemindAIController.memoryStamp(player, request.mind())))
            return new MindMemoryWire.Reply(3, "stale", null, 0);
        HivemindAIController.replaceTextMemory(player, request.mind(), preview.archive());
        return new MindMemoryWire.Reply(2, preview.mode() == MindMemoryImportRules.Mode.MERGE ? "imported" : "replaced",
                state(player, request.mind()), 0);
    }

    /** Client to server; data is empty except for a review. */
    public record Request(UUID request, UUID mind, int operation, byte[] data) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_memory_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (request, buf) -> {
                    buf.writeUUID(request.request);
                    buf.writeUUID(request.mind);
                    buf.writeVarInt(request.operation);
                    buf.writeByteArray(request.data);
                },
                buf -> new Request(buf.readUUID(), buf.readUUID(), buf.readVarInt(),
                        buf.readByteArray(MindMemoryWire.MAX_REVIEW)));

        public Request {
            if (request == null || mind == null || operation < STATE || operation > CLOSE || data == null
                    || data.length > MindMemoryWire.MAX_REVIEW)
                throw new IllegalArgumentException("memory request");
            data = data.clone();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server to client; data is one encoded MindMemoryWire.Reply. */
    public record Response(UUID request, UUID mind, byte[] data) implements CustomPacketPayload {
        public static final Type<Response> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_memory_reply"));
        public static final StreamCodec<FriendlyByteBuf, Response> CODEC = CustomPacketPayload.codec(
                (response, buf) -> {
                    buf.writeUUID(response.request);
                    buf.writeUUID(response.mind);
                    buf.writeByteArray(response.data);
                },
                buf -> new Response(buf.readUUID(), buf.readUUID(), buf.readByteArray(MindMemoryWire.MAX_REPLY)));

        public Response {
            if (request == null || mind == null || data == null || data.length > MindMemoryWire.MAX_REPLY)
                throw new IllegalArgumentException("memory reply");
            data = data.clone();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
