// Stand-in for vazkii.patchouli.api.IComponentRenderContext (Patchouli): what a book page gives a custom component while it is shown.
package vazkii.patchouli.api;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public interface IComponentRenderContext {
    Screen getGui();

    Style getFont();

    int getTextColor();

    void setHoverTooltipComponents(List<Component> tooltip);
}
