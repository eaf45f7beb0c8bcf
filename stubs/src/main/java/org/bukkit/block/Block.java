// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.block;

import org.bukkit.Material;

/**
 * A block in a world.
 */
public interface Block {

    Material getType();
}