// Stand-in for vazkii.patchouli.api.PatchouliAPI (Patchouli): the API holder; getBookStack makes a guide book stack for a book id.
package vazkii.patchouli.api;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PatchouliAPI {
    /** The book id a guide book stack carries (Patchouli's patchouli:book component). */
    public static final DataComponentType<ResourceLocation> BOOK = new DataComponentType<>("patchouli:book");
    private static final IPatchouliAPI INSTANCE = book -> {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book")));
        stack.set(BOOK, book);
        return stack;
    };

    private PatchouliAPI() {}

    public static IPatchouliAPI get() { return INSTANCE; }

    public interface IPatchouliAPI {
        ItemStack getBookStack(ResourceLocation book);
    }
}
