/*
 * Runs a server plugin that keeps civilizations and origin-based groups. A civilization is a named
 * player team with a leader, a bank, a spawn, claimed chunks and alliances, and all of this sits
 * in in-memory maps keyed by lower-cased name or by player UUID. Commands come in through
 * onCommand, which dispatches on the first argument to a handler method; each handler checks the
 * sender, changes the maps and the Civilization objects together, and most then write the whole
 * state back to config.yml through saveConfiguration. Event handlers read the same maps to choose
 * respawn and join locations, filter chat, drive the civilization menu and block damage between
 * teammates, allies and group members. Groups are stored separately in groups.yml, and an optional
 * repeating task charges chunk upkeep from civilization banks through Vault.
 */
package me.example.civiliztions;

import com.origins999.Data;
import com.origins999.Origins;
import com.origins999.Origins999;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin and its own event listener, so every handler shares the maps below
 * directly. The code keeps two views of membership in step: playerCivilizations maps each player
 * to one civilization key, and each Civilization keeps its own member set. Handlers that add or
 * remove a player update both, and member counts for limits are taken from playerCivilizations.
 */
public class CivilizationsPlugin extends JavaPlugin implements Listener {

    /**
     * Stays null when the Origins999 plugin is not installed; the group command, the join teleport
     * and the tab completer all depend on it being set.
     */
    private Origins999 origins999Plugin;

    /**
     * Keyed by the lower-cased civilization name, while the Civilization object keeps the name as
     * typed. For example, "/civ create Rome" stores the entry under "rome" and getName returns
     * "Rome".
     */
    private final Map<String, Civilization> civilizations = new HashMap<>();
    /**
     * Maps each player to the lower-cased key of their civilization, so a player can be in at most
     * one civilization. Handlers that move players keep this in step with the Civilization member
     * sets.
     */
    private final Map<UUID, String> playerCivilizations = new HashMap<>();
    /**
     * Maps an invited player to the key of the civilization that invited them. There is only one
     * slot per player, so a newer invite replaces an older one. The entry is removed on join, on a
     * failed join and on logout.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>();
    /**
     * True means the player's chat goes only to their own civilization. A missing entry counts as
     * off. These values are never written to a file, so they reset when the plugin restarts.
     */
    private final Map<UUID, Boolean> chatVisibility = new HashMap<>();
    /**
     * Claimed chunks per civilization key. The claim limit, the upkeep charge and the saved
     * "claimed-chunks" section are all derived from these sets.
     */
    private final Map<String, Set<Chunk>> claimedChunks = new HashMap<>();
    /**
     * Keyed by the civilization that receives the invite, with the senders as values. For example,
     * if rome invites carthage, the map holds "carthage" -> {"rome"}, and carthage's leader
     * accepts by running "/civ ally rome".
     */
    private final Map<String, Set<String>> allianceInvites = new HashMap<>();
    /**
     * Allied civilization keys per civilization. The ally and unally commands always write both
     * sides, so A listing B goes with B listing A.
     */
    private final Map<String, Set<String>> alliances = new HashMap<>();
    /**
     * Groups keyed by lower-cased group name; the values come from groups.yml or from "/civ group
     * create".
     */
    private final Map<String, GroupData> groups = new HashMap<>();
    /**
     * Group spawn points under the same lower-cased keys as groups. A group may have no entry
     * here.
     */
    private final Map<String, Location> groupSpawns = new HashMap<>();
    /**
     * Backs groups.yml; it is created in onEnable before loadGroupsConfig reads into it and is
     * reused by every save.
     */
    private FileConfiguration groupsConfig;
    /**
     * Default member cap for new civilizations. Every limit check only applies when the cap is
     * above zero, so a value of zero or less means no limit.
     */
    private int maxMembersPerCivilization;
    /**
     * Respawn fallback for players whose civilization has no spawn point. It is null when the
     * configured world is not loaded.
     */
    private Location defaultSpawn;
    /**
     * Set only by setupEconomy. Every use of it sits behind vaultEnabled, so it is not touched
     * when Vault is missing.
     */
    private Economy econ = null;
    /**
     * Gates the bank command and the upkeep task.
     */
    private boolean vaultEnabled = false;

    /**
     * Sets the plugin up in a fixed order. Listeners are registered first, and the default
     * config.yml is written before anything reads it. The groups file is loaded next, then the
     * economy is detected, and only after that are the civilization maps filled. The upkeep check
     * at the end relies on vaultEnabled having already been decided above.
     */
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // Copies the bundled config.yml into the data folder only when no file exists there yet,
        // so an existing file is left as it is.
        saveDefaultConfig();
        groupsConfig = new YamlConfiguration();
        loadGroupsConfig();

        // When this returns false, econ stays null and every economy path is switched off through
        // vaultEnabled.
        if (!setupEconomy()) {
            getLogger().info("Vault not found, economy features will be disabled.");
            vaultEnabled = false;
        } else {
            vaultEnabled = true;
            getLogger().info("Vault found, economy features enabled.");
        }

        loadConfiguration();
        getLogger().info("Civilizations plugin has been enabled!");

        // The plugin is looked up by name and cast to its main class so its origin and player-data
        // lists can be read later.
        if (getServer().getPluginManager().getPlugin("Origins999") != null) {
            origins999Plugin = (Origins999) getServer().getPluginManager().getPlugin("Origins999");
            getLogger().info("Origins999 plugin found, group features enabled.");
        } else {
            origins999Plugin = null;
            getLogger().warning("Origins999 plugin not found! Group features will be disabled.");
        }

        if (origins999Plugin != null) {
            // The completer is only attached when Origins999 is present; otherwise the command
            // keeps the server's default completion.
            getCommand("civilizations999").setTabCompleter(new GroupTabCompleter(this, origins999Plugin));
        }

