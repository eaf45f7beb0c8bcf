/*
 * Counts every entity death by entity type and killer name. This includes player deaths, because
 * PlayerDeathEvent extends EntityDeathEvent.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Tracks entity deaths and the player that caused them when available.
 */
public final class EntityKillListener implements Listener {

    private final MetricsRegistry registry;

    public EntityKillListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // Deaths with no killing player, such as mob kills or fall damage, all get the literal
        // label "null", so they share one series per entity type.
        String killerLabel = killer != null ? killer.getName() : "null";
        this.registry.incrementEntityKill(event.getEntity().getType(), killerLabel);
    }
}
