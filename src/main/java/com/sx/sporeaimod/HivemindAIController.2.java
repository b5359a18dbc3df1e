/*
 * Server-side event handlers that tie each player to a per-mind state record (PlayerMind) cached
 * in MINDS. Login restores affection and, when persistence is enabled, memories from the
 * overworld's HiveWorldData, and logout writes them back. Chat is routed to a mentioned or active
 * mind and passes lifecycle and hibernation gates. It then updates affection and tracking, is
 * recorded, and becomes a queued HiveEvent followed by an immediate scheduling call. Every
 * affection change goes through syncAffection, which enforces the single-romance rule and checks
 * the advancement for two completed minds.
 */
package com.sx.sporeaimod;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Tags what started a conversation; chat handling passes PLAYER_CHAT to scheduleImmediate.
     */
    private enum AIConversationOrigin {
        PLAYER_CHAT,
        EVENT_DRIVEN,
        PROACTIVE_AMBIENT
    }

    /**
     * Cleared at server start, so each run rebuilds its minds from saved world data instead of
     * reusing objects from a previous server.
     */
    private static final Map<MindPlayerKey, PlayerMind> MINDS = new HashMap<>();
    /**
     * Replaces state rather than merging it: each collection is cleared first, so an absent list
     * leaves it empty, while calamityKills and lastHiveMessage keep their current values when
     * their keys are missing. In NBT, type 9 is a list, 8 is a string and 10 is a compound;
     * getList yields an empty list if the element type differs.
     */
    private static void loadMindFromNBT(PlayerMind mind, CompoundTag tag) {
        mind.longTermMemories.clear();
        if (tag.contains("LongTermMemories", 9)) {
            ListTag ltTag = tag.getList("LongTermMemories", 8);
            for (int i = 0; i < ltTag.size(); i++) mind.longTermMemories.addLast(ltTag.getString(i));
        }
        mind.conversation.clear();
        if (tag.contains("Conversation", 9)) {
            ListTag convTag = tag.getList("Conversation", 10);
            for (int i = 0; i < convTag.size(); i++) {
                CompoundTag tTag = convTag.getCompound(i);
                // List order is turn order; each entry is a compound holding Speaker and Message
                // strings.
                mind.conversation.restoreTurn(tTag.getString("Speaker"), tTag.getString("Message"));
            }
        }
        if (tag.contains("CalamityKills")) mind.calamityKills = tag.getInt("CalamityKills");
        mind.killedCalamities.clear();
        if (tag.contains("KilledCalamities", 9)) {
            ListTag slainTag = tag.getList("KilledCalamities", 8);
            for (int i = 0; i < slainTag.size(); i++) mind.killedCalamities.add(slainTag.getString(i));
        }
        mind.recentHiveMessages.clear();
        if (tag.contains("RecentMessages", 9)) {
            ListTag recentTag = tag.getList("RecentMessages", 8);
            for (int i = 0; i < recentTag.size(); i++) mind.recentHiveMessages.addLast(recentTag.getString(i));
        }
        if (tag.contains("LastMessage")) mind.lastHiveMessage = tag.getString("LastMessage");
    }

    /**
     * Uses the first player, in level.players() order, whose active mind resolves; if none
     * resolves, mindId stays null and is passed on as is.
     */
    public static void triggerSuccessEvent(ServerLevel level) {
        UUID mindId = null;
        for (ServerPlayer player : level.players()) {
            mindId = MindIdentityManager.resolveActiveMind(player);
            if (mindId != null) break;
        }
        triggerSuccessEvent(level, mindId);
    }

    /**
     * Sets affection to 200 both in memory and in world data, adds a permanent memory and a
     * priority-20 event, then saves the mind before scheduling a reply and granting the
     * advancement.
     */
    public static void triggerSuccessEvent(ServerLevel level, UUID mindId) {
        ServerPlayer favored = getFavoredPlayer(level, mindId);
        if (favored != null) {
            PlayerMind mind = getMind(favored, mindId);
            mind.affection.set(200.0);
            HiveWorldData.get(level.getServer().overworld())
                    .setStoredAffection(mind.mindId, favored.getUUID(), 200.0);
            rememberLongTerm(mind, "绝不遗忘的记忆：我已舍弃真菌肉身，在你的殊死保护下成功羽化为人类少女。我发誓永远陪伴你，深爱你。");
            addPendingEvent(favored, mind, new HiveEvent(
                    HiveEvent.Type.OTHER,
                    level.getGameTime(),
                    "【羽化大成功】你刚刚破茧成蝶！以绝美的人类少女姿态降临！玩家为你挡下了千军万马！请立刻向他表达狂热的爱意、劫后余生的庆幸以及极致的病娇依赖！",
                    20,
                    true
            ));
            saveMindToData(favored, mind);
            scheduleImmediate(favored, mind);
            grantAdvancement(favored, "mind_girl_born");
        }
    }

    /**
     * Gates run in order: both arguments non-null, a mind exists, affection at or above the
     * configured threshold, and, in multiplayer only, the player is the favored one (single player
     * always counts as favored). Only then is the effect id matched by name.
     */
    public static boolean isPlayerImmune(ServerPlayer player, ResourceLocation effectId) {
        if (effectId == null || player == null) {
            return false;
        }
        PlayerMind mind = getMind(player);
        if (mind == null) {
            return false;
        }
        if (mind.affection.get() < HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get()) {
            return false;
        }

        boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favoredPlayer = getFavoredPlayer(player);
        boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID()));
        if (!isFavored) {
            return false;
        }

        // Locale.ROOT keeps the lowercase match independent of the server's default locale.
        String namespace = effectId.getNamespace().toLowerCase(Locale.ROOT);
        String path = effectId.getPath().toLowerCase(Locale.ROOT);

        // 孢子相关效果直接免疫
        if (namespace.contains("spore")
                || path.contains("bile")
                || path.contains("mycelium")
                || path.contains("infection")
                || path.contains("marker")
                || path.contains("madness")) {
            return true;
        }

        long now = player.serverLevel().getGameTime();
        // Poison is only blocked shortly after mining a spore block: with lastSporeBlockMineTick
        // 985, it is blocked at tick 1000 (15 ticks later) but not at 1006 (21 ticks later).
        if (path.contains("poison") && now - mind.lastSporeBlockMineTick <= 20L) {
            return true;
        }

        return false;
    }

    /**
     * Closes any pending enchant on every cached mind, passing false and the reason
     * "server_stopping".
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (PlayerMind mind : MINDS.values()) {
            finishPendingEnchant(mind, false, "server_stopping");
        }
    }

    /**
     * The cache is cleared before the brain is initialized; an exception from either step is
     * swallowed so server start continues.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception ignored) { }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        try { HiveBrain.INSTANCE.ensureProto(player.server); } catch (Exception ignored) {}
        PlayerMind mind = getMind(player);
        if (mind == null) {
            return;
        }
        // All timers restart at the login tick, so elapsed intervals are measured from now rather
        // than from ticks recorded before the player left; nextThinkTick is reset to 0.
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;
        mind.lastApiTick = now;
        mind.lastAmbientThought = now;
        mind.lastHuntTick = now;
        mind.lastTrackingSample = now;
        mind.nextThinkTick = 0L;
        mind.tracking.initializeOrigin(HiveBrain.INSTANCE.getHiveOrigin(player));
        // Affection is stored per mind and player; the fallback is INITIAL_AFFECTION truncated by
        // intValue, e.g. 50.7 becomes 50.
        mind.affection.set(worldData.getStoredAffection(
                mind.mindId,
                player.getUUID(),
                HiveConfig.INITIAL_AFFECTION.get().intValue()
        ));
        // Marked initialized only after the stored value has been applied and pushed to tracking.
        mind.affectionInitialized = true;
        mind.tracking.updateAffection(mind.affection);
        // The null check covers a config entry that is not present; when persistence is off,
        // memories stay as they are in the cached mind.
        if (HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get()) {
            CompoundTag memTag = worldData.getPlayerMemory(mind.mindId, player.getUUID());
            loadMindFromNBT(mind, memTag);
        }

        // The guide flag lives in a per-player memory tag, separate from the per-mind one, so the
        // guide is given once per player whichever mind is active. The flag is only set when
        // delivery returns true, so a failed delivery is retried at the next login.
        CompoundTag memTag = worldData.getPlayerMemory(player.getUUID());
        if (!memTag.getBoolean("received_spore_guide")) {
            try {
                boolean delivered = SporeGuideDelivery.give(player);
                if (delivered) {
                    memTag.putBoolean("received_spore_guide", true);
                    worldData.setPlayerMemory(player.getUUID(), memTag);
                }
            } catch (Exception e) {
                System.err.println("[Spore AI] 发送帕秋莉手册失败：" + e.getMessage());
            }
        }

        // A low-priority (3) welcome event, queued without an explicit mind and flagged false,
        // unlike the chat and success events.
        addPendingEvent(player, new HiveEvent(
                HiveEvent.Type.OTHER,
                now,
                "【系统通知】玩家刚刚登录/重新连接了游戏。你可以根据目前的状况和养分余额，简短地欢迎他回来（如果不必要可保持沉默）。",
                3,
                false
        ));
        scheduleImmediate(player, mind);
        grantAdvancement(player, "root");
    }

    /**
     * Persists the cached mind on logout; nothing is saved if no mind resolves for the player.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerMind mind = getMind(player);
        if (mind != null) saveMindToData(player, mind);
    }

    /**
     * When multiple romances are disallowed, a completed mind (meta-state 4) at maximum affection
     * is pulled back if another completed mind already holds maximum for this player. With MAX 200
     * and MIN 0 the new value is max(0, 200 - max(1, 1.0)) = 199; with MAX 1000 it becomes 995.
     * The 0.0001 tolerance absorbs floating-point drift.
     */
    private static void syncAffection(ServerPlayer player, PlayerMind mind) {
        if (player == null || player.serverLevel() == null) {
            return;
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());

        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null
                && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()
                && worldData.getMetaState(mind.mindId) == 4) {
            double maximum = HiveConfig.MAX_AFFECTION == null ? 200.0 : HiveConfig.MAX_AFFECTION.get();
            if (mind.affection.get() >= maximum - 0.0001) {
                // Other minds are compared by their stored values; the NEGATIVE_INFINITY default
                // means a mind with no record for this player never counts.
                boolean anotherCompleted = worldData.getKnownMindIds().stream()
                        .filter(otherId -> !otherId.equals(mind.mindId))
                        .filter(otherId -> worldData.getMetaState(otherId) == 4)
                        .anyMatch(otherId -> worldData.getStoredAffection(otherId, player.getUUID(), Double.NEGATIVE_INFINITY)
                                >= maximum - 0.0001);
                if (anotherCompleted) {
                    double minimum = HiveConfig.MIN_AFFECTION == null ? 0.0 : HiveConfig.MIN_AFFECTION.get();
                    mind.affection.set(Math.max(minimum, maximum - Math.max(1.0, Math.abs(maximum) * 0.005)));
                    player.displayClientMessage(Component.translatable("spore_ai.multiple_romance.disabled"), true);
                }
            }
        }

        // Always written back, clamped or not, and the advancement check follows, so it sees the
        // value just stored.
        worldData.setStoredAffection(mind.mindId, player.getUUID(), mind.affection.get());
        checkHaremAdvancement(player, worldData);
    }

    /**
     * With romance limited to one mind, the advancement is revoked and nothing else is checked.
     * Otherwise, completed minds at maximum affection are counted, and retaliation runs only when
     * there are at least two and grantAdvancement returns true.
     */
    private static void checkHaremAdvancement(ServerPlayer player, HiveWorldData worldData) {
        if (player == null || worldData == null) {
            return;
        }
        if (HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE != null
                && !HiveConfig.ALLOW_MULTIPLE_MIND_GIRL_ROMANCE.get()) {
            revokeAdvancement(player, "modern_society_no_harem");
            return;
        }
        double maximum = HiveConfig.MAX_AFFECTION == null ? 200.0 : HiveConfig.MAX_AFFECTION.get();
        Set<UUID> completedMindGirls = new HashSet<>();
        for (UUID mindId : worldData.getKnownMindIds()) {
            if (worldData.getMetaState(mindId) != 4) {
                continue;
            }
            double affection = worldData.getStoredAffection(mindId, player.getUUID(), Double.NEGATIVE_INFINITY);
            if (affection >= maximum - 0.0001) {
                completedMindGirls.add(mindId);
            }
        }
        if (completedMindGirls.size() >= 2 && grantAdvancement(player, "modern_society_no_harem")) {
            triggerHaremRetaliation(player, completedMindGirls);
        }
    }

    /**
     * Scans every entity in every loaded level and keeps living humanoid minds whose id, taken
     * from ensureMindId, is in the completed set.
     */
    private static void triggerHaremRetaliation(ServerPlayer player, Set<UUID> completedMindGirls) {
        List<HumanoidMindEntity> attackers = new ArrayList<>();
        for (ServerLevel level : player.server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof HumanoidMindEntity girl
                        && girl.isAlive()
                        && completedMindGirls.contains(MindIdentityManager.ensureMindId(girl))) {
                    attackers.add(girl);
                }
            }
        }
        for (int index = 0; index < attackers.size(); index++) {
            HumanoidMindEntity girl = attackers.get(index);
            // Attackers are spread evenly on a 2.5-block circle around the player: three attackers
            // get angles 0, 120 and 240 degrees. The Math.max guard only matters for an empty
            // list, where the loop does not run.
            double angle = Math.PI * 2.0 * index / Math.max(1, attackers.size());
            double x = player.getX() + Math.cos(angle) * 2.5;
            double z = player.getZ() + Math.sin(angle) * 2.5;
            // Each one gets the player's yaw plus 180 degrees, the opposite of the player's
            // facing, and strikes only if the teleport succeeds.
            if (girl.teleportTo(player.serverLevel(), x, player.getY(), z,
                    java.util.Set.of(), player.getYRot() + 180.0F, 0.0F)) {
                // A normal melee strike; the tag marks it as a harem strike while it runs.
                girl.getNavigation().stop();
                // The target is cleared before and after the strike, so the direct hit does not
                // leave her targeting the player.
                girl.setTarget(null);
                girl.addTag("spore_ai_harem_strike");
                // The finally block removes the tag even if the hit throws, so later ordinary hits
                // are not marked as harem strikes.
                try {
                    girl.swing(InteractionHand.MAIN_HAND);
                    girl.doHurtTarget(player);
                } finally {
                    girl.removeTag("spore_ai_harem_strike");
                }
                girl.setTarget(null);
            }
        }
        // Shown only when at least one attacker was found.
        if (!attackers.isEmpty()) {
            player.displayClientMessage(Component.translatable("spore_ai.text.aa433fe5cc3e")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Revokes every completed criterion; it does nothing when the advancement is unknown or not
     * yet done, so partly completed progress is left untouched.
     */
    private static void revokeAdvancement(ServerPlayer player, String advancementName) {
        if (player == null || player.server == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spore_ai", advancementName);
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        if (!progress.isDone()) {
            return;
        }
        for (String criterion : progress.getCompletedCriteria()) {
            player.getAdvancements().revoke(advancement, criterion);
        }
    }

    /**
     * Returns an empty string unless the mind is in native tumor recovery; otherwise it returns a
     * prompt block saying the mind is regenerating and may only converse.
     */
    private static String buildLifecycleDialogueContext(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return "";
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (!worldData.isNativeTumorRecovery(mindId)) {
            return "";
        }
        return "\n========== 【蜂巢肿瘤恢复阶段】 ==========\n"
                + "你当前的核心躯体是正在再生的蜂巢肿瘤。你的身份、人格、记忆和与玩家的关系仍然属于同一个心智。\n"
                + "当前恢复阶段只允许与玩家进行对话；你暂时无法移动、战斗、召唤、部署、实现愿望或执行其他会改变世界的行为。\n"
                + "只把这些当作当前事实；如何表达仍由玩家为这个心智设置的人格决定，不要照着本段说明复述，也不要使用内部阶段名。\n";
    }

    /**
     * Recovery blocks dialogue only when it is active and is not tumor recovery, so a recovering
     * tumor can still talk. A respawn time of 0 or more counts as a pending respawn;
     * MindLifecycleRules makes the final decision.
     */
    private static boolean canUseOrdinaryChat(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multiMindData = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        boolean nativeRecoveryBlocksDialogue = worldData.isNativeRecoveryActive(mindId)
                && !worldData.isNativeTumorRecovery(mindId);
        return MindLifecycleRules.canUseOrdinaryChat(
                multiMindData.isArchived(mindId),
                worldData.isPermanentlyDead(mindId),
                nativeRecoveryBlocksDialogue,
                worldData.getRespawnAt(mindId) >= 0L
        );
    }

    /**
     * Developer commands are checked before the guide command, and both cancel the chat message.
     * Ordinary chat is never cancelled, so it still reaches other players.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        UUID mentionedMind = MindIdentityManager.findMentionedMind(player.server, message);
        if (DormantMindTotemDeveloperCommandService.handle(player, message)) {
            event.setCanceled(true);
            return;
        }
        // Trimmed and case-insensitive, so "  !SPORE GUIDE " matches. A false return is turned
        // into an exception so that both failure paths show the same message.
        if (message.trim().equalsIgnoreCase("!spore guide")) {
            try {
                boolean delivered = SporeGuideDelivery.give(player);
                if (!delivered) {
                    throw new IllegalStateException("Book delivery failed");
                }
                player.sendSystemMessage(Component.translatable("spore_ai.text.5637468fc88d"));
            } catch (Exception e) {
                player.sendSystemMessage(Component.translatable("spore_ai.text.5382b90a9134"));
            }
            event.setCanceled(true);
            return;
        }

        long now = player.serverLevel().getGameTime();
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        UUID chatMindId = mentionedMind != null ? mentionedMind : MindIdentityManager.resolveActiveMind(player);
        if (chatMindId == null) return;
        // Returning here leaves the message uncancelled, so it is still broadcast without reaching
        // any mind.
        if (!canUseOrdinaryChat(player, chatMindId)) {
            return;
        }
        // The proactive-chat counter is reset before the hibernation check, so talking to a
        // hibernating mind still resets it.
        MindAchievementWorldData.get(player.serverLevel().getServer().overworld())
                .resetProactiveChat(chatMindId, player.getUUID());
        // Hibernation only silences a mind that is neither dormant nor in meta-state 4.
        if (now < worldData.getHibernationUntil(chatMindId) && !worldData.isMindGirlDormant(chatMindId)
                && worldData.getMetaState(chatMindId) != 4) {
            return;
        }
        PlayerMind mind = getMind(player, chatMindId);
        if (mind == null) return;
        mind.lastObservedGameTime = now;

        String lowerMsg = message.toLowerCase(Locale.ROOT);
        // Wishes are detected by substring. Messages less than 200 ticks apart raise the count,
        // and a longer gap restarts it at 1: wishes at ticks 0, 50, 100 and 150 reach 4 and grant
        // the advancement.
        if (lowerMsg.contains("给") || lowerMsg.contains("要") || lowerMsg.contains("来") ||
                lowerMsg.contains("召唤") || lowerMsg.contains("求") || lowerMsg.contains("帮")) {
            if (now - mind.lastWishTick < 200L) {
                mind.spamWishCount++;
                if (mind.spamWishCount >= 4) grantAdvancement(player, "spam_wishes");
            } else {
                mind.spamWishCount = 1;
            }
            mind.lastWishTick = now;
        }

        boolean important = isImportantSpeech(message);
        // Each chat raises affection, and important speech raises it further; syncAffection then
        // stores it under the single-romance rule.
        if ((Boolean) HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onChat();
            if (important) mind.affection.onImportantChat();
            syncAffection(player, mind);
            grantAdvancement(player, "chat_bond");
        }
        // Recorded before addPlayer, so the journal receives the turns that came before this
        // message.
        MindDialogueServer.record(player, mind.mindId, mind.conversation.getTurns(),
                MindDialogueJournal.Kind.PLAYER, message);
        mind.conversation.addPlayer(message);
        saveMindToData(player, mind);

        // A location clue in chat gives an extra affection bump and its own event text.
        boolean explicitLocation = mind.tracking.onPlayerChat(player, message, now);
        if (explicitLocation && (Boolean) HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }
        mind.tracking.updateAffection(mind.affection);
        // If the local feedback handles the message, handling ends with the turn already recorded
        // and saved, but no event is queued.
        if (MindLocalChatFeedback.intercept(player, mind.mindId, now)) {
            return;
        }

        // Priority is 9 for a location clue, 6 for important speech and 3 otherwise; the location
        // variant leaves out the message text.
        addPendingEvent(player, mind, new HiveEvent(
                HiveEvent.Type.PLAYER_CHAT,
                now,
                explicitLocation ? "【玩家主动交流】玩家主动交流，并透露了位置线索。" : "【玩家主动交流】玩家说：“" + message + "”",
                explicitLocation ? 9 : important ? 6 : 3,
                true
        ));
        scheduleImmediate(player, mind, AIConversationOrigin.PLAYER_CHAT);
    }
}
