package com.solririo.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the plugin reads from the server at scrape time or from its snapshots.
 */
class ServerGaugesTest {

    @TempDir
    Path folder;

    @Test
    void serverGaugesFollowTheServer() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join Steve");
            run.server.console("chunk load 1 0");
            run.expect("spigot_players_online 1", "spigot_players_max 20", "spigot_worlds_loaded 1",
                    "spigot_chunks_loaded 2", "spigot_plugins_loaded 1", "spigot_tasks_pending 1");
        }
    }

    @Test
    void entityCountsAppearAfterTheSnapshotInterval() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder, "metrics.entity_snapshot_interval_seconds", 1)) {
            run.server.console("join Steve");
            run.server.console("spawn ZOMBIE 2");
            run.server.console("place Steve CHEST");
            String zombies = "spigot_entities_total{type=\"zombie\"} 2";
            String chests = "spigot_tile_entities_total{type=\"chest\"} 1";
            List<String> before = run.metrics();
            // The scrape made straight after spawning must show neither count, since these series
            // come from a periodic snapshot and not from the live world.
            assertFalse(before.contains(zombies) || before.contains(chests));
            // Polls up to 50 times at 100 ms, about five seconds, for the chest line before expect
            // asserts all three.
            for (int i = 0; i < 50 && !run.metrics().contains(chests); i++) {
                Thread.sleep(100);
            }
            run.expect(zombies, "spigot_entities_total{type=\"player\"} 1", chests);
        }
    }

    @Test
    void pingsAreServedPerPlayerAndAsCumulativeHistogram() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            run.server.console("join A 30");
            run.server.console("join B 120");
            run.server.console("join C 2000");
            // Pings 30, 120 and 2000 fill the cumulative buckets as follows: 30 is at most 50, 120
            // is at most 150, and 2000 falls only under +Inf. That gives 0, 1, 1, 2, 2 and 3, with
            // a sum of 30 + 120 + 2000 = 2150. The player label keeps its uppercase "B".
            run.expect("spigot_player_ping_ms_player{player=\"B\"} 120",
                    "spigot_player_ping_ms_bucket{le=\"25.000\"} 0",
                    "spigot_player_ping_ms_bucket{le=\"50.000\"} 1",
                    "spigot_player_ping_ms_bucket{le=\"100.000\"} 1",
                    "spigot_player_ping_ms_bucket{le=\"150.000\"} 2",
                    "spigot_player_ping_ms_bucket{le=\"1000.000\"} 2",
                    "spigot_player_ping_ms_bucket{le=\"+Inf\"} 3",
                    "spigot_player_ping_ms_count 3",
                    "spigot_player_ping_ms_sum 2150");
        }
    }

    @Test
    void tpsAndMsptAreTheServersFigures() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            // Gives the server half a second of running before the scrape.
            Thread.sleep(500);
            List<String> scraped = run.metrics();
            double[] tps = run.server.getTPS();
            // The tolerance of 1.0 allows for the server's figures being read after the scrape, by
            // which time they may have moved.
            assertEquals(tps[0], value(scraped, "spigot_tps{interval=\"1m\"}"), 1.0);
            assertEquals(tps[1], value(scraped, "spigot_tps{interval=\"5m\"}"), 1.0);
            assertEquals(tps[2], value(scraped, "spigot_tps{interval=\"15m\"}"), 1.0);
            assertEquals(run.server.getAverageTickTime(), value(scraped, "spigot_mspt"), 1.0);
        }
    }

    @Test
    void threadCpuSecondsKeepAnEndedThreadsTime() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            CompletableFuture<Void> spun = new CompletableFuture<>();
            CompletableFuture<Void> release = new CompletableFuture<>();
            Thread worker = new Thread(() -> {
                // The worker spins until its own thread has used half a second of CPU, then holds
                // on release so that the first scrape sees it alive.
                while (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() < 500_000_000L) {
                    // spends half a second of CPU
                }
                spun.complete(null);
                release.join();
            });
            worker.start();
            spun.join();
            double alive = value(run.metrics(), "jvm_thread_cpu_seconds_total");
            release.complete(null);
            worker.join();
            // After the worker ends, the total must not drop below the earlier reading, so time
            // from ended threads has to be kept.
            assertTrue(value(run.metrics(), "jvm_thread_cpu_seconds_total") >= alive);
        }
    }

    private static double value(List<String> scraped, String series) {
        // Takes the first line that starts with the series name plus a space and parses the rest
        // as a double. orElseThrow fails the test when the series is missing.
        return scraped.stream().filter(line -> line.startsWith(series + " ")).findFirst()
                .map(line -> Double.parseDouble(line.substring(series.length() + 1))).orElseThrow();
    }
}
