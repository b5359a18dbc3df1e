/*
 * Holds at most one pending chat turn per mind and player pair, each expiring 30 seconds of game
 * time after it was recorded. beginChat records the turn. recordModelDecision marks matching turns
 * as provoked when the model's JSON decision has a true provocation field. drain, run from the
 * server, fires the provocation under the mode ticket stored on the turn and discards expired or
 * consumed turns. A proto mind skips the model step: it provokes at once and stores the turn
 * already consumed, so drain only removes it.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIModeEpoch;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turns a model decision flagged as provocation into a local provocation for the
 * matching pending player chat turn.
 */
public final class ProtoProvocationSemanticBridge {
	/**
	 * recordModelDecision searches the prompt for the last occurrence of this marker and reads
	 * text up to the next closing quote ”.
	 */
	private static final String PLAYER_CHAT_MARKER = "【玩家主动交流】玩家说：“";
	/**
	 * At 20 ticks per second this gives 600 ticks, so a turn recorded at tick 1000 expires after
	 * tick 1600.
	 */
	private static final long TRANSACTION_TTL_TICKS = 20L * 30L;
	/**
	 * A concurrent map, because model decisions may be recorded off the server thread while drain
	 * iterates it.
	 */
	private static final Map<Key, ChatTransaction> PENDING = new ConcurrentHashMap<>();

	private ProtoProvocationSemanticBridge() {}

	/**
	 * Records a pending chat turn. With the local fallback the provocation is requested
	 * at once and the turn is already marked consumed.
	 */
	public static void beginChat(ServerPlayer player, UUID mindId, String rawPlayerText,
			boolean protoMind) {
		if (player == null || mindId == null || rawPlayerText == null || rawPlayerText.isBlank()) return;
		long now = player.serverLevel().getGameTime();
		Key key = new Key(mindId, player.getUUID());
		// For a proto mind both localProvocationFallback and consumed are true, so drain never
		// fires a second provocation for this turn. A new chat from the same pair replaces any
		// earlier turn.
		ChatTransaction transaction = new ChatTransaction(normalize(rawPlayerText), now + TRANSACTION_TTL_TICKS,
				protoMind, false, protoMind, null);
		PENDING.put(key, transaction);
		if (protoMind) ProtoHostilePursuitService.requestProvocation(player, mindId);
	}

	/**
	 * Marks the pending turn whose text matches the prompt's current player chat as
	 * provoked when the model decision says so.
	 */
	public static void recordModelDecision(UUID mindId, String prompt, String sanitizedResponse) {
		// Captures the current AI mode ticket so the mark is committed under the mode that was
		// active when the decision arrived.
		recordModelDecision(mindId, prompt, sanitizedResponse, AIModeRuntime.captureCurrent());
	}

	public static void recordModelDecision(UUID mindId, String prompt, String sanitizedResponse,
			AIModeEpoch.Ticket mode) {
		if (mindId == null || prompt == null || sanitizedResponse == null || sanitizedResponse.isBlank()) return;
		String chat = extractCurrentPlayerChat(prompt);
		if (chat.isBlank()) return;
		if (!semanticProvocation(sanitizedResponse)) return;
		String turnText = normalize(chat);
		// The mark happens inside AIModeRuntime.commit with the given ticket. It updates every
		// pending turn of this mind whose normalised text equals the prompt's chat, whichever
		// player sent it, and stores the ticket for drain to reuse.
		AIModeRuntime.commit(mode, () -> PENDING.replaceAll((key, transaction) -> {
			if (key.mindId().equals(mindId) && transaction.playerText().equals(turnText)) {
				return new ChatTransaction(transaction.playerText(), transaction.expiresAt(),
						transaction.localProvocationFallback(), true, transaction.consumed(), mode);
			}
			return transaction;
		}));
	}

