/*
 * Records kills between spore units of different minds when they die, and one tick later credits
 * the killer's mind with nutrients if the kill still qualifies. onDeath runs at the highest
 * priority and works out an attribution through eligible. It queues that attribution with the
 * server and the overworld game time. On a later post-tick, onTick removes each due entry and
 * checks that the event is not canceled, the victim is still dead or dying, and eligible returns
 * the same attribution; only then does it call absorbConflictKill. The static PENDING list is
 * shared by all three handlers and is emptied for a server when that server stops.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictAbsorptionRuntime {
    /**
     * Record equality compares both UUIDs, which is how onTick confirms that neither mind changed
     * between the death and the credit.
     */
    private record Attribution(UUID killerMind, UUID victimMind) {}
    private record Pending(MinecraftServer server, LivingDeathEvent event, Attribution attribution, long tick) {}
    /**
     * Entries are added only in onDeath and removed only in onTick and onStop, so each queued
     * death is handled at most once.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private MindConflictAbsorptionRuntime() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        Attribution attribution = eligible(event, level);
        if (attribution == null) return;
        // The stamp comes from the overworld clock, which is the same clock onTick reads, whatever
        // dimension the victim died in.
        PENDING.add(new Pending(level.getServer(), event, attribution,
                level.getServer().overworld().getGameTime()));
    }

    private static Attribution eligible(LivingDeathEvent event, ServerLevel level) {
        // If the system is off, or the nutrient amount or cap is zero or less, every kill is
        // ineligible.
        if (!HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.get()
                || HiveConfig.CONFLICT_KILL_NUTRIENTS.get() <= 0
                || HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get() <= 0) return null;
        Entity source = MindCombatSourceResolver.resolve(event.getSource());
        Entity victim = event.getEntity();
        if (ChallengeCombatIsolation.involves(victim, event.getSource(), source)) return null;
        // Both killer and victim must be spore mobs that are not mind entities themselves.
        boolean sourceUnit = source instanceof Mob
                && HiveBrain.isSporeEntity(source)
                && !MindIdentityManager.isMindEntity(source);
        boolean victimUnit = victim instanceof Mob
                && HiveBrain.isSporeEntity(victim)
                && !MindIdentityManager.isMindEntity(victim);
        if (!sourceUnit || !victimUnit) return null;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID victimMind = MindAffiliationManager.getAffiliatedMindId(victim);
        // Unaffiliated units and kills within one mind are rejected here, before any world data is
        // loaded.
        if (sourceMind == null || victimMind == null || sourceMind.equals(victimMind)) return null;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
        return MindConflictAbsorptionRules.eligible(sourceMind, victimMind,
                MindConflictManager.relationState(level, sourceMind, victimMind),
                sourceUnit, victimUnit,
                hive.getKnownMindIds().contains(sourceMind), multi.isArchived(sourceMind),
                hive.isPermanentlyDead(sourceMind), event.isCanceled())
                ? new Attribution(sourceMind, victimMind) : null;
    }

    @SubscribeEvent public static void onTick(ServerTickEvent.Post tickEvent) {
        MinecraftServer server = tickEvent.getServer();
        long now = server.overworld().getGameTime();
        Iterator<Pending> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            // An entry is skipped if it belongs to another server or is not yet due; a death
            // stamped at game time 100 is first processed when now reaches 101.
            if (pending.server() != server || now <= pending.tick()) continue;
            // The entry is removed before the rechecks, so a kill that fails them is dropped
            // rather than retried.
            iterator.remove();
            LivingDeathEvent event = pending.event();
            if (event.isCanceled() || !event.getEntity().isDeadOrDying()) continue;
            if (!(event.getEntity().level() instanceof ServerLevel level)) continue;
            Attribution current = eligible(event, level);
            // If the kill is no longer eligible, current is null, equals returns false and nothing
            // is credited.
            if (!pending.attribution().equals(current)) continue;
            HiveWorldData hive = HiveWorldData.get(server.overworld());
            hive.absorbConflictKill(current.killerMind(), event.getEntity().getPersistentData(),
                    now, HiveConfig.CONFLICT_KILL_NUTRIENTS.get(),
                    HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get(),
                    HiveConfig.CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS.get());
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // Drops this server's queued deaths so their event and server references do not outlive
        // it.
        PENDING.removeIf(pending -> pending.server() == event.getServer());
    }
}
