/*
 * Runs a server teleport event. An admin fixes a spot and an optional registration window with
 * /eventadmin set. Players ask with /event and must confirm within 30 seconds; confirming records
 * where they stood and, when save-inventory is on, takes a snapshot of their items, levels,
 * experience, health, food and potion effects. The key set of backLocations is the membership test
 * shared by the command, ender-chest, death, respawn, quit and join handlers. Every exit path
 * (back, kick, end, death, shutdown, rejoin after quitting) sends the player to that return point
 * and, with save-inventory on, calls restorePlayerState, which consumes the snapshot.
 */
package ru.caltanex.eventteleport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public final class EventTeleport extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Return point per participant, taken at confirm. Having a key here is what "on the event"
     * means to every handler below, so removing the entry is what ends participation.
     */
    private final Map<UUID, Location> backLocations = new HashMap<>();
    /**
     * Time in milliseconds when the player was last sent the confirm button. /event confirm
     * accepts only within 30000 ms of it, a confirm attempt removes it, and /eventadmin end clears
     * the whole map.
     */
    private final Map<UUID, Long> confirmationQueue = new HashMap<>();

    // Хранилища бэкапов
    private final Map<UUID, List<Map<String, Object>>> savedInventories = new HashMap<>();
    /**
     * Snapshot maps are filled only at a player's first confirm with save-inventory on.
     * restorePlayerState removes each entry as it applies it, so a snapshot is applied at most
     * once. Items are kept as serialize() maps, with null for empty slots so list positions match
     * slots.
     */
    private final Map<UUID, List<Map<String, Object>>> savedArmor = new HashMap<>();
    /**
     * A null value means the off-hand was empty (AIR). The key still exists, so restore clears the
     * hand instead of leaving the event item there.
     */
    private final Map<UUID, Map<String, Object>> savedOffHand = new HashMap<>();
    /**
     * Levels and exp are restored only as a pair; restore checks that both keys are present.
     */
    private final Map<UUID, Integer> savedLevels = new HashMap<>();
    private final Map<UUID, Float> savedExp = new HashMap<>();
    /**
     * Health value read at confirm and written back as is by restorePlayerState.
     */
    private final Map<UUID, Double> savedHealth = new HashMap<>();
    private final Map<UUID, Integer> savedFood = new HashMap<>();
    /**
     * Holds a list copied at confirm, so later changes to the player's active effects do not reach
     * this snapshot.
     */
    private final Map<UUID, Collection<PotionEffect>> savedEffects = new HashMap<>();

    /**
     * Players who confirmed during the current event. With one-time-entrance on, this blocks a
     * second /event. Cleared by /eventadmin set and end.
     */
    private final Set<UUID> usedEntrance = new HashSet<>();
    /**
     * UUIDs removed by /eventadmin kick. Both /event and /event confirm refuse them until the next
     * set or end clears the set.
     */
    private final Set<UUID> kickedPlayers = new HashSet<>();
    /**
     * Filled on quit only for players still in backLocations. Set, end and clearSavedData keep
     * return points and snapshots for these UUIDs, and the join handler removes the UUID again.
     */
    private final Set<UUID> pendingRestoreOnJoin = new HashSet<>(); // ИГРОКИ, КОТОРЫЕ УШЛИ ПОКА ИВЕНТ ЕЩЕ ИДЕТ

    /**
     * True from /eventadmin set until /eventadmin end.
     */
    private boolean isEventActive = false;
    /**
     * Only ever true while the event is active. It is closed by /eventadmin close, by the
     * auto-close task or by end, and blocks new requests and confirms.
     */
    private boolean isRegistrationOpen = false;
    /**
     * Delayed close scheduled by set when minutes > 0. Each path that replaces or ends it cancels
     * it and sets the field to null, so a stale task cannot close a later event.
     */
    private BukkitTask autoCloseTask = null;

    @Override
    public void onEnable() {
        // Runs first so that msg() and the getBoolean lookups below find the defaults.
        setupConfig();
        // getCommand returns null for a command missing from the plugin descriptor, so each lookup
        // is checked before binding this class as executor.
        if (getCommand("event") != null) getCommand("event").setExecutor(this);
        if (getCommand("eventadmin") != null) getCommand("eventadmin").setExecutor(this);
        // Registers the @EventHandler methods of this class.
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("EventTeleport успешно включен / Successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Cancels a pending auto-close so it cannot fire after the plugin is disabled.
        if (autoCloseTask != null) autoCloseTask.cancel();
        // Sends every online participant back to the return point and restores the snapshot.
        // Offline participants are skipped here.
        for (Map.Entry<UUID, Location> entry : backLocations.entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p != null && p.isOnline()) {
                p.teleport(entry.getValue());
                if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(p);
            }
        }
    }

    /**
     * Builds the path messages.<lang>.<path> with lang lowercased and "ru" as the default. For
     * example, lang "EN" with path "no-event" reads messages.en.no-event. A missing key gives a
     * red placeholder naming the path instead of null, and & codes are turned into colour codes.
     */
    private String msg(String path) {
        String lang = getConfig().getString("lang", "ru").toLowerCase();
        String message = getConfig().getString("messages." + lang + "." + path);
        if (message == null) return "§cMissing translation: " + path;
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("event")) {
            // /event needs a location and an inventory, so non-players get only the message.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(msg("only-players"));
                return true;
            }

            // A bare /event is the request step. The checks run in order: event active,
            // registration open, not kicked, no fresh request pending, entrance not used, location
            // set. The first one that fails sends its message and stops.
            if (args.length == 0) {
                if (!isEventActive) { player.sendMessage(msg("no-event")); return true; }
                if (!isRegistrationOpen) { player.sendMessage(msg("time-expired")); return true; }
                if (kickedPlayers.contains(player.getUniqueId())) { player.sendMessage(msg("you-are-kicked")); return true; }

                // A request younger than 30 whole seconds blocks a new one. Integer division
                // truncates, so 29.9 s becomes 29 and is still blocked; at 30 s a fresh button is
                // sent and the timestamp is replaced.
                if (confirmationQueue.containsKey(player.getUniqueId())) {
                    long secondsElapsed = (System.currentTimeMillis() - confirmationQueue.get(player.getUniqueId())) / 1000;
                    if (secondsElapsed < 30) { player.sendMessage(msg("already-sent")); return true; }
                }

                if (getConfig().getBoolean("one-time-entrance", true) && usedEntrance.contains(player.getUniqueId())) {
                    player.sendMessage(msg("one-chance-error"));
                    return true;
                }

                // The location is resolved before the button is sent, so no button appears while
                // the world is missing or unset.
                Location eventLoc = getEventLocation();
                if (eventLoc == null) { player.sendMessage(msg("no-location-set")); return true; }

                player.sendMessage(msg("confirm-question"));
                TextComponent button = new TextComponent(msg("button-text"));
                button.setBold(true);
                // Clicking runs /event confirm as the player, which reaches the confirm branch
                // below.
                button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/event confirm"));
                button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(msg("button-hover")).color(net.md_5.bungee.api.ChatColor.GRAY).create()));
                player.spigot().sendMessage(button);
                // The 30-second confirm window starts here.
                confirmationQueue.put(player.getUniqueId(), System.currentTimeMillis());
                return true;
            }

            // Confirm repeats the gate checks because close, end or kick may run between request
            // and click. Each failed check also drops the pending request, so the player has to
            // start again with /event.
            if (args[0].equalsIgnoreCase("confirm")) {
                if (!isEventActive) { player.sendMessage(msg("event-ended-tp-fail")); confirmationQueue.remove(player.getUniqueId()); return true; }
                if (!isRegistrationOpen) { player.sendMessage(msg("time-expired")); confirmationQueue.remove(player.getUniqueId()); return true; }
                if (kickedPlayers.contains(player.getUniqueId())) { player.sendMessage(msg("you-are-kicked")); confirmationQueue.remove(player.getUniqueId()); return true; }
                if (getConfig().getBoolean("one-time-entrance", true) && usedEntrance.contains(player.getUniqueId())) {
                    player.sendMessage(msg("one-chance-error"));
                    confirmationQueue.remove(player.getUniqueId());
                    return true;
                }

                // The window is inclusive: 30000 ms elapsed is accepted and 30001 ms is rejected.
                if (confirmationQueue.containsKey(player.getUniqueId())) {
                    long timeElapsed = System.currentTimeMillis() - confirmationQueue.get(player.getUniqueId());
                    if (timeElapsed <= 30000L) {
                        // The request is consumed before teleporting, so one click confirms only
                        // once. If the location then turns out missing, the player needs a new
                        // /event.
                        confirmationQueue.remove(player.getUniqueId());
                        Location eventLoc = getEventLocation();
                        if (eventLoc == null) { player.sendMessage(msg("no-location-set")); return true; }

                        UUID uuid = player.getUniqueId();
                        // Уже на ивенте: точку возврата и сохраненные вещи не перезаписываем
                        Location previousBack = backLocations.putIfAbsent(uuid, player.getLocation());
                        // Marked as used even on a repeat confirm.
                        usedEntrance.add(uuid);

                        // previousBack == null limits the snapshot to the first entry into this
                        // event.
                        if (previousBack == null && getConfig().getBoolean("save-inventory", true)) {
                            // getContents covers every slot of the player inventory.
                            // serializeItems keeps nulls so slot order survives the round trip.
                            savedInventories.put(uuid, serializeItems(player.getInventory().getContents()));
                            savedArmor.put(uuid, serializeItems(player.getInventory().getArmorContents()));
                            // An empty off-hand is stored as null rather than an AIR item map.
                            savedOffHand.put(uuid, player.getInventory().getItemInOffHand().getType() != Material.AIR ? player.getInventory().getItemInOffHand().serialize() : null);
                            savedLevels.put(uuid, player.getLevel());
                            savedExp.put(uuid, player.getExp());
                            savedHealth.put(uuid, player.getHealth());
                            savedFood.put(uuid, player.getFoodLevel());
                            savedEffects.put(uuid, new ArrayList<>(player.getActivePotionEffects()));
                        }

                        // The return point was read at putIfAbsent above, before this teleport, so
                        // it holds the pre-event position.
                        player.teleport(eventLoc);
                        player.sendMessage(msg("teleported-success"));
                        return true;
                    } else {
                        player.sendMessage(msg("confirm-expired"));
                        confirmationQueue.remove(player.getUniqueId());
                        return true;
                    }
                } else {
                    player.sendMessage(msg("confirm-expired"));
                    confirmationQueue.remove(player.getUniqueId());
                    return true;
                }
            }
            else if (args[0].equalsIgnoreCase("back")) {
                // Once the event has ended, leaving by hand is refused; /eventadmin end already
                // returned online participants.
                if (!isEventActive) { player.sendMessage(msg("cannot-leave-ended")); return true; }
                // Only players who have a return point can leave.
                if (!backLocations.containsKey(player.getUniqueId())) { player.sendMessage(msg("nowhere-to-return")); return true; }

                // remove both returns the target and ends participation before the snapshot is
                // restored.
                player.teleport(backLocations.remove(player.getUniqueId()));
                if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(player);
                player.sendMessage(msg("left-success"));
                return true;
            }
            player.sendMessage(msg("unknown-argument"));
            return true;
        }
        else if (command.getName().equalsIgnoreCase("eventadmin")) {
            // This permission check covers every /eventadmin subcommand.
            if (!sender.hasPermission("eventteleport.admin")) { sender.sendMessage(msg("no-permission")); return true; }

            // Команда /ea toggle
            if (args.length > 0 && args[0].equalsIgnoreCase("toggle")) {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /ea toggle [inv / once]");
                    return true;
                }
                if (args[1].equalsIgnoreCase("inv")) {
                    boolean current = getConfig().getBoolean("save-inventory", true);
                    // Each restore point reads the flag at that moment, so switching it mid-event
                    // changes whether snapshots already taken are applied.
                    getConfig().set("save-inventory", !current);
                    saveConfig();
                    String status = !current ? "§aON" : "§cOFF";
                    sender.sendMessage("§eSave Inventory status: " + status);
                    return true;
                } else if (args[1].equalsIgnoreCase("once")) {
                    boolean current = getConfig().getBoolean("one-time-entrance", true);
                    getConfig().set("one-time-entrance", !current);
                    saveConfig();
                    String status = !current ? "§aON" : "§cOFF";
                    sender.sendMessage("§eOne time entrance status: " + status);
                    return true;
                }
                return true;
            }

            // Команда /ea kick
            if (args.length > 0 && args[0].equalsIgnoreCase("kick")) {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /ea kick [Player]");
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null && target.isOnline()) {
                    UUID targetUUID = target.getUniqueId();
                    if (!backLocations.containsKey(targetUUID)) {
                        sender.sendMessage("§cPlayer is not on the event!");
                        return true;
                    }

                    // The return point is removed before the kick mark is added. The player is
                    // returned and restored, then blocked from /event until the next set or end.
                    target.teleport(backLocations.remove(targetUUID));
                    if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(target);
                    kickedPlayers.add(targetUUID);
                    target.sendMessage(msg("target-kicked-msg"));
                    sender.sendMessage("§aPlayer " + target.getName() + " has been kicked from the event.");
                    return true;
                }
                sender.sendMessage("§cPlayer not found.");
                return true;
            }

            // Команда /ea close
            if (args.length > 0 && args[0].equalsIgnoreCase("close")) {
                // Only acts while registration is open, so closing twice reports instead of
                // broadcasting again.
                if (isEventActive && isRegistrationOpen) {
                    // The pending auto-close is dropped since registration is now closed by hand.
                    if (autoCloseTask != null) { autoCloseTask.cancel(); autoCloseTask = null; }
                    isRegistrationOpen = false;
                    Bukkit.broadcastMessage(msg("broadcast-closed"));
                    return true;
                } else {
                    sender.sendMessage("§cRegistration is already closed or event is inactive.");
                    return true;
                }
            }

            // Команда /ea set
            if (args.length > 0 && args[0].equalsIgnoreCase("set")) {
                // A new event cannot start over a running one; end must reset state first.
                if (isEventActive) {
                    sender.sendMessage("§cEvent is already active! End it first with /ea end");
                    return true;
                }
                // The event spot is the admin's own position, so a player sender is required.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("§cOnly players can set location.");
                    return true;
                }
                if (args.length < 2) { player.sendMessage("§cUsage: /ea set [minutes] [info...]"); return true; }

                // Zero means no auto-close. A negative value is sent into the same catch as a
                // parse failure, so "-5" and "abc" both report an invalid time.
                int minutes;
                try {
                    minutes = Integer.parseInt(args[1]);
                    if (minutes < 0) throw new NumberFormatException();
                } catch (NumberFormatException e) { player.sendMessage("§cInvalid time!"); return true; }

                // Written to config, and getEventLocation reads it back on every request and
                // confirm.
                setEventLocation(player.getLocation());
                isEventActive = true;
                isRegistrationOpen = true;

                // Per-event sets start empty. Return points and snapshots survive only for players
                // who quit mid-event, so their join handler can still return them.
                usedEntrance.clear();
                kickedPlayers.clear();
                backLocations.keySet().retainAll(pendingRestoreOnJoin); // вышедшие с сервера вернутся при входе
                clearSavedData();

                if (autoCloseTask != null) { autoCloseTask.cancel(); autoCloseTask = null; }

                // The "ru" check here compares the raw config value without lowercasing it.
                String timeString = minutes == 0 ? (getConfig().getString("lang", "ru").equals("ru") ? "Бесконечно" : "Infinite") : minutes + " min.";
                player.sendMessage("§aEvent set! Time: " + timeString);

                StringBuilder broadcastText = new StringBuilder();
                // Words from the third argument on are joined with spaces; the trailing space is
                // trimmed below.
                if (args.length > 2) {
                    for (int i = 2; i < args.length; i++) broadcastText.append(args[i]).append(" ");
                }

                // Each online player gets the start line, the info line only when text was given,
                // and the usage hint.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage("\n" + msg("broadcast-start"));
                    if (broadcastText.length() > 0) {
                        // & is swapped for the colour sign so admin-typed text can carry colours.
                        String formattedText = broadcastText.toString().trim().replace("&", "§");
                        p.sendMessage(msg("broadcast-info") + " " + formattedText);
                    }
                    p.sendMessage(msg("broadcast-usage") + "\n");
                }

                // Delay in ticks is minutes × 60 × 20, for example 5 minutes gives 6000 ticks at
                // 20 ticks per second. The 60L makes the product a long.
                if (minutes > 0) {
                    autoCloseTask = Bukkit.getScheduler().runTaskLater(this, () -> {
                        // Re-checks state when it fires because close or end may already have run.
                        if (isEventActive && isRegistrationOpen) {
                            isRegistrationOpen = false;
                            Bukkit.broadcastMessage(msg("broadcast-closed"));
                        }
                    }, minutes * 60L * 20L);
                }
                return true;
            }

            // Команда /ea end
            if (args.length > 0 && args[0].equalsIgnoreCase("end")) {
                // Stops the auto-close, then marks the event inactive and clears pending requests,
                // so a button clicked later fails the isEventActive check.
                if (!isEventActive) { sender.sendMessage("§cEvent is not running."); return true; }
                if (autoCloseTask != null) { autoCloseTask.cancel(); autoCloseTask = null; }

                isEventActive = false;
                isRegistrationOpen = false;
                confirmationQueue.clear();
                Bukkit.broadcastMessage(msg("broadcast-ended"));

                // Online participants are returned and restored. Offline ones are not touched in
                // this loop.
                for (Map.Entry<UUID, Location> entry : backLocations.entrySet()) {
                    Player p = Bukkit.getPlayer(entry.getKey());
                    if (p != null && p.isOnline()) {
                        p.teleport(entry.getValue());
                        if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(p);
                        p.sendMessage(msg("force-returned"));
                    }
                }
                // After the loop, only return points of players who quit mid-event remain, and
                // clearSavedData keeps exactly their snapshots.
                backLocations.keySet().retainAll(pendingRestoreOnJoin); // вышедшие с сервера вернутся при входе
                clearSavedData();
                usedEntrance.clear();
                kickedPlayers.clear();
                return true;
            }

            sender.sendMessage("§cCommands:\n/ea set [min] [text]\n/ea kick [Nick]\n/ea close\n/ea end\n/ea toggle [inv/once]");
            return true;
        }

        return false;
    }

    // ==========================================
    // ЛОГИКА ЗАПРЕТОВ на ИВЕНТЕ
    // ==========================================
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Runs at LOWEST priority, so it sees the command before handlers at higher priorities.
        // Only the first word is compared, lowercased, so "/EC open" becomes "/ec" and is
        // cancelled. Any other command passes.
        Player player = event.getPlayer();
        if (backLocations.containsKey(player.getUniqueId())) {
            String cmd = event.getMessage().toLowerCase().split(" ")[0];
            if (cmd.equals("/ec") || cmd.equals("/enderchest") || cmd.equals("/echest") || cmd.equals("/ender")) {
                event.setCancelled(true);
                player.sendMessage(msg("enderchest-blocked"));
            }
        }
    }

    @EventHandler
    public void onEnderChestInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Only a right-click on a block by a participant is checked; any other block or action
        // passes.
        if (backLocations.containsKey(player.getUniqueId()) && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            if (event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.ENDER_CHEST) {
                event.setCancelled(true);
                player.sendMessage(msg("enderchest-blocked"));
            }
        }
    }

    // ==========================================
    // ЛОГИКА ВЫЖИВАНИЯ ВО ВРЕМЯ ИВЕНТА
    // ==========================================
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Runs at HIGHEST priority, after listeners at lower priorities. With save-inventory on, a
        // participant drops no items or experience and keeps neither inventory nor level; the
        // pre-event snapshot is restored after respawn instead.
        Player player = event.getEntity();
        if (backLocations.containsKey(player.getUniqueId()) && getConfig().getBoolean("save-inventory", true)) {
            event.getDrops().clear();
            event.setKeepInventory(false);
            event.setDroppedExp(0);
            event.setKeepLevel(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // A participant respawns at the return point, and removing the entry ends participation.
        if (backLocations.containsKey(uuid)) {
            event.setRespawnLocation(backLocations.remove(uuid));

            if (getConfig().getBoolean("save-inventory", true)) {
                // The snapshot is applied 3 ticks later instead of inside the respawn event. The
                // online check covers a player who leaves during the delay.
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    if (player.isOnline()) {
                        restorePlayerState(player);
                        player.sendMessage(msg("death-restore-msg"));
                    }
                }, 3L);
            }
        }
    }

    // ==========================================
    // ЛОГИКА ПРИ ВЫХОДЕ ВО ВРЕМЯ ИВЕНТА
    // ==========================================
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // On quit the return point and snapshot are kept. Only the UUID is added to
        // pendingRestoreOnJoin, which set and end then preserve.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Если он вышел, а backLocations цел — значит он был на ивенте.
        // Просто запоминаем его UUID в список ожидания.
        if (backLocations.containsKey(uuid)) {
            pendingRestoreOnJoin.add(uuid);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Если игрок ушел во время ивента (даже если ивент уже завершен)
        if (pendingRestoreOnJoin.contains(uuid) && backLocations.containsKey(uuid)) {
            // Both conditions must hold: the UUID was flagged on quit and the return point still
            // exists. The flag is cleared right away, so a quick rejoin does not schedule a second
            // return.
            pendingRestoreOnJoin.remove(uuid);

            // Откладываем возврат на 5 тиков после входа
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Checked again when the task runs because the player may have quit again, or the
                // entry may have been used elsewhere in the 5 ticks.
                if (player.isOnline() && backLocations.containsKey(uuid)) {

                    // Телепортируем домой
                    player.teleport(backLocations.remove(uuid));

                    // Восстанавливаем инвентарь
                    if (getConfig().getBoolean("save-inventory", true)) {
                        restorePlayerState(player);
                    }

                    // Sent only when the return actually ran.
                    player.sendMessage(msg("safe-join-return"));
                }
            }, 5L);
        }
    }

    // ==========================================
    // МЕТОДЫ СОХРАНЕНИЯ И ВОССТАНОВЛЕНИЯ
    // ==========================================
    private List<Map<String, Object>> serializeItems(ItemStack[] items) {
        // One entry per array slot in order, with null for an empty slot, so list index equals
        // slot index when restorePlayerState rebuilds the array.
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null) serialized.add(null);
            else serialized.add(item.serialize());
        }
        return serialized;
    }

    /**
     * Strips all current effects first, then applies each saved part only when its map still holds
     * an entry, removing it as it goes. With no snapshot left, the call only clears effects and
     * resyncs the inventory.
     */
    private void restorePlayerState(Player player) {
        UUID uuid = player.getUniqueId();

        for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());

        if (savedInventories.containsKey(uuid)) {
            List<Map<String, Object>> serializedInv = savedInventories.remove(uuid);
            // The array is sized from the snapshot, so the slot count matches what getContents
            // returned at confirm.
            ItemStack[] contents = new ItemStack[serializedInv.size()];
            for (int i=0; i<serializedInv.size(); i++) {
                Map<String, Object> map = serializedInv.get(i);
                // A null map stands for an empty slot and becomes a null item.
                contents[i] = map != null ? ItemStack.deserialize(map) : null;
            }
            player.getInventory().setContents(contents);
        }

        if (savedArmor.containsKey(uuid)) {
            List<Map<String, Object>> serializedArmor = savedArmor.remove(uuid);
            ItemStack[] armor = new ItemStack[serializedArmor.size()];
            for (int i=0; i<serializedArmor.size(); i++) {
                Map<String, Object> map = serializedArmor.get(i);
                armor[i] = map != null ? ItemStack.deserialize(map) : null;
            }
            player.getInventory().setArmorContents(armor);
        }

        if (savedOffHand.containsKey(uuid)) {
            Map<String, Object> map = savedOffHand.remove(uuid);
            // A null stored value clears the off-hand.
            player.getInventory().setItemInOffHand(map != null ? ItemStack.deserialize(map) : null);
        }

        // Restored only if both parts exist, so level and progress stay consistent.
        if (savedLevels.containsKey(uuid) && savedExp.containsKey(uuid)) {
            player.setLevel(savedLevels.remove(uuid));
            player.setExp(savedExp.remove(uuid));
        }

        if (savedHealth.containsKey(uuid)) player.setHealth(savedHealth.remove(uuid));
        if (savedFood.containsKey(uuid)) player.setFoodLevel(savedFood.remove(uuid));

        if (savedEffects.containsKey(uuid)) {
            Collection<PotionEffect> effects = savedEffects.remove(uuid);
            if (effects != null) {
                // Null effects in the saved collection are skipped.
                for (PotionEffect effect : effects) if (effect != null) player.addPotionEffect(effect);
            }
        }

        // Sends the changed inventory to the client.
        player.updateInventory();
    }

    // Вещи вышедших с сервера во время ивента остаются до их входа
    private void clearSavedData() {
        // Drops every snapshot whose UUID is not waiting for a join restore; the same rule is
        // applied to each map.
        savedInventories.keySet().retainAll(pendingRestoreOnJoin);
        savedArmor.keySet().retainAll(pendingRestoreOnJoin);
        savedOffHand.keySet().retainAll(pendingRestoreOnJoin);
        savedLevels.keySet().retainAll(pendingRestoreOnJoin);
        savedExp.keySet().retainAll(pendingRestoreOnJoin);
        savedHealth.keySet().retainAll(pendingRestoreOnJoin);
        savedFood.keySet().retainAll(pendingRestoreOnJoin);
        savedEffects.keySet().retainAll(pendingRestoreOnJoin);
    }

    private void setEventLocation(Location loc) {
        // Without a world nothing is written, and the previously saved spot stays.
        if(loc.getWorld() == null) return;
        getConfig().set("event.world", loc.getWorld().getName());
        getConfig().set("event.x", loc.getX());
        getConfig().set("event.y", loc.getY());
        getConfig().set("event.z", loc.getZ());
        getConfig().set("event.yaw", loc.getYaw());
        getConfig().set("event.pitch", loc.getPitch());
        // Saved to disk so the spot survives restarts.
        saveConfig();
    }

    private Location getEventLocation() {
        // Returns null when no world was ever saved or that world is not loaded. Yaw and pitch are
        // stored as doubles and cast back to float.
        if (!getConfig().contains("event.world")) return null;
        String worldName = getConfig().getString("event.world");
        if (worldName == null || Bukkit.getWorld(worldName) == null) return null;
        return new Location(Bukkit.getWorld(worldName), getConfig().getDouble("event.x"), getConfig().getDouble("event.y"), getConfig().getDouble("event.z"), (float) getConfig().getDouble("event.yaw"), (float) getConfig().getDouble("event.pitch"));
    }

    private void setupConfig() {
        // copyDefaults lets saveConfig write any missing keys to the file while keeping values
        // already there.
        getConfig().options().copyDefaults(true);
        getConfig().addDefault("lang", "ru");
        getConfig().addDefault("save-inventory", true);
        getConfig().addDefault("one-time-entrance", true);

        // RUSSIAN
        getConfig().addDefault("messages.ru.only-players", "&cЭту команду может использовать только игрок.");
        // Keys must match the paths passed to msg(). A language missing a key shows the
        // placeholder from msg().
        getConfig().addDefault("messages.ru.no-event", "&cВ данный момент ивент не проводится!");
        getConfig().addDefault("messages.ru.time-expired", "&cВремя на вход истекло! Вы не можете зайти на ивент.");
        getConfig().addDefault("messages.ru.you-are-kicked", "&cВы были кикнуты с этого ивента администрацией и не можете вернуться!");
        getConfig().addDefault("messages.ru.already-sent", "&cВы уже отправили запрос! Нажмите кнопку в чате.");
        getConfig().addDefault("messages.ru.one-chance-error", "&cВы уже участвовали в этом ивенте! Повторный вход запрещен.");
        getConfig().addDefault("messages.ru.no-location-set", "&cТочка ивента не установлена администрацией!");
        getConfig().addDefault("messages.ru.confirm-question", "&eВы действительно хотите телепортироваться на ивент?");
        getConfig().addDefault("messages.ru.button-text", "[НАЖМИ СЮДА ДЛЯ ПОДТВЕРЖДЕНИЯ]");
        getConfig().addDefault("messages.ru.button-hover", "Нажми, чтобы телепортироваться на ивент");
        getConfig().addDefault("messages.ru.event-ended-tp-fail", "&cИвент уже завершен! Телепортация невозможна.");
        getConfig().addDefault("messages.ru.confirm-expired", "&cВремя подтверждения истекло или вы не вводили /event.");
        getConfig().addDefault("messages.ru.teleported-success", "&aВы были телепортированы на ивент!");
        getConfig().addDefault("messages.ru.cannot-leave-ended", "&cИвент окончен, самостоятельное возвращение недоступно.");
        getConfig().addDefault("messages.ru.nowhere-to-return", "&cВам некуда возвращаться (вы не телепортировались через /event).");
        getConfig().addDefault("messages.ru.left-success", "&aВы успешно покинули ивент!");
        getConfig().addDefault("messages.ru.unknown-argument", "&cНеизвестный аргумент. Используйте /event или /event back");
        getConfig().addDefault("messages.ru.no-permission", "&cУ вас нет прав!");
        getConfig().addDefault("messages.ru.target-kicked-msg", "&c&lВы были кикнуты с ивента администратором без права возврата!");
        getConfig().addDefault("messages.ru.broadcast-closed", "&c&l[ИВЕНТ] Администратор закрыл вход на ивент!");
        getConfig().addDefault("messages.ru.broadcast-start", "&6&l[ИВЕНТ] Начинается новый ивент!");
        getConfig().addDefault("messages.ru.broadcast-info", "&eИнформация: &f");
        getConfig().addDefault("messages.ru.broadcast-usage", "&7Используйте команду &b&n/event&7 для участия!");
        getConfig().addDefault("messages.ru.broadcast-ended", "&c&l[ИВЕНТ] Ивент был официально завершен администрацией!");
        getConfig().addDefault("messages.ru.force-returned", "&6Вы были принудительно возвращены обратно администрацией.");
        getConfig().addDefault("messages.ru.enderchest-blocked", "&cЗапрещено открывать эндер-сундук во время ивента!");
        getConfig().addDefault("messages.ru.death-restore-msg", "&6Вы погибли на ивенте! Все ваши вещи и состояние до ивента возвращены.");
        getConfig().addDefault("messages.ru.safe-join-return", "&6Вы покинули сервер во время ивента и были безопасно возвращены на исходную позицию!");


        // ENGLISH
        getConfig().addDefault("messages.en.only-players", "&cOnly players can execute this command.");
        // The English set uses the same keys as the Russian one, so switching lang to "en" covers
        // every message.
        getConfig().addDefault("messages.en.no-event", "&cThere is no event running at the moment!");
        getConfig().addDefault("messages.en.time-expired", "&cRegistration time has expired! You cannot join.");
        getConfig().addDefault("messages.en.you-are-kicked", "&cYou were kicked from this event by an administrator and cannot rejoin!");
        getConfig().addDefault("messages.en.already-sent", "&cYou have already sent a request! Click the button in chat.");
        getConfig().addDefault("messages.en.one-chance-error", "&cYou have already participated in this event! Re-entry is denied.");
        getConfig().addDefault("messages.en.no-location-set", "&cEvent location has not been set by an administrator!");
        getConfig().addDefault("messages.en.confirm-question", "&eDo you really want to teleport to the event?");
        getConfig().addDefault("messages.en.button-text", "[CLICK HERE TO CONFIRM]");
        getConfig().addDefault("messages.en.button-hover", "Click to teleport to the event stage");
        getConfig().addDefault("messages.en.event-ended-tp-fail", "&cThe event has already ended! Teleportation failed.");
        getConfig().addDefault("messages.en.confirm-expired", "&cConfirmation time expired or you didn't type /event.");
        getConfig().addDefault("messages.en.teleported-success", "&aYou have been teleported to the event!");
        getConfig().addDefault("messages.en.cannot-leave-ended", "&cThe event has ended, manual return is unavailable.");
        getConfig().addDefault("messages.en.nowhere-to-return", "&cYou have nowhere to return (you didn't teleport via /event).");
        getConfig().addDefault("messages.en.left-success", "&aYou have successfully left the event!");
        getConfig().addDefault("messages.en.unknown-argument", "&cUnknown argument. Use /event or /event back");
        getConfig().addDefault("messages.en.no-permission", "&cYou do not have permission!");
        getConfig().addDefault("messages.en.target-kicked-msg", "&c&lYou were kicked from the event by an admin without re-entry rights!");
        getConfig().addDefault("messages.en.broadcast-closed", "&c&l[EVENT] Registration for the event is now closed!");
        getConfig().addDefault("messages.en.broadcast-start", "&6&l[EVENT] A new event is starting!");
        getConfig().addDefault("messages.en.broadcast-info", "&eInformation: &f");
        getConfig().addDefault("messages.en.broadcast-usage", "&7Use the &b&n/event&7 command to participate!");
        getConfig().addDefault("messages.en.broadcast-ended", "&c&l[EVENT] The event has been officially ended by administration!");
        getConfig().addDefault("messages.en.force-returned", "&6You were forcefully returned by the event administration.");
        getConfig().addDefault("messages.en.enderchest-blocked", "&cOpening Ender Chests is disabled during the event!");
        getConfig().addDefault("messages.en.death-restore-msg", "&6You died during the event! Your pre-event items and state have been restored.");
        getConfig().addDefault("messages.en.safe-join-return", "&6You left the server during the event and were safely returned to your original dimension!");

        // Writes the merged defaults to disk on each enable.
        saveConfig();
    }
}
