/*
 * Checks the civilization chat toggle. A player outside any civilization can't turn it on and
 * speaks to everyone. A member who turns it on reaches only Rome's members, and turning it again
 * speaks to all.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ChatTest extends ConsoleTestBase {

    @Test
    void civilizationChatReachesOnlyMembersWhileOn() throws Exception {
        String out = run("join Ann", "join Bob", "join Cid", "op Ann", "Ann /civ create Rome", "console /civ chose Bob rome",
                "Cid /civ chat", "chat Cid hello all", "Ann /civ chat", "chat Ann for Rome only", "Ann /civ chat", "chat Ann back again");
        expect(out, "[Cid] You're not currently in any civilization!", "[Ann] <Cid> hello all", "[Bob] <Cid> hello all",
                "[Cid] <Cid> hello all", "[Ann] Civilization chat enabled. Only your civilization members will see your messages.",
                "[Ann] <Ann> for Rome only", "[Bob] <Ann> for Rome only",
                "[Ann] Civilization chat disabled. Everyone can see your messages again.", "[Cid] <Ann> back again");
        // Cid, outside Rome, must not see what Ann said while her toggle was on.
        assertFalse(out.contains("[Cid] <Ann> for Rome only"), out);
    }
}
