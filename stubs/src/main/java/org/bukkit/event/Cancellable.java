// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event;

/**
 * An event that a listener can cancel.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}