// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/**
 * A plugin is being disabled.
 */
public class PluginDisableEvent extends Event {
}