// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** A material, an amount and a meta (display name, lore, glint override and damage). */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy: changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta() : ((Meta) itemMeta).copy();
        return true;
    }

    /** Same material and equal meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.meta.equals(meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.copy();
        return copy;
    }

    /**
     * The bytes are this stub's own field-by-field format, not Paper's serialized item data, so
     * bytes from one cannot be read by the other.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(String.valueOf(meta.name));
            out.writeBoolean(meta.name != null);
            out.writeInt(meta.lore == null ? -1 : meta.lore.size());
            for (String line : meta.lore == null ? List.<String>of() : meta.lore) {
                out.writeUTF(line);
            }
            out.writeUTF(String.valueOf(meta.glint));
            out.writeInt(meta.damage);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String name = in.readUTF();
            item.meta.name = in.readBoolean() ? name : null;
            int lines = in.readInt();
            if (lines >= 0) {
                item.meta.lore = new ArrayList<>();
                for (int i = 0; i < lines; i++) {
                    item.meta.lore.add(in.readUTF());
                }
            }
            String glint = in.readUTF();
            item.meta.glint = glint.equals("null") ? null : Boolean.valueOf(glint);
            item.meta.damage = in.readInt();
            return item;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For example: DIAMOND x3 "Name" [lore | lore], colour codes stripped. */
    @Override
    public String toString() {
        // Bukkit's own toString prints an ItemStack{TYPE x amount, meta} form instead of this
        // shorter line.
        return type + " x" + amount + (meta.name == null ? "" : " \"" + ChatColor.stripColor(meta.name) + "\"")
                + (meta.lore == null ? "" : " [" + ChatColor.stripColor(String.join(" | ", meta.lore)) + "]");
    }

    /**
     * Meta implements only Damageable, so an instanceof test or cast of a meta to BookMeta,
     * SkullMeta, PotionMeta or any other meta type is false or fails here for every material,
     * whereas Bukkit gives books, heads, potions and others their own meta type.
     */
    private static final class Meta implements Damageable {
        private String name;
        private List<String> lore;
        private Boolean glint;
        private int damage;

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name;
            copy.setLore(lore);
            copy.glint = glint;
            copy.damage = damage;
            return copy;
        }

        @Override
        public boolean hasDisplayName() {
            return name != null;
        }

        @Override
        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public boolean hasLore() {
            return lore != null;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
        }

        /**
         * Always false here, because this meta cannot hold enchantments; the same holds for custom
         * model data and attribute modifiers below, while in Bukkit these report what the item
         * really carries.
         */
        @Override
        public boolean hasEnchants() {
            return false;
        }

        @Override
        public boolean hasCustomModelData() {
            return false;
        }

        @Override
        public boolean hasAttributeModifiers() {
            return false;
        }

        @Override
        public void setEnchantmentGlintOverride(Boolean override) {
            glint = override;
        }

        @Override
        public boolean hasDamage() {
            return damage > 0;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Meta meta && Objects.equals(name, meta.name) && Objects.equals(lore, meta.lore)
                    && Objects.equals(glint, meta.glint) && damage == meta.damage;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, lore, glint, damage);
        }
    }
}
