/*
 * Keeps the buy-order store in one SQLite connection. The constructor opens the file, sets WAL
 * journaling, full sync, foreign keys and a 5000 ms busy timeout, then creates tables and indexes
 * if they are missing. Every public instance method is synchronized on this object, so one thread
 * at a time uses the connection. tx runs a unit of work with auto-commit off and commits or rolls
 * it back as a whole. Orders hold escrowed money in integer minor units. Money and items owed to
 * players wait in claims rows until claimDone stamps them. History rows feed the stats queries,
 * and journal rows track multi-step transfers by state so that recoverCertain can turn stuck ones
 * back into claims.
 */
package net.torvibex.buyorders;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class Database implements AutoCloseable {
    /**
     * The one shared connection; the static helpers below receive it from tx, so their writes join
     * the caller's transaction.
     */
    private final Connection connection;

    public Database(Path file) throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = connection.createStatement()) {
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            s.execute("PRAGMA foreign_keys=ON");
            // A locked database makes statements wait up to 5000 ms before failing instead of
            // failing at once.
            s.execute("PRAGMA busy_timeout=5000");
        }
        migrate();
    }

    /**
     * Uses only CREATE ... IF NOT EXISTS, so running it on every start changes nothing once the
     * tables exist. It also never alters the columns of an existing table.
     */
    private void migrate() throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS orders(id INTEGER PRIMARY KEY AUTOINCREMENT,buyer TEXT NOT NULL,item BLOB NOT NULL,item_key TEXT NOT NULL,initial_qty INTEGER NOT NULL,remaining_qty INTEGER NOT NULL,unit_minor INTEGER NOT NULL,escrow_minor INTEGER NOT NULL,status TEXT NOT NULL,created_at INTEGER NOT NULL,expires_at INTEGER NOT NULL,version INTEGER NOT NULL DEFAULT 0)");
            // Covers status and item_key equality with price descending and id, the shape used by
            // the best-price lookup in stats and by price-ordered listings.
            s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_orders_market ON orders(status,item_key,unit_minor DESC,id)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS claims(id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,kind TEXT NOT NULL,amount_minor INTEGER NOT NULL DEFAULT 0,item BLOB,quantity INTEGER NOT NULL DEFAULT 0,source_order INTEGER,created_at INTEGER NOT NULL,claimed_at INTEGER)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_claims_owner ON claims(owner,claimed_at)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS history(id INTEGER PRIMARY KEY AUTOINCREMENT,order_id INTEGER,actor TEXT,action TEXT NOT NULL,quantity INTEGER NOT NULL DEFAULT 0,amount_minor INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,detail TEXT)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS journal(tx_id TEXT PRIMARY KEY,kind TEXT NOT NULL,player TEXT NOT NULL,amount_minor INTEGER NOT NULL DEFAULT 0,order_id INTEGER,state TEXT NOT NULL,quantity INTEGER NOT NULL DEFAULT 0,item BLOB,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,error TEXT)");
        }
    }

    /**
     * Any exception from work rolls back everything done since auto-commit was turned off and is
     * rethrown unchanged. The finally block restores the previous auto-commit mode whether the
     * work commits or fails. The method is synchronized, so no other method can interleave
     * statements on the connection mid-transaction.
     */
    public synchronized <T> T tx(SqlWork<T> work) throws Exception {
        boolean old = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = work.run(connection);
            connection.commit();
            return result;
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(old);
        }
    }

    public synchronized List<Order> market(String search, String sort, int limit, int offset) throws SQLException {
        // The ORDER BY fragment is chosen from three fixed strings, never copied from sort, and an
        // unknown or null sort means highest price first. id is appended as a tiebreak so that
        // LIMIT/OFFSET paging stays stable across equal prices.
        String order = "price_asc".equals(sort) ? "unit_minor ASC"
                : "newest".equals(sort) ? "created_at DESC" : "unit_minor DESC";
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM orders WHERE status='OPEN' AND remaining_qty>0 AND item_key LIKE ? ORDER BY " + order + ",id LIMIT ? OFFSET ?")) {
            // The search is wrapped for a substring match, for example "oak" becomes "%OAK%" and
            // matches any item key containing OAK.
            ps.setString(1, "%" + search.toUpperCase(Locale.ROOT) + "%");
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet r = ps.executeQuery()) {
                ArrayList<Order> out = new ArrayList<>();
                while (r.next()) {
                    out.add(Order.from(r));
                }
                return out;
            }
        }
    }

    public synchronized List<Order> owned(UUID owner) throws SQLException {
        // Returns orders of every status, newest first, capped at 100 rows.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM orders WHERE buyer=? ORDER BY id DESC LIMIT 100")) {
            ps.setString(1, owner.toString());
            try (ResultSet r = ps.executeQuery()) {
                ArrayList<Order> out = new ArrayList<>();
                while (r.next()) {
                    out.add(Order.from(r));
                }
                return out;
            }
        }
    }

    /**
     * best is the highest unit price among open orders with stock, or 0 if there are none. The
     * recent average is gross FULFILL amount divided by quantity since the given time, using
     * integer division: 1000 minor units over 3 items gives 333.
     */
    public synchronized MarketStats stats(String itemKey, long since) throws SQLException {
        long best = 0;
        long recentUnit = 0;
        long recentQty = 0;
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(MAX(unit_minor),0) FROM orders WHERE item_key=? AND status='OPEN' AND remaining_qty>0")) {
            ps.setString(1, itemKey);
            try (ResultSet r = ps.executeQuery()) {
                if (r.next()) {
                    best = r.getLong(1);
                }
            }
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(SUM(h.amount_minor),0),COALESCE(SUM(h.quantity),0) FROM history h JOIN orders o ON o.id=h.order_id WHERE o.item_key=? AND h.action='FULFILL' AND h.created_at>=?")) {
            ps.setString(1, itemKey);
            ps.setLong(2, since);
            try (ResultSet r = ps.executeQuery()) {
                if (r.next()) {
                    long gross = r.getLong(1);
                    recentQty = r.getLong(2);
                    // A window with no sales gives quantity 0, and this guard returns 0 instead of
                    // dividing by zero.
                    recentUnit = recentQty == 0 ? 0 : gross / recentQty;
                }
            }
        }
        return new MarketStats(best, recentUnit, recentQty);
    }

    public synchronized List<RecentSale> recentSales(long since, int limit) throws SQLException {
        // Joins orders to take the item bytes and key from the fulfilled order, newest sale first.
        try (PreparedStatement ps = connection.prepareStatement("SELECT h.order_id,o.item,o.item_key,h.quantity,h.amount_minor,h.created_at FROM history h JOIN orders o ON o.id=h.order_id WHERE h.action='FULFILL' AND h.created_at>=? ORDER BY h.created_at DESC LIMIT ?")) {
            ps.setLong(1, since);
            ps.setInt(2, limit);
            try (ResultSet r = ps.executeQuery()) {
                ArrayList<RecentSale> out = new ArrayList<>();
                while (r.next()) {
                    out.add(new RecentSale(r.getLong(1), r.getBytes(2), r.getString(3), r.getLong(4),
                            r.getLong(5), r.getLong(6)));
                }
                return out;
            }
        }
    }

    public synchronized Activity activity(long since) throws SQLException {
        long open = 0;
        long escrow = 0;
        long sales = 0;
        long volume = 0;
        // Open orders with stock and their total escrow, then the FULFILL count and amount since
        // the given time; COALESCE turns empty sums into 0.
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*),COALESCE(SUM(escrow_minor),0) FROM orders WHERE status='OPEN' AND remaining_qty>0");
             ResultSet r = ps.executeQuery()) {
            if (r.next()) {
                open = r.getLong(1);
                escrow = r.getLong(2);
            }
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*),COALESCE(SUM(amount_minor),0) FROM history WHERE action='FULFILL' AND created_at>=?")) {
            ps.setLong(1, since);
            try (ResultSet r = ps.executeQuery()) {
                if (r.next()) {
                    sales = r.getLong(1);
                    volume = r.getLong(2);
                }
            }
        }
        return new Activity(open, escrow, sales, volume);
    }

    public synchronized Order order(long id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM orders WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet r = ps.executeQuery()) {
                // Returns null when no row has that id.
                return r.next() ? Order.from(r) : null;
            }
        }
    }

    public synchronized List<Claim> claims(UUID owner) throws SQLException {
        // Only unclaimed rows, oldest first, at most 200 per call; later rows show up on a later
        // call once earlier ones are stamped.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM claims WHERE owner=? AND claimed_at IS NULL ORDER BY id LIMIT 200")) {
            ps.setString(1, owner.toString());
            try (ResultSet r = ps.executeQuery()) {
                ArrayList<Claim> out = new ArrayList<>();
                while (r.next()) {
                    out.add(new Claim(r.getLong("id"), r.getString("kind"), r.getLong("amount_minor"), r.getBytes("item"), r.getLong("quantity")));
                }
                return out;
            }
        }
    }

    public synchronized void claimDone(long id) throws SQLException {
        // The claimed_at IS NULL guard makes a second call for the same id update nothing, so a
        // claim's timestamp is set once.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE claims SET claimed_at=? WHERE id=? AND claimed_at IS NULL")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setLong(2, id);
            ps.executeUpdate();
        }
    }

    public synchronized List<String> pendingJournal() throws SQLException {
        // Any state other than DONE or ROLLED_BACK counts as pending, and the admin enable action
        // refuses while this list is non-empty. Each entry is one line of tx id, kind, player,
        // amount and state. The error is added only when present, because concatenating NULL
        // yields NULL and COALESCE then drops that part.
        try (PreparedStatement ps = connection.prepareStatement("SELECT tx_id||' '||kind||' '||player||' '||amount_minor||' '||state||COALESCE(' '||error,'') FROM journal WHERE state NOT IN ('DONE','ROLLED_BACK') ORDER BY created_at");
             ResultSet r = ps.executeQuery()) {
            ArrayList<String> entries = new ArrayList<>();
            while (r.next()) {
                entries.add(r.getString(1));
            }
            return entries;
        }
    }

    public synchronized void journalState(String id, String state, String error) throws SQLException {
        // Updates nothing if the tx id is unknown, and a null error clears any earlier error text.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE journal SET state=?,updated_at=?,error=? WHERE tx_id=?")) {
            ps.setString(1, state);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, error);
            ps.setString(4, id);
            ps.executeUpdate();
        }
    }

    // Journal entries stuck at a known checkpoint are turned back into claims for the player.
    public synchronized int recoverCertain() throws Exception {
        // Runs as one transaction, so the new claims and the ROLLED_BACK marks commit together or
        // not at all.
        return tx(c -> {
            int n = 0;
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM journal WHERE state IN ('FUNDS_WITHDRAWN','ITEMS_REMOVED')");
                 ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    String tx = r.getString("tx_id");
                    String state = r.getString("state");
                    String owner = r.getString("player");
                    // FUNDS_WITHDRAWN becomes a money claim for the journal amount, which
                    // claimMoney skips when it is zero or less. ITEMS_REMOVED becomes an item
                    // claim holding the stored item bytes and quantity.
                    if (state.equals("FUNDS_WITHDRAWN")) {
                        claimMoney(c, owner, r.getLong("amount_minor"), r.getLong("order_id"));
                    } else {
                        try (PreparedStatement insert = c.prepareStatement("INSERT INTO claims(owner,kind,item,quantity,source_order,created_at) VALUES(?,'ITEM',?,?,?,?)")) {
                            insert.setString(1, owner);
                            insert.setBytes(2, r.getBytes("item"));
                            insert.setLong(3, r.getLong("quantity"));
                            // getLong reads a NULL order_id as 0, so such a claim gets
                            // source_order 0.
                            insert.setLong(4, r.getLong("order_id"));
                            insert.setLong(5, System.currentTimeMillis());
                            insert.executeUpdate();
                        }
                    }
                    // Marking the row ROLLED_BACK drops it from this query and from
                    // pendingJournal, so running recovery again creates no second claim.
                    try (PreparedStatement update = c.prepareStatement("UPDATE journal SET state='ROLLED_BACK',updated_at=?,error='Automatically recovered from certain checkpoint' WHERE tx_id=?")) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, tx);
                        update.executeUpdate();
                    }
                    n++;
                }
            }
            return n;
        });
    }

    public synchronized int expire(long now) throws Exception {
        return tx(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM orders WHERE status='OPEN' AND expires_at<=?")) {
                ps.setLong(1, now);
                try (ResultSet r = ps.executeQuery()) {
                    int n = 0;
                    while (r.next()) {
                        long id = r.getLong("id");
                        long refund = r.getLong("escrow_minor");
                        String buyer = r.getString("buyer");
                        // The status='OPEN' guard plus checking for exactly one updated row means
                        // each order is refunded once, even if its status changed after the
                        // select.
                        try (PreparedStatement u = c.prepareStatement("UPDATE orders SET status='EXPIRED',remaining_qty=0,escrow_minor=0,version=version+1 WHERE id=? AND status='OPEN'")) {
                            u.setLong(1, id);
                            if (u.executeUpdate() == 1) {
                                // The whole stored escrow is refunded as a money claim, and an
                                // EXPIRE history row records the same amount.
                                claimMoney(c, buyer, refund, id);
                                history(c, id, buyer, "EXPIRE", 0, refund, "Refund queued");
                                n++;
                            }
                        }
                    }
                    return n;
                }
            }
        });
    }

    static void claimMoney(Connection c, String owner, long amount, long order) throws SQLException {
        // Zero or negative amounts queue nothing, so an order whose escrow is already 0 produces
        // no claim row.
        if (amount <= 0) {
            return;
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO claims(owner,kind,amount_minor,source_order,created_at) VALUES(?,'MONEY',?,?,?)")) {
            ps.setString(1, owner);
            ps.setLong(2, amount);
            ps.setLong(3, order);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    static void history(Connection c, long order, String actor, String action, long qty, long amount, String detail) throws SQLException {
        // created_at is stamped here; stats, recentSales and activity select FULFILL rows by this
        // value.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO history(order_id,actor,action,quantity,amount_minor,created_at,detail) VALUES(?,?,?,?,?,?,?)")) {
            ps.setLong(1, order);
            ps.setString(2, actor);
            ps.setString(3, action);
            ps.setLong(4, qty);
            ps.setLong(5, amount);
            ps.setLong(6, System.currentTimeMillis());
            ps.setString(7, detail);
            ps.executeUpdate();
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        connection.close();
    }

    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection connection) throws Exception;
    }

    /**
     * In the inserts shown, kind is MONEY or ITEM. Money claims carry an amount with no item,
     * while item claims carry item bytes and a quantity with amount left at 0.
     */
    public record Claim(long id, String kind, long amount, byte[] item, long quantity) {
    }

    public record MarketStats(long bestOpenUnit, long recentAverageUnit, long recentQuantity) {
    }

    public record RecentSale(long orderId, byte[] item, String itemKey, long quantity, long gross, long createdAt) {
    }

    public record Activity(long openOrders, long escrow, long recentSales, long recentVolume) {
    }
}
