// The stand-in server's console, written for this plug-in: it does the host's part and no more. It makes the
// server folder, enables the stand-in plug-ins and then the plug-in that plugin.yml names, and reads lines
// that drive the server until "stop" or the end of input; blank lines and lines starting with # are passed
// over. Options: --folder DIR (default run), and --without NAME to leave a stand-in plug-in out.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.origins999.Origins999;

import net.milkbowl.vault.Vault;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private final Server server;

    private Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        List<String> without = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--folder")) folder = new File(args[i + 1]);
            if (args[i].equals("--without")) without.add(args[i + 1]);
        }
        run(folder, without, new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public static void run(File folder, List<String> without, BufferedReader in, PrintStream out) throws Exception {
        Server server = new Server(folder, out);
        Bukkit.setServer(server);
        PluginManager plugins = server.getPluginManager();
        for (Map.Entry<String, JavaPlugin> standIn : standIns().entrySet()) {
            // The plug-ins enabled here get a description holding only a name, so they declare no
            // commands; Bukkit reads each plug-in's plugin.yml and orders enabling by
            // dependencies.
            if (!without.contains(standIn.getKey())) plugins.enablePlugin(standIn.getValue(), Map.of("name", standIn.getKey()));
        }
        try (InputStream description = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            plugins.loadPlugin(new Yaml().load(description));
        }
        Console console = new Console(server);
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank() && !line.startsWith("#")) console.handle(line.stripLeading());
            } catch (IllegalArgumentException e) {
                out.println("[server] " + e.getMessage());
            } catch (RuntimeException e) {
                out.println("[server] error: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
            }
        }
        plugins.disablePlugins();
    }

    /** The stand-in plug-ins, in the order they are enabled, before the plug-in itself. */
    private static Map<String, JavaPlugin> standIns() {
        Map<String, JavaPlugin> standIns = new LinkedHashMap<>();
        standIns.put("Vault", new Vault());
        standIns.put("Origins999", new Origins999());
        return standIns;
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player(words[1]));
            case "op" -> server.op(words[1]);
            case "tp" -> player(words[1]).teleport(new Location(server.getWorlds().get(0),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0));
            case "hit" -> {
                // Only the event is fired; no damage is dealt as on a Bukkit server.
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player(words[1]), player(words[2]));
                server.getPluginManager().callEvent(event);
                server.print("[server] the hit " + (event.isCancelled() ? "is cancelled" : "goes through"));
            }
            case "die" -> {
                Player player = player(words[1]);
                // Only the respawn is fired; a Bukkit server fires PlayerDeathEvent first.
                PlayerRespawnEvent event = new PlayerRespawnEvent(player, server.getWorlds().get(0).getSpawnLocation());
                server.getPluginManager().callEvent(event);
                player.teleport(event.getRespawnLocation());
                server.print("[server] " + player.getName() + " respawns at " + event.getRespawnLocation());
            }
            case "click" -> {
                Player player = player(words[1]);
                if (player.getOpenInventory() == null) throw new IllegalArgumentException(player.getName() + " has no open inventory");
                InventoryClickEvent event = new InventoryClickEvent(player, player.getOpenInventory(), Integer.parseInt(words[2]),
                        words.length > 3 && words[3].equals("right"));
                server.getPluginManager().callEvent(event);
                server.print("[server] the click " + (event.isCancelled() ? "is cancelled" : "goes through"));
            }
            case "tab" -> server.print("[server] " + String.join(", ", server.tabComplete(sender(words[1]), command(line))));
            case "chat" -> {
                // Fired on the console's thread; Bukkit fires this event off the main thread for
                // player chat.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(words[1]), line.split(" ", 3)[2],
                        new LinkedHashSet<>(server.getOnlinePlayers()));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    event.getRecipients().forEach(r -> server.print("[" + r.getName() + "] <" + words[1] + "> " + event.getMessage()));
                }
            }
            case "wait" -> server.getScheduler().advance(Long.parseLong(words[1]));
            default -> {
                if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
                server.dispatchCommand(sender(words[0]), command(line));
            }
        }
    }

    /** The command after the sender's name, without its slash, trailing spaces kept. */
    private static String command(String line) {
        return line.substring(line.indexOf('/') + 1);
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : player(name);
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
