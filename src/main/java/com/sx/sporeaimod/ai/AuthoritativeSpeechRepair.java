/*
 * The server, not the mind, is the authority on what a world action did. A reply whose visible
 * speech announces an outcome (a summon done, items handed over, nutrients charged, resources
 * enough or short) is repaired before anyone sees it. The speech is first sent back through the
 * rewrite callback with a fixed instruction; a rewrite that is non-blank and itself free of such
 * claims replaces it. Otherwise the offending sentences are cut locally, and a speech left empty
 * turns respond off. Every other field of the decision, the action payload included, is kept, and
 * a reply that needs no repair is returned as it came.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class AuthoritativeSpeechRepair {
    static final String REWRITE_MARKER = "【可见台词改写任务】";
    private static final List<String> CLAIMS = List.of(
            "已经召唤", "已召唤", "召唤成功", "成功召唤", "召唤好了", "已经派", "已派出", "派出了",
            "已经给你", "已给你", "给你了", "已经送", "已送出", "送到了", "已经附魔", "已附魔", "附魔完成",
            "已经完成", "已完成", "已经部署", "已部署", "部署完成", "已经施加", "已生效", "已经生效",
            "已经召回", "已召回", "扣除", "扣了你", "扣掉", "已扣", "扣款", "花费了", "消耗了", "花掉了",
            "养分不够", "养分不足", "养分足够", "养分充足", "养分够", "点数不够", "点数不足",
            "i have summoned", "i've summoned", "has been summoned", "have been summoned",
            "i have sent", "i've sent", "i have given", "i've given", "has been deducted",
            "been charged", "not enough nutrients", "enough nutrients");

    private AuthoritativeSpeechRepair() {
    }

    public static String repair(String raw, Function<String, String> rewrite) {
        if (raw == null || raw.isBlank()) return raw == null ? "" : raw;
        ModelReplyJson reply = ModelReplyJson.parse(raw);
        if (reply == null || !respond(reply)) return raw;
        String speech = reply.string("response");
        if (!claimsOutcome(speech)) return raw;
        String replacement = "";
        if (rewrite != null) {
            try {
                replacement = rewrittenSpeech(rewrite.apply(rewritePrompt(speech)));
            } catch (RuntimeException failed) {
                replacement = "";
            }
        }
        if (replacement.isBlank() || claimsOutcome(replacement)) replacement = withoutClaims(speech);
        reply.decision().addProperty("response", replacement);
        if (replacement.isBlank()) reply.decision().addProperty("respond", false);
        return reply.write();
    }

    static boolean claimsOutcome(String speech) {
        if (speech == null || speech.isBlank()) return false;
        String text = speech.toLowerCase(Locale.ROOT);
        for (String claim : CLAIMS) {
            if (text.contains(claim)) return true;
        }
        return false;
    }

    /**
     * The instruction the rewrite callback sends; the caller puts the mind's own context in front
     * of it. The answer is read as a decision object with a response field, or as plain text.
     */
    static String rewritePrompt(String speech) {
        return REWRITE_MARKER + "\n"
                + "下面是你刚才准备对玩家说的台词，但它替服务器宣布了尚未确认的结果（例如动作已经完成、已经扣除或消耗养分、资源够不够）。\n"
                + "世界动作的结果只由服务器系统反馈。保持原本的语气、人格和意图，把它改写成只表达意愿或正在尝试的说法，不要提及扣款、消耗或资源是否足够。\n"
                + "原台词：“" + speech + "”\n"
                + "只返回JSON：{\"respond\":true,\"response\":\"改写后的台词\"}";
    }

    /**
     * The response field of the rewrite's decision, or, when the rewrite is not a decision, its
     * plain message content or body with quotes trimmed.
     */
    private static String rewrittenSpeech(String rewriteRaw) {
        if (rewriteRaw == null || rewriteRaw.isBlank()) return "";
        ModelReplyJson reply = ModelReplyJson.parse(rewriteRaw);
        if (reply != null) return reply.string("response").trim();
        String content = rewriteRaw;
        JsonObject body = ModelReplyJson.object(rewriteRaw);
        if (body != null) {
            try {
                content = body.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString();
            } catch (RuntimeException malformed) {
                return "";
            }
        }
        return stripQuotes(content.trim());
    }

    /** Cuts every sentence that carries a claim; sentence ends stay with their sentence. */
    private static String withoutClaims(String speech) {
        StringBuilder kept = new StringBuilder();
        for (String sentence : speech.split("(?<=[。！？!?；;\\n…])")) {
            if (!claimsOutcome(sentence)) kept.append(sentence);
        }
        return kept.toString().trim();
    }

    private static String stripQuotes(String text) {
        String result = text;
        while (result.length() >= 2 && "\"“「'".indexOf(result.charAt(0)) >= 0
                && "\"”」'".indexOf(result.charAt(result.length() - 1)) >= 0) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    private static boolean respond(ModelReplyJson reply) {
        try {
            return reply.decision().has("respond") && reply.decision().get("respond").getAsBoolean();
        } catch (RuntimeException notBoolean) {
            return false;
        }
    }
}
