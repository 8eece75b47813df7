/*
 * Exercises the plug-in's jobs end to end. Each test boots the server through ServerTest, sends
 * console, player, menu-click and chat lines with run, and checks the printed text together with
 * rows read straight from the SQLite file with sql. Amounts in the orders, claims and journal
 * tables are kept in minor units, so $2.50 appears as 250. Most tests begin with market, which
 * leaves trading enabled with two players online; the rest call start directly and set up their
 * own players.
 */
package net.torvibex.buyorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** One test a job, driven on the stand-in server as players and the console do. */
class JobsTest extends ServerTest {
    @Test
    void startCreatesFilesRegistersCommandAndPlaceholdersWithTradingLocked() throws Exception {
        // A first start with no settings leaves trading locked, and the loop below checks that the
        // config, messages and database files were written into the data folder.
        assertTrue(start().contains("ParagonBuyOrders enabled"));
        for (String file : new String[]{"config.yml", "messages.yml", "buyorders.db"}) {
            assertTrue(Files.exists(folder().resolve(file)), file);
        }
        run("join alice");
        // /buyorders and its /bo alias answer with the same help text.
        assertTrue(run("alice /buyorders help").contains("alice: /bo my | cancel <id> | collect"));
        assertTrue(run("alice /bo help").contains("alice: /bo my | cancel <id> | collect"));
        assertEquals("false", run("papi alice %paragonbuyorders_enabled%").trim());
        // configured follows the trading-enabled key in config.yml, as the next test shows, while
        // trading is the live switch.
        assertTrue(run("/bo admin status").contains("trading=false, configured=false, vault=Money"));
    }

    @Test
    void adminSwitchesTradingReloadsAndShowsTheJournalToAdminsOnly() throws Exception {
        start();
        run("join alice op", "join bob");
        // Enabling from the console turns trading on and writes trading-enabled: true to
        // config.yml, which the next assertion reads from disk.
        assertTrue(run("/bo admin enable", "/bo admin status").contains("console: trading=true, configured=true"));
        assertTrue(Files.readString(folder().resolve("config.yml")).contains("trading-enabled: true"));
        // alice joined as op, so she may run admin commands; disabling clears both flags again.
        assertTrue(run("alice /bo admin disable", "alice /bo admin status").contains("alice: trading=false, configured=false"));
        assertTrue(run("/bo admin reload").contains("console: Reloaded."));
        // With no interrupted transactions the journal review reports clean, while bob, who is not
        // an op, is refused the same command.
        assertTrue(run("/bo admin journal").contains("console: Journal clean."));
        assertTrue(run("bob /bo admin journal").contains("bob: [Buy Orders] You do not have permission."));
    }

    @Test
    void createByCommandWithdrawsEscrowAndTaxAndStoresTheOrder() throws Exception {
        start("creation-tax-percent: 5");
        run("join alice op", "eco alice 100", "give alice DIAMOND");
        // Before /bo admin enable the same command is refused and nothing is withdrawn.
        assertTrue(run("alice /bo create 10 2.50").contains("alice: Trading is locked"));
        String out = run("/bo admin enable", "alice /bo create 10 2.50", "bal alice");
        assertTrue(out.contains("alice: [Buy Orders] Buy order #1 created; $25.00 held in escrow."));
        // The 5% creation tax comes on top of the escrow: 10 × $2.50 = $25.00 held plus $1.25 tax
        // takes $100 down to $73.75.
        assertTrue(out.contains("alice balance 73.75"));
        // Price and escrow are stored in minor units, $2.50 as 250 and $25.00 as 2500; the tax is
        // not part of the escrow.
        assertEquals("OPEN DIAMOND 10 250 2500", sql("SELECT status||' '||item_key||' '||remaining_qty||' '||unit_minor||' '||escrow_minor FROM orders"));
        // A failing announcement comes after the order committed: the charge is not refunded.
        Files.writeString(folder().resolve("config.yml"), Files.readString(folder().resolve("config.yml")).replaceFirst("minimum-order-total:.*", "minimum-order-total: lots"));
        // The second order again costs $25.00 plus $1.25, taking the balance from $73.75 to
        // $47.50.
        assertTrue(run("/bo admin reload", "alice /bo create 10 2.50", "bal alice").contains("alice balance 47.5"));
        // Both creations still end with their journal row in DONE.
        assertEquals("2 2", sql("SELECT count(*)||' '||sum(state='DONE') FROM journal"));
    }

