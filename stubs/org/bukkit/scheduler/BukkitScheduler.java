// Stand-in for the Minecraft server's API, written for this plug-in: the clock of 20 ticks a second and the tasks
// that fall due on it. The clock moves only when the console waits, and every task runs on the console's thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BukkitScheduler {
    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    /**
     * No task can be cancelled, unlike Bukkit's.
     */
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** A period of 0 or less runs the task once. */
    public void schedule(Runnable runnable, long delay, long period) {
        // Bukkit instead repeats a timer with period 0 every tick.
        tasks.add(new Task(runnable, tick + delay, period));
    }

    /** Moves the clock on, running each task as it falls due, the earliest first. */
    public void advance(long ticks) {
        long end = tick + ticks;
        while (true) {
            Task next = tasks.stream().filter(t -> t.due <= end).min(Comparator.comparingLong(t -> t.due)).orElse(null);
            if (next == null) break;
            tick = next.due;
            if (next.period > 0) next.due += next.period; else tasks.remove(next);
            next.runnable.run();
        }
        tick = end;
    }
}
