// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.event;

public abstract class Event {
}
