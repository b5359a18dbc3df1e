/*
 * A cube of blocks around a centre block in one dimension, where a challenge is fought. The
 * constructor rejects what a challenge could never use, so a decoded area is always valid.
 */
package com.sx.sporeaimod;

import net.minecraft.resources.ResourceLocation;

public record ChallengeArea(String dimension, int x, int y, int z, int radius) {
    public static final int MAX_RADIUS = 128;
    private static final int MAX_HORIZONTAL = 30_000_000;
    private static final int MAX_VERTICAL = 4_096;

    /** Answers whether one chunk of a dimension is loaded; chunk coordinates, not block ones. */
    @FunctionalInterface
    public interface ChunkCheck {
        boolean loaded(String dimension, int chunkX, int chunkZ);
    }

    public ChallengeArea {
        if (dimension == null || dimension.isBlank() || ResourceLocation.tryParse(dimension) == null)
            throw new IllegalArgumentException("invalid dimension");
        if (radius < 1 || radius > MAX_RADIUS)
            throw new IllegalArgumentException("invalid radius");
        if (Math.abs((long) x) + radius > MAX_HORIZONTAL || Math.abs((long) z) + radius > MAX_HORIZONTAL
                || Math.abs((long) y) + radius > MAX_VERTICAL)
            throw new IllegalArgumentException("area outside the world");
    }

    /** True when the point lies in this dimension and inside the blocks from centre - radius to centre + radius. */
    public boolean contains(String dimension, double px, double py, double pz) {
        return this.dimension.equals(dimension)
                && px >= x - radius && px < x + radius + 1
                && py >= y - radius && py < y + radius + 1
                && pz >= z - radius && pz < z + radius + 1;
    }

    /** True when both areas are in one dimension and their cubes share at least one block. */
    public boolean overlaps(ChallengeArea other) {
        return dimension.equals(other.dimension)
                && Math.abs(x - other.x) <= radius + other.radius
                && Math.abs(y - other.y) <= radius + other.radius
                && Math.abs(z - other.z) <= radius + other.radius;
    }

    /** Asks the check for every chunk the area touches, and stops at the first unloaded one. */
    public boolean allChunksLoaded(ChunkCheck check) {
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++) {
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) {
                if (!check.loaded(dimension, cx, cz)) return false;
            }
        }
        return true;
    }
}
