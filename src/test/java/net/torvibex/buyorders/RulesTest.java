/*
 * Checks the smaller rules the jobs rest on. Money parsing and rounding and item matching are
 * called directly, while provider matching, order limits, input bounds, fill and cancel refusals,
 * announcements and a refused withdrawal are driven through the server as in JobsTest. Refusals
 * are checked by their messages and, where it matters, by the database staying unchanged.
 */
package net.torvibex.buyorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class RulesTest extends ServerTest {
    @Test
    void moneyRefusesExtraDecimalsAndRoundsPercentHalfUp() {
        // Prices are parsed into minor units at the given scale: 12.5 with 2 decimals is 1250,
        // while a third decimal throws instead of rounding.
        assertEquals(1250, Money.parseMinor("12.5", 2));
        assertThrows(ArithmeticException.class, () -> Money.parseMinor("1.234", 2));
        // Percentages round half up: 2.5% of 1050 is 26.25, giving 26, and 5% is 52.5, giving 53.
        assertEquals(26, Money.percent(1050, 2.5));
        assertEquals(53, Money.percent(1050, 5));
    }

    @Test
    void plainItemsMatchDespiteWorthLoreButNamedItemsMatchExactly() {
        ItemStack plain = new ItemStack(Material.DIAMOND, 5);
        ItemStack named = item(null, "Gem");
        // A plain stack matches one whose only lore is a Worth line, and the amount does not count
        // (5 against 1).
        assertTrue(Items.same(plain, item(List.of("§7Worth: $5"), null)));
        assertFalse(Items.same(plain, new ItemStack(Material.EMERALD)));
        assertFalse(Items.same(plain, named));
        // For a named item a Worth lore line, here without a colour code, is also ignored, but
        // other lore such as Signed makes the items differ.
        assertTrue(Items.same(named, item(List.of("Worth: 1"), "Gem")));
        assertFalse(Items.same(named, item(List.of("Signed"), "Gem")));
    }

    /**
     * Builds one diamond carrying the given lore and display name; either may be null.
     */
    private static ItemStack item(List<String> lore, String name) {
        ItemStack item = new ItemStack(Material.DIAMOND);
        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void providerMustContainOrEqualAnAcceptedName() throws Exception {
        market("required-vault-providers: [mon]");
        // By default a provider containing an accepted name is enough: Money contains mon once
        // case is ignored.
        assertTrue(run("/bo admin status").contains("trading=true"));
        stop();
        // With contains matching off, mon no longer matches Money, so startup keeps trading locked
        // and enable is refused.
        assertTrue(start("required-vault-providers: [mon]", "allow-provider-name-contains: false")
                .contains("Provider mismatch: expected one of [mon]; trading remains locked."));
        assertTrue(run("/bo admin enable").contains("Vault provider mismatch"));
        stop();
        start("required-vault-providers: [MONEY]", "allow-provider-name-contains: false");
        // Exact matching ignores case, so MONEY is accepted for Money.
        assertTrue(run("/bo admin enable").contains("Trading enabled."));
    }

    @Test
    void openOrderLimitRisesWithAGrantedTier() throws Exception {
        market("default-order-limit: 1");
        run("give alice DIAMOND", "alice /bo create 1 1");
        // With a default limit of 1 the second open order is refused; the limit.5 permission
        // raises it and the order is created as #2.
        assertTrue(run("alice /bo create 1 1").contains("alice: Order limit reached (1)"));
        assertTrue(run("perm alice paragonbuyorders.limit.5", "alice /bo create 1 1").contains("Buy order #2 created"));
    }

    @Test
    void createRefusesBlockedOrMissingItemsAndOutOfBoundsQuantityOrPrice() throws Exception {
        market("maximum-order-quantity: 50");
        // Nothing is held in the main hand, so there is no item template.
        assertTrue(run("alice /bo create 1 1").contains("alice: Hold the item template in your main hand"));
        run("give alice BEDROCK");
        // BEDROCK is blocked both for the create command and for the menu's create slot.
        assertTrue(run("alice /bo create 1 1").contains("alice: That material is blocked"));
        assertTrue(run("alice /bo", "click alice 12").contains("alice: That material cannot be traded."));
        run("give bob DIAMOND");
        String out = run("bob /bo create 51 1", "bob /bo create 1 0.00", "bob /bo create 1 1.001");
        // The refusals print in order: 51 exceeds the configured 50, $0.00 is below the price
        // range and 1.001 has too many decimals.
        assertTrue(out.contains("bob: Quantity must be 1-50\nbob: Unit price outside configured range\nbob: Rounding necessary"));
        // After the quantity 0 is refused, slot 12 is clicked again to start over; 5 is accepted
        // and 1000000000.01 is refused as a price.
        out = run("bob /bo", "click bob 12", "chat bob 0", "click bob 12", "chat bob 5", "chat bob 1000000000.01");
        assertTrue(out.contains("bob: Quantity must be 1-50") && out.contains("bob: Price outside configured range"));
        // None of the refused attempts writes an order.
        assertEquals("0", sql("SELECT COUNT(*) FROM orders"));
    }

    @Test
    void fillAndCancelRefuseOwnOrdersMissingItemsAndOrdersNotOpen() throws Exception {
        market();
        run("give alice DIAMOND", "alice /bo create 5 1", "give bob ENDER_PEARL 5");
        // The owner cannot fill their own order, and bob holds only pearls, so he has nothing to
        // sell into a diamond order.
        assertTrue(run("alice /bo browse diamond", "click alice 0").contains("alice: You cannot fill your own order"));
        assertTrue(run("bob /bo browse diamond", "click bob 0").contains("bob: No matching items in inventory"));
        // Cancel gives the same refusal for another player's order and for an order already
        // cancelled.
        assertTrue(run("bob /bo cancel 1").contains("bob: Order not open or not yours"));
        run("alice /bo cancel 1");
        assertTrue(run("alice /bo cancel 1").contains("alice: Order not open or not yours"));
        // Bob's browse menu still lists the cancelled order, and clicking it is refused because it
        // is no longer open.
        assertTrue(run("click bob 0").contains("bob: Order is not open"));
    }

    @Test
    void largeOrdersAreAnnouncedOnlyToHoldersOfThePermission() throws Exception {
        // The limit.5 permission is reused as the announcement permission so the test can grant it
        // with perm.
        market("minimum-order-total: '10.00'", "permission: paragonbuyorders.limit.5");
        run("join carol", "perm carol paragonbuyorders.limit.5", "give alice DIAMOND");
        String out = run("alice /bo create 4 2.50");
        // 4 × $2.50 = $10.00 reaches the minimum exactly, so carol is told and bob, who lacks the
        // permission, is not.
        assertTrue(out.contains("carol: BUY ORDER » alice is buying 4x Diamond for $2.50 each! (Total: $10.00) /bo"));
        assertFalse(out.contains("bob: BUY ORDER"));
        // $9.99 is below the minimum, so nothing is announced.
        assertFalse(run("alice /bo create 1 9.99").contains("BUY ORDER"));
    }

    @Test
    void aRefusedWithdrawalWritesNoOrderAndRollsTheJournalBack() throws Exception {
        start();
        String out = run("join alice", "eco alice 1", "/bo admin enable", "give alice DIAMOND", "alice /bo create 10 2.50", "bal alice");
        // With $1 against a $25.00 escrow the economy refuses the withdrawal and the balance stays
        // 1.
        assertTrue(out.contains("alice: Economy rejected withdrawal: Insufficient funds") && out.contains("alice balance 1"));
        assertEquals("0", sql("SELECT COUNT(*) FROM orders"));
        // The journal row opened for the attempt ends ROLLED_BACK.
        assertEquals("ROLLED_BACK", sql("SELECT state FROM journal"));
    }
}
