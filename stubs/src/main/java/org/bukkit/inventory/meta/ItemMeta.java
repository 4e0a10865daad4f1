// Stand-in for org.bukkit.inventory.meta.ItemMeta: an item's display name.
package org.bukkit.inventory.meta;

/**
 * Bukkit's ItemMeta is an interface; this stub is a concrete class.
 */
public class ItemMeta implements Cloneable {
    private String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return displayName == null ? "" : " \"" + displayName + "\"";
    }
}
