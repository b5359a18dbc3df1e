/*
 * The two payloads of the provider profile editor. The client lists, saves or deletes a provider
 * profile under a fresh request id; the server answers every request with the outcome and the
 * catalog's provider profiles as rows. A row never carries the API key, only whether one is set;
 * a key travels only from client to server, in a SAVE. The client keeps only the reply whose id
 * matches the request it is waiting on.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds the wire formats for the editor's request and reply, their registration, and the client's
 * waiting state. begin builds a request, records its id as pending and drops any earlier snapshot.
 * The client handler stores an incoming snapshot only when its id equals that pending id, and
 * clientSnapshot returns it until the next begin or clearClient. On the server, each request is
 * handled on the main thread and answered with the snapshot that MindAIProviderProfileService
 * returns. The record constructors cut every string to its limit, so encoded values fit the
 * lengths the codecs read and write with.
 */
public final class MindAIProviderProfilePayloads {
    /**
     * Caps rows in two places: a Snapshot keeps at most this many when built, and readRows rejects
     * any larger count.
     */
    public static final int MAX_PROFILES = 256;
    static final int MAX_ID = 64;
    static final int MAX_NAME = 128;
    static final int MAX_PROVIDER = 32;
    static final int MAX_URL = 512;
    static final int MAX_KEY = 512;

    /**
     * These are client-side and written by begin, clearClient and the client handler's enqueued
     * work. A null pending id fails the equals check for every snapshot, so replies that arrive
     * after clearClient are dropped.
     */
    private static UUID pendingRequest;
    private static Snapshot clientSnapshot;

    private MindAIProviderProfilePayloads() {}

