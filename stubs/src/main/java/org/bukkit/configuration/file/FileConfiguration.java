// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A YAML configuration, read and written through the nested maps it is made with; a dotted path
 * such as "http.port" walks them.
 */
public class FileConfiguration {

    private final Map<String, Object> root;

    public FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Integer value ? value : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> map = this.root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = map.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(keys[i], child);
            }
            map = (Map<String, Object>) child;
        }
        map.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object value = this.root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }
}