// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

/**
 * Block and item materials.
 */
public enum Material {
    STONE, DIRT, OAK_PLANKS, CRAFTING_TABLE, STICK, TORCH, CHEST, FURNACE, HOPPER
}