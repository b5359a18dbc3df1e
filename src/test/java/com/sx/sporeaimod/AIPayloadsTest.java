/*
 * Sends AI-mode and mind AI profile payloads through a hosted server and reads the replies
 * recorded on the client side. It checks the refusals each exchange gives: a reused change token,
 * a player who is neither operator nor owner, an old profile revision and an unknown mind. The
 * config points at a local address that is never called. Setup writes one provider profile and one
 * request profile for the saves to select. Each test that drops the player's rights restores them
 * in a finally block, because all tests share the same server and player.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import java.nio.file.Files;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The refusals of the AI-mode and mind AI profile exchanges, and the per-mind allowlist, through the stand-in host. */
class AIPayloadsTest {
    static HostScript game;
    static UUID mind;

    @BeforeAll
    static void start() throws Exception {
        // No request is sent: the settings need only a well-formed address.
        String url = "http://127.0.0.1:9/chat/completions";
        game = new HostScript("AI_PROVIDER_PRESET = \"CUSTOM\"\nAPI_URL = \"" + url + "\"\nAPI_KEY = \"local\"\nMODEL = \"stand-in\"\n");
        Files.writeString(MindAIRoutingProfileConfig.file(), "{\"providerProfiles\":{\"standin\":{\"displayName\":\"Stand-in\","
                + "\"provider\":\"CUSTOM\",\"apiUrl\":\"" + url + "\",\"apiKey\":\"local\",\"model\":\"profile-model\"}},"
                + "\"requestProfiles\":{\"short\":{\"displayName\":\"Short\",\"maxOutputTokensCap\":64}}}");
        // The login bound the player to the hive's first proto.
        mind = HiveWorldData.get(game.host.server().overworld()).getActiveMind(game.host.player().getUUID());
        assertNotNull(mind);
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    /**
     * Reads the client's recorded response right after sending, so it relies on the reply arriving
     * within send.
     */
    static AIModeProtocol.Response mode(AIModeProtocol.Operation operation, boolean enable, UUID token) {
        game.send(AIModePayloads.begin(operation, enable, token));
        return AIModePayloads.clientSnapshot();
    }

    @Test
    void aiModeChangeWithASpentTokenIsStaleAndAPlayerNeitherOpNorOwnerIsRefused() {
        var snapshot = mode(AIModeProtocol.Operation.SNAPSHOT, false, null);
        // A fresh snapshot token applies the change once.
        assertEquals(AIModeProtocol.Status.APPLIED, mode(AIModeProtocol.Operation.CHANGE, true, snapshot.snapshot().token()).status());
        // The token is spent: using it again is STALE and changes nothing.
        assertEquals(AIModeProtocol.Status.STALE, mode(AIModeProtocol.Operation.CHANGE, false, snapshot.snapshot().token()).status());
        // AI mode is still on, so the stale request with enable set to false changed nothing.
        assertTrue(AIModeRuntime.enabled(game.host.server()));

        // Neither operator nor the world's owner: refused without a snapshot.
        ServerPlayer player = game.host.player();
        // Clearing the single-player profile removes ownership, and permission level 0 removes
        // operator rights. Both are restored in finally so the other tests keep full rights.
        var owner = game.host.server().getSingleplayerProfile();
        game.host.server().setSingleplayerProfile(null);
        player.permissionLevel = 0;
        try {
            var refused = mode(AIModeProtocol.Operation.SNAPSHOT, false, null);
            assertEquals(AIModeProtocol.Status.FORBIDDEN, refused.status());
            // A refused player gets no snapshot, and so no token to make a change with.
            assertNull(refused.snapshot());
        } finally {
            player.permissionLevel = 4;
            game.host.server().setSingleplayerProfile(owner);
        }
    }

    @Test
    void profileSetWithAnOldRevisionIsStaleAndAnUnknownMindIsNotFound() {
        String id = mind.toString();
        game.send(new MindAIProfilePayloads.RequestMindAIProfilePayload(id));
        // The revision read along with the profile is what a save must echo back.
        long revision = SporeaiClient.ClientData.mindAIProfile(id).revision();
        game.send(new MindAIProfilePayloads.SetMindAIProfilePayload(id, "standin", "short", revision));
        assertTrue(SporeaiClient.ClientData.mindAIProfileResult(id).success());
        // A second save from the same screen still holds the old revision.
        game.send(new MindAIProfilePayloads.SetMindAIProfilePayload(id, "", "", revision));
        // The first save already moved the revision on, so this save is refused as STALE_REVISION
        // and the stored provider profile stays standin.
        var result = SporeaiClient.ClientData.mindAIProfileResult(id);
        assertFalse(result.success());
        assertEquals("STALE_REVISION", result.reasonCode());
        assertEquals("standin", SporeaiClient.ClientData.mindAIProfile(id).providerProfileId());

        String unknown = UUID.randomUUID().toString();
        game.send(new MindAIProfilePayloads.RequestMindAIProfilePayload(unknown));
        // An unknown mind gets a MIND_NOT_FOUND result, and no profile is stored for it.
        assertEquals("MIND_NOT_FOUND", SporeaiClient.ClientData.mindAIProfileResult(unknown).reasonCode());
        assertNull(SporeaiClient.ClientData.mindAIProfile(unknown));
    }

    @Test
    void perMindAllowlistAdmitsThePlayerTheMindsSavedEntryNames() {
        ServerPlayer player = game.host.player();
        // Builds saved access data with one mind entry whose Players list holds this player. It is
        // installed under the data name the server reads.
        CompoundTag admitted = new CompoundTag();
        admitted.putUUID("PlayerUUID", player.getUUID());
        ListTag players = new ListTag();
        players.add(admitted);
        CompoundTag entry = new CompoundTag();
        entry.putUUID("MindUUID", mind);
        entry.put("Players", players);
        ListTag minds = new ListTag();
        minds.add(entry);
        CompoundTag saved = new CompoundTag();
        saved.put("Minds", minds);
        game.host.server().overworld().getDataStorage().set(MindAIAccessWorldData.DATA_NAME, MindAIAccessWorldData.load(saved, null));
        // Neither operator nor owner, and being bound does not count in this mode.
        var owner = game.host.server().getSingleplayerProfile();
        game.host.server().setSingleplayerProfile(null);
        player.permissionLevel = 0;
        // Under PER_MIND_ALLOWLIST the allowlist entry alone must make the profile editable. The
        // finally sets the mode back to HYBRID and restores the player's rights.
        MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(MindAIProfilePermissionMode.PER_MIND_ALLOWLIST);
        try {
            game.send(new MindAIProfilePayloads.RequestMindAIProfilePayload(mind.toString()));
            assertTrue(SporeaiClient.ClientData.mindAIProfile(mind.toString()).editable());
        } finally {
            MultiMindConfig.AI_PROFILE_PERMISSION_MODE.set(MindAIProfilePermissionMode.HYBRID);
            player.permissionLevel = 4;
            game.host.server().setSingleplayerProfile(owner);
        }
    }
}
