// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event;

/**
 * Base of every event.
 */
public abstract class Event {
}