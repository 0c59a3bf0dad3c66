// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the main thread, counted in ticks (20 a second). */
public class BukkitScheduler {

    private static final class Task {
        final JavaPlugin plugin;
        final Runnable work;
        final long period;
        long due;

        Task(JavaPlugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }
    }

    private final Logger logger;
    /** Tasks scheduled from any thread; taken into the list by the next tick. */
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(plugin, task, 1, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period);
    }

    private void schedule(JavaPlugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        added.add(new Task(plugin, task, currentTick + Math.max(1, delay), period));
    }

    /** Host side: drops every task of a plug-in that is being disabled. */
    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
        added.removeIf(task -> task.plugin == plugin);
    }

    /** Host side: one tick; runs the tasks that are due, repeating ones again after their period. */
    public void tick() {
        currentTick++;
        for (Task task = added.poll(); task != null; task = added.poll()) {
            tasks.add(task);
        }
        for (Task task : List.copyOf(tasks)) {
            if (task.due > currentTick || !tasks.contains(task)) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.work.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Task of " + task.plugin.getPluginMeta().getName() + " failed", e);
            }
        }
    }
}
