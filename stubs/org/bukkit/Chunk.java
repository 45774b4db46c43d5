// Stand-in for the Minecraft server's API, written for this plug-in: a 16 by 16 column of a world. The same
// chunk of the same world is equal, so chunks can be kept in sets.
package org.bukkit;

import java.util.Objects;

/**
 * Bukkit's Chunk is an interface, not a class.
 */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, z);
    }
}
