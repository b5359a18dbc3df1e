/*
 * Parses a unit request into a kind, an id and a count. A known prefix followed by an id and an
 * optional count of 1..8 gives UNIT.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

public final class OfflineUnitRequestRules {
	public enum Kind { NONE, INVALID, UNIT }

	public record Request(Kind kind, String id, int count) {}

	private OfflineUnitRequestRules() {}
	public static Request parse(String raw) {
		if (raw == null) return new Request(Kind.NONE, "", 0);
		String text = raw.trim().toLowerCase(Locale.ROOT), rest = null;
		for (String prefix : List.of("请求单位","request unit","запрос отряда","ユニット要求",
				"demander unité","einheit anfordern")) {
			// The prefix must stand alone or be followed by a space, so "request unitx" is not
			// treated as a unit request.
			if (text.equals(prefix) || text.startsWith(prefix + " ")) {
				rest = text.substring(prefix.length()).trim();
				break;
			}
		}
		if (rest == null) return new Request(Kind.NONE, "", 0);
		// Once a prefix has matched, every failure, including raw text over 256 characters, is
		// INVALID rather than NONE, so chat still treats the line as claimed.
		if (raw.length() > 256 || rest.isEmpty()) return new Request(Kind.INVALID, "", 0);
		String[] args = rest.split("\\s+");
		if (args.length > 2) return new Request(Kind.INVALID, "", 0);
		// An id without a namespace gets "spore:", so "drone 2" becomes "spore:drone" before
		// canonicalisation.
		String id = args[0].contains(":") ? args[0] : "spore:" + args[0];
		id = SporeUnitCatalog.canonicalizeId(id);
		// Calamity ids are rejected here even when deployable, because they belong to the calamity
		// request path.
		if (!SporeUnitCatalog.isDeployableUnit(id)
				|| CalamityDeploymentService.isKnownCalamityId(id))
			return new Request(Kind.INVALID, "", 0);
		try {
			// The count defaults to 1. For example, "request unit x 9" and a non-numeric or
			// overflowing count both give INVALID.
			int count = args.length == 2 ? Integer.parseInt(args[1]) : 1;
			return count < 1 || count > 8 ? new Request(Kind.INVALID, "", 0)
					: new Request(Kind.UNIT, id, count);
		} catch (NumberFormatException ignored) {
			return new Request(Kind.INVALID, "", 0);
		}
	}
}
