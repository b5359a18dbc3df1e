// Stand-in for Patchouli's book screen: reads a book's entries and page templates from the resources, lists the entries, and shows an entry's pages, building each custom component as Patchouli does.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import vazkii.patchouli.api.ICustomComponent;
import vazkii.patchouli.api.IComponentRenderContext;

public final class GuideBookScreen extends Screen implements IComponentRenderContext {
    /** Where a page's components are drawn from: the left page of a 272x180 book centred in the window. */
    private static final int PAGE_X = 15, PAGE_Y = 12;

    private final String root;
    private final HolderLookup.Provider registries;
    private final List<ICustomComponent> shown = new ArrayList<>();

    public GuideBookScreen(ResourceLocation book, HolderLookup.Provider registries) {
        super(Component.translatable(json("/data/" + book.getNamespace() + "/patchouli_books/" + book.getPath() + "/book.json")
                .get("name").getAsString()));
        this.root = "/assets/" + book.getNamespace() + "/patchouli_books/" + book.getPath() + "/en_us/";
        this.registries = registries;
    }

    /** The landing page: one button an entry. */
    @Override
    protected void init() {
        int y = top() + 30;
        for (Path file : files(root + "entries")) {
            JsonObject entry = json(root + "entries/" + file.getFileName());
            addRenderableWidget(Button.builder(Component.translatable(entry.get("name").getAsString()), b -> open(entry))
                    .pos(left() + PAGE_X, y).size(116, 12).build());
            y += 14;
        }
    }

    /** Shows the entry's pages: each page's template components, custom ones built from their class. */
    private void open(JsonObject entry) {
        clearWidgets();
        shown.clear();
        int page = 0;
        for (JsonElement each : entry.getAsJsonArray("pages")) {
            ResourceLocation type = ResourceLocation.parse(each.getAsJsonObject().get("type").getAsString());
            for (JsonElement component : json(root + "templates/" + type.getPath() + ".json").getAsJsonArray("components")) {
                // Only custom components are built; text, image and the other built-in template
                // components, which Patchouli draws, are skipped here.
                if (!component.getAsJsonObject().get("type").getAsString().equals("custom")) {
                    continue;
                }
                try {
                    ICustomComponent custom = (ICustomComponent) Class.forName(component.getAsJsonObject().get("class").getAsString())
                            .getConstructor().newInstance();
                    // Every component is built at 0, 0, where Patchouli passes the x and y that
                    // the template gives it.
                    custom.build(0, 0, page);
                    // The lookup hands each variable back unchanged, where Patchouli resolves
                    // template variables against the page's JSON.
                    custom.onVariablesAvailable(variable -> variable, registries);
                    custom.onDisplayed(this);
                    shown.add(custom);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot build page component " + component, e);
                }
            }
            page++;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, title.getString(), left() + PAGE_X, top(), 0);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(left() + PAGE_X, top() + PAGE_Y, 0);
        for (ICustomComponent component : shown) {
            component.render(graphics, this, partialTick, mouseX - left() - PAGE_X, mouseY - top() - PAGE_Y);
        }
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (ICustomComponent component : shown) {
            if (component.mouseClicked(this, mouseX - left() - PAGE_X, mouseY - top() - PAGE_Y, button)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int left() {
        return (width - 272) / 2;
    }

    private int top() {
        return (height - 180) / 2;
    }

    @Override public Screen getGui() { return this; }
    /**
     * A fixed empty style and text colour 0 here, where Patchouli gives the book's own font and
     * text colour.
     */
    @Override public Style getFont() { return Style.EMPTY; }
    @Override public int getTextColor() { return 0; }
    /**
     * Tooltips are dropped here; Patchouli shows the ones a component sets.
     */
    @Override public void setHoverTooltipComponents(List<Component> tooltip) { }

    private static JsonObject json(String resource) {
        URL url = GuideBookScreen.class.getResource(resource);
        if (url == null) {
            throw new IllegalArgumentException("no book resource " + resource);
        }
        try (var in = url.openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Path> files(String folder) {
        try (Stream<Path> files = Files.list(Path.of(GuideBookScreen.class.getResource(folder).toURI()))) {
            return files.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
