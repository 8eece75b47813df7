/*
 * Drives the chest-menu front end for buy orders: a home menu, a paged market listing, the
 * player's own orders and recent sales, each built as a fresh inventory. Every screen that opens
 * stores a View for the player, holding its kind, search, sort, page and a map from slot to order
 * id. The click listener reads that View to turn a slot into an action on MarketService or
 * Database. Creating an order and searching take chat input instead. A Prompt is stored per
 * player, taken by the async chat listener, and processed on the main thread, going quantity first
 * and then price.
 */
package net.torvibex.buyorders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class MarketGui implements Listener {
    private static final String HOME = ChatColor.DARK_GRAY + "Paragon Buy Orders";
    private static final String MARKET = ChatColor.DARK_GRAY + "Buy Orders • Market";
    private static final String MINE = ChatColor.DARK_GRAY + "Buy Orders • My Orders";
    private static final String RECENT = ChatColor.DARK_GRAY + "Buy Orders • Recent Sales";
    /**
     * Keyed by player UUID and concurrent because the chat listener reads and writes these maps
     * off the main thread.
     */
    private static final Map<UUID, View> views = new ConcurrentHashMap<>();
    private static final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    private final ParagonBuyOrders plugin; private final Database db; private final MarketService market; private final ParagonBuyOrders.Messages msg;
    MarketGui(ParagonBuyOrders plugin, Database db, MarketService market, ParagonBuyOrders.Messages msg) { this.plugin=plugin; this.db=db; this.market=market; this.msg=msg; }

    void home(Player player) {
        // 27-slot menu filled with blank panes first. Buttons sit at 4, 10, 12, 14, 16 and 22, and
        // those numbers must match the HOME switch in click.
        Inventory inv = Bukkit.createInventory(player, 27, HOME); fill(inv);
        inv.setItem(4, item(Material.BOOK, "&b&lParagon Marketplace Guide",
            "&f/sell &8— &7Instantly sell ordinary resources",
            "&f/buyorders &8— &7Fill higher-paying player requests",
            "&f/ah &8— &7List rare, valuable, or custom items",
            "&f/trade &8— &7Trade securely with another player"));
        inv.setItem(10, item(Material.EMERALD, "&a&lBrowse Orders", "&7Find the best player offers.", "&eClick to browse"));
        inv.setItem(12, item(Material.WRITABLE_BOOK, "&6&lCreate Order", "&7Hold the exact item you want,", "&7then enter quantity and price.", "&eClick to begin"));
        inv.setItem(14, item(Material.CHEST, "&b&lMy Orders", "&7View or cancel your orders.", "&eClick to manage"));
        inv.setItem(16, item(Material.GOLD_INGOT, "&e&lCollect", "&7Claim items, refunds, and earnings.", "&eClick to collect"));
        // If the activity query fails, a plain clock button is shown so the menu still opens. Slot
        // 22 leads to recent sales in either case.
        try { Database.Activity activity=db.activity(recentSince());
            inv.setItem(22, item(Material.CLOCK,"&d&lMarket Activity","&7Open Buy Orders: &b"+activity.openOrders(),"&7Reserved escrow: &a"+Money.display(activity.escrow(),plugin.scale()),"&7Recent completed sales: &e"+activity.recentSales(),"&7Recent trade volume: &a"+Money.display(activity.recentVolume(),plugin.scale()),"&eClick for recent sales")); }
        catch(Exception ignored){ inv.setItem(22, item(Material.CLOCK,"&d&lRecent Sales","&eClick for market history")); }
        player.openInventory(inv); views.put(player.getUniqueId(), new View(Kind.HOME,"","price_desc",0,Map.of()));
    }

    void open(Player player, String search, String sort, int page) throws Exception {
        // One page is the 45 slots of rows one to five, passed as 45 with offset page*45. The
        // bottom row, 45 to 53, holds controls. The slots map records which order each listing
        // slot shows.
        Inventory inv=Bukkit.createInventory(player,54,MARKET); List<Order> orders=db.market(search,sort,45,page*45); Map<Integer,Long> slots=new HashMap<>();
        Map<String,Long> seenBest=new HashMap<>(); int slot=0; long since=recentSince();
        for(Order order:orders){
            // The display amount is clamped between 1 and the max stack before the int cast. For
            // example, 200 remaining with a max of 64 shows 64, and 0 remaining shows 1.
            ItemStack d=Items.decode(order.item()); d.setAmount((int)Math.max(1,Math.min(d.getMaxStackSize(),order.remaining()))); ItemMeta m=d.getItemMeta();
            List<String> lore=new ArrayList<>(m.hasLore()?m.getLore():List.of()); Database.MarketStats stats=db.stats(order.itemKey(),since);
            // Only the first order per itemKey whose unit price equals the best open price gets
            // the star. seenBest stops ties from marking several orders.
            boolean best=order.unit()==stats.bestOpenUnit()&&!seenBest.containsKey(order.itemKey()); if(best){ lore.add(c("&6&l★ BEST OFFER")); m.setEnchantmentGlintOverride(true); seenBest.put(order.itemKey(),order.id()); }
            lore.add(c("&8Order #"+order.id())); lore.add(c("&7Wanted: &b"+order.remaining())); lore.add(c("&7Each: &a"+Money.display(order.unit(),plugin.scale())));
            if(stats.recentAverageUnit()>0) lore.add(c("&7Recent average: &e"+Money.display(stats.recentAverageUnit(),plugin.scale())));
            lore.add(c("&7Remaining escrow: &a"+Money.display(order.escrow(),plugin.scale()))); lore.add(""); lore.add(c("&eLeft-click: &fSell one stack")); lore.add(c("&eRight-click: &fSell all matching")); m.setLore(lore); d.setItemMeta(m);
            inv.setItem(slot,d); slots.put(slot++,order.id());
        }
        // Control slots must agree with the MARKET branch of click. Next Page is always shown, and
        // Previous only acts when page is above 0.
        inv.setItem(45,item(Material.ARROW,"&ePrevious Page")); inv.setItem(46,item(Material.OAK_DOOR,"&cBack to Menu"));
        inv.setItem(47,item(Material.NAME_TAG,"&bSearch","&7Current: &f"+(search.isBlank()?"All items":search),"&eClick and type in chat")); inv.setItem(48,item(Material.CLOCK,"&dRecent Sales","&eClick for market history"));
        inv.setItem(49,item(Material.COMPASS,"&6Sort Orders","&7Current: &f"+sortLabel(sort),"&eClick to cycle")); inv.setItem(50,item(Material.WRITABLE_BOOK,"&6Create Order","&eClick to begin")); inv.setItem(53,item(Material.ARROW,"&eNext Page"));
        player.openInventory(inv); views.put(player.getUniqueId(),new View(Kind.MARKET,search,sort,page,slots));
    }

    void recent(Player player) throws Exception {
        Inventory inv=Bukkit.createInventory(player,54,RECENT); int slot=0;
        // The row count comes from config and defaults to 45. The Back button is placed at 49
        // after the loop, so it occupies that slot.
        for(Database.RecentSale sale:db.recentSales(recentSince(),plugin.getConfig().getInt("market-intelligence.recent-sales-limit",45))){
            // The per-item price uses integer division with a zero guard. For example, gross 1000
            // over quantity 3 gives 333 minor units.
            ItemStack d=Items.decode(sale.item()); d.setAmount((int)Math.max(1,Math.min(d.getMaxStackSize(),sale.quantity()))); ItemMeta m=d.getItemMeta(); List<String> lore=new ArrayList<>(m.hasLore()?m.getLore():List.of()); long unit=sale.quantity()==0?0:sale.gross()/sale.quantity();
            lore.add(c("&8Order #"+sale.orderId())); lore.add(c("&7Sold: &b"+sale.quantity())); lore.add(c("&7Price each: &a"+Money.display(unit,plugin.scale()))); lore.add(c("&7Trade total: &a"+Money.display(sale.gross(),plugin.scale()))); lore.add(c("&7Completed: &f"+new SimpleDateFormat("MMM d, h:mm a").format(new Date(sale.createdAt())))); m.setLore(lore); d.setItemMeta(m); inv.setItem(slot++,d);
        }
        // Recent sales have no clickable listings, so the View gets an empty slot map.
        inv.setItem(49,item(Material.OAK_DOOR,"&cBack to Menu")); player.openInventory(inv); views.put(player.getUniqueId(),new View(Kind.RECENT,"","",0,Map.of()));
    }

    void my(Player player) throws Exception {
        Inventory inv=Bukkit.createInventory(player,54,MINE); Map<Integer,Long> slots=new HashMap<>(); int slot=0;
        // Stops at 45 so listings never reach the control row.
        for(Order order:db.owned(player.getUniqueId())){ if(slot>=45)break; ItemStack d=Items.decode(order.item()); d.setAmount((int)Math.max(1,Math.min(d.getMaxStackSize(),order.remaining()))); ItemMeta m=d.getItemMeta(); List<String> lore=new ArrayList<>(m.hasLore()?m.getLore():List.of()); lore.add(c("&8Order #"+order.id())); lore.add(c("&7Status: "+statusColor(order.status())+order.status())); lore.add(c("&7Remaining: &b"+order.remaining()+"&7/&f"+order.initial())); lore.add(c("&7Unit price: &a"+Money.display(order.unit(),plugin.scale()))); lore.add(c("&7Escrow: &a"+Money.display(order.escrow(),plugin.scale())));
            // Only OPEN orders enter the slot map, so shift-clicking a filled, cancelled or
            // expired order does nothing.
            if(order.status().equals("OPEN")){ lore.add(""); lore.add(c("&cShift-click to cancel and refund")); slots.put(slot,order.id()); } m.setLore(lore); d.setItemMeta(m); inv.setItem(slot++,d); }
        inv.setItem(46,item(Material.OAK_DOOR,"&cBack to Menu")); inv.setItem(49,item(Material.GOLD_INGOT,"&eCollect Claims","&7Collect items, earnings, and refunds.")); inv.setItem(52,item(Material.WRITABLE_BOOK,"&6Create Another Order"));
        player.openInventory(inv); views.put(player.getUniqueId(),new View(Kind.MINE,"","",0,slots));
    }

    /**
     * Checks permission, a non-air held item and the blocked-materials list by material name. The
     * held stack is cloned so later inventory changes do not alter the order item. The inventory
     * is closed so the player can type the quantity in chat.
     */
    private void beginCreate(Player player){ if(!player.hasPermission("paragonbuyorders.create")){player.sendMessage(msg.get("no-permission"));return;} ItemStack held=player.getInventory().getItemInMainHand(); if(held.getType().isAir()){player.sendMessage(c("&cHold the exact item you want, then click Create Order again."));return;} if(plugin.getConfig().getStringList("blocked-materials").contains(held.getType().name())){player.sendMessage(c("&cThat material cannot be traded."));return;} player.closeInventory(); prompts.put(player.getUniqueId(),new Prompt(PromptType.QUANTITY,held.clone(),0)); player.sendMessage(c("&6&lBUY ORDER &8» &fType the quantity in chat, or &ccancel&f.")); }

    /**
     * Clicks outside the window (raw slot below 0) and inventories with other titles are ignored,
     * so a leftover View cannot act on an unrelated inventory. Every click in these menus is
     * cancelled so nothing can be taken out. Raw slots past the top inventory belong to the
     * player's own inventory and match no action.
     */
    @EventHandler public void click(InventoryClickEvent e){ if(!(e.getWhoClicked() instanceof Player player)) return; View view=views.get(player.getUniqueId()); if(view==null||e.getRawSlot()<0)return; String title=e.getView().getTitle(); if(!title.equals(HOME)&&!title.equals(MARKET)&&!title.equals(MINE)&&!title.equals(RECENT))return; e.setCancelled(true);
        // For a listing, the order is reloaded by id before selling. Matching items are counted
        // with Items.same across storage contents. For example, with 150 cobblestone and a max
        // stack of 64, left-click offers 64 and right-click offers 150. The page then reopens to
        // show the updated order. Changing the sort resets to page 0. Any exception message is
        // shown to the player in red.
        try{ int s=e.getRawSlot(); if(view.kind==Kind.HOME){ switch(s){ case 10->open(player,"","price_desc",0); case 12->beginCreate(player); case 14->my(player); case 16->collect(player); case 22->recent(player);} }
        else if(view.kind==Kind.RECENT){ if(s==49) home(player); }
        else if(view.kind==Kind.MARKET){ if(s==45&&view.page>0)open(player,view.search,view.sort,view.page-1); else if(s==46)home(player); else if(s==47){player.closeInventory();prompts.put(player.getUniqueId(),new Prompt(PromptType.SEARCH,null,0));player.sendMessage(c("&6&lSEARCH &8» &fType an item, &ball&f to clear, or &ccancel&f."));} else if(s==48)recent(player); else if(s==49)open(player,view.search,nextSort(view.sort),0); else if(s==50)beginCreate(player); else if(s==53)open(player,view.search,view.sort,view.page+1);
            else if(view.slots.containsKey(s)){ Order live=db.order(view.slots.get(s)); ItemStack t=Items.decode(live.item()); long qty=e.isRightClick()?count(player,t):Math.min(t.getMaxStackSize(),count(player,t)); MarketService.Sale sale=market.fulfill(player,live.id(),qty); player.sendMessage(msg.get("fulfilled").replace("{quantity}",String.valueOf(sale.quantity())).replace("{item}",sale.item()).replace("{amount}",Money.display(sale.net(),plugin.scale()))); open(player,view.search,view.sort,view.page); } }
        else if(view.kind==Kind.MINE){ if(s==46)home(player); else if(s==49)collect(player); else if(s==52)beginCreate(player); else if(view.slots.containsKey(s)&&e.isShiftClick()){ long refund=market.cancel(player,view.slots.get(s)); player.sendMessage(c("&eOrder cancelled. &a"+Money.display(refund,plugin.scale())+" &equeued for collection.")); my(player);} }
        }catch(Exception ex){player.sendMessage(ChatColor.RED+safe(ex));} }

    /**
     * Removing the prompt first means each prompt consumes exactly one chat message. The message
     * is cancelled so it is not broadcast. handle runs through the scheduler on the main server
     * thread, where opening inventories and reading player state belong.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void chat(AsyncPlayerChatEvent e){ Prompt prompt=prompts.remove(e.getPlayer().getUniqueId()); if(prompt==null)return; e.setCancelled(true); String message=e.getMessage().trim(); Bukkit.getScheduler().runTask(plugin,()->handle(e.getPlayer(),prompt,message)); }
    /**
     * "cancel" works at every step, and "all" clears the search. A non-numeric quantity throws
     * from parseLong and is reported like any other error. A valid quantity stores a new PRICE
     * prompt carrying the cloned item and quantity, and shows best and average prices for that
     * material.
     */
    private void handle(Player player,Prompt prompt,String message){ try{ if(message.equalsIgnoreCase("cancel")){player.sendMessage(c("&cInput cancelled."));home(player);return;} if(prompt.type==PromptType.SEARCH){open(player,message.equalsIgnoreCase("all")?"":message,"price_desc",0);return;} if(prompt.type==PromptType.QUANTITY){long qty=Long.parseLong(message),max=plugin.getConfig().getLong("maximum-order-quantity");if(qty<1||qty>max)throw new IllegalArgumentException("Quantity must be 1-"+max); Database.MarketStats stats=db.stats(prompt.item.getType().name(),recentSince()); prompts.put(player.getUniqueId(),new Prompt(PromptType.PRICE,prompt.item,qty)); player.sendMessage(c("&6&lMARKET PRICE &8» &7Best open offer: "+(stats.bestOpenUnit()>0?"&a"+Money.display(stats.bestOpenUnit(),plugin.scale()):"&8None")+" &7| Recent average: "+(stats.recentAverageUnit()>0?"&e"+Money.display(stats.recentAverageUnit(),plugin.scale()):"&8No sales"))); player.sendMessage(c("&6&lBUY ORDER &8» &fType your price &aper item&f (example: &a5.50&f), or &ccancel&f.")); return;}
            // Price and both limits are converted to minor units at the plugin scale before
            // comparison, with defaults of 0.01 and 1000000000.00. Expiry is now plus hours times
            // 3,600,000 ms, so the 168-hour default gives seven days. On any failure the prompt is
            // already gone, so the player must start again from the menu.
            long unit=Money.parseMinor(message,plugin.scale()); long min=Money.parseMinor(plugin.getConfig().getString("minimum-unit-price","0.01"),plugin.scale()), max=Money.parseMinor(plugin.getConfig().getString("maximum-unit-price","1000000000.00"),plugin.scale()); if(unit<min||unit>max)throw new IllegalArgumentException("Price outside configured range"); long id=market.create(player,prompt.item,prompt.quantity,unit,System.currentTimeMillis()+plugin.getConfig().getLong("default-expiry-hours",168)*3_600_000L); player.sendMessage(msg.get("created").replace("{id}",String.valueOf(id)).replace("{total}",Money.display(Money.multiply(unit,prompt.quantity),plugin.scale()))); my(player);
        }catch(Exception ex){player.sendMessage(ChatColor.RED+safe(ex));home(player);} }

    /**
     * The full-inventory note is appended only when the collection result reports a full
     * inventory.
     */
    private void collect(Player player)throws Exception{ MarketService.CollectionResult r=market.collect(player); player.sendMessage(msg.get("collected").replace("{items}",String.valueOf(r.stacks())).replace("{money}",Money.display(r.money(),plugin.scale()))+(r.full()?c(" &eInventory full; remaining items are safe."):"")); home(player); }
    private static void fill(Inventory inv){ ItemStack pane=item(Material.BLACK_STAINED_GLASS_PANE," "); for(int i=0;i<inv.getSize();i++) inv.setItem(i,pane); }
    /**
     * Builds a menu button, translating & colour codes in the name and each lore line.
     */
    private static ItemStack item(Material material,String name,String...lore){ ItemStack i=new ItemStack(material); ItemMeta m=i.getItemMeta(); m.setDisplayName(c(name)); m.setLore(Arrays.stream(lore).map(MarketGui::c).toList()); i.setItemMeta(m); return i; }
    /**
     * safe falls back to a fixed text when an exception carries no message.
     */
    private static String c(String s){return ChatColor.translateAlternateColorCodes('&',s);} private static String safe(Exception e){return e.getMessage()==null?"Operation failed safely.":e.getMessage();}
    /**
     * Cycles price_desc to price_asc to newest and back. Any unknown value restarts at price_desc.
     */
    private static String nextSort(String s){ return switch(s){case "price_desc"->"price_asc";case "price_asc"->"newest";default->"price_desc";}; }
    private static String sortLabel(String s){ return switch(s){case "price_asc"->"Lowest price";case "newest"->"Newest";default->"Highest price";}; }
    private static String statusColor(String s){ return switch(s){case "OPEN"->"&a";case "FILLED"->"&b";case "CANCELLED"->"&e";case "EXPIRED"->"&c";default->"&7";}; }
    /**
     * Sums amounts of every stack in main storage that Items.same accepts against the target.
     * Armour and off-hand slots are not part of storage contents.
     */
    private static long count(Player player,ItemStack target){long n=0;for(ItemStack i:player.getInventory().getStorageContents())if(i!=null&&Items.same(i,target))n+=i.getAmount();return n;}
    /**
     * Start of the recent window in epoch ms: days times 86,400,000, defaulting to 30 days back.
     */
    private long recentSince(){return System.currentTimeMillis()-plugin.getConfig().getLong("market-intelligence.recent-sales-days",30)*86_400_000L;}
    private enum Kind{HOME,MARKET,MINE,RECENT} private enum PromptType{QUANTITY,PRICE,SEARCH}
    /**
     * Prompt.item is null for SEARCH, and quantity stays 0 until the PRICE step.
     */
    private record View(Kind kind,String search,String sort,int page,Map<Integer,Long>slots){} private record Prompt(PromptType type,ItemStack item,long quantity){}
}
