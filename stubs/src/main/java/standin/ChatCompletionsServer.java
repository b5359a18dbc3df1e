// Stand-in for an OpenAI-style chat-completions server (the AI provider, over HTTP): answers POST .../chat/completions on 127.0.0.1 with a reply built from each request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reply content follows the request's system prompt: the calamity-womb decision gets
 * {"cultivate":...} from the nutrients in the prompt, a dialogue summary gets the four claim arrays
 * built from the input rows, the connection test gets {"ok":true}, a war strategy request gets a
 * plan, and everything else (the mod's default dialogue prompt) gets a dialogue decision that fills
 * the prompt's own reply schema from the player's latest line. Usage is counted from the request
 * text; a system prompt seen before counts as a cache hit.
 */
public final class ChatCompletionsServer {
    private static final int MAX_BODY = 1 << 20;
    private static final Pattern NUMBER = Pattern.compile("(nutrients|startup|threshold)=(-?\\d+)");
    private static final String SAID = "【玩家主动交流】玩家说：“";
    // A catalogue line of the prompt: "- id｜name｜role", a calamity's ending in "｜灾厄级，填 wish_calamity".
    private static final Pattern CATALOG_ENTRY = Pattern.compile("^- ([a-z0-9_.-]+:[a-z0-9_./-]+)｜([^｜\\n]+)(.*)$",
            Pattern.MULTILINE);
    // Plain words for an offered option or flag beside its own name.
    private static final Map<String, List<String>> PLAIN_WORDS = Map.of(
            "SCOUT", List.of("侦察", "侦查", "探路"), "ASSAULT", List.of("attack", "进攻", "突袭"),
            "RETREAT", List.of("撤退"), "ACCEPT", List.of("yes", "agree", "同意", "愿意"),
            "REJECT", List.of("no", "refuse", "拒绝", "不要"), "NEUTRAL", List.of("whatever", "随便", "无所谓"),
            "wish_summon_enchanter", List.of("enchanter", "附魔师"),
            "wish_summon_sacrificer", List.of("sacrificer", "祭祀", "献祭"),
            "recall_helpers", List.of("recall", "dismiss", "召回", "撤回", "遣散"));
    private static final List<String> INSULTS = List.of("idiot", "stupid", "fool", "useless", "trash", "loser",
            "shut up", "hate you", "白痴", "笨蛋", "蠢", "废物", "垃圾", "滚");
    // Request words around the thing a line names.
    private static final Set<String> STOP_WORDS = Set.of("a", "an", "the", "me", "my", "i", "you", "your", "us",
            "please", "give", "get", "send", "bring", "want", "need", "some", "with", "of", "to", "for", "and",
            "on", "at", "in", "level", "lv", "can", "could", "would", "like", "now", "more", "hey", "summon",
            "spawn", "buff", "enchant", "effect", "item", "catch", "hunt", "kill", "assassinate");

    private final HttpServer server;
    private final ExecutorService workers;
    private final AtomicInteger requests = new AtomicInteger();
    private final Set<String> seenSystems = ConcurrentHashMap.newKeySet();
    private volatile String lastRequest = "";

    private ChatCompletionsServer(HttpServer server, ExecutorService workers) {
        this.server = server;
        this.workers = workers;
    }

    /**
     * Binds 127.0.0.1 on the port (0 picks a free one) and starts answering.
     */
    public static ChatCompletionsServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        AtomicInteger threads = new AtomicInteger();
        ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "chat-completions-standin-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        ChatCompletionsServer standIn = new ChatCompletionsServer(http, workers);
        http.createContext("/", standIn::handle);
        http.setExecutor(workers);
        http.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    public int requestCount() {
        return requests.get();
    }

    /**
     * The body of the last request that reached the handler.
     */
    public String lastRequest() {
        return lastRequest;
    }

    /**
     * Usage: ChatCompletionsServer [port]. Prints the bound port on its own line and serves until
     * the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
        ChatCompletionsServer standIn = start(port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            standIn.stop();
            stopped.countDown();
        }));
        System.out.println(standIn.port());
        System.out.flush();
        stopped.await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            requests.incrementAndGet();
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("method not allowed", "invalid_request_error"));
                return;
            }
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, error("unknown path " + exchange.getRequestURI().getPath(), "not_found"));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || authorization.substring(7).isBlank()) {
                send(exchange, 401, error("missing API key", "authentication_error"));
                return;
            }
            String body = read(exchange.getRequestBody());
            lastRequest = body;
            JsonObject request;
            try {
                request = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException invalid) {
                send(exchange, 400, error("body is not a JSON object", "invalid_request_error"));
                return;
            }
            String model = text(request.get("model"));
            if (model.isBlank() || !request.has("messages") || !request.get("messages").isJsonArray()) {
                send(exchange, 400, error("model and messages are required", "invalid_request_error"));
                return;
            }
            send(exchange, 200, reply(request, model));
        } catch (RuntimeException failed) {
            send(exchange, 500, error("stand-in failure: " + failed, "server_error"));
        }
    }

    private String reply(JsonObject request, String model) {
        StringBuilder system = new StringBuilder();
        String user = null;
        long promptTokens = 0;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            if (!element.isJsonObject()) continue;
            JsonObject message = element.getAsJsonObject();
            String role = text(message.get("role"));
            String content = text(message.get("content"));
            promptTokens += tokens(content) + 4;
            if (role.equals("system")) system.append(content);
            else if (role.equals("user") && user == null) user = content;
        }
        String systemText = system.toString();
        String userText = user == null ? "" : user;
        int maxTokens = request.has("max_tokens") ? request.get("max_tokens").getAsInt()
                : request.has("max_completion_tokens") ? request.get("max_completion_tokens").getAsInt() : 4096;
        String content;
        if (systemText.startsWith("Decide whether this Mind should invest in one calamity womb")) {
            content = cultivation(userText);
        } else if (systemText.startsWith("Summarize quoted dialogue data")) {
            content = summary(userText, maxTokens);
        } else if (systemText.startsWith("Connection test")) {
            content = "{\"ok\":true}";
        } else if (userText.startsWith("【战争策略决策】")) {
            content = war(userText);
        } else {
            content = dialogue(userText);
        }
        String finish = "stop";
        if (tokens(content) > maxTokens) {
            content = cut(content, maxTokens);
            finish = "length";
        }
        long completionTokens = tokens(content);
        long hit = seenSystems.add(systemText) ? 0 : Math.min(promptTokens, tokens(systemText));

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", finish);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject details = new JsonObject();
        details.addProperty("cached_tokens", hit);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);
        usage.addProperty("prompt_cache_hit_tokens", hit);
        usage.addProperty("prompt_cache_miss_tokens", promptTokens - hit);
        usage.add("prompt_tokens_details", details);
        JsonObject root = new JsonObject();
        root.addProperty("id", "chatcmpl-standin-" + requests.get());
        root.addProperty("object", "chat.completion");
        root.addProperty("created", System.currentTimeMillis() / 1000L);
        root.addProperty("model", model);
        root.add("choices", choices);
        root.add("usage", usage);
        return root.toString();
    }

    // Approves when the mind's nutrients cover both the startup cost and the minimum threshold.
    static String cultivation(String prompt) {
        long nutrients = -1, startup = Long.MAX_VALUE, threshold = Long.MAX_VALUE;
        Matcher matcher = NUMBER.matcher(prompt);
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(2));
            switch (matcher.group(1)) {
                case "nutrients" -> nutrients = value;
                case "startup" -> startup = value;
                default -> threshold = value;
            }
        }
        boolean cultivate = nutrients >= 0 && nutrients >= startup && nutrients >= threshold;
        return "{\"cultivate\":" + cultivate + "}";
    }

    /**
     * One claim per input row, at most 8, each citing only its own row: a fragment row goes to
     * uncertain, a row with a category (a summary merge) keeps it, any other row is a fact. Texts
     * are cut so items stay within 512 bytes, all text within 2048 bytes and the whole reply
     * within the output budget.
     */
    static String summary(String user, int maxTokens) {
        JsonObject out = new JsonObject();
        for (String category : List.of("facts", "promises", "open", "uncertain")) out.add(category, new JsonArray());
        List<JsonObject> rows = rows(user);
        int bytesLeft = 2048;
        long tokensLeft = maxTokens - 24L;
        int items = 0;
        for (JsonObject row : rows) {
            if (items >= 8) break;
            String text = text(row.get("text")).strip();
            if (text.isEmpty() || !row.has("seq")) continue;
            text = cutBytes(text, Math.min(240, bytesLeft));
            if (text.isEmpty()) break;
            String category = row.has("fragment") ? "uncertain" : text(row.get("category"));
            if (!out.has(category)) category = "facts";
            JsonObject claim = new JsonObject();
            claim.addProperty("text", text);
            claim.addProperty("speaker", speaker(text(row.get("speaker"))));
            JsonArray sources = new JsonArray();
            sources.add(row.get("seq").getAsLong());
            claim.add("sources", sources);
            long cost = tokens(claim.toString());
            if (cost > tokensLeft) break;
            tokensLeft -= cost;
            bytesLeft -= text.getBytes(StandardCharsets.UTF_8).length;
            out.getAsJsonArray(category).add(claim);
            items++;
        }
        return out.toString();
    }

    // Accepts {"rows":[{...}]} and the packed {"columns":[...],"rows":[[...]]} form.
    private static List<JsonObject> rows(String user) {
        List<JsonObject> rows = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(user).getAsJsonObject();
            JsonArray columns = root.has("columns") ? root.getAsJsonArray("columns") : null;
            for (JsonElement element : root.getAsJsonArray("rows")) {
                if (element.isJsonObject()) {
                    rows.add(element.getAsJsonObject());
                } else if (element.isJsonArray() && columns != null) {
                    JsonArray cells = element.getAsJsonArray();
                    JsonObject row = new JsonObject();
                    for (int i = 0; i < columns.size() && i < cells.size(); i++) {
                        if (!cells.get(i).isJsonNull()) row.add(columns.get(i).getAsString(), cells.get(i));
                    }
                    rows.add(row);
                }
            }
        } catch (RuntimeException invalid) {
            return List.of();
        }
        return rows;
    }

    /**
     * A war strategy plan: a mandated action of the player's order if legal, else the first legal
     * of ACCEPT_SURRENDER, ATTACK (with a target), RAID_CORE, DEFEND, HOLD, else the first legal.
     * The bulletin tells the chosen action and target.
     */
    private static String war(String user) {
        List<String> actions = List.of();
        List<String> targets = List.of();
        String mandated = "";
        String fronts = "";
        for (String line : user.split("\n")) {
            if (line.startsWith("前线=")) fronts = line;
            if (line.startsWith("可选行动=")) actions = List.of(line.substring(5).split(","));
            else if (line.startsWith("可选目标=")) targets = line.substring(5).equals("无") ? List.of() : List.of(line.substring(5).split(","));
            else if (line.startsWith("玩家命令=") && line.contains("要求 ")) mandated = line.substring(line.indexOf("要求 ") + 3).split("[；;\\s]")[0];
        }
        String action = actions.contains(mandated) ? mandated : null;
        for (String candidate : List.of("ACCEPT_SURRENDER", "ATTACK", "RAID_CORE", "DEFEND", "HOLD")) {
            if (action == null && actions.contains(candidate) && (!candidate.equals("ATTACK") || !targets.isEmpty())) action = candidate;
        }
        if (action == null) action = actions.isEmpty() ? "HOLD" : actions.get(0);
        JsonObject plan = new JsonObject();
        plan.addProperty("action", action);
        JsonArray chosen = new JsonArray();
        if (action.equals("ATTACK") && !targets.isEmpty()) chosen.add(targets.get(0));
        plan.add("targets", chosen);
        // The plan in words, its target told by the distance of its front (aliases are not to be named).
        Matcher front = chosen.isEmpty() ? null
                : Pattern.compile("→" + Pattern.quote(chosen.get(0).getAsString()) + " 距离(\\d+)").matcher(fronts);
        plan.addProperty("bulletin", action + (chosen.isEmpty() ? "" : front.find()
                ? "：目标在" + front.group(1) + "格外的前线" : "：目标已选定") + "。");
        return plan.toString();
    }

    private static String speaker(String value) {
        String upper = value.toUpperCase(java.util.Locale.ROOT);
        if (upper.equals("PLAYER") || upper.equals("HIVE") || upper.equals("MIXED")) return upper;
        return upper.contains("PLAYER") ? "PLAYER" : "HIVE";
    }

    /**
     * A dialogue decision for the prompt's own reply schema (the JSON after "只返回JSON：", or the
     * system prompt's plain four fields when there is none), each field filled from the player's
     * latest line: units and calamities the catalogue lists and the line names, the word next to
     * the line's first number for item, effect, enchantment and other wishes, that number as count
     * or level, three numbers as target_pos, an offered action or meta decision whose name or plain
     * word the line holds, flags whose word it holds, provocation when it insults. The response
     * opens with the words heard: the player's line, else the newest event without its label (in a
     * rewrite, the line to rewrite).
     */
    static String dialogue(String user) {
        String heard = "";
        boolean inEvents = false;
        for (String line : user.split("\n")) {
            String trimmed = line.strip();
            if (trimmed.startsWith("==========") || trimmed.startsWith("【")) inEvents = trimmed.contains("客观事件");
            else if (inEvents && trimmed.startsWith("- ")) heard = trimmed.substring(2).strip();
        }
        if (heard.isEmpty()) {
            String[] lines = user.strip().split("\n");
            heard = lines.length == 0 ? "" : lines[lines.length - 1].strip();
        }
        String said = playerLine(user);
        heard = said.isEmpty() ? heard.replaceFirst("^【[^】]*】", "") : said;
        // A rewrite of the mind's own line answers with that line, for the mod to repair.
        Matcher original = Pattern.compile("原台词：“(.*)”").matcher(user);
        if (original.find()) heard = original.group(1);
        if (heard.codePointCount(0, heard.length()) > 40) {
            heard = heard.substring(0, heard.offsetByCodePoints(0, 40)) + "…";
        }
        String line = said.toLowerCase(Locale.ROOT);
        List<Long> numbers = new ArrayList<>();
        for (Matcher number = Pattern.compile("-?\\d+").matcher(line); number.find(); ) {
            numbers.add(Long.parseLong(number.group()));
        }
        JsonObject decision = new JsonObject();
        for (Map.Entry<String, JsonElement> field : schema(user).entrySet()) {
            String key = field.getKey();
            JsonElement offered = field.getValue();
            switch (key) {
                case "respond" -> decision.addProperty(key, true);
                // Opens with a digest of the line, so two different lines never open alike.
                case "response" -> decision.addProperty(key, heard.isEmpty() ? "我在听。"
                        : String.format("#%06x「%s」", heard.hashCode() & 0xFFFFFF, heard));
                case "memory" -> decision.addProperty(key, holds(line, List.of("remember", "记住")) ? said : "");
                case "action", "meta_decision" -> {
                    String[] options = offered.getAsString().split("\\|");
                    String chosen = List.of(options).contains("NONE") ? "NONE" : options[0];
                    for (String option : options) {
                        if (holds(line, List.of(option.toLowerCase(Locale.ROOT)))
                                || holds(line, PLAIN_WORDS.getOrDefault(option, List.of()))) {
                            chosen = option;
                            break;
                        }
                    }
                    decision.addProperty(key, chosen);
                }
                case "unit", "wish_calamity" -> decision.addProperty(key, catalogued(user, line, key.equals("wish_calamity")));
                case "count", "wish_item_count", "wish_buff_level", "wish_enchant_level" ->
                        decision.addProperty(key, numbers.isEmpty() ? offered.getAsLong() : numbers.get(0));
                case "wish_item", "wish_buff", "wish_enchant_id", "wish_assassinate", "wish_catch_animal" ->
                        decision.addProperty(key, named(line));
                case "target_pos" -> {
                    JsonObject pos = offered.getAsJsonObject().deepCopy();
                    if (numbers.size() >= 3) {
                        pos.addProperty("x", numbers.get(0));
                        pos.addProperty("y", numbers.get(1));
                        pos.addProperty("z", numbers.get(2));
                    }
                    decision.add(key, pos);
                }
                case "provocation" -> decision.addProperty(key, holds(line, INSULTS));
                default -> decision.add(key, offered.isJsonPrimitive() && offered.getAsJsonPrimitive().isBoolean()
                        ? new JsonPrimitive(holds(line, PLAIN_WORDS.getOrDefault(key, List.of()))) : offered);
            }
        }
        return decision.toString();
    }

    // The quoted text of the last player-chat event, else the last "玩家：" turn of the conversation.
    private static String playerLine(String user) {
        int at = user.lastIndexOf(SAID);
        int end = at < 0 ? -1 : user.indexOf('”', at + SAID.length());
        if (end > 0) return user.substring(at + SAID.length(), end).strip();
        String said = "";
        for (String line : user.split("\n")) {
            if (line.startsWith("玩家：")) said = line.substring(3).strip();
        }
        return said;
    }

    // The one-line JSON after the last "只返回JSON：", else the plain fields of the system prompt.
    private static JsonObject schema(String user) {
        int at = user.lastIndexOf("只返回JSON：");
        if (at >= 0) {
            String rest = user.substring(at + "只返回JSON：".length()).strip();
            try {
                return JsonParser.parseString(rest.split("\n", 2)[0]).getAsJsonObject();
            } catch (RuntimeException notJson) {
                // falls through to the plain fields
            }
        }
        return JsonParser.parseString("{\"respond\":true,\"response\":\"\",\"mood\":\"CALM\",\"action\":\"OBSERVE\"}")
                .getAsJsonObject();
    }

    // The catalogue entry (of the asked kind) whose id, path or name the line holds; the longest wins.
    private static String catalogued(String user, String line, boolean calamity) {
        String found = "";
        int longest = 0;
        for (Matcher entry = CATALOG_ENTRY.matcher(user); entry.find(); ) {
            if (entry.group(3).contains("wish_calamity") != calamity) continue;
            String id = entry.group(1);
            for (String name : List.of(id, id.substring(id.indexOf(':') + 1), entry.group(2))) {
                if (name.length() > longest && line.contains(name.toLowerCase(Locale.ROOT))) {
                    found = id;
                    longest = name.length();
                }
            }
        }
        return found;
    }

    // The run of Latin words (joined by _) just before or after the first number, else the last run.
    private static String named(String line) {
        String[] words = line.split("[^a-z0-9_:-]+");
        int number = -1;
        for (int i = 0; i < words.length && number < 0; i++) {
            if (words[i].matches("-?\\d+")) number = i;
        }
        String last = "";
        for (int i = 0; i < words.length; i++) {
            int end = i;
            while (end < words.length && !words[end].isEmpty() && !STOP_WORDS.contains(words[end])
                    && !words[end].matches("-?\\d+")) end++;
            if (end == i) continue;
            last = String.join("_", Arrays.asList(words).subList(i, end));
            if (number >= 0 && (end == number || i == number + 1)) return last;
            i = end;
        }
        return last;
    }

    // Latin words stand alone ("no" is not in "know"); other words match inside the line.
    private static boolean holds(String line, List<String> words) {
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!word.matches("[a-z ]+")) {
                if (line.contains(word)) return true;
            } else if (Pattern.compile("(?<![a-z])" + Pattern.quote(word) + "(?![a-z])").matcher(line).find()) {
                return true;
            }
        }
        return false;
    }

    // Quarter tokens: a CJK code point weighs three, any other one.
    static long tokens(String text) {
        long quarters = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            quarters += script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL ? 3 : 1;
            i += Character.charCount(codePoint);
        }
        return (quarters + 3) / 4;
    }

    private static String cut(String text, int maxTokens) {
        int end = text.length();
        while (end > 0 && tokens(text.substring(0, end)) > maxTokens) {
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end);
    }

    private static String cutBytes(String text, int maxBytes) {
        if (maxBytes <= 0) return "";
        int end = text.length();
        while (end > 0 && text.substring(0, end).getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end);
    }

    private static String text(JsonElement element) {
        return element == null || !element.isJsonPrimitive() ? "" : element.getAsString();
    }

    private static String error(String message, String type) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        detail.addProperty("type", type);
        JsonObject root = new JsonObject();
        root.add("error", detail);
        return root.toString();
    }

    private static String read(InputStream in) throws IOException {
        byte[] bytes = in.readNBytes(MAX_BODY + 1);
        if (bytes.length > MAX_BODY) throw new IllegalArgumentException("request body too large");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