        // Upkeep is only scheduled when Vault is present and "economy.upkeep.enabled" is not
        // false. A missing key counts as enabled.
        if (vaultEnabled && getConfig().getBoolean("economy.upkeep.enabled", true)) {
            // Converts hours to server ticks at 20 ticks a second. The default of 24 hours gives
            // 24 × 60 × 60 × 20 = 1,728,000 ticks. Because getLong returns a long, the product is
            // computed in long arithmetic.
            long interval = getConfig().getLong("economy.upkeep.interval-hours", 24) * 60 * 60 * 20;
            // An interval of zero or less hours leaves the task unscheduled, so upkeep never runs.
            if (interval > 0) {
                // The first run waits one full interval, so no upkeep is charged at startup. The
                // task runs on the main thread, like the commands that change the same maps.
                new UpkeepTask().runTaskTimer(this, interval, interval);
                getLogger().info("Upkeep task scheduled to run every " + getConfig().getLong("economy.upkeep.interval-hours", 24) + " hours.");
            }
        }
    }

    /**
     * Reports whether an economy can be used. It returns false when the Vault plugin is absent or
     * when no plugin has registered an Economy service with it; in both cases econ keeps its null
     * value.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Reads groups.yml into groups and groupSpawns. On first run the bundled copy is written into
     * the data folder before loading. Group names are lower-cased so every later lookup ignores
     * case; for example, an entry "Elves" is stored under "elves". Any exception during loading is
     * logged, and the groups parsed before the failure are kept.
     */
    private void loadGroupsConfig() {
        File groupsFile = new File(getDataFolder(), "groups.yml");
        if (!groupsFile.exists()) {
            saveResource("groups.yml", false);
        }
        try {
            groupsConfig.load(groupsFile);
            if (groupsConfig.contains("groups")) {
                ConfigurationSection groupsSection = groupsConfig.getConfigurationSection("groups");
                for (String groupName : groupsSection.getKeys(false)) {
                    Set<UUID> members = new HashSet<>();
                    // Each member string is parsed on its own, so one bad UUID only drops that
                    // member and the rest of the group still loads.
                    for (String uuidStr : groupsSection.getStringList(groupName + ".members")) {
                        try {
                            members.add(UUID.fromString(uuidStr));
                        } catch (IllegalArgumentException e) {
                            getLogger().warning("Invalid UUID in group " + groupName + ": " + uuidStr);
                        }
                    }
                    String originName = groupsSection.getString(groupName + ".origin", "");
                    groups.put(groupName.toLowerCase(), new GroupData(originName, members));

                    // A spawn is only kept when its world is loaded, because loadLocation returns
                    // null otherwise. The group itself still loads without one.
                    ConfigurationSection spawnSection = groupsSection.getConfigurationSection(groupName + ".spawn");
                    if (spawnSection != null) {
                        Location spawn = loadLocation(spawnSection);
                        if (spawn != null) {
                            groupSpawns.put(groupName.toLowerCase(), spawn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().severe("Could not load groups.yml: " + e.getMessage());
        }
    }

    /**
     * Writes every group from memory back to groups.yml. The "groups" section is cleared first, so
     * groups no longer in the map do not stay in the file.
     */
    private void saveGroupsConfig() {
        File groupsFile = new File(getDataFolder(), "groups.yml");
        groupsConfig.set("groups", null);

        for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
            List<String> uuidStrings = new ArrayList<>();
            for (UUID uuid : entry.getValue().getMembers()) {
                uuidStrings.add(uuid.toString());
            }
            groupsConfig.set("groups." + entry.getKey() + ".members", uuidStrings);
            groupsConfig.set("groups." + entry.getKey() + ".origin", entry.getValue().getOriginName());
            Location spawn = groupSpawns.get(entry.getKey());
            // A spawn whose world is gone is skipped, so that group is saved without a spawn.
            if (spawn != null && spawn.getWorld() != null) {
                groupsConfig.set("groups." + entry.getKey() + ".spawn.world", spawn.getWorld().getName());
                groupsConfig.set("groups." + entry.getKey() + ".spawn.x", spawn.getX());
                groupsConfig.set("groups." + entry.getKey() + ".spawn.y", spawn.getY());
                groupsConfig.set("groups." + entry.getKey() + ".spawn.z", spawn.getZ());
                groupsConfig.set("groups." + entry.getKey() + ".spawn.yaw", spawn.getYaw());
                groupsConfig.set("groups." + entry.getKey() + ".spawn.pitch", spawn.getPitch());
            }
        }

        try {
            groupsConfig.save(groupsFile);
        } catch (Exception e) {
            getLogger().severe("Could not save groups.yml: " + e.getMessage());
        }
    }

    /**
     * Both files are written on shutdown, so state changed since the last save is kept.
     */
    @Override
    public void onDisable() {
        saveGroupsConfig();
        saveConfiguration();
        getLogger().info("Civilizations plugin has been disabled!");
    }

    /**
     * Fills settings and the civilization, claim and alliance maps from config.yml. It only adds
     * entries, so callers clear the maps first; the reload command does this before calling it.
     * For each civilization, members are added before the leader is chosen, because
     * promoteToLeader ignores anyone who is not already a member.
     */
    private void loadConfiguration() {
        FileConfiguration config = getConfig();
        maxMembersPerCivilization = config.getInt("max-members-per-civilization", 10);
        ConfigurationSection defaultSpawnSection = config.getConfigurationSection("default-spawn");
        if (defaultSpawnSection != null) {
            // When the configured world is not loaded, loadLocation returns null and defaultSpawn
            // stays null, so respawns fall back to the server's own choice.
            defaultSpawn = loadLocation(defaultSpawnSection);
        } else {
            // Without a "default-spawn" section, the spawn of the first loaded world is used.
            // saveConfiguration then writes it, so the section exists from the next save on.
            defaultSpawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        }

        ConfigurationSection civsSection = config.getConfigurationSection("civilizations");
        if (civsSection != null) {
            for (String civKey : civsSection.getKeys(false)) {
                ConfigurationSection civSection = civsSection.getConfigurationSection(civKey);
                // A civilization saved without a bankBalance starts with the configured starting
                // balance, which itself defaults to 0.0.
                double bankBalance = civSection.getDouble("bankBalance", getConfig().getDouble("economy.starting-balance", 0.0));
                Civilization civ = new Civilization(
                        civSection.getString("name", civKey),
                        civSection.getString("description", ""),
                        loadLocation(civSection.getConfigurationSection("spawn")),
                        civSection.getInt("max-members", maxMembersPerCivilization),
                        bankBalance
                );

                List<String> memberUUIDs = civSection.getStringList("members");
                for (String uuidStr : memberUUIDs) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        // The key is lower-cased so it matches the key used in civilizations. If
                        // the same UUID appears in two civilizations, the player map keeps
                        // whichever is read last, while both member sets contain the player.
                        playerCivilizations.put(uuid, civKey.toLowerCase());
                        civ.addMember(uuid, "Member");
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID format in members list for civilization " + civKey);
                    }
                }

                // A leader UUID that is not in the members list is ignored by promoteToLeader, so
                // that civilization loads without a leader.
                String leaderStr = civSection.getString("leader");
                if (leaderStr != null) {
                    try {
                        UUID leaderUUID = UUID.fromString(leaderStr);
                        civ.promoteToLeader(leaderUUID);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID format for leader in civilization " + civKey);
                    }
                } else if (!civ.getMemberIds().isEmpty()) {
                    UUID firstMember = civ.getMemberIds().iterator().next();
                    civ.promoteToLeader(firstMember);
                }
                civilizations.put(civKey.toLowerCase(), civ);
            }
        }

        // Each chunk is stored as a key of the form world,x,z; for example "world,3,-7" gives
        // world "world", x 3 and z -7. Keys that do not split into three parts, hold non-numbers
        // or name a world that is not loaded are dropped. Because saveConfiguration rewrites this
        // section from memory, dropped chunks are gone from the file after the next save.
        ConfigurationSection claimsSection = config.getConfigurationSection("claimed-chunks");
        if (claimsSection != null) {
            for (String civKey : claimsSection.getKeys(false)) {
                Set<Chunk> chunks = new HashSet<>();
                ConfigurationSection civClaims = claimsSection.getConfigurationSection(civKey);
                for (String chunkKey : civClaims.getKeys(false)) {
                    String[] parts = chunkKey.split(",");
                    if (parts.length == 3) {
                        String worldName = parts[0];
                        int x, z;
                        try {
                            x = Integer.parseInt(parts[1]);
                            z = Integer.parseInt(parts[2]);
                        } catch (NumberFormatException e) {
                            getLogger().warning("Invalid chunk coordinates in claimed chunks for " + civKey);
                            continue;
                        }
                        World world = Bukkit.getWorld(worldName);
                        if (world != null) {
                            chunks.add(world.getChunkAt(x, z));
                        }
                    }
                }
                claimedChunks.put(civKey.toLowerCase(), chunks);
            }
        }

        // Only the keys are lower-cased here; the listed civilization names are stored exactly as
        // written in the file.
        ConfigurationSection alliancesSection = config.getConfigurationSection("alliances");
        if (alliancesSection != null) {
            for (String civKey : alliancesSection.getKeys(false)) {
                List<String> alliedList = alliancesSection.getStringList(civKey);
                alliances.put(civKey.toLowerCase(), new HashSet<>(alliedList));
            }
        }

        ConfigurationSection allianceInvitesSection = config.getConfigurationSection("alliance-invites");
        if (allianceInvitesSection != null) {
            for (String civKey : allianceInvitesSection.getKeys(false)) {
                List<String> invitesList = allianceInvitesSection.getStringList(civKey);
                allianceInvites.put(civKey.toLowerCase(), new HashSet<>(invitesList));
            }
        }
    }

    /**
     * Builds a Location from a section holding world, x, y, z, yaw and pitch. It returns null for
     * a missing section or a world that is not loaded, so callers treat null as "no spawn".
     * Missing coordinates read as 0, and the world name defaults to "world".
     */
    private Location loadLocation(ConfigurationSection section) {
        if (section == null) return null;
        World world = Bukkit.getWorld(section.getString("world", "world"));
        if (world == null) return null;
        return new Location(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw", 0),
                (float) section.getDouble("pitch", 0)
        );
    }

    /**
     * Writes the whole in-memory state to config.yml and saves it. Each dynamic section is set to
     * null before it is rewritten, so a disbanded civilization, an unclaimed chunk or a removed
     * alliance disappears from the file. Most changing commands call this right away, so the file
     * follows memory closely. Spawns are written as the same six keys that loadLocation reads.
     */
    private void saveConfiguration() {
        FileConfiguration config = getConfig();
        config.set("max-members-per-civilization", maxMembersPerCivilization);
        // When defaultSpawn is null, the existing default-spawn section is neither rewritten nor
        // cleared, so whatever the file held is kept.
        if (defaultSpawn != null) {
            config.set("default-spawn.world", defaultSpawn.getWorld().getName());
            config.set("default-spawn.x", defaultSpawn.getX());
            config.set("default-spawn.y", defaultSpawn.getY());
            config.set("default-spawn.z", defaultSpawn.getZ());
            config.set("default-spawn.yaw", defaultSpawn.getYaw());
            config.set("default-spawn.pitch", defaultSpawn.getPitch());
        }
        config.set("civilizations", null);

        for (Map.Entry<String, Civilization> entry : civilizations.entrySet()) {
            String key = entry.getKey();
            Civilization civ = entry.getValue();
            config.set("civilizations." + key + ".name", civ.getName());
            config.set("civilizations." + key + ".description", civ.getDescription());

            if (civ.getSpawnPoint() != null) {
                Location spawn = civ.getSpawnPoint();
                config.set("civilizations." + key + ".spawn.world", spawn.getWorld().getName());
                config.set("civilizations." + key + ".spawn.x", spawn.getX());
                config.set("civilizations." + key + ".spawn.y", spawn.getY());
                config.set("civilizations." + key + ".spawn.z", spawn.getZ());
                config.set("civilizations." + key + ".spawn.yaw", spawn.getYaw());
                config.set("civilizations." + key + ".spawn.pitch", spawn.getPitch());
            }

            config.set("civilizations." + key + ".max-members", civ.getMaxMembers());
            config.set("civilizations." + key + ".bankBalance", civ.getBankBalance());

            List<String> memberUUIDs = new ArrayList<>();
            for (UUID memberId : civ.getMemberIds()) {
                memberUUIDs.add(memberId.toString());
            }
            config.set("civilizations." + key + ".members", memberUUIDs);
            // A civilization without a leader gets no leader key, and on the next load its first
            // member becomes leader.
            if (civ.getLeaderId() != null) {
                config.set("civilizations." + key + ".leader", civ.getLeaderId().toString());
            }
        }
        config.set("claimed-chunks", null);
        for (Map.Entry<String, Set<Chunk>> entry : claimedChunks.entrySet()) {
            String civKey = entry.getKey();
            Set<Chunk> chunks = entry.getValue();
            ConfigurationSection civClaims = config.createSection("claimed-chunks." + civKey);
            for (Chunk chunk : chunks) {
                // Builds the world,x,z key that loadConfiguration splits on commas when it reads
                // the section back.
                String chunkKey = chunk.getWorld().getName() + "," + chunk.getX() + "," + chunk.getZ();
                civClaims.set(chunkKey, true);
            }
        }
        config.set("alliances", null);
        for (Map.Entry<String, Set<String>> entry : alliances.entrySet()) {
            config.set("alliances." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        config.set("alliance-invites", null);
        for (Map.Entry<String, Set<String>> entry : allianceInvites.entrySet()) {
            config.set("alliance-invites." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        saveConfig();
    }

    /**
     * Handles both "civilizations999" and "civ", dispatching on the first argument after
     * lower-casing it, so "/civ CLAIM" works the same as "/civ claim". "chose" and "choose" reach
     * the same handler. No arguments shows the help. An unknown subcommand shows the help and then
     * returns false, and Bukkit answers false by also sending the command's usage text from
     * plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("civilizations999") || command.getName().equalsIgnoreCase("civ")) {
            if (args.length == 0) {
                sendHelp(sender);
                return true;
            }

            String subCommand = args[0].toLowerCase();
            switch (subCommand) {
                case "create": return handleCreateCommand(sender, args);
                case "chose":
                case "choose": return handleChoseCommand(sender, args);
                case "setspawn": return handleSetSpawnCommand(sender, args);
                case "info": return handleInfoCommand(sender, args);
                case "invite": return handleInviteCommand(sender, args);
                case "join": return handleJoinCommand(sender, args);
                case "leave": return handleLeaveCommand(sender);
                case "spawn": return handleSpawnCommand(sender);
                case "myciv": return handleMyCivilizationCommand(sender);
                case "rename": return handleRenameCommand(sender, args);
                case "kick": return handleKickCommand(sender, args);
                case "chat": return handleChatCommand(sender);
                case "disband": return handleDisbandCommand(sender);
                case "config": return handleConfigCommand(sender, args);
                case "claim": return handleClaimCommand(sender);
                case "unclaim": return handleUnclaimCommand(sender);
                case "ally": return handleAllyCommand(sender, args);
                case "unally": return handleUnallyCommand(sender, args);
                case "bank": return handleBankCommand(sender, args);
                case "group": return handleCivilizationsGroupCommand(sender, args);
                default:
                    sendHelp(sender);
                    break;
            }
        }
        return false;
    }

    /**
     * Runs the civilization bank: balance for any member, deposit from any member, and withdraw
     * for the leader only. The checks run in order: Vault present, sender is a player, sender
     * belongs to a civilization that still exists, and an action is given. Every branch returns
     * true, so Bukkit never adds its own usage text here.
     */
    private boolean handleBankCommand(CommandSender sender, String[] args) {
        if (!vaultEnabled) {
            sender.sendMessage("§cEconomy features are disabled because Vault is not installed.");
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civ bank <balance|deposit|withdraw> [amount]");
            return true;
        }
        String action = args[1].toLowerCase();
        switch (action) {
            case "balance":
                player.sendMessage(String.format("§6Your civilization's bank balance is: §a%.2f", civ.getBankBalance()));
                return true;
            case "deposit":
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /civ bank deposit <amount>");
                    return true;
                }
                try {
                    // A non-number such as "abc" throws NumberFormatException, which the catch
                    // below turns into "Invalid amount".
                    double amount = Double.parseDouble(args[2]);
                    if (amount <= 0) {
                        player.sendMessage("§cThe amount must be positive.");
                        return true;
                    }
                    // The player's Vault balance is checked first, and the bank is only credited
                    // when Vault reports that the withdrawal succeeded. For example, a player with
                    // 250 who deposits 100 ends with 150, and the bank rises by 100.
                    if (econ.getBalance(player) < amount) {
                        player.sendMessage("§cYou don't have enough money.");
                        return true;
                    }
                    EconomyResponse r = econ.withdrawPlayer(player, amount);
                    if (r.transactionSuccess()) {
                        civ.deposit(amount);
                        player.sendMessage(String.format("§aYou have deposited %.2f into the civilization bank.", amount));
                        saveConfiguration();
                    } else {
                        player.sendMessage(String.format("§cAn error occurred: %s", r.errorMessage));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§cInvalid amount.");
                }
                return true;
            case "withdraw":
                // Only the leader may withdraw; this check comes before the argument checks, so
                // other members are refused even when they type the command correctly.
                if (!civ.isLeader(player.getUniqueId())) {
                    player.sendMessage("§cOnly the leader can withdraw from the civilization bank.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /civ bank withdraw <amount>");
                    return true;
                }
                try {
                    double amount = Double.parseDouble(args[2]);
                    if (amount <= 0) {
                        player.sendMessage("§cThe amount must be positive.");
                        return true;
                    }
                    if (civ.getBankBalance() < amount) {
                        player.sendMessage("§cThe civilization bank does not have enough money.");
                        return true;
                    }
                    // The bank is debited before the player is paid. If Vault refuses the payment,
                    // the same amount is put back, so the bank returns to where it started. For
                    // example, a bank at 500 drops to 300 for a withdrawal of 200, and goes back
                    // to 500 if the deposit fails.
                    if (civ.withdraw(amount)) {
                        EconomyResponse r = econ.depositPlayer(player, amount);
                        if (r.transactionSuccess()) {
                            player.sendMessage(String.format("§aYou have withdrawn %.2f from the civilization bank.", amount));
                            saveConfiguration();
                        } else {
                            player.sendMessage(String.format("§cAn error occurred: %s", r.errorMessage));
                            civ.deposit(amount);
                        }
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§cInvalid amount.");
                }
                return true;
            default:
                player.sendMessage("§cUsage: /civ bank <balance|deposit|withdraw> [amount]");
                return true;
        }
    }

    /**
     * Sends the same list of every subcommand to any sender, whatever their permissions.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§lCivilizations Commands:");
        sender.sendMessage("§e/civ create <name> [description] §f- Create a new civilization");
        sender.sendMessage("§e/civ chose <player> <civilization> §f- Assign a civilization to a player");
        sender.sendMessage("§e/civ setspawn <civilization> §f- Set spawn point for a civilization");
        sender.sendMessage("§e/civ info [civilization] §f- View civilization information");
        sender.sendMessage("§e/civ invite <player> §f- Invite a player to your civilization");
        sender.sendMessage("§e/civ join §f- Accept a pending civilization invitation");
        sender.sendMessage("§e/civ leave §f- Leave your current civilization");
        sender.sendMessage("§e/civ spawn §f- Teleport to your civilization's spawn");
        sender.sendMessage("§e/civ myciv §f- View your civilization's members and leader");
        sender.sendMessage("§e/civ rename <newname> §f- Rename your civilization (leader only)");
        sender.sendMessage("§e/civ kick <player> §f- Kick a player from your civilization (leader only)");
        sender.sendMessage("§e/civ chat §f- Toggle chat visibility for your civilization");
        sender.sendMessage("§e/civ disband §f- Disband your civilization (leader only)");
        sender.sendMessage("§e/civ config reload §f- Reload the configuration (OP only)");
        sender.sendMessage("§e/civ claim §f- Claim the chunk you are standing in for your civilization");
        sender.sendMessage("§e/civ unclaim §f- Unclaim the chunk you are standing in");
        sender.sendMessage("§e/civ ally <civilization> §f- Send alliance invite (leader only)");
        sender.sendMessage("§e/civ unally <civilization> §f- Remove alliance (leader only)");
        sender.sendMessage("§e/civ bank balance §f- Check your civilization's bank balance");
        sender.sendMessage("§e/civ bank deposit <amount> §f- Deposit money into your civilization's bank");
        sender.sendMessage("§e/civ bank withdraw <amount> §f- Withdraw money from your civilization's bank (leader only)");
        sender.sendMessage("§e/civ group create <origin_name> <group_name> §f- Create a new group based on origin");
        sender.sendMessage("§e/civ group setspawn <group_name> §f- Set spawn point for a group");
        sender.sendMessage("§e/civ group info <group_name> §f- View group information");
    }

    /**
     * Creates a civilization, which needs the civilizations.create permission or op. args[1] is
     * the name and every later word becomes the description; for example, "/civ create Rome
     * Eternal city" gives name "Rome" and description "Eternal city". The duplicate check uses the
     * lower-cased key, so "rome" is refused once "Rome" exists.
     */
    private boolean handleCreateCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.create") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations create <name> [description]");
            return true;
        }
        String name = args[1];
        if (civilizations.containsKey(name.toLowerCase())) {
            sender.sendMessage("§cA civilization with that name already exists!");
            return true;
        }
        // A dot would split the key into nested sections of config.yml.
        if (name.contains(".")) {
            sender.sendMessage("§cA civilization name can't contain a dot!");
            return true;
        }
        // With only a name given, the description is empty text.
        String description = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        double startingBalance = getConfig().getDouble("economy.starting-balance", 0.0);

        Civilization civ = new Civilization(name, description, null, maxMembersPerCivilization, startingBalance);
        civilizations.put(name.toLowerCase(), civ);

        sender.sendMessage("§aCivilization " + name + " has been created!");
        // A player who creates a civilization is taken out of the Civilization object of any
        // previous one and becomes the new one's leader. A console sender creates a civilization
        // with no members and no leader. addMember must come before promoteToLeader, because
        // promotion ignores non-members.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            Civilization oldCiv = civilizations.get(playerCivilizations.getOrDefault(player.getUniqueId(), ""));
            if (oldCiv != null) oldCiv.removeMember(player.getUniqueId());
            playerCivilizations.put(player.getUniqueId(), name.toLowerCase());
            civ.addMember(player.getUniqueId(), "Leader");
            civ.promoteToLeader(player.getUniqueId());
            player.sendMessage("§aYou have been automatically added as leader to your new civilization!");
        }
        saveConfiguration();
        return true;
    }

    /**
     * Lets an admin place an online player into a civilization, which needs the
     * civilizations.choose permission or op. The target is removed from the member set of their
     * previous civilization, then mapped to the new key and added to its member set.
     */
    private boolean handleChoseCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.choose") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /civilizations chose <player> <civilization>");
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        String civilizationName = args[2].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }
        Civilization civ = civilizations.get(civilizationName);
        // Counts every player mapped to this key, offline ones included. For example, with a cap
        // of 10 and 10 mapped players the assignment is refused; a cap of 0 or less skips the
        // check.
        int memberCount = (int) playerCivilizations.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(civilizationName))
                .count();
        if (civ.getMaxMembers() > 0 && memberCount >= civ.getMaxMembers()) {
            sender.sendMessage("§cThis civilization has reached its maximum member limit (" + civ.getMaxMembers() + ")!");
            return true;
        }
        Civilization oldCiv = civilizations.get(playerCivilizations.getOrDefault(target.getUniqueId(), ""));
        // The old civilization is only touched when it differs from the new one, so assigning a
        // player to their current civilization leaves its member set as it was.
        if (oldCiv != null && oldCiv != civ) oldCiv.removeMember(target.getUniqueId());
        playerCivilizations.put(target.getUniqueId(), civilizationName);
        civ.addMember(target.getUniqueId(), "Member");
        sender.sendMessage("§aPlayer " + target.getName() + " has been assigned to civilization " + civ.getName());
        target.sendMessage("§aYou have been assigned to civilization " + civ.getName());
        saveConfiguration();
        return true;
    }

    /**
     * Sets a civilization's spawn to the sender's position. The sender must be a player, have the
     * civilizations.setspawn permission or op, belong to that civilization and be its leader. Both
     * "/civ spawn" and respawning read this point.
     */
    private boolean handleSetSpawnCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        if (!sender.hasPermission("civilizations.setspawn") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations setspawn <civilization>");
            return true;
        }
        Player player = (Player) sender;
        String civilizationName = args[1].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }
        String playerCiv = playerCivilizations.get(player.getUniqueId());
        if (playerCiv == null || !playerCiv.equalsIgnoreCase(civilizationName)) {
            sender.sendMessage("§cYou must be a member of this civilization to set its spawn!");
            return true;
        }
        Civilization civ = civilizations.get(civilizationName);
        if (!civ.isLeader(player.getUniqueId())) {
            sender.sendMessage("§cOnly the leader can set the spawn point!");
            return true;
        }
        civ.setSpawnPoint(player.getLocation());
        sender.sendMessage("§aSpawn point for " + civ.getName() + " has been set at your current location!");
        saveConfiguration();
        return true;
    }

    /**
     * With no argument, lists every civilization; with a name, shows its members, spawn and
     * alliances. Member counts are taken from playerCivilizations rather than from the
     * Civilization object.
     */
    private boolean handleInfoCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.info") && !(sender instanceof Player)) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length == 1) {
            if (civilizations.isEmpty()) {
                sender.sendMessage("§cNo civilizations have been created yet!");
                return true;
            }
            sender.sendMessage("§6§lAvailable Civilizations:");
            for (Civilization civ : civilizations.values()) {
                int memberCount = (int) playerCivilizations.values().stream()
                        .filter(civName -> civName.equalsIgnoreCase(civ.getName()))
                        .count();
                // Shows the count against the cap, for example "3/10", or "3 members (no limit)"
                // when the cap is zero or less.
                String membersInfo = civ.getMaxMembers() > 0
                                    ? memberCount + "/" + civ.getMaxMembers()
                                    : memberCount + " members (no limit)";
                sender.sendMessage(String.format("§e- %s §7(%s) §f- %s", civ.getName(), membersInfo, civ.getDescription()));
            }
            return true;
        }
        String civilizationName = args[1].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }
        Civilization civ = civilizations.get(civilizationName);
        sender.sendMessage("§6§lCivilization: §e" + civ.getName());
        sender.sendMessage("§6Description: §f" + civ.getDescription());
        int memberCount = (int) playerCivilizations.values().stream()
                .filter(civName -> civName.equalsIgnoreCase(civilizationName))
                .count();
        sender.sendMessage("§6Members: §f" + memberCount + (civ.getMaxMembers() > 0 ? "§7/" + civ.getMaxMembers() : "§7 (no limit)"));
        if (civ.getSpawnPoint() != null) {
            Location spawn = civ.getSpawnPoint();
            sender.sendMessage("§6Spawn: §f" + String.format("%s, %.1f, %.1f, %.1f",
                    spawn.getWorld().getName(), spawn.getX(), spawn.getY(), spawn.getZ()));
        } else {
            sender.sendMessage("§6Spawn: §fNot set");
        }
        // Alliances are shown as the stored lower-case keys, not as the civilizations' display
        // names.
        Set<String> alliedCivs = alliances.getOrDefault(civilizationName, Collections.emptySet());
        if (alliedCivs.isEmpty()) {
            sender.sendMessage("§6Alliances: §fNone");
        } else {
            sender.sendMessage("§6Alliances: §f" + String.join(", ", alliedCivs));
        }
        return true;
    }

    /**
     * Lets any member, not only the leader, invite an online player who is in no civilization. The
     * member cap is checked here and checked again at join, since others may join in between. The
     * invite is held only in pendingInvites, so a second invite to the same player replaces the
     * first.
     */
    private boolean handleInviteCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String senderCivName = playerCivilizations.get(player.getUniqueId());
        if (senderCivName == null) {
            sender.sendMessage("§cYou must be in a civilization to invite players!");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations invite <player>");
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        if (playerCivilizations.containsKey(target.getUniqueId())) {
            sender.sendMessage("§c" + target.getName() + " is already in a civilization!");
            return true;
        }
        Civilization senderCiv = civilizations.get(senderCivName);
        int memberCount = (int) playerCivilizations.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(senderCivName))
                .count();
        if (senderCiv.getMaxMembers() > 0 && memberCount >= senderCiv.getMaxMembers()) {
            sender.sendMessage("§cYour civilization has reached its maximum member limit (" + senderCiv.getMaxMembers() + ")!");
            return true;
        }
        pendingInvites.put(target.getUniqueId(), senderCivName);
        sender.sendMessage("§aYou have invited " + target.getName() + " to join " + senderCiv.getName());
        target.sendMessage("§6§lYou have been invited to join " + senderCiv.getName() + "§6!");
        target.sendMessage("§eUse §a/civilizations join §eto accept this invitation");
        target.sendMessage("§7This invitation will expire when you log out");
        return true;
    }

    /**
     * Accepts the sender's pending invite. The checks run in order: the sender is not already in a
     * civilization, an invite exists, the inviting civilization still exists, and it still has
     * room. The last two failures also discard the invite, so the player is not stuck with one
     * that cannot be used.
     */
    private boolean handleJoinCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        if (playerCivilizations.containsKey(player.getUniqueId())) {
            sender.sendMessage("§cYou are already in a civilization!");
            return true;
        }
        String invitedToCiv = pendingInvites.get(player.getUniqueId());
        if (invitedToCiv == null) {
            sender.sendMessage("§cYou don't have any pending civilization invitations!");
            return true;
        }
        Civilization civ = civilizations.get(invitedToCiv);
        // A civilization that was disbanded after the invite was sent is caught here, because
        // disbanding does not clear pendingInvites.
        if (civ == null) {
            sender.sendMessage("§cThe civilization you were invited to no longer exists!");
            pendingInvites.remove(player.getUniqueId());
            return true;
        }
        int memberCount = (int) playerCivilizations.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(invitedToCiv))
                .count();
        if (civ.getMaxMembers() > 0 && memberCount >= civ.getMaxMembers()) {
            sender.sendMessage("§cThe civilization you were invited to has reached its maximum member limit!");
            pendingInvites.remove(player.getUniqueId());
            return true;
        }
        playerCivilizations.put(player.getUniqueId(), invitedToCiv);
        civ.addMember(player.getUniqueId(), "Member");
        sender.sendMessage("§aYou have joined civilization " + civ.getName());
        pendingInvites.remove(player.getUniqueId());
        // Only online members are told; getMemberIds gives a copy, so the loop reads a fixed set.
        for (UUID memberId : civ.getMemberIds()) {
            if (!memberId.equals(player.getUniqueId())) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    member.sendMessage("§6" + player.getName() + " has joined your civilization.");
                }
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Removes a non-leader from their civilization, updating both the player map and the member
     * set. A leader is refused and pointed to disband, so leaving can never leave a civilization
     * without its leader.
     */
    private boolean handleLeaveCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cYou can't leave your civilization as the leader! Use /civilizations disband instead.");
            return true;
        }
        playerCivilizations.remove(player.getUniqueId());
        civ.removeMember(player.getUniqueId());
        player.sendMessage("§aYou have left " + civ.getName());
        // The leaver is already out of the member set at this point, so the check on the player
        // only guards against a duplicate entry.
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage("§6" + player.getName() + " has left your civilization.");
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Teleports the sender to their civilization's spawn, and does nothing beyond a message when
     * no spawn is set.
     */
    private boolean handleSpawnCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        Location spawn = civ.getSpawnPoint();
        if (spawn == null) {
            player.sendMessage("§cYour civilization hasn't set a spawn point yet!");
            return true;
        }
        player.teleport(spawn);
        player.sendMessage("§aTeleported to your civilization's spawn point!");
        return true;
    }

    /**
     * Opens a 27-slot menu (three rows of nine) with one head at slot 13, the centre of the middle
     * row. The title "§6" plus the civilization name is what onInventoryClick matches to recognise
     * this menu, so the two must be changed together. The inventory has no holder, so the title is
     * the only way to tell it apart.
     */
    private boolean handleMyCivilizationCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        Inventory gui = Bukkit.createInventory(null, 27, "§6" + civ.getName());
        ItemStack leaderHead = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta leaderMeta = leaderHead.getItemMeta();
        UUID leaderId = civ.getLeaderId();
        OfflinePlayer leader = leaderId != null ? Bukkit.getOfflinePlayer(leaderId) : null;
        leaderMeta.setDisplayName("§6" + civ.getName());
        List<String> lore = new ArrayList<>();
        // This count comes from the Civilization's own member set, unlike the info command, which
        // counts playerCivilizations.
        lore.add("§7Members: §f" + civ.getMemberCount());
        lore.add("§7Leader: §f" + (leader != null ? leader.getName() : "Unknown"));
        lore.add(" ");
        lore.add("§eClick to view members");
        lore.add("§eRight-click to view alliances");
        leaderMeta.setLore(lore);
        leaderHead.setItemMeta(leaderMeta);
        gui.setItem(13, leaderHead);
        player.openInventory(gui);
        return true;
    }

    /**
     * Claims the chunk the player stands in. A civilization may hold as many chunks as it has
     * members; for example, with 3 members a fourth claim is refused. The chunk must not be held
     * by any civilization, including the player's own.
     */
    private boolean handleClaimCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to claim chunks!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        // When the civilization has no claims yet, a fresh set is used, and it is only stored by
        // the put after the chunk is added.
        Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, new HashSet<>());
        int maxClaims = civ.getMemberCount();
        if (civClaims.size() >= maxClaims) {
            player.sendMessage("§cYour civilization has reached the maximum number of claimed chunks (" + maxClaims + ")!");
            return true;
        }
        Chunk chunk = player.getLocation().getChunk();
        // Every civilization's set is searched, so a chunk can belong to at most one civilization.
        for (Set<Chunk> chunks : claimedChunks.values()) {
            if (chunks.contains(chunk)) {
                player.sendMessage("§cThis chunk is already claimed by another civilization!");
                return true;
            }
        }
        civClaims.add(chunk);
        claimedChunks.put(civName, civClaims);
        player.sendMessage("§aChunk claimed for your civilization!");
        saveConfiguration();
        return true;
    }

    /**
     * Releases the chunk the player stands in, but only when the player's own civilization holds
     * it. When the last chunk is released the key is removed, so upkeep and the save skip the
     * civilization entirely.
     */
    private boolean handleUnclaimCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to unclaim chunks!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        Chunk chunk = player.getLocation().getChunk();
        Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, new HashSet<>());
        if (!civClaims.contains(chunk)) {
            player.sendMessage("§cThis chunk is not claimed by your civilization!");
            return true;
        }
        civClaims.remove(chunk);
        if (civClaims.isEmpty()) {
            claimedChunks.remove(civName);
        } else {
            claimedChunks.put(civName, civClaims);
        }
        player.sendMessage("§aChunk unclaimed for your civilization!");
        saveConfiguration();
        return true;
    }

    /**
     * Lets a leader ally with another civilization through a two-step handshake. If the target has
     * already invited this civilization, the invite is consumed and the alliance is written on
     * both sides. Otherwise an invite is stored under the target's key and the target's leader is
     * told, if online. Self-alliance, unknown targets, existing alliances and repeated invites are
     * all refused.
     */
    private boolean handleAllyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to manage alliances!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can manage alliances!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations ally <civilization>");
            return true;
        }
        // Target names are lower-cased so they match the keys in civilizations, alliances and
        // allianceInvites.
        String targetCivName = args[1].toLowerCase();
        if (!civilizations.containsKey(targetCivName)) {
            player.sendMessage("§cCivilization not found!");
            return true;
        }
        if (targetCivName.equalsIgnoreCase(civName)) {
            player.sendMessage("§cYou cannot ally with your own civilization!");
            return true;
        }
        Set<String> civAllies = alliances.getOrDefault(civName, new HashSet<>());
        if (civAllies.contains(targetCivName)) {
            player.sendMessage("§cYou are already allied with " + targetCivName);
            return true;
        }
        // An invite that the target sent to this civilization is accepted, and the alliance is
        // recorded on both sides.
        Set<String> receivedInvites = allianceInvites.getOrDefault(civName, new HashSet<>());
        if (receivedInvites.remove(targetCivName)) {
            civAllies.add(targetCivName);
            alliances.put(civName, civAllies);
            Set<String> targetAllies = alliances.getOrDefault(targetCivName, new HashSet<>());
            targetAllies.add(civName);
            alliances.put(targetCivName, targetAllies);
            player.sendMessage("§aYou are now allied with " + targetCivName);
            UUID targetLeaderId = civilizations.get(targetCivName).getLeaderId();
            Player targetLeader = targetLeaderId != null ? Bukkit.getPlayer(targetLeaderId) : null;
            if (targetLeader != null) {
                targetLeader.sendMessage("§a" + civ.getName() + " has accepted your alliance invite!");
            }
            saveConfiguration();
            return true;
        }
        // The invite is filed under the receiver. For example, when rome invites carthage, "rome"
        // goes into allianceInvites["carthage"], and carthage's later "/civ ally rome" finds it in
        // the branch above.
        Set<String> invites = allianceInvites.getOrDefault(targetCivName, new HashSet<>());
        if (invites.contains(civName)) {
            player.sendMessage("§cYou have already sent an alliance invite to " + targetCivName);
            return true;
        }
        invites.add(civName);
        allianceInvites.put(targetCivName, invites);
        player.sendMessage("§aAlliance invite sent to " + targetCivName);
        Civilization targetCiv = civilizations.get(targetCivName);
        UUID targetLeaderId = targetCiv.getLeaderId();
        if (targetLeaderId != null) {
            Player targetLeader = Bukkit.getPlayer(targetLeaderId);
            if (targetLeader != null) {
                targetLeader.sendMessage("§6§lYou have received an alliance invite from " + civ.getName());
                targetLeader.sendMessage("§eUse §a/civilizations ally " + civ.getName() + " §eto accept the alliance");
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Lets a leader end an alliance on both sides and tells the other leader, if online. Pending
     * alliance invites in either direction are not touched.
     */
    private boolean handleUnallyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to manage alliances!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can manage alliances!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations unally <civilization>");
            return true;
        }
        String targetCivName = args[1].toLowerCase();
        if (!civilizations.containsKey(targetCivName)) {
            player.sendMessage("§cCivilization not found!");
            return true;
        }
        if (targetCivName.equalsIgnoreCase(civName)) {
            player.sendMessage("§cYou cannot unally your own civilization!");
            return true;
        }
        Set<String> civAllies = alliances.getOrDefault(civName, new HashSet<>());
        if (!civAllies.contains(targetCivName)) {
            player.sendMessage("§cYou are not allied with " + targetCivName);
            return true;
        }
        // Both sets are changed and stored, so the friendly-fire check, which reads only the
        // attacker's set, stops protecting members in both directions.
        civAllies.remove(targetCivName);
        alliances.put(civName, civAllies);
        Set<String> targetAllies = alliances.getOrDefault(targetCivName, new HashSet<>());
        targetAllies.remove(civName);
        alliances.put(targetCivName, targetAllies);
        player.sendMessage("§aAlliance with " + targetCivName + " has been removed.");
        Civilization targetCiv = civilizations.get(targetCivName);
        UUID targetLeaderId = targetCiv.getLeaderId();
        if (targetLeaderId != null) {
            Player targetLeader = Bukkit.getPlayer(targetLeaderId);
            if (targetLeader != null) {
                targetLeader.sendMessage("§cYour alliance with " + civ.getName() + " has been removed.");
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Lets the leader rename their civilization. The new name must not collide with any key,
     * ignoring case, and must not contain a dot. Every map holding the old lower-cased key is then
     * re-keyed to the new one, so claims, alliances, invites and member mappings follow the
     * rename. For example, renaming "rome" to "Roma" moves everything to the key "roma" and the
     * display name "Roma".
     */
    private boolean handleRenameCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations rename <newname>");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can rename the civilization!");
            return true;
        }
        String newName = args[1];
        if (civilizations.containsKey(newName.toLowerCase())) {
            player.sendMessage("§cA civilization with that name already exists!");
            return true;
        }
        if (newName.contains(".")) {
            player.sendMessage("§cA civilization name can't contain a dot!");
            return true;
        }
        String oldName = civ.getName();
        civ.setName(newName);
        civilizations.remove(civName);
        civilizations.put(newName.toLowerCase(), civ);
        // The loop runs over a copy, so the live map can be updated while the loop reads a fixed
        // snapshot.
        for (Map.Entry<UUID, String> entry : new HashMap<>(playerCivilizations).entrySet()) {
            if (entry.getValue().equalsIgnoreCase(civName)) {
                playerCivilizations.put(entry.getKey(), newName.toLowerCase());
            }
        }
        if (claimedChunks.containsKey(civName)) {
            Set<Chunk> chunks = claimedChunks.remove(civName);
            claimedChunks.put(newName.toLowerCase(), chunks);
        }
        if (alliances.containsKey(civName)) {
            Set<String> civAllies = alliances.remove(civName);
            alliances.put(newName.toLowerCase(), civAllies);
            // Each ally's own set also names this civilization, so that reference is swapped to
            // the new key as well; otherwise the alliance would only hold from one side.
            for (String ally : civAllies) {
                Set<String> allySet = alliances.getOrDefault(ally, new HashSet<>());
                if (allySet.remove(civName)) {
                    allySet.add(newName.toLowerCase());
                    alliances.put(ally, allySet);
                }
            }
        }
        if (allianceInvites.containsKey(civName)) {
            Set<String> invites = allianceInvites.remove(civName);
            allianceInvites.put(newName.toLowerCase(), invites);
        }
        // Invites this civilization sent to others are filed under the receivers, so each of those
        // sets is searched for the old name.
        for (Map.Entry<String, Set<String>> entry : allianceInvites.entrySet()) {
            if (entry.getValue().remove(civName)) {
                entry.getValue().add(newName.toLowerCase());
            }
        }
        // Pending player invites to the old key are redirected, so they still work at join.
        pendingInvites.replaceAll((invited, invitedTo) -> invitedTo.equalsIgnoreCase(civName) ? newName.toLowerCase() : invitedTo);
        player.sendMessage("§aCivilization renamed from " + oldName + " to " + newName);
        saveConfiguration();
        return true;
    }

    /**
     * Lets the leader remove an online member of their own civilization. The leader cannot kick
     * themselves; disbanding is the way to end their own membership. The target is removed from
     * both the player map and the member set before the remaining online members are told.
     */
    private boolean handleKickCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations kick <player>");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can kick members!");
            return true;
        }
        // Only online players can be found by name here, so an offline member cannot be kicked
        // with this command.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage("§cPlayer not found!");
            return true;
        }
        if (!playerCivilizations.containsKey(target.getUniqueId()) || !playerCivilizations.get(target.getUniqueId()).equalsIgnoreCase(civName)) {
            player.sendMessage("§cThis player is not in your civilization!");
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§cUse /civilizations disband if you want to remove yourself!");
            return true;
        }
        if (civ.isLeader(target.getUniqueId())) {
            player.sendMessage("§cYou can't kick another leader!");
            return true;
        }
        playerCivilizations.remove(target.getUniqueId());
        civ.removeMember(target.getUniqueId());
        player.sendMessage("§aYou have kicked " + target.getName() + " from your civilization");
        target.sendMessage("§cYou have been kicked from " + civ.getName());
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage("§6" + target.getName() + " has been kicked from your civilization.");
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Toggles civilization-only chat for the sender, starting from off. The setting is only read
     * by onCivilizationChat and is never saved.
     */
    private boolean handleChatCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        boolean currentVisibility = chatVisibility.getOrDefault(player.getUniqueId(), false);
        chatVisibility.put(player.getUniqueId(), !currentVisibility);
        if (!currentVisibility) {
            player.sendMessage("§aCivilization chat enabled. Only your civilization members will see your messages.");
        } else {
            player.sendMessage("§aCivilization chat disabled. Everyone can see your messages again.");
        }
        return true;
    }

    /**
     * Lets the leader dissolve their civilization. Every player mapped to it is unmapped, and
     * those online other than the leader are told. Its claims, alliances and received invites are
     * dropped, and its name is removed from every other civilization's alliance and invite sets.
     * Player invites to it are left in pendingInvites, and the join command discards them when it
     * finds the civilization gone.
     */
    private boolean handleDisbandCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can disband the civilization!");
            return true;
        }
        // The loop runs over a copy of the keys, because removing from playerCivilizations while
        // iterating its own key set would throw.
        for (UUID memberId : new HashSet<>(playerCivilizations.keySet())) {
            if (playerCivilizations.get(memberId).equalsIgnoreCase(civName)) {
                playerCivilizations.remove(memberId);
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && !member.equals(player)) {
                    member.sendMessage("§cYour civilization " + civ.getName() + " has been disbanded!");
                }
            }
        }
        claimedChunks.remove(civName);
        alliances.remove(civName);
        allianceInvites.remove(civName);
        for (Set<String> allies : alliances.values()) {
            allies.remove(civName);
        }
        for (Set<String> invites : allianceInvites.values()) {
            invites.remove(civName);
        }
        civilizations.remove(civName);
        player.sendMessage("§aYour civilization " + civ.getName() + " has been disbanded.");
        saveConfiguration();
        return true;
    }

    /**
     * Only "reload" is accepted, and it needs the civilizations.config permission or op. The cap
     * and default spawn are re-read along with the maps. Groups, pending invites and chat toggles
     * are not cleared or re-read.
     */
    private boolean handleConfigCommand(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("civilizations.config") && !sender.isOp()) {
                sender.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
            // The file is read again first so loadConfiguration sees its current contents, and the
            // maps it fills are emptied so entries removed from the file do not stay.
            reloadConfig();
            civilizations.clear();
            playerCivilizations.clear();
            claimedChunks.clear();
            alliances.clear();
            allianceInvites.clear();
            loadConfiguration();
            sender.sendMessage("§aConfiguration reloaded successfully!");
            return true;
        }
        sender.sendMessage("§cUsage: /civilizations config reload");
        return true;
    }

    /**
     * Handles the group subcommands create, setspawn and info. It needs Origins999 to be present
     * and the civilizations.group permission or op. Group names are lower-cased for storage and
     * lookup, and the info output shows them as typed.
     */
    private boolean handleCivilizationsGroupCommand(CommandSender sender, String[] args) {
        if (origins999Plugin == null) {
            sender.sendMessage("§cThis feature is disabled because Origins999 is not installed.");
            return true;
        }
        if (!sender.hasPermission("civilizations.group") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations group <create|setspawn|info> ...");
            return true;
        }

        String subCommand = args[1].toLowerCase();

        switch (subCommand) {
            case "create": {
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /civilizations group create <origin_name> <group_name>");
                    return true;
                }
                String requestedOriginName = args[2];
                String groupName = args[3];

                // The origin is found by name ignoring case, and the group stores the origin's own
                // spelling; for example, "elf" typed for an origin named "Elf" stores "Elf".
                Origins.Origin origin = null;
                for (Origins.Origin o : origins999Plugin.getOrigins()) {
                    if (o.getName().equalsIgnoreCase(requestedOriginName)) {
                        origin = o;
                        break;
                    }
                }

                if (origin == null) {
                    sender.sendMessage("§cOrigin '" + requestedOriginName + "' not found or supported.");
                    return true;
                }

                // Existing names are refused, so create never replaces a group or its spawn.
                if (groups.containsKey(groupName.toLowerCase())) {
                    sender.sendMessage("§cA group with the name '" + groupName + "' already exists.");
                    return true;
                }
                // A dot would split the key into nested sections of groups.yml.
                if (groupName.contains(".")) {
                    sender.sendMessage("§cA group name can't contain a dot!");
                    return true;
                }

                Set<UUID> membersForGroup = new HashSet<>();
                // Members are every player in Origins999's player data who has chosen this origin,
                // collected once at creation. Nothing in this class adds to the set later, so
                // players who pick the origin afterwards are not in the group's friendly-fire set.
                for (Map.Entry<UUID, Data.PlayerData> entry : origins999Plugin.getPlayerDataMap().entrySet()) {
                    Data.PlayerData playerData = entry.getValue();
                    if (playerData.hasChosenOrigin() && playerData.getOrigin().equalsIgnoreCase(origin.getName())) {
                        membersForGroup.add(entry.getKey());
                    }
                }

                // A group with no players is not created.
                if (membersForGroup.isEmpty()) {
                    sender.sendMessage("§cNo players found with the origin '" + origin.getName() + "' to form a group.");
                    return true;
                }

                groups.put(groupName.toLowerCase(), new GroupData(origin.getName(), membersForGroup));
                saveGroupsConfig();
                sender.sendMessage("§aGroup '" + groupName + "' created successfully with players of origin '" + origin.getName() + "'.");
                sender.sendMessage("§aMembers: " + membersForGroup.size());
                return true;
            }

            case "setspawn": {
                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cOnly players can use this command!");
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /civilizations group setspawn <group_name>");
                    return true;
                }
                Player player = (Player) sender;
                String groupName = args[2];
                if (!groups.containsKey(groupName.toLowerCase())) {
                    sender.sendMessage("§cGroup '" + groupName + "' not found.");
                    return true;
                }
                // Only a stored member of the group may set its spawn.
                if (!groups.get(groupName.toLowerCase()).contains(player.getUniqueId())) {
                    sender.sendMessage("§cYou are not a member of group '" + groupName + "'.");
                    return true;
                }
                // The spawn is written to groups.yml at once; onPlayerJoin teleports matching
                // players there.
                groupSpawns.put(groupName.toLowerCase(), player.getLocation());
                saveGroupsConfig();
                sender.sendMessage("§aSpawn point for group '" + groupName + "' set to your current location.");
                return true;
            }

            case "info": {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /civilizations group info <group_name>");
                    return true;
                }
                String groupName = args[2];
                GroupData groupData = groups.get(groupName.toLowerCase());
                if (groupData == null) {
                    sender.sendMessage("§cGroup '" + groupName + "' not found.");
                    return true;
                }
                sender.sendMessage("§6§lGroup: §e" + groupName);
                sender.sendMessage("§6Origin: §f" + groupData.getOriginName());
                sender.sendMessage("§6Members: §f" + groupData.getMembers().size());
                Location spawnLocation = groupSpawns.get(groupName.toLowerCase());
                if (spawnLocation != null) {
                    sender.sendMessage("§6Spawn: §f" + String.format("%s, %.1f, %.1f, %.1f",
                            spawnLocation.getWorld().getName(), spawnLocation.getX(), spawnLocation.getY(), spawnLocation.getZ()));
                } else {
                    sender.sendMessage("§6Spawn: §fNot set");
                }
                return true;
            }

            default:
                sender.sendMessage("§cUsage: /civilizations group <create|setspawn|info> ...");
                return true;
        }
    }

    /**
     * Chooses a respawn point: the player's civilization spawn when one is set, otherwise
     * defaultSpawn. When both are missing, the event keeps the location the server picked.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        String civName = playerCivilizations.get(event.getPlayer().getUniqueId());
        if (civName != null) {
            Civilization civ = civilizations.get(civName);
            if (civ != null && civ.getSpawnPoint() != null) {
                event.setRespawnLocation(civ.getSpawnPoint());
                return;
            }
        }
        if (defaultSpawn != null) {
            event.setRespawnLocation(defaultSpawn);
        }
    }

    /**
     * Teleports a joining player who has chosen an origin to the spawn of a group with that
     * origin. The match is by origin name, not by the group's stored member set. Groups are
     * searched in HashMap order and the first one with a spawn wins, so when several groups share
     * an origin the chosen one is not fixed. Without Origins999 a warning is logged on every join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (origins999Plugin == null) {
            getLogger().warning("Origins999 plugin not found. Cannot handle origin-based group spawns.");
            return;
        }

        Data.PlayerData playerData = origins999Plugin.getPlayerDataMap().get(player.getUniqueId());
        if (playerData != null && playerData.hasChosenOrigin()) {
            String playerOriginName = playerData.getOrigin();
            for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
                String groupName = entry.getKey();
                GroupData groupData = entry.getValue();
                if (groupData.getOriginName().equalsIgnoreCase(playerOriginName)) {
                    Location spawnLocation = groupSpawns.get(groupName);
                    if (spawnLocation != null) {
                        player.teleport(spawnLocation);
                        player.sendMessage("§aTeleported to your group's spawn point: §e" + groupName);
                        return;
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A pending civilization invite expires when the invited player logs out.
        pendingInvites.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Only runs when the sender is in a civilization and has civilization chat switched on. Keys
     * are always stored lower-case, so a plain equals is enough. For example, with the sender in
     * "rome", recipients mapped to "carthage" or to no civilization are dropped, and the sender
     * stays because they are mapped to "rome".
     */
    @EventHandler
    public void onCivilizationChat(AsyncPlayerChatEvent event) {
        UUID senderId = event.getPlayer().getUniqueId();
        String civName = playerCivilizations.get(senderId);
        if (civName == null || !chatVisibility.getOrDefault(senderId, false)) return;
        // With civilization chat on, only members of the sender's civilization keep the message.
        event.getRecipients().removeIf(recipient -> !civName.equals(playerCivilizations.get(recipient.getUniqueId())));
    }

    /**
     * Drives the civilization menu opened by the myciv command. It only reacts for a player whose
     * civilization still exists, and it tells the menus apart by title.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getView().getTitle() == null) return;
        Player player = (Player) event.getWhoClicked();
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) return;
        Civilization civ = civilizations.get(civName);
        if (civ == null) return;
        // The menu is recognised only by its title, which is the gold colour code plus the
        // clicker's own civilization name. The member and alliance lists it opens only have their
        // clicks cancelled; any other inventory is left alone.
        String guiTitle = "§6" + civ.getName();
        String title = event.getView().getTitle();
        if (!title.equals(guiTitle)) {
            if (title.equals(guiTitle + " Members") || title.equals(guiTitle + " Alliances")) event.setCancelled(true);
            return;
        }
        // Every click in the main menu is cancelled, so the head cannot be taken out.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        String name = clicked.getItemMeta().getDisplayName();
        // A right click on that head opens the alliances instead, one item per allied civilization.
        if (name != null && name.contains(civ.getName()) && event.isRightClick()) {
            Inventory alliancesGui = Bukkit.createInventory(null, 27, "§6" + civ.getName() + " Alliances");
            // Each ally key is looked up in civilizations to show that civilization's display name
            // on its head.
            for (String allyKey : alliances.getOrDefault(civName, Collections.emptySet())) {
                ItemStack allyItem = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = allyItem.getItemMeta();
                meta.setDisplayName("§f" + civilizations.get(allyKey).getName());
                allyItem.setItemMeta(meta);
                alliancesGui.addItem(allyItem);
            }
            player.openInventory(alliancesGui);
            return;
        }
        // Any other click on the head opens the member list, with the leader first and marked as
        // Leader and the other members after.
        if (name != null && name.contains(civ.getName())) {
            Inventory membersGui = Bukkit.createInventory(null, 27, "§6" + civ.getName() + " Members");
            UUID leaderId = civ.getLeaderId();
            if (leaderId != null) {
                ItemStack leaderItem = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = leaderItem.getItemMeta();
                meta.setDisplayName("§6" + Bukkit.getOfflinePlayer(leaderId).getName());
                meta.setLore(Collections.singletonList("§6Rank: Leader"));
                leaderItem.setItemMeta(meta);
                membersGui.addItem(leaderItem);
            }
            for (UUID memberId : civ.getMemberIds()) {
                if (memberId.equals(leaderId)) continue;
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = head.getItemMeta();
                meta.setDisplayName("§f" + Bukkit.getOfflinePlayer(memberId).getName());
                meta.setLore(Collections.singletonList("§6Rank: Member"));
                head.setItemMeta(meta);
                membersGui.addItem(head);
            }
            player.openInventory(membersGui);
        }
    }

    /**
     * Cancels direct player-on-player damage between members of the same civilization, between
     * allied civilizations, and, unless group friendly fire is enabled, between members of the
     * same group. A projectile hit reports the projectile as the damager, so it does not pass the
     * first check and is not cancelled here.
     */
    @EventHandler
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player)) return;

        Player attacker = (Player) event.getDamager();
        Player victim = (Player) event.getEntity();

        String attackerCiv = playerCivilizations.get(attacker.getUniqueId());
        String victimCiv = playerCivilizations.get(victim.getUniqueId());

        // Civilization checks only apply when both players are in a civilization; otherwise the
        // group check below still runs.
        if (attackerCiv != null && victimCiv != null) {
            if (attackerCiv.equalsIgnoreCase(victimCiv)) {
                attacker.sendMessage("§cYou can't hurt members of your civilization!");
                event.setCancelled(true);
                return;
            }

            // Only the attacker's alliance set is read; the ally command writes both sides, so
            // that set decides for both directions.
            Set<String> attackerAllies = alliances.getOrDefault(attackerCiv, Collections.emptySet());
            if (attackerAllies.contains(victimCiv)) {
                attacker.sendMessage("§cYou can't hurt members of allied civilizations!");
                event.setCancelled(true);
                return;
            }
        }

        // With "groups.friendly-fire" missing or false, damage is blocked when both players are in
        // the stored member set of the same group. Setting it to true turns this check off.
        if (!getConfig().getBoolean("groups.friendly-fire", false)) {
            for (GroupData groupMembers : groups.values()) {
                if (groupMembers.contains(attacker.getUniqueId()) && groupMembers.contains(victim.getUniqueId())) {
                    attacker.sendMessage("§cYou can't hurt members of your group!");
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    // Exposes the groups to the tab completer
    public Map<String, GroupData> getGroups() {
        // Returns the live map rather than a copy, so the tab completer always sees the current
        // groups.
        return groups;
    }

    /**
     * Completes arguments for the group subcommand only. The second argument offers create,
     * setspawn and info; for example, "/civ group s" suggests "setspawn". The third argument
     * offers origin names for create and group keys for setspawn and info, all matched by prefix
     * ignoring case. Every other position returns an empty list, which gives no suggestions at all
     * rather than the server's default list of player names.
     */
    class GroupTabCompleter implements TabCompleter {
        private final CivilizationsPlugin plugin;
        private final Origins999 origins999Plugin;

        public GroupTabCompleter(CivilizationsPlugin plugin, Origins999 origins999Plugin) {
            this.plugin = plugin;
            this.origins999Plugin = origins999Plugin;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if ((command.getName().equalsIgnoreCase("civilizations999") || command.getName().equalsIgnoreCase("civ")) && args.length > 0 && args[0].equalsIgnoreCase("group")) {
                if (args.length == 2) {
                    return Arrays.asList("create", "setspawn", "info").stream()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 3) {
                    String groupSubCommand = args[1].toLowerCase();
                    if (groupSubCommand.equals("create")) {
                        return origins999Plugin.getOrigins().stream()
                                .map(Origins.Origin::getName)
                                .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                                .collect(Collectors.toList());
                    } else if (groupSubCommand.equals("setspawn") || groupSubCommand.equals("info")) {
                        return plugin.getGroups().keySet().stream()
                                .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                                .collect(Collectors.toList());
                    }
                } else if (args.length == 4 && args[1].equalsIgnoreCase("create")) {
                    return Collections.emptyList();
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Holds one civilization's state. Its member set decides leadership, because a leader must be
     * a member when promoted and is cleared when removed. The command handlers count members from
     * playerCivilizations instead, so both views have to be updated together.
     */
    class Civilization {
        private String name;
        private String description;
        private Location spawnPoint;
        private int maxMembers;
        private UUID leaderId;
        private final Set<UUID> memberIds = new HashSet<>();
        /**
         * Role text per member: "Member" or "Leader" as written by addMember and promoteToLeader.
         */
        private final Map<UUID, String> memberRoles = new HashMap<>();
        private double bankBalance;

        public Civilization(String name, String description, Location spawnPoint, int maxMembers, double startingBalance) {
            this.name = name;
            this.description = description;
            this.spawnPoint = spawnPoint;
            this.maxMembers = maxMembers;
            this.bankBalance = startingBalance;
        }

        public double getBankBalance() { return bankBalance; }
        /**
         * Non-positive amounts are ignored, so deposit can only raise the balance.
         */
        public void deposit(double amount) { if (amount > 0) { this.bankBalance += amount; } }
        /**
         * Debits only when the amount is positive and fully covered, and reports whether it did.
         * For example, with a balance of 300, withdrawing 400 returns false and the balance stays
         * at 300.
         */
        public boolean withdraw(double amount) {
            if (amount > 0 && this.bankBalance >= amount) {
                this.bankBalance -= amount;
                return true;
            }
            return false;
        }

        public String getName() { return name; }
        public void setName(String newName) { this.name = newName; }
        public String getDescription() { return description; }
        public Location getSpawnPoint() { return spawnPoint; }
        public void setSpawnPoint(Location spawnPoint) { this.spawnPoint = spawnPoint; }
        public int getMaxMembers() { return maxMembers; }
        /**
         * Returns a copy, so callers can loop over it while members are removed.
         */
        public Set<UUID> getMemberIds() { return new HashSet<>(memberIds); }
        public int getMemberCount() { return memberIds.size(); }
        public UUID getLeaderId() { return leaderId; }
        /**
         * A civilization with no leader gives false for every UUID.
         */
        public boolean isLeader(UUID uuid) { return leaderId != null && leaderId.equals(uuid); }
        public void addMember(UUID uuid, String role) {
            memberIds.add(uuid);
            memberRoles.put(uuid, role);
        }
        /**
         * Removing the leader also clears leaderId, so isLeader is then false for everyone.
         */
        public void removeMember(UUID uuid) {
            memberIds.remove(uuid);
            memberRoles.remove(uuid);
            if (leaderId != null && leaderId.equals(uuid)) {
                leaderId = null;
            }
        }
        /**
         * Ignored for a UUID that is not already a member, so callers add the member first.
         */
        public void promoteToLeader(UUID uuid) {
            if (memberIds.contains(uuid)) {
                leaderId = uuid;
                memberRoles.put(uuid, "Leader");
            }
        }
    }

    /**
     * Charges every civilization that holds claims, at a configured cost per chunk, from its bank.
     * The settings are read again on each run, so a config reload takes effect without
     * rescheduling. A civilization that cannot pay the full amount loses all its claims. For
     * example, at 100 per chunk, 4 chunks cost 400: a bank of 350 loses every claim, while a bank
     * of 500 pays and keeps 100.
     */
    class UpkeepTask extends BukkitRunnable {
        @Override
        public void run() {
            if (!vaultEnabled || !getConfig().getBoolean("economy.upkeep.enabled", true)) return;
            double costPerChunk = getConfig().getDouble("economy.upkeep.cost-per-chunk", 100.0);
            if (costPerChunk <= 0) return;

            getLogger().info("Running civilization upkeep task...");

            // The loop runs over a copy of the civilization map, so the map can change without
            // breaking the iteration.
            for (Map.Entry<String, Civilization> entry : new HashMap<>(civilizations).entrySet()) {
                String civName = entry.getKey();
                Civilization civ = entry.getValue();
                Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, Collections.emptySet());
                if (civClaims.isEmpty()) {
                    continue;
                }
                // Upkeep grows linearly: the number of claimed chunks times the cost per chunk.
                double totalUpkeep = civClaims.size() * costPerChunk;

                if (civ.getBankBalance() < totalUpkeep) {
                    // Falling short removes the whole claim set without charging anything, so the
                    // bank balance is left unchanged.
                    claimedChunks.remove(civName);
                    getLogger().warning("Civilization " + civ.getName() + " could not pay upkeep of " + totalUpkeep + ". All land has been unclaimed.");

                    UUID leaderId = civ.getLeaderId();
                    if (leaderId != null) {
                        // The leader is messaged from a task queued on the main thread. If the
                        // leader is offline, the notice is dropped.
                        new BukkitRunnable() { @Override public void run() {
                            Player leader = Bukkit.getPlayer(leaderId);
                            if (leader != null) {
                                leader.sendMessage("§c§lYour civilization could not afford its weekly upkeep of " + String.format("%.2f", totalUpkeep) + "!");
                                leader.sendMessage("§c§lAll of your civilization's land has been lost!");
                            }
                        }}.runTask(CivilizationsPlugin.this);
                    }
                } else {
                    civ.withdraw(totalUpkeep);
                    getLogger().info("Civilization " + civ.getName() + " paid " + totalUpkeep + " in upkeep for " + civClaims.size() + " chunks.");
                }
            }
            // The save is queued as a separate task for a later tick on the main thread, so it
            // runs after this pass has finished.
            new BukkitRunnable() { @Override public void run() { saveConfiguration(); }}.runTask(CivilizationsPlugin.this);
            getLogger().info("Civilization upkeep task finished.");
        }
    }

    /**
     * Pairs an origin name with a set of member UUIDs. It is static, so it can be built without a
     * plugin instance and is shared with the tab completer through getGroups. The set passed in is
     * stored as given and getMembers returns that same set.
     */
    public static class GroupData {
        private final String originName;
        private final Set<UUID> members;

        public GroupData(String originName, Set<UUID> members) {
            this.originName = originName;
            this.members = members;
        }

        /**
         * Friendly-fire and group setspawn checks use this stored set, not the player's current
         * origin.
         */
        public boolean contains(UUID uniqueId) {
            return members.contains(uniqueId);
        }

        public String getOriginName() {
            return originName;
        }

        public Set<UUID> getMembers() {
            return members;
        }
    }
}
