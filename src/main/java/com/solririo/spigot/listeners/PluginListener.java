/*
 * Counts plugin enable and disable events in two unlabelled counters, without recording which
 * plugin changed state.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

/**
 * Tracks plugin lifecycle events.
 */
public final class PluginListener implements Listener {

    private final MetricsRegistry registry;

    public PluginListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    /**
     * Fires for every plugin that the server enables, not only this one, and each event adds one
     * to the same counter.
     */
    @EventHandler
    public void onEnable(PluginEnableEvent event) {
        this.registry.incrementPluginEnables();
    }

    @EventHandler
    public void onDisable(PluginDisableEvent event) {
        this.registry.incrementPluginDisables();
    }
}
