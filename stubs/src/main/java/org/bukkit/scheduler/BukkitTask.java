// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
