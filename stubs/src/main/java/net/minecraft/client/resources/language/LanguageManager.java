// Stand-in for net.minecraft.client.resources.language.LanguageManager (Minecraft): the selected language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
