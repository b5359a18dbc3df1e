/*
 * Registers the payload that carries compaction screen requests and status replies. Client to
 * server: operation 0 status and browse (json = browse request), 1 manual run, 2 toggle (enabled =
 * the new switch). Server to client: operation 3 with the status JSON. Incoming frames are handled
 * on the main thread: on the client by a replaceable handler, on the server by
 * MindCompactionServer.receive.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindCompactionPayloads {
    /** A status reply is a few hundred bytes plus one browse page of at most 4096. */
    public static final int MAX_JSON = 8192;
    private static Consumer<Frame> clientHandler = frame -> { };

    public static void register(PayloadRegistrar registrar) {
        registrar.playBidirectional(Frame.TYPE, Frame.CODEC, new DirectionalPayloadHandler<>(
                (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)),
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer server) MindCompactionServer.receive(server, payload);
                })));
    }

    private MindCompactionPayloads() {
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

    public record Frame(UUID request, UUID mind, int operation, boolean enabled, String json) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_compaction_frame"));
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec(
                (frame, buf) -> {
                    buf.writeUUID(frame.request);
                    buf.writeUUID(frame.mind);
                    buf.writeVarInt(frame.operation);
                    buf.writeBoolean(frame.enabled);
                    buf.writeUtf(frame.json, MAX_JSON);
                },
                buf -> new Frame(buf.readUUID(), buf.readUUID(), buf.readVarInt(), buf.readBoolean(), buf.readUtf(MAX_JSON)));

        /** Decoding goes through this check too: operations 0..3 and at most MAX_JSON UTF-8 bytes. */
        public Frame {
            if (request == null || mind == null || operation < 0 || operation > 3 || json == null
                    || json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON)
                throw new IllegalArgumentException("compaction frame");
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
