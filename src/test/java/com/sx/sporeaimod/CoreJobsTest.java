/*
 * Runs the hive's core jobs on one hosted server with AI mode on and war strategy enabled, against
 * a local chat-completions server. It covers login binding, chat commands, the war strategy ask,
 * point spending and unit actions. Setup switches AI mode on with the snapshot-then-change token
 * exchange. Tests that alter shared state, such as permission level, active mind or point pools,
 * restore it in finally blocks, because every test uses the same player and world. Inventory
 * helpers scan the player's slots by item registry id.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ChatCompletionsServer;
import standin.HostScript;

/** The hive mind's core jobs and the war strategy tick, in AI mode against the AI stand-in server. */
class CoreJobsTest {
    static ChatCompletionsServer ai;
    static HostScript game;

    @BeforeAll
    static void start() throws Exception {
        ai = ChatCompletionsServer.start(0);
        // The coalesce time is 0, so war events are not held back for coalescing.
        game = new HostScript("AI_PROVIDER_PRESET = \"CUSTOM\"\nAPI_URL = \"http://127.0.0.1:" + ai.port()
                + "/chat/completions\"\nAPI_KEY = \"local\"\nMODEL = \"stand-in\"\n"
                + "ENABLE_WAR_AI_STRATEGY = true\nWAR_AI_EVENT_COALESCE_SECONDS = 0\n");
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.SNAPSHOT, false, null));
        UUID token = AIModePayloads.clientSnapshot().snapshot().token();
        game.send(AIModePayloads.begin(AIModeProtocol.Operation.CHANGE, true, token));
        assertTrue(AIModePayloads.clientSnapshot().snapshot().enabled());
    }

    @AfterAll
    static void stop() {
        game.host.stop();
        ai.stop();
    }

    static ServerLevel overworld() {
        return game.host.server().overworld();
    }

    /**
     * Walks every container slot, skips empty stacks and keeps the stacks whose registry id equals
     * itemId.
     */
    static List<ItemStack> stacks(String itemId) {
        var inventory = game.host.player().getInventory();
        List<ItemStack> found = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                found.add(stack);
            }
        }
        return found;
    }

    static int count(String itemId) {
        // Sums counts across all matching stacks, so an item split over several slots is counted
        // in full.
        return stacks(itemId).stream().mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void loginBindsThePlayerToTheFirstProto() {
        ServerPlayer player = game.host.player();
        HiveWorldData hive = HiveWorldData.get(overworld());
        // getOrCreatePrimaryMindId returns the existing primary here, which login made the
        // player's active mind.
        UUID primary = hive.getOrCreatePrimaryMindId();
        assertEquals(primary, hive.getActiveMind(player.getUUID()));
        Entity proto = MindIdentityManager.findMindEntity(game.host.server(), primary);
        assertEquals("spore:proto", BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType()).toString());
        // The login also handed the guide once.
        assertTrue(hive.getPlayerMemory(player.getUUID()).getBoolean("received_spore_guide"));
    }

    @Test
    void guideChatCommandHandsAnotherBook() {
        int before = count("patchouli:guide_book");
        // Leading spaces, trailing spaces and upper case are tolerated, and the command is not
        // echoed as a player chat line.
        String out = game.run("  !SPORE GUIDE ");
        assertTrue(out.contains("[chat] spore_ai.text.5637468fc88d"), out);
        assertFalse(out.contains("<Player>"), out);
        assertEquals(before + 1, count("patchouli:guide_book"));
    }

    @Test
    void developerTotemCommandPutsTheBoundMindGirlToSleep() {
        ServerPlayer player = game.host.player();
        UUID primary = HiveWorldData.get(overworld()).getActiveMind(player.getUUID());
        UUID girlMind = UUID.randomUUID();
        // A mind girl with her own mind id is placed two blocks away, given affection 120 and
        // bound as the player's active mind, so the totem command acts on her.
        Entity girl = Sporeai.MIND_GIRL.get().create(overworld());
        girl.moveTo(player.getX() + 2, player.getY(), player.getZ(), 0, 0);
        overworld().addFreshEntity(girl);
        MindIdentityManager.setMindId(girl, girlMind);
        HiveWorldData.get(overworld()).setStoredAffection(girlMind, player.getUUID(), 120.0);
        assertTrue(MindIdentityManager.bind(player, girlMind));
        try {
            player.permissionLevel = 0;
            // Level 0 is denied, and at level 4 the bare command prints usage. Doubled spaces and
            // upper case still parse the dormant form.
            assertTrue(game.run("!spore dev totem dormant").contains("[chat] spore_ai.dev_totem.denied"));
            player.permissionLevel = 4;
            assertTrue(game.run("!spore dev totem").contains("[chat] spore_ai.dev_totem.usage"));
            String out = game.run("!spore  dev TOTEM dormant");
            assertTrue(out.contains("[chat] spore_ai.dev_totem.dormant"), out);
            assertFalse(out.contains("<Player>"), out);
            // Going dormant removes the entity, records her mind as dormant and gives a totem
            // whose custom data holds her mind id.
            assertTrue(girl.isRemoved());
            assertTrue(HiveWorldData.get(overworld()).isMindGirlDormant(girlMind));
            ItemStack totem = stacks("spore_ai:hive_totem").getFirst();
            assertEquals(girlMind.toString(), totem.get(DataComponents.CUSTOM_DATA).copyTag().getString("mind_id"));
        } finally {
            player.permissionLevel = 4;
            // Rebinding the primary mind returns the player to the proto for later tests.
            HiveWorldData.get(overworld()).setActiveMind(player.getUUID(), primary);
        }
    }

    @Test
    void offlineRequestTypedAsChatIsOrdinaryChatInAiMode() {
        // In AI mode the offline request syntax has no special meaning: it prints as ordinary chat
        // and starts no item action.
        String out = game.run("request item minecraft:stone 1");
        assertTrue(out.contains("<Player> request item minecraft:stone 1"), out);
        assertFalse(out.contains("spore_ai.action_feedback.kind.item"), out);
    }

    @Test
    void warStrategyTickAsksTheAiServerAndAdoptsItsPlan() throws Exception {
        UUID mine = HiveWorldData.get(overworld()).getOrCreatePrimaryMindId();
        UUID foe = UUID.randomUUID();
        HiveWorldData.get(overworld()).registerMind(foe, "Foe");
        // The two minds are at war: a CONFLICT relation, an open campaign and a core node each
        // (the first proto registered the primary mind's core at login).
        MultiMindWorldData seeded = MultiMindWorldData.get(overworld());
        // Saves the current multi-mind data to a tag and appends a CONFLICT relation, a campaign
        // for the pair and an active foe core node at (60, 64, 0). It then reloads the tag into
        // storage so the server sees a war.
        CompoundTag tag = seeded.save(new CompoundTag(), null);
        CompoundTag relation = pair(mine, foe);
        relation.putString("State", "CONFLICT");
        tag.getList("Relations", Tag.TAG_COMPOUND).add(relation);
        tag.getList("WarCampaigns", Tag.TAG_COMPOUND).add(pair(mine, foe));
        UUID foeNode = UUID.randomUUID();
        CompoundTag node = new CompoundTag();
        node.putUUID("NodeUUID", foeNode);
        node.putUUID("OwnerMind", foe);
        node.putString("Dimension", "minecraft:overworld");
        node.putLong("Pos", new BlockPos(60, 64, 0).asLong());
        node.putUUID("CoreEntity", UUID.randomUUID());
        node.putBoolean("Active", true);
        tag.getList("TerritoryNodes", Tag.TAG_COMPOUND).add(node);
        overworld().getDataStorage().set(MultiMindWorldData.DATA_NAME, MultiMindWorldData.load(tag, null));
        MultiMindWorldData state = MultiMindWorldData.get(overworld());
        assertEquals(1, state.getAllWarCampaigns().size());

        UUID campaign = WarStrategyFactRules.campaignIdFor(mine, foe);
        // Marks where printed output stands now, so only later lines are searched.
        int from = game.printed().length();
        // Ticks up to 200 times, 10 ms apart, until both minds have an adopted plan, giving the
        // requests time to come back.
        for (int i = 0; i < 200 && (state.getWarStrategyPlan(campaign, mine) == null
                || state.getWarStrategyPlan(campaign, foe) == null); i++) {
            game.host.tick(1);
            Thread.sleep(10);
        }
        WarStrategyPlan plan = state.getWarStrategyPlan(campaign, mine);
        assertNotNull(plan, "no plan adopted");
        // Each mind's ask shows up as exactly one WAR_STRATEGY ledger entry.
        assertEquals(List.of(1L, 1L), List.of(warAsks(mine), warAsks(foe)), "one ask per mind");
        // The stand-in attacks the first candidate target when ATTACK is legal: the foe's core node.
        assertEquals(WarStrategyAction.ATTACK, plan.action());
        assertEquals(List.of(foeNode), plan.targetIds());
        assertEquals(WarStrategyTrigger.AUTONOMOUS_EXPIRY, plan.trigger());
        assertEquals(WarStrategyAction.ATTACK, state.getWarStrategyPlan(campaign, foe).action());
        // The provider's bulletin, which tells its plan, is published as the mind's role-play line.
        assertTrue(game.printed().substring(from).contains("] ATTACK："), game.printed().substring(from));
        // The plan is kept: no new ask within the decision interval.
        game.host.tick(40);
        // The sleep lets any ask started too early reach the ledger before the counts are read.
        Thread.sleep(100);
        assertEquals(List.of(1L, 1L), List.of(warAsks(mine), warAsks(foe)));
    }

    static long warAsks(UUID mind) {
        // Counts this mind's ledger entries on the war strategy route.
        return TokenUsageLedger.SERVER.snapshot().stream()
                .filter(entry -> entry.route() == AIRequestRoute.WAR_STRATEGY && mind.equals(entry.mindId())).count();
    }

    @Test
    void combinedPointsComeFromTheMindThenThePlayerAndOverdraftUpToTheAffection() {
        ServerPlayer player = game.host.player();
        HiveWorldData hive = HiveWorldData.get(overworld());
        UUID mind = hive.getActiveMind(player.getUUID());
        int pool = hive.getMindInfectionPoints(mind);
        try {
            // With 10 in the mind pool and 5 for the player, paying 12 takes all 10 from the mind
            // first and then 2 from the player, leaving 0 and 3.
            hive.setMindInfectionPoints(mind, 10);
            hive.setPlayerPoints(player.getUUID(), 5);
            assertTrue(HiveBrain.INSTANCE.tryDeductCombinedPoints(player, 12, false, 0));
            assertEquals(List.of(0, 3), List.of(hive.getMindInfectionPoints(mind), hive.getPlayerPoints(player.getUUID())));
            // A cost of 4 exceeds the 3 left while overdraft is off, so the limit of 100 plays no
            // part.
            assertFalse(HiveBrain.INSTANCE.tryDeductCombinedPoints(player, 4, false, 100));
            // With overdraft on, 14 against the 3 available would leave a debt of 11, over the
            // limit of 10.9. A refused call changes neither pool.
            assertFalse(HiveBrain.INSTANCE.tryDeductCombinedPoints(player, 14, true, 10.9), "debt 11 over a limit of 10");
            assertEquals(List.of(0, 3), List.of(hive.getMindInfectionPoints(mind), hive.getPlayerPoints(player.getUUID())));
            // A cost of 13 leaves a debt of 10, within 10.9: the player pays 3 and the mind pool
            // drops to -10.
            assertTrue(HiveBrain.INSTANCE.tryDeductCombinedPoints(player, 13, true, 10.9));
            assertEquals(List.of(-10, 0), List.of(hive.getMindInfectionPoints(mind), hive.getPlayerPoints(player.getUUID())));
            // An existing debt counts against the limit.
            assertFalse(HiveBrain.INSTANCE.tryDeductCombinedPoints(player, 1, true, 10.0));
            // A zero cost succeeds even while in debt.
            assertTrue(HiveBrain.INSTANCE.tryDeductCombinedPoints(player, 0, false, 0));
        } finally {
            hive.setMindInfectionPoints(mind, pool);
            hive.setPlayerPoints(player.getUUID(), 0);
        }
    }

    @Test
    void brainBreedsPaidUnitsForAnActionAndSendsThemOut() {
        ServerPlayer player = game.host.player();
        HiveWorldData hive = HiveWorldData.get(overworld());
        UUID mind = hive.getActiveMind(player.getUUID());
        int pool = hive.getMindInfectionPoints(mind);
        PlayerRelationship relationship = new PlayerRelationship();
        PlayerTrackingState tracking = new PlayerTrackingState();
        HiveAffection affection = new HiveAffection(0);
        HiveBrain.BrainState brain = HiveBrain.INSTANCE.state(player, mind);
        Vec3 target = player.position().add(30, 0, 0);
        try {
            // A calamity is never bred here; ordinary units only as far as the pool pays, 10 each.
            hive.setMindInfectionPoints(mind, 1_000);
            // The pool stays at 1000 after the sieger request, so no unit was paid for.
            HiveBrain.INSTANCE.executeAction(player, "SCOUT", "", "spore:sieger", 1, 0, relationship, brain,
                    tracking, affection, target);
            assertEquals(1_000, hive.getMindInfectionPoints(mind));
            hive.setMindInfectionPoints(mind, 25);
            // A lower-case action and a bare unit name still resolve. Eight knights are asked for,
            // but 25 points pay for only two at 10 each, leaving 5.
            HiveBrain.INSTANCE.executeAction(player, "scout", "", "knight", 8, 0, relationship, brain, tracking,
                    affection, target);
            assertEquals(5, hive.getMindInfectionPoints(mind));
            // Finds the helper mobs of this mind within 8 blocks of the target block.
            List<Mob> units = overworld().getEntitiesOfClass(Mob.class, new AABB(BlockPos.containing(target)).inflate(8),
                    mob -> mind.equals(MindIdentityManager.getHelperMindId(mob)));
            assertEquals(2, units.size());
            // The nearest free unit scouts the target.
            assertEquals(1, units.stream().filter(mob -> target.equals(mob.getNavigation().getGoal())).count());
            // Retreat calls every unit home to the hive's origin.
            HiveBrain.INSTANCE.executeAction(player, "RETREAT", "", "", 0, 0, relationship, brain, tracking,
                    affection, null);
            // The hive origin is the position stored in the brain state.
            Vec3 origin = new Vec3(brain.protoX, brain.protoY, brain.protoZ);
            assertTrue(units.stream().allMatch(mob -> origin.equals(mob.getNavigation().getGoal())));
            // Discarding the units keeps them out of the counts in later tests.
            units.forEach(Mob::discard);
        } finally {
            hive.setMindInfectionPoints(mind, pool);
        }
    }

    static CompoundTag pair(UUID first, UUID second) {
        // Builds the FirstMind and SecondMind pair that relation and campaign entries share.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("FirstMind", first);
        tag.putUUID("SecondMind", second);
        return tag;
    }
}
