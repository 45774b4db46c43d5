// Stand-in for the Minecraft server's API, written for this plug-in: an online player. What the player is
// told, and the inventories the player opens, are printed on the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements Entity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private Location location;
    private Inventory openInventory;

    public Player(String name, Location location) {
        this.name = name;
        // The UUID an offline-mode server gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location; }
    public Inventory getOpenInventory() { return openInventory; }

    public boolean teleport(Location location) {
        // No PlayerTeleportEvent is fired, unlike Bukkit.
        this.location = location;
        return true;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return Bukkit.getServer().isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status; Bukkit goes by each permission's default, so some
        // hold for everyone and some not even for operators.
        return isOp();
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        Bukkit.getServer().print("[" + name + "] opens " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                Bukkit.getServer().print("  " + slot + ": " + item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore());
            }
        }
    }
}
