/*
 * Counts commands from players and the console, keyed by the first word of the command text and
 * labelled with the source. A player command that is already cancelled when this handler runs is
 * counted as both executed and blocked.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Tracks commands executed by players and console.
 */
public final class CommandListener implements Listener {

    private final MetricsRegistry registry;

    public CommandListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs at default priority, so isCancelled shows only what handlers that ran earlier decided;
     * the command counts as executed whether or not it was blocked.
     */
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String command = parseCommand(event.getMessage());
        this.registry.incrementCommandExecuted(command, "player");
        if (event.isCancelled()) {
            this.registry.incrementCommandBlocked(command);
        }
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        String command = parseCommand(event.getCommand());
        this.registry.incrementCommandExecuted(command, "console");
    }

    /**
     * Strips surrounding whitespace and one leading slash, then keeps the text before the first
     * space. For example, "/tp Steve 1 2 3" gives tp, "say hi" from the console gives say, and "/"
     * gives unknown.
     */
    private String parseCommand(String message) {
        String sanitized = message.trim();
        if (sanitized.startsWith("/")) {
            sanitized = sanitized.substring(1);
        }
        int spaceIndex = sanitized.indexOf(' ');
        if (spaceIndex > -1) {
            return sanitized.substring(0, spaceIndex);
        }
        return sanitized.isEmpty() ? "unknown" : sanitized;
    }
}
