// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/**
 * A plugin has been enabled.
 */
public class PluginEnableEvent extends Event {
}