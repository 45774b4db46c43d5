// Stand-in for the Minecraft server's API, written for this plug-in: a player joins the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Carries no join message.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
