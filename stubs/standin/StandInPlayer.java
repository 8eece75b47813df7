// Stand-in (stubs/): a player on the stand-in server; what it is shown is printed with its name in front.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer implements Player {
    final StandInInventory inventory = new StandInInventory(36, null);
    final Set<String> granted = new HashSet<>();
    StandInInventory openMenu;
    private final StandInServer server;
    private final String name;
    private final boolean op;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /** The id an offline-mode server gives, so a player keeps its orders across restarts. */
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n")) {
            server.out.println(name + ": " + line);
        }
    }

    @Override
    public boolean hasPermission(String node) {
        return granted.contains(node) || server.permissionDefault(node, op);
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory menu) {
        openMenu = (StandInInventory) menu;
        openMenu.print(server.out, name);
        return openMenu;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here, where Bukkit fires one when a menu is closed.
        openMenu = null;
    }

    @Override
    public World getWorld() {
        // Each call builds a world whose drop only prints a line and returns null for the dropped
        // entity, where Bukkit spawns the item and returns it. The location below is likewise
        // blank, not the player's position.
        return (location, item) -> {
            server.out.println(name + " dropped " + item);
            return null;
        };
    }

    @Override
    public Location getLocation() {
        return new Location();
    }
}
