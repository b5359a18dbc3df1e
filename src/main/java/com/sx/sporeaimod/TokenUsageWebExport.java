/*
 * Builds a self-contained report folder: the bundled token observatory web assets are copied into
 * a new, uniquely named directory under sporeai-reports in the game directory. The entries are
 * then written as a JSON object assigned to window.SPORE_TOKEN_SNAPSHOT in snapshot.js. The path
 * of index.html is returned for the caller to open.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class TokenUsageWebExport {
  private TokenUsageWebExport() {}

  public static Path write(
      Path gameDirectory,
      List<TokenUsageLedger.Entry> entries,
      List<TokenUsagePayloads.MindLabel> minds)
      throws IOException {
    Path base = gameDirectory.toAbsolutePath().normalize().resolve("sporeai-reports");
    Files.createDirectories(base);
    // Each export gets its own folder with a token- prefix, so earlier reports are kept and never
    // overwritten.
    Path target = Files.createTempDirectory(base, "token-");
    for (String asset :
        List.of(
            "index.html",
            "style.css",
            "parser.js",
            "app.js",
            "brief.js",
            "i18n.js",
            "i18n-data.js")) {
      try (var input =
          TokenUsageWebExport.class.getResourceAsStream(
              "/assets/spore_ai/token_observatory/" + asset)) {
        // A missing classpath asset aborts the export with an IOException, and any files already
        // copied stay in the new folder.
        if (input == null) throw new IOException("Missing analyzer asset");
        Files.copy(input, target.resolve(asset));
      }
    }

    JsonObject root = new JsonObject();
    root.addProperty("schema", "sporeai-token-snapshot-v1");
    root.addProperty("scope", "server-session-last-256");
    JsonArray rows = new JsonArray();
    // At most 256 rows are written, matching the scope label above.
    for (var e : entries.stream().limit(256).toList()) {
      JsonObject row = new JsonObject();
      row.addProperty("time", e.time());
      row.addProperty("route", e.route().name());
      row.addProperty("purpose", e.purpose().name());
      row.addProperty("input", e.input());
      row.addProperty("output", e.output());
      row.addProperty("hit", e.hit());
      row.addProperty("miss", e.miss());
      rows.add(row);
      // Rows without a mind id leave out both mind fields; a mind id with no matching label gets
      // an empty name.
      if (e.mindId() != null) {
        row.addProperty("mindId", e.mindId().toString());
        row.addProperty(
            "mindName",
            minds.stream()
                .filter(m -> m.id().equals(e.mindId()))
                .map(TokenUsagePayloads.MindLabel::name)
                .findFirst()
                .orElse(""));
      }
    }
    root.add("records", rows);
    // The JSON is written in UTF-8 as a script that assigns it to window.SPORE_TOKEN_SNAPSHOT.
    Files.writeString(
        target.resolve("snapshot.js"),
        "window.SPORE_TOKEN_SNAPSHOT=" + new Gson().toJson(root) + ";\n",
        StandardCharsets.UTF_8);
    return target.resolve("index.html");
  }
}
