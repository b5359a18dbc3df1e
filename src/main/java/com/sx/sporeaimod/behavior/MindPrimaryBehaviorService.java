/*
 * Holds the primary behaviour of each loaded humanoid body, keyed by the body's entity UUID, and
 * switches it. A body with no entry is on STANDBY. Starting a crank job marks the body CRANK;
 * stopping it returns the body to STANDBY, halts its movement and drops its crank task. The state
 * lives only while the server runs and is cleared when it stops.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindPrimaryBehaviorService {
    private static final Map<UUID, MindPrimaryBehavior> BEHAVIOURS = new ConcurrentHashMap<>();

    private MindPrimaryBehaviorService() {
    }

    public static MindPrimaryBehavior behavior(Entity body) {
        if (body == null) return MindPrimaryBehavior.STANDBY;
        return BEHAVIOURS.getOrDefault(body.getUUID(), MindPrimaryBehavior.STANDBY);
    }

    public static void startCrank(HumanoidMindEntity body) {
        if (body != null) BEHAVIOURS.put(body.getUUID(), MindPrimaryBehavior.CRANK);
    }

    /** Used when the player calls the crank job off; safe to call on a body that has none. */
    public static void standbyAfterCrankStop(HumanoidMindEntity body) {
        if (body == null) return;
        BEHAVIOURS.remove(body.getUUID());
        body.getNavigation().stop();
        MindCrankTaskService.clearForBody(body.getUUID());
    }

    /** Drops the entry of a body that is gone, without touching the entity. */
    public static void forget(UUID bodyId) {
        if (bodyId != null) BEHAVIOURS.remove(bodyId);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        BEHAVIOURS.clear();
    }
}
