// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
