// Stand-in for the Minecraft server's API, written for this plug-in: a holder of event handlers.
package org.bukkit.event;

public interface Listener {
}
