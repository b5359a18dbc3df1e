/*
 * Recognises a fixed set of phrases, in several languages, that confirm eclosion. It also checks
 * that every readiness flag for confirming holds at once.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;

public final class OfflineMetamorphosisRules {
	private static final Set<String> CONFIRMATIONS = Set.of(
			"确认羽化", "confirm eclosion", "подтвердить перерождение",
			"羽化を確認", "confirmer la métamorphose", "verwandlung bestätigen");

	private OfflineMetamorphosisRules() {}

	public static boolean isConfirmation(String text) {
		// The 80-character limit applies before stripping, so heavily padded text is rejected.
		// Matching happens after strip and root-locale lowercasing, so "  Confirm Eclosion "
		// matches.
		return text != null && text.length() <= 80 && CONFIRMATIONS.contains(text.strip().toLowerCase(Locale.ROOT));
	}

	public static boolean canConfirm(boolean enabled, boolean awaitingConfirmation, boolean totem,
			boolean star, boolean miracleEgg, boolean affectionReady, boolean organFormRescueReady) {
		return enabled && awaitingConfirmation && totem && star
				&& miracleEgg && affectionReady && organFormRescueReady;
	}
}
