// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task once, delay ticks from now. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
