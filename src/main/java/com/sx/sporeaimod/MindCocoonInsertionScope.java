/*
 * Marks a humanoid body while hatching code adds it to the world, so the join handler leaves its
 * freshly set state alone instead of treating it as a body forced back into the world.
 */
package com.sx.sporeaimod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

public final class MindCocoonInsertionScope {
    private static final Set<HumanoidMindEntity> INSERTING = Collections.newSetFromMap(new IdentityHashMap<>());

    private MindCocoonInsertionScope() {
    }

    /** True only while insert is adding this very entity. */
    public static boolean contains(HumanoidMindEntity entity) {
        return entity != null && INSERTING.contains(entity);
    }

    /** Adds the body to the level inside the scope; returns whether the level accepted it. */
    static boolean insert(ServerLevel level, HumanoidMindEntity entity) {
        INSERTING.add(entity);
        try {
            return level.addFreshEntity(entity);
        } finally {
            INSERTING.remove(entity);
        }
    }
}
