package com.sx.sporeaimod.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.HostScript;

/** The crank job as the player asks for it in chat, with the Create stand-in loaded. */
class MindCrankJobTest {
    @Test
    void boundMindGirlTurnsTheCrankEachWayUntilToldToStop() {
        HostScript game = new HostScript("");
        try {
            String out = game.run("place create:hand_crank 2 64 0", "summon spore_ai:mind_girl 1 64 1 girl",
                    "interact girl", "帮我摇一下曲柄", "tick 40", "帮我反方向摇一下曲柄", "tick 40", "停下", "tick 40");
            assertTrue(out.contains("spore_ai.action_feedback.mechanical_accepted"), out);
            assertTrue(out.contains("spore_ai.action_feedback.mechanical_stopped"), out);
            // One turn a check (every 20 ticks) while in reach, none after the stop.
            assertEquals(List.of("2 64 0 forward", "2 64 0 forward", "2 64 0 backward", "2 64 0 backward"),
                    Create.HAND_CRANK.get().turns);
        } finally {
            game.host.stop();
        }
    }
}
