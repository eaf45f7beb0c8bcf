package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;

/**
 * Tracks crafted items.
 */
public final class CraftListener implements Listener {

    private final MetricsRegistry registry;

    public CraftListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onCraft(CraftItemEvent event) {
        // Each craft counts twice: once per result material in total and once per material and
        // player name.
        Material material = event.getRecipe().getResult().getType();
        this.registry.incrementItemsCrafted(material);
        this.registry.incrementItemsCrafted(material, event.getWhoClicked().getName());
    }
}
