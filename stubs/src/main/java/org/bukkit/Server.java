// Stand-in for a server: not the game. It loads plugin jars (plugin.yml, main class), enables
// them, then plays the host from console lines: players join, die, open chests and run
// commands, and ticks pass. Run it as: java -jar <this jar> <plugin jar>...
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final World world = new World("world");
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();

    /**
     * Loads and enables each plugin, a jar or a classes folder, with its data under folder/plugins.
     */
    public Server(File folder, PrintStream out, URL... pluginUrls) throws Exception {
        this.out = out;
        Bukkit.world = world;
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.pluginManager = new PluginManager();
        for (URL url : pluginUrls) {
            URLClassLoader loader = new URLClassLoader(new URL[] {url}, Server.class.getClassLoader());
            Map<String, ?> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
            plugin.init(folder, description, out);
            plugins.add(plugin);
            plugin.setEnabled(true);
        }
    }

    /**
     * Runs one console line. Returns false at "stop".
     */
    public boolean run(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#")) {
            return true;
        }
        Player player = players.get(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join" -> players.put(words[1], new Player(words[1], words.length > 2 && words[2].equals("op"), spawn(), out));
            case "tp" -> player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
            case "block" -> blockAt(words, 1).setType(Material.valueOf(words[4]));
            case "die" -> die(player);
            case "open" -> open(player, blockAt(words, 2));
            case "cmd" -> command(words[1].equals("console") ? message -> out.println("[console] " + message.replaceAll("\u00a7.", "")) : player, Arrays.copyOfRange(words, 2, words.length));
            case "wait" -> {
                // Time moves only on wait lines, each tick running the scheduler once and then
                // sleeping 50 ms, whereas a real server ticks by itself about twenty times a
                // second.
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    Bukkit.scheduler.tick();
                    Thread.sleep(50);
                }
            }
            case "look" -> look(blockAt(words, 1));
            case "player" -> out.println(words[1] + " at " + player.getLocation() + " holds " + player.getInventory());
            case "ground" -> world.ground.forEach(out::println);
            case "stop" -> {
                return false;
            }
            default -> out.println("Unknown action: " + line);
        }
        return true;
    }

    /**
     * Disables every plugin.
     */
    public void stop() {
        plugins.forEach(plugin -> plugin.setEnabled(false));
    }

    /**
     * Every join and respawn lands at 0.5 64 0.5 in the one world, not at a world's own spawn
     * point as on a real server.
     */
    private Location spawn() {
        return new Location(world, 0.5, 64, 0.5);
    }

    private Block blockAt(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        player.getInventory().clear();
        Location location = player.getLocation();
        Bukkit.pluginManager.callEvent(new PlayerDeathEvent(player, drops));
        drops.forEach(item -> world.dropItemNaturally(location, item));
        player.teleport(spawn());
    }

    private void open(Player player, Block block) {
        Bukkit.pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
        if (block.getType() == Material.CHEST) {
            InventoryOpenEvent event = new InventoryOpenEvent(player, block.getState().getInventory());
            Bukkit.pluginManager.callEvent(event);
            out.println(event.isCancelled() ? "The chest stays shut." : "The chest opens: " + event.getInventory());
        }
    }

    private void command(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        out.println("Unknown command: " + words[0]);
    }

    private void look(Block block) {
        out.print(block.getType());
        if (block.getType() == Material.CHEST) {
            org.bukkit.inventory.Inventory inventory = block.getState().getInventory();
            out.print(" named " + block.getState().getCustomName() + ", " + inventory.getSize() + " slots: " + inventory);
        }
        out.println();
    }

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String arg : args) {
            urls.add(new File(arg).toURI().toURL());
        }
        Server server = new Server(new File("."), System.out, urls.toArray(new URL[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // Each line has run.
        }
        server.stop();
    }
}
