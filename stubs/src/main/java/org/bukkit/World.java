// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * A world with its entities and loaded chunks.
 */
public interface World {

    List<Entity> getEntities();

    Chunk[] getLoadedChunks();
}