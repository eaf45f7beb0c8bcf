/*
 * Counts player deaths labelled by the cause of the last damage, with a fixed fallback label when
 * no damage cause was recorded.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Tracks player deaths per cause of damage.
 */
public final class DeathListener implements Listener {

    private final MetricsRegistry registry;

    public DeathListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        EntityDamageEvent lastDamage = event.getEntity().getLastDamageCause();
        // The last damage cause can be null, and then the string unknown is used instead of an
        // enum value.
        if (lastDamage == null) {
            this.registry.incrementPlayerDeath("unknown");
            return;
        }
        // Passes the DamageCause enum itself, so incrementPlayerDeath accepts both a cause and a
        // plain string label.
        this.registry.incrementPlayerDeath(lastDamage.getCause());
    }
}
