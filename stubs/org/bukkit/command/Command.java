// Stand-in for the Minecraft server's API, written for this plug-in: a command of a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
    private final String name;
    private final String usage;
    private final JavaPlugin plugin;
    private TabCompleter tabCompleter;

    public Command(String name, String usage, JavaPlugin plugin) {
        this.name = name;
        this.usage = usage;
        this.plugin = plugin;
    }

    public String getName() { return name; }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Hands the command to its plug-in; when that returns false, the sender gets the usage. */
    public void execute(CommandSender sender, String label, String[] args) {
        // Skips Bukkit's permission check.
        if (!plugin.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // Without a completer the list is empty; Bukkit would offer online player names.
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, label, args);
    }
}
