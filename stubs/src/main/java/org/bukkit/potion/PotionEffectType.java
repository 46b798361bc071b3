// Stand-in for the Bukkit/Spigot server API (see README).
package org.bukkit.potion;

/**
 * Only SPEED and POISON exist here, unlike Bukkit's full list.
 */
public class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType POISON = new PotionEffectType("POISON");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
