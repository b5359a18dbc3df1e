/*
 * Shows the player-only challenge command: a bare call prints help, `preview` lays out the pending
 * challenge, `confirm` takes the preview's UUID token, and `exit` leaves a challenge. Admission
 * logic is delegated; the `confirm` and `exit` branches pass their returned status to `report`,
 * which picks the chat message and return code. Every message key is built by `tr` under the
 * `spore_ai.challenge.` prefix.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class ChallengeCommands {
    private ChallengeCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("challenge")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .executes(c -> {
                    c.getSource().sendSuccess(() -> tr("help"), false);
                    return 1;
                })
                .then(Commands.literal("preview").executes(c -> preview(c.getSource())))
                .then(Commands.literal("confirm").then(Commands.argument("preview", UuidArgument.uuid()).executes(c ->
                        report(c.getSource(), ChallengeAdmissionService.confirm(
                                        c.getSource().getPlayerOrException(), UuidArgument.getUuid(c, "preview"))
                                .status()))))
                .then(Commands.literal("exit").executes(c -> report(c.getSource(),
                        ChallengeAdmissionService.exit(c.getSource().getPlayerOrException()))));
    }

    private static int preview(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        ChallengeAdmissionService.Prepared result = ChallengeAdmissionService.prepare(actor);
        // Any non-READY status is reported as the outcome, and none of the preview lines are sent.
        if (result.status() != ChallengeAdmissionService.Status.READY) {
            return report(source, result.status());
        }

        ChallengeAdmissionService.Preview p = result.preview();
        source.sendSuccess(() -> tr("preview.title", p.mindName(), p.mindId().toString()), false);
        source.sendSuccess(() -> tr("preview.area", dimension(p.area().dimension()), p.area().x(), p.area().y(),
                p.area().z(), p.area().radius()), false);
        // Interval and duration are stored in ticks and shown in whole seconds at 20 ticks per
        // second; integer division truncates, so 600 ticks shows 30 and 30 ticks shows 1.
        source.sendSuccess(() -> tr("preview.waves", p.limits().waves(), p.limits().unitsPerWave(),
                p.limits().intervalTicks() / 20, p.limits().durationTicks() / 20), false);
        // The third argument is the mind's current infection points, read live from the overworld
        // data, so the player can compare budget and balance.
        source.sendSuccess(() -> tr("preview.cost", p.unitCost(), p.budget(),
                HiveWorldData.get(actor.server.overworld()).getMindInfectionPoints(p.mindId())), false);
        source.sendSuccess(() -> tr("preview.rules"), false);
        source.sendSuccess(() -> tr("preview.ai"), false);
        // The final line is clickable and runs the confirm subcommand with this preview's token;
        // its hover text cites 60 as the expiry argument.
        source.sendSuccess(() -> tr("preview.confirm").withStyle(style -> style.withColor(ChatFormatting.GOLD)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/sporeai challenge confirm " + p.token()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        tr("preview.expires", 60)))), false);
        return 1;
    }

    private static Component dimension(String id) {
        return switch (id) {
            case "minecraft:overworld" -> tr("dimension.overworld");
            case "minecraft:the_nether" -> tr("dimension.nether");
            case "minecraft:the_end" -> tr("dimension.end");
            // Dimensions other than the three vanilla ones fall back to showing the raw id.
            default -> Component.literal(id);
        };
    }

    private static int report(CommandSourceStack source, ChallengeAdmissionService.Status status)
            throws CommandSyntaxException {
        Component message;
        // The nutrients message needs two numbers: the active mind's points (0 when the player has
        // no active mind) and the cost of 12 units of `spore:inf_human`, multiplied as a long.
        if (status == ChallengeAdmissionService.Status.INSUFFICIENT_NUTRIENTS) {
            ServerPlayer actor = source.getPlayerOrException();
            HiveWorldData hive = HiveWorldData.get(actor.server.overworld());
            UUID mind = hive.getActiveMind(actor.getUUID());
            message = tr("status." + status.name(), mind == null ? 0 : hive.getMindInfectionPoints(mind),
                    UnitNutrientCostService.cost("spore:inf_human") * 12L);
        } else if (status == ChallengeAdmissionService.Status.SERVER_FULL) {
            message = tr("status." + status.name(), HiveConfig.CHALLENGE_MAX_ACTIVE.get());
        } else {
            message = tr("status." + status.name());
        }
        boolean ok = status == ChallengeAdmissionService.Status.STARTED
                || status == ChallengeAdmissionService.Status.EXITED;
        // NO_ACTIVE_CHALLENGE is shown in success style but still returns 0; only STARTED and
        // EXITED return 1.
        if (ok || status == ChallengeAdmissionService.Status.NO_ACTIVE_CHALLENGE) {
            source.sendSuccess(() -> message, false);
        } else {
            source.sendFailure(message);
        }
        return ok ? 1 : 0;
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("spore_ai.challenge." + key, args);
    }
}
