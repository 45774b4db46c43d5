/*
 * Scripts console sessions for the core civilization commands: help, create and info, membership
 * through invites and console assignment, spawn and respawn, chunk claims, rename, the myciv menu
 * and disband. It also covers what survives a restart and the replies given when Vault or
 * Origins999 is left out.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class CivilizationsTest extends ConsoleTestBase {

    @Test
    void helpCreateAndInfo() throws Exception {
        // Ann is not yet an operator, so her first create is refused, and both a bare /civ and an
        // unknown word print the help. Words after the name become the description. ROME is
        // refused as a duplicate, so names compare without case, and info finds Rome as rome.
        String out = run("join Ann", "Ann /civ create Rome", "op Ann", "Ann /civ", "Ann /civ bogus",
                "Ann /civ create Rome Eternal city", "Ann /civ create ROME", "Ann /civ create St.Ives", "console /civ info", "console /civ info rome");
        expect(out, "[Ann] You don't have permission to use this command!", "[Ann] Civilizations Commands:",
                "[Ann] Civilizations Commands:", "[Ann] /civ <create|chose|setspawn|info|invite|join|leave|spawn|myciv|rename|kick|chat|disband|config|claim|unclaim|ally|unally|bank|group>",
                "[Ann] Civilization Rome has been created!", "[Ann] A civilization with that name already exists!",
                "[Ann] A civilization name can't contain a dot!",
                "[console] - Rome (1/10) - Eternal city", "[console] Civilization: Rome", "[console] Description: Eternal city",
                "[console] Members: 1/10", "[console] Spawn: Not set", "[console] Alliances: None");
    }

    @Test
    void inviteJoinLeaveChooseAndKick() throws Exception {
        // The first kick of Cid succeeds, so the console's spelling choose assigns a player just
        // as chose does. The last line shows Rome back to one member: Bob's create took him out of
        // Rome, and choosing Sparta moved Cid out too.
        String out = run("join Ann", "join Bob", "join Cid", "op Ann", "Bob /civ invite Cid", "Ann /civ create Rome",
                "Bob /civ join", "Ann /civ invite Bob", "Bob /civ join", "Bob /civ kick Ann", "Ann /civ leave", "Bob /civ leave",
                "Bob /civ leave", "console /civ choose Cid rome", "Ann /civ kick Cid", "Ann /civ kick Cid",
                "console /civ chose Bob rome", "console /civ chose Cid rome", "op Bob", "Bob /civ create Sparta",
                "console /civ chose Cid sparta", "Ann /civ myciv");
        expect(out, "[Bob] You must be in a civilization to invite players!",
                "[Bob] You don't have any pending civilization invitations!",
                "[Ann] You have invited Bob to join Rome", "[Bob] You have been invited to join Rome!",
                "[Bob] You have joined civilization Rome", "[Ann] Bob has joined your civilization.",
                "[Bob] Only the leader can kick members!",
                "[Ann] You can't leave your civilization as the leader! Use /civilizations disband instead.",
                "[Bob] You have left Rome", "[Ann] Bob has left your civilization.", "[Bob] You're not currently in any civilization!",
                "[console] Player Cid has been assigned to civilization Rome", "[Cid] You have been assigned to civilization Rome",
                "[Ann] You have kicked Cid from your civilization", "[Cid] You have been kicked from Rome",
                "[Ann] This player is not in your civilization!",
                "  13: Rome [Members: 1, Leader: Ann,  , Click to view members, Right-click to view alliances]");
    }

    @Test
    void inviteExpiresWhenTheInvitedPlayerLogsOut() throws Exception {
        // Bob logs out and back in before accepting, so his invite is gone, while Cid, who stayed
        // online, can still use his.
        String out = run("join Ann", "join Bob", "join Cid", "op Ann", "Ann /civ create Rome", "Ann /civ invite Bob",
                "Ann /civ invite Cid", "quit Bob", "join Bob", "Bob /civ join", "Cid /civ join");
        expect(out, "[Bob] You don't have any pending civilization invitations!", "[Cid] You have joined civilization Rome");
    }

    @Test
    void reloadedLimitFillsNewCivilizations() throws Exception {
        // The first run creates Rome and the plug-in's config.yml with its default member limit of
        // 10.
        run("join Ann", "op Ann", "Ann /civ create Rome");
        Path config = folder.resolve("plugins/Civilizations/config.yml");
        // A snapshot of config.yml after that run, with the limit cut to 1. It is written now and
        // written again partway through the next run.
        String backup = Files.readString(config).replace("max-members-per-civilization: 10", "max-members-per-civilization: 1");
        Files.writeString(config, backup);
        String lines = String.join("\n", "join Ann", "join Bob", "join Cid", "Bob /civ config reload", "Ann /civ config reload",
                "console /civ create Sparta", "console /civ chose Bob sparta", "console /civ chose Cid sparta", "Ann /civ invite Cid",
                "# the backup is put back", "Ann /civ config reload", "console /civ info", "Bob /civ myciv");
        // The override writes the snapshot when the console asks for the marker line, which
        // happens only after Ann's invite has run. So the last reload reads the snapshot rather
        // than whatever the session saved since.
        String out = run(List.of(), new BufferedReader(new StringReader(lines)) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if ("# the backup is put back".equals(line)) Files.writeString(config, backup);
                return line;
            }
        });
        // Sparta, made after the first reload, takes the limit of 1, so Cid is refused. After the
        // last reload, Rome still lists its limit as 10, while Sparta and Bob's place in it are
        // gone.
        expect(out, "[Bob] You don't have permission to use this command!", "[Ann] Configuration reloaded successfully!",
                "[console] Player Bob has been assigned to civilization Sparta",
                "[console] This civilization has reached its maximum member limit (1)!",
                "[Ann] You have invited Cid to join Rome", "[Ann] Configuration reloaded successfully!",
                "[console] - Rome (1/10) - ", "[Bob] You're not currently in any civilization!");
        assertFalse(out.contains("- Sparta"), out);
    }

    @Test
    void spawnRespawnAndNoDamageWithinCivilization() throws Exception {
        // The first hit goes through and Ann respawns at the world spawn, because nobody is in a
        // civilization yet. Bob may use spawn but not setspawn. Ann is moved away before dying, so
        // the respawn line shows she is sent back to the civilization spawn.
        String out = run("join Ann", "join Bob", "op Ann", "hit Ann Bob", "die Ann", "Ann /civ create Rome", "Ann /civ spawn",
                "tp Ann 100 70 -20", "Ann /civ setspawn rome", "console /civ chose Bob rome", "Bob /civ setspawn rome",
                "Bob /civ spawn", "tp Ann 0 64 0", "die Ann", "hit Bob Ann");
        expect(out, "[server] the hit goes through", "[server] Ann respawns at world, 0.0, 64.0, 0.0",
                "[Ann] Your civilization hasn't set a spawn point yet!", "[Ann] Spawn point for Rome has been set at your current location!",
                "[Bob] You don't have permission to use this command!", "[Bob] Teleported to your civilization's spawn point!",
                "[server] Ann respawns at world, 100.0, 70.0, -20.0",
                "[Bob] You can't hurt members of your civilization!", "[server] the hit is cancelled");
    }

    @Test
    void claimsAreLimitedByMembersAndTakenOnce() throws Exception {
        // Everyone starts at 0 64 0, in chunk 0,0. The limit printed for a one-member civilization
        // is 1, so Ann's claim at 16 64 0 (chunk 1,0) is refused. At 15 64 15 she is back in chunk
        // 0,0, since 15 >> 4 is 0, so her unclaim there frees it for Bob.
        String out = run("join Ann", "join Bob", "op Ann", "op Bob", "Ann /civ claim", "Ann /civ create Rome", "Bob /civ create Sparta",
                "Ann /civ claim", "tp Ann 16 64 0", "Ann /civ claim", "Bob /civ claim", "Ann /civ unclaim",
                "tp Ann 15 64 15", "Ann /civ unclaim", "Bob /civ claim");
        expect(out, "[Ann] You must be in a civilization to claim chunks!", "[Ann] Chunk claimed for your civilization!",
                "[Ann] Your civilization has reached the maximum number of claimed chunks (1)!",
                "[Bob] This chunk is already claimed by another civilization!", "[Ann] This chunk is not claimed by your civilization!",
                "[Ann] Chunk unclaimed for your civilization!", "[Bob] Chunk claimed for your civilization!");
    }

    @Test
    void renameMovesMembersAndClaims() throws Exception {
        // Rome's members, claim and pending invite all follow the rename. Cid joins Byzantium, Bob
        // unclaims the chunk claimed under the old name, info counts 3 members, and rome is no
        // longer found.
        String out = run("join Ann", "join Bob", "join Cid", "op Ann", "Ann /civ create Rome", "console /civ chose Bob rome",
                "Ann /civ claim", "Ann /civ invite Cid", "Bob /civ rename Byzantium", "Ann /civ rename Byzant.ium", "Ann /civ rename Byzantium", "Cid /civ join",
                "Bob /civ unclaim", "console /civ info byzantium",
                "console /civ info rome");
        expect(out, "[Bob] Only the leader can rename the civilization!", "[Ann] A civilization name can't contain a dot!",
                "[Ann] Civilization renamed from Rome to Byzantium",
                "[Cid] You have joined civilization Byzantium", "[Bob] Chunk unclaimed for your civilization!",
                "[console] Civilization: Byzantium", "[console] Members: 3/10",
                "[console] Civilization not found!");
    }

    @Test
    void myCivMenuListsLeaderFirstAndDisband() throws Exception {
        // The click on slot 13 opens the members menu before its cancel line prints, with the
        // leader in slot 0 ahead of Bob. Disbanding tells Bob before Ann and leaves no
        // civilization.
        String out = run("join Ann", "join Bob", "op Ann", "Bob /civ myciv", "Ann /civ create Rome", "console /civ chose Bob rome",
                "Bob /civ myciv", "click Bob 13", "click Bob 0", "Bob /civ disband", "Ann /civ disband", "console /civ info");
        expect(out, "[Bob] You're not currently in any civilization!", "[Bob] opens Rome",
                "  13: Rome [Members: 2, Leader: Ann,  , Click to view members, Right-click to view alliances]",
                "[Bob] opens Rome Members", "  0: Ann [Rank: Leader]", "  1: Bob [Rank: Member]",
                "[server] the click is cancelled", "[server] the click is cancelled",
                "[Bob] Only the leader can disband the civilization!", "[Bob] Your civilization Rome has been disbanded!",
                "[Ann] Your civilization Rome has been disbanded.", "[console] No civilizations have been created yet!");
    }

    @Test
    void everythingIsKeptAcrossARestart() throws Exception {
        run("join Ann", "join Bob", "op Ann", "Ann /civ create Rome Eternal city", "console /civ chose Bob rome",
                "tp Ann 100 70 -20", "Ann /civ setspawn rome", "Ann /civ claim");
        // Ann never joins this run, so her name as leader in Bob's menu comes from the server's
        // record of players seen before. The claim and the respawn point also outlast the restart.
        String out = run("join Bob", "console /civ info rome", "Bob /civ myciv", "tp Bob 100 70 -20", "Bob /civ claim", "die Bob");
        expect(out, "[console] Description: Eternal city", "[console] Members: 2/10", "[console] Spawn: world, 100.0, 70.0, -20.0",
                "  13: Rome [Members: 2, Leader: Ann,  , Click to view members, Right-click to view alliances]",
                "[Bob] This chunk is already claimed by another civilization!", "[server] Bob respawns at world, 100.0, 70.0, -20.0");
    }

    @Test
    void bankAndGroupsAreDisabledWithoutVaultAndOrigins() throws Exception {
        // Starts the server without these two plug-ins; both commands must answer with a notice
        // and print no error line.
        String out = runWithout(List.of("Vault", "Origins999"), "join Ann", "op Ann", "Ann /civ create Rome", "Ann /civ bank balance",
                "Ann /civ group info x");
        expect(out, "[Ann] Economy features are disabled because Vault is not installed.",
                "[Ann] This feature is disabled because Origins999 is not installed.");
        assertFalse(out.contains("[server] error"), out);
    }
}
