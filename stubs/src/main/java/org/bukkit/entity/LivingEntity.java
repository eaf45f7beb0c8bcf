// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

/**
 * An entity that can die.
 */
public interface LivingEntity extends Entity {

    Player getKiller();
}