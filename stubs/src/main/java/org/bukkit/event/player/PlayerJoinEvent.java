// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.player;

import org.bukkit.event.Event;

/**
 * A player has joined.
 */
public class PlayerJoinEvent extends Event {
}