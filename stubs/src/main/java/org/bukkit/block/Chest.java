// Stand-in for org.bukkit.block.Chest: the state of a chest block. A name set here reaches the
// block at update(); the inventory is the block's own, or the joined pair's.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest implements InventoryHolder {
    private final Block block;
    private String customName;

    Chest(Block block) {
        this.block = block;
        this.customName = block.name;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getCustomName() {
        return customName;
    }

    public boolean update() {
        block.name = customName;
        return true;
    }

    public Inventory getInventory() {
        Block partner = block.partner();
        if (partner == null) {
            return new Inventory(this, InventoryType.CHEST, block.items);
        }
        Block left = partner.getLocation().getBlockX() < block.getLocation().getBlockX() ? partner : block;
        Block right = left == block ? partner : block;
        return new Inventory(new DoubleChest(new Chest(left), new Chest(right)), InventoryType.CHEST, left.items, right.items);
    }

    public Location getLocation() {
        return block.getLocation();
    }
}
