// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.world;

import org.bukkit.event.Event;

/**
 * A chunk is unloaded.
 */
public class ChunkUnloadEvent extends Event {
}