/*
 * Plans where a wave of Spore units should stand inside a challenge area and returns them as
 * Planned entries with their nutrient cost; the shown code never adds them to the level. plan
 * checks its inputs, works out how many units the budget pays for, then searches rings of radius
 * 6, 10 and 14 around the area centre in eight directions and a band of heights. A single Mob is
 * created when first needed and moved from spot to spot; once a spot passes every floor, hazard,
 * collision, liquid and overlap test, that mob is kept and the next accepted spot gets a new one.
 * bodyHazard does the block check for the whole body.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;

public final class ChallengeNativeWaveFactory
{
    public static final String UNIT = "spore:inf_human";
    private static final String TYPE = "com.Harbinger.Spore.Sentities.BasicInfected.InfectedHuman";
    /**
     * Eight x/z unit steps, stepping through the eight directions in rotational order, scaled by
     * the ring radius.
     */
    private static final int[][] DIRECTIONS =
            {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    /**
     * Height offsets tried nearest first, alternating down and up, so the spot closest to the
     * centre's y wins.
     */
    private static final int[] HEIGHTS = {0, -1, 1, -2, 2, -3, 3, -4, 4};
    private static final Set<Block> HAZARDS = Set.of(Blocks.MAGMA_BLOCK, Blocks.CACTUS, Blocks.FIRE,
            Blocks.SOUL_FIRE, Blocks.WITHER_ROSE, Blocks.SWEET_BERRY_BUSH, Blocks.POWDER_SNOW);

    private ChallengeNativeWaveFactory()
    {
    }

    // Only the exact supported Spore version is accepted.
    public static boolean available()
    {
        // An absent mod container maps to false, so plan returns an empty list when Spore is not
        // loaded.
        return ModList.get().getModContainerById("spore")
                .map(mod -> mod.getModInfo().getVersion().toString().equals("2.2.0j")).orElse(false);
    }

    public static List<ChallengeDeploymentRuntime.Planned> plan(
            ServerLevel level,
            ChallengeArea area,
            ChallengeWaveSession.Wave wave,
            int budget)
    {
        if (level == null || wave == null || budget <= 0 || !ChallengeAreaRuntime.isLoaded(level, area) || !available())
        {
            return List.of();
        }

        int cost = UnitNutrientCostService.cost(UNIT);
        // Affordable units are capped by the wave maximum, e.g. budget 50, cost 10, maximumUnits 3
        // gives 3; budget 25 with cost 10 gives 2.
        int count = Math.min(wave.maximumUnits(), budget / cost);
        if (count == 0)
        {
            return List.of();
        }
        ResourceLocation id = ResourceLocation.tryParse(UNIT);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id))
        {
            return List.of();
        }
        EntityType<?> type = (EntityType<?>) BuiltInRegistries.ENTITY_TYPE.get(id);
        ArrayList<ChallengeDeploymentRuntime.Planned> result = new ArrayList<>();
        Mob candidate = null;
        for (int radius : new int[]{6, 10, 14})
        {
            // Keeps every ring at least two blocks inside the area edge: with area radius 12,
            // rings 6 and 10 are used and 14 is skipped.
            if (radius > area.radius() - 2)
            {
                continue;
            }
            for (int n = 0; n < DIRECTIONS.length; n++)
            {
                // Starting direction rotates with the wave number.
                int[] direction = DIRECTIONS[(n + wave.number() - 1) % DIRECTIONS.length];
                for (int dy : HEIGHTS)
                {
                    BlockPos feet = new BlockPos(area.x() + direction[0] * radius, area.y() + dy,
                            area.z() + direction[1] * radius);
                    // Both the feet block and the floor below must be in loaded chunks before
                    // their states are read.
                    if (!area.contains(area.dimension(), feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5)
                            || !level.hasChunkAt(feet) || !level.hasChunkAt(feet.below()))
                    {
                        continue;
                    }
                    BlockState floor = level.getBlockState(feet.below());
                    if (!floor.isCollisionShapeFullBlock(level, feet.below())
                            || HAZARDS.contains(floor.getBlock())
                            || !floor.getFluidState().isEmpty()
                            || HAZARDS.contains(level.getBlockState(feet).getBlock()))
                    {
                        continue;
                    }
                    // A mob rejected at one spot is reused at the next, so failed spots create no
                    // new entities.
                    if (candidate == null)
                    {
                        Entity entity = type.create(level);
                        if (!(entity instanceof Mob mob)
                                || !TYPE.equals(entity.getClass().getName()))
                        {
                            // A created entity that is not a Mob of the expected class aborts the
                            // whole plan, dropping any spots already found.
                            return List.of();
                        }
                        candidate = mob;
                        candidate.setPersistenceRequired();
                    }
                    candidate.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 0, 0);
                    // The full body box is checked, not just the feet block, because the mob may
                    // span several blocks.
                    if (bodyHazard(level, candidate) || !level.noCollision(candidate)
                            || level.containsAnyLiquid(candidate.getBoundingBox()))
                    {
                        continue;
                    }
                    AABB bounds = candidate.getBoundingBox().inflate(0.25);
                    // Rejects spots crowded by living entities in the level or by units already
                    // planned, using a box grown by 0.25 on each side.
                    if (!level.getEntities(candidate, bounds,
                            entity -> entity instanceof LivingEntity && entity.isAlive()).isEmpty()
                            || result.stream().anyMatch(item -> item.unit().getBoundingBox().intersects(bounds)))
                    {
                        continue;
                    }
                    result.add(new ChallengeDeploymentRuntime.Planned(candidate, cost));
                    // Clearing the candidate forces a fresh mob for the next spot, so each Planned
                    // owns its own entity.
                    candidate = null;
                    if (result.size() == count)
                    {
                        return List.copyOf(result);
                    }
                    // After one placement the height scan stops, giving at most one unit per
                    // direction per ring, 24 at most.
                    break;
                }
            }
        }
        // May hold fewer than count units when valid spots run out.
        return List.copyOf(result);
    }

    // Unloaded blocks count as hazards.
    private static boolean bodyHazard(ServerLevel level, Mob candidate)
    {
        AABB box = candidate.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
        {
            // A box that reaches into an unloaded chunk is rejected the same way as one touching a
            // hazard block.
            if (!level.hasChunkAt(pos) || HAZARDS.contains(level.getBlockState(pos).getBlock()))
            {
                return true;
            }
        }
        return false;
    }
}
