/*
 * Runs buy-order trades. Creating an order withdraws the total plus creation tax from the buyer
 * and keeps the total as escrow. Filling an order moves the seller's items into an item claim for
 * the buyer and queues the net payment as a money claim for the seller. Cancelling queues the
 * remaining escrow back to the buyer. Each step that moves money or items first commits a PREPARED
 * journal row and advances it after the economy or inventory step. It marks the row DONE in the
 * same transaction that writes the order, and collect pays queued claims later.
 */
package net.torvibex.buyorders;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Transactional market core. Economy calls are never made inside SQL locks. */
public final class MarketService {
    private final ParagonBuyOrders plugin;
    private final Database db;
    private final Economy economy;
    /**
     * Captured once at construction, so every minor-to-Vault conversion in this instance uses the
     * same scale even if currency-scale changes on a config reload.
     */
    private final int scale;

    MarketService(ParagonBuyOrders plugin, Database db, Economy economy) {
        this.plugin = plugin; this.db = db; this.economy = economy; this.scale = plugin.scale();
    }

    /**
     * Amounts are in minor units. Example: unit 250 and qty 64 give total 16000; with
     * creation-tax-percent 5 the tax is 800 and 16800 is withdrawn, but only 16000 becomes escrow.
     * Overflow throws ArithmeticException before any journal row exists.
     */
    public long create(Player buyer, ItemStack template, long qty, long unit, long expires) throws Exception {
        if (!plugin.tradeReady()) throw new IllegalStateException("Trading is locked");
        long total = Money.multiply(unit, qty);
        long tax = Money.percent(total, plugin.getConfig().getDouble("creation-tax-percent"));
        long charge = Math.addExact(total, tax);
        String tx = UUID.randomUUID().toString(); byte[] blob = Items.encode(template); long now = System.currentTimeMillis();
        // The PREPARED row commits in its own transaction before the withdrawal, so an interrupted
        // withdrawal still leaves a record.
        db.tx(c -> { try(PreparedStatement p=c.prepareStatement("INSERT INTO journal(tx_id,kind,player,amount_minor,state,created_at,updated_at) VALUES(?,'CREATE',?,?,'PREPARED',?,?)")){p.setString(1,tx);p.setString(2,buyer.getUniqueId().toString());p.setLong(3,charge);p.setLong(4,now);p.setLong(5,now);p.executeUpdate();} return null; });
        // The withdrawal is made outside db.tx, so no SQL transaction is open while the economy is
        // called.
        EconomyResponse w = economy.withdrawPlayer(buyer, Money.toVault(charge, scale));
        if(!w.transactionSuccess()){ db.journalState(tx,"ROLLED_BACK",w.errorMessage); throw new IllegalStateException("Economy rejected withdrawal: "+w.errorMessage); }
        db.journalState(tx,"FUNDS_WITHDRAWN",null);
        long id;
        try {
            // The order insert, CREATE history row and journal completion share one transaction,
            // so a committed order always has its journal row DONE with order_id set. If the
            // transaction throws, the catch deposits the full charge back, tax included. It marks
            // the journal ROLLED_BACK, or MANUAL_REVIEW when that deposit fails, and rethrows.
            id = db.tx(c -> { long created; try(PreparedStatement p=c.prepareStatement("INSERT INTO orders(buyer,item,item_key,initial_qty,remaining_qty,unit_minor,escrow_minor,status,created_at,expires_at) VALUES(?,?,?,?,?,?,?,'OPEN',?,?)", Statement.RETURN_GENERATED_KEYS)){ p.setString(1,buyer.getUniqueId().toString());p.setBytes(2,blob);p.setString(3,template.getType().name());p.setLong(4,qty);p.setLong(5,qty);p.setLong(6,unit);p.setLong(7,total);p.setLong(8,now);p.setLong(9,expires);p.executeUpdate(); try(ResultSet r=p.getGeneratedKeys()){r.next();created=r.getLong(1);} } Database.history(c,created,buyer.getUniqueId().toString(),"CREATE",qty,total,"tx="+tx); try(PreparedStatement p=c.prepareStatement("UPDATE journal SET order_id=?,state='DONE',updated_at=? WHERE tx_id=?")){p.setLong(1,created);p.setLong(2,System.currentTimeMillis());p.setString(3,tx);p.executeUpdate();} return created; });
        } catch(Exception e){ EconomyResponse refund=economy.depositPlayer(buyer, Money.toVault(charge,scale)); db.journalState(tx,refund.transactionSuccess()?"ROLLED_BACK":"MANUAL_REVIEW","DB failed; compensation: "+refund.errorMessage); throw e; }
        // Only reached after the order committed, so a failed insert never announces.
        announce(buyer, template, qty, unit, total); return id;
    }

