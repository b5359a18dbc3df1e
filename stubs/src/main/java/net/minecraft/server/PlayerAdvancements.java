// Stand-in for net.minecraft.server.PlayerAdvancements (Minecraft): one player's progress per advancement, with award and revoke.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    /** Host hook for AdvancementEarnEvent: called when an award completes an advancement. */
    public static BiConsumer<ServerPlayer, AdvancementHolder> onEarn = (player, holder) -> {};

    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value());
            return p;
        });
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // Only the hook runs on completion; Minecraft also grants the advancement's rewards and
        // may announce it in chat, which this stub skips.
        if (!wasDone && p.isDone()) onEarn.accept(player, holder);
        return true;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }
}
