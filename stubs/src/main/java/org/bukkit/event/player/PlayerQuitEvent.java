// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.player;

import org.bukkit.event.Event;

/**
 * A player is leaving.
 */
public class PlayerQuitEvent extends Event {
}