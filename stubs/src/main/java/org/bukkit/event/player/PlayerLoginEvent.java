// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.player;

import org.bukkit.event.Event;

/**
 * A player tries to log in.
 */
public class PlayerLoginEvent extends Event {

    private final Result result;

    public PlayerLoginEvent(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return this.result;
    }

    /**
     * Whether the login is allowed, or why not.
     */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}