// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit;

/** The menus' materials, the default blocked ones and a few trade goods. */
public enum Material {
    AIR, ARROW, BARRIER, BEDROCK, BLACK_STAINED_GLASS_PANE, BOOK, CHEST, CLOCK, COMPASS, DIAMOND, DIAMOND_SWORD(1),
    EMERALD, ENDER_PEARL(16), GOLD_INGOT, IRON_INGOT, NAME_TAG, OAK_DOOR, WRITABLE_BOOK(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
