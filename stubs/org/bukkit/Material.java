// Stand-in for the Minecraft server's API, written for this plug-in: the item types it uses.
package org.bukkit;

/**
 * Bukkit's enum lists every material.
 */
public enum Material {
    PLAYER_HEAD
}
