// Stand-in for the Minecraft server's API, written for this plug-in: something that happened, handed to the
// listeners. Every event here carries the cancel flag that the cancellable ones have.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
