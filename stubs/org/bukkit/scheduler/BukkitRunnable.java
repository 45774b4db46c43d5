// Stand-in for the Minecraft server's API, written for this plug-in: a task that a plug-in hands to the scheduler.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs the task once, as soon as the clock next moves. */
    public void runTask(JavaPlugin plugin) {
        // Can be scheduled twice; Bukkit throws if already scheduled.
        Bukkit.getServer().getScheduler().schedule(this, 0, 0);
    }

    /** Runs the task after the delay and then every period, in ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getServer().getScheduler().schedule(this, delay, period);
    }
}
