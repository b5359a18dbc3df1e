/*
 * The six personality axes of one mind, each 0..100. 50 is neutral; a score of 70 or more makes the
 * axis a defining part of the voice, 30 or less suppresses it. A mind nobody configured has the
 * neutral DEFAULT profile. The record's toString is part of prompts and personality stamps, so the
 * component names and order are fixed.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;

public record MindPersonalityProfile(int gentle, int sharpTongue, int dominant, int aloof, int fungalTone,
                                     int yandere) {
    static final int NEUTRAL = 50;
    public static final MindPersonalityProfile DEFAULT =
            new MindPersonalityProfile(NEUTRAL, NEUTRAL, NEUTRAL, NEUTRAL, NEUTRAL, NEUTRAL);

    public MindPersonalityProfile {
        gentle = clamp(gentle);
        sharpTongue = clamp(sharpTongue);
        dominant = clamp(dominant);
        aloof = clamp(aloof);
        fungalTone = clamp(fungalTone);
        yandere = clamp(yandere);
    }

    /** Reads the axes stored under their component names; an axis not stored is neutral. */
    static MindPersonalityProfile fromTag(CompoundTag tag) {
        return new MindPersonalityProfile(axis(tag, "gentle"), axis(tag, "sharpTongue"), axis(tag, "dominant"),
                axis(tag, "aloof"), axis(tag, "fungalTone"), axis(tag, "yandere"));
    }

    private static int axis(CompoundTag tag, String key) {
        return tag.contains(key) ? tag.getInt(key) : NEUTRAL;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
