/*
 * The chat style of a mind's reply line. A line that carries a calamity wish is dark red and bold.
 * Otherwise a mind girl (meta state 4) speaks in light purple, the primary mind in dark purple, and
 * every other mind in a colour picked from its id, so players can tell several minds apart.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

public final class MindReplyStyle {
    private static final ChatFormatting[] PALETTE = {
            ChatFormatting.DARK_GREEN, ChatFormatting.DARK_AQUA, ChatFormatting.GOLD, ChatFormatting.BLUE,
            ChatFormatting.GREEN, ChatFormatting.AQUA};

    private MindReplyStyle() {
    }

    public static ChatFormatting[] formats(MinecraftServer server, UUID mindId, boolean calamity) {
        if (calamity) return new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD};
        HiveWorldData data = HiveWorldData.get(server.overworld());
        if (data.getMetaState(mindId) == 4) return new ChatFormatting[]{ChatFormatting.LIGHT_PURPLE};
        if (data.isPrimaryMind(mindId)) return new ChatFormatting[]{ChatFormatting.DARK_PURPLE};
        return new ChatFormatting[]{PALETTE[Math.floorMod(mindId.hashCode(), PALETTE.length)]};
    }
}
