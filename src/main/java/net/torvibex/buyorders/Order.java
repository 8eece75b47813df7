/*
 * Immutable snapshot of one orders row: amounts in minor units, times in epoch milliseconds, and a
 * version counter that fulfill's conditional update compares.
 */
package net.torvibex.buyorders;

import java.sql.ResultSet;
import java.sql.SQLException;

public record Order(long id,String buyer,byte[] item,String itemKey,long initial,long remaining,long unit,long escrow,String status,long created,long expires,long version){
 /**
  * The column names must match the orders table that Database creates.
  */
 static Order from(ResultSet r)throws SQLException{return new Order(r.getLong("id"),r.getString("buyer"),r.getBytes("item"),r.getString("item_key"),r.getLong("initial_qty"),r.getLong("remaining_qty"),r.getLong("unit_minor"),r.getLong("escrow_minor"),r.getString("status"),r.getLong("created_at"),r.getLong("expires_at"),r.getLong("version"));}
}
