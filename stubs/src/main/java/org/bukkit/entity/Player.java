// Stand-in for org.bukkit.entity.Player: a name, a location, 36 slots and an op flag. Messages
// print as "[NAME] text", without colour codes.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements HumanEntity, CommandSender {
    private final String name;
    private final boolean op;
    private final PrintStream out;
    private final Inventory inventory = new Inventory(null, InventoryType.PLAYER, new ItemStack[36]);
    private Location location;

    public Player(String name, boolean op, Location location, PrintStream out) {
        this.name = name;
        this.op = op;
        this.location = location;
        this.out = out;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return location.clone();
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
    }

    /**
     * Any permission follows the op flag alone, unlike Bukkit, where permission defaults and
     * attachments decide.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    /**
     * Always succeeds, unlike Bukkit, which can return false.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
