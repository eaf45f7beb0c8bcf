// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * A player dies.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }
}