/*
 * Client screen that shows token usage totals from the latest Snapshot, filtered by a selected
 * mind. initForm sends a request. tick watches TokenUsagePayloads.clientSnapshot for a new reply,
 * resets the scroll and refreshes the mind button label. renderForm rebuilds every text line each
 * frame from the snapshot and the selection, then draws them in a clipped, scrollable area.
 * Buttons refresh the data, open diagnostics for the selected mind, export a web report or go
 * back, and closing clears the shared snapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TokenUsageScreen extends MindResponsiveFormScreen {
  private final Screen parent;
  private MindFormButton refresh;
  /**
   * Cooldown counted down in tick; refresh stays disabled until it reaches 0, which is 40 ticks
   * after each request.
   */
  private int refreshTicks;
  /**
   * Pixel offset into the text list, kept within 0..maxScroll.
   */
  private int scroll;
  /**
   * Set during renderForm from the height of the drawn text; it is 0 until the first render.
   */
  private int maxScroll;
  private Component notice = Component.empty();
  private net.minecraft.client.gui.components.Button mindSelector;
  /**
   * Holds "all", "unattributed" (entries with no mind id) or a UUID in canonical string form.
   */
  private String selectedMind = "all";
  /**
   * Snapshot seen on the previous tick; it is compared by reference, so each new reply object is
   * noticed once.
   */
  private TokenUsagePayloads.Snapshot observedSnapshot;

  public TokenUsageScreen(Screen parent) {
    super(Component.translatable("spore_ai.tokens.title"));
    this.parent = parent;
  }

  /**
   * Parsing and reformatting normalizes the id so it compares equal to UUID.toString in the
   * filters; anything unparsable, including null, falls back to all.
   */
  public TokenUsageScreen(Screen parent, String mindId) {
    this(parent);
    try {
      selectedMind = UUID.fromString(mindId).toString();
    } catch (Exception ignored) {
      selectedMind = "all";
    }
  }

  @Override
  protected int formWidth() {
    return 480;
  }

  @Override
  protected int formHeight() {
    return 390;
  }

  @Override
  protected void initForm() {
    addRenderableWidget(
        new MindFormButton(
            24,
            316,
            432,
            22,
            Component.translatable("spore_ai.diagnostics.title"),
            () -> {
              // For all or unattributed the parse fails, and the diagnostics screen opens with a
              // null mind.
              UUID mind = null;
              try {
                mind = UUID.fromString(selectedMind);
              } catch (IllegalArgumentException ignored) {
              }
              minecraft.setScreen(new ActionDiagnosticScreen(this, mind));
            },
            false));
    refresh =
        addRenderableWidget(
            new MindFormButton(
                24,
                344,
                132,
                24,
                Component.translatable("spore_ai.tokens.refresh"),
                this::request,
                false));
    addRenderableWidget(
        new MindFormButton(
            166, 344, 150, 24, Component.translatable("spore_ai.tokens.web"), this::openWeb, false));
    addRenderableWidget(
        new MindFormButton(
            326, 344, 130, 24, Component.translatable("gui.back"), this::onClose, false));
    mindSelector =
        addRenderableWidget(
            net.minecraft.client.gui.components.Button.builder(
                    text("all"), b -> cycleMind())
                .bounds(24, 60, 432, 20)
                .build());
    // Fetches straight away so the screen fills without pressing refresh.
    request();
  }

  /**
   * Steps through all, then each labelled mind in the order the server sent (sorted ids), then
   * unattributed, and wraps around; with two minds A and B that is all, A, B, unattributed, all. A
   * selection missing from the list gives indexOf -1, so the next choice is all.
   */
  private void cycleMind() {
    var snapshot = TokenUsagePayloads.clientSnapshot();
    // Does nothing without an authorized reply, since there are then no mind labels to cycle
    // through.
    if (snapshot == null || !snapshot.authorized()) return;
    List<String> ids = new java.util.ArrayList<>(List.of("all"));
    snapshot.minds().forEach(m -> ids.add(m.id().toString()));
    ids.add("unattributed");
    selectedMind = ids.get((ids.indexOf(selectedMind) + 1) % ids.size());
    scroll = 0;
    updateMindLabel();
  }

  /**
   * Shows the mind's name plus the first 8 id characters when the snapshot has a label for it, and
   * the raw id otherwise; the text is clipped to 410 px to fit the 432 px button.
   */
  private void updateMindLabel() {
    var snapshot = TokenUsagePayloads.clientSnapshot();
    Component label =
        selectedMind.equals("all")
            ? text("all")
            : selectedMind.equals("unattributed")
                ? text("unattributed")
                : Component.literal(
                    snapshot == null
                        ? selectedMind
                        : snapshot.minds().stream()
                            .filter(m -> m.id().toString().equals(selectedMind))
                            .map(m -> m.name() + " #" + m.id().toString().substring(0, 8))
                            .findFirst()
                            .orElse(selectedMind));
    mindSelector.setMessage(Component.literal(font.plainSubstrByWidth(label.getString(), 410)));
  }

  /**
   * Clears the shared snapshot first, so render shows the notice (loading or offline) instead of
   * stale data.
   */
  private void request() {
    scroll = 0;
    TokenUsagePayloads.clearClientSnapshot();
    if (minecraft == null || minecraft.getConnection() == null) {
      notice = text("offline");
      return;
    }
    notice = text("loading");
    refreshTicks = 40;
    PacketDistributor.sendToServer(
        new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
  }

  @Override
  public void tick() {
    if (refreshTicks > 0) refreshTicks--;
    // Recomputed every tick; refresh is assigned in initForm, so tick relies on initForm having
    // run.
    refresh.active = refreshTicks == 0;
    var snapshot = TokenUsagePayloads.clientSnapshot();
    if (snapshot != observedSnapshot) {
      scroll = 0;
      observedSnapshot = snapshot;
      if (snapshot != null) {
        // Clearing the notice lets the scroll hint take its slot when needed.
        notice = Component.empty();
        updateMindLabel();
      }
    }
  }

  /**
   * Writes a report folder and opens its index.html with the platform URI handler; without an
   * authorized snapshot an empty report is exported. Any exception during export or opening shows
   * export_failed.
   */
  private void openWeb() {
    try {
      var snapshot = TokenUsagePayloads.clientSnapshot();
      Path path =
          TokenUsageWebExport.write(
              minecraft.gameDirectory.toPath(),
              snapshot != null && snapshot.authorized() ? snapshot.entries() : List.of(),
              snapshot != null && snapshot.authorized() ? snapshot.minds() : List.of());
      Util.getPlatform().openUri(path.toUri());
      notice = text("opened");
    } catch (Exception failure) {
      notice = text("export_failed");
    }
  }

  @Override
  protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float tick) {
    g.fill(8, 8, 472, 382, 0xf21a1714);
    g.fill(8, 8, 472, 11, 0xff9e5544);
    g.drawCenteredString(font, title, 240, 24, 0xffe0d1ae);
    MindFormText.wrapped(g, font, text("scope"), 24, 40, 432, 18, 0xffaca985, true, -1, -1);

    var snapshot = TokenUsagePayloads.clientSnapshot();
    List<Component> lines = new java.util.ArrayList<>();
    if (snapshot == null) {
      lines.add(notice);
    } else if (!snapshot.authorized()) {
      lines.add(text("denied"));
    } else {
      // all keeps every entry, unattributed keeps those with no mind id, and otherwise the entry's
      // id string must equal selectedMind.
      var entries =
          snapshot.entries().stream()
              .filter(
                  e ->
                      selectedMind.equals("all")
                          || (e.mindId() == null
                              ? selectedMind.equals("unattributed")
                              : e.mindId().toString().equals(selectedMind)))
              .toList();
      var s = TokenUsageLedger.summarize(entries);
      lines.add(text("totals", number(s.requests()), number(s.total())));
      lines.add(text("split", number(s.input()), number(s.output())));
      // Hit rate is cacheHit over cacheInput as a percentage, so 300 of 1,200 shows 25.0%; a dash
      // appears when cacheInput is 0, avoiding a division by zero.
      lines.add(
          text(
              "cache",
              s.cacheInput() == 0
                  ? "—"
                  : String.format(
                      Locale.ROOT, "%.1f%%", 100.0 * s.cacheHit() / s.cacheInput())));
      lines.add(text("coverage", s.completeRequests(), s.requests()));
      lines.add(text("purposes"));
      TokenUsageLedger.summarizePurposes(entries)
          .forEach(
              (purpose, sum) ->
                  lines.add(
                      text(
                          "route",
                          Component.translatable(
                              "spore_ai.tokens.purpose." + purpose.name()),
                          sum.requests(),
                          number(sum.total()))));
      lines.add(text("routes"));
      // Adds one line per route that has entries, in enum order, and tracks the route with the
      // largest total. Ties keep the earlier route because the comparison is strict, and highest
      // starts at -1 so a route totalling 0 can still be chosen.
      AIRequestRoute top = null;
      long highest = -1;
      for (AIRequestRoute route : AIRequestRoute.values()) {
        var values = entries.stream().filter(e -> e.route() == route).toList();
        if (values.isEmpty()) continue;
        var sum = TokenUsageLedger.summarize(values);
        lines.add(
            text(
                "route",
                Component.translatable("spore_ai.tokens.route." + route.name()),
                sum.requests(),
                number(sum.total())));
        if (sum.total() > highest) {
          highest = sum.total();
          top = route;
        }
      }
      if (top != null)
        lines.add(
            text("largest", Component.translatable("spore_ai.tokens.route." + top.name())));
      if (s.completeRequests() < s.requests()) lines.add(text("missing"));
      // Advice appears when fewer than half of the cache input tokens were hits.
      if (s.cacheInput() > 0 && (double) s.cacheHit() / s.cacheInput() < 0.5)
        lines.add(text("cache_advice"));
      if (s.requests() == 0) lines.add(text("empty"));
    }
    lines.add(text("limits"));

    // Lines start 90 px down, shifted up by scroll; each wrapped line takes 12 px and is clipped
    // to the 86..290 viewport.
    int y = 90 - scroll;
    g.enableScissor(22, 86, 458, 290);
    for (var line : lines) {
      for (var wrapped : font.split(line, 422)) {
        g.drawString(font, wrapped, 28, y, 0xffe2d9c4, false);
        y += 12;
      }
    }
    // y + scroll is where the text would end without scrolling, and content may reach 288 before
    // scrolling is needed; 30 wrapped lines end at 90 + 360 = 450, giving maxScroll 162.
    maxScroll = Math.max(0, y + scroll - 288);
    // Pulls scroll back when the content shrank, for example after a filter change.
    scroll = Math.min(scroll, maxScroll);
    g.disableScissor();
    if (maxScroll > 0) {
      // 41616 is 204 squared, so the thumb is 204 × 204 / (204 + maxScroll) px tall, at least 18;
      // with maxScroll 162 that is 41616 / 366 = 113.
      int thumb = Math.max(18, 41616 / (204 + maxScroll));
      // The thumb top moves from 86 to 86 + 204 − thumb as scroll goes from 0 to maxScroll.
      int top = 86 + (204 - thumb) * scroll / maxScroll;
      g.fill(454, 86, 457, 290, 0xff343b2d);
      g.fill(454, top, 457, top + thumb, 0xff9da96b);
    }
    if (snapshot != null) {
      MindFormText.wrapped(
          g,
          font,
          notice.getString().isEmpty() && maxScroll > 0 ? text("scroll_hint") : notice,
          24,
          294,
          432,
          18,
          0xffb7b891,
          false,
          -1,
          -1);
    }
    renderFormWidgets(g, mouseX, mouseY, tick);
  }

  @Override
  protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
    // Wheel events outside the text viewport are left to other handlers; each notch moves 18 px,
    // clamped to 0..maxScroll.
    if (x < 22 || x > 458 || y < 86 || y > 290) return false;
    scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (vertical * 18)));
    return true;
  }

  /**
   * Groups thousands with commas whatever the player's locale, so 1234567 becomes 1,234,567.
   */
  private static String number(long value) {
    return String.format(Locale.ROOT, "%,d", value);
  }

  private static Component text(String key, Object... args) {
    return Component.translatable("spore_ai.tokens." + key, args);
  }

  @Override
  public void onClose() {
    // Clearing the shared state also forgets the pending id, so a reply arriving after the screen
    // closes is dropped.
    TokenUsagePayloads.clearClientSnapshot();
    minecraft.setScreen(parent);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
