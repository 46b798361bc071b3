// Stand-in for the Minecraft server that hosts EventTeleport: not a server, only what the plug-in,
// the console (Console) and the tests need of one. Everything it shows goes to one output, a line each.
package stubs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, BukkitScheduler {
    private record Handler(EventPriority priority, Method method, Listener listener) {}

    private record Task(long due, Runnable run) {}

    private final File pluginsFolder;
    private final Consumer<String> out;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { tell("console", message); }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    public Server(File pluginsFolder, Consumer<String> out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in that plugin.yml on the classpath names, with its commands, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((label, properties) -> {
            PluginCommand command = new PluginCommand(label);
            commands.put(label, command);
            for (Object alias : (List<Object>) properties.getOrDefault("aliases", List.of())) commands.put(alias.toString(), command);
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), commands);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        // Only onDisable runs; Bukkit's disabling also cancels the plug-in's tasks and unregisters
        // its listeners, which both stay active here.
        plugin.onDisable();
        print("Server stopped");
    }

    /** A player comes online; one who was here before comes back as they left. */
    public ServerPlayer join(String name, boolean op) {
        ServerPlayer player = players.computeIfAbsent(name, n -> new ServerPlayer(this, n, spawn()));
        player.op = op;
        player.online = true;
        print(name + " joined the game");
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(ServerPlayer player) {
        fire(new PlayerQuitEvent(player));
        player.online = false;
        print(player.getName() + " left the game");
    }

    /** A command line typed by a player, "/" included. */
    public void command(ServerPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        fire(event);
        if (!event.isCancelled()) dispatch(player, line.substring(1));
    }

    /** A command line typed at the console, without "/". */
    public void console(String line) {
        dispatch(console, line);
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String label = words[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) sender.sendMessage("Unknown command: /" + label);
        else command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** The player right-clicks a block; true when it opens. */
    public boolean click(ServerPlayer player, Material type) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, () -> type);
        fire(event);
        print(player.getName() + " clicked " + type + ": " + (event.isCancelled() ? "cancelled" : "opened"));
        return !event.isCancelled();
    }

    public void die(ServerPlayer player) {
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> drops = new ArrayList<>(Stream.of(inventory.getContents(), inventory.getArmorContents(),
                new ItemStack[] {inventory.getItemInOffHand()}).flatMap(Arrays::stream)
                .filter(item -> item != null && item.getType() != Material.AIR).toList());
        PlayerDeathEvent death = new PlayerDeathEvent(player, drops, Math.min(player.getLevel() * 7, 100));
        fire(death);
        print(player.getName() + " died, dropping " + death.getDrops() + " and " + death.getDroppedExp() + " exp");
        if (!death.getKeepInventory()) {
            inventory.setContents(new ItemStack[36]);
            inventory.setArmorContents(new ItemStack[4]);
            inventory.setItemInOffHand(null);
        }
        if (!death.getKeepLevel()) {
            player.setLevel(0);
            player.setExp(0);
        }
        player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
        player.setHealth(20);
        player.setFoodLevel(20);
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, spawn());
        fire(respawn);
        player.location = respawn.getRespawnLocation();
        print(player.getName() + " respawned at " + player.location);
    }

    /** Time passes: tasks run in the tick they are due. */
    public void tick(long ticks) {
        for (long end = now + ticks; now < end; ) {
            now++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due() <= now && tasks.remove(task)) task.run().run();
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable run, long delay) {
        Task task = new Task(now + delay, run);
        tasks.add(task);
        return () -> tasks.remove(task);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) handlers.add(new Handler(handler.priority(), method, listener));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    private void fire(Event event) {
        for (Handler handler : handlers) {
            // Every matching handler runs, even once the event is cancelled; Bukkit skips handlers
            // marked ignoreCancelled after a cancellation.
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A failing handler stops the event and the caller here, where Bukkit logs the
                // failure and goes on to the next handler.
                throw new IllegalStateException("Handler " + handler.method().getName() + " failed", e);
            }
        }
    }

    /** A world is made the first time its name is used. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, n -> () -> n);
    }

    public World getWorld(String name) { return worlds.get(name); }

    public Collection<ServerPlayer> getOnlinePlayers() {
        return players.values().stream().filter(ServerPlayer::isOnline).toList();
    }

    public ServerPlayer getPlayer(String name) {
        ServerPlayer player = (ServerPlayer) Bukkit.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return player;
    }

    public int broadcast(String message) {
        tell("everyone", message);
        return getOnlinePlayers().size();
    }

    void tell(String who, String message) {
        print("[" + who + "] " + message);
    }

    void print(String line) {
        out.accept(line);
    }

    private Location spawn() {
        return new Location(world("world"), 0, 64, 0, 0, 0);
    }
}
