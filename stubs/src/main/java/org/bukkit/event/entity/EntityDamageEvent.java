// Stand-in for the Bukkit API (see README): called members only.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

/**
 * An entity takes damage.
 */
public class EntityDamageEvent extends Event {

    private final DamageCause cause;

    public EntityDamageEvent(DamageCause cause) {
        this.cause = cause;
    }

    public DamageCause getCause() {
        return this.cause;
    }

    /**
     * Causes of damage.
     */
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, VOID, STARVATION
    }
}