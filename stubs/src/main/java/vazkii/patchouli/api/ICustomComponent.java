// Stand-in for vazkii.patchouli.api.ICustomComponent (Patchouli): a mod-drawn element on a book page.
package vazkii.patchouli.api;

import java.util.function.UnaryOperator;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.HolderLookup;

public interface ICustomComponent {
    void build(int componentX, int componentY, int pageNum);

    void render(GuiGraphics graphics, IComponentRenderContext context, float pticks, int mouseX, int mouseY);

    void onVariablesAvailable(UnaryOperator<IVariable> lookup, HolderLookup.Provider registries);

    default void onDisplayed(IComponentRenderContext context) {
    }

    default boolean mouseClicked(IComponentRenderContext context, double mouseX, double mouseY, int mouseButton) {
        return false;
    }
}
