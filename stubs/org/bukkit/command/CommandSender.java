// Stand-in for the Minecraft server's API, written for this plug-in: whoever types a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    /** An operator and the console have every permission, others none. */
    boolean hasPermission(String permission);

    boolean isOp();
}
