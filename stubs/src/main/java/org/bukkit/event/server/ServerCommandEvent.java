// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A line is typed at the console.
 */
public class ServerCommandEvent extends Event implements Cancellable {

    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}