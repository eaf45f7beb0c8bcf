/*
 * Counts each player move twice, once in a server-wide total and once under the player's name.
 * When built with countBlockChangesOnly, a move whose from and to positions floor to the same
 * block coordinates is dropped before either count.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Tracks player movement, in total and per player.
 */
public final class MoveListener implements Listener {

    private final MetricsRegistry registry;
    private final boolean countBlockChangesOnly;

    public MoveListener(MetricsRegistry registry, boolean countBlockChangesOnly) {
        this.registry = registry;
        this.countBlockChangesOnly = countBlockChangesOnly;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // With countBlockChangesOnly, a move that stays within one block is not counted.
        if (this.countBlockChangesOnly && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        // For example, a move from x 0.9 to 5.5 changes the floored block x from 0 to 5, so it
        // reaches both counts even when only block changes are counted.
        this.registry.incrementPlayerMovements();
        this.registry.incrementPlayerMovements(event.getPlayer().getName());
    }
}
