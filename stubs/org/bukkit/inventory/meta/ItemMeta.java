// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    boolean hasDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    /** Null or an empty list removes the lore. */
    void setLore(List<String> lore);

    boolean hasEnchants();

    boolean hasCustomModelData();

    boolean hasAttributeModifiers();

    void setEnchantmentGlintOverride(Boolean override);
}
