// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.plugin;

public interface Plugin {
}
