// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
