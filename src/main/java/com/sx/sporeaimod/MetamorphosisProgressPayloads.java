/*
 * Defines the two network messages of a progress query: a client sends a Request carrying a UUID,
 * and the server answers that one player with a Snapshot that echoes the UUID and adds the mind
 * id, the mind name and the rule facts. register must be given the registrar so both directions
 * are known. Incoming requests are handed to MetamorphosisProgressServer on the main thread.
 * Incoming snapshots go to whatever consumer setClientHandler last installed. send and reply only
 * wrap PacketDistributor for the two directions.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MetamorphosisProgressPayloads {
    private MetamorphosisProgressPayloads() {}

    /**
     * Shared static state that starts as a no-op, so snapshots that arrive before a handler is
     * installed are silently dropped. setClientHandler replaces it outright rather than chaining.
     */
    private static Consumer<Snapshot> clientHandler = snapshot -> {};

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Only a ServerPlayer is acted on; a request from any other context player is
                    // ignored without a reply.
                    if (context.player() instanceof ServerPlayer player) {
                        MetamorphosisProgressServer.receive(player, payload);
                    }
                }));
        // The lambda reads clientHandler when the queued work runs, not at registration, so a
        // handler set later still receives snapshots.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (payload, context) ->
                context.enqueueWork(() -> clientHandler.accept(payload)));
    }

    public static void setClientHandler(Consumer<Snapshot> handler) {
        clientHandler = handler;
    }

    public static void send(Request payload) {
        PacketDistributor.sendToServer(payload);
    }

    public static void reply(ServerPlayer player, Snapshot payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public record Request(UUID request) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "metamorphosis_progress_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(Request::write, Request::new);
        public Request(FriendlyByteBuf b) { this(b.readUUID()); }
        public void write(FriendlyByteBuf b) { b.writeUUID(request); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(UUID request, String mind, String name, MetamorphosisProgressRules.Facts facts) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "metamorphosis_progress_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);
        public Snapshot(FriendlyByteBuf b) {
            // The reads must mirror write below exactly, in order and type, or every later field
            // is misread. The 36 and 128 caps match the write limits, and 36 is the length of a
            // UUID's text form. A new Facts field has to be added on both sides.
            this(b.readUUID(), b.readUtf(36), b.readUtf(128), new MetamorphosisProgressRules.Facts(
                    b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), b.readDouble(), b.readDouble(), b.readLong(), b.readLong(),
                    b.readEnum(MetamorphosisProgressRules.Cocoon.class)));
        }
        /**
         * writeUtf throws when a string is over its cap, which is why the server trims the name to
         * 128 before building the snapshot.
         */
        public void write(FriendlyByteBuf b) {
            b.writeUUID(request);
            b.writeUtf(mind, 36);
            b.writeUtf(name, 128);
            b.writeVarInt(facts.state());
            b.writeBoolean(facts.enabled());
            b.writeBoolean(facts.available());
            b.writeBoolean(facts.totem());
            b.writeBoolean(facts.star());
            b.writeBoolean(facts.egg());
            b.writeBoolean(facts.rescued());
            b.writeDouble(facts.affection());
            b.writeDouble(facts.requiredAffection());
            b.writeLong(facts.now());
            b.writeLong(facts.deadline());
            b.writeEnum(facts.cocoon());
        }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
