// Stand-in for the game's built-in enchantment data: the vanilla enchantments with their max level, the items they fit (by item id) and the groups that exclude each other, put into the level's data registry.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

final class VanillaEnchantments {
    private static final String ARMOR = "helmet|chestplate|leggings|boots";
    private static final String TOOL = "pickaxe|shovel|axe|hoe";
    private static final String DAMAGEABLE = ARMOR + "|" + TOOL + "|sword|bow|crossbow|trident|mace|fishing_rod|shears|shield|elytra|flint_and_steel";

    /** id, max level, the item id endings it fits, the groups it shares exclusion with. */
    private static final List<String[]> TABLE = List.of(
            row("protection", 4, ARMOR, "protection"), row("fire_protection", 4, ARMOR, "protection"),
            row("blast_protection", 4, ARMOR, "protection"), row("projectile_protection", 4, ARMOR, "protection"),
            row("feather_falling", 4, "boots", ""), row("respiration", 3, "helmet", ""), row("aqua_affinity", 1, "helmet", ""),
            row("thorns", 3, ARMOR, ""), row("depth_strider", 3, "boots", "walker"), row("frost_walker", 2, "boots", "walker"),
            row("soul_speed", 3, "boots", ""), row("swift_sneak", 3, "leggings", ""), row("binding_curse", 1, ARMOR + "|elytra", ""),
            row("sharpness", 5, "sword|axe", "damage"), row("smite", 5, "sword|axe|mace", "damage"),
            row("bane_of_arthropods", 5, "sword|axe|mace", "damage"), row("knockback", 2, "sword", ""),
            row("fire_aspect", 2, "sword|mace", ""), row("looting", 3, "sword", ""), row("sweeping_edge", 3, "sword", ""),
            row("efficiency", 5, TOOL + "|shears", ""), row("silk_touch", 1, TOOL, "drops"), row("fortune", 3, TOOL, "drops"),
            row("unbreaking", 3, DAMAGEABLE, ""), row("mending", 1, DAMAGEABLE, "infinite"),
            row("vanishing_curse", 1, DAMAGEABLE + "|compass", ""), row("power", 5, "bow", ""), row("punch", 2, "bow", ""),
            row("flame", 1, "bow", ""), row("infinity", 1, "bow", "infinite"), row("luck_of_the_sea", 3, "fishing_rod", ""),
            row("lure", 3, "fishing_rod", ""), row("loyalty", 3, "trident", "loyal"), row("impaling", 5, "trident", ""),
            row("riptide", 3, "trident", "loyal|channel"), row("channeling", 1, "trident", "channel"),
            row("multishot", 1, "crossbow", "pierce"), row("quick_charge", 3, "crossbow", ""), row("piercing", 4, "crossbow", "pierce"),
            row("density", 5, "mace", "damage"), row("breach", 4, "mace", "damage"), row("wind_burst", 3, "mace", ""));

    private VanillaEnchantments() {
    }

    private static String[] row(String id, int max, String items, String groups) {
        return new String[] {id, String.valueOf(max), items, groups};
    }

    /** Puts the enchantments into the registry access's enchantment registry (once). */
    static void register(RegistryAccess access) {
        var registry = access.registryOrThrow(Registries.ENCHANTMENT);
        if (registry.containsKey(ResourceLocation.withDefaultNamespace("sharpness"))) {
            return;
        }
        Map<String, Set<Enchantment>> exclusive = new HashMap<>();
        Map<String, Enchantment> byId = new HashMap<>();
        for (String[] row : TABLE) {
            Set<String> items = Set.of(row[2].split("\\|"));
            Set<Enchantment> excludes = new HashSet<>();
            // An item fits when its id path equals one of the row's endings or ends with "_" plus
            // it, so diamond_sword fits "sword"; the game itself decides which items fit through
            // item tags, not through id endings.
            Enchantment enchantment = new Enchantment(Integer.parseInt(row[1]), stack -> {
                String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
                return !stack.isEmpty() && items.stream().anyMatch(end -> path.equals(end) || path.endsWith("_" + end));
            }, excludes);
            exclusive.put(row[0], excludes);
            byId.put(row[0], enchantment);
            registry.register(ResourceLocation.withDefaultNamespace(row[0]), enchantment);
        }
        // Two enchantments exclude each other here when their rows share a group name, such as
        // sharpness and density through "damage"; the game sets these pairs through exclusive-set
        // tags.
        for (String[] row : TABLE) {
            for (String[] other : TABLE) {
                if (row != other && !row[3].isEmpty() && Arrays.stream(row[3].split("\\|")).anyMatch(Set.of(other[3].split("\\|"))::contains)) {
                    exclusive.get(row[0]).add(byId.get(other[0]));
                }
            }
        }
    }
}
