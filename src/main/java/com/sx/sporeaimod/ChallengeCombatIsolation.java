/*
 * Reports whether a hit involves a challenge unit in any role: victim, resolved attacker, or the
 * damage source's causing or direct entity.
 */
package com.sx.sporeaimod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class ChallengeCombatIsolation {
  private ChallengeCombatIsolation() {}
  public static boolean involves(Entity victim, DamageSource damage, Entity resolvedAttacker) {
    return marked(victim) || marked(resolvedAttacker) || damage != null && (marked(damage.getEntity()) || marked(damage.getDirectEntity()));
  }
  private static boolean marked(Entity entity) { return entity != null && ChallengeUnitIdentity.hasMarker(entity.getPersistentData()); }
}
