// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.world;

import org.bukkit.event.Event;

/**
 * A chunk is loaded, possibly just generated.
 */
public class ChunkLoadEvent extends Event {

    private final boolean newChunk;

    public ChunkLoadEvent(boolean newChunk) {
        this.newChunk = newChunk;
    }

    public boolean isNewChunk() {
        return this.newChunk;
    }
}