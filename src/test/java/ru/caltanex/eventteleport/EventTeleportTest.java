/*
 * Drives the EventTeleport plug-in end to end and checks what it leaves behind. Each test loads it
 * through Server in a temporary plugins folder, then feeds it player and console commands, joins,
 * quits, deaths, block clicks and ticks. It then checks the chat lines collected in out, the
 * config.yml saved to disk, and the players' places and state. start() rebuilds the shared state
 * before every test: a fresh Server, the loaded JavaPlugin, an operator called Admin standing in
 * the arena, and a home spot in world. equipped and onEvent set two fixed sets of values, so
 * assertRestored can tell "restored" from "left as on the event" with one boolean.
 */
package ru.caltanex.eventteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import stubs.Server;
import stubs.ServerPlayer;

/** EventTeleport loaded from plugin.yml by the server stand-in, driven as players, the console and the server do. */
class EventTeleportTest {
    /**
     * JUnit gives each test a new empty folder; start() puts EventTeleport/config.yml under it,
     * and the first test swaps in a second empty folder to start with no config at all.
     */
    @TempDir
    File plugins;
    /**
     * Collects the lines the server passes to its output callback, in order; last() searches it
     * from the end, and one test clears it to count the lines a single command produces.
     */
    private final List<String> out = new ArrayList<>();
    private Server server;
    private JavaPlugin plugin;
    private ServerPlayer admin;
    /**
     * Where equipped players stand before the event (world, 30, 65, -8); tests expect players back
     * here after back, end, kick, death, rejoin or server stop.
     */
    private Location home;

    /**
     * Every test starts with lang: en, so messages come out in English; Admin's spot in arena at
     * 10, 70, 5 becomes the event place once Admin runs /ea set.
     */
    @BeforeEach
    void start() throws Exception {
        start("lang: en\n");
        admin = server.join("Admin", true);
        admin.teleport(new Location(server.world("arena"), 10, 70, 5, 0, 0));
        home = new Location(server.world("world"), 30, 65, -8, 0, 0);
    }

    /**
     * The config is written before the server loads, so the plug-in reads it when enabled; with
     * null nothing is written and the plug-in fills in its own defaults, as the first test shows.
     */
    private void start(String config) throws Exception {
        Path file = plugins.toPath().resolve("EventTeleport/config.yml");
        Files.createDirectories(file.getParent());
        if (config != null) Files.writeString(file, config);
        // A new Server on every call, so calling start again after server.stop() loads the plug-in
        // afresh from the same folder.
        server = new Server(plugins, out::add);
        plugin = server.load();
    }

    /**
     * Reads config.yml back from disk with SnakeYAML, so checks see only what the plug-in has
     * saved, not its in-memory config.
     */
    private Map<String, Object> configFile() throws Exception {
        return new Yaml().load(Files.readString(plugins.toPath().resolve("EventTeleport/config.yml")));
    }

