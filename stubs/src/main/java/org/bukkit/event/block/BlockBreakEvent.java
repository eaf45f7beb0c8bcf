// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player breaks a block.
 */
public class BlockBreakEvent extends Event implements Cancellable {

    /**
     * Unlike Bukkit's event, this stub keeps no dropped experience and no drop-items flag.
     */
    private final Block block;
    private final Player player;
    private boolean cancelled;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return this.block;
    }

    public Player getPlayer() {
        return this.player;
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