    public Sale fulfill(Player seller, long orderId, long requested) throws Exception {
        if (!plugin.tradeReady()) throw new IllegalStateException("Trading is locked");
        Order o=db.order(orderId); if(o==null||!o.status().equals("OPEN")) throw new IllegalStateException("Order is not open");
        if(o.buyer().equals(seller.getUniqueId().toString())) throw new IllegalStateException("You cannot fill your own order");
        // Quantity is clamped to the remaining amount and then to what the seller holds: requested
        // 100, remaining 40, held 25 gives 25.
        long qty=Math.min(requested,o.remaining()); ItemStack template=Items.decode(o.item()); qty=Math.min(qty,count(seller,template)); if(qty<=0) throw new IllegalStateException("No matching items in inventory");
        // Example: unit 250 and qty 25 give gross 6250; with fulfillment-tax-percent 2 the tax is
        // 125 and net is 6125. Escrow later drops by the full gross, so the tax leaves the market.
        long gross=Money.multiply(o.unit(),qty); long tax=Money.percent(gross,plugin.getConfig().getDouble("fulfillment-tax-percent")); long net=gross-tax;
        // Escrow starts at unit times initial quantity and each fill subtracts unit times
        // quantity, so a gross above escrow means the row disagrees with its own quantities.
        if(gross>o.escrow())throw new IllegalStateException("Escrow invariant failed");
        // Journal before irreversible item removal.
        String tx=UUID.randomUUID().toString(); long finalQty=qty; long now=System.currentTimeMillis(); db.tx(c->{try(PreparedStatement p=c.prepareStatement("INSERT INTO journal(tx_id,kind,player,amount_minor,order_id,state,quantity,item,created_at,updated_at) VALUES(?,'FULFILL',?,?,?,?,?,?,?,?)")){p.setString(1,tx);p.setString(2,seller.getUniqueId().toString());p.setLong(3,net);p.setLong(4,orderId);p.setString(5,"PREPARED");p.setLong(6,finalQty);p.setBytes(7,o.item());p.setLong(8,now);p.setLong(9,now);p.executeUpdate();}return null;});
        // remove throws IllegalStateException if the inventory no longer holds qty matching items.
        remove(seller,template,qty); db.journalState(tx,"ITEMS_REMOVED",null);
        // The UPDATE matches only while the order is OPEN, still has the version read by db.order,
        // and covers this fill. Any other result throws, rolling back the claims, history and
        // journal update. The catch then returns the removed items to the seller and rethrows.
        // Status becomes FILLED when remaining reaches zero.
        try{db.tx(c->{try(PreparedStatement p=c.prepareStatement("UPDATE orders SET remaining_qty=remaining_qty-?,escrow_minor=escrow_minor-?,status=CASE WHEN remaining_qty-?=0 THEN 'FILLED' ELSE status END,version=version+1 WHERE id=? AND status='OPEN' AND version=? AND remaining_qty>=? AND escrow_minor>=?")){p.setLong(1,finalQty);p.setLong(2,gross);p.setLong(3,finalQty);p.setLong(4,orderId);p.setLong(5,o.version());p.setLong(6,finalQty);p.setLong(7,gross);if(p.executeUpdate()!=1)throw new SQLException("Order changed concurrently");}try(PreparedStatement p=c.prepareStatement("INSERT INTO claims(owner,kind,item,quantity,source_order,created_at) VALUES(?,'ITEM',?,?,?,?)")){p.setString(1,o.buyer());p.setBytes(2,o.item());p.setLong(3,finalQty);p.setLong(4,orderId);p.setLong(5,now);p.executeUpdate();}Database.claimMoney(c,seller.getUniqueId().toString(),net,orderId);Database.history(c,orderId,seller.getUniqueId().toString(),"FULFILL",finalQty,gross,"tax="+tax+";tx="+tx);try(PreparedStatement p=c.prepareStatement("UPDATE journal SET state='DONE',updated_at=? WHERE tx_id=?")){p.setLong(1,System.currentTimeMillis());p.setString(2,tx);p.executeUpdate();}return null;});}
        catch(Exception e){ giveOrDrop(seller,template,qty); db.journalState(tx,"ROLLED_BACK","Items restored after DB failure: "+e.getMessage()); throw e; }
        // Reports the quantity actually sold, which may be lower than requested.
        return new Sale(qty,net,template.getType().name());
    }

    /**
     * Both the read and the status change are filtered by buyer and OPEN, so a foreign or already
     * closed order fails with SQLException. The refund is queued as a money claim, not deposited.
     * Unlike create and fulfill, it does not consult tradeReady, so cancelling works while trading
     * is locked.
     */
    public long cancel(Player buyer, long id) throws Exception { return db.tx(c->{ long refund; try(PreparedStatement p=c.prepareStatement("SELECT escrow_minor FROM orders WHERE id=? AND buyer=? AND status='OPEN'")){p.setLong(1,id);p.setString(2,buyer.getUniqueId().toString());try(ResultSet r=p.executeQuery()){if(!r.next())throw new SQLException("Order not open or not yours");refund=r.getLong(1);}} try(PreparedStatement p=c.prepareStatement("UPDATE orders SET status='CANCELLED',remaining_qty=0,escrow_minor=0,version=version+1 WHERE id=? AND buyer=? AND status='OPEN'")){p.setLong(1,id);p.setString(2,buyer.getUniqueId().toString());if(p.executeUpdate()!=1)throw new SQLException("Order changed");} Database.claimMoney(c,buyer.getUniqueId().toString(),refund,id); Database.history(c,id,buyer.getUniqueId().toString(),"CANCEL",0,refund,"Refund queued"); return refund; }); }

