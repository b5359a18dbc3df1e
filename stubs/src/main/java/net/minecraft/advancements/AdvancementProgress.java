// Stand-in for net.minecraft.advancements.AdvancementProgress (Minecraft): which criteria of an advancement a player has done.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress() {}

    public AdvancementProgress(Collection<String> criterionNames) {
        for (String name : criterionNames) criteria.put(name, false);
    }

    /** Makes the tracked criteria those of the advancement, keeping what is already done. */
    public void update(Advancement advancement) {
        criteria.keySet().retainAll(advancement.criteria());
        for (String name : advancement.criteria()) criteria.putIfAbsent(name, false);
    }

    public boolean grantProgress(String name) {
        if (!criteria.containsKey(name) || criteria.get(name)) return false;
        criteria.put(name, true);
        return true;
    }

    public boolean revokeProgress(String name) {
        if (!criteria.containsKey(name) || !criteria.get(name)) return false;
        criteria.put(name, false);
        return true;
    }

    /**
     * Each criterion is its own requirement, so all must be done; Minecraft's requirements can
     * make any one criterion of a group enough.
     */
    public boolean isDone() { return !criteria.isEmpty() && !criteria.containsValue(false); }
    public boolean hasProgress() { return criteria.containsValue(true); }
    public Iterable<String> getCompletedCriteria() { return select(true); }
    public Iterable<String> getRemainingCriteria() { return select(false); }

    private List<String> select(boolean done) {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, value) -> { if (value == done) out.add(name); });
        return out;
    }

    @Override
    public String toString() { return "AdvancementProgress" + criteria; }
}
