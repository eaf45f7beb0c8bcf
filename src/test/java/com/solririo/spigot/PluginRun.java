package com.solririo.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;
import standin.StandinServer;

/**
 * The plugin running on the stand-in server in a folder, loaded from the build's classes folder as
 * a server loads it, and scraped over HTTP on 127.0.0.1.
 */
final class PluginRun implements AutoCloseable {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final StandinServer server;
    private final Path config;

    /**
     * Starts the server with whatever config the folder holds, or none.
     */
    PluginRun(Path folder) throws Exception {
        this.config = folder.resolve("plugins/PrometheusSpigot/config.yml");
        this.server = new StandinServer(folder.toFile());
        this.server.load(new File("target/classes"));
    }

    /**
     * Writes a config binding 127.0.0.1 on a free port, with the given path and value pairs set,
     * then starts the server.
     */
    static PluginRun withConfig(Path folder, Object... settings) throws Exception {
        Map<String, Object> root = new LinkedHashMap<>();
        FileConfiguration config = new FileConfiguration(root);
        config.set("http.bind_address", "127.0.0.1");
        try (ServerSocket socket = new ServerSocket(0)) {
            config.set("http.port", socket.getLocalPort());
        }
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        Path file = Files.createDirectories(folder.resolve("plugins/PrometheusSpigot")).resolve("config.yml");
        Files.writeString(file, new Yaml().dump(root));
        return new PluginRun(folder);
    }

    /**
     * A setting as saved in the plugin's config.yml.
     */
    String setting(String path) throws Exception {
        Map<String, Object> root = new Yaml().load(Files.readString(this.config));
        return new FileConfiguration(root).getString(path, null);
    }

    HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + setting("http.port") + path));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A scrape, checked as a scraper checks it: each metric name has one TYPE line.
     */
    List<String> metrics() throws Exception {
        List<String> scraped = get("/metrics", "Bearer " + setting("http.bearer_token")).body().lines().toList();
        List<String> types = scraped.stream().filter(line -> line.startsWith("# TYPE ")).toList();
        assertEquals(types.size(), types.stream().distinct().count(), () -> String.join("\n", scraped));
        return scraped;
    }

    void expect(String... lines) throws Exception {
        List<String> scraped = metrics();
        for (String line : lines) {
            assertTrue(scraped.contains(line), () -> "missing: " + line + "\n" + String.join("\n", scraped));
        }
    }

    @Override
    public void close() {
        this.server.console("stop");
    }
}