	/** Fires model-flagged provocations and drops expired or consumed turns. */
	public static void drain(MinecraftServer server) {
		// Expiry here uses overworld game time. Each remove(key, transaction) only takes effect if
		// the entry still holds the value read, so a turn replaced concurrently is not lost.
		if (server == null) return;
		long now = server.overworld().getGameTime();
		for (var entry : PENDING.entrySet()) {
			Key key = entry.getKey();
			ChatTransaction transaction = entry.getValue();
			if (now > transaction.expiresAt()) {
				PENDING.remove(key, transaction);
				continue;
			}
			// A model-flagged turn is removed after this pass even when its player is offline, so
			// it fires at most once.
			if (transaction.modelProvocation() && !transaction.localProvocationFallback() && !transaction.consumed()) {
				ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
				if (player != null) {
					AIModeRuntime.commit(transaction.mode(),
							() -> ProtoHostilePursuitService.requestProvocation(player, key.mindId()));
				}
				PENDING.remove(key, transaction);
			} else if (transaction.consumed()) {
				PENDING.remove(key, transaction);
			}
		}
	}

	public static void clearMind(UUID mindId) {
		if (mindId != null) PENDING.keySet().removeIf(key -> mindId.equals(key.mindId()));
	}

	public static void clearPlayer(UUID playerId) {
		if (playerId != null) PENDING.keySet().removeIf(key -> playerId.equals(key.playerId()));
	}

	public static void clearAll() {
		PENDING.clear();
	}

	/**
	 * Accepts either a chat-completion envelope, where choices[0].message.content holds the
	 * decision, or a bare decision object. If any step throws, for example because the content is
	 * missing or not text, the whole response is scanned again as a bare decision. Any further
	 * failure gives false.
	 */
	private static boolean semanticProvocation(String sanitizedResponse) {
		try {
			JsonObject root = JsonParser.parseString(sanitizedResponse).getAsJsonObject();
			if (root.has("choices") && root.get("choices").isJsonArray()
					&& !root.getAsJsonArray("choices").isEmpty()) {
				JsonObject choice = root.getAsJsonArray("choices").get(0).getAsJsonObject();
				if (choice.has("message") && choice.get("message").isJsonObject()) {
					String content = choice.getAsJsonObject("message").get("content").getAsString();
					root = parseDecisionObject(content);
				}
			}
			return root != null && root.has("provocation") && !root.get("provocation").isJsonNull()
					&& root.get("provocation").getAsBoolean();
		} catch (Exception ignored) {
			JsonObject direct = parseDecisionObject(sanitizedResponse);
			try {
				return direct != null && direct.has("provocation") && !direct.get("provocation").isJsonNull()
						&& direct.get("provocation").getAsBoolean();
			} catch (Exception stillIgnored) {
				return false;
			}
		}
	}

	/**
	 * Tries the whole text first, then the span from the first '{' to the last '}'. For example,
	 * "ok {\"provocation\":true} done" yields the object, and text with no braces yields null.
	 */
	private static JsonObject parseDecisionObject(String text) {
		if (text == null || text.isBlank()) return null;
		try {
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (Exception ignored) {
			int start = text.indexOf('{');
			int end = text.lastIndexOf('}');
			if (start < 0 || end <= start) return null;
			try {
				return JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
			} catch (Exception stillIgnored) {
				return null;
			}
		}
	}

	/**
	 * Returns "" when the marker is missing or the quoted text is empty, and recordModelDecision
	 * then stops.
	 */
	private static String extractCurrentPlayerChat(String prompt) {
		int start = prompt.lastIndexOf(PLAYER_CHAT_MARKER);
		if (start < 0) return "";
		start += PLAYER_CHAT_MARKER.length();
		int end = prompt.indexOf('”', start);
		if (end <= start) return "";
		return prompt.substring(start, end).trim();
	}

	/**
	 * Collapses whitespace and case so "Hello   World " and "hello world" count as the same turn.
	 */
	private static String normalize(String text) {
		return text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
	}

	private record Key(UUID mindId, UUID playerId) {}
	/**
	 * Immutable: every state change builds a new instance, which lets the conditional removes in
	 * drain detect a replaced entry.
	 */
	private record ChatTransaction(String playerText, long expiresAt, boolean localProvocationFallback,
			boolean modelProvocation, boolean consumed, AIModeEpoch.Ticket mode) {}
}
