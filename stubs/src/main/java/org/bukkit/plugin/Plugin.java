// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.plugin;

/**
 * A loaded plugin.
 */
public interface Plugin {

    String getName();
}