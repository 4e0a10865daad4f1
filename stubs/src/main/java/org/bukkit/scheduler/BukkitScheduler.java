// Stand-in for org.bukkit.scheduler.BukkitScheduler: tasks run by tick; asynchronous ones at once
// on the calling thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(long tick, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(task, 1);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        task.run();
    }

    void runTaskLater(Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(delay, 1), task));
    }

    /**
     * Runs one tick: every task that is due, in the order they were scheduled.
     */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.tick() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.task().run());
    }
}
