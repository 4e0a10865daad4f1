// Stand-in for org.bukkit.entity.HumanEntity: someone who can open an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
