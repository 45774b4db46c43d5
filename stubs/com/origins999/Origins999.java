// Stand-in for the Origins999 plug-in, written for this plug-in: the origins, and the origin each player
// chose, as its config.yml lists them:
//   origins: [Elf, Dwarf]
//   players:
//     <player UUID>: Elf
package com.origins999;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class Origins999 extends JavaPlugin {
    private final List<Origins.Origin> origins = new ArrayList<>();
    private final Map<UUID, Data.PlayerData> playerDataMap = new HashMap<>();

    @Override
    public void onEnable() {
        getConfig().getStringList("origins").forEach(name -> origins.add(new Origins.Origin(name)));
        ConfigurationSection players = getConfig().getConfigurationSection("players");
        if (players != null) {
            for (String uuid : players.getKeys(false)) {
                playerDataMap.put(UUID.fromString(uuid), new Data.PlayerData(players.getString(uuid)));
            }
        }
    }

    public List<Origins.Origin> getOrigins() { return origins; }
    public Map<UUID, Data.PlayerData> getPlayerDataMap() { return playerDataMap; }
}
