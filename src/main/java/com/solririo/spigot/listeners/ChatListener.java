/*
 * Adds one to an unlabelled chat counter for each chat message that goes through.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Tracks chat activity.
 */
public final class ChatListener implements Listener {

    private final MetricsRegistry registry;

    public ChatListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    /**
     * MONITOR runs after every other priority, and ignoreCancelled skips cancelled messages. This
     * event is usually fired off the main thread, so the registry is called from that thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        this.registry.incrementChatMessages();
    }
}
