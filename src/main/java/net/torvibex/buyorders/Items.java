/*
 * Decides whether two item stacks count as the same tradeable item, and turns single items into
 * bytes and back for storage. Plain items match on material alone. Items with names, enchantments,
 * damage, content-bearing metadata or real lore must match fully. Lore lines starting with
 * "worth:" are ignored in that full comparison.
 */
package net.torvibex.buyorders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class Items {
    private Items(){}
    /**
     * Serializes a one-item clone, so the stored bytes do not depend on the stack size and the
     * caller's stack is left unchanged.
     */
    public static byte[] encode(ItemStack item) throws IOException {
        ItemStack copy = item.clone(); copy.setAmount(1); return copy.serializeAsBytes();
    }
    public static ItemStack decode(byte[] bytes) throws IOException {
        return ItemStack.deserializeBytes(bytes);
    }

    /**
     * Null or differing materials never match. For example, two STONE stacks of 5 and 64 match
     * here because neither needs an exact comparison.
     */
    public static boolean same(ItemStack left, ItemStack right) {
        if (left==null || right==null || left.getType()!=right.getType()) return false;
        if (!requiresExact(left) && !requiresExact(right)) return true;
        // Reached when either side needs an exact check. A renamed sword against a plain one fails
        // isSimilar because the display names differ.
        return normalized(left).isSimilar(normalized(right));
    }

    // Single-item copy with "worth:" lore lines removed, so price tags don't affect matching.
    private static ItemStack normalized(ItemStack source) {
        ItemStack copy = source.clone();
        copy.setAmount(1);
        ItemMeta meta = copy.getItemMeta();
        if (meta != null && meta.hasLore()) {
            List<String> keep = new ArrayList<>();
            for (String line : meta.getLore()) {
                String stripped = ChatColor.stripColor(line).trim();
                if (!stripped.toLowerCase(Locale.ROOT).startsWith("worth:")) keep.add(line);
            }
            // Setting null rather than an empty list removes lore entirely, so an item whose only
            // lore was price tags compares like one with no lore.
            meta.setLore(keep.isEmpty() ? null : keep);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    private static boolean requiresExact(ItemStack item) {
        String type = item.getType().name();
        // Material names are matched by substring, so every variant, such as each coloured
        // SHULKER_BOX, is caught by one test.
        if (type.equals("SPAWNER") || type.endsWith("SHULKER_BOX") || type.contains("POTION")
                || type.contains("PLAYER_HEAD") || type.contains("WRITTEN_BOOK")
                || type.contains("WRITABLE_BOOK") || type.contains("ENCHANTED_BOOK")
                || type.contains("MAP") || type.contains("FIREWORK") || type.contains("BUNDLE")
                || type.equals("SUSPICIOUS_STEW")) return true;
        ItemMeta meta = item.getItemMeta();
        if (meta==null) return false;
        if (meta.hasDisplayName() || meta.hasEnchants() || meta.hasCustomModelData() || meta.hasAttributeModifiers()) return true;
        // A worn tool is never matched to an undamaged one by material alone.
        if (meta instanceof Damageable damageable && damageable.hasDamage()) return true;
        if (meta instanceof BlockStateMeta || meta instanceof SkullMeta || meta instanceof PotionMeta
                || meta instanceof BookMeta || meta instanceof MapMeta || meta instanceof FireworkMeta
                || meta instanceof EnchantmentStorageMeta) return true;
        // Any lore line other than a "worth:" price tag forces an exact match.
        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                String cleaned = ChatColor.stripColor(line).trim();
                if (!cleaned.toLowerCase(Locale.ROOT).startsWith("worth:")) return true;
            }
        }
        return false;
    }
}