    /**
     * money is in minor units, stacks counts item stacks handed out, and full is true when an item
     * claim stopped collection for lack of space.
     */
    public record CollectionResult(long money,long stacks,boolean full){}
    /**
     * A money claim whose deposit fails is skipped and stays pending for the next call. An item
     * claim is paid only if the whole quantity fits; otherwise collection stops there, leaving it
     * and every later claim. Items go in chunks of the max stack size: 150 of a 64-stack item
     * gives 64, 64 and 22, adding 3 to stacks.
     */
    public CollectionResult collect(Player p) throws Exception { long money=0,stacks=0; for(Database.Claim claim:db.claims(p.getUniqueId())){ if(claim.kind().equals("MONEY")){ EconomyResponse r=economy.depositPlayer(p,Money.toVault(claim.amount(),scale)); if(!r.transactionSuccess())continue; money+=claim.amount(); db.claimDone(claim.id()); } else { ItemStack base=Items.decode(claim.item()); if(!fits(p,base,claim.quantity()))return new CollectionResult(money,stacks,true); long left=claim.quantity(); while(left>0){int n=(int)Math.min(left,base.getMaxStackSize()); ItemStack stack=base.clone(); stack.setAmount(n); p.getInventory().addItem(stack); left-=n; stacks++; } db.claimDone(claim.id()); } } return new CollectionResult(money,stacks,false); }

    /**
     * An empty slot counts as a full stack of the template and a matching stack counts its free
     * space; two empty slots plus a 60 of 64 stack give 132. The loop returns as soon as room
     * reaches q.
     */
    private static boolean fits(Player p,ItemStack t,long q){long room=0;for(ItemStack x:p.getInventory().getStorageContents()){if(x==null||x.getType().isAir())room+=t.getMaxStackSize();else if(Items.same(x,t))room+=Math.max(0,x.getMaxStackSize()-x.getAmount());if(room>=q)return true;}return false;}
    private static long count(Player p,ItemStack t){long n=0;for(ItemStack x:p.getInventory().getStorageContents())if(x!=null&&Items.same(x,t))n+=x.getAmount();return n;}
    /**
     * Takes from slots in index order until q is met: q 70 over stacks of 64 and 10 empties the
     * first and leaves 4 in the second. Leftover q throws.
     */
    private static void remove(Player p,ItemStack t,long q){for(int i=0;i<p.getInventory().getStorageContents().length&&q>0;i++){ItemStack x=p.getInventory().getItem(i);if(x!=null&&Items.same(x,t)){int n=(int)Math.min(q,x.getAmount());x.setAmount(x.getAmount()-n);q-=n;}}if(q!=0)throw new IllegalStateException("Inventory changed");}
    /**
     * Anything addItem cannot place is dropped at the player's location, so a full inventory still
     * receives every item.
     */
    private static void giveOrDrop(Player p,ItemStack t,long q){while(q>0){int n=(int)Math.min(q,t.getMaxStackSize());ItemStack x=t.clone();x.setAmount(n);var over=p.getInventory().addItem(x);over.values().forEach(v->p.getWorld().dropItemNaturally(p.getLocation(),v));q-=n;}}
    /**
     * Broadcasts only when the total reaches minimum-order-total parsed at the current scale; the
     * default 10000.00 is 1000000 minor units at scale 2. A blank permission sends to every online
     * player.
     */
    private void announce(Player buyer,ItemStack item,long qty,long unit,long total){if(!plugin.getConfig().getBoolean("announcements.enabled",true))return;long threshold=Money.parseMinor(plugin.getConfig().getString("announcements.minimum-order-total","10000.00"),scale);if(total<threshold)return;String text=plugin.getConfig().getString("announcements.message","&6&lBUY ORDER &8» &e{player} &fis buying &b{quantity}x {item} &ffor &a{unit}&f each! &7(Total: &a{total}&7) &e/bo").replace("{player}",buyer.getName()).replace("{quantity}",String.valueOf(qty)).replace("{item}",pretty(item.getType().name())).replace("{unit}",Money.display(unit,scale)).replace("{total}",Money.display(total,scale));String permission=plugin.getConfig().getString("announcements.permission","paragonbuyorders.announcements");for(Player online:Bukkit.getOnlinePlayers()){if(!permission.isBlank()&&!online.hasPermission(permission))continue;online.sendMessage(ChatColor.translateAlternateColorCodes('&',text));}}
    /**
     * DIAMOND_SWORD becomes "Diamond Sword"; each underscore-separated part must be non-empty,
     * because charAt(0) is read.
     */
    private static String pretty(String key){String[] parts=key.toLowerCase(Locale.ROOT).split("_");StringJoiner out=new StringJoiner(" ");for(String part:parts)out.add(Character.toUpperCase(part.charAt(0))+part.substring(1));return out.toString();}
    public record Sale(long quantity,long net,String item){}
}
