// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.entity;

/**
 * Entity types.
 */
public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP
}