/*
 * Handles a player's offline requests to their active mind (calamity, buff or enchant, enchanter,
 * sacrificer or recall support, and item delivery) and carries out item deliveries and pursuit
 * deployments paid for with nutrients. Each public request method runs the same gates in the same
 * order: the right thread and live player, no AI mode capture, mind authority, metamorphosis state
 * 0 or 4, an affection threshold, and finally OfflineItemRequests admission. Only then does it
 * call an execute method. Execute methods open an ActionNutrientPayment, report only what was
 * actually spawned, and close the payment and send feedback in a finally block. Pending enchant
 * payments stored on PlayerMind are settled through finishPendingEnchant.
 */
package com.sx.sporeaimod;
import com.mojang.logging.LogUtils;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registers the class with the event bus of the spore_ai mod.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Records a short-lived helper entity and the game tick at which it should be removed.
     * executeWishItem stores these in PlayerMind.tempMinions.
     */
    private static final class TempMinion {
        final UUID entityId;
        /**
         * Absolute game time in ticks, computed as level.getGameTime() plus a lifetime, not as a
         * duration.
         */
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    /**
     * Returns true only when the calamity itself reports success. Every rejection returns false,
     * and most rejections also send feedback to the player first.
     */
    public static boolean requestOfflineCalamity(ServerPlayer player, OfflineCalamityRequestRules.Request input) {
        // isSameThread keeps world changes on the server thread. Comparing with getPlayer(uuid)
        // rejects a stale ServerPlayer object, such as one left behind after a respawn or relog,
        // because the player list holds only the current instance.
        if (player == null || input == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        if (input.kind() != OfflineCalamityRequestRules.Kind.CALAMITY) {
            return false;
        }
        // Rebuilds a command string from the id and parses it again, so only an id that the shared
        // parser accepts reaches execution. The canonical minimumRequest.id() is used from here
        // on, not input.id().
        var minimumRequest = OfflineCalamityRequestRules.parse("request calamity " + input.id());
        if (minimumRequest.kind() != OfflineCalamityRequestRules.Kind.CALAMITY) {
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        var feedback = MindActionFeedbackRules.Kind.CALAMITY;
        // While AI mode has captured the server, offline requests are refused with a plain message
        // and no per-mind feedback record.
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        // A missing mind and missing authority share one failure path. The detail text tells them
        // apart.
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        // Only metamorphosis states 0 and 4 allow actions. Any other value blocks the request.
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, feedback, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        // Calamity uses its own affection threshold. Buffs, enchants, items and most support
        // actions use the yandere threshold instead.
        if (mind.affection.get() < HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, feedback, "affection",
                    Component.translatable("spore_ai.text.a9a4c8e4ddeb",
                            HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get()));
            return false;
        }
        // Admission is checked last, so a request rejected by any earlier gate never reaches
        // OfflineItemRequests.
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        return executeWishCalamity(player, minimumRequest.id(), true, true).success();
    }

    /**
     * Handles both buff and enchant requests. For an enchant the level is clamped to the
     * enchantment's maximum, and a free enchanter must exist before the enchant runs.
     */
    public static boolean requestOfflineEffect(ServerPlayer player, OfflineEffectRequestRules.Request input) {
        if (player == null || input == null || !player.server.isSameThread()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        boolean enchantment = input.kind() == OfflineEffectRequestRules.Kind.ENCHANT;
        if (!enchantment && input.kind() != OfflineEffectRequestRules.Kind.BUFF) {
            return false;
        }
        // Re-parsing the rebuilt command must yield the same kind as the input. Otherwise the help
        // text is shown, for example when the level or id does not survive parsing.
        var minimumRequest = OfflineEffectRequestRules.parse((enchantment ? "request enchant " : "request buff ")
                + input.id() + " " + input.level());
        if (minimumRequest.kind() != input.kind()) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_effect.help"));
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        var feedback = enchantment ? MindActionFeedbackRules.Kind.ENCHANT : MindActionFeedbackRules.Kind.BUFF;
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, feedback, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        if (mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, feedback, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804",
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        int level = minimumRequest.level();
        if (enchantment) {
            // Looks up the enchantment in the level's dynamic registry. An unknown id gives
            // maximum 0 and is rejected. A known one caps the level, so a request for level 10 of
            // an enchantment with maximum 5 proceeds at 5.
            var registry = player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            int maximum = registry.getHolder(ResourceLocation.parse(minimumRequest.id()))
                    .map(holder -> holder.value().getMaxLevel()).orElse(0);
            if (maximum < 1) {
                MindActionFeedbackService.failed(player, mindId, feedback, "invalid_enchantment",
                        Component.translatable("spore_ai.text.e4df84ef685d",
                                minimumRequest.id()));
                return false;
            }
            level = Math.min(level, maximum);
        }
        // The enchantment is validated before admission, so an invalid enchantment id never
        // reaches OfflineItemRequests.
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        if (enchantment) {
            // If no enchanter can be provided, the request returns false after admission has
            // already been passed.
            if (!ensureEnchanterAvailable(player, mind, true))
                return false;
            executeWishEnchant(player, mind, minimumRequest.id(), level);
        } else
            executeWishBuff(player, minimumRequest.id(), level, true);
        return true;
    }

    /**
     * NONE and null are refused before any lookup. RECALL is the only kind that skips the
     * affection requirement.
     */
    public static boolean requestOfflineSupport(ServerPlayer player, OfflineSupportRequestRules.Kind request) {
        if (request == null || request == OfflineSupportRequestRules.Kind.NONE || player == null
                || !player.server.isSameThread() || player.server.getPlayerList().getPlayer(player.getUUID()) != player)
            return false;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        var feedback = switch (request) {
            case ENCHANTER -> MindActionFeedbackRules.Kind.ENCHANTER;
            case SACRIFICER -> MindActionFeedbackRules.Kind.SACRIFICE;
            case RECALL -> MindActionFeedbackRules.Kind.RECALL;
            // Only reachable for kinds other than the three named ones, because NONE was rejected
            // above.
            default -> MindActionFeedbackRules.Kind.RECALL;
        };
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, feedback, "metamorphosis",
                    Component.translatable("spore_ai.offline_support.metamorphosis"));
            return false;
        }
        PlayerMind mind = getMind(player, mindId);
        if (request != OfflineSupportRequestRules.Kind.RECALL
                && mind.affection.get() < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, feedback, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804",
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, feedback, "cooldown",
                    Component.translatable("spore_ai.offline_support.cooldown"));
            return false;
        }
        // ENCHANTER passes back whether an enchanter is available. SACRIFICER and RECALL always
        // report true once they are called.
        switch (request) {
            case ENCHANTER -> {
                return ensureEnchanterAvailable(player, mind, true);
            }
            case SACRIFICER -> executeSummonSacrificer(player, mind);
            case RECALL -> recallOwnedHelpers(player, mind);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The item and count are parsed before the authority check, so a badly formed request gets the
     * help text even when the player has no mind.
     */
    public static boolean requestOfflineItem(ServerPlayer player, String item, int count) {
        if (player == null || !player.server.isSameThread() || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (AIModeRuntime.capture(player.server) != null) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.mode"));
            return false;
        }
        // Joins item and count into a command line and reuses the shared parser. canonical.item()
        // and canonical.count() are what get delivered.
        OfflineItemRequestRules.Request canonical = OfflineItemRequestRules.parse("request item " + item + " " + count);
        if (canonical.kind() != OfflineItemRequestRules.Kind.ITEM) {
            player.sendSystemMessage(
                    Component.translatable("spore_ai.offline_item.help"));
            return false;
        }
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "authority",
                    mindId == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                            : MindActionFeedbackService.authorityDetail(player, mindId));
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int meta = data.getMetaState(mindId);
        if (meta != 0 && meta != 4) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "metamorphosis",
                    Component.translatable("spore_ai.offline_item.metamorphosis"));
            return false;
        }
        if (getAffection(player, mindId) < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "affection",
                    Component.translatable("spore_ai.text.5f1f0ead8804",
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()));
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(canonical.item());
        // Rejects ids that fail to parse, are not registered, or resolve to air, which would make
        // an empty stack.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)
                || BuiltInRegistries.ITEM.get(id) == Items.AIR) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "invalid_item",
                    Component.translatable("spore_ai.text.3c4ba1715fd8"));
            return false;
        }
        if (!OfflineItemRequests.admit(player, mindId)) {
            MindActionFeedbackService.failed(player, mindId, MindActionFeedbackRules.Kind.ITEM, "cooldown",
                    Component.translatable("spore_ai.offline_item.cooldown"));
            return false;
        }
        executeWishItem(player, canonical.item(), canonical.count(), true);
        return true;
    }

    /**
     * Delivers an item stack by spawning a courier mob beside the player, which throws the stack
     * toward them. Payment is charged only once the item entity is in the world. Any early return
     * or exception still runs the finally block, which closes the payment, removes an undelivered
     * courier and reports the outcome.
     */
    private static void executeWishItem(ServerPlayer player, String itemStr, int requestedCount, boolean allowOverdraft) {
        UUID feedbackMind = MindIdentityManager.resolveActiveMind(player);
        String cleanItem = itemStr.trim();
        // Ids without a namespace default to minecraft, so stone becomes minecraft:stone.
        if (!cleanItem.contains(":"))
            cleanItem = "minecraft:" + cleanItem;

        ResourceLocation itemLoc = ResourceLocation.tryParse(cleanItem);
        if (itemLoc == null || !BuiltInRegistries.ITEM.containsKey(itemLoc)) {
            MindActionFeedbackService.send(player, feedbackMind,
                    MindActionFeedbackRules.rejected(MindActionFeedbackRules.Kind.ITEM, "invalid_item"),
                    Component.translatable("spore_ai.text.3c4ba1715fd8"));
            return;
        }
        Item itemObj = BuiltInRegistries.ITEM.get(itemLoc);
        // Clamps the count to between 1 and one default stack. A request for 0 gives 1, and a
        // request for 100 of a 64-stack item gives 64.
        int finalCount = Math.max(1, Math.min(requestedCount, itemObj.getDefaultMaxStackSize()));
        // Cost scales linearly. For example, a per-item cost of 5 for 64 items charges 320.
        int totalCost = getItemCost(itemObj) * finalCount;

        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, totalCost, allowOverdraft);
        // A null payment means the nutrients could not be reserved, so nothing is spawned and only
        // an insufficient-nutrients message is sent.
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind, MindActionFeedbackRules.Kind.ITEM,
                    totalCost);
            return;
        }
        boolean itemDelivered = false;
        Mob deliveryCourier = null;
        try {
            ServerLevel level = player.serverLevel();
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);

            EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
            if (vigilType == null) {
                return;
            }

            Entity spawned = vigilType.create(level);
            if (!(spawned instanceof Mob courier)) {
                return;
            }
            deliveryCourier = courier;
            // Round-trips the courier through its own NBT so that the Variant field is set by the
            // entity's load logic rather than by a direct setter.
            CompoundTag tag = new CompoundTag();
            courier.saveWithoutId(tag);
            tag.putInt("Variant", 2);
            courier.load(tag);
            // Yaw is the player's yaw plus 180 degrees, so the courier faces the player.
            courier.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180f, 0);

            MindIdentityManager.markHelper(courier, player);
            courier.addTag("spore_courier");
            makeDeliveryProp(courier);

            courier.getLookControl().setLookAt(player, 360, 360);
            // The result of adding the courier is not checked. Delivery success depends only on
            // the item entity below.
            level.addFreshEntity(courier);

            ItemStack stack = new ItemStack(itemObj, finalCount);
            // The stack starts 1.5 blocks above the courier's feet and is thrown toward the
            // player's eyes.
            ItemEntity itemEntity = new ItemEntity(level, spawnPos.x, spawnPos.y + 1.5, spawnPos.z, stack);
            // The direction to the eyes is normalized and scaled to 0.35. The extra 0.3 upward
            // velocity below gives the throw an arc.
            Vec3 throwDir = player.getEyePosition().subtract(spawnPos.x, spawnPos.y + 1.5, spawnPos.z).normalize()
                    .scale(0.35);
            itemEntity.setDeltaMovement(throwDir.x, throwDir.y + 0.3, throwDir.z);
            // A pickup delay of 10 ticks stops the stack from being grabbed the instant it spawns.
            itemEntity.setPickUpDelay(10);
            // If the world refuses the item, returning here leaves itemDelivered false. The
            // finally block then discards the courier and reports zero delivered.
            if (!level.addFreshEntity(itemEntity))
                return;
            itemDelivered = true;
            // Charges the full cost only after the stack is actually in the world.
            payment.delivered(totalCost);
            spawnEmergeEffect(level, spawnPos, courier);

            // Occasionally leave a sign with a complaint at the delivery spot
            if (ThreadLocalRandom.current().nextDouble() < 0.2) { // 20% chance
                BlockPos signPos = BlockPos.containing(spawnPos);
                // Flag 3 notifies neighbours and sends the change to clients. The sign replaces
                // whatever block occupies the spawn position.
                level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
                String[][] complaints = {
                        { "spore_ai.text.f7fa18ddd3d0", "spore_ai.text.48e90bc739e5", "spore_ai.text.99ca46b4c417", "spore_ai.text.f96b7a0e0b23" },
                        { "spore_ai.text.570de3cc3f37", "spore_ai.text.9e5403f2cbf0", "spore_ai.text.22be6114fdc4", "spore_ai.text.5c0e16362133" },
                        { "spore_ai.text.6d066dbf2007", "spore_ai.text.1897f2555621", "spore_ai.text.55a29643f810", "spore_ai.text.d4694b4b1d62" },
                        { "spore_ai.text.05c72a0395e5", "spore_ai.text.e1afe420c7d6", "spore_ai.text.f34f5fc63665", "spore_ai.text.944bd38f43f4" }
                };
                // Picks one of four sets of four translation keys, one key for each line of the
                // sign.
                String[] selectedComplaint = complaints[ThreadLocalRandom.current().nextInt(complaints.length)];
                try {
                    // Runs at permission level 4 with output suppressed, so the data commands
                    // succeed and print nothing.
                    CommandSourceStack source = player.server.createCommandSourceStack().withLevel(level)
                            .withPermission(4).withSuppressedOutput();
                    for (int i = 0; i < selectedComplaint.length; i++) {
                        // Writes the message at index i (0 to 3) of the sign's front text as a
                        // translatable JSON component.
                        String signCmd = String.format(Locale.ROOT,
                                "data modify block %d %d %d front_text.messages[%d] set value '{\"translate\":\"%s\"}'",
                                signPos.getX(), signPos.getY(), signPos.getZ(), i, selectedComplaint[i]);
                        player.server.getCommands().performPrefixedCommand(source, signCmd);
                    }
                } catch (Exception e) {
                    // the sign text is cosmetic; failures are ignored
                }
            }

            // Stores the courier under the mind it was marked for, and falls back to the player's
            // default mind when the helper has no mind id.
            UUID courierMindId = MindIdentityManager.getHelperMindId(courier);
            PlayerMind courierMind = courierMindId == null ? getMind(player) : getMind(player, courierMindId);
            // The item is already delivered at this point, so this return still produces success
            // feedback.
            if (courierMind == null)
                return;
            // Removes any earlier entry for the same UUID so that the courier has only one despawn
            // record.
            courierMind.tempMinions.removeIf(m -> m.entityId.equals(courier.getUUID()));
            // The courier expires 400 ticks after spawning, which is 20 seconds at the normal 20
            // ticks per second.
            courierMind.tempMinions.add(new TempMinion(courier.getUUID(), level.getGameTime() + 400));
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Item delivery insertion failed", e);
        } finally {
            payment.close();
            // An undelivered courier is removed so that no orphan helper stays behind after a
            // failed delivery.
            if (!itemDelivered && deliveryCourier != null)
                deliveryCourier.discard();
            // Reports finalCount requested against finalCount or 0 delivered, matching the
            // itemDelivered flag.
            MindActionFeedbackRules.Outcome outcome = MindActionFeedbackRules.spawned(
                    MindActionFeedbackRules.Kind.ITEM, finalCount, itemDelivered ? finalCount : 0);
            MindActionFeedbackService.paid(player, feedbackMind, outcome,
                    itemDelivered
                            ? MindActionFeedbackService.inserted(outcome, itemObj.getDescription())
                            : Component.translatable("spore_ai.action_feedback.spawn_failed"),
                    payment);
        }
    }

    /**
     * Spawns up to five hostile units around the target player, each marked as a helper of the
     * mind, and charges per unit that actually joins the world. Overdraft is allowed.
     */
    private static void executeWishAssassinate(ServerPlayer player, ServerPlayer targetPlayer, PlayerMind mind) {
        UUID feedbackMind = mind.mindId;
        int cost = 500; // Heavy cost for assassination
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost, true);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind,
                    MindActionFeedbackRules.Kind.ASSASSINATE, cost);
            return;
        }
        int delivered = 0;
        try {
            ServerLevel targetLevel = targetPlayer.serverLevel();
            String[] pkUnits = { "spore:knight", "spore:wendigo", "spore:vanguard" };
            // Each of the five slots is tried once. A missing type, a non-Mob entity or a refused
            // spawn leaves that slot empty and unpaid.
            for (int i = 0; i < 5; i++) { // Five pursuers around the target
                String unitId = pkUnits[ThreadLocalRandom.current().nextInt(pkUnits.length)];
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(unitId));
                Entity entity = type == null ? null : type.create(targetLevel);
                if (entity instanceof Mob mob) {
                    // Offsets x and z by up to 8 blocks either way of the target.
                    double x = targetPlayer.getX() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 16.0;
                    double z = targetPlayer.getZ() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 16.0;
                    // Places the unit one block above the highest motion-blocking, non-leaf block
                    // at that column.
                    double y = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z) + 1;
                    mob.moveTo(x, y, z, 0.0F, 0.0F);
                    mob.setTarget(targetPlayer);
                    // Marks the unit for the paying mind, with the requesting player as owner.
                    MindIdentityManager.markHelperForMind(mob, feedbackMind, player.getUUID());
                    if (targetLevel.addFreshEntity(mob)) {
                        // Each spawned unit pays one fifth of the cost, so 3 of 5 spawned settles
                        // 300 of 500.
                        payment.delivered(cost / 5);
                        delivered++;
                        targetLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y, z, 2, 0, 0, 0, 0);
                    } else {
                        mob.discard();
                    }
                }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Pursuit deployment failed", e);
        } finally {
            // The payment is always closed, and feedback reports the delivered count out of 5 even
            // after an exception.
            payment.close();
            MindActionFeedbackService.completed(player, feedbackMind,
                    MindActionFeedbackRules.Kind.ASSASSINATE, 5, delivered,
                    Component.translatable("spore_ai.action_feedback.pursuit_deployed", delivered, 5,
                            targetPlayer.getName()),
                    payment);
        }
    }

    /**
     * Shorthand for settling a pending enchant with the reason cancelled.
     */
    private static ActionNutrientPayment finishPendingEnchant(PlayerMind mind, boolean delivered) {
        return finishPendingEnchant(mind, delivered, "cancelled");
    }

    // Clears the pending enchant state and settles its payment, if any
    private static ActionNutrientPayment finishPendingEnchant(PlayerMind mind, boolean delivered, String reason) {
        // Reads the payment and cost before clearing them. The mind's pending fields are always
        // reset, even when there is no payment to settle.
        ActionNutrientPayment payment = mind.pendingEnchantPayment;
        int cost = mind.pendingEnchantCost;
        mind.pendingEnchantPayment = null;
        mind.pendingEnchantId = "";
        mind.pendingEnchantLevel = 0;
        mind.pendingEnchantCost = 0;
        if (payment == null)
            return null;
        // Only a delivered enchant charges the stored cost. Otherwise the payment is closed with
        // nothing delivered.
        if (delivered)
            payment.delivered(cost);
        payment.close();
        // Delivery maps to SUCCEEDED, the reason enchant_rejected maps to FAILED, and every other
        // reason maps to CANCELLED.
        MindActionFeedbackRules.Stage stage = delivered ? MindActionFeedbackRules.Stage.SUCCEEDED
                : reason.equals("enchant_rejected") ? MindActionFeedbackRules.Stage.FAILED
                        : MindActionFeedbackRules.Stage.CANCELLED;
        // Records a one-unit outcome with an empty reason on success, so observers see the same
        // stage as the feedback.
        payment.observeSettlement(new MindActionFeedbackRules.Outcome(MindActionFeedbackRules.Kind.ENCHANT, stage, 1,
                delivered ? 1 : 0, delivered ? "" : reason));
        return payment;
    }

}
