// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * A stack of items.
 */
public class ItemStack {

    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return this.type;
    }
}