// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Loads plugins and delivers events to their listeners.
 */
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    Plugin[] getPlugins();

    void callEvent(Event event);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}