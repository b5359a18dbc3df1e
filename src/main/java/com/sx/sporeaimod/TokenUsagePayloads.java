/*
 * Runs a request and reply exchange that lets a client fetch the server's token usage ledger. The
 * client calls beginClientRequest to make a fresh id and sends a Request carrying it. The server
 * handler checks the player's permission, builds a Snapshot of ledger entries plus a label for
 * each distinct mind id, and sends it back to that player. The client handler stores the reply in
 * shared static state only when its id matches the pending one, so replies to an older or cleared
 * request are dropped. clientSnapshot reads that state, and clearClientSnapshot resets both
 * fields.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TokenUsagePayloads {
  /**
   * Id of the request the client is waiting on; it is null after clearClientSnapshot, and then no
   * reply can match.
   */
  private static UUID pendingRequest;
  /**
   * Last accepted reply; it is null while a request is in flight or after clearing.
   */
  private static Snapshot clientSnapshot;

  private TokenUsagePayloads() {}

  public static void register(PayloadRegistrar registrar) {
    registrar.playToServer(
        Request.TYPE,
        Request.CODEC,
        (request, context) ->
            context.enqueueWork(
                () -> {
                  // If the context has no server player, the work ends here and no reply is sent.
                  if (!(context.player() instanceof ServerPlayer player)) return;
                  // When the server has no singleplayer profile, owner is null and only the
                  // permission level can authorize.
                  var owner = player.server.getSingleplayerProfile();
                  // Operators and the singleplayer host may view usage.
                  boolean authorized =
                      player.hasPermissions(2)
                          || owner != null && owner.getId().equals(player.getUUID());
                  // Unauthorized players still get a Snapshot, with authorized false and empty
                  // lists, so the client can show a denial instead of waiting.
                  var entries =
                      authorized ? TokenUsageLedger.SERVER.snapshot() : java.util.List.<TokenUsageLedger.Entry>of();
                  // Collects each distinct non-null mind id in sorted order and pairs it with a
                  // display name; entries without a mind get no label.
                  var minds =
                      entries.stream()
                          .map(TokenUsageLedger.Entry::mindId)
                          .filter(java.util.Objects::nonNull)
                          .distinct()
                          .sorted()
                          .map(
                              id -> {
                                var name =
                                    HiveWorldData.get(player.server.overworld())
                                        .peekMindName(id);
                                if (name == null || name.isBlank()) {
                                  // Fallback label is the first eight characters of the UUID
                                  // string, which is the hex group before the first hyphen.
                                  name = id.toString().substring(0, 8);
                                }
                                // Names are cut to 128 chars to match the 128 limit that writeUtf
                                // enforces in the codec, where a longer name would fail to encode.
                                return new MindLabel(
                                    id,
                                    name.substring(0, Math.min(128, name.length())));
                              })
                          .toList();
                  // The Snapshot constructor throws if the ledger snapshot holds more than 256
                  // entries or there are more than 256 minds.
                  PacketDistributor.sendToPlayer(
                      player, new Snapshot(request.requestId(), authorized, entries, minds));
                }));
    registrar.playToClient(
        Snapshot.TYPE,
        Snapshot.CODEC,
        (snapshot, context) ->
            context.enqueueWork(
                () -> {
                  // Only a reply to the latest request is kept; a late reply to an earlier or
                  // cleared request is ignored.
                  if (snapshot.requestId().equals(pendingRequest))
                    clientSnapshot = snapshot;
                }));
  }

  /**
   * Clears any old reply so clientSnapshot returns null until the matching Snapshot arrives; the
   * caller must send a Request with the returned id.
   */
  public static UUID beginClientRequest() {
    pendingRequest = UUID.randomUUID();
    clientSnapshot = null;
    return pendingRequest;
  }

  public static Snapshot clientSnapshot() {
    return clientSnapshot;
  }

  /**
   * Forgetting the pending id as well means a reply still in transit is discarded.
   */
  public static void clearClientSnapshot() {
    pendingRequest = null;
    clientSnapshot = null;
  }

  public record Request(UUID requestId) implements CustomPacketPayload {
    public static final Type<Request> TYPE =
        new Type<>(
            ResourceLocation.fromNamespaceAndPath("spore_ai", "token_usage_request_v2"));
    public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
        CustomPacketPayload.codec(
            (value, buf) -> buf.writeUUID(value.requestId()),
            buf -> new Request(buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  public record MindLabel(UUID id, String name) {}

  public record Snapshot(UUID requestId, boolean authorized,
      java.util.List<TokenUsageLedger.Entry> entries, java.util.List<MindLabel> minds)
      implements CustomPacketPayload {
    public static final Type<Snapshot> TYPE =
        new Type<>(
            ResourceLocation.fromNamespaceAndPath("spore_ai", "token_usage_snapshot_v2"));
    /**
     * Wire layout is request id, authorized flag, entry count as a VarInt, then for each entry
     * time, route, input, output, hit, miss, nullable mind id and purpose, then the mind count and
     * each mind's id and name of up to 128 chars; writer and reader must keep this order in step.
     */
    public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
        CustomPacketPayload.codec(
            (value, buf) -> {
              buf.writeUUID(value.requestId());
              buf.writeBoolean(value.authorized());
              buf.writeVarInt(value.entries().size());
              for (var e : value.entries()) {
                buf.writeLong(e.time());
                buf.writeEnum(e.route());
                buf.writeLong(e.input());
                buf.writeLong(e.output());
                buf.writeLong(e.hit());
                buf.writeLong(e.miss());
                buf.writeNullable(e.mindId(), (b, id) -> b.writeUUID(id));
                buf.writeEnum(e.purpose());
              }
              buf.writeVarInt(value.minds().size());
              for (var mind : value.minds()) {
                buf.writeUUID(mind.id());
                buf.writeUtf(mind.name(), 128);
              }
            },
            buf -> {
              var requestId = buf.readUUID();
              boolean authorized = buf.readBoolean();
              int count = buf.readVarInt();
              // The count is checked before allocating, so a malformed packet cannot ask for a
              // huge list; 256 matches the constructor's limit.
              if (count < 0 || count > 256) {
                throw new IllegalArgumentException("invalid entry count");
              }
              java.util.List<TokenUsageLedger.Entry> entries =
                  new java.util.ArrayList<>(count);
              for (int i = 0; i < count; i++) {
                entries.add(
                    new TokenUsageLedger.Entry(
                        buf.readLong(),
                        buf.readEnum(AIRequestRoute.class),
                        buf.readLong(),
                        buf.readLong(),
                        buf.readLong(),
                        buf.readLong(),
                        buf.readNullable(b -> b.readUUID()),
                        buf.readEnum(com.sx.sporeaimod.ai.AIRequestOptions.Purpose.class)));
              }
              int names = buf.readVarInt();
              if (names < 0 || names > 256)
                throw new IllegalArgumentException("invalid mind count");
              java.util.List<MindLabel> minds = new java.util.ArrayList<>(names);
              for (int i = 0; i < names; i++)
                minds.add(new MindLabel(buf.readUUID(), buf.readUtf(128)));
              // When authorized is false, the lists are still read so their bytes are consumed,
              // and are then discarded.
              return new Snapshot(
                  requestId,
                  authorized,
                  authorized ? entries : java.util.List.of(),
                  authorized ? minds : java.util.List.of());
            });

    /**
     * Copies both lists into unmodifiable ones and enforces the 256 cap on every construction
     * path, both server-built and decoded; List.copyOf also rejects a null list or null elements.
     */
    public Snapshot {
      entries = java.util.List.copyOf(entries);
      minds = java.util.List.copyOf(minds);
      if (entries.size() > 256 || minds.size() > 256)
        throw new IllegalArgumentException("too many entries");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }
}
