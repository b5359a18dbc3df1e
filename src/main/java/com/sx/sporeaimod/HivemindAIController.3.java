/*
 * Routes server-side player events into per-player PlayerMind state: advancements, block
 * placement, chest or spawner use, and mining spore-like blocks update counters, timestamps and
 * affection, and notable moments are queued as HiveEvents. Each handler looks up the player's mind
 * through getMind and silently does nothing when it is null. Block breaks are also handed to
 * MindBrainRemnantDestructionTracker as candidates, and that tracker commits confirmed removals
 * after every server tick. Shift-using a dormant totem spends points to respawn the mind entity
 * linked to it.
 */
package com.sx.sporeaimod;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    /**
     * Holds the game time and description of the latest non-recipe advancement that produced a
     * HiveEvent; stored as lastRealAdvancement.
     */
    private record AdvancementFact(long gameTime, String description) {}

    /**
     * Recipe advancements only adjust affection and return early, so they never reach
     * deduplication or the event queue. Other advancements are filtered, deduplicated by id,
     * analysed, and mapped to affection by intensity: 9 or more is major, 7 or 8 is important,
     * lower is normal. For example, intensity 8 calls onImportantAdvancement.
     */
    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        long now = player.serverLevel().getGameTime();
        // Set before any filter, so ignored and repeated advancements still count as observed
        // activity.
        mind.lastObservedGameTime = now;
        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if ((Boolean) HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(AdvancementAnalyzer.isImportantRecipe(event.getAdvancement()));
                syncAffection(player, mind);
            }
            // Runs even when affection is disabled, so tracking still receives the current,
            // unchanged affection.
            mind.tracking.updateAffection(mind.affection);
            return;
        }
        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) return;
        String id = event.getAdvancement().id().toString();
        if (mind.seenAdvancementIds.contains(id)) return;
        mind.seenAdvancementIds.add(id);
        // The deque keeps insertion order, so eviction drops the oldest id first. An id evicted
        // after 256 newer ones can trigger an event again.
        mind.advancementHistory.addLast(id);
        // Keep the set of seen advancement ids bounded by evicting the oldest ones
        while (mind.advancementHistory.size() > 256) {
            mind.seenAdvancementIds.remove(mind.advancementHistory.removeFirst());
        }
        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);
        if (hiveEvent == null) return;
        if ((Boolean) HiveConfig.ENABLE_AFFECTION.get()) {
            if (hiveEvent.intensity() >= 9) {
                mind.affection.onMajorAdvancement();
            } else if (hiveEvent.intensity() >= 7) {
                mind.affection.onImportantAdvancement();
            } else {
                mind.affection.onNormalAdvancement();
            }
            syncAffection(player, mind);
        }
        // Tracking gets the intensity before the affection refresh. The event is queued before
        // scheduleImmediate so the scheduled run can find it.
        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);
        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    /**
     * Every 20th placement resets the counter and queues a building event with intensity 2.
     * Placements 1 to 19 only increment the counter, and it never resets with time, so widely
     * spaced placements still add up.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerMind mind = getMind(player);
        if (mind == null) return;
        mind.buildCounter++;
        if (mind.buildCounter >= 20) {
            mind.buildCounter = 0;
            addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_BUILDING, player.serverLevel().getGameTime(),
                    "【环境事实】玩家最近进行了大量建筑。", 2, false));
        }
    }

    /**
     * Only chests, trapped chests and spawners stamp lastSpecialInteractionTick, and the mind is
     * looked up only for those blocks.
     */
    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.SPAWNER)) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSpecialInteractionTick = player.serverLevel().getGameTime();
        }
    }

    /**
     * Uses the same spore test as onBlockBreak, so the tick is stamped as soon as the player
     * starts hitting such a block, before it breaks.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return;
        // Lower-casing with Locale.ROOT keeps the substring match independent of the server's
        // default locale.
        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        // A block matches when its namespace contains "spore" or its path contains "toxic" or
        // "biomass"; any one test is enough.
        if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSporeBlockMineTick = player.serverLevel().getGameTime();
        }
    }

    /**
     * Runs after every server tick and commits the break candidates captured by onBlockBreak.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MindBrainRemnantDestructionTracker.commitConfirmedRemovals(event.getServer());
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        // Captured before the registry check and mind lookup, so every player break becomes a
        // candidate whatever the block or mind state.
        MindBrainRemnantDestructionTracker.captureBreakCandidate(player.serverLevel(), event.getPos());

        BlockState state = event.getState();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return;

        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);

        if (namespace.contains("spore") || path.contains("toxic") || path.contains("biomass")) {
            PlayerMind mind = getMind(player);
            if (mind != null) mind.lastSporeBlockMineTick = player.serverLevel().getGameTime();
        }
    }

    /**
     * Shift-use attempts revival; plain use only shows a hint. Revival needs a mind id on the
     * totem, that mind marked dormant, and a successful 5000-point deduction. Each failed check
     * shows its own message and returns.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ItemStack item = event.getItemStack();

        if (isDormantTotem(item)) {
            if (player.isShiftKeyDown()) {
                HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                UUID reviveMindId = getDormantTotemMindId(item);
                int reviveCost = 5000;
                if (reviveMindId == null) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.49f4f7470eaf").withStyle(ChatFormatting.ITALIC), true);
                    return;
                }
                if (!data.isMindGirlDormant(reviveMindId)) {
                    player.displayClientMessage(Component.translatable("spore_ai.text.e8d5b26acbfb").withStyle(ChatFormatting.ITALIC), true);
                    return;
                }
                data.getMindInfectionPoints(reviveMindId);
                // The totem is consumed and the dormant flag cleared only after deduction
                // succeeds; a failed deduction leaves both untouched and reports the cost.
                if (tryDeductPoints(player, reviveMindId, reviveCost, true)) {
                    item.shrink(1);
                    data.setMindGirlDormant(reviveMindId, false);
                    // The revived mind becomes the player's active mind before its entity is
                    // created.
                    data.setActiveMind(player.getUUID(), reviveMindId);
                    var spawned = Sporeai.MIND_GIRL.get().create(player.serverLevel());
                    if (spawned instanceof HumanoidMindEntity mindGirl) {
                        // The identity is bound before addFreshEntity, so the entity joins the
                        // world already tied to reviveMindId.
                        MindIdentityManager.setMindId(mindGirl, reviveMindId);
                        mindGirl.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
                        player.serverLevel().addFreshEntity(mindGirl);

                        player.serverLevel().sendParticles(
                                ParticleTypes.EXPLOSION_EMITTER,
                                player.getX(), player.getY() + 1, player.getZ(),
                                2, 0, 0, 0, 0
                        );
                        player.serverLevel().sendParticles(
                                ParticleTypes.CRIMSON_SPORE,
                                player.getX(), player.getY() + 1, player.getZ(),
                                200, 1, 1, 1, 0.1
                        );
                        player.serverLevel().playSound(null, player.blockPosition(),
                                SoundEvents.PLAYER_LEVELUP,
                                SoundSource.PLAYERS, 1, 1);
                        player.displayClientMessage(Component.translatable("spore_ai.text.4ef2d03fc4d6").withStyle(ChatFormatting.ITALIC), true);
                        // Looks up the mind by the explicit revived id, so the intensity-20 event
                        // and the immediate schedule go to that mind.
                        PlayerMind mind = getMind(player, reviveMindId);
                        addPendingEvent(player, mind, new HiveEvent(HiveEvent.Type.OTHER, player.serverLevel().getGameTime(),
                                "【核心事件】你向休眠图腾注入了庞大的养分，成功重塑了心智娘的躯体！她复活了！", 20, true));
                        scheduleImmediate(player, mind);
                        grantAdvancement(player, "mind_girl_born");
                    }
                } else {
                    player.displayClientMessage(Component.translatable("spore_ai.text.f370f7aa123b", reviveCost).withStyle(ChatFormatting.ITALIC), true);
                }
            } else {
                player.displayClientMessage(Component.translatable("spore_ai.system.core.revive_hint").withStyle(ChatFormatting.ITALIC), true);
            }
        }
    }

    /**
     * Substring checks on the item path run in priority order, and the first match wins. For
     * example, "netherite_ingot" gives 500, "golden_carrot" gives 20 through "gold",
     * "cooked_chicken" gives 10, "bone_meal" gives 5 through "bone", and any unmatched item gives
     * 1.
     */
    private static int getSacrificeValue(ItemStack stack) {
        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("nether_star")) return 2000;
        if (path.contains("netherite")) return 500;
        if (path.contains("diamond") || path.contains("emerald")) return 100;
        if (path.contains("gold") || path.contains("iron")) return 20;
        if (path.contains("meat") || path.contains("beef") || path.contains("pork") || path.contains("mutton") || path.contains("chicken")) return 10;
        if (path.contains("rotten_flesh") || path.contains("bone") || path.contains("spider_eye")) return 5;
        return 1;
    }
}
