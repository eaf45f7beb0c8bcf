/*
 * Counts each block break twice in the registry, once labelled by material only and once by
 * material and the breaking player's name.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Tracks block destruction statistics.
 */
public final class BlockBreakListener implements Listener {

    private final MetricsRegistry registry;

    public BlockBreakListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs at default priority and without ignoreCancelled, so breaks that other handlers cancel
     * are counted too.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        this.registry.incrementBlocksBroken(event.getBlock().getType());
        this.registry.incrementBlocksBroken(event.getBlock().getType(), event.getPlayer().getName());
    }
}
