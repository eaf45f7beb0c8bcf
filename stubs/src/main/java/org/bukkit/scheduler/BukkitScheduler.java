// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.scheduler;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Runs plugin tasks on the server thread.
 */
public interface BukkitScheduler {

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    List<BukkitTask> getPendingTasks();

    List<BukkitWorker> getActiveWorkers();
}