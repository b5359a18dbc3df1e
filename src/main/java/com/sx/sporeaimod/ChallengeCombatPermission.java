/*
 * Decides whether an attack between two entities, or a damage event, must be cancelled because a
 * challenge unit takes part.
 */
package com.sx.sporeaimod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Challenge isolation: challenge units may only fight the player of their own session. */
public final class ChallengeCombatPermission {
  private ChallengeCombatPermission(){}
  private static boolean marked(Entity entity){return entity!=null&&ChallengeUnitIdentity.hasMarker(entity.getPersistentData());}
  private static boolean participant(Entity unit,Entity target){
    // The player must be the live, living, non-spectating player in the unit's level, and the
    // unit's active combat identity must name that player.
    return target instanceof ServerPlayer player&&player.server.isSameThread()&&player.isAlive()&&!player.isSpectator()&&unit.level()==player.level()&&player.server.getPlayerList().getPlayer(player.getUUID())==player&&ChallengeRecoveryRuntime.activeCombatIdentity(unit,player).filter(id->id.playerId().equals(player.getUUID())).isPresent();
  }
  public static boolean blocks(Entity attacker,Entity victim){
    boolean source=marked(attacker), target=marked(victim);
    if(!source&&!target)return false;
    // Two challenge units are never allowed to fight each other.
    if(source&&target)return true;
    return source?!participant(attacker,victim):!participant(victim,attacker);
  }
  public static boolean blocksDamage(Entity victim,DamageSource damage){
    if(damage==null)return marked(victim);
    // A marked projectile or other direct entity that differs from the causing entity is always
    // blocked.
    if(marked(damage.getDirectEntity())&&damage.getDirectEntity()!=damage.getEntity())return true;
    // Damage with no causing entity, such as a fall, is blocked for a marked victim, because null
    // fails the participant check.
    return blocks(damage.getEntity(),victim);
  }
}
