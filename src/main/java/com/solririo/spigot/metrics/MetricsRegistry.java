/*
 * Counts server activity and reads live server and JVM figures, then renders them all as
 * Prometheus text exposition. Callers bump counters through the increment methods, which normalize
 * label values and add to LongAdder instances held in plain fields or in concurrent maps keyed by
 * one string or by a two-string pair. Entity and tile entity counts are gathered separately by
 * refreshEntitySnapshots into unmodifiable maps held in volatile fields, and render reads whatever
 * snapshot is current. Everything else is asked of the server, of optional methods resolved once
 * by reflection in the constructor, and of the JVM management beans at render time. An optional
 * method that is absent, or that fails when invoked, makes its metrics drop out of the output
 * instead of raising an error.
 */
package com.solririo.spigot.metrics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public final class MetricsRegistry {
    private final Server server;
    private final boolean enableJvm;
    private final boolean enableProcess;
    /**
     * Captured when the registry is built, so process_uptime_seconds counts from construction, not
     * from JVM start.
     */
    private final long startTimeMillis;
    /**
     * Each of these four is null when findMethod did not find a public no-argument method of that
     * name. Every reader checks for null before use.
     */
    private final Method serverTpsMethod;
    private final Method serverMsptMethod;
    private final Method playerPingMethod;
    private final Method chunkTileEntitiesMethod;

    /**
     * Replaced as whole maps by refreshEntitySnapshots and never changed in place. Each one starts
     * as an empty map, so before the first refresh render writes only the HELP and TYPE lines for
     * these metrics.
     */
    private volatile Map<String, Long> entityCountsSnapshot = Collections.emptyMap();
    private volatile Map<String, Long> tileEntityCountsSnapshot = Collections.emptyMap();

    /**
     * Unlabeled totals. LongAdder lets many threads increment at once, and render reads each with
     * sum().
     */
    private final LongAdder chatMessages = new LongAdder();
    private final LongAdder playerMovements = new LongAdder();
    private final LongAdder playerJoins = new LongAdder();
    private final LongAdder playerQuits = new LongAdder();
    private final LongAdder chunkLoads = new LongAdder();
    private final LongAdder chunkUnloads = new LongAdder();
    private final LongAdder chunkGenerations = new LongAdder();
    private final LongAdder pluginEnables = new LongAdder();
    private final LongAdder pluginDisables = new LongAdder();

    /**
     * One LongAdder per normalized label value, created on first use. Nothing here removes
     * entries, so every distinct value stays for the lifetime of the registry.
     */
    private final ConcurrentHashMap<String, LongAdder> blocksPlacedByMaterial = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> blocksBrokenByMaterial = new ConcurrentHashMap<>();
    /**
     * The order of the pair's parts must match the label names passed to appendLabeledCounterAdder
     * in render. Here that is player first, then material.
     */
    private final ConcurrentHashMap<LabelPair, LongAdder> blocksBrokenByPlayerMaterial = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<LabelPair, LongAdder> blocksPlacedByPlayerMaterial = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> deathsByCause = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> loginFailuresByReason = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> commandsBlocked = new ConcurrentHashMap<>();
    /**
     * Keyed as (command, source), the reverse of the player-first order used by the block and
     * crafting maps.
     */
    private final ConcurrentHashMap<LabelPair, LongAdder> commandsExecuted = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> itemsCraftedByMaterial = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<LabelPair, LongAdder> itemsCraftedByPlayerMaterial = new ConcurrentHashMap<>();
    /**
     * Keyed as (entity type, killer).
     */
    private final ConcurrentHashMap<LabelPair, LongAdder> entityKills = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> playerMovementsByPlayer = new ConcurrentHashMap<>();

    /**
     * CPU nanoseconds last read per live thread, and the sum last read for threads that have since
     * ended, so jvm_thread_cpu_seconds_total never falls.
     */
    private final Map<Long, Long> threadCpuNanos = new HashMap<>();
    /**
     * Read and written only inside the synchronized appendThreadCpuMetrics, together with
     * threadCpuNanos.
     */
    private long endedThreadCpuNanos;

    public MetricsRegistry(Server server, boolean enableJvm, boolean enableProcess) {
        this.server = server;
        this.enableJvm = enableJvm;
        this.enableProcess = enableProcess;
        this.startTimeMillis = System.currentTimeMillis();
        // Optional API methods, looked up reflectively; null when the server does not provide them
        this.serverTpsMethod = findMethod(server.getClass(), "getTPS");
        this.serverMsptMethod = findMethod(server.getClass(), "getAverageTickTime");
        // Resolved on the Player interface and later invoked on each online player.
        this.playerPingMethod = findMethod(Player.class, "getPing");
        this.chunkTileEntitiesMethod = findMethod(Chunk.class, "getTileEntities");
    }

    public void incrementChatMessages() {
        chatMessages.increment();
    }

    /**
     * Feeds only the global counter. The per-player overload below uses a separate map, so a
     * caller that wants both figures must call both.
     */
    public void incrementPlayerMovements() {
        playerMovements.increment();
    }

    public void incrementPlayerMovements(String player) {
        incrementLabeledCounter(playerMovementsByPlayer, player);
    }

    public void incrementPlayerJoins() {
        playerJoins.increment();
    }

    public void incrementPlayerQuits() {
        playerQuits.increment();
    }

    /**
     * The reason is normalized, so "Banned" and " banned " land in the same entry.
     */
    public void incrementPlayerLoginFailed(String reason) {
        incrementLabeledCounter(loginFailuresByReason, reason);
    }

    public void incrementBlocksBroken(Material material) {
        incrementLabeledCounter(blocksBrokenByMaterial, material.name());
    }

    /**
     * Adds to the (player, material) map only. The material-only total is a separate counter
     * bumped by the one-argument overload.
     */
    public void incrementBlocksBroken(Material material, String player) {
        String normalizedMaterial = normalizeLabel(material.name());
        String normalizedPlayer = normalizeLabel(player);
        blocksBrokenByPlayerMaterial
                .computeIfAbsent(new LabelPair(normalizedPlayer, normalizedMaterial), key -> new LongAdder())
                .increment();
    }

    public void incrementBlocksPlaced(Material material) {
        incrementLabeledCounter(blocksPlacedByMaterial, material.name());
    }

    public void incrementBlocksPlaced(Material material, String player) {
        String normalizedMaterial = normalizeLabel(material.name());
        String normalizedPlayer = normalizeLabel(player);
        blocksPlacedByPlayerMaterial
                .computeIfAbsent(new LabelPair(normalizedPlayer, normalizedMaterial), key -> new LongAdder())
                .increment();
    }

    /**
     * The enum name is normalized the same way as free-text causes. FALL becomes "fall", so
     * incrementPlayerDeath("Fall") adds to the same entry.
     */
    public void incrementPlayerDeath(EntityDamageEvent.DamageCause cause) {
        incrementLabeledCounter(deathsByCause, cause.name());
    }

    public void incrementPlayerDeath(String cause) {
        incrementLabeledCounter(deathsByCause, cause);
    }

    public void incrementChunkLoads() {
        chunkLoads.increment();
    }

    public void incrementChunkUnloads() {
        chunkUnloads.increment();
    }

    public void incrementChunkGenerations() {
        chunkGenerations.increment();
    }

    /**
     * Both parts are normalized before the pair is built, so " /Home " from "Console" and "/home"
     * from "console" share one counter.
     */
    public void incrementCommandExecuted(String command, String source) {
        String normalizedCommand = normalizeLabel(command);
        String normalizedSource = normalizeLabel(source);
        commandsExecuted
                .computeIfAbsent(new LabelPair(normalizedCommand, normalizedSource), key -> new LongAdder())
                .increment();
    }

    public void incrementCommandBlocked(String command) {
        incrementLabeledCounter(commandsBlocked, command);
    }

    public void incrementPluginEnables() {
        pluginEnables.increment();
    }

    public void incrementPluginDisables() {
        pluginDisables.increment();
    }

    public void incrementItemsCrafted(Material material) {
        incrementLabeledCounter(itemsCraftedByMaterial, material.name());
    }

    public void incrementItemsCrafted(Material material, String player) {
        String normalizedMaterial = normalizeLabel(material.name());
        String normalizedPlayer = normalizeLabel(player);
        itemsCraftedByPlayerMaterial
                .computeIfAbsent(new LabelPair(normalizedPlayer, normalizedMaterial), key -> new LongAdder())
                .increment();
    }

    /**
     * The pair is built entity first, matching the "entity","killer" label order in render.
     */
    public void incrementEntityKill(EntityType entityType, String killer) {
        String normalizedEntity = normalizeLabel(entityType.name());
        String normalizedKiller = normalizeLabel(killer);
        entityKills.computeIfAbsent(new LabelPair(normalizedEntity, normalizedKiller), key -> new LongAdder())
                .increment();
    }

    /**
     * Walks every entity in every world and, when the chunk method exists, every tile entity in
     * every loaded chunk. It counts each by normalized type name into fresh maps, then publishes
     * them. Render never does this walk itself.
     */
    public void refreshEntitySnapshots() {
        Map<String, Long> entityCounts = new HashMap<>();
        Map<String, Long> tileCounts = new HashMap<>();
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                EntityType type = entity.getType();
                String label = normalizeLabel(type.name());
                entityCounts.merge(label, 1L, Long::sum);
            }
            // Without the reflective chunk method, the tile map stays empty, and
            // appendTileEntityMetrics also skips its output.
            if (chunkTileEntitiesMethod != null) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    Object result = invoke(chunkTileEntitiesMethod, chunk);
                    // An array of any BlockState subtype passes this check, because Java arrays of
                    // reference types are Object[]. A null result from a failed invoke fails it
                    // and adds nothing.
                    if (result instanceof Object[] states) {
                        for (Object state : states) {
                            if (state instanceof BlockState blockState) {
                                String label = normalizeLabel(blockState.getType().name());
                                tileCounts.merge(label, 1L, Long::sum);
                            }
                        }
                    }
                }
            }
        }
        // Each map is wrapped before it is assigned. The two fields are written one after the
        // other, so a render running between the writes sees the new entity counts with the
        // previous tile counts.
        entityCountsSnapshot = Collections.unmodifiableMap(entityCounts);
        tileEntityCountsSnapshot = Collections.unmodifiableMap(tileCounts);
    }

    /**
     * Builds the whole exposition text on each call, in this fixed order. First come the scalar
     * counters and the labeled counters, whose HELP and TYPE lines are written even when a map is
     * empty. Then the server gauges, snapshots, ping, performance, and finally the optional
     * process and JVM sections.
     */
    public String render() {
        StringBuilder builder = new StringBuilder();
        appendCounter(builder, "spigot_chat_messages_total", "Total chat messages sent", chatMessages.sum());
        appendCounter(builder, "spigot_player_movements_total", "Total player movement events", playerMovements.sum());
        appendCounter(builder, "spigot_players_joined_total", "Total player joins", playerJoins.sum());
        appendCounter(builder, "spigot_players_quit_total", "Total player quits", playerQuits.sum());
        appendCounter(builder, "spigot_chunk_loads_total", "Total chunk load events", chunkLoads.sum());
        appendCounter(builder, "spigot_chunk_unloads_total", "Total chunk unload events", chunkUnloads.sum());
        appendCounter(builder, "spigot_chunks_generated_total", "Total generated chunks", chunkGenerations.sum());
        appendCounter(builder, "spigot_plugin_enable_total", "Total plugin enable events", pluginEnables.sum());
        appendCounter(builder, "spigot_plugin_disable_total", "Total plugin disable events", pluginDisables.sum());

        appendLabeledCounterAdder(builder, "spigot_blocks_broken_total",
                "Blocks broken by material", "material", blocksBrokenByMaterial);
        appendLabeledCounterAdder(builder, "spigot_blocks_broken_by_player_total",
                "Blocks broken by player and material", "player", "material", blocksBrokenByPlayerMaterial);
        appendLabeledCounterAdder(builder, "spigot_blocks_placed_total",
                "Blocks placed by material", "material", blocksPlacedByMaterial);
        appendLabeledCounterAdder(builder, "spigot_blocks_placed_by_player_total",
                "Blocks placed by player and material", "player", "material", blocksPlacedByPlayerMaterial);
        appendLabeledCounterAdder(builder, "spigot_player_deaths_total",
                "Player deaths by cause", "cause", deathsByCause);
        appendLabeledCounterAdder(builder, "spigot_player_logins_failed_total",
                "Failed player logins by reason", "reason", loginFailuresByReason);
        appendLabeledCounterAdder(builder, "spigot_commands_blocked_total",
                "Blocked commands by name", "command", commandsBlocked);
        appendLabeledCounterAdder(builder, "spigot_commands_executed_total",
                "Commands executed by source", "command", "source", commandsExecuted);
        appendLabeledCounterAdder(builder, "spigot_items_crafted_total",
                "Items crafted by material", "material", itemsCraftedByMaterial);
        appendLabeledCounterAdder(builder, "spigot_items_crafted_by_player_total",
                "Items crafted by player and material", "player", "material", itemsCraftedByPlayerMaterial);
        appendLabeledCounterAdder(builder, "spigot_entities_killed_total",
                "Entities killed by player", "entity", "killer", entityKills);
        appendLabeledCounterAdder(builder, "spigot_player_movements_by_player_total",
                "Player movements by player", "player", playerMovementsByPlayer);

        // These gauges are read from the server at render time, not from counters.
        appendGauge(builder, "spigot_players_online", "Online player count", server.getOnlinePlayers().size());
        appendGauge(builder, "spigot_players_max", "Max player slots", server.getMaxPlayers());
        appendGauge(builder, "spigot_worlds_loaded", "Loaded world count", server.getWorlds().size());
        appendGauge(builder, "spigot_chunks_loaded", "Loaded chunk count", countLoadedChunks());
        appendGauge(builder, "spigot_plugins_loaded", "Loaded plugin count", server.getPluginManager().getPlugins().length);
        appendGauge(builder, "spigot_tasks_pending", "Pending scheduled tasks", server.getScheduler().getPendingTasks().size());
        appendGauge(builder, "spigot_tasks_running", "Active scheduled tasks", server.getScheduler().getActiveWorkers().size());

        // Entity and tile output comes from the last snapshot. How fresh it is depends on when
        // refreshEntitySnapshots last ran.
        appendEntityMetrics(builder);
        appendTileEntityMetrics(builder);
        appendPlayerPingMetrics(builder);
        appendPerformanceMetrics(builder);

        // The constructor flags decide whether these sections appear at all.
        if (enableProcess) {
            appendProcessMetrics(builder);
        }
        if (enableJvm) {
            appendJvmMetrics(builder);
        }
        return builder.toString();
    }

    private void appendProcessMetrics(StringBuilder builder) {
        // Milliseconds since construction divided by 1000. For example, 1234 ms becomes "1.234".
        double uptimeSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000.0;
        appendGauge(builder, "process_uptime_seconds", "Process uptime in seconds", formatDouble(uptimeSeconds));
    }

    private void appendJvmMetrics(StringBuilder builder) {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        Map<String, Long> used = new HashMap<>();
        Map<String, Long> max = new HashMap<>();
        // Both areas always get a used value. A max value appears only where MemoryUsage reports
        // one, since getMax() returns -1 when it is undefined.
        collectMemoryUsage(used, max, "heap", heap);
        collectMemoryUsage(used, max, "nonheap", nonHeap);
        appendLabeledGauge(builder, "jvm_memory_used_bytes", "JVM memory used in bytes", "area", used);
        // The max metric, header included, is left out entirely when neither area defines a
        // maximum.
        if (!max.isEmpty()) {
            appendLabeledGauge(builder, "jvm_memory_max_bytes", "JVM memory max in bytes", "area", max);
        }

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        appendGauge(builder, "jvm_threads", "Current JVM thread count", threadBean.getThreadCount());
        appendThreadCpuMetrics(builder, threadBean);
        appendGcMetrics(builder);
    }

    /**
     * Keeps a counter that never decreases even though threads come and go. It sums current CPU
     * time of live threads, plus the last reading of every thread that has since ended.
     * Synchronization keeps concurrent renders from adding an ended thread's time twice.
     */
    private synchronized void appendThreadCpuMetrics(StringBuilder builder, ThreadMXBean threadBean) {
        if (!threadBean.isThreadCpuTimeSupported()) {
            return;
        }
        // Turns measurement on if it is supported but off. If the security manager refuses, the
        // metric is skipped for this render.
        if (!threadBean.isThreadCpuTimeEnabled()) {
            try {
                threadBean.setThreadCpuTimeEnabled(true);
            } catch (SecurityException ex) {
                return;
            }
        }
        long totalNanos = 0L;
        Map<Long, Long> liveNanos = new HashMap<>();
        for (long threadId : threadBean.getAllThreadIds()) {
            // getThreadCpuTime returns -1 for a thread that has ended or when measurement is off.
            // Such readings, and zero readings, are left out of liveNanos.
            long time = threadBean.getThreadCpuTime(threadId);
            if (time > 0) {
                totalNanos += time;
                liveNanos.put(threadId, time);
            }
        }
        // A thread read last time and not now has ended: its last reading stays in the total.
        threadCpuNanos.keySet().removeAll(liveNanos.keySet());
        for (long time : threadCpuNanos.values()) {
            endedThreadCpuNanos += time;
        }
        threadCpuNanos.clear();
        threadCpuNanos.putAll(liveNanos);
        // The accumulated ended time is added on every call, not just this call's increment, so
        // the reported total keeps all past threads.
        totalNanos += endedThreadCpuNanos;
        // Nanoseconds to seconds. For example, 400_000_000 ns becomes "0.400".
        double totalSeconds = totalNanos / 1_000_000_000.0;
        appendCounter(builder, "jvm_thread_cpu_seconds_total",
                "Total CPU seconds used by JVM threads", formatDouble(totalSeconds));
    }

    private void appendGcMetrics(StringBuilder builder) {
        Map<String, Long> gcCounts = new HashMap<>();
        Map<String, String> gcTimes = new HashMap<>();
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // The collector name is normalized like any other label, so it arrives trimmed and
            // lower-cased.
            String name = normalizeLabel(gcBean.getName());
            long count = gcBean.getCollectionCount();
            long timeMillis = gcBean.getCollectionTime();
            // Either bean value is -1 when the collector does not define it. That collector is
            // then left out of that map only.
            if (count >= 0) {
                gcCounts.put(name, count);
            }
            if (timeMillis >= 0) {
                double seconds = timeMillis / 1000.0;
                gcTimes.put(name, formatDouble(seconds));
            }
        }
        // A header is written only when at least one collector reported, unlike the event
        // counters.
        if (!gcCounts.isEmpty()) {
            appendLabeledCounterLong(builder, "jvm_gc_pause_seconds_count", "GC pause count", "gc", gcCounts);
        }
        if (!gcTimes.isEmpty()) {
            appendLabeledCounterString(builder, "jvm_gc_pause_seconds_total", "Total GC pause time", "gc", gcTimes);
        }
    }

    private void appendEntityMetrics(StringBuilder builder) {
        appendLabeledGauge(builder, "spigot_entities_total", "Entities by type", "type", entityCountsSnapshot);
    }

    private void appendTileEntityMetrics(StringBuilder builder) {
        // The tile metric is absent, not just empty, when the chunk method was not found.
        if (chunkTileEntitiesMethod == null) {
            return;
        }
        appendLabeledGauge(builder, "spigot_tile_entities_total", "Tile entities by type", "type", tileEntityCountsSnapshot);
    }

    /**
     * With no ping method, neither the per-player gauge nor the histogram is written. With the
     * method present, the histogram is written even when no players are online.
     */
    private void appendPlayerPingMetrics(StringBuilder builder) {
        if (playerPingMethod == null) {
            return;
        }
        List<Integer> pings = new ArrayList<>();
        Map<String, Long> pingsByPlayer = new HashMap<>();
        for (Player player : server.getOnlinePlayers()) {
            Integer ping = readPing(player);
            if (ping != null) {
                pings.add(ping);
                // Keyed by the raw player name. Unlike event labels, it is not normalized.
                pingsByPlayer.put(player.getName(), (long) ping);
            }
        }
        // The per-player gauge header appears only when at least one ping was read.
        if (!pingsByPlayer.isEmpty()) {
            appendLabeledGauge(builder, "spigot_player_ping_ms_player", "Player ping in milliseconds", "player", pingsByPlayer);
        }
        appendPingHistogram(builder, pings);
    }

    private void appendPingHistogram(StringBuilder builder, List<Integer> pings) {
        // Upper bounds in milliseconds, in increasing order. The placing loop depends on that
        // order, because it stops at the first bound that is greater than or equal to the ping.
        double[] buckets = new double[]{25, 50, 100, 150, 200, 300, 500, 1000};
        // Last slot holds pings above the highest bucket bound
        long[] bucketCounts = new long[buckets.length + 1];
        long total = 0L;
        long sum = 0L;
        for (int ping : pings) {
            total += 1;
            // Summed as long, so adding many int pings does not overflow an int.
            sum += ping;
            boolean placed = false;
            for (int i = 0; i < buckets.length; i++) {
                // Each ping lands in exactly one slot: the smallest bound it does not exceed. A
                // ping of exactly 50 goes to the 50 slot, not the 100 slot.
                if (ping <= buckets[i]) {
                    bucketCounts[i] += 1;
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                bucketCounts[bucketCounts.length - 1] += 1;
            }
        }
        appendHelpAndType(builder, "spigot_player_ping_ms", "Player ping histogram", "histogram");
        long cumulative = 0L;
        // Prometheus histogram buckets are cumulative. Example: pings 30, 120, 1500 give per-slot
        // counts 50:1, 150:1, overflow:1. The output is le=25 0, le=50 1, le=100 1, le=150 2, and
        // so on up to le=1000 2, then +Inf 3, count 3, sum 1650.
        for (int i = 0; i < buckets.length; i++) {
            cumulative += bucketCounts[i];
            appendHistogramBucket(builder, "spigot_player_ping_ms_bucket", buckets[i], cumulative);
        }
        // The +Inf bucket adds the overflow slot, so it always equals the count line.
        cumulative += bucketCounts[bucketCounts.length - 1];
        appendHistogramBucket(builder, "spigot_player_ping_ms_bucket", Double.POSITIVE_INFINITY, cumulative);
        builder.append("spigot_player_ping_ms_count ").append(total).append('\n');
        builder.append("spigot_player_ping_ms_sum ").append(sum).append('\n');
    }

    private void appendPerformanceMetrics(StringBuilder builder) {
        double[] tps = readTps();
        // Indices 0, 1 and 2 of the returned array become the 1m, 5m and 15m samples. Shorter
        // arrays, or a failed call, leave the metric out.
        if (tps != null && tps.length >= 3) {
            appendLabeledGauge(builder, "spigot_tps", "Server TPS by interval", "interval", "1m", formatDouble(tps[0]));
            // Written as raw sample lines, so the HELP and TYPE header from the line above covers
            // all three samples of one metric.
            builder.append("spigot_tps{interval=\"5m\"} ").append(formatDouble(tps[1])).append('\n');
            builder.append("spigot_tps{interval=\"15m\"} ").append(formatDouble(tps[2])).append('\n');
        }
        Double mspt = readMspt();
        // Left out when the method is absent, fails, or returns something other than a boxed
        // double.
        if (mspt != null) {
            appendGauge(builder, "spigot_mspt", "Average milliseconds per tick", formatDouble(mspt));
        }
    }

    private void collectMemoryUsage(Map<String, Long> used, Map<String, Long> max, String area, MemoryUsage usage) {
        used.put(area, usage.getUsed());
        if (usage.getMax() >= 0) {
            max.put(area, usage.getMax());
        }
    }

    /**
     * The long and String overloads write the same layout. The String forms take values already
     * formatted by formatDouble.
     */
    private void appendCounter(StringBuilder builder, String name, String help, long value) {
        appendHelpAndType(builder, name, help, "counter");
        builder.append(name).append(' ').append(value).append('\n');
    }

    private void appendCounter(StringBuilder builder, String name, String help, String value) {
        appendHelpAndType(builder, name, help, "counter");
        builder.append(name).append(' ').append(value).append('\n');
    }

    private void appendGauge(StringBuilder builder, String name, String help, long value) {
        appendHelpAndType(builder, name, help, "gauge");
        builder.append(name).append(' ').append(value).append('\n');
    }

    private void appendGauge(StringBuilder builder, String name, String help, String value) {
        appendHelpAndType(builder, name, help, "gauge");
        builder.append(name).append(' ').append(value).append('\n');
    }

    /**
     * Samples are sorted by label value, so repeated renders list series in a stable order
     * whatever the iteration order of the map.
     */
    private void appendLabeledGauge(StringBuilder builder, String name, String help, String label, Map<String, Long> values) {
        appendHelpAndType(builder, name, help, "gauge");
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .forEach(entry -> builder.append(name)
                        .append('{')
                        .append(label)
                        .append("=\"")
                        .append(escapeLabelValue(entry.getKey()))
                        .append("\"} ")
                        .append(entry.getValue())
                        .append('\n'));
    }

    /**
     * Reads each adder's sum at the moment it is written. Increments that land during rendering
     * may or may not be included.
     */
    private void appendLabeledCounterAdder(StringBuilder builder, String name, String help, String label, Map<String, LongAdder> values) {
        appendHelpAndType(builder, name, help, "counter");
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .forEach(entry -> builder.append(name)
                        .append('{')
                        .append(label)
                        .append("=\"")
                        .append(escapeLabelValue(entry.getKey()))
                        .append("\"} ")
                        .append(entry.getValue().sum())
                        .append('\n'));
    }

    private void appendLabeledCounterLong(StringBuilder builder, String name, String help, String label, Map<String, Long> values) {
        appendHelpAndType(builder, name, help, "counter");
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .forEach(entry -> builder.append(name)
                        .append('{')
                        .append(label)
                        .append("=\"")
                        .append(escapeLabelValue(entry.getKey()))
                        .append("\"} ")
                        .append(entry.getValue())
                        .append('\n'));
    }

    private void appendLabeledCounterString(StringBuilder builder, String name, String help, String label, Map<String, String> values) {
        appendHelpAndType(builder, name, help, "counter");
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .forEach(entry -> builder.append(name)
                        .append('{')
                        .append(label)
                        .append("=\"")
                        .append(escapeLabelValue(entry.getKey()))
                        .append("\"} ")
                        .append(entry.getValue())
                        .append('\n'));
    }

    /**
     * Sorts by the first part of the pair, then the second, and writes labelOne for first and
     * labelTwo for second. Callers must pass the label names in the same order the map's pairs
     * were built.
     */
    private void appendLabeledCounterAdder(StringBuilder builder, String name, String help, String labelOne, String labelTwo, Map<LabelPair, LongAdder> values) {
        appendHelpAndType(builder, name, help, "counter");
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(LabelPair::first).thenComparing(LabelPair::second)))
                .forEach(entry -> builder.append(name)
                        .append('{')
                        .append(labelOne)
                        .append("=\"")
                        .append(escapeLabelValue(entry.getKey().first()))
                        .append("\",")
                        .append(labelTwo)
                        .append("=\"")
                        .append(escapeLabelValue(entry.getKey().second()))
                        .append("\"} ")
                        .append(entry.getValue().sum())
                        .append('\n'));
    }

    /**
     * Writes one header and one sample. Callers may append more samples of the same metric right
     * after it, as appendPerformanceMetrics does.
     */
    private void appendLabeledGauge(StringBuilder builder, String name, String help, String label, String labelValue, String value) {
        appendHelpAndType(builder, name, help, "gauge");
        builder.append(name)
                .append('{')
                .append(label)
                .append("=\"")
                .append(escapeLabelValue(labelValue))
                .append("\"} ")
                .append(value)
                .append('\n');
    }

    /**
     * Every metric family gets exactly one HELP and one TYPE line, written before its samples.
     */
    private void appendHelpAndType(StringBuilder builder, String name, String help, String type) {
        builder.append("# HELP ").append(name).append(' ').append(help).append('\n');
        builder.append("# TYPE ").append(name).append(' ').append(type).append('\n');
    }

    private void incrementLabeledCounter(ConcurrentHashMap<String, LongAdder> map, String labelValue) {
        String normalized = normalizeLabel(labelValue);
        // computeIfAbsent on the concurrent map creates one adder per key even when threads race.
        // Every caller then increments that same adder.
        map.computeIfAbsent(normalized, key -> new LongAdder()).increment();
    }

    private long countLoadedChunks() {
        long total = 0L;
        for (World world : server.getWorlds()) {
            total += world.getLoadedChunks().length;
        }
        return total;
    }

    /**
     * Trims, then lower-cases with Locale.ROOT so the result does not depend on the JVM's default
     * locale. "  STONE " becomes "stone", and a blank value becomes "unknown". A null value throws
     * NullPointerException at trim.
     */
    private String normalizeLabel(String labelValue) {
        String trimmed = labelValue.trim();
        return trimmed.isEmpty() ? "unknown" : trimmed.toLowerCase(Locale.ROOT);
    }

    private Integer readPing(Player player) {
        if (playerPingMethod == null) {
            return null;
        }
        Object result = invoke(playerPingMethod, player);
        // Method.invoke boxes an int return value as Integer. Any other result, including null
        // from a failed invoke, gives no ping.
        if (result instanceof Integer ping) {
            return ping;
        }
        return null;
    }

    private double[] readTps() {
        if (serverTpsMethod == null) {
            return null;
        }
        Object result = invoke(serverTpsMethod, server);
        // A double[] return value comes back as the array itself, not boxed.
        if (result instanceof double[] tps) {
            return tps;
        }
        return null;
    }

    private Double readMspt() {
        if (serverMsptMethod == null) {
            return null;
        }
        Object result = invoke(serverMsptMethod, server);
        if (result instanceof Double value) {
            return value;
        }
        return null;
    }

    /**
     * Maps reflection failures, including an exception thrown inside the invoked method, to null.
     * Every caller treats null as "no value".
     */
    private Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, declared or inherited, that take no parameters.
     */
    private Method findMethod(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /**
     * The infinite bound is written as "+Inf", as the exposition format requires. Finite bounds
     * use three decimals, so 25 becomes "25.000".
     */
    private void appendHistogramBucket(StringBuilder builder, String name, double upperBound, long value) {
        builder.append(name)
                .append("{le=\"")
                .append(Double.isInfinite(upperBound) ? "+Inf" : formatDouble(upperBound))
                .append("\"} ")
                .append(value)
                .append('\n');
    }

    /**
     * Backslashes are escaped first, so the backslashes added for newlines and quotes are not
     * doubled. For example, a"b becomes a\"b.
     */
    private String escapeLabelValue(String value) {
        return value.replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("\"", "\\\"");
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every locale. For example, 19.98765 becomes
     * "19.988".
     */
    private String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Record equality and hashing come from both components. That lets a pair work as a map key,
     * with order mattering: (a, b) differs from (b, a).
     */
    private record LabelPair(String first, String second) {
    }
}
