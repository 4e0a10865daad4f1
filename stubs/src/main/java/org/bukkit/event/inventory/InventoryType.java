// Stand-in for org.bukkit.event.inventory.InventoryType: the kinds of inventory here.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER
}
