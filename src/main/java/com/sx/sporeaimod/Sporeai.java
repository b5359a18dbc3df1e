/*
 * The mod's entry point: registers the hive totem item and the mind girl entity type, the common
 * config, every payload the parts offer and their command trees.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import java.util.UUID;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.slf4j.Logger;

/**
 * The mod loader builds this class on both sides and passes in the mod event bus and its
 * container; everything the mod registers on the common side is wired up from that constructor.
 */
@Mod(Sporeai.MODID)
public class Sporeai {
    public static final String MODID = "spore_ai";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred registers only queue their entries; they reach the game registries once
     * register(modBus) runs in the constructor, and their holders resolve only after that.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, MODID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MODID);

    /**
     * Limited to one per stack; the client also shows this item in the totem activation animation
     * when a rescue is triggered.
     */
    public static final DeferredHolder<Item, Item> HIVE_TOTEM =
            ITEMS.register("hive_totem", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * A creature-category type with a 0.6 by 1.8 block hitbox; its attributes are supplied by the
     * attribute listener in the constructor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanoidMindEntity>> MIND_GIRL =
            ENTITY_TYPES.register("mind_girl", () -> EntityType.Builder.of(HumanoidMindEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F).build("mind_girl"));

    /**
     * Registry, config, attribute and payload listeners go on the mod bus; server lifecycle,
     * player, effect, command and tick listeners go on the game bus, NeoForge.EVENT_BUS.
     */
    public Sporeai(IEventBus modBus, ModContainer container) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        container.registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        // MIND_GIRL.get() runs inside the listener, so the holder is read only when the attribute
        // event fires, after the entity type exists.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(MIND_GIRL.get(), HumanoidMindEntity.createAttributes().build()));
        modBus.addListener(Sporeai::registerPayloads);
        NeoForge.EVENT_BUS.addListener(Sporeai::registerCommands);
        // The token ledger's session opens once the server has started and closes while it is
        // stopping.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> TokenUsageLedger.SERVER.startSession());
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> TokenUsageLedger.SERVER.stopSession());
        // A player's chat relation state is dropped at logout, and the whole server's state once
        // the server has stopped.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                MindRelationChatListener.clearPlayer(event.getEntity().getServer(), event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> MindRelationChatListener.clearServer(event.getServer()));
        // Only server players are checked: an effect the controller reports as immune, looked up
        // by the effect's registry id, is refused before it lands.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Applicable event) -> {
            if (event.getEntity() instanceof ServerPlayer player && HivemindAIController.isPlayerImmune(player,
                    BuiltInRegistries.MOB_EFFECT.getKey(event.getEffectInstance().getEffect().value()))) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        });
        // War strategy state is cleared at both start and stop, so nothing carries from one server
        // to the next in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> WarStrategyService.clearAll());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> WarStrategyService.clearAll());
        // Runs after every server tick with the overworld's saved mind data, a fresh config
        // snapshot and the overworld game time, which serves as the war theater's clock in every
        // dimension.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> WarStrategyService.tick(event.getServer(),
                MultiMindWorldData.get(event.getServer().overworld()), WarTheaterConfig.snapshot(),
                event.getServer().overworld().getGameTime()));
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides register these payloads under version "1"; the parts below share this
        // registrar and so the same version.
        PayloadRegistrar registrar = event.registrar("1");
        // Handlers run on the network thread; enqueueWork moves each one to the client main thread
        // before it touches ClientData's plain static fields and maps.
        registrar.playToClient(SyncStatsPayload.TYPE, SyncStatsPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> SporeaiClient.ClientData.accept(payload)));
        // The payload carries no data, so the handler ignores it.
        registrar.playToClient(TriggerAnimPayload.TYPE, TriggerAnimPayload.CODEC, (payload, context) ->
                context.enqueueWork(SporeaiClient.ClientData::triggerAnimation));
        ChallengeScreenPayloads.register(registrar);
        GameplayPresetPayloads.register(registrar);
        MetamorphosisProgressPayloads.register(registrar);
        TokenUsagePayloads.register(registrar);
        AIModePayloads.register(registrar);
        AIConnectionPayloads.register(registrar);
        ActionDiagnosticPayloads.register(registrar);
        MindHistoryPayloads.register(registrar);
        MindCompactionPayloads.register(registrar);
        MindMemoryPayloads.register(registrar);
        MindMonitorPayloads.register(registrar);
        MindAIProviderProfilePayloads.register(registrar);
        registerMindAIProfile(registrar);
    }

    /** A mind's AI profile: the snapshot on request, and a change answered by its result and a fresh snapshot. */
    private static void registerMindAIProfile(PayloadRegistrar registrar) {
        registrar.playToServer(MindAIProfilePayloads.RequestMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.RequestMindAIProfilePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    // On a server-bound payload the context player is the sender; anything that is
                    // not a ServerPlayer is ignored.
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    // A malformed id becomes null and is answered as MIND_NOT_FOUND, as is an id
                    // for which the service returns no snapshot, so the client always gets a
                    // reply.
                    UUID mind = parseUuid(payload.mindUuid());
                    MindAIProfileSnapshot snapshot = mind == null ? null : MindAIProfileSelectionService.snapshot(player, mind);
                    PacketDistributor.sendToPlayer(player, snapshot == null
                            ? new MindAIProfilePayloads.MindAIProfileResultPayload(payload.mindUuid(), false,
                                    MindAIProfileMutationResult.Reason.MIND_NOT_FOUND.name())
                            : MindAIProfilePayloads.fromSnapshot(snapshot));
                }));
        registrar.playToServer(MindAIProfilePayloads.SetMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SetMindAIProfilePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    // The raw mind id is parsed here too, so a malformed one reaches the service
                    // as null; the expected revision is passed through unchanged.
                    MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(player,
                            parseUuid(payload.mindUuid()), payload.providerProfileId(), payload.requestProfileId(),
                            payload.expectedRevision());
                    // The result echoes the client's own mind id string, so the client files it
                    // under the same key it sent; a fresh snapshot follows only when the result
                    // carries one.
                    PacketDistributor.sendToPlayer(player, new MindAIProfilePayloads.MindAIProfileResultPayload(
                            payload.mindUuid(), result.success(), result.reasonCode()));
                    if (result.snapshot() != null) {
                        PacketDistributor.sendToPlayer(player, MindAIProfilePayloads.fromSnapshot(result.snapshot()));
                    }
                }));
        registrar.playToClient(MindAIProfilePayloads.SyncMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SporeaiClient.ClientData.accept(payload)));
        registrar.playToClient(MindAIProfilePayloads.MindAIProfileResultPayload.TYPE,
                MindAIProfilePayloads.MindAIProfileResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SporeaiClient.ClientData.accept(payload)));
    }

    /**
     * Turns a malformed string into null, e.g. "abc" gives null, instead of letting the exception
     * escape the handler.
     */
    private static UUID parseUuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        // One /sporeai root holds the challenge subcommands and "preset reload"; the manual
        // dispatch and offline item trees register their own roots.
        event.getDispatcher().register(Commands.literal("sporeai")
                .then(ChallengeCommands.build())
                .then(Commands.literal("preset").then(Commands.literal("reload").executes(c -> {
                    // getPlayerOrException throws for a non-player source such as the console, and
                    // Brigadier reports that as a command failure.
                    GameplayPresetTransaction.Status status = GameplayPresetRuntime.reload(c.getSource().getPlayerOrException());
                    // The status name becomes the end of the key, e.g. READY gives
                    // "spore_ai.preset.status.READY".
                    Component message = Component.translatable("spore_ai.preset.status." + status.name());
                    // Any status other than READY is sent as a failure and returns 0, so the
                    // command counts as unsuccessful.
                    if (status != GameplayPresetTransaction.Status.READY) {
                        c.getSource().sendFailure(message);
                        return 0;
                    }
                    // The true flag also passes the success on to other operators and the server
                    // log.
                    c.getSource().sendSuccess(() -> message, true);
                    return 1;
                }))));
        event.getDispatcher().register(ManualDispatchCommands.build());
        event.getDispatcher().register(OfflineItemRequests.build());
    }

    /** The HUD's view of the player's bound mind, sent by the server each time it changes. */
    public record SyncStatsPayload(double affection, int hivePts, int playerPts, String name, String shortId,
            String mindId, int boundMinds, boolean reveal, boolean humanoid, String targetPos) implements CustomPacketPayload {
        public static final Type<SyncStatsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(MODID, "sync_stats"));
        /**
         * The codec pairs write with the private buffer constructor, so the field order in both
         * must stay the same.
         */
        public static final StreamCodec<FriendlyByteBuf, SyncStatsPayload> CODEC = CustomPacketPayload.codec(SyncStatsPayload::write, SyncStatsPayload::new);

        private SyncStatsPayload(FriendlyByteBuf b) {
            // Each string's maximum length matches the limit used in write; writing a longer
            // string fails encoding.
            this(b.readDouble(), b.readVarInt(), b.readVarInt(), b.readUtf(256), b.readUtf(64), b.readUtf(64),
                    b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readUtf(256));
        }

        private void write(FriendlyByteBuf b) {
            b.writeDouble(affection);
            // Points are sent as VarInts, which stay short for small non-negative values; a
            // negative value takes five bytes.
            b.writeVarInt(hivePts);
            b.writeVarInt(playerPts);
            // A null string is sent as empty and arrives as "", not null; on the client an empty
            // mindId becomes a null mindUuid.
            b.writeUtf(name == null ? "" : name, 256);
            b.writeUtf(shortId == null ? "" : shortId, 64);
            b.writeUtf(mindId == null ? "" : mindId, 64);
            b.writeVarInt(boundMinds);
            b.writeBoolean(reveal);
            b.writeBoolean(humanoid);
            b.writeUtf(targetPos == null ? "" : targetPos, 256);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tells the client to play the rescue animation. */
    public record TriggerAnimPayload() implements CustomPacketPayload {
        public static final Type<TriggerAnimPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(MODID, "trigger_anim"));
        public static final StreamCodec<FriendlyByteBuf, TriggerAnimPayload> CODEC =
                CustomPacketPayload.codec((payload, buf) -> { }, buf -> new TriggerAnimPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
