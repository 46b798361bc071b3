// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit;

public enum Material {
    AIR, CHEST, ENDER_CHEST, DIAMOND_SWORD, IRON_HELMET, SHIELD, BREAD
}
