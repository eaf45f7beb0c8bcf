// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.inventory;

/**
 * A crafting recipe.
 */
public interface Recipe {

    ItemStack getResult();
}