// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.scheduler;

/**
 * A thread running an asynchronous task.
 */
public interface BukkitWorker {
}