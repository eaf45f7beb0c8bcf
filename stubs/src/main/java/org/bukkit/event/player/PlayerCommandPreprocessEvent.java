// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.player;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player sends a command, such as "/tp a b".
 */
public class PlayerCommandPreprocessEvent extends Event implements Cancellable {

    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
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