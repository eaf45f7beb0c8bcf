/*
 * Counts player joins and quits, and counts failed logins labelled by the name of the login
 * result.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks joins, quits and failed logins.
 */
public final class ConnectionListener implements Listener {

    private final MetricsRegistry registry;

    public ConnectionListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.registry.incrementPlayerJoins();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.registry.incrementPlayerQuits();
    }

    /**
     * Every result other than ALLOWED is counted under its enum name, so a server-full rejection
     * and a ban end up in separate series.
     */
    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            this.registry.incrementPlayerLoginFailed(event.getResult().name());
        }
    }
}
