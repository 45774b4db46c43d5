// Stand-in for the Minecraft server's API, written for this plug-in: the server, with its worlds, players,
// operators, plug-ins, services, clock and commands. It keeps the names of players seen before and the
// operators in server.yml in its folder.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface with no join, quit, op, print or server.yml state; here this
 * class runs the server itself.
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = List.of(new World("world"));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final YamlConfiguration state = new YamlConfiguration();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        try {
            if (stateFile().exists()) state.load(stateFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File getFolder() { return folder; }
    public List<World> getWorlds() { return worlds; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    /**
     * Returns a new copy on each call; Bukkit's returns a reused view of the online players.
     */
    public List<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /** Prints a line to the console, without colour codes. */
    public void print(String line) {
        out.println(line.replaceAll("§.", ""));
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public Player getPlayer(String name) {
        // Matches exact names only, ignoring case; Bukkit's getPlayer also takes the closest name
        // starting with the given text.
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = players.get(uuid);
        return online != null ? online : () -> state.getString("players." + uuid);
    }

    public boolean isOp(String name) {
        return state.getStringList("ops").contains(name.toLowerCase());
    }

    public void op(String name) {
        List<String> ops = state.getStringList("ops");
        ops.add(name.toLowerCase());
        state.set("ops", ops);
        saveState();
    }

    /** A player joins at the spawn of the default world, with the UUID an offline-mode server gives the name. */
    public Player join(String name) {
        Player player = new Player(name, worlds.get(0).getSpawnLocation());
        players.put(player.getUniqueId(), player);
        state.set("players." + player.getUniqueId(), name);
        saveState();
        print("[server] " + name + " joined (UUID " + player.getUniqueId() + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        print("[server] " + player.getName() + " left");
    }

    public void registerCommand(Command command, List<String> aliases) {
        commands.put(command.getName().toLowerCase(), command);
        aliases.forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    /** Runs a command line, given without its slash, as the sender typed it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** What the command's tab completer offers for a line typed so far; a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private File stateFile() {
        return new File(folder, "server.yml");
    }

    private void saveState() {
        try {
            state.save(stateFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