    public enum Operation { LIST, SAVE, DELETE }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves handling onto the main thread, and the instanceof check skips contexts
        // without a server player.
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, MindAIProviderProfileService.handle(player, request));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> {
            // A reply to an older request carries a different id and is ignored, for example a
            // LIST answer that arrives after a SAVE was begun.
            if (snapshot.requestId().equals(pendingRequest)) clientSnapshot = snapshot;
        }));
    }

    public static Request begin(Operation operation, String profileId, String displayName, String provider,
            String apiUrl, String model, String apiKey) {
        Request request = new Request(UUID.randomUUID(), operation, profileId, displayName, provider, apiUrl, model, apiKey);
        pendingRequest = request.requestId();
        // With this cleared, clientSnapshot returns null until the matching reply arrives, so a
        // null result means the client is still waiting.
        clientSnapshot = null;
        return request;
    }

    public static Snapshot clientSnapshot() {
        return clientSnapshot;
    }

    public static void clearClient() {
        pendingRequest = null;
        clientSnapshot = null;
    }

    /** LIST carries no fields; DELETE only the id; a blank key in SAVE keeps the stored one. */
    public record Request(UUID requestId, Operation operation, String profileId, String displayName, String provider,
            String apiUrl, String model, String apiKey) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "provider_profile_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(Request::write, Request::new);

        /**
         * LIST blanks every string, DELETE keeps only profileId, and SAVE keeps all fields. Each
         * kept value is cut, and a null becomes an empty string. For example, a DELETE built with
         * displayName "X" encodes an empty displayName.
         */
        public Request {
            if (requestId == null || operation == null) throw new IllegalArgumentException("invalid provider profile request");
            boolean save = operation == Operation.SAVE;
            profileId = operation == Operation.LIST ? "" : cut(profileId, MAX_ID);
            displayName = save ? cut(displayName, MAX_NAME) : "";
            provider = save ? cut(provider, MAX_PROVIDER) : "";
            apiUrl = save ? cut(apiUrl, MAX_URL) : "";
            model = save ? cut(model, MAX_NAME) : "";
            apiKey = save ? cut(apiKey, MAX_KEY) : "";
        }

        private Request(FriendlyByteBuf b) {
            // Reads fields in the order write emits them. Decoding goes through the canonical
            // constructor, so received requests get the same cutting and blanking. readUtf throws
            // on a string longer than its limit.
            this(b.readUUID(), b.readEnum(Operation.class), b.readUtf(MAX_ID), b.readUtf(MAX_NAME),
                    b.readUtf(MAX_PROVIDER), b.readUtf(MAX_URL), b.readUtf(MAX_NAME), b.readUtf(MAX_KEY));
        }

        private void write(FriendlyByteBuf b) {
            b.writeUUID(requestId);
            b.writeEnum(operation);
            b.writeUtf(profileId, MAX_ID);
            b.writeUtf(displayName, MAX_NAME);
            b.writeUtf(provider, MAX_PROVIDER);
            b.writeUtf(apiUrl, MAX_URL);
            b.writeUtf(model, MAX_NAME);
            b.writeUtf(apiKey, MAX_KEY);
        }

        /** Never prints the key. */
        @Override
        public String toString() {
            return "Request[" + operation + " " + profileId + "]";
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** readiness is an AICredentialReadiness.Status name for the profile's target. */
    public record Row(String profileId, String displayName, String provider, String apiUrl, String model,
            boolean hasKey, String readiness) {
        /**
         * There is no key field here, only hasKey, so a row cannot carry a key. Null strings
         * become empty.
         */
        public Row {
            profileId = cut(profileId, MAX_ID);
            displayName = cut(displayName, MAX_NAME);
            provider = cut(provider, MAX_PROVIDER);
            apiUrl = cut(apiUrl, MAX_URL);
            model = cut(model, MAX_NAME);
            readiness = cut(readiness, MAX_PROVIDER);
        }

        private Row(FriendlyByteBuf b) {
            this(b.readUtf(MAX_ID), b.readUtf(MAX_NAME), b.readUtf(MAX_PROVIDER), b.readUtf(MAX_URL),
                    b.readUtf(MAX_NAME), b.readBoolean(), b.readUtf(MAX_PROVIDER));
        }

        private void write(FriendlyByteBuf b) {
            b.writeUtf(profileId, MAX_ID);
            b.writeUtf(displayName, MAX_NAME);
            b.writeUtf(provider, MAX_PROVIDER);
            b.writeUtf(apiUrl, MAX_URL);
            b.writeUtf(model, MAX_NAME);
            b.writeBoolean(hasKey);
            b.writeUtf(readiness, MAX_PROVIDER);
        }
    }

    public record Snapshot(UUID requestId, String status, List<Row> rows) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "provider_profile_snapshot_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        public Snapshot {
            if (requestId == null) throw new IllegalArgumentException("invalid provider profile snapshot");
            status = cut(status, MAX_PROVIDER);
            // A list longer than MAX_PROFILES keeps its first 256 rows. List.copyOf makes the
            // result unmodifiable and throws on a null element, and a null rows list throws at
            // subList.
            rows = List.copyOf(rows.subList(0, Math.min(rows.size(), MAX_PROFILES)));
        }

        private Snapshot(FriendlyByteBuf b) {
            this(b.readUUID(), b.readUtf(MAX_PROVIDER), readRows(b));
        }

        private void write(FriendlyByteBuf b) {
            b.writeUUID(requestId);
            b.writeUtf(status, MAX_PROVIDER);
            // The VarInt count precedes the rows, and readRows reads it first to know how many
            // rows follow.
            b.writeVarInt(rows.size());
            for (Row row : rows) row.write(b);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static List<Row> readRows(FriendlyByteBuf b) {
        int count = b.readVarInt();
        // A negative or oversized count is rejected before the list is allocated.
        if (count < 0 || count > MAX_PROFILES) throw new IllegalArgumentException("too many provider profiles");
        List<Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) rows.add(new Row(b));
        return rows;
    }

    private static String cut(String value, int max) {
        if (value == null) return "";
        // Length is counted in UTF-16 chars. For example, a 600-char URL keeps its first 512.
        return value.length() <= max ? value : value.substring(0, max);
    }
}
