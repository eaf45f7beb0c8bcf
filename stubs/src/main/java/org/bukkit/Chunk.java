// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import org.bukkit.block.BlockState;

/**
 * A loaded chunk.
 */
public interface Chunk {

    BlockState[] getTileEntities();
}