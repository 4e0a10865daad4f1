// Stand-in for org.bukkit.Material: the blocks DeathChest places, cave air and a few plain items for
// input.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, CHEST, COMPASS, STONE, DIRT, DIAMOND;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }
}
