// Stand-in for org.bukkit.Material: the blocks DeathChest places and a few plain items for input.
package org.bukkit;

public enum Material {
    AIR, CHEST, COMPASS, STONE, DIRT, DIAMOND
}
