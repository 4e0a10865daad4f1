// Stand-in for org.bukkit.inventory.meta.CompassMeta: the spot a compass points at.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

/**
 * Unlike Bukkit's, this meta offers no getters for the lodestone.
 */
public class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean lodestoneTracked = true;

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone;
    }

    public void setLodestoneTracked(boolean lodestoneTracked) {
        this.lodestoneTracked = lodestoneTracked;
    }

    @Override
    public String toString() {
        return super.toString() + (lodestone == null ? "" : " lodestone " + lodestone + (lodestoneTracked ? " tracked" : " untracked"));
    }
}
