/*
 * Counts each block placement twice in the registry, once labelled by the placed material and once
 * by material and the placing player's name.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Tracks block placement statistics.
 */
public final class BlockPlaceListener implements Listener {

    private final MetricsRegistry registry;

    public BlockPlaceListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        this.registry.incrementBlocksPlaced(event.getBlockPlaced().getType());
        this.registry.incrementBlocksPlaced(event.getBlockPlaced().getType(), event.getPlayer().getName());
    }
}
