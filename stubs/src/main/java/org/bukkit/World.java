// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit;

public interface World {
    String getName();
}
