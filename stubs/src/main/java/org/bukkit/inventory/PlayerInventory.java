// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.inventory;

public interface PlayerInventory {
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
