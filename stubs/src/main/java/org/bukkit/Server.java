// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A running server.
 */
public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}