    @Test
    void createThroughTheMenuAsksQuantityThenPriceAndCancelEndsThePrompt() throws Exception {
        market();
        // Slot 12 of the main menu starts creation from the held item; the first chat line is read
        // as the quantity (3) and the second as the unit price ($2), so 3 × $2.00 = $6.00 is held.
        String out = run("give alice ENDER_PEARL", "alice /bo", "click alice 12", "chat alice 3", "chat alice 2");
        assertTrue(out.contains("Type the quantity in chat") && out.contains("Type your price per item"));
        assertTrue(out.contains("alice: [Buy Orders] Buy order #1 created; $6.00 held in escrow."));
        // After creating, the player is shown the My Orders menu.
        assertTrue(out.contains("alice sees menu: Buy Orders • My Orders"));
        assertEquals("ENDER_PEARL 3 200", sql("SELECT item_key||' '||initial_qty||' '||unit_minor FROM orders"));
        // Typing cancel at the quantity prompt ends it, so the following 4 is broadcast as
        // ordinary chat rather than read as input.
        out = run("alice /bo", "click alice 12", "chat alice cancel", "chat alice 4");
        assertTrue(out.contains("alice: Input cancelled.") && out.contains("<alice> 4"));
    }

    @Test
    void browseSearchesSortsAndPages() throws Exception {
        market();
        // Two DIAMOND offers at $3 and $2 from alice and one ENDER_PEARL offer at $2.50 from bob
        // give the sort and search something to order.
        run("give alice DIAMOND", "alice /bo create 1 3", "alice /bo create 1 2", "eco bob 10", "give bob ENDER_PEARL", "bob /bo create 1 2.50");
        // The browse list opened from slot 10 puts order #1, the higher $3.00 offer, first and
        // flags it as the best offer.
        assertTrue(run("alice /bo", "click alice 10").contains("alice [0] DIAMOND x1 [★ BEST OFFER | Order #1 |"));
        // Slot 49 steps through sort modes: the first click switches to lowest price, putting the
        // $2.00 order #2 first, and the second to newest.
        String out = run("click alice 49");
        assertTrue(out.contains("alice [0] DIAMOND x1 [Order #2 |") && out.contains("Current: Lowest price"));
        assertTrue(run("click alice 49").contains("Current: Newest"));
        // Slot 47 asks for a search term in chat; searching diamond leaves only the DIAMOND
        // offers.
        out = run("click alice 47", "chat alice diamond");
        assertTrue(out.contains("alice [1] DIAMOND") && !out.contains("ENDER_PEARL") && out.contains("Current: diamond"));
        // After slot 53 nothing is listed in slot 0, and slot 45 then shows order #1 first again.
        assertFalse(run("click alice 53").contains("alice [0]"));
        assertTrue(run("click alice 45").contains("alice [0] DIAMOND x1 [★ BEST OFFER | Order #1 |"));
    }

    @Test
    void fillingFromTheMarketMenuMovesItemsAndQueuesClaims() throws Exception {
        market("fulfillment-tax-percent: 2");
        run("give alice ENDER_PEARL", "alice /bo create 40 1");
        // The order wants 40 pearls at $1; bob gets 50, which at the pearl's stack size of 16 fill
        // four slots as 16, 16, 16 and 2.
        run("give bob ENDER_PEARL 16", "give bob ENDER_PEARL 16", "give bob ENDER_PEARL 16", "give bob ENDER_PEARL 2");
        // A plain click on the order sells 16, and with the 2% fulfillment tax bob is owed 16.00 −
        // 0.32 = $15.68.
        assertTrue(run("bob /bo browse pearl", "click bob 0").contains("bob: [Buy Orders] Sold 16x ENDER_PEARL for $15.68."));
        assertEquals("OPEN 24", sql("SELECT status||' '||remaining_qty FROM orders"));
        // The right click sells all 24 still wanted, owed at 24.00 − 0.48 = $23.52, taking slot
        // 1's 16 and 8 from slot 2, which leaves 8 there and the untouched 2 in slot 3.
        String out = run("click bob 0 right", "inv bob");
        assertTrue(out.contains("Sold 24x ENDER_PEARL for $23.52."));
        assertTrue(out.contains("bob [2] ENDER_PEARL x8\nbob [3] ENDER_PEARL x2"));
        // The escrow drops to 0 once all 40 pearls are delivered.
        assertEquals("FILLED 0 0", sql("SELECT status||' '||remaining_qty||' '||escrow_minor FROM orders"));
        // Neither side is paid directly: the buyer's 40 pearls and the seller's 1568 + 2352 = 3920
        // minor units wait as claims.
        assertEquals("40", sql("SELECT SUM(quantity) FROM claims WHERE owner=? AND kind=?", id("alice"), "ITEM"));
        assertEquals("3920", sql("SELECT SUM(amount_minor) FROM claims WHERE owner=? AND kind=?", id("bob"), "MONEY"));
    }

