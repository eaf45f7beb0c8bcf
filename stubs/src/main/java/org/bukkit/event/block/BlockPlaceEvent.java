// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player places a block.
 */
public class BlockPlaceEvent extends Event implements Cancellable {

    private final Block placed;
    private final Player player;
    private boolean cancelled;

    /**
     * Takes only the placed block and the player, whereas Bukkit's constructor also takes the
     * replaced block's state, the block placed against, the item in hand and whether building is
     * allowed.
     */
    public BlockPlaceEvent(Block placed, Player player) {
        this.placed = placed;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return this.placed;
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
