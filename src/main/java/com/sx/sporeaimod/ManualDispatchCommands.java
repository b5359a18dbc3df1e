/*
 * Turns a `/dispatch` command or a parsed chat intent into a manual dispatch request. Both paths
 * end in `run`. It resolves the target either from an exact entity UUID or by name within the
 * caller's war context. That name must match exactly one living core mob near the destination.
 * Only then does `ManualDispatchService` see the request, and the player always gets either a
 * failure or a started feedback message.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/** Command and chat entry for manual dispatch; only an accepted request reaches the service. */
public final class ManualDispatchCommands {
    private ManualDispatchCommands() {}

    /**
     * Builds `dispatch` with no arguments (help), `dispatch <new|existing> <count> <position>
     * <target>` and `dispatch cancel`.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dispatch").executes(context -> {
            context.getSource().sendSuccess(() -> Component.translatable("spore_ai.dispatch.help"), false); return 1;
        });
        // The same argument chain is registered once per mode literal; the loop variable is
        // captured and passed on as the mode string.
        for (String mode : new String[]{"new", "existing"}) root.then(Commands.literal(mode)
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 256))
                .then(Commands.argument("position", BlockPosArgument.blockPos())
                .then(Commands.argument("target", StringArgumentType.greedyString())
                .executes(context -> run(context.getSource(), mode,
                        IntegerArgumentType.getInteger(context, "count"),
                        BlockPosArgument.getBlockPos(context, "position"),
                        StringArgumentType.getString(context, "target")))))));
        root.then(Commands.literal("cancel").executes(context -> {
            // The cancelled count doubles as the command result; `getPlayerOrException` throws for
            // a non-player source.
            int count = WarCoreRaidService.cancelOwn(context.getSource().getPlayerOrException());
            context.getSource().sendSuccess(() -> Component.translatable("spore_ai.dispatch.cancelled", count), false);
            return count;
        }));
        return root;
    }

    public static void handleChat(ServerPlayer player, ManualDispatchChatRules.Result intent) {
        if (intent.kind() == ManualDispatchChatRules.Kind.CANCEL) {
            int count = WarCoreRaidService.cancelOwn(player);
            player.sendSystemMessage(Component.translatable("spore_ai.dispatch.cancelled", count));
        } else if (intent.kind() == ManualDispatchChatRules.Kind.ORDER) {
            try {
                // Chat orders reuse the command path through the player's own command source. A
                // `CommandSyntaxException` from that path is reported as an invalid dispatch
                // instead of escaping.
                run(player.createCommandSourceStack(), intent.mode(), intent.count(),
                        new BlockPos(intent.x(), intent.y(), intent.z()), intent.target());
            } catch (CommandSyntaxException invalid) {
                MindActionFeedbackService.failed(player, MindIdentityManager.resolveActiveMind(player),
                        MindActionFeedbackRules.Kind.DISPATCH, "invalid",
                        WarDispatchFeedback.message(WarDispatchResult.denied("invalid")));
            }
        }
        else MindActionFeedbackService.send(player, MindIdentityManager.resolveActiveMind(player),
                MindActionFeedbackRules.waiting(MindActionFeedbackRules.Kind.DISPATCH),
                Component.translatable("spore_ai.dispatch.chat_details"));
    }

    private static int run(CommandSourceStack source, String mode, int count, BlockPos point, String query)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        WarCommandCoordinator.Context context = WarCommandServerGateway.context(player);
        Mob target = null;
        try {
            // `UUID.fromString` throws for any non-UUID text. A UUID that names a non-Mob entity
            // leaves `target` null, so name resolution is tried next.
            Entity exact = player.serverLevel().getEntity(UUID.fromString(query.trim()));
            if (exact instanceof Mob mob) target = mob;
        } catch (IllegalArgumentException notUuid) { /* Names require a unique spatial selection below. */ }
        // Name resolution needs the war context's actor. Without one, a name never resolves, and
        // the request is denied.
        if (target == null && context.actor() != null) {
            WarTargetResolver.Result resolved = WarTargetResolver.resolve(
                    context.actor().sourceMindId(), query, context.candidates());
            if (resolved.status() == WarTargetResolver.Status.UNIQUE) {
                // `new AABB(point)` is the one-block box at the destination. Inflating it by 64 on
                // every side gives a 129-block cube, which is searched for living cores of the
                // resolved Mind.
                List<Mob> matches = player.serverLevel().getEntitiesOfClass(Mob.class, new AABB(point).inflate(64),
                        mob -> mob.isAlive() && WarCombatObjectiveRuntime.isCore(mob)
                                && resolved.targetMindId().equals(MindAffiliationManager.getAffiliatedMindId(mob)));
                // Two or more matching cores are as ambiguous as none, and both leave the target
                // unset.
                if (matches.size() == 1) target = matches.getFirst();
            }
        }
        // An unresolved target is always reported as "target_near_destination", whatever step
        // failed.
        WarDispatchResult result = target == null ? WarDispatchResult.denied("target_near_destination")
                : ManualDispatchService.requestDetailed(player, mode, count, point, target);
        if (!result.accepted()) {
            MindActionFeedbackService.failed(player, MindIdentityManager.resolveActiveMind(player),
                    MindActionFeedbackRules.Kind.DISPATCH, result.reason(),
                    WarDispatchFeedback.message(result));
            // Returns 0 for a rejected request and 1 for an accepted one, which is the command's
            // success count.
            return 0;
        }
        MindActionFeedbackService.send(player, MindIdentityManager.resolveActiveMind(player),
                MindActionFeedbackRules.acceptedDispatch(count),
                Component.translatable("spore_ai.dispatch.started", count,
                point.getX(), point.getY(), point.getZ()));
        return 1;
    }
}
