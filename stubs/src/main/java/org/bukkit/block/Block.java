// Stand-in for org.bukkit.block.Block: one block of the world. A chest block holds its name and
// its 27 slots; a chest beside it along x joins it into a double chest.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    String name;
    ItemStack[] items;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        name = null;
        items = type == Material.CHEST ? new ItemStack[27] : null;
    }

    /**
     * Only a chest block has a state here.
     */
    public Chest getState() {
        return type == Material.CHEST ? new Chest(this) : null;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /**
     * The chest this one joins: the one at x - 1, else the one at x + 1.
     */
    Block partner() {
        for (int dx = -1; dx <= 1; dx += 2) {
            Block side = world.getBlockAt(x + dx, y, z);
            if (side.type == Material.CHEST) {
                return side;
            }
        }
        return null;
    }
}
