/*
 * Grants a player's wish to catch an animal. It checks the requested entity id and opens a
 * nutrient payment, then spawns a short-lived hunter mob near the player. The hunt then either
 * delivers the prey alive and weakened, or drops meat and bones. Each successful delivery credits
 * its share of the cost to the payment. The finally block always closes the payment, removes a
 * hunter that delivered nothing, and reports requested versus delivered counts through the mind's
 * feedback service.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Pairs a spawned entity's UUID with a game-time deadline; both fields are final, so an entry
     * is replaced rather than updated.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    private static void executeWishCatchAnimal(ServerPlayer player, String animalId, boolean allowOverdraft,
            PlayerMind mind) {
        UUID feedbackMind = mind.mindId;
        // Ids without a namespace default to vanilla, so " Cow " becomes "minecraft:cow", while
        // "spore:x" keeps its namespace.
        String cleanId = animalId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) {
            cleanId = "minecraft:" + cleanId;
        }

        ResourceLocation loc = ResourceLocation.tryParse(cleanId);
        // Unparsable and unregistered ids both fail here, before any payment is begun, so nothing
        // is charged for them.
        if (loc == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(loc)) {
            MindActionFeedbackService.failed(player, feedbackMind, MindActionFeedbackRules.Kind.HUNT,
                    "invalid_target", Component.translatable("spore_ai.text.cd1fdad6807b", cleanId));
            return;
        }

        int cost = 50;
        // A null payment is reported as insufficient nutrients for the 50 cost and ends the wish.
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, feedbackMind, cost, allowOverdraft);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, feedbackMind, MindActionFeedbackRules.Kind.HUNT, cost);
            return;
        }

        // The default of one delivery is the live-prey case, and the meat branch raises it to two;
        // hunter is declared outside the try so finally can clean it up.
        int requestedDeliveries = 1;
        int delivered = 0;
        Mob hunter = null;
        try {
            ServerLevel level = player.serverLevel();
            Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
            String[] hunters = { "spore:scamper", "spore:leaper" };
            String chosenHunter = hunters[ThreadLocalRandom.current().nextInt(hunters.length)];
            EntityType<?> hType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(chosenHunter));
            // Early returns inside the try still run finally, which closes the payment and reports
            // zero deliveries.
            if (hType == null)
                return;
            Entity spawnedHunter = hType.create(level);
            if (!(spawnedHunter instanceof Mob hunterMob))
                return;
            hunter = hunterMob;
            // A yaw of player rotation plus 180 turns the hunter to face back toward the player.
            hunterMob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180, 0);
            MindIdentityManager.markHelperForMind(hunterMob, feedbackMind, player.getUUID());
            hunterMob.addTag("spore_courier");
            makeDeliveryProp(hunterMob);
            hunterMob.getLookControl().setLookAt(player, 360.0F, 360.0F);

            // If the hunter cannot be added, delivered stays 0 while hunter is set, so finally
            // discards it.
            if (!level.addFreshEntity(hunterMob))
                return;
            spawnEmergeEffect(level, spawnPos, hunterMob);
            // Removing any entry with the same UUID first keeps one entry per hunter; the deadline
            // is 60 ticks after the current game time.
            mind.tempMinions.removeIf(m -> m.entityId.equals(hunterMob.getUUID()));
            mind.tempMinions.add(new TempMinion(hunterMob.getUUID(), level.getGameTime() + 60L));

            // Most hunts bring the prey back alive; the rest drop meat and bones instead.
            boolean bringLive = ThreadLocalRandom.current().nextDouble() < 0.7;
            if (!bringLive) {
                requestedDeliveries = 2;
                Item meatItem = Items.BEEF;
                // The meat is chosen by substring of the id and defaults to beef: "minecraft:pig"
                // gives porkchops, while "minecraft:cow" or any unmatched id gives beef.
                if (cleanId.contains("pig"))
                    meatItem = Items.PORKCHOP;
                else if (cleanId.contains("sheep"))
                    meatItem = Items.MUTTON;
                else if (cleanId.contains("chicken"))
                    meatItem = Items.CHICKEN;
                else if (cleanId.contains("rabbit"))
                    meatItem = Items.RABBIT;
                // nextInt(2, 5) excludes the upper bound, giving 2 to 4 meat; the bones get 1 or
                // 2.
                int amount = ThreadLocalRandom.current().nextInt(2, 5);
                ItemStack meatStack = new ItemStack(meatItem, amount);
                ItemStack boneStack = new ItemStack(Items.BONE, ThreadLocalRandom.current().nextInt(1, 3));
                ItemEntity meatEntity = new ItemEntity(level, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, meatStack);
                ItemEntity boneEntity = new ItemEntity(level, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, boneStack);
                if (level.addFreshEntity(meatEntity)) {
                    // The cost is split across the two drops, 50/2 = 25 for meat and 50 - 25 = 25
                    // for bones; with an odd cost the remainder goes to the bones, so the shares
                    // always sum to cost.
                    payment.delivered(cost / 2);
                    delivered++;
                } else {
                    meatEntity.discard();
                }
                if (level.addFreshEntity(boneEntity)) {
                    payment.delivered(cost - (cost / 2));
                    delivered++;
                } else {
                    boneEntity.discard();
                }
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, 40,
                        0.3D, 0.3D, 0.3D, 0.2D);
                level.playSound(null, BlockPos.containing(spawnPos), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE,
                        1.5F, 0.5F);
                player.displayClientMessage(Component.translatable("spore_ai.text.4dc269773531")
                        .withStyle(ChatFormatting.ITALIC), true);
                // This return skips the live-prey path; finally still closes the payment and
                // reports two requested deliveries.
                return;
            }
            EntityType<?> preyType = BuiltInRegistries.ENTITY_TYPE.get(loc);
            if (preyType == null)
                return;
            Entity prey = preyType.create(level);
            if (!(prey instanceof LivingEntity livingPrey))
                return;
            livingPrey.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot(), 0);
            if (level.addFreshEntity(livingPrey)) {
                payment.delivered(cost);
                delivered++;
                float maxHealth = livingPrey.getMaxHealth();
                // Health drops to 30% of max with a floor of 1: max 10 gives 3, and max 3 gives 1
                // rather than 0.9.
                livingPrey.setHealth(Math.max(1.0F, maxHealth * 0.3F));
                // Amplifier 4 is Slowness V, and both effects last 200 ticks and are non-ambient,
                // without particles or icon.
                livingPrey.addEffect(
                        new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4, false, false, false));
                livingPrey.addEffect(
                        new MobEffectInstance(MobEffects.BLINDNESS, 200, 0, false, false, false));
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, spawnPos.x, spawnPos.y + 0.5D, spawnPos.z, 20,
                        0.3D, 0.3D, 0.3D, 0.1D);
                player.displayClientMessage(Component.translatable("spore_ai.text.c7a514b02d5e")
                        .withStyle(ChatFormatting.ITALIC), true);
            } else {
                livingPrey.discard();
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Hunting delivery failed", failure);
        } finally {
            // Closing happens on every path, including early returns and caught failures.
            payment.close();
            // A hunter that delivered nothing is removed right away.
            if (delivered == 0 && hunter != null) {
                // The temp-minion entry is removed along with the entity, so the list keeps no
                // entry for a discarded hunter.
                UUID hunterId = hunter.getUUID();
                mind.tempMinions.removeIf(t -> t.entityId.equals(hunterId));
                hunter.discard();
            }
            // Feedback always fires, carrying both counts and the payment, so partial meat-or-bone
            // deliveries show as 1 of 2.
            MindActionFeedbackService.completed(player, feedbackMind, MindActionFeedbackRules.Kind.HUNT,
                    requestedDeliveries, delivered,
                    Component.translatable("spore_ai.action_feedback.hunt_delivery", delivered, requestedDeliveries),
                    payment);
        }
    }
}
