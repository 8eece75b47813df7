/*
 * PlaceholderAPI expansion that exposes whether trading is ready, the economy provider's name and
 * each player's counts of open orders and pending claims.
 */
package net.torvibex.buyorders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

final class Placeholders extends PlaceholderExpansion {
    private final ParagonBuyOrders plugin; private final Database db;
    Placeholders(ParagonBuyOrders plugin,Database db){this.plugin=plugin;this.db=db;}
    /**
     * persist true keeps the expansion registered across PlaceholderAPI reloads.
     */
    public @NotNull String getIdentifier(){return "paragonbuyorders";} public @NotNull String getAuthor(){return "Example Developers";} public @NotNull String getVersion(){return "1.0.0";} public boolean persist(){return true;}
    /**
     * Ids are matched in lower case. Unknown ids return null, per-player ids give "0" for a null
     * player, and any exception from the database yields "ERR".
     */
    public String onRequest(OfflinePlayer player,@NotNull String id){try{return switch(id.toLowerCase()){case "enabled"->String.valueOf(plugin.tradeReady());case "vault_provider"->plugin.economy().getName();case "open_orders"->player==null?"0":String.valueOf(db.owned(player.getUniqueId()).stream().filter(o->o.status().equals("OPEN")).count());case "pending_claims"->player==null?"0":String.valueOf(db.claims(player.getUniqueId()).size());default->null;};}catch(Exception e){return "ERR";}}
}
