// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** An AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
}
