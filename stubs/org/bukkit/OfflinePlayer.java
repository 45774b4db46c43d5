// Stand-in for the Minecraft server's API, written for this plug-in: a player the server has seen, online or not.
package org.bukkit;

/**
 * Bukkit's declares many more methods.
 */
public interface OfflinePlayer {
    /** Null for a player the server has never seen. */
    String getName();
}
