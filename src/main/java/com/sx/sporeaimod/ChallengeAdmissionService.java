/*
 * Admits players to challenge sessions in two steps. prepare validates the player, their active
 * mind and a 48-block area around them, then stores a single-use preview under a random token.
 * confirm consumes that token, repeats the checks and starts the session. Per-server state exists
 * only between server start and stopping. Entry points refuse calls made off the server thread or
 * by a player object that is no longer the live one.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class ChallengeAdmissionService {
    public enum Status { DISABLED, SERVER_FULL, EXITED, NO_ACTIVE_CHALLENGE, CLEANUP_PENDING, READY, STARTED, PLAYER_UNAVAILABLE, NO_SOURCE, SOURCE_UNAVAILABLE, FORBIDDEN, UNSUPPORTED_NATIVE, AREA_HEIGHT, AREA_BORDER, AREA_NOT_LOADED, OUTSIDE_AREA, NO_SAFE_POSITION, INSUFFICIENT_NUTRIENTS, RECOVERY_REQUIRED, BUSY, RATE_LIMITED, STALE, EXPIRED, NOT_FOUND, START_FAILED }
    /**
     * budget is unitCost times maxUnits, and expiresAt is the game time at which the token stops
     * being accepted.
     */
    public record Preview(UUID token, UUID mindId, String mindName, ChallengeArea area, ChallengeWaveSession.Limits limits, int unitCost, int budget, int maxUnits, long expiresAt) {}
    public record Prepared(Status status, Preview preview) {}
    public record Confirmed(Status status, UUID sessionId) {}
    /**
     * CAPACITY caps both the stored previews and the tracked requesters per server; TTL is
     * measured in game-time ticks.
     */
    private static final int CAPACITY=128, TTL=1200;
    /**
     * owner is the exact player object that prepared the preview, so identity checks notice a
     * relog under the same UUID.
     */
    private record Pending(ServerPlayer owner,long created,Preview preview) {}
    private static final class State { final Map<UUID,Pending> pending=new HashMap<>(); final MindActionDiagnosticRequestBudget requests=new MindActionDiagnosticRequestBudget(CAPACITY); }
    /**
     * Weakly keyed by the server object; only the started and stopping handlers add or remove
     * entries.
     */
    private static final Map<MinecraftServer,State> STATES=Collections.synchronizedMap(new WeakHashMap<>());
    private ChallengeAdmissionService() {}
    @SubscribeEvent public static void started(ServerStartedEvent event){STATES.putIfAbsent(event.getServer(),new State());}
    @SubscribeEvent public static void stopping(ServerStoppingEvent event){STATES.remove(event.getServer());}
    /**
     * Drops the previews held by this player object. The rate-limit entry is forgotten only when
     * no other live player holds the UUID, so a duplicate login keeps its budget.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer actor&& actor.server.isSameThread()){var s=STATES.get(actor.server);if(s!=null){s.pending.values().removeIf(p->p.owner()==actor);var live=actor.server.getPlayerList().getPlayer(actor.getUUID());if(live==null||live==actor)s.requests.remove(actor.getUUID());}}}
    /**
     * Also requires registered state, which lets prepare and confirm call STATES.get without a
     * null check.
     */
    private static boolean current(ServerPlayer actor){return actor!=null&&actor.server!=null&&actor.server.isSameThread()&&actor.server.overworld()!=null&&STATES.containsKey(actor.server)&&actor.server.getPlayerList().getPlayer(actor.getUUID())==actor;}
    /**
     * A clock that moved backwards counts as expired; with created at 100, a time of 1299 is still
     * valid and 1300 is expired.
     */
    private static boolean expired(Pending pending,long now){return now<pending.created()||now-pending.created()>=TTL;}
    private static Status authority(ServerPlayer actor,UUID mind){return switch(ChallengeSourceAuthority.check(actor,mind)){case ALLOWED->Status.READY;case PLAYER_UNAVAILABLE->Status.PLAYER_UNAVAILABLE;case NO_SOURCE->Status.NO_SOURCE;case WRONG_SOURCE->Status.STALE;case FORBIDDEN->Status.FORBIDDEN;case SOURCE_UNAVAILABLE->Status.SOURCE_UNAVAILABLE;};}
    /**
     * The vertical span must start at or above the minimum build height and end strictly below the
     * maximum. Only the two opposite horizontal corners at area.y are tested against the world
     * border.
     */
    private static Status areaStatus(ServerPlayer actor,ChallengeArea area){ServerLevel level=actor.serverLevel();if(!area.contains(level.dimension().location().toString(),actor.getX(),actor.getY(),actor.getZ()))return Status.OUTSIDE_AREA;if(area.y()-area.radius()<level.getMinBuildHeight()||area.y()+area.radius()>=level.getMaxBuildHeight())return Status.AREA_HEIGHT;if(!level.getWorldBorder().isWithinBounds(new BlockPos(area.x()-area.radius(),area.y(),area.z()-area.radius()))||!level.getWorldBorder().isWithinBounds(new BlockPos(area.x()+area.radius(),area.y(),area.z()+area.radius())))return Status.AREA_BORDER;return ChallengeAreaRuntime.isLoaded(level,area)?Status.READY:Status.AREA_NOT_LOADED;}
    /**
     * Shared by prepare and confirm, so a confirmation fails if anything changed since the
     * preview. The last check plans one trial wave: an empty plan gives NO_SAFE_POSITION, and a
     * planning exception is logged and returned as START_FAILED.
     */
    private static Status facts(ServerPlayer actor,UUID mind,ChallengeArea area,int budget){if(!HiveConfig.CHALLENGE_ENABLED.get())return Status.DISABLED;Status auth=authority(actor,mind);if(auth!=Status.READY)return auth;if(!ChallengeNativeWaveFactory.available())return Status.UNSUPPORTED_NATIVE;Status place=areaStatus(actor,area);if(place!=Status.READY)return place;if(ChallengeRecoveryRuntime.activeSessionCount(actor.server)>=HiveConfig.CHALLENGE_MAX_ACTIVE.get())return Status.SERVER_FULL;if(!ChallengeRecoveryRuntime.admissionAvailable(actor.server,actor.getUUID(),mind,area))return Status.BUSY;HiveWorldData hive=HiveWorldData.get(actor.server.overworld());if(!hive.challengeExpensesAllowIdentityChange(mind))return Status.RECOVERY_REQUIRED;if(hive.getMindInfectionPoints(mind)<budget)return Status.INSUFFICIENT_NUTRIENTS;try{ChallengeWaveSession.Wave wave=new ChallengeWaveSession.Wave(UUID.randomUUID(),1,4);return ChallengeNativeWaveFactory.plan(actor.serverLevel(),area,wave,budget).isEmpty()?Status.NO_SAFE_POSITION:Status.READY;}catch(RuntimeException failure){LogUtils.getLogger().warn("SporeAI challenge preview planning failed",failure);return Status.START_FAILED;}}
    /**
     * Every call spends rate-limit budget, even one that fails. Older previews by the same player
     * are purged, so each player holds at most one token. Budget is computed as a long: a cost of
     * 5 with 3 waves of 4 units gives a maximum of 12 and a budget of 60, and any budget above
     * Integer.MAX_VALUE is INSUFFICIENT_NUTRIENTS. The mind name has its line breaks replaced and
     * is cut to 128 code points.
     */
    public static Prepared prepare(ServerPlayer actor){if(!current(actor))return new Prepared(Status.PLAYER_UNAVAILABLE,null);if(!LegacyWaveChallengePolicy.acceptsNewSessions())return new Prepared(Status.DISABLED,null);State state=STATES.get(actor.server);long now=actor.server.overworld().getGameTime();if(!state.requests.tryAcquire(actor.getUUID(),now))return new Prepared(Status.RATE_LIMITED,null);state.pending.values().removeIf(p->p.owner().getUUID().equals(actor.getUUID())||expired(p,now)||actor.server.getPlayerList().getPlayer(p.owner().getUUID())!=p.owner());if(now<0||now>Long.MAX_VALUE-TTL)return new Prepared(Status.EXPIRED,null);HiveWorldData hive=HiveWorldData.get(actor.server.overworld());UUID mind=hive.getActiveMind(actor.getUUID());Status auth=authority(actor,mind);if(auth!=Status.READY)return new Prepared(auth,null);var limits=ChallengeWaveSession.Limits.conservative();int price=UnitNutrientCostService.cost("spore:inf_human"),maximum=limits.waves()*limits.unitsPerWave();long budget=(long)price*maximum;if(budget>Integer.MAX_VALUE)return new Prepared(Status.INSUFFICIENT_NUTRIENTS,null);ChallengeArea area;try{BlockPos pos=actor.blockPosition();area=new ChallengeArea(actor.serverLevel().dimension().location().toString(),pos.getX(),pos.getY(),pos.getZ(),48);}catch(IllegalArgumentException invalid){return new Prepared(Status.AREA_BORDER,null);}Status fact=facts(actor,mind,area,(int)budget);if(fact!=Status.READY)return new Prepared(fact,null);if(state.pending.size()>=CAPACITY)return new Prepared(Status.BUSY,null);UUID token;do{token=UUID.randomUUID();}while(state.pending.containsKey(token));String name=hive.getMindName(mind).replace('\n',' ').replace('\r',' ');if(name.codePointCount(0,name.length())>128)name=name.substring(0,name.offsetByCodePoints(0,128));var preview=new Preview(token,mind,name,area,limits,price,(int)budget,maximum,now+TTL);state.pending.put(token,new Pending(actor,now,preview));return new Prepared(Status.READY,preview);}
    /**
     * CLEANUP_PENDING means a session was found but exit reported that its cleanup did not finish.
     */
    public static Status exit(ServerPlayer actor){if(!current(actor))return Status.PLAYER_UNAVAILABLE;if(!ChallengeRecoveryRuntime.hasOwnSession(actor.server,actor.getUUID()))return Status.NO_ACTIVE_CHALLENGE;return ChallengeRecoveryRuntime.exit(actor)?Status.EXITED:Status.CLEANUP_PENDING;}
    /**
     * A token presented by another UUID gets FORBIDDEN and stays stored. Once ownership matches,
     * the token is removed first, so it is single-use even when the result is EXPIRED or STALE. A
     * changed active mind or unit cost gives STALE, and then facts reruns with the stored budget.
     */
    public static Confirmed confirm(ServerPlayer actor,UUID token){if(!current(actor))return new Confirmed(Status.PLAYER_UNAVAILABLE,null);if(!LegacyWaveChallengePolicy.acceptsNewSessions())return new Confirmed(Status.DISABLED,null);State state=STATES.get(actor.server);long now=actor.server.overworld().getGameTime();if(!state.requests.tryAcquire(actor.getUUID(),now))return new Confirmed(Status.RATE_LIMITED,null);Pending pending=state.pending.get(token);if(pending==null)return new Confirmed(Status.NOT_FOUND,null);if(!pending.owner().getUUID().equals(actor.getUUID()))return new Confirmed(Status.FORBIDDEN,null);state.pending.remove(token);if(pending.owner()!=actor||expired(pending,now))return new Confirmed(Status.EXPIRED,null);Preview preview=pending.preview();HiveWorldData hive=HiveWorldData.get(actor.server.overworld());if(!preview.mindId().equals(hive.getActiveMind(actor.getUUID()))||preview.unitCost()!=UnitNutrientCostService.cost("spore:inf_human"))return new Confirmed(Status.STALE,null);Status fact=facts(actor,preview.mindId(),preview.area(),preview.budget());if(fact!=Status.READY)return new Confirmed(fact,null);return ChallengeWaveCoordinator.start(actor,preview.mindId(),preview.area(),preview.limits(),preview.budget(),ChallengeNativeWaveFactory::plan).map(s->new Confirmed(Status.STARTED,s.id())).orElseGet(()->new Confirmed(Status.START_FAILED,null));}
}
