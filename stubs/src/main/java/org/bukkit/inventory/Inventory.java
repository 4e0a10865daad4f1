// Stand-in for org.bukkit.inventory.Inventory: a live view over one or two arrays of slots (two for
// a double chest, the left one first).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    /**
     * Every item type stacks to 64 here, unlike Bukkit, which uses each material's own maximum
     * stack size.
     */
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[][] parts;

    public Inventory(InventoryHolder holder, InventoryType type, ItemStack[]... parts) {
        this.holder = holder;
        this.type = type;
        this.parts = parts;
    }

    private ItemStack get(int slot) {
        return parts[slot / parts[0].length][slot % parts[0].length];
    }

    private void set(int slot, ItemStack item) {
        parts[slot / parts[0].length][slot % parts[0].length] = item;
    }

    /**
     * Tops up similar stacks to 64, then fills empty slots in order. Returns what did not fit,
     * keyed by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                ItemStack there = get(slot);
                if (there != null && there.isSimilar(items[i])) {
                    int moved = Math.min(left, MAX_STACK - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                if (get(slot) == null) {
                    ItemStack placed = items[i].clone();
                    placed.setAmount(Math.min(left, MAX_STACK));
                    set(slot, placed);
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = get(slot);
        }
        return contents;
    }

    /**
     * Entries past the inventory size are ignored here, unlike Bukkit, which throws
     * IllegalArgumentException.
     */
    public void setContents(ItemStack[] contents) {
        for (int slot = 0; slot < getSize(); slot++) {
            set(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    public void clear() {
        setContents(new ItemStack[0]);
    }

    public int getSize() {
        return parts.length * parts[0].length;
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ItemStack item : getContents()) {
            if (item != null) {
                text.append(text.length() == 0 ? "" : ", ").append(item);
            }
        }
        return "[" + text + "]";
    }
}
