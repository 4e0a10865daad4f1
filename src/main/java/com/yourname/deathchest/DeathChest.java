/*
 * Turns a dying player's drops into a chest named "DeathChest" at the death block. Stacks that do
 * not fit go into a second chest on a free side. Only the owner may open the chest until a lock
 * period has passed since death, and the chest is cleared when its lifetime ends. chest.yml
 * (chestConfig) holds one entry per live chest, keyed by world and block coordinates, next to
 * "death_<uuid>" entries for last death spots, so every loop over its top-level keys must tell the
 * two apart. Removal timers end with the server, so onDisable copies chest contents into their
 * entries and onEnable rebuilds the blocks and schedules removal again from the stored death time;
 * deathchests.yml only logs each placed chest and later marks it expired.
 */
package com.yourname.deathchest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One object is the plugin, the event listener and the command executor, so every handler and
 * scheduled task below shares the same fields and the same two configuration objects.
 */
public class DeathChest extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Seconds a chest stays before removeChest clears it. It is read from "chest-lifetime" and
     * turned into ticks, at 20 per second, when a removal is scheduled.
     */
    private long chestLifetime;
    /**
     * Seconds after the stored death time during which only the owner may open the chest; 0 makes
     * the unlock time equal the death time, so no one is kept out.
     */
    private long lockDurationSeconds;
    /**
     * Holds both chest entries and death_ entries; every change is written back by saveConfigAsync
     * as one whole file.
     */
    private FileConfiguration chestConfig;
    private File chestFile;
    /**
     * Log of placed chests under "deathchests.<random id>"; entries are only added here or have
     * their status changed, and are never removed.
     */
    private FileConfiguration deathChestsConfig;
    private File deathChestsFile;
    /**
     * Last death spot per player, mirrored in chestConfig as death_ entries; filled from disk on
     * enable, replaced on each death and dropped after a successful /dc999 back.
     */
    private Map<UUID, Location> lastDeathLocations = new HashMap<>();
    private boolean compassEnabled;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists, so the three load calls below find
        // their keys or fall back to their defaults.
        saveDefaultConfig();
        loadChestLifetime();
        loadLockDuration();
        loadCompassEnabled();

        chestFile = new File(getDataFolder(), "chest.yml");
        // An empty file is created up front; if creation fails the error is only printed and
        // loading still goes ahead.
        if (!chestFile.exists()) {
            try {
                chestFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        chestConfig = YamlConfiguration.loadConfiguration(chestFile);

        deathChestsFile = new File(getDataFolder(), "deathchests.yml");
        if (!deathChestsFile.exists()) {
            try {
                deathChestsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        deathChestsConfig = YamlConfiguration.loadConfiguration(deathChestsFile);

        // Must run after chestConfig is loaded, since both it and loadDeathLocations read that one
        // object.
        restoreChests(); // Load existing chests and set contents
        loadDeathLocations();

        // getCommand returns null unless dc999 is declared in plugin.yml, so this line depends on
        // that declaration.
        getCommand("dc999").setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("DeathChest plugin enabled!");
    }

    @Override
    public void onDisable() {
        // The world keeps what players did to a chest, so each entry takes what its blocks hold
        // now. A restart then neither refills a looted chest nor rebuilds a broken one.
        for (String key : chestConfig.getKeys(false)) {
            // death_ entries are player positions, not chests, and an entry without a world cannot
            // be located.
            if (key.startsWith("death_") || !chestConfig.contains(key + ".world")) continue;
            World world = Bukkit.getWorld(chestConfig.getString(key + ".world"));
            if (world == null) continue;
            Location loc = new Location(world, chestConfig.getInt(key + ".x"), chestConfig.getInt(key + ".y"), chestConfig.getInt(key + ".z"));
            // The cast is reached only when the block is a chest, as the || stops at the first
            // true test. Dropping the entry here also keeps restoreChests from placing the chest
            // again.
            if (loc.getBlock().getType() != Material.CHEST || !"DeathChest".equals(((Chest) loc.getBlock().getState()).getCustomName())) {
                chestConfig.set(key, null);
                continue;
            }
            // For a chest joined into a double chest, getInventory gives the whole double
            // inventory, so this list then already holds both halves.
            Inventory inv = ((Chest) loc.getBlock().getState()).getInventory();
            List<ItemStack> contents = new ArrayList<>(Arrays.asList(inv.getContents()));
            // A second chest that did not join holds the rest.
            Location secondLoc = new Location(world, chestConfig.getInt(key + ".second.x"), chestConfig.getInt(key + ".second.y"), chestConfig.getInt(key + ".second.z"));
            // The second location is built in the main chest's world. Example: a lone 27-slot
            // chest plus an unjoined 27-slot neighbour yield 54 entries, which restoreChests later
            // splits back at slot 27.
            if (!(inv.getHolder() instanceof DoubleChest) && chestConfig.contains(key + ".second.world") && secondLoc.getBlock().getType() == Material.CHEST) {
                contents.addAll(Arrays.asList(((Chest) secondLoc.getBlock().getState()).getInventory().getContents()));
            }
            chestConfig.set(key + ".contents", contents);
        }
        // saveDeathLocations ends with a full save of chestConfig, which runs at once while
        // disabling, so the contents set in the loop above reach disk through this call.
        saveDeathLocations(); 
        getLogger().info("DeathChest plugin disabled!");
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Location deathLocation = player.getLocation();

        // The stored copy is what deathcoordinates, back and compass use, and it is written to
        // chestConfig at once.
        lastDeathLocations.put(player.getUniqueId(), deathLocation.clone());
        saveDeathLocations();

        // The drops are copied before the event list is cleared, so the game drops nothing itself
        // and this copy is the only place the items live.
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();

        // Placement waits one tick, until the death event has finished.
        Bukkit.getScheduler().runTask(this, () -> {
            if (!deathLocation.getChunk().isLoaded()) {
                deathLocation.getChunk().load(true);
            }

            Location chestLoc = deathLocation.clone();
            // Only an air block takes a chest. Example: a player who dies standing in water is in
            // a water block, so no chest is placed; a chest item and every drop are thrown on the
            // ground instead.
            if (!chestLoc.getBlock().getType().isAir()) {
                chestLoc.getWorld().dropItemNaturally(chestLoc, new ItemStack(Material.CHEST));
                player.sendMessage(ChatColor.RED + "Could not place death chest. Items dropped on ground.");
                for (ItemStack item : drops) {
                    if (item != null) {
                        deathLocation.getWorld().dropItemNaturally(deathLocation, item);
                    }
                }
                return;
            }

            // The block state is named and filled two ticks later, in the task below, not here.
            chestLoc.getBlock().setType(Material.CHEST);

            new BukkitRunnable() {
                @Override
                public void run() {
                    // If something replaced the block within those two ticks, the task stops here.
                    if (chestLoc.getBlock().getType() != Material.CHEST) {
                        return;
                    }

                    try {
                        Chest chest = (Chest) chestLoc.getBlock().getState();
                        // This name is what every other handler checks before treating a chest as
                        // a death chest.
                        chest.setCustomName("DeathChest");
                        chest.update();

                        // Null stacks are taken out before the array is handed to addItem.
                        List<ItemStack> remainingItems = new ArrayList<>(drops);
                        remainingItems.removeIf(Objects::isNull);

                        Inventory inv = chest.getInventory();
                        // addItem returns the stacks that did not fit, keyed by their index in the
                        // given array. Example: 41 stacks that do not merge, offered to an empty
                        // 27-slot chest, leave 14 in the map.
                        Map<Integer, ItemStack> addResult = inv.addItem(remainingItems.toArray(new ItemStack[0]));
                        List<ItemStack> leftovers = new ArrayList<>(addResult.values());

                        Location secondLoc = null;
                        boolean isDouble = false;

                        if (!leftovers.isEmpty()) {
                            // Sides are tried in the order +x, -x, +z, -z; the first air block
                            // gets the second chest and the rest are not checked.
                            Location[] neighbours = {
                                chestLoc.clone().add(1, 0, 0),
                                chestLoc.clone().add(-1, 0, 0),
                                chestLoc.clone().add(0, 0, 1),
                                chestLoc.clone().add(0, 0, -1)
                            };

                            boolean placed = false;
                            for (Location sec : neighbours) {
                                if (sec.getBlock().getType().isAir()) {
                                    if (!sec.getChunk().isLoaded()) {
                                        sec.getChunk().load(true);
                                    }
                                    // A chest set beside another chest may join it into a double
                                    // chest; the task three ticks later checks which happened and
                                    // handles both chests, and the single-chest path below is
                                    // skipped because isDouble is now true.
                                    sec.getBlock().setType(Material.CHEST);
                                    secondLoc = sec;
                                    placed = true;
                                    isDouble = true;
                                    break;
                                }
                            }

                            if (placed) {
                                final Location finalSecondLoc = secondLoc;
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        Chest mainChest = (Chest) chestLoc.getBlock().getState();
                                        Chest secChest = (Chest) finalSecondLoc.getBlock().getState();

                                        InventoryHolder holder = mainChest.getInventory().getHolder();
                                        // Not joined: each chest gets its own chestConfig entry
                                        // with no second location, its own log entry and its own
                                        // removal timer, so each is restored and removed on its
                                        // own.
                                        if (!(holder instanceof DoubleChest)) {
                                            getLogger().warning("Double chest did not form properly, treating as single chests.");

                                            secChest.setCustomName("DeathChest");
                                            secChest.update();

                                            Inventory secInv = secChest.getInventory();
                                            // The second chest is cleared first, so it holds only
                                            // the leftovers.
                                            secInv.clear();
                                            secInv.addItem(leftovers.toArray(new ItemStack[0]));

                                            saveChest(chestLoc, mainChest.getInventory().getContents(), null, player.getUniqueId(), System.currentTimeMillis());
                                            saveChest(finalSecondLoc, secInv.getContents(), null, player.getUniqueId(), System.currentTimeMillis());
                                            logDeathChest(player.getUniqueId(), chestLoc, null, System.currentTimeMillis(), false, "active");
                                            logDeathChest(player.getUniqueId(), finalSecondLoc, null, System.currentTimeMillis(), false, "active");

                                            sendDeathMessages(player, chestLoc);
                                            scheduleChestRemoval(chestLoc, getPath(chestLoc));
                                            scheduleChestRemoval(finalSecondLoc, getPath(finalSecondLoc));
                                        } else {
                                            mainChest.setCustomName("DeathChest");
                                            mainChest.update();
                                            secChest.setCustomName("DeathChest");
                                            secChest.update();

                                            // This inventory spans both halves and already holds
                                            // the stacks added to the first chest.
                                            Inventory doubleInv = mainChest.getInventory();
                                            doubleInv.addItem(leftovers.toArray(new ItemStack[0]));

                                            saveChest(chestLoc, doubleInv.getContents(), finalSecondLoc, player.getUniqueId(), System.currentTimeMillis());
                                            logDeathChest(player.getUniqueId(), chestLoc, finalSecondLoc, System.currentTimeMillis(), true, "active");

                                            sendDeathMessages(player, chestLoc);
                                            scheduleChestRemoval(chestLoc, getPath(chestLoc));
                                        }
                                    }
                                }.runTaskLater(DeathChest.this, 3L);
                            } else {
                                // With no free side, leftovers fall at the death spot and the
                                // first chest is still saved below, since isDouble stayed false.
                                for (ItemStack item : leftovers) {
                                    if (item != null) {
                                        deathLocation.getWorld().dropItemNaturally(deathLocation, item);
                                    }
                                }
                            }
                        }

                        // Reached when every stack fit or when no second chest could be placed.
                        if (!isDouble) {
                            // A fresh state, as update() writes back the contents a state holds.
                            chest = (Chest) chestLoc.getBlock().getState();
                            chest.setCustomName("DeathChest");
                            chest.update();

                            // inv came from the first state and still reflects the result of
                            // addItem.
                            saveChest(chestLoc, inv.getContents(), null, player.getUniqueId(), System.currentTimeMillis());
                            logDeathChest(player.getUniqueId(), chestLoc, null, System.currentTimeMillis(), false, "active");

                            sendDeathMessages(player, chestLoc);
                            scheduleChestRemoval(chestLoc, getPath(chestLoc));
                        }

                    } catch (Exception e) {
                        // On any exception the message is logged and every copied drop is thrown
                        // at the death spot.
                        getLogger().warning("Failed to create death chest: " + e.getMessage());
                        for (ItemStack item : drops) {
                            if (item != null) {
                                deathLocation.getWorld().dropItemNaturally(deathLocation, item);
                            }
                        }
                    }
                }
            }.runTaskLater(this, 2L);
        });
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // An open that another handler already cancelled is left alone.
        if (event.isCancelled()) return;
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        Inventory inv = event.getInventory();
        // Double chests also report type CHEST, so both single and double holders pass this test.
        if (inv.getType() != InventoryType.CHEST) return;
        InventoryHolder holder = inv.getHolder();

        String mainPath = null;
        if (holder instanceof Chest) {
            Chest chest = (Chest) holder;
            if (!"DeathChest".equals(chest.getCustomName())) return;
            Location loc = chest.getLocation();
            String path = getPath(loc);
            if (chestConfig.contains(path + ".world")) {
                mainPath = path;
            }
        } else if (holder instanceof DoubleChest) {
            DoubleChest dc = (DoubleChest) holder;
            Chest left = (Chest) dc.getLeftSide();
            Chest right = (Chest) dc.getRightSide();

            Location leftLoc = left.getLocation();
            String leftPath = getPath(leftLoc);
            Location rightLoc = right.getLocation();
            String rightPath = getPath(rightLoc);

            if ("DeathChest".equals(left.getCustomName()) && chestConfig.contains(leftPath + ".world")) {
                mainPath = leftPath;
            } else if ("DeathChest".equals(right.getCustomName()) && chestConfig.contains(rightPath + ".world")) {
                mainPath = rightPath;
            }
        }

        if (mainPath == null) return;
        // An entry with no owner or an owner that is not a valid UUID is not locked.
        String ownerStr = chestConfig.getString(mainPath + ".owner");
        if (ownerStr == null) return;
        UUID owner;
        try {
            owner = UUID.fromString(ownerStr);
        } catch (IllegalArgumentException e) {
            return;
        }
        // A missing timestamp reads as 0 and leaves the chest open to all.
        long timestamp = chestConfig.getLong(mainPath + ".timestamp", 0);
        if (timestamp == 0) return;

        // The lock is computed at each open from the stored time and the current setting, so
        // /dc999 lock_duration affects existing chests too. Example: with 300 s and an open 120500
        // ms after death, unlockTime - now is 179500 ms and a non-owner is told 179 seconds, as
        // integer division drops the fraction.
        long lockDurationMs = lockDurationSeconds * 1000L;
        long unlockTime = timestamp + lockDurationMs;
        long now = System.currentTimeMillis();

        // The owner is never blocked; others are blocked only while now is before unlockTime.
        if (!player.getUniqueId().equals(owner) && now < unlockTime) {
            long remainingSec = (unlockTime - now) / 1000;
            player.sendMessage(ChatColor.RED + "This death chest is locked! Remaining time: " + remainingSec + " seconds.");
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // For RIGHT_CLICK_BLOCK a block was clicked, so getClickedBlock below is not null.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        Location clickedLoc = event.getClickedBlock().getLocation();
        if (event.getClickedBlock().getType() != Material.CHEST) return;

        Chest chest = (Chest) event.getClickedBlock().getState();
        if (!"DeathChest".equals(chest.getCustomName())) return;

        // Only the block an entry is keyed at matches; clicking the other half of a joined pair
        // finds no entry and returns.
        String path = getPath(clickedLoc);
        if (!chestConfig.contains(path + ".owner")) return;
        String ownerStr = chestConfig.getString(path + ".owner");
        UUID owner;
        try {
            owner = UUID.fromString(ownerStr);
        } catch (IllegalArgumentException e) {
            return;
        }

        long timestamp = chestConfig.getLong(path + ".timestamp", 0);
        if (timestamp == 0) return;

        long lockDurationMs = lockDurationSeconds * 1000L;
        long unlockTime = timestamp + lockDurationMs;
        long now = System.currentTimeMillis();

        // Only a message is sent here; the event is not cancelled, and opening is blocked in
        // onInventoryOpen.
        if (!player.getUniqueId().equals(owner) && now < unlockTime) {
            long remainingSec = (unlockTime - now) / 1000;
            player.sendMessage(ChatColor.RED + "This death chest is locked! Remaining time: " + remainingSec + " seconds.");
        }
    }

    private void sendDeathMessages(Player player, Location chestLoc) {
        // chestLoc is a clone of the death location, so these block coordinates are those of the
        // death spot.
        player.sendMessage(ChatColor.RED + "You died at: X: " + chestLoc.getBlockX() + " Y: " + chestLoc.getBlockY() + " Z: " + chestLoc.getBlockZ());
        player.sendMessage(ChatColor.YELLOW + "Use /dc999 back to return to your death location!");
        if (compassEnabled) {
            player.sendMessage(ChatColor.YELLOW + "Use /dc999 compass to get a compass pointing to your death chest.");
        }
    }

    private void saveChest(Location mainLoc, ItemStack[] contents, Location secondLoc, UUID owner, long timestamp) {
        // The entry is keyed by the main block, so a later chest at the same block overwrites it.
        String path = getPath(mainLoc);
        chestConfig.set(path + ".world", mainLoc.getWorld().getName());
        chestConfig.set(path + ".x", mainLoc.getBlockX());
        chestConfig.set(path + ".y", mainLoc.getBlockY());
        chestConfig.set(path + ".z", mainLoc.getBlockZ());

        if (secondLoc != null) {
            chestConfig.set(path + ".second.world", secondLoc.getWorld().getName());
            chestConfig.set(path + ".second.x", secondLoc.getBlockX());
            chestConfig.set(path + ".second.y", secondLoc.getBlockY());
            chestConfig.set(path + ".second.z", secondLoc.getBlockZ());
        } else {
            // Clearing ".second" removes any second location left by an earlier chest at the same
            // block.
            chestConfig.set(path + ".second", null);
        }

        // Empty slots stay as null entries, so list positions match inventory slots when
        // restoreChests reads them back.
        chestConfig.set(path + ".contents", Arrays.asList(contents));
        chestConfig.set(path + ".owner", owner.toString());
        // This one time starts both the lock and the lifetime.
        chestConfig.set(path + ".timestamp", timestamp);
        saveConfigAsync();
    }

    private void scheduleChestRemoval(Location mainLoc, String path) {
        scheduleChestRemoval(mainLoc, path, chestLifetime);
    }

    /**
     * The delay is in seconds and becomes ticks at 20 per second, so 300 s gives 6000 ticks. The
     * task lives only until the server stops, which is why restoreChests schedules again.
     */
    private void scheduleChestRemoval(Location mainLoc, String path, long delaySeconds) {
        new BukkitRunnable() {
            @Override
            public void run() {
                removeChest(mainLoc, path);
            }
        }.runTaskLater(this, delaySeconds * 20);
    }

    private void removeChest(Location mainLoc, String path) {
        if (!mainLoc.getChunk().isLoaded()) {
            mainLoc.getChunk().load(true);
        }
        // If the block is no longer a named death chest, the entry is left untouched; onDisable
        // later drops such entries.
        if (mainLoc.getBlock().getType() != Material.CHEST) return;
        Chest mainChest = (Chest) mainLoc.getBlock().getState();
        if (mainChest.getCustomName() == null || !mainChest.getCustomName().equals("DeathChest")) return;

        Location secondLoc = null;
        if (chestConfig.contains(path + ".second.world")) {
            String swName = chestConfig.getString(path + ".second.world");
            World sw = Bukkit.getWorld(swName);
            if (sw != null) {
                int sx = chestConfig.getInt(path + ".second.x");
                int sy = chestConfig.getInt(path + ".second.y");
                int sz = chestConfig.getInt(path + ".second.z");
                secondLoc = new Location(sw, sx, sy, sz);
                if (!secondLoc.getChunk().isLoaded()) {
                    secondLoc.getChunk().load(true);
                }
            }
        }

        // The log entry is marked expired before the chest entry is deleted.
        updateDeathChestStatus(mainLoc, secondLoc, "expired");

        // The entry is deleted before the blocks are, and the file is saved in the background.
        chestConfig.set(path, null);
        saveConfigAsync();
        mainLoc.getBlock().setType(Material.AIR);

        // The second block is cleared only if it is still a chest named DeathChest.
        if (secondLoc != null && secondLoc.getBlock().getType() == Material.CHEST) {
            Chest secChest = (Chest) secondLoc.getBlock().getState();
            if (secChest.getCustomName() != null && secChest.getCustomName().equals("DeathChest")) {
                secondLoc.getBlock().setType(Material.AIR);
            }
        }
    }

    private void restoreChests() {
        for (String key : chestConfig.getKeys(false)) {
            // death_ entries are player positions and are handled by loadDeathLocations.
            if (key.startsWith("death_")) continue;

            String worldName = chestConfig.getString(key + ".world");
            if (worldName == null) continue;
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                getLogger().warning("World '" + worldName + "' not found for chest key: " + key);
                continue;
            }

            int x = chestConfig.getInt(key + ".x");
            int y = chestConfig.getInt(key + ".y");
            int z = chestConfig.getInt(key + ".z");
            Location mainLoc = new Location(world, x, y, z);

            if (!mainLoc.getChunk().isLoaded()) {
                mainLoc.getChunk().load(true);
            }
            // Whatever stands at the block is set to air and then a chest is placed, so a chest is
            // there before the saved contents are set.
            if (mainLoc.getBlock().getType() != Material.AIR) {
                mainLoc.getBlock().setType(Material.AIR);
            }
            mainLoc.getBlock().setType(Material.CHEST);

            Location secondLoc = null;
            if (chestConfig.contains(key + ".second.world")) {
                String swName = chestConfig.getString(key + ".second.world");
                World sw = Bukkit.getWorld(swName);
                if (sw != null) {
                    int sx = chestConfig.getInt(key + ".second.x");
                    int sy = chestConfig.getInt(key + ".second.y");
                    int sz = chestConfig.getInt(key + ".second.z");
                    secondLoc = new Location(sw, sx, sy, sz);
                    if (!secondLoc.getChunk().isLoaded()) {
                        secondLoc.getChunk().load(true);
                    }
                    if (secondLoc.getBlock().getType() != Material.AIR) {
                        secondLoc.getBlock().setType(Material.AIR);
                    }
                    secondLoc.getBlock().setType(Material.CHEST);
                } else {
                    getLogger().warning("World '" + swName + "' not found for second chest of key: " + key);
                }
            }

            final Location finalSecondLoc = secondLoc;

            // Naming and filling wait two ticks after the blocks are placed, the same gap used for
            // new chests.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Chest mainChest = (Chest) mainLoc.getBlock().getState();
                    mainChest.setCustomName("DeathChest");
                    mainChest.update();
                    if (finalSecondLoc != null) {
                        Chest secChest = (Chest) finalSecondLoc.getBlock().getState();
                        secChest.setCustomName("DeathChest");
                        secChest.update();
                    }

                    Inventory inv = mainChest.getInventory();
                    List<?> rawContents = chestConfig.getList(key + ".contents");
                    if (rawContents != null) {
                        // The stored list is fitted to the inventory size, and missing or
                        // non-item entries become empty slots. For example, 54 stored slots
                        // restored into a lone 27-slot chest fill it with the first 27, and the
                        // second chest, not joined, takes the rest.
                        ItemStack[] contents = new ItemStack[inv.getSize()];
                        for (int i = 0; i < contents.length; i++) {
                            if (i < rawContents.size()) {
                                Object obj = rawContents.get(i);
                                if (obj instanceof ItemStack) {
                                    contents[i] = (ItemStack) obj;
                                } else {
                                    contents[i] = null;
                                }
                            } else {
                                contents[i] = null;
                            }
                        }
                        inv.setContents(contents);
                        // Only when the restored inventory is smaller than the stored list, that
                        // is when the two chests did not join, does the second chest take the
                        // remaining stacks, with non-item entries left out.
                        if (finalSecondLoc != null && rawContents.size() > contents.length) {
                            ((Chest) finalSecondLoc.getBlock().getState()).getInventory().addItem(rawContents.subList(contents.length, rawContents.size())
                                    .stream().filter(ItemStack.class::isInstance).toArray(ItemStack[]::new));
                        }
                    } else {
                        getLogger().warning("No contents found for restored chest at " + key + ".");
                    }

                    // Elapsed time is measured from the stored death time, so time while the
                    // server was down counts. Example: lifetime 300 and a death 200 s ago give a
                    // timer of 100 s; a death 400 s ago gives -100, so the chest is removed now.
                    // With no timestamp no timer is set.
                    long timestamp = chestConfig.getLong(key + ".timestamp", 0);
                    if (timestamp > 0) {
                        long elapsedSec = (System.currentTimeMillis() - timestamp) / 1000;
                        long remainingSec = chestLifetime - elapsedSec;
                        if (remainingSec > 0) {
                            scheduleChestRemoval(mainLoc, key, remainingSec);
                        } else {
                            removeChest(mainLoc, key);
                        }
                    }
                }
            }.runTaskLater(this, 2L);
        }
    }

    /**
     * Every map entry is written on each call, as exact coordinates with yaw and pitch; an entry
     * removed from the map stays in chestConfig unless it is cleared directly, as back does.
     */
    private void saveDeathLocations() {
        for (Map.Entry<UUID, Location> entry : lastDeathLocations.entrySet()) {
            String path = "death_" + entry.getKey().toString();
            Location loc = entry.getValue();
            chestConfig.set(path + ".world", loc.getWorld().getName());
            chestConfig.set(path + ".x", loc.getX());
            chestConfig.set(path + ".y", loc.getY());
            chestConfig.set(path + ".z", loc.getZ());
            chestConfig.set(path + ".yaw", loc.getYaw());
            chestConfig.set(path + ".pitch", loc.getPitch());
        }
        saveConfigAsync();
    }

    private void loadDeathLocations() {
        for (String key : chestConfig.getKeys(false)) {
            if (key.startsWith("death_")) {
                // "death_" is six characters, so the rest of the key is the UUID text.
                String uuidStr = key.substring(6);
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String world = chestConfig.getString(key + ".world");
                    if (world == null) {
                        getLogger().warning("World is null for death location key: " + key);
                        continue;
                    }
                    World bukkitWorld = Bukkit.getWorld(world);
                    if (bukkitWorld == null) {
                        getLogger().warning("World '" + world + "' not found for death location key: " + key);
                        continue;
                    }
                    double x = chestConfig.getDouble(key + ".x");
                    double y = chestConfig.getDouble(key + ".y");
                    double z = chestConfig.getDouble(key + ".z");
                    float yaw = (float) chestConfig.getDouble(key + ".yaw");
                    float pitch = (float) chestConfig.getDouble(key + ".pitch");
                    Location loc = new Location(bukkitWorld, x, y, z, yaw, pitch);
                    lastDeathLocations.put(uuid, loc);
                } catch (IllegalArgumentException e) {
                    // A key whose rest is not a UUID is logged and skipped; other entries still
                    // load.
                    getLogger().warning("Invalid UUID in death location data: " + uuidStr);
                }
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can run it, since every subcommand reads or changes data for the sender.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "You must be a player to use this command!");
            return true;
        }
        Player player = (Player) sender;

        if (args.length == 0) {
            player.sendMessage(ChatColor.YELLOW + "DeathChest Commands:");
            player.sendMessage(ChatColor.GREEN + "/dc999 chest_lifetime <seconds> " + ChatColor.GRAY + "- Set chest lifetime");
            player.sendMessage(ChatColor.GREEN + "/dc999 lock_duration <seconds> " + ChatColor.GRAY + "- Set lock duration");
            player.sendMessage(ChatColor.GREEN + "/dc999 reload " + ChatColor.GRAY + "- Reload configuration");
            player.sendMessage(ChatColor.GREEN + "/dc999 deathcoordinates " + ChatColor.GRAY + "- Show your last death location");
            player.sendMessage(ChatColor.GREEN + "/dc999 back " + ChatColor.GRAY + "- Teleport to your last death location");
            if (compassEnabled) {
                player.sendMessage(ChatColor.GREEN + "/dc999 compass " + ChatColor.GRAY + "- Get compass pointing to your death chest");
            }
            return true;
        }

        // The subcommand is matched without regard to case; value arguments are parsed as given.
        switch (args[0].toLowerCase()) {
            case "chest_lifetime":
                // Both timing subcommands use the dc999.reload permission, the same one reload
                // checks.
                if (player.hasPermission("dc999.reload")) {
                    if (args.length == 2) {
                        try {
                            long lifetime = Long.parseLong(args[1]);
                            // A new lifetime applies only to timers scheduled afterwards; running
                            // timers keep the delay they were given, and restored chests use the
                            // new value at next start.
                            if (lifetime > 0) {
                                getConfig().set("chest-lifetime", lifetime);
                                saveConfig();
                                loadChestLifetime();
                                player.sendMessage(ChatColor.GREEN + "Chest lifetime updated to " + lifetime + " seconds.");
                                return true;
                            } else {
                                player.sendMessage(ChatColor.RED + "Lifetime must be greater than 0!");
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            player.sendMessage(ChatColor.RED + "Invalid number format!");
                            return true;
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "Usage: /dc999 chest_lifetime <seconds>");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                }
                return true;

            case "lock_duration":
                if (player.hasPermission("dc999.reload")) {
                    if (args.length == 2) {
                        try {
                            long duration = Long.parseLong(args[1]);
                            // 0 is allowed and turns the lock off for every chest at once, as the
                            // lock is computed at each open.
                            if (duration >= 0) {
                                getConfig().set("lock-duration", duration);
                                saveConfig();
                                loadLockDuration();
                                player.sendMessage(ChatColor.GREEN + "Chest lock duration updated to " + duration + " seconds.");
                                return true;
                            } else {
                                player.sendMessage(ChatColor.RED + "Duration must be 0 or greater (0 disables lock)!");
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            player.sendMessage(ChatColor.RED + "Invalid number format!");
                            return true;
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "Usage: /dc999 lock_duration <seconds>");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                }
                return true;

            case "reload":
                if (player.hasPermission("dc999.reload")) {
                    reloadConfig();
                    loadChestLifetime();
                    loadLockDuration();
                    loadCompassEnabled();
                    // Both data files are read back from disk and replace the in-memory objects;
                    // lastDeathLocations and running removal timers are left as they are.
                    chestConfig = YamlConfiguration.loadConfiguration(chestFile);
                    deathChestsConfig = YamlConfiguration.loadConfiguration(deathChestsFile);
                    player.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                }
                return true;

            case "deathcoordinates":
                Location deathLoc = lastDeathLocations.get(player.getUniqueId());
                if (deathLoc != null) {
                    player.sendMessage(ChatColor.YELLOW + "Your last death location:");
                    player.sendMessage(ChatColor.GREEN + "World: " + deathLoc.getWorld().getName());
                    // Coordinates are rounded to whole numbers for display only.
                    player.sendMessage(ChatColor.GREEN + "X: " + Math.round(deathLoc.getX()));
                    player.sendMessage(ChatColor.GREEN + "Y: " + Math.round(deathLoc.getY()));
                    player.sendMessage(ChatColor.GREEN + "Z: " + Math.round(deathLoc.getZ()));
                } else {
                    player.sendMessage(ChatColor.RED + "No death location found for you!");
                }
                return true;

            case "back":
                Location backLoc = lastDeathLocations.get(player.getUniqueId());
                if (backLoc != null) {
                    // teleport returns false when the move did not happen; only on success is the
                    // spot forgotten, in memory and on disk, so back works once per death.
                    boolean teleported = player.teleport(backLoc);
                    if (teleported) {
                        player.sendMessage(ChatColor.GREEN + "Teleported to your last death location!");
                        lastDeathLocations.remove(player.getUniqueId());
                        String path = "death_" + player.getUniqueId().toString();
                        chestConfig.set(path, null);
                        saveConfigAsync();
                    } else {
                        player.sendMessage(ChatColor.RED + "Teleport failed!");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "No death location found to teleport to!");
                }
                return true;

            case "compass":
                if (!compassEnabled) {
                    player.sendMessage(ChatColor.RED + "Compass feature is disabled in config.");
                    return true;
                }
                Location compassLoc = lastDeathLocations.get(player.getUniqueId());
                if (compassLoc == null) {
                    player.sendMessage(ChatColor.RED + "No death location found to point compass to!");
                    return true;
                }
                ItemStack compass = new ItemStack(Material.COMPASS);
                CompassMeta meta = (CompassMeta) compass.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.GOLD + "Death Chest Compass");
                    // With tracking off the compass points at the stored spot without needing a
                    // lodestone block there.
                    meta.setLodestone(compassLoc);
                    meta.setLodestoneTracked(false);
                    compass.setItemMeta(meta);
                }
                player.getInventory().addItem(compass);
                player.sendMessage(ChatColor.GREEN + "You have received a compass pointing to your last death chest.");
                return true;

            default:
                player.sendMessage(ChatColor.RED + "Unknown command. Use /dc999 for help.");
                return true;
        }
    }

    private void loadChestLifetime() {
        // 300 seconds when the key is absent.
        chestLifetime = getConfig().getLong("chest-lifetime", 300L);
    }

    private void loadLockDuration() {
        // 300 seconds when the key is absent.
        lockDurationSeconds = getConfig().getLong("lock-duration", 300L);
    }

    private void loadCompassEnabled() {
        // On when the key is absent.
        compassEnabled = getConfig().getBoolean("enable-compass", true);
    }

    /**
     * Each change rewrites the whole chest.yml on a background thread, or at once while disabling.
     */
    private void saveConfigAsync() {
        Runnable save = () -> {
            try {
                chestConfig.save(chestFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        // A disabled plugin may not schedule tasks.
        if (isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(this, save);
        } else {
            save.run();
        }
    }

    private void saveDeathChestsConfigAsync() {
        // Unlike saveConfigAsync this always schedules a background task, with no direct path
        // while disabled.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                deathChestsConfig.save(deathChestsFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private String getPath(Location loc) {
        // Example: block (10, 64, -5) in world "world" gives "world_10_64_-5"; the same block
        // always gives the same key.
        return loc.getWorld().getName() + "_" + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }

    private void logDeathChest(UUID playerUUID, Location mainLoc, Location secondLoc, long timestamp, boolean isDouble, String status) {
        // A fresh random id per call means each placed chest adds a new entry, even at a block
        // used before.
        String id = UUID.randomUUID().toString();
        String basePath = "deathchests." + id;
        deathChestsConfig.set(basePath + ".player", playerUUID.toString());
        deathChestsConfig.set(basePath + ".timestamp", timestamp);
        deathChestsConfig.set(basePath + ".isDouble", isDouble);
        deathChestsConfig.set(basePath + ".status", status);

        deathChestsConfig.set(basePath + ".main.world", mainLoc.getWorld().getName());
        deathChestsConfig.set(basePath + ".main.x", mainLoc.getBlockX());
        deathChestsConfig.set(basePath + ".main.y", mainLoc.getBlockY());
        deathChestsConfig.set(basePath + ".main.z", mainLoc.getBlockZ());

        // The second location is written only for a joined pair; separate chests each get an entry
        // of their own.
        if (isDouble && secondLoc != null) {
            deathChestsConfig.set(basePath + ".second.world", secondLoc.getWorld().getName());
            deathChestsConfig.set(basePath + ".second.x", secondLoc.getBlockX());
            deathChestsConfig.set(basePath + ".second.y", secondLoc.getBlockY());
            deathChestsConfig.set(basePath + ".second.z", secondLoc.getBlockZ());
        } else {
            deathChestsConfig.set(basePath + ".second", null);
        }

        saveDeathChestsConfigAsync();
    }

    private void updateDeathChestStatus(Location mainLoc, Location secondLoc, String newStatus) {
        // Nothing is done before any chest has been logged.
        if (deathChestsConfig == null) return;
        if (!deathChestsConfig.contains("deathchests")) return;
        // Every entry whose main or second location matches is updated. Earlier entries at the
        // spot already read expired, so the removed chest's own entry is the one that changes.
        for (String id : deathChestsConfig.getConfigurationSection("deathchests").getKeys(false)) {
            String basePath = "deathchests." + id;
            String mainWorld = deathChestsConfig.getString(basePath + ".main.world");
            int mainX = deathChestsConfig.getInt(basePath + ".main.x");
            int mainY = deathChestsConfig.getInt(basePath + ".main.y");
            int mainZ = deathChestsConfig.getInt(basePath + ".main.z");

            // Matching uses the world name and block coordinates only.
            boolean mainMatches = mainLoc.getWorld().getName().equals(mainWorld) &&
                                  mainLoc.getBlockX() == mainX &&
                                  mainLoc.getBlockY() == mainY &&
                                  mainLoc.getBlockZ() == mainZ;

            boolean secondMatches = false;
            if (secondLoc != null && deathChestsConfig.contains(basePath + ".second.world")) {
                String secondWorld = deathChestsConfig.getString(basePath + ".second.world");
                int secondX = deathChestsConfig.getInt(basePath + ".second.x");
                int secondY = deathChestsConfig.getInt(basePath + ".second.y");
                int secondZ = deathChestsConfig.getInt(basePath + ".second.z");
                secondMatches = secondLoc.getWorld().getName().equals(secondWorld) &&
                                secondLoc.getBlockX() == secondX &&
                                secondLoc.getBlockY() == secondY &&
                                secondLoc.getBlockZ() == secondZ;
            }

            if (mainMatches || secondMatches) {
                deathChestsConfig.set(basePath + ".status", newStatus);
                // The file is saved once per matching entry.
                saveDeathChestsConfigAsync();
            }
        }
    }
}
