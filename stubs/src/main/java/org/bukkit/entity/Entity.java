// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

import org.bukkit.event.entity.EntityDamageEvent;

/**
 * An entity in a world.
 */
public interface Entity {

    EntityType getType();

    EntityDamageEvent getLastDamageCause();
}