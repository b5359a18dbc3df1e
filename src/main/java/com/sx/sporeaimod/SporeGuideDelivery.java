/*
 * Hands a player the mod's Patchouli guide book (a patchouli:guide_book stack for BOOK_ID).
 */
package com.sx.sporeaimod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import vazkii.patchouli.api.PatchouliAPI;

public final class SporeGuideDelivery {
    static final ResourceLocation BOOK_ID = ResourceLocation.fromNamespaceAndPath("spore_ai", "spore_guide");

    private SporeGuideDelivery() {
    }

    /** Into the inventory, or dropped at the player's feet when it is full; false if neither worked. */
    public static boolean give(ServerPlayer player) {
        if (player == null) return false;
        ItemStack book = PatchouliAPI.get().getBookStack(BOOK_ID);
        if (book == null || book.isEmpty()) return false;
        if (player.getInventory().add(book)) return true;
        return player.drop(book, false) != null;
    }
}
