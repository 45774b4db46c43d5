// Stand-in for the Minecraft server's API, written for this plug-in: the base of a plug-in, with its data folder
// plugins/<name>/ in the server's folder, its config.yml, its bundled resources, its commands and its log.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server before onEnable, with the plug-in's plugin.yml. */
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> description) {
        name = (String) description.get("name");
        dataFolder = new File(getServer().getFolder(), "plugins/" + name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { getServer().print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((commandName, properties) -> {
            // A missing usage is empty here; Bukkit defaults it to a slash and the command's name.
            Command command = new Command(commandName, (String) properties.getOrDefault("usage", ""), this);
            commands.put(commandName, command);
            getServer().registerCommand(command, (List<String>) properties.getOrDefault("aliases", List.of()));
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Server getServer() { return Bukkit.getServer(); }
    /**
     * Declared names only; Bukkit also finds a command by its alias.
     */
    public Command getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // The bundled config.yml is not set as defaults, as Bukkit does, so missing keys fall back
        // only to callers' defaults.
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config.load(file);
        } catch (IOException e) {
            logger.severe("Could not load " + file + ": " + e.getMessage());
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a resource bundled with the plug-in into its data folder. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        // Returns silently; Bukkit logs a warning that the file already exists.
        if (target.exists() && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The resource " + path + " is not bundled with " + name);
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + path + ": " + e.getMessage());
        }
    }
}
