/*
 * The Spore units (ids of the host mod `spore`) a mind may deploy, each with the combat profile
 * planners weigh: role, tier 1..5, and whether it is fast, ranged, armoured, aquatic or flying.
 * Calamities are deployable too (through the calamity path) and have role CALAMITY. Mind bodies,
 * tumors, wombs and other non-combat Spore entities are not deployable. Ids compare after
 * canonicalizeId.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SporeUnitCatalog {
    public enum Role {
        INFANTRY,
        MELEE,
        SKIRMISHER,
        RANGED,
        SCOUT,
        CASTER,
        CALAMITY
    }

    public record UnitProfile(Role role, int tier, boolean fast, boolean ranged, boolean armored, boolean aquatic,
                              boolean flying) {
    }

    /** The profile of an id that is not in the table. */
    static final UnitProfile UNKNOWN = new UnitProfile(Role.INFANTRY, 1, false, false, false, false, false);

    private static final Map<String, UnitProfile> UNITS = new LinkedHashMap<>();

    static {
        unit("spore:inf_human", Role.INFANTRY, 1, false, false, false);
        unit("spore:knight", Role.MELEE, 3, false, false, true);
        unit("spore:vanguard", Role.MELEE, 3, false, false, false);
        unit("spore:wendigo", Role.SKIRMISHER, 3, true, false, false);
        unit("spore:leaper", Role.SKIRMISHER, 2, true, false, false);
        unit("spore:scamper", Role.SKIRMISHER, 1, true, false, false);
        unit("spore:spitter", Role.RANGED, 2, false, true, false);
        unit("spore:braurei", Role.MELEE, 4, false, false, true);
        unit("spore:vigil", Role.SCOUT, 2, false, true, false);
        unit("spore:delusioner", Role.CASTER, 3, false, true, false);
        unit("spore:inf_evoker", Role.CASTER, 3, false, true, false);
        calamity("spore:sieger", false, true, false, false);
        calamity("spore:howitzer", true, true, false, false);
        calamity("spore:stahl", false, true, false, false);
        calamity("spore:hohlfresser", false, true, false, false);
        calamity("spore:gazenbreacher", false, false, true, false);
        calamity("spore:kraken", false, false, true, false);
        calamity("spore:grakensenker", false, false, true, false);
        calamity("spore:leviathan", false, false, true, false);
        calamity("spore:hindenburg", true, false, false, true);
        calamity("spore:verfall", true, false, false, true);
        calamity("spore:verfalldrache", false, false, false, true);
    }

    private SporeUnitCatalog() {
    }

    /** Trimmed, lower-cased, with spaces and hyphens as underscores: " Inf-Human " gives "inf_human". */
    public static String canonicalizeId(String id) {
        if (id == null) return "";
        return id.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s-]+", "_");
    }

    public static boolean isDeployableUnit(String id) {
        return UNITS.containsKey(canonicalizeId(id));
    }

    public static UnitProfile profile(String id) {
        return UNITS.getOrDefault(canonicalizeId(id), UNKNOWN);
    }

    public static boolean isCalamity(String id) {
        return profile(id).role() == Role.CALAMITY;
    }

    /** Every deployable id, ordinary units first, in table order. */
    public static Collection<String> deployableUnitIds() {
        return Collections.unmodifiableCollection(UNITS.keySet());
    }

    private static void unit(String id, Role role, int tier, boolean fast, boolean ranged, boolean armored) {
        UNITS.put(id, new UnitProfile(role, tier, fast, ranged, armored, false, false));
    }

    private static void calamity(String id, boolean ranged, boolean armored, boolean aquatic, boolean flying) {
        UNITS.put(id, new UnitProfile(Role.CALAMITY, 5, false, ranged, armored, aquatic, flying));
    }
}
