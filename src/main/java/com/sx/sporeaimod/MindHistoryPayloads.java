/*
 * Registers one custom payload that carries mind-history requests and replies in both directions
 * between client and server. Each Frame holds a request and mind UUID, an operation code, a page,
 * an index and up to 4096 bytes of data. Incoming frames are handed off on the main thread: on the
 * client to a replaceable handler, on the server to MindHistoryServer.receive. send and reply are
 * the outbound paths for the client and server sides.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindHistoryPayloads {
    /**
     * Defaults to a no-op, so client frames are dropped until setClientHandler is called.
     */
    private static Consumer<Frame> clientHandler = frame -> { };
    /**
     * Operation codes; the Frame constructor accepts only values from START to SUMMARY_NEXT.
     */
    public static final int START = 0, NEXT = 1, CANCEL = 2, PULL = 3, HEADER = 4, DATA = 5, STATUS = 6, ERROR = 7, PING = 8,
            SUMMARY_START = 9, SOURCE = 10, SOURCE_NEXT = 11, SUMMARY_NEXT = 12;

    public static void register(PayloadRegistrar registrar) {
        // The first handler serves the client side and the second the server side; both defer via
        // enqueueWork so handlers run on the main thread, not the network thread.
        registrar.playBidirectional(Frame.TYPE, Frame.CODEC, new DirectionalPayloadHandler<>(
                (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)),
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    // Frames whose context player is not a ServerPlayer are ignored.
                    if (player instanceof ServerPlayer server) MindHistoryServer.receive(server, payload);
                })));
    }

    private MindHistoryPayloads() {
    }

    public static void setClientHandler(Consumer<Frame> handler) {
        clientHandler = handler;
    }

    public static void send(Frame frame) {
        PacketDistributor.sendToServer(frame);
    }

    public static void reply(ServerPlayer player, Frame frame) {
        PacketDistributor.sendToPlayer(player, frame);
    }

    /**
     * The codec writes both UUIDs first, then operation, page and index as var-ints, then the data
     * array. On decode, byte arrays longer than 4096 are refused before the constructor runs.
     */
    public record Frame(UUID request, UUID mind, int operation, int page, int index, byte[] data)
            implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_history_frame"));
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec(
                (frame, buf) -> {
                    buf.writeUUID(frame.request);
                    buf.writeUUID(frame.mind);
                    buf.writeVarInt(frame.operation);
                    buf.writeVarInt(frame.page);
                    buf.writeVarInt(frame.index);
                    buf.writeByteArray(frame.data);
                },
                buf -> new Frame(buf.readUUID(), buf.readUUID(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readByteArray(MindHistoryWire.CHUNK)));

        /**
         * Decoding also goes through this check, so a received frame with an out-of-range
         * operation, negative page, index above 1024 or oversized data fails to decode.
         */
        public Frame {
            if (request == null || mind == null || operation < START || operation > SUMMARY_NEXT
                    || page < 0 || index < 0 || index > 1024
                    || data == null || data.length > MindHistoryWire.CHUNK) {
                throw new IllegalArgumentException("history frame");
            }
            // Copies the array so later changes to the caller's array do not alter the frame.
            data = data.clone();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
