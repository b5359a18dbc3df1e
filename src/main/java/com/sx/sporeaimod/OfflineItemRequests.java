/*
 * Builds the /request command tree and routes chat text through the same request parsers. Server
 * start and stop clear the shared item-request rule state, and logout drops that player's entry
 * from it. Each command executor rebuilds a raw text line such as "request item minecraft:stone 3"
 * and passes it to the same parse step chat uses, so commands and chat share one validation path.
 * Valid requests go to HivemindAIController, and invalid ones send a translated help message.
 * Executors return 1 only when the controller accepts a request; help and rejections return 0.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.arguments.ResourceLocationArgument;

/**
 * Offline-only item requests; chat requests are ignored while an AI mode is captured.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "spore_ai")
public final class OfflineItemRequests {
	/**
	 * One shared rule state for the whole server. The start and stop handlers clear it so
	 * admissions from an earlier server run never carry over into a new one.
	 */
	private static final OfflineItemRequestRules RULES = new OfflineItemRequestRules();

	private OfflineItemRequests() {}

	@net.neoforged.bus.api.SubscribeEvent
	public static void start(net.neoforged.neoforge.event.server.ServerStartedEvent event) { RULES.clear(); }

	@net.neoforged.bus.api.SubscribeEvent
	public static void stop(net.neoforged.neoforge.event.server.ServerStoppedEvent event) { RULES.clear(); }

	@net.neoforged.bus.api.SubscribeEvent
	public static void logout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		// Only a ServerPlayer entity has its entry removed; any other entity type in the event
		// leaves the rule state untouched.
		if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) RULES.remove(player.getUUID());
	}

	/**
	 * Uses overworld game time as the clock, so a player's admissions are timed the same way
	 * whatever dimension they are in.
	 */
	static boolean admit(net.minecraft.server.level.ServerPlayer player, java.util.UUID familyId) {
		return RULES.admit(player.getUUID(), familyId, player.server.overworld().getGameTime());
	}

	public static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> build() {
		// A bare "request" only shows the general help. The item branch suggests every registered
		// item key, and Brigadier itself rejects counts outside 1..64 before an executor runs.
		// Without a count the raw text carries no count, and the item parser decides the default.
		var root = net.minecraft.commands.Commands.literal("request")
				.executes(c -> { c.getSource().getPlayerOrException().sendSystemMessage(net.minecraft.network.chat.Component.translatable("spore_ai.offline_support.help")); return 0; })
				.then(net.minecraft.commands.Commands.literal("item")
						.executes(c -> help(c.getSource().getPlayerOrException()))
						.then(net.minecraft.commands.Commands.argument("item", ResourceLocationArgument.id())
								.suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggestResource(
										net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet(), b))
								.executes(c -> run(c.getSource().getPlayerOrException(), "request item " + ResourceLocationArgument.getId(c, "item")))
								.then(net.minecraft.commands.Commands.argument("count", IntegerArgumentType.integer(1, 64))
										.executes(c -> run(c.getSource().getPlayerOrException(), "request item " + ResourceLocationArgument.getId(c, "item")
												+ " " + IntegerArgumentType.getInteger(c, "count"))))));
		// Helper literals map straight to a support kind with no text parsing, so they never reach
		// the help fallback.
		root.then(net.minecraft.commands.Commands.literal("helper")
				.then(net.minecraft.commands.Commands.literal("enchanter").executes(c -> support(c.getSource().getPlayerOrException(),
						OfflineSupportRequestRules.Kind.ENCHANTER)))
				.then(net.minecraft.commands.Commands.literal("sacrificer").executes(c -> support(c.getSource().getPlayerOrException(),
						OfflineSupportRequestRules.Kind.SACRIFICER))));
		// Calamity suggestions are the deployable unit ids that pass isKnownCalamityId, and the
		// unit branch below suggests the exact complement, so an id never appears in both lists.
		root.then(net.minecraft.commands.Commands.literal("calamity")
				.executes(c -> calamityHelp(c.getSource().getPlayerOrException()))
				.then(net.minecraft.commands.Commands.argument("id", ResourceLocationArgument.id())
						.suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggestResource(
								SporeUnitCatalog.deployableUnitIds().stream().filter(
										CalamityDeploymentService::isKnownCalamityId)
										.map(net.minecraft.resources.ResourceLocation::tryParse).toList(), b))
						.executes(c -> calamity(c.getSource().getPlayerOrException(), "request calamity "
								+ ResourceLocationArgument.getId(c, "id")))));
		// The 1..8 count bound matches the range that OfflineUnitRequestRules.parse checks again
		// on the rebuilt text.
		root.then(net.minecraft.commands.Commands.literal("unit")
				.executes(c -> unitHelp(c.getSource().getPlayerOrException()))
				.then(net.minecraft.commands.Commands.argument("id", ResourceLocationArgument.id())
						.suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggestResource(
								SporeUnitCatalog.deployableUnitIds().stream().filter(
										id -> !CalamityDeploymentService.isKnownCalamityId(id))
										.map(net.minecraft.resources.ResourceLocation::tryParse).toList(), b))
						.executes(c -> unit(c.getSource().getPlayerOrException(), "request unit " + ResourceLocationArgument.getId(c, "id")))
						.then(net.minecraft.commands.Commands.argument("count", IntegerArgumentType.integer(1, 8))
								.executes(c -> unit(c.getSource().getPlayerOrException(), "request unit "
										+ ResourceLocationArgument.getId(c, "id") + " "
										+ IntegerArgumentType.getInteger(c, "count"))))));
		// A bare "eclosion" only shows the ritual help; "confirm" returns 1 or 0 from the
		// controller's confirmation result.
		root.then(net.minecraft.commands.Commands.literal("eclosion")
				.executes(c -> {
					c.getSource().getPlayerOrException().sendSystemMessage(net.minecraft.network.chat.Component.translatable("spore_ai.offline_ritual.help")); return 0; })
				.then(net.minecraft.commands.Commands.literal("confirm").executes(c ->
						HivemindAIController.confirmOfflineEclosion(c.getSource().getPlayerOrException()) ? 1 : 0)));
		// Buff levels are capped at 5 and enchant levels at 255 by the argument type, before any
		// parsing runs.
		root.then(effectNode("buff", 5));
		root.then(effectNode("enchant", 255));
		root.then(net.minecraft.commands.Commands.literal("recall")
				.executes(c -> support(c.getSource().getPlayerOrException(), OfflineSupportRequestRules.Kind.RECALL)));
		return root;
	}

	/**
	 * In buff mode the suggestions are the BUFFS entries prefixed with "minecraft:". Any other
	 * mode suggests the enchantment registry keys of the command source's level, which is read
	 * each time suggestions are requested.
	 */
	private static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> effectNode(String mode, int max) {
		return net.minecraft.commands.Commands.literal(mode)
				.executes(c -> effectHelp(c.getSource().getPlayerOrException()))
				.then(net.minecraft.commands.Commands.argument("id", ResourceLocationArgument.id())
						.suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggestResource(
								mode.equals("buff") ? OfflineEffectRequestRules.BUFFS.stream()
										.map(id -> net.minecraft.resources.ResourceLocation.tryParse("minecraft:" + id)).toList()
										: c.getSource().getLevel().registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).keySet(), b))
						.executes(c -> effect(c.getSource().getPlayerOrException(), "request " + mode + " "
								+ ResourceLocationArgument.getId(c, "id")))
						.then(net.minecraft.commands.Commands.argument("level", IntegerArgumentType.integer(1, max))
								.executes(c -> effect(c.getSource().getPlayerOrException(), "request " + mode + " "
										+ ResourceLocationArgument.getId(c, "id") + " "
										+ IntegerArgumentType.getInteger(c, "level")))));
	}

	private static int calamityHelp(net.minecraft.server.level.ServerPlayer player) {
		player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("spore_ai.offline_calamity.help"));
		return 0;
	}

	/**
	 * Any result other than CALAMITY shows the calamity help, and that includes NONE, not just an
	 * invalid request.
	 */
	private static int calamity(net.minecraft.server.level.ServerPlayer player, String raw) {
		var request = OfflineCalamityRequestRules.parse(raw);
		if (request.kind() != OfflineCalamityRequestRules.Kind.CALAMITY) {
			return calamityHelp(player);
		}
		return HivemindAIController.requestOfflineCalamity(player, request) ? 1 : 0;
	}

	private static int unitHelp(net.minecraft.server.level.ServerPlayer player) {
		player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("spore_ai.offline_unit.help"));
		return 0;
	}

	/**
	 * Like calamity, only a UNIT result reaches the controller; everything else shows the unit
	 * help.
	 */
	private static int unit(net.minecraft.server.level.ServerPlayer player, String raw) {
		var request = OfflineUnitRequestRules.parse(raw);
		if (request.kind() != OfflineUnitRequestRules.Kind.UNIT) {
			return unitHelp(player);
		}
		return HivemindAIController.requestOfflineUnit(player, request) ? 1 : 0;
	}

	private static int effectHelp(net.minecraft.server.level.ServerPlayer player) {
		player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("spore_ai.offline_effect.help"));
		return 0;
	}

	/**
	 * Unlike calamity and unit, only INVALID falls back to help here, so any other kind the parser
	 * returns goes on to the controller.
	 */
	private static int effect(net.minecraft.server.level.ServerPlayer player, String raw) {
		var request = OfflineEffectRequestRules.parse(raw);
		if (request.kind() == OfflineEffectRequestRules.Kind.INVALID) return effectHelp(player);
		return HivemindAIController.requestOfflineEffect(player, request) ? 1 : 0;
	}

	private static int support(net.minecraft.server.level.ServerPlayer player, OfflineSupportRequestRules.Kind kind) {
		return HivemindAIController.requestOfflineSupport(player, kind) ? 1 : 0;
	}

	/**
	 * Returning false leaves the chat line unhandled here. While an AI mode is captured every line
	 * returns false at once. Otherwise the parsers run in a fixed order, and the first one whose
	 * kind is not NONE claims the line even when the request is invalid. For example, "request
	 * unit" with no id parses as INVALID, shows the unit help and still returns true. Because
	 * calamity and unit parsing run first, their phrases are never read as item requests.
	 */
	public static boolean handleChat(net.minecraft.server.level.ServerPlayer player, String raw) {
		if (AIModeRuntime.capture(player.server) != null) return false;
		if (OfflineMetamorphosisRules.isConfirmation(raw)) {
			HivemindAIController.confirmOfflineEclosion(player);
			return true;
		}
		var calamity = OfflineCalamityRequestRules.parse(raw);
		if (calamity.kind() != OfflineCalamityRequestRules.Kind.NONE) {
			calamity(player, raw);
			return true;
		}
		var unit = OfflineUnitRequestRules.parse(raw);
		if (unit.kind() != OfflineUnitRequestRules.Kind.NONE) {
			unit(player, raw);
			return true;
		}
		var effect = OfflineEffectRequestRules.parse(raw);
		if (effect.kind() != OfflineEffectRequestRules.Kind.NONE) {
			effect(player, raw);
			return true;
		}
		var support = OfflineSupportRequestRules.parse(raw);
		if (support != OfflineSupportRequestRules.Kind.NONE) {
			support(player, support);
			return true;
		}
		// Item parsing runs last; a NONE result means no handler recognised the line, so it is
		// passed back as ordinary chat.
		if (OfflineItemRequestRules.parse(raw).kind() == OfflineItemRequestRules.Kind.NONE) return false;
		run(player, raw);
		return true;
	}

	private static int help(net.minecraft.server.level.ServerPlayer player) {
		player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("spore_ai.offline_item.help"));
		return 0;
	}

	private static int run(net.minecraft.server.level.ServerPlayer player, String raw) {
		var request = OfflineItemRequestRules.parse(raw);
		if (request.kind() != OfflineItemRequestRules.Kind.ITEM) return help(player);
		return HivemindAIController.requestOfflineItem(
				player, request.item(), request.count()) ? 1 : 0;
	}
}
