// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

/** A slot holding a stack of amount 0 counts as empty. */
public interface Inventory {
    int getSize();

    /** The live stack in the slot, or null. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** The 36 storage slots of a player inventory. */
    ItemStack[] getStorageContents();

    /** Fills similar stacks, then empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
