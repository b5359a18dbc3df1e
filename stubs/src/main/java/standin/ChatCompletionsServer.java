// Stand-in for an OpenAI-style chat-completions server (the AI provider, over HTTP): answers POST .../chat/completions on 127.0.0.1 with a reply built from each request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
 * built from the input rows, the connection test gets {"ok":true}, and everything else (the mod's
 * default dialogue prompt) gets a dialogue decision that answers the latest event. Usage is
 * counted from the request text; a system prompt seen before counts as a cache hit.
 */
public final class ChatCompletionsServer {
    private static final int MAX_BODY = 1 << 20;
    private static final Pattern NUMBER = Pattern.compile("(nutrients|startup|threshold)=(-?\\d+)");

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
     */
    private static String war(String user) {
        List<String> actions = List.of();
        List<String> targets = List.of();
        String mandated = "";
        for (String line : user.split("\n")) {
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
        plan.addProperty("bulletin", "菌丝正向前线推进。");
        return plan.toString();
    }

    private static String speaker(String value) {
        String upper = value.toUpperCase(java.util.Locale.ROOT);
        if (upper.equals("PLAYER") || upper.equals("HIVE") || upper.equals("MIXED")) return upper;
        return upper.contains("PLAYER") ? "PLAYER" : "HIVE";
    }

    /**
     * Answers the newest line of the events section of the mod's dialogue prompt, or else the
     * last non-blank line of the prompt.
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
        if (heard.codePointCount(0, heard.length()) > 40) {
            heard = heard.substring(0, heard.offsetByCodePoints(0, 40)) + "…";
        }
        JsonObject decision = new JsonObject();
        decision.addProperty("respond", true);
        decision.addProperty("response", heard.isEmpty() ? "我在听。" : "我听到了：" + heard);
        decision.addProperty("mood", "CALM");
        decision.addProperty("action", "OBSERVE");
        decision.addProperty("meta_decision", "NONE");
        decision.addProperty("provocation", false);
        return decision.toString();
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
