// Stand-in for Origins999's API, written for this plug-in: the plug-in that gives players their origins.
package com.origins999;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class Origins999 extends JavaPlugin {
    private final List<Origins.Origin> origins = new ArrayList<>();
    private final Map<UUID, Data.PlayerData> playerDataMap = new HashMap<>();

    public List<Origins.Origin> getOrigins() { return origins; }
    public Map<UUID, Data.PlayerData> getPlayerDataMap() { return playerDataMap; }
}
