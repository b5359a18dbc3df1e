/*
 * The two payloads of the minds hub. The client sends a Request (list the minds, or connect to,
 * rename or delete one) under a fresh id; the server answers every request with a Snapshot of the
 * minds the player may see, the outcome of the action and the server's game time, so the client
 * can run countdowns from it. Like TokenUsagePayloads, the client keeps only the reply whose id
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

public final class MindMonitorPayloads {
    public static final int MAX_MINDS = 256;
    private static final int MAX_NAME = 128;

    private static UUID pendingRequest;
    private static Snapshot clientSnapshot;

    private MindMonitorPayloads() {}

    /** LIST carries no mind; RENAME alone carries a name. */
    public enum Operation { LIST, CONNECT, RENAME, DELETE }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, MindMonitorService.handle(player, request));
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> {
            if (snapshot.requestId().equals(pendingRequest)) clientSnapshot = snapshot;
        }));
    }

    /** Records the request id before the payload goes out, so a quick reply still matches. */
    public static Request begin(Operation operation, UUID mind, String name) {
        Request request = new Request(UUID.randomUUID(), operation, mind, name);
        pendingRequest = request.requestId();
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

    public record Request(UUID requestId, Operation operation, UUID mind, String name) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_monitor_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(Request::write, Request::new);

        public Request {
            if (requestId == null || operation == null) throw new IllegalArgumentException("invalid mind monitor request");
            if ((operation == Operation.LIST) != (mind == null)) throw new IllegalArgumentException("invalid mind monitor target");
            name = operation == Operation.RENAME && name != null ? name : "";
        }

        private Request(FriendlyByteBuf b) {
            this(b.readUUID(), b.readEnum(Operation.class), b.readBoolean() ? b.readUUID() : null, b.readUtf(MAX_NAME));
        }

        private void write(FriendlyByteBuf b) {
            b.writeUUID(requestId);
            b.writeEnum(operation);
            b.writeBoolean(mind != null);
            if (mind != null) b.writeUUID(mind);
            b.writeUtf(name, MAX_NAME);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One mind as the hub shows it: the flags MindUiRules turns into a lifecycle status and the
     * connect, rename and delete gates; a countdown (kind NONE, CORE_RESPAWN, TUMOR_UNKNOWN or
     * WORLD_REBIRTH, with its target game time); and where the mind is (kind NONE, CORE for a loaded
     * body or LAST_KNOWN, with a full dimension id and block position).
     */
    public record Entry(UUID mind, String name, boolean bound, boolean archived, boolean permanentDead,
            boolean dormantCore, boolean nativeRevive, boolean nativeReviveTumor, long respawnAt,
            boolean loaded, boolean human, boolean bodyMissing, boolean favorable,
            String countdownKind, long countdownAt, String locationKind, String dimension, int x, int y, int z) {
        public Entry {
            if (mind == null) throw new IllegalArgumentException("invalid mind monitor entry");
            name = cut(name);
            countdownKind = cut(countdownKind);
            locationKind = cut(locationKind);
            dimension = cut(dimension);
        }

        private Entry(FriendlyByteBuf b) {
            this(b.readUUID(), b.readUtf(MAX_NAME), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readLong(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readUtf(MAX_NAME), b.readLong(), b.readUtf(MAX_NAME), b.readUtf(MAX_NAME),
                    b.readInt(), b.readInt(), b.readInt());
        }

        private void write(FriendlyByteBuf b) {
            b.writeUUID(mind);
            b.writeUtf(name, MAX_NAME);
            b.writeBoolean(bound);
            b.writeBoolean(archived);
            b.writeBoolean(permanentDead);
            b.writeBoolean(dormantCore);
            b.writeBoolean(nativeRevive);
            b.writeBoolean(nativeReviveTumor);
            b.writeLong(respawnAt);
            b.writeBoolean(loaded);
            b.writeBoolean(human);
            b.writeBoolean(bodyMissing);
            b.writeBoolean(favorable);
            b.writeUtf(countdownKind, MAX_NAME);
            b.writeLong(countdownAt);
            b.writeUtf(locationKind, MAX_NAME);
            b.writeUtf(dimension, MAX_NAME);
            b.writeInt(x);
            b.writeInt(y);
            b.writeInt(z);
        }
    }

    /** operator says whether the player has operator access (rename any mind, delete archived ones). */
    public record Snapshot(UUID requestId, String status, long gameTime, boolean operator, List<Entry> entries)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_monitor_snapshot_v1"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        public Snapshot {
            if (requestId == null) throw new IllegalArgumentException("invalid mind monitor snapshot");
            status = cut(status);
            entries = List.copyOf(entries.subList(0, Math.min(entries.size(), MAX_MINDS)));
        }

        private Snapshot(FriendlyByteBuf b) {
            this(b.readUUID(), b.readUtf(MAX_NAME), b.readLong(), b.readBoolean(), readEntries(b));
        }

        private void write(FriendlyByteBuf b) {
            b.writeUUID(requestId);
            b.writeUtf(status, MAX_NAME);
            b.writeLong(gameTime);
            b.writeBoolean(operator);
            b.writeVarInt(entries.size());
            for (Entry entry : entries) entry.write(b);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static List<Entry> readEntries(FriendlyByteBuf b) {
        int count = b.readVarInt();
        if (count < 0 || count > MAX_MINDS) throw new IllegalArgumentException("too many minds");
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(new Entry(b));
        return entries;
    }

    /** Null becomes empty; longer text is cut so writeUtf never fails on it. */
    private static String cut(String value) {
        if (value == null) return "";
        return value.length() <= MAX_NAME ? value : value.substring(0, MAX_NAME);
    }
}
