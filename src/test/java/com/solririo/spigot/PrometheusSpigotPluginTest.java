package com.solririo.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solririo.spigot.metrics.MetricsRegistry;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinServer;

/**
 * The plugin's start, its endpoint, and what it serves as a whole.
 */
class PrometheusSpigotPluginTest {

    @TempDir
    Path folder;

    @Test
    void enableWritesTheConfigWithATokenThatSurvivesARestart() throws Exception {
        // A plain PluginRun writes no config, so the plugin itself must create config.yml with a
        // non-blank token.
        try (PluginRun run = new PluginRun(this.folder)) {
            String token = run.setting("http.bearer_token");
            assertFalse(token.isBlank());
            run.server.console("disable PrometheusSpigot");
            // Binding the configured port succeeds only if disabling the plugin released it. The
            // socket is closed at once so that enabling can bind the port again.
            new ServerSocket(Integer.parseInt(run.setting("http.port"))).close();
            run.server.console("enable PrometheusSpigot");
            // The token after re-enabling equals the first one, so enabling keeps a saved token
            // rather than generating another.
            assertEquals(token, run.setting("http.bearer_token"));
            assertEquals(200, run.get("/metrics", "Bearer " + token).statusCode());
        }
    }

    @Test
    void onlyTheRightTokenIsServedAtAPathGivenWithoutSlash() throws Exception {
        // The path is given without a leading slash, yet "/metrics" answers 200.
        try (PluginRun run = PluginRun.withConfig(this.folder, "http.path", "metrics")) {
            HttpResponse<String> response = run.get("/metrics", "Bearer " + run.setting("http.bearer_token"));
            assertEquals(200, response.statusCode());
            assertEquals("text/plain; version=0.0.4; charset=utf-8", response.headers().firstValue("Content-Type").orElse(""));
            assertTrue(response.body().contains("# TYPE spigot_chat_messages_total counter"));
            // Both a missing header and a wrong token get 401.
            assertEquals(401, run.get("/metrics", null).statusCode());
            assertEquals(401, run.get("/metrics", "Bearer wrong").statusCode());
        }
    }

    @Test
    void anotherPluginsEnableAndDisableAreCounted() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            Path other = Files.createDirectories(this.folder.resolve("other"));
            Files.writeString(other.resolve("plugin.yml"), "name: Other\nmain: " + OtherPlugin.class.getName() + "\n");
            run.server.load(other.toFile());
            run.server.console("disable Other");
            // The enable count of 2 covers this plugin's own enable and Other's, and the single
            // disable is Other's.
            run.expect("spigot_plugin_enable_total 2", "spigot_plugin_disable_total 1");
        }
    }

    @Test
    void jvmAndProcessMetricsFollowTheirSettings() throws Exception {
        try (PluginRun run = PluginRun.withConfig(this.folder, "metrics.enable_jvm", false, "metrics.enable_process", false)) {
            // The pattern matches both sample lines and "# HELP" or "# TYPE" lines for any jvm_ or
            // process_ metric.
            assertTrue(run.metrics().stream().noneMatch(line -> line.matches("(# \\w+ )?(jvm|process)_.*")));
        }
        try (PluginRun run = PluginRun.withConfig(this.folder)) {
            assertTrue(run.metrics().stream().anyMatch(line -> line.startsWith("jvm_threads ")));
            assertTrue(run.metrics().stream().anyMatch(line -> line.startsWith("process_uptime_seconds ")));
        }
    }

    @Test
    void labelValuesEscapeBackslashQuoteAndNewline() throws Exception {
        StandinServer server = new StandinServer(this.folder.toFile());
        try {
            MetricsRegistry registry = new MetricsRegistry(server, false, false);
            registry.incrementBlocksBroken(Material.STONE, "a\\b\"c\nd");
            // A backslash, quote and newline in a label value must render as backslash-backslash,
            // backslash-quote and backslash-n. The Java literal doubles each backslash again.
            assertTrue(registry.render().contains("spigot_blocks_broken_by_player_total{player=\"a\\\\b\\\"c\\nd\",material=\"stone\"} 1\n"));
        } finally {
            // Stopped in finally because no PluginRun owns this server.
            server.console("stop");
        }
    }

    /**
     * A second plugin for the server to enable and disable.
     */
    public static final class OtherPlugin extends JavaPlugin {
    }
}
