// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Base of a plugin's main class; the server gives it its name and data folder through init.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File configFile;
    private Map<String, Object> configRoot;

    /**
     * Called by the server once, before the plugin is enabled.
     */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void saveDefaultConfig() {
        if (this.configFile.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            this.configFile.getParentFile().mkdirs();
            Files.copy(in, this.configFile.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Bukkit returns one cached configuration with defaults from the jar's config.yml; this builds
     * a new FileConfiguration on each call and sets no defaults.
     */
    public FileConfiguration getConfig() {
        return new FileConfiguration(configRoot());
    }

    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Bukkit's saveConfig logs an IOException and creates missing parent folders; this throws
        // UncheckedIOException and creates none.
        try (Writer writer = Files.newBufferedWriter(this.configFile.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(configRoot(), writer);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public Server getServer() {
        return this.server;
    }

    public Logger getLogger() {
        return Logger.getLogger(this.name);
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Reads config.yml from the data folder on first use; an absent or empty file gives an empty map.
     */
    private Map<String, Object> configRoot() {
        if (this.configRoot == null) {
            this.configRoot = new LinkedHashMap<>();
            if (this.configFile.exists()) {
                try (Reader reader = Files.newBufferedReader(this.configFile.toPath(), StandardCharsets.UTF_8)) {
                    Map<String, Object> loaded = new Yaml().load(reader);
                    if (loaded != null) {
                        this.configRoot = loaded;
                    }
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }
        return this.configRoot;
    }
}
