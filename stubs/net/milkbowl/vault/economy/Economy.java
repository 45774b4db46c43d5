// Stand-in for Vault's API, written for this plug-in: the economy that Vault hands to plug-ins, one balance
// a player.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Declares only three of Vault's many Economy methods.
 */
public interface Economy {
    double getBalance(OfflinePlayer player);

    /** Takes the amount, or refuses and leaves the balance when it is short. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
