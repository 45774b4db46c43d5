// Stand-in for the Vault plug-in, written for this plug-in: when enabled it registers an economy with the
// server's ServicesManager. Its config.yml holds starting-balance, the money of a new account, and each
// player's balance under balances.<name>.
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin implements Economy {
    @Override
    public void onEnable() {
        if (!getConfig().contains("starting-balance")) {
            getConfig().set("starting-balance", 1000.0);
            saveConfig();
        }
        // Registers itself as the economy; the real Vault supplies none and needs another plug-in
        // to register one.
        getServer().getServicesManager().register(Economy.class, this, this);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getConfig().getDouble("balances." + player.getName(), getConfig().getDouble("starting-balance", 0));
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (getBalance(player) < amount) {
            return new EconomyResponse(false, "Insufficient funds");
        }
        return depositPlayer(player, -amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        getConfig().set("balances." + player.getName(), getBalance(player) + amount);
        saveConfig();
        return new EconomyResponse(true, null);
    }
}
