// Stand-in (stubs/): a chest menu or a player's 36 storage slots on the stand-in server; also its open view.
package standin;

import java.io.PrintStream;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * One object serves as both the inventory and its open view. Raw slot numbers therefore count only
 * this inventory, whereas a Bukkit view numbers the top inventory and then the player's inventory
 * below it.
 */
final class StandInInventory implements PlayerInventory, InventoryView {
    private final ItemStack[] slots;
    private final String title;

    StandInInventory(int size, String title) {
        slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getAmount() <= 0 || item.getType().isAir() ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public ItemStack[] getStorageContents() {
        // Only the first 36 slots are returned even for a larger chest menu. A plain Bukkit
        // inventory returns every slot here.
        ItemStack[] contents = new ItemStack[Math.min(36, slots.length)];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /**
     * The main hand is fixed at slot 0; in Bukkit it follows the player's selected hotbar slot.
     */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(0);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        // addItem likewise stops at slot 36, so the upper rows of a 54-slot menu are never filled
        // here, unlike Bukkit.
        int storage = Math.min(36, slots.length);
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int amount = item.getAmount();
            // The first pass tops up similar stacks, the second fills empty slots.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < storage && amount > 0; i++) {
                    ItemStack slot = getItem(i);
                    if (pass == 0 ? slot == null || !slot.isSimilar(item) : slot != null) {
                        continue;
                    }
                    if (slot == null) {
                        slot = item.clone();
                        slot.setAmount(0);
                        slots[i] = slot;
                    }
                    int put = Math.max(0, Math.min(amount, item.getMaxStackSize() - slot.getAmount()));
                    slot.setAmount(slot.getAmount() + put);
                    amount -= put;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** One line a slot that holds something other than a filler pane. */
    void print(PrintStream out, String who) {
        if (title != null) {
            out.println(who + " sees menu: " + ChatColor.stripColor(title));
        }
        for (int i = 0; i < slots.length; i++) {
            ItemStack item = getItem(i);
            if (item != null && item.getType() != Material.BLACK_STAINED_GLASS_PANE) {
                out.println(who + " [" + i + "] " + item);
            }
        }
    }
}
