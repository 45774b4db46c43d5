// Stand-in for the Minecraft server's API, written for this plug-in: a world with a spawn point.
package org.bukkit;

/**
 * Shares one Location; Bukkit returns a copy.
 */
public class World {
    private final String name;
    private final Location spawn;

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0, 64, 0, 0, 0);
    }

    public String getName() { return name; }
    public Location getSpawnLocation() { return spawn; }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }
}
