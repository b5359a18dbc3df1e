/*
 * Turns dialogue history pages into bounded JSON bytes and back, and moves them as checksummed
 * chunks. A raw page comes from encode(HistoryPage). A summaries or sources page comes from typed,
 * which nests that raw encoding under "coverage" and then runs display on its own output, so every
 * page the sender builds has already passed the receiver's checks. header gives the sender the
 * page's length and SHA-256. An Assembler built from that header takes the chunks in index order,
 * checks the hash once the bytes are all in, and validates the page through display.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** JSON wire format for dialogue history pages, sent as checksummed chunks. */
public final class MindHistoryWire {
  /**
   * Every chunk but the last must be exactly CHUNK bytes, so a 10000-byte page travels as 4096,
   * 4096 and 1808. MAX_PAGE caps every encoded page at 4 MiB.
   */
  public static final int CHUNK = 4096, MAX_PAGE = 4 * 1024 * 1024;
  /**
   * Receiver-side form of one summary row. fence holds the boundary's afterSequence, and display
   * enforces the ranges.
   */
  public record SummaryRow(int level, long fence, long generatedAt, String category, String speaker,
      String text) {}
  /**
   * view is "raw", "summaries" or "sources". done is true only when the coverage phase is "done".
   */
  public record Display(String view, MindDialogueRepository.HistoryPage coverage,
      List<SummaryRow> summaries, List<String> warnings, boolean done) {
    /**
     * List.copyOf makes the two lists unmodifiable copies, so a Display cannot be changed through
     * the caller's lists.
     */
    public Display { summaries = List.copyOf(summaries); warnings = List.copyOf(warnings); }
  }
  /**
   * Copies the page but replaces the phase with "done" or "reading" from the view's own done flag,
   * and swaps in the given entries.
   */
  private static MindDialogueRepository.HistoryPage coverage(MindDialogueRepository.HistoryPage p,
      List<MindDialogueJournal.Entry> entries, boolean done) {
    return new MindDialogueRepository.HistoryPage(done ? "done" : "reading", entries,
        p.scanned(), p.bytes(), p.cutoff(), p.ignoredTailBytes(), p.queue(),
        p.historicalWarnings(), p.coverageIncomplete());
  }
  public static byte[] encode(MindDialogueRepository.SummaryPage p) {
    JsonArray rows = new JsonArray();
    // Same eight-row limit that display enforces on the receiving side.
    if (p.summaries().rows().size() > 8) throw new IllegalArgumentException("summary rows");
    for (MindHistoricalSummaryCatalog.Row row : p.summaries().rows()) {
      MindSummaryHierarchy.HistoryRow s = row.summary(); JsonObject j = new JsonObject();
      j.addProperty("level", s.level()); j.addProperty("fence", row.boundary().afterSequence());
      j.addProperty("at", s.metadata().generatedAt());
      j.addProperty("category", s.claim().category()); j.addProperty("speaker", s.claim().speaker());
      j.addProperty("text", s.claim().text()); rows.add(j);
    }
    // Gives an empty entry list, because display rejects a summaries view whose coverage carries
    // journal entries.
    return typed("summaries", coverage(p.coverage(), List.of(), p.summaries().done()),
        rows, p.summaries().warnings());
  }
  /**
   * A sources page carries the original entries in its coverage, and has no summary rows or
   * warnings.
   */
  public static byte[] encode(MindDialogueRepository.SourcePage p) {
    return typed("sources", coverage(p.coverage(), p.originals().entries(), p.originals().done()),
        new JsonArray(), List.of());
  }
  private static byte[] typed(String view, MindDialogueRepository.HistoryPage p, JsonArray rows,
      List<String> warnings) {
    JsonObject j = new JsonObject(); j.addProperty("view", view);
    // Re-parses the raw page encoding so that coverage is nested as an object rather than as a
    // string, and display can decode it with the raw-page rules.
    j.add("coverage", JsonParser.parseString(text(encode(p))));
    j.add("summaries", rows); JsonArray w = new JsonArray(); warnings.forEach(w::add); j.add("warnings", w);
    byte[] data = j.toString().getBytes(StandardCharsets.UTF_8);
    // Checked again because the wrapper adds rows and warnings on top of the nested coverage.
    if (data.length > MAX_PAGE) throw new IllegalArgumentException("typed page size");
    // Round-trip check: the encoded page must pass the receiver's validation.
    display(data); return data;
  }
  /**
   * A page without a "view" key is taken as a raw HistoryPage. Any other page must have exactly
   * the four typed keys.
   */
  private static Display display(byte[] bytes) {
    JsonObject j = JsonParser.parseString(text(bytes)).getAsJsonObject();
    if (!j.has("view")) {
      MindDialogueRepository.HistoryPage raw = decode(bytes);
      return new Display("raw", raw, List.of(), List.of(), raw.phase().equals("done"));
    }
    if (!j.keySet().equals(Set.of("view", "coverage", "summaries", "warnings")))
      throw new IllegalArgumentException("typed page fields");
    String view = j.get("view").getAsString();
    if (!Set.of("summaries", "sources").contains(view)) throw new IllegalArgumentException("page view");
    // Re-serializes the coverage so that decode's phase, row and text bounds apply to it as well.
    MindDialogueRepository.HistoryPage p = decode(j.get("coverage").toString().getBytes(StandardCharsets.UTF_8));
    ArrayList<SummaryRow> rows = new ArrayList<>(); ArrayList<String> warnings = new ArrayList<>();
    // encode(SummaryPage) does not cap warnings, so its round trip in typed throws for a page with
    // more than three.
    if (j.getAsJsonArray("summaries").size() > 8 || j.getAsJsonArray("warnings").size() > 3)
      throw new IllegalArgumentException("typed page bounds");
    for (JsonElement v : j.getAsJsonArray("summaries")) {
      JsonObject r = v.getAsJsonObject();
      SummaryRow s = new SummaryRow(r.get("level").getAsInt(), r.get("fence").getAsLong(),
          r.get("at").getAsLong(), r.get("category").getAsString(),
          r.get("speaker").getAsString(), r.get("text").getAsString());
      // Level must be 1 to 8, fence and time must not be negative, category and speaker must come
      // from fixed sets, and text may be at most 512 UTF-8 bytes.
      if (s.level() < 1 || s.level() > 8 || s.fence() < 0 || s.generatedAt() < 0
          || !Set.of("facts","promises","open","uncertain").contains(s.category())
          || !Set.of("PLAYER","HIVE","MIXED").contains(s.speaker())
          || s.text().getBytes(StandardCharsets.UTF_8).length > 512)
        throw new IllegalArgumentException("summary row");
      rows.add(s);
    }
    for (JsonElement w : j.getAsJsonArray("warnings")) {
      String code = w.getAsString();
      if (!Set.of("SUMMARY_MERGE_INVALID","SUMMARY_SCOPE_INVALID","SUMMARY_EXPORT_LIMIT").contains(code))
        throw new IllegalArgumentException("summary warning");
      warnings.add(code);
    }
    // Each typed view may fill only its own part: summaries means no entries, and sources means no
    // rows.
    if ((view.equals("sources") && !rows.isEmpty()) || (view.equals("summaries") && !p.entries().isEmpty()))
      throw new IllegalArgumentException("mixed page types");
    return new Display(view, p, rows, warnings, p.phase().equals("done"));
  }
  /**
   * Runs the result through parseQuery, so a malformed date fails here at build time rather than
   * at the receiver.
   */
  public static String query(String keyword, String from, String to) {
    JsonObject j = new JsonObject(); j.addProperty("keyword", keyword); j.addProperty("from", from);
    j.addProperty("to", to); String text = j.toString(); parseQuery(text); return text;
  }
  public static MindDialogueHistory.Query parseQuery(String text) {
    // A null or over-1024-byte query is rejected before any parsing starts.
    if (text == null || text.getBytes(StandardCharsets.UTF_8).length > 1024)
      throw new IllegalArgumentException("query size");
    try (JsonReader r = new JsonReader(new StringReader(text))) {
      // Strict mode rejects relaxed syntax such as unquoted names or single quotes.
      r.setLenient(false); r.beginObject();
      HashMap<String, String> fields = new HashMap<>();
      while (r.hasNext()) {
        String key = r.nextName();
        // Rejects unknown keys, a key seen twice, and values that are not strings, such as numbers
        // or null.
        if (!Set.of("keyword","from","to").contains(key) || fields.containsKey(key)
            || r.peek() != JsonToken.STRING) throw new IllegalArgumentException("query fields");
        fields.put(key, r.nextString());
      }
      // END_DOCUMENT rules out trailing content after the object. A size of 3 means all three keys
      // were present.
      r.endObject(); if (r.peek() != JsonToken.END_DOCUMENT || fields.size() != 3)
        throw new IllegalArgumentException("query shape");
      return new MindDialogueHistory.Query(fields.get("keyword"), day(fields.get("from"), false),
          day(fields.get("to"), true));
    } catch (IOException | IllegalStateException | DateTimeException e) {
      throw new IllegalArgumentException("invalid query", e);
    }
  }
  public static String text(byte[] bytes) {
    try {
      // REPORT makes malformed bytes throw instead of being replaced silently, so corrupted input
      // never parses as valid JSON.
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException e) { throw new IllegalArgumentException("invalid UTF-8", e); }
  }
  /** Start (or last millisecond, if {@code end}) of the UTC day; -1 for a blank value. */
  private static long day(String value, boolean end) {
    // A blank bound becomes -1.
    value = value.strip(); if (value.isEmpty()) return -1;
    // The pattern admits only the plain digit form before LocalDate.parse sees the value.
    if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IllegalArgumentException("date format");
    LocalDate d = LocalDate.parse(value);
    // For a day starting at millisecond S, the end bound is S + 86,400,000 − 1 = S + 86,399,999.
    return end ? d.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1
        : d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  public static byte[] encode(MindDialogueRepository.HistoryPage page) {
    // Same phase set and eight-entry limit that decode checks on the way in.
    if (!Set.of("capturing","reading","done").contains(page.phase()) || page.entries().size() > 8)
      throw new IllegalArgumentException("history page");
    JsonObject j = new JsonObject();
    j.addProperty("phase", page.phase()); j.addProperty("scanned", page.scanned());
    j.addProperty("bytes", page.bytes()); j.addProperty("cutoff", page.cutoff());
    // From the queue status, only pending and omitted are sent.
    j.addProperty("tail", page.ignoredTailBytes()); j.addProperty("pending", page.queue().pending());
    j.addProperty("omitted", page.queue().omitted());
    j.addProperty("historicalWarnings", page.historicalWarnings());
    j.addProperty("coverageIncomplete", page.coverageIncomplete());
    JsonArray rows = new JsonArray();
    for (MindDialogueJournal.Entry e : page.entries()) {
      // A null text is rejected along with text over 64 KiB, matching decode's bound.
      if (e.text() == null || e.text().getBytes(StandardCharsets.UTF_8).length > 65536) throw new IllegalArgumentException("history text size");
      JsonObject row = new JsonObject();
      row.addProperty("id", e.id().toString()); row.addProperty("seq", e.sequence());
      row.addProperty("at", e.epochMillis()); row.addProperty("revision", e.personalityRevision());
      row.addProperty("kind", e.kind().name()); row.addProperty("text", e.text()); rows.add(row);
    }
    j.add("rows", rows); byte[] bytes = j.toString().getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_PAGE) throw new IllegalArgumentException("history page size"); return bytes;
  }

