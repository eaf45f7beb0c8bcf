/*
 * Counts chunk loads and unloads. A chunk that was freshly generated adds to both the load counter
 * and the generation counter.
 */
package com.solririo.spigot.listeners;

import com.solririo.spigot.metrics.MetricsRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Tracks chunk loading activity.
 */
public final class ChunkListener implements Listener {

    private final MetricsRegistry registry;

    public ChunkListener(MetricsRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        this.registry.incrementChunkLoads();
        if (event.isNewChunk()) {
            this.registry.incrementChunkGenerations();
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        this.registry.incrementChunkUnloads();
    }
}