    @Test
    void myOrdersAndCancelQueueRefunds() throws Exception {
        market();
        run("give alice DIAMOND", "alice /bo create 2 1", "alice /bo create 3 1");
        // Cancelling order #1 (2 at $1) queues its whole $2.00 escrow as a money claim instead of
        // paying it back at once.
        assertTrue(run("alice /bo cancel 1").contains("alice: [Buy Orders] Order #1 cancelled; refund queued: $2.00"));
        String out = run("alice /bo my");
        // My Orders lists the open order #2 in slot 0 and the cancelled #1 after it.
        assertTrue(out.contains("alice [0] DIAMOND x3 [Order #2 | Status: OPEN"));
        assertTrue(out.contains("alice [1] DIAMOND x1 [Order #1 | Status: CANCELLED"));
        // A shift-click on an open order in My Orders cancels it and queues its $3.00.
        assertTrue(run("click alice 0 shift").contains("alice: Order cancelled. $3.00 queued for collection."));
        assertEquals("CANCELLED", sql("SELECT status FROM orders WHERE id=?", 2));
        // Both refunds sit as claims: 200 + 300 = 500 minor units.
        assertEquals("500", sql("SELECT SUM(amount_minor) FROM claims WHERE owner=? AND kind=?", id("alice"), "MONEY"));
    }

    @Test
    void collectPaysMoneyGivesItemsInStacksAndKeepsWhatDoesNotFit() throws Exception {
        market();
        // Bob sells 70 diamonds, held as 64 and 6, into alice's 70 × $1 order with one right
        // click.
        run("give alice DIAMOND", "alice /bo create 70 1", "give bob DIAMOND 64", "give bob DIAMOND 6", "bob /bo browse diamond", "click bob 0 right");
        String out = run("bob /bo collect", "bal bob", "alice /bo collect", "inv alice");
        // With the default settings the seller's claim is the full $70.00, which collect pays into
        // the balance.
        assertTrue(out.contains("bob: [Buy Orders] Collected 0 stack(s) and $70.00.") && out.contains("bob balance 70"));
        assertTrue(out.contains("alice: [Buy Orders] Collected 2 stack(s) and $0.00."));
        // The 70 diamonds come as 2 stacks; added beside the single diamond alice kept as her
        // template they end as 64 in slot 0 and 7 in slot 1.
        assertTrue(out.contains("alice [0] DIAMOND x64\nalice [1] DIAMOND x7"));
        // A second order for 60 at $0.50 is filled the same way, so alice is owed 60 more
        // diamonds.
        run("alice /bo create 60 0.50", "give bob DIAMOND 60", "bob /bo browse diamond", "click bob 0 right");
        // Swords stack to 1, so this fills slots 2 to 35 and leaves only the 57 free spaces beside
        // the 7 diamonds in slot 1.
        for (int slot = 2; slot < 36; slot++) {
            run("give alice DIAMOND_SWORD");
        }
        // The 60 do not fit in those 57 spaces, so none are given and the claim stays for later.
        assertTrue(run("alice /bo collect").contains("Collected 0 stack(s) and $0.00. Inventory full; remaining items are safe."));
        // The claim keeps its full 60 and no claimed_at time.
        assertEquals("60", sql("SELECT quantity FROM claims WHERE owner=? AND claimed_at IS NULL", id("alice")));
    }

    @Test
    void recentSalesAndMarketActivityShowCompletedFills() throws Exception {
        market();
        // Bob sells all 10 diamonds into alice's 10 × $2.50 order, completing it.
        run("give alice DIAMOND", "alice /bo create 10 2.50", "give bob DIAMOND 10", "bob /bo browse diamond", "click bob 0");
        // The main menu's summary then counts no open orders or escrow and one completed sale
        // worth $25.00.
        assertTrue(run("bob /bo").contains("[Open Buy Orders: 0 | Reserved escrow: $0.00 | Recent completed sales: 1 | Recent trade volume: $25.00 |"));
        // Slot 22 lists recent completed sales with quantity, unit price and total.
        assertTrue(run("click bob 22").contains("bob [0] DIAMOND x10 [Order #1 | Sold: 10 | Price each: $2.50 | Trade total: $25.00 |"));
    }