  private static MindDialogueRepository.HistoryPage decode(byte[] bytes) {
    JsonObject j = JsonParser.parseString(text(bytes)).getAsJsonObject();
    String phase = j.get("phase").getAsString();
    if (!Set.of("capturing","reading","done").contains(phase) || j.getAsJsonArray("rows").size() > 8)
      throw new IllegalArgumentException("history page");
    ArrayList<MindDialogueJournal.Entry> rows = new ArrayList<>();
    for (JsonElement v : j.getAsJsonArray("rows")) {
      JsonObject r = v.getAsJsonObject(); String text = r.get("text").getAsString();
      if (text.getBytes(StandardCharsets.UTF_8).length > 65536) throw new IllegalArgumentException("history text size");
      rows.add(new MindDialogueJournal.Entry(UUID.fromString(r.get("id").getAsString()),
          r.get("seq").getAsLong(), r.get("at").getAsLong(), r.get("revision").getAsLong(),
          MindDialogueJournal.Kind.valueOf(r.get("kind").getAsString()), text));
    }
    // Queue fields that are not on the wire come back as 0 or false. A missing historicalWarnings
    // reads as 0, and a missing coverageIncomplete reads as true.
    return new MindDialogueRepository.HistoryPage(phase, rows, j.get("scanned").getAsLong(),
        j.get("bytes").getAsLong(), j.get("cutoff").getAsLong(), j.get("tail").getAsLong(),
        new MindDialogueWriteQueue.Status(j.get("pending").getAsInt(), 0L, 0L, j.get("omitted").getAsLong(), false, false),
        j.has("historicalWarnings") ? j.get("historicalWarnings").getAsInt() : 0,
        !j.has("coverageIncomplete") || j.get("coverageIncomplete").getAsBoolean());
  }
  /**
   * Lower-case 64-character hex, the form the Assembler's hash check requires.
   */
  private static String hash(byte[] bytes) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); } }
  /**
   * The sender sends this header first, then the page in CHUNK-sized pieces.
   */
  public static String header(byte[] bytes) { if (bytes.length < 1 || bytes.length > MAX_PAGE) throw new IllegalArgumentException("page size"); JsonObject j=new JsonObject(); j.addProperty("length", bytes.length); j.addProperty("sha", hash(bytes)); return j.toString(); }
  /** Reassembles a page from in-order chunks and checks its length and SHA-256. */
  public static final class Assembler {
    /**
     * next is the index of the chunk expected next. failed stays set once an error happens. page
     * is set only after the whole page checks out.
     */
    private final int length; private final String sha; private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); private int next; private boolean failed; private Display page;
    /**
     * length must be a JSON number written as 1 to 8 digits with no leading zero, which rules out
     * signs, fractions and exponents before the MAX_PAGE check. sha must be 64 lower-case hex
     * characters.
     */
    public Assembler(String header) { if (header == null || header.getBytes(StandardCharsets.UTF_8).length > 512) throw new IllegalArgumentException("header size"); JsonObject j = JsonParser.parseString(header).getAsJsonObject(); if (!j.keySet().equals(Set.of("length","sha")) || !j.get("length").getAsJsonPrimitive().isNumber() || !j.get("length").getAsString().matches("[1-9][0-9]{0,7}")) throw new IllegalArgumentException("header shape"); long n = j.get("length").getAsLong(); if (n < 1 || n > MAX_PAGE) throw new IllegalArgumentException("page size"); length=(int)n; sha=j.get("sha").getAsString(); if (!sha.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("hash"); }
    /**
     * A chunk is taken only at index next and only at size min(CHUNK, remaining). Once the page is
     * complete, a hash mismatch or a display failure throws. Any error also marks the Assembler
     * failed and drops the buffered bytes, so from then on every call throws and the transfer
     * needs a new Assembler.
     */
    public void accept(int index, byte[] chunk) { try { if (failed || page != null || index != next || chunk.length < 1 || chunk.length > CHUNK || chunk.length != Math.min(CHUNK, length - bytes.size())) throw new IllegalArgumentException("history chunk"); bytes.writeBytes(chunk); next++; if (bytes.size() == length) { byte[] all=bytes.toByteArray(); if (!MindHistoryWire.hash(all).equals(sha)) throw new IllegalArgumentException("history checksum"); page=MindHistoryWire.display(all); bytes.reset(); } } catch (RuntimeException e) { failed=true; bytes.reset(); throw e; } }
    /**
     * The buffer is reset once the page is complete, so received then reports the header length.
     */
    public int received(){ return complete() ? length : bytes.size(); } public int next(){ return next; } public boolean complete(){ return !failed && page != null; }
    public MindDialogueRepository.HistoryPage page(){ return display().coverage(); }
    /**
     * Throws until every chunk has arrived and the page has passed validation.
     */
    public Display display(){ if (!complete()) throw new IllegalStateException("history incomplete"); return page; }
  }
}
