/*
 * Handles the buy-order chat command. A first argument of "admin" goes to the admin path, which
 * any sender with the admin permission can use. Every other subcommand needs a player with the use
 * permission. Browsing is handed to MarketGui, while create, cancel and collect go through
 * MarketService after local checks against plugin config and Database. Validation failures are
 * reported by throwing: onCommand catches any exception from a subcommand and sends its message
 * back in red. onCommand always returns true, so the server never prints its own usage text.
 */
package net.torvibex.buyorders;

import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class BuyOrdersCommand implements CommandExecutor, TabCompleter {
    private final ParagonBuyOrders plugin;
    private final Database db;
    private final MarketService market;
    /**
     * Message templates from config; placeholders such as {id}, {items}, {money} and {total} are
     * filled by plain String.replace on the returned text.
     */
    private final ParagonBuyOrders.Messages msg;

    BuyOrdersCommand(ParagonBuyOrders plugin, Database db, MarketService market, ParagonBuyOrders.Messages msg) {
        this.plugin = plugin;
        this.db = db;
        this.market = market;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            // Admin is tested before the player-only check, so the console can run admin actions
            // while every other subcommand needs a Player.
            if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
                return admin(sender, args);
            }
            if (!(sender instanceof Player player)) {
                sender.sendMessage(msg.get("player-only"));
                return true;
            }
            if (!player.hasPermission("paragonbuyorders.use")) {
                player.sendMessage(msg.get("no-permission"));
                return true;
            }
            // No arguments means browse; Locale.ROOT keeps lowercasing independent of the server's
            // default locale.
            String sub = args.length == 0 ? "browse" : args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "browse" -> {
                    var gui = new MarketGui(plugin, db, market, msg);
                    // "/bo browse" alone opens the home screen; "/bo browse oak price_asc" opens
                    // search "oak" with that sort at page 0, and the sort defaults to price_desc
                    // when omitted.
                    if (args.length <= 1) {
                        gui.home(player);
                    } else {
                        gui.open(player, args[1], args.length > 2 ? args[2] : "price_desc", 0);
                    }
                }
                case "create" -> create(player, args);
                case "my" -> new MarketGui(plugin, db, market, msg).my(player);
                case "cancel" -> {
                    if (args.length < 2) {
                        throw new IllegalArgumentException("Usage: /bo cancel <id>");
                    }
                    // A non-numeric id makes Long.parseLong throw NumberFormatException, which the
                    // outer catch turns into a red message.
                    long refund = market.cancel(player, Long.parseLong(args[1]));
                    player.sendMessage(msg.get("cancelled").replace("{id}", args[1]) + " "
                            + Money.display(refund, plugin.scale()));
                }
                case "collect" -> {
                    // The result carries the number of stacks handed over, the money paid and a
                    // full flag; when full is set, a yellow notice about the remaining items is
                    // appended.
                    var result = market.collect(player);
                    player.sendMessage(msg.get("collected").replace("{items}", String.valueOf(result.stacks()))
                            .replace("{money}", Money.display(result.money(), plugin.scale()))
                            + (result.full() ? ChatColor.YELLOW + " Inventory full; remaining items are safe." : ""));
                }
                case "history" -> player.sendMessage(ChatColor.YELLOW
                        + "History is retained in SQLite; use My Orders for order status and Recent Sales for market activity.");
                case "guide" -> guide(player);
                default -> help(player);
            }
        } catch (Exception e) {
            // Every failure ends here; if an exception has no message, string concatenation shows
            // the text "null".
            sender.sendMessage(ChatColor.RED + e.getMessage());
        }
        return true;
    }

    /**
     * Checks run in a fixed order: permission, argument count, held item, blocked material,
     * quantity, price range, open-order limit. The first failure throws, so market.create is only
     * reached when all of them pass.
     */
    private void create(Player player, String[] args) throws Exception {
        if (!player.hasPermission("paragonbuyorders.create")) {
            throw new IllegalStateException("No permission");
        }
        if (args.length < 3) {
            throw new IllegalArgumentException("Hold the exact item, then: /bo create <quantity> <unit-price> [hours]");
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) {
            throw new IllegalArgumentException("Hold the item template in your main hand");
        }
        // Entries in blocked-materials must equal the Material enum name exactly, for example
        // DIAMOND_BLOCK, because List.contains compares case-sensitively.
        if (plugin.getConfig().getStringList("blocked-materials").contains(held.getType().name())) {
            throw new IllegalArgumentException("That material is blocked");
        }
        long qty = Long.parseLong(args[1]);
        long unit = Money.parseMinor(args[2], plugin.scale());
        long max = plugin.getConfig().getLong("maximum-order-quantity");
        if (qty < 1 || qty > max) {
            throw new IllegalArgumentException("Quantity must be 1-" + max);
        }
        // Both bounds are parsed with the same Money.parseMinor and scale as the player's price,
        // so all three values are compared in the same minor units.
        long min = Money.parseMinor(plugin.getConfig().getString("minimum-unit-price", "0.01"), plugin.scale());
        long mx = Money.parseMinor(plugin.getConfig().getString("maximum-unit-price", "1000000000.00"), plugin.scale());
        if (unit < min || unit > mx) {
            throw new IllegalArgumentException("Unit price outside configured range");
        }
        int limit = limit(player);
        // Only rows with status OPEN count toward the limit, taken from the list that db.owned
        // returns, which holds at most the 100 newest orders.
        long open = db.owned(player.getUniqueId()).stream().filter(o -> o.status().equals("OPEN")).count();
        if (open >= limit) {
            throw new IllegalStateException("Order limit reached (" + limit + ")");
        }
        // Expiry is the current time plus hours in milliseconds; for the default of 168 hours that
        // adds 604,800,000 ms. multiplyExact throws ArithmeticException on overflow, which is
        // reported like any other error.
        long hours = args.length > 3 ? Long.parseLong(args[3]) : plugin.getConfig().getLong("default-expiry-hours", 168);
        long id = market.create(player, held, qty, unit,
                System.currentTimeMillis() + Math.multiplyExact(hours, 3_600_000L));
        player.sendMessage(msg.get("created").replace("{id}", String.valueOf(id)).replace("{total}",
                Money.display(Money.multiply(unit, qty), plugin.scale())));
    }

    // Highest granted limit permission tier wins over the configured default.
    private int limit(Player player) {
        int result = plugin.getConfig().getInt("default-order-limit", 5);
        // Tiers can only raise the limit. With a default of 5 and paragonbuyorders.limit.25
        // granted, the result is 25; a configured default above every granted tier is kept.
        for (int tier : new int[]{5,10,25,50,100}) {
            if (player.hasPermission("paragonbuyorders.limit." + tier)) {
                result = Math.max(result, tier);
            }
        }
        return result;
    }

    private void my(Player player) throws Exception {
        player.sendMessage(ChatColor.GOLD + "Your Buy Orders");
        for (Order order : db.owned(player.getUniqueId())) {
            player.sendMessage(ChatColor.GRAY + "#" + order.id() + " " + order.itemKey() +
                    " " + order.remaining() + "/" + order.initial() + " @ " + Money.display(order.unit(), plugin.scale()) +
                    " " + order.status());
        }
    }

    /**
     * Always returns true; the permission check comes first, so a sender without the admin
     * permission never reaches argument parsing.
     */
    private boolean admin(CommandSender sender, String[] args) throws Exception {
        if (!sender.hasPermission("paragonbuyorders.admin")) {
            sender.sendMessage(msg.get("no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("/bo admin status|enable|disable|reload|journal");
            return true;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "status" -> sender.sendMessage("trading=" + plugin.tradeReady() + ", configured=" +
                    plugin.getConfig().getBoolean("trading-enabled") + ", vault=" + plugin.economy().getName());
            case "enable" -> {
                // Enabling refuses while the economy provider check fails or any journal entry is
                // still unresolved. Only then is the flag written to config, saved and reloaded.
                if (!plugin.providerMatches()) {
                    throw new IllegalStateException("Vault provider mismatch");
                }
                if (!db.pendingJournal().isEmpty()) {
                    throw new IllegalStateException("Unresolved journal entries exist");
                }
                plugin.getConfig().set("trading-enabled", true);
                plugin.saveConfig();
                plugin.reloadAll();
                sender.sendMessage("Trading enabled.");
            }
            case "disable" -> {
                // Disabling has no preconditions, so trading can be switched off even while
                // journal entries are pending.
                plugin.getConfig().set("trading-enabled", false);
                plugin.saveConfig();
                plugin.reloadAll();
                sender.sendMessage("Trading disabled.");
            }
            case "reload" -> {
                plugin.reloadAll();
                sender.sendMessage("Reloaded.");
            }
            case "journal" -> {
                var entries = db.pendingJournal();
                sender.sendMessage(entries.isEmpty() ? "Journal clean." : String.join("\n", entries));
            }
            default -> sender.sendMessage("Unknown admin action");
        }
        return true;
    }

    private void help(Player player) {
        player.sendMessage(ChatColor.GOLD
                + "/bo browse [search] [price_desc|price_asc|newest]\n"
                + "/bo create <qty> <unit-price> [hours] (hold item)\n"
                + "/bo my | cancel <id> | collect");
    }

    private void guide(Player player) {
        player.sendMessage(ChatColor.AQUA + "Paragon Marketplace Guide\n" +
                ChatColor.WHITE + "/sell " + ChatColor.DARK_GRAY + "— " + ChatColor.GRAY + "Instantly sell ordinary resources to the server\n" +
                ChatColor.WHITE + "/buyorders " + ChatColor.DARK_GRAY + "— " + ChatColor.GRAY + "Fulfill higher-paying player requests\n" +
                ChatColor.WHITE + "/ah " + ChatColor.DARK_GRAY + "— " + ChatColor.GRAY + "List rare, valuable, or custom items\n" +
                ChatColor.WHITE + "/trade " + ChatColor.DARK_GRAY + "— " + ChatColor.GRAY + "Securely exchange items with another player");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, and the list is returned whole rather than
        // filtered by what has been typed.
        return args.length == 1
                ? List.of("browse", "create", "my", "collect", "history", "guide", "cancel", "admin")
                : List.of();
    }
}