    @Test
    void expiryScanExpiresOrdersPastTheirDeadlineAndQueuesTheEscrow() throws Exception {
        market("expiry-scan-seconds: 1");
        // Order #1 is created with 0 hours, so it is already past its deadline, while order #2
        // takes the default duration.
        run("give alice DIAMOND", "alice /bo create 4 1 0", "alice /bo create 2 1");
        // The scan runs on its own one-second schedule, so the test polls up to 50 times at 100
        // ms, about five seconds, for order #1 to turn EXPIRED.
        for (int i = 0; i < 50 && !"EXPIRED".equals(sql("SELECT status FROM orders WHERE id=?", 1)); i++) {
            Thread.sleep(100);
        }
        assertEquals("EXPIRED OPEN", sql("SELECT group_concat(status,' ') FROM orders"));
        // Expiry queues order #1's escrow, 4 × $1, as a 400 minor-unit claim.
        assertEquals("400", sql("SELECT amount_minor FROM claims WHERE owner=? AND kind=?", id("alice"), "MONEY"));
    }

    @Test
    void recoveryTurnsCertainJournalRowsIntoClaimsAndOtherRowsLockTrading() throws Exception {
        start();
        run("/bo admin enable");
        // The server is stopped so the journal rows below are written while the plug-in has the
        // database closed.
        stop();
        String insert = "INSERT INTO journal(tx_id,kind,player,amount_minor,quantity,item,state,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?)";
        // These rows stand for transactions cut off midway: a CREATE after FUNDS_WITHDRAWN with
        // $5.00 and a FULFILL after ITEMS_REMOVED with 3 diamonds.
        sql(insert, "t1", "CREATE", id("alice"), 500, 0, null, "FUNDS_WITHDRAWN", 1, 1);
        sql(insert, "t2", "FULFILL", id("alice"), 0, 3, Items.encode(new ItemStack(Material.DIAMOND)), "ITEMS_REMOVED", 2, 2);
        // On start both rows become claims, which collect then pays as $5.00 and one stack of 3
        // diamonds.
        assertTrue(start().contains("Recovered 2 interrupted transaction(s) into safe claims."));
        String out = run("join alice", "alice /bo collect", "inv alice", "/bo admin status");
        assertTrue(out.contains("Collected 1 stack(s) and $5.00.") && out.contains("alice [0] DIAMOND x3"));
        // Recoverable rows leave trading on.
        assertTrue(out.contains("trading=true"));
        stop();
        // A CREATE stopped at PREPARED is not turned into a claim; it is left for /bo admin
        // journal review.
        sql(insert, "t3", "CREATE", id("alice"), 700, 0, null, "PREPARED", 3, 3);
        assertTrue(start().contains("1 unresolved transaction(s) require /bo admin journal review"));
        out = run("/bo admin status", "/bo admin enable");
        // While an unresolved row exists trading stays locked although the config switch is on,
        // and enable is refused.
        assertTrue(out.contains("trading=false, configured=true") && out.contains("Unresolved journal entries exist"));
    }

    @Test
    void placeholdersReportTradingProviderOpenOrdersAndClaims() throws Exception {
        market();
        // Two $1 orders with #1 cancelled leave one open order and one pending claim, the queued
        // refund.
        run("give alice DIAMOND", "alice /bo create 1 1", "alice /bo create 1 1", "alice /bo cancel 1");
        // An unknown parameter leaves its placeholder as typed.
        assertEquals("true Money 1 1 %paragonbuyorders_other%", run("papi alice %paragonbuyorders_enabled% %paragonbuyorders_vault_provider% "
                + "%paragonbuyorders_open_orders% %paragonbuyorders_pending_claims% %paragonbuyorders_other%").trim());
    }

    @Test
    void helpGuideHistoryAndTabCompletion() throws Exception {
        start();
        run("join alice");
        // Each tab line prints the completions offered for the typed arguments.
        String out = run("alice /bo help", "alice /bo guide", "alice /bo history", "tab alice /bo c", "tab alice /bo cancel 1");
        assertTrue(out.contains("alice: /bo create <qty> <unit-price> [hours] (hold item)"));
        assertTrue(out.contains("alice: Paragon Marketplace Guide\nalice: /sell"));
        assertTrue(out.contains("alice: History is retained in SQLite"));
        // The first argument is offered this fixed list, and nothing is offered after cancel's id.
        assertTrue(out.contains("completions: [browse, create, my, collect, history, guide, cancel, admin]\ncompletions: []"));
    }
}
