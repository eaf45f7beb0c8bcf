/*
 * Wires the plugin together. On enable it reads the config and makes sure a bearer token exists,
 * generating and saving one when the value is blank. It then builds one MetricsRegistry, refreshes
 * entity snapshots on a repeating task, registers listeners that all feed that same registry, and
 * starts a JDK HttpServer that serves the registry behind the token. The registry must exist
 * before the task, the listeners and the handler, because each one receives it. onDisable stops
 * the server, the executor and the task, and nulls each one so a second call does nothing.
 */
package com.solririo.spigot;

import com.solririo.spigot.http.MetricsHttpHandler;
import com.solririo.spigot.listeners.BlockBreakListener;
import com.solririo.spigot.listeners.BlockPlaceListener;
import com.solririo.spigot.listeners.ChatListener;
import com.solririo.spigot.listeners.ChunkListener;
import com.solririo.spigot.listeners.CommandListener;
import com.solririo.spigot.listeners.ConnectionListener;
import com.solririo.spigot.listeners.CraftListener;
import com.solririo.spigot.listeners.DeathListener;
import com.solririo.spigot.listeners.EntityKillListener;
import com.solririo.spigot.listeners.MoveListener;
import com.solririo.spigot.listeners.PluginListener;
import com.solririo.spigot.metrics.MetricsRegistry;
import com.solririo.spigot.util.TokenGenerator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Entry point of the plugin: configures Prometheus metrics and the embedded HTTP endpoint.
 */
public final class PrometheusSpigotPlugin extends JavaPlugin {

    /**
     * Stays null when socket creation fails, and is reset to null on disable; onDisable checks for
     * null before stopping it.
     */
    private HttpServer httpServer;
    /**
     * Only created after the server socket is bound, so it is null whenever httpServer is null.
     */
    private ExecutorService httpExecutor;
    private MetricsRegistry metricsRegistry;
    private String bearerToken;
    /**
     * Read once at enable and handed to MoveListener at construction, so later config edits take
     * effect only after the plugin is enabled again.
     */
    private boolean countBlockMovementOnly;
    private BukkitTask snapshotTask;

    @Override
    public void onEnable() {
        // Writes the bundled default config only when none exists yet, so existing settings are
        // kept.
        saveDefaultConfig();

        // A missing key gives the empty default and leads to generation below; trimming keeps
        // surrounding whitespace out of the token that the handler compares.
        this.bearerToken = getConfig().getString("http.bearer_token", "").trim();
        if (this.bearerToken.isBlank()) {
            this.bearerToken = TokenGenerator.generate();
            // Saving the generated token means the next enable reads it back instead of generating
            // a different one.
            getConfig().set("http.bearer_token", this.bearerToken);
            saveConfig();
        }

        boolean enableJvm = getConfig().getBoolean("metrics.enable_jvm", true);
        boolean enableProcess = getConfig().getBoolean("metrics.enable_process", true);
        this.countBlockMovementOnly = getConfig().getBoolean("movement.count_block_changes_only", true);

        // Created before the snapshot task, the listeners and the HTTP handler, all of which are
        // given this instance.
        this.metricsRegistry = new MetricsRegistry(getServer(), enableJvm, enableProcess);
        scheduleSnapshotTask();

        registerListeners();
        startHttpServer();
    }

    @Override
    public void onDisable() {
        if (this.httpServer != null) {
            // A delay of zero stops at once, without waiting for exchanges that are still in
            // progress.
            this.httpServer.stop(0);
            this.httpServer = null;
        }
        if (this.httpExecutor != null) {
            // The server is stopped first so that no new exchanges are dispatched; shutdownNow
            // then interrupts any handler threads that are still running.
            this.httpExecutor.shutdownNow();
            this.httpExecutor = null;
        }
        if (this.snapshotTask != null) {
            this.snapshotTask.cancel();
            this.snapshotTask = null;
        }
    }

    private void registerListeners() {
        final PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new BlockBreakListener(metricsRegistry), this);
        pluginManager.registerEvents(new BlockPlaceListener(metricsRegistry), this);
        pluginManager.registerEvents(new DeathListener(metricsRegistry), this);
        pluginManager.registerEvents(new ChatListener(metricsRegistry), this);
        pluginManager.registerEvents(new MoveListener(metricsRegistry, countBlockMovementOnly), this);
        pluginManager.registerEvents(new ConnectionListener(metricsRegistry), this);
        pluginManager.registerEvents(new CommandListener(metricsRegistry), this);
        pluginManager.registerEvents(new ChunkListener(metricsRegistry), this);
        pluginManager.registerEvents(new PluginListener(metricsRegistry), this);
        pluginManager.registerEvents(new CraftListener(metricsRegistry), this);
        pluginManager.registerEvents(new EntityKillListener(metricsRegistry), this);
    }

    private void startHttpServer() {
        final String bindAddress = getConfig().getString("http.bind_address", "0.0.0.0").trim();
        final int port = getConfig().getInt("http.port", 9149);
        String path = getConfig().getString("http.path", "/metrics").trim();
        // Turns a configured value such as metrics into /metrics before it is used as the context
        // root.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        final InetSocketAddress socketAddress = new InetSocketAddress(bindAddress, port);
        try {
            // A backlog of 0 makes the JDK use the system default queue length.
            this.httpServer = HttpServer.create(socketAddress, 0);
        } catch (IOException ex) {
            getLogger().severe(String.format(Locale.ROOT, "Failed to start HTTP server on %s:%d", bindAddress, port));
            getLogger().severe(ex.getMessage());
            return;
        }

        // With two threads, at most two scrapes run at the same time and further requests wait in
        // the queue.
        this.httpExecutor = Executors.newFixedThreadPool(2);
        this.httpServer.setExecutor(this.httpExecutor);
        this.httpServer.createContext(path, new MetricsHttpHandler(metricsRegistry, bearerToken));
        this.httpServer.start();
        getLogger().info(String.format(Locale.ROOT, "Prometheus endpoint listening on http://%s:%d%s", bindAddress, port, path));
    }

    private void scheduleSnapshotTask() {
        // At the nominal 20 ticks per second the default of 15 gives 300 ticks, while 0 or a
        // negative value is raised to 20 ticks (one second).
        int intervalSeconds = getConfig().getInt("metrics.entity_snapshot_interval_seconds", 15);
        long intervalTicks = Math.max(20L, intervalSeconds * 20L);

        // One refresh runs right away so that snapshot values exist before the first timer period,
        // which starts only after intervalTicks.
        this.metricsRegistry.refreshEntitySnapshots();
        // runTaskTimer runs the refresh on the main server thread, first after one interval and
        // then every interval.
        this.snapshotTask = Bukkit.getScheduler().runTaskTimer(this, this.metricsRegistry::refreshEntitySnapshots, intervalTicks, intervalTicks);
    }

}
