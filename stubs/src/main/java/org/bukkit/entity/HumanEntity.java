// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

/**
 * A human entity.
 */
public interface HumanEntity extends LivingEntity {

    String getName();
}