// Stand-in for a player on the server stand-in (Server): what EventTeleport reads and changes of one.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ServerPlayer implements Player {
    private final Server server;
    private final String name;
    private final UUID uuid;
    boolean op;
    boolean online;
    Location location;
    private ItemStack[] contents = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand = new ItemStack(Material.AIR, 1);
    private int level;
    private float exp;
    private double health = 20;
    private int food = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    private final PlayerInventory inventory = new PlayerInventory() {
        @Override
        public ItemStack[] getContents() { return contents.clone(); }

        @Override
        public void setContents(ItemStack[] items) { contents = Arrays.copyOf(items, 36); }

        @Override
        public ItemStack[] getArmorContents() { return armor.clone(); }

        @Override
        public void setArmorContents(ItemStack[] items) { armor = Arrays.copyOf(items, 4); }

        @Override
        public ItemStack getItemInOffHand() { return offHand; }

        @Override
        public void setItemInOffHand(ItemStack item) { offHand = item != null ? item : new ItemStack(Material.AIR, 1); }
    };

    ServerPlayer(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    /**
     * A permission is granted exactly when the player is op; Bukkit also grants permissions whose
     * default is true and ones given by attachments.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) { server.tell(name, message); }

    @Override
    public Location getLocation() { return location; }

    @Override
    public boolean teleport(Location to) {
        location = to;
        server.print(name + " teleported to " + to);
        return true;
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    /**
     * Does nothing here; Bukkit resends the inventory to the client.
     */
    @Override
    public void updateInventory() {}

    @Override
    public int getLevel() { return level; }

    @Override
    public void setLevel(int level) { this.level = level; }

    @Override
    public float getExp() { return exp; }

    @Override
    public void setExp(float exp) { this.exp = exp; }

    @Override
    public double getHealth() { return health; }

    @Override
    public void setHealth(double health) { this.health = health; }

    @Override
    public int getFoodLevel() { return food; }

    @Override
    public void setFoodLevel(int food) { this.food = food; }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                server.tell(name, component.toPlainText() + " (click runs " + component.getClickEvent().getValue() + ")");
            }
        };
    }
}
