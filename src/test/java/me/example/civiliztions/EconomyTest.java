/*
 * Scripts sessions for the civilization bank and the upkeep task, with player balances kept by
 * Vault in its config.yml.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EconomyTest extends ConsoleTestBase {

    @Test
    void bankMovesMoneyBetweenPlayersAndTheCivilization() throws Exception {
        // Ann starts with Vault's starting balance of 1000. After depositing 200 she can't deposit
        // 5000, and the bank, holding 200, refuses 500 before paying out 50.
        String out = run("join Ann", "join Bob", "op Ann", "Ann /civ create Rome", "console /civ chose Bob rome",
                "Ann /civ bank balance", "Ann /civ bank deposit 200", "Ann /civ bank deposit 5000", "Ann /civ bank deposit -5",
                "Ann /civ bank deposit abc", "Ann /civ bank deposit", "Bob /civ bank withdraw 50", "Ann /civ bank withdraw 500",
                "Ann /civ bank withdraw 50");
        expect(out, "[Ann] Your civilization's bank balance is: 0.00", "[Ann] You have deposited 200.00 into the civilization bank.",
                "[Ann] You don't have enough money.", "[Ann] The amount must be positive.", "[Ann] Invalid amount.",
                "[Ann] Usage: /civ bank deposit <amount>", "[Bob] Only the leader can withdraw from the civilization bank.",
                "[Ann] The civilization bank does not have enough money.", "[Ann] You have withdrawn 50.00 from the civilization bank.");
        // Ann's saved balance is 1000 − 200 + 50 = 850.
        assertTrue(Files.readString(folder.resolve("plugins/Vault/config.yml")).contains("Ann: 850.0"));
        // A fresh run still shows the bank's 200 − 50 = 150, so the civilization's balance is
        // saved too.
        expect(run("join Ann", "Ann /civ bank balance"), "[Ann] Your civilization's bank balance is: 150.00");
    }

    @Test
    void upkeepChargesClaimsOrTakesThemAway() throws Exception {
        // Ann's claim between the two waits is still refused, so upkeep runs only after the second
        // wait. Rome's empty bank can't pay 100, so Rome loses its land and Ann can claim again,
        // while Sparta pays 100 of its 200.
        String out = run("join Ann", "join Bob", "op Ann", "op Bob", "Ann /civ create Rome", "Ann /civ claim",
                "Bob /civ create Sparta", "tp Bob 32 64 0", "Bob /civ claim", "Bob /civ bank deposit 200", "wait 1727999",
                "Ann /civ claim", "wait 1", "Bob /civ bank balance", "Ann /civ bank balance", "Ann /civ claim");
        expect(out, "[Ann] Your civilization has reached the maximum number of claimed chunks (1)!",
                "[INFO] [Civilizations] Running civilization upkeep task...");
        expect(out, "[WARNING] [Civilizations] Civilization Rome could not pay upkeep of 100.0. All land has been unclaimed.",
                "[Ann] Your civilization could not afford its weekly upkeep of 100.00!", "[Ann] All of your civilization's land has been lost!",
                "[Bob] Your civilization's bank balance is: 100.00", "[Ann] Your civilization's bank balance is: 0.00",
                "[Ann] Chunk claimed for your civilization!");
        // This line is checked on its own, so Sparta's line may come before or after Rome's.
        expect(out, "[INFO] [Civilizations] Civilization Sparta paid 100.0 in upkeep for 1 chunks.");
    }
}
