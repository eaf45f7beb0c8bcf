// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

/**
 * An online player.
 */
public interface Player extends HumanEntity {

    int getPing();
}