// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event;

/**
 * Marks a class holding event handlers.
 */
public interface Listener {
}