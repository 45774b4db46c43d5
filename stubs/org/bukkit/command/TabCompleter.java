// Stand-in for the Minecraft server's API, written for this plug-in: offers the next word of a command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
