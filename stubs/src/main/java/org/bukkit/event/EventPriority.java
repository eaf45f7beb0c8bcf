// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event;

/**
 * Handler priorities, called in this order.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}