/*
 * Maps exact multilingual phrases to enchanter, sacrificer or recall support requests, and returns
 * NONE for anything else.
 */
package com.sx.sporeaimod;

import java.util.Locale;

public final class OfflineSupportRequestRules {
	public enum Kind { NONE, ENCHANTER, SACRIFICER, RECALL }

	private OfflineSupportRequestRules() {}

	public static Kind parse(String raw) {
		// The length limit applies to the untrimmed text. Matching is exact after trim and
		// lowercasing, so "request enchanter now" returns NONE.
		if (raw == null || raw.length() > 128) return Kind.NONE;
		return switch (raw.trim().toLowerCase(Locale.ROOT)) {
			case "请求附魔师", "request enchanter", "вызвать зачарователя", "附魔師を呼ぶ",
					"appeler enchanteur", "verzauberer anfordern" -> Kind.ENCHANTER;
			case "请求献祭者", "request sacrificer", "вызвать жертвователя", "献祭者を呼ぶ",
					"appeler sacrificateur", "opferhelfer anfordern" -> Kind.SACRIFICER;
			case "召回眷属", "recall helpers", "отозвать помощников", "眷属を呼び戻す",
					"rappeler serviteurs", "helfer zurückrufen" -> Kind.RECALL;
			default -> Kind.NONE;
		};
	}
}
