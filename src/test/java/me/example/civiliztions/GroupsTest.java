/*
 * Scripts sessions for origin groups, which gather the players who chose an origin in Origins999.
 * It covers creating them, their spawn, tab completion, damage between members, and keeping them
 * across restarts with friendly fire read from the config.
 */
package me.example.civiliztions;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GroupsTest extends ConsoleTestBase {

    /** Ann and Bob chose Elf, Cid chose Dwarf; nobody chose Human. */
    @BeforeEach
    void chooseOrigins() throws Exception {
        // Written before the server starts, so Origins999 reads these choices; the keys must be
        // the UUIDs the server gives Ann, Bob and Cid when they join.
        Path file = folder.resolve("plugins/Origins999/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "origins: [Elf, Dwarf, Human]\nplayers:\n"
                + "  797bad90-405a-3b0c-bc6e-c386fcab7958: Elf\n"
                + "  faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b: Elf\n"
                + "  2974bc93-e9be-3fc9-8978-b5f9f9d78fef: Dwarf\n");
    }

    @Test
    void groupsFormFromOriginsAndSpawnTheirMembers() throws Exception {
        // Origin and group names match without case, so elf finds Elf and WOODS clashes with
        // Woods. Cid chose Dwarf, so he can't set the Woods spawn. Bob rejoins after Ann sets it
        // and is sent there; Ann can't hit Bob, a fellow Elf, but can hit Cid.
        String out = run("join Ann", "join Bob", "join Cid", "op Ann", "op Cid", "console /civ group create elf Woods",
                "console /civ group create Orc Horde", "console /civ group create Dwarf WOODS", "console /civ group create Dwarf St.Ives",
                "console /civ group create Human Town",
                "Cid /civ group setspawn woods", "tp Ann 50 70 50", "Ann /civ group setspawn Woods", "console /civ group info woods",
                "quit Bob", "join Bob", "hit Ann Bob", "hit Ann Cid");
        expect(out, "[console] Group 'Woods' created successfully with players of origin 'Elf'.", "[console] Members: 2",
                "[console] Origin 'Orc' not found or supported.", "[console] A group with the name 'WOODS' already exists.",
                "[console] A group name can't contain a dot!",
                "[console] No players found with the origin 'Human' to form a group.", "[Cid] You are not a member of group 'woods'.",
                "[Ann] Spawn point for group 'Woods' set to your current location.", "[console] Group: woods", "[console] Origin: Elf",
                "[console] Members: 2", "[console] Spawn: world, 50.0, 70.0, 50.0", "[Bob] Teleported to your group's spawn point: woods",
                "[Ann] You can't hurt members of your group!", "[server] the hit is cancelled", "[server] the hit goes through");
    }

    @Test
    void tabCompletesGroupCommands() throws Exception {
        // A trailing space starts a new word, so each line asks for the next argument under both
        // /civ and /civilizations. The answers are subcommands, then origins in config order, then
        // group names in lower case.
        String out = run("join Ann", "console /civ group create Elf Woods", "tab Ann /civ group ", "tab Ann /civilizations group create ",
                "tab Ann /civ group info ");
        expect(out, "[server] create, setspawn, info", "[server] Elf, Dwarf, Human", "[server] woods");
    }

    @Test
    void groupsAreKeptAndFriendlyFireFollowsTheConfig() throws Exception {
        run("join Ann", "op Ann", "console /civ group create Elf Woods", "tp Ann 50 70 50", "Ann /civ group setspawn woods");
        Path config = folder.resolve("plugins/Civilizations/config.yml");
        String out = run("join Ann", "join Bob", "console /civ group info woods", "hit Ann Bob");
        // Edited after the second run has stopped, so the third run starts with friendly fire on.
        Files.writeString(config, Files.readString(config).replace("friendly-fire: false", "friendly-fire: true"));
        expect(out, "[console] Spawn: world, 50.0, 70.0, 50.0", "[server] the hit is cancelled");
        expect(run("join Ann", "join Bob", "console /civ config reload", "hit Ann Bob"), "[console] Configuration reloaded successfully!",
                "[server] the hit goes through");
    }
}
