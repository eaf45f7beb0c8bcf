// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds the running server.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}