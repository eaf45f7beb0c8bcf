// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {

    void cancel();
}