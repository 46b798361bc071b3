// Stand-in for the Minecraft server's console: starts the server stand-in (Server), which loads and
// enables EventTeleport from plugin.yml, then takes lines from standard input (see README) until
// "stop" or the end of the input, and disables the plug-in.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class Console {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private Console() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), OUT::println);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            OUT.println("> " + line.trim());
            try {
                run(server, line.trim());
            } catch (RuntimeException e) {
                OUT.println("! " + e.getMessage());
            }
        }
        server.stop();
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" +");
        // Only lines starting with a slash reach the server as console commands, while a real
        // server console takes commands without one. Other lines are script words: a line such as
        // "Bob /event" runs the command as that player, and anything else is reported as unknown.
        if (line.startsWith("/")) {
            server.console(line.substring(1));
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(server.getPlayer(words[1]));
            case "tp" -> server.getPlayer(words[1]).teleport(new Location(server.world(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0));
            case "give" -> {
                PlayerInventory inventory = server.getPlayer(words[1]).getInventory();
                ItemStack[] contents = inventory.getContents();
                contents[Arrays.asList(contents).indexOf(null)] = new ItemStack(Material.valueOf(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                inventory.setContents(contents);
            }
            case "click" -> server.click(server.getPlayer(words[1]), Material.valueOf(words[2]));
            case "die" -> server.die(server.getPlayer(words[1]));
            case "tick" -> server.tick(Long.parseLong(words[1]));
            case "look" -> {
                ServerPlayer player = server.getPlayer(words[1]);
                PlayerInventory inventory = player.getInventory();
                OUT.println(player.getName() + " at " + player.getLocation()
                        + ", items " + Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList()
                        + ", armour " + Arrays.stream(inventory.getArmorContents()).filter(Objects::nonNull).toList()
                        + ", off hand " + inventory.getItemInOffHand() + ", level " + player.getLevel()
                        + ", exp " + player.getExp() + ", health " + player.getHealth()
                        + ", food " + player.getFoodLevel() + ", effects " + player.getActivePotionEffects());
            }
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) server.command(server.getPlayer(words[0]), line.substring(words[0].length()).trim());
                else OUT.println("! Unknown line: " + line);
            }
        }
    }
}
