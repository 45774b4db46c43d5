// Stand-in for the Minecraft server's API, written for this plug-in: anything in a world that can be hit.
package org.bukkit.entity;

public interface Entity {
}
