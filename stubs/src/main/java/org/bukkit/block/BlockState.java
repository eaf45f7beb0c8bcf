// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.block;

import org.bukkit.Material;

/**
 * The state of a block, such as a tile entity.
 */
public interface BlockState {

    Material getType();
}