// Stand-in for the Minecraft server's API, written for this plug-in: a player chats; the message reaches the
// recipients left in the set once every handler has run.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        super(player);
        this.message = message;
        this.recipients = recipients;
    }

    /**
     * No setMessage or format, unlike Bukkit; the text is fixed.
     */
    public String getMessage() { return message; }
    public Set<Player> getRecipients() { return recipients; }
}