    /** The last thing said to who: a player's name, "console" or "everyone". */
    private String last(String who) {
        // Newest line first; for who "Bob" the prefix "[Bob] " is 3 + 3 = 6 characters, so "[Bob]
        // hi" gives "hi". Returns null when no line went to who.
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i).startsWith("[" + who + "] ")) return out.get(i).substring(who.length() + 3);
        }
        return null;
    }

    /** A player who joins holding something in every part of the state the plug-in keeps. */
    private ServerPlayer equipped(String name) {
        // Not an operator; gets a sword in slot 3, a helmet in armour slot 3, a shield in the off
        // hand, level 7, exp 0.5, health 15, food 12 and Speed 1 for 600 ticks, the values
        // assertRestored(player, true) expects.
        ServerPlayer player = server.join(name, false);
        player.teleport(home);
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        contents[3] = new ItemStack(Material.DIAMOND_SWORD, 1);
        inventory.setContents(contents);
        inventory.setArmorContents(new ItemStack[] {null, null, null, new ItemStack(Material.IRON_HELMET, 1)});
        inventory.setItemInOffHand(new ItemStack(Material.SHIELD, 1));
        player.setLevel(7);
        player.setExp(0.5f);
        player.setHealth(15);
        player.setFoodLevel(12);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        return player;
    }

    /** A player who enters the event and there loses or changes everything the plug-in keeps. */
    private ServerPlayer onEvent(String name) {
        // Uses the two-step entry (/event asks, /event confirm teleports), so an event must
        // already be open via /ea set. The changes made afterwards are the values
        // assertRestored(player, false) expects.
        ServerPlayer player = equipped(name);
        server.command(player, "/event");
        server.command(player, "/event confirm");
        PlayerInventory inventory = player.getInventory();
        // A one-slot array puts the chest in slot 0, the slot assertRestored reads in the
        // not-restored case.
        inventory.setContents(new ItemStack[] {new ItemStack(Material.CHEST, 2)});
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);
        player.setLevel(1);
        player.setExp(0);
        player.setHealth(3);
        player.setFoodLevel(2);
        player.removePotionEffect(PotionEffectType.SPEED);
        player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
        return player;
    }

    /**
     * One boolean picks between the equipped and onEvent values field by field. The off hand is
     * read with getType directly, so an emptied off hand must come back as AIR, not null. Effects
     * compare as the list's text, e.g. "[SPEED 1 for 600 ticks]", so both the count and the order
     * of effects matter.
     */
    private void assertRestored(ServerPlayer player, boolean restored) {
        PlayerInventory inventory = player.getInventory();
        assertEquals(restored ? Material.DIAMOND_SWORD : Material.CHEST, type(inventory.getContents()[restored ? 3 : 0]));
        assertEquals(restored ? Material.IRON_HELMET : null, type(inventory.getArmorContents()[3]));
        assertEquals(restored ? Material.SHIELD : Material.AIR, inventory.getItemInOffHand().getType());
        assertEquals(restored ? 7 : 1, player.getLevel());
        assertEquals(restored ? 0.5f : 0, player.getExp());
        assertEquals(restored ? 15 : 3, player.getHealth());
        assertEquals(restored ? 12 : 2, player.getFoodLevel());
        assertEquals(restored ? "[SPEED 1 for 600 ticks]" : "[POISON 0 for 100 ticks]", player.getActivePotionEffects().toString());
    }

    /**
     * An empty slot compares as null rather than throwing.
     */
    private static Material type(ItemStack item) {
        return item == null ? null : item.getType();
    }

    /**
     * Compares by toString, which here holds only the world name and x, y, z, so yaw and pitch are
     * not checked.
     */
    private void assertAt(Location expected, ServerPlayer player) {
        assertEquals(expected.toString(), player.getLocation().toString());
    }

    /**
     * Three starts. The first uses lang: en. The second uses an empty folder, where the defaults
     * are lang ru, both toggles true and 28 texts each for ru and en. The last uses lang: de,
     * which has no texts, so the key only-players shows through the missing-translation message.
     */
    @Test
    void enableWritesDefaultsAndLangPicksTheTexts(@TempDir File other) throws Exception {
        assertEquals("en", configFile().get("lang"));
        // The console is not a player, so /event refuses it.
        server.console("event");
        assertEquals("§cOnly players can execute this command.", last("console"));

        plugins = other;
        start(null);
        Map<String, Object> config = configFile();
        assertEquals("ru", config.get("lang"));
        assertEquals(true, config.get("save-inventory"));
        assertEquals(true, config.get("one-time-entrance"));
        Map<?, ?> messages = (Map<?, ?>) config.get("messages");
        assertEquals(28, ((Map<?, ?>) messages.get("ru")).size());
        assertEquals(28, ((Map<?, ?>) messages.get("en")).size());
        server.console("event");
        assertEquals("§cЭту команду может использовать только игрок.", last("console"));

        // The plug-in is disabled first; start then overwrites the saved defaults with lang: de.
        server.stop();
        start("lang: de\n");
        server.console("event");
        assertEquals("§cMissing translation: only-players", last("console"));
    }

    /**
     * The guards are tried one by one: no permission for a non-operator, players only for the
     * console, and a time that is not a number or is negative. Then a valid set, under the label
     * eventadmin, saves Admin's place under event and broadcasts the text with &c turned into §c.
     */
    @Test
    void setOpensTheEventAtTheAdminsPlace() throws Exception {
        ServerPlayer bob = server.join("Bob", false);
        server.command(bob, "/ea set 1");
        assertEquals("§cYou do not have permission!", last("Bob"));
        server.console("ea set 1");
        assertEquals("§cOnly players can set location.", last("console"));
        server.command(admin, "/ea set soon");
        assertEquals("§cInvalid time!", last("Admin"));
        server.command(admin, "/ea set -1");
        assertEquals("§cInvalid time!", last("Admin"));

        server.command(admin, "/eventadmin set 5 Bring &ca sword");
        // Coordinates are saved as doubles, so yaw and pitch 0 come back as 0.0.
        assertEquals(Map.of("world", "arena", "x", 10.0, "y", 70.0, "z", 5.0, "yaw", 0.0, "pitch", 0.0), configFile().get("event"));
        assertTrue(out.contains("[Bob] \n§6§l[EVENT] A new event is starting!"));
        assertTrue(out.contains("[Bob] §eInformation: §f Bring §ca sword"));
        // The broadcast reaches every online player, and its last line ends with a newline.
        assertEquals("§7Use the §b§n/event§7 command to participate!\n", last("Bob"));
        assertEquals("§7Use the §b§n/event§7 command to participate!\n", last("Admin"));

        // A second set while an event runs is refused, so the place cannot change until /ea end.
        server.command(admin, "/ea set 1");
        assertEquals("§cEvent is already active! End it first with /ea end", last("Admin"));
    }

    /**
     * /event only asks and sends a button, and a second /event before confirming is refused.
     * Clearing event from the in-memory config gives the no-place message. After /ea close, the
     * closed-registration message comes first even with no place set.
     */
    @Test
    void eventAsksForConfirmationWithAButton() {
        ServerPlayer bob = server.join("Bob", false);
        server.command(bob, "/event");
        assertEquals("§cThere is no event running at the moment!", last("Bob"));

        server.command(admin, "/ea set 0");
        server.command(bob, "/event");
        assertTrue(out.contains("[Bob] §eDo you really want to teleport to the event?"));
        // The button arrives as one line naming its text and the command a click runs.
        assertEquals("[CLICK HERE TO CONFIRM] (click runs /event confirm)", last("Bob"));
        server.command(bob, "/event");
        assertEquals("§cYou have already sent a request! Click the button in chat.", last("Bob"));

        plugin.getConfig().set("event", null);
        ServerPlayer eve = server.join("Eve", false);
        server.command(eve, "/event");
        assertEquals("§cEvent location has not been set by an administrator!", last("Eve"));

        server.command(admin, "/ea close");
        server.command(eve, "/event");
        assertEquals("§cRegistration time has expired! You cannot join.", last("Eve"));
    }

    /**
     * confirm and back are refused without a pending request or a trip. Eve then goes to Admin's
     * place and back home with everything restored. Since one-time-entrance is on by default, her
     * next /event is refused.
     */
    @Test
    void confirmAndBackKeepAndRestoreEverything() {
        server.command(admin, "/ea set 0");
        ServerPlayer bob = server.join("Bob", false);
        server.command(bob, "/event confirm");
        assertEquals("§cConfirmation time expired or you didn't type /event.", last("Bob"));
        server.command(bob, "/event back");
        assertEquals("§cYou have nowhere to return (you didn't teleport via /event).", last("Bob"));

        ServerPlayer eve = onEvent("Eve");
        assertEquals("§aYou have been teleported to the event!", last("Eve"));
        assertAt(admin.getLocation(), eve);
        server.command(eve, "/event back");
        assertEquals("§aYou have successfully left the event!", last("Eve"));
        assertAt(home, eve);
        assertRestored(eve, true);

        server.command(eve, "/event");
        assertEquals("§cYou have already participated in this event! Re-entry is denied.", last("Eve"));
        server.command(eve, "/event wander");
        // Any other argument gets the usage text.
        assertEquals("§cUnknown argument. Use /event or /event back", last("Eve"));
    }

    /**
     * set 0 never closes registration by itself: 100000 ticks bring no broadcast until /ea close.
     * set 1 closes it after 1200 ticks (one minute at 20 ticks a second). At tick 1199 /event
     * still answers, and tick 1200 broadcasts the close, so Bob's pending confirm fails.
     */
    @Test
    void registrationClosesByHandOrAfterTheMinutesGiven() {
        server.command(admin, "/ea close");
        assertEquals("§cRegistration is already closed or event is inactive.", last("Admin"));
        server.command(admin, "/ea set 0");
        server.tick(100_000);
        // "everyone" marks broadcasts; null means none has been sent yet.
        assertEquals(null, last("everyone"));
        server.command(admin, "/ea close");
        assertEquals("§c§l[EVENT] Registration for the event is now closed!", last("everyone"));
        // Ended so the next set is accepted.
        server.command(admin, "/ea end");

        server.command(admin, "/ea set 1");
        ServerPlayer bob = server.join("Bob", false);
        server.tick(1199);
        server.command(bob, "/event");
        assertEquals("[CLICK HERE TO CONFIRM] (click runs /event confirm)", last("Bob"));
        server.tick(1);
        assertEquals("§c§l[EVENT] Registration for the event is now closed!", last("everyone"));
        server.command(bob, "/event confirm");
        assertEquals("§cRegistration time has expired! You cannot join.", last("Bob"));
    }

    /**
     * Ending sends every participant home with their state, after which /event back has nothing to
     * return from. A new set lets Bob enter again despite one-time-entrance, so that rule counts
     * per event.
     */
    @Test
    void endReturnsEveryoneAndAllowsTheNextEvent() {
        server.command(admin, "/ea end");
        assertEquals("§cEvent is not running.", last("Admin"));
        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        ServerPlayer eve = onEvent("Eve");
        server.command(admin, "/ea end");
        assertEquals("§c§l[EVENT] The event has been officially ended by administration!", last("everyone"));
        for (ServerPlayer player : List.of(bob, eve)) {
            assertEquals("§6You were forcefully returned by the event administration.", last(player.getName()));
            assertAt(home, player);
            assertRestored(player, true);
        }
        server.command(bob, "/event back");
        assertEquals("§cThe event has ended, manual return is unavailable.", last("Bob"));

        server.command(admin, "/ea set 0");
        server.command(bob, "/event");
        server.command(bob, "/event confirm");
        assertAt(admin.getLocation(), bob);
    }

    /**
     * Kick finds the name regardless of case ("bob" finds Bob), returns him with his state and
     * bars him from this event. A second kick finds him off the event, and an unknown name is not
     * found.
     */
    @Test
    void kickReturnsThePlayerForGood() {
        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        server.command(admin, "/ea kick bob");
        assertEquals("§aPlayer Bob has been kicked from the event.", last("Admin"));
        assertEquals("§c§lYou were kicked from the event by an admin without re-entry rights!", last("Bob"));
        assertAt(home, bob);
        assertRestored(bob, true);
        server.command(bob, "/event");
        assertEquals("§cYou were kicked from this event by an administrator and cannot rejoin!", last("Bob"));

        server.command(admin, "/ea kick Bob");
        assertEquals("§cPlayer is not on the event!", last("Admin"));
        server.command(admin, "/ea kick Nobody");
        assertEquals("§cPlayer not found.", last("Admin"));
    }

    /**
     * Each toggle flips a setting and saves it to disk. With inventory saving off, Bob comes home
     * still as he was on the event; with one-time entrance off, he may enter again. Eve confirms a
     * second time while already on the event, yet back still brings her to home with the equipped
     * values, so the first saved place and state are kept.
     */
    @Test
    void togglesAreSavedAndObeyed() throws Exception {
        server.command(admin, "/ea toggle inv");
        assertEquals("§eSave Inventory status: §cOFF", last("Admin"));
        server.command(admin, "/ea toggle once");
        assertEquals("§eOne time entrance status: §cOFF", last("Admin"));
        assertEquals(false, configFile().get("save-inventory"));
        assertEquals(false, configFile().get("one-time-entrance"));

        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        server.command(bob, "/event back");
        assertAt(home, bob);
        assertRestored(bob, false);
        server.command(bob, "/event");
        server.command(bob, "/event confirm");
        assertAt(admin.getLocation(), bob);

        server.command(admin, "/ea toggle inv");
        ServerPlayer eve = onEvent("Eve");
        server.command(eve, "/event");
        server.command(eve, "/event confirm");
        server.command(eve, "/event back");
        assertAt(home, eve);
        assertRestored(eve, true);
    }

    /**
     * Each of the four aliases, typed with an argument, gives a player on the event exactly one
     * line and nothing else. server.click gives false for his ender chest but true for a chest,
     * and true for Admin, who is not on the event. Admin's /ec is an unknown command, so no
     * command by that name exists.
     */
    @Test
    void enderChestIsClosedToPlayersOnTheEventOnly() {
        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        for (String command : List.of("/ec", "/enderchest", "/echest", "/ender")) {
            out.clear();
            server.command(bob, command + " Bob");
            assertEquals("§cOpening Ender Chests is disabled during the event!", last("Bob"));
            assertEquals(1, out.size());
        }
        assertFalse(server.click(bob, Material.ENDER_CHEST));
        assertTrue(server.click(bob, Material.CHEST));
        assertTrue(server.click(admin, Material.ENDER_CHEST));
        server.command(admin, "/ec");
        assertEquals("Unknown command: /ec", last("Admin"));
    }

    /**
     * On the event, death drops no items and no exp, and Bob respawns at home. His state is still
     * the event one two ticks after server.die and comes back on the third, together with the
     * message.
     */
    @Test
    void deathOnTheEventDropsNothingAndRestoresAfterRespawn() {
        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        server.die(bob);
        assertTrue(out.contains("Bob died, dropping [] and 0 exp"));
        assertAt(home, bob);
        server.tick(2);
        assertEquals(Material.AIR, bob.getInventory().getItemInOffHand().getType());
        server.tick(1);
        assertRestored(bob, true);
        assertEquals("§6You died during the event! Your pre-event items and state have been restored.", last("Bob"));
    }

    /**
     * The rejoining Bob stays at the event place for 4 ticks and is brought home with his state on
     * the 5th. Eve quits, the event ends and a new one opens before she rejoins, yet she still
     * comes home restored, so a quit on the event is remembered past /ea end.
     */
    @Test
    void quitOnTheEventReturnsOnRejoinEvenAfterItEnded() {
        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        ServerPlayer eve = onEvent("Eve");
        server.quit(bob);
        server.join("Bob", false);
        server.tick(4);
        assertAt(admin.getLocation(), bob);
        server.tick(1);
        assertAt(home, bob);
        assertRestored(bob, true);
        assertEquals("§6You left the server during the event and were safely returned to your original dimension!", last("Bob"));

        server.quit(eve);
        server.command(admin, "/ea end");
        server.command(admin, "/ea set 0");
        server.join("Eve", false);
        server.tick(5);
        assertAt(home, eve);
        assertRestored(eve, true);
    }

    /**
     * Stopping disables the plug-in, which returns a player still on the event home with his
     * state, with no ticks needed.
     */
    @Test
    void serverStopReturnsEveryoneOnTheEvent() {
        server.command(admin, "/ea set 0");
        ServerPlayer bob = onEvent("Bob");
        server.stop();
        assertAt(home, bob);
        assertRestored(bob, true);
    }
}
