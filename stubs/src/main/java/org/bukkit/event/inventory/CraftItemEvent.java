// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Recipe;

/**
 * A player takes the result of a recipe.
 */
public class CraftItemEvent extends Event implements Cancellable {

    private final Recipe recipe;
    private final HumanEntity whoClicked;
    private boolean cancelled;

    public CraftItemEvent(Recipe recipe, HumanEntity whoClicked) {
        this.recipe = recipe;
        this.whoClicked = whoClicked;
    }

    public Recipe getRecipe() {
        return this.recipe;
    }

    public HumanEntity getWhoClicked() {
        return this.whoClicked;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}