// Stand-in for the Minecraft server's API, written for this plug-in: a player leaves the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Carries no quit message.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
