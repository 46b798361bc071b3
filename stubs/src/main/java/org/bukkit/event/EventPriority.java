// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    LOWEST, NORMAL, HIGHEST
}
