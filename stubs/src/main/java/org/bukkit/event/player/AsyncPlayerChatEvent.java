// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.player;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player sends a chat message; fired off the server thread.
 */
public class AsyncPlayerChatEvent extends Event implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}