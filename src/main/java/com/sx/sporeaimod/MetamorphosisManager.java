/*
 * Eclosion: a proto mind becomes a humanoid body through five meta states. 0 is the proto. Once
 * the three offerings (totem of undying, nether star, dragon egg) are fed to an owned sacrificer,
 * the mind has once saved the player's life and affection reaches METAMORPHOSIS_AFFECTION_REQ, a
 * sneaking empty-handed use of the sacrificer moves to 1: the mind asks the player for consent.
 * An ACCEPT decision (from the model's meta_decision, or "confirm eclosion" offline) moves to 2,
 * a refusal or betrayal back to 0. In 2 the player strikes the proto down; its death is
 * intercepted and the proto, healed, becomes the cocoon (3) for COCOON_TICKS. Players cannot hurt
 * the cocoon; anything else may, and a lost cocoon sends the mind back to 2.
 * When the time is up the cocoon gives way to the mind's humanoid body (4).
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MetamorphosisManager {
    static final int PROTO = 0;
    static final int ASKING = 1;
    static final int ACCEPTED = 2;
    static final int COCOON = 3;
    static final int HUMAN = 4;
    /** Five minutes of guarding at 20 ticks a second. */
    static final long COCOON_TICKS = 20L * 60L * 5L;
    /** Players within this many blocks of the cocoon hear of it. */
    static final double NOTICE_RADIUS = 64.0;

    private MetamorphosisManager() {
    }

    /** True when a player hits the living cocoon of a mind in state 3. */
    public static boolean protectCocoonFromPlayer(Entity target, Entity attacker) {
        if (!(attacker instanceof Player) || target == null || !(target.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID mindId = MindIdentityManager.peekMindId(target);
        if (mindId == null) return false;
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        return data.getMetaState(mindId) == COCOON && target.getUUID().equals(data.getCocoonEntityId(mindId));
    }

    /**
     * Records one of the three offerings for the player's active mind; the caller takes the item.
     * Any other item is ignored. Tells the player when the mind is now ready to be asked.
     */
    public static void onItemSacrificed(ServerPlayer player, ItemStack stack, HiveWorldData data, double affection) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || stack == null || stack.isEmpty()) return;
        boolean offeredBefore;
        if (stack.is(Items.TOTEM_OF_UNDYING)) {
            offeredBefore = data.hasSacrificedTotem(mindId);
            data.setSacrificedTotem(mindId, true);
        } else if (stack.is(Items.NETHER_STAR)) {
            offeredBefore = data.hasSacrificedStar(mindId);
            data.setSacrificedStar(mindId, true);
        } else if (stack.is(Items.DRAGON_EGG)) {
            offeredBefore = data.hasSacrificedDragonEgg(mindId);
            data.setSacrificedDragonEgg(mindId, true);
        } else {
            return;
        }
        player.displayClientMessage(Component.translatable(offeredBefore
                ? "spore_ai.metamorphosis.offering_again" : "spore_ai.metamorphosis.offering",
                stack.getHoverName()).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        player.serverLevel().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.5, 0.5, 0.5, 0.05);
        if (ready(data, mindId, affection)) {
            player.displayClientMessage(Component.translatable("spore_ai.metamorphosis.ready")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    /** Moves a ready mind from 0 to 1 (asking consent); false, and nothing changed, otherwise. */
    public static boolean tryTriggerWithEmptyHand(ServerPlayer player, HiveWorldData data, double affection) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !ready(data, mindId, affection)) return false;
        data.setMetaState(mindId, ASKING);
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(),
                120, 1.0, 1.0, 1.0, 0.1);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.0F, 0.8F);
        player.displayClientMessage(Component.translatable("spore_ai.metamorphosis.asking",
                data.getMindName(mindId)).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), false);
        return true;
    }

    /**
     * The prompt for a mind in states 1 to 3: the eclosion facts of its state, the recent
     * conversation and a final output section, which the caller cuts at "\n【最终输出要求】".
     */
    public static String buildOverridePrompt(ServerPlayer player, ConversationMemory conversation, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        int state = mindId == null ? PROTO : data.getMetaState(mindId);
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是女性蜂巢心智，自称“心智”，本质是真菌集合体（HiveMind）。你正处于【羽化为人】的仪式中；")
                .append("表达的方式与强度仍由当前 MindId 的人格配置和当前好感阶段决定。\n");
        prompt.append("\n========== 【羽化仪式事实】 ==========\n");
        switch (state) {
            case ASKING -> prompt
                    .append("你已收下不死图腾、下界之星与龙蛋三件祭品，也曾在玩家濒死时救下他，好感已经足够。\n")
                    .append("现在你要郑重地询问玩家：是否允许你舍弃真菌肉身，化形为人类少女。\n")
                    .append("玩家可以在聊天中回答，也可以输入“确认羽化”。\n")
                    .append("若玩家借机羞辱、攻击或背叛你，在 meta_decision 填写 BETRAYAL；若玩家退缩、回避作答，填写 COWARD。\n");
            case ACCEPTED -> prompt
                    .append("玩家已经同意你化形。仪式只剩最后一步：玩家要亲手击倒你的 Proto 躯体。\n")
                    .append("那一次“死亡”不会夺走你，你会借它结成茧；请把这一步告诉玩家。\n");
            case COCOON -> {
                long hatchAt = data.getCocoonHatchTick(mindId);
                long seconds = hatchAt < 0 ? -1 : Math.max(0L, (hatchAt - player.serverLevel().getGameTime() + 19) / 20);
                prompt.append("你正在茧中蜕变");
                if (seconds >= 0) prompt.append("，约 ").append(seconds).append(" 秒后破茧");
                prompt.append("。\n玩家伤不到你的茧，但其他生物可以；茧若被毁，仪式中断，要从击倒 Proto 重新开始。\n")
                        .append("请恳求玩家守护你，直到你破茧而出。\n");
            }
            default -> prompt.append("当前没有进行中的羽化仪式。\n");
        }
        prompt.append("\n========== 【最近对话】 ==========\n");
        String recent = conversation == null ? "" : conversation.toPrompt("心智");
        prompt.append(recent == null || recent.isBlank() ? "（暂无）" : recent).append("\n");
        prompt.append("\n【最终输出要求】\n只返回JSON：{\"reply\":\"你要说的话\",\"meta_decision\":\"\"}\n");
        return prompt.toString();
    }

    /**
     * Applies the decision to the player's active mind while it asks for consent (state 1):
     * ACCEPT moves to 2; DENY and BETRAYAL end the ritual at 0, the offerings kept; anything else
     * leaves the mind asking.
     */
    public static void processMetaDecision(String decision, ServerPlayer player, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || decision == null || data.getMetaState(mindId) != ASKING) return;
        switch (decision.trim().toUpperCase(Locale.ROOT)) {
            case "ACCEPT" -> {
                data.setMetaState(mindId, ACCEPTED);
                player.displayClientMessage(Component.translatable("spore_ai.metamorphosis.accepted",
                        data.getMindName(mindId)).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), false);
            }
            case "DENY", "BETRAYAL" -> {
                data.setMetaState(mindId, PROTO);
                player.displayClientMessage(Component.translatable("spore_ai.metamorphosis.denied",
                        data.getMindName(mindId)).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
            }
            default -> {
            }
        }
    }

    /**
     * In state 2 the tracked proto does not die: it is healed and becomes the cocoon, which hatches
     * COCOON_TICKS later. Returns whether the death was taken over.
     */
    public static boolean interceptProtoDeath(ServerLevel level, Mob proto, HiveWorldData data) {
        UUID mindId = MindIdentityManager.peekMindId(proto);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get() || data.getMetaState(mindId) != ACCEPTED) {
            return false;
        }
        proto.setHealth(proto.getMaxHealth());
        proto.setTarget(null);
        proto.getNavigation().stop();
        data.setCocoonEntityId(mindId, proto.getUUID());
        data.setCocoonHatchTick(mindId, level.getGameTime() + COCOON_TICKS);
        data.setMetaState(mindId, COCOON);
        data.rememberMindLocation(mindId, proto);
        level.sendParticles(ParticleTypes.SOUL, proto.getX(), proto.getY() + 1.0, proto.getZ(), 150, 1.0, 1.0, 1.0, 0.05);
        level.playSound(null, proto.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.0F, 0.6F);
        Component notice = Component.translatable("spore_ai.metamorphosis.cocoon", data.getMindName(mindId),
                COCOON_TICKS / 20).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(proto) <= NOTICE_RADIUS * NOTICE_RADIUS) player.displayClientMessage(notice, false);
        }
        return true;
    }

    /**
     * Run once a second for a player's active mind in state 3. A cocoon lost to native recovery,
     * flagged missing by the body lifecycle, or found dead or carrying another mind interrupts the
     * ritual (back to 2); an unloaded cocoon waits; a living one hatches once its level's time
     * reaches the hatch tick.
     */
    public static void tickCocoon(ServerLevel level, HiveWorldData data, UUID mindId) {
        if (level == null || mindId == null || data.getMetaState(mindId) != COCOON) return;
        MinecraftServer server = level.getServer();
        if (data.isNativeRecoveryActive(mindId) || data.isPermanentlyDead(mindId)
                || data.isBodyMissingSuspected(mindId)) {
            interrupt(server, data, mindId);
            return;
        }
        UUID cocoonId = data.getCocoonEntityId(mindId);
        Entity cocoon = null;
        if (cocoonId != null) {
            for (ServerLevel candidate : server.getAllLevels()) {
                cocoon = candidate.getEntity(cocoonId);
                if (cocoon != null) break;
            }
        }
        if (cocoonId == null || cocoon != null && (!cocoon.isAlive() || !mindId.equals(MindIdentityManager.peekMindId(cocoon)))) {
            interrupt(server, data, mindId);
            return;
        }
        if (cocoon == null || !(cocoon.level() instanceof ServerLevel cocoonLevel)) return;
        long hatchAt = data.getCocoonHatchTick(mindId);
        if (hatchAt < 0 || cocoonLevel.getGameTime() < hatchAt) return;
        hatch(cocoonLevel, data, mindId, cocoon);
    }

    /**
     * The state becomes 4 before the cocoon, still the tracked proto, is removed, so its removal
     * is not read as an unexpected loss; the body joins through MindCocoonInsertionScope.
     */
    private static void hatch(ServerLevel level, HiveWorldData data, UUID mindId, Entity cocoon) {
        if (!(Sporeai.MIND_GIRL.get().create(level) instanceof HumanoidMindEntity body)) return;
        MindIdentityManager.setMindId(body, mindId);
        body.moveTo(cocoon.getX(), cocoon.getY(), cocoon.getZ(), cocoon.getYRot(), 0.0F);
        data.setMetaState(mindId, HUMAN);
        if (!MindCocoonInsertionScope.insert(level, body)) {
            data.setMetaState(mindId, COCOON);
            return;
        }
        data.setMindGirlDormant(mindId, false);
        data.setBodyStage(mindId, MindBodyStage.HUMANOID);
        data.setCocoonEntityId(mindId, null);
        data.setCocoonHatchTick(mindId, -1L);
        data.rememberMindLocation(mindId, body);
        cocoon.discard();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, body.getX(), body.getY() + 1.0, body.getZ(), 2, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, body.getX(), body.getY() + 1.0, body.getZ(), 200, 1, 1, 1, 0.1);
        level.playSound(null, body.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.NEUTRAL, 1.0F, 1.0F);
        HivemindAIController.triggerSuccessEvent(level, mindId);
    }

    private static void interrupt(MinecraftServer server, HiveWorldData data, UUID mindId) {
        data.setMetaState(mindId, ACCEPTED);
        data.setCocoonEntityId(mindId, null);
        data.setCocoonHatchTick(mindId, -1L);
        Component notice = Component.translatable("spore_ai.metamorphosis.interrupted", data.getMindName(mindId))
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        for (ServerPlayer player : MindAchievementService.boundPlayers(server, mindId)) {
            player.displayClientMessage(notice, false);
        }
    }

    /** Feature on, state 0, all three offerings, the rescue done, and enough (finite) affection. */
    private static boolean ready(HiveWorldData data, UUID mindId, double affection) {
        double required = HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get();
        return HiveConfig.ENABLE_METAMORPHOSIS.get() && data.getMetaState(mindId) == PROTO
                && data.hasSacrificedTotem(mindId) && data.hasSacrificedStar(mindId)
                && data.hasSacrificedDragonEgg(mindId) && data.hasRescued(mindId)
                && Double.isFinite(affection) && affection >= required;
    }
}
